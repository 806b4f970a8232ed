package com.ralsarex.toptea.sysmgr.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.PrivilegeManager;
import com.ralsarex.toptea.auc.SecurityDomain;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.test.WebApp;

public class ConfigManagerTest {
	static ConfigManager cm;

	@BeforeClass
	public static void start() {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
	}

	/** Starts the application (once) and gives its configuration manager. */
	static ConfigManager cm() {
		start();
		return cm;
	}

	/** A type with one attribute "ip", as the type editor builds it. */
	static MetadataInfo defineType(String type) {
		MetadataInfo meta = new MetadataInfo();
		meta.setType(type);
		meta.setCaption(type + " caption");
		AttributeMetadata ip = new AttributeMetadata();
		ip.setName("ip");
		ip.setCaption("IP");
		ip.setClassInfo("");
		ip.setNullAble(true);
		meta.addAttributeMetadata(ip);
		return cm().createMetadata(meta);
	}

	/** An object of the type under the owner (null: the root), with its ip. */
	static MoInfo createMo(String type, String caption, MoInfo owner, String ip) {
		MoInfo mo = new MoInfo(cm().findMetadataByType(type), caption, owner);
		mo.setDn(caption + "-dn");
		Properties p = new Properties();
		p.setProperty("ip", ip);
		mo.setAttributes(p);
		return cm.createMo(mo);
	}

	@Test
	public void defineUpdateAndRemoveAType() throws Exception {
		MetadataInfo meta = new MetadataInfo();
		meta.setType("cmtest.server");
		meta.setCaption("服务器");
		AttributeMetadata os = new AttributeMetadata();
		os.setName("os");
		os.setCaption("系统");
		os.setClassInfo("");
		meta.addAttributeMetadata(os);
		PerformanceMetadata cpu = new PerformanceMetadata();
		cpu.setName("cpu");
		cpu.setCaption("CPU");
		cpu.setStore(true);
		cpu.setStoreType((byte) 1);
		cpu.setStoreMode((byte) 1);
		meta.addPerformanceMetadata(cpu);
		List stats = new ArrayList();
		stats.add(new StatisticMetadata("cpuAvg", "CPU均值", "", "cpu", "avg", null, MetadataInfo.STATISTIC_DAY));
		meta.setStatisticPerformances(stats);
		List methods = new ArrayList();
		methods.add(new MethodMetadata("reboot", "重启", "mo.reboot()", "", false, false));
		meta.setMethods(methods);
		cm.createMetadata(meta);

		assertEquals("服务器", WebApp.query("select CAPTION from TD_TT_METADATA where TYPE='cmtest.server'").get(0).get("CAPTION"));
		assertEquals("os", WebApp.query("select NAME from TD_TT_ATTRIBUTE_METADATA where TYPE='cmtest.server'").get(0).get("NAME"));
		assertEquals("cpu", WebApp.query("select NAME from TD_TT_PERFORMANCE_METADATA where TYPE='cmtest.server'").get(0).get("NAME"));
		assertEquals("cpuAvg", WebApp.query("select NAME from TD_TT_STATISTIC_METADATA where TYPE='cmtest.server'").get(0).get("NAME"));
		assertEquals("mo.reboot()", WebApp.query("select SCRIPT from TD_TT_METHOD_METADATA where TYPE='cmtest.server'").get(0).get("SCRIPT"));

		MetadataInfo changed = (MetadataInfo) cm.findMetadataByType("cmtest.server").clone();
		changed.setCaption("应用服务器");
		cm.updateMetadata(changed);
		assertEquals("应用服务器", cm.findMetadataByType("cmtest.server").getCaption());
		assertEquals("应用服务器", WebApp.query("select CAPTION from TD_TT_METADATA where TYPE='cmtest.server'").get(0).get("CAPTION"));

		cm.removeMetadata("cmtest.server");
		assertNull(cm.findMetadataByType("cmtest.server"));
		assertEquals(0, WebApp.query("select * from TD_TT_ATTRIBUTE_METADATA where TYPE='cmtest.server'").size());
	}

