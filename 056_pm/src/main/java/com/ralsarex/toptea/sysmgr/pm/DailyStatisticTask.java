/*
 * Rolls hourly performance rows up into one row per object, and per key for keyed data, for each
 * day. run refreshes the set of metadata flagged for daily statistics (bit 0x10, with stored
 * fields) and starts worker threads up to the limit; statistic(meta) picks the columns to
 * aggregate and calls dailyStatistic. dailyStatistic reads a resume point from
 * tf_tt_statistic_state and walks day by day up to yesterday. For each day it groups the 24 hourly
 * values by key, computes per-column results and batch-inserts them, then records the day in the
 * state table. defaultStartDay is a per-run cache that run resets.
 */
package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.StatisticMetadata;
import com.ralsarex.toptea.sysmgr.cm.StatisticMethod;
import com.ralsarex.toptea.sysmgr.util.Table;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * <p>
 * 标题: 计算每日统计数据的任务
 * </p>
 * <p>
 * 功能描述: 功能用来实现每天定时计算出上一天统计数据信息
 * </p>
 *  
 */
public class DailyStatisticTask extends StatisticTask
{
    /** 默认补充天数 */
    private int supplementalDay = 30;

    private Category logger = Category.getInstance(getClass());

    /** 默认开始日期 */
    private int defaultStartDay = Integer.MAX_VALUE;

    /**
     * Nothing is prepared here; all work starts in run.
     */
    public void init()
    {

    }

    /**
     * 定时计算每天的统计信息的实现方法
     *  
     */
    public void run()
    {
        // Clears the cached fallback start day, so it is read from the daily table again once per
        // run.
        defaultStartDay = Integer.MAX_VALUE;
        statisticByDay();
    }

    /**
     * 根据日期，统计统计信息
     *  
     */
    private void statisticByDay()
    {
        MetadataInfo[] infos = cm.findAllMetadata();
        for (int i = 0; i < infos.length; i++)
        {
            // Only metadata with statistic bit 0x10 take part in daily statistics.
            if ((infos[i].getStatistic() & 0x10) == 0)
            {
                continue;
            }
            // 该数据有存储的属性
            if (infos[i].getPerfFields().length > 0)
            {
                boolean exist = false;
                // statisticMetas is locked while it is checked and extended. Duplicates are judged
                // by type, so one entry per type is kept.
                synchronized (statisticMetas)
                {
                    Iterator it = statisticMetas.iterator();
                    while (it.hasNext())
                    {
                        MetadataInfo mi = (MetadataInfo) it.next();
                        if (mi.getType().equals(infos[i].getType()))
                        {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist)
                    {
                        statisticMetas.add(infos[i]);
                        if (logger.isDebugEnabled())
                        {
                            logger
                                    .debug("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + infos[i]
                                            + "\ufffd\ufffd\u0373\ufffd\u01b6\ufffd\ufffd\ufffd");
                        }
                    }
                }
            }
        }
        // Tops the worker pool up to maxThreadCount; threads already held in threads count toward
        // the limit.
        while (threads.size() < maxThreadCount)
        {
            Thread thread = new StatisticThread();
            threads.add(thread);
            thread.start();
        }
    }

    /**
     * 实际进行统计的实现，根据日期，按天计算
     * 
     * @param meta
     *            元数据
     */
    protected void statistic(MetadataInfo meta)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("\u0373\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + meta);
        }
        List perfs = meta.getPerformances();
        List perfMetas = new ArrayList();
        List statiMetas = new ArrayList();
        List statiFields = new ArrayList();
        // Stored, statistic-enabled performances become plain data columns, except the primary key
        // field, which serves as the row key rather than as data.
        if ((meta.getStatistic() & 0x10) != 0)
        {
            for (Iterator it = perfs.iterator(); it.hasNext();)
            {
                PerformanceMetadata pm = (PerformanceMetadata) it.next();
                if (pm.getName().equals(meta.getPrimaryKey()))
                {
                    continue;
                }
                // 该属性需要入库并有统计
                if (pm.isStore() && pm.isStatistic())
                {
                    perfMetas.add(pm);
                }
            }
        }
        for (Iterator it = meta.getStatisticPerformances().iterator(); it
                .hasNext();)
        {
            StatisticMetadata sm = (StatisticMetadata) it.next();
            // Only statistic definitions with mode 16 are daily. Each one contributes the field of
            // its source performance, which must itself be stored and statistic-enabled.
            if (sm.getMode() != 16)
            {
                continue;
            }
            PerformanceMetadata pm = meta.getPerformance(sm
                    .getPerformanceName());
            // 统计计算的属性为入库并有统计
            if (pm == null || !pm.isStore() || !pm.isStatistic())
            {
                continue;
            }
            statiMetas.add(sm);
            statiFields.add(pm.getFieldName());
        }
        // With no columns to compute, no SQL runs. For keyed metadata, the primary key
        // performance's field name becomes the extra key column.
        if (perfMetas.size() + statiMetas.size() > 0)
        {
            String primaryField = null;
            if (meta.isPrimaryKey())
            {
                primaryField = meta.getPerformance(meta.getPrimaryKey())
                        .getFieldName();
            }
            dailyStatistic(perfMetas, statiMetas, statiFields, meta.getType(),
                    primaryField);
        }
    }

