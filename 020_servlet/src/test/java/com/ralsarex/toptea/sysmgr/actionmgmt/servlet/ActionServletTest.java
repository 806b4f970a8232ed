package com.ralsarex.toptea.sysmgr.actionmgmt.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class ActionServletTest {
	static final String A = "/actionmgmt/action.do?method=";

	static Client admin;

	@BeforeClass
	public static void start() {
		WebApp.start();
		admin = WebApp.login();
	}

	static Map<String, Object> row(String sql, Object... params) {
		List<Map<String, Object>> rows = WebApp.query(sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** A template whose script prints its parameter "who", through the page; returns its id. */
	static String template(String caption) {
		String page = admin.post(A + "addMetadata", "caption", caption, "levelvalue", "1", "remark", "r",
				"script", "sendActionMessage('hi ' + $args.who, 'test'); print('hello ' + $args.who);",
				"paraname", "who", "paratype", "string", "paramandatory", "true");
		assertTrue(page, page.contains("success:true"));
		return (String) row("select ID from TF_TT_ACTION_METADATA where CAPTION = ?", caption).get("ID");
	}

	static void rule(String id, String metadataId, boolean manualConfirm) {
		String page = admin.post(A + "addActionRule", "ruleId", id, "caption", id, "metadataId", metadataId,
				"triggerId", "manual", "bindObjectType", "0", "enable", "true", "timeout", "30",
				"manualConfirm", String.valueOf(manualConfirm),
				"bindParamValue", "[{name:'who',type:'string',value:'world',mandatory:true}]");
		assertTrue(page, page.contains("success:true"));
	}

	static Map<String, Object> actionWithStatus(String ruleId, int status) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Map<String, Object> action = row("select * from TF_TT_ACTION where EXECUTE_RULE_ID = ? and STATUS_CODE = ?",
					ruleId, status);
			if (action != null)
				return action;
			Thread.sleep(100);
		}
		throw new AssertionError("no action of rule " + ruleId + " with status " + status);
	}

	@Test
	public void indexCountsTemplatesRulesTriggersAndInstances() {
		template("counted");
		String page = admin.get(A + "index");
		int count = ((Number) row("select count(*) N from TF_TT_ACTION_METADATA").get("N")).intValue();
		assertTrue(page, page.contains("class=\"metadata\">" + count + "<"));
	}

	@Test
	public void templatesAreAddedDescribedAndDeleted() {
		String id = template("tpl");
		assertEquals("r", row("select DESCRIPTION from TF_TT_ACTION_METADATA where ID = ?", id).get("DESCRIPTION"));
		String page = admin.get(A + "getParamsDefine&metaId=" + id);
		assertTrue(page, page.contains("totalCount:1,list:[{name:\"who\",type:\"string\",value:\"\",mandatory:true}]"));

		page = admin.post(A + "addMetadata", "caption", "bad", "script", "this is not javascript");
		assertTrue(page, page.contains("success:false"));

		assertEquals("{success:true}", admin.post(A + "deleteMetadata", "ids", id).trim());
		assertEquals(null, row("select ID from TF_TT_ACTION_METADATA where ID = ?", id));
	}

	@Test
	public void triggersAreAddedUpdatedAndRemoved() {
		String page = admin.post(A + "addTrigger", "triggerId", "t-custom", "triggerName", "custom", "triggerCom", "4",
				"topic", "deploy", "colnum", "1", "key0", "env", "value0", "prod");
		assertTrue(page, page.contains("success:true"));
		String xml = (String) row("select cast(DEFINE_XML as varchar2(4000)) X from TF_TT_ACTION_TRIGGER where ID = 't-custom'")
				.get("X");
		assertTrue(xml, xml.contains("CustomEventTrigger") && xml.contains("deploy") && xml.contains("prod"));

		page = admin.post(A + "updateTrigger", "act", "update", "triggerId", "t-custom", "triggerName", "renamed",
				"triggerCom", "4", "topic", "deploy", "colnum", "0");
		assertTrue(page, page.contains("success:true"));
		assertEquals("renamed", row("select CAPTION from TF_TT_ACTION_TRIGGER where ID = 't-custom'").get("CAPTION"));

		page = admin.post(A + "removeTrigger", "index", "1", "triggerId0", "t-custom");
		assertTrue(page, page.contains("success:true"));
		assertEquals(null, row("select ID from TF_TT_ACTION_TRIGGER where ID = 't-custom'"));
	}

	@Test
	public void rulesAreAddedFoundUpdatedAndRemoved() {
		rule("r-crud", "m", false);
		assertEquals("m", row("select METADATA from TF_TT_ACTION_RULE where ID = 'r-crud'").get("METADATA"));
		String page = admin.get(A + "findActionRule&a_id=r-crud");
		assertTrue(page, page.startsWith("{total:1,rows:[{id:'r-crud'") && page.contains("timeout:30"));

		page = admin.post(A + "updateActionRule", "ruleId", "r-crud", "caption", "changed", "triggerId", "manual",
				"timeout", "5", "bindParamValue", "[]");
		assertTrue(page, page.contains("success:true"));
		assertEquals("changed", row("select CAPTION from TF_TT_ACTION_RULE where ID = 'r-crud'").get("CAPTION"));

		page = admin.post(A + "removeActionRule", "ids", "r-crud");
		assertTrue(page, page.contains("1"));
		assertEquals(null, row("select ID from TF_TT_ACTION_RULE where ID = 'r-crud'"));
	}

	@Test
	public void rulesAreFoundByTheirBoundObject() {
		admin.post(A + "addActionRule", "ruleId", "r-on-a", "caption", "r-on-a", "metadataId", "m", "triggerId",
				"manual", "bindObjectType", "3", "bindObjectId", "obj-a", "bindParamValue", "[]");
		admin.post(A + "addActionRule", "ruleId", "r-on-b", "caption", "r-on-b", "metadataId", "m", "triggerId",
				"manual", "bindObjectType", "3", "bindObjectId", "obj-b", "bindParamValue", "[]");
		String page = admin.get(A + "findActionRule&a_bindObjectId=obj-b");
		assertTrue(page, page.startsWith("{total:1,rows:[{id:'r-on-b'"));
	}

	@Test
	public void aRuleCaptionWithAQuoteIsListedEscaped() {
		admin.post(A + "addActionRule", "ruleId", "r-quote", "caption", "Bob's", "metadataId", "m", "triggerId",
				"manual", "bindObjectType", "3", "bindObjectId", "obj-q", "bindParamValue", "[]");
		String page = admin.get(A + "findActionRule&a_bindObjectId=obj-q");
		assertTrue(page, page.contains("caption:'Bob\\'s'"));
	}

	@Test
	public void rolesAndPrivilegesAreAddedFoundAndRemoved() {
		assertTrue(admin.post(A + "addActionRole", "name", "ops", "userids", "admin;u2", "description", "d")
				.contains("success:true"));
		String role = (String) row("select ID from TF_TT_ACTION_ROLE where NAME = 'ops'").get("ID");
		assertTrue(admin.post(A + "addActionPrivilege", "functionType", "1", "roleIds", role, "ruleids", "r1;r2")
				.contains("success:true"));
		String privilege = (String) row("select PRIVILEGE_ID from TF_TT_ACTION_ROLE_PRIVILEGE where ROLE_ID = ?", role)
				.get("PRIVILEGE_ID");
		assertEquals("r1;r2", row("select DOMAIN from TF_TT_ACTION_PRIVILEGE where ID = ?", privilege).get("DOMAIN"));

		String page = admin.get(A + "findActionPrivilege&name=1&user=" + role);
		assertTrue(page, page.contains("{id:'" + privilege + "',functiontype:1,rolename:'ops'"));
		page = admin.get(A + "findActionRole&user=u2");
		assertTrue(page, page.contains("name:'ops'") && page.contains("privilegeids:'" + privilege + "'"));

		assertTrue(admin.post(A + "removeActionPrivilege", "ids", privilege).contains("1"));
		assertTrue(admin.post(A + "removeActionRole", "ids", role).contains("1"));
		assertEquals(null, row("select ID from TF_TT_ACTION_ROLE where ID = ?", role));
		assertEquals(null, row("select ID from TF_TT_ACTION_PRIVILEGE where ID = ?", privilege));
	}

	@Test
	public void rulesRunByHandAndConfirmedActionsRun() throws Exception {
		String metadata = template("greet");
		rule("r-run", metadata, false);
		rule("r-confirm", metadata, true);
		String page = admin.post(A + "manualRule", "ruleId", "r-run");
		assertTrue(page, page.contains("success:false"));

		admin.post(A + "addActionRole", "name", "runners", "chooseall", "true");
		String role = (String) row("select ID from TF_TT_ACTION_ROLE where NAME = 'runners'").get("ID");
		admin.post(A + "addActionPrivilege", "functionType", "0", "roleIds", role, "chooseall", "true");
		page = admin.post(A + "manualRule", "ruleId", "r-run");
		assertTrue(page, page.contains("success:true"));
		String action = (String) actionWithStatus("r-run", 9).get("ID");
		assertEquals("hello world", row("select cast(RETURN_VALUE as varchar2(4000)) R from TF_TT_ACTION where ID = ?",
				action).get("R"));
		Thread.sleep(500);
		assertEquals("hi world", row("select MESSAGE from TF_TT_ACTION_MESSAGE where ACTION_ID = ?", action)
				.get("MESSAGE"));

		admin.post(A + "manualRule", "ruleId", "r-confirm");
		String waiting = (String) actionWithStatus("r-confirm", 2).get("ID");
		page = admin.post(A + "manualAction", "actionId", waiting);
		assertTrue(page, page.contains("success:false"));
		admin.post(A + "addActionPrivilege", "functionType", "1", "roleIds", role, "chooseall", "true");
		page = admin.post(A + "manualAction", "actionId", waiting);
		assertTrue(page, page.contains("success:true"));
		assertEquals(waiting, actionWithStatus("r-confirm", 9).get("ID"));
	}

	@Test
	public void anActionPastItsTimeoutKeepsTheTimeoutStatus() throws Exception {
		String page = admin.post(A + "addMetadata", "caption", "slow", "script",
				"java.lang.Thread.sleep(2000); print('late');");
		assertTrue(page, page.contains("success:true"));
		String metadata = (String) row("select ID from TF_TT_ACTION_METADATA where CAPTION = 'slow'").get("ID");
		admin.post(A + "addActionRule", "ruleId", "r-slow", "caption", "r-slow", "metadataId", metadata,
				"triggerId", "manual", "bindObjectType", "0", "enable", "true", "timeout", "1", "bindParamValue", "[]");
		admin.post(A + "addActionRole", "name", "slow runners", "chooseall", "true");
		String role = (String) row("select ID from TF_TT_ACTION_ROLE where NAME = 'slow runners'").get("ID");
		admin.post(A + "addActionPrivilege", "functionType", "0", "roleIds", role, "ruleids", "r-slow");
		assertTrue(admin.post(A + "manualRule", "ruleId", "r-slow").contains("success:true"));
		String action = (String) actionWithStatus("r-slow", 5).get("ID");
		Thread.sleep(2000);
		assertEquals(5, ((Number) row("select STATUS_CODE from TF_TT_ACTION where ID = ?", action).get("STATUS_CODE"))
				.intValue());
	}

	@Test
	public void beanConfigShowsTheScriptBeanFile() {
		String page = admin.get(A + "getBeanConfig");
		assertTrue(page, page.contains("script-beans.xml"));
	}
}
