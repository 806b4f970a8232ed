/*
 * Runs filtered, paged searches over SMS log records through Hibernate. The filter's non-empty
 * fields are first turned into an HQL string with one positional placeholder per condition, and
 * then the same fields are read again in the same order to bind values to those placeholders. The
 * two steps must test the same fields in the same order, or the values land on the wrong
 * placeholders. Results come back newest first by send time, and data-access errors are rethrown
 * as DaoException.
 */
package com.ralsarex.toptea.auc.impl;

import com.ralsarex.toptea.auc.BusinessSmsLogger;
import com.ralsarex.toptea.auc.SmsLogFilter;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.exception.DaoException;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.HibernateCallback;
import org.springframework.orm.hibernate.HibernateTemplate;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * Gets its HibernateTemplate from HibernateDaoSupport, so a session factory or template has to be
 * injected before any query runs.
 */
public class BusinessSmsLoggerImpl extends HibernateDaoSupport implements
		BusinessSmsLogger {

	/**
	 * 根据filter查找符合条件的日志信息
	 */
	public List fetchSmsLogByFilter(final SmsLogFilter smsLogFilter,
			final int begin, final int count) {
		HibernateTemplate template = getHibernateTemplate();

		try {
			String query = generateHqlByFilter(smsLogFilter);
			System.out.println("Hibernate\'s sql is : " + query);
			// The anonymous callback can read only final locals, so the built query is copied into
			// a final variable.
			final String query1 = query;

			// executeFind runs the callback inside a Hibernate session and returns its List; a
			// DataAccessException from there is caught below.
			return template.executeFind(new HibernateCallback() {
				public Object doInHibernate(Session session)
						throws HibernateException, SQLException {
					Query queryObject = session.createQuery(query1);
					// Next positional index to bind; it goes up by one for each condition added,
					// matching the order of the "?" marks that generateHqlByFilter emits.
					int paramNum = 0;
					String content = smsLogFilter.getSmsContent();

					if ((content != null) && !"".equals(content)) {
						
						try {
							// Takes the string's ISO-8859-1 bytes and decodes them again with the
							// platform default charset.
							content = new String(content.getBytes("ISO-8859-1"));
						} catch (UnsupportedEncodingException e){
							throw new BaseException(e);
						}

						// Wrapping the value in % turns the like into a substring match, e.g.
						// "abc" binds as "%abc%".
						queryObject.setParameter(paramNum,
								"%" + content + "%", Hibernate.STRING);
						paramNum++;
					}
					
					String moPath = smsLogFilter.getSmsMoPath();
					if ((moPath != null && !"".equals(moPath))){
						try {
							moPath = new String(moPath.getBytes("ISO-8859-1"));
					} catch (UnsupportedEncodingException e){
						throw new BaseException(e);
					}
					queryObject.setParameter(paramNum, "%" + moPath + "%", Hibernate.STRING);
						paramNum++;
					}
					

					String phonenumbers = smsLogFilter.getPhoneNumber();

					if ((phonenumbers != null) && !"".equals(phonenumbers)) {
						queryObject.setParameter(paramNum,
								"%" + phonenumbers + "%", Hibernate.STRING);
						paramNum++;
					}

					Long sendTimeBegin = smsLogFilter.getSmsSendTimeBegin();

					if (sendTimeBegin != null) {
						// The filter holds epoch milliseconds as a Long, which is turned into a
						// Timestamp so it can be compared with sendtime.
						queryObject.setParameter(paramNum, new Timestamp(
								sendTimeBegin.longValue()), Hibernate.TIMESTAMP);
						paramNum++;
						System.out.println();
					}

					Long sendTimeEnd = smsLogFilter.getSmsSendTimeEnd();

					if (sendTimeEnd != null) {
						queryObject.setParameter(paramNum,
								new Timestamp(sendTimeEnd.longValue()),
								Hibernate.TIMESTAMP);
						paramNum++;
					}

					String userid = smsLogFilter.getSmsUser();

					if ((userid != null) && !"".equals(userid)) {
						queryObject.setParameter(paramNum, userid,
								Hibernate.STRING);
						paramNum++;
					}

					// A begin of 0 or less leaves paging from the first row, and a count of 0 or
					// less leaves the number of rows unlimited.
					if (begin > 0) {
						queryObject.setFirstResult(begin);
					}

					if (count > 0) {
						queryObject.setMaxResults(count);
					}

					return queryObject.list();
				}
			});
		} catch (DataAccessException e) {
			e.printStackTrace();
			// Wraps the Spring exception so callers see only the project's DaoException.
			throw new DaoException("无法查找符合条件的smsLogInfo", e);
		}
	}

	public List fetchSmsLogByFilter(SmsLogFilter smsLogFilter) {
		return null;
	}

	/**
	 * 根据filter生成Hql
	 */
	public String generateHqlByFilter(SmsLogFilter smsLogFilter) {
		String hqlContent = smsLogFilter.getSmsContent();
		String hqlUserid = smsLogFilter.getSmsUser();
		String hqlPhonenumbers = smsLogFilter.getPhoneNumber();
		Long hqlSendTimeBegin = smsLogFilter.getSmsSendTimeBegin();
		Long hqlSendTimeEnd = smsLogFilter.getSmsSendTimeEnd();
		String hqlMoPath = smsLogFilter.getSmsMoPath();
		try {
			StringBuffer hql = new StringBuffer();
			// The always-true " 1=1 " lets every later condition start with " and " no matter
			// which fields are set.
			hql.append(" 1=1 ");

			if ((hqlContent != null) && !"".equals(hqlContent)) {
				hql.append(" and ");
				hql.append("SmsLogInfo.content like ? ");
				System.out.println("hqlContent: " + hqlContent);
			}

			if ((hqlMoPath != null) && !"".equals(hqlMoPath)) {
				hql.append(" and ");
				hql.append("SmsLogInfo.content like ? ");
				System.out.println("hqlMoPath: " + hqlMoPath);
			}

			if ((hqlPhonenumbers != null) && !"".equals(hqlPhonenumbers)) {
				hql.append(" and ");
				hql.append("SmsLogInfo.phonenumbers like ? ");
				System.out.println("hqlPhonenumbers: " + hqlPhonenumbers);
			}

			// Time bounds are checked only for null, while the string fields are also skipped when
			// they are empty.
			if (hqlSendTimeBegin != null) {
				hql.append(" and ");
				hql.append("SmsLogInfo.sendtime >= ? ");
				System.out.println("hqlSendTimeBegin: " + hqlSendTimeBegin);
			}

			if (hqlSendTimeEnd != null) {
				hql.append(" and ");
				hql.append("SmsLogInfo.sendtime <= ? ");
				System.out.println("hqlSendTimeEnd: " + hqlSendTimeEnd);
			}

			if ((hqlUserid != null) && !"".equals(hqlUserid)) {
				hql.append(" and ");
				hql.append("SmsLogInfo.userid = ? ");
				System.out.println("hqlUserid: " + hqlUserid);
			}

			// E.g. content "abc" and user "u1" give "FROM SmsLogInfo SmsLogInfo WHERE 1=1 and
			// SmsLogInfo.content like ? and SmsLogInfo.userid = ? ORDER BY SmsLogInfo.sendtime
			// desc", with parameter 0 bound to "%abc%" and parameter 1 to "u1".
			return "FROM SmsLogInfo SmsLogInfo " + " WHERE "
					+ hql.toString() + " ORDER BY SmsLogInfo.sendtime desc ";
		} catch (DataAccessException e) {
			e.printStackTrace();
			throw new DaoException("Error in find LogInfoEntity ", e);
		}
	}

}
