package stubs.smpp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.DeliveryInfoSender;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessorFactory;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

/**
 * Stand-in for the operator's SMPP SMSC, which can't be had here: the SMSC simulator of
 * org.opensmpp:opensmpp-sim on the port, with one account (systemId, password). It binds the
 * ESME, answers each PDU, and keeps each SubmitSM it accepted for whoever checks what arrived.
 */
public class Smsc {
	private int port;
	private String systemId;
	private String password;
	private SMSCListenerImpl listener;
	private DeliveryInfoSender deliveryInfoSender;
	private final List<SubmitSM> submits = Collections.synchronizedList(new ArrayList<SubmitSM>());

	public void setPort(int port) {
		this.port = port;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public List<SubmitSM> getSubmits() {
		return submits;
	}

	public void init() throws IOException {
		Table users = new Table();
		Record user = new Record();
		user.set("name", systemId);
		user.set("password", password);
		users.add(user);
		ShortMessageStore store = new ShortMessageStore() {
			public synchronized void submit(SubmitSM message, String messageId, String systemId) throws UnsupportedEncodingException {
				super.submit(message, messageId, systemId);
				submits.add(message);
			}
		};
		deliveryInfoSender = new DeliveryInfoSender();
		deliveryInfoSender.start();
		SimulatorPDUProcessorFactory factory = new SimulatorPDUProcessorFactory(new PDUProcessorGroup(), store, deliveryInfoSender, users);
		factory.setDisplayInfo(false);
		listener = new SMSCListenerImpl(port, true);
		listener.setPDUProcessorFactory(factory);
		// stop() waits until the listener's accept times out
		listener.setAcceptTimeout(1000);
		listener.start();
	}

	public void destroy() throws IOException {
		listener.stop();
		deliveryInfoSender.stop();
	}
}
