/*
 * Keeps in-memory caches of action types, execution rules and triggers read through Hibernate, and
 * turns performance, object-update, alarm and action-map events into stored ActionInfo records
 * that run a type's script. init starts the Entrance queue thread, loads the caches, queues stored
 * active actions and then registers the event listeners. Events go to testEvent, which matches
 * triggers from typeTriggers (keyed by object type) or alarmTriggers against the rules that
 * triggerToRule lists for each trigger id; createAction then saves each action and queues it.
 * Entrance hands each queued action to the thread pool, where its script runs and updateAction
 * records status, clears singleton marks and fires status-change events. Admin calls, event
 * threads and worker threads share the caches: allRules must stay in step with triggerToRule, and
 * allTriggers with typeTriggers and alarmTriggers.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.domain.UserInfo;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionException;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteException;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteRule;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionInfo;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionInfoFilter;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionManager;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMapEvent;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMetadata;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionRuleFilter;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionTriggerInfo;
import com.ralsarex.toptea.sysmgr.actionmgmt.Constants;
import com.ralsarex.toptea.sysmgr.actionmgmt.IActionEventCenter;
import com.ralsarex.toptea.sysmgr.actionmgmt.ITrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.Utils;
import com.ralsarex.toptea.sysmgr.actionmgmt.script.ScriptContext;
import com.ralsarex.toptea.sysmgr.actionmgmt.script.TriggerScriptContext;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.pm.PerformanceEvent;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.sql.DataSource;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.expression.Expression;
import net.sf.hibernate.expression.Order;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.HibernateCallback;
import org.springframework.orm.hibernate.HibernateTemplate;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * 动作管理器接口，提供动作管理
 */
public class ActionManagerImpl extends HibernateDaoSupport implements ActionManager {

	/**
	 * Action types keyed by id, filled by loadMetadata and kept current by the add, update and
	 * remove methods; the synchronized wrapper locks each single map call, so worker threads
	 * reading types never see a put half done.
	 */
	private Map allMetadata = Collections.synchronizedMap(new HashMap());

	/**
	 * 缓存所有的规则:(key,id;value,rule)
	 */
	private Map allRules = new HashMap();

	/**
	 * 缓存(key,triggerId;value,List(rule))，多个触发器可以绑定一个规则
	 */
	private Map triggerToRule = new HashMap();

	/**
	 * 缓存所有的动作触发器(key,id;value,trigger)
	 */
	private Map allTriggers = Collections.synchronizedMap(new HashMap());

	private DataSource source;

	/**
	 * 设置数据源
	 * @param source
	 */
	@SuppressWarnings("unused")
	public void setSource(DataSource source) {
		this.source = source;
	}

	/**
	 * 存放所有告警触发器的容器
	 */
	public static Map alarmTriggers = Collections.synchronizedMap(new HashMap());

	/**
	 * 存放绑定配置或性能类型对象的触发器的容器，(key 对象类型，value 对应的所有触发器)
	 */
	public static Map typeTriggers = new HashMap();

	/**
	 * 日志
	 */
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * 业务日志记录器
	 */
	private BusinessLogger businessLogger;

	/**
	 * 主题事件中心控件
	 */
	private TopicEventCenter topicEventCenter;

	/**
	 * 动作事件中心
	 */
	private IActionEventCenter actionEventCenter;

	/**
	 * 配置管理器控件
	 */
	private ConfigManager configManager;

	/**
	 * 脚本引擎
	 */
	private ScriptContext scriptContext;

	/**
	 * 动作处理线程入口
	 */
	private Entrance scriptEnter;

	/**
	 * 线程池
	 */
	private ThreadPool threadPool;

	/** 缓存规则内容为"规则ID@对象ID" */
	private Set singletonCache = Collections.synchronizedSet(new HashSet());
	/**
	 * Category passed as the first argument of every businessLogger.log call in this class, so all
	 * audit entries written here share one log type.
	 */
	public final static String LOG_TYPE = "actionmgmt";

