package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.data.CountStatistic;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.GatewayEntity;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Any implementation must also provide every method inherited from IHessianService: registration,
 * event, gateway and FTP-info methods.
 */
public interface AgentManager extends IHessianService
{
	/**
	 * These three key strings match the ones in Config. Change both together, or lookups through
	 * one set of names will miss values stored under the other.
	 */
	public static final String KEY_FTP_USER = "FTP_USER";
	public static final String KEY_FTP_PASSWD = "FTP_PASSWD";
	public static final String KEY_FTP_DIR = "TARGET_DIR";
	/**
	 * 取得系统中所支持的ServiceOrder类型列表
	 * @return
	 */
	public List getAllTemplateInfo();
	
	/**
	 * 根据ServiceOrder ID取得相应的类信息
	 * @param name
	 * @return
	 */
	public Information getTemplateInfo(String name);
	
	/**
	 * 取得系统中所支持的Action类型列表
	 * @return
	 */
	public List getAllActionInfo();
	
	/**
	 * 根据Action ID取得相应的类信息
	 * @param name
	 * @return
	 */
	public Information getActionInfo(String name);
	
	/**
	 * 执行某个ActionOrder
	 * @param order
	 * @throws AgentException
	 */
	public void executeAction(ActionOrder order) throws AgentException;
	
	/**
	 * 执行某个ServiceOrder
	 * @param order
	 * @throws AgentException
	 */
	public void deployServiceOrder(ServiceOrder order) throws AgentException;
	
	/**
	 * 增加一个Local agent
	 * @param agent
	 */
	public void registerLocalAgent(LocalAgent agent) throws AgentException;
	
	/**
	 * 根据agent name取得所在路由
	 * @param agentName
	 */
	public String getRemoteAgentRoute(String agentName);

	/**
	 * 根据ServiceTemplate ID生成多个ServiceOrder并执行
	 * @param name
	 * @param services
	 * @throws AgentException
	 */
	public void deployServiceTemplate(String name, ServiceOrder[] services) throws AgentException;
	
	/**
	 * 根据ServiceOrder ID取消并删除一个ServiceOrder
	 * @param name
	 * @throws AgentException
	 */
	public void undeployServiceOrder(String name) throws AgentException;
	
	/**
	 * 根据ServiceTemplate ID和ServiceOrder ID停止和删除一个ServiceOrder
	 * @param templateName
	 * @param serviceName
	 */
	public void undeployServiceOrder(String templateName, String serviceName);
	
	/**
	 * 根据ServiceOrder ID删除所有相关的ServiceOrder
	 * @param name
	 * @throws AgentException
	 */
	public void undeployServiceTemplate(String name) throws AgentException;
	
	/**
	 * 取得同一类ServiceOrder下边的所有包含的ServiceOrder
	 * @param name
	 * @return
	 */	
	public ServiceOrder[] getServiceOrderByTemplate(String name); 
	
	/**
	 * 取得某个ServiceOrder
	 * @param name
	 * @return
	 */
	public ServiceOrder getServiceOrder(String name);
	
	/**
	 * 取得某个ServiceOrder,与getServiceOrder的区别在于没有则为空，不抛出异常
	 * @param orderId
	 * @param serviceId
	 * @return 对应的ServiceOrder, 找不到返回null
	 */
	public ServiceOrder findServiceOrder(String orderId, String serviceId);

	/**
	 * 取得所有的Gateway agent
	 * @return
	 */
	public Map getGatewayHandles();

	/**
	 * 取得Gateway agent
	 * @param name
	 * @return
	 */
	public Gateway getGatewayHandle(String name);
	
	/**
	 * 取得所有的Gateway Name与Port
	 * @return
	 */
	public Map getGatewayEntities();
	
	/**
	 * 取得Gateway Name与Port
	 * @param name
	 * @return
	 */
	public GatewayEntity getGatewayEntity(String name);
	/**
	 * 取得所有的Agent
	 * @return
	 */
	public Map getAgentHandles();

	/**
	 * 取得Agent
	 * @param name
	 * @return
	 */
	public Agent getAgentHandle(String name);
	
	/**
	 * 取得所有的Agent实体
	 * @return
	 */
	public Map getAgentEntities();
	
	/**
	 * 取得Agent实体
	 * @param name
	 * @return
	 */
	public AgentEntity getAgentEntity(String name);
	
	/**
	 * 取得收到文件个数信息
	 * @return
	 */
	public CountStatistic getFileReceiveCount();
	
	/**
	 * 取得收到文件字节数信息
	 * @return
	 */
	public CountStatistic getByteReceiveCount();
	
	/**
	 * 取得一个Gateway下的所有Agent
	 * @param gatewayName
	 * @return
	 * @throws GatewayException 
	 */
	public AgentEntity[] fetchSubAgents(String gatewayName) throws GatewayException;
	
	/**
	 * 取得数据文件存放的根目录
	 * @return
	 */
	public String getDataFileHome();
	
	/**
	 * 取得所有的Agent列表
	 * @return
	 */
	public Map getAgents();
	
	/**
	 * 取得Agent
	 * @return
	 */
	public Agent getAgent(String agentName);
	
	/**
	 * 修改Agent管理标识
	 * @param agentName
	 * @return
	 */
	public boolean modifyAgentManageStatus(String agentName);
	
	/**
	 * 修改Agent管理标识
	 * @param agentName
	 * @param isManage true 管理，false 不管理
	 * @return
	 */
	public boolean modifyAgentManageStatus(String agentName, boolean isManage);
	
	/**
	 * 系统全局配置信息
	 * @return
	 */
	public Config getConfig();
	
	/**
	 * 保存配置
	 * @param prop
	 */
	public void storeConfig(Properties prop) throws IOException;
	
	public void saveRemoteAgent(AgentEntity entity);
	/**
	 * 取得ServiceOrder详细信息
	 * @param name
	 * @return
	 */
	public Map getServiceDetail(String name); 
}
