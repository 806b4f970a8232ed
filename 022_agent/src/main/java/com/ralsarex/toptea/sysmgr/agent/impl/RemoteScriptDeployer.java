/*
 * Groups a service order's items by host id, then, for each host that passes the managed check and
 * the failure back-off, deploys the listed resources and sends a ServiceDetail built from the
 * service information. The detail goes either to the host's gateway or to the host's own agent
 * handle. A communication failure (HessianRuntimeException) stores the host's failure time in a
 * static map shared by every instance, and checkLastTime uses it to skip that host for ten
 * minutes. undeploy applies the same host filter and routing, but removes by order id and contacts
 * each distinct host once. The agent manager must be set before deploy or undeploy runs, and the
 * resource manager is needed whenever a resources parameter is present.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.caucho.hessian.client.HessianRuntimeException;
import com.ralsarex.toptea.sysmgr.agent.AgentConstants;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Deployer;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Description:将工作提交到远程主机Agent上执行实现类</p>
 * 
 * <p>
 * @preserve all
 */
public class RemoteScriptDeployer implements Deployer, AgentConstants {

    static Log logger = LogFactory.getLog(RemoteScriptDeployer.class);
    private AgentManager agentManager;
    private RemoteResourceManager remoteResourceManager;
    /**
     * 600000 ms is ten minutes; a host whose last communication failure is more recent than this
     * is skipped by checkLastTime.
     */
    private static final long DEPLOY_RETRY_INTERVAL = 600000; // 10分钟
    /** 主机标识――>失败时间(timestamp) */
    protected static Map lastFailedTime = new HashMap(128);

    /**
     * 设置远程资源管理器
     * @param remoteResourceManager
     */
    public void setRemoteResourceManager(
                    RemoteResourceManager remoteResourceManager) {
        this.remoteResourceManager = remoteResourceManager;
    }

    /**
     * 获取代理管理器
     * @return
     */
    public AgentManager getAgentManager() {
        return this.agentManager;
    }

