/*
 * Keeps an in-memory model of managed objects and their types, loaded from database tables and
 * kept in step with them as objects, types, connections, states and locks change. init reads all
 * type, member, object, attribute-value and connection rows through cursors sorted by type and
 * walked in step, links each type to its parent and copies inherited members, then builds a type
 * tree and an object tree whose levels alternate between type group nodes and object nodes. The
 * maps allMo, dn2Mo, meta2Moes, meta2Children and resource2MoMap, the two tree models and the
 * connection list held by each object are shared state that the create, update and remove methods
 * change together with the database. Changes are published as local events on the "cm" topic and
 * as messages on the CM channel. Two listeners apply peers' object messages to the caches without
 * database writes and answer full-configuration requests, while state rules, locks and searches
 * query and write their tables directly.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.exception.FormatException;
import com.ralsarex.toptea.sysmgr.activemq.IMessageListener;
import com.ralsarex.toptea.sysmgr.activemq.MessageCenter;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;
import com.ralsarex.toptea.util.StringUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.sql.DataSource;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Category;

/**
 * Lookups read the caches that init fills, so init (or reflush) must have run before other methods
 * are used. The setters for source, messageCenter, topicEventCenter, businessLogger and
 * codeManager must also have been called, since these fields are dereferenced without a null
 * check.
 */
public class ConfigManagerImpl implements ConfigManager {

    /**
     * Database methods take a fresh connection from this data source and close it through
     * BeanUtil.closeResource in a finally block.
     */
    private DataSource source;

    /**
     * Log4j category named after the ConfigManager interface; it takes technical errors, while
     * businessLogger records the change history.
     */
    private Category logger = Category.getInstance(ConfigManager.class);

    /**
     * Receives the change history: module "cm", the affected object or type id, and the text built
     * by the checker methods.
     */
    private BusinessLogger businessLogger;

    /**
     * Shared comparator that orders type names while the type-sorted cursors are walked in
     * seekType and makeAttribute, and orders labels in updateMo. The cursor walk only works when
     * the database sorts TYPE in the same order as this comparator.
     */
    private static final ChineseComparator comparator = new ChineseComparator();

    /**
     * Supplies the captions of MO_STATE codes that appear in state-change log texts.
     */
    private CodeManager codeManager;

    public void setCodeManager(CodeManager codeManager) {
        this.codeManager = codeManager;
    }

    /**
     * Method name to Method, filled from TF_TT_METHOD by loadEntities and emptied by reflush.
     */
    private Map allMethods = new HashMap();

    /**
    * 装载所有的对象类型
    */
    private Map allMeta = Collections.synchronizedMap(new HashMap());

    /**
    * 装载所有的对象元数据树节点
    */
    private Map allMetaNode = new HashMap();

    /**
    * 装载所有的对象
    */
    private ConcurrentHashMap<String, MoInfo> allMo = new ConcurrentHashMap<String, MoInfo>(8192);

    /**
     * Distinguished-name index. createMo, createMoSnap and updateMo refuse a non-empty dn that is
     * already held by another object, and they lock this map while writing it.
     */
    private Map dn2Mo = new HashMap();

    /**
    * 装载对象的型 - 对象数组
    */
    private Map meta2Moes = Collections.synchronizedMap(new HashMap());

    /**
    * 装载对象的型 - 子对象数组
    */
    private Map meta2Children = Collections.synchronizedMap(new HashMap());

    /**
     * Ids of objects whose state is "-1". allOnlineMo() reloads it from the table, and createMo,
     * updateMo and removeMo adjust it in place; findAllOnlineMo returns this same list.
     */
    private List allOnlineMo = new ArrayList();
    
    /**
     * Resource id to the objects bound to it. Id 0 means unbound and is not stored. Readers and
     * writers lock this map, and a list that becomes empty is removed, so an unbound id yields
     * null rather than an empty list.
     */
    private Map<Integer, List<MoInfo>> resource2MoMap = new HashMap<Integer, List<MoInfo>>();
    
    
    
    /**
     * Types arrive in TYPE order, and each type row drives the walk of the member and object
     * cursors in loadEntities.
     */
    private static final String metaSQL = "SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,SNAP_STORE,statistic FROM TD_TT_METADATA ORDER BY TYPE";

    /**
     * Sorted by TYPE so that the rows can be consumed type by type, and by ORDER_NO so that they
     * keep their list position; updateMetadataToDB renumbers ORDER_NO from each list position.
     */
    private static final String attMetaSQL = "SELECT TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,default_value,nullable FROM TD_TT_ATTRIBUTE_METADATA ORDER BY TYPE,ORDER_NO";

    /**
     * Same ordering rule as the attribute query, for performances.
     */
    private static final String pfmMetaSQL = "SELECT TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,FIELDNAME,EXTEND,precision,unit,statistic,gather,decimalDigits,lastZero FROM TD_TT_PERFORMANCE_METADATA ORDER BY TYPE, ORDER_NO";

    /**
     * Same ordering rule, for statistics.
     */
    private static final String statMetaSQL = "select type,name,caption,description,performanceName,modes,method,fieldname,extend from td_tt_statistic_metadata ORDER BY TYPE, ORDER_NO";

    /**
     * Sorted by TYPE then ID, so makeMo consumes one type's objects at a time and makeAttribute
     * can match them against attributeSQL, which uses the same TYPE, ID order.
     */
    private static final String moSQL = "SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,state_notes,lock_notes,sort_index,entry_time,state_stack,resource_id,state_lock FROM TF_TT_MO ORDER BY TYPE, ID";

    /**
     * Joined to TF_TT_MO only to get each value's object type, so its rows follow the object
     * order. Values whose object is not in TF_TT_MO do not appear.
     */
    private static final String attributeSQL = "SELECT M.TYPE,A.MO_ID,A.NAME,A.VALUE FROM TF_TT_ATTRIBUTE A, TF_TT_MO M WHERE A.MO_ID = M.ID ORDER BY M.TYPE, M.ID";

    /**
     * Ordered by FROM_MO_ID so that consecutive rows with the same source can reuse the object
     * looked up for the previous row in makeConnection.
     */
    private static final String connectionSQL = "SELECT FROM_MO_ID,TO_MO_ID,TYPE,DIRECTION,NAME FROM TF_TT_CONNECTION ORDER BY FROM_MO_ID";

    /**
     * The only unsorted query; it is read in full before the merged cursors are walked.
     */
    private static final String methodSQL = "SELECT * FROM TF_TT_METHOD";

    /**
     * Sorted by type and ORDER_NO like the other member queries.
     */
    private static final String methodMetaSQL = "SELECT type,name,caption,script,parameters,parallel,extend FROM TD_TT_METHOD_METADATA order by type,order_no";

    // 根节点名称
    private static final String DEFAULT_ROOT_NAME = "TOPTEA";

    private static final String DEFAULT_METATREE_ROOT_NAME = "所有的类型";

    /**
     * Object tree. Under the root, levels alternate between type group nodes (user object
     * MetadataInfo) and object nodes (user object MoInfo), and getNodeByPath finds an object node
     * by its short[] path. createConfigTree builds it, and reflush sets it to null until init runs
     * again.
     */
    private ConfigTreeModel ctm = null;

    /**
     * Type tree, with each type under its parent type and root types under a caption node;
     * allMetaNode maps each type name to its node here.
     */
    private DefaultTreeModel mtm = null;

    /**
     * Caption of the object tree root; an empty value is replaced by "TOPTEA" when the tree is
     * built.
     */
    private String rootName = "";

    /**
     * Local event channel; each fire method publishes a MapEvent on topic "cm" here before it
     * sends the CM message.
     */
    private TopicEventCenter topicEventCenter;

    /**
     * Both view models wrap the same object tree and are built together in createConfigTree. cvm
     * gives the path captions used in logs and naming paths and the node lookup used by lockPath.
     */
    private ConfigViewModel cvm;

    /**
     * View model built with the relation flag set; getConfigViewModel(true) returns it.
     */
    private ConfigViewModel relationCvm;

    /** 插件列表 */
    private List pluginList = new ArrayList();

    /**
     * Carries CM messages between instances: fire methods publish changes, MoInfoListener applies
     * peers' object changes, and CMSyncListener answers full-configuration requests on CM_SYNC.
     */
    private MessageCenter messageCenter;
    
    /**
     * Taken after loading ends in init; MoInfoListener drops any message whose TIME is older than
     * this.
     */
    private long startupTime;

    private static final String DELETE_MO_ATTRIBUTE = "delete tf_tt_attribute where mo_id=? and name=?";

    private static final String INSERT_MO_ATTRIBUTE = "insert into tf_tt_attribute(mo_id,name,value) values(?,?,?)";

    private static final String UPDATE_MO_ATTRIBUTE = "update tf_tt_attribute set value=? where mo_id=? and name=?";

    /**
     * Returns null between a reflush clearing the model and init rebuilding it.
     */
    public DefaultTreeModel getConfigTreeModel() {
        return ctm;
    }

    public DefaultTreeModel getMetaTreeModel() {
        return mtm;
    }

    public MessageCenter getMessageCenter() {
        return messageCenter;
    }

    public void setMessageCenter(MessageCenter messageCenter) {
        this.messageCenter = messageCenter;
    }

    /**
     * Plugins are consulted only by removeMo when its force argument is not 'f'. reflush does not
     * clear this list.
     */
    public void addPlugin(ConfigManagerPlugin cpin) {
        pluginList.add(cpin);
    }

    /**
     * The steps depend on each other in order. Objects need their types, and makeRelation needs
     * every type loaded. The type tree reads the parent links that makeRelation sets, and the
     * object tree assigns owners. makeAttrConnection needs every object cached to resolve
     * object-valued attributes. The listeners are registered only after startupTime is taken.
     */
    public void init() throws Exception {
        long time = System.currentTimeMillis();
        loadEntities();
        makeRelation();
        createMetaTree();
        createConfigTree();
        makeAttrConnection();
        allOnlineMo();
        // Elapsed milliseconds divided by 1000.0 gives seconds with a fraction, so 2350 ms prints
        // 2.35.
        System.out.println(new StringBuilder("[cm]加载对象,耗时")
                .append((System.currentTimeMillis() - time) / 1000.0).append("秒").toString());
        // 只处理启动之后产生的消息
        startupTime = System.currentTimeMillis();
        createMessageListener();
        createSyncMessageListener();
    }

    /**
     * Opens all eight result sets on one connection before reading any, because the type loop
     * advances them together. For each type row it consumes that type's attribute, performance,
     * method and statistic rows, then its objects with their attribute values. Each cursor stays
     * where the previous type left it, so all of them must be sorted by type in the same order.
     * Connections are read last, once every object is cached. A failure is logged and rethrown,
     * and every statement and the connection are closed in the finally block.
     */
    private void loadEntities() throws Exception {
        Connection con = null;
        Statement s1 = null, s2 = null, s3 = null, s4 = null, s5 = null, s6 = null, s7 = null, s8 = null, s9 = null;
        try {
            con = source.getConnection();

            // method
            s1 = con.createStatement();
            // The fetch size asks the driver for 256 rows per round trip.
            s1.setFetchSize(256);
            ResultSet methodRS = s1.executeQuery(methodSQL);
            while (methodRS.next()) {
                Method method = makeMethod(methodRS);
                allMethods.put(method.getName(), method);
            }

            s2 = con.createStatement();
            s2.setFetchSize(256);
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

            // makeMetadata returns null after the last type row, which ends the loop.
            MetadataInfo metaInfo;
            while (true) {
                metaInfo = makeMetadata(metaRS);
                if (metaInfo == null) {
                    break;
                }

                // Call order matters: makeStatisticMetadata ends with checkPerformanceField, which
                // must see the performances that were loaded just before.
                makeAttributeMetadata(metaInfo, attMetaRS);
                makePerformanceMetadata(metaInfo, pfmMetaRS);
                makeMethodMetadata(metaInfo, methodMetaRS);
                makeStatisticMetadata(metaInfo, statMetaRS);
                // The type is cached before its objects are read; makeMo then reads attribute
                // values through attributeRS, which follows moRS's TYPE, ID order.
                allMeta.put(metaInfo.getType(), metaInfo);

                makeMo(metaInfo, moRS, attributeRS);
            }

            // Connections are attached only after the objects of every type are cached, so both
            // ends can be found.
            makeConnection(connectionRs);
        } catch (Exception ex) {
            logger.error("", ex);
            throw ex;
        } finally {
            BeanUtil.closeResource(new Object[] { s1, s2, s3, s4, s5, s6, s7, s8, s9, con });
        }
    }

    private Method makeMethod(ResultSet rs) {
        return null;
    }

