package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.util.Callback;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * <b>性能管理。</b><br>
 * <p>
 * PerformanceManager用来管理系统中所有监控对象的监控数据，主要包含以下功能：
 * <li>保存观察数据</li>
 * <li>支持观察数据在内存和数据库之间交换</li>
 * <li>支持保存观察数据到历史性能表</li>
 * <li>提供观察数据查询</li>
 * <li>对于观察数据变化进行事件发布（publish），以便相关部件及时处理</li>
 * <p>
 * 
 */
public interface PerformanceManager {
    // 性能发送主题
    public static final String PERFORMANCE_TOPIC = "performance";
    // 性能发送的源
    public static final String PERFORMANCE_EVENT_SOURCE = "PerformanceManager";
    // 实时,快照表
    public static final int CYCLE_REAL = 0;
    // 日
    public static final int CYCLE_DAY = 1;
    // 周
    public static final int CYCLE_WEEK = 2;
    // 月
    public static final int CYCLE_MONTH = 3;
    // 季
    public static final int CYCLE_QUARTER = 4;
    // 小时
    public static final int CYCLE_HOUR = 5;

    /**
     * 根据存储周期读取该网元的性能。
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param moId
     *            网元ID
     * @return 该网元MO的性能
     */
    public PerformanceInfo fetchPerformance(int cycle, String moId);

    /**
     * 根据存储周期读取多个网元的性能。
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param moIds
     *            需要监控的网元列表
     * @return moIds中MO的性能
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String[] moIds);

    /**
     * 根据moId取多条性能，需要时间参数
     * 
     * @param moId
     *            网元ID
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     */
    public PerformanceInfo[] fetchPerformance(String moId, long startTime, long endTime);

    /**
     * 根据数据类型取得最近的count个性能
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param type
     *            性能存储数据的类型
     * @param count
     *            性能记录的数目
     * @return 最近的count条性能数据
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String type, int count);

    /**
     * 根据数据类型取得一段时间内的性能数据，不分页
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param type
     *            性能存储数据的类型
     * @param startTime
     *            性能存储数据的开始时间
     * @param endTime
     *            性能存储数据的结束时间
     * @return 从startTime到endTime的性能数据
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String type, long startTime, long endTime);

    /**
     * 根据数据类型取得一段时间内的性能数据，分页每页按照修改时间从后到前（即从新到旧）
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param type
     *            性能存储数据的类型
     * @param startTime
     *            性能存储数据的开始时间
     * @param endTime
     *            性能存储数据的结束时间
     * @param count
     *            每页的大小
     * @return 从startTime到endTime的性能数据
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String type, long startTime, long endTime, int count);

    /**
     * 根据数据类型取得一段时间内的性能数据，分页每页按照修改时间从后到前（即从新到旧）
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param type
     *            性能存储数据的类型
     * @param startTime
     *            性能存储数据的开始时间
     * @param endTime
     *            性能存储数据的结束时间
     * @param count
     *            每页的大小
     * @param page
     *            该页的页码
     * @return 从startTime到endTime的性能数据
     */
    public PerformanceInfo[] fetchPerformance(int cycle, String type, long startTime, long endTime, int count, int page);

    /**
     * 根据数据类型取得一段时间内的性能数据，分页每页按照修改时间从前到后（即从旧到新）
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param type
     *            性能存储数据的类型
     * @param startTime
     *            性能存储数据的开始时间
     * @param endTime
     *            性能存储数据的结束时间
     * @param count
     *            每页的大小
     * @param page
     *            该页的页码
     * @return 从startTime到endTime的性能数据
     */
    public PerformanceInfo[] fetchPerformancePrevious(int cycle, String type, long startTime, long endTime, int count,
            int page);

    /**
     * 根据数据类型取得一段时间内的性能数据，多用于需要每个PerformanceInfo都执行相同方法的情况
     * 分页每页按照修改时间从后到前（即从新到旧）
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param type
     *            性能存储数据的类型
     * @param startTime
     *            性能存储数据的开始时间
     * @param endTime
     *            性能存储数据的结束时间
     * @param count
     *            每页的大小
     * @param page
     *            该页的页码
     * @param callback
     *            分页操作
     */
    public void fetchPerformance(int cycle, String type, long startTime, long endTime, int count, int page,
            Callback callback);

