/*
 * Loads every department, staff and agent row from three tables into in-memory maps, then answers
 * all lookups from those maps without touching the database again. generateDeptTree links each
 * department to its parent and children, puts each person on their department's staff list, and
 * also on its managers list when POSITION is 1, and groups agent rows per agent user. Most queries
 * come as a pair: a List, Set or Map variant and an array variant that turns an empty result into
 * null. The agent queries start from the agent's own record and then apply that agent's rows in
 * list order, so an exclude row removes only what earlier rows added. init must run before any
 * lookup; until then every map is empty.
 */
package com.ralsarex.toptea.swp.apply.staff;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Category;

public class ApplyStaffManagerImpl implements ApplyStaffManager {
	//日志操作对象
	private Category logger = Category.getInstance(ApplyStaffManager.class); 
	
	/**
	 * Must be set before init. If it is null, generateDeptTree catches and logs the resulting
	 * exception, and the maps stay empty.
	 */
	private DataSource dataSource = null;
	
	//部门映射
	private Map deptMap = new HashMap();
	
	//代理映射
	private Map agentMap = new HashMap();
	
	//用户映射
	private Map personMap = new HashMap();
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Reads only the current row, so the caller must already have called next(). POSITION 1 marks
	 * a manager and 0 ordinary staff.
	 */
	private Person getPersonByRs(ResultSet rs) throws Exception {
		if(rs == null) {
			return null;
		}
		Person p = new Person();
		p.setId(rs.getString("ID"));
		p.setName(rs.getString("NAME"));
		p.setDept(rs.getString("DEPT"));
		p.setPosition(rs.getInt("POSITION"));
		
		return p;
	}
	
