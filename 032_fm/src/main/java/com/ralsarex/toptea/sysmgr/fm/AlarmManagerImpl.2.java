package com.ralsarex.toptea.sysmgr.fm;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.Callback;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * Persists alarms and reads them back by filter. Type 0 rows go to the active alarm table, type 1
 * to the ignore table, and merged alarms go to the unite table.
 */
public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener
{
	private String modeName;
	
	private DataSource source;
	private ConfigManager manager;
	private AlarmTrackManager alarmTrackManager;
	private TopicEventCenter eventCenter;
	private Log logger;
	
	/**
	 * Skips alarms with current grade -1. Alarms with state 1 are discharged, not written. Every
	 * other type 0 or type 1 alarm is updated if it has an id, or inserted with a new id if it
	 * does not. All writes for one call share a single connection.
	 */
	private void addAlarmToDB(AlarmInfo[] alarmInfos,Map<AlarmInfo, List<AlarmInfo>> uniteEventInfos)
	{
		Connection con = null;
		
		PreparedStatement ps1 = null;//insert active_alarm
		PreparedStatement ps2 = null;//update active_alarm
		PreparedStatement ps3 = null;//insert unite_alarm
		PreparedStatement ps4 = null;//insert ignore_alarm
		PreparedStatement ps5 = null;//update ignore_alarm
		
		// The clock is read once, so every MONTH value written in this call is the same. Calendar
		// months start at 0, so January is stored as 1.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		List<String> toDischargeNormal = new ArrayList<String>();//需清除的普通告警
		List<String> toDischargeIgnore = new ArrayList<String>();//需清除的忽略告警
		
		List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
		
		try
		{
			con = source.getConnection();
			
			// An alarm whose type is neither 0 nor 1 gets no row, but its tracks and merged alarms
			// are still queued below.
			for(int i=0;i<alarmInfos.length;i++)
			{
				AlarmInfo alarm = alarmInfos[i];
				
				if(alarm.getCurrentGrade() == -1)//抑制
				{
					continue;
				}
				
				if(alarm.getState() == 1)//已经清除的告警不需要入库
				{
					if(alarm.getType() == 0)
					{
						toDischargeNormal.add(alarm.getId());
					}
					else if(alarm.getType() == 1)
					{
						toDischargeIgnore.add(alarm.getId());
					}
					
					continue;
				}

				String id = alarm.getId();
				
				PreparedStatement ps = null;
				
				if(alarm.getType() == 0)//普通告警
				{
					if(id != null && id.length()!=0)//update
					{
						alarm.setReceiveTime(System.currentTimeMillis());
						// Each statement is prepared on first use and reused as a batch for later
						// alarms of the same kind.
						if(ps2 == null)
						{
							StringBuffer sql_update = new StringBuffer();
							sql_update.append(new StringBuilder(" update ").append(_getActiveAlarmTable()).append(" set MO_ID=?,SOURCE=?,ALARM_CODE=?, ").toString());
							sql_update.append(" ALARM_CONTENT=?, ALARM_ORIGINALGRADE=?,");
							sql_update.append(" ALARM_CURRENTGRADE=?, ALARM_FIRSTOCCURTIME=?,");
							sql_update.append(" ALARM_LASTOCCURTIME=?, ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?,");
							sql_update.append(" ALARM_COUNT=?, ALARM_STATE=?, CASE_ID=?, MAIN=?, CREATOR_ID=?,");
							sql_update.append(" CREATOR_TYPE=?, ADDITIONAL_INFO=?, PATH=?");
							// ALARM_ID is bound last, at index 19. This matches the insert's
							// column order, so one set of bindings serves both statements.
							sql_update.append(" where ALARM_ID = ?");
							
							ps2 = con.prepareStatement(sql_update.toString());
						}
						
						ps = ps2;
					}
					else //insert
					{
						/*******************************为告警生成ID*******************************/
						id = this._generateAlarmId();
						alarm.setId(id);
						alarm.setReceiveTime(System.currentTimeMillis());
						// On insert, first receive time equals receive time. On update it keeps
						// the alarm's stored value.
						alarm.setFirstReceiveTime(alarm.getReceiveTime());
						
						if(ps1 == null)
						{
							StringBuffer sql_insert = new StringBuffer();
							sql_insert.append(new StringBuilder(" insert into ").append(_getActiveAlarmTable()).append("( ").toString());
							sql_insert.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,   ");
							sql_insert.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME, ");
							sql_insert.append(" ALARM_RECEIVETIME, ALARM_FIRST_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
							sql_insert.append(" CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, PATH,");
							sql_insert.append(" ALARM_ID ) ");
							sql_insert.append(" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
							ps1 = con.prepareStatement(sql_insert.toString());
						}
						
						ps = ps1;
					}

					ps.setString(1, alarm.getMoId());
					ps.setString(2, alarm.getSource());
					ps.setString(3, alarm.getCode());
					ps.setString(4, alarm.getContent());
					ps.setInt(5,alarm.getOriginalGrade());
					ps.setInt(6, alarm.getCurrentGrade());
					ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
					ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
					ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
					// A first receive time of 0 or less is written as NULL.
					ps.setTimestamp(10, alarm.getFirstReceiveTime()>0?(new Timestamp(alarm.getFirstReceiveTime())):null);
					ps.setInt(11, alarm.getCount());
					ps.setInt(12, alarm.getState());
					ps.setString(13, alarm.getCaseId());
					ps.setInt(14, alarm.getMainType());
					ps.setString(15, alarm.getCreatorId());
					ps.setInt(16, alarm.getCreatorType());
					ps.setString(17, alarm.getAdditionalInfoString());
					// Uses the MO's dot path when the config manager knows the MO, and falls back
					// to the raw MO id otherwise.
					String path = alarm.getMoId();
					if(manager.findMoById(alarm.getMoId()) != null)
					{
						path = manager.findMoById(alarm.getMoId()).getDotPath();
					}
					ps.setString(18, path);
					ps.setString(19,alarm.getId());
					
					ps.addBatch();
				}
				else if(alarm.getType() == 1){//忽略告警
					if(id != null && id.length() != 0){
						alarm.setReceiveTime(System.currentTimeMillis());
						
						if (ps5 == null) {
							StringBuffer sql_update = new StringBuffer();
							sql_update.append(new StringBuilder(" update ").append(_getIgnoreAlarmTable()).append(" set ").toString())
									.append(" MO_ID=?,SOURCE=?,ALARM_CODE=?,ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?, ALARM_CURRENTGRADE=?,")
									.append(" ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?,ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?, ALARM_COUNT=?,")
									.append(" ALARM_STATE=?,CASE_ID=?,MAIN=?,CREATOR_ID=?,CREATOR_TYPE=?,MONTH=?,ADDITIONAL_INFO=?,PATH=?,IGNORE_TYPE=?,IGNORE_RULE=?");
							// ALARM_ID is bound last, at index 22, in both ignore statements. The
							// column order must stay aligned with the insert.
							sql_update.append(" where ALARM_ID = ?");
							
							ps5 = con.prepareStatement(sql_update.toString());
						}
						
						ps = ps5;
					}else{
						/*******************************为告警生成ID*******************************/
						id = this._generateAlarmId();
						alarm.setId(id);
						alarm.setReceiveTime(System.currentTimeMillis());
						alarm.setFirstReceiveTime(alarm.getReceiveTime());
						
						if (ps4 == null) {
							StringBuffer sql_insert = new StringBuffer();
							sql_insert.append(new StringBuilder(" insert into ").append(_getIgnoreAlarmTable()).append("( ").toString())
									.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE, ALARM_CURRENTGRADE,")
									.append(" ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,ALARM_RECEIVETIME,ALARM_FIRST_RECEIVETIME, ALARM_COUNT,")
									.append(" ALARM_STATE,CASE_ID,MAIN,CREATOR_ID,CREATOR_TYPE,MONTH,ADDITIONAL_INFO,PATH,IGNORE_TYPE,IGNORE_RULE,")
									.append(" ALARM_ID ) ")
									.append(" values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?) ");
							
							ps4 = con.prepareStatement(sql_insert.toString());
						}
						
						ps = ps4;
					}

					ps.setString(1, alarm.getMoId());
					ps.setString(2, alarm.getSource());
					ps.setString(3, alarm.getCode());
					ps.setString(4, alarm.getContent());
					ps.setInt(5,alarm.getOriginalGrade());
					ps.setInt(6, alarm.getCurrentGrade());
					ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
					ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
					ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
					ps.setTimestamp(10, alarm.getFirstReceiveTime()>0?(new Timestamp(alarm.getFirstReceiveTime())):null);
					ps.setInt(11, alarm.getCount());
					ps.setInt(12, alarm.getState());
					ps.setString(13, alarm.getCaseId());
					ps.setInt(14, alarm.getMainType());
					ps.setString(15, alarm.getCreatorId());
					ps.setInt(16, alarm.getCreatorType());
					ps.setInt(17, calendar.get(Calendar.MONTH) + 1);
					ps.setString(18, alarm.getAdditionalInfoString());
					String path = alarm.getMoId();
					if(manager.findMoById(alarm.getMoId()) != null){
						path = manager.findMoById(alarm.getMoId()).getDotPath();
					}
					ps.setString(19, path);
					ps.setInt(20, alarm.getIgnoreType());
					ps.setString(21, alarm.getIgnoreRule());
					ps.setString(22,id);
					
					ps.addBatch();
				}
				
				for(int j=0;j<alarm.getTrackList().size();j++)
				{
					AlarmTrackInfo trackInfo = (AlarmTrackInfo) alarm.getTrackList().get(j);
					trackInfo.setAlarmId(id);
					// Numbers each remark from 1 in list order, so the second track becomes "(2) "
					// plus its old remark.
					trackInfo.setRemark(new StringBuilder("(").append(j+1).append(") ").append(trackInfo.getRemark()).toString());
					trackList.add(trackInfo);
				}
				
				if(uniteEventInfos !=null && uniteEventInfos.get(alarm) !=null)
				{
					//写入合并告警
					List<AlarmInfo> uniteEvents = uniteEventInfos.get(alarm);
					Iterator<AlarmInfo> iter = uniteEvents.iterator();
					while(iter.hasNext())
					{
						AlarmInfo uniteAlarm = iter.next();
						
						if(ps3 ==null)
						{
							StringBuffer sql_insert = new StringBuffer();
							sql_insert.append(new StringBuilder(" insert into ").append(_getUniteAlarmTable()).append(" ( ").toString());
							sql_insert.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,");
							sql_insert.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,");
							sql_insert.append(" ALARM_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
							sql_insert.append(" OWNER_ID, ALARM_ID, MONTH, CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO) ");
							sql_insert.append(" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
							
							ps3 = con.prepareStatement(sql_insert.toString());
						}
						
						ps3.setString(1, uniteAlarm.getMoId());
						ps3.setString(2, uniteAlarm.getSource());
						ps3.setString(3, uniteAlarm.getCode());
						String content = uniteAlarm.getContent();
						// Content is cut to 1000 characters only when it is longer than 1024. A
						// 1500-character text becomes 1000 characters, while a 1020-character text
						// is kept whole.
						if(content.length()>1024)
						{
							content = content.substring(0, 1000);
						}
						ps3.setString(4, content);
						ps3.setInt(5,uniteAlarm.getOriginalGrade());
						ps3.setInt(6, uniteAlarm.getCurrentGrade());
						ps3.setTimestamp(7, new Timestamp(uniteAlarm.getFirstOccurTime()));
						ps3.setTimestamp(8, new Timestamp(uniteAlarm.getLastOccurTime()));
						uniteAlarm.setReceiveTime(System.currentTimeMillis());
						ps3.setTimestamp(9, new Timestamp(uniteAlarm.getReceiveTime()));
						// Merged rows always get count 1, state 0 and MAIN 16.
						ps3.setInt(10, 1);
						ps3.setInt(11, 0);
						ps3.setString(12, uniteAlarm.getCaseId());
						ps3.setInt(13, 16);
						// OWNER_ID links the merged row to the parent alarm id, which may have
						// just been generated.
						ps3.setString(14,id);
						ps3.setString(15, uniteAlarm.getId());
						ps3.setInt(16, calendar.get(Calendar.MONTH)+1);
						ps3.setString(17, uniteAlarm.getCreatorId());
						ps3.setInt(18, uniteAlarm.getCreatorType());
						ps3.setString(19, uniteAlarm.getAdditionalInfoString());
						
						ps3.addBatch();
					}
				}
			}
			
			// Discharges run before any batch executes, through their own calls.
			if(toDischargeNormal.size()>0)
			{
				AlarmFilterInfo filterInfo = new AlarmFilterInfo();
				filterInfo.setAlarmIds(toDischargeNormal.toArray(new String[toDischargeNormal.size()]));
				dischargeAlarm(filterInfo, "system", new StringBuilder("系统主动清除").append(modeName).toString());
			}
			if(toDischargeIgnore.size()>0)
			{
				dischargeIgnoreAlarm(toDischargeIgnore,"system", new StringBuilder("系统主动清除").append(modeName).toString());
			}
			
			// Batches run in this order: merged, active insert, active update, ignore insert,
			// ignore update. A failure stops the remaining batches.
			if(ps3 != null)
			{
				ps3.executeBatch();
				ps3.close();
			}
			if(ps1!=null)
			{
				ps1.executeBatch();
				ps1.close();
			}
			if(ps2!=null)
			{
				ps2.executeBatch();
				ps2.close();
			}
			if(ps4!=null)
			{
				ps4.executeBatch();
				ps4.close();
			}
			if(ps5!=null)
			{
				ps5.executeBatch();
				ps5.close();
			}
			
			// Tracks are saved only after every batch has succeeded.
			if(trackList.size()>0)
			{
				alarmTrackManager.saveAlarmTrack(trackList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The alarms are dumped only when debug is enabled, but they are written at error
			// level.
			if(logger.isDebugEnabled())
			{
				for(int i=0;i<alarmInfos.length;i++)
				{
					logger.error(ToStringBuilder.reflectionToString(alarmInfos[i]));
				}
			}
			// Every failure, including one from the discharge calls, is rethrown as BaseException.
			throw new BaseException(modeName+"插入数据库失败",e);
		}
		finally
		{
			BeanUtil.closeResource(con);
		}
	}
	
	public void setManager(ConfigManager manager) {
		this.manager = manager;
	}
	
	public void setSource(DataSource source) {
		this.source = source;
	}
	public DataSource getSource()
	{
		return this.source;
	}

	public void setEventCenter(TopicEventCenter eventCenter)
	{
		this.eventCenter = eventCenter;
	}
	
	/**
	 * Type 1 counts the ignore table and type 2 the unite table. Otherwise state 0 counts the
	 * active table, state 1 the history table, and any other state the normal table.
	 */
	public long countAlarm(AlarmFilterInfo alarmFilter)
	{
		Connection con = null;
		PreparedStatement statement = null;
		long count = 0;
		
		try
		{			
			con = source.getConnection();
			
			if(alarmFilter.getType() == 1)//忽略告警
			{
				statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT COUNT(*)  FROM ").append(_getIgnoreAlarmTable()).append(" A ").toString(), " ",
						ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			}
			else if(alarmFilter.getType() == 2)//合并告警
			{
				statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT COUNT(*)  FROM ").append(_getUniteAlarmTable()).append(" A ").toString(), " ",
						ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			}
			else
			{
				if(alarmFilter.getState() == 0)
				{
					statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT COUNT(*)  FROM ").append(_getActiveAlarmTable()).append(" A ").toString(), " ",
							ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				}
				else if(alarmFilter.getState() ==1)
				{
					statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT COUNT(*)  FROM ").append(_getHistoryAlarmTable()).append(" A ").toString(), " ",
							ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				}
				else
				{
					statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT COUNT(*)  FROM ").append(_getNormalAlarmTable()).append(" A ").toString(), " ",
							ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				}	
			}
			
			ResultSet rs = statement.executeQuery();
			
			if(!rs.next())
			{
				// An empty result counts as 0.
				return 0;
			}
			count = rs.getLong(1);
		}
		catch(Exception ex)
		{
			// Errors are logged only, so a failed count also returns 0.
			logger.error(new StringBuilder("查询").append(modeName).append("条数失败").toString(),ex);
		}
		finally
		{
			BeanUtil.closeResource(statement, con);
		}
		
		return count;
	}
	
	/**
	 * Collects every row delivered by the callback version. A failed query is only logged, so the
	 * array may be empty or partial.
	 */
	public AlarmInfo[] fecthAlarm(AlarmFilterInfo alarmFilter)
		{
			final List list = new ArrayList(100);
			
			fecthAlarm(alarmFilter, new Callback()
			{
				public Object call(Object object)
				{
					list.add(object);
					return null;
				}			
			});
			AlarmInfo[] result = new AlarmInfo[list.size()];
			list.toArray(result);
			
			return result;
		}
		
		
		/**
		 * Table choice follows the same type and state rules as countAlarm. Rows are streamed to
		 * the callback newest first by last occurrence, with ties broken by ALARM_ID.
		 */
		public void fecthAlarm(AlarmFilterInfo alarmFilter,Callback callback) 
		{
			Connection con = null;
			PreparedStatement statement = null;
			
			try
			{
				con = source.getConnection();
				if(alarmFilter.getType() == 1)//忽略告警
				{
					statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT * FROM ").append(_getIgnoreAlarmTable()).append(" A ").toString(), " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
				}
				else if(alarmFilter.getType() == 2)//合并告警
				{
					statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT * FROM ").append(_getUniteAlarmTable()).append(" A ").toString(), " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
				}
				else
				{
					if(alarmFilter.getState() == 0)
					{
						statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT * FROM ").append(_getActiveAlarmTable()).append(" A ").toString(), " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
					}
					else if(alarmFilter.getState() ==1)
					{
						statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT * FROM ").append(_getHistoryAlarmTable()).append(" A ").toString(), " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
					}
					else
					{
						statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT * FROM ").append(_getNormalAlarmTable()).append(" A ").toString(), " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
					}	
				}
				
				statement.setFetchSize(100);
				
				ResultSet rs = statement.executeQuery();
				
				while(rs.next())
				{
					AlarmInfo alarm = setAlarmInfoFromResultSet(rs,alarmFilter.getType(),alarmFilter.getState());
					// An exception thrown by the callback ends the loop and is only logged.
					callback.call(alarm);
				}
			}
			catch(Exception ex)
			{
				logger.error(new StringBuilder("查询").append(modeName).append("失败:").toString(),ex);
			}
			finally
			{
				BeanUtil.closeResource(statement, con);
			}
		}
	
	//不分页
	public PreparedStatement buildFilterStatement(Connection con, AlarmFilterInfo alarmFilter, int paramOffset,
			String prefix, String suffix, int resultSetType, int resultSetConcurrency) throws Exception
	{
		// Non-paged form: the same arguments are passed on with false as the last flag.
		return buildFilterStatement(con, alarmFilter, paramOffset, prefix, suffix, resultSetType, resultSetConcurrency, false);
	}
}
