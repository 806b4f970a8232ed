/*
 * Moves nodes of the configuration tree and keeps the in-memory tree, the TF_TT_MO rows and the
 * alarm paths in step. A move is either a reorder of a managed-object node among its siblings or a
 * re-parenting of a managed-object or metadata node. It also keeps a two-level map of drag rules
 * (owner type, then child type, then DragRule), loaded from TD_TT_DRAG_RULE by init and changed by
 * the save, update and remove methods. moveViewTreeNode is the entry point. It writes a RUNNING
 * row to the move-record table, checks drag rules for cross-parent moves and calls the matching
 * move routine. It then publishes the changed paths and closes the record as SUCCESS or FAILURE.
 * Collaborators come in through setters, and the data source must be set before init runs.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.activemq.MessageCenter;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateManager;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;
import com.ralsarex.toptea.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/******************************************************************
 *
 * 配置中心树变换,包括拖拽排序等
 *
 ******************************************************************/
public class ConfigTreeSort {

	// 移动模式
	private static final int APPEND_TO_TAIL = 0; // 添加到子节点尾部
	/**
	 * Used only by moveMoInDiffParent. APPEND_TO_TAIL gives the moved object a sort index one past
	 * its new siblings' largest. INSERT places it at the drop position and renumbers the whole
	 * sibling list.
	 */
	private static final int INSERT = 1; // 插入

	private Log logger = LogFactory.getLog(ConfigTreeSort.class);

	// 拖拽规则
	private Map rulesMap = new HashMap();

	// 节点排序号比较器
	private static Comparator indexComp = new SortIndexComparator();

	// 属性
	private ConfigManagerImpl configManager;

	private DataSource source;

	private BusinessLogger businessLogger;

	private TopicEventCenter topicEventCenter;

	private MessageCenter messageCenter;

	private MoStateManager moStateManager;

	/**
	 * Status codes for the move-record table. addRecord writes RUNNING when it inserts a row.
	 * updateRecord writes FAILURE or SUCCESS when it closes the row, and also stamps end_time for
	 * those two.
	 */
	public static final int STATUS_RUNNING = 1;

	public static final int STATUS_FAILURE = 8;

	public static final int STATUS_SUCCESS = 9;

	public static final String TBL_MOVENODE_RECORD = "TF_TT_MOVENODE_RECORD";

	/**
	 * 初始化方法
	 */
	public void init() throws Exception {
		// setSource must have been called first, because the rule load opens a connection from the
		// data source.
		loadDragRule();
	}

