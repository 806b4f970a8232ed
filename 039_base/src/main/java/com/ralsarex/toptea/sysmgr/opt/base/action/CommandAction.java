/*
 * Handles the showCommand request. It builds an ActionOrder for the requested agent action, fills
 * its empty parameters from the request and the managed object, and runs it through the
 * AgentManager. A per-request listener, keyed by URI, time and session id, is attached to the
 * order to gather output packet data as text. The key and the HTML flag are placed on the request
 * before forwarding to the showCommand view.
 */
package com.ralsarex.toptea.sysmgr.opt.base.action;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.opt.base.StringModuleListener;
import com.ralsarex.toptea.sysmgr.opt.base.SystemUtil;

import java.util.EventObject;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

public class CommandAction extends DispatchAction {
	
	private AgentManager am;
	private ConfigManager cm;
	
	/**
	 * Name of the action parameter whose value "true" marks the command output as HTML.
	 */
	private static  String isHTML = "isHTML";
	
	public void setAm(AgentManager am) {
		this.am = am;
	}
	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}


	
	/**
     * 執行指定動作，並轉到命令輸出頁面。
     */
	public ActionForward showCommand(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	        HttpServletResponse response) throws Exception {
		// Missing moId or actionId parameters default to the empty string.
		String moId = RequestUtils.getStringParameter(request, "moId", "");
		String actionId = RequestUtils.getStringParameter(request, "actionId","");
		boolean isHtml = false;
		Information actionInfo = am.getActionInfo(actionId);
		ActionOrder ao = new ActionOrder(actionId, null);

		// Parameters with a non-empty preset value are skipped; only the empty ones are filled
		// here.
		for (Iterator it = actionInfo.getParameters().iterator(); it.hasNext();) {
			Parameter p = (Parameter) it.next();
			if (p.getValue() == null || p.getValue().length() == 0) {
                // The request parameter named after the action parameter is used as an attribute
                // name on the object. If that lookup gives null, the request parameter's own value
                // is used instead.
                String value = cm.getMoAttribute(moId, RequestUtils.getStringParameter(request,p.getName()));
                if(value == null)
				value = RequestUtils.getStringParameter(request,p.getName());
				if (value != null) {
					// The hostId conversion runs after the null check, so an object that does not
					// resolve to a host sets the parameter to null.
					if (p.getName().equals("hostId")) {
						value = SystemUtil.toHostId(value);
					}
					ao.setParameter(p.getName(), value);
				}
			}
		}
		if(actionInfo.getParameter(isHTML)!= null)
			if((actionInfo.getParameter(isHTML).getValue()).equals("true"))
					isHtml = true;

        String sessionId=request.getRequestedSessionId();
        String uri=request.getRequestURI();
        // For example, URI "/a.do", time 5 and session "s1" give the key "/a.do5s1".
        String listenerKey = uri+System.currentTimeMillis()+sessionId;

		commandListener Listener = new commandListener(listenerKey);

		// The listener is attached before executeAction so that output produced during execution
		// is captured.
		ao.setListener(Listener);
        am.executeAction(ao);
		request.setAttribute("listenerId",listenerKey);
		request.setAttribute("isHtml",new Boolean(isHtml));
		return mapping.findForward("showCommand");
	}
	

    /**
     * Inner listener created for one request. onEvent casts every event to Packet and appends its
     * data to the inherited buffer, and accepts takes every event.
     */
    public class commandListener extends StringModuleListener{
        public commandListener(String listenerKey) {
        setId(listenerKey);

        }

        public void onEvent(EventObject event) {
			Packet change = (Packet) event;
			setChangedString(change.getData());
		}

        public boolean accepts(EventObject event) {
			return true;
		}
    }

}
