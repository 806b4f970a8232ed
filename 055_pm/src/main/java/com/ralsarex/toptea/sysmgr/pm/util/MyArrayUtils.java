package com.ralsarex.toptea.sysmgr.pm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图表参数的数组转换：时间文本按格式转为时间，数值文本转为 Double
 */
public class MyArrayUtils
{

	public static long[] toTime(String[] values, String pattern) throws ParseException
	{
		long[] times = new long[values.length];
		for (int i = 0; i < values.length; i++)
		{
			times[i] = toDate(values[i], pattern).getTime();
		}
		return times;
	}

	public static Date[] toDate(String[] values, String pattern) throws ParseException
	{
		Date[] dates = new Date[values.length];
		for (int i = 0; i < values.length; i++)
		{
			dates[i] = toDate(values[i], pattern);
		}
		return dates;
	}

	public static Date toDate(String value, String pattern) throws ParseException
	{
		return new SimpleDateFormat(pattern).parse(value);
	}

	public static Object[] toDouble(String[] values)
	{
		Object[] doubles = new Object[values.length];
		for (int i = 0; i < values.length; i++)
		{
			doubles[i] = Double.valueOf(values[i]);
		}
		return doubles;
	}
}
