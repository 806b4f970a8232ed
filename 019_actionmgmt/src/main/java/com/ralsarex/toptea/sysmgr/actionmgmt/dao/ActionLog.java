/*
 * Holds one action execution record: the script and its parameters, timing, creator, status and
 * retry count, plus a callback configuration kept as a JDOM Document. The parameters and the
 * callback configuration each also have a String form for storage. The parameter list converts to
 * and from XML through ParameterUtil. The Document is written raw in GB2312 and rebuilt by a SAX
 * parse with external entities turned off. getUploadType, getReturnType and getReturnTime read
 * integer children of a root named response, so callBackConf must be set before any of them is
 * called.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.dao;

import com.ralsarex.toptea.sysmgr.actionmgmt.util.ParameterUtil;
import com.ralsarex.toptea.sysmgr.agent.Parameter;

import java.io.Serializable;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ActionLog implements Cloneable, Serializable
{
    private static final long serialVersionUID = 7855084255738406655L;
    private String id;// ID
    private String name;// 名称
    private String templateId;// 脚本ID
    private List<Parameter> parameters;// 参数
    private String script;// 脚本
    private int actionType;// 动作类型
    private Timestamp startTime;// 任务开始时间
    private Timestamp endTime;// 任务结束时间
    private String creator;// 创建人
    private String ip; // ip
    private String resourceId;// 资源表中对应Id

    /**
     * Parsed callback configuration; the three getters over its response element and
     * getCallBackConfStr all read it, and setCallBackConfStr replaces it.
     */
    private Document callBackConf;// 北向配置

    private Timestamp createTime;// 创建时间
    private int status;// 状态码
    private int timeout;// 任务执行超时
    private String statusDetail;// 状态描述
    private String result;// 执行结果
    private int reponseStatus; // 返回状态
    private int haveRetry; // 已重试次数
    private String responseDetail;// 北向上报结果

    /**
     * 构造函数
     * 
     * @param creator
     * @param creatTime
     * @param status
     */
    public ActionLog(String creator, Timestamp creatTime, int status)
    {
        this.creator = creator;
        this.createTime = creatTime;
        this.status = status;
    }

    public ActionLog()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(String templateId)
    {
        this.templateId = templateId;
    }

    public List<Parameter> getParameters()
    {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters)
    {
        this.parameters = parameters;
    }

    public String getParametersXml()
    {
        // Converts the current list on each call, so the XML reflects any later change to
        // parameters.
        return ParameterUtil.parseParamToXml(parameters);
    }

    public void setParametersXml(String xml)
    {
        // Replaces the whole list with the parsed result rather than merging into the existing
        // one.
        this.parameters = ParameterUtil.parseXmlToParam(xml);
    }

    public String getScript()
    {
        return script;
    }

    public void setScript(String script)
    {
        this.script = script;
    }

    public int getActionType()
    {
        return actionType;
    }

    public void setActionType(int actionType)
    {
        this.actionType = actionType;
    }

    public Timestamp getStartTime()
    {
        return startTime;
    }

    public void setStartTime(Timestamp startTime)
    {
        this.startTime = startTime;
    }

    public Timestamp getEndTime()
    {
        return endTime;
    }

    public void setEndTime(Timestamp endTime)
    {
        this.endTime = endTime;
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }

    public Document getCallBackConf()
    {
        return callBackConf;
    }

    public void setCallBackConf(Document callBackConf)
    {
        this.callBackConf = callBackConf;
    }
    public String getCallBackConfStr()
    {
    	XMLOutputter XMLOut = new XMLOutputter();
		 // Raw format adds no indentation or line breaks, and the encoding set here is the one
		 // named in the XML declaration of the returned string.
		 XMLOut.setFormat(Format.getRawFormat().setEncoding("GB2312"));
		return XMLOut.outputString(callBackConf);
    }
    public void setCallBackConfStr(String xml)
    {
    	// A parse failure leaves callBackConf null, and the response getters below then fail on
    	// their first line.
    	this.callBackConf=ActionLog.getXMLToDocument(xml);
    }
    public Timestamp getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime)
    {
        this.createTime = createTime;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public String getStatusDetail()
    {
        return statusDetail;
    }

    public void setStatusDetail(String statusDetail)
    {
        this.statusDetail = statusDetail;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public int getReponseStatus()
    {
        return reponseStatus;
    }

    public void setReponseStatus(int reponseStatus)
    {
        this.reponseStatus = reponseStatus;
    }

    public String getResponseDetail()
    {
        return responseDetail;
    }

    public void setResponseDetail(String responseDetail)
    {
        this.responseDetail = responseDetail;
    }

    public String getXml()
    {
        // Same conversion as getParametersXml, exposed under a second property name.
        return ParameterUtil.parseParamToXml(parameters);
    }

    public void setXml(String xml)
    {
        this.parameters = ParameterUtil.parseXmlToParam(xml);
    }

    /**
     * clone
     * 
     * @return
     */
    public ActionLog clone() throws CloneNotSupportedException
    {
        // Object.clone copies field references, so the clone shares the same parameters list and
        // callBackConf Document with this record; a change made through one is visible in the
        // other.
        return (ActionLog) super.clone();
    }
    
    /**
     * 是否有返回结果
     * @return true：有，false：无
     */
    public boolean isReturn(){
    	
    	return false;
    }
    
    /**
     * 获得上报类型
     * @return 上报类型，未配置时为0
     */
    public int getUploadType(){
    	
    	// Throws NullPointerException when callBackConf is null. Only a root element named
    	// response is inspected; any other root gives 0.
    	Element element = callBackConf.getRootElement();
    	if(element != null && "response".equals(element.getName()))
    	{
    		Element returnType= element.getChild("returnType");
    		if(returnType != null){
        		String type = returnType.getText();
        		// The element text must be a plain decimal integer, or Integer.valueOf throws
        		// NumberFormatException; for example, <returnType>2</returnType> gives 2, while
        		// surrounding whitespace in the text is not trimmed and makes it fail.
        		return Integer.valueOf(type);
        	}
    	}
    	return 0;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * 把XML的String类型装成Document
     * 
     * @param xml
     * @return
     */
    private static Document getXMLToDocument(String xml)
    {
        org.jdom.input.SAXBuilder builder = new org.jdom.input.SAXBuilder();
        // 不解析外部实体
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document docxml = null;
        try
        {
            // Reads the text as characters, so the declared encoding does not affect decoding. Any
            // failure, including a null xml, is printed and gives a null Document instead of an exception.
            docxml = builder.build(new StringReader(xml));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return docxml;
    }

    /**
     * 获取有无返回
     * 
     * @return
     */
    public int getReturnType()
    {
        Element element = callBackConf.getRootElement();
        if (element != null && "response".equals(element.getName()))
        {
            Element isReturn = element.getChild("isReturn");
            // A missing isReturn child gives null and falls through to 0; an empty element gives
            // an empty string, which Integer.valueOf rejects.
            String isReturnStr = isReturn == null ? null : isReturn.getText();
            if (isReturnStr != null)
            {
                return Integer.valueOf(isReturnStr);
            }
        }
        return 0;
    }

    /**
     * 获取上报时间
     * 
     * @return
     */
    public int getReturnTime()
    {
        Element element = callBackConf.getRootElement();
        if (element != null && "response".equals(element.getName()))
        {
            Element returnTime = element.getChild("returnTime");
            if (returnTime != null)
            {
                String returnTimeStr = returnTime.getText();
                // Same parsing rule as getUploadType: non-numeric text throws instead of giving 0.
                return Integer.valueOf(returnTimeStr);
            }
        }
        return 0;
    }

    /**
     * 重发次数
     * @return
     */
    public int getHaveRetry() {
		return haveRetry;
	}
    /**
     * 重发次数	
     * @param haveRetry
     */
	public void setHaveRetry(int haveRetry) {
		this.haveRetry = haveRetry;
	}
	/**
	 * 重发次数+1
	 */
	public void increaseRetry() {
		// Counts one more retry on this object only; setHaveRetry can reset or restore the count.
		this.haveRetry++;
	}
    
}
