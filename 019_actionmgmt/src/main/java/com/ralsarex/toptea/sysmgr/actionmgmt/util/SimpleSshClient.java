/*
 * Drives a remote shell over SSH with JSch and uploads files over SFTP on the same session. login
 * must run first: it opens the session and a shell channel, turns echo off and sets the shell
 * prompt to PROPMT. After that, each sendString can be followed by waitForString to collect the
 * command's output up to that prompt. disconnect closes the channels, then the session.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;
import com.ralsarex.toptea.exception.BaseException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Calendar;

/**
 * 简单SSH子系统客户端
 */
public class SimpleSshClient {

    private Session session;
    private ChannelShell shellChannel;
    private ChannelSftp sftpChannel;
    
	/**
	 * Thrown by waitForString when the prompt does not arrive in time; response holds the output
	 * read until then.
	 */
	public class TimeOut extends Exception {
		private static final long serialVersionUID = -6592134888564484843L;
		
		private String response;

		public TimeOut(String response) {
			super();
			this.response = response;
		}
		
	}
	    
    
    /**
     * Each channel and the session is skipped if it was never opened or is no longer connected, so
     * calling this before login or twice does nothing.
     */
    public void disconnect() {
        if (shellChannel != null //
                && shellChannel.isConnected()) {
            shellChannel.disconnect();
        }
        if (sftpChannel != null//
                && sftpChannel.isConnected()) {
            sftpChannel.disconnect();
        }
        if (session != null//
                && session.isConnected()) {
            session.disconnect();
        }
    }

    /**
     * ssh登陆
     * @param host
     * @param userId
     * @param password
     * @throws TimeOut
     * @throws JSchException
     */
    public boolean login(String host, String userId, String password) throws TimeOut, JSchException {
    	JSch jsch = new JSch();
    	this.session = jsch.getSession(userId, host);
    	final String passwd = password;
        // Supplies the password and answers yes to every prompt, so connect goes ahead without
        // asking anyone.
        UserInfo ui = new UserInfo() {
        	public String getPassphrase() {
				return null;
			}
			public String getPassword() {
				return passwd;
			}
			public boolean promptPassphrase(String message) {
				return true;
			}
			public boolean promptPassword(String message) {
				return true;
			}
			public boolean promptYesNo(String message) {
				return true;
			}
			public void showMessage(String message) {
			}
		};
        this.session.setUserInfo(ui);
		// Waits up to 10 seconds for the session to connect, then up to 2 seconds for the shell
		// channel.
		this.session.connect(10000);
        this.shellChannel = (ChannelShell) this.session.openChannel("shell");
        this.shellChannel.connect(2000);
        // With echo off, the typed command stays out of the output that later waitForString calls
        // return.
        sendString("stty -echo");
        try {
            // The prompt is not PROPMT yet, so this only lets the shell settle for half a second;
            // the timeout is expected, and the next sendString discards whatever arrived.
            waitForString(new Integer(500));
        } catch (TimeOut ex) {
            // skip
        }
        // Login reports success only if PROPMT shows up within 2 seconds after PS1 is set.
        sendString("PS1='" + PROPMT + "';export PS1");
        try {
            waitForString();
            return true;
        } catch (TimeOut ex) {
            return false;
        }
    }
    
    /**
     * Discards unread shell output first, so the next waitForString sees only this command's
     * output; failures are wrapped in BaseException.
     */
    public void sendString(String s) {
        try {
            OutputStream os = this.shellChannel.getOutputStream();
            InputStream is = this.shellChannel.getInputStream();
            while (is.available() != 0) {
                is.read();
            }
            os.write(new StringBuilder().append(s).append("\n").toString().getBytes());
            os.flush();
        } catch (Exception e) {
            throw new BaseException(e);
        }
    } 

    public String waitForString() throws TimeOut {
        return waitForString(new Integer(2000));
    }
    
    public static final String PROPMT = "[simple-prompt]>";
    public static final String DELIM = "\n\r\0";
    
    /**
     * A null or zero timeout blocks with no limit; otherwise the stream is polled every 250 ms
     * until the deadline, and TimeOut carries the partial output.
     */
    public String waitForString(Integer timeout) throws TimeOut {
        StringBuffer sb = new StringBuffer();
        try {
            InputStream is = this.shellChannel.getInputStream();
            int index = 0;
            if (timeout == null || timeout.intValue() == 0) {
                while (true) {
                    index = sb.indexOf(PROPMT);
                    if (index != -1) {
                        break;
                    }
                    sb.append((char) is.read());
                }
            } else {
                Calendar endTime = Calendar.getInstance();
                endTime.add(Calendar.MILLISECOND, timeout.intValue());
                while ((index = sb.indexOf(PROPMT)) == -1) {
                    while (Calendar.getInstance().before(endTime)
                            && is.available() == 0) {
                        Thread.sleep(250);
                    }
                    if (is.available() == 0) {
                        throw new TimeOut(sb.toString());
                    }
                    sb.append((char) is.read());
                }
            }
            // Drops line-end and NUL characters before the prompt: for "total
            // 0\r\n[simple-prompt]>" index moves back past \n and \r, giving "total 0".
            while (index != 0 && DELIM.indexOf(sb.charAt(index - 1)) != -1) {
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
     * 通过sftp协议上传文件
     * @param src
     * @param dst
     * @throws SftpException
     * @throws JSchException
     */
    public void storeFile(InputStream src, String dst) throws SftpException, JSchException {
        // The SFTP channel is opened lazily on the login session, reused by later uploads and
        // reopened once closed.
        if (this.sftpChannel == null || this.sftpChannel.isClosed()) {
            this.sftpChannel = (ChannelSftp) this.session.openChannel("sftp");
            this.sftpChannel.connect(2000);
        }
        this.sftpChannel.put(src, dst);
    }
}