	// ////////////////////////////////////////////////////////////////////
	// 以下关于拖拽禁止/允许规则的方法
	// ////////////////////////////////////////////////////////////////////
	/**
	 * 加载拖拽规则
	 */
	private synchronized void loadDragRule() throws Exception {
		// Clearing first makes a reload replace the rules rather than merge with them. A later row
		// with the same owner and child type overwrites the earlier one in the inner map.
		rulesMap.clear();
		String sql = "select id, owner_mo_type, child_mo_type, enable from "
				+ "TD_TT_DRAG_RULE order by owner_mo_type,child_mo_type";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				DragRule dr = new DragRule();
				dr.setId(rs.getString(1));
				dr.setOwnerMetaId(rs.getString(2));
				dr.setChildMetaId(rs.getString(3));
				// enable is stored as an integer, and only the value 1 counts as enabled. Zero or
				// any other number yields false.
				dr.setEnable(rs.getInt(4) == 1);

				Map childrenMap = null;
				// Reuses the owner's inner map if one exists. Putting it back into rulesMap
				// matters only for a new owner and is harmless otherwise.
				if (rulesMap.containsKey(dr.getOwnerMetaId())) {
					childrenMap = (Map) rulesMap.get(dr.getOwnerMetaId());
				} else {
					childrenMap = new HashMap();
				}

				childrenMap.put(dr.getChildMetaId(), dr);
				rulesMap.put(dr.getOwnerMetaId(), childrenMap);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Closes the result set, statement and connection whether the load succeeded or threw.
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * 判断当前状态是否允许拖拽
	 * 
	 * @param ownerType
	 *            父节点类型
	 * @param childType
	 *            子节点类型
	 * @return boolean 是否允许拖拽
	 */
	public boolean allowDrag(String ownerType, String childType) {

		// 没有规则，默认所有拖曳操作都是允许的
		if (rulesMap.containsKey(ownerType)) {

			// Two lookups decide the result. A missing owner type or a missing child type under it
			// both allow the drag.
			Map children = (Map) rulesMap.get(ownerType);

			// 判断父子节点的这一组合是否允许?
			if (children.containsKey(childType)) {
				boolean ruleEnabled = ((DragRule) children.get(childType)).isEnable();
				// A rule whose enable flag is true forbids the drag, and a disabled rule allows
				// it. For example, a row (A, B, 1) makes allowDrag("A","B") false. After
				// updateDragRule flips it to 0, the same call returns true.
				return !ruleEnabled;
			} else {
				// 如果也没这个子节点类型的规则,那么也允许拖拽
				return true;
			}
		} else {
			// 没有该父节点类型的规则,那么就是允许拖拽
			return true;
		}
	}

	/**
	 * 获取所有拖拽规则
	 * 
	 * @return
	 */
	public List getDragRules() throws Exception {

		List list = new ArrayList();

		// Holds the rulesMap monitor while copying the owner keys and walking each inner map.
		// save, update and remove synchronize on the same object.
		synchronized (rulesMap) {
			String[] ownerMetaIds = new String[rulesMap.size()];
			rulesMap.keySet().toArray(ownerMetaIds);
			// 按中文名称排序
			Arrays.sort(ownerMetaIds, new ChineseComparator());
			for (int i = 0; i < ownerMetaIds.length; i++) {
				Map children = (Map) rulesMap.get(ownerMetaIds[i]);
	
				Iterator iter2 = children.values().iterator();
				while (iter2.hasNext()) {
					DragRule rule = (DragRule) iter2.next();
					list.add(rule);
				}
			}
		}

		// A new list holding the same DragRule objects that live in the map.
		return list;
	}

	/**
	 * 保存拖拽规则,如果map中已经存在该ownerType、childType的关联,那么不添加
	 * 
	 * @param ownerType
	 *            父节点类型
	 * @param childType
	 *            子节点类型
	 * @return boolean 是否保存了
	 */
	public boolean saveDragRule(String ownerType, String childType) {

		// update becomes true only when no rule exists yet for this owner/child pair. An existing
		// pair is left as it is, whatever its enable flag, and false is returned.
		boolean update = false;
		Map childrenMap = null;

		// 添加到map里面
		synchronized (rulesMap) {

			if (rulesMap.containsKey(ownerType)) {
				childrenMap = (Map) rulesMap.get(ownerType);
				if (!childrenMap.containsKey(childType)) {
					update = true;
				}
			} else {
				// The new inner map is put into rulesMap only after the insert has executed.
				childrenMap = new HashMap();
				update = true;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("ownerType=").append(ownerType)
					.append(", childType=").append(childType).append(",update=")
					.append(update).toString());
		}
		// 数据库中添加记录
		if (update) {
			String sql = "insert into TD_TT_DRAG_RULE"
					+ "(id,owner_mo_type,child_mo_type,enable) values(?,?,?,?)";

			DragRule rule = new DragRule();
			rule.setId(StringUtil.createUUID());
			rule.setOwnerMetaId(ownerType);
			rule.setChildMetaId(childType);
			// New rules are stored enabled. By allowDrag, this makes the owner/child pair
			// forbidden from then on.
			rule.setEnable(true);

			Connection conn = null;
			PreparedStatement ps = null;
			try {
				conn = source.getConnection();
				ps = conn.prepareStatement(sql);
				ps.setString(1, rule.getId());
				ps.setString(2, rule.getOwnerMetaId());
				ps.setString(3, rule.getChildMetaId());
				ps.setInt(4, 1);
				ps.execute();

				// 数据库更新成功后,更新内存中的map
				childrenMap.put(childType, rule);
				// Memory is changed only after ps.execute returns, so an insert that throws leaves
				// the map as it was.
				rulesMap.put(ownerType, childrenMap);
				businessLogger.log("cm", rule.getId(), "添加节点拖拽规则成功,"
						+ "父节点类型=" + rule.getOwnerMetaId() + ",子节点类型="
						+ rule.getChildMetaId());
			} catch (Exception ex) {
				// Errors are logged, not rethrown.
				logger.error(ex);
			} finally {
				BeanUtil.closeResource(ps, conn);
			}
		}

		return update;
	}

	/**
	 * 更新指定的拖拽规则 先要判定ID的一致性
	 * 
	 * @param id
	 *            拖拽规则ID
	 * @param ownerType
	 *            父节点类型
	 * @param childType
	 *            子节点类型
	 * @return int 更新的记录条数
	 */
	public int updateDragRule(String id, String ownerType, String childType) {
		// Flips the enable flag of the rule found by owner and child type, but only when the given
		// id equals that rule's id. Calling it twice restores the original state.
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			synchronized (rulesMap) {

				if (rulesMap.containsKey(ownerType)) {

					Map children = (Map) rulesMap.get(ownerType);

					if (children.containsKey(childType)) {
						DragRule rule = (DragRule) children.get(childType);

						// 判断ID是否一致 -- for Safe
						if (rule.getId().equals(id)) {
							boolean value = !rule.isEnable();
							conn = source.getConnection();
							ps = conn.prepareStatement("update"
									+ " TD_TT_DRAG_RULE set enable=? where id=?");
							ps.setInt(1, value ? 1 : 0);
							ps.setString(2, id);
							// The database is written before the in-memory flag. If executeUpdate
							// throws, the flag in memory keeps its old value.
							int rn = ps.executeUpdate();

							rule.setEnable(value);
							businessLogger.log("cm", id, "修改节点拖拽规则成功");
							// Returns the updated row count, normally 1. The return happens while
							// still holding the rulesMap monitor, and the finally still closes the
							// statement and connection.
							return rn;
						} else {
							logger.error(new StringBuilder("id不一致, ownerType=")
									.append(ownerType).append(", childType=")
									.append(childType).append(",id=").append(id).toString());
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("删除拖拽规则失败", ex);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		// Reached when the owner or child type is unknown, when the ids differ, or after a logged
		// error.
		return 0;
	}

	/**
	 * 删除指定的拖拽规则
	 * 
	 * @param ruleId
	 *            id
	 * @return int 删除的记录条数
	 * @exception UpdateException
	 *                更新错误
	 */
	public int removeDragRule(String ruleId) {

		// Deletes the row by id first, then scans every inner map and drops each in-memory rule
		// carrying that id. An inner map left empty stays in rulesMap, and allowDrag then allows
		// every child under that owner.
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			int result = 0;

			conn = source.getConnection();
			ps = conn.prepareStatement("delete from TD_TT_DRAG_RULE where id=?");
			ps.setString(1, ruleId);
			result = ps.executeUpdate();

			synchronized (rulesMap) {

				Iterator iter = rulesMap.values().iterator();
				while (iter.hasNext()) {
					Map children = (Map) iter.next();
					Iterator iter2 = children.values().iterator();

					while (iter2.hasNext()) {
						DragRule rule = (DragRule) iter2.next();
						if (rule.getId().equals(ruleId)) {
							// Removal goes through the iterator; removing from the map directly
							// while iterating its values would throw
							// ConcurrentModificationException.
							iter2.remove();
						}
					}
				}

				businessLogger.log("cm", ruleId, "删除节点拖拽规则成功");
				// Returns the deleted row count. The in-memory scan runs even when no row was
				// deleted.
				return result;
			}
		} catch (Exception ex) {
			// Unlike the other rule methods, a failure here reaches the caller, wrapped with its
			// cause.
			throw new UpdateException("删除拖拽规则失败", ex);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}

	// 实体类
	public class DragRule {

		// 主键
		private String id;

		// 父节点(Metadata)类型
		private String ownerMetaId;

		// 子节点(Metadata)类型
		private String childMetaId;

		// 是否启用:A:表示不可以拖到自己里面去
		private boolean enable;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getChildMetaId() {
			return childMetaId;
		}

		public void setChildMetaId(String childMetaId) {
			this.childMetaId = childMetaId;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public String getOwnerMetaId() {
			return ownerMetaId;
		}

		public void setOwnerMetaId(String ownerMetaId) {
			this.ownerMetaId = ownerMetaId;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// 以下关于配置树处理的方法
	// ////////////////////////////////////////////////////////////////////
	/**
	 * 移动树节点 参数:对应的是configViewModel的路径对象
	 * 
	 * @param nodePath
	 *            树节点路径:-1-2-6-9
	 * @param oldParent
	 *            旧的父亲节点:-1-2
	 * @param newParent
	 *            新的父亲节点:-1-2-6
	 * @param indexAfterMove
	 *            移动完成后在新父亲节点中的位置
	 * @exception UpdateException
	 *                更新异常
	 */
	public void moveViewTreeNode(String nodePath, String oldParent, String newParent,
			int indexAfterMove) throws Exception {

		// 取得节点
		ConfigViewModel cvm = configManager.getConfigViewModel();
		// The dot-id path string is turned by BeanUtil.getIdbyDotId into the form getNodeByPath
		// takes.
		ConfigTreeNode movedNode = cvm.getNodeByPath(BeanUtil.getIdbyDotId(nodePath));

		ConfigTreeNode oldParentNode = null;
		// The parent string "-1" denotes the root, which is fetched with getRoot instead of a path
		// lookup.
		if (oldParent.equals("-1")) {
			oldParentNode = (ConfigTreeNode) cvm.getRoot();
		} else {
			oldParentNode = cvm.getNodeByPath(BeanUtil.getIdbyDotId(oldParent));
		}

		ConfigTreeNode newParentNode = null;
		if (newParent.equals("-1")) {
			newParentNode = (ConfigTreeNode) cvm.getRoot();
		} else {
			newParentNode = cvm.getNodeByPath(BeanUtil.getIdbyDotId(newParent));
		}

		// 添加记录
		String recordId = null;
		try {
			// The record is written before any tree change, so a failed move still leaves a row.
			// If addRecord failed, recordId is null and the later updateRecord calls match no row.
			recordId = addRecord(movedNode, oldParentNode, newParentNode);

			// 在同一个父亲结点下
			if (oldParent.equals(newParent)) {
				// Equal parent strings mean a pure reorder. This branch checks no drag rule,
				// refreshes no state rule and publishes no event.
				moveMoInSameParent(movedNode, oldParentNode, indexAfterMove);
			} else {

				// 判断是否允许拖拽
				String ownerType = null;
				// When the old parent is a metadata grouping node, the rule's owner type comes
				// from that node's own parent. The check is made against the old parent, not the
				// new one.
				if (oldParentNode.getUserObject() instanceof MetadataInfo) {
					ownerType = ((ConfigTreeNode) oldParentNode.getParent()).getNodeMetaType();
				} else {
					ownerType = oldParentNode.getNodeMetaType();
				}

				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuilder("check drag rule:")
							.append(ownerType).append("<->")
							.append(movedNode.getNodeMetaType()).toString());
				}

				// Example: with an enabled rule (A, B), moving a B-typed node out from under an
				// A-typed owner is rejected here, before the tree changes.
				boolean isValid = allowDrag(ownerType, movedNode.getNodeMetaType());
				if (!isValid) {
					throw new UpdateException(new StringBuilder("违反父子节点类型关联约束:")
							.append(ownerType).append("与")
							.append(movedNode.getNodeMetaType()).toString());
				}

				// 移动Mo对象
				if (movedNode.getUserObject() instanceof MoInfo) {
					// The returned map holds old dot path to new dot path, and "[]" as the value
					// for grouping nodes that were deleted.
					Map<String, String> changedNodeMap = moveMoInDiffParent(movedNode,
							oldParentNode, newParentNode, indexAfterMove);

					// 判断状态规则是否需要刷新(可能从d1/m1的d1下面拖拽了一个m1,
					// 而这个m1里面配有一个状态规则来控制这个状态源,那么需要刷新)
					moStateManager.refreshStateRulePath();

					// 通告所有监听中心
					fireUpdateMoPath(nodePath, oldParent, newParent, changedNodeMap);
				}

				// 移动Metadata对象
				else if (movedNode.getUserObject() instanceof MetadataInfo) {
					Map<String, String> changedNodeMap = moveMetaInDiffParent(movedNode,
							oldParentNode, newParentNode);

					// 判断状态规则是否需要刷新
					moStateManager.refreshStateRulePath();

					// 通告所有监听中心
					fireUpdateMoPath(nodePath, oldParent, newParent, changedNodeMap);
				} else {
					// Only MoInfo and MetadataInfo nodes can move to another parent. Anything else
					// ends in the generic catch, which marks the record FAILURE.
					throw new IllegalArgumentException(new StringBuilder(
							"错误的节点类型：").append(movedNode.getUserObject().getClass())
							.toString());
				}
			}
			// Reached only when no step threw.
			updateRecord(recordId, STATUS_SUCCESS, "完毕");
			businessLogger.log("cm", movedNode.getUserObjectId(), "移动节点成功");
		} catch (UpdateDataException ex) {

			// 全部刷新
			configManager.reflush();
			// UpdateDataException comes from a failed database write or renumbering after the
			// in-memory tree may already have changed. That is why this branch calls
			// configManager.reflush before closing the record. The exception is then rethrown.
			updateRecord(recordId, STATUS_FAILURE, new StringBuilder("失败:")
					.append(ex.getMessage()).toString());
			throw ex;
		} catch (Exception ex) {

			updateRecord(recordId, STATUS_FAILURE, new StringBuilder("失败:")
					.append(ex.getMessage()).toString());
			// Other failures, such as drag-rule violations or "no change needed", close the record
			// and rethrow without calling reflush.
			throw ex;
		}
	}

	/**
	 * 重新计算管理对象的排序号,并选择是否刷新到数据库
	 * 
	 * @param list
	 *            节点列表
	 * @param sortBeforeUpdate
	 *            是否首先排序
	 * @exception SQLException
	 *                SQL异常
	 */
	private void recountMoSortIndex(List list, boolean sortBeforeUpdate)
			throws SQLException {
		// Gives the MoInfo nodes consecutive sort indexes 0, 1, 2… in list order. Other node kinds
		// are skipped and use up no number. A batch row is added only where the index changes; for
		// example, current indexes 0, 2, 5 become 0, 1, 2, with rows for the last two only.
		String sql = "update TF_TT_MO set sort_index=? where id=?";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			if (sortBeforeUpdate) {
				// Every caller in this class passes false and hands over a list whose order is
				// already the one wanted.
				Collections.sort(list, indexComp);
			}

			int sort = 0;
			for (int i = 0; i < list.size(); i++) {
				ConfigTreeNode node = (ConfigTreeNode) list.get(i);
				if (node.getUserObject() instanceof MoInfo) {
					MoInfo mo = (MoInfo) node.getUserObject();
					// 如果等于，则不更新
					if (mo.getSortIndex() != sort) {
						// The in-memory index is set as each batch row is added, before
						// executeBatch runs.
						mo.setSortIndex(sort);
						ps.setInt(1, sort);
						ps.setString(2, mo.getId());
						ps.addBatch();
					}
					sort++;
				}
			}
			ps.executeBatch();
		} finally {
			// Opens and closes its own connection, apart from the connection callers use for path
			// updates.
			BeanUtil.closeResource(ps, conn);
		}
	}

	/**
	 * 递归更新路径到内存(Mo对象)
	 * 
	 * @param treeNode
	 *            被开始更新的树节点
	 * @param childrenSet
	 *            属于该关联树子节点的Metadata对象的id的Set
	 * @param changedMoList
	 *            改变的Mo对象的List
	 * @param changedMap
	 *            改变路径的map
	 */
	private void updateMoPathToMem(ConfigTreeNode treeNode, Set childrenSet,
			List changedMoList, Map<String, String> changedMap) {

		// Walks down from treeNode, adding each MoInfo it visits to changedMoList and recording
		// old-to-new dot paths in changedMap. Each level's children are renumbered after their
		// subtrees are done.
		logger.debug(new StringBuilder("updateMoPathFrom--->").append(BeanUtil.getDotIdbyId(treeNode.getNodePath())).toString());
		// 设置该节点的路径
		if (treeNode.getUserObject() instanceof MoInfo) {
			// treeNode itself is collected, so a moved MO's own row is rewritten even if only its
			// sort index changed.
			changedMoList.add(treeNode.getUserObject());
		}

		List children = null;
		if (treeNode.getChildren() == null) {
			return;
		}
		// Sorts a copy, so the tree's own child order is left as it is.
		children = new ArrayList(treeNode.getChildren());
		logger.debug(new StringBuilder("childsize-->").append(children.size()).toString());
		Collections.sort(children, indexComp);

		// 递归获取子节点的路径，并进行设置
		Iterator iter = children.iterator();
		while (iter.hasNext()) {
			ConfigTreeNode child = (ConfigTreeNode) iter.next();
			// The new child path is the parent path plus one element. For example, parent {1,2}
			// and child id 6 give {1,2,6}.
			short[] parentPath = treeNode.getNodePath();
			short[] newChildPath = new short[parentPath.length + 1];
			short[] oldChildPath = child.getNodePath();
			System.arraycopy(parentPath, 0, newChildPath, 0, parentPath.length);

			if (child.getUserObject() instanceof MoInfo) {
				MoInfo refMo = (MoInfo) child.getUserObject();

				// The set filters only at this level. MO children not in it are skipped entirely,
				// with no path update and no recursion. Recursive calls pass null, so every
				// descendant of a processed child is visited.
				if (childrenSet != null) {
					if (!childrenSet.contains(refMo.getId())) {
						continue;
					}
				}

				// The child already sits under treeNode, so it keeps its own node id unless a
				// sibling holds the same id (children merged from another Metadata node); then it
				// takes a free one. Meta children keep their node id unchanged.
				newChildPath[newChildPath.length - 1] = getAvailableChildNodeId(treeNode, refMo.getId());
				refMo.setPath(newChildPath);
			} else {
				newChildPath[newChildPath.length - 1] = child.getNodeId();
			}

			// 地址改变的放入map
			child.refreshUserObjectData();
			String strOldPath = BeanUtil.getDotIdbyId(oldChildPath);
			String strNewPath = BeanUtil.getDotIdbyId(child.getNodePath());

			// Only real changes are recorded, so listeners do not receive entries that map a path
			// to itself.
			if (!strOldPath.equals(strNewPath)) {
				changedMap.put(strOldPath, strNewPath);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder().append(BeanUtil.getDotIdbyId(oldChildPath))
						.append("->").append(BeanUtil.getDotIdbyId(child.getNodePath())).toString());
			}
			updateMoPathToMem(child, null, changedMoList, changedMap);
		}

		// 对子节点进行排序
		try {
			// Renumbers the whole sorted copy, including children skipped by the set filter. A SQL
			// failure is rethrown as UpdateDataException.
			recountMoSortIndex(children, false);
		} catch (SQLException ex) {
			throw new UpdateDataException(ex);
		}
	}

	/**
	 * 更新MO的路径到数据库中
	 * 
	 * @param moList
	 *            Mo对象的集合
	 * @param conn
	 *            数据库连接
	 */
	private void updateMoPathToDb(List moList, Connection conn) {

		// Uses the caller's connection and leaves it open; only the statement is closed here. A
		// null or empty list does no database work.
		if (moList == null || moList.size() == 0) {
			return;
		}
		logger.debug("更新数据库,记录数" + moList.size());
		String sql = "update TF_TT_MO set path=?, sort_index=? where id=?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < moList.size(); i++) {
				MoInfo tempMo = (MoInfo) moList.get(i);
				// Path and sort index are read from the MoInfo as left by updateMoPathToMem and
				// recountMoSortIndex.
				ps.setString(1, tempMo.getDotPath());
				ps.setInt(2, tempMo.getSortIndex());
				ps.setString(3, tempMo.getId());
				ps.addBatch();
				// The batch is flushed every 100 rows, at i=100, 200 and so on, with a final flush
				// for the rest. Errors are passed on to the caller.
				if (i != 0 && i % 100 == 0) {
					ps.executeBatch();
				}
			}
			ps.executeBatch();
		} catch (Exception ex) {
			throw new UpdateDataException(ex);
		} finally {
			BeanUtil.closeResource(ps);
		}
	}

	/**
	 * 取得某节点最大的子节点的序号Id,用于产生本节点的子孙节点
	 * 
	 * @param parentNode
	 *            父节点
	 * @return short 子节点序号Id
	 */
	private short getMaxChildNodeId(ConfigTreeNode parentNode) {
		// Starts at -1 so that a parent with no children yields -1, and the caller's +1 gives 0.
		// Child ids 0, 3, 1 give 3, so the next node gets 4.
		int max = -1;
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			max = Math.max(max, ((ConfigTreeNode) parentNode.getChildAt(i)).getNodeId());
		}
		return (short) max;
	}

	/**
	 * 取得可用的子节点Id
	 * 
	 * @param parentNode
	 *            父节点
	 * @param moId
	 *            判断是否已经存在,如果存在且没有其他兄弟节点使用其Id,那么:取其相同的值
	 * @return short 子节点序号Id
	 */
	private short getAvailableChildNodeId(ConfigTreeNode parentNode, String moId) {

		// Picks a node id for the MO with id moId under parentNode. It keeps that MO's current
		// node id if no sibling uses it. Otherwise it fills the first gap in the sibling ids or
		// takes one past the largest.
		Vector children = parentNode.getChildren();

		// A parent with no children gives 0.
		if (children == null || children.size() == 0) {
			return 0;
		}

		List<Short> list = new ArrayList<Short>();
		ConfigTreeNode self = null;
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			ConfigTreeNode node = (ConfigTreeNode) parentNode.getChildAt(i);
			// The node whose user object id matches moId is left out of the list of taken ids.
			if (node.getUserObjectId().equals(moId)) {
				self = node;
			} else {
				list.add(node.getNodeId());
			}
		}
		// Example: siblings with ids 0 and 1 and the MO itself at 2 give 2. If a sibling also
		// holds 2, the search continues below.
		if (self != null && !list.contains(self.getNodeId())) {
			return self.getNodeId();
		}

		Collections.sort(list);

		// With at most two other ids, no gap is sought. {0,5} gives 6.
		if (list.size() <= 2) {
			return (short) (list.get(list.size() - 1) + 1);
		}

		// 如果中间有间隙,先填着
		for (int i = 1; i < list.size(); i++) {
			// The first gap wins. {0,1,3,4} gives 2, and {0,1,2} finds no gap and falls through to
			// 3.
			if (list.get(i) - list.get(i - 1) > 1) {
				return (short) (list.get(i - 1) + 1);
			}
		}
		return (short) (list.get(list.size() - 1) + 1);
	}

