/*
 * Serves ICommandService calls that arrive over Hessian. It turns a task XML into a map of action
 * settings and hands that map to the RemoteActionManager, and it answers resource and liveness
 * queries through the AgentManager and RemoteResourceManager. Running an action goes through
 * parseCommandXml, then checkInfo, then adds the caller IP, creator header, template id and topic,
 * all written into one HashMap before it is handed on. Status, result and cancel calls pass the
 * serial number straight through and wrap failures in ExecuteException. The four collaborators
 * come from the setters and must be set before any call.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.caucho.services.server.ServiceContext;
import com.ralsarex.toptea.sysmgr.actionmgmt.ExecuteException;
import com.ralsarex.toptea.sysmgr.actionmgmt.HostNotFoundException;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionManager;
import com.ralsarex.toptea.sysmgr.agent.Agent;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.LocalAgent;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteResourceManager;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 远程服务的Hessian实现
 * 
 */
public class CommandServiceImpl implements ICommandService {
	public static final String TOPIC_ID = "_hessian_service";
	private Log logger = LogFactory.getLog(CommandServiceImpl.class);
	private AgentManager agentManager;
	private LocalAgent localAgent;
	private RemoteResourceManager remoteResourceManager;
	private RemoteActionManager remoteActionManager;

	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	public void setLocalAgent(LocalAgent localAgent) {
		this.localAgent = localAgent;
	}

	public void setRemoteResourceManager(
			RemoteResourceManager remoteResourceManager) {
		this.remoteResourceManager = remoteResourceManager;
	}

	public void setRemoteActionManager(
			RemoteActionManager remoteActionManager) {
		this.remoteActionManager = remoteActionManager;
	}
	public void init() {
	    if (logger.isDebugEnabled()){
	        logger.debug(" logger:invoke in init() now......");
	    }
	    System.out.println("=====gzftrac: System.out: invoke in com.ralsarex.toptea.sysmgr.actionmgmt.remoting.CommandServiceImpl.init() now......");

	}
	
	/**
	 * 中止正在执行的动作
	 * @param serialNo 动作流水号
	 */
	public void cancelAction(String serialNo) throws ExecuteException {
		// Any failure from the manager, checked or not, reaches the caller as ExecuteException
		// with the original as its cause.
		try {
			remoteActionManager.cancelAction(serialNo);
		} catch (Exception e) {
			throw new ExecuteException(e);
		}
	}
	
	/**
	 * 使用简化后的命令执行动作
	 * @param xml 简化后的命令
	 * @return 流水号
	 * @throws ExecuteException 执行错误
	 * @throws HostNotFoundException 目标主机不存在
	 * 
	 */
	public String executeAction(String xml) throws HostNotFoundException, ExecuteException {
		// A null action id means no template is used, so checkInfo will then require a script
		// element in the XML.
		return executeAction(null,xml);
	}
	
	/**
	 * 使用简化后的命令执行动作
	 * @param actionId 已存在的动作id
	 * @param xml 简化后的命令
	 * @return 流水号
	 * @throws ExecuteException 执行错误
	 * @throws HostNotFoundException 目标主机不存在
	 * 
	 */
	public String executeExistAction(String actionId,String xml) throws HostNotFoundException, ExecuteException{
		//判断该动作是否存在
		Information templateInfo = agentManager.getActionInfo(actionId);
		// The template is checked first, so an unknown id fails here before any XML is parsed.
		if (templateInfo == null){
			throw new ExecuteException("动作模板不存在:"+actionId);
		}
		return executeAction(actionId,xml);
	}
	
