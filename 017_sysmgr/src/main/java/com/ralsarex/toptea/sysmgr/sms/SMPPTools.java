/*
 * Wraps an SMPP session for sending text: init parses connection, address, bind and submit
 * settings from the supplied properties into fields, connect binds as a transmitter, sendMessage
 * submits one SubmitSM per destination, and disconnect unbinds. The bound flag gates sendMessage,
 * so connect must come first, while bind and unbind return early when already in the target state.
 * The session is a static field, shared by all instances and replaced on each bind. In
 * asynchronous mode submits do not wait for responses, and an inner listener queues any request
 * PDUs the server sends.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.logica.smpp.ServerPDUEvent;
import com.logica.smpp.ServerPDUEventListener;
import com.logica.smpp.Session;
import com.logica.smpp.SmppObject;
import com.logica.smpp.TCPIPConnection;
import com.logica.smpp.pdu.Address;
import com.logica.smpp.pdu.AddressRange;
import com.logica.smpp.pdu.BindRequest;
import com.logica.smpp.pdu.BindResponse;
import com.logica.smpp.pdu.BindTransmitter;
import com.logica.smpp.pdu.PDU;
import com.logica.smpp.pdu.SubmitSM;
import com.logica.smpp.pdu.SubmitSMResp;
import com.logica.smpp.pdu.UnbindResp;
import com.logica.smpp.pdu.WrongLengthOfStringException;
import com.logica.smpp.util.Queue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMPPTools {
	public static final String DIV = ",";
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Set to null by unbind and by a failed bind.
	 */
	public static Session session = null;
	Properties prop = new Properties();
	/**
	 * Set only after a bind response with status 0 and cleared by unbind; sendMessage refuses to
	 * run while it is false.
	 */
	boolean bound = false;

	String ipAddress = null;
	int port = 0;
	String systemId = null;
	String password = null;
	/**
	 * Receives the normalized bind mode, t, r or tr, at the end of loadProperties.
	 */
	String bindOption = "t";
	boolean asynchronous = false;
	SMPPTestPDUEventListener pduListener = null;
	AddressRange addressRange = new AddressRange();
	byte ton;
	byte npi;
	String addr_source;
	String addr_range;
	String bindMode;
	int rcvTimeout;
	String syncMode;

	/**
	 * Replaced by smpp.count in loadProperties; submitSingleton resubmits the same request this
	 * many times.
	 */
	int count = 1; // how many times to send each message

	String systemType = "";
	String serviceType = "";
	Address sourceAddress = new Address();
	Address destAddress = new Address();
	String scheduleDeliveryTime = "";
	String validityPeriod = "";
	int numberOfDestination = 1;
	String messageId = "";
	byte esmClass = 0;
	byte protocolId = 0;
	byte priorityFlag = 0;
	byte registeredDelivery = 0;
	byte replaceIfPresentFlag = 0;
	byte dataCoding = 8;
	byte smDefaultMsgId = 0;
	/**
	 * In milliseconds, with -1 meaning none; loadProperties converts it to seconds in rcvTimeout
	 * and back again.
	 */
	long receiveTimeout = -1;

	private Properties properties;

	public SMPPTools(Properties properties) {
		this.properties = properties;
	}

	public void init() {
		loadProperties();
	}

	public void destroy() {
	}

	private void loadProperties() {
		if (properties == null) {
			logger.error("没有设置SMPP相关属性");
		}

		// 连接属性

		ipAddress = properties.getProperty("smpp.ip");
		// parseInt and parseByte throw NumberFormatException for a missing or non-numeric
		// smpp.port, smpp.ton, smpp.npi or smpp.count, which aborts init.
		port = Integer.parseInt(properties.getProperty("smpp.port"));
		systemId = properties.getProperty("smpp.systemId");
		password = properties.getProperty("smpp.password");

		// 地址设置
		ton = Byte.parseByte(properties.getProperty("smpp.ton"));
		npi = Byte.parseByte(properties.getProperty("smpp.npi"));
		addr_range = properties.getProperty("smpp.range");
		count = Integer.parseInt(properties.getProperty("smpp.count"));
		// 系统类型
		systemType = properties.getProperty("smpp.SytemType");

		// 绑定模式
		bindMode = properties.getProperty("smpp.bindMode");

		// 同步设置
		syncMode = properties.getProperty("smpp.sync");
		addr_source = properties.getProperty("smpp.sourceAddress");
		try {
			// A source address the library rejects for length is only logged, and loading
			// continues.
			sourceAddress.setAddress(addr_source, 21);
		} catch (WrongLengthOfStringException e) {
			logger.error("The length of source-address parameter is wrong.");
		}
		addressRange.setTon(ton);
		addressRange.setNpi(npi);

		try {
			addressRange.setAddressRange(addr_range);
		} catch (WrongLengthOfStringException e) {
			logger.error("The length of address-range parameter is wrong.");
		}
		// Applies ton and npi to sourceAddress and sets its address again through the one-argument
		// setter.
		setAddressParameter("source-address", sourceAddress, ton, npi, addr_source);

		// Full words map to t, r or tr, the short forms pass through as written, null becomes t,
		// and anything else is logged and becomes t; for example Receiver becomes r, while TR
		// stays TR because the short-form match ignores case.
		if (bindMode == null) {
			bindMode = "transmitter"; // default: transmitter
		}
		if (bindMode.equalsIgnoreCase("transmitter")) {
			bindMode = "t";
		} else if (bindMode.equalsIgnoreCase("receiver")) {
			bindMode = "r";
		} else if (bindMode.equalsIgnoreCase("transciever")) {
			bindMode = "tr";
		} else if (bindMode.equalsIgnoreCase("t") || bindMode.equalsIgnoreCase("r") || bindMode.equalsIgnoreCase("tr")) {

		} else {
			logger.info("The value of bind-mode parameter in the configuration is wrong. Setting the default");

			bindMode = "t";
		}
		bindOption = bindMode;

		// receive-timeout
		if (receiveTimeout == -1) {
			rcvTimeout = -1;
		} else {

			// The cast binds before the division, so for example 30500 ms becomes 30.
			rcvTimeout = (int) receiveTimeout / 1000;
		}
		// Looks up receive-timeout in the prop field, not in properties; any result other than -1
		// is turned back into milliseconds below.
		rcvTimeout = getIntProperty("receive-timeout", rcvTimeout);

		if (rcvTimeout == -1) {
			receiveTimeout = -1;
		} else {

			// This is int multiplication, so values above 2147483 seconds overflow before widening
			// to long.
			receiveTimeout = rcvTimeout * 1000;
		}

		// submit-mode
		if (syncMode == null) {
			syncMode = "async"; // default: asynchronous
		}
		if (syncMode.equalsIgnoreCase("sync")) {
			asynchronous = false;
		} else if (syncMode.equalsIgnoreCase("async")) {
			asynchronous = true;
		} else {
			asynchronous = false;
		}

	}

	/**
	 * ton and npi are set before the address, so they stay applied even when setAddress throws;
	 * that length error is only logged, naming the parameter.
	 */
	private void setAddressParameter(String name, Address addr, byte ton, byte npi, String add) {
		addr.setTon(ton);
		addr.setNpi(npi);

		try {
			addr.setAddress(add);
		} catch (WrongLengthOfStringException e) {
			logger.info("The length of " + name + " parameter is wrong.");
		}
	}

	/**
	 * Returns defaultValue when propName is absent; a non-numeric value throws
	 * NumberFormatException.
	 */
	private int getIntProperty(String propName, int defaultValue) {
		return Integer.parseInt(prop.getProperty(propName, Integer.toString(defaultValue)));
	}

	public Properties getSmppProperties() {
		return properties;
	}

	/**
	 * 发送一条短信
	 * 
	 * @param destinationAddress
	 * @param message
	 * @throws SmsException
	 */
	public void sendMessage(String destinationAddress, String message) throws SmsException {
		// Requires a prior connect; a number that getDestAddress rejects for length is rethrown as
		// SmsException.
		if (!isConnected()) {
			throw new SmsException("当前并未连接到SMPP服务器，请先连接");
		}
		try {
			submitSingleton(getDestAddress(destinationAddress), message);
		} catch (WrongLengthOfStringException e) {
			throw new SmsException("手机号码长度错误", e);
		}
	}

	/**
	 * 群发短信
	 * 
	 * @param destinationAddress
	 * @param message
	 */
	public void sendMessage(String[] destinationAddress, String message) throws SmsException {
		if (!isConnected()) {
			throw new SmsException("当前并未连接到SMPP服务器，请先连接");
		}
		// Numbers rejected for length are silently dropped, the rest are still submitted, and only
		// afterwards is the shorter list reported; for example, with three numbers of which one is
		// too long, two messages are sent and then SmsException is thrown. If every number is
		// rejected, submitMulti throws NullPointerException instead.
		Address[] destList = getDestAddress(destinationAddress);
		submitMulti(destList, message);
		if (destList.length < destinationAddress.length) {
			throw new SmsException("手机号码长度错误");
		}
	}

	/**
	 * connect and disconnect delegate to bind and unbind, each of which returns early if already
	 * in the target state.
	 */
	public void connect() throws SmsException {
		bind();
	}

	public boolean isConnected() {
		return bound;
	}

	public void disconnect() throws SmsException {
		unbind();
	}

	/**
	 * Binds to the SMSC
	 * 
	 * @throws SmsException
	 */
	private void bind() throws SmsException {
		try {
			// A second connect while bound is a no-op and keeps the current session.
			if (this.bound) {
				logger.debug("Already bound, unbind first.");
				return;
			}

			TCPIPConnection connection = null;
			BindResponse response = null;
			BindRequest request = null;

			request = new BindTransmitter();

			connection = new TCPIPConnection(ipAddress, port);
			// The TCP receive timeout is fixed at 50 seconds here.
			connection.setReceiveTimeout(50 * 1000);
			session = new Session(connection);

			// set values
			request.setSystemId(systemId);
			request.setPassword(password);
			request.setSystemType(systemType);
			request.setInterfaceVersion((byte) 0x34);
			request.setAddressRange(addressRange);

			// In asynchronous mode the session is bound with the listener, which then receives
			// incoming PDUs through handleEvent.
			if (asynchronous) {
				pduListener = new SMPPTestPDUEventListener(session);
				response = session.bind(request, pduListener);
			} else {
				response = session.bind(request);
			}
			// Only status 0 counts as success; any other status, or a null response, ends in the
			// catch below, which wraps the exception into a new SmsException whose message carries
			// the original text.
			if (response.getCommandStatus() == 0) {
				bound = true;
			} else {
				throw new SmsException("Unable to bind request: unsuccessful response ");
			}
		} catch (Exception e) {
			// A failure before bound is set closes and clears the half-open session, ignoring
			// close errors, so the next connect opens a new connection; the cause survives only as
			// text in the message.
			if (!bound && session != null) {
				try {
					session.close();
				} catch (Exception ce) {
				}
				session = null;
			}
			throw new SmsException("Unable to bind request:  " + e);
		}
	}

	/**
	 * Unbinds from the SMSC
	 * 
	 * @throws SmsException
	 */
	private void unbind() throws SmsException {
		try {
			// Unbinding while not bound is a no-op, so the senders can call disconnect in finally
			// even after connect failed.
			if (!bound) {
				logger.debug("Not bound, cannot unbind.");
				return;
			}

			logger.info("Going to unbind.");

			// bound is cleared as soon as unbind returns, and the receiver is stopped and the
			// session closed here only when no UnbindResp comes back. If unbind throws, bound
			// stays true and the error is wrapped as SmsException.
			UnbindResp response = session.unbind();
			bound = false;
			if (response == null) {
				session.getReceiver().stop();
				session.close();
			}
			session = null;
		} catch (Exception e) {
			throw new SmsException("Unbind error:  " + e);
		}
	}

	/**
	 * 发送一条短消息
	 * 
	 * @param destinationAddress
	 * @param message
	 * @throws SmsException
	 */
	private void submitSingleton(Address destinationAddress, String message) throws SmsException {
		try {
			SubmitSM request = new SubmitSM();
			request.setServiceType(serviceType);
			request.setSourceAddr(sourceAddress);
			request.setDestAddr(destinationAddress);
			request.setReplaceIfPresentFlag(replaceIfPresentFlag);

			// UnicodeBigUnmarked is the Java charset for big-endian UTF-16 without a byte order
			// mark, so each BMP character takes two bytes.
			request.setShortMessage(message, "UnicodeBigUnmarked");
			request.setScheduleDeliveryTime(scheduleDeliveryTime);
			request.setValidityPeriod(validityPeriod);
			request.setEsmClass(esmClass);
			request.setProtocolId(protocolId);
			request.setPriorityFlag(priorityFlag);
			request.setRegisteredDelivery(registeredDelivery);
			request.setDataCoding(dataCoding);
			request.setSmDefaultMsgId(smDefaultMsgId);

			// Each pass assigns a new sequence number to the same request; count 1 sends once, and
			// count 0 or less sends nothing.
			for (int i = 0; i < count; i++) {

				request.assignSequenceNumber(true /** expect response to be given back */
				);
				logger.debug("---> Submit Multi request " + request.debugString());

				// Asynchronous submits return without waiting for a response; a synchronous one
				// stores its message id in messageId, which each later submit overwrites.
				if (asynchronous) {
					session.submit(request);
					logger.debug("---> is asynchronous...");
				} else {
					SubmitSMResp response = session.submit(request);
					logger.debug("---> Submit response: " + response.debugString());
					messageId = response.getMessageId();
				}
			}

		} catch (Exception e) {
			// Any failure, including a null synchronous response, is rethrown as SmsException with
			// its cause; the error line is logged only when debug is enabled.
			if (logger.isDebugEnabled()) {
				logger.error("Submit operation failed... " + e);
			}
			throw new SmsException("Submit operation failed... ", e);
		}
	}

	/**
	 * 送一条短消息到多个目的地
	 * 
	 * @param destinationAddress
	 * @param message
	 * @throws SmsException
	 */
	private void submitMulti(Address[] destinationAddress, String message) throws SmsException {
		// A null or empty array raises NullPointerException, not SmsException.
		if (destinationAddress == null || destinationAddress.length == 0) {
			throw new NullPointerException("群发时目的手机号码不能为空或少于2个!");
		}
		numberOfDestination = destinationAddress.length;
		logger.debug("---> 发送的手机的个数: " + numberOfDestination);

		StringBuffer errorList = new StringBuffer();
		// Failures do not stop the loop: null entries are skipped, each failing number is printed
		// and appended to errorList, and once all are tried a single SmsException lists every
		// failure.
		for (int i = 0; i < numberOfDestination; i++) {
			Address mobileAddr = destinationAddress[i];
			if (mobileAddr == null) {
				continue;
			}
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("---> 向手机[" + mobileAddr.getAddress() + "]发送消息开始..........");
				}
				submitSingleton(mobileAddr, message);
			} catch (Exception e) {
				e.printStackTrace();
				errorList.append("向手机[" + mobileAddr.getAddress() + "]发送消息失败!");
			}
		}
		if (errorList.length() > 0) {
			throw new SmsException(errorList.toString());
		}
	}

	/**
	 * Registered only in asynchronous mode: request PDUs from the server are queued for
	 * getRequestEvent, and response PDUs are dropped.
	 */
	private class SMPPTestPDUEventListener extends SmppObject implements ServerPDUEventListener {

		Session session;
		Queue requestEvents;

		public SMPPTestPDUEventListener(Session session) {
			requestEvents = new Queue();
			this.session = session;
		}

		public void handleEvent(ServerPDUEvent event) {
			PDU pdu = event.getPDU();
			if (pdu.isRequest()) {
				// Enqueueing and notifying under the queue's monitor wakes one thread waiting in
				// getRequestEvent.
				synchronized (requestEvents) {
					requestEvents.enqueue(event);
					requestEvents.notify();
				}
			} else if (pdu.isResponse()) {

			}

		}

		/**
		 * Waits at most timeout milliseconds while the queue is empty, with 0 meaning until
		 * notified, and returns null if it is still empty, including after an interrupt or
		 * spurious wakeup.
		 */
		public ServerPDUEvent getRequestEvent(long timeout) {
			ServerPDUEvent res = null;
			synchronized (requestEvents) {
				if (requestEvents.isEmpty()) {
					try {
						requestEvents.wait(timeout);
					} catch (InterruptedException e) {

					}
				}
				if (!requestEvents.isEmpty()) {
					res = (ServerPDUEvent) requestEvents.dequeue();
				}
			}
			return res;
		}
	}

	/**
	 * 得到目的地址
	 * 
	 * @param phone
	 * @return
	 * @throws WrongLengthOfStringException
	 */
	private Address getDestAddress(String phone) throws WrongLengthOfStringException {
		// Builds an Address carrying the configured ton and npi; a number the constructor rejects
		// for length throws WrongLengthOfStringException to the caller.
		Address destinationAddress = new Address(phone, 21);
		destinationAddress.setNpi(this.npi);
		destinationAddress.setTon(this.ton);
		return destinationAddress;
	}

	/**
	 * 得到目的地址
	 * 
	 * @param phoneList
	 * @return
	 */
	private Address[] getDestAddress(String[] phoneList) {
		// Rejected numbers are dropped silently and accepted ones keep their order, so the result
		// can be shorter than phoneList, which is how sendMessage detects them.
		List address = new ArrayList();
		for (int i = 0; i < phoneList.length; i++) {
			try {
				address.add(getDestAddress(phoneList[i]));
			} catch (WrongLengthOfStringException e) {

			}
		}
		return (Address[]) address.toArray(new Address[address.size()]);
	}

}
