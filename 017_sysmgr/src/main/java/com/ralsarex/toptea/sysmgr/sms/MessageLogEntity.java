package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.auc.SmsLogInfo;

import java.sql.Timestamp;

/**
 * 短信发送日志，SmsSender 每发一条短信记一条。
 * 与 auc 的短信日志 SmsLogInfo 同表（TL_TT_SMSLOG），故短信日志查询能查到这里写的记录；
 * 另记发送的月份。
 */
public class MessageLogEntity extends SmsLogInfo {
	private int month;

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setPhoneNumbers(String phoneNumbers) {
		setPhonenumbers(phoneNumbers);
	}

	public void setSendTime(Timestamp sendTime) {
		setSendtime(sendTime);
	}

	public void setUserId(String userId) {
		setUserid(userId);
	}
}
