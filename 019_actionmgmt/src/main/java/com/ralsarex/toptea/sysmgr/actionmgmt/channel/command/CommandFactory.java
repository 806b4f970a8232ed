/*
 * Maps a channel type name to its command: only "actionJdbcInvoker" is recognised, and it yields
 * the OracelCommand injected through the setter.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.channel.command;

import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;

public class CommandFactory {

	private OracelCommand commandOfOracle;

	/**
	 * 有新的命令进来，在此处理添加<br>
	 * 
	 * @param commandType
	 * @return 命令
	 * @throws RemoteActionException
	 */
	public IAtomCommand create(String commandType) throws RemoteActionException {
		// Any other type, including null, fails with RemoteActionException. The returned command
		// is null if the setter was never called.
		if ("actionJdbcInvoker".equals(commandType)) {
			return commandOfOracle;
		} else {
			throw new RemoteActionException("无法找到对应的通道:" + commandType);
		}
	}

	public void setOracelCommand(OracelCommand commandOfOracle) {
		this.commandOfOracle = commandOfOracle;
	}

}
