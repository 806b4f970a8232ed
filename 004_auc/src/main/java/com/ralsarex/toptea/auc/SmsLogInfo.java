/*
 * Represents one serializable SMS log record with content, recipient numbers, a user id and a send
 * time. Content and numbers are truncated by their setters against MAX_WHAT_LENGTH, which is set
 * to 2000 when the class is initialized.
 */
package com.ralsarex.toptea.auc;

import java.io.Serializable;
import java.sql.Timestamp;

public class SmsLogInfo implements Serializable
{
    /**
     * Public and not final, so changing it moves both the content cap and the numbers cap.
     */
    public static int MAX_WHAT_LENGTH;
    private String id;
    private String content;
    private String phonenumbers;
    private String userid;
    private Timestamp sendtime;
    
    /**
     * Uses both capping setters, so null content or numbers throws NullPointerException; userid
     * and sendtime are stored as given.
     */
    public SmsLogInfo(final String content, final String phonenumbers, final String userid, final Timestamp sendtime) {
        this.setPhonenumbers(phonenumbers);
        this.userid = userid;
        this.sendtime = sendtime;
        this.setContent(content);
    }
    
    public SmsLogInfo() {
    }
    
    /**
     * Assigns all three fields directly, so no length cap applies here and userid stays null.
     */
    public SmsLogInfo(final String content, final String phonenumbers, final Timestamp sendtime) {
        this.phonenumbers = phonenumbers;
        this.sendtime = sendtime;
        this.content = content;
    }
    
    public String getContent() {
        return this.content;
    }
    
    public void setContent(String content) {
        // With the limit at 2000, a 2300-character message keeps its first 2000 characters.
        if (content.length() > SmsLogInfo.MAX_WHAT_LENGTH) {
            content = content.substring(0, SmsLogInfo.MAX_WHAT_LENGTH);
        }
        this.content = content;
    }
    
    public String getId() {
        return this.id;
    }
    
    public void setId(final String id) {
        this.id = id;
    }
    
    public String getPhonenumbers() {
        return this.phonenumbers;
    }
    
    public void setPhonenumbers(String phonenumbers) {
        // phone number lists may be twice as long as the content limit
        if (phonenumbers.length() > SmsLogInfo.MAX_WHAT_LENGTH * 2) {
            // At a limit of 2000 the cap is 4000, so a 4100-character list is cut to its first
            // 4000 characters.
            phonenumbers = phonenumbers.substring(0, SmsLogInfo.MAX_WHAT_LENGTH * 2);
        }
        this.phonenumbers = phonenumbers;
    }
    
    public Timestamp getSendtime() {
        return this.sendtime;
    }
    
    public void setSendtime(final Timestamp sendtime) {
        this.sendtime = sendtime;
    }
    
    public String getUserid() {
        return this.userid;
    }
    
    public void setUserid(final String userid) {
        this.userid = userid;
    }
    
    static {
        SmsLogInfo.MAX_WHAT_LENGTH = 2000;
    }
}
