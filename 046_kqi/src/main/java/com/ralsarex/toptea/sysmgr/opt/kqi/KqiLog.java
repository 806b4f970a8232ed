package com.ralsarex.toptea.sysmgr.opt.kqi;

import com.ralsarex.toptea.auc.LogInfo;

import java.sql.Timestamp;

/**
 * KQI的操作日志，记在系统的操作日志表中。
 */
public class KqiLog extends LogInfo
{
	public KqiLog()
	{
	}

	public KqiLog(String userId, Timestamp operateTime, String appId, String logType, String opType,
			String objectId, String doWhat, String userIp, String objectCaption, int result)
	{
		super(logType, userId, userIp, operateTime, objectId, doWhat, opType, objectCaption, result, appId);
	}
}
