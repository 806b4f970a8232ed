package com.ralsarex.toptea.sysmgr.agent.data;

import java.io.File;

/**
 * 
 * 当目录下文件有变化时通知实现者
 *
 */
public interface IFileChangedListener {

	/**
	 * 判断是否处理该目录
	 * 
	 * @param dir
	 * @return 是否接受该目录
	 */
	public boolean accept(File dir);

	/**
	 * 目录初始化事件
	 * @param dir
	 */
	public void onInit(File dir);

	/**
	 * 目录主动上报事件
	 * 
	 * @param dir
	 * 
	 */
	public void onAdd(File dir);

	/**
	 * 目录内容变化事件
	 * @param dir
	 */
	public void onModify(File dir);
	
	/**
	 * 目录被删除事件
	 * @param dir
	 * 
	 * */
	public void onRemove(File dir);
	
}