	@Test
	public void createFindUpdateAndRemoveObjects() throws Exception {
		defineType("cmtest.host");
		final List events = java.util.Collections.synchronizedList(new ArrayList());
		((TopicEventCenter) WebApp.bean("topicEventCenter")).addListener("cm", new Listener() {
			public String getId() {
				return "cmtest";
			}

			public boolean accepts(EventObject event) {
				return true;
			}

			public void onEvent(EventObject event) {
				events.add(((MapEvent) event).get("type"));
			}
		});
		Connection jms = ((ActiveMQConnectionFactory) WebApp.bean("activemqConnectionFactory")).createConnection();
		jms.start();
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer cmTopic = session.createConsumer(new ActiveMQTopic("VirtualTopic.CM"));

		MoInfo host = createMo("cmtest.host", "h1", null, "10.0.0.1");
		MoInfo disk = createMo("cmtest.host", "h1-disk", host, "10.0.0.2");
		assertEquals("h1", WebApp.query("select CAPTION from TF_TT_MO where ID=?", host.getId()).get(0).get("CAPTION"));
		assertEquals("10.0.0.1", WebApp.query("select VALUE from TF_TT_ATTRIBUTE where MO_ID=?", host.getId()).get(0).get("VALUE"));
		assertSame(cm.findMoById(host.getId()), cm.findMoByDn("h1-dn"));
		assertSame(cm.findMoById(disk.getId()), cm.findMoByPath(disk.getPath()));
		assertEquals(2, cm.findMoByType("cmtest.host").length);
		assertEquals(disk.getId(), cm.findMoByOwnerMo(host.getId())[0].getId());
		assertTrue(cm.findMoByState("1").contains(cm.findMoById(disk.getId())));
		// the types' creation messages may come first
		Object act;
		do
			act = ((HashMap) ((ObjectMessage) cmTopic.receive(5000)).getObject()).get("MSG_ACT_ID");
		while ("CM_C_META".equals(act));
		assertEquals("CM_C_MO", act);

		MoInfo changed = (MoInfo) cm.findMoById(disk.getId()).clone();
		changed.setCaption("h1-data");
		List conns = new ArrayList();
		conns.add(new ConnectionInfo(host.getId(), disk.getId(), (byte) 1, (byte) 1, "uses"));
		changed.setConnections(conns);
		cm.updateMo(changed);
		assertEquals("h1-data", WebApp.query("select CAPTION from TF_TT_MO where ID=?", disk.getId()).get(0).get("CAPTION"));
		assertEquals(host.getId(), WebApp.query("select FROM_MO_ID from TF_TT_CONNECTION where TO_MO_ID=?", disk.getId()).get(0).get("FROM_MO_ID"));

		cm.removeMo(host.getId());
		assertNull(cm.findMoById(disk.getId()));
		assertEquals(0, WebApp.query("select * from TF_TT_MO where ID in (?,?)", host.getId(), disk.getId()).size());
		Thread.sleep(500);
		assertTrue(events.toString(), events.contains("createMo") && events.contains("updateMo") && events.contains("removeMo"));
		jms.close();
	}

	@Test
	public void messagesCarryChangesBetweenInstances() throws Exception {
		defineType("cmtest.remote");
		MoInfo mo = createMo("cmtest.remote", "remote", null, "10.0.1.1");
		Connection jms = ((ActiveMQConnectionFactory) WebApp.bean("activemqConnectionFactory")).createConnection();
		jms.start();
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer cmTopic = session.createConsumer(new ActiveMQTopic("VirtualTopic.CM"));
		// what this instance tells the others about an attribute change
		cm.updateMoAttr(mo.getId(), new String[] { "ip" }, new String[] { "10.0.1.2" });
		// the type's and the object's creation messages may still be on their way
		HashMap sent;
		do
			sent = (HashMap) ((ObjectMessage) cmTopic.receive(5000)).getObject();
		while (!"CM_U_MO".equals(sent.get("MSG_ACT_ID")));
		assertEquals("10.0.1.2", ((MoInfo) sent.get("newMo")).getAttribute("ip"));

		// what another instance tells this one, through the message centre's queue
		MoInfo changed = (MoInfo) mo.clone();
		changed.setAttribute("ip", "10.0.1.3");
		HashMap message = new HashMap();
		message.put("MSG_ACT_ID", "CM_U_MO");
		message.put("newMo", changed);
		message.put("TIME", Long.valueOf(System.currentTimeMillis()));
		session.createProducer(new ActiveMQQueue("CM")).send(session.createObjectMessage(message));
		for (int i = 0; i < 50 && !"10.0.1.3".equals(cm.getMoAttribute(mo.getId(), "ip")); i++) {
			Thread.sleep(100);
		}
		jms.close();
		assertEquals("10.0.1.3", cm.getMoAttribute(mo.getId(), "ip"));
	}

