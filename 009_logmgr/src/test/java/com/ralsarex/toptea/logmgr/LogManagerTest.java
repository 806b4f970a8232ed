package com.ralsarex.toptea.logmgr;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.test.WebApp;

public class LogManagerTest {

	private static LogManager manager;

	@BeforeClass
	public static void start() {
		WebApp.start();
		manager = (LogManager) WebApp.bean("logManager");
		long now = System.currentTimeMillis();
		String insert = "insert into lm_log(DN, HOST, LOG_LEVEL, APP, LOG_DATE, SYSTEM, CONTENT) values(?, 'h1', ?, 'crm', ?, 'LMTEST', ?)";
		WebApp.update(insert, "dn1", "ERROR", new Timestamp(now - 3600000L), "disk full");
		WebApp.update(insert, "dn2", "INFO", new Timestamp(now - 7200000L), "started");
		WebApp.update(insert, "dn1", "INFO", new Timestamp(now - 3 * 86400000L), "old");
		String dn = "insert into logmgr_dn(SYSTEM, APP, MODULE, DN, NAME) values('LMTEST', ?, ?, ?, ?)";
		WebApp.update(dn, "crm", "order", "dn1", "order server");
		WebApp.update(dn, "crm", "bill", "dn2", "bill server");
		WebApp.update(dn, "web", "portal", "dn3", "portal");
	}

	@Test
	public void findsLogsByFilterPagedAndCounted() {
		LogFilter filter = new LogFilter();
		filter.setSystem("LMTEST");
		assertEquals(2, manager.getLogCount(filter));
		List page = manager.findLogByFilter(filter, 2, 1, 2);
		assertEquals(1, page.size());
		LogInfo log = (LogInfo) page.get(0);
		assertEquals("dn2", log.getDn());
		assertEquals("started", log.getContent());

		filter.setStartDate(new Date(System.currentTimeMillis() - 4 * 86400000L));
		filter.setContent("ol");
		assertEquals(1, manager.getLogCount(filter));
		assertEquals("old", ((LogInfo) manager.findLogByFilter(filter, 1, 10, 1).get(0)).getContent());
	}

	@Test
	public void listsSystemsAppsModulesAndDns() {
		assertEquals(true, manager.getAllSyss().contains("LMTEST"));
		assertEquals(Arrays.asList("crm", "web"), manager.getAppsList("LMTEST"));
		assertEquals(Arrays.asList("bill", "order"), manager.getModuleList("LMTEST", "crm"));
		assertEquals(Arrays.asList("dn2||bill server"), manager.getDn_NamesList("LMTEST", "crm", "bill"));
	}
}
