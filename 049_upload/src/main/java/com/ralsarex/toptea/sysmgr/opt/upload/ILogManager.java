package com.ralsarex.toptea.sysmgr.opt.upload;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogQuery;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadPerfInfo;

import java.util.List;

/**
 * <p>
 * Title:上传数据Manager
 * </p>
 * <p>
 * Description: 上传数据Manager
 * </p>
 */
public interface ILogManager {

    /**
     * 添加单条上传日志配置信息
     * 
     * @param log
     */
    void addLog(UploadLogInfo log);

    /**
     * 添加数组上传日志配置信息
     * 
     * @param logList
     */
    void addLog(List logList);

    /**
     * 更新上传日志信息
     * 
     * @param log
     */
    void updateLog(UploadLogInfo log);

    /**
     * 通过主键查询日志配置信息
     * 
     * @param docId
     */
    public UploadLogInfo queryLogByKey(String docId);

    /**
     * 查询所有日志信息
     */
    public List queryAllLog();

    /**
     * 根据条件查询日志信息
     */
    public List queryLog(UploadLogQuery query);

    /**
     * 根据条件查询性能日志
     * 
     */
    public List queryPmLog(UploadPerfInfo query) throws BaseException;

    /**
     * 根据条件查询告警日志.
     * 
     * @param query
     */
    public List queryFmLog(final UploadAlarmInfo query) throws BaseException;

    /**
     * 批量添加性能数据.
     * 
     * @param tableName
     * @param perflog
     */
    public void batchInsertPMLog(final String tableName, final List perflog)
            throws BaseException;

    /**
     * 批量添加告警数据.
     * 
     * @param tableName
     * @param alarmlog
     */
    public void batchInsertFMLog(final String tableName, final List alarmlog)
            throws BaseException;
}
