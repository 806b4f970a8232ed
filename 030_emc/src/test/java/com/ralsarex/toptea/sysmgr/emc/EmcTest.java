package com.ralsarex.toptea.sysmgr.emc;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.WebApp;

/** A storage array's trap sent to the SNMP port of the running program (which reads its shipped rules file). */
public class EmcTest {
	@BeforeClass
	public static void start() {
		WebApp.start();
	}

	@Test
	public void trapOfAKnownArrayRaisesAnAlarm() throws Exception {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		if (cm.findMetadataByType("emc_store") == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType("emc_store");
			meta.setCaption("emc_store");
			cm.createMetadata(meta);
		}
		MoInfo mo = new MoInfo(cm.findMetadataByType("emc_store"), "emctest-array", null);
		mo.setDn("emctest" + System.nanoTime());
		Properties p = new Properties();
		p.setProperty("CM-00-05-01-02", "emctest-host");
		mo.setAttributes(p);
		mo = cm.createMo(mo);

		PDUv1 pdu = new PDUv1();
		pdu.setType(PDU.V1TRAP);
		pdu.setEnterprise(new OID(System.getProperty("emc.enterprise", "1.3.6.1.4.1.1981")));
		for (int i = 0; i < 3; i++)
			pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.1981.1." + i), new OctetString("-")));
		pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.1981.1.3"), new OctetString("64:69:73:6b")));
		pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.1981.1.4"), new Integer32(4)));
		pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.1981.1.5"), new OctetString("emctest-host")));
		CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + System.getProperty("base.snmp.port")),
				new OctetString("public"));
		target.setVersion(SnmpConstants.version1);
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		List<Map<String, Object>> rows = null;
		// a trap is one datagram: sent again every few seconds until the alarm is there
		for (int i = 0; i < 300 && (rows == null || rows.isEmpty()); i++, Thread.sleep(100)) {
			if (i % 50 == 0)
				snmp.send(pdu, target);
			rows = WebApp.query("select * from TF_TT_ALARM where MO_ID = ? and ALARM_CODE = '-1'", mo.getId());
		}
		snmp.close();
		assertEquals("[Alart Grade:4]disk", rows.get(0).get("ALARM_CONTENT"));
		assertEquals(3, ((Number) rows.get(0).get("ALARM_CURRENTGRADE")).intValue());
	}
}
