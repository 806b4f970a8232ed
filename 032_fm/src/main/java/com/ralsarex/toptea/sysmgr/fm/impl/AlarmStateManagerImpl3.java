/*
 * Keeps an in-memory sorted map from dotted object paths to per-grade alarm and forecast counts,
 * loads it from the active alarm and forecast tables, then adjusts it from event center events.
 * init registers listeners for the "alarm" topic (mode 0), the "forecast" topic (mode 1) and
 * configuration path changes, then does the first full load. refreshStates rebuilds the whole map.
 * Queries sum the entry for a path with those of its dotted descendants, skip keys the security
 * manager does not report readable, and use the TreeMap order to stop early. Each count change is
 * also pushed to every registered AlarmUpdateState, which getLastUpdateMax reads.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.AbstractListener;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmState;
import com.ralsarex.toptea.sysmgr.fm.AlarmStateManager;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用内存映射的方式来同步告警信息，方便快速查询
 * 
 * 实现的可以查询指定结点的状态告警信息。
 * 
 */
public class AlarmStateManagerImpl3 implements AlarmStateManager
{
	private static final String UPDATESTATE_SESSION_KEY = "updateState";
	/**
	 * Holds AlarmUpdateState trackers, added on session bind and removed on unbind; copy-on-write
	 * lets updateStateMap iterate while sessions bind or unbind.
	 */
	private List updateStates = new CopyOnWriteArrayList();

	private Log logger = LogFactory.getLog( getClass() );

	private DataSource source;

	private TopicEventCenter eventCenter;

	// 指针在TreeMap中移动，一旦发现在右端不能匹配，就可以立即停止
	private volatile TreeMap< String, AlarmState > cache = new TreeMap< String, AlarmState >();
	/**
	 * Both managers are read from the context when this object is constructed, so the context must
	 * already hold them.
	 */
	ConfigManager configManager = (ConfigManager) Context.getContext()
			.getAttribute( "configManager" );
	com.ralsarex.toptea.auc.SecurityManager securityManager = (com.ralsarex.toptea.auc.SecurityManager) Context
			.getContext().getAttribute( "securityManager" );

	public void setDataSource( DataSource _source )
	{
		source = _source;
	}

	public void setEventCenter( TopicEventCenter _eventCenter )
	{
		eventCenter = _eventCenter;
	}

	/**
	 * mode picks which per-mode count array of each AlarmState this listener changes.
	 */
	private class AlarmStateListener extends AbstractListener
	{
		private int mode;

		public AlarmStateListener( int mode )
		{
			this.mode = mode;
		}

