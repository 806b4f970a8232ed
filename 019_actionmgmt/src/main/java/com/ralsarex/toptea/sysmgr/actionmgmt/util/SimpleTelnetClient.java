/*
 * Extends the Commons Net TelnetClient so it can log in and run shell commands line by line. login
 * answers the login and password prompts and takes the last line the host sends next as its
 * prompt. It then turns echo off and sets PS1 to prompt, after which sendString and waitForPrompt
 * pair up to return each command's output. When spool is on, every byte read through
 * getInputStream, including bytes drained by sendString, is also copied into spoolbuffer.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import com.ralsarex.toptea.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * 简单Telnet子系统客户端
 */
public class SimpleTelnetClient extends TelnetClient {

	public static final String delim = "\n\r\0";

	public class TimeOut extends Exception {

		private static final long serialVersionUID = 1L;

		public TimeOut(String response) {
			this.response = response;
		}

		String response;

	}

	/**
	 * login installs this as PS1, and waitForPrompt waits for whatever it holds when called.
	 */
	public String prompt = "[simple-prompt]>";

	/**
	 * telnet登陆
	 * 
	 * @param userid
	 * @param password
	 * @return true 登陆成功 false 未登陆
	 * @throws TimeOut
	 */
	public boolean login(String userid, String password) throws TimeOut {
		// telnet登陆
		this.waitForString("ogin:");
		this.sendString(userid);
		this.waitForString("assword:");
		this.sendString(password);

		try {
			// Waits for the class name as a marker. The expected outcome is TimeOut, either after
			// 5 seconds or once 300 ms pass with no new data after a visible character, and its
			// response is what the host sent after the password.
			this.waitForString(this.getClass().getName(), new Integer(5000), new Integer(300));
			return false;
		} catch (TimeOut e) {
			// Takes the text after the last line-end as the current prompt: for "Last login\r\n$ "
			// it is "$ ". No line-end at all, or a fresh login prompt, means login failed.
			String prompt0 = null;
			for (int i = e.response.length() - 1; i >= 0; i--) {
				char c = e.response.charAt(i);
				if (delim.indexOf(c) != -1) {
					prompt0 = e.response.substring(i + 1);
					break;
				}
			}
			if (prompt0 == null) {
				return false;
			}
			if (prompt0.indexOf("ogin:") != -1) {
				return false;
			}
			this.sendString("stty -echo");
			try {
				this.waitForPrompt(new Integer(500));
			} catch (TimeOut ex) {
				// skip
			}
			this.sendString(new StringBuilder("PS1='").append(prompt).append("';export PS1").toString());
			try {
				waitForPrompt();
				return true;
			} catch (TimeOut ex) {
				return false;
			}
		}
	}

	public String waitForPrompt() throws TimeOut {
		return this.waitForString(prompt, null, null);
	}

	public String waitForPrompt(Integer timeout) throws TimeOut {
		return this.waitForString(prompt, timeout, null);
	}

	public String waitForString(String s) throws TimeOut {
		return this.waitForString(s, null, null);
	}

	public void setSpool(boolean spool) {
		this.spool = spool;
	}

	public boolean isSpool() {
		return spool;
	}

	public void clearSpoolBuffer() {
		spoolbuffer.reset();
	}

	public String getSpoolBuffer(String enc) throws UnsupportedEncodingException {
		return spoolbuffer.toString(enc);
	}

	private ByteArrayOutputStream spoolbuffer = new ByteArrayOutputStream();

	private boolean spool;

	/**
	 * Each call with spool on returns a new wrapper over the same underlying stream; bytes are
	 * copied only as they are read, and the -1 end marker is not copied.
	 */
	@Override
	public InputStream getInputStream() {
		if (!spool) {
			return super.getInputStream();
		}
		return new FilterInputStream(super.getInputStream()) {

			@Override
			public int read() throws IOException {
				int b = in.read();
				if (b != -1) {
					spoolbuffer.write(b);
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int c = in.read(b, off, len);
				if (c != -1) {
					spoolbuffer.write(b, off, c);
				}
				return c;
			}
		};
	}

	// 收到有效字符后，等待 delay_after_valid_char 毫秒仍无新数据则视为超时
	public String waitForString(String s, Integer timeout, Integer delay_after_valid_char) throws TimeOut {
		InputStream is = this.getInputStream();
		StringBuffer sb = new StringBuffer();
		try {
			int index = 0;
			// A null or zero timeout blocks with no limit and reports end of stream as TimeOut.
			if (timeout == null || timeout.intValue() == 0) {
				while (true) {
					index = sb.indexOf(s);
					if (index != -1) {
						break;
					}
					int b = is.read();
					if (b == -1) {
						throw new TimeOut(sb.toString());
					}
					sb.append((char) b);
				}
			} else {
				Calendar endTime = Calendar.getInstance();
				endTime.add(Calendar.MILLISECOND, timeout.intValue());
				while ((index = sb.indexOf(s)) == -1) {
					// Polls every 250 ms until the deadline. Once sb holds a non-delimiter
					// character, a nonzero delay_after_valid_char replaces this with one sleep of
					// that length, after which a still idle stream throws TimeOut before the
					// deadline.
					while (Calendar.getInstance().before(endTime) && is.available() == 0) {
						if (delay_after_valid_char != null && delay_after_valid_char.intValue() != 0 && hasValidChar(sb)) {
							Thread.sleep(delay_after_valid_char.intValue());
							break;
						}
						Thread.sleep(250);
					}
					if (is.available() == 0) {
						throw new TimeOut(sb.toString());
					}
					sb.append((char) is.read());
				}
			}
			// Trims line-end and NUL characters just before the match; the ISO-8859-1 round trip
			// turns the one-byte chars back into bytes decoded with the platform default charset.
			while (index != 0 && delim.indexOf(sb.charAt(index - 1)) != -1) {
				index--;
			}
			// each char holds one byte of the output: decode them as text
			return new String(sb.substring(0, index).getBytes("ISO-8859-1"));
		} catch (TimeOut e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw new TimeOut(sb.toString());
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * True when sb has at least one character outside delim; an empty buffer, or one holding only
	 * line-ends, gives false.
	 */
	private boolean hasValidChar(StringBuffer sb) {
		int index = 0;
		while (index < sb.length()) {
			if (delim.indexOf(sb.charAt(index)) != -1) {
				index++;
				continue;
			}
			break;
		}
		if (index < sb.length()) {
			return true;
		}
		return false;
	}

	/**
	 * Discards unread input first, so the next wait sees only this command's output, then writes s
	 * plus a newline in the default charset; failures become BaseException.
	 */
	public void sendString(String s) {
		OutputStream os = this.getOutputStream();
		try {
			InputStream is = this.getInputStream();
			while (is.available() != 0) {
				is.read();
			}
			os.write(new StringBuilder().append(s).append("\n").toString().getBytes());
			os.flush();
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

}
