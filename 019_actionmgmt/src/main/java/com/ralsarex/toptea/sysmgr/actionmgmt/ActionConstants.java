/*
 * Shared constants for the action module: request keys, retry timing, run and response status
 * codes, result codes, event topics, action status values, parameter types and macro names.
 * Constants holds the same names with the same values.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

public class ActionConstants {
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String IP = "requestIp";
	public static final String RESPONSE_URL = "responseUrl";
	public static final String RESPONSE_METHOD = "responseMethod";
	public static final String RESPONSE_RETRY = "responseRetry";
	public static final String RETRY_INTERVAL = "retryInterval";
	public final static int DEFAULT_RETRY_INTEVAL = 60; // 回复URL默认重试间隔
														// 单位:秒
	public final static int STATUS_CANCEL = -2;
	/**
	 * Run status codes: -2 and -1 are negative, 0 is running, and 8 and 9 are later states, so the
	 * values are not a contiguous range.
	 */
	public final static int STATUS_ERROR = -1;
	public final static int STATUS_RUN = 0;
	public final static int STATUS_TIMEOUT = 8;
	public final static int STATUS_FINISH = 9;

	/**
	 * Response states go 0, then 1 while a reply is still owed, then 2 once it has been sent.
	 */
	public final static int RESPONSE_NO = 0; // 不需要回复。
	public final static int RESPONSE_YES = 1; // 需要回复，但回复还没有成功。
	public final static int RESPONSE_DONE = 2; // 需要回复，已经回复完成。

	/**
	 * Result codes are Strings, so they must be compared with equals rather than as numbers.
	 */
	public final static String RESULT_SUCC = "0";
	public final static String RESULT_FAIL = "1";
	/**
	 * 定义topic
	 */
	public final static String TOPIC_ACTION_STATUS = "__action_status";
	public final static String TOPIC_ACTION_EXEC_INFO = "__action_exec_info";
	public final static String TOPIC_TRIGGER_EVENT = "__action_trigger";

	/**
	 * 定义Action状态值
	 */
	public final static int ACTION_STATUS_INIT = 0;
	/**
	 * Action states skip 4, 6 and 7, so code must not assume each integer between INIT and SUCC
	 * has a meaning.
	 */
	public final static int ACTION_STATUS_PENDING = 1;
	public final static int ACTION_STATUS_CONFIRM = 2;
	public final static int ACTION_STATUS_RUNNING = 3;
	public final static int ACTION_STATUS_TIMEOUT = 5;
	public final static int ACTION_STATUS_FAIL = 8;
	public final static int ACTION_STATUS_SUCC = 9;

	/**
	 * 参数类型
	 */
	public static final String TYPE_STRING = "string";
	public static final String TYPE_NUMBER = "number";

	/**
	 * 事件宏
	 */
	public static final String MACRO_MO = "mo";
	public static final String MACRO_EVENT = "event";
}