	@Test
	public void exportObjectsToXmlAndParseThemBack() throws Exception {
		defineType("cmtest.switch");
		MoInfo sw = createMo("cmtest.switch", "sw1", null, "10.0.3.1");
		MoInfo port = createMo("cmtest.switch", "sw1-port1", sw, "10.0.3.2");
		String xml = ((com.ralsarex.toptea.sysmgr.cm.xml.XmlFormat) WebApp.bean("xmlFormat")).toString(new Object[] { sw }, true);
		assertTrue(xml, xml.contains("caption=\"sw1-port1\"") && xml.contains("value=\"10.0.3.1\""));

		// the switch renamed, its port replaced by one without an id, both without their state
		xml = xml.replace("caption=\"sw1\"", "caption=\"sw1-core\"").replace("id=\"" + port.getId() + "\"", "")
				.replace("sw1-port1", "sw1-port2").replaceAll(" state=\"[^\"]*\"", "");
		com.ralsarex.toptea.sysmgr.cm.xml.XmlParse parse = new com.ralsarex.toptea.sysmgr.cm.xml.XmlParse(xml);
		parse.parse(cm);
		assertEquals("sw1-core", parse.getUpdateMoes()[0].getCaption());
		assertEquals("sw1-port2", parse.getCreateMoes()[0].getCaption());
		assertEquals("1", parse.getUpdateMoes()[0].getState());
		assertEquals("1", parse.getCreateMoes()[0].getState());
		assertEquals(port.getId(), parse.getRemoveMoes()[0].getId());
	}

	/** The object renamed, with one link, named "db", to the host. */
	static void linkToHost(MoInfo mo, MoInfo host) throws Exception {
		MoInfo changed = (MoInfo) cm.findMoById(mo.getId()).clone();
		changed.setCaption(changed.getCaption() + "+");
		List conns = new ArrayList();
		conns.add(new ConnectionInfo(mo.getId(), host.getId(), (byte) 1, (byte) 1, "db"));
		changed.setConnections(conns);
		cm.updateMo(changed);
	}

	@Test
	public void linksNamedAlikeFromTwoObjectsStayApart() throws Exception {
		defineType("cmtest.link");
		MoInfo host = createMo("cmtest.link", "lk-host", null, "10.0.6.1");
		MoInfo a = createMo("cmtest.link", "lk-a", null, "10.0.6.2");
		MoInfo b = createMo("cmtest.link", "lk-b", null, "10.0.6.3");
		linkToHost(a, host);
		linkToHost(b, host);
		linkToHost(b, host);
		List conns = cm.findMoById(host.getId()).getConnections();
		assertEquals(2, conns.size());
		assertEquals(a.getId(), ((ConnectionInfo) conns.get(0)).getFromMoId());
		assertEquals(b.getId(), ((ConnectionInfo) conns.get(1)).getFromMoId());
	}

	@Test
	public void objectsFormASecurityDomain() {
		defineType("cmtest.domain");
		MoInfo mo = createMo("cmtest.domain", "d1", null, "10.0.4.1");
		SecurityDomain domain = ((PrivilegeManager) WebApp.bean("privilegeManager")).getSecurityDomainByName("被管对象域");
		String path = domain.getPath(mo);
		assertEquals("/" + mo.getDotPath().replace('.', '/'), path);
		assertEquals(cm.getNamingPathById(mo.getId()), domain.getNamingPath(path));
	}
}
