/*
 * Serves web requests for alarm owner rules as a Struts dispatch action. Each handler reads
 * request parameters, builds an AlarmOwnerRuleEntity and passes it to the injected
 * AlarmOwnerRuleManager to add, update, list or delete rules, then returns a named forward.
 * getAllRules also needs the injected ConfigManager, to show the caption of the object tree's
 * root. Adding and modifying share one handler, which chooses insert or update from whether a rule
 * id was sent.
 */
package com.ralsarex.toptea.sysmgr.fm.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.fm.AlarmOwnerRuleEntity;
import com.ralsarex.toptea.sysmgr.fm.AlarmOwnerRuleManager;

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

/**
 * 告警责任人定义Action
 */
public class AlarmOwnerRuleAction extends DispatchAction {
	/**
	 * log
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	private BusinessLogger businsessLogger;
	/**
	 * 告警责任人规则业务层对象
	 */
	private AlarmOwnerRuleManager alarmOwnerRuleManager;

	/**
	 * 拓扑管理业务层对象
	 */
	private ConfigManager configManager;

	/**
	 * @param alarmOwnerRuleManager
	 *            告警责任人规则业务层对象
	 */
	public void setAlarmOwnerRuleManager(
			AlarmOwnerRuleManager alarmOwnerRuleManager) {
		this.alarmOwnerRuleManager = alarmOwnerRuleManager;
	}

	/**
	 * @param configManager
	 *            拓扑管理业务层对象
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * @param businsessLogger
	 *            businsessLogger to set
	 */
	public void setBusinessLogger(BusinessLogger businsessLogger) {
		this.businsessLogger = businsessLogger;
	}

	/**
	 * 原样返回参数值
	 * 
	 * @param request
	 *            请求
	 * @param value
	 *            参数值
	 * @return 参数值
	 */
	private String decode(HttpServletRequest request, String value) {
		// Returns the value unchanged, so parameters passed through it reach the entity exactly as
		// the request decoded them.
		return value;
	}

	/**
	 * 增加告警责任人规则
	 */
	public ActionForward addRule(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// When no owner user id is sent, or it is empty, the rule belongs to the user held in the
		// current Context.
		String userId = RequestUtils.getStringParameter(request, "userId", null);
		if (userId == null || userId.length() == 0) {
			User owner = (User) Context.getContext().getAttribute(Context.USER);
			userId = owner.getId();
		}

		String source = decode(request, RequestUtils.getStringParameter(
				request, "alarmsourcevalue", null)); // 告警源名称
		String code = decode(request, RequestUtils.getStringParameter(request,
				"alarmcode", null)); // 告警码
		// Defaults when absent: grade 0, object state "1" and logic mode true; the other string
		// fields stay null.
		int miniGrade = RequestUtils.getIntParameter(request, "mogradevalue",
				0); // 所选告警等级

		String moState = decode(request, RequestUtils.getStringParameter(
				request, "mostatevalue", "1")); // 所选对象状态
		String moIds = RequestUtils.getStringParameter(request, "moids", null); // 所选对象路径ID
		String content = decode(request, RequestUtils.getStringParameter(
				request, "alarmpattern", null)); // 正则表达式
		String subscribeId = RequestUtils.getStringParameter(request,
				"subscribeId", null);// 规则ID
		String owners = RequestUtils.getStringParameter(request,
				"resposiblepersonids", null); // 选择的责任人ID
		boolean logicMode = RequestUtils.getBooleanParameter(request, "logic",
				true);

		String moCaptions = decode(request, RequestUtils.getStringParameter(
				request, "mocaption", null));

		String remark = decode(request, RequestUtils.getStringParameter(
				request, "remark", null));

		AlarmOwnerRuleEntity subscribe = new AlarmOwnerRuleEntity();

		subscribe.setLogicMode(logicMode);

		String alarmCodes = RequestUtils.getStringParameter(request, "codeids",
				null); // 选择的告警码IDs

		String checkers = decode(request, RequestUtils.getStringParameter(
				request, "checkernames", null)); // 选择的监测点名称

		String alarmContent = RequestUtils.getStringParameter(request,
				"alarmcontent", null);// 告警信息内容
		boolean alarmContentReg = RequestUtils.getBooleanParameter(request,
				"alarmcontentreg", false);// 告警信息内容是否为正则表达式

		subscribe.setCodeIds(alarmCodes);
		subscribe.setCheckerNames(checkers);
		subscribe.setId(subscribeId);
		subscribe.setSource(source);
		subscribe.setCode(code);
		subscribe.setMiniGrade(miniGrade);
		subscribe.setContentPattern(content);
		subscribe.setIncludePaths(moIds);
		subscribe.setUserId(userId);
		subscribe.setMoState(moState);
		subscribe.setMoCaptions(moCaptions);
		subscribe.setOwners(owners);
		subscribe.setRemark(remark);
		subscribe.setAlarmContent(alarmContent);
		subscribe.setAlarmContentReg(alarmContentReg);

		// Only a missing subscribeId parameter creates a new rule; any value sent, even an empty
		// one, is taken as the id of a rule to update. Both paths forward to saveOk.
		if (subscribeId == null) {
			alarmOwnerRuleManager.addRule(subscribe);
		} else {

			alarmOwnerRuleManager.modifyRule(subscribe);
		}
		return actionMapping.findForward("saveOk");
	}

	/**
	 * 修改已有的告警责任人规则
	 */
	public ActionForward modifyRule(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Delegates fully to addRule, so whether a rule is updated depends only on whether
		// subscribeId is present.
		return addRule(actionMapping, actionForm, request, response);
	}

	/**
	 * 得到所有的告警责任人规则
	 */
	public ActionForward getAllRules(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Exposes the string form of the configuration view's root node as rootCaption for the
		// list page.
		ConfigTreeNode root = (ConfigTreeNode) configManager
				.getConfigViewModel().getRoot();
		request.setAttribute("rootCaption", root.toString());

		List subscribes = alarmOwnerRuleManager.getAllRules();

		// The rules attribute is set only for a non-empty list, so with no rules the page finds it
		// absent rather than empty.
		if (subscribes != null && subscribes.size() != 0) {
			request.setAttribute("viewAlarmOwnerRules", subscribes);
		}

		return actionMapping.findForward("viewAlarmOwnerRules");
	}

	/**
	 * 批量删除告警责任人规则
	 */
	public ActionForward removeRule(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String ids = RequestUtils.getStringParameter(request, "ids", null);
		// Ids arrive as one ";"-separated string, and StringTokenizer skips empty pieces: "a;;b;"
		// deletes a and b, each with its own deleteRule call.
		StringTokenizer st = new StringTokenizer(ids, ";");
		while (st.hasMoreTokens()) {
			String id = st.nextToken();
			if (id != null) {
				alarmOwnerRuleManager.deleteRule(id);
			}
		}

		// Forwards to the list view after the deletions, however many ids were given.
		return actionMapping.findForward("viewAlarmOwnerRuleList");
	}
}
