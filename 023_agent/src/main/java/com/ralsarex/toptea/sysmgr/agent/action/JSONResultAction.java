/*
 * Serves a Struts dispatch action that builds the tree and grid data for a browser UI: a host tree
 * from configuration metadata, a gateway/agent monitor tree, paged gateway or agent rows with
 * performance snapshot figures, and a tree of the resource directory. Each public handler builds
 * JavaScript object-literal text by hand in a StringBuffer, stores it in the request attribute
 * "resultMessage" and forwards to "jsonResult". The output uses unquoted keys and single-quoted
 * strings, so every dynamic value passes through jsText, htmlText or jsNumber. Sorting uses the
 * comparators at the end of the class, and entity captions are filled from configuration before
 * any name sort.
 */
package com.ralsarex.toptea.sysmgr.agent.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.GatewayEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.RemoteObjectEntity;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteResourceManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmStateManager;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.ChineseComparator;
import com.ralsarex.toptea.util.StringUtil;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * 返回json结果的Action
 */
public class JSONResultAction extends DispatchAction {
	/**
	 * Collaborators injected through the setters below; each handler uses one or more of them, so
	 * all must be set before a request is dispatched.
	 */
	private AgentManager agentManager;
	private BusinessLogger businessLogger;
	private RemoteResourceManager remoteResourceManager;
	private ConfigManager configManager;
	private PerformanceManager perfManager;
	private AlarmStateManager alarmStateManager;

	private Log logger = LogFactory.getLog(JSONResultAction.class);
	/**
	 * Formats disk usage with three fraction digits and an optional integer part, e.g. 12.34567
	 * becomes "12.346" and 0.5 becomes ".500"; shared by all calls on this instance, hence the
	 * lock where it is used.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#.000");
	
	public void setAlarmStateManager(AlarmStateManager alarmStateManager) {
		this.alarmStateManager = alarmStateManager;
	}

	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}
	
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
	
	public void setRemoteResourceManager(
			RemoteResourceManager remoteResourceManager) {
		this.remoteResourceManager = remoteResourceManager;
	}
	
	public void setPerfManager(PerformanceManager perfManager) {
		this.perfManager = perfManager;
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string literal, for fields the
	 * client treats as data rather than markup.
	 */
	private static String jsText(String value) {
		return JavaScriptUtils.javaScriptEscape(value);
	}

	/**
	 * HTML-escapes first, then JavaScript-escapes, for text the client renders as HTML inside a
	 * quoted literal; the reverse order would let the JavaScript escapes be altered by HTML
	 * escaping.
	 */
	private static String htmlText(String value) {
		return JavaScriptUtils.javaScriptEscape(HtmlUtils.htmlEscape(value));
	}

