package com.ralsarex.toptea.sysmgr.viewicon;

import static org.junit.Assert.*;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.opt.base.BaseTest;
import com.ralsarex.toptea.sysmgr.viewicon.impl.ViewiconManagerImpl;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.hibernate.SessionFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewiconTest {
	private static ViewiconManager vim;

	@BeforeClass
	public static void start() {
		WebApp.start();
		vim = (ViewiconManager) WebApp.bean("viewiconManager");
	}

	/** 一个新类型及其一个对象 */
	private static MoInfo createMo(String type) throws Exception {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType(type);
		meta.setCaption(type);
		MoInfo mo = new MoInfo(cm.createMetadata(meta), type + "-mo", null);
		mo.setDn(type + "-dn");
		return cm.createMo(mo);
	}

	private static String icon(int type, String id) {
		return WebApp.query("select ICON_URL from TF_TT_VIEWICON where TYPE = ? and ID = ?", type, id).toString();
	}

	/** 上传图标，绑定到对象，使用中的图标须强制才删除 */
	@Test
	public void uploadBindAndDeleteAnIcon() throws Exception {
		Client client = WebApp.login();
		File gif = File.createTempFile("icon", ".gif");
		Files.write(gif.toPath(), "GIF89a".getBytes());
		String page = client.postMultipart("/viewicon.do?method=upload", Collections.<String, Object>singletonMap("file", gif));
		assertTrue(page, page.contains("上传成功"));
		page = client.get("/viewicon.do?method=selectIcon");
		Matcher m = Pattern.compile("/images/users/icon\\d+\\.up").matcher(page);
		assertTrue(page, m.find());
		String url = m.group();
		File file = new File(System.getProperty("ui.home") + url);
		assertEquals("GIF89a", new String(Files.readAllBytes(file.toPath())));

		MoInfo mo = createMo("vitest.host");
		page = client.post("/viewicon.do?method=changeIcon", "type", "mo", "id", mo.getId(), "url", url);
		assertTrue(page, page.contains("操作成功"));
		assertEquals("[{ICON_URL=" + url + "}]", icon(Type.TYPE_MO, mo.getId()));
		assertEquals(url, vim.getDefaultViewicon(Type.TYPE_MO, mo.getId()).getIconUrl());

		// an icon record with no URL
		Viewicon noUrl = BaseTest.methodSavedWithNoIcon(client, "vitest.noicon");
		try {
			page = client.get("/viewicon.do?method=deleteIcon&selectURL=" + url);
			assertTrue(page, page.contains("正在使用"));
			assertTrue(file.exists());
			client.get("/viewicon.do?method=deleteIcon&force=true&selectURL=" + url);
		} finally {
			vim.removeViewicon(noUrl);
		}
		assertEquals("[]", icon(Type.TYPE_MO, mo.getId()));
		assertFalse(file.exists());
		assertFalse(new File(file.getPath() + "32").exists());
	}

	/** 类型图标：对象无图标时用其类型的，再无时用缺省("#")图标；重启后从表中载入 */
	@Test
	public void typeIconsAndDefaults() throws Exception {
		Client client = WebApp.login();
		MoInfo mo = createMo("vitest.router");
		client.post("/viewicon.do?method=changeIcon", "type", "metadata", "id", "vitest.router", "url", "/a.gif");
		client.post("/viewicon.do?method=changeIcon", "type", "metadata", "id", "vitest.router", "url", "/b.gif");
		assertEquals("[{ICON_URL=/b.gif}]", icon(Type.TYPE_METADATA, "vitest.router"));
		assertEquals("/b.gif", vim.getDefaultViewicon(Type.TYPE_MO, mo.getId()).getIconUrl());

		ViewiconManagerImpl reloaded = new ViewiconManagerImpl();
		reloaded.setSessionFactory((SessionFactory) WebApp.bean("sessionFactory"));
		reloaded.init();
		assertEquals("/b.gif", reloaded.findViewicon(Type.TYPE_METADATA, "vitest.router").getIconUrl());

		assertTrue(client.post("/viewicon.do?method=changeIcon", "type", "mo", "id", "none", "url", "/a.gif").contains("对象不存在"));
		assertTrue(client.post("/viewicon.do?method=changeIcon", "type", "x", "id", "none", "url", "/a.gif").contains("不支持的类型"));

		// 去掉类型图标后转到图标库另选
		String page = client.post("/viewicon.do?method=removeIcon", "type", "metadata", "id", "vitest.router", "extendType", "x");
		assertTrue(page, page.contains("设置图标"));
		assertEquals("[]", icon(Type.TYPE_METADATA, "vitest.router"));
		// 顶层视图的图标设了也能去掉
		client.post("/viewicon.do?method=changeIcon", "type", "top", "id", mo.getId(), "url", "/top.gif");
		assertEquals("[{ICON_URL=/top.gif}]", icon(Type.TYPE_TOP, mo.getId()));
		assertTrue(client.post("/viewicon.do?method=removeIcon", "type", "top", "id", mo.getId()).contains("操作成功"));
		assertEquals("[]", icon(Type.TYPE_TOP, mo.getId()));
		Viewicon def = vim.setViewicon(Type.TYPE_MO, "#", "/mo.gif");
		try {
			assertEquals("/mo.gif", vim.getDefaultViewicon(Type.TYPE_MO, mo.getId()).getIconUrl());
		} finally {
			vim.removeViewicon(def);
		}
	}
}
