/*
 * Constants for operation types, target ids and results, plus log overloads that fill in the
 * missing arguments and pass everything to the nine-argument form.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>功能：</b>日志
 */
public class LogUtil
{
	private static Log logger = LogFactory.getLog(LogUtil.class);
	public final static int OPER_TYPE_ADD = 1; // 增加操作
	public final static int OPER_TYPE_MODIFY = 2; // 修改操作
	public final static int OPER_TYPE_REMOVE = 3; // 删除操作
	public final static int OPER_TYPE_QUERY = 4; // 查找操作
	public final static int OPER_TYPE_EXECUTE = 5; // 执行动作
	public final static int OPER_TYPE_OTHER = 9; // 其他操作

	public final static int OID_DA = 90;
	public final static int OID_DC = 91;
	public final static int OID_SYSTEM = 92;
	public final static int OID_OTHER = 99;

	public final static int RESULT_SUCCESS = 1;
	public final static int RESULT_FAILED = 0;

	public final static boolean enable_ulog = false;

	public static void log(int oid, String operObj, String operContext,
			int operType, int operResult, String ip)
	{
		// The short form passes OID_OTHER in the module position, so the module code becomes 99.
		LogUtil.log(oid, operObj, operContext, OID_OTHER, operType,
				operResult, ip);
	}

	public static void log(int oid, String operObj, String operContext,
			int operModule, int operType, int operResult, String ip)
	{
		// One timestamp serves as both begin and end time.
		long time = System.currentTimeMillis();
		LogUtil.log(oid, time, time, operObj, operContext, operModule,
				operType, operResult, ip);
	}

	public static void log(int oid, long beginTime, long endTime, String operObj,
			String operContext, int operModule, int operType, int operResult,
			String ip)
	{
	}
}
