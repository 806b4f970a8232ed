/*
 * Handles web requests for alarm grade-upgrade rules as a Struts dispatch action, where the
 * request's dispatch parameter picks which public method runs. Each handler reads request
 * parameters and calls the injected AlarmDefineManager to list, save, delete or reorder rules,
 * then returns a named forward. The manager must be set through its setter before requests arrive,
 * since every handler except getDefineRule calls it. createDefineRule does most of the work. It
 * turns flat form fields and semicolon-joined lists into one AlarmGradeDefineInfo with an ordered
 * list of AlarmGradeStrategyInfo entries.
 */
package com.ralsarex.toptea.sysmgr.fm.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.fm.AlarmDefineManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmGradeDefineInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmGradeStrategyInfo;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.ServletRequestUtils;

public class AlarmDefineAction extends DispatchAction {

	/**
	 * Injected service that does the storing and lookup; the handlers only pass request data to it
	 * and pick the forward.
	 */
	private AlarmDefineManager alarmDefineManager;

	/**
	 * @param alarmDefineManager the alarmDefineManager to set
	 */
	public void setAlarmDefineManager(AlarmDefineManager alarmDefineManager) {
		this.alarmDefineManager = alarmDefineManager;
	}

	/**
	 * 查看所有告警升级规则
	 */
	public ActionForward viewAllRules(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
		// Puts whatever the manager returns under the request attribute "rules" so the
		// viewAllRules page can render it.
		httpServletRequest.setAttribute("rules", alarmDefineManager.getAllRules());
		return actionMapping.findForward("viewAllRules");
	}

