/*
 * Parses a schedule expression of five or six whitespace-separated fields (month, day of month,
 * hour, minute, second and an optional day of week) and tests Date values against it. Each field
 * becomes a sorted integer set, with a list of day ranges that depend on month length and optional
 * colon ranges that span adjacent fields. buildExpression must run before any matching; the String
 * constructor and setExpression both call it. It resets all shared state, parses each
 * comma-separated piece with storeValue, storeRangeValues or storeCombineValues, then lets
 * checkCombineValue turn a colon range with no combined neighbour back into a plain range.
 * isSatisfiedBy first checks every field on its own with checkField and, if that fails, asks
 * checkCombineFields to test the combined fields as one continuous span; the other public methods
 * render the parsed state as a summary or a Chinese description.
 */
package com.ralsarex.toptea.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * <p>
 * Title: 时间表达式的描述。由空白分隔的5或6个字段组成：月 日 时 分 秒 [星期]。
 * <p>
 * 每个字段可用','分隔多个子表达式，支持 *、-、/、: 以及日(星期)字段中的 L、W。
 * 
 */

public class TimeExpression
{

	/* 表达式的字符串表示 */
	private String expression;

	/* 时间表达式的各字段的Set结构 */
	private Set monthSet;

	/**
	 * Holds days 1-31 plus codes: 32 for the last day, 31+N for the N-th day from the end (so '3L'
	 * is 34), 98 for the last weekday and 99 for every day.
	 */
	private Set dayOfMonthSet;

	/**
	 * Hour, minute and second sets hold plain values clamped to their field bounds, or 99 when the
	 * field is '*'.
	 */
	private Set hourSet;

	private Set minuteSet;

	private Set secondSet;

	/**
	 * Monday is 1 and Sunday 7; a code 7+N means the last weekday N of the month, so '5L' is 12,
	 * the last Friday.
	 */
	private Set dayOfWeekSet;

	/**
	 * Each entry is an Integer[3] of {from, to, step} in day-of-month codes; from and to may be 98
	 * or above 31, so they are resolved against the real month only at match time.
	 */
	private ArrayList daysRangeOfMonth;

	/* 标记每一个合成字段是否在使用，0表示不在使用，1表示在使用 */
	private int[] useCombineExp;

	/* 保存每一个合成字段的上下界，只在相应的useCombineExp为1的情况下有效 */
	private int[][] combineRange;

	/**
	 * Field indexes, in the order the fields appear in the expression; they index useCombineExp
	 * and combineRange and pick the branch in checkField, storeIntValue and the bound helpers.
	 */
	protected final static int MONTH = 0;

	protected final static int DAY_OF_MONTH = 1;

	protected final static int HOUR = 2;

	protected final static int MINUTE = 3;

	protected final static int SECOND = 4;

	protected final static int DAY_OF_WEEK = 5;

	/**
	 * Marker for '*'; it is above every real field value and every 'L' code (at most 62), so it
	 * never collides with them.
	 */
	protected final static int ALL_SPEC = 99;

	/**
	 * Marker for 'W' in the day field, meaning the last Monday-to-Friday day of the month as given
	 * by getLastWeekdayOfMonth.
	 */
	protected final static int LAST_WEEK_DAY = 98;

	/**
	 * Default constructor
	 */
	public TimeExpression()
	{
	}

	/**
	 * 用时间表达式生成构造器
	 * 
	 * @param expression
	 * @throws ParseException
	 */
	public TimeExpression(String expression) throws ParseException
	{
		// Upper-casing lets 'l' and 'w' be read as 'L' and 'W'; buildExpression repeats it for the
		// setter path.
		this.expression = expression.toUpperCase();
		buildExpression();
	}

	/**
	 * 自动生成各个部分set
	 * 
	 * @throws ParseException
	 */
	public void buildExpression() throws ParseException
	{
		try
		{
			// Every build starts from fresh containers, so a rebuild through setExpression drops
			// values from the previous expression.
			monthSet = new TreeSet();
			dayOfMonthSet = new TreeSet();
			hourSet = new TreeSet();
			minuteSet = new TreeSet();
			secondSet = new TreeSet();
			// Left null until storeIntValue puts in a first weekday; checkField reads null with no
			// combined weekday as no weekday limit.
			dayOfWeekSet = null;
			daysRangeOfMonth = new ArrayList();

			// All six flags start at 0; storeCombineValues raises a flag and checkCombineValue may
			// lower it again.
			useCombineExp = new int[6];
			combineRange = new int[6][2];
			for (int i = 0; i < useCombineExp.length; i++)
			{
				useCombineExp[i] = 0;
			}

			expression = expression.trim().toUpperCase();
			String[] arrayExps = expression.split("\\s+");
			// Only five or six fields are accepted; the error offset here is the expression
			// length.
			if (arrayExps.length < 5 || arrayExps.length > 6)
			{ throw new ParseException("Illegal expression format.", expression.length()); }
			for (int part = 0; part < arrayExps.length; part++)
			{

				// Pieces of one field add to the same set, so '1,5-7' in the hour field yields 1,
				// 5, 6 and 7.
				String[] exps = arrayExps[part].trim().split(",");

				/*
				 * 每个部分的表达式由','分隔成多个子表达式，逐个分析
				 */
				for (int j = 0; j < exps.length; j++)
				{
					// Empty pieces from doubled or trailing commas are skipped; a field of only
					// commas leaves its set empty, and that field then never matches through
					// checkField.
					if (exps[j].trim().equals(""))
					{
						continue;
					}
					// 用于步长，每步多少。
					String[] steps = exps[j].split("/");
					// Branch order decides meaning: '/' first, then '-', then ':', then a single
					// value, so '1-10/3' is a stepped range and a ':' piece is combined only when
					// it has no '/' or '-'.
					if (steps.length > 2)
					{ throw new ParseException("invalid format when use operator '/'", part); }

					if (steps.length == 2)
					{
						if (steps[0].indexOf(":") != -1)
						{ throw new ParseException("':' can not used with '/'", part); }

						int step = Integer.parseInt(steps[1]);
						// A step below 1 is refused because storeRangeValues advances its loop by
						// the step and would not finish at 0.
						if (step < 1)
						{ throw new ParseException("invalid step when use operator '/'", part); }
						// The part before '/' may be '*', a start value or a range; '5/15' in the
						// minute field stores 5, 20, 35 and 50.
						storeRangeValues(part, steps[0], step);
					} else if (exps[j].indexOf("-") != -1)
					{
						storeRangeValues(part, exps[j], 1);
					} else if (exps[j].indexOf(":") != -1)
					{
						storeCombineValues(part, exps[j]);
					} else
					{
						storeValue(part, exps[j]);
					}
				}
			}
			// Runs after every field is read, because whether a colon range stays combined depends
			// on its neighbouring fields.
			checkCombineValue();
		} catch (ParseException pe)
		{
			throw pe;
		} catch (Exception e)
		{
			// Other failures, such as NumberFormatException from a non-numeric token, become a
			// ParseException at offset 0; sets filled before the failure keep their partial
			// contents.
			throw new ParseException("Illegal time expression format (" + e.toString() + ")", 0);
		}
	}

