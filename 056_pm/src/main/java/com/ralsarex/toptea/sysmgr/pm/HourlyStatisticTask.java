/*
 * Aggregates the per-sample performance table into an hourly table, one type at a time. run()
 * resets the per-run default start hour and calls statisticByHour. That method queues each
 * metadata type that has hourly statistics on and at least one managed object, then tops the
 * thread pool up to maxThreadCount. statistic(meta) handles one type: it sorts the stored metrics
 * into aggregated and last-value groups and passes them to hourlyStatistic. hourlyStatistic walks
 * each pending hour up to two hours before now, batch-inserts one row per object or per object and
 * key, and advances that type's row in tf_tt_statistic_state.
 */
package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * 对历史点表按小时进行统计
 */
public class HourlyStatisticTask extends StatisticTask {
	
	private Category logger = Category.getInstance(getClass());
	// “HH”为24小时，00...23。hour = Integer.parseInt(dateFormat.format(date))，
	// 得到的hour是0...23。
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH");
	// 缺省补齐数据天数
	private int supplementalDay = 3;
	// 缺省启动时间
	private int defaultStartHour = Integer.MAX_VALUE;
	

	/**
	 * 小时任务初始化
	 */
	public void init() {
	}

	/**
	 * 重写run()，对历史点表按小时进行统计
	 */
	public void run() {
		// 重新初始化为最大值
		defaultStartHour = Integer.MAX_VALUE;
		// The reset comes before queueing, so the first type this run that has no state row
		// recomputes the default from the table, and later types reuse that value.
		statisticByHour();
	}

	/**
	 * 将需要按小时统计且存在网元的网元类型加入待统计队列（已在队列中或正在被统计的除外），
	 * 并补足统计线程。
	 */
	private void statisticByHour() {
		// Bit 0 of getStatistic() marks types that take hourly statistics. A type is skipped when
		// that bit is clear, when it has no performance fields, or when no managed object of that
		// type exists.
		MetadataInfo[] metas = cm.findAllMetadata();
		for (int i = 0; i < metas.length; i++) {
			if (((metas[i].getStatistic() & 1) == 0)
					|| (metas[i].getPerfFields().length <= 0)) {
				continue;
			}
			if (cm.findMoByType(metas[i].getType()).length == 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("\ufffd\ufffd\ufffd\ufffd" + metas[i]
							+ "\u00fb\ufffd\u0436\ufffd\u04e6\ufffd\u0136\ufffd\ufffd\ufffd");
				}
				continue;
			}

			// The queue lock is held across both checks, so a type is not queued again while it
			// still waits in statisticMetas or while a thread's type field already equals it.
			synchronized (statisticMetas) {
				Iterator it = statisticMetas.iterator();
				boolean exists = false;
				while (it.hasNext()) {
					if (((MetadataInfo) it.next()).getType().equals(
							metas[i].getType())) {
						exists = true;
						break;
					}
				}
				if (exists) { // 已经存在则继续
					continue;
				}

				// j reaches threads.size() only when no thread matched, so j < size means the type
				// is already being processed.
				int j = 0;
				// A worker that goes idle removes itself from threads, so the list is read under its lock.
				synchronized (threads) {
					for (j = 0; j < threads.size(); j++) {
						StatisticTask.StatisticThread thread = (StatisticTask.StatisticThread) threads.get(j);
						if (metas[i].getType().equals(thread.type)) {
							break;
						}
					}
					if (j < threads.size()) {// 已经存在
						continue;
					}
				}

				statisticMetas.add(metas[i]);
			}
		}

