/*
 * Reports on alarms whose managed-object path has no responsible party, as judged by the database
 * function in HAS_NO_RESPONSE, counting them in one of three alarm tables chosen by alarm type.
 * Each public method gets its SQL from a private builder. It binds parameters in the order that
 * builder's placeholders appear, runs the query on a connection from ReportUtils' data source and
 * closes everything in finally. Rows are keyed either by the path segment between the last two
 * dots of PATH (queryType 0) or by a source key: the creator id for threshold-checker alarms,
 * otherwise source plus alarm code. Results are per-grade count tables, per-day series or
 * per-day-of-month averages; SQL errors are logged and whatever was gathered is returned.
 * getAlarmTimes also refills the shared keyMap, so getKeyMap reflects the most recent
 * getAlarmTimes call.
 */
package com.ralsarex.toptea.sysmgr.fm.durations;

import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 无责任主体 告警业务层
 * @Class: NoOwerAlarmManager
 */
public class NoOwerAlarmManager
{
    private static Logger logger = Logger.getLogger(NoOwerAlarmManager.class);

    /**
     * Filled by getAlarmTimes with each display key and its object id or source key. It is cleared
     * at the start of every call and handed out as is by getKeyMap, so it only reflects the latest
     * statistics query on this instance.
     */
    private Map<String, String> keyMap = new TreeMap<String, String>();// 统计表格的key值（名称）与对应值

    // 通过标量值来判断要查询哪种对象
    public static final int OBJECTTYPE = 0;

    /**
     * Grade value meaning no grade filter.
     */
    public static final int ALARMGRADE = 5;
    
    /**
     * Appended to every query so that only alarms whose path the database function reports as
     * having no responsible party (result 0) are counted. Its leading and trailing spaces let it
     * sit between AND clauses.
     */
    private static final String HAS_NO_RESPONSE = " fn_mo_has_responsible(t.path) = 0 ";

