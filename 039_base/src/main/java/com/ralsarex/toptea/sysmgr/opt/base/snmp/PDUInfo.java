/*
 * Pulls the request id, timestamp, enterprise and the generic and specific trap numbers out of the
 * text form of an SNMP4J PDU, and keeps the PDU's variable bindings. The constructor runs init
 * once, and init can be called again to re-parse another PDU into the same object. Each field is
 * overwritten only when its key is found, so the others keep their previous values, which start as
 * empty strings and -1.
 */
package com.ralsarex.toptea.sysmgr.opt.base.snmp;

import java.util.Vector;

import org.snmp4j.PDU;

public class PDUInfo {
	private String reqestID = "";

	private String timestamp = "";

	private String enterprise = "";

	private int genericTrap = -1;

	private int specificTrap = -1;

	private Vector variableBindings = new Vector();

	public void setReqestID(String reqestID) {
		this.reqestID = reqestID;
	}

	public String getReqestID() {
		return this.reqestID;
	}

	public void setTimeStamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimeStamp() {
		return timestamp;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public void setGenericTrap(int genericTrap) {
		this.genericTrap = genericTrap;
	}

	public int getGenericTrap() {
		return genericTrap;
	}

	public void setSpecificTrap(int specificTrap) {
		this.specificTrap = specificTrap;
	}

	public int getSpecificTrap() {
		return specificTrap;
	}

	public void setVariableBindings(Vector variableBindings) {
		this.variableBindings = variableBindings;
	}

	public Vector getVariableBindings() {
		return variableBindings;
	}

	public PDUInfo(PDU pdu) {
		init(pdu);
	}

	/**
	 * 重新分析
	 * 
	 * @param pdu
	 */
	public void init(PDU pdu) {
		// A null PDU leaves every field as it was.
		if (pdu == null)
			return;
		// Parsing relies on the text holding the keys reqestID, timestamp, enterprise, genericTrap
		// and specificTrap in that order.
		// The library writes the keys after a bare ","; the searches below look for ", key"
		String commandstring = pdu.toString().replaceAll(",(?=(timestamp|enterprise|genericTrap|specificTrap)=)", ", ");
		try {
			// Keeping only the text after the first '[' and before ', VBS' stops the binding text
			// from being matched by the key searches below.
			int startindex = commandstring.indexOf("[");
			int stringlen = commandstring.length();
			if (startindex > -1)
				commandstring = commandstring.substring(startindex + 1,
						stringlen);
			int endindex = commandstring.indexOf(", VBS");
			if (endindex > -1)
				commandstring = commandstring.substring(0, endindex);
			int st = commandstring.indexOf("reqestID=");
			int et = commandstring.indexOf(", timestamp");
			if (st > -1 && et > -1) {
				// The offsets 9, 10, 11, 12 and 13 are the lengths of each key name plus '='; for
				// example 'reqestID=42, timestamp' yields '42'.
				String str = commandstring.substring(st + 9, et);
				this.setReqestID(str);
			}
			st = commandstring.indexOf("timestamp=");
			et = commandstring.indexOf(", enterprise");
			if (st > -1 && et > -1) {
				String str = commandstring.substring(st + 10, et);
				this.setTimeStamp(str);
			}
			st = commandstring.indexOf("enterprise=");
			et = commandstring.indexOf(", genericTrap");
			if (st > -1 && et > -1) {
				String str = commandstring.substring(st + 11, et);
				this.setEnterprise(str);
			}
			st = commandstring.indexOf("genericTrap=");
			et = commandstring.indexOf(", specificTrap");
			if (st > -1 && et > -1) {
				String str = commandstring.substring(st + 12, et);
				// An empty value parses as 0, while a non-numeric one throws
				// NumberFormatException, which the catch below swallows, also skipping the later
				// fields and the bindings.
				if (str == null || str.equals(""))
					str = "0";
				int intvalue = Integer.parseInt(str);
				this.setGenericTrap(intvalue);
			}
			st = commandstring.indexOf("specificTrap=");
			// specificTrap is the last key, so its value runs to the end of the trimmed text.
			et = commandstring.length();
			if (st > -1) {
				String str = commandstring.substring(st + 13, et);
				if (str == null || str.equals(""))
					str = "0";
				int intvalue = Integer.parseInt(str);
				this.setSpecificTrap(intvalue);
			}
			this.setVariableBindings(pdu.getVariableBindings());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
