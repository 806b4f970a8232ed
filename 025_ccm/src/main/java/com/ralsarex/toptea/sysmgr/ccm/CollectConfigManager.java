package com.ralsarex.toptea.sysmgr.ccm;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;

/**	
 * 采集配置管理接口
 */
public interface CollectConfigManager	{
	/** 采集周期设置为“永不”时的采集周期，转向不采集 */
	public static final String PERIOD_FORBID = "#";
	
	/**
	 * 创建一个新的采集服务，把所有的同一种 采集模式的任务放在一个服务工单里执行
	 * 
	 */
	void createServiceOrder();
	
	/**
	 * 更新采集服务 
	 */
	public void UpdateServiceOrder();
	
	/**	创建模板
	 * 
	 * @param tplt		模板
	 * @return			新的模板
	 */
	public Template createTemplate(Template tplt);
	
	/**
	 * 更新模板
	 * 
	 * @param tplt		要更新的模板
	 * @return			更新后的模板
	 */
	public Template updateTemplate(Template tplt);
	
	/**	删除模板
	 * 
	 * @param id		要删除的模板的id
	 * @return			被删除的模板，如果没有删除，则返回null。
	 */
	public Template removeTemplate(String id);
	
	/**	计算采集周期
	 * 
	 * @param mo			被管理对象
	 * @param CollectType	要计算的采集周期的采集接口名称
	 * @return	采集周期。如果等于{@link #PERIOD_FORBID}，则表示不进行数据采集。
	 */
	public String	getPeriod(MoInfo mo, String CollectType);
	
	/**
	 * 获得模板
	 * 
	 * @param id		模板ID
	 * @return			模板
	 */
	public Template getTemplate(String id);
	
	/**
	 * 获得所有模板
	 *  
	 * @return			所有模板
	 */
	public Template[] getAllTemplate();
	
	/**
	 * 对数据进行中文转换
	 * 
	 * @param perf		数据
	 * @param name		原属性名称
	 * @return			转换后的数据对象
	 */
	Performance mappingName(Performance perf, String name);
	
	/**
	 * 保存模板
	 * 
	 * @param tplt		模板
	 * @return			模板
	 */
	public Template saveTemplate(Template tplt);
}
