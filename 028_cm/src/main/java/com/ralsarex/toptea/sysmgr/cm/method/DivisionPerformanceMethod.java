/*
 * Describes and serializes a ratio of two sums, where each numerator or denominator term is a
 * BasePoint: a mode plus two operands, such as a performance value times a constant. setContent
 * parses numerator and denominator XML elements into two BasePoint arrays, and getContent writes
 * those arrays back as XML of the same shape. getDescription renders the arrays as a readable
 * formula, using attribute and performance captions looked up in a MetadataInfo. Both arrays must
 * be set, through setContent or the setters, before getDescription or getContent is called, since
 * both read the arrays' lengths.
 */
package com.ralsarex.toptea.sysmgr.cm.method;

import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMethod;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 除法算法：分子各项之和除以分母各项之和
 */
public class DivisionPerformanceMethod extends PerformanceMethod {
    public DivisionPerformanceMethod(String name, String content) throws Exception {
        super(name, content);
    }

    /**
     * Only getContent uses this logger, to report an IOException during serialization.
     */
    private Category logger = Category.getInstance(DivisionPerformanceMethod.class);

    /**
     * One term of a sum: mode picks one of the MODE_ constants below and so decides how multiplier
     * and multiplicand are read. Because the class is inner rather than static, each instance
     * belongs to an enclosing DivisionPerformanceMethod, which is why setContent can create terms
     * with a plain new.
     */
    public class BasePoint {
        /**
         * 性能和常量的乘积
         */
        final static byte MODE_PERF_AND_CONSTANT = 0;

        /**
         * 属性和常量的乘积
         */
        final static byte MODE_ATTR_AND_CONSTANT = 1;

        /**
         * 性能和属性的乘积
         */
        final static byte MODE_PERF_AND_ATTR = 2;

        /**
         * 性能和性能的乘积
         */
        final static byte MODE_PERF_AND_PERF = 3;

        /**
         * 属性和属性的乘积
         */
        final static byte MODE_ATTR_AND_ATTR = 4;

        /**
         * 常量
         */
        final static byte MODE_CONSTANT = 5;
        /**
         * Should be one of the MODE_ values 0 to 5; for any other value appendDescription adds
         * nothing for the term.
         */
        private byte mode;
        /**
         * The first operand: an attribute or performance name, or, for MODE_CONSTANT, the numeric
         * constant itself as text.
         */
        private String multiplier;
        /**
         * The second operand: an attribute or performance name, or the constant factor for the two
         * _AND_CONSTANT modes; MODE_CONSTANT ignores it.
         */
        private String multiplicand;

        public byte getMode() {
            return this.mode;
        }

        public String getMultiplier() {
            return this.multiplier;
        }

        public String getMultiplicand() {
            return this.multiplicand;
        }

        public void setMode(byte mode) {
            this.mode = mode;
        }

        public void setMultiplier(String multiplier) {
            this.multiplier = multiplier;
        }

        public void setMultiplicand(String multiplicand) {
            this.multiplicand = multiplicand;
        }
    }

    /**
     * Each array is a sum whose terms keep the order of the XML elements; setContent replaces both
     * arrays as a whole.
     */
    private BasePoint[] numerators;
    private BasePoint[] denominators;

    public void setNumerators(BasePoint[] numerators) {
        this.numerators = numerators;
    }

    public void setDenominators(BasePoint[] denominators) {
        this.denominators = denominators;
    }

    public BasePoint[] getNumerators() {
        return this.numerators;
    }

    public BasePoint[] getDenominators() {
        return this.denominators;
    }

    @Override
    public Object calculate(Object[] obj) {
        return null;
    }

    @Override
    public String getCalculatedMoId(ConfigManager cm, MoInfo reference) {
        throw new UnsupportedOperationException();
    }

