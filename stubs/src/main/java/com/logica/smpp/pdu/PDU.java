package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.PDU (the library is served by no registry): it hands on
 * to the org.smpp.pdu.PDU it holds of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class PDU {
	protected final org.smpp.pdu.PDU pdu;

	public PDU(org.smpp.pdu.PDU pdu) {
		this.pdu = pdu;
	}

	public boolean isRequest() {
		return pdu.isRequest();
	}

	public boolean isResponse() {
		return pdu.isResponse();
	}

	public String debugString() {
		return pdu.debugString();
	}
}
