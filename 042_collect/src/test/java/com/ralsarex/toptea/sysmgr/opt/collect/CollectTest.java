package com.ralsarex.toptea.sysmgr.opt.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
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
		send(Integer.parseInt(System.getProperty("collect.port")), line);
	}

	static void send(int port, String line) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println(line);
		}
	}

	/** The alarms of the test object with that code, once one is there (or none after 30 s). */
	static List<Map<String, Object>> alarms(String code) throws Exception {
		List<Map<String, Object>> rows = null;
		for (int i = 0; i < 300 && (rows == null || rows.isEmpty()); i++, Thread.sleep(100))
			rows = WebApp.query("select * from TF_TT_ALARM where MO_ID = ? and ALARM_CODE = ?", mo.getId(), code);
		return rows;
	}

	/** A server of its own on that port, raising its alarms through the program's managers. */
	static TCPServer server(int port) throws Exception {
		TCPServer server = new TCPServer();
		server.setConfigmanager((ConfigManager) WebApp.bean("configManager"));
		server.setAlarmManager((AlarmManager) WebApp.bean("alarmManager"));
		File file = File.createTempFile("collect", ".properties");
		file.deleteOnExit();
		server.setPath(file.getPath());
		server.setPort(String.valueOf(port));
		server.setReadThreadSize("1");
		return server;
	}

	static Set<Thread> acceptThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("TCPMainThread"))
				threads.add(t);
		return threads;
	}

	@Test
	public void alarmLineRaisesAnAlarm() throws Exception {
		send("x^*^alarm^*^" + mo.getDn() + "^20240101100000^agent^3^disk^ disk full ");
		assertEquals("disk full", alarms("disk").get(0).get("ALARM_CONTENT"));
	}

	@Test
	public void anAlarmWithoutItsTimeTakesTheTimeItCame() throws Exception {
		long before = System.currentTimeMillis() / 1000 * 1000;
		send("x^*^alarm^*^" + mo.getDn() + "^^agent^3^notime^no time given");
		Date time = (Date) alarms("notime").get(0).get("ALARM_FIRSTOCCURTIME");
		assertTrue(time + " is before the line came", time.getTime() >= before);
	}

	@Test
	public void aDestroyedServerStopsAcceptingAndTakesLinesAgainWhenBound() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		TCPServer server = server(port);
		Set<Thread> others = acceptThreads();
		server.init();
		Set<Thread> mine = acceptThreads();
		mine.removeAll(others);
		server.destroy();
		for (Thread t : mine) {
			t.join(5000);
			assertFalse("the accept thread runs on after destroy", t.isAlive());
		}
		server.bindPort();
		try {
			send(port, "x^*^alarm^*^" + mo.getDn() + "^20240101100000^agent^3^rebound^after the rebind");
			assertEquals("after the rebind", alarms("rebound").get(0).get("ALARM_CONTENT"));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void aServerWhosePortWasTakenAtStartTakesLinesWhenBound() throws Exception {
		ServerSocket taken = new ServerSocket(0);
		int port = taken.getLocalPort();
		TCPServer server = server(port);
		server.init();
		taken.close();
		server.bindPort();
		try {
			send(port, "x^*^alarm^*^" + mo.getDn() + "^20240101100000^agent^3^unblocked^once the port was free");
			assertEquals("once the port was free", alarms("unblocked").get(0).get("ALARM_CONTENT"));
		} finally {
			server.destroy();
		}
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
