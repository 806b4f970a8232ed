package com.ralsarex.toptea.sysmgr.cmpp;

/**
 * CMPP 2.0 协议的初始参数（单例）。
 * timeout 为等待应答的时间T（秒），C 为滑动窗口大小，N 为超时未应答时的重发次数，
 * 取协议规定的缺省值 T=60、C=16、N=3。
 */
public class CMPP_InitMessage {
	private static final CMPP_InitMessage instance = new CMPP_InitMessage();

	public String logFile = "cmpp.log";

	public long timeout = 60;

	public int C = 16;

	public int N = 3;

	private CMPP_InitMessage() {
	}

	public static CMPP_InitMessage getInstance() {
		return instance;
	}
}
