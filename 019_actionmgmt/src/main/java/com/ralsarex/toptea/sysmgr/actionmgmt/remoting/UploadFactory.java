/*
 * Maps an upload type number to one of two injected upload channels: 1 returns the Hessian upload,
 * 2 returns the message upload, and any other number is logged and rejected with
 * RemoteActionException.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadFactory {
	/** logger */
	private Log logger = LogFactory.getLog(UploadFactory.class);
	private HessianUpload hessianUpload;
	private MessageUpload messageUpload;
	/**
	 * hessianUpload
	 * @param hessianUpload the hessianUpload to set
	 */
	public void setHessianUpload(HessianUpload hessianUpload) {
		this.hessianUpload = hessianUpload;
	}
	/**
	 * messageUpload
	 * @param messageUpload the messageUpload to set
	 */
	public void setMessageUpload(MessageUpload messageUpload) {
		this.messageUpload = messageUpload;
	}
	/**
	 * Returns the injected instance itself rather than a new one, so all callers share that
	 * channel object; if its setter was never called, that type yields null instead of an
	 * exception.
	 */
	public RemoteUpload create(int uploadType) throws RemoteActionException{
		switch(uploadType){
		case 1:
			return hessianUpload;
		case 2:
			return this.messageUpload;
		default:
			logger.error("没有找到相应的通道:"+uploadType);
			throw new RemoteActionException("无法找到对应的上传通道:"+uploadType);
		}
	}
}
