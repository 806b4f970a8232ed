/*
 * Sends short messages over a CMPP socket connection and reads the frames the gateway sends back.
 * The caller constructs it with properties, calls init() to load them, then connect(), which opens
 * a socket through SocketManager and logs in with an MD5 authenticator. sendMessage and submit
 * build SUBMIT packets at fixed byte offsets, and Deliver() reads frames and passes them through
 * dealMsg, which answers ACTIVE_TEST, TERMINATE and DELIVER requests itself. All calls share the
 * socket, the lazily created streams, the sequence counter sendOut, the deliverMsgList buffer and
 * the checkTime link-test clock. close() or disconnect() drops the streams and the socket, so
 * connect() must run again before the next send.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.sysmgr.cmpp.CMPP_InitMessage;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPActiveTestMessage;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPActiveTestMessageResp;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPCancelMessage;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPCancelMessageResp;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPConnectMessage;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPConnectMessageResp;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPDeliverMessage;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPDeliverMessageResp;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPHead;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPQueryMessage;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPQueryMessageResp;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPSubmitMessage;
import com.ralsarex.toptea.sysmgr.cmpp.message.CMPPSubmitMessageResp;
import com.ralsarex.toptea.sysmgr.cmpp.message.SubmitMsg;
import com.ralsarex.toptea.sysmgr.cmpp.socket.SocketManager;
import com.ralsarex.toptea.sysmgr.cmpp.util.MD5;
import com.ralsarex.toptea.sysmgr.cmpp.util.SplitMsg;
import com.ralsarex.toptea.sysmgr.cmpp.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CMPPTools
{
    private Log logger = LogFactory.getLog(getClass());

	private CMPP_InitMessage initMsg = CMPP_InitMessage.getInstance();
		
	/**
	 * Set by connect and cleared by close; it supplies the socket and the user and auth bytes for
	 * the authenticator.
	 */
	private SocketManager spm = null;

	private String logFile = initMsg.logFile;
		
	/**
	 * Taken from spm in login. close sets it to null, after which creatOutputStream throws, so
	 * every later send fails until connect runs again.
	 */
	private Socket socket = null;

	private String poolName = null;

	private int flag = -1;

	private long time = initMsg.timeout;

	/**
	 * Collects parsed DELIVER payloads that arrive while sendMsg, deliver() or activeTest are
	 * waiting for some other frame.
	 */
	private Vector deliverMsgList = new Vector();
		
	/**
	 * Both streams are created on first read or send and reset to null by close, so each
	 * connection gets streams bound to its own socket.
	 */
	private DataInputStream in = null;

	private DataOutputStream out = null;

	private int windowSize = initMsg.C;

	/**
	 * Number of times sendMsg sends one packet while Deliver keeps timing out.
	 */
	private int retryCount = initMsg.N;

	/**
	 * Next sequence id. It is passed to setSequenceID and the returned value is stored back here;
	 * failure paths decrement it to give the number back.
	 */
	private int sendOut = 1;

	/**
	 * Set by Deliver only when it gives up after repeated read timeouts. sendMsg needs it because
	 * DELIVER_MSG_TIME_OUT and CMPP_UNKNOWN_PACKAGE_ERROR are both -9, so stat alone cannot tell a
	 * timeout from an unknown frame.
	 */
	private boolean receiveTimedOut = false;
		
		
		
		/**
		 * Seconds since the epoch of the last ACTIVE_TEST reply, or of construction.
		 * activeTest("auto") sends a probe only once more than 10 seconds have passed.
		 */
		private int checkTime = (int)(System.currentTimeMillis() / 1000);
		
		/**
		 * Copied from icp_ID by connect; login writes its bytes into the 6-byte slot after the
		 * header.
		 */
		private String icp = null;
		

	/**
	 * Zero means success both here and in the gateway's result byte. The negative codes below are
	 * produced by this class, while positive codes come from the gateway and are worded by
	 * getError.
	 */
	private static final int CMPP_SUCCESS = 0;

	private static final int CMPP_UNKNOWN_PACKAGE_ERROR = -9;

	private static final int CMPP_LOGOUT_HAPPEND = -2;

	private static final int SUBMIT_MSG_NULL_ERROR = -4;

	private static final int SUBMIT_MSG_FORMAT_ERROR = -5;

	private static final int SUBMIT_MSG_TIME_OUT = -6;

	private static final int DELIVER_MSG_FORMAT_REPORT_ERROR = -7;

	private static final int DELIVER_MSG_NULL_ERROR = -8;

	private static final int DELIVER_MSG_TIME_OUT = -9;

	private static final int DELIVER_MSG_FORMAT_ERROR = -10;

	private static final int DELIVER_MSG_FORMAT_DECODE_ERROR = -11;

	private static final int CONNECT_MSG_NULL_ERROR = -12;

	private static final int CONNECT_MSG_RESP_NOT_FOUNT_ERROR = -13;

	private static final int CONNECT_MSG_FORMAT_ERROR = -14;

	private static final int CONNECT_INIT_ERROR = -15;

	/**
	 * Header size: three 4-byte ints for total length, command id and sequence id, in the order
	 * sendHead writes them.
	 */
	private static final int CONNECT_HEAD_LEN = 12;

	private static final int CONNECT_PACKET_LEN = 27;

	private static final int QUERY_PACKET_LEN = 27;
		
		
	/**
	 * Each response id is its request id with the high bit set, e.g. 4 | 0x80000000 gives
	 * 0x80000004 for SUBMIT_RESP.
	 */
	private static final int COMMAND_CMPP_SUBMIT      = 4;	
	private static final int COMMAND_CMPP_QUERY       = 6;
	private static final int COMMAND_CMPP_TERMINATE   = 2;
	private static final int COMMAND_CMPP_TERMINATE_RESP  = 0x80000000|COMMAND_CMPP_TERMINATE;
	private static final int COMMAND_CMPP_QUERY_RESP      = 0x80000000|COMMAND_CMPP_QUERY;
	private static final int COMMAND_CMPP_SUBMIT_RESP     = 0x80000000|COMMAND_CMPP_SUBMIT;
		
	private static final int COMMAND_CMPP_CONNECT      = 0x00000001;
	private static final int COMMAND_CMPP_CONNECT_RESP = 0x80000001;

	private static final int COMMAND_CMPP_ACTIVE_TEST     = 0x00000008;
	private static final int COMMAND_CMPP_ACTIVE_TEST_REP = 0x80000008;
		
	private static final int COMMAND_CMPP_DELIVER = 0x5;
	private static final int COMMAND_CMPP_NACK_RESP = 0x80000000;
		
	private static final int COMMAND_CMPP_DELIVER_RESP = 0x80000000|COMMAND_CMPP_DELIVER;
		
	
	private static final int COMMAND_CMPP_SET_KEY = 0x00001002;
	private static final int COMMAND_CMPP_SET_KEY_RESP = 0x80001002;
	
    /**
     * Read only by loadProperties; every key it uses starts with "cmpp.".
     */
    private Properties properties;
    
    /**
     * Copied into every SubmitMsg built by both sendMessage overloads.
     */
    private String sSrcId;
    private String sMsgSrc;
    
    private String host = null;       
    private String icp_ID = null;     
    private String user = null;      
    private String auth = null;
    private String timeStamp = null;       
    private int version = 0;            
    private int port = 0;

    private String loginFlg = null;
	/**
	 * Set to true only by connect after login succeeds.
	 */
	private boolean connected;
	
	public CMPPTools(Properties aProperties){
		this.properties = aProperties;
	}
	
	/**
	 * Must run before connect, which uses the host, port, version, user and auth loaded here.
	 */
	public void init(){
		loadProperties();
	}

	/**
	 * Submits one single-destination message per number, in array order. A non-zero code or an
	 * IOException only records the number, and the loop goes on. Because submit closes the
	 * connection on IOException, every later number then fails as well, since send finds no
	 * socket. An empty array sends nothing and throws nothing.
	 */
	public void sendMessage(String[] aDestTerminalIds, String aMsgContent)
		throws SmsException {
		List failList = new ArrayList();
		for(int i = 0; i < aDestTerminalIds.length; i++){
			SubmitMsg submitMsg = getSubMitMsg(aDestTerminalIds[i], aMsgContent);
			try {
				int resp = this.submit(submitMsg);
				if(resp != CMPP_SUCCESS){
					failList.add(aDestTerminalIds[i]);
				}	                
            } catch(IOException e){
            	failList.add(aDestTerminalIds[i]);
            }
		}
		// One SmsException lists all failed numbers, each followed by a space.
		if(failList.size() != 0){
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("发送短消息到如下号码失败:");
			for(Iterator iter = failList.iterator();iter.hasNext();){
				String destTerminalId = (String) iter.next();
				strBuf.append(destTerminalId).append(" ");
			}
			throw new SmsException(strBuf.toString());
		}
	}

	/**
	 * Same fixed fee, service and source settings as the single-number sendMessage, with exactly
	 * one destination.
	 */
	private SubmitMsg getSubMitMsg(String aDestTerminalId, String aMsgContent) {
		SubmitMsg submitMsg = new SubmitMsg();
		submitMsg.nNeedReply = 0;
		submitMsg.nMsgFormat = 15;
		submitMsg.sMsgSrc = sMsgSrc;
		submitMsg.sSrcId = sSrcId;
		submitMsg.nDestUsrTl = 1;
		submitMsg.sDestTerminalId = aDestTerminalId;
		submitMsg.nMsgLength = 9;
		submitMsg.sMsgContent = aMsgContent;
		submitMsg.nFeeUserType = 2;
		submitMsg.sFeeType = "01";
		submitMsg.sFeeCode = "000000";
		submitMsg.sServiceId = "0000000000";
		return submitMsg;
	}

	public void sendMessage(String aDestTerminalId, String aMsgContent) throws SmsException {
		SubmitMsg submitMsg = new SubmitMsg();
		submitMsg.nNeedReply = 0;
		submitMsg.nMsgFormat = 15;
		submitMsg.sMsgSrc = sMsgSrc;
		submitMsg.sSrcId = sSrcId;
		submitMsg.nDestUsrTl = 1;
		submitMsg.sDestTerminalId = aDestTerminalId;
		submitMsg.nMsgLength = 9;
		submitMsg.sMsgContent = aMsgContent;
		submitMsg.nFeeUserType = 2;
		submitMsg.sFeeType = "01";
		submitMsg.sFeeCode = "000000";
		submitMsg.sServiceId = "0000000000";

		try {
			
            // A non-zero result is worded by getError. Local negative codes, such as -6 for a
            // timeout, fall to its default text.
            int resp = this.submit(submitMsg);
            if(resp != CMPP_SUCCESS){
            	String errorMessage = getError(resp);
            	throw new SmsException("发送失败，错误原因为:"+errorMessage);
            }
        } catch (IOException e) {
        	throw new SmsException("提交消息时发生IO异常",e);
        }
	}

	/**
	 * Maps the gateway result codes 1 to 13 to messages. Any other value, including every negative
	 * local code, gets the default text.
	 */
	private String getError(int resp) {
		switch (resp) {
		case 1:
			return "消息结构错";
		case 2:
			return "命令字错";
		case 3:
			return "消息序号重复";
		case 4:
			return "消息长度错";
		case 5:
			return "资费代码错";
		case 6:
			return "超过最大信息长";
		case 7:
			return "业务代码错";
		case 8:
			return "流量控制错";
		case 9:
			return "本网关不负责服务此计费号码";
		case 10:
			return "Src_Id错误";
		case 11:
			return "Msg_src错误";
		case 12:
			return "Fee_terminal_Id错误";
		case 13:
			return "Dest_terminal_Id错误";
		default:
			return "不认识错误!请联系服务商!";
		}
	}

	/**
	 * Keys that are missing leave their fields null, except cmpp.version and cmpp.port, where
	 * parseInt throws NumberFormatException.
	 */
	private void loadProperties(){
		 poolName = properties.getProperty("cmpp.poolName");
		 host = properties.getProperty("cmpp.host"); 
		 icp_ID = properties.getProperty("cmpp.icp_ID"); 
		 user = properties.getProperty("cmpp.user"); 
		 auth = properties.getProperty("cmpp.auth"); 
		 timeStamp = properties.getProperty("cmpp.timeStamp"); 
		 version = Integer.parseInt(properties.getProperty("cmpp.version")); 
		 port = Integer.parseInt(properties.getProperty("cmpp.port")); 
		sSrcId = properties.getProperty("cmpp.sSrcId");
		sMsgSrc = properties.getProperty("cmpp.sMsgSrc");	
		loginFlg = properties.getProperty("cmpp.loginFlg");	
	}
	
	public boolean isConnected(){
		return connected;
	}

	public void connect() throws SmsException {
		int resp = -1;
		// Passed to the SocketManager constructor as-is.
		int conTimeout = 10000;
		String timeStr = null;

		this.icp = icp_ID;

		try {
			this.spm = new SocketManager(host, user, auth, timeStamp, version, port, conTimeout);
			// Resets the counter so the CONNECT message starts the sequence of each new
			// connection.
			sendOut = 1;

			int con_sen_out = 0;
			CMPPConnectMessage msg = new CMPPConnectMessage();
			sendOut = msg.setSequenceID(sendOut);   
			SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
			java.util.Calendar cal = Calendar.getInstance();
			// MMddHHmmss gives exactly 10 digits, e.g. "0315142530". getAuthString copies exactly
			// 10 bytes of it, and login parses it as an int.
			timeStr = sdf.format(cal.getTime());

			// Returns null when spm has no user or auth bytes; the length read on the next line
			// then throws, and the catch below handles it.
			byte[] authStr = getAuthString(timeStr);
			MD5 md5 = new MD5();

			resp = login(msg, md5.getMD5ofBytes(authStr, authStr.length), timeStr);

			// login has already called close on failure, and that sets spm to null. The
			// SmsException thrown here lands in the catch below, where the null check skips a
			// second freeSocket.
			if (resp != CMPP_SUCCESS) {
				throw new SmsException("初使化CMPP发生错误,resp stat:" + resp);
			}

			this.connected = true;
			if(logger.isDebugEnabled()){
			    logger.debug("初使化CMPP成功" + Thread.currentThread().getName());
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.error("初使化CMPP发生错误",e);
			if (spm != null) {
				spm.freeSocket();
			}
			socket = null;
			throw new SmsException("初使化CMPP发生错误",e);
		}
	}

	// user + 9 zero bytes + auth + 10-byte timestamp
	private byte[] getAuthString(String aTimeStr) {
		byte[] user = spm.getUSER();
		byte[] authStr = spm.getAuth();
		byte[] timeStr = aTimeStr.getBytes();
		
		// Example with a 6-byte user and a 6-byte auth: 6 + 9 + 6 + 10 = 31 bytes are returned.
		// The 9 bytes after user stay zero because temp starts zeroed.
		if(user != null && authStr != null){
			byte[] temp = new byte[100];
			int len = 0;
			System.arraycopy(user, 0, temp, len, user.length);
			len += (user.length + 9);
			System.arraycopy(authStr, 0, temp, len, authStr.length);
			len += authStr.length;
			System.arraycopy(timeStr, 0, temp, len, 10);
			len += 10;
			
			byte[] result = new byte[len];
			System.arraycopy(temp, 0, result, 0, len);
			return result;
		}
		
		return null;
	}
	
	/**
	 * Builds the CONNECT packet: a 12-byte header, a 6-byte icp slot, the 16-byte authenticator,
	 * one version byte and a 4-byte timestamp, for 39 bytes in all. It sends the packet and reads
	 * one frame, which must be CONNECT_RESP; otherwise it returns -13. Any non-zero result closes
	 * the connection before returning.
	 */
	private int login(CMPPConnectMessage aMsg, byte[] bAuth, String aTimeStr) throws IOException, Exception {
		CMPPHead resp = null;
		int len = 0;
		byte[] buf = new byte[100];
		
		System.arraycopy(Tools.int2byte(aMsg.nCommandID), 0, buf, 4, 4);
		
		System.arraycopy(Tools.int2byte(aMsg.nSequenceID), 0, buf, 8, 4);

		len = 12;
		// The slot is 6 bytes; a shorter id leaves zeros, because buf starts zeroed.
		System.arraycopy(icp.getBytes(), 0, buf, len, icp.getBytes().length);
		len += 6;

		System.arraycopy(bAuth, 0, buf, len, bAuth.length);
		len += 16;

		buf[len] = (byte)version; 
		len++;

		// The timestamp string is parsed as a decimal number, so "0315142530" is sent as the int
		// 315142530.
		System.arraycopy(Tools.int2byte(Integer.parseInt(aTimeStr)), 0, buf, len, 4);
		len += 4;
		aMsg.nMsgSize = len;      

		// The total size is known only after the body is laid out, so it is written into bytes 0
		// to 3 last.
		System.arraycopy(Tools.int2byte(aMsg.nMsgSize), 0, buf, 0, 4);
		byte[] bytes = new byte[len];
		System.arraycopy(buf, 0, bytes, 0, len);

		socket = spm.getSocket();
		send(bytes);
		
		resp = Deliver();
		int nlen = 0;

		if (resp.nCommandID !=COMMAND_CMPP_CONNECT_RESP) {
			nlen = CONNECT_MSG_RESP_NOT_FOUNT_ERROR;
			if(logger.isDebugEnabled()){
				logger.debug("[MW] 标准：登陆连接反馈发生错误！");
			}
	    }else{
			if (logger.isDebugEnabled()) {
			    logger.debug("[MW] head.stat: " + resp.stat);
			}
			// dealMsg sets stat to the first body byte of the CONNECT_RESP, or to -12 or -14 if
			// the body is missing or too short.
			nlen = resp.stat;
	    }

		if (nlen != CMPP_SUCCESS) {
			close();
	    }
		return nlen;
    }

	/**
	 * Sends a bare TERMINATE header without waiting for the gateway's reply, then closes the
	 * connection whether or not the send worked. The setSequenceID result is discarded, so sendOut
	 * does not advance.
	 */
	public void disconnect() throws SmsException {
		CMPPHead head = new CMPPHead();
		head.setSequenceID(sendOut);
		head.nCommandID = COMMAND_CMPP_TERMINATE;
		head.nMsgSize = CONNECT_HEAD_LEN;
		try {
			sendHead(head);
		} catch (Exception e) {
			close();
			throw new SmsException("关闭连接出错",e);
		}
		close();
	}

	/**
	 * A null message only runs a link test when one is due: it returns 0 if the test passes and
	 * throws otherwise. Any IOException closes the connection before being rethrown, so the caller
	 * must reconnect.
	 */
	public int submit(SubmitMsg aSubmitMsg) throws IOException {
		CMPPSubmitMessage msg = null;

		Vector vdMsg;
		try {
			if(aSubmitMsg == null){
				if (activeTest("auto")) {
					return CMPP_SUCCESS;
				} else {
					throw new IOException();
				}
			}
			
			msg = new CMPPSubmitMessage(aSubmitMsg);
			
			try {
				boolean bLongSms = true;
				// A message with picAndRing data is sent as one segment: its content is replaced
				// by "1" and long-message splitting is turned off.
				if (msg.picAndRing != null) {
					msg.sMsgContent ="1";
					bLongSms = false;
				}
				vdMsg = SplitMsg.split(msg.sMsgContent, bLongSms);
			} catch(Exception e) {
				return -1;
			}

			// Each segment gets a new sequence id and a 1-based part number out of the total.
			// Sending stops at the first non-zero result and returns it, and segments already sent
			// are not recalled.
			int intLen = vdMsg.size();
			int[] resp = new int[intLen];
			for (int i = 0; i < intLen;i++) {
				sendOut = msg.setSequenceID(sendOut);
				// remove(0) takes segments in their original order, which keeps them matched with
				// i.
				msg.sMsgContent = (String) vdMsg.remove(0);
				msg.nPkTotal = intLen;
				msg.nPkNumber = (i + 1);

				resp[i] = sendMsg(msg);
				if (resp[i] != CMPP_SUCCESS){
					return resp[i];
				}
			}
			
			return CMPP_SUCCESS;
		} catch(IOException e) {
			close();
			throw e;
		}        
	}

	/**
	 * Sends one encoded SUBMIT and waits for its response. Each timed-out wait resends the same
	 * bytes, and the last one returns -6. A SUBMIT_RESP returns the gateway's result byte, and a
	 * TERMINATE throws so that submit closes the connection. A DELIVER is queued and the loop goes
	 * round again, which sends the packet once more without using up an attempt. Any other frame
	 * returns -9.
	 */
	private int sendMsg(CMPPSubmitMessage aMsg) throws IOException {
		byte[] bMsg = null;
		CMPPHead head = null;
		int retryTime = 0;
		int submitStat = CMPP_SUCCESS;

		try {
			bMsg = getSendMsg(aMsg);
		} catch (Exception e) {
			// Encoding failed before anything was sent, so the sequence number is given back.
			sendOut--;
			return SUBMIT_MSG_FORMAT_ERROR;
		}
		retryTime = retryCount;
		while(retryTime != 0) {
			try {
				sendPacket(aMsg, bMsg);
			} catch (IOException e) {
				sendOut--;
				System.out.println("发送包失败-----");
				throw e;
			}

			head = Deliver();
			if (head.stat == DELIVER_MSG_TIME_OUT && receiveTimedOut) {
				if(--retryTime == 0){
					submitStat = SUBMIT_MSG_TIME_OUT;
				}
				continue;
			}
			
			if(head.nCommandID == COMMAND_CMPP_SUBMIT_RESP){
				submitStat = head.stat;
				return submitStat;
			} 
			if(head.nCommandID == COMMAND_CMPP_TERMINATE){
				throw new IOException();
			}
			if(head.nCommandID != COMMAND_CMPP_DELIVER){
				return CMPP_UNKNOWN_PACKAGE_ERROR;
			}
			deliverMsgList.addElement(((CMPPDeliverMessage)head).getDeliverMsg());
		}
		
		return submitStat;
	}

	/**
	 * Lays the SUBMIT body out at fixed offsets in a zeroed 3 KB buffer; bytes 0 to 7 are left as
	 * zeros. Fixed offsets include 8 and 9 for part total and number, 12 for service id, 47 for
	 * msg src, 95 for src id, 116 for the destination count and 117 for 21-byte destination slots.
	 * The length byte and the content follow those slots.
	 */
	private byte[] getSendMsg(CMPPSubmitMessage aMsg) throws Exception {
		byte[] buffer = new byte[3 * 1024];
		int len = 0;
		
		buffer[8]  = (byte)aMsg.nPkTotal;
		buffer[9]  = (byte)aMsg.nPkNumber;
		buffer[10] = (byte)(1);
		buffer[11] = (byte)aMsg.nMsgLevel;
		
		System.arraycopy(aMsg.sServiceId.getBytes(), 0, buffer, 12, aMsg.sServiceId.getBytes().length);
		
		buffer[22] = (byte)aMsg.nFeeUserType;
		if(aMsg.sFeeMobile != null)
		    System.arraycopy(aMsg.sFeeMobile.getBytes(), 0, buffer, 23, aMsg.sFeeMobile.getBytes().length);
		
		buffer[44] = (byte)aMsg.nTPpId;
		buffer[45] = (byte)aMsg.nTPudhi;
		buffer[46] = (byte)aMsg.nMsgFormat;
		System.arraycopy(aMsg.sMsgSrc.getBytes(), 0, buffer, 47, aMsg.sMsgSrc.getBytes().length);
		
		System.arraycopy(aMsg.sFeeType.getBytes(), 0, buffer, 53, aMsg.sFeeType.getBytes().length);
		
		System.arraycopy(aMsg.sFeeCode.getBytes(), 0, buffer, 55, aMsg.sFeeCode.getBytes().length);
		if(aMsg.sValidTime != null)
		    System.arraycopy(aMsg.sValidTime.getBytes(), 0, buffer, 61, aMsg.sValidTime.getBytes().length);
		if(aMsg.sAtTime != null)	
		    System.arraycopy(aMsg.sAtTime.getBytes(), 0, buffer, 78, aMsg.sAtTime.getBytes().length);
		
		System.arraycopy(aMsg.sSrcId.getBytes(), 0, buffer, 95, aMsg.sSrcId.getBytes().length); 
		
		System.arraycopy(aMsg.getDestBytes(), 0, buffer, 117, aMsg.nDestUsrTl * 21);
		buffer[116] = (byte)aMsg.nDestUsrTl;
		
		
		// GBK bytes of the content; for a picAndRing message this is the "1" placeholder and is
		// not written.
		byte[] bMsg = aMsg.sMsgContent.getBytes("GBK");
		len = (117 + aMsg.nDestUsrTl * 21);
				
		if (aMsg.picAndRing != null) {
			// The length is stored in one byte, so only a content length from 0 to 255 fits.
			buffer[len] = (byte)aMsg.picAndRing.length;
		    System.arraycopy(aMsg.picAndRing, 0, buffer, (len + 1), aMsg.picAndRing.length);
		} else {
			buffer[len] = (byte)bMsg.length;
		    System.arraycopy(bMsg, 0, buffer, (len + 1), bMsg.length);
		}
		
		len = 0;
		if (aMsg.picAndRing == null) {
			// Example with one destination and 20 content bytes: 118 + 21 + 20 = 159, plus the 8
			// zero bytes added next, gives a 167-byte body. sendPacket then adds the 12-byte
			// header, for 179 in all.
			len = (118 + aMsg.nDestUsrTl * 21 + bMsg.length);
		} else {
			len = (118 + aMsg.nDestUsrTl * 21 + aMsg.picAndRing.length);
		}
		len += 8;
	
		byte[] bytes = new byte[len];
		System.arraycopy(buffer, 0, bytes, 0, len);
		
		return bytes;
	}

	public int Cancel() {
		CMPPCancelMessage msg = new CMPPCancelMessage();
		CMPPCancelMessageResp resp = new CMPPCancelMessageResp();

		return 1;

	}

	/**
	 * Turns a header and body into a typed object and answers the requests that need a reply.
	 * Whatever the case, the header fields and stat are copied onto the result at the end, so
	 * cases that only break return a plain CMPPHead with the incoming header. stat starts as
	 * head.stat, which Deliver sets to success.
	 */
	private CMPPHead dealMsg(CMPPHead head, byte[] msg) throws IOException, Exception {
		if(logger.isDebugEnabled()){
			logger.debug("[MW]进入CMPPHead dealMsg(CMPPHead head, byte[] msg)方法...");
			logger.debug("[MW]当前的head.nCommandID: "+ head.nCommandID);
		}
		
		int stat = CMPP_SUCCESS;
		CMPPHead result = new CMPPHead();

		stat = head.stat;
		switch(head.nCommandID){
			case COMMAND_CMPP_CONNECT_RESP:
				if (logger.isDebugEnabled()) {
				    logger.debug("[MW]case COMMAND_CMPP_CONNECT_RESP...");
		        }
				CMPPConnectMessageResp ConnectResp = new CMPPConnectMessageResp();
				if(msg == null){
					if (logger.isDebugEnabled()) {
						logger.debug("[MW]if (msg == null) --> stat = CONNECT_MSG_NULL_ERROR...");
					}
					stat = CONNECT_MSG_NULL_ERROR;
	            } else {
					// For a CONNECT_RESP, byte 0 is the status and the last byte is the version.
					// The 16 bytes after the status are read only when the status is not 3; a body
					// too short for this gives -14.
					ConnectResp.nStatus = msg[0];
					try {
						stat = msg[0];
						if (logger.isDebugEnabled()) {
						    logger.debug("[MW]msg[0]: " + msg[0]);
						}
						if(stat != 3){
							ConnectResp.sISMG = new String(msg, 1, 16);
						}
						ConnectResp.nVersion = msg[msg.length-1];
						if (logger.isDebugEnabled()) {
						    logger.debug("[MW]stat: " + stat);
						}
					} catch (Exception e) {
						stat = CONNECT_MSG_FORMAT_ERROR;
						if (logger.isErrorEnabled()) {
						    logger.error("[MW]stat = CONNECT_MSG_FORMAT_ERROR(" + stat + ")...");
						}
					}
				}
				ConnectResp.nStatus = stat;
				result = ConnectResp;
				break;

			case COMMAND_CMPP_SUBMIT_RESP:
				if (logger.isDebugEnabled()) {
				    logger.debug("[MW]case COMMAND_CMPP_SUBMIT_RESP...");
				}
				CMPPSubmitMessageResp submitResp = new CMPPSubmitMessageResp();
				if (msg == null) {
					stat = SUBMIT_MSG_NULL_ERROR;
	            } else {
					try {
						// For a SUBMIT_RESP, bytes 0 to 7 are the message id and byte 8 is the
						// result. A body shorter than 9 bytes gives -5.
						byte[] bMsgId = new byte[8];
						System.arraycopy(msg, 0, bMsgId, 0, 8);
						submitResp.setMsgID(bMsgId);
						submitResp.nResult = msg[8];
						stat = msg[8];
					} catch (Exception e) {
						stat = SUBMIT_MSG_FORMAT_ERROR;
					}
				}
				submitResp.stat = stat;
				result = submitResp;
				break;

			case COMMAND_CMPP_TERMINATE:

				if(logger.isDebugEnabled()){
					logger.debug("[MW]case COMMAND_CMPP_TERMINATE...");
				}
				CMPPHead terminateResp = new CMPPHead();
				terminateResp.nMsgSize = CONNECT_HEAD_LEN;
				terminateResp.nCommandID = COMMAND_CMPP_TERMINATE_RESP;
				// The reply echoes the gateway's sequence id. A send failure is wrapped in
				// Exception, and Deliver unwraps it through getCause.
				terminateResp.nSequenceID = head.nSequenceID;
				try {
				    sendHead(terminateResp);
				} catch (IOException e) {
				    throw new Exception(e);
				}
				
				break; 
			case COMMAND_CMPP_TERMINATE_RESP: 
				if(logger.isDebugEnabled()){
				    logger.debug("[MW]case COMMAND_CMPP_TERMINATE_RESP --> break...");
				}
				break;
			case COMMAND_CMPP_ACTIVE_TEST_REP:
				if (logger.isDebugEnabled()) {
				    logger.debug("[MW]case COMMAND_CMPP_ACTIVE_TEST_REP --> break...");
				}
				break;
			case COMMAND_CMPP_ACTIVE_TEST: 
				if(logger.isDebugEnabled()){
				    logger.debug("[MW]case COMMAND_CMPP_ACTIVE_TEST...");
				}
				CMPPActiveTestMessageResp resp = new CMPPActiveTestMessageResp();
				// Answered here so that Deliver can skip the frame and keep reading.
				resp.nSequenceID = head.nSequenceID;
				try {
				    sendHead(resp);
				} catch (IOException e) {
				    throw new Exception(e);
				}			
				break; 
			case COMMAND_CMPP_DELIVER:
				if (logger.isDebugEnabled()) {
				    logger.debug("[MW]case COMMAND_CMPP_DELIVER ...");
		        }
				CMPPDeliverMessage deliver = new CMPPDeliverMessage();
				stat = getDeliverMessage(deliver, msg);
				
				CMPPDeliverMessageResp deliverResp = new CMPPDeliverMessageResp();
				deliverResp.nMsgId = deliver.msgID;
				deliverResp.nSequenceID = deliver.nSequenceID;
				// Reply body of 9 bytes: the 8-byte message id, then the parse status as the
				// result byte.
				deliverResp.nMsgSize = CONNECT_HEAD_LEN + 9;
				deliverResp.nResult = stat;
				byte[] b = new byte[9];
				System.arraycopy(Tools.long2byte(deliverResp.nMsgId), 0, b, 0, 8);
				b[8] = (byte) deliverResp.nResult;
				
				try {
				    sendPacket(deliverResp, b);
				} catch (IOException e) {
				    throw new Exception(e);
				}
				deliver.stat = stat; 
				result = deliver;
				break;
			case COMMAND_CMPP_NACK_RESP:
				if (logger.isDebugEnabled()) {
				    logger.debug("[MW]case COMMAND_CMPP_NACK_RESP --> break...");
				}
				break;
			default:
				stat = CMPP_UNKNOWN_PACKAGE_ERROR;
				if(logger.isDebugEnabled()){
					logger.debug("[MW]case default...");
					logger.debug("[MW]stat = CMPP_UNKNOWN_PACKAGE_ERROR(" + stat + ")...");
				}
				break;
		}
		result.nCommandID = head.nCommandID;
		result.nMsgSize = head.nMsgSize;
		result.nSequenceID = head.nSequenceID;
		result.stat = stat;
		return result;
	}

	/**
	 * Polls for one incoming frame. It first runs a link test if one is due, then reads a frame: a
	 * DELIVER is queued, a TERMINATE closes the connection and throws, and anything else,
	 * including a timed-out read, returns quietly. A failed link test also throws, after close.
	 */
	public void deliver() throws IOException {
		try {
			if (activeTest("auto")) {
		        CMPPHead deliverMsg = Deliver();
		        if(deliverMsg.nCommandID == COMMAND_CMPP_DELIVER){
		        	deliverMsgList.addElement(((CMPPDeliverMessage) deliverMsg).getDeliverMsg());
		        	return;
		        }
		        if (deliverMsg.nCommandID == COMMAND_CMPP_TERMINATE) {
					close();
					throw new IOException();
				}
		        return;
			} else {
				throw new IOException();
			}
		} catch(IOException e) {
			close();
			throw e;
	    }

	}

	/**
	 * Reads frames until one is not an ACTIVE_TEST request, which dealMsg has already answered. A
	 * read timeout surfaces as InterruptedIOException and is retried. The retry count is not reset
	 * within one call, so the fourth interruption ends it with stat -9 and receiveTimedOut set.
	 */
	private CMPPHead Deliver() throws IOException {
		if(logger.isDebugEnabled()){
	        logger.debug("[MW]进入 CMPPHead Deliver()方法...");
		}
		CMPPHead head = new CMPPHead();
		byte[] bMsg = null;
		int receiveTry = 0;
		receiveTimedOut = false;
		for (;;) {
			try {
				bMsg = read(head);
				head.stat = CMPP_SUCCESS;

				if (logger.isDebugEnabled()) {
				    logger.debug("[MW]当前的 head.stat 设置为 CMPP_SUCCESS...");
				}
			} catch (InterruptedIOException e) {
				if (logger.isErrorEnabled()) {
				    logger.error("[MW]有InterruptedIOException异常: " + e);	
				}
				if (receiveTry == 3) {
					head.stat = DELIVER_MSG_TIME_OUT;
					receiveTimedOut = true;
					if(logger.isDebugEnabled()){
					    logger.debug("[MW]当前的 head.stat 设置为 DELIVER_MSG_TIME_OUT ,退出......");
					}
					break;
				}
				receiveTry++;
				continue;
			} catch (IOException e) {
				if (logger.isErrorEnabled()) {
				    logger.error("[MW]存在异常: " + e);
				}
				throw e;
			}
			
			try {
				if (logger.isDebugEnabled()) {
				    logger.debug("[MW]调用dealMsg(head, bMsg)方法-前-,head.stat= " + head.stat);
				}
				head = dealMsg(head, bMsg);
				if (logger.isDebugEnabled()) {
				    logger.debug("[MW]调用dealMsg(head, bMsg)方法-后-,head.stat= " + head.stat);
				}
			} catch (IOException e) {
				if(logger.isErrorEnabled()){
				   logger.error("[MW]异常: " + e);
				}
				throw e;
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("[MW]异常: ", e);
				}
				if (e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				}
			}
			if (head.nCommandID == COMMAND_CMPP_ACTIVE_TEST){
				continue;
			}
			return head;
		}
		// Reached only through the timeout break above.
		return head;
	}

	public CMPPQueryMessageResp Query() {
		CMPPQueryMessage msg = new CMPPQueryMessage();
		CMPPQueryMessageResp resp = new CMPPQueryMessageResp();


		return resp;
	}

	/**
	 * A null operation always probes; otherwise it probes only when more than 10 seconds have
	 * passed since checkTime. For example, with checkTime 1000 it probes at 1011 but not at 1010.
	 * It reads frames until ACTIVE_TEST_REP, queuing DELIVER frames and skipping others. A stat of
	 * -9, which a timeout also gives, turns into false.
	 */
	private boolean activeTest(String operation) throws IOException {
		boolean flag = false;
		CMPPHead head = null;
		
		if (operation == null || ((int)(System.currentTimeMillis() / 1000) - checkTime > 10)) {
			flag = true;
		}

		if(flag) {
			CMPPActiveTestMessage msg = new CMPPActiveTestMessage();
			sendOut = msg.setSequenceID(sendOut);
			msg.nMsgSize = 12;
			
			try {
				sendHead(msg);
			} catch(IOException e) {
				// The probe never left, so the sequence number is given back; failure is returned
				// as false rather than thrown.
				sendOut--;
				return false;
			}

			try {
				while(true) {
					head = Deliver();
						if (head.nCommandID == COMMAND_CMPP_DELIVER) {
						deliverMsgList.addElement(((CMPPDeliverMessage) head).getDeliverMsg());
					} else if(head.stat == CMPP_UNKNOWN_PACKAGE_ERROR) {
						throw new IOException();
					} else if (head.nCommandID == COMMAND_CMPP_ACTIVE_TEST_REP) {
						checkTime = (int)(System.currentTimeMillis() / 1000);
						return true;
					}
				}
			} catch(IOException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Always sends a probe, because it passes null.
	 */
	public boolean activeTest() throws IOException {
		return activeTest(null);
	}

	/**
	 * Parses a DELIVER body: bytes 0 to 7 are the message id, then the 21-byte dest id, the
	 * 10-byte service id, pid, udhi and format at 39 to 41, and the 21-byte source terminal at 42.
	 * Byte 63 is the report flag, byte 64 is the content length, and the content starts at 65. A
	 * body too short for this returns -10.
	 */
	private int getDeliverMessage(CMPPDeliverMessage msg, byte[] receivePack)
			throws Exception {
		if(msg == null){
			return DELIVER_MSG_NULL_ERROR;
		}
		
		int stat = CMPP_SUCCESS;
		byte[] b8 = new byte[8];
		byte[] zb21 = new byte[21];
		byte[] zb10 = new byte[10];
		byte[] srcTerminalId = new byte[21];
		int iLen = 0;
		byte tpPid = 0;
		byte tpUdhi = 0;
		byte msgFormat = 0;
		byte isDelivery = 0;
		byte bTmp = 0;
		byte[] daR = null;
		try {
			System.arraycopy(receivePack, 0, b8, 0, 8);
			System.arraycopy(receivePack, 8, zb21, 0, 21);
			System.arraycopy(receivePack, 29, zb10, 0, 10);
			tpPid = receivePack[39];
			tpUdhi = receivePack[40];
			msgFormat = receivePack[41];
			System.arraycopy(receivePack, 42, srcTerminalId, 0, 21);
			isDelivery = receivePack[63];
			bTmp = receivePack[64];
			// The length byte is read as unsigned, e.g. -56 becomes 0x100 - 56 = 200.
			if (bTmp >= 0) {
				iLen = bTmp;
			} else {
				iLen = 0x100 + bTmp;
			}
			daR = new byte[iLen];
			System.arraycopy(receivePack, 65, daR, 0, iLen);
	    } catch (Exception e1) {
		    return DELIVER_MSG_FORMAT_ERROR;
		}
		msg.setMsgID(b8);
		msg.msgID = Tools.byte2long(b8);
		msg.nIsDelivery = isDelivery;
		msg.nMsgFormat = msgFormat;
		msg.nMsgLength = iLen;
		msg.nTPpid = tpPid;
		msg.nTPudhi = tpUdhi;
		msg.sDestId = new String(zb21).trim();
		msg.sServiceId = new String(zb10).trim();
		msg.sSrcTerminalId = new String(srcTerminalId).trim();

		try {
		    // Ordinary messages are decoded as UCS-2 when the format is 8 and as gb2312 otherwise;
		    // a decoding failure returns -11.
		    if (msg.nIsDelivery == 0) {
				if (msg.nMsgFormat == 8) {
				    msg.sMsgContent = new String(daR, "iso-10646-ucs-2"); 
				} else {
					msg.sMsgContent = new String(daR, "gb2312");      	   
				}
		    }
		} catch (Exception e) {
			return DELIVER_MSG_FORMAT_DECODE_ERROR;
		}

		try {
		    // For a status report, the content holds an 8-byte id, a 7-byte stat, two 10-byte
		    // times, a 21-byte terminal and an int at 56. Content that is too short gives -7, and
		    // the fields already set stay set.
		    if (msg.nIsDelivery == 1) {
			    byte[] b = new byte[8];
			    System.arraycopy(daR, 0, b, 0, 8);
			    msg.setReportMsgId(b);
			    msg.sStat = new String(daR, 8, 7).trim();
		        msg.sSubmitTime = new String(daR, 15, 10).trim();
			    msg.sDoneTime = new String(daR, 25, 10).trim();
		        msg.sDestTerminalId = new String(daR, 35, 21).trim();
				msg.nSMSCSequence = Tools.byte2int(daR, 56);
			}
	    } catch (Exception e) {
			stat = DELIVER_MSG_FORMAT_REPORT_ERROR;
	    }
		return stat;
	}

	/**
	 * Writes only the 12-byte header, with nMsgSize taken as given, so callers set it to 12 first.
	 */
	private void sendHead(CMPPHead head) throws IOException {
		byte[] bSend = new byte[CONNECT_HEAD_LEN];
		System.arraycopy(Tools.int2byte(head.nMsgSize), 0, bSend, 0, 4);
		System.arraycopy(Tools.int2byte(head.nCommandID), 0, bSend, 4, 4);
		System.arraycopy(Tools.int2byte(head.nSequenceID), 0, bSend, 8, 4);
		send(bSend);
	}

	private void sendPacket(CMPPHead head, byte[] bSend) throws IOException {
		byte[] bResult = new byte[CONNECT_HEAD_LEN + bSend.length];

		// Overwrites any size the caller set with header plus body length.
		head.nMsgSize = CONNECT_HEAD_LEN + bSend.length;

		System.arraycopy(Tools.int2byte(head.nMsgSize), 0, bResult, 0, 4);
		System.arraycopy(Tools.int2byte(head.nCommandID), 0, bResult, 4, 4);
		System.arraycopy(Tools.int2byte(head.nSequenceID), 0, bResult, 8, 4);
		System.arraycopy(bSend, 0,  bResult, CONNECT_HEAD_LEN, bSend.length);
		send(bResult);
	}

	/**
	 * Flushes after each packet so that it leaves before the caller waits for a reply.
	 */
	private void send(byte[] bSend) throws IOException {
		if(out == null){
			out = creatOutputStream();
		}
		out.write(bSend);
		out.flush();
	}

	/**
	 * DataInputStream reads each int as 4 big-endian bytes. A size of 12 or less means no body,
	 * and null is returned, which dealMsg reports as a null-message error.
	 */
	private byte[] read(CMPPHead head) throws InterruptedIOException, IOException {
		if(in == null){
			in = creatInputStream();
		}
		head.nMsgSize = in.readInt();
		head.nCommandID = in.readInt();
		head.nSequenceID = in.readInt();
		
		if (head.nMsgSize <= CONNECT_HEAD_LEN)  {
			return null;
		}

		// The body is read in chunks of at most 4096 bytes; readFully blocks until each chunk is
		// complete and throws EOFException if the stream ends first. For example, a size of 179
		// gives one 167-byte chunk.
		int remaining = head.nMsgSize - CONNECT_HEAD_LEN;
		byte[] chunk = new byte[Math.min(remaining, 4096)];
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			body.write(chunk, 0, n);
			remaining -= n;
		}
		return body.toByteArray();
	}

	private DataInputStream creatInputStream() throws IOException {
		return new DataInputStream(socket.getInputStream());
	}

	private DataOutputStream creatOutputStream() throws IOException {
		// Raised after close, so sends on a closed connection fail with an IOException that
		// callers already handle.
		if (socket == null) {
			throw new IOException("连接已关闭");
		}
		return new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * A stream close that fails is ignored. The socket is released through spm, and all references
	 * are cleared so that connect builds everything again.
	 */
	public void close() {
		try {
			if (out != null) {
				out.close();
				out = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
		} catch (IOException e1) {
		}
		if (spm != null) {
			spm.freeSocket();
		}
		spm = null;
		socket = null;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Takes effect only at the next connect, and init overwrites it from the properties.
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
}
