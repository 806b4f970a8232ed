/*
 * Reads and writes the V2.8 upload tables over a Connection that the caller supplies and keeps
 * open. It covers the upload schedule, the alarm history log, the alarm polling cache and the
 * performance tables, and it also holds one pure rule check. Each table-name constant gets
 * "_uploadv28" appended where it is used, so TF_UL_FM_CACHE is queried as
 * TF_UL_FM_CACHE_uploadv28. Every method prepares its own statement and closes it in finally
 * through BeanUtil.closeResource, and commit or rollback is left to the caller. Failures are
 * handled differently per method: most log and return null, 0 or an empty collection,
 * queryUploadSchedule and queryFmCount turn SQLException into IllegalStateException, and
 * batchInsertCache propagates.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 网管上报V2.8相关操作的工具类.
 */
public class FileUploadUtil 
{
	/**
	 * 日志对象
	 */
	private static Log logger = LogFactory.getLog(FileUploadUtil.class);
	
	/**
	 * 告警上报定义表
	 */
	static final String TBL_ALARM_CONFIG = "TD_UL_FM_CONFIG";
	
	/**
	 * 告警上报表（仅存一份，用于网管告警轮询）
	 */
	static final String TBL_ALARM_CACHE = "TF_UL_FM_CACHE";
	
	/**
	 * 历史上报记录表
	 */
	static final String TBL_ALARM_LOG = "TL_UL_FM_LOG";
	
	/**
	 * PM上报定义表
	 */
	static final String TBL_PERF_CONFIG = "TD_UL_PM_CONFIG";
	
	/**
	 * PM上报沉淀表
	 */
	static final String TBL_PERF_LOG = "TL_UL_PM_LOG";
	
	/**
	 * 上报计划时间表
	 */
	static final String TBL_UPLOAD_SCHEDULE = "TF_UL_SCHEDULE";
	
	/**
	 * 上报进行标识：进行中
	 */
	public static final String UPLOAD_ENABLE = "1";
	
	/**
	 * 上报进行标识：未进行
	 */
	public static final String UPLOAD_UNABLE = "0";
	
