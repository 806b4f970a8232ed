package com.ralsarex.toptea.sysmgr.cm;

import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

/**
 * Central access to configuration types (MetadataInfo) and instances (MoInfo), their trees, locks
 * and state logs. Change records go out under TOPIC and LOG_TYPE, using the TYPE_ and PROPERTIES_
 * keys declared here.
 */
public interface ConfigManager {
	/**
	 * 配置相关更新或状态（用户操作）发生变化的消息主题名称。&lt;br&gt;
	 */
	String TOPIC = "cm";

	/**
	 * 配置相关更新或状态（用户操作）发生变化的日志类型名称。接收该日志类型的日志记录可接收到配置更新或状态变化的消息：
	 * {@link com.ralsarex.toptea.sysmgr.cm.ConfigManager#TOPIC}。&lt;br&gt;
	 * 消息主题中的数据包含以下属性：
	 * <ul>
	 * <li>type - 日志类型id</li>
	 * <li>sn - 日志序列号，Long类型</li>
	 * <li>timestamp - 时间戳，Date类型</li>
	 * <li>category - 日志类</li>
	 * <li>priority - 日志优先级</li>
	 * <li>message - 日志消息，可以为null</li>
	 * <li>properties - 其它属性信息</li>
	 * </ul>
	 * 
	 */
	String LOG_TYPE = "cm";

	/**
	 * 操作类型：创建静态子类。&lt;br&gt;
	 */
	String TYPE_CREATE_METADATA = "createMetadata";

	/**
	 * 操作类型：创建（动）态实例。&lt;br&gt;
	 */
	String TYPE_CREATE_MO = "createMo";

	/**
	 * 操作类型：更新静态子类。&lt;br&gt;
	 */
	String TYPE_UPDATE_METADATA = "updateMetadata";

	/**
	 * 操作类型：更新（动）态实例。&lt;br&gt;
	 */
	String TYPE_UPDATE_MO = "updateMo";

	/**
	 * 操作类型：删除静态子类。&lt;br&gt;
	 */
	String TYPE_REMOVE_METADATA = "removeMetadata";

	/**
	 * 操作类型：删除（动）态实例。&lt;br&gt;
	 */
	String TYPE_REMOVE_MO = "removeMo";

	/**
	 * 操作类型：移动配置树节点。&lt;br&gt;
	 */
	String TYPE_UPDATE_TREE_NODE_PATH = "updateTreeNodePath";

	/**
	 * 操作类型：集中导入修改。&lt;br&gt;
	 */
	String TYPE_GROUP_UPDATE_MO = "groupUpdateMo";

	/**
	 * 操作类型：下线操作。&lt;br&gt;
	 */
	String TYPE_OFFLINE_MO = "offlineMo";

	/**
	 * 操作类型：上线操作。&lt;br&gt;
	 */
	String TYPE_ONLINE_MO = "onlineMo";

	/**
	 * 日志属性：新静态属性。&lt;br&gt;
	 */
	String PROPERTIES_NEW_METADATA = "newMetadata";

	/**
	 * 日志属性：新（动）态实例。&lt;br&gt;
	 */
	String PROPERTIES_NEW_MO = "newMo";

	/**
	 * 日志属性：静态原属性。&lt;br&gt;
	 */
	String PROPERTIES_OLD_METADATA = "oldMetadata";

	/**
	 * 日志属性：（动）态原实例。&lt;br&gt;
	 */
	String PROPERTIES_OLD_MO = "oldMo";

	/**
	 * 日志属性：静态属性类型名称。&lt;br&gt;
	 */
	String PROPERTIES_METADATA_TYPE = "metadatatType";

	/**
	 * 日志属性：（动）态实例ID。&lt;br&gt;
	 */
	String PROPERTIES_MO_ID = "moId";

	/**
	 * 日志属性：属性类型。&lt;br&gt;
	 */
	String PROPERTIES_TYPE = "type";

	/**
	 * 移动的配置树节点。&lt;br&gt;
	 */
	String PROPERTIES_MOVED_NODE = "movedNode";

	/**
	 * 移动前父节点。&lt;br&gt;
	 */
	String PROPERTIES_OLD_PARENT = "oldParent";

	/**
	 * 移动后父节点。&lt;br&gt;
	 */
	String PROPERTIES_NEW_PARENT = "newParent";

