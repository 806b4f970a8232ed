package stubs.agent;

import com.caucho.services.server.ServiceContext;
import com.ralsarex.toptea.sysmgr.actionmgmt.remoting.RomoteConstants;
import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.IHessianService;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.action.ActionState;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;
import com.ralsarex.toptea.sysmgr.common.HessianProxyFactory;
import com.ralsarex.toptea.sysmgr.common.HessianServiceExporter;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;

/**
 * Stand-in for the product's agent program on a remote host, which is not in the tree. It answers
 * the RemoteAgent calls over Hessian (served by 018's HessianServiceExporter), registers with the
 * centre every 20 s while the centre is its manager (behind a gateway, the gateway registers it),
 * runs the scripts it is sent in its own folder (with perl those that begin "#!perl", else with sh),
 * and hands their output to the centre as data files "time~hostId~id~topic.dat" in the centre's
 * data folder (where the agent's upload puts them), followed by an empty file that ends the
 * stream. A running action can be cancelled. Deployed services run on their cron; one on the
 * period "!" (the agent's own) stays deployed with no next run.
 */
public class StubAgent implements RemoteAgent, Runnable
{
	private Log logger = LogFactory.getLog(StubAgent.class);

	private static long lastTime;

	private String hostId;

	private String managerHost;

	/** The centre's address, the manager it starts with */
	private String centre;

	private int managerPort;

	private File home;

	private File dataFileHome;

	private Properties config = new Properties();

	/** id --> {ServiceDetail, ServiceState, CronTrigger (null for the period "!")} */
	private Map services = new ConcurrentHashMap();

	/** id --> the process of a running action */
	private Map actions = new ConcurrentHashMap();

	private volatile boolean running = true;

	private Thread thread;

	public void init()
	{
		home.mkdirs();
		new File(dataFileHome, hostId).mkdirs();
		config.setProperty("HOST_ID", hostId);
		config.setProperty("MANAGER_IP", String.valueOf(managerHost));
		centre = managerHost;
		thread = new Thread(this, "StubAgent-" + hostId);
		thread.setDaemon(true);
		thread.start();
	}

	public void destroy()
	{
		running = false;
		thread.interrupt();
	}

