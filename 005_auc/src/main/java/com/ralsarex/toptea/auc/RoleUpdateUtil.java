/*
 * Static helper over the security manager, user manager and data source kept as attributes of the
 * shared Context, used to list, create, change and delete roles, privileges, authorizations and
 * security domains. The security manager and data source are looked up on first use and then kept
 * in static fields, and the sorted domain-name list is built once and reused. Most methods turn
 * the manager's collections into arrays or lists, then sort or search them linearly. When a needed
 * object is not in the Context, the failure shows up as a NullPointerException whose message names
 * the key.
 */
package com.ralsarex.toptea.auc;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.util.ChineseComparator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import javax.sql.DataSource;

/**
 * 角色更新配置管理。
 */

public class RoleUpdateUtil
{
	
	/**
	 * Filled by the first getSecurityManager call and never reset, so a later change of the
	 * Context attribute is not seen.
	 */
	private static SecurityManager  securityManager = null;
	
	/** 安全管理器关键字。 */
    public static final String KEY_GRAPH    = "securityManager";

	public static final String KEY_CM      = "configManager";

    public static final String KEY_SOURCE      = "source";
    
    /** 用户管理器关键字。 */
    public static final String KEY_UM = "userManager";


	
    /**
     * Cached the same way by getConnection.
     */
    private static DataSource source = null;
    
    /**
     * Built once by listDomainName and handed out as the same array to every caller.
     */
    private static String[] domainNameList = null;
    
    /**
     * 返回角色列表。
     * 
     * @return RoleInfo[] 角色列表数组。
     */
    public static RoleInfo[] getRoleList()
    {
        Collection col = getSecurityManager().listRoles();
        RoleInfo[] rolelist = new RoleInfo[col.size()];
        col.toArray(rolelist);
        // Roles are ordered by name through the comparator below.
        Arrays.sort(rolelist, c);
        return rolelist;
    }

    /**
     * 角色顺序比较器。
     */
    private static final Comparator c = new Comparator() {
        // Name comparison is delegated to ChineseComparator; compare casts both arguments to
        // RoleInfo, so any other element type raises ClassCastException.
        private final Comparator c = new ChineseComparator();

        public boolean equals(Object obj)
        {
            return false;
        }

        public int compare(Object o1, Object o2)
        {
            RoleInfo r1 = (RoleInfo) o1;
            RoleInfo r2 = (RoleInfo) o2;
			
            return c.compare(r1.getName(), r2.getName());
        }
    };

    
    /**
     * 取得用户授权列表。
     * 
     * @param userid
     *        用户id
     * @return AuthorizationInfo[] 用户授权列表
     */
    public static AuthorizationInfo[] getAuthorizationList( String userid) 
    {
    	// A null or empty id returns an empty array without asking the manager.
    	if (userid == null || "".equals(userid)) return new AuthorizationInfo[0];
    	
        Collection col = getSecurityManager().listAuthorizations(userid);
        
        AuthorizationInfo[] list = new AuthorizationInfo[col.size()];
        
        col.toArray(list);
        
        return list;
    }
    
    /**
     * 取得所有用户列表。
     * @return
     */
    public static User[] getUserList(){
    	User[] userlist = null;
    	try {
    	    // Any failure here, including a missing attribute that makes um null, is printed and
    	    // replaced by a NullPointerException with a fixed message.
    	    UserManager um = (UserManager) Context.getContext().getAttribute(KEY_UM);
    	    userlist = um.getUserList();	    
    	} catch (Exception e) {
    	    e.printStackTrace();
    	    throw new NullPointerException("fetch all user exception : Maybe userManager not in Context. ");
    	}
    	return userlist;
    	
    }

    /**
     * 根据用户编码返回用户对象。
     * @param userId
     * @return
     */
    public static User getUserById(String userId){
    	try {
    	    // Same lookup as getUserList, but the caught exception is not printed before being
    	    // replaced.
    	    UserManager um = (UserManager) Context.getContext().getAttribute(KEY_UM);
    	    return um.getUser(userId);
    	} catch (Exception e) {
    	    throw new NullPointerException("fetch user exception : Maybe userManager not in Context. ");
        }
    }

