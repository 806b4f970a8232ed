/*
 * Stores approval privileges in SWP_ADT_PRIVILEGE and answers role questions for each apply type.
 * The role questions use an in-memory map that is built from SWP_ADT_ROLE. init must run after
 * setDataSource and setApplyStaffManager, because it fills roleMap, and getUserRole, userIsRole
 * and getUsersByRole then read only that map. The agent methods ask the staff manager who an agent
 * stands in for, then run the per-user role checks for each of those people. Role members are kept
 * as comma-separated user ids and are matched by exact, untrimmed string equality.
 */
package com.ralsarex.toptea.swp.apply.mgr;

import com.ralsarex.toptea.swp.apply.ApplyPrivilege;
import com.ralsarex.toptea.swp.apply.staff.ApplyStaffManager;
import com.ralsarex.toptea.swp.apply.staff.Department;
import com.ralsarex.toptea.swp.apply.staff.Person;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * 申请权限类的实现
 *
 */
public class ApplyPrivilegeManagerImpl implements ApplyPrivilegeManager {
	
	private Category logger = Category
						.getInstance(ApplyPrivilegeManager.class);
	private ApplyStaffManager applyStaffManager;
	private DataSource dataSource = null;
	/**
	 * Maps apply type to a Map of role name to the USERS string; rows (T,auditor,"a,b") and
	 * (T,mgr,"c") give {T={auditor="a,b", mgr="c"}}, and a later row with the same type and role
	 * replaces the earlier one.
	 */
	private Map roleMap = new HashMap();
	private static final String ROOT = "root";
	
	public void init() {
		// Clearing first means that types and roles deleted from the table disappear from the
		// cache on reload.
		roleMap.clear();
		getAllRole();
	}

