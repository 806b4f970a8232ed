package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_SUBMIT，SP向网关提交短信。字段按协议的消息体，由 CMPPTools 编码。
 */
public class CMPPSubmitMessage extends CMPPHead {
	/** 相同Msg_Id的信息总条数与序号，长短信拆分时使用 */
	public int nPkTotal = 1;

	public int nPkNumber = 1;

	public int nMsgLevel;

	public String sServiceId;

	public int nFeeUserType;

	/** 被计费用户的号码 */
	public String sFeeMobile;

	public int nTPpId;

	public int nTPudhi;

	public int nMsgFormat;

	public String sMsgSrc;

	public String sFeeType;

	public String sFeeCode;

	/** 存活有效期与定时发送时间，空为立即发送、网关缺省有效期 */
	public String sValidTime;

	public String sAtTime;

	public String sSrcId;

	public int nDestUsrTl;

	public String sDestTerminalId;

	public String sMsgContent;

	/** 图片铃声等二进制内容，为空时发送 sMsgContent */
	public byte[] picAndRing;

	public CMPPSubmitMessage(SubmitMsg msg) {
		nCommandID = 0x00000004;
		sServiceId = msg.sServiceId;
		nFeeUserType = msg.nFeeUserType;
		nMsgFormat = msg.nMsgFormat;
		sMsgSrc = msg.sMsgSrc;
		sFeeType = msg.sFeeType;
		sFeeCode = msg.sFeeCode;
		sSrcId = msg.sSrcId;
		nDestUsrTl = msg.nDestUsrTl;
		sDestTerminalId = msg.sDestTerminalId;
		sMsgContent = msg.sMsgContent;
	}

	/**
	 * Dest_terminal_Id：nDestUsrTl 个号码，每个占21字节，不足补0。
	 */
	public byte[] getDestBytes() {
		byte[] dest = new byte[nDestUsrTl * 21];
		String[] ids = sDestTerminalId.split(",");
		for (int i = 0; i < nDestUsrTl; i++) {
			byte[] id = ids[i].trim().getBytes();
			System.arraycopy(id, 0, dest, i * 21, Math.min(id.length, 21));
		}
		return dest;
	}
}
