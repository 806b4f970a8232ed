package com.ralsarex.toptea.sysmgr.cmpp.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 到CMPP网关的TCP连接，以及登录认证用的SP账号与共享密钥。
 * 连接在第一次 getSocket 时建立，timeout 同时作为连接超时与读超时（毫秒）。
 */
public class SocketManager {
	private String host;

	private String user;

	private String auth;

	private int port;

	private int timeout;

	private Socket socket;

	/**
	 * timeStamp 与 version 由登录消息自己携带，这里不用。
	 */
	public SocketManager(String host, String user, String auth, String timeStamp, int version, int port, int timeout) {
		this.host = host;
		this.user = user;
		this.auth = auth;
		this.port = port;
		this.timeout = timeout;
	}

	public byte[] getUSER() {
		return user == null ? null : user.getBytes();
	}

	/**
	 * 共享密钥
	 */
	public byte[] getAuth() {
		return auth == null ? null : auth.getBytes();
	}

	public synchronized Socket getSocket() throws IOException {
		if (socket == null) {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			s.setSoTimeout(timeout);
			socket = s;
		}
		return socket;
	}

	public synchronized void freeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// 关闭时的异常无须处理
			}
			socket = null;
		}
	}
}
