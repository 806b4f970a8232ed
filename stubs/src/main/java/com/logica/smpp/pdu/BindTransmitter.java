package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.BindTransmitter (the library is served by no registry): it hands on
 * to org.smpp.pdu.BindTransmitter of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class BindTransmitter extends BindRequest {
	public BindTransmitter() {
		super(new org.smpp.pdu.BindTransmitter());
	}
}
