/*
 * Persists, queries and changes alarms or, by mode, forecasts in JDBC tables, publishing each
 * change as an AlarmEventObject on the mode's topic. alert turns raw events into alarms: it drops
 * events of unusable objects, runs preprocess plugins, unites events through alarmUniteManager,
 * reshapes each alarm with alarmDefineManager and process plugins, writes them in batches, then
 * publishes UPDATE and ADD events. Queries go through buildFilterStatement, which turns an
 * AlarmFilterInfo into a WHERE clause plus deferred parameter binders. setMode must run before
 * init, as it sets the logger, names, topic and define manager that init and most methods use.
 */
package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.plugin.AlarmPreprocessPlugin;
import com.ralsarex.toptea.sysmgr.fm.plugin.AlarmProcessPlugin;
import com.ralsarex.toptea.sysmgr.fm.privilege.AlarmPrivilegeManager;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.util.UUIDFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.apache.commons.logging.Log;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.fm.privilege.PathPrivilege;
import com.ralsarex.toptea.sysmgr.fm.privilege.PathPrivilegeGroup;
import com.ralsarex.toptea.sysmgr.fm.privilege.PathPrivilegeUnit;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.Callback;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.LogFactory;

public class AlarmManagerImpl extends HibernateDaoSupport implements
		AlarmManager, Listener {

	/**
	 * Caller name marking operations the class starts itself; dischargeAlarm callers,
	 * confirmAlarm, redefineAlarm and sendDischargeEvent compare against the same literal
	 * "system", so the two must stay equal.
	 */
	public static final String USER_SYSTEM = "system";

	/**
	 * Compared only against AlarmInfo.MODE_ALARM; any other value means forecast. Every table-name
	 * helper, the discharge procedure name and setAlarmInfoFromResultSet branch on it. Set only
	 * through setMode, which also derives modeName, modeTopic, logger and alarmDefineManager from
	 * it.
	 */
	private int mode;

	/**
	 * Word placed into every log line, track remark and returned message, chosen by setMode from
	 * the mode.
	 */
	private String modeName;

	/**
	 * Topic on eventCenter that every AlarmEventObject of this manager is published to: "alarm" or
	 * "forecast" by mode.
	 */
	private String modeTopic;

	/**
	 * Row fetch size hint given to each query statement in the fecthAlarm variants.
	 */
	private static final int MAX_FETCH_SIZE = 100;

	/**
	 * JDBC pool; each database method opens its own connection from it and closes it in a finally
	 * block, except where the private fecthAlarm is handed an open connection by its caller.
	 */
	private DataSource source;

	/**
	 * Only stored and returned here through getDefaultTimeWindow and setDefaultTimeWindow.
	 */
	private int defaultTimeWindow;

	/**
	 * Model lookup: alert drops events whose MO id it can't resolve, and every writer stores the
	 * MO's dot path as the PATH column, falling back to the raw MO id when the lookup returns
	 * null.
	 */
	private ConfigManager manager;

	/**
	 * Groups incoming events into united alarms during alert; init hands it a back reference to
	 * this manager.
	 */
	private AlarmUniteManager alarmUniteManager;

	/**
	 * Receives every batch of alarms through registerAlarmCodes before they are written.
	 */
	private AlarmCodeManager alarmCodeManager;

	/**
	 * Stores AlarmTrackInfo records; writers save tracks only after their own database update has
	 * gone through.
	 */
	private AlarmTrackManager alarmTrackManager;

	/**
	 * Consulted by buildFilterStatement for any non-empty user id other than "root" to turn path
	 * privileges into PATH conditions.
	 */
	private AlarmPrivilegeManager alarmPrivilegeManager;

	/**
	 * Log type "fm" for business log entries; the logging calls pass the same literal directly.
	 */
	private static final String LOG_TYPE = "fm";

	/**
	 * Writes operation log entries for confirmations and manual grade changes made by any user
	 * other than "system"; a failure there is logged and does not undo the change.
	 */
	private BusinessLogger businessLogger;

	/**
	 * Sorts alarms by last occurrence time, newest first: for times 200 and 100 the 200 alarm
	 * comes first. getAttachAlarmsByMainAlarm uses it to order children from the active and
	 * history tables as one list.
	 */
	class AlarmComparator implements Comparator<AlarmInfo>{
		
        /*
         * 比较两个告警的最新发生时间
         */
        public int compare(AlarmInfo alarm1, AlarmInfo alarm2)
        {
            // Equal times give 0, so Collections.sort, being stable, keeps such alarms in their
            // original relative order.
            if (alarm1.getLastOccurTime() == alarm2.getLastOccurTime())
            {
                return 0;
            }
            // Only the sign of the long difference is used, so the result is 1 when alarm1 is
            // older and -1 when it is newer.
            return ((alarm1.getLastOccurTime() - alarm2.getLastOccurTime()) < 0) ? 1
                    : -1;
        }
        
    }

	/**
	 * Per-instance UUID source for _generateAlarmId, which gives ids to new alarms, incoming
	 * events and detail copies.
	 */
	private UUIDFactory UUID = UUIDFactory.create();

	/**
	 * Publisher for all change events; init also registers this object on its "cm" topic to hear
	 * about removed objects.
	 */
	private TopicEventCenter eventCenter;

	/**
	 * Assigned in setMode and null until then, so any method that logs depends on setMode having
	 * run.
	 */
	private Log logger;

	/**
	 * Only stored and returned here through its accessors.
	 */
	private boolean actionAfterConfirm;

	/**
	 * Default for the includeAttach argument when dischargeAlarm is called with three arguments;
	 * sent to the stored procedure as 1 or 0.
	 */
	private boolean dischargeAttach;
	/**
	 * Decides whether a disabled MO's state matches moStateIgnore in _getAlarmTypeByMoState.
	 */
	private CodeManager codeManager;
	/**
	 * Base code of type MO_STATE; when set and non-empty, events from disabled objects whose state
	 * matches it are kept as ignored alarms (type 1) instead of being dropped.
	 */
	private String moStateIgnore;

	/**
	 * Per-user refresh settings cached from TD_TT_ALARM_REFRESH, keyed by user id with "*" as the
	 * fallback entry; every read and write holds the map's own monitor.
	 */
	private Map<String, AlarmRefreshParam> refreshMap = new HashMap<String, AlarmRefreshParam>();

	/**
	 * Package-private strategy engine taken from the Context in setMode; its checkStrategy may
	 * replace or drop an alarm in alert and in recoverIgnoreAlarm.
	 */
	AlarmDefineManager alarmDefineManager;

	/**
	 * Optional; when present each plugin's preprocess sees the whole event array, in list order,
	 * after creation tracks are attached and before uniting.
	 */
	private List<AlarmPreprocessPlugin> alarmPreprocessPluginList;

	/**
	 * Optional chain applied per alarm in alert; each plugin gets the previous one's result and a
	 * null result drops the alarm. afterProcess then receives the final array.
	 */
	private List<AlarmProcessPlugin> alarmProcessPluginList;

	public void setAlarmTrackManager(
			AlarmTrackManager alarmTrackManager) {
		this.alarmTrackManager = alarmTrackManager;
	}

	public void setAlarmUniteManager(AlarmUniteManager _manager) {
		this.alarmUniteManager = _manager;
	}

	public void setAlarmCodeManager(AlarmCodeManager _manager) {
		this.alarmCodeManager = _manager;
	}

	/**
	 * Both setConfigManager and setManager assign the same field, so whichever runs last decides
	 * the lookup used.
	 */
	public void setConfigManager(ConfigManager _manager) {
		this.manager = _manager;
	}

	/**
	 * Wiring step to call once after setMode and all setters: registers for "cm" events, gives the
	 * define, track and unite managers a back reference, and fills refreshMap from the database.
	 * alarmDefineManager comes from setMode, so calling init before it throws a
	 * NullPointerException.
	 */
	public void init() {
		this.eventCenter.addListener("cm", this);
		alarmDefineManager.setFm(this);
		alarmTrackManager.setAlarmManager(this);
		alarmUniteManager.setAlarmManager(this);
		loadAlarmRefreshParam();
	}

	/**
	 * Single-event form of alert: returns the id of the first alarm produced, or null when the
	 * event is null, filtered out, or dropped by a plugin or the strategy.
	 */
	public String alert(EventInfo event) {
		if (event == null) {
			return null;
		}

		AlarmInfo[] als = alert(new EventInfo[] { event });
		if (als != null && als.length > 0) {
			return als[0].getId();
		}

		return null;
	}

	/**
	 * Trims each event's content in place and returns the same array; null content is left as
	 * null.
	 */
	private EventInfo[] trimContent(EventInfo[] event) {
		for (int i = 0; i < event.length; i++) {
			if (event[i].getContent() != null) {
				event[i].setContent(event[i].getContent().trim());
			}
		}
		return event;
	}

	/**
	 * Main intake path. Steps in order: trim, keep only events of usable MOs, attach a creation
	 * track and process time, preprocess plugins, unite, per-alarm strategy and process plugins,
	 * code registration, classification, database write, duration update, UPDATE then ADD events,
	 * afterProcess plugins. Returns the alarms that survived, ignored ones included; a null or
	 * empty input returns an empty array without touching the database.
	 */
	public AlarmInfo[] alert(EventInfo[] event) {

		if (event == null || event.length == 0) {
			return new AlarmInfo[0];
		}

		/** 开始处理 */
		long beginTime = System.currentTimeMillis();

		// Content is trimmed in place before any later step sees it, so the following stages and
		// the stored rows all work on the trimmed text.
		event = trimContent(event);

		// Can shrink the array: events whose MO is unknown, or disabled without an ignore match,
		// are gone from here on, and the rest now carry a fresh alarm id and a type.
		event = getEnabledMoEventInfos(event);

		/** 填充追踪信息 */
		for (int i = 0; i < event.length; i++) {
			// Each surviving event gets one creation track: attribute 0, old and new value both
			// the event's grade, detail id the id just assigned, and the rule id taken from the
			// creator id.
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setDetailId(event[i].getAlarmId());
			trackInfo.setAttribute(0);
			trackInfo.setOldValue(String.valueOf(event[i].getGrade()));
			trackInfo.setNewValue(String.valueOf(event[i].getGrade()));
			trackInfo.setRecordTime(new Date());
			trackInfo.setRemark("原始" + modeName + "生成。");
			// creatorId 为规则Id
			String ruleId = event[i].getCreatorId();
			// A null or empty creator id is stored as a single space so the track's rule id is
			// never empty.
			if (ruleId == null || "".equals(ruleId)) {
				ruleId = " ";
			}
			// Creator type maps to track operation 1→1, 2→2, 3→4, 4→5; any other type, including
			// 0, gives operation 0.
			int type = event[i].getCreatorType();
			trackInfo.setRuleId(ruleId);
			// 按生成者类型映射追踪操作
			if (type == 1) {
				trackInfo.setOperation(1);
			} else if (type == 2) {
				trackInfo.setOperation(2);
			} else if (type == 3) {
				trackInfo.setOperation(4);
			} else if (type == 4) {
				trackInfo.setOperation(5);
			} else {
				trackInfo.setOperation(0);
			}
			event[i].getTrackList().add(trackInfo);
			// Appends stage 60 with the start time of this call to the event's process time
			// string; every event in the batch shares that same start time.
			event[i].setProcessTime(ProcessDuration.appendProcessTime(event[i]
					.getProcessTime(),
					60, beginTime));

		}

		// Plugins receive the whole array and may change the events inside it, but can't add or
		// remove entries because their return value is not used.
		if (alarmPreprocessPluginList != null
				&& alarmPreprocessPluginList.size() > 0) {
			for (int i = 0; i < alarmPreprocessPluginList.size(); i++) {
				alarmPreprocessPluginList.get(i).preprocess(event);
			}
		}
		// 子告警同主告警合并在一起
		ArrayList<AlarmInfo> updates = new ArrayList<AlarmInfo>(0);
		// adds is sized for the case where every event becomes a new alarm; updates starts empty
		// and grows as needed.
		ArrayList<AlarmInfo> adds = new ArrayList<AlarmInfo>(event.length);

		long beginTimeUnite = System.currentTimeMillis();

		// Keys are the candidate alarms and values the events united into each; the same map is
		// later passed to addAlarmToDB and updateAlarmProcessDuration to write and time the
		// members under their parent.
		Map<AlarmInfo, List<AlarmInfo>> convertEvents = alarmUniteManager
				.getUnitedAlarms(event);
		long endTimeUnite = System.currentTimeMillis();

		// Candidates are processed in the key set's iteration order, which the returned map
		// decides.
		AlarmInfo[] alarmInfos = convertEvents.keySet().toArray(
				new AlarmInfo[convertEvents.keySet().size()]);
		ArrayList<AlarmInfo> infoList = new ArrayList<AlarmInfo>();

		for (int m = 0; m < alarmInfos.length; m++) {

			List<AlarmInfo> uniteAlarms = convertEvents.get(alarmInfos[m]);

			long beginTimeRedefine = System.currentTimeMillis();

			// The strategy sees the candidate with its united members and returns the alarm to
			// keep, which may be a different object or null.
			AlarmInfo info = alarmDefineManager.checkStrategy(alarmInfos[m],
					uniteAlarms);

			long endTimeRedefine = System.currentTimeMillis();
			// Plugins run in list order on the strategy's result; the first null stops the chain,
			// and a null after the chain drops this candidate from the batch.
			if (alarmProcessPluginList != null
					&& alarmProcessPluginList.size() > 0) {
				for (int i = 0; i < alarmProcessPluginList.size(); i++) {
					info = alarmProcessPluginList.get(i).process(info);
					if (info == null) {
						break;
					}
				}
			}
			// Both unite timestamps are the same for every alarm of the batch, while the redefine
			// pair is measured per candidate; stage codes 62 to 65 store them in that order.
			if (info != null) {
				info.getProcessDuration().addProcessTime(
						62,
						beginTimeUnite);
				info.getProcessDuration().addProcessTime(
						63,
						endTimeUnite);
				info.getProcessDuration().addProcessTime(
						64,
						beginTimeRedefine);
				info.getProcessDuration().addProcessTime(
						65,
						endTimeRedefine);
				infoList.add(info);
				// A grade-change notice goes out only when all hold: the alarm has a main alarm
				// with a non-empty id, the alarm itself has a non-empty id, it is at least as
				// recent as the main alarm, and the two current grades differ.
				AlarmInfo mainAlarm = info.getMainAlarmInfo();
				if (mainAlarm != null && !(mainAlarm.getId() == null || ""
						.equals(mainAlarm.getId()))) {
					if (info.getId() != null && !"".equals(info.getId())) {
						if (info.getLastOccurTime() >= mainAlarm
								.getLastOccurTime()) {
							// 子告警级别变化时通知主告警更新
							if (mainAlarm.getCurrentGrade() != info
									.getCurrentGrade()) {
								AlarmInfo[] eventMessage = new AlarmInfo[] {
										mainAlarm, info };
								if (logger.isInfoEnabled()) {
									logger.info("发送UPDATE_DETAIL" + modeName
											+ "信息： " + mainAlarm.getId() + "  "
											+ mainAlarm.getCurrentGrade());
									logger.info("发送的最新UPDATE_DETAIL" + modeName
											+ "信息： " + info.getId() + "  "
											+ info.getCurrentGrade());
								}
								// Event type 4 is the UPDATE_DETAIL type named in the log text;
								// the payload is the main alarm followed by this alarm.
								AlarmEventObject eventObject = new AlarmEventObject(
										this, 4,
										eventMessage);
								eventCenter.publishEvent(modeTopic,
										eventObject);
							}
						}
					}
				}
			}
		}
		// From here alarmInfos holds only candidates that the strategy and plugins kept, in
		// processing order.
		alarmInfos = infoList.toArray(new AlarmInfo[infoList.size()]);
		// Codes are registered for every kept alarm, ignored ones included, before anything is
		// written.
		alarmCodeManager.registerAlarmCodes(alarmInfos);

		/** 根据不同的状态分类 */
		for (int i = 0; i < alarmInfos.length; i++) {
			// Ignored alarms (type 1) are logged and written but published in neither event.
			// Others are split on the id: null means a new alarm for ADD, anything else an
			// existing one for UPDATE. This split must come before addAlarmToDB, which gives new
			// alarms their ids.
			if (alarmInfos[i].getType() == 1) {
				if (logger.isInfoEnabled()) {
					logger.info("过滤" + modeName + "： " + alarmInfos[i].getId()
							+ " mo = " + alarmInfos[i].getMoId());
				}
			} else {
				if (alarmInfos[i].getId() == null) {
					adds.add(alarmInfos[i]);
				} else {
					updates.add(alarmInfos[i]);
				}
			}
		}
		// The write is timed so its start and end can be stored as process stages.
		long beginTimeTODB = System.currentTimeMillis();
		// Writes alarms, united members and tracks, and discharges alarms the strategy marked
		// inactive; a failure comes back as BaseException and ends alert, so no events are
		// published for that batch.
		addAlarmToDB(alarmInfos, convertEvents);
		long endTimeTODB = System.currentTimeMillis();

		// Must follow the write: it records the write times and updates rows that already have to
		// exist.
		updateAlarmProcessDuration(alarmInfos, convertEvents, beginTimeTODB,
				endTimeTODB);
		// UPDATE (type 2) events are published before ADD (type 0) events, each as one event
		// carrying its whole list.
		if (updates.size() != 0) {
			AlarmEventObject eventObject = new AlarmEventObject(this,
					2,
					updates.toArray(new AlarmInfo[updates.size()]));
			if (logger.isInfoEnabled()) {
				for (int m = 0; m < updates.size(); m++) {
					logger.info("第  " + m + "  条");
					logger.info("发送类型为[UPDATE]的" + modeName + "信息： "
							+ updates.get(m).getId());
				}
			}
			eventCenter.publishEvent(modeTopic, eventObject);
		}
		if (adds.size() != 0) {
			AlarmEventObject eventObject = new AlarmEventObject(this,
					0, adds
							.toArray(new AlarmInfo[adds.size()]));
			if (logger.isInfoEnabled()) {
				for (int m = 0; m < adds.size(); m++) {
					logger.info("第  " + m + "  条");
					logger.info("发送类型为[ADD]的" + modeName + "信息： "
							+ adds.get(m).getId());
				}
			}
			eventCenter.publishEvent(modeTopic, eventObject);
		}
		// afterProcess receives every kept alarm, ignored ones included, after all events have
		// been published.
		if (alarmProcessPluginList != null
				&& alarmProcessPluginList.size() > 0) {
			for (int i = 0; i < alarmProcessPluginList.size(); i++) {
				alarmProcessPluginList.get(i).afterProcess(alarmInfos);
			}
		}
		return alarmInfos;
	}

	/**
	 * For each event, looks up its MO and asks _getAlarmTypeByMoState for a type; an unknown MO or
	 * type -1 drops the event. Kept events get a new alarm id and their type, and ignored ones
	 * also get ignore type 61 and the MO's current state rule id as ignore rule. Returns a new
	 * array in input order.
	 */
	private EventInfo[] getEnabledMoEventInfos(EventInfo[] event) {
		List<EventInfo> enabledMoEvents = new ArrayList<EventInfo>();
		for (int i = 0; i < event.length; i++) {
			EventInfo eventInfo = event[i];
			MoInfo mo = manager.findMoById(eventInfo.getMoId());
			if (mo != null) {
				int type = _getAlarmTypeByMoState(mo);
				if (type != -1) {
					eventInfo.setAlarmId(_generateAlarmId());
					eventInfo.setType(type);
					if (type == 1) {
						eventInfo
								.setIgnoreType(61);
						eventInfo.setIgnoreRule(mo.getCurrentStateRuleId());
					}
					enabledMoEvents.add(eventInfo);
				}
			}
		}
		// The input array is left unchanged; the caller switches to this filtered copy.
		event = enabledMoEvents.toArray(new EventInfo[enabledMoEvents.size()]);
		return event;
	}

	/**
	 * Returns 0 for an enabled MO. For a disabled MO it returns 1 only when moStateIgnore is
	 * non-empty and codeManager matches the MO's state to it under MO_STATE, otherwise -1. With
	 * moStateIgnore null or empty every disabled MO yields -1 and codeManager is not consulted.
	 */
	private int _getAlarmTypeByMoState(MoInfo mo) {
		String state = mo.getState();
		if (mo.isEnable()) {
			return 0;
		} else if (moStateIgnore!=null && moStateIgnore.length() > 0
				&& codeManager.isBaseCode("MO_STATE", moStateIgnore, state)) {
			return 1;
		}
		return -1;
	}

	/**
	 * Base64-encodes the bytes of a new UUID string, then swaps '+' for '@' and '/' for '$', so
	 * ids contain neither '+' nor '/'.
	 */
	private String _generateAlarmId() {
		return StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace(
				'+', '@').replace('/', '$');
	}
	
	/**
	 * Batch writer used by alert and the miss-alarm methods. On one connection it prepares up to
	 * five statements lazily, each once and reused for all rows of its kind: insert and update of
	 * the active table, insert into the unite table, insert and update of the ignore table.
	 * Inactive alarms are discharged instead of written. After the loop discharges run first, then
	 * the batches, then the collected tracks are saved; any exception is rethrown as
	 * BaseException.
	 */
	private void addAlarmToDB(AlarmInfo[] alarmInfos,Map<AlarmInfo, List<AlarmInfo>> uniteEventInfos)
	{
		Connection con = null;
		
		PreparedStatement ps1 = null;//insert active_alarm
		PreparedStatement ps2 = null;//update active_alarm
		PreparedStatement ps3 = null;//insert unite_alarm
		PreparedStatement ps4 = null;//insert ignore_alarm
		PreparedStatement ps5 = null;//update ignore_alarm
		
		// Fixed at call time; its month, 1 to 12 after adding one to the zero-based
		// Calendar.MONTH, fills the MONTH column of ignore and unite rows.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// Ids of inactive alarms collected during the loop and discharged after it, normal and
		// ignored ones through different routes.
		List<String> toDischargeNormal = new ArrayList<String>();//需清除的普通告警
		List<String> toDischargeIgnore = new ArrayList<String>();//需清除的忽略告警
		
		// Tracks of all written alarms, saved in one call once every batch has run.
		List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
		
		try
		{
			con = source.getConnection();
			
			for(int i=0;i<alarmInfos.length;i++)
			{
				AlarmInfo alarm = alarmInfos[i];
				
				// Grade -1 alarms are neither written, discharged nor tracked here;
				// updateAlarmProcessDuration skips them too.
				if(alarm.getCurrentGrade() == -1)//抑制
				{
					continue;
				}
				
				// An inactive alarm is only discharged by its existing id, since no id is
				// generated on this path. Alarms of a type other than 0 or 1 fall through both
				// branches below and are not written.
				if(alarm.getState() == AlarmInfo.STATE_INACTIVE)//已经清除的告警不需要入库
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

				// A non-empty id means the row exists and is updated; null or empty means a new
				// row.
				String id = alarm.getId();
				
				PreparedStatement ps = null;
				
				if(alarm.getType() == 0)//普通告警
				{
					if(id != null && id.length()!=0)//update
					{
						// Updates refresh the receive time but keep whatever first receive time
						// the alarm already carries.
						alarm.setReceiveTime(System.currentTimeMillis());
						// Built on first need and reused for every later update in this call.
						if(ps2 == null)
						{
							StringBuffer sql_update = new StringBuffer();
							sql_update.append(new StringBuilder(" update ").append(_getActiveAlarmTable()).append(" set MO_ID=?,SOURCE=?,ALARM_CODE=?, ").toString());
							sql_update.append(" ALARM_CONTENT=?, ALARM_ORIGINALGRADE=?,");
							sql_update.append(" ALARM_CURRENTGRADE=?, ALARM_FIRSTOCCURTIME=?,");
							sql_update.append(" ALARM_LASTOCCURTIME=?, ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?,");
							sql_update.append(" ALARM_COUNT=?, ALARM_STATE=?, CASE_ID=?, MAIN=?, CREATOR_ID=?,");
							sql_update.append(" CREATOR_TYPE=?, ADDITIONAL_INFO=?, PATH=?");
							sql_update.append(" where ALARM_ID = ?");
							
							ps2 = con.prepareStatement(sql_update.toString());
						}
						
						ps = ps2;
					}
					else //insert
					{
						/*******************************为告警生成ID*******************************/
						id = this._generateAlarmId();
						// New alarms get a fresh id here, with receive and first receive time set
						// to the same instant.
						alarm.setId(id);
						alarm.setReceiveTime(System.currentTimeMillis());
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

					// Insert and update list the same 18 data columns in the same order with
					// ALARM_ID last at 19, so one binding block serves whichever statement ps
					// points to.
					ps.setString(1, alarm.getMoId());
					ps.setString(2, alarm.getSource());
					ps.setString(3, alarm.getCode());
					ps.setString(4, alarm.getContent());
					ps.setInt(5,alarm.getOriginalGrade());
					ps.setInt(6, alarm.getCurrentGrade());
					ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
					ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
					ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
					// A first receive time of 0 or less is written as SQL NULL.
					ps.setTimestamp(10, alarm.getFirstReceiveTime()>0?(new Timestamp(alarm.getFirstReceiveTime())):null);
					ps.setInt(11, alarm.getCount());
					ps.setInt(12, alarm.getState());
					ps.setString(13, alarm.getCaseId());
					ps.setInt(14, alarm.getMainType());
					ps.setString(15, alarm.getCreatorId());
					ps.setInt(16, alarm.getCreatorType());
					ps.setString(17, alarm.getAdditionalInfoString());
					// PATH is the MO's dot path; when the MO is unknown the raw MO id is written
					// instead.
					String path = alarm.getMoId();
					if(manager.findMoById(alarm.getMoId()) != null)
					{
						path = manager.findMoById(alarm.getMoId()).getDotPath();
					}
					ps.setString(18, path);
					ps.setString(19,alarm.getId());
					
					// Rows are only queued here; nothing reaches the database until the batches
					// run after the loop.
					ps.addBatch();
				}
				else if(alarm.getType() == 1){//忽略告警
					// Ignored alarms follow the same insert-or-update rule against the ignore
					// table.
					if(id != null && id.length() != 0){
						alarm.setReceiveTime(System.currentTimeMillis());
						
						if (ps5 == null) {
							StringBuffer sql_update = new StringBuffer();
							sql_update.append(new StringBuilder(" update ").append(_getIgnoreAlarmTable()).append(" set ").toString())
									.append(" MO_ID=?,SOURCE=?,ALARM_CODE=?,ALARM_CONTENT=?,ALARM_ORIGINALGRADE=?, ALARM_CURRENTGRADE=?,")
									.append(" ALARM_FIRSTOCCURTIME=?,ALARM_LASTOCCURTIME=?,ALARM_RECEIVETIME=?, ALARM_FIRST_RECEIVETIME=?, ALARM_COUNT=?,")
									.append(" ALARM_STATE=?,CASE_ID=?,MAIN=?,CREATOR_ID=?,CREATOR_TYPE=?,MONTH=?,ADDITIONAL_INFO=?,PATH=?,IGNORE_TYPE=?,IGNORE_RULE=?");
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

					// The ignore table binds the same first 16 values, then MONTH at 17,
					// additional info, path, ignore type and ignore rule, with the id last at 22,
					// matching both its insert and update column lists.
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
				
				// Each track gets the final alarm id, which for new alarms is the one generated
				// above, and a 1-based sequence prefix: a second track with remark "x" becomes
				// "(2) x".
				for(int j=0;j<alarm.getTrackList().size();j++)
				{
					AlarmTrackInfo trackInfo = alarm.getTrackList().get(j);
					trackInfo.setAlarmId(id);
					trackInfo.setRemark(new StringBuilder("(").append(j+1).append(") ").append(trackInfo.getRemark()).toString());
					trackList.add(trackInfo);
				}
				
				// United members of this alarm are looked up with the alarm object itself as the
				// key, as the map from alarmUniteManager was built.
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
						// Content longer than 1024 characters is cut to its first 1000; content of
						// exactly 1024 is kept whole.
						String content = uniteAlarm.getContent();
						if(content.length()>1024)
						{
							content = content.substring(0, 1000);
						}
						ps3.setString(4, content);
						ps3.setInt(5,uniteAlarm.getOriginalGrade());
						ps3.setInt(6, uniteAlarm.getCurrentGrade());
						ps3.setTimestamp(7, new Timestamp(uniteAlarm.getFirstOccurTime()));
						ps3.setTimestamp(8, new Timestamp(uniteAlarm.getLastOccurTime()));
						// Each member's receive time is set to now just before binding.
						uniteAlarm.setReceiveTime(System.currentTimeMillis());
						ps3.setTimestamp(9, new Timestamp(uniteAlarm.getReceiveTime()));
						// Member rows always get count 1, state 0 and MAIN 16; OWNER_ID is the
						// parent's id and ALARM_ID the member's own id.
						ps3.setInt(10, 1);
						ps3.setInt(11, 0);
						ps3.setString(12, uniteAlarm.getCaseId());
						ps3.setInt(13, 16);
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
			
			// Discharges run before any batch executes, through dischargeAlarm as caller "system",
			// which uses its own connection and publishes its own discharge events.
			if(toDischargeNormal.size()>0)
			{
				AlarmFilterInfo filterInfo = new AlarmFilterInfo();
				filterInfo.setAlarmIds(toDischargeNormal.toArray(new String[toDischargeNormal.size()]));
				dischargeAlarm(filterInfo, "system", new StringBuilder("系统主动清除").append(modeName).toString());
			}
			// Inactive ignored alarms go through dischargeIgnoreAlarm, which also writes their
			// deletion tracks.
			if(toDischargeIgnore.size()>0)
			{
				dischargeIgnoreAlarm(toDischargeIgnore,"system", new StringBuilder("系统主动清除").append(modeName).toString());
			}
			
			// Batches run in a fixed order: unite members, active inserts, active updates, ignore
			// inserts, ignore updates. A failure in one skips the rest and the track save.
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
			
			// Tracks are saved only when every batch above has succeeded.
			if(trackList.size()>0)
			{
				alarmTrackManager.saveAlarmTrack(trackList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// With debug enabled every alarm of the batch is dumped at error level before the
			// exception is rethrown.
			if(logger.isDebugEnabled())
			{
				for(int i=0;i<alarmInfos.length;i++)
				{
					logger.error(ToStringBuilder.reflectionToString(alarmInfos[i]));
				}
			}
			throw new BaseException(modeName+"插入数据库失败",e);
		}
		finally
		{
			// Only the connection is closed here; statements are closed after their batch on the
			// success path.
			BeanUtil.closeResource(con);
		}
	}
	
	/**
	 * Same field as setConfigManager; either setter wires the model lookup.
	 */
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
	 * Counts rows matching the filter. The table follows the filter: type 1 the ignore table, type
	 * 2 the unite table, otherwise by state, the active table for STATE_ACTIVE, the history table
	 * for STATE_INACTIVE and the normal view for any other state. No ordering or paging is added.
	 * Errors are logged and 0 is returned.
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
				if(alarmFilter.getState() == AlarmInfo.STATE_ACTIVE)
				{
					statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT COUNT(*)  FROM ").append(_getActiveAlarmTable()).append(" A ").toString(), " ",
							ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				}
				else if(alarmFilter.getState() ==AlarmInfo.STATE_INACTIVE)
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
			
			// An empty result returns 0 directly; the finally block still closes the statement and
			// connection.
			if(!rs.next())
			{
				return 0;
			}
			count = rs.getLong(1);
		}
		catch(Exception ex)
		{
			logger.error(new StringBuilder("查询").append(modeName).append("条数失败").toString(),ex);
		}
		finally
		{
			BeanUtil.closeResource(statement, con);
		}
		
		return count;
	}
	
	/**
	 * Collects every alarm the callback form delivers into an array. Errors are logged inside that
	 * form, so a failed query gives an empty or partial array rather than an exception.
	 */
	public AlarmInfo[] fecthAlarm(AlarmFilterInfo alarmFilter)
		{
			// Raw list; the callback receives plain Objects, which are AlarmInfo instances here.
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
		 * Streams matching alarms to callback one row at a time, newest last occurrence first with
		 * ALARM_ID descending as tie-break; table choice matches countAlarm. Paging is on, so
		 * without a length in the filter only 100 rows from the filter's position come back;
		 * callers that want all rows set length to Integer.MAX_VALUE. Errors are logged, not
		 * thrown, and rows already handed to callback stay handed.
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
					if(alarmFilter.getState() == AlarmInfo.STATE_ACTIVE)
					{
						statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT * FROM ").append(_getActiveAlarmTable()).append(" A ").toString(), " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
					}
					else if(alarmFilter.getState() ==AlarmInfo.STATE_INACTIVE)
					{
						statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT * FROM ").append(_getHistoryAlarmTable()).append(" A ").toString(), " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
					}
					else
					{
						statement = buildFilterStatement(con, alarmFilter, 1,new StringBuilder("SELECT * FROM ").append(_getNormalAlarmTable()).append(" A ").toString(), " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,true);
					}	
				}
				
				statement.setFetchSize(MAX_FETCH_SIZE);
				
				ResultSet rs = statement.executeQuery();
				
				while(rs.next())
				{
					// Rows are mapped with the filter's type and state, which decide the extra
					// columns setAlarmInfoFromResultSet reads.
					AlarmInfo alarm = setAlarmInfoFromResultSet(rs,alarmFilter.getType(),alarmFilter.getState());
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
		// Non-paged form: delegates with pagination false, so the whole result is returned.
		return buildFilterStatement(con, alarmFilter, paramOffset, prefix, suffix, resultSetType, resultSetConcurrency, false);
	}

	/**
	 * PreparedStatement的参数填充动作
	 * 保持填入的次序和append的次序一致
	 */
	interface InsertStatementAction {
		/**
		 * Deferred binder for one '?' placeholder. Each clause appended to the WHERE text adds
		 * binders in the same order as its placeholders, and they later run in list order at
		 * paramOffset plus their index, so clause text and binder registration must always change
		 * together.
		 */
		void insert(PreparedStatement statement, int at) throws SQLException;
	}
	
	/**
	 * 根据传入的告警过滤对象生成查询语句，以PreparedStatement返回。
	 * 
	 * @param connection
	 *            Jdbc connection
	 * @param alarmFilter
	 *            根据AlarmFilterInfo对象生成SQL的查询条件
	 * @param paramOffset
	 *            参数开始的序号
	 * @param selectPart
	 *            SQL语句中WHERE前面的部分
	 * @param fromPart
	 *            SQL语句中WHERE条件之后的部分，可以为空字符串
	 * @param resultSetType
	 *            参见 Connection.prepareStatement 中的 resultSetType 字段。
	 *            可以为 -1，表示使用默认值。 如果不为 -1，则必须与resultSetConcurrency值一起设定
	 * @param resultSetConcurrency
	 *            参见 Connection.prepareStatement 中的 resultSetConcurrency
	 *            字段。可以为 -1，表示使用默认值。 如果不为 -1，则必须与resultSetType的值一起设定
	 * @param pagination
	 *            是否为分页查询
	 * @return 已填好参数的PreparedStatement
	 * @throws Exception
	 *            告警级别关系运算符非法或创建语句失败时
	 */
	public PreparedStatement buildFilterStatement(
			Connection connection,
			final AlarmFilterInfo alarmFilter,
			int paramOffset,
			String selectPart,
			String fromPart,
			int resultSetType,
			int resultSetConcurrency,
			boolean pagination
			)
			throws Exception {

		// Builds the WHERE text by joining one clause per set filter field with AND through
		// appendAnd, recording a binder for each placeholder. Fields left at 0, null, empty or
		// their all-values setting add nothing. At the end the statement is prepared with the
		// requested result set options and every binder fills its parameter. Throws for an unknown
		// grade operator or any SQL error.
		StringBuffer whereSql = new StringBuffer();
		PreparedStatement preparedStatement = null;

		// 所有的赋值操作的集合，以实现参数顺序的统一
		List<InsertStatementAction> insertActions	= new ArrayList<InsertStatementAction>(2);

		// 开始时间
		if(alarmFilter.getStartTime() != 0) {
			// Together with the end time below this selects alarms whose span overlaps the window:
			// first 10:00 and last 12:00 matches start 11:00 and end 11:30, because 12:00 ≥ 11:00
			// and 10:00 ≤ 11:30. Both bounds are bound as java.sql.Date values.
			appendAnd(whereSql, " ALARM_LASTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getStartTime()));
				}
			});
		}

		// 结束时间
		if(alarmFilter.getEndTime() != 0) {
			appendAnd(whereSql, " ALARM_FIRSTOCCURTIME <=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getEndTime()));
				}
			});
		}

		// 首次产生的开始时间
		if(alarmFilter.getFirstOccurTimeBegin() > 0) {
			// The first and last occurrence ranges below are begin-inclusive and end-exclusive and
			// apply only to values above 0, unlike start and end time, which apply to any non-zero
			// value.
			appendAnd(whereSql, " ALARM_FIRSTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getFirstOccurTimeBegin()));
				}
			});
		}
		
		// 首次产生的结束时间
		if(alarmFilter.getFirstOccurTimeEnd() > 0) {
			appendAnd(whereSql, " ALARM_FIRSTOCCURTIME <? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getFirstOccurTimeEnd()));
				}
			});
		}
		
		// 最后产生的开始时间
		if(alarmFilter.getLastOccurTimeBegin() > 0) {
			appendAnd(whereSql, " ALARM_LASTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getLastOccurTimeBegin()));
				}
			});
		}

		// 最后产生的结束时间
		if(alarmFilter.getLastOccurTimeEnd() > 0) {
			appendAnd(whereSql, " ALARM_LASTOCCURTIME <? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setDate(at, new java.sql.Date(alarmFilter.getLastOccurTimeEnd()));
				}
			});
		}

		// 告警id
		if(alarmFilter.getAlarmIds() != null && alarmFilter.getAlarmIds().length != 0) {
			final String[] alarmIds = alarmFilter.getAlarmIds();

			// Ids form one parenthesised OR group: two ids give "( ALARM_ID =?  or  ALARM_ID =? )"
			// with one binder each.
			appendAnd(whereSql, "(");
			for (int i = 0; i < alarmIds.length; i++) {
				final String alarmId = alarmIds[i];
				if (0 != i) {
					whereSql.append(" or ");
				}
				whereSql.append(" ALARM_ID =? ");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, alarmId);
					}
				});
			}
			whereSql.append(")");
		}
		
		// 告警设备id
		if(alarmFilter.getMoIds() != null && alarmFilter.getMoIds().length != 0) {
			final String[] moIds = alarmFilter.getMoIds();
			
			appendAnd(whereSql, "(");
			for (int i = 0; i < moIds.length; i++) {
				final String moId = moIds[i];
				if (0 != i) {
					whereSql.append(" or ");
				}
				whereSql.append(" MO_ID =? ");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, moId);
					}
				});
			}
			whereSql.append(")");
		}

		// 工单ID集合
		if ( alarmFilter.getCaseIds() != null && alarmFilter.getCaseIds().length != 0) {
			String[] caseIds = alarmFilter.getCaseIds();
			
			appendAnd(whereSql, "(");
			for ( int i = 0; i < caseIds.length; i ++ ) {
				if ( 0 != i ) whereSql.append(" or ");
				
				final String caseId = caseIds[i];
				// Case ids use the same OR group shape with a lower-case column name.
				whereSql.append("case_id=?");
				
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, caseId);
					}
				});
			}
			whereSql.append(")");
		}
		
		// 告警codes
		String alarmCodeStr = alarmFilter.getCode();
		
		if (alarmCodeStr != null && alarmCodeStr.length() > 0) {
			// The code field may hold several codes separated by ';': "A;B" becomes two ALARM_CODE
			// terms joined by OR.
			String[] alarmCodes = alarmCodeStr.split(";");
			
			appendAnd(whereSql, "(");
			for ( int i = 0; i < alarmCodes.length; i ++ ) {
				if ( 0 != i ) whereSql.append(" or ");
				
				final String alarmCode = alarmCodes[i];
				whereSql.append(" ALARM_CODE = ? ");
				
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, alarmCode);
					}
				});
			}
			whereSql.append(")");
		}

		if(alarmFilter.getOwnerId() != null && alarmFilter.getOwnerId().length() > 0){
			appendAnd(whereSql, " owner_id =? ");
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)
						throws SQLException {
					statement.setString(at, alarmFilter.getOwnerId());
				}
			});
		}

		// 告警source
		String alarmSourceStr = alarmFilter.getSource();
		if (alarmSourceStr != null && alarmSourceStr.length() > 0) {
			// Sources use the same ';'-separated form as codes.
			String[] alarmSources = alarmSourceStr.split(";");
			appendAnd(whereSql, "(");
			for(int i=0;i<alarmSources.length;i++){
				if (0 != i) {
					whereSql.append(" or ");
				}
				final String alarmSource = alarmSources[i];
				whereSql.append(" source = ? ");
				
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setString(at, alarmSource);
					}
				});
			}
			whereSql.append(")");
		}
		
		// 告警状态
		if(alarmFilter.getState() != null && alarmFilter.getState() != AlarmInfo.STATE_ALL){
			// 状态在此处是个整数， 并不是 String
			appendAnd(whereSql, " ALARM_STATE = ? ");
			
			// State adds a clause only when it is non-null and not STATE_ALL; the value is bound
			// as an int.
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setInt(at, alarmFilter.getState());
				}
			});
		}

		// 告警标题
		if(alarmFilter.getAlarmContent() != null && alarmFilter.getAlarmContent().length() > 0){
			// Substring match built with the '||' concatenation operator; the text is bound
			// unchanged, so any '%' or '_' in it also acts as a LIKE wildcard.
			appendAnd(whereSql, " ALARM_CONTENT LIKE '%'||?||'%' ");
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setString(at, alarmFilter.getAlarmContent());
				}
			});
		}
		
		// 告警级别运算关系
		String gradeOper = alarmFilter.getGradeOper();
		
		// An empty operator defaults to ">=" and that default is written back into the filter, so
		// the caller sees it afterwards.
		if(StringUtils.isEmpty(gradeOper)){
			alarmFilter.setGradeOper(">=");
			gradeOper = ">=";
		}else{
			// The operator is pasted into the SQL text, so only these seven forms are accepted;
			// anything else throws before a statement is built.
			if(!gradeOper.equals(">")
					&& !gradeOper.equals(">=")
					&& !gradeOper.equals("<")
					&& !gradeOper.equals("<=")
					&& !gradeOper.equals("=")
					&& !gradeOper.equals("!=")
					&& !gradeOper.equals("<>")){
				throw new Exception("告警级别关系运算符非法：" + gradeOper);
			}
		}
		
		// 告警级别
		if( alarmFilter.getGrade() != null ) {	
			// The single grade is compared with the chosen operator against the original or the
			// current grade column, depending on isOriginalGrade.
			if(alarmFilter.isOriginalGrade()){ //是否按原始级别过滤
				appendAnd(whereSql, " ALARM_ORIGINALGRADE " + gradeOper + " ? ");
			}else{//按当前级别过滤
				appendAnd(whereSql, " ALARM_CURRENTGRADE " + gradeOper + " ? ");
			}
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, alarmFilter.getGrade());
				}
			});
		}
		
		// 通过告警级别过滤
		if( alarmFilter.getGrades()!=null && alarmFilter.getGrades().length != 0 ) {	
			// A grade list forms an OR group of equality terms on the same column choice; it is
			// ANDed with the single grade comparison when both are set.
			final int[] grades = alarmFilter.getGrades();

			appendAnd(whereSql, "(");
			for(int i=0;i<grades.length;i++){
				final int grade = grades[i];
				if (0 != i) {
					whereSql.append(" OR ");
				}
				
				if(alarmFilter.isOriginalGrade()){
					//原始级别
					whereSql.append(" ALARM_ORIGINALGRADE = ? ");
				}else{//当前级别
					whereSql.append(" ALARM_CURRENTGRADE = ? ");
				}
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setInt(at, grade);
					}
				});
			}
			whereSql.append(")");
		}
		
		// MAIN标志
		if( alarmFilter.getMainType() != null && alarmFilter.getMainType() != 64) {
			// Main type 64 means no MAIN restriction.
			final int main = alarmFilter.getMainType().intValue();
			appendAnd(whereSql, " MAIN = ? ");
			
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, main);
				}
			});
		}

		// ALARM_DISCHARGEUSER
		if (alarmFilter.getDischargeUser() != null
				&& alarmFilter.getDischargeUser().length() > 0) {
			appendAnd(whereSql, " ALARM_DISCHARGEUSER = ?");

			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getDischargeUser());
				}
			});
		}
		
		// SID
		if (alarmFilter.getSid() != null
				&& alarmFilter.getSid().length() > 0) {
			appendAnd(whereSql, " SID = ? ");

			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getSid());
				}
			});
		}
		
		// 接收时间
		if(alarmFilter.getReceiveTimeBegin() != 0) {
			// Receive times are bound as Timestamps, with an inclusive begin and exclusive end.
			appendAnd(whereSql, " ALARM_RECEIVETIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getReceiveTimeBegin()));
				}
			});
		}

		// 接收时间
		if(alarmFilter.getReceiveTimeEnd() != 0) {
			appendAnd(whereSql, " ALARM_RECEIVETIME <? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getReceiveTimeEnd()));
				}
			});
		}
		

		//////// 以下参数只在alarm_info表有效
		if (alarmFilter.getType() == 0) {
			// 工单单号
			if (alarmFilter.getWorkId() != null
					&& alarmFilter.getWorkId().length() > 0) {
				// Work id, forwarding, acknowledgement, category and work status conditions in
				// this block are built only for type 0 filters; other types ignore those fields.
				appendAnd(whereSql, " work_id =? ");

				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setString(at, alarmFilter.getWorkId());
					}
				});
			}
            
			// 转发告警是否有效
		     if ( alarmFilter.isIncludeFwdAlarm() == AlarmFilterInfo.FWD_ALARM_ONLY  ) {
		     	// FWD_ALARM_ONLY keeps alarms with a work id and NOT_INCLUDE_FWD_ALARM those
		     	// without; any other value adds no condition.
		     	appendAnd(whereSql, " work_id is not null");
		     } else if ( alarmFilter.isIncludeFwdAlarm() == AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM  ) {
		     	appendAnd(whereSql, " work_id is null");
		     }
			
			// 确认状态
			if (alarmFilter.getAckStatus() >= 0
					&& alarmFilter.getAckStatus() < AlarmInfo.ACK_STATUS_NAMES.length) {
				// Ack status filters only when it is a valid index into ACK_STATUS_NAMES, so a
				// negative value means any status.
				appendAnd(whereSql, " ACK_STATUS = ? ");

				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setInt(at, alarmFilter.getAckStatus());
					}
				});
			}

			if (alarmFilter.getAckPerson() != null
					&& alarmFilter.getAckPerson().length() > 0) {
				appendAnd(whereSql, " ACK_PERSON = ? ");

				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at) throws SQLException {
						statement.setString(at, alarmFilter.getAckPerson());
					}
				});
			}

			if (alarmFilter.getAckTimeBegin() != 0) {
				appendAnd(whereSql, " ACK_TIME >=? ");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setTimestamp(at, new Timestamp(alarmFilter.getAckTimeBegin()));
					}
				});
			}
			
			if (alarmFilter.getAckTimeEnd() != 0) {
				appendAnd(whereSql, " ACK_TIME <? ");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setTimestamp(at, new Timestamp(alarmFilter.getAckTimeEnd()));
					}
				});
			}
			
			// 排除附属告警
			if (alarmFilter.isIncludeAttach() == false) {
				// When attachments are excluded, rows with category 2, the value mergeAlarm writes
				// for attached alarms, are left out, while a null category still passes.
				appendAnd(whereSql, " (CATEGORY != ? or CATEGORY is null)");
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setInt(at, 2);
					}
				});
			}
			
			// 分类 注意：只有在alarmFilter.getType() == 0的时候才是应该有效的参数
			if (alarmFilter.getCategory() != AlarmInfo.ALARM_CATEGORY_ALL) {
				// A single category and a category list can both be set; they are ANDed.
				appendAnd(whereSql, " CATEGORY = ? ");

				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)
							throws SQLException {
						statement.setInt(at, alarmFilter.getCategory());
					}
				});
			}
				
			// 分类数组 注意：只有在alarmFilter.getType() == 0的时候才是应该有效的参数
			int[] categories = alarmFilter.getCategories();
			if (categories != null && categories.length > 0) {
				// Builds an IN list with one placeholder per value: [0, 1] gives " CATEGORY in
				// (?,?) ".
				appendAnd(whereSql, " CATEGORY in (");
				for (int i = 0; i < categories.length; i++) {
					if (i > 0) {
						whereSql.append(",");
					}
					whereSql.append("?");
					final int category = categories[i];
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at)
								throws SQLException {
							statement.setInt(at, category);
						}
					});
				}
				whereSql.append(") ");
			}

			// 状态筛选
			if (alarmFilter.getWorkStatus() != null
					&& alarmFilter.getWorkStatus().length > 0) {
				appendAnd(whereSql, " WORK_STATUS ");
				// isWorkStatusIn picks IN or NOT IN for the same placeholder list.
				if (alarmFilter.isWorkStatusIn()) {
					whereSql.append(" in (");
				} else {
					whereSql.append(" not in (");
				}
				for (int i = 0; i < alarmFilter.getWorkStatus().length; i++) {
					if (i > 0) {
						whereSql.append(",");
					}
					whereSql.append("?");
					final String workStatus = alarmFilter.getWorkStatus()[i];
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at)
								throws SQLException {
							statement.setString(at, workStatus);
						}
					});
				}
				whereSql.append(") ");
			}
		}

		//////// 以下参数只在AlarmIgnore表有效
		if ( alarmFilter.getType() == 1 && alarmFilter.getIgnoreRule() != null && alarmFilter.getIgnoreRule().length() > 0) {
			// Ignore type and rule are added together, and only when the rule is non-empty; the
			// ignore type alone never filters.
			appendAnd(whereSql, " IGNORE_TYPE = ? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setInt(at, alarmFilter.getIgnoreType());
				}
			});
			
			appendAnd(whereSql, " IGNORE_RULE = ? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, alarmFilter.getIgnoreRule());
				}
			});
		}

		//////  以下参数为通用
		// 自定义的sql与参数
		String customSql = alarmFilter.getCustomSql();
		if( customSql!=null && customSql.length()>0 ) {
			appendAnd(whereSql, " ( ");
			// The custom fragment is pasted verbatim in parentheses, and customValues are bound in
			// list order right after the earlier binders, so the caller must supply exactly one
			// value per '?' in the fragment, in order.
			whereSql.append(customSql).append(" )");
			
			final List<Object> customValues = alarmFilter.getCustomValues();
			if( customValues!=null && customValues.size()>0 ) {
				for(int i=0;i<customValues.size();i++){
					final Object value = customValues.get(i);
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at)	throws SQLException {
							statement.setObject(at, value);
						}
					});
				}				
			}
		}
		
		// 过滤过去一段时间
		if (alarmFilter.getOccurTimeLastN() > 0) {
			// The window is switched on by getOccurTimeLastN but sized by getOccurTimeInterval;
			// the cutoff is now minus the interval, taken when the binder runs at the end of this
			// method.
			appendAnd(whereSql, " ALARM_LASTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(System
							.currentTimeMillis()
							- alarmFilter.getOccurTimeInterval()));
				}
			});
		}
		
		// 过滤首次产生一段时间
		if(alarmFilter.getFirstOccurTimeLastN() > 0){
			// Same pattern for the first occurrence, last occurrence and discharge time windows,
			// each switched on by its LastN value and sized by its interval.
			appendAnd(whereSql, " ALARM_FIRSTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System
							.currentTimeMillis()
							- alarmFilter.getFirstOccurTimeInterval()));
				}
			});
		}
		
		// 过滤最后产生一段时间
		if(alarmFilter.getLastOccurTimeLastN() > 0){
			appendAnd(whereSql, " ALARM_LASTOCCURTIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(System
							.currentTimeMillis()
							- alarmFilter.getLastOccurTimeInterval()));
				}
			});
		}
		
		// 过滤清除时间一段时间
		if(alarmFilter.getDischargeTimeLastN() > 0){
			appendAnd(whereSql, " ALARM_DISCHARGETIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(System
							.currentTimeMillis()
							- alarmFilter.getDischargeTimeInterval()));
				}
			});
		}
				
		// 清除时间
		if(alarmFilter.getDischargeTimeBegin() > 0) {
			// Discharge time range: inclusive begin, exclusive end, both as Timestamps.
			appendAnd(whereSql, " ALARM_DISCHARGETIME >=? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getDischargeTimeBegin()));
				}
			});
		}
				
		// 清除时间
		if(alarmFilter.getDischargeTimeEnd() > 0) {
			appendAnd(whereSql, " ALARM_DISCHARGETIME <? ");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at)	throws SQLException {
					statement.setTimestamp(at, new Timestamp(alarmFilter.getDischargeTimeEnd()));
				}
			});
		}
		
		// 判断是否按 设备类型 过滤
		final String[] moTypes = alarmFilter.getMoTypes();
		if (moTypes != null && moTypes.length > 0) {
			// Object types are checked by the database function FN_CHECK_MO_TYPE_PATH, which
			// receives the PATH column and all types joined by ';'; a row stays when it returns 1.
			appendAnd(whereSql, " FN_CHECK_MO_TYPE_PATH(PATH, ?) = 1");

			final String moTypeStr = _join(moTypes, ";");
			insertActions.add(new InsertStatementAction() {
				public void insert(PreparedStatement statement, int at) throws SQLException {
					statement.setString(at, moTypeStr);
				}
			});
		}
		
		// 根据权限处理
		String userId = alarmFilter.getUserId();
		// For a non-empty user id other than "root", paths come from the user's privileges, which
		// are given the filter's paths and exclude paths; otherwise those paths are applied
		// directly in the branch below.
		if (null != userId && userId.length() > 0 && !"root".equals(userId)) {
			PathPrivilege pathPrivilege = alarmPrivilegeManager
					.getPrivilegeByUserId(userId, alarmFilter.getPaths(),
							alarmFilter.getExcludePaths());
			// No privilege or an exclude-all privilege adds " 1=0", so nothing matches; an
			// include-all privilege adds no condition.
			if (null != pathPrivilege && !pathPrivilege.isExcludeAll()) {
				if (!pathPrivilege.isIncludeAll()) {
					List<PathPrivilegeGroup> groupList = pathPrivilege
							.getGroupList();
					PathPrivilegeGroup group = null;
					PathPrivilegeUnit includeUnit = null;
					List<PathPrivilegeUnit> excludeUnitList = null;
					// Groups are ORed. Inside a group the include path, unless it covers
					// everything, is ANDed with every exclude path, and the group gets its own
					// parentheses only when it has excludes.
					appendAnd(whereSql, "(");
					for (int i = 0; i < groupList.size(); i++) {
						if (i > 0) {
							whereSql.append(" or ");
						}
						group = groupList.get(i);
						includeUnit = group.getIncludeUnit();
						excludeUnitList = group.getExcludeUnitList();
						if (excludeUnitList.size() > 0) {
							whereSql.append("(");
						}
						if (!includeUnit.isIncludeAll()) {
							// PATH = p or PATH LIKE p.% matches the node and its descendants in
							// dotted paths: ".1.2" formats to "1.2", which matches "1.2" and
							// "1.2.5" but not "1.20".
							whereSql.append("( PATH = ? or  PATH LIKE ? )");
							final String includePath = _formatPath(includeUnit
									.getPath());
							insertActions
									.add(new InsertStatementAction() {
										public void insert(
												PreparedStatement statement,
												int at) throws SQLException {
											statement
													.setString(at, includePath);
										}
									});
							insertActions
									.add(new InsertStatementAction() {
										public void insert(
												PreparedStatement statement,
												int at) throws SQLException {
											statement.setString(at,
													includePath + ".%");
										}
									});
						}
						if (excludeUnitList.size() > 0) {
							for (int j = 0; j < excludeUnitList.size(); j++) {
								// An " and " goes before each exclude except the first one of a
								// group whose include covers everything, since no include term
								// precedes it then.
								if (j > 0 || !includeUnit.isIncludeAll()) {
									whereSql.append(" and ");
								}
								whereSql.append("PATH != ? and PATH not LIKE ? ");
								final String excludePath = _formatPath(excludeUnitList
										.get(j).getPath());
								insertActions
										.add(new InsertStatementAction() {
											public void insert(
													PreparedStatement statement,
													int at) throws SQLException {
												statement.setString(at,
														excludePath);
											}
										});
								insertActions
										.add(new InsertStatementAction() {
											public void insert(
													PreparedStatement statement,
													int at) throws SQLException {
												statement.setString(at,
														excludePath + ".%");
											}
										});
							}
						}
						if (excludeUnitList.size() > 0) {
							whereSql.append(")");
						}
					}
					whereSql.append(")");
				}
			} else {
				appendAnd(whereSql, " 1=0");
			}
		} else {
			// 告警location
			if (alarmFilter.getPaths() != null
					&& alarmFilter.getPaths().length != 0) {
				final String[] paths = alarmFilter.getPaths();
				appendAnd(whereSql, "(");
				for (int i = 0; i < paths.length; i++) {
					if (0 != i) {
						whereSql.append(" or ");
					}
					final String path = paths[i];
					// Without privilege handling each filter path adds the same node-or-descendant
					// pair, all ORed in one group.
					whereSql.append(" PATH = ? or ");
					whereSql.append(" PATH LIKE ? ");
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path);
						}
					});
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path + ".%");
						}
					});
				}
				whereSql.append(")");
			}

			// 需要排除的路径
			final String[] excludePaths = alarmFilter.getExcludePaths();
			if (excludePaths != null && excludePaths.length > 0) {
				appendAnd(whereSql, "(");
				for (int i = 0; i < excludePaths.length; i++) {
					if (0 != i) {
						whereSql.append(" and ");
					}
					final String path = excludePaths[i];
					// Exclude paths are ANDed: a row must lie outside every one of them, node and
					// descendants.
					whereSql.append(" PATH != ? and ");
					whereSql.append(" PATH not LIKE ? ");
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path);
						}
					});
					insertActions.add(new InsertStatementAction() {
						public void insert(PreparedStatement statement, int at) throws SQLException {
							statement.setString(at, path + ".%");
						}
					});
				}
				whereSql.append(")");
			}
		}

		// 构造完整的sql
		String sql = selectPart
				+ (whereSql.length() == 0 ? "": (" WHERE " + whereSql)) + fromPart;

		// 支持分页的sql语句
		if (pagination == true) {
			// Paging wraps the query in ROWNUM limits when length is positive and below
			// Integer.MAX_VALUE; a null length means 100 and a null position 0. A length of
			// Integer.MAX_VALUE therefore returns every row.
			Integer length = alarmFilter.getLength();
			final int mylength = length == null ? 100 : length.intValue();
			int myposition = 0;
			if (alarmFilter.getPosition() != null) {
				myposition = alarmFilter.getPosition();
			}
			if( mylength>0 && mylength<Integer.MAX_VALUE ) {
				// end is exclusive and start inclusive: position 20 and length 10 give ROWNUM < 31
				// and NO >= 21, rows 21 to 30 of the ordered result.
				final int end = myposition + 1 + mylength;
				final int start = myposition + 1;
				sql = "SELECT * FROM (SELECT ROWNUM NO,T.* FROM (" + sql
						+ ") T WHERE ROWNUM<?) WHERE NO>=?";
				
				// These two binders are added last because their placeholders come after every
				// placeholder of the inner query in the wrapped text.
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setInt(at, end);
					}
				});
				insertActions.add(new InsertStatementAction() {
					public void insert(PreparedStatement statement, int at)	throws SQLException {
						statement.setInt(at, start);
					}
				});
			}
		}
		logger.debug("[sql]: " + sql);

		// 创建PreparedStatement
		if (resultSetType != -1 && resultSetConcurrency != -1) {
			// Both result set options must differ from -1 to be used; otherwise the driver
			// defaults apply.
			preparedStatement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
		} else {
			preparedStatement = connection.prepareStatement(sql);
		}

		// 填参数
		for ( int i = 0; i < insertActions.size(); i ++ ) {
			// Binder i fills parameter paramOffset + i; every caller in this class passes 1.
			insertActions.get(i).insert(preparedStatement, paramOffset + i);
		}
		
		return preparedStatement;
	}
	
	/**
	 * 路径格式化。
	 */
	private String _formatPath(String path) {
		// Drops one leading dot so paths match the stored PATH form: ".a.b" becomes "a.b"; other
		// paths are returned unchanged.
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
		
		// Finds a stored active alarm with the same object, source and code plus the same content;
		// hisSQL2 below matches on case id instead of content.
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
		
		// Maps each built alarm to the events united into it, keyed by the built AlarmInfo
		// objects.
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
			// Scans events once. A cleared event looks up the stored alarm it clears and marks it
			// inactive. Any other event starts a new alarm, absorbs every later unprocessed,
			// non-cleared event with the same code, source and object plus equal content or case
			// id, then borrows the id, first occurrence time and count of a matching stored active
			// alarm.
			for (int k = 0; k < events.length; k++) {
				// 跳过空事件
				if (events[k] == null) {
					// Null entries and events already absorbed into an earlier alarm are skipped.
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
				if (grade == AlarmManager.GRADE_CLEARED) {
					// The lookup key is object, source and code plus the case id when one is set,
					// otherwise the content, which the fetch matches as a LIKE substring.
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
					// A cleared event with no matching alarm is only logged and yields nothing.
					if (alarms.length == 0) {
						logger.warn(new StringBuilder().append("清除").append(modeName)
							.append("失败, moId=").append(Mo_ID).append(", source=").append(source)
							.append(", code=").append(code).append(", content=").append(content)
							.append(", caseId=").append(caseId).toString());
						continue;
					}
					// 表示已经被清除(在数据库中作逻辑删除), 不包括在告警流或后台操作创建的清除告警
					alarms[0].setState(AlarmInfo.STATE_INACTIVE);
					// The newest match by last occurrence is the one cleared, since fecthAlarm
					// orders that way.
					alarmInfo = alarms[0];
				} else {
					alarmInfo = new AlarmInfo();
					alarmInfo.setCode(code);
					alarmInfo.setSource(source);
					alarmInfo.setMoId(Mo_ID);
					
					//告警描述过长时截短处理
					if (content.length() > 1024) {
						// Content over 1024 characters is cut to 1000, the same limit addAlarmToDB
						// uses for united members.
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
					// MAIN starts at 0 and gains bits 1, 8 and 0x20 as events merge in.
					alarmInfo.setMainType(0);
					
					// 将当前告警放至内合告警列表
					List uniteAlarms = new ArrayList();
					// The first event is itself a member of the united list.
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
							if(events[j].getGrade() == AlarmManager.GRADE_CLEARED) {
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
								
								// Any merge sets bits 1, 8 and 0x20: a MAIN of 0 becomes 41 after
								// the first absorbed event and stays 41 after more.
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
									// Occurrence bounds are widened by comparing with the first
									// event's time.
									alarmInfo.setLastOccurTime(events[j].getTime()); // 最后
								}
								
								if (events[j].getTime() < time) {
									alarmInfo.setFirstOccurTime(events[j].getTime()); // 最初
								}
								
								// Each absorbed event adds one to the count and is marked so the
								// outer loop skips it.
								alarmInfo.setCount(alarmInfo.getCount() + 1);
								// 标记为事件已处理
								result[j] = 1;
							}
						}
						
						//2. 检查是否在现行告警库是否存在已转储的内合，若存在也应合入
						// 后台操作创建和告警流创建的清除不作为内合告警
						PreparedStatement ps;
						// Each query is prepared at most once and reused for later events;
						// parameter 4 is the case id or the content depending on which query is
						// used.
						if (alarmInfo.getCaseId() != null && alarmInfo.getCaseId().length() != 0) {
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
						// Only the first stored match is used: its id makes the later write an
						// update, its first occurrence time replaces the computed one, and its
						// count is added, so 3 merged events plus a stored count of 5 give 8.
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
	
			// Index 0 holds the AlarmInfo array and index 1 the alarm-to-events map.
			return new Object[] { alarm, alarmInfoMap };
		} catch (Exception ex) {
			logger.error("convertEvent error", ex);
			// Any failure, including one inside the clearing lookup, surfaces as BaseException
			// after logging.
			throw new BaseException(ex);
		} finally {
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
		// The first clause is appended bare and later ones with " and ": "a" then "b" gives "a and
		// b".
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
		// Fills an AlarmInfo from the current row; type and mode come from the caller and this
		// manager, not from the row. The columns read must exist in every table queried with that
		// type: type 2 skips PATH and ALARM_FIRST_RECEIVETIME, type 0 also reads acknowledgement,
		// category and work status, type 1 the ignore columns.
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
		// Null timestamps become 0, the value the rest of the class treats as unset.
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

		if (alarmType != 2) {
			alarm.setPath(rs.getString("PATH"));
			//告警到达时间
			ts = rs.getTimestamp("ALARM_FIRST_RECEIVETIME");
			// For type 2 rows the first receive time copies the receive time.
			alarm.setFirstReceiveTime(ts == null ? 0 : ts.getTime()); // 首次
		} else {
			//历史告警没有路径与告警到达时间
			alarm.setFirstReceiveTime(alarm.getReceiveTime()); // 首次
		}

		// Type 0 serves both the active and the history table, so both must carry these columns.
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
		
		// Older writer for the active table only, used by the conclude methods: no tracks, united
		// members, ignore rows or discharges. Grade -1 is skipped; a null id means insert with a
		// new id, anything else update, with the same 19-parameter layout as the map-taking
		// writer.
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
						alarm.setReceiveTime(System.currentTimeMillis());
					}
					
					ps = ps2;
				}				
				
				ps.setString(1, alarm.getMoId());
				ps.setString(2, alarm.getSource());
				ps.setString(3, alarm.getCode());
				ps.setString(4, alarm.getContent());
				ps.setInt(5, alarm.getOriginalGrade());
				ps.setInt(6, alarm.getCurrentGrade());
				ps.setTimestamp(7, new Timestamp(alarm.getFirstOccurTime()));
				ps.setTimestamp(8, new Timestamp(alarm.getLastOccurTime()));
				ps.setTimestamp(9, new Timestamp(alarm.getReceiveTime()));
				ps.setTimestamp(10, (alarm.getFirstReceiveTime() > 0) ? new Timestamp(alarm.getFirstReceiveTime()) : null);
				ps.setInt(11, alarm.getCount());
				ps.setInt(12, alarm.getState());
				ps.setString(13, alarm.getCaseId());
				ps.setInt(14, alarm.getMainType());
				ps.setString(15, alarm.getCreatorId());
				ps.setInt(16, alarm.getCreatorType());
				ps.setString(17, alarm.getAdditionalInfoString());
				
				String path = alarm.getMoId();
				// 若找不到配置信息, 以moId作为路径
				if (manager.findMoById(alarm.getMoId()) != null) {
					path = manager.findMoById(alarm.getMoId()).getDotPath();
				}
				ps.setString(18, path);
				ps.setString(19, alarm.getId());
				ps.addBatch();			
			}

			// Inserts run before updates; a failure rethrows as BaseException after dumping the
			// alarms at debug level.
			if (ps1 != null) {
				ps1.executeBatch();
			}

			if (ps2 != null) {
				ps2.executeBatch();
			}
			
		} catch (Exception e) {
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

	/**
	 * Marks the listed ignored alarms as state 1 with discharge user, time and method in one
	 * batch, then records one deletion track per id. Null or empty lists return at once. A
	 * database failure rethrows, so no tracks are written for it.
	 */
	public void dischargeIgnoreAlarm(List<String> alarmIdList, String caller,
			String method) {
		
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
				// Each row gets its own current time as discharge time.
				ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				ps.setString(4, method);
				ps.setString(5, alarmIdList.get(i));
				ps.addBatch();				
			}
			
			ps.executeBatch();

		} catch (Exception e) {
			logger.error(new StringBuilder().append("清除过滤").append(modeName)
				.append("失败：").append(e.getMessage()).toString(), e);
			throw new BaseException("清除过滤" + modeName + "失败", e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		
		//记录轨迹
		List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
		for (int i = 0; i < alarmIdList.size(); i++) {
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setAlarmId(alarmIdList.get(i));
			// Track attribute 1 going from 0 to 1 under operation 50 with rule id "delete".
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
		// Uses the configured dischargeAttach as includeAttach.
		dischargeAlarm(filter, caller, method, dischargeAttach);
	}

	/**
	 * Discharges through the stored procedure named by mode. Parameters 1 to 16 carry the filter
	 * fields, caller, method, includeAttach and ack status; 17 returns a result count, 18 an
	 * operation id and 19 a count tied to the work id. The filter's forwarding setting then picks
	 * one of three flows, each publishing discharge events.
	 */
	public void dischargeAlarm(AlarmFilterInfo filter, String caller, String method, boolean includeAttach) {
		// Changes the caller's filter: any later fetch through it returns all rows rather than a
		// page.
		filter.setLength(new Integer(Integer.MAX_VALUE));
		Connection connection = null;
		CallableStatement cs = null;
		String sid = "";
		try {
			connection = this.source.getConnection();
			cs = connection.prepareCall("{call "
					+ (mode == AlarmInfo.MODE_ALARM ? "P_DISCHARGE_ALARMS_1" : "P_DISCHARGE_FORECASTS_1")
					+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			// Unset text, time and number fields are passed as typed SQL NULLs.
			if (filter.getSource() != null) {
				cs.setString(1, filter.getSource());
			} else {
				cs.setNull(1, Types.VARCHAR);
			}
			if (filter.getCode() != null) {
				cs.setString(2, filter.getCode());
			} else {
				cs.setNull(2, Types.VARCHAR);
			}
			if (filter.getStartTime() != 0L) {
				cs.setTimestamp(3, new Timestamp(filter.getStartTime()));
			} else {
				cs.setNull(3, Types.DATE);
			}
			if (filter.getEndTime() != 0L) {
				cs.setTimestamp(4, new Timestamp(filter.getEndTime()));
			} else {
				cs.setNull(4, Types.DATE);
			}
			if (filter.getGrade() != null) {
				cs.setInt(5, filter.getGrade().intValue());
			} else {
				cs.setNull(5, Types.NUMERIC);
			}
			if (filter.getAlarmContent() != null) {
				cs.setString(6, filter.getAlarmContent());
			} else {
				cs.setNull(6, Types.VARCHAR);
			}
			if (filter.getWorkId() != null) {
				cs.setString(7, filter.getWorkId());
			} else {
				cs.setNull(7, Types.VARCHAR);
			}
			if (filter.getGrades() != null && filter.getGrades().length != 0) {
				// List fields are sent as newline-terminated strings built by toSQLString.
				cs.setString(8, toSQLString(filter.getGrades()));
			} else {
				cs.setNull(8, Types.VARCHAR);
			}
			if (filter.getMoIds() != null && filter.getMoIds().length != 0) {
				cs.setString(9, toSQLString(filter.getMoIds()));
			} else {
				cs.setNull(9, Types.VARCHAR);
			}
			if (filter.getPaths() != null && filter.getPaths().length != 0) {
				cs.setString(10, toSQLString(filter.getPaths()));
			} else {
				cs.setNull(10, Types.VARCHAR);
			}
			if (filter.getCaseIds() != null && filter.getCaseIds().length != 0) {
				cs.setString(11, toSQLString(filter.getCaseIds()));
			} else {
				cs.setNull(11, Types.VARCHAR);
			}
			if (filter.getAlarmIds() != null && filter.getAlarmIds().length != 0) {
				cs.setString(12, toSQLString(filter.getAlarmIds()));
			} else {
				cs.setNull(12, Types.VARCHAR);
			}
			if (caller != null) {
				cs.setString(13, caller);
			} else {
				cs.setNull(13, Types.VARCHAR);
			}
			if (method != null) {
				cs.setString(14, method);
			} else {
				cs.setNull(14, Types.VARCHAR);
			}
			cs.setInt(15, includeAttach ? 1 : 0);
			cs.setInt(16, filter.getAckStatus());
			cs.registerOutParameter(17, Types.NUMERIC);
			cs.registerOutParameter(18, Types.VARCHAR);
			cs.registerOutParameter(19, Types.NUMERIC);
			// A work id forces FWD_ALARM_ONLY, again changing the caller's filter.
			if (filter.getWorkId() != null) {
				if (logger.isInfoEnabled()) {
					logger.info("删除" + modeName + "处理：工单号为：" + filter.getWorkId());
				}
				filter.setIncludeFwdAlarm(AlarmFilterInfo.FWD_ALARM_ONLY);
			}
			if (filter.isIncludeFwdAlarm() == AlarmFilterInfo.FWD_ALARM_ONLY) {
				// Forwarded-only flow: fetches the matching alarms on the same connection, then
				// runs the procedure once per alarm with that alarm's work id in parameter 7. If
				// nothing is fetched the procedure never runs and no event is published.
				AlarmInfo[] alarms = fecthAlarm(filter, connection);
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + modeName + "类型：FWD_ALARM_ONLY---------------");
				}
				if (alarms != null && alarms.length > 0) {
					List<AlarmInfo> alarmList = new ArrayList<>();
					for (int i = 0; i < alarms.length; i++) {
						cs.setString(7, alarms[i].getWorkId());
						cs.execute();
						int result = cs.getInt(17);
						int count = cs.getInt(19);
						if (result != 0) {
							AlarmInfo dischargeAlarm = new AlarmInfo();
							// When the procedure reports more than one alarm for the work id, the
							// notice carries no work id; otherwise it carries the alarm's own.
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
					// One discharge event carries every alarm for which the procedure returned a
					// non-zero result; it is published even when that list is empty.
					sendDischargeEvent(caller, method, alarmList.toArray(new AlarmInfo[alarmList.size()]));
					return;
				}
			} else if (filter.isIncludeFwdAlarm() == AlarmFilterInfo.ALL_ALARM) {
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + modeName + "类型：ALL_ALARM---------------");
				}
				// All-alarms flow: one run with the filter as given, publishing the returned
				// operation id if anything was discharged, then the per-work-id pass on whatever
				// the filter still fetches.
				cs.execute();
				int result = cs.getInt(17);
				if (result != 0) {
					sid = cs.getString(18);
					// A null operation id is published as an empty string.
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
						logger.info("----------已派单-----------共删除：" + result);
					}
					sendDischargeEvent(caller, method, alarmList.toArray(new AlarmInfo[alarmList.size()]));
					return;
				}
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("----------删除" + modeName + "类型：NOT_INCLUDE_FWD_ALARM---------------");
				}
				// Remaining flow: a single run, with an event carrying the operation id only when
				// the result is non-zero.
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
			// Only SQLException is wrapped here; runtime failures pass through unchanged.
			logger.error("清除" + modeName + "失败", e);
			throw new BaseException("清除" + modeName + "失败", e);
		} finally {
			BeanUtil.closeResource(cs, connection);
		}
	}
	
	/**
	 * Publishes discharge type 3 on the mode topic; for caller "system" the event gets the extra
	 * constructor argument 2. The payload is either an operation id string or an AlarmInfo array,
	 * depending on the discharge flow.
	 */
	private void sendDischargeEvent(String caller, String method, Object object) {
		AlarmEventObject eventObject = null;
		if ("system".equals(caller)) {
			eventObject = new AlarmEventObject(this, 3, object, 2);
		} else {
			eventObject = new AlarmEventObject(this, 3, object);
		}
		eventCenter.publishEvent(modeTopic, eventObject);
	}

	/**
	 * Joins values for the procedure, each followed by a newline: ["a", "b"] gives "a\nb\n".
	 * Returns null for null or empty input; the callers here only pass non-empty arrays.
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

	/**
	 * Same format for grades: [3, 5] gives "3\n5\n".
	 */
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
	
	/**
	 * Value pair of source and code, equal when both fields are equal and hashed from both, so it
	 * can serve as a map or set key.
	 */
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

	/**
	 * Makes each alarm in alarmId a child of alarmId2 by adding 4 to its MAIN and setting its
	 * owner; alarms that already have an owner are left unchanged. SQL errors are rethrown as
	 * BaseException.
	 */
	public void attach(String[] alarmId, String alarmId2) {
		try {
			updateMainType(4, alarmId2, alarmId);
		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Appends " 推理:" and the given text to the content of the alarm with this id and rewrites it
	 * through the older writer; a missing alarm does nothing and no event is published.
	 */
	public void conclude(String alarmId, String context) {
		AlarmFilterInfo afi = new AlarmFilterInfo();
		afi.setAlarmIds(new String[]{alarmId});
		AlarmInfo[] ai = fecthAlarm(afi);
		if (ai.length > 0) {
			// String.valueOf turns a null content into the text "null" before appending.
			ai[0].setContent(String.valueOf(ai[0].getContent()) + " 推理:" + context);
			addAlarmToDB(ai);
		}
	}

	/**
	 * Builds a new parent alarm from one event, writes it with MAIN 1, makes the listed alarms its
	 * children by adding 2 to their MAIN, then publishes ADD for it. Any failure, including an
	 * event that yields no alarm, is rethrown as BaseException.
	 */
	public AlarmInfo conclude(String[] alarmId, EventInfo event) {
		try {
			// convertEvent may also merge with a matching stored active alarm, in which case the
			// write below updates that alarm instead of inserting.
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
	 * Adds main to the MAIN column and sets owner_id, but only for rows whose owner_id is null, so
	 * an alarm already attached elsewhere is skipped. A main value of 1 is rejected.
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
		// Reads one page of united members owned by id, ordered by MAIN ascending then newest last
		// occurrence. Page bounds are written into the SQL text: page 2 of size 10 gives rows
		// numbered above 10 and up to 20. Errors are logged and whatever was read is returned.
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

			return alarms;
		}finally {
			BeanUtil.closeResource(rs, ps, con);
		}
		return alarms;
	}
	/**
	 * Maps the columns selected by getZipedAlarms; any read failure is logged and the partly
	 * filled object is returned.
	 */
	private AlarmInfo getAlarmInfoByRs(ResultSet rs) {
		AlarmInfo ai = new AlarmInfo();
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
	
	/**
	 * Rewrites 20 columns of the active row with this id and returns the same object; path,
	 * receive times, acknowledgement and category are not touched and no event is published. SQL
	 * errors rethrow as BaseException.
	 */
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

	/**
	 * Listener id: class name, '@' and this instance's identity hash in hex.
	 */
	public String getId() {
		return this.getClass().getName()
				+ "@"
				+ Integer.toHexString(System.identityHashCode(this));
	}

	/**
	 * Runs only for events accepted below; discharges every alarm on the removed objects as caller
	 * "system".
	 */
	public void onEvent(EventObject event) {
		String[] moIds = (String[]) ((MapEvent) event).get("moId");
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setMoIds(moIds);
		dischargeAlarm(filter, "system", "对象删除，删除相关"+modeName);
	}

	/**
	 * Accepts only MapEvents whose "type" entry is "removeMo".
	 */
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
  
  /**
   * Array form of the connection-sharing fetch, used inside dischargeAlarm so the query runs on
   * the procedure's connection.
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
   * Like the public callback fetch, but with a caller-supplied connection that it leaves open,
   * opening and closing its own only when given null. Table choice differs: types 1 and 2 as
   * before, otherwise state 0 means the active table and any other state the history table, and
   * the state must be non-null.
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
          " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
      } else if (alarmFilter.getType() == 2) {
        statement = buildFilterStatement(con, alarmFilter, 1, 
          new StringBuilder().append("SELECT * FROM ").append(_getUniteAlarmTable()).append(" A ").toString(), 
          " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
      } else if (alarmFilter.getState().intValue() == 0) {
        statement = buildFilterStatement(con, alarmFilter, 1, 
          new StringBuilder().append("SELECT * FROM ").append(_getActiveAlarmTable()).append(" A ").toString(), 
          " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
      } else {
        statement = buildFilterStatement(con, alarmFilter, 1, 
          new StringBuilder().append("SELECT * FROM ").append(_getHistoryAlarmTable()).append(" A ").toString(), 
          " ORDER BY ALARM_LASTOCCURTIME DESC, ALARM_ID DESC", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, true);
      }
      statement.setFetchSize(MAX_FETCH_SIZE);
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
      // Closes the connection only when it was opened here.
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
   * Sets the mode and everything derived from it: message word, logger category, topic and the
   * define manager looked up from the Context. Must precede init and any other call, and the
   * Context must already hold the named define manager.
   */
  public void setMode(int mode)
  {
    this.mode = mode;
    this.modeName = (this.mode == AlarmInfo.MODE_ALARM ? "告警" : "预警");
    this.logger = LogFactory.getLog(this.mode == AlarmInfo.MODE_ALARM ? AlarmManagerImpl.class : ForecastManagerImpl.class);
    this.modeTopic = (this.mode == AlarmInfo.MODE_ALARM ? "alarm" : "forecast");
    this.alarmDefineManager = ((AlarmDefineManager)Context.getContext().getAttribute(this.mode == AlarmInfo.MODE_ALARM ? "alarmDefineManager" : "forecastDefineManager"));
  }
  
  private String _getActiveAlarmTable()
  {
    return this.mode == AlarmInfo.MODE_ALARM ? "TF_TT_ALARM" : "TF_TT_FORECAST";
  }
  
  private String _getHistoryAlarmTable()
  {
    return this.mode == AlarmInfo.MODE_ALARM ? "TF_TT_ALARM_HIS" : "TF_TT_FORECAST_HIS";
  }
  
  private String _getUniteAlarmTable()
  {
    return this.mode == AlarmInfo.MODE_ALARM ? "TF_TT_ALARM_UNITES" : "TF_TT_FORECAST_UNITES";
  }
  
  private String _getIgnoreAlarmTable()
  {
    return this.mode == AlarmInfo.MODE_ALARM ? "TF_TT_ALARM_IGNORE" : "TF_TT_FORECAST_IGNORE";
  }
  
  /**
   * View used by countAlarm and the public fecthAlarm when the filter state is neither active nor
   * inactive.
   */
  private String _getNormalAlarmTable()
  {
    return this.mode == AlarmInfo.MODE_ALARM ? "V_ALARM_NORMAL" : "V_FORECAST_NORMAL";
  }
  
  /**
   * Writes only the current grade of the active row; errors propagate to redefineAlarm.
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
   * Writes ack time, person, status and comment into the active table for active alarms and into
   * the history table otherwise.
   */
  private void _setAlarmAckStatus(AlarmInfo alarm)
    throws Exception
  {
    PreparedStatement ps = null;
    Connection con = null;
    try
    {
      con = this.source.getConnection();
      String sql = new StringBuilder().append("update ").append(alarm.getState() == AlarmInfo.STATE_ACTIVE ? _getActiveAlarmTable() : _getHistoryAlarmTable()).append(" t set t.ack_time=?, t.ack_person=?, t.ack_status=?, t.ack_comment=? where t.alarm_id=?").toString();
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
  
  /**
   * Confirms without comment, removal or repeated confirmation.
   */
  public int[] confirmAlarm(String[] alarmIds, int ackStatus, String userID)
  {
    return confirmAlarm(alarmIds, ackStatus, null, false, false, userID);
  }
  
  public int[] confirmAlarm(String[] alarmIds, int ackStatus, String ackComment, boolean doRemove, String userID)
  {
    return confirmAlarm(alarmIds, ackStatus, ackComment, doRemove, false, userID);
  }
  
  /**
   * Returns {requested count, confirmed count}. Alarms are found in the active table and, when
   * fewer than requested come back, also in the history table. Each status is written unless it is
   * unchanged and repeatConfirm is off, or the alarm is missed and the new status isn't. Written
   * alarms get a track, an operation log for non-system users, and one type 8 event for the batch.
   */
  public int[] confirmAlarm(String[] alarmIds, int ackStatus, String ackComment, boolean doRemove, boolean repeatConfirm, String userID)
  {
    int count = 0;
    List<AlarmInfo> infoList = new ArrayList();
    List<Integer> oldAckStatusList = new ArrayList();
    // Null or empty ids return {0, 0}.
    if ((alarmIds == null) || (alarmIds.length == 0)) {
      return new int[2];
    }
    AlarmFilterInfo filter = new AlarmFilterInfo();
    filter.setAlarmIds(alarmIds);
    // Length Integer.MAX_VALUE turns paging off, so every requested id can come back.
    filter.setLength(new Integer(Integer.MAX_VALUE));
    
    AlarmInfo[] alarms = null;
    AlarmInfo[] activeAlarms = fecthAlarm(filter);
    // ids not found among active alarms are looked up in the history
    if ((activeAlarms != null) && (activeAlarms.length >= alarmIds.length)) {
      alarms = activeAlarms;
    } else {
      // Reuses the same filter with state 1 to search the history table; found alarms are appended
      // after the active ones.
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
    // Nothing found returns {n, 0} without writing anything.
    if ((alarms == null) || (alarms.length == 0)) {
      return new int[] { alarmIds.length, 0 };
    }
    int oldAckStatus;
    for (int i = 0; i < alarms.length; i++)
    {
      AlarmInfo info = alarms[i];
      // A copy from before the change is attached as main alarm info so listeners can compare old
      // and new.
      AlarmInfo oldInfo = AlarmInfo.copy(info);
      info.setMainAlarmInfo(oldInfo);
      
      oldAckStatus = info.getAckStatus();
      if ((!repeatConfirm) && (oldAckStatus == ackStatus)) {
        continue;
      }
      
      // status 3 can only be replaced by status 3
      if ((oldAckStatus != AlarmInfo.ACK_STATUS_MISS) || (ackStatus == AlarmInfo.ACK_STATUS_MISS))
      {
        info.setAckStatus(ackStatus);
        info.setAckPerson(userID);
        info.setAckTime(System.currentTimeMillis());
        info.setAckComment(ackComment);
        try
        {
          _setAlarmAckStatus(info);
          infoList.add(info);
          oldAckStatusList.add(Integer.valueOf(oldAckStatus));
          count++;
          // Rejecting an active alarm with doRemove set also discharges it under the confirming
          // user; a discharge failure is only logged.
          if ((AlarmInfo.ACK_STATUS_ACK_NO == ackStatus) && (info.getState() == AlarmInfo.STATE_ACTIVE) && (doRemove)) {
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
          // A failed write is logged and the alarm is left out of the track list, the count and
          // the event.
          this.logger.error(new StringBuilder().append(this.modeName).append("确认失败, ID: ").append(info.getId()).append(", ackStatus: ").append(ackStatus).toString(), e);
        }
      }
    }
    if (infoList.size() > 0)
    {
      List<AlarmTrackInfo> trackList = new ArrayList();
      AlarmTrackInfo trackInfo;
      for (int i = 0; i < infoList.size(); i++)
      {
        AlarmInfo alarmInfo = infoList.get(i);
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
        // The remark is cut to 4000 characters by AlarmUtil.trim.
        trackInfo.setRemark(AlarmUtil.trim(remark, 4000));
        // Operation 40 for ACK_STATUS_ACK_YES, 41 for ACK_STATUS_ACK_NO and 42 for any other
        // status.
        trackInfo.setOperation(alarmInfo
          .getAckStatus() == AlarmInfo.ACK_STATUS_ACK_YES ? 40 : alarmInfo.getAckStatus() == AlarmInfo.ACK_STATUS_ACK_NO ? 41 : 
          42);
        trackInfo.setOperatorId(userID);
        trackList.add(trackInfo);
        alarmInfo.addTrack(trackInfo);
        if (!"system".equals(userID)) {
          try
          {
            this.businessLogger.log("fm", alarmInfo.getId(), new StringBuilder().append(this.modeName).append("确认, 原确认状态:").append(AlarmInfo.ACK_STATUS_NAMES[oldAckStatusList.get(i).intValue()]).append(", 新确认状态:").append(AlarmInfo.ACK_STATUS_NAMES[alarmInfo.getAckStatus()]).toString());
          }
          catch (Exception e)
          {
            this.logger.error(new StringBuilder().append(this.modeName).append("确认记录操作日志失败：").append(e.getMessage()).toString(), e);
          }
        }
      }
      this.alarmTrackManager.saveAlarmTrack(trackList);
      
      // One type 8 event carries every alarm whose status was written.
      AlarmEventObject eventObject = new AlarmEventObject(this, 8, infoList.toArray(new AlarmInfo[infoList.size()]));
      
      this.eventCenter.publishEvent(this.modeTopic, eventObject);
    }
    return new int[] { alarmIds.length, count };
  }
  
  /**
   * Links the given alarms to an existing work order and returns a message string. It refuses when
   * no ids are given, when no stored alarm already carries the work id, when none of the ids is
   * found, or when any found alarm is already linked; otherwise each alarm is rewritten through
   * updateAlarm. Exceptions give a failure message.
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
      // The work order counts as existing only if some alarm already has this work id, counted
      // through countAlarm on a filter with only the work id set.
      long count = countAlarm(filterInfo);
      if (count <= 0L) {
        return "ERROR:关联的工单不存在!";
      }
      AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
      alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
      alarmFilter.setAlarmIds(alarmIds);
      AlarmInfo[] infos = fecthAlarm(alarmFilter);
      if ((infos == null) || (infos.length == 0)) {
        return new StringBuilder().append("ERROR:选择的").append(this.modeName).append("不存在，可能已经被删除!").toString();
      }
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
   * Unlinks the given alarms from their work orders. Every found alarm must have a work id, and
   * each work order must keep at least one linked alarm; that check runs for all orders before any
   * write, and unlinking sets the work id to an empty string.
   */
  public String deleteAssociatWorkId(String[] alarmIds)
  {
    try
    {
      if ((alarmIds == null) || (alarmIds.length == 0)) {
        return new StringBuilder().append("ERROR:没有找到相关").append(this.modeName).append("!").toString();
      }
      AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
      alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
      alarmFilter.setAlarmIds(alarmIds);
      AlarmInfo[] infos = fecthAlarm(alarmFilter);
      
      // Found alarms grouped by their work id.
      HashMap<String, ArrayList<AlarmInfo>> alarmsByWorkId = new HashMap();
      for (int i = 0; i < infos.length; i++)
      {
        String workId = infos[i].getWorkId();
        if ((workId == null) || ("".equals(workId)))
        {
          return new StringBuilder().append("ERROR:选择的").append(this.modeName).append("中存在未派单的").append(this.modeName).append("，不能撤消!").toString();
        }
        ArrayList<AlarmInfo> alarms;
        if (alarmsByWorkId.containsKey(infos[i].getWorkId()))
        {
          ((ArrayList)alarmsByWorkId.get(workId)).add(infos[i]);
        }
        else
        {
          alarms = new ArrayList();
          alarms.add(infos[i]);
          alarmsByWorkId.put(infos[i].getWorkId(), alarms);
        }
      }
      if (alarmsByWorkId.size() > 0)
      {
        // a work order must keep at least one of its alarms
        Iterator it = alarmsByWorkId.keySet().iterator();
        while (it.hasNext())
        {
          String key = (String)it.next();
          AlarmFilterInfo filterInfo = new AlarmFilterInfo();
          filterInfo.setWorkId(key);
          long count = countAlarm(filterInfo);
          // An order with 3 alarms can have 2 of them unlinked, but selecting all 3 is refused
          // before anything changes.
          if (count == ((ArrayList)alarmsByWorkId.get(key)).size()) {
            return "ERROR:你不能将工单全部撤消,请至少保留一条!";
          }
        }
        
        Iterator it1 = alarmsByWorkId.keySet().iterator();
        while (it1.hasNext())
        {
          String key1 = (String)it1.next();
          for (int i = 0; i < ((ArrayList)alarmsByWorkId.get(key1)).size(); i++)
          {
            AlarmInfo alarm = (AlarmInfo)((ArrayList)alarmsByWorkId.get(key1)).get(i);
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
   * True when none of the ids is found or any found alarm has a non-empty work id; false only when
   * every found alarm is unlinked.
   */
  public boolean isContainWorkId(String[] alarmIds)
  {
    AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
    alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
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
		// Changes one alarm's current grade. A missing alarm returns false; an unchanged grade
		// returns true with no write. Otherwise the grade is written, a track with operation 29
		// saved, an operation log written for non-system users, and two events published: type 4
		// with the old and new copies, then type 2 with the new one. Any failure after the lookup
		// returns false.
		AlarmFilterInfo af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(new String[]{alarmId});
		
		AlarmInfo[] alarms = fecthAlarm(af);
		if (alarms == null || alarms.length == 0)
		{
			logger.error(modeName+"不存在,ID:"+alarmId);
			return false;
		}
		
		AlarmInfo alarmInfo = alarms[0];
		int oldGrade = alarmInfo.getCurrentGrade();
		if (oldGrade == newGrade)
		{
			logger.error(modeName+"新级别与旧级别一致,级别:"+newGrade);
			return true;
		}
		
		try
		{
			// Copy taken before the change so the events can carry the old grade.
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
			
			// The track is saved only after the grade update succeeded.
			this._setAlarmCurrentGrade(alarmInfo);

			//记录轨迹
			alarmTrackManager.saveAlarmTrack(trackInfo);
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
			// The UPDATE event carries the new alarm with the old copy set as its main alarm info.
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
		// Null or empty ids return {0, 0}; otherwise {requested count, calls that returned true},
		// where an unchanged grade counts as success.
		if (alarmIds == null || alarmIds.length == 0)
		{
			return new int[2];
		}
		int result = 0;
		for(int i=0; i<alarmIds.length; i++)
		{
			result += redefineAlarm(alarmIds[i], newGrade, operatorId)?1:0;
		}
		return new int[]{alarmIds.length, result};
	}
	
	/**
	 * 合成字符串
	 */
	private String _join(String[] strs, String join)
	{
		// Joins with the separator: ["a", "b"] and ";" give "a;b"; null or empty input gives an
		// empty string.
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
		// Attaches alarms to a main alarm. Only active alarms of category SINGLE can be attached,
		// and the main alarm must be MAIN or SINGLE; a SINGLE main is promoted to MAIN with owner
		// cleared. All row updates commit in one transaction, then tracks are saved and a type 11
		// event is published. Returns the number attached, or 0 on any refusal or failure.
		logger.debug(modeName+"归并, 主ID:"+mainAlarmId+", 从ID:"+_join(attachAlarmIds,";")+", 操作人:"+operator);
		
		AlarmInfo[] alarms = null;
		//获取从告警信息
		AlarmFilterInfo af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(attachAlarmIds);
		alarms = fecthAlarm(af);
		if (alarms == null || alarms.length == 0)
		{
			logger.error("准从"+modeName+"不存在");
			return 0;
		}
		
		//筛选出独立告警（类别0），排除掉被归并过的
		List<AlarmInfo> attachAlarmList = new ArrayList<AlarmInfo>();
		for(int i=0;i<alarms.length;i++)
		{
			// Alarms already attached or already main are left out without notice; if none remain
			// the merge is refused.
			if (alarms[i].getCategory() == AlarmInfo.ALARM_CATEGORY_SINGLE)
			{
				attachAlarmList.add(alarms[i]);
			}
		}
		
		if (attachAlarmList.size() == 0)
		{
			logger.error("准从"+modeName+"不是独立告警");
			return 0;
		}
		
		// Counted before the main alarm may be appended, so the return value covers attached
		// alarms only.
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
		if (mainAlarm.getCategory() != AlarmInfo.ALARM_CATEGORY_MAIN 
				&& mainAlarm.getCategory() != AlarmInfo.ALARM_CATEGORY_SINGLE)
		{
			logger.error("准主"+modeName+"不是独立或主"+modeName+
					", ID:"+mainAlarmId);
			return 0;
		}

		//持久化操作
		PreparedStatement ps = null;
		Connection con = null;
		try
		{
			con = source.getConnection();
			// Auto-commit is off so the attach and promote updates succeed or roll back together.
			con.setAutoCommit(false);
			String sql = "update "+_getActiveAlarmTable()+
					" t set t.owner_id=?,t.category=? where t.alarm_id=?";
			ps = con.prepareStatement(sql);
			for(int i=0;i<attachAlarmList.size();i++)
			{
				AlarmInfo eachAlarm = attachAlarmList.get(i);
				eachAlarm.setOwnerId(mainAlarmId);
				eachAlarm.setCategory(AlarmInfo.ALARM_CATEGORY_ATTACH);
				ps.setString(1, mainAlarmId);
				// Category 2 is the ALARM_CATEGORY_ATTACH value set on the object just above.
				ps.setInt(2, 2);
				ps.setString(3, eachAlarm.getId());
				ps.addBatch();
			}
			
			if (mainAlarm.getCategory() == AlarmInfo.ALARM_CATEGORY_SINGLE)
			{
				mainAlarm.setCategory(AlarmInfo.ALARM_CATEGORY_MAIN);
				attachAlarmList.add(mainAlarm);
				
				// The promoted main alarm gets no owner and category 1.
				ps.setString(1, null);
				ps.setInt(2, 1);
				ps.setString(3, mainAlarmId);
				ps.addBatch();
			}
			ps.executeBatch();
			// Tracks and the event follow only a successful commit.
			con.commit();
			
			//归并成功后，记录轨迹
			List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
			for(int i=0; i<attachAlarmList.size(); i++)
			{
				AlarmInfo eachAlarm = attachAlarmList.get(i);
	
				//记录轨迹（属性3：类别）
				AlarmTrackInfo trackInfo = new AlarmTrackInfo();
				trackInfo.setAlarmId(eachAlarm.getId());
				trackInfo.setDetailId(eachAlarm.getOwnerId());
				trackInfo.setRecordTime(new Date());
				trackInfo.setAttribute(3);
				
				int newValue = eachAlarm.getCategory();
				
				// The old value is 0 for every alarm here, since each was SINGLE before the merge.
				trackInfo.setOldValue(String.valueOf(0));
				trackInfo.setNewValue(String.valueOf(newValue));
				//81：从告警归并，80：主告警归并
				int operation = newValue==2
					?81
					:80;
				// Operation 81 for attached alarms (new category 2) and 80 for the promoted main
				// alarm.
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
					, attachAlarmList.toArray(new AlarmInfo[attachAlarmList.size()]));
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
		// Detaches alarms from a main alarm of category MAIN found in the active or history table.
		// Attached alarms of category ATTACH are taken from both tables and reset to category 0
		// without owner; in the same transaction the remaining children are counted across both
		// tables, and with none left the main alarm returns to category 0. After commit, tracks
		// with operation 82 are saved and a type 11 event published. Returns the number detached,
		// 0 on refusal or failure.
		logger.debug(modeName+"归并撤销, 主ID:"+mainAlarmId+", 从ID:"+_join(attachAlarmIds,";")+", 操作人:"+operator);
		
		//取主告警信息，先查活动告警，再查历史告警（状态1）
		AlarmInfo mainAlarm = null;
		AlarmInfo[] alarms = null;
		AlarmFilterInfo af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(new String[]{mainAlarmId});
		// The active table is tried first, then the history table under STATE_INACTIVE.
		alarms = fecthAlarm(af);
		if (alarms != null && alarms.length>0)
		{
			mainAlarm = alarms[0];
		}
		else
		{
			af = new AlarmFilterInfo();
			af.setState(AlarmInfo.STATE_INACTIVE);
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
		else if (mainAlarm.getCategory() != AlarmInfo.ALARM_CATEGORY_MAIN)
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
		if (alarms != null)
		{
			for(int i=0;i<alarms.length;i++)
			{
				// Ids that are not attached alarms are ignored in both lookups.
				if (alarms[i].getCategory() == AlarmInfo.ALARM_CATEGORY_ATTACH)
				{
					activeAlarmList.add(alarms[i]);
				}
			}
		}
		
		//从历史告警中取数据
		af = new AlarmFilterInfo();
		af.setLength(new Integer(Integer.MAX_VALUE));
		af.setAlarmIds(attachAlarmIds);
		af.setState(AlarmInfo.STATE_INACTIVE);
		alarms = fecthAlarm(af);
		if (alarms != null)
		{
			for(int i=0;i<alarms.length;i++)
			{
				if (alarms[i].getCategory() == AlarmInfo.ALARM_CATEGORY_ATTACH)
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
			// One transaction covers both table updates, the remaining-child count and the main
			// alarm reset.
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
					alarm = activeAlarmList.get(i);
					alarm.setCategory(AlarmInfo.ALARM_CATEGORY_SINGLE);
					alarm.setOwnerId(null);
					ps.setInt(1, 0);
					ps.setString(2, alarm.getId());
					ps.addBatch();
				}
				ps.executeBatch();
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
					alarm = hisAlarmList.get(i);
					alarm.setCategory(AlarmInfo.ALARM_CATEGORY_SINGLE);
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
			// The count runs on the same connection after the updates, so it already sees the
			// children just detached.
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
				// The main alarm is reset in the table matching its state.
				sql = "update "+(mainAlarm.getState()==AlarmInfo.STATE_ACTIVE?_getActiveAlarmTable():_getHistoryAlarmTable())+
					" t set t.category=? where t.alarm_id=?";
				ps = con.prepareStatement(sql);
				ps.setInt(1, 0);
				ps.setString(2, mainAlarmId);
				ps.executeUpdate();
				mainAlarm.setCategory(AlarmInfo.ALARM_CATEGORY_SINGLE);
				alarmList.add(mainAlarm);
			}

			con.commit();
			
			//取消归并成功后，记录轨迹
			List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
			for(int i=0; i<alarmList.size(); i++)
			{
				AlarmInfo eachAlarm = alarmList.get(i);

				//记录轨迹
				AlarmTrackInfo trackInfo = new AlarmTrackInfo();
				trackInfo.setAlarmId(eachAlarm.getId());
				trackInfo.setDetailId(mainAlarmId);
				trackInfo.setRecordTime(new Date());
				trackInfo.setAttribute(3);
				
				// The old value is 1 for the main alarm and 0 for every detached alarm.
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
					, alarmList.toArray(new AlarmInfo[alarmList.size()]));
			eventCenter.publishEvent(modeTopic, eventObject);
			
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
		// Looks in the active table first and then in the history table; returns null when the id
		// is in neither.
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
			af = new AlarmFilterInfo();
			af.setLength(new Integer(Integer.MAX_VALUE));
			af.setState(AlarmInfo.STATE_INACTIVE);
			af.setAlarmIds(new String[]{alarmId});
			alarms = fecthAlarm(af);
			if (alarms != null && alarms.length>0)
			{
				alarm = alarms[0];
			}
		}
		return alarm;
	}

	/**
	 * 查询主告警下的活动告警和历史告警
	 */
	public AlarmInfo[] getAttachAlarmsByMainAlarm(String mainAlarmId) {
		// Children are matched by OWNER_ID in both the active and history tables; results are
		// merged and sorted newest last occurrence first, or null is returned when none exist.
		AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
		alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
		alarmFilter.setOwnerId(mainAlarmId);
		alarmFilter.setLength(Integer.MAX_VALUE);
		AlarmInfo[] activeInfos = fecthAlarm(alarmFilter);

		alarmFilter = new AlarmFilterInfo();
		alarmFilter.setLength(new Integer(Integer.MAX_VALUE));
		alarmFilter.setState(AlarmInfo.STATE_INACTIVE);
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
		return null;
	}

	/**
	 * Moves active ignored alarms back to the active table. Each is re-run through checkStrategy
	 * as type 0 without united members; kept results are inserted into the active table and
	 * removed from the ignore table in one transaction. On success each gets a recovery track at
	 * the front of its track list, its full list is saved, and one ADD event is published. Returns
	 * null when nothing is found, nothing survives or the move fails.
	 */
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
		// Only ignored alarms still in state 0 are recovered.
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
			alarms[i].setType(0);
			// The strategy may replace or drop each alarm; dropped ones stay in the ignore table.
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
				// Operation 60 with attribute 4 going from 1 to 0, placed before the alarm's
				// existing tracks so all are saved together.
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

	/**
	 * Inserts the alarms into the active table with receive time set to now and no first receive
	 * time, then deletes rows with the same ids from the ignore table, all in one transaction.
	 * Returns false after a rollback on any failure.
	 */
	private boolean _recoverIgnoreAlarmInDB(AlarmInfo[] alarms) {
		if (alarms == null || alarms.length == 0) {
			return false;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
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

			// Deletion is by alarm id, so it removes the ignore rows whose ids the inserts just
			// reused.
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
				if (con != null) {
					con.rollback();
				}
				return false;
			} catch (SQLException e1) {
				logger.error("过滤告警恢复，数据库回退失败：" + e1.getMessage(), e1);
				return false;
			}
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Sets work id and work status on the alarm in the table matching its state and publishes a
	 * type 10 event with the old copy attached. Returns null for an empty id or work id, a missing
	 * alarm, or a failed update, and publishes nothing then.
	 */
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
		AlarmInfo oldAlarmInfo = AlarmInfo.copy(alarmInfo);
		alarmInfo.setMainAlarmInfo(oldAlarmInfo);
		alarmInfo.setWorkId(workId);
		alarmInfo.setWorkStatus(workStatus);

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			String sql = "update "
					+ (alarmInfo.getState() == AlarmInfo.STATE_ACTIVE ? _getActiveAlarmTable()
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
		// Replaces refreshMap with all rows of TD_TT_ALARM_REFRESH, where SHOW_COUNT_DOWN 1 means
		// true. If the query itself fails the map keeps its old entries; errors are logged, not
		// thrown.
		logger.debug("加载告警刷新参数...");
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = source.getConnection();
			String sql = "select * from TD_TT_ALARM_REFRESH t";
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			// Clearing and refilling happen under the map's lock so readers can't run between the
			// clear and the refill.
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
		// Returns the user's own settings, else the "*" entry, else null; a null or empty user id
		// returns null.
		if (userId == null || userId.length() == 0) {
			return null;
		}
		synchronized (refreshMap) {
			if (refreshMap.containsKey(userId)) {
				return refreshMap.get(userId);
			} else {
				return refreshMap.get("*");
			}
		}
	}
	/**
	 * 设置刷新参数
	 */
	public boolean setAlarmRefreshParam(String userId, int count,
			boolean showCountDown) {
		// Rejects an empty user id or a count of 0 or less. Holding the lock across the write
		// keeps the insert-or-update choice and the cache in step with the table: a cached user
		// gets an update, any other an insert. The cache changes only after the write succeeded.
		if (userId == null || userId.length() == 0) {
			logger.error("设置告警刷新参数失败，用户名为空");
			return false;
		}
		if (count <= 0) {
			logger.error("设置告警刷新参数失败，周期小于等于零");
			return false;
		}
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
				// Both statements take count, flag and user id in this order.
				ps.setInt(1, count);
				ps.setInt(2, showCountDown ? 1 : 0);
				ps.setString(3, userId);
				ps.executeUpdate();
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

	/**
	 * Registers an alarm entered by hand. It needs an existing MO that is enabled or in state "4",
	 * and a grade of at least 0; content is cut to 4000 characters. It writes the alarm with one
	 * detail copy as united member and a track with operation 6, publishes ADD with the SMS and
	 * transmit flags, and confirms it with status 3. Returns a message string; exceptions become a
	 * failure message.
	 */
	public String registerMissAlarm(AlarmInfo alarmInfo, String userId,
			String ackComment, boolean doSendSMS, boolean doTransmit) {
		if (alarmInfo == null) {
			return "登记漏" + modeName + "失败：告警为空";
		}
		MoInfo mo = manager.findMoById(alarmInfo.getMoId());
		if (mo == null) {
			return "登记漏" + modeName + "失败：找不到监控对象";
		}
		if (!mo.isEnable() && !"4".equals(mo.getState())) {
			return "登记漏" + modeName + "失败：监控对象状态非正常，对象状态为" + mo.getState();
		}
		alarmInfo.setPath(mo.getDotPath());
		alarmInfo.setContent(AlarmUtil.trim(alarmInfo.getContent(), 4000));
		if (alarmInfo.getCurrentGrade() < 0) {
			return "登记漏" + modeName + "失败：告警级别错误 "
					+ alarmInfo.getCurrentGrade();
		}
		// Process timing starts now with stage 60, as in alert.
		alarmInfo.setProcessDuration(new ProcessDuration());
		alarmInfo.getProcessDuration().addProcessTime(60,
				System.currentTimeMillis());

		try {
			AlarmInfo[] alarmInfos = new AlarmInfo[] { alarmInfo };
			alarmCodeManager.registerAlarmCodes(alarmInfos);
			// 告警登记一条告警，需要其它的详细告警
			Map<AlarmInfo, List<AlarmInfo>> map = new HashMap<AlarmInfo, List<AlarmInfo>>();
			List<AlarmInfo> list = new ArrayList<AlarmInfo>();
			// The detail copy gets its own id and is written into the unite table under the alarm.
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
			long beginTimeTODB = System.currentTimeMillis();
			// The alarm's type decides its table; an alarm without id is inserted and receives its
			// id here.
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
			// repeatConfirm is true so the status 3 confirmation is written even if the alarm
			// already has that status.
			confirmAlarm(new String[] { alarmInfo.getId() }, 3, ackComment,
					false, true, userId);
			return "登记漏" + modeName + "成功";
		} catch (Exception e) {
			String message = "登记漏" + modeName + "失败：" + e.getMessage();
			logger.error(message, e);
			return message;
		}
	}
	
	/**
	 * Edits a hand-entered alarm that is still active. The stored alarm is copied and overlaid
	 * with the given object, code, source, content, grades, occurrence times and case id, with its
	 * count raised by one. The copy then gets the same checks and writes as registerMissAlarm, is
	 * published as UPDATE and, when its grade changed, also as UPDATE_DETAIL, and is confirmed
	 * with status 3. Returns a message string.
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
		// Only an existing alarm that has not been cleared can be edited.
		if (oldAlarmInfo == null) {
			return "\u4fee\u6539\u6f0f" + modeName + "\u5931\u8d25\uff1a\u544a\u8b66\u4e0d\u5b58\u5728";
		}
		
		// 告警已被清除则不修改
		if (oldAlarmInfo.getState() == AlarmInfo.STATE_INACTIVE) {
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
		// Each edit counts as one more occurrence: a stored count of 2 becomes 3.
		newAlarmInfo.setCount(newAlarmInfo.getCount() + 1);
		newAlarmInfo.setCaseId(alarmInfo.getCaseId());
		newAlarmInfo.setMainAlarmInfo(oldAlarmInfo);
		// From here on the merged copy, which keeps the stored id, is the alarm written, so the
		// write below is an update.
		alarmInfo = newAlarmInfo;
		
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
		
		if (alarmInfo.getCurrentGrade() < 0) {
			return "\u767b\u8bb0\u6f0f" + modeName + "\u5931\u8d25\uff1a\u544a\u8b66\u7ea7\u522b\u9519\u8bef "
					+ alarmInfo.getCurrentGrade();
		}

		alarmInfo.setProcessDuration(new ProcessDuration());
		alarmInfo.getProcessDuration().addProcessTime(
				60,
				System.currentTimeMillis());

		try {
			AlarmInfo[] alarmInfos = { alarmInfo };
			alarmCodeManager.registerAlarmCodes(alarmInfos);

			Map<AlarmInfo, List<AlarmInfo>> map = new HashMap<AlarmInfo, List<AlarmInfo>>();
			List<AlarmInfo> list = new ArrayList<AlarmInfo>();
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
			// The track records the grade change from the stored value to the new one.
			trackInfo.setOldValue(String.valueOf(oldAlarmInfo.getCurrentGrade()));
			trackInfo.setNewValue(String.valueOf(alarmInfo.getCurrentGrade()));
			trackInfo.setRemark("\u6f0f" + modeName + "\u4fee\u6539\uff0c\u64cd\u4f5c\u4eba\uff1a" + userId + "\u3002");
			alarmInfo.getTrackList().add(trackInfo);

			long beginTimeTODB = System.currentTimeMillis();
			this.addAlarmToDB(alarmInfos, map);
			long endTimeTODB = System.currentTimeMillis();
			this.updateAlarmProcessDuration(alarmInfos, map, beginTimeTODB,
					endTimeTODB);

			// UPDATE goes out first; UPDATE_DETAIL follows only for a grade change, carrying the
			// old and new copies in that order.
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
			
			// As in registerMissAlarm, the alarm is confirmed with status 3 even if it already has
			// it.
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
		// Type 0 maps to the active table, 1 to the ignore table and 2 to the unite table.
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
	
	private void _addToUpdateAlarmProcessDurationBatch(AlarmInfo alarm, PreparedStatement ps)
			throws SQLException {
		// Parameter order matches the SET list, with the alarm id last at 7.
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
		// Adds the write start and end (stages 66 and 67, each only when above 0) and the finish
		// time (stage 61) to every alarm and united member, then writes the durations of written
		// alarms: type 0 rows in the active table and type 1 rows in the ignore table. United
		// members are updated only in memory. Failures rethrow as BaseException.
		PreparedStatement ps1 = null; // activeAlarm
		PreparedStatement ps2 = null; // ignoreAlarm
		PreparedStatement ps3 = null; // uniteAlarm
		
		// One finish time is shared by every alarm of the call.
		long endTime = System.currentTimeMillis();
		for (int i = 0; i < alarmInfos.length; i++) {
			AlarmInfo alarm = alarmInfos[i];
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
			if (uniteEventInfos != null) {
				if (uniteEventInfos.get(alarm) != null) {
					List<AlarmInfo> uniteEvents = uniteEventInfos.get(alarm);
					if (uniteEvents != null) {
						Iterator<AlarmInfo> iter = uniteEvents.iterator();
						while (iter.hasNext()) {
							AlarmInfo uniteAlarm = iter.next();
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
				// Skips the same alarms addAlarmToDB did not write: grade -1 or inactive.
				if (alarm.getCurrentGrade() == -1
						|| alarm.getState() == AlarmInfo.STATE_INACTIVE) {
					continue;
				}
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

	/**
	 * actionAfterConfirm is only stored and read through these accessors in this class.
	 */
	public boolean isActionAfterConfirm() {
		return actionAfterConfirm;
	}

	public void setActionAfterConfirm(boolean actionAfterConfirm) {
		this.actionAfterConfirm = actionAfterConfirm;
	}

	public boolean isDischargeAttach() {
		return dischargeAttach;
	}

	/**
	 * Sets the default for whether plain discharges also discharge attached alarms.
	 */
	public void setDischargeAttach(boolean dischargeAttach) {
		this.dischargeAttach = dischargeAttach;
	}

	public String getMoStateIgnore() {
		return moStateIgnore;
	}

	/**
	 * Null or empty turns off keeping events of disabled objects as ignored alarms.
	 */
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

	/**
	 * A null or empty list means no preprocess plugins run.
	 */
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

    /**
     * A null or empty list means no process plugins run and no afterProcess call is made.
     */
    public void setAlarmProcessPluginList(
            List<AlarmProcessPlugin> alarmProcessPluginList) {
        this.alarmProcessPluginList = alarmProcessPluginList;
    }


    public void setBusinessLogger(BusinessLogger businessLogger) {
        this.businessLogger = businessLogger;
    }

}
