/*
 * Serves the web pages that list a host's process monitoring objects and show one of them with its
 * latest performance snapshot. For each process object, the host's collective process object is
 * found, first under "host_all_proc" and then under "win_all_pro". Its snapshot is fetched from
 * the performance manager and narrowed by the object's command and user attributes. The result is
 * formatted into rows in metadata column order, followed by one row of timestamps. showProcList
 * also registers a ProcListListener on the "performance" topic, which rebuilds the same rows as
 * new snapshots arrive. The collaborators cm, pm, eventCenter, securityManager and moDomain are
 * set through setters and must be set before any request is dispatched.
 */
package com.ralsarex.toptea.sysmgr.opt.base.action;

import com.ralsarex.toptea.auc.SecurityManager;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoDomain;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.model.BlockTableModelListener;
import com.ralsarex.toptea.sysmgr.opt.base.SystemUtil;
import com.ralsarex.toptea.sysmgr.pm.PerformanceEvent;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

public class ProcAction extends org.apache.struts.actions.DispatchAction {
	protected PerformanceManager pm;
	private static final Category logger = Category
			.getInstance(ProcAction.class);

	protected ConfigManager cm;

	private TopicEventCenter eventCenter;

	public ProcAction() {
		super();
	}

	public void setEventCenter(TopicEventCenter _eventCenter) {
		eventCenter = _eventCenter;
	}

	/**
	 * Shared by every request handled by this action, so getTimeString locks it while formatting.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * A time of 0 means no timestamp and yields an empty cell rather than the epoch date.
	 */
	private String getTimeString(long time) {
		if (time == 0)
			return "";
		Date date = new Date(time);
		synchronized (formatter) {
			return formatter.format(date);
		}
	}

	/**
	 * Returns the type name of the host's collective process object, or null when mo is null or
	 * the host has neither kind. Throws BaseException when mo is not "host_proc" or a subtype of
	 * it.
	 */
	protected String checkAllProcMetadataInfo(MoInfo mo) throws Exception {
		if (mo == null)
			return null;
		if (!"host_proc".equals(mo.getType().getType())
				&& !cm.isBaseType("host_proc", mo.getType().getType())) {
			throw new BaseException("not host processes.type="
					+ mo.getType().getType() + ".");
		}
		String hostId = SystemUtil.getHostAttribute(mo, "host");
		MoInfo[] proc = cm.findMoByOwnerMo(hostId, "host_all_proc");
		if (proc.length == 0) {

			proc = cm.findMoByOwnerMo(hostId, "win_all_pro");
			if (proc.length == 0) {
				return null;
			}
			return "win_all_pro";
		}

		return "host_all_proc";
	}

	/**
	 * Expects a non-null mo, because getType is called before any check. Only the first collective
	 * object found for the host is used, and null is returned when there is none or it has no
	 * snapshot.
	 */
	protected PerformanceInfo getPSSnap(MoInfo mo, String metadataType)
			throws Exception {
		if (!"host_proc".equals(mo.getType().getType())
				&& !cm.isBaseType("host_proc", mo.getType().getType())) {
			throw new BaseException("not host processes.type="
					+ mo.getType().getType() + ".");
		}
		String hostId = SystemUtil.getHostAttribute(mo, "host");
		MoInfo[] proc = cm.findMoByOwnerMo(hostId, metadataType);
		if (proc.length == 0) {
			return null;
		}

		PerformanceInfo perf = pm.fetchSnap(proc[0].getDotId());
		if (perf == null)
			return null;

		Properties prop = new Properties();
		// 可选条件
		String command = mo.getAttribute("command");
		if (command != null && !"".equals(command)) {
			prop.setProperty("command", command);
		}
		// The user attribute holds an object id, and the filter uses that object's "name"
		// attribute rather than the id itself.
		String userId = mo.getAttribute("user");
		if (userId != null && !"".equals(userId)) {
			MoInfo user = cm.findMoById(userId);
			prop.setProperty("user", user.getAttribute("name"));
		}

		// When neither command nor user is set, the properties stay empty and are still passed on.
		perf = perf.getSubPerformance(prop);
		return perf;
	}

	private SecurityManager securityManager;

	private MoDomain moDomain;

