/*
 * A timer task that marks gateways and agents as stopped when they have not registered for over a
 * minute, and publishes status events for them. Each run scans the manager's gateway entities and
 * then its agent entities, skipping unmanaged ones, and sends stale ones through checkStatus with
 * code 4. checkStatus also serves notifyStatusChanged: it turns an event code into a bit change on
 * the entity's status, or into a managed/unmanaged notice. Every change is published through
 * fireEvent on the "__monitor_event" topic as a map of hostId, type and status.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.GatewayEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.RemoteObjectEntity;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.gateway.event.MonitorEventObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 该类用于定时检查agent的状态,从而更新<br>
 * 该类将定时检查gateway,agent的状态
 *
 */
public class AgentStatusMonitor extends TimerTask
{
    //日志
    private Log logger = LogFactory.getLog(getClass());
    
    //超过该时间未报到则认为已停止
    private static final long INTERVAL_REGISTERED = 60 * 1000;
    
    private AgentManager agentManager;
    
    private TopicEventCenter topicEventCenter;
    
    public void setAgentManager(AgentManager agentManager)
    {
        this.agentManager = agentManager;
    }
    
    /**
     * @param topicEventCenter the topicEventCenter to set
     */
    public void setTopicEventCenter(TopicEventCenter topicEventCenter)
    {
        this.topicEventCenter = topicEventCenter;
    }

    /**
     * 主方法,定时触发检查gateway和agent,变更状态并发出事件
     */
    public void run()
    {
        long checkTime = -1;
        /****
         * 先检查网关状态,再检查agent状态
         */
        
        Map gatewayMap = agentManager.getGatewayEntities();
        
        if(logger.isDebugEnabled())
        {
            logger.debug("检查Gateway,数量"+gatewayMap.size());
        }
        
        Iterator iter = gatewayMap.values().iterator();
        GatewayEntity gatewayEntity;
        while (iter.hasNext())
        {
            gatewayEntity = (GatewayEntity) iter.next();
            if (gatewayEntity.getHostId().equals("0.0.0.0"))
            {
                continue;
            }
            if (!gatewayEntity.isManaged())
            {//跳过非托管的gateway
                continue;
            }
            checkTime = gatewayEntity.getLastRegisterTime();
            if(logger.isDebugEnabled())
            {
                logger.debug("hostId="+gatewayEntity.getHostId()+",time="+(System.currentTimeMillis() - checkTime)+",interval="+INTERVAL_REGISTERED);
            }
            // Example: last registration 61 s ago gives 61000 > 60000, so code 4 clears the
            // running bit. The event is republished on every run while the host stays stale.
            if (System.currentTimeMillis() - checkTime > INTERVAL_REGISTERED)
            {
                checkStatus(gatewayEntity, 4);
            }
        }

        Map agentMap = agentManager.getAgentEntities();
        
        if(logger.isDebugEnabled())
        {
            logger.debug("检查Agent,数量"+agentMap.size());
        }
        Iterator iter1 = agentMap.values().iterator();
        AgentEntity agentEntity;
        while (iter1.hasNext())
        {
            agentEntity = (AgentEntity) iter1.next();
            // Unlike the gateway loop, agents have no special host id that is skipped.
            if (!agentEntity.isManaged())
            {//跳过非托管的agent
                continue;
            }
            checkTime = agentEntity.getLastRegisterTime();
            if (System.currentTimeMillis() - checkTime > INTERVAL_REGISTERED)
            {
                checkStatus(agentEntity, 4);
            }
         }
        logger.debug("AgentStatusMonitor检查完毕");
    }
    
