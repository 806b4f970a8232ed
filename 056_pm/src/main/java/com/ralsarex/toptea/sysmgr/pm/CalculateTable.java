/*
 * Buffers partial performance rows, grouped by time, until every column is filled, then hands each
 * completed row back to the caller and drops it from the buffer. Each row holds a Time in column
 * 0, a key in column 1 and one value per named column after that. put routes data through _put,
 * which finds the matching row or appends one, and then through updateLine, which stores the
 * values, fills the "CM." columns from the ConfigManager once all other cells are present, and
 * unlinks the row. Any put that changes lastUpdateTime then runs clearOld to trim old time groups.
 * row counts live entries in lines, and times counts runs of adjacent rows that share begin and
 * end times.
 */
package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMethod;
import com.ralsarex.toptea.sysmgr.util.Table;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Category;

/**
 * 该类用于保存计算中的一些数据，并按时间进行管理。
 */
public class CalculateTable
{
    /** 缺省头行数 */
    private static final int DEFAULT_MAX_ROW = 10;
    /** 缺省活动行数 */
    private static final int DEFAULT_MAX_ACTIVE_ROW = 3;
    /** 缺省保存最大时间 */
    private static final long DEFAULT_MAX_TIMES = 5 * 60 * 1000;
    /** 缺省0行 */
    private static final Object[][] EMPTY_LINES = new Object[0][];
    /** 行个数 */
    private int maxRow = DEFAULT_MAX_ROW;
    /** 活动行数 */
    private int maxActiveRow = DEFAULT_MAX_ACTIVE_ROW;
    /** 保存的最大时间 */
    private long maxTimes = DEFAULT_MAX_TIMES;
    /** 数据行 */
    private Object[][] lines;
    /** 列头 */
    private String[] head;
    /** 总行数 */
    private int row = 0;
    /** 总个数（总时间点数） */
    private int times = 0;
    /** 最后更新时间 */
    private long lastUpdateTime = 0;

    private static final Category logger = Category
            .getInstance(CalculateTable.class);

    /**
     * 创建一个计算数据表。
     * 
     * @param columns
     *            数据表数据列
     */
    public CalculateTable(String[] columns)
    {
        // Named columns start at head index 2, so one column is the minimum and an empty array is
        // rejected.
        if (columns.length < 1)
        {
            throw new IllegalArgumentException("head length < 3");
        }
        // head is the given names shifted right by two, after "time" and "key": {"PM.a","CM.b"}
        // becomes {"time","key","PM.a","CM.b"}. updateLine matches incoming names as "PM."+name,
        // and "CM." names are treated as configuration columns.
        head = new String[columns.length + 2];
        System.arraycopy(columns, 0, head, 2, columns.length);
        head[0] = "time";
        head[1] = "key";
        // Initial capacity is maxActiveRow, which is 3 at this point because no setter has run
        // yet; addLine grows the array when it is full.
        lines = new Object[maxActiveRow][];
    }

    /**
     * 创建一个计算数据表。
     * 
     * @param pm
     *            性能
     */
    public CalculateTable(PerformanceMethod pm)
    {
        // The reference names of the performance method become the table's data columns.
        this(pm.getReference());
    }

    /**
     * 获取数据表中的数据。
     * 
     * @return 数据表中的数据。
     */
    public Object[][] getLines()
    {
        // Returns the internal array itself. Its length can exceed getRow(), and only the first
        // getRow() entries are live rows.
        return lines;
    }

    /**
     * 向数据表中添加数据。当数据表不包含对应的行时，如果mode的添加位(0x01)为1，则将向数据表中添加 新行。
     * 
     * @param manager
     *            元数据管理器
     * @param id
     *            元数据管理对象ID,用于存取该元数据管理对象的属性
     * @param beginTime
     *            时间起点
     * @param endTime
     *            时间终点
     * @param key
     *            数据主键
     * @param names
     *            数据列名
     * @param values
     *            数据
     * @param mode
     *            模式（0x01:添加，0x10:更新）
     * 
     * @return 已经更新过的对应行或null
     */
    public synchronized Object[] put(ConfigManager manager, String id,
            long beginTime, long endTime, Object key, String[] names,
            Object[] values, int mode)
    {
        // Snapshot of lastUpdateTime. updateLine moves it only when a value was actually stored,
        // so a change shows whether trimming is needed.
        long t = lastUpdateTime;
        Object[] result = _put(manager, id, beginTime, endTime, key, names,
                values, mode);
        if (lastUpdateTime != t)
        {
            clearOld();
        }
        return result;
    }

