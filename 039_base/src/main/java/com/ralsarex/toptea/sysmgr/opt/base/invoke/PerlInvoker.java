/*
 * Builds the Perl text run remotely for an action. It starts with a perl shebang and the stored
 * script body, then runs the header hook. It then appends a call to the entry function with one
 * q(...) argument per formal parameter, then runs the footer hook. A formal wrapped in single
 * quotes is passed literally; any other formal is resolved with getParameter, and null becomes an
 * empty string.
 */
package com.ralsarex.toptea.sysmgr.opt.base.invoke;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.FunctionDeclaration;

/**
 * 远程 Perl 脚本调用类
 *
 */
public class PerlInvoker extends RemoteScriptInvoker {

	protected String getScript(ActionOrder order, Information actionInfo) {
		// 取函数
		FunctionDeclaration dec = new FunctionDeclaration(actionInfo.getParameter("entry").getValue());
		// 生成脚本
		StringBuffer buffer = new StringBuffer(256);
		buffer.append("#!perl").append("\n");
		buffer.append(actionInfo.getParameter("script").getValue()).append("\n");
		printHeader(buffer, order, actionInfo);
		
		// Arguments are comma-separated inside the call's parentheses, e.g. f(q(a),q(b)).
		buffer.append(dec.function).append("(");
		// 参数用 q(xxxx) 包装, ex. q(abc;333), q(", ")
		String param = null;
		for (int j = 0; j < dec.formalParams.length; j++) {
			if (j != 0) {
				buffer.append(",");
			}
			param = null;
			// Example: formal 'abc' passes abc literally, with no parameter lookup.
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
			// Perl's q() needs no escaping for quotes or commas, so only its delimiters and
			// backslashes are escaped.
			buffer.append("q(").append(quote(param)).append(")");
		}
		
		buffer.append(");").append("\n");
		printFooter(buffer, order, actionInfo);
		
		return buffer.toString();
	}
	
	// 供子类扩展
	protected void printHeader(StringBuffer buffer, ActionOrder order, Information serviceInfo){
		
	}
	protected void printFooter(StringBuffer buffer, ActionOrder order, Information serviceInfo) {
		
	}

	// 转义 q() 字符串中的分隔符与反斜杠
	private static String quote(String str) {
		// Backslash and both parentheses get a leading backslash, e.g. a(b\c becomes a\(b\\c,
		// which keeps q() delimiters balanced.
		StringBuffer s = new StringBuffer(str.length() + 8);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\\' || c == '(' || c == ')') {
				s.append('\\');
			}
			s.append(c);
		}
		return s.toString();
	}
}
