package com.ralsarex.toptea.sysmgr.actionmgmt;

import java.sql.Timestamp;
import java.util.List;

/**
 * 动作实例: 一条规则在一个绑定对象上的一次执行. 状态码: 0 初始化, 1 加入队列, 2 等待人工确认,
 * 5 超时, 8 失败, 9 成功. 参数在库中以 Utils.parseParamToXml 的XML保存.
 */
public class ActionInfo {
	private String id;
	private String metadata;
	private String executeRuleId;
	private String userId;
	private String bindOjectId;
	private int statusCode;
	private String statusDetail;
	private String returnValue;
	private List parameters;
	private Timestamp startTime;
	private Timestamp endTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getExecuteRuleId() {
		return executeRuleId;
	}

	public void setExecuteRuleId(String executeRuleId) {
		this.executeRuleId = executeRuleId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBindOjectId() {
		return bindOjectId;
	}

	public void setBindOjectId(String bindOjectId) {
		this.bindOjectId = bindOjectId;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusDetail() {
		return statusDetail;
	}

	public void setStatusDetail(String statusDetail) {
		this.statusDetail = statusDetail;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public List getParameters() {
		return parameters;
	}

	public void setParameters(List parameters) {
		this.parameters = parameters;
	}

	public String getStrParameters() {
		return Utils.parseParamToXml(this.parameters);
	}

	public void setStrParameters(String strParameters) {
		this.parameters = Utils.parseXmlToParam(strParameters);
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}
}
