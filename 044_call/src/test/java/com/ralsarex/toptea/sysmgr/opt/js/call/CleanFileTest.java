package com.ralsarex.toptea.sysmgr.opt.js.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.test.WebApp;

public class CleanFileTest {
	static ScriptConfigManager manager;

	@BeforeClass
	public static void start() {
		WebApp.start();
		manager = (ScriptConfigManager) WebApp.bean("scriptConfigManager");
	}

	@Test
	public void addsFindsChangesAndDeletesConfigurations() {
		ConfigInfo config = new ConfigInfo();
		config.setName("clean logs");
		config.setCommond("rm -f a.log");
		config.setExceTime("5");
		assertEquals(1, manager.addScript(config));
		List<ConfigInfo> found = manager.getScript("logs");
		assertEquals(1, found.size());
		config = found.get(0);
		config.setCommond("rm -f b.log");
		assertEquals(1, manager.updateScript(config));
		assertEquals("rm -f b.log", ScriptConfigManager.getCacheScript(config.getId()).getCommond());
		assertEquals(1, manager.deleteScript(config.getId()));
		assertEquals(null, ScriptConfigManager.getCacheScript(config.getId()));
	}

	@Test
	public void runsTheCommandsOnTheHostWhileItsAlarmStands() throws Exception {
		File home = new File(System.getProperty("toptea.home"), "stubs/clean-host");
		File log = new File(home, "old.log");
		assertTrue(log.createNewFile() || log.exists());
		WebApp.update("insert into TD_TT_CLEAN_FILE(ID, COMMOND, USERNAME, NAME, IP, EXCETIME, PROTOCOL, PORT) values('1', 'ls;rm -f old.log', 'toptea', 'host', '127.0.0.1', '1', 'telnet', ?)",
				System.getProperty("call.telnet.port"));
		manager.init();
		Thread thread = (Thread) WebApp.bean("autoRemoveFile");
		thread.interrupt();
		Thread.sleep(1500);
		assertTrue("no alarm, no clean-up", log.exists());

		// the seeded object's alarm, raised by a collection agent's line on 042's port
		try (Socket s = new Socket("localhost", Integer.parseInt(System.getProperty("collect.port")))) {
			new PrintWriter(s.getOutputStream(), true).println("x^*^alarm^*^clean-host^20240101100000^agent^3^fs^文件系统满(禁止派单，参考告警手册)");
		}
		for (int i = 0; i < 100 && WebApp.query("select * from TF_TT_ALARM where MO_ID = 'b17730f46e334e35a735a6ad7b3a44dc'").isEmpty(); i++) {
			Thread.sleep(100);
		}
		thread.interrupt();
		for (int i = 0; i < 100 && log.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(log.exists());
	}
}
