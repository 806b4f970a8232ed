package com.ralsarex.toptea.sysmgr.ccm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.test.WebApp;

public class CollectConfigManagerTest {
	/** the agent's service template that prints its parameter "toPrint" */
	static final String PRINT = "printConsoleService";
	static ConfigManager cm;
	static CollectConfigManagerImpl ccm;
	static AgentManager am;

	@BeforeClass
	public static void start() {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
		ccm = (CollectConfigManagerImpl) WebApp.bean("collectConfigManager");
		am = (AgentManager) WebApp.bean("agentManager");
	}

	/** An object of the type (made on first use, with the attribute "ip"). */
	public static MoInfo createMo(String type, String caption, String ip) {
		if (cm.findMetadataByType(type) == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType(type);
			meta.setCaption(type);
			AttributeMetadata a = new AttributeMetadata();
			a.setName("ip");
			a.setCaption("IP");
			a.setClassInfo("");
			meta.addAttributeMetadata(a);
			cm.createMetadata(meta);
		}
		MoInfo mo = new MoInfo(cm.findMetadataByType(type), caption, null);
		mo.setDn(caption);
		Properties p = new Properties();
		p.setProperty("ip", ip);
		mo.setAttributes(p);
		return cm.createMo(mo);
	}

	/** The print template: one module on the type, printing each object's ip, cpu shown as "load". */
	static Template printIp(String type) {
		Template t = new Template(PRINT, "0 0 0 * * ?");
		Module m = new Module(type, null);
		m.setProperty("toPrint", "ip");
		m.setPerfValue(new PerfInfo(type, "cpu"), "load");
		t.addModule(m);
		return ccm.saveTemplate(t);
	}

	/** What the deployed orders of the print template print. */
	public static Set printed() {
		Set s = new HashSet();
		ServiceOrder[] orders = am.getServiceOrderByTemplate(PRINT);
		for (int i = 0; i < orders.length; i++) {
			for (Iterator it = orders[i].getItems().iterator(); it.hasNext();) {
				s.add(((ServiceOrder.Item) it.next()).get("toPrint"));
			}
		}
		return s;
	}

	@Test
	public void aTemplateIsStoredDeployedReloadedAndRemoved() throws Exception {
		MoInfo mo = createMo("ccmtest.host", "ccm-a", "10.0.0.1");
		Template t = printIp("ccmtest.host");
		String moduleId = t.getModules()[0].getId();
		assertEquals("ccmtest.host", WebApp.query("select COLLECTTYPE from TD_TT_MODULE where TEMPLATE_ID=?", PRINT).get(0).get("COLLECTTYPE"));
		assertEquals(1, WebApp.query("select * from TD_TT_MODULE_PERIOD where TEMPLATE_ID=?", PRINT).size());
		assertEquals(set("10.0.0.1"), printed());
		Performance perf = new Performance(mo.getId(), new String[] { "cpu" }, -1, 0, new Object[][] { { "1" } });
		assertEquals("load", ccm.mappingName(perf, moduleId).getNames()[0]);

		// at the next start the stored template is read back and deployed
		WebApp.update("update TD_TT_MODULE_ATTR set VALUE='''stored''' where MODULE_ID=?", moduleId);
		ccm.init();
		assertEquals(set("stored"), printed());

		ccm.removeTemplate(PRINT);
		assertEquals(0, WebApp.query("select * from TD_TT_MODULE_PERIOD where TEMPLATE_ID=?", PRINT).size());
		assertEquals(0, printed().size());
	}

	/** A save whose insert or whose deploy fails leaves the stored template as it was. */
	@Test
	public void aFailedUpdateKeepsTheStoredTemplate() throws Exception {
		createMo("ccmtest.keep", "ccm-f", "10.0.0.6");
		printIp("ccmtest.keep");
		try {
			Template t = new Template(PRINT, "0 0 0 * * ?");
			t.addModule(new Module(null, "ccmtest.keep", null, new String(new char[201]).replace('\0', 'n')));
			try {
				ccm.saveTemplate(t);
				fail("a name longer than its column is stored");
			} catch (RuntimeException expected) {
			}
			assertEquals(1, WebApp.query("select * from TD_TT_MODULE where TEMPLATE_ID=?", PRINT).size());
			t = new Template(PRINT, "every day");
			t.addModule(new Module("ccmtest.keep", null));
			try {
				ccm.saveTemplate(t);
				fail("a period the scheduler cannot read is deployed");
			} catch (RuntimeException expected) {
			}
			assertEquals("0 0 0 * * ?", WebApp.query("select PERIOD from TD_TT_MODULE_PERIOD where TEMPLATE_ID=?", PRINT).get(0).get("PERIOD"));
			assertEquals("0 0 0 * * ?", ccm.getTemplate(PRINT).getPeriod());
		} finally {
			ccm.removeTemplate(PRINT);
		}
	}

	@Test
	public void aNewObjectIsDeployedByTheTimer() throws Exception {
		createMo("ccmtest.server", "ccm-b", "10.0.0.2");
		printIp("ccmtest.server");
		long min = 30000;
		ccm.setMinUpdateTime(0);
		try {
			createMo("ccmtest.server", "ccm-c", "10.0.0.3");
			for (int i = 0; i < 150 && printed().size() < 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(set("10.0.0.2,10.0.0.3"), printed());
		} finally {
			ccm.setMinUpdateTime(min);
			ccm.removeTemplate(PRINT);
		}
	}

	@Test
	public void collectedFieldsAreRecordedPerTemplate() throws Exception {
		MoInfo mo = createMo("ccmtest.db", "ccm-d", "10.0.0.4");
		printIp("ccmtest.db");
		try {
			CcmAnalyzer analyzer = (CcmAnalyzer) WebApp.bean("ccmAnalyzer");
			RawDataInfo raw = new RawDataInfo(am.getServiceOrderByTemplate(PRINT)[0].getId());
			raw.addAttribute("ccmtest.db", "ip");
			raw.addPerformance(mo.getId(), "cpu");
			analyzer.addCcmInfo(raw);
			RawDataInfo other = new RawDataInfo("elsewhere");
			other.addAttribute("ccmtest.db", "ip");
			analyzer.addCcmInfo(other);
			assertEquals(2, WebApp.query("select * from TF_TT_CCM_ANALYZE where METADATA_TYPE='ccmtest.db'").size());
			assertEquals(CcmAnalyzer.OTHER_SYSTEM, WebApp.query("select TEMPLATE_ID from TF_TT_CCM_ANALYZE where FIELD_ID='ip' and METADATA_TYPE='ccmtest.db'").get(0).get("TEMPLATE_ID"));
			assertTrue(analyzer.getModulesByMoId(mo.getId()).get(0)[0].equals(PRINT));
		} finally {
			ccm.removeTemplate(PRINT);
		}
	}

	@Test
	public void aTemplateIsDeployedToTheStandInAgentsHost() throws Exception {
		createMo("ccmtest.remote", "ccm-e", "10.0.0.5");
		Template t = new Template("remoteScriptService", "0 0 0 * * ?");
		Module m = new Module("ccmtest.remote", null);
		m.setProperty("hostId", "'stub-agent'");
		t.addModule(m);
		ccm.saveTemplate(t);
		try {
			ServiceOrder[] orders = am.getServiceOrderByTemplate("remoteScriptService");
			assertEquals("stub-agent", ((ServiceOrder.Item) orders[0].getItems().get(0)).get("hostId"));
		} finally {
			ccm.removeTemplate("remoteScriptService");
		}
	}

	public static Set set(String values) {
		return new HashSet(java.util.Arrays.asList(values.split(",")));
	}
}