    /**
     * 取得角色的授权列表。
     * @param roleId
     * @return
     */
    public static AuthorizationInfo[] getAuthListByRole(String roleId)
    {
    	// Unlike getAuthorizationList, a blank role id yields null rather than an empty array.
    	if (roleId == null || roleId.equals(""))
    	{
    		return null;
    	}
    	
        Collection authList = getSecurityManager().listAuthorizationsByRole(roleId);
	    
	    AuthorizationInfo[] auths = new AuthorizationInfo[authList.size()];
	      
         authList.toArray(auths);


        return auths;
    }

    
    /**
     * 取得数据库连接。
     * 
     * @return Connection 数据库连接
     * @throws SQLException
     */
    public static Connection getConnection() throws SQLException
    {

        // If the lookup finds nothing, source stays null and the next call tries the Context
        // again.
        if (source == null)
        {
            // 如果数据源信息未从Context中获取，则抛出异常。
            source = (DataSource) Context.getContext().getAttribute(KEY_SOURCE);
            if (source == null)
            {
                throw new NullPointerException(KEY_SOURCE
                        + " not find in Context.");
            }
        }

        // Each call hands out a connection from the DataSource, and the caller owns it.
        return source.getConnection();
    }
    
    /**
     * 返回安全管理器。
     * 
     * @return 安全管理器。
     */
    public static SecurityManager getSecurityManager()
    {
        if (securityManager == null)
        {
            // 如果安全管理器未能从Context中获取，则抛出异常。
            securityManager = (SecurityManager) Context.getContext().getAttribute(KEY_GRAPH);
            if (securityManager == null)
            {
                throw new NullPointerException(KEY_GRAPH
                        + " not find in Context.");
            }
        }
        
        return securityManager;
    }

    /**
     * @param oldprivId ,删除旧的权限
     * @param roleId
     * @param domainName
     * @param first
     * @param second
     * @param option
     * @return
     */
    public static PrivilegeInfo updatePrivilege(String oldprivId,String roleId,String domainName,String first,String second,String option)
    {
    	
    	// A blank role or domain returns null before any existing privilege is removed.
    	if (roleId == null || roleId.equals("") || domainName == null || domainName.equals(""))
    	{
    		return null;
    	}
    	// Null texts become empty so split cannot fail; "a;b" splits into two entries, while an
    	// empty text splits into one empty entry.
    	first = first == null?"":first;
    	second = second == null?"":second;
    	option = option == null?"":option;

    	PrivilegeInfo p = null;
    	// Given an old id, the update is a replace: the old privilege is removed before the new
    	// one is added.
    	if (oldprivId != null && !oldprivId.equals(""))
    	{
    		getSecurityManager().removePrivilege(oldprivId);
    	}
    	p = getSecurityManager().addPrivilege(roleId, domainName, first.split(";"), second.split(";"), option);
    	return p;
    }

    
    /**
     * 由角色id得到RoleInfo对象
     * @param roleid，角色id
     * @return
     */
    public static RoleInfo getRoleById(String roleid)
    {
        // Linear search by id; a null or unknown id returns null.
        Collection col = getSecurityManager().listRoles();
        RoleInfo[] roles = new RoleInfo[col.size()];
        col.toArray(roles);
        for (int i=0;i<roles.length;i++)
        {
        	if (roles[i].getId().equals(roleid))
        	{
        		return roles[i];
        	}
        }
    	return null;
    }
    
    /**
     * 创建一个新角色。
     * @param name 角色名称。
     * @return 返回角色信息对象。
     */
    public static RoleInfo createRole(String name) {
        return getSecurityManager().createRole(name);
    }
    
