package com.ralsarex.toptea.sysmgr.fm;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;
import com.ralsarex.toptea.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * 告警管理。
 */
@SuppressWarnings( { "deprecation", "unchecked" })
public class AlarmManagerImpl extends HibernateDaoSupport implements AlarmManager, Listener {

	/**
	 * 模式。
	 */
	private int mode;

	/**
	 * 模式名称。
	 */
	private String modeName;

	/**
	 * 数据源。
	 */
	private DataSource source;
	
	/**
	 * 系统配置管理。
	 */
	private ConfigManager manager;

	/**
	 * 告警轨迹管理。
	 */
	private AlarmTrackManager alarmTrackManager;

	/**
	 * 日志输出。
	 */
	private Log logger;
	
	private boolean dischargeAttach;
	
	/**
	 * 路径格式化。
	 */
	private String _formatPath(String path) {
		// Only one leading dot is removed, so ".a.b" becomes "a.b".
		if (path.startsWith(".")) {
			return path.substring(1);
		}
		return path;
	}
	
	/**
	 * 将事件转换成现行告警。
	 * 
	 * @param events
	 *            事件数组。
	 * 
	 * @return 现行告警数组与各告警对应的内合事件映射。
	 */
	private Object[] convertEvent(EventInfo[] events) {
		
		String hisSQL1 = new StringBuilder()
				.append("select ALARM_ID, ALARM_FIRSTOCCURTIME, ALARM_COUNT from ")
				.append(_getActiveAlarmTable())
				.append(" where MO_ID = ? ")
				.append("and SOURCE = ? and ALARM_CODE =? and ALARM_CONTENT = ? ")
				.toString();
		
		String hisSQL2 = new StringBuilder()
				.append("select ALARM_ID, ALARM_FIRSTOCCURTIME, ALARM_COUNT from ")
				.append(_getActiveAlarmTable())
				.append(" where MO_ID = ? ")
				.append("and SOURCE = ? and ALARM_CODE =? and CASE_ID = ? ").toString();
		
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		
		Map alarmInfoMap = new HashMap<AlarmInfo, List<EventInfo>>();
		
		// 现行告警是在事件聚类的基础上构建的，
		// 对未聚类的非清除告警需要根据原始告警表进行某些维度的统计
		try {
			// 某告警是否被处理
			int[] result = new int[events.length];
			// 构造的现行告警
			List list = new ArrayList(events.length);
			// 获取数据库链接
			con = getSource().getConnection();
			for (int k = 0; k < events.length; k++) {
				// 跳过空事件
				if (events[k] == null) {
					continue;
				}
				
				// 跳过已处理的事件
				if (result[k] > 0) {
					continue;
				}
				
				String code = events[k].getCode();
				
				String source = events[k].getSource();	
				
				String Mo_ID = events[k].getMoId();
				
				String content = events[k].getContent();
				
				long time = events[k].getTime();
				
				int grade = events[k].getGrade();
				
				String caseId = events[k].getCaseId();
				
				// 构造告警
				AlarmInfo alarmInfo = null;		
							
				// 对于清除告警，在现行数据库不查出任何相关告警，不应转化
				if (grade == -2) {
					AlarmFilterInfo filter = new AlarmFilterInfo();
					filter.setMoIds(new String[] {Mo_ID});
					filter.setSource(source);
					filter.setCode(code);
					
					// 在CODE, SOURCE, MOID相同的情况下，对于存在caseId字段的，一定是按caseId,否则按alarmContent
					if (caseId == null || caseId.length() == 0) {
						filter.setAlarmContent(content);
					} else {
						filter.setCaseIds(new String[] {caseId});
					}
					
					AlarmInfo[] alarms = fecthAlarm(filter);
					if (alarms.length == 0) {
						logger.warn(new StringBuilder().append("清除").append(modeName)
							.append("失败, moId=").append(Mo_ID).append(", source=").append(source)
							.append(", code=").append(code).append(", content=").append(content)
							.append(", caseId=").append(caseId).toString());
						continue;
					}
					// 表示已经被清除(在数据库中作逻辑删除), 不包括在告警流或后台操作创建的清除告警
					alarms[0].setState(1);
					alarmInfo = alarms[0];
				} else {
					alarmInfo = new AlarmInfo();
					alarmInfo.setCode(code);
					alarmInfo.setSource(source);
					alarmInfo.setMoId(Mo_ID);
					
					//告警描述过长时截短处理
					if (content.length() > 1024) {
						alarmInfo.setContent(content.substring(0, 1000));	
					} else {
						alarmInfo.setContent(content);
					}
					
					alarmInfo.setFirstOccurTime(time);
					alarmInfo.setLastOccurTime(time);
					alarmInfo.setCount(1);
					alarmInfo.setOriginalGrade(grade);
					alarmInfo.setCurrentGrade(grade);
					alarmInfo.setCaseId(caseId);
					alarmInfo.setMainType(0);
					
					// 将当前告警放至内合告警列表
					List uniteAlarms = new ArrayList();
					uniteAlarms.add(events[k]);				
									
					// 在进行内合、直接内合或直接外合之前，先判断有无对已存在的现行告警进行叠加
					// 后台操作创建和告警流创建的清除不作为内合
					if (grade != -1) {
						//1. 检查是否存在聚类的告警，如果有则进行叠加												
						for (int j = k + 1; j < events.length; j++) {
							// 跳过已处理的事件
							if (result[j] > 0) {
								continue;
							}
							// 后台操作创建和告警流创建的清除不作为内合告警
							if(events[j].getGrade() == -2) {
								continue;
							}
							// 若code, src, mo, contents 相同, 认为相同类型的内合告警, 并且需要合入
							boolean isEqual = events[j].getCode().equals(code) 
													&& events[j].getSource().equals(source) 
													&& events[j].getMoId().equals(Mo_ID);
							
							// 在相同code, src, mo的条件下, 如果事件描述相同\caseId相同,则认为是内合
							boolean isEqualInfo = isEqual && ((events[j].getContent().equals(content))
											||(caseId != null && caseId.equals(events[j].getCaseId())));
							
							// 合入当前内合告警
							if (isEqual && isEqualInfo) {
								
								uniteAlarms.add(events[j]);
								
								// 直接内合
								if ((alarmInfo.getMainType() & 1) != 1) {
									alarmInfo
										.setMainType(alarmInfo.getMainType() | 1);
								}
								
								// 直接外合
								if ((alarmInfo.getMainType() & 8) != 8) {
									alarmInfo.setMainType(alarmInfo.getMainType()
											| 8);
								}
								
								if ((alarmInfo.getMainType() & 0x20) != 32) {
									alarmInfo.setMainType(alarmInfo.getMainType()
											| 0x20);
								}
								
								// 更新现行告警的转发时间
								if (events[j].getTime() > time) {
									alarmInfo.setLastOccurTime(events[j].getTime()); // 最后
								}
								
								if (events[j].getTime() < time) {
									alarmInfo.setFirstOccurTime(events[j].getTime()); // 最初
								}
								
								alarmInfo.setCount(alarmInfo.getCount() + 1);
								// 标记为事件已处理
								result[j] = 1;
							}
						}
						
						//2. 检查是否在现行告警库是否存在已转储的内合，若存在也应合入
						// 后台操作创建和告警流创建的清除不作为内合告警
						PreparedStatement ps;
						// Matching follows the same rule as clearing: a non-empty caseId matches
						// by CASE_ID, otherwise by the possibly truncated content. Only parameter
						// 4 differs between the two statements.
						if (alarmInfo.getCaseId() != null && alarmInfo.getCaseId().length() != 0) {
							// Both statements are prepared only on first use and reused for every
							// later event. The finally block closes them.
							if (ps2 == null) {
								ps2 = con.prepareStatement(hisSQL2);
							}
							ps2.setString(4, alarmInfo.getCaseId());
							ps = ps2;
						} else {
							if (ps1 == null) {
								ps1 = con.prepareStatement(hisSQL1);
							}
							ps1.setString(4, alarmInfo.getContent());
							ps = ps1;
						}
						
						ps.setString(1, alarmInfo.getMoId()); 
						ps.setString(2, alarmInfo.getSource());
						ps.setString(3, alarmInfo.getCode());
						
						ResultSet rs = ps.executeQuery();
						// Only the first matching stored alarm is used. Taking its id makes
						// addAlarmToDB update that row instead of inserting. The stored count is
						// added, so 3 events here plus a stored count of 5 gives 8.
						if (rs.next()) {
							alarmInfo.setId(rs.getString(1));
							alarmInfo.setFirstOccurTime(rs.getTimestamp(2).getTime());
							alarmInfo.setCount(alarmInfo.getCount() + rs.getInt(3));
							// 获取内合id后,对应告警内合, 更改相应位
							if ((alarmInfo.getMainType() & 8) != 8) {
								alarmInfo.setMainType(alarmInfo.getMainType() | 8);
							}	
						}
						
						rs.close();
						// 此处处理不清除, 因为可能后继多个事件, 这多个事件均合入这个告警
					}
					// 记录当前告警对应的所有内合事件
					if (uniteAlarms.size() > 0) {
						alarmInfoMap.put(alarmInfo, uniteAlarms);
					}
				}
				
				// 将生成的告警放至list中
				list.add(alarmInfo);			
			}
			
			AlarmInfo[] alarm = new AlarmInfo[list.size()];			
			list.toArray(alarm);
	
			// The first element is the alarm array, the second maps each non-clearing alarm to the
			// events merged into it.
			return new Object[] { alarm, alarmInfoMap };
		} catch (Exception ex) {
			logger.error("convertEvent error", ex);
			throw new BaseException(ex);
		} finally {
			// Closes whichever statements were prepared, along with the connection, on success or
			// failure.
			BeanUtil.closeResource(ps1, ps2, con);
		}
	}

