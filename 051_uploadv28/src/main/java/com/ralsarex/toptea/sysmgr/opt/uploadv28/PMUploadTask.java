/*
 * Runs on a timer to build performance XML files, either per day or per month with quarter data
 * added, catching up on every period since the last recorded upload. Each run takes one connection
 * from the data source and computes the current day and month bounds. It then reads the PERFM_D or
 * PERFM_M schedule row to find where the previous run stopped. For each pending period it fetches
 * the enabled indicator configs, collects data, writes a file and moves the schedule forward. A
 * failure ends that branch, marks the matching upload log entry as failed and raises an alarm.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.PerfConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogInfoV28;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 上发性能文件
 * 
 */
public final class PMUploadTask extends TimerTask {
	// 上发参数
	private String provinceId;
	/**
	 * Base directory: daily files go to its PERFM_D subfolder and monthly files to PERFM_M.
	 */
	private String filePath;
	/**
	 * After the setter upper-cases it, this is DAILY or MONTHLY; any other value makes a run only
	 * compute time bounds.
	 */
	private String type;
	

	// 数据源
	private DataSource source;

	// 自定义组件
	private IDataCollector dataCollector;
	private IConfigManager configMgr;
	private ILogManager logMgr;

	// 上发类型定义
	private static final String TYPE_MONTHLY = "MONTHLY";
	private static final String TYPE_DAILY = "DAILY";

	/**
	 * Shared by all instances; dFormat gives the date part, to which midnight is appended before
	 * parsing back into a Timestamp.
	 */
	private static SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat dFormat2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private Connection conn;
	private String createTime;
	private Timestamp dBeginTime, dEndTime;
	private Timestamp mBeginTime, mEndTime;

	private static Log logger = LogFactory.getLog(PMUploadTask.class);
	private FileUploadUtil uploadUtil = new FileUploadUtil();
	public static final String PM_DN = "dcn.bomc.upload.perf";

	/**
	 * The connection is opened only if none is held, and finally always closes and clears it, so
	 * each timer tick works on a fresh connection; exceptions are only logged.
	 */
	public void run() {
		try {
			if (conn == null)
				conn = source.getConnection();

			process();
		} catch (Exception ex) {
			logger.error("创建性能上发XML文件失败", ex);
		} finally {
			if (conn != null) {
				BeanUtil.closeResource(conn);
				conn = null;
			}
		}
	}

