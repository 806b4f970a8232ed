package com.ralsarex.toptea.sysmgr.fm.responsible;

import com.ralsarex.toptea.auc.LogInfo;

import java.io.InputStream;
import java.util.List;

/**
 * 保存和查询责任人信息和告警各级责任人的状态。<br>
 */
public interface ResponsibleManager {
	/**
	 * SynResponsible synchronizes on this constant while calling loadTree. Any other code locking
	 * on the same constant waits until the reload finishes.
	 */
	public static final String OP_LOCK = "lock";

	/**
	 * 获取责任人类型数量
	 * 
	 * @param keyword
	 *            关键字
	 */
	public int getResponsiblesTypeCount(String userId, String keyword)
			throws Exception;
 
	/**
	 * 获取责任人网元数量
	 * 
	 * @param keyword
	 *            关键字
	 */
	public int getResponsiblesMoCount(String userId, String keyword)
			throws Exception;
 
	/**
	 * 根据责任人类型获取列表
	 * 
	 * @param keyword
	 *            关键字
	 * @param iStart
	 *            起始位置
	 * @param iNum
	 *            页面显示记录的条数
	 */
	public List<ResponsibleMoInfo> getResponsiblesByType(String userId,
			String keyword, int iStart, int iNum) throws Exception;
 
	/**
	 * 根据指定网元范围内的责任人设置
	 * 
	 * @param keyword
	 *            关键字
	 * @param iStart
	 *            起始位置
	 * @param iNum
	 *            页面显示记录的条数
	 */
	public List<ResponsibleMoInfo> getResponsiblesByMo(String userId,
			String keyword, int iStart, int iNum) throws Exception;
 
	/**
	 * 保存责任人设置信息
	 * 
	 * @param respInfo
	 *            ResponsibleInfo
	 */
	public void save(ResponsibleInfo respInfo) throws Exception;
 
	/**
	 * 按照责任信息主键删除责任配置的信息
	 * 
	 * @param id
	 *            String
	 */
	public void removeById(String id) throws Exception;
 
	/**
	 * 按照网元ID从表里删除责任配置的信息
	 * 
	 * @param moId
	 *            String
	 */
	public void removeByMoId(String moId) throws Exception;
 
	/**
	 * 导入责任人信息
	 * 
	 * @param stream
	 *            InputStream
	 */
	public void importExcel(InputStream stream, String userName)
			throws Exception;
 
	/**
	 * 根据网元ID获得责任信息
	 * 
	 * @param moId
	 *            String
	 * @return ResponsibleInfo
	 */
	public ResponsibleInfo getResponsibleInfo(String moId) throws Exception;
 
	/**
	 * 对配置的责任人信息的导出操作，有类型和范围之别
	 * 
	 * @param type
	 *            导出的责任人类型
	 * @param startTime
	 *            约束条件
	 * @param endTime
	 *            约束条件
	 * @return 导出的数量
	 */
	public long exportExcel(String onlyCode, int type, String startTime,
			String endTime);
 
	/**
	 * 全网导出
	 */
	public long exportExcel(String onlyCode);
 
	/**
	 * Counts log entries matching the user, keyword and time range, for paging.
	 */
	public int getLogInfoListCount(String userId, String keyword,
			String beginTime, String endTime) throws Exception;
 
	/**
	 * Rebuilds the in-memory responsible tree. SynResponsible calls it hourly while holding
	 * OP_LOCK.
	 */
	public void loadTree();
 
	/**
	 * Returns one page of log entries starting at iStart, at most iNum long.
	 */
	public List<LogInfo> getLogInfoListByLogType(String logType, String userId,
			int iStart, int iNum, String beginTime, String endTime)
			throws Exception;
 
}
