/*
 * Prints the internal name of every performance item defined for a hard-coded managed object. It
 * then fetches that object's latest performance snapshot and reads its column names and rows. The
 * object, its type metadata and its snapshot must all exist, because each is dereferenced
 * directly.
 */
package com.ralsarex.toptea.sysmgr.busiview.data;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Test {

	private Log logger = LogFactory.getLog(getClass());

	private ConfigManager configManager;
	private PerformanceManager performanceManager;

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public PerformanceManager getPerformanceManager() {
		return performanceManager;
	}

	public void setPerformanceManager(PerformanceManager performanceManager) {
		this.performanceManager = performanceManager;
	}

	/**
	 * Runs getValue first, then writes a separator and this class name to the debug log when debug
	 * logging is on.
	 */
	public void init() {
		getValue();

		if (logger.isDebugEnabled()) {
			logger.debug("-------------------调试语句输出--------------------");
			logger.debug(this.getClass().getName());
		}
	}
	
	public void getValue(){
		String moId="16.0.30.0.35.0";
		//取多元组
		MoInfo mo = configManager.findMoById(moId);
		//得到扩展表
		MetadataInfo extend = mo.getType();
		//得到性能数据项集合
		List performances = extend.getPerformances();
		for(int i = 0;i<performances.size();i++){
			PerformanceMetadata performance = (PerformanceMetadata) performances.get(i);
			String  name	= performance.getName();
			System.out.println(name);
		}
		
		//得到最新的性能快照
		PerformanceInfo pf = performanceManager.fetchSnap(mo.getDotId());
		Object[][] values=null;
		String[] pfNames=null;
		pfNames=pf.getNames();
		values=pf.getValues();
	}
}
