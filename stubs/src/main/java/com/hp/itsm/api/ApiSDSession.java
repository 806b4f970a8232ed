package com.hp.itsm.api;

import com.hp.itsm.api.interfaces.IAccountHome;
import com.hp.itsm.api.interfaces.IConfigurationItemHome;
import com.hp.itsm.api.interfaces.IImpactHome;
import com.hp.itsm.api.interfaces.IIncidentCategoryHome;
import com.hp.itsm.api.interfaces.IIncidentClassificationHome;
import com.hp.itsm.api.interfaces.IIncidentCode1Home;
import com.hp.itsm.api.interfaces.IIncidentHome;
import com.hp.itsm.api.interfaces.IPriorityHome;
import com.hp.itsm.api.interfaces.IStatusIncidentHome;
import com.hp.itsm.api.interfaces.ITemplateHome;
import com.hp.itsm.api.interfaces.IWorkgroupHome;

import stubs.ovsd.Home;
import stubs.ovsd.ServiceDesk;

/**
 * Stand-in for the HP OpenView Service Desk API session (not served by any registry): a login on
 * the service desk stand-in (stubs.ovsd.ServiceDesk) of the server named, and its homes.
 */
public class ApiSDSession {

	private ServiceDesk desk;

	private String login;

	private ApiSDSession(ServiceDesk desk, String login) {
		this.desk = desk;
		this.login = login;
	}

	/** Refused unless the login and password match an enabled account of the server. */
	public static ApiSDSession openSession(String server, String user, String password) throws Exception {
		return new ApiSDSession(ServiceDesk.login(server, user, password), user);
	}

	public ServiceDesk getDesk() {
		return desk;
	}

	public String getLogin() {
		return login;
	}

	public IIncidentHome getIncidentHome() {
		return new Home(this, "incident");
	}

	public ITemplateHome getTemplateHome() {
		return new Home(this, "template");
	}

	public IWorkgroupHome getWorkgroupHome() {
		return new Home(this, "workgroup");
	}

	public IAccountHome getAccountHome() {
		return new Home(this, "account");
	}

	public IConfigurationItemHome getConfigurationItemHome() {
		return new Home(this, "ci");
	}

	public IStatusIncidentHome getStatusIncidentHome() {
		return new Home(this, "status");
	}

	public IIncidentCode1Home getIncidentCode1Home() {
		return new Home(this, "code1");
	}

	public IImpactHome getImpactHome() {
		return new Home(this, "impact");
	}

	public IPriorityHome getPriorityHome() {
		return new Home(this, "priority");
	}

	public IIncidentCategoryHome getIncidentCategoryHome() {
		return new Home(this, "category");
	}

	public IIncidentClassificationHome getIncidentClassificationHome() {
		return new Home(this, "classification");
	}

	public void closeConnection() {
		desk = null;
	}
}
