/*
 * Stores user-defined views in three tables: a main view table, a usage table that links views to
 * users, and a child table that holds each view's child objects with their JSON. Views form trees
 * through parentid and a shared startid, which the tree, delete, export and import methods walk.
 * Export turns a view and its referenced sub-views into an XML string, and import parses such XML
 * into a list of views that is inserted in one transaction. The KPI methods resolve an object
 * through the config manager, read its latest snapshot from the performance manager, and format
 * the matching value, compare it with checker thresholds or count alarms. Database methods take a
 * connection from the injected data source and release it through BeanUtil in a finally block, and
 * writes run in a UserTransaction that is rolled back and logged on failure instead of rethrown.
 */
package com.ralsarex.toptea.userview.impl;

import com.ralsarex.toptea.sysmgr.checker.Checker;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;
import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.checker.impl.NumberChecker;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmState;
import com.ralsarex.toptea.sysmgr.fm.AlarmStateManager;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.userview.KpiData;
import com.ralsarex.toptea.userview.UID;
import com.ralsarex.toptea.swp.apply.util.UserTransaction;
import com.ralsarex.toptea.userview.UserViewManager;
import com.ralsarex.toptea.userview.View;
import com.ralsarex.toptea.userview.ViewFilter;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Holds no per-call state apart from the injected collaborators and paths, so one instance serves
 * all callers, while the two static members are shared by every instance.
 */
public class UserViewManagerImpl implements UserViewManager {
	
    /**
     * Static cache of KpiData keyed by string, read and pruned by refMapData; being static, it is
     * shared by every instance in the class loader.
     */
    public static Map totalmap = new HashMap();
	/**
	 * 日志服务对象
	 */
    private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * 数据源
	 */
    private DataSource source = null;
    
    private String xmlpath;
    /**
     * Directory listed by getUserImgs, which creates it on the first call if it does not exist.
     */
    private String imgpath;
    
    /**
     * The managers below are injected. configManager resolves an object id to MoInfo,
     * performanceManager supplies value snapshots, checkerManager supplies thresholds,
     * alarmManager supplies alarm lists and alarmStateManager supplies the current alarm state.
     */
    private ConfigManager configManager;
    private CheckerManager checkerManager;
    private PerformanceManager performanceManager;
    private AlarmManager alarmManager;
    private AlarmStateManager alarmStateManager;
    
    public DataSource getDataSource() {
    	return source;
    }
	
    public void setSource(DataSource source) {
		this.source = source;
	}

	public void setXmlpath(String xmlpath) 
	{
		this.xmlpath = xmlpath;
	}

	public void setImgpath(String imgpath) 
	{
		this.imgpath = imgpath;
	}
	
	public String getImgpath()
	{
		return this.imgpath;
	}
	
	public void init()
	{
    }
	
	public AlarmStateManager getAlarmStateManager() {
		return alarmStateManager;
	}

	public void setAlarmStateManager(AlarmStateManager alarmStateManager) {
		this.alarmStateManager = alarmStateManager;
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public CheckerManager getCheckerManager() {
		return checkerManager;
	}

	public void setCheckerManager(CheckerManager checkerManager) {
		this.checkerManager = checkerManager;
	}

	public PerformanceManager getPerformanceManager() {
		return performanceManager;
	}

	public void setPerformanceManager(PerformanceManager performanceManager) {
		this.performanceManager = performanceManager;
	}

	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	/**
	 * Uses the same UID source as create(View) uses for new view ids.
	 */
	public String getNewID() {
        return new UID().toString();
    }
	
	/**
	 * Returns null on the call that has to create the directory, and the directory's file listing
	 * after that, which may be an empty array.
	 */
	public File[] getUserImgs()
	{
		File[] files = null;
		File file = new File(imgpath);
		if(!file.exists())
		{
			file.mkdirs();
		}
		else
		{
			files = file.listFiles();
		}
		return files;
	}
	
	/**
	 * Replaces every child row of viewid with the pairs obj[i] and json[i] in one transaction.
	 * json must be at least as long as obj, and extra json entries are ignored. Returns viewid
	 * after a commit and "" when any argument is null or a statement fails.
	 */
	public String saveView(String viewid,String[] obj,String[] json)
	{
		String id = "";
		if(viewid==null)
		{
			return "";
		}
		if(obj==null||json==null)
		{
			return "";
		}
		Connection con = null;
		PreparedStatement ps = null;
		UserTransaction ut = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			ut = new UserTransaction(con);
			ut.begin();
			
			// Deleting first turns the save into a full replace, so an empty obj array leaves the
			// view with no children at all.
			sql = "delete from td_tt_user_view_child where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1,viewid);
			ps.executeUpdate();
			ps.close();
			
			sql = "insert into td_tt_user_view_child(VIEWID,CHILDOBJECT,JSON) values(?,?,?)";
			ps = con.prepareStatement(sql);
			for(int i=0;i<obj.length;i++)
			{
				ps.setString(1, viewid);
				ps.setString(2, obj[i]);
				ps.setString(3, json[i]);
				ps.addBatch();
			}
			ps.executeBatch();		
			// id is set only after the batch has run, so the caller sees a non-empty result only
			// when the rows were written.
			id = viewid;
			ut.commit();
		}
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ut.rollback();
			}
			catch(Exception ex)
			{
				logger.error("", ex);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return id;
	}
	
	/**
	 * Makes the user both author and only looker, then delegates to create(View). For a new id v1
	 * and title Pumps the result is "v1:Pumps", and "" when the insert failed.
	 */
	public String create(String title,String memo,String userid,String parentid,String startid,String model) {
		View v=new View();
		v.setAuthor(userid);
		v.setLable(title);
		v.setMemo(memo);
		v.setLookers(userid);
		v.setParentId(parentid);
		v.setStartid(startid);
		v.setModel(model);
		View nv=create(v);
		if(nv==null){return "";}
		return(nv.getViewId()+":"+nv.getLable());
	}
	
