package com.ralsarex.toptea.sysmgr.opt.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.WebApp;
import com.sun.net.httpserver.HttpServer;

/** The fingerprints of a web site: made on the host, sent by its agent, compared by the listener; and the HTTP probe. */
public class WebsiteTest {
	static ConfigManager cm;
	static File home;

	@BeforeClass
	public static void start() {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
		home = new File(System.getProperty("toptea.home"));
	}

	/** The fingerprint body MakeWebPageMd5 prints, inside the envelope WebsiteDeployer's script echoes. */
	static String fingerprint(String moId, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			MakeWebPageMd5.main(args);
		} finally {
			System.setOut(out);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><dc><mo id=\"" + moId + "\">" + buffer.toString("UTF-8") + "</mo></dc>";
	}

	/** Drops a data file of the stand-in agent on the listener's topic, as the agent's upload does. */
	static void drop(String data) throws Exception {
		File dir = new File(((AgentManager) WebApp.bean("agentManager")).getDataFileHome(), "stub-agent");
		File tmp = new File(dir, System.currentTimeMillis() + "~stub-agent~website~" + AntiWangleListener.TOPIC + ".tmp");
		FileUtils.writeStringToFile(tmp, data, "UTF-8");
		tmp.renameTo(new File(dir, tmp.getName().replaceAll("tmp$", "dat")));
	}

	/** A web site of the shipped type. */
	static String site() {
		MoInfo site = new MoInfo(cm.findMetadataByType("website"), "websitetest", null);
		site.setDn("websitetest" + System.nanoTime());
		site.setAttributes(new Properties());
		return cm.createMo(site).getId();
	}

	static String standard(String id) throws Exception {
		File standard = new File(home, "data/website/md5/standard/" + id + "-standard.md5");
		for (int i = 0; i < 300 && !standard.exists(); i++)
			Thread.sleep(100);
		return FileUtils.readFileToString(standard);
	}

	@Test
	public void theDeployersScriptSendsTheFingerprintsToTheListener() throws Exception {
		String id = site();
		AgentManager am = (AgentManager) WebApp.bean("agentManager");
		ServiceOrder order = new ServiceOrder("websitetest-md5", "websitetest.md5", "0/2 * * * * ?");
		ServiceOrder.Item item = new ServiceOrder.Item("i1");
		item.set("hostId", "stub-agent");
		item.set("moId", id);
		item.set("md5", "0123abcd");
		order.addItem(item);
		am.deployServiceOrder(order);
		try {
			String saved = standard(id);
			assertTrue(saved, saved.contains("<file name=\"/a.html\" value=\"0123abcd\"/>"));
		} finally {
			am.undeployServiceOrder("websitetest-md5");
		}
	}

	@Test
	public void aChangedPageRaisesAnAlarm() throws Exception {
		String id = site();
		File web = new File(home, "websitetest/www");
		FileUtils.writeStringToFile(new File(web, "sub/index.html"), "<p>hello</p>");
		FileUtils.writeStringToFile(new File(web, "notes.txt"), "not a page");
		String webHome = web.getPath();
		drop(fingerprint(id, "standard", webHome, "*.htm*", "true"));
		String saved = standard(id);
		assertTrue(saved, saved.contains("<file name=\"/sub/index.html\" value=\"" + MD5Util.getFileMD5String(new File(web, "sub/index.html")) + "\"/>"));
		assertTrue(saved, !saved.contains("notes.txt"));

		FileUtils.writeStringToFile(new File(web, "sub/index.html"), "<p>hacked</p>");
		drop(fingerprint(id, "system", webHome, "*.htm*", "true", id));
		List<Map<String, Object>> rows = null;
		for (int i = 0; i < 300 && (rows == null || rows.isEmpty()); i++, Thread.sleep(100))
			rows = WebApp.query("select * from TF_TT_ALARM where MO_ID = ? and ALARM_CODE = 'FM_WEBSITE'", id);
		assertEquals("页面:/sub/index.html被篡改!", rows.get(0).get("ALARM_CONTENT"));
		// the object's check is stored, the page's row of its snapshot says it was changed
		String result = "select VALUE from TF_TT_ATTRIBUTE where MO_ID = ? and NAME = 'result'";
		for (int i = 0; i < 100 && WebApp.query(result, id).isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("非正常", WebApp.query(result, id).get(0).get("VALUE"));
		assertEquals("被篡改", ((PerformanceManager) WebApp.bean("performanceManager")).fetchSnap(id).getValues()[0][3]);
	}

	@Test
	public void webGetPrintsThePageAndItsTime() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html>site up</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					WebGet.class.getName(), "http://localhost:" + server.getAddress().getPort() + "/index.html").start();
			String out = IOUtils.toString(p.getInputStream(), "UTF-8");
			assertEquals(0, p.waitFor());
			assertTrue(out, out.matches("(?s)<html>site up</html>\\s*<!--executeTime=\\d+-->\\s*"));
		} finally {
			server.stop(0);
		}
	}
}
