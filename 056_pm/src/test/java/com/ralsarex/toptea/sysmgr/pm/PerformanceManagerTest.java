package com.ralsarex.toptea.sysmgr.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.pm.rmi.IPmService;
import com.ralsarex.toptea.test.WebApp;

public class PerformanceManagerTest {
	static ConfigManager cm;
	static PerformanceManagerImpl pm;
	/** the objects of every performance event, in order */
	static final List events = new ArrayList();
	/** the head each object's values were announced with, by object */
	static final Map heads = new HashMap();
	/** a whole second a minute ago: the time of the first value */
	static final long T = System.currentTimeMillis() / 1000 * 1000 - 60000;

	@BeforeClass
	public static void start() {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
		pm = (PerformanceManagerImpl) WebApp.bean("performanceManager");
		((TopicEventCenter) WebApp.bean("topicEventCenter")).addListener(PerformanceManager.PERFORMANCE_TOPIC, new Listener() {
			public String getId() {
				return "pmtest";
			}

			public boolean accepts(EventObject event) {
				return true;
			}

			public void onEvent(EventObject event) {
				synchronized (events) {
					PerformanceEvent pe = (PerformanceEvent) event;
					events.add(pe.getInfo()[0].getMoId());
					for (int i = 0; i < pe.getInfo().length; i++) {
						heads.put(pe.getInfo()[i].getMoId(), Arrays.asList(pe.getHead()[i]));
					}
				}
			}
		});
	}

	/** an object of a new type with the stored performance "cpu" (average over a period of storePeriod seconds) */
	static MoInfo createMo(String type, int storePeriod) {
		MetadataInfo meta = new MetadataInfo();
		meta.setType(type);
		meta.setCaption(type);
		meta.setStorePeriod(storePeriod);
		PerformanceMetadata cpu = new PerformanceMetadata();
		cpu.setName("cpu");
		cpu.setCaption("CPU");
		cpu.setStore(true);
		cpu.setStoreType((byte) 1);
		meta.addPerformanceMetadata(cpu);
		cm.createMetadata(meta);
		MoInfo mo = new MoInfo(cm.findMetadataByType(type), type + "-1", null);
		mo.setDn(type + "-dn");
		return cm.createMo(mo);
	}

	static Performance cpu(MoInfo mo, long time, String value) {
		return new Performance(mo.getId(), new String[] { "cpu" }, -1, time, new Object[][] { { value } });
	}

	static Object snap(MoInfo mo) {
		return pm.fetchSnap(mo.getId()).getValues()[0][0];
	}

	static List rows(String table, MoInfo mo) {
		return WebApp.query("select VARCHAR_0 from " + table + " where MO_ID=?", mo.getId());
	}