    /**
     * 移除前from至to个时间点的信息，并返回。
     * 
     * @param from
     *            移除起始时间点
     * @param to
     *            移除终止时间点
     * 
     * @return 移除的行
     */
    protected synchronized Object[][] removeTimes(int from, int to)
    {
        // An empty range, or a start at or past the last time group, returns no rows and leaves
        // the table untouched.
        if (from >= times || from >= to)
        {
            return new Object[0][];
        }
        if (to > times)
        {
            to = times;
        }
        // tt ends as the first row of group from, and tf as the first row after group to, or row.
        // Groups are numbered by walking the rows and counting each change of begin/end time. E.g.
        // groups A(rows 0-1), B(row 2), C(rows 3-4) with from=1, to=2 give tt=2 and tf=5, so rows
        // 2-4 are cut.
        int tf = row;
        int tt = 0;
        int n = 0;
        Time time = (Time) lines[0][0];
        for (int i = 1; i < row; i++)
        {
            Time t = (Time) lines[i][0];
            if (time.beginTime != t.beginTime || time.endTime != t.endTime)
            {
                time = t;
                if (n == to)
                {
                    tf = i;
                    break;
                }
                n++;
                if (n == from)
                {
                    tt = i;
                }
            }
        }
        // The removed block is copied out first, then the later rows slide down over it.
        Object[][] result = new Object[tf - tt][];
        System.arraycopy(lines, tt, result, 0, result.length);
        System.arraycopy(lines, tf, lines, tt, row - tf);
        row = row - tf + tt;
        times = times - to + from;
        return result;
    }

    /**
     * 移除第from行后面的所有行，并返回移除的行列表。
     * 
     * @param from
     *            移除起始行
     * @return 移除的行列表
     */
    protected Object[][] removeLine(int from)
    {
        // Cuts everything from row from to the last live row.
        return removeLine(from, row);
    }

    /**
     * 移除from至to的所有行，并返回移除的行列表。
     * 
     * @param from
     *            移除起始行
     * @param to
     *            移除终止行
     * @return 移除的行列表
     */
    protected synchronized Object[][] removeLine(int from, int to)
    {
        // An empty or out-of-range span removes nothing; to is clipped to row.
        if (from >= row || from >= to)
        {
            return new Object[0][];
        }
        if (to > row)
        {
            to = row;
        }
        Object[][] result = new Object[to - from][];
        System.arraycopy(lines, from, result, 0, result.length);
        System.arraycopy(lines, to, lines, from, row - to);
        row = row - to + from;
        // With zero or one row left, the group count equals the row count. Otherwise times is
        // recounted by scanning adjacent rows for a change of begin or end time.
        if (row <= 1)
        {
            times = row;
            return result;
        }
        int n = 1;
        Time time = (Time) lines[0][0];
        for (int i = 1; i < row; i++)
        {
            Time t = (Time) lines[i][0];
            if (time.beginTime != t.beginTime || time.endTime != t.endTime)
            {
                n++;
                time = t;
            }
        }
        times = n;
        return result;
    }

    /**
     * 向数据表中添加数据。当数据表不包含对应的行时，如果mode的添加位(0x01)为1，则将根据performance
     * 的值自动向数据表中添加新行。
     * 
     * @param manager
     *            元数据管理器
     * @param id
     *            元数据管理对象ID,用于存取该元数据管理对象的属性
     * @param performance
     *            插入数据
     * @param mode
     *            模式
     * 
     * @return 已经更新过的对应各行
     */
    public synchronized Object[][] put(ConfigManager manager, String id,
            Performance performance, int mode)
    {
        // Same snapshot as in the single-row put: clearOld runs only if some value was stored.
        long t = lastUpdateTime;
        Table table = performance.getTable();
        String[] names = table.getHead();
        Object[][] values = table.getValues();
        int key = table.getKey();
        // A key column of -1 means the data carries one unkeyed row. Only values[0] is stored,
        // under a null key, through the single-row put, which runs clearOld itself.
        if (key == -1)
        {
            if (values.length == 0)
            {
                return EMPTY_LINES;
            }
            Object[] result = put(manager, id, performance.getBeginTime(),
                    performance.getEndTime(), null, names, values[0], mode);
            return result == null ? EMPTY_LINES : new Object[][] { result };
        }
        // For keyed data, each row's own key-column value becomes its row key. _put is called
        // directly so that clearOld runs once after the loop instead of once per row.
        List<Object[]> list = new ArrayList<Object[]>();
        for (int i = 0; i < values.length; i++)
        {
            Object[] result = _put(manager, id, performance.getBeginTime(),
                    performance.getEndTime(), values[i][key], names, values[i],
                    mode);
            if (result != null)
            {
                list.add(result);
            }
        }
        // clearOld runs on both exits whenever any value was stored, even if no row became
        // complete.
        if (list.size() == 0)
        {
            if (lastUpdateTime != t)
            {
                clearOld();
            }
            return EMPTY_LINES;
        }
        Object[][] rt = new Object[list.size()][];
        list.toArray(rt);
        if (lastUpdateTime != t)
        {
            clearOld();
        }
        return rt;
    }

