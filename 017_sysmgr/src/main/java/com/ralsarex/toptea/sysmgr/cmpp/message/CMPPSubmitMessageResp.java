package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_SUBMIT_RESP：网关分配的Msg_Id与结果（0为正确）。
 */
public class CMPPSubmitMessageResp extends CMPPHead {
	public int nResult;

	private byte[] msgID;

	public CMPPSubmitMessageResp() {
		nCommandID = 0x80000004;
	}

	public void setMsgID(byte[] msgID) {
		this.msgID = msgID;
	}
}
