/*
 * Timer job that writes performance-indicator XML files for upload, either daily or
 * monthly/quarterly depending on type. Each run borrows one connection from the DataSource and
 * sets the time windows in initUploadParam. It then catches up from the last upload-schedule
 * record, producing one file per missing day or month through the data collector and advancing the
 * schedule after each file. A failure stops that type's catch-up loop, marks the matching upload
 * log entry as failed and raises an alarm. The setters must supply type, paths, source and
 * collaborators before the first run.
 */
package com.ralsarex.toptea.sysmgr.opt.upload;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogInfo;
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
 * <p>
 * Title: 性能数据上传
 * </p>
 */
public final class PMUploadTask extends TimerTask {
	private String provinceId;
	private String filePath;
	/**
	 * Holds DAILY or MONTHLY once setType has normalised it. Any other value makes process produce
	 * no files.
	 */
	private String type;

	private DataSource source;
	private IDataCollector dataCollector;
	private IConfigManager configMgr;
	private ILogManager logMgr;

	/** 类型：月/季度 */
	private static final String TYPE_MONTHLY = "MONTHLY";
	/** 类型：日 */
	private static final String TYPE_DAILY = "DAILY";
	/** 时间转换为yyyy-MM-dd */
	private static SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
	/** 时间转换为yyyy-MM-dd HH:mm:ss */
	private static SimpleDateFormat dFormat2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Connection for a single run, shared by process and the schedule calls. It is opened in run
	 * and set back to null in finally, so the next run opens a fresh one.
	 */
	private Connection conn;
	/** 性能日志创建时间 */
	private String createTime;
	/** 日数据指标开始时间 */
	private Timestamp dBeginTime;
	/** 日数据指标结束时间 */
	private Timestamp dEndTime;
	/** 月数据指标开始时间 */
	private Timestamp mBeginTime;
	/** 月数据指标结束时间 */
	private Timestamp mEndTime;

	private static Log logger = LogFactory.getLog(PMUploadTask.class);

	/** 上传调度记录工具 */
	private FileUploadUtil uploadUtil = new FileUploadUtil();

	/** dcn告警中性能上发通示的dcn */
	public static final String PM_DN = "dcn.bomc.upload.perf";

	public void run() {
		try {
			if (conn == null) {
				conn = source.getConnection();
			}
			this.process();
		} catch (Exception e) {
			logger.error("创建性能上发XML文件失败", e);
		} finally {
			if (null != conn) {
				BeanUtil.closeResource(conn);
				conn = null;
			}
		}

	}

