/*
 * Stores and renders saved topology views. Each view is a row in TF_TT_TOPO whose drawing content
 * lives in XML and VML files kept by ToPoMoXML, while TF_TT_TOPO_Default holds each user's home
 * view and TF_TT_TOPO_LINK ties managed-object ids to views. Lines between managed objects live on
 * MoInfo connection lists in ConfigManager, edited through drawLink and removeLink. computeToPo
 * reads a view loaded by getToPoById, parses its XML with getToPoObjectListByXML, gathers lines
 * with getToPoAllLine and builds script strings for the page. Object ids in the XML use
 * underscores where ConfigManager ids use dots, so most lookups convert one to the other.
 */
package com.ralsarex.toptea.sysmgr.topo.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConnectionInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.sysmgr.topo.EditXML;
import com.ralsarex.toptea.sysmgr.topo.Filter;
import com.ralsarex.toptea.sysmgr.topo.JessUserTransaction;
import com.ralsarex.toptea.sysmgr.topo.ToPo;
import com.ralsarex.toptea.sysmgr.topo.ToPoManager;
import com.ralsarex.toptea.sysmgr.topo.ToPoMoXML;
import com.ralsarex.toptea.sysmgr.topo.ToPoObject;
import com.ralsarex.toptea.sysmgr.viewicon.Type;
import com.ralsarex.toptea.sysmgr.viewicon.Viewicon;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

public class ToPoManagerImpl implements ToPoManager
{
	private Log logger = LogFactory.getLog(this.getClass());
	private DataSource source;
	/**
	 * These four collaborators are read from the shared Context when the instance is built, so the
	 * context must already hold them then; an absent attribute leaves the field null and the first
	 * call that uses it fails.
	 */
	private BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
	private ConfigManager configManager = (ConfigManager)Context.getContext().getAttribute("configManager");
	private com.ralsarex.toptea.auc.SecurityManager securityManager = (com.ralsarex.toptea.auc.SecurityManager)Context.getContext().getAttribute("securityManager");
	private PerformanceManager pm =(PerformanceManager)Context.getContext().getAttribute("performanceManager");

	/**
	 * Mode flags for RsToTopo: RS_BY_SEARCH copies only table columns, while RS_BY_ID also reads
	 * the view's XML and VML files, which list methods avoid doing once per row.
	 */
	private static final int RS_BY_SEARCH = 0;
	private static final int RS_BY_ID = 1;

