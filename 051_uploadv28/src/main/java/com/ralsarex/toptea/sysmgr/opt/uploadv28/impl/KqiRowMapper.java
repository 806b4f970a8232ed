/*
 * Maps one result row to a KqiConfigInfo through Spring's RowMapper contract, reading all twelve
 * columns by label.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.impl;

import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.KqiConfigInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class KqiRowMapper implements RowMapper {

	/**
	 * The row index is ignored. Cycle, enabled, the min/max bounds and scale arrive as BigDecimal,
	 * which is null when the column is SQL NULL.
	 */
	public Object mapRow(final ResultSet rs, final int i) throws SQLException {
		KqiConfigInfo entity = new KqiConfigInfo();
		entity.setMoID(rs.getString("MO_ID"));
		entity.setKqiID(rs.getString("KQI_ID"));
		entity.setKqiNAME(rs.getString("KQI_NAME"));
		entity.setCmccDESC(rs.getString("CMCC_DESC"));
		entity.setCycle(rs.getBigDecimal("CYCLE"));
		entity.setCiID(rs.getString("ci_id"));
		entity.setCiNAME(rs.getString("ci_name"));
		entity.setRemark(rs.getString("remark"));
		entity.setEnabled(rs.getBigDecimal("enabled"));
		entity.setMinValue(rs.getBigDecimal("min_value"));
		entity.setMaxValue(rs.getBigDecimal("max_value"));
		entity.setScale(rs.getBigDecimal("scale"));
		return entity;
	}
}