	/**
	 * 取得某节点最大的子节点的序列号
	 * 
	 * @param parentNode
	 *            父节点
	 * @return int 子节点序列号
	 */
	private int getMaxChildSortIndex(ConfigTreeNode parentNode) {
		// Counts only MO children. With none, the result is -1, so callers adding 1 start at 0.
		int max = -1;
		for (int i = 0; i < parentNode.getChildCount(); i++) {

			ConfigTreeNode child = (ConfigTreeNode) parentNode.getChildAt(i);
			if (child.getUserObject() instanceof MoInfo) {
				max = Math.max(max, ((MoInfo) child.getUserObject()).getSortIndex());
			}
		}
		return max;
	}

	/**
	 * 移动Mo(在同一个父亲节点下)
	 * 
	 * @param movedMo
	 *            被移动的Mo对象
	 * @param parentMeta
	 *            父亲节点
	 * @param indexAfterMove
	 *            移动后的位置
	 */
	private void moveMoInSameParent(ConfigTreeNode movedMo, ConfigTreeNode parentMeta,
			int indexAfterMove) {

		logger.debug("move mo in same parent...");

		// Locks the view model's child list and sorts it in place by the current sort index, so
		// list positions match the on-screen order.
		List children = configManager.getConfigViewModel().getChildren(parentMeta);
		synchronized (children) {
			// 先排序(按当前的排序)
			Collections.sort(children, indexComp);

			/**
			 * 定位到进行改变的List中,重排序号: 从原位置移除,再插入到新位置
			 */
			int indexBeforeMove = children.indexOf(movedMo);
			logger.debug(new StringBuilder("index before=")
					.append(indexBeforeMove).append(", now=")
					.append(indexAfterMove).toString());

			// 向后移动: 移除后目标位置前移一位
			if (indexBeforeMove < indexAfterMove) {
				// The drop index counts positions before removal, so after removal the target is
				// one earlier. [a,b,c,d] with a moved from 0 to 3 becomes [b,c,a,d].
				Object remove = children.remove(indexBeforeMove);
				children.add(indexAfterMove - 1, remove);
			}
			// 向前移动: 直接插入到目标位置
			else {
				Object remove = children.remove(indexBeforeMove);
				// Moving backward or staying put inserts at the index as given. [a,b,c,d] with d
				// moved from 3 to 1 becomes [a,d,b,c].
				children.add(indexAfterMove, remove);
			}
			// 重新计算,更新数据库
			try {
				// Persists the new order. Any failure is wrapped as UpdateDataException, which
				// makes moveViewTreeNode call reflush.
				recountMoSortIndex(children, false);
			} catch (Exception ex) {
				throw new UpdateDataException("排序失败", ex);
			}
		}
	}

