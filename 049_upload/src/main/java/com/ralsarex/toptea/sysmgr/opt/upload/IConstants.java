package com.ralsarex.toptea.sysmgr.opt.upload;

/**
 * 常量接口
 *
 */
public interface IConstants {

	/**
	 * 采集文件类别-最新数据采集文件
	 */
	public final static String FILE_TYPE_ALLCI = "ALLCI";

	/**
	 * 采集文件类别-故障采集文件
	 */
	public final static String FILE_TYPE_FAULT = "FAULT";

	/**
	 * 采集文件类别-性能采集文件(Day)
	 */
	public final static String FILE_TYPE_PERFM_D = "PERFM_D";

	/**
	 * 采集文件类别-性能采集文件(month)
	 */
	public final static String FILE_TYPE_PERFM_M = "PERFM_M";

	/**
	 * 采集文件类别-历史数据采集文件
	 */
	public final static String FILE_TYPE_EVENT = "EVENT";

	/**
	 * 采集文件类别-电子话单存储文件
	 */
	public final static String FILE_TYPE_PRBLM = "PRBLM";

	/**
	 * 采集文件类别-CHNGE
	 */
	public final static String FILE_TYPE_CHNGE = "CHNGE";

	/**
	 * 采集文件类别-CNFIG
	 */
	public final static String FILE_TYPE_CNFIG = "CNFIG";

	/**
	 * 采集文件类别-RPTEV
	 */
	public final static String FILE_TYPE_RPTEV = "RPTEV";
	
	/**
	 * 采集文件类别-RPTPR
	 */
	public final static String FILE_TYPE_RPTPR = "RPTPR";
	
	/**
	 * 采集文件类别-RPTCH
	 */
	public final static String FILE_TYPE_RPTCH = "RPTCH";
	
	/**
	 * 采集文件类别-RPTCF
	 */
	public final static String FILE_TYPE_RPTCF = "RPTCF";
	
	/**
	 * 采集文件类别-REPORT
	 */
	public final static String FILE_TYPE_REPORT = "REPORT";

	/**
	 * 采集文件类别-FOCUS
	 */
	public final static String FILE_TYPE_FOCUS = "FOCUS";
	
	/*----------------------- 通用 -----------------------*/

	/**
	 * 启用
	 */
	public final static int ENABLED_YES = 1;

	/**
	 * 禁用
	 */
	public final static int ENABLED_NO = 0;

	/**
	 * 周期-所有
	 */
	public final static int CYCLE_ALL = 99;

	/**
	 * 周期-日
	 */
	public final static int CYCLE_DAILY = 1;

	/**
	 * 周期-月
	 */
	public final static int CYCLE_MONTHLY = 2;

	/**
	 * 周期-季
	 */
	public final static int CYCLE_SEASON = 3;

	/**
	 * 规则-完全不允许
	 */
	public final static int RULE_ALL_DENY = 0;

	/**
	 * 规则-完全允许
	 */
	public final static int RULE_ALL_ALLOW = 1;

	/**
	 * 规则-部分不允许
	 */
	public final static int RULE_PARTLY_DENY = 2;

	/**
	 * 规则-部分允许
	 */
	public final static int RULE_PARTLY_ALLOW = 3;
	
}
