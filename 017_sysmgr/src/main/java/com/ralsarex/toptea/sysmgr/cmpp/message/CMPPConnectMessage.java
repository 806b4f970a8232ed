package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_CONNECT，SP登录网关。
 */
public class CMPPConnectMessage extends CMPPHead {

	public CMPPConnectMessage() {
		nCommandID = 0x00000001;
	}
}