	static boolean announced(MoInfo mo) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			synchronized (events) {
				if (events.contains(mo.getId())) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void aValueIsKeptStoredFetchedAndAnnounced() throws Exception {
		MoInfo mo = createMo("pmtest.host", 0);
		pm.updateSnap(cpu(mo, T, "12.5"));
		assertEquals("12.5", snap(mo));
		assertEquals("12.5", ((java.util.Map) rows("TF_TT_PERFORMANCE", mo).get(0)).get("VARCHAR_0"));
		assertEquals("12.5", pm.fetchPerformance(PerformanceManager.CYCLE_REAL, mo.getId()).getValues()[0][0]);
		assertTrue(announced(mo));

		// the hourly statistic of the object, read back
		WebApp.update("insert into TF_TT_HOURLY_PERFORMANCE(MO_ID,TIME,ENDTIME,MONTH,VARCHAR_0) values(?,SYSDATE,SYSDATE,1,'11.0')", mo.getId());
		assertEquals("11.0", pm.fetchPerformance(PerformanceManager.CYCLE_HOUR, mo.getId()).getValues()[0][0]);
	}

	/** the derived metrics' table: a row is given back once each of its performances came */
	@Test
	public void aCalculatedRowIsGivenBackWhenComplete() {
		CalculateTable table = new CalculateTable(new String[] { "PM.in", "PM.out" });
		assertEquals(null, table.put(cm, "pmtest.calc", T, T, null, new String[] { "in" }, new Object[] { "1" }, 0x11));
		Object[] line = table.put(cm, "pmtest.calc", T, T, null, new String[] { "out" }, new Object[] { "2" }, 0x11);
		assertEquals("1", line[2]);
		assertEquals("2", line[3]);
	}

	/** a batch with an object unknown here: the known one is announced with its own head */
	@Test
	public void aBatchAnnouncesEachObjectWithItsHead() throws Exception {
		MoInfo mo = createMo("pmtest.batch", 0);
		// "0" sorts before any object id, so the unknown object comes first in the batch
		Performance unknown = new Performance("0", new String[] { "mem" }, -1, T, new Object[][] { { "1" } });
		pm.updateSnap(new Performance[] { unknown, cpu(mo, T, "2") });
		assertTrue(announced(mo));
		assertEquals(Arrays.asList("cpu"), heads.get(mo.getId()));

		MoInfo other = createMo("pmtest.batchmode", 0);
		pm.updateSnap(new Performance[] { unknown, cpu(other, T, "3") }, new int[] { 0x11, 0x11 });
		assertTrue(announced(other));
		assertEquals(Arrays.asList("cpu"), heads.get(other.getId()));
	}

	/** a snapshot of a time comes from the table of the object's own max store time (1: TF_TT_PERF_DAY) */
	@Test
	public void aSnapshotOfATimeIsReadWhereItWasStored() {
		MoInfo mo = createMo("pmtest.day", 0);
		mo.setMaxStoreTime(1);
		pm.updateSnap(cpu(mo, T, "6"));
		assertEquals(1, rows("TF_TT_PERF_DAY", mo).size());
		assertEquals("6", pm.fetchSnap(mo.getId(), T + 1000).getValues()[0][0]);
	}

	/** a query whose values make exactly maxPeriods periods, or whose maxRecords is 0 (no limit), gives all of them */
	@Test
	public void aQueryGivesItsLastPeriod() {
		MoInfo mo = createMo("pmtest.periods", 0);
		pm.updateSnap(cpu(mo, T, "1"));
		pm.updateSnap(cpu(mo, T + 1000, "2"));
		int real = PerformanceManager.CYCLE_REAL;
		assertEquals(2, pm.fetchPerformance(real, mo.getId(), T, T + 2000, 2, 2).length);
		assertEquals(2, pm.fetchPerformance(real, mo.getId(), T, T + 2000, Integer.MAX_VALUE, 0).length);
		assertEquals(2, pm.fetchPerformancePrevious(real, mo.getId(), T, T + 2000, 2, 2).length);
		assertEquals(1, pm.fetchPerformancePrevious(real, mo.getId(), T, T + 1000, 1, 0).length);
	}

	@Test
	public void aForbiddenTypeIsNotAnnounced() throws Exception {
		MoInfo mo = createMo("pmtest.quiet", 0);
		WebApp.update("insert into TF_TT_FORBIDEN_TYPE(FORBIDEN_TYPE,ADD_TIME,OPER_USER) values('pmtest.quiet',SYSDATE,'admin')");
		pm.initForbidenTypes();
		pm.updateSnap(cpu(mo, T, "1"));
		assertEquals(1, rows("TF_TT_PERFORMANCE", mo).size());
		assertFalse(announced(mo));

		assertEquals(1, pm.deleteForbidenType("pmtest.quiet"));
		pm.updateSnap(cpu(mo, T + 1000, "2"));
		assertTrue(announced(mo));
	}

	@Test
	public void valuesOfAPeriodAreStoredAsTheirAverage() throws Exception {
		MoInfo mo = createMo("pmtest.period", 1);
		// a period still to come, so that both values are in before it is over
		long t = System.currentTimeMillis() / 1000 * 1000 + 2000;
		pm.updateSnap(new Performance[] { cpu(mo, t, "10"), cpu(mo, t + 200, "20") });
		assertEquals("20", snap(mo));
		for (int i = 0; i < 100 && rows("TF_TT_PERFORMANCE", mo).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("15.0", ((java.util.Map) rows("TF_TT_PERFORMANCE", mo).get(0)).get("VARCHAR_0"));
	}

	@Test
	public void aTypeWhosePerformancesComeBackIsStoredAgain() throws Exception {
		MoInfo mo = createMo("pmtest.back", 1);
		MetadataInfo meta = (MetadataInfo) cm.findMetadataByType("pmtest.back").clone();
		meta.getPerformance("cpu").setStore(false);
		cm.updateMetadata(meta);
		meta = (MetadataInfo) meta.clone();
		meta.getPerformance("cpu").setStore(true);
		cm.updateMetadata(meta);
		long t = System.currentTimeMillis() / 1000 * 1000 + 2000;
		pm.updateSnap(new Performance[] { cpu(mo, t, "10"), cpu(mo, t + 200, "20") });
		for (int i = 0; i < 100 && rows("TF_TT_PERFORMANCE", mo).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, rows("TF_TT_PERFORMANCE", mo).size());
	}

	@Test
	public void aRemovedObjectLeavesTheSnapshots() throws Exception {
		MoInfo mo = createMo("pmtest.gone", 0);
		pm.updateSnap(cpu(mo, T, "3"));
		cm.removeMo(mo.getId());
		for (int i = 0; i < 50 && pm.getSnaps().containsKey(mo.getId()); i++) {
			Thread.sleep(100);
		}
		assertFalse(pm.getSnaps().containsKey(mo.getId()));
	}

	@Test
	public void snapshotsComeFromTheQueue() throws Exception {
		MoInfo mo = createMo("pmtest.gateway", 0);
		Connection jms = ((ActiveMQConnectionFactory) WebApp.bean("activemqConnectionFactory")).createConnection();
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createProducer(new ActiveMQQueue("PM")).send(session.createObjectMessage(
				new PerformanceInfo(mo.getId(), new String[] { "cpu" }, -1, T, new Object[][] { { "7" } })));
		jms.close();
		assertTrue(announced(mo));
		assertEquals("7", snap(mo));
	}

	@Test
	public void theRemoteServiceUpdatesSnapshots() throws Exception {
		MoInfo mo = createMo("pmtest.remote", 0);
		RmiProxyFactoryBean proxy = new RmiProxyFactoryBean();
		proxy.setServiceUrl("rmi://localhost:" + System.getProperty("pm.rmi.port") + "/pmService");
		proxy.setServiceInterface(IPmService.class);
		proxy.afterPropertiesSet();
		((IPmService) proxy.getObject()).updateSnap(new Performance[] { cpu(mo, T, "42") });
		assertEquals("42", snap(mo));
		assertEquals(1, rows("TF_TT_PERFORMANCE", mo).size());
	}

	@Test
	public void snapshotsOutliveAStop() throws Exception {
		MoInfo mo = createMo("pmtest.restart", 0);
		pm.updateSnap(cpu(mo, T, "5"));
		pm.writeSnaptoFile();
		pm.cleanAllSnaps();
		pm.readSnapFromFile();
		assertEquals("5", snap(mo));
	}

	@Test
	public void valuesOfAnOpenPeriodOutliveAStop() throws Exception {
		MoInfo mo = createMo("pmtest.restartperiod", 3600);
		pm.updateSnap(cpu(mo, T, "8"));
		pm.writeSnaptoFile();
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(System.getProperty("toptea.home"), "pm/tempPerfs.dat")));
		try {
			assertTrue(((java.util.Map) in.readObject()).containsKey(mo.getId()));
		} finally {
			in.close();
		}
		pm.readSnapFromFile();
	}

	@Test
	public void aChangedStorePeriodRunsFromNowOn() throws Exception {
		final List runs = new ArrayList();
		AppenderSkeleton counter = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				if ("storePerformance:pmtest.rescheduled".equals(e.getMessage())) {
					runs.add(e);
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(StoreTask.class).addAppender(counter);
		try {
			// a period of 23 days, changed: one run at the creation, one at the change, none replayed since 1970
			createMo("pmtest.rescheduled", 2000000);
			MetadataInfo meta = (MetadataInfo) cm.findMetadataByType("pmtest.rescheduled").clone();
			meta.setStorePeriod(2000001);
			cm.updateMetadata(meta);
			for (int i = 0; i < 50 && runs.size() < 2; i++) {
				Thread.sleep(100);
			}
			Thread.sleep(500);
		} finally {
			Logger.getLogger(StoreTask.class).removeAppender(counter);
		}
		assertEquals(2, runs.size());
	}
}
