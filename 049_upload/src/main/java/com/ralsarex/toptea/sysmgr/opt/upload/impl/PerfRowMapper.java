/*
 * Turns one row of a performance configuration query into a PerfConfigInfo by reading each column
 * by name, so the query using it must select every column named here; the row number is not used.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.impl;

import com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 性能查询转换
 */
class PerfRowMapper implements RowMapper {

	/**
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

		// A new object is built per row; numeric columns are read as BigDecimal, so SQL NULL stays
		// null rather than becoming zero.
		PerfConfigInfo perf = new PerfConfigInfo();
		perf.setMoType(rs.getString("mo_type"));
		perf.setKpiId(rs.getString("kpi_id"));
		perf.setKpiName(rs.getString("kpi_name"));
		perf.setCycle(rs.getBigDecimal("cycle"));
		perf.setCmccDesc(rs.getString("cmcc_desc"));
		perf.setExpr(rs.getString("expr"));
		perf.setMoList(rs.getString("mo_list"));
		perf.setUploadRule(rs.getBigDecimal("upload_rule"));
		perf.setCiId(rs.getString("ci_id"));
		perf.setCiName(rs.getString("ci_name"));
		perf.setLocation(rs.getString("location"));
		perf.setMinValue(rs.getBigDecimal("min_value"));
		perf.setMaxValue(rs.getBigDecimal("max_value"));
		perf.setRemark(rs.getString("remark"));
		perf.setScale(rs.getBigDecimal("scale"));
		perf.setEnabled(rs.getBigDecimal("enabled"));
		return perf;
	}

}