	public ActionForward showProcList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String path = RequestUtils.getStringParameter(request, "path", "");
		ConfigViewModel cvm = cm.getConfigViewModel();
		// The path parameter is a dot id and is turned into a node id before the tree lookup.
		ConfigTreeNode ctn = cvm.getNodeByPath(BeanUtil.getIdbyDotId(path));
		if (ctn == null)
			throw new BaseException("not get node by path(" + path + ")");
		int count = cvm.getChildCount(ctn);
		List lPerf = new ArrayList();
		List lMoes = new ArrayList();
		String allProcMetadata = null;
		for (int i = 0; i < count; i++) {
			Object obj = ((ConfigTreeNode) cvm.getChild(ctn, i)).getUserObject();
			if (obj instanceof MoInfo) {
				MoInfo mo = (MoInfo) obj;
				if (cm.isBaseType("host_proc", mo.getType().getType())) {
					// While the lookup yields null it is retried on the next process child. Once a
					// type is found, all later children reuse it without asking their own hosts.
					if (allProcMetadata == null) {
						allProcMetadata = checkAllProcMetadataInfo(mo);

					}
					if (allProcMetadata != null) {
						PerformanceInfo perf;
						// A failure for one object stores null, so lPerf and lMoes stay aligned by
						// index. The filter loop and the table loop both rely on that alignment.
						try {
							perf = getPSSnap(mo, allProcMetadata);
						} catch (Exception ex) {
							logger.error("getPSSnap", ex);
							perf = null;
						}
						lPerf.add(perf);
						lMoes.add(mo);
					}
				}
			}
		}
		// The two lists are walked in lockstep so that dropping an object without read right ('r'
		// not returning 1) also drops its snapshot.
		Iterator perfIter = lPerf.iterator();
		for (Iterator iter = lMoes.iterator(); iter.hasNext();) {
			MoInfo mo = (MoInfo) iter.next();
			perfIter.next();
			if (securityManager.check("被管对象域",
					moDomain.getPath(mo), 'r') != 1) {
				iter.remove();
				perfIter.remove();
			}
		}

