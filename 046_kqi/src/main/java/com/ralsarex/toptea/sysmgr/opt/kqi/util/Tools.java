/*
 * Evaluates KQI expressions and computes the times at which they are calculated. Each instance
 * holds a Rhino context and top-level scope, set up at construction and reused by
 * calculateSimpleExp to run boolean JavaScript expressions. The static string helpers count and
 * literally replace substrings, and replaceStr puts a value into an expression, turning a
 * date-time prefix into epoch seconds and divisors of zero into one. The static Quartz cron
 * helpers derive fire times and period lengths, and getPreviousTime uses getPeriod(String, long)
 * to step back from the next fire time.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.util;

import com.ralsarex.toptea.sysmgr.opt.kqi.exception.CalculateException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.quartz.CronTrigger;

/**
 * <p>
 * Title: 计算工具类
 * </p>
 */
public class Tools {

	private Context ctx = getContext();
	private ImporterTopLevel itl = new ImporterTopLevel(ctx);

	/**
	 * Reuses the Rhino context already bound to the current thread and enters a new one only when
	 * there is none, so the instance's context belongs to the thread that built it.
	 */
	private Context getContext() {
		Context ctx = Context.getCurrentContext();
		if (ctx == null) {
			ctx = Context.enter();
		}
		return ctx;
	}

	/**
	 * 计算kqi表达式 true 表示正常
	 * 
	 * @param exp
	 * @return
	 * @throws CalculateException
	 */
	public boolean calculateSimpleExp(String exp) throws CalculateException {

		try {
			// The importPackage prefix exposes java.lang classes to the expression. A result that
			// is not a Boolean fails the cast and surfaces as a CalculateException.
			StringBuilder js = new StringBuilder("importPackage(java.lang);\n").append(exp).append(";");
			Object obj = ctx.evaluateString(itl, js.toString(), "", 1, null);
			return (Boolean) obj;
		} catch (Exception e) {
			throw new CalculateException(e);
		}
	}

	/**
	 * 字符串重复出现次数
	 * 
	 * @param expression
	 * @param key
	 * @return
	 */
	public static int repeatCount(String expression, String key) {
		int count = 0;
		// Matches do not overlap because the search resumes after each match, so
		// repeatCount("aaa", "aa") returns 1.
		int p = expression.indexOf(key);
		for (; p > -1;) {
			count++;
			p += key.length();
			p = expression.indexOf(key, p);
		}
		return count;
	}

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNull(String str) {
		return str == null || str.trim().length() < 1;
	}

