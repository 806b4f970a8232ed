/*
 * Provides the JDBC reads and writes behind the upload jobs: the schedule table, the alarm cache
 * and alarm log tables, performance values, and alarm-unit times. Each method prepares a statement
 * on the caller's connection, binds the parameters, reads or writes, and then releases its own
 * statement and result set through BeanUtil.closeResource. No method commits or closes the
 * connection, so the caller controls transactions and connection lifetime. Failures are handled
 * per method: some rethrow, but most log and return a default such as null, 0, an empty or partial
 * collection, or the end time. The only shared state is the static logger and its class reference.
 */
package com.ralsarex.toptea.sysmgr.opt.upload;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUploadUtil {
	/**
	 * The static initializers run in textual order, so uploadUtilClass is still null here and
	 * classForName fills it in. Its later declaration has no initializer, so the value assigned
	 * here is kept rather than reset.
	 */
	private static Log logger = LogFactory.getLog(FileUploadUtil.uploadUtilClass == null ? (uploadUtilClass = classForName("com.ralsarex.toptea.sysmgr.opt.upload.FileUploadUtil"))
			: FileUploadUtil.uploadUtilClass);
	
	/**
	 * 参数设置表(配置FM上传策略)
	 */
	final static String TBL_ALARM_CONFIG = "TD_UL_FM_CONFIG";
	
	/**
	 * FM上传缓存表(存储未消警的FM记录)
	 */
	final static String TBL_ALARM_CACHE = "TF_UL_FM_CACHE";
	
	/**
	 * FM上传历史表
	 */
	final static String TBL_ALARM_LOG = "TL_UL_FM_LOG";
	
	/**
	 * 性能采集参数表(配置PM上传策略)
	 */
	final static String TBL_PERF_CONFIG = "TD_UL_PM_CONFIG";
	
	/**
	 * 性能上传历史表
	 */
	final static String TBL_PERF_LOG = "TL_UL_PM_LOG";
	
	/**
	 * 上传调度表
	 */
	final static String TBL_UPLOAD_SCHEDULE = "TF_UL_SCHEDULE";

	/**
	 * 上传开关(启用)
	 */
	public final static String UPLOAD_ENABLE = "1";

	/**
	 * 上传开关(禁止)
	 */
	public final static String UPLOAD_UNABLE = "0";

	/**
	 * 日志使用的类引用(延迟加载)
	 */
	static Class uploadUtilClass;
	
	/**
	 * 查询调度信息
	 * @param conn
	 * @param type 调度类别
	 * @return
	 */
	public Map queryUploadSchedule(Connection conn, String type) {
		String sql = "SELECT TYPE,BEGIN_TIME,REPEAT_SEQ FROM "
				+ TBL_UPLOAD_SCHEDULE + " WHERE TYPE = ?";
		PreparedStatement ps = null;
		ResultSet res = null;
		Map info = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, type);
			res = ps.executeQuery();
			// If several rows share the type, the last one read wins. The result is null when no
			// row exists.
			while (res.next()) {
				info = new HashMap();
				info.put("TYPE", res.getString(1));
				info.put("BEGIN_TIME", res.getTimestamp(2));
				info.put("REPEAT_SEQ", res.getString(3));
			}
		} catch (SQLException e) {
			// A database failure is rethrown unchecked, so the caller stops. Any other exception
			// is only logged, and the method then returns whatever map was built, possibly null.
			logger.error("", e);
			throw new RuntimeException("查询调度信息失败", e);
		} catch (Exception e2) {
			logger.error("", e2);
		} finally {
			BeanUtil.closeResource(res, ps);
		}
		return info;

	}
	
	/**
	 * 根据指标数组查询指标值
	 * 
	 * @param conn
	 * @param moId
	 * @param kpi
	 * @return
	 */
	public BigDecimal fetchPerfValueById(Connection conn, String moId,
			String kpi, String filter,Timestamp beginTime
			,Timestamp theTime
			, int cycle) {
		// The result is null when kpi is empty, when no row matches, or when a logged error
		// occurs. If several rows match, the value from the last row read is returned.
		BigDecimal perf = null;
		if (StringUtils.isEmpty(kpi))
			return null;
		// kpi is inserted verbatim as the select expression, and filter is appended verbatim as an
		// extra condition. Both must therefore be valid SQL for the chosen table. The daily cycle
		// reads the day table, and every other cycle value reads the general performance table.
		StringBuffer sql = new StringBuffer();
		if(cycle == IConstants.CYCLE_DAILY){
			sql.append("SELECT /*+ INDEX(tf_tt_PERF_DAY IDX_TF_TT_PERF_DAY_ID_TIME) */ ").append(kpi)
			.append(" FROM TF_TT_PERF_DAY");
		}
		else{
			sql.append("SELECT /*+ INDEX(tf_tt_PERFORMANCE IDX_TF_TT_PERFORMANCE_ID_TIME) */ ").append(kpi)
				.append(" FROM TF_TT_PERFORMANCE ");
		}
		// BETWEEN includes both ends, so rows stamped exactly at beginTime or theTime are counted.
		sql.append(" WHERE MO_ID=? AND TIME BETWEEN ? AND ?");
		if (StringUtils.isNotEmpty(filter))
			sql.append(" AND ").append(filter);
		if(logger.isInfoEnabled())logger.info(new StringBuffer().append("fetch performance by id,sql->")
				.append(sql.toString()).toString());
		PreparedStatement ps = null;
		ResultSet res = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, moId);
			ps.setTimestamp(2, beginTime);
			ps.setTimestamp(3, theTime);
			res = ps.executeQuery();
			BigDecimal temp;
			while (res.next()) {
				temp = res.getBigDecimal(1);
				perf = temp;
			}
		} catch (SQLException e) {
			logger.error("",e);
		}catch(Exception ee){
			logger.error("",ee);
		}
		finally {
			BeanUtil.closeResource(res, ps);
		}
		return perf;
	}
	
	/**
	 * 根据指标数组查询指标值
	 * 
	 * @param conn
	 * @param type CI类型
	 * @param kpi
	 * @return
	 */
	public BigDecimal fetchPerfValueByType(Connection conn, String type,
			String kpi, String filter,Timestamp beginTime
			,Timestamp theTime
			, int cycle) {
		// This works like fetchPerfValueById, but it selects devices by joining the MO table on
		// MO_ID = B.ID and matching B.TYPE. A filter or kpi expression may use the aliases A and
		// B. Errors are logged and give null.
		BigDecimal perf = null;
		if (StringUtils.isEmpty(kpi))
			return null;
		StringBuffer sql = new StringBuffer();
		if(cycle == IConstants.CYCLE_DAILY){
			sql.append("SELECT /*+ INDEX(TF_TT_PERF_DAY IDX_TF_TT_PERF_DAY_ID_TIME) */ ").append(kpi)
			.append(" FROM TF_TT_PERF_DAY A,TF_TT_MO B WHERE 1=1");
		}
		else{
			sql.append("SELECT /*+ INDEX(A IDX_TF_TT_PERFORMANCE_ID_TIME) USE_NL(A,B) LEADING(B) */ ").append(kpi)
				.append(" FROM TF_TT_PERFORMANCE A,TF_TT_MO B WHERE 1=1");
		}
		// The type is bound first, and the two times come after it, in the same placeholder order
		// as the condition text.
		sql.append(" AND A.MO_ID=B.ID AND B.TYPE=? AND A.TIME BETWEEN ? AND ?");
		if (StringUtils.isNotEmpty(filter))
			sql.append(" AND ").append(filter);
		if(logger.isInfoEnabled())logger.info(new StringBuffer().append("fetch performance by type,sql->")
				.append(sql.toString()).toString());
		PreparedStatement ps = null;
		ResultSet res = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, type);
			ps.setTimestamp(2, beginTime);
			ps.setTimestamp(3, theTime);
			res = ps.executeQuery();
			BigDecimal temp;
			while (res.next()) {
				temp = res.getBigDecimal(1);
				perf = temp;
			}
		} catch (SQLException e) {
			logger.error("",e);
		}catch(Exception ee){
			logger.error("",ee);
		}
		finally {
			BeanUtil.closeResource(res, ps);
		}
		return perf;
	}
	
	/**
	 * 查询已上传告警
	 * @param conn
	 * @param beginTime
	 * @param theTime
	 * @return Map<String,String[]> key:ciid|kpiid， value：0 故障设备名称 1故障设备moid
	 */
	public Map queryHisUploadAlarm(Connection conn,Timestamp beginTime,Timestamp theTime){
		// Only log rows with VALUE = 1 in the time window are read. Each row is keyed as
		// "CI_ID|KPI_ID", so CI_ID C1 and KPI_ID K2 give "C1|K2". A later row with the same key
		// replaces the earlier one. A null column appends the text "null" to the key. On error the
		// map holds whatever was read so far.
		Map<String,String[]> map = new HashMap<String,String[]>();
		
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT CI_ID,KPI_ID,CI_NAME,MO_ID FROM ").append(TBL_ALARM_LOG).append(" WHERE VALUE=? AND LAST_TIME BETWEEN ? AND ?");
		PreparedStatement ps = null;
		ResultSet res = null;
		try{
			ps = conn.prepareStatement(sql.toString());
			ps.setInt(1, 1);
			ps.setTimestamp(2, beginTime);
			ps.setTimestamp(3, theTime);
			res = ps.executeQuery();
			while(res.next()){
				map.put(new StringBuffer().append(res.getString(1)).append("|").append(res.getString(2)).toString(), new String[]{res.getString(3),res.getString(4)});
			}
		}
		catch(SQLException e){
			logger.error("查询历史上传告警失败",e);
		}
		catch(Exception e){
			logger.error("查询历史上传告警",e);
		}
		finally{
			BeanUtil.closeResource(res, ps);
		}
		
		return map;
	}
	
	/**
	 * 查询指定网管设备的故障告警记数
	 * @param conn
	 * @param ciId
	 * @param kpiIds
	 * @param beginTime
	 * @param theTime
	 * @return
	 */
	public int queryFmCount(Connection conn,String ciId,String[] kpiIds,
			Timestamp beginTime,Timestamp theTime){
		// Distinct BEGIN_TIME values are counted, so repeated log rows from one alarm occurrence
		// count once. An empty kpiIds array returns 0 without running a query.
		int count = 0;
		if(kpiIds.length == 0)
			return 0;
		StringBuffer sql = new StringBuffer("SELECT COUNT(DISTINCT BEGIN_TIME) FROM ")
		.append(TBL_ALARM_LOG).append(" WHERE 1=1 ");
		if(kpiIds.length == 1){
			sql.append(" AND CI_ID= ? AND KPI_ID=? AND VALUE=? AND LAST_TIME BETWEEN ? AND ?");
		}
		else{
			int i;
			// With three ids the text becomes "KPI_ID IN (?,?,?)". CI_ID then binds at index 1,
			// the ids at 2 to 4, VALUE at 5, and the times at 6 and 7.
			sql.append(" AND CI_ID= ? AND KPI_ID IN (");
			for(i=0;i<kpiIds.length;i++){
				sql.append("?");
				//append comma if it is not the last item
				if (i != kpiIds.length - 1)
					sql.append(",");
			}
			sql.append(") AND VALUE=? AND LAST_TIME BETWEEN ? AND ?");
		}
		logger.debug(new StringBuffer().append("query fm count sql->").append(sql.toString()).toString());
		PreparedStatement ps = null;
		ResultSet res = null;
		try{
			ps = conn.prepareStatement(sql.toString());
			int ind = 1;
			ps.setString(ind++, ciId);
			if(kpiIds.length == 1){
				ps.setString(ind++, kpiIds[0]);
			}
			else{
				for(int i=0;i<kpiIds.length;i++){
					ps.setString(ind++, kpiIds[i]);
				}
			}
			// ind continues from wherever the id loop stopped, so the VALUE and time bindings line
			// up for any number of ids.
			ps.setInt(ind++, 1);
			ps.setTimestamp(ind++, beginTime);
			ps.setTimestamp(ind++, theTime);
			res = ps.executeQuery();
			while(res.next()){
				count = res.getInt(1);
			}
		}
		catch(SQLException e){
			logger.error("查询告警记数失败",e);
			// A database failure is rethrown unchecked, while any other exception is logged and
			// leaves the count at 0.
			throw new RuntimeException("查询告警记数失败", e);
		}
		catch(Exception e){
			logger.error("查询告警记数失败",e);
		}
		finally{
			BeanUtil.closeResource(res, ps);
		}
		return count;
	}
	
	/**
	 * 查询一周前到当前时间的告警
	 * @param conn
	 * @param lastTime 以当前时间为基准，倒退7天
	 * @return
	 */
	public List queryWeeklyAlarmLog(Connection conn, Timestamp lastTime){
		List list = new ArrayList();
		
		// The database computes the bound timestamp minus 7, which the doc comment describes as
		// going back seven days. Rows come back oldest first. PHONE and ORG_FIRST_TIME are not
		// read.
		String sql = "SELECT ALARM_ID,COUNT,VALUE,BEGIN_TIME,LOCATION,KPI_ID,KPI_NAME,CI_ID,CI_NAME,FIRST_TIME,LAST_TIME,CMCC_DESC,EVENTLEVEL,MO_ID FROM "
			+ TBL_ALARM_LOG
			+ " WHERE BEGIN_TIME>?-7 ORDER BY BEGIN_TIME ASC";
		PreparedStatement ps = null;
		ResultSet res = null;
		try {
			// prepareCall returns a CallableStatement, which is still used here only as a
			// PreparedStatement for this plain query.
			ps = conn.prepareCall(sql);
			ps.setTimestamp(1, lastTime);
			res = ps.executeQuery();
			while (res.next()) {
				UploadAlarmInfo ai = new UploadAlarmInfo();
				ai.setAlarmId(res.getString(1));
				ai.setCount(res.getBigDecimal(2));
				ai.setValue(res.getBigDecimal(3));
				ai.setBeginTime(res.getTimestamp(4));
				ai.setLocation(res.getString(5));
				ai.setKpiId(res.getString(6));
				ai.setKpiName(res.getString(7));
				ai.setCiId(res.getString(8));
				ai.setCiName(res.getString(9));
				ai.setFirstTime(res.getTimestamp(10));
				ai.setLastTime(res.getTimestamp(11));
				ai.setCmccDesc(res.getString(12));
				ai.setEventlevel(res.getBigDecimal(13));
				ai.setMoId(res.getString(14));
				list.add(ai);
			}
		} catch (SQLException e) {
			// Only SQLException is caught here, and the list built so far is returned. Other
			// exceptions propagate after the resources are closed.
			logger.error("TL_UL_FM_LOG表取值失败", e);
		} finally {
			BeanUtil.closeResource(res, ps);
		}
		
		return list;
	}
	
	/**
	 * 批量插入告警缓存
	 * @param conn
	 * @param c
	 * @throws SQLException
	 * @throws BaseException
	 */
	public void batchInsertCache(Connection conn,List c)
	throws SQLException, BaseException{
		// Elements that are not UploadAlarmInfo are skipped, and so are alarms whose value equals
		// ENABLED_NO, meaning cleared alarms. A null value fails at intValue and is rethrown as
		// BaseException. The connection is neither committed nor rolled back here.
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO ").append(TBL_ALARM_CACHE);
		sql
				.append(
						" (ALARM_ID,LOCATION,KPI_NAME,CI_ID,CI_NAME,BEGIN_TIME,FIRST_TIME,")
				.append(
						"LAST_TIME,COUNT,VALUE,CMCC_DESC,EVENTLEVEL,KPI_ID,MO_ID,PHONE,ORG_FIRST_TIME)");
		sql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			UploadAlarmInfo undoInfo;
			// count rises by one for every element, whether inserted or skipped, so at the flush
			// check it always equals the index i.
			int count = 0;
			for (int i = 0; i < c.size(); i++) {
				Object obj = c.get(i);
				if (obj instanceof UploadAlarmInfo) {
					undoInfo = (UploadAlarmInfo) obj;
					//过滤掉已消除的告警
					if(undoInfo.getValue().intValue() == IConstants.ENABLED_NO){
						count++;
						continue;
					}
					ps.setString(1, undoInfo.getAlarmId());
					ps.setString(2, undoInfo.getLocation());
					ps.setString(3, undoInfo.getKpiName());
					ps.setString(4, undoInfo.getCiId());
					ps.setString(5, undoInfo.getCiName());
					//上传时间
					ps.setTimestamp(6, undoInfo.getBeginTime());
					// 首次发生时间
					ps.setTimestamp(7, undoInfo.getFirstTime());
					// 最后发生时间
					ps.setTimestamp(8, undoInfo.getLastTime());
					// 告警次数
					ps.setBigDecimal(9, undoInfo.getCount());
					ps.setBigDecimal(10, undoInfo.getValue());
					//告警描述
					ps.setString(11, undoInfo.getCmccDesc());
					//告警模型等级
					ps.setBigDecimal(12, undoInfo.getEventlevel());
					//指标ID
					ps.setString(13, undoInfo.getKpiId());
					//网管设备ID
					ps.setString(14, undoInfo.getMoId());
					//电话
					ps.setString(15, undoInfo.getPhone());
					ps.setTimestamp(16, undoInfo.getOrgFirstTime());
					ps.addBatch();
					// This flushes after adding the element at index 50, 100, and so on. With 120
					// active alarms, the batches hold 51, 50, and then 19 rows, the last sent by
					// the final executeBatch. If the element at a multiple of 50 is skipped, no
					// flush happens at that point.
					if (count != 0 && count % 50 == 0) {
						ps.executeBatch();
					}
				}
				count++;
			}
			// This final call sends whatever has been added since the last flush, including every
			// row when there were fewer than 51.
			ps.executeBatch();
		} 
		catch(SQLException e){
			// SQLException is rethrown unchanged, so only other exceptions are wrapped in
			// BaseException.
			throw e;
		}
		catch (Exception e) {
			 throw new BaseException("批量插入" + TBL_ALARM_CACHE + "表失败",e);
		}
		finally {
			BeanUtil.closeResource(ps);
		}
	}
	
	/**
	 * 允许/禁止 规则检测
	 * 
	 * @param rule
	 * @param v
	 * @param args
	 * @return
	 */
	public boolean checkRule(int rule, String v, String[] args) {
		// Rules 0 and 1 ignore args. Rule 2 denies on any match. Rule 3 allows only on a match.
		// Any other rule value denies. An entry starting with "[d]" matches v by prefix, and any
		// other entry must equal v exactly.
		boolean allow = true;
		boolean deny = false;
		
		//完全不允许(0)
		if (rule == IConstants.RULE_ALL_DENY)
			return false;
		//完全允许(1)
		if (rule == IConstants.RULE_ALL_ALLOW)
			return true;
		
		//禁止策略
		if (rule == IConstants.RULE_PARTLY_DENY) {
			for (int i = 0; i < args.length; i++) {
				//存在前缀
				if(args[i].startsWith("[d]")){
					// For example, with rule 2 and args {"[d]13","abc"}, v "1388" is denied and v
					// "999" is allowed. A bare "[d]" leaves an empty prefix, which matches every
					// v.
					if (v.startsWith(args[i].substring(3, args[i].length()))) {
						return deny;
					}
				}
				else{
					if (args[i].equals(v)) {
						return deny;
					}
				}
			}
			// An empty args array falls through here, so rule 2 allows everything.
			return allow;
		}
		
		//允许策略
		if (rule == IConstants.RULE_PARTLY_ALLOW) {
			for (int i = 0; i < args.length; i++) {
				if(args[i].startsWith("[d]")){
					if (v.startsWith(args[i].substring(3, args[i].length()))) {
						return allow;
					}
				}
				else{
					if (args[i].equals(v)) {
						return allow;
					}
				}
				
			}
			// An empty args array also lands here, so rule 3 allows nothing.
			return deny;
		}
		return deny;
	}
	
	/**
	 * 从缓存表加载告警数据
	 * @param conn
	 * @return
	 */
	public List queryAlarmCache(Connection conn){
		// Every cache row is loaded with ORG_FIRST_TIME but without PHONE. A SQLException is
		// logged, and the rows read before it are returned.
		PreparedStatement ps = null;
		ResultSet res = null;
		List list = new ArrayList();
		
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ALARM_ID,COUNT,VALUE,BEGIN_TIME,LOCATION,");
		sql.append("KPI_ID,KPI_NAME,CI_ID,CI_NAME,FIRST_TIME,");
		sql.append("LAST_TIME,CMCC_DESC,EVENTLEVEL,MO_ID,ORG_FIRST_TIME ");
		sql.append("FROM ").append(TBL_ALARM_CACHE);
		
		try{
			ps = conn.prepareStatement(sql.toString());
			res = ps.executeQuery();
			while(res.next()){
				UploadAlarmInfo ai = new UploadAlarmInfo();
				ai.setAlarmId(res.getString(1));
				ai.setCount(res.getBigDecimal(2));
				ai.setValue(res.getBigDecimal(3));
				ai.setBeginTime(res.getTimestamp(4));
				ai.setLocation(res.getString(5));
				ai.setKpiId(res.getString(6));
				ai.setKpiName(res.getString(7));
				ai.setCiId(res.getString(8));
				ai.setCiName(res.getString(9));
				ai.setFirstTime(res.getTimestamp(10));
				ai.setLastTime(res.getTimestamp(11));
				ai.setCmccDesc(res.getString(12));
				ai.setEventlevel(res.getBigDecimal(13));
				ai.setMoId(res.getString(14));
				ai.setOrgFirstTime(res.getTimestamp(15));
				list.add(ai);
			}
		} catch (SQLException e) {
			logger.error("",e);
		} finally {
			BeanUtil.closeResource(res, ps);
		}
		return list;
	}
	
	/**
	 * 删除缓存表中的所有告警记录（告警上传关闭后清理数据）
	 * 
	 * @param conn
	 * @return
	 */
	public int deleteAlarmCache(Connection conn) {
		// Passing null drops the WHERE clause, so every cache row is deleted.
		return deleteAlarmCache(conn, null);
	}

	/**
	 * 删除指定的已消除缓存告警
	 * 
	 * @param conn
	 * @param alarm
	 * @return
	 */
	public int deleteAlarmCache(Connection conn, UploadAlarmInfo alarm) {
		// With an alarm, only rows with its ALARM_ID are removed. The result is the number of
		// deleted rows, or 0 after a logged failure.
		String sql = "DELETE FROM " + TBL_ALARM_CACHE;
		PreparedStatement ps = null;
		int res = 0;
		if (alarm != null) {
			sql = new StringBuffer().append(sql).append(" WHERE ALARM_ID=?")
					.toString();
		}
		try {
			ps = conn.prepareStatement(sql);
			if (alarm != null) {
				ps.setString(1, alarm.getAlarmId());
			}
			res = ps.executeUpdate();
		} catch (SQLException e) {
			logger.error(e);
		}finally {
			BeanUtil.closeResource(ps);
		}
		return res;
	}
	
	/**
	 * 更新alarm缓存表的记录（更新字段：count,value,last_time） 查询条件：ci_id,kpi_id,first_time
	 * 
	 * @param conn
	 * @param alarm
	 * @return
	 */
	public int updateAlarmCache(Connection conn, UploadAlarmInfo alarm) {
		// Rows are matched by CI_ID, KPI_ID and FIRST_TIME, not by ALARM_ID, so one call can
		// change several rows. A null FIRST_TIME matches no row, because SQL equality with NULL is
		// never true.
		StringBuffer sql = new StringBuffer();
		sql
				.append("UPDATE " + TBL_ALARM_CACHE)
				.append(
						" SET COUNT=?,VALUE=?,LAST_TIME=? WHERE CI_ID=? AND KPI_ID=? AND FIRST_TIME=?");
		PreparedStatement ps = null;
		int res = 0;
		try {
			ps = conn.prepareStatement(sql.toString());

			ps.setBigDecimal(1, alarm.getCount());
			ps.setBigDecimal(2, alarm.getValue());
			ps.setTimestamp(3, alarm.getLastTime());
			ps.setString(4, alarm.getCiId());
			ps.setString(5, alarm.getKpiId());
			ps.setTimestamp(6, alarm.getFirstTime());
			res = ps.executeUpdate();
		} catch (SQLException e) {
			logger.error(e);
		}finally {
			BeanUtil.closeResource(ps);
		}
		return res;
	}
	
	/**
	 * 更新调度信息(增量上传)
	 * @param conn
	 * @param type
	 * @param begintime
	 * @param type_seq
	 * @return
	 */
	public int updateSchedule(Connection conn, String type, Timestamp begintime,
			String type_seq) {
		// A return of 0 means either that no schedule row exists for the type or that the update
		// failed and was logged. In the first case, insertSchedule creates the row.
		String sql = "UPDATE " + TBL_UPLOAD_SCHEDULE
				+ " SET BEGIN_TIME=?,REPEAT_SEQ=? WHERE TYPE=?";
		PreparedStatement ps = null;
		int res = 0;
		try {
			ps = conn.prepareStatement(sql);
			ps.setTimestamp(1, begintime);
			ps.setString(2, type_seq);
			ps.setString(3, type);
			res = ps.executeUpdate();
		} catch (SQLException e) {
			logger.error(e);
		}finally {
			BeanUtil.closeResource(ps);
		}
		return res;
	}
	
	/**
	 * 增加调度信息(增量上传)
	 * @param conn
	 * @param type
	 * @param begintime
	 * @param type_seq
	 * @return
	 */
	public int insertSchedule(Connection conn, String type, Timestamp begintime,
			String type_seq) {
		// Adds a schedule row for the type. Nothing here checks for an existing row of the same
		// type, and errors are logged and give 0.
		String sql = "INSERT INTO " + TBL_UPLOAD_SCHEDULE
				+ " (TYPE,BEGIN_TIME,REPEAT_SEQ) VALUES(?,?,?)";
		PreparedStatement ps = null;
		int res = 0;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, type);
			ps.setTimestamp(2, begintime);
			ps.setString(3, type_seq);
			res = ps.executeUpdate();
		} catch (SQLException e) {
			logger.error(e);
		}finally {
			BeanUtil.closeResource(ps);
		}
		return res;
	}
	
	/**
	 * 查询指定网管设备(ownerId)最后一次告警时间
	 * @param conn
	 * @param ownerId
	 * @param beginTime
	 * @param theTime
	 * @return
	 */
	public Timestamp queryAlarmUnitLastOccur(Connection conn,String ownerId,
			Timestamp beginTime,Timestamp theTime){
		// MAX always yields one row, holding null when no alarm unit matches. In that case, and
		// after a logged error, the method returns theTime instead.
		Timestamp tt = null;
		String sql = "SELECT MAX(ALARM_FIRSTOCCURTIME) FROM TF_TT_ALARM_UNITES WHERE OWNER_ID=? AND ALARM_LASTOCCURTIME BETWEEN ? AND ?";
		PreparedStatement ps = null;
		ResultSet res = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, ownerId);
			ps.setTimestamp(2, beginTime);
			ps.setTimestamp(3, theTime);
			res = ps.executeQuery();
			while (res.next()) {
				tt = res.getTimestamp(1);
			}
		} catch (SQLException e) {
			logger.error(e);
		}finally {
			BeanUtil.closeResource(ps);
		}
		return tt == null ? theTime : tt;
	}
	
	/**
	 * The checked ClassNotFoundException is turned into an Error, which is unchecked, so this
	 * method can be called from the static logger initializer.
	 */
	static Class classForName(String className) {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
