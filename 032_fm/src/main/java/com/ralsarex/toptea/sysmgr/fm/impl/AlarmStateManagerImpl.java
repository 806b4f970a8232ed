/*
 * Keeps counts of active alarms or forecasts per topology path and grade, and sums them over a
 * subtree on request. refreshStates loads counts from the database, grouped by MO and grade, into
 * a TreeMap keyed by each MO's dot path. Listeners on the mode topic then adjust those counts one
 * event at a time, and a type-3 event or a "cm" path-change event reloads them. getCurrentState
 * scans the sorted map from a path through its descendants, adding only keys the security manager
 * permits. Each count change is also pushed to every AlarmUpdateState bound to a session, and
 * getLastUpdateMax reads and clears it.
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
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmState;
import com.ralsarex.toptea.sysmgr.fm.AlarmStateManager;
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

public class AlarmStateManagerImpl implements AlarmStateManager {
	private static final String UPDATESTATE_SESSION_KEY = "updateState";
	private int mode;
	private String modeName;
	private String modeTopic;
	/**
	 * Holds the AlarmUpdateState objects currently bound to sessions. A copy-on-write list lets
	 * updateStateMap iterate while session binding adds or removes entries.
	 */
	private List updateStates = new CopyOnWriteArrayList();
	private Log logger;
	private DataSource source;
	private TopicEventCenter eventCenter;
	/**
	 * Maps a dot path to its AlarmState, sorted so that descendants follow their parent. It is
	 * read and replaced only while holding this instance's lock.
	 */
	private TreeMap cache;
	AlarmManager alarmManager;

	/**
	 * Both managers are read from Context when the instance is constructed, so they must already
	 * be registered by then.
	 */
	ConfigManager configManager = (ConfigManager) Context.getContext()
			.getAttribute("configManager");
	com.ralsarex.toptea.auc.SecurityManager securityManager = (com.ralsarex.toptea.auc.SecurityManager) Context.getContext()
			.getAttribute("securityManager");

	public void setDataSource(DataSource _source) {
		source = _source;
	}

	public void setEventCenter(TopicEventCenter _eventCenter) {
		eventCenter = _eventCenter;
	}

	/**
	 * Needs setMode to have run first: the first listener subscribes to modeTopic, which is still
	 * null until setMode sets it.
	 */
	public void init() {

		eventCenter.addListener(modeTopic, new AbstractListener() {
			public boolean accepts(EventObject event) {
				// 如果是告警事件,则进行处理
				if (event instanceof AlarmEventObject) {
					return true;
				}
				return false;

			}

			public void onEvent(EventObject event) {
				AlarmEventObject alarmEvent = (AlarmEventObject) event;
				// Types 0 and 1 add or remove one alarm at a grade, 2 leaves counts unchanged, and
				// 4 moves one alarm between grades. Grades index a five-slot array, so they must
				// be 0 to 4.
				if (alarmEvent.getType() != 3) {
					AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
					synchronized (AlarmStateManagerImpl.this) {
					for (int i = 0; i < infos.length; i++) {
						AlarmInfo info = infos[i];
						String moId = info.getMoId();
						String path = moId;
						MoInfo mo = configManager.findMoById(moId);
						if (mo != null) {
							path = mo.getDotPath();
						}
						int grade = info.getCurrentGrade();
						// An alarm with a grade of -1 is skipped; later alarms in the same event
						// are still counted.
						if (grade == -1) {
							continue;
						}
						if (cache.containsKey(path)) {
							AlarmState state = (AlarmState) cache.get(path);
							int[] states = state.getStates();
							if (alarmEvent.getType() == 0) {
								states[grade]++;
								updateStateMap(grade, 1);
							} else if (alarmEvent.getType() == 2) {
								// 告警内容变化,级别计数不变
							} else if (alarmEvent.getType() == 1) {
								states[grade]--;
								updateStateMap(grade, -1);
							} else if (alarmEvent.getType() == 4) {
								// 修改了告警级别
								AlarmInfo orgin = infos[0];
								AlarmInfo current = infos[1];
								int orginGrade = orgin.getCurrentGrade();
								int currentGrade = current.getCurrentGrade();
								states[orginGrade]--;
								states[currentGrade]++;
								updateStateMap(orginGrade, -1);
								updateStateMap(currentGrade, 1);
								return;
							}
						} else {
							// Only a raise creates an entry; a clear or change for a path not in
							// the cache is ignored.
							if (alarmEvent.getType() == 0) {
								AlarmState state = new AlarmState(path,
										new int[5]);
								state.getStates()[grade] = 1;
								cache.put(path, state);
								updateStateMap(grade, 1);
							}
						}
					}
					}
				} else {
					// 接受到重置事件，刷新告警状态
					refreshStates();
				}
			}
		});
		eventCenter.addListener("cm", new AbstractListener() {
			public boolean accepts(EventObject event) {
				// 如果是修改拓扑节点路径事件,则进行处理
				if ((Object) event instanceof MapEvent) {
					MapEvent me = (MapEvent) (Object) event;
					String type = (String) me.getMap().get("type");
					if ("updateTreeNodePath".equals(type)) {
						return true;
					}
				}
				return false;
			}

			public void onEvent(EventObject event) {
				//移动或修改了拓扑节点路径，刷新告警状态
				refreshStates();
				
			}
		});

		refreshStates();
	}

	/**
	 * Example: for path "a.b" with cached keys "a.b", "a.b.c", "a.bc" and "a.c", the first two are
	 * summed, "a.bc" is skipped, and "a.c" ends the scan. Keys whose check result is not 1 are
	 * passed over and do not end the scan.
	 */
	public AlarmState getCurrentState(String moId) {
		int[] states = new int[5];
		String path = moId;
		MoInfo mo = configManager.findMoById(moId);
		if (mo != null) {
			path = mo.getDotPath();
		}
		synchronized (this) {
			// tailMap starts at the first key not less than path, which is where the path itself
			// and its descendants begin.
			Map<String, Object> tailMap = cache.tailMap(path);
			Iterator iter = tailMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				int resultCheck = this.check(key);
				if (resultCheck == 1) {
					if (isChildPath(key, path) || key.equals(path)) {
						int[] childStates = ((AlarmState) cache.get(key))
								.getStates();
						for (int i = 0; i < childStates.length; i++) {
							states[i] = states[i] + childStates[i];
						}
					}else if (!key.startsWith(path)) {
						// The scan stops at the first permitted key that does not start with the
						// path. Keys sharing that prefix sit together right after the path in
						// sorted order.
						break;
					}
				}
			}
		}
		return new AlarmState(path, states);
	}

	/**
	 * True only when a dot follows the prefix: "a.b.c" is a child of "a.b", but "a.bc" is not.
	 */
	private boolean isChildPath(String childPath, String testPath) {
		if (childPath.startsWith(testPath) && (childPath.length() > testPath.length())) {
			if (childPath.charAt(testPath.length()) == '.') {
				return true;
			}
		}
		return false;

	}

	/**
	 * Results are keyed by the ids passed in, not by the resolved paths.
	 */
	public Map getCurrentStates(String[] moIds) {
		Map result = new HashMap();
		for (int i = 0; i < moIds.length; i++) {
			AlarmState state = getCurrentState(moIds[i]);
			if (state != null) {
				result.put(moIds[i], state);
			}
		}
		return result;
	}

	/**
	 * Called only while the listener holds this instance's lock, and it sends each change to every
	 * bound session state.
	 */
	private void updateStateMap(int grade, int value) {
		Iterator iter = updateStates.iterator();
		while (iter.hasNext()) {
			AlarmUpdateState state = (AlarmUpdateState) iter.next();
			state.updateState(grade, value);
		}
	}

	public void refreshStates() {
		// The new map is built outside the lock and then swapped in, so readers see either the old
		// map or the complete new one.
		TreeMap map = new TreeMap();
		List allAlarms = getAllAlarmState();
		Iterator iter = allAlarms.iterator();
		while (iter.hasNext()) {
			AlarmState state = (AlarmState) iter.next();
			map.put(state.getPath(), state);
		}
		synchronized (this) {
			cache = map;
		}
	}

	/**
	 * The first call in a context stores a fresh state and returns -1. Later calls return the
	 * highest grade with a positive net count since the previous call, then reset the counts. The
	 * state receives updates only after valueBound has added it to updateStates.
	 */
	public int getLastUpdateMax() {
		AlarmUpdateState updateState = null;
		try {
			updateState = (AlarmUpdateState) Context.getContext().getAttribute(
					UPDATESTATE_SESSION_KEY);
		} catch (Exception e) {
			logger.error(e);
		}
		int max = -1;
		if (updateState == null) {
			updateState = new AlarmUpdateState(new int[5]);
			Context.getContext().setAttribute(UPDATESTATE_SESSION_KEY,
					updateState);
		} else {
			max = updateState.getMaxGrade();
			updateState.empty();
		}
		return max;
	}

	public List getAllAlarmState() {
		String alarmSql = new StringBuilder(
				"SELECT ALARM.MO_ID,ALARM.ALARM_CURRENTGRADE,count(*) FROM ")
				.append(this._getActiveAlarmTable())
				.append(
						" ALARM GROUP BY ALARM.MO_ID,ALARM.ALARM_CURRENTGRADE")
				.toString();
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		List result = new ArrayList();
		Map alarms = new HashMap();
		try {
			connection = source.getConnection();
			stmt = connection.createStatement();
			rs = stmt.executeQuery(alarmSql);
			while (rs.next()) {
				String id = rs.getString(1);
				int grade = rs.getInt(2);
				int count = rs.getInt(3);
				int[] data;
				if (alarms.containsKey(id)) {
					data = (int[]) alarms.get(id);
				} else {
					data = new int[5];
					alarms.put(id, data);
				}
				// Each row holds one MO and grade pair, so a grade slot is written once per MO;
				// grades outside 0 to 4 would overflow the array.
				data[grade] = count;
			}
			Iterator iter = alarms.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				int[] data = (int[]) alarms.get(key);

				String path = key;
				MoInfo mo = configManager.findMoById(key);
				if (mo != null) {
					path = mo.getDotPath();
				}
				// Both the MO id and the resolved path are kept; refreshStates keys the cache by
				// the path.
				result.add(new AlarmState(key, path, data));
			}
			// On SQLException BaseException is thrown, so refreshStates keeps the old cache.
			return result;
		} catch (SQLException e) {
			logger.debug("Cannot query alarm state.", e);
			throw new BaseException("Cannot query alarm state.", e);
		} finally {
			BeanUtil.closeResource(rs, stmt, connection);
		}

	}

	/**
	 * A per-session counter of net alarm changes by grade. It joins and leaves the shared
	 * updateStates list through the servlet session binding callbacks.
	 */
	public class AlarmUpdateState implements HttpSessionBindingListener {
		private int[] states;

		public AlarmUpdateState(int[] _states) {
			this.states = _states;
		}

		public void valueBound(HttpSessionBindingEvent arg0) {
			updateStates.add(this);
		}

		public void valueUnbound(HttpSessionBindingEvent arg0) {
			updateStates.remove(this);
		}

		public void updateState(int grade, int value) {
			states[grade] = states[grade] + value;
		}

		public void empty() {
			for (int i = 0; i < states.length; i++) {
				states[i] = 0;
			}
		}

		/**
		 * Since i only grows, this returns the highest index with a positive value: for
		 * {0,2,0,1,0} it returns 3. Zero and negative counts are ignored.
		 */
		public int getMaxGrade() {
			int max = -1;
			for (int i = 0; i < states.length; i++) {
				int value = states[i];
				if (i > max && value > 0) {
					max = i;
				}
			}
			return max;
		}
	}

	/**
	 * The path "a.b" becomes "/a/b" and is checked for 'r' access. An exception leaves the result
	 * at 0, so getCurrentState leaves that key out.
	 */
	public int check(String path) {
		int result = 0;
		try {
			String p = path.replaceAll("[.]", "/");
			result = securityManager.check("\u88ab\u7ba1\u5bf9\u8c61\u57df", "/"
					+ p, 'r');
		} catch (Exception e) {
			this.logger.error(e);
		}
		return result;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * The mode selects the log category, the event topic, the alarm manager bean and, through
	 * _getActiveAlarmTable, the table that is queried.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		this.modeName = this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警";
		this.logger = LogFactory
				.getLog(this.mode == AlarmInfo.MODE_ALARM ? AlarmStateManagerImpl.class
						: ForecastStateManagerImpl.class);
		this.modeTopic = this.mode == AlarmInfo.MODE_ALARM ? "alarm"
				: "forecast";
		this.alarmManager = (AlarmManager) Context.getContext().getAttribute(
				this.mode == AlarmInfo.MODE_ALARM ? "alarmManager"
						: "forecastManager");
	}
	private String _getActiveAlarmTable() {
		return mode == AlarmInfo.MODE_ALARM ? "TF_TT_ALARM" : "TF_TT_FORECAST";
	}

	/**
	 * Returns null for any input.
	 */
	public AlarmState getPathState(String[] includePaths, String[] excludePaths) {
		return null;
	}

	public AlarmState getCacheState(String moId) {
		return null;
	}

	/**
	 * Returns a state built from two empty strings, without reading the cache.
	 */
	public AlarmState getCurrentRootState() {
		return new AlarmState("","");
	}

	/**
	 * Returns null whatever checkUser is.
	 */
	public AlarmState getCurrentStateWithCheckUser(String moId,
			boolean checkUser) {
		return null;
	}

	/**
	 * Returns null rather than a map.
	 */
	public Map getCurrentStatesWithCheckUser(
			String[] moIds, boolean checkUser) {
		return null;
	}

}
