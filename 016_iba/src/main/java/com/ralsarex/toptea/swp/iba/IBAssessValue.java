/*
 * Holds one assessment result: a float value and info text, plus its own id, the user id, eid,
 * tid, assessCycle and a long assessTime. Each field has a plain getter and setter with no checks.
 * Only info, userId and value appear in toString.
 */
package com.ralsarex.toptea.swp.iba;

/**
 * 协同创建评估对象
 * 
 */
public class IBAssessValue {

    /**
     * A float like IBAssessEntry.maxValue, whereas IBAssessEntry.grade is an int.
     */
    private float value;
    private String info;
    private String id;
    
    private String userId;
    private String eid;
    private String tid;
    
    private String assessCycle;
    private long assessTime;

    public float getValue() {
        return value;
    }

    public String getInfo() {
        return info;
    }

    public String getUserId() {
        return userId;
    }

    public String getEid() {
        return eid;
    }

    public String getTid() {
        return tid;
    }

    public String getAssessCycle() {
        return assessCycle;
    }

    public long getAssessTime() {
        return assessTime;
    }

    public String getId() {
        return id;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setAssessCycle(String assessCycle) {
        this.assessCycle = assessCycle;
    }

    public void setAssessTime(long assessTime) {
        this.assessTime = assessTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Example: info "Good", userId "u1" and value 3.5 give "Good[u1](3.5分)". A null info or userId
     * prints as "null".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(info).append("[").append(userId).append("](").append(value).append("分)");
        return buffer.toString();
    }

}