	/**
	 * 获取命令,返回符合要求的Map
	 * @param xml xml命令
	 * @param infoMap 简化后的命令
	 * 		  infoMap-List<Parameter> key=paramter value=执行动作的参数
	 * 		  infoMap-......
	 * @throws ExecuteException
	 */
	private void parseCommandXml(String xml,Map infoMap)
	{
		if (logger.isDebugEnabled()){
			logger.debug("解析数据:"+xml);
		}
    	
    	try
    	{
    		//根据xml字符串解读Element
    		Element rootElem = getXMLToElement(xml);
    		// This check sits inside the try, so its exception is caught below and rethrown as the
    		// general parse error, with this one as the cause.
    		if (!"task".equals(rootElem.getName())){
    			throw new ExecuteException("执行失败，数据解析错误，根节点名称错误");
    		}
    		//根据Element取动作内容
    		for (Iterator iter = rootElem.getChildren().iterator();iter.hasNext();){
    			Element elem = (Element)iter.next();
    			// Children other than action and response are ignored, and several action elements
    			// all write into the same map.
    			if ("action".equals(elem.getName())){
    				for (Iterator it = elem.getChildren().iterator(); it.hasNext();){
    					Element elemChild = (Element)it.next();
    					//插入List<Paramter> Key=paramter
    					if ("paramters".equals(elemChild.getName())){
    						List<Parameter> paraList = new ArrayList<Parameter>();
    						for (Iterator paraIt = elemChild.getChildren().iterator();paraIt.hasNext();){
    							Element paraElement = (Element)paraIt.next();
    							Parameter p = new Parameter(paraElement.getAttributeValue("name"),paraElement.getAttributeValue("type"));
    							p.setValue(paraElement.getText());
    							if (paraElement.getAttributeValue("description") != null){
    								p.setDescription(paraElement.getAttributeValue("description"));
    							}
    							paraList.add(p);
    						}
    						infoMap.put("paramters", paraList);
    					}else{
			    			//插入简化命令存在的数据值
			    			infoMap.put(elemChild.getName(),elemChild.getText());
    					}
    				}
    			}else if ("response".equals(elem.getName())){
    				//方法回调xml结构
    				Document doc = new Document();
    				// The element is cloned because a JDOM element still attached to the request
    				// document cannot become the root of another document.
    				Element elemResponse = (Element)elem.clone();
    				doc.setRootElement(elemResponse);
    				infoMap.put("callBackConf", doc);
    			}
    		}
    	} catch (Exception e) {
            //解析xml出错处理
            throw new ExecuteException("解析xml文件出错",e);
    	}
		
	}
	/**
     * 执行简化后的命令
	 * @param actionId 已存在的动作id,没有为null
     * @param xml 简化后的命令
     * @return 执行结果
     * @throws ExecuteException 解析错误异常
     */
	private String executeAction(String actionId,String xml) throws HostNotFoundException, ExecuteException
	{
		// Empty input is rejected before the Hessian context is read.
		if (xml == null || "".equals(xml)){
			throw new ExecuteException("执行失败，数据为空");
		}
		//得到服务上下文及请求
		ServiceContext context = ServiceContext.getContext();
		// Both come from the Hessian context of the current call, so this method only works inside
		// such an invocation.
		HttpServletRequest request =(HttpServletRequest)ServiceContext.getContextRequest();
		Map infoMap = new HashMap();
		
		//根据xml解析命令到infoMap中
		parseCommandXml(xml,infoMap);
		
		//行命令信息校验,对属性String resourceId(必须存在,否则不校验通过),List<Parameter>(解析简化后的命令，不能为空)
		//(校验)API入参输入都不存在,回调的xml文件不存在;resourceId也能取出,获得资源,存入infoMap中 
		checkInfo(actionId,infoMap);
		if (logger.isDebugEnabled()){
			logger.debug("[checkInfo Over]");
		}
		//从http request 取 ip
		String ip = null;
		// A proxy-supplied x-forwarded-for header takes priority over the socket address, and its
		// value is stored as given, which may be a comma-separated chain.
		if (request.getHeader("x-forwarded-for") != null) 
		    ip = request.getHeader("x-forwarded-for");  
		else
		    ip = request.getRemoteAddr();
		if (logger.isDebugEnabled()){
			logger.debug("[executeAction ip] : " + ip);
		}    
		//从Header取创建者
		String userName = (String)context.getHeader("creator");
		if (logger.isDebugEnabled()){
			logger.debug("[executeAction userName] : " + userName);
		}      
		
		//在infoMap中增加actionIp(从httpRequest)
		//creator(从ServerContext),在infoMap中增加creator
		//"actionIp","creator","templateId"加入infoMap中
		infoMap.put("creator",userName);
		infoMap.put("actionIp",ip);
		// templateId stays null for a plain executeAction.
		infoMap.put("templateId",actionId);
		// topic names the event channel; DataAcceptListener registers itself on this same name.
		infoMap.put("topic", "actionDefault");
		if (logger.isDebugEnabled()){
			logger.debug("执行"+userName+"发起的动作:"+infoMap.get("actionName"));
		}
		
				            
        //调用执行
        String result = null;
        try
        {
	    	// The returned value is the serial number that the status, result and cancel calls
	    	// take.
	    	result = remoteActionManager.executeAction(infoMap);
	    	if (logger.isDebugEnabled()){
				logger.debug("[executeAction result] : " + result);
			}    
	        return result;
        } catch (Exception e)
        {
        	throw new ExecuteException(e);
		}
	}
	
	
	/**
	 * Validates the parsed map and fills in resourceId. It throws unchecked exceptions, so a
	 * failure stops executeAction before anything is sent to the manager.
	 */
	private void checkInfo(String actionId,Map infoMap)
	{
		if (logger.isDebugEnabled()){
			logger.debug("校验数据信息:"+infoMap.toString());
		}
		//取得hostId
		String resourceId = null;
		List<Parameter> params = (List<Parameter>)infoMap.get("paramters");
		if (params == null){
			throw new ExecuteException("执行失败,数据不完整");
		}
		// Only the first parameter named hostId counts.
		for (Parameter param : params){
			if ("hostId".equals(param.getName())){
				resourceId = param.getValue();	
				break;
			}
		}
		if (logger.isDebugEnabled()){
			logger.debug("[checkInfo 1 resourceId] : " + resourceId);
		}
		//判断资源
		if (resourceId != null && !"G_VIRTUAL".equals(resourceId)){
			AgentEntity obj = agentManager.getAgentEntity(resourceId);
			if (obj == null)
				throw new HostNotFoundException("执行失败,目标主机资源不存在:"+resourceId);
		}else{
			resourceId = localAgent.getHostId();
		}
		infoMap.put("resourceId", resourceId);
		if (logger.isDebugEnabled()){
			logger.debug("[checkInfo 2 resourceId] : " + resourceId);
		}
		String script = (String)infoMap.get("script");
		Document callbackConf = (Document)infoMap.get("callBackConf");
		if (logger.isDebugEnabled()){
			logger.debug("[checkInfo 3 ...]");
		}
		
		//判断内容
		if ((script == null && actionId == null)
				|| callbackConf == null){
			throw new ExecuteException("执行失败,数据不完整");
		}
	}