  /**
   * Get the data source.
   */
	public DataSource getDataSource() 
	{
		return source;
	}
  /**
   * Set the data source.
   */
	public void setSource(DataSource source) 
	{
		// Every database method takes its connections from this source, so it must be set before
		// any of them is called.
		this.source = source;
	}
	/**
	 * Passes any exception from removeLinkAction on to the caller; on success the returned string
	 * is empty, including when the source object is no longer known to ConfigManager.
	 */
	public String removeLink(String MoId,String toMoId,String lineType) throws Exception
	{
		String result = "";
		try
		{
			result = removeLinkAction(MoId,toMoId,lineType);
		}
		catch (Exception e)
		{
			result = e.getMessage();
			throw e;
		}
		return result;
	}	
	/**
	 * Always passes character 1, so the new connection is stored in the direction MoId to toMoId.
	 */
	public String drawLink(String MoId,String toMoId,String lineType,String serviceName)
		throws Exception
	{
		String result = "";
		int  character = 1;
		try
		{
			result = drawLinkAction(MoId,toMoId,lineType,serviceName,character);
		}
		catch (Exception e)
		{
			result = e.getMessage();
			throw e;
		}
		return result;
	}
	/**
	 * Returns a fixed failure message without touching the database when ID or UserId is null or
	 * empty. isShare and isDefault go through Integer.parseInt, so a null or non-numeric value
	 * raises NumberFormatException; unlike the ToPo overload, this method catches every exception
	 * and returns its message instead of throwing. The file name is not set here, so a new row
	 * gets whatever ToPo holds by default.
	 */
	public String saveToPo(String ID,String UserId,String Lable,String MOList,String isShare,
							String isDefault,String vmlStr,String xmlStr, String othVml,
							String PID, String MoId, int backGroundType, String backGroundURL) throws Exception
							{
		ToPo toPo = new ToPo();
		String rtnStr ="";
		if(ID == null || ID.equals("")||UserId==null||UserId.equals(""))return "保存失败";
		try
		{
			toPo.setID(ID);
			toPo.setLable(Lable);
			toPo.setUserId(UserId);
			toPo.setMoList(MOList);
			toPo.setIsShare(Integer.parseInt(isShare));
			toPo.setVML(vmlStr);
			toPo.setMoXML(xmlStr);
			toPo.setPID(PID);
			toPo.setMoId(MoId);
			toPo.setIsDefault(Integer.parseInt(isDefault));
			toPo.setOthVML(othVml);
			toPo.setBackGroundType(backGroundType);
			toPo.setBackGroundURL(backGroundURL);
			rtnStr = this.saveToPo(toPo);
		}
		catch (Exception e)
		{
			rtnStr = e.getMessage();
		}
		return rtnStr;	
    }
	/**
	 * Inserts the view when no row with its id exists, otherwise updates it, and writes its XML
	 * and VML files in both branches. Returns an empty string on success and rethrows failures. An
	 * update leaves userid, crtime and filename untouched, so ownership can only change through
	 * modifyTopo or modifyTopoWorker.
	 */
	public String saveToPo(ToPo toPo) throws Exception
	{

		String result = "";
        if (toPo == null) return "没有拓扑信息可以保存";
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        String sql = "";
        JessUserTransaction tran = null;
        boolean returnValue	= true;
        String pid = "";
        String moid = "";
        try
        {
        	conn = source.getConnection();
                   	//开启事务
                   	tran = new JessUserTransaction(conn);
                   	// The existence check, the insert or update and the commit all run on this one
                   	// connection inside the JessUserTransaction.
                   	tran.begin();
            //检查该条记录是否存在
            sql = "select * from TF_TT_TOPO where id=?";
            // A found row sends control to the update branch; with no row the insert branch runs.
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,toPo.getID());
            rs = pstmt.executeQuery();
            if (rs.next())
            {
                returnValue=false;
                if(rs.getString("pid")!= null)pid = rs.getString("pid");
                if(rs.getString("moid")!= null)moid = rs.getString("moid");
            }
            rs.close();rs = null;
            pstmt.close();pstmt = null;

            if (returnValue)
            {
                sql = "insert into TF_TT_TOPO(id,pid,userid,crtime,Lable,Filename,Molist,Isshare,moid,BGTYPE,BGURL) ";
	            // crtime comes from the database's sysdate and is written only on insert.
	            sql += " values(?,?,?,sysdate,?,?,?,?,?,?,?)";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,toPo.getID());
				pstmt.setString(2,toPo.getPID());
				pstmt.setString(3,toPo.getUserId());
				pstmt.setString(4,toPo.getLable());
				pstmt.setString(5,toPo.getFileName());
				pstmt.setString(6,toPo.getMoList());
				pstmt.setInt(7,toPo.getIsShare());
				pstmt.setString(8,toPo.getMoId());
				pstmt.setInt(9,toPo.getBackGroundType());
				pstmt.setString(10,toPo.getBackGroundURL());
				//保存文件内容到配置文件中
                ToPoMoXML a = new ToPoMoXML();
                // The files are written before executeUpdate, so if the insert fails the XML and
                // VML files are already on disk under this id.
                a.saveXMLFile(toPo.getID(),toPo.getMoXML());
                a.saveVMLFile(toPo.getID(),toPo.getOthVML());//保存另外的VML
                pstmt.executeUpdate();
                pstmt.close();pstmt = null;
                logManager.log("topo",null,toPo.getUserId()+"创建一个拓扑："+toPo.getLable());
            }
          	else
            {
             	sql = "update TF_TT_TOPO set pid=?,lable=?,Molist=?,Isshare=?,moid=?,BGTYPE=?,BGURL=? where id=?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1,toPo.getPID());
                pstmt.setString(2,toPo.getLable());
                pstmt.setString(3,toPo.getMoList());
                pstmt.setInt(4,toPo.getIsShare());
                pstmt.setString(5,toPo.getMoId());
                pstmt.setInt(6,toPo.getBackGroundType());
                pstmt.setString(7,toPo.getBackGroundURL());
                ToPoMoXML a = new ToPoMoXML();
                
                //保存文件内容到配置文件中
                a.saveXMLFile(toPo.getID(),toPo.getMoXML());
                a.saveVMLFile(toPo.getID(),toPo.getOthVML());//保存另外的VML
                pstmt.setString(8,toPo.getID());
                pstmt.executeUpdate();
                pstmt.close();pstmt = null;
                logManager.log("topo",null,toPo.getUserId()+"修改拓扑："+toPo.getLable());
            }
            // setDefaultToPo opens its own connection from source, so the default row is written
            // outside this method's transaction.
            if (toPo.getIsDefault()==ToPo.TOPO_DEFAULT) //设置默认
            {
            	this.setDefaultToPo(toPo.getID(),toPo.getUserId());
            }
                        //提交事务
            tran.commit();
		}
        catch (Exception e)
        {
			result = "保存出错";
			logger.error("ToPoManagerImpl.saveToPo:"+e.getMessage());
            throw e;
        }
		finally
			{
              
				// The rollback runs on every exit, after a successful commit as well. If
				// getConnection failed, tran is still null; the exception that follows is caught
				// here and only logged.
				try
				{
				    tran.rollback();
				}
				catch (Exception e)
				{
					logger.error("saveToPo.rollback:"+e.getMessage());
				}
                BeanUtil.closeResource(pstmt,rs,conn);
            }
		return result;

	}

	/**
	 * Deletes only a view whose id and userid both match, so a user can remove only their own
	 * views; otherwise it returns a fixed message. On a match it removes the row, the view's XML
	 * and VML files, this user's default row for it and every TF_TT_TOPO_LINK row pointing at it.
	 * It then clears the tpid mark that the parent view's XML keeps for this view's managed
	 * object.
	 */
	public String removeToPo(String userId,String toPoId) throws Exception
	{
        String result = "";
		if(toPoId==null||toPoId.equals(""))return "无法删除";
        PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
        String sql = "";
        boolean flag	= false;
        String pid = "";
        String moid = "";
        String lable = "";

		try
		{
			conn = source.getConnection();
			sql = "select ID,PID,MOID,LABLE from TF_TT_TOPO where id=? and userid=?";
			pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,toPoId);
            pstmt.setString(2,userId);

            rs = pstmt.executeQuery();
            if (rs.next())
            {
				flag=true;
				if(rs.getString("PID")!=null)pid = rs.getString("PID");
				if(rs.getString("MOID")!=null)moid = rs.getString("MOID");
				if(rs.getString("LABLE")!=null)lable = rs.getString("LABLE");
            }
            else
            {
		    // This return happens inside the try, so the finally block still closes the statement
		    // and connection.
		    return "该拓扑你没有权限删除";
            }
            rs.close();rs = null;
            pstmt.close();pstmt = null;
            if (flag)
            {
                sql = "delete from TF_TT_TOPO where id=? and userid=?";
                pstmt = conn.prepareStatement(sql);
            	pstmt.setString(1,toPoId);
            	pstmt.setString(2,userId);
            	pstmt.executeUpdate();
				pstmt.close();pstmt = null;
                //删除配置文件中的信息
                ToPoMoXML a = new ToPoMoXML();
                // Files are removed before the default and link rows, so a later SQL failure
                // leaves the view row and its files already gone.
                a.removeXMLFile(toPoId);
                a.removeVMLFile(toPoId);
                sql = "delete from TF_TT_TOPO_Default where tpid=? and userid=?";
                pstmt = conn.prepareStatement(sql);
            	pstmt.setString(1,toPoId);
            	pstmt.setString(2,userId);
            	pstmt.executeUpdate();
				pstmt.close();pstmt = null;

				// 将关联关系取消掉
				sql = "delete from TF_TT_TOPO_LINK where tpid = ?";
				// Link rows are removed for every managed object, whoever created them, because
				// only tpid is matched.
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,toPoId);
				pstmt.executeUpdate();
				pstmt.close();pstmt = null;
				logManager.log("topo",null,userId+"删除了拓扑:"+lable+"ID:"+toPoId);
				// Only views saved with a moid are recorded in a parent view. Passing "" as toPoId
				// sets that mo element's tpid attribute to an empty string in the XML of view pid.
				if (moid!=null&&!moid.trim().equals(""))//解除该拓扑的上级中关联的部分
				{
					this.MoLinkToXML(moid,"",pid,conn,pstmt);
				}
            }
        }
        catch (Exception e)
			{
				result = "删除失败";
				logger.error("ToPoManagerImpl.removeToPo:"+e.getMessage());
				throw e;
			}
			finally
			{
				BeanUtil.closeResource(pstmt,conn);
			}
            return result;
	}
	
	/**
	 * Deletes every default row of the user and then inserts one, so after a successful call the
	 * user has exactly one home view. The two statements run one after the other on the same
	 * connection with no transaction of their own.
	 */
	public String setDefaultToPo(String toPoId,String userId) throws Exception
	{
		String result = "";
		PreparedStatement pstmt = null;
		Connection conn = null;
		String sql = "";

		try
		{
			conn = source.getConnection();
			sql = "delete from TF_TT_TOPO_Default where userid=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			sql = "insert into TF_TT_TOPO_Default(userid,tpid) values(?,?)";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userId);
			pstmt.setString(2, toPoId);
			pstmt.executeUpdate();
			// The business log is written only after both statements succeed.
			logManager.log("topo",null,userId+"将"+toPoId+"拓扑设置为首页");
		}
		catch (Exception e)
		{
			result = "设置失败";
			logger.error("ToPoManagerImpl.setDefaultToPo:" + e.getMessage());
			throw e;
		}
		finally
		{
			BeanUtil.closeResource(pstmt, conn);
		}
		return result;
	}

	
	
	/**
	 * Lists the background image directory under ui.home. When the directory is missing it is
	 * created and null is returned. Otherwise the array has one slot per directory entry, holding
	 * a web path for gif, jpg or bmp files and an empty string for anything else, so callers must
	 * skip the empty slots.
	 */
	public String[] getBackGroundLib() throws Exception 
	{
		String[] result = null;
		String filePath = "topo/images/bg";
		File fp = null;
		try 
		{	
			URL toPoURL = this.getWebResource(filePath);
			String realPath = toPoURL.toURI().getPath();
			fp = new File(realPath);
			if (!fp.exists())
			{
				fp.mkdirs();
			return null;
			}
			File[] files = null;
			if (fp!=null)
			{
				files = fp.listFiles();
			}
			if (files != null)
			{
				result = new String[files.length];
				for (int i = 0; i < files.length; i++)
				{
					result[i] = new String();

					String tmpStr = files[i].getName();

	        		// The type is everything after the first dot, so "a.b.jpg" yields "b.jpg" and
	        		// gets an empty slot. A name with no dot gives indexOf -1 and the whole name
	        		// is taken as the type.
	        		String type = tmpStr.substring(tmpStr.indexOf(".") + 1, tmpStr.length());
    	    		if ((type.toLowerCase().equals("gif")) || (type.toLowerCase().equals("jpg")) || (type.toLowerCase().equals("bmp")))
        			{
        				String filePath1 = files[i].getPath();
						
						//将"\"替换成"/"
						String[] filePathTemp = filePath1.split("sysmgr");
						// The path becomes a web path only when "sysmgr" occurs exactly once. For
						// example "C:\app\sysmgr\topo\images\bg\x.gif" splits into "C:\app\" and
						// "\topo\images\bg\x.gif", giving "/sysmgr/topo/images/bg/x.gif". With no
						// such split, the full file system path is returned as it is.
						if (filePathTemp!=null&&filePathTemp.length == 2)
						{
							String temp = filePathTemp[filePathTemp.length-1];
							filePath1 ="/sysmgr"+temp.replaceAll("\\\\","/");
						}
						result[i] = filePath1;	
        			}
					else
					{
						result[i] = "";
					}
				}
			}
	    	return result;
			} 
		catch (Exception e) 
			{
			throw e;
			}
	}
	
	/**
	 * Loads the user's home view, including its XML and VML content, through the subquery on
	 * TF_TT_TOPO_Default. If the user has none and is not "root", the home view of "root" is used
	 * instead. That recursive call has userId "root", so it never recurses again.
	 */
	public ToPo getDefaultByUserid(String userId) throws Exception
	{
		if(userId == null||userId.equals(""))return null;
		ToPo toPo = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String sql = "";
		try
		{
			conn = source.getConnection();
			
				sql = "select * from TF_TT_TOPO where id=(select tpid from TF_TT_TOPO_Default where userid=?)";
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,userId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				toPo = this.RsToTopo(rs,this.RS_BY_ID);	
			}
			rs.close();
			rs = null;
			
		} 
		catch (Exception e) 
		{
			logger.error("ToPoManagerImpl.getToPoById:"+e.getMessage());
			throw e;
		}
		finally
		{
			BeanUtil.closeResource(pstmt,rs,conn);
		}
		// The fallback runs after finally, so the first connection is already closed before the
		// second lookup opens another.
		if (toPo == null && !userId.equals("root"))
		{
			toPo = this.getDefaultByUserid("root");
		}
		return toPo;
	}
	
	/**
	 * Returns null for an empty id or an unknown view. Otherwise it returns the view with its file
	 * content loaded, and isDefault reflects only whether useId has this view as its home view,
	 * not what was saved with it.
	 */
	public ToPo getToPoById(String ToPoID,String useId) throws Exception
	{
		if(ToPoID == null||ToPoID.equals(""))
		{		
			return null;
		}
		ToPo toPo = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String sql = "";
		try
		{
			conn = source.getConnection();
			
				sql = "select * from TF_TT_TOPO where id=?";
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,ToPoID);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				toPo = this.RsToTopo(rs,this.RS_BY_ID);
				rs.close();
				rs=null;
				pstmt.close();
				pstmt = null;
				sql = "select * from TF_TT_TOPO_Default where userid=? and tpid=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,useId);
				pstmt.setString(2,ToPoID);
				rs = pstmt.executeQuery();
				if (rs.next())
				{
					toPo.setIsDefault(ToPo.TOPO_DEFAULT);
				}
				else
				{
					toPo.setIsDefault(ToPo.TOPO_NO_DEFAULT);
				}
				
				rs.close();
				rs = null;
			}
			else
			{
				return null;
			}
		} 
		catch (Exception e) 
		{
			logger.error("ToPoManagerImpl.getToPoById:"+e.getMessage());
			throw e;
		}
		finally
		{
			BeanUtil.closeResource(pstmt,conn);
		}
		return toPo;

	}

	/**
	 * Finds views that contain MoId and that the user owns or that are shared. A count query sizes
	 * the array and a second query fills it; when the count is zero the result is null, not an
	 * empty array. Wrapping molist in commas makes the match exact per element: for molist
	 * "x_1,x_2", ",x_1,x_2," matches '%,x_2,%' but a MoId of "x_" matches nothing.
	 */
	public ToPo[]getToPoByMoId(String MoId,String userId) throws Exception
	{
		ToPo[] array = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String sql = "";
        int count	= 0;
        try
        {
            conn =source.getConnection();
            // MoId is written into the SQL text with each single quote doubled. String.valueOf
            // turns a null MoId into the text "null".
            sql = "select count(*) as c from TF_TT_TOPO where (userid=? or isshare=1) and ','||molist||',' like '%,"+String.valueOf(MoId).replace("'","''")+",%'";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,userId);
            rs = pstmt.executeQuery();
           	if (rs.next())
           	{
           		count =rs.getInt("c");
           	}
           	rs.close();rs = null;pstmt.close();pstmt = null;

           	if (count>0)
           	{
				array = new ToPo[count];
				sql = "select * from TF_TT_TOPO where (userid=? or isshare=1) and ','||molist||',' like '%,"+String.valueOf(MoId).replace("'","''")+",%'";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,userId);
				rs = pstmt.executeQuery();
				int i =0;
				while (rs.next())
				{
					array[i] = new ToPo();
					// RS_BY_SEARCH keeps list results to table columns and does not read each
					// view's files.
					array[i] = this.RsToTopo(rs,this.RS_BY_SEARCH);
					i++;
				}
				rs.close();rs = null;pstmt.close();pstmt = null;
           	}
        } 
        catch (Exception e) 
        {
        	logger.error("ToPoManagerImpl.getToPoByMoId:"+e.getMessage());
        	throw e;
        }
        finally
        {
        	BeanUtil.closeResource(pstmt,rs,conn);
        }
        return array;
	}



	/**
	 * Returns views the user owns or that are shared, filtered by the label condition from
	 * getWhere and ordered by id descending. A null filter returns null, and a zero count returns
	 * null rather than an empty array. As in getToPoByMoId, the first query's count sizes the
	 * array that the second query fills.
	 */
	public ToPo[] getListBySearch(Filter filter,String userId) throws Exception
	{
		ToPo[] array = null;
		if (filter == null) return null;
        PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String sql = "";
		int count	= 0;

        try
		{
			conn = source.getConnection();
			sql = "select count(*) as c from TF_TT_TOPO where (userid=? or isshare=1) "+this.getWhere(filter);
			pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,userId);
            rs = pstmt.executeQuery();
           	if (rs.next())
           	{
           		count =rs.getInt("c");
           	}
           	rs.close();rs = null;pstmt.close();pstmt = null;
           	if (count!=0)
           	{
				array = new ToPo[count];
				sql = "select * from TF_TT_TOPO where (userid=? or isshare=1)  "+this.getWhere(filter);
				sql+="  order by id desc";
				int i =0;
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,userId);
				rs = pstmt.executeQuery();
				while (rs.next())
				{
					array[i] = new ToPo();
					array[i] = this.RsToTopo(rs,this.RS_BY_SEARCH);
					i++;
				}
				rs.close();rs = null;pstmt.close();pstmt = null;
           	}
        } 
        catch (Exception e) 
        {
        	logger.error("ToPoManagerImpl.getListBySearch:"+e.getMessage());
        	throw e;
        }
        finally
        {
        	BeanUtil.closeResource(pstmt,rs,conn);
        }
        return array;
	}
	/**
	 * Maps each managed-object id in the comma list to the view it is linked to in
	 * TF_TT_TOPO_LINK. For "a,b" the IN list becomes 'a','b', with single quotes doubled. An empty
	 * list returns an empty map without querying. Errors are only logged, so the caller may get an
	 * empty or partial map. When several rows share a moid, the last one read wins.
	 */
	private Map getLinkMap(String MoList)
	{
		Map map = new HashMap();
		if (MoList==null||MoList.equals(""))
		{
			return map;
		}
	        PreparedStatement pstmt = null;
 	        Connection conn = null;
	        ResultSet rs = null;
 	        String sql = "";
        	String inStr = "";

		String[] MoListTemp =  MoList.split(",");
		for(int i=0;i<MoListTemp.length;i++)
		{
			if(i>0)inStr +=",";
			inStr +="'"+MoListTemp[i].replace("'","''")+"'";				
		}
        try
        {
        	conn = source.getConnection();
		sql = "select * from TF_TT_TOPO_LINK where moid in ("+inStr+")";
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next())
                {
                	map.put(rs.getString("moid"),rs.getString("TPID"));
                }
                rs.close();rs = null;
        } 
        catch (Exception e) 
        {
        	logger.error("getLinkMap:"+e.getMessage());
        	
        }
        finally
        {
        	BeanUtil.closeResource(pstmt,rs,conn);
        }
        return map;
	}
	
	/**
	 * 将拓扑中的对象和连线转换为页面绘制脚本
	 */
	public ToPo computeToPo(ToPo toPo) throws Exception
	{
		// Fills in the given ToPo and returns that same instance. Managed objects and link icons
		// from the XML become DrawWorkFlowImage and DrawLink script calls in objectList, and lines
		// between listed objects become AutoDrawObjectLine calls in lineList. When the XML is
		// non-empty, MoList is rebuilt from the managed objects that survived parsing, in XML
		// order, and replaces the stored list. If MoXML is null, nothing is computed.
		ToPo tp = toPo;
		String moObj = "";
		String lineObj ="";
		String molist = "";
		int i=0;
		//特殊处理拓扑关联的对象
		Map map  = this.getLinkMap(tp.getMoList());
		// The link map is read from the stored MoList, before MoList is rebuilt below.
		if (tp.getMoXML()!=null)
		{	
			if (!tp.getMoXML().equals(""))
			{
				List list = this.getToPoObjectListByXML(tp.getMoXML());
				ToPoObject toPoObject = null;
				if (list!=null)
				{
					for (int m =0;m<list.size();m++)
					{
						toPoObject = (ToPoObject)list.get(m);
						if (toPoObject!=null)
						{
							// The object id is turned into a security path by replacing
							// underscores with slashes and adding a leading slash, so "net_sw1" is
							// checked as "/net/sw1" for read right in the fixed object domain.
							String temp = toPoObject.getID().replaceAll("_","/");
							temp = "/"+temp;
							int right = securityManager.check("被管对象域",temp,'r');
							if (toPoObject.getType() == ToPoObject.TYPE_MO)
							{

								if (i==0) 
									molist = toPoObject.getID();
								else 
									molist = molist +","+toPoObject.getID();
								i++;
								//特殊处理被拓扑关联的对象
								String theStr = (String)map.get(toPoObject.getID());
								// theStr is the id of the view this object is linked to, or empty
								// when there is no link row. It becomes the eighth argument of
								// DrawWorkFlowImage.
								if (theStr==null) theStr="";
								// When the read check fails, the object is still drawn, but an
								// empty string is passed in place of its inherit type.
								if (right == com.ralsarex.toptea.auc.SecurityManager.CHK_PASSED)
								{
									moObj += "<script>DrawWorkFlowImage('"+toPoObject.getID()+"','"+toPoObject.getLable()+"',"+toPoObject.getX()+","+toPoObject.getY()+",'"+toPoObject.getImgUrl()+"','"+toPoObject.getMetaData()+"','"+toPoObject.getInheritType()+"','"+theStr+"','"+toPoObject.getMoState()+"')</script>";
								}
								else
								{
									moObj += "<script>DrawWorkFlowImage('"+toPoObject.getID()+"','"+toPoObject.getLable()+"',"+toPoObject.getX()+","+toPoObject.getY()+",'"+toPoObject.getImgUrl()+"','"+toPoObject.getMetaData()+"','','"+theStr+ "','"+toPoObject.getMoState()+"')</script>";
								}
								
							}
							else if (toPoObject.getType() == ToPoObject.TYPE_LINK)
							{
								// Only the link label goes through escapeScript before being
								// placed in the single-quoted script argument.
								moObj += "<script>DrawLink('"+toPoObject.getID()+"','"+this.escapeScript(toPoObject.getLable())+"',"+toPoObject.getX()+","+toPoObject.getY()+",'"+toPoObject.getImgUrl()+"','"+toPoObject.getMetaData()+"','"+toPoObject.getInheritType() +"')</script>";
							}
						}
					}
				}
				tp.setObjectList(moObj);
				tp.setMoList(molist);
			}			
			// Lines are computed from MoList whenever MoXML is non-null. With an empty MoXML this
			// is the list stored on the row, otherwise the list rebuilt above.
			if(tp.getMoList()!=null)
			{
				ConnectionInfo[] lines = this.getToPoAllLine(tp.getMoList());
				if (lines != null)
				{
					for (int j=0;j<lines.length;j++)
					{
						ConnectionInfo mo = lines[j];
						String lable = mo.getName();
						if (lable ==null) lable = "";
						// The connection type goes in unquoted as a number, and a null name
						// becomes an empty label.
						lineObj += "<script>AutoDrawObjectLine('"+mo.getFromMoId()+"','"+mo.getToMoId()+"',"+mo.getConnectionType()+",'"+lable+"');</script>";
					}
					
				}
				tp.setLineList(lineObj);
			}
		}
		return tp;
	}
	
	/**
	 * Collects every connection whose two ends are both in the comma list, skipping type 3. A
	 * connection may be found while visiting either of its ends, so isLineExists keeps one entry
	 * per from, to and type. A list with a single element, including the empty string, returns
	 * null because one object cannot have a line inside the view.
	 */
	public ConnectionInfo[] getToPoAllLine(String toPoMoList)
	{
		if (toPoMoList == null) return null;
		String[] moList = toPoMoList.split(",");
		if (moList==null) return null;
		if (moList.length==1) return null;
		List temp = new ArrayList();
		ConnectionInfo[] links = null;
		for (int i = 0;i<moList.length;i++)
		{
			ConnectionInfo[] conn = this.getToPoOneMoLine(toPoMoList,moList[i]);
			if (conn!=null)
			{
				for (int j=0;j<conn.length;j++)
				{
					if (!isLineExists(temp,conn[j]))
					temp.add(conn[j]);
				}
			}
			conn = null;
		}
		links = new ConnectionInfo[temp.size()];
		temp.toArray(links);
		return links;

	}
	
	/**
	 * Serialises one object's in-view connections as "from,,,to,,,type,,,label", joined by "|||".
	 * For two lines this gives, for example, "a.1,,,a.2,,,0,,,|||a.3,,,a.1,,,2,,,up". It returns
	 * an empty string when there are none or when getToPoOneMoLine returns null.
	 */
	public String getToPoOneMoLineToString(String toPoMoList,String moId)
	{
		String links = "";
		ConnectionInfo[] theLinks = this.getToPoOneMoLine(toPoMoList,moId);
		if (theLinks!=null)
		{
			for (int i=0;i<theLinks.length;i++)
			{
				ConnectionInfo mo = theLinks[i];
				String lable = mo.getName();
				if (lable ==null) lable = "";
				if (i!=0)links +="|||";
				links += mo.getFromMoId()+",,,"+mo.getToMoId()+",,,"+mo.getConnectionType()+",,,"+lable;
			}
		}
		return links;
	}
	
	
	/**
	 * Returns the connections stored on moId's MoInfo whose other end is also in the view.
	 * Underscores become dots on both the list and the id before comparing. It returns null when
	 * moId is the whole list or when the MoInfo has no connection list, and an empty array when
	 * ConfigManager does not know the object.
	 */
	public ConnectionInfo[] getToPoOneMoLine(String toPoMoList,String moId)
	{
		ConnectionInfo[] links = null;
		List temp = new ArrayList();
		String toPoMoList1 = "";

		// Wrapping the list in commas lets indexOf match whole ids: for "a_1,a_2" this gives
		// ",a.1,a.2,", so a connection a.1 to a.2 is kept while a.12 would not match ",a.1,".
		toPoMoList1 = ",";
		toPoMoList1 += toPoMoList.replaceAll("_",".");
		toPoMoList1 +=",";
        if (moId != null  && toPoMoList != null)
		{
			if (moId.equals(toPoMoList))
			{
				return null;
			}

            MoInfo mo = this.configManager.findMoById(moId.replaceAll("_","."));

            if (mo != null)
            {   //连接信息
                List connList = mo.getConnections();
                if (connList == null) return null;
                ConnectionInfo conn = null;
                for (int m = 0; m < connList.size(); m++)
                {
                    conn = (ConnectionInfo)connList.get(m);
                    if (conn == null) continue;
                    // Type 3 connections are never drawn in a topology view.
                    if (conn.getConnectionType()==3)continue;//跳过类型为3的连接
                    if (conn.getFromMoId().equals(moId.replaceAll("_",".")))
                    {
                        if (toPoMoList1.indexOf(","+conn.getToMoId()+",")>=0)
                            temp.add(conn);
                    }
                    else if (conn.getToMoId().equals(moId.replaceAll("_",".")))
                    {
                        if (toPoMoList1.indexOf(","+conn.getFromMoId()+",")>=0)
                            temp.add(conn);
                    } 
                }
            }
            links = new ConnectionInfo[temp.size()];
            temp.toArray(links);
			return links;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Copies table columns into a new ToPo, setting a field only when the column is non-null.
	 * BGTYPE is read with getInt, so SQL NULL becomes 0. In RS_BY_ID mode, an empty or missing XML
	 * file is replaced by a skeleton with empty mos and link sections, so later parsing always
	 * finds a root element.
	 */
	private ToPo RsToTopo(ResultSet rs,int type) throws Exception
	{
		if(rs == null) return null;
		try
		{
			ToPo toPo = new ToPo();
			if(rs.getString("id") != null) toPo.setID(rs.getString("id"));
			if(rs.getString("pid") != null) toPo.setPID(rs.getString("pid"));
			if(rs.getString("userid") != null) toPo.setUserId(rs.getString("userid"));
			if (rs.getString("Crtime") != null) toPo.setCreateTime((rs.getDate("Crtime")).getTime());
			if (rs.getString("lable") != null) toPo.setLable(rs.getString("lable"));
			if (rs.getString("filename") != null) toPo.setFileName(rs.getString("filename"));
			if (rs.getString("Molist") != null) toPo.setMoList(rs.getString("Molist"));
			if (rs.getString("Isshare") != null) toPo.setIsShare(rs.getInt("Isshare"));
			if (rs.getString("moid") != null) toPo.setMoId(rs.getString("moid"));
			toPo.setBackGroundType(rs.getInt("BGTYPE"));
			if (rs.getString("BGURL") != null) toPo.setBackGroundURL(rs.getString("BGURL"));
			if (type==this.RS_BY_ID)//将XML文件中的内容也返回
			{
				ToPoMoXML tpm = new ToPoMoXML();
				toPo.setOthVML(tpm.getVMLById(toPo.getID()));
				String theXml = tpm.getXMLById(toPo.getID());
				if (theXml==null||theXml.equals(""))
				{
					theXml = "<?xml version=\"1.0\" encoding=\"GB2312\"?><objects><mos></mos><link></link></objects>";
				}
				toPo.setMoXML(theXml);		

			}
			return toPo;
		}
		catch (Exception e)
		{
			logger.error("ToPoManagerImpl.RsToTopo:"+e.getMessage());
			throw e;
		}
	}
		
	/**
	 * Builds the label condition appended after the owner-or-shared clause. For label "core" it
	 * returns " and lable like '%core%'", with single quotes doubled; a null or empty label
	 * returns "", so no filtering is done.
	 */
	private String getWhere(Filter filter)
	{
		String where = "";
		if(filter.getLable()!=null&&!filter.getLable().equals(""))
		{
			where += " and lable like '%"+filter.getLable().replace("'","''")+"%'";
		}
		else
		{
			where +="";
		}
		return where;
	} 
	

   /**
    * 加入链接到对象图
    * @param vmlName 对象图名
    * @param toPoId 拓扑Id
    * @param fontId 字体元素id
    * @throws Exception
    */
    private void addLinkOnMo(String vmlName,String toPoId,String fontId)
	throws Exception
	{
        // The file is resolved through the class loader relative to "../vml/", and a missing file
        // makes the method return without change. The text after "id=font_<fontId>" up to the next
        // ">" is removed when the marker occurs exactly once, and the marker is then followed by
        // an href to topoView.jsp for toPoId. For example "id=font_7 href=/old>" becomes
        // "id=font_7 href=/sysmgr/topo/topoView.jsp?id=T1 >". Both replaceAll calls treat their
        // first argument as a regular expression.
        String theVMLFile = "../vml/"+vmlName+".vml";
        try
        {
            EditXML xml = new EditXML();
            URL theVMLURL = this.getClass().getClassLoader().getResource(theVMLFile);
            if (theVMLURL == null) return;
            String realvmlPath = theVMLURL.toURI().getPath();
            String str =xml.getStringByXMLFile(realvmlPath);
            String temp1 = "id=font_"+fontId ;
            String[] tempStr = str.split(temp1);
			String tempStr1 = "";
			if(tempStr!=null&&tempStr.length==2)
			{
				String[] tempStr2 = tempStr[1].split(">");
				if(tempStr2!=null)
				{
					tempStr1 = tempStr2[0];
				}
			}
			if (tempStr1!=null&&!tempStr1.trim().equals(""))
			{
				str = str.replaceAll(tempStr1,"");
			}
			str= str.replaceAll(temp1,"id=font_"+fontId+" href=/sysmgr/topo/topoView.jsp?id="+toPoId+" ");
	        xml.saveNewXML(realvmlPath,str);
		}	
		catch (Exception e)
		{
			logger.error("ToPoManagerImpl.addLinkOnMo:"+e.getMessage());
			throw e;
		}

	}
	/**
	 * Removes every "item_" and turns the remaining underscores into dots, so "item_net_sw1"
	 * becomes "net.sw1".
	 */
	private String getMoid(String moStr)
	{
		return moStr.replaceAll("item_","").replaceAll("_",".");
	}

	private String escapeScript(String s)
	{
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", Integer.valueOf(c)));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Parses a view's XML: each child of the root is a section, and each child of a section is one
	 * object. "mo" elements are completed from ConfigManager, CodeManager and the default
	 * Viewicon. "link" elements are kept only when isExists accepts the view id they carry. One
	 * connection serves every isExists check and is closed in finally.
	 */
	private List getToPoObjectListByXML(String xml) throws Exception
	{
		List list = new ArrayList();
		Connection conn = null;
		boolean flag = false;
		ViewiconManager vim = (ViewiconManager)Context.getContext().getAttribute("viewiconManager");
		CodeManager cm = (CodeManager)Context.getContext().getAttribute("codeManager");
		try
		{
			conn = source.getConnection();
			EditXML ex = new EditXML(xml);
			Element toPoXML = ex.getRootElement();
			if (toPoXML!=null && toPoXML.getChildren().size() > 0)
			{
				int count = toPoXML.getChildren().size();

				for (int i=0;i<count;i++)
				{
					
					Element toPoXMLson = (Element)toPoXML.getChildren().get(i);
					if (toPoXMLson!=null && toPoXMLson.getChildren().size() > 0)
					{
						int count1 = toPoXMLson.getChildren().size();
						for (int j=0;j<count1;j++)
						{
							Element toPoXMLson1 = (Element)toPoXMLson.getChildren().get(j);
							if (toPoXMLson1!=null)
							{
								ToPoObject topoObj = new ToPoObject();
								topoObj.setID(toPoXMLson1.getAttributeValue("id"));
								try
								{
									// An object whose x or y is missing or not an integer is
									// logged and left out, and parsing goes on with the next
									// element.
									topoObj.setX(Integer.parseInt(toPoXMLson1.getAttributeValue("x")));
									topoObj.setY(Integer.parseInt(toPoXMLson1.getAttributeValue("y")));
								}
								catch (NumberFormatException e)
								{
									logger.error("ToPoManagerImpl.getToPoObjectListByXML:"+topoObj.getID()+":"+e.getMessage());
									continue;
								}
								topoObj.setInheritType(toPoXMLson1.getAttributeValue("inheritType"));
								topoObj.setMetaData(toPoXMLson1.getAttributeValue("metadata"));
								topoObj.setToPoId(toPoXMLson1.getAttributeValue("tpid"));

								if (toPoXMLson1.getName().equals("mo"))
								{
									topoObj.setType(ToPoObject.TYPE_MO);
								}
								else if (toPoXMLson1.getName().equals("link"))
								{
									topoObj.setType(ToPoObject.TYPE_LINK);
								}
								if (topoObj.getType()== ToPoObject.TYPE_MO)
								{
									//通过ID查询对象的Lable和url
									MoInfo mo = this.configManager.findMoById(toPoXMLson1.getAttributeValue("id").replaceAll("_","."));
									// A managed object that ConfigManager no longer knows is
									// dropped from the view, so computeToPo also drops it from the
									// rebuilt MoList.
									if(mo == null) continue;
									topoObj.setMoState(cm.isBaseCode("MO_STATE", "1",mo.getState()));
									topoObj.setLable(mo.getCaption());
									Viewicon vi = vim.getDefaultViewicon(Type.TYPE_MO,mo.getDotId());
									if(vi != null) topoObj.setImgUrl(vi.getIconUrl());
								}
								else if (topoObj.getType()== ToPoObject.TYPE_LINK)
								{
									topoObj.setLable(toPoXMLson1.getAttributeValue("lable"));
									// A link element's id is a view id. The link is shown only
									// when that view still exists and the current user owns it or
									// it is shared.
									flag = isExists(topoObj.getID(),conn);

									if(flag)
									{
										topoObj.setImgUrl("/sysmgr/topo/images/link.gif");
									}
									else
									{
										continue;
									}
								}
								
								list.add(topoObj);
							}
						}				
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("ToPoManagerImpl.getToPoObjectListByXML:"+e.getMessage());
			throw e;
		}
		finally
		{
			BeanUtil.closeResource(conn);
		}
		return list;
	}
	/**
	 * Removes the first connection stored on MoId's MoInfo that runs from MoId to toMoId with the
	 * given line type, then writes the MoInfo back through updateMo. Both ids arrive in page form
	 * and go through getMoid first. Line type names map as classic 2, normal 0 and dash 1, and
	 * null or unknown names fall back to 2.
	 */
	private String removeLinkAction(String MoId,String toMoId,String lineType)
		throws Exception
	{
		String result = "";
		MoInfo mo = null;
		List conns = new ArrayList();
		MoId = this.getMoid(MoId);
		toMoId = this.getMoid(toMoId);
		int theLineType = 2;
		try
		{
			if (lineType!=null)
			{
				if (lineType.equals("classic"))
					theLineType = 2;
				else if (lineType.equals("normal"))
					theLineType = 0;
				else if (lineType.equals("dash"))
					theLineType = 1;
			}
			mo = this.configManager.findMoById(MoId);
			// An unknown source object is treated as nothing to remove, and the call returns an
			// empty string.
			if (mo ==null) return "";
			mo = (MoInfo) mo.clone();
			List connList = mo.getConnections();
			for (int i=0;i<connList.size();i++)
			{
				ConnectionInfo conn = (ConnectionInfo)connList.get(i) ;
				if(conn!=null&&conn.getFromMoId()!=null&&conn.getToMoId()!=null)
				{
					if (conn.getFromMoId().equals(MoId)&&conn.getToMoId().equals(toMoId)&&conn.getConnectionType()==theLineType)
					{
						// The loop stops right after the removal, so the shifted list is not
						// visited again and only one duplicate is removed per call.
						connList.remove(conn);
						break;
					}
				}
			}
			mo.setConnections(connList);
			this.configManager.updateMo(mo);
			return result;
		}
		catch (Exception e)
		{
			logger.error("ToPoManagerImpl.removeLink:"+e.getMessage());
			result="删除连线失败："+e.getMessage();
			throw e;
		}
	}
	/**
	 * Adds a connection from MoId to toMoId, or the reverse when character is -1, unless an
	 * identical one is already stored on MoId's MoInfo, and writes the MoInfo back through
	 * updateMo. Line type names map as in removeLinkAction. It returns an empty string both when
	 * the line is added and when it already exists, and a fixed message when MoId is unknown.
	 */
	private String drawLinkAction(String MoId,String toMoId,String lineType,String serviceName,int character)
		throws Exception
	{
		MoInfo mo = null;
		List conns = new ArrayList();
		String result = "";
		MoId = this.getMoid(MoId);
		toMoId = this.getMoid(toMoId);
		int theLineType = 2;
		int flag = 1;
		boolean theFlag = true;
		try
		{
			if (lineType!=null)
			{
				if (lineType.equals("classic"))
					theLineType = 2;
				else if (lineType.equals("normal"))
					theLineType = 0;
				else if (lineType.equals("dash"))
					theLineType = 1;
			}
			mo = this.configManager.findMoById(MoId);
			if (mo ==null) return "对象已经不存在了";
			mo = (MoInfo) mo.clone();
 			
			List connList = mo.getConnections();
			if (connList!=null && connList.size()>0)
			{
				for (int i=0;i<connList.size();i++)
				{
					ConnectionInfo conn = (ConnectionInfo)connList.get(i) ;
					if(conn!=null&&conn.getFromMoId()!=null&&conn.getToMoId()!=null)
					{
						// Only connections stored on the source object are compared, and the match
						// needs source, target and type to be equal.
						if (conn.getFromMoId().equals(MoId)&&conn.getToMoId().equals(toMoId)&&conn.getConnectionType() == theLineType)
						{
							theFlag = false;
							break;
						}
					}
				}
			}
			if (theFlag == false)//连线已存在
			{
				return "";
			}
			ConnectionInfo conn = null;
			if (character ==1)
			{
				// flag is always 1 here and is passed as the fourth byte of the new
				// ConnectionInfo.
				conn = new ConnectionInfo(MoId,toMoId,(byte)theLineType,(byte)flag);
			}
			else if (character== (-1))
			{
				conn = new ConnectionInfo(toMoId,MoId,(byte)theLineType,(byte)flag);
			}
			if (connList == null) connList = new ArrayList();
			connList.add(conn);
			mo.setConnections(connList);
			this.configManager.updateMo(mo);
		}
		catch (Exception e)
		{
			logger.error("ToPoManagerImpl.drawLink:"+e.getMessage());
			result="添加连线失败："+e.getMessage();
			throw e;
		}
		return result;
	}	
	
	/**
	 * Returns true when view id exists and is either owned by the user in the Context or shared
	 * (ISSHARE not 0). A missing row returns false, as do a null connection or id. The caller's
	 * connection is used and is not closed here.
	 */
	private boolean isExists(String id,Connection conn) throws Exception
	{
		boolean flag = true;
		PreparedStatement pstmt = null;
		User user = (User)Context.getContext().getAttribute(Context.USER);
		ResultSet rs = null;
		if (conn==null||id==null)return false;
		try
		{
			String sql = "select id,USERID,ISSHARE from TF_TT_TOPO where id=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,id);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				if (!user.getId().equals(rs.getString("USERID")) && rs.getInt("ISSHARE") == 0)
				{
					flag = false;
				}
			}
			else
			{
				flag = false;
			}
			rs.close();rs =null;
			pstmt.close();pstmt = null;
	    } 
	    catch (Exception e) 
	    {
	    flag = false;
	    throw e;
	    }
	    return flag;
	}
	
	/**
	 * 当相应的网元上引用相应的拓扑的时候，应该把相应网元的XML文件标记一下，该网元被那些拓扑引用了
	 */
	private void MoLinkToXML(String MoId,String toPoId,String xmlToPoId,Connection conn,PreparedStatement pstmt)
		throws Exception
		{
		// Sets the tpid attribute of the mo element with id MoId in view xmlToPoId's XML file and
		// saves the file. Nothing changes when conn is null, the file is empty or no such element
		// exists. removeToPo calls it with an empty toPoId to clear the mark.
		String content = "";
		if(conn == null)return;
		try
		{
			ToPoMoXML a  = new ToPoMoXML();
			//先得到XML内容
			String xml = a.getXMLById(xmlToPoId);
			if (xml!=null&&!xml.equals(""))
			{
				String filecontent = content + xml;
				EditXML tempEx = new EditXML(filecontent);
				Element tempM = tempEx.getElement("mos/mo[@id=\""+MoId+"\"]");
				if (tempM != null)
				{
					tempM.setAttribute("tpid",toPoId);
					a.saveXMLFile(xmlToPoId,tempEx.getNewXmlContent());
				}
			}
			
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Two connections count as the same when source, target and type are equal; the name is
	 * ignored. The linear scan makes getToPoAllLine quadratic in the number of connections found.
	 */
	private boolean isLineExists(List list, ConnectionInfo conn)
	{
		boolean flag = false;
		if (list==null||conn==null)return false;
		for (int i=0;i<list.size();i++)
		{
			ConnectionInfo c = (ConnectionInfo)list.get(i);
			if (c.getFromMoId().equals(conn.getFromMoId())&&c.getToMoId().equals(conn.getToMoId())&&c.getConnectionType() == conn.getConnectionType())
			{
				flag =  true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Deletes every TF_TT_TOPO_LINK row for the object and logs the event even when no row
	 * matched. Database errors are returned as a message rather than thrown.
	 */
	public String removeLink(String MoId)
	{
		String result = "";
		if(MoId ==null) return "解除关联失败：缺少MOID？";
		PreparedStatement pstmt = null;
		Connection conn = null;
		String sql = "";
		ResultSet rs = null;
		try
		{
			conn = source.getConnection();
			sql = "delete from TF_TT_TOPO_LINK where moid = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,MoId);
			pstmt.executeUpdate();
			logManager.log("topo",null,"拓扑关联被解除，MOID："+MoId);
		}
		catch (Exception e)
		{
			logger.error("removeLink:"+e.getMessage());
			result = "解除关联失败："+e.getMessage();
		}
		finally
		{
			BeanUtil.closeResource(pstmt,rs,conn);
		}
		return result;
	}
	/**
	 * Links an object to a view. Null ids and the literal text "null" are rejected. An object
	 * already linked is refused, so the select-then-insert keeps at most one link row per moid.
	 * Creating a link also sets the view's ISSHARE to 1, which makes it visible to every user in
	 * getListBySearch, getToPoByMoId and isExists.
	 */
	public String createLink(String topoId,String MoId)
	{
		String result = "";

		if (topoId != null && MoId != null && !MoId.equals("null"))
		{
			PreparedStatement pstmt = null;
			Connection conn = null;
			String sql = "";
			ResultSet rs = null;
			try
			{
				conn = source.getConnection();
				sql = "select * from TF_TT_TOPO_LINK where moid = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,MoId);
				rs = pstmt.executeQuery();
				if (rs.next())
				{
					result ="该对象已经存在关联？";
					// Returning inside the try still runs the finally block, which closes the open
					// result set, statement and connection.
					return result;
				}
				rs.close();rs =null;
				//关联被创建
				pstmt.close();pstmt = null;

				sql = "insert into TF_TT_TOPO_LINK(tpid,moid) values(?,?)";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,topoId);
				pstmt.setString(2,MoId);
				pstmt.executeUpdate();
				pstmt.close();pstmt = null;
				sql = "update TF_TT_TOPO set ISSHARE=1 where id=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,topoId);
				pstmt.executeUpdate();
				logManager.log("topo",null,"拓扑关联被创建，MOID："+MoId+",拓扑编号："+topoId);
			}
			catch (Exception e)
			{
				logger.error("createLink:"+e.getMessage());
				result = "创建出错："+e.getMessage();
			}
			finally
			{
				BeanUtil.closeResource(pstmt,rs,conn);
			}
		}
		else
		{
			result = "关联条件不足？";
		}

		return result;
	}
	
	
	/**
	 * True when at least one object is linked to the view; errors are only logged and give false.
	 */
	public boolean isLinkByToPoId(String id)
	{
		boolean result = false;
		PreparedStatement pstmt = null;
		Connection conn = null;
		String sql = "";
		ResultSet rs = null;
		try
		{
			conn = source.getConnection();
			sql = "select * from TF_TT_TOPO_LINK where TPID=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,id);
			rs = pstmt.executeQuery();
			if (rs.next()) result =true;
			rs.close();
		}
		catch (Exception e)
		{
			logger.error("isLinkByToPoId:"+e.getMessage());
		}
		finally
		{
			BeanUtil.closeResource(pstmt,rs,conn);
		}
		return result;
	}
	
	/**
	 * Looks for a link on the id or on any of its underscore-separated prefixes and returns the
	 * view of the longest one linked. For "a_b_c" the IN list is 'a','a_b','a_b_c', and sorting by
	 * moid length descending makes a link on "a_b_c" win over one on "a". It returns "" when no
	 * prefix is linked or on error.
	 */
	public String getLinkByMoId2(String id)
	{
		String result = "";
		if(id ==null) return "";

		PreparedStatement pstmt = null;
		Connection conn = null;
		String sql = "";
		ResultSet rs = null;
		String inStr = "";
		try
		{
			String[] temp = id.split("_");
			String temp1 = "";
			for (int i=0;i<temp.length;i++)
			{
				if (i>0)
				{
					inStr +=",";
					temp1 += "_";
				}
				temp1 += temp[i];
				inStr +="'"+temp1.replace("'","''")+"'";	
			}
			conn = source.getConnection();
			sql = "select * from TF_TT_TOPO_LINK where moid in ("+inStr+") order by  length(moid)  desc";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				result = rs.getString("TPID");
			}
			rs.close();
		}
		catch (Exception e)
		{
			logger.error("getTopoIdByMoId2:"+e.getMessage());
			result = "";
		}
		finally
		{
			BeanUtil.closeResource(pstmt,rs,conn);
		}
		return result;
	}

	/**
	 * Exact-match lookup of the view linked to MoId; it returns "" for none, null input or an
	 * error.
	 */
	public String getLinkByMoId(String MoId)
	{
		String result = "";
		if(MoId ==null) return "";
		PreparedStatement pstmt = null;
		Connection conn = null;
		String sql = "";
		ResultSet rs = null;
		try
		{
			conn = source.getConnection();
			sql = "select * from TF_TT_TOPO_LINK where moid = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,MoId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				result = rs.getString("TPID");
			}
			rs.close();
		}
		catch (Exception e)
		{
			logger.error("getTopoIdByMoId:"+e.getMessage());
			result = "";
		}
		finally
		{
			BeanUtil.closeResource(pstmt,rs,conn);
		}
		return result;
	}

	/**
	 * Updates a view's label, owner and share flag. topoId, a non-empty lable and newUserId are
	 * required, otherwise a fixed message is returned. When the owner changes, the old owner's
	 * home-view row for this view is deleted and the new owner's is not set, whatever isDefault
	 * says. When the owner stays, isDefault "1" makes it the home view and any other value removes
	 * that row if present. Errors are returned as a message.
	 */
	public String modifyTopo(String topoId,String isShare,String lable,String oldUserId,String newUserId,String isDefault)
	{		
		String result = ""; 
		if(topoId !=null&&lable !=null&&!lable.equals("")&&newUserId!=null)
		{
			PreparedStatement pstmt = null;
			Connection conn = null;
			String sql = "";
			ResultSet rs = null;
			if (isDefault ==null)
			{
				isDefault = "0";
			}
			int isSetDefault	= 0;
			if (isDefault.equals("1"))
				isSetDefault = 1;
			else
				isSetDefault = 0;
			try
				{
				conn = source.getConnection();
				sql = "update TF_TT_TOPO set LABLE=?,USERID=?,ISSHARE=?";
				sql += "where id=?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1,lable);
				pstmt.setString(2,newUserId);
				// isShare is bound as a string and left for the database to convert.
				pstmt.setString(3,isShare);
				pstmt.setString(4,topoId);
				pstmt.executeUpdate();
				pstmt.close();pstmt = null;	
				
				//修改用户
				if (!oldUserId.equals(newUserId))//原来和现在不相同
				{
					//取消原来用户的首页设置
					sql = "delete from TF_TT_TOPO_DEFAULT where USERID=? and TPID=?";
					// Only the row pairing the old owner with this view is removed; the old
					// owner's other home-view settings stay.
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1,oldUserId);
					pstmt.setString(2,topoId);
					pstmt.executeUpdate();
				}
				else //相同
				{
					if (isSetDefault!=0)//现在被设置成首页
						this.setDefaultToPo(topoId,newUserId);
					else
					{
						boolean flag = false;
						sql = "select * from TF_TT_TOPO_DEFAULT where USERID=? and TPID=?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1,oldUserId);
						pstmt.setString(2,topoId);
						rs = pstmt.executeQuery();
						if (rs.next())
						{	
							flag = true;
						}
						rs.close();rs =null;pstmt.close();pstmt = null;
						if (flag)
						{
							sql = "delete from TF_TT_TOPO_DEFAULT where USERID=? and TPID=?";
							pstmt = conn.prepareStatement(sql);
							pstmt.setString(1,oldUserId);
							pstmt.setString(2,topoId);
							pstmt.executeUpdate();
						}
					}
				}
				logManager.log("topo",null,"拓扑信息被更改,拓扑编号："+topoId);
			}
			catch (Exception e)
			{
				result="保存失败："+e.getMessage();
				logger.error("modifyTopo:"+e.getMessage());
			}
			finally
			{
				BeanUtil.closeResource(pstmt,rs,conn);
			}

		}
		else
		{
			result = "关键项不能为空？";
		}
		return result;
	}

	/**
	 * Moves every view of oldUserId to newUserId in one transaction and deletes the old user's
	 * home-view rows, returning how many views moved. Null ids, equal ids and any failure return
	 * 0. The count is read before the update, inside the same transaction.
	 */
	public int modifyTopoWorker(String oldUserId,String newUserId)
	{
		int theCount = 0;
		if (oldUserId==null||newUserId==null) return 0;
		if (oldUserId.equals(newUserId))return 0;
		PreparedStatement pstmt = null;
		Connection conn = null;
		String sql = "";
		ResultSet rs = null;
		JessUserTransaction tran = null;
		try
		{   
			conn = source.getConnection();
			//采取事务
			tran = new JessUserTransaction(conn);
			tran.begin();
			
			//查询当前该用户拥有的拓扑数量
			sql = "select count(*) as c from TF_TT_TOPO where userid = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,oldUserId);
			rs = pstmt.executeQuery();
			if (rs.next())
			{   
				theCount = rs.getInt("c");
			}
			rs.close();rs = null;pstmt.close();pstmt = null;
			
			//更改
			sql = "update TF_TT_TOPO set userid = ? where userid = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,newUserId); 
			pstmt.setString(2,oldUserId);
			pstmt.executeUpdate();
			pstmt.close();pstmt = null;

			// The new owner's own home view is left unchanged; the moved views never become
			// anyone's home view by this call.
			sql = "delete from TF_TT_TOPO_DEFAULT where USERID = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,oldUserId); 
			pstmt.executeUpdate();
			tran.commit();			
			logManager.log("topo",null,",当前"+oldUserId+"用户的"+theCount+"张拓扑变更给"+newUserId);
		}
		catch(Exception e)
		{
			logger.error("拓扑属主变更失败："+e.getMessage());
			theCount = 0;
		}
		finally
		{
			try
			{   
				// The rollback runs on every exit, after the commit as well. A null tran after a
				// failed getConnection makes this throw, and the exception is only logged.
				tran.rollback();
			}
			catch (Exception e)
			{
				logger.error(e.getMessage());
			}
			BeanUtil.closeResource(pstmt,rs,conn);
		}
		return theCount;
	}	

	/** 类路径下的 "../../" 即 Web 应用的目录(ui.home) */
	private URL getWebResource(String path) throws Exception
	{
		// Resolves path against the ui.home system property. When the property is unset, File
		// takes a null parent and the path is resolved relative to the working directory.
		return new File(System.getProperty("ui.home"), path).toURI().toURL();
	}

	/**
	 * Deletes a background image only when its canonical path lies inside the background
	 * directory; for example "../x.gif" resolves outside it and yields the not-found message. An
	 * empty string means success. The return value of delete is not checked, so a refused deletion
	 * still returns "".
	 */
	private String removeGIF(String str)
	{
		if(str==null) return "文件名为空";
		String result = "";
		try
		{	
			URL bgURL = this.getWebResource("topo/images/bg");
			URL toPoURL = this.getWebResource("topo/images/bg/"+str);
			if (toPoURL!=null && bgURL!=null)
			{
				String realPath = toPoURL.toURI().getPath();
				File fp = new File(realPath);
				String bgPath = new File(bgURL.toURI().getPath()).getCanonicalPath() + File.separator;
				if (!fp.getCanonicalPath().startsWith(bgPath))
					result = "文件不存在";
				else if (fp.exists()) 
					fp.delete();
				else
					result = "文件不存在";
			}
		}
		catch (Exception e)
		{
			result = "删除失败："+e.getMessage();
		}
		return result;
	}
	
	/**
	 * Refuses to delete a background while any view's BGURL contains id as a substring; for
	 * example "x.gif" matches "/sysmgr/topo/images/bg/x.gif". Otherwise the file is removed
	 * through removeGIF. The log entry is written in both cases, and errors come back as a
	 * message.
	 */
	public String removeBackGround(String id)
	{
		String result = "";
		if(id == null) return "文件名为空";
		PreparedStatement pstmt = null;
		Connection conn = null;
		String sql = "";
		ResultSet rs = null;
		try
		{
			conn = source.getConnection();
			sql = "select * from tf_tt_topo where bgurl like '%"+id.replace("'","''")+"%'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (rs.next())result = "背景已经被使用了";
			else result=this.removeGIF(id);
			rs.close();
			logManager.log("topo",null,id+"图片删除");
		}
		catch (Exception e)
		{
			logger.error("背景删除失败："+e.getMessage());
			result = "背景删除失败:"+e.getMessage();
		}
		finally
		{
			BeanUtil.closeResource(pstmt,rs,conn);
		}
		return result;
	}
	
	/**
	 * Returns the MoInfo of each object linked to the view, converting underscores to dots for the
	 * lookup and skipping objects ConfigManager no longer knows. A null topoId returns null, and
	 * errors leave the vector filled only up to the failure.
	 */
	public Vector getToPoLinkMo(String topoId)
	{
		Vector mos = new Vector();
		PreparedStatement pstmt = null;
		if (topoId == null)return null;
		Connection conn = null;
		String sql = "";
		ResultSet rs = null;
		try
		{
			conn = source.getConnection();
			sql = "select * from tf_tt_topo_link where tpid=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1,topoId);
			rs = pstmt.executeQuery();
			while (rs.next())
			{
				String moid = rs.getString("moid");
				MoInfo  mo = configManager.findMoById(moid.replaceAll("_","."));
				if (mo!=null) 
					mos.add(mo);
			}
			rs.close();
		}
		catch (Exception e)
		{
			logger.error("getToPoLinkMo:"+e.getMessage());
		}
		finally
		{
			BeanUtil.closeResource(pstmt,rs,conn);
		}
		return mos;
	}
	/**
	 * Each comma-separated entry has the form "<two chars><mo id>!<metric name><one char>"; for
	 * example "xxnet.sw1!cpu;" looks up MO "net.sw1" and metric "cpu". The result holds "<whole
	 * entry>=<formatted value>" per entry, or "<whole entry>=" when the metric is absent or
	 * formatting fails. Entries without exactly one "!" or whose MO is unknown produce no output
	 * at all.
	 */
	public String[] getMoPerformance(String str)
	{
		
		String[] theResult = null;
		Vector vector = new Vector();
		if(str==null||str.equals("")) return null;
		if (str.equals("undefined")) return null;
		String[] array = str.split(",");
		if(array==null) return null;
		MoInfo mo = null;
		String theMo = "";
		int m = 0;
		for (int i=0;i<array.length;i++)
		{
			if (array[i]==null) continue;
			String[] array1 = array[i].split("!");
			if (array1==null||array1.length!=2) continue;
			//1:获取MO的实际值
			if (!theMo.equals(array1[0].substring(2,array1[0].length())))
			{
				// The MoInfo is looked up again only when the id differs from the previous
				// entry's, so consecutive entries for one object share one lookup.
				theMo = array1[0].substring(2,array1[0].length());
				mo = this.configManager.findMoById(theMo);
			}
			if(mo== null) continue;
			List matas = mo.getType().getPerformances();
			//2:获取性能值
			PerformanceInfo perfo = null;
			String str1 = array1[1].substring(0,array1[1].length()-1) ;
			// The snapshot is fetched once per entry, even for repeated objects, by the MO's dot
			// id.
			perfo = this.pm.fetchSnap(mo.getDotId());
			m=0;
			if(perfo!=null)
			{
				Object objects[][] =null;
				String[] name = perfo.getNames();
				objects = perfo.getValues();
				if (name != null && objects != null)
				{
					for (int j =0;j<name.length;j++)
					{
						// 判断types中是否存在
						PerformanceMetadata  pmd= (PerformanceMetadata)matas.get(j);
						// Metadata is taken by the same index j as the snapshot name, so the
						// type's performance list and the snapshot names must be in the same
						// order, and only the first value row objects[0] is used.
						if (name[j].equals(str1))
						{
							try{
								vector.add(array[i]+"="+pmd.format(objects[0][j]));
							}
							catch(Exception e)
							{
								vector.add(array[i]+"=");
							}
							m++;
							break;
						}
					}
				}
			}
			if (m==0)
			{	
				vector.add(array[i]+"=");
			}
		}
		theResult = new String[vector.size()];
		vector.toArray(theResult);
		return theResult;
	}
}
