/*
 * Delivers SMS notifications for alarms, or for forecasts when the mode is nonzero, to the
 * receivers named in subscription rules kept in the database. Rules and their strategies are
 * loaded into two caches that share one read-write lock: one keyed by rule id and one keyed by
 * dotted object path. An incoming event walks the alarm's path up to the root and, for each
 * matching rule, keeps the first passing strategy of each type. The results grouped per alarm then
 * drive sending, reminder storage, the send log and optional auto-confirmation. doRemindCheck
 * later re-reads due reminders from the database and resends, updates or deletes them. setMode,
 * setDataSource and the other setters must run before init, because init uses the logger, the
 * topic and the JDBC template they set.
 */
package com.ralsarex.toptea.sysmgr.subscribe.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmInfoChecker;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.sysmgr.subscribe.AlarmContentUtils;
import com.ralsarex.toptea.sysmgr.subscribe.AlarmRemindEntity;
import com.ralsarex.toptea.sysmgr.subscribe.AlarmRemindManager;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeEntity;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeManager;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeRemind;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeStrategy;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * One instance serves a single mode: it takes events as a listener, answers rule queries as the
 * subscription manager, and runs periodic reminders through checkRemind.
 */
public class SubscribeManagerImpl2 implements SubscribeManager , Listener, AlarmRemindManager {

	// 阈值的source
	public static final String SOURCE_THRESHOLD = "threshold-checker";

	// 根权限用户
	public static final String USER_ROOT = "root";
	/**
	 * Returned by _getUpLevelPath for a path with no dot, so rules cached under "-1" are checked
	 * last, after every real ancestor of the alarm's path.
	 */
	public static final String PATH_ROOT = "-1";
	
	// 订阅校验结果
	public static final int CHECK_RESULT_FAIL = 0;
	/**
	 * These values are compared by size in _getUserMessage, which keeps the largest result per
	 * receiver, so a REMIND (4) result outranks PASS (1) and PASS_REMIND (2) when choosing the
	 * message prefix.
	 */
	public static final int CHECK_RESULT_PASS = 1;
	/**
	 * PASS_REMIND marks a pass whose strategy has remindPeriod > 0; _saveRemindCheck turns such
	 * results into reminder rows.
	 */
	public static final int CHECK_RESULT_PASS_REMIND = 2;
	/**
	 * DEALTIME results are never sent; they only become deal-time reminder rows that doRemindCheck
	 * re-examines later.
	 */
	public static final int CHECK_RESULT_DEALTIME = 3;		// 未到提醒时间
	/**
	 * Produced only by _checkRemind for repeat reminders; _saveMsgSendLog and _confirmAlarm skip
	 * it.
	 */
	public static final int CHECK_RESULT_REMIND = 4;
	
	/**
	 * setMode maps 0 to the alarm tables and topic, and any other value to the forecast ones.
	 */
	private int mode;				// 当前是告警还是预警模式
	private String modeName;
	private String modeTopic;//主题名
	
	private DataSource dataSource;
	private SimpleJdbcTemplate jdbcTemplate;
	private Log logger;
	private BusinessLogger businessLogger;
	
	private AlarmManager alarmManager;
	private AlarmCodeManager alarmCodeManager;
	private ConfigManager configManager;
	private UserManager userManager;
	
	private ConcreteSender sender;
	private TopicEventCenter eventCenter;
	
	/**
	 * onEvent sends notifications for discharge (type 3) events only when this equals 1.
	 */
	private int dischargeSend = 0;		// 不做解除告警发送
	/**
	 * Any value other than 0 turns on _confirmAlarm.
	 */
	private int autoConfirm = 0;			// 订阅校验命中规则后是否自动人工确认(0: 不自动确认， 1: 自动确认)
	
	/**
	 * Used when the rule of the first strategy seen for a receiver has a null message; the
	 * placeholders are filled in by AlarmContentUtils.replaceContent.
	 */
	private String defaultSendMessge = "${object}:${content}";
	
	// 根据路径缓存的所有订阅规则(用于提高校验效率)
	// path:[List<SubscribeEntity>]
	private TreeMap<String, List<SubscribeEntity>> cacheByPath = new TreeMap<String, List<SubscribeEntity>>();
	
	// 根据ID缓存的所有订阅规则(用于提高加载效率)
	// id:[SubscribeEntity]
	private Map<String, SubscribeEntity> cacheById = new HashMap<String, SubscribeEntity>();
	/**
	 * Guards both caches. Writers are refreshCache, addSubscribe, updateSubscribe and
	 * removeSubscibe; the lookup paths take the read lock.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
	
	/**
	 * The cache is filled before the listeners are registered, so the first event delivered
	 * already sees the loaded rules.
	 */
	public void init(){
		// 加载订阅规则
		refreshCache();
		
		// 注册事件监听
		logger.debug("注册" + modeName + "事件监听...");
		eventCenter.addListener(modeTopic, this);
		_addCmListener();//注册配置管理监听
	}
	
	/**
	 * 注册配置管理监听(负责监听对树的操作)
	 */
	private void _addCmListener(){
		// Cached paths are derived from node ids, so a tree-path change on the "cm" topic can make
		// them stale; the listener then rebuilds both caches completely.
		eventCenter.addListener("cm", new Listener(){
			public boolean accepts(EventObject event) {
				return event instanceof MapEvent;
			}
			public String getId() {
				return this.getClass().getName();
			}
			public void onEvent(EventObject event) {
				MapEvent mapEvent = (MapEvent)event;
				// If getMap throws, map stays this empty HashMap, the type check below fails and
				// the event is ignored.
				Map map = new HashMap();
				try{
					map = mapEvent.getMap();
					if(map == null){
						return;
					}
				}catch (Exception e) {
					logger.error(e);
				}
				if ("updateTreeNodePath".equals(map.get("type"))){//当更新节点路径时
					refreshCache();
				}
			}
		});
	}
	
	/**
	 * 从DB中加载订阅规则到缓存中
	 */
	public void refreshCache(){
		logger.debug("加载" + modeName + "订阅规则。。。");
		wlock.lock();
		try{
			cacheById.clear();
			cacheByPath.clear();

			// 加载规则
			List<SubscribeEntity> subscribeList = jdbcTemplate.query("select * from " + _getSubscribeTable() + " order by ISFORSELF asc",
					new SubscribeEntityRowMapper());
			for(int i=0; i<subscribeList.size(); i++){
				
				SubscribeEntity rule = subscribeList.get(i);
				
				// The rule goes into cacheById even when it has no usable include path. Such a
				// rule is never matched by path checks, but it is still returned by the getters
				// and by the reminder lookup.
				cacheById.put(rule.getId(), subscribeList.get(i));
				
				String[] paths = _getPathsByMoIds(rule.getIncludePaths());
				if(paths == null || paths.length == 0){
					continue;
				}
				List<SubscribeEntity> list = null;
				for(int j=0; j<paths.length; j++){
					list = cacheByPath.get(paths[j]);
					if(list == null){
						list = new ArrayList<SubscribeEntity>();
						cacheByPath.put(paths[j], list);
					}
					list.add(rule);
				}

			}
			// 加载策略
			List<SubscribeStrategy> strategyList = jdbcTemplate.query("select * from " + _getStrategyTable() + " t" + " order by t.rule_id, t.type, t.priority desc",
					new SubscribeStrategyRowMapper());
			for(int i=0; i<strategyList.size(); i++){
				String ruleId = strategyList.get(i).getRuleId();
				// A strategy whose rule was not loaded is logged and dropped instead of failing
				// the whole load.
				if(!cacheById.containsKey(ruleId)){
					logger.error(modeName + "订阅策略找不到对应的规则，规则ID：" + ruleId);
					continue;
				}
				cacheById.get(ruleId).addStrategy(strategyList.get(i));
			}
			logger.debug("加载" + modeName + "订阅规则完成，共加载" + cacheById.size() + "条规则  "
					+ cacheByPath.size() + "条路径 ：" + cacheByPath);
		}catch(Exception e){
			logger.error("加载" + modeName + "订阅规则失败" + e.getMessage(), e);
		}finally{
			wlock.unlock();
		}
	}
	
	/**
	 * Only alarm events flagged for SMS are delivered; every other event type is refused here, so
	 * onEvent can cast without checking.
	 */
	public boolean accepts(EventObject event) {
		if(event instanceof AlarmEventObject){
			AlarmEventObject alarmEvent = (AlarmEventObject)event;
			boolean isDoSendSMS = alarmEvent.isDoSendSMS();
			if(!isDoSendSMS){
				logger.debug("[isDoSendSMS] : " + isDoSendSMS);
			}
			return isDoSendSMS;
		}else{
			return false;
		}
	}

	public String getId() {
		return this.getClass().getName();
	}

