/*
 * Keeps roles, privileges and user-role authorizations in Hibernate and answers path-based
 * permission checks from them. Every write goes through the Hibernate template and records a line
 * in the injected business logger. Privilege and authorization changes also publish a
 * SecurityEventObject on the "security" topic of the event center. Two per-id caches hold the
 * query results of listPrivileges and listAuthorizations, and the write methods drop entries from
 * them so that check, which reads only through those two methods, sees new data. setSystemLogger
 * must be called before any write method and setEventCenter before any privilege or authorization
 * change, because both collaborators are used without null checks.
 */
package com.ralsarex.toptea.auc.impl;

import com.ralsarex.toptea.auc.AuthorizationInfo;
import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.PrivilegeInfo;
import com.ralsarex.toptea.auc.RoleInfo;
import com.ralsarex.toptea.auc.SecurityDomain;
import com.ralsarex.toptea.auc.SecurityEventObject;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.type.Type;

import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * SecurityManager Hibernate实现
 */
public class SecurityManagerImpl extends HibernateDaoSupport implements com.ralsarex.toptea.auc.SecurityManager {
	
	//TopicEvent发布组件
	private TopicEventCenter  eventCenter;

	/**
	 * Map from name to SecurityDomain, built lazily by listDomains; it is volatile so the
	 * double-checked lock there hands other threads a fully built map.
	 */
	private volatile Map domains; 
	/**
	 * Maps a role id to the List of that role's PrivilegeInfo rows; listPrivileges fills it and
	 * the privilege write methods empty it.
	 */
	private Map rolePrivileges = Collections.synchronizedMap(new HashMap());
	/**
	 * Maps a user id to the List of that user's AuthorizationInfo rows; listAuthorizations fills
	 * it and authorize and unauthorize empty it.
	 */
	private Map userAuthorizations = Collections.synchronizedMap(new HashMap());
	private BusinessLogger systemLogger;
	/**
	 * User id for which check passes without looking at any authorization.
	 */
	protected static final String ID_ROOT = "root";
    
    public void init() {  
    }
    
    public void setSystemLogger(BusinessLogger systemLogger) {
		this.systemLogger = systemLogger;
	}
    
    /**
     * 创建角色
     * 
     * @see com.ralsarex.toptea.auc.SecurityManager#createRole(java.lang.String)
     */
	public RoleInfo createRole(String name) {
		RoleInfo r = new RoleInfo();
		r.setName(name);
		return createRole(r);
	}
	
	public RoleInfo createRole(RoleInfo r){
		super.getHibernateTemplate().save(r);
		systemLogger.log("auc", r.getId(), "创建角色:" + r.getName());
		return r;
	}
	
	public RoleInfo updateRole(RoleInfo r) {
		super.getHibernateTemplate().update(r);
		systemLogger.log("auc", r.getId(), "修改角色:" + r.getName());
		return r;
	}

