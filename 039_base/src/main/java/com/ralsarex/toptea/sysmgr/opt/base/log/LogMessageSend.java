/*
 * Sends text messages about recent business log entries. Each run fetches the entries from the
 * last ten minutes and matches each one against the log rules. It builds one message per matching
 * rule for that rule's receiver and sends them as one batch. It then marks the entry as sent (1)
 * or failed (-1). sender, businessLogger and logRuleManager must be set before run; the user
 * manager is read from the shared Context on every message.
 */
package com.ralsarex.toptea.sysmgr.opt.base.log;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.LogFilter;
import com.ralsarex.toptea.auc.LogInfo;
import com.ralsarex.toptea.auc.LogRule;
import com.ralsarex.toptea.auc.LogRuleManager;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.impl.UserManagerImpl;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.LogFactory;

public class LogMessageSend implements Runnable{
	
	private ConcreteSender sender;

	private LogRuleManager logRuleManager;
	
	private org.apache.commons.logging.Log logger = LogFactory.getLog(this.getClass());
	
	private BusinessLogger businessLogger;
	
	public ConcreteSender getSender() {
		return sender;
	}

	public void setSender(ConcreteSender sender) {
		this.sender = sender;
	}
	
	public BusinessLogger getBusinessLogger() {
		return businessLogger;
	}
	
	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}
	
	public void setLogRuleManager(LogRuleManager logRuleManager) {
		this.logRuleManager = logRuleManager;
	}
	
	public void run() {
		sendMessage();
	}
	
	private void sendMessage() {
		LogFilter filter = new LogFilter();
		// The window is the ten minutes up to now: a run at 12:10:00 asks for 12:00:00 to
		// 12:10:00, so runs spaced more than ten minutes apart see no entries from the gap.
		filter.setBeginTime(new Date().getTime() - 10 * 60 * 1000);
		filter.setEndTime(new Date().getTime());
		List logs = null;
		logs = this.businessLogger.fetchLogByFilter(filter);
		if (logs == null || logs.size() == 0) {
			return;
		}
		LogInfo logInfo = null;
		// sendMessage(LogInfo) catches sending errors itself, so an exception reaching here comes
		// from rule matching, user lookup or updateLog; it stops the loop, and the rest of this
		// batch waits for a later run.
		try {
			for (int i = 0; i < logs.size(); i++) {
				logInfo = (LogInfo) logs.get(i);
				if (logInfo != null) {
					sendMessage(logInfo);
				}
			}
		} catch (Exception e) {
			logger.error("日志模块--发送短信消息失败！", e);
		}
	}
	
	private void sendMessage(LogInfo logInfo) {
		// getMessages returns null when no rule matches the entry; each call here runs rule
		// matching and user lookups again.
		if (getMessages(logInfo) == null || !(getMessages(logInfo).size() >= 0)) {
			return;
		}
		List allMessages = getMessages(logInfo);
		// An empty list means rules matched but no receiver had a mobile number; the entry is then
		// left without a send status.
		if (allMessages.size() > 0) {
			try {
				// All messages for the entry go out in one call, so a failure marks the whole
				// entry -1 even if some messages might have been deliverable.
				sender.send((Message[])allMessages.toArray(new Message[allMessages.size()]));
				logInfo.setIsSend(1);
				businessLogger.updateLog(logInfo);
			} catch (Throwable e) {
				logInfo.setIsSend(-1);
				businessLogger.updateLog(logInfo);
				logger.error("发送日志短消息出错", e);
			}
		}
	}
	
	private List getMessages(LogInfo logInfo) {
		Message message = null;
		List messages = null;
		// null means no rule matched; an empty list returned below means rules matched but
		// produced no message, which callers treat differently.
		LogRule[] logRules = logRuleManager.isAccord(logInfo);
		if (logRules == null || logRules.length <= 0) {
			return messages;
		}
		messages = new ArrayList();
		for (int i = 0; i < logRules.length; i++) {
			// getMessage is evaluated twice per rule; null results (no receiver or no mobile) are
			// dropped.
			if (getMessage(logRules[i], logInfo) != null) {
				message = getMessage(logRules[i], logInfo);
				messages.add(message);
			}
		}
		return messages;
	}
	
	private Message getMessage(LogRule logRule, LogInfo logInfo) {
		// The user manager is fetched from the global context attribute "userManager" and must be
		// a UserManagerImpl or the cast fails.
		UserManagerImpl userManager = (UserManagerImpl)Context.getContext().getAttribute("userManager");
		StringBuffer messageContent = null;
		// Fixed prefix and time come first; each optional field after it is added only when
		// non-null and non-empty, separated by " || ".
		messageContent = new StringBuffer("符合日志规则的短信：");
		messageContent.append("在").append(logInfo.getOperateTime()).append("产生一条日志：");
		if (logInfo.getUserId() !=null && !"".equals(logInfo.getUserId())) {
			String userName = "";
			if (logInfo.getUserId() != null && userManager.getUser(logInfo.getUserId()) != null) {
				userName = userManager.getUser(logInfo.getUserId()).getName();
			}
			messageContent.append(" 日志操作人：").append( userName);
		}
		if (logInfo.getUserIp() != null && !logInfo.getUserIp().equals("")) {
			messageContent.append(" || IP地址：").append(logInfo.getUserIp());
		}
		if (logInfo.getLogType() != null && !"".equals(logInfo.getLogType())) {
			messageContent.append(" || 日志类型：").append(logInfo.getLogType());
		}
		if (logInfo.getObjectCaption() != null && !"".equals(logInfo.getObjectCaption())) {
			messageContent.append(" || 操作对象：").append(logInfo.getObjectCaption());
		}
		if (logInfo.getDoWhat() != null && !"".equals(logInfo.getDoWhat())) {
            //截取内容的前50个字符
            String logDes = logInfo.getDoWhat();
            // A 120-character description becomes its first 50 characters plus "...", 53 in all.
            if(logDes.length() > 50) {
                logDes = logDes.substring(0,50) + "...";
            }
            messageContent.append(" || 操作描述：").append(logDes);
		}
		// The rule's receiver is looked up as a user id; a missing user or empty mobile yields
		// null.
		User user = userManager.getUser(logRule.getReceiver());
		if (user != null) {
			String phoneNumber = user.getMobile();
			if (phoneNumber != null && !phoneNumber.equals("")) {
				return sender.createSmsMessage(phoneNumber, messageContent.toString());
			}
		}
		return null;
	}
}
