/*
 * Turns raw attribute and performance values into display strings, using type metadata from the
 * ConfigManager and code captions from the CodeManager. The name-based formatAttribute and
 * formatPerformance look up the metadata for a type and hand off to the metadata-based overloads,
 * which switch on a numeric type code. The numeric branches share doubleValue, which yields NaN
 * for anything it cannot read so callers fall back to toString. They also share format, which
 * builds a DecimalFormat pattern on each call.
 */
package com.ralsarex.toptea.sysmgr.opt.base;

import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceStore;
import com.ralsarex.toptea.util.StringUtil;

import java.text.DecimalFormat;

/**
 * 基本格式化工具。屬性格式化，性能指標格式化。
 */
public class BasicFormat {

    /**
     * Most formatting paths dereference these managers, so both setters must run before any
     * formatting call.
     */
    private ConfigManager configManager;
    private CodeManager codeManager;

    /**
     * 將屬性格式化爲字符串。
     *
     * @param type 類型		
     * @param name 屬性名稱
     * @param value 屬性值
     * @return 字符串
     */
    public String formatAttribute(String type, String name, Object value) {
        if(value == null) {
            return null;
        }
        
        // The id attribute is handled before any metadata lookup. Its value is taken as an object
        // id and shown as that object's caption, or as the raw id if no object matches.
        if(name.equals("id")) {
            MoInfo mo = configManager.findMoById((String)value);
            if(mo == null) {
                return value.toString();
            }
            else {
                return mo.getCaption();
            }
        }
        
        MetadataInfo metadata = configManager.findMetadataByType(type);
        AttributeMetadata pm = metadata.getAttribute(name);
        if(pm == null) {
            return value.toString();
        }
        // For the type attribute this returns the attribute's own caption, not anything derived
        // from the value.
        if(name.equals("type")) {
            return pm.getCaption();
        }
        return formatAttribute(pm, value);
    }
    
    /**
     * 將屬性格式化爲字符串。
     *
     * @param attMetadata 屬性定義信息
     * @param value 屬性實體值
     * @return 字符串
     */
    public String formatAttribute(AttributeMetadata attMetadata, Object value) {
        if(value == null) {
            return null;
        }
        
        // Type 1 is an object reference, 2 and 5 are numeric and 4 is a coded value; every other
        // type code prints with toString.
        switch(attMetadata.getType()) {
        case 1: {
            MoInfo mo = null;
            if(value instanceof MoInfo) {
                mo = (MoInfo) value;
            }
            else {
                mo = configManager.findMoById((String) value);
            }
            // An unresolved reference gives null here, while the other branches fall back to the
            // raw value.
            if(mo != null) {
                return mo.getCaption();
            }
            else {
                return null;
            }
        }
        case 2:
        case 5: {
            double dv = doubleValue(value);
            if(Double.isNaN(dv)) {
                return value.toString();
            }
            // Type 2 scales by PerformanceStore's ratio for the precision index and honours
            // decimal digits and trailing zeros. Type 5 scales by AttributeMetadata's ratio table
            // and uses the shared integer formatter. In both cases the precision must be a valid
            // index into the array.
            if(attMetadata.getType() == 2) {
                return format(dv * PerformanceStore.PS_RATIO[attMetadata.getPrecision()], attMetadata.getDecimalDigits(), attMetadata.isLastZero());
            }
            else {
                return StringUtil.getIntegerFormatter().format(dv * AttributeMetadata.PS_RATIO[attMetadata.getPrecision()]);
            }
        }
        case 4:
            return codeManager.getCodeCaption(attMetadata.getClassInfo(), (String) value);
        default:
            return value.toString();
        }
    }
    
    /**
     * 將性能指標值格式化爲字符串。
     *
     * @param type 類型		
     * @param name 性能指標名稱
     * @param value 性能指標值
     * @return 字符串
     */
    public String formatPerformance(String type, String name, Object value) {
        // Value is not checked for null here, so the metadata lookup still runs and the overload
        // then returns null.
        MetadataInfo metadata = configManager.findMetadataByType(type);
        PerformanceStore pm = metadata.getPerformanceStore(name);
        return formatPerformance(pm, value);
    }
    
    /**
     * With decimalDigits 2 and lastZero the pattern is #,##0.00, so 1234.5 prints as 1,234.50 in
     * an English locale; without lastZero it is #,##0.## and prints 1,234.5. Zero or negative
     * digits leave #,##0, which rounds to a whole number using DecimalFormat's default half-even
     * mode.
     */
    private String format(double d, int decimalDigits, boolean lastZero) {
        StringBuffer sb = new StringBuffer("#,##0");
        if(decimalDigits > 0) {
            sb.append('.');
            for(int i = 0; i < decimalDigits; i ++ ) {
                if(lastZero) {
                    sb.append('0');
                }
                else {
                    sb.append('#');
                }
            }
        }
        DecimalFormat f = new DecimalFormat(sb.toString());
        return f.format(d);
    }
    
    /**
     * Strings are parsed and Numbers converted. An unparsable string such as "abc", or any other
     * type such as a Date, gives NaN.
     */
    private double doubleValue(Object value) {
        if(value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            }
            catch(NumberFormatException ex) {
                return Double.NaN;
            }
        }
        else if(value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        return Double.NaN;
    }
    
    /**
     * 將性能指標值格式化爲字符串。
     *
     * @param perfMetadata 性能指標
     * @param value 性能指標值
     * @return 字符串
     */
    public String formatPerformance(PerformanceStore perfMetadata, Object value) {
        if(value == null) {
            return null;
        }
        
        // Store types 1, 3 and 4 are numeric; any other store type prints with toString.
        switch(perfMetadata.getStoreType()) {
        case 1:
        case 3:
        case 4: {
            double dv = doubleValue(value);
            if(Double.isNaN(dv)) {
                return value.toString();
            }
            // Type 1 formats with decimals, and type 3 scales the value and uses the integer
            // formatter. Type 4 truncates the value to int before the timer formatter, so 90.7
            // becomes 90.
            if(perfMetadata.getStoreType() == 1) {
                return format(dv * PerformanceStore.PS_RATIO[perfMetadata.getPrecision()], perfMetadata.getDecimalDigits(), perfMetadata.isLastZero());
            }
            if(perfMetadata.getStoreType() == 3) {
                return StringUtil.getIntegerFormatter().format(dv * PerformanceStore.PS_RATIO[perfMetadata.getPrecision()]);
            }
            else {
                return StringUtil.formatTimer((int) dv);
            }
        }
        default:
            return value.toString();
        }
    }
    
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }
    public void setCodeManager(CodeManager codeManager) {
        this.codeManager = codeManager;
    }
    
}
