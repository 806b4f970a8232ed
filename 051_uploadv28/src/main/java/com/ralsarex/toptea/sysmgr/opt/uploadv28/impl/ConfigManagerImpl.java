/*
 * Stores and reads upload conversion settings for three kinds of records through Spring's
 * JdbcTemplate: alarm (FM), performance (PM) and KQI (QM), each in its own table. Add methods
 * build an INSERT from only the fields that are set. Modify methods overwrite every column of rows
 * matched by an old key taken from a second object, and delete methods remove rows by key. Query
 * methods read a whole table, or filter it with optional equality conditions; key lookups reuse
 * those filtered queries and return the first row. Each write whose update count shows a change is
 * then recorded through the injected business logger, so that logger must be set before writes.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.IConfigManager;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.KqiConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.PerfConfigInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * 告警、性能产品协议转换配置相关操作实现类
 */
public class ConfigManagerImpl extends JdbcDaoSupport implements
		IConfigManager {

	/**
	 * Audit sink for writes that change rows. It is only set through setBusinessLogger, and every
	 * write method uses it once its update count shows a change, so it must be injected before any
	 * write succeeds.
	 */
	private BusinessLogger businessLogger;
	
	/**
	 * Base select for alarm rows. The trailing WHERE 1=1 lets the filtered query append any number
	 * of " AND col=?" clauses, or none, without tracking which condition comes first; the
	 * no-argument query appends ORDER BY instead.
	 */
	private static final String SQL_FM_QUERY = "SELECT MO_TYPE,KPI_ID,KPI_NAME," +
	"ALARM_CODE,CMCC_DESC,EVENTLEVEL,MAX_COUNT," +
	"CI_ID,CI_NAME,MO_LIST," +
	"UPLOAD_RULE,LOCATION," +
	"PHONE_NO,REMARK," +
	"ENABLED FROM TD_UL_FM_CONFIG_uploadv28 WHERE 1=1";

	/**
	 * Base select for performance rows, used the same way: complete on its own, or extended with "
	 * AND ..." clauses after the always-true WHERE.
	 */
	private static final String SQL_PM_QUERY = "SELECT MO_TYPE,KPI_ID,KPI_NAME," +
	"CYCLE,CMCC_DESC,EXPR,MO_LIST," +
	"UPLOAD_RULE,CI_ID,CI_NAME,LOCATION," +
	"MIN_VALUE,MAX_VALUE,REMARK,SCALE,ENABLED FROM TD_UL_PM_CONFIG_uploadv28 WHERE 1=1";

	/**
	 * Base select for KQI rows; the leading space before FROM keeps it from running into SCALE
	 * when the parts are joined.
	 */
	private static final String SQL_QM_QUERY = "SELECT MO_ID,KQI_ID,KQI_NAME," +
	"CYCLE,CMCC_DESC," +
	"CI_ID,CI_NAME," +
	"REMARK,ENABLED,MIN_VALUE,MAX_VALUE,SCALE" +
	" FROM TD_UL_QM_CONFIG_uploadv28 WHERE 1=1";


	/**
	 * 根据NMS KpiID添加
	 * 
	 * @param configInfo
	 *            AlarmConfigInfo
	 * @return 0/1 失败/成功
	 */
	public int addFmConfig(AlarmConfigInfo configInfo) {
		// Stays 0 when no field is set, because then no statement runs and the method reports
		// failure without touching the database.
		int returnValue = 0;
		// The two lists grow in step, so the n-th column name always pairs with the n-th value;
		// each check below adds to both or to neither.
		List<String> columns = new ArrayList<String>(); // 存放数据库基表字段
		List<Object> values = new ArrayList<Object>(); // 存放对应字段的值

		// Only non-null fields become columns, so a column left out keeps whatever the table
		// assigns on insert rather than being written as an explicit NULL.
		if (configInfo.getMoType() != null) {
			columns.add("MO_TYPE");
			values.add(configInfo.getMoType());
		}
		if (configInfo.getKpiId() != null) {
			columns.add("KPI_ID");
			values.add(configInfo.getKpiId());
		}
		if (configInfo.getKpiName() != null) {
			columns.add("KPI_NAME");
			values.add(configInfo.getKpiName());
		}
		if (configInfo.getAlarmCode() != null) {
			columns.add("ALARM_CODE");
			values.add(configInfo.getAlarmCode());
		}
		if (configInfo.getCmccDesc() != null) {
			columns.add("CMCC_DESC");
			values.add(configInfo.getCmccDesc());
		}
		if (configInfo.getEventlevel() != null) {
			columns.add("EVENTLEVEL");
			values.add(configInfo.getEventlevel());
		}
		if (configInfo.getMaxCount() != null) {
			columns.add("MAX_COUNT");
			values.add(configInfo.getMaxCount());
		}
		if (configInfo.getCiId() != null) {
			columns.add("CI_ID");
			values.add(configInfo.getCiId());
		}
		if (configInfo.getCiName() != null) {
			columns.add("CI_NAME");
			values.add(configInfo.getCiName());
		}
		if (configInfo.getMoList() != null) {
			columns.add("MO_LIST");
			values.add(configInfo.getMoList());
		}
		if (configInfo.getUploadRule() != null) {
			columns.add("UPLOAD_RULE");
			values.add(configInfo.getUploadRule());
		}
		if (configInfo.getLocation() != null) {
			columns.add("LOCATION");
			values.add(configInfo.getLocation());
		}
		if (configInfo.getPhoneNo() != null) {
			columns.add("PHONE_NO");
			values.add(configInfo.getPhoneNo());
		}
		if (configInfo.getRemark() != null) {
			columns.add("REMARK");
			values.add(configInfo.getRemark());
		}
		if (configInfo.getEnabled() != null) {
			columns.add("ENABLED");
			values.add(configInfo.getEnabled());
		}

		if (columns.size() > 0) {
			StringBuffer sql = new StringBuffer(
					"INSERT INTO TD_UL_FM_CONFIG_uploadv28 (");
			StringBuffer params = new StringBuffer();
			// Builds the column list and an equal run of placeholders in one pass, with a comma
			// after every entry but the last. With only moType M1 and kpiId K1 set, the statement
			// becomes INSERT INTO TD_UL_FM_CONFIG_uploadv28 (MO_TYPE,KPI_ID)VALUES(?,?) and the
			// values are M1, K1.
			for (int i = 0; i < columns.size(); i++) {
				sql.append(columns.get(i));
				params.append("?");
				if (i != columns.size() - 1) {
					sql.append(",");
					params.append(",");
				}
			}
			sql.append(")").append("VALUES(").append(params.toString()).append(
					")");
			// JdbcTemplate binds this array by position, so its order must match the columns
			// appended above.
			Object[] objs = new Object[values.size()];
			values.toArray(objs);
			// This logger is the one inherited from Spring's DAO support, separate from the
			// business logger; it records only the statement text, not the bound values.
			logger.debug(sql.toString());
			returnValue = getJdbcTemplate().update(sql.toString(), objs);
		}
		
		// Only a count of exactly 1 is audited. The audit key is kpiId|moType, and a null part
		// shows up as the text null through StringBuilder.
		if (returnValue == 1) {
			businessLogger.log("upload", new StringBuilder().append(
					configInfo.getKpiId()).append('|').append(configInfo.getMoType()).toString(),
					new StringBuilder("添加告警上传配置,KpiId=").append(configInfo.getKpiId())
					.append(",MoType=").append(configInfo.getMoType()).toString());
		}
		return returnValue;
	}

	/**
	 * 根据NMS KPIID添加
	 * 
	 * @param configInfo
	 *            PerfConfigInfo
	 * @return 0/1 失败/成功
	 */
	public int addPmConfig(PerfConfigInfo configInfo) {

		// Same scheme as addFmConfig: 0 unless an insert runs, with the column and value lists
		// below kept in step.
		int returnValue = 0;
		List<String> columns = new ArrayList<String>(); // 存放数据库基表字段
		List<Object> values = new ArrayList<Object>(); // 存放对应字段的值

		if (configInfo.getMoType() != null) {
			columns.add("MO_TYPE");
			values.add(configInfo.getMoType());
		}
		if (configInfo.getKpiId() != null) {
			columns.add("KPI_ID");
			values.add(configInfo.getKpiId());
		}
		if (configInfo.getKpiName() != null) {
			columns.add("KPI_NAME");
			values.add(configInfo.getKpiName());
		}
		if (configInfo.getCycle() != null) {
			columns.add("CYCLE");
			values.add(configInfo.getCycle());
		}
		if (configInfo.getCmccDesc() != null) {
			columns.add("CMCC_DESC");
			values.add(configInfo.getCmccDesc());
		}
		if (configInfo.getExpr() != null) {
			columns.add("EXPR");
			values.add(configInfo.getExpr());
		}
		if (configInfo.getScale() != null) {
			columns.add("SCALE");
			values.add(configInfo.getScale());
		}
		if (configInfo.getCiId() != null) {
			columns.add("CI_ID");
			values.add(configInfo.getCiId());
		}
		if (configInfo.getCiName() != null) {
			columns.add("CI_NAME");
			values.add(configInfo.getCiName());
		}
		if (configInfo.getMoList() != null) {
			columns.add("MO_LIST");
			values.add(configInfo.getMoList());
		}
		if (configInfo.getUploadRule() != null) {
			columns.add("UPLOAD_RULE");
			values.add(configInfo.getUploadRule());
		}
		if (configInfo.getLocation() != null) {
			columns.add("LOCATION");
			values.add(configInfo.getLocation());
		}
		if (configInfo.getRemark() != null) {
			columns.add("REMARK");
			values.add(configInfo.getRemark());
		}
		if (configInfo.getEnabled() != null) {
			columns.add("ENABLED");
			values.add(configInfo.getEnabled());
		}
		if (configInfo.getMinValue() != null) {
			columns.add("MIN_VALUE");
			values.add(configInfo.getMinValue());
		}
		if (configInfo.getMaxValue() != null) {
			columns.add("MAX_VALUE");
			values.add(configInfo.getMaxValue());
		}
		
		// Same statement builder over the performance table; with only kpiId K1 and cycle 5 set,
		// it yields (KPI_ID,CYCLE)VALUES(?,?) bound to K1, 5.
		if (columns.size() > 0) {
			StringBuffer sql = new StringBuffer(
					"INSERT INTO TD_UL_PM_CONFIG_uploadv28 (");
			StringBuffer params = new StringBuffer();
			for (int i = 0; i < columns.size(); i++) {
				sql.append(columns.get(i));
				params.append("?");
				if (i != columns.size() - 1) {
					sql.append(",");
					params.append(",");
				}
			}
			sql.append(")").append("VALUES(").append(params.toString()).append(
					")");
			Object[] objs = new Object[values.size()];
			values.toArray(objs);
			logger.debug(sql.toString());
			returnValue = getJdbcTemplate().update(sql.toString(), objs);
		}
		// Audited under kpiId|moType only when exactly one row was inserted.
		if (returnValue == 1) {
			businessLogger.log("upload", new StringBuilder().append(
					configInfo.getKpiId()).append('|').append(configInfo.getMoType()).toString(),
					new StringBuilder("添加性能上传配置,KpiId=").append(configInfo.getKpiId())
					.append(",MoType=").append(configInfo.getMoType()).toString());
		}
		return returnValue;
	}

	/**
	 * Inserts one KQI record using the same non-null column scheme as the other add methods. It
	 * returns the update count, or 0 when every field is null and nothing runs.
	 */
	public int addQmConfig(KqiConfigInfo configInfo) {
		int returnValue = 0;
		List<String> columns = new ArrayList<String>(); // 存放数据库基表字段
		List<Object> values = new ArrayList<Object>(); // 存放对应字段的值

		if (configInfo.getMoID() != null) {
			columns.add("MO_ID");
			values.add(configInfo.getMoID());
		}
		
		if (configInfo.getKqiID() != null) {
			columns.add("KQI_ID");
			values.add(configInfo.getKqiID());
		}

		if (configInfo.getKqiNAME() != null) {
			columns.add("KQI_NAME");
			values.add(configInfo.getKqiNAME());
		}
		if (configInfo.getCycle() != null) {
			columns.add("CYCLE");
			values.add(configInfo.getCycle());
		}

		if (configInfo.getCmccDESC() != null) {
			columns.add("CMCC_DESC");
			values.add(configInfo.getCmccDESC());
		}
		if (configInfo.getCiID() != null) {
			columns.add("CI_ID");
			values.add(configInfo.getCiID());
		}

		if (configInfo.getCiNAME() != null) {
			columns.add("CI_NAME");
			values.add(configInfo.getCiNAME());
		}
		if (configInfo.getRemark() != null) {
			columns.add("REMARK");
			values.add(configInfo.getRemark());
		}
		if (configInfo.getEnabled() != null) {
			columns.add("ENABLED");
			values.add(configInfo.getEnabled());
		}

		if (configInfo.getMinValue() != null) {
			columns.add("MIN_VALUE");
			values.add(configInfo.getMinValue());
		}

		if (configInfo.getMaxValue() != null) {
			columns.add("MAX_VALUE");
			values.add(configInfo.getMaxValue());
		}

		if (configInfo.getScale() != null) {
			columns.add("SCALE");
			values.add(configInfo.getScale());
		}
		
		// Produces INSERT INTO TD_UL_QM_CONFIG_uploadv28 (...)VALUES(...) with one placeholder for
		// each collected column.
		if (columns.size() > 0) {
			StringBuffer sql = new StringBuffer(
					"INSERT INTO TD_UL_QM_CONFIG_uploadv28 (");
			StringBuffer params = new StringBuffer();
			for (int i = 0; i < columns.size(); i++) {
				sql.append(columns.get(i));
				params.append("?");
				if (i != columns.size() - 1) {
					sql.append(",");
					params.append(",");
				}
			}
			sql.append(")").append("VALUES(").append(params.toString()).append(
					")");
			Object[] objs = new Object[values.size()];
			values.toArray(objs);
			logger.debug(sql.toString());
			returnValue = getJdbcTemplate().update(sql.toString(), objs);
		}
		// The audit key here is kqiId|moId, built from the KQI identifiers.
		if (returnValue == 1) {
			businessLogger.log("upload", new StringBuilder().append(
					configInfo.getKqiID()).append('|').append(configInfo.getMoID()).toString(),
					new StringBuilder("添加性能上传配置,KpiId=").append(configInfo.getKqiID())
					.append(",MoType=").append(configInfo.getMoID()).toString());
		}
		return returnValue;
	}

	
	/**
	 * 根据NMS KpiID，MoType修改
	 * 
	 * @param: configInfo PerfConfigInfo
	 * @return 0/1 失败/成功
	 */
	public int modifyPmConfig(PerfConfigInfo configInfo,
			PerfConfigInfo cause) {
		int returnValue = 0;
		// Every column is overwritten, including the key columns KPI_ID and MO_TYPE, while WHERE
		// matches the old key, so one statement can also change a record's key. Placeholders 1 to
		// 16 take the new values and 17 and 18 the old key.
		final String SQL_PM_UPDATE = "UPDATE TD_UL_PM_CONFIG_uploadv28 " + "SET KPI_ID=?,MO_TYPE=?,KPI_NAME=?," +
				"CYCLE=?,CMCC_DESC=?," +
				"EXPR=?," +
				"MO_LIST=?,UPLOAD_RULE=?,CI_ID=?,CI_NAME=?," +
				"LOCATION=?,MIN_VALUE=?,MAX_VALUE=?,REMARK=?,SCALE=?,ENABLED=? " +
				"WHERE MO_TYPE=? AND KPI_ID=?";
		
		// The anonymous setter can only read final locals, so the new values and the old key taken
		// from cause are captured here before the statement runs.
		final PerfConfigInfo config = configInfo;
		final String moType = cause.getMoType();
		final String kpiId = cause.getKpiId();

		returnValue = getJdbcTemplate().update(SQL_PM_UPDATE,
				new PreparedStatementSetter() {
					public void setValues(PreparedStatement ps)
							throws SQLException {

						ps.setString(1, config.getKpiId());
						ps.setString(2, config.getMoType());
						ps.setString(3, config.getKpiName());
						ps.setBigDecimal(4, config.getCycle());
						// Some nullable columns get an explicit setNull with a JDBC type code when
						// absent; the other fields go straight to setString or setBigDecimal.
						if(config.getCmccDesc()!=null){
						ps.setString(5, config.getCmccDesc());
						}else {
							ps.setNull(5, 12);
						}
						if(config.getExpr()!=null){
						ps.setString(6, config.getExpr());
						}else {
							ps.setNull(6, 12);
						}
						if(config.getMoList()!=null){
						ps.setString(7, config.getMoList());
						}else {
							ps.setNull(7, 12);
						}
						ps.setBigDecimal(8, config.getUploadRule());
						ps.setString(9, config.getCiId());
						if(config.getCiName()!=null){
						ps.setString(10, config.getCiName());
						}else {
							ps.setNull(10, 12);
						}
						ps.setString(11, config.getLocation());
						if(config.getMinValue()!=null){
						ps.setBigDecimal(12, config.getMinValue());
						}else {
							ps.setNull(12, 4);
						}
						if(config.getMaxValue()!=null){
						ps.setBigDecimal(13, config.getMaxValue());
						}else {
							ps.setNull(13, 4);
						}
						if(config.getRemark()!=null){
						ps.setString(14, config.getRemark());
						}else {
							ps.setNull(14, 12);
						}
						ps.setBigDecimal(15, config.getScale());
						ps.setBigDecimal(16, config.getEnabled());
						// The old key goes last, in WHERE order MO_TYPE then KPI_ID; swapping 17
						// and 18 would match different rows or none.
						ps.setString(17, moType);
						ps.setString(18, kpiId);
					}
				});
		
		// Unlike the add methods, any positive count is audited, since the WHERE may match more
		// than one row. The log records the new key, not the old one.
		if (returnValue > 0) {
			businessLogger.log("upload", new StringBuilder().append(
					configInfo.getKpiId()).append('|').append(configInfo.getMoType()).toString(),
					new StringBuilder("修改性能上传配置,KpiId=").append(configInfo.getKpiId())
					.append(",MoType=").append(configInfo.getMoType()).toString());
		}
		return returnValue;
	}

	/**
	 * 根据KqiID修改
	 * 
	 * @param: configInfo KqiConfigInfo
	 * @return 0/1 失败/成功
	 */
	public int modifyQmConfig(KqiConfigInfo configInfo,
			KqiConfigInfo cause) {

		int returnValue = 0;
		// Only KQI_ID selects the row here; MO_ID is rewritten like any other column. Placeholders
		// 1 to 12 take new values and 13 the old KQI id.
		final String SQL_QM_UPDATE = "UPDATE TD_UL_QM_CONFIG_uploadv28 " + "SET KQI_ID=?,MO_ID=?,KQI_NAME=?," +
			"CYCLE=?,CMCC_DESC=?," +
			"CI_ID=?,CI_NAME=?," +
			"REMARK=?,ENABLED=?,MIN_VALUE=?,MAX_VALUE=?,SCALE=? " +
			"WHERE KQI_ID=?";
		
		final KqiConfigInfo config = configInfo;
		cause.getMoID();
		// The old KQI id from cause selects the row, so a different id in configInfo renames the
		// record.
		final String kqiId = cause.getKqiID();

		returnValue = getJdbcTemplate().update(SQL_QM_UPDATE,
				new PreparedStatementSetter() {
					public void setValues(PreparedStatement ps)
							throws SQLException {

						ps.setString(1, config.getKqiID());
						ps.setString(2, config.getMoID());
						ps.setString(3, config.getKqiNAME());
						ps.setBigDecimal(4, config.getCycle());
						if(config.getCmccDESC()!=null){
						ps.setString(5, config.getCmccDESC());
						}else {
							ps.setNull(5, 12);
						}
						ps.setString(6, config.getCiID());
						if(config.getCiNAME()!=null){
						ps.setString(7, config.getCiNAME());
						}else {
							ps.setNull(7, 12);
						}
						if(config.getRemark()!=null){
						ps.setString(8, config.getRemark());
						}else {
							ps.setNull(8, 12);
						}
						ps.setBigDecimal(9, config.getEnabled());
						if(config.getMinValue()!=null){
						ps.setBigDecimal(10, config.getMinValue());
						}else {
							ps.setNull(10, 4);
						}
						if(config.getMaxValue()!=null){
						ps.setBigDecimal(11, config.getMaxValue());
						}else {
							ps.setNull(11, 4);
						}
						ps.setBigDecimal(12, config.getScale());
						// Old key bound last, matching the single WHERE placeholder.
						ps.setString(13, kqiId);
					}
				});
		// Audited when at least one row changed, under the new kqiId|moId.
		if (returnValue > 0) {
			businessLogger.log("upload", new StringBuilder().append(
					configInfo.getKqiID()).append('|').append(configInfo.getMoID()).toString(),
					new StringBuilder("修改性能上传配置,KpiId=").append(configInfo.getKqiID())
					.append(",MoType=").append(configInfo.getMoID()).toString());
		}
		return returnValue;
	}


	/**
	 * 根据NMS KpiID，MoType，AlarmCode删除
	 * 
	 * @param configInfo
	 *            AlarmConfigInfo
	 * @return 0/1 失败/成功
	 */
	public int deleteFmConfigByKey(AlarmConfigInfo configInfo) {

		int returnValue = 0;
		// The array order must follow the WHERE clause: KPI_ID, MO_TYPE, ALARM_CODE. A null in any
		// of them makes its equality test never true in SQL, so nothing is deleted and 0 is
		// returned.
		Object[] params = { configInfo.getKpiId(), configInfo.getMoType(),
				configInfo.getAlarmCode() };
		returnValue = getJdbcTemplate().update(
				"DELETE FROM TD_UL_FM_CONFIG_uploadv28 " + "WHERE KPI_ID=? AND MO_TYPE=? AND ALARM_CODE=?",
				params);
		// The audit key holds only kpiId|moType, while the message text also names the alarm code.
		if (returnValue > 0) {
			businessLogger.log("upload", new StringBuilder().append(
					configInfo.getKpiId()).append('|').append(configInfo.getMoType()).toString(),
					new StringBuilder("删除告警上传配置,KpiId=").append(configInfo.getKpiId())
					.append(",MoType=").append(configInfo.getMoType()).append(
					",AlarmCode=").append(configInfo.getAlarmCode())
					.toString());
		}
		return returnValue;
	}

	/**
	 * 根据NMS KpiID，MoType删除
	 * 
	 * @param configInfo
	 *            PerfConfigInfo
	 * @return 0/1 失败/成功
	 */
	public int deletePmConfigByKey(PerfConfigInfo configInfo) {

		int returnValue = 0;
		// Bound in the order KPI_ID then MO_TYPE. Every row sharing this pair is removed, and the
		// returned count reflects how many.
		Object[] params = { configInfo.getKpiId(), configInfo.getMoType() };
		returnValue = getJdbcTemplate().update(
				"DELETE FROM TD_UL_PM_CONFIG_uploadv28 " + "WHERE KPI_ID=? AND MO_TYPE=?",
				params);
		if (returnValue > 0) {
			businessLogger
					.log("upload", new StringBuilder().append(
							configInfo.getKpiId()).append('|').append(configInfo.getMoType()).toString(),
							new StringBuilder("删除性能上传配置,KpiId=")
									.append(configInfo.getKpiId()).append(
											",MoType=")
									.append(configInfo.getMoType()).toString());
		}
		return returnValue;
	}
	
	/**
	 * Deletes every KQI row with the given KQI id, whatever its MO_ID, and returns the count
	 * removed; a null id matches nothing.
	 */
	public int deleteQmConfigByKey(KqiConfigInfo configInfo) {

		int returnValue = 0;
		Object[] params = { configInfo.getKqiID() };
		returnValue = getJdbcTemplate().update(
				"DELETE FROM TD_UL_QM_CONFIG_uploadv28 " + "WHERE KQI_ID=?",
				params);
		// The MO id written to the log comes from the argument, not from the deleted row, so it is
		// whatever the caller filled in, possibly null.
		if (returnValue > 0) {
			businessLogger
					.log("upload", new StringBuilder().append(
							configInfo.getKqiID()).append('|').append(configInfo.getMoID()).toString(),
							new StringBuilder("删除性能上传配置,KqiId=")
									.append(configInfo.getKqiID()).append(
											",MoId=")
									.append(configInfo.getMoID()).toString());
		}
		return returnValue;
	}


	/**
	 * 根据NMS KpiID，MoType，AlarmCode修改
	 * 
	 * @param configInfo
	 *            AlarmConfigInfo
	 * @return 0/1 失败/成功
	 */
	public int modifyFmConfig(AlarmConfigInfo configInfo, AlarmConfigInfo cause) {
		int returnValue = 0;
		// Overwrites all fifteen columns, the three key columns among them, on rows matched by the
		// old MO_TYPE, KPI_ID and ALARM_CODE. Positions 1 to 15 take new values and 16 to 18 the
		// old key.
		final String SQL_FM_UPDATE = "UPDATE TD_UL_FM_CONFIG_uploadv28 "
				+ "SET KPI_ID=?,MO_TYPE=?,KPI_NAME=?," + "ALARM_CODE=?,CMCC_DESC=?,EVENTLEVEL=?,MAX_COUNT=?,"
				+ "CI_ID=?,CI_NAME=?,MO_LIST=?," + "UPLOAD_RULE=?,LOCATION=?," + "PHONE_NO=?,"
				+ "REMARK=?,ENABLED=? "
				+ "WHERE MO_TYPE=? AND KPI_ID=? AND ALARM_CODE=?";
		final AlarmConfigInfo config = configInfo;
		final String moType = cause.getMoType();
		final String kpiId = cause.getKpiId();
		// All three parts of the old key are read from cause before the statement runs and
		// captured for the setter.
		final String alarmCode = cause.getAlarmCode();

		returnValue = getJdbcTemplate().update(SQL_FM_UPDATE,
				new PreparedStatementSetter() {
					public void setValues(PreparedStatement ps)
							throws SQLException {

						ps.setString(1, config.getKpiId());
						ps.setString(2, config.getMoType());
						ps.setString(3, config.getKpiName());
						ps.setString(4, config.getAlarmCode());
						if(config.getCmccDesc()!=null){
						ps.setString(5, config.getCmccDesc());
						}else {
							ps.setNull(5, 12);
						}
						ps.setBigDecimal(6, config.getEventlevel());
						if(config.getMaxCount()!=null){
						ps.setBigDecimal(7, config.getMaxCount());
						}else {
							ps.setNull(7, 4);
						}
						if(config.getCiId()!=null){
						ps.setString(8, config.getCiId());
						}else {
							ps.setNull(8, 12);
						}
						if(config.getCiName()!=null){
						ps.setString(9, config.getCiName());
						}else {
							ps.setNull(9, 12);
						}
						if(config.getMoList()!=null){
						ps.setString(10, config.getMoList());
						}else {
							ps.setNull(10, 12);
						}
						ps.setBigDecimal(11, config.getUploadRule());
						if(config.getLocation()!=null){
						ps.setString(12, config.getLocation());
						}else {
							ps.setNull(12, 12);
						}
						if(config.getPhoneNo()!=null){
						ps.setString(13, config.getPhoneNo());
						}else {
							ps.setNull(13, 12);
						}
						if(config.getRemark()!=null){
						ps.setString(14, config.getRemark());
						}else {
							ps.setNull(14, 12);
						}
						ps.setBigDecimal(15, config.getEnabled());
						// The old key in WHERE order: MO_TYPE, KPI_ID, ALARM_CODE.
						ps.setString(16, moType);
						ps.setString(17, kpiId);
						ps.setString(18, alarmCode);
					}
				});

		// Audited when at least one row changed, with the new key and alarm code.
		if (returnValue > 0) {
			businessLogger.log("upload", new StringBuilder().append(
					configInfo.getKpiId()).append('|').append(configInfo.getMoType()).toString(),
					new StringBuilder("修改告警上传配置,KpiId=").append(configInfo.getKpiId())
					.append(",MoType=").append(configInfo.getMoType()).append(
					",AlarmCode=").append(configInfo.getAlarmCode())
					.toString());
		}
		return returnValue;
	}

	/**
	 * 获得所有告警配置信息
	 * 
	 * @return List
	 */
	public List queryFmConfig() {
		// Reads every alarm row ordered by KPI_ID, handing each row to AlarmRowMapper.
		return getJdbcTemplate().query(
				SQL_FM_QUERY + " ORDER BY KPI_ID", new AlarmRowMapper());
	}

	/**
	 * 获得所有KQI配置信息
	 * 
	 * @return List
	 */
	public List queryQmConfig() {
		// Reads every KQI row ordered by KQI_ID, handing each row to KqiRowMapper.
		return getJdbcTemplate().query(
				SQL_QM_QUERY + " ORDER BY KQI_ID", new KqiRowMapper());
	}

	/**
	 * 根据条件查询
	 * 
	 * @param query
	 *            AlarmConfigInfo
	 * @return List
	 */
	public List queryFmConfig(AlarmConfigInfo query) {

		// 1.构造查询语句
		StringBuffer sql = new StringBuffer(SQL_FM_QUERY);
		// Keys are the SQL fragments themselves and values their parameters, so each column can
		// add at most one condition.
		Map<String, Object> paramMap = new HashMap<String, Object>(10);
		
		// String filters use isNotEmpty, so null and the empty string both mean no filter; numeric
		// filters are skipped only when null.
		if (StringUtils.isNotEmpty(query.getMoType())) {
			paramMap.put(" AND MO_TYPE=?", query.getMoType());
		}
		if (StringUtils.isNotEmpty(query.getKpiId())) {
			paramMap.put(" AND KPI_ID=?", query.getKpiId());
		}
		if (StringUtils.isNotEmpty(query.getCiId())) {
			paramMap.put(" AND CI_ID=?", query.getCiId());
		}
		if (StringUtils.isNotEmpty(query.getAlarmCode())) {
			paramMap.put(" AND ALARM_CODE=?", query.getAlarmCode());
		}
		if (query.getEventlevel() != null) {
			paramMap.put(" AND EVENTLEVEL=?", query.getEventlevel());
		}
		if (query.getUploadRule() != null) {
			paramMap.put(" AND UPLOAD_RULE=?", query.getUploadRule());
		}
		if (query.getEnabled() != null) {
			paramMap.put(" AND ENABLED=?", query.getEnabled());
		}
		Object[] params = new Object[paramMap.size()];
		int i = 0;
		// HashMap order is unspecified, but each fragment and its value are taken in the same
		// step, so the n-th ? always pairs with params[n-1]. With moType M1 and enabled 1, the SQL
		// gets " AND MO_TYPE=?" and " AND ENABLED=?" in some order, and params follows that same
		// order. With no filters, params is empty and every row is returned.
		for (Iterator iter = paramMap.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			sql.append(key);
			params[i++] = paramMap.get(key);
		}
		// No ORDER BY is added, so the order of filtered results is left to the database.
		return getJdbcTemplate().query(sql.toString(), params,
				new AlarmRowMapper());
	}

	/**
	 * 根据NMS KpiID，MoType，AlarmCode查询
	 * 
	 * @param configInfo
	 *            AlarmConfigInfo
	 * @return AlarmConfigInfo
	 */
	public AlarmConfigInfo queryFmConfigByKey(AlarmConfigInfo configInfo) {

		// The probe carries only the three key fields, so the argument's other fields never narrow
		// the search.
		AlarmConfigInfo key = new AlarmConfigInfo();
		key.setKpiId(configInfo.getKpiId());
		key.setMoType(configInfo.getMoType());
		key.setAlarmCode(configInfo.getAlarmCode());
		List<Object> list = queryFmConfig(key);
		// Returns the first match, or null when none. If a key field is null or empty its
		// condition is dropped, so the first row of a wider match comes back.
		if (list != null && list.size() > 0) {
			return (AlarmConfigInfo) list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 获得所有性能配置信息
	 * 
	 * @return List
	 */
	public List queryPmConfig() {
		// Reads every performance row ordered by KPI_ID, handing each row to PerfRowMapper.
		return getJdbcTemplate().query(
				SQL_PM_QUERY + " ORDER BY KPI_ID", new PerfRowMapper());
	}

	/**
	 * 根据条件查询
	 * 
	 * @param query
	 *            PerfConfigInfo
	 * @return List
	 */
	public List queryPmConfig(PerfConfigInfo query) {

		// 1.构造查询语句
		StringBuffer sql = new StringBuffer(SQL_PM_QUERY);
		// Same map-of-fragments scheme as the alarm filter, with CYCLE taking the place of
		// ALARM_CODE and EVENTLEVEL.
		Map<String, Object> paramMap = new HashMap<String, Object>(10);
		if (StringUtils.isNotEmpty(query.getMoType())) {
			paramMap.put(" AND MO_TYPE=?", query.getMoType());
		}
		if (StringUtils.isNotEmpty(query.getKpiId())) {
			paramMap.put(" AND KPI_ID=?", query.getKpiId());
		}
		if (StringUtils.isNotEmpty(query.getCiId())) {
			paramMap.put(" AND CI_ID=?", query.getCiId());
		}
		if (query.getUploadRule() != null) {
			paramMap.put(" AND UPLOAD_RULE=?", query.getUploadRule());
		}
		if (query.getCycle() != null) {
			paramMap.put(" AND CYCLE=?", query.getCycle());
		}
		if (query.getEnabled() != null) {
			paramMap.put(" AND ENABLED=?", query.getEnabled());
		}
		// Fragments and values are drained from the map in one pass so placeholders and parameters
		// stay aligned.
		Object[] params = new Object[paramMap.size()];
		int i = 0;
		for (Iterator iter = paramMap.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			sql.append(key);
			params[i++] = paramMap.get(key);
		}
		// 2.查询
		return getJdbcTemplate().query(sql.toString(), params,
				new PerfRowMapper());
	}

	/**
	 * Filters KQI rows by any of KQI id, CI id, cycle and enabled flag, building the conditions
	 * the same way as the other filtered queries; with none set it returns the whole table.
	 */
	public List queryQmConfig(KqiConfigInfo query) {

		// 1.构造查询语句
		StringBuffer sql = new StringBuffer(SQL_QM_QUERY);
		// Only four filters exist here; MO_ID is not among them.
		Map<String, Object> paramMap = new HashMap<String, Object>(10);
		if (StringUtils.isNotEmpty(query.getKqiID())) {
			paramMap.put(" AND KQI_ID=?", query.getKqiID());
		}
		if (StringUtils.isNotEmpty(query.getCiID())) {
			paramMap.put(" AND CI_ID=?", query.getCiID());
		}
		if (query.getCycle() != null) {
			paramMap.put(" AND CYCLE=?", query.getCycle());
		}
		if (query.getEnabled() != null) {
			paramMap.put(" AND ENABLED=?", query.getEnabled());
		}
		// One shared iteration fills the SQL and the parameter array, keeping each ? matched to
		// its value.
		Object[] params = new Object[paramMap.size()];
		int i = 0;
		for (Iterator iter = paramMap.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			sql.append(key);
			params[i++] = paramMap.get(key);
		}
		// 2.查询
		return getJdbcTemplate().query(sql.toString(), params,
				new KqiRowMapper());

	}

	/**
	 * 根据NMS KpiID，MoType查询
	 * 
	 * @param configInfo
	 *            PerfConfigInfo
	 * @return PerfConfigInfo
	 */
	public PerfConfigInfo queryPmConfigByKey(PerfConfigInfo configInfo) {
		// The probe holds only kpiId and moType, the two parts of the performance key.
		PerfConfigInfo key = new PerfConfigInfo();
		key.setKpiId(configInfo.getKpiId());
		key.setMoType(configInfo.getMoType());
		// Returns the first row found, or null when the filtered query is empty.
		List<Object> list = queryPmConfig(key);
		if (list != null && list.size() > 0) {
			return (PerfConfigInfo) list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Looks up a KQI record by its KQI id alone, returning the first match or null. A null or
	 * empty id drops the filter, so the first row of the whole table comes back.
	 */
	public KqiConfigInfo queryQmConfigByKey(KqiConfigInfo configInfo) {
		KqiConfigInfo key = new KqiConfigInfo();
		// Only the KQI id is copied, so the argument's MO id does not affect the lookup.
		key.setKqiID(configInfo.getKqiID());
		List<Object> list = queryQmConfig(key);
		if (list != null && list.size() > 0) {
			return (KqiConfigInfo) list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Injects the audit logger that the write methods use after a change.
	 */
	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}
}
