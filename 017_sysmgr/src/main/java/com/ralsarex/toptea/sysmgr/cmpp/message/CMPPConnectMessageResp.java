package com.ralsarex.toptea.sysmgr.cmpp.message;

/**
 * CMPP_CONNECT_RESP。
 */
public class CMPPConnectMessageResp extends CMPPHead {

	/** Status：0正确，1消息结构错，2非法源地址，3认证错，4版本太高 */
	public int nStatus;

	/** AuthenticatorISMG，网关的认证码 */
	public String sISMG;

	/** 网关支持的最高版本号 */
	public int nVersion;

	public CMPPConnectMessageResp() {
		nCommandID = 0x80000001;
	}
}
