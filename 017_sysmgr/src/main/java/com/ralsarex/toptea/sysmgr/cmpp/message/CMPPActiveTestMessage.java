package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_ACTIVE_TEST，链路检测，只有消息头。
 */
public class CMPPActiveTestMessage extends CMPPHead {

	public CMPPActiveTestMessage() {
		nCommandID = 0x00000008;
	}
}
