package com.ralsarex.toptea.sysmgr.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.data.MainTask;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.impl.AgentOperProxy;
import com.ralsarex.toptea.sysmgr.agent.impl.ErrorFileCleaner;
import com.ralsarex.toptea.sysmgr.agent.impl.GatewayInstaller;
import com.ralsarex.toptea.sysmgr.agent.impl.LocalServiceWrapper;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteAgentInstaller;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;
import com.ralsarex.toptea.sysmgr.common.HessianProxyFactory;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.gateway.event.MonitorEventObject;
import com.ralsarex.toptea.test.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.EventObject;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

/**
 * The agent manager's jobs, through the running application and the stand-in agent, gateway and
 * remote host of stubs/.
 */
public class AgentManagerTest
{
	private static AgentManager manager;

	private static TopicEventCenter events;

	private static File home;

	/** Collects the events of one topic */
	static class Collector implements Listener
	{
		LinkedBlockingQueue<EventObject> queue = new LinkedBlockingQueue<EventObject>();

		/** @param topic null: the listener is handed on with an order */
		Collector(String topic)
		{
			if (topic != null)
				events.addListener(topic, this);
		}

		public String getId()
		{
			return "test" + hashCode();
		}

		public boolean accepts(EventObject event)
		{
			return true;
		}

		public void onEvent(EventObject event)
		{
			queue.add(event);
		}

		EventObject next(int seconds) throws InterruptedException
		{
			EventObject e = queue.poll(seconds, TimeUnit.SECONDS);
			assertNotNull("no event in " + seconds + " s", e);
			return e;
		}
	}

	/** Drops a data file as an agent's upload does: written aside, then renamed */
	static File drop(String topic, String sourceId, String data) throws Exception
	{
		File tmp = new File(manager.getDataFileHome(), "stub-agent/" + System.currentTimeMillis() + "~stub-agent~"
				+ sourceId + "~" + topic + ".tmp");
		FileUtils.writeStringToFile(tmp, data);
		File file = new File(tmp.getPath().replaceAll("tmp$", "dat"));
		tmp.renameTo(file);
		return file;
	}

	static boolean listed(String hostId, String serviceId)
	{
		ServiceState[] states = ((AgentOperProxy) WebApp.bean("agentOperProxy")).getServiceStateList(hostId);
		for (int i = 0; i < states.length; i++)
			if (states[i].getId().equals(serviceId))
				return true;
		return false;
	}

	/** The application's agent manager, once the stand-in agents "stub-agent" and "stub-subagent" have registered */
	public static AgentManager registered() throws InterruptedException
	{
		WebApp.start();
		AgentManager agents = (AgentManager) WebApp.bean("agentManager");
		for (int i = 0; i < 60 && (agents.getAgentEntity("stub-agent") == null || agents.getAgentEntity("stub-subagent") == null); i++)
			Thread.sleep(500);
		return agents;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		manager = registered();
		events = (TopicEventCenter) WebApp.bean("topicEventCenter");
		home = new File(System.getProperty("toptea.home"));
		assertEquals(7, manager.getAgentEntity("stub-agent").getStatus());
		assertEquals("stub-gateway", manager.getAgentEntity("stub-subagent").getGatewayHostId());
	}

	@Test
	public void agentRegistersAndIsReportedDownAfterAMinuteOfSilence() throws Exception
	{
		IHessianService centre = (IHessianService) new HessianProxyFactory(IHessianService.class).create("127.0.0.1",
				Integer.parseInt(System.getProperty("agent.manager.port")), null);
		centre.registerRemoteAgent("test-host");
		AgentEntity entity = manager.getAgentEntity("test-host");
		assertEquals("127.0.0.1", entity.getHostIp());
		assertEquals(7, entity.getStatus());

		Collector monitor = new Collector("__monitor_event");
		entity.setLastRegisterTime(System.currentTimeMillis() - 61000);
		for (MonitorEventObject e = null; e == null || !"test-host".equals(e.getMessage().get("hostId"));)
			e = (MonitorEventObject) monitor.next(15);
		assertEquals(5, entity.getStatus());
	}