		public boolean accepts( EventObject event )
		{
			if ( event instanceof AlarmEventObject )
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public void onEvent( EventObject event )
		{
			synchronized ( AlarmStateManagerImpl3.this ) {
			AlarmEventObject alarmEvent = (AlarmEventObject) event;
			
			// Every type except 3 carries an AlarmInfo array and is applied incrementally; type 3
			// reloads everything from the database.
			if(alarmEvent.getType()!=3){
				AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
				for ( int i = 0; i < infos.length; i++ )
				{
					AlarmInfo info = infos[ i ];
					String moId = info.getMoId();
					// The cache key is the object's dotted path when configManager knows the id,
					// otherwise the raw id.
					String path = moId;
					MoInfo mo = configManager.findMoById( moId );
					if ( mo != null )
					{
						path = mo.getDotPath();
					}
					int grade = info.getCurrentGrade();
	
					// An info with a grade of -1 is skipped; later infos in the same array are
					// still applied.
					if ( grade == -1 )
					{
						continue;
					}
	
					// For an uncached path only an add creates an entry; clears, grade changes and
					// ack changes for such paths are ignored.
					if ( cache.containsKey( path ) )
					{
						AlarmState state = cache.get( path );
						int[] states = state.getStates( mode );
						if ( alarmEvent.getType() == 0 )// 新增告警
						{
							logger.debug( "ADD===" + mode + " " + states[ grade ] );
							// grade indexes the per-mode count array directly, and the same delta
							// is pushed to the session trackers.
							states[ grade ]++;
							updateStateMap( grade, 1, mode );
							state.addAckStatus( mode, info.getCurrentGrade( ), info.getAckStatus( ), 1 );
						}
						else if ( alarmEvent.getType() == 2 )// 更新告警
						{
							// doNothing
						}
						else if ( alarmEvent.getType() == 1 )// 清除告警
						{
							states[ grade ]--;
							updateStateMap( grade, -1, mode );
							state.addAckStatus( mode, info.getCurrentGrade( ), info.getAckStatus( ), -1 );
						}
						else if ( alarmEvent.getType() == 4 )// 级别改变
						{
							// Old and new grades always come from infos[0] and infos[1], and the
							// return ends the handler, so one grade change is applied per event.
							// Example: old 2, new 4 gives states[2]-- and states[4]++, with -1 at
							// grade 2 and +1 at grade 4 sent to the trackers; ack counts stay as
							// they were.
							AlarmInfo orgin = infos[ 0 ];
							AlarmInfo current = infos[ 1 ];
							int orginGrade = orgin.getCurrentGrade();
							int currentGrade = current.getCurrentGrade();
							states[ orginGrade ]--;
							states[ currentGrade ]++;
							updateStateMap( orginGrade, -1, mode );
							updateStateMap( currentGrade, 1, mode );
							return;
						}
						else if ( alarmEvent.getType() == 8 )// 告警确认状态改变
						{
							state.addAckStatus( mode, info.getCurrentGrade( ), info.getAckStatus( ), 1 );
							// 可能有状态修改，要修改原来状态的数据
							String oldValue = AlarmTrackInfo.getAlarmAttributeOldValue( info, 8 );
							if ( oldValue != null && oldValue.length() > 0 )
							{
								state.addAckStatus( mode, info.getCurrentGrade( ), Integer.parseInt( oldValue ), -1 );
							}
						}
					}
					else
					{
						if ( alarmEvent.getType() == 0 )// 新增告警
						{
							AlarmState state = new AlarmState( moId, path );
							// A new entry starts with a count of 1 at this grade.
							state.getStates( mode )[ grade ] = 1;
							cache.put( path, state );
							updateStateMap( grade, 1, mode );
							state.addAckStatus( mode, info.getCurrentGrade( ), info.getAckStatus( ), 1 );
						}
					}
				}
			}else{
				refreshStates();
			}
			}
		}
	}

	public void init()
	{
		logger.debug( "告警（预警）状态管理初始化 。。。" );
		eventCenter.addListener( "alarm", new AlarmStateListener(0) );
		eventCenter.addListener( "forecast", new AlarmStateListener(1) );
		// 配置点重新定位事件
		eventCenter.addListener( "cm", new AbstractListener()
		{
			// Only MapEvents whose "type" is "updateTreeNodePath" are accepted; paths are the
			// cache keys, so a moved node leaves keys stale and forces a full reload.
			public boolean accepts( EventObject event )
			{
				if ( event instanceof MapEvent )
				{
					MapEvent me = (MapEvent) event;
					String type = (String) me.getMap().get( "type" );
					if ( "updateTreeNodePath".equals( type ) )
						return true;
				}
				return false;
			}

			public void onEvent( EventObject event )
			{
				// 配置点重新定位，完全重新加载
				refreshStates();
			}

		} );
		// setDataSource and setEventCenter must be called before init, which uses both here.
		refreshStates();
	}

	/**
	 * Sums every readable entry into a fresh state whose id and path are empty.
	 */
	public synchronized AlarmState getCurrentRootState()
	{
		AlarmState state = new AlarmState( "", "" );
		Iterator< String > iter = cache.keySet().iterator();
		while ( iter.hasNext() )
		{
			String key = iter.next();
			int resultCheck = check( key );
			if ( resultCheck != CHECK_TRUE )
			{
				continue;
			}
			state.addStates( cache.get( key ) );
		}
		return state;
	}

	/**
	 * Returns only the entry stored for this object, with no descendants and no permission check;
	 * ids unknown to configManager give null.
	 */
	public synchronized AlarmState getCacheState(String moId){
		MoInfo mo = configManager.findMoById( moId );
		if(mo!=null)
			return cache.get(mo.getDotPath());
		else
			return null;
	}
	
	public AlarmState getCurrentState( String moId )
	{
		return getCurrentStateWithCheckUser( moId, true );
	}

