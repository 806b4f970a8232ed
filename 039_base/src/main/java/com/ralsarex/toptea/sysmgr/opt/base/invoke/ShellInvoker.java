/*
 * Builds the shell text run remotely for an action. It writes the stored script body and runs the
 * header hook. It then appends one line calling the entry function with space-separated
 * double-quoted arguments, followed by a line that exits with the function's status when it is
 * non-zero. After that it runs the footer hook. A formal in single quotes is passed literally; any
 * other formal is resolved with getParameter, and null becomes empty.
 */
package com.ralsarex.toptea.sysmgr.opt.base.invoke;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.FunctionDeclaration;

/**
 * 远程 Shell 脚本调用类
 *
 */

public class ShellInvoker extends RemoteScriptInvoker {

	protected String getScript(ActionOrder order, Information actionInfo) {
		// 取函数
		FunctionDeclaration dec = new FunctionDeclaration(actionInfo.getParameter("entry").getValue());
		// 生成脚本
		StringBuffer buffer = new StringBuffer(256);
		buffer.append(actionInfo.getParameter("script").getValue()).append("\n");
		printHeader(buffer, order, actionInfo);
		
		buffer.append(dec.function);
		String param = null;
		for (int j = 0; j < dec.formalParams.length; j++) {
			buffer.append(" ");
			param = null;
			if (dec.formalParams[j].startsWith("'")
					&& dec.formalParams[j].endsWith("'")) {
				param = dec.formalParams[j].substring(1,
						dec.formalParams[j].length() - 1);
			} else {
				param = getParameter(order, actionInfo, dec.formalParams[j]);
			}
			if (param == null) {
				param = "";
			}
			// Double quotes keep each argument one word even with spaces; replace escapes what the
			// shell would still expand there.
			buffer.append("\"").append(replace(param)).append("\"");
		}
		// The status line appended next exits the script on failure, so footer commands run only
		// after a zero status.
		buffer.append("\n");
		
		// 执行状态检查
		buffer.append("code=$?;if [ \"$code\" != \"0\" ]; then exit $code; fi\n");
		
		printFooter(buffer, order, actionInfo);
		return buffer.toString();
	}

	// 供子类扩展
	protected void printHeader(StringBuffer buffer, ActionOrder order,
			Information serviceInfo) {

	}

	protected void printFooter(StringBuffer buffer, ActionOrder order,
			Information serviceInfo) {

	}

	// 转义双引号字符串中的特殊字符
	public static String replace(String str) { 
		// Null or empty input is returned unchanged. Otherwise $, backslash, backtick and double
		// quote are prefixed with a backslash, e.g. a$b"c becomes a\$b\"c.
		if (str == null || str.length() == 0)
			return str; 
		StringBuffer s = new StringBuffer(); 
		for (int i = 0; i < str.length(); i++) { 
			char c = str.charAt(i); 
			if (c == '$')
				s.append("\\$");
			else if (c == '\\')
				s.append("\\\\"); 
			else if (c == '`')
				s.append("\\`"); 
			else if (c == '"')
				s.append("\\\""); 
			else
				s.append(c); 
		} 
		return s.toString(); 
	}
	
}
