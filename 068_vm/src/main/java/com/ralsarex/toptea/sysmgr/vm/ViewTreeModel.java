package com.ralsarex.toptea.sysmgr.vm;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.sysmgr.util.PlatformUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.sql.DataSource;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Swing TreeModel that merges a user's custom NodeInfo nodes into the shared config tree. It
 * handles four kinds of node: the root String, NodeInfo entries, config nodes (MutableTreeNode,
 * cast to ConfigTreeNode), and NodeInfo.DELETE_NODE, which stands for a path that no longer
 * resolves.
 */
public class ViewTreeModel implements Serializable,TreeModel{
    private String userId;

	protected EventListenerList listenerList = new EventListenerList();
	
	/**
	 * Root children: the user's top-level custom nodes (null parent), or only the config root for
	 * the "root" user.
	 */
	private ArrayList alChildren = new ArrayList();
    /**
     * Custom nodes whose parentId names no custom node. They are listed under the config node
     * whose dotted id equals parentId, after that node's own children.
     */
    private ArrayList alMoNode = new ArrayList();
    /**
     * Every loaded custom node by id, used to link children to parents.
     */
    private LinkedHashMap hmNodes = new LinkedHashMap();
	
    private DataSource source;
	/**
	 * The root is compared with ==, so callers must pass the object returned by getRoot.
	 */
	private String rootNode = "我的对象";
    private TreeModel treeModel;
    
    private ConfigManager configManager;
    
	private static final String SEPARATOR =".";
	private static final String ROOT_ID ="root";

	public ViewTreeModel(String userId){
		this.userId = userId;
	}
    
    /**
     * Call after setConfigManager and setSource. Each call appends again, so calling it twice
     * duplicates children.
     */
    public void init(){
        if(userId.equals(ROOT_ID)){
            alChildren.add(treeModel.getRoot());
        }else{
            makeCustomNode();
        }
    }
	
	/** 
	 * Returns the root of the tree.
	 *
	 * @return  the root of the tree
	 */
	public Object getRoot() { 
		return rootNode;
	}
	
	/** 
	 * Returns the child of <I>parent</I> at index <I>index</I> in the parent's
	 * child array.  <I>parent</I> must be a node previously obtained from
	 * this data source. This should not return null if <i>index</i>
	 * is a valid index for <i>parent</i> (that is <i>index</i> >= 0 &&
	 * <i>index</i> <getChildCount(<i>parent</i>)).
	 *
	 * @param   parent  a node in the tree, obtained from this data source
	 * @return  the child of <I>parent</I> at index <I>index</I>
	 */
	public Object getChild(Object parent, int index){
        if (parent == rootNode){
            return alChildren.get(index);
        }else if (parent instanceof NodeInfo) {
            NodeInfo node = (NodeInfo) parent;
            // A NodeInfo without a path is a folder holding its own NodeInfo children. A child
            // with a path is shown as the object it resolves to. A NodeInfo with a path shows the
            // children of its config node.
            if(getNodeObject(node)==null){
                NodeInfo child = node.getChild(index);
                if( child.getPath()!=null){
                    return getNodeObject(child); 
                }else{
                    return node.getChild(index);
                }
            }else{              
                return treeModel.getChild(getNodeObject(node),index);
            }
        }else if(parent instanceof MutableTreeNode) {            
            int childCountSys = treeModel.getChildCount(parent);            
            // Layout under a config node: system children come first, then matching custom nodes
            // in alMoNode order. Example: with 3 system children and two matching custom nodes,
            // indexes 3 and 4 give those custom nodes' resolved objects.
            if(alMoNode.size()==0||index<childCountSys){               
                return treeModel.getChild(parent,index);
            }else{
                // 通过ID获取在写入TreeModel中所有有父节点的NodeInfo,
                //判断NodeInfo占用的索引数是否等于index-childCountSys
                NodeInfo node;
                // parentId is stored in dotted form, so the node path is converted before
                // comparing.
                String nodeId = BeanUtil.getDotIdbyId(((ConfigTreeNode)parent).getNodePath());
                int idx = 0;
                for(int i = 0;i<alMoNode.size();i++){
                    node = (NodeInfo)alMoNode.get(i);
                    if(node.getParentId().equals(nodeId)){
                        if(index == (childCountSys+idx)){                            
                            return getNodeObject(node);
                        }else{
                            idx++;
                        }
                    }
                }                 
            }
            // Index is at or beyond the system plus custom count.
            throw new IllegalArgumentException();
        }else{
			throw new IllegalArgumentException();
		}
	}
	
	
	/** 
	 * Returns the number of children of <I>parent</I>.  Returns 0 if the node
	 * is a leaf or if it has no children.  <I>parent</I> must be a node
	 * previously obtained from this data source.
	 *
	 * @param   parent  a node in the tree, obtained from this data source
	 * @return  the number of children of the node <I>parent</I>
	 */
	public int getChildCount(Object parent){
        if (parent== rootNode){
            return alChildren.size();
        }else if (parent instanceof NodeInfo){            
            NodeInfo node = (NodeInfo) parent;
            if(getNodeObject(node) == null){
                return node.getChildCount();
            }else{                
                return treeModel.getChildCount(getNodeObject(node));
            }
        }else if (parent instanceof MutableTreeNode){                        
            // This must agree with getChild: the system count plus the custom nodes whose parentId
            // matches this node.
            int childCountSys = treeModel.getChildCount(parent);
            if(alMoNode.size() == 0){                
                return childCountSys;   
            }else {
                //通过ID获取在写入TreeModel中所有有父节点的NodeInfo,
                int idx = 0;
                NodeInfo node;
                String nodeId = BeanUtil.getDotIdbyId(((ConfigTreeNode)parent).getNodePath());
                for(int i = 0;i<alMoNode.size();i++){
                    node = (NodeInfo)alMoNode.get(i);
                    if(node.getParentId().equals(nodeId)){
                        idx++;                        
                    }
                }                
                return childCountSys+idx;
            }
        }else if (parent == NodeInfo.DELETE_NODE){
            return 0;
        }else{            
		    throw new IllegalArgumentException();
		}
	}
	
