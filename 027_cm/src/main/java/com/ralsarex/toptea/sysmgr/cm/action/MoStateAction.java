/*
 * Struts dispatch handlers for object-state rules and object sets; each handler reads request
 * parameters, calls moStateManager, stores a text result in the "message" request attribute and
 * returns a named forward. updateMosState builds one MoStateRule per known object from shared form
 * values plus per-object parameters suffixed with "_" and the object id. It saves them in one
 * batch, then deletes the comma-separated rule ids one by one and totals added, modified, deleted
 * and failed counts. Any exception in a handler is caught, logged and turned into the message, so
 * the forward is still returned. configManager and moStateManager are injected through the setters
 * and must be set before any request.
 */
package com.ralsarex.toptea.sysmgr.cm.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.state.MoSet;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateManager;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateRule;
import com.ralsarex.toptea.sysmgr.cm.state.OperationResult;
import com.ralsarex.toptea.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.ServletRequestUtils;

/**
 * 功能：对象状态Action
 */
public class MoStateAction extends DispatchAction {
	
	private Log logger = LogFactory.getLog(getClass());	
	
	/**
	 * Used only to check that a submitted object id exists; ids for which findMoById returns null
	 * are dropped without any message.
	 */
	private ConfigManager configManager;
	
	/**
	 * Performs all saves and deletes; this class only prepares input and formats results.
	 */
	private MoStateManager moStateManager;
	
	public ActionForward updateMosState(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		String message = null;
		try{
			// If no user is in the context, the first user.getId() call throws, and the catch
			// block reports that as the message.
			User user = (User)Context.getContext().getAttribute(Context.USER);
			//设置状态
			int status = ServletRequestUtils.getIntParameter(request,"status",-1);
			//将要进入的状态
			String toState = ServletRequestUtils.getStringParameter(request,"toState",null);
			//填写的备注
			String note = ServletRequestUtils.getStringParameter(request,"note",null);
			//开始时间
			String beginTimeStr = ServletRequestUtils.getStringParameter(request,"beginTime",null);
			//结束时间
			String endTimeStr = ServletRequestUtils.getStringParameter(request,"endTime",null);
			//转换时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Empty or missing text gives null; text not in the pattern throws ParseException
			// before any rule is saved, so nothing is written in that case.
			Date beginTime = (beginTimeStr != null && beginTimeStr.length() > 0) ? sdf.parse(beginTimeStr) : null;
			Date endTime = (endTimeStr != null && endTimeStr.length() > 0) ? sdf.parse(endTimeStr) : null;
			//工单号
			String workId = ServletRequestUtils.getStringParameter(request,"workId",null);
			//设进入时间定时表达式
			String beginCron = ServletRequestUtils.getStringParameter(request,"beginCron",null);
			//设离开时间定时表达式
			String endCron = ServletRequestUtils.getStringParameter(request,"endCron",null);
			//状态设置类型
			int type = ServletRequestUtils.getIntParameter(request,"type",0);
			//唯一标识
			String sid = request.getParameter("sid");
			logger.debug("[status] : " + status);
			logger.debug("[toState] : " + toState);
			logger.debug("[note] : " + note);
			logger.debug("[beginTime] : " + beginTimeStr);
			logger.debug("[endTime] : " + endTimeStr);
			logger.debug("[workId] : " + workId);
			logger.debug("[sid] : " + sid);
			logger.debug("[beginCron] : " + beginCron);
			logger.debug("[endCron] : " + endCron);
			logger.debug("[type] : " + type);
			if(sid == null || sid.length() == 0){
				//未提供SID时生成新的，本次提交的规则共用同一SID
				sid = StringUtil.createUUID();
			}
			//获取要提交的多个对象
			List<MoStateRule> ruleList = new ArrayList<MoStateRule>();
			// With no moIds, an empty list is still passed to updateMoState below.
			String[] moIds = request.getParameterValues("moIds");
			if(moIds != null){				
				for(int i=0; i<moIds.length; i++){
					String moId = moIds[i];
					// Unknown ids are not added to ruleList, so they count neither as submitted
					// nor as failed.
					MoInfo mo = configManager.findMoById(moId);
					if(mo != null){						
						//修改前状态
						String fromState = ServletRequestUtils.getStringParameter(request,"fromState_" + moId,null);
						//包含下级
						int includeSub = ServletRequestUtils.getIntParameter(request,"includeSub_" + moId,0);
						//对象状态设置ID
						String ruleId = request.getParameter("ruleId_" + moId);
						MoStateRule rule = new MoStateRule();
						rule.setStatus(status);
						rule.setSid(sid);
						// A non-empty ruleId_ marks an edit of an existing rule and sets modifier
						// fields; otherwise creator fields are set and the id stays unset.
						if(ruleId != null && ruleId.length() > 0){
							//修改
							rule.setId(ruleId);
							rule.setModifierId(user.getId());
							rule.setModifyTime(new Date());
						}else{
							//新增
							rule.setCreatorId(user.getId());
							rule.setCreateTime(new Date());
						}
						rule.setMoId(moId);
						rule.setMoPath(mo.getDotPath());
						// Any positive includeSub_ value means true; a missing parameter defaults
						// to 0, which means false.
						rule.setIncludeSub((includeSub > 0));
						// An empty fromState is not set, so the rule keeps whatever default
						// MoStateRule has.
						if(fromState != null && fromState.length() > 0){
							rule.setFromState(fromState);
						}
						rule.setToState(toState);
						rule.setBeginTime(beginTime);
						rule.setEndTime(endTime);
						if(workId != null && workId.length() > 0){
							rule.setWorkId(workId);
						}
						rule.setNote(note);
						rule.setBeginCron(beginCron);
						rule.setEndCron(endCron);
						rule.setType(type);
						ruleList.add(rule);
					}
				}
			}
			// temp[0] is read as the number added and temp[1] as the number modified, as the
			// message text below labels them.
			int[] temp = this.moStateManager.updateMoState(ruleList);
			int totalCount = ruleList.size();
			//删除
			int delCount = 0;
			String deleteRuleIds = request.getParameter("deleteRuleIds");
			if(deleteRuleIds != null && deleteRuleIds.length() > 0){
				// Every piece of the split counts toward totalCount, so a delete that does not
				// return status 1 shows up as a failure.
				String[] ids = deleteRuleIds.split(",");
				totalCount += ids.length;
				for(int i=0; i<ids.length; i++){
					OperationResult result = this.moStateManager.deleteStateRule(ids[i], user.getId());
					// Only status 1 counts as a successful delete.
					if(result.getStatus() == 1){
						delCount++;
					}
				}
			}
			// Example: 3 rules saved with temp {1,1}, plus "a,b" to delete with one success, gives
			// total 5 and failures 5-1-1-1 = 2.
			int failCount = totalCount - temp[0] - temp[1] - delCount;
			//拼成消息
			message = "共提交规则" + totalCount + "条  ";
			if(temp[0] > 0){
				message += "成功新增" + temp[0] + "条  ";
			}
			if(temp[1] > 0){
				message += "成功修改" + temp[1] + "条   ";
			}
			if(delCount > 0){
				message += "成功删除" + delCount + "条  ";
			}
			if(failCount > 0){
				message += "失败" + failCount + "条";
			}
		}catch(Exception e){			
			// Work already done by the manager before the exception is not undone here.
			logger.error("设置对象状态规则失败:" + e.getMessage(), e);
			message = "设置对象状态规则失败:" + e.getMessage();
		}
		request.setAttribute("message", message);
		// The same forward is used by both delete handlers.
		return mapping.findForward("updateMoSuccess");
	}
	
