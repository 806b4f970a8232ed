/*
 * Struts dispatch action that texts one message to the mobile numbers of chosen users. Both
 * setters must run before any request. The handler resolves semicolon-separated user ids to
 * mobiles, builds one message for all of them, sends it and forwards to "send_success".
 */
package com.ralsarex.toptea.sysmgr.message.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

public class MessageAction extends DispatchAction {
	
	private ConcreteSender sender;
	private UserManager userManager;
	
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}
	
	public void setSender(ConcreteSender sender) {
		this.sender = sender;
	}
	

	public ActionForward sendSMSMessage(ActionMapping mapping,ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A missing parameter makes this call throw, so nothing is looked up or sent.
		String userIds = RequestUtils.getRequiredStringParameter(request, "userIds");
		// For example, "7;9;" yields the ids "7" and "9", because split drops trailing empty
		// entries.
		String[] ids = userIds.split(";");
		List mobileList = new ArrayList();
		for(int i=0;i<ids.length;i++){
			String id = ids[i];
			User user = userManager.getUser(id);
			// Users without a mobile are skipped, so the recipient list can be shorter than the id
			// list, or empty.
			if(user.getMobile()!=null){
				mobileList.add(user.getMobile());
			}
		}
		String content = RequestUtils.getRequiredStringParameter(request, "content");
		SmsMessage msg = this.sender.createSmsMessage((String[]) mobileList.toArray(new String[mobileList.size()]),content);
		this.sender.send(msg);
		return mapping.findForward("send_success");
	}
}
