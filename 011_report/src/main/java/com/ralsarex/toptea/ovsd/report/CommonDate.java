/*
 * Converts "yyyy-MM-dd" strings into inclusive begin and end millisecond times in the default time
 * zone, for a day, a Monday-based week, a calendar month, an explicit period, or today so far.
 * getTimePeriod picks the range by its type string and builds it from getBeginTime, getEndTime and
 * getDayOfMonth.
 */
package com.ralsarex.toptea.ovsd.report;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * @ClassName: CommonDate
 * @Description: 统一时间算法
 */
public class CommonDate {

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is only used inside
	 * synchronized (sdf).
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd");

	public static long getBeginTime(String begin) {

		long beginTime = 0;

		// Needs three dash-separated numbers; fewer parts throw ArrayIndexOutOfBoundsException,
		// and non-numeric parts throw NumberFormatException.
		String[] arr = begin.split("-");
		Calendar temp = Calendar.getInstance();
		temp.set(Calendar.YEAR, new Integer(arr[0]).intValue());
		// Calendar months are zero-based, so "03" becomes 2.
		temp.set(Calendar.MONTH, new Integer(arr[1]).intValue() - 1);
		temp.set(Calendar.DATE, new Integer(arr[2]).intValue());
		temp.set(Calendar.HOUR_OF_DAY, 0);
		temp.set(Calendar.MINUTE, 0);
		temp.set(Calendar.SECOND, 0);
		temp.set(Calendar.MILLISECOND, 0);
		beginTime = temp.getTimeInMillis();

		return beginTime;
	}

	public static long getEndTime(String end) {

		long endTime = 0;

		String[] arr = end.split("-");
		Calendar temp = Calendar.getInstance();
		temp.set(Calendar.YEAR, new Integer(arr[0]).intValue());
		temp.set(Calendar.MONTH, new Integer(arr[1]).intValue() - 1);
		temp.set(Calendar.DATE, new Integer(arr[2]).intValue());
		temp.set(Calendar.HOUR_OF_DAY, 23);
		temp.set(Calendar.MINUTE, 59);
		temp.set(Calendar.SECOND, 59);
		temp.set(Calendar.MILLISECOND, 0);
		endTime = temp.getTimeInMillis();

		return endTime;
	}

	public static long[] getDayOfMonth(String tt) {
		String[] arr = tt.split("-");
		// Forcing day 1 gives the same range for any day of the month, though the third part must
		// still be present.
		arr[2] = "1";
		Calendar cc = Calendar.getInstance();
		cc.set(Calendar.YEAR, new Integer(arr[0]).intValue());
		cc.set(Calendar.MONTH, new Integer(arr[1]).intValue() - 1);
		cc.set(Calendar.DATE, new Integer(arr[2]).intValue());
		cc.set(Calendar.HOUR_OF_DAY, 0);
		cc.set(Calendar.MINUTE, 0);
		cc.set(Calendar.SECOND, 0);
		cc.set(Calendar.MILLISECOND, 0);
		long beginTime = cc.getTimeInMillis();

		// advance to the first day of the following month
		if (arr[1].equals("12")) {
			int a = new Integer(arr[0]);
			a = a + 1;
			arr[0] = (new Integer(a)).toString();
			arr[1] = "1";
		} else {
			int a = new Integer(arr[1]);
			a = a + 1;
			arr[1] = (new Integer(a)).toString();
		}

		cc.set(Calendar.YEAR, new Integer(arr[0]).intValue());
		cc.set(Calendar.MONTH, new Integer(arr[1]).intValue() - 1);
		cc.set(Calendar.DATE, new Integer(arr[2]).intValue());
		cc.set(Calendar.HOUR_OF_DAY, 0);
		cc.set(Calendar.MINUTE, 0);
		cc.set(Calendar.SECOND, 0);
		// MILLISECOND is still 0 from the first block, so this is exactly one second before the
		// next month's midnight, the month's last day at 23:59:59.
		long endTime = cc.getTimeInMillis() - 1000;

		return new long[] { beginTime, endTime };
	}

	public static long[] getTimePeriod(String begin, String type, String end) {

		long beginTime = 0;
		long endTime = 0;

		// An empty type ignores begin and end and spans from today's midnight to now.
		if (type.length() < 1) {

			String bb;
			synchronized (sdf) {
				bb = sdf.format(new Date(System.currentTimeMillis()));
			}
			beginTime = CommonDate.getBeginTime(bb);
			endTime = System.currentTimeMillis();

		} else if (type.equals("day")) {

			beginTime = CommonDate.getBeginTime(begin);
			endTime = beginTime + 1000 * 60 * 60 * 24 - 1000;

		} else if (type.equals("week")) {

			beginTime = CommonDate.getBeginTime(begin);
			Calendar temp = Calendar.getInstance();
			temp.setTimeInMillis(beginTime);
			// days since Monday of the same week
			int day = temp.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday becomes 0 and Sunday (-1)
			// becomes 6; Wednesday (4) steps back 2 days.
			day = day - 2;
			if (day < 0) {
				day = 6;
			}
			beginTime = beginTime - (1000 * 60 * 60 * 24 * day);

			endTime = beginTime + 1000 * 60 * 60 * 24 * 7 - 1000;

		} else if (type.equals("month")) {

			return CommonDate.getDayOfMonth(begin);

		} else if (type.equals("period")) {

			beginTime = CommonDate.getBeginTime(begin);
			endTime = CommonDate.getEndTime(end);

		}

		// An unrecognized type returns {0, 0}.
		return new long[] { beginTime, endTime };
	}

}