    /**
     * Example: numerators [performance A times 1, performance B times -1] and a single denominator
     * holding constant 2 give "(性能值[A]-性能值[B])/2.0".
     */
    public String getDescription(ConfigManager cm, MetadataInfo meta) {
        StringBuffer sb = new StringBuffer();

        // With no numerator terms the numerator prints as "1", so the text reads as a reciprocal.
        if (numerators.length == 0) {
            sb.append("1");
        } else if (numerators.length != 1) {
            sb.append("(");

            for (int i = 0; i < numerators.length; i++) {
                appendDescription(meta, numerators[i], sb, (i == 0));
            }

            sb.append(")");
        } else {
            appendDescription(meta, numerators[0], sb, true);
        }

        // With no denominator terms, no "/" is written and the description is just the numerator.
        if (denominators.length != 0) {
            sb.append("/");

            if (denominators.length != 1) {
                sb.append("(");

                for (int i = 0; i < denominators.length; i++) {
                    appendDescription(meta, denominators[i], sb, (i == 0));
                }

                sb.append(")");
            } else {
                appendDescription(meta, denominators[0], sb, true);
            }
        }

        return sb.toString();
    }

    /**
     * Appends one term with its sign; first suppresses the leading "+" on the first term of a sum.
     */
    private void appendDescription(MetadataInfo meta, BasePoint bp, StringBuffer sb,
        boolean first) {
        float f;

        switch (bp.mode) {
        case BasePoint.MODE_ATTR_AND_ATTR:

            if (!first) {
                sb.append("+");
            }

            appendAttribute(meta, bp.multiplier, sb);
            sb.append("*");
            appendAttribute(meta, bp.multiplicand, sb);

            break;

        case BasePoint.MODE_ATTR_AND_CONSTANT:
            // The constant is parsed from text on every call, so a non-numeric multiplicand throws
            // NumberFormatException out of getDescription.
            f = Float.parseFloat(bp.multiplicand);

            // A negative factor writes "-" even for the first term, and only its absolute value is
            // printed later; factor -2 on attribute A gives "-属性值[A]*2.0".
            if (f < 0) {
                sb.append("-");
            } else {
                if (!first) {
                    sb.append("+");
                }
            }

            appendAttribute(meta, bp.multiplier, sb);

            // A factor of 1 or -1 is not printed, so 1 gives just "属性值[A]".
            if ((f != 1) && (f != -1)) {
                sb.append("*").append(Math.abs(f));
            }

            break;

        case BasePoint.MODE_CONSTANT:
            // Here the constant is in multiplier, not multiplicand.
            f = Float.parseFloat(bp.multiplier);

            // 只在为正数时添加加号，因为负号只可能由一个负的常量或一个负的减数提供
            if (f >= 0) {
                if (!first) {
                    sb.append("+");
                }
            }

            // String.valueOf(float) always prints a decimal point, so "3" becomes "3.0" and "-3"
            // becomes "-3.0"; the minus sign comes from the number itself.
            sb.append(String.valueOf(f));

            break;

        case BasePoint.MODE_PERF_AND_ATTR:

            if (!first) {
                sb.append("+");
            }

            appendPerformance(meta, bp.multiplier, sb);
            sb.append("*");
            appendAttribute(meta, bp.multiplicand, sb);

            break;

        case BasePoint.MODE_PERF_AND_CONSTANT:
            // Same sign and ±1 rules as MODE_ATTR_AND_CONSTANT, with a performance point as the
            // operand.
            f = Float.parseFloat(bp.multiplicand);

            if (f < 0) {
                sb.append("-");
            } else {
                if (!first) {
                    sb.append("+");
                }
            }

            appendPerformance(meta, bp.multiplier, sb);

            if ((f != 1) && (f != -1)) {
                sb.append("*").append(Math.abs(f));
            }

            break;

        case BasePoint.MODE_PERF_AND_PERF:

            if (!first) {
                sb.append("+");
            }

            appendPerformance(meta, bp.multiplier, sb);
            sb.append("*");
            appendPerformance(meta, bp.multiplicand, sb);

            break;
        }
    }

    /**
     * An unknown name still produces text that marks an invalid attribute point, so a missing
     * metadata entry never breaks the description.
     */
    private void appendAttribute(MetadataInfo meta, String name, StringBuffer sb) {
        AttributeMetadata am = meta.getAttribute(name);

        if (am == null) {
            sb.append("属性值[<无效的属性点").append(name).append(">]");
        } else {
            sb.append("属性值[").append(am.getCaption()).append("]");
        }
    }

