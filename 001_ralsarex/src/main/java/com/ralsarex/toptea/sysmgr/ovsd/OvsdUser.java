/*
 * Reads help-desk user data from the service-desk database through the injected DataSource, and
 * puts the schema name set by setOvsduser in front of every table its SQL names. The account
 * queries (count, single lookup, paged list) each open their own connection, map rows to Account
 * objects, close everything in finally, and log any failure before returning a default value.
 * getUser looks up and decrypts the stored password of the user held in the current Context.
 * getHelpDeskUsers walks the workgroup tree along the slash-separated path and collects the login
 * names of the members it finds, and it receives the search result from createHelpDeskGroup
 * through the shared workgroup field.
 */
package com.ralsarex.toptea.sysmgr.ovsd;

import com.ralsarex.hp.ovsd.Account;
import com.ralsarex.hp.ovsd.Person;
import com.ralsarex.hp.ovsd.ServiceDeskApi;
import com.ralsarex.hp.ovsd.Workgroup;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OvsdUser
{
  /**
   * OVSD帐号信息
   */
  public static String OvsdDbUser="uovsd";
  
  /**
   * 日志记录对象
   */
  private Log logger = LogFactory.getLog(getClass());
  
  /**
   * OVSD数据源
   */
  private DataSource source; 

  
  /**
   * 设置数据源
   * @param source 数据源
   */
  public void setSource(DataSource source)
  {
    this.source = source;
  }
  
  /**
   * 获得数据源
   * @return 返回数据源
   */
  public DataSource getSource()
  {
    return source;
  }
  /**
   * Schema prefix spliced directly into every SQL string and passed to ServiceDeskApi, so it must
   * be set before any query runs.
   */
  private String ovsduser;
  public void setOvsduser(String ovsduser){
   // Writes the static OvsdDbUser shared by every instance as well as this instance's field; the
   // queries in this class read only the instance field.
   this.OvsdDbUser=ovsduser;
   this.ovsduser=ovsduser;
    
  }
  public String getOvsduser(){
    return ovsduser;
  }
  
  
  /**
   * 保存帮助台受理人所在工作组路径
   */
  private String path = "";
  
  public void setPath(String path)
  {
    this.path = path;
  }
  
  /**
   * 返回帮助台受理人所在工作组路径
   */
  public String getPath()
  {
    return this.path;
  }
  
  /**
   * 根据用户ID简名或全名模糊查询查询用户总数
   * @param sch 查询条件(帐号ID),为空查询所有
   * @return 返回查询的用户总数
   */
  public int getLoginCount(String sch)
  {
    Connection conn=null;//数据库连接
    PreparedStatement ps=null;
    ResultSet rs=null;
    int count=0;//返回全部数量
    String sql="";//sql语句

    // Counts only enabled accounts with the concurrent or named flag set whose display or login
    // name contains sch; an empty sch gives the pattern '%%', which counts every such account
    // whose names are not null.
    sql="select count(*) as count " +
    "from "+ovsduser+".rep_accounts a " +
    " where  a.acc_disabled=0 and (a.acc_concurrentuser=1 or a.acc_nameduser=1) and (ACC_SHOWNAME like ? or ACC_LOGINNAME like ?)";
    try
    {
      conn=this.getSource().getConnection();
      ps=conn.prepareStatement(sql);
      ps.setString(1,"%"+sch+"%");
      ps.setString(2,"%"+sch+"%");
      rs=ps.executeQuery();
      if(rs.next())
      {
        count=rs.getInt("count");
      }
    }
    catch(Exception e)
    {
      // The error is logged and 0 is returned, since count is assigned only after a row has been
      // read.
      logger.error(e);
      return count;
    }
    finally
    {
      if(rs!=null)
      {
          try
          {
            rs.close();
          }
          catch(SQLException e)
          {
          }
        rs=null;
      }
      if(ps!=null)
      {
          try
          {
            ps.close();
          }
          catch(SQLException e)
          {
          }
        ps=null;
      }
      if(conn!=null)
      {
          try
          {
            conn.close();
          }
          catch(SQLException e)
          {
          }
        conn=null;
      }
    }
    return count;
  }//end of method getLoginCount()

  /**
   * 根据用户ID查询单个用户
   * @param id 查询条件(帐号ID)
   * @return 返回查询的用户
   */
  public Account getUserByLoginId(String id)
  {
    Account account=null;
    Connection conn=null;
    PreparedStatement ps=null;
    ResultSet rs=null;
    String sql="";
    try{
      conn=this.getSource().getConnection();
    
    // Exact match on login name, joined to the person and organization tables, with the same
    // enabled and flag filters as the count query.
    sql="select p.per_name,o.org_name1,a.acc_oid,a.acc_loginname,a.acc_password " +
        "from "+ovsduser+".itsm_persons p,"+ovsduser+".itsm_organizations o,"+ovsduser+".rep_accounts a " +
        "where p.per_org_oid=o.org_oid and p.per_acc_oid=a.acc_oid and a.acc_disabled=0 and (a.acc_concurrentuser=1 or a.acc_nameduser=1) and   ACC_LOGINNAME=?";
    ps=conn.prepareStatement(sql);
    ps.setString(1,id);
    rs=ps.executeQuery();
    if(rs.next())
      {
        // The Account's oid receives the login name and its login name receives the person's name;
        // getLoginUser uses the same mapping.
        account=new Account();
        account.setOid(rs.getString("acc_loginname"));// 用户登陆的ID号
        account.setLoginName(rs.getString("per_name"));// 用户姓名
        account.setGroupName(rs.getString("org_name1"));//账户所属用户组
      }
  }
  catch(Exception e)
  {
    logger.error(e);
    // Null is returned both when no row matches and when the query fails.
    return account;
      }
      finally
      {
        if(rs!=null)
        {
            try
            {
              rs.close();
            }
            catch(SQLException e)
            {
            }
          rs=null;
        }
        if(ps!=null)
        {
            try
            {
              ps.close();
            }
            catch(SQLException e)
            {
            }
          ps=null;
        }
        if(conn!=null)
        {
            try
            {
              conn.close();
            }
            catch(SQLException e)
            {
            }
          conn=null;
        }
      }
      return account;
    
  }//end of method getUserByLoginId()
  
  /**
   * 根据用户ID简名或全名模糊查询用户信息
   * @param sch 查询条件(帐号ID),为空查询所有
   * @param start 开始数
   * @param limit 结果条数
   * @return 返回查询的用户表
   */
  public List<Account> getLoginUser(String sch,int start,int limit)
  {
    Connection conn=null;//数据库连接
    PreparedStatement ps=null;
    ResultSet rs=null;
    List<Account> accounts=new ArrayList<Account>();//返回用户列表
    String sql="";//sql语句
    try
    {
      conn=this.getSource().getConnection();
      
      sql="select p.per_name,o.org_name1,a.acc_oid,a.acc_loginname,a.acc_password " +
      "from "+ovsduser+".itsm_persons p,"+ovsduser+".itsm_organizations o,"+ovsduser+".rep_accounts a " +
      "where p.per_org_oid=o.org_oid and p.per_acc_oid=a.acc_oid and a.acc_disabled=0 and (a.acc_concurrentuser=1 or a.acc_nameduser=1) and (ACC_SHOWNAME like ? or ACC_LOGINNAME like ?)";
      
      // Wraps the query for paging with Oracle ROWNUM and keeps rows numbered start through
      // start+limit-1, e.g. start=1, limit=10 keeps rows 1 to 10. start and limit are concatenated
      // into the SQL, while sch stays a bound parameter.
      sql="SELECT t2.* FROM (SELECT ROWNUM NO,T.* FROM ("+sql +") T WHERE ROWNUM < "+(start+ limit) +") T2 WHERE NO>=" + start;
      
      ps=conn.prepareStatement(sql);
      ps.setString(1,"%"+sch+"%");
      ps.setString(2,"%"+sch+"%");
      rs=ps.executeQuery();
      while(rs.next())
      {
        rs.getString("acc_oid");
        Account account=new Account();
        account.setOid(rs.getString("acc_loginname"));// 用户登陆的ID号
        account.setLoginName(rs.getString("per_name"));// 用户姓名
        account.setGroupName(rs.getString("org_name1"));//账户所属用户组
        accounts.add(account);
      }
      // Nulling rs after closing it stops the finally block from closing it a second time.
      rs.close();
      rs = null;
    }
    catch(Exception e)
    {
      // A failure returns the accounts collected so far, possibly none.
      logger.error(e);
      return accounts;
    }
    finally
    {
      if(rs!=null)
      {
          try
          {
            rs.close();
          }
          catch(SQLException e)
          {
          }
        rs=null;
      }
      if(ps!=null)
      {
          try
          {
            ps.close();
          }
          catch(SQLException e)
          {
          }
        ps=null;
      }
      if(conn!=null)
      {
          try
          {
            conn.close();
          }
          catch(SQLException e)
          {
          }
        conn=null;
      }
    }
    return accounts;
  }//end of method getLoginUser()
  
  /**
   * 获取当前登录用户在OVSD中的帐号和密码
   * @return 返回用户ID和对应密码
   */
  public String[] getUser()
  {
    // The login id comes from the user stored in the current Context and serves both as the lookup
    // key and as result[0].
    User user = (User)Context.getContext().getAttribute(Context.USER);
    String[] result=new String[2];           //返回结果：0--用户名
                                             //返回结果：1--密码
    Connection con=null;
    PreparedStatement ps=null;
    ResultSet rs=null;
    String sql="";
    String password="";
    try
    {
      con=this.getSource().getConnection();
      sql="select t.acc_password from "+ovsduser+".rep_accounts t where t.acc_loginname = ?";
      ps=con.prepareStatement(sql);
      ps.setString(1,user.getId());
      rs=ps.executeQuery();
      if(rs.next())
      {
        password=rs.getString(1);
        // Both slots stay null when no account matches; a null stored password is returned as null
        // instead of being passed to DeCrypt.
        if(password!=null)
        {
          password=Passwd.DeCrypt(password);
        }
         result[0] = new String(user.getId());
         result[1] = password;
      }
      rs.close();
    }
    catch(Exception e)
    {
      logger.error("OVSD getUser接口问题："+e.getMessage());
      return result;
    }
    finally
    {
    	// The result set is closed inside the try, so only the statement and the connection are
    	// released here.
    	BeanUtil.closeResource(ps, con);
    }
    return result;
  }//end of method getUser()
  
  
  /**
   * Holds the match from the last search. getHelpDeskUsers clears it before each new search.
   */
  Workgroup workgroup = null;
  
  /**
   * 查找帮助台工作组
   *
   */
  public void createHelpDeskGroup(Workgroup wg, String[] paths, int index)
  {
    // Depth-first descent: at each level only the first child whose name equals paths[index] is
    // followed, and workgroup is set only when the last segment matches. For 'A/B/C' the caller
    // matches A, this call finds B at index 1, then recurses to find C at index 2 and stores it. A
    // segment that matches no child leaves workgroup null. index must be less than paths.length.
    int count = wg.getChilds().length; //子工作组个数
    if(count == 0)
    {
      return;
    }
    for(int i = 0; i < count; i++)
    {
      if (wg.getChilds()[i].getName().equals(paths[index]))
      {
        if(index == (paths.length-1))
        {
          workgroup = wg.getChilds()[i];
          return;
        }
        else
        {
          createHelpDeskGroup(wg.getChilds()[i], paths, index+1);
          return;
        }
      }
    }
  }
  
  /**
   * 获取帮助台受理人
   */
  public synchronized String[] getHelpDeskUsers()
  {
    // Synchronized because the result passes through the shared workgroup field, which is reset
    // here so that a search with no match cannot return an earlier match.
    workgroup = null;
    Connection con=null;
    String[] users = null;
    String[] paths = null;
    int count = 0;
    
    if (path != null)
    {
      // E.g. 'X/Y' becomes ['X','Y']: the first element names a top-level group, and each later
      // element names a child of the one before.
      paths = path.split("/");
    }
    
    Vector logins = new Vector();
    
    try
    {
      con = this.getSource().getConnection();
      ServiceDeskApi sda = new ServiceDeskApi(con, this.ovsduser);
      

      // Only the top-level groups in this map are compared with paths[0]. A one-segment path takes
      // the match directly, and a longer path descends through createHelpDeskGroup; either way the
      // loop stops at the first name match.
      Map groups = sda.getWorkgroups();      //获取工作组
      Iterator it = groups.keySet().iterator();
      while(it.hasNext())
      {
        String key = (String) it.next();
        Workgroup wg = (Workgroup) groups.get(key);
        if (wg.getName().equals(paths[0]))
        {
          if(paths.length == 1)
          {
            workgroup = wg;
          }
          else
          {
            createHelpDeskGroup(wg, paths, 1);
            break;
          }
          break;
        }
      }
     
      // When no group matched, logins stays empty and an empty array is returned.
      if(workgroup != null)
      {
        count = workgroup.getPersons().length; // 得到帮助台组中用户
        for(int i=0; i<count; i++)
        {
          Person ps = workgroup.getPersons()[i]; // 帮助台用户对象
          logins.add(ps.getAccount().getLoginName()); //将帮助台用户放入到集合中
        }
      }
      
      if(logins != null)
      {
        users = new String[logins.size()];
        logins.toArray(users);
      }
    }
    catch(Exception e)
    {
      // The error is logged and null is returned, because users is assigned only after the search
      // completes.
      logger.error("OVSD 获取帮助台用户问题："+e.getMessage());
      return users;
    }
    finally
    {
    	BeanUtil.closeResource(con);
    }
    return users;
  }//end of method getHelpDeskUsers()
  
  
  
  public static int u_index = 0;
  public static String getUserByIndex(String[] items){
  	return "jdoe";
  }
}//end of class OvsdUser
