package com.ralsarex.toptea.sysmgr.fm.action;

/**
 * 预警告警支持类
 *
 */
class ForecastAction extends AlarmAction {
}
