/*
 * Makes the generated shell script echo an XML document: a declaration and <dc> in the header, a
 * <mo> element with the item's moId and moduleId around each entry call, and </dc> in the footer.
 * getTopic returns XmlPacketListener.TOPIC.
 */
package com.ralsarex.toptea.sysmgr.opt.base.deploy;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder.Item;
import com.ralsarex.toptea.sysmgr.opt.base.xml.XmlPacketListener;

public class XmlShellDeployer extends ShellDeployer {
    protected String getTopic(ServiceOrder order, Information serviceInfo) {
        return XmlPacketListener.TOPIC;
    }

    protected void printFooter(StringBuffer buffer, ServiceOrder order, Information serviceInfo) {
        buffer.append("echo '</dc>';\n");
    }

    protected void printHeader(StringBuffer buffer, ServiceOrder order, Information serviceInfo) {
        buffer.append("echo '<?xml version=\"1.0\" encoding=\"gb2312\" ?>';\n");
        buffer.append("echo '<dc>';\n");
    }
    protected void printItemFooter(StringBuffer buffer, ServiceOrder order, Item item, Information serviceInfo) {
        // If the entry function fails, the inherited exit check ends the script before this and
        // the </dc> footer are echoed.
        buffer.append("echo '</mo>';\n");
    }

    protected void printItemHeader(StringBuffer buffer, ServiceOrder order, Item item, Information serviceInfo) {
        // The whole line sits in single quotes so the double quotes around attribute values are
        // printed literally.
        buffer.append("echo '<mo id=\"").append(item.get("moId")).append("\" module=\"").append(item.get("moduleId")).append("\">';\n");
    }

}
