package com.ralsarex.toptea.search.hostinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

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
}
