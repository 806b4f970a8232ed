package com.ralsarex.toptea.sysmgr.actionmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.actionmgmt.impl.AlarmTrigger;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

/** Actions the engine creates by itself from the events its triggers match. */
public class ActionEngineTest {
	static final String A = "/actionmgmt/action.do?method=";

	@BeforeClass
	public static void start() {
		WebApp.start();
	}

	/** A template; its script is compiled on the object moid. */
	static String template(Client admin, String caption, String script, String moid) {
		admin.post(A + "addMetadata", "caption", caption, "script", script, "paraname", "what", "paratype", "string",
				"paramandatory", "false", "moid", moid);
		return (String) WebApp.query("select ID from TF_TT_ACTION_METADATA where CAPTION = ?", caption).get(0).get("ID");
	}

	static List<Map<String, Object>> done(String ruleId) throws InterruptedException {
		return done(ruleId, 1);
	}

	static List<Map<String, Object>> done(String ruleId, int count) throws InterruptedException {
		List<Map<String, Object>> rows = null;
		for (int i = 0; i < 100; i++) {
			rows = WebApp.query("select BIND_OBJECT_ID, cast(RETURN_VALUE as varchar2(4000)) R from TF_TT_ACTION"
					+ " where EXECUTE_RULE_ID = ? and STATUS_CODE = 9 order by R", ruleId);
			if (rows.size() >= count)
				break;
			Thread.sleep(100);
		}
		return rows;
	}

	static MoInfo mo(String type, String caption) {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		if (cm.findMetadataByType(type) == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType(type);
			meta.setCaption(type);
			AttributeMetadata ip = new AttributeMetadata();
			ip.setName("ip");
			ip.setCaption("ip");
			ip.setClassInfo("");
			meta.addAttributeMetadata(ip);
			cm.createMetadata(meta);
		}
		MoInfo mo = new MoInfo(cm.findMetadataByType(type), caption, null);
		mo.setDn(caption);
		mo.setAttributes(new Properties());
		return cm.createMo(mo);
	}

	@Test
	public void anAlarmRunsTheRuleOfAMatchingAlarmTriggerOnItsObject() throws Exception {
		Client admin = WebApp.login();
		String metadata = template(admin, "on alarm", "print($args.what)", "");
		assertTrue(admin.post(A + "addTrigger", "triggerId", "t-alarm", "triggerName", "disk alarms", "triggerCom", "2",
				"code", "amtest.disk").contains("success:true"));
		assertTrue(admin.post(A + "addActionRule", "ruleId", "r-alarm", "caption", "r-alarm", "metadataId", metadata,
				"triggerId", "t-alarm", "bindObjectType", "3", "enable", "true",
				"bindParamValue", "[{name:'what',type:'string',value:'${content}'}]").contains("success:true"));

		MoInfo host = mo("amtest.host", "am host");
		alert(host, "amtest.disk", "disk full");

		List<Map<String, Object>> rows = done("r-alarm");
		assertEquals(host.getDotId(), rows.get(0).get("BIND_OBJECT_ID"));
		assertEquals("disk full", rows.get(0).get("R"));
	}

	@Test
	public void anAlarmTriggerWhoseDefinitionDoesNotParseIsRefused() {
		ActionManager manager = (ActionManager) WebApp.bean("actionManager");
		ActionTriggerInfo info = new ActionTriggerInfo();
		info.setId("t-alarm-bad");
		info.setCaption("bad alarms");
		info.setDefineXml("<alarm class=\"" + AlarmTrigger.class.getName() + "\"><property name=\"code\">amtest.bad"
				+ "</property></alarm>");
		try {
			manager.addTrigger(info);
			fail("added with no rules, so every alarm would match");
		} catch (ActionException e) {
			assertNull(manager.findTriggerById("t-alarm-bad"));
		}
	}

