/*
 * Builds fault alarm XML files on a timer, one file per 15-minute interval. Each run of process
 * opens a connection, loads the enabled alarm configs into a map, and reads the FAULT schedule
 * row. For each due interval it asks the data collector for alarms and turns them into IDR
 * elements under an IDRDoc root. It then writes the file, updates that file's upload log, records
 * the alarms and sends a notification, and finally stores or inserts the next begin time. All
 * setters must be called before the first run.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogInfoV28;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.io.FileWriter;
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
import org.jdom.output.XMLOutputter;

/**
 * <p>Title: 告警上传任务类</p>
 * <p>Description: 该类继承于java.util.TimerTask,以指定时间间隔生产告警数据并上报</p>
 *
 */
public final class FMUploadTask extends TimerTask{

	/**省份编码*/
	private String provinceId;
	
	/**文件生成路径*/
	private String filePath;
	
	/**
	 * Data source that process takes a fresh connection from at the start of a run.
	 */
	private DataSource source;
	
	private IDataCollector dataCollector;
	
	private ILogManager logMgr;
	
	private IConfigManager configMgr;
	
	/**
	 * Holds a connection only while one process call runs; the finally block closes it and sets it
	 * back to null.
	 */
	private Connection conn;
	
	/**
	 * Reads, updates and inserts the schedule row for the FAULT type.
	 */
	private FileUploadUtil uploadUtil = new FileUploadUtil();
	
	/**日期格式化*/
	private SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private static Log logger = LogFactory.getLog(FMUploadTask.class);
	
	/**
	 * Name passed as the first argument to sendAlarm after a file has been written.
	 */
	public static final String FM_DN = "dcn.bomc.upload.fault";
		
	/**
	 * 该方法覆盖TimerTask类的run方法
	 */
	@Override
	public void run(){
		// run only wraps whatever escapes process in a BaseException; process itself catches and
		// logs the exceptions thrown inside its try block.
		try {
			process();
		} catch (Exception ex) {
			throw new BaseException("创建告警XML文件失败",ex);
		}	
	}
	
