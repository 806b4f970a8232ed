/*
 * Supplies MetaTreeTag with node identities, paths and links, choosing each by the type of the
 * node's user object. Every method that reads a node casts it to ConfigTreeNode.
 */
package com.ralsarex.toptea.sysmgr.cm.tag;

import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.sysmgr.web.TreeRenderer;

class MyTreeRenderer implements TreeRenderer {

    String contextPath;

    MyTreeRenderer(String contextPath) {
	this.contextPath = contextPath;
    }

    /**
     * An MoInfo is identified by its dot id, a MetadataInfo by its type, and anything else by its
     * toString.
     */
    public String getIdentity(Object node) {
        ConfigTreeNode n=(ConfigTreeNode)node;

        if( n.getUserObject() instanceof MoInfo )
            return ((MoInfo)n.getUserObject()).getDotId();
        else if( n.getUserObject() instanceof MetadataInfo )
            return ((MetadataInfo)n.getUserObject()).getType();
        else
            return n.getUserObject().toString();
    }
    public String getPath(Object node) {
        return BeanUtil.getDotIdbyId(((ConfigTreeNode)node).getNodePath());
    }
    /**
     * Only metadata nodes get a link, which calls selectedMetadata with the node's identity and
     * its dotted path.
     */
    public String getLinkURL(Object node) {
        ConfigTreeNode n=(ConfigTreeNode)node;

        if( n.getUserObject() instanceof MetadataInfo )
	        return "javascript:selectedMetadata('"+getIdentity(node)+"','"+getPath(node)+"')";
        else
            return null;
    }
    public String getTarget(Object node) {
	    return null;
    }
    public String getIconURL(Object node) {
	    return null;
    }
}
