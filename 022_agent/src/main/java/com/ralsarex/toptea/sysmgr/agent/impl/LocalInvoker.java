/*
 * Runs a one-off action order on the local agent in the caller's thread. Each call creates a new
 * action id from a base64-encoded UUID. It builds a context from the order's parameters, overlaid
 * by the non-null parameters of the action information, and stores the id as the topic parameter.
 * When the order has a listener, that listener is registered on the topic event center under the
 * same id before the action runs. The action class is named by the merged className parameter, so
 * the order can supply it when the information gives no value.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentConstants;
import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.DefaultExecutionContext;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Invoker;
import com.ralsarex.toptea.sysmgr.agent.LocalAgent;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.action.Action;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * 本地执行器.
 * 只是创建普通的上下文,然后执行动作.
 * 
 */
public class LocalInvoker implements Invoker, AgentConstants {
    
    //话题中心
    private TopicEventCenter topicEventCenter;

    private AgentManager agentManager;
    
    /**
     * @param agentManager the agentManager to set
     */
    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    /**
     * @param topicEventCenter the topicEventCenter to set
     */
    public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
        this.topicEventCenter = topicEventCenter;
    }
    
    
    /**
     * 生成动作ID. 使用UUID的base64编码.
     * @return 动作ID
     */
    protected String generateActionId(){
        // A fresh id on every call, so two runs of the same order publish on different topics.
        return StringUtil.encodeBase64(UUIDFactory.create().createUUID().getBytes());
    }

    /**
     * 在本地Agent上执行动作.
     * 
     * actionInfo的ID将不起作用.
     * 
     */
    public void executeAction(ActionOrder order, Information actionInfo)
            throws AgentException {
        
        //生成一个动作ID
        String id = generateActionId();
        
        // The topic is set after the merge, so it replaces any topic parameter coming from the
        // order or the information.
        DefaultExecutionContext ctx = buildContext(order,actionInfo);
        
        //使用动作ID作为话题
        ctx.setParameter("topic",id);
        
        //获取是否有类定义
        String className = ctx.getParameter("className");
        
        try {
            
            //获取动作对象的Class.
            Class clazz = Class.forName(className);

            //Action
            Action action = (Action)clazz.newInstance();
            // A new action instance per call; LocalAgentImpl.executeAction runs its init and
            // destroy around execute.
            action.setContext(ctx);
            
            //获取本地执行器(LocalAgent)
            LocalAgent la = (LocalAgent)agentManager.getAgentHandle("localhost@sysmgr");
            
            //判断是否需要监听事件状态
            if(order.getListener()!=null){
                // Registered before the action runs, so events the action publishes to this topic
                // during execute can reach the listener.
                topicEventCenter.addListener(id,order.getListener());
            }
            
            //执行action..
            la.executeAction(action);
            
        } catch (ClassNotFoundException e) {
            throw new AgentException("Action class "+className+" not found.",e);
        } catch (InstantiationException e) {
            throw new AgentException("Action class "+className+" cant be instantiated.",e);
        } catch (IllegalAccessException e) {
            throw new AgentException("Action class "+className+" cant be accessed.",e);
        }
    }
    
    
    /**
     * 根据动作订单和动作定义,构造执行上下文.
     * 动作定义中的非空参数值会覆盖订单中的同名参数值.
     * 
     * @param order 
     * @param serviceInfo
     * @return 构造的执行上下文
     */
    protected DefaultExecutionContext buildContext(ActionOrder order,Information serviceInfo){
        
        //使用订单对象的标识哈希码作为ID和名称
        DefaultExecutionContext ctx = new DefaultExecutionContext(
                            String.valueOf(System.identityHashCode(order)),
                            String.valueOf(System.identityHashCode(order)),
                            topicEventCenter);

        //设置订单参数
        for(Enumeration e = order.getParameterNames(); e.hasMoreElements();){
            // The context id and name are the order's identity hash code, which Java does not
            // guarantee to be unique across objects.
            String name = (String)e.nextElement();
            // Order parameters go in first so the information's non-null values below replace
            // them.
            ctx.setParameter(name,order.getParameter(name));
        }
        
        //设置动作定义参数
        for(Iterator pit = serviceInfo.getParameters().iterator();pit.hasNext();){
            Parameter p = (Parameter)pit.next();
            if(p.getValue()!=null)
                ctx.setParameter(p.getName(), p.getValue());
        }
        return ctx;
    }
    
}
