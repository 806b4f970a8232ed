package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_QUERY，查询发送短信状态。
 */
public class CMPPQueryMessage extends CMPPHead {

	public CMPPQueryMessage() {
		nCommandID = 0x00000006;
	}
}
