/*
 * Computes monthly performance values from the daily performance table and writes them to the
 * monthly table. It tracks progress for each metadata type in a state table. run() queues into the
 * shared statisticMetas list every metadata whose statistic flags have bit 0x10 set and that has
 * performance fields, one entry per type, then starts StatisticThread instances up to
 * maxThreadCount. statistic() sorts one metadata's performances into plain stored values,
 * mode-based statistics and aggregated (mode 256) columns. monthStatistic() then reads each
 * pending month, groups rows by object id (and key value when present), reduces each group with
 * getStatistic() and batch-inserts the results. The SELECT from getSQL, the INSERT from
 * getInsertSQL and the array from getStatistic all list columns in the same order: stored values,
 * then statistics, then aggregated ones.
 */
package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.StatisticMetadata;
import com.ralsarex.toptea.sysmgr.cm.StatisticMethod;
import com.ralsarex.toptea.sysmgr.util.Table;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * 每月的统计计算任务
 * 
 */
public class MonthlyStatisticTask extends StatisticTask {
	// 补充统计的月数
	private int supplementalMonth = 1;
	// 日志
	private Category logger = Category.getInstance(this.getClass());
	// 默认的起始统计时间
	private int defaultStartMonth = Integer.MAX_VALUE;
	/**
	 * 初始化
	 * 
	 */
	public MonthlyStatisticTask() {
	}
	
	/**
	 * 初始化配置
	 * 
	 */
	public void init() {
		
	}
	
	/**
	 * 重置默认的起始统计时间后执行每月的统计
	 * 
	 * @see StatisticTask#run()
	 */
	public void run() {
		// getDefaultStartMonth treats MAX_VALUE as not yet computed, so this forces one fresh
		// lookup per run.
		defaultStartMonth = Integer.MAX_VALUE;
		statisticByMonth();
	}
	
	/**
	 * 每月的统计
	 */
	private void statisticByMonth() {
		MetadataInfo[] allMetas = cm.findAllMetadata();
		for (int i = 0; i < allMetas.length; i++) {
			if (((allMetas[i].getStatistic() & 0x10) != 0) && allMetas[i].getPerfFields().length > 0) {//需要每月统计
				// statisticMetas is shared state, so the search for an entry of the same type and
				// the add happen under one lock; a type already queued is not added again by
				// repeated runs.
				synchronized (statisticMetas) {
					Iterator it = statisticMetas.iterator();
					// 同一类型尚未加入时才加入统计队列
					while (true) {
						if (!it.hasNext()) {
							statisticMetas.add(allMetas[i]);
							break;
						}
						if (((MetadataInfo) it.next()).getType().equals(allMetas[i].getType())) {
							break;
						}
					}
				}
			}
		}
		// Tops the thread list up to maxThreadCount; nothing here removes threads, so once the
		// list is full no new thread is started.
		while (threads.size() < maxThreadCount) {
			Thread t = new StatisticThread();
			threads.add(t);
			t.start();
		}
	}
	
