/*
 * Uploads a single ActionLog on a pool thread and records the outcome on that log. The constructor
 * takes the upload factory, action manager and upload queue from the shared Context by attribute
 * name, so those must be registered before any instance is created. run() chooses the channel from
 * the log's upload type, uploads, and then stores a success or failure status with a timestamped
 * detail through the manager. In every case it ends by calling release() on the upload queue.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionManager;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;
import com.ralsarex.toptea.util.StringUtil;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadProcessThread implements Runnable {
	/** logger */
	private Log logger = LogFactory.getLog(UploadProcessThread.class);

	private UploadFactory uploadFactory;
	private ActionLog actionLog;
	private RemoteActionManager remoteActionManager;
	private UploadQueue uploadQueue;

	public UploadProcessThread(ActionLog actionLog){
		this.actionLog = actionLog;

		this.uploadFactory = (UploadFactory)Context.getContext().getAttribute("uploadFactory");
		this.remoteActionManager = (RemoteActionManager)Context.getContext().getAttribute("remoteActionManager");
		this.uploadQueue = (UploadQueue)Context.getContext().getAttribute("uploadQueue");
	}

	/**
	 *
	 * <li>描述:执行生动作结果上传后操作</li>
	 * @return void
	 */
	private void afterProcess() {
		if (logger.isDebugEnabled()) {
			logger.debug("数据"+actionLog.getId()+"上传成功");
		}
		Date nowDate = new Date(System.currentTimeMillis());
		DateFormat df = StringUtil.getDateFormatter();
		String nowTime = df.format(nowDate);

		actionLog.setReponseStatus(RomoteConstants.ACTION_UPLOAD_SUCCESS);
		actionLog.setResponseDetail("数据于:"+nowTime+"正确返回");
		remoteActionManager.updateActionLog(actionLog);
	}
	public void run() {
		try{
			if (logger.isDebugEnabled()) {
				logger.debug("数据"+actionLog.getId()+"通过通道："+actionLog.getUploadType()+"上发");
			}

			RemoteUpload remoteUpload = this.uploadFactory.create(actionLog.getUploadType());

			remoteUpload.upload(actionLog);
			// afterProcess runs only after upload returns normally; if updateActionLog throws
			// inside it, the catch block then records the log as failed instead.
			this.afterProcess();
		}catch (Exception e) {
			//-----------------日志处理-------------
			logger.error("返回记录失败："+actionLog.getId()+",原因:"+e.getMessage());
			Date nowDate = new Date(System.currentTimeMillis());
			DateFormat df = StringUtil.getDateFormatter();
			String nowTime = df.format(nowDate);

			// 失败原因最多保留48个字符
			String reason = e.getMessage();
			// Example: a 60-character message keeps only its first 48 characters, while a null
			// message passes through and shows up as "null" in the detail text.
			if (reason != null && reason.length() > 48) {
				reason = reason.substring(0,48);
			}
			actionLog.setReponseStatus(RomoteConstants.ACTION_UPLOAD_FAIL);
			actionLog.setResponseDetail(nowTime+"数据返回失败:"+reason);
			remoteActionManager.updateActionLog(actionLog);
		}finally{
			//处理完成后释放
			this.uploadQueue.release();
		}
	}
}