	/**
	 * 因移动节点而使得Path发生改变的子孙节点的列表。&lt;br&gt;
	 */
	String PROPERTIES_CHANGED_NODE_LIST = "changedNodeList";

	/**
	 * 操作类型：修改MO基本信息。&lt;br&gt;
	 */
	String PROPERTIES_CHANGE_MO_BASE = "changeMoBase";

	/**
	 * 操作类型：修改静态属性的数值。&lt;br&gt;
	 */
	String PROPERTIES_CHANGE_MO_ATTR = "changeMoAttr";

	/**
	 * 操作类型：修改MO的连接。&lt;br&gt;
	 */
	String PROPERTIES_CHANGE_MO_CONN = "changeMoConn";

	/**
	 * 日志属性：配置来源，
	 * 
	 * @see ConfigManager#SOURCE_UNKNOWN
	 * @see ConfigManager#SOURCE_MANUAL
	 * @see ConfigManager#SOURCE_AGENT
	 * @see ConfigManager#SOURCE_RESM
	 */
	String PROPERTIES_SOURCE = "source";

	/**
	 * 集中导入的MO信息列表。
	 */
	String PROPERTIES_MO_LIST = "moList";

	/**
	 * 配置来源：未知。&lt;br&gt;
	 */
	int SOURCE_UNKNOWN = -1;

	/**
	 * 配置来源：手工。&lt;br&gt;
	 */
	int SOURCE_MANUAL = 0;

	/**
	 * 配置来源：agent。&lt;br&gt;
	 */
	int SOURCE_AGENT = 1;

	/**
	 * 配置来源：RESM。&lt;br&gt;
	 */
	int SOURCE_RESM = 2;

	/**
	 * 新建配置属性，已存在的定义将被覆盖。&lt;br&gt;
	 * 
	 * @return 如果用指定的属性定义覆盖了已存在的属性定义，则返回原属性定义；否则返回null。
	 */
	MetadataInfo createMetadata(MetadataInfo metadata) throws UpdateException;

	/**
	 * 删除配置属性定义。&lt;br&gt;
	 * 
	 * @param type
	 *            属性类型id（包括路径）。
	 * @return 如果属性定义存在，则返回属性定义；否则返回null。
	 * @throws UpdateException
	 *             更新错误。
	 */
	MetadataInfo removeMetadata(String type) throws UpdateException;

	/**
	 * 修改配置属性定义。&lt;br&gt;
	 * 
	 * @param metadata
	 *            已完成修改的属性定义。
	 * @return 如果属性定义已存在，则返回原属性定义；否则返回null。
	 */
	MetadataInfo updateMetadata(MetadataInfo metadata) throws UpdateException;

	/**
	 * 取得所有配置属性定义信息。&lt;br&gt;
	 * 
	 * @return 所有配置属性定义信息。
	 */
	MetadataInfo[] findAllMetadata();

	/**
	 * 根据类型取得配置属性定义信息。&lt;br&gt;
	 * 
	 * @param type
	 *            类型名称。
	 * @return 配置属性定义信息。
	 */
	MetadataInfo findMetadataByType(String type);

	/**
	 * 根据类型模糊取得配置属性定义信息。&lt;br&gt;
	 * 
	 * @param type
	 *            类型名称。
	 * @return 配置属性定义信息。
	 */
	MetadataInfo[] findMetadataByTypeExt(String type);

	/**
	 * 取得指定类型列表的共同基类，如果任一类型不存在则返回null。&lt;br&gt;
	 * 
	 * @param types
	 *            类型列表，取空集合可取得所有路径的共同基类（即根节点）。
	 * @return 配置类型。
	 */
	MetadataInfo findBaseMetadata(String[] types);

	/**
	 * Argument order matters: the candidate subtype comes first and the candidate supertype
	 * second.
	 */
	boolean isBaseType(String subType, String superType);

	/**
	 * 增加动态信息，不检查MoInfo对象以及MetadataInfo对象是否存在。&lt;br&gt;
	 * 根据path构造树会忽略不存在的类型或实例，请在调用该方法前保证MoInfo对象以及MetadataInfo对象的存在。 &lt;br&gt;
	 * 
	 * @param mo
	 *            (动) 态实例。
	 * @return 如果指定ID的配置实例已存在，则返回原配置实例，并用新配置实例替换，否则返回null。
	 * @throws UpdateException
	 *             更新错误。
	 */
	MoInfo createMo(MoInfo mo) throws UpdateException;