    /**
     * Works like appendAttribute, but for performance points.
     */
    private void appendPerformance(MetadataInfo meta, String name, StringBuffer sb) {
        PerformanceMetadata pm = meta.getPerformance(name);

        if (pm == null) {
            sb.append("性能值[<无效的性能点").append(name).append(">]");
        } else {
            sb.append("性能值[").append(pm.getCaption()).append("]");
        }
    }

    @Override
    public void setContent(String content) throws Exception {
        super.setContent(content);

        DOMParser parser = new DOMParser();
        // 不加载外部实体和外部DTD
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(new InputSource(new StringReader(content)));

        Document doc = parser.getDocument();
        // getElementsByTagName searches every depth in document order, so nesting does not matter
        // and term order is kept.
        NodeList numerators = doc.getElementsByTagName("numerator"); // 被除数
        NodeList denominators = doc.getElementsByTagName("denominator"); // 除数

        List list = new ArrayList();

        for (int i = 0; i < numerators.getLength(); i++) {
            Node node = numerators.item(i);

            if (node instanceof Element) {
                Element e = (Element) node;
                // When the mode attribute is missing, getAttribute returns "", so Byte.parseByte
                // throws and setContent stops there.
                byte mode = Byte.parseByte(e.getAttribute("mode"));
                String multiplier = e.getAttribute("multiplier");
                String multiplicand = e.getAttribute("multiplicand");
                BasePoint bp = new BasePoint();
                bp.setMode(mode);
                bp.setMultiplier(multiplier);
                bp.setMultiplicand(multiplicand);
                list.add(bp);
            }
        }

        // Numerators are assigned before denominators are parsed, so a failure in the denominator
        // loop leaves the new numerators paired with the old denominators.
        this.numerators = new BasePoint[list.size()];
        list.toArray(this.numerators);
        // The same list is reused for the denominators, so it must be emptied first.
        list.clear();

        for (int i = 0; i < denominators.getLength(); i++) {
            Node node = denominators.item(i);

            if (node instanceof Element) {
                Element e = (Element) node;
                byte mode = Byte.parseByte(e.getAttribute("mode"));
                String multiplier = e.getAttribute("multiplier");
                String multiplicand = e.getAttribute("multiplicand");
                BasePoint bp = new BasePoint();
                bp.setMode(mode);
                bp.setMultiplier(multiplier);
                bp.setMultiplicand(multiplicand);
                list.add(bp);
            }
        }

        this.denominators = new BasePoint[list.size()];
        list.toArray(this.denominators);
    }

    @Override
    public String getContent() {
        // Writes a root element holding all numerator elements and then all denominator elements,
        // the shape setContent reads back.
        Document doc = new DocumentImpl();
        Element root = doc.createElement("root");

        for (int i = 0; i < numerators.length; i++) {
            Element numerator = doc.createElement("numerator");
            numerator.setAttribute("mode", Byte.toString(numerators[i].mode));
            numerator.setAttribute("multiplier", numerators[i].multiplier);
            numerator.setAttribute("multiplicand", numerators[i].multiplicand);
            root.appendChild(numerator);
        }

        for (int i = 0; i < denominators.length; i++) {
            Element denominator = doc.createElement("denominator");
            denominator.setAttribute("mode", Byte.toString(denominators[i].mode));
            denominator.setAttribute("multiplier", denominators[i].multiplier);
            denominator.setAttribute("multiplicand", denominators[i].multiplicand);
            root.appendChild(denominator);
        }

        doc.appendChild(root);

        try {
            StringWriter sw = new StringWriter();
            // The third argument turns on indentation; because the output goes to a StringWriter,
            // the GB2312 encoding shows up only in the XML declaration.
            OutputFormat xmlFormat = new OutputFormat("xml", "GB2312", true);
            XMLSerializer xmlSerializer = new XMLSerializer(xmlFormat);
            xmlSerializer.setOutputCharStream(sw);
            xmlSerializer.serialize(doc);

            String str = sw.toString();
            sw.close();

            return str;
        } catch (IOException ex) {
            // When serialization fails, the error is logged and the method falls through to return
            // an empty string.
            this.logger.error("", ex);
        }

        return "";
    }
}
