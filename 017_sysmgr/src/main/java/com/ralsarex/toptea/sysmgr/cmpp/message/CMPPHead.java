package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP 2.0 消息头：Total_Length、Command_Id、Sequence_Id，各4字节，网络字节序。
 * stat 不在报文中，记录收到该消息时的处理结果（0为成功）。
 */
public class CMPPHead {
	public int nMsgSize;

	public int nCommandID;

	public int nSequenceID;

	public int stat;

	/**
	 * 设置本消息的流水号，返回下一条消息可用的流水号。
	 */
	public int setSequenceID(int sequenceID) {
		this.nSequenceID = sequenceID;
		return sequenceID + 1;
	}
}