	/**
	 * Example: ROOT.A.B is a child of ROOT.A; ROOT.AB is not, because the character after the
	 * prefix is 'B' and not '.'; equal strings are not children.
	 */
	private boolean isChildPath( String childPath, String testPath )
	{
		if ( childPath.startsWith( testPath ) // 一定会是“子”结点的前缀
				&& childPath.length( ) > testPath.length( ) && childPath.charAt( testPath.length( ) ) == '.' ) // ROOT.A.B
																												// 和
																												// ROOT.A.Basvn中后者也具备前缀“ROOT.A.B”，要特殊考虑
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * checkUser为false时不检查用户权限。
	 */
	public Map getCurrentStatesWithCheckUser( String[] moIds, boolean checkUser )
	{
		// Each id is queried on its own, so overlapping subtrees are counted once for every id
		// that covers them.
		Map result = new HashMap( );
		for ( int i = 0; i < moIds.length; i++ )
		{
			AlarmState state = getCurrentStateWithCheckUser( moIds[ i ], checkUser );
			if ( state != null )
				result.put( moIds[ i ], state );
		}
		return result;
	}

	public Map getCurrentStates( String[] moIds )
	{
		return getCurrentStatesWithCheckUser( moIds, true );
	}

	/*
	 * checkUser为false时不检查用户权限。
	 */
	public synchronized AlarmState getCurrentStateWithCheckUser( String moId, boolean checkUser )
	{
		String path = moId;
		MoInfo mo = configManager.findMoById( moId );
		if ( mo != null )
		{
			path = mo.getDotPath();
		}
		AlarmState state = new AlarmState( moId, path );
		// Keys starting with path sort together right after it, so the scan starts there and stops
		// at the first readable key that does not start with path.
		Map< String, AlarmState > tailMap = cache.tailMap( path );
		Iterator< String > iter = tailMap.keySet().iterator();
		while ( iter.hasNext() )
		{
			String key = iter.next();
			// With checkUser false, every key is counted without asking the security manager.
			final int resultCheck = ( checkUser ? check( key ) : CHECK_TRUE );
			if ( resultCheck != CHECK_TRUE )
				{ continue; }
			else
			{
				// Example for path ROOT.A: ROOT.A and ROOT.A.B are added, ROOT.AB is skipped
				// because it shares the prefix without being a child, and ROOT.B ends the scan.
				if ( isChildPath( key, path ) || key.equals( path ) )
				{
					state.addStates( cache.get( key ) );
				}
				else if ( !key.startsWith( path ) )
				{
					break; // 指针在TreeMap中移动，一旦发现在右端不能匹配，就可以立即停止
				}
			}
		}
		return state;
	}

	private synchronized AlarmState _getPathState( String path, String[] excludePaths )
	{
		// A null or empty path scans the whole map, and _checkPath then accepts every key not
		// excluded.
		AlarmState state = new AlarmState( null, path );
		Map< String, AlarmState > tailMap = cache;
		if(path!=null&&path.length()>0)
			tailMap = cache.tailMap(path);
		Iterator< String > iter = tailMap.keySet().iterator();
		while ( iter.hasNext() )
		{
			String key = iter.next();
			int resultCheck = check( key );
			if ( resultCheck != CHECK_TRUE )
			{
				continue;
			}
			int checkPath = _checkPath( key, path, excludePaths );
			if(checkPath==CHECK_TRUE)
				state.addStates( cache.get( key ) );
			else if(checkPath==CHECK_BREAK)
				break; // 指针在TreeMap中移动，一旦发现在右端不能匹配，就可以立即停止
		}
		return state;
	}
	
	private final static int CHECK_TRUE = 1;
	private final static int CHECK_BREAK = 2;
	private final static int CHECK_FALSE = 0;
	
	/**
	 * A key not starting with the include path gives CHECK_BREAK and stops the sorted scan; one
	 * starting with it but outside it, or under an excluded path, gives CHECK_FALSE, which only
	 * skips that key.
	 */
	private int _checkPath(String checkPath,String path, String[] excludePaths){
		// Example with path ROOT.A and exclude ROOT.A.X: ROOT.A.X.Y gives CHECK_FALSE, ROOT.A.Y
		// gives CHECK_TRUE, ROOT.AB gives CHECK_FALSE and ROOT.B gives CHECK_BREAK.
		if ( path == null || path.length() <=0 || isChildPath( checkPath, path ) || checkPath.equals( path ) )
		{
			if(excludePaths!=null&&excludePaths.length>0){
				for ( int i = 0; i < excludePaths.length; i++ )
				{
					if ( isChildPath( checkPath, excludePaths[ i ] ) || checkPath.equals( excludePaths[ i ] ) )
						return CHECK_FALSE;
				}
				return CHECK_TRUE;
			}else
				return CHECK_TRUE;
		}else
			return checkPath.startsWith( path ) ? CHECK_FALSE : CHECK_BREAK;
	}
	
	/**
	 * Each include path is summed separately, so nested includes such as ROOT.A and ROOT.A.B count
	 * ROOT.A.B's entry twice.
	 */
	public AlarmState getPathState( String[] includePaths, String[] excludePaths )
	{
		if ( includePaths == null || includePaths.length == 0 )
		{
			return _getPathState(null,excludePaths);
		}
		else
		{
			AlarmState state = new AlarmState( );
			for ( int i = 0; i < includePaths.length; i++ )
			{
				AlarmState loopState = _getPathState(includePaths[i],excludePaths);
				state.addStates( loopState );
			}
			return state;
		}
	}

	// 按mode+grade来归并状态
	private void updateStateMap(int grade ,int value,int mode){
		// Runs inside the listener's lock and sends the same grade delta to every registered
		// session tracker.
		Iterator iter = updateStates.iterator();
    	while(iter.hasNext()){
    		AlarmUpdateState state = (AlarmUpdateState)iter.next();
    		state.updateState(grade,value,mode);
    	}
	}
	
	// 强制更新状态
	public synchronized void refreshStates()
	{
		// Built in a fresh map and swapped in at the end, so readers of the volatile cache see
		// either the old or the complete new map. A failed query throws BaseException, and the old
		// map stays.
		TreeMap< String, AlarmState > map = new TreeMap< String, AlarmState >();
		// Level counts for both modes are loaded before ack counts, and all four queries fill the
		// same map, creating entries as needed.
		loadAllAlarmState(0,map );
		loadAllAlarmState(1,map );
		loadAllAlarmAckStatus(0,map );
		loadAllAlarmAckStatus(1,map );
		cache = map;
		logger.debug( "共加载告警（预警）状态对象 " + cache.size() + " 个。" );
	}

	public int getLastUpdateMax()
	{
		return getLastUpdateMax(0);
	}

	/**
	 * The first call stores a new tracker under "updateState" and returns -1. Later calls return
	 * the highest grade with a positive net change since the previous call, then zero that mode's
	 * counts. Example: an add then a clear at grade 3 nets 0, giving -1. The tracker gets deltas
	 * only after valueBound has added it to updateStates.
	 */
	public int getLastUpdateMax(int mode)
	{
		AlarmUpdateState updateState = null;
		try{
			// A failed lookup is logged and handled as if no tracker were stored.
			updateState = (AlarmUpdateState) Context.getContext().getAttribute(UPDATESTATE_SESSION_KEY);
		}catch(Exception e){
			logger.error(e);
		}
		int max = -1;
		if ( updateState == null )
		{
			updateState = new AlarmUpdateState( );
			Context.getContext().setAttribute( UPDATESTATE_SESSION_KEY, updateState );
		}
		else
		{
			max = updateState.getMaxGrade(mode);
			updateState.empty(mode);
		}
		return max;
	}

	/**
	 * Each row gives one object, one grade and its count; ids that resolve to the same path share
	 * one entry.
	 */
	public void loadAllAlarmState(int mode,Map<String,AlarmState > stateMap)
	{
		// 从数据库中查询所有的告警
		String alarmSql = "SELECT ALARM.MO_ID,ALARM.ALARM_CURRENTGRADE,count(*) FROM " + _getActiveAlarmTable(mode) + " ALARM "
				+ "GROUP BY ALARM.MO_ID,ALARM.ALARM_CURRENTGRADE";
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			connection = source.getConnection();
			stmt = connection.createStatement();
			rs = stmt.executeQuery( alarmSql );
			while ( rs.next() )
			{
				final String id = rs.getString( 1 );
				final int grade = rs.getInt( 2 );
				final int count = rs.getInt( 3 );
				String path = id;
				MoInfo mo = configManager.findMoById( id );
				if ( mo != null )
					path = mo.getDotPath();
				AlarmState state = stateMap.get( path );
				if ( state == null )
				{
					state = new AlarmState( id, path );
					stateMap.put( path, state );
				}
				state.setState( grade, count ,mode);
			}
		}
		catch ( SQLException e )
		{
			logger.debug("加载所有对象的告警（预警）级别状态失败, mode:" + mode + " , " + e.getMessage(), e );
			// The SQLException is wrapped in BaseException, which stops refreshStates before the
			// swap; the finally block still closes the result set, statement and connection.
			throw new BaseException( "加载所有对象的告警（预警）级别状态失败, mode:" + mode, e );
		}
		finally
		{
			BeanUtil.closeResource( rs, stmt, connection );
		}
	}