	/**
	 * 检查日期是否符合表达式
	 * 
	 * @param date
	 * @return
	 */
	public boolean isSatisfiedBy(Date date)
	{

		// A null date, or sets never built after the default constructor, gives false rather than
		// an exception.
		if (date == null || monthSet == null || dayOfMonthSet == null || hourSet == null || minuteSet == null || secondSet == null)
		{ return false; }

		// Plain path: each field must accept the date alone; a combined field with no plain values
		// has an empty set, so this fails and checkCombineFields decides.
		if (checkField(MONTH, date) && checkField(DAY_OF_MONTH, date) && checkField(HOUR, date) && checkField(MINUTE, date)
				&& checkField(SECOND, date) && checkField(DAY_OF_WEEK, date))
		{ return true; }

		if (checkCombineFields(date))
		{ return true; }

		return false;
	}

	/**
	 * 检查日期是否符合表达式
	 * 
	 * @return
	 */
	public boolean isSatisfiedByDateString(String dateString)
	{
		// A new formatter per call; text not in the 'yyyy-MM-dd HH:mm:ss' form becomes null and so
		// a false result.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try
		{
			date = simpleDateFormat.parse(dateString);
		} catch (ParseException e)
		{
			date = null;
		}

		return isSatisfiedBy(date);
	}

	/**
	 * 检查日期 制定的字段(field)是否合格
	 * 
	 * @param field
	 * @param date
	 * @return
	 */
	private boolean checkField(int field, Date date)
	{
		// Each call re-reads every date part through a Calendar in the default time zone, though
		// only one field is tested.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		// Calendar numbers Sunday 1 and Saturday 7; this remaps to Monday 1 through Sunday 7, the
		// numbering the expression uses.
		if (dayOfWeek == Calendar.SUNDAY) // 从日历得到的星期日的代号是1,我们需要重新修正一下.
		{
			dayOfWeek = 7;
		} else
		{
			dayOfWeek--;
		}
		/* ---------- 查看各个字段是否满足要求 ---------- */
		/* 查看月份 */
		if (field == MONTH && (monthSet.contains(new Integer(ALL_SPEC)) || monthSet.contains(new Integer(month))))
		{ return true; }

		/* 查看日期 */
		if (field == DAY_OF_MONTH)
		{
			if (dayOfMonthSet.contains(new Integer(ALL_SPEC)) || dayOfMonthSet.contains(new Integer(dayOfMonth)))
			{ return true; }

			int lastDayOfMonth = getLastDayOfMonth(year, month);
			int lastWorkdayOfMonth = getLastWeekdayOfMonth(year, month);

			// Tests the from-the-end code for this day: in a 30-day month, day 29 gives 30 + 31 +
			// 1 - 29 = 33, the code for '2L', and day 30 gives 32, the code for 'L'.
			if (dayOfMonthSet.contains(new Integer(lastDayOfMonth + 31 + 1 - dayOfMonth)))
			{ return true; }

			// Code 98 matches only the single day getLastWeekdayOfMonth returns.
			if (dayOfMonth == lastWorkdayOfMonth && dayOfMonthSet.contains(new Integer(LAST_WEEK_DAY)))
			{ return true; }

			for (int i = 0; i < daysRangeOfMonth.size(); i++)
			{
				Integer[] range = (Integer[]) daysRangeOfMonth.get(i);
				int min = range[0].intValue();
				int max = range[1].intValue();
				int step = range[2].intValue();

				// Range ends are resolved for this month: 98 becomes the last weekday, and a code
				// above 31 becomes lastDayOfMonth - (code - 31) + 1, so 33 in a 31-day month gives
				// 30.
				if (min == LAST_WEEK_DAY)
				{
					min = lastWorkdayOfMonth;
				} else if (min > 31)
				{
					min = lastDayOfMonth - (min - 31) + 1;
				}

				if (max == LAST_WEEK_DAY)
				{
					max = lastWorkdayOfMonth;
				} else if (max > 31)
				{
					max = lastDayOfMonth - (max - 31) + 1;
				}
				if (dayOfMonth >= min && dayOfMonth <= max)
				{
					// The step counts from the resolved start, so {1, 32, 7} in a 30-day month
					// accepts 1, 8, 15, 22 and 29.
					if (((dayOfMonth - min) % step) == 0)
					{ return true; }
				}
			}

			return false;
		}
		/* 查看小时 */
		if (field == HOUR && (hourSet.contains(new Integer(ALL_SPEC)) || hourSet.contains(new Integer(hour))))
		{ return true; }
		/* 查看分钟 */
		if (field == MINUTE && (minuteSet.contains(new Integer(ALL_SPEC)) || minuteSet.contains(new Integer(minute))))
		{ return true; }
		/* 查看秒 */
		if (field == SECOND && (secondSet.contains(new Integer(ALL_SPEC)) || secondSet.contains(new Integer(second))))
		{ return true; }
		/* 查看星期 */
		if (field == DAY_OF_WEEK)
		{
			// A weekday field made only of a colon range leaves the set null but flagged, so the
			// plain path rejects and checkCombineFields decides.
			if (dayOfWeekSet == null && useCombineExp[DAY_OF_WEEK] == 1)
			{ return false; }
			if (dayOfWeekSet != null)
			{
				boolean flag = false;
				if (dayOfWeekSet.contains(new Integer(ALL_SPEC)) || dayOfWeekSet.contains(new Integer(dayOfWeek)))
				{ return true; }

				// 检查"最后一个星期几"的取值
				for (Iterator iter = dayOfWeekSet.iterator(); iter.hasNext();)
				{
					int day = ((Integer) iter.next()).intValue();
					// Codes above 7 come from 'NL'; 12 asks whether this date is the last Friday
					// (12 - 7 = 5) of its month.
					if (day > 7)
					{
						int thedayOfThisMonth = getDayOfLastWeekInMonth(year, month, day - 7);
						if (thedayOfThisMonth == dayOfMonth)
						{
							flag = true;
							break;
						}
					}
				}
				return flag;
			}
			// No weekday set and no combined weekday, as in a five-field expression: no weekday
			// limit.
			return true;
		}
		// A plain field whose set lacks the date's value falls through to here.
		return false;
	}

