/*
 * Builds a shell script. It appends the script parameter's text and an optional header command.
 * For each item it writes an exported MODULE assignment, one invocation of the entry function with
 * double-quoted arguments, and an exit-status check. An optional footer command comes last.
 * Subclasses override the header, footer and per-item hooks, which are empty here.
 */
package com.ralsarex.toptea.sysmgr.opt.base.deploy;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptDeployer;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder.Item;

import java.util.Iterator;
import java.util.List;

public class ShellDeployer extends RemoteScriptDeployer {
	protected String getScript(ServiceOrder order, List items,
			Information serviceInfo) {
		FunctionDeclaration dec = new FunctionDeclaration(serviceInfo
				.getParameter("entry").getValue());
		StringBuffer buffer = new StringBuffer(256);
		buffer.append(serviceInfo.getParameter("script").getValue()).append(
				"\n");
		printHeader(buffer, order, serviceInfo);
		Iterator i = items.iterator();
		while (i.hasNext()) {
			Item item = (Item) i.next();
			// MODULE is exported so the invoked function and any processes it starts see the
			// current item's module id.
			buffer.append("MODULE=\"").append(item.get("moduleId"))
					.append("\";").append("export MODULE").append("\n");
			printItemHeader(buffer, order, item, serviceInfo);
			buffer.append(dec.function);
			for (int j = 0; j < dec.formalParams.length; j++) {
				buffer.append(" ");
				String param = null;
				// A 'x' parameter passes x literally; other names are resolved per item.
				if (dec.formalParams[j].startsWith("'")
						&& dec.formalParams[j].endsWith("'")) {
					param = dec.formalParams[j].substring(1,
							dec.formalParams[j].length() - 1);
				} else
					param = getParameter(item, serviceInfo,
							dec.formalParams[j]);
				// A null value becomes "" so positions are kept; entry "f(a,b)" with a unresolved
				// and b resolving to v emits f "" "v".
				if (param == null)
					param = "";
				buffer.append("\"").append(replace(param)).append("\"");
			}
			buffer.append("\n");
			// A nonzero status from the entry function exits the whole script with that code, so
			// later items, item footers and the footer do not run.
			buffer.append("code=$?;if [ \"$code\" != \"0\" ]; then exit $code; fi\n");
			printItemFooter(buffer, order, item, serviceInfo);
		}
		printFooter(buffer, order, serviceInfo);
		return buffer.toString();
	}

	protected void printHeader(StringBuffer buffer, ServiceOrder order,
			Information serviceInfo) {
		// Only the declared name is written, as a bare command line; declared parameters are
		// ignored. printFooter behaves the same.
		Parameter p = serviceInfo.getParameter("printHeader");
		if (p != null) {
			FunctionDeclaration dec = new FunctionDeclaration(p.getValue());
			buffer.append(dec.function);
			buffer.append("\n");
		}
	}

	protected void printFooter(StringBuffer buffer, ServiceOrder order,
			Information serviceInfo) {
		Parameter p = serviceInfo.getParameter("printFooter");
		if (p != null) {
			FunctionDeclaration dec = new FunctionDeclaration(p.getValue());
			buffer.append(dec.function);
			buffer.append("\n");
		}
	}

	protected void printItemHeader(StringBuffer buffer, ServiceOrder order,
			Item item, Information serviceInfo) {
	}

	protected void printItemFooter(StringBuffer buffer, ServiceOrder order,
			Item item, Information serviceInfo) {
	}

	/**
	 * Backslash-escapes $, \, ` and ", which keep their special meaning inside shell double
	 * quotes; a"$b becomes a\"\$b. Null or empty input is returned unchanged.
	 */
	public static String replace(String str) {
		if ((str == null) || (str.length() == 0))
			return str;
		StringBuffer str2 = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '$')
				str2.append("\\$");
			else if (c == '\\')
				str2.append("\\\\");
			else if (c == '`')
				str2.append("\\`");
			else if (c == '"')
				str2.append("\\\"");
			else
				str2.append(c);
		}

		return str2.toString();
	}

}
