package com.ralsarex.toptea.stubs.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the procedures P_DISCHARGE_ALARMS_1 / P_DISCHARGE_FORECASTS_1 and the function
 * FN_CHECK_MO_TYPE_PATH of the product's schema (032_fm), as H2 aliases (sql/fm.sql), and the
 * function FN_MO_HAS_RESPONSIBLE (031_fm, sql/fmduration.sql).
 * A discharge moves the matching active alarms to the history table, marked cleared by the caller
 * with the method and one operation id (SID). H2 hands OUT values back as the columns of the
 * call's result: 17 the number cleared, 18 the operation id, 19 the number cleared.
 */
public class FmProcedures {

	public static ResultSet dischargeAlarms(Connection conn, String source, String code, Timestamp start,
			Timestamp end, Integer grade, String content, String workId, String grades, String moIds, String paths,
			String caseIds, String alarmIds, String caller, String method, int includeAttach, int ackStatus,
			Integer result, String sid, Integer count) throws SQLException {
		return discharge(conn, "TF_TT_ALARM", source, code, start, end, grade, content, workId, grades, moIds, paths,
				caseIds, alarmIds, caller, method, includeAttach, ackStatus);
	}

	public static ResultSet dischargeForecasts(Connection conn, String source, String code, Timestamp start,
			Timestamp end, Integer grade, String content, String workId, String grades, String moIds, String paths,
			String caseIds, String alarmIds, String caller, String method, int includeAttach, int ackStatus,
			Integer result, String sid, Integer count) throws SQLException {
		return discharge(conn, "TF_TT_FORECAST", source, code, start, end, grade, content, workId, grades, moIds,
				paths, caseIds, alarmIds, caller, method, includeAttach, ackStatus);
	}

	/** FN_CHECK_MO_TYPE_PATH(path, types): 1 when the object at the path is of one of the ';'-listed types. */
	public static int checkMoTypePath(Connection conn, String path, String types) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select TYPE from TF_TT_MO where PATH = ?");
		try {
			ps.setString(1, path);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (types != null && (";" + types + ";").indexOf(";" + rs.getString(1) + ";") >= 0) {
					return 1;
				}
			}
			return 0;
		} finally {
			ps.close();
		}
	}

	/**
	 * FN_MO_HAS_RESPONSIBLE(path): 1 when the object at the path has responsible persons, as
	 * 036_responsible finds them: the nearest entry of the object or its ancestors decides, an
	 * ancestor's only when its children inherit it (ISCHILD 1).
	 */
	public static int moHasResponsible(Connection conn, String path) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select m.PATH, r.ISCHILD from TF_TT_MO m, TF_TT_ALARM_RESPONSIBLE r"
				+ " where r.MO_ID = m.ID and (m.PATH = ? or ? like m.PATH || '.%') order by length(m.PATH) desc");
		try {
			ps.setString(1, path);
			ps.setString(2, path);
			ResultSet rs = ps.executeQuery();
			return rs.next() && (rs.getString(1).equals(path) || rs.getInt(2) == 1) ? 1 : 0;
		} finally {
			ps.close();
		}
	}

	private static ResultSet discharge(Connection conn, String table, String source, String code, Timestamp start,
			Timestamp end, Integer grade, String content, String workId, String grades, String moIds, String paths,
			String caseIds, String alarmIds, String caller, String method, int includeAttach, int ackStatus)
			throws SQLException {
		SimpleResultSet out = new SimpleResultSet();
		for (int i = 1; i <= 16; i++) {
			out.addColumn("P" + i, Types.VARCHAR, 4000, 0);
		}
		out.addColumn("RESULT", Types.INTEGER, 10, 0);
		out.addColumn("SID", Types.VARCHAR, 64, 0);
		out.addColumn("COUNT", Types.INTEGER, 10, 0);
		if ("jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
			return out;
		}
		StringBuilder where = new StringBuilder(" where 1=1");
		List<Object> params = new ArrayList<Object>();
		and(where, params, " and SOURCE = ?", source);
		and(where, params, " and ALARM_CODE = ?", code);
		and(where, params, " and ALARM_LASTOCCURTIME >= ?", start);
		and(where, params, " and ALARM_FIRSTOCCURTIME <= ?", end);
		and(where, params, " and ALARM_CURRENTGRADE = ?", grade);
		and(where, params, " and ALARM_CONTENT like '%'||?||'%'", content);
		if (workId == null) {
			where.append(" and WORK_ID is null");
		} else {
			and(where, params, " and WORK_ID = ?", workId);
		}
		in(where, params, "ALARM_CURRENTGRADE", grades);
		in(where, params, "MO_ID", moIds);
		in(where, params, "CASE_ID", caseIds);
		in(where, params, "ALARM_ID", alarmIds);
		if (paths != null) {
			String[] list = paths.split("\n");
			where.append(" and (1=0");
			for (int i = 0; i < list.length; i++) {
				where.append(" or PATH = ? or PATH like ?");
				params.add(list[i]);
				params.add(list[i] + ".%");
			}
			where.append(")");
		}
		if (ackStatus >= 0) {
			and(where, params, " and ACK_STATUS = ?", Integer.valueOf(ackStatus));
		}
		List<String> ids = new ArrayList<String>();
		select(conn, "select ALARM_ID from " + table + where, params, ids);
		if (includeAttach == 1) {
			for (int i = 0, n = ids.size(); i < n; i++) {
				List<Object> owner = new ArrayList<Object>();
				owner.add(ids.get(i));
				select(conn, "select ALARM_ID from " + table + " where OWNER_ID = ?", owner, ids);
			}
		}
		String operation = UUID.randomUUID().toString().replaceAll("-", "");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (int i = 0; i < ids.size(); i++) {
			update(conn, "update " + table + " set ALARM_STATE = 1, ALARM_DISCHARGEUSER = ?, ALARM_DISCHARGETIME = ?,"
					+ " METHOD = ?, SID = ? where ALARM_ID = ?", caller, now, method, operation, ids.get(i));
			update(conn, "insert into " + table + "_HIS select * from " + table + " where ALARM_ID = ?", ids.get(i));
			update(conn, "delete from " + table + " where ALARM_ID = ?", ids.get(i));
		}
		Object[] row = new Object[19];
		row[16] = Integer.valueOf(ids.size());
		row[17] = ids.isEmpty() ? null : operation;
		row[18] = Integer.valueOf(ids.size());
		out.addRow(row);
		return out;
	}

	private static void and(StringBuilder where, List<Object> params, String condition, Object value) {
		if (value != null) {
			where.append(condition);
			params.add(value);
		}
	}

	/** A list sent by the caller as values each followed by a newline. */
	private static void in(StringBuilder where, List<Object> params, String column, String values) {
		if (values != null) {
			String[] list = values.split("\n");
			where.append(" and ").append(column).append(" in (");
			for (int i = 0; i < list.length; i++) {
				where.append(i == 0 ? "?" : ",?");
				params.add(list[i]);
			}
			where.append(")");
		}
	}

	private static void select(Connection conn, String sql, List<Object> params, List<String> ids) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (!ids.contains(rs.getString(1))) {
					ids.add(rs.getString(1));
				}
			}
		} finally {
			ps.close();
		}
	}

	private static void update(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
