/*
 * Runs named agent operations on a host by reflection, routing each call either to the host's
 * agent handle or through its gateway. Each public operation passes the host id, method name and
 * arguments to invoke. invoke looks up the AgentEntity for the host: no entity but a registered
 * handle marks a local agent, and neither throws. A remote agent with a non-default gateway is
 * reached by calling the same-named gateway method with the host id prepended; every other host is
 * called directly on its agent handle. findMethod resolves the target by name and runtime argument
 * classes and keeps matches in methodCache. uploadResource and isRemoteAgent use the same routing
 * rules but make direct calls instead of reflection.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.Agent;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.LocalAgent;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通过反射调用Agent或Gateway上的操作
 *
 */
public class AgentOperProxy
{
    private Log logger = LogFactory.getLog(AgentOperProxy.class);
    
    private AgentManager agentManager;
    
    /**
     * Maps a key built from class name, method name and argument count to a resolved Method;
     * filled lazily by findMethod and never cleared.
     */
    private Map methodCache = new HashMap();
    
    /**
     * @param agentManager the agentManager to set
     */
    public void setAgentManager(AgentManager agentManager)
    {
        this.agentManager = agentManager;
    }
    
    /**
    * 调用远程或者本地的agent\gateway执行参数代表的方法,如果通过gateway调用则在参数前加上hostId
     * @param hostId
     * @param methodName
     * @param params
     * @return
     */
    private Object invoke(String hostId, String methodName, Object[] params)
    {
        boolean isLocalAgent = false;
        Object retObject = null;
        
        AgentEntity agentEntity = agentManager.getAgentEntity(hostId);
        // A host with no entity is still callable if the manager holds a handle for it; it is then
        // handled as a local agent, and the entity stays null.
        if (agentEntity == null)
        {
            if (agentManager.getAgentHandle(hostId) == null)
            {
                throw new IllegalArgumentException("Agent不存在:" + hostId);
            }
            else
            {
                isLocalAgent = true;
            }
        }
        
        if (logger.isDebugEnabled())
        {
            logger.debug("在" + hostId + "上执行操作:" + methodName);
        }
        
        Class[] paramsType = null;
        // Short-circuit order matters: for a local agent agentEntity is null, so the isLocalAgent
        // test must come first to avoid a NullPointerException.
        if (!isLocalAgent && agentEntity.hasNonDefaultGateway())
        {// 如果是远程agent,且有自定义gateway.则通过gateway调用
            Gateway _gateway = agentManager.getGatewayHandle(
                agentEntity.getGatewayHostId());
            // Example: stopService("h1", "s1") via a gateway builds arguments {"h1", "s1"} with
            // types {String, String} and calls gateway.stopService("h1", "s1").
            Object[] _params = new Object[params.length + 1];
            paramsType = new Class[params.length + 1];
            _params[0] = hostId;
            paramsType[0] = String.class;

            for (int i = 0; i < params.length; i++)
            {
                // Parameter types come from runtime classes, so a null argument throws
                // NullPointerException here, outside the try, before any lookup.
                paramsType[i + 1] = params[i].getClass();
                _params[i + 1] = params[i];
            }

            try
            {
                Method method = findMethod(_gateway.getClass(), methodName, paramsType);
                retObject = method.invoke(_gateway, _params);
            }
            catch (Exception ex)
            {
                // Unwrapping InvocationTargetException makes the exception thrown by the target
                // method the cause, not the reflection wrapper.
                if (ex instanceof InvocationTargetException)
                {
                    throw new RuntimeException("调用方法失败:" + methodName, ex.getCause());
                }
                else
                {
                    throw new RuntimeException("调用方法失败:" + methodName, ex);
                }
            }

        }
        else
        {
            Agent agent = null;
            if (isLocalAgent)
            {
                // The cast checks the handle's type; a mismatch throws ClassCastException outside
                // the wrapping try below.
                agent = (LocalAgent) agentManager.getAgentHandle(hostId);
            }
            else
            {
                agent = (RemoteAgent) agentManager.getAgentHandle(hostId);
            }

            paramsType = new Class[params.length];

            for (int i = 0; i < params.length; i++)
            {
                paramsType[i] = params[i].getClass();
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("isLocalAgent = " + isLocalAgent + ", class= "+agent.getClass());
            }
            try
            {
                Method method = findMethod(agent.getClass(), methodName, paramsType);
                if (logger.isDebugEnabled())
                {
                    logger.debug("invoke method_name==" + method.getName()
                            + ", paramSize = " + paramsType.length);
                }
                retObject = method.invoke(agent, params);
            }
            catch (Exception ex)
            {
                if (ex instanceof InvocationTargetException)
                {
                    throw new RuntimeException("调用方法失败:" + methodName, ex.getCause());
                }
                else
                {
                    throw new RuntimeException("调用方法失败:" + methodName, ex);
                }
            }
        }
        return retObject;
    }
    