	/**
	 * 检查 合并字段
	 * 
	 * @param date
	 * @return
	 */
	private boolean checkCombineFields(Date date)
	{
		// Turns the combined fields into one number by giving each unit a weight in seconds
		// (weekday 7 days, month 31 days, day 1 day, hour 3600, minute 60) and summing the bounds
		// and the date's parts the same way, so the combined fields behave as one continuous
		// range.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		if (dayOfWeek == Calendar.SUNDAY) // 从日历得到的星期日的代号是1,我们需要重新修正一下.
		{
			dayOfWeek = 7;
		} else
		{
			dayOfWeek--;
		}

		int lastDayOfMonth = getLastDayOfMonth(year, month);
		int lastWorkdayOfMonth = getLastWeekdayOfMonth(year, month);

		/* down 保存时间表达式组合字段的低字段比较参数 */
		int down = 0;
		/* up 保存时间表达式组合字段的高字段比较参数 */
		int up = 0;
		/* realDate 保存实际日期的相应字段 */
		int realDate = 0;
		/* 表示是否还需要继续比较，如果有一个字段不满足，则为0，中断循环 */
		int flag = 1;

		for (int i = 0; i < useCombineExp.length; i++)
		{
			if (useCombineExp[i] == 1)
			{
				int min = combineRange[i][0];
				int max = combineRange[i][1];
				if (i == MONTH)
				{
					// Month '3:5' with day '10:20' gives bounds 3*31+10 = 103 and 5*31+20 = 175
					// days; month 4 day 5 gives 129, so it matches as part of one span from the
					// 10th of month 3 to the 20th of month 5. The largest sum, about 12*31 days in
					// seconds (32,140,800 for the month part), fits in an int.
					down += min * 60 * 60 * 24 * 31;
					up += max * 60 * 60 * 24 * 31;
					realDate += month * 31 * 60 * 60 * 24;
				} else if (i == DAY_OF_MONTH)
				{
					// Day bounds may still hold 'L' or 'W' codes, resolved for this date's month
					// before weighting.
					if (min == LAST_WEEK_DAY)
					{
						min = lastWorkdayOfMonth;
					} else if (min > 31)
					{
						min = lastDayOfMonth - (min - 31) + 1;
					}

					if (max == LAST_WEEK_DAY)
					{
						max = lastWorkdayOfMonth;
					} else if (max > 31)
					{
						max = lastDayOfMonth - (max - 31) + 1;
					}

					down += min * 60 * 60 * 24;
					up += max * 60 * 60 * 24;
					realDate += dayOfMonth * 60 * 60 * 24;
				} else if (i == HOUR)
				{
					down += min * 60 * 60;
					up += max * 60 * 60;
					realDate += hour * 60 * 60;
				} else if (i == MINUTE)
				{
					down += min * 60;
					up += max * 60;
					realDate += minute * 60;
				} else if (i == SECOND)
				{
					down += min;
					up += max;
					realDate += second;
				} else if (i == DAY_OF_WEEK)
				{
					down += min * 60 * 60 * 24 * 7;
					up += max * 60 * 60 * 24 * 7;
					realDate += dayOfWeek * 60 * 60 * 24 * 7;
				}
			}
			// Fields without a flag must still pass their own plain check; one failure stops the
			// loop and gives false.
			if (useCombineExp[i] == 0)
			{
				if (!checkField(i, date))
				{
					flag = 0;
					break;
				}
			}
		}
		// Both bounds are inclusive.
		if ((realDate < down || realDate > up) || flag == 0)
		{ return false; }
		return true;
	}

