/*
 * Builds the shell script that wraps collected website data in XML. The header hook emits the
 * gb2312 XML declaration and <dc>, each item is enclosed in <mo id="moId"> and </mo>, and the
 * footer hook emits </dc>. getTopic routes the resulting packets to AntiWangleListener.
 */
package com.ralsarex.toptea.sysmgr.opt.website;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.ShellDeployer;

public class WebsiteDeployer extends ShellDeployer
{
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.opt.base.deploy.ShellDeployer#getTopic(com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder, com.ralsarex.toptea.sysmgr.agent.Information)
     */
    @Override
    protected String getTopic(ServiceOrder order, Information serviceInfo)
    {
        // This shared topic ties the deployed script's output to the listener that parses and
        // checks it.
        return AntiWangleListener.TOPIC;
    }

    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.opt.base.deploy.ShellDeployer#printFooter(java.lang.StringBuffer, com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder, com.ralsarex.toptea.sysmgr.agent.Information)
     */
    @Override
    protected void printFooter(StringBuffer buffer, ServiceOrder order, Information serviceInfo)
    {
        buffer.append("echo '</dc>';\n");
    }
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.opt.base.deploy.ShellDeployer#printHeader(java.lang.StringBuffer, com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder, com.ralsarex.toptea.sysmgr.agent.Information)
     */
    @Override
    protected void printHeader(StringBuffer buffer, ServiceOrder order, Information serviceInfo)
    {
        // The declaration matches the one AntiWangleListener.saveHash writes, and the shell single
        // quotes keep the inner double quotes literal.
        buffer.append("echo '<?xml version=\"1.0\" encoding=\"gb2312\" ?>';\n");
        buffer.append("echo '<dc>';\n");
    }
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.opt.base.deploy.ShellDeployer#printItemFooter(java.lang.StringBuffer, com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder, com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder.Item, com.ralsarex.toptea.sysmgr.agent.Information)
     */
    @Override
    protected void printItemFooter(StringBuffer buffer, ServiceOrder order, ServiceOrder.Item item,
            Information serviceInfo)
    {
        buffer.append("echo '</mo>';\n");

    }
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.opt.base.deploy.ShellDeployer#printItemHeader(java.lang.StringBuffer, com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder, com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder.Item, com.ralsarex.toptea.sysmgr.agent.Information)
     */
    @Override
    protected void printItemHeader(StringBuffer buffer, ServiceOrder order, ServiceOrder.Item item,
            Information serviceInfo)
    {
        // The "moId" item value becomes the id attribute that AntiWangleListener reads from the
        // entry head as "id".
        buffer.append("echo '<mo id=\"" + item.get("moId") + "\">';\n");
    }
}
