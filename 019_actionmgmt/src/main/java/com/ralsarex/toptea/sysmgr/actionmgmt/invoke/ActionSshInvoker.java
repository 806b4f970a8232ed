/*
 * Runs a script over an SSH session on a remote host and publishes the text read back as the
 * action result. executeAction resolves the parameters and converts the timeout from seconds to
 * milliseconds. It then logs in with SimpleSshClient, sends the script and waits up to that
 * timeout for the reply. The session is disconnected whether or not the send succeeds. A
 * successful run publishes a map event with the serial number, resourceId and reply on
 * "actionTopic", while a missing host, user or password raises RemoteActionException.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

import com.ralsarex.toptea.sysmgr.actionmgmt.ClientException;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.actionmgmt.util.SimpleSshClient;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionSshInvoker extends RemoteScriptInvoker {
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
        this.getParameter(order, actionInfo, "actionName");
        this.getParameter(order, actionInfo, "beanId");
        String remoteIp = this.getParameter(order, actionInfo, "hostIp");
        String userName = this.getParameter(order, actionInfo, "userName");
        String passWord = this.getParameter(order, actionInfo, "passWord");
        String timeout = this.getParameter(order, actionInfo, "timeout");
        int itimeout = 600; // 600秒
        try {
            // A null or non-numeric timeout fails here and keeps the 600-second default.
            itimeout = Integer.valueOf(timeout);
        } catch (NumberFormatException nfe) {
            logger.debug("执行Ssh动作时，传入的参数timeout不是数字:" + timeout + ",采用默认超时时长"
                    + itimeout + "秒.");
        }
        // For example, "45" becomes 45000 milliseconds, the wait limit passed to waitForString.
        itimeout *= 1000;
        // 判断参数都不能为空
        if ((remoteIp != null) && (userName != null) && (passWord != null)) {
            if (logger.isDebugEnabled()) {
                logger.debug("在服务端执行Ssh动作:remoteIp=" + remoteIp + ",userName="
                        + userName + ",passWord=" + "******" + ",脚本=" + script);
            }
            SimpleSshClient client = new SimpleSshClient();
            String data = null;
            try {
                // Login failures are logged and turned into ClientException carrying only the
                // cause's message; the finally block below covers only the send and wait, not this
                // step.
                client.login(remoteIp, userName, passWord);
            } catch (Exception ex) {
                logger.error("Ssh登陆失败", ex);
                throw new ClientException("Ssh登陆失败,"+ex.getMessage());
            }
            try {
                client.sendString(script);
                data = client.waitForString(itimeout);

            } catch (ClientException e) {
                // Passed through so a ClientException raised during send or wait is not wrapped
                // again.
                throw e;
            } catch (Exception e) {
                logger.error("执行Ssh动作失败,异常信息:" , e);
                throw new ClientException("执行Ssh动作失败,异常信息:"+e.getMessage());
            } finally {
                // Runs after both success and failure of the send, so the session is released
                // before any exception leaves the method.
                client.disconnect();
            }
            // 返回执行结果
            Map info = new HashMap();
            info.put("_type", 5);
            info.put("serialNo", id);
            // The reply text goes out as "_data", next to the serial number and resourceId that
            // tie it to the order.
            info.put("_data", data);
            info.put("resourceId", resourceId);
            MapEvent event = new MapEvent(this, info);
            topicEventCenter.publishEvent("actionTopic", event);

        } else {
            logger.error("执行Ssh动作失败，Ssh连接远端服务器的参数为空");
            throw new RemoteActionException("执行Ssh动作失败，Ssh连接远端服务器的参数为空");
        }
    }
    
}
