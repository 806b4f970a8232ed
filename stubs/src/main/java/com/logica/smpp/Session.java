package com.logica.smpp;

import java.io.IOException;

import org.smpp.Receiver;
import org.smpp.SmppException;

import com.logica.smpp.pdu.BindRequest;
import com.logica.smpp.pdu.BindResponse;
import com.logica.smpp.pdu.SubmitSM;
import com.logica.smpp.pdu.SubmitSMResp;
import com.logica.smpp.pdu.UnbindResp;

/**
 * Stand-in for the Logica SMPP library's Session (the library is served by no registry): it hands on
 * to org.smpp.Session of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class Session extends SmppObject {
	private final org.smpp.Session session;

	public Session(TCPIPConnection connection) {
		session = new org.smpp.Session(connection);
	}

	public BindResponse bind(BindRequest request) throws SmppException, IOException {
		return new BindResponse(session.bind(request.getRequest()));
	}

	/** Binds, then hands each PDU the SMSC sends on to the listener. */
	public BindResponse bind(BindRequest request, final ServerPDUEventListener listener) throws SmppException, IOException {
		return new BindResponse(session.bind(request.getRequest(), new org.smpp.ServerPDUEventListener() {
			public void handleEvent(org.smpp.ServerPDUEvent event) {
				listener.handleEvent(new ServerPDUEvent(event));
			}
		}));
	}

	/** @return the SMSC's response, null when the session is asynchronous */
	public SubmitSMResp submit(SubmitSM request) throws SmppException, IOException {
		org.smpp.pdu.SubmitSMResp response = session.submit(request);
		return response == null ? null : new SubmitSMResp(response);
	}

	/** @return the SMSC's response, null when none came */
	public UnbindResp unbind() throws SmppException, IOException {
		org.smpp.pdu.UnbindResp response = session.unbind();
		return response == null ? null : new UnbindResp(response);
	}

	public Receiver getReceiver() {
		return session.getReceiver();
	}

	public void close() throws SmppException, IOException {
		session.close();
	}
}
