/*
 * Stores alarms that were held back during an alarm storm in TL_TT_ALARM_STORM, and lets callers
 * page through and count them for one managed object. It also saves the storm settings to
 * TF_TT_STORM_CONFIG and mirrors them in static fields shared across the whole process.
 * insertStorm reads ALARM_STORM_ADD before writing, and setConfig changes all three statics
 * together. setDataSource must be called before any database method.
 */
package com.ralsarex.toptea.sysmgr.opt.base.xml;

import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmStormManager {
	private DataSource dataSource;

	private Log logger = LogFactory.getLog(AlarmStormManager.class);

	/**
	 * When false, insertStorm returns at once and writes nothing; only a successful setConfig
	 * changes it.
	 */
	public static boolean ALARM_STORM_ADD = true;

	/** 被过滤的最低告警等级 */
	public static int ALARM_IGNORE_GRADE = 3;

	/** 被过滤的最大告警条数 */
	public static int ALARM_IGNORE_NUM = 500;

	/**
	 * Does nothing, so the static settings keep their initial values until setConfig succeeds.
	 */
	public void init() {
	}

	/**
	 * Writes every alarm in the list as one JDBC batch in a single transaction. On any exception,
	 * including a null list, the error is logged and the batch is rolled back, so either all rows
	 * are stored or none are. An empty list runs an empty batch.
	 */
	public void insertStorm(List<EventInfo> ignoreAlarms) {
		if (!ALARM_STORM_ADD) return;
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = " INSERT INTO TL_TT_ALARM_STORM"
				+ " (TIME, AGENT_TIME, GRADE,  SOURCE, CASEID, CONTENT, CODE, MO_ID) VALUES"
				+ " (" + " SYSDATE, ?, ?, ?, ?, ?, ?, ?" + " )";
		try {
			conn = dataSource.getConnection();
			// Auto-commit is switched off so the whole batch commits as one unit; the finally
			// block turns it back on before the resources are released.
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < ignoreAlarms.size(); i++) {
				EventInfo info = ignoreAlarms.get(i);
				// The index restarts at 1 for each alarm, and the setter order must match the
				// column order after SYSDATE, which fills TIME on the database side.
				int index = 1;
				// AGENT_TIME
				ps.setTimestamp(index++, new Timestamp(info.getTime()));
				// GRADE
				ps.setInt(index++, info.getGrade());
				// SOURCE
				ps.setString(index++, info.getSource());
				// CASEID
				ps.setString(index++, info.getCaseId());
				// CONTENT
				ps.setString(index++, info.getContent());
				// CODE
				ps.setString(index++, info.getCode());
				// MO_ID
				ps.setString(index++, info.getMoId());
				// 添加到批处理
				ps.addBatch();
			}
			ps.executeBatch();
			conn.commit();
		} catch (Exception e) {
			logger.error("insertStorm", e);
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException re) {
				logger.error("", re);
			}
		} finally {
			try {
				if (conn != null) {
					conn.setAutoCommit(true);
				}
			} catch (SQLException e) {
				logger.error("", e);
			}
			BeanUtil.closeResource(ps, conn);
		}
	}

	/**
	 * Returns one page of storm alarms for moId, newest AGENT_TIME first. page is a row offset,
	 * not a page number: page=20, num=10 returns rows 21 to 30. Errors are logged, and the rows
	 * read before the error are returned.
	 */
	public List<EventInfo> indexStormAlarm(String moId, String stime,
			String etime, String content, int page, int num) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = " SELECT S.*  FROM  TL_TT_ALARM_STORM S"
			+ " WHERE MO_ID = ? ";
		// Filters are appended in the same order their values are added, so params[i] binds to
		// placeholder i+2, after MO_ID at 1.
		List<String> params = new ArrayList<String>();
		// CONTENT
		if (content != null && !"".equals(content)) {
			sql += " AND CONTENT LIKE ? ";
			// Wrapping the text in % makes this a substring match.
			params.add("%" + content + "%");
		}
		// stime
		if (stime != null && !"".equals(stime)) {
			// The time bounds compare against TIME, the insert time, not AGENT_TIME. The strings
			// must be in YYYY-MM-DD HH24:MI:SS form, and the end bound is exclusive here.
			sql += " AND TIME >= TO_DATE(?,'YYYY-MM-DD HH24:MI:SS') ";
			params.add(stime);
		}
		if (etime != null && !"".equals(etime)) {
			sql += " AND TIME < TO_DATE(?,'YYYY-MM-DD HH24:MI:SS') ";
			params.add(etime);
		}
		// 分页
		sql = "SELECT * FROM ( SELECT O.*, ROWNUM R FROM ( " + sql + " ORDER BY AGENT_TIME DESC ) O ) T"
				+ " WHERE R >  " + page + " AND R <= " + (page + num);
		List<EventInfo> result = new ArrayList<EventInfo>();
		try {
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, moId);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 2, params.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				EventInfo info = new EventInfo();
				info.setMoId(rs.getString("MO_ID"));
				info.setCaseId(rs.getString("CASEID"));
				info.setCode(rs.getString("CODE"));
				info.setContent(rs.getString("CONTENT"));
				info.setGrade(rs.getInt("GRADE"));
				// A null AGENT_TIME throws at this line, which ends the loop through the catch
				// block.
				long time = rs.getTimestamp("AGENT_TIME").getTime();
				
				info.setTime(time);
				info.setSource(rs.getString("SOURCE"));
				result.add(info);
			}
			return result;
		} catch (Exception ex) {
			logger.error("indexStormAlarm", ex);
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
		return result;
	}

	/**
	 * Counts rows under the same filters as indexStormAlarm, except that the end bound is
	 * inclusive (<=). Returns 0 when no row comes back or when any error occurs.
	 */
	public int indexStormAlarmCount(String moId, String stime, String etime,
			String content) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = " SELECT COUNT(*) FROM  TL_TT_ALARM_STORM " + " WHERE MO_ID = ? ";
		List<String> params = new ArrayList<String>();
		// CONTENT
		if (content != null && !"".equals(content)) {
			sql += " AND CONTENT LIKE ? ";
			params.add("%" + content + "%");
		}
		// stime
		if (stime != null && !"".equals(stime)) {
			sql += " AND TIME >= TO_DATE(?,'YYYY-MM-DD HH24:MI:SS') ";
			params.add(stime);
		}
		if (etime != null && !"".equals(etime)) {
			sql += " AND TIME <= TO_DATE(?,'YYYY-MM-DD HH24:MI:SS') ";
			params.add(etime);
		}
		try {
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, moId);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 2, params.get(i));
			}
			rs = ps.executeQuery();
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception ex) {
			logger.error("indexStormAlarm", ex);
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
		return 0;
	}

	/**
	 * The UPDATE has no WHERE clause, so it changes every row of TF_TT_STORM_CONFIG, and isAdd is
	 * stored as 1 or 0. The statics change only when at least one row was updated. On zero rows or
	 * an exception the method returns false and the statics keep their old values.
	 */
	public boolean setConfig(int num, int grade, boolean isAdd) {
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = " UPDATE TF_TT_STORM_CONFIG SET NUM=?, GRADE=?, ISADD= ? ";
		try {
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			int index = 1;
			ps.setInt(index++, num);
			ps.setInt(index++, grade);
			ps.setInt(index++, (isAdd ? 1 : 0));
			if (ps.executeUpdate() <= 0) return false;
			ALARM_IGNORE_GRADE = grade;
			ALARM_IGNORE_NUM = num;
			ALARM_STORM_ADD = isAdd;
		} catch (Exception e) {
			logger.error("setConfig", e);
			return false;
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return true;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
