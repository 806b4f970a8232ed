package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.UnbindResp (the library is served by no registry): it hands on
 * to the org.smpp.pdu.UnbindResp it holds of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class UnbindResp extends PDU {
	public UnbindResp(org.smpp.pdu.UnbindResp response) {
		super(response);
	}
}
