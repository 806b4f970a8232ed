package com.ralsarex.toptea.sysmgr.topo.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class TopoActionTest {
	static Client c;

	@BeforeClass
	public static void start() {
		WebApp.start();
		c = WebApp.login();
	}

	@Test
	public void anImageIsUploadedAmongTheBackgrounds() throws Exception {
		File dir = new File("target/topo63");
		dir.mkdirs();
		File gif = new File(dir, "t63.gif"), text = new File(dir, "t63.txt");
		Files.write(gif.toPath(), "GIF89a".getBytes());
		Files.write(text.toPath(), "text".getBytes());
		Map<String, Object> files = new LinkedHashMap<String, Object>();
		files.put("image", gif);
		files.put("text", text);
		String page = c.postMultipart("/topo/topo.do?method=upload", files);
		File bg = new File(System.getProperty("ui.home"), "topo/images/bg");
		try {
			assertTrue(page, page.contains("/topo/images/bg/t63.gif <a"));
			assertFalse(new File(bg, "t63.txt").exists());
		} finally {
			new File(bg, "t63.gif").delete();
		}
		assertTrue(c.post("/topo/topo.do?method=upload", "image", "t63.gif").contains("上传失败"));
	}

	/** An object made on the configuration pages, with connections to others: "name;from;to;type" each. */
	static MoInfo createMo(String caption, String... conns) {
		String[] f = { "metatype", "topo63", "caption", caption, "dn", caption, "period", "0", "code", "1", "connectionnum", "" + conns.length };
		for (int i = 0; i < conns.length; i++) {
			String[] conn = conns[i].split(";", -1);
			f = concat(f, "connName" + i, conn[0], "connectionid" + i, conn[1], "connectionendid" + i, conn[2], "connectiontype" + i, conn[3]);
		}
		String page = c.post("/cm/cm.do?method=createMo", f);
		return ((ConfigManager) WebApp.bean("configManager")).findMoById(page.replaceAll("(?s).*\">([^<]*)</a> 路径.*", "$1"));
	}

	static String[] concat(String[] a, String... b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void theDynamicTopologyDrawsAnObjectWithItsDataDependencyAndNetLinks() {
		c.post("/cm/cm.do?method=saveMetadata", "act", "create", "type", "topo63", "mark", "拓扑对象", "attnum", "0", "pernum", "0",
				"daynum", "0", "monthnum", "0");
		MoInfo source = createMo("topo63-source"), depend = createMo("topo63-depend"), net = createMo("topo63-net");
		MoInfo mo = createMo("topo63-centre", "data;" + source.getId() + ";;2", "dep;;" + depend.getId() + ";1", "net;;" + net.getId() + ";0");
		String page = c.get("/topo/dynamic.jsp?moid=" + mo.getId());
		assertTrue(page, page.contains("<script>DrawWorkFlowImage(\"" + mo.getId().replace('.', '_') + "\",\"topo63-centre\",250,200,"));
		assertTrue(page, page.contains("\"topo63-source\",50,50,") && page.contains("AutoDrawObjectLine('" + source.getId() + "','" + mo.getId() + "',2,'','left')"));
		assertTrue(page, page.contains("\"topo63-depend\",450,50,") && page.contains("AutoDrawObjectLine('" + mo.getId() + "','" + depend.getId() + "',2,'','right')"));
		assertTrue(page, page.contains("AutoDrawObjectLine('" + net.getId() + "','" + mo.getId() + "',2,'','net')"));
		// the net neighbours by type, each with its alarm state
		assertTrue(page, page.contains("<h4>拓扑对象</h4>") && page.contains("<font size=2>topo63-net</td>"));
		assertTrue(page, page.contains("<td background=\"/sysmgr/images/page.gif32\" metadata=\"\" inheritType=\"\" moid=\"" + net.getId() + "\""));
	}

	@Test
	public void aModelIsSavedAndReadBack() {
		// the page's form posts GBK; the model file declares GB2312
		c.submit("POST", "/topo/model.jsp", "GBK", "id", "模型63", "title", "模型 63", "vml", "<v:oval/>");
		// the model's link on the page
		String page = c.get("/topo/" + c.get("/topo/model.jsp").replaceAll("(?s).*<a href=\"([^\"]*)\">模型 63</a></li>.*", "$1"));
		assertTrue(page, page.contains("value=\"模型 63\"") && page.contains("&lt;v:oval/&gt;</textarea>"));
	}

	@Test
	public void aNewModelWithAmpersandsAndQuotesIsSavedAndReadBack() {
		String id = "m63-" + System.currentTimeMillis();
		c.submit("POST", "/topo/model.jsp", "GBK", "id", id, "title", "R&D \"63\"", "vml", "<v:rect title=\"a&b\"/>");
		String page = c.get("/topo/model.jsp?id=" + id);
		assertTrue(page, page.contains("value=\"R&amp;D &quot;63&quot;\"") && page.contains("&lt;v:rect title=&quot;a&amp;b&quot;/&gt;</textarea>"));
	}

	@Test
	public void aModelThatCannotBeWrittenIsNotTakenAsSaved() throws Exception {
		// the model file beside the class folder, as ModelConfig finds it; a folder in its place cannot be written
		File file = new File(new URL(getClass().getClassLoader().getResource(""), "../vml/ModelSave.xml").toURI());
		File kept = new File(file.getPath() + ".kept");
		file.renameTo(kept);
		file.mkdirs();
		try {
			c.submit("POST", "/topo/model.jsp", "GBK", "id", "m63-unwritten", "title", "t", "vml", "<v:oval/>");
			assertEquals(500, c.status());
		} finally {
			file.delete();
			kept.renameTo(file);
		}
	}
}