	static void alert(MoInfo mo, String code, String content) {
		EventInfo e = new EventInfo();
		e.setMoId(mo.getId());
		e.setSource("amtest");
		e.setCode(code);
		e.setGrade(2);
		e.setContent(content);
		e.setTime(System.currentTimeMillis());
		((AlarmManager) WebApp.bean("alarmManager")).alert(e);
	}

	@Test
	public void eachActionOfARuleGetsItsOwnParameterValues() throws Exception {
		Client admin = WebApp.login();
		MoInfo h1 = mo("amtest.each", "each 1");
		MoInfo h2 = mo("amtest.each", "each 2");
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		cm.updateMoAttr(h1.getDotId(), "ip", "10.0.1.1");
		cm.updateMoAttr(h2.getDotId(), "ip", "10.0.1.2");
		String metadata = template(admin, "each", "print($args.what)", "");
		admin.post(A + "addActionRule", "ruleId", "r-each", "caption", "r-each", "metadataId", metadata, "triggerId",
				"manual", "bindObjectType", "0", "enable", "true",
				"bindParamValue", "[{name:'what',type:'string',value:'${mo.ip}'}]");
		admin.post(A + "addActionRole", "name", "each runners", "chooseall", "true");
		String role = (String) WebApp.query("select ID from TF_TT_ACTION_ROLE where NAME = 'each runners'").get(0).get("ID");
		admin.post(A + "addActionPrivilege", "functionType", "0", "roleIds", role, "ruleids", "r-each");
		admin.post(A + "manualRule", "ruleId", "r-each", "moid", h1.getDotId() + ";" + h2.getDotId());
		List<Map<String, Object>> rows = done("r-each", 2);
		assertEquals("10.0.1.1", rows.get(0).get("R"));
		assertEquals("10.0.1.2", rows.get(1).get("R"));

		admin.post(A + "addTrigger", "triggerId", "t-each", "triggerName", "each alarm", "triggerCom", "2", "code",
				"amtest.each");
		admin.post(A + "addActionRule", "ruleId", "r-each-alarm", "caption", "r-each-alarm", "metadataId", metadata,
				"triggerId", "t-each", "bindObjectType", "3", "enable", "true",
				"bindParamValue", "[{name:'what',type:'string',value:'${content}'}]");
		alert(h1, "amtest.each", "first");
		done("r-each-alarm");
		alert(h2, "amtest.each", "second");
		rows = done("r-each-alarm", 2);
		assertEquals(h1.getDotId(), rows.get(0).get("BIND_OBJECT_ID"));
		assertEquals("first", rows.get(0).get("R"));
		assertEquals(h2.getDotId(), rows.get(1).get("BIND_OBJECT_ID"));
		assertEquals("second", rows.get(1).get("R"));
	}

	@Test
	public void aSampleOverItsThresholdRunsTheRuleOfAPerformanceTriggerWithItsValue() throws Exception {
		Client admin = WebApp.login();
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType("amtestperf");
		meta.setCaption("amtestperf");
		PerformanceMetadata cpu = new PerformanceMetadata();
		cpu.setName("cpu");
		cpu.setCaption("cpu");
		meta.addPerformanceMetadata(cpu);
		cm.createMetadata(meta);
		MoInfo calm = cm.createMo(new MoInfo(cm.findMetadataByType("amtestperf"), "calm", null));
		MoInfo busy = cm.createMo(new MoInfo(cm.findMetadataByType("amtestperf"), "busy", null));
		String metadata = template(admin, "on cpu", "print($args.what)", "");
		assertTrue(admin.post(A + "addTrigger", "triggerId", "t-perf", "triggerName", "cpu over 90", "triggerCom", "11",
				"metaid", "amtestperf", "performance", "cpu", "perMinValue", "90", "perMinValueBool", "0", "perMaxValue",
				"100", "perMaxValueBool", "3", "typetext", "1").contains("success:true"));
		admin.post(A + "addActionRule", "ruleId", "r-perf", "caption", "r-perf", "metadataId", metadata, "triggerId",
				"t-perf", "bindObjectType", "3", "enable", "true",
				"bindParamValue", "[{name:'what',type:'string',value:'${cpu}'}]");

		long now = System.currentTimeMillis();
		((PerformanceManager) WebApp.bean("performanceManager")).updateSnap(new Performance[] {
				new Performance(calm.getId(), new String[] { "cpu" }, -1, now, new Object[][] { { "50" } }),
				new Performance(busy.getId(), new String[] { "cpu" }, -1, now, new Object[][] { { "95" } }) });
		List<Map<String, Object>> rows = done("r-perf");
		assertEquals(busy.getDotId(), rows.get(0).get("BIND_OBJECT_ID"));
		assertEquals("95", rows.get(0).get("R"));
		Thread.sleep(500);
		assertEquals(1, WebApp.query("select ID from TF_TT_ACTION where EXECUTE_RULE_ID = 'r-perf'").size());
	}

