package com.ralsarex.toptea.sysmgr.cmpp.util;

/**
 * 整数与网络字节序（高位在前）字节数组的转换。
 */
public class Tools {

	public static byte[] int2byte(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	public static byte[] long2byte(long n) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (n >>> (56 - i * 8));
		}
		return b;
	}

	/**
	 * 前8个字节转为long
	 */
	public static long byte2long(byte[] b) {
		long n = 0;
		for (int i = 0; i < 8; i++) {
			n = (n << 8) | (b[i] & 0xff);
		}
		return n;
	}

	/**
	 * 从 offset 起的4个字节转为int
	 */
	public static int byte2int(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8)
				| (b[offset + 3] & 0xff);
	}
}
