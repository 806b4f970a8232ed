package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_DELIVER：网关向SP送交的上行短信或状态报告（nIsDelivery为1）。
 */
public class CMPPDeliverMessage extends CMPPHead {
	public long msgID;

	public int nIsDelivery;

	public int nMsgFormat;

	public int nMsgLength;

	public int nTPpid;

	public int nTPudhi;

	public String sDestId;

	public String sServiceId;

	public String sSrcTerminalId;

	public String sMsgContent;

	/** 以下为状态报告的内容 */
	public String sStat;

	public String sSubmitTime;

	public String sDoneTime;

	public String sDestTerminalId;

	public int nSMSCSequence;

	private byte[] bMsgID;

	private byte[] reportMsgId;

	public CMPPDeliverMessage() {
		nCommandID = 0x00000005;
	}

	public void setMsgID(byte[] msgID) {
		this.bMsgID = msgID;
	}

	/**
	 * 状态报告所对应的CMPP_SUBMIT的Msg_Id
	 */
	public void setReportMsgId(byte[] reportMsgId) {
		this.reportMsgId = reportMsgId;
	}

	public CMPPDeliverMessage getDeliverMsg() {
		return this;
	}
}
