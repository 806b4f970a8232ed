package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.IRemoteOperation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 远程Agent的安装部署 <br>
 */
public class RemoteAgentInstaller
{
	Log logger = LogFactory.getLog(RemoteAgentInstaller.class);

	private RemoteResourceManager remoteResourceManager;

	private AgentManager agentManager;

	private String basicResourcePatterns;

	private String localServiceIp;

	private int telnetPort = 23;

	private int ftpPort = 21;

	private int sshPort = 22;

	/**
	 * @param remoteResourceManager
	 *            The remoteResourceManager to set.
	 */
	public void setRemoteResourceManager(
			RemoteResourceManager remoteResourceManager)
	{
		this.remoteResourceManager = remoteResourceManager;
	}

	/**
	 * @param agentManager
	 *            The agentManager to set.
	 */
	public void setAgentManager(AgentManager agentManager)
	{
		this.agentManager = agentManager;
	}

	/**
	 * @return Returns the localServiceIp.
	 */
	public String getLocalServiceIp()
	{
		return localServiceIp;
	}

	/**
	 * @return the FTP port of the hosts, also that of this centre (localServiceIp)
	 */
	public int getFtpPort()
	{
		return ftpPort;
	}

	/**
	 * @param localServiceIp
	 *            The localServiceIp to set.
	 */
	public void setLocalServiceIp(String localServiceIp)
	{
		this.localServiceIp = localServiceIp;
	}

	/**
	 * @return Returns the basicResourcePatterns.
	 */
	public String getBasicResourcePatterns()
	{
		return basicResourcePatterns;
	}

	/**
	 * @param basicResourcePatterns
	 *            The basicResourcePatterns to set.
	 */
	public void setBasicResourcePatterns(String basicResourcePatterns)
	{
		this.basicResourcePatterns = basicResourcePatterns;
	}

	/**
	 * 根据传入的通信类型，返回相应操作接口的实现。<br>
	 * 目前只有是否使用ssh两种类型。
	 * 
	 * @param channelType
	 *            0－Telnet+Ftp类型；1－Ssh类型
	 * @return 操作远程Gateway的接口实现
	 */
	public IRemoteOperation getChannel(int channelType)
	{
		if(logger.isDebugEnabled()){
			logger.debug("选择channel:" + channelType);
		}
		if(channelType == 0)
		{
			return new TelnetFtpChannel(localServiceIp, basicResourcePatterns, remoteResourceManager, telnetPort, ftpPort);
		}else if(channelType == 1){
			return new SshChannel(localServiceIp, basicResourcePatterns, remoteResourceManager, sshPort);
		}else{
			// Any type other than 0 or 1 throws.
			throw new IllegalArgumentException();
		}
	}

	public void setTelnetPort(int telnetPort)
	{
		this.telnetPort = telnetPort;
	}

	public void setFtpPort(int ftpPort)
	{
		this.ftpPort = ftpPort;
	}

	public void setSshPort(int sshPort)
	{
		this.sshPort = sshPort;
	}
}
