/*
 * Turns SNMP traps from an EMC storage system into alarms. trap reads the value parts of bindings
 * 3, 4 and 5 as the message text, severity code and host name, and looks up the matching
 * "emc_store" managed object through the ConfigManager. The match is tried first by host name,
 * then by the sender address in fa. It then raises one EventInfo through the AlarmManager. Both
 * managers must be set through their setters before trap is called.
 */
package com.ralsarex.toptea.sysmgr.emc;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.base.snmp.PDUInfo;
import com.ralsarex.toptea.sysmgr.opt.base.snmp.TrapProcessor;

import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Category;
import org.snmp4j.PDU;

public class EMCToAlarm implements TrapProcessor {

	// 日志记录器
	private Category log = Category.getInstance(EMCToAlarm.class);
	private String enterprise = "";
	/**
	 * Used in trap to find the "emc_store" objects; if it is still null there, the resulting
	 * exception is caught and logged.
	 */
	private ConfigManager configManager = null;
	/**
	 * Receives the single EventInfo built for each matched trap.
	 */
	private AlarmManager alarmManager = null;

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void trap(PDU resp, String fa) {
		if (resp == null)
			return;

		Vector varbinds = (new PDUInfo(resp)).getVariableBindings();
		if (varbinds == null)
			return;
		// 需要用到第 3、4、5 个绑定变量
		if (varbinds.size() < 6)
			return;
		if (log.isDebugEnabled()) {
			for (int i = 0; i < varbinds.size(); ++i)
				log.debug("trip信息(" + i + "):" + varbinds.get(i));
		}

		// getValue never returns null, so a binding without '=' gives "", which fails to parse and
		// leaves grade_code at 0.
		String grade = getValue(varbinds.get(4).toString(), 1);
		if (grade == null)
			grade = "-1";

		int l = 1;
		int grade_code = 0;
		try {
			grade_code = Integer.parseInt(grade);
		} catch (NumberFormatException ex) {
		}
		// Maps the trap's severity to an alarm grade: 2→4, 4→3, 6→2, and anything else, including
		// unparsable text, →1. For example, "4" becomes grade 3.
		switch (grade_code) {
		case 2:
			l = 4;
			break;
		case 4:
			l = 3;
			break;
		case 6:
			l = 2;
			break;
		default:
			l = 1;
		}

		// ChangeString decodes colon-separated hex bytes, so "48:69" becomes "Hi". An empty or
		// non-hex part throws NumberFormatException, in which case the raw value is kept.
		String desc = getValue(varbinds.get(3).toString(), 1);
		try {
			desc = ChangeString(desc);
		} catch (NumberFormatException ex) {
		}
		if (log.isDebugEnabled()) {
			log.debug("grade=" + grade + ",content=" + desc);
		}

		// Keeps the raw severity text, e.g. grade "4" and desc "Disk fault" give "[Alart
		// Grade:4]Disk fault".
		String content = "[Alart Grade:" + grade + "]" + desc;

		String name = getValue(varbinds.get(5).toString(), 1);

		try {
			boolean foundStore = false;
			MoInfo moInfo = null;
			String fai = "";
			if (fa.indexOf("/") >= 0) {
				String[] a = fa.split("/");
				if (a != null) {
					fai = a[0];
				}
			} else {
				fai = fa;
			}

			// 先按主机名匹配，找不到再按 IP 匹配
			MoInfo[] pe = configManager.findMoByType("emc_store");
			if (pe != null) {
				for (int i = 0; i < pe.length; ++i) {
					moInfo = pe[i];

					// The first store whose CM-00-05-01-02 attribute equals the trap's name wins;
					// later duplicates are ignored.
					String emcHostName = moInfo
							.getAttribute("CM-00-05-01-02");
					if ((emcHostName == null) || (!(emcHostName.equals(name))))
						continue;
					foundStore = true;
					break;
				}
				if (!(foundStore)) {
					for (int i = 0; i < pe.length; ++i) {
						moInfo = pe[i];

						String ip = moInfo.getAttribute("ecc_ip");
						if ((ip != null) && (ip.equals(fai))) {
							foundStore = true;
							break;
						}
					}
				}
			}

			// moInfo still holds the last element after an unmatched scan, so only foundStore
			// shows a real match. With no match the trap is dropped.
			if (foundStore) {
				Date date = new Date();
				EventInfo eventInfo = new EventInfo();
				eventInfo.setGrade(l);
				eventInfo.setContent(content);
				eventInfo.setTime(date.getTime());
				// Code, source and time are fixed per trap; only grade, content and the store's
				// dot id vary.
				eventInfo.setCode("-1");
				eventInfo.setSource("snmp.emc");
				eventInfo.setMoId(moInfo.getDotId());
				alarmManager.alert(eventInfo);
			}
		} catch (Exception ex) {
			// Any runtime failure in lookup or alerting is logged and swallowed, so the trap is
			// dropped rather than propagated.
			log.error("EMC trap processing failed", ex);
		}
	}

	/*
	 * 取 "名称=值" 形式字符串中的名称(i=0)或值(i=1)
	 */
	private String getValue(String value, int i) {
		String v = "";
		if (value == null || value.equals(""))
			return "";
		if (i > 1 || i < 0) {
			i = 1;
		}
		// Splits at the first '=' only, so "x=a=b" with i=1 gives "a=b"; leading and trailing
		// spaces are trimmed, e.g. "oid = 4 " gives "4".
		int p = value.indexOf("=");
		int v_length = value.length();

		if (p >= 0) {
			if (i == 0) {
				v = value.substring(0, p - 1);
			}
			if (i == 1) {
				v = value.substring(p + 1, v_length);
			}
		}

		if (v == null)
			v = "";
		return v.trim();
	}

	/*
	 * 转化字符
	 */
	private static String ChangeString(String source) {
		if (source == null)
			return "";
		String[] sa = source.split(":");
		String str = "";
		if (sa != null) {
			// A value with no ':' is one part, e.g. "41" becomes "A".
			for (int i = 0; i < sa.length; i++) {
				int ai = Integer.parseInt(sa[i], 16);
				str += (char) ai;
			}
		}
		return str;
	}

	/*
	 * 转化16进地制IP或MAC地址
	 */
	private static String getAddress(String source) {
		if (source == null)
			return "";
		String str = "";
		if (source.length() == 12) {
			for (int i = 0; i < 6; i++) {
				str += source.substring(0 + i * 2, 2 + i * 2);
				if (i <= 4) {
					str += "-";
				}
			}
		} else if (source.length() == 8) {
			for (int i = 0; i < 4; i++) {
				int ai = Integer.parseInt(source.substring(0 + i * 2,
						2 + i * 2), 16);
				str += ai;
				if (i <= 2) {
					str += ".";
				}
			}
		}

		return str;
	}
}
