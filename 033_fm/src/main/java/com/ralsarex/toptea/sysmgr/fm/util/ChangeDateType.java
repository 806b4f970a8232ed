package com.ralsarex.toptea.sysmgr.fm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式转换
 */
public class ChangeDateType {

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