    /**
     * Moves the type cursor forward by one row and builds that type, returning null once the
     * cursor is exhausted. The parent is not linked here. Because a parent can sort after its
     * child, the type is only recorded under its parent's name in meta2Children, and makeRelation
     * resolves those names once all types exist.
     */
    private MetadataInfo makeMetadata(ResultSet rs) throws SQLException {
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

            // only root type has no extend class.
            if (!"".equals(extend)) {
                // meta2Children holds each parent's direct child type names; the list is created
                // on first use and put back each time.
                List children = (List) meta2Children.get(extend);
                if (children == null) {
                    children = new ArrayList();
                }

                children.add(type);
                meta2Children.put(extend, children);
            }

            // The parent slot is left null here; makeRelation fills it later.
            MetadataInfo meta = new MetadataInfo(type, caption, null, id, finalExtend, period, maxTime, primaryKey,
                    snapStore);

            meta.setStatistic(statistic);
            return meta;
        } else {
            return null;
        }
    }

    /**
     * Consumes every attribute row of this type. seekType places the cursor on the type's next row
     * or returns false, and the rs.next() at the end of the body moves past the row just read.
     */
    private void makeAttributeMetadata(MetadataInfo meta, ResultSet rs) throws SQLException {
        while (seekType(meta.getType(), rs)) {
            String name = rs.getString(2);
            String caption = rs.getString(3);
            String classInfo = rs.getString(4);

            boolean hide = rs.getBoolean(5);
            boolean passwd = rs.getBoolean(6);
            byte valueType = rs.getByte(7);

            String defaultValue = rs.getString(8);
            boolean nullAble = rs.getBoolean(9);
            AttributeMetadata attr = new AttributeMetadata(name, caption, classInfo, hide, passwd, valueType, false);
            attr.setDefaultValue(defaultValue);
            attr.setNullAble(nullAble);

            meta.addAttributeMetadata(attr);

            rs.next();
        }
    }

    /**
     * Same cursor protocol as makeAttributeMetadata. The extend flag comes from the table, so
     * inherited performances that updateMetadataToDB stored are read back as inherited;
     * extendRelation then replaces them with fresh clones of the parent's entries, keeping their
     * field names.
     */
    private void makePerformanceMetadata(MetadataInfo meta, ResultSet rs) throws SQLException {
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

            if (calculate && methodValue != null && methodValue.length() > 0) {
            }

            PerformanceMetadata perf = new PerformanceMetadata(name, caption, store, storeType, storeMode, calculate,
                    method, fieldName, extend, statistic);

            perf.setPrecision(precision);
            perf.setDecimalDigits(decimalDigits);
            perf.setLastZero(lastZero);

            // A NULL unit leaves PerformanceMetadata's own default unit in place.
            if (unit != null) {
                perf.setUnit(unit);
            }

            perf.setGatherMode(gatherMode);

            meta.addPerformanceMetadata(perf);

            rs.next();
        }
    }

    /**
     * Same cursor protocol. checkPerformanceField runs once per type after the type's performances
     * and statistics are both present, because init calls this reader after
     * makePerformanceMetadata.
     */
    private void makeStatisticMetadata(MetadataInfo meta, ResultSet rs) throws SQLException {
        while (seekType(meta.getType(), rs)) {
            String name = rs.getString(2);
            String caption = rs.getString(3);

            String description = rs.getString(4);
            String perfName = rs.getString(5);
            int mode = rs.getInt(6);
            String method = rs.getString(7);
            String fieldName = rs.getString(8);
            boolean extend = rs.getBoolean(9);

            StatisticMetadata stat = new StatisticMetadata(name, caption, description, perfName, method, fieldName,
                    mode, extend);

            meta.addStatisticMetadata(stat);

            rs.next();
        }

        meta.checkPerformanceField();
    }

    /**
     * Same cursor protocol; methods keep their ORDER_NO order.
     */
    private void makeMethodMetadata(MetadataInfo meta, ResultSet rs) throws SQLException {
        while (seekType(meta.getType(), rs)) {
            String name = rs.getString(2);
            String caption = rs.getString(3);
            String script = rs.getString(4);

            String parameters = rs.getString(5);
            boolean parallel = rs.getBoolean(6);
            boolean extend = rs.getBoolean(7);
            MethodMetadata mm = new MethodMetadata(name, caption, script, parameters, parallel, extend);
            meta.addMethodMetadata(mm);

            rs.next();
        }
    }

    /**
     * Applies object changes that other instances send on the CM channel. A message is a HashMap
     * holding MSG_ACT_ID, TIME and a payload. Non-object messages, non-map payloads and messages
     * older than startupTime are dropped. Create and remove go into the caches and the tree
     * without database writes and are then passed on through publishAccordingMessage, while update
     * only copies attributes. Exceptions are logged and not rethrown.
     */
    class MoInfoListener implements IMessageListener {
        public void onMessage(Message message) {
            if (message instanceof ObjectMessage) {
                try {
                    HashMap map;
                    long mesTime;
                    Serializable obj = ((ObjectMessage) message).getObject();
                    if (!(obj instanceof HashMap))
                        return;
                    map = (HashMap) obj;
                    // The fire methods put TIME as a Long from System.currentTimeMillis();
                    // converting it with toString and then parseLong also accepts a numeric
                    // string. A missing TIME throws, and the exception is logged.
                    mesTime = Long.parseLong(map.get("TIME").toString());

                    if (mesTime < startupTime)
                        return;

                    Object eventType = map.get("MSG_ACT_ID");
                    // The owner that arrived with the object is replaced by the local cached
                    // object found through ownerId, which fireCreateMo sets before sending. An
                    // empty ownerId leaves the deserialized owner in place.
                    if ("CM_C_MO".equals(eventType)) {// 创建对象
                        Object moObj = map.get("newMo");
                        MoInfo info = (MoInfo) moObj;
                        if (info.getOwnerId() != null && !info.getOwnerId().equals("")) {
                            info.setOwner(findMoById(info.getOwnerId()));
                        }
                        ConfigManagerImpl.this.createMoSnap(info);
                        // 重新发消息
                        messageCenter.publishAccordingMessage("CM", (ObjectMessage) message);
                        return;
                    } else if ("CM_U_MO".equals(eventType)) {// 更新对象
                        // Update messages carry the whole object, but only its attributes reach
                        // the cache (see updateMoSnap), and the message is not passed on.
                        MoInfo newMo = (MoInfo) map.get("newMo");
                        ConfigManagerImpl.this.updateMoSnap(newMo);
                    } else if ("CM_R_MO".equals(eventType)) {// 删除对象
                        // Only the top object's id is sent; removeMoSnap removes its whole subtree
                        // locally.
                        Object moObj = map.get("moId");
                        String moid = (String) moObj;
                        ConfigManagerImpl.this.removeMoSnap(moid);
                        messageCenter.publishAccordingMessage("CM", (ObjectMessage) message);
                        return;
                    }
                } catch (JMSException je) {
                    logger.error(je);
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
        }
    }

    private void createMessageListener() {
        messageCenter.addListener("CM", new MoInfoListener());
    }

    /**
     * Answers a CM_C_ALL_CFG request on CM_SYNC by replying through publishAccordingMessage2 with
     * the live allMeta and allMo maps, keyed ACTION_CM_ALL_META and ACTION_CM_ALL_MO. Other action
     * ids are ignored, and only JMSException is caught here.
     */
    class CMSyncListener implements IMessageListener {
        public void onMessage(Message message) {
            if (message instanceof ObjectMessage) {
                try {
                    Serializable obj = ((ObjectMessage) message).getObject();
                    if (obj instanceof HashMap) {
                        HashMap<String, String> map = (HashMap) obj;
                        String eventType = map.get("MSG_ACT_ID");
                        if ("CM_C_ALL_CFG".equals(eventType)) {
                            HashMap<String, Map> returnMap = new HashMap<String, Map>();
                            returnMap.put("ACTION_CM_ALL_META", allMeta);
                            returnMap.put("ACTION_CM_ALL_MO", allMo);
                            messageCenter.publishAccordingMessage2("CM_SYNC", (ObjectMessage) message, returnMap);
                        }
                    }
                } catch (JMSException e) {
                    logger.error("JMSException", e);
                }
            }
        }

    }

    private void createSyncMessageListener() {
        messageCenter.addListener("CM_SYNC", new CMSyncListener());
    }

    /**
     * Mirrors createMo for an object that another instance created. The object keeps the id and
     * path it was given, and nothing is written to the database and no event is fired. Under the
     * owner node's lock it refuses a dn already in dn2Mo, clones the object, finds or makes the
     * type group node, derives attribute connections, and registers the clone in allMo, dn2Mo and
     * meta2Moes before inserting its node.
     */
    private void createMoSnap(MoInfo mo) {
        ConfigTreeNode owner = null;
        ConfigTreeNode parent = null;
        // With no owner the object is top level and goes under the tree root; otherwise the
        // owner's node is found by the owner's path.
        if (mo.getOwner() == null) {
            owner = (ConfigTreeNode) ctm.getRoot();
        } else {
            owner = ctm.getNodeByPath(mo.getOwner().getPath()); // 通过得到节点，得到parent
        }

        if (owner == null) {
            throw new UpdateException("没有找到父节点");
        }
        MetadataInfo meta = (MetadataInfo) allMeta.get(mo.getType().getType());
        if (meta == null) {
            String msg = new StringBuilder("对象类型(").append(mo.getType().getType()).append(")不存在").toString();
            throw new UpdateException(msg);
        }

        MoInfo newMo = null;

        // Locking the owner node serialises creations under the same owner, so two of them cannot
        // both create a type group node or both pass the dn check. Creations under different
        // owners still run concurrently.
        synchronized (owner) {
            if (mo.getDn() != null && !"".equals(mo.getDn()) && dn2Mo.get(mo.getDn()) != null) {
                String msg = new StringBuilder("对象Dn(").append(mo.getDn()).append(")已被定义").toString();
                throw new UpdateException(msg);
            }

            try {
                // The cache keeps a clone whose owner is the object held by the owner node, not
                // the object that arrived in the message.
                newMo = (MoInfo) mo.clone();
                if (owner != ctm.getRoot()) {
                    newMo.setOwner((MoInfo) owner.getUserObject());
                }
            } catch (CloneNotSupportedException ex) {
                throw new UpdateException(ex);
            }

            ConfigTreeNode c;
            // A type group node's id equals its type's id, so this finds the group for the
            // object's type among the owner's children; when there is none a new group is made
            // below.
            for (int i = 0; i < owner.getChildCount(); i++) {
                c = (ConfigTreeNode) owner.getChildAt(i);
                if (c.getNodeId() == meta.getId()) {
                    parent = c;
                    break;
                }
            }

            boolean addMeta = false;
            if (parent == null) {
                parent = new ConfigTreeNode(meta);
                addMeta = true;
            }

            // 关联属性配置的模板，建立连接和属性。
            standardMoConnection(newMo, null, false);

            ConfigTreeNode node = new ConfigTreeNode(newMo);

            allMo.put(newMo.getId(), newMo);
            if (!"".equals(newMo.getDn())) {
                synchronized (dn2Mo) {
                    dn2Mo.put(newMo.getDn(), newMo);
                }
            }

            // Check, lock, recheck: the owner lock does not cover creations under other owners, so
            // this makes sure each type gets exactly one list even when such creations race.
            List list = (List) meta2Moes.get(newMo.getType().getType());
            if (list == null) {
                // check again
                synchronized (meta2Moes) {
                    list = (List) meta2Moes.get(newMo.getType().getType());

                    if (list == null) {
                        list = Collections.synchronizedList(new ArrayList());
                        meta2Moes.put(newMo.getType().getType(), list);
                    }
                }
            }

            list.add(newMo);

            // A new group receives the object first and is then inserted into the owner through
            // the model, so listeners see a single insertion that already contains the object; an
            // existing group gets the object appended at its end.
            if (addMeta) {
                parent.insert(node, 0);
                addSortNode(owner, parent, ctm);
            } else {
                addSortNode(parent, node, ctm);
            }

        }
    }

    /**
     *  更新了内存模型的数据，而树节点不会。
     **/
    private void updateMoSnap(MoInfo newMo) {
        // Applies an update from another instance by copying each attribute of the received object
        // onto the cached one. Caption, state, dn and the other base fields, and the connection
        // lists, stay as they are. Attributes missing from the received object keep their cached
        // values. An unknown id is logged and the update is ignored.
        MoInfo oldMo = allMo.get(newMo.getId());
        if (oldMo == null) {
            logger.error(new StringBuilder("同步Mo缓存失败，对象不存在，id=").append(newMo.getId()).append(",caption=")
                    .append(newMo.getCaption()).toString());
            return;
        }

        // 关联属性配置的模板，建立连接和属性。
        standardMoConnection(newMo, oldMo, false);
        // 只更新属性
        Properties newProps = newMo.getAttributes();
        Enumeration e = newProps.propertyNames();
        String propName;
        while (e.hasMoreElements()) {
            propName = (String) e.nextElement();
            oldMo.setAttribute(propName, newProps.getProperty(propName));
        }
        newMo = null;
    }

    /**
     * 删除的对象包括自身及下面的子对象，所以其中要清除很多注册信息的内容 .
     */
    private void removeMoSnap(String dotId) {
        // Removes an object and its subtree after another instance deleted them, with no database
        // work, plugin check or event. An unknown id throws UpdateException, which the listener
        // logs. walkChildren takes the descendants out of allMo under the allMo lock.
        // removeMoesFromMap then clears every index for the whole list, and removeAllConnection
        // detaches the removed objects from surviving peers. Finally the node is removed from the
        // tree, together with its type group if that group is left empty.
        MoInfo oldMo = allMo.get(dotId);
        if (oldMo == null) {
            throw new UpdateException(new StringBuilder("对象不存在:").append(dotId).toString());
        }
        List list = new ArrayList();
        Map tempMoes = null;
        ConfigTreeNode node = null;
        synchronized (allMo) {
            tempMoes = new HashMap();
            node = ctm.getNodeByPath(oldMo.getPath());
            list.add(oldMo);
            walkChildren(node, list, tempMoes);
        }

        removeMoesFromMap(list);
        removeAllConnection(list);// 删除所有的连接
        ConfigTreeNode parent = (ConfigTreeNode) node.getParent();
        ctm.removeNodeFromParent(node);
        if (parent.isLeaf()) {
            ctm.removeNodeFromParent(parent);
        }
    }

    /**
     * 为所有的对象关联属性配置的模板，建立连接和属性。
     */
    private void makeAttrConnection() {
        // Runs once at init after every object is cached. Because changeOther is true, each
        // object's derived attribute connections are also added to the list of the object at the
        // other end through changeConnectionInfo. The connection table does not supply these
        // links, since TYPE_ATTR_DEPEND connections are not written by this class.
        Iterator iter = allMo.values().iterator();

        while (iter.hasNext()) {
            MoInfo item = (MoInfo) iter.next();
            this.standardMoConnection(item, null, true);// 关联属性配置的模板，建立连接和属性。
        }
    }

    /**
     * 重新加载所有的对象。
     */
    public synchronized void reflush() throws Exception {
        // Synchronized so that two reloads do not interleave. Lookups on other threads are not
        // locked out and can see empty caches and null tree models until init finishes.
        // pluginList, rootName and the injected collaborators are kept.
        ctm = null;
        mtm = null;
        allMo.clear();
        allMeta.clear();
        allMetaNode.clear();
        dn2Mo.clear();
        meta2Moes.clear();
        meta2Children.clear();
        allMethods.clear();
        resource2MoMap.clear();
        init();
    }


    /**
     * 查找合适的type节点
     * 不好说，这个比较方法和classloader的delegation模型有点像，如果查到最后一个了
     * 假如查询名称在字符串中间，那么返回false
     *
     * @param type
     * @param rs
     * @return
     * @throws SQLException
     */
    private boolean seekType(String type, ResultSet rs)
            throws SQLException {
        // Places a type-sorted cursor on the next row of the given type and reports whether there
        // is one. getRow() is 0 before the first row, so the first call moves onto row one; an
        // exhausted cursor returns false. Rows whose type sorts before the target are skipped. The
        // cursor stops on the first row whose type is equal (true) or greater (false), and leaves
        // that row for a later type. Example: for target "B" over rows A, A, B, C, two A rows are
        // skipped and it returns true on B. After the caller reads B and calls next(), the next
        // call stops on C and returns false.
        if (rs.getRow() == 0 && !rs.next()) //尝试next
        {
            return false; //第一次找
        }

        if (rs.isAfterLast()) // next 时已经是最后一行
        {
            return false;
        }

        int c;

        for (;;) {
            // 查找
            String aType = rs.getString(1);
            // c > 0 means the row's type sorts before the target; such rows are skipped, so rows
            // of types with no metadata row are dropped here.
            c = comparator.compare(type, aType);

            if (c > 0) {
                if (!rs.next()) {// 查到最后一个仍然比自己小
                    return false;
                }
            } else {
                break;
            }
        }
        if (c == 0) {
            return true;
        } else {// 工作在多种对象加载时
            return false;
        }
    }

    /**
     * Consumes this type's object rows using seekType. Each object gets its attribute values from
     * attRS and is then indexed in allMo, dn2Mo, meta2Moes and the resource cache. Owners and tree
     * nodes are assigned later by createConfigTree. setResourceId must come before
     * _addToResource2MoCache, which files the object under that id and skips 0.
     */
    private void makeMo(MetadataInfo meta, ResultSet moRS, ResultSet attRS)
            throws SQLException {

        while (seekType(meta.getType(), moRS)) {
            String id = moRS.getString(2); //id
            String dotPath = moRS.getString(3); //dotPath
            // PATH holds the dotted text of the short[] tree path; BeanUtil parses it.
            short[] path = BeanUtil.getIdbyDotId(dotPath);
            String dn = moRS.getString(4); //dn
            // Null dn and caption become empty strings, so later code can call equals on them and
            // compare them with "".
            dn = (dn == null) ? "" : dn;
            String caption = moRS.getString(5); //caption
            caption = (caption == null) ? "" : caption;
            int period = moRS.getInt(6); //period;
            int maxTime = moRS.getInt(7); //maxTime;

            MoInfo mo = new MoInfo(meta, id, path, caption, dn, period, maxTime);
            mo.setDescription(moRS.getString(8));
            mo.setState(moRS.getString(9));
            mo.setLockUser(moRS.getString(10));
            mo.setStateNotes(moRS.getString(11));
            mo.setLockNotes(moRS.getString(12));
            mo.setSortIndex(moRS.getInt(13));
            mo.setEntryTime(moRS.getDate(14));
            mo.setStateStackAsString(moRS.getString(15));

            makeAttribute(mo, attRS);
            // 插入mo
            allMo.put(mo.getId(), mo);
            if (mo.getDn() != null) {
                dn2Mo.put(mo.getDn(), mo);
            }
            // The list is synchronized because createMo and removeMo change it while other threads
            // read it.
            List moes = (List) meta2Moes.get(mo.getType().getType());
            if (moes == null) {
                moes = Collections.synchronizedList(new ArrayList());
            }
            moes.add(mo);
            meta2Moes.put(mo.getType().getType(), moes); //put结果没必要检查
            mo.setResourceId(moRS.getInt(16));
            _addToResource2MoCache(mo);
            mo.setStateLock(moRS.getInt(17)); //设置状态锁定标识
            moRS.next();
        }
    }

    /**
     * 为指定 MoInfo 建立属性
     *
     * @param mo
     * @param rs
     * @throws SQLException
     */
    private void makeAttribute(MoInfo mo, ResultSet rs)
            throws SQLException {
        // Reads one object's attribute values from a cursor sorted by type and then object id,
        // starting where the previous object stopped. Rows with a null type are skipped, and so
        // are rows of an earlier type or of a smaller id within the type. On the first row of a
        // later object it returns and leaves that row for the next call. Ids are ordered by
        // String.compareTo, so the database must order ID the same way. Example: for objects 10
        // and 20 of one type and rows 05, 10, 10, 20, the 05 row is skipped, both 10 rows go to
        // object 10, and the call returns on the 20 row.
        if (rs.getRow() == 0 && !rs.next()) //尝试next
        {
            return;
        }

        if (rs.isAfterLast()) // next 时已经是最后一行
        {
            return;
        }

        for (;;) {
            String aType = rs.getString(1);
            String aId = rs.getString(2);

            if (aType == null) {
                if (!rs.next()) {
                    return;
                }
                continue;
            }

            int c = comparator.compare(mo.getType().getType(), aType);

            if (c == 0) {
                c = mo.getId().compareTo(aId);
            }

            if (c > 0) {
                if (!rs.next()) {
                    return;
                }
                continue;
            }

            if (c < 0) {
                return;
            }

            String name = rs.getString(3);
            String value = rs.getString(4);

            // A NULL value is stored as an empty string, the form that updateMoAttr and the other
            // writers treat as no value.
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
     * 读取连接，并把每个连接挂到两端的对象上
     *
     * @param rs ResultSet
     * @throws SQLException
     */
    private void makeConnection(ResultSet rs)
            throws SQLException {
        // Each row becomes one ConnectionInfo shared by both end objects' lists, so later removals
        // by equals act on the same instance. Rows with an end that is not cached are dropped.
        // Because rows are ordered by FROM_MO_ID, consecutive rows from one source reuse lastMo
        // instead of looking it up again; a missing source leaves lastMo null, so the next row
        // does the lookup again.
        MoInfo lastMo = null;

        while (rs.next()) {
            String fromDotId = rs.getString(1);
            String toDotId = rs.getString(2);
            byte connType = rs.getByte(3);
            byte direction = rs.getByte(4);
            String name = rs.getString(5);
            // 创建连接
            ConnectionInfo con = new ConnectionInfo(fromDotId, toDotId,
                    connType, direction, name);
            MoInfo fromMo = null;

            if ((lastMo != null) && lastMo.getId().equals(fromDotId)) {
                fromMo = lastMo;
            } else {
                fromMo = allMo.get(fromDotId);
                lastMo = fromMo;
            }

            MoInfo toMo = allMo.get(toDotId);

            if ((fromMo != null) && (toMo != null)) {
                fromMo.getConnections().add(con);
                toMo.getConnections().add(con);
            }
        }
    }

    /**
     * @param ownerId String MO id
     * @return MoInfo[]
     */
    public MoInfo[] findMoByOwnerMo(String ownerId) {
        // Lists an owner's direct child objects by walking the object tree: the owner node's
        // children are type group nodes, and their children are the objects. A null ownerId stands
        // for the tree root, which gives all top-level objects. The result goes group by group in
        // node order, and deeper descendants are not included.
        ConfigTreeNode ownerNode = null;
        if (ownerId == null) {
            ownerNode = (ConfigTreeNode) ctm.getRoot();
        } else {
            MoInfo ownerMo = findMoById(ownerId);
            ownerNode = ctm.getNodeByPath(ownerMo.getPath());
        }
        if (ownerNode == null) {
            throw new BaseException("无法找到宿主对象:" + ownerId);
        }
        List list = new ArrayList();
        for (int i = 0; i < ownerNode.getChildCount(); i++) {
            TreeNode metaNode = ownerNode.getChildAt(i);
            for (int j = 0; j < metaNode.getChildCount(); j++) {
                list.add(((ConfigTreeNode) metaNode.getChildAt(j)).getUserObject());
            }
        }
        MoInfo[] moes = new MoInfo[list.size()];
        list.toArray(moes);
        return moes;
    }

    /**
     * @param ownerId String MO id
     * @return MoInfo[]
     */
    public MoInfo[] findMoByOwnerMo(String ownerId, String type) {
        // Same as the one-argument form but keeps only groups whose type is the given type or one
        // of its subtypes, tested with isBaseType(type, groupType). An empty ownerId also stands
        // for the root here.
        ConfigTreeNode ownerNode = null;
        if (ownerId == null || ownerId.length() == 0) {
            ownerNode = (ConfigTreeNode) ctm.getRoot();
        } else {
            MoInfo ownerMo = findMoById(ownerId);
            ownerNode = ctm.getNodeByPath(ownerMo.getPath());
        }
        if (ownerNode == null) {
            throw new BaseException("无法找到宿主对象:" + ownerId);
        }
        List list = new ArrayList();
        for (int i = 0; i < ownerNode.getChildCount(); i++) {
            ConfigTreeNode metaNode = (ConfigTreeNode) ownerNode.getChildAt(i);
            if (isBaseType(type, ((MetadataInfo) metaNode.getUserObject()).getType())) {
                for (int j = 0; j < metaNode.getChildCount(); j++) {
                    list.add(((ConfigTreeNode) metaNode.getChildAt(j)).getUserObject());
                }
            }
        }
        MoInfo[] moes = new MoInfo[list.size()];
        list.toArray(moes);
        return moes;
    }

    /**
     * @param filter MoFilter
     * @return MoInfo[]
     */
    public MoInfo[] findMoByFilter(MoFilter filter) {
        throw new UnsupportedOperationException();
    }


    /**
     * @param dotId String Mo Id
     * @return MoInfo
     */
    public MoInfo findMoById(String dotId) {
        // Null or empty ids return null without touching the map, since ConcurrentHashMap.get
        // throws on a null key.
        if (dotId == null || dotId.length() == 0) {
            return null;
        }
        return allMo.get(dotId);
    }

    /**
     * Returns null when the path matches no node or matches a type group node instead of an
     * object.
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
     * 根据类型返回包括该类对象，或继承于该类的对象的数组
     *
     * @param type String
     * @return MoInfo[]
     */
    public MoInfo[] findMoByTypeExt(String type) {
        // Collects objects of the type and of every subtype through meta2Children: the type's own
        // objects come first, then each child type's objects, depth first.
        List lMo = new java.util.ArrayList();
        findMoByTypeExt(type, lMo);
        MoInfo[] moes = new MoInfo[lMo.size()];
        lMo.toArray(moes);
        return moes;
    }

    /**
     * Each child list is locked while it is iterated; results are appended to l in place.
     */
    private void findMoByTypeExt(String type, List l) {
        List list = (List) meta2Moes.get(type);
        if (list != null) {
            l.addAll(list);
        }
        list = (List) meta2Children.get(type);
        if (list == null) {
            return;
        }
        synchronized (list) {
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                String item = (String) iter.next();
                findMoByTypeExt(item, l);
            }
        }
    }

    /**
     * @param type String
     * @return MoInfo[]
     */
    public MoInfo[] findMoByType(String type) {
        // Returns a copy of the exact type's list without subtypes; an unknown type gives an empty
        // array.
        List list = (List) meta2Moes.get(type);
        if (list == null) {
            return new MoInfo[0];
        }
        MoInfo[] moes = new MoInfo[list.size()];
        list.toArray(moes);
        return moes;
    }

    /**
     * @param dn String
     * @return MoInfo
     */
    public MoInfo findMoByDn(String dn) {
        // Plain dn2Mo lookup; an unknown dn gives null.
        return (MoInfo) dn2Mo.get(dn);
    }

    /**
     * @return MoInfo[]
     */
    public MoInfo[] findAllMo() {
        // Snapshot array of the cached objects, in map order rather than tree order.
        Collection col = allMo.values();
        MoInfo[] moes = new MoInfo[col.size()];
        col.toArray(moes);

        return moes;
    }

    /**
     * Uses source 0, which is passed on to listeners in the update event.
     */
    public MoInfo updateMo(MoInfo mo) throws UpdateException {
        return updateMo(mo, 0);
    }

    /**
     * 更新对象：写库、刷新缓存和配置树，并通知监听者
     *
     * @param mo 新的对象
     * @param _source 更新来源
     * @return 更新前的对象
     * @throws UpdateException
     */
    public MoInfo updateMo(MoInfo mo, int _source) throws UpdateException {
        // Replaces a cached object with the given one after validation, writes the differences,
        // and refreshes every index and the tree. The caller's object first has its connections
        // normalised by standardMoConnection and is then compared field by field with the cached
        // one, which builds the log text and three change flags. The database is written only when
        // something differs, and a clone of the object then replaces the old one in allMo, dn2Mo,
        // the resource cache, the type list and the tree node. Returns the cached object from
        // before the change, or mo itself when mo equals it.
        MoInfo oldMo = allMo.get(mo.getId());
        if (mo.equals(oldMo)) {
            return mo;
        }
        if (oldMo == null) {
            String msg = "对象不存在";
            throw new UpdateException(msg);
        }
        // checkStructure is MoInfo's own consistency test; a false result stops the update before
        // anything is written.
        if (!mo.checkStructure()) {
            String msg = "对象结构错误";
            throw new UpdateException(msg);
        }
        // A non-empty dn may belong only to this object's id.
        if (mo.getDn() != null && !"".equals(mo.getDn())) {
            MoInfo m = (MoInfo) dn2Mo.get(mo.getDn());
            if (m != null && !m.getId().equals(mo.getId())) {
                String msg = "对象Dn(" + mo.getDn() + ")已被定义";
                throw new UpdateException(msg);
            }
        }
        // Runs before the comparisons so that mo's derived attribute connections are in place when
        // checkerConMoChange compares the lists. It changes mo's list even if nothing is written
        // afterwards.
        standardMoConnection(mo, oldMo, false);
        // The prefix is five characters long, so a length above 5 means at least one checker
        // appended a change.
        StringBuffer sb = new StringBuffer("更改对象：");
        boolean isChangeBase = checkerBaseMoChange(oldMo, mo, sb);
        boolean isChangeAttr = checkerAttrMoChange(oldMo, mo, sb);
        boolean isChangeConn = checkerConMoChange(oldMo, mo, sb);
        // 只有前缀时表示没有任何变化
        if (sb.length() > 5) {
            // The owner is taken from the cached object, so an update cannot move an object to
            // another owner.
            mo.setOwner(oldMo.getOwner());
            Connection conn = null;
            PreparedStatement ps = null;
            try {
                conn = source.getConnection();
                if (isChangeBase) {
                    // Base columns are written only when a base field differs; PATH is written
                    // from mo's dot path as given.
                    ps = conn.prepareStatement("update tf_tt_mo set DN = ?,PATH=?,CAPTION = ?,PERIOD = ?,MAXTIME = ?,description=?,state=?,lockuser=?,state_notes=?,lock_notes=? where id = ?");
                    ps.setString(1, mo.getDn());
                    ps.setString(2, mo.getDotPath());
                    ps.setString(3, mo.getCaption());
                    ps.setInt(4, mo.getStorePeriod());
                    ps.setInt(5, mo.getMaxStoreTime());
                    ps.setString(6, mo.getDescription());
                    ps.setString(7, mo.getState());
                    if (mo.isLocked()) {
                        ps.setString(8, mo.getLockUser());
                    } else {
                        // The lock user is stored only while the object is locked.
                        ps.setNull(8, Types.VARCHAR);
                    }
                    if (mo.getStateNotes() != null) {
                        ps.setString(9, mo.getStateNotes());
                    } else {
                        ps.setNull(9, Types.VARCHAR);
                    }
                    if (mo.getLockNotes() != null) {
                        ps.setString(10, mo.getLockNotes());
                    } else {
                        ps.setNull(10, Types.VARCHAR);
                    }
                    ps.setString(11, mo.getId());
                    ps.executeUpdate();
                }
                if (isChangeAttr) {
                    if (ps != null) {
                        ps.close();
                    }
                    // Attributes are replaced as a whole: every row of the object is deleted and
                    // the non-empty values are inserted again, so a value set to "" disappears
                    // from the table.
                    ps = conn.prepareStatement("delete tf_tt_attribute where mo_id = ?");
                    ps.setString(1, mo.getId());
                    ps.executeUpdate();
                    ps.close();
                    ps = conn.prepareStatement("INSERT INTO TF_TT_ATTRIBUTE(MO_ID, NAME, VALUE) VALUES (?, ?, ?)");
                    for (Iterator iter = mo.getAttributes().entrySet().iterator(); iter.hasNext();) {
                        Map.Entry item = (Map.Entry) iter.next();
                        if ("".equals(item.getValue())) {
                            continue;
                        }
                        ps.setString(1, mo.getId());
                        ps.setString(2, (String) item.getKey());
                        ps.setString(3, (String) item.getValue());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                if (ps != null) {
                    ps.close();
                }
                // Connections are rewritten whenever anything changed, even when only base fields
                // did. Every row with this object at either end is deleted, then mo's current
                // non-TYPE_ATTR_DEPEND connections are inserted. mo's list must therefore hold all
                // of the object's connections.
                ps = conn.prepareStatement("DELETE TF_TT_CONNECTION WHERE FROM_MO_ID=? OR TO_MO_ID=?");
                ps.setString(1, mo.getId());
                ps.setString(2, mo.getId());
                ps.executeUpdate();
                ps.close();
                ps = conn.prepareStatement("INSERT INTO TF_TT_CONNECTION(FROM_MO_ID,TO_MO_ID,TYPE,DIRECTION,name) VALUES(?,?,?,?,?)");
                if (mo.getConnections() != null) {
                    for (Iterator iter = mo.getConnections().iterator(); iter.hasNext();) {
                        ConnectionInfo item = (ConnectionInfo) iter.next();
                        // 类型为3的连接不入库
                        if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
                            continue;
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
                }
                ps.executeBatch();
                // Once the table matches, the peers' in-memory lists are switched from the old
                // connections to the new ones.
                changeConnectionInfo(mo, oldMo);
            } catch (Exception ex) {
                logger.error("update error:moId=" + mo.getId() + "\n" + sb.toString(), ex);
                // A database failure leaves the caches untouched and is rethrown as
                // UpdateException; statements that had already run are not reversed by this
                // method.
                throw new UpdateException(ex);
            } finally {
                BeanUtil.closeResource(ps, conn);
            }
            businessLogger.log("cm", mo.getId(), sb.toString());
            MoInfo newMo = null;
            try {
                // The cache holds a clone, so later changes the caller makes to mo do not reach
                // it.
                newMo = (MoInfo) mo.clone();
            } catch (CloneNotSupportedException ex) {
                throw new UpdateException(ex);
            }
            allMo.put(newMo.getId(), newMo);
            // The old dn is dropped and the new one registered, each only when non-empty; the map
            // lock covers both steps.
            if (!"".equals(oldMo.getDn()) || !"".equals(newMo.getDn())) {
                synchronized (dn2Mo) {
                    if (!"".equals(oldMo.getDn())) {
                        dn2Mo.remove(oldMo.getDn());
                    }
                    if (!"".equals(newMo.getDn())) {
                        dn2Mo.put(newMo.getDn(), newMo);
                    }
                }
            }
            // The resource cache is refreshed only when the old object had a resource id other
            // than 0.
            if (oldMo.getResourceId() != 0) {
                synchronized (resource2MoMap) {
                    _removeFromResource2MoCache(oldMo);
                    _addToResource2MoCache(newMo);
                }
            }
            List lMo = (List) meta2Moes.get(oldMo.getType().getType());
            // Child objects still point at the old object as owner; they are repointed at the
            // clone. findMoByOwnerMo only reads the child nodes, so it does not matter that the
            // node still holds the old object here.
            MoInfo[] sub = findMoByOwnerMo(mo.getId());
            for (int i = 0; i < sub.length; i++) {
                sub[i].setOwner(newMo);
            }
            synchronized (lMo) {
                // indexOf relies on MoInfo.equals. When it misses, a linear search by id finds the
                // entry, and when that also fails the clone is appended so the list still contains
                // the object.
                int index = lMo.indexOf(oldMo);
                if (index < 0) {
                    logger.warn("类型>对象列表配置不同步");
                    for (int i = 0; i < lMo.size(); i++) {
                        if (oldMo.getId().equals(((MoInfo) lMo.get(i)).getId())) {
                            index = i;
                            break;
                        }
                    }
                }
                if (index < 0) {
                    logger.warn("类型>对象列表找不到对象");
                    lMo.add(newMo);
                } else {
                    lMo.remove(index);
                    lMo.add(index, newMo);
                }
            }
            // The node keeps its position among its siblings; only its user object changes and
            // tree events are fired.
            ConfigTreeNode node = ctm.getNodeByPath(mo.getPath());
            node.setUserObject(newMo);
            // 标题变化时通知受影响的兄弟节点范围
            int compare = comparator.compare(oldMo.getCaption(), mo.getCaption());
            if (compare != 0) {
                // The range starts at the node. When compare > 0 it grows toward the end while the
                // next sibling's label sorts before mo's label; when compare < 0 it grows toward
                // the start while the previous sibling's label sorts after it. Example: for a node
                // at index 1 with label "M" and following siblings "A" at 2 and "Z" at 3, the scan
                // passes "A" and stops at "Z", so nodesChanged gets indices 1 and 2.
                if (compare > 0) {
                    ConfigTreeNode parent = (ConfigTreeNode) node.getParent();
                    int nodeIndex = parent.getIndex(node);
                    int nodeToIndex;
                    for (nodeToIndex = nodeIndex; nodeToIndex < parent.getChildCount() - 1; nodeToIndex++) {
                        ConfigTreeNode afterNode = (ConfigTreeNode) parent.getChildAt(nodeToIndex + 1);
                        if (comparator.compare(mo.toString(), afterNode.toString()) <= 0) {
                            break;
                        }
                    }
                    if (nodeToIndex == nodeIndex) {
                        ctm.nodeChanged(node);
                    } else {
                        int[] childIndices = new int[nodeToIndex - nodeIndex + 1];
                        for (int i = 0; i < childIndices.length; i++) {
                            childIndices[i] = nodeIndex + i;
                        }
                        ctm.nodesChanged(parent, childIndices);
                    }
                } else {
                    ConfigTreeNode parent = (ConfigTreeNode) node.getParent();
                    int nodeIndex = parent.getIndex(node);
                    int nodeToIndex;
                    for (nodeToIndex = nodeIndex; nodeToIndex > 0; nodeToIndex--) {
                        ConfigTreeNode beforeNode = (ConfigTreeNode) parent.getChildAt(nodeToIndex - 1);
                        if (comparator.compare(mo.toString(), beforeNode.toString()) >= 0) {
                            break;
                        }
                    }
                    if (nodeToIndex == nodeIndex) {
                        ctm.nodeChanged(node);
                    } else {
                        int[] childIndices = new int[nodeIndex - nodeToIndex + 1];
                        for (int i = 0; i < childIndices.length; i++) {
                            childIndices[i] = nodeToIndex + i;
                        }
                        ctm.nodesChanged(parent, childIndices);
                    }
                }
            } else {
                ctm.nodeChanged(node);
            }
            // Listeners get both objects, the three change flags and the source.
            fireUpdateMo(oldMo, newMo, isChangeBase, isChangeAttr, isChangeConn, _source);
            try {
                // An object leaving state "-1" is removed from allOnlineMo, and one entering it is
                // removed and re-added so that it appears once. Errors here are logged only at
                // debug level, and oldMo is returned in every case.
                if ("-1".equals(oldMo.getState()) && !"-1".equals(newMo.getState())) {
                    allOnlineMo.remove(newMo.getDotId());
                    return oldMo;
                }
                if (!"-1".equals(oldMo.getState()) && "-1".equals(newMo.getState())) {
                    allOnlineMo.remove(oldMo.getDotId());
                    allOnlineMo.add(newMo.getDotId());
                }
                return oldMo;
            } catch (Exception e) {
                logger.debug("修改对象对象时，更新下线设备对象集出错！", e);
                return oldMo;
            }
        }
        // Reached when nothing differed: there is no write, event or cache change, but mo's
        // connection list has already been normalised.
        return oldMo;
    }

    /**
     * 把连接变化同步到对端对象的连接列表
     * @param mo 更新后的对象
     * @param oldMo 更新前的对象
     */
    private void changeConnectionInfo(MoInfo mo, MoInfo oldMo) {
        //老的转接数据处理，即快速删除该对象关联对端对象的转接关系
        if (oldMo != null) {
            // Keeps the peers' connection lists in step after an object's connections change. Each
            // connection of the old object is removed from the list of the object at its other
            // end. Then each connection of the new object is added to the other end's list,
            // TYPE_ATTR_DEPEND ones at the front and others at the end. The other end is whichever
            // id is not mo's, and ends that are not cached are skipped.
            List oldConn = oldMo.getConnections();
            synchronized (oldConn) //延用原始同步方法
            {
                if (oldConn != null) {
                    for (Iterator iter = oldConn.iterator(); iter.hasNext();) {
                        ConnectionInfo item = (ConnectionInfo) iter.next();
                        //获取对端连接
                        String fromId = item.getFromMoId();
                        String nextId = (mo.getId().equals(fromId) ? item.getToMoId() : fromId);
                        MoInfo nextMo = allMo.get(nextId);
                        if (nextMo != null) {
                            nextMo.getConnections().remove(item);
                        }
                    }
                }
            }
        }
        //新的转接数据处理，即快速增加相关的对端转接关系
        if (mo.getConnections() != null) {
            for (Iterator iter = mo.getConnections().iterator(); iter.hasNext();) {
                ConnectionInfo item = (ConnectionInfo) iter.next();
                //获取对端连接
                String fromId = item.getFromMoId();
                String nextId = (mo.getId().equals(fromId) ? item.getToMoId() : fromId);
                MoInfo nextMo = allMo.get(nextId);
                if (nextMo == null) {
                    continue;
                }
                if (item.getConnectionType() != ConnectionInfo.TYPE_ATTR_DEPEND) //类型为3的连接放在列表最前
                {
                    nextMo.getConnections().add(item);
                } else {
                    nextMo.getConnections().add(0, item);
                }
            }
        }

    }

    /**
     * Appends one log line per differing base field and reports whether anything was added by
     * comparing the buffer length before and after. Text fields are compared with
     * StringUtil.equals; the state line also shows each version's "state" attribute, and the lock
     * line shows the new lock notes or a placeholder.
     */
    private boolean checkerBaseMoChange(MoInfo oldMo, MoInfo mo, StringBuffer sb) {
        int l = sb.length();
        if (!StringUtil.equals(mo.getCaption(), oldMo.getCaption()))
            sb.append("\n更新对象标签:").append(oldMo.getCaption()).append(" --> ").append(mo.getCaption());
        if (!StringUtil.equals(mo.getDescription(), oldMo.getDescription()))
            sb.append("\n更新对象描述:").append(oldMo.getDescription()).append(" --> ").append(mo.getDescription());
        if (!StringUtil.equals(mo.getDn(), oldMo.getDn()))
            sb.append("\n更新对象第三方标识:").append(oldMo.getDn()).append(" --> ").append(mo.getDn());
        if (mo.getMaxStoreTime() != oldMo.getMaxStoreTime()) {
            sb.append("\n更新对象最大保存时间:").append(oldMo.getMaxStoreTime()).append(" --> ").append(
                mo.getMaxStoreTime());
        }
        if (mo.getStorePeriod() != oldMo.getStorePeriod()) {
            sb.append("\n更新对象保存周期:").append(oldMo.getStorePeriod()).append(" --> ").append(mo.getStorePeriod());
        }
        if (!StringUtil.equals(mo.getState(), oldMo.getState())) {
            sb.append("\n更新对象状态:").append(oldMo.getState()).append(":").append(oldMo.getAttribute("state")).append(
                " --> ").append(mo.getState()).append(":").append(mo.getAttribute("state")).append(",注释:").append(
                mo.getStateNotes() != null ? mo.getStateNotes() : "<无>");
        }
        if (!StringUtil.equals(mo.getLockUser(), oldMo.getLockUser()))
            sb.append("\n更新对象锁状态:").append(oldMo.getLockUser()).append(" --> ").append(mo.getLockUser()).append(
                mo.getLockNotes() != null ? mo.getLockNotes() : "<无>");
        if (l != sb.length())
            return true;
        return false;
    }

    /**
     * Diffs the two connection lists as a merge over sorted copies, relying on ConnectionInfo's
     * natural order to give equal connections the same rank. A new entry smaller than the current
     * old one was added, a larger one means the old one was deleted, and equal ones are checked
     * for a renamed connection. Example: for old [a, c] and new [a, b], a matches a; b < c is
     * logged as added, the new list is then exhausted, and c is logged as deleted. Additions and
     * deletions of TYPE_ATTR_DEPEND connections are not logged, because the append helpers skip
     * them.
     */
    private boolean checkerConMoChange(MoInfo oldMo, MoInfo mo, StringBuffer sb) {
        int l = sb.length();
        // 检查对象关联变化
        ConnectionInfo[] olds = new ConnectionInfo[oldMo.getConnections().size()];
        oldMo.getConnections().toArray(olds);
        ConnectionInfo[] news = new ConnectionInfo[mo.getConnections().size()];
        mo.getConnections().toArray(news);
        Arrays.sort(olds);
        Arrays.sort(news);
        // conName is indexed by connection type and labels types 0, 1 and 2.
        String conName[] = { "网络链接", "基本依赖", "数据链" };
        if (olds.length == 0) {
            for (int i = 0; i < news.length; i++) {
                appendAddConInfo(sb, news[i], conName);
            }
        } else if (news.length == 0) {
            for (int i = 0; i < olds.length; i++) {
                appendDelConInfo(sb, olds[i], conName);
            }
        } else {
            // 都不为空则对比两个数组
            int i_old = 0;
            int i_new = 0;
            while (true) {
                int compare = news[i_new].compareTo(olds[i_old]);
                if (compare > 0) {
                    // new 的大于 old 的,为删除old
                    appendDelConInfo(sb, olds[i_old], conName);
                    if (i_old < olds.length - 1) {
                        // 指向old下一个元素重新比较
                        i_old++;
                    } else {
                        // old已扫描完还未对比完new则增加new中剩下的所有元素
                        for (int i = i_new; i < news.length; i++) {
                            appendAddConInfo(sb, news[i], conName);
                        }
                        break;
                    }
                } else if (compare < 0) {
                    // new 的小于 old 的,为增加new
                    appendAddConInfo(sb, news[i_new], conName);
                    if (i_new < news.length - 1) {
                        // 指向new下一个元素重新比较
                        i_new++;

                    } else {
                        // new已扫描完还未对比完old则删除old中剩下的所有元素
                        for (int i = i_old; i < olds.length; i++) {
                            appendDelConInfo(sb, olds[i], conName);
                        }
                        break;
                    }
                } else {
                    // 为同一个关系
                    if (!StringUtil.equals(news[i_new].getName(), olds[i_old].getName())) {
                        //修改了关系名
                        sb.append("\n修改关系名:").append(olds[i_old].getName()).append(" --> ").append(
                            news[i_new].getName());
                    }
                    if (i_old < olds.length - 1) {
                        // 指向下一个元素重新比较
                        i_old++;
                    } else {
                        // old已扫描完则将new中剩下的全部添加
                        for (int i = i_new + 1; i < news.length; i++) {
                            appendAddConInfo(sb, news[i], conName);
                        }
                        break;
                    }
                    if (i_new < news.length - 1) {
                        // 指向下一个元素重新比较
                        i_new++;

                    } else {
                        // new已扫描完则将old中剩下的全部删除
                        for (int i = i_old; i < olds.length; i++) {
                            appendDelConInfo(sb, olds[i], conName);
                        }
                        break;
                    }
                }
            }
        }
        if (l != sb.length())
            return true;
        return false;
    }

    /**
     * Looks up the label by connection type, so each type that reaches this point needs an entry
     * in conName.
     */
    private void appendDelConInfo(StringBuffer sb, ConnectionInfo con, String[] conName) {
        //类型为3的连接不记录日志
        if (con.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND)
            return;
        sb.append("\n删除从").append(con.getFromMoId()).append("到").append(con.getToMoId()).append("的").append(
            conName[con.getConnectionType()]).append("关系");

    }

    /**
     * Same label rule as appendDelConInfo, for additions.
     */
    private void appendAddConInfo(StringBuffer sb, ConnectionInfo con, String[] conName) {
        //类型为3的连接不记录日志
        if (con.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND)
            return;
        sb.append("\n增加从").append(con.getFromMoId()).append("到").append(con.getToMoId()).append("的").append(
            conName[con.getConnectionType()]).append("关系");
    }

    /**
     * Works on a clone of the old attributes. Each new attribute name is removed from the clone
     * and is logged as assigned when it was absent, or as modified when the value differs. Names
     * still in the clone at the end were dropped and are logged as deleted. Example: for old {a=1,
     * b=2} and new {a=1, c=3}, nothing is logged for a, c is logged as assigned, and b as deleted.
     */
    private boolean checkerAttrMoChange(MoInfo oldMo, MoInfo mo, StringBuffer sb) {
        int l = sb.length();
        //检查属性值变化
        Properties old = (Properties) oldMo.getAttributes().clone();
        Iterator iter = mo.getAttributes().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry item = (Map.Entry) iter.next();
            String attrName = (String) item.getKey();
            String oldValue = (String) old.remove(attrName);
            if (oldValue == null) {//属性值未记录在原有属性表中
                sb.append("\n给属性").append(attrName).append("赋值");
                continue;
            } else {
                if (!oldValue.equals(item.getValue()))
                    sb.append("\n修改属性").append(attrName).append("的值:").append(oldValue).append(" --> ").append(
                        item.getValue());
            }
        }
        iter = old.keySet().iterator();
        while (iter.hasNext()) {
            String item = (String) iter.next();
            sb.append("\n删除属性").append(item).append("的值");
        }
        if (sb.length() != l)
            return true;
        return false;
    }

    /**
     * Passes 'f', so plugins are not consulted.
     */
    public MoInfo removeMo(String dotId) throws UpdateException {
        return removeMo(dotId, 'f');
    }

    /**
     * Deletes an object with its whole subtree. Unless force is 'f', every plugin must answer
     * CHECK_RESULT_OK, and the first other answer aborts with the message for its code. The
     * removal is then refused if an object outside the subtree has an attribute value equal to the
     * target id or to the id of an object inside the subtree. The object, attribute and connection
     * rows are deleted in batches, and afterwards the indexes, peer connection lists and tree are
     * cleaned and a remove event is fired.
     */
    public MoInfo removeMo(String dotId, char force) throws UpdateException {
        MoInfo oldMo = allMo.get(dotId);
        if (oldMo == null) {
            throw new UpdateException("对象不存在:" + dotId);
        } else
            //当参数为f时，强制删除
            if ('f' != force) {
                //判断该对象是否可删除
                for (Iterator iterator = pluginList.iterator(); iterator.hasNext();) {
                    ConfigManagerPlugin c = (ConfigManagerPlugin) iterator.next();
                    int r = c.allowRemoveMo(oldMo);
                    if (r == ConfigManagerPlugin.CHECK_RESULT_OK)
                        //继续，循环
                        continue;
                    if (r == ConfigManagerPlugin.CHECK_RESULT_ERR_0)
                        throw new UpdateException("对象(ID=" + dotId + ")或子对象包含CI_ID，对象不能被删除！");
                    if (r == ConfigManagerPlugin.CHECK_RESULT_ERR_1)
                        throw new UpdateException("对象(ID=" + dotId + ")或子对象包含上发指标，对象不能被删除！");
                    if (r == ConfigManagerPlugin.CHECK_RESULT_ERR_2)
                        throw new UpdateException("对象(ID=" + dotId + ")或子对象包含CI_ID及上发指标，对象不能被删除！");
                    throw new UpdateException("对象(ID=" + dotId + ")由于某种原因不能被删除！");
                }
            }
        //判断此设备或子对象是否被其它设备对象引用
        List list = null;
        String ids[] = null;
        Map tempMoes = null;
        ConfigTreeNode node = null;
        String oldMoPath = oldMo.getDotPath();
        String subPathStart = oldMoPath + ".";
        synchronized (allMo) {
            for (Iterator iter = allMo.entrySet().iterator(); iter.hasNext();) {
                Map.Entry item = (Map.Entry) iter.next();
                String moIdInLoop = (String) item.getKey();
                MoInfo moInLoop = (MoInfo) item.getValue();
                String moPathInLoop = moInLoop.getDotPath();
                //剔除自身及子对象
                if (!moIdInLoop.equals(dotId) && !moPathInLoop.startsWith(subPathStart)) {
                    synchronized (moInLoop.getAttributes()) {
                        for (Iterator it = moInLoop.getAttributes().values().iterator(); it.hasNext();) {
                            String attrValue = (String) it.next();
                            // A value equal to the target id blocks at once; any other value is
                            // looked up as an id, and it blocks if that object lies under the
                            // target's path.
                            if (attrValue.equals(dotId)) {
                                String msg = "对象(或子对象)被引用,引用对象:" + moIdInLoop + "(" + getNamingPath(moIdInLoop) + ")";
                                throw new UpdateException(msg);
                            } else {
                                MoInfo mo = allMo.get(attrValue);
                                if (mo != null)
                                    if (mo.getDotPath().startsWith(subPathStart)) {
                                        String msg = "对象(或子对象)被引用,引用对象:" + moIdInLoop + "("
                                            + getNamingPath(moIdInLoop) + ")";
                                        throw new UpdateException(msg);
                                    }
                            }
                        }
                    }
                }
            }

            list = new ArrayList();
            tempMoes = new HashMap();
            // walkChildren moves the descendants from allMo into tempMoes while the allMo lock is
            // still held, so lookups by id miss them from here on. The target itself stays in
            // allMo until removeMoesFromMap runs.
            node = ctm.getNodeByPath(oldMo.getPath());
            list.add(oldMo);
            walkChildren(node, list, tempMoes);
        }
        Connection con = null;
        PreparedStatement ps = null;
        try {
            // 删除数据库
            con = source.getConnection();
            // Rows are deleted object by object in three batches; the connection batch matches
            // either end.
            ps = con.prepareStatement("delete tf_tt_mo where id = ?");
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                MoInfo item = (MoInfo) iter.next();
                ps.setString(1, item.getId());
                ps.addBatch();
            }
            ps.executeBatch();
            ps.close();
            ps = con.prepareStatement("delete tf_tt_attribute where mo_id = ?");
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                MoInfo item = (MoInfo) iter.next();
                ps.setString(1, item.getId());
                ps.addBatch();
            }
            ps.executeBatch();
            ps.close();
            ps = con.prepareStatement("delete tf_tt_connection where from_mo_id = ? or to_mo_id = ?");
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                MoInfo item = (MoInfo) iter.next();
                ps.setString(1, item.getId());
                ps.setString(2, item.getId());
                ps.addBatch();
            }
            ps.executeBatch();
            // 收集被删除对象的ID
            ids = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                MoInfo mo = (MoInfo) list.get(i);
                ids[i] = mo.getId();
            }
            //设备向下线转换
            try {
                allOnlineMo.remove(dotId);
                for (int i = 0; i < ids.length; i++) {
                    allOnlineMo.remove(ids[i]);
                }
            } catch (Exception e) {
                logger.debug("删除对象时，更新下线设备对象集出错！", e);
            }
        } catch (Exception ex) {
            logger.error("删除对象失败", ex);
            // 回滚
            allMo.putAll(tempMoes);
            tempMoes = null;
            throw new UpdateException(ex);
        } finally {
            BeanUtil.closeResource(ps, con);
        }

        // 记录日志
        businessLogger.log("cm", dotId, "删除该对象及其子对象:" + cvm.getPathCaption(oldMo.getPath()));
        // The caches are cleaned only after the log line, whose caption path needs the node and
        // its ancestors still in the tree.
        removeMoesFromMap(list);
        // 删除相关连接
        removeAllConnection(list);
        // 更新树
        ConfigTreeNode parent = (ConfigTreeNode) node.getParent();
        // A type group left without objects is removed too, so no empty group stays under the
        // owner.
        ctm.removeNodeFromParent(node);
        if (parent.isLeaf()) {
            ctm.removeNodeFromParent(parent);
        }
        // The local event carries every removed id and object, while the CM message carries only
        // the top id.
        fireRemoveMo(ids, dotId, list);
        return oldMo;
    }

    /**
     * For each removed object, detaches each of its connections from the list of the object at the
     * other end when that object is still cached; ends removed in the same operation are already
     * gone from allMo and are skipped. Returns every connection seen, and a connection appears
     * twice when both of its ends were removed.
     */
    private Collection removeAllConnection(List list) {
        List allConn = new ArrayList();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            MoInfo item = (MoInfo) iter.next();
            // 删除关联
            List conns = item.getConnections();
            synchronized (conns) {
                for (Iterator it = conns.iterator(); it.hasNext();) {
                    ConnectionInfo conn = (ConnectionInfo) it.next();
                    String otherId = conn.getFromMoId().equals(item.getId()) ? conn.getToMoId() : conn.getFromMoId();
                    MoInfo mo = allMo.get(otherId);
                    // 另一端也已被删除时不再处理
                    if (mo != null)
                        mo.getConnections().remove(conn);
                    allConn.add(conn);
                }
            }
        }
        return allConn;
    }

    /**
     * 删除内存缓存中的MO
     * 
     * @param list
     */
    private void removeMoesFromMap(List list) {
        // Drops each object from allMo, from dn2Mo when its dn is not empty, from the resource
        // cache and from its type's list. The type list is fetched again only when the type
        // differs from the previous item's.
        String lastType = null;
        List lastMoes = null;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            MoInfo item = (MoInfo) iter.next();
            allMo.remove(item.getId());
            if (!"".equals(item.getDn()))
                dn2Mo.remove(item.getDn());
            _removeFromResource2MoCache(item);
            if (!item.getType().getType().equals(lastType)) {
                lastType = item.getType().getType();
                lastMoes = (List) meta2Moes.get(lastType);
            }
            lastMoes.remove(item);
        }
    }

    /**
     * 遍历下级节点
     * 
     * @param node
     * @param list
     * @param map 所有被删除的MO
     */
    private void walkChildren(ConfigTreeNode node, List list, Map map) {
        // Walks the tree below node depth first. Each object node's MoInfo is appended to list and
        // moved from allMo into map, while type group nodes are only descended into. Each object
        // comes before its children in the list, in node order.
        for (int i = 0; i < node.getChildCount(); i++) {
            ConfigTreeNode child = (ConfigTreeNode) node.getChildAt(i);
            if (child.getUserObject() instanceof MoInfo) {
                MoInfo mo = (MoInfo) child.getUserObject();
                list.add(mo);
                if (allMo.containsKey(mo.getId())) {
                    map.put(mo.getId(), allMo.remove(mo.getId()));
                }
            }
            walkChildren(child, list, map);
        }
    }

    /**
     * Passes the dotted form of the path to removeMo(String), which looks it up as an id in allMo.
     */
    public MoInfo removeMo(short[] id) throws UpdateException {
        return removeMo(BeanUtil.getDotIdbyId(id));
    }

    /**
     * Uses source 0.
     */
    public MoInfo createMo(MoInfo mo) throws UpdateException {
        return createMo(mo, 0);
    }

	/**
	 * 创建MO
	 * @param mo 待创建的mo
	 * @param _source 来源
	 * @return MoInfo
	 * @throws UpdateException 如果出错
	 */
	public MoInfo createMo(MoInfo mo, int _source) throws UpdateException {
		// Creates an object under its owner. The caller's object is cloned and given the owner's
		// cached object, a new path and sort index, a UUID id and a creation date. It is written
		// with its attributes and connections, then registered in the caches and inserted into the
		// tree, all under the owner node's lock. The id, path and sort index in the argument are
		// ignored. The create event is fired after the lock is released, and the returned clone is
		// the cached instance.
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
		synchronized (owner) {
			if (mo.getDn()!=null &&!"".equals(mo.getDn()) && dn2Mo.get(mo.getDn()) != null) {
				String msg = new StringBuilder("对象Dn(").append(mo.getDn())
						.append(")已被定义").toString();
				throw new UpdateException(msg);
			}

			try {
				newMo = (MoInfo) mo.clone();
				if (owner != ctm.getRoot()) {
					newMo.setOwner((MoInfo) owner.getUserObject());
					// A state of "1" is replaced by the owner's state when the Context has no
					// user, or when reading the Context fails.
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
			// The path is the owner's path followed by the type group id and a child id one above
			// the group's largest. A new group has no children, so getMaxChildId gives -1 and the
			// first child id is 0. Example: for owner [3, 0] and group 5 with child ids 0, 1 and
			// 4, the path is [3, 0, 5, 5] and the sort index is 5.
			System.arraycopy(owner.getNodePath(), 0, path, 0, owner.getNodePath().length);
			path[path.length - 2] = parent.getNodeId();
			int maxChildId = getMaxChildId(parent);
			// The short cast wraps: a group whose largest child id is 32767 gives -32768.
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
			// For system operations with an owner, the child copies the owner's lock user, lock
			// notes, state notes and state, whatever state it was given.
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
				// The lock user column is written only for a locked object; otherwise NULL is
				// stored.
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
					// Empty attribute values get no row.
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
					// TYPE_ATTR_DEPEND connections live only in memory and are skipped here.
					if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
						continue;
					}
					// A null end stands for the object being created. It is filled with the new
					// id, and the connection is added to the list of the object at the other end.
					// If that object is not cached, a warning is logged and the connection is
					// taken out of the list.
					if (item.getFromMoId() == null) {
						MoInfo otherMo = allMo.get(item.getToMoId());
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
						MoInfo otherMo = allMo.get(item.getFromMoId());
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
				// ORA-00001 is the database's unique-constraint error and is logged as a duplicate
				// id. Any failure is rethrown as UpdateException before the object is put into
				// allMo or the tree.
				if (ex.getMessage().indexOf("ORA-00001") >= 0) {
					logger.error(new StringBuilder("创建对象id重复-").append(
							newMo.getId()).toString(), ex);
					
				} else {
					logger.error("", ex);
				}
				throw new UpdateException(ex);
			} finally {
				BeanUtil.closeResource(ps, conn);
			}

			// 更新当前的树结构
			businessLogger.log("cm", newMo.getId(), "创建对象");
			// From here on the object is visible to lookups; the type list uses the same check,
			// lock and recheck as in createMoSnap.
			allMo.put(newMo.getId(), newMo);
			if (!"".equals(newMo.getDn())) {
				synchronized (dn2Mo) {
					dn2Mo.put(newMo.getDn(), newMo);
				}
			}
			List list = (List) meta2Moes.get(newMo.getType().getType());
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

			// As in createMoSnap, a new group is filled first and then inserted through the model,
			// while an existing group gets the node appended at its end, so node order follows
			// creation order.
			if (addMeta) {
				parent.insert(node, 0);
				this.addSortNode(owner, parent, ctm);
			} else {
				this.addSortNode(parent, node, ctm);
			}
		}

		// Fired outside the owner lock; fireCreateMo also sets ownerId on the object, which peers
		// use to find its owner.
		this.fireCreateMo(newMo, _source);
		try{
			// A new object in state "-1" is put into allOnlineMo once; the remove before the add
			// prevents a duplicate.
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
		// Returns true when the Context has no user or cannot be read.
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
	 * Returns the largest node id among the children, or -1 when there are none, so adding 1 gives
	 * the next id starting from 0.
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
		// Despite the name, the node is appended after the last child and is not sorted in. With a
		// model, insertNodeInto also notifies tree listeners; without one, as while the trees are
		// first built, the node is inserted directly.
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
		// Walks type2's parent chain, starting with type2 itself, looking for a type named type1.
		// Example: with C extends B extends A, isBaseType("A", "C") is true and isBaseType("C",
		// "A") is false. An unknown type2 gives false.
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
		// Starts from the first type and, for each further type, climbs the candidate's parent
		// chain until the candidate is a base of that type. Example: if C and D both extend B,
		// which extends A, then for {"C", "D"} the candidate C is not a base of D but its parent B
		// is, so B is returned. Returns null for an empty array, for an unknown first type, or
		// when the chain runs out.
		if (types.length == 0) {
			return null;
		}
		MetadataInfo meta = (MetadataInfo) allMeta.get(types[0]);
		if (meta == null) {
			return null;
		}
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
		// Returns the type followed by all of its descendants in depth-first order; an unknown
		// type gives an empty array.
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
	 * Child names that have no metadata are skipped, together with anything below them.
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
		// Direct allMeta lookup; an unknown type gives null.
		return (MetadataInfo) allMeta.get(type);
	}

	/**
	 * 查找类型的所有直接继承类型，方便进行类型扩展
	 * @param type
	 * @return 如果没有匹配的则返回空数组
	 */
	public MetadataInfo[] findMetadataByExtend(String type) {
		// Direct children only, in meta2Children order; a listed child missing from allMeta yields
		// a null entry.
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
	 * 取得所有的对象类型
	 * @return 实例
	 */
	public MetadataInfo[] findAllMetadata() {
		// Snapshot array of the cached types, in map order.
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
		// Changes a type in place; its parent may not change, so a root type stays a root and a
		// child keeps the same parent name. Inherited method flags are recomputed against the
		// parent, and checkerMetaChange builds the log text, which can also adjust the new type's
		// primary key and field names. If anything changed, a clone with the old parent and id
		// takes the inherited members and is written, cached and set into the type tree. Its
		// subtypes are then rebuilt and written, and objects of the type get the new metadata. The
		// old type is returned on success.
		MetadataInfo oldMeta = (MetadataInfo) allMeta.get(meta.getType());
		if (oldMeta == null) {
			String msg = new StringBuilder("类型(").append(meta.getType()).append(
					")不存在").toString();
			throw new UpdateException(msg);
		}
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

		// The prefix has five characters, so a longer buffer means a change was found.
		if (sb.length() > 5) {
			try {
				newMeta = (MetadataInfo) meta.clone();
				// The clone takes the cached parent and id whatever the argument carried, so
				// extendRelation inherits from the cached parent.
				newMeta.setExtend(oldMeta.getExtend());
				newMeta.setId(oldMeta.getId());
				this.extendRelation(newMeta);
				if (newMeta.getExtend() == null) {
					newMeta.checkPerformanceField();
				}
				this.updateMetadataToDB(newMeta);

				// The event is fired before allMeta and the trees are changed.
				this.fireUpdateMetadata(oldMeta, newMeta);
				allMeta.put(newMeta.getType(), newMeta);
				ConfigTreeNode node = (ConfigTreeNode) allMetaNode.get(newMeta.getType());
				node.setUserObject(newMeta);
				// Subtypes are rebuilt from the new type and written to the database before the
				// node change is announced.
				this.updateChildrenFromMetaTree(node);
				mtm.nodeChanged(node);
				// Objects of this exact type are pointed at the new metadata; subtypes' objects
				// keep their subtype's metadata, which was updated in place above.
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

	/**
	 * Appends a log line for each changed scalar field, for the primary key, and for the type's
	 * own attributes, performances, statistics and methods. It also changes newMeta: a primary key
	 * that names no performance is cleared, and each kept performance receives its old field name.
	 * One map is cleared and reused by the four list checkers.
	 */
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
		// getPerformance returns null for a key that names no performance of the new type, and
		// such a key is cleared before the comparison.
		if (newkpm == null) {
			newMeta.setPrimaryKey((String) null);
		}
		// Four cases: a key was set, a key was removed, the key moved to another performance, or
		// neither version has a key.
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
		// Old methods are indexed by name, and each new method removes its name from the index
		// even when it is inherited, so inherited methods are never reported as deleted. An own
		// new method is reported as added when it was absent before, as an override when the old
		// one was inherited, and otherwise compared field by field. Names left in the index were
		// removed.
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
		// Compares caption, script, parameter text and the parallel flag; the flag line shows the
		// direction of the change.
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

	/**
	 * Same name-indexed diff as for methods, but inherited entries are left out on both sides, so
	 * only the type's own statistics are reported.
	 */
	private void checkerStatMetaChange(StringBuffer sb, List olds, List news, Map map) {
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
	 * Same diff over the type's own performances; checkerOnePerfMetaChange also carries the old
	 * field name over.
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

	/**
	 * Store mode, precision and unit are compared only for the number and integer store types;
	 * store mode only when both versions are stored, and decimal digits and trailing zero only for
	 * STORE_TYPE_NUMBER. When the store type itself changed, these finer checks are skipped.
	 */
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
			if (old.getStoreType() == PerformanceStore.STORE_TYPE_NUMBER || old.getStoreType() == PerformanceStore.STORE_TYPE_INTEGER) {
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

				if (old.getStoreType() == PerformanceStore.STORE_TYPE_NUMBER) {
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
		// The new performance keeps the old field name, so the name assigned when the performance
		// was created survives the edit.
		item.setFieldName(old.getFieldName());
	}

	/**
	 * Same diff over the type's own attributes.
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
	 * Writes one type. The metadata row is updated, and then the attribute, performance, statistic
	 * and method rows are deleted and inserted again in list order with ORDER_NO numbered from 0,
	 * so a reload returns them in the same order. Only own attributes are stored, while
	 * performances, statistics and methods are stored with their inherited flag. The statements
	 * share one connection, and statements that ran before a failure keep their effect.
	 */
	private void updateMetadataToDB(MetadataInfo newMeta) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = source.getConnection();
			ps = con
					.prepareStatement("update td_tt_metadata set CAPTION=?,EXTEND=?,PERIOD=?,MAXTIME=?,FINALEXTEND=?,PERFORMANCE_KEY=?,snap_store=?,description=?,statistic=? WHERE type=?");
			ps.setString(1, newMeta.getCaption());
			// A root type stores an empty EXTEND, which makeMetadata reads as having no parent.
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
			// ORDER_NO counts only the attributes actually stored, so skipping inherited ones
			// leaves no gaps.
			int index = 0;
			Iterator iter = newMeta.getAttributes().iterator();
			while (iter.hasNext()) {
				AttributeMetadata item = (AttributeMetadata) iter.next();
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
				PerformanceMetadata item = (PerformanceMetadata) iter.next();
				ps.setString(1, newMeta.getType());
				ps.setString(2, item.getName());
				ps.setString(3, item.getCaption());
				ps.setBoolean(4, item.isStore());
				ps.setByte(5, item.getStoreType());
				ps.setByte(6, item.getStoreMode());
				ps.setBoolean(7, item.isCalculate());
				// A calculated performance stores its method's name; the others store an empty
				// string.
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
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * For each object of the exact type, sets the object's type to meta and replaces the user
	 * object of its type group node, which is the parent of its tree node.
	 */
	private void updateNodeFromConfigTree(MetadataInfo meta) {
		List list = (List) meta2Moes.get(meta.getType());
		if (list == null) {
			return;
		}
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
	 * Rebuilds every subtype below a type tree node, depth first. Each child type is pointed at
	 * its parent's current metadata and loses its inherited attributes and methods, since
	 * extendRelation returns early while any inherited attribute remains. It then inherits again
	 * and takes the parent's primary key when the parent has one. It is written and announced with
	 * a null old value before its own children are handled.
	 */
	private void updateChildrenFromMetaTree(ConfigTreeNode node) throws CloneNotSupportedException, SQLException {
		for (int i = 0; i < node.getChildCount(); i++) {
			ConfigTreeNode child = (ConfigTreeNode) node.getChildAt(i);
			MetadataInfo meta = (MetadataInfo) child.getUserObject();
			meta.setExtend((MetadataInfo) node.getUserObject());
			removeExtend(meta);
			extendRelation(meta);
			String primaryKey = meta.getExtend().getPrimaryKey();
			if (primaryKey != null && !primaryKey.equals("")) {
				meta.setPrimaryKey(primaryKey);
			}
			updateMetadataToDB(meta);
			fireUpdateMetadata(null, meta);
			updateChildrenFromMetaTree(child);
		}
	}

	/**
	 * Drops only inherited attributes and methods; extendRelation reconciles inherited
	 * performances and statistics itself and keeps their field names.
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

    /**
     * 删除一个元数据信息
     *
     * @throws UpdateException
     */
    public MetadataInfo removeMetadata(String type) throws UpdateException {
        // Removes a type only when it has no objects of its own and no subtypes, which also rules
        // out objects of subtypes. Rows are deleted from the type table and the four member
        // tables. The type then leaves allMeta, its parent's child list and the type tree, and an
        // event is fired.
        MetadataInfo meta = (MetadataInfo) allMeta.get(type);
        // 删除校验:
        // 如果type值不存在，提示。
        if (meta == null) {
            String msg = "类型(" + type + ")不存在";
            throw new UpdateException(msg);
        }
        // 如果该type下面已经含有对象了，则提示。
        List list = (List) meta2Moes.get(type);
        if (list != null && list.size() != 0) {
            String msg = "属于类型(" + type + ")的对象不为空";
            throw new UpdateException(msg);
        }

        // 如果该type下面含有继承类型 则提示不能删除
        list = (List) meta2Children.get(type);
        if (list != null && list.size() != 0) {
            String msg = "类型(" + type + ")是其他类型的父类型";
            throw new UpdateException(msg);
        }

        Connection con = null;

        PreparedStatement ps = null;
        try {
            con = source.getConnection();
            ps = con
                    .prepareStatement("delete td_tt_metadata where type=?");
            ps.setString(1, type);
            ps.executeUpdate();
            ps.close();
            ps = con
                    .prepareStatement("delete td_tt_attribute_metadata where type=?");
            ps.setString(1, type);
            ps.executeUpdate();
            ps.close();
            ps = con
                    .prepareStatement("delete td_tt_performance_metadata where type=?");
            ps.setString(1, type);
            ps.executeUpdate();
            ps.close();
            ps = con
                    .prepareStatement("delete td_tt_statistic_metadata where type=?");
            ps.setString(1, type);
            ps.executeUpdate();
            ps.close();
            ps = con
                    .prepareStatement("delete td_tt_method_metadata where type=?");
            ps.setString(1, type);
            ps.executeUpdate();
        } catch (Exception ex) {
            logger.error("", ex);
            throw new UpdateException(ex);
        } finally {
            BeanUtil.closeResource(ps, con);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("删除类型:" + meta.getCaption());
        }

        businessLogger.log("cm", type, "删除类型:" + meta.getCaption());

        allMeta.remove(type);

        // The name is taken out of the parent's list of direct children.
        if (meta.getExtend() != null) {
            list = (List) meta2Children
                    .get(meta.getExtend().getType());
            list.remove(type);
        }

        ConfigTreeNode node = (ConfigTreeNode) allMetaNode.remove(type);
        mtm.removeNodeFromParent(node);

        fireRemoveMetadata(type);
        return meta;
    }

    /**
     * 创建一个元数据信息
     *
     * @throws UpdateException
     */
    public MetadataInfo createMetadata(MetadataInfo meta)
            throws UpdateException {
        // 如果该type已经存在，则提示。
        if (allMeta.get(meta.getType()) != null) {
            // Creates a type with the next free id, one above the largest cached id. The clone
            // inherits its parent's members through extendRelation, a root type gets its
            // performance fields from checkPerformanceField, and the type row and member rows are
            // inserted with ORDER_NO from 0. Only then is the clone linked to the cached parent,
            // added to the parent's child list, placed in the type tree and cached. A failure is
            // rethrown as UpdateException before the type is cached.
            throw new UpdateException("类型(" + meta.getType() + ")已经存在了");
        }

        Connection con = null;
        PreparedStatement ps = null;

        MetadataInfo newMeta = null;

        try {
            newMeta = (MetadataInfo) meta.clone();
            // Ids start at 1: with cached ids 1, 2 and 7 the new type gets 8.
            newMeta.setId((short) (getMaxMetadata() + 1));

            extendRelation(newMeta);

            // 如果没有父类型，则直接设置采样表字段
            if (newMeta.getExtend() == null) {
                newMeta.checkPerformanceField();
            }

            con = source.getConnection();
            ps = con
                    .prepareStatement("insert into td_tt_metadata(TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,snap_store,description,statistic) values(?,?,?,?,?,?,?,?,?,?,?)");
            ps.setString(1, newMeta.getType());
            ps.setString(2, newMeta.getCaption());
            ps.setString(3, newMeta.getExtend() == null ? "" : newMeta
                    .getExtend().getType());
            ps.setShort(4, newMeta.getId());
            ps.setInt(5, newMeta.getStorePeriod());
            ps.setInt(6, newMeta.getMaxStoreTime());
            // A root type stores false here, whatever its flag.
            ps.setBoolean(7, newMeta.getExtend() == null ? false : newMeta
                    .isFinalExtend());
            ps.setString(8, newMeta.getPrimaryKey());
            ps.setBoolean(9, newMeta.isSnapStore());
            ps.setString(10, newMeta.getDescription());
            ps.setInt(11, newMeta.getStatistic());
            ps.executeUpdate();
            ps.close();

            ps = con
                    .prepareStatement("insert into td_tt_attribute_metadata(TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,ORDER_NO,default_value,nullable) values(?,?,?,?,?,?,?,?,?,?)");

            int index = 0;

            for (Iterator iter = newMeta.getAttributes().iterator(); iter
                    .hasNext();) {
                AttributeMetadata item = (AttributeMetadata) iter.next();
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
                ps
                        .setString(
                                9,
                                item.getDefaultValue() != null ? item
                                        .getDefaultValue() : "");
                ps.setBoolean(10, item.isNullAble());

                ps.addBatch();

                index++;
            }

            ps.executeBatch();
            ps.close();

            ps = con
                    .prepareStatement("insert into td_tt_performance_metadata(TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,ORDER_NO,FIELDNAME,EXTEND,precision,unit,statistic,gather,decimalDigits,lastZero) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            index = 0;

            for (Iterator iter = newMeta.getPerformances().iterator(); iter
                    .hasNext();) {
                PerformanceMetadata item = (PerformanceMetadata) iter.next();
                ps.setString(1, newMeta.getType());
                ps.setString(2, item.getName());
                ps.setString(3, item.getCaption());
                ps.setBoolean(4, item.isStore());
                ps.setByte(5, item.getStoreType());
                ps.setByte(6, item.getStoreMode());
                ps.setBoolean(7, item.isCalculate());
                ps
                        .setString(8,
                                ((item.isCalculate()) ? item.getMethod()
                                        .getName() : ""));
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

            ps = con
                    .prepareStatement("insert into td_tt_statistic_metadata(type,name,caption,description,performanceName,modes,method,fieldname,order_no,extend) values(?,?,?,?,?,?,?,?,?,?)");

            index = 0;

            for (Iterator iter = newMeta.getStatisticPerformances().iterator(); iter
                    .hasNext();) {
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

            ps = con
                    .prepareStatement("insert into td_tt_method_metadata(type,name,caption,script,parameters,parallel,extend,order_no) values(?,?,?,?,?,?,?,?)");

            index = 0;

            for (Iterator iter = newMeta.getMethods().iterator(); iter
                    .hasNext();) {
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

            ConfigTreeNode node = new ConfigTreeNode(newMeta);

            if (newMeta.getExtend() != null) {
                MetadataInfo father = (MetadataInfo) allMeta.get(newMeta
                        .getExtend().getType());

                // The parent reference is replaced by the cached instance, so the type chain
                // shares objects with allMeta.
                newMeta.setExtend(father);

                List list = (List) meta2Children.get(father.getType());

                if (list == null) {
                    list = new ArrayList();
                }

                list.add(newMeta.getType());
                meta2Children.put(father.getType(), list);

                addSortNode((ConfigTreeNode) allMetaNode.get(father.getType()),
                        node, mtm);
            } else {
                addSortNode((ConfigTreeNode) mtm.getRoot(), node, mtm);
            }

            allMeta.put(newMeta.getType(), newMeta);
            allMetaNode.put(newMeta.getType(), node);

            fireCreateMetadata(newMeta);
        } catch (Exception ex) {
            logger.error("", ex);
            throw new UpdateException(ex);
        } finally {
            BeanUtil.closeResource(ps, con);
        }

        businessLogger.log("cm", meta.getType(), "创建新的类型");

        return newMeta;
    }

    /**
     * 得到当前最大元数据ID
     *
     * @return short 最大值
     */
    private short getMaxMetadata() {
        // Returns the largest cached type id, or 0 when there are no types. The iteration locks
        // allMeta, as a Collections.synchronizedMap requires while its views are iterated.
        short max = 0;

        synchronized (allMeta) {
            for (Iterator iter = allMeta.values().iterator(); iter.hasNext();) {
                MetadataInfo item = (MetadataInfo) iter.next();
                max = (short) Math.max(max, item.getId());
            }

            return max;
        }
    }


    /**
     * 构建元数据之间的继承关系
     *
     * @throws CloneNotSupportedException
     */
    @SuppressWarnings("unchecked")
    private void makeRelation() throws CloneNotSupportedException {
        // Runs once at init. Each child name that makeMetadata recorded is resolved to its
        // MetadataInfo and given its parent, and only afterwards does each child type inherit from
        // its parent. Every parent is linked before any inheritance because extendRelation climbs
        // the whole chain.
        List allHasOwnerMeta = new ArrayList();

        synchronized (meta2Children) {
            for (Iterator iter = meta2Children.entrySet().iterator(); iter
                    .hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();

                String ownerType = (String) entry.getKey();
                MetadataInfo ownerMeta = (MetadataInfo) allMeta.get(ownerType);
                List lChildren = (List) entry.getValue();

                synchronized (lChildren) {
                    for (Iterator it = lChildren.iterator(); it.hasNext();) {
                        String childType = (String) it.next();
                        MetadataInfo childMeta = (MetadataInfo) allMeta
                                .get(childType);

                        childMeta.setExtend(ownerMeta);

                        allHasOwnerMeta.add(childMeta);
                    }
                }
            }
        }

        // extendRelation handles ancestors first, so a type can be processed more than once; the
        // early return on inherited attributes keeps the repeats from duplicating attributes and
        // methods.
        for (Iterator iter = allHasOwnerMeta.iterator(); iter.hasNext();) {
            MetadataInfo meta = (MetadataInfo) iter.next();

            extendRelation(meta);
        }
    }

    /**
     * 制作继承关系，主要包括采样，统计采样，属性，方法等
     *
     * @param meta
     *            元数据
     * @throws CloneNotSupportedException
     */
    @SuppressWarnings("unchecked")
	private void extendRelation(MetadataInfo meta)
            throws CloneNotSupportedException {
        // Copies a parent's members into a type after doing the same for the parent's own parent,
        // so inherited members arrive from the top down. Performances and statistics are
        // reconciled on every call: inherited entries the parent no longer has are dropped, and
        // each parent entry is cloned and flagged inherited. A new one is inserted at the parent's
        // position with its field name cleared; an existing one is replaced in place and keeps its
        // field name. Attributes and methods are copied only when the type holds no inherited
        // attribute yet.
        MetadataInfo owner = meta.getExtend();

        if (owner == null) {
            return;
        }

        if (owner.getExtend() != null) {
            extendRelation(owner);
        }

        // 采样(删除所有父类型没有的采样定义)
        List performances = meta.getPerformances();
        List ownerPerfs = owner.getPerformances();

        synchronized (performances) {
            for (Iterator iter = performances.iterator(); iter.hasNext();) {
                PerformanceMetadata item = (PerformanceMetadata) iter.next();

                if (item.isExtend()) {
                    // indexOf and the replacement below rely on the members' equals to decide
                    // whether a child entry matches a parent entry.
                    if (ownerPerfs.indexOf(item) < 0) {
                        iter.remove();
                    }
                }
            }
        }

        int i = 0;

        synchronized (ownerPerfs) {
            for (Iterator iter = ownerPerfs.iterator(); iter.hasNext();) {
                PerformanceMetadata perf = (PerformanceMetadata) iter.next();
                PerformanceMetadata extendPerf = (PerformanceMetadata) perf
                        .clone();

                extendPerf.setExtend(true);

                // Example: with parent [p1, p2] and child [p2*, c1], where p2* is inherited, p1 is
                // new and goes in at 0 with no field name. p2 then replaces p2* at index 1 and
                // keeps p2*'s field name, which gives [p1, p2, c1].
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

        // 统计采样
        List statistics = meta.getStatisticPerformances();
        List ownerStats = owner.getStatisticPerformances();
        synchronized (statistics) {
            for (Iterator iter = statistics.iterator(); iter.hasNext();) {
                StatisticMetadata item = (StatisticMetadata) iter.next();

                if (item.isExtend()) {
                    if (ownerStats.indexOf(item) < 0) {
                        iter.remove();
                    }
                }
            }
        }

        i = 0;
        synchronized (ownerStats) {
            for (Iterator iter = ownerStats.iterator(); iter.hasNext();) {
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

        // checkPerformanceField runs once both reconciled lists are final.
        meta.checkPerformanceField();

        // 属性(已含有继承属性时，不再继承属性和方法)
        List attributes = meta.getAttributes();

        for (Iterator iter = attributes.iterator(); iter.hasNext();) {
            AttributeMetadata attr = (AttributeMetadata) iter.next();

            // An inherited attribute means this type has been extended already; returning here
            // keeps repeated calls from duplicating attributes and methods.
            if (attr.isExtend()) {
                return;
            }
        }

        // 方法
        List methods = checkerMethodIsExtend(meta, owner);

        i = 0;

        synchronized (owner.getAttributes()) {
            for (Iterator iter = owner.getAttributes().iterator(); iter
                    .hasNext();) {
                AttributeMetadata attr = (AttributeMetadata) iter.next();
                AttributeMetadata extendAttr = (AttributeMetadata) attr
                        .clone();

                extendAttr.setExtend(true);

                attributes.add(i, extendAttr);
                i++;
            }
        }

        i = 0;

        synchronized (owner.getMethods()) {
            for (Iterator iter = owner.getMethods().iterator(); iter.hasNext();) {
                MethodMetadata method = (MethodMetadata) iter.next();

                // A method that the type defines itself under the same name hides the parent's.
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
     * 验证方法是否被修改
     *
     * @param meta
     *            子类型元素
     * @param owner
     *            父类型元素
     * @return List 方法列表
     */
    private List checkerMethodIsExtend(MetadataInfo meta,
            MetadataInfo owner) {
        // Flags each method as inherited when it equals the parent's method of the same name, and
        // as the type's own otherwise, including when the parent has no such method. Returns the
        // type's live method list.
        List methods = meta.getMethods();

        for (Iterator iter = methods.iterator(); iter.hasNext();) {
            MethodMetadata method = (MethodMetadata) iter.next();
            MethodMetadata oMethod = owner.getMethod(method.getName());

            if (!method.equals(oMethod)) {
                method.setExtend(false);
            } else {
                method.setExtend(true);
            }
        }

        return methods;
    }

    /**
     * 根据子父类型创建元数据树
     */
    private void createMetaTree() {
        // Builds the type tree in two passes over a sorted array. First every type gets a node
        // appended under the caption root and recorded in allMetaNode. Then each node with a
        // parent is inserted under the parent's node, which is found by binary search in the same
        // array. If ConfigTreeNode keeps DefaultMutableTreeNode's rule that insert first detaches
        // a child from its old parent, only root types stay directly under the root.
        ConfigTreeNode root = new ConfigTreeNode("所有的类型");

        MetadataInfo[] metas = new MetadataInfo[allMeta.values().size()];
        ConfigTreeNode[] nodes = new ConfigTreeNode[metas.length];
        allMeta.values().toArray(metas);
        Arrays.sort(metas);
        for (int i = 0; i < metas.length; i++) {
            ConfigTreeNode node = new ConfigTreeNode(metas[i]);
            allMetaNode.put(metas[i].getType(), node);

            root.insert(node, root.getChildCount());
            nodes[i] = node;
        }

        for (int i = 0; i < nodes.length; i++) {
            MetadataInfo owner = metas[i].getExtend();

            if (null != owner) {

                // binarySearch needs the array sorted by MetadataInfo's natural order, which
                // Arrays.sort gave it.
                int index = Arrays.binarySearch(metas, owner);
                addSortNode(nodes[index], nodes[i], null);
            }

        }

        mtm = new ConfigTreeModel(root);
    }

    /**
     * 创建配置树
     */
    private void createConfigTree() {
        // Rebuilds the object tree in one pass over the cached objects sorted by MoInfo's natural
        // order, which must put every owner before its objects and keep each subtree together.
        // lastNode tracks the last object node placed. Since an object's path is its owner's path
        // plus a type id and a child id, each object joins the current type group, starts a new
        // group under the same owner, or starts a group under lastNode. Owners are set on the
        // objects as they are placed, and both view models are built on the finished tree.
        if ("".equals(rootName)) {
            rootName = "TOPTEA";
        }

        ConfigTreeNode root = new ConfigTreeNode(rootName);
        Collection cMo = allMo.values();

        MoInfo[] moes = new MoInfo[cMo.size()];
        cMo.toArray(moes);

        Arrays.sort(moes);
        int j;
        short[] thisPath;
        short[] lastPath;

        ConfigTreeNode lastNode = root;

        // Example: for objects [1,1], [1,1,2,1] and [1,2] in that order, [1,1] starts a group
        // under the root. [1,1,2,1] is two elements longer and starts a group under [1,1]. For
        // [1,2], lastNode climbs past that group and [1,1] to the group whose last path element is
        // 1, which equals the type slot, so [1,2] joins [1,1]'s group.
        for (int i = 0; i < moes.length; i++) {
            thisPath = moes[i].getPath();
            lastPath = lastNode.getNodePath();

            // An object more than one level below lastNode, or one whose path differs from
            // lastNode's before its last two elements, has no placed owner and stops the build.
            if (thisPath.length > lastPath.length + 2) {
                throw new BaseException("not found owner mo,this mo id is "
                        + moes[i].getId());
            }

            for (j = 0; j < thisPath.length - 2; j++)
                if (lastPath[j] != thisPath[j]) {
                    throw new BaseException("not found owner mo,this mo id is "
                            + moes[i].getId());
                }

            // The climb stops on the first node whose path is shorter than the object's: either a
            // type group one element shorter or an owner two elements shorter.
            while (lastPath.length >= thisPath.length) {
                lastNode = (ConfigTreeNode) lastNode.getParent();
                lastPath = lastNode.getNodePath();
            }

            if (lastPath.length == thisPath.length - 1) {
                Object obj = ((ConfigTreeNode) lastNode.getParent())
                        .getUserObject();

                if (obj instanceof MoInfo) {
                    moes[i].setOwner((MoInfo) obj);
                }

                // The group's last path element is compared with the object's type slot. A match
                // makes the object a sibling in that group; otherwise a new group is made under
                // the group's owner.
                if (lastPath[thisPath.length - 2] == thisPath[thisPath.length - 2]) {
                    // (P1?06 000001) (P1?06 000001 02 000001)
                    // (MRC-404) (MRC-404 1 500)

                    ConfigTreeNode node = new ConfigTreeNode(moes[i]);

                    addSortNode(lastNode, node, null);
                    lastNode = node;
                } else {
                    // (MRC-404)(MRC-404 10 303)
                    MetadataInfo meta = moes[i].getType();
                    ConfigTreeNode node = new ConfigTreeNode(meta);

                    lastNode = (ConfigTreeNode) lastNode.getParent();
                    addSortNode(lastNode, node, null);

                    ConfigTreeNode thisNode = new ConfigTreeNode(moes[i]);

                    node.insert(thisNode, 0);
                    lastNode = thisNode;
                }
            } else {
                // (MRC-404)(MRC-404 10 400)
                // (EQUIPMENT)(EQUIPMENT 00 04000000)
                Object obj = lastNode.getUserObject();

                // lastNode is the owner itself here, or the root, whose user object is the root
                // caption and therefore sets no owner; a new type group is made under it.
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

        ctm = new ConfigTreeModel(root);

        cvm = new ConfigViewModel(ctm, this, false);
        relationCvm = new ConfigViewModel(ctm, this, true);
    }

    /**
     * 配置向导的根节点属性 描述：可以对配置向导的根节点进行重命名
     *
     * @param rootName
     *            字符串型，赋予配置管理器的根节点名称。
     */
    public void setRootName(String rootName) {
        // Takes effect the next time the object tree is built. A null name is refused, and an
        // empty one makes createConfigTree use "TOPTEA".
        if (rootName == null) {
            throw new IllegalArgumentException("rootName is null");
        }

        this.rootName = rootName;
    }

    /**
     * 获取配置管理器的根节点名称
     *
     * @return String
     */
    public String getRootName() {
        return rootName;
    }

    /**
     * 设置数据库连接源
     *
     * @param source
     *            DataSource
     */
    public void setSource(DataSource source) {
        this.source = source;
    }

    /**
     * 设置topic事件中心
     *
     * @param topicEventCenter
     *            topic事件中心
     */
    public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
        this.topicEventCenter = topicEventCenter;
    }

    /**
     * 设置业务日志
     *
     * @param businessLogger
     *            业务日志
     */
    public void setBusinessLogger(BusinessLogger businessLogger) {
        this.businessLogger = businessLogger;
    }

    /**
     * 发起新类型元数据的事件
     *
     * @param meta
     *            新类型的元数据
     */
    private void fireCreateMetadata(MetadataInfo meta) {
        // Publishes a local createMetadata event and a CM_C_META message; every CM message carries
        // TIME so that receivers can drop messages older than their own start.
        Map map = new HashMap();

        map.put("type", "createMetadata");
        map.put("newMetadata", meta);

        topicEventCenter.publishEvent("cm", new MapEvent(this, map));
        HashMap mesMap=new HashMap();
        mesMap.put("MSG_ACT_ID","CM_C_META");
        mesMap.put("newMetadata",meta);
        mesMap.put("TIME",System.currentTimeMillis());
        messageCenter.publishMessage("CM",mesMap);
    }

    /**
     * 发起新对象实体的事件
     *
     * @param mo
     *            对象实体
     * @param source
     *            发起源
     */
    private void fireCreateMo(MoInfo mo, int source) {
        // The local event goes out before ownerId is set; the CM message then carries ownerId,
        // which MoInfoListener uses to find the owner in its own cache.
        Map map = new HashMap();

        map.put("type", "createMo");
        map.put("newMo", mo);
        map.put("source", source);

        topicEventCenter.publishEvent("cm", new MapEvent(this, map));
        if (mo.getOwner() != null)
        {
            mo.setOwnerId(mo.getOwner().getId());
        }
        HashMap mesMap=new HashMap();
        mesMap.put("MSG_ACT_ID","CM_C_MO");
        mesMap.put("newMo",mo);
        mesMap.put("TIME",System.currentTimeMillis());
        messageCenter.publishMessage("CM",mesMap);
    }

	/**
	 * oldMeta is null when updateChildrenFromMetaTree rewrites a subtype; the event then has no
	 * oldMetadata key, while the message maps it to null.
	 */
	private void fireUpdateMetadata(MetadataInfo oldMeta, MetadataInfo newMeta) {
		Map param = new HashMap();
		param.put("type", "updateMetadata");
		param.put("newMetadata", newMeta);
		if (oldMeta != null){
			param.put("oldMetadata", oldMeta);
		}
		this.topicEventCenter.publishEvent("cm", new MapEvent(this, param));
        HashMap metaMap = new HashMap();
        metaMap.put("MSG_ACT_ID", "CM_U_META");
        metaMap.put("newMetadata", newMeta);
        metaMap.put("oldMetadata", oldMeta);
        metaMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
        this.messageCenter.publishMessage("CM", metaMap);
	}

	/**
	 * Publishes the local updateMo event with both objects, the three change flags and the source.
	 */
	private void fireUpdateMo(MoInfo oldMo, MoInfo newMo,
			boolean changeBaseAttr, boolean changeAttr, boolean changeConn,
			int source) {
		Map param = new HashMap();
		param.put("type", "updateMo");
		param.put("newMo", newMo);
		param.put("oldMo", oldMo);
		param.put("changeMoBase", Boolean.valueOf(changeBaseAttr));
		param.put("changeMoAttr", Boolean.valueOf(changeAttr));
		param.put("changeMoConn", Boolean.valueOf(changeConn));
		param.put("source", Integer.valueOf(source));
		this.topicEventCenter.publishEvent("cm", new MapEvent(this, param));
        // The message carries the whole object, as the listeners of other instances read it; the
        // owner id is set only when dot path, caption, dn, store period or max store time changed.
        // newMo's dot path, caption and dn must be non-null, or equals throws.
        if ((newMo.getDotPath().equals(oldMo.getDotPath())) && (newMo.getCaption().equals(oldMo.getCaption())) && (newMo.getDn().equals(oldMo.getDn())) && (newMo.getStorePeriod() == oldMo.getStorePeriod()) && (newMo.getMaxStoreTime() == oldMo.getMaxStoreTime()))
        {
          HashMap moMap = new HashMap();
          moMap.put("MSG_ACT_ID", "CM_U_MO");
          moMap.put("newMo", newMo);
          moMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
          this.messageCenter.publishMessage("CM", moMap, false, true);
        }
        else
        {
          if (newMo.getOwner() != null) {
            newMo.setOwnerId(newMo.getOwner().getId());
          }
          HashMap moMap = new HashMap();
          moMap.put("MSG_ACT_ID", "CM_U_MO");
          moMap.put("newMo", newMo);
          moMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
          this.messageCenter.publishMessage("CM", moMap, false, true);
        }
	}

    /**
     * The type name travels under the key "metadatatType" in both the event and the message.
     */
    private void fireRemoveMetadata(String type)
    {
      Map param = new HashMap();
      param.put("type", "removeMetadata");
      param.put("metadatatType", type);
      this.topicEventCenter.publishEvent("cm", new MapEvent(this, param));
      HashMap metaMap = new HashMap();
      metaMap.put("MSG_ACT_ID", "CM_R_META");
      metaMap.put("metadatatType", type);
      metaMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
      this.messageCenter.publishMessage("CM", metaMap);
    }

	/**
	 * Local listeners get every removed id and object; the CM message names only the top object,
	 * and receivers remove its subtree.
	 */
	private void fireRemoveMo(String[] moIds, String parentMoId, List orsDelList) {
		Map param = new HashMap();
		param.put("type", "removeMo");
		param.put("moId", moIds);
		param.put("moList", orsDelList);
		this.topicEventCenter.publishEvent("cm", new MapEvent(this, param));
        HashMap moMap = new HashMap();
        moMap.put("MSG_ACT_ID", "CM_R_MO");
        moMap.put("moId", parentMoId);
        moMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
        this.messageCenter.publishMessage("CM", moMap);
	}

	/**
	 * true selects the view built with the relation flag; both views share the object tree.
	 */
	public ConfigViewModel getConfigViewModel(boolean isLoadRelation) {
		if (isLoadRelation) {
			return this.relationCvm;
		}

		return this.cvm;
	}

	public ConfigViewModel getConfigViewModel() {
		return this.cvm;
	}

	public String getNamingPath(String id) {
		return getNamingPathById(id);
	}

	/**
	 * An empty id gives the root's caption path and a cached id uses its object's path. Any other
	 * id is parsed as a dot path, so objects that are not cached can still be named. A parse
	 * failure is logged and yields null.
	 */
	public String getNamingPathById(String id) {
		if ((id == null) || (id.length() == 0)) {
			return getConfigViewModel().getPathCaption(new short[0]);
		}
		MoInfo mo = findMoById(id);
		if (mo != null)
			return getConfigViewModel().getPathCaption(mo.getPath());
		try {
			return getConfigViewModel().getPathCaption(
					BeanUtil.getIdbyDotId(id));
		} catch (Exception e) {
			this.logger.error("获取节点全路径失败", e);
		}
		return null;
	}

	/**
	 * A null or empty path gives the root's caption path.
	 */
	public String getNamingPathByPath(short[] path) {
		if ((path == null) || (path.length == 0)) {
			return getConfigViewModel().getPathCaption(new short[0]);
		}
		return getConfigViewModel().getPathCaption(path);
	}

	/**
	 * Evaluates a small expression against an object. A quoted 'text' yields text, a dotted "a.b"
	 * takes attribute a as another object's id and evaluates b on it, and a plain name yields that
	 * attribute. Example: with X.host = "Y" and Y.port = "80", "host.port" on X gives "80". A
	 * leading dot is not treated as a separator.
	 */
	public String getMoAttribute(MoInfo mo, String expression) {
		if (expression == null) {
			return null;
		}
		if (expression.startsWith("'")) {
			// A lone quote, or a quote with no closing quote, gives null.
			if ((expression.length() <= 1) || (!expression.endsWith("'"))) {
				return null;
			}
			return expression.substring(1, expression.length() - 1);
		}

		int index = expression.indexOf(".");
		if (index > 0) {
			return getMoAttribute(mo.getAttribute(expression.substring(0,
					index)), expression.substring(index + 1));
		}
		return mo.getAttribute(expression);
	}

	/**
	 * A null id or an id that is not cached gives null, which also ends a dotted chain that
	 * reaches an unknown object.
	 */
	public String getMoAttribute(String moId, String expression) {
		if (moId == null)
			return null;
		MoInfo mo = this.allMo.get(moId);
		if (mo == null) {
			return null;
		}
		return getMoAttribute(mo, expression);
	}

	/**
	 * Adds or updates non-attribute connections in three steps: classify each one against the
	 * source object's current list, write the batches, then update both ends' lists. Flag -1 skips
	 * TYPE_ATTR_DEPEND connections, missing ends, self-connections and connections already present
	 * unchanged. Flag 1 marks one that like() matches but that differs by equals or by name, and
	 * flag 0 marks a new one. A database failure throws BaseException before any list changes.
	 */
	public void updateConnections(ConnectionInfo[] conns) {
		// 标记：0 新增，1 更新，-1 忽略
		byte[] flags = new byte[conns.length];
		for (int i = 0; i < conns.length; i++) {
			if (conns[i].getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
				flags[i] = -1;
			} else {
				MoInfo fromMo = this.allMo.get(conns[i]
						.getFromMoId());
				MoInfo toMo = this.allMo.get(conns[i].getToMoId());
				if ((fromMo == null) || (toMo == null) || (fromMo == toMo)) {
					flags[i] = -1;
				} else {
					List connections = fromMo.getConnections();
					flags[i] = 0;
					synchronized (connections) {
						Iterator iter = connections.iterator();
						while (iter.hasNext()) {
							ConnectionInfo conn = (ConnectionInfo) iter
									.next();
							if (conn.like(conns[i])) {
								// The first like() match decides the flag: a real difference gives
								// 1, an identical connection -1.
								if ((conn.getConnectionType() != ConnectionInfo.TYPE_ATTR_DEPEND) && (conns[i].getConnectionType() != ConnectionInfo.TYPE_ATTR_DEPEND) && ((!conn
										.equals(conns[i])) || (!StringUtil
										.equals(conn.getName(), conns[i]
												.getName())))) {
									flags[i] = 1;
								} else {
									flags[i] = -1;
								}

								break;
							}
						}
					}
				}
			}
		}

		Connection con = null;
		PreparedStatement addStmt = null;
		PreparedStatement updateStmt = null;
		try {
			con = this.source.getConnection();
			// The update matches the stored row in either direction between the two objects.
			updateStmt = con
					.prepareStatement("update TF_TT_CONNECTION set from_mo_id=?,to_mo_id=?,type=?,direction=?,name=? where (from_mo_id=? and to_mo_id=?) or (from_mo_id=? and to_mo_id=?)");
			addStmt = con
					.prepareStatement("insert into tf_tt_connection(from_mo_id,to_mo_id,type,direction,name) values(?,?,?,?,?)");
			for (int i = 0; i < flags.length; i++) {
				switch (flags[i]) {
				case 0:
					addStmt.setString(1, conns[i].getFromMoId());
					addStmt.setString(2, conns[i].getToMoId());
					addStmt.setByte(3, conns[i].getConnectionType());
					addStmt.setByte(4, conns[i].getDirection());
					addStmt.setString(5, conns[i].getName());
					addStmt.addBatch();
					break;
				case 1:
					updateStmt.setString(1, conns[i].getFromMoId());
					updateStmt.setString(2, conns[i].getToMoId());
					updateStmt.setByte(3, conns[i].getConnectionType());
					updateStmt.setByte(4, conns[i].getDirection());
					updateStmt.setString(5, conns[i].getName());
					updateStmt.setString(6, conns[i].getFromMoId());
					updateStmt.setString(7, conns[i].getToMoId());
					updateStmt.setString(8, conns[i].getToMoId());
					updateStmt.setString(9, conns[i].getFromMoId());
					updateStmt.addBatch();
					break;
				}
			}
			addStmt.executeBatch();
			updateStmt.executeBatch();
		} catch (SQLException e) {
			this.logger.error("", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(addStmt, updateStmt, con);
		}
		for (int i = 0; i < conns.length; i++)
			if (flags[i] != -1) {
				MoInfo fromMo = this.allMo.get(conns[i]
						.getFromMoId());
				MoInfo toMo = this.allMo.get(conns[i].getToMoId());
				if ((fromMo != null) && (toMo != null) && (fromMo != toMo)) {
					// For an update, every connection that like() matches is removed from both
					// ends before the new one is added.
					if (flags[i] == 1) {
						List connections = fromMo.getConnections();
						synchronized (connections) {
							Iterator iter = connections.iterator();
							while (iter.hasNext()) {
								ConnectionInfo conn = (ConnectionInfo) iter
										.next();
								if (conn.like(conns[i])) {
									iter.remove();
								}
							}
						}
						connections = toMo.getConnections();
						synchronized (connections) {
							Iterator iter = connections.iterator();
							while (iter.hasNext()) {
								ConnectionInfo conn = (ConnectionInfo) iter
										.next();
								if (conn.like(conns[i])) {
									iter.remove();
								}
							}
						}
						StringBuffer sb = new StringBuffer();
						sb.append("更新").append(fromMo.getCaption()).append("(")
								.append(fromMo.getId()).append(")").append("和")
								.append(toMo.getCaption()).append("(")
								.append(toMo.getId()).append(")").append(
										"的关联关系为:");
						sb.append(conns[i]);
						this.businessLogger.log("cm", fromMo.getId(), sb
								.toString());
					} else if (flags[i] == 0) {
						this.businessLogger.log("cm", fromMo.getId(),
								"增加关联关系:" + conns[i]);
					}
					// The same instance goes into both lists, as in makeConnection.
					fromMo.getConnections().add(conns[i]);
					toMo.getConnections().add(conns[i]);
				}
			}
	}

	/**
	 * Changes the state with no expected old state and no note.
	 */
	public void updateMoState(String moId, String state,
			boolean modifySubMosState) {
		updateMoState(moId, null, state, modifySubMosState, null);
	}

	/**
	 * 修改对象状态
	 * 
	 * @param moId
	 *            对象Id
	 * @param oldState
	 *            原始状态
	 * @param newState
	 *            目标状态
	 * @param modifySubMosState
	 *            是否同步修改子节点状态
	 * @param stateNote
	 *            状态说明
	 */
	public void updateMoState(String moId, String oldState, String newState,
			boolean modifySubMosState, String stateNote) {
		// Writes a new state for one object or, when cascading, for its whole path subtree,
		// skipping rows whose STATE_LOCK is 1. It then rebuilds allOnlineMo from the table, logs
		// the change, and mirrors it in the cache for the object and, through setSubMoState, for
		// its descendants. An empty oldState counts as none, and an unknown moId returns without
		// doing anything.
		if ((oldState != null) && (oldState.length() == 0)) {
			oldState = null;
		}
		MoInfo mo = this.allMo.get(moId);
		if (null == mo)
			return;
		// An unknown state code is refused here, before the database is written
		String newStateCaption = this.codeManager.getCodeCaption("MO_STATE", newState);
		String path = mo.getDotPath();
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = this.source.getConnection();
			if (modifySubMosState) {
				if (oldState == null || "".equals(oldState)) {
					if (newState.equals("-1")){
						stmt = con
								.prepareStatement(" update tf_tt_mo set state=?,state_notes=?  where (path=? or path like ?) "
								+ " and nvl(STATE_LOCK,0)!=1");
					}
					else{
						// 不修改状态为-1的对象
						stmt = con
								.prepareStatement(" update tf_tt_mo set state=?,state_notes=?  where (path=? or path like ?) "
								+ " and nvl(STATE_LOCK,0)!=1 "
								+ "and state!='-1'");
					}
					stmt.setString(1, newState);
					if (stateNote != null && stateNote.trim().length() > 0) {
						stmt.setString(2, stateNote.trim());
					} else {
						// A blank or whitespace-only note is stored as SQL NULL.
						stmt.setNull(2, Types.VARCHAR);
					}
					stmt.setString(3, path);
					stmt.setString(4, path + ".%");
				} else {
					stmt = con
							.prepareStatement(" update tf_tt_mo set state=?,state_notes=?  where (path=? or path like ?) "
									+ " and state=? and nvl(STATE_LOCK,0)!=1");
					// With an expected old state, only rows currently in that state change.
					stmt.setString(1, newState);
					if (stateNote != null && stateNote.trim().length() > 0) {
						stmt.setString(2, stateNote.trim());
					} else {
						stmt.setNull(2, Types.VARCHAR);
					}
					stmt.setString(3, path);
					stmt.setString(4, path + ".%");
					stmt.setString(5, oldState);
				}
			} else {
				// The single-object form stores the note as given, untrimmed and possibly null.
				stmt = con
						.prepareStatement("update tf_tt_mo set state=?,state_notes=? where (id=? and nvl(STATE_LOCK,0)!=1)");
				stmt.setString(1, newState);
				stmt.setString(2, stateNote);
				stmt.setString(3, moId);
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			this.logger.error("修改对象状态出现异常!", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, con);
		}
		try {
			// allOnlineMo is rebuilt from the table, which already holds the new states.
			allOnlineMo();
		} catch (Exception e) {
			this.logger.debug("修改对象状态时，更新下线设备对象集出错！", e);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("修改对象");
		if (modifySubMosState)
			sb.append("及子对象");
		sb.append("的状态：");
		if (oldState != null)
			sb.append("原有状态-").append(this.codeManager.getCodeCaption("MO_STATE", oldState));
		sb.append("更改为-").append(newStateCaption);
		if (stateNote != null)
			sb.append("，注释：").append(stateNote);
		try {

			this.businessLogger.log("cm", moId, sb.toString());
		} catch (Exception e) {
			this.logger.debug("修改对象状态日志入库失败！", e);
		}
		// The lock is read again from the DB on a separate connection. The cache is changed only
		// if the object is unlocked and, when cascading with a given oldState, its cached state
		// still equals oldState, matching the SQL state=? filter. When cascading without oldState,
		// an object in state -1 changes only if newState is -1, matching the SQL filter too.
		int stateLock = getMoStateLock(moId);
		if ((stateLock != MoInfo.STATE_LOCK_ON) && 
				(!modifySubMosState || (oldState == null ? ("-1".equals(newState) || !"-1".equals(mo.getState())) : mo.getState().equals(oldState)))) {
			mo.setState(newState);
			mo.setStateNotes(stateNote);
			this.allMo.remove(moId);
			this.allMo.put(moId, mo);
		}

		// Cached descendants are visited even when the object itself is locked.
		if (modifySubMosState) {
			setSubMoState(mo, oldState, newState, stateNote);
		}
	}

	// 特别说明：该函数只能取得DB中的相关数据，而不访问Config里面的原始缓存数据
	/**
	 * 获取对象状态的锁定标记
	 * 
	 * @param moid
	 *            对象id
	 * @return 锁定标记
	 */
	public int getMoStateLock(String moid) {
		// Reads STATE_LOCK for one id on its own connection; it is 0 when the row is missing or
		// the column is NULL, since getInt returns 0 for SQL NULL.
		int stateLock = 0;
		String sql = "select STATE_LOCK from TF_TT_MO where ID=?";
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			con = this.source.getConnection();
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, moid);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				stateLock = rs.getInt("STATE_LOCK");
			}
		} catch (SQLException e) {
			this.logger.error("对象状态的锁定操作出现异常！", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, pstmt, con);
		}
		return stateLock;
	}

	/**
	 * 设置对象状态锁定
	 * 
	 * @param moId
	 *            对象标识
	 * @param stateLock
	 *            状态锁,0 或空为解锁,1为锁定
	 * @param recurse
	 *            是否递归级联
	 */
	public void stateLock(String moId, String stateLock, boolean recurse) {
		// Sets STATE_LOCK for the object or, with recurse, for every row on its path subtree, then
		// sets the cached flag on the object and its cached descendants. Null or empty means "0".
		// A value parseInt cannot read throws NumberFormatException out of the first try, the
		// finally still closes the connection, and the cache is left untouched. The log says
		// locked only for "1".
		MoInfo mo = this.allMo.get(moId);
		if (null == mo)
			return;

		if (stateLock == null || "".equals(stateLock))
			stateLock = "0";
		String path = mo.getDotPath();
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = this.source.getConnection();
			if (recurse) {
				stmt = con
						.prepareStatement("update tf_tt_mo set state_lock=? where (path=? or path like ?)");
				stmt.setInt(1, Integer.parseInt(stateLock));
				stmt.setString(2, path);
				stmt.setString(3, path + ".%");
			} else {
				stmt = con
						.prepareStatement("update tf_tt_mo set state_lock=? where id=?");
				stmt.setInt(1, Integer.parseInt(stateLock));
				stmt.setString(2, moId);
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			this.logger.error("锁定对象状态异常！", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, con);
		}
		try {
			_updateMoStateLockCache(mo, Integer.parseInt(stateLock), recurse);
		} catch (Exception e) {
			this.logger.error("锁定对象状态时，更新内存失败！", e);
			throw new BaseException(e);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("对象");
		if (recurse)
			sb.append("及子对象");
		if ("1".equals(stateLock))
			sb.append("锁定成功");
		else
			sb.append("解锁成功");

		this.businessLogger.log("cm", moId, sb.toString());
	}

	/**
	 * Recurses through the object tree via findMoByOwnerMo, so only cached descendants are
	 * updated.
	 */
	private void _updateMoStateLockCache(MoInfo mo, int stateLock, boolean recurse) {
		mo.setStateLock(stateLock);
		if (recurse) {
			MoInfo[] subMos = findMoByOwnerMo(mo.getId());
			if ((subMos != null) && (subMos.length > 0))
				for (int i = 0; i < subMos.length; i++)
					_updateMoStateLockCache(subMos[i], stateLock, recurse);
		}
	}

	/**
	 * 增加对象/子对象状态规则
	 * 
	 * @param id
	 *            主键，不能为空
	 * @param moId
	 *            对象id，不能为空
	 * @param modifySubMosState
	 *            是否同时修改子对象状态 1:修改 0或空：不修改
	 * @param bstate
	 *            转换前的状态
	 * @param lstate
	 *            转换后的状态
	 * @param timerCtrol
	 *            是否使用定时器
	 * @param btime
	 *            定时器指定的时间
	 * @param ltime
	 *            恢复状态的时间
	 * @param note
	 *            注释
	 * @param bscriptId
	 *            bstate对应的脚本
	 * @param lscriptId
	 *            lstate对应的脚本
	 */
	public void addMoStateLog(String id, String moId, String modifySubMosState,
			String bstate, String lstate, String timerCtrol, String btime,
			String ltime, String note, String bscriptId, String lscriptId) {
		// Stores a state-change rule for an object. A null id or moId returns silently. Other null
		// arguments become "", except modifySubMosState, which becomes "0", and text values other
		// than btime and ltime are trimmed. The object's current lock flag is read from the
		// database and stored with the rule.
		if (id == null) {
			return;
		}
		if (moId == null) {
			return;
		}
		if (modifySubMosState == null) {
			modifySubMosState = "0";
		}
		if (timerCtrol == null) {
			timerCtrol = "";
		}
		if (bstate == null) {
			bstate = "";
		}
		if (lstate == null) {
			lstate = "";
		}
		if (btime == null) {
			btime = "";
		}
		if (ltime == null) {
			ltime = "";
		}
		if (note == null) {
			note = "";
		}
		if (bscriptId == null) {
			bscriptId = "";
		}
		if (lscriptId == null) {
			lscriptId = "";
		}

		int stateLock = 0;
		stateLock = getMoStateLock(moId);

		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = this.source.getConnection();
			stmt = con
					.prepareStatement("insert into TF_TT_MO_STATE(ID,MOID,INCLUDESUB,BSTATE,LSTATE,TIMERCTROL,BTIME,LTIME,BSCRIPTID,LSCRIPTID,NOTE,STATE_LOCK) values(?,?,?,?,?,?,?,?,?,?,?,?)");

			stmt.setString(1, id.trim());
			stmt.setString(2, moId.trim());
			stmt.setString(3, modifySubMosState);
			stmt.setString(4, bstate.trim());
			stmt.setString(5, lstate.trim());
			stmt.setString(6, timerCtrol.trim());
			stmt.setString(7, btime);
			stmt.setString(8, ltime);
			stmt.setString(9, bscriptId.trim());
			stmt.setString(10, lscriptId.trim());
			stmt.setString(11, note.trim());
			stmt.setInt(12, stateLock);

			stmt.executeUpdate();
		} catch (SQLException e) {
			this.logger.error("", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, con);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("（增添规则）").append("对象");
		if ("1".equals(modifySubMosState))
			sb.append("及子对象");
		sb.append("的状态：");
		// bstate is never null after the defaults above, so only its emptiness selects the
		// all-states wording.
		if (bstate != null) {
			if ("".equals(bstate)) {
				sb.append("原有状态-").append("所有状态");
			} else {
				sb.append("原有状态-").append(this.codeManager.getCodeCaption("MO_STATE", bstate));
			}
		}
		MoInfo mo = this.allMo.get(moId);
		sb.append("在").append(btime);
		sb.append("更改为-").append(this.codeManager.getCodeCaption("MO_STATE", lstate));
		if ((ltime != null) && (!"".equals(ltime))) {
			if (bstate != null) {
				if ("".equals(bstate)) {
					sb.append("，并于").append(ltime).append("恢复到状态-").append("原状态");
				} else {
					sb.append("，并于").append(ltime).append("恢复到状态-").append(this.codeManager.getCodeCaption("MO_STATE", bstate));
				}
			}
		}
		if (note != null)
			sb.append("，注释：").append(note);

		this.businessLogger.log("cm", moId, sb.toString(), "create mo_state_log", id, 0);
	}

    /**
     * 修改受管资源对象状态时间配置
     * @param id
     * @param btime
     * @param ltime
     * @param lscriptId 新建的恢复脚本ID，为null时不变
     */
    public void updateStateLog(String id, String btime, String ltime, String lscriptId) {
        // Changes the times, and optionally the restore script, of an existing rule, then logs the
        // difference from the stored values; an unknown rule id does nothing. A non-null btime
        // with an empty ltime updates only BTIME, even to "". Two non-empty values update both,
        // and an empty btime with a non-empty ltime updates only LTIME. A null btime with an empty
        // ltime updates no time column. lscriptId is written whenever it is not null.
        Connection con = null;
        PreparedStatement ps = null;
        Map map = null;
        map = this.selectMoStateLogById(id);
        if (map != null && map.size() >= 1) {
            String moid = (String) map.get("MOID");
            String includeSub = (String) map.get("INCLUDESUB");
            String bstate = (String) map.get("BSTATE");
            String note = (String) map.get("NOTE");
            String time1 = (String) map.get("BTIME");
            String time2 = (String) map.get("LTIME");
            String sql = "";
            try {
                con = source.getConnection();
                if (btime != null && !"".equals(btime) || ltime == null || "".equals(ltime)) {
                    if (btime != null && (ltime == null || "".equals(ltime))) {
                        sql = "update TF_TT_MO_STATE set BTIME=? where ID=? ";
                        ps = con.prepareStatement(sql);
                        ps.setString(1, btime);
                        ps.setString(2, id);
                        ps.executeUpdate();
                    } else if (btime != null && ltime != null && !"".equals(btime) && !"".equals(ltime)) {
                        sql = "update TF_TT_MO_STATE set BTIME=?,LTIME=? where ID=? ";
                        ps = con.prepareStatement(sql);
                        ps.setString(1, btime);
                        ps.setString(2, ltime);
                        ps.setString(3, id);
                        ps.executeUpdate();
                    }
                } else {
                    sql = "update TF_TT_MO_STATE set LTIME=? where ID=? ";
                    ps = con.prepareStatement(sql);
                    ps.setString(1, ltime);
                    ps.setString(2, id);
                    ps.executeUpdate();
                }
                if (lscriptId != null) {
                    // The earlier statement is closed before ps is reused, because the finally
                    // closes only the last one.
                    BeanUtil.closeResource(ps);
                    ps = con.prepareStatement("update TF_TT_MO_STATE set LSCRIPTID=? where ID=? ");
                    ps.setString(1, lscriptId);
                    ps.setString(2, id);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                logger.error("", e);
                throw new BaseException(e);
            } finally {
                BeanUtil.closeResource(ps, con);
            }

            StringBuffer log = new StringBuffer("（修改规则）对象");
            if ("1".equals(includeSub)) {
                log.append("及子对象");
            }
            log.append("的状态:");
            // The log wording depends on whether the rule already had a restore time (time2) and
            // on whether a new one is given.
            if (time2 != null && !"".equals(time2)) {
                if (!time1.equals(btime)) {
                    log.append("将修改时间由原来的").append(time1).append("改为").append(btime);
                }
                if (!time2.equals(ltime)) {
                    log.append(",恢复时间由原来的").append(time2).append("修改为").append(ltime);
                }
            } else if (ltime != null && !"".equals(ltime)) {
                if (!time1.equals(btime)) {
                    log.append("将修改时间由原来的").append(time1).append("改为").append(btime).append(",同时添加了恢复时间").append(ltime);
                } else {
                    log.append("添加了状态恢复时间").append(ltime);
                }
            } else if (!time1.equals(btime)) {
                log.append("将修改时间由原来的").append(time1).append("改为").append(btime);
            }
            if (note != null) {
                log.append("，注释：").append(note);
            }

            businessLogger.log("cm", moid, log.toString(), "update mo_state_log", id, 0);
        }
    }

    /**
     * 查询所有资源对象状态定时器，没有条件
     * @return
     */
    public List selectMoStateLog() {
        // Returns every rule, ordered by MOID, as a map keyed by column name plus STATE_LOCK read
        // from the object's current row. That lock read opens a separate connection for each rule
        // while this cursor is still open.
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        List list = new ArrayList();
        Map map = null;
        String sql = "select ID,MOID,INCLUDESUB,BSTATE,LSTATE,TIMERCTROL,BTIME," +
                "LTIME,BSCRIPTID,LSCRIPTID,NOTE from TF_TT_MO_STATE order by MOID";
        try {
            con = source.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                map = new HashMap();
                map.put("MOID", rs.getString("MOID"));
                map.put("ID", rs.getString("ID"));
                map.put("INCLUDESUB", rs.getString("INCLUDESUB"));
                map.put("BSTATE", rs.getString("BSTATE"));
                map.put("LSTATE", rs.getString("LSTATE"));
                map.put("TIMERCTROL", rs.getString("TIMERCTROL"));
                map.put("BTIME", rs.getString("BTIME"));
                map.put("LTIME", rs.getString("LTIME"));
                map.put("BSCRIPTID", rs.getString("BSCRIPTID"));
                map.put("LSCRIPTID", rs.getString("LSCRIPTID"));
                map.put("NOTE", rs.getString("NOTE"));
                map.put("STATE_LOCK", getMoStateLock(rs.getString("MOID")) + "");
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
     * 根据MoID，查询该对象的状态定时器
     * @param moid
     * @return
     */
    public List selectMoStateLogByMoid(String moid) {
        // Rules of one object with the latest BTIME first; a null or empty moid gives null.
        if (moid != null && !"".equals(moid)) {
            Connection con = null;
            ResultSet rs = null;
            List list = new ArrayList();
            Map map = null;
            String sql = "";
            sql = "select ID,INCLUDESUB,BSTATE,LSTATE,TIMERCTROL," +
                    "BTIME,LTIME,BSCRIPTID,LSCRIPTID," +
                    "NOTE from TF_TT_MO_STATE where MOID=? order by BTIME desc";

            PreparedStatement ps = null;
            try {
                con = source.getConnection();
                ps = con.prepareStatement(sql);
                ps.setString(1, moid);
                rs = ps.executeQuery();
                while (rs.next()) {
                    map = new HashMap();
                    map.put("MOID", moid);
                    map.put("ID", rs.getString("ID"));
                    map.put("INCLUDESUB", rs.getString("INCLUDESUB"));
                    map.put("BSTATE", rs.getString("BSTATE"));
                    map.put("LSTATE", rs.getString("LSTATE"));
                    map.put("TIMERCTROL", rs.getString("TIMERCTROL"));
                    map.put("BTIME", rs.getString("BTIME"));
                    map.put("LTIME", rs.getString("LTIME"));
                    map.put("BSCRIPTID", rs.getString("BSCRIPTID"));
                    map.put("LSCRIPTID", rs.getString("LSCRIPTID"));
                    map.put("NOTE", rs.getString("NOTE"));
                    map.put("STATE_LOCK", getMoStateLock(moid) + "");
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
        return null;
    }

    /**
     * 根据id，查询该状态定时器的详细情况
     * @param id
     * @return
     */
    public Map selectMoStateLogById(String id) {
        // Returns the rule as a map, or null when no row has the id.
        Connection con = null;
        ResultSet rs = null;
        Map map = null;
        String sql = "select MOID,INCLUDESUB,BSTATE,LSTATE,TIMERCTROL,"
                + "BTIME,LTIME,BSCRIPTID,LSCRIPTID,NOTE"
                + " from TF_TT_MO_STATE where ID=?";

        PreparedStatement ps = null;
        try {
            con = source.getConnection();
            ps = con.prepareStatement(sql);
            ps.setString(1, id);
            rs = ps.executeQuery();
            while (rs.next()) {
                map = new HashMap();
                map.put("ID", id);
                map.put("MOID", rs.getString("MOID"));
                map.put("INCLUDESUB", rs.getString("INCLUDESUB"));
                map.put("BSTATE", rs.getString("BSTATE"));
                map.put("LSTATE", rs.getString("LSTATE"));
                map.put("TIMERCTROL", rs.getString("TIMERCTROL"));
                map.put("BTIME", rs.getString("BTIME"));
                map.put("LTIME", rs.getString("LTIME"));
                map.put("BSCRIPTID", rs.getString("BSCRIPTID"));
                map.put("LSCRIPTID", rs.getString("LSCRIPTID"));
                map.put("NOTE", rs.getString("NOTE"));
                map.put("STATE_LOCK", getMoStateLock(rs.getString("MOID")) + "");
            }
            return map;
        } catch (SQLException e) {
            logger.error("", e);
            throw new BaseException(e);
        } finally {
            BeanUtil.closeResource(rs, ps, con);
        }
    }

    /**
     * 删除状态定时器
     * @param id
     */
    public void deleteMoStateLog(String id) {
        // Deletes a rule and logs its description, built from values read before the delete; an
        // unknown rule does nothing. The restore wording uses the object's current cached state:
        // "0" and "1" get a caption and any other state an empty text.
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map map = this.selectMoStateLogById(id);
        if (map != null && map.size() > 0) {
            String moid = (String) map.get("MOID");
            String includeSub = (String) map.get("INCLUDESUB");
            String bstate = (String) map.get("BSTATE");
            String lstate = (String) map.get("LSTATE");
            String note = (String) map.get("NOTE");
            String btime = (String) map.get("BTIME");
            String ltime = (String) map.get("LTIME");

            String sql = "delete from TF_TT_MO_STATE where ID=?";
            try {
                con = source.getConnection();
                ps = con.prepareStatement(sql);
                ps.setString(1, id);
                ps.execute();
            } catch (SQLException e) {
                logger.error("", e);
                throw new BaseException(e);
            } finally {
                BeanUtil.closeResource(rs, ps, con);
            }

            StringBuffer log = new StringBuffer("（删除规则）");
            // toLocaleString formats the current time in the JVM's default locale.
            log.append(new java.util.Date().toLocaleString() + "删除，所删除的规则描述：对象");
            if ("1".equals(includeSub)) {
                log.append("及子对象");
            }
            MoInfo mo = allMo.get(moid);
            String stateStr = "";
            if ("0".equals(mo.getState())) {
                stateStr = "非正常";
            } else if ("1".equals(mo.getState())) {
                stateStr = "正常";
            }

            log.append("的状态：");
            if (bstate != null) {
                if ("".equals(bstate)) {
                    log.append("原有状态-").append("所有状态");
                } else {
                    log.append("原有状态-").append(codeManager.getCodeCaption("MO_STATE", bstate));
                }
            }
            log.append("在").append(btime);
            log.append("更改为-").append(codeManager.getCodeCaption("MO_STATE", lstate));
            if (ltime != null && !"".equals(ltime)) {
                log.append("，并于").append(ltime).append("恢复到原有状态-").append(stateStr);
            }
            if (note != null) {
                log.append("，注释：").append(note);
            }

            businessLogger.log("cm", moid, log.toString(), "remove mo_state_log", id, 0);
        }
    }

    /**
     * 设置子对象状态
     * @param mo 
     * @param state1  原状态
     * @param state2  新状态
     * @param notes
     */
    private void setSubMoState(MoInfo mo, String state1, String state2, String notes) {
        // Applies a cascaded state change to the cached descendants level by level through
        // findMoByOwnerMo. Each object's lock is read from the database. An unlocked object
        // changes when it is in state1 or, when state1 is not given, when it is not in "-1". A
        // locked object keeps its state, but its children are still visited.
        if (mo == null) {
            return;
        }
        MoInfo[] ms = this.findMoByOwnerMo(mo.getDotId());

        if (ms == null || ms.length < 1) {
            return;
        }
        for (int i = 0; i < ms.length; i++) {
            int stateLock = getMoStateLock(ms[i].getDotId());
            if (stateLock != 1) {
                if (state1 != null && !"".equals(state1)) {
                    if (state1.equals(ms[i].getState())) {
                        ms[i].setState(state2);
                        ms[i].setStateNotes(notes);
                    }
                } else {
                    if (!"-1".equals(ms[i].getState())) {
                        ms[i].setState(state2);
                        ms[i].setStateNotes(notes);
                    }
                }
            }

            allMo.remove(ms[i].getDotId());
            allMo.put(ms[i].getDotId(), ms[i]);
            setSubMoState(ms[i], state1, state2, notes);
        }
    }

    /**
     * 对象连接标准化
     *  1. 删除无效的连接
     *  2. 属性引用转换为属性连接
     * @param mo
     * @param oldMo 
     * @param changeOther 是否处理关联对象的连接
     */
    private void standardMoConnection(MoInfo mo, MoInfo oldMo, boolean changeOther) {
        // Normalises an object's connection list in place. Incoming TYPE_ATTR_DEPEND links are
        // taken out and indexed by a one-entry Properties mapping source id to name; Properties
        // has Hashtable's content-based equals and hashCode, so an equal map built later finds
        // them. With an old version, links where this object is the source are copied back to the
        // front. Then each object-valued attribute that has a value reuses its old link or gets a
        // new one, placed first in attribute order. Finally duplicate entries are reduced, and
        // with changeOther the peers are updated.
        List conns = mo.getConnections();
        //属性引用连接
        Map oldAttrConns = new HashMap();
        for (Iterator iter = conns.iterator(); iter.hasNext();) {
            ConnectionInfo item = (ConnectionInfo) iter.next();
            if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
                // Only links that point at this object are rebuilt from its attributes; links from
                // this object to others come from those objects' attributes.
                if (item.getToMoId().equals(mo.getId())) {
                    Properties prop = new Properties();
                    prop.setProperty(item.getFromMoId(), item.getName() == null ? "" : item.getName());
                    //属性
                    oldAttrConns.put(prop, item);
                    iter.remove();
                }
            }
        }


        //属性引用转换为属性连接
        if (oldMo != null) {
            // Links in the cached old version where this object is the source are put back at the
            // front of the list.
            synchronized (oldMo.getConnections()) {

                for (Iterator iter = oldMo.getConnections().iterator(); iter.hasNext();) {
                    ConnectionInfo item = (ConnectionInfo) iter.next();
                    if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
                        if (item.getFromMoId().equals(mo.getId())) {
                            conns.add(0, item);
                        }
                    }
                }

            }
        }


        List attrs = mo.getType().getAttributes();

        int i = 0;
        synchronized (attrs) {

            for (Iterator iter = attrs.iterator(); iter.hasNext();) {
                AttributeMetadata item = (AttributeMetadata) iter.next();
                if (item.getType() == AttributeMetadata.VALUE_MO) {
                    // An empty or missing value creates no link; a value naming an object that is
                    // not cached is logged and skipped.
                    String moId = mo.getAttributes().getProperty(item.getName());
                    if (moId == null || moId.length() == 0) {
                        continue;
                    }

                    Properties prop = new Properties();
                    prop.setProperty(moId, item.getName());

                    // An existing link for the same source and attribute is reused rather than
                    // created again.
                    ConnectionInfo conn = (ConnectionInfo) oldAttrConns.remove(prop);
                    if (conn != null) {
                        conns.add(i, conn);
                        i++;
                        continue;
                    }

                    MoInfo fromMo = allMo.get(moId);
                    if (fromMo == null) {
                        logger.error("关联的对象不存在:" + moId);
                        continue;
                    }
                    // The link runs one way, from the referenced object to this one, and is named
                    // after the attribute.
                    conn = new ConnectionInfo(moId, mo.getId(),
                            ConnectionInfo.TYPE_ATTR_DEPEND, ConnectionInfo.DIRECTION_SINGLE, item.getName());

                    conns.add(i, conn);
                    i++;
                }
            }

        }
        Map m = new HashMap();
        List r = new ArrayList();
        // Entries are deduplicated by other end and name. Example: an attribute link from Y named
        // "host", placed first, and a plain connection with Y also named "host" share a key, so
        // the plain one is removed from the list. Two attribute links under one key throw
        // UpdateException, and so does a connection to the object itself.
        for (Iterator iter = conns.iterator(); iter.hasNext();) {
            ConnectionInfo item = (ConnectionInfo) iter.next();
            String otherId = item.getFromMoId().equals(mo.getId()) ? item.getToMoId() : item.getFromMoId();
            if (mo.getId().equals(otherId)) {
                throw new UpdateException("不允许自己关联自己");
            }
            Properties prop = new Properties();
            prop.setProperty(otherId, item.getName() == null ? "" : item.getName());
            ConnectionInfo conn = (ConnectionInfo) m.get(prop);
            if (conn == null) {
                m.put(prop, item);
                continue;
            }
            // For equal entries, the earlier one is queued for removal and the later one is kept;
            // conns.remove then deletes the first entry equal to it.
            if (conn.equals(item)) {
                r.add(conn);
                m.put(prop, item);
                continue;
            }
            //有属性连接的话,移除其他连接
            if (conn.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
                if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
                    throw new UpdateException("对象之间多重引用");
                }
                iter.remove();
                continue;
            }

            // For differing entries of other kinds, the earlier one is dropped and the later one
            // kept.
            r.add(conn);
            m.put(prop, item);
        }

        //删除无效连接
        for (Iterator iter = r.iterator(); iter.hasNext();) {
            Object item = iter.next();
            conns.remove(item);
        }

        if (changeOther) {
            //处理关联对象,最后调用
            changeConnectionInfo(mo, oldMo);
        }
    }

    /**
     * 得到所有Mo
     * @return 
     */
    public Map getAllMo() {
        // Returns the live cache map, not a copy.
        return allMo;
    }

    public int lockPath(String path, String lockedUser, String lockUser, boolean force) {
        return lockPath(path, lockedUser, lockUser, force, null);
    }

    /**
     * 更新锁用户(持久化)
     * @param path
     * @param lockedUser
     * @param lockUser
     * @param force  是否强制修改
     * @param notes
     * @return 内存中更新的对象数
     */
    public int lockPath(String path, String lockedUser, String lockUser, boolean force, String notes) {
        // Changes the lock user of an object and its path subtree. Without force nothing happens
        // when lockedUser equals lockUser, and only rows whose current lock user is lockedUser (or
        // NULL when lockedUser is empty) change. With force every row under the path is set, and
        // the table's notes are not written. Returns how many cached objects setLockUser changed;
        // an unknown or unparseable path, or a database error, returns 0.
        ConfigTreeNode node = null;
        if (path == null || path.length() == 0) {
            node = (ConfigTreeNode) cvm.getRoot();
        } else {
            try {
                // A path BeanUtil cannot parse throws FormatException, which leaves node null and
                // leads to the warning below.
                node = cvm.getNodeByPath(BeanUtil.getIdbyDotId(path));
            } catch (FormatException e) {
            }
        }
        if (node == null) {
            logger.warn("path:" + path + " not found.");
            return 0;
        }

        if (!force) {
            if (StringUtil.equals(lockedUser, lockUser)) {
                return 0;         //没有变化
            }
        }

        PreparedStatement ps = null;
        Connection con = null;
        try {
            con = source.getConnection();
            if (force) {
                ps = con.prepareStatement("update tf_tt_mo set lockuser=? where path=? or path like ?");
                if (lockUser == null || lockUser.length() == 0) {
                    ps.setNull(1, Types.VARCHAR);
                } else {
                    ps.setString(1, lockUser);
                }
                ps.setString(2, path);
                ps.setString(3, path + ".%");
            } else {
                if (lockedUser == null || lockedUser.length() == 0) {
                    ps = con.prepareStatement("update tf_tt_mo set lockuser=?,lock_notes=? where lockuser is null and (path=? or path like ?)");
                } else {
                    ps = con.prepareStatement("update tf_tt_mo set lockuser=?,lock_notes=? where lockuser=? and (path=? or path like ?)");
                }

                // An empty lockUser unlocks by storing NULL.
                if (lockUser == null || lockUser.length() == 0) {
                    ps.setNull(1, Types.VARCHAR);
                } else {
                    ps.setString(1, lockUser);
                }

                if (notes != null && notes.trim().length() > 0) {
                    ps.setString(2, notes.trim());
                } else {
                    ps.setNull(2, Types.VARCHAR);
                }

                if (lockedUser == null || lockedUser.length() == 0) {
                    ps.setString(3, path);
                    ps.setString(4, path + ".%");
                } else {
                    ps.setString(3, lockedUser);
                    ps.setString(4, path);
                    ps.setString(5, path + ".%");
                }

            }
            ps.executeUpdate();

            StringBuffer log = new StringBuffer();
            if (force) {
                log.append("强制");
            }
            log.append("更新对象及子对象的锁由");
            log.append(lockedUser == null ? "<无>" : lockedUser);
            log.append("-->");
            log.append(lockUser == null ? "<无>" : lockUser);

            if (notes != null) {
                log.append(",注释:").append(notes);
            }

            businessLogger.log("cm", path, log.toString());

            // The cache walk covers the tree under the node and uses the same matching rule as the
            // SQL.
            return setLockUser(node, lockedUser, lockUser, force, 0, notes);
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            BeanUtil.closeResource(ps, con);
        }
        return 0;
    }

    /**
     * Walks the tree depth first and returns the running count. Each object node that matches gets
     * lockUser and notes and adds one; under force every object matches, otherwise only those
     * whose lock user equals lockedUser. Example: an object and its two children, all locked by u,
     * unlocked with lockedUser u, give 3.
     */
    private int setLockUser(ConfigTreeNode node, String lockedUser,
            String lockUser, boolean force, int count, String notes) {

        Object obj = node.getUserObject();
        if (obj instanceof MoInfo) {
            if (force) {
                ((MoInfo) obj).setLockUser(lockUser);
                ((MoInfo) obj).setLockNotes(notes);
                count++;
            } else {
                if (StringUtil.equals(lockedUser, ((MoInfo) obj).getLockUser())) {
                    ((MoInfo) obj).setLockUser(lockUser);
                    ((MoInfo) obj).setLockNotes(notes);
                    count++;
                }
            }
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode sub = node.getChildAt(i);
            if (sub instanceof ConfigTreeNode) {
                count = setLockUser((ConfigTreeNode) sub, lockedUser, lockUser, force, count, notes);
            }
        }
        return count;
    }

    /**
     * Single-attribute form with source 0.
     */
    public void updateMoAttr(String moId, String attrName, String attrValue) {
        updateMoAttr(moId, attrName, attrValue, 0);
    }

    /**
     * Null arguments are refused here, before the one-element arrays are built.
     */
    public void updateMoAttr(String moId, String attrName, String attrValue, int source) {
        if (moId == null || attrName == null || attrValue == null) {
            throw new IllegalArgumentException("参数不允许为null");
        }
        updateMoAttr(moId, new String[]{attrName}, new String[]{attrValue}, source);
    }

    /**
     * Keeps the link of one object-valued attribute in step with a change of its value. With an
     * old value, the first link named after the attribute is detached from the old referenced
     * object. It is then either retargeted at the new object and put first in that object's list,
     * or dropped from this object's list when the new value is empty. With no old value, a new
     * link from the referenced object is created and put first in both lists. The referenced
     * object must be cached.
     */
    private void updateAttrDepend(String attrName, String attrValue, MoInfo mo, String oldValue) {
        if (oldValue.length() != 0) {
            for (Iterator iter = mo.getConnections().iterator(); iter.hasNext();) {
                ConnectionInfo item = (ConnectionInfo) iter.next();
                if (item.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND) {
                    if (attrName.equals(item.getName())) {
                        MoInfo oldAttrMo = allMo.get(item.getFromMoId());
                        if (oldAttrMo != null) {
                            oldAttrMo.getConnections().remove(item);
                        }
                        if (attrValue.length() > 0) {
                            item.setFromMoId(attrValue);
                            MoInfo attrMo = allMo.get(attrValue);
                            attrMo.getConnections().add(0, item);
                        } else {
                            iter.remove();
                        }
                        return;
                    }
                }
            }
        } else {
            ConnectionInfo ci = new ConnectionInfo(attrValue, mo.getId(),
                    ConnectionInfo.TYPE_ATTR_DEPEND, ConnectionInfo.DIRECTION_SINGLE, attrName);
            mo.getConnections().add(0, ci);
            MoInfo attrMo = allMo.get(attrValue);
            attrMo.getConnections().add(0, ci);
        }
    }

	/**
	 * 更新对象属性
	 * @param moId
	 * @param attrNames
	 * @param attrValues
	 */
	public void updateMoAttr(String moId, String[] attrNames, String[] attrValues)
	{
		updateMoAttr(moId, attrNames, attrValues, 0);
	}

	/**
	 * Changes several attributes of one object while holding the object's lock. All names are
	 * checked first: nulls, repeated names and names the type does not define throw before
	 * anything is written. Each changed value is queued as a delete (new value empty), an insert
	 * (old value empty) or an update, and the three batches run in that order. Only after they
	 * succeed is the cache changed, the links kept in step, and an update event fired with a clone
	 * taken before the change. An unknown moId logs a warning and returns.
	 */
	public void updateMoAttr(String moId, String[] attrNames,
			String[] attrValues, int _source)
	{
		if (moId == null || attrNames == null || attrValues == null)
		{
			throw new IllegalArgumentException("参数不允许为null");
		}
		if (attrNames.length != attrValues.length)
		{
			throw new IllegalArgumentException("属性名"+attrNames.length+"个!=属性值"+attrValues.length+"个");
		}
		final MoInfo mo = allMo.get(moId);
		if (mo==null)
		{
			logger.warn("对象未找到,id="+moId);
			return;
		}

		synchronized (mo)
		{		
			//判断传入的属性是否都是存在的
			AttributeMetadata[] attrMeta=new AttributeMetadata[attrNames.length];
			for (int i=0;i<attrNames.length;i++)
			{
				if(attrNames[i]==null||attrValues[i]==null)
				{
					throw new IllegalArgumentException("属性名和属性值不能为null");
				}
				// Each name is compared with every earlier one, so n names take n(n-1)/2
				// comparisons.
				for(int j=0;j<i;j++)
				{
					if(attrNames[i].equals(attrNames[j]))
					{
						throw new IllegalArgumentException("不允许给一个属性赋多个值:"+attrNames[i]);	
					}
				}
				attrMeta[i] = mo.getType().getAttribute(attrNames[i]);
				if (attrMeta[i]==null)
				{
					throw new UpdateException("属性不存在:"+attrNames[i]);
				}
			}
			
			StringBuffer sb=new StringBuffer();
			Connection con=null;
			PreparedStatement ps_delete=null;
			PreparedStatement ps_insert=null;
			PreparedStatement ps_update=null;								
			
			try
			{
				for (int i=0;i<attrNames.length;i++)
				{
					String oldValue=mo.getAttribute(attrNames[i]);
					if(attrValues[i].equals(oldValue))
					{
						continue;
					}					
					// The connection is opened only when some value actually differs; when none
					// does, there is no database work but the log call and the event still run.
					if (con==null)
					{
						con=source.getConnection();
					}
					if(attrValues[i].length()==0)
					{
						if (ps_delete==null)
						{
							ps_delete = con.prepareStatement("delete tf_tt_attribute where mo_id=? and name=?");
						}
						ps_delete.setString(1, moId);
						ps_delete.setString(2, attrNames[i]);
						ps_delete.addBatch();
						sb.append("删除属性").append(attrNames[i]).append("的值").append(oldValue).append(";");
					}
					else if(oldValue.length()==0)
					{
						if (ps_insert==null)
						{
							ps_insert = con.prepareStatement("insert into tf_tt_attribute(mo_id,name,value) values(?,?,?)");
						}
						ps_insert.setString(1, moId);
						ps_insert.setString(2, attrNames[i]);
						ps_insert.setString(3, attrValues[i]); 
						ps_insert.addBatch();
						sb.append("给属性").append(attrNames[i]).append("赋值;");
					}
					else
					{
						if (ps_update==null)
						{
							ps_update = con.prepareStatement("update tf_tt_attribute set value=? where mo_id=? and name=?");
						}
						ps_update.setString(1, attrValues[i]); 
						ps_update.setString(2, moId);
						ps_update.setString(3, attrNames[i]);
						ps_update.addBatch();
						sb.append("更新属性").append(attrNames[i]).append("的值,由").append(oldValue).append("到").append(attrValues[i]).append(";");
					}					
				}
				if (ps_delete!=null)
				{
					ps_delete.executeBatch();
				}
				if (ps_insert!=null)
				{
					ps_insert.executeBatch();
				}
				if (ps_update!=null)
				{
					ps_update.executeBatch();
				}
			}
			catch(Exception e)
			{
				// A failure is rethrown before the cache is touched.
				logger.error("更新对象错误:"+sb.toString(),e);		
				throw new UpdateException(e);
			}
			finally
			{
				BeanUtil.closeResource(ps_delete,ps_insert, ps_update,con);
			}
							
			
			MoInfo oldMo = null;
			try
			{
				// This clone serves as the old object for the event; it is taken after the
				// database write and before the cache changes.
				oldMo = (MoInfo)mo.clone();
			}
			catch (CloneNotSupportedException e)
			{				
				throw new UpdateException(e);
			}
			
			for (int i=0;i<attrMeta.length;i++)
			{
				// For attributes whose metadata type is 1 and whose value changes, updateAttrDepend
				// runs before setAttribute, so its last argument is still the old value.
				if (attrMeta[i].getType()==AttributeMetadata.VALUE_MO && !attrValues[i].equals(mo.getAttribute(attrNames[i])))
				{
					updateAttrDepend(attrNames[i],attrValues[i],mo ,mo.getAttribute(attrNames[i]));				
				}
				mo.setAttribute(attrNames[i],attrValues[i]);		
			}
			
			//写操作日志
			try
			{
				businessLogger.log("cm", moId, sb.toString());
			}
			catch (Exception e)
			{
				logger.error("操作日志错误",e);
			}
			
			fireUpdateMo(oldMo, mo, false, true, false, _source);
		}
	}
	
	/**
     * 获得节点的状态
     * @param node
     * @return
     */
	public int getNodeState( Object node )
	{
		// Returns the numeric state of the object a tree node shows. It returns 10 when the
		// argument is not a ConfigTreeNode, has an empty path, or shows no cached object. An
		// object in state "-1" gives -1, and a non-numeric state makes parseInt throw.
		ConfigTreeNode configNode = null;
		String id = "";
		String state = "";
		MoInfo mo = null;
		if( node instanceof ConfigTreeNode )
		{
			configNode = (ConfigTreeNode) node;			
			if( configNode.getNodePath().length > 0 )
			{
				id = BeanUtil.getDotIdbyId( configNode.getNodePath() );
			}			
			if( findMoById( id ) != null )
			{
				mo = this.allMo.get( id );
				state = mo.getState();
			}
		}
		if( !"".equals( state ) )
		{
			return Integer.parseInt( state );
		}
		else
		{
			return 10;
		}
	}

	/**
	 * Copies the object moid under the object id by cloning it and calling createMo, which assigns
	 * a fresh id, path and sort index. Only the object itself is copied, not its children. Returns
	 * false when either id is unknown or createMo throws UpdateException.
	 */
	public boolean copyMo( String moid, String id )
	{
		MoInfo moInfo = null;
		MoInfo mo = null;

		moInfo = findMoById( moid );
		mo = findMoById( id );

		if( moInfo != null && mo != null )
		{
			try
			{
				MoInfo moClone = (MoInfo) moInfo.clone();
				moClone.setOwner( mo );
				createMo( moClone );
				return true;
			}
			catch( UpdateException e )
			{
				this.logger.error( e );
				return false;
			}
			catch( CloneNotSupportedException e )
			{
				this.logger.error( e );
				return false;
			}
		}
		return false;
	}
	
	/**
	 * True when any row in the path subtree has state "-1"; rownum=1 stops at the first hit.
	 * Errors are logged and give false.
	 */
	public boolean isOnlineMoParentNode(String path)
	{
	    String sql = "select id from tf_tt_mo t where rownum=1 and t.state = '-1' and (path=? or path like ?)";
	    Connection conn = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql );
            ps.setString( 1, path );
            ps.setString( 2, path+".%" );
            rs = ps.executeQuery();
            String id = null;
            if( rs.next() )
            {
                return true;
            }
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
	    finally
	    {
	        BeanUtil.closeResource( rs, ps, conn );
	    }
	    
	    return false;
	}
	
	/**
     * 根据父节点的url及类型type查询mo;；
     * @param path
     * @return
     */
	public List searchMoByType( String path, String type )
	{
	    // Finds cached objects that are of a type or of its direct subtypes (those whose EXTEND
	    // names it, one level only), that are not in state "-1", and that lie in an optional path
	    // subtree. Ids come from the table and are resolved through the cache, so rows without a
	    // cached object are dropped. An empty type gives null, and an error is logged and returns
	    // what was collected so far.
	    if( type == null || type.equals( "" ))
	    {
	        return null;
	    }
	    List list = new ArrayList();
        MoInfo moinfo = null;
        StringBuffer sql = new StringBuffer( "select id from TF_TT_MO t " );
        sql.append("where  t.state != '-1' ");
        sql.append( "and t.type in (select type from td_tt_metadata where extend =? or type = ? ) " );
        // The two path parameters are bound only when the path condition is appended.
        if( path != null && !path.equals( "" ) )
        {
            sql.append( "and (path=? or path like ?) " );
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql.toString() );
            ps.setString( 1, type );
            ps.setString( 2, type );
            if( path != null && !path.equals( "" ) )
            {
                ps.setString( 3, path );
                ps.setString( 4, path+".%" );
            }
            rs = ps.executeQuery();
            String id = "";
            while( rs.next() )
            {
                id = rs.getString( 1 );
                if( id != null && !id.equals( "" ) )
                {
                    moinfo = this.findMoById( id );
                    if( moinfo != null )
                    {
                        list.add( moinfo );
                    }
                }
            }
            return list;
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, conn );
        }
        return list;
	}
	
	/**
	 * Substring search on the captions of objects not in state "-1". LIKE wildcards are
	 * neutralised by replacing % and _ with the same substitute characters in both the column and
	 * the search text, so they match literally: searching "50%" finds captions that contain "50%".
	 */
	public List searchMoByCaption( String caption )
	{
	    List list = new ArrayList();
        MoInfo moinfo = null;
        StringBuffer sql = new StringBuffer( "select id from TF_TT_MO t where  (replace(replace(caption, '%', 'ψ'), '_', 'ω') like '%'||?||'%') and t.state!='-1' " );
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql.toString() );
            ps.setString( 1, caption.replaceAll( "%", "ψ" ).replaceAll( "_", "ω" ) );
            rs = ps.executeQuery();
            String id = "";
            while( rs.next() )
            {
                id = rs.getString( 1 );
                if( id != null && !id.equals( "" ) )
                {
                    moinfo = this.findMoById( id );
                    if( moinfo != null )
                    {
                        list.add( moinfo );
                    }
                }
            }
            return list;
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, conn );
        }
        return list;
	}
    
    /**
     * Objects in a path subtree that are not in state "-1", resolved through the cache; an empty
     * path gives null.
     */
    public List searchMoByStartPath( String startPath )
    {
        if( startPath == null || "".equals( startPath ))
        {
            return null;
        }
        List list = new ArrayList();
        MoInfo moinfo = null;
        StringBuffer sql = new StringBuffer( "select id from TF_TT_MO t where  ( path=? or path like ? ) and t.state!='-1' " );
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql.toString() );
            ps.setString( 1, startPath );
            ps.setString( 2, startPath+".%" );
            rs = ps.executeQuery();
            String id = "";
            while( rs.next() )
            {
                id = rs.getString( 1 );
                if( id != null && !id.equals( "" ) )
                {
                    moinfo = this.findMoById( id );
                    if( moinfo != null )
                    {
                        list.add( moinfo );
                    }
                }
            }
            return list;
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, conn );
        }
        return list;
    }
    
    /**
     * Types whose caption contains the text, with the same wildcard substitution as
     * searchMoByCaption; types not in allMeta are dropped.
     */
    public List searchMetadataByCaption( String caption )
    {
        List list = new ArrayList();
        MetadataInfo metadataInfo = null;
        StringBuffer sql = new StringBuffer( " select type from td_tt_metadata where replace(replace(caption, '%', 'ψ'), '_', 'ω') like '%'||?||'%' " );
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            conn = this.source.getConnection();
            ps = conn.prepareStatement( sql.toString() );
            ps.setString( 1, caption.replaceAll( "%", "ψ" ).replaceAll( "_", "ω" ) );
            rs = ps.executeQuery();
            String type = "";
            while( rs.next() )
            {
                type = rs.getString( 1 );
                if( type != null && !type.equals( "" ) )
                {
                    metadataInfo = this.findMetadataByType( type );
                    if( metadataInfo != null )
                    {
                        list.add( metadataInfo );
                    }
                }
            }
            return list;
        }
        catch( Exception ex )
        {
            this.logger.error( ex );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, conn );
        }
        return list;
    }
	
    /**
     * Returns the live list, which allOnlineMo() clears and fills again.
     */
    public List findAllOnlineMo()
    {
        return allOnlineMo;
    }
    
    /**
     * The list is cleared first, so while the query runs, or after a failure, it is empty or
     * partial.
     */
    public List allOnlineMo()
    {
        String sql = "select ID from tf_tt_mo t where t.state='-1'";
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String moid = null;
        this.allOnlineMo.clear();
        try
        {
            con = this.source.getConnection();
            ps = con.prepareStatement( sql );
            rs = ps.executeQuery();

            while( rs.next() )
            {
                moid = rs.getString( "ID" );
                this.allOnlineMo.add( moid );
            }
        }
        catch( SQLException e )
        {
            this.logger.error( "查找所有下线状态对象失败！", e );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, con );
        }
        return this.allOnlineMo;
    }
	
    /**
     * Returns the cached objects whose stored state matches, with a null entry for each id that is
     * not cached. Returns null instead of an empty list when nothing matched or the query failed.
     */
    public List findMoByState( String state )
    {
        List list = new ArrayList();
        String sql = "select ID from tf_tt_mo t where t.state=?";
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String moid = null;
        try
        {
            con = this.source.getConnection();
            ps = con.prepareStatement( sql );
            ps.setString( 1, state );
            rs = ps.executeQuery();

            while( rs.next() )
            {
                moid = rs.getString( "ID" );
                list.add( this.findMoById( moid ) );
            }
        }
        catch( SQLException e )
        {
            this.logger.error( "", e );
        }
        finally
        {
            BeanUtil.closeResource( rs, ps, con );
        }
        
        if( list!=null && list.size()>=1 )
        {
            return list;
        }
        
        return null;
    }
    
    /**
     * Detaches connections from every object in the target's path subtree and in the subtree of
     * each extra id. Then it cascades state "-1" with a fixed note to each extra object, and
     * finally to the target. The subtree lists come from searchMoByStartPath, which leaves out
     * objects already in "-1". An unknown target or any UpdateException is logged, not thrown.
     */
    public void offlineMo( String moid, String[] offlineMoIds )
    {
        try
        {
            MoInfo mo = this.allMo.get( moid );
            if( mo == null )
            {
                String msg = "对象不存在";
                throw new UpdateException( msg );
            }
            List list = this.searchMoByStartPath( mo.getDotPath() );
            for( int i=0; i<list.size(); i++ )
            {
                removeConnection( ((MoInfo)list.get( i )).getId() );
            }
            
            if( offlineMoIds!=null && offlineMoIds.length > 0 )
            {
                for( int i=0; i<offlineMoIds.length; i++ )
                {
                    String id = offlineMoIds[ i ];
                    MoInfo moinfo = this.allMo.get( id );
                    if( moinfo!=null )
                    {
                        List connlist = this.searchMoByStartPath( moinfo.getDotPath() );
                        for( int j=0; j<connlist.size(); j++ )
                        {
                            removeConnection( ( (MoInfo) connlist.get( j ) ).getId() );
                        }
                        updateMoState( id, null, "-1", true, "下线操作" );
                    }
                }
            }
            
            updateMoState( moid, null, "-1", true, "下线操作" );
            
        }
        catch( UpdateException e )
        {
            this.logger.error( "对象下线失败！", e );
        }
        
    }
    
    /**
     * For each TYPE_ATTR_DEPEND connection of the object, the object at the other end has the
     * attribute named by the connection cleared through updateMo. Then a clone of the object with
     * an empty connection list goes through updateMo, which rewrites the stored connections from
     * the list that standardMoConnection rebuilds. The loop runs over a copy because updateMo
     * changes the live lists.
     */
    private void removeConnection( String moid )
    {
        MoInfo mo = this.allMo.get( moid );
        List curList = new ArrayList();
        curList.addAll( mo.getConnections() );
        
        //删除依赖;
        for( int i=0; i<curList.size(); i++ )
        {
            ConnectionInfo con = (ConnectionInfo) curList.get( i );
            MoInfo m = null;
            if( mo.getId().equals( con.getToMoId() ) )
            {
                m = findMoById( con.getFromMoId() );
            }
            else if( mo.getId().equals( con.getFromMoId() ) )
            {
                m = findMoById( con.getToMoId() );
            }
            
            if( ConnectionInfo.TYPE_ATTR_DEPEND == con.getConnectionType() )
            {
                try
                {
                    MoInfo cm = (MoInfo) m.clone();
                    String conname = con.getName();
                    cm.setAttribute( conname, "" );
                    this.updateMo( cm );
                }
                catch( CloneNotSupportedException e )
                {
                    this.logger.error( "克隆对象失败！", e );
                }
            }
        }
        
        //清空对象的所有连接;
        MoInfo cloneMo = null;
        try
        {
            cloneMo = (MoInfo) mo.clone();
        }
        catch( CloneNotSupportedException e )
        {
            this.logger.error( "克隆对象失败！", e );
        }
        cloneMo.setConnections( new ArrayList() );
        this.updateMo( cloneMo );
        
    }
    
    /**
     * Encodes a string as its bytes in the platform default charset, written as signed decimals
     * each followed by ";". "A" gives "65;", and non-ASCII characters give negative values in
     * multibyte charsets.
     */
    public String ChineseToBytesString( String chineseStr )
    {
        if( chineseStr == null )
        {
            return null;
        }
        byte[] b = chineseStr.getBytes();
        StringBuffer result = new StringBuffer();
        for( int i=0;i<b.length;i++)
        {
            result.append( b[i] ).append( ";" );
        }
        return result.toString();
    }
    
    /**
     * Reverses ChineseToBytesString using the same default charset. split drops the trailing empty
     * piece, so "65;" gives "A". An empty input yields one empty piece, which new Byte rejects
     * with NumberFormatException.
     */
    public String bytesToChineseString( String bytesStr )
    {
        if( bytesStr == null )
        {
            return null;
        }
        
        String[] f = bytesStr.split( ";" );
        byte[] result = new byte[f.length];
        for( int i=0; i<f.length; i++ )
        {
            result[i] = new Byte( f[i] );
        }
        return new String( result );
    }

	/**
	 * 根据资源Id查找监控对象
	 */
	public List<MoInfo> findMoByResource(int resourceId)
	{
		// Returns the cache's own list for the resource, or null; the list is used after the lock
		// is released.
		List list;
		synchronized (resource2MoMap)
		{
			list = resource2MoMap.get(resourceId);
		}
		return list;
	}
	
	/**
	 * Resource id 0 means unbound and is not filed.
	 */
	private void _addToResource2MoCache(MoInfo mo)
	{
		int resourceId = mo.getResourceId();
		if (resourceId==0)
			return;
		synchronized (resource2MoMap)
		{
			List<MoInfo> moList = resource2MoMap.get(resourceId);
			if (moList==null)
			{
				moList = new ArrayList<MoInfo>();				
				resource2MoMap.put(resourceId,moList);
			}
			moList.add(mo);
		}		
	}
	
	/**
	 * Removes by id rather than by identity, so an entry can be removed through any instance with
	 * the same id; a list left empty drops its key.
	 */
	private void _removeFromResource2MoCache(MoInfo mo)
	{
		int resourceId = mo.getResourceId();
		if (resourceId==0)
			return;
		synchronized (resource2MoMap)
		{
			List<MoInfo> moList = resource2MoMap.get(resourceId);	
			if (moList!=null)
			{
				String moId = mo.getId();
				for (int i=0;i<moList.size();i++)
				{
					if (moList.get(i).getId().equals(moId))
					{
						moList.remove(i);
						break;
					}
				}
				if (moList.size()==0)
				{
					resource2MoMap.remove(resourceId);
				}
			}
		}			
	}
	
	/**
	 * Rebinds an object to a resource and returns the previous id; an equal id returns at once.
	 * The database is written first, then under the map's lock the object moves from the old list
	 * to the new one, skipping either side when its id is 0. An unknown id throws a plain
	 * Exception.
	 */
	public int updateMoResource(String moId,int resourceId) throws Exception
	{
		MoInfo mo = findMoById(moId);
		if (mo==null)
			throw new Exception("监控对象不存在,ID:"+moId);
		int oldResourceId = mo.getResourceId();
		if (oldResourceId==resourceId)
			return oldResourceId;
		
		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			conn = source.getConnection();
			ps = conn.prepareStatement("update TF_TT_MO set RESOURCE_ID=? where ID=?");
			ps.setInt(1,resourceId);
			ps.setString(2,moId);
			ps.executeUpdate();
		}
		catch(Exception e)
		{
			logger.error("设置监控对象对应资源对象,更新数据库失败:"+e.getMessage(),e);
			throw e;
		}
		finally
		{
			BeanUtil.closeResource(ps,conn);
		}
		
		synchronized (resource2MoMap)
		{
			if (oldResourceId!=0)
			{
				_removeFromResource2MoCache(mo);
			}
			mo.setResourceId(resourceId);			
			if (resourceId!=0)
			{
				_addToResource2MoCache(mo);
			}
		}
		
		return oldResourceId;
	}	
	
	/**
	 * Sets the lock flag, lock user and lock notes on one object or, with issub, on every row in
	 * its path subtree, then on the cached object and its cached descendants. The cache changes
	 * only after the database update succeeds, and any failure is logged only.
	 */
	public void changeMoStat(int status, String moid, String userid, String notes,
			boolean issub)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs = null;
		try 
		{
			MoInfo mo = this.allMo.get(moid);
			if( mo == null )
			{
				return ;
			}
			String path = mo.getDotPath();
			conn = this.source.getConnection();
			
			if( issub ) //递归下属所有节点
			{
				ps = conn.prepareStatement("update tf_tt_mo set state_lock=?,LOCKUSER=?,LOCK_NOTES=? where (path=? or path like ?)");
				ps.setInt(1, status);
				ps.setString(2, userid);
				ps.setString(3, notes);
				ps.setString(4, path);
				ps.setString(5, path+".%");
			}
			else
			{
				ps = conn.prepareStatement("update tf_tt_mo set state_lock=?,LOCKUSER=?,LOCK_NOTES=? where id=?");
				ps.setInt(1, status);
				ps.setString(2, userid);
				ps.setString(3, notes);
				ps.setString(4, moid);					
			} 
			
			ps.executeUpdate();
			mo.setStateLock( status );
			mo.setLockUser( userid );
			mo.setLockNotes( notes );
			allMo.remove( moid );
			allMo.put( moid, mo );
			if( issub ) //递归其下所有子节点
			{
				changeMoSubSnapStat( status, moid, userid, notes );
			}
		}
		catch (Exception e)
		{
			logger.error("修改对象状态失败",e);
		}
		finally
		{
			BeanUtil.closeResource( ps, conn );
		}
	}
		
	//changeMoStat的递归处理,只更新缓存中的下属对象
	private void changeMoSubSnapStat( int status, String moid, String userid, String notes )
			throws Exception
	{
		// Walks the tree below an object through findMoByOwnerMo and sets the same three fields on
		// each cached descendant.
		MoInfo[] ms = findMoByOwnerMo( moid );
		if( ms != null && ms.length >= 1 )
		{
			for( int i=0; i<ms.length; i++ )
			{
				ms[i].setLockUser( userid );
				ms[i].setLockNotes( notes );
				ms[i].setStateLock( status );
				allMo.remove( ms[i].getDotId() );
				allMo.put( ms[i].getDotId(), ms[i] );
				
				changeMoSubSnapStat( status, ms[i].getId(), userid, notes );
			}
		}
		else
		{
			return;
		}
	}
}
