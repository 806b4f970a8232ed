/*
 * Shared string constants for the BOSS log receiver. They cover the field-map keys an incoming
 * message uses, the log_type values that select performance or alert handling, and the
 * log_progress values that drive a process record. They also hold the DNs and metadata types used
 * when objects under the CRM trade tree are created on demand.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

public class BOSSConstants {
    /**
     * Set as the source of every EventInfo that LogReceiverImpl builds from an alert.
     */
    public static final String ALARM_SOURCE_BOSS ="BOSS";
    
    /**
     * Values of log_progress. LogReceiverImpl maps each one to the Process method of the same
     * step; any other value except LINKOUT is ignored.
     */
    public static final String PROCESS_BEGIN="BEGIN";
    public static final String PROCESS_INPUT="INPUT";
    public static final String PROCESS_BEGIN_INPUT="BEGIN_INPUT";
    public static final String PROCESS_END_INPUT="END_INPUT";
    public static final String PROCESS_BEGIN_OUTPUT="BEGIN_OUTPUT";
    public static final String PROCESS_END_OUTPUT="END_OUTPUT";
    public static final String PROCESS_OUTPUT="OUTPUT";
    public static final String PROCESS_END="END";
    
    /**
     * Keys looked up in each incoming field map.
     */
    public static final String TARGET_KEY ="log_target";
    public static final String SOURCE_KEY="log_source";
    public static final String PROCESS_FIELDS_KEY="log_fields";
    public static final String PID_KEY="log_pid";
    public static final String COUNT_KEY ="log_count";
    public static final String FULLNAME_KEY="log_fullname";
    public static final String POCESS_PROGRESS_KEY ="log_progress";
    
    /**
     * The alert grade under this key is an index into LogReceiverImpl's level table.
     */
    public static final String GRADE_KEY ="log_grade";
    public static final String CODE_KEY="log_code";
    public static final String MESSAGE_KEY="log_message";
    public static final String DN_KEY ="log_dn";
    public static final String TIME_KEY="log_time";
    public static final String TYPE_KEY ="log_type";
    public static final String EXCEPTION_KEY="log_exception";
    
    /**
     * log_type values that make a message an alert.
     */
    public static final String ALERT_CRITICAL = "CRITICAL";
    public static final String ALERT_INDETERMINATE = "INDETERMINATE";
    public static final String ALERT_MAJOR = "MAJOR";
    public static final String ALERT_MINOR = "MINOR";
    public static final String ALERT_WARNING= "WARNING";
    
    /**
     * log_type value that makes a message a performance state.
     */
    public static final String STATE = "STATE";
    public static final String PROC = "PROC";
    
    /**
     * Key of the slash-separated path used to place a new CRM trade object.
     */
    public static final String CRM_TRADE_PATH ="PATH";
    /**
     * Root object that new trade directories hang under. It must already exist before anything can
     * be created beneath it.
     */
    public static final String CRM_DN= "gboss.crm.trade";
    /**
     * Only DNs that start with this prefix may be created on demand. The text after the prefix
     * becomes the new object's name.
     */
    public static final String CRM_DN_PREFIX= "gboss.crm.trade.";
    /**
     * Metadata types given to the created trade object and to its intermediate directories.
     */
    public static final String CRM_META_TYPE="crm_trade";
    public static final String CRM_DIR_META_TYPE="directory";
    public static final String BOSS_LOG4CPP_TOPIC = "boss:log4cpp";
    
}
