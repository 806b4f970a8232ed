package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Category;

public class ConfigManagerImpl implements ConfigManager {

    private DataSource source;
    private Category logger = Category.getInstance(ConfigManager.class);
    private BusinessLogger businessLogger;
    private static final ChineseComparator comparator = new ChineseComparator();

    /**所有的MO，键值为dotId*/
    private ConcurrentHashMap<String, MoInfo> allMo = new ConcurrentHashMap<String, MoInfo>(8192);

    /** dn>mo*/
    private Map dn2Mo = new HashMap();

    /**类型>对象(严格相等)*/
    private Map meta2Moes = Collections.synchronizedMap(new HashMap()); // type > moes

    /**类型>子类型(直接继承关系)*/
    private Map meta2Children = Collections.synchronizedMap(new HashMap());  // type > children

    private List allOnlineMo = new ArrayList();    //设备对象dotId集合，随状态"-1"的变化维护

    /**Resource.resourceId>list Mo*/
    private Map<Integer, List<MoInfo>> resource2MoMap = new HashMap<Integer, List<MoInfo>>();  //key=resourceId,value=Mo
    /**配置树*/
    private ConfigTreeModel ctm = null;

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
        // This is one side of a merge join: the object rows must be sorted by type with the same
        // ChineseComparator, and metadata must be processed in ascending type order. The cursor is
        // left on the first row whose type is not below the requested one, so the next, larger
        // type resumes from there.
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

