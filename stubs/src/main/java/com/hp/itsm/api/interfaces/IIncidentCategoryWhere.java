package com.hp.itsm.api.interfaces;

/** Stand-in for the HP OpenView Service Desk API type of this name (not served by any registry): the members the OVSD link calls. */
public interface IIncidentCategoryWhere {
	void addCriteriumOnText(String text);
}
