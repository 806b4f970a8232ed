package com.ralsarex.toptea.sysmgr.agent.impl;

import com.caucho.services.server.ServiceContext;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.agent.Agent;
import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Config;
import com.ralsarex.toptea.sysmgr.agent.Deployer;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.GatewayException;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Invoker;
import com.ralsarex.toptea.sysmgr.agent.LocalAgent;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.data.CountManager;
import com.ralsarex.toptea.sysmgr.agent.data.CountStatistic;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.GatewayEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.IpAddressInfo;
import com.ralsarex.toptea.sysmgr.agent.entity.RegisterInfo;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.common.HessianProxyFactory;
import com.ralsarex.toptea.sysmgr.common.HessianServiceExporter;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.gateway.event.MonitorEventObject;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;

/**
 * Agent管理中心: 保存Agent和Gateway的实体与访问句柄, 接受它们的注册, 按动作定义的beanId执行动作单据,
 * 按服务模板定义的beanId部署服务单据.
 * <p>
 * 动作和服务模板的定义(Information)读自infoLocations给出的XML文件:
 * &lt;agent-info&gt;&lt;action|template id name beanId group&gt;&lt;parameter name type value
 * description/&gt;...
 */
public class AgentManagerImpl implements AgentManager
{
	private Log logger = LogFactory.getLog(getClass());

	/** 缺省(虚拟)Gateway, 即中心本身 */
	private static final String DEFAULT_GATEWAY = "0.0.0.0";

	private TopicEventCenter topicEventCenter;

	private ThreadPool threadPool;

	private Resource[] infoLocations;

	private String dataFileHome;

	private String configFile;

	/** 直接访问的远程Agent的Hessian端口 */
	private int agentPort;

	private Map actionInfos = new LinkedHashMap();

	private Map templateInfos = new LinkedHashMap();

	private Map agentEntities = new ConcurrentHashMap();

	private Map agentHandles = new ConcurrentHashMap();

	private Map gatewayEntities = new ConcurrentHashMap();

	private Map gatewayHandles = new ConcurrentHashMap();

	private Map gatewayIpAddress = new ConcurrentHashMap();

	private Map serviceOrders = new ConcurrentHashMap();

	private Config config = new Config();

	private CountStatistic fileReceiveCount = CountManager.createCount("file_receive_count");

	private CountStatistic byteReceiveCount = CountManager.createCount("byte_receive_count");

	private RegisterAgentMonitor registerAgentMonitor;

	public void init() throws Exception
	{
		SAXReader reader = new SAXReader();
		for (int i = 0; infoLocations != null && i < infoLocations.length; i++)
		{
			InputStream is = infoLocations[i].getInputStream();
			Element root;
			try
			{
				root = reader.read(is).getRootElement();
			}
			finally
			{
				BeanUtil.closeResource(is);
			}
			for (Iterator it = root.elementIterator(); it.hasNext();)
			{
				Element e = (Element) it.next();
				Information info = new Information(e.attributeValue("id"), e.attributeValue("name"),
						e.attributeValue("beanId"), e.attributeValue("group"));
				for (Iterator pit = e.elementIterator("parameter"); pit.hasNext();)
				{
					Element pe = (Element) pit.next();
					Parameter p = new Parameter(pe.attributeValue("name"), pe.attributeValue("type"));
					// 值可写在value属性或元素内容(如脚本)中
					String value = pe.attributeValue("value");
					p.setValue(value == null && pe.getTextTrim().length() > 0 ? pe.getText() : value);
					p.setDescription(pe.attributeValue("description"));
					info.getParameters().add(p);
				}
				("action".equals(e.getName()) ? actionInfos : templateInfos).put(info.getId(), info);
			}
		}
		logger.info("动作定义" + actionInfos.size() + "个, 服务模板定义" + templateInfos.size() + "个");

		GatewayEntity defaultGateway = new GatewayEntity();
		defaultGateway.setHostId(DEFAULT_GATEWAY);
		defaultGateway.setCaption("缺省Gateway");
		gatewayEntities.put(DEFAULT_GATEWAY, defaultGateway);

		if (configFile != null && new File(configFile).isFile())
		{
			InputStream in = new FileInputStream(configFile);
			try
			{
				Properties prop = new Properties();
				prop.load(in);
				config.load(prop);
			}
			finally
			{
				BeanUtil.closeResource(in);
			}
		}

		registerAgentMonitor = new RegisterAgentMonitor(this, threadPool);
		registerAgentMonitor.setDaemon(true);
		registerAgentMonitor.start();
	}

