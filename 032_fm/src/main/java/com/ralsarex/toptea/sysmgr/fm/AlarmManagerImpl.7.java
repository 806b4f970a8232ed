package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener
{
	/** 模块名称 */
	private String modeName;
	
	/** 模块主题 */
	private String modeTopic;
	
	/** 数据源 */
	private DataSource source;

	/** 告警轨迹管理器 */
	private AlarmTrackManager alarmTrackManager;
	
	/** 业务日志 */
    private BusinessLogger businessLogger;
    
	/** 主题事件中心 */
    private TopicEventCenter eventCenter;
    
    /** 日志接口 */
	private Log logger;

    /**
     * 人工升降级告警
     * 
     * @param alarmId 告警ID
     * @param newGrade 新级别
     * @param operatorId 操作人员
     * @return true 成功 false 失败
     */
	public boolean redefineAlarm(String alarmId, int newGrade, String operatorId)
	{
		AlarmFilterInfo af = new AlarmFilterInfo();
		// Length set to Integer.MAX_VALUE so the filter returns every match.
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(new String[]{alarmId});
		
		AlarmInfo[] alarms = (AlarmInfo[])fecthAlarm(af);
		if (alarms == null || alarms.length == 0)
		{
			logger.error(modeName+"不存在,ID:"+alarmId);
			return false;
		}
		
		// Only the first match is used.
		AlarmInfo alarmInfo = alarms[0];
		int oldGrade = alarmInfo.getCurrentGrade();
		if (oldGrade == newGrade)
		{
			logger.error(modeName+"新级别与旧级别一致,级别:"+newGrade);
			// Same grade counts as success and writes no track, log or event.
			return true;
		}
		
		try
		{
			// Copied before the grade changes, so the copy keeps the old grade for the
			// UPDATE_DETAIL pair.
			AlarmInfo preAlarmInfo = AlarmInfo.copy(alarmInfo);
			alarmInfo.setCurrentGrade(newGrade);
			
			//记录升级轨迹（属性0：级别，操作29：人工升降级）
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setAlarmId(alarmId);
			trackInfo.setAttribute(0);
			trackInfo.setOldValue(String.valueOf(oldGrade));
			trackInfo.setNewValue(String.valueOf(newGrade));
			trackInfo.setRecordTime(new Date());
			trackInfo.setOperation(29);
			trackInfo.setOperatorId(operatorId);
			trackInfo.setRemark(modeName+"人工升降级,操作人:"+operatorId);
			alarmInfo.addTrack(trackInfo);
			
			// Persisted before the track is saved and before either event is published.
			this._setAlarmCurrentGrade(alarmInfo);

			//记录轨迹
			alarmTrackManager.saveAlarmTrack(trackInfo);
			// Operator "system" gets no business log. A failure to log is caught, so it does not
			// fail the grade change.
			if(!"system".equals(operatorId))
			{
				//记录管控日志
				try
				{
					businessLogger.log("fm", alarmId, modeName+"人工升降级, " +
							"原级别:"+oldGrade+", 新级别:"+newGrade);
				}
				catch(Exception ex)
				{
					logger.error(modeName+"人工升降级记录操作日志失败："+ex.getMessage(), ex);
				}
			}
			
			// Pair of before and after states for the UPDATE_DETAIL event, in that order.
			Object o = new AlarmInfo[] {preAlarmInfo, alarmInfo};
			if (logger.isInfoEnabled())
			{
				StringBuilder sb = new StringBuilder();
				sb.append("[人工升降级] 发布");
				sb.append("[");
				sb.append("UPDATE_DETAIL");
				sb.append("]").append(modeName).append("事件, ");
				sb.append(modeName + "ID:").append(alarmInfo.getId()).append(" ");
				sb.append(",更新前级别:").append(preAlarmInfo.getCurrentGrade()).append(" ");
				sb.append(",更新后级别:").append(alarmInfo.getCurrentGrade());
				logger.info(sb.toString());
			}
			
			//事件类型4：UPDATE_DETAIL
			AlarmEventObject eventObject = new AlarmEventObject(this
					, 4, o);
			eventCenter.publishEvent(modeTopic, eventObject);
			
			
			if (logger.isInfoEnabled())
			{
				StringBuilder sb = new StringBuilder();
				sb.append("[人工升降级] 发送类型为");
				sb.append("[");
				sb.append("UPDATE");
				sb.append("]的").append(modeName).append("信息： ");
				sb.append(alarmInfo.getId());
				logger.info(sb.toString());
			}
			
			//事件类型2：UPDATE
			alarmInfo.setMainAlarmInfo(preAlarmInfo);
			eventObject = new AlarmEventObject(this, 2
					, new AlarmInfo[] {alarmInfo});
			eventCenter.publishEvent(modeTopic, eventObject);
		}
		catch(Exception ex)
		{
			logger.error("人工升降级失败:"+ex.getMessage(), ex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 批量人工升降级
	 */
	public int[] redefineAlarm(String[] alarmIds, int newGrade, String operatorId)
	{
		// Null or empty input returns {0, 0}.
		if (alarmIds == null || alarmIds.length == 0)
		{
			return new int[2];
		}
		int result = 0;
		for(int i=0; i<alarmIds.length; i++)
		{
			result += redefineAlarm(alarmIds[i], newGrade, operatorId)?1:0;
		}
		// Returns {requested, succeeded}. For example, 3 ids with 2 successes gives {3, 2}.
		return new int[]{alarmIds.length, result};
	}
	
	/**
	 * 合成字符串
	 */
	private String _join(String[] strs, String join)
	{
		// Null or empty input gives "". For example, {"a","b"} joined with ";" gives "a;b".
		if (strs == null || strs.length == 0)
		{
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<strs.length; i++)
		{
			if (i>0)
			{
				sb.append(join);
			}
			sb.append(strs[i]);
		}
		return sb.toString();
	}
	
	/**
	 * 归并操作
	 */
	public int mergeAlarm(String[] attachAlarmIds, String mainAlarmId, String operator)
	{
		logger.debug(modeName+"归并, 主ID:"+mainAlarmId+", 从ID:"+_join(attachAlarmIds,";")+", 操作人:"+operator);
		
		AlarmInfo[] alarms = null;
		//获取从告警信息
		AlarmFilterInfo af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(attachAlarmIds);
		alarms = fecthAlarm(af);
		// No attached alarm found returns 0 without touching the database.
		if (alarms == null || alarms.length == 0)
		{
			logger.error("准从"+modeName+"不存在");
			return 0;
		}
		
		//筛选出独立告警（类别0），排除掉被归并过的
		List<AlarmInfo> attachAlarmList = new ArrayList<AlarmInfo>();
		for(int i=0;i<alarms.length;i++)
		{
			// Only independent alarms (category 0) can be attached. Others are dropped without
			// error and are not counted.
			if (alarms[i].getCategory() == 0)
			{
				attachAlarmList.add(alarms[i]);
			}
		}
		
		if (attachAlarmList.size() == 0)
		{
			logger.error("准从"+modeName+"不是独立告警");
			return 0;
		}
		
		// Taken before the main alarm may be appended below, so the return value counts only the
		// attached alarms that were merged.
		int attachCount = attachAlarmList.size();
		
		//获取主告警信息
		AlarmInfo mainAlarm = null;
		af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(new String[]{mainAlarmId});
		alarms = fecthAlarm(af);
		if (alarms == null || alarms.length == 0)
		{
			logger.error("准主"+modeName+"不存在, ID:"+mainAlarmId);
			return 0;
		}
		
		//主告警须为主告警（类别1）或独立告警（类别0）
		mainAlarm = alarms[0];
		// Any other category, such as an alarm that is already attached, is rejected.
		if (mainAlarm.getCategory() != 1 
				&& mainAlarm.getCategory() != 0)
		{
			logger.error("准主"+modeName+"不是独立或主"+modeName+
					", ID:"+mainAlarmId);
			return 0;
		}

		//持久化操作
		PreparedStatement ps = null;
		Connection con = null;
		// All attached rows and the main row change in one transaction, rolled back on failure.
		try
		{
			con = source.getConnection();
			con.setAutoCommit(false);
			String sql = "update "+_getActiveAlarmTable()+
					" t set t.owner_id=?,t.category=? where t.alarm_id=?";
			ps = con.prepareStatement(sql);
			for(int i=0;i<attachAlarmList.size();i++)
			{
				AlarmInfo eachAlarm = (AlarmInfo)attachAlarmList.get(i);
				eachAlarm.setOwnerId(mainAlarmId);
				eachAlarm.setCategory(2);
				ps.setString(1, mainAlarmId);
				ps.setInt(2, 2);
				ps.setString(3, eachAlarm.getId());
				ps.addBatch();
			}
			
			// An independent main alarm becomes category 1 with no owner. It is appended to the
			// list only so that it gets a track and appears in the event, not in the count.
			if (mainAlarm.getCategory() == 0)
			{
				mainAlarm.setCategory(1);
				attachAlarmList.add(mainAlarm);
				
				ps.setString(1, null);
				ps.setInt(2, 1);
				ps.setString(3, mainAlarmId);
				ps.addBatch();
			}
			ps.executeBatch();
			// Tracks and the merge event are only produced after the category changes are
			// committed.
			con.commit();
			
			//归并成功后，记录轨迹
			List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
			for(int i=0; i<attachAlarmList.size(); i++)
			{
				AlarmInfo eachAlarm = (AlarmInfo)attachAlarmList.get(i);
	
				//记录轨迹（属性3：类别）
				AlarmTrackInfo trackInfo = new AlarmTrackInfo();
				trackInfo.setAlarmId(eachAlarm.getId());
				trackInfo.setDetailId(eachAlarm.getOwnerId());
				trackInfo.setRecordTime(new Date());
				trackInfo.setAttribute(3);
				
				int newValue = eachAlarm.getCategory();
				
				// Every alarm in the list was category 0 before the batch, because only
				// independent attached alarms are kept and the main alarm is appended only when it
				// was 0.
				trackInfo.setOldValue(String.valueOf(0));
				trackInfo.setNewValue(String.valueOf(newValue));
				//81：从告警归并，80：主告警归并
				int operation = newValue==2
					?81
					:80;
				trackInfo.setOperation(operation);
				trackInfo.setOperatorId(operator);
				trackInfo.setRemark(modeName+"归并，操作人："+operator+"。");
				
				trackList.add(trackInfo);
				eachAlarm.addTrack(trackInfo);
			}
			//记录轨迹
			alarmTrackManager.saveAlarmTrack(trackList);
			
			//通知主题有归并事件发生
			AlarmEventObject eventObject = new AlarmEventObject(this
					, 11
					, (AlarmInfo[])attachAlarmList.toArray(new AlarmInfo[attachAlarmList.size()]));
			eventCenter.publishEvent(modeTopic, eventObject);
			
			return attachCount;
		}
		catch(Exception ex)
		{
			logger.error("归并操作更新数据库失败："+ex.getMessage(), ex);
			try
			{
				if (con != null)
				{
					con.rollback();
				}
			}
			catch(SQLException ex2)
			{
				logger.error("归并操作更新数据库回退失败："+ex2.getMessage(), ex2);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return 0;
	}

	/**
	 * 归并撤销操作
	 */
	public int unmergeAlarm(String[] attachAlarmIds, String mainAlarmId, String operator)
	{
		logger.debug(modeName+"归并撤销, 主ID:"+mainAlarmId+", 从ID:"+_join(attachAlarmIds,";")+", 操作人:"+operator);
		
		//取主告警信息，先查活动告警，再查历史告警（状态1）
		AlarmInfo mainAlarm = null;
		AlarmInfo[] alarms = null;
		AlarmFilterInfo af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(new String[]{mainAlarmId});
		alarms = fecthAlarm(af);
		// Looks up the main alarm among active alarms first, then history (state 1).
		if (alarms != null && alarms.length>0)
		{
			mainAlarm = alarms[0];
		}
		else
		{
			af = new AlarmFilterInfo();
			af.setState(1);
			af.setLength(new Integer(Integer.MAX_VALUE));
			af.setAlarmIds(new String[]{mainAlarmId});
			alarms = fecthAlarm(af);
			if (alarms != null && alarms.length>0)
			{
				mainAlarm = alarms[0];
			}
		}
		
		if (mainAlarm == null)
		{
			logger.error("主"+modeName+"不存在, ID:"+mainAlarmId);
			return 0;
		}
		else if (mainAlarm.getCategory() != 1)
		{
			logger.error("主"+modeName+"类别不正确, ID:"+mainAlarmId+", 类别:"+mainAlarm.getCategory());
			return 0;
		}
		
		List<AlarmInfo> activeAlarmList = new ArrayList<AlarmInfo>();
		List<AlarmInfo> hisAlarmList = new ArrayList<AlarmInfo>();
		AlarmInfo alarm = null;

		//从活动告警中取从告警（类别2）
		af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(attachAlarmIds);
		alarms = fecthAlarm(af);
		// Attached alarms are collected from both active and history, keeping only category 2.
		if (alarms != null)
		{
			for(int i=0;i<alarms.length;i++)
			{
				if (alarms[i].getCategory() == 2)
				{
					activeAlarmList.add(alarms[i]);
				}
			}
		}
		
		//从历史告警中取数据
		af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(attachAlarmIds);
		af.setState(1);
		alarms = fecthAlarm(af);
		if (alarms != null)
		{
			for(int i=0;i<alarms.length;i++)
			{
				if (alarms[i].getCategory() == 2)
				{
					hisAlarmList.add(alarms[i]);
				}
			}
		}

		//没有需要取消的归并告警
		if (activeAlarmList.size()==0 && hisAlarmList.size()==0)
		{
			return 0;
		}

		//持久化操作
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			con = source.getConnection();
			con.setAutoCommit(false);
			
			//操作成功的告警对象
			List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
			
			if (activeAlarmList.size() > 0)
			{
				String sql = "update "+_getActiveAlarmTable()+
					" t set t.owner_id=null,t.category=? where t.alarm_id=?";
				ps = con.prepareStatement(sql);
				for(int i=0; i<activeAlarmList.size(); i++)
				{
					alarm = (AlarmInfo)activeAlarmList.get(i);
					alarm.setCategory(0);
					alarm.setOwnerId(null);
					ps.setInt(1, 0);
					ps.setString(2, alarm.getId());
					ps.addBatch();
				}
				ps.executeBatch();
				// Closed here because ps is reassigned; finally only closes the last statement.
				ps.close();
				alarmList.addAll(activeAlarmList);
			}
			
			if (hisAlarmList.size() > 0)
			{
				String sql = "update "+_getHistoryAlarmTable()+
					" t set t.owner_id=null,t.category=? where t.alarm_id=?";
				ps = con.prepareStatement(sql);
				for(int i=0; i<hisAlarmList.size(); i++)
				{
					alarm = (AlarmInfo)hisAlarmList.get(i);
					alarm.setCategory(0);
					alarm.setOwnerId(null);
					ps.setInt(1, 0);
					ps.setString(2, alarm.getId());
					ps.addBatch();
				}
				ps.executeBatch();
				ps.close();
				alarmList.addAll(hisAlarmList);
			}
			
			//检查是否有从告警还未撤销，决定是否需要恢复主告警为普通告警
			long remainerCount = 0;
			// Runs on the same uncommitted connection, so it already sees the owner_id values
			// cleared above. Both tables are summed before the main alarm is reset.
			String sql = "select count(*) from "+_getActiveAlarmTable()+" t where owner_id=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, mainAlarmId);
			rs = ps.executeQuery();
			if(rs.next())
			{
				remainerCount += rs.getLong(1);
			}
			rs.close();
			ps.close();
			
			sql = "select count(*) from "+_getHistoryAlarmTable()+" t where owner_id=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, mainAlarmId);
			rs = ps.executeQuery();
			if(rs.next())
			{
				remainerCount += rs.getLong(1);
			}
			rs.close();
			ps.close();
			
			//需要恢复为普通级别，状态0为活动告警
			if (remainerCount == 0)
			{
				// State 0 means the main alarm was found among active alarms; any other state
				// updates the history table.
				sql = "update "+(mainAlarm.getState()==0?_getActiveAlarmTable():_getHistoryAlarmTable())+
					" t set t.category=? where t.alarm_id=?";
				ps = con.prepareStatement(sql);
				ps.setInt(1, 0);
				ps.setString(2, mainAlarmId);
				ps.executeUpdate();
				mainAlarm.setCategory(0);
				alarmList.add(mainAlarm);
			}

			con.commit();
			
			//取消归并成功后，记录轨迹
			List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
			for(int i=0; i<alarmList.size(); i++)
			{
				AlarmInfo eachAlarm = (AlarmInfo)alarmList.get(i);

				//记录轨迹
				AlarmTrackInfo trackInfo = new AlarmTrackInfo();
				trackInfo.setAlarmId(eachAlarm.getId());
				trackInfo.setDetailId(mainAlarmId);
				trackInfo.setRecordTime(new Date());
				trackInfo.setAttribute(3);
				
				// 1 for the main alarm, 0 for every other entry.
				int oldValue = eachAlarm.getId().equals(mainAlarmId)?1:0;
				int newValue = 0;
				
				trackInfo.setOldValue(String.valueOf(oldValue));
				trackInfo.setNewValue(String.valueOf(newValue));
				int operation = 82;//归并撤销
				trackInfo.setOperation(operation);
				trackInfo.setOperatorId(operator);
				trackInfo.setRemark(modeName+"归并撤销，操作人："+operator+"。");
				
				trackList.add(trackInfo);
				eachAlarm.addTrack(trackInfo);
			}
			
			//记录轨迹
			alarmTrackManager.saveAlarmTrack(trackList);
			
			//通知主题有归并事件发生
			AlarmEventObject eventObject = new AlarmEventObject(this
					, 11
					, (AlarmInfo[])alarmList.toArray(new AlarmInfo[alarmList.size()]));
			eventCenter.publishEvent(modeTopic, eventObject);
			
			// Counts only the attached alarms released. The main alarm, if reset, is not included.
			return activeAlarmList.size() + hisAlarmList.size();
		}
		catch(Exception ex)
		{
			logger.error("撤销归并操作更新数据库失败："+ex.getMessage(), ex);
			try
			{
				if (con != null)
				{
					con.rollback();
				}
			}
			catch(SQLException ex2)
			{
				logger.error("撤销归并操作更新数据库回退失败："+ex2.getMessage(), ex2);
			}
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		return 0;
	}
	
	/**
	 * 根据ID获取告警信息
	 * 
	 * @param alarmId 告警ID
	 * @return 返回告警信息，可能是活动告警也可能是历史告警，没有找到返回null
	 */
	public AlarmInfo getAlarmById(String alarmId)
	{
		AlarmInfo alarm = null;
		AlarmInfo[] alarms = null;
		AlarmFilterInfo af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(new String[]{alarmId});
		alarms = fecthAlarm(af);
		if (alarms != null && alarms.length>0)
		{
			alarm = alarms[0];
		}
		else
		{
			// Falls back to history alarms (state 1) when the id is not active.
			af = new AlarmFilterInfo();
			af.setLength(new Integer(Integer.MAX_VALUE));
			af.setState(1);
			af.setAlarmIds(new String[]{alarmId});
			alarms = fecthAlarm(af);
			if (alarms != null && alarms.length>0)
			{
				alarm = alarms[0];
			}
		}
		// Null when the id is found in neither active nor history alarms.
		return alarm;
	}
}