    /**
     * 清除过时行。
     *  
     */
    private void clearOld()
    {
        // A completed row leaves the table without lowering times, so row can be 0 here.
        if (times <= maxActiveRow || row == 0)
        {
            return;
        }
        // Walks backward from the newest row, counting time groups in n. Groups 1..maxActiveRow
        // are always kept. From group maxActiveRow+1 on, tf marks the top of the oldest run of
        // rows whose updateTime is older than lastUpdateTime - maxTimes. Rows 0..tf-1 are then
        // dropped.
        Time time = (Time) lines[row - 1][0];
        boolean start = false;
        int tf = 0;
        int n = 1;
        for (int i = row - 2; i >= 0; i--)
        {
            Time t = (Time) lines[i][0];
            if (t.beginTime != time.beginTime || t.endTime != time.endTime)
            {
                n++;
                time = t;
                if (n > maxActiveRow)
                {
                    start = true;
                }
                if (n > maxRow)
                {
                    // Row i opens group maxRow+1 counted from the newest, so i+1 drops that group
                    // and every older row, leaving maxRow groups. A stale cut found earlier in the
                    // walk lies higher and is kept instead.
                    tf = tf == 0 ? i + 1 : tf;
                    break;
                }
            }
            if (start)
            {
                // Staleness is measured against the last write, not the clock. E.g. with maxTimes
                // 300000 and lastUpdateTime 1000000, a row updated at 600000 is stale (600000 <
                // 700000), while one updated at 800000 is not.
                if (t.updateTime < lastUpdateTime - maxTimes)
                {
                    tf = tf == 0 ? i + 1 : tf;
                }
                else
                {
                    // A fresh row protects itself and every newer row, so the cut restarts from
                    // the rows below it.
                    tf = 0;
                }
            }
        }
        // Survivors shift to index 0; a tf of 0 leaves the rows as they are.
        System.arraycopy(lines, tf, lines, 0, row - tf);
        row -= tf;
        times = n;
    }

    /**
     * 
     * <p>
     * 功能描述：把数据写进内存表
     * </p>
     * 
     * @param manager
     * @param id
     * @param beginTime
     * @param endTime
     * @param key
     * @param names
     * @param values
     * @param mode 模式（0x01:添加，0x10:更新）
     * @return 已经更新过的对应行或null
     */
    private Object[] _put(ConfigManager manager, String id, long beginTime,
            long endTime, Object key, String[] names, Object[] values, int mode)
    {
        // 查找对应数据行。
        for (int i = 0; i < row; i++)
        {
            // Rows are scanned in insertion order. Data whose begin time is earlier than any
            // stored row's is logged and dropped; so is data whose begin equals a stored row's but
            // whose end is earlier. E.g. with a stored row for 100-300, data for 50-... or 100-200
            // is rejected. A row matches only on equal begin, end and key.
            Time time = (Time) lines[i][0];
            if (beginTime <= time.beginTime)
            {
                if (beginTime < time.beginTime)
                {
                    logger.warn("\ufffd\u043c\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd");
                    return null;
                }
                if (endTime <= time.endTime)
                {
                    if (endTime < time.endTime)
                    {
                        logger.warn("\ufffd\u043c\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd");
                        return null;
                    }
                    if (BeanUtil.equals(lines[i][1], key))
                    {
                        // The row matches, but mode lacks the update bit 0x10, so nothing is
                        // written.
                        if ((mode & 0x10) == 0)
                        {
                            return null;
                        }
                        return updateLine(manager, id, i, names, values);
                    }
                }
            }
        }
        // 相关行没有找到。如果不允许添加，则不作处理。
        if ((mode & 1) == 0)
        {
            return null;
        }
        // 添加新行。
        Time time = new Time();
        time.beginTime = beginTime;
        time.endTime = endTime;
        // The new line is sized by the head, as addLine requires that size to equal the head length.
        Object[] line = new Object[head.length];
        line[0] = time;
        line[1] = key;
        addLine(line);
        // 更新新行。
        return updateLine(manager, id, row - 1, names, values);
    }

