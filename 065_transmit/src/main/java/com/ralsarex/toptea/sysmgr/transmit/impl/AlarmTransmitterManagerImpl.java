/*
 * Keeps an in-memory list of alarm forwarding rules loaded through Hibernate and a map of
 * AlarmTransmitter beans keyed by unique name, and routes alarm events from the event center to
 * those transmitters. init must run after the beans exist: it loads the rules, collects the
 * transmitters, then registers this object as a listener on the "alarm" topic. Add and update
 * events go through transmit, which picks one best rule for each alarm without a work ID and hands
 * the alarm to the transmitter named by that rule's receiver. More and remove events go through
 * update, which offers each alarm that has a work ID to each loaded transmitter. Rule edits write
 * to the database first and then patch the cached list; priority swaps reload the whole list
 * afterwards.
 */
package com.ralsarex.toptea.sysmgr.transmit.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmInfoChecker;
import com.ralsarex.toptea.sysmgr.transmit.AlarmTransmitter;
import com.ralsarex.toptea.sysmgr.transmit.AlarmTransmitterManager;
import com.ralsarex.toptea.sysmgr.transmit.OutgoingRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.Hibernate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class AlarmTransmitterManagerImpl extends HibernateDaoSupport implements
		Listener, AlarmTransmitterManager {
	/**
	 * Category passed as the first argument to businessLogger.log for each rule change entry
	 * written by this class.
	 */
	private static final String LOG_TYPE = "fm";
	private Log logger = LogFactory.getLog(getClass());

	/** 存放所有继承于AlarmTransmitter的业务处理Bean的引用 */
	private Map transmitters = null;

	/** 存放所有的前转规则 */
	private List rules = new ArrayList(); // 存放前转规则,排序时顺序为priority字段,数字越小,优先级越高

	/** 一级网元根节点的ID */
	public static final String PATH_ROOT = "-1";

	/** 声明对事件中心的依赖 */
	private TopicEventCenter eventCenter;

	/** 引用配置管理模块外观接口 */
	private ConfigManager configManager;

	/** 引用业务日志模块 */
	private BusinessLogger businessLogger;

	/** 声明对告警管理模块对外接口的依赖 */
	private AlarmManager alarmManager;

	/**
	 * 设置业务日志模块
	 */
	public void setBusinessLogger(BusinessLogger _businessLogger) {
		businessLogger = _businessLogger;
	}

	/**
	 * 由spring注入事件中心的依赖
	 * 
	 * @param _eventCenter
	 */
	public void setEventCenter(TopicEventCenter _eventCenter) {
		eventCenter = _eventCenter;
	}

	/**
	 * 设置配置管理模块外观对象
	 * 
	 * @param _manager
	 */
	public void setConfigManager(ConfigManager _manager) {
		configManager = _manager;
	}

	/**
	 * Used only by onEvent, to fetch the alarms named by an SID message.
	 */
	public void setAlarmManager(AlarmManager _alarmManager) {
		alarmManager = _alarmManager;
	}

	/**
	 * 在所有Bean都初始化后,容器调用这个方法,在这个方法中获取Transmitters的引用,并实现监听器接口登记到告警管理模块的事件中心
	 */
	public void init() {
		// Rules and transmitters are prepared before registering, so the first event delivered to
		// onEvent already finds both caches filled.
		loadAllRules();
		getAllTransmitters();

		// 注册监听器
		eventCenter.addListener("alarm", this);
	}

	/**
	 * 获得所有AlarmTransmitter Bean的引用
	 */
	private void getAllTransmitters() {
		// The map is rebuilt from scratch on each call; when two beans report the same unique
		// name, the first one enumerated is kept and each later one only produces a warning, e.g.
		// beans A then B both named "sms" leaves A in the map.
		transmitters = new HashMap();
		AlarmTransmitter transmitter;
		String name, beanName;
		AlarmTransmitter exist;
		Enumeration enumeration = Context.getContext().getAttributeNames(
				AlarmTransmitter.class);
		while (enumeration.hasMoreElements()) {
			beanName = (String) enumeration.nextElement();
			transmitter = (AlarmTransmitter) Context.getContext().getAttribute(
					beanName);
			// The key is the transmitter's own getUniqueName, not its bean name; rules point at
			// this key through getReceiver, and work IDs start with it.
			name = transmitter.getUniqueName();
			if (transmitters.keySet().contains(name)) {
				// 中转器的唯一名重复,不加载其中的一个,并提示用户
				exist = (AlarmTransmitter) transmitters.get(name);
				if (logger.isWarnEnabled()) {
					logger.warn("告警中转器的唯一名重复:"
							+ transmitter.getClass().getName() + "与"
							+ exist.getClass());
				}
			} else {
				transmitters.put(name, transmitter);
			}
		}
	}

	/**
	 * 从数据库中取出所有的前转规则
	 */
	private void loadAllRules() {
		try {
			// loadAll replaces the list reference entirely; on DataAccessException the previous
			// list is kept and the error is only logged.
			rules = getHibernateTemplate()
					.loadAll(
							com.ralsarex.toptea.sysmgr.transmit.OutgoingRule.class);
		} catch (DataAccessException e) {
			logger.error("无法得到所有前转规则", e);
		}
	}

	/**
	 * @see AlarmTransmitterManager#getAllRules()
	 */
	public List getAllRules() {
		// Reloads only when the cache is null or empty, so with an empty rule table the database
		// is queried again on each call, for example once per alarm inside transmit.
		if (rules == null || rules.size() == 0) {
			loadAllRules();
		}
		return rules;
	}

	/**
	 * 根据规则ID获得前转规则
	 * 
	 * @param id
	 * @return OutgoingRule
	 */
	public com.ralsarex.toptea.sysmgr.transmit.OutgoingRule getRule(String id) {
		com.ralsarex.toptea.sysmgr.transmit.OutgoingRule current = null;
		// Linear search by id over the cached list only, without touching the database; returns
		// null when no rule matches.
		Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			current = (com.ralsarex.toptea.sysmgr.transmit.OutgoingRule) iter
					.next();
			if (current.getId().equals(id)) {
				return current;
			}
		}
		return null;
	}

	/**
	 * 增加告警前转规则
	 * 
	 * @param rule
	 */
	public void addRule(com.ralsarex.toptea.sysmgr.transmit.OutgoingRule rule) {
		// The new rule gets a priority one above the current maximum among rules with exactly the
		// same includeMoPaths string, placing it last in that group: existing priorities 0 and 3
		// give 4, and no existing rules give 0.
		List result = getHibernateTemplate().find(
				"select max(rules.priority) from "
						+ com.ralsarex.toptea.sysmgr.transmit.OutgoingRule.class
								.getName()
						+ " as rules where rules.includeMoPaths = ?",
				rule.getIncludeMoPaths(), Hibernate.STRING);
		int current = -1;
		// max over no matching rows yields a single null element, which leaves current at -1.
		if (result.size() > 0 && result.get(0) != null) {
			current = ((Integer) result.get(0)).intValue();
		}
		rule.setPriority(current + 1);
		// The rule is saved before it is added to the cache, so a failing save throws before the
		// cached list changes.
		getHibernateTemplate().save(rule);
		rules.add(rule);
		businessLogger.log(AlarmTransmitterManagerImpl.LOG_TYPE, rule.getId(),
				"增加告警前转规则,id=" + rule.getId() + ",mo_id="
						+ rule.getIncludeMoPaths());
	}

	/**
	 * 删除告警前转规则
	 * 
	 * @param ruleId
	 */
	public void removeRule(String ruleId) {
		OutgoingRule rule;
		// The row is deleted with an HQL query on id; afterwards only the first cached rule with
		// that id is dropped from the list.
		getHibernateTemplate().delete(
				"from "
						+ com.ralsarex.toptea.sysmgr.transmit.OutgoingRule.class
								.getName() + " as rule where rule.id = ?",
				ruleId, Hibernate.STRING);
		Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			rule = (OutgoingRule) iter.next();
			if (rule.getId().equals(ruleId)) {
				iter.remove();
				break;
			}
		}
		businessLogger.log(AlarmTransmitterManagerImpl.LOG_TYPE, ruleId,
				"删除告警前转规则,id=" + ruleId);
	}

	/**
	 * 更新告警前转规则
	 * 
	 */
	public void updateRule(com.ralsarex.toptea.sysmgr.transmit.OutgoingRule rule) {
		// After saveOrUpdate, the cached entry with the same id is replaced by the passed object,
		// which moves it to the end of the list; if no cached entry matches, the rule is stored
		// but not added to the cache.
		getHibernateTemplate().saveOrUpdate(rule);
		Iterator iter = rules.iterator();
		com.ralsarex.toptea.sysmgr.transmit.OutgoingRule exists;
		while (iter.hasNext()) {
			exists = (com.ralsarex.toptea.sysmgr.transmit.OutgoingRule) iter
					.next();
			if (exists.getId().equals(rule.getId())) {
				iter.remove();
				// Adding to the list while iterating is tolerated only because the loop breaks
				// immediately; advancing the iterator afterwards would throw
				// ConcurrentModificationException.
				rules.add(rule);
				break;
			}
		}
		businessLogger.log(AlarmTransmitterManagerImpl.LOG_TYPE, rule.getId(),
				"更新告警前转规则,id=" + rule.getId() + ",mo_id="
						+ rule.getIncludeMoPaths());
	}

	/**
	 * 规则优先级升级
	 * 
	 * @param ruleId
	 */
	public void upgradeRule(String ruleId) {
		// Works on the rules sharing this rule's includeMoPaths, sorted by ascending priority, and
		// swaps priorities with the neighbour just before it: priorities [0, 1, 2] with the rule
		// at index 2 selected give it 1 and give the rule at index 1 the value 2. A rule already
		// at index 0 returns without any write or reload.
		OutgoingRule rule = getRule(ruleId);
		if (null != rule) {
			// This local list shadows the rules field; getRulesByMoId still reads the field.
			List rules = getRulesByMoId(rule.getIncludeMoPaths());
			logger.debug("upgradeRule: rule size == " + rules.size());
			for (int i = 0; i < rules.size(); i++) {

				OutgoingRule currentRule = (OutgoingRule) rules.get(i);
				if (logger.isDebugEnabled()) {
					logger.debug("upgradeRule: idx = " + i + " rule id ="
							+ currentRule.getId());
				}
				if (currentRule.getId().equals(ruleId)) {
					if (i == 0) {
						return;
					} else {
						// 规则要升级的是i-1行的位置
						// i-1行的原priority = i行的新priority
						// i行的原priority = i-1行的新priority
						OutgoingRule prevRule = (OutgoingRule) rules.get(i - 1);
						int currentPriority = currentRule.getPriority();
						int prevPriority = prevRule.getPriority();
						currentRule.setPriority(prevPriority);
						prevRule.setPriority(currentPriority);
						if (logger.isDebugEnabled()) {
							logger.debug("upgradeRule: currentRule="
									+ currentRule.getId() + ",priority="
									+ currentRule.getPriority());
							logger.debug("upgradeRule: prevRule="
									+ prevRule.getId() + ",priority="
									+ prevRule.getPriority());
						}
						// Each updateRule call writes to the database, moves the rule within the
						// cache and writes its own business log entry, in addition to the swap
						// entry logged below.
						updateRule(currentRule);
						updateRule(prevRule);
						businessLogger.log(AlarmTransmitterManagerImpl.LOG_TYPE,
								currentRule.getId(), "提升告警前转规则优先级, id="
										+ rule.getId() + ",mo_id="
										+ rule.getIncludeMoPaths());
						break;
					}
				}
			}
			loadAllRules(); // 由于有可能修改rule的priority，所以重新从数据库加载一次rule到内存
		}
	}

	/**
	 * 规则优先级降级
	 * 
	 * @param ruleId
	 */
	public void degradeRule(String ruleId) {
		// Mirror of upgradeRule: swaps priorities with the next rule in the same sorted group, so
		// [0, 1, 2] with index 0 selected gives it 1 and gives index 1 the value 0; the last rule
		// in the group returns early.
		OutgoingRule rule = getRule(ruleId);
		if (null != rule) {
			List rules = getRulesByMoId(rule.getIncludeMoPaths());
			logger.debug("degradeRule: rule size == " + rules.size());
			for (int i = 0; i < rules.size(); i++) {
				OutgoingRule currentRule = (OutgoingRule) rules.get(i);
				if (logger.isDebugEnabled()) {
					logger.debug("degradeRule: idx = " + i + " rule id ="
							+ currentRule.getId());
				}
				if (currentRule.getId().equals(ruleId)) {
					if (i == rules.size() - 1) {
						return;
					} else {
						// 规则要降级的是i行的位置(即在i+1行位置)
						// i行的原priority = i+1行的新priority
						// i+1行原priority = i行的新priority
						OutgoingRule nextRule = (OutgoingRule) rules.get(i + 1);
						int currentPriority = currentRule.getPriority();
						int nextPriority = nextRule.getPriority();
						currentRule.setPriority(nextPriority);
						nextRule.setPriority(currentPriority);
						if (logger.isDebugEnabled()) {
							logger.debug("degradeRule: currentRule="
									+ currentRule.getId() + ",priority="
									+ currentRule.getPriority());
							logger.debug("degradeRule: nextRule="
									+ nextRule.getId() + ",priority="
									+ nextRule.getPriority());
						}
						updateRule(currentRule);
						updateRule(nextRule);
						businessLogger.log(AlarmTransmitterManagerImpl.LOG_TYPE,
								currentRule.getId(), "降低告警前转规则优先级, id="
										+ rule.getId() + ",mo_id="
										+ rule.getIncludeMoPaths());
						break;
					}
				}
			}
			loadAllRules(); // 由于有可能修改rule的priority，所以重新从数据库加载一次rule到内存
		}
	}

	/**
	 * 根据网元ID,得到所有属于此网元的前转规则
	 * 
	 * @param moId
	 * @return List
	 */
	private List getRulesByMoId(String moId) {
		// Grouping uses exact string equality of includeMoPaths, so rules stored as "12" and
		// "12;13" fall into different groups.
		List ruleList = new ArrayList();
		OutgoingRule rule;
		Iterator iter = rules.iterator();
		while (iter.hasNext()) {
			rule = (OutgoingRule) iter.next();
			if (rule.getIncludeMoPaths().equals(moId)) {
				ruleList.add(rule);
			}
		}
		if (ruleList.size() > 0) {
			// 对指定网元的规则进行按优先级排序，优先级越小越排前。
			Collections.sort(ruleList, new Comparator() {
				public int compare(Object obj1, Object obj2) {
					OutgoingRule rule1 = (OutgoingRule) obj1;
					OutgoingRule rule2 = (OutgoingRule) obj2;
					// Ascending priority; Collections.sort is stable, so rules with equal priority
					// keep their cached-list order.
					return rule1.getPriority() - rule2.getPriority();
				}
			});
		}
		return ruleList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralsarex.toptea.sysmgr.transmit.AlarmTransmitterManager#getTransmitterNames()
	 */
	public String[] getTransmitterNames() {
		// 构造中转器的名称集
		Set transmitterNames = transmitters.keySet();
		// Names come from the map's key set, so their order follows the HashMap and is not fixed.
		return (String[]) transmitterNames.toArray(new String[transmitterNames
				.size()]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralsarex.toptea.sysmgr.transmit.AlarmTransmitterManager#transmit(com
	 * .linkage.toptea.sysmgr.fm.AlarmInfo[])
	 */
	public void transmit(AlarmInfo[] alarms) {
		// Lazily collects transmitters when this is called before init has filled the map.
		if (transmitters == null)
			getAllTransmitters(); // 可能在这个模块加载之后,插入的模板
		// With no transmitters loaded, no rule can be served, so matching is skipped entirely.
		if (transmitters.size() == 0)
			return;
		OutgoingRule rule;
		Map alarm2RuleMap = new HashMap();
		// 找出符合法则的告警列表(只处理尚无工单号的告警)
		for (int i = 0, j = alarms.length; i < j; i++) {
			// Only alarms with a null or empty work ID are considered; an alarm that already
			// carries a work ID is left to update.
			if ((alarms[i].getWorkId() == null)
					|| ((alarms[i].getWorkId() != null) && (alarms[i]
							.getWorkId().length() <= 0))) {
				rule = findValidateRuleByAlarm(alarms[i]);

				if (rule != null) {
					logger.debug("告警id:" + alarms[i].getId() + ",匹配前转规则id:"
							+ rule.getId());

					// The map is keyed by the alarm object and iterated as a HashMap, so alarms
					// are sent in no particular order rather than in array order.
					alarm2RuleMap.put(alarms[i], rule);
				}
			}
		}

		Iterator iter = alarm2RuleMap.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry mapEntry = (Map.Entry) iter.next();
			AlarmInfo transmitAlarm = (AlarmInfo) mapEntry.getKey();
			rule = (OutgoingRule) mapEntry.getValue();

			AlarmTransmitter transmitter;

			// A receiver that names no loaded transmitter yields null here; the call below then
			// fails inside the try and is only logged.
			transmitter = (AlarmTransmitter) transmitters
					.get(rule.getReceiver());

			if (logger.isDebugEnabled()) {
				logger.debug("使用\"" + rule.getReceiver() + "\"中转器前传告警");
				logger.debug("前转规则ID:" + rule.getId());
			}

			try {
				// Each alarm is sent alone together with its rule's parameter; an exception from
				// one transmitter is logged and the loop continues with the next alarm.
				transmitter.transmit(new AlarmInfo[] { transmitAlarm }, rule
						.getParameter());
			} catch (Exception ex) {
				logger.error("中转告警失败", ex);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralsarex.toptea.sysmgr.transmit.AlarmTransmitterManager#update(com.
	 * linkage.toptea.sysmgr.fm.AlarmInfo[])
	 */
	public void update(AlarmInfo[] alarms) {
		// Same lazy collection of transmitters as in transmit.
		if (transmitters == null)
			getAllTransmitters(); // 可能在这个模块加载之后,插入的模板
		if (alarms != null) {
			Iterator iter;
			AlarmTransmitter transmitter;
			for (int i = 0, j = alarms.length; i < j; i++) {
				// Any non-null work ID qualifies here, including an empty one, unlike the test in
				// transmit; each transmitter reports through its return value how many alarms it
				// updated.
				if (alarms[i].getWorkId() != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("============================================");
						logger.debug("discharge_user="
								+ alarms[i].getDischargeUser());
						logger.debug("work_id=" + alarms[i].getWorkId());
						logger.debug("method=" + alarms[i].getMethod());
					}
					iter = transmitters.values().iterator();
					while (iter.hasNext()) {
						transmitter = (AlarmTransmitter) iter.next();
						// Each transmitter gets its own try, so one failure does not keep the
						// alarm from the remaining transmitters.
						try {
							int result = transmitter
									.updateTransmittedAlarm(alarms[i]);
							if (logger.isDebugEnabled()) {
								logger.debug("使用中转器\""
										+ transmitter.getUniqueName()
										+ "\"更新了" + result + "条前传告警");
							}
						} catch (Exception ex) {
							logger.error("使用中转器\""
									+ transmitter.getUniqueName()
									+ "\"更新前传告警失败", ex);
						}
					}
				}
			}
		}
	}

	/**
	 * @param workId 以"中转器名:"开头的工单号
	 * @return String
	 */
	public String getWorkStatus(String workId) {
		String transmitterName;
		AlarmTransmitter transmitter;
		// The work ID must begin with "transmitterName:"; p is -1 without a colon and 0 with a
		// leading colon, both rejected. For "sms:123", p is 3, the lookup name is "sms", and the
		// full work ID is passed on.
		int p = workId.indexOf(':');
		if (p <= 0) {
			logger.warn("无法得到中装器:workId=" + workId);
			return "";
		}
		transmitterName = workId.substring(0, p);
		transmitter = (AlarmTransmitter) transmitters.get(transmitterName);
		if (transmitter == null)
			return "";
		return transmitter.getWorkStatus(workId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralsarex.toptea.sysmgr.transmit.AlarmTransmitterManager#
	 * getWorkToPerson(java.lang.String)
	 */
	public String getWorkToPerson(String workId) {
		// Same parsing and empty-string fallbacks as getWorkStatus, but asks the transmitter for
		// the assigned person.
		String transmitterName;
		AlarmTransmitter transmitter;
		int p = workId.indexOf(':');
		if (p <= 0) {
			logger.warn("无法得到中装器:workId=" + workId);
			return "";
		}
		transmitterName = workId.substring(0, p);
		transmitter = (AlarmTransmitter) transmitters.get(transmitterName);
		if (transmitter == null)
			return "";
		return transmitter.getWorkToPerson(workId);
	}

	/**
	 * 根据告警信息找到满足条件的告警前转规则
	 * 
	 * @param alarm
	 * @return com.ralsarex.toptea.sysmgr.transmit.OutgoingRule
	 */
	private com.ralsarex.toptea.sysmgr.transmit.OutgoingRule findValidateRuleByAlarm(
			AlarmInfo alarm) {
		// Scans every cached rule, keeps those whose checker passes and whose grade list contains
		// the alarm's current grade, and returns the single best match, or null when none matches.
		com.ralsarex.toptea.sysmgr.transmit.OutgoingRule returnValue = null;

		List allRules = this.getAllRules();
		for (int i = 0; i < allRules.size(); i++) {
			com.ralsarex.toptea.sysmgr.transmit.OutgoingRule rule = (com.ralsarex.toptea.sysmgr.transmit.OutgoingRule) allRules
					.get(i);

			// Include and exclude values are converted from ";"-separated IDs to dot paths before
			// being handed to the checker; a new checker is built for each rule on each alarm.
			AlarmInfoChecker checker = new AlarmInfoChecker(rule.getSource(),
					rule.getCode(), rule.getContent(), null, null,
					-99, rule
							.getMoState(),
					_getPathsByMoIds(rule.getIncludeMoPaths()),
					_getPathsByMoIds(rule.getExcludeMoPaths()), rule
							.getMetaTypes(), rule.getBeginHour(), rule
							.getEndHour());
			if (validate(checker, alarm)
					&& validateGrades(rule.getGrades(), alarm.getCurrentGrade())) {
				// 规则优先级算法:
				// 如果当前找到的符合的告警前转规则和上一次找到的告警前转规则的网元ID是同一个时,比较两个规则的priorty字段的大小
				// 如果当前找到的符合的告警前转规则和上一次找到的告警前转规则的网元ID不是同一个时,比较两个规则的网元ID,从网元路径上
				// 深度较深的规则优先级为高
				if (returnValue == null) { // 如果是第一次,直接返回
					returnValue = rule;
				} else { // 如果不是第一次,则需要进行优先级进行判断
					// Same includeMoPaths: the lower priority number wins, so priorities 2 then 1
					// end with the rule at 1. Otherwise the rule whose resolved path string is
					// longer wins.
					if (rule.getIncludeMoPaths().equals(
							returnValue.getIncludeMoPaths())) { // 如果网元相同
						// 找出priporty较小的返回
						if (rule.getPriority() < returnValue.getPriority()) {
							returnValue = rule;
						}
					} else {
						// 网元不同的处理方法
						String rulePath = "";
						String returnPath = "";

						// 告警前转规则rule中保存的网元id有可能是id,也有可能是dotPath
						if (configManager.findMoById(rule.getIncludeMoPaths()) != null) {
							rulePath = configManager.findMoById(
									rule.getIncludeMoPaths()).getDotPath();
						} else {
							rulePath = rule.getIncludeMoPaths();
						}

						if (configManager.findMoById(returnValue
								.getIncludeMoPaths()) != null) {
							returnPath = configManager.findMoById(
									returnValue.getIncludeMoPaths())
									.getDotPath();
						} else {
							returnPath = returnValue.getIncludeMoPaths();
						}

						// Path string length stands in for depth; a path of 7 characters beats one
						// of 5, and equal lengths keep the rule found earlier.
						if (rulePath.length() > returnPath.length()) {
							returnValue = rule;
						}
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * 将以";"分隔的网元ID串转换为网元路径数组
	 * 
	 * @param moIdStr
	 * @return 网元路径数组,没有有效路径时为null
	 */
	private String[] _getPathsByMoIds(String moIdStr) {
		// Returns null for a null or empty input and also when no piece resolves to a non-empty
		// path.
		if (moIdStr == null || moIdStr.length() == 0) {
			return null;
		}
		String[] moIds = moIdStr.split(";");
		// A HashSet collapses duplicates and drops order, e.g. "3;3;-1" yields two paths: the path
		// for 3 and "-1".
		Set set = new HashSet();
		String path = null;
		for (int i = 0; i < moIds.length; i++) {
			path = _getPathByMoId(moIds[i]);
			if (path != null && path.length() > 0) {
				set.add(path);
			}
		}
		if (set.size() == 0) {
			return null;
		}
		String[] moPaths = new String[set.size()];
		set.toArray(moPaths);
		return moPaths;
	}

	/**
	 * 根据网元ID得到网元路径,找不到网元时返回原ID
	 * 
	 * @param moId
	 * @return 网元路径
	 */
	private String _getPathByMoId(String moId) {
		if (moId == null || moId.length() == 0) {
			return null;
		}
		// The root ID is returned as is, without a configuration lookup.
		if (PATH_ROOT.equals(moId)) {
			return PATH_ROOT;
		}
		MoInfo mo = configManager.findMoById(moId);
		// An ID that findMoById cannot resolve is kept unchanged as its own path.
		return mo != null ? mo.getDotPath() : moId;
	}

	/**
	 * 验证符合条件规则
	 * 
	 * @param checker
	 * @param info
	 * @return boolean
	 */
	private boolean validate(AlarmInfoChecker checker, AlarmInfo info) {
		// The alarm's managed object is looked up on each call and may be null when passed to the
		// checker.
		MoInfo moInfo = configManager.findMoById(info.getMoId());
		return checker.pass(info, moInfo);
	}

	/**
	 * 验证告警级别是否符合要求
	 * 
	 * @param grades
	 * @param alarmGrade
	 * @return boolean
	 */
	private boolean validateGrades(String grades, int alarmGrade) {
		// Grades are ";"-separated integers: "1;3" accepts grade 3 but not 2. A non-numeric entry
		// throws NumberFormatException, which is not caught in findValidateRuleByAlarm or
		// transmit.
		String[] gradeArray = grades.split(";");
		int grade;
		for (int i = 0; i < gradeArray.length; i++) {
			grade = Integer.parseInt(gradeArray[i]);
			if (grade == alarmGrade)
				return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#getId()
	 */
	public String getId() {
		// The listener identity is the concrete class name.
		return this.getClass().getName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#onEvent(java.util.EventObject)
	 */
	public void onEvent(EventObject event) {
		AlarmEventObject alarmEvent = (AlarmEventObject) event;
		AlarmInfo[] alarms;
		Object recvMsg;
		
		// Types 0 and 2 are sent through transmit, types 1 and 3 through update, and any other
		// type is ignored.
		if (alarmEvent.getType() == 0) { // ADD
			logger.debug("接收ADD事件");
			alarms = (AlarmInfo[]) alarmEvent.getMessage();
			transmit(alarms);
		} else if (alarmEvent.getType() == 2) { // UPDATE
			logger.debug("接受UPDATE事件");
			alarms = (AlarmInfo[]) alarmEvent.getMessage();
			transmit(alarms);
		} else if (alarmEvent.getType() == 3
				|| alarmEvent.getType() == 1) { // MORE 或 REMOVE
			logger.debug("接收MORE,REMOVE事件");
			recvMsg = alarmEvent.getMessage();
			// A String message is an SID for a batch change: the matching alarms, history
			// included, are fetched with length Integer.MAX_VALUE so the whole batch is returned
			// before updating.
			if (recvMsg instanceof String) {
				// 实现批量变更，把变更的告警SID传过来，通过alarmManager查询，传到前转器进行更新处理。
				String sid = (String) recvMsg;
				AlarmFilterInfo filterInfo = new AlarmFilterInfo();
				filterInfo.setHistory(true);
				filterInfo.setSid(sid);
				filterInfo.setLength(new Integer(Integer.MAX_VALUE));
				AlarmInfo[] actualAlarms = alarmManager.fecthAlarm(filterInfo);
				update(actualAlarms);
			} else {
				alarms = (AlarmInfo[]) alarmEvent.getMessage();
				update(alarms);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#accepts(java.util.EventObject)
	 */
	public boolean accepts(EventObject event) {
		// Returns true only for an AlarmEventObject whose isDoTransmit flag is set; any other
		// event type gives false.
		if (event instanceof AlarmEventObject) {
			AlarmEventObject alarmEvent = (AlarmEventObject) event;
			boolean isDoTransmit = alarmEvent.isDoTransmit();
			if (!isDoTransmit) {
				logger.debug("[isDoTransmit] : " + isDoTransmit);
			}
			return isDoTransmit;
		}
		return false;
	}

	/**
	 * 得到所有的前传器的自定义参数
	 * 
	 * @return Map
	 */
	public Map getAllCustomParameter() {
		// Maps each transmitter's unique name to its custom parameter, skipping transmitters whose
		// parameter is null; both branches return this map, possibly empty.
		Map cfMap = new HashMap();
		AlarmTransmitter transmitter;
		if (transmitters == null) {
			getAllTransmitters(); // 可能在这个模块加载之后,插入的模板
		}
		if (transmitters != null) {
			Iterator iter = transmitters.values().iterator();
			while (iter.hasNext()) {
				transmitter = (AlarmTransmitter) iter.next();
				if (transmitter.getCustParameter() != null) { // custParameter内容不为空
					cfMap.put(transmitter.getUniqueName(), transmitter
							.getCustParameter());
				}
			}
			return cfMap;
		} else {
			return cfMap;
		}

	}
}
