package com.ralsarex.toptea.sysmgr.transmit;

import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;

/**
 * 
 * 
 * 该类中的所有方法的错误处理程序都需要在内部子类处理的时候解决，该类仅仅是记录日志，不进行处理
 * 
 */
public interface AlarmTransmitter {
	
	/**
	 * @param alarms
	 */
	public void transmit(AlarmInfo[] alarms);
	
	/**
	 * @param alarms
	 * @param workFlowId
	 */
	public void transmit(AlarmInfo[] alarms, String workFlowId);
	
	/**
	 * 前转器处理告警之后更新告警
	 * @param alarm
	 * @return
	 */
	public int updateTransmittedAlarm(AlarmInfo alarm);

	/**
	 * 清除已经恢复（即finish为1）的告警
	 * @return
	 */
	public int clearAlarm();

	/**
	 * 获得前转器名称，用于在配置文件中区分使用那个前转器来处理某一类型的告警
	 * @return
	 */
	public String getUniqueName();
	
	/**
	 * 返回配置参数
	 * @return
	 */
	public String getCustParameter();
	
	/**
	 * 获得工单的状态
	 * @param workId
	 * @return
	 * 工单外系统状态
	 * 0:未开始
	 * 1:启动
	 * 2:挂起
	 * 3:完成*/

	public String getWorkStatus(String workId);
	/**
	 * 由第三方告警系统的DEALPERSONID转化为国际网平台USERS_ID
	 * @param personId
	 * @return
	 */
	public String getWorkToPerson(String personId);

}
