package com.hp.itsm.api.interfaces;

/** Stand-in for the HP OpenView Service Desk API type of this name (not served by any registry): the members the OVSD link calls. */
public interface IIncident extends IWorkflow {
	Long getID();
	void setIncidentCode1(IIncidentCode1 code);
	void setDescription(String description);
	void setInformation(String information);
	void setIncidentDate1(Double date);
	void setConfigurationItem(IConfigurationItem ci);
	void setImpact(IImpact impact);
	void setPriority(IPriority priority);
	IStatusIncident getStatus();
	void setStatus(IStatusIncident status);
	void setClassification(IIncidentClassification classification);
	String getIncidentText64kB();
	void setIncidentText64kB(String text);
}