    /** 获取无主告警统计表格数据，key为名称，value为各告警等级的次数*/
    public Map<String, int[]> getAlarmTimes(int queryType, int alarmType,
            Timestamp tBegin, Timestamp tEnd)
    {
        // The alarm type selects the table: 0 and 1 pick the two named tables and anything else
        // the view (see _getTabName).
        String tableName = _getTabName(alarmType);

        // Keys are display names ordered by ChineseComparator, so table rows come out in that
        // collation rather than in plain string order.
        Map<String, int[]> resultMap = new TreeMap<String, int[]>(new ChineseComparator());

        if (keyMap.size() > 0)
        {
            keyMap.clear();
        }
        Connection con = null;
        PreparedStatement ps = null;
        String sql = "";
        ResultSet rs = null;
        // Metadata indexed by the numeric path segment: element 0 is the id stored in keyMap and
        // element 1 is the display name.
        Map<Integer, String[]> map = ReportUtils.getMetaData();

        if (queryType == OBJECTTYPE)
        {
            // The SUBSTR/INSTR expression takes the text between the last two dots of PATH. For
            // 'a.b.7.x' the second-last dot is at 4 and the last at 6, giving start 5 and length
            // 6-4-1=1, which is '7'. The time test keeps alarms whose span overlaps [tBegin,
            // tEnd): last occurrence at or after the start and first occurrence before the end.
            sql = new StringBuilder(" select SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) id,")

                    .append("T.ALARM_CURRENTGRADE,COUNT(1) TIMES from ")
                    .append(tableName)
                    .append(" t where   T.ALARM_LASTOCCURTIME >=? AND T.ALARM_FIRSTOCCURTIME<? AND  ")
                    .append(HAS_NO_RESPONSE)
                    .append("  GROUP BY  SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1),T.Alarm_Currentgrade")
                    .toString();
        }
        else
        {
            // Source-key variant: DECODE yields CREATOR_ID for threshold-checker alarms and
            // 'SOURCE ALARM_CODE' otherwise. The path segment is selected as column 4 so each row
            // can be labelled with its object type's name.
            sql = new StringBuilder(
                    "select DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE || ' ' || T.ALARM_CODE),T.Alarm_Currentgrade,COUNT(1) TIMES,")
                    .append("SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) ID from ")

                    .append(tableName)
                    .append(" t  WHERE  T.ALARM_LASTOCCURTIME >=? AND T.ALARM_FIRSTOCCURTIME<? AND ")
                    .append(HAS_NO_RESPONSE)   
                    .append(" GROUP BY DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE || ' ' || T.ALARM_CODE),T.Alarm_Currentgrade,")
                    .append("SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)")
                    .toString();
        }

        logger.debug("【无主告警统计表格sql】" + sql);
        try
        {
            con = ReportUtils.getDataSource().getConnection();
            ps = con.prepareStatement(sql);

            // Placeholder 1 is the window start and 2 the end, in the same order in both SQL
            // variants.
            ps.setTimestamp(1, tBegin);
            ps.setTimestamp(2, tEnd);

            rs = ps.executeQuery();

            while (rs.next())
            {
                String myKey = "";// 在map中存储的key
                String myValue = "";// 在map中存储的value

                if (queryType == OBJECTTYPE)
                {
                    // The segment must parse as an integer and exist in the metadata map.
                    // Otherwise the exception ends the loop and is logged by the catch, and the
                    // rows merged so far are still returned.
                    int myId = Integer.parseInt(rs.getString(1));
                    String[] tmp = map.get(myId);
                    myValue = tmp[0];// id
                    myKey = tmp[1];// name
                }
                else
                {
                    String cap = rs.getString(1);
                    int type = Integer.valueOf(Integer.parseInt(rs
                            .getString(4)));
                    myValue = cap;
                    // The key is the type name, a space, then the source key, e.g. type name
                    // 'typeA' with source key 'snmp 1001' gives 'typeA snmp 1001'. The same source
                    // under different object types therefore stays on separate rows.
                    myKey = new StringBuilder(String.valueOf(map.get(type)[1]))
                            .append(" ").append(cap).toString();
                }

                // Column 2 is the current grade, used directly as an index into the five-slot
                // array, so grades must lie in 0..4; column 3 is the grouped count.
                int status = rs.getInt(2);
                int times = rs.getInt(3);

                int[] nums = resultMap.get(myKey);
                if (nums == null && myKey != "")
                {
                    nums = new int[5];
                    resultMap.put(myKey, nums);//如果之前没有，就需要放入整个map了
                }
                // Adds rather than assigns, so rows that resolve to the same display key and grade
                // merge into one total.
                nums[status] = nums[status] + times;// 更改各种状态的总次数

                // Only the first value seen for a display key is kept.
                String mapValue = keyMap.get(myKey);
                if (mapValue == null)
                {
                    keyMap.put(myKey, myValue);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("获取数据失败" + e.getMessage(), e);
        }
        finally
        {
            // Runs on success and failure alike, so the connection goes back even when the loop
            // stopped early.
            BeanUtil.closeResource(rs, ps, con);
        }
        return resultMap;
    }

    /**获取趋势图数据  方法中只判断queryType==0 解析成功，其他认为是综调源类型
     * 
     * @param days 天数
     * @param queryType 0 对象类型 ，1 综调源类型
     * @param alarmType 告警类型 （活动，历史，未归档）
     * @param sid 对象名称
     * @param grade 告警等级
     * @return
     */
    public Map<String, String> getTrendData(int days, int queryType,
            int alarmType, String sid, int grade)
    {
        Map<String, String> map = new TreeMap<String, String>();
        Connection con = null;
        PreparedStatement ps = null;
        if (queryType == OBJECTTYPE)
        {//对象类型需要转换为对应id
            // Object names become the path-segment id that the SQL compares against. A name
            // missing from the map yields null, and comparing with NULL matches no rows, so the
            // result is then empty.
            sid = ReportUtils.getTypeIDMap().get(sid);
        }
        String sql = _getTrendSql(queryType, alarmType, grade);
        logger.debug("【无主告警趋势图sql】" + sql);
        ResultSet rs = null;
        try
        {
            con = ReportUtils.getDataSource().getConnection();
            ps = con.prepareStatement(sql);
            // Both placeholders take the same day count, so the window starts at midnight that
            // many days back, e.g. days=7 starts at midnight seven days before today.
            ps.setInt(1, days);
            ps.setInt(2, days);
            // Placeholder 3 is the object id or source key either way. Placeholder 4 exists only
            // when _getTrendSql appended the grade clause, so this test must stay identical to the
            // one there.
            if (grade != ALARMGRADE)
            {
                ps.setString(3, sid);
                ps.setInt(4, grade);
            }
            else
            {
                ps.setString(3, sid);
            }
            rs = ps.executeQuery();

            while (rs.next())
            {
                // java.sql.Date.toString gives yyyy-mm-dd, so the TreeMap orders entries by date.
                // Days with no alarms have no row and are absent rather than zero.
                String myKey = rs.getDate(1).toString();
                String myValue = rs.getInt(2) + "";

                logger.debug("【myKey】" + myKey + "【myValue】" + myValue);

                map.put(myKey, myValue);
            }
        }
        catch (SQLException e)
        {
            logger.error("获取数据失 败！" + e.getMessage(), e);
        }
        finally
        {
            BeanUtil.closeResource(rs, ps, con);
        }
        return map;
    }


    /**获取历史同期告警
     * 
     * @param months 月数
     * @param days 天数
     * @param queryType 0 对象类型 ，1 综调源类型
     * @param alarmType 告警类型 （活动，历史，未归档）
     * @param sid 对象名称
     * @param grade 告警等级
     * @return ArrayList 里面的int数组， 0号元素表示当前告警时间内，1号元素表示历史同期类型  
     */
    public ArrayList<int[]> getAsynData(int months, int days, int queryType,
            int alarmType, String sid, int grade) 
    {
        TreeMap<String, Integer> map = new TreeMap<String, Integer>();//key是日期，value是当日次数
        SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<int[]> list = new ArrayList<int[]>();
        // A negative days value throws here, before any query runs.
        int[] currentData = new int[days];//当前数据，以天为单位
        // Indexed by day of month minus one; 31 slots cover every possible day.
        int[] asynData = new int[31];//同期数据，以天为单位
        int[] counts = new int[31];//为了求平均数，需要统计每天的天数
        Date dNow = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dNow);//把当前时间赋给日历
        if (queryType == OBJECTTYPE)
        {//对象类型需要转换为对应id
            sid = ReportUtils.getTypeIDMap().get(sid);
        }
        
        Connection con = null;
        PreparedStatement ps = null;
        String sql = _getAsynSql(queryType, alarmType, grade);
        logger.debug("【无主告警异动分析sql】" + sql);
        ResultSet rs = null;
        try
        {
            con = ReportUtils.getDataSource().getConnection();
            ps = con.prepareStatement(sql);
            // Negated because the SQL feeds it to ADD_MONTHS, e.g. months=3 loads every day from
            // midnight three months before today onward.
            ps.setInt(1, -months);
            ps.setInt(2, -months);
            if (grade != ALARMGRADE)
            {
                ps.setString(3, sid);
                ps.setInt(4, grade);
            }
            else
            {
                ps.setString(3, sid);
            }
            rs = ps.executeQuery();
            while (rs.next())
            {
                // The yyyy-MM-dd keys sort chronologically as strings, which the headMap/tailMap
                // split below relies on.
                String myKey = smf.format(rs.getDate(1));
                int myValue = rs.getInt(2);

                logger.debug("【myKey】" + myKey + "【myValue】" + myValue);

                map.put(myKey, myValue);
            }
        }
        catch (SQLException e) 
        {
            logger.error("获取数据失 败！" + e.getMessage(), e);
        }finally
        {
             BeanUtil.closeResource(rs, ps, con);
        }
        
        //从map中计算出结果
        int size = map.size();
        // With no rows, both returned arrays stay all zeros.
        if( size > 0)
        {
            SortedMap<String, Integer> tmpMap = new TreeMap<String, Integer>();
            SortedMap<String, Integer> beforeMap = new TreeMap<String, Integer>();
            
            // From this start the loop below fills days slots ending
            // with yesterday, so today's count lands in neither array. Example: days=7 on the 10th
            // fills indices 0..6 with the 3rd..9th.
            calendar.add(Calendar.DATE, -days);// 日期减 days
            String beginTime = smf.format(calendar.getTime());
            // tailMap holds dates from beginTime on (the current window); headMap holds strictly
            // earlier dates, which feed the same-period averages.
            tmpMap = map.tailMap(beginTime);//获取当前时间段内的数据
            beforeMap = map.headMap(beginTime);//获取查询时间之前的数据，以便于后面计算历史同期
            
                // 每一天放入到明细数组中
            for (int i = 0; i < days; i++)
            {
                Integer num = tmpMap.get(beginTime);
                // A date missing from the map gives 0; COUNT values present are always at least 1.
                currentData[i] = (num != null && num > 0) ? num : 0;// 获取当前时间的告警数
                calendar.add(Calendar.DATE, 1);
                beginTime = smf.format(calendar.getTime());
            }
            // Only days before the current window feed the averages, so the baseline excludes the
            // days being compared with it.
            asynData = _getHisAvg(beforeMap, asynData, counts);
        }
        
        // Element 0 holds the days daily counts and element 1 the 31 per-day-of-month averages.
        list.add(currentData);
        list.add(asynData);
        return list;
    }


    /**获取对比分析数据
     * 
     * @param days 天数
     * @param queryType 0 对象类型 ，1 综调源类型
     * @param alarmType 告警类型 （活动，历史，未归档）
     * @param sid1 对比对象1
     * @param sid2 对比对象2
     * @param grade 告警等级
     * @return
     */
    public Map<String, int[]> getCompareData(int days, int queryType,
            int alarmType, String sid1, String sid2, int flag2,String source, String code,
            String creatorId, int grade)
    {
        logger.debug("[对比分析sid1]"+sid1+"[对比分析sid2]"+sid2);
        Map<String, int[]> myMap = new HashMap<String, int[]>();
        SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd");
        // Slot i of both arrays matches dateList entry i. A row fills a slot only when its
        // yyyy-MM-dd date string equals that entry, so rows dated outside the list are dropped.
        ArrayList<String> dateList = ReportUtils.getDateList(days);
        int[] oldData = new int[days];
        int[] newData = new int[days];
        // For the source-key query, sid2 is rebuilt in the same form as the SQL DECODE: creatorId
        // when given, otherwise source, a space and code.
        if(queryType == 1){
        	sid2=StringUtils.isEmpty(creatorId)?source+" "+code:creatorId;
        }
            
        // Both series are registered before querying, so they appear even with no rows. If sid1
        // equals sid2, the second put replaces the first and one entry remains.
        myMap.put(sid1, oldData);
        myMap.put(sid2, newData);
        
        Map<String, String> map = ReportUtils.getTypeIDMap();
        // Type ids for the object query, used both for binding and for telling the two series
        // apart.
        String id1 = map.get(sid1);
        String id2 = map.get(sid2);
        
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = _getCompareSql(queryType, alarmType, grade);
        logger.debug("【无主告警对比分析sql】" + sql);
        try
        {
            con = ReportUtils.getDataSource().getConnection();
            ps = con.prepareStatement(sql);
            ps.setInt(1, days);
            ps.setInt(2, days);
            // Placeholders 3 and 4 fill the IN list. Placeholder 5 is the grade and is bound only
            // when _getCompareSql added that clause.
            if (grade != ALARMGRADE)
            {
                if(queryType == OBJECTTYPE)
                {
                    ps.setString(3, id1);
                    ps.setString(4, id2);
                    ps.setInt(5, grade);
                }
                else
                {
                    ps.setString(3, sid1);
                    ps.setString(4, sid2);
                    ps.setInt(5, grade);
                }
            }
            else
            {
                if(queryType == OBJECTTYPE)
                {
                    ps.setString(3, id1);
                    ps.setString(4, id2);
                }
                else
                {
                    ps.setString(3, sid1);
                    ps.setString(4, sid2);
                }
            }
            rs = ps.executeQuery();
            while (rs.next())
            {
                String firstCol = rs.getString(1);
                String myDate = smf.format(rs.getDate(2));// 获取日期
                int num = rs.getInt(3);// 获取总数
                // A row whose key equals sid1's id goes to oldData and anything else to newData.
                // If sid1 has no id, every row is skipped.
                if(queryType == OBJECTTYPE)
                {
                    String type1 = map.get(sid1);
                    if(!StringUtils.isEmpty(type1))
                    {//value不为空才行
                        if(type1.equals(firstCol))
                        {//通过sid1查出来的id和数据库中的相同，放到老数组里面
                            for (int i = 0; i < dateList.size(); i++)
                            {
                                if (dateList.get(i).equals(myDate))
                                {
                                    // Plain assignment is enough because the query groups by key
                                    // and day, giving at most one row per pair.
                                    oldData[i] = num;
                                }
                            }
                        }
                        else//否则属于sid2
                        {
                            for (int i = 0; i < dateList.size(); i++)
                            {
                                if (dateList.get(i).equals(myDate))
                                {
                                    newData[i] = num;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Source-key rows are compared with sid1 as given, so sid1 must already be in
                    // the DECODE form.
                    if(sid1.equals(firstCol))
                    {
                        for (int i = 0; i < dateList.size(); i++)
                        {
                            if (dateList.get(i).equals(myDate))
                            {
                                oldData[i] = num;
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < dateList.size(); i++)
                        {
                            if (dateList.get(i).equals(myDate))
                            {
                                newData[i] = num;
                            }
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error("获取数据失 败！" + e.getMessage(), e);
        }finally
        {
            BeanUtil.closeResource(rs, ps, con);
        }
        
        return myMap;
    }

    /**获取趋势分析的sql语句
     * 
     * @param queryType 0 对象类型 ，1 综调源类型
     * @param alarmType
     * @param grade
     * @return
     */
    private String _getTrendSql(int queryType, int alarmType, int grade)
    {
        String tabName = _getTabName(alarmType);
        String sql = "";
        // Placeholder order is day count, day count, key, then grade when grade isn't ALARMGRADE;
        // getTrendData binds in exactly this order.
        if (queryType == OBJECTTYPE)
        {
            sql = new StringBuilder(sql)
                    .append("select TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) from ")
                    .append(tabName)
                    .append(" t where T.ALARM_LASTOCCURTIME >= TRUNC(SYSDATE-?) AND T.ALARM_FIRSTOCCURTIME >= TRUNC(SYSDATE-?) AND ")
                    .append("SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)=? AND ")
                    .append(HAS_NO_RESPONSE).toString();
            // The grade clause has to go before GROUP BY, so it is appended first and the grouping
            // afterwards.
            if (grade != ALARMGRADE)
            {
                sql = new StringBuilder(sql).append(" AND T.ALARM_CURRENTGRADE=? ")
                        .toString();
            }
            sql = new StringBuilder(sql).append(" group BY TRUNC(T.ALARM_FIRSTOCCURTIME)")
                    .toString();
        }
        else
        {
            //综调源类型固定查询历史告警表
            sql = new StringBuilder(sql).append(
                    "select  TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) from TF_TT_ALARM_HIS t where  T.ALARM_LASTOCCURTIME >= TRUNC(SYSDATE-?) AND T.ALARM_FIRSTOCCURTIME >= TRUNC(SYSDATE-?) AND ")
                    .append("DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE)=? AND ")
                    .append(HAS_NO_RESPONSE)
                    .toString();
            if (grade != ALARMGRADE)
            {
                sql = new StringBuilder(sql).append(" AND T.ALARM_CURRENTGRADE=? ")
                        .toString();
            }
            sql = new StringBuilder(sql).append(" group BY TRUNC(T.ALARM_FIRSTOCCURTIME)")
                    .toString();

        }
        return sql;
    }


    /**获取异动分析的sql语句
     * 
     * @param queryType 0 对象类型 ，1 综调源类型
     * @param alarmType
     * @param grade
     * @return
     */
    private String _getAsynSql(int queryType, int alarmType, int grade)
    {
        // Same shape as the trend SQL, but the window start comes from ADD_MONTHS. Here the
        // source-key branch also uses the table chosen by alarmType.
        String tableName = _getTabName(alarmType);
        String sql = "";
        if (queryType == OBJECTTYPE)
        {
            sql = new StringBuilder(
                    "select TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) from ")
                    .append(tableName)
                    .append(" t where T.ALARM_LASTOCCURTIME >= ADD_MONTHS(TRUNC(SYSDATE),?) AND T.ALARM_FIRSTOCCURTIME >= ADD_MONTHS(TRUNC(SYSDATE),?) AND ")
                    .append("SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)=? AND  ")
                    .append(HAS_NO_RESPONSE).toString();
            // Adds a fourth placeholder for the grade, matching getAsynData's binding.
            if (grade != ALARMGRADE)
            {
                sql = new StringBuilder(sql).append(" AND T.ALARM_CURRENTGRADE=? ")
                        .toString();
            }
            sql = new StringBuilder(sql).append(" GROUP BY TRUNC(T.ALARM_FIRSTOCCURTIME) ")
                    .toString();
        }
        else
        {
            sql = new StringBuilder(
                    "select TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) from ")
                    .append(tableName)
                    .append(" t where T.ALARM_LASTOCCURTIME >= ADD_MONTHS(TRUNC(SYSDATE),?) AND T.ALARM_FIRSTOCCURTIME >= ADD_MONTHS(TRUNC(SYSDATE),?) AND ")
                    .append("DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE)=? AND  ")
                    .append(HAS_NO_RESPONSE)
                    .toString();
            if (grade != ALARMGRADE)
            {
                sql = new StringBuilder(sql).append(" AND T.ALARM_CURRENTGRADE=? ")
                        .toString();
            }
            sql = new StringBuilder(sql).append(" GROUP BY TRUNC(T.ALARM_FIRSTOCCURTIME) ")
                    .toString();
        }
        return sql;
    }


    /**获取对比分析的sql语句
     * 
     * @param queryType 0 对象类型 ，1 综调源类型
     * @param alarmType
     * @param grade
     * @return
     */
    private String _getCompareSql(int queryType, int alarmType, int grade)
    {
        // Like the trend SQL, but the key test is IN(?,?) and the key is both selected as column 1
        // and grouped on. This yields one count per key per day, which getCompareData uses to
        // split the two series.
        String tableName = _getTabName(alarmType);
        String sql = "";
        if (queryType == OBJECTTYPE)
        {
            sql = new StringBuilder(
                    "select SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1),")
                    .append("TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) from ")
                    .append(tableName)
                    .append(" t where T.ALARM_LASTOCCURTIME >= TRUNC(SYSDATE-?) AND T.ALARM_FIRSTOCCURTIME >= TRUNC(SYSDATE-?) AND ")
                    .append("SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) IN(?,?) AND ")
                    .append(HAS_NO_RESPONSE).toString();
            // Adds a fifth placeholder, the grade, after the two IN values.
            if (grade != ALARMGRADE)
            {
                sql = new StringBuilder(sql).append(" AND T.ALARM_CURRENTGRADE=? ")
                        .toString();

            }
            sql = new StringBuilder(sql).append(
                    " group by TRUNC(T.ALARM_FIRSTOCCURTIME),"
                    + "SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)")
                    .toString();
        }
        else
        {
            sql = new StringBuilder(
                    "select DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE),")
                    .append("TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) from ")
                    .append(tableName)
                    .append(" t where  T.ALARM_LASTOCCURTIME >= TRUNC(SYSDATE-?) AND T.ALARM_FIRSTOCCURTIME >= TRUNC(SYSDATE-?) AND ")
                    .append("DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE) IN(?,?) AND ")
                    .append(HAS_NO_RESPONSE)
                    .toString();
            if (grade != ALARMGRADE)
            {
                sql = new StringBuilder(sql).append(" AND T.ALARM_CURRENTGRADE=? ")
                        .toString();

            }
            sql = new StringBuilder(sql).append(
                    " group by TRUNC(T.ALARM_FIRSTOCCURTIME),"
                    + "DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE) ")
                    .toString();

        }
        return sql;
    }


    /**getTabName:根据告警类型返回对应的表名
     * 
     * @param alarmType
     * @return
     */
    private String _getTabName(int alarmType)
    {
        // Any value other than 0 or 1, negatives included, falls through to v_alarm_normal.
        return (alarmType == 0) ? "TF_TT_ALARM"
                : (alarmType == 1) ? "TF_TT_ALARM_HIS" : "v_alarm_normal";
    }


    /**当前时间之前的平均值算法
     * 
     * @param beforeMap
     * @param asynData
     * @param counts
     * @return
     */
    private int[] _getHisAvg(SortedMap<String, Integer> beforeMap,
            int[] asynData, int[] counts)
    {

        Set<String> set = beforeMap.keySet();
        Iterator<String> iter = set.iterator();
        while(iter.hasNext())
        {
            String myKey = iter.next();//取出日期
            int count =  beforeMap.get(myKey);//取出次数
            String[] myKeys =  myKey.split("[-]");
            // Keys are yyyy-MM-dd, so the third part is the day of month, and 1..31 maps to
            // indexes 0..30.
            int num = Integer.parseInt(myKeys[2])-1;//数组下标
            asynData[num] += count;
            counts[num]++;
        }
        for (int i = 0; i < asynData.length; i++)
        {
             // Slots with a zero sum are skipped, which also avoids dividing by a zero count.
             // Because the SQL returns only days that had alarms, this is an average per alarm
             // day. For example, two earlier 5ths with counts 4 and 3 give 7/2 = 3 by integer
             // division.
             if(asynData[i] > 0)
             {
                asynData[i] = asynData[i]/counts[i];
             }
        }
        // Returns the same array that was passed in, updated in place.
        return asynData;
    }
    

    /**
     * Getter method
     * 
     * @return the keyMap
     */
    public Map<String, String> getKeyMap()
    {
        // Returns the field itself, so callers see the contents refilled by later getAlarmTimes
        // calls.
        return keyMap;
    }
}
