package com.ralsarex.toptea.sysmgr.agent.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.AgentManagerTest;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.IHessianService;
import com.ralsarex.toptea.sysmgr.agent.ProgressListener;
import com.ralsarex.toptea.sysmgr.agent.impl.AgentOperProxy;
import com.ralsarex.toptea.sysmgr.agent.impl.GatewayInstaller;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;
import com.ralsarex.toptea.sysmgr.ccm.CollectConfigManagerTest;
import com.ralsarex.toptea.sysmgr.common.HessianProxyFactory;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.agent.StubAgent;
import stubs.agent.StubGateway;

/**
 * The agent pages and operations, through the running application and the stand-in agent,
 * gateway and host of stubs/ (user toptea/toptea on 127.0.0.1).
 */
public class AgentWebTest
{
	static final String A = "/agentmgmt/agent.do", J = "/agentmgmt/json.do?method=";

	static final String[] HOST = { "hostIp", "127.0.0.1", "channel", "0", "userId", "toptea", "password", "toptea" };

	static Client c;

	static AgentManager manager;

	static File home = new File("target/test-home");

	@BeforeClass
	public static void start() throws Exception
	{
		CollectConfigManagerTest.start();
		c = WebApp.login();
		manager = AgentManagerTest.registered();
	}

	static String post(String method, String... fields)
	{
		String[] all = new String[fields.length + 2];
		all[0] = "method";
		all[1] = method;
		System.arraycopy(fields, 0, all, 2, fields.length);
		return c.post(A, all);
	}

	static String withHost(String method, String hostId, String... more)
	{
		String[] f = new String[HOST.length + more.length + 2];
		f[0] = "hostId";
		f[1] = hostId;
		System.arraycopy(HOST, 0, f, 2, HOST.length);
		System.arraycopy(more, 0, f, HOST.length + 2, more.length);
		return post(method, f);
	}

	/** An agent registering itself with the centre as the agent program does */
	static void register(String hostId)
	{
		((IHessianService) new HessianProxyFactory(IHessianService.class).create("127.0.0.1",
				Integer.parseInt(System.getProperty("agent.manager.port")), null)).registerRemoteAgent(hostId);
	}

	@Test
	public void listsAndViewsAgentsAndTheTree() throws Exception
	{
		assertTrue(c.get(A + "?method=listAgents").contains("name=\"hostId\" value=\"stub-agent\""));
		String view = c.get(A + "?method=viewAgent&hostId=stub-agent");
		assertTrue(view, view.contains("<td>127.0.0.1</td>") && view.contains("{hostId=stub-agent, services="));
		assertTrue(c.get(A + "?method=treeView").contains("'/agentTree/gateway':true"));
		assertTrue(c.get(A + "?method=checkNodeInfo&id=stub-agent&type=agent&ip=127.0.0.1").contains("<td>stub-agent</td>"));
		assertTrue(c.get(A + "?method=globalView").contains("getAllMonitors"));
	}

	@Test
	public void anAgentRegisteringItselfIsInTheTreeUnderTheDefaultGatewayUntilItIsRemoved() throws Exception
	{
		register("self-agent");
		assertTrue(c.get(J + "getChildNodes&type=gateway&id=0.0.0.0").contains("hostId:'self-agent'"));
		manager.unregisterRemoteAgent("self-agent");
		assertTrue(!c.get(J + "getChildNodes&type=gateway&id=0.0.0.0").contains("self-agent"));
	}

	@Test
	public void aChineseHostIdIsReadFromTheFormsOfTheListAndTheNodePage() throws Exception
	{
		register("测试主机");
		manager.registerGateway("测试网关", 7799);
		manager.registerSubAgent("测试网关", "网关下主机", "127.0.0.1", 7799);
		try
		{
			assertTrue(c.get(A + "?method=listAgents").contains("name=\"hostId\" value=\"测试主机\""));
			assertTrue(c.submit("POST", A, "GBK", "method", "viewAgent", "hostId", "测试主机").contains("<td>127.0.0.1</td>"));
			assertTrue(post("checkNodeInfo", "id", "测试网关", "type", "gateway").contains("name=\"id\" value=\"测试网关\""));
			assertTrue(c.submit("POST", "/agentmgmt/json.do", "GBK", "method", "getChildNodes", "type", "gateway", "id", "测试网关").contains("hostId:'网关下主机'"));
		}
		finally
		{
			manager.unregisterRemoteAgent("测试主机");
			manager.unregisterRemoteAgent("网关下主机");
			manager.unregisterGateway("测试网关");
		}
	}

