package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;

public class ConfigManagerImpl implements ConfigManager {
	private DataSource source;
	// 元数据类型到该类型的管理对象实例列表的映射
	private Map meta2Moes = Collections.synchronizedMap(new HashMap());
	private ConfigTreeModel ctm = null;

	/**
	 * Builds a change report for statistics, matched by name. Inherited (extend) items are ignored
	 * on both sides. The map is used as scratch space: old items go in, matched names come out,
	 * and whatever remains is reported as deleted. Pass an empty map, or its existing entries will
	 * also be reported as deletions. If old items share a name, the last one wins. If new items
	 * share a name, the second one is reported as added.
	 */
	private void checkerStatMetaChange(StringBuffer sb, List olds, List news, Map map) {
		// Holds the list's monitor while iterating, so code that locks the same list cannot change
		// it mid-loop.
		synchronized (olds) {
			Iterator iter = olds.iterator();
			while (iter.hasNext()) {
				StatisticMetadata item = (StatisticMetadata) iter.next();
				if (item.isExtend()) {
					continue;
				}
				map.put(item.getName(), item);
			}
		}
		Iterator iter = news.iterator();
		while (iter.hasNext()) {
			StatisticMetadata item = (StatisticMetadata) iter.next();
			if (item.isExtend()) {
				continue;
			}
			StatisticMetadata old = (StatisticMetadata) map.remove(item.getName());
			if (old == null) {
				sb.append("\n增加统计:").append(item.getName());
				continue;
			}
			checkerOneStatMetaChange(sb, item, old);
		}

		synchronized (map) {
			iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object item = iter.next();
				sb.append("\n删除统计").append(item);
			}
		}
	}

	private void checkerOneStatMetaChange(StringBuffer sb, StatisticMetadata item, StatisticMetadata old) {
		if (!StringUtil.equals(item.getCaption(), old.getCaption())) {
			sb.append("\n修改统计").append(item.getName()).append("的名称:").append(old.getCaption()).append(" --> ").append(
					item.getCaption());
		}

		if (item.isStore() != old.isStore()) {
			sb.append("\n修改统计").append(item.getName()).append("是否保存:").append(old.isStore()).append(" --> ").append(
					item.isStore());
		}

		if (!StringUtil.equals(item.getDescription(), old.getDescription())) {
			sb.append("\n修改统计").append(item.getName()).append("的描述:").append(old.getDescription()).append(" --> ").append(
					item.getDescription());
		}

		if (old.getMode() != item.getMode()) {
			sb.append("\n修改统计").append(item.getName()).append("的保存模式:").append(old.getMode()).append(" --> ").append(
					item.getMode());
		}

		if (!StringUtil.equals(item.getMethod(), old.getMethod())) {
			sb.append("\n修改统计").append(item.getName()).append("的方法:").append(old.getMethod()).append(" --> ").append(
					item.getMethod());
		}

		if (!StringUtil.equals(item.getPerformanceName(), old.getPerformanceName())) {
			sb.append("\n修改统计").append(item.getName()).append("的字段:").append(old.getPerformanceName()).append(
					" --> ").append(item.getPerformanceName());
		}
	}

	/**
	 * Same name-matching scheme as checkerStatMetaChange, applied to performances.
	 */
	private void checkerPerfMetaChange(StringBuffer sb, List olds, List news, Map map) {
		synchronized (olds) {
			Iterator iter = olds.iterator();
			while (iter.hasNext()) {
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				if (item.isExtend()) {
					continue;
				}
				map.put(item.getName(), item);
			}
		}
		Iterator iter = news.iterator();
		while (iter.hasNext()) {
			PerformanceMetadata item = (PerformanceMetadata) iter.next();
			if (item.isExtend()) {
				continue;
			}
			PerformanceMetadata old = (PerformanceMetadata) map.remove(item.getName());
			if (old == null) {
				sb.append("\n增加性能:").append(item.getName());
				continue;
			}
			checkerOnePerfMetaChange(sb, item, old);
		}

		synchronized (map) {
			iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object item = iter.next();
				sb.append("\n删除性能").append(item);
			}
		}
	}

	private void checkerOnePerfMetaChange(StringBuffer sb, PerformanceMetadata item, PerformanceMetadata old) {
		if (!StringUtil.equals(item.getCaption(), old.getCaption())) {
			sb.append("\n修改性能").append(item.getName()).append("的名称:").append(old.getCaption()).append(" --> ").append(
					item.getCaption());
		}
		if (item.isStore() != old.isStore()) {
			sb.append("\n修改性能").append(item.getName()).append("是否保存:").append(old.isStore()).append(" --> ").append(
					item.isStore());
		}
		if (item.getStoreType() != old.getStoreType()) {
			sb.append("\n修改性能").append(item.getName()).append("的类型:").append(old.getStoreType()).append(" --> ").append(
					item.getStoreType());
		} else {
			// Detailed checks apply only when the store type is unchanged and is 1 or 3. Precision
			// and unit are compared for both types; decimal digits and the trailing-zero flag only
			// for type 1.
			if (old.getStoreType() == 1 || old.getStoreType() == 3) {
				// Store mode is compared only when both versions are stored.
				if (old.isStore() && item.isStore()) {
					if (item.getStoreMode() != old.getStoreMode()) {
						sb.append("\n修改性能").append(item.getName()).append("的保存模式:").append(old.getStoreMode()).append(
								" --> ").append(item.getStoreMode());
					}
				}
				if (item.getPrecision() != old.getPrecision()) {
					sb.append("\n修改性能").append(item.getName()).append("的精度:").append(old.getPrecision()).append(" --> ").append(
							item.getPrecision());
				}

				if (old.getStoreType() == 1) {
					if (item.getDecimalDigits() != old.getDecimalDigits()) {
						sb.append("\n修改性能").append(item.getName()).append("小数位数:").append(old.getDecimalDigits()).append(
								" --> ").append(item.getDecimalDigits());
					}
					if (item.isLastZero() != old.isLastZero()) {
						sb.append("\n修改性能").append(item.getName()).append("小数末位允许为零:").append(
								old.isLastZero() ? "是 --> 否" : "否 --> 是");
					}
				}
				if (!StringUtil.equals(item.getUnit(), old.getUnit())) {
					sb.append("\n修改性能").append(item.getName()).append("的单位:").append(old.getUnit()).append(" --> ").append(
							item.getUnit());
				}
			}
		}
		if (item.isStatistic() != old.isStatistic()) {
			sb.append("\n修改性能").append(item.getName()).append("是否统计:").append(old.isStatistic()).append(" --> ").append(
					item.isStatistic());
		}
		if (item.getGatherMode() != old.getGatherMode()) {
			sb.append("\n修改性能").append(item.getName()).append("的汇总模式").append(old.getGatherMode()).append(
					" --> ").append(item.getGatherMode());
		}
		// The new item takes over the old item's field name, so the insert in updateMetadataToDB
		// writes the existing field name back for a performance that only changed. This is a side
		// effect of the comparison, so it has to run before the metadata is saved.
		item.setFieldName(old.getFieldName());
	}

	/**
	 * Same name-matching scheme as checkerStatMetaChange, applied to attributes.
	 */
	private void checkerAttrMetaChange(StringBuffer sb, List olds, List news, Map map) {
		synchronized (olds) {
			Iterator iter = olds.iterator();
			while (iter.hasNext()) {
				AttributeMetadata item = (AttributeMetadata) iter.next();
				if (item.isExtend()) {
					continue;
				}
				map.put(item.getName(), item);
			}
		}
		Iterator iter = news.iterator();
		while (iter.hasNext()) {
			AttributeMetadata item = (AttributeMetadata) iter.next();
			if (item.isExtend()) {
				continue;
			}
			AttributeMetadata old = (AttributeMetadata) map.remove(item.getName());
			if (old == null) {
				sb.append("\n增加属性:").append(item.getName());
				continue;
			}

			checkerOneAttrMetaChange(sb, item, old);
		}
		synchronized (map) {
			iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object item = iter.next();
				sb.append("\n删除属性").append(item);
			}
		}
	}

	private void checkerOneAttrMetaChange(StringBuffer sb, AttributeMetadata item, AttributeMetadata old) {
		if (!StringUtil.equals(item.getCaption(), old.getCaption())) {
			sb.append("\n修改属性").append(item.getName()).append("的标签:").append(old.getCaption()).append(" --> ").append(
					item.getCaption());
		}
		if (!StringUtil.equals(item.getDefaultValue(), old.getDefaultValue())) {
			sb.append("\n修改属性").append(item.getName()).append("的默认值:").append(old.getDefaultValue()).append(" --> ").append(
					item.getDefaultValue());
		}
		if (item.getType() != old.getType()) {
			sb.append("\n修改属性").append(item.getName()).append("的类型:").append(old.getType()).append(" --> ").append(
					item.getType());
		}
		if (!StringUtil.equals(item.getClassInfo(), old.getClassInfo())) {
			sb.append("\n修改属性").append(item.getName()).append("的校验方法:").append(old.getClassInfo()).append(" --> ").append(
					item.getClassInfo());
		}
		if (item.isPasswd() != old.isPasswd()) {
			sb.append("\n修改属性").append(item.getName()).append("是否为密码域:").append(old.isPasswd()).append(" --> ").append(
					item.isPasswd());
		}
		if (item.isHide() != old.isHide()) {
			sb.append("\n修改属性").append(item.getName()).append("是否隐藏:").append(old.isHide()).append(" --> ").append(
					item.isHide());
		}
		if (item.isNullAble() != old.isNullAble()) {
			sb.append("\n修改属性").append(item.getName()).append("是否允许为空:").append(old.isNullAble()).append(" --> ").append(
					item.isNullAble());
		}
		if (!StringUtil.equals(item.getClassInfo(), old.getClassInfo())) {
			sb.append("\n修改属性").append(item.getName()).append("的附加信息:").append(old.getClassInfo()).append(" --> ").append(
					item.getClassInfo());
		}
	}

	/**
	 * Saves the whole metadata of one type. The main row is updated, then each child table is
	 * rewritten by deleting all rows of the type and inserting the current list. ORDER_NO is the
	 * position within each list, starting at 0.
	 */
	private void updateMetadataToDB(MetadataInfo newMeta) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con
					.prepareStatement("update td_tt_metadata set CAPTION=?,EXTEND=?,PERIOD=?,MAXTIME=?,FINALEXTEND=?,PERFORMANCE_KEY=?,snap_store=?,description=?,statistic=? WHERE type=?");
			ps.setString(1, newMeta.getCaption());
			// A type with no parent is stored with an empty string, not NULL.
			ps.setString(2, newMeta.getExtend() == null ? "" : newMeta.getExtend().getType());
			ps.setInt(3, newMeta.getStorePeriod());
			ps.setInt(4, newMeta.getMaxStoreTime());
			ps.setBoolean(5, newMeta.isFinalExtend());
			ps.setString(6, newMeta.getPrimaryKey());
			ps.setBoolean(7, newMeta.isSnapStore());
			ps.setString(8, newMeta.getDescription());
			ps.setInt(9, newMeta.getStatistic());
			ps.setString(10, newMeta.getType());
			ps.executeUpdate();
			ps.close();

			// 属性的处理
			ps = con.prepareStatement("delete td_tt_attribute_metadata where type = ?");
			ps.setString(1, newMeta.getType());
			ps.executeUpdate();
			ps.close();

			ps = con
					.prepareStatement("insert into td_tt_attribute_metadata(TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,ORDER_NO,default_value,nullable) values(?,?,?,?,?,?,?,?,?,?)");
			int index = 0;
			Iterator iter = newMeta.getAttributes().iterator();
			while (iter.hasNext()) {
				AttributeMetadata item = (AttributeMetadata) iter.next();
				// Inherited attributes are not stored for this type. Because index only advances
				// for stored ones, ORDER_NO stays contiguous, e.g. own, inherited, own gives 0, 1.
				if (item.isExtend()) {
					continue;
				}
				ps.setString(1, newMeta.getType());
				ps.setString(2, item.getName());
				ps.setString(3, item.getCaption());
				ps.setString(4, item.getClassInfo());
				ps.setBoolean(5, item.isHide());
				ps.setBoolean(6, item.isPasswd());
				ps.setByte(7, item.getType());
				ps.setInt(8, index);
				ps.setString(9, item.getDefaultValue() != null ? item.getDefaultValue() : "");
				ps.setBoolean(10, item.isNullAble());
				ps.addBatch();
				index++;
			}
			ps.executeBatch();
			ps.close();

			// 性能的处理
			ps = con.prepareStatement("delete td_tt_performance_metadata where type=?");
			ps.setString(1, newMeta.getType());
			ps.executeUpdate();
			ps.close();

			ps = con
					.prepareStatement("insert into td_tt_performance_metadata(TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,ORDER_NO,FIELDNAME,EXTEND,precision,unit,statistic,gather,decimalDigits,lastZero) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			index = 0;
			iter = newMeta.getPerformances().iterator();
			while (iter.hasNext()) {
				// Unlike attributes, performances, statistics and methods are all stored, with
				// their extend flag kept in a column.
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				ps.setString(1, newMeta.getType());
				ps.setString(2, item.getName());
				ps.setString(3, item.getCaption());
				ps.setBoolean(4, item.isStore());
				ps.setByte(5, item.getStoreType());
				ps.setByte(6, item.getStoreMode());
				ps.setBoolean(7, item.isCalculate());
				// A calculated performance must have a method, or getMethod().getName() fails.
				// Non-calculated ones store an empty string.
				ps.setString(8, item.isCalculate() ? item.getMethod().getName() : "");
				ps.setInt(9, index);
				ps.setString(10, item.getFieldName());
				ps.setBoolean(11, item.isExtend());
				ps.setInt(12, item.getPrecision());
				ps.setString(13, item.getUnit());
				ps.setBoolean(14, item.isStatistic());
				ps.setInt(15, item.getGatherMode());
				ps.setInt(16, item.getDecimalDigits());
				ps.setBoolean(17, item.isLastZero());
				ps.addBatch();
				index++;
			}
			ps.executeBatch();
			ps.close();

			// 统计的处理
			ps = con.prepareStatement("delete td_tt_statistic_metadata where type=?");
			ps.setString(1, newMeta.getType());
			ps.executeUpdate();
			ps.close();

			ps = con
					.prepareStatement("insert into td_tt_statistic_metadata(type,name,caption,description,performanceName,modes,method,fieldname,order_no,extend) values(?,?,?,?,?,?,?,?,?,?)");
			index = 0;
			iter = newMeta.getStatisticPerformances().iterator();
			while (iter.hasNext()) {
				StatisticMetadata item = (StatisticMetadata) iter.next();
				ps.setString(1, newMeta.getType());
				ps.setString(2, item.getName());
				ps.setString(3, item.getCaption());
				ps.setString(4, item.getDescription());
				ps.setString(5, item.getPerformanceName());
				ps.setInt(6, item.getMode());
				ps.setString(7, item.getMethod());
				ps.setString(8, item.getFieldName());
				ps.setInt(9, index);
				ps.setBoolean(10, item.isExtend());
				ps.addBatch();
				index++;
			}
			ps.executeBatch();
			ps.close();

			// 方法的处理
			ps = con.prepareStatement("delete td_tt_method_metadata where type=?");
			ps.setString(1, newMeta.getType());
			ps.executeUpdate();
			ps.close();

			ps = con
					.prepareStatement("insert into td_tt_method_metadata(type,name,caption,script,parameters,parallel,extend,order_no) values(?,?,?,?,?,?,?,?)");
			index = 0;
			iter = newMeta.getMethods().iterator();
			while (iter.hasNext()) {
				MethodMetadata item = (MethodMetadata) iter.next();
				ps.setString(1, newMeta.getType());
				ps.setString(2, item.getName());
				ps.setString(3, item.getCaption());
				ps.setString(4, item.getScript());
				ps.setString(5, item.getParametersStr());
				ps.setBoolean(6, item.isParallel());
				ps.setBoolean(7, item.isExtend());
				ps.setInt(8, index);
				ps.addBatch();
				index++;
			}
			ps.executeBatch();
		} finally {
			// Closes the last statement and the connection even if any step throws. The earlier
			// statements are already closed.
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Pushes the changed metadata into every managed object of this type and into the user object
	 * of each object's parent tree node. Does nothing if no objects of this type are registered.
	 */
	private void updateNodeFromConfigTree(MetadataInfo meta) {
		List list = (List) meta2Moes.get(meta.getType());
		if (list == null) {
			return;
		}
		// Locks the per-type list; the synchronized outer map guards only single map calls, not
		// iteration over a value list.
		synchronized (list) {
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				MoInfo item = (MoInfo) iter.next();
				item.setType(meta);
				ConfigTreeNode node = ctm.getNodeByPath(item.getPath());
				((ConfigTreeNode) node.getParent()).setUserObject(meta);
			}
		}
	}

	/**
	 * Re-applies the changed metadata depth-first down the inheritance tree. Each child is saved
	 * and announced before its own children, so grandchildren inherit from the already updated
	 * child.
	 */
	private void updateChildrenFromMetaTree(ConfigTreeNode node) throws CloneNotSupportedException, SQLException {
		for (int i = 0; i < node.getChildCount(); i++) {
			ConfigTreeNode child = (ConfigTreeNode) node.getChildAt(i);
			MetadataInfo meta = (MetadataInfo) child.getUserObject();
			// The child is re-pointed at the parent's current metadata object before its inherited
			// items are rebuilt.
			meta.setExtend((MetadataInfo) node.getUserObject());
			// Inherited attributes and methods are dropped first, so extendRelation works from the
			// child's own items only.
			removeExtend(meta);
			extendRelation(meta);
			String primaryKey = meta.getExtend().getPrimaryKey();
			// A non-empty parent key overrides the child's. A null or empty parent key leaves the
			// child's key as it was.
			if (primaryKey != null && !primaryKey.equals("")) {
				meta.setPrimaryKey(primaryKey);
			}
			updateMetadataToDB(meta);
			fireUpdateMetadata(null, meta);
			updateChildrenFromMetaTree(child);
		}
	}

	/**
	 * Removes inherited attributes and methods from the metadata's own lists in place.
	 * Performances and statistics are left untouched.
	 */
	private void removeExtend(MetadataInfo meta) {
		List list = meta.getAttributes();
		synchronized (list) {
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				AttributeMetadata item = (AttributeMetadata) iter.next();
				if (item.isExtend()) {
					iter.remove();
				}
			}
		}
		list = meta.getMethods();
		synchronized (list) {
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				MethodMetadata item = (MethodMetadata) iter.next();
				if (item.isExtend()) {
					iter.remove();
				}
			}
		}
	}
}
