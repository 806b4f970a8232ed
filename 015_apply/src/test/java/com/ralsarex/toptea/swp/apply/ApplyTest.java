package com.ralsarex.toptea.swp.apply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.cmpp.CmppGateway;

import com.ralsarex.toptea.auc.domain.impl.UserGroupManagerImpl;
import com.ralsarex.toptea.swp.apply.mgr.ApplyManager;
import com.ralsarex.toptea.swp.apply.mgr.ApplyPrivilegeManager;
import com.ralsarex.toptea.swp.apply.mgr.ApplyPrivilegeManagerImpl;
import com.ralsarex.toptea.swp.apply.service.UserSyncService;
import com.ralsarex.toptea.swp.apply.staff.ApplyStaffManager;
import com.ralsarex.toptea.sysmgr.SenderTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class ApplyTest {

	private static Client client;
	private static File attachment;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		WebApp.update("insert into SWP_ADT_DEPARTMENT(ID, NAME) values('ap-d1', 'ops')");
		String staff = "insert into SWP_ADT_STAFF(ID, NAME, POSITION, DEPT) values(?, ?, ?, 'ap-d1')";
		WebApp.update(staff, "ap-prop", "Proposer", 0);
		WebApp.update(staff, "ap-mgr", "Manager", 1);
		String user = "insert into TF_TT_USERS(ID, NAME, MOBILE) values(?, ?, ?)";
		WebApp.update(user, "ap-prop", "Proposer", "13900000101");
		WebApp.update(user, "ap-mgr", "Manager", "13900000102");
		((UserGroupManagerImpl) WebApp.bean("userGroupManager")).fireUserGroupChanged();
		((ApplyStaffManager) WebApp.bean("applyStaffManager")).init();
		attachment = File.createTempFile("apply", ".txt");
		FileWriter w = new FileWriter(attachment);
		w.write("form");
		w.close();
		client = WebApp.login();
	}

	/** Posts the multipart form of ApplyAction.save; a File value goes as the attachment. */
	private static String apply(Object... nameValues) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("applyAction", "0");
		fields.put("proposer", "ap-prop");
		for (int i = 0; i < nameValues.length; i += 2) {
			fields.put((String) nameValues[i], nameValues[i + 1]);
		}
		return client.postMultipart("/apply/apply.do?method=save", fields);
	}

	/** Saves a new application with one item and the attachment; returns its number. */
	private static String save(String type, String action, String itemAttrs, String... item) throws Exception {
		Object[] fields = new Object[] { "applyType", type, "applyAction", action, "applyStatus", "2",
				"attrs", "proposer,applyDate,aim,dept", "applyDate", "2024-05-06", "aim", "运维".getBytes("GBK"), "dept", "ap-d1",
				"items", type, type + ".submit", "r1", type + ".attrs", itemAttrs, "file", attachment, "submitType", "save" };
		Object[] all = new Object[fields.length + item.length];
		System.arraycopy(fields, 0, all, 0, fields.length);
		System.arraycopy(item, 0, all, fields.length, item.length);
		String page = apply(all);
		assertTrue(page, page.contains("申请单保存成功!编号:"));
		return page.substring(page.indexOf("编号:") + 3, page.indexOf("编号:") + 17);
	}

	private static String approve(String id, String type, String action) {
		return apply("applyId", id, "applyType", type, "applyAction", action, "applyStatus", "3",
				"attrs", "proposer,nextAuditor,closeDate", "submitType", "audit", "auditor", "ap-mgr",
				"operation", "1", "nextStatus", "1");
	}

	/** Whether the SMS gateway stand-in got the text for the mobile. */
	private static boolean texted(String mobile, String text) {
		for (CmppGateway.Submit submit : SenderTest.submitsTo(mobile)) {
			if (submit.content.equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void appliesSubmitsAndAuditsAccountApplications() throws Exception {
		String id = save("bossact", "0", "name,system,usage,availDate", "r1.name", "ap-act", "r1.system", "BOSS",
				"r1.usage", "query", "r1.availDate", "2030-01-01");
		Map<String, Object> row = WebApp.query("select * from SWP_ADT_APPLY where ID = ?", id).get(0);
		assertEquals(2, ((Number) row.get("STATUS")).intValue());
		assertEquals("运维", row.get("AIM"));
		assertEquals("query", WebApp.query("select USAGE from SWP_ADT_ITEM where APPLYID = ? and TYPE = 'bossact'", id)
				.get(0).get("USAGE"));
		String path = (String) WebApp.query("select PATH from SWP_ADT_ITEM where APPLYID = ? and TYPE = 'attachment'", id)
				.get(0).get("PATH");
		assertTrue(new File(((ApplyManager) WebApp.bean("applyManager")).getAttachPath() + path).isFile());

		assertTrue(apply("applyId", id, "applyType", "bossact", "applyStatus", "2", "attrs", "proposer,nextAuditor",
				"nextAuditor", "ap-mgr", "submitType", "submit", "nextStatus", "3").contains("申请单提交成功!"));
		assertEquals("ap-mgr", WebApp.query("select NEXTAUDITOR from SWP_ADT_APPLY where ID = ?", id).get(0).get("NEXTAUDITOR"));
		assertTrue(texted("13900000102", "Proposer的申请单" + id + "等待您审核!"));

		assertTrue(approve(id, "bossact", "0").contains("申请单审核成功!"));
		row = WebApp.query("select * from SWP_ADT_APPLY where ID = ?", id).get(0);
		assertEquals(1, ((Number) row.get("STATUS")).intValue());
		assertTrue(row.get("CLOSEDATE") != null);
		Map<String, Object> audit = WebApp.query("select * from SWP_ADT_AUDIT where APPLYID = ?", id).get(0);
		assertEquals("同意", audit.get("TEXT"));
		assertEquals(3, ((Number) audit.get("STATUS")).intValue());
		assertTrue(texted("13900000101", "您的申请单" + id + "已经通过审核!"));
		List<Map<String, Object>> accounts = WebApp.query("select A.* from SWP_ADT_ACCOUNT A, SWP_ADT_ACTUSER U"
				+ " where A.ID = U.ACTID and U.ACTUSER = 'ap-prop' and A.NAME = 'ap-act'");
		assertEquals("query", accounts.get(0).get("USAGE"));
		String actid = String.valueOf(accounts.get(0).get("ID"));
		// saved again once approved: no second account
		assertTrue(apply("applyId", id, "applyType", "bossact", "applyStatus", "1", "attrs", "proposer", "submitType", "save")
				.contains("申请单保存成功!"));
		assertEquals(1, WebApp.query("select * from SWP_ADT_ACCOUNT where NAME = 'ap-act'").size());

		// a change of usage, then the removal of the account
		approve(save("bossact", "1", "actid,usage", "r1.actid", actid, "r1.usage", "billing"), "bossact", "1");
		assertEquals("billing", WebApp.query("select USAGE from SWP_ADT_ACCOUNT where ID = " + actid).get(0).get("USAGE"));
		approve(save("bossact", "3", "actid", "r1.actid", actid), "bossact", "3");
		assertEquals(0, WebApp.query("select * from SWP_ADT_ACCOUNT where ID = " + actid).size());
		assertEquals(0, WebApp.query("select * from SWP_ADT_ACTUSER where ACTID = " + actid).size());
	}

	@Test
	public void browsesByFilterAndDeletesWithAttachment() throws Exception {
		String id = save("bossrole", "0", "name,level", "r1.name", "ap-role", "r1.level", "2");
		// returned by the auditor: the audit is kept as deprecated
		apply("applyId", id, "applyType", "bossrole", "applyStatus", "3", "attrs", "proposer", "submitType", "audit",
				"auditor", "ap-mgr", "operation", "0", "nextStatus", "0", "text", "no");
		ApplyManager manager = (ApplyManager) WebApp.bean("applyManager");
		ApplyFilter filter = new ApplyFilter();
		filter.setType("bossrole");
		filter.setProposer("ap-prop");
		filter.setStatus(Apply.STATUS_AUDIT_FAIL);
		Apply[] applies = manager.getApplyByFilter(filter);
		assertEquals(1, applies.length);
		assertEquals(1, manager.getApplyCountByFilter(filter));
		assertEquals("ap-d1", applies[0].getAttribute("dept"));
		assertEquals("ap-role", manager.getApplyItemByApplyIdAndItemType(id, "bossrole")[0].getAttribute("name"));
		assertNull(manager.getApplyAuditByApplyId(id, 0));
		assertEquals("no", manager.getApplyAuditByApplyId(id, 1)[0].getText());
		assertTrue(texted("13900000101", "您的申请单" + id + "审核不通过!"));

		String path = (String) manager.getApplyItemByApplyIdAndItemType(id, "attachment")[0].getAttribute("path");
		assertTrue(new File(manager.getAttachPath() + path).isFile());
		assertEquals("删除申请成功", manager.deleteApply(new String[] { id }));
		assertNull(manager.getApplyById(id));
		assertEquals(0, WebApp.query("select * from SWP_ADT_ITEM where APPLYID = ?", id).size());
		assertEquals(0, WebApp.query("select * from SWP_ADT_AUDIT where APPLYID = ?", id).size());
		assertFalse(new File(manager.getAttachPath() + path).exists());
	}

	@Test
	public void aSaveDropsOnlyItsOwnAttachments() throws Exception {
		String other = save("bossrole", "0", "name", "r1.name", "ap-keep");
		String id = save("bossrole", "0", "name", "r1.name", "ap-drop");
		String select = "select ID, PATH from SWP_ADT_ITEM where APPLYID = ? and TYPE = 'attachment'";
		Map<String, Object> kept = WebApp.query(select, other).get(0);
		Map<String, Object> own = WebApp.query(select, id).get(0);
		String attachPath = ((ApplyManager) WebApp.bean("applyManager")).getAttachPath();
		assertTrue(apply("applyId", id, "applyType", "bossrole", "applyStatus", "2", "attrs", "proposer", "submitType", "save",
				"attachment.dropfile", kept.get("PATH") + "," + own.get("PATH"),
				"attachment.delete", kept.get("ID") + "," + own.get("ID")).contains("申请单保存成功!"));
		assertTrue(new File(attachPath + kept.get("PATH")).isFile());
		assertEquals(1, WebApp.query(select, other).size());
		assertFalse(new File(attachPath + own.get("PATH")).exists());
		assertEquals(0, WebApp.query(select, id).size());
	}

	@Test
	public void fieldPrivilegesDecideWhatARoleMayEdit() {
		ApplyPrivilegeManager manager = (ApplyPrivilegeManager) WebApp.bean("applyPrivilegeManager");
		assertEquals("权限保存成功", manager.saveApplyPrivilege("bossact", 0, 3, "deptmgr", "apply:11110144;bossact:340111"));
		ApplyPrivilege privilege = manager.getApplyPrivilege("bossact", 0, 3, "deptmgr");
		assertTrue(privilege.canAccess("apply", "phone", ApplyPrivilege.ACCESS_WRITABLE));
		assertEquals(ApplyPrivilege.ACCESS_NO, privilege.getPrivilege("apply", "aim"));
		assertArrayEquals(new String[] { "actid", "name" }, privilege.getAttributeNamesByAccess("bossact", ApplyPrivilege.ACCESS_SUBMIT));
		assertEquals(null, manager.getApplyPrivilege("bossact", 1, 3, "deptmgr").getPrivilege());

		WebApp.update("insert into SWP_ADT_ROLE(TYPE, ROLE, USERS) values('bossact', 'sysadm', 'ap-adm,ap-mgr')");
		((ApplyPrivilegeManagerImpl) manager).init();
		assertArrayEquals(new String[] { "proposer", "sysadm" }, manager.getUserRole("bossact", "ap-mgr"));
		assertTrue(manager.userIsRole("bossact", "ap-mgr", "deptmgr"));
		assertFalse(manager.userIsRole("bossact", "ap-prop", "sysadm"));
		assertFalse(manager.userIsRole("bossrole", "ap-mgr", "sysadm"));
	}

	@Test
	public void staffSyncCopiesNewSignOnUsers() {
		WebApp.update("insert into CAS_USER(ID, NAME, STATUS) values('ap-new', 'Newcomer', 0)");
		WebApp.update("insert into CAS_USER_ORGANIZATION(USERID, ORGANIZATIONID) values('ap-new', 'org-9')");
		WebApp.update("insert into SWP_JSMC_PASSWORD_DEPT_MAPPING(CAS_ID, ACCTMGR_ID) values('org-9', 'ap-d1')");
		((UserSyncService) WebApp.bean("userSyncService")).run();
		Map<String, Object> row = WebApp.query("select * from SWP_ADT_STAFF where ID = 'ap-new'").get(0);
		assertEquals("ap-d1", row.get("DEPT"));
		assertEquals(0, ((Number) row.get("POSITION")).intValue());
		assertEquals("Newcomer", ((ApplyStaffManager) WebApp.bean("applyStaffManager")).getPersonById("ap-new").getName());
	}
}
