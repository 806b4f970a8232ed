package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * 待提交的一条短信，由 CMPPSubmitMessage 转为 CMPP_SUBMIT。
 */
public class SubmitMsg {
	/** 是否要求返回状态报告 */
	public int nNeedReply;

	/** 信息格式：0 ASCII，8 UCS2，15 GB汉字 */
	public int nMsgFormat;

	/** 信息内容来源（SP_Id） */
	public String sMsgSrc;

	/** 源号码（SP的服务代码） */
	public String sSrcId;

	/** 接收短信的用户数量 */
	public int nDestUsrTl;

	/** 接收短信的号码，多个以逗号分隔 */
	public String sDestTerminalId;

	public int nMsgLength;

	public String sMsgContent;

	/** 计费用户类型：0对目的终端，1对源终端，2对SP，3按计费号码 */
	public int nFeeUserType;

	/** 资费类别 */
	public String sFeeType;

	/** 资费代码（分） */
	public String sFeeCode;

	/** 业务类型 */
	public String sServiceId;
}
