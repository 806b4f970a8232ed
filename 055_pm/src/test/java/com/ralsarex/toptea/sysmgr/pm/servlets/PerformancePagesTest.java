package com.ralsarex.toptea.sysmgr.pm.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.AucTest;
import com.ralsarex.toptea.auc.SecurityManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.model.BlockTableModelListener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class PerformancePagesTest {
	static ConfigManager cm;
	static PerformanceManager pm;
	static MoInfo room, hostA, hostB;
	static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/** a whole second a minute ago: the time of the values */
	static final long T = System.currentTimeMillis() / 1000 * 1000 - 60000;

	@BeforeClass
	public static void start() {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
		pm = (PerformanceManager) WebApp.bean("performanceManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType("pmui.host");
		meta.setCaption("pmui.host");
		PerformanceMetadata cpu = new PerformanceMetadata();
		cpu.setName("cpu");
		cpu.setCaption("CPU");
		cpu.setStore(true);
		cpu.setStoreType((byte) 1);
		meta.addPerformanceMetadata(cpu);
		PerformanceMetadata calls = new PerformanceMetadata();
		calls.setName("calls");
		calls.setCaption("CALLS");
		calls.setStore(true);
		calls.setStoreType((byte) 1);
		calls.setPrecision(2);
		meta.addPerformanceMetadata(calls);
		cm.createMetadata(meta);
		room = mo("pmui-room", null);
		hostA = mo("pmui-hostA", room);
		hostB = mo("pmui-hostB", room);
		pm.updateSnap(new Performance(hostA.getId(), new String[] { "cpu" }, -1, T, new Object[][] { { "12.5" } }));
		pm.updateSnap(new Performance(hostB.getId(), new String[] { "cpu", "calls" }, -1, T, new Object[][] { { "7.5", "123400" } }));
	}

	static MoInfo mo(String caption, MoInfo owner) {
		MoInfo mo = new MoInfo(cm.findMetadataByType("pmui.host"), caption, owner);
		mo.setDn(caption + System.nanoTime());
		return cm.createMo(mo);
	}

	static String id(MoInfo mo) throws Exception {
		return URLEncoder.encode(mo.getId(), "UTF-8");
	}

	/** the chart parameters of one object's cpu in the hour about the values */
	static String chart(String source, String type, MoInfo mo) throws Exception {
		return "sourceSnap=" + source + "&typeofchart=" + type + "&moIds=" + id(mo) + "&performanceType=cpu&dataTime=0"
				+ "&pattern=yyyyMMddHHmmss&valuebegin=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(T - 1800000))
				+ "&valueend=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(T + 1800000)) + "&dataGridVisible=true";
	}

	/** A view of a classic window of the frame, opened as a user does: its entry, then the link of the tree node at the path. */
	public static String view(Client client, String classic, String view, String path) {
		String frame = client.get("/webframe/classic.jsp?id=" + classic);
		Matcher m = Pattern.compile("id=\"" + view + "\" href=\"/sysmgr([^\"]*)\"").matcher(frame);
		assertTrue(frame, m.find());
		String tree = client.get(m.group(1));
		m = Pattern.compile("HREF=\"([^\"]*&amp;path=" + Pattern.quote(path) + ")\"").matcher(tree);
		assertTrue(tree, m.find());
		return client.get("/" + m.group(1).replace("&amp;", "&"));
	}

	static Sheet sheet(Client client) throws Exception {
		return Workbook.getWorkbook(new ByteArrayInputStream(client.bytes())).getSheet(0);
	}

	@Test
	public void theCurrentPerformanceOfReadableObjectsFollowsNewValues() throws Exception {
		// 性能 › 实时性能: the configuration tree, where the room opens the page of the objects under it
		String path = room.getDotPath();
		String page = view(WebApp.login(), "pm", "showMoPerf", path);
		assertTrue(page, page.contains("<th>CPU</th>") && page.contains("<td>12.5</td>") && page.contains("<td>7.5</td>"));
		assertTrue(page, page.contains(FORMAT.format(new Date(T))));

		// a user who may read hostA only
		SecurityManager sm = (SecurityManager) WebApp.bean("securityManager");
		String role = sm.createRole("pmui-role").getId();
		sm.addPrivilege(role, "被管对象域", new String[] { "/" + hostA.getDotPath().replace('.', '/') }, new String[0], "r");
		AucTest.createUser("pmui-user", "pmui-pass");
		sm.authorize("pmui-user", role);
		page = WebApp.login("pmui-user", "pmui-pass").get("/pm/pm.do?method=showMoPerformance&path=" + path);
		assertTrue(page, page.contains(hostA.getDotId()) && !page.contains(hostB.getDotId()) && !page.contains("7.5"));

		// the page's listener gets hostA's new value
		String listenerId = page.substring(page.lastIndexOf("<p>") + 3, page.lastIndexOf("</p>"));
		BlockTableModelListener listener = (BlockTableModelListener) ((TopicEventCenter) WebApp.bean("topicEventCenter"))
				.getListener(listenerId);
		// while another page shows objects of another type
		MetadataInfo disk = new MetadataInfo();
		disk.setType("pmui.disk");
		disk.setCaption("pmui.disk");
		PerformanceMetadata used = new PerformanceMetadata();
		used.setName("used");
		used.setCaption("USED");
		disk.addPerformanceMetadata(used);
		cm.createMetadata(disk);
		MoInfo d = new MoInfo(cm.findMetadataByType("pmui.disk"), "pmui-disk", null);
		d.setDn("pmui-disk" + System.nanoTime());
		cm.createMo(d);
		assertTrue(WebApp.login().get("/pm/pm.do?method=showMoPerformance&type=pmui.disk").contains("<th>USED</th>"));
		pm.updateSnap(new Performance(hostA.getId(), new String[] { "cpu" }, -1, T + 1000, new Object[][] { { "13.5" } }));
		Map changed = null;
		for (int i = 0; i < 50 && (changed == null || changed.isEmpty()); i++, Thread.sleep(100)) {
			changed = listener.getChangedTable();
		}
		assertEquals("[[13.5, ], [" + FORMAT.format(new Date(T + 1000)) + ", ]]", String.valueOf(changed.get(hostA.getDotId())));
	}

	@Test
	public void chartsAreDrawnWithTheirMapAndServedOnce() throws Exception {
		Client admin = WebApp.login();
		// history values, time chart, with its data table
		String page = admin.get("/pm/ChartMarker?" + chart("0", "0", hostA));
		assertTrue(page, page.contains("USEMAP=\"#chart\"") && page.contains("<map") && page.contains("12.5"));
		String image = page.substring(page.indexOf("/showChart?key="), page.indexOf("\"", page.indexOf("/showChart?key=")));
		admin.get(image.substring(image.indexOf("/showChart")));
		assertEquals("PNG", new String(admin.bytes(), 1, 3, "ISO-8859-1"));
		admin.get(image.substring(image.indexOf("/showChart")));
		assertEquals(404, admin.status());

		// current values of two objects: bar, area and pie
		for (String type : new String[] { "1", "2", "6" }) {
			page = admin.get("/pm/ChartMarker?sourceSnap=1&typeofchart=" + type + "&moIds=" + id(hostA) + "@" + id(hostB)
					+ "&performanceType=cpu&dataGridVisible=true");
			assertTrue(type + page, page.contains("/showChart?key=") && page.contains("pmui-hostB") && page.contains("7.5"));
		}
		// a current value given as text, of a performance in 万 (precision 2): the data table shows it as the chart does
		page = admin.get("/pm/ChartMarker?sourceSnap=1&typeofchart=1&moIds=" + id(hostB) + "&performanceType=calls&dataGridVisible=true");
		assertTrue(page, page.contains("= 12.34") && page.contains(">12.34</td>"));
		// beside an object that has no value of it yet
		page = admin.get("/pm/ChartMarker?sourceSnap=1&typeofchart=1&moIds=" + id(hostA) + "@" + id(hostB) + "&performanceType=calls&dataGridVisible=true");
		assertTrue(page, page.contains("pmui-hostA") && page.contains(">12.34</td>"));
		// and its history, as a time chart
		page = admin.get("/pm/ChartMarker?" + chart("0", "0", hostB).replace("=cpu", "=calls"));
		assertTrue(page, page.contains(", 12.34)") && page.contains(">12.34</td>"));
	}

	@Test
	public void chartHistoryAndTableAreExportedToExcel() throws Exception {
		Client admin = WebApp.login();
		admin.get("/pm/XlsExportPerformanceChart?" + chart("0", "0", hostA));
		// the chart's image above its data
		Sheet chart = sheet(admin);
		assertEquals(1, chart.getNumberOfImages());
		assertTrue(chart.findCell("12.5") != null);

		admin.get("/pm/XlsExportPerformanceHistory?moId=" + id(hostA) + "&beginTime="
				+ FORMAT.format(new Date(T - 1000)).replace(" ", "%20") + "&endTime=" + FORMAT.format(new Date(T + 1000)).replace(" ", "%20"));
		assertTrue(sheet(admin).findCell("12.5") != null);

		// the table of the chart last drawn in the session
		admin.get("/pm/ChartMarker?sourceSnap=1&typeofchart=1&moIds=" + id(hostA) + "@" + id(hostB)
				+ "&performanceType=cpu&dataGridVisible=true");
		admin.get("/pm/XlsExportPerformanceTable");
		Sheet table = sheet(admin);
		assertEquals(table.findCell("pmui-hostB").getRow(), table.findCell("7.5").getRow());
	}
}
