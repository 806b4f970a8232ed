package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.Address (the library is served by no registry): it hands on
 * to org.smpp.pdu.Address of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class Address extends org.smpp.pdu.Address {
	public Address() {
	}

	public Address(String address, int maxAddressLength) throws WrongLengthOfStringException {
		super(maxAddressLength);
		setAddress(address, maxAddressLength);
	}

	public void setAddress(String address) throws WrongLengthOfStringException {
		try {
			super.setAddress(address);
		} catch (org.smpp.pdu.WrongLengthOfStringException e) {
			throw WrongLengthOfStringException.of(e);
		}
	}

	public void setAddress(String address, int maxAddressLength) throws WrongLengthOfStringException {
		try {
			super.setAddress(address, maxAddressLength);
		} catch (org.smpp.pdu.WrongLengthOfStringException e) {
			throw WrongLengthOfStringException.of(e);
		}
	}
}
