package com.ralsarex.toptea.sysmgr.fm;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;
import com.ralsarex.toptea.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements
		AlarmManager, Listener {

	private String modeName;

	private String modeTopic;

	private DataSource source;

	private ConfigManager manager;

	private AlarmCodeManager alarmCodeManager;

	private AlarmTrackManager alarmTrackManager;

	/**
	 * 按最后发生时间倒序排列
	 */
	class AlarmComparator implements Comparator<AlarmInfo> {
		public int compare(AlarmInfo alarm1, AlarmInfo alarm2) {
			if (alarm1.getLastOccurTime() == alarm2.getLastOccurTime()) {
				return 0;
			}
			// Sorts newest first: with last occur times 100 and 200, the alarm at 200 comes before
			// the one at 100. Equal times return 0, so their order stays as it was.
			return alarm1.getLastOccurTime() - alarm2.getLastOccurTime() < 0L ? 1
					: -1;
		}
	}

	private TopicEventCenter eventCenter;

	private Log logger;

	private Map<String, AlarmRefreshParam> refreshMap = new HashMap<String, AlarmRefreshParam>();

	AlarmDefineManager alarmDefineManager;

	/**
	 * 查询主告警下的活动告警和历史告警
	 */
	public AlarmInfo[] getAttachAlarmsByMainAlarm(String mainAlarmId) {
		// The first query uses the filter's default state. The second sets state 1, and the two
		// results are merged.
		AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
		alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
		alarmFilter.setOwnerId(mainAlarmId);
		alarmFilter.setLength(Integer.MAX_VALUE);
		AlarmInfo[] activeInfos = fecthAlarm(alarmFilter);

		alarmFilter = new AlarmFilterInfo();
		alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
		alarmFilter.setState(1);
		alarmFilter.setOwnerId(mainAlarmId);
		alarmFilter.setLength(Integer.MAX_VALUE);
		AlarmInfo[] hisInfos = fecthAlarm(alarmFilter);

		List<AlarmInfo> infoList = new ArrayList<AlarmInfo>();
		if (activeInfos != null) {
			for (int i = 0; i < activeInfos.length; i++) {
				infoList.add(activeInfos[i]);
			}
		}
		if (hisInfos != null) {
			for (int i = 0; i < hisInfos.length; i++) {
				infoList.add(hisInfos[i]);
			}
		}
		if (infoList.size() > 0) {
			Collections.sort(infoList, new AlarmComparator());
			return infoList.toArray(new AlarmInfo[infoList.size()]);
		}
		// Returns null rather than an empty array when neither query finds anything.
		return null;
	}

	public AlarmInfo[] recoverIgnoreAlarm(String[] alarmIds, String operator) {
		if (alarmIds == null || alarmIds.length == 0) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			buf.append("过滤" + modeName + "恢复， 操作人 " + operator + " : ");
			for (int i = 0; i < alarmIds.length; i++) {
				buf.append("\n\t").append(alarmIds[i]);
			}
			logger.debug(buf.toString());
		}
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setType(1);
		filter.setAlarmIds(alarmIds);
		filter.setState(0);
		filter.setLength(Integer.MAX_VALUE);
		AlarmInfo[] alarms = fecthAlarm(filter);
		if (alarms == null || alarms.length == 0) {
			return null;

		}
		List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
		for (int i = 0; i < alarms.length; i++) {
			// The type is reset before checkStrategy, so the strategy sees the alarm as it will be
			// once it is active again. Alarms for which checkStrategy returns null are dropped and
			// never leave the ignore table.
			alarms[i].setType(0);
			AlarmInfo newAlarm = alarmDefineManager.checkStrategy(alarms[i],
					null);
			if (newAlarm != null) {
				alarmList.add(newAlarm);
			}
		}
		if (alarmList.size() == 0) {
			return null;
		}

		AlarmInfo[] newAlarms = alarmList.toArray(new AlarmInfo[alarmList
				.size()]);
		// Tracks and the event are produced only when the database step succeeded. On failure
		// nothing is recorded and null is returned.
		boolean success = _recoverIgnoreAlarmInDB(newAlarms);

		if (success) {
			for (int i = 0; i < newAlarms.length; i++) {
				AlarmTrackInfo trackInfo = new AlarmTrackInfo();
				trackInfo.setAlarmId(newAlarms[i].getId());
				trackInfo.setRecordTime(new Date());
				trackInfo.setOperation(60);
				trackInfo.setOperatorId(operator);
				trackInfo.setAttribute(4);
				trackInfo.setOldValue(String.valueOf(1));
				trackInfo.setNewValue(String.valueOf(0));
				trackInfo.setRemark("过滤" + modeName + "恢复，操作人：" + operator + "。");
				// The new track goes to the head of the list, ahead of tracks the alarm already
				// had.
				newAlarms[i].getTrackList().add(0, trackInfo);
				alarmTrackManager.saveAlarmTrack(newAlarms[i].getTrackList());
			}
			AlarmEventObject eventObject = new AlarmEventObject(this, 0,
					newAlarms);
			if (logger.isInfoEnabled()) {
				for (int i = 0; i < newAlarms.length; i++) {
					logger.info("第  " + i + "  条");
					logger.info("[过滤恢复] "
							+ "发送类型为[ADD]的"
							+ modeName
							+ "信息： "
							+ newAlarms[i].getId() );
				}
		
			}
			eventCenter.publishEvent(modeTopic, eventObject);
			return newAlarms;
		} else {
			return null;
		}
	}

	private boolean _recoverIgnoreAlarmInDB(AlarmInfo[] alarms) {
		if (alarms == null || alarms.length == 0) {
			return false;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			// Auto-commit is off so that the insert into the active table and the delete from the
			// ignore table commit together. Any exception rolls both back, and the method then
			// returns false.
			con.setAutoCommit(false);
			StringBuffer insertSql = new StringBuffer();
			insertSql.append(" insert into ").append(_getActiveAlarmTable())
					.append("( ");
			insertSql.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,   ");
			insertSql
					.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME, ");
			insertSql
					.append(" ALARM_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID, MAIN,");
			insertSql
					.append(" CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, PATH ,ALARM_ID ) ");
			// There are 18 placeholders, which must match the 18 columns above in order. The
			// parameter indexes below follow that column list.
			insertSql
					.append(" values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");

			ps = con.prepareStatement(insertSql.toString());
			for (int i = 0; i < alarms.length; i++) {
				AlarmInfo alarm = alarms[i];
				ps.setString(1, alarm.getMoId());
				ps.setString(2, alarm.getSource());
				ps.setString(3, alarm.getCode());
				ps.setString(4, alarm.getContent());
				ps.setInt(5, alarm.getOriginalGrade());
				ps.setInt(6, alarm.getCurrentGrade());
				ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
				ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
				ps.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				ps.setInt(10, alarm.getCount());
				ps.setInt(11, alarm.getState());
				ps.setString(12, alarm.getCaseId());
				ps.setInt(13, alarm.getMainType());
				ps.setString(14, alarm.getCreatorId());
				ps.setInt(15, alarm.getCreatorType());
				ps.setString(16, alarm.getAdditionalInfoString());
				// The path falls back to the bare MO id when the config manager does not know the
				// MO.
				String path = alarm.getMoId();
				if (manager.findMoById(alarm.getMoId()) != null) {
					path = manager.findMoById(alarm.getMoId()).getDotPath();
				}
				ps.setString(17, path);
				ps.setString(18, alarm.getId());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();

			ps = con.prepareStatement("delete from " + _getIgnoreAlarmTable()
					+ " where alarm_id = ?");
			for (int i = 0; i < alarms.length; i++) {
				ps.setString(1, alarms[i].getId());
				ps.addBatch();
			}
			ps.executeBatch();
			con.commit();
			return true;
		} catch (Exception e) {
			logger.error("过滤告警恢复，更新数据库失败：" + e.getMessage(), e);
			try {
				con.rollback();
				return false;
			} catch (SQLException e1) {
				logger.error("过滤告警恢复，数据库回退失败：" + e1.getMessage(), e1);
				return false;
			}
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	public AlarmInfo updateAlarmWorkInfo(String alarmId, String workId,
			String workStatus) {
		if (alarmId == null || alarmId.length() == 0) {
			return null;
		}
		if (workId == null || workId.length() == 0) {
			return null;
		}
		AlarmInfo alarmInfo = getAlarmById(alarmId);
		if (alarmInfo == null) {
			return null;
		}
		// The copy is taken before the work fields change, so the attached main alarm info keeps
		// the values from before this update.
		AlarmInfo oldAlarmInfo = AlarmInfo.copy(alarmInfo);
		alarmInfo.setMainAlarmInfo(oldAlarmInfo);
		alarmInfo.setWorkId(workId);
		alarmInfo.setWorkStatus(workStatus);

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			// State 0 means the row is in the active table. Any other state updates the history
			// table.
			String sql = "update "
					+ (alarmInfo.getState() == 0 ? _getActiveAlarmTable()
							: _getHistoryAlarmTable())
					+ " set work_id=?, work_status=? where alarm_id=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, workId);
			ps.setString(2, workStatus);
			ps.setString(3, alarmId);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("更新告警的前转工单信息，更新数据库失败：" + e.getMessage(), e);
			alarmInfo = null;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		// The event is sent whenever the update raised no exception, even if no row matched
		// alarmId. On a database error the method returns null and sends no event.
		if (alarmInfo != null) {
			AlarmEventObject eventObject = new AlarmEventObject(this,
					10,new AlarmInfo[]{alarmInfo});
			eventCenter.publishEvent(modeTopic, eventObject);

		}

		return alarmInfo;
	}
	
	/**
	 * 加载刷新参数设置
	 */
	public void loadAlarmRefreshParam() {
		logger.debug("加载告警刷新参数...");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = source.getConnection();
			String sql = "select * from TD_TT_ALARM_REFRESH t";
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			// The map is cleared and refilled under the same lock that readers take, so a reader
			// waits for the reload instead of seeing a half-filled map. If reading fails partway,
			// the map keeps only the rows read so far.
			synchronized (refreshMap) {
				refreshMap.clear();
				while (rs.next()) {
					refreshMap.put(rs.getString("USER_ID"),
							new AlarmRefreshParam(rs.getString("USER_ID"),
									rs.getInt("REFRESH_COUNT"),
									rs.getInt("SHOW_COUNT_DOWN") == 1));
				}
			}
		} catch (Exception e) {
			logger.error("加载告警刷新参数失败：" + e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
	}
	
	/**
	 * 得到告警刷新参数设置
	 */
	public AlarmRefreshParam getAlarmRefreshParam(String userId) {
		if (userId == null || userId.length() == 0) {
			return null;
		}
		synchronized (refreshMap) {
			if (refreshMap.containsKey(userId)) {
				return refreshMap.get(userId);
			} else {
				// Users without their own row get the "*" entry. The result is null when neither
				// exists.
				return refreshMap.get("*");
			}
		}
	}
	/**
	 * 设置刷新参数
	 */
	public boolean setAlarmRefreshParam(String userId, int count,
			boolean showCountDown) {
		if (userId == null || userId.length() == 0) {
			logger.error("设置告警刷新参数失败，用户名为空");
			return false;
		}
		if (count <= 0) {
			logger.error("设置告警刷新参数失败，周期小于等于零");
			return false;
		}
		// The lock covers the database write, so two calls for the same new user cannot both
		// choose the insert. Both statements take count, flag and user in the same parameter
		// order.
		synchronized (refreshMap) {
			Connection con = null;
			PreparedStatement ps = null;
			String sql = null;
			if (refreshMap.containsKey(userId)) {
				sql = "update TD_TT_ALARM_REFRESH t set t.REFRESH_COUNT=?,t.SHOW_COUNT_DOWN=? where t.USER_ID=?";
			} else {
				sql = "insert into TD_TT_ALARM_REFRESH(REFRESH_COUNT,SHOW_COUNT_DOWN,USER_ID) values(?,?,?)";
			}
			try

			{
				con = source.getConnection();

				ps = con.prepareStatement(sql);
				ps.setInt(1, count);
				ps.setInt(2, showCountDown ? 1 : 0);
				ps.setString(3, userId);
				ps.executeUpdate();
				// The cache changes only after the database write succeeded.
				refreshMap.put(userId, new AlarmRefreshParam(userId, count,
						showCountDown));
			} catch (Exception e) {
				logger.error("设置告警刷新参数更新数据库失败：" + e.getMessage(), e);
				return false;
			} finally {
				BeanUtil.closeResource(ps, con);
			}
			return true;
		}

	}

	public String registerMissAlarm(AlarmInfo alarmInfo, String userId,
			String ackComment, boolean doSendSMS, boolean doTransmit) {
		if (alarmInfo == null) {
			return "登记漏" + modeName + "失败：告警为空";
		}
		MoInfo mo = manager.findMoById(alarmInfo.getMoId());
		if (mo == null) {
			return "登记漏" + modeName + "失败：找不到监控对象";
		}
		// A disabled MO is still accepted when its state is "4".
		if (!mo.isEnable() && !"4".equals(mo.getState())) {
			return "登记漏" + modeName + "失败：监控对象状态非正常，对象状态为" + mo.getState();
		}
		alarmInfo.setPath(mo.getDotPath());
		alarmInfo.setContent(AlarmUtil.trim(alarmInfo.getContent(), 4000));
		if (alarmInfo.getCurrentGrade() < 0) {
			return "登记漏" + modeName + "失败：告警级别错误 "
					+ alarmInfo.getCurrentGrade();
		}
		alarmInfo.setProcessDuration(new ProcessDuration());
		alarmInfo.getProcessDuration().addProcessTime(60,
				System.currentTimeMillis());

		try {
			AlarmInfo[] alarmInfos = new AlarmInfo[] { alarmInfo };
			alarmCodeManager.registerAlarmCodes(alarmInfos);
			// 告警登记一条告警，需要其它的详细告警
			Map<AlarmInfo, List<AlarmInfo>> map = new HashMap<AlarmInfo, List<AlarmInfo>>();
			List<AlarmInfo> list = new ArrayList<AlarmInfo>();
			// The detail alarm is a copy under a fresh id. The track below points to it through
			// its detail id.
			AlarmInfo detailAlarm = AlarmInfo.copy(alarmInfo);
			detailAlarm.setId(_generateAlarmId());
			list.add(detailAlarm);
			map.put(alarmInfo, list);
			// 告警登记跟踪信息
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setRecordTime(new Date());
			trackInfo.setDetailId(detailAlarm.getId());
			trackInfo.setOperation(6);
			trackInfo.setOperatorId(userId);
			trackInfo.setAttribute(0);
			trackInfo.setOldValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setRemark("漏" + modeName + "登记，操作人：" + userId + "。");
			alarmInfo.getTrackList().add(trackInfo);
			// The time spent in addAlarmToDB is measured and passed on to the process duration
			// record.
			long beginTimeTODB = System.currentTimeMillis();
			addAlarmToDB(alarmInfos, map);
			long endTimeTODB = System.currentTimeMillis();
			updateAlarmProcessDuration(alarmInfos, map, beginTimeTODB,
					endTimeTODB);
			AlarmEventObject eventObject = new AlarmEventObject(this, 0,
					alarmInfos);
			eventObject.setDoSendSMS(doSendSMS);
			eventObject.setDoTransmit(doTransmit);
			logger.info("发送类型为[ADD]的" + modeName + "信息： " + alarmInfo.getId()
					+ ", [doSendSMS]:" + doSendSMS + ", [doTransmit]:"
					+ doTransmit);
			eventCenter.publishEvent(modeTopic, eventObject);
			// Confirmation runs after the ADD event has been published. If it throws, the alarm is
			// already stored and announced, yet a failure message is returned.
			confirmAlarm(new String[] { alarmInfo.getId() }, 3, ackComment,
					false, true, userId);
			return "登记漏" + modeName + "成功";
		} catch (Exception e) {
			String message = "登记漏" + modeName + "失败：" + e.getMessage();
			logger.error(message, e);
			return message;
		}
	}

}