	/** 
	 * Returns the index of child in parent.
	 * Throws IllegalArgumentException if <I>child</I> is not found
	 * under <I>parent</I> or <I>parent</I> is not a node of this tree.
	 *
	 * @param parent a node in the tree, obtained from this data source
	 * @return  the index of <I>child</I> in <I>parent</I>
	 */
	public int getIndexOfChild(Object parent, Object child){
        if (parent== rootNode){
            for (int i = 0; i < alChildren.size(); i++) {
                if(alChildren.get(i) == child){
                    return i;
                }
            }
            throw new IllegalArgumentException();
        }else if (parent instanceof NodeInfo){                     
		    NodeInfo node = (NodeInfo)parent;           
            if(getNodeObject(node)==null){                      
                return node.getIndexOfChild(child);                         
            }else{              
               return treeModel.getIndexOfChild(getNodeObject(node), child);
            }    
        }else if (parent instanceof MutableTreeNode){   
            // getChild hands out resolved objects rather than NodeInfo, so most lookups take this
            // branch.
            if(!(child instanceof NodeInfo)|| alMoNode.size()==0){                                        
                // An unresolved child gets the index of the first matching custom node whose
                // object is DELETE_NODE, counted after the system children.
                if(child == NodeInfo.DELETE_NODE){
                    int childCountSys = treeModel.getChildCount(parent);
                    if(alMoNode.size() == 0){               
                        return childCountSys;   
                    }else {
                        int idx = 0;
                        NodeInfo node;
                        String nodeId = BeanUtil.getDotIdbyId(((ConfigTreeNode)parent).getNodePath());
                        for(int i = 0;i<alMoNode.size();i++){
                            node = (NodeInfo)alMoNode.get(i);
                            if(node.getParentId().equals(nodeId)){
                                if(getNodeObject(node)==child){
                                    break;
                                }
                                idx++;                        
                            }
                        }                
                        return childCountSys+idx;
                    }
                }else{
                    int sysIdx = treeModel.getIndexOfChild(parent,child);
                    if(sysIdx != -1 || alMoNode.size() == 0){
                        return sysIdx;
                    }
                    // A custom node under this config node is handed out as its resolved object.
                    int childCountSys = treeModel.getChildCount(parent);
                    int idx = 0;
                    NodeInfo node;
                    String nodeId = BeanUtil.getDotIdbyId(((ConfigTreeNode)parent).getNodePath());
                    for(int i = 0;i<alMoNode.size();i++){
                        node = (NodeInfo)alMoNode.get(i);
                        if(node.getParentId().equals(nodeId)){
                            if(getNodeObject(node)==child){
                                return childCountSys+idx;
                            }
                            idx++;
                        }
                    }
                    return -1;
                }
            }else{  
                //判断child(NodeInfo)在所有具有父节点的NodeInfo中索引值;
                int idx = 0;
                int childCountSys = treeModel.getChildCount(parent);
                NodeInfo node;
                String nodeId = BeanUtil.getDotIdbyId(((ConfigTreeNode)parent).getNodePath());
                for(int i = 0;i<alMoNode.size();i++){
                    node = (NodeInfo)alMoNode.get(i);
                    if(node.getParentId().equals(nodeId)){
                        if(node == child){
                            return childCountSys+idx;
                        }else{
                            idx++;  
                        }                      
                    }
                }            
            }
        }
		throw new IllegalArgumentException();
	}
	