	// ----------------------------------动作和服务定义

	public List getAllTemplateInfo()
	{
		return new ArrayList(templateInfos.values());
	}

	public Information getTemplateInfo(String name)
	{
		return (Information) templateInfos.get(name);
	}

	public List getAllActionInfo()
	{
		return new ArrayList(actionInfos.values());
	}

	public Information getActionInfo(String name)
	{
		return (Information) actionInfos.get(name);
	}

	public Map getAllServiceInfos() throws GatewayException
	{
		return new HashMap(templateInfos);
	}

	// ----------------------------------动作和服务单据

	/**
	 * 由动作定义的beanId指定的Invoker执行
	 */
	public void executeAction(ActionOrder order) throws AgentException
	{
		Information info = getActionInfo(order.getActionInfoId());
		if (info == null)
		{
			throw new AgentException("无效的动作:" + order.getActionInfoId());
		}
		((Invoker) Context.getContext().getAttribute(info.getBeanId())).executeAction(order, info);
	}

	private Information getServiceInfo(ServiceOrder order)
	{
		Information info = getTemplateInfo(order.getTemplateId());
		if (info == null)
		{
			throw new AgentException("无效的服务模板:" + order.getTemplateId());
		}
		return info;
	}

	private Deployer getDeployer(Information info)
	{
		return (Deployer) Context.getContext().getAttribute(info.getBeanId());
	}

	/**
	 * 由服务模板定义的beanId指定的Deployer部署
	 */
	public void deployServiceOrder(ServiceOrder order) throws AgentException
	{
		Information info = getServiceInfo(order);
		getDeployer(info).deploy(order, info);
		serviceOrders.put(order.getId(), order);
	}

	/**
	 * 替换该模板原有的服务单据. 没有标识的单据以"模板ID_序号"为标识.
	 */
	public void deployServiceTemplate(String name, ServiceOrder[] services) throws AgentException
	{
		undeployServiceTemplate(name);
		for (int i = 0; i < services.length; i++)
		{
			if (services[i].getId() == null)
			{
				services[i].setId(name + "_" + i);
			}
			deployServiceOrder(services[i]);
		}
	}

	public void undeployServiceOrder(String name) throws AgentException
	{
		ServiceOrder order = getServiceOrder(name);
		getDeployer(getServiceInfo(order)).undeploy(order);
		serviceOrders.remove(name);
	}

	public void undeployServiceOrder(String templateName, String serviceName)
	{
		if (findServiceOrder(templateName, serviceName) != null)
		{
			undeployServiceOrder(serviceName);
		}
	}

	public void undeployServiceTemplate(String name) throws AgentException
	{
		ServiceOrder[] orders = getServiceOrderByTemplate(name);
		for (int i = 0; i < orders.length; i++)
		{
			undeployServiceOrder(orders[i].getId());
		}
	}

	public ServiceOrder[] getServiceOrderByTemplate(String name)
	{
		List list = new ArrayList();
		for (Iterator it = serviceOrders.values().iterator(); it.hasNext();)
		{
			ServiceOrder order = (ServiceOrder) it.next();
			if (name.equals(order.getTemplateId()))
				list.add(order);
		}
		return (ServiceOrder[]) list.toArray(new ServiceOrder[list.size()]);
	}

