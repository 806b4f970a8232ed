package com.ralsarex.toptea.sysmgr.cm;

import static com.ralsarex.toptea.sysmgr.cm.ConfigManagerTest.createMo;
import static com.ralsarex.toptea.sysmgr.cm.ConfigManagerTest.defineType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.ralsarex.toptea.sql.TopteaDataSource;
import com.ralsarex.toptea.test.WebApp;

public class ConfigTreeSortTest {

	static String parentPath(MoInfo mo) {
		String path = mo.getDotPath();
		return path.substring(0, path.lastIndexOf('.'));
	}

	/** The status of the last move of the node at that path. */
	static int status(String nodePath) {
		return ((BigDecimal) WebApp.query("select STATUS from TF_TT_MOVENODE_RECORD where NODE_ID=? order by CREATE_TIME desc",
				nodePath).get(0).get("STATUS")).intValue();
	}

	@Test
	public void moveANodeUnderTheDragRules() throws Exception {
		ConfigManager cm = ConfigManagerTest.cm();
		defineType("cmtree.room");
		defineType("cmtree.rack");
		MoInfo room1 = createMo("cmtree.room", "tree-room1", null, "10.5.0.1");
		MoInfo room2 = createMo("cmtree.room", "tree-room2", null, "10.5.0.2");
		MoInfo rack1 = createMo("cmtree.rack", "tree-rack1", room1, "10.5.0.3");
		MoInfo rack2 = createMo("cmtree.rack", "tree-rack2", room2, "10.5.0.4");
		ConfigTreeSort sort = (ConfigTreeSort) WebApp.bean("configTreeSort");

		String rack1Path = rack1.getDotPath();
		sort.moveViewTreeNode(rack1Path, parentPath(rack1), room2.getDotPath(), 0);
		MoInfo moved = cm.findMoById(rack1.getId());
		assertEquals(room2.getId(), moved.getOwner().getId());
		assertTrue(moved.getDotPath(), moved.getDotPath().startsWith(room2.getDotPath() + "."));
		assertEquals(moved.getDotPath(), MoStateTest.column("PATH", rack1.getId()));
		assertEquals(new BigDecimal(0), MoStateTest.column("SORT_INDEX", rack1.getId()));
		assertEquals(new BigDecimal(1), MoStateTest.column("SORT_INDEX", rack2.getId()));
		assertEquals(ConfigTreeSort.STATUS_SUCCESS, status(rack1Path));

		// an enabled rule forbids racks under rooms
		sort.saveDragRule("cmtree.room", "cmtree.rack");
		try {
			sort.moveViewTreeNode(moved.getDotPath(), parentPath(moved), room1.getDotPath(), 0);
			fail();
		} catch (UpdateException e) {
			assertEquals(room2.getId(), cm.findMoById(rack1.getId()).getOwner().getId());
			assertEquals(ConfigTreeSort.STATUS_FAILURE, status(moved.getDotPath()));
		}
	}

	@Test
	public void aTypeNodeDroppedOnOneOfItsTypeGivesItsObjectsFreeIds() throws Exception {
		ConfigManager cm = ConfigManagerTest.cm();
		defineType("cmmerge.room");
		short rack = defineType("cmmerge.rack").getId();
		MoInfo room1 = createMo("cmmerge.room", "merge-room1", null, "10.5.1.1");
		MoInfo room2 = createMo("cmmerge.room", "merge-room2", null, "10.5.1.2");
		MoInfo[] racks = { createMo("cmmerge.rack", "merge-rack1", room1, "10.5.1.3"),
				createMo("cmmerge.rack", "merge-rack2", room1, "10.5.1.4"),
				createMo("cmmerge.rack", "merge-rack3", room2, "10.5.1.5"),
				createMo("cmmerge.rack", "merge-rack4", room2, "10.5.1.6") };
		ConfigTreeSort sort = (ConfigTreeSort) WebApp.bean("configTreeSort");

		sort.moveViewTreeNode(room1.getDotPath() + "." + rack, room1.getDotPath(), room2.getDotPath() + "." + rack, 0);
		Set<String> paths = new HashSet<String>();
		for (MoInfo r : racks) {
			MoInfo moved = cm.findMoById(r.getId());
			assertEquals(room2.getId(), moved.getOwner().getId());
			assertEquals(moved.getDotPath(), MoStateTest.column("PATH", r.getId()));
			assertTrue("two objects at " + moved.getDotPath(), paths.add(moved.getDotPath()));
		}
	}