	@Test
	public void aPerformanceTriggerWithOnlyAMinimumIsAdded() {
		assertTrue(WebApp.login().post(A + "addTrigger", "triggerId", "t-perf-min", "triggerName", "cpu over 80",
				"triggerCom", "11", "metaid", "amtestperf", "performance", "cpu", "perMinValue", "80", "perMinValueBool",
				"0", "perMaxValue", "", "perMaxValueBool", "3", "typetext", "1").contains("success:true"));
	}

	@Test
	public void aFiredCustomEventRunsTheRuleOfAMatchingCustomTrigger() throws Exception {
		Client admin = WebApp.login();
		String metadata = template(admin, "on deploy", "print($args.what)", "");
		assertTrue(admin.post(A + "addTrigger", "triggerId", "t-deploy", "triggerName", "deploys", "triggerCom", "4",
				"topic", "amdeploy", "colnum", "1", "key0", "env", "value0", "prod").contains("success:true"));
		admin.post(A + "addActionRule", "ruleId", "r-deploy", "caption", "r-deploy", "metadataId", metadata,
				"triggerId", "t-deploy", "bindObjectType", "0", "enable", "true",
				"bindParamValue", "[{name:'what',type:'string',value:'${version}'}]");

		IActionEventCenter center = (IActionEventCenter) WebApp.bean("actionEventCenter");
		Parameter version = new Parameter("version", "string");
		version.setValue("1.2");
		Map<String, String> test = Collections.singletonMap("env", "test");
		assertNull(center.fireTrigger("amdeploy", new ActionMapEvent(this, test, null, Arrays.asList(version))));
		Map<String, String> prod = Collections.singletonMap("env", "prod");
		String[] ids = center.fireTrigger("amdeploy", new ActionMapEvent(this, prod, null, Arrays.asList(version)));
		assertEquals(1, ids.length);
		assertEquals("1.2", done("r-deploy").get(0).get("R"));
	}

	@Test
	public void aChangedAttributeRunsTheRuleOfAMatchingConfigurationTrigger() throws Exception {
		Client admin = WebApp.login();
		MoInfo host = mo("amcfghost", "cfg host");
		String metadata = template(admin, "on change", "print('now ' + $thisMo.getAttribute('ip'))", host.getDotId());
		assertTrue(admin.post(A + "addTrigger", "triggerId", "t-config", "triggerName", "ip changes", "triggerCom", "1",
				"metaid", "amcfghost", "attribute", "ip", "attValue", "10.0.0.2").contains("success:true"));
		admin.post(A + "addActionRule", "ruleId", "r-config", "caption", "r-config", "metadataId", metadata,
				"triggerId", "t-config", "bindObjectType", "3", "enable", "true", "bindParamValue", "[]");

		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		cm.updateMoAttr(host.getDotId(), "ip", "10.0.0.1");
		cm.updateMoAttr(host.getDotId(), "ip", "10.0.0.2");
		List<Map<String, Object>> rows = done("r-config");
		assertEquals(1, rows.size());
		assertEquals(host.getDotId(), rows.get(0).get("BIND_OBJECT_ID"));
		assertEquals("now 10.0.0.2", rows.get(0).get("R"));
	}
}
