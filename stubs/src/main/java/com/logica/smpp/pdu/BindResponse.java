package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.BindResponse (the library is served by no registry): it hands on
 * to the org.smpp.pdu.BindResponse it holds of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class BindResponse extends PDU {
	public BindResponse(org.smpp.pdu.BindResponse response) {
		super(response);
	}

	public int getCommandStatus() {
		return pdu.getCommandStatus();
	}
}
