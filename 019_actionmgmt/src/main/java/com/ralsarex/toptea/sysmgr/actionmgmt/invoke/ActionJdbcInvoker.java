/*
 * Runs a database action by handing the script and connection settings to a command object chosen
 * by the action's bean id, then publishes the returned text as the action result. executeAction
 * resolves each setting through the overridden getParameter, which prefers a non-empty value from
 * the order and falls back to the action definition. It requires url, user name and password and
 * packs them with the script into an ActionDetail. It then looks up the CommandFactory stored in
 * the global Context under "commandFactory" and lets the created command run the detail. Missing
 * connection settings raise RemoteActionException, and nothing is published.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;
import com.ralsarex.toptea.sysmgr.actionmgmt.channel.command.CommandFactory;
import com.ralsarex.toptea.sysmgr.actionmgmt.channel.command.IAtomCommand;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionJdbcInvoker extends RemoteScriptInvoker {
    private Log logger = LogFactory.getLog(ActionJdbcInvoker.class);

    private TopicEventCenter topicEventCenter;

    public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
        this.topicEventCenter = topicEventCenter;
    }

    public void executeAction(ActionOrder order, Information actionInfo)
            throws RemoteActionException {
        String resourceId = this.getParameter(order, actionInfo, "resourceId");
        String script = this.getParameter(order, actionInfo, "script");
        String id = order.getSerialNo();
        String name = this.getParameter(order, actionInfo, "actionName");
        String beanId = this.getParameter(order, actionInfo, "beanId");
        String url = this.getParameter(order, actionInfo, "url");
        String userName = this.getParameter(order, actionInfo, "userName");
        String passWord = this.getParameter(order, actionInfo, "passWord");
        String timeout = this.getParameter(order, actionInfo, "timeout");
        int itimeout = 600; // 600秒
        try {
            // A null or non-numeric timeout fails here and leaves the 600-second default.
            itimeout = Integer.valueOf(timeout);
        } catch (NumberFormatException nfe) {
            logger.debug("执行jdbc动作时，传入的参数timeout不是数字:" + timeout + ",采用默认超时时长"
                    + itimeout + "秒.");
        }
        itimeout *= 1000;
        if (logger.isDebugEnabled()) {
            logger.debug("在服务端执行jdbc动作,脚本: " + script);
        }
        // 判断参数都不能为空
        if ((url != null) && (userName != null) && (passWord != null)) {

            ActionDetail ad = new ActionDetail();
            ad.setScript(script);
            ad.setName(name);
            ad.setId(id);
            // The bean id doubles as the action type that commandFactory.create uses below to pick
            // the command implementation.
            ad.setActionType(beanId);
            ad.setTopicId("actionDefault");
            ad.setParameter("url", url);
            ad.setParameter("userName", userName);
            ad.setParameter("passWord", passWord);
            // The factory is read from the application-wide Context, so it must have been
            // registered under "commandFactory" before any JDBC action runs.
            CommandFactory commandFactory = (CommandFactory) Context
                    .getContext().getAttribute("commandFactory");
            IAtomCommand command = commandFactory.create(ad.getActionType());

            // The command's return value is published unchanged as "_data"; exceptions thrown by
            // the command are not caught here and skip the event.
            String data = command.executeAction(ad);

            // 返回执行结果
            Map info = new HashMap();
            info.put("_type", 5);
            info.put("serialNo", id);
            info.put("_data", data);
            info.put("resourceId", resourceId);
            MapEvent event = new MapEvent(this, info);
            topicEventCenter.publishEvent("actionTopic", event);

        } else {
            logger.error("执行jdbc动作失败，jdbc连接数据库的参数为空");
            throw new RemoteActionException("执行jdbc动作失败，jdbc连接数据库的参数为空");
        }
    }

    // 优先取动作单中的非空参数值，否则取动作定义中的参数值
    @Override
    protected String getParameter(ActionOrder order, Information actionInfo,
            String name) {
        // An empty string in the order counts as unset, e.g. an order timeout of "" with a
        // definition timeout of "60" returns "60"; a name absent from both gives null.
        String v = order.getParameter(name);
        if ((v != null) && (v.length() != 0)) {
            return v;
        } else {
            Parameter p = actionInfo.getParameter(name);
            if (p != null) {
                return p.getValue();
            } else {
                return null;
            }
        }
    }
}
