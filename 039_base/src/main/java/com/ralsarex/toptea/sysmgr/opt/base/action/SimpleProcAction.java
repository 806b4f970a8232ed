/*
 * Starts, stops and lists processes modeled as "simple_proc" managed objects on hosts, as Struts
 * dispatch methods. getPSSnap finds the host's all-process snapshot and narrows it to the
 * process's command and user. startProc and stopProc use that result to decide whether to act,
 * then send a shell or expect script as an "rsh" ActionOrder through the agent manager.
 * showActiveProcList builds a table of permitted simple_proc children of a config tree node and
 * registers a ProcListListener on the "performance" topic, which rewrites that table's cells as
 * events arrive. The collaborators are injected through setters and must be set before any request
 * is handled.
 */
package com.ralsarex.toptea.sysmgr.opt.base.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoDomain;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.model.ModelHelper;
import com.ralsarex.toptea.sysmgr.model.Row;
import com.ralsarex.toptea.sysmgr.model.TableModel;
import com.ralsarex.toptea.sysmgr.model.TableModelListener;
import com.ralsarex.toptea.sysmgr.opt.base.SystemUtil;
import com.ralsarex.toptea.sysmgr.pm.PerformanceEvent;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.bind.RequestUtils;

public class SimpleProcAction extends ProcAction
{

	/**
	 * Shared by the action methods and the inner listener.
	 */
	private static final Category logger =
		Category.getInstance(SimpleProcAction.class);

	public void setAm(AgentManager am)
	{
		this.am = am;
	}

	public void setBusinessLogger(BusinessLogger _logger)
	{
		bLogger = _logger;
	}

	@Override
	public void setEventCenter(TopicEventCenter _center)
	{
		eventCenter = _center;
	}

	/**
	 * Receives the "rsh" orders that carry the start and kill scripts.
	 */
	protected AgentManager am;
	/**
	 * Records each start and stop under the category "proc", after the order has been dispatched.
	 */
	private BusinessLogger bLogger;
	/**
	 * Holds one ProcListListener per listener key built in showActiveProcList.
	 */
	private TopicEventCenter eventCenter;
	/**
	 * Read access in the "被管对象域" domain is checked here before a process appears in the list.
	 */
	private com.ralsarex.toptea.auc.SecurityManager securityManager;
	private MoDomain moDomain;

	/**
	 * Resolves the host id through the "host" attribute and takes only the first MO of
	 * metadataType owned by that host. It then fetches its latest snapshot and keeps the rows
	 * matching the configured command and the user's name. Returns null when the host has no such
	 * MO or no snapshot; an empty command or user adds no filter on that column.
	 */
	@Override
	protected PerformanceInfo getPSSnap(MoInfo mo, String metadataType)
			throws Exception
	{
		// 检查是否是simple_proc
		if (!cm.isBaseType("simple_proc", mo.getType().getType()))
		{
			throw new BaseException("not host processes.type="
					+ mo.getType().getType() + ".");
		}
		String hostId = SystemUtil.getHostAttribute(mo, "host");
		MoInfo[] proc = cm.findMoByOwnerMo(hostId, metadataType);
		if (proc.length == 0)
		{
			return null;
		}

		PerformanceInfo perf = pm.fetchSnap(proc[0].getDotId());
		if (perf == null)
		{
			return null;
		}
		Properties prop = new Properties();
		String command = mo.getAttribute("command");
		if (command != null && !"".equals(command))
		{
			prop.setProperty("command", command);
		}
		String userId = mo.getAttribute("user");
		if (userId != null && !"".equals(userId))
		{
			// The user attribute holds an MO id; the snapshot is matched on that user MO's "name"
			// attribute, not on the id.
			MoInfo user = cm.findMoById(userId);
			prop.setProperty("user", user
					.getAttribute("name"));
		}
		perf = perf.getSubPerformance(prop);
		return perf;
	}