	/**
	 * 设置业务日志
	 * @param businessLogger 业务日志
	 */

	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}

	/**
	 * 设置主题事件中心
	 * @param topicEventCenter the topicEventCenter to set
	 */
	public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
		this.topicEventCenter = topicEventCenter;
	}

	/**
	 * 设置动作事件中心
	 * @param actionEventCenter 动作事件中心
	 */
	public void setActionEventCenter(IActionEventCenter actionEventCenter) {
		this.actionEventCenter = actionEventCenter;
	}

	/**
	 * 设置配置管理器
	 * @param configManager the configManager to set
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * 设置脚本引擎
	 * @param scriptContext
	 */
	public void setScriptContext(ScriptContext scriptContext) {
		this.scriptContext = scriptContext;
	}

	/**
	 * 设置线程池
	 * @param threadPool
	 */

	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * Runs a trigger's own script for the matched object in check; a performance or config match
	 * creates actions only when this returns true, so it must be injected before any event reaches
	 * check.
	 */
	private TriggerScriptContext triggerScriptContext = null;

	/**
	 * 设置触发器脚本组件
	 * @param _triggerScriptContext 触发器脚本组件
	 */
	public void setTriggerScriptContext(TriggerScriptContext _triggerScriptContext) {
		this.triggerScriptContext = _triggerScriptContext;
	}

	/**
	 * 初始化：启动动作处理线程，加载动作类型、规则、触发器和活跃动作，并注册事件监听器
	 */

	public void init() throws ActionException {
		try {
			// The queue consumer must exist before anything calls addInstance: loadActiveAction
			// below and every event listener push actions into it.
			this.scriptEnter = new Entrance();
			// runAction blocks on the Entrance monitor while the queue is empty, so starting it
			// early costs nothing and keeps init from waiting.
			new Thread(this.scriptEnter).start();

			// Types and rules load first because testEvent reads triggerToRule and the worker
			// threads read allMetadata as soon as listeners and queued actions exist.
			this.loadMetadata();
			this.loadRules();

			// This background thread fills allTriggers and also the typeTriggers and alarmTriggers
			// indexes that event matching reads; until it has indexed a stored trigger, no event
			// can match that trigger.
			new LoadTriggersThread().start();

			// Rebuilds allTriggers synchronously, so the findTrigger methods see the stored
			// triggers once init returns, even while the background thread is still working.
			this.loadTriggers();

			// Actions still active from earlier runs go back into the queue before listeners are
			// added, so they run ahead of actions made by new events.
			this.loadActiveAction();
			// Listeners come last, after every cache the event path reads has been loaded.
			this.createListeners();
		} catch (Exception e) {
			// A failure in any step above is logged and rethrown wrapped; threads already started
			// by this point keep running.
			logger.error("\u52a8\u4f5c\u7ba1\u7406\u521d\u59cb\u5316\u52a0\u8f7d\u5931\u8d25\uff01", e);
			throw new ActionException("\u52a8\u4f5c\u7ba1\u7406\u521d\u59cb\u5316\u52a0\u8f7d\u5931\u8d25\uff01", e);
		}
	}

	/**
	 * Builds each stored trigger by reflection: the class name comes from the trigger's define XML
	 * and the class must have a public constructor taking ActionTriggerInfo. Performance and
	 * config triggers are grouped under their bind key in typeTriggers; alarm and custom event
	 * triggers go into alarmTriggers by id. The first exception ends the whole loop, so triggers
	 * after a bad one stay unindexed, and the error is only logged.
	 */
	class LoadTriggersThread extends Thread {
		public void run() {
			try {
				// One query reads every stored trigger row; the loop below runs on this thread,
				// not on the one that called init.
				List allTriggersList = getHibernateTemplate().find("from " + ActionTriggerInfo.class.getName());
				for (int i = 0; i < allTriggersList.size(); i++) {
					ActionTriggerInfo tInfo = (ActionTriggerInfo) allTriggersList.get(i);
					String className = Utils.getTriggerClassName(tInfo.getDefineXml());
					Class clazz = Class.forName(className);
					Constructor cons = clazz.getConstructor(new Class[] { ActionTriggerInfo.class });
					Object[] args = { tInfo };
					ITrigger t = (ITrigger) cons.newInstance(args);
					//这里的XMLString只是为了触发异常，我们认为的触发器解释异常在此
					t.xmlStr();
					allTriggers.put(t.getId(), t);

					// Two performance triggers with the same bind key, say "T", end up in one list
					// under typeTriggers["T"], which check scans for every event on an object of
					// that type.
					if (t instanceof PerformanceTrigger || t instanceof ConfigTrigger) {
						String key = t.getTriggerBind();
						List items = (List) typeTriggers.get(key);
						if (items == null)
							items = new ArrayList();
						items.add(t);
						// The put also covers the first trigger for a key, when the list was just
						// created and is not yet in the map.
						typeTriggers.put(key, items);
					} else if (t instanceof AlarmTrigger || t instanceof CustomEventTrigger) {
						alarmTriggers.put(t.getId(), t);
					}
				}
			} catch (Exception e) {
				logger.error("\u52a0\u8f7d\u89e6\u53d1\u5668\u5931\u8d25", e);
			}
		}
	}

	/**
	 * 从数据库中加载所有动作类型
	 * @throws ActionException
	 */
	private void loadMetadata() throws ActionException {
		// Replaces the whole action type cache with the stored rows; each row's id is its key.
		if (logger.isDebugEnabled())
			logger.debug("\u52a0\u8f7d\u6240\u6709\u52a8\u4f5c\u7c7b\u578b");
		try {
			List allMetadataList = getHibernateTemplate().find("from " + ActionMetadata.class.getName());
			// The query runs before the clear, so when it throws the cache keeps its old contents
			// and the error reaches init as an ActionException.
			this.allMetadata.clear();
			ActionMetadata actionMetadata = null;
			for (Iterator iter = allMetadataList.iterator(); iter.hasNext();) {
				actionMetadata = (ActionMetadata) iter.next();
				this.allMetadata.put(actionMetadata.getId(), actionMetadata);
			}

		} catch (DataAccessException e) {
			logger.error("Cant load all data of " + ActionMetadata.class.getName(), e);
			throw new ActionException("\u52a0\u8f7d\u52a8\u4f5c\u7c7b\u578b\u5931\u8d25", e);
		}
	}

	/**
	 * 加载活跃的动作实例，并加入执行队列
	 */
	@SuppressWarnings("unchecked")
	private void loadActiveAction() {
		if (logger.isDebugEnabled()) {
			logger.debug("\u52a0\u8f7d\u6d3b\u8dc3\u52a8\u4f5c\u5b9e\u4f8b");
		}
		try {
			ActionInfoFilter filter = new ActionInfoFilter();
			filter.setActive(true);
			// An active filter selects actions whose status code is 3 or lower, ordered newest
			// first by findAction.
			List activeList = this.findAction(filter);

			if (logger.isDebugEnabled()) {
				logger.debug("\u52a0\u8f7d\u52a8\u4f5c\u5b9e\u4f8b\u6570\u91cf:" + activeList.size());
			}
			if (activeList.size() > 0) {
				// Rows are removed through the iterator, the only way to drop list elements while
				// looping over them without a ConcurrentModificationException.
				for (Iterator iter = activeList.iterator(); iter.hasNext();) {
					ActionInfo a = (ActionInfo) iter.next();
					if (a.getStatusCode() == Constants.ACTION_STATUS_CONFIRM) { //不处理需要人工确认的动作
						iter.remove();
					}
				}
				// Checked again because every loaded action may have been removed as waiting for
				// confirmation, leaving nothing to queue.
				if (activeList.size() > 0)
					this.scriptEnter.addInstance(activeList);
			}
		} catch (DataAccessException e) {
			// Errors here are only logged, so init goes on to register listeners even when the
			// stored active actions could not be queued.
			logger.error("\u6570\u636e\u5e93\u64cd\u4f5c\u5931\u8d25", e);
		} catch (Exception e) {
			logger.error("\u52a0\u8f7d\u52a8\u4f5c\u5931\u8d25", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadTriggers() throws ActionException {
		if (logger.isDebugEnabled())
			logger.debug("\u52a0\u8f7d\u6240\u6709\u89e6\u53d1\u5668");
		try {
			List allTriggersList = getHibernateTemplate().find("from " + ActionTriggerInfo.class.getName());
			// Locks the synchronized map's own monitor, so other threads' single calls on
			// allTriggers wait until the clear and refill are complete.
			synchronized (allTriggers) {
				allTriggers.clear();
				for (int i = 0; i < allTriggersList.size(); i++) {
					ActionTriggerInfo tInfo = (ActionTriggerInfo) allTriggersList.get(i);
					String className = Utils.getTriggerClassName(tInfo.getDefineXml());
					Class clazz = Class.forName(className);
					Constructor cons = clazz.getConstructor(new Class[] { ActionTriggerInfo.class });
					Object[] args = { tInfo };
					ITrigger t = (ITrigger) cons.newInstance(args);
					allTriggers.put(t.getId(), t);

				}
			}
		} catch (DataAccessException e) {
			logger.error("\u6570\u636e\u5e93\u64cd\u4f5c\u5931\u8d25", e);
			throw new ActionException("\u6570\u636e\u5e93\u64cd\u4f5c\u5931\u8d25", e);
		} catch (Exception e) {
			logger.error("\u52a0\u8f7d\u89e6\u53d1\u5668\u5931\u8d25", e);
			throw new ActionException("\u52a0\u8f7d\u89e6\u53d1\u5668\u5931\u8d25", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadRules() throws ActionException {
		if (logger.isDebugEnabled())
			logger.debug("\u52a0\u8f7d\u6240\u6709\u89c4\u5219");
		try {
			List allRulesList = getHibernateTemplate().find("from " + ActionExecuteRule.class.getName());
			// Uses the same lock as addActionRule and updateActionRule, so their edits to
			// triggerToRule cannot interleave with this rebuild.
			synchronized (this) {
				this.allRules.clear();
				this.triggerToRule.clear();
				for (int i = 0; i < allRulesList.size(); i++) {
					ActionExecuteRule rule = (ActionExecuteRule) allRulesList.get(i);
					this.allRules.put(rule.getId(), rule);
					List l = null;
					// Groups rules by trigger id: rules r1 and r2 both on trigger "T" give
					// triggerToRule["T"] = [r1, r2], in the order the query returned them.
					if (this.triggerToRule.containsKey(rule.getTriggerId())) {
						l = (List) this.triggerToRule.get(rule.getTriggerId());
						l.add(rule);
					} else {
						l = new ArrayList();
						l.add(rule);
					}
					this.triggerToRule.put(rule.getTriggerId(), l);
				}
			}
		} catch (DataAccessException e) {
			logger.error("\u6570\u636e\u5e93\u64cd\u4f5c\u5931\u8d25", e);
			throw new ActionException("\u6570\u636e\u5e93\u64cd\u4f5c\u5931\u8d25", e);
		} catch (Exception e) {
			logger.error("\u52a0\u8f7d\u89c4\u5219\u5931\u8d25", e);
			throw new ActionException("\u52a0\u8f7d\u89c4\u5219\u5931\u8d25", e);
		}
	}

	/**
	 * 添加动作类型
	 * @param metadataInfo 元数据对象
	 */
	public void addActionMetadata(ActionMetadata metadataInfo) {
		// The row is saved before the cache is touched, so a failed save leaves the cache
		// unchanged and the exception reaches the caller.
		getHibernateTemplate().save(metadataInfo);
		allMetadata.put(metadataInfo.getId(), metadataInfo);
		businessLogger.log(LOG_TYPE, metadataInfo.getId(), "\u65b0\u589e\u4e00\u6761\u52a8\u4f5c\u7c7b\u578b:" + metadataInfo.getCaption());
	}

	/**
	 * 添加动作规则
	 * @param actionRule 动作规则
	 */
	@SuppressWarnings("unchecked")
	public void addActionRule(ActionExecuteRule actionRule) {
		// A null rule is ignored without persisting or logging anything.
		if (actionRule == null) {
			return;
		}
		// Saving first means a database failure propagates before either cache changes.
		this.getHibernateTemplate().save(actionRule);
		this.allRules.put(actionRule.getId(), actionRule);
		synchronized (this) {
			// Appends the rule to its trigger's list, creating the list when the trigger has no
			// rules yet, so testEvent and check start testing the rule on the next event.
			List list = (List) this.triggerToRule.get(actionRule.getTriggerId());
			if (list == null)
				list = new ArrayList();
			list.add(actionRule);
			this.triggerToRule.put(actionRule.getTriggerId(), list);
		}
		businessLogger.log(LOG_TYPE, actionRule.getId(), "\u65b0\u589e\u4e00\u6761\u52a8\u4f5c\u89c4\u5219:" + actionRule.getCaption());
	}

	/**
	 * 按id查询动作规则
	 * @param id 动作规则编号
	 * @return ActionExecuteRule 返回动作规则对象
	 */
	public ActionExecuteRule findRuleById(String id) {
		// Served from the cache only; an id that is not cached returns null without a query.
		return (ActionExecuteRule) this.allRules.get(id);
	}

	/**
	 * 过滤查找动作规则
	 * @param filter 过滤器
	 * @return List 返回匹配的动作规则
	 */
	@SuppressWarnings("unchecked")
	public List findActionRuleByFilter(final ActionRuleFilter filter) {
		// Each filled field of the filter adds one AND condition to a Criteria over stored rules;
		// a null filter adds none and lists every rule. A database failure is logged and gives
		// null rather than an empty list.
		try {
			return getHibernateTemplate().executeFind(new HibernateCallback() {
				public Object doInHibernate(Session session) throws HibernateException, SQLException {
					Criteria criteria = session.createCriteria(ActionExecuteRule.class);
					if (filter != null) {
						if (filter.getId() != null && filter.getId().length() > 0) {
							criteria.add(Expression.eq("id", filter.getId()));
						}
						if (filter.getCaption() != null && filter.getCaption().length() > 0) {
							criteria.add(Expression.like("caption", "%" + filter.getCaption() + "%"));
						}
						if (filter.getMetadata() != null && filter.getMetadata().length() > 0) {
							criteria.add(Expression.eq("metadata", filter.getMetadata()));
						}
						if (filter.getBindObjectType() != null) {
							criteria.add(Expression.eq("bindObjectType", filter.getBindObjectType()));
						}
						if (filter.getBindObjectId() != null && filter.getBindObjectId().length() > 0) {
							criteria.add(Expression.eq("bindObjectId", filter.getBindObjectId()));
						}
						if (filter.getManualConfirm() != null) {
							criteria.add(Expression.eq("manualConfirm", filter.getManualConfirm()));
						}
						if (filter.getSingleton() != null) {
							criteria.add(Expression.eq("singleton", filter.getSingleton()));
						}
						if (filter.getTriggerId() != null && filter.getTriggerId().length() > 0) {
							criteria.add(Expression.eq("triggerId", filter.getTriggerId()));
						}
						if (filter.getEnable() != null) {
							criteria.add(Expression.eq("enable", filter.getEnable()));
						}
						if (filter.getFiltertype() != null) {
							// Uses less-or-equal, so a filter value of 0 returns rules with
							// filtertype -1 and 0 but not 1.
							criteria.add(Expression.le("filtertype", filter.getFiltertype()));
						}
						if (filter.getMos() != null && filter.getMos().length() > 0) {
							// mos为逗号分隔的对象列表，匹配其中任意位置
							criteria.add(Expression.or(Expression.eq("mos", filter.getMos()),
									Expression.or(Expression.like("mos", filter.getMos() + ",%"),
											Expression.or(Expression.like("mos", "%," + filter.getMos()),
													Expression.like("mos", "%," + filter.getMos() + ",%")))));
						}
						// Matches the path itself or any dotted descendant: "a.b" matches "a.b"
						// and "a.b.c" but not "a.bc".
						if (filter.getPath() != null && filter.getPath().length() > 0) {
							criteria.add(Expression.or(Expression.eq("path", filter.getPath()),
									Expression.like("path", filter.getPath() + ".%")));
						}
					}
					return criteria.list();
				}
			});
		} catch (DataAccessException e) {
			logger.error("\u65e0\u6cd5\u67e5\u627e\u7b26\u5408\u6761\u4ef6\u7684\u5bf9\u8c61\u52a8\u4f5c\u5b9e\u4f8b", e);
		}
		// Reached only after a DataAccessException; callers must handle null.
		return null;
	}

	/**
	 * 查询指定对象是否绑定该规则
	 * @param moOrMeta 类型（false，表示根据类型查找；true，表示根据对象查找）
	 * @param bindObjectId 对象id
	 * @param rule 规则
	 * @return boolean true，表示绑定；false，表示没有绑定
	 */
	public boolean isBindActionRule(boolean moOrMeta, String bindObjectId, ActionExecuteRule rule) {
		// With moOrMeta true, checks whether object bindObjectId falls under the rule: for a
		// type-bound rule the mos and path filters are applied first and the object's type is then
		// tested against the rule's bound type; for an object-bound rule the ids are compared.
		// With moOrMeta false, bindObjectId is taken as a type and tested against the rule's bound
		// type only.
		int filtertype = rule.getFiltertype();
		String path = rule.getPath();
		String mos = rule.getMos();
		int type = rule.getBindObjectType();
		String bindId = rule.getBindObjectId();
		MoInfo mo = configManager.findMoById(bindObjectId);
		String bindObjectPath = mo != null ? mo.getDotPath() : null;
		if (moOrMeta) {
			if (type == ActionExecuteRule.BIND_MO_METADATA) {
				// Exclude mode: an object listed in mos is rejected outright; otherwise, when a
				// path is set, an object outside that path is rejected when mos is given, and an
				// object inside it is rejected when mos is empty.
				if (filtertype == -1) { //排除
					if (mos != null && !"".equals(mos)) {
						// Wrapping the list in commas makes the test exact per item: mos "a,b"
						// becomes ",a,b," and id "b" is found as ",b," while id "ab" is not.
						String str = "," + mos + ",";
						if (str.indexOf("," + bindObjectId + ",") >= 0) {
							return false;
						} else {
							if (path != null && !"".equals(path)) {
								// Dots on both sides make the path test segment-aligned and
								// position-free: path "x.y" is found in ".r.x.y.z." but not in
								// ".r.x.yz.".
								str = "." + bindObjectPath + ".";
								if (str.indexOf("." + path + ".") < 0) {
									return false;
								}
							}
						}
					} else {
						if (path != null && !"".equals(path)) {
							String str = "." + bindObjectPath + ".";
							if (str.indexOf("." + path + ".") >= 0) {
								return false;
							}
						}
					}
				} else if (filtertype == 1) { //包含
					// Include mode with mos set: membership in the list decides the answer and the
					// type test below is skipped.
					if (mos != null && !"".equals(mos)) {
						String str = "," + mos + ",";
						if (str.indexOf("," + bindObjectId + ",") >= 0) {
							return true;
						} else {
							return false;
						}
					} else {
						// With no mos, an object on the path is accepted at once, without the type
						// test.
						if (path != null && !"".equals(path)) {
							String str = "." + bindObjectPath + ".";
							if (str.indexOf("." + path + ".") >= 0) {
								return true;
							}
						}

						// This second test can only be reached when the first did not return, so
						// with a path set it always returns false; only an empty path falls
						// through to the type test.
						if (path != null && !"".equals(path)) {
							String str = "." + bindObjectPath + ".";
							if (str.indexOf("." + path + ".") < 0) {
								return false;
							}
						}
					}
				}
				// Exclude-mode objects that passed, include-mode rules with neither mos nor path,
				// and rules with other filtertype values are decided by whether the object's type
				// is based on the rule's bound type; an unknown object falls to false.
				if (mo != null) {
					String motype = mo.getType().getType();
					return configManager.isBaseType(bindId, motype);
				}
			} else if (type == ActionExecuteRule.BIND_MO_ID) {
				// An object-bound rule matches only the exact object id it names.
				if (bindObjectId.equals(bindId)) {
					return true;
				}
			}
			return false;
		} else {
			// Type mode: the caller's id is compared as a type against the rule's bound type.
			return configManager.isBaseType(bindId, bindObjectId);
		}

	}

	/**
	 * 获取所有动作规则
	 * @return ActionExecuteRule[] 返回所有动作数组
	 */
	public ActionExecuteRule[] findAllRule() {
		// Copies the cached rules into a new array, so callers can change the array without
		// touching the cache.
		Collection col = this.allRules.values();
		ActionExecuteRule[] rules = new ActionExecuteRule[col.size()];
		col.toArray(rules);
		return rules;
	}

	/**
	 * 获取所有动作类型
	 * @return ActionMetadata[] 返回所有动作类型
	 */
	public ActionMetadata[] findAllMetadata() {
		// toArray on the synchronized map's values view copies under the map's lock.
		Collection col = allMetadata.values();
		ActionMetadata[] allMeta = new ActionMetadata[col.size()];
		col.toArray(allMeta);
		return allMeta;
	}

	/**
	 * 根据动作类型ID获取动作类型
	 * @param id 动作类型ID
	 * @return ActionMetadata 返回动作类型对象
	 */

	public ActionMetadata findMetadataById(String id) {
		return (ActionMetadata) allMetadata.get(id);
	}

	/**
	 * 获取所有触发器
	 * @return ITrigger[] 返回所有触发器数组
	 */
	public ITrigger[] findAllTrigger() {
		Collection col = this.allTriggers.values();
		ITrigger[] allTrigger = new ITrigger[col.size()];
		col.toArray(allTrigger);
		return allTrigger;
	}

	/**
	 * 根据触发器名称查找触发器
	 * @param name 触发器名称
	 * @return List 返回所有触发器列表
	 */
	public List findTriggerByName(String name) {
		// Returns triggers whose caption contains the trimmed name, or null for a null or empty
		// name or when no trigger is cached.
		if (name == null || "".equals(name)) {
			return null;
		}
		List listTrigger = null;
		String triggerName = "";

		ITrigger[] its = findAllTrigger();
		if (its == null || its.length < 1) {
			return null;
		}
		String res = "";
		int num = 0;
		listTrigger = new ArrayList();
		for (int i = 0; i < its.length; i++) {
			triggerName = its[i].getCaption();
			// A manual substring search: for name "ab" and caption "xaby" the window at j=1 equals
			// "ab", so the trigger is added once and the scan of that caption stops.
			for (int j = 0; j < triggerName.length(); j++) {
				num = j + name.trim().length();
				// Stops when the window would run past the caption's end; an empty caption never
				// enters the loop and never matches.
				if (num > triggerName.length())
					break;
				res = triggerName.substring(j, j + name.trim().length());
				if (res.equals(name.trim())) {
					listTrigger.add(its[i]);
					break;
				}
			}
		}

		return listTrigger;
	}

	/**
	 * 根据触发器类名查找触发器
	 * @param type 触发器类名
	 * @return List 返回所有匹配的触发器列表
	 */
	public List findTriggerByType(String type) {

		// Matches by the class name read from each trigger's define XML; gives null rather than an
		// empty list when nothing matches or the type is empty.
		if (type == null || "".equals(type)) {
			return null;
		}
		List list = new ArrayList();

		String className = "";
		String xml = "";

		ITrigger[] its = findAllTrigger();
		for (int i = 0; i < its.length; i++) {
			xml = its[i].getDefineXml();
			// Triggers without a definition cannot name a class and are skipped.
			if (xml == null || xml.equals("")) {
				continue;
			}
			className = Utils.getTriggerClassName(xml);
			if (type.equals(className)) {

				list.add(its[i]);
			}
		}
		if (list.size() > 0)
			return list;
		return null;
	}

	/**
	 * 根据触发器id获取触发器
	 * @param id 触发器id
	 * @return ITrigger 返回触发器
	 */
	public ITrigger findTriggerById(String id) {
		// Cache lookup only; null when the id is unknown.
		return (ITrigger) allTriggers.get(id);
	}

	/**
	 * 添加触发器
	 * @param triggerInfo 添加的触发器对象
	 */
	public void addTrigger(ActionTriggerInfo triggerInfo) throws ActionException {
		// Stamps creator and times, then builds the trigger from its definition before saving, so
		// an unknown class or a definition that xmlStr cannot render throws before any row is
		// written.
		try {
			triggerInfo.setCreator(Utils.fetchUserId());
			triggerInfo.setCreatTime(new Timestamp(System.currentTimeMillis()));
			triggerInfo.setLastModifiedTime(new Timestamp(System.currentTimeMillis()));
			ITrigger t;
			String className = Utils.getTriggerClassName(triggerInfo.getDefineXml());
			Class clazz = Class.forName(className);
			Constructor cons = clazz.getConstructor(new Class[] { ActionTriggerInfo.class });
			Object[] args = { triggerInfo };
			t = (ITrigger) cons.newInstance(args);
			//这里判断解释器是否异常

			t.xmlStr();
			// Only after the row is saved do the in-memory indexes change, so a failed save leaves
			// them as they were.
			this.getHibernateTemplate().save(triggerInfo);

			// Performance and config triggers are indexed by their bind type for event matching.
			// Alarm and custom event triggers are indexed by id.
			if (t instanceof PerformanceTrigger || t instanceof ConfigTrigger) {
				String key = t.getTriggerBind();
				// An existing list is changed in place and stays in the map, so only a newly
				// created list needs to be put.
				boolean isNew = false;
				List its = (List) typeTriggers.get(key);
				if (its == null) {
					isNew = true;
					its = new ArrayList();
				}
				its.add(t);
				if (isNew)
					typeTriggers.put(key, its);
			} else if (t instanceof AlarmTrigger || t instanceof CustomEventTrigger) {
				alarmTriggers.put(t.getId(), t);
			}

			// Also registered in the general cache, which the findTrigger methods and the id
			// lookups read.
			allTriggers.put(t.getId(), t);
			businessLogger.log(LOG_TYPE, triggerInfo.getId(), "\u65b0\u589e\u4e00\u6761\u52a8\u4f5c\u89e6\u53d1\u5668:" + triggerInfo.getCaption());
		} catch (Exception ex) {
			// Every failure, from class loading to the save, reaches the caller as one
			// ActionException.
			throw new ActionException("\u6dfb\u52a0\u89e6\u53d1\u5668\u5931\u8d25", ex);
		}

	}

	/**
	 * 修改触发器
	 * @param triggerInfo ActionTriggerInfo
	 */
	public void updateTrigger(ActionTriggerInfo triggerInfo) throws ActionException {
		if (triggerInfo == null) {
			return;
		}
		try {
			triggerInfo.setLastModifiedTime(new Timestamp(System.currentTimeMillis()));
			// The row is written before the cache check, so a trigger not yet cached is still
			// stored, just not re-indexed.
			this.getHibernateTemplate().saveOrUpdate(triggerInfo);
			ITrigger iTrigger = findTriggerById(triggerInfo.getId());
			// The caches are changed only when the trigger is already cached. The old entry with
			// the same id is removed from every type list, and the trigger is added to the list of
			// its current bind type.
			if (iTrigger != null) {
				// The cached instance keeps its identity and takes the new definition, so maps
				// already holding it see the change without a put.
				iTrigger.setActionTriggerInfo(triggerInfo);
				//这里的XMLString只是为了触发异常，我们认为的触发器解释异常在此
				iTrigger.xmlStr();
				this.getHibernateTemplate().update(triggerInfo);
				businessLogger.log(LOG_TYPE, triggerInfo.getId(), "\u4fee\u6539\u52a8\u4f5c\u89e6\u53d1\u5668:" + triggerInfo.getCaption());
				if (iTrigger instanceof PerformanceTrigger || iTrigger instanceof ConfigTrigger) {
					String key = iTrigger.getTriggerBind();
					// Scans every type list because the trigger's previous bind key is not known
					// here; removing through the values iterator also drops the map entry of a
					// list left empty.
					for (Iterator lists = typeTriggers.values().iterator(); lists.hasNext();) {
						List items = (List) lists.next();
						for (Iterator iterator = items.iterator(); iterator.hasNext();) {
							ITrigger it = (ITrigger) iterator.next();
							if (it.getId().equals(iTrigger.getId()))
								iterator.remove();
						}
						if (items.size() == 0)
							lists.remove();
					}
					// The trigger is then filed under its current bind key, so a changed bind
					// moves it from one type list to another.
					List its = (List) typeTriggers.get(key);
					if (its == null)
						its = new ArrayList();
					its.add(iTrigger);
					typeTriggers.put(key, its);
				} else if (iTrigger instanceof AlarmTrigger) {
					alarmTriggers.put(iTrigger.getId(), iTrigger);
				}
				allTriggers.put(iTrigger.getId(), iTrigger);
			}
		} catch (Exception ex) {
			throw new ActionException("\u4fee\u6539\u89e6\u53d1\u5668\u5931\u8d25", ex);
		}
	}

	/**
	 * 删除触发器
	 * @param id 触发器id
	 */
	public void removeTrigger(String id) throws ActionException {
		if (id == null || "".equals(id)) {
			return;
		}
		try {
			// Looked up before the delete so the audit entry can show the caption; an unknown id
			// logs the id itself.
			ITrigger itr = findTriggerById(id);

			// HQL delete bound to the id as a string parameter; no row matching is not an error.
			this.getHibernateTemplate().delete(
					" from " + ActionTriggerInfo.class.getName() + " as actiontriggerInfo where actiontriggerInfo.id=?",
					id, net.sf.hibernate.Hibernate.STRING);
			// Every type list is scanned for the id, and lists emptied by the removal are dropped
			// through the key iterator.
			for (Iterator it = typeTriggers.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				List items = (List) typeTriggers.get(key);
				for (Iterator it2 = items.iterator(); it2.hasNext();) {
					ITrigger itg = (ITrigger) it2.next();
					if (itg.getId().equals(id)) {
						it2.remove();
					}
				}
				if (items.size() == 0)
					it.remove();
			}
			// Removing from both maps is harmless when the trigger was in only one or in neither.
			allTriggers.remove(id);
			alarmTriggers.remove(id);
			businessLogger.log(LOG_TYPE, id, "\u5220\u9664\u89e6\u53d1\u5668:" + (itr != null ? itr.getCaption() : id));
		} catch (Exception ex) {
			throw new ActionException("\u5220\u9664\u89e6\u53d1\u5668\u5931\u8d25", ex);
		}
	}

	/**
	 * 从数据库中删除动作类型
	 * @param id 动作类型id 
	 */
	public void removeActionMetadata(String id) {
		// Deletes the row, drops the cache entry and logs the caption; any exception, including a
		// caption lookup on an id that was not cached, is only logged at debug level.
		try {
			ActionMetadata actionMetadata = this.findMetadataById(id);
			getHibernateTemplate().delete("from " + ActionMetadata.class.getName() + " as metadata where metadata.id = ?", id, net.sf.hibernate.Hibernate.STRING);
			allMetadata.remove(id);
			businessLogger.log(LOG_TYPE, id, "\u5220\u9664\u52a8\u4f5c\u7c7b\u578b:" + actionMetadata.getCaption());
		} catch (Exception e) {
			logger.debug("\u5220\u9664\u52a8\u4f5c\u7c7b\u578b\u5931\u8d25!", e);
		}

	}

	/**
	 * 删除动作规则
	 */
	@SuppressWarnings("unchecked")
	public int removeActionRule(String id) {
		// Returns the number of rows the HQL delete removed, or 0 when the delete itself failed.
		int count = 0;
		ActionExecuteRule rule = null;
		try {
			rule = this.findRuleById(id);
			count = this.getHibernateTemplate().delete("from " + ActionExecuteRule.class.getName() + " as rule where rule.id = ?", id,
					net.sf.hibernate.Hibernate.STRING);
			this.allRules.remove(id);
			// A new list without the rule replaces the old one instead of editing it, so a thread
			// iterating the old list in testEvent or check finishes on an unchanged view.
			List list = (List) this.triggerToRule.get(rule.getTriggerId());
			List l = new ArrayList();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					ActionExecuteRule aer = (ActionExecuteRule) list.get(i);
					if (!aer.getId().equals(id)) {
						l.add(aer);
					}
				}
			}
			// A trigger left with no rules loses its entry, so event matching skips it at the null
			// check.
			if (l.size() > 0)
				this.triggerToRule.put(rule.getTriggerId(), l);
			else
				this.triggerToRule.remove(rule.getTriggerId());
			businessLogger.log(LOG_TYPE, id, "\u5220\u9664\u52a8\u4f5c\u89c4\u5219:" + rule.getCaption());
		} catch (Exception e) {
			logger.error("\u5220\u9664\u52a8\u4f5c\u89c4\u5219\u5931\u8d25\uff01", e);
		}
		return count;
	}

	/**
	 * 修改动作类型
	 * @param metadataInfo 动作类型对象
	 */
	public void updateActionMetadata(ActionMetadata metadataInfo) {
		// Writes the type and replaces the cached one under the same id; failures are only logged
		// at debug level.
		try {
			getHibernateTemplate().saveOrUpdate(metadataInfo);
			allMetadata.put(metadataInfo.getId(), metadataInfo);
			businessLogger.log(LOG_TYPE, metadataInfo.getId(), "\u4fee\u6539\u52a8\u4f5c\u7c7b\u578b:" + metadataInfo.getCaption());
		} catch (Exception e) {
			logger.debug("\u4fee\u6539\u52a8\u4f5c\u7c7b\u578b\u5931\u8d25", e);
		}
	}

	/**
	 * 修改动作规则
	 * @param actionRule 动作规则对象
	 */
	@SuppressWarnings("unchecked")
	public void updateActionRule(ActionExecuteRule actionRule) {
		// A null rule is ignored.
		if (actionRule == null) {
			return;
		}
		// The old trigger id comes from the cache before it is overwritten; a rule not cached
		// gives "", so it is handled as if it had moved to a new trigger.
		ActionExecuteRule r = (ActionExecuteRule) this.allRules.get(actionRule.getId());
		String oldTrigerId = "";
		if (r != null)
			oldTrigerId = r.getTriggerId();
		// Update runs before any cache change, so a failed update propagates and leaves both
		// caches as they were.
		this.getHibernateTemplate().update(actionRule);
		this.allRules.put(actionRule.getId(), actionRule);
		synchronized (this) {
			// Read before the move below, so it is the new trigger's list as it stood before this
			// rule joined it.
			List list = (List) this.triggerToRule.get(actionRule.getTriggerId());
			// On a trigger change the rule leaves the old trigger's list. Example: moving R from
			// T1 to T2 turns triggerToRule["T1"] from [R, S] into [S], and the entry is removed
			// when nothing remains.
			if (!oldTrigerId.equals(actionRule.getTriggerId())) {
				List oldlist = (List) this.triggerToRule.get(oldTrigerId);
				List newlist = new ArrayList();
				if (oldlist != null && oldlist.size() > 0) {
					for (int i = 0; i < oldlist.size(); i++) {
						ActionExecuteRule oldrule = (ActionExecuteRule) oldlist.get(i);
						if (!oldrule.getId().equals(actionRule.getId())) {
							// Entries are taken fresh from allRules, so the rebuilt list holds the
							// current cached objects rather than copies left over from before.
							newlist.add(this.allRules.get(oldrule.getId()));
						}
					}
				}
				if (newlist != null && newlist.size() > 0)
					this.triggerToRule.put(oldTrigerId, newlist);
				else
					this.triggerToRule.remove(oldTrigerId);
			}
			// The new trigger's list is rebuilt the same way; since allRules already holds
			// actionRule, a rule that stayed on its trigger is swapped for its new version here.
			List l = new ArrayList();
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					ActionExecuteRule rule = (ActionExecuteRule) list.get(i);
					l.add(this.allRules.get(rule.getId()));
				}
				// 规则换到了新的触发器下，新触发器的列表中还没有该规则
				if (!oldTrigerId.equals(actionRule.getTriggerId()))
					l.add(actionRule);
			} else {
				// With no existing list the rule starts a new one: triggerToRule["T2"] = [R].
				l.add(actionRule);
			}
			this.triggerToRule.put(actionRule.getTriggerId(), l);
		}
		businessLogger.log(LOG_TYPE, actionRule.getId(), "\u4fee\u6539\u52a8\u4f5c\u89c4\u5219:" + actionRule.getCaption());

	}

	/**
	 * 人工确认动作状态，是否进行动作
	 * @param instanceId 动作记录的id
	 * @param userId 动作执行的用户
	 * @return ActionInfo 返回动作记录的结果
	 */
	public ActionInfo execActionByManual(String instanceId, String userId) throws ActionException {
		// Moves an action waiting for confirmation to pending under the given user and queues it;
		// a missing action, a status other than confirm, or a missing rule throws before anything
		// changes.
		ActionInfo action = this.findActionById(instanceId);
		if (action == null) {
			throw new ActionExecuteException("\u5b9e\u4f8b\u5df2\u4e0d\u5b58\u5728");
		}
		if (action.getStatusCode() != Constants.ACTION_STATUS_CONFIRM) {
			throw new ActionExecuteException("\u9519\u8bef\u7684\u72b6\u6001:" + action.getStatusCode());
		}
		ActionExecuteRule rule = this.findRuleById(action.getExecuteRuleId());
		if (rule == null) {
			throw new ActionExecuteException("\u89c4\u5219\u5df2\u4e0d\u5b58\u5728");
		}
		User user = new UserInfo();
		user.setId(userId);
		action.setUserId(userId);
		// The pending status is stored and announced before queuing, and addToScriptContext then
		// skips setting pending again; if the update fails the action is not queued.
		action.setStatusCode(Constants.ACTION_STATUS_PENDING);
		action.setStatusDetail("\u52a0\u5165\u961f\u5217");
		try {
			this.updateAction(action);
		} catch (ActionException ex) {
			throw new ActionExecuteException("\u66f4\u65b0\u72b6\u6001\u5931\u8d25", ex);
		}
		this.scriptEnter.addInstance(action);
		businessLogger.log(LOG_TYPE, action.getId(), "\u624b\u5de5\u6267\u884c\u52a8\u4f5c:" + action.getId());
		return action;
	}

	/**
	 * 手工执行规则，绕过规则的自动触发,根据动作规则ID，和绑定对象进行触发。
	 * @param ruleId 动作规则ID
	 * @param moid 绑定对象ID
	 * @param user 人工触发的用户
	 * @return ActionInfo, 返回动作实例
	 */
	@SuppressWarnings("unused")
	public ActionInfo triggerRuleByManual(String ruleId, String moid, User user) throws ActionException {
		// Checks rule, user and type up front, then runs the rule through execRule with no
		// parameters, so the parameters come from the rule's own definition.
		ActionInfo action = null;
		ActionExecuteRule rule = this.findRuleById(ruleId);
		if (rule == null) {
			throw new ActionExecuteException("\u89c4\u5219\u4e0d\u5b58\u5728:" + ruleId);
		}
		if (user == null) {
			throw new ActionExecuteException("\u7528\u6237\u4e0d\u5b58\u5728:" + ruleId);
		}
		ActionMetadata meta = this.findMetadataById(rule.getMetadata());
		if (meta == null) {
			throw new ActionExecuteException("\u7c7b\u578b\u4e0d\u5b58\u5728:" + rule.getMetadata());
		}

		try {
			action = this.execRule(ruleId, moid, null);
			businessLogger.log(LOG_TYPE, ruleId, "\u624b\u5de5\u6267\u884c\u89c4\u5219:" + rule.getCaption());
		} catch (ActionException ex) {
			throw new ActionExecuteException("\u89e6\u53d1\u89c4\u5219\u5931\u8d25");
		}
		return action;
	}

	/**
	 * 触发规则
	 * @param ruleId String规则动作id
	 * @param bindObjId String动作绑定对象id
	 * @param parameters List[String] 参数
	 * @throws ActionExecuteException 
	 */
	private ActionInfo execRule(String ruleId, // 规则id
			String bindObjId, // 对象实例id
			List parameters // 值：参数值
	) throws ActionExecuteException {
		// Builds one action for a rule and object, bypassing triggers. Singleton rules already
		// running on the object and rules whose type is gone are refused with
		// ActionExecuteException.
		ActionExecuteRule rule = findRuleById(ruleId);
		if (rule == null) {
			throw new ActionExecuteException("\u89c4\u5219\u4e0d\u5b58\u5728,RULE_ID:" + ruleId);
		}
		if (this.isActionSingletonExist(rule, bindObjId)) {
			throw new ActionExecuteException("\u89c4\u5219\u4e0d\u5141\u8bb8\u52a8\u4f5c\u5e76\u53d1\u6267\u884c\uff1aRULE_ID=" + ruleId);
		}
		ActionMetadata meta = findMetadataById(rule.getMetadata());
		if (meta == null) {
			throw new ActionExecuteException("\u7c7b\u578b\u4e0d\u5b58\u5728, METADATA=:" + rule.getMetadata());
		}
		ActionInfo action = new ActionInfo();
		action.setId(Utils.createUUID());
		action.setMetadata(meta.getId());
		action.setExecuteRuleId(ruleId);
		action.setUserId(Utils.fetchUserId());
		action.setStartTime(new Timestamp(System.currentTimeMillis()));
		action.setStatusCode(Constants.ACTION_STATUS_INIT);
		action.setStatusDetail("\u521d\u59cb\u5316");
		// Without explicit parameters the rule's parameter XML is parsed and the object's macros
		// are filled in when the object exists; an unknown object keeps the macros as written.
		if (parameters == null) {
			List paramDefine = Utils.parseXmlToParam(rule.getStrParameters());
			MoInfo mo = this.configManager.findMoById(bindObjId);
			try {
				if (mo != null)
					Utils.replaceMoMacro(mo, paramDefine);
			} catch (ActionException ex) {
				throw new ActionExecuteException("\u66ff\u6362\u5bf9\u8c61\u5c5e\u6027\u5b8f\u5931\u8d25" + ruleId);
			}
			action.setParameters(paramDefine);
		} else {
			action.setParameters(parameters);
		}
		action.setBindOjectId(bindObjId);
		// Manual-confirm rules stop here: the action is stored with confirm status and waits for
		// execActionByManual, and no singleton mark is set.
		if (rule.isManualConfirm()) {
			action.setStatusCode(Constants.ACTION_STATUS_CONFIRM);
			action.setEndTime(new Timestamp(System.currentTimeMillis()));
			getHibernateTemplate().save(action);
			return action;
		}
		action.setEndTime(new Timestamp(System.currentTimeMillis()));
		getHibernateTemplate().save(action);
		// The singleton mark ("ruleId@objectId", e.g. "R1@mo7") is set only for actions being
		// queued; updateAction removes it when the action reaches status 5 or higher.
		if (rule.isSingleton())
			this.addActionSingleton(ruleId, bindObjId);
		this.scriptEnter.addInstance(action);
		return action;
	}

	/**
	 * 是否存在单一性的动作
	 * @param rule
	 * @param bindObjId
	 * @return
	 */
	private boolean isActionSingletonExist(ActionExecuteRule rule, String bindObjId) {
		// False for rules that are not singleton and for an empty object id, so neither of those
		// can block an action.
		if (!rule.isSingleton())
			return false;
		if (bindObjId == null || bindObjId.length() == 0)
			return false;
		String mark = rule.getId() + "@" + bindObjId;
		return this.singletonCache.contains(mark);
	}

	/**
	 * 添加单例性动作
	 * @param ruleId
	 * @param bindObjId
	 */
	private void addActionSingleton(String ruleId, String bindObjId) {
		// An empty object id is skipped, matching the check above, which never reports such a
		// mark.
		if (bindObjId == null || bindObjId.length() <= 0)
			return;
		String mark = ruleId + "@" + bindObjId;
		this.singletonCache.add(mark);
	}

	/**
	 * 删除单例性动作
	 * @param ruleId
	 * @param bindObjId
	 */
	private void removeSingleton(String ruleId, String bindObjId) {
		// Removing a mark that is not present has no effect.
		if (bindObjId == null || bindObjId.length() <= 0)
			return;
		String mark = ruleId + "@" + bindObjId;
		this.singletonCache.remove(mark);
	}

	/**
	 * 按域或按实例进行过滤
	 * @param nodeType
	 * 节点类型：0:根结点
	 * 1:MO域
	 * 2:MO实例
	 * @param nodeId 节点ID
	 * @return List 动作实例列表
	 */
	@SuppressWarnings("unchecked")
	public List findActionByNodeId(int nodeType, String nodeId) {
		// A null node id returns null; node type 0 lists every action, 1 and 2 filter by bound
		// object id, and any other type returns null.
		if (nodeId == null) {
			return null;
		}
		List list = null;
		if (nodeType == 0) { //根结点，无过滤条件
			list = findAllAction();
		} else if (nodeType == 1) { //域，按域进行过滤
			ActionInfoFilter filter = new ActionInfoFilter();
			filter.setBindOjectId(nodeId);
			list = this.findAction(filter);
		} else if (nodeType == 2) { //实例，按实例进行过滤
			ActionInfoFilter filter = new ActionInfoFilter();
			filter.setBindOjectId(nodeId);
			list = this.findAction(filter);

		}
		return list;
	}

	/**
	 * 按id查询对象动作实例
	 * @param id 对象动作实例编号
	 * @return ActionInfo 返回动作实例对象
	 */
	public ActionInfo findActionById(String id) {
		// Any exception from load, for example when no row has the id, is logged and gives null.
		if (id == null) {
			return null;
		}
		ActionInfo actionInfo = null;
		try {
			actionInfo = (ActionInfo) getHibernateTemplate().load(ActionInfo.class, id);
		} catch (Exception ex) {
			logger.error("\u65e0\u6cd5\u67e5\u627e\u7b26\u5408\u6761\u4ef6\u7684\u5bf9\u8c61\u52a8\u4f5c\u5b9e\u4f8b", ex);
		}
		return actionInfo;
	}

	/**
	 * 查询动作执行记录总数
	 */
	public Integer getTotalCount(final ActionInfoFilter filter) {
		// Counts actions matching the filter with an HQL count; a null filter or a database
		// failure gives null.
		if (filter == null) {
			return null;
		}
		HibernateTemplate template = getHibernateTemplate();
		try {
			return (Integer) template.execute(new HibernateCallback() {
				public Object doInHibernate(Session session) throws HibernateException, SQLException {
					//处理参数
					Date stb = new Date();
					Date ste = new Date();
					Date etb = new Date();
					Date ete = new Date();
					// A missing bound defaults to one day around the current time; with no times
					// given, only actions whose start and end both fall within the 48 hours around
					// now are counted.
					if (filter.getStartTimeB() == null)
						stb.setTime(new Date().getTime() - 24 * 60 * 60 * 1000);
					else
						stb.setTime(filter.getStartTimeB());
					if (filter.getStartTimeE() == null)
						ste.setTime(new Date().getTime() + 24 * 60 * 60 * 1000);
					else
						ste.setTime(filter.getStartTimeE());
					if (filter.getEndTimeB() == null)
						etb.setTime(new Date().getTime() - 24 * 60 * 60 * 1000);
					else
						etb.setTime(filter.getEndTimeB());
					if (filter.getEndTimeE() == null)
						ete.setTime(new Date().getTime() + 24 * 60 * 60 * 1000);
					else
						ete.setTime(filter.getEndTimeE());
					//查询总数
					Integer num = null;
					StringBuffer buff = new StringBuffer();
					// Four positional parameters, 0 to 3, hold the two time ranges; optional
					// conditions are appended after them.
					buff.append(" select count(*) from ActionInfo a ").append(" where (a.startTime between ? and ?) ").append(" and (a.endTime between ? and ?) ");
					Map map = new HashMap();
					Map m = new HashMap();
					// i tracks the last parameter index in use; each optional condition adds its
					// HQL text and its value in the same order, so with metadata and user set i
					// ends at 5 and their values go to 4 and 5.
					int i = 3;
					if (filter.getMetadata() != null && !"".equals(filter.getMetadata())) {
						buff.append(" and a.metadata = ? ");
						i++;
						map.put((Object) i, (Object) filter.getMetadata());
						m.put((Object) i, (Object) "String");
					}
					if (filter.getUserId() != null && !"".equals(filter.getUserId())) {
						buff.append(" and a.userId = ? ");
						i++;
						map.put((Object) i, (Object) filter.getUserId());
						m.put((Object) i, (Object) "String");
					}
					if (filter.getBindOjectId() != null && !"".equals(filter.getBindOjectId())) {
						buff.append(" and a.bindOjectId = ? ");
						i++;
						map.put((Object) i, (Object) filter.getBindOjectId());
						m.put((Object) i, (Object) "String");
					}
					if (filter.getExecuteRuleId() != null && !"".equals(filter.getExecuteRuleId())) {
						buff.append(" and a.executeRuleId = ? ");
						i++;
						map.put((Object) i, (Object) filter.getExecuteRuleId());
						m.put((Object) i, (Object) "String");
					}
					if (filter.getStatusCodes() != null) {
						buff.append(" and a.statusCode = ? ");
						i++;
						// The status code is kept as text in the value map and parsed back to an
						// int when bound.
						map.put((Object) i, filter.getStatusCodes() + "");
						m.put((Object) i, (Object) "Integer");
					}
					if (filter.getStatusDetail() != null && !"".equals(filter.getStatusDetail())) {
						buff.append(" and a.statusDetail like ? ");
						i++;
						map.put((Object) i, (Object) filter.getStatusDetail());
						// The "%String%" kind makes the binding loop wrap the value in % signs for
						// a contains-match.
						m.put((Object) i, (Object) "%String%");
					}
					if (filter.getReturnValue() != null && !"".equals(filter.getReturnValue())) {
						buff.append(" and a.returnValue like ? ");
						i++;
						map.put((Object) i, (Object) filter.getReturnValue());
						m.put((Object) i, (Object) "%String%");
					}
					Query q = session.createQuery(buff.toString()).setTimestamp(0, stb).setTimestamp(1, ste).setTimestamp(2, etb).setTimestamp(3, ete);
					if (i > 3) {
						// Binds each optional value by its recorded kind at its own index from 4
						// up to i.
						for (int n = 4; n <= i; n++) {
							String value = (String) map.get((Object) n);
							String type = (String) m.get((Object) n);
							if (type.equals("String")) {
								q.setString(n, value);
							} else if (type.equals("%String%")) {
								q.setString(n, "%" + value + "%");
							} else if (type.equals("Integer")) {
								q.setInteger(n, new Integer(value).intValue());
							}
						}
					}
					// The count(*) result is read as a single Integer.
					num = (Integer) q.uniqueResult();
					return num;
				}
			});
		} catch (DataAccessException e) {
			logger.error("\u65e0\u6cd5\u67e5\u627e\u7b26\u5408\u6761\u4ef6\u7684\u5bf9\u8c61\u52a8\u4f5c\u5b9e\u4f8b", e);
		}
		return null;
	}

	/**
	 * 查询对象动作实例
	 * @param filter 过滤条件
	 * @return List 动作实例列表
	 */
	public List findAction(ActionInfoFilter filter) {
		// No paging: 0 for both offset and size leaves the query unlimited.
		return this.findAction(filter, 0, 0);
	}

	/**
	 * Lists actions matching the filter, newest start time first, with optional paging; a null
	 * filter or a database failure gives null.
	 */
	public List findAction(final ActionInfoFilter filter, final int begin, final int count) {
		if (filter == null) {
			return null;
		}
		// The time bounds are read once into final locals for the callback.
		final Long startTimeB = filter.getStartTimeB();
		final Long startTimeE = filter.getStartTimeE();
		final Long endTimeB = filter.getEndTimeB();
		final Long endTimeE = filter.getEndTimeE();

		HibernateTemplate template = getHibernateTemplate();
		try {
			return template.executeFind(new HibernateCallback() {
				public Object doInHibernate(Session session) throws HibernateException, SQLException {
					Criteria criteria = session.createCriteria(ActionInfo.class);
					if (filter.getMetadata() != null && !"".equals(filter.getMetadata())) {
						criteria.add(Expression.eq("metadata", filter.getMetadata()));
					}
					if (filter.getUserId() != null && !"".equals(filter.getUserId())) {
						criteria.add(Expression.eq("userId", filter.getUserId()));
					}
					if (filter.getBindOjectId() != null && !"".equals(filter.getBindOjectId())) {
						criteria.add(Expression.eq("bindOjectId", filter.getBindOjectId()));
					}
					// Active means status code 3 or lower; a status code given as well adds an
					// exact match on top.
					if (filter.isActive()) {
						criteria.add(Expression.le("statusCode", new Integer(3)));
					}
					if (filter.getStatusCodes() != null) {
						criteria.add(Expression.eq("statusCode", filter.getStatusCodes()));
					}
					if (filter.getStatusDetail() != null && !"".equals(filter.getStatusDetail())) {
						criteria.add(Expression.like("statusDetail", "%" + filter.getStatusDetail() + "%"));
					}
					if (filter.getReturnValue() != null && !"".equals(filter.getReturnValue())) {
						criteria.add(Expression.like("returnValue", "%" + filter.getReturnValue() + "%"));
					}
					if (filter.getExecuteRuleId() != null && !"".equals(filter.getExecuteRuleId())) {
						criteria.add(Expression.eq("executeRuleId", filter.getExecuteRuleId()));
					}
					criteria.addOrder(Order.desc("startTime"));
					Timestamp stb = null;
					Timestamp ste = null;
					// Each bound is inclusive and independent, so a range open on either side
					// works.
					if (startTimeB != null) {
						stb = new Timestamp(startTimeB);
						criteria.add(Expression.ge("startTime", stb));
					}
					if (startTimeE != null) {
						ste = new Timestamp(startTimeE);
						criteria.add(Expression.le("startTime", ste));
					}
					Timestamp etb = null;
					Timestamp ete = null;
					if (endTimeB != null) {
						etb = new Timestamp(endTimeB);
						criteria.add(Expression.ge("endTime", etb));
					}
					if (endTimeE != null) {
						ete = new Timestamp(endTimeE);
						criteria.add(Expression.le("endTime", ete));
					}
					// Offset and size apply only when positive; 0 means start at the first row and
					// return all.
					if (begin > 0) {
						criteria.setFirstResult(begin);
					}
					if (count > 0) {
						criteria.setMaxResults(count);
					}
					return criteria.list();
				}
			});
		} catch (DataAccessException e) {
			logger.error("\u65e0\u6cd5\u67e5\u627e\u7b26\u5408\u6761\u4ef6\u7684\u5bf9\u8c61\u52a8\u4f5c\u5b9e\u4f8b", e);
		}
		return null;
	}

	//获得所有的实例
	@SuppressWarnings("unchecked")
	public List findAllAction() {
		// Returns an empty list on a database failure, unlike findAction, which returns null.
		List allInstancesList = Collections.EMPTY_LIST;
		try {
			allInstancesList = getHibernateTemplate().find("from " + ActionInfo.class.getName());
		} catch (DataAccessException e) {
			logger.error("Cant find all data of " + ActionInfo.class.getName(), e);
		}
		return allInstancesList;
	}

	//更新动作状态
	private void updateAction(ActionInfo actionInfo) throws ActionException {
		// Persists the status, then for status 5 and above clears the singleton mark of its rule
		// and object so the rule may fire there again, and announces the change; any failure,
		// including in the announcement, is wrapped in ActionException.
		try {
			this.getHibernateTemplate().update(actionInfo);
			if (actionInfo.getStatusCode() >= 5) {
				//更新单例列表
				this.removeSingleton(actionInfo.getExecuteRuleId(), actionInfo.getBindOjectId());
			}
			actionEventCenter.fireStatusChanged(actionInfo.getId(), actionInfo.getStatusCode(), actionInfo.getStatusDetail());
		} catch (Exception ex) {
			throw new ActionException("\u66f4\u65b0\u52a8\u4f5c\u5b9e\u4f8b\u5931\u8d25", ex);
		}
	}

	/**
	 * 动作触发器创建监听器
	 */
	private void createListeners() {
		// One listener takes object-update map events, performance events and alarm events from
		// the performance, alarm and cm topics and passes them to testEvent; its result is not
		// used.
		Listener topteaEventListener = new Listener() {

			public boolean accepts(EventObject event) {
				if (event instanceof MapEvent) {
					Map m = ((MapEvent) event).getMap();
					if (m.containsKey("type") && "updateMo".equals(m.get("type")))
						return true;
				}
				if ((Object) event instanceof PerformanceEvent) {
					return true;
				}
				if ((Object) event instanceof AlarmEventObject) {
					return true;
				}
				return false;
			}

			public String getId() {
				// The id combines the class with the identity hash, so each listener instance
				// reports its own id.
				return this.getClass() + "@" + Integer.toHexString(this.hashCode());
			}

			public void onEvent(EventObject event) {
				if (logger.isDebugEnabled())
					logger.debug("accepted event,class=" + event.getClass().getName());
				testEvent(event);
			}

		};
		topicEventCenter.addListener("performance", topteaEventListener);
		topicEventCenter.addListener("alarm", topteaEventListener);
		topicEventCenter.addListener("cm", topteaEventListener);

		// Custom events from the action event center go through the same matching; the ids of the
		// actions created are written back into the event.
		Listener actionEventListener = new Listener() {

			public boolean accepts(EventObject event) {
				return event instanceof ActionMapEvent;
			}

			public String getId() {
				return this.getClass() + "@" + Integer.toHexString(this.hashCode());
			}

			public void onEvent(EventObject event) {
				if (logger.isDebugEnabled())
					logger.debug("accepted event,class=" + event.getClass().getName());
				String[] actionIdArray = testEvent(event);
				// An empty result leaves the event's sid unchanged.
				if (actionIdArray != null && actionIdArray.length > 0) {
					ActionMapEvent evt = (ActionMapEvent) event;
					evt.setSid(actionIdArray);
				}
			}
		};
		actionEventCenter.addListener(actionEventListener);

	}

	/**
	 * 按事件匹配触发器与规则并创建动作
	 * @param event 事件
	 * @return 创建的动作ID
	 */
	private String[] testEvent(EventObject event) {
		// Collects the ids of every action created for the event; returns an empty array when
		// nothing matched, never null.
		List actionIdList = new ArrayList();
		if (logger.isDebugEnabled())
			logger.debug("event," + event.getSource().getClass());
		if ((Object) event instanceof PerformanceEvent) {

			PerformanceInfo[] pis = ((PerformanceEvent) (Object) event).getInfo();

			PerformanceInfo pi = null;

			MoInfo mo = null;
			for (int i = 0; i < pis.length; i++) {
				// Each performance sample is checked separately against its own object, as an event
				// of its own, and samples whose object is unknown are skipped.
				pi = pis[i];
				mo = configManager.findMoById(pi.getMoId());

				if (mo != null)
					check(mo, new PerformanceEvent(event.getSource(), new PerformanceInfo[] { pi },
							new String[][] { ((PerformanceEvent) (Object) event).getHead()[i] }), actionIdList, 1, pi.getMoId());
			}
		}

		if ((event instanceof MapEvent)) {
			Map map = ((MapEvent) event).getMap();
			// Object updates check the new object with mode 2 (config), using its dot id as the
			// triggering object.
			if (map.containsKey("type") && "updateMo".equals(map.get("type"))) {
				MoInfo newMo = (MoInfo) map.get("newMo");
				if (newMo != null) {
					check(newMo, event, actionIdList, 2, newMo.getDotId());
				}
			}
		}
		//FM
		if (((Object) event instanceof AlarmEventObject) || event instanceof ActionMapEvent) {
			// Every alarm and custom event trigger is tested against every alarm or custom event.
			// The trigger's bind value is passed to createAction as the object id.
			Iterator it = new ArrayList(alarmTriggers.values()).iterator();
			Object object = null;
			if (it != null) {
				while (it.hasNext()) {
					object = it.next();
					ITrigger t = (ITrigger) object;
					List rules = (List) triggerToRule.get(t.getId());
					if (rules != null && rules.size() > 0) {
						for (int x = 0; x < rules.size(); x++) {
							ActionExecuteRule rule = (ActionExecuteRule) rules.get(x);
							// Disabled rules are skipped without consulting the trigger.
							if (rule != null && rule.isEnable())
								if (t.isTrigger(rule, event)) {
									try {
										ActionInfo[] act = createAction(rule, event, t, t.getTriggerBind());
										for (int y = 0; y < act.length; y++)
											actionIdList.add(act[y].getId());
									} catch (ActionException ex) {
										// A failure on one rule is logged and the remaining rules
										// and triggers are still tested.
										logger.error("\u521b\u5efa\u52a8\u4f5c\u5931\u8d25", ex);
									}
								}
						}
					}
				}
			}
		}

		// One-element and larger results are copied into a String array.
		if (actionIdList.size() == 0)
			return new String[] {};
		if (actionIdList.size() == 1)
			return new String[] { (String) actionIdList.get(0) };
		String[] idArray = new String[actionIdList.size()];
		actionIdList.toArray(idArray);
		return idArray;

	}

	/**
	 * Looks up triggers for each dot-separated part of the object's inherit type, tests each
	 * enabled rule of each trigger and creates actions when both the trigger and its script accept
	 * the object.
	 */
	public void check(MoInfo mo, EventObject event, List actionIdList, int tt, String moid) {
		if (mo != null) {
			String type = mo.getType().getInheritType();
			// Inherit type "a.b.c" is looked up as "a", "b" and "c", so triggers filed under any
			// of those keys are checked for this object.
			String[] types = type.split("[.]");
			for (int k = 0; k < types.length; k++) {
				List trigers = (List) typeTriggers.get(types[k]);
				if (trigers != null) {
					for (int j = 0; j < trigers.size(); j++) {
						ITrigger t = (ITrigger) trigers.get(j);
						// Mode 1 keeps only performance triggers and mode 2 only config triggers;
						// any other mode value lets both kinds through.
						if (!((t instanceof PerformanceTrigger) || tt != 1))
							continue;
						if (!((t instanceof ConfigTrigger) || tt != 2))
							continue;
						List rules = (List) triggerToRule.get(t.getId());
						ActionExecuteRule rule = null;
						if (rules != null) {
							for (int x = 0; x < rules.size(); x++) {
								rule = (ActionExecuteRule) rules.get(x);
								if (rule.isEnable()) {
									if (t.isTrigger(rule, event)) {
										// The trigger script runs only after isTrigger accepts the
										// rule, with the object's dot id.
										if (triggerScriptContext.exec(t.getScript(), null, mo.getDotId())) {
											try {

												// One failed rule is logged and the loop moves on to
												// the next rule.
												ActionInfo[] act = createAction(rule, event, t, moid);
												for (int y = 0; y < act.length; y++)
													actionIdList.add(act[y].getId());
											} catch (ActionException ex) {
												logger.error("\u521b\u5efa\u52a8\u4f5c\u5931\u8d25", ex);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 创建动作
	 * @param rule
	 * @param event
	 * @param trigger
	 * @param moid
	 * @return
	 * @throws ActionException
	 */
	private ActionInfo[] createAction(ActionExecuteRule rule, Object event, ITrigger trigger, String moid) throws ActionException {
		// Chooses the objects the rule acts on from its bind type, then creates one stored action
		// per allowed object, or one unbound action when the bind type is none of the three
		// handled here.
		String mos = rule.getMos();
		String path = rule.getPath();
		String str = "," + mos + ",";
		MoInfo[] moes = null;
		try {
			if (rule.getBindObjectType() == ActionExecuteRule.BIND_MO_EVENT) {
				// Event-bound rules ask the trigger which object the event concerns; an unknown
				// object throws.
				String moId = trigger.getBindObjectId(rule, event);
				MoInfo mo = configManager.findMoById(moId);
				if (mo == null) {
					throw new ActionExecuteException("\u7ed1\u5b9a\u5bf9\u8c61\u4e0d\u5b58\u5728\uff1aRULE_ID=" + rule.getId());
				}
				moes = new MoInfo[1];
				moes[0] = mo;

			} else if (rule.getBindObjectType() == ActionExecuteRule.BIND_MO_ID) {
				// Object-bound rules use the object id fixed in the rule.
				String moId = rule.getBindObjectId();
				MoInfo mo = configManager.findMoById(moId);
				if (mo == null) {
					throw new ActionExecuteException("\u7ed1\u5b9a\u5bf9\u8c61\u4e0d\u5b58\u5728\uff1aRULE_ID=" + rule.getId());
				}
				moes = new MoInfo[1];
				moes[0] = mo;
			} else if (rule.getBindObjectType() == ActionExecuteRule.BIND_MO_METADATA) {
				List items = new ArrayList();
				List l = new ArrayList();
				// Type-bound rules start from every object of the bound type and filter by path.
				// Filtertype -1 keeps objects whose dot path does not contain the path, 1 keeps
				// those whose dot path starts with it, and other values keep all; with path "a.b",
				// "a.b.c" passes 1 and fails -1.
				moes = configManager.findMoByTypeExt(rule.getBindObjectId());
				if (moes != null) {
					for (int i = 0; i < moes.length; i++) {
						if (rule.getFiltertype() == -1) {
					        if (mos != null && !mos.equals("")) {
					          if (moes[i].getDotPath().indexOf(path) == -1) {
					        	  items.add(moes[i]);
					          }
					        }
					        else if (moes[i].getDotPath().indexOf(path) == -1) {
					        	items.add(moes[i]);
					        }
					      }
						else if (rule.getFiltertype() == 1) {
					        if (mos != null && !mos.equals("")) {
					          if (moes[i].getDotPath().indexOf(path) == 0) {
					        	  items.add(moes[i]);
					          }
					        }
					        else if (moes[i].getDotPath().indexOf(path) == 0) {
					        	items.add(moes[i]);
					        }
					      }
					    else
					    	items.add(moes[i]);
					}
					// Candidates are then related to the triggering object by trgconn: 1 keeps the
					// triggering object's owner, 2 keeps objects it owns, 3 keeps the object
					// itself, and other values keep all candidates.
					if (items != null && items.size() > 0) {
						MoInfo mo = configManager.findMoById(moid);
						// An unknown triggering object leaves the selection empty, which throws
						// below.
						if (mo != null) {
							for (int i = 0; i < items.size(); i++) {
								MoInfo m = (MoInfo) items.get(i);
								if (rule.getTrgconn() == 1) {
									if (mo.getOwner().getDotId().equals(m.getDotId()))
										l.add(m);
								} else if (rule.getTrgconn() == 2) {
									if (m.getOwner().getDotId().equals(mo.getDotId()))
										l.add(m);
								} else if (rule.getTrgconn() == 3) {
									if (mo.getDotId().equals(m.getDotId()))
										l.add(m);
								} else {
									l.add(m);
								}
							}
						}
					}
				}
				// The filtered selection replaces moes, so a type-bound rule reaches the action
				// loop with a non-null array or throws.
				moes = new MoInfo[l.size()];
				l.toArray(moes);
				if (moes == null || moes.length == 0) {
					throw new ActionExecuteException("\u7ed1\u5b9a\u5bf9\u8c61\u4e0d\u5b58\u5728\uff1aRULE_ID=" + rule.getId());
				}
			}
		} catch (Exception e) {
			logger.debug("\u521b\u5efa\u89c4\u5219\u65f6\uff0c\u5bf9\u89c4\u5219\u8fdb\u884c\u8fc7\u6ee4\u51fa\u9519\uff01", e);
			throw new ActionException("\u521b\u5efa\u89c4\u5219\u65f6\uff0c\u5bf9\u89c4\u5219\u8fdb\u884c\u8fc7\u6ee4\u51fa\u9519\uff01", e);
		}

		// Only bind types other than event, object and type reach here; the single action has no
		// bound object.
		if (moes == null) {
			ActionInfo action = new ActionInfo();
			action.setId(Utils.createUUID());
			action.setStartTime(new Timestamp(System.currentTimeMillis()));
			action.setEndTime(new Timestamp(System.currentTimeMillis()));
			action.setUserId("system");

			action.setMetadata(rule.getMetadata());
			action.setExecuteRuleId(rule.getId());

			action.setStatusCode(Constants.ACTION_STATUS_INIT);
			action.setStatusDetail("\u521d\u59cb\u5316");
			List paramDefine = Utils.parseXmlToParam(rule.getStrParameters());
			try {
				// Event values are put into the parameter macros before the action is stored.
				trigger.replaceParamMacro(paramDefine, event);

				action.setParameters(paramDefine);
				if (rule.isManualConfirm()) {
					action.setStatusCode(Constants.ACTION_STATUS_CONFIRM);
					action.setStatusDetail("\u7b49\u5f85\u4eba\u5de5\u786e\u8ba4");
				}
				action.setEndTime(new Timestamp(System.currentTimeMillis()));
				getHibernateTemplate().save(action);
				// Confirm-mode actions are stored but wait for execActionByManual instead of being
				// queued.
				if (!rule.isManualConfirm()) {
					this.scriptEnter.addInstance(action);
				}
			} catch (Exception ex) {
				// A failed parameter setup is still stored with fail status before the exception
				// goes up.
				action.setStatusCode(Constants.ACTION_STATUS_FAIL);
				action.setStatusDetail("\u521d\u59cb\u5316\u5bf9\u8c61\u5b9e\u4f8b\u5931\u8d25," + ex.getMessage());
				action.setEndTime(new Timestamp(System.currentTimeMillis()));
				getHibernateTemplate().save(action);
				throw new ActionException("\u521b\u5efa\u5bf9\u8c61\u5b9e\u4f8b\u5931\u8d25", ex);
			}
			return new ActionInfo[] { action };
		} else {
			List actions = new ArrayList();
			MoInfo mo = null;
			for (int i = 0; i < moes.length; i++) {
				mo = moes[i];
				// Objects in state "-1" are skipped with an error log and get no action.
				if (mo != null && mo.getState().equals("-1")) {
					logger.error(
							"\u5bf9\u8c61("+mo.getCaption()+")\u5f53\u524d\u5904\u4e8e\u4e0b\u7ebf\u72b6\u6001\uff0c\u7981\u6b62\u5728\u6b64\u5bf9\u8c61\u4e0a\u4ea7\u751f\u52a8\u4f5c\u3002");
					continue;
				}
				// A singleton rule already running on the object is skipped, so other objects can
				// still get actions.
				if (this.isActionSingletonExist(rule, mo.getDotId())) {
					logger.error("\u89c4\u5219\u4e0d\u5141\u8bb8\u52a8\u4f5c\u5e76\u53d1\u6267\u884c\uff1aRULE_ID=" + rule.getId() + ",MO_CAPTION=" + mo.getCaption());
					continue;
				}
				ActionInfo action = new ActionInfo();
				action.setId(Utils.createUUID());
				action.setStartTime(new Timestamp(System.currentTimeMillis()));
				action.setUserId("system");

				action.setMetadata(rule.getMetadata());
				action.setExecuteRuleId(rule.getId());
				action.setBindOjectId(mo.getDotId());

				action.setStatusCode(Constants.ACTION_STATUS_INIT);
				action.setStatusDetail("\u521d\u59cb\u5316");
				List paramDefine = Utils.parseXmlToParam(rule.getStrParameters());
				try {
					// Event macros are replaced first and object macros after, so both kinds of
					// placeholder can appear in one parameter set.
					trigger.replaceParamMacro(paramDefine, event);
					Utils.replaceMoMacro(mo, paramDefine);
					action.setParameters(paramDefine);
					if (rule.isManualConfirm()) {
						action.setStatusCode(Constants.ACTION_STATUS_CONFIRM);
						action.setStatusDetail("\u7b49\u5f85\u4eba\u5de5\u786e\u8ba4");
					}
					action.setEndTime(new Timestamp(System.currentTimeMillis()));
					getHibernateTemplate().save(action);
					if (!rule.isManualConfirm()) {
						// The singleton mark is set only when the action is queued, matching
						// execRule.
						if (rule.isSingleton())
							this.addActionSingleton(rule.getId(), mo.getDotId());
						this.scriptEnter.addInstance(action);
					}
					actions.add(action);
				} catch (Exception ex) {
					action.setStatusCode(Constants.ACTION_STATUS_FAIL);
					action.setStatusDetail("\u521d\u59cb\u5316\u5bf9\u8c61\u5b9e\u4f8b\u5931\u8d25," + ex.getMessage());
					action.setEndTime(new Timestamp(System.currentTimeMillis()));
					getHibernateTemplate().save(action);
					// A failure stores that action as failed and ends the loop; actions already
					// made for earlier objects stay stored and queued but are not returned.
					throw new ActionException("\u521b\u5efa\u5bf9\u8c61\u5b9e\u4f8b\u5931\u8d25", ex);
				}

			}
			ActionInfo[] array = new ActionInfo[actions.size()];
			actions.toArray(array);
			return array;
		}
	}
	/**
	 * 增删动作实例的入口
	 */
	class Entrance implements Runnable {
		/**
		 * FIFO queue of actions waiting for a pool thread, guarded by the Entrance instance's
		 * monitor.
		 */
		private LinkedList instanceList;

		Entrance() {
			this.instanceList = new LinkedList();
		}

		public void run() {
			this.runAction();
		}

		synchronized void addInstance(ActionInfo actionInfo) {
			instanceList.addLast(actionInfo);
			// Wakes runAction if it is waiting on an empty queue or on a full pool.
			this.notifyAll();
		}

		synchronized void addInstance(List list) {
			// Appends the whole list in its order behind the actions already waiting.
			instanceList.addAll(instanceList.size(), list);
			this.notifyAll();
		}

		/*
		 * 取出动作实例，并加以处理
		 */
		private synchronized void runAction() {
			ActionInfo action;
			while (true) {
				logger.debug("\u5f00\u59cb\u6267\u884c\u52a8\u4f5c,\u6570\u91cf\uff1a" + instanceList.size());
				// A loop rather than an if, so a wake-up with the queue still empty waits again.
				while (instanceList.size() == 0) {
					try {
						this.wait();
					} catch (InterruptedException ex) {
						logger.warn(ex);
					}
				}
				action = (ActionInfo) instanceList.removeFirst();

				if (action != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("\u4ece\u961f\u5217\u53d6\u51fa\u52a8\u4f5c,action id=" + action.getId());
					}

					// A notify from addInstance also ends the one-second wait below early.
					int maxnumPool = threadPool.getMaximumPoolSize();
					int activenum = threadPool.getNumActive();
					// When the pool is full, it waits up to one second once and then submits the
					// action anyway.
					if (activenum >= maxnumPool) {
						try {
							Thread.currentThread();
							this.wait(1000);
						} catch (InterruptedException e) {
							logger.debug("\u52a8\u4f5c\u7ba1\u7406\u7ebf\u7a0b\u6267\u884c\u5931\u8d25\uff01");
						}
					}
					// The pool runs the action on its own thread while this loop goes back to the
					// queue.
					threadPool.addThread(new ActionProcessThread(action));
				}
			}

		}

		/**
		 * 在线程中处理动作
		 *
		 */
		class ActionProcessThread implements Runnable {
			ActionInfo action;

			public ActionProcessThread(ActionInfo action) {
				this.action = action;
			}

			public void run() {
				// The rule is read again when the action runs; its timeout is in seconds, so 30
				// starts a timer for 30000 ms.
				ActionExecuteRule rule = findRuleById(action.getExecuteRuleId());
				Timer timer = null;
				if (rule != null) {
					long timeout = rule.getTimeout();
					if (timeout > 0) {
						timer = new Timer();
						timer.schedule(new TimeoutTask(action), timeout * 1000);
					}
				}
				try {
					// The timer is cancelled on both the success and the failure path, ending its
					// thread.
					addToScriptContext(action);
					if (timer != null)
						timer.cancel();
				} catch (Exception ex) {
					if (timer != null)
						timer.cancel();
					// Failures are stored as fail status with the message; an error while storing
					// it is ignored.
					logger.error("\u6267\u884c\u52a8\u4f5c\u5931\u8d25", ex);
					action.setEndTime(new Timestamp(System.currentTimeMillis()));
					action.setStatusCode(Constants.ACTION_STATUS_FAIL);
					action.setStatusDetail("\u6267\u884c\u52a8\u4f5c\u5931\u8d25," + ex.getMessage());
					try {
						updateAction(action);
					} catch (Exception e) {

					}
				}
			}
		}

		class TimeoutTask extends TimerTask {
			private ActionInfo action;

			public TimeoutTask(ActionInfo action) {
				this.action = action;
			}

			/**
			 * Fires only for actions whose status is still below 5; it marks the action as timed
			 * out and stores it, while the script itself is not stopped.
			 */
			public void run() {
				if (action != null && action.getStatusCode() < 5) {
					action.setStatusCode(Constants.ACTION_STATUS_TIMEOUT);
					action.setStatusDetail("\u52a8\u4f5c\u6267\u884c\u8d85\u65f6\u7ed3\u675f");
					try {
						updateAction(action);
					} catch (ActionException ex) {
						businessLogger.log(LOG_TYPE, action.getId(), "\u52a8\u4f5c\u6267\u884c\u8d85\u65f6\u7ed3\u675f \u66f4\u65b0\u72b6\u6001\u5931\u8d25:" + action.getId());
					}
				}

			}
		}

		/**
		 * 执行动作
		 * @param action 动作实例
		 * @throws ActionException 
		 */
		private void addToScriptContext(ActionInfo action) throws ActionException {
			// Runs the action's type script: a missing type or a missing bound object stores a
			// fail status and returns without running anything.
			ActionMetadata meta = findMetadataById(action.getMetadata());
			if (meta == null) {
				action.setEndTime(new Timestamp(System.currentTimeMillis()));
				action.setStatusCode(Constants.ACTION_STATUS_FAIL);
				action.setStatusDetail("\u52a8\u4f5c\u7c7b\u578b\u4e0d\u5b58\u5728:" + action.getMetadata());
				updateAction(action);
				return;
			}

			// Unbound actions skip the object check and run with a null object id.
			if (action.getBindOjectId() != null) {
				MoInfo mo = configManager.findMoById(action.getBindOjectId());
				if (mo == null) {
					action.setEndTime(new Timestamp(System.currentTimeMillis()));
					action.setStatusCode(Constants.ACTION_STATUS_FAIL);
					action.setStatusDetail("\u7ed1\u5b9a\u5bf9\u8c61\u4e0d\u5b58\u5728:" + action.getBindOjectId());
					updateAction(action);
					return;
				}
			}

			// Moves the action to pending, persisted and announced, unless it already is.
			if (action.getStatusCode() != Constants.ACTION_STATUS_PENDING) {
				action.setStatusCode(Constants.ACTION_STATUS_PENDING);
				action.setStatusDetail("\u52a0\u5165\u961f\u5217");
				updateAction(action);
			}

			String script = meta.getScript();
			List parameters = action.getParameters();
			// The script gets the action id, the parameters and the bound object id; its result
			// becomes the action's return value.
			String result = scriptContext.exec(action.getId(), script, parameters, action.getBindOjectId());
			action.setEndTime(new Timestamp(System.currentTimeMillis()));
			action.setReturnValue(result);
			// If the timeout task fired during the script, the timeout status is kept; end time
			// and return value are still stored.
			if (action.getStatusCode() != Constants.ACTION_STATUS_TIMEOUT) {
				action.setStatusCode(Constants.ACTION_STATUS_SUCC);
				action.setStatusDetail("\u6267\u884c\u6210\u529f");
			}
			updateAction(action);
		}
	}

	/**
	 * 返回数据表的记录数
	 * @param clazz
	 * @return
	 */
	public int countTable(Class clazz) {
		// Counts rows of the mapped class through HQL and reads the single result as an Integer.
		String hql = "select count(*) from " + clazz.getName() + " as table";
		return ((Integer) (getHibernateTemplate().iterate(hql)).next()).intValue();
	}

	/**
	 * 中文转换成byte[]
	 * @return String String数据
	 */
	public String ChineseToBytesString(String chineseStr) {
		// Writes each byte of the string, in the platform's default charset, as a signed decimal
		// followed by ";": "A" becomes "65;", and non-ASCII characters give negative numbers.
		if (chineseStr == null) {
			return null;
		}
		byte[] b = chineseStr.getBytes();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			result.append(b[i]).append(";");
		}
		return result.toString();
	}

	/**
	 * 转换成中文字符串
	 * @param bytesStr String byte[]数据
	 * @return String 中文字符串
	 */
	public String bytesToChineseString(String bytesStr) {
		if (bytesStr == null) {
			return null;
		}
		// Splitting drops the trailing empty part, so "65;66;" yields ["65", "66"] and decodes to
		// "AB" in the default charset, which must match the one used for encoding.
		String[] f = bytesStr.split(";");
		byte[] result = new byte[f.length];
		for (int i = 0; i < f.length; i++) {
			result[i] = (new Byte(f[i])).byteValue();
		}
		return new String(result);
	}

}