	/**
	 * 计算表达式的替换第一个匹配成功的值; 前缀若为日期时间则转换为秒数, 并把除数 0 改为 1
	 * 
	 * @param source
	 * @param regex
	 * @param replacement
	 * @return
	 */
	public static String replaceStr(String source, String regex, String replacement) {
		// regex must occur in source. If it does not, p is -1 and substring throws
		// StringIndexOutOfBoundsException.
		int p = source.indexOf(regex);
		String firstValue = source.substring(0, p);
		String secondValue = replacement;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Only a prefix containing both '-' and ':' is parsed as a date-time. If parsing fails,
		// the prefix is kept unchanged.
		if (firstValue.indexOf("-") != -1 && firstValue.indexOf(":") != -1) {
			try {
				Date d = sdf.parse(source.substring(0, p));
				firstValue = String.valueOf(d.getTime() / 1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		String str = firstValue + secondValue + source.substring(p + regex.length());

		// Scans the whole rebuilt expression, not just the replaced part. For example, "x/(0)"
		// becomes "x/(1)" and "(y/0)" becomes "(y/1)".
		if (str.indexOf("/(0.0)") != -1 || str.indexOf("/(0)") != -1) {
			str = replaceAllStr(replaceAllStr(str, "/(0.0)", "/(1.0)"), "/(0)", "/(1)");
		}
		if (str.indexOf("/0.0)") != -1 || str.indexOf("/0)") != -1) {
			str = replaceAllStr(replaceAllStr(str, "/0.0)", "/1.0)"), "/0)", "/1)");
		}
		return str;

	}

	/**
	 * 
	 * 替换 source 中所有出现的子字符串 regex(按字面匹配)，使用replacement替换
	 * 
	 * @param source
	 * @param regex
	 * @param replacement
	 * @return
	 */
	public static String replaceAllStr(String source, String regex, String replacement) {
		int p = source.indexOf(regex);
		String str = source;
		for (; p > -1;) {
			// Each pass searches again from the start of the updated string.
			str = str.substring(0, p) + replacement + str.substring(p + regex.length());
			p = str.indexOf(regex);
		}
		return str;
	}

	/**
	 * 取得下一执行时间
	 * 
	 * @param time
	 * @param periodExpr
	 * @return
	 * @throws ParseException
	 */
	public static long getNextTime(long time, String periodExpr) throws ParseException {
		CronTrigger ct = new CronTrigger();
		ct.setCronExpression(periodExpr);
		ct.setStartTime(new Date(time));
		// The cron must still fire after time; otherwise getFireTimeAfter returns null and getTime
		// throws.
		return ct.getFireTimeAfter(new Date(time)).getTime();
	}

	/**
	 * 根据计算表达式取得时间段内的计算时刻列表(最多取最后10条)
	 * 
	 * @param startTime
	 * @param endTime
	 * @param periodExpr
	 * @return
	 * @throws ParseException
	 */
	public static long[] getTimes(long startTime, long endTime, String periodExpr) throws ParseException {
		CronTrigger ct = new CronTrigger();
		ct.setCronExpression(periodExpr);
		List<Date> l = new ArrayList<Date>();
		long time = startTime;
		ct.setStartTime(new Date(time));
		// Collects the fire times that are strictly after startTime and strictly before endTime.
		for (;;) {
			Date d = ct.getFireTimeAfter(new Date(time));
			if (d == null || d.getTime() >= endTime) {
				break;
			}
			l.add(d);
			time = d.getTime();
		}
		long[] times = new long[l.size()];
		long[] newTimes = new long[10];
		long[] times1 = null;
		int j = 0;
		// Keeps only the latest ten. With 13 fire times, j is 3, and indices 3 to 12 fill newTimes
		// 0 to 9.
		if (times.length > 10) {
			j = times.length - 10;
		}
		for (int i = j; i < times.length; i++) {
			newTimes[i - j] = l.get(i).getTime();
		}
		// With ten or fewer, the filled prefix of newTimes is copied into an array of exact
		// length, so an empty range returns an empty array.
		if (times.length <= 10) {
			times1 = new long[times.length];
			for (int x = 0; x < times.length; x++) {
				times1[x] = newTimes[x];
			}
			return times1;
		} else {
			return newTimes;
		}

	}

	/**
	 * 计算周期间隔
	 * 
	 * @param periodExpr
	 * @param time
	 * @return
	 * @throws ParseException
	 */
	public static long getPeriod(String periodExpr, long time) throws ParseException {
		CronTrigger ct = new CronTrigger();
		ct.setCronExpression(periodExpr);
		long first = time;
		ct.setStartTime(new Date(first));
		Date d = ct.getFireTimeAfter(new Date(first));
		// The period is the gap between the first two fire times after time. For an hourly cron
		// this is 3600000 ms.
		Date next = d == null ? null : ct.getFireTimeAfter(d);
		if (next == null) {
			throw new ParseException("周期" + periodExpr + "已不再触发", 0);
		}
		return next.getTime() - d.getTime();
	}

	/**
	 * 计算周期间隔(取间隔的最大值)
	 * 
	 * @param periodExpr
	 * @return
	 * @throws Exception
	 */
	public static long getPeriod(String periodExpr) throws Exception {
		long result = 0;
		CronTrigger ct = new CronTrigger();
		try {
			ct.setCronExpression(periodExpr);
			long nowTime = System.currentTimeMillis();
			ct.setStartTime(new Date(nowTime));
			long x = 0;
			List timeslice = new ArrayList();
			// Samples five consecutive gaps, starting from the first fire time after now, and
			// returns the largest one, so irregular schedules report their longest sampled
			// interval.
			for (int i = 0; i < 5; i++) {
				if (i == 0) {
					x = nowTime;
				}
				x = ct.getFireTimeAfter(new Date(x)).getTime();
				timeslice.add(new Long(ct.getFireTimeAfter(new Date(x)).getTime() - x));
			}
			result = (Long) Collections.max(timeslice);
		} catch (Exception ex) {
			throw ex;
		}
		return result;
	}

	/**
	 * 根据计算表达式获取指定时间的前两个时间点
	 * 
	 * @param periodExpr
	 *            计算表达式
	 * @param time
	 *            指定时间
	 * @return 时间点数组
	 * @throws ParseException
	 *             日期转换异常
	 */
	public static long[] getPreviousTime(String periodExpr, long time) throws ParseException {
		CronTrigger ct = new CronTrigger();
		ct.setCronExpression(periodExpr);
		long period = getPeriod(periodExpr, time);
		ct.setStartTime(new Date(time));
		long next = ct.getFireTimeAfter(new Date(time)).getTime();
		// Assumes evenly spaced firing. For example, if next is T and period is 60000, the result
		// is {T-120000, T-60000}.
		return new long[] { next - 2 * period, next - period };
	}
}
