package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.util.Line;
import com.ralsarex.toptea.sysmgr.util.Table;

import java.io.Serializable;
import java.util.Properties;

/**
 * 性能信息。<br>
 * <p>
 * MO ID用来唯一表示被检测的对象，表头中的每一项都记录观察的开始时间和结束时间。
 */
public class PerformanceInfo implements Serializable, Cloneable {
    // 版本号
    private static final long serialVersionUID = 1L;
    private Table table = null; // 网元监控表，纵向为观察对象的类型，横向为值得二维表格
    private long[] startTimes = null; // 为每一类观察项记录观察开始时间
    private long[] endTimes;// 为每一类观察项纪录观察结束时间
    private String moId;// 网元观察对象
    private String processTime;
    public PerformanceInfo() {
    }

    /**
     * 使用指定的性能表和开始时间构造一个新的网元监控信息。
     * <p>
     * 该方法是受保护的。
     * <p>
     * 注意：结束时间与<code>startTimes</code>相同
     * 
     * @param moId
     *            MO ID
     * @param table
     *            一个性能表。
     * @param startTimes
     *            观察项的开始时间。
     */
    protected PerformanceInfo(String moId, Table table, long[] startTimes) {
        // endTimes is the same array object as startTimes, so writing an element through one is
        // seen through the other.
        this.table = table;
        this.startTimes = startTimes;
        this.endTimes = startTimes;

        this.moId = moId;
        // A null startTimes is accepted. Otherwise it must have one entry per head column.
        if (startTimes != null
                && startTimes.length != table.getHead().length) {
            throw new IllegalArgumentException("times.length!=head.legth("
                    + startTimes.length + "!=" + table.getHead().length + ")");
        }
    }

    /**
     * 使用指定的性能表和时间构造一个新的网元监控信息。
     * <p>
     * 该方法是受保护的。
     * <p>
     * 注意：该方法使用全部都是同一时间的<code>startTimes</code>
     * 
     * @param moId
     *            MO ID
     * @param table
     *            一个性能表。
     * @param time
     *            观察项的时间。
     */
    protected PerformanceInfo(String moId, Table table, long time) {
        this.table = table;
        // table must be assigned first, because setTime sizes the time arrays from the head
        // length.
        setTime(time);
        this.moId = moId;
    }

    /**
     * 使用指定的MO ID、表头数组、关键属性的位置、观察时间、值的二维数组来实例化一条网元监控记录。
     * <p>
     * 注意：结束时间与<code>startTimes</code>相同
     * 
     * @param moId
     *            网元对象实例MO ID
     * @param head
     *            观察性能名称数组
     * @param keyPos
     *            关键属性位置
     * @param startTimes
     *            各项数据记录的采集开始时间数组
     * @param values
     *            网元MO其他属性（即观察性能）的值二维数组
     * 
     */
    public PerformanceInfo(String moId, String[] head, int keyPos,
            long[] startTimes, Object[][] values) {
        table = new Table(head, keyPos);
        table.setValues(values);
        this.startTimes = startTimes;
        this.endTimes = startTimes;
        this.moId = moId;
        if (startTimes != null
                && startTimes.length != table.getHead().length) {
            throw new IllegalArgumentException("times.length!=head.legth("
                    + startTimes.length + "!=" + table.getHead().length + ")");
        }

    }

    /**
     * 使用指定的MO ID、表头数组、关键属性的位置、观察时间、值的二维数组来实例化一条网元监控记录。
     * <p>
     * 注意：这个方法全部使用同一个<code>time</code>作为开始时间和结束时间。
     * 
     * @param moId
     *            网元对象实例MO ID
     * @param head
     *            观察性能名称数组
     * @param keyPos
     *            关键属性位置
     * @param time
     *            数据记录的采集时间
     * @param values
     *            网元MO其他属性（即观察性能）的值二维数组
     * 
     */
    public PerformanceInfo(String moId, String[] head, int keyPos, long time,
            Object[][] values) {
        table = new Table(head, keyPos);
        table.setValues(values);
        // Called after the table is built for the same reason: setTime reads the head length.
        setTime(time);
        this.moId = moId;
    }

    /**
     * 设置表格各项的名称，名称的个数即表示性能表的宽度。
     * <p>
     * 通过该设置可以改变记录的顺序。
     * 
     * @param head
     *            性能表的表头。
     */
    public void setNames(String[] head) {
        // Entry i of the mapping gives the new position of old column i, negative when that column
        // was dropped. Start times follow their columns, and columns new to the head get time 0. A
        // null mapping leaves startTimes unchanged.
        int[] result = table.standard(head);
        if (result != null) {
            long[] times = new long[head.length];
            long[] ends = endTimes == null ? null : new long[head.length];
            for (int i = 0; i < result.length; i++) {
                if (result[i] >= 0) {
                    times[result[i]] = startTimes[i];
                    if (ends != null) {
                        ends[result[i]] = endTimes[i];
                    }
                }
            }
            startTimes = times;
            endTimes = ends;
        }
    }

    /**
     * 设置表格的数据。<br>
     * 
     * @param values
     *            整个表格的数据。
     */
    public void setValues(Object[][] values) {
        table.setValues(values);
    }

