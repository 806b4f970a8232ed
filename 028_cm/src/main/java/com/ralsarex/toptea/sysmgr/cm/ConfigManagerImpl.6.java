package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.activemq.MessageCenter;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.BeanUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * 类：ConfigManagerImpl 描述：配置管理器的实现类。
 */
public class ConfigManagerImpl implements ConfigManager {
    /** 日志对象 */
    private Category logger = Category.getInstance(ConfigManager.class);

    /** 数据库连接源 */
    private DataSource source;

    /** 业务日志 */
    private BusinessLogger businessLogger;
    /**
     * 用类型（type）属性的值作为关键字来存放MetadataInfo对象，它是从数据库中获得
     */
    private Map allMeta = Collections.synchronizedMap(new HashMap());

    /**
     * 用类型（type）属性的值作为关键字来存放和MetadataInfo对象的关联的ConfigTreeNode对象
     */
    private Map allMetaNode = new HashMap();

    /**
     * 用MoId属性的值作为关键字来存放对象实体（MoInfo），它是从数据库中获得
     */
    private ConcurrentHashMap<String,MoInfo> allMo = new ConcurrentHashMap<String,MoInfo>(8192);

    /**
     * 用类型（type）属性的值作为关键字来存放对象实体（MoInfo）的集合
     */
    private Map meta2Moes = Collections.synchronizedMap(new HashMap());

    /**
     * 用类型（ParentType）属性的值作为关键字来存放子类型（ChildType）的String集合
     */
    private Map meta2Children = Collections.synchronizedMap(new HashMap());

    /**
     * 配置的结构树对象实体
     */
    private ConfigTreeModel ctm = null;
    /**
     * 配置的元数据树对象实体，它只包含着很多的MetadataInfo节点
     */
    private DefaultTreeModel mtm = null;

    /**
     * 配置管理结构树的根节点属性 描述：可以定制配置管理结构树的根节点属性
     */
    private String rootName = "";

    /**
     * topic话题事件中心
     */
    private TopicEventCenter topicEventCenter;

    /**
     * 不集成关系的配置视图模型
     */
    private ConfigViewModel cvm;

    /**
     * 集成关系的配置视图模型
     */
    private ConfigViewModel relationCvm;
    
    private MessageCenter messageCenter;//消息发送中心（ActiveMQ）

    /**
     * 删除一个元数据信息
     *
     * @throws UpdateException
     */
    public MetadataInfo removeMetadata(String type) throws UpdateException {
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

        // Take this type off its parent's children list, so the parent can later be removed.
        if (meta.getExtend() != null) {
            list = (List) meta2Children
                    .get(meta.getExtend().getType());
            list.remove(type);
        }

        ConfigTreeNode node = (ConfigTreeNode) allMetaNode.remove(type);
        // Removing through the model notifies tree listeners.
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
            throw new UpdateException("类型(" + meta.getType() + ")已经存在了");
        }

        Connection con = null;
        PreparedStatement ps = null;

        MetadataInfo newMeta = null;