	/**
	 * 得到当前指定流水号的动作执行结果
	 * @param serialNo 动作流水号
	 * @return 指定动作的当前执行结果
	 * @throws ExecuteException 通信异常
	 */
	public String getActionResult(String serialNo) throws ExecuteException {
		try {
			return remoteActionManager.getActionResult(serialNo);
		} catch (Exception e){
			throw new ExecuteException(e);
		}
	}

	/**
	 * 得到动作当前执行状态
	 * @param serialNo 动作流水号
	 * @return 当前动作的执行状态,
	 */
	public int getActionStatus(String serialNo) {
		// ExecuteException must be unchecked, since this method declares no throws, so callers get
		// it for any manager failure instead of a status value.
		try {
			return remoteActionManager.getActionStatus(serialNo);
		}catch (Exception e){
			throw new ExecuteException(e);
		}
	}
	
	/**
	 * 查询指定资源的最后修改时间
	 * @param clientId 客户端Id
	 * @param fileName 文件全名称(工程相对路径)
	 * @return 资源最后的修改时间
	 * @throws HostNotFoundException 目标主机不存在
	 * @throws ExecuteException 通信错误
	 */
	public long getResourceTimestamp(String clientId, String fileName)
			throws HostNotFoundException, ExecuteException {
		//1.在Gateway上查询Client
		Object client = agentManager.getGatewayHandle(clientId);
		//2.在Agent上查询Client
		if (client == null) {
			// Gateways are looked up first, so an id known to both resolves to the gateway.
			client = agentManager.getAgentHandle(clientId);
			//3.未找到Agent,抛出异常
			if (client == null) {
				throw new HostNotFoundException(clientId);
			}
		}
		
		//查询资源最后修改时间
		if (client instanceof Gateway) {
			//4.在Gateway上查询文件，并返回
			Date resTime = ((Gateway)client).getResourceTimestamp(clientId,fileName);
			// Unlike the agent call, the gateway call also takes the client id; both answers are
			// returned as epoch milliseconds.
			return resTime.getTime();
		} else if (client instanceof Agent) {
			if (client instanceof RemoteAgent) {
				//5.在Agent上查询文件，并返回
				Date resTime = ((RemoteAgent)client).getResourceTimestamp(fileName);
				return resTime.getTime();
			} else {
				//6.找到LocalAgent,错误的Client类型
				throw new ExecuteException("错误的客户端类型,客户端ID:" + ((Agent)client).getHostId());
			}
		} else {
			//7.其它类型的实体
			throw new ExecuteException("错误的客户端类型,客户端ID:" + clientId);
		}
	}

