/*
 * Shared string constants for the messaging layer. They cover the broker names that
 * MessageCenterImpl compares with the running broker to choose queue or topic paths, the
 * destination type tags, the credentials applied by TopteaConnectionFactory and the JMS property
 * names. They also hold the topic names, action IDs and property keys that callers use for
 * configuration, performance, fault and template messages.
 */
package com.ralsarex.toptea.sysmgr.activemq;

public interface MessageConstants {
	
	/**
	 * SERVER_BROKER and GATEWAY_BROKER are matched exactly, with equals, against the broker name
	 * read in MessageCenterImpl.init. If the name matches neither, the listener methods and
	 * publishMessage do nothing or return false or null.
	 */
	public static final String SERVER_BROKER = "toptea-server";
	public static final String GATEWAY_BROKER = "gateway";
	public static final String DEFAULT_GATEWAY_VM_NAME = "gateway";
	
	/**
	 * Also the first part of the keys in MessageCenterImpl's destination and listener maps: queue,
	 * a dot and CM give the key queue.CM. generateDestination returns null for any type other than
	 * these two.
	 */
	public static final String QUEUE_DESTINATION = "queue";
	public static final String TOPIC_DESTINATION = "topic";
	
	/**
	 * TopteaConnectionFactory sets these on its own factory and on the broker's outbound network
	 * connector.
	 */
	public static final String ACTIVEMQ_USER = "ACTIVEMQ_USER_PLACEHOLDER";
	public static final String ACTIVEMQ_PASSWORD = "ACTIVEMQ_PASSWORD_PLACEHOLDER";
	public static final String ACTIVEMQ_GROUPS = "admins,publishers,consumers";
	/**
	 * MESSAGE_FROM_IP holds the address of the host that sent the message, and MESSAGE_ORIGIN_IP
	 * the address of the host where the exchange began. Gateway listeners skip messages whose
	 * origin equals their own address, and syncReceiveMessage keeps only those whose origin equals
	 * it.
	 */
	public static final String MESSAGE_FROM_IP = "MessageFromIP";
	public static final String MESSAGE_ORIGIN_IP = "MessageOriginIP";
	/**
	 * Property names for a message's topic and action IDs; ObjectMessageCreator does not set them,
	 * as it sets only the two IP properties.
	 */
	public static final String MESSAGE_TOPIC_ID = "MSG_TOPIC_ID";
	public static final String MESSAGE_ACTION_ID = "MSG_ACT_ID";
	
	/**配置管理相关*/
	public static final String TOPIC_CM = "CM";
	public static final String TOPIC_CM_SYNC = "CM_SYNC";
	/**配置管理ActionID*/
	public static final String ACTION_CM_ALL_CFG = "CM_C_ALL_CFG";
	public static final String ACTION_CM_ALL_META = "ACTION_CM_ALL_META";
	public static final String ACTION_CM_ALL_MO = "ACTION_CM_ALL_MO";
	public static final String ACTION_CM_CREATE_METADATA = "CM_C_META";
	public static final String ACTION_CM_CREATE_MO = "CM_C_MO";
	public static final String ACTION_CM_UPDATE_METADATA = "CM_U_META";
	public static final String ACTION_CM_UPDATE_MO = "CM_U_MO";
	public static final String ACTION_CM_REMOVE_METADATA = "CM_R_META";
	public static final String ACTION_CM_REMOVE_MO = "CM_R_MO";
	public static final String ACTION_CM_DRAG_TREE_NODE = "CM_U_TREENODE";
	
	/**元数据JMS消息属性KEY*/
	public static final String PROP_CM_NEW_METADATA = "newMetadata";
	/**MO实例JMS消息属性KEY*/
	public static final String PROP_CM_NEW_MO = "newMo";
	/**更新的原始元数据JMS消息属性KEY*/
	public final static String PROP_CM_OLD_METADATA = "oldMetadata";
	/**更新的原始MO实例Map JMS消息属性KEY*/
	public final static String PROP_CM_OLD_MO = "oldMo";
	/**更新的元数据类型标识key*/
	public static final String PROP_CM_METADATA_TYPE = "metadatatType";
	/**更新的元数据对应的Mo实例ID JMS消息属性KEY*/
	public static final String PROP_CM_MO_ID = "moId";
	/**移动前节点路径*/
	public static final String PROP_CM_NODE_PATH_BEFORE_MOVE = "pathBeforeMove";
	/**移动后节点路径*/
	public static final String PROP_CM_NODE_PATH_AFTER_MOVE = "pathAfterMove";
	/**旧父路径*/
	public static final String PROP_CM_OLD_PARENT_PATH = "oldParentPath";
	/**新父路径*/
	public static final String PROP_CM_NEW_PARENT_PATH = "newParentPath";
	
	/**性能、告警和服务状态管理主题*/
	public static final String TOPIC_PM = "PM";
	public static final String ACTION_TIME ="TIME";
	public static final String TOPIC_FM = "FM";
	
	/**模板管理主题*/
	public static final String TOPIC_CCM = "CCM";
	/**模板创建动作ID*/
	public static final String ACTION_CCM_CREATE_TEMPLATE = "CCM_C_TPL";
	/**模板更新动作ID*/
	public static final String ACTION_CCM_UPDATE_TEMPLATE = "CCM_U_TPL";
	/**模板删除动作ID*/
	public static final String ACTION_CCM_DELETE_TEMPLATE = "CCM_D_TPL";
	
	
}
