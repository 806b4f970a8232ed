package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ailk.toptea.msgct.MemoryMessageCenter;
import com.caucho.hessian.client.HessianProxyFactory;
import com.ralsarex.toptea.sysmgr.agent.AgentManagerTest;
import com.ralsarex.toptea.test.WebApp;

/** Remote actions through the command service, run by the stand-in agent "stub-agent". */
public class CommandServiceTest {
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		url = WebApp.start() + "/remoting/commandService";
		AgentManagerTest.registered();
	}

	static ICommandService service(String user) throws Exception {
		return service(user, WebApp.PASSWORD);
	}

	static ICommandService service(String user, String password) throws Exception {
		HessianProxyFactory factory = new HessianProxyFactory();
		factory.setUser(user);
		factory.setPassword(password);
		return (ICommandService) factory.create(ICommandService.class, url);
	}

	static String task(String script, String response) {
		return "<task><action><paramters><p name=\"hostId\" type=\"string\">stub-agent</p></paramters><script>" + script
				+ "</script><actionName>greet</actionName><timeout>60</timeout><actionType>11</actionType></action>"
				+ "<response>" + response + "</response></task>";
	}

	@Test
	public void aShellActionAnswersItsOutputAndIsRecorded() throws Exception {
		String output = service(WebApp.USER).executeAction(task("echo remote hello", "<isReturn>1</isReturn>"));
		assertEquals("remote hello", output.trim());
		List<Map<String, Object>> rows = WebApp.query("select * from DACP_TL_COMMAND_RECORD where NAME = 'greet'"
				+ " and CREATOR = ?", WebApp.USER);
		assertEquals(5, ((Number) rows.get(0).get("STATUS")).intValue());
	}

	@Test
	public void aTaskDeclaredInGbkKeepsItsChineseText() throws Exception {
		String output = service(WebApp.USER).executeAction("<?xml version=\"1.0\" encoding=\"GBK\"?>"
				+ task("echo 你好", "<isReturn>1</isReturn>"));
		assertEquals("你好", output.trim());
	}

	@Test
	public void aResultIsSentBackThroughTheMessageCentre() throws Exception {
		String serialNo = service(WebApp.USER).executeAction(task("echo sent back",
				"<isReturn>2</isReturn><returnType>2</returnType>"));
		assertTrue(serialNo, serialNo.startsWith("ACT_"));
		MemoryMessageCenter messages = (MemoryMessageCenter) WebApp.bean("msgctMessageCenter");
		for (int i = 0; i < 600; i++) {
			for (Object m : messages.getMessages("actionMsg")) {
				Map message = (Map) m;
				if (serialNo.equals(message.get("serialNo"))) {
					assertTrue((String) message.get("text"), ((String) message.get("text")).contains("sent back"));
					String result = service(WebApp.USER).getActionResult(serialNo);
					assertTrue(result, result.contains("sent back"));
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no result sent back for " + serialNo);
	}

	/** The rows a JDBC action answers for that query, run as the user ACTEST on the test database. */
	static String jdbcRows(String query) throws Exception {
		WebApp.update("CREATE USER IF NOT EXISTS ACTEST PASSWORD 'actest' ADMIN");
		return service(WebApp.USER).executeAction("<task><action><paramters><p name=\"url\">"
				+ System.getProperty("db.url").replace("&", "&amp;") + "</p><p name=\"userName\">ACTEST</p>"
				+ "<p name=\"passWord\">actest</p></paramters><script>" + query + "</script>"
				+ "<actionName>query</actionName><actionType>2</actionType></action><response><isReturn>1</isReturn>"
				+ "</response></task>");
	}

	@Test
	public void aJdbcActionAnswersTheRowsOfItsQuery() throws Exception {
		String rows = jdbcRows("select 'ok' STATE from dual");
		assertTrue(rows, rows.contains("STATE") && rows.contains("ok"));
	}

	@Test
	public void aJdbcActionAnswersRowsWithEmptyCells() throws Exception {
		String rows = jdbcRows("select 'ok' STATE, cast(null as timestamp) T, cast(null as char(1)) C from dual");
		assertTrue(rows, rows.contains("ok"));
	}

	@Test
	public void aJdbcActionAnswersDecimalAndLargeNumbersWhole() throws Exception {
		String rows = jdbcRows("select cast(2.5 as number(3,1)) RATE, cast(3000000000 as number(12)) BIG,"
				+ " cast(7 as number(2)) SEVEN from dual");
		assertTrue(rows, rows.contains("[2.5,3000000000,7]"));
	}

	@Test
	public void aPerlActionRunsInPerl() throws Exception {
		String task = task("print 'by perl'", "<isReturn>1</isReturn>").replace("<actionType>11<", "<actionType>12<");
		assertEquals("by perl", service(WebApp.USER).executeAction(task).trim());
	}

	@Test
	public void aRunningActionIsCancelled() throws Exception {
		String serialNo = service(WebApp.USER).executeAction(task("sleep 30", "<isReturn>0</isReturn>")
				.replace("greet", "sleeper"));
		for (int i = 0; i < 50; i++) {
			try {
				service(WebApp.USER).cancelAction(serialNo);
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		assertEquals(4, ((Number) WebApp.query("select STATUS from DACP_TL_COMMAND_RECORD where ID = ?", serialNo).get(0)
				.get("STATUS")).intValue());
	}

	/** The stand-in host of these actions, on the standard ports of its own address */
	static String onHost(int actionType, String script) throws Exception {
		Properties settings = new Properties();
		settings.load(CommandServiceTest.class.getResourceAsStream("/META-INF/stubs-agent-settings.properties"));
		return service(WebApp.USER).executeAction("<task><action><paramters><p name=\"hostIp\">"
				+ System.getProperty("stubs.actionhost.address", settings.getProperty("stubs.actionhost.address"))
				+ "</p><p name=\"userName\">toptea</p><p name=\"passWord\">toptea</p></paramters><script>" + script
				+ "</script><actionName>on host</actionName><timeout>30</timeout><actionType>" + actionType
				+ "</actionType></action><response><isReturn>1</isReturn></response></task>");
	}

	@Test
	public void telnetSshAndFtpActionsRunOnTheHost() throws Exception {
		assertEquals("by telnet", onHost(RomoteConstants.ACTION_TYPE_telnetInvoker, "echo by telnet").trim());
		assertEquals("by ssh", onHost(RomoteConstants.ACTION_TYPE_sshInvoker, "echo by ssh").trim());
		assertEquals("257", onHost(RomoteConstants.ACTION_TYPE_ftpInvoker, "PWD"));
	}

	@Test
	public void listsTheAgentAndGatewayResources() throws Exception {
		String files = java.util.Arrays.asList(service(WebApp.USER).listResource()).toString();
		assertTrue(files, files.contains("startup.sh") && files.contains("agent"));
	}

	@Test
	public void aCallerWithoutAUserIsRefused() throws Exception {
		try {
			service("").executeAction(task("echo no", "<isReturn>0</isReturn>"));
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("403"));
		}
	}

	@Test
	public void aCallerWithAWrongPasswordIsRefused() throws Exception {
		try {
			service(WebApp.USER, "wrong-one").executeAction(task("echo no", "<isReturn>0</isReturn>"));
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e.toString().contains("403"));
		}
	}
}
