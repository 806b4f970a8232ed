/*
 * Collects shared string keys and integer codes for remote action management: XML tag and
 * attribute names for template parameters, keys for schedule maps and message headers, topics and
 * queue names, business error codes, configuration names, action types and statuses, and result
 * field names. It has no methods or state of its own. Other classes read these values to build or
 * look up data, as UploadProcessThread does when it writes ACTION_UPLOAD_SUCCESS (2) or
 * ACTION_UPLOAD_FAIL (1) into an action log's response status. Several keys share the same text,
 * such as "name", "script", "description", "action" and "serialNo", so a value alone does not show
 * which group it belongs to.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

/**
 * Most fields are public static final with literal values, which makes them compile-time constants
 * copied into the classes that use them; after changing one, those classes must be recompiled. The
 * upload result codes, ACTION_RUNTYPE_EXIST and the cancel codes have no final. They are read from
 * this class at run time, any code can reassign them, and they cannot be case labels in a switch.
 * Numeric codes overlap across groups: STATUS_OPEN, OPERATOR_OPEN, ACTION_STATUS_WAIT and
 * ACTION_UPLOAD_FAIL all equal 1, so a stored int has meaning only together with the field it came
 * from.
 */
public class RomoteConstants {
	/**参数部分存储在xml中的标签相关定义*/
	/**模板文件中存储参数的标签*/
	public static final String				PARAMETERS			= "parameters";
	/**参数标签*/
	public static final String				PARAMETER			= "parameter";
	/**参数标签下的属性定义*/
	public static final String				PARAMETER_NAME		= "name";
	/**参数标签下的属性定义*/
	public static final String				PARAMETER_TYPE		= "type";
	/**参数标签下的属性定义*/
	public static final String				PARAMETER_DESC		= "description";
	/**agent模板*/
	public static final String				TEMP_AGENT			= "agent";
	/**service模板*/
	public static final String				TEMP_SERVICE		= "service";
	/**action模板*/
	public static final String				TEMP_ACTION			= "action";
	/**模板所属组*/
	public static final String				TEMP_GROUP			= "groupName";
	/**指令名称*/
	public static final String				TEMP_NAME			= "name";
	/**模板id*/
	public static final String				TEMP_ID				= "id";
	/**模板bean*/
	public static final String				TEMP_BEAN			= "bean";
	/**模板描述*/
	public static final String				TEMP_DESC			= "description";
	/**模板脚本*/
	public static final String				TEMP_SCRIPT			= "script";
	/**批量操作时继承*/
	public static final String				PERIOD_INHERIT		= "!";
	/**批量操作时禁止*/
	public static final String				PERIOD_FORBID		= "#";
	/**批量操作时禁止 中文*/
	public static final String				PERIOD_FORBID_ZH	= "禁止";
	/**开启状态*/
	public static final int					STATUS_OPEN			= 1;
	/**关闭状态*/
	public static final int					STATUS_CLOSE		= 0;
	/**开启动作*/
	public static final int					OPERATOR_OPEN		= 1;
	/**关闭动作*/
	public static final int					OPERATOR_CLOSE		= 0;
	/**schedule信息中存放类名的键*/
	public static final String				ID_CLASS_NAME		= "className";
	/**schedule信息中存放目标主机 的键*/
	public static final String				ID_HOST				= "hostId";
	/**schedule信息中存放脚本/参数的键*/
	public static final String				ID_SCRIPT			= "script";
	/**schedule信息中存放主题的键*/
	public static final String				ID_TOPIC			= "topic";
	/**schedule信息中存放入口的键*/
	public static final String				ID_ENTRY			= "entry";
	/**schedule信息中存放参数列表xml的键*/
	public static final String				ID_RESOURCES		= "resources";
	/**schedule信息中存放schedule是否重复*/
	public static final String				ID_REPEATABLE		= "repeatable";
	/**schedule信息中存放执行间隔*/
	public static final String				ID_DELAY			= "delay";
	/**空的消息topic*/
	public static final String				TOPIC_NULL			= "ntopic";
	/**agent客户端发来的报警消息*/
	public static final String				TOPIC_AGENT_ALARM	= "agent.alarm";
	/**虚拟网关*/
	public static final String				GATEWAY_G_VIRTUAL	= "G_VIRTUAL";
	/**IP数据来源*/
	public static final String				HEADER_IP_FROM		= "ip_from";
	/**网关路由*/
	public static final String				HEADER_ROUTE		= "route";
	/**父Id*/
	public static final String				HEADER_PARENT		= "parent";
	/**原始IP（对于被父Id分离的资源，记录原始的IP）*/
	public static final String				HEADER_ORIGINAL_IP	= "original_ip";
	/**文件名多个部分切割字段*/
	public static final String				FILE_NAME_SPLIT		= "~";
	/**=============================业务异常类型编码================================*/
	/**连接未空 异常编码*/
	public static final String				ECONNECT			= "1000";
	/**执行时异常编码*/
	public static final String				EEXECUTE			= "1001";
	/**schedule异常编码*/
	public static final String				ESCHEDULE			= "1002";
	/**模板处理时异常编码*/
	public static final String				ETEMPLAGE			= "1003";
	/**任务处理异常异常*/
	public static final String				ETASK				= "1004";
	/**数据处理异常异常*/
	public static final String				EDATA				= "1005";
	/**ping测试失败*/
	public static final String				EPING				= "1006";
	/**文件传输异常*/
	public static final String				EFILE				= "1007";
	/**升级版本异常*/
	public static final String				EVERSION			= "1008";
	/**超时异常*/
	public static final String				ETIMEOUT			= "1009";
	/**主机id异常*/
	public static final String				EHOSTID				= "1011";
	/**配置异常*/
	public static final String				ECONFIG				= "1012";
	/**资源IP重复*/
	public static final String				EDUPIP				= "1013";
	/**未知异常类型*/
	public static final String				EUNKNOWN			= "9999";
	/**=============================数据库配置名称================================*/
	/**配置数据归档标识配置*/
	public static final String				CFG_DATA_ARCHIVE_FLAG		= "archiveFlag";
	/**配置数据归档目录配置*/
	public static final String				CFG_DATA_ARCHIVE_DIR		= "archiveDir";
	/**配置agent的启动资源*/
	public static final String				CFG_AGENT_BASIC_RESOURCE	= "agentBasicResources";
	/**配置gateway的启动资源*/
	public static final String				CFG_GATEWAY_BASIC_RESOURCE	= "gatewayBasicResources";
	/**配置文件分发间隔*/
	public static final String				CFG_SO_DEPLOY_INTERVAL		= "soDeployInterval";
	/**配置是否启动日志上传*/
	public static final String				CFG_ENABLE_ULOG 					= "enableULog";
	/**配置上传资源的目录*/
	public static final String				CFG_UPLOAD_DATA_DIR			= "uploadDataDir";
	/**配置A网拒绝无认证的agent、gateway资源通讯数据*/
	public static final String				CFG_REFUSE_UNAUTHC_CLIENT_DATA	= "refuseUnauthcClientData";
	/**配置服务器主机对应的资源表id*/
	public static final String				CFG_HOST_RESOURCE_ID		= "hostResourceId";
	