	/**
	 * 在字符串缓冲区添加and子句。
	 * 
	 * @param buffer
	 *            字符串缓冲区。
	 * 
	 * @param exp
	 *            条件子句。
	 */
	private void appendAnd(StringBuffer buffer, String exp) {
		// The first condition gets no leading "and".
		if (buffer.length() == 0) {
			buffer.append(exp);
		} else {
			buffer.append(" and ").append(exp);
		}
	}
	
	/**
	 * 由记录集结构，建立告警信息。
	 * 
	 * @param rs
	 *            记录集。
	 * 
	 * @param alarmType
	 * 			          告警类型。
	 * 
	 * @param alarmState
	 * 			          告警状态。
	 * 
	 * @return 告警信息。
	 * 
	 * @throws SQLException
	 *             记录集处理
	 *             操作异常时，抛出此异常。该操作的具体异常信息将通过此异常的cause属性说明。
	 * 
	 * @see AlarmInfo
	 */
	private AlarmInfo setAlarmInfoFromResultSet(ResultSet rs, int alarmType, int alarmState)
			throws SQLException {
		AlarmInfo alarm = new AlarmInfo();
		alarm.setType(alarmType);
		alarm.setMode(mode);

		alarm.setId(rs.getString("ALARM_ID"));
		alarm.setMoId(rs.getString("MO_ID"));
		alarm.setSource(rs.getString("SOURCE"));
		alarm.setCode(rs.getString("ALARM_CODE"));

		alarm.setContent(rs.getString("ALARM_CONTENT"));
		alarm.setOriginalGrade(rs.getInt("ALARM_ORIGINALGRADE"));
		alarm.setCurrentGrade(rs.getInt("ALARM_CURRENTGRADE"));

		Timestamp ts = null;

		// 首次产生时间
		ts = rs.getTimestamp("ALARM_FIRSTOCCURTIME");
		// Null timestamps are read as 0.
		alarm.setFirstOccurTime(ts == null ? 0 : ts.getTime());
		// 最近产生时间
		ts = rs.getTimestamp("ALARM_LASTOCCURTIME");
		alarm.setLastOccurTime(ts == null ? 0 : ts.getTime());
		// 接收时间
		ts = rs.getTimestamp("ALARM_RECEIVETIME");
		alarm.setReceiveTime(ts == null ? 0 : ts.getTime());

		alarm.setCount(rs.getInt("ALARM_COUNT"));
		alarm.setState(rs.getInt("ALARM_STATE"));
		alarm.setDischargeUser(rs.getString("ALARM_DISCHARGEUSER"));

		// 清除时间
		ts = rs.getTimestamp("ALARM_DISCHARGETIME");
		alarm.setDischargeTime(ts == null ? 0 : ts.getTime());

		alarm.setWorkId(rs.getString("WORK_ID"));
		alarm.setOwnerId(rs.getString("OWNER_ID"));
		alarm.setMainType(rs.getInt("MAIN"));
		alarm.setMethod(rs.getString("METHOD"));

		// caseId
		alarm.setCaseId(rs.getString("CASE_ID"));

		alarm.setCreatorId(rs.getString("CREATOR_ID"));
		alarm.setCreatorType(rs.getInt("CREATOR_TYPE"));

		// 附加信息
		alarm.setAdditionalInfo(rs.getString("ADDITIONAL_INFO"));
		
		// 处理时间
		alarm.setProcessDuration(new ProcessDuration(rs.getString("PROCESS_TIME"), rs.getString("PROCESS_DETAIL")));

		// Type 2 rows have no PATH or ALARM_FIRST_RECEIVETIME, so the receive time stands in for
		// the first receive time.
		if (alarmType != 2) {
			alarm.setPath(rs.getString("PATH"));
			//告警到达时间
			ts = rs.getTimestamp("ALARM_FIRST_RECEIVETIME");
			alarm.setFirstReceiveTime(ts == null ? 0 : ts.getTime()); // 首次
		} else {
			//历史告警没有路径与告警到达时间
			alarm.setFirstReceiveTime(alarm.getReceiveTime()); // 首次
		}

		// Type 0 reads the ACK and work columns. Type 1 reads the ignore columns.
		if (alarmType == 0) {
			// 现行告警特有
			ts = rs.getTimestamp("ACK_TIME");
			alarm.setAckTime(ts == null ? 0 : ts.getTime());
			alarm.setAckPerson(rs.getString("ACK_PERSON"));
			alarm.setAckStatus(rs.getInt("ACK_STATUS"));
			alarm.setAckComment(rs.getString("ACK_COMMENT"));
			alarm.setCategory(rs.getInt("CATEGORY"));
			alarm.setWorkStatus(rs.getString("WORK_STATUS"));
		} else if (alarmType == 1) {
			// 忽略告警特有
			alarm.setIgnoreType(rs.getInt("IGNORE_TYPE"));
			alarm.setIgnoreRule(rs.getString("IGNORE_RULE"));
		}
		return alarm;
	}
	
