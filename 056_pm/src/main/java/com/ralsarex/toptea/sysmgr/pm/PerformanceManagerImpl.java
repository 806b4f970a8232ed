/*
 * Keeps a live per-mo snapshot of the latest performance values, writes reported data to database
 * tables either at once or as per-period aggregates, and answers history queries by grouping rows
 * that share a start and end time. Reports enter through the updateSnap overloads, pass the
 * grade-ordered PerformanceProcess chain, and are merged into the snaps map under its lock. They
 * are then stored under a per-dotId UpdateTime lock, either directly or through a TempList
 * accumulator that emits an aggregate when a period rolls over. Accepted snapshots are published
 * as PerformanceEvent on the "performance" topic unless the mo's type is in the forbidden-type
 * set, which mirrors TF_TT_FORBIDEN_TYPE. Snapshots also arrive over the message topic through
 * PerformanceListener, which is registered on context refresh. readSnapFromFile and
 * writeSnaptoFile carry snaps and tempPerfs across restarts, and readSnapFromFile needs the data
 * source and event center to be set first.
 */
package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.exception.CallbackException;
import com.ralsarex.toptea.sysmgr.activemq.IMessageListener;
import com.ralsarex.toptea.sysmgr.activemq.MessageCenter;
import com.ralsarex.toptea.sysmgr.activemq.MessageConstants;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.PerformanceStore;
import com.ralsarex.toptea.sysmgr.cm.StatisticMetadata;
import com.ralsarex.toptea.sysmgr.cm.UpdateException;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;
import com.ralsarex.toptea.sysmgr.util.Table;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.Callback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.sql.DataSource;

import org.apache.log4j.Category;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 性能管理子系统实现
 * <p>
 * 依赖配置管理子系统、事件子系统
 */
