package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.IRemoteOperation;
import com.ralsarex.toptea.sysmgr.net.SimpleTelnetClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * 经Telnet执行命令、经Ftp上传资源, 在远程主机的agent目录下安装Agent.
 */
public class TelnetFtpChannel implements IRemoteOperation
{
	private Log logger = LogFactory.getLog(TelnetFtpChannel.class);

	private String localServiceIp;

	private String basicPatterns;

	private RemoteResourceManager remoteResourceManager;

	private int telnetPort;

	private int ftpPort;

	public TelnetFtpChannel(String localServiceIp, String basicPatterns, RemoteResourceManager remoteResourceManager,
			int telnetPort, int ftpPort)
	{
		this.localServiceIp = localServiceIp;
		this.basicPatterns = basicPatterns;
		this.remoteResourceManager = remoteResourceManager;
		this.telnetPort = telnetPort;
		this.ftpPort = ftpPort;
	}

	private SimpleTelnetClient login(String hostIp, String user, String passwd) throws Exception
	{
		SimpleTelnetClient telnet = new SimpleTelnetClient();
		telnet.setDefaultTimeout(5000);
		telnet.connect(hostIp, telnetPort, InetAddress.getByName(localServiceIp), 0);
		boolean loggedIn;
		try
		{
			loggedIn = telnet.login(user, passwd);
		}
		catch (Exception e)
		{
			close(telnet);
			throw e;
		}
		if (!loggedIn)
		{
			close(telnet);
			throw new AgentException("Telnet登录失败,错误的用户名或密码");
		}
		return telnet;
	}

	private void close(SimpleTelnetClient telnet)
	{
		try
		{
			if (telnet != null && telnet.isConnected())
				telnet.disconnect();
		}
		catch (IOException e)
		{
			logger.error("close", e);
		}
	}

	private String exec(SimpleTelnetClient telnet, String command) throws Exception
	{
		telnet.sendString(command);
		return telnet.waitForPrompt().trim();
	}

	/**
	 * 上传与操作系统匹配的基础资源, 写配置文件agent/agent.conf, 并启动Agent
	 */
	public void install(String hostIp, String user, String passwd, String hostId, Properties prop)
	{
		SimpleTelnetClient telnet = null;
		FTPClient ftp = new FTPClient();
		try
		{
			telnet = login(hostIp, user, passwd);
			ftp.connect(hostIp, ftpPort);
			if (!ftp.login(user, passwd))
			{
				throw new AgentException("Ftp登录失败");
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			String uname = exec(telnet, "uname -sr");
			exec(telnet, "mkdir -p agent");
			String[] patterns = (basicPatterns + ",libiconv*,agent").split("[,]");
			for (int i = 0; i < patterns.length; i++)
			{
				File[] files = remoteResourceManager.getAgentResources(uname, patterns[i].trim());
				for (int j = 0; j < files.length; j++)
				{
					InputStream in = new BufferedInputStream(new FileInputStream(files[j]));
					try
					{
						if (!ftp.storeFile("agent/" + files[j].getName(), in))
						{
							throw new AgentException("上传" + files[j].getName() + "失败:" + ftp.getReplyString());
						}
					}
					finally
					{
						in.close();
					}
					exec(telnet, "chmod u+x agent/" + files[j].getName());
				}
			}
			StringBuffer conf = new StringBuffer("#Agent config file.\\nMANAGER_IP=").append(localServiceIp)
					.append("\\nHOST_ID=").append(hostId);
			for (Iterator it = prop.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				conf.append("\\n").append(e.getKey()).append("=").append(e.getValue());
			}
			exec(telnet, "echo '" + conf.toString().replace("'", "'\\''") + "' > agent/agent.conf");
			start(telnet);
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
			close(telnet);
			try
			{
				if (ftp.isConnected())
					ftp.disconnect();
			}
			catch (IOException e)
			{
				logger.error("close", e);
			}
		}
	}

	private void start(SimpleTelnetClient telnet) throws Exception
	{
		String response = exec(telnet, "agent/agent start");
		if (!response.endsWith("started"))
		{
			throw new AgentException("Agent启动失败:\n" + response);
		}
	}

	public void startAgent(String hostIp, String user, String passwd)
	{
		SimpleTelnetClient telnet = null;
		try
		{
			telnet = login(hostIp, user, passwd);
			start(telnet);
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
			close(telnet);
		}
	}

	/**
	 * @return 操作系统名称和版本, 如"Linux 2.6.18"
	 */
	public String uname(String hostIp, String user, String passwd)
	{
		SimpleTelnetClient telnet = null;
		try
		{
			telnet = login(hostIp, user, passwd);
			return exec(telnet, "uname -sr");
		}
		catch (AgentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AgentException("获取操作系统信息失败", e);
		}
		finally
		{
			close(telnet);
		}
	}

	/**
	 * 停止Agent并删除agent目录
	 */
	public void uninstall(String hostIp, String user, String passwd, String hostId)
	{
		SimpleTelnetClient telnet = null;
		try
		{
			telnet = login(hostIp, user, passwd);
			if (!"exist".equals(exec(telnet, "[ -d agent ] && echo exist")))
			{
				throw new AgentException("没有Agent安装目录");
			}
			exec(telnet, "agent/agent stop");
			exec(telnet, "rm -rf agent");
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
			close(telnet);
		}
	}
}
