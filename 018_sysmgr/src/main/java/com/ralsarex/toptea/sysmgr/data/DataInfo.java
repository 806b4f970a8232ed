package com.ralsarex.toptea.sysmgr.data;

/**
 * <p>
 * Title:数据信息的接口类
 * </p>
 * <p>
 * Description:数据信息必须实现这个接口
 * </p>
 */
public interface DataInfo
{
}