	/**
	 * @throws AgentException 没有该单据
	 */
	public ServiceOrder getServiceOrder(String name)
	{
		ServiceOrder order = (ServiceOrder) serviceOrders.get(name);
		if (order == null)
		{
			throw new AgentException("无效的服务单据:" + name);
		}
		return order;
	}

	/**
	 * @param orderId 服务模板ID
	 * @param serviceId 服务单据ID
	 */
	public ServiceOrder findServiceOrder(String orderId, String serviceId)
	{
		ServiceOrder order = (ServiceOrder) serviceOrders.get(serviceId);
		return order != null && orderId.equals(order.getTemplateId()) ? order : null;
	}

	public Map getAllServiceOrders() throws GatewayException
	{
		return new HashMap(serviceOrders);
	}

	/**
	 * 部署到该Agent的全部服务, serviceId --> ServiceDetail
	 */
	public Map getServiceDetail(String name)
	{
		Map details = new HashMap();
		for (Iterator it = serviceOrders.values().iterator(); it.hasNext();)
		{
			ServiceOrder order = (ServiceOrder) it.next();
			List items = new ArrayList();
			for (Iterator iit = order.getItems().iterator(); iit.hasNext();)
			{
				ServiceOrder.Item item = (ServiceOrder.Item) iit.next();
				if (name.equals(item.get("hostId")))
					items.add(item);
			}
			if (!items.isEmpty())
			{
				Information info = getServiceInfo(order);
				ServiceDetail sd = getDeployer(info).formServiceDetail(order, items, info);
				if (sd != null)
					details.put(order.getId(), sd);
			}
		}
		return details;
	}

	// ----------------------------------Agent和Gateway

	public void registerLocalAgent(LocalAgent agent) throws AgentException
	{
		agentHandles.put(agent.getHostId(), agent);
	}

	Gateway createGatewayHandle(GatewayEntity entity)
	{
		return (Gateway) new HessianProxyFactory(Gateway.class).create(entity.getHostIp(), entity.getPort(), null);
	}

	public Map getGatewayHandles()
	{
		return gatewayHandles;
	}

	public Gateway getGatewayHandle(String name)
	{
		return (Gateway) gatewayHandles.get(name);
	}

	public Map getGatewayEntities()
	{
		return gatewayEntities;
	}

	public GatewayEntity getGatewayEntity(String name)
	{
		return (GatewayEntity) gatewayEntities.get(name);
	}

	public Map getAgentHandles()
	{
		return agentHandles;
	}

	public Agent getAgentHandle(String name)
	{
		return (Agent) agentHandles.get(name);
	}

	public Map getAgentEntities()
	{
		return agentEntities;
	}

	public AgentEntity getAgentEntity(String name)
	{
		return (AgentEntity) agentEntities.get(name);
	}

	public Map getAgents()
	{
		return agentHandles;
	}

	public Agent getAgent(String agentName)
	{
		return getAgentHandle(agentName);
	}

	public String getRemoteAgentRoute(String agentName)
	{
		AgentEntity entity = getAgentEntity(agentName);
		return entity == null ? null : entity.getRoute();
	}

	/**
	 * 保存Agent; 不经Gateway访问的Agent同时得到访问句柄
	 */
	public void saveRemoteAgent(AgentEntity entity)
	{
		agentEntities.put(entity.getHostId(), entity);
		if (!entity.hasNonDefaultGateway())
		{
			if (entity.getPort() == 0)
				entity.setPort(agentPort);
			agentHandles.put(entity.getHostId(), new HessianProxyFactory(RemoteAgent.class).create(entity.getHostIp(),
					entity.getPort(), null));
		}
	}

	public AgentEntity[] fetchSubAgents(String gatewayName) throws GatewayException
	{
		Gateway gateway = getGatewayHandle(gatewayName);
		if (gateway == null)
		{
			throw new GatewayException("无效的Gateway:" + gatewayName);
		}
		return gateway.getSubAgents();
	}

