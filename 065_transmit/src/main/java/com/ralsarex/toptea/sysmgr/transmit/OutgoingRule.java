package com.ralsarex.toptea.sysmgr.transmit;

/**
 * 告警前转规则：符合条件的告警由名为 receiver 的前转器带着 parameter 前转。
 * includeMoPaths 为对象ID（或点分路径），excludeMoPaths、grades 以";"分隔；
 * 同一对象的规则按 priority 从小到大排列。
 */
public class OutgoingRule {

	private String id;

	private String includeMoPaths;

	private String excludeMoPaths;

	private int priority;

	private String source;

	private String code;

	private String content;

	private String grades;

	private String moState;

	private String metaTypes;

	private int beginHour;

	private int endHour;

	/** 前转器的唯一名 */
	private String receiver;

	/** 交给前转器的参数 */
	private String parameter;

	/** 建规则的用户 */
	private String userId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIncludeMoPaths() {
		return includeMoPaths;
	}

	public void setIncludeMoPaths(String includeMoPaths) {
		this.includeMoPaths = includeMoPaths;
	}

	public String getExcludeMoPaths() {
		return excludeMoPaths;
	}

	public void setExcludeMoPaths(String excludeMoPaths) {
		this.excludeMoPaths = excludeMoPaths;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGrades() {
		return grades;
	}

	public void setGrades(String grades) {
		this.grades = grades;
	}

	public String getMoState() {
		return moState;
	}

	public void setMoState(String moState) {
		this.moState = moState;
	}

	public String getMetaTypes() {
		return metaTypes;
	}

	public int getBeginHour() {
		return beginHour;
	}

	public void setBeginHour(int beginHour) {
		this.beginHour = beginHour;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
