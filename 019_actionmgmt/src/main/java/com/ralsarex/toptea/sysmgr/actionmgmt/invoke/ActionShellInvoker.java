/*
 * Builds the text of a shell script for an action. Without an action definition, the order's
 * script parameter is returned unchanged. Otherwise the definition's script is emitted, and then
 * the function named in the "entry" parameter is called with each argument in double quotes. Each
 * argument is taken from a quoted constant or a looked-up parameter and escaped by replace. A
 * non-zero exit code from that call ends the script with the same code before the footer hook's
 * code runs.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.FunctionDeclaration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionShellInvoker extends RemoteScriptInvoker {
    private Log logger = LogFactory.getLog(RemoteScriptInvoker.class);

    protected String getScript(ActionOrder order, Information actionInfo) {
        if (actionInfo == null) { // 特殊动作特殊处理，script参数即是脚本
            if (logger.isDebugEnabled()) {
                logger.debug("in ActionShellInvoker.getScript()");
            }
            return this.getParameter(order, actionInfo, "script");
        }
        FunctionDeclaration dec = new FunctionDeclaration(actionInfo
                .getParameter("entry").getValue());
        StringBuffer buffer = new StringBuffer(256);
        buffer.append(actionInfo.getParameter("script").getValue()).append("\n");
        this.printHeader(buffer, order, actionInfo);
        buffer.append(dec.function);
        for (int j = 0; j < dec.formalParams.length; ++j) {
            buffer.append(" ");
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
            // Example: for function f with formal parameter name set to a$b"c, the call line
            // becomes f "a\$b\"c".
            buffer.append("\"").append(replace(param)).append(
                    "\"");
        }
        buffer.append("\n");
        // Ends the generated script with the function's own exit status, so a failure becomes the
        // script's result and footer code is skipped.
        buffer.append("code=$?;if [ \"$code\" != \"0\" ]; then exit $code; fi\n");
        this.printFooter(buffer, order, actionInfo);
        return buffer.toString();
    }

    protected void printHeader(StringBuffer buffer, ActionOrder order,
            Information serviceInfo) {

    }

    protected void printFooter(StringBuffer buffer, ActionOrder order,
            Information serviceInfo) {

    }

    /**
     * 
     * @param str
     *            如果输入为null或者空串，返回值与输入值一样
     * @return 替换后的串
     */
    public static String replace(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }

        // Escapes exactly the four characters that stay special inside double quotes in sh
        // (dollar, backslash, backtick and double quote) and copies every other character as is.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (c == '$') {
                s.append("\\$");
            } else if (c == '\\') {
                s.append("\\\\");
            } else if (c == '`') {
                s.append("\\`");
            } else if (c == '"') {
                s.append("\\\"");
            } else {
                s.append(c);
            }
        }

        return s.toString();
    }
}
