package com.ralsarex.toptea.sysmgr.viewicon;

/**
 * 与viewicon的类型定义相关
 * 
 * 
 */

public final class Type
{
	// 未定义类型
	public static final int TYPE_UNDEFINE = -1;

	// 元数据类型标识
	public static final int TYPE_METADATA = 0;

	// MO类型标识
	public static final int TYPE_MO = 1;

	// 文件夹类型id
	public static final int TYPE_FOLDER = 2;

	// URL类型
	public static final int TYPE_URL = 3;

	// 顶部显示类型
	public static final int TYPE_TOP = 4;
	
	//操作
	public static final int TYPE_OPERATE = 5;
	
}
