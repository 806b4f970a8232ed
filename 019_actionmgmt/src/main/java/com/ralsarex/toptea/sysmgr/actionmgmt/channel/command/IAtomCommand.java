package com.ralsarex.toptea.sysmgr.actionmgmt.channel.command;

import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;

/**
 * A command that runs one action described by an ActionDetail and returns its result as text.
 */
public interface IAtomCommand {

	/**
	 * 执行动作
	 * 
	 * @param detail
	 *            动作信息
	 * @return 执行结果
	 * @throws RemoteActionException
	 */
	public abstract String executeAction(ActionDetail detail)
			throws RemoteActionException;

}