	/**
	 * 根据SID删除对象状态设置
	 */
	public ActionForward batchDeleteStateRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		String message = null;
		try{
			//登录的用户
			User user = (User)Context.getContext().getAttribute(Context.USER);
			String sid = request.getParameter("sid");
			logger.debug("[sid] : " + sid + " [user] : " + user.getId());
			// sid is passed unchecked and may be null if the parameter is absent.
			OperationResult result = this.moStateManager.batchDeleteStateRule(sid, user.getId());
			message = result.getMessage();
		}catch(Exception e){			
			logger.error("批量删除对象状态规则失败:" + e.getMessage(), e);
			message = "批量删除对象状态规则失败:" + e.getMessage();
		}
		request.setAttribute("message", message);
		return mapping.findForward("updateMoSuccess");
	}
	
	/**
	 * 删除对象状态设置
	 */
	public ActionForward deleteStateRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		String message = null;
		try{
			//登录的用户
			User user = (User)Context.getContext().getAttribute(Context.USER);
			String ruleId = request.getParameter("ruleId");
			logger.debug("[ruleId] : " + ruleId + " [user] : " + user.getId());
			// Deletes a single rule by id with the current user's id; the manager's message is
			// shown as is.
			OperationResult result = this.moStateManager.deleteStateRule(ruleId, user.getId());
			message = result.getMessage();
		}catch(Exception e){			
			logger.error("删除对象状态规则失败:" + e.getMessage(), e);
			message = "删除对象状态规则失败:" + e.getMessage();
		}
		request.setAttribute("message", message);
		return mapping.findForward("updateMoSuccess");
	}
	
	/**
	 * 保存对象集合
	 */
	public ActionForward saveMoSet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		String message = null;
		try{
			// id may be absent for a new set.
			String id = ServletRequestUtils.getStringParameter(request,"id",null);
			String name = ServletRequestUtils.getStringParameter(request,"name",null);
			String desc = ServletRequestUtils.getStringParameter(request,"desc",null);
			logger.debug("[id] : " + id);
			logger.debug("[name] : " + name);
			logger.debug("[desc] : " + desc);
			//保存对象集合
			MoSet moSet = new MoSet();
			moSet.setId(id);
			moSet.setName(name);
			moSet.setDesc(desc);
			String[] moIds = request.getParameterValues("moIds");
			if(moIds != null){				
				for(int i=0; i<moIds.length; i++){
					String moId = moIds[i];
					MoInfo mo = configManager.findMoById(moId);
					if(mo != null){						
						//包含下级
						int includeSub = ServletRequestUtils.getIntParameter(request,"includeSub_" + moId,0);
						logger.debug("[moId] : " + moId + ", [includeSub] : " + includeSub);
						// Any positive includeSub_ value marks the object as including its
						// sub-objects.
						moSet.addMo(moId, (includeSub > 0));
					}
				}
			}
			OperationResult result = this.moStateManager.saveMoSet(moSet);
			// Reads the id from moSet after saveMoSet, so the page receives whatever id the set
			// holds after saving.
			request.setAttribute("id", moSet.getId());
			message = result.getMessage();
		}catch(Exception e){			
			logger.error("保存对象集合失败:" + e.getMessage(), e);
			message = "保存对象集合失败:" + e.getMessage();
		}
		request.setAttribute("message", message);
		// Uses its own "saveMoSet" forward, unlike the rule handlers.
		return mapping.findForward("saveMoSet");
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public void setMoStateManager(MoStateManager moStateManager) {
		this.moStateManager = moStateManager;
	}
}
