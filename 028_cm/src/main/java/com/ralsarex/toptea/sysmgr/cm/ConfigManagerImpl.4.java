package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Category;

public class ConfigManagerImpl implements ConfigManager {

	/**
	 * 数据库数据源
	 */
	private DataSource source;
	/**
	 * 日志器
	 */
	private Category logger = Category.getInstance(ConfigManager.class);
	/**
	 * 业务日志器
	 */
	private com.ralsarex.toptea.auc.BusinessLogger businessLogger;
	/**
	 * 全部对象类型
	 */
	private Map allMeta = Collections.synchronizedMap(new HashMap());
	/**
	 * 全部对象模型树节点
	 */
	private Map allMetaNode = new HashMap();
	/**
	 * 全部对象
	 */
	private ConcurrentHashMap<String,MoInfo> allMo = new ConcurrentHashMap<String,MoInfo>(8192);
	/**
	 * 全部对象索引(Dn)
	 */
	private Map dn2Mo = new HashMap();
	/**
	 * 对象类型对应对象集合的映射
	 */
	private Map meta2Moes = Collections.synchronizedMap(new HashMap());
	/**
	 * 类型对应的子类型集合
	 */
	private Map meta2Children = Collections.synchronizedMap(new HashMap());
	/**
	 * 设备对象标识集合，新增的下线设备也记录在此
	 */
	private List allOnlineMo = new ArrayList();
	/**
	 * 配置图模型树
	 */
	private ConfigTreeModel ctm = null;
	/**
	 * 对象模型树
	 */
	private DefaultTreeModel mtm = null;
	
	
	

