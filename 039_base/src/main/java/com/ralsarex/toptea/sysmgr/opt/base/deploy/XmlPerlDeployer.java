/*
 * Makes the Perl script print an XML document. The header prints the declaration and opens <dc>.
 * Each item's entry call is wrapped in a <mo> element carrying the item's moId and moduleId, and
 * the footer closes </dc>. getTopic returns XmlPacketListener.TOPIC. The printHeader and
 * printFooter service parameters are no longer used.
 */
package com.ralsarex.toptea.sysmgr.opt.base.deploy;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder.Item;
import com.ralsarex.toptea.sysmgr.opt.base.xml.XmlPacketListener;

public class XmlPerlDeployer extends PerlDeployer {

	protected String getTopic(ServiceOrder order, Information serviceInfo) {
		return XmlPacketListener.TOPIC;
	}

	protected void printFooter(StringBuffer buffer, ServiceOrder order, Information serviceInfo) {
		buffer.append("print q(</dc>).\"\\n\";\n");
	}

	protected void printHeader(StringBuffer buffer, ServiceOrder order, Information serviceInfo) {
		buffer.append("print q(<?xml version=\"1.0\" encoding=\"gb2312\" ?>).\"\\n\";\n");
		buffer.append("print q(<dc>).\"\\n\";\n");
	}
	
	protected void printItemFooter(StringBuffer buffer, ServiceOrder order, Item item, Information serviceInfo) {
        buffer.append("print q(</mo>).\"\\n\";\n");
    }

	protected void printItemHeader(StringBuffer buffer, ServiceOrder order, Item item, Information serviceInfo) {
        // The moId and moduleId values are placed between q( and ), so for moId 7 and moduleId cpu
        // the script prints <mo id="7" module="cpu">.
        buffer.append("print q(<mo id=\"").append(item.get("moId")).append("\" module=\"").append(item.get("moduleId")).append("\">).\"\\n\";\n");
    }

}