	/**
	 * Counts active rows per object, grade and ack status, which setAckStatus stores per mode.
	 */
	public void loadAllAlarmAckStatus(int mode,Map<String,AlarmState > stateMap)
	{
		String alarmSql = "select t.mo_id,t.alarm_currentgrade,t.ack_status,count(*) from "
				+ _getActiveAlarmTable(mode) +" t "
				+ "group by t.mo_id,t.alarm_currentgrade,t.ack_status";
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			connection = source.getConnection();
			stmt = connection.createStatement();
			rs = stmt.executeQuery( alarmSql );
			while ( rs.next() )
			{
				final String id = rs.getString( 1 );
				final int grade = rs.getInt( 2 );
				final int ackStatus = rs.getInt( 3 );
				final int count = rs.getInt( 4 );
				String path = id;
				MoInfo mo = configManager.findMoById( id );
				if ( mo != null )
				{
					path = mo.getDotPath();
				}
				AlarmState state = stateMap.get( path );
				if ( state == null )
				{
					state = new AlarmState( id, path );
					stateMap.put( path, state );
				}
				state.setAckStatus( mode, grade, ackStatus, count );
			}
		}
		catch ( SQLException e )
		{
			logger.debug("加载所有对象的告警（预警）确认状态失败, mode:" + mode + " , " + e.getMessage(), e );
			throw new BaseException( "加载所有对象的告警（预警）确认状态失败, mode:" + mode, e );
		}
		finally
		{
			BeanUtil.closeResource( rs, stmt, connection );
		}
	}

