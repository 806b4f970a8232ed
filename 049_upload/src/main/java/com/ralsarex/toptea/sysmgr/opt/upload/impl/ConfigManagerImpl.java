/*
 * Reads and writes two upload configuration tables through the JdbcTemplate inherited from
 * JdbcDaoSupport: TD_UL_FM_CONFIG for alarms and TD_UL_PM_CONFIG for performance. Inserts build
 * their column list from the fields that are set. Updates rewrite every column of the row found by
 * the old key, and deletes match on the key, which is KPI_ID, MO_TYPE and ALARM_CODE for alarms
 * and KPI_ID and MO_TYPE for performance. A write that succeeds records an audit entry in the
 * injected BusinessLogger under "kpiId|moType". Queries either list a whole table ordered by
 * KPI_ID or filter by the fields set on a probe object, and the by-key lookups reuse the filtered
 * queries.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * 
 * 类描述: 网管性能、告警配置查询接口实现类
 */
public class ConfigManagerImpl extends JdbcDaoSupport implements
        IConfigManager
{

    /**
     * 业务日志记录器
     */
    private BusinessLogger businessLogger;

    /**
     * The column list must stay in step with AlarmRowMapper, which reads each of these names. The
     * "WHERE 1=1" lets queryFmConfig append any number of " AND col=?" clauses, or none, with no
     * special case for the first one.
     */
    private static final String SQL_FM_QUERY = 
        "SELECT MO_TYPE,KPI_ID,KPI_NAME,ALARM_CODE,CMCC_DESC,EVENTLEVEL,MAX_COUNT,CI_ID,"
        + "CI_NAME,MO_LIST,UPLOAD_RULE,LOCATION,PHONE_NO,REMARK,ENABLED "
        + "FROM TD_UL_FM_CONFIG WHERE 1=1";

    /**
     * The performance counterpart of SQL_FM_QUERY, read back by PerfRowMapper. Its 1=1 condition
     * lets filters be appended directly in the same way.
     */
    private static final String SQL_PM_QUERY = 
        "SELECT MO_TYPE,KPI_ID,KPI_NAME,CYCLE,CMCC_DESC,EXPR,MO_LIST,UPLOAD_RULE,CI_ID,"
        + "CI_NAME,LOCATION,MIN_VALUE,MAX_VALUE,REMARK,SCALE,ENABLED "
        + "FROM TD_UL_PM_CONFIG WHERE 1=1";
    
    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#addFmConfig(com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo)
     */
    public int addFmConfig(AlarmConfigInfo configInfo)
    {
        // Stays 0 when every field is null, because no statement runs then and no audit entry is
        // written.
        int result = 0;
        // Column names and values are added in the same branches, so the i-th name always pairs
        // with the i-th bound value. A null field is left out of the statement entirely, so the
        // database fills that column itself.
        List<String> sqlField = new ArrayList<String>();
        List<Object> parms = new ArrayList<Object>();
        if (configInfo.getMoType() != null)
        {
            sqlField.add("MO_TYPE");
            parms.add(configInfo.getMoType());
        }

        if (configInfo.getKpiId() != null)
        {
            sqlField.add("KPI_ID");
            parms.add(configInfo.getKpiId());
        }

        if (configInfo.getKpiName() != null)
        {
            sqlField.add("KPI_NAME");
            parms.add(configInfo.getKpiName());
        }

        if (configInfo.getAlarmCode() != null)
        {
            sqlField.add("ALARM_CODE");
            parms.add(configInfo.getAlarmCode());
        }

        if (configInfo.getCmccDesc() != null)
        {
            sqlField.add("CMCC_DESC");
            parms.add(configInfo.getCmccDesc());
        }

        if (configInfo.getEventlevel() != null)
        {
            sqlField.add("EVENTLEVEL");
            parms.add(configInfo.getEventlevel());
        }

        if (configInfo.getMaxCount() != null)
        {
            sqlField.add("MAX_COUNT");
            parms.add(configInfo.getMaxCount());
        }

        if (configInfo.getCiId() != null)
        {
            sqlField.add("CI_ID");
            parms.add(configInfo.getCiId());
        }

        if (configInfo.getCiName() != null)
        {
            sqlField.add("CI_NAME");
            parms.add(configInfo.getCiName());
        }

        if (configInfo.getMoList() != null)
        {
            sqlField.add("MO_LIST");
            parms.add(configInfo.getMoList());
        }

        if (configInfo.getUploadRule() != null)
        {
            sqlField.add("UPLOAD_RULE");
            parms.add(configInfo.getUploadRule());
        }

        if (configInfo.getLocation() != null)
        {
            sqlField.add("LOCATION");
            parms.add(configInfo.getLocation());
        }

        if (configInfo.getPhoneNo() != null)
        {
            sqlField.add("PHONE_NO");
            parms.add(configInfo.getPhoneNo());
        }

        if (configInfo.getRemark() != null)
        {
            sqlField.add("REMARK");
            parms.add(configInfo.getRemark());
        }

        if (configInfo.getEnabled() != null)
        {
            sqlField.add("ENABLED");
            parms.add(configInfo.getEnabled());
        }
        // 执行插入的操作
        if (sqlField.size() > 0)
        {
            // Builds the column list and a matching run of placeholders. For example, with only
            // MO_TYPE and KPI_ID set, the loop yields "INSERT INTO TD_UL_FM_CONFIG
            // (MO_TYPE,KPI_ID)VALUES(?,?)" with two bound values.
            StringBuffer insertSql = new StringBuffer(
                    "INSERT INTO TD_UL_FM_CONFIG (");
            StringBuffer values = new StringBuffer();
            for (int i = 0; i < sqlField.size(); i++)
            {
                insertSql.append(sqlField.get(i));
                values.append("?");
                // Commas go only between items, never after the last, so the names and the "?"
                // marks stay equal in count.
                if (i != sqlField.size() - 1)
                {
                    insertSql.append(",");
                    values.append(",");
                }
            }
            insertSql.append(")").append("VALUES(").append(values.toString())
                    .append(")");
            // The list is copied into an array because update takes its bind values as an Object
            // array in placeholder order.
            Object[] objParms = new Object[parms.size()];
            parms.toArray(objParms);
            // logger is the commons-logging Log inherited from Spring's DaoSupport, and it records
            // only the SQL text, not the values.
            logger.debug(insertSql.toString());
            result = getJdbcTemplate().update(insertSql.toString(),
                    objParms);
        }

        // The audit entry is written only when exactly one row was inserted. Its key is
        // "kpiId|moType", and a null part prints as "null" because StringBuffer appends null that
        // way.
        if (result == 1)
        {
            businessLogger.log("upload", new StringBuffer()
                    .append(configInfo.getKpiId()).append('|').append(
                            configInfo.getMoType()).toString(),
                    new StringBuffer().append("添加告警上传配置,").append("KpiId=")
                            .append(configInfo.getKpiId()).append(",MoType=")
                            .append(configInfo.getMoType()).toString());
        }
        return result;
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#addPmConfig(com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo)
     */
    public int addPmConfig(PerfConfigInfo configInfo)
    {
        // Uses the same name-and-value pairing as addFmConfig, but for TD_UL_PM_CONFIG. The alarm
        // fields ALARM_CODE, EVENTLEVEL, MAX_COUNT and PHONE_NO are replaced by CYCLE, EXPR,
        // SCALE, MIN_VALUE and MAX_VALUE.
        int result = 0;
        List<String> sqlField = new ArrayList<String>();
        List<Object> parms = new ArrayList<Object>();
        if (configInfo.getMoType() != null)
        {
            sqlField.add("MO_TYPE");
            parms.add(configInfo.getMoType());
        }

        if (configInfo.getKpiId() != null)
        {
            sqlField.add("KPI_ID");
            parms.add(configInfo.getKpiId());
        }

        if (configInfo.getKpiName() != null)
        {
            sqlField.add("KPI_NAME");
            parms.add(configInfo.getKpiName());
        }
        if (configInfo.getCycle() != null)
        {
            sqlField.add("CYCLE");
            parms.add(configInfo.getCycle());
        }

        if (configInfo.getCmccDesc() != null)
        {
            sqlField.add("CMCC_DESC");
            parms.add(configInfo.getCmccDesc());
        }

        if (configInfo.getExpr() != null)
        {
            sqlField.add("EXPR");
            parms.add(configInfo.getExpr());
        }

        if (configInfo.getScale() != null)
        {
            sqlField.add("SCALE");
            parms.add(configInfo.getScale());
        }
        if (configInfo.getCiId() != null)
        {
            sqlField.add("CI_ID");
            parms.add(configInfo.getCiId());
        }

        if (configInfo.getCiName() != null)
        {
            sqlField.add("CI_NAME");
            parms.add(configInfo.getCiName());
        }

        if (configInfo.getMoList() != null)
        {
            sqlField.add("MO_LIST");
            parms.add(configInfo.getMoList());
        }

        if (configInfo.getUploadRule() != null)
        {
            sqlField.add("UPLOAD_RULE");
            parms.add(configInfo.getUploadRule());
        }

        if (configInfo.getLocation() != null)
        {
            sqlField.add("LOCATION");
            parms.add(configInfo.getLocation());
        }

        if (configInfo.getRemark() != null)
        {
            sqlField.add("REMARK");
            parms.add(configInfo.getRemark());
        }

        if (configInfo.getEnabled() != null)
        {
            sqlField.add("ENABLED");
            parms.add(configInfo.getEnabled());
        }

        if (configInfo.getMinValue() != null)
        {
            sqlField.add("MIN_VALUE");
            parms.add(configInfo.getMinValue());
        }

        if (configInfo.getMaxValue() != null)
        {
            sqlField.add("MAX_VALUE");
            parms.add(configInfo.getMaxValue());
        }
        // 执行插入的操作
        if (sqlField.size() > 0)
        {
            // Columns are listed in the order of the branches above, not the SELECT order, which
            // is harmless because names and values are matched by position.
            StringBuffer insertSql = new StringBuffer(
                    "INSERT INTO TD_UL_PM_CONFIG (");
            StringBuffer values = new StringBuffer();
            for (int i = 0; i < sqlField.size(); i++)
            {
                insertSql.append(sqlField.get(i));
                values.append("?");
                if (i != sqlField.size() - 1)
                {
                    insertSql.append(",");
                    values.append(",");
                }
            }
            insertSql.append(")").append("VALUES(").append(values.toString())
                    .append(")");
            Object[] objParms = new Object[parms.size()];
            parms.toArray(objParms);
            logger.debug(insertSql.toString());
            result = getJdbcTemplate().update(insertSql.toString(),
                    objParms);
        }

        // Logged only after a single-row insert, with the same "kpiId|moType" key as the alarm
        // insert but a performance message.
        if (result == 1)
        {
            businessLogger.log("upload", new StringBuffer()
                    .append(configInfo.getKpiId()).append('|').append(
                            configInfo.getMoType()).toString(),
                    new StringBuffer().append("添加性能上传配置,").append("KpiId=")
                            .append(configInfo.getKpiId()).append(",MoType=")
                            .append(configInfo.getMoType()).toString());
        }
        return result;
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#deleteFmConfigByKey(com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo)
     */
    public int deleteFmConfigByKey(AlarmConfigInfo configInfo)
    {
        int result = 0;
        // The array order must follow the placeholders KPI_ID, MO_TYPE, ALARM_CODE. A null part
        // binds SQL NULL, which never satisfies "=", so nothing matches.
        Object[] parms =
        { configInfo.getKpiId(), configInfo.getMoType(),
                configInfo.getAlarmCode() };
        StringBuffer deleteSql = new StringBuffer(
                "DELETE FROM TD_UL_FM_CONFIG WHERE KPI_ID=? AND MO_TYPE=? AND ALARM_CODE=?");
        // The returned count is the number of rows removed and is passed straight back to the
        // caller.
        result = getJdbcTemplate().update(deleteSql.toString(), parms);
        // Logged only when at least one row was removed, so deleting a key that is not present
        // returns 0 and leaves no audit entry.
        if (result > 0)
        {
            businessLogger.log("upload", new StringBuffer()
                    .append(configInfo.getKpiId()).append('|').append(
                            configInfo.getMoType()).toString(),
                    new StringBuffer().append("删除告警上传配置,").append("KpiId=")
                            .append(configInfo.getKpiId()).append(",MoType=")
                            .append(configInfo.getMoType()).append(
                                    ",AlarmCode=").append(
                                    configInfo.getAlarmCode()).toString());
        }

        return result;
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#deletePmConfigByKey(com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo)
     */
    public int deletePmConfigByKey(PerfConfigInfo configInfo)
    {
        int result = 0;
        // Performance rows are matched on KPI_ID and MO_TYPE only, and the array must keep that
        // placeholder order.
        Object[] parms =
        { configInfo.getKpiId(), configInfo.getMoType() };
        StringBuffer deleteSql = new StringBuffer(
                "DELETE FROM TD_UL_PM_CONFIG WHERE KPI_ID=? AND MO_TYPE=?");
        result = getJdbcTemplate().update(deleteSql.toString(), parms);
        if (result > 0)
        {
            businessLogger.log("upload", new StringBuffer()
                    .append(configInfo.getKpiId()).append('|').append(
                            configInfo.getMoType()).toString(),
                    new StringBuffer().append("删除性能上传配置,").append("KpiId=")
                            .append(configInfo.getKpiId()).append(",MoType=")
                            .append(configInfo.getMoType()).toString());
        }
        return result;
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#modifyFmConfig(com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo,
     *      com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo)
     */
    public int modifyFmConfig(final AlarmConfigInfo configInfo,
            AlarmConfigInfo oldConfigInfo)
    {
        int result = 0;
        // The old key is read into final locals so the anonymous PreparedStatementSetter below can
        // capture it. It locates the existing row, while configInfo supplies the values written
        // over it, which may include a new key.
        final String oldMoType = oldConfigInfo.getMoType();
        final String oldKpiId = oldConfigInfo.getKpiId();
        final String oldAlarmCode = oldConfigInfo.getAlarmCode();

        // The statement has fifteen SET placeholders followed by three WHERE placeholders. In
        // setValues, indices 1 to 15 must follow this SET order, and 16 to 18 must follow the
        // WHERE order MO_TYPE, KPI_ID, ALARM_CODE, which differs from the order
        // deleteFmConfigByKey uses.
        StringBuffer modifySql = new StringBuffer(
                "UPDATE TD_UL_FM_CONFIG SET KPI_ID=?,MO_TYPE=?,KPI_NAME=?,ALARM_CODE=?,CMCC_DESC=?,EVENTLEVEL=?")
                .append(
                        ",MAX_COUNT=?,CI_ID=?,CI_NAME=?,MO_LIST=?,UPLOAD_RULE=?,LOCATION=?,PHONE_NO=?,REMARK=?")
                .append(",ENABLED=? WHERE MO_TYPE=? AND KPI_ID=? AND ALARM_CODE=?");

        // Every column is rewritten, not just the ones that changed, so configInfo has to carry
        // the full row. Only the return count, the number of rows updated, tells the caller
        // whether the old key was found.
        result = getJdbcTemplate()
                .update(
                        modifySql.toString(),
                        new PreparedStatementSetter()
                        {

                            public void setValues(PreparedStatement pStmt)
                                    throws SQLException
                            {
                                pStmt.setString(1, configInfo.getKpiId());
                                pStmt.setString(2, configInfo.getMoType());
                                pStmt.setString(3, configInfo.getKpiName());
                                pStmt.setString(4, configInfo.getAlarmCode());
                                // Optional fields that are absent are bound with setNull and a SQL
                                // type rather than a value.
                                if (configInfo.getCmccDesc() != null)
                                {
                                    pStmt.setString(5, configInfo.getCmccDesc());
                                } else
                                {
                                    pStmt.setNull(5, java.sql.Types.VARCHAR);
                                }
                                pStmt.setBigDecimal(6, configInfo
                                        .getEventlevel());
                                if (configInfo.getMaxCount() != null)
                                {
                                    pStmt.setBigDecimal(7, configInfo
                                            .getMaxCount());
                                } else
                                {
                                    // MAX_COUNT is numeric, so its null is typed INTEGER, while
                                    // the text columns use VARCHAR.
                                    pStmt.setNull(7, java.sql.Types.INTEGER);
                                }
                                if (configInfo.getCiId() != null)
                                {
                                    pStmt.setString(8, configInfo.getCiId());
                                } else
                                {
                                    pStmt.setNull(8, java.sql.Types.VARCHAR);
                                }
                                if (configInfo.getCiName() != null)
                                {
                                    pStmt.setString(9, configInfo.getCiName());
                                } else
                                {
                                    pStmt.setNull(9, java.sql.Types.VARCHAR);
                                }

                                if (configInfo.getMoList() != null)
                                {
                                    pStmt.setString(10, configInfo.getMoList());
                                } else
                                {
                                    pStmt.setNull(10, java.sql.Types.VARCHAR);
                                }
                                pStmt.setBigDecimal(11, configInfo
                                        .getUploadRule());
                                if (configInfo.getLocation() != null)
                                {
                                    pStmt
                                            .setString(12, configInfo
                                                    .getLocation());
                                } else
                                {
                                    pStmt
                                            .setNull(12,
                                                    java.sql.Types.VARCHAR);
                                }

                                if (configInfo.getPhoneNo() != null)
                                {
                                    pStmt
                                            .setString(13, configInfo
                                                    .getPhoneNo());
                                } else
                                {
                                    pStmt
                                            .setNull(13,
                                                    java.sql.Types.VARCHAR);
                                }

                                if (configInfo.getRemark() != null)
                                {
                                    pStmt
                                            .setString(14, configInfo
                                                    .getRemark());
                                } else
                                {
                                    pStmt
                                            .setNull(14,
                                                    java.sql.Types.VARCHAR);
                                }
                                pStmt.setBigDecimal(15, configInfo.getEnabled());
                                // The WHERE values come from the old key captured above, not from
                                // configInfo. This way, a change to KPI_ID, MO_TYPE or ALARM_CODE
                                // updates the existing row instead of searching for the new key.
                                pStmt.setString(16, oldMoType);
                                pStmt.setString(17, oldKpiId);
                                pStmt.setString(18, oldAlarmCode);
                            }
                        });
        // The audit entry records the new key and alarm code, not the old ones.
        if (result > 0)
        {
            businessLogger.log("upload", new StringBuffer()
                    .append(configInfo.getKpiId()).append('|').append(
                            configInfo.getMoType()).toString(),
                    new StringBuffer().append("修改告警上传配置,").append("KpiId=")
                            .append(configInfo.getKpiId()).append(",MoType=")
                            .append(configInfo.getMoType()).append(
                                    ",AlarmCode=").append(
                                    configInfo.getAlarmCode()).toString());
        }
        return result;
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#modifyPmConfig(com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo,
     *      com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo)
     */
    public int modifyPmConfig(final PerfConfigInfo configInfo,
            PerfConfigInfo oldConfigInfo)
    {
        int result = 0;
        // Only MO_TYPE and KPI_ID form the performance key, so only those two are captured for the
        // setter.
        final String oldMoType = oldConfigInfo.getMoType();
        final String oldKpiId = oldConfigInfo.getKpiId();
        // The statement has sixteen SET placeholders, then two WHERE placeholders. The SET order
        // here differs from SQL_PM_QUERY (MO_LIST before CI_ID, SCALE near the end), so the
        // setValues indices follow this string, not the SELECT.
        StringBuffer modifySql = new StringBuffer(
                "UPDATE TD_UL_PM_CONFIG SET KPI_ID=?,MO_TYPE=?,KPI_NAME=?,CYCLE=?,CMCC_DESC=?,EXPR=?")
                .append(
                        ",MO_LIST=?,UPLOAD_RULE=?,CI_ID=?,CI_NAME=?,LOCATION=?,MIN_VALUE=?,MAX_VALUE=?")
                .append(",REMARK=?,SCALE=?,ENABLED=? WHERE MO_TYPE=? AND KPI_ID=?");

        result = getJdbcTemplate()
                .update(
                        modifySql.toString(),
                        new PreparedStatementSetter()
                        {

                            public void setValues(PreparedStatement pStmt)
                                    throws SQLException
                            {
                                pStmt.setString(1, configInfo.getKpiId());
                                pStmt.setString(2, configInfo.getMoType());
                                pStmt.setString(3, configInfo.getKpiName());
                                pStmt.setBigDecimal(4, configInfo.getCycle());
                                // CMCC_DESC, EXPR, MO_LIST, CI_NAME and REMARK get a VARCHAR-typed
                                // null when absent.
                                if (configInfo.getCmccDesc() != null)
                                {
                                    pStmt.setString(5, configInfo.getCmccDesc());
                                } else
                                {
                                    pStmt.setNull(5, java.sql.Types.VARCHAR);
                                }

                                if (configInfo.getExpr() != null)
                                {
                                    pStmt.setString(6, configInfo.getExpr());
                                } else
                                {
                                    pStmt.setNull(6, java.sql.Types.VARCHAR);
                                }

                                if (configInfo.getMoList() != null)
                                {
                                    pStmt.setString(7, configInfo.getMoList());
                                } else
                                {
                                    pStmt.setNull(7, java.sql.Types.VARCHAR);
                                }

                                pStmt.setBigDecimal(8, configInfo
                                        .getUploadRule());
                                pStmt.setString(9, configInfo.getCiId());
                                if (configInfo.getCiName() != null)
                                {
                                    pStmt.setString(10, configInfo.getCiName());
                                } else
                                {
                                    pStmt.setNull(10, java.sql.Types.VARCHAR);
                                }
                                pStmt.setString(11, configInfo.getLocation());

                                // MIN_VALUE and MAX_VALUE are bound as BigDecimal when present and
                                // as an INTEGER-typed null otherwise, matching how MAX_COUNT is
                                // handled for alarms.
                                if (configInfo.getMinValue() != null)
                                {
                                    pStmt.setBigDecimal(12, configInfo
                                            .getMinValue());
                                } else
                                {
                                    pStmt.setNull(12, java.sql.Types.INTEGER);
                                }

                                if (configInfo.getMaxValue() != null)
                                {
                                    pStmt.setBigDecimal(13, configInfo
                                            .getMaxValue());
                                } else
                                {
                                    pStmt.setNull(13, java.sql.Types.INTEGER);
                                }

                                if (configInfo.getRemark() != null)
                                {
                                    pStmt
                                            .setString(14, configInfo
                                                    .getRemark());
                                } else
                                {
                                    pStmt
                                            .setNull(14,
                                                    java.sql.Types.VARCHAR);
                                }
                                pStmt.setBigDecimal(15, configInfo.getScale());
                                pStmt.setBigDecimal(16, configInfo.getEnabled());
                                // Indices 17 and 18 must follow the WHERE order, MO_TYPE then
                                // KPI_ID, and take the old key, not the new one.
                                pStmt.setString(17, oldMoType);
                                pStmt.setString(18, oldKpiId);
                            }
                        });
        // The audit entry carries the new KPI_ID and MO_TYPE and is written only when a row was
        // updated.
        if (result > 0)
        {
            businessLogger.log("upload", new StringBuffer()
                    .append(configInfo.getKpiId()).append('|').append(
                            configInfo.getMoType()).toString(),
                    new StringBuffer().append("修改性能上传配置,").append("KpiId=")
                            .append(configInfo.getKpiId()).append(",MoType=")
                            .append(configInfo.getMoType()).toString());
        }
        return result;
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#queryFmConfig()
     */
    public List queryFmConfig()
    {
        // Returns every alarm row sorted by KPI_ID, each mapped by AlarmRowMapper. An empty table
        // gives an empty list.
        StringBuffer querySql = new StringBuffer(SQL_FM_QUERY);
        querySql.append(" ORDER BY KPI_ID");

        return getJdbcTemplate().query(querySql.toString(),
                new AlarmRowMapper());
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#queryFmConfig(com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo)
     */
    public List queryFmConfig(AlarmConfigInfo configInfo)
    {
        StringBuffer querySql = new StringBuffer(SQL_FM_QUERY);
        // Each entry maps a clause's text to its value, so a clause and its parameter are always
        // added together. Text fields are skipped when null or empty, numeric ones only when null,
        // and a probe with nothing set returns the whole table.
        Map<String, Object> conditions = new HashMap<String, Object>(10);
        if (StringUtils.isNotEmpty(configInfo.getMoType()))
        {
            conditions.put(" AND MO_TYPE=?", configInfo.getMoType());
        }

        if (StringUtils.isNotEmpty(configInfo.getKpiId()))
        {
            conditions.put(" AND KPI_ID=?", configInfo.getKpiId());
        }

        if (StringUtils.isNotEmpty(configInfo.getCiId()))
        {
            conditions.put(" AND CI_ID=?", configInfo.getCiId());
        }

        if (StringUtils.isNotEmpty(configInfo.getAlarmCode()))
        {
            conditions.put(" AND ALARM_CODE=?", configInfo.getAlarmCode());
        }

        if (configInfo.getEventlevel() != null)
        {
            conditions.put(" AND EVENTLEVEL=?", configInfo.getEventlevel());
        }

        if (configInfo.getUploadRule() != null)
        {
            conditions.put(" AND UPLOAD_RULE=?", configInfo.getUploadRule());
        }

        if (configInfo.getEnabled() != null)
        {
            conditions.put(" AND ENABLED=?", configInfo.getEnabled());
        }

        Object[] parms = new Object[conditions.size()];
        int i = 0;
        // HashMap iteration order is unspecified, so the AND clauses may come out in any order.
        // Each value still lands in the slot of its own placeholder because both come from the
        // same pass. For example, with MO_TYPE and KPI_ID set, the loop appends two clauses and
        // fills a two-element array in the same order.
        for (String sql : conditions.keySet())
        {
            querySql.append(sql);
            parms[i++] = conditions.get(sql);
        }
        // Unlike the no-argument query, this one adds no ORDER BY, so the row order is left to the
        // database.
        return getJdbcTemplate().query(querySql.toString(),
                parms,
                new AlarmRowMapper());
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#queryFmConfigByKey(com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo)
     */
    public AlarmConfigInfo queryFmConfigByKey(AlarmConfigInfo configInfo)
    {
        AlarmConfigInfo result = null;
        // A fresh probe carrying only the three key fields stops any other fields set on the
        // argument from narrowing the search.
        AlarmConfigInfo keyInfo = new AlarmConfigInfo();
        keyInfo.setKpiId(configInfo.getKpiId());
        keyInfo.setMoType(configInfo.getMoType());
        keyInfo.setAlarmCode(configInfo.getAlarmCode());

        List infoList = queryFmConfig(keyInfo);
        // Returns the first matching row, or null when there is none. A null or empty key part
        // adds no condition, so the filter can be wider than a single key, and the first row of
        // that wider result is returned.
        if (infoList != null && infoList.size() > 0)
        {
            result = (AlarmConfigInfo) infoList.get(0);
        }

        return result;
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#queryPmConfig()
     */
    public List queryPmConfig()
    {
        // Returns every performance row sorted by KPI_ID, each mapped by PerfRowMapper.
        StringBuffer querySql = new StringBuffer(SQL_PM_QUERY);
        querySql.append(" ORDER BY KPI_ID");

        return getJdbcTemplate().query(querySql.toString(),
                new PerfRowMapper());
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#queryPmConfig(com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo)
     */
    public List queryPmConfig(PerfConfigInfo configInfo)
    {
        StringBuffer querySql = new StringBuffer(SQL_PM_QUERY);
        // Builds the filter the same way as the alarm version, here over MO_TYPE, KPI_ID, CI_ID,
        // UPLOAD_RULE, CYCLE and ENABLED. Text fields are skipped when null or empty, numeric ones
        // only when null.
        Map<String, Object> conditions = new HashMap<String, Object>(10);
        if (StringUtils.isNotEmpty(configInfo.getMoType()))
        {
            conditions.put(" AND MO_TYPE=?", configInfo.getMoType());
        }

        if (StringUtils.isNotEmpty(configInfo.getKpiId()))
        {
            conditions.put(" AND KPI_ID=?", configInfo.getKpiId());
        }

        if (StringUtils.isNotEmpty(configInfo.getCiId()))
        {
            conditions.put(" AND CI_ID=?", configInfo.getCiId());
        }

        if (configInfo.getUploadRule() != null)
        {
            conditions.put(" AND UPLOAD_RULE=?", configInfo.getUploadRule());
        }

        if (configInfo.getCycle() != null)
        {
            conditions.put(" AND CYCLE=?", configInfo.getCycle());
        }

        if (configInfo.getEnabled() != null)
        {
            conditions.put(" AND ENABLED=?", configInfo.getEnabled());
        }

        Object[] parms = new Object[conditions.size()];
        int i = 0;
        // Clause text and value are taken together in one pass, so the unspecified HashMap order
        // never mismatches them.
        for (String sql : conditions.keySet())
        {
            querySql.append(sql);
            parms[i++] = conditions.get(sql);
        }

        // No ORDER BY is added here, so the row order is whatever the database returns.
        return getJdbcTemplate().query(querySql.toString(),
                parms,
                new PerfRowMapper());
    }

    /**
     * @see com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager#queryPmConfigByKey(com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo)
     */
    public PerfConfigInfo queryPmConfigByKey(PerfConfigInfo configInfo)
    {
        PerfConfigInfo result = null;
        // The probe carries only KPI_ID and MO_TYPE, so no other field of the argument affects the
        // lookup.
        PerfConfigInfo keyInfo = new PerfConfigInfo();
        keyInfo.setKpiId(configInfo.getKpiId());
        keyInfo.setMoType(configInfo.getMoType());

        List infoList = queryPmConfig(keyInfo);
        // Returns the first row found, or null when the key has no match.
        if (infoList != null && infoList.size() > 0)
        {
            result = (PerfConfigInfo) infoList.get(0);
        }

        return result;
    }

    /**
     * businessLogger must be set before any write succeeds, because each successful add, modify or
     * delete calls it without a null check.
     */
    public void setBusinessLogger(BusinessLogger businessLogger)
    {
        this.businessLogger = businessLogger;
    }

}