    /**
     * 创建新的角色
     * @param roleInfo
     * @return
     */
    public static RoleInfo createRole(RoleInfo roleInfo) {
        return getSecurityManager().createRole(roleInfo);
    }
    /**
     * 更新角色
     * @param roleInfo
     * @return
     */
    public static RoleInfo updateRole(RoleInfo roleInfo) {
        return getSecurityManager().updateRole(roleInfo);
    }
    
     /**
      * 删除角色及其权限分配。
      * @param roleId 角色ID。
      */
    public static void deleteRole(String roleId) {
    	// A null or empty id is ignored.
    	if(roleId == null || roleId.length() == 0)
        return;
    	SecurityManager sm = getSecurityManager();
    	// The role's privileges are listed before the role is removed, and each listed privilege
    	// is then removed by its id.
    	Collection privs = sm.listPrivileges(roleId);
        sm.removeRole(roleId);
    	Iterator it = privs.iterator();
    	while(it.hasNext())
    	{
    		sm.removePrivilege(((PrivilegeInfo)it.next()).getId());
    	}
    }
    
     /**
     * 创建一个新的权限
     * @param roleId 角色ID。
     * @param domainName 域名称。
     * @return PrivilegeInfo 权限信息对象。
     */
    public static PrivilegeInfo createPrivilege(String roleId, String domainName) {
    	if(roleId == null || roleId.length() == 0 
    	|| domainName == null || domainName.length() == 0 )
        return null;
       // A new privilege starts with the include list {"/"}, an empty exclude list and option "*".
       return getSecurityManager().addPrivilege(roleId, domainName, new String[] { "/" }, new String[]{}, "*");
    }
    
    /**
     * 删除权限。
     * 
     * @param privid 权限ID。
     */
    public static void removePrivilege(String privid) 
    {
        getSecurityManager().removePrivilege(privid);
    }
    
    /**
     * 根据角色ID和权限ID获取权限对象
     * @param privId 权限ID。
     * @param roleid
     * @return
     */
    public static PrivilegeInfo getPrivilegeInfoById(String privId,String roleid)
    {
    	// Linear search of the role's privileges by id.
    	Collection col = getSecurityManager().listPrivileges(roleid);
        PrivilegeInfo[] privs = new PrivilegeInfo[col.size()];
        col.toArray(privs);
        for (int i=0;i<privs.length;i++)
        {
        	if (privs[i].getId().equals(privId))
        	{
        		return privs[i];
        	}
        }
        
        //错误处理
        PrivilegeInfo rv = new PrivilegeInfo();
        rv.setRoleId(roleid);
        return rv;
    }

    

    /**
     * 取得域名称列表。
     * @return
     */
    public static synchronized String[] listDomainName()
    {
    	// Synchronized so the cache is built by one thread; once built it is returned without
    	// asking the manager again.
    	if (domainNameList == null)
    	{
            Collection col = getSecurityManager().listDomains();
            
            domainNameList = new String[col.size()];
            
            Object obj[] = col.toArray();
            
            for (int i=0;i<col.size();i++)
            {
            	domainNameList[i] = ((SecurityDomain)obj[i]).getName();
            	
            }
            String temp = null;
            // 域的名称从小到大排序
            if (domainNameList != null && domainNameList.length > 1)
            {
            	// Exchange sort into ascending String order: for ["b", "a", "c"], i = 0 swaps b
            	// and a, giving ["a", "b", "c"], and later passes find nothing to swap.
            	for (int i = 0; i < domainNameList.length -1 ; i++)
            	{
            		for (int j = i + 1 ; j < domainNameList.length ; j++)
            		{
            			if (domainNameList[i].compareTo(domainNameList[j]) > 0)
            			{
                        	temp = domainNameList[i];
                        	domainNameList[i] = domainNameList[j];
                        	domainNameList[j] = temp;
            			}
            		}
            	}
            }

    	}
        return domainNameList;
    }
    /**
     * 列出未创建权限的域
     * @param roleid
     * @return
     */
    public static String[] listCreateDomainName(String roleid)
    {
    	String all[] = RoleUpdateUtil.listDomainName();

    	// A blank role id returns the cached array itself.
    	if(roleid == null || roleid.length() == 0 )
        return all;
       
       Collection col = getSecurityManager().listPrivileges(roleid);
       PrivilegeInfo[] privs = new PrivilegeInfo[col.size()];
       col.toArray(privs);
       ArrayList list = new ArrayList();
       String domainname = null;
       boolean finded = false;
       // Keeps each domain the role has no privilege in; with domains [a, b, c] and one privilege
       // in b, the result is [a, c].
       for (int j=0;j<all.length;j++)
       {
    	   domainname = all[j];
    	   finded = false;
           for (int k=0;k<privs.length;k++)
           {
        	   if (privs[k].getDomainName().equals(domainname))
        	   {
        		   finded = true;
        		   break;
        	   }
           }
           if (!finded)
           {
        	   list.add(domainname);
           }
       }
       String r[] = new String[list.size()];
       list.toArray(r);
       return r;
    }


