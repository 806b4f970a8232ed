package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_ACTIVE_TEST_RESP。协议在消息头后有1字节保留位；本端只发送消息头，
 * 故长度记为12，与实际发出的字节数一致。
 */
public class CMPPActiveTestMessageResp extends CMPPHead {

	public CMPPActiveTestMessageResp() {
		nCommandID = 0x80000008;
		nMsgSize = 12;
	}
}