	/** 
	 * Returns true if <I>node</I> is a leaf.  It is possible for this method
	 * to return false even if <I>node</I> has no children.  A directory in a
	 * filesystem, for example, may contain no files; the node representing
	 * the directory is not a leaf, but it also has no children.
	 *
	 * @param node  a node in the tree, obtained from this data source
	 * @return true if <I>node</I> is a leaf
	 */
	public boolean isLeaf(Object node){
        if(node == rootNode){
            return false;
        }else if(node instanceof NodeInfo){
            NodeInfo n = (NodeInfo) node;
            // A pathless NodeInfo is a folder and is never a leaf, even when it is empty.
            if(n.getPath()==null){
                return false;
            }else{
                if(getNodeObject(n)==NodeInfo.DELETE_NODE){
                    return true;
                }else{
                    return treeModel.isLeaf(getNodeObject(n));
                }
            }
        }else if(node instanceof MutableTreeNode){
            boolean result = treeModel.isLeaf(node);
            // A config leaf stops being a leaf if any custom node is attached to it.
            if(result){
                if(alMoNode.size()!=0){
                    NodeInfo ne;
                    String nodeId = BeanUtil.getDotIdbyId(((ConfigTreeNode)node).getNodePath());               
                    for(int i = 0;i<alMoNode.size();i++){
                        ne = (NodeInfo)alMoNode.get(i);
                        if(ne.getParentId().equals(nodeId)){
                            return false;
                        }
                    }   
                }
            }
            return result;
        }else if (node == NodeInfo.DELETE_NODE){
            return true;
        }
        throw new IllegalArgumentException();  
	}
	
	/** 
	 * Messaged when the user has altered the value for the item identified
	 * by path to newValue.  Changes are ignored by this model.
	 *
	 * @param path path to the node that the user has altered.
	 * @param newValue the new value from the TreeCellEditor.
	 */
	public void valueForPathChanged(TreePath path, Object newValue){
	}
	
	/** 
	 * Adds a listener for the TreeModelEvent posed after the tree changes.
	 *
	 * @param   listener       the TreeModelListener to add
	 * @see     removeTreeModelListener
	 */
	public void addTreeModelListener(TreeModelListener listener) {
		listenerList.add(TreeModelListener.class , listener);
	}
	
	/** Removes a listener previously added with <B>addTreeModelListener()</B>.
	  * @see     addTreeModelListener
	  */
	public void removeTreeModelListener(TreeModelListener listener) {
		listenerList.remove(TreeModelListener.class , listener);
	}
	
    /**
     * Resolves the path once and stores the result on the NodeInfo, guarded by isInit. A path that
     * does not resolve is stored as DELETE_NODE, so the lookup is not repeated. Returns null only
     * when there is no path.
     */
    private Object getNodeObject(NodeInfo nodeInfo){
        if(nodeInfo.getPath()==null){
            return null;
        }
        if(!nodeInfo.isInit()){             
            Object node = null;
            if(treeModel instanceof ConfigViewModel){
                node = ((ConfigViewModel)treeModel).getNodeByPath(BeanUtil.getIdbyDotId(nodeInfo.getPath()));
            } else {
                node = getNode(treeModel.getRoot(),nodeInfo.getPath());
            }       
            if(node==null){
                node = NodeInfo.DELETE_NODE;
            }           
            nodeInfo.setObject(node);           
            nodeInfo.setInit(true);
        }
        return nodeInfo.getObject();
    }
	
	/** 
	 * 从数据库取自定义节点的方法
	 * @return  无
	 */	
	
