package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * 告警统计与统计报表下载（实现见 AlarmStatManagerImpl）。
 */
public interface AlarmStatManager {
}
