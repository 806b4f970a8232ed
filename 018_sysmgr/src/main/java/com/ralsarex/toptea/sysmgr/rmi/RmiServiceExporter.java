/*
 * Sets the JVM-wide java.rmi.server.hostname property from the hostname setting before the parent
 * exports the service, so stubs advertise that host, then logs the bound service class.
 */
package com.ralsarex.toptea.sysmgr.rmi;

import java.rmi.RemoteException;

public class RmiServiceExporter extends org.springframework.remoting.rmi.RmiServiceExporter {
	private String hostname;

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void afterPropertiesSet() throws RemoteException {
		if (hostname != null && hostname.length() > 0 && !hostname.equals(System.getProperty("java.rmi.server.hostname"))) {
			System.out.println("设置RMI服务端地址为:" + hostname);
			System.setProperty("java.rmi.server.hostname", hostname);
		}
		super.afterPropertiesSet();
		System.out.println("[" + getService().getClass().getSimpleName() + "]绑定RMI服务");
	}
}