    /**
     * 根据参数类型,自行查找方法,找到的方法会被缓存
     * @param clazz
     * @param methodName
     * @param paramsType
     * @return
     * @throws NoSuchMethodException 
     */
    private Method findMethod(Class clazz, String methodName, Class[] paramsType) 
        throws NoSuchMethodException
    {
        // Example: getHostId on class X with no arguments gives key "X_getHostId_1". Types are not
        // in the key, so the first match cached for a class, name and argument count is returned
        // for every later call with that count.
        String cacheKey = clazz.getName() +"_"+ methodName +"_"+(paramsType.length+1);
        
        if (methodCache.containsKey(cacheKey))
        {
            return (Method) methodCache.get(cacheKey);
        }

        // getMethods covers only public methods, including inherited ones, so non-public methods
        // are never found.
        Method[] allMethods = clazz.getMethods();

        for (int i = 0; i < allMethods.length; i++)
        {
            if (allMethods[i].getName().equals(methodName))
            {
                Class[] methodParamTypes = allMethods[i].getParameterTypes();
                if (methodParamTypes.length == paramsType.length)
                {
                    boolean isParamTypesMatch = true;
                    for(int j=0; j<methodParamTypes.length; j++)
                    {
                        // Assignability lets a declared Map parameter accept a HashMap argument.
                        // Wrapper classes are never assignable to primitive parameter types, so
                        // methods taking primitives never match.
                        if(!methodParamTypes[j].isAssignableFrom(paramsType[j]))
                        {
                            isParamTypesMatch = false;
                            break;
                        }
                    }
                    if(isParamTypesMatch)
                    {
                        methodCache.put(cacheKey, allMethods[i]);
                       return  allMethods[i];
                    }
                }
                
            }
        }
        // Reached when no method matches by name, count and types; invoke wraps this in a
        // RuntimeException.
        throw new NoSuchMethodException("找不到方法：" + methodName);
    }
    
    
    public String getHostId(String hostId)
    {
        return (String) invoke(hostId, "getHostId", new Object[0]);
    }
    
    public Map getAgentState(String hostId)
    {
        return (Map) invoke(hostId, "getAgentState", new Object[0]);
    }
    
    /**
     * 获得服务的状态列表
     * @return
     */
    public ServiceState[] getServiceStateList(String hostId)
    {
        return (ServiceState[]) invoke(hostId, "getServiceStateList", new Object[0]);
    }
    
    /**
     * 卸载服务
     * @param serviceId
     */
    public void undeployService(String hostId, String serviceId)
    {
        invoke(hostId, "undeployService", new Object[]{serviceId});
    }
    
    /**
     * 停止服务
     * @param serviceId
     */
    public void stopService(String hostId, String serviceId)
    {
        invoke(hostId, "stopService", new Object[]{serviceId});
    }
    
    /**
     * 获得Agent的当前时间
     * @return
     */
    public Date currentTime(String hostId)
    {
        return (Date) invoke(hostId, "currentTime", new Object[0]);
    }
    
    /**
     * 获得Agent的ip
     * @return
     */
    public String getHostIp(String hostId)
    {
        return (String) invoke(hostId, "getHostIp", new Object[0]);
    }
    