	/**
	 * 创建MO
	 * @param mo 待创建的mo
	 * @param _source 来源
	 * @return MoInfo
	 * @throws UpdateException 如果出错
	 */
	public MoInfo createMo(MoInfo mo, int _source) throws UpdateException {
		ConfigTreeNode owner = null;
		ConfigTreeNode parent = null;
		if (mo.getOwner() == null) {
			owner = (ConfigTreeNode) ctm.getRoot();
		} else {
			owner = ctm.getNodeByPath(mo.getOwner().getPath());
		}
		if (owner == null) {
			throw new UpdateException("没有找到父节点");
		}

		MetadataInfo meta = (MetadataInfo) allMeta.get(mo.getType().getType());
		if (meta == null) {
			String msg = new StringBuilder("对象类型(").append(mo.getType().getType())
					.append(")不存在").toString();
			throw new UpdateException(msg);
		}
		
		MoInfo newMo = null;
		// The Dn check and the child-id choice run under the owner node's lock, so two creations
		// under the same owner see each other's children and Dn entries.
		synchronized (owner) {
			// A null or empty Dn skips the uniqueness check.
			if (mo.getDn()!=null &&!"".equals(mo.getDn()) && dn2Mo.get(mo.getDn()) != null) {
				String msg = new StringBuilder("对象Dn(").append(mo.getDn())
						.append(")已被定义").toString();
				throw new UpdateException(msg);
			}

			try {
				newMo = (MoInfo) mo.clone();
				if (owner != ctm.getRoot()) {
					newMo.setOwner((MoInfo) owner.getUserObject());
					// A child whose state is "1" takes its owner's state when no user is in the
					// context or the context lookup throws.
					if(newMo.getState().equals("1")){
						try {
							if(Context.getContext().getAttribute(Context.USER)==null){
								newMo.setState(newMo.getOwner().getState());
							}
						} catch (Exception e) {
							newMo.setState(newMo.getOwner().getState());
						}
					}
				}
			} catch (CloneNotSupportedException ex) {
				throw new UpdateException(ex);
			}
			//检查是否存在同一类型的节点
			for (int i = 0; i < owner.getChildCount(); i++) {
				ConfigTreeNode c = (ConfigTreeNode) owner.getChildAt(i);
				if (c.getNodeId() == meta.getId()) {
					parent = c;
					break;
				}
			}
			boolean addMeta = false;
			if (parent == null) {
				// 新增对象类型节点
				parent = new ConfigTreeNode(meta);
				addMeta = true;
			}

			newMo.setType(meta);
			// 将新对象放入树中
			short[] path = new short[owner.getNodePath().length + 2];
			System.arraycopy(owner.getNodePath(), 0, path, 0, owner.getNodePath().length);
			path[path.length - 2] = parent.getNodeId();
			int maxChildId = getMaxChildId(parent);
			// The child id is one more than the largest id among the type node's children, cast to
			// short; for ids 0 and 3 the new object gets 4 as both its last path element and its
			// sort index.
			path[path.length - 1] = (short) (maxChildId + 1);
			newMo.setPath(path);
			newMo.setSortIndex(maxChildId + 1);
			//设置ID
			newMo.setId(StringUtil.createUUID());
			// 处理关联关系
			this.standardMoConnection(newMo, null, false);
			
			ConfigTreeNode node = new ConfigTreeNode(newMo);

			// 更新到数据库
			Connection conn = null;
			PreparedStatement ps = null;
			// For a system operation the lock and state fields are copied from the owner,
			// overriding whatever the caller set.
			if (newMo.getOwner() != null && this.isSystemOperation()) {
				newMo.setLockNotes(newMo.getOwner().getLockNotes());
				newMo.setLockUser(newMo.getOwner().getLockUser());
				newMo.setStateNotes(newMo.getOwner().getStateNotes());
				newMo.setState(newMo.getOwner().getState());
				if (newMo.getState().equals("1")) {
					newMo.setState(newMo.getOwner().getState());
				}
			}
			// 设置对象创建时间
			newMo.setEntryTime(new Date(System.currentTimeMillis()));
			try {
				conn = source.getConnection();

				// 创建对象
				ps = conn.prepareStatement("insert into tf_tt_mo(id,type,path,dn,caption,period,maxtime,description,state,lockUser,state_notes,lock_notes,sort_index,entry_time) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				ps.setString(1, newMo.getId());
				ps.setString(2, newMo.getType().getType());
				ps.setString(3, newMo.getDotPath());
				ps.setString(4, newMo.getDn());
				ps.setString(5, newMo.getCaption());
				ps.setInt(6, newMo.getStorePeriod());
				ps.setInt(7, newMo.getMaxStoreTime());
				ps.setString(8, newMo.getDescription());
				ps.setString(9, newMo.getState());
				if (newMo.isLocked()) {
					ps.setString(10, newMo.getLockUser());
				} else {
					ps.setNull(10, Types.VARCHAR);
				}
				if (newMo.getStateNotes() != null) {
					ps.setString(11, newMo.getStateNotes());
				} else {
					ps.setNull(11, Types.VARCHAR);
				}
				if (newMo.getLockNotes() != null) {
					ps.setString(12, newMo.getLockNotes());
				} else {
					ps.setNull(12, Types.VARCHAR);
				}
				ps.setInt(13, newMo.getSortIndex());
				ps.setDate(14, newMo.getEntryTime());
				ps.executeUpdate();
				try {
					ps.close();
				} catch (SQLException ex) {
					//ignore;
				}
				// 创建对象属性
				ps = conn.prepareStatement("insert into tf_tt_attribute(mo_id,name,value) values(?,?,?)");
				Iterator iter = newMo.getAttributes().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry item = (Map.Entry) iter.next();
					// Attributes whose value is an empty string are not written.
					if ("".equals(item.getValue())) {
						continue;
					}
					ps.setString(1, newMo.getId());
					ps.setString(2, (String) item.getKey());
					ps.setString(3, (String) item.getValue());
					ps.addBatch();
				}
				ps.executeBatch();
				try {
					ps.close();
				} catch (SQLException ex) {
					//ignore;
				}

				// 创建连接关系
				ps = conn.prepareStatement("insert into tf_tt_connection(from_mo_id,to_mo_id,type,direction,name) values(?,?,?,?,?)");
				Iterator iter1 = newMo.getConnections().iterator();
				while (iter1.hasNext()) {
					ConnectionInfo item = (ConnectionInfo) iter1.next();
					// Connections of type 3 are not written, but they stay in the new object's
					// connection list.
					if (item.getConnectionType() == 3) {
						continue;
					}
					// A missing end means the new object is that end; its id is filled in and the
					// connection is also added to the other object's list.
					if (item.getFromMoId() == null) {
						MoInfo otherMo = (MoInfo) allMo.get(item.getToMoId());
						if (otherMo != null) {
							otherMo.getConnections().add(item);
							item.setFromMoId(newMo.getId());
						} else {
							logger.warn(new StringBuilder("引用的对象不存在,mo:").append(
									newMo.getId()).append(",otherId:")
									.append(item.getToMoId()).toString());
							iter1.remove();
						}
					} else if (item.getToMoId() == null) {
						MoInfo otherMo = (MoInfo) allMo.get(item.getFromMoId());
						if (otherMo != null) {
							otherMo.getConnections().add(item);
							item.setToMoId(newMo.getId());
						} else {
							logger.warn(new StringBuilder("引用的对象不存在,mo:").append(
									newMo.getId()).append(",otherId:")
									.append(item.getFromMoId()).toString());
							iter1.remove();
						}
					}
					ps.setString(1, item.getFromMoId());
					ps.setString(2, item.getToMoId());
					ps.setByte(3, item.getConnectionType());
					ps.setByte(4, item.getDirection());
					if (item.getName() != null) {
						ps.setString(5, item.getName());
					} else {
						ps.setNull(5, Types.VARCHAR);
					}
					ps.addBatch();
				}
				ps.executeBatch();
			} catch (Exception ex) {
				// ORA-00001 is Oracle's unique-constraint error, logged here as a duplicate object
				// id.
				if (ex.getMessage().indexOf("ORA-00001") >= 0) {
					logger.error(new StringBuilder("创建对象id重复-").append(
							newMo.getId()).toString(), ex);
					
				} else {
					logger.error("", ex);
				}
				// The in-memory maps and the tree are only updated after all inserts succeed, so
				// on failure allMo, dn2Mo, meta2Moes and the tree are left unchanged.
				throw new UpdateException(ex);
			} finally {
				BeanUtil.closeResource(ps, conn);
			}

			// 更新当前的树结构
			businessLogger.log("cm", newMo.getId(), "创建对象");
			allMo.put(newMo.getId(), newMo);
			// An empty Dn is not indexed.
			if (!"".equals(newMo.getDn())) {
				dn2Mo.put(newMo.getDn(), newMo);
			}
			List list = (List) meta2Moes.get(newMo.getType().getType());
			// The list is created again under the meta2Moes lock so concurrent creators of the
			// same type end up sharing one list.
			if (list == null) {
				synchronized (meta2Moes) {
					list = (List) meta2Moes.get(newMo.getType().getType());
					if (list == null) {
						list = Collections.synchronizedList(new ArrayList());
						meta2Moes.put(newMo.getType().getType(), list);
					}
				}
			}
			list.add(newMo);

			// For a new type node, the object node is placed inside it first, then the type node
			// is appended to the owner through the model, so listeners get one insert for both.
			if (addMeta) {
				parent.insert(node, 0);
				this.addSortNode(owner, parent, ctm);
			} else {
				this.addSortNode(parent, node, ctm);
			}
		}

		// Listeners are notified outside the owner lock.
		this.fireCreateMo(newMo, _source);
		try{
			// State "-1" marks a new object as offline; removing before adding keeps one entry per
			// dot id.
			if("-1".equals(newMo.getState())){
				//如果是新增设备且设备默认为下线状态
				this.allOnlineMo.remove(newMo.getDotId());
				this.allOnlineMo.add(newMo.getDotId());				
			}
		}catch (Exception e) {
			logger.debug("新增对象时，更新下线设备对象集出错！",e);
		}
		return newMo;
	}

