/*
 * Constants for the upload module: string codes for each uploaded file type, integer codes for the
 * enabled flag, the upload cycle and the upload rule, and the names of the database tables the
 * module reads and writes. Interface fields are implicitly public, static and final, so any class
 * can read these without an instance, and an implementing class gets them unqualified. The cycle
 * codes are 1 to 3, plus 99 for all cycles. The rule codes run from 0 (deny all) to 3 (allow by
 * exception).
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28;

/**
 * 
 * Description: 常量接口，定义常量
 *
 */
public interface IConstants {
     /** 上报文件类型：分类信息 */
	 static final String FILE_TYPE_ALLCI = "ALLCI";
	
     /** 上报文件类型：故障信息 */
	 static final String FILE_TYPE_FAULT = "FAULT";
	
     /** 上报文件类型：小时级性能信息 */
	 static final String FILE_TYPE_PERFM_H = "PERFM_H";
	
     /** 上报文件类型：日级性能信息 */
	 static final String FILE_TYPE_PERFM_D = "PERFM_D";
	
     /** 上报文件类型：月级性能信息 */
	 static final String FILE_TYPE_PERFM_M = "PERFM_M";
	
     /** 上报文件类型：季级性能信息 */
	 static final String FILE_TYPE_PERFM_Q = "PERFM_Q";
	
     /** 上报文件类型：事件信息 */
	 static final String FILE_TYPE_EVENT = "EVENT";
	
     /** 上报文件类型：问题信息 */
	 static final String FILE_TYPE_PRBLM = "PRBLM";
	
     /** 上报文件类型：变更信息 */
	 static final String FILE_TYPE_CHNGE = "CHNGE";
	
     /** 上报文件类型：配置信息 */
	 static final String FILE_TYPE_CNFIG = "CNFIG";
	
     /** 上报文件类型：回复事件信息 */
	 static final String FILE_TYPE_RPTEV = "RPTEV";
	
     /** 上报文件类型：回复问题信息 */
	 static final String FILE_TYPE_RPTPR = "RPTPR";
	
     /** 上报文件类型：回复变更信息 */
	 static final String FILE_TYPE_RPTCH = "RPTCH";
	
     /** 上报文件类型：回复配置信息 */
	 static final String FILE_TYPE_RPTCF = "RPTCF";
	
     /** 上报文件类型：回复规则信息 */
	 static final String FILE_TYPE_RPTRL = "RPTRL";
	
     /** 上报文件类型：回复策略信息 */
	 static final String FILE_TYPE_RPTMT = "RPTMT";
	
     /** 上报文件类型：报表信息 */
	 static final String FILE_TYPE_REPORT = "REPORT";
	
     /** 上报文件类型：重点业务信息 */
	 static final String FILE_TYPE_FOCUS = "FOCUS";
	
	 /**
	  * Flag value for an enabled entry; it pairs with ENABLED_NO, so an enabled column holds 1 or
	  * 0.
	  */
	 static final int ENABLED_YES = 1;
	
	 /**
	  * Flag value for a disabled entry; its value 0 is also the rule code for deny all, so code
	  * that reads a column must know which kind of value it holds.
	  */
	 static final int ENABLED_NO = 0;
	
     /** 全部上报周期 */
	 static final int CYCLE_ALL = 99;
	
     /** 日级上报周期 */
	 static final int CYCLE_DAILY = 1;

     /** 月级上报周期 */
	 static final int CYCLE_MONTHLY = 2;

     /** 季级上报周期 */
	 static final int CYCLE_SEASON = 3;
	
     /** 全部禁止上报规则 */
	 static final int RULE_ALL_DENY = 0;
	
     /** 全部允许上报规则 */
	 static final int RULE_ALL_ALLOW = 1;
	
     /** 例外禁止上报规则 */
	 static final int RULE_PARTLY_DENY = 2;
	
     /** 例外允许上报规则 */
	 static final int RULE_PARTLY_ALLOW = 3;
	
	 /** 上报日志表 */
	 static final String TL_LOG = "tl_ul_log_uploadv28";
	
     /** 上报日程表 */
	 static final String TL_SCHEDULE = "TF_UL_SCHEDULE_uploadv28";
	
     /** 告警缓存表 */
	 static final String TL_FMCACHE = "TF_UL_FM_CACHE_uploadv28";
	
     /** 告警配置表 */
	 static final String TL_FMCONFIG = "TD_UL_FM_CONFIG_uploadv28";
	
     /** 告警日志表 */
	 static final String TL_FMLOG = "TL_UL_FM_LOG_uploadv28";
	
     /** 性能配置表 */
	 static final String TL_PMCONFIG = "TD_UL_PM_CONFIG_uploadv28";
	
     /** 性能日志表 */
	 static final String TL_PMLOG = "TL_UL_PM_LOG_uploadv28";
	
     /** 定制上报对象表 */
	 static final String TL_QMCONFIG = "TD_UL_QM_CONFIG_uploadv28";
	
}