	private void makeCustomNode(){
        Connection con = null;
        PreparedStatement ps = null;
        try {           
            con = source.getConnection();   
            String sql_query="select * from TF_TT_CUSTOM_NODE where userId=?";          
            ps = con.prepareStatement(sql_query);   
            // Hint for the driver to fetch rows 256 at a time.
            ps.setFetchSize(256);
            ps.setString(1,userId);
            ResultSet rs = ps.executeQuery();
            NodeInfo[] nodeInfo = new NodeInfo[rs.getRow()];
            NodeInfo cNodeInfo;
            ArrayList alNodeInfos = new ArrayList();
            
            while(rs.next()){
            	cNodeInfo = makeNode(rs);   
            	if(cNodeInfo.getParentId()==null){
                    alChildren.add(cNodeInfo);
                }else{
                    alNodeInfos.add(cNodeInfo);
                }		
                hmNodes.put(cNodeInfo.getId(),cNodeInfo);	
            }                       
            NodeInfo cParentNode;
            for(int i = 0;i<alNodeInfos.size();i++){            
                NodeInfo node = (NodeInfo)alNodeInfos.get(i);
                cParentNode = (NodeInfo) hmNodes.get(node.getParentId());
                if(cParentNode!=null){
                    cParentNode.addChild(node);
                }else{
                	alMoNode.add(node);
                }
            }           
        } catch (Exception e) {
		    e.printStackTrace();	
            return;
        }finally {
            BeanUtil.closeResource(ps, con);        
        }
	}
	
	/** 
	 * 构造自定义节点的方法
	 * @return  自定义节点
	 */
	
	private NodeInfo makeNode(ResultSet rs){
		NodeInfo nodeInfo;
        try {
			String nodeId = rs.getString("ID");
			String parentId = rs.getString("PARENTID");
			String userId =  rs.getString("USERID");
			String name = rs.getString("NAME");
			String path = rs.getString("PATH");			
			nodeInfo = new NodeInfo(nodeId,parentId,userId,name,path);			
		} catch (SQLException e) {		
			e.printStackTrace();
			return null;
		}		
		return nodeInfo;
	}
    
    
    /**
     * Walks a dotted path of node ids down from parent, matching each segment against
     * String.valueOf(getNodeId()) of the children. Example: "12.7" finds child 12, then its child
     * 7. Returns null as soon as a segment has no match.
     */
    private Object getNode(Object parent,String path){
        String nextPathTag = path;
        String remainPath = path;
        int idx = path.indexOf(ViewTreeModel.SEPARATOR);
        if(idx!=-1){
            nextPathTag = path.substring(0,idx);
            remainPath = path.substring(idx+1,path.length());
        }
        for(int i = 0;i<treeModel.getChildCount(parent);i++){
            Object child = treeModel.getChild(parent,i);
            if(String.valueOf(((ConfigTreeNode)child).getNodeId()).equals(nextPathTag)){
                if(idx ==-1) {
                    return child;                   
                }else{
                    return getNode(child,remainPath);
                }
            }
        }
        return null;    
    }
    
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
        // Also takes the shared config view model that custom nodes resolve against, so this must
        // run before init.
        treeModel = configManager.getConfigViewModel();
    }
    
    public void setSource(DataSource source) {
        this.source = source;
    }
    
    public TreeModel getTreeModel() {
        return treeModel;
    }
    
    public DataSource getSource() {
        return source;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    /**
     * Recursively prints every child whose getIndexOfChild differs from the index that getChild
     * used.
     */
    public void test(Object parent){
        
        for(int i = 0;i<getChildCount(parent);i++)
        {   
            Object v = getChild(parent,i);
            if(i!=getIndexOfChild(parent,v)){
                System.out.println("parent = "+parent+" child="+v);
            }
            
            test(v);
        }    
        
    }
    
    public static void main(String arg[])
    {
        
       
        String home = PlatformUtil.getEnvironmentProperty("SYSMGR_HOME"); 
        System.setProperty("sysmgr.home", home); 
        ContextHelper.initAppContext(home+"/conf/sysmgr.bean.xml"); 
        // The bean must already have its config manager and source set, because init runs right
        // after.
        ViewTreeModel viewTreeModel = (ViewTreeModel)Context.getContext().getAttribute("viewTreeModel");
        viewTreeModel.setUserId("testuser");
        viewTreeModel.init();
        JFrame frame = new JFrame();
        JTree jt = new JTree(viewTreeModel);
        JScrollPane sp = new JScrollPane(jt);
        frame.getContentPane().add(sp);
        frame.setSize(400,400);
        frame.setVisible(true);
       
    }
}
