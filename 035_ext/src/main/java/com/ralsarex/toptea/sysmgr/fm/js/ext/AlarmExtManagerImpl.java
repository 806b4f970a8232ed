/*
 * Reads alarm rows from the TF_TT_ALARM_HIS table through JDBC, either one page at a time or as a
 * count of matches. Both public methods build the same WHERE fragment with getWhereSQL. That
 * method appends AND conditions and fills a parameter list in step, so the list order matches the
 * placeholder order. bindParams then binds that list by position, and setAlarmInfoFromResultSet
 * turns each fetched row into an AlarmInfo. The DataSource must be injected through setSource
 * before either query runs, and each call opens and releases its own connection.
 */
package com.ralsarex.toptea.sysmgr.fm.js.ext;

import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.util.ChangeDateType;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 扩展方法。
 */
public class AlarmExtManagerImpl implements AlarmExtManager
{
	private static Log logger = LogFactory.getLog(AlarmExtManagerImpl.class);

	/**
	 * Supplies a fresh connection for each query. It stays null until setSource is called, so a
	 * query run before that fails inside the try block and is only logged.
	 */
	private DataSource source;

	public void setSource(DataSource source)
	{
		this.source = source;
	}

	/**
	 * Twenty-two columns, with PATH last, which setAlarmInfoFromResultSet reads by name; the count
	 * query does not use this list.
	 */
	private final static String ALARM_FIELDS =
		"A.ALARM_ID, A.MO_ID, A.SOURCE, "
			+ " A.ALARM_CODE, A.ALARM_CONTENT, A.ALARM_ORIGINALGRADE, A.ALARM_CURRENTGRADE,  "
			+ " A.ALARM_FIRSTOCCURTIME, A.ALARM_LASTOCCURTIME, A.ALARM_COUNT, A.ALARM_STATE, "
			+ " A.ALARM_DISCHARGEUSER, A.ALARM_DISCHARGETIME, A.WORK_ID, A.OWNER_ID, A.MAIN, "
			+ " A.METHOD, A.CASE_ID, A.CREATOR_ID, A.CREATOR_TYPE, A.ADDITIONAL_INFO , A.PATH";

	/**
	 * Allowed grade comparisons, needed because the operator is spliced into the SQL text rather
	 * than bound as a parameter.
	 */
	private static final List<String> COMPARE_OPERATORS =
		Arrays.asList("=", "<", ">", "<=", ">=", "<>", "!=");

	/**
	 * Trims the requested operator and returns it if it is listed, otherwise falls back to >=. For
	 * example " <= " gives <=, while null, an empty string or "=>" all give >=.
	 */
	private static String compareOperator(String oper) {
		String op = (oper == null) ? "" : oper.trim();
		return COMPARE_OPERATORS.contains(op) ? op : ">=";
	}