	/**
	 * Replaces the privilege for one (type, action, status, role) key by deleting old rows and
	 * inserting one, in a single transaction, and reports success or failure as a message instead
	 * of throwing.
	 */
	public String saveApplyPrivilege(String type,int action,int status,String role,String privilege) {
		
        Connection conn = null;
        PreparedStatement ps = null;
        String msg = "权限保存成功";
        try {
        		conn = dataSource.getConnection();
        		// With auto-commit off, the delete and insert commit together, so a failed insert
        		// cannot leave the key with no row.
        		conn.setAutoCommit(false);
        		//删除已存在的
                String sql = "DELETE FROM SWP_ADT_PRIVILEGE WHERE TYPE=? AND ACTION=? AND STATUS=? AND ROLE =?";
                ps = conn.prepareStatement(sql);
                ps.setString(1,type);
                ps.setInt(2,action);
                ps.setInt(3,status);
                ps.setString(4,role);
                ps.executeUpdate();
                // Closed here because ps is reassigned next, and the finally block only closes the
                // insert statement.
                ps.close();
                //插入新的
                sql = "INSERT INTO SWP_ADT_PRIVILEGE(TYPE,ACTION,STATUS,ROLE,PRIVILEGE) VALUES(?,?,?,?,?)";
                ps = conn.prepareStatement(sql);
                ps.setString(1,type);
                ps.setInt(2,action);
                ps.setInt(3,status);
                ps.setString(4,role);
                ps.setString(5,privilege);
                ps.executeUpdate();
                conn.commit();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            msg = "数据库操作失败";
            if (conn != null) {
                try {
                    // Rolling back restores any rows the delete removed.
                    conn.rollback();
                } catch (SQLException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        } finally {
            if (conn != null) {
                try {
                    // The connection's auto-commit is put back before it is closed, so the next
                    // user of the connection does not inherit manual commit mode.
                    conn.setAutoCommit(true);
                } catch (SQLException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
            BeanUtil.closeResource(ps, conn);
        }
		return msg;
	}
	
	/**
	 * The key fields are always copied from the arguments, and privilege is set only from the
	 * first matching row. A missing row and a SQL error both return an object without a privilege.
	 */
	public ApplyPrivilege getApplyPrivilege(String type,int action,int status,String role) {
        // 连接对象
        Connection conn = null;
        // 语句对象
        PreparedStatement ps = null;
        // 结果对象
        ResultSet rs = null;

        // SQL 语句
        String sql = "SELECT * FROM SWP_ADT_PRIVILEGE WHERE TYPE=? AND ACTION=? AND STATUS=? AND ROLE =?";
        ApplyPrivilege applyPlg = new ApplyPrivilege();
        applyPlg.setApplyType(type);
        applyPlg.setApplyAction(action);
        applyPlg.setApplyStatus(status);
        applyPlg.setRole(role);
        try {
        		conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1,type);
            ps.setInt(2,action);
            ps.setInt(3,status);
            ps.setString(4,role);
            rs = ps.executeQuery();
            if(rs.next()){
            	applyPlg.setPrivilege(rs.getString("PRIVILEGE"));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return applyPlg;
        } finally {
            BeanUtil.closeResource(rs, ps, conn);
        }
		return applyPlg;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Groups every role row by TYPE into roleMap; on a SQL error the rows already read stay in the
	 * map and the error is only logged.
	 */
	private void getAllRole(){
		// 连接对象
        Connection conn = null;
        // 语句对象
        PreparedStatement ps = null;
        // 结果对象
        ResultSet rs = null;

        // SQL 语句
        String sql = "SELECT * FROM SWP_ADT_ROLE";
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            Map map = null;
            String users = null;
            while (rs.next()) {
            	 users = rs.getString("USERS");
            	 if(roleMap.get(rs.getString("TYPE")) == null){
            		 map = new HashMap();
            		 map.put(rs.getString("ROLE"),users);
            		 roleMap.put(rs.getString("TYPE"),map);
            	 }else{
            		 map = (Map)roleMap.get(rs.getString("TYPE"));
            		 map.put(rs.getString("ROLE"),users);
            	 }
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            BeanUtil.closeResource(rs, ps, conn);
        }
	}
	
	/**
	 * Returns null for a null or empty argument and only "root" for the root user; anyone else
	 * gets "proposer" plus every role of the type whose list holds them, e.g. {auditor="a,b"} and
	 * user "b" give ["proposer","auditor"], and user "z" gives ["proposer"].
	 */
	public String[] getUserRole(String applyType,String user){
		if(applyType==null || applyType.length()==0 || user == null || user.length()==0){
			return null;
		}
		if(user.equals(ROOT)){
			return new String[]{ROOT};
		}
		String[] def = new String[]{"proposer"};
		Map map = (Map)roleMap.get(applyType);
		if(map!=null && map.size()!=0){
			List list = new ArrayList();
			list.add("proposer");
			Iterator iter = map.keySet().iterator();
			String role = null,users=null;
			while(iter.hasNext()){
				role = (String)iter.next();
				users = (String)map.get(role);
				if(users!=null && users.length()!=0){
					String[] usera = users.split(",");
					for(int i=0;i<usera.length;i++){
						if(usera[i].equals(user)){
							list.add(role);
							// Stops at the first match, so each role is added at most once even if
							// the id is listed twice.
							break;
						}
					}
	            	 
				}
			}
			String[] str = new String[list.size()];
			list.toArray(str);
			return str;
		} else {
			return def;
		}
	}
	
	/**
	 * root matches only when both role and user are root, proposer matches any non-root user, and
	 * deptmgr matches a person whose position is 1; every other case, including deptmgr with
	 * another position, falls through to the role-map lookup.
	 */
	public boolean userIsRole(String applyType,String user,String role){
		if(applyType==null || applyType.length()==0 || user == null || user.length()==0 || role == null || role.length()==0){
			return false;
		}
		if(ROOT.equals(role)&&ROOT.equals(user)){
			return true;
		} else if("proposer".equals(role)&&!ROOT.equals(user)) {
			return true;
		} else if("deptmgr".equals(role)){
			Person p = this.applyStaffManager.getPersonById(user);
			if(p!=null && p.getPosition() == 1){
				return true;
			}
		}
		Map map = (Map)roleMap.get(applyType);
		if(map!=null && map.size()!=0){
			String users = (String)map.get(role);
			if(users!=null && users.length()!=0){
				String[] usera = users.split(",");
				for(int i=0;i<usera.length;i++){
					if(usera[i].equals(user)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * For deptmgr, applyType is ignored and managers of all departments are gathered in a set, so
	 * each is listed once under the set's equality; other roles return getPersonById's result for
	 * each listed id, in list order, and null when nothing is found.
	 */
	public Person[] getUsersByRole(String applyType,String role){
		if(role==null || role.length()==0){
			return null;
		}
		if("deptmgr".equals(role)){
			Department[] dept = this.applyStaffManager.getAllDepartment();
			if(dept==null || dept.length==0){
				return null;
			} 
			Set set = new HashSet();
			for(int i=0;i<dept.length;i++){
				if(dept[i]==null){
					continue;
				}
				List managers = dept[i].getManagers();
				if(managers!=null){
					for(int j=0;j<managers.size();j++){
						if(managers.get(j)!=null){
						set.add(managers.get(j));
						}
					}
				}
			}
			if(set.size()>0){
				Person[] ps = new Person[set.size()];
				set.toArray(ps);
				return ps;
			}
		} else {
			Map map = (Map)roleMap.get(applyType);
			if(map!=null && map.size()!=0){
				String users = (String)map.get(role);
				
				if(users!=null && users.length()>0){
					String[] userArray = users.split(",");
					Person[] person = new Person[userArray.length];
					for(int i=0;i<userArray.length;i++){
						person[i] = this.applyStaffManager.getPersonById(userArray[i]);
					}
					return person;
				}
			}
		}
		return null;
	}
	
	
	public String [] getAgentRole(String applyType,String agent){
		// Unions the roles of every person the agent represents; returns null when the agent
		// represents no one.
		Person[] ps = this.applyStaffManager.getStaffByAgent(agent);
		if(ps==null || ps.length==0){
			return null;
		}
		Set set = new HashSet();
		for (int i = 0; i < ps.length; i++) {
			Person p = ps[i];
			String[] role = this.getUserRole(applyType, p.getId());
			for(int j=0;j<role.length;j++){
				set.add(role[j]);
			}
		}
		if(set.size()>0){
			String[] newRole = new String[set.size()];
			set.toArray(newRole);
			return newRole;
		}
		return null;
	}
	
	public boolean agentIsRole(String applyType,String agent, String role){
		// True as soon as any represented person passes userIsRole for the role.
		Person[] ps = this.applyStaffManager.getStaffByAgent(agent);
		if(ps==null || ps.length==0){
			return false;
		}
		for (int i = 0; i < ps.length; i++) {
			Person p = ps[i];
			if(this.userIsRole(applyType, p.getId(), role)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 得到代理人可代理审核的某种角色的所有用户
	 * @param applyType
	 * @param agent
	 * @param role
	 * @return
	 */
	public Person [] getAgentTargetUsersByRole(String applyType,String agent, String role){
		// Intersects the agent's represented people with the role holders, in role-holder order,
		// and returns the agent-side Person objects.
		Person[] ps = this.applyStaffManager.getStaffByAgent(agent);
		if(ps==null || ps.length==0){
			return null;
		}
		Person[] users = this.getUsersByRole(applyType, role);
		if(users==null || users.length==0){
			return null;
		}
		List newlist = new ArrayList();
		for (int i = 0; i < users.length; i++) {
			for (int j = 0; j < ps.length; j++) {
				Person p = ps[j];
				// Compared by id because the two arrays come from separate lookups.
				if(p!=null && users[i]!=null && p.getId().equals(users[i].getId())){
					newlist.add(p);
					break;
				}
			}
		}
		if(newlist.size()>0){
			Person[] persons = new Person[newlist.size()];
			newlist.toArray(persons);
			return persons;
		}
		return null;
	}

	public void setApplyStaffManager(ApplyStaffManager applyStaffManager) {
		this.applyStaffManager = applyStaffManager;
	}

}
