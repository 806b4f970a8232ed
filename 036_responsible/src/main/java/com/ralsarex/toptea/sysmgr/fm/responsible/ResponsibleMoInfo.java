/*
 * Pairs a managed object's MoInfo with its ResponsibleInfo so that paged listings can return both
 * together in one element.
 */
package com.ralsarex.toptea.sysmgr.fm.responsible;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;

public class ResponsibleMoInfo {
	// 网元信息
	private MoInfo moinfo;

	// 责任人信息
	private ResponsibleInfo respinfo;

	public MoInfo getMoinfo() {
		return moinfo;
	}

	public void setMoinfo(MoInfo moinfo) {
		this.moinfo = moinfo;
	}

	public ResponsibleInfo getRespinfo() {
		return respinfo;
	}

	public void setRespinfo(ResponsibleInfo respinfo) {
		this.respinfo = respinfo;
	}
}
