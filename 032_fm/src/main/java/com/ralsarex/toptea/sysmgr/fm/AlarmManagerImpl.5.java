package com.ralsarex.toptea.sysmgr.fm;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.sql.DataSource;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener {

	private int mode;

	private String modeName;

	private String modeTopic;

	private DataSource source;

	public void dischargeAlarm(AlarmFilterInfo filter, String caller, String method, boolean includeAttach) {
		// This widens the caller's filter before fecthAlarm reads it.
		filter.setLength(new Integer(Integer.MAX_VALUE));
		Connection connection = null;
		CallableStatement cs = null;
		String sid = "";
		try {
			connection = this.source.getConnection();
			// The procedure depends on mode: 0 calls P_DISCHARGE_ALARMS_1 and any other value
			// calls P_DISCHARGE_FORECASTS_1. Both take 19 parameters, and the bindings below must
			// keep this position order.
			cs = connection.prepareCall("{call "
					+ (mode == 0 ? "P_DISCHARGE_ALARMS_1" : "P_DISCHARGE_FORECASTS_1")
					+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			if (filter.getSource() != null) {
				cs.setString(1, filter.getSource());
			} else {
				// The setNull type codes are java.sql.Types values: 12 is VARCHAR, 91 is DATE and
				// 2 is NUMERIC.
				cs.setNull(1, 12);
			}
			if (filter.getCode() != null) {
				cs.setString(2, filter.getCode());
			} else {
				cs.setNull(2, 12);
			}
			// A time of 0 means no bound and binds NULL rather than the epoch.
			if (filter.getStartTime() != 0L) {
				cs.setTimestamp(3, new Timestamp(filter.getStartTime()));
			} else {
				cs.setNull(3, 91);
			}
			if (filter.getEndTime() != 0L) {
				cs.setTimestamp(4, new Timestamp(filter.getEndTime()));
			} else {
				cs.setNull(4, 91);
			}
			if (filter.getGrade() != null) {
				cs.setInt(5, filter.getGrade().intValue());
			} else {
				cs.setNull(5, 2);
			}
			if (filter.getAlarmContent() != null) {
				cs.setString(6, filter.getAlarmContent());
			} else {
				cs.setNull(6, 12);
			}
			if (filter.getWorkId() != null) {
				cs.setString(7, filter.getWorkId());
			} else {
				cs.setNull(7, 12);
			}
			// An empty array is treated like null. A non-empty one is sent newline-joined.
			if (filter.getGrades() != null && filter.getGrades().length != 0) {
				cs.setString(8, toSQLString(filter.getGrades()));
			} else {
				cs.setNull(8, 12);
			}
			if (filter.getMoIds() != null && filter.getMoIds().length != 0) {
				cs.setString(9, toSQLString(filter.getMoIds()));
			} else {
				cs.setNull(9, 12);
			}
			if (filter.getPaths() != null && filter.getPaths().length != 0) {
				cs.setString(10, toSQLString(filter.getPaths()));
			} else {
				cs.setNull(10, 12);
			}
			if (filter.getCaseIds() != null && filter.getCaseIds().length != 0) {
				cs.setString(11, toSQLString(filter.getCaseIds()));
			} else {
				cs.setNull(11, 12);
			}
			if (filter.getAlarmIds() != null && filter.getAlarmIds().length != 0) {
				cs.setString(12, toSQLString(filter.getAlarmIds()));
			} else {
				cs.setNull(12, 12);
			}
			if (caller != null) {
				cs.setString(13, caller);
			} else {
				cs.setNull(13, 12);
			}
			if (method != null) {
				cs.setString(14, method);
			} else {
				cs.setNull(14, 12);
			}
			cs.setInt(15, includeAttach ? 1 : 0);
			cs.setInt(16, filter.getAckStatus());
			// Out 17 is the numeric result, where non-zero means something was discharged. Out 18
			// is the operation id (VARCHAR) and out 19 is a numeric count.
			cs.registerOutParameter(17, 2);
			cs.registerOutParameter(18, 12);
			cs.registerOutParameter(19, 2);
			// A work id forces FWD_ALARM_ONLY (2) whatever the caller asked for. The caller's
			// filter object is changed by this.
			if (filter.getWorkId() != null) {
				if (logger.isInfoEnabled()) {
					logger.info("删除" + modeName + "处理：工单号为：" + filter.getWorkId());
				}
				filter.setIncludeFwdAlarm(2);
			}
			if (filter.isIncludeFwdAlarm() == 2) {
				AlarmInfo[] alarms = fecthAlarm(filter, connection);
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + modeName + "类型：FWD_ALARM_ONLY---------------");
				}
				if (alarms != null && alarms.length > 0) {
					List<AlarmInfo> alarmList = new ArrayList<>();
					for (int i = 0; i < alarms.length; i++) {
						// Only parameter 7 is rebound for each alarm. Every other input keeps the
						// value bound above, because a CallableStatement holds its bindings across
						// executes.
						cs.setString(7, alarms[i].getWorkId());
						cs.execute();
						int result = cs.getInt(17);
						int count = cs.getInt(19);
						if (result != 0) {
							AlarmInfo dischargeAlarm = new AlarmInfo();
							// When the procedure reports more than one row for this work id, the
							// event carries no work id. Only the alarm id identifies it.
							if (count > 1) {
								dischargeAlarm.setWorkId(null);
							} else {
								dischargeAlarm.setWorkId(alarms[i].getWorkId());
							}
							dischargeAlarm.setDischargeUser(caller);
							dischargeAlarm.setMethod(method);
							dischargeAlarm.setDischargeTime(System.currentTimeMillis());
							dischargeAlarm.setId(alarms[i].getId());
							alarmList.add(dischargeAlarm);
						}
					}
					if (logger.isInfoEnabled()) {
						logger.info("----------FWD_ALARM_ONLY-----------共删除：" + alarms.length);
					}
					sendDischargeEvent(caller, method, (AlarmInfo[]) alarmList.toArray(new AlarmInfo[alarmList.size()]));
					// This return is reached only when alarms were fetched. With none, nothing is
					// executed and no event is sent.
					return;
				}
			} else if (filter.isIncludeFwdAlarm() == 0) {
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + modeName + "类型：ALL_ALARM---------------");
				}
				// In this branch parameter 7 is always NULL, because a non-null work id has
				// already switched the mode to 2. This bulk discharge runs before the fetch below.
				cs.execute();
				int result = cs.getInt(17);
				if (result != 0) {
					sid = cs.getString(18);
					sid = sid == null ? "" : sid;
					if (logger.isInfoEnabled()) {
						logger.info("----------未派单-----------共删除：" + result);
						logger.info("----------未派单-----------操作ID：" + sid);
					}
					sendDischargeEvent(caller, method, sid);
				}
				AlarmInfo[] alarms = fecthAlarm(filter, connection);
				if (alarms != null && alarms.length > 0) {
					List<AlarmInfo> alarmList = new ArrayList<>();
					for (int i = 0; i < alarms.length; i++) {
						cs.setString(7, alarms[i].getWorkId());
						cs.execute();
						result = cs.getInt(17);
						int count = cs.getInt(19);
						if (result != 0) {
							AlarmInfo dischargeAlarm = new AlarmInfo();
							if (count > 1) {
								dischargeAlarm.setWorkId(null);
							} else {
								dischargeAlarm.setWorkId(alarms[i].getWorkId());
							}
							dischargeAlarm.setDischargeUser(caller);
							dischargeAlarm.setMethod(method);
							dischargeAlarm.setDischargeTime(System.currentTimeMillis());
							dischargeAlarm.setId(alarms[i].getId());
							alarmList.add(dischargeAlarm);
						}
					}
					if (logger.isInfoEnabled()) {
						// This logs the result of the last loop execute, not a total.
						logger.info("----------已派单-----------共删除：" + result);
					}
					sendDischargeEvent(caller, method, (AlarmInfo[]) alarmList.toArray(new AlarmInfo[alarmList.size()]));
					return;
				}
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + modeName + "类型：NOT_INCLUDE_FWD_ALARM---------------");
				}
				cs.execute();
				int result = cs.getInt(17);
				if (result != 0) {
					sid = cs.getString(18);
					sid = sid == null ? "" : sid;
					sendDischargeEvent(caller, method, sid);
				}
				if (logger.isInfoEnabled()) {
					logger.info("----------NOT_INCLUDE_FWD_ALARM-----------操作ID：" + sid);
					logger.info("----------NOT_INCLUDE_FWD_ALARM-----------共删除：" + result);
				}
			}
		} catch (SQLException e) {
			logger.error("清除" + modeName + "失败", e);
			throw new BaseException("清除" + modeName + "失败", e);
		} finally {
			BeanUtil.closeResource(cs, connection);
		}
	}
	
	private void sendDischargeEvent(String caller, String method, Object object) {
		AlarmEventObject eventObject = null;
		// Only the caller "system" gets the four-argument event with the extra 2. Both forms use
		// event type 3.
		if ("system".equals(caller)) {
			eventObject = new AlarmEventObject(this, 3, object, 2);
		} else {
			eventObject = new AlarmEventObject(this, 3, object);
		}
		eventCenter.publishEvent(modeTopic, eventObject);
	}

	/**
	 * Each element is followed by "\n", so {"a","b"} becomes "a\nb\n". Null or empty input returns
	 * null.
	 */
	private String toSQLString(String[] moIds) {
		if (moIds != null && moIds.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < moIds.length; i++) {
				sb.append(moIds[i]).append("\n");
			}
			return sb.toString();
		}
		return null;
	}

	private String toSQLString(int[] grades) {
		if (grades != null && grades.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < grades.length; i++) {
				sb.append(grades[i]).append("\n");
			}
			return sb.toString();
		}
		return null;
	}

	public String[] gradeNames() {
		return gradeNames;
	}
	
	public static class Codes {

		private String source = null;

		private String code = null;

		public Codes() {
		}
		
		public String getSource() {
			return source;
		}
		
		public String getCode() {
			return code;
		}

		public void setSource(String source) {
			this.source = source;
		}
		
		public void setCode(String code) {
			this.code = code;
		}
		
		public Codes(String source, String code) {
			this.source = source;
			this.code = code;
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj == null || !(obj instanceof Codes)) {
				return false;
			} else {
				Codes codes = (Codes) obj;
				// The receiver's source and code must be non-null here. hashCode uses the same two
				// fields.
				if (source.equals(codes.source) && code.equals(codes.code)) {
					return true;
				} else {
					return false;
				}
			}
		}

		public int hashCode() {
			return new HashCodeBuilder()
					.append(source)
					.append(code)
					.toHashCode();
		}
	}
	
	public int getDefaultTimeWindow( ) {
		return defaultTimeWindow;
	}
	
	public void setDefaultTimeWindow(int mergeInterval) {
		this.defaultTimeWindow = mergeInterval;
	}

	private int defaultTimeWindow;

	private TopicEventCenter eventCenter;

	private Log logger;

	public void attach(String[] alarmId, String alarmId2) {
		try {
			// Adds 4 to MAIN and sets the owner to alarmId2 for every alarm id not yet owned.
			updateMainType(4, alarmId2, alarmId);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	public void conclude(String alarmId, String context) {
		AlarmFilterInfo afi = new AlarmFilterInfo();
		afi.setAlarmIds(new String[]{alarmId});
		AlarmInfo[] ai = fecthAlarm(afi);
		if (ai.length > 0) {
			// Only the first alarm returned is changed. A null content becomes the text "null".
			ai[0].setContent(String.valueOf(ai[0].getContent()) + " 推理:" + context);
			addAlarmToDB(ai);
		}
	}

	/**
	 * The converted event becomes a new parent with main type 1. It is stored before the children
	 * get MAIN+2 and its id as owner, and event type 0 is published last.
	 */
	public AlarmInfo conclude(String[] alarmId, EventInfo event) {
		try {
			Object[] convertEvents = convertEvent(new EventInfo[]{event});
			AlarmInfo[] alarmInfos = (AlarmInfo[]) convertEvents[0];
			alarmInfos[0].setMainType(1);
			addAlarmToDB(alarmInfos);
			updateMainType(2, alarmInfos[0].getId(), alarmId);
			AlarmEventObject eventObject = new AlarmEventObject(this, 0, alarmInfos);
			eventCenter.publishEvent(modeTopic, eventObject);
			return alarmInfos[0];
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}
	
	/**
	 * A main of 1 is rejected. The value is added to the existing MAIN column, and only rows whose
	 * OWNER_ID is still null are claimed. All ids go out in one batch.
	 */
	private void updateMainType(int main, String owner_id, String[] alarmId ) throws SQLException {
		// 1, 父结点
		if (main == 1) {
			throw new IllegalArgumentException();
		}
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = this.source.getConnection();
			ps = con.prepareStatement("update "+_getActiveAlarmTable()+" set" 
					+ " main = main+? ,owner_id = ? where alarm_id = ? and owner_id is null");
			for (int i = 0; i < alarmId.length; i++) {
				ps.setInt(1, main);
				ps.setString(2, owner_id);
				ps.setString(3, alarmId[i]);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			throw e;
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * 获取归并到指定父告警下的告警
	 */
	public List getZipedAlarms(String id, int currentPage, int pageSize) {
		List alarms = new ArrayList();
		PreparedStatement ps = null;
		Connection con = null;
		ResultSet rs = null;
		String sql = "";
		try {
			con = this.source.getConnection();
			String columns = "ALARM_ID,CASE_ID,ALARM_CODE,ALARM_CONTENT,ALARM_COUNT,ALARM_CURRENTGRADE,"
						+ "ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,MAIN,MO_ID,OWNER_ID,SOURCE";
			
				
			sql = "select " + columns + " from "+_getUniteAlarmTable()+" where owner_id=?";
			sql = "select * from (" + sql+ ") order by main asc,alarm_lastoccurtime desc";

			// Pages are 1-based, so page 3 of size 20 keeps rows with rownum at most 60 and
			// alarm_number over 40, which gives rows 41 to 60.
			int pageMax = currentPage * pageSize;
			int pageMin = (currentPage - 1) * pageSize;
			sql = "select * from (select alarm.*, rownum as alarm_number from ("
					+ sql + ") alarm where rownum <=" + pageMax
					+ ")where alarm_number >" + pageMin;

			ps = con.prepareStatement(sql);
			ps.setString(1, id);

			rs = ps.executeQuery();
			int i = 0;
			while (rs.next()) {
				AlarmInfo ai = getAlarmInfoByRs(rs);
				alarms.add(ai);
				i++;
			}
			rs.close();
		} catch (Exception e) {
			logger.error("获取告警/及关联告警的信息失败："+e.getMessage());

			// On any failure the rows read so far are returned instead of an exception.
			return alarms;
		}finally {
			BeanUtil.closeResource(rs, ps, con);
		}
		return alarms;
	}
	private AlarmInfo getAlarmInfoByRs(ResultSet rs) {
		AlarmInfo ai = new AlarmInfo();
		// This check follows construction, so a null result set yields null and never an empty
		// object.
		if(rs==null){
			return null;
		}
		try{
			ai.setId(rs.getString("ALARM_ID"));
			ai.setCaseId(rs.getString("CASE_ID"));
			ai.setCode(rs.getString("ALARM_CODE"));
			ai.setContent(rs.getString("ALARM_CONTENT"));
			ai.setCount(rs.getInt("ALARM_COUNT"));
			ai.setCurrentGrade(rs.getInt("ALARM_CURRENTGRADE"));
			ai.setFirstOccurTime(rs.getTimestamp("ALARM_FIRSTOCCURTIME").getTime());
			ai.setLastOccurTime(rs.getTimestamp("ALARM_LASTOCCURTIME").getTime());
			ai.setMainType(rs.getInt("Main"));
			ai.setMoId(rs.getString("MO_ID"));
			ai.setOwnerId(rs.getString("OWNER_ID"));
			ai.setSource((rs.getString("SOURCE")));
		}catch(Exception e){
			logger.error("通过数据记录集返回告警对象");
		}
		return ai;
	}
	
	public AlarmInfo updateAlarm(AlarmInfo alarmInfo) {
		StringBuffer updateSql=new StringBuffer();
		updateSql.append("  update "+_getActiveAlarmTable()+" set MO_ID=?,SOURCE=?,ALARM_CODE=?, ");
		updateSql.append("  ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?,ALARM_CURRENTGRADE=?, ");
		updateSql.append("  ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?,ALARM_COUNT=?, ");
		updateSql.append("  ALARM_STATE=?,ALARM_DISCHARGEUSER=?,ALARM_DISCHARGETIME=?,  ");
		updateSql.append("  WORK_ID=?,OWNER_ID=?,MAIN=?,METHOD=?,CASE_ID=?, ");
		updateSql.append("  CREATOR_ID = ?, CREATOR_TYPE = ?, ADDITIONAL_INFO = ?  ");
		updateSql.append("  where ALARM_ID = ?  ");
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = source.getConnection();
			ps = connection.prepareStatement(updateSql.toString());
			ps.setString(1, alarmInfo.getMoId());
			ps.setString(2, alarmInfo.getSource());
			ps.setString(3, alarmInfo.getCode());
			ps.setString(4, alarmInfo.getContent());			
			ps.setInt(5, alarmInfo.getOriginalGrade());
			ps.setInt(6, alarmInfo.getCurrentGrade());
			ps.setTimestamp(7, new Timestamp(alarmInfo.getFirstOccurTime()));
			ps.setTimestamp(8, new Timestamp(alarmInfo.getLastOccurTime()));
			ps.setInt(9, alarmInfo.getCount());
			ps.setInt(10, alarmInfo.getState());
			ps.setString(11, alarmInfo.getDischargeUser());
			// A discharge time of 0 is stored as the epoch, not NULL. Indexes 1 to 21 must follow
			// the column order of the statement above.
			ps.setTimestamp(12, new Timestamp(alarmInfo.getDischargeTime()));
			ps.setString(13, alarmInfo.getWorkId());
			ps.setString(14, alarmInfo.getOwnerId());
			ps.setInt(15, alarmInfo.getMainType());
			ps.setString(16, alarmInfo.getMethod());
			ps.setString(17, alarmInfo.getCaseId());
			ps.setString(18, alarmInfo.getCreatorId());
			ps.setInt(19, alarmInfo.getCreatorType());
			ps.setString(20, alarmInfo.getAdditionalInfoString());
			ps.setString(21, alarmInfo.getId());
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("更新" + modeName + "失败", e);
			throw new BaseException("更新" + modeName + "失败", e);
		} finally {
			BeanUtil.closeResource(ps, connection);
		}
		return alarmInfo;
	}

	public String getId() {
		// The identity hash makes the id differ per instance of the same class.
		return this.getClass().getName()
				+ "@"
				+ Integer.toHexString(System.identityHashCode(this));
	}

	public void onEvent(EventObject event) {
		// This relies on accepts having returned true, which means a MapEvent of type "removeMo"
		// carrying a String[] under "moId".
		String[] moIds = (String[]) ((MapEvent) event).get("moId");
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setMoIds(moIds);
		// Discharges with the caller "system", so the event gets the extra argument 2.
		dischargeAlarm(filter, "system", "对象删除，删除相关"+modeName);
	}

	public boolean accepts(EventObject event) {
		if (event instanceof MapEvent) {
			MapEvent mapEvent = (MapEvent)event;
			// 对于模型对象删除的情况，删除告警
			String type = (String) mapEvent.get("type");
			if (type != null && type.equals("removeMo")) {
				return true;
			}
		}
		return false;
	}
}
