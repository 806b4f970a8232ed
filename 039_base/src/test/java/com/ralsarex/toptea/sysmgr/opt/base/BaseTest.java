package com.ralsarex.toptea.sysmgr.opt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.LogRule;
import com.ralsarex.toptea.auc.LogRuleManager;
import com.ralsarex.toptea.auc.RoleInfo;
import com.ralsarex.toptea.auc.SecurityManager;
import com.ralsarex.toptea.auc.domain.impl.UserGroupManagerImpl;
import com.ralsarex.toptea.sysmgr.SenderTest;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.IHessianService;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;
import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.checker.impl.NumberChecker;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeSort;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MethodMetadata;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.common.HessianProxyFactory;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.base.agent.AgentWatchdog;
import com.ralsarex.toptea.sysmgr.opt.base.agent.ServerStateScan;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.HaDeployer;
import com.ralsarex.toptea.sysmgr.opt.base.deploy.PSDeployer;
import com.ralsarex.toptea.sysmgr.opt.base.log.LogMessageSend;
import com.ralsarex.toptea.sysmgr.opt.base.pm.ForbidenTypesManager;
import com.ralsarex.toptea.sysmgr.opt.base.snmp.SnmpListener;
import com.ralsarex.toptea.sysmgr.opt.base.xml.AlarmStormManager;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.sysmgr.pm.servlets.PerformancePagesTest;
import com.ralsarex.toptea.sysmgr.viewicon.Type;
import com.ralsarex.toptea.sysmgr.viewicon.Viewicon;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager;
import com.ralsarex.toptea.sysmgr.webframe.internal.WebFrameManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

import stubs.cmpp.CmppGateway;

/**
 * The jobs of 039_base through the running application: data from the agents (as data files or
 * from the stand-in agent), the pages, the timers' tasks and the SNMP port.
 */
