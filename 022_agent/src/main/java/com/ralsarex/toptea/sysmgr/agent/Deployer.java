package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;

import java.util.List;

/**
 * 服务部署器, 由服务模板定义的beanId指定.
 */
public interface Deployer
{
	public void deploy(ServiceOrder order, Information serviceInfo);

	/**
	 * 只部署到指定主机
	 * @return 如果有需要布置的主机，返回true
	 */
	public boolean deploy(ServiceOrder order, Information serviceInfo, String hostId);

	public void undeploy(ServiceOrder order);

	public ServiceDetail formServiceDetail(ServiceOrder order, List items, Information serviceInfo);
}
