package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;

import org.apache.log4j.Category;

public class ConfigManagerImpl implements ConfigManager
{

	private DataSource source; // 数据源对象

	private Category logger = Category.getInstance(ConfigManager.class);

	private BusinessLogger businessLogger; // 业务日志记录器

	/*---系统的数据缓存---*/
	private ConcurrentHashMap<String, MoInfo> allMo = new ConcurrentHashMap<String, MoInfo>(8192);

	// 所有下线状态的对象，每个元素是对象的ID
	private List allOnlineMo = new ArrayList();

	// 从资源对象ID到监控对象的映射关系，key是资源对象id,value是List，List中的元素是MoInfo
	private Map<Integer,List<MoInfo>> resource2MoMap = new HashMap<Integer,List<MoInfo>>();

	/**
	 * 更新对象属性
	 * @param moId
	 * @param attrNames
	 * @param attrValues
	 */
	public void updateMoAttr(String moId, String[] attrNames, String[] attrValues)
	{
		// Delegates with source 0, which is passed through to fireUpdateMo.
		updateMoAttr(moId, attrNames, attrValues, 0);
	}

	public void updateMoAttr(String moId, String[] attrNames,
			String[] attrValues, int _source)
	{
		if (moId == null || attrNames == null || attrValues == null)
		{
			throw new IllegalArgumentException("参数不允许为null");
		}
		if (attrNames.length != attrValues.length)
		{
			throw new IllegalArgumentException("属性名"+attrNames.length+"个!=属性值"+attrValues.length+"个");
		}
		// An unknown id is only warned about; the call returns without an exception.
		final MoInfo mo = (MoInfo)allMo.get(moId);
		if (mo==null)
		{
			logger.warn("对象未找到,id="+moId);
			return;
		}

		// Holding the object's monitor serialises concurrent updates of the same object across the
		// database write, the cache change and the event.
		synchronized (mo)
		{		
			//判断传入的属性是否都是存在的
			AttributeMetadata[] attrMeta=new AttributeMetadata[attrNames.length];
			// Every name is checked before any database work, so a null, duplicate or unknown name
			// rejects the whole call with nothing written.
			for (int i=0;i<attrNames.length;i++)
			{
				if(attrNames[i]==null||attrValues[i]==null)
				{
					throw new IllegalArgumentException("属性名和属性值不能为null");
				}
				for(int j=0;j<i;j++)
				{
					if(attrNames[i].equals(attrNames[j]))
					{
						throw new IllegalArgumentException("不允许给一个属性赋多个值:"+attrNames[i]);	
					}
				}
				attrMeta[i] = mo.getType().getAttribute(attrNames[i]);
				if (attrMeta[i]==null)
				{
					throw new UpdateException("属性不存在:"+attrNames[i]);
				}
			}
			
			StringBuffer sb=new StringBuffer();
			Connection con=null;
			PreparedStatement ps_delete=null;
			PreparedStatement ps_insert=null;
			PreparedStatement ps_update=null;								
			
			try
			{
				for (int i=0;i<attrNames.length;i++)
				{
					String oldValue=mo.getAttribute(attrNames[i]);
					// Unchanged values are skipped, and the connection is opened lazily. If every
					// value is unchanged, no connection is taken, but the cache loop and the event
					// below still run.
					if(attrValues[i].equals(oldValue))
					{
						continue;
					}					
					if (con==null)
					{
						con=source.getConnection();
					}
					// An empty new value deletes the row, an empty old value inserts one, and
					// otherwise the row is updated. For example, "" to "a" inserts, "a" to ""
					// deletes, and "a" to "b" updates.
					if(attrValues[i].length()==0)
					{
						if (ps_delete==null)
						{
							ps_delete = con.prepareStatement("delete tf_tt_attribute where mo_id=? and name=?");
						}
						ps_delete.setString(1, moId);
						ps_delete.setString(2, attrNames[i]);
						ps_delete.addBatch();
						sb.append("删除属性").append(attrNames[i]).append("的值").append(oldValue).append(";");
					}
					else if(oldValue.length()==0)
					{
						if (ps_insert==null)
						{
							ps_insert = con.prepareStatement("insert into tf_tt_attribute(mo_id,name,value) values(?,?,?)");
						}
						ps_insert.setString(1, moId);
						ps_insert.setString(2, attrNames[i]);
						ps_insert.setString(3, attrValues[i]); 
						ps_insert.addBatch();
						sb.append("给属性").append(attrNames[i]).append("赋值;");
					}
					else
					{
						if (ps_update==null)
						{
							ps_update = con.prepareStatement("update tf_tt_attribute set value=? where mo_id=? and name=?");
						}
						ps_update.setString(1, attrValues[i]); 
						ps_update.setString(2, moId);
						ps_update.setString(3, attrNames[i]);
						ps_update.addBatch();
						sb.append("更新属性").append(attrNames[i]).append("的值,由").append(oldValue).append("到").append(attrValues[i]).append(";");
					}					
				}
				// Each batch runs once, in the order delete, insert, update. A statement is only
				// prepared when at least one row needs it.
				if (ps_delete!=null)
				{
					ps_delete.executeBatch();
				}
				if (ps_insert!=null)
				{
					ps_insert.executeBatch();
				}
				if (ps_update!=null)
				{
					ps_update.executeBatch();
				}
			}
			catch(Exception e)
			{
				// On failure the cache has not been touched yet, so it keeps the old values. The
				// log carries the changes described so far.
				logger.error("更新对象错误:"+sb.toString(),e);		
				throw new UpdateException(e);
			}
			finally
			{
				BeanUtil.closeResource(ps_delete,ps_insert, ps_update,con);
			}
							
			
			// The snapshot is taken after the database write but before any cache change, so
			// fireUpdateMo receives the pre-change state as oldMo.
			MoInfo oldMo = null;
			try
			{
				oldMo = (MoInfo)mo.clone();
			}
			catch (CloneNotSupportedException e)
			{				
				throw new UpdateException(e);
			}
			
			for (int i=0;i<attrMeta.length;i++)
			{
				// For attributes whose metadata type is 1, updateAttrDepend runs before
				// setAttribute, so its last argument is still the old value.
				if (attrMeta[i].getType()==1)
				{
					updateAttrDepend(attrNames[i],attrValues[i],mo ,mo.getAttribute(attrNames[i]));				
				}
				mo.setAttribute(attrNames[i],attrValues[i]);		
			}
			
			//写操作日志
			try
			{
				// A failure to write the business log is only logged, so it never undoes an update
				// that has already been written.
				businessLogger.log("cm", moId, sb.toString());
			}
			catch (Exception e)
			{
				logger.error("操作日志错误",e);
			}
			
			fireUpdateMo(oldMo, mo, false, true, false, _source);
		}
	}
	