        try {
            // The clone, not the caller's object, is what gets cached and returned.
            newMeta = (MetadataInfo) meta.clone();
            newMeta.setId((short) (getMaxMetadata() + 1));

            // Inherited samples, statistics and methods are merged in before the inserts below, so
            // they are stored with their extend flag set.
            extendRelation(newMeta);

            // 如果没有父类型，则直接设置采样表字段
            if (newMeta.getExtend() == null) {
                // With a parent, extendRelation already ran checkPerformanceField after merging.
                newMeta.checkPerformanceField();
            }

            con = source.getConnection();
            ps = con
                    .prepareStatement("insert into td_tt_metadata(TYPE,CAPTION,EXTEND,ID,PERIOD,MAXTIME,FINALEXTEND,PERFORMANCE_KEY,snap_store,description,statistic) values(?,?,?,?,?,?,?,?,?,?,?)");
            ps.setString(1, newMeta.getType());
            ps.setString(2, newMeta.getCaption());
            // A type without a parent is stored with an empty EXTEND and FINALEXTEND false.
            ps.setString(3, newMeta.getExtend() == null ? "" : newMeta
                    .getExtend().getType());
            ps.setShort(4, newMeta.getId());
            ps.setInt(5, newMeta.getStorePeriod());
            ps.setInt(6, newMeta.getMaxStoreTime());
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
                // Inherited attributes are not stored. They are rebuilt from the parent when
                // relations are made. order_no counts only the stored rows, 0 to n-1.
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

                // Point the parent link at the cached instance, so later relation building and
                // tree lookups use it.
                newMeta.setExtend(father);

                List list = (List) meta2Children.get(father.getType());

                // The parent's children list is created on its first child.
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

            // The caches are updated only after all inserts have run, so a failed insert leaves
            // the caches without the type.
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
        short max = 0;

        // Iterating a view of a synchronized map needs the map's own lock. The next id is max + 1,
        // for example ids 1, 2, 7 give 8; an empty map gives 1.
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
        // Two passes: every child's extend link is set first, because extendRelation follows
        // getExtend up the chain and needs all ancestors linked.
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
        MetadataInfo owner = meta.getExtend();

        if (owner == null) {
            return;
        }

        // Recurse first so the owner's own inherited items are complete before they are copied
        // down. For a chain C extends B extends A, B gets A's items before C copies B's.
        if (owner.getExtend() != null) {
            extendRelation(owner);
        }

        // 采样(删除所有父类型没有的采样定义)
        List performances = meta.getPerformances();
        List ownerPerfs = owner.getPerformances();

        // Drop inherited samples the owner no longer has. indexOf matches by equals, not identity.
        synchronized (performances) {
            for (Iterator iter = performances.iterator(); iter.hasNext();) {
                PerformanceMetadata item = (PerformanceMetadata) iter.next();

                if (item.isExtend()) {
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

                // For each owner sample, a clone marked as inherited either replaces the child's
                // equal entry in place, keeping its field name, or is inserted at the owner's
                // position i with a null field name. Example: owner [a,b], child [x] gives
                // [a,b,x].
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

                // i counts every owner item, including ones replaced in place, so inserts follow
                // the owner's order.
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

        // Field names left null above are settled here, after both inherited lists are rebuilt.
        meta.checkPerformanceField();

        // 属性(已含有继承属性时，不再继承属性和方法)
        List attributes = meta.getAttributes();

        // One inherited attribute means this type was already expanded, so both attributes and
        // methods are skipped. Only non-inherited attributes are written to the database, so a
        // freshly loaded type has none.
        for (Iterator iter = attributes.iterator(); iter.hasNext();) {
            AttributeMetadata attr = (AttributeMetadata) iter.next();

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

                // Owner methods are copied only when the child has no method of that name.
                // Same-named child methods stay as they are, flagged by checkerMethodIsExtend.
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
        List methods = meta.getMethods();

        for (Iterator iter = methods.iterator(); iter.hasNext();) {
            MethodMetadata method = (MethodMetadata) iter.next();
            MethodMetadata oMethod = owner.getMethod(method.getName());

            // A child method counts as inherited only while it equals the owner's method of the
            // same name. A name the owner lacks gives a null oMethod, so it is marked as not
            // inherited.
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
        ConfigTreeNode root = new ConfigTreeNode("所有的类型");

        MetadataInfo[] metas = new MetadataInfo[allMeta.values().size()];
        ConfigTreeNode[] nodes = new ConfigTreeNode[metas.length];
        allMeta.values().toArray(metas);
        // binarySearch below only works on this sorted array. nodes[i] is the node of metas[i]. An
        // owner not found in allMeta gives a negative index and an exception.
        Arrays.sort(metas);
        for (int i = 0; i < metas.length; i++) {
            ConfigTreeNode node = new ConfigTreeNode(metas[i]);
            allMetaNode.put(metas[i].getType(), node);

            // Every node first goes under the root; nodes with an owner are then handed to
            // addSortNode with the owner's node.
            root.insert(node, root.getChildCount());
            nodes[i] = node;
        }

        for (int i = 0; i < nodes.length; i++) {
            MetadataInfo owner = metas[i].getExtend();

            if (null != owner) {

                int index = Arrays.binarySearch(metas, owner);
                // The model is created only after this loop, so no model is passed.
                addSortNode(nodes[index], nodes[i], null);
            }

        }

        mtm = new ConfigTreeModel(root);
    }

    /**
     * 创建配置树
     */
    private void createConfigTree() {
        // setRootName rejects null but accepts "", and "" here means the default root name.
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

        for (int i = 0; i < moes.length; i++) {
            thisPath = moes[i].getPath();
            lastPath = lastNode.getNodePath();

            // This walk relies on the sorted order putting each owner's node before the objects
            // under it, with lastNode holding the node placed last. A path more than two elements
            // longer than the previous node's path means no owner appeared, so loading stops.
            if (thisPath.length > lastPath.length + 2) {
                throw new BaseException("not found owner mo,this mo id is "
                        + moes[i].getId());
            }

            // Every earlier check guarantees lastPath has at least thisPath.length - 2 elements,
            // so this index stays in range. The new object's path, minus its last two elements,
            // must match the previous node's path; otherwise its owner did not come before it.
            for (j = 0; j < thisPath.length - 2; j++)
                if (lastPath[j] != thisPath[j]) {
                    throw new BaseException("not found owner mo,this mo id is "
                            + moes[i].getId());
                }

            // Climb until lastNode's path is shorter than the new object's path. The branches
            // below handle a path one shorter and a path two shorter.
            while (lastPath.length >= thisPath.length) {
                lastNode = (ConfigTreeNode) lastNode.getParent();
                lastPath = lastNode.getNodePath();
            }

            // A path exactly one shorter is treated as a type grouping node. Its parent holds the
            // owner object, and its last element is compared with the new object's type element.
            if (lastPath.length == thisPath.length - 1) {
                Object obj = ((ConfigTreeNode) lastNode.getParent())
                        .getUserObject();

                if (obj instanceof MoInfo) {
                    moes[i].setOwner((MoInfo) obj);
                }

                // The same type element means the object joins the existing grouping node.
                // Otherwise a new grouping node is added under the owner.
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

                    // Step back from the grouping node of another type to the owner's node before
                    // adding the new type group.
                    lastNode = (ConfigTreeNode) lastNode.getParent();
                    addSortNode(lastNode, node, null);

                    ConfigTreeNode thisNode = new ConfigTreeNode(moes[i]);

                    // The grouping node was just created, so index 0 is its only slot.
                    node.insert(thisNode, 0);
                    lastNode = thisNode;
                }
            } else {
                // (MRC-404)(MRC-404 10 400)
                // (EQUIPMENT)(EQUIPMENT 00 04000000)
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
        Map map = new HashMap();

        map.put("type", "createMetadata");
        map.put("newMetadata", meta);

        // The same creation is announced twice: on the "cm" topic for in-process listeners and as
        // a "CM" message through ActiveMQ, stamped with the current time in milliseconds.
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
        Map map = new HashMap();

        map.put("type", "createMo");
        map.put("newMo", mo);
        map.put("source", source);

        topicEventCenter.publishEvent("cm", new MapEvent(this, map));
        // ownerId is filled in before the message-center publish, so the message carries it. The
        // topic event above went out before it was set.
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
}
