/*
 * Records timestamps for numbered checkpoints along an agent, gateway, receiver and sysmgr
 * pipeline, plus optional string details keyed by number, and derives collect, transmit and
 * data-processing durations from them; toString treats the times as epoch milliseconds. Each
 * instance holds two TreeMaps. Both maps serialize to and parse from a flat "id-value-id-value"
 * string joined by SEPARATOR, which is how clone() copies and how the static appendProcessTime
 * builds such a string step by step. Shared static caption maps turn ids into Chinese labels for
 * toString, and a static initializer builds one throwaway instance so they are filled at class
 * load. Durations are computed on demand from whichever checkpoints are present, and absent ones
 * contribute 0.
 */
package com.ralsarex.toptea.sysmgr.pdm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据处理过程时间及其它统计.
 * <p>
 * 时间点的位置由java
 * 程序指定，与指定时间ID的TIME_CAPTION_MAP配置及其中文描述的匹配由程序员根据实际情况完成。
 * <p>
 * 用来描述采集、传输、处理的过程的某些指定时间，并可选地保存其它有关的处理结果数据。
 */
public class ProcessDuration implements Cloneable {

	// -----------------------

	/** 时间字串格式 */
	public final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/** 时间describe_id和后面的time字串的连接分隔字符串 */
	public final static String SEPARATOR = "-";

	/** 时间值为null时的默认值 */
	public final static long VALUE_NULL_TIME = 0;

	/** 时长类型：总时长 */
	public final static int DURATION_TYPE_ALL = 0;
	/** 时长类型：采集时长 */
	public final static int DURATION_TYPE_COLLECT = 1;
	/** 时长类型：传输时长 */
	public final static int DURATION_TYPE_TRANSMIT = 2;
	/** 时长类型：数据处理时长 */
	public final static int DURATION_TYPE_DATA_PROCESS = 3;

	/** 时长类型说明 */
	public final static String[] DURATION_TYPE_CAPTIONS = { "总", "采集", "传输", "数据处理" };

	// @formatter:off

	/** 时间点：Agent采集任务开始时间 */
	public final static int TIME_AGENT_COLLECT_BEGIN = 0;
	/** 时间点：Agent采集任务结束时间 */
	public final static int TIME_AGENT_COLLECT_END = 1;
	/** 时间点：Agent数据发送时间（Hessian协议） */
	public final static int TIME_AGENT_SEND_HESSIAN = 2;

	/** 时间点：Gateway数据接收时间（Hessian协议）*/
	public final static int TIME_GATEWAY_RECEIVE_HESSIAN = 10;
	/** 时间点：Gateway数据发送时间（Hessian协议） */
	public final static int TIME_GATEWAY_SEND_HESSIAN = 11;
	/** 时间点：Gateway数据文件发送时间（FTP协议） */
	public final static int TIME_GATEWAY_SEND_FTP = 12;
	
	/** 时间点：Recv数据接收时间（Hessian协议）*/
	public final static int TIME_RECV_RECEIVE_HESSIAN = 20;
	/** 时间点：Recv数据发送时间（Hessian协议） */
	public final static int TIME_RECV_SEND_HESSIAN = 21;
	/** 时间点：Recv保存为文件时间 */
	public final static int TIME_RECV_SAVE_AS_FILE = 22;

	/** 时间点：Sysmgr数据接收时间（Hessian协议）*/
	public final static int TIME_SYSMGR_RECEIVE_HESSIAN = 30;
	/** 时间点：将数据保存为文件时间 */
	public final static int TIME_STORE_TO_FILE = 31;	
	/** 时间点：从保存的数据文件中读取数据 */
	public final static int TIME_READ_FROM_FILE = 32;
	
	/** 时间点：数据处理开始时间 */
	public final static int TIME_DATA_PROCESS_BEGIN = 33;
	/** 时间点：数据处理结束时间 */
	public final static int TIME_DATA_PROCESS_END = 34;

