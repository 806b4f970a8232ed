package com.ralsarex.toptea.userview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;
import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.checker.impl.NumberChecker;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class UserViewTest {
	private static Client client;
	/** 一个对象, 其类型有性能 "cpu", 当前值 42 */
	private static MoInfo mo;

	@BeforeClass
	public static void start() {
		WebApp.start();
		client = WebApp.login();
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType("uvtest.host");
		meta.setCaption("uvtest.host");
		PerformanceMetadata cpu = new PerformanceMetadata();
		cpu.setName("cpu");
		cpu.setCaption("CPU");
		meta.addPerformanceMetadata(cpu);
		cm.createMetadata(meta);
		// 指标串以 @ 分隔, 所以取一个ID中没有 @ 的对象
		for (int i = 0; mo == null || mo.getId().contains("@"); i++) {
			mo = new MoInfo(cm.findMetadataByType("uvtest.host"), "uvHost", null);
			mo.setDn("uvHost" + i);
			mo = cm.createMo(mo);
		}
		((PerformanceManager) WebApp.bean("performanceManager")).updateSnap(
				new Performance(mo.getId(), new String[] { "cpu" }, -1, System.currentTimeMillis(), new Object[][] { { "42" } }));
	}

	/** 在页面上新建视图, 返回其ID */
	static String create(String lable, String parentId, String startid) {
		String page = client.post("/userview/index.jsp", "method", "create", "lable", lable, "memo", "m", "parentId", parentId, "startid", startid);
		Matcher m = Pattern.compile("结果: (-\\w+):" + lable + "<").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	static int rows(String sql, Object... params) {
		return WebApp.query(sql, params).size();
	}

	@Test
	public void createSearchUpdateAndRemove() {
		String id = create("uvOne", "", "");
		assertEquals("[{LABLE=uvOne, AUTHOR=admin, STARTID=" + id + ", USENUM=1}]",
				WebApp.query("select LABLE, AUTHOR, STARTID, USENUM from TD_TT_USER_VIEW where VIEWID=?", id).toString());
		assertEquals(1, rows("select * from TD_TT_USER_VIEW_USE where VIEWID=? and USERID='admin' and ISCREATER=1", id));
		String page = client.get("/userview/index.jsp?search=UVONE");
		assertTrue(page, page.contains("共1个视图") && page.contains(">uvOne<") && page.contains("<option>admin</option>"));

		client.post("/userview/index.jsp", "method", "update", "id", id, "lable", "uvOne2", "memo", "new", "lookers", "admin,bob");
		assertEquals("[{LABLE=uvOne2, MEMO=new, LOOKERS=admin,bob}]",
				WebApp.query("select LABLE, MEMO, LOOKERS from TD_TT_USER_VIEW where VIEWID=?", id).toString());
		client.post("/userview/view.jsp", "method", "updateViewLabel", "id", id, "lable", "uvOne3");
		assertEquals(1, rows("select * from TD_TT_USER_VIEW where VIEWID=? and LABLE='uvOne3'", id));

		client.get("/userview/index.jsp?method=remove&id=" + id);
		assertEquals(0, rows("select * from TD_TT_USER_VIEW where VIEWID=?", id));
		assertEquals(0, rows("select * from TD_TT_USER_VIEW_USE where VIEWID=?", id));
	}

	/** 标签、说明的中文, 如页面的查询表单所发 */
	@Test
	public void searchChineseLabelAndMemo() {
		String id = create("江苏视图", "", "");
		WebApp.update("update TD_TT_USER_VIEW set MEMO='南京机房' where VIEWID=?", id);
		String page = client.submit("POST", "/userview/index.jsp", "UTF-8", "search", "江苏", "searchMemo", "机房");
		assertTrue(page, page.contains("共1个视图") && page.contains(">江苏视图<") && page.contains(">南京机房<"));
	}

	@Test
	public void treeAndCascadedDelete() {
		String root = create("uvRoot", "", "");
		String c1 = create("uvC1", root, root);
		String g1 = create("uvG1", c1, root);
		create("uvC2", root, root);
		String page = client.get("/userview/view.jsp?id=" + root);
		assertTrue(page, page.contains("uvC1</a><ul><li><a href=\"view.jsp?id=" + g1 + "\">uvG1</a>"));
		assertTrue(page, page.contains("uvC2</a>"));

		client.post("/userview/view.jsp", "method", "delAllByStartid", "id", root, "startid", root, "del", c1);
		assertEquals("[{LABLE=uvC2}, {LABLE=uvRoot}]",
				WebApp.query("select LABLE from TD_TT_USER_VIEW where STARTID=? order by LABLE", root).toString());
		client.post("/userview/view.jsp", "method", "delAllByStartid", "id", root, "startid", root, "del", "");
		assertEquals(0, rows("select * from TD_TT_USER_VIEW where STARTID=?", root));
	}

	@Test
	public void addAnotherUsersViewToMeAndMoveItOut() {
		WebApp.update("insert into TD_TT_USER_VIEW(VIEWID, LABLE, CREATETIME, AUTHOR, USENUM, STARTID) values('uvTheirs', 'theirs', sysdate, 'other', 1, 'uvTheirs')");
		WebApp.update("insert into TD_TT_USER_VIEW_USE(VIEWID, USERID, USETIME, ISCREATER) values('uvTheirs', 'other', sysdate, 1)");
		String page = client.get("/userview/index.jsp?method=addViewToMe&id=uvTheirs");
		assertTrue(page, page.contains("结果: 已有[] 加入[uvTheirs]") && page.contains(">theirs</a> <a href=\"index.jsp?method=moveOutView"));
		assertEquals(1, rows("select * from TD_TT_USER_VIEW where VIEWID='uvTheirs' and USENUM=2"));
		assertTrue(client.get("/userview/index.jsp?method=addViewToMe&id=uvTheirs").contains("结果: 已有[uvTheirs] 加入[]"));

		client.get("/userview/index.jsp?method=moveOutView&id=uvTheirs");
		assertEquals(0, rows("select * from TD_TT_USER_VIEW_USE where VIEWID='uvTheirs' and USERID='admin'"));
		assertEquals(1, rows("select * from TD_TT_USER_VIEW where VIEWID='uvTheirs' and USENUM=1"));
	}

	/** 子对象; 连同子视图导出, 删除后再导入 */
	@Test
	public void childrenExportAndImport() {
		String root = create("uvExp", "", "");
		String sub = create("uvExpSub", root, root);
		client.post("/userview/view.jsp", "method", "updateViewLabel", "id", root, "lable", "uvExp & Co");
		client.post("/userview/view.jsp", "method", "saveView", "id", root, "obj", "panel viewid=\"" + sub + "\";", "json", "{viewid:'" + sub + "'}");
		assertTrue(client.get("/userview/view.jsp?id=" + root).contains("panel viewid=&quot;" + sub));
		String xml = export("sub=1&id=" + root);
		assertTrue(xml, xml.startsWith("<view>\n<viewid>" + root + "</viewid>") && xml.contains("<item>\n<childObject>\npanel viewid=\"" + sub
				+ "\";\n</childObject>\n<childJSON>{viewid:'" + sub + "'}</childJSON>\n<view>\n<viewid>" + sub + "</viewid>"));

		client.post("/userview/view.jsp", "method", "delAllByStartid", "id", root, "startid", root);
		assertEquals(0, rows("select * from TD_TT_USER_VIEW where STARTID=?", root));
		assertTrue(client.post("/userview/index.jsp", "method", "importViewByXml", "xml", xml).contains("结果: true"));
		assertEquals("[{VIEWID=" + root + ", PARENTID=null}, {VIEWID=" + sub + ", PARENTID=" + root + "}]", WebApp.query(
				"select VIEWID, PARENTID from TD_TT_USER_VIEW where STARTID=? order by LABLE", root).toString());
		assertEquals("panel viewid=\"" + sub + "\";", WebApp.query("select CAST(CHILDOBJECT AS VARCHAR(4000)) C from TD_TT_USER_VIEW_CHILD where VIEWID=?", root).get(0).get("C"));
		assertEquals(1, rows("select * from TD_TT_USER_VIEW_USE where VIEWID=? and USERID='admin'", root));
		assertTrue(client.post("/userview/index.jsp", "method", "importViewByXml", "xml", xml).contains("结果: false"));

		xml = export("id=" + sub);
		client.post("/userview/view.jsp", "method", "delAllByStartid", "id", root, "startid", root, "del", sub);
		assertTrue(client.post("/userview/index.jsp", "method", "importViewByXml", "xml", xml).contains("结果: true"));
		assertEquals(1, rows("select * from TD_TT_USER_VIEW_USE where VIEWID=? and USERID='admin'", sub));
	}

	/** 页面导出的视图XML */
	static String export(String query) {
		String page = client.get("/userview/view.jsp?method=export&" + query);
		return page.substring(page.indexOf("<textarea rows=\"10\" cols=\"80\">") + 30, page.indexOf("</textarea>"))
				.replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&");
	}

	@Test
	public void fullScreenConfigAndUserImages() throws Exception {
		client.post("/userview/index.jsp", "method", "updateFullScreenConfig", "title", "wall", "userviews", "a,b");
		client.post("/userview/index.jsp", "method", "updateFullScreenConfig", "title", "wall2", "userviews", "c");
		assertEquals("[{TITLE=wall2, USERVIEWS=c}]", WebApp.query("select TITLE, USERVIEWS from TD_TT_FULL_SCREEN_CONFIG where USERID='admin'").toString());
		File img = new File(System.getProperty("ui.home"), "userview/images/user/t71.gif");
		img.getParentFile().mkdirs();
		Files.write(img.toPath(), "GIF89a".getBytes());
		try {
			String page = client.get("/userview/index.jsp");
			assertTrue(page, page.contains("name=\"title\" value=\"wall2\"") && page.contains("<p>t71.gif</p>"));
		} finally {
			img.delete();
		}
	}

	/** 指标值、阈值状态、告警, 以及视图连线上的指标 */
	@Test
	public void kpiValuesStatusAndAlarms() throws Exception {
		String id = mo.getId();
		((CheckerManager) WebApp.bean("checkerManager")).defineChecker(new CheckerInfoEntity(id, "cpu", true, "admin", "",
				new MultiChecker("cpu", new SimpleChecker[] { new NumberChecker(3, 0, "40", "50", "") })));
		String page = client.submit("POST", "/userview/kpi.jsp", "UTF-8", "kpis", id + ":cpu@无此:cpu", "moid", id, "kpi", "cpu");
		assertTrue(page, page.contains("指标值: [" + id + ":cpu:42, 无此:cpu:]"));
		assertTrue(page, page.contains("指标状态: [null, null, null, 40:50, null, 42, 3, ]"));

		EventInfo e = new EventInfo();
		e.setMoId(id);
		e.setSource("uvtest");
		e.setCode("cpu");
		e.setGrade(3);
		e.setContent("cpu");
		e.setTime(System.currentTimeMillis());
		String alarm = ((AlarmManager) WebApp.bean("alarmManager")).alert(e);
		WebApp.update("update TF_TT_ALARM set CHECKER_FIELDS='cpu_idle' where ALARM_ID=?", alarm);
		assertTrue(client.get("/userview/kpi.jsp?item=" + id + ":cpu").contains("[" + id + ":cpu:42:0]"));
		WebApp.update("update TF_TT_ALARM set CHECKER_FIELDS='mem,cpu' where ALARM_ID=?", alarm);
		assertTrue(client.get("/userview/kpi.jsp?item=" + id + ":cpu").contains("[" + id + ":cpu:42:1]"));
		page = client.submit("POST", "/userview/kpi.jsp", "UTF-8", "moids", mo.getDotPath() + "__主机");
		assertTrue(page, page.contains("[{&quot;moname&quot;:&quot;主机&quot;,&quot;grades&quot;:{&quot;grade0&quot;:0,&quot;grade1&quot;:0,"
				+ "&quot;grade2&quot;:0,&quot;grade4&quot;:0,&quot;grade3&quot;:1}}]"));
		for (int i = 0; i < 50 && !page.contains("对象告警级别: 3"); i++) {
			Thread.sleep(100);
			page = client.get("/userview/kpi.jsp?mo=" + id);
		}
		assertTrue(page, page.contains("对象告警级别: 3"));

		String view = create("uvLinks", "", "");
		client.post("/userview/view.jsp", "method", "saveView", "id", view, "obj", "line", "json", "{kpi:'" + id + "@@cpu',freelink:1}");
		page = client.get("/userview/view.jsp?id=" + view);
		assertTrue(page, page.contains("{&quot;kpi&quot;:&quot;" + id + ":cpu:42:1&quot;,&quot;freelink&quot;:1}"));
	}

	/** 子树各告警级别的告警数, 多于一页(100条)时也全数计入 */
	@Test
	public void gradeCountsTakeEveryAlarmOfTheSubtree() {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MoInfo many = new MoInfo(cm.findMetadataByType("uvtest.host"), "uvMany", null);
		many.setDn("uvMany");
		many = cm.createMo(many);
		for (int i = 0; i < 101; i++) {
			EventInfo e = new EventInfo();
			e.setMoId(many.getId());
			e.setSource("uvtest");
			e.setCode("many" + i);
			e.setGrade(2);
			e.setContent("many");
			e.setTime(System.currentTimeMillis());
			((AlarmManager) WebApp.bean("alarmManager")).alert(e);
		}
		String page = client.get("/userview/kpi.jsp?moids=" + many.getDotPath() + "__uvMany");
		assertTrue(page, page.contains("&quot;grade2&quot;:101"));
	}
}
