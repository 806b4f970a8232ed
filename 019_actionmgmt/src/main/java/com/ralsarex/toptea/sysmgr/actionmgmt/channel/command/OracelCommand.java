/*
 * Runs an action's script as SQL over a database connection built from the detail's url, userName
 * and passWord parameters, using the inherited executesql, and returns its result string.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.channel.command;

import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;
import com.ralsarex.toptea.sysmgr.actionmgmt.channel.OracleChannel;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracelCommand extends OracleChannel implements IAtomCommand {
	private Log logger = LogFactory.getLog(OracleChannel.class);

	public String executeAction(ActionDetail detail)
			throws RemoteActionException {
		String url = detail.getParameter("url");
		String userName = detail.getParameter("userName");
		String passWord = detail.getParameter("passWord");
		String sql = detail.getScript();
		if (logger.isDebugEnabled()) {
			// The password is masked in the debug line.
			logger.debug("执行oracle数据库动作的信息为:userName=" + userName + ",passWord="
					+ "******" + ",sql=" + sql);
		}
		String result = null;
		// All four values are required, and any null one fails before connecting. Errors from
		// executesql are logged and rethrown wrapped in RemoteActionException.
		if (url == null || userName == null || passWord == null || sql == null) {
			logger.error("执行oracle数据库动作失败，参数不能为空");
			throw new RemoteActionException("执行oracle数据库动作失败，数据库连接参数和sql不能为空");
		} else {
			try {
				result = executesql(url, userName, passWord, sql);
			} catch (Exception e) {
				logger.error("执行oracle数据库动作失败", e);
				throw new RemoteActionException(e);
			}
		}
		return result;
	}

}
