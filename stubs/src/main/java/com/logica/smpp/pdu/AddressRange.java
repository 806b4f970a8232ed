package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.AddressRange (the library is served by no registry): it hands on
 * to org.smpp.pdu.AddressRange of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class AddressRange extends org.smpp.pdu.AddressRange {
	public void setAddressRange(String addressRange) throws WrongLengthOfStringException {
		try {
			super.setAddressRange(addressRange);
		} catch (org.smpp.pdu.WrongLengthOfStringException e) {
			throw WrongLengthOfStringException.of(e);
		}
	}
}