	@Test
	public void executesActionsOnTheLocalAndARemoteAgent() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			ActionOrder local = new ActionOrder("printConsole", null);
			local.setParameter("toPrint", "hello-local");
			manager.executeAction(local);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("hello-local"));

		ActionOrder mail = new ActionOrder("simpleMail", null);
		mail.setParameter("host", "localhost");
		mail.setParameter("port", System.getProperty("mail.port"));
		mail.setParameter("from", "agent@localhost");
		mail.setParameter("to", "ops@localhost");
		mail.setParameter("cc", "cc@localhost");
		mail.setParameter("bcc", "bcc@localhost");
		mail.setParameter("subject", "agent mail " + System.nanoTime());
		mail.setParameter("text", "from the local agent");
		manager.executeAction(mail);
		GreenMail greenMail = (GreenMail) WebApp.bean("greenMail");
		boolean received = false;
		for (int i = 0; i < 50 && !received; i++, Thread.sleep(100))
			for (javax.mail.internet.MimeMessage m : greenMail.getReceivedMessages())
				received |= mail.getParameter("subject").equals(m.getSubject());
		assertTrue(received);

		ActionOrder plain = new ActionOrder("simpleMail", null);
		plain.setParameter("host", "localhost");
		plain.setParameter("port", System.getProperty("mail.port"));
		plain.setParameter("from", "agent@localhost");
		plain.setParameter("to", "ops@localhost");
		plain.setParameter("subject", "no copies " + System.nanoTime());
		plain.setParameter("text", "to one address");
		manager.executeAction(plain);
		received = false;
		for (int i = 0; i < 50 && !received; i++, Thread.sleep(100))
			for (javax.mail.internet.MimeMessage m : greenMail.getReceivedMessages())
				received |= plain.getParameter("subject").equals(m.getSubject());
		assertTrue("mailed without cc and bcc", received);

		Collector result = new Collector(null);
		ActionOrder remote = new ActionOrder("remoteScript", result);
		remote.setParameter("hostId", "stub-agent");
		remote.setParameter("script", "echo hello-remote");
		manager.executeAction(remote);
		Packet data = (Packet) result.next(60);
		assertEquals("stub-agent", data.getHostId());
		assertEquals("hello-remote\n", data.getData());
		assertNull(((Packet) result.next(10)).getData());
	}

	@Test
	public void deploysListsAndUndeploysServiceOrders() throws Exception
	{
		LocalAgent local = (LocalAgent) WebApp.bean("localAgent");
		ServiceOrder order = new ServiceOrder("test-local", "printConsoleService", "0/1 * * * * ?");
		order.addItem(new ServiceOrder.Item("i1"));
		manager.deployServiceOrder(order);
		Thread.sleep(2500);
		assertNotNull(local.getServiceState("test-local.i1").getLastRunning());
		manager.undeployServiceOrder("test-local");
		assertNull(local.getServiceState("test-local.i1"));

		Collector result = new Collector("remoteScriptService");
		order = new ServiceOrder("test-remote", "remoteScriptService", "0/2 * * * * ?");
		ServiceOrder.Item item = new ServiceOrder.Item("i1");
		item.set("hostId", "stub-agent");
		order.addItem(item);
		manager.deployServiceOrder(order);
		assertTrue(listed("stub-agent", "test-remote"));
		assertEquals("stub-agent", ((Packet) result.next(60)).getHostId());
		manager.undeployServiceOrder("test-remote");
		assertTrue(!listed("stub-agent", "test-remote"));
	}

	@Test
	public void aLocalServiceThatFailsToStartIsNotKept() throws Exception
	{
		ServiceOrder order = new ServiceOrder("test-inherit", "printConsoleService", "!");
		order.addItem(new ServiceOrder.Item("i1"));
		try
		{
			manager.deployServiceOrder(order);
			fail("deployed");
		}
		catch (AgentException e)
		{
			assertEquals("Cant parse schedule expression !", e.getMessage());
		}
		assertNull(((LocalAgent) WebApp.bean("localAgent")).getServiceState("test-inherit.i1"));
	}

	@Test
	public void dataFilesBecomePacketsAndBadOnesGoToTheErrorFolder() throws Exception
	{
		Collector good = new Collector("dataTest");
		drop("dataTest", "src1", "payload");
		Packet packet = (Packet) good.next(60);
		assertEquals("src1", packet.getSourceId());
		assertEquals("payload", packet.getData());

		new Collector("dataBad")
		{
			public void onEvent(EventObject event)
			{
				throw new IllegalStateException("cannot process");
			}
		};
		Collector monitor = new Collector("__monitor_event");
		File bad = drop("dataBad", "src2", "broken");
		MonitorEventObject error = null;
		while (error == null || error.getType() != 4)
			error = (MonitorEventObject) monitor.next(60);
		assertEquals(bad.getName(), error.getMessage().get("fileName"));
		File moved = new File(home, "agent/error/stub-agent/" + bad.getName());
		assertTrue(moved.isFile());

		File old = new File(home, "agent/error/stub-agent/old.dat");
		FileUtils.writeStringToFile(old, "old");
		old.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
		((ErrorFileCleaner) WebApp.bean("errorFileCleaner")).run();
		assertTrue(!old.exists() && moved.exists());
	}

	@Test
	public void aDeadReaderOrProcessorIsRestartedByTheMainTask() throws Exception
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			for (int i = 0; i < 400 && t.isAlive() && ("FileReadThread".equals(t.getName()) || "FileProcessTask".equals(t.getName())); i++)
			{
				t.interrupt();
				t.join(20);
			}
			assertTrue(!t.isAlive() || !"FileReadThread".equals(t.getName()) && !"FileProcessTask".equals(t.getName()));
		}
		((MainTask) WebApp.bean("mainTask")).run();
		Collector data = new Collector("restartTest");
		drop("restartTest", "src3", "again");
		assertEquals("again", ((Packet) data.next(30)).getData());
	}

	@Test
	public void installsGatewaysAndAgentsAndUploadsChangedResources() throws Exception
	{
		final StringBuffer stages = new StringBuffer();
		ProgressListener progress = new ProgressListener()
		{
			public void currentState(String stage, String message)
			{
				stages.append(stage).append(' ');
			}
		};
		GatewayInstaller gateways = (GatewayInstaller) WebApp.bean("gatewayInstaller");
		File host = new File(home, "stubs/remote-host");
		gateways.install("127.0.0.1", "toptea", "toptea", "gw-test", progress);
		assertTrue(stages.toString().endsWith(" 1 "));
		assertTrue(FileUtils.readFileToString(new File(host, "gateway/conf/gateway.conf")).contains("HOST_ID=gw-test"));
		try
		{
			gateways.startGateway("127.0.0.1", "toptea", "toptea", "gw-test", progress);
			fail("started twice");
		}
		catch (GatewayException e)
		{
			assertEquals("Gateway已启动", e.getMessage());
		}
		new File(host, "gateway/run").delete();
		gateways.startGateway("127.0.0.1", "toptea", "toptea", "gw-test", progress);
		gateways.uninstall("127.0.0.1", "toptea", "toptea", "gw-test", progress);
		assertTrue(!new File(host, "gateway").exists());

		RemoteAgentInstaller agents = (RemoteAgentInstaller) WebApp.bean("remoteAgentInstaller");
		for (int channel = 0; channel < 2; channel++)
		{
			assertTrue(agents.getChannel(channel).uname("127.0.0.1", "toptea", "toptea").startsWith("Linux"));
			agents.getChannel(channel).install("127.0.0.1", "toptea", "toptea", "agent-" + channel, new Properties());
			assertTrue(new File(host, "agent/run").isFile());
			assertTrue(FileUtils.readFileToString(new File(host, "agent/agent.conf")).contains("HOST_ID=agent-" + channel));
			agents.getChannel(channel).uninstall("127.0.0.1", "toptea", "toptea", "agent-" + channel);
			assertTrue(!new File(host, "agent").exists());
		}

		File resource = new File(home, "agent/resources/agent/Linux/agent");
		FileUtils.writeStringToFile(resource, FileUtils.readFileToString(resource) + "# changed\n");
		File uploaded = new File(home, "stubs/stub-agent/agent/agent");
		for (int i = 0; i < 40 && uploaded.lastModified() != resource.lastModified(); i++)
			Thread.sleep(500);
		assertTrue(FileUtils.readFileToString(uploaded).endsWith("# changed\n"));
	}

	@Test
	public void localServiceWrapperRunsItsTargetOnItsCron() throws Exception
	{
		final LinkedBlockingQueue<String> runs = new LinkedBlockingQueue<String>();
		LocalServiceWrapper wrapper = new LocalServiceWrapper();
		wrapper.setName("testWrapper");
		wrapper.setScheduleExpr("0/1 * * * * ?");
		wrapper.setLocalAgent((LocalAgent) WebApp.bean("localAgent"));
		wrapper.setTarget(new Runnable()
		{
			public void run()
			{
				runs.add("run");
			}
		});
		wrapper.init();
		assertNotNull(runs.poll(3, TimeUnit.SECONDS));
		((LocalAgent) WebApp.bean("localAgent")).undeployService(wrapper.getContext().getId());
	}
}