	/**
	 * Returns "isStarted" when the filtered snapshot already has a row; otherwise it dispatches a
	 * start script. A null snapshot, meaning no all-process MO or no sample yet, does not block
	 * the start.
	 */
	public ActionForward startProc(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String moId = RequestUtils.getStringParameter(request, "moId", null);
		if (moId == null)
		{
			throw new BaseException("'moId' not found");
		}

		MoInfo mo = cm.findMoById(moId);
		if (mo == null)
		{
			throw new BaseException("mo not found;moId=" + moId);
		}
		String metadataType = checkAllProcMetadataInfo(mo);
		PerformanceInfo perf = null;

		perf = getPSSnap(mo, metadataType);
		if (perf != null)
		{
			// Any matching row means the process is already running, so nothing is sent.
			if (perf.getTable().getRow() != 0)
			{
				return mapping.findForward("isStarted");
			}
		}

		String workDir = mo.getAttribute("workDir");
		// A missing workDir becomes empty, so the script's cd has no argument.
		workDir = workDir == null ? "" : workDir;
		String startCommand = mo
				.getAttribute("startCommand");
		// startCommand wins when set; command is the fallback and is also the filter getPSSnap
		// uses to detect the running process.
		if (startCommand == null || "".equals(startCommand))
		{
			// 尝试使用command属性
			startCommand = mo.getAttribute("command");
			if (startCommand == null || "".equals(startCommand))
			{
				throw new BaseException(
						"this processes not configure command or startCommand.");
			}
		}

		String userId = mo.getAttribute("user");
		MoInfo user = null;
		StringBuffer script = new StringBuffer();
		// With a user, an expect script switches to that account with su and answers the password
		// prompt. It then sends cd and the command as one line followed by exit. Without a user,
		// two plain shell lines are sent.
		if (userId != null && userId.length() != 0)
		{
			user = cm.findMoById(userId);
			script.append("#!expect\n");
			script.append("spawn su - ").append(
					user.getAttribute("name")).append(
					"\n");
			// "assword:" matches both "Password:" and "password:" prompts.
			script.append("expect \"assword:\"\n");
			script.append("send \"").append(
					user.getAttribute("password"))
					.append("\\r\"\n");
			script.append("expect -re \"(.*)\\n\"\n");
			script.append("send \"cd ").append(workDir).append(";");
			script.append(startCommand).append(";exit").append("\\r\"\n");
			script.append("expect eof\n");
		}
		else
		{
			script.append("cd ").append(workDir).append("\n");
			script = script.append(startCommand).append("\n");
		}
		ActionOrder ao = new ActionOrder("rsh", null);
		ao.setParameter("hostId", mo.getAttribute("host"));
		ao.setParameter("script", script.toString());
		am.executeAction(ao);
		// Logged only after executeAction returns, so a dispatch that throws leaves no business
		// log entry.
		bLogger.log("proc", moId, "启动进程[workDir = " + workDir + "];[command = "
				+ startCommand + "]");
		return mapping.findForward("start_success");
	}

	/**
	 * Needs exactly one matching process. No rows returns "notStarted", more than one throws, and
	 * a missing snapshot or pid column also throws. The pid comes from the single row.
	 */
	protected ActionForward stopProc(ActionMapping mapping, String moId)
			throws Exception
	{
		MoInfo mo = cm.findMoById(moId);
		if (mo == null)
		{
			throw new BaseException("mo not found;moId=" + moId);
		}
		// 检查是否是simple_proc
		if (!cm.isBaseType("simple_proc", mo.getType().getType()))
		{
			throw new BaseException("not host processes.");
		}
		String metadataType = checkAllProcMetadataInfo(mo);
		PerformanceInfo perf = null;

		perf = getPSSnap(mo, metadataType);

		if (perf == null)
		{
			throw new BaseException("not found snap");
		}
		String[] heads = perf.getNames();
		// Position of the "pid" column among the snapshot's names; the same index reads the row's
		// values.
		int index = Arrays.asList(heads).indexOf(
				"pid");
		if (index < 0)
		{
			throw new BaseException("not found pid");
		}
		Object[][] values = perf.getValues();
		if (values.length == 0)
		{
			return mapping.findForward("notStarted");
		}
		if (values.length > 1)
		{
			throw new BaseException("more processes");
		}

		int _pid;
		// The pid may arrive as a Number or as text: a String "1234" parses to 1234, and
		// non-numeric text throws NumberFormatException.
		if (values[0][index] instanceof Number)
		{
			_pid = ((Number) values[0][index]).intValue();
		}
		else
		{
			_pid = Integer.parseInt(values[0][index].toString());
		}
		String userId = mo.getAttribute("user");
		MoInfo user = null;
		StringBuffer script = new StringBuffer();
		// Same su/expect wrapper as startProc, but the line sent is a kill of the pid.
		if (userId != null && userId.length() != 0)
		{
			user = cm.findMoById(userId);
			script.append("#!expect\n");
			script.append("spawn su - ").append(
					user.getAttribute("name")).append(
					"\n");
			script.append("expect \"assword:\"\n");
			script.append("send \"").append(
					user.getAttribute("password"))
					.append("\\r\"\n");
			script.append("expect -re \"(.*)\\n\"\n");
			script.append("send \"kill ").append(_pid).append(";exit").append(
					"\\r\"\n");
			script.append("expect eof\n");
		}
		else
		{
			script = script.append("kill ").append(_pid).append("\n");
		}
		ActionOrder ao = new ActionOrder("rsh", null);
		ao.setParameter("hostId", mo.getAttribute("host"));
		ao.setParameter("script", script.toString());
		am.executeAction(ao);
		bLogger.log("proc", moId, "停止进程[pid = " + _pid + "]");
		return mapping.findForward("stop_success");
	}

