/*
 * Reads reference data from an OVSD database over plain JDBC and maps incident-system names to
 * two-digit codes. Each query method opens its own connection through getConnection and fills a
 * HashMap row by row. It closes the result set, statement and connection in finally. On any
 * exception it logs the error and returns whatever was collected so far, which may be an empty
 * map. getSysCode uses only the static table and needs no database.
 */
package com.ralsarex.toptea.sysmgr.opt.upload;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 工单系统OVSD基础数据查询
 * 
 * 
 */
public class OvsdUtil {
    private static Log logger = LogFactory.getLog(OvsdUtil.class);
    /**
     * Lookup from "category index|system name" to code, filled once in the static block and read
     * only by getSysCode. The index prefix keeps entries with the same name in categories 1 and 2
     * apart, such as "其他".
     */
    private static Map sysnameMap = new HashMap();

    static {
        sysnameMap.put("1|BOSS系统", "01");
        sysnameMap.put("1|容灾系统", "02");
        sysnameMap.put("1|经营分析系统", "03");
        sysnameMap.put("1|运营管理系统", "04");
        sysnameMap.put("1|其他", "99");
        sysnameMap.put("2|营销管理", "01");
        sysnameMap.put("2|渠道管理", "02");
        sysnameMap.put("2|客户服务", "03");
        sysnameMap.put("2|产品管理", "04");
        sysnameMap.put("2|客户管理", "05");
        sysnameMap.put("2|订单管理", "06");
        sysnameMap.put("2|服务开通", "07");
        sysnameMap.put("2|资源管理", "08");
        sysnameMap.put("2|综合采集", "09");
        sysnameMap.put("2|融合计费", "10");
        sysnameMap.put("2|综合帐务", "11");
        sysnameMap.put("2|综合结算", "12");
        sysnameMap.put("2|合作伙伴管理", "13");
        sysnameMap.put("2|系统管理", "14");
        sysnameMap.put("2|统计报表", "15");
        sysnameMap.put("2|一级BOSS", "16");
        sysnameMap.put("2|客服管理", "17");
        sysnameMap.put("2|其他", "99");
        // Entry without a prefix, which getSysCode returns when the key it builds is absent.
        sysnameMap.put("其他", "99");

    }

    /**
     * 获取OVSD连接
     * 
     * @param driver
     *            驱动
     * @param url
     *            连接URL
     * @param user
     *            用户
     * @param password
     *            密码
     * @return 数据连接
     * @throws SQLException
     *             sql异常
     * @throws ClassNotFoundException
     *             类找不到异常
     */
    @SuppressWarnings("unchecked")
    public static Connection getConnection(String driver, String url,
            String user, String password) throws SQLException,
            ClassNotFoundException {
        // Loading the driver class by name lets it register with DriverManager before the
        // connection is requested. An unknown class name raises ClassNotFoundException to the
        // caller.
        Class.forName(driver);
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * 查询OVSD中CI信息
     * 
     * @param driver
     *            驱动
     * @param url
     *            连接URL
     * @param user
     *            用户
     * @param password
     *            密码
     * @return Map CI信息
     */
    @SuppressWarnings("unchecked")
    public static Map queryCIInfo(String driver, String url, String user,
            String password) {
        Connection conn = null;
        Statement s = null;
        ResultSet rs = null;
        // Result is keyed by SEARCHCODE. Each value is a map of the other six columns, with SQL
        // nulls replaced by empty strings so callers can read them without null checks.
        Map ci = new HashMap(100);
        String sql;
        try {
            conn = getConnection(driver, url, user, password);
            s = conn.createStatement();
            sql = "SELECT SEARCHCODE,NAME,MANUFACTURE,MODELCODE,SYSNAME,VERSION,PATCHVER FROM ITSM_CONFIGURATION_VIEW WHERE DELSTATUS != '已删除'";
            rs = s.executeQuery(sql);
            while (rs.next()) {
                Map temp = new HashMap(10);
                temp.put("NAME", rs.getString(2) != null ? rs.getString(2) : "");
                temp.put("MANUFACTURE", rs.getString(3) != null ? rs
                        .getString(3) : "");
                temp.put("MODELCODE", rs.getString(4) != null ? rs
                        .getString(4) : "");
                temp.put("SYSNAME", rs.getString(5) != null ? rs.getString(5)
                        : "");
                temp.put("VERSION", rs.getString(6) != null ? rs.getString(6)
                        : "");
                temp.put("PATCHVER", rs.getString(7) != null ? rs.getString(7)
                        : "");
                // A repeated SEARCHCODE overwrites the earlier row's map, so the last row returned
                // wins.
                ci.put(rs.getString(1), temp);
            }
        } catch (SQLException e) {
            logger.error("OVSD:取CI信息失败", e);
        } catch (Exception e) {
            logger.error("OVSD:取CI信息失败", e);
        } finally {
            // Runs on success and on failure, so the connection is released even when the query
            // throws. The caller still gets the partly filled map.
            BeanUtil.closeResource(rs, s, conn);
        }
        return ci;
    }

    /**
     * 查询OVSD中所属系统
     * 
     * @param driver
     *            驱动
     * @param url
     *            连接URL
     * @param user
     *            用户
     * @param password
     *            密码
     * @return Map 所属系统
     */
    @SuppressWarnings("unchecked")
    public static Map querySysname(String driver, String url, String user,
            String password) {
        Connection conn = null;
        Statement s = null;
        ResultSet rs = null;
        Map sysname = new HashMap(100);
        String sql;
        try {
            conn = getConnection(driver, url, user, password);
            s = conn.createStatement();
            // Selects the enabled codes of the Incident Category entity, taking the text rows with
            // rct_lng_oid 2052. Each row gives the code's oid, its display name and its parent
            // oid.
            sql = " SELECT T1.rcd_oid AS oid, T2.rct_name AS oname, T1.rcd_rcd_oid AS p_oid "
                    + " FROM rep_codes_text T2,rep_codes T1"
                    + " WHERE (t1.rcd_codedisabled = 0) and (T2.rct_lng_oid = 2052) AND (T2.rct_rcd_oid = T1.rcd_oid)"
                    + " AND (T1.rcd_subtype = (select ent_oid from ifc_entities t where ent_name='Incident Category'))";
            rs = s.executeQuery(sql);
            while (rs.next()) {
                // The value is a two-element array: index 0 holds the name and index 1 the parent
                // oid, both as strings read from the row. The map is keyed by the code's oid.
                String[] sysname_temp = { rs.getString(2), rs.getString(3) };
                sysname.put(rs.getString(1), sysname_temp);
            }
        } catch (SQLException e) {
            logger.error("OVSD:取所属系统失败", e);
        } catch (Exception e) {
            logger.error("OVSD:取所属系统失败", e);
        } finally {
            BeanUtil.closeResource(rs, s, conn);
        }
        return sysname;
    }

    /**
     * 根据所属系统获取所属系统编号
     * 
     * @param name
     *            名称
     * @param index
     *            索引
     * @return String 所属系统编号
     */
    public static String getSysCode(String name, int index) {
        // Example: name "BOSS系统" with index 1 builds "1|BOSS系统" and returns "01". The same name
        // with index 2 has no entry and falls back to "99".
        String key = String.valueOf(index) + "|" + name;
        if (null != sysnameMap.get(key)) {
            return (String) sysnameMap.get(key);
        } else {
            return (String) sysnameMap.get("其他");
        }
    }

}
