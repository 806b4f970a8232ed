/*
 * Bean with four string criteria: system, application, module and DN. Each field starts null and
 * is set and read only through its plain accessor, with no checks or defaults.
 */
package com.ralsarex.toptea.logmgr;

public class LogMgrFilter {
	//系统标识
	private String logSystem;
	//应用
	private String logApp;
	//模块
	private String logModule;
	//DN
	private String logDn;
	

	public String getLogApp() {
		return logApp;
	}

	public void setLogApp(String logApp) {
		this.logApp = logApp;
	}

	public String getLogDn() {
		return logDn;
	}

	public void setLogDn(String logDn) {
		this.logDn = logDn;
	}

	public String getLogModule() {
		return logModule;
	}

	public void setLogModule(String logModule) {
		this.logModule = logModule;
	}

	public String getLogSystem() {
		return logSystem;
	}

	public void setLogSystem(String logSystem) {
		this.logSystem = logSystem;
	}

}
