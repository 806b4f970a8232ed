package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.BindRequest (the library is served by no registry): it hands on
 * to the org.smpp.pdu.BindRequest it holds of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public abstract class BindRequest {
	private final org.smpp.pdu.BindRequest request;

	protected BindRequest(org.smpp.pdu.BindRequest request) {
		this.request = request;
	}

	public org.smpp.pdu.BindRequest getRequest() {
		return request;
	}

	public void setSystemId(String systemId) throws org.smpp.pdu.WrongLengthOfStringException {
		request.setSystemId(systemId);
	}

	public void setPassword(String password) throws org.smpp.pdu.WrongLengthOfStringException {
		request.setPassword(password);
	}

	public void setSystemType(String systemType) throws org.smpp.pdu.WrongLengthOfStringException {
		request.setSystemType(systemType);
	}

	public void setInterfaceVersion(byte version) {
		request.setInterfaceVersion(version);
	}

	public void setAddressRange(AddressRange addressRange) {
		request.setAddressRange(addressRange);
	}
}
