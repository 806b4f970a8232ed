package com.ralsarex.toptea.sysmgr.fm.pdm;

/**
 * alarmDurationType is 0-3. The manager uses it as an index into its counters and type names.
 * maxAlarmDuration is in milliseconds. A reminder fires only when the count in one timer period is
 * strictly above maxAlarmCount.
 */
public class AlarmDurationRule {
    /** 持续时间类型 */
    private int alarmDurationType;
    /** 最大持续时间 */
    private long maxAlarmDuration;
    /** 最大告警数 */
    private int maxAlarmCount;
    /** 告警状态 */
    private int status;
    /** 提醒对象 */
    private String remindMoDn;
    /** 提醒告警级别 */
    private int remindAlarmGrade;
    /** 提醒告警短信订阅人 */
    private String remindSendUser;
       
    /**
     * @return the alarmDurationType
     */
    public int getAlarmDurationType() {
        return alarmDurationType;
    }

    /**
     * @param alarmDurationType the alarmDurationType to set
     */
    public void setAlarmDurationType(int alarmDurationType) {
        this.alarmDurationType = alarmDurationType;
    }

    /**
     * @return the maxAlarmDuration
     */
    public long getMaxAlarmDuration() {
        return maxAlarmDuration;
    }

    /**
     * @param maxAlarmDuration the maxAlarmDuration to set
     */
    public void setMaxAlarmDuration(long maxAlarmDuration) {
        // A value of 0 or less turns counting off for this type, so such a rule never reminds.
        this.maxAlarmDuration = maxAlarmDuration;
    }

    /**
     * @return the maxAlarmCount
     */
    public int getMaxAlarmCount() {
        return maxAlarmCount;
    }
    
    /**
     * @param maxAlarmCount the maxAlarmCount to set
     */
    public void setMaxAlarmCount(int maxAlarmCount) {
        this.maxAlarmCount = maxAlarmCount;
    }
    
    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        // The manager always stores 1 here, both on load and on save.
        this.status = status;
    }

    /**
     * @return the remindMoDn
     */
    public String getRemindMoDn() {
        return remindMoDn;
    }

    /**
     * @param remindMoDn the remindMoDn to set
     */
    public void setRemindMoDn(String remindMoDn) {
        this.remindMoDn = remindMoDn;
    }

    /**
     * @return the remindAlarmGrade
     */
    public int getRemindAlarmGrade() {
        return remindAlarmGrade;
    }

    /**
     * @param remindAlarmGrade the remindAlarmGrade to set
     */
    public void setRemindAlarmGrade(int remindAlarmGrade) {
        this.remindAlarmGrade = remindAlarmGrade;
    }

    /**
     * @return the remindSendUser
     */
    public String getRemindSendUser() {
        return remindSendUser;
    }

    /**
     * @param remindSendUser the remindSendUser to set
     */
    public void setRemindSendUser(String remindSendUser) {
        // Several user ids may be given, separated by ';'. Each one is resolved to a mobile number
        // before SMS sending.
        this.remindSendUser = remindSendUser;
    }
    
}