	/**
	 * 解释字段表达式
	 * 
	 * @param pos
	 * @param s
	 * @param inc
	 * @throws ParseException
	 */
	private void storeRangeValues(int pos, String s, int inc) throws ParseException
	{
		String[] range_diff = s.split("-");
		// No '-': the value, or '*', is a start that runs to the field maximum by the step, which
		// is how a '/' without a range is expanded.
		if (range_diff.length == 1)
		{
			int min;
			/*
			 * 只有起始值（或*）时，从起始值到字段最大值按步长取值
			 */

			if (s.equals("*"))
			{
				min = getMinValueOfField(pos);
			} else
			{
				min = Integer.parseInt(s);
			}

			// A start below the field minimum is raised to it, so '0/2' in the month field starts
			// at 1.
			int floor = getMinValueOfField(pos);
			if (min < floor)
			{
				min = floor;
			}
			floor = getMaxValueOfField(pos);
			for (int i = min; i <= floor; i += inc)
			{
				storeIntValue(pos, i);
			}

		} else if (range_diff.length == 2)
		{
			String min = range_diff[0];
			String max = range_diff[1];
			// An 'L' or 'W' end keeps the range unexpanded in daysRangeOfMonth because its end
			// depends on the month; parseLastDays refuses these letters outside the day fields and
			// 'W' in the weekday field.
			if (min.indexOf("L") != -1 || max.indexOf("L") != -1 || min.indexOf("W") != -1 || max.indexOf("W") != -1)
			{
				if (pos == DAY_OF_WEEK && (min.indexOf("L") != -1 || max.indexOf("L") != -1))
				{ throw new ParseException("'L' can not used with '-' in day_of_week field ", pos); }
				int minOfDayRange = parseLastDays(pos, min);
				int magOfDayRange = parseLastDays(pos, max);
				Integer[] range =
				{ new Integer(minOfDayRange), new Integer(magOfDayRange), new Integer(inc) };
				daysRangeOfMonth.add(range);

			} else
			{
				// Plain numeric range: both ends are clamped to the field bounds, so '20-30' in
				// the hour field stores 20 to 23; a start above the end stores nothing.
				int theMin = Integer.parseInt(min);
				int theMax = Integer.parseInt(max);
				int floor = getMinValueOfField(pos);
				int ceil = getMaxValueOfField(pos);
				if (theMax > ceil)
				{
					theMax = ceil;
				}
				if (theMin < floor)
				{
					theMin = floor;
				}
				for (int i = theMin; i <= theMax; i += inc)
				{
					storeIntValue(pos, i);
				}
			}
		} else
		{
			// More than one '-', as in '1-2-3', ends here.
			throw new ParseException("invalid format when use '-'", pos);
		}
	}

	/**
	 * 解释范围表达式
	 * 
	 * @param pos
	 * @param s
	 * @throws ParseException
	 */
	private void storeCombineValues(int pos, String s) throws ParseException
	{
		int min, max;
		// Only the first colon range of a field becomes its combined range; a later one, as in
		// '1:3,5:7', is stored as a plain range with ':' read as '-'.
		if (useCombineExp[pos] == 1)
		{
			// 包含多个组合的情况
			storeRangeValues(pos, s.replace(':', '-'), 1);
		} else
		{
			// 第一次读表达式，做记录
			String[] range_diff = s.split(":");
			if (range_diff.length == 2)
			{
				String t1 = range_diff[0];
				String t2 = range_diff[1];

				// 'L' and 'W' ends are kept as codes ('L' is 32, 'W' is 98) and resolved per month
				// in checkCombineFields.
				if (t1.indexOf("L") != -1 || t2.indexOf("L") != -1 || t1.indexOf("W") != -1 || t2.indexOf("W") != -1)
				{
					if (pos == DAY_OF_WEEK && (t1.indexOf("L") != -1 || t2.indexOf("L") != -1))
					{ throw new ParseException("'L' can not used with ':' in day_of_week field ", pos); }
					min = parseLastDays(pos, t1);
					max = parseLastDays(pos, t2);

				} else
				{
					int min_t = Integer.parseInt(t1);
					int max_t = Integer.parseInt(t2);
					int floor = getMinValueOfField(pos);
					int ceil = getMaxValueOfField(pos);
					// Numbers are clamped to the field bounds; the start is not compared with the
					// end.
					if (min_t < floor)
					{
						min_t = floor;
					}
					if (max_t > ceil)
					{
						max = ceil;
					} else
					{
						max = max_t;
					}
					min = min_t;
				}

				combineRange[pos][0] = min;
				combineRange[pos][1] = max;
				useCombineExp[pos] = 1;
			} else
			{
				throw new ParseException("invalid format when use '-'", pos);
			}
		}// end of if
	}

