package com.ralsarex.toptea.sysmgr.topo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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

public class TopoTest {
	private static Client client;
	/** 两个对象, 其类型有性能 "cpu" */
	private static String a, b;

	@BeforeClass
	public static void start() {
		WebApp.start();
		client = WebApp.login();
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType("topotest.host");
		meta.setCaption("topotest.host");
		PerformanceMetadata cpu = new PerformanceMetadata();
		cpu.setName("cpu");
		cpu.setCaption("CPU");
		meta.addPerformanceMetadata(cpu);
		cm.createMetadata(meta);
		a = createMo(cm, "hostA");
		b = createMo(cm, "hostB");
	}

	private static String createMo(ConfigManager cm, String caption) {
		MoInfo mo = new MoInfo(cm.findMetadataByType("topotest.host"), caption, null);
		mo.setDn(caption);
		return cm.createMo(mo).getId();
	}

	/** 在页面上保存一张含 a、b 的拓扑图 */
	private static String save(String id, String lable) {
		String xml = "<?xml version=\"1.0\" encoding=\"GB2312\"?><objects><mos><mo id=\"" + a + "\" x=\"10\" y=\"20\"/><mo id=\"" + b
				+ "\" x=\"30\" y=\"40\"/></mos><link></link></objects>";
		return client.post("/topo/index.jsp", "method", "saveToPo", "id", id, "lable", lable, "molist", a + "," + b, "isShare", "0",
				"isDefault", "0", "bgType", "1", "xml", xml);
	}

	@Test
	public void saveAndViewAMap() {
		assertTrue(save("tp1", "net1").contains("结果: 成功"));
		assertEquals("[{USERID=admin, LABLE=net1, MOLIST=" + a + "," + b + "}]",
				WebApp.query("select USERID, LABLE, MOLIST from TF_TT_TOPO where ID='tp1'").toString());
		String page = client.get("/topo/topoView.jsp?id=tp1");
		assertTrue(page, page.contains("DrawWorkFlowImage('" + a + "','hostA',10,20,"));
		assertTrue(page, page.contains("DrawWorkFlowImage('" + b + "','hostB',30,40,"));
	}

	/** 未填对象列表的拓扑图照样显示; 缺坐标的对象不显示, 其余的仍显示 */
	@Test
	public void viewAMapWithoutItsObjectList() {
		String xml = "<?xml version=\"1.0\" encoding=\"GB2312\"?><objects><mos><mo id=\"" + a + "\"/><mo id=\"" + b
				+ "\" x=\"30\" y=\"40\"/></mos><link><link id=\"tp9\" x=\"5\" y=\"6\" lable=\"Bob's map\"/></link></objects>";
		client.post("/topo/index.jsp", "method", "saveToPo", "id", "tp9", "lable", "net9", "molist", "", "isShare", "0",
				"isDefault", "0", "bgType", "1", "xml", xml);
		String page = client.get("/topo/topoView.jsp?id=tp9");
		assertTrue(page, page.contains("DrawWorkFlowImage('" + b + "','hostB',30,40,"));
		assertFalse(page, page.contains("'hostA'"));
		assertTrue(page, page.contains("DrawLink('tp9','Bob\\u0027s map',5,6,"));
	}

	/** 删除上级图中已没有其对象的下级拓扑图 */
	@Test
	public void removeASubMap() {
		save("tp10", "parent");
		client.post("/topo/index.jsp", "method", "saveToPo", "id", "tp11", "pid", "tp10", "moId", "gone", "lable", "child", "molist", "",
				"isShare", "0", "isDefault", "0", "bgType", "1", "xml", "");
		assertTrue(client.get("/topo/index.jsp?method=removeToPo&id=tp11").contains("结果: 成功"));
		assertEquals(0, WebApp.query("select * from TF_TT_TOPO where ID='tp11'").size());
	}

	@Test
	public void drawAndRemoveALine() {
		save("tp2", "net2");
		String page = client.post("/topo/mo.jsp", "moId", a, "method", "drawLink", "toMoId", b, "lineType", "dash");
		assertTrue(page, page.contains("结果: 成功"));
		assertEquals(1, WebApp.query("select * from TF_TT_CONNECTION where FROM_MO_ID=? and TO_MO_ID=? and TYPE=1", a, b).size());
		page = client.get("/topo/topoView.jsp?id=tp2");
		assertTrue(page, page.contains("AutoDrawObjectLine('" + a + "','" + b + "',1,'')"));
		page = client.get("/topo/mo.jsp?moId=" + a + "&list=" + a + "," + b);
		assertTrue(page, page.contains(a + ",,," + b + ",,,1,,,"));

		client.post("/topo/mo.jsp", "moId", a, "method", "removeLine", "toMoId", b, "lineType", "dash");
		assertEquals(0, WebApp.query("select * from TF_TT_CONNECTION where FROM_MO_ID=? and TO_MO_ID=?", a, b).size());
		assertFalse(client.get("/topo/topoView.jsp?id=tp2").contains("AutoDrawObjectLine('"));
	}

