package com.ralsarex.toptea.sysmgr.webroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.AucTest;
import com.ralsarex.toptea.auc.domain.impl.UserGroupManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.util.StringUtil;
import com.ralsarex.toptea.test.WebApp;

public class WebStartTest {

	@BeforeClass
	public static void start() {
		WebApp.start();
	}

	@Test
	public void protectedPageLandsOnSignOnPage() {
		Client c = WebApp.client();
		String page = c.get("/index.jsp");
		assertEquals(200, c.status());
		assertTrue(page, page.contains("j_security_check") && page.contains("j_password"));
	}

	@Test
	public void signOnSendsTheUserToThePageAskedFor() {
		Client c = WebApp.login();
		assertTrue(c.url(), c.url().endsWith("/index.jsp"));
		String wrong = WebApp.client().post("/j_security_check", "j_username", WebApp.USER, "j_password", "wrong-one");
		assertTrue(wrong, wrong.contains("j_security_check"));
	}

	@Test
	public void environmentInitializerExpandsWebHome() {
		assertEquals(new File("070_webroot/src/main/sysmgr").getAbsoluteFile(),
				new File(System.getProperty("ui.home")).getAbsoluteFile());
	}

	@Test
	public void mergedStrutsMappingServesTheTree() {
		Client c = WebApp.login();
		String page = c.get("/webrootTestTree.do");
		assertEquals(200, c.status());
		assertTrue(page, page.contains("identity=\"leaf\"") && page.contains("function selectNodeByIdentity"));
		assertTrue(page, page.contains("HREF=\"show.jsp?n=branch\""));
	}

	@Test
	public void rootContextHoldsEveryBeanFile() {
		assertTrue(WebApp.bean("dataSource") instanceof com.ralsarex.toptea.sql.TopteaDataSource);
		assertTrue(WebApp.bean("topicEventCenter") != null);
	}

	@Test
	public void theCodesDiskPathsAreCutAtTheContextPath() throws Exception {
		File bg = new File(System.getProperty("ui.home"), "topo/images/bg/web17.gif");
		bg.getParentFile().mkdirs();
		Files.copy(new File(System.getProperty("ui.home"), "images/page.gif").toPath(), bg.toPath());
		try {
			Client c = WebApp.login();
			assertTrue(c.get("/topo/index.jsp").contains("/sysmgr/topo/images/bg/web17.gif <a"));
			c.get("/topo/images/bg/web17.gif");
			assertEquals(200, c.status());
		} finally {
			bg.delete();
		}
	}

	@Test
	public void aChineseValueSentAsTheTypePageSendsItIsDecodedByTheAction() throws Exception {
		Client c = WebApp.login();
		c.post("/cm/cm.do?method=saveMetadata", "act", "create", "type", "网页类型", "mark", "网页", "attnum", "0", "pernum", "0",
				"daynum", "0", "monthnum", "0");
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		assertTrue(cm.findMetadataByType("网页类型") != null);
		// the page is GBK, its form a GET: the browser sends the id's GBK bytes in the query
		String page = c.get("/cm/cm.do?method=delMetadata&id=" + URLEncoder.encode("网页类型", "GBK"));
		assertTrue(page, page.contains("操作成功！"));
		assertTrue(cm.findMetadataByType("网页类型") == null);
	}

	@Test
	public void aSecondSignOnGoesOnToTheFrame() {
		Client c = WebApp.login();
		Matcher m = Pattern.compile("name=\"j_url\" value=\"([^\"]*)\"").matcher(c.get("/signon.jsp"));
		assertTrue(m.find());
		c.post("/j_security_check", "j_url", m.group(1), "j_username", WebApp.USER, "j_password", WebApp.PASSWORD);
		assertEquals(200, c.status());
		assertTrue(c.url(), c.url().endsWith("/sysmgr/webframe/index.jsp"));
	}

	@Test
	public void anExpiredPasswordIsChangedOnItsPage() {
		AucTest.createUser("web17", "first-pass");
		WebApp.update("update tf_tt_users set effective_date = sysdate - 100 where id = 'web17'");
		((UserGroupManager) WebApp.bean("userGroupManager")).fireUserGroupChanged();
		Client c = WebApp.client();
		c.get("/index.jsp");
		c.post("/j_security_check", "j_username", "web17", "j_password", "first-pass");
		assertTrue(c.url(), c.url().endsWith("/sbspasswod.jsp"));
		assertTrue(c.post("/sbspasswod.jsp", "oldPassword", "wrong", "newPassword", "second-pass").contains("原密码不正确"));
		c.post("/sbspasswod.jsp", "oldPassword", "first-pass", "newPassword", "second-pass");
		assertTrue(c.url(), c.url().endsWith("/sysmgr/webframe/index.jsp"));
		assertEquals(StringUtil.MD5Encode("second-pass"), WebApp.query("select password from tf_tt_users where id = 'web17'").get(0).get("PASSWORD"));
		// the next sign-on goes on at once, and the page without a signed-on user leads to the sign-on page
		WebApp.login("web17", "second-pass");
		assertTrue(WebApp.client().get("/sbspasswod.jsp").contains("j_security_check"));
	}

	@Test
	public void theImagesAndStylesTheCodeLinksToAnswer() {
		Client c = WebApp.login();
		String tree = c.get("/webrootTestTree.do");
		Matcher m = Pattern.compile("src=\"/sysmgr(/images/[^\"]*)\"").matcher(tree);
		assertTrue(tree, m.find());
		String[] paths = { m.group(1), "/images/page.gif", "/images/page.gif32", "/css/dtree.css", "/topo/images/grade/grade3.gif",
				"/topo/images/link.gif" };
		for (int i = 0; i < paths.length; i++) {
			c.get(paths[i]);
			assertEquals(paths[i], 200, c.status());
		}
		// a chart whose background cannot be read shows the error image
		String page = c.post("/busiview/chart.jsp", "xml", "<root type=\"BARCHART\" w=\"300\" h=\"200\" name=\"T\" backgroundimage=\"none.gif\"/>");
		m = Pattern.compile("<img src=\"/sysmgr([^\"]*)\"").matcher(page);
		assertTrue(page, m.find() && m.group(1).endsWith("error_image.png"));
		c.get(m.group(1));
		assertEquals(200, c.status());
	}
}
