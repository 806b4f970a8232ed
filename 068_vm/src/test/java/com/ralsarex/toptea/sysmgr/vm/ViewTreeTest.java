package com.ralsarex.toptea.sysmgr.vm;

import static org.junit.Assert.*;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.WebApp;

import org.junit.Test;

public class ViewTreeTest {
	private static String rows(String userId) {
		return WebApp.query("select NAME, PATH from TF_TT_CUSTOM_NODE where USERID = ? order by NAME", userId).toString();
	}

	/** 自定义节点入库，并合入该用户的视图树：文件夹、指向配置节点的节点、挂在配置节点下的节点 */
	@Test
	public void customNodesInAUsersTree() throws Exception {
		WebApp.start();
		ViewTreeManager vm = (ViewTreeManager) WebApp.bean("viewManager");
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType("vmtest.host");
		meta.setCaption("主机");
		MoInfo mo = new MoInfo(cm.createMetadata(meta), "vm-host", null);
		mo.setDn("vm-host-dn");
		mo = cm.createMo(mo);
		ConfigTreeNode moNode = cm.getConfigViewModel().getNodeByPath(mo.getPath());

		NodeInfo folder = new NodeInfo(null, null, "vmuser", "我的主机", null);
		assertTrue(vm.addNode(folder));
		assertNotNull(folder.getId());
		assertTrue(vm.addNode(new NodeInfo(null, folder.getId(), "vmuser", "主机", mo.getDotPath())));
		NodeInfo gone = new NodeInfo(null, mo.getDotPath(), "vmuser", "已删", "999.999");
		assertTrue(vm.addNode(gone));
		assertEquals("[{NAME=主机, PATH=" + mo.getDotPath() + "}, {NAME=已删, PATH=999.999}, {NAME=我的主机, PATH=null}]",
				rows("vmuser"));

		ViewTreeModel tree = vm.getModel("vmuser");
		Object root = tree.getRoot();
		assertEquals(1, tree.getChildCount(root));
		NodeInfo shown = (NodeInfo) tree.getChild(root, 0);
		assertEquals("我的主机", shown.getName());
		assertFalse(tree.isLeaf(shown));
		assertEquals(1, tree.getChildCount(shown));
		assertSame(moNode, tree.getChild(shown, 0));
		assertEquals(0, tree.getIndexOfChild(shown, moNode));
		// 路径已不存在的节点挂在对象节点的系统子节点之后
		assertFalse(tree.isLeaf(moNode));
		assertEquals(1, tree.getChildCount(moNode));
		assertSame(NodeInfo.DELETE_NODE, tree.getChild(moNode, 0));
		assertTrue(tree.isLeaf(NodeInfo.DELETE_NODE));
		assertSame(tree, vm.getModel("vmuser"));

		assertTrue(vm.removeNode(gone.getId()));
		assertFalse(vm.removeNode(gone.getId()));
		assertEquals(2, WebApp.query("select ID from TF_TT_CUSTOM_NODE where USERID = 'vmuser'").size());
		ViewTreeModel rebuilt = vm.getModel("vmuser");
		assertNotSame(tree, rebuilt);
		assertTrue(rebuilt.isLeaf(moNode));

		// root 用户看到整棵配置树
		ViewTreeModel all = vm.getModel("root");
		assertSame(cm.getConfigViewModel().getRoot(), all.getChild(all.getRoot(), 0));

		// 挂在另一对象节点下的节点，其索引排在该对象的系统子节点之后
		MoInfo disk = new MoInfo(mo.getType(), "vm-disk", null);
		disk.setDn("vm-disk-dn");
		disk = cm.createMo(disk);
		ConfigTreeNode diskNode = cm.getConfigViewModel().getNodeByPath(disk.getPath());
		assertTrue(vm.addNode(new NodeInfo(null, disk.getDotPath(), "vmuser", "链接", mo.getDotPath())));
		ViewTreeModel linked = vm.getModel("vmuser");
		assertSame(moNode, linked.getChild(diskNode, 0));
		assertEquals(0, linked.getIndexOfChild(diskNode, moNode));
	}
}
