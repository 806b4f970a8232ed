/*
 * Parses process listings returned by a remote ps-style script and stores them as performance
 * snapshots, one all-process table per host plus one summary per configured application process.
 * init loads the host_proc objects grouped by host, then registers two listeners: one on TOPIC
 * that parses incoming packets, and one on "cm" that reloads the grouping when relevant
 * configuration objects change. parseEvent reads the DATE, HOSTID and PLATFORM header lines, picks
 * a platform parser, converts CPU time to seconds and stores the table, a process count and the
 * per-application sums. getScript builds the script that is sent out, one line per order item, and
 * the setters must inject their collaborators before init runs.
 */
package com.ralsarex.toptea.sysmgr.opt.base.deploy;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptDeployer;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.ccm.CcmAnalyzer;
import com.ralsarex.toptea.sysmgr.ccm.RawDataInfo;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeSort;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.opt.base.SystemUtil;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.sysmgr.util.Line;
import com.ralsarex.toptea.sysmgr.util.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * ps命令脚本部署。
 */
public final class PSDeployer extends RemoteScriptDeployer {
	/**
	 * Used both as the listener topic in init and as the value of getTopic, so packets from
	 * scripts built here reach parseEvent.
	 */
	public static final String TOPIC = PSDeployer.class.getName();

	/**
	 * The parsers fill each row by index in this order (2 is CPU time, 8 memory, 10 command), and
	 * updateAppProc finds columns by these names through indexOfHead, so a metric is summed only
	 * when its metadata name equals one of them.
	 */
	private static final String[] PS_HEAD = new String[] { "pid", "ppid",
			"time", "state", "tty", "user", "stime", "etime", "mem", "cpu",
			"command" };

	private TopicEventCenter eventCenter = null;// 事件中心

	private ConfigManager cm = null;// 配置管理

	private PerformanceManager pm = null;// 性能管理

	private CcmAnalyzer ccmAnalyzer = null; // 调控服务相关性分析

	private ConfigTreeSort configTreeSort = null;// 配置树排序算法

	/**
	 * Maps a host id to the host_proc objects on that host; loadProcInfo replaces the whole map
	 * rather than editing it, and updateAppProc reads it.
	 */
	private Map<String, List<MoInfo>> hostId2AppProcsMap = Collections
			.synchronizedMap(new HashMap<String, List<MoInfo>>());

	/**
	 * Last loaded host_proc list, used by the removeMo check and a debug message.
	 */
	private MoInfo[] apps = new MoInfo[0];

	private Category logger = Category.getInstance(getClass());

	/**
	 * 初始化
	 * 
	 */
	public void init() {
		// Fills the map before either listener is registered, so the first packet already finds
		// the host groupings.
		this.loadProcInfo();
		// 注册事件监听器
		Listener listener = new Listener() {
			public String getId() {
				return this.toString();
			}

			public void onEvent(java.util.EventObject event) {
				try {
					parseEvent(event);
				} catch (RuntimeException ex) {
					logger.warn("PS解析失败", ex);
					throw ex;
				}
			}

			public boolean accepts(java.util.EventObject event) {
				return true;
			}
		}; // new Listener

		this.eventCenter.addListener(TOPIC, listener);

		Listener cmListener = new Listener() {
			public String getId() {
				return this.toString();
			}

			public void onEvent(java.util.EventObject event) {
				Map map = ((MapEvent) event).getMap();
				Object eventType = map.get("type");
				// A created or updated object whose type derives from host_proc or ResourceGroup
				// triggers a full reload; each matching check reloads on its own.
				if ("updateMo".equals(eventType) || "createMo".equals(eventType)) {
					MoInfo mo = (MoInfo) map.get("newMo");
					if (cm.isBaseType("host_proc", mo.getType().getType())) {// 拥有host_proc的对象有更新，需要重新加载进程数据
						loadProcInfo();
					}
					if (cm.isBaseType("ResourceGroup", mo.getType().getType())) {// 资源组有更新，需要重新加载进程数据
						loadProcInfo();
					}
				} else if ("removeMo".equals(eventType)) {
					// A removal reloads only when one of the removed ids is a loaded host_proc,
					// and returns after the first match because one reload covers every id.
					String moIds[] = (String[]) map.get("moId");
					for (int i = 0; i < moIds.length; i++) {
						for (int j = 0; j < apps.length; j++) {
							if (apps[j].getId().equals(moIds[i])) {
								loadProcInfo();
								return;
							}
						}
					}
				}
			}

			public boolean accepts(java.util.EventObject event) {
				if (event instanceof MapEvent) {
					return true;
				} else {
					return false;
				}
			}
		};

		this.eventCenter.addListener("cm", cmListener);
	}

