/*
 * Builds an in-memory and database record, in table TF_TT_CCM_ANALYZE, of which collect template
 * last produced each attribute or performance field for each metadata type. addCcmInfo takes one
 * batch of raw data and resolves its service order to a template id. It turns each field into an
 * AnalyzeInfo through analyze, which consults the cache via seekFromCache, drops repeats, and
 * hands the rest to saveOrUpdate, which inserts new rows and updates known ones. _cacheMap groups
 * entries by metadata type; refresh rebuilds it from the table at init and after a failed write.
 * Nothing is recorded unless the collect flag is on.
 */
package com.ralsarex.toptea.sysmgr.ccm;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 采集配置分析管理
 * 
 * <p>
 * 收集所有类型服务工单下的属性名称和性能指标，假设用户一项运维任务只属于一种模板来处理，由此可以分析出每个属性名称或每个性能指标所服务的运维模板。<br>
 * 将收集到的属性名称或者性能指标与某个元数据类型对应起来，则可以知道某类型元数据使用哪些模板，也可以指定某个模板的子模块服务哪些管理对象。
 * </p>
 */
public class CcmAnalyzer {
	Log logger = LogFactory.getLog(CcmAnalyzer.class);

	/**
	 * 配置管理接口
	 */
	private ConfigManager configManager;

	/**
	 * 代理管理接口
	 */
	private AgentManager agentManager;

	/**
	 * 采集设置管理接口
	 */
	private CollectConfigManager ccm;

	/**
	 * 数据源
	 */
	private DataSource dataSource;

	/**
	 * 是否启用收集数据的标志
	 */
	private boolean isCollectFlag = false;

	/**
	 * 内存区，保存分析之后得到的数据
	 */
	private Map<String, List> _cacheMap = new HashMap<String, List>();

	/**
	 * 被分析信息表的写入SQL
	 */
	private static final String INSERT_SQL = "INSERT INTO TF_TT_CCM_ANALYZE(ID,METADATA_TYPE,FIELD_ID,FIELD_TYPE,TEMPLATE_ID) VALUES(?,?,?,?,?)";
	/**
	 * 被分析信息表的更新SQL
	 */
	private static final String UPDATE_SQL = "UPDATE TF_TT_CCM_ANALYZE SET TEMPLATE_ID=?,UPDATE_TIME=? WHERE ID=?";
	/**
	 * 被分析信息表的查询SQL
	 */
	private static final String SELECT_SQL = "SELECT ID,METADATA_TYPE,FIELD_ID,FIELD_TYPE,TEMPLATE_ID,UPDATE_TIME FROM TF_TT_CCM_ANALYZE ORDER BY FIELD_TYPE";
	/**
	 * 类型为属性
	 */
	public static final int TYPE_ATTRIBUTE = 0;
	/**
	 * 类型为性能指标
	 */
	public static final int TYPE_PERFORMANCE = 1;
	/**
	 * 类型为事件
	 */
	public static final int TYPE_EVENT = 2;
	/**
	 * 其他系统
	 */
	public static final String OTHER_SYSTEM = "[<other_system>]";

	/**
	 * 设置配置管理接口
	 * 
	 * @param configManager
	 *            配置管理接口
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * 设置代理管理接口
	 * 
	 * @param agentManager
	 *            代理管理接口
	 */
	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	/**
	 * 设置采集设置管理接口
	 * 
	 * @param ccm
	 *            采集设置管理接口
	 */
	public void setCollectConfigManager(CollectConfigManager ccm) {
		this.ccm = ccm;
	}

	/**
	 * 设置数据库连接池
	 * 
	 * @param dataSource
	 *            数据库连接池
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 设置是否启用收集数据的标志
	 * 
	 * @param isCollectFlag
	 *            是否启用收集数据的标志
	 */
	public void setCollectFlag(boolean isCollectFlag) {
		this.isCollectFlag = isCollectFlag;
	}

	/**
	 * 获得是否启用收集数据的标志
	 * 
	 * @return 返回是否启用收集数据的标志
	 */
	public boolean isCollectEnabled() {
		return isCollectFlag;
	}

