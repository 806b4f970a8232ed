package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.WrongLengthOfStringException (the library is served by no registry): it hands on
 * to org.smpp.pdu.WrongLengthOfStringException of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class WrongLengthOfStringException extends org.smpp.pdu.WrongLengthOfStringException {
	private static final long serialVersionUID = 1L;

	/** The same fault under this package's name. */
	static WrongLengthOfStringException of(org.smpp.pdu.WrongLengthOfStringException cause) {
		WrongLengthOfStringException e = new WrongLengthOfStringException();
		e.initCause(cause);
		return e;
	}
}
