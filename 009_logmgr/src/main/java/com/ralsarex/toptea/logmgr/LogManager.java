/*
 * Declares paged, filtered log lookup with a matching filtered count, and the cascading system,
 * application, module and DN lookups that narrow that filter.
 */
package com.ralsarex.toptea.logmgr;

import java.util.List;

public interface LogManager {

	List findLogByFilter(LogFilter filter, int cpage, int pagesize, int count);
	
	//获得日志总数，过滤后
	int getLogCount(LogFilter filter);

	// 获取所有的系统标识
	List getAllSyss();

	// 通过系统标识，获取所有应用
	List getAppsList(String sys);

	// 通过系统标识和应用，获取所有模块
	List getModuleList(String sys, String app);

	// 通过系统标识和应用,模块,获取所有的dn和name，每项格式为 dn||name
	List getDn_NamesList(String sys, String app, String module);
}
