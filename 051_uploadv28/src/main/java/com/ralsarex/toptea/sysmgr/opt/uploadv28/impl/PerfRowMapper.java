/*
 * Maps one result row to a PerfConfigInfo for Spring's RowMapper, reading sixteen columns by
 * label, including the expr text, the min/max bounds and scale.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.impl;

import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.PerfConfigInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class PerfRowMapper implements RowMapper {

	/**
	 * The row index i plays no part, and a fresh entity is built per row. A missing column label
	 * raises SQLException to whoever invoked the mapper, and numeric SQL NULLs become null
	 * BigDecimals.
	 */
	public Object mapRow(final ResultSet rs, final int i) throws SQLException {
		PerfConfigInfo entity = new PerfConfigInfo();
		entity.setMoType(rs.getString("mo_type"));
		entity.setKpiId(rs.getString("kpi_id"));
		entity.setKpiName(rs.getString("kpi_name"));
		entity.setCycle(rs.getBigDecimal("cycle"));
		entity.setCmccDesc(rs.getString("cmcc_desc"));
		entity.setExpr(rs.getString("expr"));
		entity.setMoList(rs.getString("mo_list"));
		entity.setUploadRule(rs.getBigDecimal("upload_rule"));
		entity.setCiId(rs.getString("ci_id"));
		entity.setCiName(rs.getString("ci_name"));
		entity.setLocation(rs.getString("location"));
		entity.setMinValue(rs.getBigDecimal("min_value"));
		entity.setMaxValue(rs.getBigDecimal("max_value"));
		entity.setRemark(rs.getString("remark"));
		entity.setScale(rs.getBigDecimal("scale"));
		entity.setEnabled(rs.getBigDecimal("enabled"));
		return entity;
	}
}