	/**
	 * Overload of createMo(MoInfo) that also takes the configuration source, one of
	 * SOURCE_UNKNOWN, SOURCE_MANUAL, SOURCE_AGENT or SOURCE_RESM.
	 */
	MoInfo createMo(MoInfo mo, int source) throws UpdateException;

	/**
	 * 删除动态信息。&lt;br&gt;
	 * 
	 * @param id
	 *            (动) 态实例id。
	 * @return 如果配置实例不存在，则返回null；否则返回已删除的配置实例，并从配置树中删除。
	 * @throws UpdateException
	 *             更新错误。
	 */
	MoInfo removeMo(String id) throws UpdateException;

	/**
	 * 删除动态信息，删除前由插件验证是否允许删除。&lt;br&gt;
	 * 
	 * @param id
	 *            (动) 态实例id。
	 * @param flag
	 *            删除标志，如 {@link ConfigManagerPlugin#FORCE_DELETE_MO}。
	 * @return 已删除的配置实例。
	 * @throws UpdateException
	 *             更新错误。
	 */
	MoInfo removeMo(String id, char flag) throws UpdateException;

	/**
	 * 删除动态信息。&lt;br&gt;
	 * 
	 * @param path
	 *            (动) 态实例path。
	 * @return 如果配置实例不存在，则返回null；否则返回已删除的配置实例，并从配置树中删除。
	 * @throws UpdateException
	 *             更新错误。
	 */
	MoInfo removeMo(short[] path) throws UpdateException;

	/**
	 * Declares UpdateException like createMo and removeMo, so callers must handle a failed update.
	 */
	MoInfo updateMo(MoInfo mo) throws UpdateException;

	/**
	 * Overload that also takes the configuration source, one of the SOURCE_ values.
	 */
	MoInfo updateMo(MoInfo mo, int source) throws UpdateException;

	/**
	 * 获取所有的动态信息。&lt;br&gt;
	 * 
	 * @return 所有的 (动) 态实例。
	 */
	MoInfo[] findAllMo();

	/**
	 * 根据路径获取动态信息。&lt;br&gt;
	 * 
	 * @param dn
	 *            (动) 态实例路径。
	 * 
	 * @return （动)态实例。
	 */
	MoInfo findMoByDn(String dn);

	/**
	 * 根据类型获取动态信息。&lt;br&gt;
	 * 
	 * @param type
	 *            (动) 态实例类型。
	 * 
	 * @return （动)态实例。
	 */
	MoInfo[] findMoByType(String type);

	/**
	 * 根据类型模糊获取动态信息。&lt;br&gt;
	 * 
	 * @return （动)态实例。
	 */
	MoInfo[] findMoByTypeExt(String type);

	/**
	 * 获取动态信息。&lt;br&gt;
	 * 
	 * @param id
	 *            配置实例id。
	 * @return 指定ID的配置实例；如果不存在，返回null。
	 */
	MoInfo findMoById(String id);

	/**
	 * 获取动态信息。&lt;br&gt;
	 * 
	 * @param path
	 *            配置实例查找路径，该路径是配置实例ID数组。
	 * @return 指定路径的配置实例；如果不存在，返回null。
	 */
	MoInfo findMoByPath(short[] path);

	/**
	 * 获取动态信息。&lt;br&gt;
	 * 
	 * @param filter
	 *            查找过滤条件。
	 * @return 满足过滤条件的动态信息。
	 */
	MoInfo[] findMoByFilter(MoFilter filter);

	/**
	 * 获取指定配置实例所属的配置实例的id。&lt;br&gt;
	 * 
	 * @param id
	 *            依赖关系描述配置实例id。
	 * @return 所属的配置实例。
	 */
	MoInfo[] findMoByOwnerMo(String id);

	/**
	 * 获取指定配置实例类型所属的配置实例的id。&lt;br&gt;
	 * 
	 * @param id
	 *            依赖关系描述配置实例id。
	 * @param type
	 *            配置类型名称。
	 * @return 所属的配置实例。
	 */
	MoInfo[] findMoByOwnerMo(String id, String type);

	/**
	 * 取得配置树的树模型。&lt;br&gt;
	 * 
	 * @return 配置树的树模型。
	 */
	DefaultTreeModel getConfigTreeModel();