	public boolean modifyAgentManageStatus(String agentName)
	{
		AgentEntity entity = getAgentEntity(agentName);
		return entity != null && modifyAgentManageStatus(agentName, !entity.isManaged());
	}

	/**
	 * 托管的Agent在下次注册前为停止状态
	 */
	public boolean modifyAgentManageStatus(String agentName, boolean isManage)
	{
		AgentEntity entity = getAgentEntity(agentName);
		if (entity == null)
			return false;
		entity.setStatus(isManage ? AgentEntity.S_MANAGED : AgentEntity.S_UNMANAGED);
		return true;
	}

	public CountStatistic getFileReceiveCount()
	{
		return fileReceiveCount;
	}

	public CountStatistic getByteReceiveCount()
	{
		return byteReceiveCount;
	}

	// ----------------------------------注册

	/**
	 * 调用者的IP, 由HessianServiceExporter放在请求头中
	 */
	private String fromIp()
	{
		ServiceContext ctx = ServiceContext.getContext();
		return ctx == null ? null : (String) ctx.getHeader(HessianServiceExporter.ID_FROM);
	}

	/**
	 * 刷新注册时间, 托管的置为运行状态
	 */
	private void refresh(AgentEntity entity)
	{
		entity.setLastRegisterTime(System.currentTimeMillis());
		if (entity.isManaged())
			entity.setStatus(7);
	}

	private void register(String hostId, String ip, int count)
	{
		AgentEntity entity = getAgentEntity(hostId);
		if (entity == null)
		{
			entity = new AgentEntity();
			entity.setHostId(hostId);
			entity.setHostIp(ip);
			entity.setRoute(ip);
			entity.addGateway(getGatewayEntity(DEFAULT_GATEWAY));
			saveRemoteAgent(entity);
			logger.info("Agent注册:" + hostId + "," + ip);
		}
		refresh(entity);
		fileReceiveCount.increase(count);
	}

	public void registerRemoteAgent(String routerId) throws AgentException
	{
		register(routerId, fromIp(), 0);
	}

	/**
	 * @param count Agent自上次注册后上报的文件数
	 */
	public void registerRemoteAgent(String routerId, int count) throws AgentException
	{
		register(routerId, fromIp(), count);
	}

	/**
	 * @param host Agent的访问地址
	 */
	public void registerRemoteAgent(String host, String routerId, int count) throws AgentException
	{
		register(routerId, host, count);
	}

	public void unregisterRemoteAgent(String routerId) throws AgentException
	{
		AgentEntity entity = (AgentEntity) agentEntities.remove(routerId);
		agentHandles.remove(routerId);
		if (entity != null)
		{
			GatewayEntity gateway = getGatewayEntity(entity.getGatewayHostId());
			if (gateway != null)
				gateway.getSubAgents().remove(routerId);
		}
	}

	public void registerGateway(String name, int port) throws GatewayException
	{
		registerGateway(name, port, null);
	}

	public void registerGateway(String name, int port, IpAddressInfo ipip) throws GatewayException
	{
		GatewayEntity entity = getGatewayEntity(name);
		String ip = fromIp();
		if (entity == null || entity.getPort() != port || ip != null && !ip.equals(entity.getHostIp()))
		{
			if (entity == null)
			{
				entity = new GatewayEntity();
				entity.setHostId(name);
				gatewayEntities.put(name, entity);
				logger.info("Gateway注册:" + name + "," + ip + ":" + port);
			}
			if (ip != null)
				entity.setHostIp(ip);
			entity.setPort(port);
			gatewayHandles.put(name, createGatewayHandle(entity));
		}
		entity.setLastRegisterTime(System.currentTimeMillis());
		if (entity.isManaged())
			entity.setStatus(7);
		if (ipip != null)
			gatewayIpAddress.put(name, ipip);
	}

	public void unregisterGateway(String name) throws GatewayException
	{
		gatewayEntities.remove(name);
		gatewayHandles.remove(name);
		gatewayIpAddress.remove(name);
	}

