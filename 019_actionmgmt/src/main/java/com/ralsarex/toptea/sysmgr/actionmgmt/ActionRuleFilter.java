/*
 * Query counterpart of ActionExecuteRule. It covers the rule's id, caption, metadata, binding,
 * flags, trigger and filter settings. It has no timeout, trgconn, creator or time fields.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

public class ActionRuleFilter {
	private String id; //规则id（主键）
	private String caption; //规则名称
	private String metadata; //动作元数据
	/**
	 * Boxed types such as Integer and Boolean let each criterion stay null, unlike the primitives
	 * in ActionExecuteRule.
	 */
	private Integer bindObjectType; //规则应用对象类型
	private String bindObjectId; //规则应用对象ID
	private Boolean manualConfirm;	//手动确认
	private Boolean singleton;//是否唯一执行
	private String triggerId;	//触发器ID
	private Boolean enable;
	
    /**
     * filtertype starts as null, while ActionExecuteRule's filtertype starts at 0.
     */
    private Integer filtertype;//过滤类型
    /**
     * mos and path start as empty strings rather than null, so a filter built without them still
     * carries non-null values.
     */
    private String mos="";//mo列表
    private String path="";//path路径
    
	public Integer getFiltertype() {
		return filtertype;
	}

	public void setFiltertype(Integer filtertype) {
		this.filtertype = filtertype;
	}

	public String getMos() {
		return mos;
	}

	public void setMos(String mos) {
		this.mos = mos;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getBindObjectId() {
		return bindObjectId;
	}

	public void setBindObjectId(String bindObjectId) {
		this.bindObjectId = bindObjectId;
	}

	public Integer getBindObjectType() {
		return bindObjectType;
	}

	public void setBindObjectType(Integer bindObjectType) {
		this.bindObjectType = bindObjectType;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Boolean getEnable() {
		return enable;
	}

	public void setEnable(Boolean enable) {
		this.enable = enable;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Boolean getManualConfirm() {
		return manualConfirm;
	}

	public void setManualConfirm(Boolean manualConfirm) {
		this.manualConfirm = manualConfirm;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public Boolean getSingleton() {
		return singleton;
	}

	public void setSingleton(Boolean singleton) {
		this.singleton = singleton;
	}

	public String getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

}
