package com.ralsarex.toptea.util;

import com.ralsarex.toptea.exception.CallbackException;

/**
 * 逐条处理查询结果的回调
 */
public interface Callback {

	Object call(Object value) throws CallbackException;
}
