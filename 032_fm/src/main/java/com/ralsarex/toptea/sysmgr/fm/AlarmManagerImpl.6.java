package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.Callback;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * Serves both alarms and forecasts; the mode picks the tables, log category, event topic and
 * define manager.
 */
public class AlarmManagerImpl
  extends HibernateDaoSupport
  implements AlarmManager, Listener
{
  private int mode;
  AlarmDefineManager alarmDefineManager;
  private BusinessLogger businessLogger;
  private DataSource source;
  private TopicEventCenter eventCenter;
  private AlarmTrackManager alarmTrackManager;
  private String modeName;
  private String modeTopic;
  private Log logger;
  
  /**
   * Returns an empty array, never null, when nothing matches or the query fails.
   */
  private AlarmInfo[] fecthAlarm(AlarmFilterInfo alarmFilter, Connection con)
  {
    final List list = new ArrayList(100);
    
    Callback callback = new Callback()
    {
      public Object call(Object value)
      {
        list.add(value);
        return null;
      }
    };
    fecthAlarm(alarmFilter, callback, con);
    
    AlarmInfo[] result = new AlarmInfo[list.size()];
    list.toArray(result);
    return result;
  }
  
  /**
   * Streams each matching row to the callback. Type 1 reads the ignore table and type 2 the unite
   * table. Otherwise state 0 reads the active table and any other state the history table. The
   * state must be non-null for every type, because each row is built with it. Errors are logged
   * and not thrown, so a failed query just delivers fewer or no rows.
   */
  private void fecthAlarm(AlarmFilterInfo alarmFilter, Callback callback, Connection con)
  {
    PreparedStatement statement = null;
    // only a connection opened here is closed here
    boolean isClose = false;
    ResultSet rs = null;
    try
    {
      if (con == null)
      {
        con = this.source.getConnection();
        isClose = true;
      }
      if (alarmFilter.getType() == 1) {
        statement = buildFilterStatement(con, alarmFilter, 1, 
          new StringBuilder().append("SELECT * FROM ").append(_getIgnoreAlarmTable()).append(" A ").toString(), 
          " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC", 1004, 1007, true);
      } else if (alarmFilter.getType() == 2) {
        statement = buildFilterStatement(con, alarmFilter, 1, 
          new StringBuilder().append("SELECT * FROM ").append(_getUniteAlarmTable()).append(" A ").toString(), 
          " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC", 1004, 1007, true);
      } else if (alarmFilter.getState().intValue() == 0) {
        statement = buildFilterStatement(con, alarmFilter, 1, 
          new StringBuilder().append("SELECT * FROM ").append(_getActiveAlarmTable()).append(" A ").toString(), 
          " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC", 1004, 1007, true);
      } else {
        statement = buildFilterStatement(con, alarmFilter, 1, 
          new StringBuilder().append("SELECT * FROM ").append(_getHistoryAlarmTable()).append(" A ").toString(), 
          " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC", 1004, 1007, true);
      }
      // Rows are fetched 100 at a time.
      statement.setFetchSize(100);
      rs = statement.executeQuery();
      while (rs.next())
      {
        AlarmInfo alarm = setAlarmInfoFromResultSet(rs, alarmFilter
          .getType(), alarmFilter
          .getState().intValue());
        callback.call(alarm);
      }
    }
    catch (Exception ex)
    {
      this.logger.error(new StringBuilder().append("查询").append(this.modeName).append("失败:").toString(), ex);
    }
    finally
    {
      if (isClose) {
        BeanUtil.closeResource(statement, con);
      } else {
        BeanUtil.closeResource(statement);
      }
    }
  }
  
  public int getMode()
  {
    return this.mode;
  }
  
  /**
   * Must be called before any query, since the log, mode name, topic and define manager are set
   * only here. Mode 0 means alarm and any other value means forecast.
   */
  public void setMode(int mode)
  {
    this.mode = mode;
    this.modeName = (this.mode == 0 ? "告警" : "预警");
    this.logger = LogFactory.getLog(this.mode == 0 ? AlarmManagerImpl.class : ForecastManagerImpl.class);
    this.modeTopic = (this.mode == 0 ? "alarm" : "forecast");
    this.alarmDefineManager = ((AlarmDefineManager)Context.getContext().getAttribute(this.mode == 0 ? "alarmDefineManager" : "forecastDefineManager"));
  }
  
  private String _getActiveAlarmTable()
  {
    return this.mode == 0 ? "TF_TT_ALARM" : "TF_TT_FORECAST";
  }
  
  private String _getHistoryAlarmTable()
  {
    return this.mode == 0 ? "TF_TT_ALARM_HIS" : "TF_TT_FORECAST_HIS";
  }
  
  private String _getUniteAlarmTable()
  {
    return this.mode == 0 ? "TF_TT_ALARM_UNITES" : "TF_TT_FORECAST_UNITES";
  }
  
  private String _getIgnoreAlarmTable()
  {
    return this.mode == 0 ? "TF_TT_ALARM_IGNORE" : "TF_TT_FORECAST_IGNORE";
  }
  
  private String _getNormalAlarmTable()
  {
    return this.mode == 0 ? "V_ALARM_NORMAL" : "V_FORECAST_NORMAL";
  }
  
  /**
   * Only the active table is updated.
   */
  private void _setAlarmCurrentGrade(AlarmInfo alarm)
    throws Exception
  {
    PreparedStatement ps = null;
    Connection con = null;
    try
    {
      con = this.source.getConnection();
      String sql = new StringBuilder().append("update ").append(_getActiveAlarmTable()).append(" t set t.ALARM_CURRENTGRADE=? where t.alarm_id=?").toString();
      ps = con.prepareStatement(sql);
      ps.setInt(1, alarm.getCurrentGrade());
      ps.setString(2, alarm.getId());
      ps.executeUpdate();
    }
    finally
    {
      BeanUtil.closeResource(ps, con);
    }
  }
  
  /**
   * The state picks the table: 0 updates the active table, anything else the history table.
   */
  private void _setAlarmAckStatus(AlarmInfo alarm)
    throws Exception
  {
    PreparedStatement ps = null;
    Connection con = null;
    try
    {
      con = this.source.getConnection();
      String sql = new StringBuilder().append("update ").append(alarm.getState() == 0 ? _getActiveAlarmTable() : _getHistoryAlarmTable()).append(" t set t.ack_time=?, t.ack_person=?, t.ack_status=?, t.ack_comment=? where t.alarm_id=?").toString();
      ps = con.prepareStatement(sql);
      ps.setTimestamp(1, new Timestamp(alarm.getAckTime()));
      ps.setString(2, alarm.getAckPerson());
      ps.setInt(3, alarm.getAckStatus());
      ps.setString(4, alarm.getAckComment());
      ps.setString(5, alarm.getId());
      ps.executeUpdate();
    }
    finally
    {
      BeanUtil.closeResource(ps, con);
    }
  }
  
  public int[] confirmAlarm(String[] alarmIds, int ackStatus, String userID)
  {
    return confirmAlarm(alarmIds, ackStatus, null, false, false, userID);
  }
  
  public int[] confirmAlarm(String[] alarmIds, int ackStatus, String ackComment, boolean doRemove, String userID)
  {
    return confirmAlarm(alarmIds, ackStatus, ackComment, doRemove, false, userID);
  }
  
  /**
   * Returns {number of ids requested, number of alarms actually updated}. With no ids this is {0,
   * 0}, and with no matching alarm it is {ids, 0}.
   */
  public int[] confirmAlarm(String[] alarmIds, int ackStatus, String ackComment, boolean doRemove, boolean repeatConfirm, String userID)
  {
    int count = 0;
    List<AlarmInfo> infoList = new ArrayList();
    List<Integer> oldAckStatusList = new ArrayList();
    if ((alarmIds == null) || (alarmIds.length == 0)) {
      return new int[2];
    }
    AlarmFilterInfo filter = new AlarmFilterInfo();
    filter.setAlarmIds(alarmIds);
    // Integer.MAX_VALUE lifts the page length so every listed id can be returned.
    filter.setLength(new Integer(2147483647));
    
    AlarmInfo[] alarms = (AlarmInfo[])null;
    AlarmInfo[] activeAlarms = fecthAlarm(filter);
    // ids not found among active alarms are looked up in the history
    if ((activeAlarms != null) && (activeAlarms.length >= alarmIds.length)) {
      alarms = activeAlarms;
    } else {
      // Any non-zero state makes the lookup read the history table.
      filter.setState(Integer.valueOf(1));
      AlarmInfo[] hisAlarms = fecthAlarm(filter);
      if ((hisAlarms == null) || (hisAlarms.length == 0)) {
        alarms = activeAlarms;
      } else {
        if ((activeAlarms == null) || (activeAlarms.length == 0)) {
          alarms = hisAlarms;
        } else {
          alarms = new AlarmInfo[activeAlarms.length + hisAlarms.length];
          for (int i = 0; i < activeAlarms.length; i++) {
            alarms[i] = activeAlarms[i];
          }
          for (int i = 0; i < hisAlarms.length; i++) {
            alarms[(i + activeAlarms.length)] = hisAlarms[i];
          }
        }
      }
    }
    if ((alarms == null) || (alarms.length == 0)) {
      return new int[] { alarmIds.length, 0 };
    }
    int oldAckStatus;
    for (int i = 0; i < alarms.length; i++)
    {
      AlarmInfo info = alarms[i];
      // The copy holds the values from before this confirmation and is attached before any setter
      // below runs.
      AlarmInfo oldInfo = AlarmInfo.copy(info);
      info.setMainAlarmInfo(oldInfo);
      
      oldAckStatus = info.getAckStatus();
      // A skipped alarm is not written, tracked or counted.
      if ((!repeatConfirm) && (oldAckStatus == ackStatus)) {
        continue;
      }
      
      // status 3 can only be replaced by status 3
      if ((oldAckStatus != 3) || (ackStatus == 3))
      {
        info.setAckStatus(ackStatus);
        info.setAckPerson(userID);
        info.setAckTime(System.currentTimeMillis());
        info.setAckComment(ackComment);
        try
        {
          // The database is updated first; only on success is the alarm counted and added to both
          // lists. The lists stay index-aligned, so entry i of each belongs to the same alarm.
          _setAlarmAckStatus(info);
          infoList.add(info);
          oldAckStatusList.add(Integer.valueOf(oldAckStatus));
          count++;
          // Removal applies only to active alarms confirmed with status 2. A failed removal is
          // logged and does not undo the confirmation.
          if ((2 == ackStatus) && (info.getState() == 0) && (doRemove)) {
            try
            {
              AlarmFilterInfo removeFilter = new AlarmFilterInfo();
              removeFilter.setAlarmIds(new String[] { info.getId() });
              dischargeAlarm(removeFilter, userID, new StringBuilder().append(this.modeName).append("确认无效，删除").append(this.modeName).toString());
            }
            catch (Exception ex)
            {
              this.logger.error(new StringBuilder().append(this.modeName).append("删除失败 ").toString(), ex);
            }
          }
        }
        catch (Exception e)
        {
          this.logger.error(new StringBuilder().append(this.modeName).append("确认失败, ID: ").append(info.getId()).append(", ackStatus: ").append(ackStatus).toString(), e);
        }
      }
    }
    // Tracks and the event are produced only when at least one alarm was updated. All of them go
    // into one event of type 8.
    if (infoList.size() > 0)
    {
      List<AlarmTrackInfo> trackList = new ArrayList();
      AlarmTrackInfo trackInfo;
      for (int i = 0; i < infoList.size(); i++)
      {
        AlarmInfo alarmInfo = (AlarmInfo)infoList.get(i);
        trackInfo = new AlarmTrackInfo();
        trackInfo.setRecordTime(new Date());
        trackInfo.setAlarmId(alarmInfo.getId());
        trackInfo.setOldValue(String.valueOf(oldAckStatusList.get(i)));
        trackInfo.setNewValue(String.valueOf(alarmInfo.getAckStatus()));
        trackInfo.setAttribute(2);
        

        String remark = new StringBuilder().append(this.modeName).append("确认，操作人：").append(userID).toString();
        if ((ackComment != null) && (ackComment.length() > 0)) {
          remark = new StringBuilder().append(remark).append("，备注说明：").append(ackComment).toString();
        }
        // The remark is cut to 4000 characters.
        trackInfo.setRemark(AlarmUtil.trim(remark, 4000));
        // Status 1 maps to operation 40, status 2 to 41, and any other status to 42.
        trackInfo.setOperation(alarmInfo
          .getAckStatus() == 1 ? 40 : alarmInfo.getAckStatus() == 2 ? 41 : 
          42);
        trackInfo.setOperatorId(userID);
        trackList.add(trackInfo);
        alarmInfo.addTrack(trackInfo);
        // Actions by "system" skip the business log. A status outside ACK_STATUS_NAMES throws
        // there, which is logged without stopping the loop.
        if (!"system".equals(userID)) {
          try
          {
            this.businessLogger.log("fm", alarmInfo.getId(), new StringBuilder().append(this.modeName).append("确认, 原确认状态:").append(AlarmInfo.ACK_STATUS_NAMES[((Integer)oldAckStatusList.get(i)).intValue()]).append(", 新确认状态:").append(AlarmInfo.ACK_STATUS_NAMES[alarmInfo.getAckStatus()]).toString());
          }
          catch (Exception e)
          {
            this.logger.error(new StringBuilder().append(this.modeName).append("确认记录操作日志失败：").append(e.getMessage()).toString(), e);
          }
        }
      }
      this.alarmTrackManager.saveAlarmTrack(trackList);
      
      AlarmEventObject eventObject = new AlarmEventObject(this, 8, (AlarmInfo[])infoList.toArray(new AlarmInfo[infoList.size()]));
      
      this.eventCenter.publishEvent(this.modeTopic, eventObject);
    }
    return new int[] { alarmIds.length, count };
  }
  
  /**
   * Linking needs the work order to be on at least one alarm already, since its existence is
   * checked by counting alarms that carry it. Returns a message and never throws; validation
   * failures start with "ERROR:".
   */
  public String setWorkId(String[] alarmIds, String workId)
  {
    try
    {
      if ((alarmIds == null) || (alarmIds.length == 0)) {
        return new StringBuilder().append("ERROR:没有找到相关 ").append(this.modeName).append("!").toString();
      }
      AlarmFilterInfo filterInfo = new AlarmFilterInfo();
      filterInfo.setWorkId(workId);
      long count = countAlarm(filterInfo);
      if (count <= 0L) {
        return "ERROR:关联的工单不存在!";
      }
      AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
      alarmFilter.setLength(new Integer(2147483647));
      alarmFilter.setAlarmIds(alarmIds);
      AlarmInfo[] infos = fecthAlarm(alarmFilter);
      if ((infos == null) || (infos.length == 0)) {
        return new StringBuilder().append("ERROR:选择的").append(this.modeName).append("不存在，可能已经被删除!").toString();
      }
      // One already-linked alarm rejects the whole request before any alarm is changed.
      for (int i = 0; i < infos.length; i++) {
        if ((infos[i].getWorkId() != null) && (!"".equals(infos[i].getWorkId()))) {
          return new StringBuilder().append("ERROR:选择的").append(this.modeName).append("中存在已经派单的").append(this.modeName).append("!").toString();
        }
      }
      for (int i = 0; i < infos.length; i++)
      {
        infos[i].setWorkId(workId);
        updateAlarm(infos[i]);
      }
      return "工单关联成功!";
    }
    catch (Exception e)
    {
      this.logger.error(e);
    }
    return "工单关联失败!";
  }
  
  /**
   * Refuses if any selected alarm has no work order. Selected alarms are grouped by work order,
   * and clearing sets the work order to an empty string.
   */
  public String deleteAssociatWorkId(String[] alarmIds)
  {
    try
    {
      if ((alarmIds == null) || (alarmIds.length == 0)) {
        return new StringBuilder().append("ERROR:没有找到相关").append(this.modeName).append("!").toString();
      }
      AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
      alarmFilter.setLength(new Integer(2147483647));
      alarmFilter.setAlarmIds(alarmIds);
      AlarmInfo[] infos = fecthAlarm(alarmFilter);
      
      HashMap<String, ArrayList<AlarmInfo>> filter = new HashMap();
      for (int i = 0; i < infos.length; i++)
      {
        String workId = infos[i].getWorkId();
        if ((workId == null) || ("".equals(workId)))
        {
          return new StringBuilder().append("ERROR:选择的").append(this.modeName).append("中存在未派单的").append(this.modeName).append("，不能撤消!").toString();
        }
        ArrayList<AlarmInfo> alarms;
        if (filter.containsKey(infos[i].getWorkId()))
        {
          ((ArrayList)filter.get(workId)).add(infos[i]);
        }
        else
        {
          alarms = new ArrayList();
          alarms.add(infos[i]);
          filter.put(infos[i].getWorkId(), alarms);
        }
      }
      if (filter.size() > 0)
      {
        // a work order must keep at least one of its alarms
        Iterator it = filter.keySet().iterator();
        while (it.hasNext())
        {
          String key = (String)it.next();
          AlarmFilterInfo filterInfo = new AlarmFilterInfo();
          filterInfo.setWorkId(key);
          long count = countAlarm(filterInfo);
          // Removing every selected alarm of a work order would leave it with none, so this is
          // refused. For example, a work order linked to 3 alarms can give up 2 of them, but not
          // all 3.
          if (count == ((ArrayList)filter.get(key)).size()) {
            return "ERROR:你不能将工单全部撤消,请至少保留一条!";
          }
        }
        
        // Clearing starts only after every work order passed the check above, so a refusal leaves
        // no alarm changed.
        Iterator it1 = filter.keySet().iterator();
        while (it1.hasNext())
        {
          String key1 = (String)it1.next();
          for (int i = 0; i < ((ArrayList)filter.get(key1)).size(); i++)
          {
            AlarmInfo alarm = (AlarmInfo)((ArrayList)filter.get(key1)).get(i);
            alarm.setWorkId("");
            updateAlarm(alarm);
          }
        }
      }
      else
      {
        return new StringBuilder().append("ERROR:没有").append(this.modeName).append("需要撤消工单!").toString();
      }
      return "工单已经成功撤消!";
    }
    catch (Exception e)
    {
      this.logger.error(e);
    }
    return "工单撤消失败!";
  }
  
  /**
   * Also returns true when none of the ids is found, so a missing alarm counts the same as a
   * linked one.
   */
  public boolean isContainWorkId(String[] alarmIds)
  {
    AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
    alarmFilter.setLength(new Integer(2147483647));
    alarmFilter.setAlarmIds(alarmIds);
    AlarmInfo[] infos = fecthAlarm(alarmFilter);
    if ((infos == null) || (infos.length == 0)) {
      return true;
    }
    for (int i = 0; i < infos.length; i++) {
      if ((infos[i].getWorkId() != null) && (!"".equals(infos[i].getWorkId())))
      {
        return true;
      }
    }
    return false;
  }
}
