/*
 * Declares a contract for reacting to resource, model and relation changes and for looking up
 * managed objects, alarms, agent status and host boot times, with every method returning its
 * result as a String. The string constants name keys, and the int constants give action and status
 * codes. The interface itself does not bind any constant to a particular method, so callers and
 * implementations must agree on which key or code goes with which call.
 */
package com.ralsarex.toptea.sysmgr.resm.service;

public interface Resm2CmService {
	public static final String KEY_STATUS = "status";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_MO_ID = "moId";
	public static final String KEY_MO_CAPTION = "moCaption";
	public static final String KEY_TYPE_ID = "type";
	public static final String KEY_TYPE1_ID = "type1";
	public static final String KEY_TYPE2_ID = "type2";
	public static final String KEY_TYPE_CAPTION = "typeCaption";
	public static final String KEY_TYPE1_CAPTION = "typeCaption1";
	public static final String KEY_TYPE2_CAPTION = "typeCaption2";
	public static final String KEY_ATTRIBUTE_ID = "attributeId";
	public static final String KEY_ATTRIBUTE_CAPTION = "attributeCaption";
	public static final String KEY_MODEL1_ID = "model1";
	public static final String KEY_MODEL2_ID = "model2";
	public static final String KEY_RELATION_ID = "relationId";
	public static final String KEY_RESOURCE_ID = "resourceId";
	public static final String KEY_REVERSE = "reverse";
	public static final String KEY_ACTION = "action";
	public static final String KEY_CONNECTION_ID = "connectionId";
	public static final String KEY_CONNECTION_CAPTION = "connectionCaption";
	public static final String KEY_NOT_NULL = "notNull";
	public static final String KEY_HOST_BOOTTIME = "bootTime";
	
	/**
	 * Attribute action codes run from 0 to 2 and reuse the same values as the mapping and status
	 * codes below, so a bare int only has meaning alongside the method it is passed to.
	 */
	public static final int ACTION_ADD_ATTR = 0;
	public static final int ACTION_UPDATE_ATTR = 1;
	public static final int ACTION_REMOVE_ATTR = 2;
	
	/**
	 * Mapping action codes reuse 0 and 1, overlapping the attribute add and update codes.
	 */
	public static final int ACTION_DISABLE_MAPPING = 0;
	public static final int ACTION_REMOVE_MAPPING = 1;
	
	/**
	 * Models and resources share one encoding, with 1 for enabled and 0 for disabled.
	 */
	public static final int MODEL_STATUS_ENABLE = 1;
	public static final int MODEL_STATUS_DISABLE = 0;
	public static final int RESOURCE_STATUS_ENABLE = 1;
	public static final int RESOURCE_STATUS_DISABLE = 0;
	
	public static final String KEY_SEARCHCODE = "searchcode";
	public static final String KEY_MOID = "moid";
	
	public static final String KEY_PATH = "path";
	public static final String KEY_COUNT = "count";
	
	public static final String KEY_AGNET_STATUS = "agentStatus";
	
	/**
	 * Agent status adds -1 for no status below the 0 and 1 abnormal and normal pair.
	 */
	public static final int AGENT_STATUS_NONE = -1;
	public static final int AGENT_STATUS_ABNORMAL = 0;
	public static final int AGNET_STATUS_NORMAL = 1;
	
	/**
	 * MO_TYPE_HOST and MO_ATTR_HOST hold the same string, so a type cannot be told from an
	 * attribute by value alone.
	 */
	public static final String MO_TYPE_HOST = "host";
	public static final String MO_ATTR_HOST = "host";
	public static final String MO_ATTR_SEARCHCODE = "CI_ID";
	
	public String onResourceAttributeChange(int attributeId, String attributeCaption, boolean notNull);
	public String onResourceStatusChange(int type, int action, boolean notNull);
	public String onModelStatusChange(String model1, int action, boolean notNull);
	public String onModelAttributeChange(String model1, String action, boolean notNull);
	public String onModelRelationChange(String connectionId, String connectionCaption);
	public String findResourceRelationByResourceId(int resourceId);
	public String findMoByResourceId(int resourceId);
	/**
	 * 根据查询条件获取告警信息
	 * @param searchcode 查询条件
	 * @return 告警信息
	 */
	public String getAlarmBySearchCode(String[] searchcode);
	
	/**
	 * 根据查询条件获取部分资源的状态信息
	 * @param searchcode 查询条件
	 * @return 状态信息
	 */
	public String getAgentStatusBySearchCode(String[] searchcode);
	
	/**
	 * Both arguments are plain strings: the new caption first, then the path it applies to.
	 */
	public String setMoCaption(String moCaption, String path);
	
	public String getHostBootTime(String[] moids);
	
	public String getMoIdBySearchCode(String searchCodeJsonArrayString);
}