	/** Connections of the pool still out that were borrowed by the named method. */
	static int borrowedBy(String method) {
		Map map = ((TopteaDataSource) WebApp.bean("dataSource")).getConnectionMap();
		int count = 0;
		synchronized (map) {
			for (Iterator it = map.values().iterator(); it.hasNext();) {
				for (StackTraceElement e : ((Throwable) it.next()).getStackTrace()) {
					if (e.getClassName().equals(ConfigTreeSort.class.getName()) && e.getMethodName().equals(method)) {
						count++;
					}
				}
			}
		}
		return count;
	}

	@Test
	public void dragRuleTogglesAndRemovalsGiveTheirConnectionsBack() throws Exception {
		ConfigManagerTest.cm();
		ConfigTreeSort sort = (ConfigTreeSort) WebApp.bean("configTreeSort");
		sort.saveDragRule("cmleak.room", "cmleak.rack");
		String id = (String) WebApp.query("select ID from TD_TT_DRAG_RULE where OWNER_MO_TYPE=?", "cmleak.room").get(0).get("ID");

		assertEquals(1, sort.updateDragRule(id, "cmleak.room", "cmleak.rack"));
		assertEquals(1, sort.updateDragRule(id, "cmleak.room", "cmleak.rack"));
		assertEquals(0, borrowedBy("updateDragRule"));
		assertEquals(1, sort.removeDragRule(id));
		assertEquals(0, borrowedBy("removeDragRule"));
	}

	@Test
	public void aMoveWhosePathsCannotBeWrittenFailsAndKeepsTheStoredTree() throws Exception {
		ConfigManager cm = ConfigManagerTest.cm();
		defineType("cmfail.room");
		defineType("cmfail.rack");
		MoInfo room1 = createMo("cmfail.room", "fail-room1", null, "10.5.2.1");
		MoInfo room2 = createMo("cmfail.room", "fail-room2", null, "10.5.2.2");
		MoInfo rack = createMo("cmfail.rack", "fail-rack1", room1, "10.5.2.3");
		ConfigTreeSort sort = (ConfigTreeSort) WebApp.bean("configTreeSort");
		String rackPath = rack.getDotPath();

		// another session holds the rack's row, so writing its new path fails
		Connection lock = ((TopteaDataSource) WebApp.bean("dataSource")).getConnection();
		try {
			lock.setAutoCommit(false);
			PreparedStatement ps = lock.prepareStatement("update TF_TT_MO set PATH=PATH where ID=?");
			ps.setString(1, rack.getId());
			ps.executeUpdate();
			sort.moveViewTreeNode(rackPath, parentPath(rack), room2.getDotPath(), 0);
			fail("the move was reported done, stored path " + MoStateTest.column("PATH", rack.getId()));
		} catch (ConfigTreeSort.UpdateDataException e) {
			assertEquals(ConfigTreeSort.STATUS_FAILURE, status(rackPath));
		} finally {
			lock.rollback();
			lock.setAutoCommit(true);
			lock.close();
		}
		MoInfo kept = cm.findMoById(rack.getId());
		assertEquals(room1.getId(), kept.getOwner().getId());
		assertEquals(rackPath, kept.getDotPath());
		assertEquals(rackPath, MoStateTest.column("PATH", rack.getId()));
	}
}
