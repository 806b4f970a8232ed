package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogInfoV28;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogQuery;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadPerfInfo;

import java.util.List;

/**
 * 
 * Description: 日志管理接口
 *
 */
public interface ILogManager {

	/**
	 * 增加日志
	 * @param log
	 */
	void addLog(UploadLogInfoV28 log);
	
	/**
	 * 增加日志
	 * @param logs
	 */
	void addLog(List logs);
	
	/**
	 * 更新日志
	 * @param log
	 */
	void updateLog(UploadLogInfoV28 log);
	
	/**
	 * 查日志
	 * @param logId
	 * @return
	 */
	UploadLogInfoV28 queryLogByKey(String logId);
	
	/**
	 * 查日志
	 * @param query
	 * @return
	 */
	List queryLog(UploadLogQuery query);
	
	/**
	 * 查询所有日志
	 */
	List queryAllLog();
	
	/**
	 * 查性能日志
	 * @param perfInfo 
	 */
	List queryPmLog(UploadPerfInfo perfInfo) throws BaseException;
	
	/**
	 * 查告警日志
	 * @param alarmInfo
	 */
	List queryFmLog(UploadAlarmInfo alarmInfo) throws BaseException;
	
	/**
	 * 批量插入
	 * @param type
	 * @param list
	 * @throws BaseException
	 */
	public void batchInsertFMLog(String type,List list) throws BaseException;
	
	/**
	 * 批量插入
	 * @param type
	 * @param list
	 * @throws BaseException
	 */
	public void batchInsertPMLog(String type,List list) throws BaseException;
	
	
}