	@Test
	public void searchSetDefaultAndRemove() {
		save("tp3", "查找我");
		String page = client.submit("GET", "/topo/index.jsp", "GBK", "search", "找我");
		assertTrue(page, page.contains(">查找我<"));
		assertFalse(page, page.contains(">net1<"));

		client.get("/topo/index.jsp?method=setDefaultToPo&id=tp3");
		assertEquals(1, WebApp.query("select * from TF_TT_TOPO_DEFAULT where USERID='admin' and TPID='tp3'").size());
		assertTrue(client.get("/topo/index.jsp").contains("首页拓扑: <a href=\"topoView.jsp?id=tp3\">查找我</a>"));

		client.get("/topo/index.jsp?method=removeToPo&id=tp3");
		assertEquals(0, WebApp.query("select * from TF_TT_TOPO where ID='tp3'").size());
		assertEquals(0, WebApp.query("select * from TF_TT_TOPO_DEFAULT where TPID='tp3'").size());
	}

	/** 只能删除自己的拓扑图 */
	@Test
	public void anotherUsersMapIsNotRemoved() {
		WebApp.update("insert into TF_TT_TOPO(ID, USERID, LABLE, ISSHARE) values('tp4', 'other', 'theirs', 1)");
		assertTrue(client.get("/topo/index.jsp?method=removeToPo&id=tp4").contains("该拓扑你没有权限删除"));
		assertEquals(1, WebApp.query("select * from TF_TT_TOPO where ID='tp4'").size());
	}

	@Test
	public void modifyAMapAndHandMapsOver() {
		save("tp5", "old");
		String page = client.post("/topo/index.jsp", "method", "modifyTopo", "id", "tp5", "userId", "admin", "lable", "new",
				"isShare", "1", "newUserId", "admin", "isDefault", "1");
		assertTrue(page, page.contains("结果: 成功"));
		assertEquals("[{LABLE=new, ISSHARE=1}]", WebApp.query("select LABLE, ISSHARE from TF_TT_TOPO where ID='tp5'").toString());
		assertEquals(1, WebApp.query("select * from TF_TT_TOPO_DEFAULT where USERID='admin' and TPID='tp5'").size());

		WebApp.update("insert into TF_TT_TOPO(ID, USERID, LABLE, ISSHARE) values('tp6', 'u1', 'u1map', 0)");
		page = client.post("/topo/index.jsp", "method", "modifyTopoWorker", "userId", "u1", "newUserId", "u2");
		assertTrue(page, page.contains("结果: 1张拓扑已变更"));
		assertEquals("[{USERID=u2}]", WebApp.query("select USERID from TF_TT_TOPO where ID='tp6'").toString());
	}

	@Test
	public void linkAnObjectToAMap() {
		save("tp7", "sub");
		String page = client.post("/topo/mo.jsp", "moId", a, "method", "createLink", "tpid", "tp7");
		assertTrue(page, page.contains("对象 " + a + " 关联的拓扑: tp7;"));
		assertEquals("[{ISSHARE=1}]", WebApp.query("select ISSHARE from TF_TT_TOPO where ID='tp7'").toString());
		assertTrue(client.post("/topo/mo.jsp", "moId", a, "method", "createLink", "tpid", "tp1").contains("该对象已经存在关联"));
		assertTrue(client.get("/topo/topoView.jsp?id=tp7").contains(">hostA</a>"));
		assertTrue(client.get("/topo/mo.jsp?moId=" + b).contains("\">sub</a>"));

		client.post("/topo/mo.jsp", "moId", a, "method", "removeLink");
		assertEquals(0, WebApp.query("select * from TF_TT_TOPO_LINK where MOID=?", a).size());
	}

	@Test
	public void listAndRemoveBackgrounds() throws Exception {
		File bg = new File(System.getProperty("ui.home"), "topo/images/bg/背景64.gif");
		bg.getParentFile().mkdirs();
		Files.write(bg.toPath(), "GIF89a".getBytes());
		WebApp.update("insert into TF_TT_TOPO(ID, USERID, LABLE, BGURL) values('tp8', 'admin', 'bg', '/topo/images/bg/背景64.gif')");
		String page = client.get("/topo/index.jsp");
		assertTrue(page, page.contains("/topo/images/bg/背景64.gif <a href=\"index.jsp?method=removeBackGround&name=背景64.gif\">"));
		// the link's query goes in the page's GBK
		assertTrue(client.submit("GET", "/topo/index.jsp", "GBK", "method", "removeBackGround", "name", "背景64.gif").contains("背景已经被使用了"));
		assertTrue(bg.exists());

		WebApp.update("delete from TF_TT_TOPO where ID='tp8'");
		client.submit("GET", "/topo/index.jsp", "GBK", "method", "removeBackGround", "name", "背景64.gif");
		assertFalse(bg.exists());
	}

	@Test
	public void performanceOfAnObject() {
		((PerformanceManager) WebApp.bean("performanceManager")).updateSnap(
				new Performance(b, new String[] { "cpu" }, -1, System.currentTimeMillis(), new Object[][] { { "7" } }));
		String page = client.get("/topo/mo.jsp?moId=" + b + "&perf=p_" + b + "!cpu],p_" + b + "!mem]");
		assertTrue(page, page.contains("p_" + b + "!cpu]=7 p_" + b + "!mem]= "));
	}
}