	/**
	 * 保存单个值（数字、*、L、W）
	 * 
	 * @param pos
	 * @param s
	 * @throws ParseException
	 */
	private void storeValue(int pos, String s) throws ParseException
	{
		int t = 0;
		if (s.equals("*"))
		{
			storeIntValue(pos, ALL_SPEC);
		} else
		{
			// 'W', or any token with 'L', is encoded by parseLastDays: 'L' in the day field stores
			// 32, '5L' in the weekday field stores 12.
			if (s.equals("W") || s.indexOf("L") != -1)
			{
				storeIntValue(pos, parseLastDays(pos, s));
			} else
			{
				t = Integer.parseInt(s);
				// Out-of-range numbers are dropped without error, so '25' in the hour field adds
				// nothing and may leave the set empty.
				if (t > getMaxValueOfField(pos) || t < getMinValueOfField(pos))
				{
					/* 超出字段范围的值忽略 */
					return;
				} else
				{
					storeIntValue(pos, t);
				}
			}
		}
	}

	/**
	 * Routes a value to the set of field pos; an unknown pos stores nothing. The weekday set is
	 * created on first use, so it is non-null only once the sixth field stores something.
	 */
	private void storeIntValue(int pos, int value)
	{
		switch (pos)
		{
		case MONTH:
			monthSet.add(new Integer(value));
			break;
		case DAY_OF_MONTH:
			dayOfMonthSet.add(new Integer(value));
			break;
		case HOUR:
			hourSet.add(new Integer(value));
			break;
		case MINUTE:
			minuteSet.add(new Integer(value));
			break;
		case SECOND:
			secondSet.add(new Integer(value));
			break;
		case DAY_OF_WEEK:
			if (dayOfWeekSet == null)
			{
				dayOfWeekSet = new TreeSet();
			}
			dayOfWeekSet.add(new Integer(value));
			break;
		}
	}

	/**
	 * 解析日(星期)字段中含L、W的值
	 * 
	 * @param pos
	 * @param s
	 */
	private int parseLastDays(int pos, String s) throws ParseException
	{
		int ceil;
		if (pos != DAY_OF_MONTH && pos != DAY_OF_WEEK)
		{ throw new ParseException("'L' only can be used in day_of_month(week) field ", pos); }
		// Tokens are encoded against ceil, 31 for days and 7 for weekdays: plain numbers are
		// clamped to 1..ceil with 0 becoming 1, 'L' is ceil + 1, 'NL' is ceil + N with N held to
		// 1..ceil, and 'W' is 98.
		ceil = pos == DAY_OF_MONTH ? 31 : 7;

		if (s.equals("W"))
		{
			if (pos == DAY_OF_MONTH)
			{
				return LAST_WEEK_DAY;
			} else
			{
				throw new ParseException("'W' only can be used in day_of_month field ", pos);
			}
		}

		if (s.indexOf("L") == -1)
		{
			int day = Integer.parseInt(s);
			if (day == 0)
			{
				return 1;
			} else if (day > ceil)
			{
				return ceil;
			} else
			{
				return day;
			}
		}

		int pos_L = s.indexOf("L");
		if (pos_L == 0 && s.length() == 1)
		{
			// 'L' alone is one past ceil: 32 for the last day, or 8 for weekdays, which checkField
			// reads as the last Monday.
			return ceil + 1;
		} else if (pos_L == 0)
		{
			// Tokens that start with 'L' and go on, such as 'L2', are refused.
			throw new ParseException("invalid format when use 'L' ", pos);
		} else
		{
			// Digits before the 'L' are parsed; text after it is dropped by substring, and
			// non-digits fail parseInt.
			int days_before_last_week = Integer.parseInt(s.substring(0, pos_L));
			if (days_before_last_week > ceil)
			{
				// Counts past ceil are capped, so '40L' in the day field gives 62.
				return ceil + ceil;
			} else if (days_before_last_week < 1)
			{
				return ceil + 1;
			} else
			{
				return days_before_last_week + ceil;
			}
		}
	}