	/**
	 * Three event types are handled: 0 for new alarms, 4 for detail updates and 3 for discharges.
	 * Any other type is ignored. Any exception is logged, so the event center never sees a
	 * failure.
	 */
	public void onEvent(EventObject event) {
		try {
			AlarmEventObject alarmEvent = (AlarmEventObject)event;
			int type = alarmEvent.getType();
			if(type == 0){
				AlarmInfo[] infos = (AlarmInfo[])alarmEvent.getMessage();
				if(logger.isDebugEnabled()){
					logger.debug("接收到" + modeName +"[ADD]事件");
					for (int i = 0; i< infos.length; i++)
					  logger.debug(i + " : " + infos[i].getId());
				}
				_doSubscribe(infos);
			}else if(alarmEvent.getType() == 4){
				AlarmInfo[] infos = (AlarmInfo[])alarmEvent.getMessage();
				// For an update the message array holds the old state at index 0 and the new state
				// at index 1.
				AlarmInfo oldInfo = infos[0];
				AlarmInfo newInfo = infos[1];
				logger.debug("接收到" + modeName +"[UPDATE_DETAIL]事件, Id:" + newInfo.getId() + ", 原级别:" + oldInfo.getCurrentGrade() + ", 当前级别:" + newInfo.getCurrentGrade());

				// 只有级别升高时才发送短信通知
				if(newInfo.getCurrentGrade() > oldInfo.getCurrentGrade()){
					_doSubscribe(new AlarmInfo[]{newInfo});
				}
			}else if(alarmEvent.getType() == 3){
				if (dischargeSend != 1) {// 是否要做解除告警发送
					return;
				} else if (alarmEvent.getDischargeType() == 2) {
					return;
				}
				Object msg = alarmEvent.getMessage();
				if (msg == null) {
					return;
				}
				AlarmInfo[] infos = null;
				// A String message is taken as a sid, and the matching history alarms are fetched
				// with no length limit.
				if (msg instanceof String) {
					// message为字符串时, 按其重新查询历史告警
					AlarmFilterInfo filterInfo = new AlarmFilterInfo();
					filterInfo.setHistory(true);
					filterInfo.setSid((String)msg);
					filterInfo.setLength(Integer.MAX_VALUE);
					infos = alarmManager.fecthAlarm(filterInfo);
				}else{
					infos = (AlarmInfo[])msg;
				}
				
				// 设置为解除告警的级别(-2)
				for(int i=0; i<infos.length; i++){
					AlarmInfo info = infos[i];
					// After this overwrite, a rule or strategy matches only if its grade list is
					// empty or contains the cleared grade.
					info.setCurrentGrade(AlarmManager.GRADE_CLEARED);
				}
				_doSubscribe(infos);
			}
		} catch (Exception e) {
			logger.error(modeName + "事件处理失败：", e);
		}

	}
	
	/**
	 * 执行订阅短信发送工作
	 * @param infos
	 */
	private void _doSubscribe(AlarmInfo[] infos){
		logger.debug("开始订阅处理...");

		Map<AlarmInfo, Map<SubscribeStrategy, Integer>> allResultMap = new HashMap<AlarmInfo, Map<SubscribeStrategy,Integer>>();
		for(int i=0; i<infos.length; i++){
			AlarmInfo info = infos[i];
			
			// 校验所有订阅规则及订阅策略
			Map<SubscribeStrategy, Integer> checkResultMap = _checkRulesByAlarm(info);//如果为空就不发送
			// A null result means the check threw; that alarm is skipped and the others in the
			// batch are still processed.
			if(checkResultMap != null && checkResultMap.size() > 0){
				allResultMap.put(info, checkResultMap);
			}
		}
		
		if(allResultMap.size() == 0){
			return;
		}
		
		// 输出校验结果
		if(logger.isDebugEnabled()){
			StringBuffer buf = new StringBuffer();
			Iterator<AlarmInfo> iter = allResultMap.keySet().iterator();
			while(iter.hasNext()){
				AlarmInfo alarmInfo = iter.next();
				Map<SubscribeStrategy, Integer> checkResultMap = allResultMap.get(alarmInfo);
				buf.append("[alarmId]:").append(alarmInfo.getId()).append("\n");
				Iterator<SubscribeStrategy> iter2 = checkResultMap.keySet().iterator();
				while(iter2.hasNext()){
					SubscribeStrategy strategy = iter2.next();
					int checkResult = checkResultMap.get(strategy);
					buf.append("  [ruleId]:").append(strategy.getRuleId()).append(", [strategyExp]:").append(strategy.getExpression());
					buf.append(", [checkReslut]:").append(checkResult).append("\n");
				}
			}
			logger.debug("订阅校验结果：\n" + buf.toString());
		}
		
		// 发送短信
		_sendMessage(allResultMap);
		
		// 保存订阅提醒
		_saveRemindCheck(allResultMap);
		
		// 保存发送明细
		_saveMsgSendLog(allResultMap);
		
		// 自动确认
		_confirmAlarm(allResultMap);
	}
	