	/**=============================================消息配置==============================================*/
	/**消息发送事件指示目的消息队列*/
	public static final String				MESSAGE_DEST_INDICATION 	= "indicatorMsg";
	/**消息发送事件报警目的消息队列*/
	public static final String				MESSAGE_DEST_ALARM 			= "alarmMsg";
	/**消息发送事件ITSM目的消息队列*/
	public static final String				MESSAGE_DEST_ITSM 			= "itsmMsg";
	/**消息发送事件DACP工单目的消息队列*/
	public static final String				MESSAGE_DEST_ACTION 		= "actionMsg";
	
	/**消息客户端标识*/
	public static final String				MESSAGE_CONSUER_ID 			= "dacp";

	/**===========================================web接口定义============================================*/
	/**报警接口URL*/
	public static final String				ALARM_HESSIAN_URL 			= "alarmUrl";

	/**===========================================DB资源关系=============================================*/
	/**RUNSON关系名*/
	public static final String				RESOURCE_RELATION_RUNSON 	= "runson";

	/**==========================================生动作类型定义=========================================*/
	/**类型：实时动作*/
	public static final String				ACTION_TYPE					= "actionType";
	/**类型：实时动作shell执行*/
	public static final int					ACTION_TYPE_shellInvoker = 11;
	/**类型：实时动作perl执行*/
	public static final int					ACTION_TYPE_perlInvoker = 12;
	/**类型：实时动作vbs执行*/
	public static final int					ACTION_TYPE_vbsInvoker = 13;
	/**类型：实时动作JDBC执行*/
	public static final int					ACTION_TYPE_jdbcInvoker = 2;
	/** 类型：实时动作telnet执行 */
	public static final int					ACTION_TYPE_telnetInvoker = 3;
	/**类型：实时动作SSH执行*/
	public static final int					ACTION_TYPE_sshInvoker = 4;
	/**类型：实时动作FTP执行*/
	public static final int					ACTION_TYPE_ftpInvoker = 5;

