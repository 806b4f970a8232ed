/*
 * Handles web requests that define, delete and run stored scripts, dispatching on a method
 * parameter as Struts DispatchAction does. Storage goes through the ScriptManager and execution
 * through the ScriptContext, and both setters must be called before any request arrives. Each
 * handler puts an HTML-escaped result text in the "message" request attribute and forwards to a
 * named success or fail result.
 */
package com.ralsarex.toptea.sysmgr.script.action;

import com.ralsarex.toptea.sysmgr.script.Script;
import com.ralsarex.toptea.sysmgr.script.ScriptContext;
import com.ralsarex.toptea.sysmgr.script.ScriptManager;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;
import org.springframework.web.util.HtmlUtils;

public class ScriptAction extends DispatchAction {
    private ScriptManager scriptManager;
    private ScriptContext scriptContext;

    public ActionForward defineScript(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        String id = RequestUtils.getStringParameter(request, "id", null);
        String name = RequestUtils.getStringParameter(request, "name");
        // The category is read from the parameter spelled "catagory" and is used only when a new
        // script is created.
        String category = RequestUtils.getStringParameter(request, "catagory");
        String script = RequestUtils.getStringParameter(request, "script");
        String addInfo = RequestUtils.getStringParameter(request, "addInfo", "");
        // A missing id means create; an update keeps the existing category, because the category
        // is not passed to updateScript.
        if (id == null){
            scriptManager.createScript(category, name, script, addInfo);
        }else{
            scriptManager.updateScript(id, name, script, addInfo);
        }        
        // String.valueOf turns a missing name into the text "null" before it is escaped, so the
        // message never fails on null.
        request.setAttribute("message", "成功定义脚本：" + HtmlUtils.htmlEscape(String.valueOf(name)));
        return mapping.findForward("defineScript_success");
    }
    
    public ActionForward undefineScript(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        String id = RequestUtils.getStringParameter(request, "id", null);
        // deleteScript returns the removed script, or null when no script has this id; null
        // selects the fail forward.
        Script script = scriptManager.deleteScript(id);
        if (script != null) {
            request.setAttribute("message", "成功删除脚本：" + HtmlUtils.htmlEscape(String.valueOf(script.getName())));
            return mapping.findForward("undefineScript_success");
        } else {
            request.setAttribute("message", "没有该脚本: id='" + HtmlUtils.htmlEscape(String.valueOf(id)) + "'");
            return mapping.findForward("undefineScript_fail");
        }
    }

    public ActionForward executeScript(ActionMapping mapping,
        ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception {
    	String id = RequestUtils.getStringParameter(request, "id", null);
    	String moId = RequestUtils.getStringParameter(request, "moId", null);
        Script script = scriptManager.getScript(id);
        if (script != null) {
            //将request中除id和moId以外的参数全部作为环境变量传给脚本
            Properties vars = new Properties();
            // Every request parameter except id and moId becomes a script variable; getParameter
            // keeps only the first value of a repeated parameter, so "a=1&a=2" gives a=1.
            for (Enumeration names = request.getParameterNames(); names
                .hasMoreElements();) {
                String name = (String)names.nextElement();
                if (!name.equals("id") && !name.equals("moId"))
                    vars.setProperty(name, request.getParameter(name));
            }
            Object _return = null;
            // When moId is present the script runs through the exec overload that takes it;
            // otherwise it runs with the variables alone.
            if (moId != null)
                _return = scriptContext.exec(moId, script.getScript(), vars);
            else
                _return = scriptContext.exec(script.getScript(), vars);
            // The script name and its return value are escaped separately and joined by an
            // unescaped line break, so a null result shows as "null".
            request.setAttribute("message", "成功执行脚本：" + HtmlUtils.htmlEscape(String.valueOf(script.getName())) + "<br/>" + HtmlUtils.htmlEscape(String.valueOf(_return)));
            return mapping.findForward("executeScript_success");
        } else {
            request.setAttribute("message", "没有该脚本: id='" + HtmlUtils.htmlEscape(String.valueOf(id)) + "'");
            return mapping.findForward("executeScript_fail");
        }
    }

    public void setScriptContext(ScriptContext scriptContext) {
        this.scriptContext = scriptContext;
    }

    public void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

}
