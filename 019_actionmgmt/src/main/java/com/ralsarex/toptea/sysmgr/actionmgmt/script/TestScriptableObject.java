/*
 * Script-callable test object whose scan function prints start and end times around the counts of
 * all mos and all metadata from its ConfigManager, then sends two action messages through the
 * Root, one with a null category.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;

import java.sql.Timestamp;

public class TestScriptableObject extends TopteaScriptableObject{

	private ConfigManager configManager;
	
	private AlarmManager alarmManager;

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	
	public String getClassName() {
		return "TestScriptableObject";
	}

	
	private void jsConstructor() {
	}

	public void jsFunction_scan() {
		
		println("开始" + new Timestamp(System.currentTimeMillis()));

		println("所有mo数量" + configManager.findAllMo().length);
		println("所有meta数量" + configManager.findAllMetadata().length);
		println("结束" + new Timestamp(System.currentTimeMillis()));

		
		// In debug runs, such as ScriptContext.compile, Root drops both messages.
		sendMessage("helloworld",null);
		sendMessage("bye");
	}
}