	/**
	 * JDBC numbers parameters from 1, so list element i binds to placeholder i+1.
	 */
	private static void bindParams(PreparedStatement ps, List<Object> params)
			throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}

	/**
	 * Returns conditions that each start with " and", so they must follow a "where 1=1" prefix,
	 * and adds one value to params for each placeholder, in the same order. A null, zero or empty
	 * criterion adds nothing. The method also writes to the filter: an empty grade operator is
	 * reset to >=.
	 */
	private String getWhereSQL(AlarmFilterInfo filter, List<Object> params){
		String sql = "";
		
		final String datePattern = "yyyy-MM-dd HH:mm:ss";
		
		// A zero start or end time means no bound. Together the two bounds keep alarms whose span,
		// from first to last occurrence, overlaps the window, not only alarms that lie inside it.
		if (filter.getStartTime() != 0) {
			sql += " and ALARM_LASTOCCURTIME >=to_date(?,'yyyy-mm-dd hh24:mi:ss')";
			params.add(ChangeDateType.parseLongToStr(filter.getStartTime(),datePattern));
		}

		// 过滤最早结束事件
		if (filter.getEndTime() != 0) {
			sql += " and ALARM_FIRSTOCCURTIME <=to_date(?,'yyyy-mm-dd hh24:mi:ss')";
			params.add(ChangeDateType.parseLongToStr(filter.getEndTime(),datePattern));
		}

		// 过滤alarmId
		if (filter.getAlarmIds() != null && filter.getAlarmIds().length != 0) {
			sql += " and (";
			for (int i = 0; i < filter.getAlarmIds().length; i++) {
				if (i > 0) {
					sql += " or ";
				}
				sql += "ALARM_ID=?";
				params.add(String.valueOf(filter.getAlarmIds()[i]));
			}
			sql += ")";
		}

		// 过滤 IMO
		if (filter.getMoIds() != null && filter.getMoIds().length != 0) {
			sql += " and (";
			for (int i = 0; i < filter.getMoIds().length; i++) {
				if (i > 0) {
					sql += " or ";
				}
				sql += "MO_ID=?";
				params.add(String.valueOf(filter.getMoIds()[i]));
			}
			sql += ")";
		}

		// 过滤故障单ID
		if (filter.getCaseIds() != null && filter.getCaseIds().length != 0) {
			sql += " and (";
			for (int i = 0; i < filter.getCaseIds().length; i++) {
				if (i > 0) {
					sql += " or ";
				}
				sql += "case_id=?";
				params.add(String.valueOf(filter.getCaseIds()[i]));
			}
			sql += ")";
		}
		
		// 过滤PATH
		if (filter.getPaths() != null && filter.getPaths().length != 0 && !StringUtils.isEmpty(filter.getPaths()[0])) {
			sql += " and (";
			for (int i = 0; i < filter.getPaths().length; i++) {
				if ((filter.getPaths()[i] == null) || (filter.getPaths()[i].equals(""))) {
					break;
				}
				if (i > 0) {
					sql += " or ";
				}
				if(filter.getPaths()[i].equals("null")){
					sql += " 1=1 ";
				} else {
					sql += "PATH =? or PATH LIKE ?";
					params.add(String.valueOf(filter.getPaths()[i]));
					params.add(String.valueOf(filter.getPaths()[i]) + ".%");
				}
			}
			
			sql += ")";
		}
		

		// 过滤  工单ID
		if (filter.getWorkId() != null) {
			sql += " and work_id =?";
			params.add(String.valueOf(filter.getWorkId()));
		}

		// Filters on whether a work id exists; any mode other than these two constants adds no
		// condition.
		if (filter.isIncludeFwdAlarm()==AlarmFilterInfo.FWD_ALARM_ONLY) {
			sql += " and work_id is not null";
		} else if (filter.isIncludeFwdAlarm()==AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM) {
			sql += " and  work_id is null";
		}

		// 过滤 告警代码
		if (filter.getCode() != null) {
			sql += " and ALARM_CODE =?";
			params.add(String.valueOf(filter.getCode()));
		}

		// 过滤 归属域ID
		if (filter.getOwnerId() != null) {
			sql += " and owner_id =?";
			params.add(String.valueOf(filter.getOwnerId()));
		}

		// 过滤 告警源
		if (filter.getSource() != null) {
			sql += " and source =?";
			params.add(String.valueOf(filter.getSource()));
		}

		// A state of zero or less adds no condition, so it means any state.
		if (filter.getState() != null && filter.getState()>0) {
			sql += " and ALARM_STATE =?";
			params.add(String.valueOf(filter.getState()));
		}

		// 过滤 告警内容
		if (filter.getAlarmContent() != null) {
			// Matches content as a substring by wrapping it in % on both sides; any % or _ in the
			// input keeps its LIKE meaning.
			sql += " and ALARM_CONTENT LIKE ? ";
			params.add("%" + String.valueOf(filter.getAlarmContent()) + "%");
		}

		if (StringUtils.isEmpty(filter.getGradeOper())) {
			filter.setGradeOper(">=");
		}

		// The operator enters the text through compareOperator while the grade value is bound.
		// isOriginalGrade picks the column, so grade 3 with "<" and the flag false gives " and
		// ALARM_CURRENTGRADE < ?".
		if (filter.getGrade()!= null) {
			if (filter.isOriginalGrade()) {
				sql += " and  ALARM_ORIGINALGRADE "  + compareOperator(filter.getGradeOper()) + " ?";
			} else {
				sql += " and  ALARM_CURRENTGRADE "  + compareOperator(filter.getGradeOper()) + " ?";
			}
			params.add(filter.getGrade());
		}

		// When both are set, this exact-grade list is ANDed with the single-grade comparison
		// above, and it uses the same column choice.
		if (filter.getGrades()!= null && filter.getGrades().length != 0) {
			sql += " and (";
			for (int i = 0; i < filter.getGrades().length; i++) {
				if (i > 0) {
					sql += " or ";
				}
				if (filter.isOriginalGrade()) {
					sql += " ALARM_ORIGINALGRADE = ?";
				} else {
					sql += " ALARM_CURRENTGRADE = ?";
				}
				params.add(filter.getGrades()[i]);
			}
			sql += ")";
		}

		if (filter.getMainType() != null) {
			sql += " and MAIN =?";
			params.add(String.valueOf(filter.getMainType()));
		}

		if (filter.getDischargeUser() != null) {
			sql += " and ALARM_DISCHARGEUSER =?";
			params.add(String.valueOf(filter.getDischargeUser()));
		}

		if (filter.getSid() != null) {
			sql += " and SID =?";
			params.add(String.valueOf(filter.getSid()));
		}
		
		return sql;
	}
	
	/**
	 * Builds one AlarmInfo from the current row, reading columns by name. Null timestamps become
	 * 0, which matches the zero-means-unset rule of the time filters. getInt returns 0 for SQL
	 * NULL grades, counts and states.
	 */
	private AlarmInfo setAlarmInfoFromResultSet(ResultSet rs)
			throws SQLException {
		AlarmInfo alarm = new AlarmInfo();

		alarm.setId(rs.getString("ALARM_ID"));
		alarm.setMoId(rs.getString("MO_ID"));
		alarm.setSource(rs.getString("SOURCE"));
		alarm.setCode(rs.getString("ALARM_CODE"));
		alarm.setContent(rs.getString("ALARM_CONTENT"));
		alarm.setOriginalGrade(rs.getInt("ALARM_ORIGINALGRADE"));
		alarm.setCurrentGrade(rs.getInt("ALARM_CURRENTGRADE"));

		Timestamp ts = rs.getTimestamp("ALARM_FIRSTOCCURTIME");
		
		alarm.setFirstOccurTime((ts == null) ? 0 : ts.getTime());
		ts = rs.getTimestamp("ALARM_LASTOCCURTIME");
		
		alarm.setLastOccurTime((ts == null) ? 0 : ts.getTime());
		alarm.setCount(rs.getInt("ALARM_COUNT"));
		alarm.setState(rs.getInt("ALARM_STATE"));
		alarm.setDischargeUser(rs.getString("ALARM_DISCHARGEUSER"));
		ts = rs.getTimestamp("ALARM_DISCHARGETIME");
		
		alarm.setDischargeTime((ts == null) ? 0 : ts.getTime());
		alarm.setWorkId(rs.getString("WORK_ID"));
		alarm.setOwnerId(rs.getString("OWNER_ID"));
		alarm.setMainType(rs.getInt("MAIN"));
		alarm.setMethod(rs.getString("METHOD"));
		alarm.setCaseId(rs.getString("CASE_ID"));
		alarm.setCreatorId(rs.getString("CREATOR_ID"));
		alarm.setCreatorType(rs.getInt("CREATOR_TYPE"));
		alarm.setAdditionalInfo(rs.getString("ADDITIONAL_INFO"));
		
		// PATH 列只在结果集包含至少22列时读取
		if (rs.getMetaData().getColumnCount()>=22) {
			alarm.setPath(rs.getString("PATH"));
		}
		
		return alarm;
	}

	/**
	 * 根据过滤、排序属性取出告警信息
	 *
	 * @param alarmFilter
	 *            过滤条件
	 * @return 告警集
	 */
	
	public AlarmInfo[] fecthAlarm(AlarmFilterInfo alarmFilter, int start,
			int limit) {
		// Returns null rather than an empty array when no row is found or the query fails, so
		// callers must check for null. start is the number of rows to skip and limit is the page
		// size.
		List<AlarmInfo> items = new ArrayList<AlarmInfo>();

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		List<Object> params = new ArrayList<Object>();
		// The alias A matches ALARM_FIELDS. The WHERE fragment is built here, so params is
		// complete before binding.
		String sql = "select " 
			+ALARM_FIELDS
			+ " from TF_TT_ALARM_HIS A where 1=1 " 
			+ getWhereSQL(alarmFilter, params);
		
		AlarmInfo[] alarms = null;

		try {
			con = source.getConnection();

			// Oracle ROWNUM paging. With start=0 and limit=20, the inner query keeps rows 1 to 20
			// and NO>0 keeps all of them.
			sql = "SELECT t2.* FROM (SELECT ROWNUM NO,T.* FROM ("+sql+") T WHERE ROWNUM <=" + (start + limit)
				+ ") T2 WHERE NO>" + start;

			ps = con.prepareStatement(sql);
			bindParams(ps, params);
			rs = ps.executeQuery();

			while (rs.next()) {
				AlarmInfo info = setAlarmInfoFromResultSet(rs);
				items.add(info);
			}
		} catch (Exception ex) {
			// Failures are logged and not rethrown; rows mapped before the failure are still
			// returned.
			logger.error("fecthAlarm", ex);
		} finally {
			// Releases the statement and connection on every path, including failures.
			BeanUtil.closeResource(ps, con);
		}
		int count = items.size();
		if (count > 0) {
			alarms = new AlarmInfo[count];

			items.toArray(alarms);
		}

		return alarms;
	}
	
	/**
	 * 根据过滤、排序属性取出所有告警记录的数量
	 * 
	 * @param filter
	 *            过滤条件
	 */
	
	public long getAlarmCountByFilter(AlarmFilterInfo filter) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		long count = 0;
		
		List<Object> params = new ArrayList<Object>();
		// Uses the same WHERE fragment as fecthAlarm but with no paging, so the count covers every
		// matching row and can serve as the total behind fecthAlarm pages.
		String sql = "select count(*) as c from TF_TT_ALARM_HIS where 1=1 " 
			+ getWhereSQL(filter, params);
		
		AlarmInfo[] alarms = null;

		try {
			con = source.getConnection();

			ps = con.prepareStatement(sql);
			bindParams(ps, params);
			rs = ps.executeQuery();

			// count(*) yields a single row, and the value is read through its alias c.
			if (rs.next()) {
				count= rs.getLong("c");
			}
		} catch (Exception ex) {
			logger.error("fecthAlarm", ex);
			// Any failure, including a missing DataSource, returns 0, which callers cannot tell
			// apart from no matches.
			return count;
		} finally {
			BeanUtil.closeResource(ps, con);
		}

		return count;
	}

}