	/**===========================================生动作参数定义=========================================*/
	/**参数：生动作IP地址*/
	public static final String 				ACTION_IP					="actionIp";
	/**参数：生动作资源Id*/
	public static final String				ACTION_RESOURCE_ID			= "resourceId";
	/**参数：生动作参数路径*/
	public static final String				ACTION_PARAM				= "paramters";
	/**参数：生动作脚本路径*/
	public static final String				ACTION_SCRIPT				= "script";
	/**参数：生动作创建人*/
	public static final String				ACTION_CREATOR				= "creator";
	/**参数：生动作回调配置*/
	public static final String				ACTION_CALLBACK_CONFIG		= "callBackConf";
	/**参数：生动作超时*/
	public static final String				ACTION_TIMEOUT				= "timeout";
	/**生动作状态等待执行*/
	public static final int                 ACTION_STATUS_WAIT          = 1;
	/**生动作状态执行中*/
	public static final int                 ACTION_STATUS_PROCESS       = 2;
	/**生动作状态超时*/
	public static final int                 ACTION_STATUS_TIMEOUT       = 3;
	/**生动作状态失败*/
	public static final int			        ACTION_STATUS_FAIL          = 4;
	/**生动作状态成功*/
	public static final int					ACTION_STATUS_SUCCESS       = 5;
	/**参数：生动作子脚本执行顺序定义*/
	public static final String				ACTION_TASK					= "task";
	/**参数：生动作子脚本授权定义*/
	public static final String				ACTION_AUTH					= "auth";
	/**参数：生动作子脚本组件定义*/
	public static final String				ACTION_ACTION				= "action";
	/**参数：生动作子脚本返回定义*/
	public static final String				ACTION_RESPONSE				= "response";

	/**参数：生动作模板ID*/
	public static final String				ACTION_TTEMPLATE_ID			= "templateId";
	/**参数：生动作是否需要同步返回*/
	public static final String				ACTION_ISRETURN				= "isReturn";
	/**参数：生动作返回方式*/
	public static final String				ACTION_RETURNTYPE			= "returnType";
	/**参数：生动作返回时机*/
	public static final String				ACTION_RETURNTIME			= "returnTime";
	/**类型：生动作不需要同步返回*/
	public static final int            		ACTION_ISRETURN_NO			= 0;
	/**类型：生动作同步模式返回*/
	public static final int					ACTION_ISRETURN_SYNC_MODE	= 1;
	/**类型：生动作异步模式返回*/
	public static final int					ACTION_ISRETURN_ASYNC_MODE	= 2;

	/**===========================================生动作上传返回参数定义=========================================*/
	/**参数：生动作上传结果*/
	public static final String				ACTION_UPLOAD_ACTIONRESULT	= "actionResult";
	/**参数：生动作上传开始时间*/
	public static final String				ACTION_UPLOAD_STARTTIME		= "startTime";
	/**参数：生动作上传结束时间*/
	public static final String				ACTION_UPLOAD_ENDTIME		= "endTime";
	/**参数：生动作返回编码*/
	public static final String				ACTION_UPLOAD_CODE			= "code";
	/**参数：生动作返回描述*/
	public static final String				ACTION_UPLOAD_DESC			= "desc";
	/**参数：生动作执行结果*/
	public static final String				ACTION_UPLOAD_RESULT		= "result";
	/**参数：生动作执行流水*/
	public static final String				ACTION_UPLOAD_SERIALNO		= "serialNo";

