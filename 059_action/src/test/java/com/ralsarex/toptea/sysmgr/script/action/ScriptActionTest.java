package com.ralsarex.toptea.sysmgr.script.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.script.Script;
import com.ralsarex.toptea.sysmgr.script.ScriptManager;
import com.ralsarex.toptea.sysmgr.webframe.internal.WebFrameManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class ScriptActionTest {
	static ScriptManager sm;

	@BeforeClass
	public static void start() {
		WebApp.start();
		sm = (ScriptManager) WebApp.bean("scriptManager");
	}

	static Script named(String catagory, String name) {
		for (Iterator it = sm.findScript(catagory).iterator(); it.hasNext();) {
			Script s = (Script) it.next();
			if (s.getName().equals(name))
				return s;
		}
		return null;
	}

	@Test
	public void definesRunsAndRemovesAScript() {
		Client admin = WebApp.login();
		// sent as the page's own forms send them from the GBK page
		String page = admin.submit("POST", "/script/script.do?method=defineScript", "GBK", "name", "加法", "catagory", "动作测试",
				"script", "'sum ' + (Number(parameters.a) + 1)", "addInfo", "-");
		assertTrue(page, page.contains("成功定义脚本：加法"));
		String id = named("动作测试", "加法").getId();
		Matcher form = Pattern.compile("<form method=\"(\\w+)\"[^>]*>分类").matcher(admin.get("/script/script.jsp"));
		assertTrue(form.find());
		assertTrue(admin.submit(form.group(1), "/script/script.jsp", "GBK", "catagory", "动作测试").contains(id));

		admin.post("/script/script.do?method=defineScript", "id", id, "name", "乘法", "catagory", "actiontest",
				"script", "'product ' + parameters.a * 2", "addInfo", "-");
		assertEquals("乘法", sm.getScript(id).getName());
		page = admin.get("/script/script.do?method=executeScript&id=" + id + "&a=21");
		assertTrue(page, page.contains("成功执行脚本：乘法<br/>product 42"));

		page = admin.get("/script/script.do?method=undefineScript&id=" + id);
		assertTrue(page, page.contains("成功删除脚本：乘法"));
		assertNull(sm.getScript(id));
		assertTrue(admin.get("/script/script.do?method=undefineScript&id=" + id).contains("没有该脚本"));
		assertTrue(admin.get("/script/script.do?method=executeScript&id=" + id).contains("没有该脚本"));
	}

	@Test
	public void aScriptWithoutAddInfoRunsWithAPlainJavaValue() {
		Client admin = WebApp.login();
		String page = admin.post("/script/script.do?method=defineScript", "name", "倒序", "catagory", "actiontest",
				"script", "String(new java.lang.StringBuffer(parameters.a).reverse())", "addInfo", "");
		assertTrue(page, page.contains("成功定义脚本：倒序"));
		page = admin.get("/script/script.do?method=executeScript&id=" + named("actiontest", "倒序").getId() + "&a=abc");
		assertTrue(page, page.contains("成功执行脚本：倒序<br/>cba"));
	}

	@Test
	public void aScriptsNameAndResultShowAsText() {
		Client admin = WebApp.login();
		String page = admin.submit("POST", "/script/script.do?method=defineScript", "GBK", "name", "R&D 比较", "catagory", "actiontest",
				"script", "'1 < 2'", "addInfo", "-");
		assertTrue(page, page.contains("成功定义脚本：R&amp;D 比较"));
		page = admin.get("/script/script.do?method=executeScript&id=" + named("actiontest", "R&D 比较").getId());
		assertTrue(page, page.contains("成功执行脚本：R&amp;D 比较<br/>1 &lt; 2"));
	}

	@Test
	public void perspectiveScriptIsAMenuItemOfItsWindow() throws Exception {
		Client admin = WebApp.login();
		admin.post("/script/script.do?method=defineScript", "name", "窗口脚本", "catagory", "perspective_script",
				"script", "1", "addInfo", "auc");
		String id = named("perspective_script", "窗口脚本").getId();
		String page = admin.get("/webframe/classic.jsp?id=auc");
		assertTrue(page, page.contains("<li>窗口脚本</li>") && page.contains("/sysmgr/script/script.jsp"));
		assertTrue(admin.get("/webframe/index.jsp").contains("/script/script.do?method=executeScript&id=" + id));

		WebFrameManager frame = (WebFrameManager) WebApp.bean("webFrameManager");
		for (int i = 0; i < 50 && !frame.getDeclareScript().contains("_" + id + "_getURL"); i++)
			Thread.sleep(100);
		assertTrue(frame.getDeclareScript().contains("_" + id + "_getURL"));
		admin.get("/script/script.do?method=undefineScript&id=" + id);
		for (int i = 0; i < 50 && frame.getDeclareScript().contains("_" + id + "_getURL"); i++)
			Thread.sleep(100);
		assertFalse(frame.getDeclareScript().contains("_" + id + "_getURL"));
		assertFalse(admin.get("/webframe/classic.jsp?id=auc").contains("窗口脚本"));
	}
}
