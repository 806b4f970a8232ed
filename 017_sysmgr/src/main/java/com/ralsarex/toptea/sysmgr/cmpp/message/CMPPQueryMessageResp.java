package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_QUERY_RESP。
 */
public class CMPPQueryMessageResp extends CMPPHead {

	public CMPPQueryMessageResp() {
		nCommandID = 0x80000006;
	}
}
