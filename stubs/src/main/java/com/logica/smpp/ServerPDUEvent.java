package com.logica.smpp;

import com.logica.smpp.pdu.PDU;

/**
 * Stand-in for the Logica SMPP library's ServerPDUEvent (the library is served by no registry): it hands on
 * to org.smpp.ServerPDUEvent of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class ServerPDUEvent {
	private final org.smpp.ServerPDUEvent event;

	public ServerPDUEvent(org.smpp.ServerPDUEvent event) {
		this.event = event;
	}

	public PDU getPDU() {
		return new PDU(event.getPDU());
	}
}