	/**
	 * 取得属性树的树模型。&lt;br&gt;
	 * 
	 * @return 属性树的树模型。
	 */
	DefaultTreeModel getMetaTreeModel();

	/**
	 * 取得配置树的树游标模型。&lt;br&gt;
	 * 
	 * @return 配置树的树游标模型。
	 */
	ConfigViewModel getConfigViewModel();

	/**
	 * 取得配置树的树游标模型。&lt;br&gt;
	 * 
	 * @param isOnline
	 *            是否返回在线MO。
	 * @return 配置树的树游标模型。
	 */
	ConfigViewModel getConfigViewModel(boolean isOnline);

	/**
	 * 根据继承类型取得所有子类型的配置属性定义信息
	 * 
	 * @param extend
	 *            类型名称。
	 * @return MetadataInfo[]。
	 */
	MetadataInfo[] findMetadataByExtend(String extend);

	/**
	 * 根据配置ID取规范名称
	 * 
	 * @param id
	 *            配置ID
	 * @return 规范名称
	 */
	String getNamingPath(String id);

	/**
	 * Takes an instance id as a string; getNamingPathByPath takes the short id path instead.
	 */
	String getNamingPathById(String id);

	/**
	 * paths is the same short id array form used by findMoByPath and removeMo(short[]).
	 */
	String getNamingPathByPath(short[] paths);

	/**
	 * Looks the attribute up on an instance already in hand; the next overload takes the instance
	 * id instead.
	 */
	String getMoAttribute(MoInfo mo, String attributeName);

	String getMoAttribute(String moId, String attributeName);

	/**
	 * 更新指定的连接信息。&lt;br&gt;
	 */
	void updateConnections(ConnectionInfo[] connectionList);

	/**
	 * 更改MO的状态。
	 * 
	 * @param id
	 *            MO的id。
	 * @param state
	 *            新状态。
	 * @param temporary
	 *            是否临时状态。
	 */
	void updateMoState(String id, String state, boolean temporary);

	/**
	 * 更改MO的状态。
	 * 
	 * @param id
	 *            MO的id。
	 * @param state
	 *            新状态。
	 * @param operator
	 *            操作员名称。
	 * @param temporary
	 *            是否临时状态。
	 * @param remark
	 *            备注文字。
	 */
	void updateMoState(String id, String state, String operator, boolean temporary, String remark);

	/**
	 * 为指定的配置树节点路径加锁或解锁。加锁和解锁操作必须配对使用。
	 * 
	 * @param path
	 *            被加锁和解锁的路径，其形式为点分隔形式的路径，即“id1.id2.id3”形式。
	 * @param optType
	 *            更新操作类型，如
	 *            {@link #TYPE_CREATE_MO}
	 *            。
	 * @param note
	 *            备注。
	 * @param lock
	 *            取true表示加锁，取false表示解锁。
	 * @see #TYPE_CREATE_MO
	 */
	int lockPath(String path, String optType, String note, boolean lock);

	/**
	 * 为指定的MO的属性上锁定。
	 */
	int lockPath(String path, String attribute, String state, boolean lock, String operator);

	/**
	 * 更新指定MO 的单个属性。
	 * 
	 * @param id
	 *            MO的id。
	 * @param caption
	 *            属性名称。
	 * @param value
	 *            属性值。
	 */
	void updateMoAttr(String id, String caption, String value);

	/**
	 * Overload that also takes the configuration source, one of the SOURCE_ values.
	 */
	void updateMoAttr(String id, String caption, String value, int source);

	/**
	 * 更新指定MO的多个属性。
	 * 
	 * @param id
	 *            MO的id。
	 * @param caption
	 *            属性名称数组。
	 * @param value
	 *            属性值数组。
	 */
	void updateMoAttr(String id, String[] caption, String[] value);

	/**
	 * caption and value are parallel arrays, with value[i] belonging to caption[i], so both need
	 * the same length. source takes a SOURCE_ value.
	 */
	void updateMoAttr(String id, String[] caption, String[] value, int source);

	/**
	 * 取得指定MO 的状态锁数量。
	 * 
	 * @param id
	 *            MO的id。
	 * @return 指定MO的状态锁数量。
	 */
	int getMoStateLock(String id);

