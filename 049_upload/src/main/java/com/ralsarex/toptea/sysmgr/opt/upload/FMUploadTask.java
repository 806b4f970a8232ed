/*
 * Runs on a timer to export alarm records as XML files, one file per 15-minute slot. Each run
 * opens a connection from the data source and loads the enabled alarm configuration, keyed by mo
 * type and alarm code. It then reads the FAULT schedule row. Without a row, it writes a single
 * file for the latest finished slot and inserts the row. With a row, it writes a file for every
 * slot from the stored begin time up to that slot, then stores the slot after it. Each file is
 * built by createXmlFile, which also updates the upload log and sends a notification. The setters
 * must be called before the first run.
 */
package com.ralsarex.toptea.sysmgr.opt.upload;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 告警文件上传任务
 */
public final class FMUploadTask extends TimerTask {

	private FileUploadUtil uploadUtil = new FileUploadUtil();
	private String filePath;
	private String provinceId;
	private DataSource source;
	/**
	 * Held for one run only: process opens it when it is null, and its finally block closes it and
	 * sets it back to null.
	 */
	private Connection conn;
	private SimpleDateFormat dFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private IDataCollector dataCollector;
	private ILogManager logMgr;
	private IConfigManager configMgr;
	private static Log logger = LogFactory.getLog(FMUploadTask.class);
	
	/**
	 * Target passed to sendAlarm after each file is created.
	 */
	public static final String FM_DN = "dcn.bomc.upload.fault";
	/**
	 * An exception that escapes process is rethrown wrapped in BaseException; with
	 * java.util.Timer, an exception thrown out of run stops the timer's thread, so no later runs
	 * take place.
	 */
	@Override
	public void run() {
		try {
			this.process();
		} catch (Exception e) {
			throw new BaseException("创建告警XML文件失败", e);
		}

	}

	public void process() {
		// Stepping back 15 minutes before rounding down picks the start of the last slot that has
		// fully ended: at 10:07 the calendar becomes 09:52, which rounds to 09:45, a slot that
		// ends at 10:00.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -15);
		//当前最靠近的一个粒度时间
		Timestamp curTime = this.getRoundTime(cal, 15 * 60 * 1000);
		
		try {
			if (conn == null) {
				conn = source.getConnection();
			}
			
			Map<String, AlarmConfigInfo> configMap = null;
			try {
				List configList = configMgr.queryFmConfig();
				configMap = new HashMap<String, AlarmConfigInfo>(configList.size());
				for (int i = 0; i < configList.size(); i++) {
					AlarmConfigInfo configInfo = (AlarmConfigInfo) configList.get(i);
					// Disabled entries are left out. Keys take the form "moType|alarmCode". If
					// loading fails, this run stops and the schedule is left as it is.
					if (configInfo.getEnabled().intValue() == IConstants.ENABLED_NO)
						continue;
					configMap.put(new StringBuffer().append(configInfo.getMoType()).append("|").append(configInfo.getAlarmCode()).toString(), 
							configInfo);
				}
			} catch (Exception e) {
				logger.error("读取告警配置信息错误", e);
				return;
			}
			
			// The FAULT row supplies BEGIN_TIME, the start of the next slot still to be written,
			// and REPEAT_SEQ, which becomes the file name suffix.
			Map sh = uploadUtil.queryUploadSchedule(conn, "FAULT");
			if (sh != null) {
				Timestamp lastTime = (Timestamp) sh.get("BEGIN_TIME");
				//同步点时间靠近粒度的时间点
				lastTime = this.getRoundTime(lastTime, 15 * 60 * 1000);
				// tmpTime and lastTime are the same object, so advancing tmpTime at the end of the
				// loop also advances lastTime; that is what moves the loop forward and ends it
				// once the slot passes curTime. If the rounded begin time is already later than
				// curTime, no file is written and only the schedule is rewritten.
				Timestamp tmpTime = lastTime;
				//生成告警文件
				while (curTime.compareTo(lastTime) >= 0) {
					// The same REPEAT_SEQ is used for every file in this run, and the schedule is
					// then written back with "000".
					String fileName = this.genDocId(lastTime, (String) sh.get("REPEAT_SEQ"));
					//补采数据
					boolean isSupply = false;
					// Every slot before curTime counts as catch-up: with BEGIN_TIME 09:15 and
					// curTime 09:45, slots 09:15 and 09:30 are written with isSupply true, 09:45
					// with false, and the schedule then moves to 10:00.
					if (curTime.compareTo(lastTime) != 0) {
						isSupply = true;
					}
					List tmpList = dataCollector.getAlarmData(conn, configMap, tmpTime, isSupply);
					createXmlFile(tmpList, fileName, isSupply);
					//时间+15分钟
					tmpTime.setTime(tmpTime.getTime() + 15 * 60 * 1000);
				}
				//采集结束后，更新同步点
				uploadUtil.updateSchedule(conn, "FAULT", tmpTime,
						"000");
			} else {
				// With no schedule row, only the latest finished slot is written, and the new
				// row's begin time is the slot after it, so the next run starts there.
				Timestamp endTime = new Timestamp(curTime.getTime() + 15 * 60 * 1000);
				String fileName = this.genDocId(curTime, "000");
				List tmpList = dataCollector.getAlarmData(conn, configMap, curTime, true);
				createXmlFile(tmpList, fileName, false);
				uploadUtil.insertSchedule(conn, "FAULT", endTime,
						"000");
			}
		} catch (SQLException e) {
			// Exceptions are logged rather than rethrown, and the finally block still closes the
			// connection.
			logger.error("", e);
		} catch (BaseException e) {
			logger.error("", e);
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			BeanUtil.closeResource(conn);
			conn = null;
		}
	}

