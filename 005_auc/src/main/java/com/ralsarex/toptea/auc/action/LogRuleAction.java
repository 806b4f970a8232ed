/*
 * Struts dispatch action that builds LogRule objects from request parameters and hands them to the
 * injected LogRuleManager to add, update or delete rules. Each path stores a "message" request
 * attribute and forwards to "logRuleSuccess" or "logRuleError". Add and update first check a
 * one-time "rept" token kept in the session. The manager must be set through its setter before any
 * dispatch method runs.
 */
package com.ralsarex.toptea.auc.action;

import com.ralsarex.toptea.auc.LogRule;
import com.ralsarex.toptea.auc.LogRuleManager;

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
 * <P>
 * Title: TopTea AUC
 * </P>
 */

public class LogRuleAction extends DispatchAction
{
	private Log logger=LogFactory.getLog(getClass());
	/**
	 * Set from outside through setLogRuleManager; all three dispatch methods call it without a
	 * null check.
	 */
	private LogRuleManager logRuleManager;

	public LogRuleManager getLogRuleManager()
	{
		return logRuleManager;
	}

	public void setLogRuleManager(LogRuleManager logRuleManager)
	{
		this.logRuleManager=logRuleManager;
	}

	public ActionForward addLogRule(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		try{
			// The form's "rept" value must equal the session's "rept" attribute. If the session
			// has none, serept is null, equals returns false and the request is rejected.
			String rept = RequestUtils.getStringParameter(request, "rept","");
			String serept = (String)request.getSession().getAttribute("rept");
			if(!rept.equals(serept)){
				request.setAttribute("message","禁止重复提交");
				return mapping.findForward("logRuleError");
			}
			// Removing the token after one match makes a resubmission of the same form fail the
			// check above.
			request.getSession().removeAttribute("rept");
			// Read raw, so it may be null; only the exact value "1" locks, and anything else,
			// including a missing value, gives 0.
			String isLock = request.getParameter("isLock");
			String opResult = RequestUtils.getStringParameter(request, "opResult","");
			String userId = RequestUtils.getStringParameter(request,"userId","");
			String userIp =RequestUtils.getStringParameter(request,"userIp","");
			String objectId = RequestUtils.getStringParameter(request, "objectId","");
			String objectCaption = RequestUtils.getStringParameter(request, "objectCaption","");
			String doWhat = RequestUtils.getStringParameter(request, "doWhat","");
			String note = RequestUtils.getStringParameter(request, "note","");
			String effectiveTime = RequestUtils.getStringParameter(request, "effectiveTime","");
			String logType = RequestUtils.getStringParameter(request, "logType","");
			String receiverId = RequestUtils.getStringParameter(request, "receiverId","");
			LogRule logRule = new LogRule();
			if(isLock!=null&&!isLock.equals("")&&isLock.equals("1")){
				logRule.setIsLock(1);
			}else{
				logRule.setIsLock(0);
			}
			// Maps "0" to 0 and "1" to 1; any other value, such as "2" or an empty string, gives
			// -1.
			if(opResult!=null&&!opResult.equals("")){
				if(opResult.equals("0")){
					logRule.setResult(0);
				}else if(opResult.equals("1")){
					logRule.setResult(1);
				}else{
					logRule.setResult(-1);
				}
			}else{
				logRule.setResult(-1);
			}
			if(receiverId!=null&&!receiverId.equals("")){
				logRule.setReceiver(receiverId);
			}
			if(userId!=null&&!userId.equals("")){
				logRule.setUserId(userId);
			}
			if(userIp!=null&&!userIp.equals("")){
				logRule.setUserIp(userIp);
			}
			if(objectId!=null&&!objectId.equals("")){
				logRule.setObjectId(objectId);
			}
			if(objectCaption!=null&&!objectCaption.equals("")){
				// Takes the ISO-8859-1 bytes of the decoded parameter and rebuilds the string with
				// the platform default charset. The same step is used for doWhat and note.
				objectCaption = new String(objectCaption.getBytes("ISO-8859-1"));
				// When no objectId was sent, the caption is used as the object id as well.
				if(objectId==null||objectId.equals("")){
					logRule.setObjectId(objectCaption);
				}
				logRule.setObjectCaption(objectCaption);
			}
			if(doWhat!=null&&!doWhat.equals("")){
				doWhat = new String(doWhat.getBytes("ISO-8859-1"));
				logRule.setDoWhat(doWhat);
			}
			if(note!=null&&!note.equals("")){
				note = new String(note.getBytes("ISO-8859-1"));
				logRule.setNote(note);
			}
			if(effectiveTime!=null&&!effectiveTime.equals("")){
				logRule.setEffectiveTime(effectiveTime);
			}
			if(logType!=null&&!logType.equals("")){
				logRule.setLogType(logType);
			}
			// Every exception raised above, including a failing manager call, is logged and turned
			// into the error forward.
			logRuleManager.addLogRule(logRule);
		}catch(Exception e){
			logger.error("日志模块--",e);
			request.setAttribute("message","添加日志规则失败！");
			return mapping.findForward("logRuleError");
		}
			request.setAttribute("message","添加日志规则成功！");
			return mapping.findForward("logRuleSuccess");
	}

