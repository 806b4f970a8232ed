package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * 告警查询、视图与统计（实现见 AlarmFindManagerImpl）。
 */
public interface AlarmFindManager {
}
