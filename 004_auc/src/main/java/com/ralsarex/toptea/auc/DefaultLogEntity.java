/*
 * Holds the log fields shared by LogInfo and LogFilter, which reach them directly through package
 * access.
 */
package com.ralsarex.toptea.auc;

public abstract class DefaultLogEntity
{
    public static int MAX_WHAT_LENGTH;
    String logType;
    String userId;
    String userIp;
    String objectId;
    String doWhat;
    String opType;
    String objectCaption;
    int month;
    String appId;
    static {
        DefaultLogEntity.MAX_WHAT_LENGTH = 2000;
    }
}
