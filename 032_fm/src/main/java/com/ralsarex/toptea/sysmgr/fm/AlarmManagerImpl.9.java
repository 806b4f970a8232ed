package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.plugin.AlarmPreprocessPlugin;
import com.ralsarex.toptea.sysmgr.fm.plugin.AlarmProcessPlugin;
import com.ralsarex.toptea.sysmgr.fm.privilege.AlarmPrivilegeManager;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;
import com.ralsarex.toptea.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * Alarm manager backed by Hibernate support and a raw DataSource; collaborators are injected
 * through setters, and every topic event it raises goes to modeTopic.
 */
public class AlarmManagerImpl extends HibernateDaoSupport implements
		AlarmManager, Listener {
	private String modeName; // 名称
	private String modeTopic; // 主题
	private DataSource source;
	private ConfigManager manager;// 配置引擎接口
	private AlarmCodeManager alarmCodeManager;
	private AlarmPrivilegeManager alarmPrivilegeManager;

	private BusinessLogger businessLogger; // 平台业务日志接口
	private TopicEventCenter eventCenter; // 事件中心接口
	private Log logger; // 日志接口
	
	// 告警确认后是否触发动作
	private boolean actionAfterConfirm;
	// 是否解绑告警动作
	private boolean dischargeAttach;
	
	private CodeManager codeManager;
	
	// 忽略告警的对象状态
	private String moStateIgnore;
	
	private List<AlarmPreprocessPlugin> alarmPreprocessPluginList;
	private List<AlarmProcessPlugin> alarmProcessPluginList;
	
	/**
	 * Every outcome, including failure, comes back as a message string, and exceptions inside the
	 * try block are logged rather than thrown. The stored alarm is never edited in place. A copy
	 * of it takes the caller's values, and only that copy is validated and saved.
	 */
	public String editMissAlarm(AlarmInfo alarmInfo, String userId,
			String ackComment, boolean doSendSMS, boolean doTransmit) {
		if (alarmInfo == null) {
			return "\u4fee\u6539\u6f0f" + modeName + "\u5931\u8d25\uff1a\u544a\u8b66\u4e3a\u7a7a";
		}
		String alarmId = alarmInfo.getId();
		if (alarmId == null || alarmId.length() == 0) {
			return "\u4fee\u6539\u6f0f" + modeName + "\u5931\u8d25\uff1a\u544a\u8b66ID\u4e3a\u7a7a";
		}
		
		// 判断告警是否存在，如果存在才修改，否则提示
		AlarmInfo oldAlarmInfo = getAlarmById(alarmId);
		if (oldAlarmInfo == null) {
			return "\u4fee\u6539\u6f0f" + modeName + "\u5931\u8d25\uff1a\u544a\u8b66\u4e0d\u5b58\u5728";
		}
		
		// 告警已被清除则不修改
		if (oldAlarmInfo.getState() == 1) {
			return "\u4fee\u6539\u6f0f" + modeName + "\u5931\u8d25\uff1a\u544a\u8b66\u5df2\u6e05\u9664";
		}
		
		// 复制一个告警对象进行验证
		AlarmInfo newAlarmInfo = AlarmInfo.copy(oldAlarmInfo);
		newAlarmInfo.setMoId(alarmInfo.getMoId());
		newAlarmInfo.setCode(alarmInfo.getCode());
		newAlarmInfo.setSource(alarmInfo.getSource());
		newAlarmInfo.setContent(alarmInfo.getContent());
		newAlarmInfo.setCurrentGrade(alarmInfo.getCurrentGrade());
		newAlarmInfo.setOriginalGrade(alarmInfo.getOriginalGrade());
		newAlarmInfo.setFirstOccurTime(alarmInfo.getFirstOccurTime());
		newAlarmInfo.setLastOccurTime(alarmInfo.getLastOccurTime());
		// The count is one more than the stored alarm's count; the count passed in by the caller
		// is ignored.
		newAlarmInfo.setCount(newAlarmInfo.getCount() + 1);
		newAlarmInfo.setCaseId(alarmInfo.getCaseId());
		newAlarmInfo.setMainAlarmInfo(oldAlarmInfo);
		alarmInfo = newAlarmInfo;
		
		// The monitored object is looked up by the caller's moId, not the stored one. It must be
		// enabled, unless its state is "4".
		MoInfo mo = manager.findMoById(alarmInfo.getMoId());
		if (mo == null) {
			return "\u767b\u8bb0\u6f0f" + modeName + "\u5931\u8d25\uff1a\u627e\u4e0d\u5230\u76d1\u63a7\u5bf9\u8c61";
		} else if (!mo.isEnable() && !("4".equals(mo.getState()))) {// 对象状态为"4"时也登记漏告警
			return "\u767b\u8bb0\u6f0f" + modeName + "\u5931\u8d25\uff1a\u76d1\u63a7\u5bf9\u8c61\u72b6\u6001\u975e\u6b63\u5e38\uff0c\u5bf9\u8c61\u72b6\u6001\u4e3a"
					+ mo.getState();
		}
		alarmInfo.setPath(mo.getDotPath());

		// 确保告警描述信息不能超过指定长度
		alarmInfo.setContent(AlarmUtil.trim(alarmInfo.getContent(),
				4000));
		
		// The grade is checked only after the object checks and trimming, so a bad grade is
		// reported after any object error.
		if (alarmInfo.getCurrentGrade() < 0) {
			return "\u767b\u8bb0\u6f0f" + modeName + "\u5931\u8d25\uff1a\u544a\u8b66\u7ea7\u522b\u9519\u8bef "
					+ alarmInfo.getCurrentGrade();
		}

		// Any timing carried over from the stored alarm is dropped. Timing restarts here and is
		// stamped again around the database write below.
		alarmInfo.setProcessDuration(new ProcessDuration());
		alarmInfo.getProcessDuration().addProcessTime(
				60,
				System.currentTimeMillis());

		try {
			AlarmInfo[] alarmInfos = { alarmInfo };
			alarmCodeManager.registerAlarmCodes(alarmInfos);

			Map<AlarmInfo, List<AlarmInfo>> map = new HashMap<AlarmInfo, List<AlarmInfo>>();
			List<AlarmInfo> list = new ArrayList<AlarmInfo>();
			// The detail copy is taken after the path and trimmed content are set, so it carries
			// them, and it gets a new id of its own. The map keys it to this same alarmInfo
			// object, which is the key updateAlarmProcessDuration looks it up by.
			AlarmInfo detailAlarm = AlarmInfo.copy(alarmInfo);
			detailAlarm.setId(_generateAlarmId());
			list.add(detailAlarm);
			map.put(alarmInfo, list);
			
			// 记录告警变更轨迹
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setRecordTime(new Date());
			trackInfo.setDetailId(detailAlarm.getId());
			trackInfo.setOperation(6);
			trackInfo.setOperatorId(userId);
			trackInfo.setAttribute(0);
			trackInfo.setOldValue(String.valueOf(oldAlarmInfo.getCurrentGrade()));
			trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setRemark("\u6f0f" + modeName + "\u4fee\u6539\uff0c\u64cd\u4f5c\u4eba\uff1a" + userId + "\u3002");
			alarmInfo.getTrackList().add(trackInfo);

			// These two stamps bracket only addAlarmToDB and become the database-write stamps in
			// the duration record.
			long beginTimeTODB = System.currentTimeMillis();
			this.addAlarmToDB(alarmInfos, map);
			long endTimeTODB = System.currentTimeMillis();
			this.updateAlarmProcessDuration(alarmInfos, map, beginTimeTODB,
					endTimeTODB);

			AlarmEventObject eventObject;
			// 发布更新事件
			eventObject = new AlarmEventObject(this,
					2, alarmInfos);
			eventObject.setDoSendSMS(doSendSMS);
			eventObject.setDoTransmit(doTransmit);
			logger.info("\u53d1\u9001\u7c7b\u578b\u4e3a[UPDATE]\u7684" + modeName + "\u4fe1\u606f\uff1a " + alarmInfo.getId()
					+ ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:" + doTransmit);
			eventCenter.publishEvent(modeTopic, eventObject);
			// 如果告警级别有变化，则发布详细事件
			if (alarmInfo.getCurrentGrade() != oldAlarmInfo.getCurrentGrade()) {
				// 发布详细更新事件
				Object eventMessage = new AlarmInfo[] { oldAlarmInfo, alarmInfo };
				eventObject = new AlarmEventObject(this,
						4, eventMessage);
				eventObject.setDoSendSMS(doSendSMS);
				eventObject.setDoTransmit(doTransmit);
				logger.info("\u53d1\u9001[UPDATE_DETAIL]" + modeName + "\u4fe1\u606f\uff1a " + alarmId
						+ "  [oldGrade]:" + oldAlarmInfo.getCurrentGrade()
						+ ", [newGrade]:" + alarmInfo.getCurrentGrade()
						+ ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:"
						+ doTransmit);
				eventCenter.publishEvent(modeTopic, eventObject);
			}
			
			// Confirmation comes last, after the save and the events, using the id taken from the
			// copy of the stored alarm.
			confirmAlarm(new String[]{alarmInfo.getId()}, 3, ackComment, false,true,userId);
			
			return "\u4fee\u6539\u6f0f" + modeName + "\u6210\u529f";
		} catch (Exception e) {
			String message = "\u4fee\u6539\u6f0f" + modeName + "\u5931\u8d25\uff1a" + e.getMessage();
			logger.error(message, e);
			return message;
		}
	}


	/**
	 * 获取更新sql
	 * 
	 * @param type 0 活动告警表, 1 忽略告警表, 2 合并告警表
	 * @return 更新处理时长的sql
	 */
	private String _getUpdateAlarmProcessDurationSQL(int type) {
		String table = null;
		if (type == 0) {
			table = _getActiveAlarmTable();
		} else if (type == 1) {
			table = this._getIgnoreAlarmTable();
		} else if (type == 2) {
			table = this._getUniteAlarmTable();
		}
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" update " + table + " set");
		updateSql.append(" DURATION_TOTAL=?, DURATION_COLLECT=?, DURATION_TRANSMIT=?, DURATION_DATA_PROCESS=?, PROCESS_TIME=?, PROCESS_DETAIL=?");
		updateSql.append(" where ALARM_ID = ?");
		return updateSql.toString();
	}
	
	/**
	 * The parameter order must match the SQL in _getUpdateAlarmProcessDurationSQL: four durations,
	 * process time, detail, then ALARM_ID.
	 */
	private void _addToUpdateAlarmProcessDurationBatch(AlarmInfo alarm, PreparedStatement ps)
			throws SQLException {
		ps.setLong(1, alarm.getProcessDuration().getTotalDuration());
		ps.setLong(2, alarm.getProcessDuration().getCollectDuration());
		ps.setLong(3, alarm.getProcessDuration().getTransmitDuration());
		ps.setLong(4, alarm.getProcessDuration().getDataProcessDuration());
		ps.setString(5, alarm.getProcessDuration().getProcessTime());
		ps.setString(6, alarm.getProcessDuration().getProcessDetail());
		ps.setString(7, alarm.getId());
		ps.addBatch();
	}


	/**
	 * 更新告警处理时长到数据库
	 * 
	 * @param alarmInfos
	 * @param uniteEventInfos
	 */
	public void updateAlarmProcessDuration(AlarmInfo[] alarmInfos,
			Map<AlarmInfo, List<AlarmInfo>> uniteEventInfos, long beginTimeTODB,
			long endTimeTODB) {
		// activeAlarmTable, uniteAlarmTable, ignoreAlarmTable
		Connection con = null;
		PreparedStatement ps1 = null; // activeAlarm
		PreparedStatement ps2 = null; // ignoreAlarm
		PreparedStatement ps3 = null; // uniteAlarm
		
		// One end stamp is shared by every alarm in the call, and it is taken before the
		// connection is opened.
		long endTime = System.currentTimeMillis();
		for (int i = 0; i < alarmInfos.length; i++) {
			AlarmInfo alarm = alarmInfos[i];
			// A value of zero or less means no database-write stamp, so that point is left out of
			// the record.
			if (beginTimeTODB > 0) {
				alarm.getProcessDuration().addProcessTime(
						66, beginTimeTODB);
			}
			if (endTimeTODB > 0) {
				alarm.getProcessDuration().addProcessTime(
						67, endTimeTODB);
			}
			alarm.getProcessDuration().addProcessTime(
					61, endTime);
			if (logger.isTraceEnabled()) {
				logger.trace("[alarmId] : " + alarm.getId() + "\n" + alarm.getProcessDuration());
			}
			// The related alarms in the map get the same three stamps in memory. Only the entries
			// of alarmInfos are written below.
			if (uniteEventInfos != null) {
				if (uniteEventInfos.get(alarm) != null) {
					List<AlarmInfo> uniteEvents = uniteEventInfos.get(alarm);
					if (uniteEvents != null) {
						Iterator<AlarmInfo> iter = uniteEvents.iterator();
						while (iter.hasNext()) {
							AlarmInfo uniteAlarm = (AlarmInfo) iter.next();
							if (beginTimeTODB > 0) {
								uniteAlarm
										.getProcessDuration()
										.addProcessTime(
												66,
												beginTimeTODB);
							}
							if (endTimeTODB > 0) {
								uniteAlarm
										.getProcessDuration()
										.addProcessTime(
												67,
												endTimeTODB);
							}
							uniteAlarm
									.getProcessDuration()
									.addProcessTime(
											61,
											endTime);
						}
					}
				}
			}
		}
		try {
			con = source.getConnection();
			for (int i = 0; i < alarmInfos.length; i++) {
				AlarmInfo alarm = alarmInfos[i];
				// Alarms with grade -1 or state 1 keep their new stamps in memory but are not
				// updated in the database.
				if (alarm.getCurrentGrade() == -1
						|| alarm.getState() == 1) {
					continue;
				}
				// Statements are prepared lazily, so a table with no matching alarm never gets a
				// statement. Types other than 0 and 1 are not written.
				if (alarm.getType() == 0) {
					if (ps1 == null) {
						ps1 = con.prepareStatement(_getUpdateAlarmProcessDurationSQL(0));
					}
					_addToUpdateAlarmProcessDurationBatch(alarm, ps1);
				} else if (alarm.getType() == 1) {
					if (ps2 == null) {
						ps2 = con.prepareStatement(_getUpdateAlarmProcessDurationSQL(1));
					}
					_addToUpdateAlarmProcessDurationBatch(alarm, ps2);
				}
			}
			if (ps3 != null) {
				ps3.executeBatch();
				ps3.close();
			}
			if (ps1 != null) {
				ps1.executeBatch();
				ps1.close();
			}
			if (ps2 != null) {
				ps2.executeBatch();
				ps2.close();
			}
		} catch (Exception e) {
			logger.error(this.modeName + "\u66f4\u65b0\u5904\u7406\u65f6\u957f\u5931\u8d25:" + e.getMessage(), e);
			throw new BaseException(this.modeName + "\u66f4\u65b0\u5904\u7406\u65f6\u957f\u5931\u8d25:" + e.getMessage(),
					e);
		} finally {
			BeanUtil.closeResource(con);
		}
	}

	public boolean isActionAfterConfirm() {
		return actionAfterConfirm;
	}

	public void setActionAfterConfirm(boolean actionAfterConfirm) {
		this.actionAfterConfirm = actionAfterConfirm;
	}

	public boolean isDischargeAttach() {
		return dischargeAttach;
	}

	public void setDischargeAttach(boolean dischargeAttach) {
		this.dischargeAttach = dischargeAttach;
	}

	public String getMoStateIgnore() {
		return moStateIgnore;
	}

	public void setMoStateIgnore(String moStateIgnore) {
		this.moStateIgnore = moStateIgnore;
	}
	
	public void setCodeManager(CodeManager codeManager){
		this.codeManager = codeManager;
	}
	
	public void setAlarmPrivilegeManager(
			AlarmPrivilegeManager alarmPrivilegeManager) {
		this.alarmPrivilegeManager = alarmPrivilegeManager;
	}

	public void setAlarmPreprocessPluginList(
			List<AlarmPreprocessPlugin> alarmPreprocessPluginList) {
		this.alarmPreprocessPluginList = alarmPreprocessPluginList;
	}
	
	public List<AlarmPreprocessPlugin> getAlarmPreprocessPluginList() {
		return this.alarmPreprocessPluginList;
	}

	public List<AlarmProcessPlugin> getAlarmProcessPluginList() {
        return alarmProcessPluginList;
    }

    public void setAlarmProcessPluginList(
            List<AlarmProcessPlugin> alarmProcessPluginList) {
        this.alarmProcessPluginList = alarmProcessPluginList;
    }


    public void setBusinessLogger(BusinessLogger businessLogger) {
        this.businessLogger = businessLogger;
    }
    
    interface InsertStatementAction {
		void insert(PreparedStatement ps, int i) throws SQLException;
	}
}
