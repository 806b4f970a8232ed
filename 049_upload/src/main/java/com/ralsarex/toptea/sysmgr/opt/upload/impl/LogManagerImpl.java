/*
 * Keeps records of uploaded files and of the alarm and performance rows those uploads carry.
 * Upload log records go through Hibernate, using the session factory inherited from
 * HibernateDaoSupport. Alarm and performance rows are written and read with plain JDBC on
 * connections from the injected DataSource. The batch inserts stamp each row with the file name
 * and one shared log time. The two row queries build optional filters and Oracle ROWNUM paging
 * around the same SQL.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.upload.ILogManager;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogQuery;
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
import net.sf.hibernate.expression.Expression;
import net.sf.hibernate.expression.Order;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.SessionFactoryUtils;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * 操作维护日志维护实现类
 */
public class LogManagerImpl extends HibernateDaoSupport implements
        ILogManager {
	private static Log logger = LogFactory.getLog(LogManagerImpl.class);

	/**
	 * Used only by the JDBC methods (batch inserts and paged row queries), which open their own
	 * connections instead of using the Hibernate session; it must be set before any of them runs.
	 */
	private DataSource source;
	
	public void setSource(DataSource source) {
		this.source = source;
	}
	
	/*
	 * 添加日志信息
	 */
	public void addLog(UploadLogInfo logInfo) {
		this.getHibernateTemplate().save(logInfo);

	}

	/*
	 * 批量添加日志信息
	 */
	public void addLog(List logList) {
		// Elements that are not UploadLogInfo are skipped silently; each match is saved with its
		// own save call, in list order.
		for (int i = 0; i < logList.size(); i++) {
			if (logList.get(i) instanceof UploadLogInfo) {
				UploadLogInfo logInfo = (UploadLogInfo) logList.get(i);
				this.getHibernateTemplate().save(logInfo);
			}
		}
	}

	/*
	 * 更新日志信息
	 */
	public void updateLog(UploadLogInfo logInfo) {
		this.getHibernateTemplate().update(logInfo);
	}

	/*
	 * 查询所有日志
	 */
	public List queryAllLog() {
		// HQL rather than SQL: the entity class name forms the from clause, and every log record
		// is returned with no paging, highest fileName first.
		StringBuffer sql = new StringBuffer();
		sql.append("from ").append(UploadLogInfo.class.getName())
				.append(" as logInfo order by logInfo.fileName desc");

		return this.getHibernateTemplate().find(sql.toString());
	}

	/*
	 * 根据文件名，文件类型,时间等条件查询日志
	 */
	public List queryLog(UploadLogQuery query){
		// With allowCreate false Spring opens no new session here, so a Hibernate session must
		// already be bound to the current thread, as inside a transaction.
		Criteria cr = SessionFactoryUtils.getSession(this.getSessionFactory(),
				false).createCriteria(UploadLogInfo.class);
		
		// Each filter is added only when its value is set, so an empty query returns all records,
		// one page at a time.
		if(StringUtils.isNotEmpty(query.getFileName()))
			cr.add(Expression.eq("fileName",query.getFileName()));
		
		if(StringUtils.isNotEmpty(query.getFileType())){
			// REPORT and FOCUS are group names that expand into lists of file types; FOCUS covers
			// the four REPORT types plus three more, and any other value is matched exactly.
			if(query.getFileType().equals("REPORT")){
				String[] fileTypeArry = {"RPTCF","RPTCH","RPTEV","RPTPR"};
				cr.add(Expression.in("fileType",fileTypeArry));
			}else if(query.getFileType().equals("FOCUS")){
				String[] fileTypeArry = {"RPTCF","RPTCH","RPTEV",
										 "RPTPR","ALLCI","PERFM_D","PERFM_M"};
				cr.add(Expression.in("fileType",fileTypeArry));
			}else{
				cr.add(Expression.eq("fileType",query.getFileType()));
			}
		}
		
		// Both bounds are inclusive, and either may be absent to leave that side open.
		if(query.getPlanTimeBegin() != null)
			cr.add(Expression.ge("planTime",query.getPlanTimeBegin()));
		if(query.getPlanTimeEnd() != null)
			cr.add(Expression.le("planTime",query.getPlanTimeEnd()));
		cr.addOrder(Order.desc("planTime"));
		
		List result = null;
        Exception ex = null;
		try {
			//分页设置(从第几条数据开始查询,查询的最大记录数)
			cr.setFirstResult((query.getFromPage()-1) * query.getPageSize());
			cr.setMaxResults(query.getPageSize());
            // 执行查询操作
            result = cr.list();
        } catch (HibernateException ex1) {
            ex = ex1;
        }
        // The HibernateException is converted into Spring's unchecked DataAccessException
        // hierarchy, the same kind the template methods throw.
        if (ex != null) {
            throw SessionFactoryUtils
                    .convertHibernateAccessException((HibernateException) ex);
        }
        return result;
	}
	
	/*
	 * 根据主键查询日志信息
	 */
	public UploadLogInfo queryLogByKey(String fileName)  {
		UploadLogInfo log = null;
		try {
			// On a DataAccessException the error is logged as a warning and null is returned, so
			// callers must handle null for a key that cannot be loaded.
			log = (UploadLogInfo)this.getHibernateTemplate().load(
				UploadLogInfo.class,fileName);
		} catch (DataAccessException dae) {
			logger.warn("",dae);
		}
		return log;
	}
	
	/**
	 * 批量插入TL_UL_FM_LOG表
	 * @param fileName
	 * @param uploadAlarmInfoList
	 * @throws BaseException 
	 */
	public void batchInsertFMLog(String fileName,List uploadAlarmInfoList) throws BaseException{
		// Seventeen placeholders, bound below in the same order as this column list; a new column
		// has to be added in both places.
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO TL_UL_FM_LOG");
		sql.append(" (ALARM_ID,LOCATION,KPI_NAME,CI_ID,CI_NAME,BEGIN_TIME,FIRST_TIME,");
		sql.append("LAST_TIME,COUNT,VALUE,CMCC_DESC,EVENTLEVEL,KPI_ID,MO_ID,PHONE,FILE_NAME,LOG_TIME)");
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		Connection conn = null;
		PreparedStatement pst = null;
		// Taken once, so every row written by this call gets the same LOG_TIME.
		Timestamp currTime = new Timestamp(System.currentTimeMillis());
		UploadAlarmInfo uploadAlarmInfo = null;
		try {
			conn = source.getConnection();
			pst = conn.prepareStatement(sql.toString());
			for(int i=0;i<uploadAlarmInfoList.size();i++){
				Object obj = uploadAlarmInfoList.get(i);
				// Elements of any other type add no batch entry.
				if (obj instanceof UploadAlarmInfo) {
					uploadAlarmInfo = (UploadAlarmInfo) obj;
					pst.setString(1,uploadAlarmInfo.getAlarmId());
					pst.setString(2,uploadAlarmInfo.getLocation());
					pst.setString(3,uploadAlarmInfo.getKpiName());
					pst.setString(4,uploadAlarmInfo.getCiId());
					pst.setString(5,uploadAlarmInfo.getCiName());
					pst.setTimestamp(6,uploadAlarmInfo.getBeginTime());
					pst.setTimestamp(7,uploadAlarmInfo.getFirstTime());
					pst.setTimestamp(8,uploadAlarmInfo.getLastTime());
					pst.setBigDecimal(9,uploadAlarmInfo.getCount());
					pst.setBigDecimal(10,uploadAlarmInfo.getValue());
					pst.setString(11,uploadAlarmInfo.getCmccDesc());
					pst.setBigDecimal(12,uploadAlarmInfo.getEventlevel());
					pst.setString(13,uploadAlarmInfo.getKpiId());
					pst.setString(14,uploadAlarmInfo.getMoId());
					pst.setString(15,uploadAlarmInfo.getPhone());
					// The file name is stored in upper case; a null fileName throws a
					// NullPointerException here, which the generic catch wraps in BaseException.
					pst.setString(16,fileName.toUpperCase());
					pst.setTimestamp(17,currTime);
					
					pst.addBatch();
					// Sends the batch whenever the index reaches a nonzero multiple of 50: with
					// 120 alarms it flushes at i=50 (51 rows) and i=100 (50 rows), and the call
					// after the loop sends the last 19.
					if (i != 0 && i % 50 == 0)
						pst.executeBatch();
				}
			}
			// Sends whatever remains after the last periodic flush.
			pst.executeBatch();
		} catch (SQLException e) {
			// SQL errors are wrapped as they are; any other exception is wrapped with a message
			// naming the table.
			throw new BaseException(e);
		} catch (Exception e) {
			throw new BaseException("批量插入TL_UL_FM_LOG表失败",e);
		} finally {
			// Statement and connection are released on every path, including failure.
			BeanUtil.closeResource(pst,conn);
		}
	}
	
	/**
	 * 批量插入TL_UL_PM_LOG表
	 * @param fileName
	 * @param uploadPerfConfigList
	 * @throws BaseException 
	 */
	public void batchInsertPMLog(String fileName,List uploadPerfConfigList) throws BaseException{
		// Same pattern as batchInsertFMLog with fourteen columns for performance rows: upper-cased
		// file name, one shared LOG_TIME, a flush at each nonzero multiple of 50 and a final
		// flush.
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO TL_UL_PM_LOG");
		sql.append(" (KPI_ID,KPI_NAME,MO_TYPE,MO_ID,VALUE,CI_ID,");
		sql.append(" CI_NAME,CYCLE,CMCC_DESC,LOCATION,BEGIN_TIME,END_TIME,FILE_NAME,LOG_TIME)");
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		Connection conn = null;
		PreparedStatement pst = null;
		Timestamp currTime = new Timestamp(System.currentTimeMillis());
		UploadPerfInfo uploadPerfInfo = null;
		try {
			conn = source.getConnection();
			pst = conn.prepareStatement(sql.toString());
			for(int i=0;i<uploadPerfConfigList.size();i++){
				Object obj = uploadPerfConfigList.get(i);
				if(obj instanceof UploadPerfInfo){
					uploadPerfInfo = (UploadPerfInfo)obj;
					pst.setString(1,uploadPerfInfo.getKpiId());
					pst.setString(2,uploadPerfInfo.getKpiName());
					pst.setString(3,uploadPerfInfo.getMoType());
					pst.setString(4,uploadPerfInfo.getMoId());
					pst.setBigDecimal(5,uploadPerfInfo.getValue());
					pst.setString(6,uploadPerfInfo.getCiId());
					pst.setString(7,uploadPerfInfo.getCiName());
					pst.setBigDecimal(8,uploadPerfInfo.getCycle());
					pst.setString(9,uploadPerfInfo.getCmccDesc());
					pst.setString(10,uploadPerfInfo.getLocation());
					pst.setTimestamp(11,uploadPerfInfo.getBeginTime());
					pst.setTimestamp(12,uploadPerfInfo.getEndTime());
					pst.setString(13,fileName.toUpperCase());
					pst.setTimestamp(14,currTime);
					
					pst.addBatch();
					if (i != 0 && i % 50 == 0)
						pst.executeBatch();
				}
			}
			pst.executeBatch();
		} catch (SQLException e) {
			throw new BaseException(e);
		} catch (Exception e) {
			throw new BaseException("批量插入TL_UL_PM_LOG表失败",e);
		} finally {
			BeanUtil.closeResource(pst,conn);
		}
	}

	/**
	 * 查询性能日志
	 * @param uploadPerfInfo
	 * @return 性能日志列表
	 */
	public List queryPmLog(UploadPerfInfo uploadPerfInfo) throws BaseException{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT KPI_ID,KPI_NAME,MO_TYPE,MO_ID,VALUE");
		sql.append(",CI_ID,CI_NAME,CYCLE,CMCC_DESC,LOCATION");
		// WHERE 1=1 lets each optional condition be appended with AND; conditions go in a fixed
		// order that the binding block below must repeat, because placeholders are numbered by
		// position.
		sql.append(",BEGIN_TIME,END_TIME,FILE_NAME FROM TL_UL_PM_LOG WHERE 1=1");
		if(StringUtils.isNotEmpty(uploadPerfInfo.getCiId()))
			sql.append(" AND CI_ID=?");
		if(StringUtils.isNotEmpty(uploadPerfInfo.getKpiId()))
			sql.append(" AND KPI_ID=?");
		if(StringUtils.isNotEmpty(uploadPerfInfo.getKpiName()))
			sql.append(" AND KPI_NAME LIKE ?");
		if(StringUtils.isNotEmpty(uploadPerfInfo.getFileName()))
			sql.append(" AND FILE_NAME=?");
		if(uploadPerfInfo.getCycle() != null)
			sql.append(" AND CYCLE=?");
		if(uploadPerfInfo.getBeginTime() != null)
			sql.append(" AND BEGIN_TIME>=?");
		if(uploadPerfInfo.getEndTime() != null)
			sql.append(" AND END_TIME<=?");
		sql.append(" ORDER BY END_TIME DESC");
		
		StringBuffer totalSql = new StringBuffer("");
		int pageNumber = uploadPerfInfo.getFromPage();
		int pageSize = uploadPerfInfo.getPageSize();

		// 构造分页语句
		if (uploadPerfInfo.getFromPage() <= 1) {
			totalSql.append("SELECT * FROM (").append(sql.toString()).append(
					")").append(" WHERE ROWNUM<").append(
					pageSize + 1);
		} else {
			totalSql.append("SELECT * FROM ( SELECT ROW_.*, ROWNUM ROWNUM_ from (").append(sql.toString()).append(") ROW_").append(
					" WHERE ROWNUM<=").append(pageNumber * pageSize).append(
					") WHERE ROWNUM_>").append((pageNumber - 1) * pageSize);
		}
		logger.debug(totalSql.toString());
		
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		List result = new ArrayList();
		UploadPerfInfo uploadPerfConfigInfo = null;
		try {
			conn = source.getConnection();
			pst = conn.prepareStatement(totalSql.toString());
			// index advances only for conditions that were appended, keeping each value on its own
			// placeholder; the KPI name is wrapped in % so it matches anywhere in KPI_NAME.
			int index = 1;
			if(StringUtils.isNotEmpty(uploadPerfInfo.getCiId()))
				pst.setString(index++,uploadPerfInfo.getCiId());
			if(StringUtils.isNotEmpty(uploadPerfInfo.getKpiId()))
				pst.setString(index++,uploadPerfInfo.getKpiId());
			if(StringUtils.isNotEmpty(uploadPerfInfo.getKpiName()))
				pst.setString(index++,new StringBuffer()
					.append("%").append(uploadPerfInfo.getKpiName()).append("%").toString());
			if(StringUtils.isNotEmpty(uploadPerfInfo.getFileName()))
				pst.setString(index++,uploadPerfInfo.getFileName());
			if(uploadPerfInfo.getCycle() != null)
				pst.setBigDecimal(index++,uploadPerfInfo.getCycle());
			if(uploadPerfInfo.getBeginTime() != null)
				pst.setTimestamp(index++,uploadPerfInfo.getBeginTime());
			if(uploadPerfInfo.getEndTime() != null)
				pst.setTimestamp(index++,uploadPerfInfo.getEndTime());
			rs = pst.executeQuery();
			// Columns are read by position in SELECT-list order; the extra ROWNUM_ column of the
			// paged form comes after them and is ignored.
			while(rs.next()){
				uploadPerfConfigInfo = new UploadPerfInfo();
				uploadPerfConfigInfo.setKpiId(rs.getString(1));
				uploadPerfConfigInfo.setKpiName(rs.getString(2));
				uploadPerfConfigInfo.setMoType(rs.getString(3));
				uploadPerfConfigInfo.setMoId(rs.getString(4));
				uploadPerfConfigInfo.setValue(rs.getBigDecimal(5));
				uploadPerfConfigInfo.setCiId(rs.getString(6));
				uploadPerfConfigInfo.setCiName(rs.getString(7));
				uploadPerfConfigInfo.setCycle(rs.getBigDecimal(8));
				uploadPerfConfigInfo.setCmccDesc(rs.getString(9));
				uploadPerfConfigInfo.setLocation(rs.getString(10));
				uploadPerfConfigInfo.setBeginTime(rs.getTimestamp(11));
				uploadPerfConfigInfo.setEndTime(rs.getTimestamp(12));
				uploadPerfConfigInfo.setFileName(rs.getString(13));
				
				result.add(uploadPerfConfigInfo);
			}
		} catch (SQLException e) {
			throw new BaseException(e);
		} catch (Exception e) {
			throw new BaseException("查询TL_UL_PM_LOG表失败",e);
		} finally {
			BeanUtil.closeResource(rs,pst,conn);
		}
		return result;
	}
	
	/**
	 * 查询告警日志
	 * @param uploadAlarmInfo
	 * @return 告警日志列表
	 */
	public List queryFmLog(UploadAlarmInfo uploadAlarmInfo){
		// BaseException is thrown here without a throws clause, so it is unchecked; the structure
		// matches queryPmLog, but both time bounds apply to LAST_TIME and there is no cycle
		// filter.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ALARM_ID,COUNT,VALUE,BEGIN_TIME,LOCATION");
		sql.append(",KPI_ID,KPI_NAME,CI_ID,CI_NAME,FIRST_TIME");
		sql.append(",LAST_TIME,CMCC_DESC,EVENTLEVEL,MO_ID,FILE_NAME");
		sql.append(" FROM TL_UL_FM_LOG WHERE 1=1");
		if(StringUtils.isNotEmpty(uploadAlarmInfo.getCiId()))
			sql.append(" AND CI_ID=?");
		if(StringUtils.isNotEmpty(uploadAlarmInfo.getKpiId()))
			sql.append(" AND KPI_ID=?");
		if(StringUtils.isNotEmpty(uploadAlarmInfo.getKpiName()))
			sql.append(" AND KPI_NAME LIKE ?");
		if(StringUtils.isNotEmpty(uploadAlarmInfo.getFileName()))
			sql.append(" AND FILE_NAME=?");
		if(uploadAlarmInfo.getBeginTime() != null)
			sql.append(" AND LAST_TIME>=?");
		if(uploadAlarmInfo.getEndTime() != null)
			sql.append(" AND LAST_TIME<=?");
		sql.append(" ORDER BY LAST_TIME DESC");
		
		StringBuffer totalSql = new StringBuffer("");
		int pageNumber = uploadAlarmInfo.getFromPage();
		int pageSize = uploadAlarmInfo.getPageSize();

		// 构造分页语句
		if (uploadAlarmInfo.getFromPage() <= 1) {
			totalSql.append("SELECT * FROM (").append(sql.toString()).append(
					")").append(" WHERE ROWNUM<").append(
					pageSize + 1);
		} else {
			totalSql.append("SELECT * FROM ( SELECT ROW_.*, ROWNUM ROWNUM_ from (").append(sql.toString()).append(") ROW_").append(
					" WHERE ROWNUM<=").append(pageNumber * pageSize).append(
					") WHERE ROWNUM_>").append((pageNumber - 1) * pageSize);
		}
		logger.debug(totalSql.toString());
		
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		List result = new ArrayList();
		UploadAlarmInfo uploadAlarmInfoLog = null;
		try {
			conn = source.getConnection();
			pst = conn.prepareStatement(totalSql.toString());
			// Bound in the order the conditions were appended above.
			int index = 1;
			if(StringUtils.isNotEmpty(uploadAlarmInfo.getCiId()))
				pst.setString(index++,uploadAlarmInfo.getCiId());
			if(StringUtils.isNotEmpty(uploadAlarmInfo.getKpiId()))
				pst.setString(index++,uploadAlarmInfo.getKpiId());
			if(StringUtils.isNotEmpty(uploadAlarmInfo.getKpiName()))
				pst.setString(index++,new StringBuffer()
					.append("%").append(uploadAlarmInfo.getKpiName()).append("%").toString());
			if(StringUtils.isNotEmpty(uploadAlarmInfo.getFileName()))
				pst.setString(index++,uploadAlarmInfo.getFileName());
			if(uploadAlarmInfo.getBeginTime() != null)
				pst.setTimestamp(index++,uploadAlarmInfo.getBeginTime());
			if(uploadAlarmInfo.getEndTime() != null)
				pst.setTimestamp(index++,uploadAlarmInfo.getEndTime());
			rs = pst.executeQuery();
			// PHONE and LOG_TIME are not selected, so those fields stay unset on the returned
			// objects.
			while(rs.next()){
				uploadAlarmInfoLog = new UploadAlarmInfo();
				uploadAlarmInfoLog.setAlarmId(rs.getString(1));
				uploadAlarmInfoLog.setCount(rs.getBigDecimal(2));
				uploadAlarmInfoLog.setValue(rs.getBigDecimal(3));
				uploadAlarmInfoLog.setBeginTime(rs.getTimestamp(4));
				uploadAlarmInfoLog.setLocation(rs.getString(5));
				uploadAlarmInfoLog.setKpiId(rs.getString(6));
				uploadAlarmInfoLog.setKpiName(rs.getString(7));
				uploadAlarmInfoLog.setCiId(rs.getString(8));
				uploadAlarmInfoLog.setCiName(rs.getString(9));
				uploadAlarmInfoLog.setFirstTime(rs.getTimestamp(10));
				uploadAlarmInfoLog.setLastTime(rs.getTimestamp(11));
				uploadAlarmInfoLog.setCmccDesc(rs.getString(12));
				uploadAlarmInfoLog.setEventlevel(rs.getBigDecimal(13));
				uploadAlarmInfoLog.setMoId(rs.getString(14));
				uploadAlarmInfoLog.setFileName(rs.getString(15));
				
				result.add(uploadAlarmInfoLog);
			}
		} catch (SQLException e) {
			throw new BaseException(e);
		} catch (Exception e) {
			throw new BaseException("查询TL_UL_FM_LOG表失败",e);
		} finally {
			BeanUtil.closeResource(rs,pst,conn);
		}
		return result;
	}
}
