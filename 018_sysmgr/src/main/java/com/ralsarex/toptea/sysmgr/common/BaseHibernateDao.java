/*
 * Gives Hibernate DAOs shared save, update, delete, load, find, paging and aggregate operations,
 * each run through Spring's HibernateTemplate. Query methods take a class and a bare condition,
 * and generateHql wraps it into "FROM <class> AS entity WHERE(...)", so conditions refer to the
 * object as entity. For aggregates, generateHql also puts "SELECT <function>" in front. Parameter
 * classes become Hibernate types through class2Type, which init fills in the constructor;
 * TypeFactory resolves any other class. Every operation except getDataBaseType and isOracleType
 * rethrows a Spring DataAccessException as DaoException. delete, deleteAll, save, saveOrUpdate and
 * update also log that error at error level.
 */
package com.ralsarex.toptea.sysmgr.common;

import com.ralsarex.toptea.exception.DaoException;

import java.io.Serializable;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.type.Type;
import net.sf.hibernate.type.TypeFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.HibernateCallback;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * <p>
 * DAO基类,用于继承.
 */
public class BaseHibernateDao extends HibernateDaoSupport implements
		IBaseHibernateDao {
	/**
	 * Matched case-sensitively, so a condition written with lowercase "order by" ends up inside
	 * the WHERE parentheses.
	 */
	private static final String ORDER_BY = "ORDER BY";

	/**
	 * Compared exactly, case included, with the JDBC product name in isOracleType.
	 */
	static final String ORACLE_TYPE = "Oracle";

	/**
	 * Keys are matched by exact class, so a subclass of a listed class is resolved through
	 * TypeFactory instead.
	 */
	private Map class2Type = new HashMap();

	/**
	 * Built from getClass(), so entries carry the name of the concrete DAO subclass.
	 */
	Log log = LogFactory.getLog(getClass());

	/**
	 * 默认构造子
	 */
	public BaseHibernateDao() {
		// class2Type must be filled before any query method derives parameter types from it.
		init();
	}

	public Object aggregate(final Class clazz, final String aggregateString,
			final String queryString) {
		// Example: aggregateString "count(*)" and query "entity.age > 18" give "SELECT count(*)
		// FROM <class> AS entity WHERE(entity.age > 18)"; only the first row of the result is
		// returned.
		final String hql = generateHql(clazz, aggregateString, queryString);

		List result = null;
		try {
			result = this.getHibernateTemplate().find(hql);
		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to find entities with [hql = {"
						+ hql + "}]", e);
			}
			throw new DaoException("无法完成相应的统计功能" + hql, e);
		}

		if (result != null) {
			return result.get(0);
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public Object aggregate(final Class clazz, final String aggregateString,
			final String queryString, final Object[] values, final Class[] clazzs) {
		final String hql = generateHql(clazz, aggregateString, queryString);
		List result = null;
		// Null clazzs yield null types; otherwise values bind positionally to the ? markers with
		// the type at the same index.
		final Type[] types = getHibernateType(clazzs);
		try {
			result = this.getHibernateTemplate().find(hql, values, types);

		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to find entities with [hql = "
						+ hql + " ]", e);
			}
			throw new DaoException("无法完成相应的统计功能" + hql, e);
		}

		if (result != null) {
			return result.get(0);
		}

		return null;
	}

	public void delete(final Object entity) {
		try {
			this.getHibernateTemplate().delete(entity);
		} catch (final DataAccessException e) {
			this.log.error("Unable to delete entity " + entity.toString(), e);
			throw new DaoException("无法删除对象", e);
		}
	}

	@SuppressWarnings("unchecked")
	public void deleteAll(final Class clazz) {
		try {
			// Every entity of the class is loaded into the session first and then removed in one
			// deleteAll call.
			final List result = loadAll(clazz);

			if (result.isEmpty() || result == null) {
				return;
			}
			this.getHibernateTemplate().deleteAll(result);
		} catch (final DataAccessException e) {
			this.log.error("Unable to delete all entities of [class = "
					+ clazz + "]", e);
			throw new DaoException("无法删除该实体类的所有对象", e);
		}
	}

	/**
	 * Detaches the object from the session cache, so later changes to it are not flushed to the
	 * database.
	 */
	public void evict(final Object object) {
		try {
			this.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(final Session session)
						throws HibernateException {
					session.evict(object);
					return null;
				}
			});
		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to evict entity" + object.toString(), e);
			}
			throw new DaoException("无法清除该对象缓存", e);
		}
	}

	public List find(final Class clazz, final String query) {
		// query may be a condition on entity, an ORDER BY clause alone, or both; null or blank
		// returns every object of the class.
		final String hql = generateHql(clazz, query);

		List result = null;
		try {
			result = this.getHibernateTemplate().find(hql);
		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to find entities with [hql = {"
						+ hql + "}]", e);
			}
			throw new DaoException("无法查找到符合条件的对象" + hql, e);
		}

		return result;
	}

	public List find(final Class clazz, final String query,
			final Object[] values, final Class[] clazzs) {
		final String hql = generateHql(clazz, query);
		List result = null;
		final Type[] types = getHibernateType(clazzs);
		try {
			result = this.getHibernateTemplate().find(hql, values, types);

		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to find entities with [hql = "
						+ hql + " ]", e);
			}
			throw new DaoException("无法找到符合条件的对象", e);
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public List find(final Class clazz, final String query,
			final Object[] values, final Class[] clazzs, final int begin,
			final int count) {
		// begin is the zero-based index of the first row and count the maximum number of rows;
		// values and clazzs must have equal lengths when both are given.
		if (values != null && clazzs != null) {
			if (values.length != clazzs.length) {
				throw new IllegalArgumentException("查询的参数值个数应该与参数类型个数一致");
			}
		}

		final Type[] types = getHibernateType(clazzs);
		final String hql = generateHql(clazz, query);
		try {
			return this.getHibernateTemplate().executeFind(
					new HibernateCallback() {
						public Object doInHibernate(final Session session)
								throws HibernateException, SQLException {
							final Query queryObject = session.createQuery(hql);
							// Parameters are bound only when both values and types exist; index i
							// fills the i-th ? marker.
							if (values != null && types != null) {
								for (int i = 0; i < values.length; i++) {
									final Object value = values[i];
									queryObject.setParameter(i, value, types[i]);
								}
							}
							queryObject.setFirstResult(begin);
							queryObject.setMaxResults(count);
							return queryObject.list();
						}
					});

		} catch (final DataAccessException e) {
			throw new DaoException("无法查找符合条件的对象", e);
		}
	}

	/**
	 * 生成真正可以执行的HQL语句
	 * 
	 * @param clazz
	 *            查询类型
	 * @param queryString
	 *            查询条件
	 */
	private String generateHql(final Class clazz, final String queryString) {
		// Example: "entity.age > ? ORDER BY entity.name" becomes "FROM <class> AS entity
		// WHERE(entity.age > ?) ORDER BY entity.name".
		final StringBuffer sb = new StringBuffer("FROM");
		sb.append(" ");
		sb.append(clazz.getName());
		sb.append(" ");
		sb.append("AS");
		sb.append(" ");
		sb.append("entity");
		if (queryString == null || queryString.trim().equals("")) {
			return sb.toString();
		}
		sb.append(" ");
		// A condition that is only an ORDER BY clause gets no WHERE.
		if (queryString.trim().startsWith(ORDER_BY)) {
			sb.append(queryString.trim());
			return sb.toString();
		}
		sb.append("WHERE(");

		final int i = queryString.indexOf(ORDER_BY);
		if (-1 == i) {
			sb.append(queryString);
			sb.append(")");
		} else {
			// substring(0, i - 1) drops the one character before ORDER BY, which the condition is
			// expected to hold as a separating space.
			sb.append(queryString.substring(0, i - 1));
			sb.append(")");
			sb.append(" ");
			sb.append(queryString.substring(i, queryString.length()));
		}

		return sb.toString();
	}

	/**
	 * 生成真正可以执行的HQL语句
	 * 
	 * @param clazz
	 *            查询类型
	 * @param aggregateString
	 *            聚合函数
	 * @param queryString
	 *            查询条件
	 */
	private String generateHql(final Class clazz,
			final String aggregateString, final String queryString) {
		// The aggregate text goes between SELECT and the FROM clause, so it can name entity
		// fields, for example "max(entity.age)".
		final StringBuffer sb = new StringBuffer("SELECT");
		sb.append(" ");
		sb.append(aggregateString.trim());
		sb.append(" ");
		sb.append(generateHql(clazz, queryString));

		return sb.toString();
	}

	/**
	 * 为传入clazz提供hibernate对应的Type
	 */
	private Type[] getHibernateType(final Class[] clazzs) {
		// Null input gives null types, which the find and aggregate methods pass on to mean
		// untyped or no parameters.
		if (clazzs == null) {
			return null;
		}
		final List list = new ArrayList();
		for (int i = 0; i < clazzs.length; i++) {
			// Classes without a mapping are resolved by Hibernate from the class name, so the result
			// keeps lining up with the values.
			Type type = (Type) this.class2Type.get(clazzs[i]);
			if (type == null) {
				try {
					type = TypeFactory.heuristicType(clazzs[i].getName());
				} catch (final HibernateException e) {
					throw new DaoException("无法识别参数类型" + clazzs[i], e);
				}
			}
			list.add(type);
		}

		// The array has one entry per input class, in the same order as the values it types.
		return (Type[]) list.toArray(new Type[list.size()]);
	}

	/**
	 * 获取真正的数据库类型,如Oracle.
	 */
	public String getDataBaseType() {
		// Reads the product name from the JDBC metadata of the session's connection; a failure
		// here is not wrapped in DaoException.
		final String databaseType = (String) this.getHibernateTemplate()
				.execute(new HibernateCallback() {
					public Object doInHibernate(final Session session)
							throws HibernateException, SQLException {

						return session.connection().getMetaData()
								.getDatabaseProductName();

					}
				});

		return databaseType;
	}

	public void flush() {
		try {
			this.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(final Session session)
						throws HibernateException, SQLException {
					session.flush();
					return null;
				}
			});
		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to flush hibernate session.", e);
			}
			throw new DaoException("无法同步对象", e);
		}
	}

	private void init() {
		this.class2Type.put(String.class, Hibernate.STRING);
		this.class2Type.put(Integer.class, Hibernate.INTEGER);
		this.class2Type.put(Long.class, Hibernate.LONG);
		this.class2Type.put(Double.class, Hibernate.DOUBLE);
		// java.sql.Date maps to DATE while java.util.Date maps to TIMESTAMP, so plain Date values
		// keep their time part.
		this.class2Type.put(Date.class, Hibernate.DATE);
		this.class2Type.put(java.util.Date.class, Hibernate.TIMESTAMP);
		this.class2Type.put(Time.class, Hibernate.TIME);
		this.class2Type.put(Timestamp.class, Hibernate.TIMESTAMP);
	}

	@SuppressWarnings("unchecked")
	public Object load(final Class clazz, final Serializable id) {
		try {
			// Hibernate load may return an uninitialized proxy, so a missing row can surface only
			// when the object is first used.
			return this.getHibernateTemplate().load(clazz, id);
		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to load entity [ class = " + clazz
						+ " ;id = " + id + "]", e);
			}
			throw new DaoException("无法定位该对象", e);
		}
	}

	@SuppressWarnings("unchecked")
	public List load(final Class clazz, final Serializable[] ids) {
		// Example: ids {1, 2} give "entity.id='1' OR entity.id='2'", so ids are compared as string
		// literals. An empty array gives an empty list.
		if (ids.length == 0) {
			return new ArrayList();
		}
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			if (i != 0) {
				buffer.append(" OR ");
			}
			// 转义单引号,防止HQL注入
			buffer.append("entity.id='")
					.append(String.valueOf(ids[i]).replace("'", "''"))
					.append("'");
		}
		// The OR chain goes through find, so it lands inside WHERE( ) as a condition on entity.id.
		return find(clazz, buffer.toString());
	}

	public List loadAll(final Class clazz) {
		try {
			return this.getHibernateTemplate().loadAll(clazz);
		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to load all entities of [class = " + clazz
						+ "]", e);
			}
			throw new DaoException("无法定位" + clazz + "类型的对象", e);

		}
	}

	public void refresh(final Object object) {
		try {
			this.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(final Session session)
						throws HibernateException {
					session.refresh(object);
					return null;
				}
			});
		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to refresh entity" + object.toString(), e);
			}
			throw new DaoException("无法刷新对象", e);
		}
	}

	public void refresh(final Object object, final LockMode lockMode) {
		try {
			this.getHibernateTemplate().execute(new HibernateCallback() {
				public Object doInHibernate(final Session session)
						throws HibernateException, SQLException {
					// Turning off auto-commit keeps the lock taken by this refresh in force after
					// the statement, until the surrounding transaction ends.
					session.connection().setAutoCommit(false);
					session.refresh(object, lockMode);
					return null;
				}
			});
		} catch (final DataAccessException e) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Unable to refresh entity" + object.toString(), e);
			}
			throw new DaoException("无法刷新对象", e);
		}
	}

	public Object save(final Object entity) {
		try {
			// The identifier that HibernateTemplate.save returns is not passed back; the caller
			// gets the same instance it passed in.
			this.getHibernateTemplate().save(entity);
			return entity;
		} catch (final DataAccessException e) {
			this.log.error("Unable to save entity " + entity.toString(), e);
			throw new DaoException("无法保存对象", e);
		}
	}

	public Object saveOrUpdate(final Object entity) {
		try {
			this.getHibernateTemplate().saveOrUpdate(entity);
			return entity;
		} catch (final DataAccessException e) {
			this.log.error("Unable to saveOrUpdate entity " + entity.toString(), e);
			throw new DaoException("无法更新对象", e);
		}
	}

	public Object update(final Object entity) {
		try {
			this.getHibernateTemplate().update(entity);
			return entity;
		} catch (final DataAccessException e) {
			this.log.error("Unable to update entity " + entity.toString(), e);
			throw new DaoException("无法更新对象", e);
		}
	}

	public boolean isOracleType() {
		// Each call queries the connection metadata again.
		String type = this.getDataBaseType();
		if (type.equals(ORACLE_TYPE)) {
			return true;
		}
		return false;
	}

}