	public void process(){
		Calendar cal = Calendar.getInstance();
		//取得15分钟前的整时间值
		cal.add(Calendar.MINUTE, -15);
		// Example: at 10:37:25, going back 15 minutes gives 10:22:25, which rounds down to
		// 10:15:00, the start of the last full interval.
		Timestamp tsBeginTime = getRoundTime(cal,15*60*1000);
		
		//下一次文件的开始时间
		Timestamp tsNextBeginTime = null;
		
		try {
			if(conn == null){
				conn = source.getConnection();
			}
			//配置表的内容
			Map configMap = null;
			
			//读取告警KPI的配置信息
			try{
				// If the query or a row fails, this run stops and the schedule is left as it
				// is, so the next run starts again. Keys are moType|alarmCode, and rows whose
				// enabled value is 0 are left out.
				List configList = configMgr.queryFmConfig();
				configMap = new HashMap(configList.size());
				for(int i=0;i<configList.size();i++){
					AlarmConfigInfo config = (AlarmConfigInfo)configList.get(i);
					//只选择配置了启用的
					if(config.getEnabled().intValue() != IConstants.ENABLED_NO){
						configMap.put(config.getMoType()+"|"+config.getAlarmCode(),config);
					}
				}
			}catch(Exception ex){
				logger.error("读取告警配置信息错误", ex);
				return;
			}
			
			// A null result means no FAULT schedule exists yet and leads to the first-run branch
			// below; otherwise its BEGIN_TIME and REPEAT_SEQ drive the catch-up loop.
			Map schedule = uploadUtil.queryUploadSchedule(conn, "FAULT");
			
			if(schedule != null){
				// Rounding puts the stored time on the same 15-minute grid as tsBeginTime, so the
				// equality test and the 15-minute steps in the loop line up.
				tsNextBeginTime = getRoundTime((Timestamp)schedule.get("BEGIN_TIME"),15*60*1000);
				// Catches up every 15-minute interval from the stored begin time through
				// tsBeginTime. Only the last one is the regular run; earlier ones are flagged as
				// recollection. If the stored time is later than tsBeginTime, no file is made and
				// the rounded stored time is saved back. The schedule is saved only after the
				// loop. A failing file throws BaseException, which process logs, so the next
				// run starts again from the same begin time.
				while(tsBeginTime.compareTo(tsNextBeginTime) >= 0)
				{
					//生成文档ID
					String docId = genDocId(tsNextBeginTime,(String)schedule.get("REPEAT_SEQ"));
					
					List alarmList = null;
					boolean isRecollect = false;
					// Example: with tsBeginTime 10:15 and a stored begin time of 09:45, files are
					// made for 09:45 and 10:00 as recollection and for 10:15 as the regular run,
					// and 10:30 is then saved.
					if(tsBeginTime.compareTo(tsNextBeginTime) != 0){
						isRecollect = true;
					}
					alarmList = dataCollector.getAlarmData(conn,configMap,tsNextBeginTime,isRecollect);
					
					//生成XML文件
					createXmlFile(alarmList,docId,isRecollect);
					
					//对tsNextBeginTime中的时间加上一次任务的间隔时间
					tsNextBeginTime.setTime(tsNextBeginTime.getTime() + 15*60*1000);
				}
				
				//更新下一次采集的时间范围
				uploadUtil.updateSchedule(conn, "FAULT", tsNextBeginTime, "000");
			}else{				
				// First run: only the current interval is collected, and the schedule row is
				// created pointing at the next interval, with repeat sequence 000.
				tsNextBeginTime = new Timestamp(tsBeginTime.getTime()+15*60*1000);
				//生成文档ID
				String docId = genDocId(tsBeginTime,"000");				
				List alarmList = dataCollector.getAlarmData(conn,configMap,tsBeginTime,true);
				//生成XML文件
				createXmlFile(alarmList,docId,false);
				
				//插入下一次采集的时间范围
				uploadUtil.insertSchedule(conn, "FAULT", tsNextBeginTime, "000");
			}
		}
		catch(SQLException sqlex)
		{
			logger.error("", sqlex);
		}
		catch(BaseException bex)
		{
			logger.error("", bex);
		}
		catch(Exception ex){
			logger.error("", ex);
		}
		finally{
			//关闭连接
			BeanUtil.closeResource(conn);
			// Clearing the field makes the next run take a new connection from the data source
			// instead of reusing the closed one.
			conn = null;
		}
	}
	
