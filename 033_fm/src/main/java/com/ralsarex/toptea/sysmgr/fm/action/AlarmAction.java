/*
 * Handles Struts dispatch requests for alarm management, or forecast management when the mode says
 * so: deleting alarms, listing active alarms and saved views page by page, showing alarm detail,
 * and editing merge keywords and advice codes. List actions fetch pages from AlarmManager and keep
 * only alarms whose object path SecurityManager grants read access to, stopping once one page's
 * worth has been collected. Each list action then registers a QueuedListener with TopicEventCenter
 * under a session-based key, replacing any earlier listener with that key. That listener turns
 * later alarm events matching the same filter into queued AlarmEventWrapper objects or small maps.
 * setMode must run before any action, because it is the only place that assigns the logger, the
 * display name and the event topic.
 */
package com.ralsarex.toptea.sysmgr.fm.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.exception.FormatException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.QueuedListener;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmUniteManager;
import com.ralsarex.toptea.sysmgr.fm.UniteKeywordsInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.util.ChangeDateType;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmView;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmViewManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.ServletRequestUtils;

/**
 * <p>
 * 告警管理操作
 * </p>
 */
public class AlarmAction extends DispatchAction
{
	/**
	 * Assigned only in setMode, so it stays null until setMode has run; the inner listeners and
	 * AlarmEventWrapper also log through it.
	 */
	private Log logger;

	/**
	 * Registry where each list page's listener is stored under its key; action methods look up,
	 * remove and re-add listeners here.
	 */
	private TopicEventCenter eventCenter;

	private AlarmManager alarmManager;

	private AlarmUniteManager alarmUniteManager;

	private AlarmCodeManager alarmCodeManager;

	private ConfigManager configManager;

	private com.ralsarex.toptea.auc.SecurityManager securityManager;

	private UserManager userManager;
	
	private AlarmViewManager alarmViewManager;
	
	/**
	 * Compared with AlarmInfo.MODE_ALARM in setMode; any other value selects forecast naming, the
	 * forecast topic and ForecastAction's logger.
	 */
	private int mode;
	
	private String modeName;

	/**
	 * Topic every listener is subscribed to: "alarm" in alarm mode, otherwise "forecast".
	 */
	private String modeTopic;

