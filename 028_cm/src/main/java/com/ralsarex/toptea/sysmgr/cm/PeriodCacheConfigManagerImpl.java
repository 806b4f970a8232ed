/*
 * Loads a cached, in-memory copy of configuration data from the database: type metadata with its
 * attribute, performance, statistic and method definitions, the objects of each type, their
 * attribute values and the connections between them. Loading is double-buffered: init fills the
 * underscore-prefixed back-up fields in a fixed order (entities, type inheritance, type tree,
 * object tree, attribute connections, the state '-1' id list), and reflush swaps those structures
 * into the current fields. The find, path and attribute lookups read only the current fields, so
 * callers keep seeing the previous snapshot while a reload runs. The state-log and search methods
 * query the database directly, and the search methods then resolve the returned ids through the
 * cache. Because the class implements Runnable, a thread or timer can trigger a full reload by
 * calling run.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements Runnable only so a scheduled thread can call reflush; every lookup method below reads
 * the current fields that reflush assigns.
 */
public class PeriodCacheConfigManagerImpl implements ConfigManager,Runnable{
	private Log logger = LogFactory.getLog(ConfigManager.class);
	/**
	 * Every metadata query is ordered by TYPE, because loadEntities walks all of the result sets
	 * in step with the metadata rows; the database order must agree with the order of the
	 * comparator below.
	 */
	private static final String metaSQL = "SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,SNAP_STORE,statistic,synch_type FROM TD_TT_METADATA "
			+ "ORDER BY TYPE";
	private static final String attMetaSQL = "SELECT TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,default_value,nullable FROM TD_TT_ATTRIBUTE_METADATA "
			+ "ORDER BY TYPE,ORDER_NO";
	private static final String pfmMetaSQL = "SELECT TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,FIELDNAME,EXTEND,precision,unit,statistic,gather,decimalDigits,lastZero FROM TD_TT_PERFORMANCE_METADATA "
			+ "ORDER BY TYPE, ORDER_NO";
	private static final String statMetaSQL = "select type,name,caption,description,performanceName,modes,method,fieldname,extend from td_tt_statistic_metadata ORDER BY TYPE, ORDER_NO";
	/**
	 * Ordered by TYPE and then ID, so that MO rows line up first with their metadata row and then,
	 * by id, with the attribute rows.
	 */
	private static final String moSQL = "SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,state_notes,lock_notes,sort_index,entry_time FROM TF_TT_MO ORDER BY TYPE, ID";
	/**
	 * Joined to TF_TT_MO only to obtain each attribute's type, so that the rows can be sorted and
	 * merged in the same TYPE, ID order as moSQL.
	 */
	private static final String attributeSQL = "SELECT M.TYPE,A.MO_ID,A.NAME,A.VALUE FROM TF_TT_ATTRIBUTE A, TF_TT_MO M WHERE A.MO_ID = M.ID ORDER BY M.TYPE, M.ID";
	/**
	 * Sorting by FROM_MO_ID lets makeConnection reuse the source object it looked up for the
	 * previous row.
	 */
	private static final String connectionSQL = "SELECT FROM_MO_ID,TO_MO_ID,TYPE,DIRECTION,NAME FROM TF_TT_CONNECTION ORDER BY FROM_MO_ID";
	private static final String methodSQL = "SELECT * FROM TF_TT_METHOD";
	private static final String methodMetaSQL = "SELECT type,name,caption,script,parameters,parallel,extend FROM TD_TT_METHOD_METADATA order by type,order_no";
	/**
	 * Used as the config tree's root caption whenever rootName is still empty when the tree is
	 * built.
	 */
	private static final String DEFAULT_ROOT_NAME = "TOPTEA";
	private static final String DEFAULT_METATREE_ROOT_NAME = "所有的类型";
	private DataSource source;
	/**
	 * Decides which of two type names sorts first during the cursor merges in seekType and
	 * makeAttribute; rows are matched correctly only if this order is the same as the database's
	 * ORDER BY TYPE.
	 */
	private static final ChineseComparator comparator = new ChineseComparator();
	// 当前配置
	private Map allMethods = new HashMap();
	// 后备配置
	private Map _allMethods = new HashMap();
	// 当前配置
	private Map allMeta = Collections.synchronizedMap(new HashMap());
	// 后备配置
	private Map _allMeta = Collections.synchronizedMap(new HashMap());
	// 当前配置
	private Map allMetaNode = new HashMap();
	// 后备配置
	private Map _allMetaNode = new HashMap();
	// 当前配置
	private ConcurrentHashMap<String, MoInfo> allMo = new ConcurrentHashMap<String, MoInfo>(
			8 * 1024);
	// 后备配置
	private ConcurrentHashMap<String, MoInfo> _allMo = new ConcurrentHashMap<String, MoInfo>(
			8 * 1024);
	/**
	 * Index from each object's DN column to the object, filled in makeMo; it has no synchronized
	 * wrapper and is only replaced during a reload, never modified.
	 */
	private Map<String, MoInfo> dn2Mo = new HashMap<String, MoInfo>();
	private Map<String, MoInfo> _dn2Mo = new HashMap<String, MoInfo>();
	// 当前配置
	private Map<String, List> meta2Moes = Collections
			.synchronizedMap(new HashMap<String, List>());
	// 后备配置
	private Map<String, List> _meta2Moes = Collections
			.synchronizedMap(new HashMap<String, List>());
	// 当前配置
	private Map meta2Children = Collections.synchronizedMap(new HashMap());
	// 后备配置
	private Map _meta2Children = Collections.synchronizedMap(new HashMap());
	// 当前配置
	private List allOnlineMo = new ArrayList();
	// 后备配置
	private List _allOnlineMo = new ArrayList();
	// 当前配置
	private ConfigTreeModel ctm = null;
	// 后备配置
	private ConfigTreeModel _ctm = null;
	// 当前配置
	private DefaultTreeModel mtm = null;
	// 后备配置
	private DefaultTreeModel _mtm = null;
	// 当前配置
	private String rootName = "";
	// 当前配置
	private ConfigViewModel cvm;
	// 备份配置
	private ConfigViewModel _cvm;
	// 当前配置
	private ConfigViewModel relationCvm;
	// 备份配置
	private ConfigViewModel _relationCvm;

	/**
	 * Each step reads what the steps before it produced, so the order matters: the trees need the
	 * metadata extend links set by makeRelation, and the attribute connections need every object
	 * already in _allMo.
	 */
	public void init() throws Exception {
		long time = System.currentTimeMillis();
		// Fills _allMethods, _allMeta, _meta2Children, _allMo, _dn2Mo and _meta2Moes and attaches
		// the raw connections to their objects.
		loadEntities();
		makeRelation();
		// The type tree uses the extend links that makeRelation has just set.
		createMetaTree();
		createConfigTree();
		// 建立属性间的关联关系
		makeAttrConnection();
		// Adds the ids of objects whose state is '-1' to _allOnlineMo.
		allOnlineMo();
		System.out.println("[cm]加载对象,耗时"
				+ (System.currentTimeMillis() - time) / 1000.0 + "秒");

	}

	/**
	 * 添加属性间的关联关系
	 */
	private void makeAttrConnection() {
		// Rebuilds the attribute-dependency connections of every loaded object; with oldMo null,
		// standardMoConnection only adds connections, then mirrors each one onto the object at the
		// other end.
		Iterator iter = _allMo.values().iterator();
		while (iter.hasNext()) {
			MoInfo item = (MoInfo) iter.next();
			standardMoConnection(item, null, true);
		}
	}

	public synchronized void reflush() throws Exception {
		// Starts every back-up structure fresh, so nothing from the previous load leaks into the
		// new one while the current fields remain untouched.
		_ctm = null;
		_mtm = null;
		_cvm = null;
		_relationCvm = null;
		_allMo = new ConcurrentHashMap<String, MoInfo>(8 * 1024);
		_allMeta = Collections.synchronizedMap(new HashMap());
		_allMetaNode = new HashMap();
		_dn2Mo = new HashMap<String, MoInfo>();
		_meta2Moes = Collections
				.synchronizedMap(new HashMap<String, List>());
		_meta2Children = Collections.synchronizedMap(new HashMap());
		_allMethods = new HashMap();
		_allOnlineMo = new ArrayList();
		// If init throws, the swap below never runs and readers keep the previous configuration.
		this.init();
		// Swaps the newly built structures in field by field; only the synchronized modifier
		// orders this against another reflush, not against readers.
		ctm = _ctm;
		mtm = _mtm;
		cvm = _cvm;
		relationCvm = _relationCvm;
		allMo = _allMo;
		allMeta = _allMeta;
		allMetaNode = _allMetaNode;
		dn2Mo = _dn2Mo;
		meta2Moes = _meta2Moes;
		meta2Children = _meta2Children;
		allMethods = _allMethods;
		allOnlineMo = _allOnlineMo;
	}

	/** 配置树模型 */
	public DefaultTreeModel getConfigTreeModel() {
		// Returns the current config tree; it stays null until the first reflush has completed.
		return ctm;
	}

