package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.exception.BaseException;

/**
 * 配置更新异常：对象类型、对象或树节点无法更新时抛出（非受检异常）
 */
public class UpdateException extends BaseException {

	public UpdateException(String message) {
		super(message);
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	public UpdateException(Throwable cause) {
		super(cause);
	}

}