	/**
	 * Checks colon use, then demotes each colon range with no combined neighbour: month needs a
	 * combined day, day needs month or hour, hour needs day, weekday or minute, minute needs hour
	 * or second, second needs minute, and weekday needs hour. A demoted field gets its range
	 * stored as plain values, bounds reset to the full field range and flag cleared, so '1:3'
	 * alone in the month field just means months 1 to 3.
	 */
	private void checkCombineValue() throws ParseException
	{
		// A weekday colon range may not sit beside a month or day colon range.
		if (useCombineExp[MONTH] == 1 && useCombineExp[DAY_OF_WEEK] == 1)
		{ throw new ParseException("Can not use ':' in both field DAY_OF_WEEK and MONTH", 0); }

		if (useCombineExp[DAY_OF_MONTH] == 1 && useCombineExp[DAY_OF_WEEK] == 1)
		{ throw new ParseException("Can not use ':' in both field DAY_OF_MONTH(WEEK)", 0); }

		/*
		 * 对合并字段的重写
		 */
		for (int i = 0; i < useCombineExp.length; i++)
		{
			if (useCombineExp[i] == 1)
			{
				int min = combineRange[i][0];
				int max = combineRange[i][1];
				if (i == MONTH && useCombineExp[DAY_OF_MONTH] == 0)
				{
					storeRangeValues(MONTH, min + "-" + max, 1);
					combineRange[MONTH][0] = 1;
					combineRange[MONTH][1] = 12;
					useCombineExp[MONTH] = 0;
				} else if (i == DAY_OF_MONTH && useCombineExp[MONTH] == 0 && useCombineExp[HOUR] == 0)
				{
					// Day bounds holding 'L' or 'W' codes go to daysRangeOfMonth, because
					// storeRangeValues would clamp 32 down to 31 and lose the last-day meaning.
					if (min > 31 || max > 31)
					{
						daysRangeOfMonth.add(new Integer[] { new Integer(min), new Integer(max), new Integer(1) });
					} else
					{
						storeRangeValues(DAY_OF_MONTH, min + "-" + max, 1);
					}
					combineRange[DAY_OF_MONTH][0] = 1;
					combineRange[DAY_OF_MONTH][1] = 31;
					useCombineExp[DAY_OF_MONTH] = 0;
				} else if (i == HOUR && useCombineExp[DAY_OF_MONTH] == 0 && useCombineExp[DAY_OF_WEEK] == 0
						&& useCombineExp[MINUTE] == 0)
				{
					storeRangeValues(HOUR, min + "-" + max, 1);
					combineRange[HOUR][0] = 0;
					combineRange[HOUR][1] = 23;
					useCombineExp[HOUR] = 0;
				} else if (i == MINUTE && useCombineExp[HOUR] == 0 && useCombineExp[SECOND] == 0)
				{
					storeRangeValues(MINUTE, min + "-" + max, 1);
					combineRange[MINUTE][0] = 0;
					combineRange[MINUTE][1] = 59;
					useCombineExp[MINUTE] = 0;
				} else if (i == SECOND && useCombineExp[MINUTE] == 0)
				{
					storeRangeValues(SECOND, min + "-" + max, 1);
					combineRange[SECOND][0] = 0;
					combineRange[SECOND][1] = 59;
					useCombineExp[SECOND] = 0;
				} else if (i == DAY_OF_WEEK && useCombineExp[HOUR] == 0)
				{
					storeRangeValues(DAY_OF_WEEK, min + "-" + max, 1);
					combineRange[DAY_OF_WEEK][0] = 1;
					combineRange[DAY_OF_WEEK][1] = 7;
					useCombineExp[DAY_OF_WEEK] = 0;
				}
			}
		}
	}

	/**
	 * 取字段的最大值
	 * 
	 * @return
	 */
	private int getMaxValueOfField(int pos)
	{
		// Upper bound of each field; an unknown index gets 59.
		int ceil = 59;
		switch (pos)
		{
		case MONTH:
			ceil = 12;
			break;
		case DAY_OF_MONTH:
			ceil = 31;
			break;
		case HOUR:
			ceil = 23;
			break;
		case MINUTE:
			ceil = 59;
			break;
		case SECOND:
			ceil = 59;
			break;
		case DAY_OF_WEEK:
			ceil = 7;
			break;
		}
		return ceil;
	}

	/**
	 * Lower bound: 1 for month and both day fields, 0 for the time fields and any other index.
	 */
	private int getMinValueOfField(int pos)
	{
		switch (pos)
		{
		case MONTH:
		case DAY_OF_MONTH:
		case DAY_OF_WEEK:
			return 1;
		case HOUR:
		case MINUTE:
		case SECOND:
		default:
			return 0;
		}
	}

	/**
	 * Gregorian rule: a year divisible by 4 is leap unless divisible by 100 and not by 400.
	 */
	private boolean isLeapYear(int year)
	{
		return ((year % 4) == 0 && ((year % 100) != 0)) || ((year % 400) == 0);
	}

	/**
	 * Month is 1-based here; in the matching methods it comes from Calendar.MONTH + 1, so it is
	 * always 1 to 12 there, and other values throw IllegalArgumentException.
	 */
	private int getLastDayOfMonth(int year, int month)
	{
		switch (month)
		{
		case 1:
			return 31;
		case 2:
			return (isLeapYear(year)) ? 29 : 28;
		case 3:
			return 31;
		case 4:
			return 30;
		case 5:
			return 31;
		case 6:
			return 30;
		case 7:
			return 31;
		case 8:
			return 31;
		case 9:
			return 30;
		case 10:
			return 31;
		case 11:
			return 30;
		case 12:
			return 31;
		default:
			throw new IllegalArgumentException("Illegal month number: " + month);
		}
	}

	/**
	 * 取当月的最后一个星期几
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param WeekInDay
	 *            1为星期一，7为星期日
	 * @return 为当月第几天
	 */
	public int getDayOfLastWeekInMonth(int year, int month, int WeekInDay)
	{
		// Steps back from the month's last day to the wanted weekday (Monday 1): if the month ends
		// on Wednesday the 31st, Friday gives 31 - (3 + 7 - 5) = 26 and Monday gives 31 - (3 - 1)
		// = 29.
		Calendar calendar = Calendar.getInstance();

		int lastdayofmonth = getLastDayOfMonth(year, month);
		// Calendar months are 0-based; only the date is set, and the time fields left from
		// getInstance do not change the weekday read back.
		calendar.set(year, month - 1, lastdayofmonth);
		int lastdayofmonthOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		if (lastdayofmonthOfWeek == Calendar.SUNDAY) // 星期日修正为7
		{
			lastdayofmonthOfWeek = 7;
		} else
		{
			lastdayofmonthOfWeek--;
		}

		if (!(WeekInDay > lastdayofmonthOfWeek))
		{ return lastdayofmonth - (lastdayofmonthOfWeek - WeekInDay); }
		return lastdayofmonth - (lastdayofmonthOfWeek + 7 - WeekInDay);

	}