	/**
	 * 新增告警升级规则
	 */
	public ActionForward createDefineRule(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws Exception {

		AlarmGradeDefineInfo defineInfo = new AlarmGradeDefineInfo();
		// The rule's owner comes from the logged-in user held in Context, not from any form field.
		User owner = (User) Context.getContext().getAttribute(Context.USER);
		// Missing string parameters default to the empty string and missing booleans or ints to
		// false or 0, so these values are not null; only remark, read straight from the request,
		// is null when absent.
		String id = ServletRequestUtils.getStringParameter(httpServletRequest, "id", "");
		String moId = ServletRequestUtils.getStringParameter(httpServletRequest, "moId", "");
		boolean isIncludeChildren = ServletRequestUtils.getBooleanParameter(httpServletRequest, "isIncludeChildren", false);
		String source = ServletRequestUtils.getStringParameter(httpServletRequest, "source", "");
		String code = ServletRequestUtils.getStringParameter(httpServletRequest, "code", "");
		String type = ServletRequestUtils.getStringParameter(httpServletRequest, "typeId", "");
		String alarmContent = ServletRequestUtils.getStringParameter(httpServletRequest, "alarmContent", "");
		boolean isRegExpr = ServletRequestUtils.getBooleanParameter(httpServletRequest, "isRegExpr", false);
		String[] originalGrades = ServletRequestUtils.getStringParameters(httpServletRequest, "originalGrades");
		String timeCycle = ServletRequestUtils.getStringParameter(httpServletRequest, "timeCycle", "");
		String count = ServletRequestUtils.getStringParameter(httpServletRequest, "counts", "");
		String moCaptions = ServletRequestUtils.getStringParameter(httpServletRequest, "moCaption", "");
		int moState = ServletRequestUtils.getIntParameter(httpServletRequest, "moState", 0);
		String repeat = ServletRequestUtils.getStringParameter(httpServletRequest, "repeats", "");
		String deadLine = ServletRequestUtils.getStringParameter(httpServletRequest, "deadLines", "");
		String strategy = ServletRequestUtils.getStringParameter(httpServletRequest, "strategys", "");
		String targetGrade = ServletRequestUtils.getStringParameter(httpServletRequest, "targetGrades", "");
		String targetContent = ServletRequestUtils.getStringParameter(httpServletRequest, "targetContents", "");
		String target = ServletRequestUtils.getStringParameter(httpServletRequest, "targets", "");
		String targetSource = ServletRequestUtils.getStringParameter(httpServletRequest, "targetSources", "");
		String targetCode = ServletRequestUtils.getStringParameter(httpServletRequest, "targetCodes", "");
		String remark = httpServletRequest.getParameter("remark");

		try {
			//基本信息
			defineInfo.setRuleId(id);
			defineInfo.setUserId(owner.getId());
			defineInfo.setMoId(moId);
			defineInfo.setIncludeChildren(isIncludeChildren);
			defineInfo.setSource(source);
			defineInfo.setCode(code);
			defineInfo.setType(type);
			defineInfo.setAlarmContent(alarmContent);
			defineInfo.setRegExpr(isRegExpr);
			defineInfo.setCheckTime(timeCycle);
			defineInfo.setCaption(moCaptions);
			defineInfo.setState(moState);
			// Joins the selected grades with ";" and no trailing separator, e.g. ["2","4","5"]
			// gives "2;4;5"; an empty selection leaves the empty string.
			String originalGradeStr = "";
			if (originalGrades != null && originalGrades.length != 0) {
				int length = originalGrades.length;
				for (int i = 0; i < length; i++) {
					originalGradeStr += originalGrades[i];
					if (i != originalGrades.length - 1)
						originalGradeStr += ";";
				}
			}
			defineInfo.setOriginalGrades(originalGradeStr);
			defineInfo.setRemark(remark);

			//策略
			ArrayList<AlarmGradeStrategyInfo> strategyList = new ArrayList<AlarmGradeStrategyInfo>();
			// A non-empty "strategys" value means the rule uses a list of escalation strategies;
			// otherwise one mapped grade is stored. Numeric lists are split on ";" and target
			// lists on ";#;", and all are read by the same index i, so each list must have at
			// least as many entries as strategys, in matching order.
			if (strategy != null && !"".equals(strategy)) {
				//如果是按策略形式
				String[] strategys = strategy.split(";");
				String[] counts = count.split(";");
				String[] repeats = repeat.split(";");
				String[] deadLines = deadLine.split(";");
				String[] targetGrades = targetGrade.split(";");
				String[] targets = target.split(";#;");
				String[] targetContents = targetContent.split(";#;");
				String[] targetCodes = targetCode.split(";#;");
				String[] targetSources = targetSource.split(";#;");
				for (int i = 0; i < strategys.length; i++) {
					AlarmGradeStrategyInfo info = new AlarmGradeStrategyInfo();
					info.setRuleId(id);
					// Any entry that is not an integer throws NumberFormatException here, which
					// the catch below prints and rethrows, so nothing is saved.
					info.setCount(new Integer(counts[i]));
					info.setLimitTime(new Integer(deadLines[i]));
					// Priority is the position in the submitted list: the first strategy gets 0,
					// the second 1, and so on.
					info.setPriority(new Integer(i));
					info.setRepeatTime(new Integer(repeats[i]));
					info.setStrategy(new Integer(strategys[i]));
					info.setTargetGrade(new Integer(targetGrades[i]));

					// Only strategies 1 and 4 carry target values, and each target piece has its
					// first character dropped, e.g. a piece "xABC" is stored as "ABC". Other
					// strategies leave the target fields unset.
					if ((info.getStrategy().intValue() == 1) || (info.getStrategy().intValue() == 4)) {
						info.setTarget(targets[i].substring(1, targets[i].length()));
						info.setTargetCode(targetCodes[i].substring(1, targetCodes[i].length()));
						info.setTargetSource(targetSources[i].substring(1, targetSources[i].length()));
						info.setTargetContent(targetContents[i].substring(1, targetContents[i].length()));
					}

					strategyList.add(info);
				}
			} else {
				//如果不是策略形式
				int mapGrade = ServletRequestUtils.getIntParameter(httpServletRequest, "mapGrade", 0);
				defineInfo.setMapGrade(mapGrade);
			}
			defineInfo.setStrategys(strategyList);
		} catch (Exception e) {
			// A failure while building the rule is printed and rethrown, so the add or modify
			// below never runs on a half-built rule.
			e.printStackTrace();
			throw e;
		}
		// An empty id, the default when the parameter is missing, creates a new rule; any other id
		// updates that rule, and each branch returns its own forward.
		if (id == null || "".equals(id)) {
			alarmDefineManager.addRule(defineInfo);
			return actionMapping.findForward("create_success");
		} else {
			alarmDefineManager.modifyRule(defineInfo);
			return actionMapping.findForward("modify_success");
		}
	}

	/**
	 * 转到告警升级规则列表
	 */
	public ActionForward getDefineRule(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws Exception {
		// Only forwards to the list page without loading data, unlike viewAllRules, which also
		// sets the "rules" attribute.
		return actionMapping.findForward("viewAllRules");
	}

	/**
	 * 删除告警升级规则
	 */
	public ActionForward deleteDefineRule(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws Exception {

		// The raw id, null if absent, goes straight to the manager; remove_success is returned
		// whenever deleteRule returns without throwing.
		String ruleId = httpServletRequest.getParameter("id");
		alarmDefineManager.deleteRule(ruleId);
		return actionMapping.findForward("remove_success");
	}

	/**
	 * 修改告警升级规则优先级
	 */
	public ActionForward modifyRulePriority(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws Exception {

		String id = ServletRequestUtils.getStringParameter(httpServletRequest, "id");
		// The offset defaults to 1 when missing or not a number; how it moves the rule is decided
		// by the manager.
		int offset = ServletRequestUtils.getIntParameter(httpServletRequest, "offset", 1);
		alarmDefineManager.modifyRulePriority(id, offset);
		return actionMapping.findForward("modify_success");
	}

}