    /**
     * 设置观察开始时间，结束时间与开始时间相同。
     * <p>
     * 
     * @param times
     *            开始时间数组。
     */
    public void setTimes(long[] times) {
        // A null array is accepted. Otherwise its length must match the head.
        if (times != null
                && times.length != table.getHead().length) {
            throw new IllegalArgumentException("times.length!=head.legth("
                    + times.length + "!=" + table.getHead().length + ")");
        }
        this.startTimes = times;
        // Start and end times share one array after this call.
        this.endTimes = startTimes;

    }

    /**
     * 设置观察开始开始结束时间。 注意：该方法所有的属性都相同
     * <p>
     * 
     * @param time
     *            开始时间。
     */
    public void setTime(long time) {
        // Existing arrays are reused when their size matches the head; otherwise new ones are
        // allocated. Both arrays are filled with the same time.
        if (startTimes == null
                || startTimes.length != table.getHead().length) {
            startTimes = new long[table.getHead().length];
        }
        for (int i = 0; i < startTimes.length; i++) {
            startTimes[i] = time;
        }
        if (endTimes == null
                || endTimes.length != table.getHead().length) {
            endTimes = new long[table.getHead().length];
        }
        for (int i = 0; i < endTimes.length; i++) {
            endTimes[i] = time;
        }
    }

    /**
     * 设置MoId名称。<br>
     * 
     * @param moId
     *            id
     */
    public void setMoId(String moId) {
        this.moId = moId;
    }

    /**
     * 设置开始时间
     * <p>
     * 
     * @param times
     *            开始时间数组
     */
    public void setStartTimes(long[] times) {

        // Unlike setTimes, there is no length check against the head, and endTimes is left
        // unchanged.
        startTimes = times;
    }

    /**
     * 设置结束时间
     * <p>
     * 
     * @param times
     *            结束时间数组
     */
    public void setEndTimes(long[] times) {

        endTimes = times;
    }

    /**
     * 得到观察项目大类的名称。<br>
     * 
     * @return 获得观察项目大类的名称数组。
     */
    public String[] getNames() {
        return table.getHead();
    }

    /**
     * 得到性能数据的二维数组。<br>
     * 
     * @return 返回观察性能的值数组。
     */
    public Object[][] getValues() {
        return table.getValues();
    }

    /**
     * 得到开始时间数组。
     * <p>
     * 
     * @return 观察开始时间。
     */
    public long[] getTimes() {
        return startTimes;
    }

    /**
     * 获得观察对象的MO ID。
     * <p>
     * 
     * @return 观察对象的MO ID。
     */
    public String getMoId() {
        return moId;
    }

    /**
     * 获得网元监控表。<br>
     * 
     * @return 网元监控表。
     */
    public Table getTable() {
        return table;
    }

    /**
     * 返回观察时间的结束时间数组。
     * <p>
     * 
     * @return 观察时间的结束时间数组。
     */
    public long[] getEndTimes() {
        return endTimes;
    }

    /**
     * 返回观察时间的开始时间数组。
     * <p>
     * 
     * @return 观察时间的开始时间数组。
     */
    public long[] getStartTimes() {
        return startTimes;
    }

    /**
     * The table and both time arrays are copied, so the clone is independent. Arrays that were
     * shared become two separate copies.
     */
    public Object clone() throws CloneNotSupportedException {
        PerformanceInfo result = (PerformanceInfo) super.clone();
        result.table = (Table) table.clone();
        result.startTimes = startTimes == null ? null : startTimes.clone();
        result.endTimes = endTimes == null ? null : endTimes.clone();
        result.processTime = processTime;
        return result;
    }

    /**
     * 返回一个子集合，该集合符合特定的条件
     * 
     * @param condition
     *            过滤条件，参照
     *            {@link com.ralsarex.toptea.sysmgr.util.Table#getLinesByExpression(Properties)}
     * @return 如果没有找到合适的记录，则返回null
     */
    public PerformanceInfo getSubPerformance(Properties condition) {
        Line[] lines = table.getLinesByExpression(condition);
        if (lines.length == 0) // 不包含合适的记录了
            return null;
        // Same head and key as the original, holding only the matching lines.
        Table dest = new Table(table.getHead(), table.getKey());
        for (int i = 0; i < lines.length; i++) {
            dest.addLine(lines[i]);
        }
        // The subset gets its own copies of the original start and end times.
        PerformanceInfo sub = new PerformanceInfo(moId, dest,
                startTimes == null ? null : startTimes.clone());
        sub.endTimes = endTimes == null ? null : endTimes.clone();
        return sub;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("moId=" + moId + ",time={");
        // One entry per time, read together with the head at the same index.
        for (int i = 0; i < startTimes.length; i++) {
            result.append("[name=").append(table.getHead()[i]).append(
                    ",startTime=").append(startTimes[i]).append(",endTime=")
                    .append(endTimes[i]).append("];");
        }
        result.append(",table=").append(table);
        return result.toString();
    }
    
    /**
     * 返回数据入库的时间
     */
    public String getProcessTime() {
		return processTime;
	}

    /**
     * 设置数据入库的时间
     */
	public void setProcessTime(String processTime) {
		this.processTime = processTime;
	}
}
