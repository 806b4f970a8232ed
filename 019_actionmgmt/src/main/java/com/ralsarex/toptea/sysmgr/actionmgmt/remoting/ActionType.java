/*
 * Maps the numeric action types in RomoteConstants to invoker bean ids. getBeanId returns
 * toString(), so each constant's name is the bean id itself, and renaming a constant changes the
 * id.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

/**
 * 动作类型
 * <code>ActionType</code>
 */
public enum ActionType {

	/** shell动作  */
	actionShellInvoker,    		
	/** perl动作  */
	actionPerlInvoker,     		
	/** vbs动作  */
	actionVbsInvoker,      		
	/**数据库动作**/
	actionJdbcInvoker,
	/**Telnet方式调用agent端命令*/
	actionTelnetInvoker,
	/**SSH方式调用agent端命令*/
	actionSshInvoker,
	/**FTP方式调用agent端命令*/
	actionFtpInvoker;
	
	/**
	 * 用于将动作实体类型解析为实际的actionBeanId 名称。
	 * 
	 * @param type
	 *            引入的类型
	 * @return 返回beanId
	 */
	public static String getBeanId(int type) {
		switch (type) {
		case RomoteConstants.ACTION_TYPE_shellInvoker:
			// shell脚本
			return actionShellInvoker.toString();
		case RomoteConstants.ACTION_TYPE_perlInvoker:
			// perl脚本
			return actionPerlInvoker.toString();
		case RomoteConstants.ACTION_TYPE_vbsInvoker:
			// vbs脚本
			return actionVbsInvoker.toString();
		case RomoteConstants.ACTION_TYPE_jdbcInvoker:
			return actionJdbcInvoker.toString();
		case RomoteConstants.ACTION_TYPE_telnetInvoker:
			return actionTelnetInvoker.toString();
		case RomoteConstants.ACTION_TYPE_sshInvoker:
			 return actionSshInvoker.toString();
		case RomoteConstants.ACTION_TYPE_ftpInvoker:
			 return actionFtpInvoker.toString();
		default:
			break;
		}
		// Any type without a case, for example an undefined number, yields null.
		return null;
	}
}
