/*
 * Orders strings with null treated as empty; bytes are compared unsigned, so GB2312's two-byte
 * characters sort after ASCII ones and among themselves follow the encoding's code order.
 */
package com.ralsarex.toptea.util;

import java.io.UnsupportedEncodingException;
import java.util.Comparator;

public class ChineseComparator implements Comparator {
	/**
	 * 按GB2312编码的字节比较字符串大小的Comparator的实现，不支持该编码时按照字符串比较。
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		String str1 = (o1 == null)? "" : ((String)o1);
		String str2 = (o2 == null)? "" : ((String)o2);
		try
		{
			byte[] bytes1 = str1.getBytes("GB2312");
			byte[] bytes2 = str2.getBytes("GB2312");
			int minLength = (bytes1.length < bytes2.length)? bytes1.length : bytes2.length;
			for (int i = 0 ; i < minLength ; i++){
				// Java bytes are signed, so adding 256 maps e.g. -1 to 255.
				int value1 = (bytes1[i] >= 0)? bytes1[i] : bytes1[i] + 256;
				int value2 = (bytes2[i] >= 0)? bytes2[i] : bytes2[i] + 256;

				if (value1 < value2)
					return -1;
				else if (value1 > value2)
					return 1;
			}
			// With an equal prefix the shorter string sorts first, e.g. "ab" before "abc".
			return bytes1.length - bytes2.length;
		}catch(UnsupportedEncodingException e){
			return str1.compareTo(str2);
		}
	}
}
