/*
 * Plain bean for one execution rule. It ties an action metadata to a trigger id and a bound
 * object, and holds confirmation, singleton, timeout and enable flags along with audit fields and
 * filter settings. The parameter list is kept as a List, and getStrParameters and setStrParameters
 * convert it to and from an XML string through Utils. Nothing here checks that the fields agree
 * with one another.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

import java.sql.Timestamp;
import java.util.List;

public class ActionExecuteRule {

	
	private String id;
	private String caption;
	private String metadata;
	/**
	 * The BIND_MO_* constants below give the codes 0 to 3 for this field, but the setter accepts
	 * any int.
	 */
	private int bindObjectType;
	private String bindObjectId;
	/**
	 * Kept as an untyped List. The string form exists only through getStrParameters and
	 * setStrParameters, and neither one caches a result.
	 */
	private List bindParamValue;
	private boolean manualConfirm;
	private boolean singleton;
	private long timeout;
	private String triggerId;
	/**
	 * Starts true, so a newly built rule counts as enabled unless setEnable(false) is called.
	 */
	private boolean enable = true;
	private String creator;
    private Timestamp createTime;
    private Timestamp lastModifiedTime;
    
    /**
     * The filter fields default to 0 and empty strings rather than null, so a rule built without
     * them still yields non-null values.
     */
    private int filtertype=0;//过滤类型
    private String mos="";//mo列表
    private String path="";//path路径
    private int trgconn=0;//trgconn=0 表示使用mo进行过滤,trgconn=1使用path进行下发
    
	public static final int BIND_MO_NONE = 0;
	public static final int BIND_MO_METADATA = 1;
	public static final int BIND_MO_ID = 2;
	public static final int BIND_MO_EVENT = 3;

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

	public int getBindObjectType() {
		return bindObjectType;
	}

	public void setBindObjectType(int bindObjectType) {
		this.bindObjectType = bindObjectType;
	}

	public String getBindObjectId() {
		return bindObjectId;
	}

	public void setBindObjectId(String bindObjectId) {
		this.bindObjectId = bindObjectId;
	}

	public boolean isManualConfirm() {
		return manualConfirm;
	}

	public void setManualConfirm(boolean manualConfirm) {
		this.manualConfirm = manualConfirm;
	}

	public boolean isSingleton() {
		return singleton;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Serializes the current list on every call, so edits made through the list returned by
	 * getBindParamValue appear in the next result.
	 */
	public String getStrParameters() {
		return Utils.parseParamToXml(this.bindParamValue);
	}

	/**
	 * Replaces the whole list with the parsed result by way of setBindParamValue; no entries are
	 * merged with the existing ones.
	 */
	public void setStrParameters(String strParameters) {
		this.setBindParamValue(Utils.parseXmlToParam(strParameters));
	}

	/**
	 * Returns the field itself, so a caller that changes the list changes this rule's parameters.
	 */
	public List getBindParamValue() {
		return bindParamValue;
	}

	public void setBindParamValue(List bindParamValue) {
		this.bindParamValue = bindParamValue;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Timestamp lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
	public int getFiltertype() {
		return filtertype;
	}

    public void setFiltertype(int filtertype) {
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
    public int getTrgconn() {
    	return trgconn;
    }

    public void setTrgconn(int trgconn) {
    	this.trgconn = trgconn;
    }
}