	/**
	 * Stops the selected MOs in request order and returns the first forward that is not
	 * stop_success, such as notStarted, leaving later ids untouched. An exception from stopProc
	 * also ends the loop. An empty selection only logs an error and still returns stop_success.
	 */
	public ActionForward stopProcList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String[] moIds = request.getParameterValues("moIds");
		if (moIds == null || moIds.length == 0)
		{
			logger.error("not select evenyone.");
		} else
		{
			for (int i = 0; i < moIds.length; i++)
			{
				logger.info("stop " + moIds[i]);
				ActionForward af = stopProc(mapping, moIds[i]);
				if (!af.equals(mapping.findForward("stop_success")))
				{
					return af;
				}
			}
		}
		return mapping.findForward("stop_success");
	}

	/**
	 * Cell value for the process table, pairing a formatted value with a title. The title is the
	 * command text for the name column or the sample time for a performance column. equals
	 * compares the fields reflectively.
	 */
	public class PerfRowValue
	{
		private String title;
		private Object value;

		public PerfRowValue(Object _value, String _title)
		{
			value = _value;
			title = _title;
		}

		public String getTitle()
		{
			return title;
		}

		/**
		 * The parameter named time is stored as the title.
		 */
		public void setTitle(String time)
		{
			this.title = time;
		}

		public Object getValue()
		{
			return value;
		}

		public void setValue(Object value)
		{
			this.value = value;
		}

		@Override
		public boolean equals(Object object)
		{
			return EqualsBuilder.reflectionEquals(object, this);
		}
	}

	/**
	 * Lists the simple_proc children of the node at path whose domain the user may read. Columns
	 * are two leading ones, then the common base type's performance columns, then the all-process
	 * columns. Every row is filled from current snapshots, and a listener is registered to keep
	 * the table live.
	 */
	public ActionForward showActiveProcList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String path = RequestUtils.getStringParameter(request, "path", "");
		ConfigViewModel cvm = cm.getConfigViewModel();
		ConfigTreeNode ctn = cvm.getNodeByPath(BeanUtil.getIdbyDotId(path));
		if (ctn == null)
		{
			throw new BaseException("not get node by path(" + path + ")");
		}

		List lMoes = new ArrayList();
		MetadataInfo baseType = null;
		int count = cvm.getChildCount(ctn);
		String allProcMetadata = null;
		Object obj;
		for (int i = 0; i < count; i++)
		{
			obj = ((ConfigTreeNode) cvm.getChild(ctn, i)).getUserObject();
			if (obj instanceof MoInfo)
			{
				MoInfo mo = (MoInfo) obj;
				// 是simple_proc的,就加入列表中
				if (cm.isBaseType("simple_proc", mo.getType()
						.getType()))
				{
					// The all-process metadata type is taken from the first simple_proc child and
					// reused for every row.
					if (allProcMetadata == null)
					{
						// 顺便取得全部进程快照的元数据类型
						allProcMetadata = checkAllProcMetadataInfo(mo);
					}
					lMoes.add(mo);
					if (baseType == null)
					{
						baseType = mo.getType();
					}
					else
					{
						// Walks baseType up its extend chain until it equals the current type or
						// is a base of it, leaving the nearest common ancestor of all collected
						// types. E.g. with A and B both extending P: starting at A, B is neither A
						// nor derived from A, so baseType moves to P, which is a base of B.
						for (; !baseType.equals(mo.getType())
								&& !cm.isBaseType(baseType.getType(), mo
										.getType().getType()); baseType = baseType
								.getExtend())
							;
					}
				}

			}
		}
		for (Iterator iter = lMoes.iterator(); iter.hasNext();)
		{
			MoInfo mo = (MoInfo) iter.next();
			// Only a check result of exactly 1 keeps the MO. The common baseType was computed
			// before this filter, so removed MOs still shaped it.
			if (this.securityManager.check("被管对象域", this.moDomain.getPath(mo), 'r') != 1)
			{
				iter.remove();
			}
		}

		MetadataInfo host_all_proc = cm.findMetadataByType(allProcMetadata);
		MoInfo[] moes = new MoInfo[0];
		TableModel tableModel = null;
		// Leading columns: a blank-headed column holding the MO's dot id, and the object name
		// column holding its caption.
		String[] addedHeads =
		{ "&nbsp;", "对象名称" };
		if (lMoes.size() != 0)
		{// 存在进程
			List btPerfs = baseType.getPerformances();
			List hapPerfs = host_all_proc.getPerformances();
			// Layout: indexes 0 and 1 are the added heads, then btPerfs.size() base-type columns,
			// then hapPerfs.size() process columns. E.g. 3 and 4 perfs give 9 headers; storeTypes
			// gets 7 entries, with no slots for the added heads.
			String[] tableHeaders = new String[addedHeads.length
					+ btPerfs.size() + hapPerfs.size()];
			String[] headerPerfNames = new String[addedHeads.length
					+ btPerfs.size() + hapPerfs.size()];
			byte[] storeTypes = new byte[btPerfs.size() + hapPerfs.size()];

			for (int i = 0; i < addedHeads.length; i++)
			{
				tableHeaders[i] = addedHeads[i];
				headerPerfNames[i] = addedHeads[i];
			}
			PerformanceMetadata pm;
			for (int i = 0; i < btPerfs.size(); i++)
			{
				pm = (PerformanceMetadata) btPerfs.get(i);
				tableHeaders[i + addedHeads.length] = pm.getCaption();
				headerPerfNames[i + addedHeads.length] = pm.getName();
				storeTypes[i] = pm.getStoreType();
			}
			for (int i = 0; i < hapPerfs.size(); i++)
			{
				pm = (PerformanceMetadata) hapPerfs.get(i);
				tableHeaders[i + addedHeads.length + btPerfs.size()] = pm
						.getCaption();
				headerPerfNames[i + addedHeads.length + btPerfs.size()] = pm
						.getName();
				storeTypes[i + btPerfs.size()] = pm.getStoreType();
			}

			List rows = new ArrayList();
			for (int i = 0; i < lMoes.size(); i++)
			{
				MoInfo mo = (MoInfo) lMoes.get(i);
				PerformanceInfo orgperf = null;
				String moId = mo.getDotId();
				String moCaption = mo.getCaption();
				String[] addedValues =
				{ moId, moCaption };
				// The MO's own snapshot fills the base-type columns from index 2; times mirrors
				// line, so times[j] is the sample time of column j.
				orgperf = this.pm.fetchSnap(mo.getDotId());
				Object[] line = new Object[tableHeaders.length];
				long[] times = new long[tableHeaders.length];
				System.arraycopy(addedValues, 0, line, 0, addedValues.length);
				Object[][] values = null;
				if (orgperf != null && (values = orgperf.getValues()).length > 0)
				{
					// Copied by position, not by name: table column j takes the snapshot's
					// first-row column j-2.
					System.arraycopy(values[0], 0, line, addedValues.length,
							values[0].length);
					System.arraycopy(orgperf.getTimes(), 0, times,
							addedValues.length, orgperf.getTimes().length);
				}

				PerformanceInfo perf = null;
				try
				{
					// The filtered process snapshot fills the columns after the base-type ones. If
					// this fails, those cells stay null and their times 0.
					perf = getPSSnap(mo, allProcMetadata);
					if (perf == null)
					{
						logger.debug("Cant get any perf with mo" + mo.getDn());
					}
					values = perf.getValues();
					if (perf != null && (values = perf.getValues()).length > 0)
					{
						System.arraycopy(values[0], 0, line, btPerfs.size()
								+ addedValues.length, values[0].length);
						System
								.arraycopy(perf.getTimes(), 0, times, btPerfs
										.size()
										+ addedValues.length, perf.getTimes().length);
					}
				}

				catch (Exception e)
				{
					// 取不到进程快照时，该行仍然显示
				}
				Row row = new Row();
				// Column 0 keeps the raw dot id; every other column becomes a PerfRowValue.
				for (int j = 0; j < line.length; j++)
				{
					if (j == 0)
					{
						row.add(line[j]);
					}
					else
					{
						String title = "";
						if (j == 1)
						{
							title = mo
									.getAttribute("command");
						}
						else
						{
							// getTimeString gives an empty title for columns with no sample time.
							title = getTimeString(times[j]);
						}
						Object value = null;
						if (j == 1)
						{
							value = line[j];
						}
						else if (j > 1 && j < 2 + btPerfs.size())
						{
							// Base-type columns are formatted with the MO's own type's metadata of
							// the same name, not baseType's.
							value = mo.getType().getPerformance(
									headerPerfNames[j]).format(line[j]);
						}
						else
						{
							value = host_all_proc.getPerformance(
									headerPerfNames[j]).format(line[j]);
						}
						
						PerfRowValue rowValue = new PerfRowValue(value, title);
						row.add(rowValue);
					}
				}
				rows.add(row);
			}
			moes = new MoInfo[lMoes.size()];
			lMoes.toArray(moes);

			tableModel = ModelHelper.createTableModel(tableHeaders, 0, rows);

			String sessionId = request.getRequestedSessionId();
			String uri = request.getRequestURI();
			String queryString = request.getQueryString();
			// URI, query string and requested session id together form the key, so repeating the
			// same page in the same session finds the existing listener. That listener keeps its
			// first table, not the one built on this request. A null part appears as "null" in the
			// key.
			String listenerKey = uri + queryString + sessionId;
			Listener preListener = eventCenter.getListener(listenerKey);
			if (preListener == null)
			{
				ProcListListener listener = this.new ProcListListener(
						listenerKey, addedHeads.length, moes, baseType,
						allProcMetadata);
				listener.setTableModel(tableModel);
				eventCenter
						.addListener("performance",
								listener);
			}
			// Set only when rows exist; with no permitted simple_proc children tableModel stays
			// null and storeTypes is absent.
			request.setAttribute("listenerId", listenerKey);
			request.setAttribute("storeTypes", storeTypes);
			
		}
		request.setAttribute("tableModel", tableModel);
		return mapping.findForward("showActiveProcList");
	}

	/**
	 * Keeps one listed table current. It holds the listed MOs, the count of leading columns and
	 * the performance metadata in column order, and writes formatted values into cells by row key.
	 */
	public class ProcListListener extends TableModelListener
	{
		private MoInfo[] filterInfos;
		private int addition;
		MetadataInfo baseType;
		PerformanceMetadata[] perfs;
		MetadataInfo host_all_proc;
		PerformanceMetadata[] procPerfs;
		String allProcMetadata;

		public ProcListListener(String listenerKey, int _addition, MoInfo[] moes,
				MetadataInfo baseType, String allProcMetadata)
		{
			this.setId(listenerKey);
			this.addition = _addition;
			this.filterInfos = moes;
			this.baseType = baseType;
			this.allProcMetadata = allProcMetadata;
			// Both metadata arrays are resolved once, in the order used for the column layout.
			// Process metric j therefore lands in column addition + perfs.length + j.
			host_all_proc = cm.findMetadataByType(allProcMetadata);
			List perfMetas = host_all_proc.getPerformances();
			this.procPerfs = (PerformanceMetadata[]) perfMetas
					.toArray(new PerformanceMetadata[perfMetas.size()]);

			perfMetas = baseType.getPerformances();
			this.perfs = (PerformanceMetadata[]) perfMetas
					.toArray(new PerformanceMetadata[perfMetas.size()]);
		}

		/**
		 * Events of the all-process type refresh the process columns of every listed MO on the
		 * event's owning host. Events of a type derived from baseType refresh only the base-type
		 * columns of that MO's row. Unknown MO ids are skipped.
		 */
		public void onEvent(EventObject event)
		{
			PerformanceEvent pEvent = (PerformanceEvent) event;
			PerformanceInfo[] perfInfo = pEvent.getInfo();
			for (int m = 0; m < perfInfo.length; m++)
			{
				PerformanceInfo info = perfInfo[m];

				String moId = info.getMoId();
				MoInfo mo = cm.findMoById(moId);
				if (mo == null)
				{
					continue;
				}
				if (logger.isDebugEnabled())
				{
					logger.debug("Received message from id=" + moId + ", type="
							+ mo.getType().getType());
				}
				// 注意进程的MO类型不一定是两种链接的baseType类型
				if (mo.getType().getType().equals(allProcMetadata))
				{// 刷新moInfo的状态
					MoInfo owner = mo.getOwner();
					String ownerId = owner.getDotId();
					for (int i = 0; i < filterInfos.length; i++)
					{
						MoInfo filterInfo = filterInfos[i];
						String hostid = 
							SystemUtil.getHostAttribute(filterInfo, "host");
						// Host resolved the same way as in getPSSnap, so one host snapshot updates
						// all of that host's listed processes.
						if (ownerId.equals(hostid))
						{
							// 先筛选一下 command 、user
							String command = filterInfo
									.getAttribute("command");
							String userid = filterInfo
									.getAttribute("user");
							Properties prop = new Properties();
							if (command != null && !"".equals(command))
							{
								prop.setProperty("command", command);
							}
							if (userid != null && !"".equals(userid))
							{
								MoInfo user = cm.findMoById(userid);
								prop.setProperty("user", user
										.getAttribute("name"));
							}
							// Same command and user filter as getPSSnap, so live values agree with
							// the initial fill.
							PerformanceInfo sub = info.getSubPerformance(prop);
							if (sub != null && sub.getValues().length > 0)
							{
								Object[] values = sub.getValues()[0];
								long[] times = sub.getTimes();
								for (int j = 0; j < procPerfs.length; j++)
								{
									int rowIndex = tableModel
											.getRowIndex(filterInfo.getDotId());
									// A row no longer in the table (-1) is left alone.
									if (rowIndex != -1)
									{
										// Unlike the initial positional copy, columns here are
										// matched by name in the event's table; unknown names are
										// skipped.
										int valueIndex = sub.getTable()
												.indexOfHead(
														procPerfs[j].getName());
										if (valueIndex != -1)
										{
											String formatValue = procPerfs[j]
													.format(values[valueIndex]);
											PerfRowValue value = new PerfRowValue(
													formatValue, getTimeString(times[valueIndex]));
											tableModel.updateCell(rowIndex,
													addition + perfs.length + j,
													value);
										}
									}
								}
							} else
							{
								// No matching process clears every process column to an empty
								// value with an empty title. With 9 columns, 2 added and 3 base
								// perfs, procSize is 4.
								int procSize = tableModel.getColumnNames().length
										- addition - perfs.length;
								for (int j = 0; j < procSize; j++)
								{
									int rowIndex = tableModel
											.getRowIndex(filterInfo.getDotId());
									if (rowIndex != -1)
									{
										PerfRowValue value = new PerfRowValue("",
												getTimeString(0));
										tableModel.updateCell(rowIndex,
												addition + perfs.length + j,
												value);
									}
								}
							}
						}
					}
				}
				else if (cm.isBaseType(baseType.getType(), mo.getType()
						.getType()))
				{
					for (int j = 0; j < filterInfos.length; j++)
					{
						if (moId.equals(filterInfos[j].getDotId()))
						{
							int rowIndex = tableModel.getRowIndex(mo.getDotId());
							if (rowIndex != -1)
							{
								// Only the event's first row is used for the base-type columns.
								Object[] values = info.getValues()[0];
								long[] times = info.getTimes();
								for (int i = 0; i < perfs.length; i++)
								{
									int valueIndex = info.getTable()
											.indexOfHead(perfs[i].getName());
									if (valueIndex != -1)
									{
										String formatValue = perfs[i]
												.format(values[valueIndex]);
										PerfRowValue value = new PerfRowValue(
												formatValue, getTimeString(times[valueIndex]));
										tableModel.updateCell(rowIndex, addition
												+ i, value);
									}
								}
							}
							// Stops after the first listed MO with this id.
							break;
						}
					}
				}
			}
		}

		/**
		 * onEvent casts to PerformanceEvent without its own check.
		 */
		public boolean accepts(EventObject event)
		{
			return event instanceof PerformanceEvent;
		}
	}

	/**
	 * Zero stands for no sample time and yields an empty string; other values are epoch
	 * milliseconds formatted with StringUtil's formatter.
	 */
	private String getTimeString(long time)
	{
		if (time==0)
		{
			return "";
		}
		Date date = new Date(time);
		return StringUtil.getDateFormatter().format(date);
	}

	@Override
	public void setMoDomain(MoDomain moDomain)
	{
		this.moDomain = moDomain;
	}

	/**
	 * Used with moDomain by the read-access filter in showActiveProcList.
	 */
	@Override
	public void setSecurityManager(com.ralsarex.toptea.auc.SecurityManager securityManager)
	{
		this.securityManager = securityManager;
	}
}