    /**
     * 添加数据行。
     * 
     * @param line
     *            数据行
     */
    private void addLine(Object[] line)
    {
        if (line.length != head.length)
        {
            throw new IllegalArgumentException("line size != head size:"
                    + line.length + " != " + head.length);
        }

        // When the array is full, capacity becomes row*3/2+1, e.g. 3 → 5 → 8 → 13.
        if (lines.length == row)
        {
            // 数据不足，数据行扩张50%.
            Object[][] nLines = new Object[row * 3 / 2 + 1][];
            System.arraycopy(lines, 0, nLines, 0, row);
            lines = nLines;
        }
        // "CM." cells get a non-null placeholder, so the completeness check in updateLine waits
        // only for PM data. Real values replace the placeholders when the row completes.
        for (int i = 0; i < head.length; i++)
        {
            if (head[i] != null && head[i].startsWith("CM."))
            {
                line[i] = EMPTY_LINES;
            }
        }
        lines[row] = line;
        row++;
        // A first row starts one time run. Each later row adds a run only when its begin or end
        // differs from the row before it.
        if (row == 1)
        {
            times = 1;
        }
        else
        {
            Time time = (Time) lines[row - 2][0];
            Time t = (Time) lines[row - 1][0];
            if (time.beginTime != t.beginTime || time.endTime != t.endTime)
            {
                times++;
            }
        }
    }

    /**
     * 清除内部表。
     */
    public synchronized void clear()
    {
        // Only the counters are reset. The array keeps its capacity and old references, which
        // later adds overwrite.
        row = 0;
        times = 0;
    }

    /**
     * 更新行数据。
     * 
     * @param manager
     *            元数据管理器
     * @param id
     *            元数据管理对象ID,用于存取该元数据管理对象的属性
     * @param row
     *            行号
     * @param names
     *            数据列名
     * @param values
     *            数据
     * 
     * @return 更新后的数据行或null。
     */
    private Object[] updateLine(ConfigManager manager, String id, int row,
            String[] names, Object[] values)
    {
        // One timestamp serves every field stored by this call.
        long t = System.currentTimeMillis();
        boolean update = false;
        for (int i = 0; i < names.length; i++)
        {
            // Incoming names are bare and matched against head as "PM."+name. Names with no such
            // column are ignored; if none match, the row is untouched and null is returned.
            String name = "PM." + names[i];
            for (int j = 0; j < head.length; j++)
            {
                if (StringUtil.equals(name, head[j]))
                {
                    lines[row][j] = values[i];
                    // The first stored value stamps both the row's updateTime and the table's
                    // lastUpdateTime. put uses the latter to detect writes, and clearOld uses both
                    // to judge staleness.
                    if (!update)
                    {
                        ((Time) lines[row][0]).updateTime = t;
                        lastUpdateTime = t;
                        update = true;
                    }
                    break;
                }
            }
        }
        if (update)
        {
            // 判断:数据是否完整。
            for (int i = 2; i < lines[row].length; i++)
            {
                // A single missing cell keeps the row in the table, waiting for later data.
                if (lines[row][i] == null)
                {
                    return null;
                }
            }
            // 更新CM数据。
            for (int i = 2; i < lines[row].length; i++)
            {
                // CM values are read from the manager only at completion, with the prefix
                // stripped: "CM.x" asks for attribute x of object id.
                if (head[i].startsWith("CM."))
                {
                    lines[row][i] = manager.getMoAttribute(id,
                            head[i].substring(3));
                }
            }
            // 删除对应行。
            Object[] line = lines[row];
            System.arraycopy(lines, row + 1, lines, row, this.row - row - 1);
            this.row--;
            return line;
        }
        return null;
    }

    /**
     * 获取列头。
     * 
     * @return 列头。
     */
    public String[] getHead()
    {
        return head;
    }

    /**
     * 获取内部数据表最大头行数。
     * 
     * @return 内部数据表最大头行数。
     */
    public int getMaxRow()
    {
        return maxRow;
    }

