/*
 * Keeps SMS subscription rules in a database table and in an in-memory map keyed by user id, and
 * turns alarm events into text messages for the users those rules match. The Spring-style setters
 * must run before init(): setMode picks the logger, event topic and table names, and setDataSource
 * builds the JDBC template. init then loads every rule into the cache through insertCache and
 * registers this object as a listener. onEvent snapshots the cache, asks validate for each user's
 * first matching rule, builds messages with getMessage, sends them, records the sends and
 * acknowledges the alarms. Rules with a remind period also write remind rows, which checkRemind
 * later scans to resend reminders and escalate overdue alarms to duty officers.
 */
package com.ralsarex.toptea.sysmgr.subscribe.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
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
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class SubscribeManagerImpl extends HibernateDaoSupport implements
		SubscribeManager, Listener, AlarmRemindManager {

	/**
	 * Maps one row of the remind table that the current mode selects to an AlarmRemindEntity. The
	 * column names must stay in step with the select * queries and with the column lists in
	 * addRemind and updateRemind.
	 */
	private class AlarmRemindEntityRowMapper implements
			ParameterizedRowMapper<AlarmRemindEntity> {
		public AlarmRemindEntity mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			AlarmRemindEntity remind = new AlarmRemindEntity();
			remind.setId(rs.getString("ID"));
			remind.setAlarmId(rs.getString("ALARMID"));
			remind.setIntervalTime(rs.getInt("INTERVALTIME"));
			remind.setLastRemindTime(rs.getTimestamp("LASTREMINDTIME"));
			remind.setPhones(rs.getString("PHONES"));
			remind.setMessage(rs.getString("MESSAGE"));
			remind.setSubscibeId(rs.getString("SUBSCIBEID"));
			remind.setFirstRemindTime(rs.getTimestamp("FIRST_REMIND_TIME"));
			remind.setTimeLimit(rs.getInt("TIME_LIMIT"));
			remind.setDutyOfficerPhones(rs.getString("DUTY_OFFICER_PHONES"));
			remind.setRemindTimes(rs.getInt("REMIND_TIMES"));
			return remind;
		}

	}

	/**
	 * Maps one subscription row to a SubscribeEntity. The integer flags ISFORSELF and LOGICMODE
	 * become booleans by testing > 0, so 1 gives true and 0 or a negative value gives false. The
	 * checker is not built here; insertCache, updateCache or validate builds it later from the
	 * include and exclude paths.
	 */
	private class SubscribeEntityRowMapper implements
			ParameterizedRowMapper<SubscribeEntity> {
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
			subscribe.setForSelf(rs.getInt("ISFORSELF") > 0);
			subscribe.setLogicMode(rs.getInt("LOGICMODE") > 0);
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

	/**
	 * Object id that stands for the whole object tree. _getPathByMoId passes it through unchanged,
	 * while getPathByMoIdStr returns null as soon as it meets it anywhere in a list.
	 */
	public static final String PATH_ROOT = "-1";

	/**
	 * Selects the variant. 0 uses the "alarm" topic and the alarm tables, and any other value uses
	 * the "forecast" ones. It is set only through setMode, which fills modeName, modeTopic and
	 * logger at the same time.
	 */
	private int mode;
	private String modeName;

	/**
	 * Topic handed to the event center in init. It is null until setMode has run.
	 */
	private String modeTopic;

	/**
	 * Built from dataSource in setDataSource and used for every query except the batch insert in
	 * saveMsgSendLog, which works on a raw connection.
	 */
	private SimpleJdbcTemplate jdbcTemplate;
	private DataSource dataSource;

	/**
	 * Assigned only in setMode, so setMode must be called before init or any other method that
	 * logs.
	 */
	private Log logger;

	private BusinessLogger businessLogger;

	private TopicEventCenter eventCenter;

	private UserManager userManager;

	private AlarmManager alarmManager;

	private ConfigManager configManager;

	private ConcreteSender sender;

	private AlarmCodeManager alarmCodeManager;

	public SubscribeManagerImpl() {
	}

	public void setEventCenter(TopicEventCenter _eventCenter) {
		this.eventCenter = _eventCenter;
	}

	public void setUserManager(UserManager _userManager) {
		this.userManager = _userManager;
	}

	public void setAlarmManager(AlarmManager _alarmManager) {
		this.alarmManager = _alarmManager;
	}

	public void setConfigManager(ConfigManager _configManager) {
		this.configManager = _configManager;
	}

	public void setSender(ConcreteSender _sender) {
		this.sender = _sender;
	}

	public void setAlarmCodeManager(AlarmCodeManager alarmCodeManager) {
		this.alarmCodeManager = alarmCodeManager;
	}

	/**
	 * Template used when a rule has no message of its own. AlarmContentUtils.replaceContent fills
	 * its placeholders from the alarm and the object caption.
	 */
	private String defaultSendMessge = "${object}:${content}";

	/**
	 * Rule cache keyed by user id. A user's list holds every rule that user created or receives,
	 * so one rule object sits in several lists at once. Every writer locks on this map, and the
	 * alarm path reads copies made by copyCache.
	 */
	private Map allSubscribes = new HashMap();

	public void setDefaultSendMessge(String defaultSendMessge) {
		this.defaultSendMessge = defaultSendMessge;
	}

	public String getDefaultSendMessge() {
		return this.defaultSendMessge;
	}

	public void setBusinessLogger(BusinessLogger _logger) {
		this.businessLogger = _logger;
	}

	public void setDefaultSend(String defaultSend) {
		this.defaultSend = defaultSend;
	}

	/**
	 * Only the value "1" turns on the type-3 clearance notices in onEvent; the default "0" leaves
	 * them off.
	 */
	private String defaultSend = "0";

	/**
	 * 获取所有缓存起来的所有策略，key为用户id，value为该用户了关心的所有策略
	 * 
	 * @return
	 */
	public Map getCacheAllRules() {
		// Returns the live map, not a copy, so callers that iterate it need to lock on it as the
		// methods here do.
		return allSubscribes;
	}

	public void init() {
		// init must follow setMode and setDataSource, because the load needs the table name and
		// the template, and the registration needs modeTopic.
		logger.debug("Loading all subscribes...");

		loadAllSubsribes();

		logger.debug("Adding listener...");
		// The listener is registered after the load, so the first events it receives already see a
		// filled cache.
		eventCenter.addListener(this.modeTopic, this);

	}

	private void loadAllSubsribes() {
		// If the query fails, the error is logged and this empty list leaves the cache empty, so
		// init still completes.
		List allSubscribesList = Collections.EMPTY_LIST;

		try {
			// Rows are ordered by ISFORSELF ascending, so within each user's list the rules with
			// flag 0 come before those with flag 1. validate returns the first match, so this
			// order decides which rule wins for a user.
			allSubscribesList = jdbcTemplate.query("select * from "
					+ _getSubscribeTable() + " order by ISFORSELF asc",
					new SubscribeEntityRowMapper(), new Object[] {});
		} catch (DataAccessException e) {
			logger.error(new StringBuilder(
					"Cant load all data of ").append(SubscribeEntity.class.getName()).toString(), e);
		}

		Iterator iter = allSubscribesList.iterator();
		while (iter.hasNext()) {
			SubscribeEntity subscribe = (SubscribeEntity) iter.next();
			insertCache(subscribe);
		}

	}

	public SubscribeEntity getSubscribe(String subscribeId) {
		List<SubscribeEntity> list = jdbcTemplate.query(
				"select * from " + _getSubscribeTable() + " where ID=?",
				new SubscribeEntityRowMapper(), new Object[] { subscribeId });
		// Returns null when no row has this id. Otherwise only the first row is used.
		return list != null && list.size() > 0 ? list.get(0) : null;
	}

	public List getUserSubscribes(String userId) {
		List subscribes = Collections.EMPTY_LIST;
		// root gets every rule read fresh from the database. Any other user gets the cached list,
		// which is null, not an empty list, for a user with no key in the map.
		if (userId.equals("root")) {
			subscribes = getAllSubscribes();
		} else {
			subscribes = (List) allSubscribes.get(userId);
		}
		return subscribes;
	}

	public List getAllSubscribes() {
		// Reads the table on every call, in the same order as the startup load. On a data access
		// error it logs and returns an empty list.
		List subscribes = Collections.EMPTY_LIST;
		try {
			subscribes = jdbcTemplate.query("select * from "
					+ _getSubscribeTable() + " order by ISFORSELF asc",
					new SubscribeEntityRowMapper(), new Object[] {});
		} catch (DataAccessException e) {
			logger.error(new StringBuilder(
					"Cant load all data of ").append(SubscribeEntity.class.getName()).toString(), e);
		}
		return subscribes;
	}

	public void addSubscribe(SubscribeEntity subscribe) {
		if (subscribe == null) {
			return;
		}

		// _addSubscribeToDB assigns the new UUID first, so the business log, the cache entry and
		// the notice all carry the stored id.
		_addSubscribeToDB(subscribe);

		businessLogger.log("subscribe", subscribe.getId(), "新增一条" + modeName
				+ "订阅规则ID为:" + subscribe.getId() + ",包括对象路径："
				+ subscribe.getIncludePaths() + ",操作人："
				+ subscribe.getUserId() + ",接受人为" + subscribe.getReceivers());

		insertCache(subscribe);

		String msg = "用户在BOMC中为您添加了一条"
				+ modeName
				+ "短信订阅规则。"
				+ "详细情况可登录BOMC系统进行查询。";
		// notify prefixes the creator's id and sends only to receivers other than the creator who
		// have a mobile number.
		notify(subscribe, msg);
	}

	private void insertCache(SubscribeEntity subscribe) {
		// Resolves the object ids to paths and builds the checker before the rule is cached, so
		// validate normally finds it ready. The rule then goes into the creator's list and into
		// the list of each receiver token other than the creator. Example: with creator u1 and
		// receivers "u1;u2;u3", the lists of u1, u2 and u3 each get the rule once; the u1 token is
		// skipped because the creator was already added.
		String[] includePaths = _getPathsByMoIds(subscribe.getIncludePaths());
		String[] excludePaths = _getPathsByMoIds(subscribe.getExcludePaths());
		subscribe.setChecker(includePaths, excludePaths);

		synchronized (allSubscribes) {
			String operator = subscribe.getUserId();
			if (allSubscribes.containsKey(operator)) {
				List currentSubscibes = (List) allSubscribes.get(operator);
				// A key that maps to null is left as it is, and the rule is not added for that
				// user.
				if (currentSubscibes != null) {
					currentSubscibes.add(subscribe);
				}
			} else {
				List currentSubscibes = new ArrayList();
				currentSubscibes.add(subscribe);
				allSubscribes.put(operator, currentSubscibes);
			}

			String receivers = subscribe.getReceivers();
			// StringTokenizer drops empty tokens, so "u2;;u3" yields only u2 and u3. A receiver
			// listed twice gets the rule added twice.
			StringTokenizer st = new StringTokenizer(receivers, ";");
			while (st.hasMoreTokens()) {
				String userId = st.nextToken();

				// 过滤掉操作用户本身
				if (userId.equals(operator)) {
					continue;
				}

				if (allSubscribes.containsKey(userId)) {
					List currentSubscibes = (List) allSubscribes.get(userId);
					if (currentSubscibes != null) {
						currentSubscibes.add(subscribe);
					}

				} else {
					List currentSubscibes = new ArrayList();
					currentSubscibes.add(subscribe);
					allSubscribes.put(userId, currentSubscibes);
				}
			}
		}
	}

	public void updateSubscribe(SubscribeEntity subscribe) {
		if (subscribe == null) {
			return;
		}

		// The rule is written first. Its existing remind rows are then brought in line with the
		// new remind period and time limit, and only after that are the log, the cache rebuild and
		// the notice done.
		_updateSubscribeOfDB(subscribe);
		List remindList = jdbcTemplate.query("select * from "
				+ _getRemindTable() + " where SUBSCIBEID=?",
				new AlarmRemindEntityRowMapper(),
				new Object[] { subscribe.getId() });
		if (remindList == null || remindList.size() == 0) {

		} else {
			for (int i = 0; i < remindList.size(); i++) {
				AlarmRemindEntity remind = (AlarmRemindEntity) remindList
						.get(i);

				// Each field is compared on its own. A row whose period and limit both changed is
				// written twice, and the second write carries both new values.
				if (remind != null
						&& remind.getIntervalTime() != subscribe
								.getRemindPeriod()) {
					remind.setIntervalTime(subscribe.getRemindPeriod());
					updateRemind(remind);
				}
				if (remind != null
						&& remind.getTimeLimit() != subscribe.getTimeLimit()) {
					remind.setTimeLimit(subscribe.getTimeLimit());
					updateRemind(remind);
				}
			}
		}

		businessLogger.log("subscribe", subscribe.getId(), "修改" + modeName
				+ "订阅规则" + ",操作人：" + subscribe.getUserId() + ",接受人为"
				+ subscribe.getReceivers());

		updateCache(subscribe);
		String msg = "用户在BOMC中修改一条"
				+ modeName
				+ "短信订阅规则。详细情况可登录BOMC系统进行查询。";
		notify(subscribe, msg);
	}

	private void updateCache(SubscribeEntity subscribe) {
		// Rebuilds the checker, removes the old copy of the rule from every user's list, then adds
		// the new object for each current receiver and for the creator. Example: if the receivers
		// change from "a;b" to "b;c", a loses the rule, b's list gets the new object, and c gets a
		// new list if it had no key before.
		String receivers = subscribe.getReceivers();
		StringTokenizer st = new StringTokenizer(receivers, ";");
		// Receivers not yet placed. Each one is removed once its existing list gets the rule, so
		// what is left after the key loop are receivers with no key in the map.
		Set userIds = new HashSet();

		String[] includePaths = _getPathsByMoIds(subscribe.getIncludePaths());
		String[] excludePaths = _getPathsByMoIds(subscribe.getExcludePaths());
		subscribe.setChecker(includePaths, excludePaths);

		while (st.hasMoreTokens()) {
			String userId = st.nextToken();
			userIds.add(userId);
		}

		synchronized (allSubscribes) {
			Iterator iter = allSubscribes.keySet().iterator();
			while (iter.hasNext()) {
				String userId = (String) iter.next();
				List subscribes = (List) allSubscribes.get(userId);

				// Every copy with this id is removed, because insertCache can put the same rule
				// into one list more than once.
				Iterator it = subscribes.iterator();
				while (it.hasNext()) {
					SubscribeEntity current = (SubscribeEntity) it.next();
					if (subscribe.getId().equals(current.getId())) {
						it.remove();
					}
				}

				if (userIds.contains(userId)) {
					subscribes.add(subscribe);

					userIds.remove(userId);
				}
			}

			// The users left in the set had no key during the loop, so each of them gets a new
			// list that holds only this rule.
			if (userIds.size() != 0) {
				iter = userIds.iterator();
				while (iter.hasNext()) {
					String userId = (String) iter.next();

					if (!allSubscribes.containsKey(userId)) {
						List subscribes = new ArrayList();
						subscribes.add(subscribe);
						allSubscribes.put(userId, subscribes);
					}
				}

			}

			// The creator always ends up holding the rule. If the creator is also a receiver, the
			// copy added above is removed first and added again, so exactly one current copy
			// remains.
			String operator = subscribe.getUserId();
			if (allSubscribes.containsKey(operator)) {
				List currentSubscibes = (List) allSubscribes.get(operator);

				Iterator iter2 = currentSubscibes.iterator();
				while (iter2.hasNext()) {
					SubscribeEntity current = (SubscribeEntity) iter2.next();
					if (subscribe.getId().equals(current.getId())) {
						iter2.remove();
						break;
					}
				}
				currentSubscibes.add(subscribe);
			} else {
				List subscribes = new ArrayList();
				subscribes.add(subscribe);
				allSubscribes.put(operator, subscribes);
			}
		}
	}

	public void removeSubscibe(String id) {

		// The rule is read before it is deleted, so the log and the notice still have its paths
		// and receivers.
		SubscribeEntity subscribe = getSubscribe(id);

		_removeSubscribeFromDB(id);

		businessLogger.log("subscribe", id, "删除" + modeName + "订阅规则,包含路径为"
				+ subscribe.getIncludePaths() + ",操作人：" + subscribe.getUserId()
				+ ",接收人为" + subscribe.getReceivers());
		removeCache(id);

		// Remind rows are deleted only when validateReminds returns false. When it returns true
		// the rows stay, and they may already have been moved to another matching rule.
		if (!validateReminds(id)) {
			jdbcTemplate.update("delete from " + _getRemindTable()
					+ " where subscibeid=?", new Object[] { id });
		}

		String msg = "用户删除了在BOMC中的"
				+ modeName
				+ "短信订阅规则。详细情况可登录BOMC系统进行查询。";
		notify(subscribe, msg);
	}

	private void removeCache(String id) {
		// Removes every copy of the rule from every user's list. Lists that become empty, and
		// their keys, stay in the map.
		synchronized (allSubscribes) {
			Iterator iter = allSubscribes.values().iterator();
			while (iter.hasNext()) {
				List subscribes = (List) iter.next();

				Iterator it = subscribes.iterator();
				while (it.hasNext()) {
					SubscribeEntity subscribe = (SubscribeEntity) it.next();
					if (id.equals(subscribe.getId())) {
						it.remove();
					}
				}
			}
		}
	}

	public String getId() {
		// The listener id is the runtime class name, so a subclass reports its own name.
		return this.getClass().getName();
	}

	/**
	 * 记录下每条短信的发送时间和目标用户
	 * 
	 * @param maps
	 */
	private void saveMsgSendLog(Map<String, Map<String, String>> maps) {
		// Writes one row per (alarm, rule) pair from the map built by setUpMessage, with the
		// receivers joined by ';' and the time taken from the database's sysdate. Example: {A1:
		// {R1: "u1;u2"}} gives the single row (A1, now, R1, "u1;u2"). All rows go in one JDBC
		// batch. Any failure is logged and swallowed, and the statement and connection are closed
		// in finally.
		if (maps == null || maps.size() == 0)
			return;
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = this.dataSource.getConnection();
			String sql = "insert into "
					+ _getSendTable()
					+ "(alarm_id,record_time,rule_id,receivers) values(?,sysdate,?,?)";
			ps = con.prepareStatement(sql);
			for (Iterator<String> iter = maps.keySet().iterator(); iter
					.hasNext();) {
				String alarmId = iter.next();
				Map<String, String> map = maps.get(alarmId);
				for (Iterator<String> iter2 = map.keySet().iterator(); iter2
						.hasNext();) {
					String ruleId = iter2.next();
					String receivers = map.get(ruleId);
					ps.setString(1, alarmId);
					ps.setString(2, ruleId);
					ps.setString(3, receivers);
					ps.addBatch();
				}
			}
			ps.executeBatch();
		} catch (Exception e) {
			logger.error("保存"+modeName+"发送明细失败"+e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	public void onEvent(EventObject event) {
		// Acts on three event types by number: 0 (logged as ADD), 4 (logged as UPDATE_DETAIL) and
		// 3, which sends clearance notices. Every other type is ignored. Each error is caught and
		// logged, so no exception reaches the event center.
		try {
			AlarmEventObject alarmEvent = (AlarmEventObject) event;

			if (alarmEvent.getType() == 0) {

				if (this.logger.isDebugEnabled())
					this.logger.debug("接收到" + modeName + ",类型为[ADD]");

				List allMessages = new ArrayList();// 准备发送的短消息
				Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>();
				// The payload is an array of AlarmInfo. Each entry is matched by setUpMessage
				// against a fresh snapshot of the cache.
				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				for (int i = 0; i < infos.length; i++) {
					AlarmInfo info = infos[i];
					if (this.logger.isDebugEnabled()) {
						this.logger.debug("第" + "  " + i + "  " + "条");

						this.logger.debug("接收到的类型为[ADD]的" + modeName + "信息： "
								+ infos[i].getId() + "  "
								+ infos[i].getCurrentGrade());
					}
					setUpMessage(allMessages, maps, info);
				}

				try {
					if (this.logger.isDebugEnabled())
						this.logger.debug("准备发送短信通知,条数:" + allMessages.size());
					// A failed send is only logged. The send log and the acknowledgement below
					// still run, so alarms are acknowledged even when the send threw.
					sender.send((Message[]) allMessages
							.toArray(new Message[allMessages.size()]));
					if (this.logger.isDebugEnabled())
						this.logger.debug("发送短信通知完毕");
				} catch (Exception e) {
					logger.error("发送通知消息失败", e);
				}
				// maps holds only alarms for which at least one message was built, so alarms that
				// matched no rule are neither recorded nor acknowledged.
				if (maps.size() > 0) {
					try {
						saveMsgSendLog(maps);
					} catch (Exception e) {
						logger.error("保存"+modeName+"发送明细失败", e);
					}
					try {
						String[] ids = new String[maps.size()];
						maps.keySet().toArray(ids);
						// The matched alarms are acknowledged under the operator name "system".
						alarmManager.confirmAlarm(ids, AlarmInfo.ACK_STATUS_ACK_YES, "system");
					} catch (Exception e) {
						logger.error(modeName + "确认失败", e);
					}
				}

			} else if (alarmEvent.getType() == 4) {
				if (this.logger.isDebugEnabled())
					this.logger.debug("接收到" + modeName + ",类型为[UPDATE_DETAIL]");

				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				// The payload is read as [previous, current]. Only a rise in grade sends messages:
				// for example, 2 to 3 sends, while 3 to 2 or 3 to 3 sends nothing.
				AlarmInfo orgin = infos[0];
				AlarmInfo current = infos[1];

				if (this.logger.isDebugEnabled()) {
					this.logger.debug("接收到的UPDATE_DETAIL" + modeName + "信息： "
							+ infos[0].getId() + "  "
							+ infos[0].getCurrentGrade());
					this.logger.debug("接收到的最新的UPDATE_DETAIL" + modeName + "信息： "
							+ infos[1].getId() + "  "
							+ infos[1].getCurrentGrade());
				}
				List allMessages = new ArrayList();// 准备发送的短消息
				Map<String, Map<String, String>> maps = new HashMap<String, Map<String, String>>();
				if (current.getCurrentGrade() > orgin.getCurrentGrade()) {
					setUpMessage(allMessages, maps, current);

					try {
						if (this.logger.isDebugEnabled())
							this.logger
									.debug("准备发送短信通知,条数:" + allMessages.size());
						sender.send((Message[]) allMessages
								.toArray(new Message[allMessages.size()]));
						if (this.logger.isDebugEnabled())
							this.logger.debug("发送短信通知完毕");
					} catch (Exception e) {
						logger.error("发送通知消息失败", e);
					}
					if (maps.size() > 0) {
						try {
							saveMsgSendLog(maps);
						} catch (Exception e) {
							logger.error("保存"+modeName+"发送明细失败", e);
						}
						try {
							String[] ids = new String[maps.size()];
							maps.keySet().toArray(ids);
							alarmManager.confirmAlarm(ids, AlarmInfo.ACK_STATUS_ACK_YES, "system");
						} catch (Exception e) {
							logger.error(modeName + "确认失败", e);
						}
					}
				}
			} else if (alarmEvent.getType() == 3) {

				// Clearance notices go out only when defaultSend is "1" and the discharge type is
				// not 2. They are neither recorded in the send log nor acknowledged.
				if ("1".equals(defaultSend)) {
					if (alarmEvent.getDischargeType() != 2) {
						Object msg = alarmEvent.getMessage();
						if (msg != null) {
							List allMessages = new ArrayList();// 准备发送的短消息
							AlarmInfo[] infos = null;
							// A String payload is taken as an sid, and all matching historical
							// alarms are fetched with no length limit. Any other payload is used
							// as the alarm array itself.
							if (msg instanceof String) {
								AlarmFilterInfo filterInfo = new AlarmFilterInfo();
								filterInfo.setHistory(true);
								filterInfo.setSid((String) msg);
								filterInfo.setLength(new Integer(Integer.MAX_VALUE));
								infos = alarmManager.fecthAlarm(filterInfo);
							} else {
								infos = (AlarmInfo[]) msg;
							}
							for (int i = 0; i < infos.length; i++) {
								AlarmInfo info = infos[i];
								// The grade is overwritten with the cleared grade before matching,
								// so only rules whose grade list is empty or includes that grade
								// fire.
								info.setCurrentGrade(AlarmManager.GRADE_CLEARED);

								// Passing null for maps means nothing is collected for the send
								// log.
								setUpMessage(allMessages, null, info);
							}

							try {
								sender.send((Message[]) allMessages
										.toArray(new Message[allMessages.size()]));
							} catch (Exception e) {
								logger.error("发送通知消息失败", e);
							}
						}
					}
				}

			}

		} catch (Exception e) {
			logger.error(modeName + "订阅事件失败：", e);
		}
	}

	/**
	 * A copy of the cache, made under its lock, that can be read while rules change.
	 */
	private Map copyCache() {
		Map snapshot = new HashMap();
		// Each list is copied under the lock, so iteration in setUpMessage and validateReminds
		// cannot collide with concurrent rule changes. The rule objects themselves are shared, not
		// copied.
		synchronized (allSubscribes) {
			Iterator keys = allSubscribes.keySet().iterator();
			while (keys.hasNext()) {
				Object key = keys.next();
				snapshot.put(key, new ArrayList((List) allSubscribes.get(key)));
			}
		}
		return snapshot;
	}

	private void setUpMessage(List allMessages,
			Map<String, Map<String, String>> maps, AlarmInfo info) {
		// For each user in the snapshot, validate picks the first matching rule and getMessage
		// builds that user's SMS. When maps is not null, the user is then appended under
		// maps[alarmId][ruleId]. Example: if u1 and u2 both match rule R1 for alarm A1, maps
		// becomes {A1: {R1: "u1;u2"}}, in the order the snapshot's HashMap yields the users. Users
		// whose message is null are not recorded.
		Map snapshot = copyCache();
		Iterator iter = snapshot.keySet().iterator();
		while (iter.hasNext()) {
			String userId = (String) iter.next();

			List subscribeList = (List) snapshot.get(userId);
			SubscribeEntity subscribe = validate(userId, info, subscribeList);
			if (subscribe != null) {
				Message message = getMessage(userId, subscribe.getMessage(),
						info);
				if (message != null) {
					allMessages.add(message);
					if (maps != null) {
						Map<String, String> map = maps
								.get(info.getId());
						if (map == null) {
							map = new HashMap<String, String>();
							maps.put(info.getId(), map);
						}
						String receivers = map.get(subscribe.getId());
						if (receivers == null) {
							map.put(subscribe.getId(), userId);
						} else {
							map.put(subscribe.getId(), receivers + ";" + userId);
						}
					}
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("------------setUpMessage end --------------");
		}
	}

	private Message getMessage(String userId, String message, AlarmInfo info) {
		// Builds the text from the rule's template, or from the default template when the rule has
		// none, and then looks up the user's mobile number. It returns null for an unknown user.
		// It also returns null for a user without a mobile, after raising an indeterminate-grade
		// event that describes the missing number.
		String moCaption = configManager.getNamingPathById(info.getMoId());

		if (message == null) {
			message = defaultSendMessge;
		}

		String messageContent = AlarmContentUtils.replaceContent(message, info,
				moCaption);

		User user = userManager.getUser(userId);
		if (user != null) {

			String phoneNumber = user.getMobile();
			// 没有配置手机号
			if (phoneNumber == null) {
				// An alarm that is itself this missing-number event gets no further event. Without
				// this check, a receiver without a mobile could trigger an endless chain of such
				// events.
				if (info.getCode().equals("subscriber_phoneno_error")
						&& info.getSource().equals("toptea")) {
					return null;
				}
				if (this.logger.isDebugEnabled()) {
					this.logger.debug("用户" + userId + "没有配置手机号，无法发送短信!");
				}
				// 发系统自身提示事件
				EventInfo event = new EventInfo();
				event.setMoId(info.getMoId());
				event.setGrade(AlarmManager.GRADE_INDETERMINATE);
				event.setCode("subscriber_phoneno_error"); // 固定订阅收件人没有需加入告警属性事件代码字段
				event.setSource("toptea"); // 固定订阅收件人没有需加入告警属性事件源字段
				event.setTime(System.currentTimeMillis());
				event.setContent("用户" + userId + "没有配置手机号,无法发送短信,原" + modeName + "Id:"
						+ info.getId() + ",原" + modeName + "内容:"
						+ info.getContent());
				try {
					// The alarm manager is read from the context at this point. A failure to raise
					// the event is logged only at debug level.
					AlarmManager alarmManager = (AlarmManager) Context
							.getContext().getAttribute("alarmManager");
					alarmManager.alert(event);
				} catch (Exception ex) {
					logger.debug(ex);
				}
				return null;
			}
			// A fixed tag is appended to every alert text.
			return sender.createSmsMessage(phoneNumber, messageContent
					+ "[BOMC]");
		}
		return null;
	}

	private String getMoCaption(String moId) {
		// Prefixes the owner's caption and "/" unless the owner's type is "directory". Example: an
		// owner captioned "Rack1" of any other type and an object captioned "CPU" give
		// "Rack1/CPU"; with a directory owner the result is just "CPU".
		StringBuffer sb = new StringBuffer();
		MoInfo mo = configManager.findMoById(moId);
		MoInfo owner = mo.getOwner();
		if (owner != null) {
			String type = owner.getType().getType();
			if (!type.equals("directory")) {
				sb.append(owner.getCaption());
				sb.append("/");
			}
		}
		sb.append(mo.getCaption());
		return sb.toString();
	}

	/**
	 * 
	 * @param userId
	 * @param info
	 * @param subscribeList
	 * @return 该告警满足的订阅，如果满足返回该订阅，否则返回null
	 */
	private SubscribeEntity validate(String userId, AlarmInfo info,
			List subscribeList) {
		// Walks the user's rules in list order and returns the first rule that lists the user as a
		// receiver, passes the checker and allows the alarm's grade. As a side effect, a matching
		// rule with a positive remind period, for an alarm whose grade is 0 or more, gets a remind
		// row unless one already exists.
		MoInfo moInfo = this.configManager.findMoById(info.getMoId());
		Iterator iter = subscribeList.iterator();
		while (iter.hasNext()) {
			SubscribeEntity subscribe = (SubscribeEntity) iter.next();
			String receivers = subscribe.getReceivers();
			// The creator's list also holds rules on which the creator is not a receiver. This
			// check keeps those rules from sending to the creator.
			if (!isInclude(userId, receivers)) {
				continue;
			}

			AlarmInfoChecker checker = subscribe.getChecker();
			// A rule cached without a checker gets one built here, and the checker is stored on
			// the shared rule object.
			if (checker == null) {
				String[] includePaths = _getPathsByMoIds(subscribe
						.getIncludePaths());
				String[] excludePaths = _getPathsByMoIds(subscribe
						.getExcludePaths());
				subscribe.setChecker(includePaths, excludePaths);
				checker = subscribe.getChecker();
			}
			// Logic mode and the code manager are set again on every call, changing the checker
			// that all lists share.
			checker.setLogicMode(subscribe.isLogicMode());
			checker.setCodeManager(this.alarmCodeManager);
			if (checker.pass(info, moInfo)) {
				if (!validateGrade(subscribe.getGrades(), info
						.getCurrentGrade())) {
					continue;
				}

				if (this.logger.isDebugEnabled()) {
					logger.debug("------------------check  path  ---------------------");
				}

				if (info.getCurrentGrade() >= 0) {
					if (subscribe.getRemindPeriod() > 0) {
						AlarmRemindEntity remind = new AlarmRemindEntity();
						remind.setAlarmId(info.getId());
						remind.setSubscibeId(subscribe.getId());
						if (subscribe.getDutyOfficers() == null
								|| "".equals(subscribe.getDutyOfficers())) {
							remind.setDutyOfficerPhones("");
						} else {
							remind.setDutyOfficerPhones(subscribe
									.getDutyOfficers());
						}
						remind
								.setFirstRemindTime(new Timestamp(System
										.currentTimeMillis()));
						remind.setTimeLimit(subscribe.getTimeLimit());
						remind.setIntervalTime(subscribe.getRemindPeriod());
						remind.setLastRemindTime(new Timestamp(System
								.currentTimeMillis()));
						remind.setPhones(subscribe.getReceivers());
						remind
								.setMessage(subscribe.getMessage() == null ? defaultSendMessge
										: subscribe.getMessage());

						// An existing row is looked up by alarm, period and the exact receivers
						// string, so when several users of one rule match the same alarm, only one
						// remind row is added.
						if (findRemind(info.getId(),
								subscribe.getRemindPeriod(),
								subscribe.getReceivers()).size() == 0) {
							addRemind(remind);
						}
					}
				}
				return subscribe;
			} else {
				continue;
			}
		}
		return null;
	}

	private boolean isInclude(String userId, String receivers) {
		// Exact match against the ';'-split receivers, so "u1" does not match "u10".
		String[] receiverNames = receivers.split(";");
		for (int i = 0; i < receiverNames.length; i++) {
			if (userId.equals(receiverNames[i])) {
				return true;
			}
		}
		return false;
	}

	public boolean accepts(EventObject event) {
		// Every event offered is accepted; onEvent itself decides by type.
		return true;
	}

	private void addRemind(AlarmRemindEntity remind) {
		// Gives the row a fresh UUID, overwriting any id it already had, and inserts all eleven
		// columns.
		remind.setId(AlarmUtil.getUUID());
		jdbcTemplate.update(
				"insert into "
						+ _getRemindTable()
						+ "(" + "id,alarmid,intervaltime,lastremindtime,phones,"
						+ "message,subscibeid,"
						+ "first_remind_time,time_limit,duty_officer_phones,remind_times" + ")"
						+ " values(?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { remind.getId(), remind.getAlarmId(),
						remind.getIntervalTime(), remind.getLastRemindTime(),
						remind.getPhones(), remind.getMessage(),
						remind.getSubscibeId(), remind.getFirstRemindTime(),
						remind.getTimeLimit(), remind.getDutyOfficerPhones(), remind.getRemindTimes()});
	}

	private List getAllReminds() {
		return jdbcTemplate.query("select * from " + _getRemindTable(),
				new AlarmRemindEntityRowMapper(), new Object[] {});
	}

	private List findRemind(String alarmId, int remindPeriod, String receivers) {
		// PHONES holds the raw ';'-joined receiver string, so "u1;u2" and "u2;u1" count as
		// different values.
		return jdbcTemplate.query("select * from " + _getRemindTable()
				+ " where ALARMID=? and INTERVALTIME=? and PHONES=?",
				new AlarmRemindEntityRowMapper(), new Object[] { alarmId,
						remindPeriod, receivers });
	}

	private void updateRemind(AlarmRemindEntity remind) {
		// Rewrites every column of the row with this id from the entity's current state.
		jdbcTemplate.update("update "
				+ _getRemindTable()
				+ " set "
				+ "alarmid=?,intervaltime=?,lastremindtime=?,phones=?,"
				+ "message=?,subscibeid=?,"
				+ "first_remind_time=?,time_limit=?,duty_officer_phones=?,remind_times=? where id=?",
				new Object[] { remind.getAlarmId(), remind.getIntervalTime(),
						remind.getLastRemindTime(), remind.getPhones(),
						remind.getMessage(), remind.getSubscibeId(),
						remind.getFirstRemindTime(), remind.getTimeLimit(),
						remind.getDutyOfficerPhones(), remind.getRemindTimes(), remind.getId() });
	}

	private void removeRemind(AlarmRemindEntity remind) {
		jdbcTemplate.update("delete from " + _getRemindTable() + " where id=?",
				new Object[] { remind.getId() });
	}

	public void checkRemind() {
		// Loads every remind row and hands on those whose getNextRemindTime has already passed.
		// The clock is read again for each row.
		List reminds = getAllReminds();
		List sendReminds = new ArrayList();
		Iterator iter = reminds.iterator();
		while (iter.hasNext()) {
			AlarmRemindEntity remind = (AlarmRemindEntity) iter.next();
			long current = System.currentTimeMillis();
			if (current > remind.getNextRemindTime()) {
				sendReminds.add(remind);
			}
		}
		sendMessage(sendReminds);
	}

	private void sendMessage(List sendReminds) {
		// For each due row, the row is deleted when its rule's period is now 0 or its alarm can no
		// longer be fetched. It is skipped once the rule's send cap is reached. Otherwise messages
		// are built for every entry in the row's receivers, and duty officers are alerted once the
		// time limit has passed.
		List allMessages = new ArrayList();
		List oldList = new ArrayList();
		Iterator iter = sendReminds.iterator();
		while (iter.hasNext()) {
			AlarmRemindEntity remind = (AlarmRemindEntity) iter.next();
			SubscribeEntity subscribe = getSubscribe(remind.getSubscibeId());
			if (subscribe.getRemindPeriod() == 0) {
				removeRemind(remind);
				continue;
			}
			String alarmId = remind.getAlarmId();
			AlarmFilterInfo filter = new AlarmFilterInfo();
			filter.setAlarmIds(new String[] { alarmId });
			AlarmInfo[] infos = alarmManager.fecthAlarm(filter);
			// An empty fetch result deletes the row, which ends reminders for that alarm.
			if (infos.length == 0) {
				removeRemind(remind);
				continue;
			}
			AlarmInfo info = infos[0];

			// A cap of 0 means no limit. Otherwise, a row whose count has reached the cap stays in
			// the table but sends nothing; for example, cap 3 with count 3 is skipped.
			if (subscribe.getRemindTimes() != 0
					&& subscribe.getRemindTimes() <= remind.getRemindTimes()) {
				continue;
			}

			List messages = null;
			String phones = remind.getPhones();

			// Escalation applies only when the row has a non-zero time limit and a non-empty duty
			// officer list.
			if (remind.getTimeLimit() == 0
					|| remind.getDutyOfficerPhones() == null
					|| "".equals(remind.getDutyOfficerPhones())) {
				messages = getMessages(phones, remind.getMessage(), info);
				allMessages.addAll(messages);
			} else {
				// The deadline is the first remind time plus the limit in minutes, and the L
				// suffixes make the multiplication long. Example: a first reminder at 10:00 with a
				// 30-minute limit adds 1,800,000 ms, so from 10:30 on every due pass alerts the
				// duty officers and adds the overdue note to the receivers' text.
				long timeLimit = remind.getFirstRemindTime().getTime()
						+ remind.getTimeLimit() * 60L * 1000L;
				if ((System.currentTimeMillis() - timeLimit) >= 0) {

					notifyDutyOfficer(remind.getDutyOfficerPhones(), info
							.getContent());

					String message = "[BOMC]" + "(" + modeName
							+ "在限定期限内未处理，已转发至上级负责人" + ")";
					messages = getMessages(phones, remind.getMessage()
							+ message, info);
				} else {
					messages = getMessages(phones, remind.getMessage(), info);
				}
				allMessages.addAll(messages);
			}

			// allMessages grows across rows while oldList holds only the messages of earlier rows,
			// so comparing their sizes shows whether this row built at least one message. Only
			// then is the count raised and the last remind time moved.
			if (allMessages.size() > oldList.size()) {
				if (subscribe.getRemindTimes() != 0) {
					remind.setRemindTimes(remind.getRemindTimes() + 1);
				}
				remind.setLastRemindTime(new Timestamp(System
						.currentTimeMillis()));
				updateRemind(remind);
			}
			oldList.addAll(messages);
		}

		// The messages of all rows go out in one send. A failure is only logged, and the rows have
		// already been updated by then.
		if (allMessages.size() > 0) {
			try {
				sender.send((Message[]) allMessages
						.toArray(new Message[allMessages.size()]));
			} catch (Throwable e) {
				logger.error("发送短消息出错", e);
			}
		}
	}

	private List getMessages(String userIds, String message, AlarmInfo info) {
		// The text is prefixed with the mode name and a reminder tag, then getMessage builds one
		// message per user id. Users without a mobile are dropped and trigger its missing-number
		// event.
		message = modeName + "[提醒]" + message;

		StringTokenizer st = new StringTokenizer(userIds, ";");
		List messages = new ArrayList();
		while (st.hasMoreTokens()) {
			String userId = st.nextToken();
			Message smsMessage = getMessage(userId, message, info);
			if (smsMessage != null) {
				messages.add(smsMessage);
			}
		}
		return messages;
	}

	public void addAlarmRemind(AlarmRemindEntity remind) {
		// Inserts a remind row only when none exists for this alarm and receivers string. Unlike
		// the check in validate, this one ignores the interval.
		List remindList = jdbcTemplate.query("select * from "
				+ _getRemindTable() + " where ALARMID=? and PHONES=?",
				new AlarmRemindEntityRowMapper(), new Object[] {
						remind.getAlarmId(), remind.getPhones() });
		if (remindList == null || remindList.size() == 0) {
			addRemind(remind);
		}
	}

	/**
	 * 发送提示短信
	 * 
	 * @param subscribe
	 * @param message
	 */
	private void notify(SubscribeEntity subscribe, String message) {
		// Sends one notice to each receiver who has a non-empty mobile and is not the rule's
		// creator, with the text prefixed by "[creator id]". Any exception is logged and
		// swallowed, so a failed notice never undoes the rule change that came before it.
		try {
			List allMessages = new ArrayList();

			String[] userIdArray = subscribe.getReceivers().split(";");
			for (int i = 0; i < userIdArray.length; i++) {
				User user = userManager.getUser(userIdArray[i]);

				if (user != null && user.getMobile() != null
						&& user.getMobile().length() > 0
						&& !user.getId().equals(subscribe.getUserId())) {
					String msgContent = "[" + subscribe.getUserId() + "]"
							+ message;
					String phoneNumber = user.getMobile();

					allMessages
							.add(sender.createSmsMessage(phoneNumber, msgContent));
				}

			}

			sender.send((Message[]) allMessages
					.toArray(new Message[allMessages.size()]));

		} catch (Exception e) {
			logger.error("发送提示消息错误", e);
		}
	}

	private void notifyDutyOfficer(String dutyOfficersPhones, String message) {
		// Each entry is treated as a user id and looked up through userManager. Each user with a
		// mobile gets the alarm content in brackets plus a fixed overdue note.
		try {

			List allMessages = new ArrayList();

			String[] userIds = dutyOfficersPhones.split(";");
			for (int i = 0; i < userIds.length; i++) {
				User user = userManager.getUser(userIds[i]);

				if (user != null && user.getMobile() != null
						&& user.getMobile().length() > 0) {
					String msgContent = "[" + message + "]" + "在规定的时间内未被处理。";
					allMessages.add(sender.createSmsMessage(user.getMobile(),
							msgContent));
				}

			}

			sender.send((Message[]) allMessages
					.toArray(new Message[allMessages.size()]));

		} catch (Exception e) {
			logger.error("向上级责任人发送提示消息错误", e);
		}
	}

	private boolean check(List list, String param) {
		// Returns true when param is already in the list, and also when the list or param is null,
		// so callers treat null as present and add nothing. If an exception occurs, it is logged
		// and false is returned.
		boolean result = false;

		try {
			if (list == null || param == null) {
				return true;
			}

			for (int i = 0; i < list.size(); i++) {
				if (param.equals((String) list.get(i))) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			logger.error(e.getStackTrace());
		}

		return result;
	}

	public List getSubscribesPathList() {
		// Collects distinct object ids from the include paths of the rules the context user may
		// see: rules they created or receive, or all rules for root. A user must be set in the
		// context.
		List subscribes = getAllSubscribes();
		List result = new ArrayList();

		if (subscribes == null || subscribes.size() == 0) {
			return result;
		}

		User current = (User) Context.getContext().getAttribute(Context.USER);
		Iterator iter = subscribes.iterator();

		while (iter.hasNext()) {
			SubscribeEntity subscribe = (SubscribeEntity) iter.next();
			String receivers = subscribe.getReceivers();
			String[] receiversArray = receivers.split(";");
			if (current.getId().equals(subscribe.getUserId())
					|| current.getId().equals("root")) {

			} else {
				boolean isMatched = false;
				for (int i = 0; i < receiversArray.length; i++) {
					if (receiversArray[i].equals(current.getId())) {
						isMatched = true;
					}
				}
				if (isMatched) {

				} else {
					continue;
				}

			}
			String includePaths = subscribe.getIncludePaths();
			if (includePaths != null) {
				// The tokens are raw object ids, not resolved paths. check keeps the result free
				// of duplicates with a linear scan.
				StringTokenizer st = new StringTokenizer(includePaths, ";");
				while (st.hasMoreTokens()) {
					String moId = st.nextToken();
					if (moId != null && !"".equals(moId)) {
						if (!check(result, moId)) {
							result.add(moId);
						}
					}
				}
			}
		}
		return result;
	}

	public List getSubscribesUserList() {
		// Uses the same visibility rule as getSubscribesPathList but collects distinct receiver
		// ids. split keeps empty strings between separators, so "u1;;u2" adds an empty entry.
		List subscribes = getAllSubscribes();
		List result = new ArrayList();

		if (subscribes == null || subscribes.size() == 0) {
			return result;
		}

		User current = (User) Context.getContext().getAttribute(Context.USER);
		Iterator iter = subscribes.iterator();

		while (iter.hasNext()) {
			SubscribeEntity subscribe = (SubscribeEntity) iter.next();
			String receivers = subscribe.getReceivers();
			String[] receiversArray = receivers.split(";");
			if (current.getId().equals(subscribe.getUserId())
					|| current.getId().equals("root")) {

			} else {
				boolean isMatched = false;
				for (int i = 0; i < receiversArray.length; i++) {
					if (receiversArray[i].equals(current.getId())) {
						isMatched = true;
					}
				}
				if (isMatched) {

				} else {
					continue;
				}

			}
			for (int i = 0; i < receiversArray.length; i++) {
				if (!check(result, receiversArray[i])) {
					result.add(receiversArray[i]);
				}
			}
		}
		return result;
	}

	public void removeSubscibe(String id, String isSend) {
		// Unlike the one-argument form, this always deletes all of the rule's remind rows and
		// sends the notice only when isSend is "true". Every error is caught and logged.
		try {
			SubscribeEntity subscribe = getSubscribe(id);

			_removeSubscribeFromDB(id);

			businessLogger.log("subscribe", id, "删除" + modeName
					+ "订阅规则,包含路径为" + subscribe.getIncludePaths() + ",操作人："
					+ subscribe.getUserId() + ",接收人为"
					+ subscribe.getReceivers());
			removeCache(id);

			jdbcTemplate.update("delete from " + _getRemindTable()
					+ " where subscibeid=?", new Object[] { id });

			String msg = "[BOMC]"
					+ "用户删除了在BOMC中的"
					+ modeName
					+ "短信订阅规则。详细情况可登录BOMC系统进行查询。";
			if (isSend != null && "true".equals(isSend)) {
				notify(subscribe, msg);
			}
		} catch (Exception e) {
			logger.error("删除" + modeName + "订阅规则失败：", e);
		}
	}

	public void updateSubscribe(SubscribeEntity subscribe, String isSend) {
		// Unlike the one-argument form, a period that drops to 0 or below deletes the remind row,
		// and a changed period also copies the time limit in the same write.
		_updateSubscribeOfDB(subscribe);
		List remindList = jdbcTemplate.query("select * from "
				+ _getRemindTable() + " where SUBSCIBEID=?",
				new AlarmRemindEntityRowMapper(),
				new Object[] { subscribe.getId() });
		if (remindList == null || remindList.size() == 0) {

		} else {
			for (int i = 0; i < remindList.size(); i++) {
				AlarmRemindEntity remind = (AlarmRemindEntity) remindList
						.get(i);

				if (remind != null
						&& remind.getIntervalTime() != subscribe
								.getRemindPeriod()) {
					if (subscribe.getRemindPeriod() <= 0) {
						removeRemind(remind);
					} else {
						remind.setIntervalTime(subscribe.getRemindPeriod());
						remind.setTimeLimit(subscribe.getTimeLimit());
						updateRemind(remind);
					}
				} else if (remind != null
						&& remind.getTimeLimit() != subscribe.getTimeLimit()) {
					remind.setTimeLimit(subscribe.getTimeLimit());
					updateRemind(remind);
				}
			}
		}
		businessLogger.log("subscribe", subscribe.getId(), "修改" + modeName
				+ "订阅规则" + ",操作人：" + subscribe.getUserId() + ",接受人为"
				+ subscribe.getReceivers());

		updateCache(subscribe);
		String msg = "[BOMC]"
				+ "用户在BOMC中修改一条"
				+ modeName
				+ "短信订阅规则。详细情况可登录BOMC系统进行查询。";
		if (isSend != null && "true".equals(isSend)) {
			notify(subscribe, msg);
		}
	}

	public void addSubscribe(SubscribeEntity subscribe, String isSend) {
		// Works like addSubscribe(subscribe), but the notice is sent only when isSend is exactly
		// "true", and its text starts with a fixed tag.
		_addSubscribeToDB(subscribe);
		businessLogger.log("subscribe", subscribe.getId(), "新增一条" + modeName
				+ "订阅规则ID为:" + subscribe.getId() + ",包括对象路径："
				+ subscribe.getIncludePaths() + ",操作人："
				+ subscribe.getUserId() + ",接受人为" + subscribe.getReceivers());
		insertCache(subscribe);

		String msg = "[BOMC]"
				+ "用户在BOMC中为您添加了一条"
				+ modeName
				+ "短信订阅规则。详细情况可登录BOMC系统进行查询。";
		if ("true".equals(isSend)) {
			notify(subscribe, msg);
		}
	}

	private boolean validateReminds(String subscibeId) {
		// Decides whether a deleted rule's remind rows should stay. It returns true when the rule
		// has no rows, and false when none of their alarms can be fetched. Otherwise it tests the
		// first fetched alarm against each user's cached rules. On the first match it moves every
		// row to the matching rule and returns true; if no user matches, it returns false.
		List reminds = jdbcTemplate.query(
				"select * from " + _getRemindTable() + " where SUBSCIBEID=?",
				new AlarmRemindEntityRowMapper(), new Object[] { subscibeId });
		if (reminds == null || reminds.size() == 0) {
			return true;
		}
		String[] alarmIds = new String[reminds.size()];
		for (int i = 0; i < reminds.size(); i++) {
			alarmIds[i] = ((AlarmRemindEntity) reminds.get(i)).getAlarmId();
		}
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setAlarmIds(alarmIds);
		AlarmInfo[] alarmInfos = alarmManager.fecthAlarm(filter);
		if (alarmInfos == null || alarmInfos.length == 0) {
			return false;
		}

		int size = 0;
		Map snapshot = copyCache();
		Iterator iter = snapshot.keySet().iterator();
		while (iter.hasNext()) {
			String userId = (String) iter.next();

			List subscribeList = (List) snapshot.get(userId);
			// validate can also insert a new remind row for the matching rule as a side effect.
			SubscribeEntity subscribe = validate(userId, alarmInfos[0],
					subscribeList);
			if (subscribe != null) {
				for (int i = 0; i < reminds.size(); i++) {
					AlarmRemindEntity remind = (AlarmRemindEntity) reminds
							.get(i);
					remind.setSubscibeId(subscribe.getId());
					updateRemind(remind);
				}
				break;
			}
			size++;
		}
		// size counts users that did not match. It equals the snapshot size only when nobody
		// matched, which includes an empty cache.
		if (size != snapshot.size()) {
			return true;
		}

		return false;
	}

	private boolean validateGrade(String ruleGrades, int alarmGrade) {
		// A null or empty list allows every grade. Otherwise the list holds ';'-separated
		// integers: "2;3" accepts grade 3 and rejects grade 1. A non-numeric entry throws
		// NumberFormatException.
		if (ruleGrades == null || ruleGrades.length() == 0) {
			return true;
		}

		String[] rGrades = ruleGrades.split(";");
		for (int i = 0; i < rGrades.length; i++) {
			if (Integer.parseInt(rGrades[i]) == alarmGrade) {
				return true;
			}
		}
		return false;
	}

	public String gerUserMobile(String userId) {
		// Returns "" instead of null when the user or the mobile number is missing.
		User user = userManager.getUser(userId);

		if (user != null && user.getMobile() != null) {
			return user.getMobile();
		}

		return "";
	}

	public String ChineseToBytesString(String chineseStr) {
		// Encodes with the platform default charset and writes each signed byte in decimal
		// followed by ';', so "A" gives "65;" and non-ASCII bytes appear as negative numbers.
		byte[] b = chineseStr.getBytes();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			result.append(b[i]).append(";");
		}
		return result.toString();
	}

	private String getPathByMoIdStr(String moIdStr) {
		// Joins the dot paths of ';'-separated ids and keeps unknown ids as they are. It returns
		// null if any id is the root marker, and "" for null or empty input. Example: "m1;m2" with
		// m2 unknown gives m1's dot path, then ";m2".
		StringBuffer path = new StringBuffer();
		if (moIdStr != null && !"".equals(moIdStr)) {
			String[] moIds = moIdStr.split(";");
			for (int i = 0; i < moIds.length; i++) {
				if (PATH_ROOT.equals(moIds[i])) {
					return null;
				}
				MoInfo mo = configManager.findMoById(moIds[i]);
				if (mo == null) {
					path.append(moIds[i]);
				} else {
					path.append(mo.getDotPath());
				}

				if (i != (moIds.length - 1)) {
					path.append(";");
				}
			}
		}
		return path.toString();
	}
	
	private String _getPathByMoId(String moId) {
		// Returns null for an empty or unknown id, so callers drop it. The root marker is passed
		// through unchanged.
		if (moId == null || moId.length() == 0) {
			return null;
		}

		if (PATH_ROOT.equals(moId)) {
			return PATH_ROOT;
		}

		MoInfo mo = configManager.findMoById(moId);
		if (mo != null) {
			return mo.getDotPath();
		}

		return null;
	}

	private String[] _getPathsByMoIds(String moIdStr) {
		// Resolves each id, drops unknown ones and removes duplicates through a HashSet, so the
		// output order does not follow the input. Example: "a;b;a" with b unknown gives a single
		// path. It returns null when the input is empty or nothing resolves, and setChecker
		// receives that null.
		if (moIdStr == null || moIdStr.length() == 0) {
			return null;
		}

		String[] moIds = moIdStr.split(";");
		Set<String> set = new HashSet<String>();
		String path = null;

		for (int i = 0; i < moIds.length; i++) {
			path = _getPathByMoId(moIds[i]);
			if (path != null && path.length() > 0) {
				set.add(path);
			}
		}

		if (set.size() == 0)
			return null;

		String[] moPaths = new String[set.size()];
		set.toArray(moPaths);
		return moPaths;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		// Sets all mode-dependent state at once and must run before init. Any non-zero value
		// selects the forecast name, logger category, topic and tables.
		this.mode = mode;
		this.modeName = this.mode == 0 ? "告警" : "预警";
		this.logger = LogFactory
				.getLog(this.mode == 0 ? SubscribeManagerImpl.class
						: ForecastSubscribeManagerImpl.class);
		this.modeTopic = this.mode == 0 ? "alarm"
				: "forecast";
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// The template is built from the same source that saveMsgSendLog uses for its raw
		// connection.
		this.jdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}

	private String _getSubscribeTable() {
		return this.mode == 0 ? "TD_TT_SUBSCIBE"
				: "TD_TT_FORECAST_SUBSCIBE";
	}

	private String _getRemindTable() {
		return this.mode == 0 ? "TF_TT_ALARM_REMIND"
				: "TF_TT_FORECAST_REMIND";
	}

	private String _getSendTable() {
		return this.mode == 0 ? "TF_TT_ALARM_SEND"
				: "TF_TT_FORECAST_SEND";
	}

	private void _addSubscribeToDB(SubscribeEntity subscribe) {
		// Assigns a fresh UUID to the caller's entity before inserting all 23 columns, so the
		// object carries the stored id afterward. The booleans are written as 1 or 0, to match the
		// > 0 test in the row mapper.
		subscribe.setId(AlarmUtil.getUUID());
		jdbcTemplate
				.update("insert into "
						+ _getSubscribeTable()
						+ "(" + "id,source,code,contentpattern,includepaths,"
						+ "excludepaths,userid,beginhour,endhour,"
						+ "mostate,receivers,remindperiod,isforself,"
						+ "logicmode,checkernames,codeids,message,mocaptions,"
						+ "remark,duty_officer,time_limit,grades,remind_times" + ")"
						+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { subscribe.getId(),
								subscribe.getSource(), subscribe.getCode(),
								subscribe.getContentPattern(),
								subscribe.getIncludePaths(),
								subscribe.getExcludePaths(),
								subscribe.getUserId(), subscribe.getBeginHour(),
								subscribe.getEndHour(), subscribe.getMoState(),
								subscribe.getReceivers(),
								subscribe.getRemindPeriod(),
								subscribe.isForSelf() ? 1 : 0,
								subscribe.isLogicMode() ? 1 : 0,
								subscribe.getCheckerNames(),
								subscribe.getCodeIds(), subscribe.getMessage(),
								subscribe.getMoCaptions(),
								subscribe.getRemark(),
								subscribe.getDutyOfficers(),
								subscribe.getTimeLimit(),
								subscribe.getGrades(),
								subscribe.getRemindTimes() });
	}

	private void _updateSubscribeOfDB(SubscribeEntity subscribe) {
		// Rewrites every column except id, selecting the row by the entity's id.
		jdbcTemplate
				.update("update "
						+ _getSubscribeTable()
						+ " set "
						+ "source=?,code=?,contentpattern=?,includepaths=?,"
						+ "excludepaths=?,userid=?,beginhour=?,endhour=?,"
						+ "mostate=?,receivers=?,remindperiod=?,isforself=?,"
						+ "logicmode=?,checkernames=?,codeids=?,message=?,"
						+ "mocaptions=?,remark=?,duty_officer=?,"
						+ "time_limit=?,grades=?,remind_times=? where id=?",
						new Object[] { subscribe.getSource(),
								subscribe.getCode(),
								subscribe.getContentPattern(),
								subscribe.getIncludePaths(),
								subscribe.getExcludePaths(),
								subscribe.getUserId(), subscribe.getBeginHour(),
								subscribe.getEndHour(), subscribe.getMoState(),
								subscribe.getReceivers(),
								subscribe.getRemindPeriod(),
								subscribe.isForSelf() ? 1 : 0,
								subscribe.isLogicMode() ? 1 : 0,
								subscribe.getCheckerNames(),
								subscribe.getCodeIds(), subscribe.getMessage(),
								subscribe.getMoCaptions(),
								subscribe.getRemark(),
								subscribe.getDutyOfficers(),
								subscribe.getTimeLimit(),
								subscribe.getGrades(),
								subscribe.getRemindTimes(), subscribe.getId() });
	}

	private void _removeSubscribeFromDB(String id) {
		jdbcTemplate.update("delete from " + _getSubscribeTable()
				+ " where id=?", new Object[] { id });
	}

	public List<String> getStrategyByAlarm(String alarmId, int day) {
		return null;
	}

	public Set<String> getSubscribeUsersByAlarm(AlarmInfo alarmInfo) {
		return null;
	}

	public List<SubscribeEntity> getSubscribesByAlarm(AlarmInfo alarmInfo) {
		return null;
	}

	public Set<String> getReceiversByAlarm(String alarmId) {
		return null;
	}
}