    /**
     * 根据数据类型取得一段时间内的性能数据，多用于需要每个PerformanceInfo都执行相同方法的情况
     * 分页每页按照修改时间从前到后（即从旧到新）
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param type
     *            性能存储数据的类型
     * @param startTime
     *            性能存储数据的开始时间
     * @param endTime
     *            性能存储数据的结束时间
     * @param count
     *            每页的大小
     * @param page
     *            该页的页码
     * @param callback
     *            分页操作
     */
    public void fetchPerformancePrevious(int cycle, String type, long startTime, long endTime, int count, int page,
            Callback callback);

    /**
     * 从快照表中读取该moId对应的快照
     * 
     * @param moId
     *            网元ID
     * @param modifyTime
     *            快照的时间
     * @return 该网元MO的截至时间为modifyTime的快照性能
     */
    public PerformanceInfo fetchSnap(String moId, long modifyTime);

    /**
     * 直接从快照表中读取该moId对应的最近快照
     * 
     * @param moId
     *            需要取快照的网元MO
     * @return 该网元MO的当前快照性能
     */
    public PerformanceInfo fetchSnap(String moId);

    /**
     * 更新快照性能
     * 
     * @param info
     *            新的性能信息
     * @param cycle
     *            性能存储数据的周期
     */
    public void updateSnap(Performance info, int cycle);

    /**
     * 更新快照性能
     * 
     * @param info
     *            新的性能信息
     */
    public void updateSnap(Performance info);

    /**
     * 更新一批性能数据。<br>
     * 
     * @param infos
     *            Performance的实例。
     * @param cycles
     *            多个性能的存储周期
     */
    public void updateSnap(Performance[] infos, int[] cycles);

    /**
     * 更新一批性能数据
     * 
     * @param infos
     *            所有Perfornamce
     */
    public void updateSnap(Performance[] infos);

    /**
     * 更新纯cache类型的数据
     * 
     * @param infos
     *            所有Perfornamce
     * @param isCache
     *            必须为true
     */
    public void updateSnap(Performance[] infos, boolean isCache);

    /**
     * 存储给定类型的性能.
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param type
     *            性能存储数据的类型
     * @throws SQLException
     */
    public void storePerformanceByType(String type, int cycle) throws SQLException;

    /**
     * 存储给定网元id的性能.
     * 
     * @param cycle
     *            性能存储数据的周期
     * @param id
     *            网元id
     * @throws SQLException
     */
    public void storePerformanceByMo(String id, int cycle) throws SQLException;

    /**
     * 存储数据到历史性能库
     * 
     * @param values
     *            候选存储数据队列
     * @param cycle
     *            性能存储数据的周期
     * @throws SQLException
     */
    public void storePerformance(Object values, int cycle) throws SQLException;

    /**
     * 合并Performance中MoId和ProtocolType相同的记录
     * 
     * @param performances
     *            需要合并记录的数组
     * @return 合并之后的记录数组
     */
    public Performance[] unitePerfs(Performance[] performances);

    /**
     * 增加性能的处理器
     * 
     * @param process
     *            需要新增的处理器
     */
    public void addPerformanceProcess(PerformanceProcess process);

    /**
     * 取得所有性能的处理器
     * 
     * @return 所有的性能处理器
     */
    public PerformanceProcess[] getAllPerformanceProcesses();

    /**
     * Delete a specific performance information.
     * 
     * @param type
     *            性能类型
     */
    public int deleteForbidenType(String type);

    /**
     * Update a specific type information for performance.
     * 
     * @param mtype
     *            性能类型
     * @param type
     *            事件类型
     */
    public int updateForbidenType(String mtype, String type);

    /**
     * Add a new type to forbiden table.
     * 
     * @param type
     *            事件类型
     * @param description
     *            描述
     */
    public int addForbidenType(String type, String description);

    /**
     * 根据特定的性能类型查询是否存在该类型.
     * 
     * @param type
     *            性能类型
     * @return true 存在 false 不存在
     */
    public boolean getForbidenTypeByType(String type);

    /**
     * Get all types defined in the forbiden table
     * 
     * @return ForbidenTypeInfo
     */
    public ArrayList<ForbidenTypeInfo> getAllForbidenTypes();
    
    /**
     * 清除该类型的记录
     */
    public void cleanSnap(String type);
}