	/** 时间点：性能处理开始时间 */
	public final static int TIME_PM_BEGIN = 40;
	/** 时间点：性能处理结束时间 */
	public final static int TIME_PM_END = 41;
	/** 时间点：性能批量入库开始时间 */
	public final static int TIME_PM_BATCH_BEGIN = 42;
	/** 时间点：性能批量入库结束时间 */
	public final static int TIME_PM_BATCH_END = 43;

	/** 时间点：阀值事件响应时间 */
	public final static int TIME_CHECKER_ON_EVENT = 50;
	/** 时间点：阀值校验开始时间 */
	public final static int TIME_CHECKER_BEGIN = 51;
	/** 时间点：阀值校验结束时间 */
	public final static int TIME_CHECKER_END = 52;

	/** 时间点：告警处理开始时间 */
	public final static int TIME_FM_BEGIN = 60;
	/** 时间点：告警处理结束时间 */
	public final static int TIME_FM_END = 61;
	/** 时间点：告警处理（告警合并）开始时间 */
	public final static int TIME_FM_UNITE_BEGIN = 62;
	/** 时间点：告警处理（告警合并）结束时间 */
	public final static int TIME_FM_UNITE_END = 63;
	/** 时间点：告警处理（告警重定义）开始时间 */
	public final static int TIME_FM_REDEFINE_BEGIN = 64;
	/** 时间点：告警处理（告警重定义）结束时间 */
	public final static int TIME_FM_REDEFINE_END = 65;
	/** 时间点：告警处理（告警入库）开始时间 */
	public final static int TIME_FM_TODB_BEGIN = 66;
	/** 时间点：告警处理（告警入库）结束时间 */
	public final static int TIME_FM_TODB_END = 67;
	

	// @formatter:on

	private static Map<Integer, String> TIME_CAPTION_MAP = new ConcurrentHashMap<Integer, String>();

	// -----------------------

	/** 明细：采集agent_id */
	public final static int DETAIL_AGENT_ID = 0;
	/** 明细：采集gateway_id */
	public final static int DETAIL_GATEWAY_ID = 1;
	/** 明细：采集serviceOrderId */
	public final static int DETAIL_SERVICE_ORDER = 2;
	/** 明细：采集数据量(字节) */
	public final static int DETAIL_DATA_SIZE = 3;
	/** 明细：性能数据条数 */
	public final static int DETAIL_PERF_COUNT = 4;
	/** 明细：告警条数 */
	public final static int DETAIL_ALARM_COUNT = 5;

	/**
	 * Like TIME_CAPTION_MAP, this is filled by every constructor; it must stay declared above the
	 * static block so that it is non-null when that block constructs an instance.
	 */
	private static Map<Integer, String> DETAIL_CAPTION_MAP = new ConcurrentHashMap<Integer, String>();

	static {
		// Constructing a throwaway instance runs the constructor's puts, so getTimeCaption and
		// getDetailCaption return labels before callers create any instance; this works only
		// because both caption maps are initialized earlier in textual order.
		new ProcessDuration();
	}

	// -----------------------

	/** 时间点数据，Key=时间点标识，Value=时间值 */
	private Map<Integer, Long> timeMap;

	/** 处理过程中其它明细信息，例如agent_id */
	private Map<Integer, String> detailMap;

	// -----------------------

