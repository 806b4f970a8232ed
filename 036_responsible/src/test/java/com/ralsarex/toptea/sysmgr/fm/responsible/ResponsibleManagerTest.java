package com.ralsarex.toptea.sysmgr.fm.responsible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.LogInfo;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;
import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.checker.impl.NumberChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.TimeChecker;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeSort;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.WebApp;

public class ResponsibleManagerTest {
	static ResponsibleManagerImpl rm;

	@BeforeClass
	public static void start() {
		WebApp.start();
		rm = (ResponsibleManagerImpl) WebApp.bean("responsibleManager");
	}

	/** An object of the type (defined on first use) under the owner (null: the root). */
	public static MoInfo mo(String type, String caption, MoInfo owner, String dn) {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		if (cm.findMetadataByType(type) == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType(type);
			meta.setCaption(type);
			cm.createMetadata(meta);
		}
		MoInfo mo = new MoInfo(cm.findMetadataByType(type), caption, owner);
		mo.setDn(dn);
		return cm.createMo(mo);
	}

	static ResponsibleInfo info(String moId, String r1, String r3, boolean child) {
		ResponsibleInfo info = new ResponsibleInfo();
		info.setMoId(moId);
		info.setResponsible1(r1);
		info.setResponsible3(r3);
		info.setChild(child);
		return info;
	}

	static String column(String column, String moId) {
		List rows = WebApp.query("select " + column + " from TF_TT_ALARM_RESPONSIBLE where MO_ID=?", moId);
		return rows.isEmpty() ? null : String.valueOf(((java.util.Map) rows.get(0)).get(column));
	}

	@Test
	public void saveInheritListAndRemove() throws Exception {
		MoInfo room = mo("resp.room", "resp-room", null, "resp-room-dn");
		MoInfo rack = mo("resp.rack", "resp-rack", room, "resp-rack-dn");
		rm.save(info(room.getId(), "admin", null, true));
		assertEquals("admin", column("RESPONSIBLE1", room.getId()));
		assertEquals("1", column("ISCHILD", room.getId()));

		// the rack inherits the room's persons as a copy of its own, not yet saved
		ResponsibleInfo inherited = rm.getResponsibleInfo(rack.getId());
		assertEquals("admin", inherited.getResponsible1());
		assertEquals(rack.getId(), inherited.getMoId());
		assertNull(inherited.getId());
		assertEquals(2, rm.getResponsiblesMoCount(room.getId(), null));
		List<ResponsibleMoInfo> list = rm.getResponsiblesByMo(room.getId(), "系统管理员", 0, 10);
		assertEquals(2, list.size());
		assertEquals(rack.getId(), list.get(1).getMoinfo().getId());

		// a room saved not to pass its persons on leaves the rack without any
		rm.save(info(room.getId(), "admin", null, false));
		assertNull(rm.getResponsibleInfo(rack.getId()));

		rm.removeByMoId(room.getId());
		assertNull(column("ID", room.getId()));
		assertNull(rm.getResponsibleInfo(room.getId()));
	}

	@Test
	public void addOnCreateAndRemoveById() throws Exception {
		MoInfo host = mo("resp.host", "resp-host", null, "resp-host-dn");
		assertTrue(rm.addResponsibleInfo("admin", host.getId(), 2));
		assertEquals("admin", column("RESPONSIBLE3", host.getId()));
		assertEquals("admin", rm.getResponsibleInfo(host.getId()).getResponsible3());
		rm.removeById(column("ID", host.getId()));
		assertNull(column("ID", host.getId()));
	}

	@Test
	public void exportTheTreeWithThresholds() throws Exception {
		MoInfo room = mo("resp.export.room", "export-room", null, "export-room-dn");
		MoInfo rack = mo("resp.export.rack", "export-rack", room, null);
		rm.save(info(rack.getId(), "admin", "admin", false));
		SimpleChecker[] items = { new NumberChecker(2, 90000, null, "90", "${name}在${timelimit}内超过${max}"),
				new TimeChecker(3, 0, "${name}超时${timelimit}") };
		((CheckerManager) WebApp.bean("checkerManager")).defineChecker(new CheckerInfoEntity("resp.export.rack", "load", true,
				"admin", "", new MultiChecker("load", items)));

		assertEquals(2, rm.exportExcel(room.getDotPath(), 1, null, null));
		Sheet sheet = Workbook.getWorkbook(exported()).getSheet(0);
		assertEquals(room.getId(), sheet.getCell(0, 1).getContents());
		assertEquals("export-rack", sheet.getCell(2, 2).getContents());
		assertEquals("系统管理员=admin", sheet.getCell(8, 2).getContents());
		assertEquals("系统管理员=admin", sheet.getCell(11, 2).getContents());
		assertEquals("load在90秒内超过90\r\nload超时实时", sheet.getCell(19, 2).getContents());
	}