	/**
	 * 是否为系统操作，即当前上下文中没有用户
	 * @return 是否
	 */
	private boolean isSystemOperation() {
		// Any failure reading the context counts as a system operation.
		try {
			if (Context.getContext().getAttribute(Context.USER) == null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * Returns -1 for a node with no children, so the first child gets id 0.
	 */
	private short getMaxChildId(ConfigTreeNode node) {
		int max = -1;
		for (int i = 0; i < node.getChildCount(); i++) {
			max = Math.max(max, ((ConfigTreeNode) node.getChildAt(i)).getNodeId());
		}
		return (short) max;
	}

	/**
	 * 将新的节点追加到目标节点的末尾
	 * @param parent 父目标
	 * @param node 待插入节点
	 * @param model TreeModel
	 */
	private void addSortNode(ConfigTreeNode parent, ConfigTreeNode node, DefaultTreeModel model) {
		// Without a model the node is inserted directly and no tree events are sent.
		if (model != null) {
			model.insertNodeInto(node, parent, parent.getChildCount());
		} else {
			parent.insert(node, parent.getChildCount());
		}
	}

	/**
	 * 判断type1是否为type2自身或其父类型
	 * @param type1 待判断类型
	 * @param type2 判断的依据类型
	 * @return 结果
	 */
	public boolean isBaseType(String type1, String type2) {
		// Walks type2's extend chain upward, checking each type against type1.
		MetadataInfo meta = (MetadataInfo) allMeta.get(type2);
		while (meta != null) {
			if (meta.getType().equals(type1)) {
				return true;
			}
			meta = meta.getExtend();
		}
		return false;
	}

	/**
	 * 查找所有类型共同的基本类型，如果不具备继承关系则返回null
	 */
	public MetadataInfo findBaseMetadata(String[] types) {
		if (types.length == 0) {
			return null;
		}
		MetadataInfo meta = (MetadataInfo) allMeta.get(types[0]);
		if (meta == null) {
			return null;
		}
		// Climbs from the first type's chain until it is a base of types[i]. For A extends C and D
		// extends C, [A, D] gives C. An unknown types[i] never matches, so the result is null.
		for (int i = 1; i < types.length; i++) {
			boolean bContinue = false;
			while (!bContinue) {
				if (this.isBaseType(meta.getType(), types[i])) {
					bContinue = true;
				} else {
					meta = meta.getExtend();
					if (meta == null) {
						bContinue = true;
					}
				}
			}
			if (meta == null) {
				return null;
			}
		}
		return meta;
	}

	/**
	 * 查找支持该类型的所有有效对象类型包含自身,递归
	 */
	public MetadataInfo[] findMetadataByTypeExt(String type) {
		MetadataInfo meta = (MetadataInfo) allMeta.get(type);
		if (meta == null) {
			return new MetadataInfo[0];
		}
		List lMeta = new ArrayList();
		lMeta.add(meta);
		this.addChildren(lMeta, meta.getType());
		MetadataInfo[] metas = new MetadataInfo[lMeta.size()];
		lMeta.toArray(metas);
		return metas;
	}

	/**
	 * Depth first: each type is added before its own subtypes.
	 */
	private void addChildren(List l, String type) {
		List lChildren = (List) meta2Children.get(type);
		if (lChildren != null) {
			synchronized (lChildren) {
				Iterator iter = lChildren.iterator();
				while (iter.hasNext()) {
					String item = (String) iter.next();
					MetadataInfo meta = (MetadataInfo) allMeta.get(item);
					if (meta != null) {
						l.add(meta);
						this.addChildren(l, meta.getType());
					}
				}
			}
		}
	}

	/**
	 * 查找类型定义
	 */
	public MetadataInfo findMetadataByType(String type) {
		return (MetadataInfo) allMeta.get(type);
	}

	/**
	 * 查找类型的所有直接继承类型，方便进行类型扩展
	 * @param type
	 * @return 如果没有匹配的则返回空数组
	 */
	public MetadataInfo[] findMetadataByExtend(String type) {
		List lChildren = (List) meta2Children.get(type);
		if (lChildren == null) {
			return new MetadataInfo[0];
		}
		MetadataInfo[] metaes = new MetadataInfo[lChildren.size()];
		for (int i = 0; i < metaes.length; i++) {
			// An entry is null when the child type name is not in allMeta.
			metaes[i] = (MetadataInfo) allMeta.get(lChildren.get(i));
		}
		return metaes;
	}

	/**
	 * 取得所有的对象类型
	 * @return 实例
	 */
	public MetadataInfo[] findAllMetadata() {
		Collection col = allMeta.values();
		MetadataInfo[] metas = new MetadataInfo[col.size()];
		col.toArray(metas);
		return metas;
	}

	/**
	 * 修改对象类型，类型不存在或父类型被修改时返回错误
	 * @param meta 类型
	 * @return 旧的值
	 * @throws UpdateException
	 */
	public MetadataInfo updateMetadata(MetadataInfo meta) throws UpdateException {
		MetadataInfo oldMeta = (MetadataInfo) allMeta.get(meta.getType());
		if (oldMeta == null) {
			String msg = new StringBuilder("类型(").append(meta.getType()).append(
					")不存在").toString();
			throw new UpdateException(msg);
		}
		// The parent type can never change: a type without one cannot gain one, and a type with
		// one cannot drop or replace it.
		if (oldMeta.getExtend() == null && meta.getExtend() != null) {
			String msg = "不允许修改父类型";
			throw new UpdateException(msg);
		}
		if (oldMeta.getExtend() != null) {
			if (meta.getExtend() == null || !oldMeta.getExtend().getType().equals(meta.getExtend().getType())) {
				String msg = "不允许修改父类型";
				throw new UpdateException(msg);
			}
		}

		MetadataInfo newMeta = null;
		StringBuffer sb = new StringBuffer("更新类型:");
		if (meta.getExtend() != null) {
			this.checkerMethodIsExtend(meta, oldMeta.getExtend());
		}
		this.checkerMetaChange(oldMeta, meta, sb);

		// "更新类型:" is 5 characters long, so a longer buffer means at least one change was recorded.
		// With no change nothing is stored or logged and the old value is still returned.
		if (sb.length() > 5) {
			try {
				newMeta = (MetadataInfo) meta.clone();
				// The parent and id always come from the stored type, not from the caller.
				newMeta.setExtend(oldMeta.getExtend());
				newMeta.setId(oldMeta.getId());
				this.extendRelation(newMeta);
				if (newMeta.getExtend() == null) {
					// checkPerformanceField runs only for types without a parent.
					newMeta.checkPerformanceField();
				}
				this.updateMetadataToDB(newMeta);

				// Listeners run before allMeta is replaced, so during the call allMeta still holds
				// the old type.
				this.fireUpdateMetadata(oldMeta, newMeta);
				allMeta.put(newMeta.getType(), newMeta);
				ConfigTreeNode node = (ConfigTreeNode) allMetaNode.get(newMeta.getType());
				node.setUserObject(newMeta);
				this.updateChildrenFromMetaTree(node);
				mtm.nodeChanged(node);
				this.updateNodeFromConfigTree(newMeta);
			} catch (Exception ex) {
				logger.error(new StringBuilder("update error:\n").append(
						sb.toString()).toString(), ex);
				throw new UpdateException(ex);
			}

			sb.append("\n将有可能对子类型同时进行修改");
			businessLogger.log("cm", meta.getType(), sb.toString());
		}

		return oldMeta;
	}

	private void checkerMetaChange(MetadataInfo oldMeta, MetadataInfo newMeta, StringBuffer sb) {
		if (!StringUtil.equals(newMeta.getCaption(), oldMeta.getCaption())) {
			sb.append("\n更改标签:").append(oldMeta.getCaption()).append(" --> ").append(
					newMeta.getCaption());
		}

		if (!StringUtil.equals(newMeta.getDescription(), oldMeta.getDescription())) {
			sb.append("\n更改描述:").append(oldMeta.getDescription()).append(" --> ").append(
					newMeta.getDescription());
		}

		if (newMeta.getMaxStoreTime() != oldMeta.getMaxStoreTime()) {
			sb.append("\n更改最大保存时间:").append(oldMeta.getMaxStoreTime()).append(
					" --> ").append(newMeta.getMaxStoreTime());
		}

		if (newMeta.getStorePeriod() != oldMeta.getStorePeriod()) {
			sb.append("\n更改保存时间:").append(oldMeta.getStorePeriod()).append(" --> ").append(newMeta.getStorePeriod());
		}

		if (newMeta.isSnapStore() != oldMeta.isSnapStore()) {
			sb.append("\n更改保存快照:").append(oldMeta.isSnapStore()).append(" --> ").append(newMeta.isSnapStore());
		}
		
		//更改统计周期
		if (newMeta.getStatistic() != oldMeta.getStatistic()) {
			sb.append("\n更改统计周期:").append(oldMeta.getStatistic()).append(" --> ").append(newMeta.getStatistic());
		}

		// 检查主键是否发生变化
		PerformanceMetadata newkpm = newMeta.getPerformance(newMeta.getPrimaryKey());
		PerformanceMetadata oldkpm = oldMeta.getPerformance(oldMeta.getPrimaryKey());
		if (newkpm == null) {
			// A primary key that names no performance field is cleared.
			newMeta.setPrimaryKey((String) null);
		}
		if (newkpm != null && oldkpm == null) {
			sb.append(new StringBuilder("\n设置主键为:").append(newkpm.getCaption()).toString());
		} else if (newkpm == null && oldkpm != null) {
			sb.append(new StringBuilder("\n取消主键,原为:").append(oldkpm.getCaption()).toString());
		} else if (!(newkpm == null && oldkpm == null)) {
			if (!StringUtil.equals(newkpm.getName(), oldkpm.getName())) {
				sb.append(new StringBuilder("\n更改主键:").append(oldkpm.getCaption())
						.append(" --> ").append(newkpm.getCaption()).toString());
			}
		}

		// 检查属性
		List olds = oldMeta.getAttributes();
		List news = newMeta.getAttributes();
		Map map = new HashMap();
		this.checkerAttrMetaChange(sb, olds, news, map);

		// 检查性能
		map.clear();
		olds = oldMeta.getPerformances();
		news = newMeta.getPerformances();
		this.checkerPerfMetaChange(sb, olds, news, map);

		// 检查统计性能
		map.clear();
		olds = oldMeta.getStatisticPerformances();
		news = newMeta.getStatisticPerformances();
		this.checkerStatMetaChange(sb, olds, news, map);

		// 检查方法
		map.clear();
		olds = oldMeta.getMethods();
		news = newMeta.getMethods();
		this.checkerMethodChange(sb, olds, news, map);
	}

	/**
	 * 检查method变化
	 * @param sb 返回信息记录
	 * @param olds 所有旧的方法
	 * @param news 所有新的方法
	 * @param map 旧方法的暂存映射
	 */
	private void checkerMethodChange(StringBuffer sb, List olds, List news, Map map) {
		// Old methods are indexed by name; whatever is left in the map after matching counts as
		// deleted.
		synchronized (olds) {
			Iterator iter = olds.iterator();
			while (iter.hasNext()) {
				MethodMetadata item = (MethodMetadata) iter.next();
				map.put(item.getName(), item);
			}
		}

		Iterator iter = news.iterator();
		while (iter.hasNext()) {
			MethodMetadata item = (MethodMetadata) iter.next();
			// The entry is removed before the inherited check, so an inherited method that is
			// still present is not later reported as deleted.
			MethodMetadata old = (MethodMetadata) map.remove(item.getName());
			if (item.isExtend()) {
				// ignore继承的方法
				continue;
			}
			if (old == null) {
				// 新增方法
				sb.append("\n增加操作:").append(item.getName());
			} else if (old.isExtend() && !item.isExtend()) {
				// 方法覆盖了父类的操作
				sb.append("\n覆盖继承的操作:").append(item.getName());
			} else if (item.isExtend() && !old.isExtend()) {
				// 删除了重定义的操作
				sb.append("\n删除重定义的操作:").append(item.getName());
			} else if (!item.isExtend() && !old.isExtend()) {
				//不是继承操作，检查具体参数
				checkerOneMethodMetaChange(sb, item, old);
			}
		}

		// Remaining names exist only in the old list, including inherited ones no longer present.
		synchronized (map) {
			iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object item = iter.next();
				sb.append("\n删除操作").append(item);
			}
		}
	}

	/**
	 * 检查一个方法的参数是否发生了改变
	 */
	private void checkerOneMethodMetaChange(StringBuffer sb,
			MethodMetadata item, MethodMetadata old) {
		if (!StringUtil.equals(item.getCaption(), old.getCaption())) {
			sb.append("\n修改操作").append(item.getName()).append("的名称:").append(
					old.getCaption()).append(" --> ").append(item.getCaption());
		}
		if (!StringUtil.equals(item.getScript(), old.getScript())) {
			sb.append("\n修改操作").append(item.getName()).append("的内容:").append(
					old.getScript()).append(" --> ").append(item.getScript());
		}
		if (!StringUtil.equals(item.getParametersStr(), old.getParametersStr())) {
			sb.append("\n修改操作").append(item.getName()).append("的参数:").append(
					old.getParametersStr()).append(" --> ").append(
					item.getParametersStr());
		}
		if (item.isParallel() != old.isParallel()) {
			sb.append("\n修改操作").append(item.getName()).append("是否并行:").append(
					old.isParallel() ? "并行 --> 串行" : "串行 --> 并行");
		}
	}

}