	/**
	 * 移动Mo(新的父亲节点和老的不是同一个)
	 * 
	 * @param movedNode
	 *            被移动的Mo对象
	 * @param oldParentNode
	 *            老的父亲节点
	 * @param newParentNode
	 *            新的父亲节点
	 * @param indexAfterMove
	 *            被移动后的位置
	 * @return Map 变化的Mo节点
	 */
	private Map<String, String> moveMoInDiffParent(ConfigTreeNode movedNode,
			ConfigTreeNode oldParentNode, ConfigTreeNode newParentNode, int indexAfterMove) {

		logger.debug("move mo in diff parent...");

		// changedMap collects old-to-new paths. removedMap collects paths of grouping nodes
		// deleted because the move emptied them, each mapped to "[]".
		Map<String, String> changedMap = new HashMap<String, String>();
		Map<String, String> removedMap = new HashMap<String, String>();

		ConfigTreeModel ctm = (ConfigTreeModel) configManager.getConfigTreeModel();
		MoInfo movedMo = (MoInfo) movedNode.getUserObject();
		// The MO's type string is the key for finding a matching metadata group under the new
		// parent.
		String movedMoType = movedMo.getType().getType();
		// The original path is captured before any change. It is the key in changedMap and the
		// path sent to the alarm procedure.
		String movedMoPath = movedMo.getDotPath();

		// The whole move holds the tree model's monitor, which moveMetaInDiffParent also locks.
		synchronized (ctm) {

			ConfigTreeNode parentMetaNode = null;

			// 移动模式: 0-表示在父亲节点下最后一个, 1-表示在父亲节点下插入
			int moveMode = INSERT;

			// 如果新的父节点不是Metadata,那么在其下面找找看有没有Metadata
			if (!(newParentNode.getUserObject() instanceof MetadataInfo)) {

				// 判断是否是重复拖拽
				if (movedMo.getOwner() == null) {
					// Dropping onto the current owner, or onto the root when there is no owner, is
					// rejected before anything changes.
					if (newParentNode.isRoot()) {
						throw new UpdateException("无需变更");
					}
				} else {
					if (movedMo.getOwner().getId().equals(newParentNode.getUserObjectId())) {
						throw new UpdateException("无需变更");
					}
				}

				// Searches the new parent's children for a group of the same type; the first match
				// wins.
				int count = ctm.getChildCount(newParentNode);
				for (int i = 0; i < count; i++) {

					ConfigTreeNode tempMetaNode = (ConfigTreeNode) ctm.getChild(newParentNode, i);
					if (tempMetaNode.getNodeMetaType().equals(movedMoType)) {
						parentMetaNode = tempMetaNode;
						break;
					}
				}
			} else {

				// 这是一个mo和一个Metadata的匹配
				if (!newParentNode.getNodeMetaType().equals(movedMoType)) {
					// A drop directly onto a metadata node needs the same type. The real parent
					// then becomes that node's own parent.
					throw new UpdateException("Metadata类型错误,无法合并");
				}

				// 找到匹配的meta!
				parentMetaNode = newParentNode;
				newParentNode = (ConfigTreeNode) newParentNode.getParent();

				// 插在了Metadata的子节点数的位置----"追加"
				if (indexAfterMove == parentMetaNode.getChildCount()) {
					// A drop index equal to the group's child count means after the last child.
					moveMode = APPEND_TO_TAIL;
				}
			}

			// 如果在新的父节点找到了与被拖拽的mo类型一致的meta
			if (parentMetaNode != null) {

				// 是否删除父节点(空Metadata)
				int siblingsCount = movedNode.getSiblingCount();
				// A sibling count of 1 means the moved MO is the old group's only child, so that
				// group is removed from the model and reported as "[]".
				if (siblingsCount == 1) {
					ConfigTreeNode parentNode = (ConfigTreeNode) movedNode.getParent();
					String removeNodePath = BeanUtil.getDotIdbyId(parentNode.getNodePath());
					ctm.removeNodeFromParent(parentNode);
					removedMap.put(removeNodePath, "[]");
				}

				// 根据模式，排序一下
				if (moveMode == APPEND_TO_TAIL) {

					// 取得父亲节点下的最大sort,并且+1,作为本节点的sort
					int maxSortIndex = getMaxChildSortIndex(parentMetaNode);
					// Example: siblings with sort indexes 0 to 4 put the moved MO at 5.
					movedMo.setSortIndex(maxSortIndex + 1);
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder("append ").append(
								maxSortIndex + 1).toString());
					}
				} else {
					// Sorts a copy of the group's children, inserts the moved node at the drop
					// index and renumbers the lot. [x,y,z] with index 1 gives [x,m,y,z] with
					// indexes 0 to 3.
					List list = new ArrayList();
					if (parentMetaNode.getChildren() != null) {
						list.addAll(parentMetaNode.getChildren());
					}
					Collections.sort(list, indexComp);

					// An index past the end of the list appends instead of throwing.
					if (indexAfterMove > list.size()) {
						moveMode = APPEND_TO_TAIL;
						list.add(movedNode);
					} else {
						list.add(indexAfterMove, movedNode);
					}

					// 重新计算,更新数据库
					try {
						recountMoSortIndex(list, false);
					} catch (Exception sqlex) {
						throw new UpdateDataException("排序失败", sqlex);
					}
				}

				// 注意,这时还没有改变路径(path),仅仅是排序号改变了

				// 变换路径
				int maxChildId = getMaxChildNodeId(parentMetaNode);
				parentMetaNode.add(movedNode);
				
				short[] metaPath = parentMetaNode.getNodePath();
				short[] newPositionPath = new short[metaPath.length + 1];
				System.arraycopy(metaPath, 0, newPositionPath, 0,
						metaPath.length);
				newPositionPath[newPositionPath.length - 1] = (short) (maxChildId + 1);
				// The new path is set on the MoInfo and then pulled into the tree node by
				// refreshUserObjectData.
				movedMo.setPath(newPositionPath);

				movedNode.refreshUserObjectData();

				// The owner becomes the new parent's MoInfo, or null at the root.
				if (newParentNode.isRoot()) {
					movedMo.setOwner(null);
				} else {
					movedMo.setOwner((MoInfo) newParentNode.getUserObject());
				}

			} else {

				// 是否删除父节点(空Metadata)
				int siblingsCount = movedNode.getSiblingCount();
				if (siblingsCount == 1) {
					ConfigTreeNode parentNode = (ConfigTreeNode) movedNode.getParent();
					String removeNodePath = BeanUtil.getDotIdbyId(parentNode.getNodePath());
					ctm.removeNodeFromParent(parentNode);
					removedMap.put(removeNodePath, "[]");
				}

				// No matching group exists, so a new metadata node of the MO's type is created
				// under the new parent. The MO becomes its child with node id 0 and sort index 0.
				ConfigTreeNode meta = new ConfigTreeNode(movedMo.getType());
				newParentNode.add(meta);
				meta.add(movedNode);

				short[] metaPath = meta.getNodePath();
				short[] newPositionPath = new short[metaPath.length + 1];
				System.arraycopy(metaPath, 0, newPositionPath, 0,
						metaPath.length);
				newPositionPath[newPositionPath.length - 1] = 0;
				movedMo.setPath(newPositionPath);
				movedMo.setSortIndex(0);
				movedNode.refreshUserObjectData();
				if (newParentNode.isRoot()) {
					movedMo.setOwner(null);
				} else {
					movedMo.setOwner((MoInfo) newParentNode.getUserObject());
				}
			}