	public void run()
	{
		long nextRegister = 0;
		while (true)
		{
			if (running && managerPort > 0 && managerHost.equals(centre) && System.currentTimeMillis() >= nextRegister)
			{
				try
				{
					((IHessianService) new HessianProxyFactory(IHessianService.class).create(managerHost, managerPort, null))
							.registerRemoteAgent(hostId);
					nextRegister = System.currentTimeMillis() + 20000;
				}
				catch (Exception e)
				{
					// the centre may not listen yet
					logger.warn("register " + hostId + ": " + e.getMessage());
					nextRegister = System.currentTimeMillis() + 2000;
				}
			}
			runDueServices();
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void runDueServices()
	{
		Date now = new Date();
		for (Iterator it = services.values().iterator(); it.hasNext();)
		{
			Object[] s = (Object[]) it.next();
			ServiceState state = (ServiceState) s[1];
			if (state.getStatus() == 6 && state.getNextRunning() != null && !state.getNextRunning().after(now))
			{
				ServiceDetail sd = (ServiceDetail) s[0];
				deliver(sd.getId(), sd.getTopicId(), exec(sd.getId(), sd.getScript()));
				state.setLastRunning(now);
				state.setNextRunning(((CronTrigger) s[2]).getFireTimeAfter(now));
				state.setNnextRunning(((CronTrigger) s[2]).getFireTimeAfter(state.getNextRunning()));
			}
		}
	}

	/**
	 * @return the standard output and error of the script
	 */
	String exec(String id, String script)
	{
		try
		{
			Process p = new ProcessBuilder(script.startsWith("#!perl") ? new String[] { "perl", "-e", script }
					: new String[] { "sh", "-c", script }).directory(home).redirectErrorStream(true).start();
			actions.put(id, p);
			String out = IOUtils.toString(p.getInputStream());
			p.waitFor();
			return out;
		}
		catch (Exception e)
		{
			return e.toString();
		}
		finally
		{
			actions.remove(id);
		}
	}

	/**
	 * Writes one data file (null data: an empty file, which ends the stream) as the upload does.
	 */
	void deliver(String id, String topic, String data)
	{
		long time;
		synchronized (StubAgent.class)
		{
			time = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		}
		String name = time + "~" + hostId + "~" + id + "~" + topic;
		File dir = new File(dataFileHome, hostId);
		File tmp = new File(dir, name + ".tmp");
		try
		{
			FileUtils.writeStringToFile(tmp, data == null ? "" : data);
			tmp.renameTo(new File(dir, name + ".dat"));
		}
		catch (Exception e)
		{
			logger.error("deliver " + name, e);
		}
	}

	public String executeAction(final ActionDetail ad)
	{
		new Thread("StubAgent-action-" + ad.getId())
		{
			public void run()
			{
				deliver(ad.getId(), ad.getTopicId(), exec(ad.getId(), ad.getScript()));
				deliver(ad.getId(), ad.getTopicId(), null);
			}
		}.start();
		return ad.getId();
	}

	public void deployService(ServiceDetail sd)
	{
		ServiceState state = new ServiceState();
		state.setId(sd.getId());
		state.setName(sd.getName());
		state.setScheduleExpr(sd.getScheduleExpr());
		state.setTimestamp(sd.getTimestamp());
		state.setStartTime(new Date());
		CronTrigger trigger = null;
		if (!RomoteConstants.PERIOD_INHERIT.equals(sd.getScheduleExpr()))
		{
			try
			{
				trigger = new CronTrigger(sd.getId(), "stub", sd.getScheduleExpr());
			}
			catch (Exception e)
			{
				throw new AgentException("Cant parse schedule expression " + sd.getScheduleExpr(), e);
			}
			state.setNextRunning(trigger.getFireTimeAfter(new Date()));
			state.setNnextRunning(trigger.getFireTimeAfter(state.getNextRunning()));
		}
		state.setStatus(6);
		services.put(sd.getId(), new Object[] { sd, state, trigger });
	}

	public void undeployService(String serviceId)
	{
		if (services.remove(serviceId) == null)
			throw new AgentException("无效的ID:" + serviceId);
	}

	public void stopService(String serviceId)
	{
		Object[] s = (Object[]) services.get(serviceId);
		if (s == null)
			throw new AgentException("无效的ID:" + serviceId);
		((ServiceState) s[1]).setStatus(4);
	}

	public ServiceState[] getServiceStateList()
	{
		ServiceState[] states = new ServiceState[services.size()];
		int i = 0;
		for (Iterator it = services.values().iterator(); it.hasNext() && i < states.length;)
			states[i++] = (ServiceState) ((Object[]) it.next())[1];
		return states;
	}

	public Date getResourceTimestamp(String resourceName)
	{
		File f = new File(home, "agent/" + resourceName);
		return new Date(f.isFile() ? f.lastModified() : 0);
	}

	public void uploadResource(String resourceName, byte[] resourceBytes, Date timestamp)
	{
		File f = new File(home, "agent/" + resourceName);
		try
		{
			FileUtils.writeByteArrayToFile(f, resourceBytes);
		}
		catch (Exception e)
		{
			throw new AgentException("upload " + resourceName, e);
		}
		f.setLastModified(timestamp.getTime());
	}

	public String getHostId()
	{
		return hostId;
	}

	public Map getAgentState()
	{
		Map state = new HashMap();
		state.put("hostId", hostId);
		state.put("services", new Integer(services.size()));
		return state;
	}

	/**
	 * @return 1 the running action is ended, 0 no such action runs
	 */
	public int cancelAction(String actionUID)
	{
		Process p = (Process) actions.remove(actionUID);
		if (p == null)
			return 0;
		p.destroy();
		return 1;
	}

	public ActionState[] getActionStateList()
	{
		return new ActionState[0];
	}

	public Date currentTime()
	{
		return new Date();
	}

	public String getHostIp()
	{
		return "127.0.0.1";
	}

	public String uname()
	{
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	/**
	 * @return the address of the manager that calls, as the agent sees it
	 */
	public String who()
	{
		ServiceContext ctx = ServiceContext.getContext();
		return ctx == null ? managerHost : (String) ctx.getHeader(HessianServiceExporter.ID_FROM);
	}

	public void changeManagerIp(String ip)
	{
		managerHost = ip;
		config.setProperty("MANAGER_IP", ip);
	}

	public Map getConfiguration()
	{
		return new HashMap(config);
	}

	public void modifyConfiguration(Map map)
	{
		config.putAll(map);
	}

	/**
	 * The agent stops registering, so the centre sees it down a minute later.
	 */
	public void shutdown()
	{
		running = false;
	}

	public void setHostId(String hostId)
	{
		this.hostId = hostId;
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

	public void setDataFileHome(String dataFileHome)
	{
		this.dataFileHome = new File(dataFileHome);
	}
}
