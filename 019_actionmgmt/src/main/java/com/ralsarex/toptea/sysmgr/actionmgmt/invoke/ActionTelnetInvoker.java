/*
 * Runs a script over Telnet on a remote host and publishes the captured output as the action
 * result. executeAction resolves the parameters, then connects to port 23 from the local service
 * address supplied by the injected RemoteAgentInstaller. It logs in, clears the spool buffer,
 * sends the script and waits up to the configured timeout for the prompt. Both setters must be
 * called first: the installer is needed before connecting, and the TopicEventCenter after the run.
 * The connection is closed in every outcome, and a missing host, user or password raises
 * RemoteActionException.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

import com.ralsarex.toptea.sysmgr.actionmgmt.ClientException;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteAgentInstaller;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.net.SimpleTelnetClient;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionTelnetInvoker extends RemoteScriptInvoker {

    private Log logger = LogFactory.getLog(ActionTelnetInvoker.class);

    private RemoteAgentInstaller remoteAgentInstaller;

    private TopicEventCenter topicEventCenter;

    public void setRemoteAgentInstaller(
            RemoteAgentInstaller remoteAgentInstaller) {
        this.remoteAgentInstaller = remoteAgentInstaller;
    }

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
            logger.debug("执行telnet动作时，传入的参数timeout不是数字:" + timeout + ",采用默认超时时长"
                    + itimeout + "秒.");
        }
        // Seconds become milliseconds, e.g. "120" gives 120000; this limits only waitForPrompt,
        // not the fixed timeouts set below.
        itimeout *= 1000;
        // 判断参数都不能为空
        if ((remoteIp != null) && (userName != null) && (passWord != null)) {
            String localIp = remoteAgentInstaller.getLocalServiceIp();
            if (logger.isDebugEnabled()) {
                logger.debug("在服务端执行telnet动作:remoteIp=" + remoteIp
                        + ",localServiceIp=" + localIp + ",userName="
                        + userName + ",passWord=" + "******" + ",脚本=" + script
                        + ",itimeout=" + itimeout);
            }
            SimpleTelnetClient telnet = new SimpleTelnetClient();
            // Connecting is limited to 6000 ms and other operations default to 20000 ms,
            // independent of the action's own timeout.
            telnet.setConnectTimeout(6000);
            telnet.setDefaultTimeout(20000);
			String data = null;
			try {
				try {
					// The connection is made from the local service address returned by the
					// installer, with 0 given as the local port.
					telnet.connect(remoteIp, 23, InetAddress.getByName(localIp), 0);
				} catch (Exception ex) {
					throw new ClientException("Telnet连接失败,"+ex.getMessage(), ex);
				}
				// Spooling must be on before login so that output is collected; the buffer is
				// cleared after login so the script is sent with the spool emptied of what login
				// left there.
				telnet.setSpool(true);
				if (!telnet.login(userName, passWord)) {
					throw new ClientException(
							"Telnet登陆失败,错误的用户名或密码");
				}
				telnet.clearSpoolBuffer();
				telnet.sendString(script);
				data = telnet.waitForPrompt(itimeout);
			} catch (ClientException e) {
				// Passed through unchanged so connect and login errors keep their own messages
				// instead of being wrapped again.
				throw e;
			} catch (Exception e) {
				throw new ClientException("执行telnet动作失败,异常信息:" , e);
			} finally {
				// Errors on close are only logged, so they never replace the result or an
				// exception already in flight.
				if ((telnet != null) && telnet.isConnected()) {
					try {
						telnet.disconnect();
					} catch (IOException e) {
						logger.error("close",e);
					}
				}
			}
            // 返回执行结果
            Map info = new HashMap();
            // The captured output goes out as "_data" with the serial number and resourceId that
            // tie it to the order.
            info.put("_type", 5);
            info.put("serialNo", id);
            info.put("_data", data);
            info.put("resourceId", resourceId);
            MapEvent event = new MapEvent(this, info);
            topicEventCenter.publishEvent("actionTopic", event);

        } else {
            logger.error("执行telnet动作失败，telnet连接远端服务器的参数为空");
            throw new RemoteActionException("执行telnet动作失败，telnet连接远端服务器的参数为空");
        }
    }
}