	@Test
	public void installsStartsAndUninstallsAnAgentOnAHost() throws Exception
	{
		assertTrue(withHost("preInstallAgent", "web-agent", "gatewayHostId", "0.0.0.0").contains("matchOs:'Linux'"));
		assertTrue(withHost("installAgent2", "web-agent", "gatewayHostId", "0.0.0.0").contains("Agent安装成功"));
		assertEquals("127.0.0.1", manager.getAgentEntity("web-agent").getHostIp());
		File host = new File(home, "stubs/remote-host/agent");
		assertTrue(FileUtils.readFileToString(new File(host, "agent.conf")).contains("HOST_ID=web-agent"));
		assertTrue(withHost("installAgent2", "web-agent", "gatewayHostId", "0.0.0.0").contains("该主机已安装Agent"));
		assertTrue(withHost("startAgent2", "web-agent").contains("启动成功"));
		assertTrue(withHost("uninstallAgent2", "web-agent").contains("卸载Agent成功"));
		assertNull(manager.getAgentEntity("web-agent"));
		assertTrue(!host.exists());
	}

	@Test
	public void stopsAnAgentBehindTheGateway() throws Exception
	{
		assertTrue(post("stopAgent2", "hostId", "stub-subagent").contains("已成功停止"));
		assertEquals(4, manager.getAgentEntity("stub-subagent").getStatus());
		assertTrue(post("stopAgent2", "hostId", "stub-subagent").contains("Agent已停止或无法连接"));
	}

	@Test
	public void installsAndStartsAGatewayButNotOnTheServer() throws Exception
	{
		assertTrue(post("installGateway", "hostId", "web-gw", "hostIp", "127.0.0.1", "userId", "toptea", "password", "toptea").contains("不能在服务器上安装Gateway"));
		try
		{
			assertTrue(post("installGateway", "hostId", "web-gw", "hostIp", "localhost", "userId", "toptea", "password", "toptea").contains("Gateway安装成功"));
			File gateway = new File(home, "stubs/remote-host/gateway");
			assertEquals("#Gateway config file.\nMANAGER_IP=127.0.0.1\nHOST_IP=localhost\nHOST_ID=web-gw\n",
					FileUtils.readFileToString(new File(gateway, "conf/gateway.conf")));
			assertTrue(post("startGateway", "hostId", "web-gw", "hostIp", "localhost", "userId", "toptea", "password", "toptea").contains("Gateway已启动"));
			new File(gateway, "run").delete();
			assertTrue(post("startGateway", "hostId", "web-gw", "hostIp", "localhost", "userId", "toptea", "password", "toptea").contains("启动成功"));
			assertTrue(post("uninstallGateway", "hostId", "stub-gateway", "hostIp", "localhost", "userId", "toptea", "password", "toptea").contains("请先移除下级Agent"));
		}
		finally
		{
			((GatewayInstaller) WebApp.bean("gatewayInstaller")).uninstall("127.0.0.1", "toptea", "toptea", "web-gw", new ProgressListener()
			{
				public void currentState(String stage, String message)
				{
				}
			});
		}
	}

	@Test
	public void movesAnAgentUnderTheGatewayAndBack() throws Exception
	{
		StubAgent agent = (StubAgent) WebApp.bean("stubAgent");
		String centre = agent.who();
		try
		{
			String page = post("modifyAgentConfig", "type", "upload", "hostId", "stub-agent", "gatewayId", "stub-gateway");
			assertTrue(page, page.contains("success:true"));
			AgentManagerTest.registered();
			assertTrue(c.get(J + "getChildNodes&type=gateway&id=stub-gateway").contains("hostId:'stub-agent'"));
			assertEquals("stub-agent", ((AgentOperProxy) WebApp.bean("agentOperProxy")).getAgentState("stub-agent").get("hostId"));
			// a second move, back to the centre, reaches the agent at the address the gateway reported
			page = post("modifyAgentConfig", "type", "upload", "hostId", "stub-agent", "gatewayId", "0.0.0.0");
			assertTrue(page, page.contains("success:true"));
			AgentManagerTest.registered();
			assertEquals("0.0.0.0", manager.getAgentEntity("stub-agent").getGatewayHostId());
		}
		finally
		{
			((StubGateway) WebApp.bean("stubGateway")).removeAgent("stub-agent");
			agent.changeManagerIp(centre);
			manager.unregisterRemoteAgent("stub-agent");
			register("stub-agent");
		}
	}

	@Test
	public void changesTheGatewaysAndTheAgentsSettings() throws Exception
	{
		String[] config = { "hostId", "stub-gateway", "managerIp", "127.0.0.1", "managerPort", "7788", "hostIp", "127.0.0.1", "threadpoolSize",
				"5", "managerListenerPort", "7789", "agentListenerPort", "7792", "fsMaxUsed", "90", "dataKeepday", "3", "resourcePattern", "*.sh",
				"uploadChannel", "ftp" };
		assertTrue(post("modifyGatewayConfig", config).contains("正在重启Gateway"));
		assertTrue(post("modifyGatewayConfig", config).contains("参数无变化"));
		Gateway gateway = manager.getGatewayHandle("stub-gateway");
		assertEquals("*.sh", gateway.getConfiguration(null).get("RESOURCE_PATTERN"));

		assertTrue(post("modifyAgentConfig", "type", "param", "hostId", "stub-subagent", "fsMaxUsed", "80", "procCountLimit", "5",
				"threadpoolSizeLimit", "3", "keepDays", "2", "needEncrypt", "0", "logLevel", "1").contains("正在重启Agent"));
		assertEquals("80.0", String.valueOf(gateway.getConfiguration("stub-subagent").get("fs_max_used")));
	}