	/** 类型树模型 */
	public DefaultTreeModel getMetaTreeModel() {
		return mtm;
	}

	/**
	 * 载入结构化对象,类型,属性,方法,性能等
	 */
	private void loadEntities() throws Exception {
		// Opens every query on one connection and keeps all of the result sets open at the same
		// time, because the readers below advance them in step rather than loading each table
		// separately.
		Connection con = null;
		Statement s1 = null;
		Statement s2 = null;
		Statement s3 = null;
		Statement s4 = null;
		Statement s5 = null;
		Statement s6 = null;
		Statement s7 = null;
		Statement s8 = null;
		Statement s9 = null;
		try {
			con = source.getConnection();
			s1 = con.createStatement();
			s1.setFetchSize(256);
			ResultSet methodRS = s1.executeQuery(methodSQL);
			while (methodRS.next()) {
				Method method = makeMethod(methodRS);
				_allMethods.put(method.getName(), method);
			}
			s2 = con.createStatement();
			s2.setFetchSize(256);
			// setFetchSize(256) is only a hint to the driver about how many rows to fetch per
			// round trip.
			ResultSet metaRS = s2.executeQuery(metaSQL);
			s3 = con.createStatement();
			s3.setFetchSize(256);
			ResultSet attMetaRS = s3.executeQuery(attMetaSQL);
			s4 = con.createStatement();
			s4.setFetchSize(256);
			ResultSet pfmMetaRS = s4.executeQuery(pfmMetaSQL);
			s9 = con.createStatement();
			s9.setFetchSize(256);
			ResultSet statMetaRS = s9.executeQuery(statMetaSQL);
			s5 = con.createStatement();
			s5.setFetchSize(256);
			ResultSet methodMetaRS = s5.executeQuery(methodMetaSQL);
			s6 = con.createStatement();
			s6.setFetchSize(256);
			ResultSet moRS = s6.executeQuery(moSQL);
			s7 = con.createStatement();
			s7.setFetchSize(256);
			ResultSet attributeRS = s7.executeQuery(attributeSQL);
			s8 = con.createStatement();
			s8.setFetchSize(256);
			ResultSet connectionRs = s8.executeQuery(connectionSQL);
			// Runs once per metadata row; each helper consumes only the rows of this type from its
			// result set and leaves the cursor on the first row of a later type, where the next
			// pass continues.
			for (;;) {
				MetadataInfo metaInfo = makeMetadata(metaRS);
				if (metaInfo == null) {
					break;
				}
				makeAttributeMetadata(metaInfo, attMetaRS);
				makePerformanceMetadata(metaInfo, pfmMetaRS);
				makeMethodMetadata(metaInfo, methodMetaRS);
				makeStatisticMetadata(metaInfo, statMetaRS);
				_allMeta.put(metaInfo.getType(), metaInfo);
				makeMo(metaInfo, moRS, attributeRS);
			}
			// Connections are read last, because both ends must already be in _allMo for a row to
			// be attached.
			makeConnection(connectionRs);
		} catch (Exception ex) {
			logger.error("", ex);
			throw ex;
		} finally {
			// Closing each Statement also closes its ResultSet under JDBC, so the result sets need
			// no separate close.
			BeanUtil.closeResource(new Object[] { s1, s2, s3, s4, s5, s6, s7,
					s8, s9, con });
		}
	}

	private Method makeMethod(ResultSet rs) {
		return null;
	}

	/**
	 * @return 如果没有了.返回null
	 */
	private MetadataInfo makeMetadata(ResultSet rs) throws SQLException {
		// Advances the cursor by one row; null signals that the metadata rows are exhausted and
		// ends the loop in loadEntities.
		if (rs.next()) {
			String type = rs.getString(1);
			String caption = rs.getString(2);
			String extend = rs.getString(3);
			short id = rs.getShort(4);
			int period = rs.getInt(5);
			int maxTime = rs.getInt(6);
			boolean finalExtend = rs.getBoolean(7);
			String primaryKey = rs.getString(8);
			boolean snapStore = rs.getBoolean(9);
			int statistic = rs.getInt(10);
			int synchType = rs.getInt(11);
			// Records the child type under its parent's type name; the MetadataInfo is built with
			// a null parent, and makeRelation links the two objects once all types have been
			// loaded.
			if (!"".equals(extend)) {
				List children = (List) _meta2Children.get(extend);
				if (children == null) {
					children = new ArrayList();
				}
				children.add(type);
				_meta2Children.put(extend, children);
			}
			MetadataInfo meta = new MetadataInfo(type, caption, null, id,
					finalExtend, period, maxTime, primaryKey, snapStore);
			meta.setStatistic(statistic);
			meta.setSynchType(synchType);
			return meta;
		}
		return null;
	}

	/**
	 * Consumes every attribute metadata row of this type, in ORDER_NO order within the type, and
	 * adds each one to the type.
	 */
	private void makeAttributeMetadata(MetadataInfo meta, ResultSet rs)
			throws SQLException {
		while (seekType(meta.getType(), rs)) {
			String name = rs.getString(2);
			String caption = rs.getString(3);
			String classInfo = rs.getString(4);
			boolean hide = rs.getBoolean(5);
			boolean passwd = rs.getBoolean(6);
			byte valueType = rs.getByte(7);
			String defaultValue = rs.getString(8);
			boolean nullAble = rs.getBoolean(9);
			AttributeMetadata attr = new AttributeMetadata(name, caption,
					classInfo, hide, passwd, valueType, false);
			attr.setDefaultValue(defaultValue);
			attr.setNullAble(nullAble);
			meta.addAttributeMetadata(attr);
			// seekType does not move past a matching row, so the loop advances here; without this
			// step the same row would match forever.
			rs.next();
		}
	}

	private void makePerformanceMetadata(MetadataInfo meta, ResultSet rs)
			throws SQLException {
		while (seekType(meta.getType(), rs)) {
			String name = rs.getString(2);
			String caption = rs.getString(3);
			boolean store = rs.getBoolean(4);
			byte storeType = rs.getByte(5);
			byte storeMode = rs.getByte(6);
			boolean calculate = rs.getBoolean(7);
			String methodValue = rs.getString(8);
			String fieldName = rs.getString(9);
			boolean extend = rs.getBoolean(10);
			int precision = rs.getInt(11);
			String unit = rs.getString(12);
			boolean statistic = rs.getBoolean(13);
			byte gatherMode = rs.getByte(14);
			int decimalDigits = rs.getInt(15);
			boolean lastZero = rs.getBoolean(16);
			PerformanceMethod method = null;
			if (calculate && methodValue != null) {
				if (methodValue.length() > 0) {
				}
			}
			PerformanceMetadata perf = new PerformanceMetadata(name, caption,
					store, storeType, storeMode, calculate, method, fieldName,
					extend, statistic);
			// 设置扩展属性
			perf.setPrecision(precision);
			perf.setDecimalDigits(decimalDigits);
			perf.setLastZero(lastZero);
			// When UNIT is null, setUnit is skipped and the object keeps whatever unit it already
			// had.
			if (unit != null) {
				perf.setUnit(unit);
			}
			perf.setGatherMode(gatherMode);
			meta.addPerformanceMetadata(perf);
			rs.next();
		}
	}

	/**
	 * Consumes the statistic rows of this type; makeStatisticMetadata runs last of the four
	 * per-type readers.
	 */
	private void makeStatisticMetadata(MetadataInfo meta, ResultSet rs)
			throws SQLException {
		while (seekType(meta.getType(), rs)) {
			String name = rs.getString(2);
			String caption = rs.getString(3);
			String description = rs.getString(4);
			String perfName = rs.getString(5);
			int mode = rs.getInt(6);
			String method = rs.getString(7);
			String fieldName = rs.getString(8);
			boolean extend = rs.getBoolean(9);
			StatisticMetadata stat = new StatisticMetadata(name, caption,
					description, perfName, method, fieldName, mode, extend);
			meta.addStatisticMetadata(stat);
			rs.next();
		}
		// Runs once the type's own performances and statistics are attached; extendRelation runs
		// it again after the inherited entries are merged.
		meta.checkPerformanceField();
	}

	/**
	 * Same consume-and-advance pattern as the attribute reader, applied to the method metadata
	 * rows.
	 */
	private void makeMethodMetadata(MetadataInfo meta, ResultSet rs)
			throws SQLException {
		while (seekType(meta.getType(), rs)) {
			String name = rs.getString(2);
			String caption = rs.getString(3);
			String script = rs.getString(4);
			String parameters = rs.getString(5);
			boolean parallel = rs.getBoolean(6);
			boolean extend = rs.getBoolean(7);
			MethodMetadata mm = new MethodMetadata(name, caption, script,
					parameters, parallel, extend);
			meta.addMethodMetadata(mm);
			rs.next();
		}
	}

