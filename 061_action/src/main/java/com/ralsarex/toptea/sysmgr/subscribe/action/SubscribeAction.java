/*
 * Struts handlers for listing, saving and deleting subscriptions, with the handler picked per
 * request by DispatchAction. Saving turns request parameters into a SubscribeEntity, joining
 * multi-valued parameters with ';' and building one SubscribeStrategy per id in the strategyIds
 * parameter. It then hands the entity to SubscribeManager as a new record or an update. Removal
 * deletes each listed id and then reuses the listing handler, so the same view is shown again.
 * Both managers are set through setters and shared by every request this action serves.
 */
package com.ralsarex.toptea.sysmgr.subscribe.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeEntity;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeManager;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeStrategy;

import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

public class SubscribeAction extends DispatchAction {
	private Log logger = LogFactory.getLog(SubscribeAction.class);
	/**
	 * Every handler calls this without a null check, so it must be set before any request arrives.
	 */
	private SubscribeManager subscribeManager;
	private ConfigManager configManager;
	public void setSubscribeManager(SubscribeManager _manager) {
		subscribeManager = _manager;
	}

	public void setConfigManager(ConfigManager _manager) {
		configManager = _manager;
	}

	public ActionForward getUserSubscribes(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Only the root node's string form reaches the view, as rootCaption.
		ConfigTreeNode root = (ConfigTreeNode) configManager
				.getConfigViewModel().getRoot();
		request.setAttribute("rootCaption", root.toString());
		List subscribes = subscribeManager.getAllSubscribes();
		// An empty or null list leaves userSubscribes unset, so the view must treat a missing
		// attribute as "no subscriptions".
		if (subscribes != null && subscribes.size() != 0) {
			request.setAttribute("userSubscribes", subscribes);
		}
		return mapping.findForward("viewSubscribes");
	}
	