	/**
	 * 对MetadataInfo实现统计功能
	 * 
	 * @param statisticMeta 相应的MetadataInfo
	 */
	protected void statistic(MetadataInfo statisticMeta) {
		List tempMetas = statisticMeta.getPerformances();
		//不需要进行统计只需要临时存储的性能
		List expMetas = new ArrayList();
		//需要进行统计的Performance
		List metas = new ArrayList();
		//统计模式，ByHours，ByDays等
		byte[] storeModes = new byte[statisticMeta.getStatisticPerformances().size()];
		//聚集类型的统计指标
		List sumMetas = new ArrayList();
		List sumField = new ArrayList();
		//如果需要统计key-value属性,则将所有的key-value属性取出
		if ((statisticMeta.getStatistic() & 0x100) != 0) {
			// With bit 0x100 set, each stored, statistic-enabled performance other than the
			// primary key is also carried as a plain column, reduced later with its own store
			// mode.
			Iterator it = tempMetas.iterator();
			PerformanceMetadata temp;
			while (it.hasNext()) {
				temp = (PerformanceMetadata) it.next();
				if (temp.getName().equals(statisticMeta.getPrimaryKey())) continue;
				if (temp.isStore() && temp.isStatistic()) {
					expMetas.add(temp);
				}
			}
		}	
		Iterator it = statisticMeta.getStatisticPerformances().iterator();
		PerformanceMetadata temp;
		StatisticMetadata sTemp;
		while (it.hasNext()) {
			sTemp = (StatisticMetadata) it.next();
			temp = statisticMeta.getPerformance(sTemp.getPerformanceName());
			//聚集属性进行统计
			if (temp == null) {
				// A statistic without a matching performance is used only when its mode is 256 and
				// the StatisticMetadata it names has bit 0x10 in its mode; the daily column read
				// is that metadata's field, while the monthly column written is sTemp's own field.
				if (sTemp.getMode() == 256) {
					StatisticMetadata sumTemp = statisticMeta.getStatisticMetadata(sTemp.getPerformanceName());
					if ((sumTemp.getMode() & 0x10) != 0) {
						sumMetas.add(sTemp);
						sumField.add(sumTemp.getFieldName());
					}
				}
			}
			else if (temp.isStore() && temp.isStatistic()) {
				//聚集哈希的性能进行统计
				if (sTemp.getMode() != 256) {
					metas.add(sTemp);
					// storeModes is sized for every statistic performance but filled only for
					// entries added to metas, so slot k holds the store mode of metas.get(k);
					// getStatistic copies just the first metas.size() slots.
					storeModes[metas.size()-1] = temp.getStoreMode();
				}
				else {
					// sumMetas and sumField stay parallel: sumMetas supplies the monthly target
					// field, sumField the daily source field.
					sumMetas.add(sTemp);
					sumField.add(temp.getFieldName());
				}
			}
		}
		//如果存在统计指标，则进行统计的统计
		if ((expMetas.size() + metas.size() + sumMetas.size()) > 0) {
			// With a primary key, its field becomes the key-value column, so rows are grouped by
			// object id and key rather than object id alone.
			String keyField = null;
			if (statisticMeta.isPrimaryKey()) {
				keyField = statisticMeta.getPerformance(statisticMeta.getPrimaryKey()).getFieldName();
			}
			monthStatistic(expMetas, metas, storeModes, sumMetas, sumField, statisticMeta.getType(), keyField);
		}
	}
	
