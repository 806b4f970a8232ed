/*
 * Serves the black-number settings held in MoBlackNumCache.monitorsMap and keeps them in step with
 * TF_TT_MO_RESPONSIBLE. Queries copy the cache and return it sorted by path name, optionally
 * paged. Edits arrive as a grid string that is parsed into beans, written in one batch and then
 * swapped into the cache. New monitor points are registered at the second level; when their
 * second-level ancestor is enabled and the point is shallow enough, they raise an incident through
 * OvsdInteraction. Collaborators are injected through setters and must be set before the methods
 * that use them.
 */
package com.ralsarex.toptea.cm.blacknum;

import com.ralsarex.toptea.cm.status.CheckStatusService;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleManager;
import com.ralsarex.toptea.sysmgr.ovsd.OvsdInteraction;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * 监控点黑号码管理实现类
 */
public class MoBlackNumManager {

    /** 日志对象 */
    private Category logger = Category.getInstance(CheckStatusService.class);

    /** 数据源 */
    private DataSource dataSource;
    
    /** 区域责任人管理器 */
    private ResponsibleManager responsibleManager;
    
    /** OVSD接口处理类 */
    private OvsdInteraction ovsdInteraction;
    
    /** 配置管理器*/
    private ConfigManager cm;

    /**
     * 查询监控点黑号码
     * 
     * @param agres 分页参数(起始索引,每页显示数量)
     */
    public List<MoBlackNumInfo> queryAllMonitorObjects(int... agres) {
        List<MoBlackNumInfo> moObjectInfos = null;
        Map<String, MoBlackNumInfo> map = new HashMap<String, MoBlackNumInfo>();
        List<MoBlackNumInfo> list = new ArrayList<MoBlackNumInfo>();
        // The cache is copied because moMapToList empties the map it sorts.
        map.putAll(MoBlackNumCache.monitorsMap);
        moMapToList(map, list);
        // Exactly two arguments mean start index and page size. With 10 entries, (4, 3) gives 7<10
        // and returns items 4 to 6, while (8, 5) gives 13 and is cut to items 8 to 9. A start
        // beyond the list size makes subList throw; any other argument count returns the whole
        // list.
        if (2 == agres.length) {
            if (agres[0] + agres[1] < list.size()) {
                moObjectInfos = list.subList(agres[0], agres[0] + agres[1]);
            } else { 
                moObjectInfos = list.subList(agres[0], list.size());
            }
        } else {
            moObjectInfos = list;
        }
        return moObjectInfos;
    }

