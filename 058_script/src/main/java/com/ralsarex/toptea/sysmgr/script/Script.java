package com.ralsarex.toptea.sysmgr.script;

/**
 * <p>
 * 用于存储和执行的脚本。
 * </p>
 * 
 * <p>
 * 脚本存储在脚本池中。一般用于设置脚本，包括数据采集及告警脚本。存储在脚本池中的脚本也可在其他模块复用。
 * </p>
 * 
 * <p>
 * 脚本具有分类、附加信息等属性，供设置过程中筛选显示、排序或其他用途。
 * </p>
 * 
 * <p>
 * 脚本在Rhino引擎下运行。可以访问导航树以及管理对象相关属性。也可访问远程代理以便控制。参见
 * com.ralsarex.toptea.sysmgr.script.impl包中的类。
 * </p>
 */
public interface Script
{
  /**
   * 获取 <code>Script</code> 的唯一标识
   */
  String getId();
  
  /**
   * 获取 <code>Script</code> 的名称。
   */
  String getName();
  
  /**
   * 获取 <code>Script</code> 的脚本文本
   */
  String getScript();
  
  /**
   * 返回 <code>Script</code> 的分类
   */
  String getCatagory();
	
  /**
   * 返回 <code>Script</code> 的附加信息
   */
  String getAdditionalInfo();
}
