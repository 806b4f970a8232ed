/*
 * Builds the VBScript text for a remote action from a template. The text is the template script, a
 * hook-written header, one call line to the template's entry function with quoted arguments, and a
 * hook-written footer. printHeader and printFooter write nothing here; subclasses can override
 * them to add text.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.FunctionDeclaration;

/**
 * vbs远程动作生成器<br>
 * 生成的脚本由模板脚本、文件头、入口函数调用和文件尾组成。
 */
public class ActionVbsInvoker extends RemoteScriptInvoker {

	protected String getScript(ActionOrder order, Information actionInfo) {
		// Without a template, the value resolved for "script" is returned unchanged, with no
		// header, call line or footer.
		if (actionInfo == null) {
			return getParameter(order, actionInfo, "script");
		}
		// 入口函数声明
		FunctionDeclaration dec = new FunctionDeclaration(actionInfo
				.getParameter("entry").getValue());
		StringBuffer buffer = new StringBuffer(256);
		// 模板脚本
		buffer.append(actionInfo.getParameter("script").getValue()).append(
				"\n");
		this.printHeader(buffer, order, actionInfo);
		buffer.append(dec.function);
		// The first argument follows the function name after a space, and the rest are joined by
		// commas, e.g. ` "x","y"`.
		for (int j = 0; j < dec.formalParams.length; j++) {
			if (j == 0) {
				buffer.append(" ");
			} else {
				buffer.append(",");
			}
			String param = null;
			// A formal parameter written in double quotes is a literal: its quotes are stripped
			// and the inner text is used as is.
			if (dec.formalParams[j].startsWith("\"")
					&& dec.formalParams[j].endsWith("\"")) {
				// 静态参数
				param = dec.formalParams[j].substring(1, dec.formalParams[j]
						.length() - 1);
			} else {
				param = getParameter(order, actionInfo, dec.formalParams[j]);
				if (param != null) {
					// Embedded quotes are doubled, as VBScript string literals require. A value
					// a"b becomes "a""b" in the call line.
					param = param.replaceAll("\"", "\"\"");
				}
			}
			// A missing value becomes an empty quoted argument "", so the argument count always
			// matches the declaration.
			if (param == null) {
				param = "";
			}
			// 参数两侧统一加双引号
			buffer.append("\"").append(param).append("\"");
		}
		buffer.append("\n");
		printFooter(buffer, order, actionInfo);
		return buffer.toString();
	}

	/**
	 * 打印文件头
	 * 
	 * @param buffer
	 * @param order
	 *            动作订单
	 * @param serviceInfo
	 *            动作模板基本信息
	 */
	protected void printHeader(StringBuffer buffer, ActionOrder order,
			Information serviceInfo) {

	}

	/**
	 * 打印文件尾
	 * 
	 * @param buffer
	 * @param order
	 *            动作订单
	 * @param serviceInfo
	 *            动作模板基本信息
	 */
	protected void printFooter(StringBuffer buffer, ActionOrder order,
			Information serviceInfo) {

	}
}
