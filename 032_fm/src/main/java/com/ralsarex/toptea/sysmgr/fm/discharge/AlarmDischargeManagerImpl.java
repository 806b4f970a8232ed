/*
 * Keeps alarm-discharge rules in memory and runs discharges through a database stored procedure.
 * setMode picks alarm or forecast behaviour: the procedure name, log category, display name and
 * event topic. setDataSource builds the JDBC template, so both must be called before init loads
 * the rules. Rules are stored in two caches, by id and in query order, and replaced under the
 * write lock while readers use the read lock. Each discharge binds a filter to the procedure. When
 * the procedure reports a nonzero result, an event is published on the mode's topic.
 */
package com.ralsarex.toptea.sysmgr.fm.discharge;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.util.OperationResult;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class AlarmDischargeManagerImpl implements AlarmDischargeManager {

	
	/**
	 * Within this class it is referenced only as the logger category for forecast mode in setMode.
	 */
	class ForecastDischargeManagerImpl extends AlarmDischargeManagerImpl {
		
	}
	/**
	 * 日志类型。
	 */
	public static final String LOG_TYPE = "fm";
	
	/**
	 * 日志输出对象。
	 */
	private Log logger;

	/**
	 * jdbc数据模板。
	 */
	private SimpleJdbcTemplate jdbcTemplate;
	
	/**
	 * 模式。
	 */
	private int mode;
	
	/**
	 * 模式名称。
	 */
	private String modeName;

	/**
	 * 模式主题。
	 */
	private String modeTopic;
	
	/**
	 * 告警清除规则缓存对象。按照规则主键存储。
	 */
	private Map<String, AlarmDischargeRule> cacheById = new HashMap<String, AlarmDischargeRule>();

	/**
	 * 告警清除规则缓存对象。按照比较顺序存储。
	 */
	private List<AlarmDischargeRule> cacheByPath = new LinkedList<AlarmDischargeRule>();

	/**
	 * 数据库源。
	 */
	private DataSource dataSource;
	
	/**
	 * 告警事件中心。
	 */
	private TopicEventCenter eventCenter;

	/**
	 * 读写锁。
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * 读锁。
	 */
	private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();

	/**
	 * 写锁。
	 */
	private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
	
	/**
	 * Needs setMode first, because the logger stays null until then. Also needs setDataSource
	 * first, because the JDBC template is built there.
	 */
	public void init() {
		this.loadAllAlarmDischargeRules();
	}
	
	/**
	 * 加载告警清除规则。
	 */
	public void loadAllAlarmDischargeRules() {
		logger.debug("加载告警清除规则...");
		// Clearing and refilling both caches under the write lock means readers never see a
		// half-loaded set.
		wlock.lock();
		final String sql = "select * from TD_TT_ALARM_DISCHARGE_RULE";
		try {
			cacheById.clear();
			cacheByPath.clear();
			List<AlarmDischargeRule> ruleList = jdbcTemplate.query(sql, new AlarmDischargeRuleRowMapper());
			for (int i = 0; i < ruleList.size(); i++) {
				AlarmDischargeRule rule = ruleList.get(i);
				cacheById.put(rule.getId(), rule);
				cacheByPath.add(rule);
			}
			logger.debug(new StringBuilder("加载告警清除规则成功，共加载规则").append(cacheById.size()).append("个").toString());
		} catch (Exception e) {
			// The caches were cleared before the query, so a failed load leaves them empty. The
			// error is only logged, not thrown.
			logger.error(new StringBuilder("加载告警清除规则失败:").append(e.getMessage()).toString(), e);
		} finally {
			wlock.unlock();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<AlarmDischargeRule> getAllAlarmDischargeRules() {
		rlock.lock();
		try {
			List<AlarmDischargeRule> ruleList = new ArrayList<AlarmDischargeRule>();
			// Returns a fresh list, so callers can change it freely. Its order follows HashMap
			// order, not load order.
			ruleList.addAll(cacheById.values());
			return ruleList;
		} finally {
			rlock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public AlarmDischargeRule getAlarmDischargeRuleById(String ruleId) {
		// A null or empty id returns null without taking the lock.
		if (ruleId == null || ruleId.length() == 0) return null;
		rlock.lock();
		try {
			return cacheById.get(ruleId);
		} finally {
			rlock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public OperationResult createAlarmDischargeRule(AlarmDischargeRule rule) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public OperationResult modifyAlarmDischargeRule(AlarmDischargeRule rule) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public OperationResult removeAlarmDischargeRule(String ruleId) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dischargeAlarm(AlarmDischargeRule rule) {
		// Rule-based discharges always pass includeAttach as true.
		dischargeAlarm(rule.getFilter(), rule.getDischargeUser(), rule.getDischargeMethod(), true);
	}
	
	/**
	 * Copies the ordered rules under the read lock and runs them outside it, so a reload is not
	 * blocked by database calls. If one rule throws BaseException, the rules after it are skipped.
	 */
	public void doDischarge() {
		List<AlarmDischargeRule> rules;
		rlock.lock();
		try {
			rules = new ArrayList<AlarmDischargeRule>(cacheByPath);
		} finally {
			rlock.unlock();
		}
		for (int i=0; i<rules.size(); i++) {
			AlarmDischargeRule rule = rules.get(i);
			this.dischargeAlarm(rule);
		}
	}
	
	public void dischargeAlarm(AlarmFilterInfo filter, String dischargeUser, String dischargeMethod, boolean includeAttach) {

		Connection connection = null;
		CallableStatement cs = null;
		String sid = "";
		try {
			connection = dataSource.getConnection();
			// The procedure name depends on the mode. There are 19 placeholders: parameters 1–16
			// are inputs and 17–19 are outputs.
			cs = connection.prepareCall(
					new StringBuilder("{call ").append(mode == AlarmInfo.MODE_ALARM ? "P_DISCHARGE_ALARMS_1" : "P_DISCHARGE_FORECASTS_1").append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}").toString());
			// Each optional filter field is bound either as its value or as a typed SQL NULL, so
			// the procedure can tell which criteria are set.
			if (filter.getSource() != null) {
				cs.setString(1, filter.getSource());
			} else {
				cs.setNull(1, Types.VARCHAR);
			}
			if (filter.getCode() != null) {
				cs.setString(2, filter.getCode());
			} else {
				cs.setNull(2, Types.VARCHAR);
			}
			// A time of 0 counts as unset. DailyAlarmCleaner sets only the end time, so the start
			// time goes in as NULL.
			if (filter.getStartTime() != 0) {
				cs.setTimestamp(3, new Timestamp(filter.getStartTime()));
			} else {
				cs.setNull(3, Types.DATE);
			}
			if (filter.getEndTime() != 0) {
				cs.setTimestamp(4, new Timestamp(filter.getEndTime()));
			} else {
				cs.setNull(4, Types.DATE);
			}
			// getGrade() is null-checked and then unboxed by setInt.
			if (filter.getGrade() != null) {
				cs.setInt(5, filter.getGrade());
			} else {
				cs.setNull(5, Types.NUMERIC);
			}
			if (filter.getAlarmContent() != null) {
				cs.setString(6, filter.getAlarmContent());
			} else {
				cs.setNull(6, Types.VARCHAR);
			}
			if (filter.getWorkId() != null) {
				cs.setString(7, filter.getWorkId());
			} else {
				cs.setNull(7, Types.VARCHAR);
			}
			// Arrays are joined with newlines by toSQLString. Null or empty arrays are sent as
			// NULL.
			if (filter.getGrades() != null && filter.getGrades().length != 0) {
				cs.setString(8, toSQLString(filter.getGrades()));
			} else {
				cs.setNull(8, Types.VARCHAR);
			}
			if (filter.getMoIds() != null && filter.getMoIds().length != 0) {
				cs.setString(9, toSQLString(filter.getMoIds()));
			} else {
				cs.setNull(9, Types.VARCHAR);
			}
			if (filter.getPaths() != null && filter.getPaths().length != 0) {
				cs.setString(10, toSQLString(filter.getPaths()));
			} else {
				cs.setNull(10, Types.VARCHAR);
			}
			if (filter.getCaseIds() != null && filter.getCaseIds().length != 0) {
				cs.setString(11, toSQLString(filter.getCaseIds()));
			} else {
				cs.setNull(11, Types.VARCHAR);
			}
			if (filter.getAlarmIds() != null && filter.getAlarmIds().length != 0) {
				cs.setString(12, toSQLString(filter.getAlarmIds()));
			} else {
				cs.setNull(12, Types.VARCHAR);
			}
			if (dischargeUser != null) {
				cs.setString(13, dischargeUser);
			} else {
				cs.setNull(13, Types.VARCHAR);
			}
			if (dischargeMethod != null) {
				cs.setString(14, dischargeMethod);
			} else {
				cs.setNull(14, Types.VARCHAR);
			}
			cs.setInt(15, (includeAttach ? 1 : 0));
			// The acknowledgement status is always bound as an int and has no NULL form.
			cs.setInt(16, filter.getAckStatus());
			// Out parameter 17 is the result code and 18 is the string sent in the event.
			// Parameter 19 is registered but never read here.
			cs.registerOutParameter(17, Types.NUMERIC);
			cs.registerOutParameter(18, Types.VARCHAR);
			cs.registerOutParameter(19, Types.NUMERIC);
			cs.execute();
			int result = cs.getInt(17);
			// Only a nonzero result publishes an event. A null id string is sent as "".
			if (result != 0) {
				sid = cs.getString(18);
				sid = sid == null ? "" : sid;
				this.sendDischargeEvent(dischargeUser, dischargeMethod, sid);
			}
		} catch (SQLException e) {
			logger.error(new StringBuilder("清除").append(modeName).append("失败").toString(), e);
			throw new BaseException(new StringBuilder("清除").append(modeName).append("失败").toString(), e);
		} finally {
			BeanUtil.closeResource(cs, connection);
		}

	}
	
	/**
	 * A caller equal to USER_SYSTEM gets the four-argument AlarmEventObject with an extra 2, and
	 * any other caller gets the three-argument form. Either way the event goes to the "alarm" or
	 * "forecast" topic set by setMode.
	 */
	private void sendDischargeEvent(String caller, String method, Object object) {
		AlarmEventObject eventObject = null;
		if (USER_SYSTEM.equals(caller)) {
			eventObject = new AlarmEventObject(this, 3, object, 2);
		} else eventObject = new AlarmEventObject(this, 3, object);
		eventCenter.publishEvent(modeTopic, eventObject);
	}

	/**
	 * Puts a newline after every element. For example, {"a","b"} becomes "a\nb\n". Null or empty
	 * input returns null.
	 */
	private String toSQLString(String[] moIds) {
		if (moIds != null && moIds.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<moIds.length; i++) {
				sb.append(moIds[i]).append("\n");
			}
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Same layout as the String version. DailyAlarmCleaner's {3} becomes "3\n".
	 */
	private String toSQLString(int[] grades) {
		if (grades != null && grades.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<grades.length; i++) {
				sb.append(grades[i]).append("\n");
			}
			return sb.toString();
		}
		return null;
	}

	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	/**
	 * Builds a new JDBC template each time, so calling this again replaces the template used by
	 * loadAllAlarmDischargeRules.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		jdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}

	/**
	 * Any mode other than AlarmInfo.MODE_ALARM is treated as forecast for all four settings.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		this.modeName = this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警";
		this.logger = LogFactory.getLog(this.mode == AlarmInfo.MODE_ALARM ? AlarmDischargeManagerImpl.class : ForecastDischargeManagerImpl.class);
		this.modeTopic = this.mode == AlarmInfo.MODE_ALARM ? "alarm" : "forecast";
	}
	
	/**
	 * Compared with the discharge user in sendDischargeEvent. AlarmDischargeRule and
	 * DailyAlarmCleaner both default to this value.
	 */
	public static final String USER_SYSTEM = "system";

	/**
	 * Turns each result row into a new AlarmDischargeRule.
	 */
	private class AlarmDischargeRuleRowMapper implements ParameterizedRowMapper<AlarmDischargeRule> {
		public AlarmDischargeRule mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			AlarmDischargeRule rule = new AlarmDischargeRule();
			
			return rule;
		}
	}

	
}
