/*
 * Receives BOSS log entries as field maps, either singly or as batches.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

import java.util.List;
import java.util.Map;

//日志接收器，接收boss传来的日志
public interface LogReceiver{
	public void log(Map fields);
	//批量保存业务流程
	public void batchLogProcess(List entries);
	//批量保存告警
	public void batchLogAlert(List entries);
}