	/**
     * 获得节点的状态
     * @param node
     * @return
     */
	public int getNodeState( Object node )
	{
		ConfigTreeNode configNode = null;
		String id = "";
		String state = "";
		MoInfo mo = null;
		if( node instanceof ConfigTreeNode )
		{
			configNode = (ConfigTreeNode) node;			
			if( configNode.getNodePath().length > 0 )
			{
				id = BeanUtil.getDotIdbyId( configNode.getNodePath() );
			}			
			if( findMoById( id ) != null )
			{
				mo = this.allMo.get( id );
				state = mo.getState();
			}
		}
		// Returns the parsed state, or 10 when the node is not a ConfigTreeNode, has an empty
		// path, is not cached, or has an empty state. A non-numeric state throws
		// NumberFormatException.
		if( !"".equals( state ) )
		{
			return Integer.parseInt( state );
		}
		else
		{
			return 10;
		}
	}

	public boolean copyMo( String moid, String id )
	{
		MoInfo moInfo = null;
		MoInfo mo = null;

		moInfo = findMoById( moid );
		mo = findMoById( id );

		if( moInfo != null && mo != null )
		{
			try
			{
				// The clone of the source object is owned by the target and created through
				// createMo. The result is false if either object is missing or creation fails.
				MoInfo moClone = (MoInfo) moInfo.clone();
				moClone.setOwner( mo );
				createMo( moClone );
				return true;
			}
			catch( UpdateException e )
			{
				this.logger.error( e );
				return false;
			}
			catch( CloneNotSupportedException e )
			{
				this.logger.error( e );
				return false;
			}
		}
		return false;
	}
	