	/**
	 * Builds one IDRDoc with an IDR element for each record, numbered from 1, followed by an
	 * IDRDoc.End element that holds the record count and the finish time. The document is written
	 * in GB2312 to filePath/FAULT/fileName. If the write fails, the log entry for fileName is
	 * marked failed and a BaseException follows. After a successful write, the log entry update,
	 * the per-alarm log insert and the notification run in that order, and the first two only log
	 * their own failures.
	 */
	private void createXmlFile(List list, String fileName, boolean isSupply) {
		String cTime = dFormat.format(new Timestamp(System.currentTimeMillis()));
		Document doc = new Document();
		Element root = createRootElement(cTime, fileName);
		doc.setRootElement(root);
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			UploadAlarmInfo info = (UploadAlarmInfo) list.get(i);
			count++;
			IdrElement idr = this.createIdrElement(String.valueOf(count), info);
			root.addContent(idr);
		}
		String endTime = dFormat.format(new Timestamp(System.currentTimeMillis()));
		// The count here equals the number of IDR elements added above, or 0 for an empty list.
		IdrElement end = new IdrElement("IDRDoc.End");
		end.setAttribute("count", String.valueOf(count));
		end.setAttribute("endTime", endTime);
		root.addContent(end);
		String path = new StringBuffer().append(this.filePath).append(
				File.separator).append("FAULT").toString();
		
		try {
			File outFile = new File(new StringBuffer().append(path)
					.append(File.separator).append(fileName).toString());
			// If the directory still cannot be made, opening the output stream fails and takes the
			// failure path below.
			File fileDir = new File(path);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			Writer writer = null;
			try {
				// The XML declaration and the writer both use GB2312, so the declared encoding
				// matches the bytes on disk.
				XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat().setIndent("    ").setEncoding("GB2312"));
				writer = new OutputStreamWriter(new FileOutputStream(outFile), "GB2312");
				outp.output(doc, writer);
				writer.close();
			} catch (Exception e) {
				try {
					UploadLogInfo logInfo = logMgr.queryLogByKey(fileName);
					logInfo.setCreateStatus(new Integer(UploadLogInfo.STATUS_FAIL));
					logInfo.setCreateMsg(new StringBuffer().append("创建告警文件失败:").append(e.getMessage()).toString());
					logMgr.updateLog(logInfo);
				} catch (Exception ee) {
					logger.error(ee);
				}
				throw e;
			} finally {
				BeanUtil.closeResource(writer);
			}

