/*
 * Reads monitoring data for a managed object. getNowValue returns an item's caption and its value
 * from the latest performance snapshot. getThreshold gathers the upper limits that enabled
 * checkers set for each alarm grade. In both methods the item is matched by its internal name, in
 * the type metadata and in the snapshot's column names. The config, checker and performance
 * managers are set through setters and must be in place before either method runs.
 */
package com.ralsarex.toptea.sysmgr.busiview.data;

import com.ralsarex.toptea.sysmgr.checker.Checker;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;
import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.checker.impl.NumberChecker;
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
public class DataModel {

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
	 * Prints the five threshold strings for a hard-coded object id and the item cpu_user.
	 */
	public void init() {
		String[] threshold = this.getThreshold("16.0.30.0.7.0","cpu_user");
		for(int i =0 ;i<threshold.length;i++){
			System.out.println(threshold[i]);
		}
		System.out.println("____________________________________________________1");
	}
	
	public String[] getNowValue(String moId,String item){
		// Slot 0 holds the caption and slot 1 the value; a slot stays null when its lookup finds
		// nothing, e.g. an unknown object id returns {null, null}.
		String[] CaptionAndValue=new String[2];
		MoInfo mo = null;
		MetadataInfo meta = null;
		PerformanceInfo pf = null;
		List performances = null;
		String[] pfNames = null;
		Object[][] values=null;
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
				if(item.equals(performance.getName())){
					CaptionAndValue[0] = performance.getCaption();
					break;
				}
			}
		}
		if (pf != null) {
			pfNames = pf.getNames();
			values = pf.getValues();
		}
		
		// With no snapshot names pos stays 0 and column 0 is read; an item absent from the names
		// sets pos to -1, so the value becomes an empty string.
		if (pfNames != null && pfNames.length > 0) {
			int j = 0;
			for (j = 0; j < pfNames.length; j++) {
				if (item.equals(pfNames[j])) {
					pos=j;
					break;
				}
			}
			if(j>=pfNames.length){
				pos=-1;
			}
		}
		
		// Every row overwrites slot 1, so the last row's value is returned; the cell must be a
		// String or the cast throws.
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				if (pos>=0) {
					CaptionAndValue[1] = (String) values[i][pos];
				} else {
					CaptionAndValue[1] = "";
				}
			}
		}
		return CaptionAndValue;
	}
	
	public String[] getThreshold(String moId,String item){
		// One slot per grade, each defaulting to "0.0"; a checker's grade is used directly as the
		// index, so grades must lie in 0 to 4.
		String[] threshold = new String []{"0.0","0.0","0.0","0.0","0.0"};
		boolean isCheckEnable=false;
		Checker[] checkers = checkerManager.findMoEffectiveChecker(moId);
		if(checkers.length > 0){
			for(int i=0;i<checkers.length;i++){
				CheckerInfoEntity check = (CheckerInfoEntity)checkers[i];
				// The item only has to appear somewhere in the checker's expression, so a shorter
				// item can match a longer one, and a later matching checker overwrites the same
				// grade's limit.
				if(check.getChecker().getExpression().indexOf(item)!=-1){
					isCheckEnable=check.isEnable();
					if(isCheckEnable){
						MultiChecker mCheck = check.getChecker();
						SimpleChecker[] simpleCheckers = mCheck.getSimpleCheckers();
						for(int j=0;j<simpleCheckers.length;j++){
							int grade=0;
							if(simpleCheckers[j] instanceof NumberChecker){
								grade= simpleCheckers[j].getGrade();
								NumberChecker _checker = (NumberChecker)simpleCheckers[j];
								if(_checker.getMax() != null && !"".equals(_checker.getMax())){
									threshold[grade] = _checker.getMax();
								}
							}
						}
					}
				}
			}
		}
		return threshold;
	}
	
}
