package com.ralsarex.toptea.sysmgr.cmpp.util;

import java.util.Vector;

/**
 * 长短信拆分：一条短信最多140字节，即70个汉字，超长的内容按70个字符一段拆成多条。
 */
public class SplitMsg {
	public static final int MAX_LENGTH = 70;

	/**
	 * @param msg 短信内容
	 * @param longSms 是否允许拆成多条；为false时整条返回
	 * @return 各段内容（String）
	 */
	public static Vector split(String msg, boolean longSms) {
		Vector pieces = new Vector();
		if (!longSms || msg.length() <= MAX_LENGTH) {
			pieces.add(msg);
			return pieces;
		}
		for (int i = 0; i < msg.length(); i += MAX_LENGTH) {
			pieces.add(msg.substring(i, Math.min(i + MAX_LENGTH, msg.length())));
		}
		return pieces;
	}
}
