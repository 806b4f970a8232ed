package com.ralsarex.toptea.util;

import com.ralsarex.toptea.exception.CallbackException;

/**
 * 回调接口：逐条处理查询得到的数据.
 */
public interface Callback {

	/**
	 * 处理一条数据
	 * 
	 * @param value
	 *            数据
	 * @return 处理结果
	 * @throws CallbackException
	 *             处理失败时抛出，调用者停止处理
	 */
	public Object call(Object value) throws CallbackException;

}
