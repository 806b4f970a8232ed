/*
 * Builds the VBScript text run remotely for an action. It writes the stored script body and runs
 * the header hook. It then appends a call to the entry function whose arguments are double-quoted
 * and separated by commas, then runs the footer hook. Unlike the other script builders, a literal
 * formal is written in double quotes. Any other formal is resolved with getParameter, and null
 * becomes empty.
 */
package com.ralsarex.toptea.sysmgr.opt.base.invoke;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.FunctionDeclaration;

/**
 * 远程 Visual Basic 脚本调用类
 *
 */
public class VbsInvoker extends RemoteScriptInvoker {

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
			// Produces calls like f "a","b": a space before the first argument, commas between the
			// rest.
			if (j == 0) {
				buffer.append(" ");
			} else {
				buffer.append(",");
			}
			param = null;
			// Example: formal "abc" passes abc literally.
			if (dec.formalParams[j].startsWith("\"")
					&& dec.formalParams[j].endsWith("\"")) {
				param = dec.formalParams[j].substring(1,
						dec.formalParams[j].length() - 1);
			} else {
				param = getParameter(order, actionInfo, dec.formalParams[j]);
			}
			if (param == null) {
				param = "";
			}
			buffer.append("\"").append(quote(param)).append("\"");
		}
		buffer.append("\n");
		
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

	// 转义双引号字符串中的双引号与换行
	private static String quote(String str) {
		// Doubles each double quote, as VBScript requires, e.g. a"b becomes a""b. CR and LF close
		// the literal and join a Chr call, so x newline y inside the outer quotes becomes "x" &
		// Chr(10) & "y".
		StringBuffer s = new StringBuffer(str.length() + 8);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '"') {
				s.append("\"\"");
			} else if (c == '\r') {
				s.append("\" & Chr(13) & \"");
			} else if (c == '\n') {
				s.append("\" & Chr(10) & \"");
			} else {
				s.append(c);
			}
		}
		return s.toString();
	}

}