    /**
     * 设置代理管理器
     * @param agentManager
     */
    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    /**
     * 布置服务（服务单－服务信息）
     * @param order 服务订单
     * @param serviceInfo 服务的描述信息。它包含服务的名称、动态参数的名称、默认值、注释等
     * @param deployHostId
     * @return 如果有需要布置的主机，返回true，否则返回false
     */
    public boolean deploy(ServiceOrder order, Information serviceInfo,
                    String deployHostId) {
        /**
         * 首先，将这个单据中的数据，按照主机hostId分类
         */
        Map groups = new HashMap();

        // When deployHostId is non-null, items for other hosts are dropped; when it is null, every
        // item is kept. Items with no hostId collect under a null key, which HashMap allows.
        // Example: items for hosts A, B and A give the groups A -> [item1, item3] and B ->
        // [item2].
        for (Iterator itemIterator = order.getItems().iterator(); itemIterator
                        .hasNext();) {
            ServiceOrder.Item item = (ServiceOrder.Item) itemIterator.next();
            String hostId = item.get("hostId");
            //过滤掉不需要布置的主机
            if (deployHostId != null && !deployHostId.equals(hostId)) {
                continue;
            }
            List items = (List) groups.get(hostId);
            if (items == null) {
                items = new ArrayList();
                groups.put(hostId, items);

            }
            items.add(item);
        }

        /**
         * 其次，获取主机id对应的远程Agent，向该Agent提交服务
         */
        for (Iterator groupIterator = groups.entrySet().iterator(); groupIterator
                        .hasNext();) {
            Map.Entry group = (Map.Entry) groupIterator.next();
            String hostId = (String) group.getKey();
            AgentEntity raEntity = agentManager.getAgentEntity(hostId);//获取远程Agent实体
            // A host with no agent entity also passes this test. It goes through resource
            // deployment and detail building, and only then is skipped with a warning at the null
            // check below.
            if ((raEntity == null || (raEntity != null && raEntity.isManaged()))
                            && checkLastTime(hostId)) {
                try {
                    /** 布置脚本所依赖的资源 */
                    deployResources(hostId, serviceInfo);
                    // The script comes from the service information's script parameter, and the
                    // same script is used for every host in this deployment.
                    String script = getScript(order, (List) group.getValue(),
                                    serviceInfo);
                    ServiceDetail sd = new ServiceDetail();
                    sd.setName(serviceInfo.getName());
                    sd.setScheduleExpr(order.getScheduleExpr());
                    sd.setTimestamp(order.getTimestamp());
                    sd.setId(order.getId());
                    sd.setScript(script);
                    sd.setTopicId(getTopic(order, serviceInfo));
                    Parameter p;
                    // Each optional setting is applied only when its parameter exists. A boolean
                    // is true only for a case-insensitive "true", so a value such as "yes" gives
                    // false.
                    p = serviceInfo.getParameter("repeatable");
                    if (p != null) {
                        sd.setRepeatable("true".equalsIgnoreCase(p.getValue()));
                    }
                    p = serviceInfo.getParameter("delay");
                    if (p != null) {
                        // delay must be an integer string. A non-numeric value throws
                        // NumberFormatException, which the catch below logs as a failed deployment
                        // without recording a failure time.
                        sd.setDelay(Integer.parseInt(p.getValue()));
                    }
                    p = serviceInfo.getParameter("daemon");
                    if (p != null) {
                        sd.setDaemon("true".equalsIgnoreCase(p.getValue()));
                    }
                    p = serviceInfo.getParameter("persistence");
                    if (p != null) {
                        sd.setPersistence("true".equalsIgnoreCase(p
                                        .getValue()));
                    } else {
                        // Persistence defaults to true when no persistence parameter is defined.
                        sd.setPersistence(true);
                    }
                    // 指定资源
                    p = serviceInfo.getParameter("resources");
                    if (p != null) {
                        sd.setResources(p.getValue());
                    }

                    logger.debug("" + "向主机" + hostId + "发布：" + sd.toString());
                    if (raEntity == null) {
                        logger.warn("" + "Agent(" + hostId + ")没有安装.");
                        // This continue skips the host inside the try, so no failure time is
                        // stored and the host stays eligible for the next call.
                        continue;
                    }
                    // A host behind a non-default gateway is reached through that gateway's
                    // handle, which is also given the target host id; otherwise the host's own
                    // agent handle is called.
                    if (raEntity.hasNonDefaultGateway()) {
                        Gateway gateway = agentManager
                                        .getGatewayHandle(raEntity
                                                        .getGatewayHostId());
                        gateway.deployService(hostId, sd);
                    } else {
                        RemoteAgent ra = (RemoteAgent) agentManager
                                        .getAgentHandle(hostId);
                        ra.deployService(sd);
                    }
                } catch (Throwable ex) {
                    /**
                     * 如果是通信错误，记录发布时间，下次发布时，看是否到了重新发布的时间
                     */
                    if (ex instanceof HessianRuntimeException) {
                        // Only HessianRuntimeException marks the host for back-off. Every other
                        // Throwable is logged with its stack trace but leaves the host eligible.
                        lastFailedTime.put(hostId, new Long(System
                                        .currentTimeMillis()));
                    }
                    logger.error("" + "发布服务失败:hostId=" + hostId + ", "
                                    + ex.getClass().getName() + ":"
                                    + ex.getMessage(), ex);
                }
            }
        }
        // Returns true when any item survived the host filter, even if every host was then skipped
        // or failed.
        if (groups.size() != 0) {
            return true;
        } else {
            return false;

        }

    }

