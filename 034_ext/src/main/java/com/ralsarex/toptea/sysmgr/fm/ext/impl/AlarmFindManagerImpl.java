/*
 * Serves alarm searches, saved views and alarm statistics from the current table TF_TT_ALARM and
 * the history table TF_TT_ALARM_HIS through a DataSource, and passes some results to
 * ExcelExporter. A filtered search first runs a COUNT query and then a ROWNUM-paged query. Both
 * use the WHERE text built by getSql, and their placeholders are bound in the same order by
 * setCondition or by the inline binding in the count methods. Saved views are stored split over
 * three content columns; getViewContent joins them again, and setSqlString turns them into the
 * sqlStr and sqlHisStr fields, which the BySql finders page through using the shared filter field.
 * Type statistics map each alarm's MO type to a name read from the properties file at path, and
 * getReportForms walks the configuration tree and tallies current and history alarms per node.
 * Each method that opens a connection releases it through closeSorce in a finally block.
 */
package com.ralsarex.toptea.sysmgr.fm.ext.impl;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmFilter;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmFindManager;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmGradeInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmTypeInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.ExcelExporter;
import com.ralsarex.toptea.sysmgr.fm.ext.ReportFormInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.UID;
import com.ralsarex.toptea.sysmgr.fm.ext.ViewInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Category;

public class AlarmFindManagerImpl implements AlarmFindManager {
	private DataSource dataSource;
	private Category logger = Category.getInstance(AlarmFindManagerImpl.class); // 获得一个Category对象
	/**
	 * Read again on every call of getAlarmTypeAlarmNumber and getAlarmTypeName, so it must be set
	 * before any type statistic is asked for; when it is unset or unreadable, the type methods log
	 * the error and return whatever list they had built so far.
	 */
	public String path; // properties文件路径
	/**
	 * Written by setSqlStr or setSqlString and read by findCurrentAlarmBySql. It is placed inside
	 * a subquery, so it has to be one complete SELECT with no trailing semicolon.
	 */
	public String sqlStr = ""; // 查询当前表SQL语句
	/**
	 * The history counterpart of sqlStr, written by setHisSqlStr or setSqlString and read by
	 * findCurrentHisAlarmBySql.
	 */
	public String sqlHisStr = ""; // 查询历史表SQL语句
	private AlarmManager alarmManager;
	private ConfigManager configManager;
	// 保存当前查询条件
	public AlarmFilter filter = new AlarmFilter();
	// 保存当前视图对象
	public ViewInfo viewMsg = new ViewInfo();
	/**
	 * Semicolon-separated node ids. getConfigNodeId and isConfigNode read it, and getReportForms
	 * uses it to decide which top-level report rows also get rows for their children.
	 */
	public String bossId = "22.0";

	public void setBossId(String bossId) {
		this.bossId = bossId;
	}