    /**
     * 由域名称得到权限域对象
     * @param domainname
     * @return
     */
    public static SecurityDomain getSecurityDomainByName(String domainname)
    {
        // A null name returns null, and otherwise the first domain with an equal name is returned.
        if (domainname != null)
        {
            Collection col = getSecurityManager().listDomains();
            
            Object obj[] = col.toArray();
            SecurityDomain sd = null;
            for (int i=0;i<col.size();i++)
            {
            	sd = (SecurityDomain)obj[i];
            	if (domainname.equals(sd.getName()))
            	{
            		return sd;
            	}
            }
            
        }
        return null;
    }
    
    
    /**
     * 根据角色id获得权限列表，按域名称排序
     * @param roleId
     * @return
     */
    public static ArrayList listPrivileges(String roleId)
    {
        // The security manager is looked up through getSecurityManager(), which fills the cache if needed.
        Collection privs = getSecurityManager().listPrivileges(roleId);
    	ArrayList privb = new ArrayList();
    	Iterator it2 = privs.iterator();
        while(it2.hasNext())
        {
        	PrivilegeInfo inf = (PrivilegeInfo)it2.next();
        	
        	// Null privileges and those without a domain name are dropped.
        	if (inf != null && inf.getDomainName() != null)
        	{
            	// Insertion sort: the new entry goes before the first entry whose domain name is
            	// greater, so [a, c] plus b gives [a, b, c], and equal names keep their arrival
            	// order.
            	int idx = privb.size();
        		for (int i=0;i<privb.size();i++)
        		{
        			PrivilegeInfo tempinf = (PrivilegeInfo) privb.get(i);
        			if (tempinf.getDomainName().compareTo(inf.getDomainName())>0)
        			{
        				idx = i;
        				break;
        				
        			}
        		}
        		privb.add(idx, inf);
        	}
        }
        return privb;
    }

    /**
     * 从权限列表中查询指定域的权限，如果没有指定域的权限则新创建一个权限
     * @param roleId
     * @param domainName
     * @param privlist
     * @return
     */
    public static PrivilegeInfo findDomainPrivileges(String roleId,String domainName,ArrayList privlist)
    {
    	PrivilegeInfo inf = null;
    	// A null or empty list is replaced by a freshly loaded list for the role; a caller's
    	// non-empty list is searched as given.
    	if (privlist == null || privlist.size() == 0)
    	{
    		privlist = listPrivileges(roleId);
    	}
    	Iterator it2 = privlist.iterator();
        while(it2.hasNext())
        {
        	inf = (PrivilegeInfo)it2.next();
        	if (inf != null && inf.getDomainName() != null && inf.getDomainName().equals(domainName))
        	{
        		return inf;
        	}
        }
        
        // 如果没有指定域的权限则新创建一个权限
        return createPrivilege(roleId,domainName);
    }
    public static void main(String[] args)
    {
    	if ("".equals(""))
    	{
    		
    	}
    }
    
}
