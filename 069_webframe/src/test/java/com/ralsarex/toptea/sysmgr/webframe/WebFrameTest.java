package com.ralsarex.toptea.sysmgr.webframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.AucTest;
import com.ralsarex.toptea.auc.RoleInfo;
import com.ralsarex.toptea.auc.SecurityManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

/**
 * The frame and the portal, read from an extension file of the test's own under the web
 * application's folder.
 */
public class WebFrameTest {
	static final File UI = new File("070_webroot/src/main/sysmgr/wftest/ui.xml");

	static void writeUi(String frame, String portal) throws Exception {
		UI.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(UI);
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ui>"
				+ "<extension point=\"com.ralsarex.toptea.sysmgr.webframe\">" + frame + "</extension>"
				+ "<extension point=\"com.ralsarex.toptea.portal\">" + portal + "</extension></ui>").getBytes("UTF-8"));
		out.close();
		UI.setLastModified(System.currentTimeMillis() + 5000);
	}

	static String waitFor(Client c, String path, String text) throws Exception {
		String page = "";
		for (int i = 0; i < 50 && !page.contains(text); i++) {
			Thread.sleep(200);
			page = c.get(path);
		}
		return page;
	}

	static void writeTestUi() throws Exception {
		writeUi("<perspective id=\"wftest_p1\" name=\"WF-P1\"/>"
				+ "<view id=\"wftest_v1\" name=\"WF-V1\" location=\"wftest_p1/main\" url=\"/index.jsp\"/>"
				+ "<action id=\"wftest_a1\" name=\"WF-A1\" location=\"wftest_p1\" url=\"/index.jsp?a1\" menuPath=\"WF-M//open\"/>"
				+ "<perspective id=\"wftest_p2\" name=\"WF-P2\"/>",
				"<portlet id=\"wftest_pl1\" name=\"WF-PL1\" url=\"/index.jsp\" position=\"left\"/>"
				+ "<portlet id=\"wftest_pl2\" name=\"WF-PL2\" url=\"/index.jsp\"/>"
				+ "<portlet id=\"wftest_pl3\" name=\"WF-PL3\" url=\"/index.jsp\" position=\"right\"/>");
	}

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		writeTestUi();
		// a user whose role may see the first perspective only
		AucTest.createUser("wfuser", "wfuser123");
		SecurityManager sm = (SecurityManager) WebApp.bean("securityManager");
		RoleInfo role = sm.createRole("wfrole");
		sm.addPrivilege(role.getId(), "界面功能域", new String[] { "/wftest_p1" }, new String[0], "s");
		sm.authorize("wfuser", role.getId());
	}

	@AfterClass
	public static void removeUi() {
		UI.delete();
		UI.getParentFile().delete();
	}

	@Test
	public void frameShowsWhatTheUserMaySee() throws Exception {
		String all = waitFor(WebApp.login(), "/webframe/index.jsp", "WF-P2");
		assertTrue(all, all.contains("WF-P1") && all.contains("WF-P2") && all.contains(".type=\"Perspective\""));
		String one = WebApp.login("wfuser", "wfuser123").get("/webframe/index.jsp");
		assertTrue(one, one.contains("WF-P1") && one.contains("WF-V1") && one.contains("WF-A1"));
		assertFalse(one, one.contains("WF-P2"));
		String p1 = WebApp.login().get("/webframe/perspective.jsp?id=wftest_p1");
		assertTrue(p1, p1.contains("href=\"/sysmgr/index.jsp\"") && p1.contains("index.jsp?a1"));
	}

	@Test
	public void editedExtensionFileIsPickedUp() throws Exception {
		Client c = WebApp.login();
		assertTrue(waitFor(c, "/webframe/index.jsp", "WF-P2").contains("WF-P2"));
		try {
			writeUi("<perspective id=\"wftest_p1\" name=\"WF-P1\"/><classic id=\"wftest_c1\" name=\"WF-C1\"/>",
					"<portlet id=\"wftest_pl1\" name=\"WF-PL1\" url=\"/index.jsp\" position=\"left\"/>");
			String page = waitFor(c, "/webframe/index.jsp", "WF-C1");
			assertTrue(page, page.contains("WF-C1") && !page.contains("WF-P2"));
		} finally {
			writeTestUi();
		}
	}

	@Test
	public void viewExtendingAPerspectiveIsSkipped() throws Exception {
		Client c = WebApp.login();
		try {
			writeUi("<perspective id=\"wftest_p1\" name=\"WF-P1\"/>"
					+ "<view id=\"wftest_v2\" name=\"WF-V2\" location=\"wftest_p1/main\" url=\"/index.jsp\" extends=\"wftest_p1\"/>", "");
			String page = waitFor(c, "/webframe/index.jsp", "WF-V2");
			assertTrue(page, page.contains("WF-V2"));
		} finally {
			writeTestUi();
		}
	}

	@Test
	public void portletsAreMovedAndEnabled() throws Exception {
		Client c = WebApp.login();
		String page = waitFor(c, "/portal/index.jsp", "WF-PL3");
		int left = page.indexOf("WF-PL1"), middle = page.indexOf("WF-PL2"), right = page.indexOf("WF-PL3");
		assertTrue(page, left > 0 && left < middle && middle < right);
		page = c.get("/portal/index.jsp?move=wftest_pl3&column=0&index=0");
		assertTrue(page, page.indexOf("WF-PL3") < page.indexOf("WF-PL1"));
		assertEquals(WebApp.query("SELECT * FROM TF_TT_PORTLET_SETTING").toString(), 1, WebApp.query("SELECT * FROM TF_TT_PORTLET_SETTING WHERE USER_ID=? AND PORTLET_ID=? AND COLUMN_NO=0 AND INDEX_NO=0", "admin", "wftest_pl3").size());
		page = c.get("/portal/index.jsp?enable=wftest_pl2&enabled=false");
		assertTrue(page, page.contains("<li id=\"wftest_pl2\">"));
		page = c.get("/portal/index.jsp?enable=wftest_pl2&enabled=true");
		assertFalse(page, page.contains("<li id=\"wftest_pl2\">"));
		assertTrue(page, page.contains("<div class=\"portlet\" id=\"wftest_pl2\">"));
	}

	@Test
	public void folderNamedLikeTheFileIsSkipped() throws Exception {
		File dir = new File(UI.getParentFile(), "sub/ui.xml");
		Client c = WebApp.login();
		try {
			dir.mkdirs();
			writeUi("<classic id=\"wftest_c2\" name=\"WF-C2\"/>", "");
			String page = waitFor(c, "/webframe/index.jsp", "WF-C2");
			assertTrue(page, page.contains("WF-C2"));
		} finally {
			dir.delete();
			dir.getParentFile().delete();
			writeTestUi();
		}
	}
}