	/**
	 * A null or empty bossId gives an empty array; otherwise the ids split on ";", so "a;b" gives
	 * two entries.
	 */
	public String[] getConfigNodeId() {
		if (isNull(bossId))
			return new String[0];
		else {
			return bossId.split(";");
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setPath(String _path) {
		this.path = _path;
	}

	public AlarmFilter getFilter() {
		return filter;
	}

	public void setFilter(AlarmFilter filter) {
		this.filter = filter;
	}

	public ViewInfo getViewMsg() {
		return viewMsg;
	}

	public void setViewMsg(ViewInfo viewMsg) {
		this.viewMsg = viewMsg;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * 设置每页显示数量
	 * 
	 * @param pageNum
	 */
	public void setEveryPageNum(int pageNum) {
		// Only the shared filter field is changed here. The BySql finders page with it, while the
		// filter-based finders page with whatever filter is passed to them.
		this.filter.setPageNum(pageNum);
	}

	/**
	 * 设置显示当前表所有告警SQL语句
	 * 
	 * @param sql
	 */
	public void setSqlStr(String sql) {
		// Each CR or LF becomes four spaces, so a statement pasted over several lines is one line
		// before it is wrapped in the paging subquery.
		this.sqlStr = sql.replaceAll("[\\n\\r]", "    ");
	}

	public String getSqlStr() {
		return this.sqlStr;
	}

	/**
	 * 设置显示历史表所有告警SQL语句
	 * 
	 * @param sql
	 */
	public void setHisSqlStr(String sql) {
		// Same newline flattening as setSqlStr, for the history statement.
		this.sqlHisStr = sql.replaceAll("[\\n\\r]", "    ");
	}

	public String getHisSqlStr() {
		return this.sqlHisStr;
	}

	/**
	 * 过滤当前表查询
	 * 
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	public ArrayList findCurrentAlarmByFilter(AlarmFilter filter)
			throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		// The count runs first on its own connection, so the total stored in the filter matches
		// the same WHERE conditions as the page returned below.
		int length = getCurrentAlarmCountByFilter(filter);
		ArrayList<AlarmInfo> alarmInfoList = new ArrayList<AlarmInfo>();
		try {
			logger.debug("----->---findByFilter---->------");
			StringBuffer sb = new StringBuffer();
			// Oracle ROWNUM paging: the inner query sorts, the middle one numbers the sorted rows
			// as R, and the outer one keeps one page of R. ROWNUM is taken in the middle layer
			// because it is assigned before an ORDER BY in the same query block.
			sb.append("  SELECT *  FROM  (  ");
			sb.append("  SELECT A.*,   ROWNUM  R    FROM  (  ");
			sb
					.append("  SELECT  MO_ID, ALARM_FIRSTOCCURTIME, ALARM_CONTENT, SYSDATE, PATH, ");
			sb
					.append("  WORK_ID, ALARM_CURRENTGRADE, ALARM_STATE,  ALARM_ID,  MAIN, ALARM_COUNT,  ");
			sb.append("  ALARM_LASTOCCURTIME, ALARM_ORIGINALGRADE, OWNER_ID, SOURCE, ALARM_CODE, ALARM_DISCHARGETIME, METHOD, CASE_ID, ALARM_RECEIVETIME, ALARM_DISCHARGEUSER  ");
			sb.append("  FROM  TF_TT_ALARM  WHERE 1=1   ");

			sb.append(getSql(filter));
			// The sort column and direction are pasted into the SQL as text rather than bound, so
			// they are used only when isSafeSort accepts them; otherwise the newest first
			// occurrence comes first.
			if (!isNull(filter.getSortName())
					&& isSafeSort(filter.getSortName(), filter.getSortBy())) {
				sb.append("    ORDER BY  " + filter.getSortName());
				sb.append("    " + filter.getSortBy());
			} else {
				sb.append("    ORDER BY  ALARM_FIRSTOCCURTIME  DESC ");
			}
			sb.append("  ) A  ");
			sb.append("  ) B  ");
			// These two placeholders are always the last ones, after every condition placeholder
			// from getSql, and setCondition binds them last to match.
			sb.append("  WHERE R <= ?  AND  R > ?  ");
			logger.debug("----->------->------" + sb.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			// setCondition binds values in the same order in which getSql emitted the
			// placeholders; changing one method without the other shifts every later parameter.
			setCondition(filter, ps);
			rset = ps.executeQuery();
			// The total goes back into the caller's filter so the page view can work out the
			// number of pages.
			filter.setLength(length);
			alarmInfoList = getAlarmInfo(rset, alarmInfoList);
			logger.debug("-----<---findByFilter----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return alarmInfoList;
	}

	/**
	 * 过滤历史表查询
	 * 
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	public ArrayList findHistoryAlarmByFilter(AlarmFilter filter)
			throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int length = getHistoryAlarmCountByFilter(filter);
		ArrayList<AlarmInfo> alarmInfosList = new ArrayList<AlarmInfo>();

		try {
			logger.debug("----->---findByFilter---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT *  FROM  (  ");
			sb.append("  SELECT A.*,   ROWNUM  R    FROM  (  ");
			sb
					.append("  SELECT  MO_ID, ALARM_FIRSTOCCURTIME, ALARM_CONTENT, SYSDATE, PATH, ");
			sb
					.append("  WORK_ID, ALARM_CURRENTGRADE, ALARM_STATE,  ALARM_ID,  MAIN, ALARM_COUNT,  ");
			sb.append("  ALARM_LASTOCCURTIME, ALARM_ORIGINALGRADE, OWNER_ID, SOURCE, ALARM_CODE, ALARM_DISCHARGETIME, METHOD, CASE_ID, ALARM_RECEIVETIME, ALARM_DISCHARGEUSER  ");
			sb.append("  FROM  TF_TT_ALARM_HIS  WHERE 1=1   ");
			sb.append(getSql(filter));
			if (!isNull(filter.getSortName())
					&& isSafeSort(filter.getSortName(), filter.getSortBy())) {
				sb.append("    ORDER BY  " + filter.getSortName());
				sb.append("    " + filter.getSortBy());
			} else {
				sb.append("    ORDER BY  ALARM_FIRSTOCCURTIME  DESC ");
			}
			sb.append("  ) A  ");
			sb.append("  ) B  ");
			sb.append("  WHERE R <= ?  AND  R > ?  ");
			logger.debug("----->------->------" + sb.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			setCondition(filter, ps);
			rset = ps.executeQuery();
			// The history total is stored in the separate lengthHis field, so current and history
			// page counts can both be kept in one filter.
			filter.setLengthHis(length);
			alarmInfosList = getAlarmInfo(rset, alarmInfosList);
			logger.debug("-----<---findByFilter----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return alarmInfosList;
	}

	/**
	 * 查询当前表满足过滤条件记录数
	 * 
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	private int getCurrentAlarmCountByFilter(AlarmFilter filter)
			throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int count = 0;
		try {
			logger.debug("----->---getAlarmCountByFilter---->------");
			StringBuffer sql = new StringBuffer();
			// Wrapping the filtered SELECT in COUNT(*) reuses getSql unchanged, so the count and
			// the page query always apply the same conditions.
			sql.append(" SELECT  COUNT(*) FROM  (   ");
			sql.append(" SELECT  ALARM_ID  FROM  TF_TT_ALARM  WHERE 1=1      ");
			sql.append(getSql(filter));
			sql.append("       )   ");

			logger.debug("----->------->------" + sql.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			// This inline binding copies setCondition without the two paging values, because the
			// count statement has no ROWNUM placeholders.
			int parameterIndex = 1;
			if (new Integer(0).equals(filter.getTimeSegment())) {
				if (0 != filter.getEndTime()) {
					ps.setLong(parameterIndex++, filter.getEndTime());
				}
				if (0 != filter.getStartTime()) {
					ps.setLong(parameterIndex++, filter.getStartTime());
				}
			}
			// A grade of 1000 is handled like a missing grade: neither getSql nor this binding
			// adds a grade condition for it.
			if (filter.getGrade() != null
					&& !Integer.valueOf("1000").equals(filter.getGrade())) {
				ps.setInt(parameterIndex++, filter.getGrade());
			}

			// Each path takes two placeholders, the exact path and a LIKE pattern, in the same
			// order as the groups getSql emits.
			ArrayList pathList = getPathList(filter.getNode());
			if (!isNull(filter.getNode()) && pathList != null) {
				for (int i = 0; i < pathList.size(); i++) {
					ps.setString(parameterIndex++, (String) pathList.get(i));
					ps.setString(parameterIndex++, "%"
							+ (String) pathList.get(i) + ".%");
				}
			}
			if (!isNull(filter.getContent())) {
				ps.setString(parameterIndex++, "%" + filter.getContent() + "%");
			}
			rset = ps.executeQuery();
			if (rset.next()) {
				count = rset.getInt(1);
			}
			logger.debug("-----<---getAlarmCountByFilter----<------");
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		logger.debug("----->------->------count=" + count);
		return count;
	}

	/**
	 * 查询历史表满足过滤条件记录数
	 * 
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	private int getHistoryAlarmCountByFilter(AlarmFilter filter)
			throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int count = 0;
		try {
			logger.debug("----->---getAlarmCountByFilter---->------");
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT  COUNT(*) FROM  (   ");
			sql
					.append(" SELECT  ALARM_ID  FROM  TF_TT_ALARM_HIS  WHERE 1=1   ");
			sql.append(getSql(filter));
			sql.append("       )   ");

			logger.debug("----->------->------" + sql.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			int parameterIndex = 1;
			if (new Integer(0).equals(filter.getTimeSegment())) {
				if (0 != filter.getEndTime()) {
					ps.setLong(parameterIndex++, filter.getEndTime());
				}
				if (0 != filter.getStartTime()) {
					ps.setLong(parameterIndex++, filter.getStartTime());
				}
			}
			if (filter.getGrade() != null
					&& !Integer.valueOf("1000").equals(filter.getGrade())) {
				ps.setInt(parameterIndex++, filter.getGrade());
			}

			ArrayList pathList = getPathList(filter.getNode());
			if (!isNull(filter.getNode()) && pathList != null) {
				for (int i = 0; i < pathList.size(); i++) {
					ps.setString(parameterIndex++, (String) pathList.get(i));
					ps.setString(parameterIndex++, "%"
							+ (String) pathList.get(i) + ".%");
				}
			}
			if (!isNull(filter.getContent())) {
				ps.setString(parameterIndex++, "%" + filter.getContent() + "%");
			}
			rset = ps.executeQuery();
			if (rset.next()) {
				count = rset.getInt(1);
			}
			logger.debug("-----<---getAlarmCountByFilter----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		logger.debug("----->------->------count=" + count);
		return count;
	}

	/**
	 * 获取结果集中告警详细信息
	 * 
	 * @param rset
	 * @param alarmInfoList
	 * @return
	 */
	private ArrayList<AlarmInfo> getAlarmInfo(ResultSet rset,
			ArrayList<AlarmInfo> alarmInfoList) {

		// A null result set gives null instead of a list, which the finders then return to their
		// callers.
		if (rset == null) {
			return null;
		}
		AlarmInfo alarmInfo = null;
		try {
			while (rset.next()) {
				alarmInfo = new AlarmInfo();
				alarmInfo.setAlarmId(rset.getString("ALARM_ID"));
				alarmInfo.setMainType(rset.getString("MAIN"));
				alarmInfo.setAlarmContent(rset.getString("ALARM_CONTENT"));
				// A null timestamp column is stored as 0L instead of failing, and the same holds
				// for the last, discharge and receive times below.
				Timestamp alarmTimestamp = rset
						.getTimestamp("ALARM_FIRSTOCCURTIME");
				if (alarmTimestamp != null) {
					alarmInfo.setFirstAlarmTime(alarmTimestamp.getTime());
				} else {
					alarmInfo.setFirstAlarmTime(0L);
				}
				Timestamp lastAlarmTimetamp = rset
						.getTimestamp("ALARM_LASTOCCURTIME");
				if (lastAlarmTimetamp != null) {
					alarmInfo.setLastAlarmTime(lastAlarmTimetamp.getTime());
				} else {
					alarmInfo.setLastAlarmTime(0L);
				}
				alarmInfo.setGrade(rset.getInt("ALARM_CURRENTGRADE"));
				alarmInfo.setHistoryGrade(rset.getInt("ALARM_ORIGINALGRADE"));

				alarmInfo.setMoId(rset.getString("MO_ID"));
				String mo = "";
				// Any failure in the caption lookup, such as an MO id the ConfigManager does not
				// know, leaves the caption empty and still adds the row.
				try {
					mo = this.configManager.findMoById(
							rset.getString("MO_ID")).getCaption();
				} catch (Exception e) {
					mo = "";
				}
				alarmInfo.setMo(mo);

				alarmInfo.setAlarmCount(rset.getInt("ALARM_COUNT"));
				alarmInfo.setState(rset.getString("ALARM_STATE"));
				alarmInfo.setWorkId(rset.getString("WORK_ID"));
				alarmInfo.setMainAlarmId(rset.getString("OWNER_ID"));
				alarmInfo.setSource(rset.getString("SOURCE"));
				alarmInfo.setCode(rset.getString("ALARM_CODE"));
				Timestamp deleteAlarmTimetamp = rset
						.getTimestamp("ALARM_DISCHARGETIME");
				if (deleteAlarmTimetamp != null) {
					alarmInfo.setDeleteAlarmTime(deleteAlarmTimetamp.getTime());
				} else {
					alarmInfo.setDeleteAlarmTime(0L);
				}
				alarmInfo.setMethed(rset.getString("METHOD"));
				alarmInfo.setCaseId(rset.getString("CASE_ID"));
				alarmInfo.setPath(rset.getString("PATH"));
				Timestamp receiveTimetamp = rset
						.getTimestamp("ALARM_RECEIVETIME");
				if (receiveTimetamp != null) {
					alarmInfo.setReceiveTime(receiveTimetamp.getTime());
				} else {
					alarmInfo.setReceiveTime(0L);
				}
				alarmInfo.setDischargeUser(rset.getString("ALARM_DISCHARGEUSER"));
				alarmInfoList.add(alarmInfo);
			}
			return alarmInfoList;
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("数据库操作失败", e);
		}
	}

	/**
	 * 设置所有过滤条件，返回满足过滤条件导航树路径列表
	 * 
	 * @param nodeValueKey
	 * @return
	 */
	private ArrayList getPathList(String nodeValueKey) {
		// The node key must contain "#" followed by ";"-separated MO ids; a missing key, a key
		// without "#", or no usable ids gives null, and then getSql adds no path condition at all.
		if (isNull(nodeValueKey)) {
			return null;
		}
		if (nodeValueKey.indexOf("#") == -1) {
			return null;
		}
		// For example "x#5;;7" gives the ids "5", "", "7"; the empty one is skipped and two paths
		// are returned.
		String[] moIds = nodeValueKey.split("#")[1].split(";");
		if (moIds == null || moIds.length == 0) {
			return null;
		}
		ArrayList<String> moIdList = new ArrayList<String>();
		for (int i = 0; i < moIds.length; i++) {
			// A "-1" anywhere in the list cancels path filtering for the whole key, even when
			// other ids were already collected.
			if ("-1".equals(moIds[i])) {
				return null;
			} else if (isNull(moIds[i])) {
				continue;
			} else {
				String path = moIds[i];
				// A known MO id is replaced by its dot path so that it can be compared with the
				// PATH column; an unknown id is kept as it is.
				if (this.configManager.findMoById(moIds[i]) != null) {
					path = this.configManager.findMoById(moIds[i])
							.getDotPath();
				}
				moIdList.add(path);
			}
		}
		if (moIdList.size() == 0) {
			return null;
		}
		return moIdList;
	}

	/**
	 * 根据过滤条件，构造SQL语句
	 * 
	 * @param filter
	 * @return
	 */
	private String getSql(AlarmFilter filter) {
		// A null filter adds no conditions, and the base queries still work because they already
		// end in WHERE 1=1.
		if (filter == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		// A time segment of 0 means an explicit range taken from the filter's start and end times;
		// a zero start or end falls back to a default bound built on SYSDATE.
		if (new Integer(0).equals(filter.getTimeSegment())) {
			if (0 != filter.getEndTime()) {
				// Adding 1 to an Oracle date moves it one day later, so alarms are included up to
				// the day after the given end value.
				sb.append("    AND ALARM_FIRSTOCCURTIME < TO_DATE (?,'YYYY-MM-DD HH24:MI:SS') + 1 ");
			} else {
				sb.append("    AND ALARM_FIRSTOCCURTIME <= SYSDATE  ");
			}

			if (0 != filter.getStartTime()) {
				sb
						.append("    AND  ALARM_LASTOCCURTIME >= TO_DATE (?,'YYYY-MM-DD HH24:MI:SS')");
			} else {
				// Without a start time, only alarms whose last occurrence lies within the past day
				// match.
				sb.append("    AND  ALARM_LASTOCCURTIME >= SYSDATE - 1");
			}
		} else {
			sb.append("    AND ALARM_FIRSTOCCURTIME <= SYSDATE");
			// Any other segment is a number of days pasted into the SQL, so a segment of 7 keeps
			// alarms last seen in the past 7 days and adds no placeholder.
			sb.append("    AND  ALARM_LASTOCCURTIME >= SYSDATE - "
					+ filter.getTimeSegment().intValue());
		}
		if (filter.getGrade() != null
					&& !Integer.valueOf("1000").equals(filter.getGrade())) {
			sb.append("    AND ALARM_CURRENTGRADE >= ?");
		}

		ArrayList pathList = getPathList(filter.getNode());
		if (!isNull(filter.getNode()) && pathList != null) {
			// One OR group per path, all in one outer bracket: path "1.2" matches PATH "1.2"
			// exactly or any PATH containing "1.2.", such as "1.2.5".
			sb.append("    AND ( ( PATH =  ? OR PATH LIKE ? )  ");

			if (pathList.size() > 1) {
				// 第一个路径条件已在上面添加
				for (int i = 1; i < pathList.size(); i++) {
					sb
							.append("    OR  ( PATH =  ? OR PATH LIKE ? )    ");
				}
			}
			sb.append("    )                ");
		}
		// The content search value is bound with % on both sides, so it matches anywhere in
		// ALARM_CONTENT.
		if (!isNull(filter.getContent())) {
			sb.append("    AND ALARM_CONTENT LIKE  ?");
		}
		return sb.toString();
	}

	/**
	 * 设置过滤查询参数
	 * 
	 * @param filter
	 * @param ps
	 * @throws SQLException
	 */
	private void setCondition(AlarmFilter filter, PreparedStatement ps)
			throws SQLException {
		// Returns without binding anything when either argument is null, which leaves the
		// statement's placeholders unset.
		if (filter == null || ps == null) {
			return;
		}
		int parameterIndex = 1;
		if (new Integer(0).equals(filter.getTimeSegment())) {
			if (0 != filter.getEndTime()) {
				ps.setLong(parameterIndex++, filter.getEndTime());
			}
			if (0 != filter.getStartTime()) {
				ps.setLong(parameterIndex++, filter.getStartTime());
			}
		}
		if (filter.getGrade() != null
				&& !Integer.valueOf("1000").equals(filter.getGrade())) {
			ps.setInt(parameterIndex++, filter.getGrade());
		}

		ArrayList pathList = getPathList(filter.getNode());
		if (!isNull(filter.getNode()) && pathList != null) {
			for (int i = 0; i < pathList.size(); i++) {
				ps.setString(parameterIndex++, (String) pathList.get(i));
				ps.setString(parameterIndex++, "%" + (String) pathList.get(i)
						+ ".%");
			}
		}
		if (!isNull(filter.getContent())) {
			ps.setString(parameterIndex++, "%" + filter.getContent() + "%");
		}
		// With position 20 and a page size of 10, the first paging value is 30 and the second is
		// 20, so rows R 21 to 30 come back.
		ps.setInt(parameterIndex++, filter.getPosition().intValue()
				+ filter.getPageNum());
		ps.setInt(parameterIndex++, filter.getPosition().intValue());
	}

	/**
	 * 解除当前表告警
	 * 
	 * @param alarmIds
	 * @param method
	 * @param workId
	 * @throws Exception
	 */
	public void removeAlarms(String[] alarmIds, String method, String workId)
			throws Exception {
		// An empty id list is refused before any work is done, so discharging requires at least
		// one explicit alarm id.
		if (alarmIds == null || alarmIds.length == 0) {
			throw new BaseException("没有删除对象的过滤条件");
		}
		// The acting user comes from the request Context and is recorded by the AlarmManager as
		// the one who discharged the alarms.
		String userId = ((User) Context.getContext()
				.getAttribute(Context.USER)).getId();
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setAlarmIds(alarmIds);
		// With a work id the discharge is limited to that work id; without one, the filter is set
		// to leave out forwarded alarms instead.
		if (workId != null && workId.length() > 0) {
			filter.setWorkId(workId);
		} else {
			filter.setIncludeFwdAlarm(AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM);
		}
		try {
			// The exception is logged and rethrown unchanged, so callers see the AlarmManager's
			// own exception type.
			alarmManager.dischargeAlarm(filter, userId, method);
		} catch (Exception e) {
			logger.error(e);
			throw e;
		}
	}

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNull(String str) {
		// Only null and the empty string count as empty; a string of blanks does not.
		if (str == null || "".equals(str)) {
			return true;
		}
		return false;
	}

	private static boolean isSafeSort(String sortName, Object sortBy) {
		// The column must look like a plain SQL identifier and the direction must be empty, ASC or
		// DESC in any case. Both are concatenated into ORDER BY, so nothing else is accepted.
		String by = sortBy == null ? "" : sortBy.toString().trim();
		return sortName.matches("[A-Za-z_][A-Za-z0-9_]*")
				&& (by.length() == 0 || "ASC".equalsIgnoreCase(by) || "DESC"
						.equalsIgnoreCase(by));
	}

	/**
	 * 创建视图
	 * 
	 * @param viewName
	 * @param viewDescription
	 * @param viewContent
	 * @return
	 */
	public int saveView(String viewName, String viewDescription,
			String viewContent) {
		logger.debug("-------->--saveView--->------");
		Connection con = null;
		PreparedStatement ps = null;
		int result = 0;
		try {
			StringBuffer sbSql = new StringBuffer();
			String userId = ((User) Context.getContext().getAttribute(
					Context.USER)).getId();
			// The view id is generated here, and the same id goes into both inserts so that the
			// view row and the creator's link refer to each other.
			String viewId = new UID().toString();
			con = dataSource.getConnection();
			// Autocommit is switched off so that the view row and the creator link are committed
			// together or rolled back together.
			con.setAutoCommit(false);

			sbSql.append("  INSERT INTO TF_TT_ALARMVIEW    ");
			sbSql
					.append("  (VIEW_ID,VIEW_NAME,VIEW_CREATOR_ID,VIEW_CONTENT1, VIEW_CONTENT2, VIEW_CONTENT3,VIEW_DESCRIPTION,VIEW_CREATOR_TIME)   ");
			sbSql.append("  VALUES ( ? , ? , ? , ? , ? , ? , ? , SYSDATE )        ");
			ps = con.prepareStatement(sbSql.toString());
			ps.setString(1, viewId);
			ps.setString(2, viewName);
			ps.setString(3, userId);
			// The content is cut into thirds by integer division: a length of 10 gives the pieces
			// 0-3, 3-6 and 6-10, so the last piece takes the remainder and getView can simply join
			// them again.
			ps.setString(4, viewContent.substring(0, viewContent.length() / 3));
			ps.setString(5, viewContent.substring(viewContent.length() / 3,
					viewContent.length() / 3 * 2));
			ps.setString(6, viewContent.substring(
					viewContent.length() / 3 * 2, viewContent.length()));
			ps.setString(7, viewDescription);
			result = ps.executeUpdate();
			sbSql.delete(0, sbSql.length());

			// The creator is also linked as a user of the view, which is how getView with flag "0"
			// and getViewByUserId find the view afterwards.
			sbSql.append("  INSERT  INTO  TF_TT_ALARMVIEW_USER       ");
			sbSql.append("  (VIEW_ID, VIEW_USER_ID, ADD_TIME)   ");
			sbSql.append("  VALUES ( ? , ? , SYSDATE )          ");
			ps.close();
			ps = con.prepareStatement(sbSql.toString());
			ps.setString(1, viewId);
			ps.setString(2, userId);
			result = ps.executeUpdate();
			// The returned result is the row count of the second insert, as it overwrote the first
			// one.
			con.commit();
			logger.debug("--------<--saveView---<------");
		} catch (Exception e) {
			logger.error(e);
			try {
				if (con != null) {
					// If the rollback itself fails, that failure is thrown and the original
					// exception is only logged.
					con.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
				throw new BaseException("数据库回滚失败", e1);
			}
			e.printStackTrace();
			throw new BaseException("保存视图数据库失败", e);
		} finally {
			closeSorce(con, ps, null);
		}
		return result;
	}

	/**
	 * 目标用户保存共享用户创建视图
	 * 
	 * @param viewIds
	 */
	public void saveExistView(String[] viewIds) {
		logger.debug("-------->-----------");
		Connection con = null;
		PreparedStatement ps = null;
		try {
			String userId = ((User) Context.getContext().getAttribute(
					Context.USER)).getId();
			// A null id array or a missing user id ends the method quietly without touching the
			// database.
			if (viewIds == null || userId == null || "".equals(userId)) {
				return;
			}
			con = dataSource.getConnection();
			for (int i = 0; i < viewIds.length; i++) {

				StringBuffer sbSql = new StringBuffer();
				// A view the current user is already linked to is skipped, so repeated ids or ids
				// added earlier do not create duplicate link rows.
				if (getViewByViewId(viewIds[i]) < 1) {
					sbSql.append("  INSERT INTO TF_TT_ALARMVIEW_USER       ");
					sbSql.append("  (VIEW_ID,VIEW_USER_ID,ADD_TIME)   ");
					sbSql.append("  VALUES ( ? , ? ,SYSDATE)          ");
					logger.debug("--------------------" + sbSql);
					// The previous statement is closed before a new one is prepared, because only
					// the last statement is passed to closeSorce.
					if (ps != null) {
						ps.close();
					}
					ps = con.prepareStatement(sbSql.toString());
					ps.setString(1, viewIds[i]);
					ps.setString(2, userId);
					ps.executeUpdate();
				}

			}

			logger.debug("--------<-----------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("保存既存视图数据库失败", e);
		} finally {
			closeSorce(con, ps, null);
		}

	}

	/**
	 * 修改视图
	 * 
	 * @param viewId
	 * @param viewName
	 * @param viewDescription
	 * @param viewContent
	 * @return
	 */
	public int alterView(String viewId, String viewName,
			String viewDescription, String viewContent) {
		int result = 0;
		logger.debug("----->-----alterView---->-----");
		Connection con = null;
		PreparedStatement ps = null;
		try {
			StringBuffer sbSql = new StringBuffer();
			con = dataSource.getConnection();
			// Runs with autocommit as the connection provides it, and unlike saveView it does not
			// check who created the view.
			sbSql.delete(0, sbSql.length());
			sbSql.append("  UPDATE TF_TT_ALARMVIEW        ");
			sbSql.append("  SET   VIEW_NAME = ?,     ");
			sbSql.append("  VIEW_CONTENT1 = ?,        ");
			sbSql.append("  VIEW_CONTENT2 = ?,        ");
			sbSql.append("  VIEW_CONTENT3 = ?,        ");
			sbSql.append("  VIEW_DESCRIPTION = ?,    ");
			sbSql.append("  VIEW_CREATOR_TIME = SYSDATE     ");
			sbSql.append("  WHERE VIEW_ID = ?        ");

			ps = con.prepareStatement(sbSql.toString());
			ps.setString(1, viewName);
			// Same three-way split as saveView, so a stored view always joins back into the text
			// that was saved.
			ps.setString(2, viewContent.substring(0, viewContent.length() / 3));
			ps.setString(3, viewContent.substring(viewContent.length() / 3,
					viewContent.length() / 3 * 2));
			ps.setString(4, viewContent.substring(
					viewContent.length() / 3 * 2, viewContent.length()));
			ps.setString(5, viewDescription);
			ps.setString(6, viewId);

			// Returns the number of rows updated, 0 when no view has this id.
			result = ps.executeUpdate();
			logger.debug("-----<-----alterView----<-----");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("保存视图数据库失败", e);
		} finally {
			closeSorce(con, ps, null);
		}
		return result;
	}

	/**
	 * 删除视图
	 * 
	 * @param viewId
	 * @param delFlag
	 */
	public void deleteView(String viewId, String delFlag) {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			StringBuffer sbSql = new StringBuffer();
			if (viewId == null) {
				return;
			}
			con = dataSource.getConnection();
			con.setAutoCommit(false);
			// The count is taken on a separate connection before the link is removed; with one
			// link or none the view row is deleted as well, whatever delFlag was passed.
			if (getViewCount(viewId) <= 1) {
				delFlag = "1";
			}

			// Only the current user's link is deleted, so the view stays visible to the other
			// users linked to it.
			sbSql.append("  DELETE FROM TF_TT_ALARMVIEW_USER  ");
			sbSql.append("  WHERE VIEW_ID = ?   ");
			sbSql.append("  AND  VIEW_USER_ID = ?   ");
			ps = con.prepareStatement(sbSql.toString());
			ps.setString(1, viewId);
			ps.setString(2, ((User) Context.getContext().getAttribute(
					Context.USER)).getId());
			ps.executeUpdate();
			// The view row is deleted inside the same transaction as the link, so both deletions
			// commit together.
			if ("1".equals(delFlag)) {
				sbSql.delete(0, sbSql.length());
				sbSql.append("  DELETE FROM TF_TT_ALARMVIEW  ");
				sbSql.append("  WHERE VIEW_ID = ?   ");
				ps.close();
				ps = con.prepareStatement(sbSql.toString());
				ps.setString(1, viewId);
				ps.executeUpdate();
			}
			con.commit();
		} catch (Exception e) {
			logger.error(e);
			try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				logger.error(e1);
				throw new BaseException("数据库回滚失败", e1);
			}
			throw new BaseException("删除视图数据库失败", e);
		} finally {
			closeSorce(con, ps, null);
		}

	}

	/**
	 * 查看当前视图创建用户数量
	 * 
	 * @param viewId
	 * @return
	 */
	private int getViewCount(String viewId) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int count = 0;
		try {
			// Counts every user linked to the view, the creator included.
			String sql = " SELECT COUNT ( * ) FROM  TF_TT_ALARMVIEW_USER  WHERE VIEW_ID = ?   ";

			con = dataSource.getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			rset = ps.executeQuery();
			if (rset.next()) {
				count = rset.getInt(1);
			}
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return count;
	}

	/**
	 * 查询所有告警视图 flag 0为本人创建视图，1为共享视图
	 * 
	 * @return
	 */
	public ArrayList<ViewInfo> getView(String flag) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ArrayList<ViewInfo> viewList = new ArrayList<ViewInfo>();
		ViewInfo viewInfo = null;
		try {
			StringBuffer sbSql = new StringBuffer();
			sbSql
					.append("  SELECT A.VIEW_ID, A.VIEW_NAME, A.VIEW_CONTENT1, A.VIEW_CONTENT2, T.NAME, ");
			sbSql
					.append("  A.VIEW_CONTENT3, A.VIEW_DESCRIPTION, B.VIEW_USER_ID, A.VIEW_CREATOR_ID   ");
			sbSql
					.append("  FROM TF_TT_ALARMVIEW A, TF_TT_ALARMVIEW_USER B,  TF_TT_USERS T    ");
			sbSql.append("  WHERE A.VIEW_ID = B.VIEW_ID  ");
			sbSql.append("  AND   A.VIEW_CREATOR_ID = T.ID    ");
			// Flag "0" lists the views linked to the current user; any other value, null included,
			// lists shared views.
			if ("0".equals(flag)) {
				sbSql.append("  AND  B.VIEW_USER_ID = ?       ");
			} else {
				// Shared views are link rows of other users, leaving out views the current user
				// has already added from another creator.
				sbSql.append("  AND  B.VIEW_USER_ID <> ?      ");
				sbSql.append("  AND  B.VIEW_ID NOT IN (       ");
				sbSql.append("\tSELECT A.VIEW_ID              ");
				sbSql
						.append("  FROM TF_TT_ALARMVIEW A, TF_TT_ALARMVIEW_USER B         ");
				sbSql.append("  WHERE A.VIEW_ID = B.VIEW_ID   ");
				sbSql.append("  AND    B.VIEW_USER_ID = ?     ");
				sbSql.append("  AND    A.VIEW_CREATOR_ID  <> ?  ) ");
			}
			sbSql.append("  ORDER BY A.VIEW_CREATOR_TIME  ");
			logger.debug("----->----->------" + sbSql);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sbSql.toString());
			// Placeholders 2 and 3 exist only in the shared-view branch, so they are bound only
			// when flag is not "0".
			ps.setString(1, ((User) Context.getContext().getAttribute(
					Context.USER)).getId());
			if (!"0".equals(flag)) {
				ps.setString(2, ((User) Context.getContext().getAttribute(
						Context.USER)).getId());
				ps.setString(3, ((User) Context.getContext().getAttribute(
						Context.USER)).getId());
			}

			rset = ps.executeQuery();
			while (rset.next()) {
				viewInfo = new ViewInfo();
				viewInfo.setCreatorId(rset
						.getString("VIEW_CREATOR_ID"));
				viewInfo.setViewName(rset.getString("VIEW_NAME"));
				viewInfo.setDescription(rset
						.getString("VIEW_DESCRIPTION"));
				// The three stored pieces are joined in column order, which reverses the split
				// done by saveView and alterView.
				String viewContent = rset.getString("VIEW_CONTENT1")
						+ rset.getString("VIEW_CONTENT2")
						+ rset.getString("VIEW_CONTENT3");
				viewInfo.setViewContent(viewContent);
				viewInfo.setViewId(rset.getString("VIEW_ID"));
				viewInfo.setUserId(rset.getString("VIEW_USER_ID"));
				viewInfo.setCreatorName(rset.getString("NAME"));
				viewList.add(viewInfo);
			}
			return viewList;
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("视图查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}

	}

	/**
	 * 获取当前用户所有的视图列表
	 * 
	 * @return
	 */
	public ArrayList<ViewInfo> getViewByUserId() {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ArrayList<ViewInfo> viewList = new ArrayList<ViewInfo>();
		ViewInfo viewInfo = null;
		try {
			StringBuffer sbSql = new StringBuffer();
			// Only id and name are filled in, which is enough for a selection list of the current
			// user's views.
			sbSql.append("  SELECT A.VIEW_ID, A.VIEW_NAME           ");
			sbSql
					.append("  FROM TF_TT_ALARMVIEW A, TF_TT_ALARMVIEW_USER B    ");
			sbSql.append("  WHERE A.VIEW_ID = B.VIEW_ID  ");
			sbSql.append("  AND   B.VIEW_USER_ID = ?  ");
			sbSql.append("  ORDER BY A.VIEW_ID  ");
			logger.debug("----->----->------" + sbSql);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sbSql.toString());
			ps.setString(1, ((User) Context.getContext().getAttribute(
					Context.USER)).getId());
			rset = ps.executeQuery();
			while (rset.next()) {
				viewInfo = new ViewInfo();
				viewInfo.setViewName(rset.getString("VIEW_NAME"));
				viewInfo.setViewId(rset.getString("VIEW_ID"));
				viewList.add(viewInfo);
			}
			return viewList;
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("视图查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}

	}

	/**
	 * 根据视图id取视图
	 * 
	 * @param viewId
	 * @return
	 */
	public int getViewByViewId(String viewId) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int count = 0;
		try {
			logger.debug("----->---getViewByViewId-->------");
			StringBuffer sbSql = new StringBuffer();
			// Returns how many links the current user has to this view, so 0 means the user has
			// not added it; saveExistView relies on this.
			sbSql.append("   SELECT COUNT ( " + " VIEW_ID " + " ) ");
			sbSql.append("   FROM  TF_TT_ALARMVIEW_USER    " + " ");
			sbSql.append("   WHERE VIEW_USER_ID = ?   ");
			sbSql.append("   AND VIEW_ID  = ?  ");
			sbSql.append("   ORDER BY VIEW_ID  ");
			logger.debug("----->----->------" + sbSql);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sbSql.toString());
			ps.setString(1, ((User) Context.getContext().getAttribute(
					Context.USER)).getId());
			ps.setString(2, viewId);
			rset = ps.executeQuery();
			if (rset.next()) {
				count = rset.getInt(1);
			}
			logger.debug("-----<---getViewByViewId--<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("视图查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return count;
	}

	/**
	 * 获取所有告警类型对应告警数量 返回ArrayList列表，每个元素为key值为alarmTypeName和alarmCount
	 * 
	 * @return
	 */
	private ArrayList<AlarmTypeInfo> getAlarmTypeAlarmNumber(
			ArrayList inPutGradeList) {

		FileInputStream fis = null;
		ArrayList<AlarmTypeInfo> typeList = new ArrayList<AlarmTypeInfo>();
		try {
			// The file is opened and parsed again on every call, so changes to it take effect
			// without a restart.
			fis = new FileInputStream(path);
			Properties properties = new Properties();
			properties.load(fis);
			Iterator iterator = properties.keySet().iterator();
			// The first key is taken before the loop, so a file without any entries throws here;
			// the catch below then returns an empty list.
			String key = (String) (iterator.next());
			while (true) {
				String typeName = properties.getProperty(key);
				// Properties.load reads text as ISO-8859-1, so taking those bytes back and
				// decoding them as GB2312 restores the Chinese type names stored in the file.
				typeName = new String(typeName.getBytes("ISO-8859-1"), "GB2312");
				int i = 0;
				// Several keys may share one type name; the search keeps each name only once in
				// typeList.
				for (i = 0; i < typeList.size(); i++) {
					if (typeName.equals(typeList.get(i).getTypeName())) {
						break;
					}
				}
				if (i == typeList.size()) {
					AlarmTypeInfo typeInfo = new AlarmTypeInfo();
					typeInfo.setTypeName(typeName);
					typeList.add(typeInfo);
				}
				if (!iterator.hasNext()) {
					break;
				}
				key = (String) iterator.next();
			}

			// Each input entry is a type key made from one alarm; it is looked up in the same
			// properties and adds one to the matching type name.
			for (int k = 0; k < inPutGradeList.size(); k++) {
				String value = properties.getProperty((String) inPutGradeList
						.get(k));
				if (value == null || "".equals(value)) {
					// A key that is missing from the file counts toward this fixed fallback name,
					// and only when the file also defines that name as a value.
					value = "其他";
				} else {
					value = new String(value.getBytes("ISO-8859-1"), "GB2312");
				}
				for (int j = 0; j < typeList.size(); j++) {
					AlarmTypeInfo typeInfo = typeList.get(j);
					// For example keys "a." and "b." both mapped to X, with inputs "a.", "a.",
					// "b.", give X a count of 3.
					if (value.equals(typeInfo.getTypeName())) {
						typeInfo.setAlarmCount(typeInfo.getAlarmCount() + 1);
					}

				}
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so callers can receive a partly filled or empty
			// list.
			logger.error(e);
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return typeList;
	}

	/**
	 * 获取所有告警类型名称
	 * 
	 * @return
	 */

	private ArrayList<AlarmTypeInfo> getAlarmTypeName() {

		FileInputStream fis = null;
		ArrayList<AlarmTypeInfo> typeList = new ArrayList<AlarmTypeInfo>();
		try {
			fis = new FileInputStream(path);
			Properties properties = new Properties();
			properties.load(fis);
			Iterator iterator = properties.keySet().iterator();
			// Same name collection as getAlarmTypeAlarmNumber, without counting, so every count
			// stays at its initial value.
			String key = (String) (iterator.next());
			while (true) {
				String typeName = properties.getProperty(key);
				typeName = new String(typeName.getBytes("ISO-8859-1"), "GB2312");
				int i = 0;
				for (i = 0; i < typeList.size(); i++) {
					if (typeName.equals(typeList.get(i).getTypeName())) {
						break;
					}
				}
				if (i == typeList.size()) {
					AlarmTypeInfo typeInfo = new AlarmTypeInfo();
					typeInfo.setTypeName(typeName);
					typeList.add(typeInfo);
				}
				if (!iterator.hasNext()) {
					break;
				}
				key = (String) iterator.next();
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return typeList;
	}

	/**
	 * 获取当天各级别告警数
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<AlarmInfo> getTodayGradeStatData() throws Exception {
		ArrayList<AlarmInfo> dataGradeList = new ArrayList<AlarmInfo>(); // 定义一个ArrayList列表对象，用来保存当天分级统计结果数据
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getTodayStatData---->------");
			StringBuffer sb = new StringBuffer();
			// UNION ALL of the two tables' per-grade counts, so a grade can appear twice, once per
			// table, and callers must add them up.
			sb
					.append("  SELECT  COUNT( ALARM_ID ) AS COUNT , ALARM_CURRENTGRADE  ");
			sb.append("  FROM TF_TT_ALARM  ");
			sb.append("  WHERE ALARM_FIRSTOCCURTIME <= SYSDATE ");
			sb.append("  AND    ALARM_LASTOCCURTIME >=   ");
			sb
					.append("  TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD HH24:MI:SS')  ");
			sb.append("  GROUP BY ALARM_CURRENTGRADE   ");
			sb.append("  UNION ALL   ");
			sb
					.append("  SELECT  COUNT( ALARM_ID ) AS COUNT , ALARM_CURRENTGRADE  ");
			sb.append("  FROM TF_TT_ALARM_HIS  ");
			sb.append("  WHERE ALARM_FIRSTOCCURTIME <= SYSDATE ");
			sb.append("  AND    ALARM_LASTOCCURTIME >=   ");
			sb
					.append("  TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD HH24:MI:SS')  ");
			sb.append("  GROUP BY ALARM_CURRENTGRADE   ");
			logger.debug("----->------->------" + sb.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				AlarmInfo alarmInfo = new AlarmInfo();
				alarmInfo.setGrade(rset.getInt("ALARM_CURRENTGRADE"));
				alarmInfo.setCount(rset.getInt("COUNT"));
				dataGradeList.add(alarmInfo);
			}
			logger.debug("-----<---getTodayStatData----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return dataGradeList;
	}

	/**
	 * 获取当前表当日告警处理与未处理告警数
	 * 
	 * @return int[]： 0为当前表当日未处理告警数，1为当前表当日处理告警数，2为历史表当日所有告警数
	 * @throws Exception
	 */
	public int[] getTodayDealData() throws Exception {
		int[] dealData = new int[3]; // 定义一个整形数组对象，存储未处理告警数、处理告警数
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getTodayDealData---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT * FROM   ");
			// Each subquery returns exactly one row, so the cross join yields one row holding both
			// counts.
			sb
					.append("  (  SELECT  COUNT( ALARM_ID  ) AS NULLCNT ");
			sb.append("     FROM TF_TT_ALARM ");
			sb.append("     WHERE ALARM_FIRSTOCCURTIME <= SYSDATE   ");
			sb.append("     AND    ALARM_LASTOCCURTIME >=  ");
			sb
					.append("       TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD HH24:MI:SS')   ");
			sb.append("     AND  WORK_ID IS NULL) A ,  ");
			sb
					.append("  (  SELECT  COUNT( ALARM_ID  ) AS NOTNULLCNT  ");
			sb.append("     FROM TF_TT_ALARM  ");
			sb.append("     WHERE ALARM_FIRSTOCCURTIME <= SYSDATE ");
			sb.append("     AND    ALARM_LASTOCCURTIME >=   ");
			sb
					.append("       TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD HH24:MI:SS')  ");
			sb.append("     AND  WORK_ID IS NOT NULL) B     ");
			logger.debug("----->------->------" + sb.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				// A WORK_ID of null counts as unprocessed in index 0, a non-null WORK_ID as
				// processed in index 1.
				dealData[0] = rset.getInt("NULLCNT");
				dealData[1] = rset.getInt("NOTNULLCNT");
			}
			// Index 2 comes from a separate query on the history table for the same day.
			dealData[2] = getTodayDealHisData();
			logger.debug("-----<---getTodayDealData----<------");
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return dealData;
	}

	/**
	 * 获取每天历史表中所有告警数量
	 * 
	 * @return 当天所有告警数
	 * @throws Exception
	 */
	private int getTodayDealHisData() throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int count = 0;
		try {
			logger.debug("----->---getTodayDealHisData---->------");
			StringBuffer hissb = new StringBuffer();
			hissb.append("     SELECT  COUNT( ALARM_ID  ) AS       CNT ");
			hissb.append("     FROM TF_TT_ALARM_HIS                    ");
			hissb.append("     WHERE ALARM_FIRSTOCCURTIME <= SYSDATE   ");
			hissb.append("     AND    ALARM_LASTOCCURTIME >=  ");
			hissb
					.append("       TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD HH24:MI:SS')   ");
			con = dataSource.getConnection();
			ps = con.prepareStatement(hissb.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				count = rset.getInt("CNT");
			}
			logger.debug("-----<---getTodayDealHisData----<------");
			return count;
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
	}

	/**
	 * 获取今天各时间段内告警数
	 * 
	 * @return 数组中前若干个为0时到当前小时每个时间段内告警数，最后一个为总告警数
	 * @throws Exception
	 */
	public int[] getTodayTimeData() throws Exception {
		// The current hour sets how many hourly slots are filled: at hour 14 the array has 15
		// entries, slots 0 to 13 plus the total at index 14.
		int length = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int[] timeData = new int[length + 1]; // 定义一个整形数组对象，保存从0时到当前小时内各个时段告警数
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getTodayTimeData---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT *  FROM   TP_TT_STAT_ALARMTIME  ");
			sb.append("  WHERE  STATDATE <= SYSDATE");
			sb.append("  AND    STATDATE >=  ");
			sb
					.append("       TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD HH24:MI:SS')   ");
			sb.append("  AND    TIMEFLAG =  0   ");
			logger.debug("----->------->------" + sb.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			if (rset.next()) {
				for (int i = 0; i < length; i++) {
					// Slots 0 to 11 read the columns AM1COUNT to AM12COUNT and later slots read
					// PM13COUNT onward, so slot i reads the column numbered i + 1.
					if (i <= 11) {
						timeData[i] = rset.getInt("AM" + (i + 1) + "COUNT");
					} else {
						timeData[i] = rset.getInt("PM" + (i + 1) + "COUNT");
					}
				}
				// The total goes after the last hourly slot; at hour 0 the array holds only the
				// total.
				timeData[length] = rset.getInt("ALARMSUM");
			}
			logger.debug("-----<---getTodayTimeData----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("取得当天各时间段内告警数查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return timeData;
	}

	/**
	 * 查询历次所有告警按小时，按天
	 * 
	 * @param startTime
	 * @param endTime
	 * @param moId
	 * @param grade
	 * @return
	 * @throws Exception
	 */
	public int[] getTodayTimeData(String startTime, String endTime,
			String moId, int grade) throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int[] timeOfData = new int[24]; // 定义一个整形数组对象，保存24小时内每小时告警数
		try {
			// The two dates and the MO id are concatenated into the SQL text, so each is rejected
			// before use if it is null or contains a quote, a semicolon or a double dash.
			_checkSQLInjection(startTime);
			_checkSQLInjection(endTime);
			_checkSQLInjection(moId);

			StringBuffer hisSb = new StringBuffer();
			hisSb.append("   SELECT *     FROM            ");
			// One single-row count per hour, joined side by side, so a single row carries CNT0 to
			// CNT23; slot i counts alarms whose last occurrence fell within hour i.
			for (int i = 0; i < 24; i++) {
				hisSb
						.append("   (  SELECT COUNT(ALARM_ID) AS CNT" + i);
				hisSb.append("   FROM TF_TT_ALARM_HIS        ");
				hisSb
						.append("   WHERE TO_NUMBER(TO_CHAR(ALARM_LASTOCCURTIME,'HH24')) < "
								+ (i + 1));
				hisSb
						.append("   AND TO_NUMBER(TO_CHAR(ALARM_LASTOCCURTIME,'HH24')) >= "
								+ i);
				// The end date plus 1 includes the whole end day, and the start bound uses the
				// last occurrence, so any alarm overlapping the range is counted.
				hisSb
						.append("   AND ALARM_FIRSTOCCURTIME  < TO_DATE('"
								+ endTime + "','YYYY-MM-DD') + 1  ");
				hisSb
						.append("   AND ALARM_LASTOCCURTIME >= TO_DATE('"
								+ startTime + "','YYYY-MM-DD')    ");
				hisSb
						.append("   AND ALARM_CURRENTGRADE >=  " + grade);
				// The MO id is a path prefix matched with LIKE, so its whole subtree is included.
				hisSb.append("   AND PATH like '" + moId + "%'");
				hisSb.append("   ) a" + i);
				if (i != 23) {
					hisSb.append("  ,   ");
				}
			}
			con = dataSource.getConnection();
			ps = con.prepareStatement(hisSb.toString());
			rset = ps.executeQuery();
			// Missing rows leave the slots at zero instead of failing.
			if (rset.next()) {
				for (int i = 0; i < 24; i++) {
					timeOfData[i] = rset.getInt("cnt" + i);

				}
			}
			StringBuffer curSb = new StringBuffer();
			curSb.append("   SELECT *     FROM            ");
			for (int i = 0; i < 24; i++) {
				curSb
						.append("   (  SELECT COUNT(ALARM_ID) AS CNT" + i);
				curSb.append("   FROM TF_TT_ALARM        ");
				curSb
						.append("   WHERE TO_NUMBER(TO_CHAR(ALARM_LASTOCCURTIME,'HH24')) < "
								+ (i + 1));
				curSb
						.append("   AND TO_NUMBER(TO_CHAR(ALARM_LASTOCCURTIME,'HH24')) >="
								+ i);
				curSb
						.append("   AND ALARM_FIRSTOCCURTIME  < TO_DATE('"
								+ endTime + "','YYYY-MM-DD') + 1 ");
				curSb
						.append("   AND ALARM_LASTOCCURTIME >= TO_DATE('"
								+ startTime + "','YYYY-MM-DD')   ");
				curSb
						.append("   AND ALARM_CURRENTGRADE >=  " + grade);
				curSb.append("   AND PATH like '" + moId + "%'");
				curSb.append("   ) a" + i);
				if (i != 23) {
					curSb.append("  ,   ");
				}
			}
			logger.debug("----->----->------" + curSb);
			// The first query's resources are released before the same variables are reused, as
			// only the last set reaches the finally block.
			closeSorce(con, ps, rset);
			con = dataSource.getConnection();
			ps = con.prepareStatement(curSb.toString());
			rset = ps.executeQuery();
			if (rset.next()) {
				for (int i = 0; i < 24; i++) {
					// The current-table counts are added to the history counts, so each slot holds
					// the total for both tables.
					timeOfData[i] += rset.getInt("cnt" + i);
				}
			}
			ExcelExporter ee = new ExcelExporter();
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date st = timeFormat.parse(startTime);
			Date et = timeFormat.parse(endTime);
			// Inclusive day count: an end date three days after the start gives 3 + 1 = 4 days.
			long day = (et.getTime() - st.getTime()) / (1000 * 60 * 60 * 24)
					+ 1;
			// The export runs before returning, so an export failure turns the whole call into a
			// BaseException.
			ee.exporterExcel(timeOfData, day);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return timeOfData;
	}

	/**
	 * 获取当天所有告警各类型对应告警数量，返回ArrayList列表，每个元素为key值为alarmTypeName和alarmCount
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList getTodayTypeData() throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ArrayList<String> list = new ArrayList();
		try {
			logger.debug("----->---getTodayTypeData-->------");
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("   SELECT MO_ID                 ");
			sbSql.append("   FROM TF_TT_ALARM             ");
			sbSql
					.append("   WHERE  ALARM_FIRSTOCCURTIME <= SYSDATE   ");
			sbSql.append("   AND     ALARM_LASTOCCURTIME >=           ");
			sbSql
					.append("       TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD HH24:MI:SS')   ");
			sbSql.append("   ORDER BY  MO_ID   ");
			logger.debug("----->----->------" + sbSql);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sbSql.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				// A null MO id, an unknown MO or an MO without a type is recorded as "other", so
				// each row adds exactly one key.
				if (rset.getString("MO_ID") == null) {
					logger.debug("----->----->------not find the moid :"
							+ rset.getString("MO_ID"));
					list.add("other");
					continue;
				}
				if (this.configManager.findMoById(rset.getString("MO_ID")) == null) {
					logger.debug("----->----->------not find the moid :"
							+ rset.getString("MO_ID"));
					list.add("other");
					continue;
				}
				if (this.configManager.findMoById(rset.getString("MO_ID"))
						.getType() == null) {
					logger.debug("----->----->------not find the moid :"
							+ this.configManager
									.findMoById(rset.getString("MO_ID")));
					list.add("other");
					continue;
				}
				// The inherit type is cut after its first dot, keeping the dot: "a.b.c" becomes
				// "a.", which is then looked up as a key in the properties file.
				String mo = this.configManager.findMoById(
						rset.getString("MO_ID")).getType().getInheritType();
				if (mo != null && mo.indexOf(".") != -1) {
					mo = mo.substring(0, mo.indexOf(".") + 1);
				}
				list.add(mo);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("   SELECT MO_ID                 ");
			sb.append("   FROM TF_TT_ALARM_HIS         ");
			sb
					.append("   WHERE  ALARM_FIRSTOCCURTIME <= SYSDATE   ");
			sb.append("   AND     ALARM_LASTOCCURTIME >=           ");
			sb
					.append("       TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD HH24:MI:SS')   ");
			sb.append("   ORDER BY  MO_ID   ");
			logger.debug("----->----->------" + sb);
			// The current-table resources are closed before the same variables are reused for the
			// history query.
			closeSorce(con, ps, rset);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			while (rset.next()) {

				if (rset.getString("MO_ID") == null) {
					list.add("other");
					continue;
				}
				if (this.configManager.findMoById(rset.getString("MO_ID")) == null) {
					list.add("other");
					continue;
				}
				if (this.configManager.findMoById(rset.getString("MO_ID"))
						.getType() == null) {
					list.add("other");
					continue;
				}
				String mo = this.configManager.findMoById(
						rset.getString("MO_ID")).getType().getInheritType();
				if (mo != null && mo.indexOf(".") != -1) {
					mo = mo.substring(0, mo.indexOf(".") + 1);
				}
				list.add(mo);
			}
			logger.debug("-----<---getTodayTypeData--<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("视图查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		// The collected keys, one per alarm from both tables, are turned into counts per type
		// name.
		return getAlarmTypeAlarmNumber(list);
	}

	/**
	 * 获取当前表各级别告警数
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<AlarmInfo> getCurrentGradeStatData() throws Exception {
		ArrayList<AlarmInfo> dataGradeList = new ArrayList<AlarmInfo>(); // 定义一个ArrayList列表对象，用来保存当前告警表中分级统计结果数据
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getCurrentGradeStatData---->------");
			StringBuffer sb = new StringBuffer();
			sb
					.append("  SELECT  COUNT( ALARM_ID ) AS COUNT , ALARM_CURRENTGRADE  ");
			sb.append("  FROM TF_TT_ALARM  ");
			// Covers the whole current table with no time condition.
			sb.append("  GROUP BY ALARM_CURRENTGRADE   ");
			logger.debug("----->------->------" + sb.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				AlarmInfo alarmInfo = new AlarmInfo();
				alarmInfo.setGrade(rset.getInt("ALARM_CURRENTGRADE"));
				alarmInfo.setCount(rset.getInt("COUNT"));
				dataGradeList.add(alarmInfo);
			}
			logger.debug("-----<---getCurrentGradeStatData----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return dataGradeList;
	}

	/**
	 * 获取当前表告警处理与未处理告警数
	 * 
	 * @return int[]： 0为当前表未处理告警数，1为当前表处理告警数
	 * @throws Exception
	 */
	public int[] getCurrentDealData() throws Exception {
		int[] dealData = new int[2]; // 定义一个整形数组对象，存储未处理告警数、处理告警数
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getCurrentDealData---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT * FROM   ");
			sb
					.append("  (  SELECT  COUNT( ALARM_ID  ) AS NULLCNT ");
			sb.append("     FROM TF_TT_ALARM ");
			// Same split as getTodayDealData, over the whole current table and without a history
			// entry.
			sb.append("     WHERE  WORK_ID IS NULL) A ,  ");
			sb
					.append("  (  SELECT  COUNT( ALARM_ID  ) AS NOTNULLCNT  ");
			sb.append("     FROM TF_TT_ALARM  ");
			sb.append("     WHERE  WORK_ID IS NOT NULL) B     ");
			logger.debug("----->------->------" + sb.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				dealData[0] = rset.getInt("NULLCNT");
				dealData[1] = rset.getInt("NOTNULLCNT");
			}
			logger.debug("-----<---getCurrentDealData----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return dealData;
	}

	/**
	 * 获取当前表各时间段内告警数
	 * 
	 * @return 数组中前24个为0-24时每个时间段内告警数，第25个为当前总告警数
	 * @throws Exception
	 */
	public int[] getCurrentTimeData() throws Exception {
		int[] timeData = new int[25]; // 定义一个整形数组对象，保存每个时段告警数及总数
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getCurrentTimeData---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT *  FROM   TP_TT_STAT_ALARMTIME  ");
			// The row with flag 1 holds the precomputed hourly counts for the current table; if it
			// is missing, all 25 entries stay zero.
			sb.append("  WHERE  TIMEFLAG = 1               ");
			logger.debug("----->------->------" + sb.toString());
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			if (rset.next()) {
				for (int i = 0; i < 24; i++) {
					// Same column scheme as getTodayTimeData, here for all 24 hours, with the
					// total at index 24.
					if (i <= 11) {
						timeData[i] = rset.getInt("AM" + (i + 1) + "COUNT");
					} else {
						timeData[i] = rset.getInt("PM" + (i + 1) + "COUNT");
					}
				}
				timeData[24] = rset.getInt("ALARMSUM");
			}
			logger.debug("-----<---getCurrentTimeData----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("取得当前表各时间段内告警数查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return timeData;
	}

	/**
	 * 获取当前表中所有告警各类型对应告警数量，返回ArrayList列表，每个元素为key值为alarmTypeName和alarmCount
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<AlarmTypeInfo> getCurrentTypeData() throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ArrayList<String> list = new ArrayList();
		try {
			logger.debug("----->---getCurrentTypeData-->------");
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("   SELECT MO_ID                 ");
			sbSql.append("   FROM TF_TT_ALARM             ");
			sbSql.append("   ORDER BY  MO_ID   ");
			logger.debug("----->----->------" + sbSql);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sbSql.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				if (rset.getString("MO_ID") == null) {
					logger.debug("----->----->------not find the moid :"
							+ rset.getString("MO_ID"));
					list.add("other");
					continue;
				}
				if (this.configManager.findMoById(rset.getString("MO_ID")) == null) {
					logger.debug("----->----->------not find the moid :"
							+ rset.getString("MO_ID"));
					list.add("other");
					continue;
				}
				if (this.configManager.findMoById(rset.getString("MO_ID"))
						.getType() == null) {
					logger.debug("----->----->------not find the moid :"
							+ this.configManager
									.findMoById(rset.getString("MO_ID")));
					list.add("other");
					continue;
				}
				String mo = this.configManager.findMoById(
						rset.getString("MO_ID")).getType().getInheritType();
				if (mo != null && mo.indexOf(".") != -1) {
					mo = mo.substring(0, mo.indexOf(".") + 1);
				}
				list.add(mo);
			}
			logger.debug("-----<---getCurrentTypeData--<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("视图查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return getAlarmTypeAlarmNumber(list);
	}

	/**
	 * 获取历史各级别告警统计数据
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<AlarmGradeInfo> getHistoryGradeStatData() throws Exception {
		ArrayList<AlarmGradeInfo> dataGradeList = new ArrayList<AlarmGradeInfo>(); // 定义ArrayList列表对象，用来保存历史分级统计结果数据
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getHistoryGradeStatData---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT  *   ");
			sb.append("  FROM TP_TT_STAT_ALARMGRADE    ");
			sb.append("  ORDER BY  STATTIME ASC   ");

			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			while (rset.next()) {
				AlarmGradeInfo alarmGradeInfo = new AlarmGradeInfo();
				// One object per precomputed row, with the five grade columns, the time as epoch
				// milliseconds and the row total.
				alarmGradeInfo.setGrade0Count(rset.getInt("GRADE0"));
				alarmGradeInfo.setGrade1Count(rset.getInt("GRADE1"));
				alarmGradeInfo.setGrade2Count(rset.getInt("GRADE2"));
				alarmGradeInfo.setGrade3Count(rset.getInt("GRADE3"));
				alarmGradeInfo.setGrade4Count(rset.getInt("GRADE4"));
				alarmGradeInfo.setStatTime(rset.getTimestamp("STATTIME")
						.getTime());
				alarmGradeInfo.setSum(rset.getInt("SUM"));
				dataGradeList.add(alarmGradeInfo);
			}
			logger.debug("-----<---getHistoryGradeStatData----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return dataGradeList;
	}

	/**
	 * 获取历史各时间段内告警数
	 * 
	 * @return
	 * @throws Exception
	 */
	public int[] getHistoryTimeData() throws Exception {
		int[] timeData = new int[25]; // 定义整形数组对象，保存0-24时之间每个时段告警数及总数
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getHistoryTimeData---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT *  FROM   TP_TT_STAT_ALARMTIME  ");
			sb.append("  WHERE  TIMEFLAG = 2               ");
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			if (rset.next()) {
				for (int i = 0; i < 24; i++) {
					if (i <= 11) {
						timeData[i] = rset.getInt("AM" + (i + 1) + "COUNT");
					} else {
						timeData[i] = rset.getInt("PM" + (i + 1) + "COUNT");
					}
				}
				timeData[24] = rset.getInt("ALARMSUM");
			}
			logger.debug("-----<---getHistoryTimeData----<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("取得当前表各时间段内告警数查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return timeData;
	}

	/**
	 * 获取历史各类型告警数量，存于ArrayList列表中，每个元素为key值为alarmTypeName和alarmCount
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<AlarmTypeInfo> getHistoryTypeData() throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ArrayList<AlarmTypeInfo> list = new ArrayList<AlarmTypeInfo>();
		try {
			logger.debug("----->---getHistoryTypeData-->------");
			// The names come from the properties file; each one then selects its own SUM column
			// below.
			list = getAlarmTypeName();

			StringBuffer sbSql = new StringBuffer();
			sbSql.append("   SELECT                    ");
			for (int i = 0; i < list.size(); i++) {
				AlarmTypeInfo alarmTypeInfo = list.get(i);
				String key = alarmTypeInfo.getTypeName();
				logger.debug(key + " = " + alarmTypeInfo.getAlarmCount());
				// Twelve type names have their own column; any other name falls to the last
				// branch.
				if ("计费".equals(key)) {
					sbSql.append("   SUM(BILLING) AS  BILLING       ");
				} else if ("帐务".equals(key)) {
					sbSql.append("   SUM(ACCOUNTING) AS ACCOUNTING  ");
				} else if ("营业".equals(key)) {
					sbSql.append("   SUM(BUSINESS) AS   BUSINESS    ");
				} else if ("客服".equals(key)) {
					sbSql.append("   SUM(CUSTOMSERVICE) AS  CUSTOMSERVICE ");
				} else if ("采集".equals(key)) {
					sbSql.append("   SUM(COLLECTION) AS COLLECTION   ");
				} else if ("主机".equals(key)) {
					sbSql.append("   SUM(HOSTCOMPUTER) AS HOSTCOMPUTER ");
				} else if ("网络".equals(key)) {
					sbSql.append("   SUM(NETWORK)  AS    NETWORK     ");
				} else if ("数据库".equals(key)) {
					sbSql.append("   SUM(DATABASE)  AS   DATABASE    ");
				} else if ("中间件".equals(key)) {
					sbSql.append("   SUM(MIDDLEWARE) AS   MIDDLEWARE ");
				} else if ("联指".equals(key)) {
					sbSql.append("   SUM(LINKDICTATE) AS LINKDICTATE ");
				} else if ("应用".equals(key)) {
					sbSql.append("   SUM(EXT1)  AS APPLICATION       ");
				} else if ("存储备份".equals(key)) {
					sbSql.append("   SUM(EXT2)  AS     BACKUP       ");
				} else {
					sbSql.append("   SUM(EXT3)  AS     OTHER       ");
				}
				// A comma separates the columns but none follows the last one.
				if (i != list.size() - 1) {
					sbSql.append("   ,                 ");
				}
			}
			sbSql.append("   FROM TP_TT_STAT_ALARMTYPE      ");
			logger.debug("-----<-----<------" + sbSql);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sbSql.toString());
			rset = ps.executeQuery();
			// Each name reads the alias its branch selected above; with one summed row, the counts
			// end as that row's values.
			while (rset.next()) {
				for (int i = 0; i < list.size(); i++) {
					AlarmTypeInfo alarmTypeInfo = list.get(i);
					String key = alarmTypeInfo.getTypeName();
					logger.debug(key + " = " + alarmTypeInfo.getAlarmCount());
					if ("计费".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset.getInt("BILLING"));
					} else if ("帐务".equals(key)) {
						alarmTypeInfo
								.setAlarmCount(rset.getInt("ACCOUNTING"));
					} else if ("营业".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset.getInt("BUSINESS"));
					} else if ("客服".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset
								.getInt("CUSTOMSERVICE"));
					} else if ("采集".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset.getInt("COLLECTION"));
					} else if ("主机".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset
								.getInt("HOSTCOMPUTER"));
					} else if ("网络".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset.getInt("NETWORK"));
					} else if ("数据库".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset.getInt("DATABASE"));
					} else if ("中间件".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset.getInt("MIDDLEWARE"));
					} else if ("联指".equals(key)) {
						alarmTypeInfo
								.setAlarmCount(rset.getInt("LINKDICTATE"));
					} else if ("应用".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset.getInt("APPLICATION"));
					} else if ("存储备份".equals(key)) {
						alarmTypeInfo.setAlarmCount(rset.getInt("BACKUP"));
					} else {
						alarmTypeInfo.setAlarmCount(rset.getInt("OTHER"));
					}
				}
			}
			logger.debug("-----<---getHistoryTypeData--<------");
		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("视图查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return list;
	}

	public ArrayList<AlarmTypeInfo> getWeekStatData(int day) throws Exception {
		ArrayList<AlarmTypeInfo> dataList = new ArrayList<AlarmTypeInfo>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---getWeekStatData---->------");
			StringBuffer sql = new StringBuffer();
			// The per-MO counts from both tables are added in the outer query, so an MO active in
			// both tables yields one row with the combined sum.
			sql.append("   SELECT  SUM(CT) AS SS, MO_ID FROM (   ");
			sql.append("   SELECT  COUNT(MO_ID) AS CT, MO_ID     ");
			sql.append("   FROM  TF_TT_ALARM  ");
			sql
					.append("   WHERE  ALARM_FIRSTOCCURTIME <= SYSDATE    ");
			sql.append("   AND  ALARM_LASTOCCURTIME >= SYSDATE - ?   ");
			sql.append("   GROUP BY MO_ID     ");
			sql.append("   UNION ALL          ");
			sql.append("   SELECT  COUNT(MO_ID) AS CT , MO_ID     ");
			sql.append("   FROM  TF_TT_ALARM_HIS   ");
			sql.append("   WHERE ALARM_FIRSTOCCURTIME <= SYSDATE     ");
			sql.append("   AND  ALARM_LASTOCCURTIME >= SYSDATE - ?   ");
			sql.append("   GROUP                      BY MO_ID       ");
			sql.append("   )  GROUP                   BY MO_ID       ");
			sql.append("   ORDER BY  SS    DESC      ");
			logger.debug("----->------->------" + sql);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setInt(1, day);
			ps.setInt(2, day);
			rset = ps.executeQuery();
			int i = 0;
			// Stops after ten rows, which are the ten MOs with the most alarms in the past day
			// days given the descending order.
			while (rset.next() && (i++ < 10)) {
				AlarmTypeInfo alarmTypeInfo = new AlarmTypeInfo();
				String caption = "";
				String moid = rset.getString("MO_ID");
				// A null naming path falls back to the raw MO id as the displayed name.
				caption = this.configManager.getNamingPathById(moid);
				if (caption == null)
					caption = moid;
				alarmTypeInfo.setTypeName(caption);
				alarmTypeInfo.setAlarmCount(rset.getInt("SS"));
				dataList.add(alarmTypeInfo);
			}
			logger.debug("-----<---getWeekStatData----<------");
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return dataList;
	}

	/**
	 * SQL语句过滤当前表查询
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList findCurrentAlarmBySql() throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		// The count uses the same sqlStr as the page, so the total and the page agree.
		int length = getCurrentAlarmCountBySql(this.sqlStr);
		ArrayList<AlarmInfo> alarmInfoList = new ArrayList<AlarmInfo>();
		try {
			logger.debug("----->---findByFilter---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT *  FROM  (  ");
			sb.append("  SELECT A.*,   ROWNUM  R    FROM  (  ");
			// The stored statement becomes the innermost query, so paging works with any columns
			// it selects, as long as getAlarmInfo finds the columns it reads.
			sb.append(this.sqlStr);
			sb.append("  ) A  ");
			sb.append("  ) B  ");
			sb.append("  WHERE R <= ?  AND  R > ?  ");
			// This ORDER BY sorts only the page that was already chosen; which rows get which R
			// depends on the stored statement's own order.
			sb.append("    ORDER BY  ALARM_FIRSTOCCURTIME  DESC ");
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			// Paging is taken from the shared filter field, so setEveryPageNum and the filter's
			// position must be set before the call.
			ps.setInt(1, this.filter.getPosition().intValue()
					+ this.filter.getPageNum());
			ps.setInt(2, this.filter.getPosition().intValue());
			rset = ps.executeQuery();
			filter.setLength(length);
			alarmInfoList = getAlarmInfo(rset, alarmInfoList);
			logger.debug("-----<---findByFilter----<------");
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return alarmInfoList;
	}

	/**
	 * SQL语句过滤历史表查询
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList findCurrentHisAlarmBySql() throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		// The history count is stored in lengthHis, mirroring findCurrentAlarmBySql.
		int length = getCurrentAlarmCountBySql(this.sqlHisStr);
		ArrayList<AlarmInfo> alarmInfoList = new ArrayList<AlarmInfo>();
		try {
			logger.debug("----->---findCurrentHisAlarmBySql---->------");
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT *  FROM  (  ");
			sb.append("  SELECT A.*,   ROWNUM  R    FROM  (  ");
			sb.append(this.sqlHisStr);
			sb.append("  ) A  ");
			sb.append("  ) B  ");
			sb.append("  WHERE R <= ?  AND  R > ?  ");
			sb.append("    ORDER BY  ALARM_FIRSTOCCURTIME  DESC ");
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			ps.setInt(1, this.filter.getPosition().intValue()
					+ this.filter.getPageNum());
			ps.setInt(2, this.filter.getPosition().intValue());
			rset = ps.executeQuery();
			filter.setLengthHis(length);
			alarmInfoList = getAlarmInfo(rset, alarmInfoList);
			logger.debug("-----<---findCurrentHisAlarmBySql----<------");
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return alarmInfoList;
	}

	/**
	 * 通过SQL语句检索满足条件的记录数
	 * 
	 * @param sql
	 * @return
	 * @throws Exception
	 */
	private int getCurrentAlarmCountBySql(String sql) throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = 0;
		try {
			logger.debug("----->---getAlarmCountBySql---->------");
			StringBuffer sb = new StringBuffer();
			// The stored statement is wrapped in COUNT(*), the same way the page query wraps it.
			sb.append(" SELECT  COUNT(*) FROM  (   ");
			sb.append(sql);
			sb.append("       )   ");

			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rs = ps.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			logger.debug("-----<---getAlarmCountBySql----<------");
		} catch (Exception e) {
			// Errors are logged only and 0 is returned, so a bad statement shows up as an empty
			// total.
			logger.error(e);
			e.printStackTrace();
		} finally {
			closeSorce(con, ps, rs);
		}
		logger.debug("----->------->------count=" + count);
		return count;
	}

	public String getViewContent(String viewId) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String viewContent = "";
		try {
			// A null or empty id returns an empty string without querying and without changing the
			// stored SQL.
			if (viewId == null || "".equals(viewId)) {
				return "";
			}
			con = dataSource.getConnection();
			String sql = " SELECT VIEW_CONTENT1, VIEW_CONTENT2, VIEW_CONTENT3, VIEW_NAME, VIEW_DESCRIPTION  FROM  TF_TT_ALARMVIEW  WHERE   VIEW_ID = ?   ";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			rs = ps.executeQuery();
			// viewMsg is updated only when the view exists; otherwise it keeps the previously
			// loaded view.
			if (rs.next()) {
				viewContent = rs.getString("VIEW_CONTENT1")
						+ rs.getString("VIEW_CONTENT2")
						+ rs.getString("VIEW_CONTENT3");
				this.viewMsg.setViewContent(viewContent);
				this.viewMsg.setViewName(rs.getString("VIEW_NAME"));
				this.viewMsg.setDescription(rs.getString("VIEW_DESCRIPTION"));

			}
			// Runs even when no row was found, in which case setSqlString throws on the empty
			// content and the call fails.
			setSqlString(viewContent);
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("数据库操作失败", e);
		} finally {
			closeSorce(con, ps, rs);
		}
		return viewContent;
	}

	/**
	 * 根据视图内容设置查询当前表和历史表SQL语句
	 * 
	 * @param viewContent
	 * @throws Exception
	 */
	public void setSqlString(String viewContent) throws Exception {
		try {
			if (isNull(viewContent)) {
				throw new BaseException(
						"AlarmFindManagerImpl.setSqlString():视图内容为空！");
			}
			// The content must split into at least three segments: index 1 selects the tables and
			// index 2 holds the query text.
			String[] content = viewContent.split("\\u0024");
			if (isNull(content[0]) || isNull(content[1]) || isNull(content[2])) {
				throw new BaseException(
						"AlarmFindManagerImpl.setSqlString():视图内容格式错误！");
			}
			// "0" sets both the current and the history statement, "1" only the current one, and
			// any other value only the history one; the field that is not chosen keeps its old
			// value.
			if ("0".equals(content[1])) {
				// The text after " ALARM_TABLE_NAME" is attached to the real table: "SELECT * FROM
				// ALARM_TABLE_NAME WHERE X=1" turns into a select from TF_TT_ALARM ending in "
				// WHERE X=1".
				this.sqlStr = " SELECT * FROM  TF_TT_ALARM "
						+ content[2].split(" ALARM_TABLE_NAME")[1];
				this.sqlHisStr = " SELECT * FROM  TF_TT_ALARM_HIS "
						+ content[2].split(" ALARM_TABLE_NAME")[1];
			} else if ("1".equals(content[1])) {
				this.sqlStr = " SELECT * FROM  TF_TT_ALARM "
						+ content[2].split(" ALARM_TABLE_NAME")[1];
			} else {
				this.sqlHisStr = " SELECT * FROM  TF_TT_ALARM_HIS "
						+ content[2].split(" ALARM_TABLE_NAME")[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 关闭数据库连接
	 * 
	 * @param con
	 * @param ps
	 * @param rs
	 */
	public void closeSorce(Connection con, PreparedStatement ps, ResultSet rs) {
		// Closes in the order statement, result set, connection, and each close is skipped when
		// its argument is null, so callers can pass null for anything they never opened.
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.error(e);
				throw new BaseException("关闭数据库Connection操作失败", e);
			}
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error(e);
				throw new BaseException("关闭数据库ResultSet操作失败", e);
			}
		}
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				logger.error(e);
				throw new BaseException("关闭数据库PreparedStatement操作失败", e);
			}
		}
	}

	/**
	 * 删除temp下超过一天的*.png文件
	 */
	public void deleteTomcatTempDirPngFile() {

		try {
			// The directory is built from the catalina.home system property; when the directory is
			// missing, listFiles returns null and nothing is deleted.
			String FS = System.getProperty("file.separator");
			String TOMCAT_HOME = System.getProperty("catalina.home");
			String PATH = "temp";
			
			String TEMP_PATH = TOMCAT_HOME + FS + PATH + FS;
			File tempDir = new File(TEMP_PATH);
			File[] files = tempDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].getName().endsWith(".png")) {
						java.sql.Date lastModified = new java.sql.Date(files[i]
								.lastModified());
						// Only .png files last modified more than 24 hours ago (86,400,000 ms) are
						// deleted.
						if ((System.currentTimeMillis() - lastModified
								.getTime()) > 24 * 60 * 60 * 1000) {
							files[i].delete();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList getStatTypeData(long startTime, long endTime, String moid,
			int state) throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ArrayList<String> list = new ArrayList();
		StringBuffer sbSql = new StringBuffer();
		// A known MO id is matched through its dot path and an unknown id through the raw id; the
		// path is used only when moid is not empty.
		String path = moid;
		if (this.configManager.findMoById(moid) != null) {
			path = this.configManager.findMoById(moid).getDotPath();
		}
		try {
			// State 1 reads the current table, 2 the history table, and any other value the UNION
			// ALL of both.
			if (state == 1) {
				sbSql.append("   SELECT MO_ID                       ");
				sbSql.append("   FROM TF_TT_ALARM                   ");
				// Matches alarms that overlap the window: first seen no later than the end and
				// last seen after the start.
				sbSql
						.append("   WHERE  ALARM_FIRSTOCCURTIME <= ?   ");
				sbSql.append("   AND     ALARM_LASTOCCURTIME >  ?   ");
				if (!isNull(moid)) {
					sbSql.append("  AND ( PATH = ? OR PATH LIKE ? ) ");
				}
				sbSql.append("   ORDER BY  MO_ID                    ");
			} else {
				if (state == 2) {
					sbSql.append("   SELECT MO_ID                       ");
					sbSql.append("   FROM TF_TT_ALARM_HIS               ");
					sbSql
							.append("   WHERE  ALARM_FIRSTOCCURTIME <= ?   ");
					sbSql.append("   AND     ALARM_LASTOCCURTIME > ?    ");
					if (!isNull(moid)) {
						sbSql.append("  AND ( PATH = ? OR PATH LIKE ? ) ");
					}
					sbSql.append("   ORDER BY  MO_ID                    ");
				} else {
					sbSql.append("   SELECT MO_ID                       ");
					sbSql.append("   FROM TF_TT_ALARM                   ");
					sbSql
							.append("   WHERE  ALARM_FIRSTOCCURTIME <= ?   ");
					sbSql.append("   AND     ALARM_LASTOCCURTIME >  ?   ");
					if (!isNull(moid)) {
						sbSql.append("  AND ( PATH = ? OR PATH LIKE ? ) ");
					}
					sbSql.append("   UNION ALL                          ");

					sbSql.append("   SELECT MO_ID                       ");
					sbSql.append("   FROM TF_TT_ALARM_HIS               ");
					sbSql
							.append("   WHERE  ALARM_FIRSTOCCURTIME <= ?   ");
					sbSql.append("   AND     ALARM_LASTOCCURTIME > ?    ");
					if (!isNull(moid)) {
						sbSql.append("  AND ( PATH = ? OR PATH LIKE ? ) ");
					}
					// UNION 查询只能按选出的列排序
					sbSql.append("   ORDER BY  MO_ID                    ");
				}
			}
			con = dataSource.getConnection();
			ps = con.prepareStatement(sbSql.toString());
			// Parameter numbers depend on the branch: one table uses 1 to 4, and the union repeats
			// the time and path values for its second half, up to 8.
			if ((state == 1) || (state == 2)) {
				ps.setTimestamp(1, new Timestamp(endTime));
				ps.setTimestamp(2, new Timestamp(startTime));
				if (!isNull(moid)) {
					ps.setString(3, path);
					ps.setString(4, "%" + path + ".%");
				}
			} else {
				// Without an MO, each half binds only its two time values.
				if (!isNull(moid)) {
					ps.setTimestamp(1, new Timestamp(endTime));
					ps.setTimestamp(2, new Timestamp(startTime));
					ps.setString(3, path);
					ps.setString(4, "%" + path + ".%");
					ps.setTimestamp(5, new Timestamp(endTime));
					ps.setTimestamp(6, new Timestamp(startTime));
					ps.setString(7, path);
					ps.setString(8, "%" + path + ".%");
				} else {
					ps.setTimestamp(1, new Timestamp(endTime));
					ps.setTimestamp(2, new Timestamp(startTime));
					ps.setTimestamp(3, new Timestamp(endTime));
					ps.setTimestamp(4, new Timestamp(startTime));
				}
			}
			rset = ps.executeQuery();
			// Each row becomes one type key, or "other" for an unknown MO or an MO without a type,
			// then counted by getAlarmTypeAlarmNumber.
			while (rset.next()) {
				if (this.configManager.findMoById(rset.getString("MO_ID")) == null) {
					list.add("other");
					continue;
				}
				if (this.configManager.findMoById(rset.getString("MO_ID"))
						.getType() == null) {
					list.add("other");
					continue;
				}
				String mo = this.configManager.findMoById(
						rset.getString("MO_ID")).getType().getInheritType();
				if (mo != null && mo.indexOf(".") != -1) {
					mo = mo.substring(0, mo.indexOf(".") + 1);
				}
				list.add(mo);
			}

		} catch (Exception e) {
			logger.error(e);
			throw new BaseException("视图查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return getAlarmTypeAlarmNumber(list);
	}

	private boolean isConfigNode(String moId) {
		// True when moId equals one of the bossId entries; the list is split again for each
		// comparison.
		for (int m = 0; m < this.getConfigNodeId().length; m++) {
			if (this.getConfigNodeId()[m].equals(moId)) {
				return true;
			}
		}
		return false;
	}

	private void getAlarmPercent(ArrayList infoList) {
		double alarmCount = 0;

		// Rows whose id is listed in bossId are left out of the total, while the child rows that
		// getReportForms added for them are kept.
		for (int i = 0; i < infoList.size(); i++) {
			ReportFormInfo info = (ReportFormInfo) infoList.get(i);
			if (info != null && !isConfigNode(info.getMoId())) {
				alarmCount = alarmCount + info.getAlarmCount();
			}
		}

		for (int i = 0; i < infoList.size(); i++) {
			// With a total of zero, every row gets 0.0% for both percentages.
			if (alarmCount == 0 && infoList.get(i) != null) {
				((ReportFormInfo) infoList.get(i)).setAlarmPercent("0.0%");
				((ReportFormInfo) infoList.get(i)).setImportancePercent("0.0%");
			}else if (infoList.get(i) != null && alarmCount != 0) {
				double number = ((ReportFormInfo) infoList.get(i))
						.getAlarmCount()
						/ alarmCount;

				// Multiplying by 100 and by 10^2, rounding, then dividing by 10^2 keeps two
				// decimals: 3 of 8 gives 3750 and then 37.5, shown as "37.5%".
				double tempD = number * 100 * Math.pow(10, 2);
				tempD = Math.round(tempD) / Math.pow(10, 2);
				String result = String.valueOf(tempD);
				((ReportFormInfo) infoList.get(i))
						.setAlarmPercent(result + "%");

				double nodeCount = ((ReportFormInfo) infoList.get(i))
						.getAlarmCount();
				// The importance share is measured against the row's own count, and a row without
				// alarms gets 0.0%.
				if (nodeCount != 0) {
					number = ((ReportFormInfo) infoList.get(i))
							.getImportanceAlarmCount()
							/ nodeCount;
					tempD = number * 100 * Math.pow(10, 2);
					tempD = Math.round(tempD) / Math.pow(10, 2);
					result = String.valueOf(tempD);
					((ReportFormInfo) infoList.get(i))
							.setImportancePercent(result + "%");
				} else {
					((ReportFormInfo) infoList.get(i))
							.setImportancePercent("0.0%");
				}
			}
		}
	}

	public ArrayList getReportForms(String startTime, String endTime) {
		ArrayList<ReportFormInfo> resultList = new ArrayList<ReportFormInfo>();
		int childCount = 0;
		int nextchildCount = 0;
		String caption = "";
		String id = "";
		try {

			// 构造报表节点列表
			long now = System.currentTimeMillis();
			// Builds one report row for each child of the tree root; rows for grandchildren are
			// added only below the nodes listed in bossId.
			ConfigViewModel mode = this.configManager.getConfigViewModel();
			ConfigTreeNode root = (ConfigTreeNode) mode.getRoot();
			childCount = mode.getChildCount(root);
			for (int i = 0; i < childCount; i++) {
				ReportFormInfo reportInfo = new ReportFormInfo();
				ConfigTreeNode childNode = (ConfigTreeNode) mode.getChild(root,
						i);
				// Non-MO nodes get an id made from their node path numbers joined with dots, so
				// that it can be compared with alarm PATH values the same way MO dot paths are.
				if (!(childNode.getUserObject() instanceof MoInfo)) {
					id = "";
					short[] path = childNode.getNodePath();
					for (int p = 0; p < path.length; p++) {
						id = id + path[p];
						if (p != path.length - 1) {
							id = id + ".";
						}
					}
					caption = ((MetadataInfo) childNode.getUserObject())
							.getCaption();
				} else {
					id = ((MoInfo) childNode.getUserObject()).getDotPath();
					caption = ((MoInfo) childNode.getUserObject()).getCaption();
				}

				// When the row's id is in the bossId list, its children follow it directly as rows
				// whose father id is the listed node.
				String[] configIds = this.bossId.split(";");
				reportInfo.setMoId(id);
				reportInfo.setFatherMoId(id);
				reportInfo.setCaption(caption);
				resultList.add(reportInfo);
				String fatherMoId = id;
				for (int m = 0; m < configIds.length; m++) {
					if (configIds[m].equals(id)) {
						nextchildCount = mode.getChildCount(childNode);
						reportInfo.setChildCount(nextchildCount);
						if (nextchildCount > 0) {
							for (int j = 0; j < nextchildCount; j++) {
								ReportFormInfo childReportInfo = new ReportFormInfo();
								ConfigTreeNode nextChildNode = (ConfigTreeNode) mode
										.getChild(childNode, j);
								if (!(nextChildNode.getUserObject() instanceof MoInfo)) {
									id = "";
									short[] path = nextChildNode.getNodePath();
									for (int p = 0; p < path.length; p++) {
										id = id + path[p];
										if (p != path.length - 1) {
											id = id + ".";
										}
									}
									caption = ((MetadataInfo) nextChildNode
											.getUserObject()).getCaption();
								} else {
									id = ((MoInfo) nextChildNode
											.getUserObject()).getDotPath();
									caption = ((MoInfo) nextChildNode
											.getUserObject()).getCaption();
								}

								childReportInfo.setMoId(id);
								// fatherMoId keeps the parent's id because id is overwritten by
								// each child.
								childReportInfo.setFatherMoId(fatherMoId);
								childReportInfo.setCaption(caption);
								resultList.add(childReportInfo);
							}

						}
					}
				}
			}
			// 取告警
			now = System.currentTimeMillis();
			SimpleDateFormat timeFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Both arguments must use the pattern yyyy-MM-dd HH:mm:ss, or parse throws and the
			// report fails.
			java.util.Date sd = timeFormat.parse(startTime);
			Calendar sc = Calendar.getInstance();
			sc.setTime(sd);
			java.util.Date ed = timeFormat.parse(endTime);
			Calendar ec = Calendar.getInstance();
			ec.setTime(ed);
			com.ralsarex.toptea.sysmgr.fm.AlarmInfo cInfo[] = null;
			com.ralsarex.toptea.sysmgr.fm.AlarmInfo hInfo[] = null;
			com.ralsarex.toptea.sysmgr.fm.AlarmInfo allAlarmInfo[] = null;

			AlarmFilterInfo filterInfo = new AlarmFilterInfo();
			filterInfo.setEndTime(ec.getTimeInMillis());
			filterInfo.setStartTime(sc.getTimeInMillis());

			now = System.currentTimeMillis();

			// The length limit is set to the largest int, so the AlarmManager is asked for every
			// current alarm in the window.
			filterInfo.setLength(Integer.MAX_VALUE);

			// Current alarms come from the AlarmManager, while history alarms come from
			// getHisAlarm's own query on first occurrence time.
			cInfo = this.alarmManager.fecthAlarm(filterInfo);
			now = System.currentTimeMillis();

			filterInfo.setHistory(true);
			List<com.ralsarex.toptea.sysmgr.fm.AlarmInfo> his = getHisAlarm(
					startTime, endTime);

			hInfo = new com.ralsarex.toptea.sysmgr.fm.AlarmInfo[his.size()];
			his.toArray(hInfo);

			logger.error(" 取得历史告警耗时 " + (System.currentTimeMillis() - now) + "  "
					+ his.size());
			now = System.currentTimeMillis();

			// The two arrays are joined current first, and either one alone is used when the other
			// is absent or empty.
			if (cInfo != null && cInfo.length > 0) {
				if (hInfo == null) {
					allAlarmInfo = cInfo;
				} else {
					allAlarmInfo = new com.ralsarex.toptea.sysmgr.fm.AlarmInfo[cInfo.length
							+ hInfo.length];
					System.arraycopy(cInfo, 0, allAlarmInfo, 0, cInfo.length);
					System.arraycopy(hInfo, 0, allAlarmInfo, cInfo.length,
							hInfo.length);
				}
			} else {
				allAlarmInfo = hInfo;
			}

			// Grade 0 counts every alarm into alarmCount; grade 3 counts alarms of grade 3 and
			// above into the importance and handled counts.
			getReportAlarmCount(resultList, allAlarmInfo, 0);
			getReportAlarmCount(resultList, allAlarmInfo, 3);
			// The percentages need both counting passes above to have finished first.
			getAlarmPercent(resultList);
			getDealAlarmPercent(resultList);
			ExcelExporter ee = new ExcelExporter();
			// The export runs on the finished rows, so the exported file and the returned list
			// hold the same figures.
			ee.exporterExcel(resultList);
			allAlarmInfo = null;
			hInfo = null;
			cInfo = null;
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("告警报表统计失败", e);
		}
		return resultList;
	}

	/**
	 * 统计各节点下级别不小于grade的告警数
	 * 
	 * @param infoList
	 * @param alarmInfo
	 * @param grade
	 */
	private void getReportAlarmCount(ArrayList infoList,
			com.ralsarex.toptea.sysmgr.fm.AlarmInfo[] alarmInfo, int grade) {
		// Nothing is counted when either input is null.
		if (alarmInfo == null || infoList == null)
			return;

		for (int i = 0; i < alarmInfo.length; i++) {
			if (alarmInfo[i] != null) {
				if (alarmInfo[i].getCurrentGrade() >= grade) {
					for (int j = 0; j < infoList.size(); j++) {
						ReportFormInfo formInfo = (ReportFormInfo) infoList
								.get(j);

						// A row counts an alarm whose path starts with its id followed by a dot:
						// id "3.1" counts "3.1.7" but not "3.10.2", nor "3.1" itself.
						if (alarmInfo[i].getPath() != null
								&& formInfo != null
								&& formInfo.getMoId() != null
								&& alarmInfo[i].getPath().startsWith(
										formInfo.getMoId() + ".")) {
							// Only the counter that belongs to the pass's grade is raised, so each
							// pass fills its own field.
							if (grade == 0) {
								formInfo
										.setAlarmCount(formInfo.getAlarmCount() + 1);
							} else {
								formInfo
										.setImportanceAlarmCount(formInfo
												.getImportanceAlarmCount() + 1);
							}
							// In the grade 3 pass an alarm with a non-empty work id also counts as
							// handled, so the handled count is a part of the importance count.
							if (grade >= 3) {
								if (alarmInfo[i].getWorkId() != null
										&& !"".equals(alarmInfo[i].getWorkId())) {
									formInfo
											.setAlarmDealCount(formInfo
													.getAlarmDealCount() + 1);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 增量处理率
	 * 
	 * @param infoList
	 */
	private void getDealAlarmPercent(ArrayList infoList) {
		for (int i = 0; i < infoList.size(); i++) {
			if (infoList.get(i) != null) {
				// A row without important alarms reports a 100% handling rate.
				if (((ReportFormInfo) infoList.get(i))
						.getImportanceAlarmCount() == 0) {
					((ReportFormInfo) infoList.get(i)).setAlarmDealPercent("100%");
				} else {
					double number = ((ReportFormInfo) infoList.get(i))
							.getAlarmDealCount()
							/ (double) ((ReportFormInfo) infoList.get(i))
									.getImportanceAlarmCount();

					// Same two-decimal rounding as getAlarmPercent: 2 handled of 3 gives 6666.67,
					// rounded to 6667, shown as 66.67%.
					double tempD = number * 100 * Math.pow(10, 2);
					tempD = Math.round(tempD) / Math.pow(10, 2);
					String result = String.valueOf(tempD);

					((ReportFormInfo) infoList.get(i))
							.setAlarmDealPercent(result + "%");
				}
			}
		}
	}

	private void _checkSQLInjection(String str) throws Exception {
		// Null counts as invalid, as does any string holding a quote, a semicolon or a double
		// dash; the plain Exception is wrapped by the caller's catch.
		if ((str == null)
				|| ((str.indexOf("'") != -1) || (str.indexOf(";") != -1) || (str
						.indexOf("--") != -1))) {
			throw new Exception("SQL注入参数包含非法字符：" + str);
		}
	}

	public List<com.ralsarex.toptea.sysmgr.fm.AlarmInfo> getHisAlarm(
			String stime, String etime) throws Exception {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		List<com.ralsarex.toptea.sysmgr.fm.AlarmInfo> list = new ArrayList<com.ralsarex.toptea.sysmgr.fm.AlarmInfo>();
		try {
			StringBuffer sql = new StringBuffer();
			// Both bounds are inclusive and apply to the first occurrence time, with the strings
			// converted by Oracle using the format shown.
			sql
					.append(" SELECT  *  FROM  TF_TT_ALARM_HIS  WHERE ALARM_FIRSTOCCURTIME >= to_date(?,'yyyy-mm-dd hh24:mi:ss') ");
			sql.append(" AND ALARM_FIRSTOCCURTIME <= to_date(?,'yyyy-mm-dd hh24:mi:ss') ");

			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, stime);
			ps.setString(2, etime);
			rset = ps.executeQuery();
			while (rset.next()) {
				com.ralsarex.toptea.sysmgr.fm.AlarmInfo info = new com.ralsarex.toptea.sysmgr.fm.AlarmInfo();
				// Only grade, path and work id are filled, which is all that getReportAlarmCount
				// reads.
				info.setCurrentGrade(rset.getInt("ALARM_CURRENTGRADE"));
				info.setPath(rset.getString("PATH"));
				info.setWorkId(rset.getString("WORK_ID"));

				list.add(info);
			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
			throw new BaseException("告警查询数据库失败", e);
		} finally {
			closeSorce(con, ps, rset);
		}
		return list;
	}

}
