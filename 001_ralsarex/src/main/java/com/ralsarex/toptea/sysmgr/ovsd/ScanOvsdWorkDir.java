/*
 * Deletes each file found in the configured directory and, for each file it deletes, discharges
 * the alarms whose work id equals that file's name. run makes one pass: scanFileDir lists the
 * directory and hands each name to findAndDelWorkNumber, which rebuilds the path, deletes the file
 * and calls the AlarmManager taken from the Context.
 */
package com.ralsarex.toptea.sysmgr.ovsd;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 轮询目录文件，删除工单文件并消除对应告警
 */
public class ScanOvsdWorkDir implements Runnable {
	
	private Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Looked up once when the object is built, so the Context must already hold 'alarmManager' at
	 * that point.
	 */
	private AlarmManager alarmmanager = (AlarmManager) Context.getContext().getAttribute("alarmManager");
	
	public String filePath;
	
	/**
	 * 获取OVSD的轮询文件夹路径
	 */
	public String getFilePath(){
		return filePath;
	}
	
	/**
	 * 设置OVSD的轮询文件夹路径
	 */
	public void setFilePath(String filePath){
		this.filePath = filePath;
	}
	
	/**
	 * 扫描文件夹目录
	 *
	 */
	private void scanFileDir(){
		File f = new File(getFilePath());
		if(!f.isDirectory()){
			return;
		}
		// listFiles returns null on an I/O error; that case and an empty directory both end the
		// pass.
		File[] fileList = f.listFiles();
		if(fileList == null || fileList.length <= 0){
			return;
		}
		for(int i = 0; i < fileList.length;i++){
			try{
				findAndDelWorkNumber(fileList[i].getName());
			}catch(Exception ex){
			  // A failed file is logged at error level, and scanning goes on with the next
			  // file.
			  logger.error("删除OVSD文件失败!", ex);
			}
		}
	}
	
	/**
	 * 验证对应文件夹路径下是否有该工单文件.
	 * 有则删除，并消除该工单对应的告警.
	 * @param workNumber: 待查询工单号文件名称
	 */
	public void findAndDelWorkNumber(String workNumber) throws Exception{
		// The path is plain concatenation, so filePath needs a trailing separator for the name to
		// resolve inside the scanned directory.
		File f = new File(getFilePath() + workNumber);
		if(f.exists()){
			boolean result = f.delete();
			if(result){
				
				// Reached only after the delete succeeds; a failed delete throws instead and
				// leaves the alarms in place.
				AlarmFilterInfo afi = new AlarmFilterInfo();
				afi.setWorkId(workNumber);
				alarmmanager.dischargeAlarm(afi, "system", "removeAlarms");
			}else{
				throw new Exception("工单‘" + workNumber + "’删除失败！");
			}
		}else{
			throw new Exception("工单‘" + workNumber + "’ovsd文件不存在！");
		}
	}
	

	public void run() {
		scanFileDir();
	}

}
