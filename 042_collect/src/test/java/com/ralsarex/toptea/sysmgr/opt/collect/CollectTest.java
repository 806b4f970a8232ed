package com.ralsarex.toptea.sysmgr.opt.collect;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.WebApp;

/** The lines of a collection agent sent to the TCP port of the running program. */
public class CollectTest {
	static MoInfo mo;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		if (cm.findMetadataByType("collecttest.box") == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType("collecttest.box");
			meta.setCaption("collecttest.box");
			PerformanceMetadata p = new PerformanceMetadata();
			p.setName("lastfile");
			p.setCaption("lastfile");
			p.setStoreType((byte) 0);
			meta.addPerformanceMetadata(p);
			cm.createMetadata(meta);
		}
		mo = new MoInfo(cm.findMetadataByType("collecttest.box"), "collecttest-box", null);
		mo.setDn("collecttest" + System.nanoTime());
		mo = cm.createMo(mo);
	}

	static void send(String line) throws Exception {
		try (Socket s = new Socket("localhost", Integer.parseInt(System.getProperty("collect.port")))) {
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println(line);
		}
	}

	@Test
	public void alarmLineRaisesAnAlarm() throws Exception {
		send("x^*^alarm^*^" + mo.getDn() + "^20240101100000^agent^3^disk^ disk full ");
		List<Map<String, Object>> rows = null;
		for (int i = 0; i < 300 && (rows == null || rows.isEmpty()); i++, Thread.sleep(100))
			rows = WebApp.query("select * from TF_TT_ALARM where MO_ID = ? and ALARM_CODE = 'disk'", mo.getId());
		assertEquals("disk full", rows.get(0).get("ALARM_CONTENT"));
	}

	@Test
	public void transferLineBecomesASnapshot() throws Exception {
		send("x^*^transfer^*^" + mo.getDn() + "^running^send^a.dat^2024^0^12");
		PerformanceManager pm = (PerformanceManager) WebApp.bean("performanceManager");
		PerformanceInfo perf = null;
		for (int i = 0; i < 300 && perf == null; i++, Thread.sleep(100))
			perf = pm.fetchSnap(mo.getId());
		assertEquals("a.dat", perf.getValues()[0][perf.getTable().indexOfHead("lastfile")]);
	}

	@Test
	public void aRefreshNeverShowsTheParseThreadsAHalfReadFilterFile() throws Exception {
		File file = File.createTempFile("collect", ".properties");
		file.deleteOnExit();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 500; i++)
			text.append("dn").append(i).append("=1:alarm|2:running\n");
		Files.write(file.toPath(), text.toString().getBytes());
		final TCPServer server = new TCPServer();
		server.setPath(file.getPath());
		server.refreshConf();
		Thread refresh = new Thread() {
			public void run() {
				for (int i = 0; i < 50; i++)
					server.refreshConf();
			}
		};
		refresh.start();
		while (refresh.isAlive())
			assertEquals(500, server.getConf().size());
	}
}