	/**
	 * 初始化
	 */
	public void init() {
		// Loads the cache from the table, so setDataSource must have been called first; a failed
		// read is only logged and the cache stays empty.
		refresh();
	}

	/**
	 * 将数据加入分析队列
	 * 
	 * @param rawData
	 *            采集原始数据
	 */
	public void addCcmInfo(RawDataInfo rawData) {
		// With the flag off, which is its default, the data is dropped without touching the
		// service order, the cache or the database.
		if (!isCollectFlag) {
			return;
		}
		List dataList = new ArrayList();
		AnalyzeInfo result = null;
		// Kept when the service order lookup throws, including when it returns null and the
		// getTemplateId call then fails, so such data is filed under this marker instead of a
		// template id.
		String templateId = OTHER_SYSTEM;
		String soid = rawData.getServiceOrderId();
		try {
			ServiceOrder so = agentManager.getServiceOrder(soid);
			templateId = so.getTemplateId();
		} catch (Exception ex) {
			logger.warn("服务工单[" + soid + "]不存在，可能是外部系统采集的数据");
		}
		try {
			// 处理属性
			List list = rawData.getAttributes();
			// Each attribute entry is {metadata type, attribute name}; the events list of rawData
			// is not read by this method.
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					String[] fields = (String[]) list.get(i);
					result = analyze(fields[0], fields[1], TYPE_ATTRIBUTE,
							templateId);
					if (result != null) {
						dataList.add(result);
					}
				}
			}
			// 处理性能指标
			list = rawData.getPerformances();
			// Each performance entry is {managed object id, performance name}; analyze maps the id
			// to the object's type, so two objects of one type can yield the same field.
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					String[] fields = (String[]) list.get(i);
					result = analyze(fields[0], fields[1], TYPE_PERFORMANCE,
							templateId);
					if (result != null) {
						// Drops a result matching one already queued; e.g. objects A and B both of
						// type X reporting "cpu" give two AnalyzeInfo objects for (X, cpu, 1), and
						// only the first is kept. Because dataList holds Object, the
						// isDuplicated(Object) overload is called, and attributes never match
						// since their field type is 0.
						boolean isDuplicated = false; // 定义新变量保存是否重复的标志
						for (int j = 0; j < dataList.size(); j++) {
							if (result.isDuplicated(dataList.get(j))) {
								isDuplicated = true;
								break;
							}
						}
						if (!isDuplicated) {
							dataList.add(result);
						}
					}
				}
			}
			// Nothing is written when every field was skipped, for example when no performance
			// object id is known to configManager.
			if (dataList.size() > 0) {
				saveOrUpdate(dataList);
			}
		} catch (Exception ex) {
			// Runtime failures during analysis end the whole batch here; SQL failures are caught
			// inside saveOrUpdate instead.
			logger.error("处理采集分析数据失败", ex);
		}
	}

	/**
	 * 分析数据
	 * 
	 * @param key
	 *            属性时为元数据类型，性能指标时为管理对象 ID
	 * @param value
	 *            字段 ID（属性名称或性能指标名称）
	 * @param fieldType
	 *            字段类型，0为属性，1为性能指标，2为事件
	 * @param templateId
	 *            当前服务工单使用的采集模板
	 * @return 分析之后得到的结果
	 */
	private AnalyzeInfo analyze(String key, String value, int fieldType,
			String templateId) {
		String metadata = key;
		// Attributes already carry their metadata type in key; other field types carry a managed
		// object id that is resolved to the object's type, and an unknown id makes the field
		// skipped by returning null.
		if (fieldType != TYPE_ATTRIBUTE) {
			MoInfo mo = configManager.findMoById(key);
			if (mo == null) {
				return null;
			} else {
				metadata = mo.getType().getType();
			}
		}
		// A cache hit means the row already exists, so the cached object itself is changed and
		// returned, and saveOrUpdate sees its id and issues an update.
		AnalyzeInfo valueInCache = seekFromCache(metadata, value, fieldType);
		if (valueInCache == null) {
			// The new entry has no id, which is what makes saveOrUpdate choose an insert for it.
			AnalyzeInfo info = new AnalyzeInfo();
			info.setMetadataType(metadata);
			info.setFieldId(value);
			info.setFieldType(fieldType);
			info.setTemplateId(templateId);
			info.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			return info;
		} else {
			// The latest template always wins: a field last seen under template T1 and now under
			// T2 is re-pointed to T2 in the cache before the database is written.
			if (!valueInCache.getTemplateId().equals(templateId)) {
				valueInCache.setTemplateId(templateId);
			}
			valueInCache.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			return valueInCache;
		}
	}

	/**
	 * 保存或更新
	 * 
	 * @param list
	 *            要保存或更新的列表
	 */
	private synchronized void saveOrUpdate(List list) {
		// 定义连接
		Connection conn = null;
		// ps1 batches inserts and ps2 batches updates on one connection, so a single commit covers
		// both.
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		try {
			// 获得连接和Statement
			conn = dataSource.getConnection();
			if (logger.isDebugEnabled()) {
				logger.debug("分析数据入库,size=" + list.size());
			}
			ps1 = conn.prepareStatement(INSERT_SQL);
			ps2 = conn.prepareStatement(UPDATE_SQL);
			// 循环保存或更新
			AnalyzeInfo info = null;
			for (int i = 0; i < list.size(); i++) {
				info = (AnalyzeInfo) list.get(i);
				// A null id marks an entry built by analyze on a cache miss.
				if (info.getId() == null) {
					// 写入
					info.setId(StringUtil.createUUID());
					ps1.setString(1, info.getId());
					ps1.setString(2, info.getMetadataType());
					ps1.setString(3, info.getFieldId());
					ps1.setInt(4, info.getFieldType());
					ps1.setString(5, info.getTemplateId());
					ps1.addBatch();
					// 加入缓存
					save2Cache(info);
				} else {
					// 更新
					ps2.setString(1, info.getTemplateId());
					// Entries updated here are the cached objects already changed in analyze, so
					// only the row needs writing.
					ps2.setTimestamp(2, info.getUpdateTime());
					ps2.setString(3, info.getId());
					ps2.addBatch();
				}
			}
			// 批量运行
			ps1.executeBatch();
			ps2.executeBatch();
			// Commits only when the connection has auto-commit off; otherwise each statement was
			// already committed as it ran.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException sqlex) {
			// After a failed batch the cache may hold template changes and new ids that never
			// reached the table, so it is rebuilt from the table.
			logger.error("向TF_TT_CCM_ANALYZE更新数据失败", sqlex);
			// 重新加载缓存，使其与数据库一致
			refresh();
		} finally {
			// Closes both statements and the connection on every path, including after refresh has
			// run.
			BeanUtil.closeResource(ps1, ps2, conn);
		}
	}

	/**
	 * 保存数据到缓存中
	 * 
	 * @param info
	 *            要保存的数据
	 */
	private void save2Cache(AnalyzeInfo info) {
		// Groups entries by metadata type, appending to that type's list or starting a new one.
		if (_cacheMap.containsKey(info.getMetadataType())) {
			// 如果已经存在，则直接加入列表
			List l = _cacheMap.get(info.getMetadataType());
			l.add(info);
		} else {
			// 如果不存在，则创建新列表
			List l = new ArrayList();
			l.add(info);
			_cacheMap.put(info.getMetadataType(), l);
		}
	}

	/**
	 * 根据被管理对象 ID查看哪些模块使用了此管理对象
	 * 
	 * @param moId
	 *            被管理对象 ID
	 * @return 返回模块列表(字符串数组)，每个字符串数组由模板ID、名称、beanId、分组和模块采集周期5个元素组成。
	 */
	public List<String[]> getModulesByMoId(String moId) {
		// Returns at most one entry per template: the first module whose collect type
		// configManager.isBaseType accepts for the object's type, unless its effective period is
		// the forbid marker.
		MoInfo mo = configManager.findMoById(moId);
		Template[] templates = ccm.getAllTemplate();
		List<String[]> moduleList = new ArrayList<String[]>();
		for (int i = 0; i < templates.length; i++) {
			Module[] modules = templates[i].getModules();
			for (int j = 0; j < modules.length; j++) {
				if (configManager.isBaseType(modules[j].getCollectType(), mo
						.getType().getType())) {
					// 要把 采集周期为#的排除在外
					String period = (modules[j].getPeriod() == null || ""
							.equals(modules[j].getPeriod())) ? templates[i]
							.getPeriod() : modules[j].getPeriod();
					// The effective period is the module's own, or the template's when the
					// module's is null or empty; e.g. module "" under template "#" gives "#", so
					// this module is skipped and later modules of the same template are still
					// checked.
					if (CollectConfigManager.PERIOD_FORBID.equals(period)) {
						continue;
					}
					Information tplInfo = agentManager.getTemplateInfo(templates[i].getId());
					if (tplInfo != null) {
						moduleList.add(new String[] { tplInfo.getId(), tplInfo.getName(),
								tplInfo.getBeanId(),tplInfo.getGroup(),modules[j].getPeriod() });
					}
					// Reached whether or not agentManager knew the template, so each template
					// contributes at most one matching module.
					break;
				}
			}
		}
		return moduleList;
	}

	/**
	 * 根据被管理对象 ID查看采集的是哪些属性和性能指标
	 * 
	 * @param moId
	 *            被管理对象 ID
	 * @return 采集信息列表
	 */
	public List getCollectInfoByMoId(String moId) {
		// Returns the cache's own list for the object's type, not a copy, or null when no field of
		// that type has been recorded.
		MoInfo mo = configManager.findMoById(moId);
		String type = mo.getType().getType();
		if (_cacheMap.containsKey(type)) {
			return _cacheMap.get(type);
		}
		return null;
	}

	/**
	 * 从TF_TT_CCM_ANALYZE刷新数据
	 */
	private void refresh() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// The query runs before the cache is cleared, so a failure to connect or query leaves
			// the old contents in place.
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(SELECT_SQL);
			// 保存到内存
			synchronized (_cacheMap) {
				_cacheMap.clear();
				while (rs.next()) {
					AnalyzeInfo info = new AnalyzeInfo();
					info.setId(rs.getString(1));
					info.setMetadataType(rs.getString(2));
					info.setFieldId(rs.getString(3));
					info.setFieldType(rs.getInt(4));
					info.setTemplateId(rs.getString(5));
					info.setUpdateTime(rs.getTimestamp(6));
					// 保存到缓存中
					save2Cache(info);
				}
			}
		} catch (SQLException ex) {
			logger.error("读取TF_TT_CCM_ANALYZE表失败", ex);
		} finally {
			BeanUtil.closeResource(rs, stmt, conn);
		}
	}

	/**
	 * 返回在内存中缓存的节点个数
	 * 
	 * @return 返回节点个数
	 */
	public int getCachedMapSize() {
		// Counts metadata types, not entries.
		return _cacheMap.size();
	}

	/**
	 * 返回在内存中缓存的总量
	 * 
	 * @return 返回缓存的总量（被分析及转换之后的信息的总量）
	 */
	public int getTotalCacheSize() {
		// Sums the list sizes over all types; e.g. 3 entries for type X and 4 for type Y give 7.
		int i = 0;
		synchronized (_cacheMap) {
			// 获取值并遍历所有节点
			Iterator iter = _cacheMap.values().iterator();
			while (iter.hasNext()) {
				List l = (List) iter.next();
				i += l.size();
			}
		}
		return i;
	}

	/**
	 * 根据元数据类型、字段 ID和字段类型查找对应的元素
	 * 
	 * @param metadata
	 *            元数据类型
	 * @param fieldId
	 *            字段 ID
	 * @param fieldType
	 *            字段类型
	 * @return 返回找到的数据，如未找到则返回null值
	 */
	private AnalyzeInfo seekFromCache(String metadata, String fieldId,
			int fieldType) {
		// Linear scan of one type's list; both field id and field type must match, so the same
		// name used as an attribute and as a performance is two entries.
		if (_cacheMap.containsKey(metadata)) {
			List l = _cacheMap.get(metadata);
			// 遍历
			for (int i = 0; i < l.size(); i++) {
				AnalyzeInfo info = (AnalyzeInfo) l.get(i);
				// 直接判断
				if (info.getFieldId().equals(fieldId)
						&& info.getFieldType() == fieldType) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * <code>AnalyzeInfo</code> 中保存被分析信息
	 */
	public class AnalyzeInfo {
		/**
		 * 唯一标识
		 */
		private String id;
		/**
		 * 元数据类型
		 */
		private String metadataType;
		/**
		 * 字段 ID
		 */
		private String fieldId;
		/**
		 * 字段类型
		 */
		private int fieldType;
		/**
		 * 模板 ID
		 */
		private String templateId;
		/**
		 * 模板名称
		 */
		private String templateName;
		/**
		 * 更新时间
		 */
		private Timestamp updateTime;

		/**
		 * 获得唯一标识
		 * 
		 * @return 返回唯一标识
		 */
		public String getId() {
			return id;
		}

		/**
		 * 设置唯一标识
		 * 
		 * @param id
		 *            唯一标识
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * 获得字段 ID
		 * 
		 * @return 返回字段 ID
		 */
		public String getFieldId() {
			return fieldId;
		}

		/**
		 * 设置字段 ID
		 * 
		 * @param fieldId
		 *            字段 ID
		 */
		public void setFieldId(String fieldId) {
			this.fieldId = fieldId;
		}

		/**
		 * 获得字段类型
		 * 
		 * @return 返回字段类型
		 */
		public int getFieldType() {
			return fieldType;
		}

		/**
		 * 设置字段类型
		 * 
		 * @param fieldType
		 *            字段类型
		 */
		public void setFieldType(int fieldType) {
			this.fieldType = fieldType;
		}

		/**
		 * 获得元数据类型
		 * 
		 * @return 返回元数据类型
		 */
		public String getMetadataType() {
			return metadataType;
		}

		/**
		 * 设置元数据类型
		 * 
		 * @param metadataType
		 *            元数据类型
		 */
		public void setMetadataType(String metadataType) {
			this.metadataType = metadataType;
		}

		/**
		 * 获得模板 ID
		 * 
		 * @return 返回模板 ID
		 */
		public String getTemplateId() {
			return templateId;
		}

		/**
		 * 设置模板 ID
		 * 
		 * @param templateId
		 *            模板 ID
		 */
		public void setTemplateId(String templateId) {
			this.templateId = templateId;
		}

		/**
		 * 获得更新时间
		 * 
		 * @return 返回更新时间
		 */
		public Timestamp getUpdateTime() {
			return updateTime;
		}

		/**
		 * 设置更新时间
		 * 
		 * @param updateTime
		 *            更新时间
		 */
		public void setUpdateTime(Timestamp updateTime) {
			this.updateTime = updateTime;
		}

		/**
		 * 获得模板名称
		 * 
		 * @return 返回模板名称
		 */
		public String getTemplateName() {
			return templateName;
		}

		/**
		 * 设置模板名称
		 * 
		 * @param templateName
		 *            模板名称
		 */
		public void setTemplateName(String templateName) {
			this.templateName = templateName;
		}

		/**
		 * 是否重复数据，不一定相同
		 * 
		 * @param info
		 *            进行判断的<code>AnalyzeInfo</code>对象
		 * @return 返回是否重复，如果是，则返回true，否则返回false
		 */
		public boolean isDuplicated(AnalyzeInfo info) {
			// Repeats are judged on field id, field type and metadata type only; id, template and
			// update time are ignored.
			if (fieldId.equals(info.getFieldId())
					&& fieldType == info.getFieldType()
					&& metadataType.equals(info.getMetadataType())) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * 是否重复数据，不一定相同
		 * 
		 * @param obj
		 *            进行判断的对象
		 * @return 返回是否重复，如果是，则返回true，否则返回false
		 */
		public boolean isDuplicated(Object obj) {
			// Any argument that is not an AnalyzeInfo, null included, is never a repeat; otherwise
			// the test equals the typed overload.
			if (!(obj instanceof AnalyzeInfo)) {
				return false;
			}
			AnalyzeInfo info = (AnalyzeInfo) obj;
			if (fieldId.equals(info.getFieldId())
					&& fieldType == info.getFieldType()
					&& metadataType.equals(info.getMetadataType())) {
				return true;
			} else {
				return false;
			}
		}
	}

}
