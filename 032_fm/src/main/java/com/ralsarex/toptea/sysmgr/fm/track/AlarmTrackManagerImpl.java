/*
 * Records and reads the history ("track") of operations done on alarms or forecasts, kept in one
 * database table chosen by the mode. setMode fixes the mode, its display name, the event topic and
 * every SQL string. setAlarmManager builds the sorted table of operation codes and their labels,
 * and adds any labels that plugins supply. After init subscribes the instance to the mode's topic,
 * onEvent writes one clear entry for each alarm in a type 3 event. Reads and writes go through the
 * data source, either with the Spring template or with plain JDBC for paging and batch inserts.
 * setMode has to run before setAlarmManager and init, because both read state that it sets.
 */
package com.ralsarex.toptea.sysmgr.fm.track;

import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.plugin.AlarmPreprocessPlugin;
import com.ralsarex.toptea.sysmgr.fm.plugin.AlarmProcessPlugin;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class AlarmTrackManagerImpl implements AlarmTrackManager, Listener
{

	// 0: 告警, 其他: 预警
	private int mode;

	/**
	 * Set only by setMode; used in log messages and in the default remark written for a clear.
	 */
	private String modeName;

	/**
	 * Set only by setMode; init subscribes to this topic, so it is null until setMode runs.
	 */
	private String modeTopic;

	/**
	 * Rebuilding opMap here reads both mode and the plugin lists of the new manager, so the mode
	 * must already be set and the argument must not be null.
	 */
	public void setAlarmManager(AlarmManager alarmManager)
	{
		this.alarmManager = alarmManager;
		// 处理轨迹操作列表,供外部展现用
		initOpMap();
	}

	/**
	 * Keyed by operation code, so a TreeMap keeps the codes in ascending order for display.
	 */
	private TreeMap<Integer, String> opMap = new TreeMap<Integer, String>();

	/**
	 * Returns the live map, so callers see every later rebuild, and any change they make alters
	 * this instance's table.
	 */
	public TreeMap<Integer, String> getAllOperations()
	{
		return opMap;
	}

	/**
	 * Clears the map, loads the built-in codes for the current mode, then merges the codes from
	 * preprocess plugins and then from process plugins. A later putAll replaces the label of an
	 * existing code, so a plugin that maps code 50 overrides the built-in label, and a process
	 * plugin wins over a preprocess plugin.
	 */
	public void initOpMap()
	{
		opMap.clear();
		if (mode == AlarmInfo.MODE_ALARM)
		{
			opMap.put(0, "生成-未知来源");
			opMap.put(1, "生成-阀值校验");
			opMap.put(2, "生成-模板采集");
			opMap.put(3, "生成-应用程序");
			opMap.put(6, "生成-漏告警登记");
			opMap.put(4, "生成-推理");
			opMap.put(10, "合并-CaseId");
			opMap.put(11, "合并-内容");
			opMap.put(12, "合并-关键字");
			opMap.put(20, "级别重定义");
			opMap.put(21, "级别重定义-按重复次数");
			opMap.put(22, "级别重定义-按处理时长");
			opMap.put(29, "级别重定义-人工");
			opMap.put(30, "推理-按数量");
			opMap.put(40, "确认-有效");
			opMap.put(41, "确认-无效");
			opMap.put(42, "确认-漏");
			opMap.put(50, "清除");
			opMap.put(60, "过滤恢复");

			//归并-主、从、独立
			opMap.put(80, "归并-主");
			opMap.put(81, "归并-从");
			opMap.put(82, "归并-独立");
		}
		else
		{
			opMap.put(0, "生成-未知来源");
			opMap.put(3, "生成-应用程序");
			opMap.put(5, "生成-趋势预测");
			opMap.put(10, "合并-CaseId");
			opMap.put(11, "合并-内容");
			opMap.put(12, "合并-关键字");
			opMap.put(40, "确认-有效");
			opMap.put(41, "确认-无效");
			opMap.put(50, "清除");
		}
		// A null or empty plugin list, or a plugin that returns a null or empty map, adds nothing.
		List<AlarmPreprocessPlugin> alarmPreprocessPluginList = alarmManager.getAlarmPreprocessPluginList();
		if (alarmPreprocessPluginList != null && alarmPreprocessPluginList.size() > 0)
		{
			for (int i = 0; i < alarmPreprocessPluginList.size(); i++)
			{
				TreeMap<Integer, String> map = alarmPreprocessPluginList.get(i).getTrackOperations();
				if (map != null && map.size() > 0)
				{
					opMap.putAll(map);
				}
			}
		}
		List<AlarmProcessPlugin> alarmProcessPluginList = alarmManager.getAlarmProcessPluginList();
		if (alarmProcessPluginList != null && alarmProcessPluginList.size() > 0)
		{
			for (int i = 0; i < alarmProcessPluginList.size(); i++)
			{
				TreeMap<Integer, String> map = alarmProcessPluginList.get(i).getTrackOperations();
				if (map != null && map.size() > 0)
				{
					opMap.putAll(map);
				}
			}
		}
	}

	/**
	 * Needs setEventCenter and setMode to have run first, otherwise it dereferences a null center
	 * or subscribes with a null topic.
	 */
	public void init()
	{
		// 记录轨迹
		eventCenter.addListener(modeTopic, this);
	}

	/**
	 * Builds the class name plus the identity hash in hex, which does not depend on any overridden
	 * hashCode.
	 */
	public String getId()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getName()).append("@").append(Integer.toHexString(System
				.identityHashCode(this)));
		return sb.toString();
	}

	/**
	 * onEvent casts without checking the type, so it relies on receiving only events that pass
	 * this test.
	 */
	public boolean accepts(EventObject event)
	{
		if (event instanceof AlarmEventObject)
		{
			return true;
		}
		return false;
	}

	// 处理清除告警事件,记录清除轨迹
	public void onEvent(EventObject event)
	{
		AlarmEventObject alarmEvent = (AlarmEventObject) event;
		// Only type 3 is recorded. Every other type, and a null message, returns without writing
		// anything.
		if (alarmEvent.getType() == 3)
		{
			Object msg = alarmEvent.getMessage();
			if (msg == null)
			{
				return;
			}
			AlarmInfo[] alarms = null;

			// 消息为string时是告警sid，直接根据sid取得告警信息
			if (msg instanceof String)
			{
				// When the message is a sid, this filter fetches the matching alarms with state 1,
				// and a length of Integer.MAX_VALUE lets the fetch return every match.
				AlarmFilterInfo filterInfo = new AlarmFilterInfo();
				filterInfo.setState(1);
				filterInfo.setSid((String) msg);
				filterInfo.setLength(new Integer(Integer.MAX_VALUE));
				alarms = alarmManager.fecthAlarm(filterInfo);
			}
			else
			{
				// Any message that is neither a String nor an AlarmInfo[] makes this cast throw
				// ClassCastException.
				alarms = (AlarmInfo[]) msg;
			}

			// 删除告警都是在清除轨迹里面的，所以记录轨迹如下
			for (int j = 0; j < alarms.length; j++)
			{
				// Each alarm gets an entry with attribute 1 changed from 0 to 1, operation 50 and
				// rule "delete". Operation 50 is the clear code in both built-in tables.
				AlarmTrackInfo trackInfo = new AlarmTrackInfo();
				trackInfo.setAlarmId(alarms[j].getId());
				trackInfo.setAttribute(1);
				trackInfo.setOldValue(String.valueOf(0));
				trackInfo.setNewValue(String.valueOf(1));
				trackInfo.setRecordTime(new Date());
				trackInfo.setRuleId("delete");
				trackInfo.setOperation(50);
				trackInfo.setOperatorId(alarms[j].getDischargeUser());

				String remark = null;
				// 查找是否有清除备注
				String method = alarms[j].getMethod();
				if (method != null && method.length() > 0)
				{
					// A non-empty method text becomes the remark after AlarmUtil.trim with a limit
					// of 4000.
					remark = AlarmUtil.trim(method, 4000);
				}
				// 若无清除备注，直接添加一个备注
				else
				{
					remark = new StringBuilder(String.valueOf(modeName)).append("删除。").toString();
				}
				trackInfo.setRemark(remark);
				// Entries are saved one at a time; a failed insert is logged inside saveAlarmTrack
				// and does not stop the loop.
				this.saveAlarmTrack(trackInfo);
			}

		}
	}

	private DataSource dataSource;

	/**
	 * All five SQL strings stay null until setMode builds them for the table of the current mode.
	 */
	private String SQL_TRACK_INSERT;

	private String SQL_TRACK_QUERY;

	private String SQL_TRACK_QUERY_WITH_OPERATION;

	private String SQL_TRACK_COUNT;

	private String SQL_TRACK_COUNT_WITH_OPERATION;

	/**
	 * Keeps both forms of access: the template serves the simple queries and single inserts, and
	 * the raw source serves paging and batch inserts.
	 */
	public void setDataSource(DataSource dataSource)
	{
		jdbcTemplate = new SimpleJdbcTemplate(dataSource);
		this.dataSource = dataSource;
	}

	/**
	 * Maps the same columns as _setAlarmTrackInfo; the template queries use this, and the paged
	 * query uses the other.
	 */
	private class AlarmTrackInfoRowMapper implements ParameterizedRowMapper<AlarmTrackInfo>
	{
		public AlarmTrackInfo mapRow(ResultSet rs, int rowNum) throws SQLException
		{
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setId(rs.getLong("ID"));
			trackInfo.setRecordTime(rs.getTimestamp("RECORD_TIME"));
			trackInfo.setAlarmId(rs.getString("ALARM_ID"));
			trackInfo.setDetailId(rs.getString("DETAIL_ID"));
			trackInfo.setAttribute(rs.getInt("ATTRIBUTE"));
			trackInfo.setOldValue(rs.getString("OLD_VALUE"));
			trackInfo.setNewValue(rs.getString("NEW_VALUE"));
			trackInfo.setOperation(rs.getInt("OPERATION"));
			trackInfo.setRuleId(rs.getString("RULE_ID"));
			trackInfo.setRuleStrategy(rs.getString("RULE_STRATEGY"));
			trackInfo.setOperatorId(rs.getString("OPERATOR_ID"));
			trackInfo.setRemark(rs.getString("REMARK"));

			return trackInfo;
		}
	}

	private static Logger logger = Logger.getLogger(AlarmTrackManagerImpl.class);

	private SimpleJdbcTemplate jdbcTemplate;

	private TopicEventCenter eventCenter;

	private AlarmManager alarmManager;

	/**
	 * Returns null, not an empty list, for a null or empty id; the rows come newest first, ordered
	 * by id descending.
	 */
	public List<AlarmTrackInfo> getAlarmTrack(String alarmId)
	{
		if (alarmId == null || alarmId.length() == 0)
		{
			return null;
		}
		return jdbcTemplate.query(SQL_TRACK_QUERY, new AlarmTrackInfoRowMapper(), alarmId);
	}

	// operation为-1时不按操作类型过滤
	public List<AlarmTrackInfo> getAlarmTrack(String alarmId, int operation)
	{
		if (alarmId == null || alarmId.length() == 0)
		{
			return null;
		}
		if (operation == -1)
		{
			return jdbcTemplate.query(SQL_TRACK_QUERY, new AlarmTrackInfoRowMapper(), alarmId);
		}
		return jdbcTemplate.query(SQL_TRACK_QUERY_WITH_OPERATION, new AlarmTrackInfoRowMapper(), alarmId, operation);
	}

	/**
	 * page is counted from 1 and the query opens a scrollable cursor to jump to the first row. For
	 * page 3 and limit 20, absolute(41) is called. If that row is past the end, the method returns
	 * null. Otherwise it returns up to 20 rows, fewer on the last page. Any exception is logged
	 * and also yields null.
	 */
	public List<AlarmTrackInfo> getAlarmTrack(String alarmId, int operation, int page, int limit)
	{
		if (alarmId == null || alarmId.length() == 0)
		{
			return null;
		}
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			con = dataSource.getConnection();
			String sql = null;
			if (operation == -1)
			{
				sql = SQL_TRACK_QUERY;
			}
			else
			{
				sql = SQL_TRACK_QUERY_WITH_OPERATION;
			}
			ps = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setString(1, alarmId);
			if (operation != -1)
			{
				ps.setInt(2, operation);
			}
			// Asks the driver to fetch one page's worth of rows per round trip.
			ps.setFetchSize(limit);

			rs = ps.executeQuery();
			if (rs.absolute((page - 1) * limit + 1))
			{
				List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
				for (int i = 0; i < limit; i++)
				{
					AlarmTrackInfo trackInfo = _setAlarmTrackInfo(rs);
					trackList.add(trackInfo);
					// Reads the current row before it advances, so the row that absolute
					// positioned is included, and the loop stops early when the result set runs
					// out.
					if (!rs.next())// 允许最后一页数量不足limit
					{
						break;
					}
				}
				return trackList;
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("获取").append(modeName).append("轨迹失败, [alarmId]:").append(alarmId).append(
					", [operation]:").append(operation).append(", [page]:").append(page).append(", [limit]:").append(
					limit).toString(), e);
		}
		finally
		{
			// Closes the result set, the statement and the connection on every path, including
			// early returns.
			BeanUtil.closeResource(rs, ps, con);
		}
		return null;
	}

	/**
	 * Returns 0 for a null or empty id; -1 counts the entries of every operation.
	 */
	public int getAlarmTrackCount(String alarmId, int operation)
	{
		if (alarmId == null || alarmId.length() == 0)
		{
			return 0;
		}
		if (operation == -1)
		{
			return jdbcTemplate.queryForInt(SQL_TRACK_COUNT, alarmId);
		}
		return jdbcTemplate.queryForInt(SQL_TRACK_COUNT_WITH_OPERATION, alarmId, operation);
	}

	/**
	 * All entries are queued on one statement and sent by a single executeBatch. An exception
	 * while filling the batch, such as a null record time, is logged, and then none of the queued
	 * rows are sent.
	 */
	public void saveAlarmTrack(List<AlarmTrackInfo> trackList)
	{
		if (trackList == null || trackList.size() == 0)
		{
			return;
		}

		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(SQL_TRACK_INSERT);
			for (int i = 0; i < trackList.size(); i++)
			{
				AlarmTrackInfo trackInfo = trackList.get(i);
				ps.setTimestamp(1, new Timestamp(trackInfo.getRecordTime().getTime()));
				ps.setString(2, trackInfo.getAlarmId());
				ps.setString(3, trackInfo.getDetailId());
				ps.setInt(4, trackInfo.getAttribute());
				ps.setString(5, trackInfo.getOldValue());
				ps.setString(6, trackInfo.getNewValue());
				ps.setInt(7, trackInfo.getOperation());
				ps.setString(8, trackInfo.getRuleId());
				ps.setString(9, trackInfo.getRuleStrategy());
				ps.setString(10, trackInfo.getOperatorId());
				ps.setString(11, trackInfo.getRemark());
				ps.addBatch();
			}
			ps.executeBatch();
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("保存").append(modeName).append("轨迹失败").toString(), e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Skips an entry with no alarm id. The parameters follow the column order of SQL_TRACK_INSERT
	 * after id, which comes from the sequence.
	 */
	public void saveAlarmTrack(AlarmTrackInfo trackInfo)
	{
		if (trackInfo == null || trackInfo.getAlarmId() == null)
		{
			return;
		}
		try
		{
			jdbcTemplate.update(SQL_TRACK_INSERT, new Object[] { trackInfo.getRecordTime(), trackInfo.getAlarmId(),
					trackInfo.getDetailId(), trackInfo.getAttribute(), trackInfo.getOldValue(),
					trackInfo.getNewValue(), trackInfo.getOperation(), trackInfo.getRuleId(),
					trackInfo.getRuleStrategy(), trackInfo.getOperatorId(), trackInfo.getRemark() });
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("保存").append(modeName).append("轨迹失败").toString(), e);
		}
	}

	private AlarmTrackInfo _setAlarmTrackInfo(ResultSet rs) throws SQLException
	{
		AlarmTrackInfo trackInfo = new AlarmTrackInfo();
		trackInfo.setId(rs.getLong("ID"));
		trackInfo.setRecordTime(rs.getTimestamp("RECORD_TIME"));
		trackInfo.setAlarmId(rs.getString("ALARM_ID"));
		trackInfo.setDetailId(rs.getString("DETAIL_ID"));
		trackInfo.setAttribute(rs.getInt("ATTRIBUTE"));
		trackInfo.setOldValue(rs.getString("OLD_VALUE"));
		trackInfo.setNewValue(rs.getString("NEW_VALUE"));
		trackInfo.setOperation(rs.getInt("OPERATION"));
		trackInfo.setRuleId(rs.getString("RULE_ID"));
		trackInfo.setRuleStrategy(rs.getString("RULE_STRATEGY"));
		trackInfo.setOperatorId(rs.getString("OPERATOR_ID"));
		trackInfo.setRemark(rs.getString("REMARK"));

		return trackInfo;
	}

	/**
	 * MODE_ALARM selects the alarm table; any other mode value selects the forecast table.
	 */
	private String _getTrackTable()
	{
		if (mode == AlarmInfo.MODE_ALARM)
		{
			return "TF_TT_ALARM_TRACK_INFO";
		}
		else
		{
			return "TF_TT_FORECAST_TRACK_INFO";
		}
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Derives the name, the topic and all five SQL strings from the mode, so changing the mode
	 * later switches the table for every following query.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		this.modeName = (this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警");
		this.modeTopic = (this.mode == AlarmInfo.MODE_ALARM ? "alarm" : "forecast");
		// The id comes from seq_alarm_track.nextval, and the eleven placeholders match the
		// parameter order used by both saveAlarmTrack methods.
		SQL_TRACK_INSERT = new StringBuilder("insert into ").append(_getTrackTable()).append(
				"(id,record_time,alarm_id,detail_id,attribute,old_value,new_value,operation,rule_id,rule_strategy,operator_id,remark) values (seq_alarm_track.nextval,?,?,?,?,?,?,?,?,?,?,?)")
				.toString();
		SQL_TRACK_QUERY = new StringBuilder("select * from ").append(_getTrackTable()).append(
				" t where t.alarm_id=? order by id desc").toString();

		SQL_TRACK_QUERY_WITH_OPERATION = new StringBuilder("select * from ").append(_getTrackTable()).append(
				" t where t.alarm_id=? and t.operation=? order by t.id desc").toString();

		SQL_TRACK_COUNT = new StringBuilder("select count(*) from ").append(_getTrackTable()).append(
				" t where t.alarm_id=?").toString();
		SQL_TRACK_COUNT_WITH_OPERATION = new StringBuilder("select count(*) from ").append(_getTrackTable()).append(
				" t where t.alarm_id=? and t.operation=?").toString();

	}

	/**
	 * Must be set before init registers the listener.
	 */
	public void setEventCenter(TopicEventCenter eventCenter)
	{
		this.eventCenter = eventCenter;
	}

}
