/*
 * Event object carrying one PerformanceInfo per monitored object, plus an optional two-dimensional
 * head array. Both are kept by reference and can be replaced through the setters.
 */
package com.ralsarex.toptea.sysmgr.pm;

import java.util.EventObject;

/**
 * 定义性能事件类。
 * 
 */
public class PerformanceEvent extends EventObject {
    // 版本号
    private static final long serialVersionUID = 1L;
    private PerformanceInfo[] info;
    private String[][] head;

    public PerformanceEvent(Object source, PerformanceInfo[] info,
            String[][] head) {
        super(source);
        this.info = info;
        this.head = head;
    }

    /**
     * 使用事件源和性能信息数组（每个网元为一条数组记录）构造一个实例。
     * <p>
     * 
     * @param source
     *            事件源。
     * @param info
     *            性能信息数组。
     */
    public PerformanceEvent(Object source, PerformanceInfo[] info) {
        // The head is left null here, so getHead returns null for events built with this
        // constructor unless setHead is called.
        super(source);
        this.info = info;
    }

    /**
     * 获取性能数据。
     * <p>
     * 
     * @return 性能数据。
     */
    public PerformanceInfo[] getInfo() {
        return info;
    }

    public String[][] getHead() {
        return head;
    }

    /**
     * 设置性能数据。
     * <p>
     * 
     * @param info
     *            性能数据。
     */
    public void setInfo(PerformanceInfo[] info) {
        this.info = info;
    }

    public void setHead(String[][] head) {
        this.head = head;
    }
}