	/**
	 * 为指定的MO状态上锁。
	 * 
	 * @param id
	 *            MO的id。
	 * @param state
	 *            状态描述字符串。
	 * @param lock
	 *            是否为加锁（false表示解锁）。
	 */
	void stateLock(String id, String state, boolean lock);

	/**
	 * 增加MO状态日志 mo_status_log
	 * 
	 * @param id
	 *            MO的id。
	 * @param type
	 *            MO的type。
	 * @param operate
	 *            状态变更类型
	 * @param operator
	 *            操作员名称。
	 * @param fromState
	 *            变更前状态
	 * @param toState
	 *            变更后状态
	 * @param clientIp
	 *            客户端IP
	 * @param serverIp
	 *            服务器IP
	 * @param data
	 *            返回信息
	 * @param result
	 *            结果
	 * @param day
	 *            日期，用来分目录
	 */
	void addMoStateLog(String id, String type, String operate, String operator, String fromState, String toState,
			String clientIp, String serverIp, String data, String result, String day);

	/**
	 * 修改受管资源对象状态时间配置 TF_TT_MO_STATE
	 * 
	 * @param id
	 *            日志记录ID
	 * @param btime
	 *            修改时间
	 * @param ltime
	 *            恢复时间
	 * @param lscriptId
	 *            新建的恢复脚本ID，为null时不变
	 */
	void updateStateLog(String id, String btime, String ltime, String lscriptId);

	/**
	 * 查询MoStateLog表
	 * 
	 * @return List
	 */
	List selectMoStateLog();

	/**
	 * 按MOID查询MoStateLog表
	 * 
	 * @return List
	 */
	List selectMoStateLogByMoid(String mo_id);

	/**
	 * 按关键字查询MoStateLog表
	 * 
	 * @return List
	 */
	Map selectMoStateLogById(String id);

	/**
	 * 删除MO状态日志
	 */
	void deleteMoStateLog(String id);

	/**
	 * 获取元素状态
	 * 
	 * @param node_id
	 *            元素ID
	 * @return int
	 */
	int getNodeState(Object node_id);

	/**
	 * 复制配置树元素
	 * 
	 * @param topid
	 *            要复制的MO
	 * @param targetid
	 *            目标MO
	 */
	boolean copyMo(String topid, String targetid);

	/**
	 * Raw List: the signature fixes no element type, so callers must cast each element. The same
	 * holds for the other List-returning search and find methods.
	 */
	List searchMoByType(String type, String keyword);

	List searchMoByStartPath(String path);

	List searchMoByCaption(String caption);

	List searchMetadataByCaption(String caption);

	List findMoByState(String state);

	/**
	 * 判断一个mo的父节点是否在线
	 * 
	 * @param id
	 * @return
	 */
	boolean isOnlineMoParentNode(String id);

	/**
	 * Declares plain Exception, so callers must catch Exception.
	 */
	void reflush() throws Exception;

	/**
	 * Paired with bytesToChineseString; both take and return String.
	 */
	String ChineseToBytesString(String ch);

	String bytesToChineseString(String bytes);

	/**
	 * 获取所有在线mo
	 * 
	 * @return List
	 */
	List findAllOnlineMo();

	/**
	 * 获取所有mo
	 * 
	 * @return List
	 */
	List allOnlineMo();

	/**
	 * Takes a single instance id and an array of ids.
	 */
	void offlineMo(String moId, String[] moIds);

	/**
	 * 根据MO的源查找该源下所有MO。
	 * 
	 * @param resource
	 *            MO的源。
	 * @return MO列表。
	 */
	List<MoInfo> findMoByResource(int resource);

	/**
	 * resource is the same int value that findMoByResource takes. Declares plain Exception.
	 */
	int updateMoResource(String moId, int resource) throws Exception;

	/**
	 * 更改网元子类的属性或者连接
	 * 
	 * @param option
	 *            1更改连接2更改子类
	 * @param metadataOld
	 *            如果是更改属性那么传静态属性,连接就传连接
	 * @param entry
	 *            更改后的静态属性/连接
	 * @param type
	 *            网元类型
	 * @param hasParent
	 *            是否存在父节点
	 */
	void changeMoStat(int option, String metadataOld, String entry, String type, boolean hasParent);

	/**
	 * 添加插件。&lt;br&gt;
	 * 
	 * @param plugin
	 *            插件。
	 */
	void addPlugin(ConfigManagerPlugin plugin);
}