	public boolean isOnlineMoParentNode(String path)
	{
	    // The pair (path=?, path like path.%) matches the node and its descendants only. "1.2"
	    // matches "1.2" and "1.2.5" but not "1.23". rownum=1 stops at the first hit.
	    String sql = "select id from tf_tt_mo t where rownum=1 and t.state = '-1' and (path=? or path like ?)";
	    Connection conn = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql );
            ps.setString( 1, path );
            ps.setString( 2, path+".%" );
            rs = ps.executeQuery();
            String id = null;
            if( rs.next() )
            {
                return true;
            }
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
	    finally
	    {
	        BeanUtil.closeResource( rs, ps, conn );
	    }
	    
	    return false;
	}
	
	/**
     * 根据父节点的url及类型type查询mo;；
     * @param path
     * @return
     */
	public List searchMoByType( String path, String type )
	{
	    if( type == null || type.equals( "" ))
	    {
	        return null;
	    }
	    List list = new ArrayList();
        MoInfo moinfo = null;
        StringBuffer sql = new StringBuffer( "select id from TF_TT_MO t " );
        sql.append("where  t.state != '-1' ");
        // Matches the type itself and any type whose extend column equals it. State '-1' objects
        // are excluded.
        sql.append( "and t.type in (select type from td_tt_metadata where extend =? or type = ? ) " );
        if( path != null && !path.equals( "" ) )
        {
            // Parameters 3 and 4 are bound only under the same condition that appends this clause,
            // so the two checks must stay identical.
            sql.append( "and (path=? or path like ?) " );
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql.toString() );
            ps.setString( 1, type );
            ps.setString( 2, type );
            if( path != null && !path.equals( "" ) )
            {
                ps.setString( 3, path );
                ps.setString( 4, path+".%" );
            }
            rs = ps.executeQuery();
            String id = "";
            while( rs.next() )
            {
                id = rs.getString( 1 );
                if( id != null && !id.equals( "" ) )
                {
                    moinfo = this.findMoById( id );
                    if( moinfo != null )
                    {
                        list.add( moinfo );
                    }
                }
            }
            // Ids missing from the cache are dropped. After a database error the list built so far
            // is returned.
            return list;
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, conn );
        }
        return list;
	}
	
	public List searchMoByCaption( String caption )
	{
	    List list = new ArrayList();
        MoInfo moinfo = null;
        // Both the column and the argument map % to ψ and _ to ω, so these characters match
        // literally instead of acting as LIKE wildcards. For example, "50%" is searched as "50ψ".
        // A null caption throws NullPointerException.
        StringBuffer sql = new StringBuffer( "select id from TF_TT_MO t where  (replace(replace(caption, '%', 'ψ'), '_', 'ω') like '%'||?||'%') and t.state!='-1' " );
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql.toString() );
            ps.setString( 1, caption.replaceAll( "%", "ψ" ).replaceAll( "_", "ω" ) );
            rs = ps.executeQuery();
            String id = "";
            while( rs.next() )
            {
                id = rs.getString( 1 );
                if( id != null && !id.equals( "" ) )
                {
                    moinfo = this.findMoById( id );
                    if( moinfo != null )
                    {
                        list.add( moinfo );
                    }
                }
            }
            return list;
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, conn );
        }
        return list;
	}
    
    public List searchMoByStartPath( String startPath )
    {
        if( startPath == null || "".equals( startPath ))
        {
            return null;
        }
        List list = new ArrayList();
        MoInfo moinfo = null;
        // The start object itself is included, but objects in state '-1' are not.
        StringBuffer sql = new StringBuffer( "select id from TF_TT_MO t where  ( path=? or path like ? ) and t.state!='-1' " );
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql.toString() );
            ps.setString( 1, startPath );
            ps.setString( 2, startPath+".%" );
            rs = ps.executeQuery();
            String id = "";
            while( rs.next() )
            {
                id = rs.getString( 1 );
                if( id != null && !id.equals( "" ) )
                {
                    moinfo = this.findMoById( id );
                    if( moinfo != null )
                    {
                        list.add( moinfo );
                    }
                }
            }
            return list;
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, conn );
        }
        return list;
    }
    
    public List searchMetadataByCaption( String caption )
    {
        List list = new ArrayList();
        MetadataInfo metadataInfo = null;
        // The same %/_ substitution as searchMoByCaption, applied to metadata captions.
        StringBuffer sql = new StringBuffer( " select type from td_tt_metadata where replace(replace(caption, '%', 'ψ'), '_', 'ω') like '%'||?||'%' " );
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql.toString() );
            ps.setString( 1, caption.replaceAll( "%", "ψ" ).replaceAll( "_", "ω" ) );
            rs = ps.executeQuery();
            String type = "";
            while( rs.next() )
            {
                type = rs.getString( 1 );
                if( type != null && !type.equals( "" ) )
                {
                    metadataInfo = this.findMetadataByType( type );
                    if( metadataInfo != null )
                    {
                        list.add( metadataInfo );
                    }
                }
            }
            return list;
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, conn );
        }
        return list;
    }
	
    public List findAllOnlineMo()
    {
        // Returns the live field list as last filled by allOnlineMo(), not a copy.
        return allOnlineMo;
    }
    
    public List allOnlineMo()
    {
        String sql = "select ID from tf_tt_mo t where t.state='-1'";
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String moid = null;
        // The list is cleared before the query, so after an SQL error it holds only the ids read
        // before the failure.
        this.allOnlineMo.clear();
        try
        {
            con = this.source.getConnection();
            ps = con.prepareStatement( sql );
            rs = ps.executeQuery();

            while( rs.next() )
            {
                moid = rs.getString( "ID" );
                this.allOnlineMo.add( moid );
            }
        }
        catch( SQLException e )
        {
            this.logger.error( "查找所有下线状态对象失败！", e );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, con );
        }
        return this.allOnlineMo;
    }
	
    public List findMoByState( String state )
    {
        List list = new ArrayList();
        String sql = "select ID from tf_tt_mo t where t.state=?";
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String moid = null;
        try
        {
            con = this.source.getConnection();
            ps = con.prepareStatement( sql );
            ps.setString( 1, state );
            rs = ps.executeQuery();

            while( rs.next() )
            {
                moid = rs.getString( "ID" );
                list.add( this.findMoById( moid ) );
            }
        }
        catch( SQLException e )
        {
            this.logger.error( "", e );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, con );
        }
        
        // Returns null rather than an empty list when nothing matches. Elements may be null for
        // ids not in the cache.
        if( list!=null && list.size()>=1 )
        {
            return list;
        }
        
        return null;
    }
    
    public void offlineMo( String moid, String[] offlineMoIds )
    {
        try
        {
            MoInfo mo = (MoInfo) this.allMo.get( moid );
            if( mo == null )
            {
                String msg = "对象不存在";
                throw new UpdateException( msg );
            }
            // Connections are removed from the object and its whole subtree before its state is
            // set to "-1". The extra ids below are handled the same way.
            List list = this.searchMoByStartPath( mo.getDotPath() );
            for( int i=0; i<list.size(); i++ )
            {
                removeConnection( ((MoInfo)list.get( i )).getId() );
            }
            
            if( offlineMoIds!=null && offlineMoIds.length > 0 )
            {
                for( int i=0; i<offlineMoIds.length; i++ )
                {
                    String id = offlineMoIds[ i ];
                    MoInfo moinfo = (MoInfo) this.allMo.get( id );
                    if( moinfo!=null )
                    {
                        List connlist = this.searchMoByStartPath( moinfo.getDotPath() );
                        for( int j=0; j<connlist.size(); j++ )
                        {
                            removeConnection( ( (MoInfo) connlist.get( j ) ).getId() );
                        }
                        updateMoState( id, null, "-1", true, "下线操作" );
                    }
                }
            }
            
            updateMoState( moid, null, "-1", true, "下线操作" );
            
        }
        catch( UpdateException e )
        {
            // Failures are logged and not rethrown.
            this.logger.error( "对象下线失败！", e );
        }
        
    }
    
    private void removeConnection( String moid )
    {
        MoInfo mo = (MoInfo) this.allMo.get( moid );
        List curList = new ArrayList();
        // The loop walks a copy, so changes to mo's own connection list during the updates don't
        // affect the iteration.
        curList.addAll( mo.getConnections() );
        
        //删除依赖;
        for( int i=0; i<curList.size(); i++ )
        {
            ConnectionInfo con = (ConnectionInfo) curList.get( i );
            MoInfo m = null;
            if( mo.getId().equals( con.getToMoId() ) )
            {
                m = findMoById( con.getFromMoId() );
            }
            else if( mo.getId().equals( con.getFromMoId() ) )
            {
                m = findMoById( con.getToMoId() );
            }
            
            // For connections of type 3, the attribute named after the connection is cleared on
            // the object at the other end.
            if( 3 == con.getConnectionType() )
            {
                try
                {
                    MoInfo cm = (MoInfo) m.clone();
                    String conname = con.getName();
                    cm.setAttribute( conname, "" );
                    this.updateMo( cm );
                }
                catch( CloneNotSupportedException e )
                {
                    this.logger.error( "克隆对象失败！", e );
                }
            }
        }
        
        //清空对象的所有连接;
        MoInfo cloneMo = null;
        try
        {
            cloneMo = (MoInfo) mo.clone();
        }
        catch( CloneNotSupportedException e )
        {
            this.logger.error( "克隆对象失败！", e );
        }
        // The object's own connections are cleared through a clone passed to updateMo, not by
        // changing the cached object in place.
        cloneMo.setConnections( new ArrayList() );
        this.updateMo( cloneMo );
        
    }
    
    public String ChineseToBytesString( String chineseStr )
    {
        if( chineseStr == null )
        {
            return null;
        }
        // Uses the platform default charset. Each byte is written as a signed decimal followed by
        // ";", so "A" gives "65;" and bytes above 127 appear negative.
        byte[] b = chineseStr.getBytes();
        StringBuffer result = new StringBuffer();
        for( int i=0;i<b.length;i++)
        {
            result.append( b[i] ).append( ";" );
        }
        return result.toString();
    }
    
    public String bytesToChineseString( String bytesStr )
    {
        if( bytesStr == null )
        {
            return null;
        }
        
        // Must be decoded with the same default charset that encoded it. An empty string splits to
        // one empty field, and new Byte("") throws NumberFormatException.
        String[] f = bytesStr.split( ";" );
        byte[] result = new byte[f.length];
        for( int i=0; i<f.length; i++ )
        {
            result[i] = new Byte( f[i] );
        }
        return new String( result );
    }

	/**
	 * 根据资源Id查找监控对象
	 */
	public List<MoInfo> findMoByResource(int resourceId)
	{
		List list;
		synchronized (resource2MoMap)
		{
			// Returns the shared cached list, or null when no object maps to the resource.
			list = resource2MoMap.get(resourceId);
		}
		return list;
	}
	
	private void _addToResource2MoCache(MoInfo mo)
	{
		int resourceId = mo.getResourceId();
		// A resource id of 0 means no resource, and such objects are never cached here.
		if (resourceId==0)
			return;
		synchronized (resource2MoMap)
		{
			List<MoInfo> moList = resource2MoMap.get(resourceId);
			if (moList==null)
			{
				moList = new ArrayList<MoInfo>();				
				resource2MoMap.put(resourceId,moList);
			}
			moList.add(mo);
		}		
	}
	
	private void _removeFromResource2MoCache(MoInfo mo)
	{
		int resourceId = mo.getResourceId();
		if (resourceId==0)
			return;
		synchronized (resource2MoMap)
		{
			List<MoInfo> moList = resource2MoMap.get(resourceId);	
			if (moList!=null)
			{
				String moId = mo.getId();
				for (int i=0;i<moList.size();i++)
				{
					if (moList.get(i).getId().equals(moId))
					{
						moList.remove(i);
						break;
					}
				}
				// The key is dropped once its list is empty, so findMoByResource returns null
				// rather than an empty list.
				if (moList.size()==0)
				{
					resource2MoMap.remove(resourceId);
				}
			}
		}			
	}
	
	public int updateMoResource(String moId,int resourceId) throws Exception
	{
		MoInfo mo = findMoById(moId);
		if (mo==null)
			throw new Exception("监控对象不存在,ID:"+moId);
		int oldResourceId = mo.getResourceId();
		// Returns the previous resource id. When the id is unchanged, nothing is written.
		if (oldResourceId==resourceId)
			return oldResourceId;
		
		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			// The database is updated first, so a failure leaves the cache and the object's
			// resourceId unchanged.
			conn = source.getConnection();
			ps = conn.prepareStatement("update TF_TT_MO set RESOURCE_ID=? where ID=?");
			ps.setInt(1,resourceId);
			ps.setString(2,moId);
			ps.executeUpdate();
		}
		catch(Exception e)
		{
			logger.error("设置监控对象对应资源对象,更新数据库失败:"+e.getMessage(),e);
			throw e;
		}
		finally
		{
			BeanUtil.closeResource(ps,conn);
		}
		
		synchronized (resource2MoMap)
		{
			if (oldResourceId!=0)
			{
				// Removal must happen before setResourceId, because _removeFromResource2MoCache
				// looks up the list by the object's current resource id.
				_removeFromResource2MoCache(mo);
			}
			mo.setResourceId(resourceId);			
			if (resourceId!=0)
			{
				_addToResource2MoCache(mo);
			}
		}
		
		return oldResourceId;
	}	
	
	public void changeMoStat(int status, String moid, String userid, String notes,
			boolean issub)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs = null;
		try 
		{
			MoInfo mo = this.allMo.get(moid);
			if( mo == null )
			{
				return ;
			}
			String path = mo.getDotPath();
			conn = this.source.getConnection();
			
			// With issub set, the whole subtree (path or path.%) is locked in the database. The
			// cache is updated for the object here and for its owned objects recursively below.
			if( issub ) //递归下属所有节点
			{
				ps = conn.prepareStatement("update tf_tt_mo set state_lock=?,LOCKUSER=?,LOCK_NOTES=? where (path=? or path like ?)");
				ps.setInt(1, status);
				ps.setString(2, userid);
				ps.setString(3, notes);
				ps.setString(4, path);
				ps.setString(5, path+".%");
			}
			else
			{
				ps = conn.prepareStatement("update tf_tt_mo set state_lock=?,LOCKUSER=?,LOCK_NOTES=? where id=?");
				ps.setInt(1, status);
				ps.setString(2, userid);
				ps.setString(3, notes);
				ps.setString(4, moid);					
			} 
			
			ps.executeUpdate();
			mo.setStateLock( status );
			mo.setLockUser( userid );
			mo.setLockNotes( notes );
			allMo.remove( moid );
			allMo.put( moid, mo );
			if( issub ) //递归其下所有子节点
			{
				changeMoSubSnapStat( status, moid, userid, notes );
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so callers cannot tell whether the lock was
			// applied.
			logger.error("修改对象状态失败",e);
		}
		finally
		{
			BeanUtil.closeResource( ps, conn );
		}
	}
		
	//changeMoStat的递归处理,只更新缓存中的下属对象
	private void changeMoSubSnapStat( int status, String moid, String userid, String notes )
			throws Exception
	{
		// Walks the ownership tree depth-first, updating only cached objects and re-putting each
		// under its dot id.
		MoInfo[] ms = findMoByOwnerMo( moid );
		if( ms != null && ms.length >= 1 )
		{
			for( int i=0; i<ms.length; i++ )
			{
				ms[i].setLockUser( userid );
				ms[i].setLockNotes( notes );
				ms[i].setStateLock( status );
				allMo.remove( ms[i].getDotId() );
				allMo.put( ms[i].getDotId(), ms[i] );
				
				changeMoSubSnapStat( status, ms[i].getId(), userid, notes );
			}
		}
		else
		{
			return;
		}
	}


}
