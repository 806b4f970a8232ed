package com.ralsarex.toptea.sysmgr.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.SenderTest;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.script.impl.ScriptManagerImpl;
import com.ralsarex.toptea.test.WebApp;

/**
 * The script pool, the engine and the run-once timer in the running application; the object's
 * agent is the stand-in agent of stubs/.
 */
public class ScriptTest {
	static ScriptManager sm;
	static ScriptContext sc;
	static File home;
	static String moId;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		sm = (ScriptManager) WebApp.bean("scriptManager");
		sc = (ScriptContext) WebApp.bean("scriptContext");
		home = new File(System.getProperty("toptea.home"), "script");
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		if (cm.findMetadataByType("ResourceGroup") == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType("ResourceGroup");
			meta.setCaption("资源组");
			AttributeMetadata host = new AttributeMetadata();
			host.setName("host");
			host.setCaption("主机");
			host.setClassInfo("");
			host.setNullAble(true);
			meta.addAttributeMetadata(host);
			cm.createMetadata(meta);
		}
		MoInfo mo = new MoInfo(cm.findMetadataByType("ResourceGroup"), "scripttest", null);
		Properties p = new Properties();
		p.setProperty("host", "stub-agent");
		mo.setAttributes(p);
		moId = cm.createMo(mo).getDotId();
	}

	@Test
	public void poolKeepsEachScriptInAFileAndReadsThemAtStart() throws Exception {
		Script s = sm.createScript("pooltest", "first", "1+1", "info");
		File file = new File(home, s.getId() + ".xml");
		sm.updateScript(s.getId(), "second", "2+2", "info2");
		assertTrue(FileUtils.readFileToString(file, "UTF-8").contains("2+2"));

		ScriptManagerImpl restarted = new ScriptManagerImpl();
		restarted.setScriptHome(home.getPath());
		restarted.init();
		Script read = restarted.getScript(s.getId());
		assertEquals("second", read.getName());
		assertEquals("pooltest", read.getCatagory());
		assertEquals("info2", read.getAdditionalInfo());
		assertTrue(sm.findScript("pooltest").contains(sm.getScript(s.getId())));

		assertEquals("second", sm.deleteScript(s.getId()).getName());
		assertFalse(file.exists());
		assertNull(sm.deleteScript(s.getId()));
	}

	@Test
	public void dueRunOnceScriptChangesAnObjectAndIsRemoved() throws Exception {
		Script s = sm.createScript("runonce", "rename", "findMoById('" + moId + "').caption = 'renamed by script'",
				String.valueOf(System.currentTimeMillis()));
		for (int i = 0; i < 60 && sm.getScript(s.getId()) != null; i++)
			Thread.sleep(500);
		assertNull(sm.getScript(s.getId()));
		assertEquals("renamed by script", WebApp.query("SELECT CAPTION FROM TF_TT_MO WHERE ID=?", moId).get(0).get("CAPTION"));
	}

	@Test
	public void scriptRunsAnActionOnItsObjectsAgent() throws Exception {
		AgentManager agents = (AgentManager) WebApp.bean("agentManager");
		for (int i = 0; i < 60 && agents.getAgent("stub-agent") == null; i++)
			Thread.sleep(500);
		Properties vars = new Properties();
		vars.setProperty("word", "hello-script");
		Object out = sc.exec(moId, "findAgentByHost(thisMo).exec('remoteScript', {script: 'echo ' + parameters.word})", vars);
		assertEquals("hello-script\n", out);
	}

	@Test
	public void scriptSendsAnSms() throws Exception {
		sc.exec("sendSMS('13900000058', '脚本短信')", null);
		assertEquals("脚本短信", SenderTest.submitsTo("13900000058").get(0).content);
	}
}
