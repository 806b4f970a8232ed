package com.ralsarex.toptea.sysmgr.fm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 时间文本与毫秒数的转换
 */
public class ChangeDateType {

	/**
	 * 按 pattern 解析时间文本，返回毫秒数
	 */
	public static long parseStrToLong(String str, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(str).getTime();
	}
}
