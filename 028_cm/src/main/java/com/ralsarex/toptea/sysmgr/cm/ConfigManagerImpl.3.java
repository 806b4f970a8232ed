package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;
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
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;

import org.apache.log4j.Category;

public class ConfigManagerImpl implements ConfigManager {
    private DataSource source;
    private Category logger = Category.getInstance(ConfigManager.class);
    private BusinessLogger businessLogger;
    // 缓存所有Mo实例，键为dotId
    private ConcurrentHashMap<String, MoInfo> allMo = new ConcurrentHashMap<String, MoInfo>(8192);
    // 缓存所有Mo实例的第三方标识
    private Map dn2Mo = new HashMap();
    // 缓存所有Mo实例，键为Metadata类型
    private Map meta2Moes = Collections.synchronizedMap(new HashMap());
    /**
     * 所有上线的设备MO，元素为key，key为dotId
     */
    private List allOnlineMo = new ArrayList();
    private ConfigTreeModel ctm = null;
    private ConfigViewModel cvm;
    private List pluginList = new ArrayList();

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

    private boolean checkerConMoChange(MoInfo oldMo, MoInfo mo, StringBuffer sb) {
        int l = sb.length();
        // 检查对象关联变化
        ConnectionInfo[] olds = new ConnectionInfo[oldMo.getConnections().size()];
        oldMo.getConnections().toArray(olds);
        ConnectionInfo[] news = new ConnectionInfo[mo.getConnections().size()];
        mo.getConnections().toArray(news);
        // Both arrays must be sorted in the same order that compareTo uses, because the loop below
        // walks them as a merge of two sorted lists.
        Arrays.sort(olds);
        Arrays.sort(news);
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
                // This is a two-pointer merge. A positive result means the current old connection
                // has no match in news, so it was removed. A negative result means the current new
                // connection has no match in olds, so it was added. Zero means the same connection
                // exists on both sides.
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
                    // On a match, the old index moves first. If olds is used up, news[i_new] is
                    // already matched, so the added tail starts at i_new + 1.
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
                    // i_old has already moved past the matched element here, so the deleted tail
                    // starts at the current i_old.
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
     * conName is indexed by connection type, so only types 0 to 2 have a label. Type 3 returns
     * before the lookup and is never written to the log.
     */
    private void appendDelConInfo(StringBuffer sb, ConnectionInfo con, String[] conName) {
        //类型为3的连接不记录日志
        if (con.getConnectionType() == 3)
            return;
        sb.append("\n删除从").append(con.getFromMoId()).append("到").append(con.getToMoId()).append("的").append(
            conName[con.getConnectionType()]).append("关系");

    }

    private void appendAddConInfo(StringBuffer sb, ConnectionInfo con, String[] conName) {
        //类型为3的连接不记录日志
        if (con.getConnectionType() == 3)
            return;
        sb.append("\n增加从").append(con.getFromMoId()).append("到").append(con.getToMoId()).append("的").append(
            conName[con.getConnectionType()]).append("关系");
    }

    private boolean checkerAttrMoChange(MoInfo oldMo, MoInfo mo, StringBuffer sb) {
        int l = sb.length();
        //检查属性值变化
        Properties old = (Properties) oldMo.getAttributes().clone();
        Iterator iter = mo.getAttributes().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry item = (Map.Entry) iter.next();
            String attrName = (String) item.getKey();
            String oldValue = (String) old.remove(attrName);
            // A name missing from the old table counts as a newly assigned attribute, not as a
            // change of value.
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
        // The method reports a change exactly when at least one line was appended, so text already
        // in sb does not count.
        if (sb.length() != l)
            return true;
        return false;
    }

    public MoInfo removeMo(String dotId) throws UpdateException {
        return removeMo(dotId, 'f');
    }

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
                    if (r == -1)
                        //继续，循环
                        continue;
                    if (r == 0)
                        throw new UpdateException("对象(ID=" + dotId + ")或子对象包含CI_ID，对象不能被删除！");
                    if (r == 1)
                        throw new UpdateException("对象(ID=" + dotId + ")或子对象包含上发指标，对象不能被删除！");
                    if (r == 2)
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
        // The trailing dot limits matches to true descendants. For example, with path "1.2" the
        // prefix is "1.2.", which matches "1.2.5" but not "1.23".
        String subPathStart = oldMoPath + ".";
        // The reference scan and the detaching of the subtree happen under one lock on allMo.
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
                            if (attrValue.equals(dotId)) {
                                String msg = "对象(或子对象)被引用,引用对象:" + moIdInLoop + "(" + getNamingPath(moIdInLoop) + ")";
                                throw new UpdateException(msg);
                            } else {
                                MoInfo mo = (MoInfo) allMo.get(attrValue);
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
            node = ctm.getNodeByPath(oldMo.getPath());
            list.add(oldMo);
            // walkChildren takes descendants out of allMo and into tempMoes so they can be put
            // back if the database step fails. oldMo itself stays in allMo until removeMoesFromMap
            // runs.
            walkChildren(node, list, tempMoes);
        }
        Connection con = null;
        PreparedStatement ps = null;
        try {
            // 删除数据库
            con = source.getConnection();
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
            // Connection rows are deleted when either endpoint is in the removed set, so no link
            // is left pointing at a deleted MO.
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
        // Caches are cleared only after the database deletes succeed.
        removeMoesFromMap(list);
        // 删除相关连接
        removeAllConnection(list);
        // 更新树
        ConfigTreeNode parent = (ConfigTreeNode) node.getParent();
        ctm.removeNodeFromParent(node);
        if (parent.isLeaf()) {
            ctm.removeNodeFromParent(parent);
        }
        fireRemoveMo(ids, dotId, list);
        return oldMo;
    }

    private Collection removeAllConnection(List list) {
        List allConn = new ArrayList();
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            MoInfo item = (MoInfo) iter.next();
            // 删除关联
            List conns = item.getConnections();
            synchronized (conns) {
                for (Iterator it = conns.iterator(); it.hasNext();) {
                    ConnectionInfo conn = (ConnectionInfo) it.next();
                    // A connection is stored on both endpoint MOs, so it is also removed from the
                    // other end's list. Each removed connection is collected once per removed MO
                    // that holds it.
                    String otherId = conn.getFromMoId().equals(item.getId()) ? conn.getToMoId() : conn.getFromMoId();
                    MoInfo mo = (MoInfo) allMo.get(otherId);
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
        String lastType = null;
        List lastMoes = null;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            MoInfo item = (MoInfo) iter.next();
            allMo.remove(item.getId());
            // An empty dn is never removed from dn2Mo.
            if (!"".equals(item.getDn()))
                dn2Mo.remove(item.getDn());
            _removeFromResource2MoCache(item);
            // The per-type list is looked up again only when the type differs from the previous
            // item. Runs of the same type reuse the looked-up list.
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
        // Recursion is depth-first, so list holds the MOs in pre-order and oldMo comes first.
        for (int i = 0; i < node.getChildCount(); i++) {
            ConfigTreeNode child = (ConfigTreeNode) node.getChildAt(i);
            if (child.getUserObject() instanceof MoInfo) {
                MoInfo mo = (MoInfo) child.getUserObject();
                list.add(mo);
                // Only ids still present in allMo go into the rollback map, so an MO already
                // detached is not restored twice.
                if (allMo.containsKey(mo.getId())) {
                    map.put(mo.getId(), allMo.remove(mo.getId()));
                }
            }
            walkChildren(child, list, map);
        }
    }

    public MoInfo removeMo(short[] id) throws UpdateException {
        return removeMo(BeanUtil.getDotIdbyId(id));
    }

    public MoInfo createMo(MoInfo mo) throws UpdateException {
        return createMo(mo, 0);
    }

}