	/**
	 * Gives the view a fresh UID, inserts it with USENUM 1, and adds a usage row with ISCREATER 1
	 * for its author, both in one transaction. Returns the same object with its id filled in, or
	 * null on failure.
	 */
	public  View create(View view) {
		Connection con = null;
		PreparedStatement ps = null;
		UserTransaction ut = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			ut = new UserTransaction(con);
			ut.begin();
			
			sql = "insert into TD_TT_USER_VIEW(VIEWID,LABLE,CREATETIME,AUTHOR,LOOKERS," +
					"MEMO,USENUM,parentid,startid,model) values(?,?,sysdate,?,?,?,1,?,?,?)";	
			ps = con.prepareStatement(sql);
			view.setViewId(new UID().toString());
			// A view without a startid becomes the start of its own tree, so getViewTree and
			// getViewsByStartid called with its id include it.
			if(view.getStartid()==null){view.setStartid(view.getViewId());}
			ps.setString(1, view.getViewId());
			ps.setString(2, view.getLable());
			ps.setString(3, view.getAuthor());
			ps.setString(4, view.getLookers());
			ps.setString(5, view.getMemo());
			ps.setString(6, view.getParentId());
			ps.setString(7, view.getStartid());
			ps.setString(8, view.getModel());
			ps.executeUpdate();
			ps.close();
			
			sql ="insert into TD_TT_USER_VIEW_USE(VIEWID,USERID,USETIME,ISCREATER) values(?,?,sysdate,1)";
			ps = con.prepareStatement(sql);
			ps.setString(1, view.getViewId());
			ps.setString(2, view.getAuthor());
			ps.executeUpdate();
			ut.commit();
		}
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ut.rollback();
			}
			catch(Exception ex)
			{
				logger.error("", ex);
			}
			return null;
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return view;
	}
	
	/**
	 * Runs a count query first to size the array, then fills it with CHILDOBJECT values in the
	 * order the second query returns them. A view with no rows yields an empty array. null comes
	 * back only when the count query returns no row, or when the first connection or query fails.
	 */
	private String[] getViewChild(String viewId)
	{
		Connection con = null;
		PreparedStatement ps = null;
		String[] childs = null;
		ResultSet rs = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			sql = "select count(viewid) as c from td_tt_user_view_child where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			rs = ps.executeQuery();
			if(rs.next())
			{
				// The array length comes from the count, so the fill loop below writes at most as
				// many rows as were counted at that moment.
				childs = new String[rs.getInt("c")];
			}
			rs.close();
			ps.close();
			if(childs==null)
			{
				return null;
			}
			sql = "select CHILDOBJECT from td_tt_user_view_child where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			rs = ps.executeQuery();
			int i = 0;
			while(rs.next())
			{
				childs[i] = new String();
				childs[i] = rs.getString("CHILDOBJECT");
				i++;
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return childs;
	}
	
	/**
	 * Same two-step count-then-fill as getViewChild but reads the JSON column. childsToXml and
	 * insertIntoDB pair the two arrays by index.
	 */
	private String[] getViewChildJSON(String viewId)
	{
		Connection con = null;
		PreparedStatement ps = null;
		String[] childsJSON = null;
		ResultSet rs = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			sql = "select count(viewid) as c from td_tt_user_view_child where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			rs = ps.executeQuery();
			if(rs.next())
			{
				childsJSON = new String[rs.getInt("c")];
			}
			rs.close();
			ps.close();
			if(childsJSON==null)
			{
				return null;
			}
			sql = "select JSON from td_tt_user_view_child where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			rs = ps.executeQuery();
			int i = 0;
			while(rs.next())
			{
				childsJSON[i] = new String();
				childsJSON[i] = rs.getString("JSON");
				i++;
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return childsJSON;
	}
	
	/**
	 * For each id, checks whether the user already has a usage row. Ids already present go under
	 * key "0"; new ones get a row with ISCREATER 0 and a recomputed USENUM and go under key "1".
	 * For ids [a, b] where the user already has a, the result is {"0":[a], "1":[b]}. If a
	 * statement fails, the map is returned without these keys.
	 */
	public Map addViewToMe(String[] viewIds,String userId)
	{
		Connection con = null;
		PreparedStatement ps = null;
		Map map = new HashMap();
		List haveView = new ArrayList();
		List noView = new ArrayList();
		UserTransaction ut = null;
		String sql = "";
		ResultSet rs = null;
		String vids = "";
		try
		{
			con = source.getConnection();
			ut = new UserTransaction(con);
			ut.begin();
			
			for(int i=0;i<viewIds.length;i++)
			{
				if(i>0){vids = vids + "&&";}
				vids = vids + viewIds[i];
				boolean ishave = false;
				sql = "select * from TD_TT_USER_VIEW_USE where viewId=? and USERID=?";
				ps = con.prepareStatement(sql);
				ps.setString(1, viewIds[i]);
				ps.setString(2, userId);
				rs = ps.executeQuery();
				if(rs.next())
				{
					haveView.add(viewIds[i]);
					ishave = true;
				}
				else
				{
					noView.add(viewIds[i]);
				}
				rs.close();
				ps.close();
				
				if(!ishave)
				{
					sql = "insert into TD_TT_USER_VIEW_USE(VIEWID,USERID,USETIME,ISCREATER) values(?,?,sysdate,0)";
					ps = con.prepareStatement(sql);
					ps.setString(1, viewIds[i]);
					ps.setString(2, userId);
					ps.executeUpdate();
					ps.close();
					
					// USENUM is recounted from the usage table instead of incremented, so it
					// always equals the number of usage rows after the insert.
					sql = "update td_tt_user_view set USENUM=(select count(*) from TD_TT_USER_VIEW_USE where " +
						"viewid=?) where viewid=?";
					ps = con.prepareStatement(sql);
					ps.setString(1, viewIds[i]);
					ps.setString(2, viewIds[i]);
					ps.executeUpdate();
					ps.close();
				}
			}
			map.put("0", haveView);
			map.put("1", noView);
			ut.commit();
		}
		catch(SQLException e)
		{
			logger.error("", e);
			try
			{
				ut.rollback();
			}
			catch(Exception ex)
			{
				logger.error("", ex);
			}
		}
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ut.rollback();
			}
			catch(Exception ex)
			{
				logger.error("", ex);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return map;
	}
	
	/**
	 * Deletes the given views from all three tables as three batches in one transaction, so on
	 * failure none of the rows is removed.
	 */
	private void removeByViewId(String[] viewIds)
	{
		Connection con = null;
		PreparedStatement ps = null;
		UserTransaction ust = null;
		String vids = "";
		String sql = "";
		try
		{
			con = source.getConnection();
			ust = new UserTransaction(con);
			ust.begin();
			sql = "delete from td_tt_user_view where viewid=?";
			ps = con.prepareStatement(sql);
			for(int i=0;i<viewIds.length;i++)
			{
				ps.setString(1, viewIds[i]);
				ps.addBatch();
			}
			ps.executeBatch();
			
			ps.close();
			sql = "delete from TD_TT_USER_VIEW_USE where viewid=?";
			ps = con.prepareStatement(sql);
			for(int i=0;i<viewIds.length;i++)
			{
				if(i>0){vids = vids + "&&";}
				vids = vids + viewIds[i];
				ps.setString(1, viewIds[i]);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
			sql = "delete from td_tt_user_view_child where viewid=?";
			ps = con.prepareStatement(sql);
			for(int i=0;i<viewIds.length;i++)
			{
				ps.setString(1, viewIds[i]);
				ps.addBatch();
			}
			ps.executeBatch();
			ust.commit();
		}
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ust.rollback();
			}
			catch(Exception e1)
			{
				logger.error("", e1);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * Returns the ids of every view sharing startid, including the start view itself, because
	 * create(View) sets a root's startid to its own id. Gives an empty array when nothing matches
	 * and null when the query fails.
	 */
	private String[] getViewsByStartid(String startid)
	{
		Connection con = null;
		PreparedStatement ps = null;
		Vector v = new Vector();
		String[] s = null;
		ResultSet rs = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			sql = "select * from td_tt_user_view where startid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, startid);
			rs = ps.executeQuery();
			while(rs.next())
			{
				v.add(rs.getString("viewid"));
			}
			rs.close();
			
			if(v!=null)
			{
				s = new String[v.size()];
				v.toArray(s);
			}
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return s;	
	}
	
	/**
	 * With a null delarray the whole tree sharing startid is removed. Otherwise the tree is built
	 * and each listed view is removed with all its descendants. For a tree R to A to B with
	 * delarray [A], the ids A and B are deleted and R stays.
	 */
	public void delAllByStartid(String[] delarray,String startid)
	{
		if(delarray==null)
		{
			try
			{
				String[] items = getViewsByStartid(startid);
				if(items!=null)
				{
					removeByViewId(items);
				}
			}
			catch(Exception e)
			{
				logger.error("", e);
			}
		}
		else
		{
			View rootdelview = getViewTree(startid);
			
			// The list can hold an id more than once when a listed view is inside another listed
			// view's subtree, and the repeated delete then affects zero rows.
			Vector dellist = getDelList(rootdelview,delarray);
			String[] strs = null;
			if(dellist!=null)
			{
					strs = new String[dellist.size()];
					dellist.toArray(strs);
			}
			if(strs!=null)
					removeByViewId(strs);
		}	
	}
	
	/**
	 * Walks the tree depth first. A node whose id appears in delarray contributes itself and all
	 * its descendants, and the walk still descends into its children, so listed descendants are
	 * added again.
	 */
	private Vector getDelList(View view,String[] delarray)
	{
		Vector vec = new Vector();
		for(int i=0;i<delarray.length;i++)
		{
			if(delarray[i].equals(view.getViewId()))
			{
				vec.add(view.getViewId());
				vec.addAll(getChildVector(view));
			}
		}
		List items = view.getChildList();
		for(int i=0;i<items.size();i++)
		{
			View child = (View)items.get(i);
			vec.addAll(getDelList(child,delarray));
		}
		return vec;
	}
	
	/**
	 * Collects every descendant id of view in depth-first order, excluding view itself. A null
	 * view or null child list yields an empty vector.
	 */
	private Vector getChildVector(View view)
	{
		Vector vec = new Vector();
		if(view!=null)
		{
			List items = view.getChildList();
			if(items!=null)
			{
			   for(int i=0;i<items.size();i++)
			   {
			       View child = (View)items.get(i);
			       vec.add(child.getViewId());
			       vec.addAll(getChildVector(child));
			   }
			}
		}
		return vec;
	}
	
	/**
	 * Deletes the view row, its usage rows and its own child rows, then every child row in any
	 * view whose CHILDOBJECT text contains the id, so panels that reference it disappear as well.
	 * All four deletes share one transaction.
	 */
	public void remove(String viewId) {
		Connection con = null;
		PreparedStatement ps = null;
		UserTransaction ust = null;
		String viewlabel = findViewLabelById(viewId);
		if(viewlabel==null){viewlabel = "";}
		String sql = "";
		try
		{
			con = source.getConnection();
			ust = new UserTransaction(con);
			ust.begin();
			sql = "delete from td_tt_user_view where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			ps.executeUpdate();
			
			ps.close();
			sql = "delete from TD_TT_USER_VIEW_USE where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1,viewId);
			ps.executeUpdate();
			
			ps.close();
			sql = "delete from td_tt_user_view_child where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			ps.executeUpdate();
			
			ps.close();
			// This is a substring match, so any child object whose text contains the id anywhere
			// is deleted.
			sql = "delete from td_tt_user_view_child where CHILDOBJECT like ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, "%" + viewId + "%");
			ps.executeUpdate();
			
			ust.commit();
		}
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ust.rollback();
			}
			catch(Exception e1)
			{
				logger.error("", e1);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Each id is removed in its own transaction, so a failure on one id leaves the earlier
	 * removals committed.
	 */
	public void remove(String[] viewIds) {
		if(viewIds==null)
		{
			return;
		}
		for(int i=0;i<viewIds.length;i++)
		{
			remove(viewIds[i]);
		}
	}
	
	/**
	 * Changes only LABLE, MEMO and LOOKERS. The tree links, model and child rows stay as they are.
	 */
	public void update(View view) {
		Connection con = null;
		PreparedStatement ps = null;
		UserTransaction ust = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			ust = new UserTransaction(con);
			ust.begin();
			sql = "update td_tt_user_view set LABLE=?,MEMO=?,LOOKERS=? where viewId=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, view.getLable());
			ps.setString(2, view.getMemo());
			ps.setString(3, view.getLookers());
			ps.setString(4, view.getViewId());
			ps.executeUpdate();
			ust.commit();
		}
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ust.rollback();
			}
			catch(Exception e1)
			{
				logger.error("", e1);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}

	public void updateViewLabel(String vid,String label)
	{
		Connection con = null;
		PreparedStatement ps = null;
		UserTransaction ust = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			ust = new UserTransaction(con);
			ust.begin();
			sql = "update td_tt_user_view set LABLE=? where viewId=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, label);
			ps.setString(2, vid);
			ps.executeUpdate();
			ust.commit();
		}
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ust.rollback();
			}
			catch(Exception e1)
			{
				logger.error("", e1);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private String escapeSql(String value)
	{
		// Doubles each single quote, so O'Hara becomes O''Hara inside a quoted SQL literal.
		return value.replaceAll("'", "''");
	}
	
	/**
	 * Replaces the ampersand first so that the entities added for < and > are not escaped a second
	 * time. For example a<b&c becomes a&lt;b&amp;c. Quotes are left as they are, and null passes
	 * through, which string concatenation later writes as the text "null".
	 */
	private String escapeXml(String value)
	{
		if(value==null){return null;}
		return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
	
	/**
	 * Builds " and ..." clauses to append after "where 1=1" and skips each empty field. The
	 * create-date start, author, memo and label getters are expected to return non-null strings. A
	 * create-date end that fails to parse makes the whole result "", so the query then runs
	 * unfiltered.
	 */
	private String getWhere(ViewFilter filter){
		try {
			String sql = "";

			if (filter.getViewId() != null && !filter.getViewId().equals("")) {
				sql += " and viewId='" + escapeSql(filter.getViewId()) + "'";
			}
			if(!filter.getCreateDateStart().equals(""))
			{
				sql += " and CREATETIME>=to_date('"+escapeSql(filter.getCreateDateStart())+"','yyyy-mm-dd')";
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// The end date is moved one day forward and compared with <=, so views created at any
			// time on the end day are included; an end of day D becomes CREATETIME <= D+1 at
			// midnight.
			if(filter.getCreateDateEnd()!=null && !filter.getCreateDateEnd().equals(""))
			{
				Date newdate = sdf.parse(filter.getCreateDateEnd());
				Calendar c = Calendar.getInstance();
				c.setTime(newdate);
				c.add(Calendar.DATE, 1);
				if(!filter.getCreateDateEnd().equals(""))
				{
					sql += " and CREATETIME<=to_date('"+sdf.format(c.getTime())+"','yyyy-mm-dd')";
				}
			}
			else
			{
				if(!filter.getCreateDateEnd().equals(""))
				{
					sql += " and CREATETIME<=to_date('"+filter.getCreateDateEnd()+"','yyyy-mm-dd')";
				}
			}
			if(!filter.getAuthor().equals(""))
			{
				sql += " and AUTHOR='"+escapeSql(filter.getAuthor())+"'";
			}
			if(!filter.getMemo().equals(""))
			{
				sql += " and MEMO like '%"+escapeSql(filter.getMemo())+"%'";
			}
			if(!filter.getLable().equals(""))
			{
				// Both the column and the search text are upper-cased, which makes the label match
				// a case-insensitive substring match.
				sql += " and upper(LABLE) like '%"+escapeSql(filter.getLable().toUpperCase())+"%'";
			}
			// isParent limits the result to root views, because only roots have a null parentid.
			if(filter.isParent())
			{
				sql += " and parentid is null";
			}
			return sql;
		} catch (ParseException e) {
			logger.error("",e);
			return "";
		}
	}
	
	/**
	 * Returns 0 both when nothing matches and when the query fails.
	 */
	public int findViewByFilterCount(ViewFilter filter){
		Connection con = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs = null;
		int count = 0;
		try
		{
			con = source.getConnection();
			sql = "select count(*) as count from td_tt_user_view where 1=1 "
								   + getWhere(filter);
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			if(rs.next())
			{
				count = rs.getInt("count");
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return count;
	}
	
	/**
	 * cpage is 1-based. The innermost query sorts newest first, the middle one keeps the first
	 * cpage*pagesize rows and reverses them, and the outer one keeps the oldest len of those and
	 * sorts newest first again. With 23 rows, pagesize 10 and cpage 3, len = 23 - 20 = 3, which
	 * yields rows 21 to 23. A page past the end gives a negative len and an empty list.
	 */
	public List findViewByFilter(ViewFilter filter, int cpage, int pagesize) {
		Connection con = null;
		PreparedStatement ps = null;
		List items = new ArrayList();
		String sql = "";
		ResultSet rs = null;
		// The count runs on its own connection before this method opens one, and it is needed to
		// size the last, partial page.
		int count = findViewByFilterCount(filter);
		int len = 0;
		try
		{
			con = source.getConnection();
			if(cpage*pagesize>count)
			{
				len = count-(cpage-1)*pagesize;
			}
			else
			{
				len = pagesize;
			}
			sql = "select * from td_tt_user_view where 1=1 "
								   + getWhere(filter)
								   + " order by CREATETIME desc";
			sql = "select * from ("+sql+") where  rownum<="+cpage*pagesize+
				" order by CREATETIME asc";
			sql = "select * from ("+sql+") where rownum<="+len+
				" order by CREATETIME desc";
			
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				items.add(resultSetToView(rs));
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return items;
	}

	/**
	 * Lists root views the user has a usage row for, newest first. Only the columns read here are
	 * set, so startid, parentid and model stay unset, unlike rows mapped by resultSetToView.
	 */
	public List findViewByUserId(String userId)
	{
		Connection con = null;
		PreparedStatement ps = null;
		List items = new ArrayList();
		String sql = "";
		ResultSet rs = null;
		try
		{
			con = source.getConnection();
			sql = "select t.* from td_tt_user_view t,TD_TT_USER_VIEW_USE u where t.viewid=u.viewid " +
				  "and u.USERID=? and parentid is null order by CREATETIME desc";
			ps = con.prepareStatement(sql);
			ps.setString(1, userId);
			rs = ps.executeQuery();
			while (rs.next()) {
				View view = new View();
				if(rs.getString("viewid")!=null)
				{
					view.setViewId(rs.getString("viewId"));
				}
				if(rs.getString("LABLE")!=null)
				{
					view.setLable(rs.getString("LABLE"));
				}
				if(rs.getString("MEMO")!=null)
				{
					view.setMemo(rs.getString("MEMO"));
				}
				if(rs.getString("CREATETIME")!=null)
				{
					view.setCreateTime(rs.getDate("CREATETIME"));
				}
				if(rs.getString("USENUM")!=null)
				{
					view.setNum(rs.getInt("USENUM"));
				}
				if(rs.getString("XML")!=null)
				{
					view.setXml(rs.getString("XML"));
				}
				if(rs.getString("LOOKERS")!=null)
				{
					view.setLookers(rs.getString("LOOKERS"));
				}
				if(rs.getString("AUTHOR")!=null)
				{
					view.setAuthor(rs.getString("AUTHOR"));
				}
				items.add(view);
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return items;
	}

	/**
	 * Returns the distinct author ids that match a row in tf_tt_users, ordered by user name. The
	 * names are selected for ordering but not returned.
	 */
	public List getAuthors() {
		Connection con = null;
		PreparedStatement ps = null;
		List items = new ArrayList();
		String sql = "";
		ResultSet rs = null;
		try
		{
			con = source.getConnection();
			sql = "select distinct u.id,u.name from td_tt_user_view v,tf_tt_users u where v.author=u.id order by u.name  ";
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				if(rs.getString("id")!=null)
				{
					items.add(rs.getString("id"));
				}
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return items;
	}

	/**
	 * Removes one user's usage row and recounts USENUM in one transaction. Null or empty ids do
	 * nothing, and the view itself stays even when its count reaches zero.
	 */
	public void moveOutView(String viewId, String userId) {
		if(viewId==null||userId==null)
		{
			return;
		}
		if(viewId.equals("")||userId.equals(""))
		{
			return;
		}
		
		Connection con = null;
		PreparedStatement ps = null;
		UserTransaction ust = null;
		String sql = ""; 
		ResultSet rs = null;
		try
		{
			con = source.getConnection();
			ust = new UserTransaction(con);
			ust.begin();
			sql = "delete from TD_TT_USER_VIEW_USE where VIEWID=? and USERID=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			ps.setString(2, userId);
			ps.executeUpdate();
			ps.close();
			sql = "update td_tt_user_view set USENUM=(select count(*) from TD_TT_USER_VIEW_USE " +
				  "where viewid=?) where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			ps.setString(2, viewId);
			ps.executeUpdate();
			ust.commit();
		}	
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ust.rollback();
			}
			catch(Exception e1)
			{
				logger.error("", e1);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * zbs holds items separated by @, each in the form moid:kpi. Each item is returned with
	 * ":value" appended, or with ":" appended when the value is missing. Items that do not split
	 * into exactly two parts are returned unchanged. For example "m1:cpu@m2:mem" can give
	 * ["m1:cpu:42", "m2:mem:"].
	 */
	public String[] getKpiValues(String zbs)
	{
		if(zbs==null)
		{
			return null;
		}
		String[] zbItems = zbs.split("@");
		if(zbItems==null)
		{
			return null;
		}
		String[] results = new String[zbItems.length];
		MoInfo mo = null;
		MetadataInfo meta = null;
		PerformanceInfo pf = null;
		List performances = null;
		String[] pfNames = null;
		Object[][] values = null;
		for(int i=0; i<zbItems.length; i++)
		{
			results[i] = new String();
			results[i] = zbItems[i];
			int pos = -1;
			meta = null;
			pf = null;
			pfNames = null;
			values = null;
			String[] kpiParts = zbItems[i].split(":");
			if(kpiParts!=null&&kpiParts.length==2)
			{
				String moid = kpiParts[0];
				String kpi = kpiParts[1];
				
				// The MoInfo is kept across items and looked up again only when the moid differs
				// from the cached one's getDotId, so consecutive items for the same object cost
				// one lookup.
				if(mo==null)
				{
					mo = configManager.findMoById(moid);
				}
				else
				{
					if(!moid.equals(mo.getDotId()))
					{
						mo = configManager.findMoById(moid);
					}
				}
				if(mo!=null)
				{
					meta = mo.getType();
					pf = performanceManager.fetchSnap(mo.getDotId());
				}
				if(meta!=null)
				{
					performances = meta.getPerformances();
				}
				if(pf != null ){
					pfNames = pf.getNames();
					values = pf.getValues();
				}
				PerformanceMetadata perfM = null;
				
				// The position of the name in the snapshot is also used to pick the
				// PerformanceMetadata, so the two lists are expected to be indexed alike.
				if(pfNames != null && pfNames.length > 0){
					int j = 0;
					for(; j < pfNames.length; j++){
						if(kpi.equals(pfNames[j]))
						{
							pos = j;
							perfM = (PerformanceMetadata) performances.get(j);
							break;
						}
					}
					if( j >= pfNames.length){
						pos = -1;
					}
				}
				
				if(values != null && values.length > 0){
					if(pos >= 0){
						if(values[0][pos] != null)
						{
							// Only the first snapshot row is used. Commas are removed from the
							// formatted value, so a formatted 1,234.5 is returned as 1234.5.
							results[i] = results[i] + ":" + perfM.format(values[0][pos]).replaceAll(",", "");
						}
						else
						{
							results[i] = results[i] + ":";
						}
					}else{
						results[i] = results[i] + ":";
					}
				}else{
					results[i] = results[i] + ":";
				}			
			}
		}
		return results;
	}
	
	/*
	 * back[0]、8个等级的阀值最小值，
	 * back[1] 1
	 * back[2] 2
	 * back[3] 3
	 * back[4] 4
	 * back[5] value 
	 * back[6] level 1~4 
	 * back[7] 指标单位
	 */
	public String[] getKpiStatus(String moid,String kpi)
	{
		String[] backs = new String[8];
		MetadataInfo meta = null;
		PerformanceInfo pf = null;
		List performances = null;
		String[] pfNames = null;
		Object[][] values = null;
		int pos = -1;
		try
		{
			MoInfo mo = configManager.findMoById(moid);
			//--- 获取指标实时值等详细信息
			if(mo!=null)
			{
				meta = mo.getType();
				pf = performanceManager.fetchSnap(mo.getDotId());
			}
			if(meta!=null)
			{
				performances = meta.getPerformances();
			}
			PerformanceMetadata perfM = null;
			
			if( pf != null ){
				pfNames = pf.getNames();
				values = pf.getValues();
			}
			if(pfNames != null && pfNames.length > 0){
				int j = 0;
				for(; j < pfNames.length; j++){
					if(kpi.equals(pfNames[j])){
						pos =j;
						perfM = (PerformanceMetadata) performances.get(j);						
						break;
					}
				}
				if( j >= pfNames.length){
					pos = -1;
				}
			}
			
			if(values != null && values.length > 0){
                // Every snapshot row overwrites backs[5], so the value from the last row is the
                // one kept.
                for(int i = 0; i < values.length; i++){
                	if(pos >= 0){
                		//-- 获得指标当前值
                		if(values[i][pos] != null)
                		{
                			backs[5] = perfM.format(values[i][pos]).replaceAll(",", "");
                		}
                		else
                		{
                			backs[5] = "";
                		}
                	}else{
                		backs[5] = "";
                	}
                }
			}
			if(perfM!=null)
			{
				// Precision 1 is treated as a percentage unit, and the comparisons below then
				// divide the value by 100.
				if(perfM.getPrecision() == 1)
				{
					backs[7] = "%";
				}
				else
				{
					backs[7] = perfM.getUnit();
				}
			}
			else
			{
				backs[7] = "";
			}
			// --- 获取设备等级阀值（范围）
			Checker[] checkers = checkerManager.findMoEffectiveChecker(moid);
				
			if(checkers!=null&&checkers.length>0)
			{
				for(int i=0;i<checkers.length;i++)
				{
					// Each checker is cast to CheckerInfoEntity to reach its expression and enable
					// flag.
					CheckerInfoEntity check = (CheckerInfoEntity)checkers[i];
					//--判断阀值中是否包含该指标属性，和指标是否启用
					if(check.getChecker().getExpression().indexOf(kpi) != -1 && check.isEnable()){
						MultiChecker mCheck = check.getChecker();
						
						SimpleChecker[] simpleCheckers = mCheck.getSimpleCheckers();
						for(int j = 0; j <simpleCheckers.length;j++)
						{
							int grade = 0;
							if(simpleCheckers[j] instanceof NumberChecker){
								grade = simpleCheckers[j].getGrade();
								NumberChecker numberChecker = (NumberChecker)simpleCheckers[j];
								
								boolean maxIsNull = false;
								boolean minIsNull = false;
								if(numberChecker.getMax() == null || "".equals(numberChecker.getMax())){
									maxIsNull = true;
								}
								if(numberChecker.getMin() == null || "".equals(numberChecker.getMin())){
									minIsNull = true;
								}
								
								if(maxIsNull == false && minIsNull == false){
									 try{
										double minValue = 0 ;
										if(backs[5] != null && !backs[5].equals("")){
											if(numberChecker.getMin()!=null&&!"".equals(numberChecker.getMin()))
											{
												minValue = Double.parseDouble(numberChecker.getMin().replaceAll("%",""));
											}
											double maxValue = Double.parseDouble(numberChecker.getMax().replaceAll("%",""));
											
											//--- 百分数显示时候对比大小
											double kpiValue = 0;
											// With a % unit, a shown value of 85 becomes 0.85
											// before it is compared with the bounds, which have
											// their % signs removed.
											if(backs[7].equals("%")){
											    kpiValue = Double.parseDouble(backs[5])/100;
											}else{
												kpiValue = Double.parseDouble(backs[5]);
											}
														
											// Both bounds are exclusive. When several checkers
											// match, the last one in the loop sets the level.
											if(kpiValue > minValue && kpiValue < maxValue){
												backs[6] = Integer.toString(grade);
											}
										}
										// The range is stored under the checker's own grade, so
										// each grade slot from 1 to 4 holds "min:max".
										backs[grade] =  numberChecker.getMin().replaceAll("%","") + ":" + numberChecker.getMax().replaceAll("%","");
									}catch (Exception e) {
										logger.error("阀值中最大最小带字符串，无法对比大小",e);
									}	
								}else if(maxIsNull == false && minIsNull == true){
									 try{
										 if(backs[5] == null || backs[5].equals("")){
										}else{
											double maxValue = Double.parseDouble(numberChecker.getMax().replaceAll("%",""));
											
											//--- 百分数显示时候对比大小
											double kpiValue = 0;
											if(backs[7].equals("%")){
											    kpiValue = Double.parseDouble(backs[5])/100;
											}else{
												kpiValue = Double.parseDouble(backs[5]);
											}
														
											// With only a maximum, the level is set when the value
											// exceeds it, and "n" marks the open lower bound in
											// the stored range.
											if(kpiValue > maxValue){
												backs[6] = Integer.toString(grade);
											}
										}
										 backs[grade] = "n:" + numberChecker.getMax().replaceAll("%","");
									}catch (Exception e) {
										logger.error("阀值中最大最小带字符串，无法对比大小",e);
									}	
								}else if(minIsNull == false && maxIsNull == true){
									 try{
										 if(backs[5] == null || backs[5].equals("")){
											}else{
												double minValue = Double.parseDouble(numberChecker.getMin().replaceAll("%",""));
												
												//--- 百分数显示时候对比大小
												double kpiValue = 0;
												if(backs[7].equals("%")){
												    kpiValue = Double.parseDouble(backs[5])/100;
												}else{
													kpiValue = Double.parseDouble(backs[5]);
												}
															
												// With only a minimum, the level is set when the
												// value falls below it, and "n" marks the open upper
												// bound.
												if(kpiValue < minValue){
													backs[6] = Integer.toString(grade);
												}
											}
										 backs[grade] = numberChecker.getMin().replaceAll("%","") + ":" + "n";
									}catch (Exception e) {
										logger.error("阀值中最大最小带字符串，无法对比大小",e);
									}	
								}
							}
							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.error("getKpiStatus",e);
		}
		return backs;
	}
	
	/**
	 * Loads every view sharing startid into a map keyed by view id, then links them into a tree
	 * rooted at the view whose id equals startid. A failed query leaves the map partly filled or
	 * empty.
	 */
	public View getViewTree(String startid){
	
	    Connection con = null;
		PreparedStatement ps = null;
		Map map = new HashMap();
		String sql = "";
		ResultSet rs = null;
		try
		{
			con = source.getConnection();
			sql = "select * from td_tt_user_view where startid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, startid);
			rs = ps.executeQuery();
			while(rs.next())
			{
				View tempview=resultSetToView(rs);
				map.put(tempview.getViewId(),tempview);
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return mapToTree(map,startid);
	}
	
	/**
	 * Copies only non-null columns, so a View's own defaults remain for missing values. A SQL
	 * error is printed and the partly filled view is returned.
	 */
	private View resultSetToView(ResultSet rs){
	    View resultView=new View();
	    try {
			if(rs.getString("viewid")!=null)
			{
				resultView.setViewId(rs.getString("viewId"));
			}
			if(rs.getString("LABLE")!=null)
			{
				resultView.setLable(rs.getString("LABLE"));
			}
			if(rs.getString("MEMO")!=null)
			{
				resultView.setMemo(rs.getString("MEMO"));
			}
			if(rs.getString("CREATETIME")!=null)
			{
				resultView.setCreateTime(rs.getDate("CREATETIME"));
			}
			if(rs.getString("USENUM")!=null)
			{
				resultView.setNum(rs.getInt("USENUM"));
			}
			if(rs.getString("XML")!=null)
			{
				resultView.setXml(rs.getString("XML"));
			}
			if(rs.getString("LOOKERS")!=null)
			{
				resultView.setLookers(rs.getString("LOOKERS"));
			}
			if(rs.getString("AUTHOR")!=null)
			{
				resultView.setAuthor(rs.getString("AUTHOR"));
			}
			if(rs.getString("startid")!=null)
			{
				resultView.setStartid(rs.getString("startid"));
			}
			if(rs.getString("parentid")!=null)
			{
				resultView.setParentId(rs.getString("parentid"));
			}
			if(rs.getString("model")!=null)
			{
				resultView.setModel(rs.getString("model"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return resultView;
	}
	
	/**
	 * Takes the root from the map, then for each view whose parentid equals the root's id, builds
	 * that view's subtree recursively and adds it to the root's child list. Every call scans the
	 * whole map, so the work grows with the square of the number of views.
	 */
	private View mapToTree(Map map,String startid){
	    if(map==null||startid==null){return null;}
	    View rootView=new View();
	    // The new View created on the line above is replaced here, so the result is the mapped
	    // instance and it is changed in place.
	    rootView=(View)map.get(startid);
	    Iterator it = map.keySet().iterator();
	    while(it.hasNext()){
	        String key=(String)it.next();
	        View mapview=(View)map.get(key);
	        if(mapview.getParentId()!=null&&mapview.getParentId().equals(rootView.getViewId())){
	            View v=mapToTree(map,mapview.getViewId());
	            rootView.getChildList().add(v);
	        }
	    }
	    return rootView;
	}
	
	/**
	 * Each item "moid:kpi" becomes "moid:kpi:value:grade", for example "m1:cpu" giving
	 * "m1:cpu:42:1", or "moid:kpi::" when the object is not found. An item without a colon throws,
	 * and the exception is printed and the partly filled array returned.
	 */
	public String[] getkpi(String[] kpiItems,int cycle)
	{

		String[] ts = null;
		MoInfo mo = null;
		String[] tempkpi;
		if(kpiItems==null)
		{
			return null;
		}
		try
		{
			ts = new String[kpiItems.length];
			for(int i=0;i<kpiItems.length;i++)
			{
				tempkpi = kpiItems[i].split(":");
				ts[i] = new String("");ts[i] = kpiItems[i];
				// As in getKpiValues, the MoInfo is reused while consecutive items name the same
				// object.
				if(mo==null)
				{
					mo = configManager.findMoById(tempkpi[0]);
				}
				else
				{
					if(!mo.getDotId().equals(tempkpi[0]))
					{
						mo = configManager.findMoById(tempkpi[0]);
					}
				}
				if(mo==null)
				{
					ts[i] = ts[i] + "::";
				}
				else
				{
					ts[i] = ts[i] + ":" + getkpiValue(mo, tempkpi[1]);
					ts[i] = ts[i] + ":" + getKpiGrade(mo, tempkpi[1]);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ts;
	}
	
	/**
	 * Builds a KpiData flagged for grading and lets refKpiData fill in the grade from the object's
	 * current alarm state. When no state is found, KpiData's own default grade is returned.
	 */
	public int getMograde(String moid,int cycle)
	{
		KpiData kd = new KpiData();
		kd.setMoid(moid);
		kd.setIsgrade(true);
		kd.setGetcycle(cycle);
		kd = refKpiData(kd);
		return kd.getGrade();
	}
	
	/**
	 * Uses the same name-to-position lookup as getKpiStatus, but returns as soon as it reaches the
	 * first snapshot row. It gives "" when the name or the value is missing and strips commas from
	 * the formatted text.
	 */
	private String getkpiValue(MoInfo mo,String kpi)
	{
		String[] backs = new String[8];
		String backValue = "";
		MetadataInfo meta = null;
		PerformanceInfo pf = null;
		List performances = null;
		String[] pfNames = null;
		Object[][] values = null;
		int pos = 0;
		if(mo!=null)
		{
			meta = mo.getType();
			pf = performanceManager.fetchSnap(mo.getDotId());
		}
		if(meta!=null)
		{
			performances = meta.getPerformances();
		}
		PerformanceMetadata perfM = null;
		
		if( pf != null ){
			pfNames = pf.getNames();
			values = pf.getValues();
		}
		if(pfNames != null && pfNames.length > 0){
			int j = 0;
			for(; j < pfNames.length; j++){
				if(kpi.equals(pfNames[j])){
					pos =j;
					perfM = (PerformanceMetadata) performances.get(j);						
					break;
				}
			}
			if( j >= pfNames.length){
				pos = -1;
			}
		}
		
		if(values != null && values.length > 0){
				for(int i = 0; i < values.length; i++){
					if(pos >= 0){
						if(values[i][pos] == null)
						{
							backValue = "";
						}
						else
						{
							backValue = perfM.format(values[i][pos]);
						}
						backValue = backValue.replaceAll(",", "");
						return backValue; 
					}else{
					    return "";
					}
				}
		}
		return "";
	}
	
	
	/**
	 * Returns 1 when at least one alarm row for the object lists kpi in its comma-separated
	 * CHECKER_FIELDS, otherwise 0, and also 0 when the query fails.
	 */
	private int getKpiGrade(MoInfo mi,String kpi)
	{
		Connection con = null;
		PreparedStatement ps = null;
		Map map = new HashMap();
		View view = null;
		String sql = "";
		ResultSet rs = null;
		int grade = 0;
		try
		{
			con = source.getConnection();
			sql = "select count(*) as c  from TF_TT_ALARM where MO_ID=?"+
				 " and ','||CHECKER_FIELDS||',' like ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, mi.getDotId());
			ps.setString(2, "%," + kpi + ",%");
			rs = ps.executeQuery();
			if(rs.next())
			{
				if(rs.getInt("c")>0){grade = 1;}
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return grade;
	}
	
	/**
	 * Resolves the MoInfo only once and stores it in kpi so later refreshes skip the lookup. The
	 * grade is read only when isgrade is set, and it is left unchanged when no alarm state exists.
	 */
	private KpiData refKpiData(KpiData kpi)
	{
		if(kpi==null)
		{
			return null;
		}
		MoInfo mi = kpi.getMoinfo();
		AlarmState as = null;
		if(mi==null)
		{
			mi = configManager.findMoById(kpi.getMoid());
			kpi.setMoinfo(mi);
		}
		if(kpi.isIsgrade())
		{
			if(mi!=null)
			{
				as = alarmStateManager.getCurrentState(mi.getDotId());
			}
			if(as!=null)
			{
				kpi.setGrade(as.getMaxGrade());
			}
		}
		return kpi;
	}
	
	/**
	 * Keys of expired cache entries are queued here and removed at the start of the next
	 * refMapData run, because removing them from totalmap while its key set is being iterated
	 * would throw ConcurrentModificationException.
	 */
	public static Vector delmap = new Vector();
	/**
	 * For each cached entry, compares the time since its reftime with two limits. An entry older
	 * than 60000 ms, which is 60 seconds, is queued for removal. An entry younger than its cycle
	 * in seconds is skipped, and any other entry is refreshed. With cycle 10, entries refreshed 5
	 * s, 15 s and 70 s ago are skipped, refreshed and queued, in that order.
	 */
	private void refMapData()
	{
		int mapc = totalmap.size();
		if(mapc==0)
		{
			return;
		}
		if(delmap!=null)
		{
			if(delmap.size()>0)
			{
				for(int j = 0;j<delmap.size();j++)
				{
					 String tempkey = (String)delmap.get(j);
					 totalmap.remove(tempkey);
				}
				// A fresh Vector replaces the drained one, so keys queued during this run are
				// removed at the next run.
				delmap = new Vector();
			}
		}
		else
		{
			delmap = new Vector();
		}
		Iterator it = totalmap.keySet().iterator();
		while(it.hasNext())
		{
			String key=(String)it.next();
			KpiData kd = (KpiData)totalmap.get(key);
			if(kd==null)
			{
				continue;
			}
			if(System.currentTimeMillis()-kd.getReftime()>60000)
			{
				delmap.add(key);
				continue;
			}
			if(System.currentTimeMillis()-kd.getReftime()<kd.getGetcycle()*1000)
			{
				continue;
			}
			kd = refKpiData(kd);
		}
	}
	
	
	/**
	 * Reuses the filter query with page 1 of size 1. parent is set to false so root and sub-views
	 * are both matched. The view id goes through escapeSql in getWhere, so a quote in it does not
	 * end the SQL literal early.
	 */
	public View findViewById(String viewId) {
		if(viewId==null)
		{
			return null;
		}
		
		ViewFilter vf = new ViewFilter();
		vf.setViewId(viewId);
		vf.setParent(false);
		
		View view = null;
		List items = findViewByFilter(vf,1,1);
		if(items!=null&&items.size()>0)
		{
			view = (View)items.get(0);
			//处理子完全面板封装,当Model为空的点的时候才加载
			if(view.getModel()==null)
			{
				view.setChild(getViewChild(viewId));
			}
			else if(view.getModel().equals("")){
				view.setChild(getViewChild(viewId));
			}
		}
		return view;
	}
	
	/**
	 * Returns null when no view has this id, and remove treats that as an empty label.
	 */
	public String findViewLabelById(String viewId)
	{
		View v = findViewById(viewId);
		if(v!=null)
		{
			return v.getLable();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * 根据视图ID获取视图以及视图所有的子视图1. 根据ID条件取出视图主体部分2.根据ID条件取视图的子部分然后。
	 * 
	 * @param viewId
	 */
	private View findAllViewByViewId(String viewId, String startId) {
		if(viewId==null||viewId.equals(""))
		{
			return null;
		}
		View view = new View();
		Connection con = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs = null;
		try
		{
			con = source.getConnection();
			sql = "select * from td_tt_user_view where viewid=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, viewId);
			rs = ps.executeQuery();
			while(rs.next())
			{
				if(rs.getString("viewid")!=null)
				{
					view.setViewId(rs.getString("viewId"));
				}
				if(rs.getString("LABLE")!=null)
				{
					view.setLable(rs.getString("LABLE"));
				}
				if(rs.getString("MEMO")!=null)
				{
					view.setMemo(rs.getString("MEMO"));
				}
				if(rs.getString("XML")!=null)
				{
					view.setXml(rs.getString("XML"));
				}
				
				// For a sub-view, its startid is replaced with the id the caller passes, which
				// childsToXml sets to the id of the view that references it.
				if (!startId.equals("")) {
					if (rs.getString("startid") != null) {
						view.setStartid(startId);
					}
					if (rs.getString("parentid") != null) {
						view.setParentId(rs.getString("parentid"));
					}
                } else {
                    if (rs.getString("startid") != null) {
                        view.setStartid(viewId);
                    }
                    startId = viewId;
                    if (rs.getString("parentid") != null) {
                        view.setParentId("");
                    }
                }
				if(rs.getString("model")!=null)
				{
					view.setModel(rs.getString("model"));
				}
			}
			// Child objects and their JSON are loaded on separate connections and paired by index
			// later on.
			String[] viewChild = getViewChild(viewId);
			String[] viewChildJSON = getViewChildJSON(viewId);
			if(viewChild!=null)
			{
				view.setChild(viewChild);
			}
			if(viewChildJSON!=null)
			{
				view.setJsonChild(viewChildJSON);
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return view;
	}
	
	/**
	 * 根据视图ID将视图转化成视图导出的XML文档
	 * 
	 * @param expSubView
	 * @param viewId
	 * @param startId
	 * @return String xml
	 */
	public String turnToXmlByViewId(String expSubView, String viewId,String startId) {
		String xml = "";
		View v = this.findAllViewByViewId(viewId, startId);
		if (v != null) {
			xml += "<view>\n";
			xml += "<viewid>" + v.getViewId() + "</viewid>\n";
			xml += "<label>" + escapeXml(v.getLable()) + "</label>\n";
			xml += "<memo>" + escapeXml(v.getMemo()) + "</memo>\n";
			xml += "<startid>" + v.getStartid() + "</startid>\n";
			xml += "<parentid>" + v.getParentId() + "</parentid>\n";
			xml += "<model>" + v.getModel() + "</model>\n";
			xml += this.childsToXml(v, expSubView);
			xml += "</view>\n";
		}
		return xml;
	}
	
	/**
	 * 根据视图ID将其下的子视图转化成XML
	 * 
	 * @param v
	 * @param expSubView
	 * @return String xml
	 */
	private String childsToXml(View v, String expSubView) {
		String[] childs = v.getChild();

		String[] jsonchilds = v.getJsonChild();
		
		String xml = "";
		if(childs==null||jsonchilds==null)return xml;
		int childLen = childs.length;
		try
		{
			if(childLen>0)
			{
				for(int i = 0; i < childLen; i++)
				{
					String viewobject = "new viewobject"; 
					int voIndex = childs[i].indexOf(viewobject);
					if(voIndex <= -1)
					{
						if(expSubView.equals("true"))
						{
							int rIndex = childs[i].indexOf("isrelate=");
							if(rIndex < 0)
							{
								xml += "<item>\n<childObject>\n" + childs[i].toString()
										+ "\n</childObject>\n<childJSON>" + jsonchilds[i].toString()
										+ "</childJSON>\n";
								String subvid = findVid(childs[i].toString());
								// Nesting calls turnToXmlByViewId again, so the export follows
								// references as deep as they go, with this view's id as the
								// sub-view's startid.
								if(!subvid.equals(""))
								{
									xml += turnToXmlByViewId(expSubView, subvid, v.getViewId());
								}
								xml += "</item>\n";
							}
							else
							{
								String isRelate = "";
								// Takes the text after "isrelate=", whose 9 characters are
								// skipped, up to the last character, and keeps the piece before
								// the first ';'. For example isrelate=true;viewid="v1";} gives
								// "true".
								String tempStr = childs[i].toString().substring(rIndex+9, childs[i].toString().length()-1);
								String[] strs = tempStr.split(";");
								if(strs[0].length() > 0)
								{
									isRelate = strs[0].substring(0, strs[0].length());
								}
								int vIndex = childs[i].indexOf("viewid=");
								if(isRelate.equals("true"))
								{
									if(vIndex > -1)
									{
										// Blanks the viewid attribute so the related view is not
										// imported again. This also changes the array held by the
										// View.
										childs[i] = childs[i].toString().replaceAll("viewid=\"[-*\\w*]*\"","viewid=\"\"");
									}
									xml += "<item>\n<childObject>\n" 
										    + childs[i].toString()
											+ "\n</childObject>\n<childJSON>" 
											+ jsonchilds[i].toString()
											+ "</childJSON>\n</item>\n";
								}
								else
								{
									String subVid = findVid(childs[i].toString());
									xml += "<item>\n<childObject>\n" 
										    + childs[i].toString()
											+ "\n</childObject>\n<childJSON>" 
											+ jsonchilds[i].toString()
											+ "</childJSON>\n";
									if(!subVid.equals(""))
									{
										xml += turnToXmlByViewId(expSubView, subVid, v.getViewId());
									}
									xml += "</item>\n";
								}							
							}
							
						}
						else
						{
							xml += "<item>";
							// These patterns blank only viewid values that start with '-', in the
							// child object as viewid="-..." and in the JSON as viewid:'-...'.
							xml += "\n<childObject>\n"
									+ childs[i].toString().replaceAll("viewid=\"\\-[\\w]*\"","viewid=\"\"") 
									+ "\n</childObject>\n<childJSON>"
									+ jsonchilds[i].toString().replaceAll("viewid:'\\-[\\w]*'","viewid:''") 
									+ "</childJSON>\n";
							xml += "</item>\n";
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("", e);
		}
		return xml;
	}

	/**
	 * 截取传入字符串中的VIDEW_ID
	 * 
	 * @param srcStr
	 * @return String subvid
	 */
	private String findVid(String srcStr) {
		String subvid = "";
		
		int vIndex = srcStr.indexOf("viewid=");
		if(vIndex > -1)
		{
			String tempStr1 = srcStr.substring(vIndex+7, srcStr.length()-1);
			
			String[] strs1 = tempStr1.split(";");
			if(strs1[0].length() > 2)
			{
				subvid = strs1[0].substring(1, strs1[0].length()-1);
			}
		}
		return subvid;
	}
	
	/**
	 * 通过传入的XML文档,经过解析并导入到视图库中关联生成新视图(内部迭代实现)
	 * 
	 * @param xml
	 * @param userid
	 * @return boolean
	 */
	public boolean importViewByXml(String xml, String userid) {
		Element root = getRoot(xml);
		
		boolean sucess = false;
		List viewParaList = new ArrayList();
		if (root != null) {
			String impVid = root.getChildText("viewid");
			View existview = this.findViewById(impVid);
			if(existview == null)
			{
				View view = new View();
				view.setAuthor(userid);
				view.setLookers(userid);
				view.setViewId(impVid);
				view.setLable(root.getChildText("label"));
				view.setMemo(root.getChildText("memo"));
				view.setStartid(root.getChildText("startid"));
				view.setParentId(root.getChildText("parentid"));
				view.setModel(root.getChildText("model"));

				List childlist = new ArrayList();
				childlist = root.getChildren("item");

				String[] viewchild = null;
				String[] viewJsonChild = null;

				// With no items, the arrays stay null, the loop does not run and the view gets no
				// child rows.
				if (childlist.size() > 0) {
					viewchild = new String[childlist.size()];
					viewJsonChild = new String[childlist.size()];
				}

				for (int i = 0; i < childlist.size(); i++) {
					viewchild[i] = ((Element) childlist.get(i)).getChild("childObject")
							.getTextTrim();
					viewJsonChild[i] = ((Element) childlist.get(i)).getChild("childJSON")
							.getText();

					Element viewElement = ((Element) childlist.get(i))
							.getChild("view");
					if (viewElement != null) {
						sucess = importSubViewByElement(viewElement, userid, viewParaList);
					}
				}

				if (viewchild != null) {
					view.setChild(viewchild);
				}
				if (viewJsonChild != null) {
					view.setJsonChild(viewJsonChild);
				}

				viewParaList.add(view);
				
				sucess = insertIntoDB(viewParaList);
			}
		}
		return sucess;
	}

	/**
	 * 依据传入的Element递归解析内部所有的Element和View，然后把需要导入的View加入到List中。
	 * 
	 * @param subRoot
	 * @param userid
	 * @return boolean
	 */
	private boolean importSubViewByElement(Element subRoot, String userid,
			List viewParaList) {
		boolean issucess = true;
		
		String impVid = subRoot.getChildText("viewid");
		View existview = this.findViewById(impVid);
		if(existview == null)
		{
			View view = new View();
			view.setAuthor(userid);
			view.setLookers(userid);
			view.setViewId(impVid);
			view.setLable(subRoot.getChildText("label"));
			view.setMemo(subRoot.getChildText("memo"));
			view.setStartid(subRoot.getChildText("startid"));
			view.setParentId(subRoot.getChildText("parentid"));
			view.setModel(subRoot.getChildText("model"));

			List childlist = new ArrayList();
			childlist = subRoot.getChildren("item");

			String[] viewchild = null;
			String[] viewJsonChild = null;

			if (childlist.size() > 0) {
				viewchild = new String[childlist.size()];
				viewJsonChild = new String[childlist.size()];
			}

			for (int i = 0; i < childlist.size(); i++) {
				viewchild[i] = ((Element) childlist.get(i)).getChild("childObject")
						.getTextTrim();
				viewJsonChild[i] = ((Element) childlist.get(i)).getChild("childJSON")
						.getText();

				Element viewElement = ((Element) childlist.get(i))
						.getChild("view");
				if (viewElement != null) {
					issucess = importSubViewByElement(viewElement, userid, viewParaList);
				}
			}

			if (viewchild != null) {
				view.setChild(viewchild);
			}
			if (viewJsonChild != null) {
				view.setJsonChild(viewJsonChild);
			}

			viewParaList.add(view);
			
		}
		else
		{
			issucess = false;
		}
		return issucess;
	}

	/**
	 * 将传入的List入库
	 * 
	 * @param viewParaList
	 * @return boolean
	 */
	private boolean insertIntoDB(List viewParaList) {
		boolean issucess = true;
		Connection con = null;
		PreparedStatement ps = null;
		PreparedStatement childps = null;
		PreparedStatement userps = null;
		UserTransaction ut = null;
		String viewsql = "";
		String childsql = "";
		String usersql = "";
		try {
			con = source.getConnection();
			ut = new UserTransaction(con);
			ut.begin();

			viewsql = "insert into TD_TT_USER_VIEW(VIEWID,LABLE,CREATETIME,AUTHOR,LOOKERS,"
					+ "MEMO,USENUM,parentid,startid,model) values(?,?,sysdate,?,?,?,1,?,?,?)";
			childsql = "insert into td_tt_user_view_child(VIEWID,CHILDOBJECT,JSON) values(?,?,?)";
			usersql = "insert into TD_TT_USER_VIEW_USE(VIEWID,USERID,USETIME,ISCREATER) values(?,?,sysdate,1)";

			ps = con.prepareStatement(viewsql);
			childps = con.prepareStatement(childsql);
			userps = con.prepareStatement(usersql);

			// Walking backwards inserts the root first, because importViewByXml adds it to the
			// list last.
			for (int i = viewParaList.size() - 1; i > -1; i--) {
				View tempView = (View) viewParaList.get(i);
				ps.setString(1, tempView.getViewId());
				ps.setString(2, tempView.getLable());
				ps.setString(3, tempView.getAuthor());
				ps.setString(4, tempView.getLookers());
				// The text "null" is what turnToXmlByViewId writes for a null field, so it is
				// mapped back to "" here and to SQL NULL for parentid.
				if(tempView.getMemo()==null||tempView.getMemo().equals("null"))
				{
					ps.setString(5, "");
				}
				else
				{
					ps.setString(5, tempView.getMemo());
				}
				if(tempView.getParentId()==null||tempView.getParentId().equals("null"))
				{
					ps.setString(6, null);
				}
				else
				{
					ps.setString(6, tempView.getParentId());
				}
				ps.setString(7, tempView.getStartid());
				
				if(tempView.getModel()==null||tempView.getModel().equals("null"))
				{
					ps.setString(8, "");
				}
				else
				{
					ps.setString(8, tempView.getModel());
				}
				ps.addBatch();

				// The first pass, i == size - 1, always sets the parameters, and each later
				// parentless view overwrites them. userps runs once, so only the last view set
				// this way gets a usage row.
				if (tempView.getParentId() == null
						|| tempView.getParentId().equals("null")
						|| i == viewParaList.size() - 1) {
					userps.setString(1, tempView.getViewId());
					userps.setString(2, tempView.getAuthor());
				}
				String[] vchilds = tempView.getChild();
				String[] vjsonchilds = tempView.getJsonChild();
				// Views without child arrays add no child rows but are still inserted above.
				if(vchilds==null||vjsonchilds==null)continue;
				for (int j = 0; j < vchilds.length; j++) {
					childps.setString(1, tempView.getViewId());
					childps.setString(2, vchilds[j]);
					childps.setString(3, vjsonchilds[j]);
					childps.addBatch();
				}
			}

			ps.executeBatch();
			childps.executeBatch();
			userps.executeUpdate();

			ut.commit();
		} catch (Exception e) {
			issucess = false;
			logger.error("", e);
			try {
				ut.rollback();
			} catch (Exception ex) {
				logger.error("", ex);
			}
		} finally {
			BeanUtil.closeResource(userps);
			BeanUtil.closeResource(ps, childps,con);
		}
		return issucess;
	}

	/**
	 * 传入的字符串生成DOCUMENT，并返回ROOT元素。
	 * 
	 * @param xml
	 * @return String result
	 */
	private Element getRoot(String xml) {
		SAXBuilder builder = new SAXBuilder();
		// 禁止DOCTYPE及外部实体，防止XXE
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builder.setExpandEntities(false);
		Document root;
		Element doc = null;
		try {
			root = builder.build(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			
			doc = root.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	public String getPinYin(String src)
	{
		return "";
	}

	/**
	 * Keeps one full-screen config row per user by deleting the existing row and inserting the new
	 * one in the same transaction.
	 */
	public void updateFullScreenConfig(String userid,String title, String userviews)
	{
		Connection con = null;
		PreparedStatement ps = null;
		UserTransaction ut = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			ut = new UserTransaction(con);
			ut.begin();
			
			sql = "delete from TD_TT_FULL_SCREEN_CONFIG where USERID=?";
			ps = con.prepareStatement(sql);
			ps.setString(1,userid);
			ps.executeUpdate();
			ps.close();
			sql = "insert into TD_TT_FULL_SCREEN_CONFIG(USERID,TITLE,USERVIEWS) values(?,?,?)";
			ps = con.prepareStatement(sql);
			ps.setString(1, userid);
			ps.setString(2, title);
			ps.setString(3, userviews);
			ps.executeUpdate();
			ut.commit();
		}
		catch(Exception e)
		{
			logger.error("", e);
			try
			{
				ut.rollback();
			}
			catch(Exception ex)
			{
				logger.error("", ex);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * Returns [userid, title, userviews] from the first matching row, or null when none exists or
	 * the query fails.
	 */
	public String[] getFullScreenConfigByUserid(String userid)
	{
		String[] configArrays = null;
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			sql = "select USERID,TITLE,USERVIEWS  from TD_TT_FULL_SCREEN_CONFIG where USERID=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, userid);
			rs = ps.executeQuery();
			if(rs.next())
			{
				configArrays = new String[3];
				configArrays[0] = rs.getString("USERID");
				configArrays[1] = rs.getString("TITLE");
				configArrays[2] = rs.getString("USERVIEWS");
			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return configArrays;
	}

	/**
	 * moids holds entries separated by "___", each in the form path__name. For
	 * "p1__Pump___p2__Fan" the result is a JSON array with one object per entry holding moname and
	 * its grade0 to grade4 alarm counts. An empty input returns null.
	 */
	public String getMosGradeNum(String moids) {
		if(moids.equals(""))
		{
			return null;
		}
		String[] mos = moids.split("___");
		JSONArray jsonarray = new JSONArray();
		for(int i=0;i<mos.length;i++)
		{
			JSONObject jo = getMogradeNum(mos[i]);
			if(jo!=null)
			{
				jsonarray.add(jo);
			}
		}
		return jsonarray.toString();
	}
	
	/**
	 * Fetches the alarms for the path before "__" and counts them per current grade, under the
	 * name after "__". Grades with no alarms stay at 0.
	 */
	private JSONObject getMogradeNum(String moidInfo)
	{
		if(moidInfo==null||moidInfo.equals(""))
		{
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("moname", moidInfo.split("__")[1]);
		
		JSONObject tempjson = new JSONObject();
		tempjson.accumulate("grade0", 0);
		tempjson.accumulate("grade1", 0);
		tempjson.accumulate("grade2", 0);
		tempjson.accumulate("grade3", 0);
		tempjson.accumulate("grade4", 0);
		AlarmFilterInfo filter = new AlarmFilterInfo();
        String[] paths = new String[1];
        paths[0] = moidInfo.split("__")[0];
        filter.setPaths(paths);
        filter.setIncludeFwdAlarm(0);
        filter.setLength(new Integer(Integer.MAX_VALUE));
        AlarmInfo[] alarmInfos = alarmManager.fecthAlarm(filter);
        if (alarmInfos != null) {
            for (int i = 0; i < alarmInfos.length; i++) {
                AlarmInfo info = alarmInfos[i];
                int grade = info.getCurrentGrade();
            	// The key is removed before accumulate because json-lib's accumulate on an
            	// existing key turns the value into an array instead of replacing it.
            	int gnum = tempjson.getInt("grade"+grade);
                gnum++;
                tempjson.remove("grade"+grade);
            	tempjson.accumulate("grade"+grade, gnum);
            }
        }
        json.put("grades", tempjson);
		return json;
	}
	
	/**
	 * Returns the JSON of child rows that contain "freelink". With a linkid, the pattern
	 * "%L1%freelink%" for linkid L1 also requires the id to appear before "freelink" in the text.
	 */
	public List GetSvgJsons(String viewid, String linkid)
	{
		List svgJsons = new ArrayList();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "";
		try
		{
			con = source.getConnection();
			if(!linkid.equals(""))
			{
				sql = "select json from td_tt_user_view_child t where t.viewid=? and t.json like ?";
			}
			else
			{
				sql = "select json from td_tt_user_view_child t where t.viewid=? and t.json like '%freelink%'";
			}
			ps = con.prepareStatement(sql);
			ps.setString(1, viewid);
			if(!linkid.equals(""))
			{
				ps.setString(2, "%" + linkid + "%freelink%");
			}
			rs = ps.executeQuery();
			while(rs.next())
			{
				svgJsons.add(rs.getString("json"));
			}
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			logger.error("", e);
		}
		finally
		{
			BeanUtil.closeResource(con);
		}
		return svgJsons;
	}
	
	public List getLinksSpeed(List jsonlist)
	{
		List valuelist = new ArrayList();
		for(int i=0;i<jsonlist.size();i++)
		{
			String svgitem = (String)jsonlist.get(i);
			JSONObject json = new JSONObject();
			json = JSONObject.fromObject(svgitem);
			String kpiinfo = json.getString("kpi");
			if(!kpiinfo.equals(""))
			{
				String[] kpiArgs = new String[1];
				kpiArgs[0] = kpiinfo.split("@@")[0] + ":" + kpiinfo.split("@@")[1];
				String[] kpivalues = getkpi(kpiArgs,0);
				json.put("kpi", kpivalues[0]);		
			}
			valuelist.add(json);
		}
		return valuelist;
	}
	
	/**
	 * Counts characters above code 256 as 5 units and all others as 1, then multiplies by 5. Two
	 * ASCII letters plus one such character give (3 + 4) * 5 = 35.
	 */
	public int textLen(String caption)
	{
		int len = caption.length();
		for(int i=0;i<caption.length();i++)
		{
			caption.charAt(i);
			if(caption.charAt(i)>256)
			{
				len = len + 4;
			}
		}
		return len*5;
	}
	
}
