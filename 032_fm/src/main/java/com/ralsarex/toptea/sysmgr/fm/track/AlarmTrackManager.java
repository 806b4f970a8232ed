package com.ralsarex.toptea.sysmgr.fm.track;

import com.ralsarex.toptea.sysmgr.fm.AlarmManager;

import java.util.List;

/**
 * 告警轨迹管理接口
 */
public interface AlarmTrackManager {

	void setAlarmManager(AlarmManager alarmManager);

	List<AlarmTrackInfo> getAlarmTrack(String alarmId);

	/**
	 * 分页获取告警轨迹，operation 为 -1 时不限操作
	 */
	List<AlarmTrackInfo> getAlarmTrack(String alarmId, int operation, int page, int limit);

	int getAlarmTrackCount(String alarmId, int operation);

	void saveAlarmTrack(List<AlarmTrackInfo> trackList);

	void saveAlarmTrack(AlarmTrackInfo trackInfo);
}