    private void makeMo(MetadataInfo meta, ResultSet moRS, ResultSet attRS)
            throws SQLException {

        // seekType returning false ends this type, either because the rows moved past it or
        // because they ran out. The cursor stays where it is for the next type.
        while (seekType(meta.getType(), moRS)) {
            String id = moRS.getString(2); //id
            String dotPath = moRS.getString(3); //dotPath
            short[] path = BeanUtil.getIdbyDotId(dotPath);
            String dn = moRS.getString(4); //dn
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
            // Lists are created synchronized because findMoByTypeExt and updateMo lock on them.
            List moes = (List) meta2Moes.get(mo.getType().getType());
            if (moes == null) {
                moes = Collections.synchronizedList(new ArrayList());
            }
            moes.add(mo);
            meta2Moes.put(mo.getType().getType(), moes); //put结果没必要检查
            mo.setResourceId(moRS.getInt(16));
            _addToResource2MoCache(mo);
            mo.setStateLock(moRS.getInt(17)); //设置状态锁定标识
            // Moves past the object just built. If this runs off the end, seekType's next call
            // sees no current row and returns false.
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
        if (rs.getRow() == 0 && !rs.next()) //尝试next
        {
            return;
        }

        if (rs.isAfterLast()) // next 时已经是最后一行
        {
            return;
        }

        // The attribute rows must be sorted by type with ChineseComparator, then by object id in
        // String.compareTo order. Objects of one type must arrive in that same id order, or their
        // attributes are skipped. On return the cursor sits on the first row belonging to a later
        // object.
        for (;;) {
            String aType = rs.getString(1);
            String aId = rs.getString(2);

            // Rows with no type cannot match any object, so they are stepped over.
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

            // The row belongs to a later object, so it is left unread for that object's call.
            if (c < 0) {
                return;
            }

            String name = rs.getString(3);
            String value = rs.getString(4);

            // A null value is stored as "", and updateMo skips "" when writing attributes back, so
            // null, "" and a missing row all come out the same.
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

            // Rows grouped by source id reuse the previous lookup, which saves one map access per
            // row.
            if ((lastMo != null) && lastMo.getId().equals(fromDotId)) {
                fromMo = lastMo;
            } else {
                fromMo = (MoInfo) allMo.get(fromDotId);
                lastMo = fromMo;
            }

            MoInfo toMo = (MoInfo) allMo.get(toDotId);

            // A connection whose either end was not loaded is dropped. Otherwise the same
            // ConnectionInfo instance goes into both objects' lists.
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
        // A null id means the root. Below the owner the tree has two levels: type nodes, and under
        // them the objects.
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
        ConfigTreeNode ownerNode = null;
        // Unlike the one-argument overload, an empty id also selects the root.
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
            // Only type nodes that pass isBaseType against the requested type contribute their
            // objects.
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
        // Null and empty ids both give null without touching the map.
        if (dotId == null || dotId.length() == 0) {
            return null;
        }
        return (MoInfo) allMo.get(dotId);
    }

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
        List lMo = new java.util.ArrayList();
        findMoByTypeExt(type, lMo);
        MoInfo[] moes = new MoInfo[lMo.size()];
        lMo.toArray(moes);
        return moes;
    }

    /**
     * Gathers objects of exactly this type, then recurses into each direct child type. The
     * child-type graph must be acyclic or this never ends.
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
        // A synchronized list must be iterated under its own lock.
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
        List list = (List) meta2Moes.get(type);
        // An unknown type gives an empty array, never null.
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
        return (MoInfo) dn2Mo.get(dn);
    }

    /**
     * @return MoInfo[]
     */
    public MoInfo[] findAllMo() {
        Collection col = allMo.values();
        MoInfo[] moes = new MoInfo[col.size()];
        col.toArray(moes);

        return moes;
    }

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
        // A call with an object equal to the cached one returns at once. The method then returns
        // its argument, not the old object.
        MoInfo oldMo = allMo.get(mo.getId());
        if (mo.equals(oldMo)) {
            return mo;
        }
        if (oldMo == null) {
            String msg = "对象不存在";
            throw new UpdateException(msg);
        }
        if (!mo.checkStructure()) {
            String msg = "对象结构错误";
            throw new UpdateException(msg);
        }
        // An empty dn is never checked for uniqueness. A non-empty dn may only belong to this same
        // id.
        if (mo.getDn() != null && !"".equals(mo.getDn())) {
            MoInfo m = (MoInfo) dn2Mo.get(mo.getDn());
            if (m != null && !m.getId().equals(mo.getId())) {
                String msg = "对象Dn(" + mo.getDn() + ")已被定义";
                throw new UpdateException(msg);
            }
        }
        standardMoConnection(mo, oldMo, false);
        StringBuffer sb = new StringBuffer("更改对象：");
        boolean isChangeBase = checkerBaseMoChange(oldMo, mo, sb);
        boolean isChangeAttr = checkerAttrMoChange(oldMo, mo, sb);
        boolean isChangeConn = checkerConMoChange(oldMo, mo, sb);
        // 只有前缀时表示没有任何变化
        if (sb.length() > 5) {
            // The owner is taken from the cached object, so an owner set by the caller is ignored.
            mo.setOwner(oldMo.getOwner());
            Connection conn = null;
            PreparedStatement ps = null;
            try {
                conn = source.getConnection();
                if (isChangeBase) {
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
                        // 12 is java.sql.Types.VARCHAR. The lock user is stored only while the
                        // object is locked.
                        ps.setNull(8, 12);
                    }
                    if (mo.getStateNotes() != null) {
                        ps.setString(9, mo.getStateNotes());
                    } else {
                        ps.setNull(9, 12);
                    }
                    if (mo.getLockNotes() != null) {
                        ps.setString(10, mo.getLockNotes());
                    } else {
                        ps.setNull(10, 12);
                    }
                    ps.setString(11, mo.getId());
                    ps.executeUpdate();
                }
                if (isChangeAttr) {
                    if (ps != null) {
                        ps.close();
                    }
                    // Attributes are replaced wholesale: delete every row for the object, then
                    // insert the current map minus the empty values.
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
                // Connections are rewritten on every real change, not only when isChangeConn is
                // set. Both incoming and outgoing rows are deleted, so mo's list must hold both
                // directions or the missing ones are lost.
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
                        if (item.getConnectionType() == 3) {
                            continue;
                        }
                        ps.setString(1, item.getFromMoId());
                        ps.setString(2, item.getToMoId());
                        ps.setByte(3, item.getConnectionType());
                        ps.setByte(4, item.getDirection());
                        if (item.getName() != null) {
                            ps.setString(5, item.getName());
                        } else {
                            ps.setNull(5, 12);
                        }
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
                // Peers' in-memory connection lists are changed only after the database batch
                // succeeds. Any exception above leaves every cache untouched.
                changeConnectionInfo(mo, oldMo);
            } catch (Exception ex) {
                logger.error("update error:moId=" + mo.getId() + "\n" + sb.toString(), ex);
                throw new UpdateException(ex);
            } finally {
                BeanUtil.closeResource(ps, conn);
            }
            businessLogger.log("cm", mo.getId(), sb.toString());
            MoInfo newMo = null;
            try {
                // The cache holds a clone rather than the caller's instance.
                newMo = (MoInfo) mo.clone();
            } catch (CloneNotSupportedException ex) {
                throw new UpdateException(ex);
            }
            // allMo is replaced before findMoByOwnerMo runs below, so that lookup resolves mo's id
            // to newMo.
            allMo.put(newMo.getId(), newMo);
            if (!"".equals(oldMo.getDn()) || !"".equals(newMo.getDn())) {
                // dn2Mo is a plain HashMap, so the remove and put are done under its own lock.
                synchronized (dn2Mo) {
                    if (!"".equals(oldMo.getDn())) {
                        dn2Mo.remove(oldMo.getDn());
                    }
                    if (!"".equals(newMo.getDn())) {
                        dn2Mo.put(newMo.getDn(), newMo);
                    }
                }
            }
            if (oldMo.getResourceId() != 0) {
                synchronized (resource2MoMap) {
                    _removeFromResource2MoCache(oldMo);
                    _addToResource2MoCache(newMo);
                }
            }
            List lMo = (List) meta2Moes.get(oldMo.getType().getType());
            // Children found through the tree are pointed at the new instance, so none of them
            // keep a reference to the replaced object.
            MoInfo[] sub = findMoByOwnerMo(mo.getId());
            for (int i = 0; i < sub.length; i++) {
                sub[i].setOwner(newMo);
            }
            synchronized (lMo) {
                // indexOf relies on equals. When that misses, the list is searched by id. If the
                // id is absent as well, the new object is appended.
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
            ConfigTreeNode node = ctm.getNodeByPath(mo.getPath());
            node.setUserObject(newMo);
            // 标题变化时通知受影响的兄弟节点范围
            int compare = comparator.compare(oldMo.getCaption(), mo.getCaption());
            if (compare != 0) {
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
                        // Covers nodeIndex through nodeToIndex inclusive, hence the +1.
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
            fireUpdateMo(oldMo, newMo, isChangeBase, isChangeAttr, isChangeConn, _source);
            try {
                // State "-1" marks membership in allOnlineMo. Leaving "-1" removes the id, and
                // entering it adds the id. Failures here are only logged, and the old object is
                // still returned.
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
            List oldConn = oldMo.getConnections();
            synchronized (oldConn) //延用原始同步方法
            {
                if (oldConn != null) {
                    for (Iterator iter = oldConn.iterator(); iter.hasNext();) {
                        ConnectionInfo item = (ConnectionInfo) iter.next();
                        //获取对端连接
                        String fromId = item.getFromMoId();
                        // The peer is whichever end is not this object. The item is removed from
                        // the peer's list by remove(), which uses equals.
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
                // Connections of type 3 are never written to TF_TT_CONNECTION. In memory they are
                // put at the head of the peer's list.
                if (item.getConnectionType() != 3) //类型为3的连接放在列表最前
                {
                    nextMo.getConnections().add(item);
                } else {
                    nextMo.getConnections().add(0, item);
                }
            }
        }

    }



}
