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

public class AlarmManagerImpl extends HibernateDaoSupport implements
		AlarmManager, Listener {

	public static final String USER_SYSTEM = "system";

	private int mode;

	private String modeName;

	private String modeTopic;

	private static final int MAX_FETCH_SIZE = 100;

	private DataSource source;

	private int defaultTimeWindow;

	private ConfigManager manager;

	private AlarmUniteManager alarmUniteManager;

	private AlarmCodeManager alarmCodeManager;

	private AlarmTrackManager alarmTrackManager;

	private AlarmPrivilegeManager alarmPrivilegeManager;

	private static final String LOG_TYPE = "fm";

	private BusinessLogger businessLogger;

	/**
	 * Orders alarms by last occurrence time, newest first. Equal times compare as 0.
	 */
	class AlarmComparator implements Comparator<AlarmInfo>{
		
        /*
         * 比较两个告警的最新发生时间
         */
        public int compare(AlarmInfo alarm1, AlarmInfo alarm2)
        {
            if (alarm1.getLastOccurTime() == alarm2.getLastOccurTime())
            {
                return 0;
            }
            return ((alarm1.getLastOccurTime() - alarm2.getLastOccurTime()) < 0) ? 1
                    : -1;
        }
        
    }

	private UUIDFactory UUID = UUIDFactory.create();

	private TopicEventCenter eventCenter;

	private Log logger;

	private boolean actionAfterConfirm;

	private boolean dischargeAttach;
	private CodeManager codeManager;
	private String moStateIgnore;

	private Map<String, AlarmRefreshParam> refreshMap = new HashMap<String, AlarmRefreshParam>();

	AlarmDefineManager alarmDefineManager;

	private List<AlarmPreprocessPlugin> alarmPreprocessPluginList;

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

	public void setConfigManager(ConfigManager _manager) {
		this.manager = _manager;
	}

	/**
	 * Call this only after all setters have run. It registers for "cm" events and hands this
	 * instance to the managers that call back into it.
	 */
	public void init() {
		this.eventCenter.addListener("cm", this);
		alarmDefineManager.setFm(this);
		alarmTrackManager.setAlarmManager(this);
		alarmUniteManager.setAlarmManager(this);
		loadAlarmRefreshParam();
	}

	public String alert(EventInfo event) {
		if (event == null) {
			return null;
		}

		// Returns null when the event is filtered out. Otherwise it returns the id of the first
		// resulting alarm.
		AlarmInfo[] als = alert(new EventInfo[] { event });
		if (als != null && als.length > 0) {
			return als[0].getId();
		}

		return null;
	}

	/**
	 * Trims content in place, so the caller's event objects are changed. Null content is left as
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

	public AlarmInfo[] alert(EventInfo[] event) {

		if (event == null || event.length == 0) {
			return new AlarmInfo[0];
		}

		/** 开始处理 */
		long beginTime = System.currentTimeMillis();

		event = trimContent(event);

		// Drops events whose MO cannot be found or whose state maps to -1, and gives each kept
		// event a fresh alarm id. It must run before the tracking loop, which copies that id into
		// the track record.
		event = getEnabledMoEventInfos(event);

		/** 填充追踪信息 */
		for (int i = 0; i < event.length; i++) {
			AlarmTrackInfo trackInfo = new AlarmTrackInfo();
			trackInfo.setDetailId(event[i].getAlarmId());
			trackInfo.setAttribute(0);
			trackInfo.setOldValue(String.valueOf(event[i].getGrade()));
			trackInfo.setNewValue(String.valueOf(event[i].getGrade()));
			trackInfo.setRecordTime(new Date());
			trackInfo.setRemark("原始" + modeName + "生成。");
			// creatorId 为规则Id
			String ruleId = event[i].getCreatorId();
			// A missing rule id is stored as a single space, so the track record never holds null
			// or an empty string.
			if (ruleId == null || "".equals(ruleId)) {
				ruleId = " ";
			}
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
			event[i].setProcessTime(ProcessDuration.appendProcessTime(event[i]
					.getProcessTime(),
					60, beginTime));

		}

		if (alarmPreprocessPluginList != null
				&& alarmPreprocessPluginList.size() > 0) {
			for (int i = 0; i < alarmPreprocessPluginList.size(); i++) {
				alarmPreprocessPluginList.get(i).preprocess(event);
			}
		}
		// 子告警同主告警合并在一起
		ArrayList<AlarmInfo> updates = new ArrayList<AlarmInfo>(0);
		ArrayList<AlarmInfo> adds = new ArrayList<AlarmInfo>(event.length);

		long beginTimeUnite = System.currentTimeMillis();

		Map<AlarmInfo, List<AlarmInfo>> convertEvents = alarmUniteManager
				.getUnitedAlarms(event);
		long endTimeUnite = System.currentTimeMillis();

		// The order of the result follows the map's key iteration, not the input order.
		AlarmInfo[] alarmInfos = convertEvents.keySet().toArray(
				new AlarmInfo[convertEvents.keySet().size()]);
		ArrayList<AlarmInfo> infoList = new ArrayList<AlarmInfo>();

		for (int m = 0; m < alarmInfos.length; m++) {

			List<AlarmInfo> uniteAlarms = convertEvents.get(alarmInfos[m]);

			long beginTimeRedefine = System.currentTimeMillis();

			AlarmInfo info = alarmDefineManager.checkStrategy(alarmInfos[m],
					uniteAlarms);

			long endTimeRedefine = System.currentTimeMillis();
			if (alarmProcessPluginList != null
					&& alarmProcessPluginList.size() > 0) {
				for (int i = 0; i < alarmProcessPluginList.size(); i++) {
					// A plugin that returns null discards the alarm and skips the remaining
					// plugins. The discarded alarm is neither stored nor published.
					info = alarmProcessPluginList.get(i).process(info);
					if (info == null) {
						break;
					}
				}
			}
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
				AlarmInfo mainAlarm = info.getMainAlarmInfo();
				// The main alarm is told of a child's change only when both have ids, the child is
				// not older than the main, and their current grades differ. The event is type 4
				// and carries [main, child] in that order.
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
		alarmInfos = infoList.toArray(new AlarmInfo[infoList.size()]);
		alarmCodeManager.registerAlarmCodes(alarmInfos);

		/** 根据不同的状态分类 */
		for (int i = 0; i < alarmInfos.length; i++) {
			// Type 1 alarms come from MOs whose disabled state is on the ignore list. They are
			// only logged here and never published, but they still reach addAlarmToDB and
			// afterProcess, which receive the whole array.
			if (alarmInfos[i].getType() == 1) {
				if (logger.isInfoEnabled()) {
					logger.info("过滤" + modeName + "： " + alarmInfos[i].getId()
							+ " mo = " + alarmInfos[i].getMoId());
				}
			} else {
				// A null id means the alarm is new and is published as ADD. Any id means it is
				// published as UPDATE.
				if (alarmInfos[i].getId() == null) {
					adds.add(alarmInfos[i]);
				} else {
					updates.add(alarmInfos[i]);
				}
			}
		}
		long beginTimeTODB = System.currentTimeMillis();
		addAlarmToDB(alarmInfos, convertEvents);
		long endTimeTODB = System.currentTimeMillis();

		updateAlarmProcessDuration(alarmInfos, convertEvents, beginTimeTODB,
				endTimeTODB);
		// UPDATE events are published before ADD events for the same batch.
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
		if (alarmProcessPluginList != null
				&& alarmProcessPluginList.size() > 0) {
			for (int i = 0; i < alarmProcessPluginList.size(); i++) {
				alarmProcessPluginList.get(i).afterProcess(alarmInfos);
			}
		}
		return alarmInfos;
	}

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
		event = enabledMoEvents.toArray(new EventInfo[enabledMoEvents.size()]);
		return event;
	}

	/**
	 * Returns 0 if the MO is enabled, whatever its state. Returns 1 if it is disabled but its
	 * state is one of the MO_STATE codes under moStateIgnore. Returns -1 otherwise, and the event
	 * is dropped.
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
	 * The '+' and '/' of Base64 are swapped for '@' and '$', so the id never contains either
	 * character.
	 */
	private String _generateAlarmId() {
		return StringUtil.encodeBase64(UUID.createUUID().getBytes()).replace(
				'+', '@').replace('/', '$');
	}

}