    /**
     * 修改监控点黑号码
     * 
     * @param gridData 修改的监控点黑号码数据
     * @return 是否修改成功,1为成功, 0为失败
     */
    public int updateMoBlackNum(String gridData) {
        // Parsing happens outside the try block, so a malformed grid string throws to the caller
        // instead of returning 0.
        List<MoBlackNumInfo> moBlackNumList = gridDataToMoBlackNumInfos(gridData);
        String sql = "update TF_TT_MO_RESPONSIBLE set isused = ?, childlen = ?, responsible = ?"
                        + " where path = ?";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            // With auto-commit off, the whole batch commits or rolls back as one unit.
            conn.setAutoCommit(false);
            for (MoBlackNumInfo moBlackNum : moBlackNumList) {
                ps.setString(1, moBlackNum.getIsUsed());
                ps.setString(2, moBlackNum.getChildLen());
                ps.setString(3, moBlackNum.getResponsible());
                ps.setString(4, moBlackNum.getPath());
                ps.addBatch();
            }
            ps.executeBatch();
            conn.commit();
            // The cache changes only after the commit. Parsed beans carry no path name, so each
            // one takes the name from the cached entry with the same path, which must exist,
            // before replacing it.
            for (MoBlackNumInfo moBlackNum : moBlackNumList) {
                moBlackNum.setPathName(MoBlackNumCache
                                .monitorsMap.get(moBlackNum.getPath()).getPathName());
                MoBlackNumCache.monitorsMap.put(moBlackNum.getPath(), moBlackNum);
            }
            return 1;
        } catch (Exception e) {
            logger.error("更新数据库失败。", e);
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception e2) {
                logger.error("rollback failed.", e2);
            }
            return 0;
        } finally {
            try {
                if (conn != null) {
                    // The connection is closed even if restoring auto-commit throws.
                    try {
                        conn.setAutoCommit(true);
                    } finally {
                        conn.close();
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }
    
    /**
     * 获取黑号码监控点总数
     * 
     * @return 黑号码监控点总数
     */
    public int getBlackNumberCount() {
        // Counts every cached monitor point, enabled or not.
        return MoBlackNumCache.monitorsMap.size();
    }
    
    /**
     * 监控点黑号码处理类
     * 
     * @param moInfo 监控点
     */
    public void addMoByBlackNum(MoInfo moInfo) throws Exception {
        // 监控点为模块级时, 不进行处理
        if (2 > moInfo.getPath().length) {
            return;
        }
        // 监控点为第二级时, 直接写入缓存集合
        if (2 == moInfo.getPath().length
                && !MoBlackNumCache.monitorsMap.containsKey(moInfo.getDotPath())) {
            // A second-level point not yet cached is inserted disabled, so it raises no incident
            // in this call. An insert failure propagates, because it happens outside the try.
            MoBlackNumInfo moBlackNum = new MoBlackNumInfo();
            moBlackNum.setPath(moInfo.getDotPath());
            moBlackNum.setPathName(moInfo.getCaption());
            moBlackNum.setIsUsed("0");
            updateMoBlackNumCache(moBlackNum);
        }
        // The key joins the first two path segments with a dot and must match the getDotPath form
        // used for cache keys.
        String secondLevel = moInfo.getPath()[0] + "." + moInfo.getPath()[1];
        MoBlackNumInfo moBlackNum = MoBlackNumCache.monitorsMap.get(secondLevel);
        try {
            if (moBlackNum != null && "1".equals(moBlackNum.getIsUsed())) {
                int moLevel = moInfo.getPath().length;
                // 判断监控点是否小于等于层次时, 触发故障单事件
                if (moLevel - 2 <= Integer.valueOf(moBlackNum.getChildLen())) {
                    String pathName = cm.getNamingPathByPath(moInfo.getPath());
                    // The returned id is discarded.
                    ovsdInteraction.addIncident("新增监控点:" + pathName,
                            "新增监控点:" + pathName, 3, System.currentTimeMillis(),
                            "", "一般", "低", "3", "4",
                            moBlackNum.getResponsible()).longValue();
                }
            }
        } catch (Exception e) {
            logger.error("派单失败。", e);
        } 
    }

    /**
     * 将黑号码监控点信息由Map集合转入List集合(按监控点名称排序)
     */
    private void moMapToList(Map<String, MoBlackNumInfo> map,
            List<MoBlackNumInfo> list) {
        String minKey = null;
        String minPathName = null;
        if (map == null || map.isEmpty()) {
            return;
        }
        // Each call finds the entry with the smallest path name (ties keep the first one found),
        // moves it to the list and recurses. Sorting is therefore quadratic, and the recursion
        // depth equals the entry count.
        for (String key : map.keySet()) {
            if (minKey == null) {
                minKey = key;
                minPathName = map.get(key).getPathName();
            } else if (minPathName.compareTo(map.get(key).getPathName()) > 0) {
                minKey = key;
                minPathName = map.get(key).getPathName();
            }
        }
        list.add(map.get(minKey));
        map.remove(minKey);
        moMapToList(map, list);
    }

    /**
     * 表格中数据转换为Bean对象
     */
    private static List<MoBlackNumInfo> gridDataToMoBlackNumInfos(String gridData) {
        List<MoBlackNumInfo> moBlackNumList = new ArrayList<MoBlackNumInfo>();
        // Expects input like
        // [{"path":"a.b","isUsed":"1","childLen":"2","responsible":"u1=name1"}]. Two characters
        // are cut from each end, records are split on "},{", and substring(1) then drops each
        // record's leading quote.
        String data = gridData.substring(2, gridData.length() - 2);
        String[] moBlackNums = data.split("\\},\\{");
        for (String moBlackNum : moBlackNums) {
            MoBlackNumInfo moBlackNumInfo = new MoBlackNumInfo();
            // Fields split on commas and keys from values on colons, so values must hold neither.
            // Quotes are stripped from keys, and each value loses its first and last character, so
            // "a.b" becomes a.b. Unknown keys are ignored.
            for (String para : moBlackNum.substring(1).split(",")) {
                String[] paras = para.split(":");
                if ("path".equals(paras[0].replaceAll("\\\"", ""))) {
                    moBlackNumInfo.setPath(
                            paras[1].substring(1, paras[1].length() - 1));
                } else if ("isUsed".equals(paras[0].replaceAll("\\\"", ""))) {
                    moBlackNumInfo.setIsUsed(
                            paras[1].substring(1, paras[1].length() - 1));
                } else if ("responsible".equals(paras[0].replaceAll("\\\"", ""))) {
                    // The value must contain '='. The text before it becomes the id, and the text
                    // after it becomes the name.
                    String responsible = paras[1].substring(1, paras[1].length() - 1);
                    moBlackNumInfo.setResponsible(responsible.split("=")[0]);
                    moBlackNumInfo.setResponsibleName(responsible.split("=")[1]);
                } else if ("childLen".equals(paras[0].replaceAll("\\\"", ""))) {
                    moBlackNumInfo.setChildLen(
                            paras[1].substring(1, paras[1].length() - 1));
                }
            }
            moBlackNumList.add(moBlackNumInfo);
        }
        return moBlackNumList;
    }
    
    /**
     * 更新缓存监控点黑号码信息
     */
    private void updateMoBlackNumCache(MoBlackNumInfo moBlackNumInfo) throws Exception {
        // Inserts a disabled row and caches the bean only after the commit. On failure it rolls
        // back and rethrows, leaving the cache unchanged.
        String insertSql = "insert into TF_TT_MO_RESPONSIBLE"
                        + "(path, isused) values(?, '0')";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = dataSource.getConnection();
            conn.setAutoCommit(false);
            ps = conn.prepareStatement(insertSql);
            ps.setString(1, moBlackNumInfo.getPath());
            ps.executeUpdate();
            conn.commit();
            MoBlackNumCache.monitorsMap.put(moBlackNumInfo.getPath(), moBlackNumInfo);
        } catch (Exception e) {
            logger.error("updateMoBlackNumCache failed.", e);
            try {
                conn.rollback();
            } catch (Exception e2) {
                logger.error("rollback failed.", e2);
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
            }
            BeanUtil.closeResource(ps, conn);
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Required by updateMoBlackNum and by the insert in addMoByBlackNum.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public ResponsibleManager getResponsibleManager() {
        return responsibleManager;
    }

    public void setResponsibleManager(ResponsibleManager responsibleManager) {
        this.responsibleManager = responsibleManager;
    }

    public OvsdInteraction getOvsdInteraction() {
        return ovsdInteraction;
    }

    /**
     * Used by addMoByBlackNum to raise incidents.
     */
    public void setOvsdInteraction(OvsdInteraction ovsdInteraction) {
        this.ovsdInteraction = ovsdInteraction;
    }

    public ConfigManager getCm() {
        return cm;
    }

    /**
     * Used by addMoByBlackNum to build the naming path for the incident text.
     */
    public void setCm(ConfigManager cm) {
        this.cm = cm;
    }
}