	/**
	 * The daily and monthly branches each catch their own exceptions, so only a failure in
	 * initUploadParam or in an alarm call reaches run.
	 */
	private void process() throws SQLException, Exception {
		// 1.初始化上发参数(时间)
		initUploadParam();

		// 2.初始化文件夹路径
		String docId = null;
		String dPmFilePath = new StringBuilder(String.valueOf(this.filePath)).append(
				File.separator).append("PERFM_D").toString();
		String mPmFilePath = new StringBuilder(String.valueOf(this.filePath)).append(
				File.separator).append("PERFM_M").toString();

		// 5.处理日上报性能数据
		if (TYPE_DAILY.equals(this.type)) {
			logger.debug("开始处理日数据...");
			try {
				// 5.1 获取日配置性能指标
				PerfConfigInfo query = new PerfConfigInfo();
				query.setCycle(new BigDecimal(IConstants.CYCLE_DAILY));
				query.setEnabled(new BigDecimal(IConstants.ENABLED_YES));
				List configList = this.configMgr.queryPmConfig(query);

				// 5.2 获取上一次上发日性能任务
				Map scheduleMap = this.uploadUtil.queryUploadSchedule(conn,
						"PERFM_D");

				Timestamp tsNextBeginTime = null;
				Timestamp beginTime = null, endTime = null;
				// A schedule row means catch-up mode: BEGIN_TIME is the start of the first day not
				// yet uploaded, and one file is written per day until yesterday is covered.
				if (scheduleMap != null) {
					tsNextBeginTime = (Timestamp) scheduleMap.get("BEGIN_TIME");
					Calendar cal = Calendar.getInstance();
					cal.setTime(tsNextBeginTime);
					// Example: BEGIN_TIME is day D-3 and the run is on day D, so dBeginTime is
					// D-1; the loop covers D-3 to D-2, D-2 to D-1 and D-1 to D, then stops because
					// the next begin D is later than D-1.
					while(dBeginTime.compareTo(tsNextBeginTime)>=0){
						beginTime = new Timestamp(cal.getTimeInMillis());
						cal.add(Calendar.DATE, 1);
						endTime = new Timestamp(cal.getTimeInMillis());
						docId = genDocId(1, endTime, (String) scheduleMap.get("REPEAT_SEQ"));
						List dailyDataList = this.dataCollector.getPerfData(configList,
								beginTime, endTime);
						if (dailyDataList == null || dailyDataList.size() == 0) {
							// An empty day ends the loop; days already written keep their advanced
							// schedule, so the next run resumes from the failing day.
							throw new BaseException("日指标上传个数为0");
						}
						this.dataCollector.createPmXmlFile(dailyDataList,configList, docId,
								createTime, dPmFilePath, provinceId, false);
						tsNextBeginTime = new Timestamp(endTime.getTime());
						// REPEAT_SEQ is stored as 000 whatever value was read.
						this.uploadUtil.updateSchedule(conn, "PERFM_D", tsNextBeginTime,"000");
					}
				} else {
					// With no schedule row, only yesterday is uploaded and today's midnight is
					// recorded as the next begin, so tomorrow's run is in catch-up mode.
					docId = genDocId(1, dEndTime, "000");
					List dailyDataList = this.dataCollector.getPerfData(configList, this.dBeginTime,
							this.dEndTime);
					if (dailyDataList == null || dailyDataList.size() == 0) {
						throw new BaseException("日性能指标上传数为0");
					}
					this.dataCollector.createPmXmlFile(dailyDataList,configList, docId,
							createTime, dPmFilePath, provinceId, false);
					this.uploadUtil.insertSchedule(conn, "PERFM_D", dEndTime,"000");
				}
			} catch (Exception ex) {
				logger.error("日性能上传发生错误", ex);
				// docId is the last one generated, or null if the failure came first; errors while
				// marking the log are swallowed so the alarm is still sent.
				try {
					UploadLogInfoV28 log = this.logMgr
							.queryLogByKey(docId);
					log.setCreateStatus(new Integer(UploadLogInfoV28.STATUS_FAIL));
					log.setCreateMsg(new StringBuilder()
							.append("创建日性能文件失败:").append(ex.getMessage())
							.toString());

					this.logMgr.updateLog(log);
				} catch (Exception ex2) {
				}
				// The alarm call is outside any catch, so its failure propagates to run, which
				// logs it.
				this.dataCollector
						.sendAlarm(
								PM_DN,
								4,
								"create_pm_fail",
								new StringBuilder().append("处理日上传数据时发生错误").append(
										docId).append(",").append(ex.getMessage())
										.toString());
			}
		}

		// 4.处理月/季度上报性能数据
		if (TYPE_MONTHLY.equals(this.type)) {
			logger.debug("开始处理月/季度上传数据...");
			try {
				// 4.1 获取月性能配置项
				PerfConfigInfo query = new PerfConfigInfo();
				query.setCycle(new BigDecimal(IConstants.CYCLE_MONTHLY));
				query.setEnabled(new BigDecimal(IConstants.ENABLED_YES));
				List monthConfList = this.configMgr.queryPmConfig(query);

				// 4.2获取季度性能配置项
				query.setCycle(new BigDecimal(IConstants.CYCLE_SEASON));
				// The query object is reused with only the cycle changed, so the enabled filter
				// still applies.
				List seasonConfList = this.configMgr.queryPmConfig(query);
				
				// 4.3 获取上一次上发的月性能任务
				
				Timestamp tsMNextBeginTime = null;
				Timestamp tsMBeginTime = null, tsMEndTime = null;
				Map monthSchedule = this.uploadUtil.queryUploadSchedule(conn,"PERFM_M");
				// Without a schedule row, the start is the first of last month, and a row with
				// that start is inserted before any file is written.
				if (monthSchedule != null) {
					tsMNextBeginTime = (Timestamp) monthSchedule.get("BEGIN_TIME");
				} else {
					tsMNextBeginTime = new Timestamp(this.mBeginTime.getTime());
					monthSchedule = new HashMap();
					monthSchedule.put("REPEAT_SEQ", "000");
					this.uploadUtil.insertSchedule(conn, "PERFM_M",tsMNextBeginTime,"000");
				}
				Calendar mCal = Calendar.getInstance();
				mCal.setTime(tsMNextBeginTime);
				// Snaps the cursor to the first of its month, so whole months are processed even
				// if the stored begin is mid-month.
				if (mCal.get(Calendar.DAY_OF_MONTH) != 1)
					mCal.set(Calendar.DAY_OF_MONTH, 1);
				// mBeginTime is the first of last month, so every month up to last month is
				// processed; a second run in the same month finds the next begin at the first of
				// this month and does nothing.
				while (this.mBeginTime.compareTo(tsMNextBeginTime) >= 0) {
					tsMBeginTime = new Timestamp(mCal.getTimeInMillis());
					mCal.add(Calendar.MONTH, 1);
					tsMEndTime = new Timestamp(mCal.getTimeInMillis());

					// 4.4 月
					docId = genDocId(2, tsMEndTime, (String) monthSchedule
							.get("REPEAT_SEQ"));
					List monthlyDataList = this.dataCollector.getPerfData(
							monthConfList, tsMBeginTime, tsMEndTime);
					if (monthlyDataList.size() == 0) {
						throw new BaseException("月性能指标上传数为0");
					}
					// 4.5 季
					if ((mCal.get(Calendar.MONTH) + 1) % 3 == 1) {
						Calendar tempSCal = Calendar.getInstance();
						tempSCal.setTime(tsMEndTime);
						Timestamp tsSEndTime = new Timestamp(tempSCal
								.getTimeInMillis());
						tempSCal.add(Calendar.MONTH, -3);
						Timestamp tsSBeginTime = new Timestamp(tempSCal
								.getTimeInMillis());

						List seasonDataList = this.dataCollector.getPerfData(seasonConfList,
										tsSBeginTime, tsSEndTime);
						if(seasonDataList==null || seasonDataList.size()==0){
							throw new BaseException("季度性能指标上传数为0");
						}
						monthlyDataList.addAll(seasonDataList);
						// The combined list is a copy, so monthConfList stays monthly-only for
						// later months in the loop.
						List tempConfList = new ArrayList(monthConfList);
						tempConfList.addAll(seasonConfList);
						this.dataCollector.createPmXmlFile(monthlyDataList,tempConfList, docId,
								createTime, mPmFilePath, provinceId, false);
					} else {
						this.dataCollector.createPmXmlFile(monthlyDataList,monthConfList, docId, createTime,mPmFilePath, provinceId, false);
					}
					
					// The cursor is reset from the end time, which keeps it in step with the
					// schedule for the next month.
					tsMNextBeginTime = new Timestamp(tsMEndTime.getTime());
					mCal.setTime(tsMNextBeginTime);
					this.uploadUtil.updateSchedule(conn, "PERFM_M", tsMNextBeginTime,"000");
				}
			} catch (Exception ex) {
				logger.error("月/季度数据上传发生错误", ex);
				try {
					UploadLogInfoV28 log = this.logMgr
							.queryLogByKey(docId);
					log.setCreateStatus(new Integer(UploadLogInfoV28.STATUS_FAIL));
					log.setCreateMsg(new StringBuilder()
							.append("创建季度性能文件失败:").append(ex.getMessage())
							.toString());
					this.logMgr.updateLog(log);
				} catch (Exception ex2) {
				}
				this.dataCollector
						.sendAlarm(
								PM_DN,
								4,
								"create_pm_fail",
								new StringBuilder().append("处理月/季度上传数据时发生错误").append(
										docId).append(",").append(ex.getMessage())
										.toString());
			}
		}
	}

