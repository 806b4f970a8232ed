package com.ralsarex.toptea.auc;

import com.ralsarex.toptea.sysmgr.event.Event;

/**
 * 安全事件，在"security"主题上发布：type 3 新增权限、4 修改权限、5 删除权限、6 授权、7 移除授权；
 * 事件内容为对应的PrivilegeInfo或AuthorizationInfo。
 */
public class SecurityEventObject extends Event {
	private int type;

	public SecurityEventObject(Object source, int type, Object data) {
		super(source, data);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
