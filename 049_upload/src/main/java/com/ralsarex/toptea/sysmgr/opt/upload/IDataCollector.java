package com.ralsarex.toptea.sysmgr.opt.upload;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * 网管上传数据采集器
 * 
 *
 */
public interface IDataCollector {
	/**
	 * run the command to send alarm
	 * 
	 * @param aiId
	 * @param lev
	 * @param title
	 * @param content
	 */
	void sendAlarm(String aiId, int lev, String title, String content);

	/**
	 * method call to get performance data of specified OverSight object
	 * 
	 * @param moId
	 * @param begin
	 * @param end
	 * @return
	 */
	List getPerfData(List moId, Timestamp begin, Timestamp end);

	/**
	 * 获取告警数据
	 * 
	 * @param conn
	 *            数据库连接
	 * @param md
	 *            网管设备信息
	 * @param recycleTime
	 *            回收时间
	 * @param alarm_status
	 *            是否包括清除告警
	 * @return 告警数据
	 */
	List getAlarmData(Connection conn, Map md, Timestamp recycleTime,
			boolean alarm_status);

	/**
	 * 获取告警数据(未清除的告警)
	 * 
	 * @param conn
	 * @param recycleTime
	 * @return
	 */
	List getUnClearAlarmData(Connection conn, Timestamp recycleTime);

	/**
	 * 生成性能采集xml文件（全文上传/增量上传公用）-导出库中设备所有指标-导出业务下设备及其子设备相关指标
	 * 
	 * @param perfMap
	 * @param deviceList
	 * @param file_path
	 * @param file_name
	 * @param type
	 * @param zhouqi
	 * @param insert
	 */
	public void createPmXmlFile(List perfMap, List deviceList, String file_path,
			String file_name, String type, String zhouqi, boolean insert);

	/**
	 * 获取网管命令脚本信息
	 * 
	 * @return
	 */
	public String getOvsdOrderCmd();

	/**
	 * 获取网管数据采集脚本
	 * 
	 * @return
	 */
	public String getOvsdRptCmd();

	/**
	 * 获取网管文件存储地址
	 * 
	 * @return
	 */
	public String getFilePath();
}
