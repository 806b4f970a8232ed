/*
 * Runs one raw FTP command on a remote host and reports the server's reply code as the action
 * result. executeAction gathers the connection settings through getParameter and converts the
 * timeout to milliseconds. It then connects on port 21, logs in, switches to passive mode and
 * sends the script as a single command. The connection is closed in every outcome, and only a
 * successful run publishes a map event on "actionTopic", so setTopicEventCenter must be called
 * before executeAction.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

import com.ralsarex.toptea.sysmgr.actionmgmt.ClientException;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptInvoker;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;

public class ActionFtpInvoker extends RemoteScriptInvoker {
    private Log logger = LogFactory.getLog(ActionFtpInvoker.class);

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
            // A missing timeout also ends up in the catch, because Integer.valueOf(null) throws
            // NumberFormatException, so null and non-numeric values both keep the 600-second
            // default.
            itimeout = Integer.valueOf(timeout);
        } catch (NumberFormatException nfe) {
            logger.debug("执行Ftp动作时，传入的参数timeout不是数字:" + timeout + ",采用默认超时时长"
                    + itimeout + "秒.");
        }
        // Seconds become milliseconds for setDefaultTimeout, e.g. a timeout of "30" gives 30000.
        itimeout *= 1000;
        // 判断参数都不能为空
        if ((remoteIp != null) && (userName != null) && (passWord != null)) {
            if (logger.isDebugEnabled()) {
                logger.debug("在服务端执行Ftp动作:remoteIp=" + remoteIp + ",userName="
                        + userName + ",passWord=" + "******" + ",脚本=" + script);
            }
            FTPClient ftp = new FTPClient();
            ftp.setDefaultTimeout(itimeout);
            String data = null;
            try {
                ftp.connect(remoteIp, 21);
            } catch (Exception ex) {
                logger.error("Ftp连接对端服务器失败", ex);
                throw new ClientException("Ftp连接对端服务器失败,"
                        + ex.getMessage());
            }
            try {
                if (!ftp.login(userName, passWord)) {
                    throw new ClientException("Ftp登陆失败");
                }
                ftp.enterLocalPassiveMode();
                // sendCommand returns the numeric FTP reply code, which becomes the result text,
                // e.g. a reply of 200 yields "200".
                int ret = ftp.sendCommand(script);
                data = Integer.toString(ret);

            } catch (ClientException e) {
                // Passed through unchanged so the login failure above is not wrapped a second time
                // by the generic handler.
                throw e;
            } catch (Exception e) {
                throw new ClientException("执行Ftp动作失败,异常信息:", e);
            } finally {
                // Errors on close are only logged, so a failed disconnect does not replace the
                // result or the original exception.
                if ((ftp != null) && ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException e) {
                        logger.error("执行Ftp动作后关闭Ftp连接异常:", e);
                    }
                }
            }
            // 返回执行结果
            Map info = new HashMap();
            info.put("_type", 5);
            // The serial number and resourceId let the receiver match this result to its order.
            info.put("serialNo", id);
            info.put("_data", data);
            info.put("resourceId", resourceId);
            MapEvent event = new MapEvent(this, info);
            topicEventCenter.publishEvent("actionTopic", event);

        } else {
            logger.error("执行Ftp动作失败，Ftp连接远端服务器的参数为空");
            throw new RemoteActionException("执行Ftp动作失败，Ftp连接远端服务器的参数为空");
        }
    }
}