	/**
	 * 判断资源是否存在
	 * @param filePath 文件全路径
	 */
	public boolean isResourceExist(String filePath) {
		// Only agent resources are searched. A match is any non-null file whose absolute path ends
		// with filePath, for example lib/x.jar matches /opt/app/lib/x.jar.
		File[] agentFiles = remoteResourceManager.getAgentResources();
		File resFile = null;
		boolean isExist = false;
		for (int i=0; i<agentFiles.length; ++i) {
			resFile = agentFiles[i];
			if (resFile!=null && resFile.getAbsolutePath().endsWith(filePath)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * 列出本地（Agent、Server）资源列表
	 * @return 本地资源列表
	 */
	public String[] listResource() {
		File[] agentFiles = remoteResourceManager.getAgentResources();
		File[] gatewayFiles = remoteResourceManager.getGatewayResources(".*",true);
		// Agent paths fill the front of the array and gateway paths follow. With 2 agent files and
		// 3 gateway files, i ends at 2 and the gateway entries land at indexes 2 to 4.
		String[] fileList = new String[agentFiles.length + gatewayFiles.length];
		//填充Agent资源
		int i = 0;
		for(i=0; i<agentFiles.length; ++i) {
			fileList[i] = agentFiles[i].getAbsolutePath();
		}
		//填充Gateway资源
		for(int j=0; j<gatewayFiles.length; ++j) {
			fileList[j+i] = gatewayFiles[j].getAbsolutePath();
		}
		return fileList;
	}

	/**
	 * 更新资源(升级后重启)
	 * @param clientId 客户端Id
	 * @param filePath 升级内容（文件列表）
	 * @throws HostNotFoundException 目标主机不存在
	 * @throws ExecuteException 通信错误
	 */
	public void updateResources(String clientId, String filePath)
			throws HostNotFoundException, ExecuteException {
		// TODO 更新资源UpdPacket
	}

	/**
	 * 上传文件
	 * @param bytes 文件内容
	 * @param filePath 文件存储路径（相对路径）
	 */
	public void uploadResource(byte[] bytes, String filePath) {
	}

	/**
	 * An agent counts as running only if its handle exists and getAgentState returns a non-null
	 * map; any exception is logged and reported as not running.
	 */
	public boolean isAgentRunning(String resourceId){
		Agent agent = agentManager.getAgentHandle(resourceId);
		if(agent==null){ //获取不到则返回false
			return false;
		}else {
			try{
			   Map m = agent.getAgentState();
			   if(m!=null){
			       return true;
			   }else {
			       return false;
			   }
			}catch(Exception ex){
			    logger.error("探测agent状态异常："+resourceId,ex);
			    return false;
			}
		}		
	}
	/**
	 * Same probe as isAgentRunning, run against the gateway's state.
	 */
	public boolean isGatewayRunning(String resourceId){
		Gateway gateway = agentManager.getGatewayHandle(resourceId);
		if(gateway==null){ //获取不到则返回false
			return false;
		}else {
			try{
			   Map m = gateway.getGatewayState();
			   if(m!=null){
			       return true;
			   }else {
			       return false;
			   }
			}catch(Exception ex){
			    logger.error("探测Gateway状态异常："+resourceId,ex);
			    return false;
			}
		}		
	}	
	/**
	 * When both handles exist, only the agent is probed, and a failed agent probe returns false
	 * without trying the gateway.
	 */
	public boolean isClientRunning(String resourceId){
		Agent agent = agentManager.getAgentHandle(resourceId);
		Gateway gateway = agentManager.getGatewayHandle(resourceId);
		if(agent==null&&gateway==null){ //获取不到则返回false
			return false;
		}else if(agent!=null){
			try{
			   Map m = agent.getAgentState();
			   if(m!=null){
			       return true;
			   }else {
			       return false;
			   }
			}catch(Exception ex){
			    logger.error("探测agent状态异常："+resourceId,ex);
			    return false;
			}
		}else if(gateway!=null){
			try{
			   Map m = gateway.getGatewayState();
			   if(m!=null){
			       return true;
			   }else {
			       return false;
			   }
			}catch(Exception ex){
			    logger.error("探测Gateway状态异常："+resourceId,ex);
			    return false;
			} 
		}
		return false;
	}	
	
	/**
	 * Disables external general and parameter entities and external DTD loading, so a DOCTYPE that
	 * points outside the string is not fetched. Malformed XML throws here, and parseCommandXml
	 * turns that into ExecuteException.
	 */
	private Element getXMLToElement(String xml) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		//不加载外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document docxml = builder.build(new StringReader(xml));
		return docxml.getRootElement();
	}
	
}
