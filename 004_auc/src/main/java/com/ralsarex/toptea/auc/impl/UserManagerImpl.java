/*
 * Answers user, organization and login questions by delegating to the OrganizationDomain beans
 * registered in the Context. The domains are searched in enumeration order, and the first domain
 * that holds a user wins. User listing and organization creation go only to the injected default
 * domain. When the domain accepts the password, login stores the user in the Context under
 * Context.USER, which SecurityManagerImpl.check(domainName, path, op) later reads. Per-user
 * profile maps are read from and written to the TF_TT_PROFILE table through the injected
 * DataSource and are cached in memory.
 */
package com.ralsarex.toptea.auc.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.Group;
import com.ralsarex.toptea.auc.Organization;
import com.ralsarex.toptea.auc.OrganizationDomain;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.swing.tree.TreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserManagerImpl implements UserManager {
	private static Log logger = LogFactory.getLog(UserManagerImpl.class);
	/**
	 * Target of getUserList and createOrganization; it must be injected before they are called,
	 * since neither checks for null.
	 */
	private OrganizationDomain defaultOrganizationDomain = null;
	public void setDefaultOrganizationDomain(
			OrganizationDomain defaultOrganizationDomain) {
		this.defaultOrganizationDomain = defaultOrganizationDomain;
	}
	
	public OrganizationDomain getDefaultOrganizationDomain() {
		return defaultOrganizationDomain;
	}
	
	/**
	 * Static, so the domain array built on the first getOrganizationDomains call is shared by
	 * every instance and never rebuilt; domains added to the Context later are not seen.
	 */
	private static OrganizationDomain[] organizationList = null;
	private OrganizationTreeModel orgTree = null;
	
	/**
	 * Connection source used only by getProfile and setProfile.
	 */
	private DataSource source;
	
	public void setSource(DataSource source) {
		this.source = source;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.ralsarex.toptea.auc.UserManager#getOrganizationDomains()
	 */
	public synchronized OrganizationDomain[] getOrganizationDomains() {
		if (organizationList == null) {
			ArrayList al = new ArrayList();
			Enumeration e = Context.getContext().getAttributeNames(OrganizationDomain.class);
			while (e.hasMoreElements()) {
				OrganizationDomain d = (OrganizationDomain) Context.getContext().getAttribute((String)e.nextElement());
				al.add(d);
			}
			organizationList = new OrganizationDomain[al.size()];
			al.toArray(organizationList);
		}
		return organizationList;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.ralsarex.toptea.auc.UserManager#getOrganizationTreeModel()
	 */
	public synchronized TreeModel getOrganizationTreeModel() {
		// A new tree model is built on every call; orgTree only holds the most recent one.
		orgTree = new OrganizationTreeModel(getOrganizationDomains());
		return orgTree;
	}
	
	/**
	 * 添加机构
	 * @param orgname 机构名称
	 */
	public Organization createOrganization(String orgname) {
		Organization o =defaultOrganizationDomain.createOrganization(orgname);
		BusinessLogger logManager = (BusinessLogger) Context.getContext().getAttribute("businessLogger");
		logManager.log("auc",o.getId(),"创建组织["+orgname+"]");
		return o;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.ralsarex.toptea.auc.UserManager#getParentOrganization(com.ralsarex.toptea.auc.Group)
	 */
	public Organization getParentOrganization(Group group) {
		return null;
	}
	
	/**
	 * 获得所有域内的所有机构
	 * @return Organization[] 机构数据
	 */
	public Organization[] getAllOrganizations(){
		OrganizationDomain[] domains = getOrganizationDomains();
		Organization[] orgs=null;
		int c = 0;
		ArrayList al = new ArrayList();
		for(int i=0;i<domains.length;i++)
		{
			// Organizations of all domains are concatenated in domain order; c ends equal to the
			// list size, so toArray fills orgs exactly.
			int le = domains[i].getOrganizations().length;
			c += le;
			for(int j=0;j<le;j++){
				al.add(domains[i].getOrganizations()[j]);
			}
		}
		orgs = new Organization[c];
		al.toArray(orgs);
		return orgs;
	}
	
	/**
	 * 根据机构id获得机构
	 * @param id 机构id
	 * @return Organization 机构
	 */
	public Organization getOrganizationById(String id){
		// Builds a fresh tree model on each lookup and scans it linearly; a null id throws
		// NullPointerException.
		OrganizationTreeModel tm = (OrganizationTreeModel) getOrganizationTreeModel();
		Organization[] og = tm.getOrganizations();
		
		for(int i=0;i<og.length;i++)
		{
			if (id.equals(og[i].getId())) return og[i];
		}
		return null;
	}
	
	/**
	 * 通过当前菜单树节点的路径找到当前的公司层次。
	 * @param path 菜单树路径 /1/8/17/219/35255/43491
	 */
	public Organization getOrganizationByPath(String path){
		String[] gs = null;
		if (path==null||"".equals(path)) return null;
		// A leading '/' makes the first element empty, so "/1/8/17" gives ["", "1", "8", "17"] and
		// "1" is looked up, and "/1" alone still finds "1". "1/8" would look up "8", and "/"
		// splits to nothing and returns null.
		gs = path.split("/");
		if (gs!=null&&gs.length>1){
			return getOrganizationById(gs[1]);
        }
		return null;
	}
	
	public User[] getUserList() {
		// Returns null, not an empty array, when the default domain has no list; the sort needs
		// User to be Comparable, otherwise Arrays.sort throws ClassCastException.
		List userList = defaultOrganizationDomain.getUserList();
		User[] users = null;
		if (userList != null) {
			users =new User[userList.size()];
			userList.toArray(users);
			Arrays.sort(users);
		}
		return users;
	}
	
	/**
	 *  获取指定范围的列表。
	 * @param from
	 * @param to
	 * @return 指定范围的User[]。超过范围的返回到结束范围。如果from > to 抛出异常
	 */
	public User[] getUserList(int from, int to) {
		List userList = defaultOrganizationDomain.getUserList();
		User[] users = null;
		if(userList != null) {
			// The from > to check runs on the caller's values before any clamping, and unlike
			// getUserList() the slice is taken from the unsorted list.
			if(from < 0 || from > to) 
				throw new IllegalArgumentException("参数错误");
			// to is clamped to the list size and from to the clamped to. With 10 users, (5, 20)
			// returns 5 users while (12, 20) returns none.
			if(to > userList.size()) to = userList.size();
			if(from > to) from = to;
			List subUserList = userList.subList(from, to);
			users = new User[subUserList.size()];
			subUserList.toArray(users);
		}
		return users;
	}
	
	
	/**
	 * 根据用户ID获取用户信息
	 * @param userId
	 * @return
	 */
	public User getUser(String userId){
		OrganizationDomain[] orlist = getOrganizationDomains();
		for(int i = 0 ; i < orlist.length ; i++){
			User us = orlist[i].getUser(userId);
			if(us != null){
				return us;
			}
		}
		logger.debug("用户找不到:"+userId);
		return null;
	}
	
	/**
	 * 根据用户ID获取组织机构
	 * 返回某用户所属的Organization
	 * @param userId
	 * @return
	 */
	public Organization getOrganizationByUser(String userId){
		// Only domains that contain the user are searched, and the first organization whose exist
		// accepts the user is returned. Any exception is printed and swallowed, which gives null.
		OrganizationDomain[] orlist = getOrganizationDomains();
		try{
			for (int i = 0; i < orlist.length; i++) {
				User us = orlist[i].getUser(userId);
				if (us != null) {
					Organization[] orgs = orlist[i].getOrganizations();
					for (int k = 0; k < orgs.length; k++) {
						if (orgs[k].exist(us))
							return orgs[k];
					}
	
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		logger.debug("用户组织找不到:"+userId);

		return null;
		
	}
	
	/**
	 * 前台应用中，检查上一级组织
	 * 
	 */
	public Group[] getParentGroups(String userId){
		// Only the first domain containing the user is used, and the array holds one getParent
		// result per organization of that domain. Null is returned when no domain knows the user.
		OrganizationDomain[] orlist = getOrganizationDomains();
		
		List al = new ArrayList();
		for(int i = 0 ; i < orlist.length ; i++){
			User us = orlist[i].getUser(userId);
			if(us!=null){
				Organization[]  orgs = orlist[i].getOrganizations();
				for (int j = 0;j <orgs.length; j++){
					al.add(orgs[j].getParent(us));
				}
				Group[] gr = new Group[al.size()];
				al.toArray(gr);
				return gr;
			}
		}
		return null;
	}
	
	
	/* 
	 * (non-Javadoc)
	 * @see com.ralsarex.toptea.auc.UserManager#login(java.lang.String, java.lang.String)
	 */
	public String login(String userId , String passwd){
		OrganizationDomain[] orlist = getOrganizationDomains();
		
		for(int i = 0 ; i < orlist.length ; i++){
			if(orlist[i].getUser(userId) != null){
				User user = orlist[i].getUser(userId);
				// A null result from the domain means success, and only then is the user put in
				// the Context. The attempt is logged either way, and any other string is passed
				// back unchanged.
				String r = orlist[i].login(userId,passwd);
				if (r == null) {
					Context.getContext().setAttribute(Context.USER, user);
				}
				BusinessLogger logManager = (BusinessLogger) Context.getContext().getAttribute("businessLogger");
				logManager.log("auc",userId,"用户登陆:"+userId);
				return r;
			}
		}
		logger.debug("登陆用户找不到:"+userId);
		return "用户不存在";
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.ralsarex.toptea.auc.UserManager#changePassword(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String changePassword(String userId,String oldPasswd,String newPasswd){
		OrganizationDomain[] orlist = getOrganizationDomains();
		
		// Logged before the user is searched, so attempts for unknown users are logged too.
		BusinessLogger logManager = (BusinessLogger) Context.getContext().getAttribute("businessLogger");
		logManager.log("auc",userId,"改用户密码,用户id:"+userId);
		
		for(int i = 0 ; i < orlist.length ; i++){
			if(orlist[i].getUser(userId) != null){
				return orlist[i].changePassword(userId,oldPasswd,newPasswd);
			}
		}
		logger.debug("用户找不到:"+userId);
		return "用户不存在";
	}
	
	//profiles Map<userId, Map<String, String> >
	private Map profiles = Collections.synchronizedMap(new HashMap());
	/**
	 * 获得pofile Map中的字符属性Map,key为String，value为String.
	 * @see com.ralsarex.toptea.auc.UserManager#getProfile(java.lang.String)
	 */
	public Map getProfile(String userId) {
		
		// The check and the load are not under one lock, so two threads may both query for the
		// same user, and the later put replaces the earlier map. A user with no rows caches an
		// empty map. The cached map is unmodifiable, so callers cannot alter it.
		Map profile = (Map) profiles.get(userId);
		if(profile == null) {
			profile = new HashMap();
			Connection con  = null;
			PreparedStatement statement = null;
			
			try {
				//source为系统数据源.
				con = source.getConnection();					

				statement = con.prepareStatement(
				"select name, value from TF_TT_PROFILE  where user_id=?");
				statement.setFetchSize(256);
				statement.setString(1, userId);
				//查询当前用户的所有Profile属性.
				ResultSet rs = statement.executeQuery();
				while(rs.next()) {
					//放入此Map中.
					profile.put(rs.getString(1), rs.getString(2));
					
				}
				profile = Collections.unmodifiableMap(profile);
				
				// Cached only after every row is read, so a failing query leaves no partial entry.
				// The SQLException is rethrown as BaseException once finally has closed the
				// statement and connection.
				profiles.put(userId, profile);			
				
			} catch(SQLException e) {
				throw new BaseException(e);
			} finally {
				//关闭对应的数据库资源，包括statement和Connection
				BeanUtil.closeResource(statement,con);			
			}			
		}
		return profile;
	}
	
	/**
	 * 改变数据库中保存的对应userId的profile
	 * @see com.ralsarex.toptea.auc.UserManager#setProfile(java.lang.String, java.util.Map)
	 */
	public void setProfile(String userId, Map profile) {
		//删除该用户的全部profile
		//重新建立profile.
		Connection con = null;
		PreparedStatement ps = null;
		boolean autoCommit = true;
		try {
			con = source.getConnection();				
			autoCommit = con.getAutoCommit();
			// Auto-commit is turned off so the delete and the batch of inserts commit together;
			// the caller's original setting is restored in finally before the connection is
			// closed.
			con.setAutoCommit(false);
			ps = con.prepareStatement("delete from TF_TT_PROFILE where USER_ID=?");	
			ps.setString(1, userId);
			ps.executeUpdate();
			ps.close();
			ps = null;
			
			ps = con.prepareStatement("insert into TF_TT_PROFILE (USER_ID, NAME, VALUE) values (?, ?, ?)");						
			// Keys and values must be Strings, or a ClassCastException rolls the delete back. A
			// null profile map fails here the same way, after the delete, and is also rolled back.
			Iterator it = profile.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				ps.setString(1, userId);
				ps.setString(2, (String)e.getKey());
				ps.setString(3, (String)e.getValue());
				ps.addBatch();
			}
			ps.executeBatch();
			con.commit();

			// The cache gets a copy only after commit, so later changes to the caller's map do not
			// reach it, and a failed write leaves the old cached profile in place.
			profiles.put(userId, Collections.unmodifiableMap(new HashMap(profile)));
			
		} catch (Exception e) {
			// Rollback errors are ignored so that the original exception is the one rethrown as
			// BaseException.
			if(con != null) try { con.rollback(); } catch(SQLException ex) { }
			throw new BaseException(e);
		} finally {
			if(con != null) try { con.setAutoCommit(autoCommit); } catch(SQLException ex) { }
			BeanUtil.closeResource(ps, con);
		}				

	}
	
	/**
	 * 默认不设置密码过期。
	 */
	private int expirySetting = 0; 

	/**
	 * 设置过期限制。
	 * @param sbs
	 */
	public void setExpirySetting(int sbs) {
		this.expirySetting = sbs;
	}
	
	public int getExpirySetting() {
		return expirySetting;
	}
}