			// 递归更新内存,并且返回需要更改path的mo
			List moList = new ArrayList(128);
			// The moved node's own path change is recorded first. The recursion below then adds
			// the changes for its descendants.
			if (!movedMoPath.equals(movedMo.getDotPath())) {
				changedMap.put(movedMoPath, movedMo.getDotPath());
			}
			updateMoPathToMem(movedNode, null, moList, changedMap);

			// 加入被移除的节点
			changedMap.putAll(removedMap);

			// 更新数据库
			Connection conn = null;
			try {
				// A separate connection is used for the batched path rows and closed in finally.
				conn = source.getConnection();
				updateMoPathToDb(moList, conn);
				moList = null;
			} catch (Exception ex) {
				throw new UpdateDataException("更新数据失败", ex);
			} finally {
				BeanUtil.closeResource(conn);
			}

			// 更新告警
			try {
				conn = source.getConnection();
				// Alarms are updated with the pre-move path, first in mode 0 and then in mode 1,
				// on one connection.
				updateAlarmPath(movedMoPath, 0, conn);
				updateAlarmPath(movedMoPath, 1, conn);
			} catch (Exception ex) {
				throw new UpdateException("更新告警失败", ex);
			} finally {
				BeanUtil.closeResource(conn);
			}
		}
		return changedMap;
	}

	/**
	 * 移动Metadata(新的父亲节点和老的不是同一个)
	 * 
	 * @param movedMeta
	 *            被移动的Metadata对象
	 * @param oldParentNode
	 *            老的父亲节点
	 * @param newParentNode
	 *            新的父亲节点
	 * @return Map 返回发生变化的节点
	 */
	private Map<String, String> moveMetaInDiffParent(ConfigTreeNode movedMeta,
			ConfigTreeNode oldParentNode, ConfigTreeNode newParentNode) {

		logger.debug("move meta in diff parent...");

		Map<String, String> changedMap = new HashMap<String, String>();
		Map<String, String> removedMap = new HashMap<String, String>();

		ConfigTreeModel ctm = (ConfigTreeModel) configManager.getConfigTreeModel();
		String movedNodeType = movedMeta.getNodeMetaType();
		// The group's path before the move, used for changedMap, removedMap and the alarm update.
		String movedNodePath = BeanUtil.getDotIdbyId(movedMeta.getNodePath());

		synchronized (ctm) {

			ConfigTreeNode parentMetaNode = null;

			// 如果新的父节点不是Metadata,那么在其下面找找看有没有Metadata
			if (!(newParentNode.getUserObject() instanceof MetadataInfo)) {
				// Looks under the new parent for a group of the same type; the first match wins.
				int count = ctm.getChildCount(newParentNode);
				for (int i = 0; i < count; i++) {

					ConfigTreeNode tempMetaNode = (ConfigTreeNode) ctm.getChild(newParentNode, i);
					if (tempMetaNode.getNodeMetaType().equals(movedNodeType)) {
						parentMetaNode = tempMetaNode;
						break;
					}
				}
			} else {

				// 这是一个Metadata和一个Metadata的匹配
				if (!newParentNode.getNodeMetaType().equals(movedNodeType)) {
					// A drop directly onto a metadata node needs the same type. The real parent
					// then becomes that node's own parent.
					throw new UpdateException("Metadata类型错误,无法合并");
				}

				// 找到匹配的meta!
				parentMetaNode = newParentNode;
				newParentNode = (ConfigTreeNode) newParentNode.getParent();
			}

			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("parentMetaNode=").append(
						parentMetaNode).append(",newParentNode=").append(
						newParentNode).toString());
			}
			/**
			 * A:如果某一个配置树中存在Metadata对象和mo对象, 如果新的父亲节点中不存在的Metadata对象
			 * B:如果某一个配置树中存在Metadata对象和mo对象, 如果新的父亲节点中已经存在了Metadata对象
			 * 
			 * 情况A,直接将Metadata节点设置为新的父亲的子节点即可,同时考虑应该更新内存中mo的排序号sortIndex; 需要加入
			 * changedMap,需要更新内存与数据库
			 * 
			 * 情况B:将该Metadata对象的mo子节点拷贝到新的Metadata上去,同时更新内存中的mo的排序号和字符串path;
			 * 
			 * 公用:更新内存mo的字符串path
			 */

			Set childrenSet = new HashSet();

			// 情况B
			if (parentMetaNode != null) {

				// 取该Metadata所有的子节点,然后加入到parentMetaNode的子节点
				List childrenList = new ArrayList(movedMeta.getChildren());
				// The moved group's children keep their current order and are placed after the
				// target group's highest sort index. With a target maximum of 3, they get 4, 5 and
				// onward.
				Collections.sort(childrenList, indexComp);

				int maxSortIndex = getMaxChildSortIndex(parentMetaNode) + 1;
				for (int j = 0; j < childrenList.size(); j++) {
					ConfigTreeNode cMoNode = (ConfigTreeNode) childrenList.get(j);
					// The child's node id is not changed here. updateMoPathToMem later calls
					// getAvailableChildNodeId and gives a new id only if a sibling already holds
					// it.
					parentMetaNode.add(cMoNode);
					// Children of a metadata node are cast to MoInfo, so every child must carry
					// one.
					MoInfo cmo = (MoInfo) cMoNode.getUserObject();

					// 修改其数据库中的父亲id
					if (newParentNode.isRoot()) {
						cmo.setOwner(null);
					} else {
						cmo.setOwner((MoInfo) newParentNode.getUserObject());
					}

					// 设置排序号
					cmo.setSortIndex(maxSortIndex++);
					// Only these ids are re-pathed at the top level of the later recursion. The
					// target group's existing children keep their paths.
					childrenSet.add(cmo.getId());
				}

				// 从老的节点中移除,变更map
				oldParentNode.remove(movedMeta);
				removedMap.put(BeanUtil.getDotIdbyId(movedMeta.getNodePath()), "[]");
			}

			// 情况A
			else {

				// 把整个节点移过去给新的父亲
				parentMetaNode = movedMeta;
				// The whole group moves and keeps its node id. Its new path is the new parent's
				// path plus that id, and its children keep their sort indexes.
				newParentNode.add(movedMeta);
				short[] newParentNodePath = newParentNode.getNodePath();
				short[] newPath = new short[newParentNodePath.length + 1];
				System.arraycopy(newParentNodePath, 0, newPath, 0, newParentNodePath.length);
				newPath[newPath.length - 1] = movedMeta.getNodeId();

				// 更改下面的每个mo的数据库值
				for (int i = 0; i < movedMeta.getChildCount(); i++) {
					ConfigTreeNode tempNode = (ConfigTreeNode) movedMeta.getChildAt(i);
					MoInfo cmo = (MoInfo) tempNode.getUserObject();

					// 修改其数据库中的父亲id
					if (newParentNode.isRoot()) {
						cmo.setOwner(null);
					} else {
						cmo.setOwner((MoInfo) newParentNode.getUserObject());
					}

					// Every child of the moved group goes into the set, so all of them are
					// re-pathed.
					childrenSet.add(cmo.getId());
				}

				if (!movedNodePath.equals(BeanUtil.getDotIdbyId(newPath))) {
					changedMap.put(movedNodePath, BeanUtil.getDotIdbyId(newPath));
				}
			}

			// 递归更新内存
			List moList = new ArrayList(128);
			// The recursion starts at the target group in the merge case, or at the moved group
			// itself.
			updateMoPathToMem(parentMetaNode, childrenSet, moList, changedMap);

			// 加入被移除的节点
			changedMap.putAll(removedMap);

			// 更新数据库
			Connection conn = null;
			try {
				conn = source.getConnection();
				updateMoPathToDb(moList, conn);
				moList = null;
			} catch (Exception sqlex) {
				throw new UpdateDataException("更新数据失败", sqlex);
			} finally {
				BeanUtil.closeResource(conn);
			}

			// 更新告警
			try {
				conn = source.getConnection();
				// Alarms are updated for the group's pre-move path in mode 0 and then mode 1.
				updateAlarmPath(movedNodePath, 0, conn);
				updateAlarmPath(movedNodePath, 1, conn);
			} catch (Exception ex) {
				throw new UpdateDataException("更新告警数据失败", ex);
			} finally {
				BeanUtil.closeResource(conn);
			}
		}

		return changedMap;
	}

	/**
	 * 调用存储过程更新告警
	 * 
	 * @param nodePath
	 *            树节点路径
	 * @param updateMode
	 *            更新模式
	 * @param conn
	 *            数据库连接
	 */
	private void updateAlarmPath(String nodePath, int updateMode, Connection conn) {
		// Calls the stored procedure with the path and mode. The INTEGER OUT parameter holds a
		// count that is read only for debug logging. The connection belongs to the caller and is
		// not closed here.
		logger.debug(new StringBuilder("更新告警,path=").append(nodePath).append(",mode=")
				.append(updateMode).toString());
		String sql = "{call P_UPDATE_ALARM_PATH(?,?,?)}";
		CallableStatement cs = null;
		try {
			cs = conn.prepareCall(sql);
			cs.setString(1, nodePath);
			cs.setInt(2, updateMode);
			cs.registerOutParameter(3, Types.INTEGER);
			cs.execute();
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("共计更新了")
						.append(cs.getInt(3)).append("条告警").toString());
			}
		} catch (SQLException sqlex) {
			throw new UpdateException(sqlex);
		} finally {
			BeanUtil.closeResource(cs);
		}
	}

	private String addRecord(ConfigTreeNode movedNode, ConfigTreeNode oldParentNode,
			ConfigTreeNode newParentNode) {
		// The path columns hold naming paths built by configManager, while NODE_ID holds the
		// dot-id path.
		String nodeNamingPath = configManager.getNamingPathByPath(movedNode.getNodePath());
		String oldParentNamingPath = configManager.getNamingPathByPath(oldParentNode.getNodePath());
		String newParentNamingPath = configManager.getNamingPathByPath(newParentNode.getNodePath());
		String nodeId = BeanUtil.getDotIdbyId(movedNode.getNodePath());
		// Node type is 0 for an MO and 1 for metadata, and stays -1 for anything else.
		int nodeType = -1;
		if (movedNode.getUserObject() instanceof MoInfo) {
			nodeType = 0;
		} else if (movedNode.getUserObject() instanceof MetadataInfo) {
			nodeType = 1;
		}

		String uuid = null;
		String sql = "insert into " + TBL_MOVENODE_RECORD + "(ID,"
				+ "NODE_ID,NODE_TYPE,NODE_PATH,OLD_PARENT_PATH,NEW_PARENT_PATH,"
				+ "STATUS,CREATE_TIME,START_TIME,REMARK)" + " values (?,?,?,?,?,?,?,?,?,?)";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			uuid = StringUtil.createUUID();
			ps.setString(1, uuid);
			ps.setString(2, nodeId);
			ps.setInt(3, nodeType);
			ps.setString(4, nodeNamingPath);
			ps.setString(5, oldParentNamingPath);
			ps.setString(6, newParentNamingPath);
			ps.setInt(7, STATUS_RUNNING);
			// Create time and start time come from two separate clock reads at insert time.
			ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			ps.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			ps.setString(10, "添加任务");
			ps.executeUpdate();

			return uuid;
		} catch (SQLException sqlex) {
			logger.error("保存记录失败", sqlex);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		// Reached only after a logged SQL failure. The null result lets the move go on, and the
		// later record updates match no row.
		return null;
	}

	private void updateRecord(String recordId, int status, String remark) {
		logger.debug(new StringBuilder("->update recordId=").append(recordId).append(",status=").append(status).toString());
		String sql = "update " + TBL_MOVENODE_RECORD + " set status=?, remark=? ";
		// end_time is set only for the two final statuses. The placeholder index shifts so that
		// the id binds last: SUCCESS binds status, remark, end_time and id as 1 to 4, and RUNNING
		// binds the id at 3.
		if (status == STATUS_FAILURE || status == STATUS_SUCCESS) {
			sql += ",end_time = ?";
		}
		sql += " where " + "ID=?";
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			int idx = 1;
			ps.setInt(idx++, status);
			ps.setString(idx++, remark);
			if (status == STATUS_FAILURE || status == STATUS_SUCCESS) {
				ps.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			}
			ps.setString(idx++, recordId);
			ps.executeUpdate();
		} catch (SQLException sqlex) {
			// Failures are logged only, so a record-table problem does not abort the move or
			// replace its exception.
			logger.error("更新记录失败", sqlex);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}

	/**
	 * 取得移动记录
	 */
	public List getRecords(int start, int limit) {

		StringBuffer sql = new StringBuffer();
		// ROWNUM paging: the inner query is ordered by START_TIME descending and cut to
		// start+limit rows, and the outer filter keeps rows numbered above start. start=20 with
		// limit=10 returns rows 21 to 30.
		sql.append("SELECT * FROM ( SELECT ROW_.*, ROWNUM ROWNUM_ from (");
		sql.append("select ID,NODE_ID,NODE_TYPE,NODE_PATH,OLD_PARENT_PATH,");
		sql.append("NEW_PARENT_PATH,STATUS,CREATE_TIME,START_TIME,END_TIME,");
		sql.append("REMARK from " + TBL_MOVENODE_RECORD + " order by START_TIME desc");
		sql.append(") ROW_ WHERE ROWNUM<=");
		sql.append(start + limit);
		sql.append(") WHERE ROWNUM_>");
		sql.append(start);

		if (logger.isDebugEnabled()) {
			logger.debug(sql.toString());
		}

		List result = new ArrayList();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = source.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				MoveNodeRecord record = new MoveNodeRecord();
				record.setId(rs.getString(1));
				record.setNodeId(rs.getString(2));
				record.setNodeType(rs.getInt(3));
				record.setNodePath(rs.getString(4));
				record.setOldParentPath(rs.getString(5));
				record.setNewParentPath(rs.getString(6));
				record.setStatus(rs.getInt(7));
				record.setCreateTime(rs.getTimestamp(8));
				record.setStartTime(rs.getTimestamp(9));
				record.setEndTime(rs.getTimestamp(10));
				record.setRemark(rs.getString(11));
				result.add(record);
			}
		} catch (SQLException sqlex) {
			// On error, returns the rows read so far, possibly none.
			logger.error("读取记录失败", sqlex);
		} finally {
			BeanUtil.closeResource(rs, stmt, conn);
		}
		return result;
	}

	/**
	 * 取得指定表的记录条数
	 */
	public int getTableCount(String table) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = source.getConnection();
			// The count query is built only for a name that the metadata lookup finds as an
			// existing table. Otherwise the result is 0, which also comes back on errors.
			if (!isExistingTable(conn, table)) {
				logger.error(new StringBuilder("表不存在:").append(table).toString());
				return 0;
			}
			String sql = new StringBuilder().append("select count(rownum) from ").append(table).toString();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException sqlex) {
			logger.error("读取记录失败", sqlex);
		} finally {
			BeanUtil.closeResource(rs, stmt, conn);
		}
		return 0;
	}

	/**
	 * 判断表名(可带模式名)是否为数据库中已存在的表或视图
	 */
	private boolean isExistingTable(Connection conn, String table) throws SQLException {
		if (table == null || table.length() == 0) {
			return false;
		}
		String schema = null;
		String name = table;
		// Splits at the first dot: "S.T" gives schema S and name T, and a name without a dot has
		// no schema filter.
		int dot = table.indexOf('.');
		if (dot >= 0) {
			schema = table.substring(0, dot);
			name = table.substring(dot + 1);
		}
		DatabaseMetaData md = conn.getMetaData();
		String schemaPattern = schema;
		String namePattern = name;
		// Folds the case to how the database stores identifiers, so "tf_x" is searched as "TF_X"
		// where identifiers are stored in upper case.
		if (md.storesUpperCaseIdentifiers()) {
			schemaPattern = schema == null ? null : schema.toUpperCase();
			namePattern = name.toUpperCase();
		} else if (md.storesLowerCaseIdentifiers()) {
			schemaPattern = schema == null ? null : schema.toLowerCase();
			namePattern = name.toLowerCase();
		}
		ResultSet rs = null;
		try {
			// getTables treats '_' and '%' as pattern wildcards. Each returned row is therefore
			// re-checked by an exact case-insensitive compare of name and, when given, schema.
			rs = md.getTables(null, schemaPattern, namePattern, null);
			while (rs.next()) {
				if (name.equalsIgnoreCase(rs.getString("TABLE_NAME"))
						&& (schema == null || schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM")))) {
					return true;
				}
			}
		} finally {
			BeanUtil.closeResource(rs);
		}
		return false;
	}

	/**
	 * 发布Mo树节点变化的消息
	 * 
	 * @param movedNodePath
	 *            树节点路径点id
	 * @param oldParentPath
	 *            老的父节点路径
	 * @param newParentPath
	 *            新的父节点路径
	 * @param changedNodes
	 *            节点移动会影响变化的节点路径map
	 */
	private void fireUpdateMoPath(String movedNodePath, String oldParentPath,
			String newParentPath, Map changedNodes) {
		// In-process listeners on topic "cm" get the raw changed-path map, where removed grouping
		// nodes map to "[]".
		Map map = new HashMap();
		map.put("type", "updateTreeNodePath");
		map.put("movedNode", movedNodePath);
		map.put("oldParent", oldParentPath);
		map.put("newParent", newParentPath);
		map.put("changedNodeList", changedNodes);
		topicEventCenter.publishEvent("cm", new MapEvent(this, map));

		if (logger.isDebugEnabled() && changedNodes != null) {
			logger.debug(changedNodes);
		}

		// The message center is optional, and without it only the in-process event is sent.
		if (messageCenter != null) {
			HashMap mesMap = new HashMap(8);
			
			mesMap.put("MSG_ACT_ID", "CM_U_TREENODE");
			mesMap.put("pathBeforeMove", movedNodePath);
			// pathAfterMove is added only when the changed map has an entry keyed by the moved
			// path string.
			if (changedNodes.containsKey(movedNodePath)) {
				mesMap.put("pathAfterMove", changedNodes.get(movedNodePath));
			}
			mesMap.put("oldParentPath", oldParentPath);
			mesMap.put("newParentPath", newParentPath);
			mesMap.put("TIME", System.currentTimeMillis());

			messageCenter.publishMessage("CM", mesMap);
		}
	}

	/**
	 * 更新数据异常类
	 */
	public class UpdateDataException extends RuntimeException {

		private static final long serialVersionUID = 2957537150835689013L;

		/**
		 * Unchecked, so the tree routines can throw it without throws clauses. moveViewTreeNode
		 * calls reflush only for this type.
		 */
		public UpdateDataException() {

		}

		public UpdateDataException(String message) {
			super(message);
		}

		public UpdateDataException(String message, Throwable cause) {
			super(message, cause);
		}

		public UpdateDataException(Throwable cause) {
			super(cause);
		}

	}

	// setter
	public void setSource(DataSource source) {
		// Needed before init, since the rule load and every database method draw their connections
		// from here.
		this.source = source;
	}

	public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
		this.topicEventCenter = topicEventCenter;
	}

	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}

	public void setConfigManager(ConfigManagerImpl configManager) {
		this.configManager = configManager;
	}

	public void setMoStateManager(MoStateManager moStateManager) {
		this.moStateManager = moStateManager;
	}

	/**
	 * 设置MessageCenter
	 * 
	 * @param messageCenter
	 *            MessageCenter对象
	 */
	public void setMessageCenter(MessageCenter messageCenter) {
		// May be left unset, in which case fireUpdateMoPath skips the broker message.
		this.messageCenter = messageCenter;
	}

}
