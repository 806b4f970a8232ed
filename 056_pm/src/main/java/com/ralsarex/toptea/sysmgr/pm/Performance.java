package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.data.DataInfo;
import com.ralsarex.toptea.sysmgr.util.Table;

import java.io.Serializable;

/**
 * <b>性能信息。</b><br>
 * <p>
 * <li>可以通过moId唯一定位到网元</li>
 * <li>具体能提供哪些观测性能由用户在<code>PerformanceMetadata</code>中指定。</li>
 * <li>记录采集时间</li>
 * <li>可序列化</li>
 * 
 */
public class Performance implements Serializable, DataInfo {
    // 网元监控表，纵向为观察性能名称数组metas，横向为值的种类values的二维表格
    private Table table;
    /**
     * endTime equals beginTime unless set separately.
     */
    private long beginTime;
    private long endTime;
    private String moId;
    private String processTime;
    /**
     * 构造一个新的、空的监控网元信息。
     * <p>
     * 
     */
    public Performance() {
        // An empty Table, so getNames and getValues work before any data is set. moId stays null.
        table = new Table();
    }

    /**
     * 使用指定的网元监控MO ID、网元监控表、开始时间构造一个新的网元监控信息。
     * <p>
     * 把<code>beginTime</code>和<code>endTime</code>都设为<code>beginTime</code>
     * <p>
     * 
     * @param moId
     *            一条MO ID。
     * @param table
     *            一个网元监控表。
     * @param beginTime
     *            观察数据的开始时间。
     */
    public Performance(String moId, Table table, long beginTime) {
        this.moId = moId;
        // The given table is held by reference, not copied.
        this.table = table;
        this.beginTime = beginTime;
        this.endTime = beginTime;
    }

    /**
     * 使用指定的网元监控MO ID、网元监控表、开始时间、结束时间构造一个新的网元监控信息。
     * <p>
     * 
     * @param moId
     *            一条MO ID。
     * @param table
     *            一个网元监控表。
     * @param beginTime
     *            观察数据的开始时间。
     * @param endTime
     *            观察数据的结束时间
     */
    public Performance(String moId, Table table, long beginTime, long endTime) {
        this.moId = moId;
        this.table = table;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    /**
     * 使用指定的网元监控MO ID、观察性能名称数组、关键属性位置、观察时间、值得二维数组来实例化一条网元监控记录。<br>
     * <p>
     * 关键属性的位置为关键属性在<code>means</code>数组中的位置，如果没有关键属性，该值为-1。<br>
     * 
     * @param moId
     *            网元对象实例
     * @param means
     *            观察性能名称数组
     * @param keyPos
     *            关键属性位置
     * @param time
     *            数据记录的采集时间
     * @param values
     *            网元MO其他属性（即观察性能）的值二维数组
     * 
     */
    public Performance(String moId, String[] means, int keyPos, long time,
            Object[][] values) {
        table = new Table(means, keyPos);
        table.setValues(values);
        beginTime = time;
        endTime = time;
        this.moId = moId;
    }

    /**
     * 改变表格的表头。<br>
     * 
     * @param metas
     *            要把原来表格改为的新的表头形式。
     */
    public void changeNames(String[] metas) {
        // changeNames goes through resetHead, whereas setNames goes through standard. Performance
        // has a single time span, so nothing needs realigning after either.
        table.resetHead(metas);
    }

    /**
     * 设置表格的表头。<br>
     * 
     * @param metas
     *            要设置表格的表头。
     */
    public void setNames(String[] metas) {
        // Any index mapping returned by standard is not used here, unlike in
        // PerformanceInfo.setNames.
        table.standard(metas);
    }

    /**
     * 设置表格的数据。<br>
     * 
     * @param vals
     *            整个表格的数据。
     */
    public void setValues(Object[][] vals) {
        table.setValues(vals);
    }

    /**
     * 设置观察时间，开始时间和结束时间都设为该时间。<br>
     * 
     * @param time
     *            观察时间
     */
    public void setTime(long time) {
        beginTime = time;
        endTime = time;
    }

    /**
     * 设置MoId名称。<br>
     * 
     * @param id
     *            id
     */
    public void setMoId(String id) {
        moId = id;
    }

    /**
     * 设置观察结束时间。<br>
     * 
     * @param etime
     *            结束时间
     */
    public void setEndTime(long etime) {
        this.endTime = etime;
    }

    /**
     * 设置观察开始时间。
     * <p>
     * 
     * @param btime
     *            开始时间
     */
    public void setBeginTime(long btime) {
        this.beginTime = btime;
    }

    /**
     * 得到观察性能的名称。<br>
     * 
     * @return 表格的表头。
     */
    public String[] getNames() {
        return table.getHead();
    }

    /**
     * 得到观察性能的值数组。<br>
     * 
     * @return 返回网元监控记录的观察性能的值数组。
     */
    public Object[][] getValues() {
        return table.getValues();
    }

    /**
     * 得到开始时间。
     * <p>
     * 
     * @return 观察开始时间。
     */
    public long getTime() {
        // Same value as getBeginTime.
        return beginTime;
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
     * 返回观察时间的结束时间。
     * <p>
     * 
     * @return 观察时间的结束时间。
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * 返回观察时间的开始时间。
     * <p>
     * 
     * @return 观察时间的开始时间。
     */
    public long getBeginTime() {
        return beginTime;
    }

    /**
     * 将一条记录加入到数据当中，该操作不会进行记录重复性的检查。
     * <p>
     * 
     * @param data
     *            要增加的数据。
     */
    public void addLine(Object[] data) {
        table.addLine(data);
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("moId=").append(moId).append(",startTime=").append(
                beginTime).append(",endTime=").append(endTime);
        result.append(",table=").append(table);
        return result.toString();
    }

	/**
	 * No constructor sets processTime; it stays null until setProcessTime is called.
	 */
	public String getProcessTime() {
		return processTime;
	}

	public void setProcessTime(String processTime) {
		this.processTime = processTime;
	}
}