	public ActionForward updateLogRule(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
			String rept = RequestUtils.getStringParameter(request, "rept","");
			String serept = (String)request.getSession().getAttribute("rept");
			if(!rept.equals(serept)){
				request.setAttribute("message","禁止重复提交");
				return mapping.findForward("logRuleError");
			}
			request.getSession().removeAttribute("rept");
			String isLock = request.getParameter("isLock");
			String opResult = RequestUtils.getStringParameter(request, "opResult","");
			String userId = RequestUtils.getStringParameter(request,"userId","");
			String userIp =RequestUtils.getStringParameter(request,"userIp","");
			String objectId = RequestUtils.getStringParameter(request, "objectId","");
			String objectCaption = RequestUtils.getStringParameter(request, "objectCaption","");
			String doWhat = RequestUtils.getStringParameter(request, "doWhat","");
			String note = RequestUtils.getStringParameter(request, "note","");
			String effectiveTime = RequestUtils.getStringParameter(request, "effectiveTime","");
			String logType = RequestUtils.getStringParameter(request, "logType","");
			String receiverId = RequestUtils.getStringParameter(request, "receiverId","");
			// The rule id is required; an empty "logRuleId" forwards to the error page without
			// setting a message.
			String id = RequestUtils.getStringParameter(request, "logRuleId","");
			if (id == null || id.equals("")){
				return mapping.findForward("logRuleError");
			}
			LogRule logRule = new LogRule();
			logRule.setId(id);
			if(isLock!=null&&!isLock.equals("")&&isLock.equals("1")){
				logRule.setIsLock(1);
			}else{
				logRule.setIsLock(0);
			}
			// Unlike addLogRule, an empty opResult leaves the result unset instead of forcing it
			// to -1.
			if (opResult != null && !opResult.equals("")) {
				if (opResult.equals("0")) {
					logRule.setResult(0);
				} else if (opResult.equals("1")) {
					logRule.setResult(1);
				} else {
					logRule.setResult(-1);
				}
			}
			if(receiverId!=null&&!receiverId.equals("")){
				logRule.setReceiver(receiverId);
			}
			if (userId != null && !userId.equals("")) {
				logRule.setUserId(userId);
			}
			if (userIp != null && !userIp.equals("")) {
				logRule.setUserIp(userIp);
			}
			if (objectId != null && !objectId.equals("")) {
				logRule.setObjectId(objectId);
			}
			// Unlike addLogRule, the caption is never copied into objectId here.
			if (objectCaption != null && !objectCaption.equals("")) {
				objectCaption = new String(objectCaption.getBytes("ISO-8859-1"));
				logRule.setObjectCaption(objectCaption);
			}
			if (doWhat != null && !doWhat.equals("")) {
				doWhat = new String(doWhat.getBytes("ISO-8859-1"));
				logRule.setDoWhat(doWhat);
			}
			if (note != null && !note.equals("")) {
				note = new String(note.getBytes("ISO-8859-1"));
				logRule.setNote(note);
			}
			if (effectiveTime != null && !effectiveTime.equals("")) {
				logRule.setEffectiveTime(effectiveTime);
			}
			if (logType != null && !logType.equals("")) {
				logRule.setLogType(logType);
			}						
		// No try/catch here, so a failing update propagates its exception out of the action.
		logRuleManager.updateLogRule(logRule);
		request.setAttribute("message","修改日志规则成功！");
		return mapping.findForward("logRuleSuccess");
	}
	public ActionForward deleteLogRule(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		// A missing or non-numeric "index" makes parseInt throw NumberFormatException.
		int index = Integer.parseInt(request.getParameter("index"));
		String logRuleId = "";
		// Bounds the count by the number of distinct parameter names. For example, with "index",
		// "logRuleId0" and "logRuleId1" the map has 3 names, so index may be 1 to 3.
		if(index<1||index>request.getParameterMap().size()){
			return mapping.findForward("logRuleError");
		}
		String[] id = new String[index] ;
		// Reads logRuleId0 up to logRuleId(index-1); for index 2 these are logRuleId0 and
		// logRuleId1, and any missing one is stored as "".
		for(int i=0;i<index;i++){
			logRuleId = RequestUtils.getStringParameter(request,"logRuleId"+i,"");
			id[i] = logRuleId;
		}
		logRuleManager.deleteLogRule(id);
		request.setAttribute("message","删除日志规则成功！");
		return mapping.findForward("logRuleSuccess");
	}

}
