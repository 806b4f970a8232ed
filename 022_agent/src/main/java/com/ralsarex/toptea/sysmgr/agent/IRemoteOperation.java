package com.ralsarex.toptea.sysmgr.agent;

import java.util.Properties;

/**
 * 远程主机上Agent的安装、启动、卸载操作.
 */
public interface IRemoteOperation
{
	public void install(String hostIp, String user, String passwd, String hostId, Properties prop);

	public void startAgent(String hostIp, String user, String passwd);

	public String uname(String hostIp, String user, String passwd);

	public void uninstall(String hostIp, String user, String passwd, String hostId);
}