    /**
     * 获取内部数据表最大活动行数。
     * 
     * @return 内部数据表最大活动行数。
     */
    public int getMaxActiveRow()
    {
        return maxActiveRow;
    }

    /**
     * 获取内部数据表总行数。
     * 
     * @return 内部数据表总行数。
     */
    public int getRow()
    {
        return row;
    }

    /**
     * 获取内部数据表总时间个数。
     * 
     * @return 内部数据表总时间个数。
     */
    public int getTimes()
    {
        return times;
    }

    /**
     * 获取内部数据表保存的最大时间（毫秒）。
     * 
     * @return 内部数据表保存的最大时间（毫秒）。
     */
    public long getMaxTimes()
    {
        return maxTimes;
    }

    /**
     * 设置最大保存行数。
     * 
     * @param maxRow
     *            最大保存行数。
     */
    public synchronized void setMaxRow(int maxRow)
    {
        // maxRow may not fall below maxActiveRow. Each setter trims at once with clearOld under
        // the new limits.
        if (maxRow < maxActiveRow)
        {
            throw new IllegalArgumentException("set max row:" + maxRow
                    + "> max active row:" + maxActiveRow);
        }
        this.maxRow = maxRow;
        clearOld();
    }

    /**
     * 设置最大活动行数。
     * 
     * @param maxActive
     *            最大活动行数。（1-maxRow）
     */
    public synchronized void setMaxActiveRow(int maxActive)
    {
        // Must be at least 1, so the newest time group is always kept.
        if (maxActive < 1)
        {
            throw new IllegalArgumentException("set max active row < 1:"
                    + maxActive);
        }
        this.maxActiveRow = maxActive;
        clearOld();
    }

    /**
     * 设置最大保持数据的时间长度（毫秒）。
     * 
     * @param maxTimes
     *            最大保持数据的时间长度（毫秒）。
     */
    public synchronized void setMaxTimes(long maxTimes)
    {
        // Retention shorter than one minute (60000 ms) is rejected.
        if (maxTimes < 60 * 1000)
        {
            throw new IllegalArgumentException("maxTimes:" + maxTimes
                    + " < 60000ms");
        }
        this.maxTimes = maxTimes;
        clearOld();
    }

    /**
     * 规范统计的内容。当注册的参考属性变化时，需要统计的内容也将重新规划。
     * 
     * @param newHead
     *            新参考列名
     * @return old→new列号映射。（-1表示无对应列号）
     */
    public synchronized int[] standard(String[] newHead)
    {
        // 若参考列头不变，则不作处理。
        if (Arrays.equals(head, newHead))
        {
            // Arrays.equals compares element by element. The new array replaces the old reference,
            // and null tells the caller there is no remapping.
            head = newHead;
            return null;
        }
        // 新旧列对应。
        int[] result = new int[head.length - 2];
        for (int i = 2; i < head.length; i++)
        {
            result[i - 2] = -1;
            for (int j = 0; j < newHead.length; j++)
            {
                if (head[i].equals(newHead[j]))
                {
                    result[i - 2] = j;
                    break;
                }
            }
        }
        // 重新组织各行。
        for (int i = 0; i < row; i++)
        {
            // Every live row is rebuilt; slots beyond row are left as they are.
            standard(newHead.length, result, i);
        }
        // 设置新信息。
        head = newHead;
        return result;
    }

    /**
     * 规范，更新一行。
     * 
     * @param newSize
     *            新大小
     * @param map
     *            旧→新换列列号。
     * @param index
     *            需要规范的行。
     */
    private void standard(int newSize, int[] map, int index)
    {
        // The rebuilt row keeps its Time and key. Each surviving old cell moves to its mapped
        // index, dropped columns are discarded, and new columns start null.
        Object[] line = new Object[newSize + 2];
        // 拷贝时间、主键列。
        line[0] = lines[index][0];
        line[1] = lines[index][1];

        // 移动数据。
        for (int i = 0; i < map.length; i++)
        {
            if (map[i] >= 0)
            {
                line[map[i]] = lines[index][i + 2];
            }
        }
        // The old row array is replaced, not resized.
        lines[index] = line;
    }

    /**
     * 时间。
     */
    private static class Time
    {
        /** 时间起点。 */
        long beginTime;
        /** 时间终点。 */
        long endTime;
        /** 更新时间。 */
        long updateTime;
    }
}