	@Test
	public void removesManagesAndBatchesAgents() throws Exception
	{
		register("web-old1");
		register("web-old2");
		assertTrue(post("removeObject", "hostId", "web-old1", "type", "agent").contains("无法删除活动中的对象"));
		assertTrue(post("modifyAgentMgrStatus", "agents", "web-old1").contains("成功修改Agent管理状态"));
		assertTrue(!manager.getAgentEntity("web-old1").isManaged());
		manager.getAgentEntity("web-old1").setStatus(4);
		assertTrue(post("removeObject", "hostId", "web-old1", "type", "agent").contains("Agent已被移除"));
		assertNull(manager.getAgentEntity("web-old1"));

		manager.getAgentEntity("web-old2").setStatus(4);
		assertTrue(post("batchRemoveObject", "hostIdList", "web-old2,web-none").contains("批量移除对象完成"));
		assertNull(manager.getAgentEntity("web-old2"));
		assertTrue(post("batchModifyAgent", "hostIdList", "web-none", "gatewayId", "0.0.0.0").contains("批量修改完成"));
	}

	@Test
	public void stopsAServiceOnAnAgent() throws Exception
	{
		ServiceOrder order = new ServiceOrder("web-svc", "remoteScriptService", "0 0 0 * * ?");
		ServiceOrder.Item item = new ServiceOrder.Item("i1");
		item.set("hostId", "stub-agent");
		order.addItem(item);
		manager.deployServiceOrder(order);
		try
		{
			assertTrue(post("stopAgentService", "type", "agent", "hostId", "stub-agent", "serviceId", "web-svc").contains("指令已提交"));
			ServiceState[] states = ((AgentOperProxy) WebApp.bean("agentOperProxy")).getServiceStateList("stub-agent");
			for (int i = 0; i < states.length; i++)
				if (states[i].getId().equals("web-svc"))
					assertEquals(4, states[i].getStatus());
		}
		finally
		{
			manager.undeployServiceOrder("web-svc");
		}
	}

	@Test
	public void savesTheFtpAccountWithTheDesEncryptedPassword() throws Exception
	{
		String dir = home.getAbsolutePath();
		assertTrue(post("modifySystemConfig", "ftpUser", "toptea", "ftpPasswd", "wrong", "ftpDir", dir).contains("错误的用户名或密码"));
		assertTrue(post("modifySystemConfig", "ftpUser", "toptea", "ftpPasswd", "toptea", "ftpDir", dir).contains("参数保存成功"));
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(new File(home, "agent/agent.properties"));
		saved.load(in);
		in.close();
		assertEquals(dir, saved.getProperty("TARGET_DIR"));
		Cipher des = Cipher.getInstance("DES");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("CHANGEME".getBytes(), "DES"));
		byte[] encrypted = new java.math.BigInteger("ff" + saved.getProperty("FTP_PASSWD"), 16).toByteArray();
		assertEquals("toptea", new String(des.doFinal(encrypted, 2, encrypted.length - 2), "UTF-8"));
		assertEquals(saved.getProperty("FTP_PASSWD"), manager.getGatewayHandle("stub-gateway").getConfiguration(null).get("FTP_PASSWD"));
	}

	@Test
	public void showsTheBrokersCounts() throws Exception
	{
		assertTrue(c.get(A + "?method=msgGridData&type=broker").startsWith("{'root':[{'enqueue':'"));
		assertTrue(c.get(A + "?method=msgGridData&type=queue").contains("'bname':'PM'"));
	}

	@Test
	public void answersTheTreesAsJson() throws Exception
	{
		assertTrue(c.get(J + "getAllMonitors").contains("{id:'a_stub-subagent'"));
		assertTrue(c.get(J + "getChildNodes&type=gateway&id=stub-gateway").startsWith("{total:1,rows:[{hostId:'stub-subagent'"));
		manager.registerGateway("web-empty", 7798);
		try
		{
			// a gateway without agents answers an empty list of rows
			assertTrue(c.get(J + "getChildNodes&type=gateway&id=web-empty").startsWith("{total:0,rows:[]}"));
		}
		finally
		{
			manager.unregisterGateway("web-empty");
		}
		CollectConfigManagerTest.createMo("host", "web-h1", "10.9.0.1");
		assertTrue(c.get(J + "getAllHosts&type=agent").contains("hiddenName:'web-h1'"));
		assertTrue(c.get(J + "getResourceFiles").contains("text:'startup.sh'"));
	}

	@Test
	public void stopsAGateway() throws Exception
	{
		assertTrue(post("stopGateway", "hostId", "web-none").contains("Gateway已停止"));
		assertTrue(post("stopGateway", "hostId", "stub-gateway").contains("已成功停止。尚有下级Agent"));
		assertEquals(4, manager.getGatewayEntity("stub-gateway").getStatus());
	}
}
