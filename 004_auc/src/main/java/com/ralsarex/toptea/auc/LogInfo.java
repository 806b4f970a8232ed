/*
 * Represents one business log entry: the shared entity fields plus a store id, the operation time,
 * a result code and a sent flag. doWhat is capped at DefaultLogEntity.MAX_WHAT_LENGTH whenever it
 * passes through setDoWhat. Identity rests on id alone, since equals and hashCode ignore every
 * other field.
 */
package com.ralsarex.toptea.auc;

import java.sql.Timestamp;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class LogInfo extends DefaultLogEntity
{
    private String id;
    private Timestamp operateTime;
    private int result;
    private int isSend;
    /**
     * result and isSend are ints that default to 0, so an entry built without a result reads as
     * RESULT_SUCC.
     */
    public static final int RESULT_SUCC = 0;
    
    /**
     * Routes doWhat through setDoWhat, so it is truncated to the limit and a null doWhat throws
     * NullPointerException; opType, objectCaption, appId and result keep their defaults.
     */
    public LogInfo(final String logType, final String userId, final String userIp, final Timestamp operateTime, final String objectId, final String doWhat) {
        this.logType = logType;
        this.userId = userId;
        this.userIp = userIp;
        this.operateTime = operateTime;
        this.objectId = objectId;
        this.setDoWhat(doWhat);
    }
    
    public LogInfo() {
    }
    
    /**
     * Assigns doWhat directly rather than through setDoWhat, so no length cap applies and null is
     * accepted; logType, userIp and objectId stay null.
     */
    public LogInfo(final String userId, final Timestamp operateTime, final String doWhat) {
        this.userId = userId;
        this.operateTime = operateTime;
        this.doWhat = doWhat;
    }
    
    /**
     * The fullest form, which like the six-argument constructor routes doWhat through setDoWhat.
     */
    public LogInfo(final String logType, final String userId, final String userIp, final Timestamp operateTime, final String objectId, final String doWhat, final String opType, final String objectCaption, final int result, final String appId) {
        this.logType = logType;
        this.userId = userId;
        this.userIp = userIp;
        this.operateTime = operateTime;
        this.objectId = objectId;
        this.setDoWhat(doWhat);
        this.opType = opType;
        this.objectCaption = objectCaption;
        this.result = result;
        this.appId = appId;
    }
    
    public String getId() {
        return this.id;
    }
    
    public void setId(final String id) {
        this.id = id;
    }
    
    public String getLogType() {
        return this.logType;
    }
    
    public void setLogType(final String logType) {
        this.logType = logType;
    }
    
    public String getUserId() {
        return this.userId;
    }
    
    public void setUserId(final String userId) {
        this.userId = userId;
    }
    
    public String getUserIp() {
        return this.userIp;
    }
    
    public void setUserIp(final String userIp) {
        this.userIp = userIp;
    }
    
    public Timestamp getOperateTime() {
        return this.operateTime;
    }
    
    public void setOperateTime(final Timestamp operateTime) {
        this.operateTime = operateTime;
    }
    
    /**
     * Boxes the inherited int month, so an unset month reads as 0.
     */
    public Integer getMonth() {
        return this.month;
    }
    
    public void setMonth(final Integer month) {
        this.month = month;
    }
    
    public String getObjectId() {
        return this.objectId;
    }
    
    public void setObjectId(final String objectId) {
        this.objectId = objectId;
    }
    
    public String getDoWhat() {
        return this.doWhat;
    }
    
    /**
     * Keeps the first MAX_WHAT_LENGTH characters: with the limit at 2000, a 2500-character text is
     * stored as its first 2000 characters, while a 2000-character text is kept whole. A null
     * argument fails on length() with NullPointerException.
     */
    public void setDoWhat(String doWhat) {
        if (doWhat.length() > DefaultLogEntity.MAX_WHAT_LENGTH) {
            doWhat = doWhat.substring(0, DefaultLogEntity.MAX_WHAT_LENGTH);
        }
        this.doWhat = doWhat;
    }
    
    public String getAppId() {
        return this.appId;
    }
    
    public void setAppId(final String appId) {
        this.appId = appId;
    }
    
    public String getObjectCaption() {
        return this.objectCaption;
    }
    
    public void setObjectCaption(final String objectCaption) {
        this.objectCaption = objectCaption;
    }
    
    public String getOpType() {
        return this.opType;
    }
    
    public void setOpType(final String opType) {
        this.opType = opType;
    }
    
    public int getResult() {
        return this.result;
    }
    
    public void setResult(final int result) {
        this.result = result;
    }
    
    public int getIsSend() {
        return this.isSend;
    }
    
    public void setIsSend(final int isSend) {
        this.isSend = isSend;
    }
    
    @Override
    public boolean equals(final Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof LogInfo)) {
            return false;
        }
        final LogInfo castOther = (LogInfo)other;
        // Two entries without an id are equal to each other, whatever their other fields hold.
        return this.getId() != null ? this.getId().equals(castOther.getId()) : castOther.getId() == null;
    }
    
    @Override
    public int hashCode() {
        // Hashes only id, matching equals, so entries that compare equal share a hash code.
        return new HashCodeBuilder().append(this.getId()).toHashCode();
    }
}
