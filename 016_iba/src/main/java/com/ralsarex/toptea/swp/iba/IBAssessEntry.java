/*
 * Holds one assessment entry: its identifiers, caption, description, float maximum value, a flag
 * for whether points may be added, and an int grade. The constructor fills every field except
 * grade, so grade stays 0 until setGrade is called. toString reports only sn, caption,
 * description, isAdd and maxValue. It leaves out id, tid and grade. IBAssessTable.toString embeds
 * that text once for each entry in its list.
 */
package com.ralsarex.toptea.swp.iba;

/**
 * 协同创建考评条目对象
 * 
 */
public class IBAssessEntry {

    /** 考评条目在数据库中的id */
    private String id;
    /** 考评条目所属的考评表id */
    private String tid;

    /** 考评条目的序列号 */
    private String sn;
    /** 考评条目的标题 */
    private String caption;
    /** 考评条目的描述 */
    private String description;
    /** 考评条目的最大分值 */
    private float maxValue;
    /** 考评条款是否允许添加分数 */
    private boolean isAdd;

    /** 考评条目所获分数 */
    private int grade;

    /**
     * Each argument goes through its matching setter rather than a direct field write, so the
     * constructor and later updates store values the same way.
     */
    public IBAssessEntry(String id, String tid, String sn, String caption, String description, float maxValue, boolean isAdd) {
        setId(id);
        setTid(tid);
        setSn(sn);
        setCaption(caption);
        setDescription(description);
        setMaxValue(maxValue);
        setAdd(isAdd);
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public String getSn() {
        return sn;
    }

    public String getTid() {
        return tid;
    }

    /**
     * Returns 0 for a freshly constructed entry, because no constructor argument sets grade.
     */
    public int getGrade() {
        return grade;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * grade is an int while maxValue is a float, and nothing here checks grade against maxValue or
     * rejects negative values.
     */
    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    /**
     * Example: sn "1", caption "A", description null, isAdd true and maxValue 5 give
     * "sn=1,caption=A,description=null,isAdd=true,maxValue=5.0".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("sn=").append(sn);
        buffer.append(",caption=").append(caption);
        buffer.append(",description=").append(description);
        buffer.append(",isAdd=").append(isAdd);
        buffer.append(",maxValue=").append(maxValue);
        return buffer.toString();
    }

}