	public ProcessDuration() {
		// Every construction rewrites the same shared static caption entries with identical
		// values; the ConcurrentHashMaps tolerate instances being built on several threads at
		// once.
		TIME_CAPTION_MAP.put(TIME_AGENT_COLLECT_BEGIN, "Agent采集任务开始时间");
		TIME_CAPTION_MAP.put(TIME_AGENT_COLLECT_END, "Agent采集任务结束时间");
		TIME_CAPTION_MAP.put(TIME_AGENT_SEND_HESSIAN, "Agent数据发送时间（Hessian协议）");

		TIME_CAPTION_MAP.put(TIME_GATEWAY_RECEIVE_HESSIAN, "Gateway数据接收时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_GATEWAY_SEND_HESSIAN, "Gateway数据发送时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_GATEWAY_SEND_FTP, "Gateway数据文件发送时间 （FTP协议）");

		TIME_CAPTION_MAP.put(TIME_RECV_RECEIVE_HESSIAN, "Recv数据接收时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_RECV_SEND_HESSIAN, "Recv数据发送时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_RECV_SAVE_AS_FILE, "Recv数据保存为文件时间");

		TIME_CAPTION_MAP.put(TIME_SYSMGR_RECEIVE_HESSIAN, "Sysmgr数据接收时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_STORE_TO_FILE, "数据文件生成时间");
		TIME_CAPTION_MAP.put(TIME_READ_FROM_FILE, "数据文件读取时间");

		TIME_CAPTION_MAP.put(TIME_DATA_PROCESS_BEGIN, "数据处理开始时间");
		TIME_CAPTION_MAP.put(TIME_DATA_PROCESS_END, "数据处理结束时间");

		TIME_CAPTION_MAP.put(TIME_PM_BEGIN, "性能处理开始时间");
		TIME_CAPTION_MAP.put(TIME_PM_END, "性能处理结束时间");
		
		TIME_CAPTION_MAP.put(TIME_CHECKER_ON_EVENT, "阀值性能事件响应时间");
		TIME_CAPTION_MAP.put(TIME_CHECKER_BEGIN, "阀值校验开始时间");
		TIME_CAPTION_MAP.put(TIME_CHECKER_END, "阀值校验结束时间");

		TIME_CAPTION_MAP.put(TIME_FM_BEGIN, "告警处理开始时间");
		TIME_CAPTION_MAP.put(TIME_FM_END, "告警处理结束时间");
		TIME_CAPTION_MAP.put(TIME_FM_UNITE_BEGIN, "告警处理（告警合并）开始时间");
		TIME_CAPTION_MAP.put(TIME_FM_UNITE_END, "告警处理（告警合并）结束时间");
		TIME_CAPTION_MAP.put(TIME_FM_REDEFINE_BEGIN, "告警处理（告警重定义）开始时间");
		TIME_CAPTION_MAP.put(TIME_FM_REDEFINE_END, "告警处理（告警重定义）结束时间");
		TIME_CAPTION_MAP.put(TIME_FM_TODB_BEGIN, "告警处理（告警入库）开始时间");
		TIME_CAPTION_MAP.put(TIME_FM_TODB_END, "告警处理（告警入库）结束时间");

		DETAIL_CAPTION_MAP.put(DETAIL_AGENT_ID, "Agent对应主机对象的ID");
		DETAIL_CAPTION_MAP.put(DETAIL_GATEWAY_ID, "Gateway对应主机对象的ID");
		DETAIL_CAPTION_MAP.put(DETAIL_SERVICE_ORDER, "采集ServiceOrderID");
		DETAIL_CAPTION_MAP.put(DETAIL_DATA_SIZE, "采集数据大小(单位:字节)");
		DETAIL_CAPTION_MAP.put(DETAIL_PERF_COUNT, "性能数据数量");
		DETAIL_CAPTION_MAP.put(DETAIL_ALARM_COUNT, "告警数据数量");

		TIME_CAPTION_MAP.put(TIME_PM_BATCH_BEGIN, "性能批量入库开始时间");
		TIME_CAPTION_MAP.put(TIME_PM_BATCH_END, "性能批量入库结束时间");

		// TreeMaps keep ids sorted ascending, so getProcessTime(), getProcessDetail() and toString
		// list entries in id order.
		timeMap = new TreeMap<Integer, Long>();
		detailMap = new TreeMap<Integer, String>();
	}

	/**
	 * 由时间点字串和明细字串构造.
	 * 
	 * @param processTime
	 *            时间点字串，格式形如：0-time1-1-time2-...
	 * @param processDetail
	 *            明细字串，格式形如：0-detail1-1-detail2-...
	 */
	public ProcessDuration(String processTime, String processDetail) {
		TIME_CAPTION_MAP.put(TIME_AGENT_COLLECT_BEGIN, "Agent采集任务开始时间");
		TIME_CAPTION_MAP.put(TIME_AGENT_COLLECT_END, "Agent采集任务结束时间");
		TIME_CAPTION_MAP.put(TIME_AGENT_SEND_HESSIAN, "Agent数据发送时间（Hessian协议）");

		TIME_CAPTION_MAP.put(TIME_GATEWAY_RECEIVE_HESSIAN, "Gateway数据接收时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_GATEWAY_SEND_HESSIAN, "Gateway数据发送时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_GATEWAY_SEND_FTP, "Gateway数据文件发送时间 （FTP协议）");

		TIME_CAPTION_MAP.put(TIME_RECV_RECEIVE_HESSIAN, "Recv数据接收时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_RECV_SEND_HESSIAN, "Recv数据发送时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_RECV_SAVE_AS_FILE, "Recv数据保存为文件时间");

		TIME_CAPTION_MAP.put(TIME_SYSMGR_RECEIVE_HESSIAN, "Sysmgr数据接收时间 （Hessian协议）");
		TIME_CAPTION_MAP.put(TIME_STORE_TO_FILE, "数据文件生成时间");
		TIME_CAPTION_MAP.put(TIME_READ_FROM_FILE, "数据文件读取时间");

		TIME_CAPTION_MAP.put(TIME_DATA_PROCESS_BEGIN, "数据处理开始时间");
		TIME_CAPTION_MAP.put(TIME_DATA_PROCESS_END, "数据处理结束时间");

		TIME_CAPTION_MAP.put(TIME_PM_BEGIN, "性能处理开始时间");
		TIME_CAPTION_MAP.put(TIME_PM_END, "性能处理结束时间");
		
		TIME_CAPTION_MAP.put(TIME_CHECKER_ON_EVENT, "阀值性能事件响应时间");
		TIME_CAPTION_MAP.put(TIME_CHECKER_BEGIN, "阀值校验开始时间");
		TIME_CAPTION_MAP.put(TIME_CHECKER_END, "阀值校验结束时间");

		TIME_CAPTION_MAP.put(TIME_FM_BEGIN, "告警处理开始时间");
		TIME_CAPTION_MAP.put(TIME_FM_END, "告警处理结束时间");
		TIME_CAPTION_MAP.put(TIME_FM_UNITE_BEGIN, "告警处理（告警合并）开始时间");
		TIME_CAPTION_MAP.put(TIME_FM_UNITE_END, "告警处理（告警合并）结束时间");
		TIME_CAPTION_MAP.put(TIME_FM_REDEFINE_BEGIN, "告警处理（告警重定义）开始时间");
		TIME_CAPTION_MAP.put(TIME_FM_REDEFINE_END, "告警处理（告警重定义）结束时间");
		TIME_CAPTION_MAP.put(TIME_FM_TODB_BEGIN, "告警处理（告警入库）开始时间");
		TIME_CAPTION_MAP.put(TIME_FM_TODB_END, "告警处理（告警入库）结束时间");

		DETAIL_CAPTION_MAP.put(DETAIL_AGENT_ID, "Agent对应主机对象的ID");
		DETAIL_CAPTION_MAP.put(DETAIL_GATEWAY_ID, "Gateway对应主机对象的ID");
		DETAIL_CAPTION_MAP.put(DETAIL_SERVICE_ORDER, "采集ServiceOrderID");
		DETAIL_CAPTION_MAP.put(DETAIL_DATA_SIZE, "采集数据大小(单位:字节)");
		DETAIL_CAPTION_MAP.put(DETAIL_PERF_COUNT, "性能数据数量");
		DETAIL_CAPTION_MAP.put(DETAIL_ALARM_COUNT, "告警数据数量");

		// The maps must exist before the setters run, since both setters start by clearing them.
		this.timeMap = new TreeMap<Integer, Long>();
		this.detailMap = new TreeMap<Integer, String>();
		setProcessTime(processTime);
		setProcessDetail(processDetail);
	}

	/**
	 * Returns the live map, not a copy: a caller's changes alter this object's durations and
	 * serialization.
	 */
	public Map<Integer, Long> getTimeMap() {
		return timeMap;
	}

	/**
	 * Replaces the backing map outright; a map that is not sorted makes the string form and
	 * toString follow that map's iteration order.
	 */
	public void setTimeMap(Map<Integer, Long> timeMap) {
		this.timeMap = timeMap;
	}

	/**
	 * An absent checkpoint reads as VALUE_NULL_TIME (0), so the duration methods test
	 * existProcessTime first rather than relying on this value.
	 */
	public long getProcessTime(int type) {
		Long time = timeMap.get(type);
		return time != null ? time : VALUE_NULL_TIME;
	}
	
	/**
	 * 返回此对象当前各个点的时间数据的统一字串.
	 * <p>
	 * 转换拼接成的字串描述格式形如：0-timeStr1-1-timeStr2-2-timeStr3-...。
	 * <p>
	 * 注：因为避免产生特殊字符，不拼接成JSON格式的字串
	 */
	public String getProcessTime() {
		// Joins entries as id, SEPARATOR, value, with SEPARATOR between pairs: for example
		// {33=100, 61=200} gives "33-100-61-200", and an empty map gives an empty string, which
		// setProcessTime reads back as no checkpoints.
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (Iterator<Integer> iter = timeMap.keySet().iterator(); iter.hasNext();) {
			int timeType = iter.next();
			if (first) {
				first = false;
			} else {
				buf.append(SEPARATOR);
			}
			buf.append(timeType).append(SEPARATOR).append(timeMap.get(timeType));
		}
		return buf.toString();
	}

	public void setProcessTime(String processTime) {
		// Clearing first means a null, empty or rejected string leaves the object with no
		// checkpoints rather than mixing old and new values.
		timeMap.clear();
		if (processTime == null || processTime.length() <= 0) {
			return;
		}

		String[] temp = processTime.split(SEPARATOR);
		// Tokens must pair up as id and value; for example "33-100-61" splits into three tokens
		// and is rejected whole, and because String.split drops trailing empty tokens, a trailing
		// separator also gives an odd count here.
		if (temp.length % 2 != 0) {
			return;
		}

		for (int i = 0; i < temp.length; i += 2) {
			// Any non-numeric token makes parseLong or parseInt throw NumberFormatException, and
			// the pairs parsed so far stay in the map; this includes the empty token produced
			// where a value starts with the separator character.
			long time = Long.parseLong(temp[i + 1]);
			// Zero times are dropped, so a checkpoint stored as 0 through addProcessTime does not
			// survive a round trip through the string form, for example in clone.
			if(time!=0){
				timeMap.put(Integer.parseInt(temp[i]), Long.parseLong(temp[i + 1]));
			}
		}
	}

	public boolean existProcessTime(int type) {
		return timeMap.containsKey(type);
	}

	/**
	 * Overwrites any earlier time for the same checkpoint.
	 */
	public void addProcessTime(int type, long time) {
		timeMap.put(type, time);
	}

	/**
	 * Returns the removed time, or 0 when the checkpoint was absent.
	 */
	public long removeProcessTime(int type) {
		Long time = timeMap.remove(type);
		return time != null ? time : VALUE_NULL_TIME;
	}

	public Map<Integer, String> getDetailMap() {
		return detailMap;
	}

	public void setProcessDetailMap(Map<Integer, String> detailMap) {
		this.detailMap = detailMap;
	}

	/**
	 * Overwrites any earlier value for the same id; a value containing SEPARATOR splits into extra
	 * tokens when the string form is parsed again.
	 */
	public void addProcessDetail(int id, String value) {
		detailMap.put(id, value);
	}

	public String removeProcessDetail(int id) {
		return detailMap.remove(id);
	}

	public String getProcessDetail(int id) {
		return detailMap.get(id);
	}

	/**
	 * 返回此对象当前各项明细数据的统一字串.
	 * <p>
	 * 转换拼接成的字串描述格式形如：0-detail1-1-detail2-2-detail3-...。
	 * <p>
	 * 注：因为避免产生特殊字符，不拼接成JSON格式的字串
	 */
	public String getProcessDetail() {

		// Uses the same encoding as getProcessTime(): for example {0=22.0, 2=34567} gives
		// "0-22.0-2-34567", with values appended unescaped.
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (Iterator<Integer> iter = detailMap.keySet().iterator(); iter.hasNext();) {
			int detailId = iter.next();
			if (first) {
				first = false;
			} else {
				buf.append(SEPARATOR);
			}
			buf.append(detailId).append(SEPARATOR).append(detailMap.get(detailId));
		}
		return buf.toString();
	}

	/**
	 * 从字串中设置明细数据.
	 * 
	 * @param processDetail
	 *            字串描述格式形如：0-detail1-1-detail2-2-detail3-...。
	 */
	public void setProcessDetail(String processDetail) {
		detailMap.clear();
		if (processDetail == null || processDetail.length() <= 0) {
			return;
		}

		String[] temp = processDetail.split(SEPARATOR);
		// For example "0-a-b-1-x", where one value holds the separator, yields five tokens and is
		// rejected whole.
		if (temp.length % 2 != 0) {
			return;
		}

		for (int i = 0; i < temp.length; i += 2) {
			// Skips pairs with an empty value: for example "0--1-x" splits into [0, "", 1, x] and
			// keeps only 1=x.
			if (temp[i+1]==null||temp[i+1].length()<=0) {
				continue;
			}
			detailMap.put(Integer.parseInt(temp[i]), temp[i + 1]);
		}
	}

	/**
	 * 计算采集时长：时段--采集
	 * <p>
	 * (TIME_AGENT_COLLECT_END - TIME_AGENT_COLLECT_BEGIN)
	 * 
	 * @return 采集时长
	 */
	public long getCollectDuration() {
		// Needs both ends: begin 1000 and end 1500 give 500, while a missing end gives 0 instead
		// of a meaningless difference.
		long duration = 0;
		if (existProcessTime(TIME_AGENT_COLLECT_BEGIN) && existProcessTime(TIME_AGENT_COLLECT_END)) {
			duration = getProcessTime(TIME_AGENT_COLLECT_END) - getProcessTime(TIME_AGENT_COLLECT_BEGIN);
		}
		return duration;
	}

	/**
	 * 计算传输时长：时段--传输
	 * <p>
	 * (TIME_AGENT_SEND_HESSIAN - TIME_AGENT_COLLECT_END) + Gateway发送时间 - TIME_GATEWAY_RECEIVE_HESSIAN
	 * + Recv发送或保存时间 - TIME_RECV_RECEIVE_HESSIAN
	 * 
	 * @return 传输时长
	 */
	public long getTransmitDuration() {
		// Sums only the time spent inside each node (agent, gateway, receiver); the gap between
		// one node's send and the next node's receive is not added. For example, collect end 1500,
		// agent send 1600, gateway receive 1700 and FTP send 1900 give 100 + 200 = 300.
		long duration = 0;
		// Agent采集结束 => Agent发送
		if (existProcessTime(TIME_AGENT_COLLECT_END) && existProcessTime(TIME_AGENT_SEND_HESSIAN)) {
			duration += (getProcessTime(TIME_AGENT_SEND_HESSIAN) - getProcessTime(TIME_AGENT_COLLECT_END));
		}
		// Gateway发送：Hessian协议直传 or FTP文件
		if (existProcessTime(TIME_GATEWAY_RECEIVE_HESSIAN)) {
			// The Hessian send time takes precedence; the FTP time is used only when no Hessian
			// send was recorded.
			if (existProcessTime(TIME_GATEWAY_SEND_HESSIAN)) {
				duration += (getProcessTime(TIME_GATEWAY_SEND_HESSIAN) - getProcessTime(TIME_GATEWAY_RECEIVE_HESSIAN));
			} else if (existProcessTime(TIME_GATEWAY_SEND_FTP)) {
				duration += (getProcessTime(TIME_GATEWAY_SEND_FTP) - getProcessTime(TIME_GATEWAY_RECEIVE_HESSIAN));
			}
		}
		// Recv发送：Hessian协议直传 or 保存为文件
		if (existProcessTime(TIME_RECV_RECEIVE_HESSIAN)) {
			// Likewise, the Hessian forward time is preferred over the save-to-file time.
			if (existProcessTime(TIME_RECV_SEND_HESSIAN)) {
				duration += (getProcessTime(TIME_RECV_SEND_HESSIAN) - getProcessTime(TIME_RECV_RECEIVE_HESSIAN));
			} else if (existProcessTime(TIME_RECV_SAVE_AS_FILE)) {
				duration += (getProcessTime(TIME_RECV_SAVE_AS_FILE) - getProcessTime(TIME_RECV_RECEIVE_HESSIAN));
			}
		}
		return duration;
	}

	/**
	 * 计算数据处理时长：时段--数据清洗/规范化/入库/对接
	 * <p>
	 * TIME_FM_END - 最早存在的起始时间点（依次为TIME_SYSMGR_RECEIVE_HESSIAN、TIME_STORE_TO_FILE、
	 * TIME_DATA_PROCESS_BEGIN、TIME_PM_BEGIN、TIME_CHECKER_BEGIN、TIME_FM_BEGIN）
	 * 
	 * @return 数据处理时长
	 */
	public long getDataProcessDuration() {
		// 告警处理未结束时不计算
		if (!existProcessTime(TIME_FM_END)) {
			// Without an alarm-processing end there is no end point, so the result is 0.
			return 0;
		}
		// Start points are tried in this fixed order and the first one present wins, whichever
		// holds the smallest time. In main only 33 and 61 exist, so the result is 92300001000 -
		// 92300000000 = 1000.
		if (existProcessTime(TIME_SYSMGR_RECEIVE_HESSIAN)) {
			return (getProcessTime(TIME_FM_END) - getProcessTime(TIME_SYSMGR_RECEIVE_HESSIAN));
		} else if (existProcessTime(TIME_STORE_TO_FILE)) {
			return (getProcessTime(TIME_FM_END) - getProcessTime(TIME_STORE_TO_FILE));
		} else if (existProcessTime(TIME_DATA_PROCESS_BEGIN)) {
			return (getProcessTime(TIME_FM_END) - getProcessTime(TIME_DATA_PROCESS_BEGIN));
		} else if (existProcessTime(TIME_PM_BEGIN)) {
			return (getProcessTime(TIME_FM_END) - getProcessTime(TIME_PM_BEGIN));
		} else if (existProcessTime(TIME_CHECKER_BEGIN)) {
			return (getProcessTime(TIME_FM_END) - getProcessTime(TIME_CHECKER_BEGIN));
		} else if (existProcessTime(TIME_FM_BEGIN)) {
			return (getProcessTime(TIME_FM_END) - getProcessTime(TIME_FM_BEGIN));
		} else {
			return 0;
		}
	}

	/**
	 * 时长[总时长]=[采集]+[传输]+[数据处理]
	 */
	public long getTotalDuration() {
		// Each part is 0 when its checkpoints are missing, so the total counts only the stages
		// actually recorded.
		return this.getCollectDuration() + this.getTransmitDuration() + this.getDataProcessDuration();
	}

	/**
	 * 在已有的表示各节点处理时间的字串后面追加指定的节点时间.
	 * 
	 * @param processTime
	 *            已有的表示各节点处理时间的字串，字串描述格式形如：0-timeStr1-1-timeStr2-2-timeStr3-...。
	 * @param type
	 *            新追加的节点时间的类型
	 * @param time
	 *            新追加的节点时间值，若为0，则不追加，直接返回原字串
	 * @return 追加指定节点时间后的最新字串（老字串-新追加类型-新追加时间）
	 */
	public static String appendProcessTime(String processTime, int type, long time) {
		// Matches setProcessTime, which ignores zero times anyway.
		if (time == 0) {
			return processTime;
		}
		if (processTime == null || processTime.length() == 0) {
			return type + SEPARATOR + time;
		} else {
			// Duplicate types are not checked; when the string is parsed, the later pair replaces
			// the earlier one in the TreeMap.
			return processTime + SEPARATOR + type + SEPARATOR + time;
		}
	}

	public static String getTimeCaption(int timeType) {
		// Ids without a caption, meaning any number outside the listed constants, fall back to the
		// fixed unknown label.
		if (TIME_CAPTION_MAP.containsKey(timeType)) {
			return TIME_CAPTION_MAP.get(timeType);
		} else {
			return "未知时间";
		}
	}

	public static int getTimeDurationType(int timeType) {
		// Classifies by range: ids 0 and 1 are collection, every other id below 30 (including 2
		// and the gateway and receiver ids 10 to 22) is transmission, and 30 and above is data
		// processing.
		if (timeType == TIME_AGENT_COLLECT_BEGIN || timeType == TIME_AGENT_COLLECT_END) {
			return DURATION_TYPE_COLLECT;
		} else if (timeType < TIME_SYSMGR_RECEIVE_HESSIAN) {
			return DURATION_TYPE_TRANSMIT;
		} else {
			return DURATION_TYPE_DATA_PROCESS;
		}
	}

	public static String getDetailCaption(int detailId) {
		// Uses the same fallback rule as getTimeCaption, for detail ids.
		if (DETAIL_CAPTION_MAP.containsKey(detailId)) {
			return DETAIL_CAPTION_MAP.get(detailId);
		} else {
			return "未知明细";
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[处理时间点]").append("\n");
		for (Iterator<Integer> iter = timeMap.keySet().iterator(); iter.hasNext();) {
			int timeType = iter.next();
			// A new SimpleDateFormat per entry, built from the shared pattern, avoids using the
			// static sdf, whose formatting state is mutable. Each time is shown formatted in the
			// default time zone and also as its raw millisecond value.
			buf.append(getTimeCaption(timeType)).append(" : ")
					.append(new SimpleDateFormat(sdf.toPattern()).format(new Date(timeMap.get(timeType)))).append(" (").append(timeMap.get(timeType)).append(")")
					.append("\n");
		}
		buf.append("[处理明细]").append("\n");
		for (Iterator<Integer> iter = detailMap.keySet().iterator(); iter.hasNext();) {
			int detailId = iter.next();
			buf.append(getDetailCaption(detailId)).append(" : ").append(detailMap.get(detailId)).append("\n");
		}
		// The duration lines are labelled milliseconds because the stored values are epoch
		// milliseconds, so their differences are too.
		buf.append("[采集时长（毫秒）] : ").append(getCollectDuration()).append("\n");
		buf.append("[传输时长（毫秒）] : ").append(getTransmitDuration()).append("\n");
		buf.append("[数据处理时长（毫秒）] : ").append(getDataProcessDuration()).append("\n");
		return buf.toString();
	}
	
	@Override
	public ProcessDuration clone(){
		// Copies through the string form instead of super.clone, so the copy gets fresh TreeMaps
		// independent of this object. Entries the parsers drop (zero times, empty details) are
		// lost in the copy.
		return new ProcessDuration(this.getProcessTime(), this.getProcessDetail());
	}

	public static void main(String args[]) {
		// Demonstrates a data-processing duration from only checkpoints 33 and 61. The detail
		// string splits into six tokens, giving {0=22.0, 1=22.3, 2=34567}.
		ProcessDuration pd = new ProcessDuration("33-92300000000-61-92300001000", "0-22.0-1-22.3-2-34567");
		System.out.println(pd.getTimeMap());
		// An absent checkpoint prints null from the raw map but 0 through getProcessTime on the
		// next line.
		System.out.println(pd.getTimeMap().get(TIME_STORE_TO_FILE));
		System.out.println(pd.getProcessTime(TIME_STORE_TO_FILE));
		System.out.println(pd.getDataProcessDuration());
	}

}