	/**
	 * 按类型生成日或月/季度性能上传文件
	 */
	private void process() throws SQLException, Exception {
		// Must run first, because the loops below compare against dBeginTime and mBeginTime and
		// stamp every file with the createTime set here.
		this.initUploadParam();
		String repeatSeq = null;
		String docId = null;
		// 性能数据上传目录
		StringBuffer dbuf = new StringBuffer();
		dbuf.append(this.filePath).append(File.separator).append("PERFM_D");
		String dailyPath = dbuf.toString();

		StringBuffer mbuf = new StringBuffer();
		mbuf.append(this.filePath).append(File.separator).append("PERFM_M");
		String monthlyPath = mbuf.toString();

		// 用于上传日数据
		if (TYPE_DAILY.equals(this.type)) {
			logger.debug("开始处理日数据...");
			// 对日数据指标操作
			try {
				PerfConfigInfo pm = new PerfConfigInfo();
				// 日指标
				pm.setCycle(new BigDecimal(IConstants.CYCLE_DAILY));
				pm.setEnabled(new BigDecimal(IConstants.ENABLED_YES));
				List fix = configMgr.queryPmConfig(pm);
				// Last schedule record for daily data. When it is null, only yesterday's window is
				// produced and a new schedule row is inserted.
				Map last = uploadUtil.queryUploadSchedule(conn, "PERFM_D");
				List res = null;
				if (null != last) {
					// 取上次调度记录的开始时间
					Timestamp fbt = (Timestamp) last.get("BEGIN_TIME");
					Calendar cal = Calendar.getInstance();
					cal.setTime(fbt);
					// 上传调度开始时间小于或等于当前上传数据开始时间
					while (this.dBeginTime.compareTo(fbt) >= 0) {
						Timestamp begin = new Timestamp(cal.getTimeInMillis());
						cal.add(Calendar.DATE, 1);
						Timestamp end = new Timestamp(cal.getTimeInMillis());

						// The sequence is read from the schedule record, while updateSchedule
						// below always writes "000".
						repeatSeq = (String) last.get("REPEAT_SEQ");
						docId = genDocId(1, end, repeatSeq);
						// 获取性能日数据指标
						res = this.dataCollector.getPerfData(fix, begin, end);
						if (null != res && res.size() != 0) {
							this.dataCollector.createPmXmlFile(res,
									fix, docId, this.createTime, dailyPath,
									this.provinceId, false);
						} else {
							throw new BaseException("日指标上传个数为0");
						}
						// The schedule advances only after a file is written, so if a later day
						// throws, the next run resumes from that day.
						fbt = new Timestamp(end.getTime());
						// 更新上传调度时间
						this.uploadUtil.updateSchedule(conn, "PERFM_D", fbt,
								"000");
					}
				} else {
					// 从this.dBeginTime至this.dEndTime
					repeatSeq = "000";
					// First daily run: one file named after dEndTime, and dEndTime is stored in a
					// new schedule row.
					docId = genDocId(1, this.dEndTime, repeatSeq);
					// 获取性能日数据指标
					res = this.dataCollector.getPerfData(fix, this.dBeginTime,
							this.dEndTime);
					// 若指标有结果，则创建上传文件；没有则抛出异常
					if (null != res && res.size() != 0) {
						this.dataCollector.createPmXmlFile(res, fix,
								docId, this.createTime, dailyPath,
								this.provinceId, false);
					} else {
						throw new BaseException("日性能指标上传数为0");
					}
					// 将上传时间保存至上传调度表
					this.uploadUtil.insertSchedule(conn, "PERFM_D",
							this.dEndTime, repeatSeq);
				}
			} catch (Exception e) {
				logger.error("日性能上传发生错误", e);
				// 更新日志表的状态和原因
				try {
					// docId holds the name of the last file attempted, or null if the error came
					// before a name was built. Any failure while updating the log is ignored so
					// that the alarm below is still sent.
					UploadLogInfo pmlog = this.logMgr.queryLogByKey(docId);
					pmlog.setCreateStatus(new Integer(UploadLogInfo.STATUS_FAIL));
					pmlog.setCreateMsg("创建日性能文件失败:" + e.getMessage());
					this.logMgr.updateLog(pmlog);
				} catch (Exception e2) {
				}
				// 发生错误告警
				this.dataCollector.sendAlarm(PM_DN, 4, "create_pm_fail",
						"处理日上传数据时发生错误" + docId + "," + e.getMessage());
			}
		}

		// 用于上传月/季度数据
		if (TYPE_MONTHLY.equals(this.type)) {
			logger.debug("开始处理月/季度上传数据...");
			try {
				PerfConfigInfo pm = new PerfConfigInfo();
				// 月指标
				pm.setCycle(new BigDecimal(IConstants.CYCLE_MONTHLY));
				pm.setEnabled(new BigDecimal(IConstants.ENABLED_YES));
				List month = configMgr.queryPmConfig(pm);
				// 季指标
				pm.setCycle(new BigDecimal(IConstants.CYCLE_SEASON));
				List quart = configMgr.queryPmConfig(pm);

				List res = null;
				List qres = null;
				Map last = this.uploadUtil.queryUploadSchedule(conn, "PERFM_M");
				Timestamp fbt = null;
				if (null != last) {
					// 获得上传调度开始时间
					fbt = (Timestamp) last.get("BEGIN_TIME");
				} else {
					// 初始化月指标上传调度表
					fbt = new Timestamp(this.mBeginTime.getTime());

					// With no record yet, a schedule row is inserted at the start of last month,
					// and a local map supplies sequence "000" to the loop.
					last = new HashMap();
					last.put("REPEAT_SEQ", "000");
					repeatSeq = (String) last.get("REPEAT_SEQ");

					this.uploadUtil.insertSchedule(conn, "PERFM_M", fbt,
							repeatSeq);
				}
				// 将时间调整为当月1号
				Calendar begin = Calendar.getInstance();
				begin.setTime(fbt);
				// Moves to the first of the month so that each loop step covers one whole calendar
				// month.
				if (begin.get(Calendar.DATE) != 1) {
					begin.set(Calendar.DATE, 1);
				}

				// 若上传调度开始时间小于(或等于)当前上传数据开始时间，则进行数据上传
				while (this.mBeginTime.compareTo(fbt) >= 0) {
					Timestamp bgn = new Timestamp(begin.getTimeInMillis());
					begin.add(Calendar.MONTH, 1);
					Timestamp end = new Timestamp(begin.getTimeInMillis());
					repeatSeq = (String) last.get("REPEAT_SEQ");
					docId = genDocId(2, end, repeatSeq);
					res = this.dataCollector.getPerfData(month, bgn, end);
					if (res.size() != 0) {
						// 当上传的文件时间为季度首个月份时，同时上传月及季度指标
						if ((begin.get(Calendar.MONTH) + 1) % 3 == 1) {
							// 将季度指标的开始时间设为当前上传时间往前三个月
							Calendar bb = Calendar.getInstance();
							bb.setTime(end);
							Timestamp end2 = new Timestamp(bb.getTimeInMillis());
							bb.add(Calendar.MONTH, -3);
							Timestamp begin2 = new Timestamp(bb
									.getTimeInMillis());
							qres = this.dataCollector.getPerfData(quart,
									begin2, end2);
							if (null != qres && qres.size() != 0) {
								res.addAll(qres);
								// 将月/季度指标配置合并
								List pmConfList = new ArrayList(month);
								pmConfList.addAll(quart);
								this.dataCollector.createPmXmlFile(
										res, pmConfList, docId, this.createTime,
										monthlyPath, this.provinceId, false);
							} else {
								throw new BaseException("季度性能指标上传数为0");
							}
						} else {
							this.dataCollector.createPmXmlFile(res,
									month, docId, this.createTime,
									monthlyPath, this.provinceId, false);
						}
					} else {
						throw new BaseException("月性能指标上传数为0");
					}
					fbt = new Timestamp(end.getTime());
					// Resetting begin from the stored schedule time keeps the calendar aligned
					// with what was saved for the next iteration.
					begin.setTime(fbt);
					this.uploadUtil.updateSchedule(conn, "PERFM_M", fbt, "000");
				}
			} catch (Exception e) {
				logger.error("月/季度数据上传发生错误", e);
				// 更新日志表的状态和原因
				try {
					UploadLogInfo pmlog = this.logMgr.queryLogByKey(docId);
					pmlog.setCreateStatus(new Integer(UploadLogInfo.STATUS_FAIL));
					pmlog.setCreateMsg("创建季度性能文件失败:" + e.getMessage());
					this.logMgr.updateLog(pmlog);
				} catch (Exception e2) {
				}
				this.dataCollector.sendAlarm(PM_DN, 4, "create_pm_fail",
						"处理月/季度上传数据时发生错误" + docId + "," + e.getMessage());
			}
		}
	}

