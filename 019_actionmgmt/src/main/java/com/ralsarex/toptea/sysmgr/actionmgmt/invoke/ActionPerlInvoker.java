/*
 * Builds the text of a Perl script for an action. Without an action definition, the order's script
 * parameter is used as is, with a "#!perl" first line added when it is missing. Otherwise the
 * definition's script is emitted as a library, followed by a call to the function declared in its
 * "entry" parameter. Each argument is wrapped in q() and filled from a quoted constant or a
 * looked-up parameter. printHeader and printFooter are empty hooks that a subclass can override to
 * add code around the call.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.FunctionDeclaration;

public class ActionPerlInvoker extends RemoteScriptInvoker {
    protected String getScript(ActionOrder order, Information actionInfo) {
        if (actionInfo == null) { // 特殊动作特殊处理，script参数即是脚本
            String script = this.getParameter(order, actionInfo, "script");
            if (!script.startsWith("#!perl")) {
                script = "#!perl\n" + script;
            }
            return script;
        }
        FunctionDeclaration dec = new FunctionDeclaration(actionInfo
                .getParameter("entry").getValue());
        StringBuffer buffer = new StringBuffer(256);
        buffer.append("#!perl\n");
        buffer.append(actionInfo.getParameter("script").getValue()).append("\n");
        this.printHeader(buffer, order, actionInfo);
        buffer.append(dec.function).append("(");
        // Example: for function f with formal parameters 'x' and path, where path is a(b), the
        // loop writes f(q(x),q(a\(b\))) and the line below closes it with ";".
        for (int j = 0; j < dec.formalParams.length; ++j) {
            if (j != 0) {
                buffer.append(",");
            }
            String param = null;
            // 如果是常数参数，如''，则直接使用
            if (dec.formalParams[j].startsWith("'")
                    && dec.formalParams[j].endsWith("'")) {
                param = dec.formalParams[j].substring(1,
                        dec.formalParams[j].length() - 1);
            } else {
                param = this.getParameter(order, actionInfo,
                        dec.formalParams[j]);
            }
            if (param == null) {
                param = ""; // 避免生成的代码报错
            }
            // 转义q()中的反斜杠和括号，防止参数值破坏生成的脚本
            param = param.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            buffer.append("q(").append(param).append(
                    ")");
        }
        buffer.append(");\n");
        this.printFooter(buffer, order, actionInfo);
        return buffer.toString();
    }

    protected void printHeader(StringBuffer buffer, ActionOrder order,
            Information serviceInfo) {

    }

    protected void printFooter(StringBuffer buffer, ActionOrder order,
            Information serviceInfo) {

    }
}