    /**
     * 获取服务的topic。<br>
     * 请注意：如果向多台主机布置同一服务，则都使用同一topic，而不是每台主机有一个特定的topic<br>
     * 如果没有定义topic，则使用默认"ntopic"
     * @param order
     * @param serviceInfo
     * @return
     */
    protected String getTopic(ServiceOrder order, Information serviceInfo) {
        // The order argument is not read here; only the service information decides the topic.
        Parameter p = serviceInfo.getParameter("topic");
        if (p == null || p.getValue() == null) {
            return "ntopic";
        }
        return p.getValue();
    }

    /**
     * 获取服务的特定参数的值
     * @param item 参数单据,这类服务每向一台主机发布，都对应一个参数单据项
     * @param serviceInfo 服务信息,它有对参数默认值的定义
     * @param name 参数名
     * @return
     */
    protected String getParameter(ServiceOrder.Item item,
                    Information serviceInfo, String name) {
        // The item's value wins unless it is null or empty, in which case the service default is
        // used, and null is returned when neither defines the value. Example: an item with
        // delay="" and a default of "5" gives "5".
        String v = item.get(name);
        if (v == null || v.length() == 0) {
            Parameter p = serviceInfo.getParameter(name);
            if (p != null) {
                v = p.getValue();
            } else {
                v = null;
            }
        }
        return v;
    }

    /**
     * 发布执行脚本所依赖的资源
     * @param agentId
     * @param serviceInfo
     */
    protected void deployResources(String agentId, Information serviceInfo) {

        // 分析、布置脚本依赖的资源
        // 参数的名称必须是resources
        Parameter resources = serviceInfo.getParameter("resources");
        // A missing, null or blank resources value does nothing. The value is split on commas and
        // each name is trimmed, so "a, b" deploys "a" and "b", and "a,,b" also passes an empty
        // name.
        if (resources != null && resources.getValue() != null
                        && resources.getValue().trim().length() != 0) {
            logger.debug("" + "发布依赖的资源" + resources.getValue());
            String[] res = resources.getValue().split("[,]");
            for (int i = 0; i < res.length; i++) {
                remoteResourceManager.deployAgentResource(agentId, res[i]
                                .trim());
            }

        }

    }

    /**
     * 获取脚本内容
     * @param order
     * @param items
     * @param serviceInfo
     * @return
     */
    protected String getScript(ServiceOrder order, List items,
                    Information serviceInfo) {
        // 脚本
        return serviceInfo.getParameter("script").getValue();
    }

    /**
     * 卸载服务。
     * @param order 包含执行参数的服务单据
     */
    public void undeploy(ServiceOrder order) {
        /**
         * 首先，将这个单据中的数据，按照主机hostId分类
         */
        Set hosts = new HashSet();
        // Unlike deploy, no grouping map is built. The filter runs per item, and the set lets each
        // host through once, so later items for the same host are skipped.
        for (Iterator itemIterator = order.getItems().iterator(); itemIterator
                        .hasNext();) {
            ServiceOrder.Item item = (ServiceOrder.Item) itemIterator.next();
            String hostId = item.get("hostId");

            AgentEntity raEntity = agentManager.getAgentEntity(hostId);
            if ((raEntity == null || (raEntity != null && raEntity.isManaged()))
                            && checkLastTime(hostId)) {

                if (!hosts.add(hostId)) {
                    continue;
                }
                /**
                 * 其次，获取主机id对应的远程Agent，在每一台主机上卸载该服务
                 */

                try {
                    if (raEntity == null) {
                        logger
                                        .warn("" + "Agent(" + hostId
                                                        + ")没有安装.");
                        continue;
                    }
                    if (raEntity.hasNonDefaultGateway()) {

                        Gateway gateway = agentManager
                                        .getGatewayHandle(raEntity
                                                        .getGatewayHostId());
                        // The order id is the value deploy stores as the detail id, and that value
                        // is what identifies the service to remove.
                        gateway.undeployService(hostId, order.getId());
                    } else {
                        RemoteAgent ra = (RemoteAgent) agentManager
                                        .getAgentHandle(hostId);
                        ra.undeployService(order.getId());
                    }
                } catch (Throwable ex) {
                    /**
                     * 如果是通信错误，记录发布时间，下次发布时，看是否到了重新发布的时间
                     */
                    if (ex instanceof HessianRuntimeException) {
                        // As in deploy, only a communication failure starts the host's back-off.
                        // The error is logged here without its stack trace.
                        lastFailedTime.put(hostId, new Long(System
                                        .currentTimeMillis()));
                    }
                    // 如果不成功就记录消息,不管它
                    logger.error("" + "卸载服务失败:hostId=" + hostId + ", "
                                    + ex.getClass().getName() + ":"
                                    + ex.getMessage());
                }
            }
        }
    }