	private AgentEntity subAgent(String gatewayName, String name)
	{
		GatewayEntity gateway = getGatewayEntity(gatewayName);
		if (gateway == null)
		{
			throw new GatewayException("无效的Gateway:" + gatewayName);
		}
		AgentEntity entity = getAgentEntity(name);
		if (entity == null)
		{
			entity = new AgentEntity();
			entity.setHostId(name);
			agentEntities.put(name, entity);
		}
		entity.addGateway(gateway);
		refresh(entity);
		return entity;
	}

	public void registerSubAgent(String gatewayName, String name, String host, int port) throws GatewayException
	{
		AgentEntity entity = subAgent(gatewayName, name);
		entity.setHostIp(host);
		entity.setRoute(host);
		entity.setPort(port);
	}

	/**
	 * 注册后由RegisterAgentMonitor经Gateway向这些Agent发布服务
	 */
	public void registerSubAllAgent(RegisterInfo[] registerInfo) throws GatewayException
	{
		for (int i = 0; i < registerInfo.length; i++)
		{
			subAgent(registerInfo[i].getGwHostId(), registerInfo[i].getHostId());
		}
		registerAgentMonitor.addAgentRegInfo(registerInfo);
	}

	public Map getAllGatewayIpAddress()
	{
		return new HashMap(gatewayIpAddress);
	}

	public IpAddressInfo[] fetchAllManagerIp()
	{
		return (IpAddressInfo[]) gatewayIpAddress.values().toArray(new IpAddressInfo[0]);
	}

	// ----------------------------------事件

	/**
	 * Agent上报的事件, 以告警事件(类型3)发布到"__monitor_event"
	 */
	private void publish(String type, String message, String source, String code, Map map)
	{
		map.put("type", type);
		map.put("message", message);
		map.put("hostId", source);
		map.put("code", code);
		topicEventCenter.publishEvent("__monitor_event", new MonitorEventObject(this, 3, map));
	}

	public void publishEvent(String type, String message, String source, String code)
	{
		publish(type, message, source, code, new HashMap());
	}

	public void publishEvent(String type, String message, String source, String code, String name)
	{
		Map map = new HashMap();
		map.put("name", name);
		publish(type, message, source, code, map);
	}

	public void publishEvent(String type, String message, String source, boolean state, String code, String detail)
	{
		Map map = new HashMap();
		map.put("state", Boolean.valueOf(state));
		map.put("detail", detail);
		publish(type, message, source, code, map);
	}

	// ----------------------------------配置

	/**
	 * @return FTP用户, 密码(DES加密), 目录
	 */
	public String[] getFtpInfo()
	{
		return new String[] { config.getFtpUser(), config.getFtpPasswd(), config.getFtpDir() };
	}

	public Config getConfig()
	{
		return config;
	}

	public void storeConfig(Properties prop) throws IOException
	{
		File parent = new File(configFile).getParentFile();
		if (parent != null)
			parent.mkdirs();
		OutputStream out = new FileOutputStream(configFile);
		try
		{
			config.store(out, prop);
		}
		finally
		{
			BeanUtil.closeResource(out);
		}
	}

	public String getDataFileHome()
	{
		return dataFileHome;
	}

	// ----------------------------------setter

	public void setTopicEventCenter(TopicEventCenter topicEventCenter)
	{
		this.topicEventCenter = topicEventCenter;
	}

	public void setThreadPool(ThreadPool threadPool)
	{
		this.threadPool = threadPool;
	}

	public void setInfoLocations(Resource[] infoLocations)
	{
		this.infoLocations = infoLocations;
	}

	public void setDataFileHome(String dataFileHome)
	{
		this.dataFileHome = dataFileHome;
	}

	public void setConfigFile(String configFile)
	{
		this.configFile = configFile;
	}

	public void setAgentPort(int agentPort)
	{
		this.agentPort = agentPort;
	}
}
