package com.ralsarex.toptea.sysmgr.util;

import java.io.Serializable;

/**
 * 过滤器接口。<p>
 * 在某些条件为成立时让其通过，不成立则不让其通过。<p>
 * 
 */
public interface Filter extends Serializable
{

	/**
	 * 判断指定的对象是否满足指定的条件表达式。
	 * 
	 * @param obj
	 *            要判断的对象。
	 * @return 指定的对象是否满足指定的条件表达式。
	 */
	public boolean isPass(Object obj);

	/**
	 * 获取指定数据中通过过滤的对象。
	 * 
	 * @param filter
	 * @param datas
	 *            要过滤的数据。
	 * @return 通过过滤的对象。
	 */
	public Object[] getPass(Object filter, Object[] datas);
}