public class PerformanceManagerImpl implements PerformanceManager,
		ApplicationListener {
	/**
	 * Equals 0x111, the mask that _updateSnap and updateSnap test, so this default passes that
	 * check; it also has bit 0x1 set, which lets a missing snapshot be created.
	 */
	private static final int DEFAULT_MODE = 273;
	private ConfigManager cm = null;

	private DataSource source;

	private Category logger = Category.getInstance(PerformanceManagerImpl.class);

	// 性能现场，包含了各设备的实时性能和统计性能，用以事件中使用
	private Map<String, PerformanceInfo> snaps = new ConcurrentHashMap<String, PerformanceInfo>();

	// 用于临时保存周期性能的暂存器
	private Map<String, TempList> tempPerfs = new HashMap<String, TempList>();

	// 强制实时性能不能延时的标志
	private boolean throwExWhenDataExpired = true;

	// 性能更新流程，数字越小处理的优先级越高
	private List processes = new ArrayList();

	private TopicEventCenter eventCenter;

	// 用以保存数据的实时性能现场文件名
	private String snapFileName;

	// 用以保存数据的周期性能文件名
	private String tempPerfFileName;

	// 新建mo第一次上报数据和超时间隔
	private static final long DEFAULT_ERROR_TIME_INTERVAL = 24 * 3600 * 1000;

	/**
	 * Largest amount, in milliseconds, by which a report's end time may lie ahead of the local
	 * clock; _updateSnap throws beyond it, while PerformanceListener only logs. The default is
	 * 86,400,000 ms, one day.
	 */
	private long errorTimeInterval = DEFAULT_ERROR_TIME_INTERVAL;

	/**
	 * 每个mo对象的最新数据时间
	 */
	private Map<String, UpdateTime> moObjects = new HashMap<String, UpdateTime>();

	/**
	 * Type names whose snapshot events passEventFilter suppresses; initForbidenTypes reloads it,
	 * and addForbidenType and deleteForbidenType keep it in step with the table.
	 */
	private HashSet<String> forbidenTypes = new HashSet<String>();

	private boolean systemSupportNTP = false;

    /**
     * Used only in onApplicationEvent to register the topic listener.
     */
    private MessageCenter messageCenter;

	public HashSet<String> getForbidenTypes() {
		// Returns the current set object; initForbidenTypes swaps in a new set, so a reference
		// held by a caller does not see later reloads.
		return this.forbidenTypes;
	}

	public void setSystemSupportNTP(boolean systemSupportNTP) {
		this.systemSupportNTP = systemSupportNTP;
	}

    public void setMessageCenter(MessageCenter messageCenter)
    {
        this.messageCenter = messageCenter;
    }

	/**
	 * 设置事件管理器
	 *
	 * @param eventCenter
	 */
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	/**
	 * 设置有效更新性能的时间跨度，单位为分钟，举例：为4小时时，性能上报时间在更新时间之后4小时的数据无效
	 *
	 * @param errorTimeIntervalMinute
	 */
	public void setErrorTimeIntervalMinute(int errorTimeIntervalMinute) {
		// Example: 240 minutes gives 240 * 60 * 1000 = 14,400,000 ms; the long literal makes the
		// last multiplication use long arithmetic.
		this.errorTimeInterval = errorTimeIntervalMinute * 60 * 1000l;
	}

	/**
	 * 从硬盘读取保存的现场和周期性能信息
	 */
	public void readSnapFromFile() {
		// 对实时性能现场进行反序列化
		long start = System.currentTimeMillis();
		// Restores the snapshot map saved by writeSnaptoFile; when no file exists, snaps keeps its
		// empty initial map.
		File snapFile = new File(snapFileName);
		if (snapFile.exists()) {
			if (snapFile.isFile()) {
				ObjectInputStream ois = null;
				try {
					ois = new ObjectInputStream(new BufferedInputStream(
							new FileInputStream(snapFile)));
					// The deserialized map replaces the field outright, so any entries put before
					// this call are discarded.
					this.snaps = (Map) ois.readObject();
					logger.info("init PerformanceManager snaps with "
							+ (System.currentTimeMillis() - start) + "");
				} catch (Exception e) {
					logger.error("", e);
				} finally {
					BeanUtil.closeResource(ois);
					// The file is deleted in finally, after success and after failure alike, so
					// the same file is never loaded twice.
					snapFile.delete();
				}
			} else {
				// The path exists but is not a regular file, such as a directory; nothing is
				// loaded from it.
				logger.fatal("");
			}
		}

		// 对周期性能进行反序列化
		start = System.currentTimeMillis();
		// Same restore-then-delete sequence for the per-mo TempList accumulators.
		File tempFile = new File(tempPerfFileName);
		if (tempFile.exists()) {
			if (tempFile.isFile()) {
				ObjectInputStream ois = null;
				try {
					ois = new ObjectInputStream(new BufferedInputStream(
							new FileInputStream(tempFile)));
					this.tempPerfs = (Map) ois.readObject();
					logger.info("init PerformanceManager tempPerfs with "
							+ (System.currentTimeMillis() - start) + "");
				} catch (Exception e) {
					logger.error("", e);
				} finally {
					BeanUtil.closeResource(ois);
					tempFile.delete();
				}
			} else {
				logger.fatal("");
			}
		}

		// Queries the database through source, so the data source must be injected before this
		// method runs.
		initForbidenTypes();

		// eventCenter must be set before this call. The listener drops the cached state of mos
		// removed in the configuration.
		this.eventCenter.addListener(ConfigManager.TOPIC, new Listener() {
			@Override
			public String getId() {
				return this.toString();
			}

			@Override
			public void onEvent(EventObject evt) {
				MapEvent mapEvt = (MapEvent) evt;
				Map mapEvent = mapEvt.getMap();

				if (PerformanceManagerImpl.this.logger.isDebugEnabled()) {
					PerformanceManagerImpl.this.logger
							.debug("\u027e\ufffd\ufffd\ufffd\ufffd\ufffd. event:"
									+ evt);
				}

				String[] moIds = null;
				// The event map must carry the removed ids as a String[] under "moId"; any other
				// type there fails the cast.
				moIds = (String[]) mapEvent.get("moId");

				if (moIds == null) {
					if (PerformanceManagerImpl.this.logger.isDebugEnabled()) {
						PerformanceManagerImpl.this.logger.debug(""
								+ evt);
					}
					return;
				}
				// For each removed id, drops the snapshot, the UpdateTime and the pending
				// TempList, so no aggregate is later stored for it.
				for (int i = 0; i < moIds.length; ++i) {
					PerformanceManagerImpl.this.snaps.remove(moIds[i]);
					PerformanceManagerImpl.this.moObjects.remove(moIds[i]);
					PerformanceManagerImpl.this.tempPerfs.remove(moIds[i]);
				}
				if (PerformanceManagerImpl.this.logger.isDebugEnabled()) {
					PerformanceManagerImpl.this.logger.debug(""
							+ evt);
				}
			}

			@Override
			public boolean accepts(EventObject evt) {
				// Only MapEvents whose "type" entry equals "removeMo" reach onEvent.
				if (!(evt instanceof MapEvent)) {
					return false;
				}
				if ("removeMo".equals(((MapEvent) evt).getMap().get("type"))) {
					return true;
				}
				return false;
			}

		});
	}

	/**
	 * 清理指定设备的实时性能现场
	 *
	 * @param moId
	 *            设备标识
	 */
	public void cleanSnap(String moId) {
		// A later fetchSnap(moId) then builds a fresh empty snapshot for a known mo.
		this.snaps.remove(moId);
	}

	/**
	 * 清理所有设备的实时性能现场
	 *
	 */
	public void cleanAllSnaps() {
		this.snaps.clear();
	}

	/**
	 * 将保存现场信息的MAP和保存周期性能的MAP对象分别序列化到硬盘文件上
	 *
	 */
	public void writeSnaptoFile() {
		// Writes snaps and then tempPerfs to the configured files, the same files that
		// readSnapFromFile loads and deletes.
		File snapFile = new File(this.snapFileName);
		File dir = snapFile.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(snapFile)));
			oos.writeObject(this.snaps);
		} catch (IOException e) {
			logger.error("", e);
			// A failed write deletes the partial file, so the next readSnapFromFile finds no
			// truncated data.
			snapFile.delete();
		} finally {
			BeanUtil.closeResource(oos);
		}
		File tempPerfFile = new File(this.tempPerfFileName);
		dir = tempPerfFile.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			// oos is reused for the second stream; the first stream was passed to closeResource in
			// the preceding finally.
			oos = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(tempPerfFile)));
			oos.writeObject(this.tempPerfs);
		} catch (IOException e) {
			logger.error("", e);
			tempPerfFile.delete();
		} finally {
			BeanUtil.closeResource(oos);
		}
	}

	/**
	 *
	 * @param mode
	 *            int 查询模式
	 * @param moId
	 *            String
	 * @param beginTime
	 *            long 起始时间(包含)
	 * @param endTime
	 *            long 终止时间(不包含)
	 * @return Performance[]
	 */
	public PerformanceInfo[] fetchPerformance(int mode, String moId,
			long beginTime, long endTime) {
		// Integer.MAX_VALUE as maxPeriods leaves the time window as the effective bound.
		return fetchPerformance(mode, moId, beginTime, endTime, Integer.MAX_VALUE);
	}

	public PerformanceInfo[] fetchPerformance(int mode, String moId,
			long beginTime, long endTime, int max) {
		// Integer.MAX_VALUE as maxRecords; the callback version also treats 0 as no record limit.
		return fetchPerformance(mode, moId, beginTime, endTime, max, Integer.MAX_VALUE);
	}

	/**
	 * Rebuilds a snapshot as of the given instant from the store table. Rows are read newest first
	 * and grouped by (time, endtime). Each older group's table is updated with the result
	 * accumulated so far, using mode 273, so newer values are applied over older ones, and that
	 * group becomes the new accumulator. Reading stops as soon as checker finds no null cell.
	 * Returns null for an unknown mo, for no matching rows, or on a failure.
	 */
	public PerformanceInfo fetchSnap(String moId, long time) {
		Connection con = null;
		PreparedStatement ps = null;
		MoInfo mo = this.cm.findMoById(moId);
		if (mo == null) {
			logger.error("mo not found");
			return null;
		}
		MetadataInfo type = mo.getType();
		String[] names = type.getPerfNames();

		PerformanceMetadata[] perfs = new PerformanceMetadata[names.length];
		String pKey = type.getPrimaryKey();
		int keyIndex = -1;
		for (int i = 0; i < names.length; ++i) {
			perfs[i] = type.getPerformance(names[i]);
			if (names[i].equals(pKey)) {
				keyIndex = i;
			}
		}

		PerformanceInfo pi = null;
		String sql = null;
		int max = 0;
		// A mo-level maxStoreTime of 0 defers to the type's value; 1 selects the day table
		// tf_tt_PERF_DAY, and any other value selects tf_tt_performance.
		if (mo.getMaxStoreTime() == 0) {
			max = type.getMaxStoreTime();
		} else {
			max = mo.getMaxStoreTime();
		}
		switch (max) {
		case 1:
			// The upper bound excludes the instant itself; the lower bound is the same timestamp
			// minus 1 in the database's own date arithmetic.
			sql = "select /*+ INDEX(tf_tt_PERF_DAY IDX_TF_TT_PERF_DAY_ID_TIME) */ * from tf_tt_PERF_DAY "
					+ "where mo_id=? and time>?-1 and time<? order by time desc,endtime desc";
			break;
		default:
			sql = "select /*+ INDEX(tf_tt_PERFORMANCE IDX_TF_TT_PERFORMANCE_ID_TIME) */ * from tf_tt_performance "
					+ "where mo_id=? and time>?-1 and time<? order by time desc,endtime desc";
		}

		ResultSet rs;
		try {
			con = this.source.getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, moId);
			ps.setTimestamp(2, new Timestamp(time));
			ps.setTimestamp(3, new Timestamp(time));
			rs = ps.executeQuery();
			long lastTime = 0;
			long lastEndTime = 0;
			Table t = new Table(names, keyIndex);
			// 17 (0x11) is the mode for merging single rows into a group's table; 273 (0x111) is
			// the mode for folding one group into another.
			int standardTableMode = 17;
			int updateTableMode = 273;
			while (rs.next()) {
				long newTime = rs.getTimestamp("TIME").getTime();
				long newEndTime = getEndTime(CYCLE_REAL, rs, newTime);
				// A change in either the start or the end time closes the current group, so rows
				// with equal time but different endtime form separate groups.
				if ((newTime != lastTime) || (newEndTime != lastEndTime)) {
					// lastTime 0 means no group is open yet, so the first row closes nothing.
					if (lastTime != 0) {
						PerformanceInfo p = new PerformanceInfo(moId, t, lastTime);
						// Every column of the closed group gets the group's end time, since all
						// its rows shared one endtime.
						long[] nt = new long[p.getTimes().length];
						for (int k = 0; k < nt.length; ++k) {
							nt[k] = lastEndTime;
						}
						p.setEndTimes(nt);
						if (pi == null) {
							pi = p;
						} else {
							p.getTable().updateTable(pi.getTable(),
									updateTableMode);
							updateTime(p, pi);
							pi = p;
						}

						// Returns early once every cell is filled, so older rows are never read.
						if (checker(pi)) {
							return pi;
						}
					}
					lastTime = newTime;
					lastEndTime = newEndTime;
					t = new Table(names, keyIndex);
				}

				// Each row becomes a one-line Table merged into the group table, so several rows
				// with the same times are combined through updateTable rather than appended.
				Object[] values = new Object[names.length];
				for (int i = 0; i < perfs.length; ++i) {
					String value = rs.getString(perfs[i].getFieldName());
					if ("".equals(value)) {
						values[i] = null;
					}
					values[i] = value;
				}
				Table td = new Table(names, keyIndex);
				td.addLine(values);
				t.updateTable(td, standardTableMode);
			}
			// No rows were read, and pi is still null here.
			if(lastTime == 0) {
				return pi;
			}

			// The loop never closes the last open group, so it is finished here and folded into
			// the accumulator in the same way.
			PerformanceInfo p = new PerformanceInfo(moId, t, lastTime);
			long[] nt = new long[p.getTimes().length];
			for (int k = 0; k < nt.length; ++k) {
				nt[k] = lastEndTime;
			}
			p.setEndTimes(nt);
			if (pi == null) {
				// checker is called here only for its effect of zeroing the times of columns that
				// are null in every row.
				checker(p);
				return p;
			}
			p.getTable().updateTable(pi.getTable(),
					updateTableMode);
			updateTime(p, pi);
			checker(p);
			return p;

		}
		catch (Exception ex) {
			logger.error("", ex);
			return null;
		}
		finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Folds the accumulated result's times into group p: each column's start and end time become
	 * the later of the two, written into the arrays that p returns. Example: start times 100 and
	 * 200 give 200.
	 */
	private void updateTime(PerformanceInfo p, PerformanceInfo pi) {
		long[] new_time = p.getStartTimes();
		long[] s2_time = p.getEndTimes();
		for (int i = 0; i < new_time.length; ++i) {
			new_time[i] = Math.max(new_time[i], pi.getStartTimes()[i]);
			s2_time[i] = Math.max(s2_time[i], pi.getEndTimes()[i]);
		}
	}

	/**
	 * Returns true when the table has no rows or no cell is null, and false otherwise. A column
	 * that is null in every row gets start and end time 0, so it does not carry a time it has no
	 * value for. Example: rows [[1, null], [2, null]] zero column 1's times and return false; [[1,
	 * 2], [3, null]] leave the times unchanged and also return false.
	 */
	private boolean checker(PerformanceInfo pi) {
		if (pi.getTable().getRow() == 0) {
			return true;
		}
		boolean is_null = false;
		Object[][] values = pi.getValues();
		for (int i = 0; i < values[0].length; ++i) {
			if (values[0][i] == null) {
				is_null = true;
				boolean column_null = true;
				for (int j = 1; j < values.length; ++j) {
					if (values[j][i] != null) {
						column_null = false;
						break;
					}
				}
				if(column_null) {
					pi.getStartTimes()[i] =0;
					pi.getEndTimes()[i] = 0;
				}
			} else if (!is_null) {
				for (int j = 1; j < values.length; ++j) {
					if (values[j][i] == null) {
						is_null = true;
						break;
					}
				}
			}
		}

		if (is_null) {
			return false;
		}
		return true;
	}

	public PerformanceInfo[] fetchPerformance(int periodType, String moId, long beginTime, long endTime, int maxPeriods, int maxRecords) {
		// Collects every PerformanceInfo handed to the callback, in delivery order, that is,
		// newest period first.
		final ArrayList pfs = new ArrayList(100);
		fetchPerformance(periodType, moId, beginTime, endTime, maxPeriods, maxRecords, new Callback() {
			@Override
			public Object call(Object obj) {
				pfs.add(obj);
				return null;
			}
		});
		PerformanceInfo[] result = new PerformanceInfo[pfs.size()];
		pfs.toArray(result);
		return result;
	}

	@Override
	public void fetchPerformance(int periodType, String moId, long beginTime, long endTime, int maxPeriods, int maxRecords, Callback callback) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs;
		MoInfo mo = this.cm.findMoById(moId);
		if (mo == null) {
			logger.error("mo not found");
			return;
		}
		MetadataInfo type = mo.getType();
		String[] names = type.getPerfNames();

		PerformanceStore[] perfs = new PerformanceStore[names.length];
		String pKey = type.getPrimaryKey();
		int keyIndex = -1;
		for (int i = 0; i < names.length; ++i) {
			perfs[i] = type.getPerformance(names[i]);
			if (names[i].equals(pKey)) {
				keyIndex = i;
			}
		}

		PerformanceStore[] stats = null;


		// Daily results add only the statistic columns of mode 16, monthly results add all of
		// them, and other period types add none; the added names follow the perf names, so their
		// values sit at perfs.length + i.
		switch (periodType) {
			case CYCLE_DAY: {
				List l_t = new ArrayList();
				Iterator it = type.getStatisticPerformances().iterator();
				while (it.hasNext()) {
					StatisticMetadata s_m = (StatisticMetadata) it.next();
					if (s_m.getMode() == 16) {
						l_t.add(s_m);
					}
				}
				stats = new PerformanceStore[l_t.size()];
				l_t.toArray(stats);
				break;
			}
			case CYCLE_MONTH: {
				stats = new PerformanceStore[type.getStatisticPerformances()
						.size()];
				type.getStatisticPerformances().toArray(stats);
				break;
			}
			default: {
				stats = new PerformanceStore[0];
			}
		}
		if (stats.length > 0) {
			String[] new_names = new String[names.length + stats.length];
			System.arraycopy(names, 0, new_names, 0, names.length);
			for (int i = 0; i < stats.length; ++i) {
				new_names[names.length + i] = stats[i].getName();
			}
			names = new_names;
		}

		int max = 0;
		if (mo.getMaxStoreTime() == 0) {
			max = type.getMaxStoreTime();
		} else {
			max = mo.getMaxStoreTime();
		}
		String sql = null;
		switch (max) {
			case 1: {
				sql = "select /*+ INDEX(tf_tt_PERF_DAY IDX_TF_TT_PERF_DAY_ID_TIME) */ * from tf_tt_PERF_DAY where mo_id=? and time>=? and time<? order by time desc,endtime desc";
				break;
			}
			default: {
				sql = "select /*+ INDEX(tf_tt_PERFORMANCE IDX_TF_TT_PERFORMANCE_ID_TIME) */ * from tf_tt_performance where mo_id=? and time>=? and time<? order by time desc,endtime desc";
				break;
			}
		}

		String dailySql = "select * from tf_tt_daily_performance where mo_id=? and time>=? and time<? order by time desc,endtime desc";
		String weeklySql = "select * from tf_tt_weekly_performance where mo_id=? and time>=? and time<? order by time desc,endtime desc";
		String monthlySql = "select * from tf_tt_monthly_performance where mo_id=? and time>=? and time<? order by time desc,endtime desc";
		String quarterlySql = "select * from tf_tt_quarterly_performance where mo_id=? and time>=? and time<? order by time desc,endtime desc";
		String hourlySql = "select /*+ INDEX(tf_tt_hourly_performance IDX_TF_TT_HOURLY_PERF_ID_TIME) */ * from tf_tt_hourly_performance where mo_id=? and time>=? and time<? order by time desc,endtime desc";
		// Indexed by periodType, so each SQL's position here must equal the numeric value of the
		// matching cycle constant; index 0 is the store table chosen by max. Any periodType
		// outside 0..5 throws ArrayIndexOutOfBoundsException, which the catch below logs.
		String sqls[] = {sql, dailySql,weeklySql,monthlySql,quarterlySql,hourlySql };

		try {
			con = this.source.getConnection();

			ps = con.prepareStatement(sqls[periodType]);
			ps.setString(1, moId);
			ps.setTimestamp(2, new Timestamp(beginTime));
			ps.setTimestamp(3, new Timestamp(endTime));
			rs = ps.executeQuery();
			int periods = 0;
			int rows = 0;
			long lastTime  = 0;
			long lastEndTime = 0;
			Table t = new Table(names, keyIndex);
			int mode = 17;
			while (rs.next()) {
				long newTime = rs.getTimestamp("TIME").getTime();
				long newEndTime = getEndTime(periodType, rs, newTime);
				if((newTime != lastTime) ||(newEndTime !=lastEndTime)) {
					// periods counts every group opened, including the one that exceeds
					// maxPeriods.
					periods++;
					if(lastTime != 0) {
						PerformanceInfo p = new PerformanceInfo(moId, t, lastTime);
						long[] nt = new long[p.getTimes().length];
						for(int k=0 ;k<nt.length;++k) {
							nt[k] = lastEndTime;
						}
						p.setEndTimes(nt);
						callback.call(p);
						rows += p.getTable().getRow();
						// A maxRecords of 0 disables the row limit. The limit is checked only
						// after whole groups, so it can be overshot: with maxRecords 3 and groups
						// of 2 rows, two groups (4 rows) are delivered before the loop stops.
						if(maxRecords != 0 && rows >= maxRecords) {
							break;
						}
					}
					lastTime = newTime;
					lastEndTime = newEndTime;
					t = new Table(names, keyIndex);
				}
				// Example with maxPeriods 1: the first row opens group 1; a row with new times
				// closes and delivers group 1, counts period 2 and stops here, and the final block
				// below is skipped.
				if(periods > maxPeriods) {
					break;
				}
				Object[] values = new Object[names.length];
				for (int i = 0; i < perfs.length; ++i) {
					String value = rs.getString(perfs[i].getFieldName());
					if ("".equals(value)) {
						values[i] = null;
					}
					values[i] = value;
				}

				for (int i = 0; i < stats.length; ++i) {
					String value = rs.getString(stats[i].getFieldName());
					if ("".equals(value)) {
						values[perfs.length + i] = null;
					}
					values[perfs.length + i] = value;
				}

				Table td = new Table(names, keyIndex);
				td.addLine(values);
				t.updateTable(td, mode);
			}

			// The last group is delivered only when neither limit stopped the loop and at least
			// one row was read.
			if(periods <= maxPeriods && (maxRecords == 0 || rows < maxRecords) && lastTime != 0) {
				PerformanceInfo p = new PerformanceInfo(moId, t, lastTime);
				long[] nt = new long[p.getTimes().length];
				for(int k=0 ;k<nt.length;++k) {
					nt[k] = lastEndTime;
				}
				p.setEndTimes(nt);
				callback.call(p);
			}
		}
		catch(CallbackException ex) {
			// CallbackException is passed on, so a callback can abort the query; other failures
			// are logged, and groups already delivered stay delivered.
			throw ex;
		}
		catch (Exception ex) {
			logger.error("", ex);
		}
		finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * @param moIds
	 */
	public PerformanceInfo[] fetchPerformance(int periodType, String[] moIds) {
		// Entries line up with moIds; an entry is null when that mo is unknown, has no rows, or
		// its query fails.
		PerformanceInfo[] pis = new PerformanceInfo[moIds.length];
		for(int i=0 ;i<pis.length;++i) {
			pis[i] = fetchPerformance(periodType, moIds[i]);
		}
		return pis;
	}

	/**
	 * Returns up to maxPeriods of the newest periods with no time window, newest first. Rows of
	 * one period are appended with addLine rather than merged as in the windowed query. Returns
	 * null for an unknown mo or a failed query, and an empty array when no rows match.
	 */
	public PerformanceInfo[] fetchPerformance(int periodType, String moId, int maxPeriods) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs;
		MoInfo mo = this.cm.findMoById(moId);
		if (mo == null) {
			logger.error("mo not found");
			return null;
		}
		MetadataInfo type = mo.getType();
		String[] names = type.getPerfNames();

		PerformanceMetadata[] perfs = new PerformanceMetadata[names.length];
		String pKey = type.getPrimaryKey();
		int keyIndex = -1;
		for (int i = 0; i < names.length; ++i) {
			perfs[i] = type.getPerformance(names[i]);
			if (names[i].equals(pKey)) {
				keyIndex = i;
			}
		}

		PerformanceStore[] stats = null;

		switch (periodType) {
		case CYCLE_DAY: {
			List l_t = new ArrayList();
			Iterator it = type.getStatisticPerformances().iterator();
			while (it.hasNext()) {
				StatisticMetadata s_m = (StatisticMetadata) it.next();
				if (s_m.getMode() == 16) {
					l_t.add(s_m);
				}
			}
			stats = new PerformanceStore[l_t.size()];
			l_t.toArray(stats);
			break;
		}
		case CYCLE_MONTH: {
			stats = new PerformanceStore[type.getStatisticPerformances()
					.size()];
			type.getStatisticPerformances().toArray(stats);
			break;
		}
		default: {
			stats = new PerformanceStore[0];
		}
		}
		if (stats.length > 0) {
			String[] new_names = new String[names.length + stats.length];
			System.arraycopy(names, 0, new_names, 0, names.length);
			for (int i = 0; i < stats.length; ++i) {
				new_names[names.length + i] = stats[i].getName();
			}
			names = new_names;
		}

		List pis = new ArrayList();
		int max = 0;
		if (mo.getMaxStoreTime() == 0) {
			max = type.getMaxStoreTime();
		} else {
			max = mo.getMaxStoreTime();
		}
		String sql = null;
		switch (max) {
		case 1: {
			sql = "select /*+ INDEX(TF_TT_PERF_DAY IDX_TF_TT_PERF_DAY_ID_TIME) */ * from TF_TT_PERF_DAY where mo_id=? order by time desc,endTime desc";
			break;
		}
		default: {
			sql = "select /*+ INDEX(TF_TT_PERFORMANCE IDX_TF_TT_PERFORMANCE_ID_TIME) */ * from TF_TT_PERFORMANCE where mo_id=? order by time desc,endTime desc";
			break;
		}
		}

		String dailySql = "select * from tf_tt_daily_performance where mo_id=? order by time desc,endtime desc";
		String weeklySql = "select * from tf_tt_weekly_performance where mo_id=? order by time desc,endtime desc";
		String monthlySql = "select * from tf_tt_monthly_performance where mo_id=? order by time desc,endtime desc";
		String quarterlySql = "select * from tf_tt_quarterly_performance where mo_id=? order by time desc,endtime desc";
		String hourlySql = "select /*+ INDEX(tf_tt_hourly_performance IDX_TF_TT_HOURLY_PERF_ID_TIME) */ * from tf_tt_hourly_performance where mo_id=? order by time desc,endtime desc";
		String sqls[] = {sql, dailySql,weeklySql,monthlySql,quarterlySql,hourlySql };

		try {
			con = this.source.getConnection();
			ps = con.prepareStatement(sqls[periodType]);
			ps.setString(1, moId);
			rs = ps.executeQuery();
			int periods = 0;
			long lastTime=0;
			long lastEndTime =0;
			Table t = new Table(names, keyIndex);
			while (rs.next()) {
				long newTime = rs.getTimestamp("TIME").getTime();
				long newEndTime = getEndTime(periodType, rs, newTime);

				if ((newTime != lastTime) || (newEndTime != lastEndTime)) {
					periods++;
					if (lastTime != 0) {
						PerformanceInfo p = new PerformanceInfo(moId, t, lastTime);
						long[] nt = new long[p.getTimes().length];
						for(int k=0 ;k<nt.length;++k) {
							nt[k] = lastEndTime;
						}
						p.setEndTimes(nt);
						pis.add(p);
					}
					lastTime = newTime;
					lastEndTime = newEndTime;
					t = new Table(names, keyIndex);
				}
				// Same period cap as the windowed query: the group that would exceed maxPeriods is
				// counted, but none of its rows is kept.
				if (periods > maxPeriods) {
					break;
				}

				Object[] values = new Object[names.length];

				for (int i = 0; i < perfs.length; ++i) {
					String value = rs.getString(perfs[i].getFieldName());
					if ("".equals(value)) {
						values[i] = null;
					}
					values[i] = value;
				}

				for (int i = 0; i < stats.length; ++i) {
					String value = rs.getString(stats[i].getFieldName());
					if ("".equals(value)) {
						values[perfs.length + i] = null;
					}
					values[perfs.length + i] = value;
				}

				t.addLine(values);
			}

			// Adds the last open group unless the cap was hit or no row was read.
			if (periods <= maxPeriods && lastTime != 0) {
				PerformanceInfo p = new PerformanceInfo(moId, t, lastTime);
				long[] nt = new long[p.getTimes().length];
				for(int k=0 ;k<nt.length;++k) {
					nt[k] = lastEndTime;
				}
				p.setEndTimes(nt);
				pis.add(p);
			}
			PerformanceInfo[] result = new PerformanceInfo[pis.size()];
			pis.toArray(result);
			return result;
		}
		catch (Exception ex) {
			logger.error("", ex);
			return null;
		}
		finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Derives a group's end time: raw data reads the ENDTIME column, each other period type adds
	 * its span to the start, and an unlisted type yields -1. Example: a daily start of 0 gives
	 * 86,400,000, a weekly start adds 604,800,000, and an hourly start adds 3,600,000.
	 */
	private long getEndTime(int periodType, ResultSet rs, long lastTime) throws SQLException  {
		long lastEndTime = -1;
		final long ONE_DAY_MILLS = 1000 * 24 * 3600;
		final long ONE_WEEK_MILLS = ONE_DAY_MILLS * 7;
		final long ONE_HOUR_MILLS = 1000 * 3600;
		GregorianCalendar calendar;
		switch (periodType) {
			case CYCLE_REAL : {
                lastEndTime = rs.getTimestamp("ENDTIME").getTime();
                break;
            }
			case CYCLE_DAY: {
                lastEndTime = lastTime + ONE_DAY_MILLS;
                break;
            }
			case CYCLE_WEEK: {
                lastEndTime = lastTime + ONE_WEEK_MILLS;
                break;
            }
			case CYCLE_MONTH : {
                calendar = new GregorianCalendar();
                calendar.setTimeInMillis(lastTime);
                // Relies on the default lenient GregorianCalendar: month index 11 (December) plus
                // 1 rolls over to January of the next year.
                calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH) + 1);
                lastEndTime = calendar.getTimeInMillis();
                break;
            }
			case CYCLE_QUARTER: {
                calendar = new GregorianCalendar();
                calendar.setTimeInMillis(lastTime);
                // A quarter ends three months after its start (1 + 2).
                calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH) + 1 +2);
                lastEndTime = calendar.getTimeInMillis();
                break;
            }
            case CYCLE_HOUR: {
                lastEndTime = lastTime + ONE_HOUR_MILLS;
                break;
            }
		}

		return lastEndTime;
	}

	/**
	 *
	 * @param mode
	 *            int 查询模式
	 * @param moId
	 *            String
	 * @return Performance
	 */
	public PerformanceInfo fetchPerformance(int mode, String moId) {
		// maxPeriods 1 keeps only the newest period; null when there is none.
		PerformanceInfo[] pis = fetchPerformance(mode, moId,
				1);
		if (pis == null || pis.length == 0) {
			return null;
		}
		return pis[0];
	}

	/**
	 * 按实时模式查询性能
	 *
	 * @param moId
	 *            String
	 * @param beginTime
	 *            long
	 * @param endTime
	 *            long
	 * @return Performance[]
	 */
	public PerformanceInfo[] fetchPerformance(String moId,
			long beginTime, long endTime) {
		// Period type 0 selects sqls[0], the store table chosen by maxStoreTime.
		return fetchPerformance(0, moId, beginTime, endTime);
	}

	/**
	 * Returns the cached snapshot. For a known mo with no snapshot, it creates an empty one (no
	 * rows, time 0) over the type's perf names and caches it; an unknown mo gives null and caches
	 * nothing.
	 */
	public PerformanceInfo fetchSnap(String moId) {
		PerformanceInfo pi = this.snaps.get(moId);
		if(pi != null) {
			return pi;
		}
		MoInfo mo = this.cm.findMoById(moId);
		if(mo == null) {
			return null;
		}
		List l_t = mo.getType().getPerformances();
		String[] names = new String[l_t.size()];
		String pKey = mo.getType().getPrimaryKey();
		boolean isKey = mo.getType().isPrimaryKey();
		int key = -1;
		for(int i=0 ;i<l_t.size();++i) {
			names[i] = ((PerformanceMetadata)l_t.get(i)).getName();
			// The key index is set only when the type declares a primary key, and only for the
			// first name that matches.
			if(isKey && key ==-1 && names[i].equals(pKey)) {
				key = i;
			}
		}
		pi = new PerformanceInfo(moId, names, key,0l, new Object[0][names.length]);
		this.snaps.put(moId, pi);
		return pi;
	}

	/**
	 * 更新实时性能，当有数据上报时此方法被数据采集子系统使用<br>
	 * 此方法会把Performance的数据更新到现场数据后再入库，如想后期将这些数据备份到历史性能中则应进行更新数据处理流程的扩展
	 * <br>
	 * <strong>使用本方法要特别注意多线程的并发处理情况，即同一个设备有多个性能数据上报，如果出现问题另外设计接口
	 * </strong>
	 *
	 * @param performances
	 *            Performance[] 需要更新的性能数组
	 * @see #updateSnap(Performance)
	 * @see #updateSnap(Performance,int)
	 *
	 */
	public void updateSnap(Performance[] performances) {
		// With throwOnError true, the first failing report aborts the batch, and no event is fired
		// for reports already applied.
		updateSnap(performances, true);
	}

	/**
	 * 更新实时性能
	 *
	 * @param performances Performance[]
	 * @param throwOnError boolean true - 出错时抛出异常；false - 出错时输出告警信息，不抛出异常
	 */
	public void updateSnap(Performance[] performances, boolean throwOnError) {
		if (performances == null || performances.length == 0) {
			return;
		}
		if(performances.length > 1) {
			if(logger.isDebugEnabled()) {
				logger.debug("");
				for(int i=0 ;i<performances.length;++i) {
					logger.debug(performances[i]);
				}
			}
			// Reports sharing moId, begin time and end time are folded into one, so each such
			// group updates the snapshot once.
			performances = unitePerfs(performances);
			if(logger.isDebugEnabled()) {
				logger.debug("");
				for(int i=0 ;i<performances.length;++i) {
					logger.debug(performances[i]);
				}
			}
		}
		else if(logger.isDebugEnabled()) {
			StringBuffer text = new StringBuffer("");
			for(int i=0 ;i<performances.length;++i) {
				text.append("\n").append(performances[i]);
			}
			text.append("");
			logger.debug(text.toString());
		}

		String[][] heads = new String[performances.length][];
		List pis = new ArrayList();
		for (int i = 0; i < performances.length; i++) {
			// Indexed by the count of snapshots collected so far, so this head is kept only if the
			// report yields a snapshot; otherwise the next report overwrites the slot, leaving
			// heads parallel to pis. The head is read before _updateSnap, which can standardize
			// the reported table.
			heads[pis.size()] = performances[i].getTable().getHead();
			try {
				PerformanceInfo pi = _updateSnap(performances[i], DEFAULT_MODE);
				if (pi != null) {
					pis.add(pi);
				}
			}
			catch(RuntimeException ex) {
				// With throwOnError false, a failing report is logged and skipped, and the rest
				// are still applied.
				if(throwOnError) {
					throw ex;
				}
				else {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}
		if (pis.size() > 0) {
			PerformanceInfo[] ss = new PerformanceInfo[pis.size()];
			pis.toArray(ss);

			// Snapshots whose type is forbidden are filtered out inside fireUpdateSnaps.
			fireUpdateSnaps(ss, heads);
		}
	}

	/**
	 * 合并数据
	 * @param performances Performance[]
	 * @return Performance[]
	 */
	public Performance[] unitePerfs(final Performance[] performances) {
		// Needs at least one element, since ps[0] is read unconditionally. The array is copied,
		// but the Performance objects are shared, so the first report of each equal group has its
		// table changed in place. Example: [A(t1), B(t1), A(t1)] sorts to [A, A, B] and yields two
		// entries.
		Performance[] ps = new Performance[performances.length];
		System.arraycopy(performances, 0, ps, 0, performances.length);
		Comparator comparator = new PerformanceComparator();
		Arrays.sort(ps, comparator);
		List list = new ArrayList();
		Performance last_p = ps[0];
		list.add(ps[0]);
		MoInfo mo = null;
		for(int i=1 ;i<ps.length;++i) {
			int re = comparator.compare(last_p, ps[i]);
			if(re == 0) {
				mo = unitePerfs(last_p, ps[i], mo);
			}
			else {
				last_p = ps[i];
				// The mo lookup is cached within a group and reset when a new group starts.
				mo= null;
				list.add(ps[i]);
			}
		}
		Performance[] result = new Performance[list.size()];
		list.toArray(result);
		Arrays.sort(result, comparator);
		return result;
	}

	/**
	 * Aligns both tables to the union of their names in the type's declared order, then merges
	 * more into one with mode 273. Example: type order [a, b, c], one has [c, a] and more has [b];
	 * both become [a, b, c]. An unknown mo returns null and leaves both tables untouched.
	 */
	private MoInfo unitePerfs(final Performance one,final Performance more, MoInfo mo) {
		if(mo == null) {
			mo = this.cm.findMoById(more.getMoId());
			if(mo == null) {
				return null;
			}
		}
		String[] names = new String[mo.getType().getPerformances().size()];
		int i=0;
		for(int j=0 ;j<names.length;++j) {
			String name = ((PerformanceMetadata)mo.getType().getPerformances().get(j)).getName();
			if(search(one.getNames(), name) || search(more.getNames(), name)) {
				names[i] = name;
				i++;
			}
		}
		String[] nn= new String[i];
		System.arraycopy(names, 0, nn, 0, nn.length);
		one.getTable().standard(nn);
		more.getTable().standard(nn);
		one.getTable().updateTable(more.getTable(), 273);
		return mo;
	}

	private boolean search(String[] ss, String value) {
		for(int i=0 ;i<ss.length;++i) {
			if(value.equals(ss[i])) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 更新实时性能的方法
	 *
	 * @param performances
	 *            Performance[]
	 * @param mode
	 *            int 更新模式，如果mode是非插入模式而实时数据不存在则不会插入
	 */
	public void updateSnap(Performance[] performances, int[] mode) {
		// Each report uses its own mode. Unlike the boolean overload, duplicates are not merged,
		// and a RuntimeException from any report propagates.
		if (performances == null || performances.length == 0) {
			return;
		}
		if (performances.length != mode.length) {
			throw new IndexOutOfBoundsException(performances.length
					+ " != " + mode.length);
		}
		String[][] heads = new String[performances.length][];
		List pis = new ArrayList();
		for (int i = 0; i < performances.length; i++) {
			heads[pis.size()] = performances[i].getTable().getHead();
			PerformanceInfo pi = _updateSnap(performances[i], mode[i]);
			if (pi != null) {
				pis.add(pi);
			}
		}
		if (pis.size() > 0) {
			PerformanceInfo[] ss = new PerformanceInfo[pis.size()];
			pis.toArray(ss);

			fireUpdateSnaps(ss, heads);
		}
	}

	/**
	 * 更新实时性能
	 *
	 * @param performance Performance
	 */
	public void updateSnap(Performance performance) {
		long start = System.currentTimeMillis();
		updateSnap(performance, DEFAULT_MODE);
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("update Snap "
					+ (System.currentTimeMillis() - start));
		}
	}

	/**
	 * 更新实时性能
	 *
	 * @param performance Performance
	 * @param mode int
	 */
	public void updateSnap(final Performance performance, final int mode) {
		// The head is read before _updateSnap, which can standardize the reported table;
		// fireUpdateSnap ignores a null result.
		String[] head = performance.getTable().getHead();
		fireUpdateSnap(_updateSnap(performance, mode), head);
	}

	private PerformanceInfo _updateSnap(final Performance performance,
			final int mode) {
		// Stamps the start of this pass for ProcessDuration timing; the end stamp is added below
		// only when a snapshot results.
		performance.setProcessTime(ProcessDuration.appendProcessTime(performance.getProcessTime(), ProcessDuration.TIME_PM_BEGIN, System.currentTimeMillis()));

		if (logger.isDebugEnabled()) {
			logger.debug("update Snap:" + performance);
		}
		// A mode with none of the bits 0x1, 0x10 and 0x100 is dropped without any update.
		if ((mode & 0x111) == 0) {
			logger.debug("update mode = null");
			return null;
		}
		// Only future data is checked here. With the default one-day interval, a report ending 25
		// hours after now throws, while one ending 23 hours ahead passes.
		if (performance.getEndTime() - System.currentTimeMillis() > this.errorTimeInterval) {
			throw new BaseException(""
					+ performance);
		}
		MoInfo mo = cm.findMoById(performance.getMoId());
		if (mo == null) {
			logger.debug("mo is null,id is " + performance.getMoId());
			return null;
		}
		// The UpdateTime comes from the mo's dotId, while the snapshot itself is keyed by the
		// report's moId.
		PerformanceInfo info = _updateSnap(mo, performance,getMoObject(mo.getDotId()), mode);
		if (info != null) {
			info.setProcessTime(ProcessDuration.appendProcessTime(performance.getProcessTime(), ProcessDuration.TIME_PM_END, System.currentTimeMillis()));
		}
		return info;
	}

	/**
	 * Creates the holder on first use while holding the map's monitor, so concurrent callers for
	 * one dotId get the same object, whose monitor then serializes their storage.
	 */
	private UpdateTime getMoObject(String dotId) {
		UpdateTime t = null;
		synchronized (this.moObjects) {
			t = this.moObjects.get(dotId);
			if (t == null) {
				t = new UpdateTime(0,0);
				this.moObjects.put(dotId, t);
			}
		}
		return t;
	}

	/**
	 * 实时性能和历史性能共同调用这个方法，而此方法和更新现场和生成周期性能有关，所以调用此方法的方法要进行线程并发处理
	 * @param performance
	 *            Info
	 * @return PerformanceInfo
	 */
	private PerformanceInfo _updateSnap(final MoInfo mo,
			Performance performance,UpdateTime t, int mode) {
		// A process may return a replacement Performance, and null drops the report with no
		// snapshot and no storage. An exception from a process is logged, and the chain continues
		// with the Performance it was given.
		if (processes != null && processes.size() > 0) {
			Iterator it = processes.iterator();
			while (it.hasNext()) {
				PerformanceProcess process = (PerformanceProcess) it.next();
				try {
					performance = process.pass(performance, mode);
					if (performance == null) {
						if (logger.isDebugEnabled()) {
							logger.debug(""
									+ process.getClass()
									+ "");
						}
						return null;
					}
				}
				catch (Exception ex) {
					logger.error(""
							+ process.getClass()
							+ "" + performance, ex);
				}
			}
		}
		PerformanceInfo pi = null;

		// 整个现场对象上锁
		synchronized (this.snaps) {
			// An existing snapshot is merged by updateSnap(pi, performance, mode), and a false
			// result ends the pass with null; a missing snapshot is created only when the mode has
			// bit 0x1 set.
			pi = snaps.get(performance.getMoId());
			if (pi != null) {
				if (!updateSnap(pi, performance, mode)) {
					if (logger.isDebugEnabled()) {
						logger.debug("not update Snap with moId:"
								+ performance.getMoId());
					}
					return null;
				}
			} else {
				if ((mode & 1) != 0) {
					pi = createSnap(performance);
					if (logger.isDebugEnabled()) {
						logger.debug("create Snap with moId:"
								+ performance.getMoId());
					}
					snaps.put(performance.getMoId(), pi);
				}
			}
		}
		if (pi == null) {
			logger.info("snap is null with moId:" + performance.getMoId());
			return null;
		}

		synchronized(t) {
			// 更新现场结束后，入库
			int storeType = 0;
			// The mo's own storePeriod wins when positive, and 0 defers to the type's period; a
			// negative mo value, or a non-positive type value, leads to direct storage. Example:
			// mo 0 with type 300 gives storeType 300, which TempList.add reads as seconds.
			if (mo.getStorePeriod() == 0) {
				if (mo.getType().getStorePeriod() > 0) {
					// 按照一定周期生成性能
					storeType = mo.getType().getStorePeriod();
				}
			} else if (mo.getStorePeriod() > 0) {
				// 按照单个设备的周期上报性能
				storeType = mo.getStorePeriod();
			}

			// 直接更新当前数据到历史性能库
			if (storeType <= 0) {
				try {
					// Works on a cloned table, so renaming columns to the database field names
					// leaves the reported table unchanged.
					Performance perf = new Performance(performance.getMoId(),
							(Table) performance.getTable().clone(), performance
									.getBeginTime(), performance.getEndTime());
					perf.setNames(mo.getType().getPerfNames());
					perf.changeNames(mo.getType().getPerfFields());

					if (logger.isDebugEnabled()) {
						logger.debug("realtime save whit moId:"
								+ perf.getMoId() + "\n" + perf.getTable());
					}

					// 此处为保存实时性能，true表示更新，false表示插入
					int max = 0;
					if (mo.getMaxStoreTime() == 0) {
						max = mo.getType().getMaxStoreTime();
					} else {
						max = mo.getMaxStoreTime();
					}

					// 判断是时间一致，则采用update
					boolean update = false;
					// Updates instead of inserting when this report's begin and end equal those of
					// the last successful insert for this dotId and the type has no primary key.
					// Example: two reports both covering 10:00 to 10:05 mean the first inserts a
					// row and the second updates it.
					update = performance.getBeginTime() == t.startTime
							&& performance.getEndTime() == t.endTime
							// 有主键存储时不采用update操作
							&& !(mo.getType().isPrimaryKey());

					boolean result = storePerformance(perf, max, update);

					// The times are recorded only after a successful insert, so a failed or
					// skipped insert lets the next identical report insert again.
					if (!update && result) {
						t.endTime = performance.getEndTime();
						t.startTime = performance.getBeginTime();
					}
				}
				catch (Exception ex) {
					logger.error("", ex);
				}
			}
			// 缓存到临时变量中，到指定的时间后再入库
			else {
				// Types without perf names skip the accumulator; the snapshot is still returned.
				if (mo.getType().getPerfNames().length == 0) {
					return pi;
				}
				TempList t1 = null;
				synchronized (tempPerfs) {
					t1 = tempPerfs.get(performance.getMoId());
					if (t1 == null) {
						t1 = new TempList();
						tempPerfs.put(performance.getMoId(), t1);
					}
				}
				// add returns the finished previous period when this report starts a new one, and
				// null otherwise; that aggregate is always inserted, never updated.
				Performance perf = t1.add(performance, mo, storeType);
				if (perf != null) {

					if (logger.isDebugEnabled()) {
						logger.debug("period save with moId:" + perf.getMoId()
								+ "\n" + perf.getTable());
					}

					int max = 0;
					if (mo.getMaxStoreTime() == 0) {
						max = mo.getType().getMaxStoreTime();
					} else {
						max = mo.getMaxStoreTime();
					}
					try {
						storePerformance(perf, max, false);
					}
					catch (SQLException ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
			}

		}
		// The returned snapshot is the shared object held in snaps.
		return pi;

	}



	/**
	 * 根据Performance的标识创建合适的实时性能现场，不允许直接创建以外的mo的实时性能现场
	 *
	 * @param performance
	 *            Performance 必须是非空的，且名称和值要匹配
	 * @return Performance null表示mo不存在
	 */
	private PerformanceInfo createSnap(final Performance performance) {
		// Returns null for an unknown mo; the reported table is copied, so the snapshot does not
		// share rows with the report.
		MoInfo mo = cm.findMoById(performance.getMoId());
		if (mo == null) {
			return null;
		}
		Table table = null;
		try {
			table = (Table) performance.getTable().clone();
		}
		catch(CloneNotSupportedException ex) {
			throw new UpdateException(ex);
		}
		List p_t = mo.getType().getPerformances();
		String[] head = new String[p_t.size()];
		for (int i = 0; i < head.length; ++i) {
			head[i] = ((PerformanceMetadata) p_t.get(i)).getName();
		}
		// Aligns the copy to the type's perf names, giving the snapshot the type's full column
		// set.
		table.standard(head);
		long[] times = new long[table.getHead().length];
		// Columns the report carried get its time, and all others start at 0. Example: type [a, b,
		// c] and report [b] give times [0, t, 0].
		for (int i = 0; i < times.length; ++i) {
			times[i] = 0;
			for (int j = 0; j < performance.getNames().length; ++j) {
				if (head[i].equals(performance.getNames()[j])) {
					times[i] = performance.getTime();
				}
			}
		}
		return new PerformanceInfo(performance.getMoId(), table, times);
	}

	/**
	 * 修改现场实时性能，这个方法会把snap中对应的数据更新
	 *
	 * @param pi
	 *            PerformanceInfo 更新的实时性能现场
	 * @param performance
	 *            Performance 要求MoId和标识都一致，且时间要比snap的时间晚
	 * @param mode
	 *            int 更新模式
	 */
	public boolean updateSnap(final PerformanceInfo pi,
			final Performance performance, int mode) {
		// Rejects the update with false for a moId mismatch, a mode without the 0x111 bits, or an
		// unknown mo.
		if (!pi.getMoId().equals(performance.getMoId())) {
			this.logger.error("");
			return false;
		}
		if ((mode & 0x111) == 0) {
			this.logger.error("not permission");
			return false;
		}
		MoInfo mo = cm.findMoById(pi.getMoId());
		if (mo == null) {
			this.logger.error("not found mo");
			return false;
		}
		// p_time is the latest end time among the snapshot columns that this report carries.
		long p_time = getSnapTime(pi, performance.getNames());
		// Accepts only data no older than the snapshot: begin and end must both be at least
		// p_time, and equality with either marks a duplicate. Example: with p_time 1000, begin
		// 1200 and end 1500 are accepted, begin 1000 is rejected as a duplicate, and begin 900
		// goes to the expired branch.
		if (p_time <= performance.getBeginTime() && p_time <= performance.getEndTime()) {
			if (p_time != performance.getBeginTime() && p_time != performance.getEndTime()) {
				List l_t = mo.getType().getPerformances();
				int pKey = -1;
				String[] head = new String[l_t.size()];
				for (int i = 0; i < l_t.size(); ++i) {
					head[i] = ((PerformanceMetadata) l_t.get(i)).getName();
					if (head[i].equals(mo.getType().getPrimaryKey())) {
						pKey = i;
					}
				}

				// A report with no columns changes nothing.
				if (performance.getNames().length == 0) {
					logger.info("not update performance values");
					return false;
				}

				long[] times = pi.getTimes();
				Table table = pi.getTable();
				// Re-aligns the snapshot's table to the type's current names; index0 gives each
				// old column's new position, entries below 0 are skipped, and the times follow the
				// same mapping.
				int[] index0 = table.standard(head);
				if (index0 != null) {
					long[] new_times = new long[table.getHead().length];
					for (int i = 0; i < index0.length; ++i) {
						if (index0[i] >= 0) {
							new_times[index0[i]] = times[i];
						}
					}
					times = new_times;
				}

				// Pads or truncates times to the head length; new columns get 0.
				if(times.length != head.length) {
					long[] new_times = new long[head.length];
					for(int i=0 ;i<times.length && i<new_times.length;++i) {
						new_times[i] = times[i];
					}
					times = new_times;
				}
				Table t = performance.getTable();
				// The incoming table, which belongs to the caller, is aligned to the same head and
				// given the type's key index before it is merged with the given mode.
				int[] index = t.standard(head);
				t.setKey(pKey);
				table.updateTable(t, mode);
				// Reported columns get the report's time; when standard returns no index map,
				// every column gets it.
				if (index != null) {
					for (int i = 0; i < index.length; ++i) {
						if (index[i] >= 0) {
							try {
								times[index[i]] = performance.getTime();
							}
							catch(RuntimeException ex) {
								// Logs the head, the times and both index maps before rethrowing,
								// to show which mapping broke the index.
								logger.error(Arrays.asList(head));
								for(int k=0 ;k<times.length;++k) {
									logger.error("times[" + k +"]=" + times[k]);
								}
								for(int k=0 ;k<index.length;++k) {
									logger.error("index[" + k +"]=" + index[k]);
								}

								for(int k=0 ;k<index0.length;++k) {
									logger.error("index0[" + k +"]=" + index0[k]);
								}

								for(int k=0 ;k<pi.getTable().getHead().length;++k) {
									logger.error("head[" + k +"]=" + pi.getTable().getHead()[k]);
								}

								throw ex;
							}
						}
					}
				}
				else {
					for (int i = 0; i < times.length; ++i) {
						times[i] = performance.getTime();
					}
				}
				pi.setTimes(times);
			} else {
				logger.warn("\ufffd\u0638\ufffd\ufffd\ufffd\ufffd,time=" + p_time + ""
						+ mo);
				return false;
			}
		} else {
			// Reached when the report begins or ends before the snapshot's latest time for its
			// columns.
			if (this.throwExWhenDataExpired) {
				throw new BaseException(""
						+ p_time + ",\ufffd\u027c\ufffd\ufffd\ufffd4\ufffd\ufffd Performance="
						+ performance);

			} else {
				logger.error(""
						+ p_time + ",\ufffd\u027c\ufffd\ufffd\ufffd4\ufffd\ufffd Performance="
						+ performance);
				return false;
			}
		}
		return true;
	}

	/**
	 * Skips the key column on both sides, matches names, and takes the maximum end time. Returns 0
	 * when no reported name is in the snapshot, as with a freshly created empty snapshot, so any
	 * report with positive begin and end passes the age check.
	 */
	private long getSnapTime(final PerformanceInfo pi, final String[] names) {
		long re = 0;
		for (int i = 0; i < names.length; ++i) {
			if (pi.getTable().getKey() >= 0
					&& pi.getNames()[pi.getTable().getKey()].equals(names[i])) {
				continue;
			}
			for (int j = 0; j < pi.getNames().length; ++j) {
				if (j == pi.getTable().getKey()) {
					continue;
				}
				if (names[i].equals(pi.getNames()[j])) {
					re = Math.max(re, pi.getEndTimes()[j]);
					break;
				}
			}
		}
		return re;
	}

	/**
	 * @param source
	 *            DataSource
	 */
	public void setSource(DataSource source) {
		this.source = source;
	}

	/**
	 * @param cm
	 *            ConfigManager
	 */
	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	/**
	 * @param snapFileName
	 *            String
	 */
	public void setSnapFileName(String snapFileName) {
		this.snapFileName = snapFileName;
	}

	/**
	 * @param tempPerfFileName
	 *            String
	 */
	public void setTempPerfFileName(String tempPerfFileName) {
		this.tempPerfFileName = tempPerfFileName;
	}

	/**
	 * @param throwExWhenDataExpired
	 *            boolean
	 */
	public void setThrowExWhenDataExpired(boolean throwExWhenDataExpired) {
		this.throwExWhenDataExpired = throwExWhenDataExpired;
	}

	private boolean storePerformance(Performance perf, int max, boolean update)
			throws SQLException {
		if (update) {
			return storeUpdate(perf, max);
		} else {
			return storeInsert(perf, max);
		}
	}

	/**
	 * Updates the row written earlier for the same mo, time and endtime, setting only the columns
	 * whose first-row value is non-null; rows after the first are ignored.
	 */
	private boolean storeUpdate(Performance perf, int max) throws SQLException {
		String[] names = perf.getNames();
		if (names.length == 0) {
			return false;
		}
		if (perf.getTable().getRow() == 0) {
			return false;
		}
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer sql;
		if (max == 1) {
			sql = new StringBuffer("update tf_tt_perf_day set ");
		} else {
			sql = new StringBuffer("update tf_tt_performance set ");
		}

		boolean first = true;
		Object[][] values = perf.getValues();
		// The SET list and the parameter binding below skip the same null cells in the same order,
		// so placeholders and values stay aligned.
		for (int i = 0; i < names.length; ++i) {
			if (values[0][i] == null) {
				continue;
			}
			if (first) {
				sql.append(names[i]).append("=?");
				first = false;
			} else {
				sql.append(",").append(names[i]).append("=?");
			}
		}

		if (max == 1) {
			// The partition column is the day of month for the day table and the month 1 to 12 for
			// the general table, both taken from the start time. Example: a start on 15 March
			// binds 15 or 3.
			sql.append(" where day=? and mo_id=? and time=? and endTime=?");
		} else {
			sql.append(" where month=? and mo_id=? and time=? and endTime=?");
		}

		try {
			con = this.source.getConnection();
			ps = con.prepareStatement(sql.toString());
			GregorianCalendar calendar = new GregorianCalendar();

			long time = perf.getTime();
			long endTime = perf.getEndTime();
			boolean find = true;
			// Nothing is written when every non-null first-row value is an empty string.
			for (int i = 0; i < values[0].length; ++i) {
				if (values[0][i] == null) {
					continue;
				}
				if (values[0][i].toString().length() != 0) {
					find = false;
					break;
				}
			}
			if(find) {
				return false;
			}
			calendar.setTimeInMillis(time);
			int no = 1;
			for (int i = 0; i < values[0].length; ++i) {
				Object object = values[0][i];
				if (object == null) {
					continue;
				}
				if (object instanceof Date) {
					// Dates are bound as millisecond strings; every other value is bound through
					// toString.
					object = "" + ((Date) object).getTime();
				}

				ps.setString(no, object.toString());
				no++;
			}

			if (max == 1) {
				ps.setInt(no, calendar.get(Calendar.DAY_OF_MONTH));
			} else {
				ps.setInt(no, calendar.get(Calendar.MONTH) + 1);
			}
			ps.setString(no + 1, perf.getMoId());
			ps.setTimestamp(no + 2, new Timestamp(time));
			ps.setTimestamp(no + 3, new Timestamp(endTime));
			int count = ps.executeUpdate();
			if (logger.isInfoEnabled()) {
				logger.info("update data,sql=" + sql + ",day/month="
						+ calendar.get(Calendar.DAY_OF_MONTH) + "/"
						+ (calendar.get(Calendar.MONTH) + 1) + ""
						+ perf.getMoId() + "count=" + count);
			}
			// Returns true even when no row matched; the match count is only logged.
			return true;
		}
		catch (SQLException ex) {
			logger.error("", ex);
			throw ex;
		}
		finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Binds one batch entry for each table row that has at least one non-empty value. The columns
	 * are mo_id, time, endtime, day or month, entry_time, then each perf name. Example: three
	 * names give eight placeholders, with perf values starting at parameter 6.
	 */
	private boolean storeInsert(Performance perf, int max) throws SQLException {
		String[] names = perf.getNames();
		if (names.length == 0) {
			return false;
		}
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer sql;
		if (max == 1) {
			sql = new StringBuffer(
					"insert into tf_tt_perf_DAY(mo_id,time,endtime,day,entry_time");
		} else {
			sql = new StringBuffer(
					"insert into tf_tt_performance(mo_id,time,endtime,month,entry_time");
		}
		StringBuffer sq1 = new StringBuffer(") values(?,?,?,?,?");
		for (int i = 0; i < names.length; ++i) {
			sql.append(",").append(names[i]);
			sq1.append(",?");
		}
		sql.append(sq1).append(")");
		try {
			con = this.source.getConnection();
			ps = con.prepareStatement(sql.toString());
			GregorianCalendar calendar = new GregorianCalendar();

			long time = perf.getTime();
			long endTime = perf.getEndTime();
			Object[][] values = perf.getValues();
			boolean insert = false;
			for (int i = 0; i < values.length; ++i) {
				boolean find = true;
				for (int j = 0; j < values[i].length; ++j) {
					if (values[i][j] == null) {
						continue;
					}
					if (values[i][j].toString().length() != 0) {
						find = false;
						break;
					}
				}
				if(find) {
					continue;
				}
				insert = true;
				ps.setString(1, perf.getMoId());
				ps.setTimestamp(2, new Timestamp(time));
				ps.setTimestamp(3, new Timestamp(endTime));
				calendar.setTimeInMillis(time);
				if (max == 1) {
					ps.setInt(4, calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					ps.setInt(4, calendar.get(Calendar.MONTH) + 1);
				}
				ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
				for (int j = 0; j < values[i].length; ++j) {
					Object object = values[i][j];
					if (object == null) {
						// null is bound as an empty string, so every column receives a value.
						object = "";
					}
					if (object instanceof Date) {
						object = "" + ((Date) object).getTime();
					}
					ps.setString(6 + j, object.toString());
				}
				ps.addBatch();
			}
			// Every row was blank, so nothing is executed.
			if (!insert) {
				return false;
			}
			ps.executeBatch();
			return true;
		}
		catch (SQLException ex) {
			logger.error("", ex);
			throw ex;
		}
		finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * 发布性能事件
	 *
	 * @param pi
	 *            PerformanceInfo
	 * @param heads
	 *            String[]
	 */
	private void fireUpdateSnap(PerformanceInfo pi, String[] heads) {
		if (pi == null) {
			return;
		}
		// Snapshots of mos whose type is forbidden, or that the ConfigManager does not know, are
		// not published.
		if (passEventFilter(pi)) {
			this.eventCenter.publishEvent(
					"performance",
					new PerformanceEvent("PerformanceManager",
							new PerformanceInfo[] { pi }, new String[][] { heads }));
		}
	}

	/**
	 * Drops the infos that fail passEventFilter together with their heads, keeping both arrays
	 * parallel, and publishes one event for the rest; nothing is published when every info is
	 * filtered out.
	 */
	private void fireUpdateSnaps(PerformanceInfo[] info, String[][] heads) {
		if (null == info || info.length == 0) return;
		List list = new ArrayList();
		List list2 = new ArrayList();
		for (int i = 0; i < info.length; i++) {
			if(passEventFilter(info[i])){
				list.add(info[i]);
				list2.add(heads[i]);
			}
		}
		if (list.size() > 0) {
			info = new PerformanceInfo[list.size()];
			heads = new String[list2.size()][];
			list.toArray(info);
			list2.toArray(heads);
			this.eventCenter.publishEvent(
					"performance",
					new PerformanceEvent("PerformanceManager", info, heads));
		}
	}


	/**
	 * 根据存储周期生成性能<br>
     * 按mo存储周期将周期性能保存到历史性能表或者DAY表
	 *
	 * @param obj
	 *            Object 可接受MetadataInfo和MoInfo
	 * @param max
	 *            int 生成周期，由性能类型进行规范
	 * @throws SQLException
	 */
	public void storePerformance(Object obj, int max) throws SQLException {
		// MetadataInfo is flushed by its type string and MoInfo by itself; any other object is
		// only logged.
		if (obj instanceof MetadataInfo) {
			storePerformanceByType(((MetadataInfo) obj).getType(), max);
		} else if (obj instanceof MoInfo) {
			storePerformanceByMo((MoInfo) obj, max);
		} else {
			logger.warn("unknown Object:" + obj);
		}
	}

	/**
	 * 根据存储周期生成性能
	 * 按存储周期将周期性能保存到历史性能表或者DAY表
	 *
	 * @param type
	 *            String 配置类型
	 * @param max
	 *            int 生成周期，由性能类型进行规范
	 * @throws SQLException
	 */
	public void storePerformanceByType(final String type, int max)
			throws SQLException {
		MoInfo[] mos = this.cm.findMoByType(type);
		for (int i = 0; i < mos.length; ++i) {
			// 有自己存储周期的设备按设备生成
			if (mos[i].getStorePeriod() == 0) {
				storePerformanceByMo(mos[i], max);
			}
		}
	}

	/**
	 * 根据存储周期生成性能
	 * 按mo存储周期将周期性能保存到历史性能表或者DAY表
	 * @param moId
	 *            String 设备标识
	 * @param max
	 *            int
	 * @throws SQLException
	 */
	public void storePerformanceByMo(final String moId, int max)
			throws SQLException {
		if (logger.isDebugEnabled()) {
			logger.debug("store Performance by Mo:" + moId);
		}
		MoInfo mo = this.cm.findMoById(moId);
		if (mo == null) {
			// Unlike the fetch methods, an unknown mo throws here.
			throw new BaseException("mo not found");
		}
		storePerformanceByMo(mo, max);
	}

	/**
	 * 根据存储周期生成性能
	 * 按mo存储周期将周期性能保存到历史性能表或者DAY表
	 * @param moi
	 *            MoInfo
	 * @param max
	 *            int
	 * @throws SQLException
	 */
	public void storePerformanceByMo(final MoInfo moi, int max)
			throws SQLException {
		// Flushes the accumulator when its period has passed without new data, then inserts the
		// aggregate; a mo with no accumulator needs nothing. It takes the same dotId monitor as
		// _updateSnap, so flushing and direct storage for one dotId do not run concurrently.
		TempList t1 = null;
		synchronized (tempPerfs) {
			t1 = tempPerfs.get(moi.getDotId());
		}
		if (t1 == null) {
			return;
		}
		synchronized (getMoObject(moi.getDotId())) {
			Performance perf = t1.flush(moi, max, System.currentTimeMillis());
			if (perf != null) {
				storePerformance(perf, (moi.getMaxStoreTime() == 0) ? moi
						.getType().getMaxStoreTime() : moi.getMaxStoreTime(), false);
			}
		}
	}

	/**
	 * 增加拦截器
	 *
	 * @param processManager
	 *            PerformanceProcess
	 */
	public void addPerformanceProcess(PerformanceProcess processManager) {
		// The process receives this manager's ConfigManager, so cm must be set before processes
		// are added.
		processManager.setCm(this.cm);
		// Inserts before the first strictly greater grade, so equal grades keep insertion order.
		// Example: grades [1, 3, 5] plus a new 3 give [1, 3, 3 (new), 5].
		for (int i = 0; i < processes.size(); ++i) {
			PerformanceProcess pro = (PerformanceProcess) processes.get(i);
			if (processManager.getGrade() < pro.getGrade()) {
				processes.add(i, processManager);
				return;
			}
		}
		processes.add(processManager);
	}

	/**
	 * 获取所有的拦截器
	 *
	 * @return PerformanceProcess[]
	 */
	public PerformanceProcess[] getAllPerformanceProcesses() {
		PerformanceProcess[] re = new PerformanceProcess[processes.size()];
		processes.toArray(re);
		return re;
	}

	/**
	 * @return Map
	 */
	public Map getSnaps() {
		// Returns the live map, so callers see, and can change, the snapshots that updates use.
		return this.snaps;
	}

	/**
	 * @return Map
	 */
	public Map getTempPerfs() {
		return this.tempPerfs;
	}

	/**
	 * Builds a new set and then swaps the field reference, so readers see either the old set or
	 * the complete new one; a failed query leaves the previous set in place.
	 */
	public void initForbidenTypes(){
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		HashSet set = new HashSet();

		try {
			con = source.getConnection();
			ps = con.prepareStatement(" SELECT * FROM TF_TT_FORBIDEN_TYPE  ORDER BY FORBIDEN_TYPE "
					.toString());
			rs = ps.executeQuery();

			while (rs.next()) {
				String type = rs.getString("FORBIDEN_TYPE");
				set.add(type);
			}
			synchronized (forbidenTypes) {
				forbidenTypes = set;
			}
		}
		catch (Exception e) {
			logger.error("", e);
		}
		finally {
			BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * Returns an empty list when the query fails.
	 */
	public ArrayList<ForbidenTypeInfo> getAllForbidenTypes() {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();

		try {
			con = source.getConnection();
			ps = con.prepareStatement(" SELECT * FROM TF_TT_FORBIDEN_TYPE ORDER BY FORBIDEN_TYPE "
					.toString());
			rs = ps.executeQuery();

			while (rs.next()) {
				ForbidenTypeInfo oper = new ForbidenTypeInfo();
				oper.setAddDate(rs.getTimestamp("ADD_TIME"));
				oper.setMoIds(rs.getString("ALLOWED_MO"));
				oper.setOperUser(rs.getString("OPER_USER"));
				oper.setType(rs.getString("FORBIDEN_TYPE"));

				list.add(oper);
			}
		}
		catch (Exception e) {
			logger.error("", e);
		}
		finally {
			BeanUtil.closeResource(rs, ps, con);
		}

		return list;
	}

	/**
	 * True when a row exists; false when none exists or the query fails.
	 */
	public boolean getForbidenTypeByType(String type) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sql = new StringBuffer();
		sql
		.append(" SELECT * FROM TF_TT_FORBIDEN_TYPE WHERE FORBIDEN_TYPE = ? ");
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, type);
			rs = ps.executeQuery();
			return rs.next();
		}
		catch (Exception e) {
			logger.error("", e);
		}
		finally {
			BeanUtil.closeResource(rs, ps, con);
		}
		return false;
	}

	/**
	 * Returns -1 when the type already exists, otherwise the insert count, and 0 on failure. The
	 * operator id comes from the current Context user, and the in-memory set changes only after a
	 * successful insert.
	 */
	public int addForbidenType(String type, String allowedMos) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = 0;

		if (getForbidenTypeByType(type)){
			return -1;
		}

		StringBuffer sql = new StringBuffer();
		sql
		.append(" INSERT INTO  TF_TT_FORBIDEN_TYPE ( FORBIDEN_TYPE, ADD_TIME, OPER_USER, ALLOWED_MO ) VALUES ( ?, ?, ?, ? )");

		User user = (User)Context.getContext().getAttribute(Context.USER);

		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, type);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setString(3, user.getId());
			ps.setString(4, allowedMos);

			result = ps.executeUpdate();
			//更新屏蔽类型集合
			if (result > 0) {
				synchronized (this.forbidenTypes) {
					this.forbidenTypes.add(type);
				}
			}
		}
		catch (Exception e) {
			logger.error("", e);
		}
		finally {
			BeanUtil.closeResource(rs, ps, con);
		}
		return result;
	}

	/**
	 * Returns -1 when the type does not exist. FORBIDEN_TYPE is set to the value it is matched on,
	 * so only the time, user and allowed mos change; a success reloads the whole set.
	 */
	public int updateForbidenType(String type, String allowedMos) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = 0;

		StringBuffer sql = new StringBuffer();
		sql
		.append(" UPDATE  TF_TT_FORBIDEN_TYPE set FORBIDEN_TYPE = ?,  ADD_TIME = ?, OPER_USER = ?, ALLOWED_MO = ? WHERE FORBIDEN_TYPE = ? ");

		if (!getForbidenTypeByType(type)) {
			return -1;
		}

		try {
			User user = (User)Context.getContext().getAttribute(Context.USER);

			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, type);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setString(3, user.getId());
			ps.setString(4, allowedMos);
			ps.setString(5, type);

			result = ps.executeUpdate();
		}
		catch (Exception e) {
			logger.error("", e);
		}
		finally {
			BeanUtil.closeResource(rs, ps, con);
		}

		if (result > 0) {
			initForbidenTypes();
		}
		return result;
	}

	/**
	 * The set changes only when a row was actually deleted; returns the delete count, and 0 on
	 * failure.
	 */
	public int deleteForbidenType(String type) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = 0;

		StringBuffer sql = new StringBuffer();
		sql.append(" DELETE  TF_TT_FORBIDEN_TYPE WHERE FORBIDEN_TYPE = ? ");
		try {
			con = source.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, type);
			result = ps.executeUpdate();

			if (result > 0) {
				// 从屏蔽类型集合删除
				synchronized (this.forbidenTypes) {
					this.forbidenTypes.remove(type);
				}
			}
		}
		catch (Exception e) {
			logger.error("", e);
		}
		finally {
			BeanUtil.closeResource(rs, ps, con);
		}

		return result;
	}

	/**
	 * 过滤屏蔽类型
	 * @param pi
	 * @return
	 */
	private boolean passEventFilter(final PerformanceInfo pi) {
		// An unknown mo fails the filter, so events for mos that the ConfigManager does not know
		// are never published.
		if (null == pi) return false;

		MoInfo mo = this.cm.findMoById(pi.getMoId());
		if (null == mo) return false;

		String type = mo.getType().getType();
		boolean isFire = !forbidenTypes.contains(type);
		if (logger.isDebugEnabled() && !isFire) {
			logger.debug("" + type
					+ "");
		}
		return isFire;
	}

	/**
	 * Runs on every ContextRefreshedEvent; the existListener check keeps repeated refreshes from
	 * registering a second listener.
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof ContextRefreshedEvent) {
			if (!this.messageCenter.existListener(MessageConstants.TOPIC_PM)) {
				this.messageCenter.addListener(MessageConstants.TOPIC_PM,
					new PerformanceListener());
			}
		}
	}

	@Override
	public void fetchPerformancePrevious(int periodType, String moId, long beginTime, long endTime, int maxPeriods, int maxRecords, Callback callback) {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs;
		MoInfo mo = this.cm.findMoById(moId);
		if (mo == null) {
			logger.error("mo not found");
			return;
		}
		MetadataInfo type = mo.getType();
		String[] names = type.getPerfNames();

		PerformanceStore[] perfs = new PerformanceStore[names.length];
		String pKey = type.getPrimaryKey();
		int keyIndex = -1;
		for (int i = 0; i < names.length; ++i) {
			perfs[i] = type.getPerformance(names[i]);
			if (names[i].equals(pKey)) {
				keyIndex = i;
			}
		}

		PerformanceStore[] stats = null;


		switch (periodType) {
			case CYCLE_DAY: {
				List l_t = new ArrayList();
				Iterator it = type.getStatisticPerformances().iterator();
				while (it.hasNext()) {
					StatisticMetadata s_m = (StatisticMetadata) it.next();
					if (s_m.getMode() == 16) {
						l_t.add(s_m);
					}
				}
				stats = new PerformanceStore[l_t.size()];
				l_t.toArray(stats);
				break;
			}
			case CYCLE_MONTH: {
				stats = new PerformanceStore[type.getStatisticPerformances()
				.size()];
				type.getStatisticPerformances().toArray(stats);
				break;
			}
			default: {
				stats = new PerformanceStore[0];
			}
		}
		if (stats.length > 0) {
			String[] new_names = new String[names.length + stats.length];
			System.arraycopy(names, 0, new_names, 0, names.length);
			for (int i = 0; i < stats.length; ++i) {
				new_names[names.length + i] = stats[i].getName();
			}
			names = new_names;
		}

		int max = 0;
		if (mo.getMaxStoreTime() == 0) {
			max = type.getMaxStoreTime();
		} else {
			max = mo.getMaxStoreTime();
		}
		String sql = null;
		switch (max) {
			case 1: {
				sql = "select /*+ INDEX(tf_tt_PERF_DAY IDX_TF_TT_PERF_DAY_ID_TIME) */ * from tf_tt_PERF_DAY where mo_id=? and time>=? and time<? order by time asc,endtime asc";
				break;
			}
			default: {
				sql = "select /*+ INDEX(tf_tt_PERFORMANCE IDX_TF_TT_PERFORMANCE_ID_TIME) */ * from tf_tt_performance where mo_id=? and time>=? and time<? order by time asc,endtime asc";
				break;
			}
		}

		String dailySql = "select * from tf_tt_daily_performance where mo_id=? and time>=? and time<? order by time asc,endtime asc";
		String weeklySql = "select * from tf_tt_weekly_performance where mo_id=? and time>=? and time<? order by time asc,endtime asc";
		String monthlySql = "select * from tf_tt_monthly_performance where mo_id=? and time>=? and time<? order by time asc,endtime asc";
		String quarterlySql = "select * from tf_tt_quarterly_performance where mo_id=? and time>=? and time<? order by time asc,endtime asc";
		String hourlySql = "select /*+ INDEX(tf_tt_hourly_performance IDX_TF_TT_HOURLY_PERF_ID_TIME) */ * from tf_tt_hourly_performance where mo_id=? and time>=? and time<? order by time asc,endtime asc";
		String sqls[] = {sql, dailySql,weeklySql,monthlySql,quarterlySql,hourlySql };

		try {
			con = this.source.getConnection();

			ps = con.prepareStatement(sqls[periodType]);
			ps.setString(1, moId);
			ps.setTimestamp(2, new Timestamp(beginTime));
			ps.setTimestamp(3, new Timestamp(endTime));
			rs = ps.executeQuery();
			int periods = 0;
			int rows = 0;
			long lastTime  = 0;
			long lastEndTime = 0;
			Table t = new Table(names, keyIndex);
			int mode = 17;
			while (rs.next()) {
				long newTime = rs.getTimestamp("TIME").getTime();
				long newEndTime = getEndTime(periodType, rs, newTime);
				if((newTime != lastTime) ||(newEndTime !=lastEndTime)) {
					periods++;
					if(lastTime != 0) {
						PerformanceInfo p = new PerformanceInfo(moId, t, lastTime);
						long[] nt = new long[p.getTimes().length];
						for(int k=0 ;k<nt.length;++k) {
							nt[k] = lastEndTime;
						}
						p.setEndTimes(nt);
						callback.call(p);
						rows += p.getTable().getRow();
						if(maxRecords != 0 && rows >= maxRecords) {
							break;
						}
					}
					lastTime = newTime;
					lastEndTime = newEndTime;
					t = new Table(names, keyIndex);
				}
				if(periods > maxPeriods) {
					break;
				}
				Object[] values = new Object[names.length];
				for (int i = 0; i < perfs.length; ++i) {
					String value = rs.getString(perfs[i].getFieldName());
					if ("".equals(value)) {
						values[i] = null;
					}
					values[i] = value;
				}

				for (int i = 0; i < stats.length; ++i) {
					String value = rs.getString(stats[i].getFieldName());
					if ("".equals(value)) {
						values[perfs.length + i] = null;
					}
					values[perfs.length + i] = value;
				}

				Table td = new Table(names, keyIndex);
				td.addLine(values);
				t.updateTable(td, mode);
			}

			if(periods <= maxPeriods && (maxRecords == 0 || rows < maxRecords) && lastTime != 0) {
				PerformanceInfo p = new PerformanceInfo(moId, t, lastTime);
				long[] nt = new long[p.getTimes().length];
				for(int k=0 ;k<nt.length;++k) {
					nt[k] = lastEndTime;
				}
				p.setEndTimes(nt);
				callback.call(p);
			}
		}
		catch(CallbackException ex) {
			throw ex;
		}
		catch (Exception ex) {
			this.logger.error("", ex);
		}
		finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	@Override
	public PerformanceInfo[] fetchPerformancePrevious(int periodType, String moId, long beginTime, long endTime, int maxPeriods, int maxRecords) {
		// Collects the delivered groups in order, that is, oldest period first.
		final ArrayList pfs = new ArrayList(100);
		fetchPerformancePrevious(periodType, moId, beginTime, endTime, maxPeriods, maxRecords, new Callback() {
			@Override
			public Object call(Object obj) {
				pfs.add(obj);
				return null;
			}
		});
		PerformanceInfo[] result = new PerformanceInfo[pfs.size()];
		pfs.toArray(result);
		return result;
	}

	/**
	 * 更新mo对象时间
	 *
	 *
	 */
	private class UpdateTime {
		long startTime;
		long endTime;

		private UpdateTime(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

	/**
	 * A mutable holder, so the sum, min, max and count cells are updated in place; it is
	 * Serializable because TempList is written to disk together with it.
	 */
	private static class NumberValue implements Serializable {
		double value = 0;

		private NumberValue(double v) {
			this.value = v;
		}
	}

	/**
	 * Collects one period of reports for one mo in five tables with the same head and key: the
	 * last raw value, plus the numeric sum, count, min and max of each cell. lastPeriodTime is the
	 * aligned start of the period being collected.
	 */
	private static class TempList implements Serializable {
		// 上次生成的时间
		private long lastPeriodTime = 0;
		private Table sum = null;
		private Table count = null;
		private Table min = null;
		private Table max = null;
		private Table last = null;
		private static Category logger = Category.getInstance(TempList.class);

		public TempList() {
		}

		public synchronized Performance add(final Performance performance,
				final MoInfo moi, final int pType) {
			// 方法已同步，应尽快完成其中的逻辑
			int pTime = pType * 1000;
			Performance result = null;
			// On period roll-over the start is aligned down to a multiple of the period. Example:
			// pType 300 gives 300,000 ms, and a report at 1,000,123,456 gives now = 999,900,000.
			// The previous period is emitted only if something was collected.
			if (lastPeriodTime + pTime <= performance.getTime()) {
				long now = (performance.getTime() / pTime) * pTime;

				if (last != null) {
					result = getPerformance(moi, now);
					sum.clear();
					count.clear();
					max.clear();
					min.clear();
					last.clear();
				}
				lastPeriodTime = now;
			}
			// order maps each reported column to its column in the accumulator tables.
			int[] order = new int[performance.getNames().length];
			String[] newHead = null;
			// On the first report, each table gets its own copy of the names array and order is
			// the identity.
			if (last == null) {
				String[] tempNames = performance.getNames();
				String[] name = new String[tempNames.length];
				System.arraycopy(tempNames, 0, name, 0, name.length);
				last = new Table(name, performance.getTable().getKey());

				name = new String[tempNames.length];
				System.arraycopy(tempNames, 0, name, 0, name.length);
				sum = new Table(name, last.getKey());

				name = new String[tempNames.length];
				System.arraycopy(tempNames, 0, name, 0, name.length);
				max = new Table(name, last.getKey());

				name = new String[tempNames.length];
				System.arraycopy(tempNames, 0, name, 0, name.length);
				min = new Table(name, last.getKey());

				name = new String[tempNames.length];
				System.arraycopy(tempNames, 0, name, 0, name.length);
				count = new Table(name, last.getKey());
				for (int j = 0; j < order.length; ++j) {
					order[j] = j;
				}
			} else {
				newHead = getAllHeads(last.getHead(), performance.getNames(),order);
				String oldKey = (last.getKey() < 0) ? ""
						: last.getHead()[last.getKey()];
				String newKey = (performance.getTable().getKey() < 0) ? ""
						: performance.getNames()[performance.getTable().getKey()];
				// Rows are matched by key value, so when the key column changes, all collected
				// values are dropped and the new key position, translated through order, is set on
				// every table.
				if (!oldKey.equals(newKey)) {
					// 按主键的性能出现设备变更数据批量上报，如果此种情况在一次数据中不能一次统计成功
					// 此方法仅是补救措施，之前的数据丢失
					logger.warn(""
							+ oldKey + ",new=" + newKey);
					last.clear();
					sum.clear();
					max.clear();
					min.clear();
					count.clear();
					int index = (newKey.length() > 0) ? order[performance
							.getTable().getKey()] : -1;
					last.setKey(index);
					sum.setKey(index);
					max.setKey(index);
					min.setKey(index);
					count.setKey(index);
				}
			}

			// Extends all five tables with the newly seen columns so their heads stay identical.
			if (newHead != null) {
				last.standard(newHead);
				sum.standard(newHead);
				max.standard(newHead);
				min.standard(newHead);
				count.standard(newHead);
			} else {
				newHead = last.getHead();
			}

			// Without a key, only row 0 of the report is collected, under a null key.
			if (last.getKey() < 0) {
				for (int j = 0; j < performance.getNames().length; ++j) {
					Object value = performance.getTable().getCell(0, j);
					if (value != null) {
						updateCell(null, order[j], value);
					}
				}
			} else {
				// With a key, each row is collected under its key value, and the key column stores
				// that value in every table so its row can be found again.
				for (int i = 0; i < performance.getTable().getRow(); ++i) {
					int key = performance.getTable().getKey();
					Object keyValue = performance.getTable().getCell(i, key);
					for (int j = 0; j < performance.getNames().length; ++j) {
						if (order[j] == last.getKey()) {
							last.setCell(keyValue, order[j], keyValue);
							sum.setCell(keyValue, order[j], keyValue);
							max.setCell(keyValue, order[j], keyValue);
							min.setCell(keyValue, order[j], keyValue);
							count.setCell(keyValue, order[j], keyValue);
						} else {
							Object value = performance.getTable().getCell(i, j);
							if (value != null) {
								updateCell(keyValue, order[j], value);
							}
						}
					}
				}
			}

			return result;
		}

		/**
		 * 周期已到而没有新数据上报时，生成上一周期的性能
		 */
		public synchronized Performance flush(final MoInfo moi, final int pTime,
				final long time) {
			// Emits the collected period once pTime has passed since its start and aligns the new
			// start down to a multiple of pTime. Here pTime is compared with millisecond times as
			// given, with no scaling. Returns null when nothing was collected or the period is
			// still running.
			if (last == null || lastPeriodTime + pTime > time) {
				return null;
			}
			long now = (time / pTime) * pTime;
			Performance result = getPerformance(moi, now);
			sum.clear();
			count.clear();
			max.clear();
			min.clear();
			last.clear();
			lastPeriodTime = now;
			return result;
		}

		private void updateCell(final Object keyValue, final int index,
				final Object value) {
			// The raw value is always kept in last; a non-numeric value stops here and adds
			// nothing to the numeric tables. Example: values 2, 4 and "x" leave last "x", sum 6,
			// count 2, min 2 and max 4.
			last.setCell(keyValue, index, value);

			double d;
			try {
				d = parseNumber(value);
			} catch (NumberFormatException ex) {
				return;
			}

			Object o = sum.getCell(keyValue, index);
			if (o == null) {
				NumberValue d1 = new NumberValue(d);
				sum.setCell(keyValue, index, d1);
			} else {
				NumberValue d1 = (NumberValue) o;
				d1.value += d;
			}

			o = min.getCell(keyValue, index);
			if (o == null) {
				o = new NumberValue(d);
				min.setCell(keyValue, index, o);
			} else {
				NumberValue d1 = (NumberValue) o;
				d1.value = Math.min(d, d1.value);
			}

			o = max.getCell(keyValue, index);
			if (o == null) {
				NumberValue d1 = new NumberValue(d);
				max.setCell(keyValue, index, d1);
			} else {
				NumberValue d1 = (NumberValue) o;
				d1.value= Math.max(d, d1.value);
			}

			o = count.getCell(keyValue, index);
			if (o == null) {
				NumberValue d1 = new NumberValue(1);
				count.setCell(keyValue, index, d1);
			} else {
				NumberValue d1 = (NumberValue) o;
				d1.value += 1;
			}
		}

		/**
		 * Fills order with each name's column in oldHead and appends the missing names. Example:
		 * oldHead [a, b] and names [b, c] give newHead [a, b, c] and order [1, 2]. Returns null
		 * when every name already exists, with order still filled.
		 */
		private String[] getAllHeads(final String[] oldHead, final String[] names, int[] order) {
			int count = 0;
			for (int i = 0; i < names.length; ++i) {
				order[i] = -1;
				for (int j = 0; j < oldHead.length; ++j) {
					if (names[i].equals(oldHead[j])) {
						order[i] = j;
					}
				}
				if (order[i] == -1) {
					count++;
				}
			}
			if (count == 0) {
				return null;
			}
			String[] newHead = new String[oldHead.length + count];
			System.arraycopy(oldHead, 0, newHead, 0, oldHead.length);
			count = oldHead.length;
			for (int i = 0; i < order.length; ++i) {
				if (order[i] == -1) {
					newHead[count] = names[i];
					order[i] = count;
					count++;
				}
			}
			return newHead;
		}

		/**
		 * Numbers convert directly, and other values parse their text; non-numeric text throws
		 * NumberFormatException, which updateCell catches.
		 */
		private double parseNumber(Object value) throws NumberFormatException {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			} else {
				return Double.parseDouble(value.toString());
			}
		}

		/**
		 * Builds one output row without a key, or one row per key value, with columns named by the
		 * type's perf fields, covering lastPeriodTime to periodTime under the mo's dotId.
		 */
		private Performance getPerformance(final MoInfo moi,
				final long periodTime) {
			byte[] type = moi.getType().getPerfModes();
			String[] names = moi.getType().getPerfNames();
			String[] fields = moi.getType().getPerfFields();

			int[] index = new int[names.length];

			// index[j] is the collector column of the type's j-th perf name, or -1 if that name
			// was never reported; such columns stay null.
			for (int j = 0; j < index.length; ++j) {
				index[j] = -1;
				for (int i = 0; i < last.getHead().length; ++i) {
					if (names[j].equals(last.getHead()[i])) {
						index[j] = i;
						break;
					}
				}
			}
			Table table = new Table(fields, last.getKey());
			if (last.getKey() < 0) {
				Object[] result = new Object[fields.length];
				table.addLine(result);
				getValue(type, index, table, null, -1);
			} else {
				for (int i = 0; i < last.getRow(); ++i) {
					Object[] result = new Object[fields.length];
					table.addLine(result);
					getValue(type, index, table, last
							.getCell(i, last.getKey()), last.getKey());
				}
			}
			return new Performance(moi.getDotId(), table,
					lastPeriodTime, periodTime);
		}

		private void getValue(final byte[] type, final int[] index,
				final Table table, final Object keyValue, final int keyIndex) {
			// The type's perf mode picks the aggregate: 0 average (sum/count), 1 max, 2 min, 3
			// sum, and any other mode the last value. Cells without numeric values fall back to
			// the last raw value. Example: values 2 and 4 give the average "3.0" and the sum
			// "6.0".
			for (int i = 0; i < index.length; ++i) {
				if (index[i] == -1) {
					continue;
				}
				if (keyIndex == i) {
					table.setCell(keyValue, i, keyValue);
					continue;
				}
				NumberValue d1, d2;

				switch (type[i]) {
				// 平均值
				case 0: {
					d1 = (NumberValue) sum.getCell(keyValue, index[i]);
					// d2 is set whenever d1 is, because updateCell fills sum and count together.
					d2 = (NumberValue) count.getCell(keyValue, index[i]);
					if (d1 != null) {
						table.setCell(keyValue, i, Double.toString(d1.value / d2.value));
					} else {
						table.setCell(keyValue, i, last.getCell(keyValue,
								index[i]));
					}
					break;
				}
				// 最大值
				case 1: {
					d1 = (NumberValue) max.getCell(keyValue, index[i]);
					if (d1 != null) {
						table.setCell(keyValue, i, Double.toString(d1.value));
					} else {
						table.setCell(keyValue, i, last.getCell(keyValue,
								index[i]));
					}
					break;
				}
				// 最小值
				case 2: {
					d1 = (NumberValue) min.getCell(keyValue, index[i]);
					if (d1 != null) {
						table.setCell(keyValue, i, Double.toString(d1.value));
					} else {
						table.setCell(keyValue, i, last.getCell(keyValue,
								index[i]));
					}
					break;
				}
				// 求和
				case 3: {
					d1 = (NumberValue) sum.getCell(keyValue, index[i]);
					if (d1 != null) {
						table.setCell(keyValue, i, Double.toString(d1.value));
					} else {
						table.setCell(keyValue, i, last.getCell(keyValue,
								index[i]));
					}
					break;
				}
				default: {
					table.setCell(keyValue, i, last.getCell(keyValue, index[i]));
					break;
				}
				}
			}
		}
	}

	/**
	 * Orders by moId, then begin time, then end time; unitePerfs relies on it to bring reports of
	 * the same mo and interval together. Arguments that are not Performance throw
	 * IllegalArgumentException.
	 */
	private class PerformanceComparator implements Comparator {
		@Override
		public int compare(Object object1, Object object2) {
			if (!(object1 instanceof Performance)) {
				throw new IllegalArgumentException(object1.getClass()
						.getName()
						+ " not instanceof Performance");
			}
			if (!(object2 instanceof Performance)) {
				throw new IllegalArgumentException(object2.getClass()
						.getName()
						+ " not instanceof Performance");
			}
			Performance p1 = (Performance) object1;
			Performance p2 = (Performance) object2;
			if (!p1.getMoId().equals(p2.getMoId())) {
				return p1.getMoId().compareTo(p2.getMoId());
			}
			if (p1.getBeginTime() != p2.getBeginTime()) {
				return (int) (p1.getBeginTime() - p2.getBeginTime());
			}
			return (int) (p1.getEndTime() - p2.getEndTime());
		}
	}

    class PerformanceListener implements IMessageListener
    {
        /**
         * Accepts three ObjectMessage payloads: PerformanceEvent[], a single PerformanceInfo, or
         * PerformanceInfo[]. Each received snapshot replaces the stored one for its mo without the
         * age checks of updateSnap, and its events still pass passEventFilter. Other message types
         * and payloads are ignored, and a JMSException is logged.
         */
        public void onMessage(Message msg)
        {
            if (msg instanceof ObjectMessage) {
                ObjectMessage om = (ObjectMessage) msg;
                Serializable s;
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("");
                    }
                    s = om.getObject();
                    if (s instanceof PerformanceEvent[]) {
                        PerformanceEvent[] pes = (PerformanceEvent[]) s;
                        if (logger.isInfoEnabled()) {
                            logger.info("" + pes.length) ;
                        }
                        long now = System.currentTimeMillis();
                        for (int i = 0; i < pes.length; ++i) {
                            PerformanceInfo[] pis = pes[i].getInfo();
                            String[][] head = pes[i].getHead();
                            for(int j=0;j<pis.length ;++j)  {
                                long[] endTimes = pis[j].getEndTimes();
                                if(endTimes != null) {
                                	for(int k=0 ;k<endTimes.length;++k) {
                                		// End times too far in the future are only logged here;
                                		// the snapshot is still stored.
                                		if(endTimes[k] - now > PerformanceManagerImpl.this.errorTimeInterval) {
                                            logger.error(""
                                    				+ pis[j]);
                                    	}
                                	}
                                }
                                snaps.put(pis[j].getMoId(), pis[j]);
                            }
                            // Fires one event per received PerformanceEvent, reusing its heads.
                            fireUpdateSnaps(pis, head);
                        }
                    }
                    else  if (s instanceof PerformanceInfo) {
                        PerformanceInfo pi = (PerformanceInfo) s;

                        if (logger.isDebugEnabled()) {
                            logger.debug("");
                        }
                        // A single snapshot is stored and announced with its own table head.
                        snaps.put(pi.getMoId(), pi);
                        fireUpdateSnap(pi, pi.getTable().getHead());
                    }
                    else if(s instanceof PerformanceInfo[]) {
                    	PerformanceInfo[] pis = (PerformanceInfo[])s;
                    	if (logger.isDebugEnabled()) {
                            logger.debug("" + pis.length);
                        }
                    	long now = System.currentTimeMillis();
                    	for(int i=0 ;i<pis.length;++i) {
                    		long[] endTimes = pis[i].getEndTimes();
                    		if(endTimes != null) {
                            	for(int j=0 ;j<endTimes.length;++j) {
                            		if(endTimes[j] - now > PerformanceManagerImpl.this.errorTimeInterval) {
                                        logger.error(""
                                				+ pis[i]);
                                	}
                            	}
                            }
                    		snaps.put(pis[i].getMoId(), pis[i]);
                            // The array payload fires one event per snapshot instead of one batch.
                            fireUpdateSnap(pis[i], pis[i].getTable().getHead());
                    	}
                    }
                }
                catch (JMSException e) {
                    logger.error("",e);
                }
            }
        }
    }
}
