package com.ralsarex.toptea.sysmgr.fm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式转换。
 */
public class ChangeDateType {

	/**
	 * 毫秒时间按格式（如 yyyy-MM-dd HH:mm:ss）转为文本。
	 */
	public static String parseLongToStr(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
