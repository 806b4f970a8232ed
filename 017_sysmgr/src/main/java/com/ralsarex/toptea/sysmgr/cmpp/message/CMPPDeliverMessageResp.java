package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_DELIVER_RESP：收到的Msg_Id与结果。
 */
public class CMPPDeliverMessageResp extends CMPPHead {
	public long nMsgId;

	public int nResult;

	public CMPPDeliverMessageResp() {
		nCommandID = 0x80000005;
	}
}