	/**
	 * 装载所有的host_proc类型的对象
	 */
	private synchronized void loadProcInfo() {
		// The new map is built in locals and swapped in at the end, so readers see either the old
		// or the new grouping, never a half-built one; synchronized keeps concurrent reloads from
		// interleaving.
		MoInfo[] _apps = this.cm.findMoByTypeExt("host_proc");
		Map<String, List<MoInfo>> _hostId2AppProcsMap = Collections
				.synchronizedMap(new HashMap<String, List<MoInfo>>());
		for (int i = 0; i < _apps.length; i++) {
			String appHostId = SystemUtil.getHostAttribute(_apps[i], "host");
			List appProcsList = null;
			// Example: three objects on hosts A, A and B end up as A to [p1, p2] and B to [p3].
			if (_hostId2AppProcsMap.containsKey(appHostId)) {
				appProcsList = _hostId2AppProcsMap.get(appHostId);
			} else {
				appProcsList = new ArrayList();
			}
			appProcsList.add(_apps[i]);
			_hostId2AppProcsMap.put(appHostId, appProcsList);
		}// End of for
		this.apps = _apps;
		this.hostId2AppProcsMap = _hostId2AppProcsMap;
	}

	/**
	 * 这里是PS命令执行业务的主要逻辑。 解析格式，入库/更新 性能信息。
	 * 
	 * @param event
	 *            事件对象
	 */
	private void parseEvent(java.util.EventObject event) {
		// Events that are not Packets are logged and dropped.
		if (!(event instanceof Packet)) {
			logger.warn("event is not Packet,is "
					+ event.getClass().getName());
			return;
		}
		long btime = 0;
		if (logger.isDebugEnabled()) {
			btime = System.currentTimeMillis();
		}
		Packet packet = (Packet) event;
		String hostId = packet.getHostId();

		// 取得脚本执行结果。
		String data = packet.getData();

		// 解析脚本返回数据，获得性能信息。
		Map info = this.getPerfInfo(hostId, data);
		if (info == null || info.size() == 0) {
			logger.error("Error while parsing proc perf,data is:\n" + data);
			return;
		}

		// A HOSTID header line in the data overrides the host id carried by the packet.
		if (info.containsKey("host_id")) {
			hostId = (String) info.get("host_id");
		}

		// 取得主机信息
		MoInfo host = this.cm.findMoById(hostId);
		if (host == null) {
			logger.error("host not found,id is " + hostId);
			return;
		}

		// 取得全部进程的Metadata名
		String platform = (String) info.get("platform");
		String procMetaDataType = "host_all_proc";
		// Windows hosts use the win_all_pro metadata; every other platform uses host_all_proc.
		if ("Windows".equals(platform)) {
			procMetaDataType = "win_all_pro";
		}

		// 取得主机上的全部进程信息。
		MoInfo[] moes = this.cm.findMoByOwnerMo(hostId, procMetaDataType);

		// 设置主机的所有进程信息。
		MoInfo proc = null;
		// The first all-process object owned by the host is reused; if none exists one is created
		// from the metadata, owned by the host, so later packets find it.
		if (moes.length == 0) {
			MetadataInfo type = this.cm.findMetadataByType(procMetaDataType);
			if (type == null) {
				logger.error("metadata " + procMetaDataType + " not found");
				return;
			}
			// 对所有进程也进行实体化处理
			proc = new MoInfo(type, host.getCaption() + "的所有进程", host);
			proc = this.cm.createMo(proc);
		} else {
			proc = moes[0];
		}
		/* 调整配置树结构 */
		this.configTreeSort.saveDragRule(host.getType().getType(),
				procMetaDataType);

		Date date = ((Date) info.get("date"));
		List lines = ((List) info.get("lines"));
		int lineNo = ((Integer) info.get("line_no")).intValue();

		// 将上述信息组装为Performance对象。
		Performance perf = this.getPerformance(proc.getId(), platform, date,
				lines, lineNo);

		// updateCPUTimes returns early on null, so it runs before the null check below.
		updateCPUTimes(perf);

		if (logger.isDebugEnabled()) {
			logger.debug("getPerformance used:"
					+ (System.currentTimeMillis() - btime));
			btime = System.currentTimeMillis();
		}
		// perf is null when the platform parser yields nothing, as the CYGWIN_NT branch does; then
		// no snapshot is stored.
		if (perf != null) {
			this.pm.updateSnap(perf);

			// 提交相关性分析
			RawDataInfo rawData = new RawDataInfo(packet.getSourceId());
			rawData.addPerformances(perf.getMoId(), perf.getNames());
			try {
				// The analyzer is looked up from the context on first use and cached; any
				// exception is only logged, so the stored snapshot stands.
				if (ccmAnalyzer == null) {
					ccmAnalyzer = (CcmAnalyzer) Context.getContext()
							.getAttribute("ccmAnalyzer");
				}
				if (ccmAnalyzer != null) {
					ccmAnalyzer.addCcmInfo(rawData);
				}
			} catch (Exception ex) {
				logger.error(ex);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("updateSnap used:"
						+ (System.currentTimeMillis() - btime));
				btime = System.currentTimeMillis();
			}

			// Stores the row count of the table on the host itself; example: 120 parsed rows give
			// all_proc_count "120".
			Performance perf2 = new Performance(hostId,
					new String[] { "all_proc_count" }, -1, perf.getTime(),
					new String[][] { { String.valueOf(perf.getTable().getRow()) } });
			this.pm.updateSnap(perf2);
			// 应用实例进程信息
			updateAppProc(host, proc, perf);
			if (logger.isDebugEnabled()) {
				logger.debug("updateAppProc used:"
						+ (System.currentTimeMillis() - btime));
				btime = System.currentTimeMillis();
			}
		}

	}

