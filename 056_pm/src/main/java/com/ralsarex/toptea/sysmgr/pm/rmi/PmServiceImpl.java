package com.ralsarex.toptea.sysmgr.pm.rmi;

import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

/**
 * 
 * <p>
 * Title: 性能管理服务(远程)
 * </p>
 * <p>
 * Description: 性能管理远程实现类
 * </p>
 * 
 */
public class PmServiceImpl implements IPmService
{

	/**
	 * 性能管理接口
	 */
	private PerformanceManager performanceManager = null;

	/**
	 * <p>
	 * Discription:返回 performanceManager
	 * </p>
	 * 
	 * @return 返回 performanceManager。
	 */
	public PerformanceManager getPerformanceManager()
	{
		return performanceManager;
	}

	/**
	 * <p>
	 * Discription:设置 performanceManager
	 * </p>
	 * 
	 * @param performanceManager
	 *            要设置的 performanceManager。
	 */
	public void setPerformanceManager(PerformanceManager performanceManager)
	{
		this.performanceManager = performanceManager;
	}

	/**
	 * <p>
	 * 功能描述：更新快照
	 * </p>
	 * 
	 * @param perf
	 */
	@Override
	public void updateSnap(Performance perf[])
	{
		// performanceManager must be set before the first call; the whole array is forwarded in
		// one call with the flag true.
		performanceManager.updateSnap(perf, true);
	}

}