	/**
	 * @param securityManager
	 *            The securityManager to set.
	 */
	public void setSecurityManager(com.ralsarex.toptea.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public void setAlarmManager(AlarmManager _alarmManager)
	{
		alarmManager = _alarmManager;
	}

	public void setAlarmCodeManager(AlarmCodeManager _alarmCodeManager)
	{
		alarmCodeManager = _alarmCodeManager;
	}
	

	public void setAlarmUniteManager(AlarmUniteManager _alarmUniteManager) {
		alarmUniteManager = _alarmUniteManager;
	}

	public void setConfigManager(ConfigManager _configManager)
	{
		configManager = _configManager;
	}

	public void setEventCenter(TopicEventCenter _eventCenter)
	{
		eventCenter = _eventCenter;
	}

	/**
	 * Builds a filter from request parameters and passes it to AlarmManager.dischargeAlarm, then
	 * forwards to "alarm_remove_success". The target set comes either from alarm ids or from
	 * object paths.
	 */
	public ActionForward removeAlarms(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{
		String[] alarmIds = ServletRequestUtils.getStringParameters(request, "alarmIds");
		String[] path = ServletRequestUtils.getStringParameters(request, "path");
		String method = ServletRequestUtils.getStringParameter(request, "delMethod", null);
		String workId = ServletRequestUtils.getStringParameter(request, "workId", null);
		String includeAttach = ServletRequestUtils.getStringParameter(request, "includeAttach", null);
		// Refuses to run with neither ids nor paths, so a request can never discharge alarms
		// without a target restriction.
		if (alarmIds.length == 0 && path.length == 0)
		{
			throw new BaseException("没有删除对象的过滤条件");
		}
		User user = (User) Context.getContext().getAttribute(Context.USER);
		String userId = user.getId();
		AlarmFilterInfo filter = new AlarmFilterInfo();
		// Ids take precedence: when both ids and paths are sent, the paths are ignored.
		if (alarmIds.length != 0)
		{
			filter.setAlarmIds(alarmIds);
		}
		else
		{
			filter.setPaths(path);
		}
		// A work id narrows the delete to that work item; without one, forwarded alarms are
		// excluded instead.
		if(workId!=null&&workId.length()>0){
			filter.setWorkId(workId);
		}else{
			filter.setIncludeFwdAlarm(AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM);
		}
		// When the manager is configured to act only after confirmation, the filter is limited to
		// acknowledged alarms.
		if (alarmManager.isActionAfterConfirm())
		{
			filter.setAckStatus(AlarmInfo.ACK_STATUS_ACK_YES);
		}
		String gradeOper = request.getParameter("gradeOper");
		String gradeStr = request.getParameter("grade");
		if (gradeOper != null && gradeOper.length() > 0 && gradeStr != null && gradeStr.length() > 0)
		{
			filter.setGradeOper(gradeOper);
			filter.setGrade(Integer.parseInt(gradeStr));
		}
		// Comma-separated grade list, e.g. "1,3" becomes {1, 3}; a non-numeric entry makes
		// Integer.parseInt throw and aborts the request.
		String gradesStr = request.getParameter("grades");
		if(gradesStr!=null&&gradesStr.length()>0){
			String[] temp = gradesStr.split(",");
			int[] grades = new int[temp.length];
			for(int i=0;i<grades.length;i++){
				grades[i]=Integer.parseInt(temp[i]);
			}
			filter.setGrades(grades);
		}
		// A missing includeAttach uses the three-argument overload; any value present is turned
		// into a boolean that is true only for the exact string "true".
		if(includeAttach==null){
			alarmManager.dischargeAlarm(filter, userId, method);
		}else{
			alarmManager.dischargeAlarm(filter, userId, method,"true".equals(includeAttach));
		}
		
		return mapping.findForward("alarm_remove_success");
	}
	

	/**
	 * Shows a saved alarm view: checks the view exists and the user may query it, then collects up
	 * to one page of permitted alarms and registers a view listener for live updates.
	 */
	public ActionForward showAlarmView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		User user = (User) Context.getContext().getAttribute(Context.USER);
		String userId = user.getId();
		String viewId = request.getParameter("viewId");
		if(viewId==null||viewId.length()==0){
			request.setAttribute("message", "视图ID为空");
			return mapping.findForward("error");
		}
		AlarmView view = alarmViewManager.getAlarmViewById(viewId);
		if(view==null){
			request.setAttribute("message", "视图不存在");
			return mapping.findForward("error");
		}
		// Only a privilege result of 2 is refused here; any other value lets the user through.
		int checkResult = alarmViewManager.checkUserPrivilege(view, userId);
		if(checkResult==2){
			request.setAttribute("message", "没有视图查询权限");
			return mapping.findForward("error");
		}
		// Works on a clone so that setting the user id and the paging position does not change the
		// stored view's filter.
		AlarmFilterInfo filter = (AlarmFilterInfo)view.getFilter().clone();
		filter.setUserId(userId);
		
		// Page size is the view filter's length, or 100 when the view sets none.
		int initial = (filter.getLength()!=null?filter.getLength():100);

		long count = alarmManager.countAlarm(filter);
		AlarmInfo[] alarms = null;
		// Number of pages to scan, rounded up; e.g. count 250 with page size 100 gives ceil(2.5) =
		// 3 pages, at positions 0, 100 and 200.
		int totalPage = (int)Math.ceil((double)count/initial);

		logger.debug("[totalCount] : "+count+", [totalPage] : "+totalPage);

		
		List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
		
		boolean isOver = false;
		
		// Keeps fetching further pages because alarms the user may not read are dropped; it stops
		// early once the list holds a full page.
		for(int currentPage=1;currentPage<=totalPage;currentPage++)
		{
			logger.debug("[currentPage] : "+currentPage);
			filter.setPosition(new Integer((currentPage-1)*initial));
			alarms = alarmManager.fecthAlarm(filter);
			isOver = _checkAlarmPrivilege(alarms,alarmList,initial,userId);
			if(isOver)
			{
				break;
			}

		}
		logger.debug("[alarmSize] : "+alarmList.size());
		alarms = alarmList.toArray(new AlarmInfo[alarmList.size()]);
		request.setAttribute("alarmInfos", alarms);
		request.setAttribute("view", view);
		
		// 设置session 监听者
		String sessionId = request.getRequestedSessionId();
		// One listener per view per session; opening the same view again in the same session
		// replaces the old listener rather than adding a second one.
		String listenerKey = "alarmView_"+viewId+"_"+ sessionId;
		Listener preListener = eventCenter.getListener(listenerKey);
		if (preListener == null)
		{
			_setViewListener(request, listenerKey, filter, "");
		}
		else
		{
			eventCenter.removeListener(preListener);
			_setViewListener(request, listenerKey, filter, "");
		}
		
		
		return mapping.findForward("alarmMonitorView");

	}

	/**
	 * Creates an AlarmViewListener for the current user and subscribes it to the mode topic. When
	 * a request is given, it exposes the listener id as the "listener" attribute so the page can
	 * poll that listener.
	 */
	private void _setViewListener(HttpServletRequest request, String listenerKey, AlarmFilterInfo filter,String namingPathPrefix)
	{
		User user = (User) Context.getContext().getAttribute(Context.USER);
		Listener listener = new AlarmViewListener(listenerKey, filter, user.getId(), namingPathPrefix);
		eventCenter.addListener(modeTopic, listener);
		logger.debug("Add a View Listener : id = " + listenerKey + " listenerClass = " + listener.getClass());
		if (request != null)
		{
			request.setAttribute("listener", listener.getId());
		}
	}
	

	/**
	 * Lists active alarms for the current user starting at the requested page, optionally
	 * restricted to object paths and a minimum grade, then registers an AlarmListener keyed by
	 * request URI plus session id.
	 */
	public ActionForward viewActiveAlarms(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{

		User user = (User) Context.getContext().getAttribute(Context.USER);
		String userId = user.getId();
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setUserId(userId);
		int page = ServletRequestUtils.getIntParameter(request, "page", 0);
		int initial = ServletRequestUtils.getIntParameter(request, "initial", 100);
		// Starting offset is page times page size; e.g. page 2 with initial 100 starts at position
		// 200.
		filter.setPosition(new Integer(page * initial));
		request.setAttribute("page", String.valueOf(page));
		String[] paths = ServletRequestUtils.getStringParameters(request, "path");
		// The literal string "null" for the first path is treated the same as no path, so the
		// listing is not restricted.
		if(paths!=null&&paths.length!=0&&!paths[0].equals("null"))
		{
			filter.setPaths(paths);
			request.setAttribute("path", paths[0]);
		}

		// The caption prefix of the shortest selected path; the listener later cuts it off naming
		// paths so captions appear relative to the selection.
		String namingPathPrefix = getNamingPathPrefix(paths);
		
		request.setAttribute("namingPathPrefix", namingPathPrefix);
	
		int grade = ServletRequestUtils.getIntParameter(request, "grade", 0);
		filter.setGrade(new Integer(grade));
		request.setAttribute("grade", String.valueOf(grade));
		boolean hideFwdAlarm = ServletRequestUtils.getBooleanParameter(request,"hideFwdAlarm",true);
		boolean isChange = ServletRequestUtils.getBooleanParameter(request,"isChange",true);
		// Forwarded alarms are hidden only when both flags are true, which is the default; setting
		// either flag to false lists all alarms.
		if(hideFwdAlarm&&isChange){
			filter.setIncludeFwdAlarm(AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM);
		}else{
			filter.setIncludeFwdAlarm(AlarmFilterInfo.ALL_ALARM);
		}
		// Attached alarms are hidden by default; passing hideAttachAlarm=false includes them.
		boolean hideAttachAlarm = ServletRequestUtils.getBooleanParameter(request, "hideAttachAlarm", true);
		filter.setIncludeAttach(!hideAttachAlarm);
		long begin = System.currentTimeMillis();
		long count = alarmManager.countAlarm(filter);
		long end = System.currentTimeMillis();
		// Length is set only after counting, so countAlarm sees the filter without a page size.
		filter.setLength(new Integer(initial));
		AlarmInfo[] alarms = null;
		int totalPage = (int)Math.ceil((double)count/initial);

		logger.debug("[count] : "+count+", [totalPage] : "+totalPage);
		
		List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
		
		boolean isOver = false;
		
		// Pages are numbered from 1 here, so page+1 is the page whose offset equals page*initial;
		// e.g. page 0 begins at currentPage 1, position 0.
		for(int currentPage=page+1;currentPage<=totalPage;currentPage++)
		{
			logger.debug("[currentPage] : "+currentPage);
			filter.setPosition(new Integer((currentPage-1)*initial));
			alarms = alarmManager.fecthAlarm(filter);
			isOver = _checkAlarmPrivilege(alarms,alarmList,initial,userId);
			if(isOver)
			{
				break;
			}

		}
		
		logger.debug("[alarmSize] : "+alarmList.size());
		alarms = alarmList.toArray(new AlarmInfo[alarmList.size()]);
		
		end = System.currentTimeMillis();

		request.setAttribute("alarmInfos", alarms);

		begin = System.currentTimeMillis();
		String sessionId = request.getRequestedSessionId();
		String uri = request.getRequestURI();
		// The key joins the request URI and the session id, so each page URI gets its own listener
		// per session.
		String listenerKey = uri + sessionId;
		Listener preListener = eventCenter.getListener(listenerKey);
		if (preListener == null)
		{
			_setViewListener(request, listenerKey, filter, namingPathPrefix);
		}
		else
		{
			eventCenter.removeListener(preListener);
			_setViewListener(request, listenerKey, filter, namingPathPrefix);
		}
		end = System.currentTimeMillis();
		// isChange=false selects the alternate "activeAlarmsExt" view; it also forced forwarded
		// alarms into the list above.
		if(!isChange){
			return mapping.findForward("activeAlarmsExt");
		}else{
			return mapping.findForward("activeAlarms");
		}
	}
	
	/**
	 * Appends the alarms the user may read to alarmList and returns true once the list reaches
	 * length, which tells callers to stop paging. Null entries are skipped. An empty or null page
	 * returns false, so the caller's loop simply moves on.
	 */
	private boolean _checkAlarmPrivilege(AlarmInfo[] alarms,List<AlarmInfo> alarmList,int length,String userId)
	{
		// A null or empty page does not end the paging loop; the caller's loop ends on its own
		// page limit.
		if(alarms==null||alarms.length==0)
		{
			return false;
		}
		for (int i = 0; i < alarms.length; i++)
		{
			if(alarms[i]==null){
				continue;
			}
			String path = alarms[i].getPath();
			int resultCheck = this.checkMoPrivilege(path, userId);
			if(resultCheck==1){
				alarmList.add(alarms[i]);
			}
			// Checked after every alarm, including refused ones, so the method returns as soon as
			// the limit is hit; remaining alarms in the page are not added.
			if(alarmList.size()>=length){
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取当前活跃告警
	 * 
	 * @param filter
	 *            过滤器
	 * @param userId
	 *            用户ID
	 * @param listenerId
	 *            监听器ID
	 * @return
	 */
	public List<AlarmInfo> fetchActiveAlarm(AlarmFilterInfo filter, String userId, String listenerId)
	{
		// Counts with length temporarily set to 0, then restores the caller's page size for the
		// fetches that follow; the filter object itself is changed and later handed to the
		// listener.
		int length = filter.getLength();
		String namingPathPrefix = getNamingPathPrefix(filter.getPaths());
		int length1 = 0;
		filter.setLength(length1);
		long count = alarmManager.countAlarm(filter);
		filter.setLength(length);
		// Rounded down but the loop includes totalPage, so e.g. count 250 with length 100 gives
		// totalPage 2 and scans positions 0, 100 and 200.
		int totalPage = (int) Math.floor((count + 0D) / length);
		List<AlarmInfo> alarmList = new ArrayList<AlarmInfo>();
		// Stops as soon as a full page of permitted alarms is collected, or after the last page.
		for (int currentPage = 0; alarmList.size() < length && currentPage <= totalPage; currentPage++)
		{
			filter.setPosition(new Integer(currentPage * length));
			checkUserPrivilege(alarmList, filter, userId, length);
		}

		// 设置session 监听者
		if (listenerId != null && listenerId.length() > 0)
		{
			// A listener is set up only when the caller supplies an id; any existing listener with
			// that id is removed first. It is registered with a null request, so no request
			// attribute is written.
			Listener preListener = eventCenter.getListener(listenerId);
			if (preListener == null)
			{
				setSessionListener(null, listenerId, filter, namingPathPrefix);
			}
			else
			{
				eventCenter.removeListener(preListener);
				setSessionListener(null, listenerId, filter, namingPathPrefix);
			}
		}

		AlarmInfo alarmInfo = null;
		// 设置告警对象显示名称
		MoInfo mo = null;
		// Fills in display fields for each returned alarm. When the object cannot be found, the
		// object id is used as the name and the label gets a "[-对象不存在-]" marker.
		for (int i = 0; i < alarmList.size(); i++)
		{
			alarmInfo = alarmList.get(i);
			mo = configManager.findMoById(alarmInfo.getMoId());
			if (mo == null)
			{
				alarmInfo.setMoName(alarmInfo.getMoId());
				alarmInfo.setMoLabel("[-对象不存在-]" + alarmInfo.getMoId());
			}
			else
			{
				alarmInfo.setMoName(mo.getCaption());
				alarmInfo.setMoLabel("[" + mo.getType().getCaption() + "]" + mo.getCaption());
			}
		}
		return alarmList;
	}

	/**
	 * Sets the name and a "[type caption]caption" label from the managed object. When the alarm or
	 * its object is missing, the alarm is left unchanged.
	 */
	private void _setMoInfo(AlarmInfo alarmInfo)
	{
		if (alarmInfo == null)
		{
			return;
		}
		MoInfo mo = null;
		mo = configManager.findMoById(alarmInfo.getMoId());
		if (mo == null)
		{
			return;
		}
		else
		{
			alarmInfo.setMoName(mo.getCaption());
			alarmInfo.setMoLabel("[" + mo.getType().getCaption() + "]" + mo.getCaption());
		}
		return;
	}

	/**
	 * Fetches one page using the filter's current position and appends readable alarms until
	 * alarmList holds length entries. Unlike _checkAlarmPrivilege, it does not report whether the
	 * limit was reached; callers test alarmList.size() themselves.
	 */
	private void checkUserPrivilege(List<AlarmInfo> alarmList, AlarmFilterInfo filter, String userId, int length)
	{
		AlarmInfo[] alarmInfo = alarmManager.fecthAlarm(filter);
		for (int i = 0; i < alarmInfo.length; i++)
		{
			if (alarmInfo[i] != null)
			{
				String path = alarmInfo[i].getPath();
				int resultCheck = this.checkMoPrivilege(path, userId);
				if (resultCheck == 1)
				{
					alarmList.add(alarmInfo[i]);
				}
				if (alarmList.size() >= length)
				{
					break;
				}
			}
		}
	}

	/**
	 * Same page scan as checkUserPrivilege, but it writes into a fixed array starting at index
	 * init and returns the next free index. The caller must size newAlarmInfo to at least length.
	 */
	private int checkShowAlarm(AlarmInfo[] newAlarmInfo, AlarmFilterInfo filter, String userId, int init, int length)
	{
		AlarmInfo[] alarmInfo = alarmManager.fecthAlarm(filter);
		for (int i = 0; i < alarmInfo.length; i++)
		{
			if (alarmInfo[i] != null)
			{
				String path = alarmInfo[i].getPath();
				int resultCheck = this.checkMoPrivilege(path, userId);
				if (resultCheck == 1)
				{
					newAlarmInfo[init++] = alarmInfo[i];
				}
				if (init >= length)
				{
					return init;
				}
			}
		}
		return init;
	}

	/**
	 * 获取告警明细
	 * 
	 * @param mapping
	 *            Struts上下文
	 * @param form
	 *            Request表单
	 * @param request
	 *            HTTP请求
	 * @param response
	 *            HTTP响应
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getAlarmDetail(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{
		String alarmId = ServletRequestUtils.getStringParameter(request, "id");
		int type = ServletRequestUtils.getIntParameter(request, "type", 0);
		int state = ServletRequestUtils.getIntParameter(request, "state", 0);

		logger.debug("获取" + modeName + "明细 [type]:" + type + ", [state]:" + state
						+ ", [alarmId]:" + alarmId);
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setAlarmIds(new String[]
		{ alarmId });
		filter.setType(type);
		filter.setState(state);
		AlarmInfo[] infos = alarmManager.fecthAlarm(filter);
		List advices = Collections.EMPTY_LIST;
		User user = (User) Context.getContext().getAttribute(Context.USER);
		// Detail is shown only when the alarm is found and the user may read its object; otherwise
		// the page gets an empty AlarmInfo and no advices.
		if (infos != null && infos.length != 0 && checkMoPrivilege(infos[0].getPath(), user.getId()) == 1)
		{

			AlarmInfo info = infos[0];
			// 获取建议
			advices = alarmCodeManager.getAlarmAdvices(info);
			// Sorts the returned list in place so advices with longer patterns come first; a null
			// pattern counts as length 0. E.g. a pattern of length 9 is ordered before one of
			// length 4.
			Collections.sort(advices, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					AlarmCodeInfo codeInfo1 = (AlarmCodeInfo) o1;
					AlarmCodeInfo codeInfo2 = (AlarmCodeInfo) o2;
					int len1 = codeInfo1.getPattern() == null ? 0 : codeInfo1.getPattern().length();
					int len2 = codeInfo2.getPattern() == null ? 0 : codeInfo2.getPattern().length();
					return len2 - len1;
				}
			});
			request.setAttribute("advices", advices);

			request.setAttribute("alarmInfo", info);
			return mapping.findForward("viewAlarmDetail");

		}
		else
		{
			request.setAttribute("advices", advices);
			request.setAttribute("alarmInfo", new AlarmInfo());
			return mapping.findForward("viewAlarmDetail");
		}

	}

	/**
	 * Saves a merge keyword for an object. An existing keyword id makes this an edit, done by
	 * deleting the old entry and adding a new one.
	 */
	public ActionForward saveKeywords(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{
		User user = (User) Context.getContext().getAttribute(Context.USER);
		String keywordId = request.getParameter("keywordid");
		String allkeyword = request.getParameter("allkeyword");
		String moId = request.getParameter("moid");
		String typeId = request.getParameter("typeid");
		if (typeId == null)
			typeId = "";
		String isForChild = request.getParameter("isforchild");
		// An empty keyword returns the success forward without storing anything.
		if (allkeyword == null || "".equals(allkeyword))
		{
			return mapping.findForward("mod_keywords_succ");
		}
		String isRegExpr = request.getParameter("isRegExpr");
		UniteKeywordsInfo info = new UniteKeywordsInfo();
		info.setKeyword(allkeyword);
		info.setType(typeId);
		info.setMoId(moId);
		// Any value for isforchild, even empty, sets forChild to 0; only an absent parameter gives
		// 1.
		if (isForChild != null)
			info.setForChild(0);
		else
			info.setForChild(1);
		if ("1".equals(isRegExpr))
		{
			info.setRegExpr(true);
		}
		else
		{
			info.setRegExpr(false);
		}
		info.setUserId(user.getId());
		info.setModifyTime(new Timestamp(System.currentTimeMillis()));
		// Deleting before adding means the edited keyword is stored as a new record, not updated
		// in place.
		if (keywordId != null && !"".equals(keywordId))
		{
			alarmUniteManager.removeKeyword(keywordId);
		}
		alarmUniteManager.addKeyword(info);
		return mapping.findForward("mod_keywords_succ");
	}

	public ActionForward getAllKeywords(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{
		List allKeywords = alarmUniteManager.getAllKeywords();
		request.setAttribute("allKeywords", allKeywords);
		request.setAttribute("intervalTime", new Long(alarmUniteManager.getIntervalTimeInMills()));
		request.setAttribute("message", request.getParameter("message"));
		return mapping.findForward("viewAlarmUniteKeywords");
	}

	/**
	 * 获取告警建议
	 * 
	 * @param mapping
	 *            Struts上下文
	 * @param form
	 *            Request表单
	 * @param request
	 *            HTTP请求
	 * @param response
	 *            HTTP响应
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getAdvices(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{

		String id = ServletRequestUtils.getStringParameter(request, "id");
		// Looks the alarm up with the given main type first; if nothing is found, it retries with
		// state 1.
		Integer mainType = ServletRequestUtils.getIntParameter(request, "mainType");
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setAlarmIds(new String[]
		{ id });
		filter.setMain(mainType);
		AlarmInfo[] infos = alarmManager.fecthAlarm(filter);

		List advices = Collections.EMPTY_LIST;
		if (infos.length != 0)
		{

			AlarmInfo info = infos[0];
			// 获取建议
			advices = alarmCodeManager.getAlarmAdvices(info.getSource(), info.getCode(), info.getContent());
		}
		else
		{
			filter.setState(1);
			infos = alarmManager.fecthAlarm(filter);
			if (infos.length != 0)
			{
				AlarmInfo info = infos[0];
				// 获取建议
				advices = alarmCodeManager.getAlarmAdvices(info.getSource(), info.getCode(), info.getContent());
			}

		}
		request.setAttribute("advices", advices);
		request.setAttribute("id", id);
		request.setAttribute("mainType", mainType);
		return mapping.findForward("viewAlarmAdvices");
	}

	/**
	 * 保存告警建议
	 * 
	 * @param mapping
	 *            默认参数
	 * @param form
	 *            默认参数
	 * @param request
	 *            默认参数
	 * @param response
	 *            默认参数
	 * @return
	 * @throws Exception
	 */
	public ActionForward saveAdvice(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{

		String title = ServletRequestUtils.getStringParameter(request, "title", null);
		String source = ServletRequestUtils.getStringParameter(request, "source");
		String code = ServletRequestUtils.getStringParameter(request, "code");
		String pattern = ServletRequestUtils.getStringParameter(request, "pattern", null);
		String description = ServletRequestUtils.getStringParameter(request, "description");
		String advice = ServletRequestUtils.getStringParameter(request, "advice");
		String id = ServletRequestUtils.getStringParameter(request, "id", null);
		boolean regexCheck = ServletRequestUtils.getBooleanParameter(request, "regexCheck", false);

		if (regexCheck)
		{
			pattern = "/" + pattern + "/";
		}
		AlarmCodeInfo codeInfo = new AlarmCodeInfo();
		codeInfo.setId(id);
		codeInfo.setSource(source);
		codeInfo.setCode(code);
		codeInfo.setPattern(pattern);
		codeInfo.setDescription(description);
		codeInfo.setAdvice(advice);
		codeInfo.setTitle(title);

		alarmCodeManager.saveOrUpdateAlarmCode(codeInfo);
		request.setAttribute("message", "保存建议成功");
		return mapping.findForward("modify_success");
	}

	public ActionForward newAdvice(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{
		String id = ServletRequestUtils.getStringParameter(request, "id");

		int mainType = ServletRequestUtils.getIntParameter(request, "mainType");
		AlarmFilterInfo filter = new AlarmFilterInfo();
		// The main-type restriction is applied only when bit 0x10 of mainType is set; otherwise
		// the lookup is by id alone.
		if ((mainType & 0x10) == 0x10)
		{
			filter.setMain(new Integer(mainType));
		}
		filter.setAlarmIds(new String[]
		{ id });

		AlarmInfo[] infos = alarmManager.fecthAlarm(filter);
		if (infos.length != 0)
		{
			AlarmInfo info = infos[0];
			request.setAttribute("source", info.getSource());
			request.setAttribute("code", info.getCode());
			request.setAttribute("description", info.getContent());
		}
		else
		{
			filter.setState(1);
			infos = alarmManager.fecthAlarm(filter);
			if (infos.length != 0)
			{
				AlarmInfo info = infos[0];
				request.setAttribute("source", info.getSource());
				request.setAttribute("code", info.getCode());
				request.setAttribute("description", info.getContent());
			}
		}

		return mapping.findForward("modifyAdvice");
	}

	public ActionForward newCode(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{
		String id = ServletRequestUtils.getStringParameter(request, "id", null);
		// Without an id the form opens with blank source and code; with one, they are pre-filled
		// from the stored code.
		if (id == null || id.length() == 0)
		{
			request.setAttribute("source", "");
			request.setAttribute("code", "");
		}
		else
		{
			AlarmCodeInfo codeInfo = alarmCodeManager.getAlarmCode(id);
			request.setAttribute("source", codeInfo.getSource());
			request.setAttribute("code", codeInfo.getCode());
		}

		return mapping.findForward("modifyAdvice");
	}

	/**
	 * 修改建议
	 * 
	 * @param mapping
	 *            默认参数
	 * @param form
	 *            默认参数
	 * @param request
	 *            默认参数
	 * @param response
	 *            默认参数
	 * @return
	 * @throws Exception
	 */
	public ActionForward modifyAdvice(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{
		String id = ServletRequestUtils.getStringParameter(request, "id");
		AlarmCodeInfo info = alarmCodeManager.getAlarmCode(id);
		String pattern = info.getPattern();
		Boolean regex = Boolean.FALSE;
		// Reverses the wrapping done in saveAdvice: a pattern both starting and ending with "/" is
		// shown without the slashes and with regex true.
		if (pattern != null && pattern.startsWith("/") && pattern.endsWith("/"))
		{
			pattern = pattern.substring(1, pattern.length() - 1);
			regex = Boolean.TRUE;
		}
		request.setAttribute("pattern", pattern);
		request.setAttribute("regex", regex);
		request.setAttribute("source", info.getSource());
		request.setAttribute("code", info.getCode());
		request.setAttribute("description", info.getDescription());
		request.setAttribute("advice", info.getAdvice());
		request.setAttribute("title", info.getTitle());
		return mapping.findForward("modifyAdvice");
	}

	/**
	 * 删除建议
	 * 
	 * @param mapping
	 *            Struts上下文
	 * @param form
	 *            Request表单
	 * @param request
	 *            HTTP请求
	 * @param response
	 *            HTTP响应
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward removeAdvice(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{

		String id = ServletRequestUtils.getStringParameter(request, "id");
		alarmCodeManager.removeAlarmCode(id);
		request.setAttribute("message", "删除建议成功");
		return mapping.findForward("remove_success");

	}

	/**
	 * 获取所有告警编码
	 * 
	 * @param mapping
	 *            Struts上下文
	 * @param form
	 *            Request表单
	 * @param request
	 *            HTTP请求
	 * @param response
	 *            HTTP响应
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward getAllCodes(ActionMapping mapping, ActionForm form, HttpServletRequest request,
					HttpServletResponse response) throws Exception
	{

		Collection allCodes = this.alarmCodeManager.findAllAlarmCodes();
		request.setAttribute("allCodes", allCodes);
		return mapping.findForward("viewAlarmCodes");
	}

	private void setSessionListener(HttpServletRequest request, String listenerKey, AlarmFilterInfo filter,
					String namingPathPrefix)
	{
		User user = (User) Context.getContext().getAttribute(Context.USER);
		Listener listener = new AlarmListener(listenerKey, filter,namingPathPrefix,user.getId());
		
		eventCenter.addListener(modeTopic, listener);
		logger.debug("Add a listener :id = " + listenerKey + "listenerClass = " + listener.getClass());
		if (request != null)
		{
			request.setAttribute("listener", listener.getId());
		}
	}

	/**
	 * Queued listener behind viewActiveAlarms and fetchActiveAlarm. It filters alarm events
	 * against its AlarmFilterInfo and the user's object privileges, then pushes wrappers or small
	 * maps that the page later collects from the queue.
	 */
	public class AlarmListener extends QueuedListener
	{
		AlarmFilterInfo filter;

		/**
		 * Number of leading characters cut from naming paths so captions become relative to the
		 * selected path's prefix.
		 */
		int prefixLength;
		
		String userId;

		/**
		 * This constructor leaves userId null, so privilege checks run against a null user.
		 */
		public AlarmListener(String _id, AlarmFilterInfo filter, String namingPathPrefix)
		{
			setId(_id);
			this.filter = filter;
			this.prefixLength = namingPathPrefix.length();
		}
		
		public AlarmListener(String _id, AlarmFilterInfo filter, String namingPathPrefix,String userId){
			setId(_id);
			this.userId = userId;
			this.filter = filter;
			this.prefixLength = namingPathPrefix.length();
		}

		/**
		 * Dispatches on the event type. Each branch applies its own filtering and pushes zero or
		 * more entries onto the queue. Any exception is logged and swallowed, so a malformed event
		 * does not reach the event center.
		 */
		public void onEvent(EventObject event)
		{
			try
			{
				if (event instanceof AlarmEventObject)
				{
					AlarmEventObject alarmEvent = (AlarmEventObject) event;
					int eventType = alarmEvent.getType();
					// Type 1 (logged as a delete) pushes only an id/eventType map for each alarm
					// the user may read; path and grade filters are not applied here.
					if (eventType == 1)
					{
						AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();

						String[] ids = new String[infos.length];
						String[] paths = new String[infos.length];
						for (int i = 0; i < ids.length; i++)
						{
							AlarmInfo info = infos[i];
							ids[i] = info.getId();
							paths[i] = info.getPath();
						}
						if (logger.isDebugEnabled())
						{
							logger.debug("接收到删除" + modeName + "事件" + Arrays.asList(ids) + ", 监听器: "
											+ getId());
						}
						for (int i = 0; i < ids.length; i++)
						{
							HashMap wrapper = new HashMap(2);
							wrapper.put("id", ids[i]);
							wrapper.put("eventType", new Integer(eventType));
							int resultCheck = checkMoPrivilege(paths[i], userId);
							if(resultCheck == 1){
								push(wrapper);
							}
						}
					}
					else if (eventType == 0 || eventType == 2)
					{
						AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
						logger.debug("接收到添加/更新" + modeName + "事件 " + infos.length + " 条, 监听器: "
										+ getId());
						for (int i = 0; i < infos.length; i++)
						{
							AlarmInfo info = infos[i];
							// For add/update events an alarm must match the path prefixes and the
							// forward/attach rules in checkOther before the grade test.
							if (!checkPath(filter.getPaths(), info.getPath()))
							{
								continue;
							}
							if(!checkOther(filter,info)){
								continue;
							}
							AlarmInfo oldInfo = info.getMainAlarmInfo();
							// Passes when either the new grade or the grade of the main alarm info
							// reaches the filter's grade. This way an alarm whose grade dropped
							// below the threshold still reaches the page.
							if (info.getCurrentGrade() >= filter.getGrade().intValue()
											|| (oldInfo != null && oldInfo.getCurrentGrade() >= filter.getGrade()
															.intValue()))
							{
								AlarmEventWrapper wrapper = new AlarmEventWrapper(eventType, info);
								String np = configManager.getNamingPath(info.getMoId());
								if(np!=null)
								{
									// Replaces the caption set by the wrapper constructor with the
									// naming path minus the prefix; e.g. prefix length 5 turns
									// "Root/Host1" into "Host1".
									wrapper.setMoCaption(configManager.getNamingPath(info.getMoId()).substring(prefixLength));
									wrapper.setMo(configManager.findMoById(info.getMoId()));
									int resultCheck = checkMoPrivilege(info.getPath(), userId);
									if(resultCheck == 1){
										_setMoInfo(wrapper);
										push(wrapper);
									}
								}
								else
								{
									logger.error("无法转换路径: " + info.getMoId());
								}
							}
						}
					}
					else if (eventType == 3)
					{
						logger.debug("接收到较多的" + modeName + "变更事件" + ", 监听器: "
										+ getId());
						// Type 3 carries no alarms; a single map with only the event type is
						// pushed.
						HashMap wrapper = new HashMap(2);
						wrapper.put("eventType", new Integer(eventType));
						push(wrapper);
					}else if(eventType == 8){
						AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
						logger.debug("接收到确认" + modeName + "事件 " + infos.length + " 条, 监听器: "
										+ getId());
						for (int i = 0; i < infos.length; i++)
						{
							AlarmInfo info = infos[i];
							if (!checkPath(filter.getPaths(), info.getPath()))
							{
								continue;
							}
							if(!checkOther(filter,info)){
								continue;
							}
							// Type 8 (logged as acknowledge) applies path, checkOther and grade
							// filters and pushes a wrapper without a privilege check or caption
							// trimming.
							if (info.getCurrentGrade() >= filter.getGrade().intValue())
							
							{
								AlarmEventWrapper wrapper = new AlarmEventWrapper(eventType, info);
								push(wrapper);
								
							}
						}
					}else if(eventType == 11){
						AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
						logger.debug("接收到归并"+modeName+"事件 "+infos.length+" 条, 监听器: "+getId());
						for(int i=0;i<infos.length;i++){
							AlarmInfo info = infos[i];
							if(!checkPath(filter.getPaths(), info.getPath())){
								continue;
							}
							// Type 11 (logged as merge) pushes one eventType map for the first
							// alarm that matches path and grade and then returns; later alarms in
							// the same event are not examined.
							if(info.getCurrentGrade()>= filter.getGrade().intValue()){
								HashMap wrapper = new HashMap(2);
								wrapper.put("eventType", new Integer(eventType));
								push(wrapper);
								//只需要推送其中一个即可
								return;
							}
						}
					}else if(eventType == 10){
						AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
						logger.debug("接收到前转"+modeName+"事件 "+infos.length+" 条, 监听器: "+getId());
						// Type 10 (logged as forward) applies only the path and grade filters
						// before pushing a wrapper.
						for(int i=0;i<infos.length;i++){
							AlarmInfo info = infos[i];
							if(!checkPath(filter.getPaths(), info.getPath())){
								continue;
							}
							if(info.getCurrentGrade()>= filter.getGrade().intValue()){
								AlarmEventWrapper wrapper = new AlarmEventWrapper(eventType, info);
								push(wrapper);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				logger.error("处理事件失败", e);
			}
		}
		
		/**
		 * Rejects alarms that carry a non-empty work id when the filter excludes forwarded alarms.
		 * It also rejects alarms of the attach category when the filter excludes attachments.
		 */
		public boolean checkOther(AlarmFilterInfo filter, AlarmInfo alarm){
			if(filter.isIncludeFwdAlarm()==AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM&&
							alarm.getWorkId()!=null&&
							alarm.getWorkId().length()>0){
				return false;
			}
			if(!filter.isIncludeAttach()&&alarm.getCategory()==AlarmInfo.ALARM_CATEGORY_ATTACH){
				return false;
			}
			return true;
		}

		public boolean accepts(EventObject event)
		{
			if (event instanceof AlarmEventObject)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Queued listener behind showAlarmView. For each event it decides a UI action (add, update,
	 * remove, remove-and-add or refresh) by checking whether the alarm matches the view filter
	 * before and after the change.
	 */
	public class AlarmViewListener extends QueuedListener{
		private AlarmFilterInfo filter;
		private String userId;
		private int prefixLength;
		/**
		 * Ids already announced as added since the last popAll; lets a repeated add within one
		 * batch become an update.
		 */
		private Set<String> addAlarmIdSet;
		
		/**
		 * Check-and-add is synchronized on the listener so it does not interleave with the
		 * clearing in popAll.
		 */
		private synchronized int getUIActionWhenAdd(String alarmId){
			if(addAlarmIdSet.contains(alarmId)){
				return AlarmEventWrapper.UI_ACTION_UPDATE;
			}else{
				addAlarmIdSet.add(alarmId);
				return AlarmEventWrapper.UI_ACTION_ADD;
			}
		}
		
		/**
		 * Clears the id set after the queue is drained, so the next batch treats ids as new again.
		 */
		@Override
		public List popAll() {
			List list = super.popAll();
			synchronized (this) { addAlarmIdSet.clear(); }
			return list;
		}

		/**
		 * 创建一个新的实例 AlarmViewListener.
		 * @param id
		 * @param filter
		 * @param userId
		 * @param namingPathPrefix
		 */
		public AlarmViewListener(String id,AlarmFilterInfo filter,String userId,String namingPathPrefix){
			this.addAlarmIdSet = new HashSet<String>();
			setId(id);
			this.filter = filter;
			this.userId = userId;
			this.prefixLength = namingPathPrefix.length();
		}
		
		public boolean accepts(EventObject event) {
			if(event instanceof AlarmEventObject){
				return true;
			}
			return false;
		}
		

		/**
		 * Unlike AlarmListener it casts without an instanceof test and relies on accepts having
		 * filtered non-alarm events. Every branch first requires read privilege and
		 * filter.checkAlarm with a branch-specific second argument.
		 */
		public void onEvent(EventObject event) {
			try {
				AlarmEventObject alarmEvent = (AlarmEventObject) event;
				int eventType = alarmEvent.getType();
				if(eventType == 0){
					AlarmInfo[] infos = (AlarmInfo[])alarmEvent.getMessage();
					AlarmAction.this.logger.debug("接收到"+AlarmAction.this.modeName+"新增事件 "+infos.length+" 条, 监听器: "
							+ getId());
					for(int i=0;i<infos.length;i++){
						AlarmInfo info = infos[i];
						if(checkMoPrivilege(info.getPath(),userId) == 1 && filter.checkAlarm(info,-1)){
							AlarmEventWrapper wrapper = new AlarmEventWrapper(eventType,info);
							wrapper.setMoCaptionPrefixLength(prefixLength);
							wrapper.setUiAction(getUIActionWhenAdd(info.getId()));
							push(wrapper);
						}
					}
				}else if(eventType == 8){
					AlarmInfo[] infos = (AlarmInfo[])alarmEvent.getMessage();
					AlarmAction.this.logger.debug("接收到"+AlarmAction.this.modeName+"确认事件 "+infos.length+" 条, 监听器: "
							+ getId());
					for(int i=0;i<infos.length;i++){
						AlarmInfo info = infos[i];
						// For acknowledge events: matches now and before gives update; matches
						// only now gives add (or update if already added in this batch); matches
						// only before gives remove; matches neither pushes nothing.
						if(checkMoPrivilege(info.getPath(),userId)==1 && filter.checkAlarm(info,2)){
							int uiAction = -1;
							boolean checkNew = filter.checkAlarmAckStatus(info.getAckStatus());
							String oldValue = AlarmTrackInfo.getAlarmAttributeOldValue(info,eventType);
							// The old ack status comes from the alarm's track info; a missing or
							// empty old value counts as not matching before.
							boolean checkOld = (oldValue==null||oldValue.length()==0)?false:filter.checkAlarmAckStatus(Integer.parseInt(oldValue));
							if(checkNew){
								if(checkOld){
									uiAction = AlarmEventWrapper.UI_ACTION_UPDATE;
								}else{
									uiAction = this.getUIActionWhenAdd(info.getId());
								}
							}else{
								if(checkOld){
									uiAction = AlarmEventWrapper.UI_ACTION_REMOVE;
								}
							}
							if(uiAction!=-1){
								AlarmEventWrapper wrapper = new AlarmEventWrapper(eventType,info);
								wrapper.setUiAction(uiAction);
								wrapper.setMoCaptionPrefixLength(prefixLength);
								push(wrapper);
							}
						}
					}
				}else if(eventType==11){
					AlarmInfo[] infos = (AlarmInfo[])alarmEvent.getMessage();
					AlarmAction.this.logger.debug("接收到"+AlarmAction.this.modeName+"归并事件 "+infos.length+" 条, 监听器: "
							+ getId());
					for(int i=0;i<infos.length;i++){
						AlarmInfo info = infos[i];
						// As in AlarmListener, one refresh map is pushed for the first matching
						// alarm and the remaining alarms are skipped.
						if(checkMoPrivilege(info.getPath(),userId)==1 && filter.checkAlarm(info, 3)){
							HashMap<String,Object> wrapper = new HashMap<String,Object>(2);
							wrapper.put("eventType", new Integer(eventType));
							wrapper.put("uiAction", AlarmEventWrapper.UI_ACTION_REFRESH);
							push(wrapper);
							//只需要推送其中一个即可
							return;
						}
					}
				}else if(eventType==1){
					AlarmInfo[] infos = (AlarmInfo[]) alarmEvent.getMessage();
					if(AlarmAction.this.logger.isDebugEnabled()){
						AlarmAction.this.logger.debug("接收到"+AlarmAction.this.modeName+"清除事件 "+infos.length+" 条, 监听器: "
								+ getId());
					}
					for(int i=0;i<infos.length;i++){
						AlarmInfo info = infos[i];
						if(checkMoPrivilege(info.getPath(),userId)==1 && filter.checkAlarm(info,-1)){
							HashMap<String,Object> wrapper = new HashMap<String,Object>(3);
							wrapper.put("id", info.getId());
							wrapper.put("eventType",eventType);
							wrapper.put("uiAction", AlarmEventWrapper.UI_ACTION_REMOVE);
							push(wrapper);
						}
					}
				}else if(eventType==3){
					AlarmAction.this.logger.debug("接收到"+AlarmAction.this.modeName+"批量清除事件"+", 监听器: "
							+ getId());
					// Type 3 always asks the page for a full refresh, without checking any alarm.
					HashMap<String,Object> wrapper = new HashMap<String,Object>(2);
					wrapper.put("eventType",new Integer(eventType));
					wrapper.put("uiAction",AlarmEventWrapper.UI_ACTION_REFRESH);
					push(wrapper);
				}else if(eventType==10){
					AlarmInfo[] infos = (AlarmInfo[])alarmEvent.getMessage();
					AlarmAction.this.logger.debug("接收到"+AlarmAction.this.modeName+"前转事件 "+infos.length+" 条, 监听器: "
							+ getId());
					for(int i=0;i<infos.length;i++){
						AlarmInfo info = infos[i];
						if(checkMoPrivilege(info.getPath(),userId)==1 && filter.checkAlarm(info,5)){
							int uiAction = -1;
							boolean checkNew = filter.checkAlarmTransStatus(info.getWorkId())&&filter.checkWorkStatus(info.getWorkStatus());
							// The main alarm info holds the state before the forward; its work id
							// and work status decide whether the alarm matched the view before.
							boolean checkOld = filter.checkAlarmTransStatus(info.getMainAlarmInfo().getWorkId())&&filter.checkWorkStatus(info.getMainAlarmInfo().getWorkStatus());
							if(checkNew){
								if(checkOld){
									uiAction = AlarmEventWrapper.UI_ACTION_UPDATE;
								}else{
									uiAction = this.getUIActionWhenAdd(info.getId());
								}
							}else{
								if(checkOld){
									uiAction = AlarmEventWrapper.UI_ACTION_REMOVE;
								}
							}
							if(uiAction!=-1){
								AlarmEventWrapper wrapper = new AlarmEventWrapper(eventType,info);
								wrapper.setUiAction(uiAction);
								wrapper.setMoCaptionPrefixLength(prefixLength);
								push(wrapper);
							}
						}
					}
				}else if(eventType==2){
					AlarmInfo[] infos = (AlarmInfo[])alarmEvent.getMessage();
					AlarmAction.this.logger.debug("接收到"+AlarmAction.this.modeName+"更新事件 "+infos.length+" 条, 监听器: "
							+ getId());
					for(int i=0;i<infos.length;i++){
						AlarmInfo info = infos[i];
						// Grade updates use the same before/after table, except that when both
						// states match it chooses between an in-place update and remove-and-add.
						if(checkMoPrivilege(info.getPath(),userId)==1 && filter.checkAlarm(info,0)){
							int uiAction = -1;
							// A grade redefinition is recognised when the track list has exactly
							// one entry whose operation is 10 or more; only then can the row be
							// updated in place.
							boolean isRedefineGrade = (info.getTrackList().size()==1&&info.getTrackList().get(0).getOperation()>=10);
							boolean checkNew = filter.checkAlarmGrade(info.getOriginalGrade(),info.getCurrentGrade());
							boolean checkOld = filter.checkAlarmGrade(info.getMainAlarmInfo().getOriginalGrade(),info.getMainAlarmInfo().getCurrentGrade());
							if(checkNew){
								if(checkOld){
									if(isRedefineGrade){
										uiAction = AlarmEventWrapper.UI_ACTION_UPDATE;
									}else{
										uiAction = AlarmEventWrapper.UI_ACTION_REMOVE_AND_ADD;
									}
								}else{
									uiAction = this.getUIActionWhenAdd(info.getId());
								}
							}else{
								if(checkOld){
									uiAction = AlarmEventWrapper.UI_ACTION_REMOVE;
								}
							}
							if(uiAction!=-1){
								AlarmEventWrapper wrapper = new AlarmEventWrapper(eventType,info);
								wrapper.setUiAction(uiAction);
								wrapper.setMoCaptionPrefixLength(prefixLength);
								push(wrapper);
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error("处理事件失败",e);
			}
		}
	}
	
	
	/**
	 * Inner class (it uses the outer configManager, logger and userManager) that copies an
	 * AlarmInfo and adds display data: the event type, object caption and types, formatted
	 * last-occur time, elapsed time, acknowledger name and UI action.
	 */
	public class AlarmEventWrapper extends AlarmInfo
	{
		/** 新增*/
		public static final int UI_ACTION_ADD = 0;
		/** 修改*/
		public static final int UI_ACTION_UPDATE = 1;
		/** 清除*/
		public static final int UI_ACTION_REMOVE = 2;
		/** 表示需要部分前台从当前页移除，部分添加 */
		public static final int UI_ACTION_REMOVE_AND_ADD = 3;
		/** 表示需要前台刷新 */
		public static final int UI_ACTION_REFRESH = 4;

		private int eventType;
		
		private String moCaption;

		private String moType;
		
		private String moInheritType;
		
		private MoInfo mo;

		private String lastOccur;

		/**
		 * Milliseconds between the alarm's last occurrence and the moment the wrapper was built;
		 * it is not updated afterwards.
		 */
		private long elapseTime;

		/**
		 * Overrides the copied path: getPath returns this field, which is the object's dot path,
		 * or "" when the object is missing.
		 */
		private String path;
		
		private String ackPersonName;
		
		/**
		 * Defaults to 0, the same value as UI_ACTION_ADD, until a listener sets it.
		 */
		private int uiAction;
		
		/**
		 * @param type
		 * @param info
		 */
		public AlarmEventWrapper(int type, AlarmInfo info)
		{
			eventType = type;
			try
			{
				// Copy failures are logged only at debug level; the wrapper then keeps default
				// values for the copied properties.
				BeanUtils.copyProperties(this, info);
			}
			catch (IllegalAccessException e)
			{
				logger.debug("无法从AlarmInfo对象中拷贝", e);
			}
			catch (InvocationTargetException e)
			{
				logger.debug("无法从AlarmInfo对象中拷贝", e);
			}
			// Formats the last occurrence as "MM/dd HH:mm:ss" through ChangeDateType.
			lastOccur = ChangeDateType.parseLongToStr(info.getLastOccurTime(), "MM/dd HH:mm:ss");
			elapseTime = System.currentTimeMillis() - info.getLastOccurTime();
			MoInfo mo = configManager.findMoById(info.getMoId());
			// Runs after the property copy, so these values replace whatever the copy set for
			// path.
			if (mo != null)
			{
				this.path = mo.getDotPath();
				this.moCaption = configManager.getNamingPathById(info.getMoId());
				this.moType = mo.getType().getType();
				this.moInheritType = mo.getType().getInheritType();
			}
			else
			{
				this.path = "";
				this.moCaption = info.getMoId() + "[对象不存在]";
				this.moType = "";
				this.moInheritType = "";
			}
			// The acknowledger's display name: "" when there is no ack person, and the raw id when
			// the user is unknown.
			setAckPersonName(_getUserName(info.getAckPerson()));
		}

		/**
		 * Trims only when the caption is longer than the prefix; e.g. length 5 on "Root/Host1"
		 * gives "Host1", while a caption of 5 characters or fewer is left as it is.
		 */
		public void setMoCaptionPrefixLength(int prefixLength)
		{
			if (moCaption != null && moCaption.length() > prefixLength)
			{
				moCaption = moCaption.substring(prefixLength);
			}
		}

		public int getEventType()
		{
			return eventType;
		}

		public void setEventType(int eventType)
		{
			this.eventType = eventType;
		}

		public String getMoCaption()
		{
			return moCaption;
		}

		public String getLastOccur()
		{
			return lastOccur;
		}

		public void setLastOccur(String lastOccur)
		{
			this.lastOccur = lastOccur;
		}

		public void setMoCaption(String moCaption)
		{
			this.moCaption = moCaption;
		}

		public MoInfo getMo()
		{
			return mo;
		}

		public void setMo(MoInfo mo)
		{
			this.mo = mo;
		}

		public long getElapseTime()
		{
			return elapseTime;
		}

		public void setElapseTime(long elapseTime)
		{
			this.elapseTime = elapseTime;
		}

		@Override
		public String getPath()
		{
			return path;
		}

		public void setPath(String path)
		{
			this.path = path;
		}

		public String getAckPersonName()
		{
			return ackPersonName;
		}

		public void setAckPersonName(String ackPersonName)
		{
			this.ackPersonName = ackPersonName;
		}

		public int getUiAction()
		{
			return uiAction;
		}

		public void setUiAction(int uiAction)
		{
			this.uiAction = uiAction;
		}

		public String getMoType()
		{
			return moType;
		}

		public void setMoType(String moType)
		{
			this.moType = moType;
		}

		public String getMoInheritType()
		{
			return moInheritType;
		}

		public void setMoInheritType(String moInheritType)
		{
			this.moInheritType = moInheritType;
		}
		
		
	}


	/**
	 * Returns SecurityManager's read check on the object domain for the alarm path; callers treat
	 * 1 as allowed. Any exception, including a null path, is logged and gives 0.
	 */
	public int checkMoPrivilege(String path, String userId){
		int result = 0;
		try
		{
			// Dots become slashes and a leading slash is added, e.g. "1.2.3" is checked as
			// "/1/2/3".
			String p = path.replaceAll("[.]", "/");
			result = securityManager.check(userId, "被管对象域", "/"+p, 'r');
		}
		catch (Exception e)
		{
			logger.error(e);
		}
		return result;
	}
	

	/**
	 * Returns the caption of the nearest named ancestor of the shortest given path, or "" when
	 * there are no paths, the node is unknown, no ancestor has a caption, or the path cannot be
	 * parsed.
	 */
	private String getNamingPathPrefix(String[] paths)
	{
		if (paths == null || paths.length == 0) return "";
		String path = null;
		// Picks the shortest path; on a tie the earlier one wins.
		for (int i = 0; i < paths.length; i++)
		{
			if (path == null)
			{
				path = paths[i];
			}
			else if (paths[i].length() < path.length())
			{
				path = paths[i];
			}
		}
		ConfigViewModel cvm = configManager.getConfigViewModel();
		try
		{
			short[] id = BeanUtil.getIdbyDotId(path);
			ConfigTreeNode node = cvm.getNodeByPath(id);
			if (node == null) return "";
			// 逐级向上查找父路径的显示名称
			while (id.length > 1)
			{
				// Drops the last id element each round; e.g. path 1.2.3 tries the captions of
				// [1,2] and then [1], and never asks for the node's own caption.
				short[] _id = new short[id.length - 1];
				System.arraycopy(id, 0, _id, 0, _id.length);
				id = _id;
				String caption = cvm.getPathCaption(id);
				if (caption != null)
				{
					return caption;
				}
			}
			return "";
		}
		catch (FormatException ex)
		{
			logger.error("", ex);
			return "";
		}
	}

	/**
	 * Accepts a value that starts with any of the filter paths, e.g. filter "1.2" accepts "1.2.5".
	 * A null path array accepts everything; an empty one rejects everything.
	 */
	private boolean checkPath(String[] paths, String moId)
	{
		if (paths != null)
		{
			for (int i = 0; i < paths.length; i++)
			{
				if (moId.startsWith(paths[i]))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Maps a user id to a display name for the wrapper.
	 */
	private String _getUserName(String userId){
		if(userId==null||userId.length()==0){
			return "";
		}
		User user = userManager.getUser(userId);
		if(user==null){
			return userId;
		}
		return user.getName();
	}
	
	public int getMode()
	{
		return mode;
	}

	/**
	 * Derives the display name, logger and event topic from the mode; action methods and listeners
	 * rely on these being set.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		modeName = (this.mode==AlarmInfo.MODE_ALARM)?"告警":"预警";
		logger = LogFactory.getLog((this.mode==AlarmInfo.MODE_ALARM)?AlarmAction.class:ForecastAction.class);
		modeTopic = (this.mode==AlarmInfo.MODE_ALARM)?"alarm":"forecast";
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setAlarmViewManager(AlarmViewManager alarmViewManager) {
		this.alarmViewManager = alarmViewManager;
	}

}
