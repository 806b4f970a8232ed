package com.ralsarex.toptea.realtime;

import java.io.UnsupportedEncodingException;

/**
 * 实时接口的一条信息, 由 MessageInToptea.pushBytes 按文件头解析:
 * version 2 字节, type 2, s1 8, txtlen 2, [idlen 1, id], ctime 4, 其后为 content.
 */
public class Message {
	private byte[] version;
	private byte[] type;
	private byte[] s1;
	private byte[] txtlen;
	private byte idlen;
	private byte[] id;
	private byte[] ctime;
	private byte[] content;

	public void setVersion(byte[] version) {
		this.version = version;
	}

	public byte[] getType() {
		return type;
	}

	public void setType(byte[] type) {
		this.type = type;
	}

	public void setS1(byte[] s1) {
		this.s1 = s1;
	}

	public byte[] getTxtlen() {
		return txtlen;
	}

	public void setTxtlen(byte[] txtlen) {
		this.txtlen = txtlen;
	}

	public void setIdlen(byte idlen) {
		this.idlen = idlen;
	}

	public byte[] getId() {
		return id;
	}

	public void setId(byte[] id) {
		this.id = id;
	}

	public byte[] getCtime() {
		return ctime;
	}

	public void setCtime(byte[] ctime) {
		this.ctime = ctime;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * 字节转字符串, 与发送端 (RealTimeScriptableObject.jsFunction_sendAR) 一样按 UTF-8
	 */
	public String byteToString(byte[] b) {
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}
}
