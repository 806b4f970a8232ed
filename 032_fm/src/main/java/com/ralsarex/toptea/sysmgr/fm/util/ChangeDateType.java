package com.ralsarex.toptea.sysmgr.fm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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

	/**
	 * 将毫秒时间按格式转换为字符串
	 * @param time 毫秒时间
	 * @param pattern 格式，如 yyyy-MM-dd HH:mm:ss
	 * @return 时间字符串
	 */
	public static String parseLongToStr(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
