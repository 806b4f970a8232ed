/*
 * Looks up one performance item's current value for a managed object. The item is found by its
 * caption in the object's type metadata, and the matching internal name is then located among the
 * column names of the latest snapshot. That column is read from the snapshot rows. The managers
 * are set through setters, and the config and performance managers must be in place before
 * getNowValue is called.
 */
package com.ralsarex.toptea.sysmgr.busiview.data;

import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用于从监控数据库取数据的API
 * 
 * 
 */
public class CopyOfDataModel {

	private Log logger = LogFactory.getLog(getClass());

	private ConfigManager configManager;
	private CheckerManager checkerManager;
	private PerformanceManager performanceManager;

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public CheckerManager getCheckerManager() {
		return checkerManager;
	}

	public void setCheckerManager(CheckerManager checkerManager) {
		this.checkerManager = checkerManager;
	}

	public PerformanceManager getPerformanceManager() {
		return performanceManager;
	}

	public void setPerformanceManager(PerformanceManager performanceManager) {
		this.performanceManager = performanceManager;
	}

	/**
	 * Prints the value for a hard-coded object id and caption to standard output, then a separator
	 * line.
	 */
	public void init() {
		String value = this.getNowValue("16.0.30.0.7.0", "空闲百分比");
		System.out.println("空闲百分比" + value);
		System.out.println("____________________________________________________1");
		
	}
	
	public String getNowValue(String moId,String item){
		String nowValue = "";
		String[] pfNames;
		Object[][] values;
		MoInfo mo = null;
		MetadataInfo meta = null;
		PerformanceInfo pf = null;
		List performances = null;

		pfNames = null;
		values = null;
		// Stays empty when no metadata entry has a caption equal to item, so the name search below
		// then looks for an empty column name.
		String nameTemp = "";
		int pos=0;
		mo = configManager.findMoById(moId);

		if (mo != null) {
			meta = mo.getType();
			pf = performanceManager.fetchSnap(mo.getDotId());
		}

		if (meta != null) {
			performances = meta.getPerformances();
		}
		
		if (performances != null) {
			for (int i = 0; i < performances.size(); i++) {
				PerformanceMetadata performance = (PerformanceMetadata) performances.get(i);
				if(item.equals(performance.getCaption())){
					nameTemp = performance.getName();
					break;
				}
			}
		}

		if (pf != null) {
			pfNames = pf.getNames();
			values = pf.getValues();
		}
		
		// pos starts at 0, so a snapshot with no names reads column 0; a name that is not found
		// sets pos to -1 and gives an empty result.
		if (pfNames != null && pfNames.length > 0) {
			int j = 0;
			for (j = 0; j < pfNames.length; j++) {
				if (nameTemp.equals(pfNames[j])) {
					pos=j;
					break;
				}
			}
			if(j>=pfNames.length){
				pos=-1;
			}
		}
		
		// Each row overwrites nowValue, so the last row wins; e.g. names {"cpu_user","cpu_idle"}
		// with matching name cpu_idle give pos 1, and rows {{"10","85"}} return "85".
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				if (pos>=0) {
					nowValue = (String) values[i][pos];
				} else {
					nowValue = "";
				}
			}
		}
		
		return nowValue;
	}
}
