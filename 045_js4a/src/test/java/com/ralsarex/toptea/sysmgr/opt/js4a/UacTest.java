package com.ralsarex.toptea.sysmgr.opt.js4a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.PrivilegeInfo;
import com.ralsarex.toptea.auc.RoleUpdateUtil;
import com.ralsarex.toptea.test.WebApp;

public class UacTest {
	private static final String UI = "界面功能域";

	@BeforeClass
	public static void start() {
		WebApp.start();
	}

	private static Map row(String roleId) {
		List rows = WebApp.query("select * from tf_tt_privilege_readable where role_id = ? and domain = ?", roleId, UI);
		assertEquals(1, rows.size());
		return (Map) rows.get(0);
	}

	@Test
	public void timerTaskRebuildsReadablePrivileges() {
		// privileges other tests left, on paths that need not fit their domain; the adds below
		// clear the privilege cache
		WebApp.update("delete from tf_tt_privilege where role_id <> 'admin'");
		String shown = RoleUpdateUtil.createRole("uacShown").getId();
		PrivilegeInfo p = RoleUpdateUtil.updatePrivilege(null, shown, UI, "/;/gone", null, "s");
		String other = RoleUpdateUtil.createRole("uacOther").getId();
		RoleUpdateUtil.updatePrivilege(null, other, "被管对象域", "/", null, "*");
		WebApp.update("insert into tf_tt_privilege_readable(role_id, domain) values('stale', ?)", UI);

		((TimerTask) WebApp.bean("uacTask")).run();

		assertTrue(WebApp.query("select * from tf_tt_privilege_readable where role_id = 'stale'").isEmpty());
		Map r = row(shown);
		assertEquals("显示", r.get("OPERATIONS"));
		assertEquals("/;/gone(路径已不存在);", r.get("INCLUDES"));
		assertEquals("无", r.get("EXCLUDES"));
		assertEquals(p.getId(), r.get("ID"));
		// no privilege in the domain: one is created with every operation on "/"
		r = row(other);
		assertEquals("所有", r.get("OPERATIONS"));
		assertEquals("/", r.get("INCLUDES"));
		assertEquals("无", r.get("EXCLUDES"));
		assertEquals(1, WebApp.query("select * from tf_tt_privilege where role_id = ? and domain_name = ? and id = ?", other, UI, r.get("ID")).size());
	}
}
