package com.ralsarex.toptea.sysmgr.fm;

/**
 * 告警代码及处理建议（知识库的一条记录）
 */
public class AlarmCodeInfo {

	private String id;

	/** 告警源 */
	private String source;

	/** 告警代码 */
	private String code;

	/** 匹配告警内容的模式，null 表示基础代码 */
	private String pattern;

	private String description;

	/** 处理建议 */
	private String advice;

	private String title;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
