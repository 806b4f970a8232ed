/*
 * Turns one row of the alarm upload configuration query into an AlarmConfigInfo by copying each
 * column into the matching field, and ConfigManagerImpl hands a new instance to JdbcTemplate.query
 * for each alarm query.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.impl;

import com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 
 * 类描述：告警配置RowMap实现
 */
class AlarmRowMapper implements RowMapper
{

    /**
     * Columns are read by label, so the SELECT must return all fifteen of these names or the read
     * fails. Text columns come back as String and numeric ones as BigDecimal, and rowNum is
     * ignored.
     */
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException
    {
        AlarmConfigInfo alarmConfig = new AlarmConfigInfo();
        alarmConfig.setMoType(rs.getString("mo_type"));
        alarmConfig.setKpiId(rs.getString("kpi_id"));
        alarmConfig.setKpiName(rs.getString("kpi_name"));
        alarmConfig.setAlarmCode(rs.getString("alarm_code"));
        alarmConfig.setCmccDesc(rs.getString("cmcc_desc"));
        alarmConfig.setEventlevel(rs.getBigDecimal("eventlevel"));
        alarmConfig.setMaxCount(rs.getBigDecimal("max_count"));
        alarmConfig.setCiId(rs.getString("ci_id"));
        alarmConfig.setCiName(rs.getString("ci_name"));
        alarmConfig.setMoList(rs.getString("mo_list"));
        alarmConfig.setUploadRule(rs.getBigDecimal("upload_rule"));
        alarmConfig.setLocation(rs.getString("location"));
        alarmConfig.setPhoneNo(rs.getString("phone_no"));
        alarmConfig.setRemark(rs.getString("remark"));
        alarmConfig.setEnabled(rs.getBigDecimal("enabled"));
        return alarmConfig;
    }
}