	/**
	 * TYPE becomes the target type, which the agent queries compare against the Agent constants.
	 */
	private Agent getAgentByRs(ResultSet rs) throws Exception {
		if(rs == null) {
			return null;
		}
		Agent agent = new Agent();
		agent.setUser(rs.getString("AGENT"));
		agent.setTarget(rs.getString("TARGET"));
		agent.setTatgetType(rs.getInt("TYPE"));
		
		return agent;
	}
	
	
	/**
	 * 获取该员工所属部门
	 */
	public Department getUserDepartment(String user) {
		Person p = (Person)personMap.get(user);
		// A person whose DEPT is not a key of deptMap also gives null.
		if(p != null) {
			return (Department)deptMap.get(p.getDept());
		}
		
		return null;
	}
	
	
	/**
	 * 获取该部门的所有部门经理
	 */
	@Override
	public List list_getDepartmentManagersByDept(String deptId) {
		Department dept = (Department)deptMap.get(deptId);
		if(dept != null) {
			// Returns the department's own managers list, so changing it changes the cached tree.
			return dept.getManagers();
		}
		return null;
	}
	
	
	/**
	 * 获取该部门的所有部门经理
	 */
	@Override
	public Person[] getDepartmentManagersByDept(String deptId) {
		List list = list_getDepartmentManagersByDept(deptId);
		Person[] person = null;
		// An empty list gives null, not a zero-length array, so callers must check for null.
		if(list!=null&&list.size()>0){
			person = new Person[list.size()];
			list.toArray(person);
		}
		return person;
	}
	
	
	/**
	 * 获取该员工部门的所有部门经理
	 */
	@Override
	public List list_getDepartmentManagersByUser(String user) {
		Department dept = getUserDepartment(user);
		if(dept != null) {
			return dept.getManagers();
		}
		return null;
	}
	
	
	/**
	 * 获取该员工部门的所有部门经理
	 */
	@Override
	public Person[] getDepartmentManagersByUser(String user) {
		List list =  list_getDepartmentManagersByUser(user);
		Person[] person = null;
		if(list!=null&&list.size()>0){
			person = new Person[list.size()];
			list.toArray(person);
		}
		return person;
	}
	
	
	/**
	 * 获取该部门的所有同事
	 */
	@Override
	public List list_getDepartmentStaffByDept(String deptId, boolean hasManager) {
		Department dept = (Department)deptMap.get(deptId);
		if(dept == null) {
			return null;
		}
		List staff = dept.getStaff();
		List newlist = new ArrayList();
		if(staff != null) {
			for(int i=0; i<staff.size(); i++) {
				Person p = (Person)staff.get(i);
				// Only positions 0 and 1 can pass. For staff positions [0, 1, 2] with hasManager
				// false, only the 0 is kept; with true, 0 and 1 are kept.
				if((1==p.getPosition()&&hasManager)||p.getPosition() == 0) {
					newlist.add(p);
				}
			}
			// No match gives an empty list, while an unknown department id gives null.
			return newlist;
		}
		return newlist;
	}	
	
	
	/**
	 * 获取该部门的所有同事
	 */
	@Override
	public Person[] getDepartmentStaffByDept(String deptId, boolean hasManager) {
		List list =  list_getDepartmentStaffByDept(deptId, hasManager);
		Person[] person = null;
		if(list!=null&&list.size()>0){
			person = new Person[list.size()];
			list.toArray(person);
		}
		return person;
	}
	
	
	/**
	 * 获取该员工部门的所有同事
	 */
	@Override
	public List list_getDepartmentStaffByUser(String user, boolean hasManager) {
		Person p = (Person)personMap.get(user);
		if(p == null) {
			return null;
		}
		return list_getDepartmentStaffByDept(p.getDept(),hasManager);
	}
	
	
	/**
	 * 获取该员工部门的所有同事
	 */
	@Override
	public Person[] getDepartmentStaffByUser(String user, boolean hasManager) {
		List list =  list_getDepartmentStaffByUser(user, hasManager);
		Person[] person = null;
		if(list!=null&&list.size()>0){
			person = new Person[list.size()];
			list.toArray(person);
		}
		return person;
	}
	
	
	/**
	 * 获取该员工所属部门的名称
	 */
	@Override
	public String getUserDepartmentName(String user) {
		Department dept = getUserDepartment(user);
		if(dept == null) {
			// Unknown users and departments give "" rather than null.
			return "";
		}
		return dept.getName();
	}
	
	
	/**
	 * 获取该员工部门结构
	 */
	@Override
	public String getUserDepartmentPath(String user) {
		Person p = (Person)personMap.get(user);
		if(p == null) {
			return "";
		}
		return getDepartmentPath(p.getDept());
	}
	
	
	/**
	 * 部门ID名称转换
	 * @param deptid
	 * @return
	 */
	@Override
	public String getDepartmentName(String deptid) {
		Department dept = (Department)deptMap.get(deptid);
		if(dept!=null) {
			return dept.getName();
		}
		return "";
	}
	
	
	@Override
	public String getDepartmentPath(String deptid) {
		// For root "A", child "B" and grandchild "C", looking up C returns "A/B/C".
		Department dept = (Department)deptMap.get(deptid);
		if (dept == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		getDepartmentPath(dept, buf);
		return buf.toString();
	}
	
	
	/**
	 * Recurses to the root first, so names are appended from root down. The recursion ends only at
	 * a department with no parent.
	 */
	private void getDepartmentPath(Department dept, StringBuffer buf){
		if (dept.getParent() == null) {
			buf.append(dept.getName());
		} else {
			getDepartmentPath(dept.getParent(), buf);
			buf.append("/" + dept.getName());
		}
	}
	
	
	private void generateDeptTree(){
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = this.dataSource.getConnection();
			
			String sql = "SELECT * FROM SWP_ADT_DEPARTMENT";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String id = rs.getString("ID");
				String parentId = rs.getString("PARENTID");
				String name = rs.getString("NAME");
				Department dept = null;
				// Reuses a placeholder made earlier as some child's parent, so the child links
				// already attached to it are kept.
				if(deptMap.get(id) == null) {
					dept = new Department();
					dept.setId(id);
					deptMap.put(id, dept);
				} else {
					dept = (Department)deptMap.get(id);
				}
				
				dept.setName(name);
				// 上级不为空时
				if (parentId != null && parentId.length() != 0) {
					Department pdept = null;
					// When a child row comes before its parent's row, the parent is created here
					// with only its id. Its own row fills in the name later. If that row
					// never comes, the name stays null.
					if(deptMap.get(parentId) == null) {
						pdept = new Department();
						pdept.setId(parentId);
						deptMap.put(parentId, pdept);
					} else {
						pdept = (Department)deptMap.get(parentId);
					}
					pdept.addChild(dept);
					dept.setParent(pdept);
				}
			}
			// Closed here because ps and rs are reassigned; finally closes only the last pair.
			rs.close();
			ps.close();
			
			sql = "SELECT * FROM SWP_ADT_STAFF";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Staff rows are read after the whole tree is built, so the department lookup can
				// succeed. A person whose DEPT is unknown stays in personMap but belongs to no
				// department.
				Person p = this.getPersonByRs(rs);
				personMap.put(p.getId(), p);
				Department d = (Department)deptMap.get(p.getDept());
				if(d != null) {
					d.addStaff(p);
					// A manager is in both the staff and managers lists.
					if(1 == p.getPosition()) {
						d.addManager(p);
					}
				}
			}
			rs.close();
			ps.close();
			
