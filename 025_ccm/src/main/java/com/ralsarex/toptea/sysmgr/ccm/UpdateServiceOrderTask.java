/*
 * A TimerTask that on each run asks the injected collect config manager to update the collect
 * service; setCcm must precede scheduling.
 */
package com.ralsarex.toptea.sysmgr.ccm;

import java.util.TimerTask;

/**
 * 更新采集服务任务
 */
public class UpdateServiceOrderTask extends TimerTask {

	private CollectConfigManager ccm;

	/**
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		ccm.UpdateServiceOrder();
	}

	/**
	 * 设置采集配置管理接口
	 * 
	 * @param ccm
	 *            采集配置管理接口
	 */
	public void setCcm(CollectConfigManager ccm) {
		this.ccm = ccm;
	}

}
