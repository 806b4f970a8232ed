/*
 * Sends a finished action's result XML through the message center on the actionMsg channel, tagged
 * with the log id as serialNo. The message center must be set before upload is called.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ailk.toptea.msgct.IMessageCenter;
import com.ailk.toptea.msgct.MessagePublishProperty;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteAccessException;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 消息通道回传实现
 * 
 */
public class MessageUpload extends RemoteUpload {
	private Log logger = LogFactory.getLog(MessageUpload.class);
	private IMessageCenter messageCenter;
	
	public void setMessageCenter(IMessageCenter messageCenter){
		this.messageCenter = messageCenter;
	}
	
	
	public void upload(ActionLog actionLog) throws RemoteAccessException {
    	//获取返回结果
    	String xml = RemoteUpload.getCallBackResultXml(actionLog);
    	// An empty document counts as a failure and is reported as RemoteAccessException.
    	if (xml != null && !"".equals(xml)){
    		//使用消息通道发送XML
        	try{
        		logger.debug("消息通道发送数据："+xml);
        		
        		MessagePublishProperty msgProper = new MessagePublishProperty();
        		Properties pro = new Properties();
        		pro.put("serialNo", actionLog.getId());
        		// Publish failures are logged and rethrown wrapped; errors from building the XML
        		// happen before the try and reach the caller unwrapped.
        		messageCenter.publishTextMessage("actionMsg", false, xml, msgProper, pro);
        	}catch(Exception e){
        		logger.error("数据发送失败");
        		throw new RemoteAccessException(e);
        	}
    	}else{
    	    logger.error("获取的结果为空");
    		throw new RemoteAccessException("获取的结果为空");
    	}
	}

}
