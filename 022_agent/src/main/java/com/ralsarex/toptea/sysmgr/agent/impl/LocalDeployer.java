/*
 * Deploys and undeploys the items of a service order on the local agent, naming each item by order
 * id, a dot, and item id. The class named by the className parameter of the service information is
 * loaded once per deploy and instantiated once per item. Action classes go to the agent together
 * with the order's schedule expression and timestamp; Service classes are deployed directly; any
 * other class is skipped without error. Each instance gets a context built from the item's
 * parameters, overlaid by the non-null parameters of the service information.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentConstants;
import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.DefaultExecutionContext;
import com.ralsarex.toptea.sysmgr.agent.Deployer;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.LocalAgent;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.action.Action;
import com.ralsarex.toptea.sysmgr.agent.service.Service;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本地部署器.
 * LocalDeployer的实现需要考虑的东西主要包括:
 * 1.topicCenter,使用它可以使代理资源和本地主机链接起来,那么服务的等待事件的就可以方便一点
 *
 */
public class LocalDeployer implements Deployer , AgentConstants{
    
    static Log logger = LogFactory.getLog(LocalDeployer.class);
    
    private AgentManager agentManager;
    
    //话题中心
    private TopicEventCenter topicEventCenter;

    /**
     * @param topicEventCenter the topicEventCenter to set
     */
    public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
        this.topicEventCenter = topicEventCenter;
    }

    /**
     * @param agentManager the agentManager to set
     */
    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    /**
     * 卸载定义的所有服务.
     * @param order 服务定义
     */
    public void undeploy(ServiceOrder order) {
        // undeployService throws for an unknown id, so the loop stops at the first such item.
        // Items before it are already undeployed, and items after it stay deployed.
        LocalAgent la = (LocalAgent)agentManager.getAgentHandle("localhost@sysmgr");
        for(Iterator it =order.getItems().iterator();it.hasNext();){
            ServiceOrder.Item item = (ServiceOrder.Item)it.next();
            // Must equal the context id that buildContext gave the item; for example, order 7 with
            // item 3 gives 7.3.
            la.undeployService(new StringBuilder().append(order.getId()).append(".").append(item.getId()).toString());
        }
    }
    
    /**
     * 将服务订单中的每个实例部署到本地Agent.
     * 
     * @param order
     * @param serviceInfo
     * @throws AgentException
     */
    public void deploy(ServiceOrder order, Information serviceInfo) {

        //获取是否有类定义
        String className = serviceInfo.getParameter("className").getValue();
        
        LocalAgent la = (LocalAgent)agentManager.getAgentHandle("localhost@sysmgr");
        
        
        try {
            
            //获取服务对象的Class.
            Class clazz = Class.forName(className);
            
            //循环设置服务实例
            for(Iterator it = order.getItems().iterator();it.hasNext();){
                ServiceOrder.Item item = (ServiceOrder.Item)it.next();
                
                // Action is tested first, so a class that implements both interfaces is scheduled
                // as an action. A class that implements neither is skipped without any error.
                if(Action.class.isAssignableFrom(clazz)){
                    
                    // newInstance needs an accessible no-argument constructor. Each item gets its
                    // own instance, so instances never share state through the context.
                    Action action = (Action)clazz.newInstance();
                    action.setContext(buildContext(order,serviceInfo,item));
                    String scheduleExpression = order.getScheduleExpr();
                    // Every item shares the order's schedule expression and timestamp; only their
                    // contexts differ.
                    la.deployService(scheduleExpression,action,order.getTimestamp());
                }else if(Service.class.isAssignableFrom(clazz)){
                    Service service = (Service)clazz.newInstance();
                    service.setContext(buildContext(order,serviceInfo,item));
                    // If a later item fails, the items deployed before it stay deployed.
                    la.deployService(service);
                }
            }
            
        } catch (ClassNotFoundException e) {
            throw new AgentException("Service class "+className+" not found.",e);
        } catch (InstantiationException e) {
            throw new AgentException("Service class "+className+" cant be instantiated .",e);
        } catch (IllegalAccessException e) {
            throw new AgentException("Service class "+className+" cant be accessed .",e);
        }
    }
    
    
    /**
     * 根据服务定义和服务实例定义,构造执行上下文.
     * 服务定义中的非空参数值会覆盖服务实例中的同名参数值.
     * 
     * @param order 
     * @param serviceInfo
     * @param item
     * @return 构造的执行上下文
     */
    protected DefaultExecutionContext buildContext(ServiceOrder order,Information serviceInfo,ServiceOrder.Item item){
        
        //使用订单的ID和实例的ID作为服务的ID
        DefaultExecutionContext ctx = new DefaultExecutionContext(String.valueOf(order.getId())+"."+item.getId(),serviceInfo.getName(),topicEventCenter);

        //设置实例参数
        for(Enumeration e = item.names(); e.hasMoreElements();){
            String name = (String)e.nextElement();
            // Item parameters go in first, so the service information's values below can replace
            // them.
            ctx.setParameter(name,item.get(name));
        }
        
        //设置服务参数
        for(Iterator pit = serviceInfo.getParameters().iterator();pit.hasNext();){
            Parameter p = (Parameter)pit.next();
            // Null values are skipped so they cannot erase an item's value. For example, item
            // timeout=30 with information timeout=null keeps 30, while information timeout=60
            // replaces it.
            if(p.getValue()!=null)
                ctx.setParameter(p.getName(), p.getValue());
        }
        return ctx;
    }

    
    /**
     * 因为LocalDeployer是部署到本地,因此这个方法不应该实现.
     */
    public ServiceDetail formServiceDetail(ServiceOrder order,List items, Information serviceInfo) {
        return null;
    }

    
    /**
     * 仅当hostId为本地主机时部署服务并返回true.
     */
    public boolean deploy(ServiceOrder order, Information serviceInfo,String hostId) {
        // Only the literal that LocalAgentImpl.getHostId returns is handled here; any other host
        // id is left to other deployers.
        if("localhost@sysmgr".equals(hostId)){
            deploy(order,serviceInfo);
            return true;
        }
        return false;
    }
}
