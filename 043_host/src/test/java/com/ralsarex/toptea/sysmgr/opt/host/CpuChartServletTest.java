package com.ralsarex.toptea.sysmgr.opt.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class CpuChartServletTest {
	static ConfigManager cm;

	@BeforeClass
	public static void start() {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
	}

	static MetadataInfo type(String type, String[] perfs) {
		MetadataInfo meta = new MetadataInfo();
		meta.setType(type);
		meta.setCaption(type);
		for (int i = 0; i < perfs.length; i++) {
			PerformanceMetadata pmd = new PerformanceMetadata();
			pmd.setName(perfs[i]);
			pmd.setCaption(perfs[i]);
			pmd.setStore(true);
			meta.addPerformanceMetadata(pmd);
		}
		cm.createMetadata(meta);
		return cm.findMetadataByType(type);
	}

	@Test
	public void aHostsCpuIsDrawnAsPieAndAsLines() throws Exception {
		MoInfo host = cm.createMo(new MoInfo(type("hosttest.host", new String[0]), "host", null));
		Client client = WebApp.login();
		String url = "/opt/host/CpuChartServlet?width=300&height=200&id=" + host.getId() + "&type=";
		assertTrue(client.get(url + "area").contains("无cpu"));

		MoInfo cpu = cm.createMo(new MoInfo(type("host_cpu", new String[] { "usr", "sys" }), "cpu", host));
		PerformanceManager pm = (PerformanceManager) WebApp.bean("performanceManager");
		long t = System.currentTimeMillis() / 1000 * 1000 - 600000;
		pm.updateSnap(new Performance(cpu.getId(), new String[] { "usr", "sys" }, -1, t, new Object[][] { { "0.25", "0.5" } }));
		pm.updateSnap(new Performance(cpu.getId(), new String[] { "usr", "sys" }, -1, t + 60000, new Object[][] { { "0.3", "0.1" } }));

		String[] types = { "area", "line" };
		for (int i = 0; i < types.length; i++) {
			String page = client.get(url + types[i]);
			// each host's chart in a file of its own
			assertTrue(page, page.contains("<IMG SRC=\"/sysmgr/opt/host/chart/cpu" + types[i] + cpu.getId() + ".png?t="));
			assertTrue(page, page.contains("<map id=\"chart\" name=\"chart\">"));
			client.get("/opt/host/chart/cpu" + types[i] + cpu.getId() + ".png");
			assertEquals(200, client.status());
		}
	}
}
