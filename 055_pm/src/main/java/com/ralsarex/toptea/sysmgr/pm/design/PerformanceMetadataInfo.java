package com.ralsarex.toptea.sysmgr.pm.design;

import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 软件性能信息
 */
public final class PerformanceMetadataInfo implements Serializable, Cloneable {

	public static final char VT_RATE = 'R'; // 浮点型
	public static final char VT_INCREMENT = 'I'; // INT型
	public static final char VT_OTHER = 'O'; // 其它

    // 精度，参见PerformanceStore定义
    public static final int PS_NULL = 0;
    public static final int PS_PERCENT = 1;
    public static final int PS_WAN = 2;
    public static final int PS_YI = 3;
    public static final int PS_K = 4;
    public static final int PS_M = 5;
    public static final int PS_G = 6;
    public static final int PS_T = 7;

    /**
     * Both tables are indexed by the PS_ constants, so each needs exactly eight entries in that
     * order. Example: PS_K gives caption "K" and ratio 0.001, so 2048 shows as 2.048 K. PS_PERCENT
     * gives ratio 100, so 0.25 shows as 25 %.
     */
    public static final String[] PS_CAPTIONS = {"", "%", "万", "亿", "K", "M", "G", "T"};
    public static final double[] PS_RATIO = {1, 100, 0.0001, 0.00000001, 0.001, 0.000001, 0.000000001, 0.000000000001};

	private String name; // 软件性能名称
	private String caption; // 软件性能显示名称
	private char valueType; // 值类型：主要标识数据是否能进行比较，当值类型是浮点型和INT型可比较统计
	private String description; // 软件性能描述
    private String unit;    // 单位名称
    private int precision;  // 精度

	public PerformanceMetadataInfo() {

	}

	public PerformanceMetadataInfo(String name, String caption, char valueType, String description, String unit, int precision) {
		this.name = name; // 软件性能名称
		this.caption = caption; // 软件性能中文名称
		this.description = description; // 软件性能描述
		this.valueType = valueType; // 值类型：主要标识数据是否能进行比较，当值类型是浮点型和INT型可比较统计
        this.unit = unit;
        this.precision = precision;
	}

	/**
     * @param name
     *            The name to set.
     */
	public void setName(String name) {
		this.name = name;
	}

    /** @return Returns the name. */
	public String getName() {
		return name;
	}

    /**
     * @param caption
     *            The caption to set.
     */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/** @return Returns the caption. */
	public String getCaption() {
		return caption;
	}

	/**
     * The toString method for class PerformanceMetadataInfo.
     */
	public String toString() {
		final StringBuffer str = new StringBuffer();
		str.append("name = ").append(name).append("\n");
		str.append("caption = ").append(caption).append("\n");
		return str.toString();
	}

	/**
     * @param description
     *            The description to set.
     */
	public void setDescription(String description) {
		this.description = description;
	}

	/** @return Returns the description. */
	public String getDescription() {
		return description;
	}

	/**
	 * Shallow copy. Every field is a primitive or a String, so the copy shares nothing mutable.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * @return Returns the valueType.
	 */
	public char getValueType() {
		return valueType;
	}

	/**
	 * @param valueType
	 *            The valueType to set.
	 */
	public void setValueType(char valueType) {
		this.valueType = valueType;
	}

    /**
     * @return the unit
     */
    public String getUnit() {
        return unit;
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * @return the precision
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * @param precision the precision to set
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * 通过PerformanceMetadata生成PerformanceMetadataInfo
     * @param performances 性能列表
     * @param snap true 性能快照
     *
     * @return PerformanceMetadataInfo[]
     */
    public static PerformanceMetadataInfo[] getPerformanceType(List performances, boolean snap) {
        // Keeps a metric only if it is stored, or snap is true, and its store type is 1, 3 or 4.
        // Duplicate names keep the first entry, and input order is kept. Every result gets
        // valueType 'R', precision 0 and a fixed description, whatever the metadata says.
        HashMap hm = new HashMap();
        ArrayList pmlist = new ArrayList();
        PerformanceMetadataInfo pmi = null;
        for (Iterator iter = performances.iterator(); iter.hasNext();) {
            PerformanceMetadata item = (PerformanceMetadata) iter.next();
            if ((item.isStore() || snap) && (item.getStoreType() == 1 || item.getStoreType() == 3 || item.getStoreType() == 4)) {
                pmi = new PerformanceMetadataInfo();
                pmi.setName(item.getName());
                pmi.setCaption(item.getCaption());
                pmi.setDescription("Description");
                pmi.setValueType('R');
                pmi.setPrecision(0);
                if (!hm.containsKey(item.getName())) {
                    hm.put(item.getName(), item.getName());
                    pmlist.add(pmi);
                }
            }
        }
        PerformanceMetadataInfo[] pmis = new PerformanceMetadataInfo[pmlist
                .size()];
        pmlist.toArray(pmis);
        return pmis;
    }
}
