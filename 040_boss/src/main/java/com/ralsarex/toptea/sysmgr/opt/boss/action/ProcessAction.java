/*
 * Struts dispatch handlers for the process pages. Each one reads request parameters and asks
 * ProcessManager for a process or its detail rows and column layouts. It then stores the results
 * as request attributes and forwards to a fixed view.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.action;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.ProcessManager;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Table;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

public class ProcessAction extends DispatchAction
{
    private ProcessManager processManager;
    private ConfigManager configManager;

    public void setProcessManager(ProcessManager processManager)
    {
        this.processManager = processManager;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        this.configManager = configManager;
    }

    public ActionForward viewProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) throws Exception
    {
        // Spring's getStringParameter returns null for an absent parameter, so id and dn can reach
        // the process manager as null.
        final String id = RequestUtils.getStringParameter(request, "id");
        final String agentDn = RequestUtils.getStringParameter(request, "dn");

        com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Process process = processManager.getProcess(agentDn, id);
        final Table table = processManager.getProcessTable(agentDn);

        final Table inTable = processManager.getDetailTable(agentDn, "I");
        final Table outTable = processManager.getDetailTable(agentDn, "O");


        request.setAttribute("process", process);
        // If a table is missing, its columns attribute is set to null instead of failing; the
        // input ("I") and output ("O") detail tables below are handled the same way.
        request.setAttribute("columns", table == null ? null : table.getColumns());
        
        request.setAttribute("inDetailColumns", inTable == null ? null : inTable.getColumns());
        
        request.setAttribute("outDetailColumns", outTable == null ? null : outTable.getColumns());
        return mapping.findForward("viewProcess");
    }

    public ActionForward viewProcessInputs(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        final String moId = RequestUtils.getStringParameter(request, "moId");
        final String io = RequestUtils.getStringParameter(request, "io");
        // Any io that is null or not exactly one character falls back to "I": "O" stays "O", while
        // "OUT" and "" both become "I".
        final String io2 = io == null || io.length() != 1 ? "I" : io;
        final MoInfo mo = configManager.findMoById(moId);
        // For an unknown moId no attribute is set, but the request is still forwarded to the same
        // view.
        if(mo != null)
        {
            final String dn = mo.getDn();
            request.setAttribute("inputs", processManager.getProcessDetails(dn, io2, 0, 500));
            final Table table = processManager.getDetailTable(dn, io2);
            request.setAttribute("columns",  table == null? null : table.getColumns());
            request.setAttribute("dn",  dn);
        }

        return mapping.findForward("viewProcessInputs");
    }
}
