package com.ralsarex.toptea.auc.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * <p>
 * Title: TopTea AUC
 * </p>
 * <p>
 * Description: 用户登陆登出控制
 * </p>
 */

public class UserAction extends DispatchAction
{
	/**
	 * 用户注销
	 * 
	 * @param mapping
	 *            ActionMapping struts配置对象
	 * @param form
	 *            ActionForm struts表单对象
	 * @param request
	 *            HttpServletRequest http请求对象
	 * @param response
	 *            HttpServletResponse http回应对象
	 * @return ActionForward struts转向指令
	 * @throws Exception
	 */
  public ActionForward logout(
  		ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception
  {
  	// Expects a logged-in user in the context; loginuser is dereferenced without a check.
  	User loginuser=(User)Context.getContext().getAttribute(Context.USER);
  BusinessLogger logManager=(BusinessLogger)Context.getContext().
  	getAttribute("businessLogger");
  // The logout is logged first, while the user and logger are still read from the context.
  logManager.log("auc",loginuser.getId(),"用户注销");
     
        // The context is reset before the session is invalidated, then the login page is shown.
        Context.getContext().reset();
        request.getSession().invalidate();
        return mapping.findForward("login");
  }	
}