	/**
	 * 以月为单位时，进行统计的计算
	 * 
	 * @param tempMetas 仅仅需要进行临时存储的性能
	 * @param statisticMetas 需要进行统计的性能指标
	 * @param storeModes 统计指标的存储模式
	 * @param hourSum 进行统计的聚集类型的性能
	 * @param hourSumField 进行统计的聚集类型的性能在表中属性名
	 * @param tableType 存储对象的类型
	 * @param keyField key-value属性的属性名
	 */
	private void monthStatistic(List tempMetas, List statisticMetas, byte[] storeModes, List hourSum, List hourSumField,
			String tableType, String keyField) {
		long statisticStart = System.currentTimeMillis();
		//统计数目
		int smCount = 0;
		Connection conn = null;
		PreparedStatement pst = null;
		String sql = getSQL(tempMetas, statisticMetas, hourSumField, keyField);
		String insertSql = getInsertSQL(tempMetas, statisticMetas, hourSum, keyField);
		//保存一组的Das数据(同一网元，同一key-value)
		String[][] times = null;
		//当前的网元
		Object currentMoid = null;
		Map statisticResults = new HashMap();
		ResultSet rs;
		int size = tempMetas.size()+statisticMetas.size()+hourSum.size();
		// Values start after id and day (column 3) or after id, key and day (column 4); the
		// insert's parameters use the same offset, with mo id at 1, month at 2 and key at 3.
		int offset = (keyField == null)?3:4;
		int startDay;
		Object id2;
		int day = 0;
		try {
			conn = source.getConnection();
			// startDay counts months back from now; the loop walks from the oldest pending month
			// down to last month and stops at endDay 0, so the current month is never computed.
			startDay = getStartMonth(tableType, conn);
			int endDay = 0;
			logger.info("\u0373\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+tableType+",\ufffd\u03f4\ufffd\u03aa:"+endDay);
			while (startDay > endDay) {
				statisticResults.clear();
				currentMoid = null;
				logger.info("\u0373\ufffd\ufffd"+startDay+"\ufffd\ufffd\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd\ufffd");
				if (pst != null) pst.close();
				pst = conn.prepareStatement(sql);
				pst.setString(1, tableType);
				pst.setInt(2, startDay);
				// The two bounds select one calendar month: with startDay 2, rows from the first
				// day of two months ago up to, but excluding, the first day of last month.
				pst.setInt(3, startDay-1);
				rs = pst.executeQuery();
				while (rs.next()) {
					id2 = getKey(rs, keyField != null);
					day = (keyField == null)?rs.getInt(2):rs.getInt(3);
					//遇到新的分组时，先保存上一组的统计结果
					if (!id2.equals(currentMoid)) {
						// Rows arrive ordered by mo_id, key and time, so each group is contiguous
						// and is closed when the id changes; a group that reappeared later would
						// replace its earlier entry in statisticResults.
						if (currentMoid != null) {
							statisticResults.put(currentMoid, getStatistic(times, tempMetas, statisticMetas.size(), storeModes, hourSum));
						}
						currentMoid = id2;
						// Rows are indexed by the day of month, 1 to 31, so 32 rows leave row 0
						// unused; a day without a daily row stays null and getStatisticValue skips
						// it.
						times = new String[32][size];
					}
					for (int i = 0; i < size; i++) {
						times[day][i] = rs.getString(offset+i);
					}
				}
				// The last group is not followed by an id change, so it is stored here after the
				// loop.
				if (currentMoid != null) {
					statisticResults.put(currentMoid, getStatistic(times, tempMetas, statisticMetas.size(), storeModes, hourSum));
				}
				if (!statisticResults.isEmpty()) {
					// smCount counts months that produced at least one result, not rows inserted.
					smCount++;
					pst.close();
					pst = conn.prepareStatement(insertSql);
					Iterator it = statisticResults.entrySet().iterator();
					Map.Entry me;
					while (it.hasNext()) {
						me = (Map.Entry) it.next();
						if (keyField == null) {
							pst.setString(1, (String) me.getKey());
						}
						else {
							MoId_Key moKey = (MoId_Key) me.getKey();
							pst.setString(1, moKey.moId);
							pst.setString(3, moKey.key);
						}
						// The month offset makes the stored time the first day of the month that
						// was read.
						pst.setInt(2, startDay);
						String[] vals = (String[]) me.getValue();
						for (int i = 0; i < vals.length; i++) {
							pst.setString(offset+i, vals[i]);
						}
						pst.addBatch();
					}
					pst.executeBatch();
					// The state row is replaced after each month that produced results, so an error
					// in a later month does not insert this one again. It records the first day of
					// the month written, which getStartMonth reads on the next run.
					pst.close();
					pst = conn.prepareStatement("delete tf_tt_statistic_state where statistic_type=3 and statistic_metadata=?");
					pst.setString(1, tableType);
					pst.executeUpdate();
					pst.close();
					pst = conn.prepareStatement("insert into tf_tt_statistic_state(statistic_type,statistic_metadata,statistic_date)"+
							" values(3,?,add_months(trunc(sysdate,'mm'),-?))");
					pst.setString(1, tableType);
					pst.setInt(2, startDay);
					pst.executeUpdate();
				}
				// A month with no daily rows writes nothing and leaves the state row as it was,
				// but the loop still moves on.
				startDay--;
			}
		} catch (SQLException e) {
			// The error is only logged; the timing and month count below are still recorded.
			logger.error("sql:"+sql+",insertSql"+insertSql, e);
		} finally {
			BeanUtil.closeResource(pst, conn);
		}
		// Run statistics for each type accumulate in the shared statisticInfo map, with an entry
		// created the first time a type is processed.
		StatisticInfo info = (StatisticInfo)statisticInfo.get(tableType);
		if (info == null) {
			info = new StatisticInfo(tableType);
			statisticInfo.put(tableType, info);
		}
		info.addStatisticInfo(statisticStart, System.currentTimeMillis() - statisticStart, smCount);
	}
	
	/**
	 * 得到进行统计和存储后的插入语句
	 * 
	 * @param metas 仅需要进行存储的临时性能
	 * @param statisticMetas 需要进行统计的指标
	 * @param hourSum 需要进行统计的聚集类型的性能
	 * @param keyField key-value性能的属性名
	 * @return 进行统计和存储后的插入语句
	 */
	private String getInsertSQL(List metas, List statisticMetas, List hourSum, String keyField) {
		StringBuffer buffer = new StringBuffer("insert into tf_tt_monthly_performance(mo_id,time");
		// to_date with only a month yields the first day of that month in the current year;
		// subtracting startDay months gives the first day of the computed month.
		StringBuffer pars = new StringBuffer(") values(?,add_months(to_date(to_char(sysdate,'mm'),'mm'),-?)");
		if (keyField != null) {
			buffer.append(',').append(keyField);
			pars.append(",?");
		}
		Iterator it = metas.iterator();
		PerformanceMetadata temp;
		while (it.hasNext()) {
			temp = (PerformanceMetadata) it.next();
			buffer.append(',').append(temp.getFieldName());
			pars.append(",?");
		}
		StatisticMetadata sTemp;
		it = statisticMetas.iterator();
		while (it.hasNext()) {
			sTemp = (StatisticMetadata) it.next();
			buffer.append(',').append(sTemp.getFieldName());
			pars.append(",?");
		}
		it = hourSum.iterator();
		while (it.hasNext()) {
			sTemp = (StatisticMetadata) it.next();
			buffer.append(',').append(sTemp.getFieldName());
			pars.append(",?");
		}
		buffer.append(pars).append(')');
		return buffer.toString();
	}
	
	/**
	 * 计算统计指标
	 * 
	 * @param vals 保存的数值
	 * @param metas 仅需要进行临时存储的性能
	 * @param snum 需要进行统计的性能指标数目
	 * @param storeModes 需要进行统计的性能指标的统计模式
	 * @param hourSum 需要进行统计的聚集类型性能
	 * @return 统计计算后的结果
	 */
	private String[] getStatistic(String[][] vals, List metas, int snum, byte[] storeModes, List hourSum) {
		String[] result = new String[metas.size() + snum + hourSum.size()];
		Table data = new Table(new String[result.length], -1);
		data.setValues(vals);
		// Modes follow the column layout: stored values first, each with its own store mode, then
		// the statistic modes; the first modes.length values of calculate's result are copied into
		// the output.
		byte[] modes = new byte[metas.size() + snum];
		for (int i = 0; i < metas.size(); i++) {
			modes[i] = ((PerformanceMetadata) metas.get(i)).getStoreMode();
		}
		System.arraycopy(storeModes, 0, modes, metas.size(), snum);
		System.arraycopy(data.calculate(modes), 0, result, 0, modes.length);
		StatisticMetadata temp;
		for (int i = 0; i < hourSum.size(); i++) {
			temp = (StatisticMetadata) hourSum.get(i);
			result[modes.length + i] = getStatisticValue(vals, modes.length + i, temp);
		}
		return result;
	}
	
	/**
	 * 获得一个相应的统计结果
	 * 
	 * @param vals 存储的数值
	 * @param col 第几个统计指标
	 * @param temp 相应的MetadataInfo
	 * @return 统计数值计算的结果
	 */
	private String getStatisticValue(String[][] vals, int col, StatisticMetadata temp) {
		// Each day row j is weighted by powers[j] from the StatisticMethod for this statistic's
		// method, and the result is the weighted mean of values that parse as floats. Example: 2
		// on day 1 and 4 on day 2, both weighted 1, give (2+4)/2 = 3.
		float[] powers = new StatisticMethod(32, temp.getMethod()).getPowers();
		float denominator = 0;
		float numerator = 0;
		float ten;
		for (int j = 0; j < vals.length; j++) {
			if (vals[j][col] != null) {
				try {
					ten = Float.parseFloat(vals[j][col]);
					numerator += powers[j]*ten;
					denominator += powers[j];
				} catch (NumberFormatException e) {
					//如果不能转换成float，则什么也不做，直接跳过当前值
				}
			}
		}
		// With no parseable value, or all weights zero, the column is stored as an empty string.
		if (denominator != 0) {
			return String.valueOf(numerator/denominator);
		}
		else return "";
	}
	
	/**
	 * 得到统计的组的关键属性
	 * 
	 * @param r query返回之后得到的结果集
	 * @param keysToo 是否要进行key-value属性的分组
	 * @return 对应的key-value属性的值
	 */
	private Object getKey(ResultSet r, boolean keysToo) throws SQLException {
		// The group id pairs column 1 (mo id) with column 2 (key value); monthStatistic compares
		// ids with equals to detect a new group.
		if (keysToo) {
			MoId_Key id = new MoId_Key();
			id.moId = r.getString(1);
			id.key = r.getString(2);
			return id;
		}
		else {
			return r.getString(1);
		}
	}
	
	/**
	 * 取得从数据库中取出数据的SQL语句
	 * 
	 * @param tempMetas 仅需要进行临时存储的性能指标
	 * @param statisticMetas 需要进行统计的性能指标
	 * @param hourSum 需要进行统计的聚集类型的性能指标
	 * @param keyField key-value属性的属性名
	 * @return 取得数据库中数据的sql
	 */
	private String getSQL(List tempMetas, List statisticMetas, List hourSum, String keyField) {
		// The hint asks the database to use the id/time index on the daily table.
		StringBuffer buffer = new StringBuffer("select /*+ INDEX(p IDX_TF_TT_DAILY_PERF_ID_TIME)*/ p.mo_id");
		if (keyField != null) {
			buffer.append(",p.").append(keyField);
		}
		// The day of month comes right after the id (and key) columns, where monthStatistic reads
		// it.
		buffer.append(",to_char(p.time,'dd')");
		Iterator it = tempMetas.iterator();
		PerformanceMetadata temp;
		while (it.hasNext()) {
			temp = (PerformanceMetadata) it.next();
			buffer.append(",p.").append(temp.getFieldName());
		}
		StatisticMetadata sTemp;
		it = statisticMetas.iterator();
		while (it.hasNext()) {
			sTemp = (StatisticMetadata) it.next();
			buffer.append(",p.").append(sTemp.getFieldName());
		}
		it = hourSum.iterator();
		while (it.hasNext()) {
			buffer.append(",p.").append((String) it.next());
		}
		buffer.append(" from tf_tt_daily_performance p ,tf_tt_mo m"+
				" where m.type=? and p.mo_id = m.id and p.time>=add_months(to_date(to_char(sysdate,'mm'),'mm'),-?)"+
				" and p.time<add_months(to_date(to_char(sysdate,'mm'),'mm'),-?) order by p.mo_id");
		// Ordering by id, then key, then time keeps each group's rows together for the single-pass
		// grouping in monthStatistic.
		if (keyField != null) {
			buffer.append(",p.").append(keyField);
		}
		buffer.append(",p.time");
		return buffer.toString();
	}
	
	/**
	 * 取得统计的起始时间
	 * 
	 * @param type 存储的类型名称
	 * @return 起始月份，即距当前月份的月数，不超过supplementalMonth
	 */
	private int getStartMonth(String type, Connection conn) throws SQLException {
		PreparedStatement pst = null;
		try {
			// The month difference ignores the year, so a negative result is wrapped by 12, and
			// one is subtracted because the state row holds the last month written. Example: now
			// month 1, state month 11 gives 1-11-1 = -11, then +12 = 1, so last month is next.
			pst = conn.prepareStatement("select to_char(sysdate,'mm')-to_char(statistic_date,'mm') "
					+ "from tf_tt_statistic_state where statistic_type=3 and statistic_metadata=? ");
			pst.setString(1, type);
			ResultSet r = pst.executeQuery();
			if (r.next()) {
				int result = r.getInt(1)-1;
				if (result < 0) result += 12;
				if (result > supplementalMonth) return supplementalMonth;//如果超过指定的补充时间，则以指定的时间为主
				else return result;
			}
			else return getDefaultStartMonth(conn);
		} finally {
			BeanUtil.closeResource(pst);
		}
	}
	
	/**
	 * 取得默认的统计起始时间，根据月统计表中最近的统计时间计算，结果会被缓存
	 * 
	 * @return 起始月份，即距当前月份的月数，不超过supplementalMonth
	 */
	private int getDefaultStartMonth(Connection conn) throws SQLException {
		if (defaultStartMonth != Integer.MAX_VALUE) return defaultStartMonth;
		PreparedStatement pst = null;
		try {
			// Uses the newest month in the monthly table across all types, with the same month
			// arithmetic as getStartMonth.
			pst = conn.prepareStatement("select to_char(sysdate,'mm') - to_char(max(time),'mm') from tf_tt_monthly_performance");
			ResultSet r = pst.executeQuery();
			if (r.next()) {
				int result = r.getInt(1)-1;
				if (result < 0) result += 12;
				if (result > supplementalMonth) {
					defaultStartMonth = supplementalMonth;
					return defaultStartMonth;//如果超过指定的补充时间，则以指定的时间为主
				}
				else {
					// At least last month: a type without a state row has none of its own yet.
					defaultStartMonth = Math.max(result, 1);
					return defaultStartMonth;
				}
			}
			else {
				supplementalMonth = 0;
				return supplementalMonth;
			}
		} finally {
			BeanUtil.closeResource(pst);
		}
	}
	
	/**
	 * 设置补充统计的月数
	 * 
	 * @param supplementalMonth 补充统计的月数
	 */
	public void setSupplementalMonth(int supplementalMonth) {
		// Caps how many months back getStartMonth and getDefaultStartMonth reach; with the default
		// of 1 only last month is normally computed.
		this.supplementalMonth = supplementalMonth;
	}
}
