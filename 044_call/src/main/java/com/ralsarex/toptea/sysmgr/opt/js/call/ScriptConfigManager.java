/*
 * Stores Telnet script configurations in table TD_TT_CLEAN_FILE and keeps an in-memory copy keyed
 * by id for AutoRemoveFile to read. init loads every row and replaces the static cache in one
 * assignment. addScript, updateScript and deleteScript write to the table and call init again
 * whenever a row changes, so the cache follows the table after each successful change. getScript
 * serves listings, optionally filtered by name.
 */
package com.ralsarex.toptea.sysmgr.opt.js.call;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptConfigManager {

    private Log logger = LogFactory.getLog(ScriptConfigManager.class);
    private DataSource dataSource = null;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    /**
     * Shared across all instances; init fills a new map and then swaps it in, and volatile lets
     * the polling thread see the new map.
     */
    private static volatile TreeMap<String, ConfigInfo> CACHE_RULE_MAP = new TreeMap<String, ConfigInfo>();

    /**
     * Returns null when no row with this id was loaded.
     */
    public static ConfigInfo getCacheScript(String id) {
        return CACHE_RULE_MAP.get(id);
    }

    public void init() {
        // A one-element array acts as an output flag, so a failed query leaves the previous cache
        // in place instead of replacing it with an empty map.
        boolean[] failed = new boolean[1];
        List<ConfigInfo> list = getScript(null, failed);
        if (failed[0]) {
            return;
        }
        TreeMap<String, ConfigInfo> temp = new TreeMap<String, ConfigInfo>();
        for (ConfigInfo config : list) {
            // If two rows share an id, the row read later overwrites the earlier one.
            temp.put(config.getId(), config);
        }
        CACHE_RULE_MAP = temp;
    }

    /**
     * The row always gets a new random UUID, so any id already in config is ignored; TIME comes
     * from the database clock. Returns the inserted row count, or 0 on any error.
     */
    public int addScript(ConfigInfo config) {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = " INSERT INTO TD_TT_CLEAN_FILE (ID,COMMOND,USERNAME, NAME,IP,EXCETIME,PROTOCOL,PORT,TIME) VALUES (?,?,?,?,?,?,?,?,SYSDATE) ";
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, config.getCommond());
            ps.setString(3, config.getUsername());
            ps.setString(4, config.getName());
            ps.setString(5, config.getIp());
            ps.setString(6, config.getExceTime());
            ps.setString(7, config.getProtocol());
            ps.setString(8, config.getPort());
            int r = ps.executeUpdate();
            if (r > 0) {
                init();
            }
            return r;
        } catch (Exception e) {
            logger.error("addScript", e);
            return 0;
        } finally {
            BeanUtil.closeResource(ps, conn);
        }
    }

    /**
     * Overwrites every editable column of the row whose ID matches config's id; returns 0 when no
     * row matches or the update fails, and the cache is then left unchanged.
     */
    public int updateScript(ConfigInfo config) {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = " UPDATE  TD_TT_CLEAN_FILE SET COMMOND = ?, USERNAME = ? , NAME = ? , IP = ?, EXCETIME = ?, PROTOCOL= ?, PORT=?, TIME=SYSDATE WHERE ID = ? ";
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, config.getCommond());
            ps.setString(2, config.getUsername());
            ps.setString(3, config.getName());
            ps.setString(4, config.getIp());
            ps.setString(5, config.getExceTime());
            ps.setString(6, config.getProtocol());
            ps.setString(7, config.getPort());
            ps.setString(8, config.getId());
            int r = ps.executeUpdate();
            if (r > 0) {
                init();
            }
            return r;
        } catch (Exception e) {
            logger.error("updateScript", e);
            return 0;
        } finally {
            BeanUtil.closeResource(ps, conn);
        }
    }

    /**
     * Returns the number of rows removed; the cache is reloaded only when at least one row was
     * deleted.
     */
    public int deleteScript(String id) {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = " DELETE TD_TT_CLEAN_FILE  WHERE ID = ? ";
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, id);
            int r = ps.executeUpdate();
            if (r > 0) {
                init();
            }
            return r;
        } catch (Exception e) {
            logger.error("deleteScript", e);
            return 0;
        } finally {
            BeanUtil.closeResource(ps, conn);
        }
    }

    /**
     * Passes no failure flag, so a query error looks the same as an empty table to the caller.
     */
    public List<ConfigInfo> getScript(String name) {
        return getScript(name, null);
    }

    private List<ConfigInfo> getScript(String name, boolean[] failed) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = " SELECT *  FROM TD_TT_CLEAN_FILE  WHERE 1=1  ";
        // A null or empty name selects every row; the placeholder is added only with the filter so
        // parameter index 1 lines up.
        if (name != null && !"".equals(name)) {
            sql += " and NAME like ?";
        }
        List<ConfigInfo> result = new ArrayList<ConfigInfo>();
        try {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement(sql);
            if (name != null && !"".equals(name)) {
                // Matches anywhere in the name: "log" matches a row named "applog".
                ps.setString(1, "%" + name + "%");
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                ConfigInfo config = new ConfigInfo();
                config.setId(rs.getString("ID"));
                config.setCommond(rs.getString("COMMOND"));
                config.setIp(rs.getString("IP"));
                config.setExceTime(rs.getString("EXCETIME"));
                config.setName(rs.getString("NAME"));
                config.setPort(rs.getString("PORT"));
                config.setProtocol(rs.getString("PROTOCOL"));
                config.setUsername(rs.getString("USERNAME"));
                config.setTime(rs.getTimestamp("TIME"));
                result.add(config);
            }
        } catch (Exception e) {
            logger.error("getScript", e);
            if (failed != null) {
                failed[0] = true;
            }
        } finally {
            BeanUtil.closeResource(ps, conn);
        }
        // After an error the list holds only the rows read before the failure.
        return result;
    }
}
