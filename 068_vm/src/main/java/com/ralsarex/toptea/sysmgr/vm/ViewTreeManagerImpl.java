/*
 * Keeps one ViewTreeModel per user id in a map, building it on first request from the config
 * manager and data source. addNode inserts a row into TF_TT_CUSTOM_NODE. removeNode first reads
 * the row's owning user and then deletes the row. When either changes a row, it drops that user's
 * cached model, so the next getModel call rebuilds it from the database. setConfigManager and
 * setSource supply what getModel and both node methods use. Database errors are printed and
 * reported as false.
 */
package com.ralsarex.toptea.sysmgr.vm;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.sysmgr.util.PlatformUtil;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;

import javax.sql.DataSource;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;

public class ViewTreeManagerImpl implements ViewTreeManager{
    private static String path = null;
    private ConfigManager configManager;
    private DataSource source;
    private UUIDFactory UUID = UUIDFactory.create();
    
    /**
     * Maps user id to ViewTreeModel; every read and write is done while synchronized on this map.
     */
    private HashMap treemap = new HashMap();
    
    public ViewTreeModel getModel(String userId) {
        ViewTreeModel viewTreeModel = null;
        // The lookup and the build share one lock, so two callers for the same user cannot both
        // build a model. init runs its query while the lock is held, which also blocks lookups for
        // other users.
        synchronized(treemap){
            viewTreeModel = (ViewTreeModel) treemap.get(userId);
            if (viewTreeModel == null) {
                viewTreeModel = new ViewTreeModel(userId);
                // Must come before init: it sets the model's inner tree model, which init reads
                // for the root user id.
                viewTreeModel.setConfigManager(configManager);
                viewTreeModel.setSource(source);
                viewTreeModel.init();
                treemap.put(userId, viewTreeModel);
            }
        }
        return viewTreeModel;
    }
    
    
    /**
     * 添加自定义节点
     * remove已存在相关用户树缓存
     * @param nodeInfo
     * @return  返回是否添加成功
     */
    public boolean addNode(NodeInfo nodeInfo) {
        boolean rel = false;
        Connection con = null;
        PreparedStatement ps = null;
        try {                           
            con = source.getConnection();   
            ps = con.prepareStatement("insert into TF_TT_CUSTOM_NODE(ID,PARENTID,USERID,NAME,PATH) values(?,?,?,?,?)");         
            // Missing ids are generated and written back into the caller's NodeInfo, so it carries
            // the stored id afterwards.
            if(nodeInfo.getId()==null) {
                nodeInfo.setId(StringUtil.encodeBase64(UUID.createUUID().getBytes()));
            }
            ps.setString(1,nodeInfo.getId());   
            // A null parent is stored as SQL NULL; ViewTreeModel places such rows directly under
            // its root.
            if (nodeInfo.getParentId()==null){
                ps.setNull(2,Types.VARCHAR);    
            }else{
                ps.setString(2,nodeInfo.getParentId()); 
            }           
            ps.setString(3,nodeInfo.getUserId());                   
            ps.setString(4,nodeInfo.getName());                 
            // A null path is stored as SQL NULL; such a node is not linked to any config tree
            // node.
            if (nodeInfo.getPath()==null){
                ps.setNull(5,Types.VARCHAR);    
            }else{
                ps.setString(5,nodeInfo.getPath());             
            }
            int count = ps.executeUpdate();
            // The cache entry is evicted only when the insert reports at least one row.
            if(count>0){
                synchronized(treemap){
                    treemap.remove(nodeInfo.getUserId());
                }
                rel = true;
            } 
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally {
           BeanUtil.closeResource(ps, con);        
        }       
        return rel;
    }
    
    /**
     * 移除自定义节点
     * remove已存在相关用户树缓存
     * @param nodeId
     * @return  返回是否移除成功
     */
    public boolean removeNode(String nodeId) {
        boolean rel = false;
        Connection con = null;
        PreparedStatement ps = null;
        String userId = null;
        try{
            con = source.getConnection(); 
            // Only the node id is given, so the owner is read first to know which cached model to
            // evict.
            ps = con.prepareStatement("Select USERID from TF_TT_CUSTOM_NODE where ID=?");               
            ps.setString(1,nodeId);
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                userId = rs.getString("USERID");
            }else{
                // An unknown id returns false without deleting anything; the finally block still
                // closes the resources.
                return false;
            }       
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally {
            BeanUtil.closeResource(ps, con);        
        }
        try {
            // A fresh connection is opened because the first pair was closed by the previous
            // finally block.
            con = source.getConnection();   
            ps = con.prepareStatement("delete from TF_TT_CUSTOM_NODE where ID=?");                 
            ps.setString(1,nodeId);
            int count = ps.executeUpdate();
            // If the stored USERID is null, the delete still happens, but nothing is evicted and
            // false is returned.
            if(count>0&&userId!=null){
                synchronized(treemap){
                    treemap.remove(userId);
                }
                rel = true;
            }                       
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally {
            BeanUtil.closeResource(ps, con);        
        }       
        return rel;
    }
    
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }
    
    public void setSource(DataSource source) {
        this.source = source;
    }
       
    /**
     * Loads the application context from SYSMGR_HOME, fetches the "viewManager" bean and shows the
     * model for "testuser" in a Swing tree.
     */
    public static void main(String arg[])
    {
        String home = PlatformUtil.getEnvironmentProperty("SYSMGR_HOME"); 
        System.setProperty("sysmgr.home", home); 
        ContextHelper.initAppContext(home+"/conf/sysmgr.bean.xml"); 
        ViewTreeManager manager = (ViewTreeManager)Context.getContext().getAttribute("viewManager");
        
        JFrame frame = new JFrame();
        ViewTreeModel viewTreeModel = manager.getModel("testuser");
        
        // Walks every node recursively and prints each parent/child pair where getIndexOfChild
        // does not return the index that getChild used.
        viewTreeModel.test(viewTreeModel.getRoot());
        
        JTree jt = new JTree(viewTreeModel);
        
        JScrollPane sp = new JScrollPane(jt);
        frame.getContentPane().add(sp);
        frame.setSize(400,400);
        frame.setVisible(true);
    }
    
}
