package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.sysmgr.activemq.IMessageListener;
import com.ralsarex.toptea.sysmgr.activemq.MessageCenter;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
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

import org.apache.log4j.Category;

public class ConfigManagerImpl implements ConfigManager {

    private DataSource source;

    private Category logger = Category.getInstance(ConfigManager.class);

    private BusinessLogger businessLogger;

    private static final ChineseComparator comparator = new ChineseComparator();

    private CodeManager codeManager;

    public void setCodeManager(CodeManager codeManager) {
        this.codeManager = codeManager;
    }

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

    private Map dn2Mo = new HashMap();

    /**
    * 装载对象的型 - 对象数组
    */
    private Map meta2Moes = Collections.synchronizedMap(new HashMap());

    /**
    * 装载对象的型 - 子对象数组
    */
    private Map meta2Children = Collections.synchronizedMap(new HashMap());

    private List allOnlineMo = new ArrayList();
    
    private Map<Integer, List<MoInfo>> resource2MoMap = new HashMap<Integer, List<MoInfo>>();
    
    
    
    private static final String metaSQL = "SELECT TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,SNAP_STORE,statistic FROM TD_TT_METADATA ORDER BY TYPE";

    private static final String attMetaSQL = "SELECT TYPE,NAME,CAPTION,CLASS_INFO,HIDE,PASSWD,VALUE_TYPE,default_value,nullable FROM TD_TT_ATTRIBUTE_METADATA ORDER BY TYPE,ORDER_NO";

    private static final String pfmMetaSQL = "SELECT TYPE,NAME,CAPTION,STORE,STORE_TYPE,STORE_MODE,CALCULATE,MOTHED,FIELDNAME,EXTEND,precision,unit,statistic,gather,decimalDigits,lastZero FROM TD_TT_PERFORMANCE_METADATA ORDER BY TYPE, ORDER_NO";

    private static final String statMetaSQL = "select type,name,caption,description,performanceName,modes,method,fieldname,extend from td_tt_statistic_metadata ORDER BY TYPE, ORDER_NO";

    private static final String moSQL = "SELECT TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser,state_notes,lock_notes,sort_index,entry_time,state_stack,resource_id,state_lock FROM TF_TT_MO ORDER BY TYPE, ID";

    private static final String attributeSQL = "SELECT M.TYPE,A.MO_ID,A.NAME,A.VALUE FROM TF_TT_ATTRIBUTE A, TF_TT_MO M WHERE A.MO_ID = M.ID ORDER BY M.TYPE, M.ID";

    private static final String connectionSQL = "SELECT FROM_MO_ID,TO_MO_ID,TYPE,DIRECTION,NAME FROM TF_TT_CONNECTION ORDER BY FROM_MO_ID";

    private static final String methodSQL = "SELECT * FROM TF_TT_METHOD";

    private static final String methodMetaSQL = "SELECT type,name,caption,script,parameters,parallel,extend FROM TD_TT_METHOD_METADATA order by type,order_no";

    // 根节点名称
    private static final String DEFAULT_ROOT_NAME = "TOPTEA";

    private static final String DEFAULT_METATREE_ROOT_NAME = "所有的类型";

    private ConfigTreeModel ctm = null;

    private DefaultTreeModel mtm = null;

    private String rootName = "";

    private TopicEventCenter topicEventCenter;

    private ConfigViewModel cvm;

    private ConfigViewModel relationCvm;

    /** 插件列表 */
    private List pluginList = new ArrayList();

    private MessageCenter messageCenter;
    
    private long startupTime;

    private static final String DELETE_MO_ATTRIBUTE = "delete tf_tt_attribute where mo_id=? and name=?";

    private static final String INSERT_MO_ATTRIBUTE = "insert into tf_tt_attribute(mo_id,name,value) values(?,?,?)";

    private static final String UPDATE_MO_ATTRIBUTE = "update tf_tt_attribute set value=? where mo_id=? and name=?";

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

    public void addPlugin(ConfigManagerPlugin cpin) {
        pluginList.add(cpin);
    }

    public void init() throws Exception {
        long time = System.currentTimeMillis();
        loadEntities();
        makeRelation();
        createMetaTree();
        createConfigTree();
        makeAttrConnection();
        allOnlineMo();
        System.out.println(new StringBuilder("[cm]加载对象,耗时")
                .append((System.currentTimeMillis() - time) / 1000.0).append("秒").toString());
        // 只处理启动之后产生的消息
        startupTime = System.currentTimeMillis();
        createMessageListener();
        createSyncMessageListener();
    }

    private void loadEntities() throws Exception {
        Connection con = null;
        Statement s1 = null, s2 = null, s3 = null, s4 = null, s5 = null, s6 = null, s7 = null, s8 = null, s9 = null;
        try {
            con = source.getConnection();

            // method
            s1 = con.createStatement();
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

            MetadataInfo metaInfo;
            while (true) {
                metaInfo = makeMetadata(metaRS);
                if (metaInfo == null) {
                    break;
                }

                makeAttributeMetadata(metaInfo, attMetaRS);
                makePerformanceMetadata(metaInfo, pfmMetaRS);
                makeMethodMetadata(metaInfo, methodMetaRS);
                makeStatisticMetadata(metaInfo, statMetaRS);
                allMeta.put(metaInfo.getType(), metaInfo);

                makeMo(metaInfo, moRS, attributeRS);
            }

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
                List children = (List) meta2Children.get(extend);
                if (children == null) {
                    children = new ArrayList();
                }

                children.add(type);
                meta2Children.put(extend, children);
            }

            MetadataInfo meta = new MetadataInfo(type, caption, null, id, finalExtend, period, maxTime, primaryKey,
                    snapStore);

            meta.setStatistic(statistic);
            return meta;
        } else {
            return null;
        }
    }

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

            if (unit != null) {
                perf.setUnit(unit);
            }

            perf.setGatherMode(gatherMode);

            meta.addPerformanceMetadata(perf);

            rs.next();
        }
    }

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
                    mesTime = Long.parseLong(map.get("TIME").toString());

                    if (mesTime < startupTime)
                        return;

                    Object eventType = map.get("MSG_ACT_ID");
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
                        MoInfo newMo = (MoInfo) map.get("newMo");
                        ConfigManagerImpl.this.updateMoSnap(newMo);
                    } else if ("CM_R_MO".equals(eventType)) {// 删除对象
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

    private void createMoSnap(MoInfo mo) {
        ConfigTreeNode owner = null;
        ConfigTreeNode parent = null;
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

        synchronized (owner) {
            if (mo.getDn() != null && !"".equals(mo.getDn()) && dn2Mo.get(mo.getDn()) != null) {
                String msg = new StringBuilder("对象Dn(").append(mo.getDn()).append(")已被定义").toString();
                throw new UpdateException(msg);
            }

            try {
                newMo = (MoInfo) mo.clone();
                if (owner != ctm.getRoot()) {
                    newMo.setOwner((MoInfo) owner.getUserObject());
                }
            } catch (CloneNotSupportedException ex) {
                throw new UpdateException(ex);
            }

            ConfigTreeNode c;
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
                dn2Mo.put(newMo.getDn(), newMo);
            }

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
        MoInfo oldMo = (MoInfo) allMo.get(newMo.getId());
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
        MoInfo oldMo = (MoInfo) allMo.get(dotId);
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

}
