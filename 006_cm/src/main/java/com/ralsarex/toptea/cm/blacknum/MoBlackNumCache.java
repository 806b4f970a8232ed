/*
 * Builds, once when the class is initialised, a shared in-memory map of monitor-point black-number
 * settings keyed by dotted path, which MoBlackNumManager reads and updates. The static block first
 * loads every row of TF_TT_MO_RESPONSIBLE. It then adds a map entry, plus a batched database
 * insert, for each monitor point returned by findMoByOwnerMo(null) whose dotted path is not yet a
 * key. Any failure is logged, and the map keeps whatever was loaded before it.
 */
package com.ralsarex.toptea.cm.blacknum;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.cm.status.CheckStatusService;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * 监控点黑号码缓存
 */
public class MoBlackNumCache {

    /** 监控点黑号码集合 */
    public static Map<String, MoBlackNumInfo> monitorsMap = new ConcurrentHashMap<String,  MoBlackNumInfo>();

    static {
        // The data source, config manager and user manager must already be registered in the
        // shared Context before this class is first used, because the static block runs at that
        // moment and reads them only once.
        DataSource dataSource = (DataSource) Context.getContext().getAttribute("dataSource");
        ConfigManager cm = (ConfigManager) Context.getContext().getAttribute("configManager");
        UserManager userManager = (UserManager) Context.getContext().getAttribute("userManager");
        Category logger = Category.getInstance(CheckStatusService.class);
        
        String sql = "select FN_GET_MOPATH(path) AS pathname, "
                + "path, isused, childlen, responsible "
                + "from TF_TT_MO_RESPONSIBLE";
        Connection conn = null;
        PreparedStatement ps = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            MoBlackNumInfo monitorInfo = null;
            // 将黑号码监控点添加到缓存
            while (rs.next()) {
                monitorInfo = new MoBlackNumInfo();
                String responsibleId = rs.getString("responsible");
                monitorInfo.setPath(rs.getString("path"));
                monitorInfo.setPathName(rs.getString("pathname"));
                monitorInfo.setIsUsed(rs.getString("isused"));
                monitorInfo.setChildLen(rs.getString("childlen"));
                monitorInfo.setResponsible(rs.getString("responsible"));
                // The responsible name is looked up only for a non-null, non-empty id; otherwise
                // it stays null.
                if (responsibleId != null && !"".equals(responsibleId)) {
                    User user = userManager.getUser(rs.getString("responsible"));
                    monitorInfo.setResponsibleName(user.getName());
                }
                // Entries are keyed by path, so a later row with the same path replaces an earlier
                // one.
                monitorsMap.put(monitorInfo.getPath(), monitorInfo);
            }
            // 第一级的包名配置到表中, 并缓存 
            MoInfo[] moInfos = cm.findMoByOwnerMo(null);
            String insertSql = "insert into TF_TT_MO_RESPONSIBLE"
                            + "(path, isused) values(?, '0')";
            stmt = conn.prepareStatement(insertSql); 
            for (MoInfo moInfo : moInfos) {
                // Points already loaded from the table are skipped, so only missing ones are
                // inserted. The cache entry gets childLen "1", while the insert writes only path
                // and isused.
                if (!monitorsMap.containsKey(moInfo.getDotPath())) {
                    monitorInfo = new MoBlackNumInfo();
                    monitorInfo.setPath(moInfo.getDotPath());
                    monitorInfo.setPathName(moInfo.getCaption());
                    monitorInfo.setIsUsed("0");
                    monitorInfo.setChildLen("1");
                    stmt.setString(1, moInfo.getDotPath());
                    stmt.addBatch();
                    monitorsMap.put(moInfo.getDotPath(), monitorInfo);
                }
            }
            stmt.executeBatch();
            conn.commit();
        } catch (Exception e) {
            logger.error("读取数据失败", e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