	public ActionForward addUserSubscribe(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String userId = RequestUtils.getStringParameter(request, "userId", null);
		// A missing or empty userId falls back to the logged-in user from the Context.
		if(userId == null || userId.length() == 0) {
			userId = ((User)  Context.getContext().getAttribute(Context.USER)).getId();
		}
		String source = RequestUtils.getStringParameter(request, "source", null);
		String code = RequestUtils.getStringParameter(request, "code", null);
		String[] originalGrades = RequestUtils.getStringParameters(request, "originalGrades");
		StringBuffer originalGradeStr = new StringBuffer();
		// Grades are joined in request order with ';' between them. For example, values 1, 3 and 4
		// give "1;3;4", and no values give "".
		if(originalGrades != null && originalGrades.length != 0) {
			for(int i = 0; i < originalGrades.length; i ++) {
				originalGradeStr.append(originalGrades[i]);
				if(i != originalGrades.length -1)
					originalGradeStr.append(";");
			}
		}
		String moState = RequestUtils.getStringParameter(request, "moState", "1");
		String[] moIds = RequestUtils.getStringParameters(request, "moList");
		String content = RequestUtils.getStringParameter(request, "content", null);
		String subscribeId = RequestUtils.getStringParameter(request, "subscribeId", null);
		int remindPeriod = RequestUtils.getIntParameter(request, "remindPeriod", 0);
		String message = RequestUtils.getStringParameter(request, "message", subscribeManager.getDefaultSendMessge());
		RequestUtils.getStringParameter(request, "receivers", null);
		int beginHour = RequestUtils.getIntParameter(request, "beginHour", 0);
		int endHour = RequestUtils.getIntParameter(request, "endHour", 23);
		boolean forSelf = RequestUtils.getBooleanParameter(request,"forSelf", true);
		boolean logicMode = RequestUtils.getBooleanParameter(request,"logicMode", true);
		String isSend = RequestUtils.getStringParameter(request, "isSend", null);
		int timeLimit = RequestUtils.getIntParameter(request, "timeLimit", 0);
		RequestUtils.getStringParameter(request, "dutyOfficer", null);
		int remindTimes = RequestUtils.getIntParameter(request, "remindTimes", 0);
		String moCaptions = RequestUtils.getStringParameter(request, "moCaptions",
				null);
		String remark = RequestUtils.getStringParameter(request, "remark",
				null);
		SubscribeEntity subscribe = new SubscribeEntity();
		subscribe.setLogicMode(logicMode);
		subscribe.setMessage(message);
		String[] alarmCodes = RequestUtils.getStringParameters(request, "alarm");
		String[] checkers = RequestUtils.getStringParameters(request, "checker");
		// Codes and checker names are stored only when at least one value was sent. Otherwise the
		// entity's fields keep whatever SubscribeEntity sets by default.
		if(alarmCodes.length != 0) {
			StringBuffer codeIdsBuf = new StringBuffer();
			for(int i = 0; i < alarmCodes.length; i ++) {
				String codeId = alarmCodes[i];
				codeIdsBuf.append(codeId);
				if(i != alarmCodes.length-1)
					codeIdsBuf.append(";");
			}
			subscribe.setCodeIds(codeIdsBuf.toString());
		}
		if(checkers.length != 0) {
			StringBuffer checkerNamesBuf = new StringBuffer();
			for(int i = 0; i < checkers.length; i ++) {
				String checkerName = checkers[i];
				checkerNamesBuf.append(checkerName);
				if(i != checkers.length -1)
					checkerNamesBuf.append(";");
			}
			subscribe.setCheckerNames(checkerNamesBuf.toString());
		}
		// Without a subscribeId this is a new subscription and gets a fresh UUID. The id must be
		// set here, before the strategy loop, because each strategy copies it as its ruleId.
		subscribe.setId(subscribeId==null ? AlarmUtil.getUUID() : subscribeId);
		subscribe.setSource(source);
		subscribe.setCode(code);
		subscribe.setGrades(originalGradeStr.toString());
		subscribe.setContentPattern(content);
		StringBuffer paths = new StringBuffer();
		// Paths are joined with ';' the same way as grades.
		for(int i = 0; i < moIds.length; i ++) {
			String id = moIds[i];
			paths.append(id);
			if(i != moIds.length -1)
				paths.append(";");
		}
		subscribe.setIncludePaths(paths.toString());
		subscribe.setUserId(userId);
		subscribe.setBeginHour(beginHour);
		subscribe.setEndHour(endHour);
		subscribe.setMoState(moState);
		subscribe.setRemindPeriod(remindPeriod);
		subscribe.setMoCaptions(moCaptions);
		subscribe.setForSelf(forSelf);
		subscribe.setRemark(remark);
		subscribe.setTimeLimit(timeLimit);
		subscribe.setRemindTimes(remindTimes);
		String strategyIds = request.getParameter("strategyIds");
		logger.debug("[strategyIds] : " + strategyIds);
		// three ';'-separated groups, each a ','-separated list of strategy ids
		String [] temp = strategyIds == null ? new String[0] : strategyIds.split(";",3);
		for(int i = 0; i < temp.length; i ++){
			// Empty groups are skipped, so a trailing or doubled ';' adds no strategy.
			if(temp[i].length()>0){
				String [] ids = temp[i].split(",");
				
				for (int j=0; j<ids.length; j++) {
					String id = ids[j]; //id="0_1", "1_3", etc.
					logger.debug(i+" "+j+" [id] : " + id);
					// The type is the number before the first '_' in the id. A non-numeric prefix
					// makes parseInt throw NumberFormatException and aborts the whole save.
					int type = Integer.parseInt(id.split("_")[0]);
					SubscribeStrategy strategy = new SubscribeStrategy();
					strategy.setRuleId(subscribe.getId());
					strategy.setType(type);
					// Type 0 has the fixed expression "0". Types 1 and 2 read their settings from
					// parameters suffixed with the full id. For example, id "1_3" reads
					// timeUnit_1_3, timeInterval_1_3 and count_1_3, giving
					// "1:unit:interval:count". Any other type leaves the expression unset.
					if(type == 0) {
						strategy.setExpression("0");
					}
					else if(type == 1) {
						strategy.setExpression(
									"1:" 
									+ request.getParameter("timeUnit_"+id)
									+ ":"
									+ request.getParameter("timeInterval_"+id) 
									+ ":"
									+ request.getParameter("count_"+id));
					}
					else if(type == 2) {
						strategy.setExpression(
								"2:" 
								+ request.getParameter("timeUnit_"+id)
								+ ":"
								+ request.getParameter("timeInterval_"+id));						
					}
					strategy.setReceivers(request.getParameter("receivers_"+id));
					// Priority counts down within a group, so earlier ids rank higher. With three
					// ids, the first gets 2 and the last gets 0. Each group restarts its own
					// count.
					strategy.setPriority(ids.length-j-1);
					// Every strategy copies the subscription's hour window, remind settings and
					// grades rather than taking its own values.
					strategy.setBeginHour(beginHour);
					strategy.setEndHour(endHour);
					strategy.setRemindPeriod(remindPeriod);
					strategy.setRemindTimes(remindTimes);
					strategy.setGrades(originalGradeStr.toString());
					subscribe.addStrategy(strategy);
					
					logger.debug(i+" "+j+" [id] : " + id + " addStrategy");
				}
				
			}
		}
		// The same test that chose a UUID above decides between add and update, passing isSend
		// through unchanged.
		if(subscribeId == null)
			subscribeManager.addSubscribe(subscribe, isSend);
		else
			subscribeManager.updateSubscribe(subscribe, isSend);
		return mapping.findForward("saveOk");
	}
	
	public ActionForward removeSubscribe(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String ids = RequestUtils.getStringParameter(request, "ids", null);
		String isSend = RequestUtils.getStringParameter(request, "isSend", null);
		// Ids are ';'-separated. StringTokenizer drops empty tokens, so "a;;b" removes only a and
		// b.
		StringTokenizer st = new StringTokenizer(ids, ";");
		while(st.hasMoreTokens()) {
			String id = st.nextToken();
			if(id != null)
				subscribeManager.removeSubscibe(id, isSend);
		}
		// Delegating to the listing handler reloads the list after the removals and forwards to
		// viewSubscribes, not to a separate result page.
		return getUserSubscribes(mapping, form, request, response);
	}
}
