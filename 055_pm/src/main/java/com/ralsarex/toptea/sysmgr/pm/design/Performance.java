/*
 * A performance column. Its value class is looked up from the owner type and name. It also carries
 * the precision index used to rescale values and the number of decimal digits, and DataModel
 * copies both from the type metadata.
 */
package com.ralsarex.toptea.sysmgr.pm.design;

import com.ralsarex.toptea.sysmgr.pm.util.DataHelper;

/**
 * 性能属性类
 */
public class Performance extends Item {

    private int precision = 0;
    private int decimalDigits = 3;

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * 构造函数
     *
     * @param name
     *            名称
     */
    public Performance(String name) {
        super(name);
    }

    public Class getValueClass() {
        // Cached after the first lookup, so later changes to ownerType do not change it.
        if (valueClass == null)
            valueClass = DataHelper.getPerformanceTypeByExpr(ownerType, name);
        return valueClass;
    }
}