		// meta is only used when some object remains, and that can only happen once
		// allProcMetadata has been set.
		MetadataInfo meta = cm.findMetadataByType(allProcMetadata);
		if (lMoes.size() > 0) {
			// addedHeads and addedHeadsType are parallel lists. Each type entry is [storeType,
			// precision] as strings, and the leading name column gets store type 0 and precision
			// 1.
			List addedHeads = new ArrayList();
			List addedHeadsType = new ArrayList();
			addedHeads.add("对象名称");
			List temp = new ArrayList();
			temp.add(new Byte((byte) 0).toString());
			temp.add(new Integer(1)
					.toString());
			addedHeadsType.add(temp);
			Map table = new LinkedHashMap();

			List perfs = meta.getPerformances();

			// names fixes the column order, which perfToList and emptyPerfToList must match so
			// that cells line up under the headers.
			String[] names = new String[perfs.size()];
			for (int i = 0; i < perfs.size(); i++) {
				PerformanceMetadata performanceMetadata = (PerformanceMetadata) perfs
						.get(i);
				names[i] = performanceMetadata.getName();
				addedHeads.add(performanceMetadata.getCaption());
				List tt = new ArrayList();
				tt.add(new Byte(performanceMetadata.getStoreType()).toString());
				tt.add(new Integer(performanceMetadata.getPrecision())
						.toString());
				addedHeadsType.add(tt);
			}

			for (int i = 0; i < lMoes.size(); i++) {
				MoInfo mo = (MoInfo) lMoes.get(i);
				String moId = mo.getDotId();
				List tableValue = null;

				PerformanceInfo orgperf = (PerformanceInfo) lPerf.get(i);
				Object[][] values = null;
				// The assignment inside the condition runs only for a non-null snapshot, so values
				// is set whenever perfToList is called.
				if (orgperf == null || (values = orgperf.getValues()).length <= 0) {
					tableValue = emptyPerfToList(names.length);
				} else {
					tableValue = perfToList(meta, orgperf, values);
				}
				// Keyed by dot id, and LinkedHashMap keeps the rows in tree order.
				table.put(moId, tableValue);
			}
			MoInfo[] moes = new MoInfo[lMoes.size()];
			lMoes.toArray(moes);
			String sessionId = request.getRequestedSessionId();

			String uri = request.getRequestURI();
			String queryString = request.getQueryString();
			// For example, "/p.do" plus "m=list" plus "S1" gives "/p.dom=listS1". A missing query
			// string is concatenated as "null".
			String listenerKey = uri + queryString + sessionId;

			ProcListListener listener = new ProcListListener(listenerKey, moes,
					allProcMetadata);
			// A new listener is added on every call. Its id is the key also handed to the page as
			// listenerId.
			eventCenter.addListener("performance", listener);
			request.setAttribute("tableHeader", addedHeads);
			request.setAttribute("tableHeaderType", addedHeadsType);
			request.setAttribute("listenerId", listenerKey);
			request.setAttribute("table", table);
		}
		return mapping.findForward("showProcList");
	}

	/**
	 * Remembers the objects shown on one page and pushes rebuilt rows for them as performance
	 * events arrive.
	 */
	public class ProcListListener extends BlockTableModelListener {
		private MoInfo[] filterInfos;
		private short hostAllProcMetaId;
		private MetadataInfo hostAllProcMeta;

		public ProcListListener(String listenerKey, MoInfo[] moes,
				String allProcMetadata) {
			super();
			this.setId(listenerKey);
			filterInfos = moes;
			// The id is kept separately so onEvent can compare it against each event object's type
			// id.
			hostAllProcMetaId = cm.findMetadataByType(allProcMetadata).getId();
			hostAllProcMeta = cm.findMetadataByType(allProcMetadata);
		}

		public void onEvent(EventObject event) {
			PerformanceEvent pEvent = (PerformanceEvent) event;
			PerformanceInfo[] perfInfo = pEvent.getInfo();
			for (int j = 0; j < perfInfo.length; j++) {
				PerformanceInfo perf = perfInfo[j];
				String moId = perf.getMoId();
				MoInfo mo = cm.findMoById(moId);
				// Only snapshots of the collective process object type are handled. Snapshots of
				// other types in the same event are skipped.
				if (mo.getType().getId() == hostAllProcMetaId) {
					Properties prop = new Properties();
					PerformanceInfo perfvalue = null;
					for (int i = 0; i < filterInfos.length; i++) {
						String hostId = SystemUtil.getHostAttribute(
								filterInfos[i], "host");
						// An object is refreshed when the event's object id begins with its host
						// id. One snapshot can therefore update every listed process on that host.
						if (moId.startsWith(hostId)) {
							// prop is reused across objects and is cleared so that one object's
							// command or user filter does not carry over to the next.
							prop.clear();
							String command = filterInfos[i]
									.getAttribute("command");
							if (command != null && !"".equals(command)) {
								prop.setProperty("command", command);
							}

							String userId = filterInfos[i].getAttribute("user");
							if (userId != null && !"".equals(userId)) {
								MoInfo user = cm.findMoById(userId);
								prop.setProperty("user", user
										.getAttribute("name"));
							}
							perfvalue = perf.getSubPerformance(prop);

							List tableValue = null;

							Object[][] values = null;
							if (perfvalue == null
									|| (values = perfvalue.getValues()).length <= 0) {
								tableValue = emptyPerfToList(hostAllProcMeta
										.getPerformances().size());
							} else {
								tableValue = perfToList(hostAllProcMeta,
										perfvalue, values);
							}

							// Uses the same dot-id key as the table map built in showProcList, so
							// the page can replace the matching row.
							setChangedTable(filterInfos[i].getDotId(),
									tableValue);
						}
					}
				}
			}
		}

		/**
		 * Accepts every PerformanceEvent; filtering by type happens in onEvent.
		 */
		public boolean accepts(EventObject event) {
			if ((event instanceof PerformanceEvent)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns two entries: one blank data row of count cells, then the same list object again
	 * serving as the blank timestamp row.
	 */
	private List emptyPerfToList(int count) {
		List lt = new ArrayList();
		String temp = "";
		List tableValue = new ArrayList();
		for (int j = 0; j < count; j++) {
			temp = "";
			lt.add(temp);
		}

		tableValue.add(lt);
		tableValue.add(lt);

		return tableValue;
	}

	private String[] getNames(MetadataInfo meta) {
		List perfs = meta.getPerformances();
		String[] result = new String[perfs.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((PerformanceMetadata) perfs.get(i)).getName();
		}
		return result;
	}

	/**
	 * pos maps each metadata column to its index in the snapshot, or -1 when absent. With names
	 * [cpu, mem] and snapshot names [mem, pid, cpu], pos is [2, 0]. Each value row becomes
	 * formatted strings in metadata order, and a final row holds each column's timestamp.
	 */
	private List perfToList(MetadataInfo meta, PerformanceInfo orgperf,
			Object[][] values) {
		String[] pfNames;
		String[] names = getNames(meta);
		List tableValue = new ArrayList();
		pfNames = orgperf.getNames();
		int[] pos = new int[names.length];
		if (pfNames.length > 0) {
			int m;
			for (m = 0; m < names.length; m++) {
				int n;
				for (n = 0; n < pfNames.length; n++) {
					if (names[m].equals(pfNames[n])) {
						pos[m] = n;
						break;
					}
				}
				// The inner loop ran to the end without a match, so the column has no snapshot
				// data.
				if (n >= pfNames.length)
					pos[m] = -1;
			}

			for (int p = 0; p < values.length; p++) {
				Object[] rValue = values[p];

				List rowValue = new ArrayList(names.length);

				for (int q = 0; q < pos.length; q++) {
					String v = "";
					if (pos[q] >= 0) {
						Object value = rValue[pos[q]];
						// Formatting is delegated to the column's own metadata, and a null result
						// becomes an empty cell.
						v = meta.getPerformance(names[q]).format(value);
						if (v == null)
							v = "";
					}
					rowValue.add(v);

				}
				tableValue.add(rowValue);
			}

			long[] times = orgperf.getTimes();
			List ltimes = new ArrayList();
			// Timestamps are per column and are looked up with the same pos mapping as the values.
			for (int l = 0; l < pos.length; l++) {
				if (pos[l] >= 0)
					ltimes.add(getTimeString(times[pos[l]]));
				else
					ltimes.add(new String(""));
			}
			tableValue.add(ltimes);
		} else {
			// A snapshot without column names is shown as a blank row, like a missing snapshot.
			tableValue = emptyPerfToList(names.length);
		}
		return tableValue;
	}

	/**
	 * The headings are always set, falling back to "host_all_proc" when the object's host has no
	 * collective process object. The object and its snapshot are added only after the read-right
	 * check passes.
	 */
	public ActionForward showProc(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String moId = request.getParameter("moId");
		String allProcMetadata = checkAllProcMetadataInfo(cm.findMoById(moId));
		if (allProcMetadata == null) {
			allProcMetadata = "host_all_proc";
		}
		MetadataInfo meta = cm.findMetadataByType(allProcMetadata);
		List l = meta.getPerformances();
		String[] captions = new String[l.size()];
		for (int i = 0; i < captions.length; i++) {
			PerformanceMetadata perf = (PerformanceMetadata) l.get(i);
			captions[i] = perf.getCaption();
		}
		request.setAttribute("heads", captions);
		if (moId != null && moId.length() > 0) {
			MoInfo thisMo = cm.findMoById(moId);
			// Unlike the list page, a missing read right here aborts the request with
			// BaseException instead of silently hiding the object.
			if (securityManager.check("被管对象域",
					moDomain.getPath(thisMo), 'r') != 1) {
				throw new BaseException("no read right on mo(" + moId + ")");
			}
			request.setAttribute("mo", thisMo);
			if (cm.isBaseType("host_proc", thisMo.getType().getType())) {
				String metadataType = checkAllProcMetadataInfo(thisMo);
				try {
					// Any failure, including a host without a collective object, is only logged,
					// and the page then renders without a "perf" attribute.
					PerformanceInfo perf = getPSSnap(thisMo, metadataType);
					request.setAttribute("perf", perf);
				} catch (Exception e) {
					logger.error("getPSSnap", e);
				}
			}
		}

		return mapping.findForward("showProc");
	}

	public void setPm(PerformanceManager pm) {
		this.pm = pm;
	}

	/**
	 * @param cm
	 *            ConfigManager
	 */
	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	/**
	 * @param moDomain
	 *            MoDomain
	 */
	public void setMoDomain(MoDomain moDomain) {
		this.moDomain = moDomain;
	}

	/**
	 * @param securityManager
	 *            SecurityManager
	 */
	public void setSecurityManager(SecurityManager securityManager) {
		this.securityManager = securityManager;
	}
}