		// Threads are added and started one by one until the pool holds maxThreadCount.
		while (threads.size() < maxThreadCount) {
			StatisticTask.StatisticThread thread = new StatisticTask.StatisticThread();
			threads.add(thread);
			thread.start();
		}
	}

	/**
	 * 对历史点表按小时进行统计
	 */
	protected void statistic(MetadataInfo meta) {
		// The end hour is read once, before any query, so every hour of this type shares the same
		// upper bound even if the clock crosses an hour boundary meanwhile.
		int hour = getHour();
		logger.info("\u0373\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd------" + meta);
		List performanceList = meta.getPerformances();
		List normalPerformanceList = new ArrayList();
		List lastPerformanceList = new ArrayList();
		// Each metric lands in at most one list. The primary key field, metrics not stored and
		// metrics with statistics off are dropped. Store mode 4 goes to the last-value list, mode
		// 5 is left out, and every other mode is aggregated.
		for (Iterator it = performanceList.iterator(); it.hasNext();) {
			PerformanceMetadata performance = (PerformanceMetadata) it.next();
			if (performance.getName().equals(meta.getPrimaryKey())) {
				// 主键不需要统计
				continue;
			}
			if ((!performance.isStore()) || (!performance.isStatistic())) {
				// 没有存储的数据不需要统计，被禁止统计的指标不需要统计
				continue;
			}
			if (performance.getStoreMode() == 4) {
				// 最后一个值不能使用max或min方式统计
				lastPerformanceList.add(performance);
			} else if (performance.getStoreMode() != 5) {
				normalPerformanceList.add(performance);
			}
		}
		// Nothing is queried when both lists are empty; primaryKey stays null unless the type
		// declares a key, and then holds that metric's column name.
		if (normalPerformanceList.size() + lastPerformanceList.size() > 0) {
			String primaryKey = null;
			if (meta.isPrimaryKey()) {
				primaryKey = meta
						.getPerformance(meta.getPrimaryKey()).getFieldName();
			}
			hourlyStatistic(normalPerformanceList, lastPerformanceList, meta
					.getType(), primaryKey, hour);
		}
	}

	/**
	 * 取得统计截止的小时（不含），即当前小时减2。
	 * 
	 * @return int
	 */
	private synchronized int getHour() {
		// dateFormat is a shared SimpleDateFormat, which is not thread-safe, hence the
		// synchronized method.
		Date date = new Date(System.currentTimeMillis());
		int hour = Integer.parseInt(dateFormat.format(date));
		// Hours are offsets from today's midnight, so the result can be negative: at 01:30 it is
		// -1, and the last hour aggregated is offset -2, 22:00 to 23:00 yesterday.
		int offset = -2;
		return hour + offset;
	}

	/**
	 * 根据统计的网元类型，取得开始统计的小时（相对于trunc(sysdate)的小时偏移）<br>
	 * TF_TT_STATISTIC_STATE表的统计时间为trunc(sysdate)+offset/24。
	 * 
	 * @return int
	 */
	private int getStartHour(String type, int hour, Connection conn)
			throws SQLException {

		PreparedStatement ps = null;
		try {
			// The query yields the offset from today's midnight of the last hour already written
			// for this type.
			ps = conn
					.prepareStatement("select trunc((statistic_date-trunc(sysdate))*24) "
							+ "from tf_tt_statistic_state where statistic_type=1 and statistic_metadata=?");
			ps.setString(1, type);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				int statisticHour = rs.getInt(1);
				// With supplementalDay 3, a stored offset of -100 is clamped to -72, three days
				// back. A stored 5 with hour 10 gives 6, so hours 6 to 9 run. A stored 10 or later
				// gives hour + 1, and the loop in hourlyStatistic does nothing.
				if (statisticHour < (-24 * supplementalDay)) {// 最多补齐supplementalDay天
					return -24 * supplementalDay;
				}
				if (statisticHour < hour) {// 表格中最近一次统计时间小于当前时间
					return statisticHour + 1;
				} else {
					return hour + 1;
				}
			} else {
				return getDefaultStartHour(hour, conn);
			}
		} finally {
			BeanUtil.closeResource(ps);
		}
	}

	/**
	 * 状态表中没有该网元类型的记录时，取得缺省的开始统计的小时（相对于trunc(sysdate)的小时偏移），
	 * 每次运行只计算一次<br>
	 * TF_TT_STATISTIC_STATE表的统计时间为trunc(sysdate)+offset/24。
	 * 
	 * @return int
	 */
	private synchronized int getDefaultStartHour(int hour, Connection conn)
			throws SQLException {

		// Integer.MAX_VALUE is the unset marker. Once a value is set, later calls in the same run
		// return it without querying, and synchronization makes concurrent callers share it.
		if (defaultStartHour != Integer.MAX_VALUE) {
			return defaultStartHour;
		}

		// 取最大统计时间
		PreparedStatement ps = null;
		try {
			// Takes the latest state time across all types and steps back one day, so a new type
			// starts a day behind the most advanced one: a maximum of 08:00 today gives 8 - 24 =
			// -16, and the start is -15.
			ps = conn
					.prepareStatement("select trunc((max(statistic_date) - trunc(sysdate))*24)-24 from tf_tt_statistic_state");
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				int offset = 0;
				int maxStartTime = rs.getInt(1);
				if (maxStartTime < (-24 * supplementalDay)) { // 最多补齐supplementalDay天
					defaultStartHour = -24 * supplementalDay;
					return defaultStartHour;
				}
				if (maxStartTime < hour) {// 表格中最近一次统计时间小于当前时间
					defaultStartHour = maxStartTime + offset + 1;
					return defaultStartHour;
				}
			}
		} finally {
			BeanUtil.closeResource(ps);
		}
		
		// Reached when the latest state minus a day is not before the end hour, or when no row
		// came back; hour + 1 leaves the caller's loop empty.
		defaultStartHour = hour + 1;
		return defaultStartHour;
	}

	/**
	 * 根据统计的网元类型，以及所有设置为统计的指标列表，按小时统计并把统计数据存入数据库，
	 * 同时更新统计状态表
	 * 
	 * @param normalMetas
	 *            按统计方式（StatisticString）统计的指标列表
	 * @param lastMetas
	 *            取每小时最后一个值的指标列表
	 * @param type
	 *            统计的网元类型
	 * @param primaryKey
	 *            该网元类型对应被统计的主键字段名，没有主键时为null
	 * @param hour
	 *            统计截止的小时（不含）
	 */
	private void hourlyStatistic(List normalMetas, List lastMetas, String type, String primaryKey, int hour) {

		long startTime = System.currentTimeMillis();
		int statisticCount = 0;

		// The statements depend only on the metric lists and the key, so they are built once and
		// reused for every hour; meanSQL or lastSQLs is null when its list is empty.
		String meanSQL = getSQL(normalMetas, primaryKey);
		String[] lastSQLs = getLastSQL(lastMetas, primaryKey);
		String statisticSQL = getInsertSQL(normalMetas, lastMetas, primaryKey);
		Connection conn = null;
		PreparedStatement ps = null;
		// 存放同一个网元或同一个网元的主键的各个指标被统计的数组
		String[] metaValues;
		// Each value array holds the aggregated metrics first and the last-value metrics after
		// them, in list order, matching the insert statement's column order.
		int columnCount = normalMetas.size() + lastMetas.size();
		Map result = new HashMap();
		try {
			conn = source.getConnection();
			int startHour = getStartHour(type, hour, conn);
			int statisticHour = Integer.MAX_VALUE;
			for (int i = startHour; i < hour; i++) {
				logger.info("\u0373\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd======" + i);
				result.clear();
				// This is the first metric column in the result sets: 2 when rows carry only
				// mo_id, 3 when the key column follows it.
				int index = (primaryKey != null) ? 3 : 2;
				if (meanSQL != null) {
					if (ps != null) {
						ps.close();
					}
					ps = conn.prepareStatement(meanSQL);
					// Parameters follow the placeholder order in the SQL: object type, hour start,
					// hour end, then the hour again for the month filter.
					ps.setString(1, type);
					ps.setInt(2, i);
					ps.setInt(3, i + 1);
					ps.setInt(4, i);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						metaValues = new String[columnCount];
						// Rows of the same object, or object and key, share one array; the
						// aggregated query fills slots 0 to normalMetas.size()-1.
						Object key = getKey(primaryKey, rs);
						for (int j = 0; j < normalMetas.size(); j++) {
							metaValues[j] = rs.getString(index + j);
						}
						result.put(key, metaValues);
					}
				}
				if (lastSQLs != null) {
					for (int j = 0; j < lastSQLs.length; j++) {
						if (ps != null) {
							ps.close();
						}
						ps = conn.prepareStatement(lastSQLs[j]);
						ps.setString(1, type);
						ps.setInt(2, i);
						ps.setInt(3, i + 1);
						ps.setInt(4, i);
						ResultSet rs = ps.executeQuery();
						// Each last-value query writes only its own slot, normalMetas.size() + j.
						// It creates the array when the aggregated query gave no row for that key,
						// so slots no query filled stay null.
						while (rs.next()) {
							Object key = getKey(primaryKey, rs);
							metaValues = (String[]) result.get(key);
							if (metaValues == null) {
								metaValues = new String[columnCount];
								result.put(key, metaValues);
							}
							metaValues[normalMetas.size() + j] = rs
									.getString(index);
						}
					}
				}
				// An hour without any row inserts nothing and leaves the state row unchanged.
				if (result.isEmpty()) {
					continue;
				}
				// statisticCount counts hours that produced data, and statisticHour keeps the
				// latest such hour for the state row.
				statisticCount++;
				statisticHour = i;
				if (ps != null) {
					ps.close();
				}
				ps = conn.prepareStatement(statisticSQL);
				// Insert placeholders are mo_id, time, month, then the key when present, so
				// metrics start two positions further on: 4 without a key, 5 with one.
				index += 2;
				for (Iterator it = result.entrySet().iterator(); it
						.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					if (primaryKey != null) {
						StatisticTask.MoId_Key id_key = (StatisticTask.MoId_Key) entry.getKey();
						ps.setString(1 /* mo_id */, id_key.moId);
						ps.setString(4 /* primary key */, id_key.key);
					} else {
						ps.setString(1 /* mo_id */, (String) entry.getKey());
					}
					ps.setInt(2 /* time */, i);
					// time and month are both computed in SQL from the same hour offset.
					ps.setInt(3 /* month */, i);
					metaValues = (String[]) entry.getValue();
					for (int j = 0; j < metaValues.length; j++) {
						ps.setString(index + j, metaValues[j]);
					}
					ps.addBatch();
				}
				ps.executeBatch();

				// The state row is replaced after each hour that produced data, so an error in a
				// later hour does not insert this one again on the next run. Hours without data
				// leave it as it is.
				ps.close();
				ps = conn
						.prepareStatement("delete tf_tt_statistic_state where statistic_type=1 and statistic_metadata=?");
				ps.setString(1, type);
				ps.executeUpdate();

				ps.close();
				ps = conn
						.prepareStatement("insert into tf_tt_statistic_state(statistic_type,statistic_metadata,statistic_date) values(1,?,trunc(sysdate)+?/24)");
				ps.setString(1, type);
				ps.setInt(2, statisticHour);
				ps.executeUpdate();
			}
		} catch (SQLException ex) {
			// An SQL error stops the loop for this type; it is logged, and the timing below is
			// still recorded.
			logger.error("statistic hourly performance error,type=" + type, ex);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}

		// Timing is kept per type in statisticInfo, created on first use: the run's start, its
		// duration and how many hours produced data.
		StatisticInfo info = (StatisticInfo) statisticInfo.get(type);
		if (info == null) {
			info = new StatisticInfo(type);
			statisticInfo.put(type, info);
		}
		info.addStatisticInfo(startTime, System.currentTimeMillis()
				- startTime, statisticCount);
	}

	/**
	 * 生成插入统计数据的SQL语句
	 * 
	 * @param normalMetas
	 *            按统计方式（StatisticString）统计的指标列表
	 * @param lastMetas
	 *            取每小时最后一个值的指标列表
	 * @param primaryKey
	 *            该网元类型对应的被统计的指标主键内部名，没有主键时为null
	 * @return SQL语句
	 */
	private String getInsertSQL(List normalMetas, List lastMetas,
			String primaryKey) {
		// Columns are mo_id, time, month, the optional key, then the aggregated and last-value
		// metric columns, in the order hourlyStatistic binds them. month is the two-digit month of
		// the hour's date.
		StringBuffer sql = new StringBuffer(
				"insert into tf_tt_hourly_performance(mo_id,time,month");
		StringBuffer valueBuffer = new StringBuffer(
				") values(?,trunc(sysdate) + ?/24,to_char(trunc(sysdate) + ?/24,'MM')");
		if (primaryKey != null) {
			sql.append(',').append(primaryKey);
			valueBuffer.append(",?");
		}
		for (Iterator it = normalMetas.iterator(); it.hasNext();) {
			PerformanceMetadata performance = (PerformanceMetadata) it.next();
			sql.append(',').append(performance.getFieldName());
			valueBuffer.append(",?");
		}
		for (Iterator it = lastMetas.iterator(); it.hasNext();) {
			PerformanceMetadata performance = (PerformanceMetadata) it.next();
			sql.append(',').append(performance.getFieldName());
			valueBuffer.append(",?");
		}
		sql.append(valueBuffer).append(')');
		return sql.toString();
	}

	/**
	 * 生成被统计的网元或主键信息
	 * 
	 * @param primaryKey
	 *            该网元类型对应的被统计的指标主键内部名，没有主键时为null
	 * @param rs
	 *            一个网元或同一个网元下的主键的统计数据
	 * @return 一个网元或同一个网元下的主键信息
	 */
	private Object getKey(String primaryKey, ResultSet rs) throws SQLException {
		// Reads column 1 as mo_id and, with a key, column 2 as the key value; both select builders
		// put these columns first.
		Object key = null;
		if (primaryKey != null) {
			StatisticTask.MoId_Key moKey = new StatisticTask.MoId_Key();
			moKey.moId = rs.getString(1);
			moKey.key = rs.getString(2);
			key = moKey;
		} else {
			key = rs.getString(1);
		}
		return key;
	}

	/**
	 * 从每小时的历史数据中获取各指标最后一个非空值的SQL语句，每个指标一条SQL
	 * 
	 * @param lastMetas
	 *            取每小时最后一个值的指标列表
	 * @param primaryKey
	 *            该网元类型对应的被统计的指标主键内部名，没有主键时为null
	 * @return SQL语句数组
	 */
	private String[] getLastSQL(List lastMetas, String primaryKey) {
		if (lastMetas.size() == 0) {
			return null;
		}
		String[] result = new String[lastMetas.size()];
		for (int i = 0; i < lastMetas.size(); i++) {
			PerformanceMetadata performance = (PerformanceMetadata) lastMetas
					.get(i);
			// For each metric, the inner query finds each object's latest time in the hour window
			// where the metric is not null, and the outer join fetches the row at that time. The
			// value is therefore the hour's last non-null sample. Placeholders come in the same
			// order as in getSQL, so one binding routine in hourlyStatistic serves both.
			StringBuffer buf = new StringBuffer(
					"select /*+ INDEX(p0 IDX_TF_TT_PERFORMANCE_ID_TIME)*/ p0.mo_id,p0.");
			if (primaryKey != null) {
				buf.append(primaryKey).append(",p0.");
			}
			buf
					.append(performance.getFieldName())
					.append(
							" from tf_tt_performance p0,"
									+ "(select /*+ USE_NL(p,m) LEADING(m) INDEX(p IDX_TF_TT_PERFORMANCE_ID_TIME)*/ "
									+ "p.mo_id,max(p.time) time from tf_tt_performance p ,tf_tt_mo m "
									+ "where m.type=? and p.mo_id = m.id and p.")
					.append(performance.getFieldName())
					.append(
							" is not null "
									+ "and p.time >= trunc(sysdate) + ?/24 and p.time < trunc(sysdate) + ?/24 and p.month= to_char(trunc(sysdate)+?/24,'mm') group by mo_id"
									+ ") p1 where p0.mo_id = p1.mo_id and p0.time = p1.time");
			result[i] = buf.toString();
		}
		return result;
	}

	/**
	 * 按各指标的统计方式对每小时的历史数据进行统计的SQL语句
	 * 
	 * @param normalMetas
	 *            按统计方式（StatisticString）统计的指标列表
	 * @param primaryKey
	 *            该网元类型对应的被统计的指标主键内部名，没有主键时为null
	 * @return 对每小时的历史数据进行统计的SQL语句，指标列表为空时为null
	 */
	private String getSQL(List normalMetas, String primaryKey) {
		if (normalMetas.size() == 0) {
			return null;
		}
		// Each metric's aggregate function comes from STATISTIC_STRING, indexed by its store mode;
		// modes 4 and 5 never reach this list. Grouping by object and, when present, by key gives
		// one output row per insert row.
		StringBuffer buf = new StringBuffer(
				"select /*+ INDEX(p IDX_TF_TT_PERFORMANCE_ID_TIME) "
						+ "USE_NL(p,m) LEADING(m) */ p.mo_id");
		if (primaryKey != null) {
			buf.append(",p.").append(primaryKey);
		}
		for (Iterator it = normalMetas.iterator(); it.hasNext();) {
			PerformanceMetadata performance = (PerformanceMetadata) it.next();
			buf.append(',')
					.append(
							StatisticString.STATISTIC_STRING[performance
									.getStoreMode()]).append("(p.").append(
							performance.getFieldName()).append(')');
		}
		buf
				.append(" from tf_tt_performance p ,tf_tt_mo m where m.type=? and p.mo_id = m.id "
						+ "and p.time >= trunc(sysdate) + ?/24 and p.time < trunc(sysdate) + ?/24 and p.month=to_char(trunc(sysdate)+?/24,'mm') "
						+ "group by p.mo_id");
		if (primaryKey != null) {
			buf.append(",p.").append(primaryKey);
		}
		return buf.toString();
	}

	/**
	 * 设置补齐缺省统计时间的最大天数。
	 * 
	 * @param days
	 *            补齐缺省统计时间的最大天数，小于1时按1处理
	 */
	public void setSupplementalDay(int days) {
		// For example, 5 stays 5 and the start clamp becomes -120, while 0 or -2 become 1, so the
		// clamp is never later than -24.
		this.supplementalDay = (days > 1) ? days : 1;
	}
}
