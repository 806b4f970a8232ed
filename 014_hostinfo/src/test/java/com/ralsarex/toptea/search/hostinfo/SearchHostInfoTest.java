package com.ralsarex.toptea.search.hostinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.test.WebApp;

public class SearchHostInfoTest {

	private static SearchHostInfo search;

	@BeforeClass
	public static void start() {
		WebApp.start();
		search = (SearchHostInfo) WebApp.bean("searchHostInfo");
		String host = "insert into v_host_port(HOST_TYPE, NAME, IP, PORT_MOID) values('P570', ?, ?, ?)";
		WebApp.update(host, "hiAlpha", "10.9.8.1", "hi.1");
		WebApp.update(host, "hiBeta", "10.9.8.2", "hi.2");
		String port = "insert into tf_tt_port_info(MO_ID, TIME, VARCHAR_2) values(?, ?, ?)";
		WebApp.update(port, "hi.1", Timestamp.valueOf("2024-03-05 10:00:00"), "up");
		WebApp.update(port, "hi.1", Timestamp.valueOf("2024-03-06 10:00:00"), "down");
		WebApp.update(port, "hi.2", Timestamp.valueOf("2024-03-06 11:00:00"), "up");
		WebApp.update(port, "hi.1", Timestamp.valueOf("2024-02-01 10:00:00"), "old");
		WebApp.update(port, "hi.3", Timestamp.valueOf("2024-03-06 10:00:00"), "other");
		for (int i = 0; i < 300; i++) {
			WebApp.update(port, "hi.4", Timestamp.valueOf("2031-01-01 10:00:00"), "a" + i);
			WebApp.update(port, "hi.5", Timestamp.valueOf("2032-12-31 10:00:00"), "b" + i);
		}
	}

	@Test
	public void searchesPortRecordsByMoIdsAndDatePagedAndCounted() {
		assertEquals(3, search.searchHostInfo("hi.1,hi.2", "2024-03-01"));
		List first = search.searchHostInfo("hi.1,hi.2", "2024-03-01", 2, 0);
		List second = search.searchHostInfo("hi.1,hi.2", "2024-03-01", 2, 2);
		assertEquals(2, first.size());
		assertEquals(1, second.size());
		List<String> rows = new ArrayList<String>();
		for (Object o : first) {
			HostInfo h = (HostInfo) o;
			rows.add(h.getName() + "|" + h.getTime() + "|" + h.getVarchar_2());
		}
		HostInfo last = (HostInfo) second.get(0);
		rows.add(last.getName() + "|" + last.getTime() + "|" + last.getVarchar_2());
		assertTrue(rows.toString(), rows.contains("hiAlpha : 10.9.8.1|2024-03-05|up"));
		assertTrue(rows.toString(), rows.contains("hiAlpha : 10.9.8.1|2024-03-06|down"));
		assertTrue(rows.toString(), rows.contains("hiBeta : 10.9.8.2|2024-03-06|up"));
	}

	@Test
	public void findsAHostByNameOrIp() {
		List<Host> byIp = search.searchHost("10.9.8.2");
		assertEquals(1, byIp.size());
		assertEquals("hiBeta", byIp.get(0).getName());
		assertEquals("hi.2", byIp.get(0).getPort_moid());
		assertEquals("10.9.8.1", search.searchHost("hiAl").get(0).getIp());
	}

	@Test
	public void searchesAtOnceEachGetTheirWholePageWithTheirOwnDates() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> results = new ArrayList<Future<String>>();
		for (int k = 0; k < 4; k++) {
			final String moId = k % 2 == 0 ? "hi.4" : "hi.5";
			final String date = k % 2 == 0 ? "2031-01-01" : "2032-12-31";
			results.add(pool.submit(new Callable<String>() {
				public String call() {
					for (int n = 0; n < 50; n++) {
						List page = search.searchHostInfo(moId, "2030-01-01", 300, 0);
						if (page.size() != 300)
							return moId + " page of " + page.size();
						for (Object o : page)
							if (!date.equals(((HostInfo) o).getTime()))
								return moId + " row dated " + ((HostInfo) o).getTime();
					}
					return "";
				}
			}));
		}
		pool.shutdown();
		for (Future<String> result : results)
			assertEquals("", result.get());
	}
}
