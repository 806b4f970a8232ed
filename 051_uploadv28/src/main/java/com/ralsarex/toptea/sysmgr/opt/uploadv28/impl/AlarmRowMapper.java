/*
 * Turns one JDBC result row into an AlarmConfigInfo for Spring's RowMapper callback. It reads
 * every column by label, so the query feeding it must select all fifteen of these columns under
 * these names, or the getters throw SQLException.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.impl;

import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.AlarmConfigInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class AlarmRowMapper implements RowMapper {

	/**
	 * The row index i plays no part, and each call builds a fresh entity. SQL NULL in a numeric
	 * column comes back as a null BigDecimal, not as zero.
	 */
	public Object mapRow(final ResultSet rs, final int i) throws SQLException {
		AlarmConfigInfo entity = new AlarmConfigInfo();
		entity.setMoType(rs.getString("mo_type"));
		entity.setKpiId(rs.getString("kpi_id"));
		entity.setKpiName(rs.getString("kpi_name"));
		entity.setAlarmCode(rs.getString("alarm_code"));
		entity.setCmccDesc(rs.getString("cmcc_desc"));
		entity.setEventlevel(rs.getBigDecimal("eventlevel"));
		entity.setMaxCount(rs.getBigDecimal("max_count"));
		entity.setCiId(rs.getString("ci_id"));
		entity.setCiName(rs.getString("ci_name"));
		entity.setMoList(rs.getString("mo_list"));
		entity.setUploadRule(rs.getBigDecimal("upload_rule"));
		entity.setLocation(rs.getString("location"));
		entity.setPhoneNo(rs.getString("phone_no"));
		entity.setRemark(rs.getString("remark"));
		entity.setEnabled(rs.getBigDecimal("enabled"));
		return entity;
	}
}