	/**
	 * Builds PERFM_<province>_<date>_000_<seq>.xml from the window end. Daily names use yyyyMMdd.
	 * Other names use yyyyMM00, so a monthly window ending in April of year Y gives
	 * PERFM_<province>_Y0400_000_000.xml.
	 */
	private String genDocId(int repeatType, Timestamp time, String repeatSeq) {
		StringBuffer buf = new StringBuffer();
		buf.append("PERFM_");
		buf.append(this.provinceId).append("_");
		SimpleDateFormat sfd = null;
		String t = null;
		// 1为日数据，其余为月数据
		if (repeatType == 1) {
			sfd = new SimpleDateFormat("yyyyMMdd");
			t = sfd.format(time);
		} else {
			sfd = new SimpleDateFormat("yyyyMM00");
			t = sfd.format(time);
		}
		buf.append(t);
		buf.append("_");
		buf.append("000").append("_");
		buf.append(repeatSeq);
		buf.append(".xml");
		return buf.toString();
	}

	/** 初始化日数据和月/季度指标的上传时间 */
	private void initUploadParam() {
		Calendar cal = Calendar.getInstance();
		// Formatting to yyyy-MM-dd and appending 00:00:00 drops the time of day. This gives
		// dEndTime as today at midnight and dBeginTime as yesterday at midnight.
		this.createTime = dFormat2.format(cal.getTime());
		// 日数据的上传时间为上天的00:00:00到这天的0点0分0秒。
		this.dEndTime = Timestamp.valueOf(dFormat.format(cal.getTime())
				+ " 00:00:00");
		cal.add(Calendar.DATE, -1);
		this.dBeginTime = Timestamp.valueOf(dFormat.format(cal.getTime())
				+ " 00:00:00");

		if (TYPE_MONTHLY.equals(this.type)) {
			// 月数据的结束时间为本月1号的0点0分0秒
			cal.add(Calendar.DATE, 1);
			if (cal.get(Calendar.DATE) != 1) {
				cal.set(Calendar.DATE, 1);
			}
			this.mEndTime = Timestamp.valueOf(dFormat.format(cal.getTime())
					+ " 00:00:00");
			// 上个月的1号的0点0分0秒
			cal.add(Calendar.MONTH, -1);
			this.mBeginTime = Timestamp.valueOf(dFormat.format(cal.getTime())
					+ " 00:00:00");
		}
	}

	public void setFilePath(String filePath) {
		// Trimmed, so stray spaces do not reach the PERFM_D and PERFM_M directory paths. A null
		// path throws NullPointerException here.
		this.filePath = filePath.trim();
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public void setType(String type) {
		// Normalised so that values such as " daily" still match TYPE_DAILY. A null type throws
		// NullPointerException.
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
