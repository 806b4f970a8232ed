package com.ralsarex.toptea.auc;

import java.sql.Timestamp;

/**
 * 日志规则(对应TF_TT_LOGRULE表)：按日志的类型、操作人、IP、对象、描述和结果匹配日志，
 * 在生效时间段内把符合的日志以短信发给接收者。
 */
public class LogRule extends DefaultLogEntity
{
    private String id;
    /** 以"|"分隔的时间表达式 */
    private String effectiveTime;
    /** 0 成功, 1 失败, -1 任意 */
    private int result;
    private String receiver;
    private int isLock;
    private String note;
    private String ruleOpUser;
    private Timestamp createTime;
    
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
    
    public String getObjectId() {
        return this.objectId;
    }
    
    public void setObjectId(final String objectId) {
        this.objectId = objectId;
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
    
    public String getDoWhat() {
        return this.doWhat;
    }
    
    public void setDoWhat(final String doWhat) {
        this.doWhat = doWhat;
    }
    
    public String getEffectiveTime() {
        return this.effectiveTime;
    }
    
    public void setEffectiveTime(final String effectiveTime) {
        this.effectiveTime = effectiveTime;
    }
    
    public int getResult() {
        return this.result;
    }
    
    public void setResult(final int result) {
        this.result = result;
    }
    
    public String getReceiver() {
        return this.receiver;
    }
    
    public void setReceiver(final String receiver) {
        this.receiver = receiver;
    }
    
    public int getIsLock() {
        return this.isLock;
    }
    
    public void setIsLock(final int isLock) {
        this.isLock = isLock;
    }
    
    public String getNote() {
        return this.note;
    }
    
    public void setNote(final String note) {
        this.note = note;
    }
    
    public String getRuleOpUser() {
        return this.ruleOpUser;
    }
    
    public void setRuleOpUser(final String ruleOpUser) {
        this.ruleOpUser = ruleOpUser;
    }
    
    public Timestamp getCreateTime() {
        return this.createTime;
    }
    
    public void setCreateTime(final Timestamp createTime) {
        this.createTime = createTime;
    }
}
