/*
 * Evaluates and presents time expressions whose single terms are parsed and tested by
 * TimeExpression. isSatisfied combines terms with '|' as or and '&' as and. It reuses one
 * TimeExpression, setting each term and building it before testing the date; the String overload
 * first parses a yyyy-MM-dd HH:mm:ss time. getDescribe pairs each '|' part with TimeExpression's
 * description. expToForm turns one expression into five display fields from the per-field flags,
 * ranges and set summaries that TimeExpression reports.
 */
package com.ralsarex.toptea.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeExpressionUtil
{
  /**
   * Row indexes into the per-field arrays from getUseCombineExp and getCombineRange, as expToForm
   * reads them.
   */
  private static final int MONTH = 0;
  private static final int DAY_OF_MONTH = 1;
  private static final int HOUR = 2;
  private static final int MINUTE = 3;
  private static final int SECOND = 4;
  private static final int DAY_OF_WEEK = 5;
  private static final int ALL_SPEC = 99;
  private static final int LAST_WEEK_DAY = 98;
  
  /** Alternatives are separated by '|', each made of '&'-joined expressions that must all hold. */
  public static boolean isSatisfied(java.util.Date date, String expression)
    throws ParseException
  {
    TimeExpression timeExpression = new TimeExpression();
    // A null or blank expression is never satisfied.
    if (expression == null) {
      return false;
    }
    expression = expression.trim();
    if (expression.equals("")) {
      return false;
    }
    // '|' is escaped because split takes a regex; "a&b | c" gives "a&b " and " c", which are
    // trimmed below.
    String[] orParts = expression.split("\\|");
    int allSatisfied;
    for (int i = 0; i < orParts.length; i++)
    {
      String part = orParts[i];
      part = part.trim();
      if (!part.equals(""))
      {
        String[] andParts = part.split("&");
        allSatisfied = 1;
        int hasPart = 0;
        // Every non-empty term is built and tested even after one has failed; there is no early
        // exit.
        for (int m = 0; m < andParts.length; m++)
        {
          part = andParts[m].trim();
          if (!part.equals(""))
          {
            hasPart = 1;
            timeExpression.setExpression(part);
            timeExpression.buildExpression();
            if (!timeExpression.isSatisfiedBy(date)) {
              allSatisfied = 0;
            }
          }
        }
        // hasPart keeps a group of only empty terms, such as " & ", from counting as true; for
        // a&b|c the result is true if a and b both hold or if c holds.
        if ((allSatisfied != 0) && (hasPart != 0)) {
          return true;
        }
      }
    }
    return false;
  }
  
  public static boolean isSatisfied(String time, String expression)
    throws ParseException
  {
    // Built per call, so no SimpleDateFormat instance, which is not thread-safe, is shared across
    // threads.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = null;
    try
    {
      date = format.parse(time);
    }
    catch (ParseException e) {}
    // After a parse failure date is still null here, and that null goes on to the Date overload.
    return isSatisfied(date, expression);
  }
  
  public static String[] getDescribe(String expression)
    throws ParseException
  {
    // Null gives null, while a blank expression gives two empty strings.
    if (expression == null) {
      return null;
    }
    TimeExpression timeExpression = new TimeExpression();
    StringBuffer describeBuffer = new StringBuffer();
    StringBuffer expressionBuffer = new StringBuffer();
    if ((expression != null) && (!expression.trim().equals("")))
    {
      // Unlike isSatisfied, this does not split on '&'; each '|' part goes whole to
      // TimeExpression.
      String[] parts = expression.split("\\|");
      for (int i = 0; i < parts.length; i++)
      {
        String part = parts[i];
        part = part.trim();
        if (!part.equals(""))
        {
          timeExpression.setExpression(part);
          String describe = timeExpression.getDescribe();
          // Both buffers grow in step, so the i-th description matches the i-th part; "a | |b"
          // yields "a|b" and the descriptions of a and b joined by '|'.
          describeBuffer.append(describe + "|");
          expressionBuffer.append(part + "|");
        }
      }
    }
    // Drops the '|' left after the last part; an empty buffer is left as it is.
    if ((!describeBuffer.toString().equals("")) && (describeBuffer.charAt(describeBuffer.length() - 1) == '|')) {
      describeBuffer = describeBuffer.deleteCharAt(describeBuffer.length() - 1);
    }
    if ((!expressionBuffer.toString().equals("")) && (expressionBuffer.charAt(expressionBuffer.length() - 1) == '|')) {
      expressionBuffer = expressionBuffer.deleteCharAt(expressionBuffer.length() - 1);
    }
    String[] result = new String[2];
    result[0] = expressionBuffer.toString();
    result[1] = describeBuffer.toString();
    return result;
  }
  
  /** Returns {type, month/day start, month/day end, time start, time end}; type "1" is a combined range, "2" a set summary. */
  public static String[] expToForm(String expression)
  {
    if ((expression == null) || (expression.trim().equals(""))) {
      return null;
    }
    TimeExpression timeExpression = new TimeExpression();
    timeExpression.setExpression(expression);
    String[] form = new String[5];
    // Type 1 needs TimeExpression to flag both month and day with 1; otherwise the type 2 set
    // summaries are used.
    if ((timeExpression.getUseCombineExp()[MONTH] == 1) && (timeExpression.getUseCombineExp()[DAY_OF_MONTH] == 1))
    {
      String type = "1";
      int[][] range = timeExpression.getCombineRange();
      // Two-digit padding: 7 becomes 07 and 12 stays 12, so a month range 3 to 5 with days 1 to 15
      // gives 03-01 and 05-15.
      String startMonth = range[MONTH][0] < 10 ? "0" + range[MONTH][0] : "" + range[MONTH][0];
      String endMonth = range[MONTH][1] < 10 ? "0" + range[MONTH][1] : "" + range[MONTH][1];
      String startDay = range[DAY_OF_MONTH][0] < 10 ? "0" + range[DAY_OF_MONTH][0] : "" + range[DAY_OF_MONTH][0];
      String endDay = range[DAY_OF_MONTH][1] < 10 ? "0" + range[DAY_OF_MONTH][1] : "" + range[DAY_OF_MONTH][1];
      String startHour = range[HOUR][0] < 10 ? "0" + range[HOUR][0] : "" + range[HOUR][0];
      String endHour = range[HOUR][1] < 10 ? "0" + range[HOUR][1] : "" + range[HOUR][1];
      String startMinute = range[MINUTE][0] < 10 ? "0" + range[MINUTE][0] : "" + range[MINUTE][0];
      String endMinute = range[MINUTE][1] < 10 ? "0" + range[MINUTE][1] : "" + range[MINUTE][1];
      String startSecond = range[SECOND][0] < 10 ? "0" + range[SECOND][0] : "" + range[SECOND][0];
      String endSecond = range[SECOND][1] < 10 ? "0" + range[SECOND][1] : "" + range[SECOND][1];
      String startDate = startMonth + "-" + startDay;
      String endDate = endMonth + "-" + endDay;
      String startTime = startHour + ":" + startMinute + ":" + startSecond;
      String endTime = endHour + ":" + endMinute + ":" + endSecond;
      form[0] = type;
      form[1] = startDate;
      form[2] = endDate;
      // Times are filled in only when hour, minute and second are all flagged; otherwise both time
      // fields are empty strings.
      if ((timeExpression.getUseCombineExp()[HOUR] == 1) && (timeExpression.getUseCombineExp()[MINUTE] == 1) && (timeExpression.getUseCombineExp()[SECOND] == 1))
      {
        form[3] = startTime;
        form[4] = endTime;
      }
      else
      {
        form[3] = "";
        form[4] = "";
      }
    }
    else
    {
      String type = "2";
      // The month and day fields hold the set summaries as TimeExpression formats them.
      String monthSummary = timeExpression.getExpressionSetSummary(timeExpression.getMonthSet());
      String daySummary = timeExpression.getExpressionSetSummary(timeExpression.getDayOfMonthSet());
      // When any of hour, minute or second summarises to something other than *, the times come
      // from the combined ranges; when all three are *, both time fields are *.
      if ((!timeExpression.getExpressionSetSummary(timeExpression.getHourSet()).equals("*")) || (!timeExpression.getExpressionSetSummary(timeExpression.getMinuteSet()).equals("*")) || (!timeExpression.getExpressionSetSummary(timeExpression.getSecondSet()).equals("*")))
      {
        int[][] range = timeExpression.getCombineRange();
        String startHour = range[HOUR][0] < 10 ? "0" + range[HOUR][0] : "" + range[HOUR][0];
        String endHour = range[HOUR][1] < 10 ? "0" + range[HOUR][1] : "" + range[HOUR][1];
        String startMinute = range[MINUTE][0] < 10 ? "0" + range[MINUTE][0] : "" + range[MINUTE][0];
        String endMinute = range[MINUTE][1] < 10 ? "0" + range[MINUTE][1] : "" + range[MINUTE][1];
        String startSecond = range[SECOND][0] < 10 ? "0" + range[SECOND][0] : "" + range[SECOND][0];
        String endSecond = range[SECOND][1] < 10 ? "0" + range[SECOND][1] : "" + range[SECOND][1];
        String startTime = startHour + ":" + startMinute + ":" + startSecond;
        String endTime = endHour + ":" + endMinute + ":" + endSecond;
        form[0] = type;
        form[1] = monthSummary;
        form[2] = daySummary;
        form[3] = startTime;
        form[4] = endTime;
      }
      else
      {
        form[0] = type;
        form[1] = monthSummary;
        form[2] = daySummary;
        form[3] = "*";
        form[4] = "*";
      }
    }
    return form;
  }
}
