/*
 * Runs commands on a remote shell over Telnet by reading input until an expected string appears.
 * login answers the login and password prompts, checks the host's next prompt, turns off echo and
 * sets PS1 to the prompt field, so later waitForPrompt calls end each command's output there.
 * sendString drains pending input before writing; with spooling on, every byte read is also kept
 * in a buffer.
 */
package com.ralsarex.toptea.sysmgr.net;

import com.ralsarex.toptea.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import org.apache.commons.net.telnet.TelnetClient;

public class SimpleTelnetClient extends TelnetClient
{
	public class TimeOut extends Exception {
		private static final long serialVersionUID = 1L;
		String response;
		public TimeOut(String response)
		{
			this.response = response;
		}
	}
	public String prompt = "[simple-prompt]>";
	public static final String delim = "\n\r\0";
	private ByteArrayOutputStream spoolbuffer = new ByteArrayOutputStream();
	private boolean spool;
	public boolean login(String userid, String password) throws TimeOut
	{
		waitForString("ogin:");
		sendString(userid);
		waitForString("assword:");
		sendString(password);
		try
		{
			// 测试telnet是否登录成功
			waitForString(this.getClass().getName(), new Integer(5000), new Integer(300));
			return false;
		}catch(TimeOut e)
		{
			int i;
			String prompt = null;
			// Takes the text after the last CR, LF or NUL as the host's prompt, e.g.
			// "Welcome\r\nuser@host:~$ " gives "user@host:~$ "; output with no delimiter yields
			// false.
			for(i = e.response.length() - 1; i >= 0; i--)
			{
				char c = e.response.charAt(i);
				if (delim.indexOf(c) != -1) {
					prompt = e.response.substring(i+1);
					break;
				}
			}
			if (prompt == null)
				return false;
			if (prompt.indexOf("ogin:") != -1)
				return false;
			// 设置简单提示符
			
			sendString("stty -echo");
			// PS1 is not set yet, so this only lets up to 500 ms of output pass, and its TimeOut
			// is ignored.
			try{waitForPrompt(new Integer(500));} catch (TimeOut e1){}
			sendString("PS1='"+this.prompt+"';export PS1");
			try{waitForPrompt(); return true;} catch (TimeOut e1){return false;}
		}
	}


	public String waitForPrompt() throws TimeOut
	{
		return waitForString(prompt,null,null);
	}
	public String waitForPrompt(Integer timeout) throws TimeOut
	{
		return waitForString(prompt,timeout,null);
	}
	public String waitForString(String s) throws TimeOut
	{
		return waitForString(s,null,null);
	}
	public InputStream getInputStream()
	{
		if (!spool)
			return super.getInputStream();
		// A new wrapper is returned on each call; each byte it reads, including bytes discarded by
		// sendString, is appended to spoolbuffer.
		return new FilterInputStream(super.getInputStream())
		{
			public int read() throws IOException
			{
				int b = in.read();
				if (b != -1)
					spoolbuffer.write(b);
				return b;
			}
			public int read(byte[] b, int off, int len) throws IOException
			{
				int c = in.read(b,off,len);
				if (c != -1)
					spoolbuffer.write(b,off,c);
				return c;
			}
		};
	}
	/**
	 * @param spool 要设置的 spool。
	 */
	public void setSpool(boolean spool)
	{
		this.spool = spool;
	}
	/**
	 * @return 返回 spool。
	 */
	public boolean isSpool()
	{
		return spool;
	}
	public void clearSpoolBuffer()
	{
		spoolbuffer.reset();
	}
	public String getSpoolBuffer(String enc) throws UnsupportedEncodingException
	{
		return spoolbuffer.toString(enc);
	}
	/**
	 * timeout表示overall timeout
	 * @param s
	 * @param timeout
	 * @param idleTimeout
	 * @return
	 * @throws TimeOut 超时抛出异常
	 */
	public String waitForString(String s,Integer timeout, Integer idleTimeout) throws TimeOut
	{
		InputStream is = getInputStream();
		StringBuffer sb = new StringBuffer();
		try
		{
			int index = 0;
			if (timeout == null || timeout.intValue() == 0)
			{
				while((index = sb.indexOf(s)) == -1)
				{
					int c = is.read();
					if (c == -1)
						throw new EOFException();
					sb.append((char)c);

				}
			}else
			{
				Calendar endTime = Calendar.getInstance();
				endTime.add(Calendar.MILLISECOND,timeout.intValue());
				while((index = sb.indexOf(s)) == -1)
				{
					// Polls every 250 ms while nothing is available; once visible text has arrived
					// and an idle limit is set, one sleep of that length replaces the polling, so
					// timeout 5000 with idle 300 gives up 300 ms after output stops.
					while(Calendar.getInstance().before(endTime) && is.available() == 0)
					{
						if(idleTimeout != null && idleTimeout.intValue() != 0 && hasValidChar(sb))
						{
							Thread.sleep(idleTimeout.intValue());
							break;
						}else
							Thread.sleep(250);
					}
					if (is.available() == 0)
						throw new TimeOut(sb.toString());
					sb.append((char)is.read());
				}
			}
			// Drops delimiters just before the match, so "out\r\n[simple-prompt]>" returns "out".
			while(index != 0 && delim.indexOf(sb.charAt(index-1)) != -1)
				index--;
			return sb.substring(0,index);
		}catch(TimeOut e)
		{
			throw e;
		}catch(SocketTimeoutException e)
		{
			// A socket read timeout is reported like an expired limit; end of stream and other
			// failures become BaseException below.
			throw new TimeOut(sb.toString());
		}catch(Exception e)
		{
			throw new BaseException(e);
		}
	}
	private boolean hasValidChar(StringBuffer sb){
		int index = 0;
		while(index < sb.length() && delim.indexOf(sb.charAt(index)) != -1)
			index++;
		if (index < sb.length())
			return true;
		return false;
	}
	public void sendString(String s)
	{
		OutputStream os = getOutputStream();
		try
		{
			InputStream is = getInputStream();
			// Discards unread output so the next wait starts after this command.
			while(is.available() != 0)
				is.read();
			os.write((s+"\n").getBytes());
			os.flush();
		}catch(Exception e)
		{
			throw new BaseException(e);
		}
	}
	/**
	 * @return 返回 prompt。
	 */
	public String getPrompt()
	{
		return prompt;
	}
	/**
	 * @param prompt 要设置的 prompt。
	 */
	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}
}
