package com.ralsarex.toptea.sysmgr.pm.rmi;

import com.ralsarex.toptea.sysmgr.pm.Performance;

/**
 * 
 * <p>
 * Title: 性能管理远程服务接口
 * </p>
 * <p>
 * Description: 远程服务接口
 * </p>
 * 
 */
public interface IPmService
{
	/**
	 * <p>
	 * 功能描述：更新快照
	 * </p>
	 * 
	 * @param perf
	 */
	public void updateSnap(Performance perf[]);
}
