/*
 * Declares codes for source kinds and data cycles, a result limit and a session name, and has
 * implementers report how many datasets they hold and return them as JFreeChart datasets.
 */
package com.ralsarex.toptea.sysmgr.pm.data;

import org.jfree.data.general.Dataset;

public interface DataSource {

    public static final int DATABASE = 0;
    public static final int MEMORY = 1;
    public static final int CUSTOM = 2;

    public static final int RESULT_MAX = 20000;

    // 指标类型
    public static final int REAL_CYCLE = 0;

    public static final int DAY_CYCLE = 1;

    public static final int WEEK_CYCLE = 2;

    public static final int MONTH_CYCLE = 3;

    public static final int HOUR_CYCLE = 5;

    // Dataset 容器的 session 名称
    public static final String CHART_CONTAINER_SESSION = "com.ralsarex.toptea.sysmgr.pm.container";

    public int size();

    public Dataset[] getDataset();
}
