package com.ralsarex.toptea.search.hostinfo;

import java.util.List;

/**
 * @ClassName SearchHostInfo
 * @Description  查询主机信息
 * 
 */
public interface SearchHostInfo {
	//查询主机详细信息
	public List searchHostInfo(String paramContent,String startTime,int limit,int start);
	//根据输入参数查询主机个数
	public long searchHostInfo(String paramContent,String startTime);
	//根据输入参数查询主机
	public List<Host>  searchHost(String paramContent);
}
