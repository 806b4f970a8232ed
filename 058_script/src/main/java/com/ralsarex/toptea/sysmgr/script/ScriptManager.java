package com.ralsarex.toptea.sysmgr.script;

import java.util.List;

/**
 * <p>
 * <code>ScriptManager</code>管理脚本的存储。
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
 * 
 * @see com.ralsarex.toptea.sysmgr.script.ScriptContext
 */
public interface ScriptManager
{
	/**
	 * 在 <code>ScriptManager</code> 中创建一个新的 <code>Script</code> 对象。
	 * 
	 * @param catagory
	 *          脚本分类
	 * @param name
	 *          脚本名称
	 * @param additionalInfo
	 *          附加信息
	 * @param script
	 *          脚本文本
	 * @return 创建的脚本对象
	 */
	Script createScript(String catagory, String name, String additionalInfo, String script);

	/**
	 * 根据脚本的 <code>ID</code> 获取一个 <code>Script</code> 对象。
	 * 
	 * @param id
	 *          脚本对象 <code>ID</code>
	 * @return 对应的 <code>Script</code> 对象
	 */
	Script getScript(String id);

	/**
	 * 获取指定 <code>catagory</code> 的脚本
	 * 
	 * @param catagory
	 *          选择脚本的分类条件
	 * @return 包含 <code>Script</code> 对象的列表
	 */
	List findScript(String catagory);

	/**
	 * 删除 <code>ScriptManager</code> 的 <code>Script</code>。
	 * 
	 * @param scriptId
	 *          待删除脚本对象的ID
	 * @return 被删除的实例
	 */
	Script deleteScript(String scriptId);

	/**
	 * 更新 <code>Script</code>。
	 * 
	 * @param id
	 *          脚本的id
	 * @param catagory
	 *          脚本分类
	 * @param additionalInfo
	 *          附加信息
	 * @param script
	 *          脚本文本
	 */
	void updateScript(String id, String catagory, String additionalInfo, String script);
}
