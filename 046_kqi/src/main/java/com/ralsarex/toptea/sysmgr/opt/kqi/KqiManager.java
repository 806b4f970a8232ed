package com.ralsarex.toptea.sysmgr.opt.kqi;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.opt.kqi.exception.DaoException;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface KqiManager 
{
	/**
	 * 默认的Kpi定义类型名称的type标记，如："&type.perf.attr"中的&符号。
	 */
	String TYPE_TAG="&";
	/**
	 * 默认的Kpi定义性能名称的perf标记，如："$value[type.perf.attr]"中的$符号。
	 */
	String PERF_TAG="$";
	/**
	 * 默认的Kpi定义属性名称的attr标记，如："&type.perf.#attr"中的#符号。<br>
	 * 没有"#"号时，表示取type.perf的所有属性及对应值。
	 */
	String ATTR_TAG="#";
	
	/**
	 * KQI定义中type、perf、attr之间的间隔offset标记。
	 */
	String TYPE_PERF_TAG=".";

	/**
	 * KQI定义中，指定的moid排序字符。
	 */
	String MO_ORDER_TAG="@";
	
	/**
	 * KQI定义中，type之后和perf之前的可选过滤字符开始。
	 */
	String MO_FILTER_TAG_BEGIN="[";
	
	/**
	 * KQI定义中，type之后和perf之前的可选过滤字符结束。
	 */
	String MO_FILTER_TAG_END="]";
	
	/**
	 * 根据kpi的id取得相对应的kpi定义
	 * @param id KPI的id
	 * @return
	 */
	public KqiDefine findKqiDefine(String id);
	
	/**
	 * 根据kpi的Filter，取得相对应的kqi定义
	 * 
	 * @param filter kqi的过滤条件
	 * @return
	 */
	public Map findKqiDefineByFilter(KqiDefineFilter filter) throws SQLException;
	
	/**
	 * 将持久化的KpiDefine对象所代表的KPI放在KPI缓存中
	 * @param kd
	 * @throws DaoException 
	 */
	public KqiDefine createKqiDefine(KqiDefine kd) throws DaoException;

	/**
	 * 更新或者保存KpiDefine对象所代表的KPI到KPI缓存中
	 * @param kd
	 * @throws DaoException 
	 */
	public KqiDefine updateKqiDefine(KqiDefine kd) throws DaoException;
	
	/**
	 * 删除kpi定义
	 * @param kpiId
	 * @throws DaoException 
	 */
	public KqiDefine delKqiDefine(String kpiId) throws DaoException;
	
	/**
	 * 删除一个KpiDefine
	 * @param kd
	 * @throws DaoException 
	 */
	public KqiDefine delKqiDefine(KqiDefine kd) throws DaoException;
	
	
	/**
	 * 取得所有KPI定义
	 * @return
	 */
	public Map getAllKqiDefine();
	
	/**
	 * 计算KPI
	 * @param kd
	 */
	public void CalculateKqi(KqiDefine kd,long[] beginTime,long[] endTime);
	
	/**
	 * 删除所有KqiDefine
	 */
	public void removeAll() throws DaoException;
	
	/**
	 * 在缓存中更新最后计算时间
	 * @param kd
	 */
	public void updateKqiDefineTime(KqiDefine kd,long calculate_time) throws CloneNotSupportedException, DaoException;

	/**
	 * 取得数据源
	 * @return
	 */
	public DataSource getDataSource();
	
	/**
	 * 测试表达式
	 * @param kd
	 */
	public List TestCalculateKqi(KqiDefine kd,long time);

	/**
	 * 记录KPI操作日志
	 * @param kpi_id
	 * @param kpi_name
	 * @param method
	 * @param remark
	 * @param rsultType (0:未执行,1:执行成功,2:执行失败)
	 * 执行方法名称前缀：CALU:KPI计算;
	 */
	public void createKqiLog(String kpi_id,String kpi_name,String method,String remark,int rsultType);

	
	/**
	 * 生成告警信息
	 * 在出现在log表中，所以应该记为错误日志
	 * @param msg
	 */
	void createAlarm(String msg);

	/**
	 * Takes period, delay time and delay unit as raw strings, as posted by the form, before any
	 * parseInt.
	 */
	public String checkerPeriodAndDelay(String period, String delayTime,
			String delayUni);
	
	public PerformanceManager getPerformanceManager();
	
	public ConfigManager getConfigManager();
}
