/*
 * Declares generic Hibernate data-access operations keyed by entity class. They cover loading by
 * key, querying with a query string plus parameter values and types, aggregates, and entity calls
 * such as save, update, delete, refresh and evict, along with database-type queries.
 */
package com.ralsarex.toptea.sysmgr.common;

import java.io.Serializable;
import java.util.List;

import net.sf.hibernate.LockMode;

public interface IBaseHibernateDao {

	public Object load(final Class typeClass, Serializable keyValue);

	public List load(final Class typeClass, final Serializable[] keyValues);

	public List loadAll(Class typeClass);

	/**
	 * The paged form takes firstResult and maxResults; the overloads below drop paging and then
	 * parameters.
	 */
	public List find(final Class typeClass, String queryString, Object[] values,
			Class[] types, int firstResult, int maxResults);

	public List find(final Class typeClass, String queryString, Object[] values,
			Class[] types);

	public List find(final Class typeClass, String queryString);

	public Object aggregate(final Class typeClass, String aggregateName,
			String queryString, Object[] values, Class[] types);

	public Object aggregate(final Class typeClass, String aggregateName,
			String queryString);

	public void evict(final Object entity);

	public void delete(final Object entity);

	public void deleteAll(final Class typeClass);

	public Object save(final Object entity);

	public void refresh(final Object entity);

	public void refresh(final Object entity, final LockMode entityMode);

	public Object update(final Object entity);

	public Object saveOrUpdate(final Object entity);
	
	public void flush();
	
	public boolean isOracleType();
	
	public String getDataBaseType();

}