	/**
	 * Per-session net count changes for grades 0 to 4, with one array for AlarmInfo.MODE_ALARM and
	 * the other for every other mode.
	 */
	public class AlarmUpdateState implements HttpSessionBindingListener
	{
		private int[] states = new int[ 5 ];
		private int[] forecastStates = new int[ 5 ];

		public void valueBound( HttpSessionBindingEvent arg0 )
		{
			updateStates.add( this );
		}

		public void valueUnbound( HttpSessionBindingEvent arg0 )
		{
			updateStates.remove( this );
		}

		public void updateState( int grade, int value , int mode)
		{
			int[] states = (mode==AlarmInfo.MODE_ALARM?this.states:forecastStates);

			// A grade outside 0 to 4 throws ArrayIndexOutOfBoundsException.
			states[ grade ] = states[ grade ] + value;
		}

		public void empty( int mode)
		{
			int[] states = (mode==AlarmInfo.MODE_ALARM?this.states:forecastStates);
			for ( int i = 0; i < states.length; i++ )
			{
				states[ i ] = 0;
			}
		}

		public int getMaxGrade(int mode)
		{
			int[] states = (mode==AlarmInfo.MODE_ALARM?this.states:forecastStates);
			int max = -1;
			for ( int i = 0; i < states.length; i++ )
			{
				int value = states[ i ];
				// Because i only grows, this keeps the highest grade with a positive net count;
				// negative counts are ignored. Example: [0,2,0,1,0] gives 3.
				if ( i > max && value > 0 )
					max = i;
			}
			return max;
		}
	}

	/**
	 * Converts the dotted path to a slash path, so ROOT.A becomes /ROOT/A, and asks for 'r'
	 * access. Any exception leaves 0, which equals CHECK_FALSE, so callers skip the key.
	 */
	public int check( String path )
	{
		int result = 0;
		try
		{
			String p = path.replaceAll("[.]", "/");
			result = securityManager.check( "被管对象域","/"+p,'r' );
		}
		catch ( Exception e )
		{
			logger.error( e );
		}
		return result;
	}
	
	/**
	 * AlarmInfo.MODE_ALARM selects TF_TT_ALARM; every other mode selects TF_TT_FORECAST.
	 */
	private String _getActiveAlarmTable(int mode){
		return (mode==AlarmInfo.MODE_ALARM?"TF_TT_ALARM":"TF_TT_FORECAST");
	}

}
