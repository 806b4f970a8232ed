package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.KqiConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.PerfConfigInfo;

import java.util.List;

/**
 * 网管上报V2.8支撑的核心抽象方法.
 */
public interface IConfigManager 
{
	/**
	 * PM规则信息添加.
	 * @param pmConfig 需要添加的PM规则信息
	 * @return 添加成功数量
	 */
	int addPmConfig(PerfConfigInfo pmConfig);
	
	/**
	 * QM规则信息添加.
	 * @param qmConfig 需要添加的QM规则信息
	 * @return 添加成功数量
	 */
	int addQmConfig(KqiConfigInfo qmConfig);
	
	/**
	 * FM规则信息添加.
	 * @param fmConfig 需要添加的FM规则信息
	 * @return 添加成功数量
	 */
	int addFmConfig(AlarmConfigInfo fmConfig);
	
	/**
	 * PM规则信息修改.
	 * @param oldPmConfig 原PM规则信息对象
	 * @param newPmConfig 需要修改的PM规则信息
	 * @return 修改成功数量
	 */
	int modifyPmConfig(PerfConfigInfo oldPmConfig, PerfConfigInfo newPmConfig);
	
	/**
	 * QM规则信息修改.
	 * @param oldQmConfig 原QM规则信息对象
	 * @param newQmConfig 需要修改的QM规则信息
	 * @return 修改成功数量
	 */
	int modifyQmConfig(KqiConfigInfo oldQmConfig, KqiConfigInfo newQmConfig);
	
	/**
	 * FM规则信息修改.
	 * @param oldFmConfig 原FM规则信息对象
	 * @param newFmConfig 需要修改的FM规则信息
	 * @return 修改成功数量
	 */
	int modifyFmConfig(AlarmConfigInfo oldFmConfig, AlarmConfigInfo newFmConfig);
	
	/**
	 * 删除PM规则信息.
	 * @param pmConfig 需要删除的PM规则信息
	 * @return 删除结果
	 */
	int deletePmConfigByKey(PerfConfigInfo pmConfig);
	
	/**
	 * 删除QM规则信息.
	 * @param qmConfig 需要删除的QM规则信息
	 * @return 删除结果
	 */
	int deleteQmConfigByKey(KqiConfigInfo qmConfig);
	
	/**
	 * 删除FM规则信息.
	 * @param fmConfig 需要删除的FM规则信息
	 * @return 删除结果
	 */
	int deleteFmConfigByKey(AlarmConfigInfo fmConfig);

	/**
	 * PM查询
	 * @param perfConfig 查询的规则信息
	 * @return 查询结果
	 */
	List queryPmConfig(PerfConfigInfo perfConfig);
	
	/**
	 * PM全查
	 * @return 查询结果
	 */
	public List queryPmConfig();
	
	/**
	 * 根据规则获取PM规则信息
	 * @param perfConfig 规则信息
	 * @return PM规则信息
	 */
	public PerfConfigInfo queryPmConfigByKey(PerfConfigInfo perfConfig);
	
	/**
	 * 根据规则获取QM告警规则信息
	 * @param qmConfig 规则信息
	 * @return QM告警规则信息
	 */
	public KqiConfigInfo queryQmConfigByKey(KqiConfigInfo qmConfig);
	
	/**
	 * FM全查
	 * @return 查询结果
	 */
	public List queryFmConfig();
	
	/**
	 * QM全查
	 * @return 查询结果
	 */
	public List queryQmConfig();
		
	/**
	 * FM查询
	 * @param fmConfig 查询的fm信息
	 * @return 查询结果
	 */
	List queryFmConfig(AlarmConfigInfo fmConfig);
	
	/**
	 * 根据CI_KEY获取FM规则信息
	 * @param fmConfig FM规则信息
	 * @return 规则对象
	 */
	public AlarmConfigInfo queryFmConfigByKey(AlarmConfigInfo fmConfig);
}