	/**
	 * Returns null when fewer than 4 non-blank lines arrive or the date fails to parse; otherwise
	 * the map holds lines, date, platform, line_no and, only when a HOSTID line is present,
	 * host_id.
	 */
	private Map getPerfInfo(String moId, String data) {
		Map returnValue = new HashMap(8);

		if (logger.isDebugEnabled()) {
			logger.debug("get data:\n" + data);
		}
		// 取数据放入List
		List lines = this.getLines(data);

		if (lines.size() < 4) {
			logger.error("data format error.\ndata:\n" + data);
			return null;
		}

		returnValue.put("lines", lines);

		// 数据检查
		int lineNo = 0;
		String line = (String) lines.get(lineNo);
		// Without a DATE= prefix lineNo stays 0 but the date is still read from character 5 of
		// this line, and a ParseException then returns null.
		if (!line.startsWith("DATE=")) {
			logger.error("line " + lineNo + " is not Date.\ndata:\n" + data);
		} else {
			lineNo++;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(line.substring(5));
			returnValue.put("date", date);
		} catch (ParseException ex) {
			logger.error("", ex);
			return null;
		}

		line = (String) lines.get(lineNo);
		if (!line.startsWith("HOSTID=")) {
			logger.debug("line " + lineNo + " is not hostId.\n");
		} else {
			// An empty HOSTID= value keeps the packet's id, which is still put under host_id.
			String hostId = line.substring(7);
			if (hostId != null && hostId.length() > 0) {
				moId = hostId;
			}
			returnValue.put("host_id", moId);
			lineNo++;
		}

		line = (String) lines.get(lineNo);
		if (!line.startsWith("PLATFORM=")) {
			logger.error("line " + lineNo + " is not Platform.\ndata:\n" + data);
		} else {
			lineNo++;
		}

		// The platform is read from character 9 of the current line whether or not the PLATFORM=
		// prefix matched.
		String platform = line.substring(9);
		returnValue.put("platform", platform);
		// Index of the first line after the recognized headers; example: with DATE, HOSTID and
		// PLATFORM all present it is 3.
		returnValue.put("line_no", Integer.valueOf(lineNo));
		return returnValue;
	}