	/**
	 * Returns the trimmed value when BigDecimal can parse it, so it can be written as an unquoted
	 * number literal; e.g. " 12 " gives "12" and "abc" gives the default. A null input returns
	 * null, not the default.
	 */
	private static String jsNumber(String value, String defaultValue) {
		if (value == null)
			return null;
		String trimmed = value.trim();
		try {
			new BigDecimal(trimmed);
			return trimmed;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * 按主机类型返回主机tree的json，已安装type对应组件(agent或gateway)的主机不列出
	 */
	public ActionForward getAllHosts(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// With "agent" or "gateway", hosts that already have that component are hidden; any other
		// value, or none, lists every host.
		String type = request.getParameter("type");// 类型为agent或gateway

		MetadataInfo[] metadataInfos = configManager
				.findMetadataByTypeExt("host");

		// Result is an array of metadata folder nodes, each holding its host objects as leaf
		// children.
		StringBuffer resultBuffer = new StringBuffer("[");
		for (int i = 0; i < metadataInfos.length; i++) {
			resultBuffer.append("{");
			resultBuffer.append("id: '").append(jsText(metadataInfos[i].getType()))
					.append("',");
			resultBuffer.append("text: '").append(
					htmlText(metadataInfos[i].getCaption())).append("',");
			resultBuffer.append("iconCls:'folder',");
			resultBuffer.append("type: 'metadata',");

			MoInfo[] moInfos = configManager.findMoByType(metadataInfos[i]
					.getType());
			Arrays.sort(moInfos, moComparator);

			boolean isFirstTime = true;
			// A type with hosts always gets a children array, even when isInstalled filters all of
			// them out and the array stays empty; only a type with no hosts is marked as a leaf.
			if (moInfos.length > 0) {
				resultBuffer.append("children: [");
				for (int j = 0; j < moInfos.length; j++) {
					if (isInstalled(moInfos[j], type))
						continue;
					if (!isFirstTime)
						resultBuffer.append(",");
					resultBuffer.append("{");

					resultBuffer.append("id:'")
							.append(jsText(moInfos[j].getDotId())).append("',");

					String ip = moInfos[j].getAttribute("ip");
					String name = moInfos[j].getCaption();
					// A host without an IP gets a red marker in its label and an empty ip field,
					// so the client can still tell it apart from configured hosts.
					if (ip == null || ip.length() == 0) {
						resultBuffer.append("text:'").append(htmlText(name)).append(
								"[<span style=\"font-style:italic;color:red\">"
										+ "没有配置IP" + "</span>]',");
						resultBuffer.append("ip:'',");
					} else {
						resultBuffer
								.append("text:'")
								.append(htmlText(name))
								.append(
										"[<span style=\"font-style:italic;color:blue\">")
								.append(htmlText(ip)).append("</span>]',");
						resultBuffer.append("ip:'").append(jsText(ip)).append("',");
					}

					// hiddenName carries the plain caption, only JavaScript-escaped, for use as
					// data rather than display.
					resultBuffer.append("hiddenName:'").append(jsText(name)).append(
							"',");

					resultBuffer.append("iconCls:'agent',");
					resultBuffer.append("type:'object',");
					resultBuffer.append("leaf: true");
					resultBuffer.append("}");
					isFirstTime = false;
				}
				resultBuffer.append("]");

			} else {
				resultBuffer.append("leaf: true");
			}

			resultBuffer.append("}");
			// Commas go between metadata nodes only, never after the last one.
			if (i != metadataInfos.length - 1) {
				resultBuffer.append(",");
			}
		}
		resultBuffer.append("]");

		request.setAttribute("resultMessage", resultBuffer.toString());
		return mapping.findForward("jsonResult");
	}

	/**
	 * Orders host objects by the text of their toString through ChineseComparator; equals is
	 * identity-based.
	 */
	private static final Comparator moComparator = new Comparator() {
		private final Comparator chineseComparator = new ChineseComparator();

		public boolean equals(Object o) {
			if (o == null)
				return false;
			return (this == o);
		}

		public int compare(Object o1, Object o2) {
			return chineseComparator.compare(o1.toString(), o2.toString());
		}
	};

	public ActionForward getAllMonitors(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// sort defaults to "name", check to false and manageType to 3; manageType 3 matches
		// neither filter in printAgentsInfo, so every agent is listed.
		String sort = RequestUtils.getStringParameter(request, "sort", "name");
		boolean check = RequestUtils
				.getBooleanParameter(request, "check", false);
		int manageType = RequestUtils.getIntParameter(request, "manageType", 3);
		Map gatewayEntities = agentManager.getGatewayEntities();
		GatewayEntity[] gatewayEntityArray = new GatewayEntity[gatewayEntities
				.size()];
		gatewayEntities.values().toArray(gatewayEntityArray);
		// Captions are looked up before sorting because NameComparator orders by caption.
		for (int i = 0; i < gatewayEntityArray.length; i++) {
			String hostId = gatewayEntityArray[i].getHostId();
			String caption = getMoCaptionById(hostId, hostId);
			gatewayEntityArray[i].setCaption(caption);
		}
		// Any sort value other than "name" falls through to IP order.
		if (sort.equals("name"))
			Arrays.sort(gatewayEntityArray, nameComp);
		else
			Arrays.sort(gatewayEntityArray, ipComp);
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer.append("[");
		for (int i = 0; i < gatewayEntityArray.length; i++) {
			if (i > 0)
				resultBuffer.append(",");
			resultBuffer.append(printGatewayInfo(gatewayEntityArray[i], sort,
					check, manageType));
		}
		resultBuffer.append("]");
		request.setAttribute("resultMessage", resultBuffer.toString());
		return mapping.findForward("jsonResult");
	}

	public ActionForward getChildNodes(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		StringBuffer resultBuffer = new StringBuffer();
		String id = request.getParameter("id");
		String parentType = RequestUtils.getStringParameter(request, "type",
				"server");
		// Paging example: start=0, limit=30 gives begin 0 and end 29; getChildrenByJSONString
		// later clamps end to the last key.
		int start = RequestUtils.getIntParameter(request, "start", 0);
		int limit = RequestUtils.getIntParameter(request, "limit", 30);
		if (logger.isDebugEnabled())
			logger.debug("===> id=" + id + ",type" + parentType
					+ ",start=" + start + ",limit=" + limit);

		int begin = start;
		int end = start + limit - 1;
		if (logger.isDebugEnabled())
			logger.debug("===> begin=" + begin + ",end=" + end);

		int resultSize = 0;
		// Only "server" (list gateways) and "gateway" (list the agents under gateway id) are
		// accepted; anything else throws.
		if ("server".equals(parentType)) {// Server节点

			Map gatewayEntityMap = agentManager.getGatewayEntities();

			this.getChildrenByJSONString(begin, end, resultBuffer,
					gatewayEntityMap, "toptea_gateway");

			// total is the full map size, not the page size, so the client pager can compute the
			// page count.
			resultSize = gatewayEntityMap.size();
		} else if ("gateway".equals(parentType)) {// Gateway节点
			GatewayEntity gatewayEntity = this.agentManager
					.getGatewayEntity(id);
			Map subAgentsMap = gatewayEntity.getSubAgents();

			this.getChildrenByJSONString(begin, end, resultBuffer,
					subAgentsMap, "toptea_agent");

			resultSize = subAgentsMap.size();

		} else {
			throw new IllegalArgumentException("错误的类型:" + parentType);
		}

		// Wraps the row array as {total:N,rows:[...]}.
		StringBuffer realResultBuffer = new StringBuffer("{");
		realResultBuffer.append("total:").append(resultSize);
		realResultBuffer.append(",rows:");

		realResultBuffer.append(resultBuffer);
		realResultBuffer.append("}");
		request.setAttribute("resultMessage", realResultBuffer.toString());
		return mapping.findForward("jsonResult");
	}

	public ActionForward getResourceFiles(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		String root = this.remoteResourceManager.getResourceHome();
		// Walks the resource home recursively and returns the whole tree in one response.
		String jsonString = getResFilesByJSONString(new File(root));
		request.setAttribute("resultMessage", jsonString);
		return mapping.findForward("jsonResult");
	}

	private String getResFilesByJSONString(File file) {
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer.append("[");

		File[] files = file.listFiles();
		// Sorted so directories come first, each group by name.
		Arrays.sort(files, fileComp);

		boolean isFirst = true;
		for (int i = 0; i < files.length; i++) {

			// Hidden regular files are skipped; the directory branch does not check the hidden
			// flag.
			if (files[i].isFile() && !files[i].isHidden()) {// 文件
				if (!isFirst) {
					resultBuffer.append(",");
				}
				resultBuffer.append("{");
				resultBuffer.append("id:'").append(jsText(files[i].getAbsolutePath()))
						.append("'");
				resultBuffer.append(",text:'").append(htmlText(files[i].getName()))
						.append("'");
				resultBuffer.append(",leaf:true");
				resultBuffer.append("}");
				isFirst = false;
			} else if (files[i].isDirectory()) {// 目录

				if (!isFirst) {
					resultBuffer.append(",");
				}
				resultBuffer.append("{");
				resultBuffer.append("id:'").append(jsText(files[i].getAbsolutePath()))
						.append("'");
				resultBuffer.append(",text:'").append(htmlText(files[i].getName()))
						.append("'");
				resultBuffer.append(",children:");
				resultBuffer.append(getResFilesByJSONString(files[i]));
				resultBuffer.append("}");
				isFirst = false;
			}
		}
		resultBuffer.append("]");
		return resultBuffer.toString();
	}

	private void getChildrenByJSONString(int begin, int end,
			StringBuffer resultBuffer, Map childrenMap, String parentType) {

		String[] keys = new String[childrenMap.size()];
		childrenMap.keySet().toArray(keys);
		// 将host或gateway列表按hostId中字符串的顺序排列
		Arrays.sort(keys);
		// An empty map gives an empty row list; a start past the last key of a non-empty map
		// throws.
		if (keys.length > 0 && begin > keys.length - 1) {
			throw new ArrayIndexOutOfBoundsException("Begin position " + begin
					+ " is greater than array length " + keys.length);
		}
		// e.g. 12 keys with end 29 clamps end to 11, which also keeps the trailing-comma check
		// below correct.
		if (end > keys.length - 1) {
			end = keys.length - 1;
		}

		resultBuffer.append("[");
		// region 生成json字符串
		for (int i = begin; i <= end; i++) {
			RemoteObjectEntity childAgentEntity = (RemoteObjectEntity) childrenMap
					.get(keys[i]);
			String hostId = childAgentEntity.getHostId();
			// A registration time of -1 is shown as "-".
			String lastAliveTime = "-";
			if (childAgentEntity.getLastRegisterTime() != -1) {
				lastAliveTime = StringUtil.getDateFormatter().format(
						new Date(childAgentEntity.getLastRegisterTime()));
			}
			String caption = childAgentEntity.getCaption();
			String hostIp = childAgentEntity.getHostIp();
			StringBuffer statusDesc = new StringBuffer(childAgentEntity
					.getStatusDesc());

			// Defaults stay in place when no monitoring object is found or the snapshot lacks a
			// metric.
			String dataFileCount = "0";
			String errorFileCount = "0";
			String diskUsage = "0";
			String perfGenTime = "-";

			// The performance snapshot is keyed by the monitoring object whose "host" attribute
			// matches this host id, not by the host id itself.
			String moId = getMonitorObjectByHostId(hostId, parentType);
			if (moId != null && !moId.equals("")) {
				PerformanceInfo pfInfo = perfManager.fetchSnap(moId);
				String[] names = pfInfo.getNames();
				Object[][] values = pfInfo.getValues();
				// Only a single-row snapshot is read; names[j] lines up with values[0][j], and
				// times[j] of data_file_count is shown as the performance time.
				if (values != null && values.length == 1) {
					for (int j = 0; j < names.length; j++) {
						if (names[j].equals("data_file_count")) {
							dataFileCount = (String) values[0][j];
							long genTime = pfInfo.getTimes()[j];
							perfGenTime = StringUtil.getDateFormatter().format(
									new Date(genTime));
						} else if (names[j].equals("error_file_count")) {
							errorFileCount = (String) values[0][j];
						} else if (names[j].equals("fs_used")) {
							float usage = Float
									.parseFloat((String) values[0][j]);
							// DecimalFormat keeps internal state, and this field is used by every
							// call on the action instance.
							synchronized (decimalFormat) {
								diskUsage = decimalFormat.format(usage);
							}
						}
					}
				}
			}

			resultBuffer.append("{");
			resultBuffer.append("hostId:'").append(jsText(hostId)).append("'");
			// The g_ and a_ prefixes match the node ids that printGatewayInfo and printAgentsInfo
			// emit, so both views can refer to the same node.
			if ("toptea_gateway".equals(parentType)) {
				resultBuffer.append(",nodeId:'g_").append(jsText(hostId)).append("'");
			} else if ("toptea_agent".equals(parentType)) {
				resultBuffer.append(",nodeId:'a_").append(jsText(hostId)).append("'");
			}

			resultBuffer.append(",registerTime:'").append(lastAliveTime)
					.append("'");
			resultBuffer.append(",caption:'").append(jsText(caption)).append("'");
			resultBuffer.append(",hostIp:'").append(jsText(hostIp)).append("'");
			resultBuffer.append(",status:'").append(jsText(statusDesc.toString())).append("'");
			// Counts are written unquoted; jsNumber replaces an unparsable value with 0.
			resultBuffer.append(",dataFileCount:").append(jsNumber(dataFileCount, "0"));
			resultBuffer.append(",errorFileCount:").append(jsNumber(errorFileCount, "0"));
			resultBuffer.append(",fsUsed:").append(diskUsage);
			resultBuffer.append(",perfTime:'").append(perfGenTime).append("'");
			resultBuffer.append("}");
			// Comparing with the clamped end leaves no comma after the last row.
			if (i != end)
				resultBuffer.append(",");
		}
		resultBuffer.append("]");
		// endregion
	}

	private String getMoCaptionById(String hostId, String defaultValue) {
		// The default gateway id has no configuration entry, so it gets a fixed caption; other ids
		// fall back to defaultValue when no entry exists.
		if ("0.0.0.0".equals(hostId))
			return "Default Gateway";
		MoInfo moInfo = configManager.findMoById(hostId);
		if (moInfo != null)
			return moInfo.getCaption();
		return defaultValue;
	}

	private String getMonitorObjectByHostId(String hostId, String parentType) {
		// Returns "" when the host id is null, is the default gateway, or has no object of that
		// type whose "host" attribute matches; the first match wins.
		String moId = "";
		if (hostId != null && !hostId.equals("0.0.0.0")) {
			MoInfo[] moInfos = configManager.findMoByType(parentType);
			if (moInfos != null) {
				for (int i = 0; i < moInfos.length; i++) {
					if (moInfos[i] == null)
						continue;
					String _hostId = moInfos[i].getAttribute("host");
					if (hostId.equals(_hostId)) {
						moId = moInfos[i].getDotId();
						break;
					}
				}
			}
		}
		return moId;
	}

	/**
	 * Matches the object's dot id against the keys of the agent or gateway map; any other type
	 * never counts as installed.
	 */
	private boolean isInstalled(MoInfo moInfo, String type) {
		if ("agent".equals(type)) {
			if (agentManager.getAgentEntities()
					.containsKey(moInfo.getDotId())) {
				return true;
			}
		} else if ("gateway".equals(type)) {
			if (agentManager.getGatewayEntities().containsKey(
					moInfo.getDotId())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 1. 取得gateway的catpion; 2. 取得gateway对应的moInfo; 3. 返回gateway info的json字符串
	 */
	private String printGatewayInfo(GatewayEntity ge, String sort,
			boolean check, int manageType) {
		String hostId = ge.getHostId();
		String name = getMoCaptionById(hostId, hostId);
		String ip = ge.getHostIp();
		String monitorId = getMonitorObjectByHostId(hostId,
				"toptea_gateway");
		StringBuffer sb = new StringBuffer();
		// Called first because the agent count goes into the gateway label; it also writes the
		// closing brace of the gateway object into sb.
		int size = printAgentsInfo(ge, sb, sort, check, manageType);
		StringBuffer rv = new StringBuffer();
		rv.append("{");
		rv.append("id:'g_").append(jsText(hostId)).append("',");
		if (ip != null && ip.length() > 0)
			rv.append("text:'").append("(").append(size).append(")").append(
					htmlText(name)).append(
					" [<span style=\"font-style:italic;color:blue\">").append(
					htmlText(ip)).append("</span>]',");
		else
			rv.append("text:'").append("(").append(size).append(")").append(
					htmlText(name)).append("',");
		// Gateway status 4 or 0 selects the grade99 icon.
		if (ge.getStatus() == 4
				|| ge.getStatus() == 0)
			rv.append("iconCls:'gateway_grade99',");
		else
			rv.append("iconCls:'gateway',");
		rv.append("hiddenName:'").append(jsText(name)).append("',");
		rv.append("hostId:'").append(jsText(hostId)).append("',");
		rv.append("hostIp:'").append(jsText(ip)).append("',");
		rv.append("ntype:'gateway',");
		rv.append("monitorObjectId:'").append(jsText(monitorId)).append("',");
		rv.append("status:'").append(ge.getStatus()).append("',");
		rv.append("isManaged:").append(ge.isManaged()).append(",");
		rv.append("draggable:false,");
		// sb ends with either a children array or "leaf:true", followed by "}", which completes
		// the object opened above.
		rv.append(sb.toString());
		return rv.toString();
	}

	/*
	 * 1. 遍历gateway下的agent，取得agent的Caption； 2. 取得agent对应的moInfo； 3. 返回printAgentInfo中的所有agent
	 * info的json字符串，并返回agent的个数
	 */
	private int printAgentsInfo(GatewayEntity ge, StringBuffer resultBuffer,
			String sort, boolean check, int manageType) {
		int s = 0;
		// A gateway with no sub-agents is closed as a leaf and reports 0.
		if (ge.getSubAgents().size() > 0) {
			resultBuffer.append("children: [");
			Map subAgents = ge.getSubAgents();
			AgentEntity[] agentEntityArray = new AgentEntity[subAgents.size()];
			subAgents.values().toArray(agentEntityArray);
			for (int i = 0; i < agentEntityArray.length; i++) {
				String hostId = agentEntityArray[i].getHostId();
				String caption = getMoCaptionById(hostId, hostId);
				agentEntityArray[i].setCaption(caption);
			}
			if ("name".equals(sort))
				Arrays.sort(agentEntityArray, nameComp);
			else
				Arrays.sort(agentEntityArray, ipComp);
			boolean isFirst = true;
			for (int i = 0; i < agentEntityArray.length; ++i) {
				// manageType 1 keeps only unmanaged agents and 2 keeps only managed ones; other
				// values keep all.
				if (manageType == 1
						&& agentEntityArray[i].isManaged())
					continue;// 1表示未管理
				if (manageType == 2
						&& !agentEntityArray[i].isManaged())
					continue;// 2表示已管理
				String hostId = agentEntityArray[i].getHostId();
				String ip = agentEntityArray[i].getHostIp();
				String name = agentEntityArray[i].getCaption();
				String monitorId = getMonitorObjectByHostId(hostId,
						"toptea_agent");
				// The highest current alarm grade of the agent's monitoring object drives the icon
				// below.
				int maxAlarmGrade = alarmStateManager
						.getCurrentState(monitorId).getMaxGrade();
				if (!isFirst) {
					resultBuffer.append(",");
				}
				resultBuffer.append("{");
				resultBuffer.append("id:'a_").append(jsText(hostId)).append("',");
				if (ip != null && ip.length() > 0)
					resultBuffer
							.append(
									"text:'")
							.append(htmlText(name))
							.append(
									" [<span style=\"font-style:italic;color:blue\">")
							.append(htmlText(ip)).append("</i></span>]',");
				else
					resultBuffer.append("text:'").append(htmlText(name)).append("',");
				// Icon precedence for managed agents: alarm grade 4, then grade 2 or 3, then
				// status 4 or 0, then the plain icon; unmanaged agents always get the unmanaged
				// icon.
				if (agentEntityArray[i].isManaged()) {
					if (maxAlarmGrade == 4) {
						resultBuffer.append("iconCls:'agent_grade4',");
					} else if (maxAlarmGrade == 2
							|| maxAlarmGrade == 3) {
						resultBuffer.append("iconCls:'agent_grade2',");
					} else if (agentEntityArray[i].getStatus() == 4
							|| agentEntityArray[i].getStatus() == 0)
						resultBuffer.append("iconCls:'agent_grade99',");
					else
						resultBuffer.append("iconCls:'agent',");
				} else {
					resultBuffer.append("iconCls:'agent_unmanaged',");
				}
				resultBuffer.append("hiddenName:'").append(jsText(name)).append("',");
				resultBuffer.append("hostId:'").append(jsText(hostId)).append("',");
				resultBuffer.append("hostIp:'").append(jsText(ip)).append("',");
				resultBuffer.append("ntype:'agent',");
				resultBuffer.append("monitorObjectId:'").append(jsText(monitorId))
						.append("',");
				resultBuffer.append("status:'")
						.append(agentEntityArray[i].getStatus()).append("',");
				resultBuffer.append("gatewayHostId:'").append(jsText(ge.getHostId()))
						.append("',");
				resultBuffer.append("isManaged:").append(
						agentEntityArray[i].isManaged()).append(",");
				resultBuffer.append("channel:").append(
						agentEntityArray[i].getConnectChannel()).append(",");
				// Adds an unchecked checkbox state when the client requested a checkbox tree.
				if (check)
					resultBuffer.append("checked: false,");
				resultBuffer.append("leaf:true}");
				isFirst = false;
				// Counts only agents that passed the filter, e.g. 5 sub-agents with manageType 2
				// and 3 managed gives 3.
				s++;// increase size
			}
			resultBuffer.append("]}");
		} else {
			resultBuffer.append("leaf:true}");
		}
		return s;
	}

	class NameComparator implements Comparator {
		public int compare(Object object1, Object object2) {
			if (object1 instanceof RemoteObjectEntity
					&& object2 instanceof RemoteObjectEntity) {
				RemoteObjectEntity o1 = (RemoteObjectEntity) object1;
				RemoteObjectEntity o2 = (RemoteObjectEntity) object2;
				// 默认的“0.0.0.0”的gateway总排在最前
				if ("0.0.0.0".equals(o1.getHostId()))
					return -1;
				if ("0.0.0.0".equals(o2.getHostId()))
					return 1;
				return o1.getCaption().compareTo(o2.getCaption());
			}
			return 0;
		}
	}

	class IpComparator implements Comparator {
		/**
		 * Caches each IP string's numeric value for the life of the comparator, so repeated
		 * comparisons during a sort convert each address once.
		 */
		private Map<String, Long> ipStr2LongValueMap = new HashMap<String, Long>();

		/**
		 * Synchronized because the cache map is shared by every sort that uses this comparator
		 * instance.
		 */
		public synchronized int compare(Object object1, Object object2) {
			if (object1 instanceof RemoteObjectEntity
					&& object2 instanceof RemoteObjectEntity) {
				RemoteObjectEntity o1 = (RemoteObjectEntity) object1;
				RemoteObjectEntity o2 = (RemoteObjectEntity) object2;
				// 默认的“0.0.0.0”的gateway总排在最前
				if ("0.0.0.0".equals(o1.getHostId()))
					return -1;
				if ("0.0.0.0".equals(o2.getHostId()))
					return 1;
				String ip1 = o1.getHostIp();
				String ip2 = o2.getHostIp();
				Long ip1_long = new Long(-1);
				Long ip2_long = new Long(-1);
				if (!ipStr2LongValueMap.containsKey(ip1)) {
					ip1_long = WebHelper.ipString2Long(ip1);
					ipStr2LongValueMap.put(ip1, ip1_long);
				} else {
					ip1_long = ipStr2LongValueMap.get(ip1);
				}
				if (!ipStr2LongValueMap.containsKey(ip2)) {
					ip2_long = WebHelper.ipString2Long(ip2);
					ipStr2LongValueMap.put(ip2, ip2_long);
				} else {
					ip2_long = ipStr2LongValueMap.get(ip2);
				}
				return ip1_long.compareTo(ip2_long);
			}
			return 0;
		}
	}

	/**
	 * Puts directories before files and orders each group by case-sensitive name.
	 */
	class FileComparator implements Comparator {
		public int compare(Object object1, Object object2) {
			File file1 = (File) object1;
			File file2 = (File) object2;
			if (file1.isDirectory() && file2.isDirectory()) {
				return file1.getName().compareTo(file2.getName());
			} else if (file1.isDirectory()) {
				return -1;
			} else if (file2.isDirectory()) {
				return 1;
			}
			return file1.getName().compareTo(file2.getName());
		}
	}

	/**
	 * Comparator instances reused by every request on this action; they are created during
	 * construction, before any handler can run.
	 */
	NameComparator nameComp = new NameComparator();
	IpComparator ipComp = new IpComparator();
	FileComparator fileComp = new FileComparator();
}
