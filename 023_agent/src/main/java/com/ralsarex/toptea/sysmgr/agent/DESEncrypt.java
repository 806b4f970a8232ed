package com.ralsarex.toptea.sysmgr.agent;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密: 交给Gateway和Agent的FTP密码(FTP_PASSWD)以密文保存和下发.
 * 密钥取自密钥关键词的前8个字符, 密文以大写16进制字符串表示(同actionmgmt的DESUtil).
 */
public class DESEncrypt
{
	/** 默认的密钥关键词 */
	private static final String DEFAULT_KEYWORD = "CHANGEME";

	private DESEncrypt()
	{
	}

	/**
	 * 对字符串(UTF-8)进行加密
	 * @param data 要加密的数据
	 * @return 加密后以16进制字符串表示的字符串
	 */
	public static String encryptString(String data)
	{
		try
		{
			byte[] keyBytes = new byte[8];
			for (int i = 0; i < DEFAULT_KEYWORD.length() && i < keyBytes.length; i++)
				keyBytes[i] = (byte) DEFAULT_KEYWORD.charAt(i);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
			byte[] b = cipher.doFinal(data.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer(b.length * 2);
			for (int i = 0; i < b.length; i++)
				sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
			return sb.toString().toUpperCase();
		}
		catch (Exception e)
		{
			throw new AgentException("加密失败", e);
		}
	}
}
