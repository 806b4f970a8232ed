/*
 * Presents a configuration tree as a Swing TreeModel, taking its nodes from a ConfigTreeModel but
 * rearranging the children it reports. Directory metadata nodes are replaced by their own
 * children. When hasRelation is set, each managed-object node also gets grouping nodes for its
 * connections, filled with the nodes at the other end of each link. getChildCount, getChild and
 * getIndexOfChild all go through getChildren, which caches the list for one parent. Listener
 * registration and value edits are passed straight to the wrapped model.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.ChineseComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ConfigViewModel implements TreeModel{
	/**
	 * When false, managed-object nodes show only their ordinary children and no relation groups.
	 */
	private boolean hasRelation = false;
	private ConfigTreeModel ctm;
	private ConfigManager configManager;

	/**
	 * Synthetic grouping node whose title comes from its relation type and whose children are the
	 * related nodes gathered by getRefChildren.
	 */
	public class RefConfigTreeNode extends ConfigTreeNode{
		int refType;

		public RefConfigTreeNode(Vector reference, int refType) {
			super(getRefTypeTitle(refType));
			this.refType = refType;
			children = reference;
		}

		public int getRefType() {
			return refType;
		}

		/**
		 * Group nodes are rebuilt whenever a parent's children are recomputed, so equality by type
		 * and members lets getIndexOfChild, which uses List.indexOf, find a fresh group that
		 * matches an older one.
		 */
		public boolean equals(Object obj) {
			if(!(obj instanceof RefConfigTreeNode)) return false;
			RefConfigTreeNode other = (RefConfigTreeNode)obj;
			return refType == other.refType && children.equals(other.children);
		}

		public int hashCode() {
			return refType * 31 + children.hashCode();
		}

	}

	/**
	 * The relation types double as indexes into the five-slot arrays in getRefChildren, so groups
	 * are listed in this numeric order.
	 */
	public static final int REF_TYPE_NETLINK = 0;
	public static final int REF_TYPE_FLOW_IN = 1;
	public static final int REF_TYPE_FLOW_OUT = 2;
	public static final int REF_TYPE_AFFECTED = 3;
	public static final int REF_TYPE_DEPENDENCY = 4;

	public ConfigViewModel(ConfigTreeModel ctm,ConfigManager configManager,boolean hasRelation){
		this.ctm = ctm;
		this.hasRelation = hasRelation;
		this.configManager = configManager;
	}

	public Object getRoot() {
		return ctm.getRoot();
	}

	/**
	 * One shared empty list is returned when an object has no connections, so callers must only
	 * read from it, as getChildren does with addAll.
	 */
	@SuppressWarnings("unchecked")
	private static final ArrayList EMPTY_VECTOR = new ArrayList(0);

	@SuppressWarnings("unchecked")
	private static final Comparator c = new Comparator(){
		private final Comparator c = new ChineseComparator();
		public boolean equals(Object obj) {
			if(obj==null) return false;
			return (this==obj);
		}

		public int compare(Object o1, Object o2) {
			return c.compare(o1.toString(), o2.toString());
		}
	};

	/**
	 * Cache state for getChildren, covering only the last parent asked for; access goes through
	 * the synchronized getChildren.
	 */
	private List lastChildren;
	private Object lastParent;
	private int lastCount;
	private List lastOrdinary;

	// The children of the most recently queried parent are cached.
	@SuppressWarnings("unchecked")
	synchronized List getChildren(Object parent) {
		// Parents are compared by identity and only one parent is cached, so repeated calls for
		// the same node return the same list while it holds.
		// The cached list holds only while the parent keeps the same number of children and the
		// same flattened children, so an object added or removed under it is seen.
		List ordinary = (parent instanceof RefConfigTreeNode) ? null : getChildren1(parent);
		// For a group node ordinary is null, so only identity and the child count are checked;
		// parent must be a ConfigTreeNode for the cast.
		if(lastParent == parent && lastCount == ((ConfigTreeNode)parent).getChildCount()
			&& (ordinary == null || ordinary.equals(lastOrdinary))) return lastChildren;
		if(parent instanceof RefConfigTreeNode){
			lastChildren = ((RefConfigTreeNode)parent).getChildren();
		}
		else{
			ConfigTreeNode node = (ConfigTreeNode) parent;
			Object object = node.getUserObject();

			// Relation groups are added after the ordinary children, so ordinary children keep
			// indexes 0 to n-1.
			if(hasRelation && object instanceof MoInfo){
				lastChildren = new ArrayList(ordinary);
				lastChildren.addAll(getRefChildren((MoInfo)object));
			}
			else{
				lastChildren = new ArrayList(ordinary);
			}
		}
		lastParent = parent;
		lastCount = ((ConfigTreeNode)parent).getChildCount();
		lastOrdinary = ordinary;
		return lastChildren;
	}


	private static String getRefTypeTitle(int vtype){
		switch(vtype){
		case REF_TYPE_NETLINK:
			return "网络邻居";
		case REF_TYPE_FLOW_IN:
			return "输入";
		case REF_TYPE_FLOW_OUT:
			return "输出";
		case REF_TYPE_AFFECTED:
			return "影响范围";
		case REF_TYPE_DEPENDENCY:
			return "依赖于";
		default:
			return "错误";
		}
	}

	/**
	 * Resolves an object id to its tree node through the manager's object record and that record's
	 * path in the underlying model.
	 */
	private ConfigTreeNode findNodeByMoId(String moId){
		 MoInfo mo = configManager.findMoById(moId);
		 return ctm.getNodeByPath(mo.getPath());
	}

	/**
	 * Sorts the object's connections into up to five groups by type and by which end the object
	 * sits on. Each group is made only when a matching connection is first seen, and a per-group
	 * id set keeps each neighbour once, so one neighbour can still appear in several groups.
	 * Example: for A with flow A→B, flow C→A and depend A→B, the result is groups in {C}, out {B}
	 * and affected {B}, in that order.
	 */
	@SuppressWarnings("unchecked")
	private List getRefChildren(MoInfo parent){
		List conns = parent.getConnections();
		if(conns.size()==0) return EMPTY_VECTOR;
		Vector[] refs = new Vector[5];
		ArrayList children = new ArrayList(5);
		Set[] uniques = new Set[5];
		for(Iterator it=conns.iterator();it.hasNext();){
			ConnectionInfo conn = (ConnectionInfo)it.next();
			if(conn.getConnectionType()==ConnectionInfo.TYPE_NETLINK){
				if(refs[REF_TYPE_NETLINK] == null){
					refs[REF_TYPE_NETLINK] = new Vector();
				}
				if(uniques[REF_TYPE_NETLINK]==null){
					uniques[REF_TYPE_NETLINK] = new HashSet();
				}
				// A network link has no side, so the neighbour is whichever end is not the parent.
				String moId = conn.getFromMoId().equals(parent.getId())?conn.getToMoId():conn.getFromMoId();
				if(!uniques[REF_TYPE_NETLINK].contains(moId)){
					refs[REF_TYPE_NETLINK].add(findNodeByMoId(moId));
					uniques[REF_TYPE_NETLINK].add(moId);
				}
			}
			else if(conn.getConnectionType()==ConnectionInfo.TYPE_FLOW){
				// If the parent is the source, the target goes under the output group; otherwise
				// the source goes under the input group.
				if(conn.getFromMoId().equals(parent.getId())){
					if(refs[REF_TYPE_FLOW_OUT] == null){
						refs[REF_TYPE_FLOW_OUT] = new Vector();
					}
					if(uniques[REF_TYPE_FLOW_OUT]==null){
						uniques[REF_TYPE_FLOW_OUT] = new HashSet();
					}
					if(!uniques[REF_TYPE_FLOW_OUT].contains(conn.getToMoId())){
						refs[REF_TYPE_FLOW_OUT].add(findNodeByMoId(conn.getToMoId()));
						uniques[REF_TYPE_FLOW_OUT].add(conn.getToMoId());
					}
				}
				else{
					if(refs[REF_TYPE_FLOW_IN] == null){
						refs[REF_TYPE_FLOW_IN] = new Vector();
					}
					if(uniques[REF_TYPE_FLOW_IN]==null){
						uniques[REF_TYPE_FLOW_IN] = new HashSet();
					}
					if(!uniques[REF_TYPE_FLOW_IN].contains(conn.getFromMoId())){
						refs[REF_TYPE_FLOW_IN].add(findNodeByMoId(conn.getFromMoId()));
						uniques[REF_TYPE_FLOW_IN].add(conn.getFromMoId());
					}
				}
			}
			else if(conn.getConnectionType()==ConnectionInfo.TYPE_DEPEND
				||conn.getConnectionType()==ConnectionInfo.TYPE_ATTR_DEPEND){
				// Both kinds of dependency share groups: targets of the parent's links are
				// affected, and sources are what it depends on.
				if(conn.getFromMoId().equals(parent.getId())){
					if(refs[REF_TYPE_AFFECTED] == null){
						refs[REF_TYPE_AFFECTED] = new Vector();
					}
					if(uniques[REF_TYPE_AFFECTED]==null){
						uniques[REF_TYPE_AFFECTED] = new HashSet();
					}
					if(!uniques[REF_TYPE_AFFECTED].contains(conn.getToMoId())){
						refs[REF_TYPE_AFFECTED].add(findNodeByMoId(conn.getToMoId()));
						uniques[REF_TYPE_AFFECTED].add(conn.getToMoId());
					}
				}
				else{
					if(refs[REF_TYPE_DEPENDENCY] == null){
						refs[REF_TYPE_DEPENDENCY] = new Vector();
					}
					if(uniques[REF_TYPE_DEPENDENCY]==null){
						uniques[REF_TYPE_DEPENDENCY] = new HashSet();
					}
					if(!uniques[REF_TYPE_DEPENDENCY].contains(conn.getFromMoId())){
						refs[REF_TYPE_DEPENDENCY].add(findNodeByMoId(conn.getFromMoId()));
						uniques[REF_TYPE_DEPENDENCY].add(conn.getFromMoId());
					}
				}
			}
			else{
				// Other connection types, such as child links, add no group.
				continue;
			}
		}
		// Empty slots are skipped, so only groups that received a node are returned.
		for(int i=0;i<refs.length;i++){
			if(refs[i]!=null){
				children.add(new RefConfigTreeNode(refs[i],i));
			}
		}
		return children;
	}

	// Metadata nodes that are directories are flattened into their children.
	@SuppressWarnings("unchecked")
	private List getChildren1(Object parent){
		// Flattening goes one level deep: a directory's children are added as they are, even if
		// they are directories.
		int childs = ctm.getChildCount(parent);
		if (childs == 0){
			return new ArrayList(0);
		}
		// A lone metadata child is replaced by its children whether or not it is a directory.
		if(childs == 1){
			ConfigTreeNode node=(ConfigTreeNode)ctm.getChild(parent,0);
			Object child = node.getUserObject();
			if(child instanceof MetadataInfo){
				return new ArrayList(node.getChildren());
			}
		}

		// Below a metadata node, its children are listed without flattening.
		if(((ConfigTreeNode)parent).getUserObject() instanceof MetadataInfo){
			return new ArrayList(((ConfigTreeNode)parent).getChildren());
		}

		ArrayList children = new ArrayList();
		for (int i = 0; i < childs; i++){
			ConfigTreeNode node=(ConfigTreeNode)ctm.getChild(parent,i);
			Object child = node.getUserObject();
			// Example: children [D, z] where D is a directory holding x and y give [x, y, z].
			if(child instanceof MetadataInfo){
				if(isDirectory((MetadataInfo)child)){
					children.addAll(node.getChildren());
				}
				else{
					children.add(node);
				}
			}
			else{
				children.add(node);
			}
		}
		return children;
	}

	/**
	 * Follows the getExtend chain until a type named "directory" is found (true) or the chain ends
	 * with null (false).
	 */
	public boolean isDirectory(MetadataInfo m){
		if(m.getType().equals("directory")){
			return true;
		}
		else{
			MetadataInfo p = m.getExtend();
			if(p!=null) return isDirectory(p);
		}
		return false;
	}

	/**
	 * Scans the children as this view shows them and returns the inherit type of the first managed
	 * object whose type is not a directory, or null when there is none.
	 */
	public String getChildInheritType(short[] path){
		ConfigTreeNode ctn = getNodeByPath(path);
		for(int i=0;i<getChildCount(ctn);i++){
			ConfigTreeNode n = (ConfigTreeNode)getChild(ctn,i);
			if(n.getUserObject() instanceof MoInfo){
				MoInfo mo = (MoInfo) n.getUserObject();
				if(!isDirectory(mo.getType())){
					return mo.getType().getInheritType();
				}
			}
		}
		return null;
	}

	public int getChildCount(Object parent) {
		return getChildren(parent).size();
	}

	public boolean isLeaf(Object node) {
		if(getChildCount(node)==0) return true;
		return false;
	}

	public void addTreeModelListener(TreeModelListener l) {
		ctm.addTreeModelListener(l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		ctm.removeTreeModelListener(l);
	}

	public Object getChild(Object parent, int index) {
		List children = getChildren(parent);
		return children.get(index);
	}

	/**
	 * Returns -1 when the child is not shown under this parent, which the path methods below use
	 * to detect hidden nodes.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		return getChildren(parent).indexOf(child);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		ctm.valueForPathChanged(path,newValue);
	}

    public ConfigTreeNode getNodeByPath(short[] path) {
    	return ctm.getNodeByPath(path);
    }

    /**
     * Follows the path ids through the underlying nodes but records only nodes visible under the
     * last recorded node, so flattened directories are left out. Returns null when an id has no
     * child. Example: for [3, 7] where 3 is a flattened directory, the result is [root, node 7].
     */
    public List getObjectPath(short[] path){
        ArrayList apath = new ArrayList();
        Object node = getRoot();
        ConfigTreeNode child = (ConfigTreeNode)node;
        apath.add(node);
        for(int i=0;i<path.length;i++){
        	child = child.getChildById(path[i]);
        	if(child==null) return null;
        	// A hidden node is skipped, yet the walk goes on from it, while node stays at the last
        	// visible one.
        	if(getIndexOfChild(node,child)>=0){
        		node = child;
        		apath.add(node);
        	}
        }
        return apath;
    }

    /**
     * Builds a slash-separated caption from the visible nodes along the path, using the same
     * visibility check as getObjectPath.
     */
    public String getPathCaption(short[] path){
    	if(path.length == 0){
    		return "/";
    	}
        StringBuffer sb = new StringBuffer();
        Object node = getRoot();
        ConfigTreeNode child = (ConfigTreeNode)node;
        boolean end = true;
        for(int i=0;i<path.length;i++){
        	child = child.getChildById(path[i]);
        	if(child==null) return null;
        	if(getIndexOfChild(node,child)>=0){
        		node = child;
        		sb.append('/').append(node.toString());
        		end = true;
        	}
        	else{
        		end = false;
        	}
        }
        // end records whether the last id reached a visible node, so a path ending at a flattened
        // directory yields null.
        if(end){
        	return sb.toString();
        }
        else{
        	return null;
        }
    }
}
