package com.ralsarex.toptea.sysmgr.checker;

import static com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleManagerTest.mo;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.checker.impl.NumberChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.StringChecker;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.WebApp;

public class CheckerManagerTest {
	static CheckerManager checkers;

	@BeforeClass
	public static void start() {
		WebApp.start();
		checkers = (CheckerManager) WebApp.bean("checkerManager");
	}

	static void define(String id, String name, String max) {
		SimpleChecker[] items = { new NumberChecker(1, 0, "1", max, "${name}>${max}"), new StringChecker(2, 60000, "${name}") };
		checkers.defineChecker(new CheckerInfoEntity(id, name, true, "admin", "", new MultiChecker(name, items)));
	}

	static String max(Checker checker) {
		return ((NumberChecker) ((CheckerInfoEntity) checker).getChecker().getSimpleCheckers()[0]).getMax();
	}

	/** An object's own checker hides its type's of the same name; a type's hides its parent type's. */
	@Test
	public void nearestDefinitionWins() {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo linux = new MetadataInfo();
		linux.setType("chk.host.linux");
		linux.setCaption("linux");
		linux.setExtend(cm.findMetadataByType(mo("chk.host", "chk-base", null, "chk-base-dn").getType().getType()));
		cm.createMetadata(linux);
		MoInfo host = mo("chk.host.linux", "chk-linux", null, "chk-linux-dn");
		define("chk.host", "cpu", "95");
		define("chk.host", "mem", "80");
		define("chk.host.linux", "cpu", "90");
		define(host.getId(), "mem", "70");

		Checker[] type = checkers.findTypeEffectiveChecker("chk.host.linux");
		assertEquals(2, type.length);
		assertEquals("90", max(type[0]));
		assertEquals("80", max(type[1]));
		Checker[] effective = checkers.findMoEffectiveChecker(host.getId());
		assertEquals(2, effective.length);
		assertEquals("mem", ((CheckerInfoEntity) effective[0]).getName());
		assertEquals("70", max(effective[0]));
		assertEquals("90", max(effective[1]));
		assertEquals(60000, ((CheckerInfoEntity) effective[1]).getChecker().getSimpleCheckers()[1].getTimeLimit());

		// a clone copies an object's checkers to another, as the object editor does
		MoInfo copy = mo("chk.host.linux", "chk-copy", null, "chk-copy-dn");
		CheckerInfoEntity own = (CheckerInfoEntity) checkers.findMoChecker(host.getId())[0];
		own.setId(copy.getId());
		checkers.defineChecker(own);
		assertEquals("70", max(checkers.findMoChecker(copy.getId())[0]));
		assertEquals(1, checkers.findMoChecker(host.getId()).length);
	}
}
