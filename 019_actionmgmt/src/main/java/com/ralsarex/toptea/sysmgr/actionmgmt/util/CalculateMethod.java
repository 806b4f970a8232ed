/*
 * Codes used when computing an indicator: the byte codes 0 to 5 name the aggregation, and the int
 * modes 1, 16 and 256 each hold a separate bit, so they can be OR-ed into one mask.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

/**
 * <b>功能：</b>计算指标时用到的关键字
 */
public class CalculateMethod
{
	public final static byte	AVERAGE	= 0;					// 平均

	public final static byte	MAXIMUM	= 1;					// 最大

	public final static byte	MINIMUM	= 2;					// 最小

	public final static byte	SUM	= 3;					// 求和

	public final static byte	LAST	= 4;					// 最后一次

	public final static int		MODE_ADD	=  1;				// 新加数据

	public final static int		MODE_UPDATE	= 16;				// 修改过的数据

	public final static int		MODE_REMOVE	= 256;				// 已经删除的数据

	public final static byte	COUNT	= 5;					// 计数
}