public class BaseTest {
	static ConfigManager cm;
	static File home;
	static MoInfo host;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
		home = new File(System.getProperty("toptea.home"));
		// "host" may have been defined by another part's test already: the process count lies on the subtype
		type("host", null, new String[] { "ip" }, null);
		type("basetest.linux", "host", null, new String[] { "all_proc_count", "3" });
		type("ResourceGroup", null, new String[] { "ip", "host" }, null);
		type("host_all_proc", null, null, new String[] { "*pid", "3", "ppid", "3", "time", "4", "state", "0", "tty", "0", "user",
				"0", "stime", "0", "etime", "0", "mem", "3", "cpu", "1", "command", "0" });
		type("host_proc", null, new String[] { "host", "command", "user", "ppid" }, new String[] { "cpu", "1", "mem", "3", "proc_count", "3" });
		type("simple_proc", "host_proc", new String[] { "workDir", "startCommand" }, null);
		host = mo("basetest.linux", "basetest-host", null, "ip", "10.39.0.9");
		// the host's agent: the stand-in agent answers for it
		// the agent manager opens its port once the program has started: try until it does
		for (int i = 0;; i++, Thread.sleep(200)) {
			try {
				((IHessianService) new HessianProxyFactory(IHessianService.class).create("127.0.0.1",
						Integer.parseInt(System.getProperty("agent.manager.port")), null)).registerRemoteAgent(host.getId());
				break;
			} catch (RuntimeException e) {
				if (i == 50)
					throw e;
			}
		}
	}

	/** A type (if not there yet) with its attributes and performances (name, store type, ...; *name: the key). */
	static MetadataInfo type(String type, String extend, String[] attributes, String[] perfs) {
		if (cm.findMetadataByType(type) == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType(type);
			meta.setCaption(type);
			meta.setExtend(extend == null ? null : cm.findMetadataByType(extend));
			for (int i = 0; attributes != null && i < attributes.length; i++) {
				AttributeMetadata a = new AttributeMetadata();
				a.setName(attributes[i]);
				a.setCaption(attributes[i]);
				a.setClassInfo("");
				a.setNullAble(true);
				meta.addAttributeMetadata(a);
			}
			for (int i = 0; perfs != null && i < perfs.length; i += 2) {
				PerformanceMetadata p = new PerformanceMetadata();
				p.setName(perfs[i].replace("*", ""));
				p.setCaption(p.getName());
				p.setStoreType(Byte.parseByte(perfs[i + 1]));
				meta.addPerformanceMetadata(p);
				if (perfs[i].startsWith("*"))
					meta.setPrimaryKey(p.getName());
			}
			cm.createMetadata(meta);
		}
		return cm.findMetadataByType(type);
	}

	/** An object under the owner with its attributes (name, value, ...). */
	static MoInfo mo(String type, String caption, MoInfo owner, String... attributes) {
		MoInfo mo = new MoInfo(cm.findMetadataByType(type), caption, owner);
		mo.setDn(caption + System.nanoTime());
		Properties p = new Properties();
		for (int i = 0; i < attributes.length; i += 2)
			p.setProperty(attributes[i], attributes[i + 1]);
		mo.setAttributes(p);
		return cm.createMo(mo);
	}

	/** The root object com.ralsarex.toptea of the type toptea, seeded with the database. */
	static MoInfo root() {
		MoInfo root = cm.findMoByDn("com.ralsarex.toptea");
		assertEquals("toptea", root.getType().getType());
		return root;
	}

	/** Drops a data file of a host's agent on a topic, as the agent's upload does. */
	static void drop(String hostId, String topic, String data) throws Exception {
		File dir = new File(((AgentManager) WebApp.bean("agentManager")).getDataFileHome(), hostId);
		File tmp = new File(dir, System.currentTimeMillis() + "~" + hostId + "~basetest~" + topic + ".tmp");
		FileUtils.writeStringToFile(tmp, data);
		tmp.renameTo(new File(dir, tmp.getName().replaceAll("tmp$", "dat")));
	}

	/**
	 * The first value the supplier gives that is not null, waiting up to 60 s: a host's new data
	 * folder is seen only at the data watch dog's next scan (MainTask.DIR_WATCH_DOG_PERIOD, 30 s).
	 */
	static <T> T await(Supplier<T> value) throws InterruptedException {
		T t = value.get();
		for (int i = 0; i < 600 && t == null; i++) {
			Thread.sleep(100);
			t = value.get();
		}
		assertNotNull(t);
		return t;
	}

	static Map<String, Object> alarm(String moId, String code) throws InterruptedException {
		return await(() -> {
			List<Map<String, Object>> rows = WebApp.query("select * from TF_TT_ALARM where MO_ID = ? and ALARM_CODE = ?", moId, code);
			return rows.isEmpty() ? null : rows.get(0);
		});
	}

	/** Waits until the latest value of a performance of the object is the expected one. */
	static void snap(String moId, String name, String expected) throws InterruptedException {
		await(() -> {
			PerformanceInfo perf = ((PerformanceManager) WebApp.bean("performanceManager")).fetchSnap(moId);
			int i = perf == null ? -1 : perf.getTable().indexOfHead(name);
			return i >= 0 && perf.getValues().length > 0 && expected.equals(String.valueOf(perf.getValues()[0][i])) ? "" : null;
		});
	}

	@Test
	public void valuesAreFormattedForTheirType() {
		type("basetest.format", null, null, new String[] { "uptime", "4" });
		BasicFormat format = (BasicFormat) WebApp.bean("basicFormat");
		assertEquals("1小时2分3秒", format.formatPerformance("basetest.format", "uptime", "3723"));
		assertEquals("basetest-host", format.formatAttribute("basetest.linux", "id", host.getId()));
	}

	@Test
	public void noticeOfAnAgentIsSentAsSms() throws Exception {
		// a notice of a type the server does not know is skipped, the next one still goes
		drop("stub-agent", "toptea_notice", "<notices><notice><type>FAX</type><to>13900000038</to><content>fax</content></notice>"
				+ "<notice><type>SMS</type><to>13900000039</to><content>notice-039</content></notice></notices>");
		assertEquals("notice-039", await(() -> SenderTest.submitsTo("13900000039").isEmpty() ? null
				: SenderTest.submitsTo("13900000039").get(0).content));
	}

	@Test
	public void agentAlarmGoesToTheAgentObject() throws Exception {
		type("Linux", null, new String[] { "ip" }, null); // 029's test defines it together with toptea_agent
		MoInfo agent = mo("toptea_agent", "basetest-agent", null, "host", "basetest-alarming");
		drop("basetest-alarming", "agent.alarm", "<dc><mo id=\"x\"><alarm grade=\"MAJOR\" source=\"agent\" code=\"disk\""
				+ " content=\"disk full\" time=\"2024-01-01 10:00:00\"/></mo></dc>");
		Map<String, Object> row = alarm(agent.getId(), "disk");
		assertEquals("disk full", row.get("ALARM_CONTENT"));
		assertEquals(3, ((Number) row.get("ALARM_CURRENTGRADE")).intValue());
	}

	@Test
	public void xmlShellServiceUpdatesTheObjectAndItsPerformance() throws Exception {
		type("basetest.server", null, new String[] { "ip" }, new String[] { "cpu", "1" });
		MoInfo server = mo("basetest.server", "basetest-server", null);
		AgentManager am = (AgentManager) WebApp.bean("agentManager");
		ServiceOrder order = new ServiceOrder("basetest-xml", "basetest.xml", "0/2 * * * * ?");
		ServiceOrder.Item item = new ServiceOrder.Item("i1");
		item.set("hostId", "stub-agent");
		item.set("moId", server.getId());
		item.set("ip", "10.39.0.1");
		item.set("cpu", "42");
		order.addItem(item);
		am.deployServiceOrder(order);
		try {
			snap(server.getId(), "cpu", "42");
			assertEquals("10.39.0.1", cm.findMoById(server.getId()).getAttribute("ip"));
		} finally {
			am.undeployServiceOrder("basetest-xml");
		}
	}

	@Test
	public void xmlPacketRaisesAlarmsAndReportsChildObjects() throws Exception {
		type("basetest.box", null, null, null);
		type("basetest.disk", null, new String[] { "name" }, null);
		MoInfo box = mo("basetest.box", "basetest-box", null);
		String xml = "<dc><mo id=\"" + box.getId() + "\"><alarm grade=\"2\" source=\"s\" code=\"fan\" time=\"2024-01-01 10:00:00\">"
				+ " fan stopped </alarm><inner_group type=\"basetest.disk\" keyfield=\"name\">%s</inner_group></mo></dc>";
		drop("stub-agent", "stdxml", String.format(xml, "<mo caption=\"sda\"><attribute name=\"name\" value=\"sda\"/></mo>"
				+ "<mo caption=\"sdb\"><attribute name=\"name\" value=\"sdb\"/></mo>"));
		assertEquals("fan stopped", alarm(box.getId(), "fan").get("ALARM_CONTENT"));
		assertEquals(2, await(() -> cm.findMoByOwnerMo(box.getId(), "basetest.disk").length == 2 ? "" : null).length() + 2);

		// an object the configuration no longer knows is skipped, the objects after it are still taken
		drop("stub-agent", "stdxml", "<dc><mo id=\"basetest.gone\"><attribute name=\"name\" value=\"x\"/></mo><mo id=\"" + box.getId()
				+ "\"><alarm grade=\"2\" source=\"s\" code=\"fan2\" content=\"fan 2 stopped\" time=\"2024-01-01 10:00:00\"/></mo></dc>");
		alarm(box.getId(), "fan2");

		// a child not reported again is removed
		drop("stub-agent", "stdxml", String.format(xml, "<mo caption=\"sdb\"><attribute name=\"name\" value=\"sdb\"/></mo>"));
		assertEquals("sdb", await(() -> {
			MoInfo[] disks = cm.findMoByOwnerMo(box.getId(), "basetest.disk");
			return disks.length == 1 ? disks[0].getAttribute("name") : null;
		}));
	}

	@Test
	public void alarmsOfAStormAreHeldBack() throws Exception {
		type("basetest.box", null, null, null);
		MoInfo box = mo("basetest.box", "basetest-storm", null);
		AlarmStormManager storm = (AlarmStormManager) WebApp.bean("alarmStormManager");
		assertTrue(storm.setConfig(2, 3, true));
		try {
			String alarm = "<alarm grade=\"%d\" source=\"s\" code=\"c%d\" content=\"storm %d\" time=\"2024-01-01 10:00:0%d\"/>";
			drop("stub-agent", "stdxml", "<dc><mo id=\"" + box.getId() + "\">" + String.format(alarm, 1, 1, 1, 1)
					+ String.format(alarm, 2, 2, 2, 2) + String.format(alarm, 4, 4, 4, 4) + "</mo></dc>");
			alarm(box.getId(), "c4");
			List<EventInfo> held = await(() -> storm.indexStormAlarmCount(box.getId(), null, null, "storm") == 2
					? storm.indexStormAlarm(box.getId(), null, null, null, 0, 10) : null);
			assertEquals(2, held.size());
			// the newest by the agent's time come first, also on a page of one
			assertEquals("storm 2", storm.indexStormAlarm(box.getId(), null, null, null, 0, 1).get(0).getContent());
			assertEquals(0, WebApp.query("select * from TF_TT_ALARM where MO_ID = ? and ALARM_CODE = 'c1'", box.getId()).size());
		} finally {
			storm.setConfig(500, 3, true);
		}
		assertEquals(500, ((Number) WebApp.query("select NUM from TF_TT_STORM_CONFIG").get(0).get("NUM")).intValue());
	}

	@Test
	public void haPacketMovesTheResourceGroupToTheReportingHost() throws Exception {
		MoInfo other = mo("basetest.linux", "basetest-standby", null, "ip", "10.39.0.8");
		MoInfo group = mo("ResourceGroup", "basetest-rg", null, "ip", "10.39.1.1", "host", other.getId());
		drop(host.getId(), HaDeployer.TOPIC, "10.39.1.1\n10.39.1.2\n");
		assertTrue(alarm(group.getId(), "HA_host_changed").get("ALARM_CONTENT").toString().contains("basetest-standby"));
		assertEquals(host.getId(), cm.findMoById(group.getId()).getAttribute("host"));
	}

	static long psTime = System.currentTimeMillis() - 600000;

	/** The process list of the host: an object per process, under the host. */
	static String ps(String... lines) {
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(psTime += 1000));
		StringBuffer sb = new StringBuffer("DATE=" + date + "\nHOSTID=" + host.getId() + "\nPLATFORM=Linux\n"
				+ "PID PPID TIME S TT USER STIME ELAPSED VSZ %CPU COMMAND\n");
		for (int i = 0; i < lines.length; i++)
			sb.append(lines[i]).append('\n');
		return sb.toString();
	}

	@Test
	public void psPacketGivesTheProcessesOfTheHostAndTheirPages() throws Exception {
		MoInfo app = mo("simple_proc", "basetest-app", host, "host", host.getId(), "command", "/opt/app/server*");
		drop("stub-agent", PSDeployer.TOPIC, ps("100 1 01:02:03 S ? app 10:00 01:00 2048 1.5 /opt/app/server -d",
				"101 1 00:05 S ? app 10:00 01:00 1M 0.5 /opt/app/server -w", "102 1 00:01 S ? root 10:00 01:00 512 0.1 /usr/sbin/cron"));
		snap(host.getId(), "all_proc_count", "3");
		snap(app.getId(), "proc_count", "2");
		snap(app.getId(), "cpu", "2.0");
		MoInfo all = cm.findMoByOwnerMo(host.getId(), "host_all_proc")[0];
		snap(all.getId(), "time", "3723");
		assertEquals("1048576", String.valueOf(((PerformanceManager) WebApp.bean("performanceManager")).fetchSnap(all.getId())
				.getValues()[1][8]));

		Client admin = WebApp.login();
		String path = app.getDotPath().substring(0, app.getDotPath().lastIndexOf('.'));
		// 进程 › 进程性能 and 进程监控: the configuration tree, where the host's processes open their pages
		String page = PerformancePagesTest.view(admin, "opt_base", "showProcList", path);
		assertTrue(page, page.contains("/opt/app/server -d") && page.contains("/opt/app/server -w") && !page.contains("cron"));
		page = admin.get("/opt/base/proc.do?method=showProc&moId=" + app.getId());
		assertTrue(page, page.contains("basetest-app") && page.contains("/opt/app/server -w"));
		page = PerformancePagesTest.view(admin, "opt_base", "showSimpleProcList", path);
		assertTrue(page, page.contains("value=\"" + app.getId() + "\"") && page.contains("/opt/app/server -d"));
	}

	@Test
	public void processIsStartedAndStoppedOnItsHost() throws Exception {
		Process sleeper = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 60").start();
		String pid = new BufferedReader(new InputStreamReader(sleeper.getInputStream())).readLine();
		MoInfo app = mo("simple_proc", "basetest-daemon", host, "host", host.getId(), "command", "basetest-daemon*",
				"workDir", ".", "startCommand", "echo started > base-daemon.txt");
		Client admin = WebApp.login();
		drop("stub-agent", PSDeployer.TOPIC, ps("103 1 00:01 S ? app 10:00 01:00 512 0.1 /usr/sbin/other"));
		snap(app.getId(), "proc_count", "0");
		assertTrue(admin.get("/opt/base/simpleProc.do?method=startProc&moId=" + app.getId()).contains("已发出启动命令"));
		File started = new File(home, "stubs/stub-agent/base-daemon.txt");
		assertEquals("started", await(() -> started.isFile() ? "started" : null));

		drop("stub-agent", PSDeployer.TOPIC, ps(pid + " 1 00:01 S ? app 10:00 01:00 512 0.1 basetest-daemon"));
		snap(app.getId(), "proc_count", "1");
		assertTrue(admin.get("/opt/base/simpleProc.do?method=startProc&moId=" + app.getId()).contains("进程已在运行"));
		assertTrue(admin.post("/opt/base/simpleProc.do?method=stopProcList", "moIds", app.getId()).contains("已发出停止命令"));
		sleeper.waitFor();
		assertEquals(143, sleeper.exitValue());
	}

	@Test
	public void commandRunsAnActionOnTheHostOfTheObject() throws Exception {
		MoInfo group = mo("ResourceGroup", "basetest-cmd", null, "host", "stub-agent");
		String page = WebApp.login().get("/opt/base/command.do?method=showCommand&moId=" + group.getId()
				+ "&actionId=basetest.mark&hostId=" + group.getId() + "&name=cmd039");
		assertTrue(page, page.contains("/opt/base/command.do"));
		File marked = new File(home, "stubs/stub-agent/base-cmd039.txt");
		assertEquals("cmd039", await(() -> marked.isFile() ? "cmd039" : null));
	}

	@Test
	public void methodOfATypeIsAnActionOfTheProcessWindowAndRunsOnTheObjects() throws Exception {
		MetadataInfo meta = new MetadataInfo();
		meta.setType("basetest.service");
		meta.setCaption("service");
		List methods = new ArrayList();
		methods.add(new MethodMetadata("greet", "问候", "'hello ' + parameters.who", "Swho=对象", true, false));
		meta.setMethods(methods);
		cm.createMetadata(meta);
		WebFrameManager frame = (WebFrameManager) WebApp.bean("webFrameManager");
		// on the process window and on the window of 性能 › 实时性能: a reload that ran while the type was created may
		// show it on one window alone, and the reload that the creation starts follows
		await(() -> {
			String script = frame.getDeclareScript();
			return script.contains("showSimpleProcList_basetest.service_greet") && script.contains("showMoPerf_basetest.service_greet") ? "" : null;
		});

		MoInfo service = mo("basetest.service", "basetest-svc", null);
		Client admin = WebApp.login();
		String form = "/opt/base/operInit.jsp?typeId=basetest.service&actionId=greet&flowId=f039";
		assertTrue(admin.get(form).contains("name=\"who\""));
		// the result comes on the pool's thread: the page shows it once it is there
		String page = admin.post(form, "moIds", service.getId(), "who", "world");
		for (int i = 0; i < 100 && !page.contains("hello world"); i++, Thread.sleep(100))
			page = admin.get(form);
		assertTrue(page, page.contains("hello world") && page.contains(service.getId()));
	}

	/**
	 * A type saved through its form with a method stop whose icon is left empty, and that method's icon as the next
	 * start reads it: the database kept the empty URL as NULL. The caller removes the icon.
	 */
	public static Viewicon methodSavedWithNoIcon(Client client, String type) {
		assertTrue(client.submit("POST", "/cm/cm.do?method=saveMetadata", "GBK", "act", "create", "type", type,
				"mark", "无图标", "attnum", "0", "pernum", "0", "daynum", "0", "monthnum", "0", "opr_count", "1", "opr_name_1", "stop",
				"opr_caption_1", "停止", "opr_img_url_1", "", "opr_script_1", "'stopped'").contains("操作成功！"));
		Viewicon icon = ((ViewiconManager) WebApp.bean("viewiconManager")).findViewicon(Type.TYPE_OPERATE, type + "stop");
		icon.setIconUrl((String) WebApp.query("select ICON_URL from TF_TT_VIEWICON where TYPE = 5 and ID = ?", icon.getId()).get(0).get("ICON_URL"));
		return icon;
	}

	@Test
	public void methodSavedWithAnEmptyIconStaysOnTheProcessWindow() throws Exception {
		Viewicon icon = methodSavedWithNoIcon(WebApp.login(), "basetest.noicon");
		try {
			WebFrameManager frame = (WebFrameManager) WebApp.bean("webFrameManager");
			frame.update(null, null);
			assertTrue(frame.getDeclareScript().contains("showMoPerf_basetest.noicon_stop"));
		} finally {
			// the other tests of the shared application see no icon without a URL
			((ViewiconManager) WebApp.bean("viewiconManager")).removeViewicon(icon);
		}
	}

	@Test
	public void movedNodeKeepsItsPrivilegePaths() throws Exception {
		type("basetest.room", null, null, null);
		MoInfo room1 = mo("basetest.room", "basetest-room1", null);
		MoInfo room2 = mo("basetest.room", "basetest-room2", null);
		MoInfo rack = mo("basetest.room", "basetest-rack", room1);
		SecurityManager sm = (SecurityManager) WebApp.bean("securityManager");
		RoleInfo role = sm.createRole("basetest-role");
		String oldPath = rack.getDotPath();
		String id = sm.addPrivilege(role.getId(), "被管对象域", new String[] { "/" + oldPath.replace('.', '/') }, new String[0], "r").getId();
		((ConfigTreeSort) WebApp.bean("configTreeSort")).moveViewTreeNode(oldPath, room1.getDotPath(), room2.getDotPath(), 0);
		String newPath = "/" + cm.findMoById(rack.getId()).getDotPath().replace('.', '/');
		assertEquals(newPath, await(() -> {
			for (Object p : sm.listPrivileges(role.getId()))
				if (((com.ralsarex.toptea.auc.PrivilegeInfo) p).getId().equals(id)
						&& ((com.ralsarex.toptea.auc.PrivilegeInfo) p).getIncludes()[0].equals(newPath))
					return newPath;
			return null;
		}));
	}

	@Test
	public void watchdogMakesAnObjectForEachAgentAndGatewayWithAHost() throws Exception {
		type("Linux", null, new String[] { "ip" }, null);
		MoInfo root = root();
		// the stand-in gateway registers itself and its agent stub-subagent
		await(() -> ((AgentManager) WebApp.bean("agentManager")).getAgentEntity("stub-subagent"));
		((AgentWatchdog) WebApp.bean("agentWatchdog")).run();
		// the stand-in agents' hosts, the objects stub-agent and stub-subagent, get one too
		MoInfo[] agents = cm.findMoByOwnerMo(root.getId(), "toptea_agent");
		assertEquals(3, agents.length);
		String captions = "";
		for (MoInfo agent : agents)
			captions += agent.getCaption() + ",";
		assertTrue(captions, captions.contains("代理(basetest-host),") && captions.contains("代理(stub-subagent),"));
		// and the stand-in gateway's host, the object stub-gateway, a gateway object
		MoInfo[] gateways = cm.findMoByOwnerMo(root.getId(), "toptea_gateway");
		assertEquals(1, gateways.length);
		assertEquals("网关(stub-gateway)", gateways[0].getCaption());
	}

	@Test
	public void watchdogAlarmsAServiceTemplateTheAgentDidNotGet() throws Exception {
		type("Linux", null, new String[] { "ip" }, null);
		AgentManager am = (AgentManager) WebApp.bean("agentManager");
		ServiceOrder order = new ServiceOrder("basetest-sync", "remoteScriptService", "0 0 0 * * ?");
		ServiceOrder.Item item = new ServiceOrder.Item("i1");
		item.set("hostId", "stub-agent");
		order.addItem(item);
		am.deployServiceOrder(order);
		try {
			// the template changes a second later to a host with no agent: the stand-in agent keeps the old one
			Thread.sleep(1100);
			ServiceOrder changed = new ServiceOrder("basetest-sync", "remoteScriptService", "0 0 0 * * ?");
			item = new ServiceOrder.Item("i1");
			item.set("hostId", "basetest-noagent");
			changed.addItem(item);
			am.deployServiceOrder(changed);
			((AgentWatchdog) WebApp.bean("agentWatchdog")).run();
			String moId = null;
			for (MoInfo agent : cm.findMoByOwnerMo(root().getId(), "toptea_agent"))
				if ("stub-agent".equals(agent.getAttribute("host")))
					moId = agent.getId();
			assertEquals("采集服务模板(主机时间)没有被正确同步", alarm(moId, "1003").get("ALARM_CONTENT"));
		} finally {
			am.deployServiceOrder(order);
			am.undeployServiceOrder("basetest-sync");
		}
	}

	@Test
	public void serverStateIsWrittenOnTheRootObject() throws Exception {
		MoInfo root = root();
		((ServerStateScan) WebApp.bean("serverStateScan")).run();
		assertEquals("5", cm.findMoById(root.getId()).getAttribute("version"));
		assertTrue(Integer.parseInt(cm.findMoById(root.getId()).getAttribute("jdbcpool_size")) > 0);
	}

	@Test
	public void forbiddenTypeWithAThresholdIsReported() throws Exception {
		MoInfo root = root();
		type("basetest.quiet", null, null, new String[] { "cpu", "1" });
		WebApp.update("INSERT INTO TF_TT_FORBIDEN_TYPE (FORBIDEN_TYPE, OPER_USER) VALUES ('basetest.quiet', 'admin')");
		((CheckerManager) WebApp.bean("checkerManager")).defineChecker(new CheckerInfoEntity("basetest.quiet", "cpu", true,
				"admin", "", new MultiChecker("cpu", new SimpleChecker[] { new NumberChecker(1, 0, "1", "90", "${name}>${max}") })));
		((ForbidenTypesManager) WebApp.bean("forbidenTypesManager")).run();
		assertTrue(alarm(root.getId(), "PM").get("ALARM_CONTENT").toString().contains("basetest.quiet"));
	}

	@Test
	public void businessLogOfARuleIsSentToItsReceiver() throws Exception {
		WebApp.update("INSERT INTO TF_TT_USERS (ID, NAME, PASSWORD, MOBILE) VALUES ('basetest-oncall', 'oncall', 'x', '13900000391')");
		((UserGroupManagerImpl) WebApp.bean("userGroupManager")).fireUserGroupChanged();
		LogRule rule = new LogRule();
		rule.setLogType("basetest");
		rule.setDoWhat("log-039");
		rule.setResult(-1);
		rule.setReceiver("basetest-oncall");
		((LogRuleManager) WebApp.bean("logRuleManager")).addLogRule(rule);
		((BusinessLogger) WebApp.bean("businessLogger")).log("basetest", "admin", null, "log-039");
		((LogMessageSend) WebApp.bean("logMessageSend")).run();
		String sms = "";
		for (CmppGateway.Submit s : SenderTest.submitsTo("13900000391"))
			sms += s.content;
		assertTrue(sms, sms.contains("操作描述：log-039"));
		assertEquals(1, ((Number) WebApp.query("select IS_SEND from TL_TT_LOG where DO_WHAT = 'log-039'").get(0).get("IS_SEND")).intValue());
	}

	@Test
	public void snmpMessageMatchingARuleRaisesAnAlarm() throws Exception {
		type("basetest.switch", null, null, null);
		MoInfo sw = mo("basetest.switch", "basetest-switch", null);
		File rules = new File(SnmpListener.class.getClassLoader().getResource("").getPath() + "../conf/snmp_condition.xml");
		// the shipped rules, put back after the test: a later start in this checkout reads the same file
		String shipped = FileUtils.readFileToString(rules);
		FileUtils.writeStringToFile(rules, "<root><item><condition>VBS[\"1.3.6.1.4.1.39.1\"] != null</condition>"
				+ "<expr>#{\"dn\" : \"" + sw.getDn() + "\", \"grade\" : \"3\", \"code\" : \"link\", \"source\" : \"snmp\","
				+ " \"content\" : \"link \" + VBS[\"1.3.6.1.4.1.39.1\"] + \" from \" + ip}</expr></item></root>");
		try {
			((SnmpListener) WebApp.bean("snmpListener")).initCondtion();
			Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
			CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + System.getProperty("base.snmp.port")),
					new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			PDU pdu = new PDU();
			pdu.setType(PDU.TRAP);
			pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.39.1"), new OctetString("down")));
			snmp.send(pdu, target);
			snmp.close();
			assertEquals("link down from 127.0.0.1", alarm(sw.getId(), "link").get("ALARM_CONTENT"));
		} finally {
			FileUtils.writeStringToFile(rules, shipped);
		}
	}
}
