/*
 * Stores and queries v2.8 upload records along two paths: Hibernate, on the session factory
 * inherited from HibernateDaoSupport, for UploadLogInfoV28 file records, and plain JDBC on the
 * injected DataSource for the FM alarm and PM performance log tables. The JDBC inserts batch the
 * rows of a list, giving them one shared log timestamp and the upper-cased file name. The JDBC
 * queries build a filtered SQL string, wrap it in Oracle ROWNUM paging, then bind parameters in
 * the same order the filters were appended. setSource must be called before any JDBC method runs,
 * because each of them takes its connection from that field.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.ILogManager;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogInfoV28;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogQuery;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadPerfInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.expression.Expression;
import net.sf.hibernate.expression.Order;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.SessionFactoryUtils;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class LogManagerImpl extends HibernateDaoSupport implements ILogManager {

	private static Log logger = LogFactory.getLog(LogManagerImpl.class);

	/**
	 * Used only by the four JDBC methods (both batch inserts and both log queries); the Hibernate
	 * methods never touch it.
	 */
	private DataSource source;

	public void setSource(DataSource source) {
		this.source = source;
	}

	/**
	 * 保存v2.8上传记录
	 * 
	 * @param logInfo
	 */
	public void addLog(UploadLogInfoV28 logInfo) {
		this.getHibernateTemplate().save(logInfo);
	}

	/**
	 * 保存v2.8上传记录
	 * 
	 * @param logList
	 */
	public void addLog(List logList) {
		// Elements that are not UploadLogInfoV28 are skipped without error, and each match is
		// saved with its own save call.
		for (int i = 0; i < logList.size(); i++) {
			if (logList.get(i) instanceof UploadLogInfoV28) {
				UploadLogInfoV28 logInfo = (UploadLogInfoV28) logList.get(i);
				this.getHibernateTemplate().save(logInfo);
			}
		}
	}

	/**
	 * 更新v2.8上传记录
	 * 
	 * @param logInfo
	 */
	public void updateLog(UploadLogInfoV28 logInfo) {
		this.getHibernateTemplate().update(logInfo);
	}

	/**
	 * 查询所有文件记录
	 * 
	 * @return List
	 */
	public List queryAllLog() {
		// HQL names the entity by its fully qualified class name. There is no paging, so every
		// record is returned, sorted by file name in descending string order.
		String sql = new StringBuilder("from ").append(UploadLogInfoV28.class.getName()).append(" as logInfo")
				.append(" order by logInfo.fileName desc").toString();
		return this.getHibernateTemplate().find(sql);
	}

	/**
	 * 条件查询
	 * 
	 * @return List
	 */
	public List queryLog(UploadLogQuery query) {
		Session session = null;
		// allowCreate is false, so this relies on a Hibernate session already bound to the current
		// thread, and the session is not closed here.
		session = SessionFactoryUtils.getSession(this.getSessionFactory(), false);
		Criteria criteria = session.createCriteria(UploadLogInfoV28.class);
		// 根据文件名查询
		if (StringUtils.isNotEmpty(query.getFileName())) {
			criteria.add(Expression.eq("fileName", query.getFileName()));
		}
		// 根据类型查询
		if (StringUtils.isNotEmpty(query.getFileType())) {
			// REPORT and FOCUS are group names expanded into IN lists, and FOCUS covers the six
			// RPT types plus ALLCI, PERFM_D and PERFM_M. Any other value is matched exactly.
			if (query.getFileType().equals("REPORT")) {
				criteria.add(Expression.in("fileType", new String[] { "RPTCF", "RPTCH", "RPTEV", "RPTPR", "RPTRL",
						"RPTMT" }));
			} else if (query.getFileType().equals("FOCUS")) {
				criteria.add(Expression.in("fileType", new String[] { "RPTCF", "RPTCH", "RPTEV", "RPTPR", "RPTRL",
						"RPTMT", "ALLCI", "PERFM_D", "PERFM_M" }));
			} else {
				criteria.add(Expression.eq("fileType", query.getFileType()));
			}
		}
		// 根据计划完成时间查询
		if (query.getPlanTimeBegin() != null) {
			criteria.add(Expression.ge("planTime", query.getPlanTimeBegin()));
		}
		if (query.getPlanTimeEnd() != null) {
			criteria.add(Expression.le("planTime", query.getPlanTimeEnd()));
		}
		// 根据计划完成时间倒序排列
		criteria.addOrder(Order.desc("planTime"));
		List logList = null;
		try {
			// 设置分页
			criteria.setFirstResult((query.getFromPage() - 1) * query.getPageSize());
			criteria.setMaxResults(query.getPageSize());
			logList = criteria.list();
		} catch (HibernateException he) {
			// Hibernate's checked exception is translated into Spring's unchecked
			// DataAccessException hierarchy.
			throw SessionFactoryUtils.convertHibernateAccessException(he);
		}
		return logList;
	}

	/**
	 * 根据主键进行查询
	 * 
	 * @return UploadLogInfoV28
	 */
	public UploadLogInfoV28 queryLogByKey(String primaryKey) {
		UploadLogInfoV28 log = null;
		try {
			// If loading throws a DataAccessException, it is logged at warn level and null is
			// returned instead of being propagated.
			log = (UploadLogInfoV28) this.getHibernateTemplate().load(UploadLogInfoV28.class, primaryKey);
		} catch (DataAccessException de) {
			logger.warn("", de);
		}
		return log;
	}

	/**
	 * 批量插入FM日志信息表,采用JDBC方式, 每执行一批(50条）进行一次批量更新.
	 * 
	 * @param fileName
	 * @param alarmList
	 * @throws BaseException
	 */
	public void batchInsertFMLog(String fileName, List alarmList) throws BaseException {
		StringBuffer sql = new StringBuffer();
		// Seventeen placeholders are bound below by position in this same column order, so adding
		// a column means changing both this list and the set calls.
		sql.append("INSERT INTO TL_UL_FM_LOG_uploadv28");
		sql.append(" (ALARM_ID,LOCATION,KPI_NAME,CI_ID,CI_NAME,BEGIN_TIME,FIRST_TIME,");
		sql.append("LAST_TIME,COUNT,VALUE,CMCC_DESC,EVENTLEVEL,KPI_ID,MO_ID,PHONE,FILE_NAME,LOG_TIME)");
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		Connection conn = null;
		PreparedStatement ps = null;
		// Taken once before the loop, so every row written by this call shares the same LOG_TIME.
		Timestamp logTime = new Timestamp(System.currentTimeMillis());
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < alarmList.size(); i++) {
				Object obj = alarmList.get(i);
				if (obj instanceof UploadAlarmInfo) {
					UploadAlarmInfo alarmInfo = (UploadAlarmInfo) obj;
					ps.setString(1, alarmInfo.getAlarmId());// ALARM_ID
					ps.setString(2, alarmInfo.getLocation());// LOCATION
					ps.setString(3, alarmInfo.getKpiName());// KPI_NAME
					ps.setString(4, alarmInfo.getCiId());// CI_ID
					ps.setString(5, alarmInfo.getCiName());// CI_NAME
					ps.setTimestamp(6, alarmInfo.getBeginTime());// BEGIN_TIME
					ps.setTimestamp(7, alarmInfo.getFirstTime());// FIRST_TIME
					ps.setTimestamp(8, alarmInfo.getLastTime());// LAST_TIME
					ps.setBigDecimal(9, alarmInfo.getCount());// COUNT
					ps.setBigDecimal(10, alarmInfo.getValue());// VALUE
					ps.setString(11, alarmInfo.getCmccDesc());// CMCC_DESC
					ps.setBigDecimal(12, alarmInfo.getEventlevel());// EVENTLEVEL
					ps.setString(13, alarmInfo.getKpiId());// KPI_ID
					ps.setString(14, alarmInfo.getMoId());// MO_ID
					ps.setString(15, alarmInfo.getPhone());// PHONE
					// Upper-cased for every row. A null fileName throws NullPointerException here
					// once a matching element is reached, and the generic catch wraps it in
					// BaseException.
					ps.setString(16, fileName.toUpperCase());// FILE_NAME
					ps.setTimestamp(17, logTime);// LOG_TIME
					ps.addBatch();
					// Flushes at list index 50, 100, 150 and so on, so the first flush sends
					// indices 0 to 50 (51 rows) and later ones send 50 each. The index also counts
					// elements that were skipped as non-alarms.
					if (i != 0 && i % 50 == 0)
						ps.executeBatch();
				}
			}
			// Sends whatever remains after the last flush. With 120 alarms, flushes happen at
			// indices 50 and 100, and this call sends the last 19 rows (51 + 50 + 19).
			ps.executeBatch();
		} catch (SQLException sqlex) {
			// SQL errors are wrapped without a message. Any other exception gets the fixed message
			// below, and this catch must precede the general one because SQLException is a
			// subclass of Exception.
			throw new BaseException(sqlex);
		} catch (Exception ex) {
			throw new BaseException("批量插入FM_LOG表失败", ex);
		} finally {
			// Runs on both success and failure, so the statement and connection are handed to
			// BeanUtil even when a batch fails.
			BeanUtil.closeResource(ps, conn);
		}
	}

	/**
	 * 批量插入PM日志信息表,采用JDBC方式, 每执行一批(50条）进行一次批量更新.
	 * 
	 * @param fileName
	 * @param perfList
	 * @throws BaseException
	 */
	public void batchInsertPMLog(String fileName, List perfList) throws BaseException {
		StringBuffer sql = new StringBuffer();
		// Fourteen placeholders are bound by position below in this column order.
		sql.append("INSERT INTO TL_UL_PM_LOG_uploadv28");
		sql.append(" (KPI_ID,KPI_NAME,MO_TYPE,MO_ID,VALUE,CI_ID,");
		sql.append(" CI_NAME,CYCLE,CMCC_DESC,LOCATION,BEGIN_TIME,END_TIME,FILE_NAME,LOG_TIME)");
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		Connection conn = null;
		PreparedStatement ps = null;
		// One timestamp is shared by every PM row from this call.
		Timestamp logTime = new Timestamp(System.currentTimeMillis());
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			// Batching matches batchInsertFMLog: flushes at index 50, 100 and so on, then a final
			// executeBatch for the remainder. Elements that are not UploadPerfInfo are skipped but
			// still count toward the index.
			for (int i = 0; i < perfList.size(); i++) {
				Object obj = perfList.get(i);
				if (obj instanceof UploadPerfInfo) {
					UploadPerfInfo perfInfo = (UploadPerfInfo) obj;
					ps.setString(1, perfInfo.getKpiId());// KPI_ID
					ps.setString(2, perfInfo.getKpiName());// KPI_NAME
					ps.setString(3, perfInfo.getMoType());// MO_TYPE
					ps.setString(4, perfInfo.getMoId());// MO_ID
					ps.setBigDecimal(5, perfInfo.getValue());// VALUE
					ps.setString(6, perfInfo.getCiId());// CI_ID
					ps.setString(7, perfInfo.getCiName());// CI_NAME
					ps.setBigDecimal(8, perfInfo.getCycle());// CYCLE
					ps.setString(9, perfInfo.getCmccDesc());// CMCC_DESC
					ps.setString(10, perfInfo.getLocation());// LOCATION
					ps.setTimestamp(11, perfInfo.getBeginTime());// BEGIN_TIME
					ps.setTimestamp(12, perfInfo.getEndTime());// END_TIME
					ps.setString(13, fileName.toUpperCase());// FILE_NAME
					ps.setTimestamp(14, logTime);// LOG_TIME
					ps.addBatch();
					// 每50条执行一次批量更新
					if (i != 0 && i % 50 == 0)
						ps.executeBatch();
				}
			}
			// Flushes the rows left after the last multiple of 50.
			ps.executeBatch();
		} catch (SQLException sqlex) {
			throw new BaseException(sqlex);
		} catch (Exception ex) {
			throw new BaseException("批量插入PM_LOG表失败", ex);
		} finally {
			// Releases the statement and connection whether or not the inserts succeeded.
			BeanUtil.closeResource(ps, conn);
		}

	}

	/**
	 * 查询PM日志表
	 * 
	 * @param query
	 * @return List
	 */
	public List queryPmLog(UploadPerfInfo query) throws BaseException {
		// WHERE 1=1 lets each optional filter be appended as " AND ..." whether or not an earlier
		// filter was added.
		StringBuffer inSql = new StringBuffer(
				"SELECT KPI_ID,KPI_NAME,MO_TYPE,MO_ID,VALUE").append(",CI_ID,CI_NAME,CYCLE,CMCC_DESC,LOCATION").append(
				",BEGIN_TIME,END_TIME,FILE_NAME FROM TL_UL_PM_LOG_uploadv28 WHERE 1=1");
		// 根据CI_ID查询
		if (StringUtils.isNotEmpty(query.getCiId())) {
			inSql.append(" AND CI_ID=?");
		}
		// 根据性能指标ID查询
		if (StringUtils.isNotEmpty(query.getKpiId())) {
			inSql.append(" AND KPI_ID=?");
		}
		// 根据性能指标名称查询
		if (StringUtils.isNotEmpty(query.getKpiName())) {
			// The bound value is wrapped in % below, so the name matches as a substring.
			inSql.append(" AND KPI_NAME LIKE ?");
		}
		// 根据文件名查询
		if (StringUtils.isNotEmpty(query.getFileName())) {
			inSql.append(" AND FILE_NAME=?");
		}
		// 根据周期查询
		if (query.getCycle() != null) {
			inSql.append(" AND CYCLE=?");
		}
		// 根据拉取或上传数据的区间查询
		if (query.getBeginTime() != null) {
			inSql.append(" AND BEGIN_TIME>=?");
		}
		if (query.getEndTime() != null) {
			inSql.append(" AND END_TIME<=?");
		}
		// 按照结束时间倒序排列
		inSql.append(" ORDER BY END_TIME DESC");

		// 支持分页的查询SQL.
		StringBuffer querySql = new StringBuffer("");
		int fromPage = query.getFromPage();
		int pageSize = query.getPageSize();
		// The ordered query is wrapped so that ROWNUM is assigned after ORDER BY. Page 1 (or any
		// fromPage of 1 or less) keeps ROWNUM < pageSize + 1, which is the first pageSize rows.
		if (query.getFromPage() <= 1) {
			querySql.append("SELECT * FROM (").append(inSql.toString()).append(")").append(" WHERE ROWNUM<").append(
					pageSize + 1);
		} else {
			// Later pages number rows in the middle query as ROWNUM_ and filter on that alias
			// outside, because ROWNUM restarts at each query level. For example, fromPage 3 with
			// pageSize 20 keeps ROWNUM_ 41 to 60.
			querySql.append("SELECT * FROM ").append("( SELECT ROW_.*, ROWNUM ROWNUM_ from (").append(inSql.toString())
					.append(") ROW_").append(" WHERE ROWNUM<=").append(fromPage * pageSize).append(") WHERE ROWNUM_>")
					.append((fromPage - 1) * pageSize);
		}
		logger.debug(querySql.toString());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List resultList = new ArrayList();
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(querySql.toString());
			// 按照条件设置参数
			int idx = 1;
			// idx must advance in exactly the order the conditions were appended above, or values
			// would bind to the wrong placeholders.
			if (StringUtils.isNotEmpty(query.getCiId())) {
				ps.setString(idx++, query.getCiId());
			}
			if (StringUtils.isNotEmpty(query.getKpiId())) {
				ps.setString(idx++, query.getKpiId());
			}
			if (StringUtils.isNotEmpty(query.getKpiName())) {
				ps.setString(idx++, new StringBuilder("%").append(query.getKpiName()).append("%").toString());
			}
			if (StringUtils.isNotEmpty(query.getFileName())) {
				ps.setString(idx++, query.getFileName());
			}
			if (query.getCycle() != null) {
				ps.setBigDecimal(idx++, query.getCycle());
			}
			if (query.getBeginTime() != null) {
				ps.setTimestamp(idx++, query.getBeginTime());
			}
			if (query.getEndTime() != null) {
				ps.setTimestamp(idx++, query.getEndTime());
			}
			rs = ps.executeQuery();
			// Columns are read by position. The extra ROWNUM_ column from the later-page form
			// comes after the thirteen selected ones, so positions 1 to 13 still line up.
			while (rs.next()) {
				UploadPerfInfo logInfo = new UploadPerfInfo();
				logInfo.setKpiId(rs.getString(1));
				logInfo.setKpiName(rs.getString(2));
				logInfo.setMoType(rs.getString(3));
				logInfo.setMoId(rs.getString(4));
				logInfo.setValue(rs.getBigDecimal(5));
				logInfo.setCiId(rs.getString(6));
				logInfo.setCiName(rs.getString(7));
				logInfo.setCycle(rs.getBigDecimal(8));
				logInfo.setCmccDesc(rs.getString(9));
				logInfo.setLocation(rs.getString(10));
				logInfo.setBeginTime(rs.getTimestamp(11));
				logInfo.setEndTime(rs.getTimestamp(12));
				logInfo.setFileName(rs.getString(13));
				resultList.add(logInfo);
			}
		} catch (SQLException sqlex) {
			throw new BaseException(sqlex);
		} catch (Exception ex) {
			throw new BaseException("查询PM_LOG表失败", ex);
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
		// Empty, not null, when no row matches.
		return resultList;
	}

	/**
	 * 查询FM日志表
	 * 
	 * @param query
	 * @return List
	 */
	public List queryFmLog(UploadAlarmInfo query) {
		// Mirrors queryPmLog for the FM table, but both time bounds filter LAST_TIME and there is
		// no cycle filter. It declares no throws clause, so the BaseException it raises is
		// unchecked.
		StringBuffer inSql = new StringBuffer("SELECT ALARM_ID,COUNT,VALUE,BEGIN_TIME,LOCATION").append(
				",KPI_ID,KPI_NAME,CI_ID,CI_NAME,FIRST_TIME").append(
				",LAST_TIME,CMCC_DESC,EVENTLEVEL,MO_ID,FILE_NAME").append(" FROM TL_UL_FM_LOG_uploadv28 WHERE 1=1");
		// 根据CI_ID查询
		if (StringUtils.isNotEmpty(query.getCiId())) {
			inSql.append(" AND CI_ID=?");
		}
		// 根据指标ID查询
		if (StringUtils.isNotEmpty(query.getKpiId())) {
			inSql.append(" AND KPI_ID=?");
		}
		// 根据指标名称查询
		if (StringUtils.isNotEmpty(query.getKpiName())) {
			inSql.append(" AND KPI_NAME LIKE ?");
		}
		// 根据文件名查询
		if (StringUtils.isNotEmpty(query.getFileName())) {
			inSql.append(" AND FILE_NAME=?");
		}
		// 根据告警最后发生时间的区间查询
		if (query.getBeginTime() != null) {
			inSql.append(" AND LAST_TIME>=?");
		}
		if (query.getEndTime() != null) {
			inSql.append(" AND LAST_TIME<=?");
		}
		// 按照最后发生时间倒序排列
		inSql.append(" ORDER BY LAST_TIME DESC");

		// 支持分页的查询SQL.
		StringBuffer querySql = new StringBuffer("");
		int fromPage = query.getFromPage();
		int pageSize = query.getPageSize();
		// Paging works as in queryPmLog: page 1 takes the first pageSize rows, and page n keeps
		// ROWNUM_ from (n-1)*pageSize+1 to n*pageSize.
		if (query.getFromPage() <= 1) {
			querySql.append("SELECT * FROM (").append(inSql.toString()).append(")").append(" WHERE ROWNUM<").append(
					pageSize + 1);
		} else {
			querySql.append("SELECT * FROM ").append("( SELECT ROW_.*, ROWNUM ROWNUM_ from (").append(inSql.toString())
					.append(") ROW_").append(" WHERE ROWNUM<=").append(fromPage * pageSize).append(") WHERE ROWNUM_>")
					.append((fromPage - 1) * pageSize);
		}
		logger.debug(querySql.toString());
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List resultList = new ArrayList();
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(querySql.toString());
			// 按照条件设置参数
			int idx = 1;
			// Binding order must match the order the filters were appended: CI_ID, KPI_ID,
			// KPI_NAME, FILE_NAME, then the two LAST_TIME bounds.
			if (StringUtils.isNotEmpty(query.getCiId())) {
				ps.setString(idx++, query.getCiId());
			}
			if (StringUtils.isNotEmpty(query.getKpiId())) {
				ps.setString(idx++, query.getKpiId());
			}
			if (StringUtils.isNotEmpty(query.getKpiName())) {
				ps.setString(idx++, new StringBuilder("%").append(query.getKpiName()).append("%").toString());
			}
			if (StringUtils.isNotEmpty(query.getFileName())) {
				ps.setString(idx++, query.getFileName());
			}
			if (query.getBeginTime() != null) {
				ps.setTimestamp(idx++, query.getBeginTime());
			}
			if (query.getEndTime() != null) {
				ps.setTimestamp(idx++, query.getEndTime());
			}
			rs = ps.executeQuery();
			// Reads positions 1 to 15 in SELECT order. ROWNUM_, present only on later pages, is
			// sixteenth and is ignored.
			while (rs.next()) {
				UploadAlarmInfo logInfo = new UploadAlarmInfo();
				logInfo.setAlarmId(rs.getString(1));
				logInfo.setCount(rs.getBigDecimal(2));
				logInfo.setValue(rs.getBigDecimal(3));
				logInfo.setBeginTime(rs.getTimestamp(4));
				logInfo.setLocation(rs.getString(5));
				logInfo.setKpiId(rs.getString(6));
				logInfo.setKpiName(rs.getString(7));
				logInfo.setCiId(rs.getString(8));
				logInfo.setCiName(rs.getString(9));
				logInfo.setFirstTime(rs.getTimestamp(10));
				logInfo.setLastTime(rs.getTimestamp(11));
				logInfo.setCmccDesc(rs.getString(12));
				logInfo.setEventlevel(rs.getBigDecimal(13));
				logInfo.setMoId(rs.getString(14));
				logInfo.setFileName(rs.getString(15));
				resultList.add(logInfo);
			}
		} catch (SQLException sqlex) {
			throw new BaseException(sqlex);
		} catch (Exception ex) {
			throw new BaseException("查询FM_LOG表失败", ex);
		} finally {
			// Closes the result set, statement and connection in finally, on both success and
			// failure.
			BeanUtil.closeResource(rs, ps, conn);
		}
		return resultList;
	}
}
