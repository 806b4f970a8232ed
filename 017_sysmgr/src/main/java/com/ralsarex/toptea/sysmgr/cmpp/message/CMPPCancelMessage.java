package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_CANCEL，删除短信。
 */
public class CMPPCancelMessage extends CMPPHead {

	public CMPPCancelMessage() {
		nCommandID = 0x00000007;
	}
}
