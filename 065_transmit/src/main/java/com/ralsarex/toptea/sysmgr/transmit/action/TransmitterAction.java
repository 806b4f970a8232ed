package com.ralsarex.toptea.sysmgr.transmit.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.transmit.AlarmTransmitterManager;
import com.ralsarex.toptea.sysmgr.transmit.OutgoingRule;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

/**
 * 告警前转相关的功能 包括：修改前转规则，查看前转规则，保存前转规则。
 * 
 */
public class TransmitterAction extends DispatchAction {
	private AlarmTransmitterManager alarmTransmitterManager;

	/**
	 * 设置前转器管理器，该方法由Spring容器调用。
	 * 
	 * @param _manager
	 *            告警前转器管理器。
	 */
	public void setAlarmTransmitterManager(AlarmTransmitterManager _manager) {
		this.alarmTransmitterManager = _manager;
	}

	/**
	 * 显示所有的前转规则。
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 */
	public ActionForward getTransmitterRules(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		List rules = alarmTransmitterManager.getAllRules();
		request.setAttribute("rules", rules); // 放入request中
		this.setParameterInRequest(request);
		return mapping.findForward("viewTransmitterRules");
	}

	/**
	 * 删除一条前转规则。
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 */
	public ActionForward removeTransmitterRule(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = RequestUtils.getStringParameter(request, "id", null);
		alarmTransmitterManager.removeRule(id);
		this.setParameterInRequest(request);
		return mapping.findForward("remove_success");
	}

	/**
	 * 保存一条前转规则。
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 */
	public ActionForward addTransmitterRule(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String moId = RequestUtils.getStringParameter(request, "moId");
		String[] excludeMoList = RequestUtils.getStringParameters(request,
				"excludeMoList");

		String[] grades = RequestUtils.getStringParameters(request, "grades");
		String moState = RequestUtils.getStringParameter(request, "moState",
				"1");// 默认为激活状态
		String source = RequestUtils.getStringParameter(request, "source",
				null);
		String code = RequestUtils.getStringParameter(request, "code", null);
		int beginHour = RequestUtils.getIntParameter(request, "beginHour", 0);
		int endHour = RequestUtils.getIntParameter(request, "endHour", 23);
		String receiver = RequestUtils.getStringParameter(request, "receiver",
				null);
		String content = RequestUtils
				.getStringParameter(request, "content", null);
		String ruleId = RequestUtils.getStringParameter(request, "ruleId",null);
		String parameter = RequestUtils.getStringParameter(request, "param",null);
		String currentUserId = ((User) Context.getContext().getAttribute(Context.USER)).getId();
		String userId = RequestUtils.getStringParameter(request, "userId", currentUserId);
		OutgoingRule rule = new OutgoingRule();

		// 1.得到规则集对象
		rule.setIncludeMoPaths(moId);
		if (excludeMoList.length != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < excludeMoList.length; i++) {
				sb.append(excludeMoList[i]);
				if (i != excludeMoList.length - 1) {
					sb.append(";");
				}
			}
			rule.setExcludeMoPaths(sb.toString());
		}
		rule.setId(ruleId);
		rule.setCode(code);
		rule.setContent(content);
		rule.setSource(source);
		if (grades.length != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < grades.length; i++) {
				sb.append(grades[i]);
				if (i != grades.length - 1) {
					sb.append(";");
				}
			}
			rule.setGrades(sb.toString());
		}
		rule.setMoState(moState);
		rule.setBeginHour(beginHour);
		rule.setEndHour(endHour);
		rule.setReceiver(receiver);
		rule.setUserId(userId);
		rule.setParameter(parameter);
		request.setAttribute("returnValue", rule.getIncludeMoPaths());

		// 2.保存规则
		if (rule.getId() == null) { // 增加一条规则
			alarmTransmitterManager.addRule(rule);
			return mapping.findForward("create_success");
		} else { // 修改一条规则
			OutgoingRule before = alarmTransmitterManager.getRule(rule.getId());
			rule.setPriority(before.getPriority());
			alarmTransmitterManager.updateRule(rule);
			return mapping.findForward("modify_success");
		}
	}

	/**
	 * 提升一条前转规则的优先级。
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 */
	public ActionForward upgradeTransmitterRule(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		alarmTransmitterManager.upgradeRule(id);
		this.setParameterInRequest(request);
		return mapping.findForward("upgrade_success");
	}

	/**
	 * 降低一条前转规则的优先级。
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 */
	public ActionForward degradeTransmitterRule(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		alarmTransmitterManager.degradeRule(id);
		this.setParameterInRequest(request);
		return mapping.findForward("degrade_success");
	}

	/**
	 * 调整好div的样式。
	 * 
	 * @param request
	 *            HttpServletRequest 。
	 */
	private void setParameterInRequest(HttpServletRequest request) {
		String divId = RequestUtils
				.getStringParameter(request, "divId", null);
		if (divId != null) {
			request.setAttribute("returnValue", divId);
		}
	}

}