    /**
     * <p>
     * 功能描述：按天计算统计信息，即根据每个小时的值作统计
     * </p>
     * 
     * @param perfMetas
     *            性能元数据
     * @param statiMetas
     *            统计元数据
     * @param statiFields
     *            统计字段
     * @param mo
     *            元数据名称
     * @param primaryField
     *            主键
     */
    private void dailyStatistic(List perfMetas, List statiMetas,
            List statiFields, String mo, String primaryField)
    {
        long t = System.currentTimeMillis();
        int count = 0;
        int columnSize = perfMetas.size() + statiMetas.size();
        // 取小时数据的SQL
        String selectSql = getSQL(perfMetas, statiFields, primaryField);
        // 向数据插入表的插入语句
        String insertSql = getInsertSQL(perfMetas, statiMetas, primaryField);
        Connection conn = null;
        PreparedStatement ps = null;
        // 暂存计算出的值，一次性把某天的数据写进数据库
        Map calculateMap = new HashMap();
        Object key = null;
        String[][] values = null;
        int startDay;
        int endDay;
        // vColumn is the 1-based position of the first data column in both the select (mo_id,
        // [key], hour, data...) and the insert (mo_id, day, [key], data...). So one offset serves
        // reading and writing: 3 without a key, 4 with one.
        int vColumn = primaryField == null ? 3 : 4;
        try
        {
            conn = source.getConnection();
            // 取上一次统计日期
            startDay = getStartDay(mo, conn);
            if (logger.isDebugEnabled())
            {
                logger.debug("\ufffd\ufffd" + startDay + "\ufffd\ufffd\u01f0\ufffd\ufffd\u02bc\u0373\ufffd\ufffd");
            }
            endDay = Integer.MAX_VALUE;
            // 每天24条数据汇总成一条数据
            while (startDay > 0)
            {
                // Each pass handles the day startDay days ago, counting down to 1, so today is
                // never aggregated. E.g. startDay 2 handles the day before yesterday, then
                // yesterday, then stops.
                calculateMap.clear();
                key = null;
                logger.info("\u0373\ufffd\ufffd(" + mo + ")\ufffd\ufffd" + startDay
                        + "\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd\ufffd");
                if (ps != null)
                {
                    ps.close();
                }
                // 取该天的小时数据
                ps = conn.prepareStatement(selectSql);
                // Parameters: the metadata type; the day start trunc(sysdate)-startDay; the
                // exclusive end trunc(sysdate)-(startDay-1); and that day's month, matched against
                // p.month.
                ps.setString(1, mo);
                ps.setInt(2, startDay);
                ps.setInt(3, startDay - 1);
                ps.setInt(4, startDay);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {
                    // Rows arrive ordered by mo_id, key and time, so each group's hours are
                    // contiguous and a change of key closes the previous group.
                    Object tempKey = getKey(rs, primaryField != null);
                    // 小时从0-23;
                    int hour = primaryField == null ? rs.getInt(2) : rs
                            .getInt(3);
                    // 汇总每24小时的值，一次性放入数据对进数据库
                    if (!tempKey.equals(key))
                    {
                        if (key != null)
                        {
                            // 汇总一条数据包括一种主键的该分类的全部属性
                            calculateMap.put(key, getStatistic(values,
                                    perfMetas, statiMetas));
                        }
                        key = tempKey;
                        // Each key gets a fresh 24-by-columns grid; hours with no row stay null.
                        values = new String[24][columnSize];
                    }
                    for (int i = 0; i < columnSize; i++)
                    {
                        // The hour (0-23, from to_char hh24) indexes the grid; a repeated hour
                        // overwrites the earlier value.
                        values[hour][i] = rs.getString(vColumn + i);
                    }
                }
                // Flushes the last group, which no later key change would close.
                if (key != null)
                {
                    calculateMap.put(key, getStatistic(values, perfMetas,
                            statiMetas));
                }
                // Days with no hourly rows write nothing and leave the state row unchanged.
                if (!calculateMap.isEmpty())
                {
                    count++;
                    // 批量更新值
                    endDay = startDay;
                    ps.close();
                    ps = conn.prepareStatement(insertSql);
                    Iterator it = calculateMap.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry s = (Map.Entry) it.next();
                        if (primaryField == null)
                        {
                            // Unkeyed data use the mo_id string as the key. Keyed data fill mo_id
                            // and the key column (parameter 3) from MoId_Key.
                            ps.setString(1, (String) s.getKey());
                        }
                        else
                        {
                            MoId_Key mk = (MoId_Key) s.getKey();
                            ps.setString(1, mk.moId);
                            ps.setString(3, mk.key);
                        }
                        // Parameter 2 is a day offset, so the stored time is
                        // trunc(sysdate)-startDay, midnight of the processed day.
                        ps.setInt(2, startDay);
                        String[] str = (String[]) s.getValue();
                        for (int i = 0; i < str.length; i++)
                        {
                            ps.setString(vColumn + i, str[i]);
                        }
                        // 批量处理数据
                        ps.addBatch();
                    }
                    ps.executeBatch();
                    // 处理完成后记录最后统计日期
                    // Replace the state row (delete, then insert) so it holds trunc(sysdate)-endDay,
                    // after each day written: an error on a later day does not insert this one again.
                    ps.close();
                    ps = conn
                            .prepareStatement("delete tf_tt_statistic_state where statistic_type=2 and statistic_metadata=?");
                    ps.setString(1, mo);
                    ps.executeUpdate();
                    ps.close();
                    ps = conn
                            .prepareStatement("insert into tf_tt_statistic_state(statistic_type,statistic_metadata,statistic_date) values(2,?,trunc(sysdate)-?)");
                    ps.setString(1, mo);
                    ps.setInt(2, endDay);
                    ps.executeUpdate();
                }
                startDay--;
            }
        }
        catch (SQLException e)
        {
            // An SQL error ends the work for this metadata. Days already written stay recorded,
            // and the next run resumes from the state row.
            logger.error("sql:" + selectSql + ",insertSql" + insertSql, e);
        }
        finally
        {
            // The statement and the connection are released on every exit.
            BeanUtil.closeResource(ps, conn);
        }
        // Run figures are kept per metadata type and recorded even after an error: start time,
        // elapsed milliseconds and number of days written.
        StatisticInfo statisticInfo = (StatisticInfo) this.statisticInfo
                .get(mo);
        if (statisticInfo == null)
        {
            statisticInfo = new StatisticInfo(mo);
            this.statisticInfo.put(mo, statisticInfo);
        }
        statisticInfo.addStatisticInfo(t, System.currentTimeMillis() - t,
                count);
    }

    /**
     * <p>
     * 功能描述：日数据的写数据库语句
     * </p>
     * 
     * @param perfMetas
     *            性能元数据
     * @param statiMetas
     *            统计元数据
     * @param primaryField
     *            主键
     * @return 返回生成的写数据库SQL语句
     */
    private String getInsertSQL(List perfMetas, List statiMetas,
            String primaryField)
    {
        // The column list and the placeholder list are built side by side and then joined, e.g.
        // insert into tf_tt_daily_performance(mo_id,time,K,f1) values(?,trunc(sysdate) - ?,?,?).
        StringBuffer insertBuffer = new StringBuffer(
                "insert into tf_tt_daily_performance(mo_id,time");
        StringBuffer valuesBuffer = new StringBuffer(
                ") values(?,trunc(sysdate) - ?");
        // 判断是否为多维数据
        if (primaryField != null)
        {
            insertBuffer.append(',').append(primaryField);
            valuesBuffer.append(",?");
        }
        // Column order must match getSQL and getStatistic: performance fields first, then
        // statistic fields.
        for (Iterator it = perfMetas.iterator(); it.hasNext();)
        {
            PerformanceMetadata pm = (PerformanceMetadata) it.next();
            insertBuffer.append(',').append(pm.getFieldName());
            valuesBuffer.append(",?");
        }
        for (Iterator it = statiMetas.iterator(); it.hasNext();)
        {
            StatisticMetadata sm = (StatisticMetadata) it.next();
            insertBuffer.append(',').append(sm.getFieldName());
            valuesBuffer.append(",?");
        }
        insertBuffer.append(valuesBuffer).append(')');
        return insertBuffer.toString();
    }

    /**
     * <p>
     * 功能描述：计算某种元数据按天计算之后的结果
     * </p>
     * 
     * @param values
     *            每天24小时数据集
     * @param perfMetas
     *            性能元数据
     * @param statiMetas
     *            统计元数据
     * @return 返回计算结果
     */
    private String[] getStatistic(String[][] values, List perfMetas,
            List statiMetas)
    {
        String[] result = new String[perfMetas.size() + statiMetas.size()];
        // table.calculate(modes) gets one store mode per performance column. The first
        // modes.length entries of its result fill the performance part.
        Table table = new Table(new String[result.length], -1);
        table.setValues(values);
        byte[] modes = new byte[perfMetas.size()];
        for (int i = 0; i < perfMetas.size(); i++)
        {
            PerformanceMetadata pm = (PerformanceMetadata) perfMetas.get(i);
            modes[i] = pm.getStoreMode();
        }
        System.arraycopy(table.calculate(modes), 0, result, 0, modes.length);
        for (int i = 0; i < statiMetas.size(); i++)
        {
            StatisticMetadata sm = (StatisticMetadata) statiMetas.get(i);
            // Statistic columns follow the performance columns in the grid, hence the offset
            // modes.length.
            result[i + modes.length] = getStatisticValue(values, i
                    + modes.length, sm);
        }
        return result;
    }

    /**
     * <p>
     * 功能描述：计算小时数据的加权平均
     * </p>
     * 
     * @param array
     *            每天24小时数据集
     * @param col
     *            列
     * @param sm
     *            统计元数据
     * @return 返回根据加权计算后的结果
     */
    private String getStatisticValue(String[][] array, int col,
            StatisticMetadata sm)
    {
        // StatisticMethod supplies one weight per hour slot, 24 in all, indexed by hour.
        StatisticMethod sw = new StatisticMethod(24, sm.getMethod());
        float[] powers = sw.getPowers();
        float power = 0;
        float value = 0;
        for (int i = 0; i < array.length; i++)
        {
            String str = array[i][col];
            // Computes a weighted mean over the hours with a parsable value; null or non-numeric
            // cells add neither value nor weight. E.g. 10 at weight 1 and 20 at weight 3 give
            // (10+60)/4 = 17.5.
            if (str != null)
            {
                try
                {
                    float n = Float.parseFloat(str);
                    value += powers[i] * n;
                    power += powers[i];
                }
                catch (NumberFormatException nfe)
                {
                    continue;
                }
            }
        }
        // No usable hour, i.e. total weight 0, yields an empty string instead of a number.
        if (power != 0)
        {
            return String.valueOf(value / power);
        }
        return "";
    }

    /**
     * <p>
     * 功能描述：获取主键
     * </p>
     * 
     * @param rs
     *            记录集
     * @param nslp
     *            是否多维数据
     * @return 返回主键对象
     * @throws SQLException
     */
    private Object getKey(ResultSet rs, boolean nslp) throws SQLException
    {
        // Keyed data group by mo_id (column 1) plus key (column 2); unkeyed data group by mo_id
        // alone.
        if (nslp)
        {
            MoId_Key mk = new MoId_Key();
            mk.moId = rs.getString(1);
            mk.key = rs.getString(2);
            return mk;
        }
        return rs.getString(1);
    }

    /**
     * <p>
     * 功能描述：读出小时数据按天计算的SQL
     * </p>
     * 
     * @param perfMetas
     *            属性
     * @param statiFields
     *            统计
     * @param primaryKey
     *            主键
     * @return 返回读出小时数据按天计算的SQL语句
     */
    private String getSQL(List perfMetas, List statiFields, String primaryKey)
    {
        // The select list order fixes the positions read in dailyStatistic: mo_id, optional key,
        // hour, performance fields, then statistic fields. The comment after select is an Oracle
        // index hint.
        StringBuffer buffer = new StringBuffer(
                "select /*+ INDEX(p IDX_TF_TT_HOURLY_PERF_ID_TIME)*/ p.mo_id");
        if (primaryKey != null)
        {
            buffer.append(",p.").append(primaryKey);
        }
        buffer.append(",to_char(p.time,'hh24')");
        for (Iterator it = perfMetas.iterator(); it.hasNext();)
        {
            PerformanceMetadata pm = (PerformanceMetadata) it.next();
            buffer.append(",p.").append(pm.getFieldName());
        }
        for (Iterator it = statiFields.iterator(); it.hasNext();)
        {
            String field = (String) it.next();
            buffer.append(",p.").append(field);
        }
        // Ordering by mo_id, key and time is what lets dailyStatistic detect group ends by a
        // change of key.
        buffer
                .append(" from tf_tt_hourly_performance p ,tf_tt_mo m where m.type=? and p.mo_id = m.id and p.time>=trunc(sysdate)-? and p.time<trunc(sysdate)-? and p.month=to_char(sysdate-?,'mm') order by p.mo_id");
        if (primaryKey != null)
        {
            buffer.append(",p.").append(primaryKey);
        }
        buffer.append(",p.time");
        return buffer.toString();
    }

    /**
     * <p>
     * 功能描述：计算两个日期之间的天数差
     * </p>
     * 
     * @param mo
     *            元数据名称
     * @param conn
     *            数据库连接
     * @return 返回计算结果
     * @throws SQLException
     */
    private int getStartDay(String mo, Connection conn) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            // Reads how many days ago this metadata was last summarised; tf_tt_statistic_state
            // rows with type 2 hold daily progress.
            ps = conn
                    .prepareStatement("select trunc(sysdate) - trunc(statistic_date) from tf_tt_statistic_state where statistic_type=2 and statistic_metadata=?");
            ps.setString(1, mo);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                // The last recorded day is already done, hence the minus one: a state date 3 days
                // ago gives 2. The cap at supplementalDay limits back-filling after a long gap. A
                // state date of yesterday gives 0, so nothing runs.
                int result = rs.getInt(1) - 1;
                if (result > supplementalDay)
                {
                    return supplementalDay;
                }
                return result;
            }
            // With no state row for this metadata yet, the shared default is used.
            return getDefaultStartDay(conn);
        }
        finally
        {
            BeanUtil.closeResource(ps);
        }
    }

    /**
     * 根据日数据表中的最新时间计算默认开始日期
     * 
     * @param conn
     *            数据库连接
     * @return 默认开始日期（天前）
     * @throws SQLException
     */
    private int getDefaultStartDay(Connection conn) throws SQLException
    {
        // Once computed, the value is cached for the rest of the run; Integer.MAX_VALUE means not
        // yet computed.
        if (defaultStartDay != Integer.MAX_VALUE)
        {
            return defaultStartDay;
        }
        PreparedStatement ps = null;
        try
        {
            ps = conn
                    .prepareStatement("select trunc(sysdate) - trunc(max(time)) from tf_tt_daily_performance");
            // Uses the newest day in the whole daily table, across all metadata.
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                // An empty table makes max(time) NULL, which getInt reads as 0; that gives -1 and
                // so the supplementalDay fallback. Results from 0 to supplementalDay are raised to
                // at least 1 so yesterday is processed; e.g. a newest row 4 days old gives 3.
                int result = rs.getInt(1) - 1;
                if (result > supplementalDay || result < 0)
                {
                    defaultStartDay = supplementalDay;
                    return supplementalDay;
                }
                defaultStartDay = Math.max(result, 1);
                return defaultStartDay;
            }
            // With no row returned, the same supplementalDay fallback is cached.
            defaultStartDay = supplementalDay;
            return defaultStartDay;
        }
        finally
        {
            BeanUtil.closeResource(ps);
        }
    }

    /**
     * 设置统计天数
     * 
     * @param day
     *            统计天数
     */
    public void setSupplementalDay(int day)
    {
        // This value also caps the resume distance in getStartDay and the fallback in
        // getDefaultStartDay.
        supplementalDay = day;
    }
}
