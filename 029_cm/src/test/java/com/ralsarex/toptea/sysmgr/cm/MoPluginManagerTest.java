package com.ralsarex.toptea.sysmgr.cm;

import static com.ralsarex.toptea.sysmgr.cm.ConfigManagerTest.createMo;
import static com.ralsarex.toptea.sysmgr.cm.ConfigManagerTest.defineType;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ralsarex.toptea.test.WebApp;

public class MoPluginManagerTest {

	@Test
	public void stateOfAHostsAgent() throws Exception {
		ConfigManager cm = ConfigManagerTest.cm();
		if (cm.findMetadataByType("Linux") == null) {
			defineType("Linux");
		}
		MoInfo host = createMo("Linux", "web1", null, "10.4.0.1");
		MoInfo agent = createMo("toptea_agent", "web1-agent", host, "10.4.0.1");
		MoInfo linked = (MoInfo) cm.findMoById(host.getId()).clone();
		List conns = new ArrayList();
		conns.add(new ConnectionInfo(host.getId(), agent.getId(), (byte) 1, (byte) 1, "agent"));
		linked.setConnections(conns);
		cm.updateMo(linked);
		Map<String, String> info = ((MoPluginManager) WebApp.bean("moPluginManager")).getMoStateInfo(host.getId());
		assertEquals(agent.getId(), info.get("id"));
		assertEquals("正常", info.get("stateCaption"));
		assertEquals("0", info.get("activeRuleCount"));
	}
}