	/**
	 * 根据告警数据列表和各种参数生成告警XML文件
	 * @param dataList，告警数据列表。Type=UploadAlarmInfo。
	 * @param docId，文档ID，用来标识生成的XML文档。
	 * @param isRecCollect，是否为补采。
	 */
	private void createXmlFile(List dataList, 
							   String docId, 
							   boolean isRecCollect){
		
		String createTime = dFormat.format(new Timestamp(System.currentTimeMillis()));
		//创建XML文档
		Document doc = new Document();
		
		//生成根元素
		Element rootElement = createRootElement(createTime,docId);
		doc.setRootElement(rootElement);
		
		//告警条数
		int seq = 0;
		// Alarms are numbered from 1 in list order, so after the loop seq equals the list size and
		// an empty list still gives a document with only the end element.
		for(int i=0;i<dataList.size();i++){
			UploadAlarmInfo alarmInfo = (UploadAlarmInfo)dataList.get(i);
			//生成序列号
			seq += 1;
			
			//生成IDR元素
			Element idrElement = createIdrElement(String.valueOf(seq),alarmInfo);
			rootElement.addContent(idrElement);
		}
		
		String docEndTime = dFormat.format(new Timestamp(System.currentTimeMillis()));
		//生成结束元素
		Element end = new IdrElement("IDRDoc.End");
		// count matches the number of IDR elements added above.
		end.setAttribute("count",String.valueOf(seq));
		end.setAttribute("endTime",docEndTime);
		
		rootElement.addContent(end);
		
		
		//输出到文件
		try{
			String fmFilePath = filePath + File.separator + "FAULT";
			
			//生成XML文件
			File file = new File(fmFilePath + File.separator + docId);
			File dir = new File(fmFilePath);
			//如果目录不存在，就创建
        	if (!dir.exists()) { dir.mkdirs(); }
			try{
				XMLOutputter outputter = new XMLOutputter();
				FileWriter writer = new FileWriter(file);
				try{
					outputter.output(doc,writer);
				}finally{
					writer.close();
				}
			}catch(Exception ex){
				// When writing fails, the file's upload log record is marked failed before the
				// error is rethrown; a failure while doing so is only logged, so the write error
				// is still the one that propagates.
				try{
					UploadLogInfoV28 log = logMgr.queryLogByKey(docId);
					log.setCreateStatus(new Integer(UploadLogInfoV28.STATUS_FAIL));
					log.setCreateMsg("创建告警文件失败:" + ex.getMessage());
					logMgr.updateLog(log);
				}catch(Exception nex){
					logger.error(nex);
				}
				throw ex;
			}
			logger.debug("生成告警文件：" + docId);
			
			String msg = null;
			if(isRecCollect){
				msg = "(补采)生成告警文件:" + docId;
			}else{
				msg = "生成告警文件:" + docId;
			}
			msg += ",目录:" + fmFilePath;
			msg += ".告警个数:" + seq;
			
			// Failures of the log update and of the FM log insert are only logged and do not stop
			// the notification; only write errors and errors from sendAlarm reach the outer catch.
			try{
				UploadLogInfoV28 log = logMgr.queryLogByKey(docId);
				log.setCreateTime(new Timestamp(System.currentTimeMillis()));
				log.setCreateStatus(new Integer(UploadLogInfoV28.STATUS_END));
				log.setCreateMsg(msg);
				logMgr.updateLog(log);
			}catch(Exception ex){
				logger.error(ex);
			}
			
			try{
				logMgr.batchInsertFMLog(docId,dataList);
			}catch(Exception ex){
				//将错误输出到日志中
				logger.error("记入FM_LOG表时发生错误",ex);
			}
			
			//发送通知，说明生成告警文件的情况
			dataCollector.sendAlarm(FM_DN,
									1,
									"create_fm_succ",
									msg);
		}catch(Exception ex){
			// This BaseException ends the catch-up loop in process before the schedule is updated.
			throw new BaseException("生成XML文件时发生错误",ex);
		}
	}
	
	/**
	 * 生成根元素
	 * @param creationTime，文档创建时间。
	 * @param docId，文档ID，用来标识生成的XML文档。
	 * @return Element，返回根元素。
	 */
	private Element createRootElement(String creationTime,String docId){
		Element root = new IdrElement("IDRDoc");
		root.addNamespaceDeclaration(IdrElement.idrNs);
		root.addNamespaceDeclaration(IdrElement.xsiNs);
		// schemaLocation is set in the xsi namespace, next to the two namespace declarations
		// above.
		root.setAttribute("schemaLocation","http://www.cmcc.com/namespaces/IDR InterfaceIDRType.xsd",IdrElement.xsiNs);
		root.setAttribute("docId",docId);
		root.setAttribute("version","1.0");
		root.setAttribute("creationTime",creationTime);
		root.setAttribute("IDRRecorderInfo","FilterXmlService");
		return root;
	}
	
