/*
 * Carries the criteria for querying SMS log records: phone number, user, content, a send-time
 * range as Long values and an MO path. Each field has a plain getter and setter and is null until
 * set.
 */
package com.ralsarex.toptea.auc;

public class SmsLogFilter
{
    private String phoneNumber;
    private String smsUser;
    private String smsContent;
    /**
     * The range bounds are boxed Long, so an unset bound is null rather than 0.
     */
    private Long smsSendTimeBegin;
    private Long smsSendTimeEnd;
    private String smsMoPath;
    
    public String getPhoneNumber() {
        return this.phoneNumber;
    }
    
    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    public String getSmsContent() {
        return this.smsContent;
    }
    
    public void setSmsContent(final String smsContent) {
        this.smsContent = smsContent;
    }
    
    public String getSmsMoPath() {
        return this.smsMoPath;
    }
    
    public void setSmsMoPath(final String smsMoPath) {
        this.smsMoPath = smsMoPath;
    }
    
    public String getSmsUser() {
        return this.smsUser;
    }
    
    public void setSmsUser(final String smsUser) {
        this.smsUser = smsUser;
    }
    
    public Long getSmsSendTimeBegin() {
        return this.smsSendTimeBegin;
    }
    
    /**
     * Values are stored as given, with no check that the beginning precedes smsSendTimeEnd.
     */
    public void setSmsSendTimeBegin(final Long smsSendTimeBegin) {
        this.smsSendTimeBegin = smsSendTimeBegin;
    }
    
    public Long getSmsSendTimeEnd() {
        return this.smsSendTimeEnd;
    }
    
    public void setSmsSendTimeEnd(final Long smsSendTimeEnd) {
        this.smsSendTimeEnd = smsSendTimeEnd;
    }
}
