package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.SubmitSMResp (the library is served by no registry): it hands on
 * to the org.smpp.pdu.SubmitSMResp it holds of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class SubmitSMResp extends PDU {
	public SubmitSMResp(org.smpp.pdu.SubmitSMResp response) {
		super(response);
	}

	public String getMessageId() {
		return ((org.smpp.pdu.SubmitSMResp) pdu).getMessageId();
	}
}