    /**
     * 布置服务（服务单－所有的服务信息）
     * @param order 服务订单
     * @param serviceInfo 服务的描述信息。它包含服务的名称、动态参数的名称、默认值、注释等
     */
    public void deploy(ServiceOrder order, Information serviceInfo) {
        // A null host filter means every item's host is considered.
        deploy(order, serviceInfo, null);

    }

    /**
     * 检查上次服务发布失败时间，如果不在重发时间间隔内，则不发布服务，返回false
     * @param hostId
     * @return
     */
    private boolean checkLastTime(String hostId) {
        // Example: with a failure at 1,000,000 ms, a call at 1,300,000 gives t = 300,000, which is
        // below 600,000, so false; a call at 1,700,000 gives 700,000, so true. Nothing in this
        // class removes an entry, so the interval alone lets the host through again.
        boolean able = true;
        if (lastFailedTime.containsKey(hostId)) {
            long lastTime = ((Long) lastFailedTime.get(hostId)).longValue();
            long t = System.currentTimeMillis() - lastTime;
            if (t < DEPLOY_RETRY_INTERVAL) {
                able = false;
                if (logger.isWarnEnabled()) {
                    logger.warn("" + "主机" + hostId + ",距离上次发布失败时间"
                                    + t + "毫秒，中止发布");
                }
            }
        }
        return able;

    }

    /**
     * 形成发布信息，供其它方法调用
     * @param order
     * @param items
     * @param serviceInfo
     * @return
     */
    public ServiceDetail formServiceDetail(ServiceOrder order, List items,
                    Information serviceInfo) {
        // Builds the same detail as deploy, including the defaults and parsing rules, but deploys
        // no resources and filters no hosts. A bad delay value propagates to the caller here, and
        // the items list is only handed to getScript.
        String script = getScript(order, items, serviceInfo);

        ServiceDetail sd = new ServiceDetail();
        sd.setName(serviceInfo.getName());
        sd.setScheduleExpr(order.getScheduleExpr());
        sd.setTimestamp(order.getTimestamp());
        sd.setId(order.getId());
        sd.setScript(script);
        sd.setTopicId(getTopic(order, serviceInfo));
        Parameter p;
        p = serviceInfo.getParameter("repeatable");
        if (p != null) {
            sd.setRepeatable("true".equalsIgnoreCase(p.getValue()));
        }
        p = serviceInfo.getParameter("delay");
        if (p != null) {
            sd.setDelay(Integer.parseInt(p.getValue()));
        }
        p = serviceInfo.getParameter("daemon");
        if (p != null) {
            sd.setDaemon("true".equalsIgnoreCase(p.getValue()));
        }
        p = serviceInfo.getParameter("persistence");
        if (p != null) {
            sd.setPersistence("true".equalsIgnoreCase(p.getValue()));
        } else {
            sd.setPersistence(true);
        }
        // 指定资源
        p = serviceInfo.getParameter("resources");
        if (p != null) {
            sd.setResources(p.getValue());
        }
        return sd;
    }

    /**
     * @return Returns the remoteResourceManager.
     */
    public RemoteResourceManager getRemoteResourceManager() {
        return remoteResourceManager;
    }
}
