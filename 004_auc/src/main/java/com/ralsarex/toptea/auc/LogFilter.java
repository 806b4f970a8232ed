/*
 * Carries the criteria for a business log query: the entity fields inherited from DefaultLogEntity
 * plus a time range, a system-entry flag, a result code and a sent flag. Each criterion has its
 * own setter and getter, and the boxed fields stay null until set.
 */
package com.ralsarex.toptea.auc;

public class LogFilter extends DefaultLogEntity
{
    private Long beginTime;
    private Long endTime;
    private Boolean includeSystem;
    Integer result;
    Integer isSend;
    
    /**
     * includeSystem starts as FALSE rather than null, so getIncludeSystem on a fresh filter
     * returns FALSE.
     */
    public LogFilter() {
        this.includeSystem = Boolean.FALSE;
    }
    
    /**
     * month is an int in the base class, so this boxes it and returns 0, never null, when it was
     * never set.
     */
    public Integer getMonth() {
        return this.month;
    }
    
    /**
     * Unboxing into the int field means a null argument throws NullPointerException.
     */
    public void setMonth(final Integer month) {
        this.month = month;
    }
    
    public Integer getIsSend() {
        return this.isSend;
    }
    
    /**
     * Takes a primitive, so once isSend is set it cannot be put back to null through this setter.
     */
    public void setIsSend(final int isSend) {
        this.isSend = isSend;
    }
    
    public Boolean getIncludeSystem() {
        return this.includeSystem;
    }
    
    public void setIncludeSystem(final Boolean includeSystem) {
        this.includeSystem = includeSystem;
    }
    
    public void setUserId(final String userId) {
        this.userId = userId;
    }
    
    public String getUserId() {
        return this.userId;
    }
    
    public void setUserIp(final String userIp) {
        this.userIp = userIp;
    }
    
    public String getUserIp() {
        return this.userIp;
    }
    
    public void setLogType(final String logType) {
        this.logType = logType;
    }
    
    public String getLogType() {
        return this.logType;
    }
    
    public void setDoWhat(final String doWhat) {
        this.doWhat = doWhat;
    }
    
    public String getDoWhat() {
        return this.doWhat;
    }
    
    public void setBeginTime(final Long operateTimeStart) {
        this.beginTime = operateTimeStart;
    }
    
    public Long getBeginTime() {
        return this.beginTime;
    }
    
    public void setEndTime(final Long operateTimeEnd) {
        this.endTime = operateTimeEnd;
    }
    
    public Long getEndTime() {
        return this.endTime;
    }
    
    public String getObjectId() {
        return this.objectId;
    }
    
    public void setObjectId(final String objectId) {
        this.objectId = objectId;
    }
    
    public String getOpType() {
        return this.opType;
    }
    
    public void setOpType(final String opType) {
        this.opType = opType;
    }
    
    public Integer getResult() {
        return this.result;
    }
    
    /**
     * Like setIsSend, a primitive argument means result cannot be reset to null here.
     */
    public void setResult(final int result) {
        this.result = result;
    }
}
