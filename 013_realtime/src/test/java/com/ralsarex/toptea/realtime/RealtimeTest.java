package com.ralsarex.toptea.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMessage;
import com.ralsarex.toptea.sysmgr.actionmgmt.IActionEventCenter;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

/** Real-time files dropped into the watched folder of the running program, and the action requests it sends. */
public class RealtimeTest {
	static final String A = "/actionmgmt/action.do?method=";
	static String HOME;
	static ConfigManager cm;
	static MoInfo box;
	static BlockingQueue<ActionMessage> messages = new LinkedBlockingQueue<ActionMessage>();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		HOME = System.getProperty("toptea.home") + "/realtime/";
		new File(HOME + "data").mkdirs();
		cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType("realtimetest.box");
		meta.setCaption("realtimetest.box");
		AttributeMetadata keeper = new AttributeMetadata();
		keeper.setName("keeper");
		keeper.setCaption("keeper");
		keeper.setClassInfo("");
		keeper.setNullAble(true);
		meta.addAttributeMetadata(keeper);
		String[] perfs = { "cpu", "receiveInfoCount", "hasDealInfoCount", "toDealInfoCount", "toDealFileCount",
				"hasDealFileCount", "ErrorFileCount" };
		for (int i = 0; i < perfs.length; i++) {
			PerformanceMetadata p = new PerformanceMetadata();
			p.setName(perfs[i]);
			p.setCaption(perfs[i]);
			p.setStoreType((byte) 0);
			meta.addPerformanceMetadata(p);
		}
		cm.createMetadata(meta);
		box = mo("realtimetest" + System.nanoTime());
		((IActionEventCenter) WebApp.bean("actionEventCenter")).addListener("__action_exec_info", new Listener() {
			public String getId() {
				return "realtimetest";
			}

			public boolean accepts(EventObject event) {
				return event instanceof ActionMessage;
			}

			public void onEvent(EventObject event) {
				messages.add((ActionMessage) event);
			}
		});
	}

	static MoInfo mo(String dn) {
		MoInfo mo = new MoInfo(cm.findMetadataByType("realtimetest.box"), dn, null);
		mo.setDn(dn);
		mo.setAttributes(new Properties());
		return cm.createMo(mo);
	}

	static byte[] bytes(int value, int len) {
		return new ByteUtil().int22byte(value, len);
	}

	/** A file in the layout pushBytes reads: version, type, 8 reserved, length, [id length, id], time, content. */
	static void drop(String type, String id, byte[] content) throws Exception {
		byte[] idBytes = id == null ? new byte[0] : id.getBytes("UTF-8");
		int len = 18 + (id == null ? 0 : 1 + idBytes.length) + content.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bytes(2, 2));
		out.write(type.getBytes("UTF-8"));
		out.write(new byte[8]);
		out.write(bytes(len, 2));
		if (id != null) {
			out.write(idBytes.length);
			out.write(idBytes);
		}
		out.write(bytes((int) (System.currentTimeMillis() / 1000), 4));
		out.write(content);
		drop(out.toByteArray());
	}

	static File drop(byte[] data) throws Exception {
		File tmp = new File(HOME, System.nanoTime() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		out.write(data);
		out.close();
		File file = new File(HOME + "data", tmp.getName().replace(".tmp", ".dat"));
		assertTrue(tmp.renameTo(file));
		return file;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static PerformanceInfo snap(MoInfo mo, String name) throws InterruptedException {
		PerformanceManager pm = (PerformanceManager) WebApp.bean("performanceManager");
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			PerformanceInfo perf = pm.fetchSnap(mo.getId());
			if (perf != null && perf.getValues().length > 0 && perf.getTable().indexOfHead(name) >= 0)
				return perf;
		}
		throw new AssertionError("no snapshot of " + name);
	}

	static ActionMessage message(String actionId) throws InterruptedException {
		ActionMessage m = messages.poll(10, TimeUnit.SECONDS);
		while (m != null && !actionId.equals(m.getActionId()))
			m = messages.poll(10, TimeUnit.SECONDS);
		return m;
	}

	static Object value(PerformanceInfo perf, String name) {
		return perf.getValues()[0][perf.getTable().indexOfHead(name)];
	}

	@Test
	public void aCmFileChangesAnAttribute() throws Exception {
		drop("CM", box.getDn(), concat(new byte[] { 1 }, "keeper@ops".getBytes("UTF-8")));
		String keeper = null;
		for (int i = 0; i < 100 && !"ops".equals(keeper); i++, Thread.sleep(100))
			keeper = cm.findMoById(box.getId()).getAttribute("keeper");
		assertEquals("ops", keeper);
	}

	@Test
	public void aPmFileUpdatesTheSnapshot() throws Exception {
		int now = (int) (System.currentTimeMillis() / 1000);
		byte[] head = concat(concat(new byte[] { 1 }, bytes(now, 4)), bytes(0, 4));
		drop("PM", box.getDn(), concat(head, "cpu@42".getBytes("UTF-8")));
		assertEquals("42", value(snap(box, "cpu"), "cpu"));
	}

	@Test
	public void anFmFileRaisesAnAlarm() throws Exception {
		drop("FM", box.getDn(), "probe@20240101100000@1@3@rt-case@disk full".getBytes("UTF-8"));
		List<Map<String, Object>> rows = null;
		for (int i = 0; i < 100 && (rows == null || rows.isEmpty()); i++, Thread.sleep(100))
			rows = WebApp.query("select * from TF_TT_ALARM where MO_ID = ? and CASE_ID = 'rt-case'", box.getId());
		assertEquals("disk full", rows.get(0).get("ALARM_CONTENT"));
	}

	@Test
	public void anAaFileHandsTheReplyToTheActionEventCentre() throws Exception {
		MessageInToptea.actionIDMap.put("1700000000", "rt-action");
		byte[] reply = concat(concat(new byte[] { 3 }, bytes(1700000000, 4)), concat(bytes(0, 4), bytes(0, 4)));
		drop("AA", box.getDn(), concat(concat(reply, new byte[] { 5 }), "done".getBytes("UTF-8")));
		ActionMessage m = message("rt-action");
		assertEquals("done.执行状态代码：5", m.getMessage());
	}

	@Test
	public void anIsFileRecordsTheStatisticsOfTheInterface() throws Exception {
		MoInfo monitor = cm.findMoByDn("bomc.realTime");
		if (monitor == null)
			monitor = mo("bomc.realTime");
		drop("IS", null, concat(concat(bytes(7, 4), bytes(5, 4)), bytes(2, 4)));
		PerformanceInfo perf = snap(monitor, "receiveInfoCount");
		assertEquals("7", value(perf, "receiveInfoCount"));
		assertEquals("2", value(perf, "toDealInfoCount"));
	}

	@Test
	public void anUnreadableEntryIsMovedToTheErrorFolder() throws Exception {
		File garbage = drop(new byte[] { 1, 2, 3 });
		File dir = new File(HOME + "data/broken" + System.nanoTime());
		dir.mkdir();
		File moved = new File(HOME + "error/" + dir.getName());
		for (int i = 0; i < 100 && !moved.exists(); i++, Thread.sleep(100))
			;
		assertTrue(moved.isDirectory());
		assertFalse(garbage.exists());
	}

	@Test
	public void anActionWithoutAReplyTimesOut() throws Exception {
		int old = (int) (System.currentTimeMillis() / 1000) - 61;
		synchronized (MessageInToptea.actionDelayMap) {
			MessageInToptea.actionIDMap.put("1600000000", "rt-late");
			MessageInToptea.actionDelayMap.put("1600000000", String.valueOf(old));
		}
		new CheckActionIDMap().start();
		ActionMessage m = message("rt-late");
		assertEquals("动作应答返回超时!", m.getMessage());
		// the checker sends the message before it removes the id, both under this lock
		synchronized (MessageInToptea.actionDelayMap) {
			assertFalse(MessageInToptea.actionIDMap.containsKey("1600000000"));
		}
	}

	@Test
	public void aScriptSendsAnActionRequestDatagram() throws Exception {
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(20000);
		Client admin = WebApp.login();
		assertTrue(admin.post(A + "addMetadata", "caption", "realtime ar", "script",
				"createBeanById('RealTimeScriptableObject').sendAR('127.0.0.1', $args.port, 'rt.host', '3', '1', 'ls');",
				"paraname", "port", "paratype", "string", "paramandatory", "true").contains("success:true"));
		String metadata = (String) WebApp.query("select ID from TF_TT_ACTION_METADATA where CAPTION = 'realtime ar'")
				.get(0).get("ID");
		assertTrue(admin.post(A + "addActionRule", "ruleId", "r-realtime", "caption", "r-realtime", "metadataId",
				metadata, "triggerId", "manual", "bindObjectType", "0", "enable", "true", "timeout", "30",
				"bindParamValue", "[{name:'port',type:'string',value:'" + peer.getLocalPort() + "',mandatory:true}]")
				.contains("success:true"));
		admin.post(A + "addActionRole", "name", "realtime runners", "chooseall", "true");
		String role = (String) WebApp.query("select ID from TF_TT_ACTION_ROLE where NAME = 'realtime runners'").get(0)
				.get("ID");
		admin.post(A + "addActionPrivilege", "functionType", "0", "roleIds", role, "chooseall", "true");
		assertTrue(admin.post(A + "manualRule", "ruleId", "r-realtime").contains("success:true"));

		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		peer.receive(packet);
		peer.close();
		byte[] d = packet.getData();
		int n = d[14];
		assertEquals("AR", new String(d, 2, 2, "UTF-8"));
		assertEquals(packet.getLength(), ((d[12] & 0xff) << 8) | (d[13] & 0xff));
		assertEquals("rt.host", new String(d, 15, n, "UTF-8"));
		assertEquals("ls", new String(d, 25 + n, 2, "UTF-8"));
		String action = (String) WebApp.query("select ID from TF_TT_ACTION where EXECUTE_RULE_ID = 'r-realtime'")
				.get(0).get("ID");
		int id = (int) new BigInteger(1, new byte[] { d[20 + n], d[21 + n], d[22 + n], d[23 + n] }).longValue();
		assertEquals(action, MessageInToptea.actionIDMap.get(String.valueOf(id)));
	}
}
