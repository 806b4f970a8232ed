package com.ralsarex.toptea.sysmgr.cmpp.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 计算登录认证码用的MD5摘要。
 */
public class MD5 {

	/**
	 * 返回 input 前 len 个字节的16字节MD5摘要。
	 */
	public byte[] getMD5ofBytes(byte[] input, int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input, 0, len);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
