package com.ralsarex.toptea.sysmgr.model;

import java.util.Map;

/**
* 一个TableModelListener能处理多个TableModel
* 其接口返回 Map 对象, key 为TableModel的key
*                    value 为该TableModel的List形式的changeEvents
*/
public interface MultiKeyModel
{
	public Map getChangeEvents();

}