	/**
	 * 将告警添加至数据库中.
	 * 
	 * @param alarmInfos 需插入或更新的告警数组 
	 */
	private void addAlarmToDB(AlarmInfo[] alarmInfos) {
		
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		
		try {
			con = source.getConnection();
			for (int i = 0; i < alarmInfos.length; i++) {
				AlarmInfo alarm = alarmInfos[i];				
				if (alarm.getCurrentGrade() == -1) {
					continue; // 清除告警不作插库动作
				}
				
				PreparedStatement ps;
				
				if (alarm.getId() == null) { // 新建告警
					
					//ID
					alarm.setId(_generateAlarmId());
					
					// 首告警, 需要给值告警接收时间
					if (ps1 == null) {
						StringBuffer insertStr = new StringBuffer();
						insertStr.append(new StringBuilder()
							.append(" insert into ").append(_getActiveAlarmTable())
							.append("( ").toString());
						insertStr.append(" MO_ID,SOURCE,ALARM_CODE,ALARM_CONTENT,ALARM_ORIGINALGRADE,  ");
						insertStr.append(" ALARM_CURRENTGRADE,ALARM_FIRSTOCCURTIME,ALARM_LASTOCCURTIME,");					
						insertStr.append(" ALARM_RECEIVETIME, ALARM_FIRST_RECEIVETIME, ALARM_COUNT,ALARM_STATE,CASE_ID,MAIN,    ");
						insertStr.append(" CREATOR_ID, CREATOR_TYPE, ADDITIONAL_INFO, PATH, ALARM_ID ) ");
						insertStr.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
						
						ps1 = con.prepareStatement(insertStr.toString());
						// This runs only when the insert statement is first prepared. Later new
						// alarms in the same call keep the receive times they already carry.
						alarm.setReceiveTime(System.currentTimeMillis());
												
						// 更新首次时间
						alarm.setFirstReceiveTime(alarm.getReceiveTime());
					}
					
					ps = ps1;
				} else {
					
					// 首次构建update字符串
					if (ps2 == null) {
						StringBuffer updateStr = new StringBuffer();
						updateStr.append(new StringBuilder()
							.append(" update ").append(_getActiveAlarmTable())
							.append(" set MO_ID=?,SOURCE=?,ALARM_CODE=?, ").toString());
						updateStr.append(" ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?, ALARM_CURRENTGRADE=?,");
						updateStr.append(" ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?, ");					
						updateStr.append(" ALARM_RECEIVETIME=?,ALARM_FIRST_RECEIVETIME=?,ALARM_COUNT=?,ALARM_STATE=?,CASE_ID=?,   ");
						updateStr.append(" MAIN=?, CREATOR_ID=?, CREATOR_TYPE=?,ADDITIONAL_INFO=?, PATH=? ");
						updateStr.append(" where ALARM_ID = ? ");
						ps2 = con.prepareStatement(updateStr.toString());
						// As with inserts, only the first updated alarm in a call gets a fresh
						// receive time.
						alarm.setReceiveTime(System.currentTimeMillis());
					}
					
					ps = ps2;
				}				
				
				// Insert and update list their columns in the same order and both put ALARM_ID
				// last, as parameter 19, so this one block binds either statement. Keep the two
				// column lists aligned.
				ps.setString(1, alarm.getMoId());
				ps.setString(2, alarm.getSource());
				ps.setString(3, alarm.getCode());
				ps.setString(4, alarm.getContent());
				ps.setInt(5, alarm.getOriginalGrade());
				ps.setInt(6, alarm.getCurrentGrade());
				ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
				ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
				ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
				// A first receive time of 0 or less is stored as SQL null.
				ps.setTimestamp(10, (alarm.getFirstReceiveTime() > 0) ? new Timestamp(alarm.getFirstReceiveTime()) : null);
				ps.setInt(11, alarm.getCount());
				ps.setInt(12, alarm.getState());
				ps.setString(13, alarm.getCaseId());
				ps.setInt(14, alarm.getMainType());
				ps.setString(15, alarm.getCreatorId());
				ps.setInt(16, alarm.getCreatorType());
				ps.setString(17, alarm.getAdditionalInfoString());
				
				// The configured dot path is used when the moId is known. Otherwise the moId
				// itself is stored as the path.
				String path = alarm.getMoId();
				// 若找不到配置信息, 以moId作为路径
				if (manager.findMoById(alarm.getMoId()) != null) {
					path = manager.findMoById(alarm.getMoId()).getDotPath();
				}
				ps.setString(18, path);
				ps.setString(19, alarm.getId());
				ps.addBatch();			
			}

			// Inserts run as a batch before updates. Either statement stays null if no alarm
			// needed it.
			if (ps1 != null) {
				ps1.executeBatch();
			}

			if (ps2 != null) {
				ps2.executeBatch();
			}
			
		} catch (Exception e) {
			// Each alarm of the failed call is dumped at debug level before rethrowing.
			if(logger.isDebugEnabled()){
				for(int i = 0 ; i < alarmInfos.length ;i++){
					logger.debug(ToStringBuilder.reflectionToString(alarmInfos[i]));
				}
			}
			
			throw new BaseException(new StringBuilder().append(modeName)
					.append("插入数据库失败").toString(), e);
		} finally {
			BeanUtil.closeResource(ps1, ps2, con);
		} 
		
	}

