package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.exception.FormatException;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Category;

public class ConfigManagerImpl implements ConfigManager {

    private DataSource source; //数据源
    private Category logger = Category.getInstance(ConfigManager.class);//日志记录器
    private BusinessLogger businessLogger;  //审计日志

    private CodeManager codeManager; //字典服务取状态值时用到

    private ConcurrentHashMap<String, MoInfo> allMo = new ConcurrentHashMap<String, MoInfo>(8192); //资源对象信息集合

    private ConfigViewModel cvm;

    /**
     * 修改受管资源对象状态时间配置
     * @param id
     * @param btime
     * @param ltime
     */
    public void updateStateLog(String id, String btime, String ltime) {
        Connection con = null;
        PreparedStatement ps = null;
        Map map = null;
        // If no row has this id, nothing is updated and no audit entry is written.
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
                // && binds tighter than ||, so this branch runs when btime is non-empty or ltime
                // is null/empty. The else branch is reached only for an empty btime with a
                // non-empty ltime.
                if (btime != null && !"".equals(btime) || ltime == null || "".equals(ltime)) {
                    // A non-null btime with no ltime writes BTIME alone, even when btime is "".
                    // When btime is null and ltime is empty, neither inner branch matches and no
                    // row is updated.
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
            } catch (SQLException e) {
                logger.error("", e);
                throw new BaseException(e);
            } finally {
                BeanUtil.closeResource(ps, con);
            }

            // The audit text compares the times read before the update (time1, time2) with the new
            // arguments.
            StringBuffer log = new StringBuffer("（修改规则）对象");
            if ("1".equals(includeSub)) {
                log.append("及子对象");
            }
            log.append("的状态:");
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

            // Reached only after a successful update, because SQL errors are rethrown above.
            businessLogger.log("cm", moid, log.toString(), "update mo_state_log", id, 0);
        }
    }

    /**
     * 查询所有资源对象状态定时器，没有条件
     * @return
     */
    public List selectMoStateLog() {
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
                // The lock value is stored as its string form, e.g. 1 becomes "1".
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
        // A null or empty moid returns null. A moid with no rows returns an empty list.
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
            // If several rows share the id, the last one wins. With no row, null is returned.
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
            // The deletion time is formatted in the server's default locale.
            log.append(new java.util.Date().toLocaleString() + "删除，所删除的规则描述：对象");
            if ("1".equals(includeSub)) {
                log.append("及子对象");
            }
            // The restore text uses the object's current cached state. "0" reads as abnormal, "1"
            // as normal, and any other value leaves it empty.
            MoInfo mo = allMo.get(moid);
            String stateStr = "";
            if ("0".equals(mo.getState())) {
                stateStr = "非正常";
            } else if ("1".equals(mo.getState())) {
                stateStr = "正常";
            }

            log.append("的状态：");
            // A null bstate omits the original-state part. An empty one means all states.
            if (bstate != null) {
                if ("".equals(bstate)) {
                    log.append("原有状态-").append("所有状态");
                } else {
                    log.append("原有状态-").append(codeManager.getCodeCaption("MO_STATE", bstate));
                }
            }
            log.append("在").append(btime);
            log.append("更改为-").append(codeManager.getCodeCaption("MO_STATE", lstate));
            // The restore clause is written only when the rule had a recovery time.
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
        if (mo == null) {
            return;
        }
        MoInfo[] ms = this.findMoByOwnerMo(mo.getDotId());

        if (ms == null || ms.length < 1) {
            return;
        }
        for (int i = 0; i < ms.length; i++) {
            int stateLock = getMoStateLock(ms[i].getDotId());
            // A child whose lock value is 1 keeps its state.
            if (stateLock != 1) {
                // With a source state given, only children in that state change. Otherwise every
                // child not in state "-1" changes.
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

            // Each child is stored back under its dot id whether or not its state changed.
            allMo.remove(ms[i].getDotId());
            allMo.put(ms[i].getDotId(), ms[i]);
            // Recursion continues through locked or unmatched children, so their descendants can
            // still change state.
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
        List conns = mo.getConnections();
        //属性引用连接
        Map oldAttrConns = new HashMap();
        // Type-3 connections ending at this object are pulled out and keyed by a one-entry
        // Properties {fromMoId -> name}. Properties compares by entries, so an equal key rebuilt
        // below finds the same connection. Any entry not claimed by an attribute below is dropped
        // from the list.
        for (Iterator iter = conns.iterator(); iter.hasNext();) {
            ConnectionInfo item = (ConnectionInfo) iter.next();
            if (item.getConnectionType() == 3) {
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
            synchronized (oldMo.getConnections()) {

                for (Iterator iter = oldMo.getConnections().iterator(); iter.hasNext();) {
                    ConnectionInfo item = (ConnectionInfo) iter.next();
                    if (item.getConnectionType() == 3) {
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

            // Type-1 attributes hold the id of a referenced object. Each one yields a type-3
            // connection from that object to this one, reused when one already existed. Index i
            // starts at 0, so these lead the list in attribute order, ahead of the connections
            // prepended from oldMo.
            for (Iterator iter = attrs.iterator(); iter.hasNext();) {
                AttributeMetadata item = (AttributeMetadata) iter.next();
                if (item.getType() == 1) {
                    String moId = mo.getAttributes().getProperty(item.getName());
                    if (moId == null || moId.length() == 0) {
                        continue;
                    }

                    Properties prop = new Properties();
                    prop.setProperty(moId, item.getName());

                    ConnectionInfo conn = (ConnectionInfo) oldAttrConns.remove(prop);
                    if (conn != null) {
                        conns.add(i, conn);
                        i++;
                        continue;
                    }

                    // A referenced id absent from allMo is logged and skipped, leaving the
                    // attribute without a connection.
                    MoInfo fromMo = allMo.get(moId);
                    if (fromMo == null) {
                        logger.error("关联的对象不存在:" + moId);
                        continue;
                    }
                    conn = new ConnectionInfo(moId, mo.getId(),
                            (byte) 3, (byte) 1, item.getName());

                    conns.add(i, conn);
                    i++;
                }
            }

        }
        // Connections are keyed by the other end's id plus name, reusing the Properties-as-key
        // trick. A repeat that is equal to the earlier one, or that is not an attribute connection
        // over an attribute one, replaces the earlier entry. An attribute connection (type 3)
        // always survives over a non-attribute one with the same key. Two type-3 connections on
        // one key are rejected.
        Map m = new HashMap();
        List r = new ArrayList();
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
            if (conn.equals(item)) {
                r.add(conn);
                m.put(prop, item);
                continue;
            }
            //有属性连接的话,移除其他连接
            if (conn.getConnectionType() == 3) {
                if (item.getConnectionType() == 3) {
                    throw new UpdateException("对象之间多重引用");
                }
                iter.remove();
                continue;
            }

            r.add(conn);
            m.put(prop, item);
        }

        //删除无效连接
        for (Iterator iter = r.iterator(); iter.hasNext();) {
            Object item = (Object) iter.next();
            conns.remove(item);
        }

        // Runs only after conns is final, so related objects see the cleaned list.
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
        ConfigTreeNode node = null;
        // An empty path locks from the tree root.
        if (path == null || path.length() == 0) {
            node = (ConfigTreeNode) cvm.getRoot();
        } else {
            try {
                // A malformed path is swallowed here and ends in the not-found return below, with
                // no database change.
                node = cvm.getNodeByPath(BeanUtil.getIdbyDotId(path));
            } catch (FormatException e) {
            }
        }
        if (node == null) {
            logger.warn("path:" + path + " not found.");
            return 0;
        }

        // Without force, an unchanged lock user skips the database, the audit log and the memory
        // update.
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
                // Matches the node and its descendants. For example, "a.b" matches "a.b" and
                // "a.b.c" but not "a.bc". The forced form writes only lockuser, while setLockUser
                // sets the notes in memory.
                ps = con.prepareStatement("update tf_tt_mo set lockuser=? where path=? or path like ?");
                // An empty lockUser stores NULL, which releases the lock.
                if (lockUser == null || lockUser.length() == 0) {
                    ps.setNull(1, Types.VARCHAR);
                } else {
                    ps.setString(1, lockUser);
                }
                ps.setString(2, path);
                ps.setString(3, path + ".%");
            } else {
                // The non-forced update is a compare-and-set: only rows still held by lockedUser,
                // or unlocked rows when lockedUser is empty, are changed. Rows taken by someone
                // else since are left alone.
                if (lockedUser == null || lockedUser.length() == 0) {
                    ps = con.prepareStatement("update tf_tt_mo set lockuser=?,lock_notes=? where lockuser is null and (path=? or path like ?)");
                } else {
                    ps = con.prepareStatement("update tf_tt_mo set lockuser=?,lock_notes=? where lockuser=? and (path=? or path like ?)");
                }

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

                // The lockedUser form has one more placeholder, so the path arguments shift from
                // 3/4 to 4/5.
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
            // Only null prints as "<无>". An empty string is printed as is.
            log.append(lockedUser == null ? "<无>" : lockedUser);
            log.append("-->");
            log.append(lockUser == null ? "<无>" : lockUser);

            if (notes != null) {
                log.append(",注释:").append(notes);
            }

            businessLogger.log("cm", path, log.toString());

            // The returned count comes from the in-memory tree, not from the rows the update
            // touched.
            int count = setLockUser(node, lockedUser, lockUser, force, 0, notes);
            return count;
        } catch (SQLException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            BeanUtil.closeResource(ps, con);
        }
        return 0;
    }

    private int setLockUser(ConfigTreeNode node, String lockedUser,
            String lockUser, boolean force, int count, String notes) {

        Object obj = node.getUserObject();
        if (obj instanceof MoInfo) {
            if (force) {
                ((MoInfo) obj).setLockUser(lockUser);
                ((MoInfo) obj).setLockNotes(notes);
                count++;
            } else {
                // Without force, only objects currently held by lockedUser change. Nodes that do
                // not hold a MoInfo are still descended into.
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

    public void updateMoAttr(String moId, String attrName, String attrValue) {
        // Source 0 is used when the caller gives none.
        updateMoAttr(moId, attrName, attrValue, 0);
    }

    public void updateMoAttr(String moId, String attrName, String attrValue, int source) {
        // Nulls are rejected before being wrapped into one-element arrays for the batch form.
        if (moId == null || attrName == null || attrValue == null) {
            throw new IllegalArgumentException("参数不允许为null");
        }
        updateMoAttr(moId, new String[]{attrName}, new String[]{attrValue}, source);
    }

    private void updateAttrDepend(String attrName, String attrValue, MoInfo mo, String oldValue) {
        // oldValue must be non-null. attrValue, when non-empty, must be a key of allMo, because
        // its connection list is used directly.
        if (oldValue.length() != 0) {
            // Only the first type-3 connection with this attribute's name is moved. The same
            // ConnectionInfo object sits in both objects' lists, so setFromMoId changes it in
            // both.
            for (Iterator iter = mo.getConnections().iterator(); iter.hasNext();) {
                ConnectionInfo item = (ConnectionInfo) iter.next();
                if (item.getConnectionType() == 3) {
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
            // There was no previous value, so a new connection from the referenced object to this
            // one is put at the front of both lists.
            ConnectionInfo ci = new ConnectionInfo(attrValue, mo.getId(),
                    (byte) 3, (byte) 1, attrName);
            mo.getConnections().add(0, ci);
            MoInfo attrMo = allMo.get(attrValue);
            attrMo.getConnections().add(0, ci);
        }
    }
}