	/** 取得最后一个有效的工作日 **/
	public int getLastWeekdayOfMonth(int year, int month)
	{
		// Moves a month end that falls on a weekend back to Friday: Sunday minus 2, Saturday minus
		// 1; otherwise the last day itself.
		Calendar calendar = Calendar.getInstance();

		int lastdayofmonth = getLastDayOfMonth(year, month);
		calendar.set(year, month - 1, lastdayofmonth);
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		// 1为星期日，7为星期六
		if (weekday == Calendar.SUNDAY)
			return lastdayofmonth - 2;
		if (weekday == Calendar.SATURDAY)
			return lastdayofmonth - 1;
		return lastdayofmonth;
	}

	/**
	 * 把SET中的值，以string显示
	 * 
	 * @param values
	 * @return
	 */
	public String getExpressionSetSummary(Set values)
	{
		// Compresses a set into runs, relying on TreeSet ascending order: {1,2,3,5} gives '1',
		// then '-' at 2, nothing at 3, then '3' and ',5' at 5, so '1-3,5'. A set holding 99 gives
		// '*', an empty set gives an empty string, and null gives null.
		if (values == null)
		{ return null; }

		if (values.contains(new Integer(ALL_SPEC)))
		{ return "*"; }

		StringBuffer buf = new StringBuffer();

		Iterator iter = values.iterator();
		boolean first = true;
		int old = 0;
		while (iter.hasNext())
		{
			Integer iVal = (Integer) iter.next();
			int val = iVal.intValue();
			if (first)
			{
				buf.append(val);
				old = val;
				first = false;
			} else
			{
				// A run's '-' is written once; further consecutive values extend it without
				// output.
				if (val == old + 1 && buf.charAt(buf.length() - 1) != '-')
				{
					buf.append("-");
				}
				// A gap closes any open run with the previous value before adding the new one.
				if (val != old + 1)
				{
					if (buf.charAt(buf.length() - 1) == '-')
					{
						buf.append(old);
					}
					buf.append("," + val);
				}
				old = val;
			}
		}

		// Closes a run that reaches the end of the set.
		if (buf.length() > 0 && buf.charAt(buf.length() - 1) == '-')
		{
			buf.append(old);
		}
		return buf.toString();
	}

	/**
	 * Field label used only by getExpressionSummary; an unknown index gives 'errorName'.
	 */
	private String getName(int type)
	{
		switch (type)
		{
		case MONTH:
			return "月";
		case DAY_OF_MONTH:
			return "日";
		case HOUR:
			return "时";
		case MINUTE:
			return "分";
		case SECOND:
			return "秒";
		case DAY_OF_WEEK:
			return "星期";
		default:
			return "errorName";
		}
	}

	/**
	 * Debug dump: one line per set through getExpressionSetSummary, where a null weekday set
	 * appends 'null', then each daysRangeOfMonth entry as from,to,step, then each still-combined
	 * field with its bounds.
	 */
	public String getExpressionSummary()
	{

		StringBuffer buf = new StringBuffer();

		buf.append("months: ");
		buf.append(getExpressionSetSummary(monthSet));
		buf.append("\n");
		buf.append("daysOfMonth: ");
		buf.append(getExpressionSetSummary(dayOfMonthSet));
		buf.append("\n");
		buf.append("hours: ");
		buf.append(getExpressionSetSummary(hourSet));
		buf.append("\n");
		buf.append("minutes: ");
		buf.append(getExpressionSetSummary(minuteSet));
		buf.append("\n");
		buf.append("seconds: ");
		buf.append(getExpressionSetSummary(secondSet));
		buf.append("\n");
		buf.append("daysOfWeek: ");
		buf.append(getExpressionSetSummary(dayOfWeekSet));
		buf.append("\n");
		buf.append("daysRangeOfMonth: ");
		for (int i = 0; i < daysRangeOfMonth.size(); i++)
		{
			Integer[] tAy = (Integer[]) daysRangeOfMonth.get(i);
			buf.append("" + tAy[0] + "," + tAy[1] + "," + tAy[2] + ".  ");
		}
		buf.append("\n");

		for (int i = 0; i < useCombineExp.length; i++)
		{
			if (useCombineExp[i] == 1)
			{
				buf.append(getName(i) + ":" + combineRange[i][0] + "," + combineRange[i][1] + ".  ");
			}
		}
		buf.append("\n");

		return buf.toString();
	}

