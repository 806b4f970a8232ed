/*
 * Turns BOSS log field maps into platform objects. Messages with log_type STATE become one-row
 * Performance tables queued on the PerformanceBatcher. The five alert types become EventInfo
 * objects sent to the AlarmManager. Process batches are replayed into ProcessImpl records and
 * stored together through ProcessManager. Both paths resolve the message DN through getMoByDn,
 * which can create missing CRM trade objects and their directories in the ConfigManager.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.impl;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.BOSSConstants;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.LogReceiver;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.PerformanceBatcher;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.ProcessManager;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.sysmgr.util.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogReceiverImpl implements LogReceiver {
	private Log logger = LogFactory.getLog(getClass());
	
	private AlarmManager alarmManager;
	private PerformanceManager performanceManager;
	private ConfigManager configManager;
	private ProcessManager processManager;
	private PerformanceBatcher performanceBatcher;
	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}
	
	
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
	
	public void setPerformanceManager(PerformanceManager performanceManager) {
		this.performanceManager = performanceManager;
	}
	
	public void setProcessManager(ProcessManager processManager) {
		this.processManager = processManager;
	}
	
	public void setPerformanceBatcher(PerformanceBatcher performanceBatcher) {
		this.performanceBatcher = performanceBatcher;
	}
	
	/**
	 * STATE messages go to the batcher, which ignores the null returned for an unknown DN. Alerts
	 * are sent one at a time. Any other type is dropped. parseAlert throws on an unresolved DN,
	 * and that exception reaches the caller.
	 */
	public void log(Map fields) {
		String type = (String) fields.get(BOSSConstants.TYPE_KEY);
		boolean isState = isState(type);
		if (isState) {
			Performance performance = parseState(fields);
			performanceBatcher.addBatch(performance);
		}else if(isAlert(type)){
			EventInfo ev=null; 
			ev = parseAlert(fields);
			if(ev!=null){
				alarmManager.alert(new EventInfo[] { ev });
			}
		}
	}
	
	/**
	 * Each entry is a list of field maps for one process. A new ProcessImpl is made per entry and
	 * added even if no map sets it up.
	 */
	public void batchLogProcess(List entries){
		List processes = new ArrayList();
		for (Iterator it = entries.iterator(); it.hasNext();) {
		    com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Process process = new ProcessImpl();
			List process_log =(List) it.next();
			for (Iterator logIt = process_log.iterator(); logIt.hasNext();) {
				Map fields = (Map) logIt.next();
				String progress = (String) fields.get(BOSSConstants.POCESS_PROGRESS_KEY);
				String sourceId=null;
				String targetId = null;
				// LINKOUT is handled before log_time is read, so link maps need only source and
				// target.
				if("LINKOUT".equals(progress)){
					sourceId = (String) fields.get(BOSSConstants.SOURCE_KEY);
					targetId = (String) fields.get(BOSSConstants.TARGET_KEY);
					process.linkOut(sourceId, targetId);
					continue;
				}
				
				// Every other map must carry log_time as a Long; it is unboxed directly.
				long time = (Long)fields.get(BOSSConstants.TIME_KEY);
				String fullName = fields.get(BOSSConstants.FULLNAME_KEY)==null?null:(String)fields.get(BOSSConstants.FULLNAME_KEY);
				
				String dn = (String) fields.get(BOSSConstants.DN_KEY);
				
				Map extfields =null;
				// Parses "a=1,b=x=y" into a -> "1" and b -> "x=y", splitting at the first '='.
				// Items without '=' are logged and skipped.
				if(fields.get(BOSSConstants.PROCESS_FIELDS_KEY) == null){
					extfields = Collections.EMPTY_MAP;
				}else{
					extfields = new HashMap();
					String fieldString =(String) fields.get(BOSSConstants.PROCESS_FIELDS_KEY);
					StringTokenizer st = new StringTokenizer(fieldString,",");
					while(st.hasMoreTokens()){
						String extfieldItem = st.nextToken();
						int index = extfieldItem.indexOf("=");
						if(index != -1){
							extfields.put(extfieldItem.substring(0,index), extfieldItem.substring(index+1,extfieldItem.length()));
						}else{
							logger.error("error in process extended fields :["+"fieldString = "+extfieldItem+"],"+"DN = [" +dn+"]");
						}
					}
				}
				// A missing count becomes 0. When present, it must be an Integer.
				int count = fields.get(BOSSConstants.COUNT_KEY)==null?0:(Integer)fields.get(BOSSConstants.COUNT_KEY);
				// Id and DN are set only from the BEGIN map. Progress values that match none of
				// the branches are ignored.
				if(BOSSConstants.PROCESS_BEGIN.equals(progress)){
					process.setId((String)fields.get(BOSSConstants.PID_KEY));
					process.setDn(dn);
					process.begin(time, extfields);
				}else if(BOSSConstants.PROCESS_INPUT.equals(progress)){
					process.input(time, fullName, count, extfields);
				}else if(BOSSConstants.PROCESS_BEGIN_INPUT.equals(progress)){
					process.beginInput(time, fullName, extfields);
				}else if(BOSSConstants.PROCESS_END_INPUT.equals(progress)){
					process.endInput(time, fullName, count, extfields);
				}else if(BOSSConstants.PROCESS_OUTPUT.equals(progress)){
					process.output(time, fullName, count, extfields);
				}else if(BOSSConstants.PROCESS_BEGIN_OUTPUT.equals(progress)){
					process.beginOutput(time, fullName, extfields);
				}else if(BOSSConstants.PROCESS_END_OUTPUT.equals(progress)){
					process.endOutput(time, fullName, count, extfields);
				}else if(BOSSConstants.PROCESS_END.equals(progress)){
					process.end(time, extfields);
				}
			}
			processes.add(process);
		}
		// The whole batch is stored in one call, so an exception while building any process stores
		// none of them.
		processManager.insertProcess(processes);
	}
	
    /**
     * Non-alert types and grades that parse to null are skipped. alert is still called when the
     * array is empty, and an unresolved DN throws before anything is sent.
     */
    public void batchLogAlert(List entries){
		List events= new ArrayList();
		for(Iterator it=entries.iterator();it.hasNext();){
			Map fields = (Map)it.next();
			String type = (String) fields.get(BOSSConstants.TYPE_KEY);
			if(isAlert(type)){
				EventInfo ev=null; 
				ev = parseAlert(fields);
				if(ev != null){
					events.add(ev);
				}
			}
		}
		
		EventInfo[] evs =(EventInfo[])events.toArray(new EventInfo[events.size()]);
		alarmManager.alert(evs);
	}
    
    /**
     * Every key except log_dn, log_time and log_type becomes a column, and its value must be a
     * String. For example, cpu "12" and mem "40" give a one-row table with those two columns, in
     * keySet order. Returns null when the DN cannot be resolved.
     */
    private Performance parseState(Map fields) {
		String dn = (String) fields.get(BOSSConstants.DN_KEY);
		if(logger.isDebugEnabled()){
			logger.debug(new StringBuffer().append("STATE message:[DN = ").append(dn).append("]").toString());
		}
		MoInfo mo = getMoByDn(dn, fields);
		if (mo == null) {
			if(logger.isWarnEnabled()){
				logger.warn(new StringBuffer().append("无效的DN = ").append(dn).toString());
			}
			return null;
		}
		long time = (Long) fields.get(BOSSConstants.TIME_KEY);
		List temp = new ArrayList();
		for (Iterator iterator = fields.keySet().iterator(); iterator
				.hasNext();) {
			String key = (String) iterator.next();
			if (isBaseKey(key)) {
				continue;
			}
			temp.add(key);
		}
		String[] columns = new String[temp.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = (String) temp.get(i);
		}
		String[] record = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			record[i] = (String) fields.get(columns[i]);
		}
		Table table = new Table(columns, -1);
		table.addLine(record);
		if(logger.isDebugEnabled()){
			StringBuffer buf = new StringBuffer();
			buf.append("update performance id=").append(mo.getDotId())
					.append('\n');
			for (int i = 0; i < columns.length; i++) {
				if (i != 0) {
					buf.append('\t');
				}
				buf.append(columns[i]);
			}
			buf.append('\n');
			for (int i = 0; i < record.length; i++) {
				if (i != 0) {
					buf.append('\t');
				}
				buf.append(record[i]);
			}
			logger.debug(buf);
		}
		
		Performance performance = new Performance(mo.getDotId(), table, time);
		logger.debug(new StringBuffer().append("performance =").append(performance).toString());
		return performance;
	}
    /**
     * Maps a BOSS grade index to an EventInfo level: 0 gives 1, 1 gives 2, 2 gives 3, 3 gives 4
     * and 4 gives 0. Grades outside 0 to 4 are rejected.
     */
    private static final int[] BOSS_LEVEL_MAPPING={1, 2, 3, 4, 0};
    private EventInfo parseAlert(Map fields){
    	String dn =(String) fields.get(BOSSConstants.DN_KEY);
    	
    	if(logger.isDebugEnabled()){
    		logger.debug(new StringBuffer().append("ALERT message:[DN = ").append(dn).append("]").toString());
    	}
		MoInfo mo = getMoByDn(dn,fields);
		if(mo ==null){
			// Unlike parseState, an unresolved DN here throws instead of returning null.
			throw new RuntimeException(new StringBuffer().append("Cant find mo with DN = ").append(dn).toString());
		}
		long time =(Long) fields.get(BOSSConstants.TIME_KEY);
		String content = (String) fields.get(BOSSConstants.MESSAGE_KEY);
		String exception = (String)fields.get(BOSSConstants.EXCEPTION_KEY);
		if(exception!=null){
			// Content becomes "message: exception". A missing message appends as the text "null".
			content =new StringBuffer().append(content).append(": ").append(exception).toString();
		}
		// log_code and log_grade must both be present as Integers.
		Integer code = (Integer) fields.get(BOSSConstants.CODE_KEY);
		int grade =(Integer) fields.get(BOSSConstants.GRADE_KEY);
		if (grade < 0 || grade >= BOSS_LEVEL_MAPPING.length) {
			logger.warn(new StringBuffer().append("invalid grade = ").append(grade).append(", DN = ").append(dn).toString());
			return null;
		}
		
		int level = BOSS_LEVEL_MAPPING[grade];
		EventInfo ev = new EventInfo();
		ev.setContent(content);
		ev.setSource(BOSSConstants.ALARM_SOURCE_BOSS);
		ev.setTime(time);
		ev.setCode(String.valueOf(code.intValue()));
		ev.setMoId(mo.getDotId());
		ev.setGrade(level);
		return ev;
    }
	
    /**
     * Looks up the DN first. If it is missing, an object is created only when the DN has the trade
     * prefix, PATH is not empty or "/", both metadata types exist and the root exists. For
     * example, DN gboss.crm.trade.acct with PATH /a/b ensures directories gboss.crm.trade.a and
     * gboss.crm.trade.a.b, then creates acct under a.b.
     */
    public MoInfo getMoByDn(String dn, Map fields) {
		MoInfo mo = configManager.findMoByDn(dn);
		if(mo == null){
			String path =(String)fields.get(BOSSConstants.CRM_TRADE_PATH);
			if(!dn.startsWith(BOSSConstants.CRM_DN_PREFIX)){
				logger.error(new StringBuffer().append("cant find mo with DN [value = ").append(dn).append("]").toString());
				return null;
			}
			if(path == null || path.equals("") || path.equals("/")){
				logger.warn(new StringBuffer().append(dn).append(": 无效的dir:'").append(path).append("'").toString());
				return null;
			}
			MetadataInfo meta = configManager
					.findMetadataByType(BOSSConstants.CRM_META_TYPE);
			MetadataInfo dirMeta = configManager
					.findMetadataByType(BOSSConstants.CRM_DIR_META_TYPE);
	
			if (meta == null || dirMeta == null) {
					logger.error("找不到原数据类型[metadata type = "+BOSSConstants.CRM_META_TYPE+" or "+BOSSConstants.CRM_DIR_META_TYPE+" ],无法添加新对象");
					return null;
			}
	
			// 查找营业/交易根对象，如果根对象不存在，则无法添加营业/交易
			MoInfo crmRoot = configManager.findMoByDn(BOSSConstants.CRM_DN);
			if (crmRoot == null) {
				logger.error("找不到营业/交易对象[DN = "+BOSSConstants.CRM_DN+"]");
				return null;
			}
			
			// The first character is dropped as the leading slash. Splitting /a/b/ gives a and b,
			// because trailing empty parts are discarded.
			String[] pathRecords = path.substring(1).split("[/]");
			
			MoInfo father=crmRoot;
			String current_dn=BOSSConstants.CRM_DN;
			for(int i=0;i< pathRecords.length;i++){
				current_dn=new StringBuffer().append(current_dn).append(".").append(pathRecords[i]).toString();
				MoInfo temp= configManager.findMoByDn(current_dn);
				if(temp==null){
					// Missing levels are created top-down, so each new directory's parent already
					// exists.
					temp = new MoInfo(dirMeta,pathRecords[i],father);
					temp.setDn(current_dn);
					configManager.createMo(temp);
				}
				father=temp;
			}
			
			String name = dn.substring(BOSSConstants.CRM_DN_PREFIX.length());
			mo = new MoInfo(meta, name, father);
			mo.setDn(dn);
			configManager.createMo(mo);
		}
		return mo;
	}

	/**
	 * These three keys appear in every state message and are kept out of the performance columns.
	 */
	private boolean isBaseKey(String key) {
		if (!BOSSConstants.DN_KEY.equals(key)
				&& !BOSSConstants.TIME_KEY.equals(key)
				&& !BOSSConstants.TYPE_KEY.equals(key)) {
			return false;
		}
		return true;
	}
	
	private boolean isState(String key) {
		return BOSSConstants.STATE.equals(key);
	}

	private boolean isAlert(String key){
		if (BOSSConstants.ALERT_WARNING.equals(key)
				|| BOSSConstants.ALERT_MINOR.equals(key)
				|| BOSSConstants.ALERT_MAJOR.equals(key)
				|| BOSSConstants.ALERT_CRITICAL.equals(key)
				|| BOSSConstants.ALERT_INDETERMINATE.equals(key)) {
			return true;
		}
		return false;
	}
	
}