	/**
	 * 根据告警详细信息校验所有满足的规则和策略
	 * @param alarmInfo
	 * @return Map<SubscribeStrategy, Integer>
	 */
	private Map<SubscribeStrategy, Integer> _checkRulesByAlarm(AlarmInfo alarmInfo){
		try{
			String moPath = alarmInfo.getPath();
			String checkPath = null;
			Map<SubscribeStrategy, Integer> checkResultMap = new HashMap<SubscribeStrategy, Integer>();
			// Shared by every strategy checked for this alarm, so a count expression that was
			// already evaluated is not queried again at a later rule or level.
			Map<String, Boolean> alarmCheckResult = new HashMap<String, Boolean>();
			for(checkPath = moPath; checkPath!=null; checkPath = _getUpLevelPath(checkPath)){
				logger.debug("== > checkPath [" + checkPath + "]");
				// The read lock is taken once per level, not for the whole walk, so a rule update
				// can fall between two levels.
				rlock.lock();
				try{
					// 校验当前路径下所有订阅规则
					List<SubscribeEntity> checkRuleList = cacheByPath.get(checkPath);
					if(checkRuleList == null){
						// The continue still passes through the finally block, so the lock is
						// released at levels that have no rules.
						continue;
					}
					for(int i=0; i<checkRuleList.size(); i++){
						SubscribeEntity rule = checkRuleList.get(i);
						
						// 校验规则是否通过
						if(!_checkRule(rule, alarmInfo)){
							continue;
						}
						
						// 校验当前规则下的所有策略
						for(int j=0; j<3; j++){
							List<SubscribeStrategy> strategyList = rule.getStrategyListByType(j);
							if(strategyList == null){
								continue;
							}
							for(int k=0; k<strategyList.size(); k++){
								SubscribeStrategy strategy = strategyList.get(k);
								int checkResult = _checkStrategy(strategy, alarmInfo, alarmCheckResult);
								logger.debug("[策略]:" + rule.getId() + ":" + strategy.getExpression() + ", [告警]:" + alarmInfo.getId() + ", [结果]:" + checkResult);
								// Strategies are in priority order, so the first non-fail one wins
								// for its type and lower-priority ones are not checked. A DEALTIME
								// result also ends the search.
								if(checkResult != CHECK_RESULT_FAIL){
									checkResultMap.put(strategy, checkResult);
									break;
								}
							}
						}
					} 
				}finally{
					rlock.unlock();
				}
			}
			return checkResultMap;
		}catch(Exception e){
			logger.error("校验" + modeName + "满足的规则及策略失败, " + modeName + "ID: " + alarmInfo.getId() + ", " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * 校验订阅规则是否满足当前告警
	 * @param alarmInfo
	 * @return Boolean
	 */
	private boolean _checkRule(SubscribeEntity rule, AlarmInfo alarmInfo){
		try{
			MoInfo moInfo = configManager.findMoById(alarmInfo.getMoId());
			if(moInfo == null){
				return false;
			}
			AlarmInfoChecker checker = rule.getChecker();
			if(checker == null){
				String[] includePaths = _getPathsByMoIds(rule.getIncludePaths());
				String[] excludePaths = _getPathsByMoIds(rule.getExcludePaths());
				rule.setChecker(includePaths, excludePaths);
				checker = rule.getChecker();
			}
			// The logic mode and code manager are set again on every call because the checker
			// object is shared by all checks of this rule.
			checker.setLogicMode(rule.isLogicMode());
			checker.setCodeManager(alarmCodeManager);
			boolean passed = checker.pass(alarmInfo, moInfo);
			passed = passed && _validateGrade(rule.getGrades(), alarmInfo.getCurrentGrade());
			return passed;
		}catch(Exception e){
			logger.error("校验" + modeName + "订阅规则失败, 告警ID:" + alarmInfo.getId() + ", 规则ID:" + rule.getId());
			return false;
		}
	}
	
	/**
	 * 根据ID串获取对应的路径串
	 * @param moIdStr
	 * @return String[]
	 */
	private String[] _getPathsByMoIds(String moIdStr){
		if(moIdStr == null || moIdStr.length() == 0){
			return null;
		}
		String[] moIds = moIdStr.split(";");
		Set<String> set = new HashSet<String>();
		String path = null;
		for(int i=0; i<moIds.length; i++){
			path = AlarmUtil.getDotPathFromNodeId(moIds[i]);
			if(path!=null && path.length()>0){
				set.add(path);
			}
		}
		if(set.size() == 0){
			return null;
		}
		String[] moPaths = new String[set.size()];
		set.toArray(moPaths);
		return moPaths;
	}
	
	/**
	 * 直接获取策略校验结果(如果在相应的生效时间内，默认为成功)
	 * @param strategy
	 * @return
	 */
	private int _getCheckResult(SubscribeStrategy strategy){
		// Example: a strategy with remindPeriod 30 gives PASS_REMIND (2), one with remindPeriod 0
		// gives PASS (1).
		return strategy.getRemindPeriod() > 0 ? CHECK_RESULT_PASS_REMIND : CHECK_RESULT_PASS;
	}
	
	/**
	 * 校验策略是否满足当前告警
	 * @param strategy
	 * @param alarmInfo
	 * @param alarmCheckResult 规则校验中间结果
	 * @return int (0: 校验不通过， 1: 校验通过， 2: 校验通过且需要进行提醒检查， 3: 未到处理时限)
	 */
	private int _checkStrategy(SubscribeStrategy strategy, AlarmInfo alarmInfo, Map<String, Boolean> alarmCheckResult){
		try{
			// 校验级别
			if(!_validateGrade(strategy.getGrades(), alarmInfo.getCurrentGrade())){
				return CHECK_RESULT_FAIL;
			}
			
			// 校验时间
			if(!_validateTime(strategy.getBeginHour(), strategy.getEndHour())){
				return CHECK_RESULT_FAIL;
			}
			
			int type = strategy.getType();
			String expression = strategy.getExpression();
			// Only type 1 writes to this cache. A cached true still goes through _getCheckResult,
			// so the result follows this strategy's own remindPeriod.
			if(alarmCheckResult.containsKey(expression)){
				// 规则中间结果记录的值不为空，说明之前已经校验过有相同策略，直接返回
				return alarmCheckResult.get(expression) ? _getCheckResult(strategy) : CHECK_RESULT_FAIL;
			}
			
			// Counts occurrences in the window [lastOccurTime - interval, lastOccurTime].
			// Threshold alarms match on case id; other alarms match on source and code.
			if(type == 1){		
				AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
				alarmFilter.setMoIds(new String[]{alarmInfo.getMoId()});
				if(SOURCE_THRESHOLD.equals(alarmInfo.getSource())){
					alarmFilter.setCaseIds(new String[]{alarmInfo.getCaseId()});
				} else {
					alarmFilter.setSource(alarmInfo.getSource());
					alarmFilter.setCode(alarmInfo.getCode());
				}
				
				long startTime = alarmInfo.getLastOccurTime() - strategy.getTimeIntervalMillis();
				alarmFilter.setStartTime(startTime);
				alarmFilter.setEndTime(alarmInfo.getLastOccurTime());
				long count = 0;
				// Active alarms are counted first, and history is added only when they fall short.
				// Example with count 3: 2 active plus 1 in history reaches 3 and passes.
				alarmFilter.setHistory(false);
				count += alarmManager.countAlarm(alarmFilter);
				if(count >= strategy.getCount()){
					alarmCheckResult.put(expression, true);
					return _getCheckResult(strategy);
				}else{
					alarmFilter.setHistory(true);
					count += alarmManager.countAlarm(alarmFilter);
					if(count >= strategy.getCount()){
						alarmCheckResult.put(expression, true);
						return _getCheckResult(strategy);
					} else {
						alarmCheckResult.put(expression, false);
						return CHECK_RESULT_FAIL;
					}
				}
			}else if(type == 2){
				// 校验该告警的处理时限：如果未超过时限，不做发送
				long interval = System.currentTimeMillis() - alarmInfo.getFirstOccurTime();
				if (interval > strategy.getTimeIntervalMillis()) {
					return _getCheckResult(strategy);
				}
				
				// 处理时限校验(暂不做发送)
				return CHECK_RESULT_DEALTIME;
			
			}else if(type == 0){
				// Type 0 has no condition beyond grade and hour window.
				return _getCheckResult(strategy);
			}else{
				// Unknown types fail rather than throw, so a strategy of another type never blocks
				// the others.
				return CHECK_RESULT_FAIL;
			}
		} catch(Exception e) {
			logger.error("校验" + modeName + "订阅策略失败, 告警ID:" + alarmInfo.getId() + ", 规则ID:" + strategy.getRuleId() + ", 策略表达式:" + strategy.getExpression() + ", 策略优先级:" + strategy.getPriority(), e);
			return CHECK_RESULT_FAIL;
		}
	}
	
	/**
	 * 告警级别校验
	 * @param ruleGrades 规则中配置的告警级别
	 * @param alarmGrade 告警的当前级别
	 * @return boolean
	 */
	private boolean _validateGrade(String ruleGrades, int alarmGrade){
		if(ruleGrades == null || ruleGrades.length() == 0){
			return true;
		}
		String[] rGrades = ruleGrades.split(";");
		for(int i=0; i< rGrades.length; i++){
			if(Integer.parseInt(rGrades[i]) == alarmGrade){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 时间校验使用当前时间
	 * @param beginHour
	 * @param endHour
	 * @return Boolean
	 */
	private boolean _validateTime(int beginHour, int endHour){
		return _validateTime(beginHour, endHour, System.currentTimeMillis());
	}
	
	/**
	 * 时间校验
	 * @param beginHour
	 * @param endHour
	 * @return Boolean
	 */
	private boolean _validateTime(int beginHour, int endHour, long time){
		Date current = new Date(time);
		int hour = current.getHours();
		if(beginHour < endHour){
			if(beginHour<=hour && hour<=endHour){
				return true;
			}else{
				return false;
			}
		}else{
			if(hour >= beginHour || hour <= endHour){
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Example: "1.2.3" becomes "1.2", "1" becomes "-1", and "-1" or null becomes null, which ends
	 * the loop in _checkRulesByAlarm.
	 */
	private String _getUpLevelPath(String moPath){
		if(moPath == null || PATH_ROOT.equals(moPath)){
			return null;
		}
		int pos = moPath.lastIndexOf(".");
		if(pos == -1){
			return PATH_ROOT;
		}
		return moPath.substring(0, pos);
	}
	
	/**
	 * Regroups each alarm's results by receiver, so someone named in several strategies gets one
	 * combined message per alarm. DEALTIME results are left out. All messages go out in one send
	 * call, and a SendException is logged without affecting the later steps.
	 */
	private void _sendMessage(Map<AlarmInfo, Map<SubscribeStrategy, Integer>> allResultMap){
		logger.debug("设置并发送订阅消息");
		List<Message> allMessageList = new ArrayList<Message>();
		Iterator<AlarmInfo> iter = allResultMap.keySet().iterator();
		while(iter.hasNext()){
			AlarmInfo alarmInfo = iter.next();
			Map<SubscribeStrategy, Integer> checkResultMap = allResultMap.get(alarmInfo);
			Map<String, Map<SubscribeStrategy, Integer>> userStrategyMap = new HashMap<String, Map<SubscribeStrategy, Integer>>();
			Iterator<SubscribeStrategy> iter2 = checkResultMap.keySet().iterator();
			while(iter2.hasNext()){
				SubscribeStrategy strategy = iter2.next();
				int checkResult = checkResultMap.get(strategy);
				if(checkResult != CHECK_RESULT_PASS && checkResult!=CHECK_RESULT_PASS_REMIND && checkResult != CHECK_RESULT_REMIND){
					continue;
				}
				Map<SubscribeStrategy, Integer> map = null;
				String receiver = null;
				String[] receivers = strategy.getReceivers().split(";");
				for(int i=0; i<receivers.length; i++){
					receiver = receivers[i];
					map = userStrategyMap.get(receiver);
					if(map == null){
						map = new HashMap<SubscribeStrategy, Integer>();
						userStrategyMap.put(receiver, map);
					}
					map.put(strategy, checkResult);
				}
			}
			
			Iterator<String> receiverIter = userStrategyMap.keySet().iterator();
			while(receiverIter.hasNext()){
				String receiver = receiverIter.next();
				Message message = _getUserMessage(alarmInfo, receiver, userStrategyMap.get(receiver));
				if(message != null){
					allMessageList.add(message);
				}
			}
		}
		if(allMessageList.size() > 0){
			try {
				logger.debug("准备发送消息,条数:" + allMessageList.size());
				sender.send(allMessageList.toArray(new Message[allMessageList.size()]));
				logger.debug("发送消息完毕");
			} catch (SendException e) {
				logger.error("发送消息失败" + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 获取短信发送消息(因为一个  接收人可能对应多个策略， 需要统一发送)
	 * @param alarmInfo
	 * @param userId
	 * @param checkResultMap
	 * @return
	 */
	private Message _getUserMessage(AlarmInfo alarmInfo, String userId, Map<SubscribeStrategy, Integer> checkResultMap){
		String moCaption = configManager.getNamingPathById(alarmInfo.getMoId());//获取网元的中文路径
		
		StringBuffer strategyDesc = new StringBuffer();	// 策略描述信息
		String message = null;
		int checkResult = -1;
		SubscribeStrategy strategy1 = null;
		SubscribeStrategy strategy2 = null;
		Iterator<SubscribeStrategy> iter = checkResultMap.keySet().iterator();
		while(iter.hasNext()){
			SubscribeStrategy strategy = iter.next();
			int result = checkResultMap.get(strategy);
			if(result > checkResult){
				checkResult = result;
			}
			if(message == null){
				message = strategy.getRule().getMessage();
			}
			int type = strategy.getType();
			// 次数类与处理时限类各只取一条策略描述
			if(type == 1){
				// For type 1 the description is taken from the strategy with the smallest interval
				// per count. Example: 60000/3 = 20000 beats 60000/2 = 30000.
				if(strategy1 == null || (strategy.getTimeIntervalMillis()/strategy.getCount() < strategy1.getTimeIntervalMillis() /strategy1.getCount())){
					strategy1 = strategy;
				}
			}
			if(type == 2){
				// For type 2 the description is taken from the strategy with the longest interval.
				if(strategy2 == null || (strategy.getTimeIntervalMillis() > strategy2.getTimeIntervalMillis())){
					strategy2 = strategy;
				}
			}
		}
		if(strategy1 != null){
			strategyDesc.append(strategy1.getDesc());
		}
		if(strategy2 != null){
			strategyDesc.append(strategy2.getDesc());
		}
		if(message == null){
			message = defaultSendMessge;
		}

		// The strategy descriptions come first, followed by the filled-in template; the type 1
		// description comes before the type 2 one.
		String messageContent = strategyDesc + AlarmContentUtils.replaceContent(message, alarmInfo, moCaption);
		if(checkResult == CHECK_RESULT_REMIND){
			messageContent = "[" + modeName + "提醒]" + messageContent;
		}
		
		User user = userManager.getUser(userId);
		if(user != null){
			String phoneNumber = user.getMobile();
			if(phoneNumber == null){
				// A missing mobile raises a new event with this code and source. Skipping alarms
				// that already carry them keeps that event from raising another one.
				if (alarmInfo.getCode().equals("subscriber_phoneno_error") && 
						alarmInfo.getSource().equals("toptea")){
					return null;
				}
				if (logger.isDebugEnabled())
					logger.debug("用户" + userId + "没有配置手机号，无法发送短信!");
				
				EventInfo event = new EventInfo();
				event.setMoId(alarmInfo.getMoId());
				event.setGrade(AlarmManager.GRADE_INDETERMINATE);
				event.setCode("subscriber_phoneno_error");
				event.setSource("toptea");
				event.setTime(System.currentTimeMillis());
				event.setContent("用户" + userId + "没有配置手机号,无法发送短信,原" + modeName + "Id:" + alarmInfo.getId() + ",原" + modeName + "内容:" + alarmInfo.getContent());
				try{
					// The alarm manager for this event is read from the Context attribute
					// "alarmManager", not from the injected field. Failures are logged only at
					// debug level.
					AlarmManager alarmManager = (AlarmManager)Context.getContext().getAttribute("alarmManager");
					alarmManager.alert(event);
				}catch(Exception ex){
					logger.debug(ex);
				}
				return null;
			}else{
				return sender.createSmsMessage(phoneNumber,messageContent+"[BOMC]");
			}
		}else{
			return null;
		}
	}
	
	/**
	 * 保存消息发送明细
	 * @param allResultMap
	 */
	private void _saveMsgSendLog(Map<AlarmInfo, Map<SubscribeStrategy, Integer>> allResultMap){
		logger.debug("保存消息发送明细");
		if(allResultMap == null || allResultMap.size() == 0){
			return;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try{
			con = dataSource.getConnection();
			String sql = "insert into " + _getSendTable() + "(alarm_id,record_time,rule_id,strategy_expression,receivers) values(?,sysdate,?,?,?)";
			ps = con.prepareStatement(sql);
			Iterator<AlarmInfo> iter = allResultMap.keySet().iterator();
			while(iter.hasNext()){
				AlarmInfo alarmInfo = iter.next();
				Map<SubscribeStrategy, Integer> map = allResultMap.get(alarmInfo);
				Iterator<SubscribeStrategy> iter2 = map.keySet().iterator();
				while(iter2.hasNext()){
					SubscribeStrategy strategy = iter2.next();
					int checkResult = map.get(strategy);
					if(checkResult != CHECK_RESULT_PASS && checkResult!=CHECK_RESULT_PASS_REMIND){
						continue;
					}
					ps.setString(1, alarmInfo.getId());
					ps.setString(2, strategy.getRuleId());
					ps.setString(3, strategy.getExpression());
					ps.setString(4, strategy.getReceivers());
					ps.addBatch();
				}
			}
			ps.executeBatch();
		}catch(Exception e){
			logger.error("保存" + modeName + "发送明细失败" + e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * 保存订阅策略校验中来提醒状态的策略
	 * @param allResultMap
	 */
	private void _saveRemindCheck(Map<AlarmInfo, Map<SubscribeStrategy, Integer>> allResultMap){
		logger.debug("保存订阅提醒");
		try{
			List<SubscribeRemind> remindList = null;
			Iterator<AlarmInfo> iter = allResultMap.keySet().iterator();
			while(iter.hasNext()){
				AlarmInfo alarmInfo = iter.next();
				Map<SubscribeStrategy, Integer> map = allResultMap.get(alarmInfo);
				Iterator<SubscribeStrategy> iter2 = map.keySet().iterator();
				while(iter2.hasNext()){
					SubscribeStrategy strategy = iter2.next();
					int checkResult = map.get(strategy);
					if(checkResult != CHECK_RESULT_PASS_REMIND && checkResult!=CHECK_RESULT_DEALTIME){
						continue;
					}
					SubscribeRemind remind = new SubscribeRemind();
					remind.setAlarmId(alarmInfo.getId());
					remind.setRuleId(strategy.getRuleId());
					remind.setStrategyExpression(strategy.getExpression());
					int checkType = checkResult==CHECK_RESULT_PASS_REMIND ? SubscribeRemind.CHECK_TYPE_REMIND : SubscribeRemind.CHECK_TYPE_DEALTIME;
					remind.setCheckType(checkType);
					remind.setLastRemindTime(System.currentTimeMillis());
					remind.setFirstRemindTime(System.currentTimeMillis());
					// A deal-time reminder waits out the strategy's time interval; a remind-type
					// reminder waits out its remind interval.
					if(checkType == SubscribeRemind.CHECK_TYPE_DEALTIME){
						remind.setRemindInterval(strategy.getTimeIntervalMillis());
					}else{
						remind.setRemindInterval(strategy.getRemindIntervalMillis());
					}
					if(remindList == null){
						remindList = new ArrayList<SubscribeRemind>();
					}
					remindList.add(remind);
				}
			}
			if(remindList != null){
				_batchAddRemind(remindList);
			}
		}catch(Exception e){
			logger.error("保存" + modeName + "订阅提醒失败:" + e.getMessage(), e);
		}
	}
	
	/**
	 * 批量添加订阅提醒
	 * @param remindList
	 */
	private void _batchAddRemind(List<SubscribeRemind> remindList){
		if(remindList == null || remindList.size() == 0){
			return;
		}
		logger.debug("批量添加" + modeName + "订阅提醒, 提醒数量：" + remindList.size());
		Connection con = null;
		PreparedStatement ps = null; 
		try{
			con = dataSource.getConnection();
			String sql = "insert into " + _getRemindTable() + "(id,alarm_id,rule_id,strategy_expression,check_type,first_remind_time,last_remind_time,remind_interval,remind_count) values(?,?,?,?,?,?,?,?,?)";
			ps = con.prepareStatement(sql);
			for(int i=0 ;i<remindList.size(); i++){
				SubscribeRemind remind = remindList.get(i);
				remind.setId(AlarmUtil.getUUID());
				ps.setString(1, remind.getId());
				ps.setString(2, remind.getAlarmId());
				ps.setString(3, remind.getRuleId());
				ps.setString(4, remind.getStrategyExpression());
				ps.setInt(5, remind.getCheckType());
				// Times of zero or less are stored as NULL. SubscribeRemindRowMapper reads NULL
				// back as 0, so the two stay consistent.
				ps.setTimestamp(6, remind.getFirstRemindTime() > 0 ? new Timestamp(remind.getFirstRemindTime()) : null);
				ps.setTimestamp(7, remind.getLastRemindTime() > 0 ? new Timestamp(remind.getLastRemindTime()) : null);
				ps.setLong(8, remind.getRemindInterval());
				ps.setInt(9, remind.getRemindCount());
				ps.addBatch();
			}
			ps.executeBatch();
		}catch(Exception e){
			logger.error("批量添加" + modeName + "订阅提醒失败" + e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * 批量更新订阅提醒
	 * @param remindList
	 */
	private void _batchUpdateRemind(List<SubscribeRemind> remindList){
		if(remindList == null || remindList.size() == 0){
			return;
		}
		logger.debug("批量更新" + modeName + "订阅提醒, 提醒数量：" + remindList.size());
		Connection con = null;
		PreparedStatement ps = null;
		try{
			con = dataSource.getConnection();
			String sql = "update " + _getRemindTable() + " t set t.alarm_id=?,t.rule_id=?,strategy_expression=?,t.check_type=?,t.first_remind_time=?,t.last_remind_time=?,t.remind_interval=?,t.remind_count=? where t.id=?";
			ps = con.prepareStatement(sql);
			for(int i=0; i<remindList.size(); i++){
				SubscribeRemind remind = remindList.get(i);
				ps.setString(1, remind.getAlarmId());
				ps.setString(2, remind.getRuleId());
				ps.setString(3, remind.getStrategyExpression());
				ps.setInt(4, remind.getCheckType());
				ps.setTimestamp(5, remind.getFirstRemindTime() > 0 ? new Timestamp(remind.getFirstRemindTime()) : null);
				ps.setTimestamp(6, remind.getLastRemindTime() > 0 ? new Timestamp(remind.getLastRemindTime()) : null);
				ps.setLong(7, remind.getRemindInterval());
				ps.setInt(8, remind.getRemindCount());
				ps.setString(9, remind.getId());
				ps.addBatch();
			}
			ps.executeBatch();
		}catch(Exception e){
			logger.error("批量更新" + modeName + "订阅提醒失败" + e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * 批量删除订阅提醒
	 * @param remindList
	 */
	private void _batchDeleteRemind(List<SubscribeRemind> remindList){
		if(remindList == null || remindList.size() == 0){
			return;
		}
		logger.debug("批量删除" + modeName + "订阅提醒, 提醒数量：" + remindList.size());
		Connection con = null;
		PreparedStatement ps = null;
		try{
			con = dataSource.getConnection();
			String sql = "delete from " + _getRemindTable() + " t where t.id=?";
			ps = con.prepareStatement(sql);
			for(int i=0; i<remindList.size(); i++){
				SubscribeRemind remind = remindList.get(i);
				ps.setString(1, remind.getId());
				ps.addBatch();
			}
			ps.executeBatch();
		}catch(Exception e){
			logger.error("批量删除" + modeName + "订阅提醒失败" + e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(ps, con);
		}		
	}
	
	/**
	 * Runs the reminder cycle: removes reminders whose alarm is gone, loads the due ones, checks
	 * them per alarm, then sends and logs the sends, updates the reminders and deletes them.
	 * Unlike _doSubscribe it does not store new reminders or auto-confirm.
	 */
	public void doRemindCheck(){
		try{
			// 删除已经被清除掉的但是还存在提醒的告警
			jdbcTemplate.update("delete from " + _getRemindTable() + " t where t.alarm_id not in (select a.alarm_id from tf_tt_alarm a)");
			
			// remind_interval is in milliseconds and is divided by 86400000 to get days for the
			// date arithmetic. Example: 3600000 ms is 1/24 day, so the row is due one hour after
			// last_remind_time. Ordering by alarm_id keeps each alarm's reminders together for the
			// grouping below.
			List<SubscribeRemind> remindList = jdbcTemplate.query("select * from " + _getRemindTable() + " t where ? > last_remind_time + t.remind_interval/86400000 order by t.alarm_id",
					new SubscribeRemindRowMapper(), new Timestamp(System.currentTimeMillis()));
			
			if(remindList == null || remindList.size() == 0){
				return;
			}
			logger.debug(modeName + "订阅提醒主动校验, 提醒队列大小：" + remindList.size());
			SubscribeRemind remind = null;
			String alarmId = null;
			AlarmInfo alarmInfo = null;
			List<SubscribeRemind> updateList = new ArrayList<SubscribeRemind>();
			List<SubscribeRemind> deleteList = new ArrayList<SubscribeRemind>();
			Map<SubscribeStrategy, Integer> checkResultMap = null;
			Map<AlarmInfo, Map<SubscribeStrategy, Integer>> allResultMap = new HashMap<AlarmInfo, Map<SubscribeStrategy,Integer>>();
			for(int i=0; i<remindList.size(); i++){
				remind = remindList.get(i);
				// A new alarm id closes the previous group: its results are stored, and the alarm
				// is then fetched once for all of its reminders.
				if(!remind.getAlarmId().equals(alarmId)){
					if(alarmInfo!=null){
						if(checkResultMap != null && checkResultMap.size() > 0){
							allResultMap.put(alarmInfo, checkResultMap);
						}
					}
					alarmId = remind.getAlarmId();
					alarmInfo = _getAlarmById(alarmId);
					// An alarm that cannot be fetched makes all of its reminders skip the checks
					// here; they are neither updated nor deleted in this cycle.
					if(alarmInfo == null){
						continue;
					}
					checkResultMap = new HashMap<SubscribeStrategy, Integer>();
				}
				if(alarmInfo == null){
					continue;
				}
				_checkRemind(remind, updateList, deleteList, checkResultMap);
			}
			// The last group has no following id to trigger the flush in the loop, so it is stored
			// here.
			if(alarmInfo != null && checkResultMap != null && checkResultMap.size() > 0){
				allResultMap.put(alarmInfo, checkResultMap);
			}
			
			if(allResultMap.size() > 0){
				if(logger.isDebugEnabled()){
					StringBuffer buf = new StringBuffer();
					Iterator<AlarmInfo> iter = allResultMap.keySet().iterator();
					while(iter.hasNext()){
						AlarmInfo info = iter.next();
						Map<SubscribeStrategy, Integer> map = allResultMap.get(info);
						buf.append("[alarmId]:").append(info.getId()).append("\n");
						Iterator<SubscribeStrategy> iter2 = map.keySet().iterator();
						while(iter2.hasNext()){
							SubscribeStrategy strategy = iter2.next();
							int checkResult = map.get(strategy);
							buf.append("  [ruleId]:").append(strategy.getRuleId()).append(", [strategyExp]:").append(strategy.getExpression());
							buf.append(", [checkReslut]:").append(checkResult).append("\n");
						}
					}
					logger.debug(modeName + "提醒校验结果：\n" + buf.toString());
				}
				_sendMessage(allResultMap);
				_saveMsgSendLog(allResultMap);
			}
			// 更新remind
			if(updateList.size() > 0){
				_batchUpdateRemind(updateList);
			}
			// 删除remind(校验不通过，规则被删除了，次数已经够了，已经到最后一条策略)
			if(deleteList.size() > 0){
				_batchDeleteRemind(deleteList);
			}
		}catch(Exception e){
			logger.error(modeName + "订阅提醒主动校验失败：" + e.getMessage(), e);
		}
	}
	
	/**
	 * Decides each due reminder's fate and records any send in checkResultMap. The strategy is
	 * looked up again from the cache; if it is gone, the reminder is deleted without sending.
	 */
	private void _checkRemind(SubscribeRemind remind, List<SubscribeRemind> updateList, List<SubscribeRemind> deleteList, Map<SubscribeStrategy, Integer> checkResultMap){
		SubscribeStrategy strategy = _getStrategyByExpression(remind.getRuleId(), remind.getStrategyExpression(), remind.getFirstRemindTime());
		// 该告警对应的策略已经被删除
		if(strategy == null){
			deleteList.add(remind);
			return;
		}
		int checkType = remind.getCheckType();
		long remindInteval = remind.getRemindInterval(); // 提醒已有的间隔时间
		long strategyRemindInteval = checkType == SubscribeRemind.CHECK_TYPE_DEALTIME ? strategy.getTimeIntervalMillis(): strategy.getRemindIntervalMillis(); // 该策略表示的提醒间隔时间
		
		// 更新提醒间隔
		if(remindInteval < strategyRemindInteval){
			remind.setRemindInterval(strategyRemindInteval);
			updateList.add(remind);
			return;
		}
		
		// 处理时限类的提醒
		if(checkType == SubscribeRemind.CHECK_TYPE_DEALTIME){
			// A deal-time reminder that has run out becomes a remind-type reminder with count 0
			// and sends PASS_REMIND. Without a remind period it is deleted and sends PASS once.
			if(strategy.getRemindPeriod() > 0){
				// 转成次数类型的校验(通过结果需要发送短信)
				remind.setCheckType(SubscribeRemind.CHECK_TYPE_REMIND);
				remind.setRemindCount(0);
				remind.setLastRemindTime(System.currentTimeMillis());
				remind.setRemindInterval(strategy.getRemindIntervalMillis());
				updateList.add(remind);
				checkResultMap.put(strategy, CHECK_RESULT_PASS_REMIND);
			}else{
				deleteList.add(remind);
				checkResultMap.put(strategy, CHECK_RESULT_PASS);
			}
			return;
		} else {
			// 如果该策略不需要提醒，删除
			if(strategy.getRemindPeriod() == 0){
				deleteList.add(remind);
				return;
			} else if(strategy.getRemindTimes()!=0 && remind.getRemindCount() >= strategy.getRemindTimes()){
				deleteList.add(remind);
				return;
			} else {
				// 更新最后一次发送短信时间及发送短信次数
				remind.setRemindCount(remind.getRemindCount()+1);
				remind.setLastRemindTime(System.currentTimeMillis());
				remind.setRemindInterval(strategy.getRemindIntervalMillis());
				// Example with remindTimes 3: the counts go 0 to 1 and 1 to 2 with an update, and
				// 2 to 3 sends the third reminder and deletes the row.
				if(strategy.getRemindTimes()!=0 && remind.getRemindCount() >= strategy.getRemindTimes()){
					deleteList.add(remind);
				}else{
					updateList.add(remind);
				}
				checkResultMap.put(strategy, CHECK_RESULT_REMIND);
			}
		}
	}
	
	/**
	 * 根据策略表达式获取策略
	 * @param ruleId
	 * @param expression
	 * @param checkTime
	 * @return
	 */
	private SubscribeStrategy _getStrategyByExpression(String ruleId, String expression, long checkTime){
		SubscribeEntity rule = _getCacheRuleById(ruleId);
		if(rule == null){
			return null;
		}
		String[] temps = expression.split(":");
		int type = Integer.parseInt(temps[0]);
		List<SubscribeStrategy> strategyList = rule.getStrategyListByType(type);
		if(strategyList == null || strategyList.size() == 0){
			return null;
		}
		for(int i=0; i<strategyList.size(); i++){
			SubscribeStrategy strategy = strategyList.get(i);
			if(_validateTime(strategy.getBeginHour(), strategy.getEndHour(), checkTime)){
				return strategy;
			}
		}
		return null;
	}
	
	/**
	 * 根据ID获取告警详细信息
	 * @param alarmId
	 * @return
	 */
	private AlarmInfo _getAlarmById(String alarmId){
		if(alarmId == null || alarmId.length() == 0){
			return null;
		}
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setAlarmIds(new String[]{alarmId});
		AlarmInfo[] infos = alarmManager.fecthAlarm(filter);
		if(infos == null || infos.length == 0){
			return null;
		}
		return infos[0];
	}
	
	/**
	 * 自动确认
	 * @param allResultMap
	 */
	private void _confirmAlarm(Map<AlarmInfo, Map<SubscribeStrategy, Integer>> allResultMap){
		logger.debug("告警自动确认");

		if(autoConfirm == 0){
			return;
		}
		if(allResultMap == null || allResultMap.size() == 0){
			return;
		}
		
		try{
			List<String> alarmIdList = new ArrayList<String>();
			Iterator<AlarmInfo> iter = allResultMap.keySet().iterator();
			while(iter.hasNext()){
				AlarmInfo alarmInfo = iter.next();
				boolean needConfiem = false;
				Map<SubscribeStrategy, Integer> map = allResultMap.get(alarmInfo);
				Iterator<Integer> iter2 = map.values().iterator();
				while(iter2.hasNext()){
					int checkResult = iter2.next();
					if(checkResult == CHECK_RESULT_PASS || checkResult == CHECK_RESULT_PASS_REMIND){
						needConfiem = true;
						break;
					}
				}
				if(needConfiem){
					alarmIdList.add(alarmInfo.getId());
				}
			}
			if(alarmIdList.size() == 0){
				return;
			}
			String[] ids = new String[alarmIdList.size()];
			alarmIdList.toArray(ids);
			alarmManager.confirmAlarm(ids, AlarmInfo.ACK_STATUS_ACK_YES, "system");
		}catch(Exception e){
			logger.error(modeName + "自动确认失败", e);
		}
	}
	
	/**
	 * Takes the read lock for the lookup because it runs from doRemindCheck without holding any
	 * lock.
	 */
	private SubscribeEntity _getCacheRuleById(String id){
		rlock.lock();
		try{
			return cacheById.get(id);
		}finally{
			rlock.unlock();
		}
	}

	/**
	 * Encodes the string with the platform default charset and lists each signed byte in decimal,
	 * each followed by ';'. Example: "A" gives "65;".
	 */
	public String ChineseToBytesString(String chineseStr){
		byte[] b= chineseStr.getBytes();//解析得到字节数组
		StringBuffer result = new StringBuffer();
		for(int i=0;i< b.length ;i++){
			result.append(b[i]).append(";");
		}
		return result.toString();
	}
	
	private class SubscribeEntityRowMapper implements ParameterizedRowMapper<SubscribeEntity>{

		public SubscribeEntity mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			SubscribeEntity subscribe = new SubscribeEntity();
			subscribe.setId(rs.getString("ID"));
			subscribe.setSource(rs.getString("SOURCE"));
			subscribe.setCode(rs.getString("CODE"));
			subscribe.setContentPattern(rs.getString("CONTENTPATTERN"));
			subscribe.setIncludePaths(rs.getString("INCLUDEPATHS"));
			subscribe.setExcludePaths(rs.getString("EXCLUDEPATHS"));
			subscribe.setUserId(rs.getString("USERID"));
			subscribe.setBeginHour(rs.getInt("BEGINHOUR"));
			subscribe.setEndHour(rs.getInt("ENDHOUR"));
			subscribe.setMoState(rs.getString("MOSTATE"));
			subscribe.setReceivers(rs.getString("RECEIVERS"));
			subscribe.setRemindPeriod(rs.getInt("REMINDPERIOD"));
			// Any positive ISFORSELF or LOGICMODE value counts as true.
			subscribe.setForSelf(rs.getInt("ISFORSELF") > 0 ? true : false);
			subscribe.setLogicMode(rs.getInt("LOGICMODE") > 0 ? true : false);
			subscribe.setCheckerNames(rs.getString("CHECKERNAMES"));
			subscribe.setCodeIds(rs.getString("CODEIDS"));
			subscribe.setMessage(rs.getString("MESSAGE"));
			subscribe.setMoCaptions(rs.getString("MOCAPTIONS"));
			subscribe.setRemark(rs.getString("REMARK"));
			subscribe.setDutyOfficers(rs.getString("DUTY_OFFICER"));
			subscribe.setTimeLimit(rs.getInt("TIME_LIMIT"));
			subscribe.setGrades(rs.getString("GRADES"));
			subscribe.setRemindTimes(rs.getInt("REMIND_TIMES"));
			return subscribe;
		}
		
	}
	
	private class SubscribeRemindRowMapper implements ParameterizedRowMapper<SubscribeRemind>{

		public SubscribeRemind mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			SubscribeRemind remind = new SubscribeRemind();
			remind.setId(rs.getString("ID"));
			remind.setAlarmId(rs.getString("ALARM_ID"));
			remind.setRuleId(rs.getString("RULE_ID"));
			remind.setStrategyExpression(rs.getString("STRATEGY_EXPRESSION"));
			remind.setCheckType(rs.getInt("CHECK_TYPE"));
			Timestamp firstRemindTime = rs.getTimestamp("FIRST_REMIND_TIME");
			// A NULL timestamp becomes 0, which the batch update writes back as NULL.
			remind.setFirstRemindTime(firstRemindTime!=null ? firstRemindTime.getTime() : 0L);
			Timestamp lastRemindTime = rs.getTimestamp("LAST_REMIND_TIME");
			remind.setLastRemindTime(lastRemindTime!=null ? lastRemindTime.getTime() : 0L);
			remind.setRemindInterval(rs.getLong("REMIND_INTERVAL"));
			remind.setRemindCount(rs.getInt("REMIND_COUNT"));
			return remind;
		}
		
	}
	
	private class SubscribeStrategyRowMapper implements ParameterizedRowMapper<SubscribeStrategy>{

		public SubscribeStrategy mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			SubscribeStrategy strategy = new SubscribeStrategy();
			strategy.setRuleId(rs.getString("RULE_ID"));
			strategy.setType(rs.getInt("TYPE"));
			strategy.setExpression(rs.getString("EXPRESSION"));
			strategy.setPriority(rs.getInt("PRIORITY"));
			strategy.setGrades(rs.getString("GRADES"));
			strategy.setBeginHour(rs.getInt("BEGINHOUR"));
			strategy.setEndHour(rs.getInt("ENDHOUR"));
			strategy.setReceivers(rs.getString("RECEIVERS"));
			strategy.setRemindPeriod(rs.getInt("REMIND_PERIOD"));
			strategy.setRemindTimes(rs.getInt("REMIND_TIMES"));
			return strategy;
		}
		
	}
	
	
	/**
	 * Also sets the log category, the display name used in messages and the event topic, which is
	 * why it must run before init.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		this.modeName = mode == 0 ? "告警" : "预警";
		this.logger = LogFactory.getLog(mode == 0 ? SubscribeManagerImpl.class : ForecastSubscribeManagerImpl.class);
		this.modeTopic = mode == 0 ? "alarm" : "forecast";
	}

	public int getMode() {
		return mode;
	}
	/**
	 *  业务日志
	 */
	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}
	
	/**
	 *  告警管理类
	 */
	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}
	
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
	/**
	 * The template is built from the data source, so this setter must run before init or
	 * refreshCache.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new SimpleJdbcTemplate(this.dataSource);
	}
	
	public void setSender(ConcreteSender sender) {
		this.sender = sender;
	}
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}
	/**
	 * 获取订阅表名
	 * @return
	 */
	private String _getSubscribeTable(){
		// The four table-name helpers pick alarm or forecast tables by mode the same way, so
		// rules, strategies, reminders and send logs of the two modes never mix.
		return mode == 0 ? "TD_TT_SUBSCRIBE" : "TD_TT_SUBSCRIBE_FCT";
	}
	/**
	 * 获取提醒表名
	 * @return
	 */
	private String _getRemindTable(){
		return mode == 0 ? "TF_TT_SUBSCRIBE_REMIND" : "TF_TT_SUBSCRIBE_FCT_REMIND";
	}
	/**
	 * 获取发送明细表名
	 * @return
	 */
	private String _getSendTable(){
		return mode == 0 ? "TF_TT_SUBSCRIBE_SEND" : "TF_TT_SUBSCRIBE_FCT_SEND";
	}
	/**
	 * 获取策略表名
	 * @return
	 */
	private String _getStrategyTable(){
		return mode == 0 ? "TD_TT_SUBSCRIBE_STRATEGY" : "TD_TT_SUBSCRIBE_FCT_STRATEGY";
	}
	public int getDischargeSend() {
		return dischargeSend;
	}
	
	public void setDischargeSend(int dischargeSend) {
		this.dischargeSend = dischargeSend;
	}
	public void setAlarmCodeManager(AlarmCodeManager alarmCodeManager) {
		this.alarmCodeManager = alarmCodeManager;
	}
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}
	
	public int getAutoConfirm() {
		return autoConfirm;
	}

	public void setAutoConfirm(int autoConfirm) {
		this.autoConfirm = autoConfirm;
	}
	public void setDefaultSendMessge(String defaultSendMessge){
		this.defaultSendMessge = defaultSendMessge;
	}
	public String getDefaultSendMessge(){
		return defaultSendMessge;
	}
	/**
	 * Entry point for periodic reminder checks.
	 */
	public void checkRemind() {
		this.doRemindCheck();
	}
	
	// 提醒设置
	public void addAlarmRemind(AlarmRemindEntity remind){
		
	}

	// 根据订阅规则修改，新增 通知相关人员
	private void _notifyReceiversAfterRuleChange(SubscribeEntity subscribe, String message){
		try{
			List<Message> allMessages = new ArrayList<Message>();
			Set<String> receiverSet = subscribe.getAllReceivers();
			Iterator<String> iter =  receiverSet.iterator();
			while(iter.hasNext()){
				String receiver = iter.next();
				User user = userManager.getUser(receiver);
				if(user != null){
					if(user.getMobile() != null && user.getMobile().length() >0 &&!user.getId().equals(subscribe.getUserId())){
						
						String msgContent = "[" + subscribe.getUserId() + "]" + message;
						String phoneNumber = user.getMobile();
						Message smsMessage = sender.createSmsMessage(phoneNumber, msgContent);
						allMessages.add(smsMessage);
					}
				}
			}
			sender.send(allMessages.toArray(new Message[allMessages.size()]));
			
		}catch(Exception e){
			logger.error("发送提示消息错误", e);
		}
	}
	
	/**
	 * 批量加策略
	 * @param subscribe
	 */
	private void _batchAddStrategyToDB(SubscribeEntity subscribe){
		Connection con = null;
		PreparedStatement ps = null;
		try{
			con = dataSource.getConnection();
			String sql = "insert into " + _getStrategyTable() + "(rule_id,type,expression,grades,beginhour,endhour,receivers,remind_period,remind_times,priority) values(?,?,?,?,?,?,?,?,?,?)";
			ps = con.prepareStatement(sql);
			for(int i=0; i<3; i++){
				List<SubscribeStrategy> strategyList = subscribe.getStrategyListByType(i);
				if(strategyList == null){
					continue;
				}
				for(int j=0; j<strategyList.size(); j++){
					SubscribeStrategy strategy = strategyList.get(j);
					ps.setString(1, strategy.getRuleId());
					ps.setInt(2, strategy.getType());
					ps.setString(3, strategy.getExpression());
					ps.setString(4, strategy.getGrades());
					ps.setInt(5, strategy.getBeginHour());
					ps.setInt(6, strategy.getEndHour());
					ps.setString(7, strategy.getReceivers());
					ps.setInt(8, strategy.getRemindPeriod());
					ps.setInt(9, strategy.getRemindTimes());
					ps.setInt(10, strategy.getPriority());
					ps.addBatch();
				}
			}
			ps.executeBatch();
		}catch(Exception e){
			logger.error("批量添加" + modeName + "订阅策略失败" + e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * 向数据库添加规则
	 * @param subscribe
	 */
	private void _addRuleToDB(SubscribeEntity subscribe){
		jdbcTemplate.update("insert into " + _getSubscribeTable() + "(id,source,code,contentpattern,includepaths,excludepaths,userid,beginhour,endhour," +
				"mostate,receivers,remindperiod,isforself,logicmode,checkernames,codeids,message,mocaptions,remark,duty_officer,time_limit,grades,remind_times)" +
				" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				subscribe.getId(),subscribe.getSource(),subscribe.getCode(),subscribe.getContentPattern(),subscribe.getIncludePaths(),subscribe.getExcludePaths(),
				subscribe.getUserId(),subscribe.getBeginHour(),subscribe.getEndHour(),subscribe.getMoState(),subscribe.getReceivers(),subscribe.getRemindPeriod(),
				subscribe.isForSelf() ? 1 : 0, subscribe.isLogicMode() ? 1 : 0, subscribe.getCheckerNames(), subscribe.getCodeIds(), subscribe.getMessage(), subscribe.getMoCaptions(), subscribe.getRemark(),subscribe.getDutyOfficers(),
				subscribe.getTimeLimit(), subscribe.getGrades(), subscribe.getRemindTimes());
		_batchAddStrategyToDB(subscribe);
	}
	
	/**
	 * Rewrites the rule row, then replaces all of its strategies by deleting them by rule id and
	 * inserting the current ones.
	 */
	private void _updateRuleOfDB(SubscribeEntity subscribe){
		jdbcTemplate.update("update " + _getSubscribeTable() + " set source=?,code=?,contentpattern=?,includepaths=?,excludepaths=?,userid=?,beginhour=?,endhour=?,mostate=?,receivers=?,remindperiod=?,isforself=?,logicmode=?,checkernames=?,codeids=?,message=?,mocaptions=?,remark=?,duty_officer=?,time_limit=?,grades=?,remind_times=?" +
				" where id=?",
				subscribe.getSource(),subscribe.getCode(),subscribe.getContentPattern(),subscribe.getIncludePaths(),subscribe.getExcludePaths(),subscribe.getUserId(),
				subscribe.getBeginHour(),subscribe.getEndHour(),subscribe.getMoState(),subscribe.getReceivers(),subscribe.getRemindPeriod(),
				subscribe.isForSelf() ? 1 : 0, subscribe.isLogicMode() ? 1 : 0, subscribe.getCheckerNames(), subscribe.getCodeIds(), subscribe.getMessage(), subscribe.getMoCaptions(), subscribe.getRemark(),subscribe.getDutyOfficers(),
				subscribe.getTimeLimit(), subscribe.getGrades(), subscribe.getRemindTimes(),
				subscribe.getId());
		jdbcTemplate.update("delete from " + _getStrategyTable() + " where rule_id=?", subscribe.getId());
		_batchAddStrategyToDB(subscribe);
	}
	
	/**
	 * Deletes the rule row and then its strategies; its reminders are deleted by the caller.
	 */
	private void _removeRuleFromDB(String id){
		jdbcTemplate.update("delete from " + _getSubscribeTable() + " where id=?", id);
		jdbcTemplate.update("delete from " + _getStrategyTable() + " where rule_id=?", id);
	}
	
	/**
	 *  添加订阅规则
	 *  @param rule
	 */
	public void addSubscribe(SubscribeEntity rule){
		addSubscribe(rule,"true");
	}
	
	/**
	 * The database insert, the cache update and the optional notice all happen under the write
	 * lock, so checks wait for the SMS sending as well. Only the exact string "true" sends the
	 * notice. If the insert throws, the cache is left unchanged.
	 */
	public void addSubscribe(SubscribeEntity subscribe, String isSend){
		
		if(subscribe == null){
			return ;
		}
		logger.debug("新增" + modeName + "订阅规则，规则ID：" + subscribe.getId() + "...");
		wlock.lock();
		try{
			_addRuleToDB(subscribe);
			_addRuleToCache(subscribe);
			//业务日志记录
			businessLogger.log("subscribe", subscribe.getId(),
					"新增一条" + modeName + "订阅规则ID为:" + subscribe.getId() + ",包括对象路径：" + subscribe.getIncludePaths()
					+ ",操作人：" + subscribe.getUserId() + ",接受人为" + subscribe.getAllReceivers());
			String msg = "[BOMC]用户在BOMC中为您添加了一条" + modeName + "短信订阅规则。详细情况可登录BOMC系统进行查询。";

			if("true".equals(isSend)){
				_notifyReceiversAfterRuleChange(subscribe,msg);
			}
		}catch(Exception e){
			logger.error("新增" + modeName + "订阅规则失败，规则ID：" + subscribe.getId(), e);
		}finally{
			wlock.unlock();
		}
	}
	
	/**
	 * 删除订阅规则
	 * @param ruleId
	 */
	public void removeSubscibe(String ruleId){
		removeSubscibe(ruleId,"true");
	}
	
	/**
	 * The rule must already be in the cache, otherwise nothing is deleted. The rule's reminders
	 * are removed too, so doRemindCheck does not resend for a deleted rule.
	 */
	public void removeSubscibe(String ruleId, String isSend){
		
		if(ruleId == null || ruleId.length() == 0){
			return;
		}
		
		logger.debug("删除" + modeName + "订阅规则，规则ID：" + ruleId + "...");
		wlock.lock();
		try{
			SubscribeEntity rule = cacheById.get(ruleId);
			if(rule == null){
				logger.error("缓存中不存在规则, ID: " + ruleId);
				return;
			}
			
			_removeRuleFromDB(ruleId);
			_removeRuleFromCache(ruleId);
			businessLogger.log("subscribe", ruleId,
					"删除" + modeName + "订阅规则,包含路径为" + rule.getIncludePaths() + ",操作人：" + rule.getUserId() + ",接收人为" + rule.getAllReceivers());
			jdbcTemplate.update("delete from " + _getRemindTable() + " where rule_Id=?", ruleId);
			
			String msg = "[BOMC]用户删除了在BOMC中的" + modeName + "短信订阅规则。详细情况可登录BOMC系统进行查询。";
			if(isSend != null && "true".equals(isSend)){
				_notifyReceiversAfterRuleChange(rule,msg);
			}
		}catch(Exception e){
			logger.error("删除" + modeName + "订阅规则失败, 规则ID：" + ruleId, e);
		}finally{
			wlock.unlock();
		}
	}
	
	/**
	 * 更新规则
	 */
	public void updateSubscribe(SubscribeEntity rule){
		updateSubscribe(rule,"true");
	}
	
	/**
	 * Requires the id to be in the cache. The rule's existing reminders are kept and are checked
	 * against the new strategies by _checkRemind.
	 */
	public void updateSubscribe(SubscribeEntity rule, String isSend){
		
		if(rule == null){
			return;
		}
		
		logger.debug("更新" + modeName + "订阅规则，规则ID：" + rule.getId() + "...");
		wlock.lock();
		try{
			SubscribeEntity oldRule = cacheById.get(rule.getId());
			if(oldRule == null){
				logger.error("缓存中不存在规则, ID: " + rule.getId());
				return;
			}
			
			_updateRuleOfDB(rule);
			_addRuleToCache(rule);
			businessLogger.log("subscribe", rule.getId(),
					"修改" + modeName + "订阅规则" + ",操作人：" + rule.getUserId() + ",接受人为" + rule.getAllReceivers());
			String msg = "[BOMC]用户在BOMC中修改一条" + modeName + "短信订阅规则。详细情况可登录BOMC系统进行查询。";
			//通知相关人员
			if(isSend != null && "true".equals(isSend)){
				_notifyReceiversAfterRuleChange(rule,msg);
			}
			
		}catch(Exception e){
			logger.error("更新" + modeName + "订阅规则失败, 规则ID：" + rule.getId(), e);
		}finally{
			wlock.unlock();
		}
	}
	
	/**
	 * 添加规则到缓存中
	 * @param rule
	 */
	private void _addRuleToCache(SubscribeEntity rule){
		String ruleId = rule.getId();
		
		// 先从路径缓存中移除旧规则
		if(cacheById.containsKey(ruleId)){
			SubscribeEntity oldRule = cacheById.get(ruleId);
			String[] moPaths = _getPathsByMoIds(oldRule.getIncludePaths());
			if(moPaths != null){
				List<SubscribeEntity> ruleList = null;
				for(int i=0; i<moPaths.length; i++){
					ruleList = cacheByPath.get(moPaths[i]);
					if(ruleList != null){
						for(int j=0; j<ruleList.size(); j++){
							if(ruleList.get(j).getId().equals(ruleId)){
								ruleList.remove(j);
								break;
							}
						}
					}
				}
			}
		}
		
		cacheById.put(ruleId, rule);
		
		String[] moPaths = _getPathsByMoIds(rule.getIncludePaths());
		if(moPaths != null){
			List<SubscribeEntity> ruleList = null;
			for(int i=0; i<moPaths.length; i++){
				ruleList = cacheByPath.get(moPaths[i]);
				if(ruleList == null){
					ruleList = new ArrayList<SubscribeEntity>();
					cacheByPath.put(moPaths[i], ruleList);
				}
				ruleList.add(0, rule);
			}
		}
	}
	
	/**
	 * 从缓存中删除规则
	 * @param ruleId
	 * @return SubscribeEntity  返回被删除的规则
	 */
	private SubscribeEntity _removeRuleFromCache(String ruleId){
		if(!cacheById.containsKey(ruleId)){
			logger.error("缓存中不存在规则, ID: " + ruleId);
			return null;
		}
		SubscribeEntity rule = cacheById.remove(ruleId);
		
		String[] moPaths = _getPathsByMoIds(rule.getIncludePaths());
		if(moPaths == null){
			return rule;
		}
		List<SubscribeEntity> ruleList = null;
		for(int i=0; i<moPaths.length; i++){
			ruleList = cacheByPath.get(moPaths[i]);
			if(ruleList != null){
				for(int j=0; j<ruleList.size(); j++){
					if(ruleList.get(j).getId().equals(ruleId)){
						ruleList.remove(j);
						break;
					}
				}
			}
		}
		return rule;
	}
	
	/**
	 * 获取用户手机号码
	 * @param userId
	 * @return
	 */
	public String gerUserMobile(String userId){
		User user = userManager.getUser(userId);
		if(user!=null && user.getMobile() != null){
			return user.getMobile();
		}
		return "";
	}
	
	/**
	 * 获取所有的短信订阅规则
	 * @return List
	 */
	public List<SubscribeEntity> getAllSubscribes(){
		rlock.lock();
		try{
			List<SubscribeEntity> list = new ArrayList<SubscribeEntity>();
			Iterator<SubscribeEntity> iter = cacheById.values().iterator();
			while(iter.hasNext()){
				try {
					list.add((SubscribeEntity)iter.next().clone());
				} catch (CloneNotSupportedException e) {}
			}
			return list;
		}finally{
			rlock.unlock();
		}
	}
	
	/**
	 * 获取所有缓存中订阅规则
	 * @return
	 */
	public Map getCacheAllRules(){
		return cacheById;
	}
	
	/**
	 * 获取订阅规则
	 * @param ruleId
	 * @return SubscribeEntity
	 */
	public SubscribeEntity getSubscribe(String ruleId){
		rlock.lock();
		try{
			SubscribeEntity rule = cacheById.get(ruleId);
			if(rule == null){
				return null;
			}
			try {
				return (SubscribeEntity)rule.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}finally{
			rlock.unlock();
		}
	}
	
	/**
	 * 获取所有设置过订阅用户的路径列表
	 * @return
	 */
	public List<String> getSubscribesPathList(){
		List<String> pathList = new ArrayList<String>();
		Set<String> pathSet = new HashSet<String>();
		User currentUser = (User)Context.getContext().getAttribute(Context.USER);//从Context中获取当前的User对象
		String currentUserId = currentUser.getId();
		rlock.lock();
		try{
		Iterator<SubscribeEntity> iter = cacheById.values().iterator();
		while(iter.hasNext()){
			SubscribeEntity rule = iter.next();
			if(currentUserId.equals(USER_ROOT)  
					|| currentUserId.equals(rule.getUserId()) 
					|| rule.getAllReceivers().contains(currentUserId)){
				String includePaths = rule.getIncludePaths();
				if(includePaths != null){
					String [] temp = includePaths.split(";");
					for(int i = 0;i < temp.length;i++)
						pathSet.add(temp[i]);
				}
			}
		}
		}finally{
			rlock.unlock();
		}
		if(pathSet.size() > 0){
			pathList.addAll(pathSet);
		}
		return pathList;
	}
	
	/**
	 * 获取所有设置过订阅用户
	 * @return
	 */
	public List<String> getSubscribesUserList(){
		List<String> userList = new ArrayList<String>();
		Set<String> userSet = new HashSet<String>();
		User currentUser = (User)Context.getContext().getAttribute(Context.USER);//从Context中获取当前的User对象
		String currentUserId = currentUser.getId();
		rlock.lock();
		try{
		Iterator<SubscribeEntity> iter = cacheById.values().iterator();
		while(iter.hasNext()){
			SubscribeEntity rule = iter.next();
			if(currentUserId.equals(USER_ROOT) 
					|| currentUserId.equals(rule.getUserId())){
				userSet.addAll(rule.getAllReceivers());
			} else {
				if(rule.getAllReceivers().contains(currentUserId)){
					userSet.add(currentUserId);
				}
			}
		}
		}finally{
			rlock.unlock();
		}
		if(userSet.size() > 0){
			userList.addAll(userSet);
		}
		return userList;
	}
	/**
	 * 获取用户的短信订阅规则
	 * 
	 * @param userId
	 * @return List
	 */
	public List<SubscribeEntity> getUserSubscribes(String userId){
		if(userId == null || userId.length() == 0){
			return Collections.emptyList();
		}
		if(userId.equals(USER_ROOT)){
			// 获取全部规则
			return getAllSubscribes();
		}
		List<SubscribeEntity> ruleList = new ArrayList<SubscribeEntity>();
		rlock.lock();
		try{
			Iterator<SubscribeEntity> iter = cacheById.values().iterator();
			while(iter.hasNext()){
				SubscribeEntity rule = iter.next();
				if(userId.equals(rule.getUserId()) || rule.getAllReceivers().contains(userId)){
					try {
						ruleList.add((SubscribeEntity)rule.clone());
					} catch (CloneNotSupportedException e) {
					}
				}
			}
			return ruleList;
		}finally{
			rlock.unlock();
		}
	}
	
	/**
	 * 获取告警对应的满足策略
	 * @param alarmId 告警id
	 * @param day 策略过期天数
	 */
	public List<String> getStrategyByAlarm(String alarmId,int day){
		if(alarmId == null || alarmId.length() == 0){
			return null;
		}
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> list = new ArrayList<String>();
		try{
			con = dataSource.getConnection();
			String sql = "select distinct t.rule_id||' '||t.strategy_expression from " + _getSendTable() + " t" + 
					" where t.record_time > sysdate-? and t.alarm_id = ? and t.strategy_expression != '0'";
			ps = con.prepareStatement(sql);
			ps.setInt(1, day);
			ps.setString(2, alarmId);
			rs = ps.executeQuery();
			while(rs.next()){
				list.add(rs.getString(1));
			}
			return list;
		}catch(Exception e){
			logger.error("获取" + modeName + "满足的策略" + e.getMessage(), e);
			return null;
		}finally{
			BeanUtil.closeResource(rs, ps, con);
		}
	}
	
	/**
	 * Runs the same live check as event handling, but only type 0 strategies with a sending result
	 * count. Returns null, not an empty set, when no receiver qualifies.
	 */
	public Set<String> getSubscribeUsersByAlarm(AlarmInfo alarmInfo){
		Set<String> userSet = null;
		Map<SubscribeStrategy, Integer> checkResultMap = _checkRulesByAlarm(alarmInfo);
		if(checkResultMap == null || checkResultMap.size() <= 0){
			return userSet;
		}
		Iterator<SubscribeStrategy> iter = checkResultMap.keySet().iterator();
		while(iter.hasNext()){
			SubscribeStrategy strategy = iter.next();
			if(strategy.getType() != 0){
				continue;
			}
			int checkResult = checkResultMap.get(strategy);
			if(checkResult == CHECK_RESULT_PASS || checkResult==CHECK_RESULT_PASS_REMIND || checkResult==CHECK_RESULT_REMIND){
				if(userSet == null){
					userSet = new HashSet<String>();
				}
				String[] receivers = strategy.getReceivers().split(";");
				for(int i=0; i<receivers.length; i++){
					userSet.add(receivers[i]);
				}
			}
		}
		return userSet;
	}
	
	/**
	 * 获取某条告警匹配的规则列表
	 * @param alarmInfo
	 * @return List<SubscribeEntity>
	 */
	public List<SubscribeEntity> getSubscribesByAlarm(AlarmInfo alarmInfo){
		List<SubscribeEntity> list = null;
		Map<SubscribeStrategy, Integer> checkResultMap = _checkRulesByAlarm(alarmInfo);
		if(checkResultMap == null || checkResultMap.size() <= 0){
			return list;
		}
		rlock.lock();
		try{
			Iterator<SubscribeStrategy> iter = checkResultMap.keySet().iterator();
			while(iter.hasNext()){
				SubscribeStrategy strategy = iter.next();
				if(strategy.getType() != 0){
					continue;
				}
				int checkResult = checkResultMap.get(strategy);
				if(checkResult == CHECK_RESULT_PASS || checkResult==CHECK_RESULT_PASS_REMIND || checkResult==CHECK_RESULT_REMIND){
					SubscribeEntity rule = cacheById.get(strategy.getRuleId());
					if(rule != null){
						if(list == null){
							list = new ArrayList<SubscribeEntity>();
						}
						try {
							list.add((SubscribeEntity)rule.clone());
						} catch (CloneNotSupportedException e) {
							logger.error("拷贝订阅规则失败：" + e.getMessage(), e);
						}
					}
				}
			}
			return list;
		}finally{
			rlock.unlock();
		}
	}
	
	/**
	 * 获取某条告警对应的接收人列表
	 * @param alarmId
	 * @return Set<String>
	 */
	public Set<String> getReceiversByAlarm(String alarmId){
		if(alarmId == null || alarmId.length() == 0){
			return null;
		}
		
		Set<String> userSet = null;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			con = dataSource.getConnection();
			String sql = "select t.receivers from " + _getSendTable() + " t where t.alarm_id = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, alarmId);
			rs = ps.executeQuery();
			while(rs.next()){
				String receivers = rs.getString(1);
				if(receivers != null && receivers.length()>0){
					if(userSet == null){
						userSet = new TreeSet<String>();
					}
					String[] temp = receivers.split(";");
					for(int i=0; i< temp.length; i++){
						userSet.add(temp[i]);
					}
				}
			}
			return userSet;
		}catch(Exception e){
			logger.error("根据发送记录获取" + modeName + "的接收人失败：" + e.getMessage(), e);
			return userSet;
		}finally{
			BeanUtil.closeResource(rs, ps, con);
		}
	}
	
}