	/**
	 * 生成中文描述
	 * 
	 * @return
	 */
	public String getDescribe()
	{
		StringBuffer buf = new StringBuffer();
		// Month and day are described only when neither is combined; combined fields appear later
		// as one from----to span.
		if (useCombineExp[MONTH] == 0 && useCombineExp[DAY_OF_MONTH] == 0)
		{
			if (monthSet.contains(new Integer(ALL_SPEC)))
				buf.append("每月");
			else
				buf.append(getExpressionSetSummary(monthSet) + "月");

			/*
			 * 大于31的值表示倒数第几日，LAST_WEEK_DAY表示最后一个工作日
			 */
			if (dayOfMonthSet.contains(new Integer(ALL_SPEC)))
				buf.append("每日");
			else
			{
				StringBuffer tempBuf = new StringBuffer();
				Iterator iter = dayOfMonthSet.iterator();
				boolean first = true;
				int old = 0;
				while (iter.hasNext())
				{
					String showString = "";
					Integer iVal = (Integer) iter.next();
					int val = iVal.intValue();

					// Day codes are shown by meaning: 98 as the last workday, codes above 31 as
					// the count back from the month end, so 33 shows 2.
					if (val == LAST_WEEK_DAY)
					{
						showString = "最后一个工作日";
					} else if (val > 31)
					{
						showString = "倒数第" + (val - 31) + "日";
					} else
					{
						showString += val;
					}

					if (first)
					{
						tempBuf.append(showString);
						old = val;
						first = false;
					} else
					{
						// Only plain days join run compression; codes above 31 sort after every
						// plain day, so they are appended one by one after any open run is closed.
						if (val <= 31)
						{
							if (val == old + 1 && tempBuf.charAt(tempBuf.length() - 1) != '-')
							{
								tempBuf.append("-");
							}
							if (val != old + 1)
							{
								if (tempBuf.charAt(tempBuf.length() - 1) == '-')
								{
									tempBuf.append(old);
								}
								tempBuf.append("," + val);
							}
						}

						if (val > 31)
						{
							if (tempBuf.charAt(tempBuf.length() - 1) == '-')
							{
								tempBuf.append(old);
							}
							tempBuf.append("," + showString);
						}
						old = val;

						first = false;
					}
				}

				if (tempBuf.length() > 0 && tempBuf.charAt(tempBuf.length() - 1) == '-')
				{
					tempBuf.append(old);
				}
				buf.append(tempBuf + "日 ");
			}
		}
		if (useCombineExp[DAY_OF_WEEK] == 0)
		{
			if (dayOfWeekSet != null)
			{
				if (dayOfWeekSet.contains(new Integer(ALL_SPEC)))
				{
					buf.append(" 每周的每日 ");
				} else
				{
					Iterator iter = dayOfWeekSet.iterator();
					boolean first = true;

					while (iter.hasNext())
					{
						int val = ((Integer) iter.next()).intValue();
						if (first == false)
							buf.append(",");
						// Codes above 7 print as the last weekday N, with N = code - 7.
						if (val > 7)
							buf.append("最后一个周" + (val - 7));
						else
							buf.append("周" + val);
						first = false;
					}
				}
			}
		}
		String header = "";
		String footer = "";
		// Builds the from and to strings of the combined fields as two-digit numbers, with a
		// separator only between adjacent combined fields; month 3:5 with day 10:20 gives
		// '03-10----05-20'.
		for (int i = 0; i < 6; i++)
		{
			String pad = "";
			if (useCombineExp[i] == 1)
			{
				header = header + (combineRange[i][0] < 10 ? ("0" + combineRange[i][0]) : ("" + combineRange[i][0]));
				footer = footer + (combineRange[i][1] < 10 ? ("0" + combineRange[i][1]) : ("" + combineRange[i][1]));

				if (i == MONTH && useCombineExp[DAY_OF_MONTH] == 1)
				{
					pad = "-";
				}
				if (i == DAY_OF_MONTH && useCombineExp[HOUR] == 1)
				{
					pad = " ";
				}
				if (i == HOUR && useCombineExp[MINUTE] == 1)
				{
					pad = ":";
				}
				if (i == MINUTE && useCombineExp[SECOND] == 1)
				{
					pad = ":";
				}
			}
			header = header + pad;
			footer = footer + pad;
		}
		// Nothing is added when no field is combined.
		if (header.equals("") || footer.equals(""))
		{} else
		{
			buf.append(header);
			buf.append("----");
			buf.append(footer);
		}

		String hourString = "";
		String minuteString = "";
		String secondString = "";
		// Time fields print only when not combined; a combined one gives an empty string, which
		// also keeps the all-day wording from applying.
		if (useCombineExp[HOUR] == 0)
		{
			hourString = getExpressionSetSummary(hourSet) + "时";
		}
		if (useCombineExp[MINUTE] == 0)
		{
			minuteString = getExpressionSetSummary(minuteSet) + "分";
		}
		if (useCombineExp[SECOND] == 0)
		{
			secondString = getExpressionSetSummary(secondSet) + "秒";
		}
		if (hourString.equals("*时") && minuteString.equals("*分") && secondString.equals("*秒"))
			buf.append(" 全天");
		else
			buf.append(hourString + minuteString + secondString);

		// Each '*' left by getExpressionSetSummary is shown as '每', so '*时' reads as every hour.
		return buf.toString().replace('*', '每');

	}

	/**
	 * Getter Setters
	 */

	public String getExpression()
	{
		return expression;
	}

	/**
	 * Stores the text and rebuilds; a ParseException is discarded, leaving the sets as
	 * buildExpression left them when it stopped.
	 */
	public void setExpression(String expression)
	{
		this.expression = expression;
		try
		{
			buildExpression();
		} catch (ParseException pe)
		{
		}
	}

	/**
	 * Returns the live array, not a copy; changing it changes how isSatisfiedBy and getDescribe
	 * treat the fields.
	 */
	protected int[] getUseCombineExp()
	{
		return this.useCombineExp;
	}

	/**
	 * The set getters likewise hand out the internal sets themselves.
	 */
	protected Set getMonthSet()
	{
		return this.monthSet;
	}

	protected Set getDayOfMonthSet()
	{
		return this.dayOfMonthSet;
	}

	protected Set getHourSet()
	{
		return this.hourSet;
	}

	protected Set getMinuteSet()
	{
		return this.minuteSet;
	}

	protected Set getSecondSet()
	{
		return this.secondSet;
	}

	/**
	 * May be null when no weekday value was stored.
	 */
	protected Set getDayOfWeekSet()
	{
		return this.dayOfWeekSet;
	}

	/**
	 * Live bounds array; a row means something only where the matching useCombineExp flag is 1.
	 */
	protected int[][] getCombineRange()
	{
		return this.combineRange;
	}
}
