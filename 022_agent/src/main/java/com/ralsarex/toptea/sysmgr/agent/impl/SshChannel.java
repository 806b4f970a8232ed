package com.ralsarex.toptea.sysmgr.agent.impl;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.IRemoteOperation;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 经Ssh执行命令、经Sftp上传资源, 在远程主机的agent目录下安装Agent. 步骤与TelnetFtpChannel相同.
 */
public class SshChannel implements IRemoteOperation
{
	private String localServiceIp;

	private String basicPatterns;

	private RemoteResourceManager remoteResourceManager;

	private int sshPort;

	public SshChannel(String localServiceIp, String basicPatterns, RemoteResourceManager remoteResourceManager,
			int sshPort)
	{
		this.localServiceIp = localServiceIp;
		this.basicPatterns = basicPatterns;
		this.remoteResourceManager = remoteResourceManager;
		this.sshPort = sshPort;
	}

	private Session login(String hostIp, String user, String passwd) throws Exception
	{
		Session session = new JSch().getSession(user, hostIp, sshPort);
		session.setPassword(passwd);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(5000);
		return session;
	}

	/**
	 * @return 命令的标准输出
	 */
	private String exec(Session session, String command) throws Exception
	{
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		try
		{
			channel.setCommand(command);
			InputStream in = channel.getInputStream();
			channel.connect(5000);
			return IOUtils.toString(in).trim();
		}
		finally
		{
			channel.disconnect();
		}
	}

	public void install(String hostIp, String user, String passwd, String hostId, Properties prop)
	{
		Session session = null;
		try
		{
			session = login(hostIp, user, passwd);
			String uname = exec(session, "uname -sr");
			exec(session, "mkdir -p agent");
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(5000);
			try
			{
				String[] patterns = (basicPatterns + ",libiconv*,agent").split("[,]");
				for (int i = 0; i < patterns.length; i++)
				{
					File[] files = remoteResourceManager.getAgentResources(uname, patterns[i].trim());
					for (int j = 0; j < files.length; j++)
					{
						sftp.put(files[j].getAbsolutePath(), "agent/" + files[j].getName());
						sftp.chmod(0744, "agent/" + files[j].getName());
					}
				}
			}
			finally
			{
				sftp.disconnect();
			}
			StringBuffer conf = new StringBuffer("#Agent config file.\\nMANAGER_IP=").append(localServiceIp)
					.append("\\nHOST_ID=").append(hostId);
			for (Iterator it = prop.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				conf.append("\\n").append(e.getKey()).append("=").append(e.getValue());
			}
			exec(session, "echo '" + conf.toString().replace("'", "'\\''") + "' > agent/agent.conf");
			start(session);
		}
		catch (AgentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AgentException("安装失败", e);
		}
		finally
		{
			if (session != null)
				session.disconnect();
		}
	}

	private void start(Session session) throws Exception
	{
		String response = exec(session, "agent/agent start");
		if (!response.endsWith("started"))
		{
			throw new AgentException("Agent启动失败:\n" + response);
		}
	}

	public void startAgent(String hostIp, String user, String passwd)
	{
		Session session = null;
		try
		{
			session = login(hostIp, user, passwd);
			start(session);
		}
		catch (AgentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AgentException("Agent启动失败", e);
		}
		finally
		{
			if (session != null)
				session.disconnect();
		}
	}

	public String uname(String hostIp, String user, String passwd)
	{
		Session session = null;
		try
		{
			session = login(hostIp, user, passwd);
			return exec(session, "uname -sr");
		}
		catch (Exception e)
		{
			throw new AgentException("获取操作系统信息失败", e);
		}
		finally
		{
			if (session != null)
				session.disconnect();
		}
	}

	public void uninstall(String hostIp, String user, String passwd, String hostId)
	{
		Session session = null;
		try
		{
			session = login(hostIp, user, passwd);
			if (!"exist".equals(exec(session, "[ -d agent ] && echo exist")))
			{
				throw new AgentException("没有Agent安装目录");
			}
			exec(session, "agent/agent stop");
			exec(session, "rm -rf agent");
		}
		catch (AgentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AgentException("卸载失败", e);
		}
		finally
		{
			if (session != null)
				session.disconnect();
		}
	}
}
