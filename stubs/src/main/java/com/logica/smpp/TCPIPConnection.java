package com.logica.smpp;

/**
 * Stand-in for the Logica SMPP library's TCPIPConnection (the library is served by no registry): it hands on
 * to org.smpp.TCPIPConnection of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class TCPIPConnection extends org.smpp.TCPIPConnection {
	public TCPIPConnection(String address, int port) {
		super(address, port);
	}
}
