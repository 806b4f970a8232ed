/*
 * Records business log entries and queries them back. Every log overload fills a LogInfo and
 * passes it to log(LogInfo). That method stamps a new id and the current time, fills a missing
 * user IP and user ID from the Context, and inserts the row with plain JDBC on the injected
 * DataSource. Queries use Hibernate criteria built from a LogFilter, and updateLog changes only
 * the sent flag by JDBC. setDataSource must be called before logging or updating. Database
 * failures are logged, not thrown.
 */
package com.ralsarex.toptea.auc.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.LogFilter;
import com.ralsarex.toptea.auc.LogInfo;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.UUID;
import de.jbader.util.uuid.util.UUIDFactory;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.expression.Expression;
import net.sf.hibernate.expression.Order;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.HibernateCallback;
import org.springframework.orm.hibernate.HibernateTemplate;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class BusinessLoggerImpl extends HibernateDaoSupport implements BusinessLogger {

	private DataSource dataSource = null;
	/**
	 * A single factory shared by all instances; each log call draws a new UUID from it for the
	 * entry id.
	 */
	private static UUIDFactory uuidFactory = UUIDFactory.create();
	private static Log logger = LogFactory.getLog(BusinessLoggerImpl.class);

	/**
	 * @param dataSource
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/* 
	 * log(String,String,String)
	 */
	public LogInfo log(String logType, String objectId, String doWhat) {
		LogInfo entity = new LogInfo();
		entity.setLogType(logType);
		entity.setObjectId(objectId);
		entity.setDoWhat(doWhat);
		return this.log(entity);
	}

	/* 
	 * log(String,String,String,String)
	 */
	public LogInfo log(String logType, String userId, String objectId, String doWhat) {
		LogInfo entity = new LogInfo();
		entity.setLogType(logType);
		entity.setUserId(userId);
		entity.setObjectId(objectId);
		entity.setDoWhat(doWhat);
		return this.log(entity);
	}

	/* 
	 * log(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,int)
	 */
	public LogInfo log(String logType, String objectId, String doWhat, String opType, String objectCaption,
			int result) {
		LogInfo entity = new LogInfo();
		entity.setLogType(logType);
		entity.setObjectId(objectId);
		entity.setDoWhat(doWhat);

		entity.setOpType(opType);
		entity.setObjectCaption(objectCaption);
		entity.setResult(result);
		return this.log(entity);
	}

	/* 
	 * log(com.ralsarex.toptea.auc.LogInfo)
	 */
	public LogInfo log(LogInfo logInfo) {
		UUID uuid = uuidFactory.createUUID();		
		// Any id or operate time already set on the entry is overwritten. The id is the Base64
		// form of the UUID's bytes.
		logInfo.setId(StringUtil.encodeBase64(uuid.getBytes()));
		logInfo.setOperateTime(new Timestamp(System.currentTimeMillis()));
		//默认设置为从Context获取用户IP		
		if (logInfo.getUserIp() == null || logInfo.getUserIp().length() == 0)
			logInfo.setUserIp(this.fetchUserIp());

		//默认设置为从Context获取用户ID		
		if (logInfo.getUserId() == null || logInfo.getUserId().length() == 0)
			logInfo.setUserId(this.fetchUserId());

		// saveLog catches its own errors, so the entry comes back with its id set even when the
		// insert failed.
		saveLog(logInfo);

		return logInfo;
	}

	/**
	 * 获取用户IP
	 * @return String
	 */
	private String fetchUserIp() {
		// The value stays empty only if the Context lookup throws. A missing attribute gives null,
		// which is stored as is.
		String userIp = "";
		try {
			userIp = (String) Context.getContext().getAttribute("toptea_user_ip");
		}
		catch (Exception ex) {

		}
		return userIp;
	}

	/**
	 * 获取用户ID
	 * @return String
	 */
	private String fetchUserId() {
		User user = null;
		try {
			user = (User) Context.getContext().getAttribute(Context.USER);
		}
		catch (Exception ex) {
		}
		// Entries with no user in the Context are recorded as system, the same value the query
		// filter uses to leave out system logs.
		return user == null ? "system" : user.getId();

	}

	/**
	 * 保存日志
	 * @param entity
	 */
	private void saveLog(LogInfo entity) {
		Connection conn = null;
		PreparedStatement ps = null;
		// The eleven placeholders are bound by index below, so adding a column means renumbering
		// those calls.
		String sql = "insert into tl_tt_log(id,log_type,user_id,operate_time,object_Id,do_What,user_Ip, op_Type, object_Caption, result, app_Id) values(?,?,?,?,?,?,?,?,?,?,?)";
		try {
			conn = this.dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, entity.getId());
			ps.setString(2, entity.getLogType());
			ps.setString(3, entity.getUserId());
			ps.setTimestamp(4, entity.getOperateTime());
			ps.setString(5, entity.getObjectId());
			ps.setString(6, entity.getDoWhat());
			ps.setString(7, entity.getUserIp());
			// Optional text columns get an explicit VARCHAR NULL when they are absent.
			if (entity.getOpType() != null)
				ps.setString(8, entity.getOpType());
			else
				ps.setNull(8, Types.VARCHAR);
			
			if (entity.getObjectCaption() != null)
				ps.setString(9, entity.getObjectCaption());
			else 
				ps.setNull(9, Types.VARCHAR);
				
			ps.setInt(10, entity.getResult());
			// Entries without an application id are stored under sysmgr.
			ps.setString(11, entity.getAppId()==null?"sysmgr":entity.getAppId());

			ps.executeUpdate();

		}
		catch (Exception ex) {
			ex.printStackTrace();
			logger.error("记录Toptea系统日志失败", ex);
		}
		finally {
			// Runs on success and failure alike, releasing the statement and the connection.
			BeanUtil.closeResource(ps, conn);
		}
	}

	/* 
	 * fetchLogByFilter(com.ralsarex.toptea.auc.LogFilter)
	 */
	public List fetchLogByFilter(LogFilter logFilter) {
		// A begin and count of zero mean no offset and no row limit, so this returns every
		// matching entry.
		return this.fetchLogByFilter(logFilter, 0, 0);
	}

	/* 
	 * fetchLogByFilter(com.ralsarex.toptea.auc.LogFilter,int,int)
	 */
	public List fetchLogByFilter(final LogFilter logFilter, final int begin, final int count) {
		HibernateTemplate template = this.getHibernateTemplate();
		try {
			return template.executeFind(new HibernateCallback() {
				public Object doInHibernate(Session session) throws HibernateException, SQLException {
					// Each non-empty filter field adds one restriction, and all of them are joined
					// with AND. An empty filter with system logs included returns every entry,
					// newest first.
					Criteria criteria = session.createCriteria(LogInfo.class);
					// 过滤系统日志
					if (!logFilter.getIncludeSystem())
						criteria.add(Expression.sql("{alias}.user_id != ?", "system", Hibernate.STRING));
					// 指定操作者ID
					String userId = logFilter.getUserId();
					if (userId != null && !"".equals(userId)) {
						try {
							// The string's ISO-8859-1 bytes are decoded again with the platform
							// default charset. This turns text that arrived decoded as Latin-1
							// back into readable non-Latin text. The same step is repeated for log
							// type, object id, action text and operation type, but not for the IP.
							userId = new String(userId.getBytes("ISO-8859-1"));
						}
						catch (UnsupportedEncodingException e) {
							throw new BaseException(e);
						}
						criteria.add(Expression.eq("userId", userId));
					}

					// 指定操作者IP
					String userIp = logFilter.getUserIp();
					if (userIp != null && !"".equals(userIp)) {
						// IP and action text match as substrings; the other text fields must match
						// exactly.
						criteria.add(Expression.like("userIp", "%" + userIp + "%"));
					}
					// 指定日志类别
					String logType = logFilter.getLogType();
					if (logType != null && !"".equals(logType)) {
						try {
							logType = new String(logType.getBytes("ISO-8859-1"));
						}
						catch (UnsupportedEncodingException e) {
							throw new BaseException(e);
						}
						criteria.add(Expression.eq("logType", logType));
					}
					// 指定目标对象ID
					String objectId = logFilter.getObjectId();
					if (objectId != null && !"".equals(objectId)) {
						try {
							objectId = new String(objectId.getBytes("ISO-8859-1"));
						}
						catch (UnsupportedEncodingException e) {
							throw new BaseException(e);
						}
						criteria.add(Expression.eq("objectId", objectId));
					}
					// 指定操作内容
					String doWhat = logFilter.getDoWhat();
					if (doWhat != null && !"".equals(doWhat)) {
						try {
							doWhat = new String(doWhat.getBytes("ISO-8859-1"));
						}
						catch (UnsupportedEncodingException e) {
							throw new BaseException(e);
						}
						criteria.add(Expression.like("doWhat", "%" + doWhat + "%"));
					}
					String opType = logFilter.getOpType();
					if (opType != null && !"".equals(opType)) {
						try {
							opType = new String(opType.getBytes("ISO-8859-1"));
						}
						catch (UnsupportedEncodingException e) {
							throw new BaseException(e);
						}
						criteria.add(Expression.eq("opType", opType));
					}
					Integer result = logFilter.getResult();
					if (result != null)
						criteria.add(Expression.eq("result", result));
					Integer isSend = logFilter.getIsSend();
					if (isSend != null)
						criteria.add(Expression.eq("isSend", isSend));
					Long beginTime = logFilter.getBeginTime();

					Timestamp beginStamp = null;
					// 指定起始时间
					if (beginTime != null) {
						beginStamp = new Timestamp(beginTime.longValue());
						criteria.add(Expression.ge("operateTime", beginStamp));
					}
					Long endTime = logFilter.getEndTime();
					// 指定结束时间
					Timestamp endStamp = null;
					if (endTime != null) {
						endStamp = new Timestamp(endTime.longValue());
						criteria.add(Expression.le("operateTime", endStamp));
					}
					// 设置查找的月份
					if (beginStamp != null && endStamp != null && beginStamp.before(endStamp)) {
						// Also limits the month column to every calendar month the range touches.
						// The loop steps one month at a time from the start, then the end's month
						// is added. For 15 January to 10 March, the loop adds 1 and 2 and stops at
						// 15 March, and the end adds 3, giving {1, 2, 3}. Months carry no year, so
						// November to February gives {11, 12, 1, 2}.
						Calendar cal = Calendar.getInstance();
						Set months = new HashSet();
						for (; beginStamp.before(endStamp); beginStamp = new Timestamp(cal.getTimeInMillis())) {
							cal.setTime(beginStamp);
							months.add(new Integer(cal.get(Calendar.MONTH) + 1));
							cal.add(Calendar.MONTH, 1);
						}
						cal.setTime(endStamp);
						months.add(new Integer(cal.get(Calendar.MONTH) + 1));
						criteria.add(Expression.in("month", months));
					}
					criteria.addOrder(Order.desc("operateTime"));
					// Paging applies after the newest-first ordering, so begin counts entries back
					// from the most recent.
					if (begin > 0)
						criteria.setFirstResult(begin);
					if (count > 0)
						criteria.setMaxResults(count);
					return criteria.list();
				}
			});
		}
		catch (DataAccessException e) {
			logger.error("无法查找符合条件的对象LogInfo", e);
		}
		// Reached only when the query fails. Callers then get the immutable empty list instead of
		// an exception.
		return Collections.EMPTY_LIST;
	}

	/* 
	 * updateLog(com.ralsarex.toptea.auc.LogInfo)
	 */
	public void updateLog(LogInfo entity) {
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "update tl_tt_log set IS_SEND = ? where ID=?";
		try {
			conn = this.dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			// Only IS_SEND changes, matched by entry id. An id with no row updates nothing and
			// raises no error.
			ps.setInt(1, entity.getIsSend());
			ps.setString(2, entity.getId());
			ps.executeUpdate();

		}
		catch (SQLException sqlex) {
			logger.error("修改Toptea系统日志失败", sqlex);
		}
		catch (Exception ex) {
			logger.error("修改Toptea系统日志失败", ex);
		}
		finally {
			BeanUtil.closeResource(ps, conn);
		}
	}
}