	/**
	 * Builds the name from the period end. Type 1 prints the full day, so a daily file is named
	 * after the day that follows its data; other types print the month with a literal 00 day, so a
	 * monthly file carries the month after its data.
	 */
	private String genDocId(int type, Timestamp tsEndTime, String repeatSeq) {
		StringBuffer buff = new StringBuffer();
		buff.append("PERFM_");
		buff.append(this.provinceId).append("_");
		String strDate = null;
		if (type == 1) {
			strDate = new SimpleDateFormat("yyyyMMdd").format(tsEndTime);
		} else {
			strDate = new SimpleDateFormat("yyyyMM00").format(tsEndTime);
		}
		buff.append(strDate);
		buff.append("_000_").append(repeatSeq).append(".xml");

		return buff.toString();
	}

	/**
	 * Derives all bounds from the clock: dEndTime is today's midnight and dBeginTime is
	 * yesterday's; for monthly runs, mEndTime and mBeginTime are the first of this month and of
	 * last month.
	 */
	private void initUploadParam() {
		Calendar cal = Calendar.getInstance();
		this.createTime = dFormat2.format(cal.getTime());

		this.dEndTime = Timestamp.valueOf(dFormat.format(cal.getTime())
				+ " 00:00:00");
		cal.add(Calendar.DATE, -1);
		this.dBeginTime = Timestamp.valueOf(dFormat.format(cal.getTime())
				+ " 00:00:00");

		if (TYPE_MONTHLY.equals(this.type)) {
			// Undoes the one-day step back so the month bounds come from today, which on the first
			// of a month still yields the current month.
			cal.add(Calendar.DATE, 1);
			if (cal.get(Calendar.DAY_OF_MONTH) != 1)
				cal.set(Calendar.DAY_OF_MONTH, 1);
			this.mEndTime = Timestamp.valueOf(dFormat.format(cal.getTime())
					+ " 00:00:00");
			cal.add(Calendar.MONTH, -1);
			this.mBeginTime = Timestamp.valueOf(dFormat.format(cal.getTime())
					+ " 00:00:00");
		}
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath.trim();
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	/**
	 * Trimming and upper-casing let a value such as " daily" match TYPE_DAILY; a null argument
	 * throws here.
	 */
	public void setType(String type) {
		this.type = type.trim().toUpperCase();
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public void setDataCollector(IDataCollector dataCollector) {
		this.dataCollector = dataCollector;
	}

	public void setConfigMgr(IConfigManager configMgr) {
		this.configMgr = configMgr;
	}

	public void setLogMgr(ILogManager logMgr) {
		this.logMgr = logMgr;
	}

}
