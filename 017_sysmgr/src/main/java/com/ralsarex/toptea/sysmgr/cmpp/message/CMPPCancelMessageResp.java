package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_CANCEL_RESP。
 */
public class CMPPCancelMessageResp extends CMPPHead {

	public CMPPCancelMessageResp() {
		nCommandID = 0x80000007;
	}
}
