package com.ralsarex.toptea.sysmgr.fm.view;

import com.ralsarex.toptea.sysmgr.fm.util.OperationResult;

import java.util.List;

/**
 * 告警自定义视图管理接口
 */
public interface AlarmViewManager {

	AlarmView getAlarmViewById(String viewId);

	/**
	 * 用户拥有或被授权使用的视图，无视图时返回 null
	 */
	List<AlarmView> getAlarmViewsByUser(String userId);

	/**
	 * @return 0-拥有者 1-拥有使用权限 2-没有权限
	 */
	int checkUserPrivilege(AlarmView alarmView, String userId);

	OperationResult createAlarmView(AlarmView alarmView);

	OperationResult modifyAlarmView(AlarmView alarmView);

	OperationResult deleteAlarmView(String viewId, String operatorId);

	OperationResult addAlarmViewAuthorization(AlarmViewAuthorization authorization);

	OperationResult modifyAlarmViewAuthorization(AlarmViewAuthorization authorization);
}