	static File exported() {
		return new File(System.getProperty("catalina.home"), "temp/responsible.xls");
	}

	@Test
	public void exportedSheetImportsBack() throws Exception {
		MoInfo mo = mo("resp.io", "io-host", null, "io-host-dn");
		rm.save(info(mo.getId(), "admin", "admin", true));
		assertEquals(1, rm.exportExcel(mo.getId()));
		rm.removeByMoId(mo.getId());

		rm.importExcel(new FileInputStream(exported()), "admin");
		assertEquals("admin", column("RESPONSIBLE1", mo.getId()));
		assertEquals("admin", column("RESPONSIBLE3", mo.getId()));
		assertEquals("1", column("ISCHILD", mo.getId()));
		assertEquals("admin", rm.getResponsibleInfo(mo.getId()).getResponsible3());
	}

	@Test
	public void anImportedRowWithOnlyTheThirdPlatformPersonIsKept() throws Exception {
		MoInfo mo = mo("resp.io", "io-host7", null, "io-host7-dn");
		ResponsibleInfo third = info(mo.getId(), null, null, false);
		third.setResponsible7("admin");
		rm.save(third);
		assertEquals(1, rm.exportExcel(mo.getId()));
		rm.removeByMoId(mo.getId());

		rm.importExcel(new FileInputStream(exported()), "admin");
		assertEquals("admin", column("RESPONSIBLE7", mo.getId()));
	}

	@Test
	public void logOfAnObjectsChanges() throws Exception {
		MoInfo mo = mo("resp.log", "log-host", null, "log-host-dn");
		rm.save(info(mo.getId(), "admin", null, false));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		int count = rm.getLogInfoListCount(null, mo.getDotPath(), today, today);
		List<LogInfo> logs = rm.getLogInfoListByLogType(null, mo.getDotPath(), 0, 100, today, today);
		assertEquals(count, logs.size());
		int found = 0;
		for (LogInfo log : logs) {
			found += mo.getId().equals(log.getObjectId()) && log.getDoWhat().startsWith("修改对象责任人") ? 1 : 0;
		}
		assertEquals(1, found);
	}

	@Test
	public void usersAllowedToEdit() throws Exception {
		RespUserManager users = (RespUserManager) WebApp.bean("respUserManager");
		RespUserInfo info = new RespUserInfo();
		info.setUserId("admin");
		info.setPermission(1);
		assertEquals(1, users.addInfo(info, "admin"));
		assertEquals(3, users.addInfo(info, "admin"));
		assertEquals("系统管理员", WebApp.query("select USERNAME from TF_TT_RESPONSIBLE_PERMISSION where USERID='admin'").get(0).get("USERNAME"));
		info.setPermission(2);
		assertEquals(1, users.updateInfo(info, "admin"));
		assertEquals(2, users.getByUserId("admin").getPermission());
		assertEquals(1, users.getAll().size());
		assertEquals(1, users.deleteInfo("admin", "admin"));
		assertNull(users.getByUserId("admin"));
	}

	@Test
	public void synchronisationLoadsRowsWrittenElsewhere() throws Exception {
		MoInfo mo = mo("resp.syn", "syn-host", null, "syn-host-dn");
		WebApp.update("insert into TF_TT_ALARM_RESPONSIBLE(ID,MO_ID,RESPONSIBLE1,ISCHILD) values('syn-1',?,'admin',0)", mo.getId());
		assertNull(rm.getResponsibleInfo(mo.getId()));
		SynResponsible syn = new SynResponsible();
		syn.setDaemon(true);
		syn.setDataSource((DataSource) WebApp.bean("dataSource"));
		syn.setResponsibleManager(rm);
		syn.start();
		assertEquals("syn-1", waitFor(mo).getId());
	}

	static ResponsibleInfo waitFor(MoInfo mo) throws Exception {
		for (int i = 0; i < 100 && rm.getResponsibleInfo(mo.getId()) == null; i++) {
			Thread.sleep(100);
		}
		return rm.getResponsibleInfo(mo.getId());
	}

	@Test
	public void personsFollowAMovedObject() throws Exception {
		MoInfo room1 = mo("resp.move.room", "move-room1", null, "move-room1-dn");
		MoInfo room2 = mo("resp.move.room", "move-room2", null, "move-room2-dn");
		MoInfo rack = mo("resp.move.rack", "move-rack", room1, "move-rack-dn");
		rm.save(info(rack.getId(), "admin", null, false));
		String path = rack.getDotPath();
		((ConfigTreeSort) WebApp.bean("configTreeSort")).moveViewTreeNode(path, path.substring(0, path.lastIndexOf('.')),
				room2.getDotPath(), 0);
		assertEquals("admin", waitFor(rack).getResponsible1());
	}
}
