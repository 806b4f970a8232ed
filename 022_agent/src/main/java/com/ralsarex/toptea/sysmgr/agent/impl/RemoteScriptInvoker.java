/*
 * Runs one script action on a single remote host. executeAction resolves the host id, script,
 * action id and name, taking each from the order first and the action information second. It
 * throws AgentNotInstalledException when no agent entity exists, deploys any listed resources,
 * then builds an ActionDetail and sends it through the bound remote gateway or directly to the
 * agent handle. When the order carries a listener, that listener is registered with the topic
 * event center under the detail's topic id before the action is sent.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentConstants;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.AgentNotInstalledException;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Invoker;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Description:提供将脚本执行提交到远程Agent上执行的实现类</p>
 * 
 * <p>
 * @preserve all
 */
public class RemoteScriptInvoker implements Invoker, AgentConstants {

    private Log logger = LogFactory.getLog(RemoteScriptInvoker.class);
    /** 动作的名称 */
    public static final String ACTION_TEMPLATE_NAME = "actionName";
    /** 动作的资源标识 */
    public static final String ACTION_RESOURCE_ID = "resourceId";
    private AgentManager agentManager;
    private RemoteResourceManager remoteResourceManager;
    private TopicEventCenter topicEventCenter;

    /**
     * 设置主机管理器
     * @param agentManager
     */
    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    /**
     * 设置远程资源管理器
     * @param remoteResourceManager
     */
    public void setRemoteResourceManager(
                    RemoteResourceManager remoteResourceManager) {
        this.remoteResourceManager = remoteResourceManager;
    }

    /**
     * 设置topic事件中心
     * @param topicEventCenter
     */
    public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
        this.topicEventCenter = topicEventCenter;
    }

    /**
     * 获取脚本的参数值。参数优先从动作单据中获取，没有则到动作描述对象中查找。
     * @param order 动作单据，可能包含变化的数据
     * @param actionInfo
     * @param name
     * @return
     */
    protected String getParameter(ActionOrder order, Information actionInfo,
                    String name) {
        if (logger.isDebugEnabled()) {
            if (order == null) {
                logger.debug("order = null");
            } else {
                logger.debug("" + "order.getParameter(" + name + ") = "
                                + order.getParameter(name));
            }
            if (actionInfo == null) {
                logger.debug("actionInfo = null");
            } else {
                logger.debug("" + "actionInfo.getParameter(" + name + ") = "
                                + actionInfo.getParameter(name));
            }
        }
        // An empty order value counts as absent and falls through to actionInfo, but an empty
        // value stored in actionInfo is returned as it is. Either argument may be null.
        String v = null;
        if (order != null) {
            v = order.getParameter(name);
            if (v != null && v.length() != 0) {
                return v;
            }
        }
        if (actionInfo != null) {
            Parameter p = actionInfo.getParameter(name);
            if (p != null) {
                return p.getValue();
            }
        }
        return null;
    }

    /**
     * 发布执行脚本所依赖的资源。参数中可能包含依赖的资源，形式如下：<br>
     * resources=left,top,right,bottom,selector<br>
     * @param agentId 代理标识
     * @param order
     * @param actionInfo
     */
    protected void deployResources(String agentId, ActionOrder order,
                    Information actionInfo) {
        // 分析、布置脚本依赖的资源
        String resources = getParameter(order, actionInfo, "resources");
        // Names are split on commas and trimmed, so "left, top" deploys "left" and "top".
        if (resources != null && resources.length() != 0) {
            String[] res = resources.split("[,]");
            for (int i = 0; i < res.length; i++) {
                remoteResourceManager.deployAgentResource(agentId, res[i]
                                .trim());
            }
        }
    }

    /**
     * 获取脚本执行内容，即参数script的值
     * @param order
     * @param actionInfo
     * @return
     */
    protected String getScript(ActionOrder order, Information actionInfo) {
        return getParameter(order, actionInfo, "script");
    }

    /**
     * 发布执行脚本动作
     */
    public void executeAction(ActionOrder order, Information actionInfo) {
        // When no hostId is found in either source, the resourceId parameter names the target
        // host. tempHostId keeps the original value for the debug log.
        String hostId = getParameter(order, actionInfo, "hostId");
        String tempHostId = hostId;
        if (hostId == null) {
            hostId = getParameter(order, actionInfo, ACTION_RESOURCE_ID);
        }
        String script = getScript(order, actionInfo);
        /** 动作标识 */
        String id = "";
        /** 动作名称 */
        String name = "";

        // 如果有描述对象，则采用描述对象的信息
        if (actionInfo != null) {
            // 优先使用序列号作为动作标识
            String serialNo = order.getSerialNo();
            // A non-empty serial number is preferred as the action id over the information's id.
            // Here and below, order is used directly, so it must not be null even though
            // getParameter accepts null.
            if (serialNo != null && serialNo.length() > 0) {
                id = serialNo;
            } else {
                id = actionInfo.getId();
            }
            name = actionInfo.getName();
        } else {
            // Without action information, the id is the serial number as it stands (possibly
            // null), and the name comes from the order's actionName parameter.
            id = order.getSerialNo();
            // 否则，采用模板中的默认值
            name = getParameter(order, actionInfo, ACTION_TEMPLATE_NAME);
        }
        AgentEntity raEntity = agentManager.getAgentEntity(hostId);
        // Thrown before any resource is deployed or any remote call is made.
        if (raEntity == null) {
            throw new AgentNotInstalledException("" + "主机(" + hostId
                            + ")没有安装Agent");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("" + "执行动作的 hostId=" + tempHostId + "(or resourceid="
                            + hostId + ")," + "动作信息:id=" + id + ",name=" + name
                            + ",script=" + script + ",执行动作的Agent是否归属于Gateway="
                            + raEntity.isBindingToRemoteGateway());
        }
        /** 布置脚本所依赖的资源 */
        deployResources(hostId, order, actionInfo);

        /** 向远程Agent发布脚本 */
        ActionDetail ad = new ActionDetail();

        ad.setScript(script);
        ad.setName(name);
        ad.setId(id);

        // 事件监听器
        if (order.getListener() != null) {

            // With a listener, a missing topic id is replaced by a fresh StringUtil.uuid(). The
            // listener is registered before the action is sent, so it is in place for any event on
            // that topic.
            String tid = (order.getTopicId() != null) ? order.getTopicId()
                            : StringUtil.uuid();
            topicEventCenter.addListener(tid, order.getListener());
            ad.setTopicId(tid);

        } else {
            // Without a listener, the order's topic is used, falling back to "ntopic".
            String tid = (order.getTopicId() != null) ? order.getTopicId()
                            : "ntopic";

            ad.setTopicId(tid);
        }
        //若与远程网关连接，则将动作单元交给这个网关执行
        if (raEntity.isBindingToRemoteGateway()) {
            Gateway gateway = agentManager
                            .getGatewayHandle(raEntity.getGatewayHostId());
            gateway.executeAction(hostId, ad);

        } else {
            RemoteAgent ra = (RemoteAgent) agentManager.getAgentHandle(hostId);
            ra.executeAction(ad);

        }
    }
}
