/*
 * Stores log rules in the TF_TT_LOGRULE table through a JDBC DataSource and decides which rules a
 * given log entry satisfies. Each write (add, update, delete) runs its SQL first. Only if that
 * succeeds does it build a readable Chinese summary and record it through the BusinessLogger,
 * turning user ids into names via the userManager held in the Context. Matching runs rule by rule:
 * findLogs turns a rule's fields into a LogFilter, and the BusinessLogger returns the logs that
 * pass it. An entry matches when its id is among those logs, after lock, send-flag and
 * effective-time checks. Both the DataSource and the BusinessLogger must be set before any other
 * method is called.
 */
package com.ralsarex.toptea.auc.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.LogFilter;
import com.ralsarex.toptea.auc.LogInfo;
import com.ralsarex.toptea.auc.LogRule;
import com.ralsarex.toptea.auc.LogRuleManager;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;
import com.ralsarex.toptea.util.TimeExpression;
import com.ralsarex.toptea.util.TimeExpressionUtil;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogRuleManagerImpl implements LogRuleManager {
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Source of every connection; each method opens its own connection and closes it in its
	 * finally block through BeanUtil.closeResource.
	 */
	private DataSource dataSource;
	/**
	 * Receives the audit message after each add, update and delete, and answers the log queries
	 * that findLogs uses for rule matching.
	 */
	private BusinessLogger businessLogger;

	public BusinessLogger getBusinessLogger() {
		return businessLogger;
	}

	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Inserts one rule, naming only the columns whose values are present, then writes an audit
	 * entry. Expects addLogRule to have filled in the id, because ID is the one column appended
	 * without a leading comma and every later column adds one.
	 */
	private void saveLogRule(LogRule logRule) {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			// sql collects column names and value collects the matching placeholders or literals
			// in the same order, so the nth column lines up with the nth entry of value.
			StringBuffer sql = new StringBuffer("insert into TF_TT_LOGRULE (");
			StringBuffer value = new StringBuffer();
			// bound in order to the "?" placeholders of value
			List params = new ArrayList();
			if (logRule.getId() != null) {
				sql.append(" ID");
				value.append("?");
				params.add(logRule.getId());
			}
			if (logRule.getLogType() != null) {
				sql.append(" ,LOG_TYPE");
				value.append(",?");
				params.add(logRule.getLogType());
			}
			if (logRule.getUserId() != null) {
				sql.append(" ,USER_ID");
				value.append(",?");
				params.add(logRule.getUserId());
			}
			if (logRule.getUserIp() != null) {
				sql.append(" ,USER_IP");
				value.append(",?");
				params.add(logRule.getUserIp());
			}
			if (logRule.getObjectId() != null) {
				sql.append(" ,OBJECT_ID");
				value.append(",?");
				params.add(logRule.getObjectId());
			}
			if (logRule.getObjectCaption() != null) {
				sql.append(" ,OBJECT_CAPTION");
				value.append(",?");
				params.add(logRule.getObjectCaption());
			}
			if (logRule.getOpType() != null) {
				sql.append(" ,OP_TYPE");
				value.append(",?");
				params.add(logRule.getOpType());
			}
			if (logRule.getEffectiveTime() != null) {
				sql.append(",EFFECTIVE_TIME");
				value.append(",?");
				params.add(logRule.getEffectiveTime());
			}

			// RESULT is always included and written as a literal rather than a parameter: 0 and 1
			// pass through, and any other value, such as 7, is stored as -1, which findLogs later
			// reads as no constraint on result.
			if (logRule.getResult() == 0) {
				sql.append(" ,RESULT");
				value.append(",0");
			} else if (logRule.getResult() == 1) {
				sql.append(" ,RESULT");
				value.append(",1");
			} else {
				sql.append(" ,RESULT");
				value.append(",-1");
			}

			if (logRule.getDoWhat() != null) {
				sql.append(" ,DO_WHAT");
				value.append(",?");
				params.add(logRule.getDoWhat());
			}

			// IS_LOCK is only included when the rule is locked (1); any other value leaves the
			// column out of the insert.
			if (logRule.getIsLock() == 1) {
				sql.append(" ,IS_LOCK");
				value.append(",").append(logRule.getIsLock());
			}

			if (logRule.getNote() != null) {
				sql.append(" ,NOTE");
				value.append(",?");
				params.add(logRule.getNote());
			}
			if (logRule.getRuleOpUser() != null) {
				sql.append(" ,RULE_OP_USER");
				value.append(",?");
				params.add(logRule.getRuleOpUser());
			}

			if (logRule.getCreateTime() != null) {
				sql.append(" ,CREATE_TIME");
				// Timestamp.toString gives the date, the time and up to nine fraction digits; the
				// first 19 characters keep only the date and hh:mm:ss, which to_date then parses.
				String time = logRule.getCreateTime().toString().substring(0, 19);
				value.append(",to_date(?,'YYYY-MM-DD   HH24:MI:SS')");
				params.add(time);
			}

			if (logRule.getReceiver() != null) {
				sql.append(" ,RECEIVER");
				value.append(",?");
				params.add(logRule.getReceiver());
			}
			sql.append(") values(").append(value.toString()).append(")");
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			// Every parameter is bound as a string via String.valueOf, so non-string values reach
			// the driver in their text form.
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, String.valueOf(params.get(i)));
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("日志模块--新增日志规则失败", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		/**
		 * 增加相应操作日志并存入数据库
		 */

		UserManagerImpl userManager =
				(UserManagerImpl) Context.getContext().getAttribute("userManager");
		// The audit text is built only after the insert succeeded; a failed insert throws
		// BaseException before this point, so no audit entry is written for it.
		StringBuffer log = new StringBuffer("【增添日志规则】-");
		if (logRule.getRuleOpUser() != null && !logRule.getRuleOpUser().equals("")) {
			log.append(logRule.getRuleOpUser());
		}
		log.append("在").append(logRule.getCreateTime()).append("新增了如下日志规则：");

		// User ids are turned into display names through userManager; an unknown id yields an
		// empty name rather than an error.
		if (logRule.getUserId() != null && !"".equals(logRule.getUserId())) {
			String userName = "";
			if (logRule.getUserId() != null && userManager.getUser(logRule.getUserId()) != null) {
				userName = userManager.getUser(logRule.getUserId()).getName();
			}
			log.append(" 日志操作人：").append(userName);
		}
		if (logRule.getUserIp() != null && !logRule.getUserIp().equals("")) {
			log.append(" || IP地址：").append(logRule.getUserIp());
		}
		if (logRule.getLogType() != null && !"".equals(logRule.getLogType())) {
			log.append(" || 日志类型：").append(logRule.getLogType());
		}
		if (logRule.getObjectCaption() != null && !"".equals(logRule.getObjectCaption())) {
			log.append(" || 操作对象：").append(logRule.getObjectCaption());
		}
		if (logRule.getDoWhat() != null && !"".equals(logRule.getDoWhat())) {
			log.append(" || 操作描述：").append(logRule.getDoWhat());
		}

		if (logRule.getEffectiveTime() != null) {
			StringBuffer effectiveTime = new StringBuffer();
			try {
				TimeExpression timeExp = new TimeExpression();
				// The effective time holds one or more time expressions separated by '|'. The
				// count printed includes blank segments, which are skipped when describing, so "a|
				// |b" reports 3 periods but describes two.
				String[] exps = logRule.getEffectiveTime().toString().split("\\|");
				if (exps.length > 0) {
					effectiveTime.append(exps.length + "个生效时间段：");
					for (int j = 0; j < exps.length; j++) {
						String exp = exps[j].trim();
						if (!exp.equals("")) {
							timeExp.setExpression(exp);
							effectiveTime.append(timeExp.getDescribe());
						}
					}
				} else {
					effectiveTime.append("没有时间段");
				}
			} catch (Exception e) {
				effectiveTime.append("字符串解析出错");
				logger.error("日志模块--字符串解析出错", e);
			}
			log.append(" || 日志规则的生效时间：").append(effectiveTime);
		}

		if (logRule.getReceiver() != null) {
			String userName = "";
			if (logRule.getReceiver() != null && userManager.getUser(logRule.getReceiver()) != null) {
				userName = userManager.getUser(logRule.getReceiver()).getName();
			}
			log.append(" || 短信接收者：").append(userName);
		}
		// Logged under module "auc" with result 0, using the rule id for both id arguments.
		businessLogger.log("auc", logRule.getId(), log.toString(), "create logRule",
				logRule.getId(), 0);

	}

	/**
	 * Returns the id of the user stored in the Context under Context.USER, or "system" when no
	 * user is present or the lookup throws.
	 */
	private String fetchUserId() {
		User user = null;
		try {
			user = (User) Context.getContext().getAttribute(Context.USER);
		} catch (Exception e) {

		}
		return (user == null) ? "system" : user.getId();
	}

	/**
	 * Assigns a fresh UUID, replacing any id the caller set, so adding the same object twice
	 * creates two rows.
	 */
	public void addLogRule(LogRule logRule) {
		String uuid = StringUtil.createUUID();
		logRule.setId(uuid);

		// A missing create time defaults to now, and a missing or empty rule operator defaults to
		// the current user, so saveLogRule and its audit text see both of them set.
		if (logRule.getCreateTime() == null) {
			logRule.setCreateTime(new Timestamp(System.currentTimeMillis()));
		}

		if (logRule.getRuleOpUser() == null || logRule.getRuleOpUser().length() == 0) {
			logRule.setRuleOpUser(fetchUserId());
		}
		saveLogRule(logRule);

	}

	/**
	 * Deletes all given rules in one statement, then records one audit entry listing who created
	 * each rule and when. A null or empty array returns without touching the database.
	 */
	public void deleteLogRule(String[] logRuleIds) {
		if (logRuleIds == null || logRuleIds.length < 1) {
			return;
		}
		StringBuffer value = new StringBuffer();
		/**
		 * 日志模块--生成相应日志
		 */
		String[] logOpNames = null;
		Timestamp[] createTimes = null;
		UserManagerImpl userManager =
				(UserManagerImpl) Context.getContext().getAttribute("userManager");
		LogRule lr = null;
		logOpNames = new String[logRuleIds.length];
		createTimes = new Timestamp[logRuleIds.length];

		// Each rule is read before the delete, because its creator and create time can't be looked
		// up afterwards. Ids with no row leave null in both arrays, which the audit text prints as
		// "null". The same loop builds one placeholder per id, so three ids give "?,?,?".
		for (int i = 0; i < logRuleIds.length; i++) {
			lr = findLogRuleById(logRuleIds[i]);
			if (lr != null && lr.getRuleOpUser() != null && userManager.getUser(lr.getRuleOpUser()) != null) {
				logOpNames[i] = userManager.getUser(lr.getRuleOpUser()).getName();
			}
			if (lr != null && lr.getCreateTime() != null) {
				createTimes[i] = lr.getCreateTime();
			}
			if (i == 0) {
				value.append("?");
			} else {
				value.append(",?");
			}
		}
		String sql = "delete from tf_tt_logrule where ID in (" + value + ")";
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql);
			// Placeholders are bound in array order, matching the "?" list built above.
			for (int i = 0; i < logRuleIds.length; i++) {
				ps.setString(i + 1, logRuleIds[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("日志模块--删除日志规则失败", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}

		String userName = "";
		// The deleting user is the current Context user, not any rule's operator; fetchUserId is
		// called twice, once to test the lookup and once to read the name.
		if (userManager.getUser(fetchUserId()) != null) {
			userName = userManager.getUser(fetchUserId()).getName();
		}
		StringBuffer log = new StringBuffer("【删除日志规则】-");
		log.append(userName).append("在").append(new Timestamp(System.currentTimeMillis()));
		log.append(" 删除了").append(logRuleIds.length).append("条日志规则：");
		// The arrays were sized from logRuleIds, which holds at least one id here, so this lists
		// one line per requested id, including ids that matched no row.
		if (logOpNames != null && logOpNames.length > 0 && createTimes != null
				&& createTimes.length > 0) {
			for (int i = 0; i < logOpNames.length; i++) {
				log.append(i + 1).append("、由").append(logOpNames[i]).append("在")
						.append(createTimes[i]).append("创建的规则；");
			}
		}
		// Empty strings are passed for both id arguments because the entry covers several rules.
		businessLogger.log("auc", "", log.toString(), "delete logRule", "", 0);

	}

	/**
	 * Rewrites the columns of an existing rule from logRule, then audits the change. Returns
	 * silently when the id is null. The stored row is read first so the audit text can name its
	 * original creator and create time.
	 */
	public void updateLogRule(LogRule logRule) {
		if (logRule.getId() == null) {
			return;
		}

		LogRule lr = findLogRuleById(logRule.getId());
		UserManagerImpl userManager =
				(UserManagerImpl) Context.getContext().getAttribute("userManager");
		String logOpUserName = "";
		Timestamp createTime = null;
		if (lr != null && lr.getRuleOpUser() != null && !lr.getRuleOpUser().equals("")) {
			if (userManager.getUser(lr.getRuleOpUser()) != null) {
				logOpUserName = userManager.getUser(lr.getRuleOpUser()).getName();
			}
		}
		createTime = (lr == null) ? null : lr.getCreateTime();

		Connection con = null;
		PreparedStatement ps = null;
		try {
			StringBuffer sql = new StringBuffer("update TF_TT_LOGRULE set ");
			// bound in order to the "?" placeholders of sql
			List params = new ArrayList();
			// Unlike the insert, the update writes almost every column. Null fields are set to ''
			// rather than left alone, IS_LOCK becomes 0 unless the value is exactly 1, and RESULT
			// is normalized to 0, 1 or -1 as on insert.
			if (logRule.getIsLock() == 1) {
				sql.append(" IS_LOCK = ").append(logRule.getIsLock());
			} else {
				sql.append(" IS_LOCK = 0");
			}
			if (logRule.getLogType() != null) {
				sql.append(" ,LOG_TYPE = ").append("?");
				params.add(logRule.getLogType());
			} else {
				sql.append(" ,LOG_TYPE = ''");
			}
			if (logRule.getUserId() != null) {
				sql.append(" ,USER_ID = ").append("?");
				params.add(logRule.getUserId());
			} else {
				sql.append(" ,USER_ID = ''");
			}
			if (logRule.getUserIp() != null) {
				sql.append(" ,USER_IP = ").append("?");
				params.add(logRule.getUserIp());
			} else {
				sql.append(" ,USER_IP = ''");
			}
			if (logRule.getObjectId() != null) {
				sql.append(" ,OBJECT_ID = ").append("?");
				params.add(logRule.getObjectId());
			} else {
				sql.append(" ,OBJECT_ID = ''");
			}
			if (logRule.getObjectCaption() != null) {
				sql.append(" ,OBJECT_CAPTION = ").append("?");
				params.add(logRule.getObjectCaption());
			} else {
				sql.append(" ,OBJECT_CAPTION = ''");
			}
			if (logRule.getOpType() != null) {
				sql.append(" ,OP_TYPE = ").append("?");
				params.add(logRule.getOpType());

			} else {
				sql.append(" ,OP_TYPE = ''");
			}

			if (logRule.getEffectiveTime() != null) {
				sql.append(",EFFECTIVE_TIME = ").append("?");
				params.add(logRule.getEffectiveTime());
			} else {
				sql.append(" ,EFFECTIVE_TIME = ''");
			}

			if (logRule.getResult() == 0) {
				sql.append(" ,RESULT = 0");
			} else if (logRule.getResult() == 1) {
				sql.append(" ,RESULT = 1");
			} else {
				sql.append(" ,RESULT = -1");
			}

			if (logRule.getDoWhat() != null) {
				sql.append(" ,DO_WHAT = ").append("?");
				params.add(logRule.getDoWhat());
			} else {
				sql.append(" ,DO_WHAT = ''");
			}

			if (logRule.getNote() != null) {
				sql.append(" ,NOTE = ").append("?");
				params.add(logRule.getNote());
			} else {
				sql.append(" ,NOTE = ''");
			}

			// RECEIVER is the only field left unchanged when null; RULE_OP_USER and CREATE_TIME
			// are never touched, so they keep their values from the insert.
			if (logRule.getReceiver() != null) {
				sql.append(" ,RECEIVER = ").append("?");
				params.add(logRule.getReceiver());
			}

			// The id is added last because its placeholder is the last one in the statement.
			sql.append(" where id = ?");
			params.add(logRule.getId());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, String.valueOf(params.get(i)));
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("日志模块--修改日志规则失败", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		/**
		 * 日志模块--生成相应日志
		 */

		String userName = "";
		// userName starts as the current user's name and is later reused for the rule's user and
		// receiver; each of those is appended only when its lookup finds a user.
		if (userManager.getUser(fetchUserId()) != null) {
			userName = userManager.getUser(fetchUserId()).getName();
		}
		StringBuffer log = new StringBuffer("【修改日志规则】-");
		log.append(userName).append("在").append(new Timestamp(System.currentTimeMillis()));
		// logOpUserName and createTime come from the row read before the update; if no row
		// existed, they print as an empty string and "null".
		log.append(" 修改了由").append(logOpUserName).append("在").append(createTime).append("创建的规则；");
		log.append(" 修改后的日志规则如下：");
		if (logRule.getUserId() != null && !"".equals(logRule.getUserId())) {
			if (userManager.getUser(logRule.getUserId()) != null) {
				userName = userManager.getUser(logRule.getUserId()).getName();
				log.append(" 日志操作人：").append(userName);
			}
		}
		if (logRule.getUserIp() != null && !logRule.getUserIp().equals("")) {
			log.append(" || IP地址：").append(logRule.getUserIp());
		}
		if (logRule.getLogType() != null && !"".equals(logRule.getLogType())) {
			log.append(" || 日志类型：").append(logRule.getLogType());
		}
		if (logRule.getObjectCaption() != null && !"".equals(logRule.getObjectCaption())) {
			log.append(" || 操作对象：").append(logRule.getObjectCaption());
		}
		if (logRule.getDoWhat() != null && !"".equals(logRule.getDoWhat())) {
			log.append(" || 操作描述：").append(logRule.getDoWhat());
		}

		if (logRule.getEffectiveTime() != null) {
			StringBuffer effectiveTime = new StringBuffer();
			try {
				TimeExpression timeExp = new TimeExpression();
				String[] exps = logRule.getEffectiveTime().toString().split("\\|");
				if (exps.length > 0) {
					effectiveTime.append(exps.length + "个生效时间段：");
					for (int j = 0; j < exps.length; j++) {
						String exp = exps[j].trim();
						if (!exp.equals("")) {
							timeExp.setExpression(exp);
							effectiveTime.append(timeExp.getDescribe());
						}
					}
				} else {
					effectiveTime.append("没有时间段");
				}
			} catch (Exception e) {
				effectiveTime.append("字符串解析出错");
				logger.error("日志模块--字符串解析出错", e);
			}
			log.append(" || 日志规则的生效时间：").append(effectiveTime.toString());
		}
		if (logRule.getReceiver() != null) {
			if (userManager.getUser(logRule.getReceiver()) != null) {
				userName = userManager.getUser(logRule.getReceiver()).getName();
				log.append(" || 短信接收者：").append(userName);
			}
		}
		businessLogger.log("auc", logRule.getId(), log.toString(), "update logRule",
				logRule.getId(), 0);

	}

	/**
	 * Loads every rule ordered by create time; columns that are NULL leave the matching LogRule
	 * field unset. Returns an empty list when the table is empty, never null.
	 */
	public List findAllLogRule() {
		LogRule logRule = null;
		List list = new ArrayList();
		String sql =
				" select ID, LOG_TYPE,USER_ID,USER_IP,OBJECT_ID,OBJECT_CAPTION, OP_TYPE,EFFECTIVE_TIME,RESULT,DO_WHAT,  IS_LOCK,NOTE,RULE_OP_USER,CREATE_TIME,RECEIVER  from tf_tt_logrule order by CREATE_TIME";
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = dataSource.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				logRule = new LogRule();
				if (rs.getString("ID") != null) {
					logRule.setId(rs.getString("ID"));
				}
				if (rs.getTimestamp("CREATE_TIME") != null) {
					logRule.setCreateTime(rs.getTimestamp("CREATE_TIME"));
				}
				if (rs.getString("DO_WHAT") != null) {
					logRule.setDoWhat(rs.getString("DO_WHAT"));
				}
				if (rs.getString("EFFECTIVE_TIME") != null) {
					logRule.setEffectiveTime(rs.getString("EFFECTIVE_TIME"));
				}
				// getInt returns 0 for a NULL IS_LOCK, so such rules count as unlocked.
				logRule.setIsLock(rs.getInt("IS_LOCK"));
				if (rs.getString("LOG_TYPE") != null) {
					logRule.setLogType(rs.getString("LOG_TYPE"));
				}
				if (rs.getString("NOTE") != null) {
					logRule.setNote(rs.getString("NOTE"));
				}
				if (rs.getString("OBJECT_CAPTION") != null) {
					logRule.setObjectCaption(rs.getString("OBJECT_CAPTION"));
				}
				if (rs.getString("OBJECT_ID") != null) {
					logRule.setObjectId(rs.getString("OBJECT_ID"));
				}
				if (rs.getString("OP_TYPE") != null) {
					logRule.setOpType(rs.getString("OP_TYPE"));
				}
				if (rs.getString("RECEIVER") != null) {
					logRule.setReceiver(rs.getString("RECEIVER"));
				}
				// RESULT is normalized the same way it is written: 0 and 1 are kept and anything
				// else, such as 2, becomes -1; a NULL result reads as 0 through getInt.
				if (rs.getInt("RESULT") == 0) {
					logRule.setResult(rs.getInt("RESULT"));
				} else if (rs.getInt("RESULT") == 1) {
					logRule.setResult(1);
				} else {
					logRule.setResult(-1);
				}
				if (rs.getString("RULE_OP_USER") != null) {
					logRule.setRuleOpUser(rs.getString("RULE_OP_USER"));
				}
				if (rs.getString("USER_ID") != null) {
					logRule.setUserId(rs.getString("USER_ID"));
				}
				if (rs.getString("USER_IP") != null) {
					logRule.setUserIp(rs.getString("USER_IP"));
				}
				list.add(logRule);
			}
			return list;
		} catch (SQLException e) {
			logger.error("日志模块--查找日志规则失败", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, stmt, con);
		}
	}

	/**
	 * Reads one rule by id, treating empty strings like NULL for text columns, and returns null
	 * when no row matches. The id is copied from the argument rather than from the row.
	 */
	public LogRule findLogRuleById(String logRuleId) {
		String sql =
				"select ID, LOG_TYPE,USER_ID,USER_IP,OBJECT_ID,OBJECT_CAPTION, OP_TYPE,EFFECTIVE_TIME,RESULT,DO_WHAT,  IS_LOCK,NOTE,RULE_OP_USER,CREATE_TIME,RECEIVER from tf_tt_logrule where ID=?";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LogRule logRule = null;
		try {
			con = dataSource.getConnection();
			stmt = con.prepareStatement(sql);
			stmt.setString(1, logRuleId);
			rs = stmt.executeQuery();
			// If several rows shared the id, each pass builds a new object and the last one is
			// returned.
			while (rs.next()) {
				logRule = new LogRule();
				logRule.setId(logRuleId);
				logRule.setIsLock(rs.getInt("IS_LOCK"));
				if (rs.getTimestamp("CREATE_TIME") != null) {
					logRule.setCreateTime(rs.getTimestamp("CREATE_TIME"));
				}
				if (rs.getString("EFFECTIVE_TIME") != null
						&& !"".equals(rs.getString("EFFECTIVE_TIME"))) {
					logRule.setEffectiveTime(rs.getString("EFFECTIVE_TIME"));
				}
				if (rs.getString("LOG_TYPE") != null && !"".equals(rs.getString("LOG_TYPE"))) {
					logRule.setLogType(rs.getString("LOG_TYPE"));
				}
				if (rs.getString("DO_WHAT") != null && !"".equals(rs.getString("DO_WHAT"))) {
					logRule.setDoWhat(rs.getString("DO_WHAT"));
				}
				if (rs.getString("NOTE") != null && !"".equals(rs.getString("NOTE"))) {
					logRule.setNote(rs.getString("NOTE"));
				}
				if (rs.getString("OBJECT_CAPTION") != null
						&& !"".equals(rs.getString("OBJECT_CAPTION"))) {
					logRule.setObjectCaption(rs.getString("OBJECT_CAPTION"));
				}
				if (rs.getString("OBJECT_ID") != null && !"".equals(rs.getString("OBJECT_ID"))) {
					logRule.setObjectId(rs.getString("OBJECT_ID"));
				}
				if (rs.getString("OP_TYPE") != null && !"".equals(rs.getString("OP_TYPE"))) {
					logRule.setOpType(rs.getString("OP_TYPE"));
				}
				if (rs.getString("RECEIVER") != null && !"".equals(rs.getString("RECEIVER"))) {
					logRule.setReceiver(rs.getString("RECEIVER"));
				}
				if (rs.getString("RULE_OP_USER") != null
						&& !"".equals(rs.getString("RULE_OP_USER"))) {
					logRule.setRuleOpUser(rs.getString("RULE_OP_USER"));
				}
				if (rs.getString("USER_ID") != null && !"".equals(rs.getString("USER_ID"))) {
					logRule.setUserId(rs.getString("USER_ID"));
				}
				if (rs.getString("USER_IP") != null && !"".equals(rs.getString("USER_IP"))) {
					logRule.setUserIp(rs.getString("USER_IP"));
				}
				if (rs.getInt("RESULT") == 0) {
					logRule.setResult(rs.getInt("RESULT"));
				} else if (rs.getInt("RESULT") == 1) {
					logRule.setResult(1);
				} else {
					logRule.setResult(-1);
				}
			}
			return logRule;
		} catch (SQLException e) {
			logger.error("日志模块--根据日志规则id查找规则失败", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, stmt, con);
		}
	}

	/**
	 * Returns the rules that logInfo satisfies, tested one by one through isAccord(LogInfo,
	 * LogRule). Returns null, not an empty array, both when no rules exist and when none match, so
	 * callers must check for null.
	 */
	public LogRule[] isAccord(LogInfo logInfo) {
		List logRuleList = findAllLogRule();
		if (logRuleList == null || logRuleList.size() < 1) {
			return null;
		}
		List list = new ArrayList();
		boolean bool = false;
		for (int i = 0; i < logRuleList.size(); i++) {
			bool = isAccord(logInfo, (LogRule) logRuleList.get(i));
			if (bool) {
				list.add((LogRule) logRuleList.get(i));
			}
		}
		if (list.size() > 0) {
			LogRule[] logRules = new LogRule[list.size()];
			list.toArray(logRules);
			return logRules;
		} else {
			return null;
		}
	}

	/**
	 * A rule matches only if it is unlocked, the log is not yet sent (isSend 0), the log's operate
	 * time falls within the rule's effective time when one is set, and findLogs for the rule
	 * returns a log with the same id. That last step asks the BusinessLogger, not the fields of
	 * logInfo, whether the entry passes the rule's filter.
	 */
	public boolean isAccord(LogInfo logInfo, LogRule logRule) {
		if (logRule.getIsLock() == 1) {
			return false;
		}
		if (logInfo.getIsSend() != 0) {
			return false;
		}
		// An effective time that fails to parse is logged and treated as not satisfied, so the
		// rule doesn't match.
		if (logRule.getEffectiveTime() != null && !logRule.getEffectiveTime().equals("")) {
			boolean bool = false;
			try {
				bool = TimeExpressionUtil.isSatisfied(logInfo.getOperateTime(),
						logRule.getEffectiveTime());
			} catch (ParseException e) {
				bool = false;
				logger.error("日志模块--判断生效时间段出错", e);
			}
			if (!bool) {
				return bool;
			}
		}

		// Each call queries the BusinessLogger afresh, so the batch isAccord makes one query for
		// each rule that passes the checks above.
		LogInfo[] logInfos = findLogs(logRule);
		if (logInfos == null || logInfos.length < 1) {
			return false;
		} else {
			boolean bool = false;
			for (int i = 0; i < logInfos.length; i++) {
				// Membership is decided by id alone; the first match ends the loop.
				if (logInfos[i].getId().equals(logInfo.getId())) {
					bool = true;
					break;
				}
			}
			if (!bool) {
				return bool;
			} else {
				return true;
			}
		}
	}

	/**
	 * Turns a rule into a LogFilter. Each non-empty text field among log type, user id, user IP,
	 * object id and do-what becomes a condition, and result is added unless it is -1, so -1 means
	 * any result. Object caption, op type, note and receiver take no part. Returns null rather
	 * than an empty array when nothing matches.
	 */
	public LogInfo[] findLogs(LogRule logRule) {
		LogFilter filter = new LogFilter();
		List logs = null;
		LogInfo[] logInfos = null;
		if (logRule.getLogType() != null && !"".equals(logRule.getLogType())) {
			filter.setLogType(logRule.getLogType());
		}
		if (logRule.getUserId() != null && !"".equals(logRule.getUserId())) {
			filter.setUserId(logRule.getUserId());
		}
		if (logRule.getUserIp() != null && !"".equals(logRule.getUserIp())) {
			filter.setUserIp(logRule.getUserIp());
		}
		if (logRule.getObjectId() != null && !"".equals(logRule.getObjectId())) {
			filter.setObjectId(logRule.getObjectId());
		}
		if (logRule.getDoWhat() != null && !"".equals(logRule.getDoWhat())) {
			try {
				// The do-what text is encoded with the platform charset and decoded as ISO-8859-1
				// before filtering; if that throws, the error is logged and the condition is
				// omitted.
				filter.setDoWhat(new String(logRule.getDoWhat().getBytes(), "ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				logger.error("日志模块--字符串转义出错", e);
			}
		}
		if (logRule.getResult() != -1) {
			filter.setResult(logRule.getResult());
		}
		logs = businessLogger.fetchLogByFilter(filter);
		if (logs == null || logs.size() < 1)
			return null;
		logInfos = new LogInfo[logs.size()];
		logs.toArray(logInfos);
		return logInfos;
	}

}
