package com.ralsarex.toptea.code;

import static org.junit.Assert.*;

import com.ralsarex.toptea.code.impl.CodeManagerImpl;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

import java.util.Arrays;

import net.sf.hibernate.SessionFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class CodeTest {
	private static CodeManager codeManager;

	@BeforeClass
	public static void start() {
		WebApp.start();
		codeManager = (CodeManager) WebApp.bean("codeManager");
	}

	private static String update(Client client, String category, String act,
			String values, String captions, String parentids) {
		return client.post("/code.do?method=updateCode", "category", category,
				"act", act, "values", values, "captions", captions,
				"parentids", parentids);
	}

	private static String paths(String category) {
		return WebApp.query("select PATH, CAPTION from TF_TT_CODE where CATEGORY = ? order by PATH",
				category).toString();
	}

	/** 定义再修改一类编码：行入库，路径走到根，子编码挂在父编码下 */
	@Test
	public void defineAndEditCategory() throws Exception {
		Client client = WebApp.login();
		// a 在 b 下，b 在 c 下：HashMap 先走到 a，其路径须在父编码都挂好后才定
		String page = update(client, "T_TREE", "3", "a@b@c", "A@B@C",
				"b@c@CODE$MANAGER");
		assertTrue(page, page.contains("操作成功"));
		assertEquals("[{PATH=T_TREE/c, CAPTION=C}, {PATH=T_TREE/c/b, CAPTION=B}, {PATH=T_TREE/c/b/a, CAPTION=A}]",
				paths("T_TREE"));
		assertEquals("[[c, C]]", Arrays.deepToString(codeManager.getCodeList("T_TREE")));
		assertEquals("[[a, A]]", Arrays.deepToString(codeManager.getCodeList("T_TREE", "b")));

		// 改标题、删去 a、新增 d
		update(client, "T_TREE", "3", "c@b@d", "C2@B@D", "CODE$MANAGER@c@c");
		assertEquals("[{PATH=T_TREE/c, CAPTION=C2}, {PATH=T_TREE/c/b, CAPTION=B}, {PATH=T_TREE/c/d, CAPTION=D}]",
				paths("T_TREE"));
		assertEquals("[[b, B], [d, D]]", Arrays.deepToString(codeManager.getCodeList("T_TREE", "c")));

		// 重启时 init 从表中按路径重建同一棵树
		CodeManagerImpl reloaded = new CodeManagerImpl();
		reloaded.setSessionFactory((SessionFactory) WebApp.bean("sessionFactory"));
		reloaded.init();
		assertEquals("C2", reloaded.getCodeCaption("T_TREE", "c"));
		assertEquals("[[b, B], [d, D]]", Arrays.deepToString(reloaded.getCodeList("T_TREE", "c")));
	}

	/** 查询编码，并以 act=0 撤销整类编码 */
	@Test
	public void lookUpAndUndefine() throws Exception {
		Client client = WebApp.login();
		update(client, "T_STATE", "3", "1@11@2", "可用@运行@停用",
				"CODE$MANAGER@1@CODE$MANAGER");
		assertEquals("运行", codeManager.getCodeCaption("T_STATE", "11"));
		assertEquals("[[1, 可用], [2, 停用]]", Arrays.deepToString(codeManager.getCodeList("T_STATE")));
		assertEquals(0, codeManager.getCodeList("T_STATE", "2").length);
		// 第二个编码是第三个编码的上级（或本身）时为真
		assertTrue(codeManager.isBaseCode("T_STATE", "1", "11"));
		assertTrue(codeManager.isBaseCode("T_STATE", "1", "1"));
		assertFalse(codeManager.isBaseCode("T_STATE", "11", "1"));
		assertFalse(codeManager.isBaseCode("T_STATE", "1", "2"));
		assertTrue(codeManager.getCategorys().contains("T_STATE"));
		try {
			codeManager.getCodeCaption("T_STATE", "9");
			fail();
		} catch (IllegalArgumentException e) {
		}

		String page = update(client, "T_STATE", "0", "", "", "");
		assertTrue(page, page.contains("操作成功"));
		assertEquals("[]", paths("T_STATE"));
		assertFalse(codeManager.getCategorys().contains("T_STATE"));
		try {
			codeManager.getCodeList("T_STATE");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