	/**
	 * 根据类型获取当前上报的计划信息表
	 * 
	 * @param conn 数据库连接
	 * @param type 计划类型
	 * @return 查询的计划信息
	 */
	public Map queryUploadSchedule(Connection conn, String type) {
		// One schedule row per TYPE is expected, and BEGIN_TIME is read back as a Timestamp under
		// that key.
		String sql = "SELECT TYPE,BEGIN_TIME,REPEAT_SEQ FROM "
			+ TBL_UPLOAD_SCHEDULE + "_uploadv28 WHERE TYPE = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map returnValue = null;
		try 
		{
			ps = conn.prepareStatement(sql);
			ps.setString(1, type);
			rs = ps.executeQuery();
			// If several rows share the TYPE, the last row read replaces the map; if none match,
			// null is returned.
			while (rs.next()) {
				returnValue = new HashMap();
				returnValue.put("TYPE", rs.getString(1));
				returnValue.put("BEGIN_TIME", rs.getTimestamp(2));
				returnValue.put("REPEAT_SEQ", rs.getString(3));
			}
		} 
		catch (SQLException sqlex) 
		{
			logger.error("", sqlex);
			// A SQL failure becomes an unchecked exception, but any other exception is only
			// logged, and whatever map was built so far (possibly null) is returned.
			throw new IllegalStateException("查询调度信息失败", sqlex);
		}
		catch (Exception ex) 
		{
			logger.error("", ex);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps);
		}
		return returnValue;
	}
	
	/**
	 * 根据条件获取某个ID的指定性能数据
	 * 
	 * @param conn 数据库连接
	 * @param moId MO的ID
	 * @param expr KPI表达式
	 * @param whereClause 计算需要的附加WHERE条件(不含AND)
	 * @param beginTime 取值时间段--开始时间
	 * @param endTime 取值时间段--结束时间
	 * @param storeMode 存储模式，为1时查询日表
	 * @return 查询的结果
	 */
	public BigDecimal fetchPerfValueById(Connection conn, String moId, String expr, 
			String whereClause, Timestamp beginTime, Timestamp endTime, int storeMode)
	{
		BigDecimal returnValue = null;
		// An empty or null expression returns null without touching the database.
		if (StringUtils.isEmpty(expr))
		{
			return null;
		}
		// expr and whereClause are appended to the SQL text as given, so they must be valid SQL
		// fragments; only MO_ID and the two times are bound.
		StringBuffer sql = new StringBuffer();
		if (storeMode == 1)
		{
			// storeMode 1 reads the daily table TF_TT_PERF_DAY; any other value, including 0,
			// reads TF_TT_PERFORMANCE. The hint names an index but does not change the result.
			sql.append("SELECT /*+ INDEX(tf_tt_PERF_DAY IDX_TF_TT_PERF_DAY_ID_TIME) */ ")
				.append(expr).append(" FROM TF_TT_PERF_DAY");
		}
		else
		{
			sql.append("SELECT /*+ INDEX(tf_tt_PERFORMANCE IDX_TF_TT_PERFORMANCE_ID_TIME) */ ")
				.append(expr).append(" FROM TF_TT_PERFORMANCE ");
		}
		// BETWEEN includes both ends of the time window.
		sql.append(" WHERE MO_ID=? AND TIME BETWEEN ? AND ?");
		if (StringUtils.isNotEmpty(whereClause))
		{
			sql.append(" AND ").append(whereClause);
		}
		if (logger.isInfoEnabled())
		{
			logger.info("fetch performance by id,sql->" + sql.toString());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, moId);
			ps.setTimestamp(2, beginTime);
			ps.setTimestamp(3, endTime);
			rs = ps.executeQuery();
			// expr is meant to yield one row, such as an aggregate; if several rows come back, the
			// value from the last one is kept.
			while (rs.next()) 
			{
				returnValue = rs.getBigDecimal(1);
			}
		} 
		catch (SQLException sqlex) 
		{
			// Errors are logged and swallowed, so a null result can mean no data, a null aggregate
			// or a failed query.
			logger.error("", sqlex);
		}
		catch (Exception ex) 
		{
			logger.error("", ex);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps);
		}
		return returnValue;
	}
	
	/**
	 * 根据类型获取某个TYPE的指定性能数据
	 * 
	 * @param conn 数据库连接
	 * @param moType 网元类型
	 * @param expr KPI表达式
	 * @param whereClause 计算需要的附加WHERE条件(不含AND)
	 * @param beginTime 取值时间段--开始时间
	 * @param endTime 取值时间段--结束时间
	 * @param storeMode 存储模式，为1时查询日表
	 * @return 查询的结果
	 */
	public BigDecimal fetchPerfValueByType(Connection conn, String moType, String expr, 
			String whereClause, Timestamp beginTime, Timestamp endTime, int storeMode)
	{
		BigDecimal returnValue = null;
		if (StringUtils.isEmpty(expr))
		{
			return null;
		}
		StringBuffer sql = new StringBuffer();
		if (storeMode == 1)
		{
			// TF_TT_MO is joined as B so rows can be filtered by MO type; expr and whereClause may
			// refer to the aliases A and B.
			sql.append("SELECT /*+ INDEX(TF_TT_PERF_DAY IDX_TF_TT_PERF_DAY_ID_TIME) */ ")
				.append(expr).append(" FROM TF_TT_PERF_DAY A,TF_TT_MO B WHERE 1=1");
		}
		else
		{
			// The hint asks for a nested-loop join driven from B (the MO rows of the type) into
			// the performance index.
			sql.append("SELECT /*+ INDEX(A IDX_TF_TT_PERFORMANCE_ID_TIME) USE_NL(A,B) LEADING(B) */ ")
				.append(expr).append(" FROM TF_TT_PERFORMANCE A,TF_TT_MO B WHERE 1=1");
		}
		// Bind order is MO type, then begin time, then end time.
		sql.append(" AND A.MO_ID=B.ID AND B.TYPE=? AND A.TIME BETWEEN ? AND ?");
		if (StringUtils.isNotEmpty(whereClause))
		{
			sql.append(" AND ").append(whereClause);
		}
		if (logger.isInfoEnabled())
		{
			logger.info("fetch performance by type,sql->" + sql.toString());
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, moType);
			ps.setTimestamp(2, beginTime);
			ps.setTimestamp(3, endTime);
			rs = ps.executeQuery();
			while (rs.next()) 
			{
				returnValue = rs.getBigDecimal(1);
			}
		} 
		catch (SQLException sqlex) 
		{
			logger.error("", sqlex);
		}
		catch (Exception ex) 
		{
			logger.error("", ex);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps);
		}
		return returnValue;
	}
	
	/**
	 * 根据CI|KPI查询当前时间段内的历史上报数据
	 * 
	 * @param conn 数据库连接
	 * @param beginTime 开始时间
	 * @param endTime 结束时间
	 * @return 查询的结果
	 */
	public Map queryHisUploadAlarm(Connection conn, Timestamp beginTime, Timestamp endTime)
	{
		Map resultMap = new HashMap();
		// Only rows with VALUE=1 whose LAST_TIME falls in the window are read.
		String sql = "SELECT CI_ID,KPI_ID,CI_NAME,MO_ID FROM " + TBL_ALARM_LOG 
			+ "_uploadv28 WHERE VALUE=? AND LAST_TIME BETWEEN ? AND ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, 1);
			ps.setTimestamp(2, beginTime);
			ps.setTimestamp(3, endTime);
			rs = ps.executeQuery();
			while (rs.next()) 
			{
				// The key is CI_ID and KPI_ID joined by "|", for example "C1|K9" maps to {CI_NAME,
				// MO_ID}; a later row with the same pair replaces the earlier one.
				resultMap.put(rs.getString(1) + "|" + rs.getString(2), new String[]{rs.getString(3), rs.getString(4)});
			}
		}
		catch (SQLException sqlex)
		{
			// On failure the map is returned with whatever rows were read before the error.
			logger.error("查询历史上传告警失败", sqlex);
		}
		catch (Exception ex)
		{
			logger.error("查询历史上传告警", ex);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps);
		}
		return resultMap;
	}
	
	/**
	 * 根据多个KPI信息，获取指定时间段内的有效故障数
	 * 
	 * @param conn 数据库连接
	 * @param ciId 告警对象ID
	 * @param fmKpiArray KPI指令集
	 * @param beginTime 故障产生起始时间
	 * @param endTime 故障产生结束时间
	 * @return 查询结果
	 */
	public int queryFmCount(Connection conn, String ciId, String[] fmKpiArray, 
			Timestamp beginTime, Timestamp endTime)
	{
		int count = 0;
		// An empty KPI array returns 0 without a query.
		if (fmKpiArray.length == 0)
		{
			return 0;
		}
		// COUNT(DISTINCT BEGIN_TIME) counts each fault start once, even when several log rows
		// share it.
		StringBuffer sql = new StringBuffer("SELECT COUNT(DISTINCT BEGIN_TIME) FROM ")
			.append(TBL_ALARM_LOG + "_uploadv28").append(" WHERE 1=1 ");
		// With three KPIs the clause becomes "KPI_ID IN (?,?,?)"; with one KPI a plain equality is
		// used instead.
		if (fmKpiArray.length != 1)
		{
			sql.append(" AND CI_ID= ? AND KPI_ID IN (");
			for (int i=0; i<fmKpiArray.length; i++)
			{
				sql.append("?");
				if (i != fmKpiArray.length-1)
				{
					sql.append(",");
				}
			}
			sql.append(") AND VALUE=? AND LAST_TIME BETWEEN ? AND ?");
		}
		else
		{
			sql.append(" AND CI_ID= ? AND KPI_ID=? AND VALUE=? AND LAST_TIME BETWEEN ? AND ?");
		}
		logger.debug("query fm count sql->" + sql.toString());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			ps = conn.prepareStatement(sql.toString());
			// Bind indexes follow the SQL order; with three KPIs: 1 is ciId, 2 to 4 are the KPIs,
			// 5 is VALUE=1, and 6 and 7 are the window bounds.
			int idx = 1;
			ps.setString(idx++, ciId);
			if (fmKpiArray.length != 1)
			{
				for (int i=0; i<fmKpiArray.length; i++)
				{
					ps.setString(idx++, fmKpiArray[i]);
				}
			}
			else
			{
				ps.setString(idx++, fmKpiArray[0]);
			}
			ps.setInt(idx++, 1);
			ps.setTimestamp(idx++, beginTime);
			ps.setTimestamp(idx++, endTime);
			rs = ps.executeQuery();
			while (rs.next())
			{
				count = rs.getInt(1);
			}
		}
		catch (SQLException sqlex)
		{
			logger.error("查询告警记数失败", sqlex);
			// A SQL failure is rethrown unchecked, so callers cannot mistake it for a count of 0.
			throw new IllegalStateException("查询告警记数失败", sqlex);
		}
		catch (Exception ex)
		{
			// Other exceptions are only logged, and the count read so far (normally 0) is
			// returned.
			logger.error("查询告警记数失败", ex);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps);
		}
		return count;
	}
	
	/**
	 * 根据时间段查询上一周的故障产生情况
	 * 
	 * @param conn 数据库连接
	 * @param beginTime 起始时间
	 * @return 查询结果
	 */
	public List queryWeeklyAlarmLog(Connection conn, Timestamp beginTime)
	{
		List resultList = new ArrayList();
		// BEGIN_TIME > ?-7 selects rows newer than the bound time minus 7, which under Oracle date
		// arithmetic is seven days earlier.
		String sql = "SELECT ALARM_ID,COUNT,VALUE,BEGIN_TIME,LOCATION,KPI_ID,KPI_NAME," 
			+ "CI_ID,CI_NAME,FIRST_TIME,LAST_TIME,CMCC_DESC,EVENTLEVEL,MO_ID FROM " 
			+ TBL_ALARM_LOG + "_uploadv28 WHERE BEGIN_TIME>?-7 ORDER BY BEGIN_TIME ASC";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try 
		{
			ps = conn.prepareCall(sql);
			ps.setTimestamp(1, beginTime);
			rs = ps.executeQuery();
			// Rows arrive oldest first; PHONE and ORG_FIRST_TIME are not read here, so those
			// fields stay unset on the returned objects.
			while (rs.next())
			{
				UploadAlarmInfo alarmInfo = new UploadAlarmInfo();
				alarmInfo.setAlarmId(rs.getString(1));
				alarmInfo.setCount(rs.getBigDecimal(2));
				alarmInfo.setValue(rs.getBigDecimal(3));
				alarmInfo.setBeginTime(rs.getTimestamp(4));
				alarmInfo.setLocation(rs.getString(5));
				alarmInfo.setKpiId(rs.getString(6));
				alarmInfo.setKpiName(rs.getString(7));
				alarmInfo.setCiId(rs.getString(8));
				alarmInfo.setCiName(rs.getString(9));
				alarmInfo.setFirstTime(rs.getTimestamp(10));
				alarmInfo.setLastTime(rs.getTimestamp(11));
				alarmInfo.setCmccDesc(rs.getString(12));
				alarmInfo.setEventlevel(rs.getBigDecimal(13));
				alarmInfo.setMoId(rs.getString(14));
				resultList.add(alarmInfo);
			}
		} 
		catch (SQLException sqlex)
		{
			// Only SQLException is caught; the list read up to the failure is returned.
			logger.error("TL_UL_FM_LOG表取值失败", sqlex);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps);
		}
		return resultList;
	}
	
	/**
	 * 新告警轮询临时表，用于网管告警轮询操作，仅存一份。
	 * 
	 * @param conn 数据库连接
	 * @param alarmList 告警对象
	 * @throws SQLException
	 * @throws BaseException
	 */
	public void batchInsertCache(Connection conn, List alarmList) 
		throws SQLException, BaseException
		{
		// The 16 placeholders match the 16 columns in order, ending with PHONE and ORG_FIRST_TIME.
		StringBuffer sql = new StringBuffer();
		
		sql.append("INSERT INTO ").append(TBL_ALARM_CACHE + "_uploadv28");
		sql.append(" (ALARM_ID,LOCATION,KPI_NAME,CI_ID,CI_NAME,BEGIN_TIME,FIRST_TIME,");
		sql.append("LAST_TIME,COUNT,VALUE,CMCC_DESC,EVENTLEVEL,KPI_ID,MO_ID,PHONE,ORG_FIRST_TIME)");
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		UploadAlarmInfo alarmInfo = null;
		try 
		{
			ps = conn.prepareStatement(sql.toString());
			int count = 0;
			// count always equals the list index i: the skip path, the add path and the
			// non-UploadAlarmInfo path each increment it exactly once per element.
			for (int i=0; i<alarmList.size(); i++)
			{
				if (alarmList.get(i) instanceof UploadAlarmInfo)
				{
					alarmInfo = (UploadAlarmInfo)alarmList.get(i);
					// An alarm with value 0 is a cleared alarm, so it is not cached, though it
					// still advances count.
					if (alarmInfo.getValue().intValue() == 0)
					{
						//如果告警为消除状态，那么忽略掉
						count++;
						continue;
					}
					ps.setString(1, alarmInfo.getAlarmId());
					ps.setString(2, alarmInfo.getLocation());
					ps.setString(3, alarmInfo.getKpiName());
					ps.setString(4, alarmInfo.getCiId());
					ps.setString(5, alarmInfo.getCiName());
					ps.setTimestamp(6, alarmInfo.getBeginTime());
					ps.setTimestamp(7, alarmInfo.getFirstTime());
					ps.setTimestamp(8, alarmInfo.getLastTime());
					ps.setBigDecimal(9, alarmInfo.getCount());
					ps.setBigDecimal(10, alarmInfo.getValue());
					ps.setString(11, alarmInfo.getCmccDesc());
					ps.setBigDecimal(12, alarmInfo.getEventlevel());
					ps.setString(13, alarmInfo.getKpiId());
					ps.setString(14, alarmInfo.getMoId());
					ps.setString(15, alarmInfo.getPhone());
					ps.setTimestamp(16, alarmInfo.getOrgFirstTime());
					ps.addBatch();
					
					//50条批量处理一次
					if (count != 0 && count % 50 == 0)
					{
						// The batch is flushed when the current index is a nonzero multiple of 50
						// and that element was added. With 120 active alarms, flushes happen at
						// index 50 (51 rows) and index 100 (50 rows), and the final call below
						// sends the last 19.
						ps.executeBatch();
					}
				}
				count++;
			}
			// Sends whatever the periodic flushes left in the batch.
			ps.executeBatch();
		}
		catch (SQLException sqlex)
		{
			// SQLException passes through unchanged, and other failures are wrapped in
			// BaseException; rows already sent by earlier flushes stay unless the caller rolls
			// back.
			throw sqlex;
		}
		catch (Exception ex)
		{
			throw new BaseException("批量插入" + TBL_ALARM_CACHE + "_uploadv28表失败", ex);
		}
		finally 
		{
			BeanUtil.closeResource(ps);
		}
	}

	/**
	 * 检查规则
	 * @param rule 规则
	 * @param moId MO_ID
	 * @param moArray 规则修改对象
	 * @return 是否可上报
	 */
	public boolean checkRule(int rule, String moId, String[] moArray) {
		// Any rule value not matched by a case returns false.
		boolean flag = false;
		switch (rule) {
		// 不上报
		case IConstants.RULE_ALL_DENY:
			return false;
		// 所有上报
		case IConstants.RULE_ALL_ALLOW:
			return true;
		// 指定对象上报(排除制定对象)
		case IConstants.RULE_PARTLY_DENY:
			// Deny-list mode reports true unless moId matches an entry; the first match ends the
			// scan.
			flag = true;
			for (int i = 0; i < moArray.length; i++) {
				// 以[d]开头的按路径前缀匹配
				if (moArray[i].startsWith("[d]")) {
					String path = moArray[i].substring(3, moArray[i].length());
					if (moId.startsWith(path)) {
						flag = false;
						break;
					}
				} else {
					if (moArray[i].equals(moId)) {
						flag = false;
						break;
					}
				}
			}
			break;
		// 指定对象上报(仅指定对象)
		case IConstants.RULE_PARTLY_ALLOW:
			// Allow-list mode reports false unless moId matches an entry, using the same "[d]"
			// prefix rule.
			flag = false;
			for (int i = 0; i < moArray.length; i++) {
				if (moArray[i].startsWith("[d]")) {
					String path = moArray[i].substring(3, moArray[i].length());
					if (moId.startsWith(path)) {
						flag = true;
						break;
					}
				} else {
					if (moArray[i].equals(moId)) {
						flag = true;
						break;
					}
				}
			}
			break;
		}
		return flag;
	}
	
	/**
	 * 查询网管告警缓存区
	 * 
	 * @param conn 数据库连接
	 * @return 告警缓存区内容
	 */
	public List queryAlarmCache(Connection conn)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		List resultList = new ArrayList();
		StringBuffer sql = new StringBuffer();
		// Column order here fixes the getter indexes below; ORG_FIRST_TIME is the 15th column.
		sql.append("SELECT ALARM_ID,COUNT,VALUE,BEGIN_TIME,LOCATION,");
		sql.append("KPI_ID,KPI_NAME,CI_ID,CI_NAME,FIRST_TIME,");
		sql.append("LAST_TIME,CMCC_DESC,EVENTLEVEL,MO_ID,ORG_FIRST_TIME ");
		sql.append("FROM ").append(TBL_ALARM_CACHE + "_uploadv28");
		try 
		{
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			while (rs.next())
			{
				UploadAlarmInfo info = new UploadAlarmInfo();
				info.setAlarmId(rs.getString(1));
				info.setCount(rs.getBigDecimal(2));
				info.setValue(rs.getBigDecimal(3));
				info.setBeginTime(rs.getTimestamp(4));
				info.setLocation(rs.getString(5));
				info.setKpiId(rs.getString(6));
				info.setKpiName(rs.getString(7));
				info.setCiId(rs.getString(8));
				info.setCiName(rs.getString(9));
				info.setFirstTime(rs.getTimestamp(10));
				info.setLastTime(rs.getTimestamp(11));
				info.setCmccDesc(rs.getString(12));
				info.setEventlevel(rs.getBigDecimal(13));
				info.setMoId(rs.getString(14));
				info.setOrgFirstTime(rs.getTimestamp(15));
				resultList.add(info);
			}
		} 
		catch (SQLException sqlex) 
		{
			// On failure the list holds the rows read before the error.
			logger.error("", sqlex);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps);
		}
		return resultList;
	}
	
	/**
	 * 删除网管告警缓存表
	 * 
	 * @param conn 数据库连接
	 * @return 影响的库表数据
	 */
	public int deleteAlarmCache(Connection conn)
	{
		// Passing null removes every row from the cache table.
		return deleteAlarmCache(conn, null);
	}
	
	/**
	 * 执行删除告警缓存区的一轮告警
	 * 
	 * @param conn 数据库连接
	 * @param cacheInfo 删除告警的某条数据
	 * @return 是否影响到指定记录
	 */
	public int deleteAlarmCache(Connection conn, UploadAlarmInfo cacheInfo)
	{
		String sql = "DELETE FROM " + TBL_ALARM_CACHE + "_uploadv28";
		int iValue = 0;
		if (cacheInfo != null)
		{
			// With an alarm given, only rows with its ALARM_ID are deleted.
			sql += " WHERE ALARM_ID=?";
		}
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(sql);
			if (cacheInfo != null)
			{
				ps.setString(1, cacheInfo.getAlarmId());
			}
			// Returns the number of rows deleted, which is 0 when nothing matched or the statement
			// failed.
			iValue = ps.executeUpdate();
		}
		catch (SQLException sqlex)
		{
			logger.error(sqlex);
		}
		finally
		{
			BeanUtil.closeResource(ps);
		}
		return iValue;
	}
	
	/**
	 * 执行更新告警缓存区的告警的最后时间、统计数和告警数
	 * 
	 * @param conn 数据库连接
	 * @param cacheInfo 更新告警的某条数据
	 * @return 是否影响到指定记录
	 */
	public int updateAlarmCache(Connection conn, UploadAlarmInfo cacheInfo)
	{
		// The row is matched by CI_ID, KPI_ID and FIRST_TIME, not by ALARM_ID, and only COUNT,
		// VALUE and LAST_TIME change.
		String sql = "UPDATE " + TBL_ALARM_CACHE + "_uploadv28 SET COUNT=?,VALUE=?,LAST_TIME=?"
			+ " WHERE CI_ID=? AND KPI_ID=? AND FIRST_TIME=?";
		int iValue = 0;
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setBigDecimal(1, cacheInfo.getCount());
			ps.setBigDecimal(2, cacheInfo.getValue());
			ps.setTimestamp(3, cacheInfo.getLastTime());
			ps.setString(4, cacheInfo.getCiId());
			ps.setString(5, cacheInfo.getKpiId());
			ps.setTimestamp(6, cacheInfo.getFirstTime());
			// A result of 0 means either that no cached row matched or that the update failed and
			// was logged.
			iValue = ps.executeUpdate();
		}
		catch (SQLException sqlex)
		{
			logger.error(sqlex);
		}
		finally
		{
			BeanUtil.closeResource(ps);
		}
		return iValue;
	}
	
	/**
	 * 根据类型更新当前上报的计划信息表
	 * 
	 * @param conn 数据库连接
	 * @param type 计划类型
	 * @param tsNextEndTime 下次计划开始的时间
	 * @param repeatSeq 序列号
	 * @return 影响的记录数
	 */
	public int updateSchedule(Connection conn, String type, Timestamp tsNextEndTime, String repeatSeq)
	{
		// The given time is stored as BEGIN_TIME; a result of 0 means no schedule row exists for
		// the type, which insertSchedule can create.
		String sql = "UPDATE " + TBL_UPLOAD_SCHEDULE + "_uploadv28 SET BEGIN_TIME=?,REPEAT_SEQ=? WHERE TYPE=?";
		int iValue = 0;
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setTimestamp(1, tsNextEndTime);
			ps.setString(2, repeatSeq);
			ps.setString(3, type);
			iValue = ps.executeUpdate();
		}
		catch (SQLException sqlex)
		{
			logger.error(sqlex);
		}
		finally
		{
			BeanUtil.closeResource(ps);
		}
		return iValue;
	}
	
	/**
	 * 插入指定类型的计划信息表
	 * 
	 * @param conn 数据库连接
	 * @param type 计划类型
	 * @param tsNextBeginTime 下次计划开始的时间
	 * @param repeatSeq 序列号
	 * @return 影响的记录数
	 */
	public int insertSchedule(Connection conn, String type, Timestamp tsNextBeginTime, String repeatSeq)
	{
		String sql = "INSERT INTO " + TBL_UPLOAD_SCHEDULE + "_uploadv28 (TYPE,BEGIN_TIME,REPEAT_SEQ) VALUES(?,?,?)";
		int iValue = 0;
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setString(1, type);
			ps.setTimestamp(2, tsNextBeginTime);
			ps.setString(3, repeatSeq);
			// Returns 1 when the row is inserted, or 0 when the insert fails and is logged.
			iValue = ps.executeUpdate();
		}
		catch (SQLException sqlex)
		{
			logger.error(sqlex);
		}
		finally
		{
			BeanUtil.closeResource(ps);
		}
		return iValue;
	}
	
	/**
	 * 查询单元上一次告警时间
	 * 
	 * @param conn 数据库连接
	 * @param ownerId 单元标识
	 * @param tsBeginTime 开始时间
	 * @param tsEndTime 截至时间
	 * @return 最后告警时间，无记录时返回截至时间
	 */
	public Timestamp queryAlarmUnitLastOccur(Connection conn, 
			String ownerId, Timestamp tsBeginTime, Timestamp tsEndTime)
	{
		Timestamp returnValue = null;
		// MAX always returns one row and yields null when no unit of the owner had its last
		// occurrence in the window.
		String sql = "SELECT MAX(ALARM_FIRSTOCCURTIME) FROM TF_TT_ALARM_UNITES WHERE "
			+ "OWNER_ID=? AND ALARM_LASTOCCURTIME BETWEEN ? AND ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = conn.prepareStatement(sql);
			ps.setString(1, ownerId);
			ps.setTimestamp(2, tsBeginTime);
			ps.setTimestamp(3, tsEndTime);
			rs = ps.executeQuery();
			while (rs.next())
			{
				returnValue = rs.getTimestamp(1);
			}
		}
		catch (SQLException sqlex)
		{
			logger.error(sqlex);
		}
		finally
		{
			BeanUtil.closeResource(ps);
		}
		// With no matching unit or a failed query, the window end tsEndTime is returned instead of
		// null.
		return returnValue == null ? tsEndTime : returnValue;
	}
}