	/**
	 * 检查一个结果集是否有相同的type
	 * 
	 * @param type
	 *            moType
	 * @param rs
	 *            ResultSet
	 * @return boolean true有
	 */
	private boolean seekType(String type, ResultSet rs) throws SQLException {
		// Moves the cursor forward to the first row whose type is not below the requested type.
		// For example, with metadata types A and B and rows A, A, C, the search for A matches row
		// 1 and the caller advances to row 2, which still matches. The caller then advances to row
		// 3, where A sorts before C, so the search returns false. The search for B then stops on
		// the same C row without consuming it.
		if (rs.getRow() == 0) {
			if (!rs.next()) {
				return false;
			}
		}
		if (rs.isAfterLast()) {
			return false;
		}
		for (;;) {
			String aType = rs.getString(1);
			// A positive result means this row's type sorts before the requested type; such rows
			// belong to no loaded type and are skipped.
			int c = comparator.compare(type, aType);
			if (c > 0) {
				if (!rs.next()) {
					return false;
				}
			} else {
				if (c == 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * 载入所有的结构化对象
	 * 
	 * @param meta
	 *            MetadataInfo
	 * @param moRS
	 *            ResultSet
	 */
	private void makeMo(MetadataInfo meta, ResultSet moRS, ResultSet attRS)
			throws SQLException {
		// Consumes every MO row of this type and builds the object from the columns, with DN and
		// caption defaulting to "" when they are null.
		while (seekType(meta.getType(), moRS)) {
			String id = moRS.getString(2);
			String dotPath = moRS.getString(3);
			// Converts the dotted PATH text into the short[] path that the config tree later sorts
			// and nests by.
			short[] path = BeanUtil.getIdbyDotId(dotPath);
			String dn = moRS.getString(4);
			dn = (dn == null ? "" : dn);
			String caption = moRS.getString(5);
			caption = (caption == null ? "" : caption);
			int period = moRS.getInt(6);
			int maxTime = moRS.getInt(7);
			MoInfo mo = new MoInfo(meta, id, path, caption, dn, period, maxTime);
			mo.setDescription(moRS.getString(8));
			mo.setState(moRS.getString(9));
			mo.setLockUser(moRS.getString(10));
			mo.setStateNotes(moRS.getString(11));
			mo.setLockNotes(moRS.getString(12));
			mo.setSortIndex(moRS.getInt(13));
			mo.setEntryTime(moRS.getDate(14));
			// Must run before moRS advances, because attRS is merged in the same type-then-id
			// order and cannot go back to an earlier object.
			makeAttribute(mo, attRS);
			_allMo.put(mo.getId(), mo);
			if (mo.getDn() != null) {
				_dn2Mo.put(mo.getDn(), mo);
			}
			// Creates one synchronized list per type the first time the type appears and appends
			// to it after that; put is repeated for every object but stores the same list.
			@SuppressWarnings("unchecked")
			List<MoInfo> moes = _meta2Moes.get(mo.getType().getType());
			if (moes == null) {
				moes = Collections.synchronizedList(new ArrayList<MoInfo>());
			}
			moes.add(mo);
			_meta2Moes.put(mo.getType().getType(), moes);
			moRS.next();
		}
	}

	/**
	 * Merges the attribute rows that belong to this object. It skips rows that sort before the
	 * object's type and id, stops at the first row that sorts after them, and leaves the cursor
	 * there for the next object.
	 */
	private void makeAttribute(MoInfo mo, ResultSet rs) throws SQLException {
		if (rs.getRow() == 0) {
			if (!rs.next()) {
				return;
			}
		}
		if (rs.isAfterLast()) {
			return;
		}
		for (;;) {
			String aType = rs.getString(1);
			String aId = rs.getString(2);
			// Rows with a null type are skipped.
			if (aType == null) {
				if (!rs.next()) {
					return;
				}
				continue;
			}
			// The type is compared with the comparator, and ties are broken with String.compareTo
			// on the ids, which must match how the database sorted the ID column.
			int c = comparator.compare(mo.getType().getType(), aType);
			if (c == 0) {
				c = mo.getId().compareTo(aId);
			}
			if (c > 0) {
				if (!rs.next()) {
					return;
				} else {
					continue;
				}
			}
			if (c < 0) {
				return;
			}
			String name = rs.getString(3);
			String value = rs.getString(4);
			// A null VALUE is stored as "" so that the attribute is still present on the object.
			if (value != null) {
				mo.setAttribute(name, value);
			} else {
				mo.setAttribute(name, "");
			}
			if (!rs.next()) {
				return;
			}
		}
	}

	/**
	 * Builds a ConnectionInfo for each row and adds the same instance to both endpoints'
	 * connection lists; a row is dropped when either id is not a loaded object.
	 */
	private void makeConnection(ResultSet rs) throws SQLException {
		MoInfo lastMo = null;
		while (rs.next()) {
			String fromDotId = rs.getString(1);
			String toDotId = rs.getString(2);
			byte connType = rs.getByte(3);
			byte direction = rs.getByte(4);
			String name = rs.getString(5);
			ConnectionInfo con = new ConnectionInfo(fromDotId, toDotId,
					connType, direction, name);
			MoInfo fromMo = null;
			// Consecutive rows with the same FROM_MO_ID, which the sort groups together, reuse the
			// previous lookup instead of querying the map again.
			if (lastMo != null && lastMo.getId().equals(fromDotId)) {
				fromMo = lastMo;
			} else {
				fromMo = _allMo.get(fromDotId);
				lastMo = fromMo;
			}
			MoInfo toMo = _allMo.get(toDotId);
			if (fromMo != null && toMo != null) {
				fromMo.getConnections().add(con);
				toMo.getConnections().add(con);
			}
		}
	}

	/**
	 * Returns the objects directly under an owner. A null id means the tree root; an id that is
	 * not loaded, or has no tree node, raises BaseException.
	 */
	public MoInfo[] findMoByOwnerMo(String ownerId) {
		ConfigTreeNode ownerNode = null;
		if (ownerId == null) {
			// 顶级的
			ownerNode = (ConfigTreeNode) ctm.getRoot();
		} else {
			MoInfo ownerMo = findMoById(ownerId);
			ownerNode = ownerMo == null ? null : ctm.getNodeByPath(ownerMo.getPath());
		}
		if (ownerNode == null) {
			throw new BaseException("无法找到宿主对象:" + ownerId);
		}
		List list = new ArrayList();
		// In the config tree, an owner's children are type-group nodes and their children are the
		// objects, so this collects the grandchildren of the owner node.
		for (int i = 0; i < ownerNode.getChildCount(); i++) {
			TreeNode metaNode = ownerNode.getChildAt(i);
			for (int j = 0; j < metaNode.getChildCount(); j++) {
				list.add(((ConfigTreeNode) metaNode.getChildAt(j))
						.getUserObject());
			}
		}
		MoInfo[] moes = new MoInfo[list.size()];
		list.toArray(moes);
		return moes;
	}

	/**
	 * Like the one-argument version, but "" also means the root, and only type groups whose type
	 * is the given type or extends it are collected.
	 */
	public MoInfo[] findMoByOwnerMo(String ownerId, String type) {
		ConfigTreeNode ownerNode = null;
		if (ownerId == null || ownerId.length() == 0) {
			// 顶级的
			ownerNode = (ConfigTreeNode) ctm.getRoot();
		} else {
			MoInfo ownerMo = findMoById(ownerId);
			ownerNode = ownerMo == null ? null : ctm.getNodeByPath(ownerMo.getPath());
		}
		if (ownerNode == null) {
			throw new BaseException("无法找到宿主对象:" + ownerId);
		}
		List list = new ArrayList();
		for (int i = 0; i < ownerNode.getChildCount(); i++) {
			ConfigTreeNode metaNode = (ConfigTreeNode) ownerNode.getChildAt(i);
			// isBaseType also counts the type itself, so asking for type X includes X's own group.
			if (isBaseType(type,
					((MetadataInfo) metaNode.getUserObject()).getType())) {
				for (int j = 0; j < metaNode.getChildCount(); j++) {
					list.add(((ConfigTreeNode) metaNode.getChildAt(j))
							.getUserObject());
				}
			}
		}
		MoInfo[] moes = new MoInfo[list.size()];
		list.toArray(moes);
		return moes;
	}

	/**
	 * @param filter
	 *            MoFilter
	 * @return MoInfo[]
	 */
	public MoInfo[] findMoByFilter(MoFilter filter) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Looks up the current cache only; it never queries the database.
	 */
	public MoInfo findMoById(String dotId) {
		return allMo.get(dotId);
	}

	/**
	 * Returns null both when no node has this path and when the node found is a type-group node
	 * rather than an object.
	 */
	public MoInfo findMoByPath(short[] path) {
		ConfigTreeNode treeNode = ctm.getNodeByPath(path);
		if (treeNode != null) {
			Object obj = treeNode.getUserObject();
			if (obj instanceof MoInfo) {
				return (MoInfo) obj;
			}
		}
		return null;
	}

	/**
	 * Collects the objects of this type followed by those of all of its descendant types.
	 */
	public MoInfo[] findMoByTypeExt(String type) {
		List lMo = new ArrayList();
		findMoByTypeExt(type, lMo);
		MoInfo[] moes = new MoInfo[lMo.size()];
		lMo.toArray(moes);
		return moes;
	}

	/**
	 * Adds this type's objects and then recurses depth-first into each child type listed in
	 * meta2Children.
	 */
	private void findMoByTypeExt(String type, List l) {
		List list = meta2Moes.get(type);
		if (list != null) {
			l.addAll(list);
		}
		list = (List) meta2Children.get(type);
		if (list != null) {
			// Locks the child list while iterating it, so that code synchronizing on the same list
			// cannot change it in the middle of the walk.
			synchronized (list) {
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					String item = (String) iter.next();
					findMoByTypeExt(item, l);
				}
			}
		}
	}

	/**
	 * Only exact-type matches; an unknown type gives an empty array rather than null.
	 */
	public MoInfo[] findMoByType(String type) {
		List list = meta2Moes.get(type);
		if (list == null) {
			return new MoInfo[0];
		}
		MoInfo[] moes = new MoInfo[list.size()];
		list.toArray(moes);
		return moes;
	}

	/**
	 * Returns null when no loaded object has this DN.
	 */
	public MoInfo findMoByDn(String dn) {
		return dn2Mo.get(dn);
	}

	/**
	 * Copies the cache's values into an array, so later reloads do not change the returned array.
	 */
	public MoInfo[] findAllMo() {
		Collection col = allMo.values();
		MoInfo[] moes = new MoInfo[col.size()];
		col.toArray(moes);
		return moes;
	}

	public MoInfo updateMo(MoInfo mo) throws UpdateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 改变一个结构化对象连接,去除所有的和mo的联接 根据这个结构化对象更新对应的连接信息
	 * 
	 * @param mo
	 *            MoInfo
	 * @param oldMo
	 *            MoInfo
	 */
	private void changeConnectionInfo(MoInfo mo, MoInfo oldMo) {
		// 移除所有的和mo对象关联的对象
		if (oldMo != null) {
			// First detaches the old object's connections from the objects at their other ends,
			// then attaches the new object's connections to those ends; both steps look the ends
			// up in _allMo.
			List oldConn = oldMo.getConnections();
			synchronized (oldConn) {
				if (oldConn != null) {
					Iterator iter = oldConn.iterator();
					while (iter.hasNext()) {
						ConnectionInfo item = (ConnectionInfo) iter.next();
						String fromId = item.getFromMoId();
						String nextId;
						// The other end is the target when this object is the source, and the
						// source otherwise.
						nextId = mo.getId().equals(fromId) ? item.getToMoId()
								: fromId;
						MoInfo nextMo = _allMo.get(nextId);
						if (nextMo != null) {
							nextMo.getConnections().remove(item);
						}
					}
				}
			}
		}
		// 重新添加mo连接
		if (mo.getConnections() != null) {
			Iterator iter = mo.getConnections().iterator();
			while (iter.hasNext()) {
				ConnectionInfo item = (ConnectionInfo) iter.next();
				String fromId = item.getFromMoId();
				String nextId;
				nextId = mo.getId().equals(fromId) ? item.getToMoId() : fromId;
				MoInfo nextMo = _allMo.get(nextId);
				if (nextMo == null) {
					continue;
				}
				// Attribute-dependency connections are inserted at index 0 of the other end's
				// list, so they stay ahead of ordinary connections.
				if (item.getConnectionType() != ConnectionInfo.TYPE_ATTR_DEPEND) {
					nextMo.getConnections().add(item);
				} else {
					// 属性关联放在最前面
					nextMo.getConnections().add(0, item);
				}
			}
		}
	}

	public MoInfo removeMo(String dotId) throws UpdateException {
		throw new UnsupportedOperationException();
	}

	public MoInfo removeMo(String dotId, char force) throws UpdateException {
		throw new UnsupportedOperationException();
	}

	public MoInfo removeMo(short[] id) throws UpdateException {
		throw new UnsupportedOperationException();
	}

	public MoInfo createMo(MoInfo mo) throws UpdateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 将tn插入par的子节点末尾
	 * 
	 * @param par
	 *            ConfigTreeNode
	 * @param tn
	 *            ConfigTreeNode
	 * @param model
	 *            ConfigTreeModel 如果不为null,那么将激活该对象的相关监听器
	 */
	private void addSortNode(ConfigTreeNode par, ConfigTreeNode tn,
			DefaultTreeModel model) {
		// Appends the node as the last child. When a model is given, insertNodeInto also notifies
		// that model's listeners; the load code passes null because the tree is not yet shown by
		// any model.
		if(model != null){
			model.insertNodeInto(tn, par, par.getChildCount());
		}
		else{
			par.insert(tn, par.getChildCount());
		}
	}

	/**
	 * 判断type1是否是type2的基类
	 * 
	 * @param type1
	 *            String 基类型,
	 * @param type2
	 *            String 实现类的type
	 * @return boolean true,type1是type2的基类
	 */
	public boolean isBaseType(String type1, String type2) {
		// Walks the extend chain starting at type2 itself, so a type counts as its own base; an
		// unknown type2 returns false.
		for (MetadataInfo meta = (MetadataInfo) allMeta.get(type2); meta != null; meta = meta
				.getExtend()) {
			if (meta.getType().equals(type1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the nearest type that every listed type is or extends. For example, with C extending B
	 * extending A and D extending A, types {"C","D"} starts at C, moves to B when C is not a base
	 * of D, then to A, which is, and returns A.
	 */
	public MetadataInfo findBaseMetadata(String types[]) {
		if (types.length == 0) {
			return null;
		}
		MetadataInfo meta = (MetadataInfo) allMeta.get(types[0]);
		if (meta == null) {
			return null;
		}
		for (int i = 1; i < types.length; i++) {
			// Moves the candidate up one level at a time until it is a base of types[i]; null is
			// returned if the chain runs out.
			while (!isBaseType(meta.getType(), types[i])) {
				meta = meta.getExtend();
				if (meta == null) {
					return null;
				}
			}
		}
		return meta;
	}

	/**
	 * Returns the type itself first and then all of its descendants depth-first; an unknown type
	 * gives an empty array.
	 */
	public MetadataInfo[] findMetadataByTypeExt(String type) {
		MetadataInfo meta = (MetadataInfo) allMeta.get(type);
		if (meta == null) {
			return new MetadataInfo[0];
		}
		List lMeta = new ArrayList();
		lMeta.add(meta);
		addChildren(lMeta, meta.getType());
		MetadataInfo[] metas = new MetadataInfo[lMeta.size()];
		lMeta.toArray(metas);
		return metas;
	}

	/**
	 * 查找该类型的所有子类
	 * 
	 * @param l
	 *            List
	 * @param type
	 *            String
	 */
	private void addChildren(List l, String type) {
		// Adds the metadata of every descendant type, recursing into each child before moving to
		// the next; child names missing from allMeta are skipped along with their subtrees.
		List lChildren = (List) meta2Children.get(type);
		if (lChildren != null) {
			synchronized (lChildren) {
				Iterator iter = lChildren.iterator();
				while (iter.hasNext()) {
					String item = (String) iter.next();
					MetadataInfo meta = (MetadataInfo) allMeta.get(item);
					if (meta != null) {
						l.add(meta);
						addChildren(l, meta.getType());
					}
				}
			}
		}
	}

	/**
	 * 按照类型查找元数据
	 * 
	 * @param type
	 *            String
	 * @return MetadataInfo
	 */
	public MetadataInfo findMetadataByType(String type) {
		return (MetadataInfo) allMeta.get(type);
	}

	/**
	 * 按照父类查找元数据
	 * 
	 * @param type
	 *            String
	 * @return MetadataInfo[]
	 */
	public MetadataInfo[] findMetadataByExtend(String type) {
		// Returns only direct children, in load order; a child name that has no metadata leaves a
		// null entry in the array.
		List lChildren = (List) meta2Children.get(type);
		if (lChildren == null) {
			return new MetadataInfo[0];
		}
		MetadataInfo[] metaes = new MetadataInfo[lChildren.size()];
		for (int i = 0; i < metaes.length; i++) {
			metaes[i] = (MetadataInfo) allMeta.get(lChildren.get(i));
		}
		return metaes;
	}

	/**
	 * 取得所有的元数据
	 * 
	 * @return MetadataInfo[]
	 */
	public MetadataInfo[] findAllMetadata() {
		// Copies the current metadata map's values in whatever order the map returns them.
		Collection col = allMeta.values();
		MetadataInfo[] metas = new MetadataInfo[col.size()];
		col.toArray(metas);
		return metas;
	}

	public MetadataInfo updateMetadata(MetadataInfo meta) throws UpdateException {
		throw new UnsupportedOperationException();
	}

	public MetadataInfo removeMetadata(String type) throws UpdateException {
		throw new UnsupportedOperationException();
	}

	public MetadataInfo createMetadata(MetadataInfo meta) throws UpdateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * 确定所有的元数据间的关系,包括属性,方法,性能等与父类的关联
	 */
	private void makeRelation() throws CloneNotSupportedException {
		// Sets each child type's parent object from the _meta2Children lists and then merges
		// inherited definitions into every type that has a parent.
		List allHasOwnerMeta = new ArrayList();
		synchronized (_meta2Children) {
			Iterator iter = _meta2Children.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String ownerType = (String) entry.getKey();
				MetadataInfo ownerMeta = (MetadataInfo) _allMeta.get(ownerType);
				List lChildren = (List) entry.getValue();
				synchronized (lChildren) {
					Iterator it = lChildren.iterator();
					while (it.hasNext()) {
						String childType = (String) it.next();
						MetadataInfo childMeta = (MetadataInfo) _allMeta
								.get(childType);
						// The parent is looked up by name in _allMeta.
						childMeta.setExtend(ownerMeta);
						allHasOwnerMeta.add(childMeta);
					}
				}
			}
		}
		// A type with a multi-level parent chain is merged once on its own and again each time it
		// is an ancestor of a later entry, which is why extendRelation checks for entries that are
		// already inherited.
		Iterator iter = allHasOwnerMeta.iterator();
		while (iter.hasNext()) {
			MetadataInfo meta = (MetadataInfo) iter.next();
			extendRelation(meta);
		}
	}

	/**
	 * 合并属性,方法,性能
	 * 
	 * @param meta
	 *            MetadataInfo
	 */
	private void extendRelation(MetadataInfo meta)
			throws CloneNotSupportedException {
		// Merges the parent's performances, statistics, attributes and methods into meta, after
		// first recursing so that the parent already holds what it inherits from its own parent.
		MetadataInfo owner = meta.getExtend();
		if (owner == null) {
			return;
		}
		if (owner.getExtend() != null) {
			extendRelation(owner);
		}
		// 处理性能
		List performances = meta.getPerformances();
		List ownerPerfs = owner.getPerformances();
		synchronized (performances) {
			Iterator iter = performances.iterator();
			while (iter.hasNext()) {
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				// 如果是扩展性能,但是找不到父类的对应性能信息,则删除该性能
				if (item.isExtend()) {
					if (ownerPerfs.indexOf(item) < 0) {
						iter.remove();
					}
				}
			}
		}
		// Each parent performance is cloned and marked as inherited. For example, with parent [p1,
		// p2] and child [c1, p2 with field f]: p1 is not found and is inserted at index 0 with a
		// null field name, giving [p1, c1, p2]; p2 is found at index 2 and is replaced in place by
		// the clone, which keeps field f.
		int i = 0;
		synchronized (ownerPerfs) {
			Iterator iter = ownerPerfs.iterator();
			while (iter.hasNext()) {
				PerformanceMetadata perf = (PerformanceMetadata) iter.next();
				PerformanceMetadata extendPerf = (PerformanceMetadata) perf
						.clone();
				extendPerf.setExtend(true);
				int index = performances.indexOf(extendPerf);
				if (index == -1) {
					extendPerf.setFieldName(null);
					performances.add(i, extendPerf);

				} else {
					extendPerf
							.setFieldName(((PerformanceMetadata) performances
									.get(index)).getFieldName());
					performances.remove(index);
					performances.add(index, extendPerf);
				}
				i++;
			}
		}
		// 重复上步关于性能的操作，用于处理统计表达信息
		List statistics = meta.getStatisticPerformances();
		List ownerStats = owner.getStatisticPerformances();
		synchronized (statistics) {
			Iterator iter = statistics.iterator();
			while (iter.hasNext()) {
				StatisticMetadata item = (StatisticMetadata) iter.next();
				// 如果是扩展的统计性能,但是找不到父类的对应性能信息,则删除该性能
				if (item.isExtend()) {
					if (ownerStats.indexOf(item) < 0) {
						iter.remove();
					}
				}
			}
		}
		i = 0;
		synchronized (ownerStats) {
			Iterator iter = ownerStats.iterator();
			while (iter.hasNext()) {
				StatisticMetadata perf = (StatisticMetadata) iter.next();
				StatisticMetadata extendStat = (StatisticMetadata) perf.clone();
				extendStat.setExtend(true);
				int index = statistics.indexOf(extendStat);
				if (index == -1) {
					extendStat.setFieldName(null);
					statistics.add(i, extendStat);
				} else {
					extendStat
							.setFieldName(((StatisticMetadata) statistics
									.get(index)).getFieldName());
					statistics.remove(index);
					statistics.add(index, extendStat);
				}
				i++;
			}
		}
		// Runs again because the performance and statistic lists have just changed.
		meta.checkPerformanceField();
		// 处理属性
		List attributes = meta.getAttributes();
		// If any attribute is already marked as inherited, this type was merged in an earlier
		// pass, so the method returns before adding the parent's attributes and methods a second
		// time.
		Iterator iter = attributes.iterator();
		for (;;) {
			if (!iter.hasNext()) {
				break;
			}
			AttributeMetadata attr = (AttributeMetadata) iter.next();
			// 已含有继承的属性时不再合并属性和方法
			if (attr.isExtend()) {
				return;
			}
		}
		// Sets the inherited flag on the child's own methods before the parent's methods are
		// added.
		List methods = checkerMethodIsExtend(meta, owner);
		i = 0;
		Iterator iter1 = null;
		synchronized (owner.getAttributes()) {
			iter1 = owner.getAttributes().iterator();
			while (iter1.hasNext()) {
				AttributeMetadata attr1 = (AttributeMetadata) iter1.next();
				AttributeMetadata extendAttr = (AttributeMetadata) attr1
						.clone();
				extendAttr.setExtend(true);
				// Inherited attributes are placed at the front, in the parent's order, followed by
				// the child's own attributes.
				attributes.add(i, extendAttr);
				i++;
			}
		}
		// 处理方法
		i = 0;
		// A parent method is copied only when the child has no method with the same name, so the
		// child's own definition overrides it; copies are placed at the front in the parent's
		// order.
		synchronized (owner.getMethods()) {
			iter1 = owner.getMethods().iterator();
			while (iter1.hasNext()) {
				MethodMetadata method = (MethodMetadata) iter1.next();
				if (meta.getMethod(method.getName()) == null) {
					MethodMetadata extendMethod = (MethodMetadata) method
							.clone();
					extendMethod.setExtend(true);
					methods.add(i, extendMethod);
					i++;
				}
			}
		}
	}

	/**
	 * Marks each of the child's methods as inherited when it equals the parent's method of the
	 * same name, and as its own otherwise; it returns the child's live method list.
	 */
	private List checkerMethodIsExtend(MetadataInfo meta, MetadataInfo owner) {
		List methods = meta.getMethods();
		Iterator iter = methods.iterator();
		MethodMetadata method;
		while (iter.hasNext()) {
			method = (MethodMetadata) iter.next();
			MethodMetadata oMethod = owner.getMethod(method.getName());
			if (!method.equals(oMethod))
				method.setExtend(false);
			else
				method.setExtend(true);
		}
		return methods;
	}

	/**
	 * 建立类型树
	 * 
	 * @see createConfigTree()
	 */
	private void createMetaTree() {
		// Puts a node for every type under the root in sorted order, then moves each type that has
		// a parent under its parent's node.
		ConfigTreeNode root = new ConfigTreeNode(DEFAULT_METATREE_ROOT_NAME);
		MetadataInfo[] metas = new MetadataInfo[_allMeta.values().size()];
		ConfigTreeNode[] nodes = new ConfigTreeNode[metas.length];
		_allMeta.values().toArray(metas);
		Arrays.sort(metas);
		for (int i = 0; i < metas.length; i++) {
			ConfigTreeNode node = new ConfigTreeNode(metas[i]);
			_allMetaNode.put(metas[i].getType(), node);
			root.insert(node, root.getChildCount());
			nodes[i] = node;
		}
		for (int i = 0; i < nodes.length; i++) {
			MetadataInfo owner = metas[i].getExtend();
			if (owner != null) {
				// binarySearch needs metas still sorted by the same natural order and needs the
				// parent to be among them, since its index is used directly.
				int index = Arrays.binarySearch(metas, owner);
				addSortNode(nodes[index], nodes[i], null);
			}
		}
		_mtm = new ConfigTreeModel(root);
	}

	/**
	 * 建立配置树
	 * 
	 * @see createMetaTree()
	 */
	private void createConfigTree() {
		// Builds the object tree from the sorted paths in a single pass: root, then type-group
		// nodes, then objects, then type groups under each object, and so on. It relies on the
		// natural sort order of MoInfo to visit every owner before the objects under it.
		if ("".equals(rootName)) {
			rootName = DEFAULT_ROOT_NAME;
		}
		ConfigTreeNode root = new ConfigTreeNode(rootName);
		Collection cMo = _allMo.values();
		MoInfo[] moes = new MoInfo[cMo.size()];
		cMo.toArray(moes);
		Arrays.sort(moes);
		ConfigTreeNode lastNode = root;
		short lastPath[];
		short thisPath[];
		// The code treats an object's path as two elements longer than its owner's, the extra two
		// being its type-group node and its own node. For example, with paths [1,5], [1,6], [2,7]
		// and [2,7,3,9]: [1,5] gets a new group under root; [1,6] climbs to that group and,
		// because element 0 matches, joins it; [2,7] climbs to the same group, finds that element
		// 0 differs, and opens a new group under root; [2,7,3,9] hangs a new group under [2,7].
		for (int i = 0; i < moes.length; i++) {
			thisPath = moes[i].getPath();
			lastPath = lastNode.getNodePath();
			// An object that is more than two elements deeper than the previous node has no owner
			// in the sorted sequence, and the load stops with BaseException.
			if (thisPath.length > lastPath.length + 2) {
				throw new BaseException("not found owner mo,this mo id is "
						+ moes[i].getId());
			}
			// The owner part of the path, which is every element except the last two, must equal
			// the same elements of the previous node's path.
			for (int j = 0; j < thisPath.length - 2; j++) {
				if (lastPath[j] != thisPath[j]) {
					throw new BaseException(
							"not found owner mo,this mo id is " + moes[i].getId());
				}
			}
			// Climbs back up from the previous node until its path is shorter than the new
			// object's path.
			for (; lastPath.length >= thisPath.length; lastPath = lastNode
					.getNodePath()) {
				lastNode = (ConfigTreeNode) lastNode.getParent();
			}
			// Here the previous node is a type group beside the new object, so the group's parent
			// holds the owner.
			if (lastPath.length == thisPath.length - 1) {
				Object obj = ((ConfigTreeNode) lastNode.getParent())
						.getUserObject();
				if (obj instanceof MoInfo) {
					moes[i].setOwner((MoInfo) obj);
				}
				// The same element means the same type group, so the object is appended to it;
				// otherwise a new group is opened under the owner.
				if (lastPath[thisPath.length - 2] == thisPath[thisPath.length - 2]) {
					ConfigTreeNode node = new ConfigTreeNode(moes[i]);
					addSortNode(lastNode, node, null);
					lastNode = node;
				} else {
					MetadataInfo meta = moes[i].getType();
					ConfigTreeNode node = new ConfigTreeNode(meta);
					lastNode = (ConfigTreeNode) lastNode.getParent();
					addSortNode(lastNode, node, null);
					ConfigTreeNode thisNode = new ConfigTreeNode(moes[i]);
					node.insert(thisNode, 0);
					lastNode = thisNode;
				}
			} else {
				// Here the previous node is the owner itself (or the root), so a new type group is
				// opened under it.
				Object obj = lastNode.getUserObject();
				if (obj instanceof MoInfo) {
					moes[i].setOwner((MoInfo) obj);
				}
				MetadataInfo meta = moes[i].getType();
				ConfigTreeNode node = new ConfigTreeNode(meta);
				addSortNode(lastNode, node, null);
				ConfigTreeNode thisNode = new ConfigTreeNode(moes[i]);
				node.insert(thisNode, 0);
				lastNode = thisNode;
			}
		}
		_ctm = new ConfigTreeModel(root);
		// 立刻建立viewModel
		_cvm = new ConfigViewModel(_ctm, this, false);
		_relationCvm = new ConfigViewModel(_ctm, this, true);
	}

	/**
	 * A null name is rejected; "" is accepted and is replaced by DEFAULT_ROOT_NAME at the next
	 * load.
	 */
	public void setRootName(String rootName) {
		if (rootName == null) {
			throw new IllegalArgumentException("rootName is null");
		}
		this.rootName = rootName;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	/**
	 * 返回树状视图模型
	 * 
	 * @return ConfigViewModel
	 */
	public ConfigViewModel getConfigViewModel(boolean hasRelation) {
		// true selects the view model built with relations, false the one built without them.
		if (hasRelation) {
			return relationCvm;
		}
		return cvm;
	}

	public ConfigViewModel getConfigViewModel() {
		return cvm;
	}

	public String getNamingPath(String dotId) {
		return getNamingPathById(dotId);
	}

	/**
	 * Resolves a caption path in three ways: an empty id gives the root, a loaded object uses its
	 * stored path, and any other id is parsed as a dotted path.
	 */
	public String getNamingPathById(String id) {
		if (id == null || id.length() == 0) {
			return getConfigViewModel().getPathCaption(new short[0]);
		} else {
			MoInfo mo = findMoById(id);
			if (mo != null) {
				return getConfigViewModel().getPathCaption(mo.getPath());
			} else {
				// Parsing an unknown id can fail; the failure is logged and null is returned
				// instead of being thrown.
				try {
					return getConfigViewModel().getPathCaption(
							BeanUtil.getIdbyDotId(id));
				} catch (Exception ex) {
					logger.error("获取节点全路径失败", ex);
					return null;
				}
			}
		}
	}

	public String getNamingPathByPath(short[] path) {
		if (path == null || path.length == 0) {
			return getConfigViewModel().getPathCaption(new short[0]);
		} else {
			return getConfigViewModel().getPathCaption(path);
		}
	}

	/**
	 * Resolves an attribute expression. Text wrapped in single quotes is returned as a constant,
	 * so "'abc'" gives abc, while a lone "'" gives null. In "parent.ip", the value of the parent
	 * attribute is used as an object id and ip is read from that object through the String
	 * overload; chains recurse in the same way.
	 */
	public String getMoAttribute(MoInfo mo, String name) {
		if (name == null) {
			return null;
		}
		// 单引号包围的为字符串常量
		if (name.startsWith("'")) {
			if (name.length() > 1 && name.endsWith("'")) {
				return name.substring(1, name.length() - 1);
			}
			return null;
		}
		int index = name.indexOf(".");
		// index > 0 means a name that starts with a dot is read as a plain attribute name.
		if (index > 0) {
			return getMoAttribute(mo.getAttribute(name.substring(0, index)),
					name.substring(index + 1));
		} else {
			return mo.getAttribute(name);
		}
	}

	/**
	 * Returns null for a null id or an id that is not in the current cache.
	 */
	public String getMoAttribute(String moId, String name) {
		if (moId == null) {
			return null;
		}
		MoInfo mo = allMo.get(moId);
		if (mo == null) {
			return null;
		}
		return getMoAttribute(mo, name);
	}

	public void updateConnections(ConnectionInfo[] conns) {
		throw new UnsupportedOperationException();
	}

	public void updateMoState(String moId, String state, boolean includeSub) {
		throw new UnsupportedOperationException();
	}

	public void updateMoState(String moId, String state1, String state2,
			boolean includeSub, String notes) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads STATE_LOCK for one object; it returns 0 when there is no row and wraps SQL failures in
	 * BaseException.
	 */
	public int getMoStateLock(String moid) {
		int stateLock = 0;
		String sql = "select STATE_LOCK from TF_TT_MO where ID=?";
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, moid);
			rs = ps.executeQuery();
			// If several rows match, the last row read wins.
			while (rs.next()) {
				stateLock = rs.getInt("STATE_LOCK");
			}
			return stateLock;
		} catch (SQLException e) {
			logger.error("对象状态的锁定操作出现异常！", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
	}

	public void stateLock(String moId, String stateLock, boolean includeSub) {
		throw new UnsupportedOperationException();
	}

	public void addMoStateLog(String id, String moId, String includeSub,
			String bstate, String lstate, String timerCtrol, String btime,
			String ltime, String notes, String bscriptid, String lscriptid) {
		throw new UnsupportedOperationException();
	}

	public void updateStateLog(String id, String btime, String ltime, String lscriptId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns one map per state-log row, keyed by column name, with the current lock value added
	 * as text.
	 */
	public List selectMoStateLog() {
		List list = new ArrayList();
		Map map = null;
		String sql = "select ID,MOID,INCLUDESUB,BSTATE,LSTATE,TIMERCTROL,BTIME,LTIME,BSCRIPTID,LSCRIPTID,NOTE from TF_TT_MO_STATE order by MOID";
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			con = source.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				map = new HashMap();
				map.put("MOID", rs.getString("MOID"));// 对象ID
				map.put("ID", rs.getString("ID"));// 策略ID
				map.put("INCLUDESUB", rs.getString("INCLUDESUB"));// 是否包含子节点
				map.put("BSTATE", rs.getString("BSTATE"));// 状态前
				map.put("LSTATE", rs.getString("LSTATE"));// 状态后
				map.put("TIMERCTROL", rs.getString("TIMERCTROL"));// 周期策略
				map.put("BTIME", rs.getString("BTIME"));// 开始时间
				map.put("LTIME", rs.getString("LTIME"));// 结束时间
				map.put("BSCRIPTID", rs.getString("BSCRIPTID"));// 状态前策略脚本ID
				map.put("LSCRIPTID", rs.getString("LSCRIPTID"));// 状态后策略脚本ID
				map.put("NOTE", rs.getString("NOTE"));// 注释
				// getMoStateLock opens its own connection, so each row briefly needs a second
				// connection from the source while this one is held.
				map.put("STATE_LOCK", getMoStateLock(rs.getString("MOID")) + "");// 锁定
				list.add(map);
			}
			return list;
		} catch (SQLException e) {
			logger.error("", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, stmt, con);
		}
	}

	/**
	 * Returns null for a null or empty id; otherwise it returns the object's rows newest BTIME
	 * first, each carrying the same lock value.
	 */
	public List selectMoStateLogByMoid(String moid) {
		if (moid == null || "".equals(moid)) {
			return null;
		}
		List list = new ArrayList();
		Map map = null;
		String sql = "";
		sql = "select ID,INCLUDESUB,BSTATE,LSTATE,TIMERCTROL,BTIME,LTIME,BSCRIPTID,LSCRIPTID,NOTE from TF_TT_MO_STATE where MOID=? order by BTIME desc";
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, moid);
			rs = ps.executeQuery();
			while (rs.next()) {
				map = new HashMap();
				map.put("MOID", moid);// 对象ID
				map.put("ID", rs.getString("ID"));// 策略ID
				map.put("INCLUDESUB", rs.getString("INCLUDESUB"));// 是否包含子节点
				map.put("BSTATE", rs.getString("BSTATE"));// 状态前
				map.put("LSTATE", rs.getString("LSTATE"));// 状态后
				map.put("TIMERCTROL", rs.getString("TIMERCTROL"));// 周期策略
				map.put("BTIME", rs.getString("BTIME"));// 开始时间
				map.put("LTIME", rs.getString("LTIME"));// 结束时间
				map.put("BSCRIPTID", rs.getString("BSCRIPTID"));// 状态前策略脚本ID
				map.put("LSCRIPTID", rs.getString("LSCRIPTID"));// 状态后策略脚本ID
				map.put("NOTE", rs.getString("NOTE"));// 注释
				map.put("STATE_LOCK", getMoStateLock(moid) + "");// 锁定
				list.add(map);
			}
			return list;
		} catch (SQLException e) {
			logger.error("", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * Returns null when no row has this ID; if several rows do, the last one read is returned.
	 */
	public Map selectMoStateLogById(String id) {
		Map map = null;
		String sql = "select MOID,INCLUDESUB,BSTATE,LSTATE,TIMERCTROL,BTIME,LTIME,BSCRIPTID,LSCRIPTID,NOTE from TF_TT_MO_STATE where ID=?";
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, id);
			rs = ps.executeQuery();
			while (rs.next()) {
				map = new HashMap();
				map.put("ID", id);// 策略ID
				map.put("MOID", rs.getString("MOID"));// 对象ID
				map.put("INCLUDESUB", rs.getString("INCLUDESUB"));// 是否包含子节点
				map.put("BSTATE", rs.getString("BSTATE"));// 状态前
				map.put("LSTATE", rs.getString("LSTATE"));// 状态后
				map.put("TIMERCTROL", rs.getString("TIMERCTROL"));// 周期策略
				map.put("BTIME", rs.getString("BTIME"));// 开始时间
				map.put("LTIME", rs.getString("LTIME"));// 结束时间
				map.put("BSCRIPTID", rs.getString("BSCRIPTID"));// 状态前策略脚本ID
				map.put("LSCRIPTID", rs.getString("LSCRIPTID"));// 状态后策略脚本ID
				map.put("NOTE", rs.getString("NOTE"));// 注释
				map.put("STATE_LOCK", getMoStateLock(rs.getString("MOID")) + "");// 锁定
			}
			return map;
		} catch (SQLException e) {
			logger.error("", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}

	}

	public void deleteMoStateLog(String id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 关联关系的处理
	 * 
	 * @param mo
	 *            MoInfo
	 * @param oldMo
	 *            MoInfo 修改前对象,修改前的关联关系(如果外部关联属性也需要动态修改,则指定该参数,否则为null)
	 */
	@SuppressWarnings("unchecked")
	private void standardMoConnection(MoInfo mo, MoInfo oldMo,
			boolean changeOther) {
		// Rebuilds the attribute-dependency connections that point at mo from its current
		// attribute values. Existing incoming ones are first taken out of the list and remembered
		// by source id and name, so that the same connection object can be reused.
		List conns = mo.getConnections();
		Map oldAttrConns = new HashMap();
		Iterator iter = conns.iterator();
		while (iter.hasNext()) {
			ConnectionInfo item = (ConnectionInfo) iter.next();
			if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND
					&& item.getToMoId().equals(mo.getId())) {
				// Properties compares by content, so a key holding one fromId-to-name entry
				// matches any other key with the same pair.
				Properties prop = new Properties();
				prop.setProperty(item.getFromMoId(), item.getName() == null ? ""
						: item.getName());
				oldAttrConns.put(prop, item);
				iter.remove();
			}
		}
		// 首先确定修改前修改后的属性连接是否改变
		if (oldMo != null) {
			synchronized (oldMo.getConnections()) {
				iter = oldMo.getConnections().iterator();
				while (iter.hasNext()) {
					ConnectionInfo item = (ConnectionInfo) iter.next();
					if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND
							&& item.getFromMoId().equals(mo.getId())) {
						conns.add(0, item);
					}
				}
			}
		}
		// 然后重新设置属性连接
		List attrs = mo.getType().getAttributes();
		int i = 0;
		synchronized (attrs) {
			iter = attrs.iterator();
			while (iter.hasNext()) {
				AttributeMetadata item = (AttributeMetadata) iter.next();
				// Only attributes of the object-reference value type create connections; an empty
				// value means no referenced object.
				if (item.getType() == AttributeMetadata.VALUE_MO) {
					String moId = mo.getAttributes().getProperty(item.getName());
					if (moId == null || moId.length() == 0) {
						continue;
					}
					Properties prop = new Properties();
					prop.setProperty(moId, item.getName());
					// A remembered connection with the same source id and attribute name is
					// reused; remembered ones that no attribute claims are left out, because they
					// were already removed above.
					ConnectionInfo conn = (ConnectionInfo) oldAttrConns
							.remove(prop);
					if (conn != null) {
						conns.add(i, conn);
						i++;
					} else {
						// A new connection is created only when the referenced id is loaded;
						// otherwise the reference is logged and skipped.
						MoInfo fromMo = _allMo.get(moId);
						if (fromMo == null) {
							logger.error("关联的对象不存在:" + moId);
							continue;
						}
						conn = new ConnectionInfo(moId, mo.getId(),
								ConnectionInfo.TYPE_ATTR_DEPEND, ConnectionInfo.DIRECTION_SINGLE, item.getName());
						conns.add(i, conn);
						i++;
					}
				}
			}
		}
		// 检测conns中的联接是否和其他的有重复,或者自己和自己关联
		Map m = new HashMap();
		List r = new ArrayList();
		String otherId;
		iter = conns.iterator();
		while (iter.hasNext()) {
			ConnectionInfo item = (ConnectionInfo) iter.next();
			otherId = item.getFromMoId().equals(mo.getId()) ? item.getToMoId()
					: item.getFromMoId();
			if (mo.getId().equals(otherId)) {
				throw new UpdateException("不允许自己关联自己");
			}
			Properties prop = new Properties();
			prop.setProperty(otherId, item.getName() == null ? "" : item
					.getName());
			ConnectionInfo conn = (ConnectionInfo) m.get(prop);
			if (conn == null) {
				m.put(prop, item);
				continue;
			}
			// For equal duplicates the earlier entry is queued for removal and the later one is
			// kept.
			if (conn.equals(item)) {
				r.add(conn);
				m.put(prop, item);
				continue;
			}
			// When two different connections share the same key, an attribute dependency wins over
			// an ordinary connection, and two attribute dependencies throw UpdateException.
			if (conn.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
				if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
					throw new UpdateException("对象之间多重引用");
				}
				iter.remove();
			} else {
				r.add(conn);
				m.put(prop, item);
			}
		}
		// conns.remove deletes the first equal entry, which for equal duplicates is the earlier
		// one.
		iter = r.iterator();
		while (iter.hasNext()) {
			Object item = iter.next();
			conns.remove(item);
		}
		if (changeOther) {
			changeConnectionInfo(mo, oldMo);
		}
	}

	/**
	 * Returns the live current map rather than a copy; a reflush replaces the field but not the
	 * map already returned.
	 */
	public Map getAllMo() {
		return this.allMo;
	}

	public int lockPath(String path, String lockedUser, String lockUser,boolean force) {
		throw new UnsupportedOperationException();
	}
	public int lockPath(String path, String lockedUser, String lockUser,boolean force,String notes) {
		throw new UnsupportedOperationException();
	}


	public void updateMoAttr(String moId, String attrName, String attrValue) {
		throw new UnsupportedOperationException();
	}

	public void updateMoAttr(String moId, String attrNames[], String attrValues[]) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Derives the dotted id from the node's path and parses the object's state as an integer; 10
	 * is returned when the argument is not a ConfigTreeNode, the node is the root, or the object
	 * is not loaded.
	 */
	public int getNodeState(Object o) {
		ConfigTreeNode node = null;
		String id = "";
		String state = "";
		MoInfo mo = null;
		if (o instanceof ConfigTreeNode) {
			node = (ConfigTreeNode) o;
			if (node.getNodePath().length > 0) {
				id = BeanUtil.getDotIdbyId(node.getNodePath());
			}
			if (findMoById(id) != null) {
				mo = allMo.get(id);
				state = mo.getState();
			}
		}
		if(!"".equals(state)){
			return Integer.parseInt(state);
		}else{
			return 10;
		}
	}

	public boolean copyMo(String moid, String id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns true when the object at this path, or any object below it, has state '-1';
	 * "rownum=1" limits an Oracle query to one row. Any failure is logged and returns false.
	 */
	public boolean isOnlineMoParentNode(String path) {
		String sql = "select id from tf_tt_mo t where rownum=1 and t.state = '-1' and (path=? or path like ?)";
		Connection conn = null;
		java.sql.PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, path);
			ps.setString(2, path + ".%");
			rs = ps.executeQuery();
			if(!rs.next()){
				return false;
			}
		} catch (Exception ex) {
			logger.error(ex);
			return false;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
		return true;
	}

	/**
	 * Matches objects of the type itself or of its direct child types only, excluding state '-1'.
	 * A null or empty type gives null, and a failure returns the objects collected so far.
	 */
	public List searchMoByType(String path, String type) {
		if (type == null || type.equals("")) {
			return null;
		}
		List list = new ArrayList();
		MoInfo moinfo = null;
		StringBuffer sql = new StringBuffer("select id from TF_TT_MO t ")
				.append("where  t.state != '-1' ")
				// 不是下线状态的MO
				.append(
						"and t.type in (select type from td_tt_metadata where extend =? or type = ? ) ");
		// 直接子类型和自己

		if (path != null && !path.equals("")) {
			// The path filter is optional, so the parameter indexes 3 and 4 are bound only when
			// this clause is added.
			sql.append("and (path=? or path like ?) ");
		}
		Connection conn = null;
		java.sql.PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, type);
			ps.setString(2, type);
			if (path != null && !path.equals("")) {
				ps.setString(3, path);
				ps.setString(4, path + ".%");
			}
			rs = ps.executeQuery();
			String id = "";
			while (rs.next()) {
				id = rs.getString(1);
				if (id != null && !id.equals("")) {
					moinfo = findMoById(id);
					if (moinfo != null) {
						list.add(moinfo);
					}
				}
			}
			return list;
		} catch (Exception ex) {
			logger.error(ex);
			return list;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * Replaces % and _ with substitute characters in both the stored caption and the search text,
	 * so that they match literally instead of acting as LIKE wildcards. For example, searching
	 * "50%" matches "load 50%" but not "500". A null caption fails inside the try block and yields
	 * an empty list.
	 */
	public List searchMoByCaption(String caption) {
		List list = new ArrayList();
		MoInfo moinfo = null;
		StringBuffer sql = new StringBuffer(
				"select id from TF_TT_MO t "
						+ "where  (replace(replace(caption, '%', 'ψ'), '_', 'ω') "
						+ "like '%'||?||'%') " + "and t.state!='-1' ");
		Connection conn = null;
		java.sql.PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, caption.replaceAll("%", "ψ").replaceAll("_", "ω"));
			rs = ps.executeQuery();
			String id = "";
			while (rs.next()) {
				id = rs.getString(1);
				if (id != null && !id.equals("")) {
					moinfo = findMoById(id);
					if (moinfo != null) {
						list.add(moinfo);
					}
				}
			}
			return list;
		} catch (Exception ex) {
			logger.error(ex);
			return list;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * Appending ".%" limits the match to real descendants, so start path "1.2" matches "1.2" and
	 * "1.2.5" but not "1.20"; only ids found in the cache are returned.
	 */
	public List searchMoByStartPath(String startPath) {
		if (startPath == null || "".equals(startPath)) {
			return null;
		}
		List list = new ArrayList();
		MoInfo moinfo = null;
		StringBuffer sql = new StringBuffer(
				"select id from TF_TT_MO t where  ( path=? or path like ? ) and t.state!='-1' ");// 等于自身
		// 或者子包含其下级对象
		Connection conn = null;
		java.sql.PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, startPath);
			ps.setString(2, startPath + ".%");
			rs = ps.executeQuery();
			String id = "";
			while (rs.next()) {
				id = rs.getString(1);
				if (id != null && !id.equals("")) {
					moinfo = findMoById(id);
					if (moinfo != null) {
						list.add(moinfo);
					}
				}
			}
			return list;
		} catch (Exception ex) {
			logger.error(ex);
			return list;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * Uses the same wildcard substitution as searchMoByCaption, on type captions, and resolves
	 * each matching type through the cache.
	 */
	public List searchMetadataByCaption(String caption) {
		List list = new ArrayList();
		MetadataInfo metadataInfo = null;
		StringBuffer sql = new StringBuffer(
				" select type from td_tt_metadata where replace(replace(caption, '%', 'ψ'), '_', 'ω') like '%'||?||'%' ");
		Connection conn = null;
		java.sql.PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, caption.replaceAll("%", "ψ").replaceAll("_", "ω"));
			rs = ps.executeQuery();
			String type = "";
			while (rs.next()) {
				type = rs.getString(1);
				if (type != null && !type.equals("")) {
					metadataInfo = findMetadataByType(type);
					if (metadataInfo != null) {
						list.add(metadataInfo);
					}
				}
			}
			return list;
		} catch (Exception ex) {
			logger.error(ex);
			return list;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * Returns the live list filled by allOnlineMo during the last load.
	 */
	public List findAllOnlineMo() {
		return allOnlineMo;
	}

	/**
	 * 找到所有下线状态的结构化对象ID
	 * 
	 * @return List - string
	 */
	public List allOnlineMo() {
		// Adds the id of each object with state '-1' to _allOnlineMo, skipping ids already
		// present, and returns that list. After a reflush both fields refer to the same list, so a
		// later call also changes what findAllOnlineMo returns.
		String sql = "select ID from tf_tt_mo t where t.state='-1'";
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String moid = rs.getString("ID");
				if (!_allOnlineMo.contains(moid)) {
					_allOnlineMo.add(moid);
				}
			}
		} catch (SQLException e) {
			logger.error("查找所有下线状态对象失败！", e);
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
		return _allOnlineMo;

	}

	/**
	 * 按状态查找所有的Mo
	 * 
	 * @return List
	 */
	public List findMoByState(String state) {
		// Resolves each matching id through the cache; an id missing from the cache adds null to
		// the list.
		List list = new ArrayList();
		String sql = "select ID from tf_tt_mo t where t.state=?";
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, state);
			rs = ps.executeQuery();
			while (rs.next()) {
				String moid = rs.getString("ID");
				list.add(findMoById(moid));
			}
		} catch (SQLException e) {
			logger.error("", e);
		} finally {
			BeanUtil.closeResource(rs, ps, con);
		}
		// An empty result, including one left empty after a logged SQL failure, is returned as
		// null rather than as an empty list.
		if (list != null && list.size() >= 1) {
			return list;
		} else {
			return null;
		}

	}

	public void offlineMo(String moid, String[] offlineMoIds) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 将字符串转换成以分号分隔的字节串
	 * 
	 * @param chineseStr
	 * @return String
	 */
	public String ChineseToBytesString(String chineseStr) {
		// Encodes the string with the platform's default charset and writes each signed byte in
		// decimal followed by ";", so "A" becomes "65;".
		if (chineseStr == null) {
			return null;
		}
		byte b[] = chineseStr.getBytes();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			result.append(b[i]).append(";");
		}
		return result.toString();
	}
	