	public void removeRole(String id) {
		// Looked up first, so a role that is already gone gives a readable error instead of
		// failing later inside load and delete.
		RoleInfo r = getRoleById(id);
		if(r == null) {
			throw new BaseException("角色已被删除");
		}
		// Deletion is refused while any authorization still points at the role; for example, links
		// for users u1 and u2 give a message ending in "u1,u2", and nothing is deleted.
		List list = getHibernateTemplate().find("from " + AuthorizationInfo.class.getName() + " as a where a.roleId = ?", 
				new Object[] { id }, new Type[] { Hibernate.STRING });
		if(list.size() > 0) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("还有以下用户使用此角色: ");
			for (int i = 0; i < list.size(); i++) {
				if(i != 0) {
					buffer.append(",");
				}
				AuthorizationInfo a = (AuthorizationInfo) list.get(i);
				buffer.append(a.getUserId());
			}
			throw new BaseException(buffer.toString());
		}
		getHibernateTemplate().delete(getHibernateTemplate().load(RoleInfo.class, id));
		systemLogger.log("auc", id, "删除角色[" + r +"]成功");
	}

	public PrivilegeInfo addPrivilege(String roleId, String domainName,
			String[] includes, String[] excludes, String ops) {
		
		// The cache is cleared both before and after the save. The second clear drops any list
		// that a concurrent listPrivileges loaded while the row was being written, which would
		// otherwise lack the new privilege.
		rolePrivileges.clear();
		
		PrivilegeInfo p = new PrivilegeInfo();
		p.setRoleId(roleId);
		p.setDomainName(domainName);
		p.setIncludes(includes);
		p.setExcludes(excludes);
		p.setOperations(ops);
		getHibernateTemplate().save(p);
		rolePrivileges.clear();
		systemLogger.log("auc", domainName, "赋于角色[" + domainName + "]的权限.角色:" + getRoleById(roleId) + " 权限:" + p);
		logger.debug("发布新增权限 事件：" + p);
		SecurityEventObject event = new SecurityEventObject(this, 3, p);
		eventCenter.publishEvent("security",event);
		return p;
	}
	
	public void updatePrivilege(PrivilegeInfo p) {
		// Only this role's entry is evicted, before and after the update, for the same reason as
		// in addPrivilege.
		rolePrivileges.remove(p.getRoleId());
		getHibernateTemplate().update(p);
		rolePrivileges.remove(p.getRoleId());
		
		logger.debug("发布修改权限 事件：" + p);
		SecurityEventObject event = new SecurityEventObject(this, 4, p);
		eventCenter.publishEvent("security",event);
	}

	public void removePrivilege(String id) {
		// The whole map is cleared, so whichever role owned the privilege loses its cached list.
		rolePrivileges.clear();

		Object p = super.getHibernateTemplate().load(PrivilegeInfo.class, id);		
		getHibernateTemplate().delete(p);
		rolePrivileges.clear();
		systemLogger.log("auc", id, "移除角色的权限 Privilege:" + p);
		logger.debug("发布删除权限 事件：" + p);
		SecurityEventObject event = new SecurityEventObject(this, 5, p);
		eventCenter.publishEvent("security",event);
	}

	public AuthorizationInfo authorize(String userId, String roleId) {
		// As with privileges, the per-user cache is wiped before and after the save so that no
		// stale list survives a concurrent read.
		userAuthorizations.clear();
		AuthorizationInfo a = new AuthorizationInfo();
		a.setUserId(userId);
		a.setRoleId(roleId);

		getHibernateTemplate().save(a);
		userAuthorizations.clear();
		systemLogger.log("auc", userId, "授权用户权限,用户:" + userId + " 角色:" + getRoleById(roleId));

		logger.debug("发布授权 事件：" + a.getUserId() + ", " + a.getRoleId());
		SecurityEventObject event = new SecurityEventObject(this, 6, a);
		eventCenter.publishEvent("security",event);
		return a;
	}

	public void unauthorize(String authorizationId) {
		userAuthorizations.clear();

		// The loaded entity is kept so its user and role can be logged and published after the
		// delete; an unknown id makes Hibernate throw before anything is logged.
		AuthorizationInfo a = (AuthorizationInfo) getHibernateTemplate().load(
				AuthorizationInfo.class, authorizationId);

		getHibernateTemplate().delete(a);
		userAuthorizations.clear();
		systemLogger.log("auc", a.getUserId(), "移除授权角色的权限,用户:" + a.getUserId() + " 角色:" + getRoleById(a.getRoleId()));

		logger.debug("发布移除授权 事件：" + a.getUserId() + ", " + a.getRoleId());
		SecurityEventObject event = new SecurityEventObject(this, 7, a);
		eventCenter.publishEvent("security",event);
	}

	public Collection listPrivileges(String roleId) {
		// Double-checked read: the unlocked get serves cached lists, and the second get under the
		// map's lock stops two threads from both querying the same role. An empty result is cached
		// too, so a role without privileges is not queried again.
		Object privs = rolePrivileges.get(roleId);
		if (privs == null) {
			synchronized (rolePrivileges) {
				privs = rolePrivileges.get(roleId);
				if (privs == null) {
					privs = getHibernateTemplate().find(
							"from " + PrivilegeInfo.class.getName()
									+ " as p where p.roleId = ?",
							new Object[] { roleId },
							new Type[] { Hibernate.STRING });
					rolePrivileges.put(roleId, privs);
				}
			}
		}
		return (List) privs;
	}
	
	/**
	 * Not cached, unlike listPrivileges, so it always reads the database.
	 */
	public List listPrivilegesByDoMain(String domainName){
		return getHibernateTemplate().find(
				"from " + PrivilegeInfo.class.getName()
						+ " as p where p.domainName = ?",
				new Object[] { domainName },
				new Type[] { Hibernate.STRING });
	}

	public Collection listAuthorizations(String userId) {
		// Uses the same double-checked caching as listPrivileges, keyed by user id.
		Object auths = userAuthorizations.get(userId);
		if (auths == null) {
			synchronized (userAuthorizations) {
				auths = userAuthorizations.get(userId);
				if (auths == null) {
					auths = getHibernateTemplate().find(
							"from " + AuthorizationInfo.class.getName()
									+ " as a where a.userId = ?",
							new Object[] { userId },
							new Type[] { Hibernate.STRING });
					userAuthorizations.put(userId, auths);
				}
			}
		}
		return (List) auths;
	}
	
	public Collection listAuthorizationsByRole(String roleId) {
		return getHibernateTemplate().find(
				"from " + AuthorizationInfo.class.getName()
						+ " as a where a.roleId = ?",
				new Object[] { roleId },
				new Type[] { Hibernate.STRING });
	}

	public Collection listRoles() {
		return getHibernateTemplate().loadAll(RoleInfo.class);
	}
	
	public RoleInfo getRoleById(String roleId){
		// Returns null for an unknown id, because get, unlike load, does not throw for a missing
		// row.
		Object obj = getHibernateTemplate().get(RoleInfo.class, roleId);
		return obj != null ? (RoleInfo)obj : null;
	}

	public Collection listDomains() {
		// Built once under this object's lock, so a domain registered in the Context later is
		// never seen; if two domains share a name, only the last one enumerated is kept.
		if (domains == null) {
			synchronized (this) {
				if (domains == null) {
					Map m = new HashMap();
					Enumeration e = Context.getContext().getAttributeNames(
							SecurityDomain.class);
					while (e.hasMoreElements()) {
						SecurityDomain d = (SecurityDomain) Context.getContext()
								.getAttribute((String) e.nextElement());
						m.put(d.getName(), d);
					}
					domains = m;
				}
			}
		}
		return domains.values();
	}
	
	/**
	 * 根据path和domainName查询出拥有此权限的User[].
	 * @see com.ralsarex.toptea.auc.SecurityManager#listUserByPrivilieges(java.lang.String, java.lang.String)
	 */
	public User[] listUserByPrivilieges(String path, String domainName){	
		return listUserByPrivilieges(new String[]{path},domainName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralsarex.toptea.auc.SecurityManager#listUserByPrivilieges(java.lang.String[], java.lang.String)
	 */
	public User[] listUserByPrivilieges(String[] paths, String domainName){
		
		// A user is kept only if every path checks CHK_PASSED with op '*'. Only privileges whose
		// operations contain '*' can grant that, and a partial CHK_HPASSED result excludes the
		// user. With an empty paths array, every user is returned.
		UserManager um = (UserManager) Context.getContext().getAttribute("userManager");
		User[] users = um.getUserList();
		//保存拥有权限的用户的list.
		ArrayList userList = new ArrayList();
		
		for (int i = 0; i < users.length; i++) {
			String userId = users[i].getId();
			boolean isPassed = true;
			for (int j = 0; j < paths.length; j++) {
				int result = check(userId,domainName,paths[j],'*');
				if (result != CHK_PASSED) {
					//当有一条权限不是全部包含时直接退出循环,isPassed变为false.
					isPassed = false;
					break;
				}
			}
			//该用户所有权限都通过时,isPassed=true,此时把此用户加入到list中.
			if (isPassed) {
				userList.add(users[i]);	
			}
		}
		//把list转化为数组.
		User[] userArray = new User[userList.size()];
		userList.toArray(userArray);
		return userArray;
		
	}

	

	// 如果s2是s1的父路径或s1 = s2 则返回0
	// 否则返回-1
	private int indexOfPath(String s1, String s2) {
		// Segment-aware prefix test. ("/a/b", "/a") and ("/a", "/a") give 0, while ("/ab", "/a")
		// gives -1 because the next character is not '/'. Any s1 starting with "/" gives 0 when s2
		// is "/".
		if (!s1.startsWith(s2))
			return -1;

		int dl = s1.length() - s2.length();
		if (dl == 0)
			return 0;
		if (dl < 0)
			return -1;

		if ((s1.charAt(s2.length()) == '/') || s2.equals("/"))
			return 0;
		return -1;
	}
	
	/**
	 * 
	 * @see com.ralsarex.toptea.auc.SecurityManager#check(java.lang.String, java.lang.String)
	 * @param domainName 检查的域
	 * @param path 当前位置 
	 * @param op 操作
	 * @return int 详细操作权限
	 */
	public int check(String domainName, String path, char op) {

        //从Context中获取当前系统的User.
		User user = (User)Context.getContext().getAttribute(Context.USER);
		// Requires a user in the Context, which UserManagerImpl.login sets on success; with none,
		// this throws NullPointerException.
		String userId = user.getId();

		return check(userId, domainName, path, op);

	}
	
	/**
	 * 查询指定用户是否具有相应的权限。
	 * @param userId  用户Id
	 * @param domainName  模块
	 * @param path  权限码
	 * @param op  操作
	 * @return  int 权限检查结果: 0 未通过, 1 全部通过, 2 部分通过
	 */
	public int check(String userId,String domainName,String path,char op){
		
		if(ID_ROOT.equals(userId))
			return CHK_PASSED;

		// result is not reset per role. A partial pass from an earlier role is kept when later
		// roles match nothing, and the method returns at the first role that fully passes.
		int result = CHK_PASSLESS;
		Collection auths = listAuthorizations(userId);//返回User-Role-Privileges 关联。此时用户ID=userId的Authorization对象list。
		Iterator a = auths.iterator();							//遍历Authorization对象List的Iterator.
		while (a.hasNext()) {                                        //遍历AuthorizationInfo对象List
			AuthorizationInfo auth = (AuthorizationInfo) a.next();   //得到单个AuthorizationInfo对象
			String roleId = auth.getRoleId();						 //获取AuthorizationInfo对象中的，roleId
			// Per role: the longest include covering path with the operation, the longest include
			// lying below path (for any operation), and the longest exclude covering path with the
			// operation.
			int incMatchLength = 0;
			int excMatchLength = 0;
			int rIncMatchLength = 0;
			Iterator it = listPrivileges(roleId).iterator();		//根据roleId查出PrivilegeInfo对象List
			while (it.hasNext()) {								//遍历PrivilegeInfo对象
				PrivilegeInfo p = (PrivilegeInfo) it.next();		//得到单个PrivilegeInfo对象
				// 不是指定的Domain
				if (!p.getDomainName().equals(domainName) || p.getOperations() == null)	//PrivilegeInfo domainName与入参domainName进行比较
					continue;	
				// A '*' among a privilege's operations grants every op, and null operations skip
				// the privilege. The includes and excludes arrays of a privilege in the domain
				// must be non-null.
				boolean hasAll = p.getOperations().indexOf('*') != -1;
				String[] includes = p.getIncludes();
				for (int i = 0; i < includes.length; i++) {
					//如果权限PrivilegeInfo包含当前位置,且有当前权限。
					if ((indexOfPath(path, includes[i]) == 0)) {
						if (hasAll || p.getOperations().indexOf(op) != -1)
							incMatchLength = Math.max(incMatchLength, includes[i].length());//取出最大incMatchLength
					//当前位置是包含路径的父路径
					} else if (indexOfPath(includes[i], path) == 0)
						rIncMatchLength = Math.max(rIncMatchLength, includes[i].length());
				}
				String[] excludes = p.getExcludes();             //如果在禁止权限中
				for (int i = 0; i < excludes.length; i++) {
					if ((indexOfPath(path, excludes[i]) == 0)
							&& (hasAll || p.getOperations().indexOf(op) != -1))
						excMatchLength = Math.max(excMatchLength, excludes[i]
								.length());
				}
			}
			//进入此方法之前,result统一都默认为未通过
			if (incMatchLength > excMatchLength) {
				// The most specific rule wins. With include "/a" and exclude "/a/b", both for op
				// 'r', path "/a/c" gives 2 > 0 and passes, while "/a/b/c" gives 2 against 4 and
				// fails; equal lengths also fail.
				result = CHK_PASSED; //确定的校验所有成功标志
			} else if (rIncMatchLength != 0) {         //如果存在包括路径
				// Reached when the role grants nothing at path itself but some include lies
				// beneath it, for example path "/a" with include "/a/b".
				result = CHK_HPASSED; //可能的部分校验成功标志
			} 
			
			//调试日志
			if (logger.isDebugEnabled()) {
				logger.debug("roleId=" + roleId + ", 检查domain=" + domainName + ", path=" + path + ", op=" + op + ", passed="  
						+ result + ", incMatchLength=" + incMatchLength + ", rIncMatchLength"  
						+ rIncMatchLength + ", excMatchLength=" + excMatchLength);
			}
			//如果已经有一个角色有权限则,不再判断其他角色
			if (result == CHK_PASSED) {
				return result;
			}
		}
		return result;
	}

	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

}