	/**
	 * 根据告警数据对象创建IDR元素
	 * @param seqNum，告警序列号。
	 * @param alarm，告警数据对象，UploadAlarmInfo
	 * @return IdrElement，返回告警元素。
	 */
	private IdrElement createIdrElement(String seqNum,
			 							UploadAlarmInfo alarm){		
		// Children are added in a fixed order, and all time fields are formatted with dFormat as
		// yyyy-MM-dd HH:mm:ss.
		IdrElement idr = new IdrElement("IDR");
		//类型
		idr.setAttribute("type","idr:FMType",IdrElement.xsiNs);
		
		//IDR生成时间，取告警结束时间
		idr.addContent(new IdrElement("IDRCreationTime").addContent(
				dFormat.format(alarm.getEndTime())));
		//序列号
		idr.addContent(new IdrElement("seqNum").addContent(seqNum));
		//省份编码
		idr.addContent(new IdrElement("ProvinceID").addContent(provinceId));
		//location
		idr.addContent(new IdrElement("Location").addContent(alarm.getLocation()));
		//告警ID
		idr.addContent(new IdrElement("KPIID").addContent(alarm.getKpiId()));
		//告警名称
		idr.addContent(new IdrElement("KPIName").addContent(alarm.getKpiName()));
		//告警来源
		idr.addContent(new IdrElement("CIID").addContent(alarm.getCiId()));
		//告警来源名称
		idr.addContent(new IdrElement("CIName").addContent(alarm.getCiName()));
		//开始时间
		idr.addContent(new IdrElement("BeginTime").addContent(
				dFormat.format(alarm.getBeginTime())));
		//结束时间
		idr.addContent(new IdrElement("EndTime").addContent(
					dFormat.format(alarm.getEndTime())));
		
		//首次时间
		idr.addContent(new IdrElement("FirstTime").addContent(
				dFormat.format(alarm.getFirstTime())));
		//末次时间
		idr.addContent(new IdrElement("LastTime").addContent(
				dFormat.format(alarm.getLastTime())));
		
		//告警级别
		idr.addContent(new IdrElement("EventLevel").addContent(
				String.valueOf(alarm.getEventlevel())));
		//value
		idr.addContent(new IdrElement("Value").addContent(
				String.valueOf(alarm.getValue())));
		//告警上报次数
		idr.addContent(new IdrElement("Count").addContent(
				String.valueOf(alarm.getCount())));
		//告警描述
		idr.addContent(new IdrElement("Desc").addContent(
				alarm.getCmccDesc()));
		
		return idr;
	}
	
	/**
	 * 根据当前的日历取得整时间
	 * @param aCal
	 * @param milosec 时间间隔，单位：毫秒
	 * @return Timestamp
	 */
	private Timestamp getRoundTime(Calendar aCal, int milosec) 
	{
		long time = aCal.getTimeInMillis();
		// Subtracting the remainder rounds down to a multiple of milosec counted from the epoch;
		// with 15*60*1000 this is a local quarter hour in any zone whose offset is a whole number
		// of quarter hours.
		time -= time%milosec;
		return new Timestamp(time);
	}
	
	/**
	 * 根据Timestamp的时间值取得整时间
	 * @param aTs 时间戳
	 * @param milosec 时间间隔，单位：毫秒
	 * @return Timestamp
	 */
	private Timestamp getRoundTime(Timestamp aTs, int milosec) 
	{
		// Same rounding as the Calendar version, applied to the stored schedule timestamp.
		long time = aTs.getTime();
		time -= time%milosec;
		return new Timestamp(time);		
	}
	
	
	/**根据当前的日历生成文档ID*/
	private String genDocId(Timestamp tsBeginTime,String repeatSeq)
	{
		StringBuffer buff = new StringBuffer();
		buff.append("FAULT_");
		//省份编码
		buff.append(provinceId).append("_");
		//8位日期
		String strDate = new SimpleDateFormat("yyyyMMdd").format(tsBeginTime);
		buff.append(strDate).append("_");
		//3位序列号
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(tsBeginTime);
		// Quarter-hour index of the day, from 0 to 95; for example, 10:15 gives 10*4+1 = 41, which
		// is padded to 041 below.
		int sequence = calendar.get(Calendar.HOUR_OF_DAY)*4+calendar.get(Calendar.MINUTE)/15;
		if(sequence <10) buff.append("00").append(sequence);
		else buff.append("0").append(sequence);
		
		//后缀
		if(repeatSeq != null && repeatSeq.length() == 3)
			buff.append("_").append(repeatSeq).append(".xml");
		else
			buff.append("_000.xml");
		
		return buff.toString();
	}

	public void setFilePath(String filePath){
        // The trimmed path is the base directory; createXmlFile writes into a FAULT subdirectory
        // under it.
        this.filePath = filePath.trim();
	}

	public void setProvinceId(String provinceId){
		this.provinceId = provinceId;
	}

	public void setSource(DataSource source){
		this.source = source;
	}

	public void setDataCollector(IDataCollector dataCollector){
		this.dataCollector = dataCollector;
	}

	public void setLogMgr(ILogManager logMgr){
		this.logMgr = logMgr;
	}

	public void setConfigMgr(IConfigManager configMgr){
		this.configMgr = configMgr;
	}
	
}