			logger.debug(new StringBuffer().append("生成告警文件：").append(fileName).toString());
			String msg = null;
			// Catch-up files get the (补采) prefix in the message; the directory and the alarm count
			// are appended next, and the same text goes to the log entry and the notification.
			if (isSupply) {
				msg = new StringBuffer().append("(补采)生成告警文件:").append(fileName).toString();
			} else {
				msg = new StringBuffer().append("生成告警文件:").append(fileName).toString();
			}
			msg = new StringBuffer().append(msg).append(",目录:").append(path).toString();
			msg = new StringBuffer().append(msg).append(".告警个数:").append(count).toString();
			try {
				UploadLogInfo logInfo = logMgr.queryLogByKey(fileName);
				logInfo.setCreateTime(new Timestamp(System.currentTimeMillis()));
				logInfo.setCreateStatus(new Integer(UploadLogInfo.STATUS_END));
				logInfo.setCreateMsg(msg);
				logMgr.updateLog(logInfo);
			} catch (Exception e) {
				logger.error(e);
			}
			try {
				logMgr.batchInsertFMLog(fileName, list);
			} catch (Exception e) {
				logger.error("记入TL_UL_FM_LOG表时发生错误", e);
			}
			dataCollector.sendAlarm(FM_DN, 1, "create_fm_succ", msg);
		} catch (Exception e) {
			throw new BaseException("生成XML文件时发生错误", e);
		}
	}

	/**
	 * The docId attribute equals the file name, and schemaLocation is placed in the xsi namespace
	 * declared above.
	 */
	private Element createRootElement(String cTime, String fileName) {
		Element root = new IdrElement("IDRDoc");
		root.addNamespaceDeclaration(IdrElement.idrNs);
		root.addNamespaceDeclaration(IdrElement.xsiNs);
		root.setAttribute("schemaLocation",
				"http://www.operator.example/namespaces/IDR InterfaceIDRType.xsd",
				IdrElement.xsiNs);
		root.setAttribute("docId", fileName);
		root.setAttribute("version", "1.0");
		root.setAttribute("creationTime", cTime);
		root.setAttribute("IDRRecorderInfo", "FilterXmlService");
		return root;
	}

	/**
	 * Marked with xsi:type idr:FMType; seqNum is the record's 1-based position in the file,
	 * ProvinceID comes from the task's setting, and every time field is formatted as yyyy-MM-dd
	 * HH:mm:ss.
	 */
	private IdrElement createIdrElement(String seqNum, UploadAlarmInfo info) {
		IdrElement idr = new IdrElement("IDR");
		idr.setAttribute("type", "idr:FMType", IdrElement.xsiNs);
		idr.addContent(new IdrElement("IDRCreationTime")
				.addContent(dFormat.format(info.getEndTime())));
		idr.addContent(new IdrElement("seqNum").addContent(seqNum));
		idr.addContent(new IdrElement("ProvinceID").addContent(provinceId));
		idr.addContent(new IdrElement("Location").addContent(info.getLocation()));
		idr.addContent(new IdrElement("KPIID").addContent(info.getKpiId()));
		idr.addContent(new IdrElement("KPIName").addContent(info.getKpiName()));
		idr.addContent(new IdrElement("CIID").addContent(info.getCiId()));
		idr.addContent(new IdrElement("CIName").addContent(info.getCiName()));
		idr.addContent(new IdrElement("BeginTime").addContent(dFormat.format(info
				.getBeginTime())));
		idr.addContent(new IdrElement("EndTime").addContent(dFormat.format(info
				.getEndTime())));
		idr.addContent(new IdrElement("FirstTime").addContent(dFormat
				.format(info.getFirstTime())));
		idr.addContent(new IdrElement("LastTime").addContent(dFormat.format(info
				.getLastTime())));
		idr.addContent(new IdrElement("EventLevel").addContent(String.valueOf(info
				.getEventlevel())));
		idr.addContent(new IdrElement("Value").addContent(String.valueOf(info.getValue())));
		idr.addContent(new IdrElement("Count").addContent(String.valueOf(info.getCount())));
		idr.addContent(new IdrElement("Desc").addContent(info.getCmccDesc()));
		return idr;
	}

	/**
	 * Rounds down to a multiple of interv milliseconds counted from the epoch; with a 15-minute
	 * interv, 09:52:30 becomes 09:45:00 in any time zone whose offset is a whole number of quarter
	 * hours.
	 */
	private Timestamp getRoundTime(Calendar cal, int interv) {
		long timeVal = cal.getTimeInMillis();
		timeVal = timeVal - timeVal % interv;
		return new Timestamp(timeVal);
	}
	
	/**
	 * The same rounding, applied to the time stored in the schedule.
	 */
	private Timestamp getRoundTime(Timestamp date, int interv) {
		long timeVal = date.getTime();
		timeVal = timeVal - timeVal % interv;
		return new Timestamp(timeVal);
	}

	/**
	 * Builds FAULT_<provinceId>_<yyyyMMdd>_<slot>_<repeat>.xml, where slot is the quarter-hour
	 * index of the day: 13:45 gives 13*4+3 = 55, written as 055, and slots run from 000 to 095. A
	 * repeat sequence that is null or not three characters long becomes 000.
	 */
	private String genDocId(Timestamp dateTime, String repeatSeq) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("FAULT_");
		buffer.append(provinceId).append("_");
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		buffer.append(df.format(dateTime)).append("_");

		Calendar c = Calendar.getInstance();
		c.setTime(dateTime);
		int h = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int seq = h * 4 + min / 15;
		if (seq < 10) {
			buffer.append("00").append(seq);
		} else {
			buffer.append("0").append(seq);
		}
		if (repeatSeq == null || repeatSeq.length() != 3) {
			buffer.append("_000.xml");
		} else {
			buffer.append("_").append(repeatSeq).append(".xml");
		}
		return buffer.toString();
	}

	/**
	 * Surrounding whitespace is removed because the value is used directly as the output
	 * directory.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath.trim();
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public void setDataCollector(IDataCollector dataCollector) {
		this.dataCollector = dataCollector;
	}

	public void setLogMgr(ILogManager logMgr) {
		this.logMgr = logMgr;
	}

	public void setConfigMgr(IConfigManager configMgr) {
		this.configMgr = configMgr;
	}
}