	/**
	 * 刷新CPU Times
	 * 
	 * @param perf
	 */
	private void updateCPUTimes(Performance perf) {
		// Rewrites column 2 (CPU time) of every row as whole seconds; null or unparsable cells
		// become "0".
		if (perf == null) {
			return;
		}
		Table table = perf.getTable();
		int line = table.getRow();
		for (int i = 0; i < line; i++) {
			Object obj = table.getCell(i, 2);// CPU Times
			if (obj == null) {
				table.setCell(i, 2, "0");
			} else {
				String str = obj.toString();
				try {
					String timer = this.parseTimer(str);
					table.setCell(i, 2, timer);
				} catch (Exception ex) {
					if (logger.isDebugEnabled()) {
						logger.debug(ex.getMessage(), ex);
					}
					table.setCell(i, 2, "0");
				}
			}
		}
	}

	/**
	 * 转换CPU Times
	 * 
	 * @param str
	 * @return
	 */
	private String parseTimer(String str) {
		// 秒
		int s = str.lastIndexOf(":");
		if (s < 0) {
			// A value without colons is parsed only to reject non-numbers, which makes
			// updateCPUTimes write "0", and is returned unchanged as seconds.
			Integer.parseInt(str);
			return str;
		}
		int timer = Integer.parseInt(str.substring(s + 1));
		// 分
		int m = str.lastIndexOf(":", s - 1);
		if (m < 0) {
			// Minutes and seconds form; example: "12:30" gives 30 + 12 * 60 = 750.
			timer += Integer.parseInt(str.substring(0, s)) * 60;
			return String.valueOf(timer);
		}
		timer += Integer.parseInt(str.substring(m + 1, s)) * 60;
		// 时
		int h = str.lastIndexOf("-", m - 1);

		if (h < 0) {
			// Example: "01:02:03" gives 3 + 120 + 3600 = 3723.
			timer += Integer.parseInt(str.substring(0, m)) * 60 * 60;
			return String.valueOf(timer);
		}
		timer += Integer.parseInt(str.substring(h + 1, m)) * 60 * 60;
		// 天
		timer += Integer.parseInt(str.substring(0, h)) * 24 * 60 * 60;

		return String.valueOf(timer);
	}

