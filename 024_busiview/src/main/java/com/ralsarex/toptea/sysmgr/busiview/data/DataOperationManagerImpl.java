/*
 * Serves monitoring data by object id: current performance values with their display metadata,
 * per-grade thresholds from enabled checkers, the highest active alarm grade, and object captions.
 * Value lookups go from the config manager's object and type metadata to the performance manager's
 * latest snapshot. Threshold and alarm lookups start from the checker manager's effective
 * checkers. Alarm lookups then query the alarm manager by a case id built from each checker. The
 * managers are injected through setters and must be set before the method that uses them runs.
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
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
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
public class DataOperationManagerImpl implements DataOperationManager {

	private static Log logger = LogFactory.getLog(DataOperationManagerImpl.class);

	private ConfigManager configManager;
	private CheckerManager checkerManager;
	private PerformanceManager performanceManager;
	private AlarmManager alarmManager;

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
	
	public AlarmManager getAlarmManager() {
		return alarmManager;
	}
	
	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}
	
	public String[] getNowValue(String moId,String item){
		// Slots are caption, current value, store type and precision; all start empty, so any
		// lookup that finds nothing leaves an empty string rather than null.
		String[] CaptionAndValue={"","","",""};
		MoInfo mo = null;
		MetadataInfo meta = null;
		PerformanceInfo pf = null;
		List performances = null;
		String[] pfNames = null;
		Object[][] values=null;
		int pos=0;
		mo = configManager.findMoById(moId);		//查找多元组
		if (mo != null) {
			meta = mo.getType();				//得到扩展信息
			pf = performanceManager.fetchSnap(mo.getDotId());	//得到最新的性能快照
		}
		if (meta != null) {
			performances = meta.getPerformances();		//得到性能数据项集合
		}
		
		if (performances != null) {
			for (int i = 0; i < performances.size(); i++) {
				PerformanceMetadata performance = (PerformanceMetadata) performances.get(i);
				if(item.equals(performance.getName())){
					CaptionAndValue[0] = performance.getCaption();
					// The store type byte and the precision are turned into decimal text, e.g.
					// precision 2 becomes "2".
					CaptionAndValue[2] = Byte.toString(performance.getStoreType());
					CaptionAndValue[3] = Integer.toString(performance.getPrecision());
					break;
				}
			}
		}
		if (pf != null) {
			pfNames = pf.getNames();
			values = pf.getValues();
		}
		
		// pos starts at 0, so missing snapshot names read column 0; an item not among the names
		// sets pos to -1 and yields an empty value.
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
		
		// Each row overwrites slot 1, so the last row's cell is returned; for names
		// {"cpu_user","cpu_idle"}, item cpu_idle and rows {{"10","85"}}, the result holds "85".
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
		// The index is the checker grade, so only grades 0 to 4 fit; a grade with no non-empty
		// maximum keeps "0.0", and a later matching checker replaces an earlier one's limit.
		String[] threshold = new String []{"0.0","0.0","0.0","0.0","0.0"};
		boolean isCheckEnable=false;
		Checker[] checkers = checkerManager.findMoEffectiveChecker(moId);
		if(checkers != null && checkers.length > 0){
			for(int i=0;i<checkers.length;i++){
				CheckerInfoEntity check = (CheckerInfoEntity)checkers[i];
				// An item matches whenever it occurs anywhere in the expression text.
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
	
	/**
	 * Starts at 0 and only rises, so the result is the highest nonzero current grade among the
	 * alarms of every enabled checker whose expression mentions the item, or 0 if there are none.
	 */
	public int getAlarmGrade(String moId,String item){
		int alarmGrade=0;
		Checker[] checkers = checkerManager.findMoEffectiveChecker(moId);
		
		boolean isCheckEnable = false;
		if(checkers != null && checkers.length > 0){
			for(int i=0;i<checkers.length;i++){
				CheckerInfoEntity check = (CheckerInfoEntity)checkers[i];
				if(check.getChecker().getExpression().indexOf(item)!=-1){
					isCheckEnable=check.isEnable();
					if(isCheckEnable){
						StringBuffer sb = new StringBuffer();
						// The case id is the object id's hash code, two dashes and the checker
						// name; e.g. hash 123 and checker cpuCheck give 123--cpuCheck.
						sb.append(moId.hashCode()).append("-").append("-").append(check.getName());

						AlarmFilterInfo alarmFilterInfo = new AlarmFilterInfo();
						alarmFilterInfo.setCaseIds(new String[] { sb.toString() }); // 过虑条件为告警流水
						AlarmInfo[] alarmInfo = alarmManager.fecthAlarm(alarmFilterInfo);
						
						if (logger.isDebugEnabled() && alarmInfo != null && alarmInfo.length > 0) {	//调试开关
							logger.debug(alarmInfo[0].getCaseId() + "\n"
									+ alarmInfo[0].getCode() + "\n"
									+ alarmInfo[0].getContent() + "\n"
									+ alarmInfo[0].getCount() + "\n"
									+ alarmInfo[0].getCurrentGrade() + "\n"
									+ alarmInfo[0].getMoId() + "\n"
									+ alarmInfo[0].getSource());
						}
						
						if(alarmInfo != null && alarmInfo.length >0){
							for(int j=0;j<alarmInfo.length;j++){
								if(alarmInfo[j].getCurrentGrade() != 0 && alarmInfo[j].getCurrentGrade() > alarmGrade){
									alarmGrade = alarmInfo[j].getCurrentGrade();
								}
							}
						}
					}
				}
			}
		}
		return alarmGrade;
	}
	
	public String getCaptionFromMoId(String moId){
		String caption="";
		// An empty id returns an empty caption without a lookup; a null id is passed on to
		// findMoById.
		if(!"".equals(moId)){
			MoInfo mo = null;
			mo = configManager.findMoById(moId);
			if (mo != null) {
				caption = mo.getCaption();
			}
		}
		return caption;
	}
	
	/**
	 * When debug logging is on, logs the caption, value, store type and precision of the item
	 * cpu_idle for a hard-coded object id.
	 */
	public void init() {
		String[] nameAndValue = this.getNowValue("16.0.30.0.7.0","cpu_idle");
		if (logger.isDebugEnabled()) { // 调试开关
			logger.debug("--" + nameAndValue[0] + ":" + nameAndValue[1]+ "--存储类型："+nameAndValue[2]+"--存储精度："+nameAndValue[3]);
		}
	}
	
}
