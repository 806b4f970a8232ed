package com.ralsarex.toptea.stubs.oracle;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the Oracle functions fn_mostate_* and the procedure P_UPDATE_ALARM_PATH of the
 * product's schema (028_cm), as H2 aliases (sql/cm.sql). The state stack is the text
 * "state:ruleId;state:ruleId" that MoInfo reads, an empty rule id marking the original state;
 * each function does to the stored stack what MoInfo does to the one in memory.
 */
public class CmProcedures {

	/** MoInfo.updateState: a recoverable rule keeps the original state at the bottom. */
	public static String updateStack(String stack, String state, String newState, String ruleId, int recover) {
		List<String[]> entries = parse(stack);
		if (recover != 1) {
			entries.clear();
		} else if (entries.isEmpty()) {
			entries.add(new String[] { state, "" });
		}
		entries.add(new String[] { newState, ruleId });
		return format(entries);
	}

	/** MoInfo.recoverState: the state below the rule's entry when that entry is on top. */
	public static String recoverState(String stack, String state, String ruleId) {
		List<String[]> entries = parse(stack);
		int i = lastIndexOf(entries, ruleId);
		return i > 0 && i == entries.size() - 1 ? entries.get(i - 1)[0] : state;
	}

	/** MoInfo.recoverState: the stack without the rule's latest entry. */
	public static String recoverStack(String stack, String ruleId) {
		List<String[]> entries = parse(stack);
		int i = lastIndexOf(entries, ruleId);
		if (i >= 0) {
			entries.remove(i);
		}
		return format(entries);
	}

	/** MoInfo.recoverState: the full note of the rule below, when the state goes back to it. */
	public static String recoverNote(Connection conn, String stack, String ruleId, String notes) throws SQLException {
		List<String[]> entries = parse(stack);
		int i = lastIndexOf(entries, ruleId);
		if (i <= 0 || i != entries.size() - 1) {
			return notes;
		}
		PreparedStatement ps = conn.prepareStatement("select NOTE, WORK_ID from TF_TT_MO_STATE_RULE where ID=?");
		try {
			ps.setString(1, entries.get(i - 1)[1]);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return notes;
			}
			// as MoStateRule.getFullNote
			String note = rs.getString(1) != null ? rs.getString(1) : "";
			return rs.getString(2) != null ? note + "（工单：" + rs.getString(2) + "）" : note;
		} finally {
			ps.close();
		}
	}

	/** MoInfo.unrecoverState: drops the entries below the rule's latest one. */
	public static String unrecoverStack(String stack, String ruleId) {
		List<String[]> entries = parse(stack);
		int i = lastIndexOf(entries, ruleId);
		for (int k = 0; k < i; k++) {
			entries.remove(0);
		}
		return format(entries);
	}

	/**
	 * P_UPDATE_ALARM_PATH(path, mode, OUT count): after a tree move, the alarms (mode 0,
	 * TF_TT_ALARM) or forecasts (mode 1, TF_TT_FORECAST) of the objects under the old path take
	 * their objects' current path. A table the fault part has not created is left alone. H2 hands
	 * OUT values back as the columns of the call's result.
	 */
	public static ResultSet updateAlarmPath(Connection conn, String path, int mode, Integer count) throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("PATH", Types.VARCHAR, 2000, 0);
		result.addColumn("MODE", Types.INTEGER, 10, 0);
		result.addColumn("COUNT", Types.INTEGER, 10, 0);
		if ("jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
			return result;
		}
		String table = mode == 0 ? "TF_TT_ALARM" : "TF_TT_FORECAST";
		int updated = 0;
		DatabaseMetaData meta = conn.getMetaData();
		ResultSet tables = meta.getTables(null, null, table, null);
		boolean exists = tables.next();
		tables.close();
		if (exists) {
			PreparedStatement ps = conn.prepareStatement("update " + table
					+ " a set a.PATH = (select m.PATH from TF_TT_MO m where m.ID = a.MO_ID)"
					+ " where (a.PATH = ? or a.PATH like ?) and exists (select 1 from TF_TT_MO m where m.ID = a.MO_ID)");
			try {
				ps.setString(1, path);
				ps.setString(2, path + ".%");
				updated = ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
		result.addRow(path, Integer.valueOf(mode), Integer.valueOf(updated));
		return result;
	}

	private static List<String[]> parse(String stack) {
		List<String[]> entries = new ArrayList<String[]>();
		if (stack != null && stack.length() > 0) {
			String[] items = stack.split(";");
			for (int i = 0; i < items.length; i++) {
				String[] entry = items[i].split(":", 2);
				entries.add(new String[] { entry[0], entry.length > 1 ? entry[1] : "" });
			}
		}
		return entries;
	}

	private static int lastIndexOf(List<String[]> entries, String ruleId) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i)[1].equals(ruleId)) {
				return i;
			}
		}
		return -1;
	}

	private static String format(List<String[]> entries) {
		if (entries.isEmpty()) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < entries.size(); i++) {
			if (i > 0) {
				buf.append(";");
			}
			buf.append(entries.get(i)[0]).append(":").append(entries.get(i)[1]);
		}
		return buf.toString();
	}

	/** FN_GET_MOPATH (006_cm): the captions of the objects on a dotted path, from the top, as /a/b. */
	public static String getMoPath(Connection conn, String path) throws SQLException {
		if (path == null) {
			return null;
		}
		StringBuilder captions = new StringBuilder();
		PreparedStatement ps = conn.prepareStatement("SELECT CAPTION FROM TF_TT_MO WHERE PATH = ?");
		try {
			String prefix = null;
			for (String id : path.split("\\.")) {
				prefix = prefix == null ? id : prefix + "." + id;
				ps.setString(1, prefix);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					captions.append('/').append(rs.getString(1));
				}
				rs.close();
			}
		} finally {
			ps.close();
		}
		return captions.toString();
	}
}
