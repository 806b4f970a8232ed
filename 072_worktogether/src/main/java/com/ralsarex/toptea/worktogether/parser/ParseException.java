package com.ralsarex.toptea.worktogether.parser;

import com.ralsarex.toptea.exception.BaseException;

/**
 * 从文件中提取文本失败时抛出的异常（运行时异常）
 */
public class ParseException extends BaseException {

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
