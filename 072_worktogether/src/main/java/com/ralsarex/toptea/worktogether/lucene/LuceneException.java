package com.ralsarex.toptea.worktogether.lucene;

import com.ralsarex.toptea.exception.BaseException;

/**
 * lucene索引或搜索失败时抛出的异常（运行时异常）
 */
public class LuceneException extends BaseException {

	public LuceneException(String message) {
		super(message);
	}

	public LuceneException(String message, Throwable cause) {
		super(message, cause);
	}
}