	/**
	 * For each host_proc on this host, builds a filter from its command, resolved user name and
	 * ppid, sums the matching rows of the all-process table for each eligible metric, adds
	 * proc_count, and stores all results in one batch; hosts with no host_proc do nothing.
	 */
	private void updateAppProc(MoInfo host, MoInfo proc, Performance allProcPerf) {
		ArrayList appPerfs = new ArrayList(32);

		long btime = 0;
		long exprUsed = 0;
		if (logger.isDebugEnabled()) {
			btime = System.currentTimeMillis();
		}
		MoInfo[] procs = null;
		List procsList = (List) hostId2AppProcsMap.get(host.getId());
		if (procsList != null) {
			procs = new MoInfo[procsList.size()];
			procsList.toArray(procs);

			MetadataInfo allProcMeta = proc.getType();

			Table perfTable = allProcPerf.getTable();
			Properties prop = new Properties();
			for (int i = 0; i < procs.length; i++) {
				// Cleared per object so filter values from the previous process do not carry over.
				prop.clear();

				String command = procs[i].getAttribute("command");
				if (command != null && command.length() > 0) {
					prop.setProperty("command", command);
				}

				String userId = procs[i].getAttribute("user");
				if (userId != null && userId.length() > 0) {
					MoInfo user = cm.findMoById(userId);
					if (user == null) {
						logger.error(procs[i].getCaption() + ": 找不到用户ID:"
								+ userId);
						// An object whose user id cannot be resolved, or whose user has no name,
						// is skipped and gets no snapshot.
						continue;
					} else {
						String name = user.getAttribute("name");
						if (name == null) {
							logger.error(procs[i].getCaption() + ": 无效的用户:"
									+ user.getCaption());
							continue;
						}
					}
					prop.setProperty("user", user.getAttribute("name"));
				}
				String ppid = procs[i].getAttribute("ppid");
				if (ppid != null && ppid.length() > 0) {
					prop.setProperty("ppid", ppid);
				}

				long exprbtime = 0;
				if (logger.isDebugEnabled()) {
					exprbtime = System.currentTimeMillis();
				}
				/*
				 * 根据进程信息匹配指定所组成的过滤器，遍历所有进程,
				 * 将同时满足进程的指定项(如PID、父PID、用户、command等)的所有信息集合返回
				 * */
				Line[] perfLines = perfTable.getLinesByExpression(prop);
				if (logger.isDebugEnabled()) {
					exprUsed += (System.currentTimeMillis() - exprbtime);
				}
				List procPerfMetas = procs[i].getType().getPerformances();
				List perfNameList = new ArrayList();
				List perfValueList = new ArrayList();
				for (int j = 0; j < procPerfMetas.size(); j++) {
					PerformanceMetadata perfMeta = (PerformanceMetadata) procPerfMetas
							.get(j);
					// Only metrics whose store type is neither 0 nor 2 in both the process
					// metadata and the all-process metadata, and that exist as a table column, are
					// summed.
					if (perfMeta.getStoreType() == 0
							|| perfMeta.getStoreType() == 2) {
						continue;
					}
					String perfId = perfMeta.getName();
					PerformanceMetadata allProcPerfMeta = allProcMeta
							.getPerformance(perfId);
					if (allProcPerfMeta == null
							|| allProcPerfMeta.getStoreType() == 0
							|| allProcPerfMeta.getStoreType() == 2) {
						continue;
					}
					int perfIndex = perfTable.indexOfHead(perfId);
					if (perfIndex == -1) {
						continue;
					}
					double perfValue = 0.0;
					boolean atLeastLineCorrect = false;
					// Example: two matching rows with mem "100" and "250" give "350.0";
					// non-numeric or missing cells are skipped, and the metric is emitted only if
					// at least one cell parsed.
					for (int k = 0; k < perfLines.length; k++) {
						try {
							perfValue += Double
									.parseDouble((String) perfLines[k]
											.get(perfIndex));
							atLeastLineCorrect = true;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					}
					if (atLeastLineCorrect) {
						perfNameList.add(perfId);
						perfValueList.add(String.valueOf(perfValue));
						if (logger.isDebugEnabled()) {
							logger.debug("perfId:" + perfId + ",perfValue:"
									+ perfValue);
						}
					}
				}// end of for j
				int procount = -1;
				// 由于可能会根据command和user的不同，使得同一个进程(相同含义、对应着相同的cm)可能存在对应多个运行进程
				procount = perfLines.length;
				perfNameList.add("proc_count");
				perfValueList.add(String.valueOf(procount));
				// 将当前对象对应的各进程的指标情况构造成一Performance对象
				Performance procPerf = new Performance();
				// The snapshot is keyed by the object's dot id and takes the time of the
				// all-process table.
				procPerf.setMoId(procs[i].getDotId());
				procPerf.setNames((String[]) perfNameList
						.toArray(new String[perfNameList.size()]));
				procPerf.setTime(allProcPerf.getTime());
				// A single row of values aligned with the names list.
				String[][] valueArray = new String[1][perfValueList
						.size()];
				for (int m = 0; m < perfValueList.size(); m++) {
					valueArray[0][m] = (String) perfValueList.get(m);
				}
				procPerf.setValues(valueArray);
				appPerfs.add(procPerf);// 遍历中所有当前对象的对应的当前各进程的指标值，构造成一Performance并保存到pm对应的snap中以供进一步发送到相关采集指标表中持久化操作

			} // end of for i
			if (logger.isDebugEnabled()) {
				logger.debug("getLinesByExpression used:" + exprUsed
						+ " apps.length=" + apps.length);
				logger.debug("updateAppProc.compute used:"
						+ (System.currentTimeMillis() - btime));
				btime = System.currentTimeMillis();
			}
			// All application snapshots for this host go to the manager in one call.
			this.pm.updateSnap((Performance[]) appPerfs
					.toArray(new Performance[appPerfs.size()]));
			if (logger.isDebugEnabled()) {
				logger.debug("updateAppProc.updateSnap used:"
						+ (System.currentTimeMillis() - btime));
				btime = System.currentTimeMillis();
			}
		} else {
			return;
		}

	}

	/*
	 * 调用该私有方法，根据平台的不同，来调用特定的解析方法，并将解析结果更新至新获取的对象的Performance中
	 */
	private Performance getPerformance(String moId, String platform,
			Date date, List lines, int lineNo) {
		// AIX and Windows output is split on "|", SunOS, OSF1 and Linux on spaces (the first two
		// with a two-token start time), CYGWIN_NT prefixes have their own parser, and any other
		// platform goes to the fixed-position parser.
		if (platform.equals("AIX"))
			return getPerformanceByToken(moId, date, lines, lineNo, "|", false);
		else if (platform.equals("SunOS") || platform.equals("OSF1"))
			return getPerformanceByToken(moId, date, lines, lineNo, " ", true);
		else if (platform.equals("Linux")) {
			return getPerformanceByToken(moId, date, lines, lineNo, " ", false);
		} else if (platform.equals("Windows")) {
			return getPerformanceByToken(moId, date, lines, lineNo, "|", false);
		} else if (platform.startsWith("CYGWIN_NT")) {
			return this.getPerformanceByCygwin_nt(moId, date, lines);
		}
		return getPerformanceByHP(moId, date, lines, lineNo);
	}

	/**
	 * 更新Cygwin的进程数据
	 * 
	 * @param moId
	 * @param date
	 * @param lines
	 * @return
	 */
	private Performance getPerformanceByCygwin_nt(String moId, Date date,
			List lines) {
		// TODO 更新Cygwin的进程数据
		return null;
	}

	/*
	 * 该方法将HP等其他平台下的脚本执行返回的信息，经过逐行逐项解析，将结果记到表格中去，并与日期及像相关的实例编号都构造在一个Performance对象并返回
	 */
	private Performance getPerformanceByHP(String moId, Date date, List lines,
			int begin) {
		// The first line after the headers holds a page size; if it is not numeric pagesize stays
		// 0 and sizes are not scaled.
		Table table = new Table(PS_HEAD, 0);
		int pagesize = 0;
		try {
			pagesize = Integer.parseInt((String) lines.get(begin));
		} catch (NumberFormatException e) {
		}
		if (logger.isDebugEnabled()) {
			if (pagesize != 0) {
				logger.debug("pagesize=" + pagesize);
			} else {
				logger.debug("pagesize:" + lines.get(begin));
			}
		}
		// Skips the page size line and the line after it.
		begin += 2;
		for (int i = begin; i < lines.size(); i++) {// 逐特指标值解析
			String line = (String) lines.get(i);
			StringTokenizer token = new StringTokenizer(line.trim(), " ");
			int infoSize = 0;
			String[] procInfo = new String[PS_HEAD.length];
			while (token.hasMoreTokens()) {
				// Cases are token positions, not column indexes: 1 state, 2 user, 3 pid, 4 ppid, 9
				// size, 11 start time, 12 tty, 13 time, 14 onward the command; other tokens are
				// discarded and columns with no case stay null.
				switch (infoSize) {
				case 3: {// PID
					procInfo[0] = token.nextToken().trim();
					break;
				}
				case 4: { // PPID
					procInfo[1] = token.nextToken().trim();
					break;
				}
				case 2: { // USER
					procInfo[5] = token.nextToken().trim();
					break;
				}
				case 9: { // SIZE-->MEM
					procInfo[8] = token.nextToken().trim();
					if (pagesize != 0) {
						try {
							// Widened to long before multiplying so large sizes do not overflow an
							// int; example: 200 pages times 4096 gives 819200.
							long b_value = ((long) Integer
									.parseInt(procInfo[8])) * pagesize;
							procInfo[8] = String.valueOf(b_value);
						} catch (NumberFormatException e) {

						}
					}
					break;
				}
				case 1: { // STAT-->STATE
					procInfo[3] = token.nextToken().trim();
					break;
				}
				case 11: {// STIME
					String tmp = token.nextToken().trim();
					// A 4-character value or one starting with an uppercase letter takes the next
					// token too, yet counts as one position, so tty, time and command keep their
					// positions.
					if (tmp.length() == 4
							|| (tmp.charAt(0) >= 'A' && tmp.charAt(0) <= 'Z')) {
						tmp += " " + token.nextToken().trim();
					}
					procInfo[6] = tmp; // STIME
					break;
				}
				case 12: { // TTY
					procInfo[4] = token.nextToken().trim();
					break;
				}
				case 13: { // TIME
					procInfo[2] = token.nextToken().trim(); // TIME
					break;
				}
				case 14: {// CMD
					// Switching the delimiter to newline returns the rest of the line, since
					// getLines already removed line breaks.
					procInfo[10] = token.nextToken("\n").trim();// CMD，取该行剩余部分
					break;
				}
				default: {
					// 舍弃其他列
					token.nextToken();
					break;
				}
				} // End of switch
				infoSize++;
			}// End of while
			table.addLine(procInfo);
		}// End of For loop
		return new Performance(moId, table, date.getTime());
	}

	/*
	 * 该方法将平台/情景为SunOS、OSF1、Linux、Windows、AIX平台下的脚本执行返回的信息，解析后放入表格
	 */
	private Performance getPerformanceByToken(String moId, Date date,
			List lines, int begin, String delim, boolean standardSTIME) {

		Table table = new Table(PS_HEAD, 0);
		// Skips the one line at the header end index before reading rows.
		begin++;
		for (int i = begin; i < lines.size(); i++) {
			StringTokenizer token = new StringTokenizer((String) lines.get(i),
					delim);
			int infoSize = 0;
			String[] procInfo = new String[PS_HEAD.length];
			while (token.hasMoreTokens()) {
				if (infoSize < 10) {// PID、PPID、时间、状态、终端、用户、开始时间、运行时间、内存、CPU
					// Tokens 0 to 9 fill the PS_HEAD columns directly.
					procInfo[infoSize] = token.nextToken().trim();
					// A "<", "N" or "+" in the tty position belongs to the state, so it is
					// appended there and the next token is read as tty; example: "S", "<", "pts/0"
					// give state "S <" and tty "pts/0".
					if (infoSize == 4
							&& (procInfo[4].equals("<")
									|| procInfo[4].equals("N") || procInfo[4]
									.equals("+"))) {
						// 将STAT中附带的“<”、“N”或“+”排除掉
						procInfo[3] += " " + procInfo[4];
						procInfo[4] = token.nextToken().trim();
					}
					// With standardSTIME, a start time shorter than 6 characters joins the next
					// token; example: "Jan" and "15" give "Jan 15".
					if (infoSize == 6 && procInfo[6].length() < 6
							&& standardSTIME) {// STIME
						procInfo[6] += " " + token.nextToken().trim();
					}
					if (infoSize == 8) {// VSZ确认
						checkerVirtualMemory(procInfo);
					}
				} else {// infoSize == 10 command
					// The command keeps its inner delimiters: with a space delimiter "java" plus
					// the rest-of-line token " -Xmx1g x" gives "java -Xmx1g x".
					procInfo[10] = token.nextToken();
					if (token.hasMoreTokens()) {
						procInfo[10] += token.nextToken("\n");
					}
					procInfo[10] = procInfo[10].trim();
				}
				infoSize++;
			}// End of while
			table.addLine(procInfo);
		}// End of for loop

		return new Performance(moId, table, date.getTime());
	}

	/**
	 * 对虚拟内存进行判断并计算，得到最终结果
	 * 
	 * @param procInfo
	 */
	private void checkerVirtualMemory(String[] procInfo) {
		// Scans from the end: trailing B or b is skipped, and G, M or K multiply by 2^30, 2^20 or
		// 2^10; examples: "2M" gives 2097152, a bare "300" is taken as kilobytes and gives 307200,
		// and "512B" is cut to "512" without scaling.
		int p = procInfo[8].length() - 1;
		// A one-character value is left unchanged, as is any value ending in another character or
		// failing to parse.
		while (p > 0) {
			char c = procInfo[8].charAt(p);
			if (c == 'B' || c == 'b') {
				p--;
			} else if (c == 'G' || c == 'g') {
				try {
					procInfo[8] = String.valueOf(Long.parseLong(procInfo[8]
							.substring(0, p)) << 30);
				} catch (NumberFormatException e) {
				}
				break;
			} else if (c == 'M' || c == 'm') {
				try {
					procInfo[8] = String.valueOf(Long.parseLong(procInfo[8]
							.substring(0, p)) << 20);
				} catch (NumberFormatException e) {
				}
				break;
			} else if (c == 'K' || c == 'k') {
				try {
					procInfo[8] = String.valueOf(Long.parseLong(procInfo[8]
							.substring(0, p)) << 10);
				} catch (NumberFormatException e) {
				}
				break;
			} else {
				if (c >= '0' && c <= '9') {
					if (p != procInfo[8].length() - 1) {
						procInfo[8] = procInfo[8].substring(0, p + 1);
					} else {
						try {
							procInfo[8] = String
									.valueOf(Long.parseLong(procInfo[8]) << 10);
						} catch (NumberFormatException e) {
						}
					}
					break;
				} else {
					break;
				}
			}
		}
	}

	private List getLines(String data) {
		// Splits on CR and LF and drops whitespace-only lines, so every index used in getPerfInfo
		// and the parsers counts non-blank lines only.
		StringTokenizer st = new StringTokenizer(data, "\r\n");
		List list = new ArrayList();
		while (st.hasMoreTokens()) {
			String strTmp = st.nextToken();
			if (strTmp.trim().length() > 0) {
				list.add(strTmp);
			}
		}
		return list;
	}

	protected String getTopic(ServiceOrder order, Information serviceInfo) {
		return TOPIC;
	}

	/**
	 * Emits the script parameter text, then one line per order item; with an entry declaration
	 * each line is the function name, a space and the parameters in double quotes separated by
	 * commas, otherwise the line is empty.
	 */
	protected String getScript(ServiceOrder order, List items,
			Information serviceInfo) {
		FunctionDeclaration dec = null;
		if (serviceInfo.getParameter("entry") != null) {
			dec = new FunctionDeclaration(serviceInfo.getParameter("entry")
					.getValue());
		}
		StringBuffer buffer = new StringBuffer(256);
		buffer.append(serviceInfo.getParameter("script").getValue()).append(
				"\n");

		java.util.Iterator i = items.iterator();
		while (i.hasNext()) {
			ServiceOrder.Item item = (ServiceOrder.Item) i.next();

			if (dec != null) {
				buffer.append(dec.function);
				for (int j = 0; j < dec.formalParams.length; j++) {
					if (j == 0) {
						buffer.append(" ");
					} else {
						buffer.append(",");
					}
					String param = null;
					// A parameter in single quotes is a literal with the quotes stripped; any
					// other is looked up per item, and a null result becomes an empty quoted
					// string.
					if (dec.formalParams[j].startsWith("'")
							&& dec.formalParams[j].endsWith("'")) {
						param = dec.formalParams[j].substring(1,
								dec.formalParams[j].length() - 1);
					} else {
						param = getParameter(item, serviceInfo,
								dec.formalParams[j]);
					}
					if (param == null) {
						param = "";
					}
					buffer.append("\"").append(param).append("\"");
				}
			}
			buffer.append("\n");
		}

		return buffer.toString();
	}

	/**
	 * init uses the event center and the configuration manager, so these setters must run before
	 * it.
	 */
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	public void setPm(PerformanceManager pm) {
		this.pm = pm;
	}

	public void setConfigTreeSort(ConfigTreeSort configTreeSort) {
		this.configTreeSort = configTreeSort;
	}

}