    /**
     * 开始执行某个操作
     * @param actionDetail
     * @return
     */
    public String executeAction(String hostId, ActionDetail actionDetail)
    {
        return (String) invoke(hostId, "executeAction", new Object[]{actionDetail});
    }
    
    /**
     * 取消某个Action的执行
     * @param actionUID
     * @return
     */
    public int cancelAction(String hostId, String actionUID)
    {
        // The boxed result is unboxed, so a null return from the target throws
        // NullPointerException.
        return ((Integer) invoke(hostId, "cancelAction", new Object[]{actionUID})).intValue();
    }
    
    /**
     * 部署服务
     * @param serviceDetail 服务描述
     */
    public void deployService(String hostId, ServiceDetail serviceDetail)
    {
         invoke(hostId, "deployService", new Object[]{serviceDetail});
    }
    
    /**
     * 通知agent修改中心ip
     * @param ip 新的Center ip
     */
    public void changeManagerIp(String hostId, String ip)
    {
        invoke(hostId, "changeManagerIp", new Object[]{ip});
    }
    
    /**
     * 通知agent关闭
     */
    public void shutdown(String hostId)
    {
        invoke(hostId, "shutdown", new Object[0]);
    }
    
    public String uname(String hostId)
    {
        return (String) invoke(hostId, "uname", new Object[0]);
    }
    
    /**
     * 获得Agent的配置信息
     * @return
     */
    public Map getConfiguration(String hostId)
    {
        return (Map) invoke(hostId, "getConfiguration", new Object[0]);
    }
    
    /**
     * 修改配置信息
     */
    public void modifyConfiguration(String hostId, Map config)
    {
        invoke(hostId, "modifyConfiguration", new Object[]{config});
    }
    
    /**
     * 获取Agent上某个资源的时间戳
     * @param resourceName 资源名
     * @return Agent上资源的时间戳
     */
    public Date getResourceTimestamp(String hostId, String resourceName)
    {
        return (Date) invoke(hostId, "getResourceTimestamp", new Object[]{resourceName});
    }
    
    /**
     * 上传一个资源到agent
     * @param resourceName 升级包的资源名
     * @param resourceBytes 升级包的资源内容
     * @param timestamp 升级包的时间戳
     */
    public void uploadResource(String hostId, String resourceName, byte[] resourceBytes, Date timestamp)
    {
        // Unlike invoke, a host with no entity is rejected even if a local handle exists, so local
        // agents cannot receive uploads here.
        AgentEntity agentEntity = agentManager.getAgentEntity(hostId);
        if (agentEntity == null)
        {
            throw new IllegalArgumentException("Agent不存在:" + hostId);
        }
        
        if (agentEntity.hasNonDefaultGateway())
        {// 如果是远程agent,且有自定义gateway.则通过gateway调用
            Gateway gateway = agentManager.getGatewayHandle(agentEntity.getGatewayHostId());
            List deployAgents = new ArrayList();
            // The gateway variant takes a list of target hosts; here it holds only this host.
            deployAgents.add(hostId);
            gateway.uploadResource(resourceName, resourceBytes, timestamp,0, deployAgents);
        }
        else
        {
            // Without a custom gateway the handle must be a RemoteAgent, or the cast throws
            // ClassCastException.
            RemoteAgent agent = (RemoteAgent)agentManager.getAgentHandle(hostId);
            agent.uploadResource(resourceName, resourceBytes, timestamp);
        }
    }
    
    public boolean isRemoteAgent(String hostId)
    {
        // A host with no entity returns false, which includes local agents that are known only by
        // their handle.
        AgentEntity entity = agentManager.getAgentEntity(hostId);
        if (entity != null)
        {
             if (entity.hasNonDefaultGateway())
             {
                 return true;
             }
             else
             {
                Agent agent = agentManager.getAgentHandle(hostId);
                if (agent != null && (agent instanceof RemoteAgent))
                {
                    return true;
                }
                else
                {
                    return false;
                }
             }
        }
        else
        {
            return false;
        }
    }
}