			// TYPE DESC fixes the order in which each agent's rows are applied later, and
			// therefore which rows an exclude row comes after.
			sql = "SELECT * FROM SWP_ADT_AGENT ORDER BY TYPE DESC";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				Agent agent = this.getAgentByRs(rs);
				List list = (List)agentMap.get(agent.getUser());
				if(list == null) {
					list = new ArrayList();
					agentMap.put(agent.getUser(), list);
				}
				list.add(agent);
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	
	/**
	 * 获取邀请我的用户
	 */
	@Override
	public Set set_getStaffByAgent(String agent) {
		// Null or empty input gives null; an unknown agent gives a possibly empty set.
		if(agent == null||agent.length()==0) {
			return null;
		}
		List targets = (List)agentMap.get(agent);
		// Persons reached through several rows are collapsed according to Person's equals and
		// hashCode.
		Set set = new java.util.HashSet();
		Person p = (Person)personMap.get(agent);
		if(p != null) {
			set.add(p);
		}
		if(targets == null || targets.size() <= 0) {
			return set;
		}
		
		for(int i=0; i<targets.size(); i++) {
			Agent a = (Agent)targets.get(i);
			
			if(a == null) {
				continue;
			}
			
			if(a.getTatgetType() == Agent.TARGET_PERSON) {
				p = (Person)personMap.get(a.getTarget());
				if(p != null) {
					set.add(p);
				}
			} 
			
			
			if(Agent.TARGET_DEPT == a.getTatgetType()) {
				// With true, both managers and ordinary staff of the department are added.
				List staff = this.list_getDepartmentStaffByDept(a.getTarget(), true);
				if(staff!=null&&staff.size()>0)
					set.addAll(staff);
			}
			
			// Removes the person only if earlier rows added them; a later add row puts them back.
			if(Agent.TARGET_EXCLUDE == a.getTatgetType()) {
				p = (Person)personMap.get(a.getTarget());
				if(p != null && set.contains(p)) {
					set.remove(p);
				}
			}
		}
		
		return set;
	}
	
	
	/**
	 * 获取邀请我的用户
	 */
	@Override
	public Person[] getStaffByAgent(String agent) {
		Set set = set_getStaffByAgent(agent);
		Person[] person = null;
		// An empty set is returned as null.
		if(set!=null&&set.size()>0){
			person = new Person[set.size()];
			set.toArray(person);
		}
		return person;
	}
	
	
	/**
	 * 根据部门ID获得部门信息
	 * @param id
	 * @return
	 */
	@Override
	public Department getDepartmentById(String id) {
		return (Department)deptMap.get(id);
	}
	
	
	/**
	 * 根据一个人员ID获得人员信息
	 * @param id
	 * @return
	 */
	@Override
	public Person getPersonById(String id) {
		return (Person)personMap.get(id);
	}
	
	
	/**
	 * 初始化
	 */
	@Override
	public void init(){
		deptMap.clear();
		personMap.clear();
		agentMap.clear();
		this.generateDeptTree();
	}

	
	/**
	 * 获取该员工的所有委托人
	 */
	@Override
	public Agent[] getAgentTarget(String agent) {
		List list = (List)agentMap.get(agent);
		List newList = new ArrayList();
		// A known agent gets a synthetic self row first, so the result starts with the agent
		// itself.
		if(this.getPersonById(agent)!=null){
			Agent self = new Agent();
			self.setUser(agent);
			self.setTarget(agent);
			self.setTatgetType(Agent.TARGET_PERSON);
			newList.add(self);
		}
		if(list!=null&&list.size()>0){
			newList.addAll(list);
		}
		Agent[] targets = null;
		if(newList!=null&&newList.size()>0){
			targets = new Agent[newList.size()];
			newList.toArray(targets);
		}
		return targets;
	}
	
	
	/**
	 * 获取该员工所有可以审核的部门
	 */
	@Override
	public Department[] getAgentCanAuditDepartment(String agent) {	
		if(agent == null||agent.length()==0) {
			return null;
		}
		List list = (List)agentMap.get(agent);
		Set deptSet = new HashSet(); 
		Person ap = (Person)personMap.get(agent);
		// An agent who manages an existing department can audit that department.
		if(ap!=null&&1==ap.getPosition()&&deptMap.get(ap.getDept())!=null){
			deptSet.add(deptMap.get(ap.getDept()));
		}
		if(list != null && list.size() > 0) {
			for(int i=0; i<list.size(); i++) {
				Agent a = (Agent)list.get(i);
				
				if(a == null) {
					continue;
				}
				
				String deptId = null; 
				
				//获取部门
				if(Agent.TARGET_DEPT == a.getTatgetType()) {
					deptId = a.getTarget();
				}
				
				//获取下属
				if(a.getTatgetType() == Agent.TARGET_PERSON) {
					Person p = (Person)personMap.get(a.getTarget());
					// A person target counts only if that person is a manager, and then adds that
					// person's department.
					if(p!=null&&1==p.getPosition())
						deptId = p.getDept();
				} 
				
				// deptId stays null for exclude rows, and the HashMap lookup of null finds
				// nothing, so nothing is added.
				Department dept = (Department)deptMap.get(deptId);
				if(dept!=null){
					deptSet.add(dept);
				}
				
				//移除部门经理
				if(Agent.TARGET_EXCLUDE == a.getTatgetType()) {
					Person p = (Person)personMap.get(a.getTarget());
					// Drops the excluded manager's department even if the agent's own manager role
					// added it.
					if(p!=null&&1==p.getPosition()&&deptSet.contains(deptMap.get(p.getDept())))
						deptSet.remove(deptMap.get(p.getDept()));
				}
			}
		}
		if(deptSet!=null&&deptSet.size()>0){
			Department[] d = new Department[deptSet.size()];
			deptSet.toArray(d);
			return d;
		}
		return null;
	}
	
	
	/**
	 * 获取所有部门
	 */
	@Override
	public Department[] getAllDepartment() {	
		// HashMap order is unspecified, and the result includes placeholder departments that have
		// a null name.
		Collection col = deptMap.values();
		if(col!=null&&col.size()>0){
			Department[] dept = new Department[col.size()];
			col.toArray(dept);
			return dept;
		}
		return null;
	}
	
	
	/**
	 * 根据申请人返回申请人所属人员可以申请的人员信息Map（SET的格式，KEY是部门）
	 */
	@Override
	public Map getAgentCanProposerStaffGroupByDept(String agent){
		// Keys are department ids and values are Sets of Person; null or empty input gives null.
		if(agent == null||agent.length()==0) {
			return null;
		}
		Map map = new HashMap();
		List targets = (List)agentMap.get(agent);
		Person p = (Person)personMap.get(agent);
		if(p!=null&&p.getDept()!=null&&p.getDept().length()>0){
			Set set = (Set)map.get(p.getDept());
			if(set == null) {
				set = new java.util.HashSet();
				map.put(p.getDept(), set);
			}
			set.add(p);
		}
		if(targets == null || targets.size() <= 0) {
			return map;
		}
		
		for(int i=0; i<targets.size(); i++) {
			Agent a = (Agent)targets.get(i);
			
			if(a == null) {
				continue;
			}
			
			//申请人
			if(a.getTatgetType() == Agent.TARGET_PERSON) {
				p = (Person)personMap.get(a.getTarget());
				if(p!=null&&p.getDept()!=null&&p.getDept().length()>0){
					Set set = (Set)map.get(p.getDept());
					if(set == null) {
						set = new java.util.HashSet();
						map.put(p.getDept(), set);
					}
					set.add(p);
				}
			} 
			
			//部门
			if(Agent.TARGET_DEPT == a.getTatgetType()) {
				Department dept = (Department)deptMap.get(a.getTarget());
				// An unknown department id skips the rest of this row.
				if(dept==null)
					continue;
				
				Set set = (Set)map.get(dept.getId());
				if(set == null) {
					set = new java.util.HashSet();
					map.put(dept.getId(), set);
				}
				// Adds staff of every position, unlike set_getStaffByAgent, which keeps only
				// positions 0 and 1.
				set.addAll(dept.getStaff());
			}
			
			//移除
			if(Agent.TARGET_EXCLUDE == a.getTatgetType()) {
				p = (Person)personMap.get(a.getTarget());
				if(p!=null&&p.getDept()!=null&&p.getDept().length()>0){
					// Looks under the excluded person's own department key, which is where both
					// person rows and department rows put them.
					Set set = (Set)map.get(p.getDept());
					if(set != null&& set.contains(p)) {
						set.remove(p);
					}
				}
			}
		}
		
		return map;
	}
	
}
