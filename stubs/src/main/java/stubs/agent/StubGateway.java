package stubs.agent;

import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.GatewayException;
import com.ralsarex.toptea.sysmgr.agent.IHessianService;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.RegisterInfo;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteAgentInstaller;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;
import com.ralsarex.toptea.sysmgr.common.HessianProxyFactory;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the product's gateway program on a remote host, which is not in the tree. It
 * answers the Gateway calls over Hessian (served by 018's HessianServiceExporter), registers
 * itself and its agents with the centre every 20 s, hands each call for an agent on to that agent
 * (a stand-in agent in this JVM, or one it takes control of over Hessian at its address, which
 * then has this gateway as its manager), keeps the resources it is sent in its own folder, and
 * installs agents with the centre's own installer channels, as the gateway does toward its hosts.
 */
public class StubGateway implements Gateway, Runnable
{
	private Log logger = LogFactory.getLog(StubGateway.class);

	private String hostId;

	private int port;

	/** This gateway's address toward its agents */
	private String address;

	private String managerHost;

	private int managerPort;

	private File home;

	private RemoteAgentInstaller remoteAgentInstaller;

	private Map agents = new ConcurrentHashMap();

	/** The ip and port of each agent taken over, by hostId, reported when registering it */
	private Map addresses = new ConcurrentHashMap();

	private Properties config = new Properties();

	private Thread thread;

	public void init()
	{
		home.mkdirs();
		thread = new Thread(this, "StubGateway-" + hostId);
		thread.setDaemon(true);
		thread.start();
	}

	public void destroy()
	{
		thread.interrupt();
	}

	public void run()
	{
		while (true)
		{
			long wait = 20000;
			try
			{
				IHessianService manager = (IHessianService) new HessianProxyFactory(IHessianService.class).create(
						managerHost, managerPort, null);
				manager.registerGateway(hostId, port);
				RegisterInfo[] infos = new RegisterInfo[agents.size()];
				int i = 0;
				for (Iterator it = agents.keySet().iterator(); it.hasNext() && i < infos.length;)
					infos[i++] = new RegisterInfo((String) it.next(), hostId);
				for (Iterator it = addresses.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry e = (Map.Entry) it.next();
					Object[] agentAddress = (Object[]) e.getValue();
					manager.registerSubAgent(hostId, (String) e.getKey(), (String) agentAddress[0], ((Integer) agentAddress[1]).intValue());
				}
				if (infos.length > 0)
					manager.registerSubAllAgent(infos);
			}
			catch (Exception e)
			{
				// the centre may not listen yet
				logger.warn("register " + hostId + ": " + e.getMessage());
				wait = 2000;
			}
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private RemoteAgent agent(String hostId)
	{
		RemoteAgent agent = (RemoteAgent) agents.get(hostId);
		if (agent == null)
			throw new GatewayException("Agent不存在:" + hostId);
		return agent;
	}

	/**
	 * Resources are kept by name under resources/gateway (type 1) or resources/agent (type 0).
	 */
	private File resource(int resType, String path)
	{
		return new File(home, "resources/" + (resType == 1 ? "gateway/" : "agent/") + new File(path).getName());
	}

	public String getHostId(String hostId)
	{
		return hostId == null ? this.hostId : agent(hostId).getHostId();
	}

	public Date currentTime(String hostId)
	{
		return hostId == null ? new Date() : agent(hostId).currentTime();
	}

	public Map getGatewayState()
	{
		Map state = new HashMap();
		state.put("hostId", hostId);
		state.put("agents", new Integer(agents.size()));
		return state;
	}

	public AgentEntity[] getSubAgents()
	{
		AgentEntity[] entities = new AgentEntity[agents.size()];
		int i = 0;
		for (Iterator it = agents.keySet().iterator(); it.hasNext() && i < entities.length;)
		{
			entities[i] = new AgentEntity();
			entities[i].setHostId((String) it.next());
			entities[i++].setHostIp("127.0.0.1");
		}
		return entities;
	}

	public Map getAgentState(String hostId)
	{
		return agent(hostId).getAgentState();
	}

	public String getHostIp(String hostId)
	{
		return agent(hostId).getHostIp();
	}

	public String uname(String hostId)
	{
		return agent(hostId).uname();
	}

	public String executeAction(String hostId, ActionDetail actionDetail)
	{
		return agent(hostId).executeAction(actionDetail);
	}

	public int cancelAction(String hostId, String actionUID)
	{
		return agent(hostId).cancelAction(actionUID);
	}

	public void deployService(String hostId, ServiceDetail serviceDetail)
	{
		agent(hostId).deployService(serviceDetail);
	}

	public void undeployService(String hostId, String serviceId)
	{
		agent(hostId).undeployService(serviceId);
	}

	public void stopService(String hostId, String serviceId)
	{
		agent(hostId).stopService(serviceId);
	}

	public ServiceState[] getServiceStateList(String hostId)
	{
		return agent(hostId).getServiceStateList();
	}

	public void manageAllService(Map services)
	{
		for (Iterator it = services.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			for (Iterator sit = ((Map) e.getValue()).values().iterator(); sit.hasNext();)
				agent((String) e.getKey()).deployService((ServiceDetail) sit.next());
		}
	}

	public void uploadResource(String path, byte[] resourceBytes, Date timestamp, int resType, List hosts)
	{
		File f = resource(resType, path);
		try
		{
			FileUtils.writeByteArrayToFile(f, resourceBytes);
		}
		catch (Exception e)
		{
			throw new GatewayException("upload " + path, e);
		}
		f.setLastModified(timestamp.getTime());
		for (int i = 0; resType == 0 && hosts != null && i < hosts.size(); i++)
			agent((String) hosts.get(i)).uploadResource(f.getName(), resourceBytes, timestamp);
	}

	public void updateAgentResource(String hostId, String pattern, boolean autoAdd)
	{
		File f = resource(0, pattern);
		try
		{
			if (f.isFile())
				agent(hostId).uploadResource(f.getName(), FileUtils.readFileToByteArray(f), new Date(f.lastModified()));
		}
		catch (java.io.IOException e)
		{
			throw new GatewayException("update " + pattern, e);
		}
	}

	/**
	 * @param resourceName "$GATEWAY/name" or "$AGENT/name"
	 */
	public Date getResourceTimestamp(String hostId, String resourceName)
	{
		return getResourceTimestamp(hostId, resourceName, resourceName.startsWith("$GATEWAY") ? 1 : 0);
	}

	public Date getResourceTimestamp(String hostId, String resourceName, int resType)
	{
		File f = resource(resType, resourceName);
		return new Date(f.isFile() ? f.lastModified() : 0);
	}

	public void changeManagerIp(String hostId, String ip)
	{
		agent(hostId).changeManagerIp(ip);
	}

	public Map getConfiguration(String hostId)
	{
		return hostId == null ? new HashMap(config) : agent(hostId).getConfiguration();
	}

	public int modifyConfiguration(String hostId, Map map)
	{
		if (hostId != null)
		{
			agent(hostId).modifyConfiguration(map);
			return 1;
		}
		if (config.entrySet().containsAll(map.entrySet()))
			return 0;
		config.putAll(map);
		return 1;
	}

	/**
	 * @param hostId null: the gateway itself stops, it registers no more
	 */
	public void shutdown(String hostId)
	{
		if (hostId == null)
			thread.interrupt();
		else
			agent(hostId).shutdown();
	}

	public void removeAgent(String hostId)
	{
		agents.remove(hostId);
		addresses.remove(hostId);
	}

	public void controlAgent(String hostId, String ip, int port)
	{
		RemoteAgent agent = (RemoteAgent) new HessianProxyFactory(RemoteAgent.class).create(ip, port, null);
		agent.changeManagerIp(address);
		agents.put(hostId, agent);
		addresses.put(hostId, new Object[] { ip, new Integer(port) });
	}

	public void installAgent(String hostIp, String user, String passwd, String hostId, int channel, Properties prop)
	{
		remoteAgentInstaller.getChannel(channel).install(hostIp, user, passwd, hostId, prop);
	}

	public void startAgent(String hostIp, String user, String passwd, String hostId, int channel)
	{
		remoteAgentInstaller.getChannel(channel).startAgent(hostIp, user, passwd);
	}

	public void uninstallAgent(String hostIp, String user, String passwd, String hostId, int channel)
	{
		remoteAgentInstaller.getChannel(channel).uninstall(hostIp, user, passwd, hostId);
	}

	public String uname(String hostIp, String user, String passwd, int channel)
	{
		return remoteAgentInstaller.getChannel(channel).uname(hostIp, user, passwd);
	}

	public void setHostId(String hostId)
	{
		this.hostId = hostId;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setManagerHost(String managerHost)
	{
		this.managerHost = managerHost;
	}

	public void setManagerPort(int managerPort)
	{
		this.managerPort = managerPort;
	}

	public void setHome(String home)
	{
		this.home = new File(home);
	}

	public void setRemoteAgentInstaller(RemoteAgentInstaller remoteAgentInstaller)
	{
		this.remoteAgentInstaller = remoteAgentInstaller;
	}

	/**
	 * The stand-in agents behind this gateway
	 */
	public void setAgents(List list)
	{
		for (int i = 0; i < list.size(); i++)
			agents.put(((RemoteAgent) list.get(i)).getHostId(), list.get(i));
	}
}