    /**
     * 根据事件更新Remote对象(Gateway或者Agent)的状态并发出通知
     */
    private void checkStatus(RemoteObjectEntity remote, int event)
    {
        // Unknown codes fall through the switch with this value, so, for example, code 7 on a
        // known managed host resets its status to exactly S_MANAGED.
        int finalStatus = RemoteObjectEntity.S_MANAGED;

        // 通知
        String eventType = "agent";
        // instanceof is false for null, so a missing host always reports type "agent", even when
        // notifyStatusChanged was called for a gateway.
        if (remote instanceof GatewayEntity)
        {
            eventType = "gateway";
        }
            

        // 状态的改变
        if (remote != null)
        {
            // Codes 9 and 8 only publish a notice; the stored status and managed flag are left
            // unchanged.
            if (event == 9)
            { // 取消托管的通知
                fireEvent(remote.getHostId(), eventType,
                    RemoteObjectEntity.S_UNMANAGED);
            }
            else if(event == 8)
            { // 托管的通知
                fireEvent(remote.getHostId(), eventType,
                    RemoteObjectEntity.S_MANAGED);
            }
            else
            {
                // Unmanaged entities are left alone and produce no event for codes other than 8
                // and 9.
                if(!remote.isManaged())
                {//跳过非托管的
                    return;
                }
                // 如果被托管,才需要改变状态
                int currentStatus = remote.getStatus();
                // The managed bit is forced on before any change, so every code except 6 keeps it
                // set.
                currentStatus |= RemoteObjectEntity.S_MANAGED;
                switch (event)
                {
                    case 1:
                        // Codes 1 to 3 only set bits. Example: low bits 000 become 111, 110 and
                        // 101 for codes 1, 2 and 3.
                        finalStatus = currentStatus | 7;
                        break;
                    case 2:
                        finalStatus = currentStatus | 6;
                        break;
                    case 3:
                        finalStatus = currentStatus | 5;
                        break;
                    case 4:
                        //清除running标志
                        finalStatus = currentStatus & ~2;
                        break;
                    case 5:
                        //清除最低位标志
                        finalStatus = currentStatus | 1;
                        // Setting bit 0 and then subtracting 1 always clears it. Example: 6
                        // becomes 7 and then 6; 7 becomes 7 and then 6.
                        finalStatus = finalStatus - 1;
                        break;
                    case 6:
                        //只保留托管标志
                        finalStatus = currentStatus & RemoteObjectEntity.S_MANAGED;
                        break;
                    default:
                        break;
                }
                remote.setStatus(finalStatus);
                fireEvent(remote.getHostId(), eventType, remote.getStatus());
            }
        }
        else
        {// 找不到,未被托管,发出通知
            // For a missing host only code 7 publishes, with an empty host id and status -1; other
            // codes do nothing.
            if (event == 7)
            {
                fireEvent("", eventType, -1);
            }
        }
    }
    
    /**
     * 发送状态变更事件,事件类型为9
     */
    private void fireEvent(String hostId, String type, int status)
    {
        
        if (logger.isDebugEnabled())
        {
            logger.debug("send event,hostId=" + hostId + ",type=" + type
                + ",status=" + status);
        }
        
        Map map = new HashMap();
        map.put("hostId", hostId);
        map.put("type", type);
        // The status travels as a decimal string under the key "event".
        map.put("event", String.valueOf(status));

        MonitorEventObject eo = new MonitorEventObject(
            this, 9, map);

        topicEventCenter.publishEvent("__monitor_event", eo);
    }
    
    /**
     * 通过此方法,agent接收本地的事件并改变agent的状态
     * @param hostId
     * @param event 事件
     * @param type agent或gateway
     */
    public void notifyStatusChanged(String hostId, int event, String type)
    {
        // event is an event code handed to checkStatus, not a final status. A host missing
        // from the manager reaches checkStatus as null. Any type other than agent or gateway is
        // rejected.
        if ("agent".equals(type))
        {
            checkStatus(agentManager.getAgentEntity(hostId), event);
        }
        else if("gateway".equals(type))
        {
            checkStatus(agentManager.getGatewayEntity(hostId), event);
        }
        else
        {
            throw new IllegalArgumentException("错误的类型:"+type); 
        }
    }
    
}