	/**动作消息队列长度*/
	public static final int					ACTION_QUEUE_MAX			= 100;
	
	/**===========================================服务器定义=========================================*/
	/**服务器资源：ActionServer隐式代表的资源IP地址-1（非资源）*/
	public static final String 				ACTION_SERVER_RESOURCE		="-1";

	/**==========================================生动作服务事件定义======================================*/
	/**事件类型：动作导致的事件注册toptic值*/
	public static final String				ACTION_EVENT_TOPTIC			= "actionTopic";
	/**事件类型：注册动作事件数据key*/
	public static final String				ACTION_EVENT_DATA			= "_data";
	/**事件类型：注册动作事件描述key*/
	public static final String				ACTION_EVENT_DESCRIBE		= "_describe";
	/**事件类型：注册动作事件类型key*/
	public static final String				ACTION_EVENT_TYPE			= "_type";
	/**事件类型：注册动作事件SerialNo key*/
	public static final String				ACTION_EVENT_SERIALNO		= "serialNo";

	/**事件类型：topic未定义默认取值*/
	public static final String				ACTION_TOPTIC_DEFAULT		= "actionDefault";

	/**==========================================生动作参数类型定义========================================*/
	/**参数类型：beanId*/
	public static final String				ACTION_BEANID_TYPE			= "beanId";
	/**参数类型：beanId连接参数URL*/
	public static final String				ACTION_PARAM_URL			= "url";
	/**参数类型：beanId连接参数HOSTIP*/
	public static final String				ACTION_PARAM_HOSTIP			= "hostIp";
	/**参数类型：beanId连接参数USERNAME*/
	public static final String				ACTION_PARAM_USERNAME		= "userName";
	/**参数类型：beanId连接参数PASSWORD*/
	public static final String				ACTION_PARAM_PASSWORD		= "passWord";
	/**参数类型：beanId连接参数TEMPLATE NAME*/
	public static final String				ACTION_TEMPLATE_NAME		= "actionName";	
	/**参数类型：beanId连接参数FROM resource*/
	public static final String				ACTION_FROM_RESOURCE		= "fromResource";
	
	/**==========================================生动作上传返回类型定义========================================*/
	/**上传失败*/
	public static int                ACTION_UPLOAD_FAIL 			= 1;
	/**上传成功*/
	public static int                ACTION_UPLOAD_SUCCESS 			= 2;
	/**超时*/
	public static int                ACTION_UPLOAD_TIMEOUT			= 3;

	/**==========================================已存在生动作runtype===========================================*/
	/**已存在执行中的生动作runtype*/
	public static String 			 ACTION_RUNTYPE_EXIST			= "10";

	/**==========================================生动作cancel定义=========================================*/
	/**生动作取消成功*/
	public static int                    ACTION_CANCEL_SUCCESS      = 1;
	/**生动作取消失败*/
	public static int                    ACTION_CANCEL_FAIL         = -1;
	/**当前没有生动作*/
	public static int                    ACTION_CANCEL_NOACTION     = 0;
	
	/**=============================目录结构================================*/
	/** application category data */
	public static final String    DIR_DATA              = "data";	
	/**
	 * Like DIR_DATA, this holds a bare directory name with no separator, so a caller must join it
	 * to a base path itself.
	 */
	public static final String    DIR_ERROR             = "error";	
	
	/**=============================================消息队列==============================================*/
	public static final String		DN_MSG_ALARM		= "dacp_Msg_alarm";
	
	/**=====================================================综合管理==============================================*/
	public static final String 		NUM_TOTAL_GATEWAY	= "TOTAL_GATEWAY";
	/**
	 * Counter keys come in gateway and agent pairs across three groups, TOTAL, AUTHC and RUNNING,
	 * and each value is spelled exactly like its own constant name.
	 */
	public static final String 		NUM_TOTAL_AGENT		= "TOTAL_AGENT";
	public static final String 		NUM_AUTHC_GATEWAY	= "AUTHC_GATEWAY";
	public static final String 		NUM_AUTHC_AGENT		= "AUTHC_AGENT";
	public static final String 		NUM_RUNNING_GATEWAY	= "RUNNING_GATEWAY";
	public static final String 		NUM_RUNNING_AGENT	= "RUNNING_AGENT";
	

}
