/*
 * Describes a method that summarizes one performance point across the child objects of a given
 * type, using average, maximum, minimum or total. The content is Java properties text with the
 * keys type, performance and mode. setContent loads that text into p, the getters and setters read
 * and write p directly, getContent writes the three keys back out, and getDescription turns them
 * into a readable sentence using captions from the ConfigManager's metadata.
 */
package com.ralsarex.toptea.sysmgr.cm.method;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMethod;

import java.io.ByteArrayInputStream;
import java.util.Properties;

/**
 * 汇总算法
 */
public class GatherPerformanceMethod extends PerformanceMethod {
    /**
     * The method name passed to the superclass is always empty.
     */
    public GatherPerformanceMethod(String content) throws Exception {
        super("", content);
    }

    Properties p = new Properties();

    @Override
    public void setContent(String content) throws Exception {
        super.setContent(content);

        // p is cleared first so that keys missing from the new content do not survive from earlier
        // content.
        p.clear();
        p.load(new ByteArrayInputStream(content.getBytes()));
    }

    /**
     * Example: mode "4", a type whose caption is X and a performance captioned Y give
     * "按总和对类型为X的子对象的性能点Y进行汇总".
     */
    public String getDescription(ConfigManager cm) {
        StringBuffer sb = new StringBuffer();

        sb.append("按");

        String mode = this.getMode();

        try {
            // A null mode also makes parseByte throw, which yields "模式null"; a number outside 1 to
            // 4 adds no mode text.
            byte v = Byte.parseByte(mode);

            switch (v) {
            case 2:
                sb.append("最大值");

                break;

            case 3:
                sb.append("最小值");

                break;

            case 4:
                sb.append("总和");

                break;

            case 1:
                sb.append("平均值");

                break;
            }
        } catch (NumberFormatException ex) {
            sb.append("模式").append(mode);
        }

        sb.append("对类型为");

        String type = this.getType();
        MetadataInfo meta = cm.findMetadataByType(type);

        if (meta == null) { // not found!
            sb.append("<无效类型").append(type).append(">");
        } else {
            sb.append(meta.getCaption());
        }

        sb.append("的子对象的性能点");

        PerformanceMetadata pm = null;
        String performance = this.getPerformance();

        // Without the type's metadata the performance point cannot be resolved, so it is reported
        // as invalid even if its name exists.
        if (meta != null) { // 前面没有找到meta的情况
            pm = meta.getPerformance(performance);
        }

        if (pm == null) {
            sb.append("<无效性能点").append(performance).append(">");
        } else {
            sb.append(pm.getCaption());
        }

        sb.append("进行汇总");

        return sb.toString();
    }

    @Override
    public String getContent() {
        StringBuffer sb = new StringBuffer();
        // Appending the Class object uses its toString, so the line reads "class=class " followed
        // by the full class name; any unset key is printed as "null".
        sb.append("class=").append(GatherPerformanceMethod.class);
        sb.append("\ntype=").append(p.getProperty("type"));
        sb.append("\nperformance=").append(p.getProperty("performance"));
        sb.append("\nmode=").append(p.getProperty("mode"));

        return sb.toString();
    }

    public void setPerformance(String performance) {
        p.setProperty("performance", performance);
    }

    public void setType(String type) {
        p.setProperty("type", type);
    }

    /**
     * 设置模式
     * @param mode 模式：1 平均值，2 最大值，3 最小值，4 总和
     */
    public void setMode(String mode) {
        p.setProperty("mode", mode);
    }

    public String getPerformance() {
        return p.getProperty("performance");
    }

    public String getType() {
        return p.getProperty("type");
    }

    public String getMode() {
        return p.getProperty("mode");
    }

    @Override
    public Object calculate(Object[] obj) {
        return null;
    }

    @Override
    public String getCalculatedMoId(ConfigManager cm, MoInfo reference) {
        throw new UnsupportedOperationException();
    }
}
