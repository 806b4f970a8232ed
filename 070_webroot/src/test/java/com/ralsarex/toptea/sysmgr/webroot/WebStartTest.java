package com.ralsarex.toptea.sysmgr.webroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.test.Client;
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
}
