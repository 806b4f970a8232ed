package com.ralsarex.toptea.sysmgr.opt.base.deploy;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder.Item;
import com.ralsarex.toptea.sysmgr.opt.base.xml.XmlPacketListener;

/**
 * Makes the generated VBScript echo an XML document through Wscript.Echo: a declaration and <dc>
 * in the header, a <mo> element with the item's moId and moduleId around each entry call, and
 * </dc> in the footer. getTopic returns XmlPacketListener.TOPIC instead of the inherited topic.
 */
public class XmlVbsDeployer extends VbsDeployer {

    protected String getTopic(ServiceOrder order, Information serviceInfo) {
        return XmlPacketListener.TOPIC;
    }

    protected void printFooter(StringBuffer buffer, ServiceOrder order, Information serviceInfo) {
        buffer.append("Wscript.Echo \"</dc>\"\n");
    }

    protected void printHeader(StringBuffer buffer, ServiceOrder order, Information serviceInfo) {
        // The quote marks around the declaration's attribute values are produced by concatenating
        // Chr("34") rather than being written inside the VBScript string literal.
        buffer.append("Wscript.Echo \"<?xml version=\"+Chr(\"34\")+\"1.0\"+Chr(\"34\")+\" encoding=\"+Chr(\"34\")+\"gb2312\"+Chr(\"34\")+\" ?>\"\n");
        buffer.append("Wscript.Echo \"<dc>\"\n");
    }
    
    protected void printItemFooter(StringBuffer buffer, ServiceOrder order, Item item, Information serviceInfo) {
        buffer.append("Wscript.Echo \"</mo>\"\n");
    }

    protected void printItemHeader(StringBuffer buffer, ServiceOrder order, Item item, Information serviceInfo) {
        // The item's moId and moduleId are spliced between Chr("34") concatenations, so the echoed
        // line reads like <mo id="7" module="cpu">.
        buffer.append("Wscript.Echo \"<mo id=\"+Chr(\"34\")+\"").append(item.get("moId")).append("\"+Chr(\"34\")+\" module=\"+Chr(\"34\")+\"").append(item.get("moduleId")).append("\"+Chr(\"34\")+\">\"\n");
    }
    
}
