package com.ralsarex.toptea.auc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.domain.GroupInfo;
import com.ralsarex.toptea.auc.domain.UserInfo;
import com.ralsarex.toptea.auc.domain.impl.GroupInfoNode;
import com.ralsarex.toptea.auc.domain.impl.UserGroupManager;
import com.ralsarex.toptea.auc.impl.UserManagerImpl;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;
import com.ralsarex.toptea.util.StringUtil;

public class AucTest {
	private static UserManagerImpl um;

	@BeforeClass
	public static void start() {
		WebApp.start();
		um = (UserManagerImpl) WebApp.bean("userManager");
	}

	/** a user of the root organisation, with the password's MD5 */
	public static User createUser(String id, String password) {
		UserInfo u = new UserInfo();
		u.setId(id);
		u.setName(id);
		u.setPassword(StringUtil.MD5Encode(password));
		u.setMobile("");
		u.setMail("");
		((UserManagerImpl) WebApp.bean("userManager")).getOrganizationById("1").createUser(u);
		return u;
	}

	private static Client signOn(String user, String password) {
		Client c = WebApp.client();
		c.get("/index.jsp");
		c.post("/j_security_check", "j_username", user, "j_password", password);
		return c;
	}

	@Test
	public void logInAndWrongPassword() {
		assertTrue(WebApp.login().url().endsWith("/index.jsp"));
		assertFalse(WebApp.query("select * from tl_tt_log where object_id = 'admin' and do_what = '用户登陆:admin'").isEmpty());
		String page = WebApp.client().post("/j_security_check", "j_username", "admin", "j_password", "wrong-one");
		assertTrue(page, page.contains("用户密码不正确"));
		assertEquals("用户不存在", um.login("nobody", "x"));
	}

	@Test
	public void changePasswordAndExpiry() {
		createUser("pwuser", "first-pass");
		assertEquals("原密码不正确", um.changePassword("pwuser", "wrong", "second-pass"));
		assertNull(um.changePassword("pwuser", "first-pass", "second-pass"));
		assertEquals(StringUtil.MD5Encode("second-pass"), WebApp.query("select password from tf_tt_users where id = 'pwuser'").get(0).get("PASSWORD"));
		assertTrue(signOn("pwuser", "second-pass").url().endsWith("/index.jsp"));
		// expired: set more than the expiry days ago
		WebApp.update("update tf_tt_users set effective_date = sysdate - 100 where id = 'pwuser'");
		((UserGroupManager) WebApp.bean("userGroupManager")).fireUserGroupChanged();
		assertTrue(signOn("pwuser", "second-pass").url().endsWith("/sbspasswod.jsp"));
		// too short, though just changed
		assertNull(um.changePassword("pwuser", "second-pass", "short"));
		assertTrue(signOn("pwuser", "short").url().endsWith("/sbspasswod.jsp"));
	}

	@Test
	public void groupsAndUsers() {
		Organization org = um.getOrganizationById("1");
		Group a = org.create(org.getGroup("1"), "groupA");
		Group b = org.create(org.getGroup("1"), "groupB");
		User u = createUser("grpuser", "grp-pass");
		org = um.getOrganizationById("1");
		org.addUser(a, u);
		assertEquals("grpuser", org.getGroupUser(a.getId())[0].getId());
		org.updateGroupName(a.getId(), "groupA2");
		// move groupB under groupA2
		UserGroupManager ugm = (UserGroupManager) WebApp.bean("userGroupManager");
		GroupInfo moved = ugm.fetchGroupById(b.getId());
		moved.setParentId(a.getId());
		ugm.updateGroupInfo(moved);
		GroupInfoNode tree = ugm.fetchGroupTree(true, null);
		assertTrue(tree.getXMLString(), tree.getXMLString().contains("title=\"groupA2\" >\r\n<tree id=\"" + b.getId() + "\""));
		assertEquals("/1/" + a.getId() + "/" + b.getId(), ugm.fetchGroupTree(true, null, b.getId()).getPath());
		assertEquals(a.getId(), um.getParentGroups("grpuser")[0].getId());
		org.deleteUser("grpuser");
		assertEquals(0, WebApp.query("select * from tf_tt_users where id = 'grpuser'").size());
		assertEquals(0, WebApp.query("select * from tf_tt_user_group_mapping where user_id = 'grpuser'").size());
		assertNull(um.getUser("grpuser"));
	}

	@Test
	public void rolesAndPrivileges() {
		SecurityManager sm = (SecurityManager) WebApp.bean("securityManager");
		RoleInfo role = sm.createRole("operator");
		sm.addPrivilege(role.getId(), "被管对象域", new String[] { "/net" }, new String[] { "/net/core" }, "r");
		createUser("roleuser", "role-pass");
		AuthorizationInfo auth = sm.authorize("roleuser", role.getId());
		assertEquals(1, sm.check("roleuser", "被管对象域", "/net/edge", 'r'));
		assertEquals(0, sm.check("roleuser", "被管对象域", "/net/edge", 'w'));
		assertEquals(0, sm.check("roleuser", "被管对象域", "/net/core/a", 'r'));
		assertEquals(2, sm.check("roleuser", "被管对象域", "/", 'r'));
		assertEquals(1, sm.check("root", "被管对象域", "/any", 'w'));
		assertEquals(1, sm.check("admin", "界面功能域", "/any", 'x'));
		sm.unauthorize(auth.getId());
		assertEquals(0, sm.check("roleuser", "被管对象域", "/net/edge", 'r'));
		assertEquals(1, WebApp.query("select * from tf_tt_role where name = 'operator'").size());
	}

	@Test
	public void businessLogAndSmsLog() {
		BusinessLogger logger = (BusinessLogger) WebApp.bean("businessLogger");
		logger.log("auc", "tester", "obj-1", "audited op-42");
		assertEquals("tester", WebApp.query("select user_id from tl_tt_log where do_what = 'audited op-42'").get(0).get("USER_ID"));
		LogFilter filter = new LogFilter();
		filter.setDoWhat("op-42");
		filter.setBeginTime(new Long(System.currentTimeMillis() - 60000));
		filter.setEndTime(new Long(System.currentTimeMillis() + 60000));
		List logs = logger.fetchLogByFilter(filter);
		assertEquals(1, logs.size());
		assertEquals("obj-1", ((LogInfo) logs.get(0)).getObjectId());

		WebApp.update("insert into tl_tt_smslog(id, content, phonenumbers, userid, sendtime) values('s1', 'disk full', '13900000001', 'admin', ?)",
				new Timestamp(System.currentTimeMillis()));
		SmsLogFilter smsFilter = new SmsLogFilter();
		smsFilter.setPhoneNumber("139000");
		List sms = ((BusinessSmsLogger) WebApp.bean("businessSmsLogger")).fetchSmsLogByFilter(smsFilter, 0, 10);
		assertEquals("disk full", ((SmsLogInfo) sms.get(0)).getContent());
	}

	@Test
	public void refreshTaskReloadsUsers() {
		WebApp.update("update tf_tt_users set mobile = '13911112222' where id = 'admin'");
		((Runnable) WebApp.bean("userDataRefresh")).run();
		assertEquals("13911112222", um.getUser("admin").getMobile());
	}

	@Test
	public void profileIsReadBack() {
		um.setProfile("admin", Collections.singletonMap("theme", "blue"));
		assertEquals("blue", WebApp.query("select value from tf_tt_profile where user_id = 'admin' and name = 'theme'").get(0).get("VALUE"));
		assertEquals("blue", um.getProfile("admin").get("theme"));
		assertFalse(um.getProfile("admin").containsKey("other"));
	}
}
