/*
 * Base for the ways a finished action's result is sent back. Subclasses implement upload, and
 * getCallBackResultXml turns an ActionLog into the XML they send: an actionResult root with
 * serialNo, startTime and endTime attributes, and code, desc and result children.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteAccessException;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 远程调用获取动作结果
 * 
 */
public abstract class RemoteUpload {
    /**
     * 远程调用反馈
     * @return 反馈执行结果
     * @throws RemoteAccessException
     */
    public static String getCallBackResultXml(ActionLog actionLog){
        //动作为null抛出异常
        if (actionLog == null){
            throw new RemoteAccessException("动作为null,返回失败");
        }
        
        //得到执行开始时间
        String id = actionLog.getId();
        long startTime = 0;
        long endTime = 0;
        // A missing start or end time is written as 0 rather than left out.
        if (actionLog.getStartTime() != null){
            startTime = actionLog.getStartTime().getTime();
        }
        if (actionLog.getEndTime() != null){
            endTime = actionLog.getEndTime().getTime();
        }    	
    	
        //得到执行结果代码
        int status = actionLog.getStatus();
        //得到执行结果详细
        String desc = actionLog.getStatusDetail();
        
        //得到返回xml结果
        String result = actionLog.getResult();
    	
    	//检查动作是否结束了（状态值小于3表示未结束）
        if (status < 3){
        	// Status values below 3 mean the action is still running, so a log with status 2
        	// throws here instead of producing XML. This exception must be unchecked, since no
        	// throws clause is declared.
        	throw new RemoteAccessException("动作："+id+"没有执行结束，返回失败");
        }
        
       	Document doc = new Document();   
    	
    	Element rootElem = new Element("actionResult");   
    	doc.setRootElement(rootElem);
    	
    	//回传动作编号属性
    	rootElem.setAttribute("serialNo",id);
    	//回传开始时间
    	rootElem.setAttribute("startTime",String.valueOf(startTime));
    	//回传结束时间
    	rootElem.setAttribute("endTime",String.valueOf(endTime));
    	
    	//回传参数标记
    	Element codeElem = new Element("code");
    	codeElem.setText(String.valueOf(status));
    	rootElem.addContent(codeElem);
    	
    	//回传参数详细
    	Element descElem = new Element("desc");
    	descElem.setText(desc);
    	rootElem.addContent(descElem);
    	
    	//回传业务参数值
    	Element resultElem = new Element("result");
    	// CDATA keeps markup inside the result text literal instead of escaping it.
    	CDATA cData = new CDATA(result);
    	resultElem.addContent(cData);
    	rootElem.addContent(resultElem);
    	
    	XMLOutputter XMLOut = new XMLOutputter();
    	// Raw format adds no whitespace. The declaration names GB2312, while the return value is
    	// still a Java string.
    	XMLOut.setFormat(Format.getRawFormat().setEncoding("GB2312"));
    	return XMLOut.outputString(doc);
    }
    
    /**
     * 返回结果
     * @param actionLog 动作执行记录
     * @throws RemoteAccessException
     */
	public abstract void upload(ActionLog actionLog) throws RemoteAccessException;
}