	/**
	 * Reverses ChineseToBytesString: split drops the trailing empty piece, so "65;" gives "A"; the
	 * round trip needs the same default charset on both sides.
	 */
	public String bytesToChineseString(String bytesStr){
		if (bytesStr == null){
			return null;
		}
		String[] f = bytesStr.split(";");
		byte[] result = new byte[f.length];
		for (int i=0; i<f.length; i++){
			result[i] = new Byte(f[i]).byteValue();
		}
		return new String(result);
	}

	public void addPlugin(ConfigManagerPlugin cpin) {
		
	}

	/**
	 * 刷新配置
	 */
	public void run() {
		// Logs a failed reload instead of rethrowing it, so a scheduling thread keeps running and
		// the previous configuration stays current.
		try {
			reflush();
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

    @Override
    public MoInfo createMo(MoInfo moInfo, int source) throws UpdateException {
        return null;
    }

    @Override
    public List<MoInfo> findMoByResource(int resourceId) {
        return null;
    }

    @Override
    public MoInfo updateMo(MoInfo moInfo, int source) throws UpdateException {
        return null;
    }

    @Override
    public void updateMoAttr(String moId, String attrName, String attrValue,int source) {
        
    }

    @Override
    public void updateMoAttr(String moId, String[] attrNames, String[] attrValues,int source) {
        
    }

    @Override
    public int updateMoResource(String moId, int resourceId) throws Exception {
        return 0;
    }

    public void changeMoStat(int status, String moid, String userid, String notes,
            boolean issub){
    }
 
}
