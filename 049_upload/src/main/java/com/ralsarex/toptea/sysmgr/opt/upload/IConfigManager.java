package com.ralsarex.toptea.sysmgr.opt.upload;

import com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo;

import java.util.List;

/**
 * 告警上传
 * 
 */
public interface IConfigManager {
	/**
	 * 新增性能项
	 * 
	 * @param perf
	 * @return
	 */
	public int addPmConfig(PerfConfigInfo perf);

	/**
	 * 新增告警项
	 * 
	 * @param alarm
	 * @return
	 */
	public int addFmConfig(AlarmConfigInfo alarm);

	/**
	 * 编辑性能项
	 * 
	 * @param newPerf
	 * @param oldPerf
	 * @return
	 */
	public int modifyPmConfig(PerfConfigInfo newPerf, PerfConfigInfo oldPerf);

	/**
	 * 编辑告警项
	 * 
	 * @param newAlarm
	 * @param oldAlarm
	 * @return
	 */
	public int modifyFmConfig(AlarmConfigInfo newAlarm, AlarmConfigInfo oldAlarm);

	/**
	 * 删除性能项
	 * 
	 * @param perf
	 *            检索条件
	 * @return
	 */
	public int deletePmConfigByKey(PerfConfigInfo perf);

	/**
	 * 删除告警项
	 * 
	 * @param alarm
	 * @return
	 */
	public int deleteFmConfigByKey(AlarmConfigInfo alarm);

	/**
	 * 检索性能项
	 * 
	 * @param perf
	 *            检索条件
	 * @return
	 */
	public List queryPmConfig(PerfConfigInfo perf);

	/**
	 * 检索所有性能项
	 * 
	 * @return
	 */
	public List queryPmConfig();

	/**
	 * 查询性能项
	 * 
	 * @param pi
	 * @return
	 */
	public PerfConfigInfo queryPmConfigByKey(PerfConfigInfo pi);

	/**
	 * 检索所有告警项
	 * 
	 * @return
	 */
	public List queryFmConfig();

	/**
	 * 检索告警项
	 * 
	 * @param alarm
	 * @return
	 */
	public List queryFmConfig(AlarmConfigInfo alarm);

	/**
	 * 查询告警项
	 * 
	 * @param ai
	 * @return
	 */
	public AlarmConfigInfo queryFmConfigByKey(AlarmConfigInfo ai);

}