	public void dischargeIgnoreAlarm(List<String> alarmIdList, String caller,
			String method) {
		
		// An empty or null list writes nothing and records no track.
		if(alarmIdList==null||alarmIdList.size()==0){
			return ;
		}
		
		logger.debug(new StringBuilder().append("清除过滤").append(modeName).toString());
		
		Connection con = null;
		PreparedStatement ps = null;
		
		try {
			con = source.getConnection();
			
			String sql = new StringBuilder()
					.append("update ")
					.append(_getIgnoreAlarmTable())
					.append(" set alarm_state=?, alarm_dischargeuser=?, alarm_dischargetime=?, method=? where alarm_id=?")
					.toString();
			ps = con.prepareStatement(sql);
			
			for (int i = 0; i < alarmIdList.size(); i++) {
				ps.setInt(1, 1);
				ps.setString(2, caller);
				// Each row gets its own current time, so times within one call can differ
				// slightly.
				ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				ps.setString(4, method);
				ps.setString(5, alarmIdList.get(i));
				ps.addBatch();				
			}
			
			ps.executeBatch();

		} catch (Exception e) {
			logger.error(new StringBuilder().append("清除过滤").append(modeName)
				.append("失败：").append(e.getMessage()).toString(), e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		
		//记录轨迹
		List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
		for (int i = 0; i < alarmIdList.size(); i++) {
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setAlarmId(alarmIdList.get(i));
			// The track records a change of attribute 1 from 0 to 1 with operation 50.
			trackInfo.setAttribute(1);
			trackInfo.setOldValue(String.valueOf(0));
			trackInfo.setNewValue(String.valueOf(1));
			trackInfo.setRecordTime(new Date());
			trackInfo.setRuleId("delete");
			trackInfo.setOperation(50);
			trackInfo.setOperatorId(caller);
			trackInfo.setRemark(new StringBuilder().append(modeName).append("删除。")
				.toString());
			
			trackList.add(trackInfo);
		}
		
		alarmTrackManager.saveAlarmTrack(trackList);
		
	}

	public void dischargeAlarm(AlarmFilterInfo filter, String caller,
			String method
			) {
		// The configured dischargeAttach value is passed as the fourth argument.
		dischargeAlarm(filter, caller, method, dischargeAttach);
	}

}
