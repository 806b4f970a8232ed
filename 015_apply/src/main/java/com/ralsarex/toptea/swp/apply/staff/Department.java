/*
 * A node in the department tree: it holds a parent link, its child departments, and two lists of
 * people. The manager's loader fills these lists through addChild, addStaff and addManager, and a
 * manager appears in both the staff and managers lists. The getters return the live lists, not
 * copies.
 */
package com.ralsarex.toptea.swp.apply.staff;

import java.util.ArrayList;
import java.util.List;

public class Department {
	
	private String id;
	private String name;
	private Department parent;
	private List children = new ArrayList();
	
	private List managers = new ArrayList();
	private List staff = new ArrayList();
	
	public Department() {
		
	}
	
	public List getStaff() {
		return staff;
	}
	/**
	 * Replaces the list. If it is set to null, addStaff throws, while removeStaff returns early.
	 */
	public void setStaff(List staff) {
		this.staff = staff;
	}
	public List getChildren() {
		return children;
	}
	public void setChildren(List children) {
		this.children = children;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Department getParent() {
		return parent;
	}
	public void setParent(Department parent) {
		this.parent = parent;
	}
	
	public void addChild(Department child) {
		children.add(child);
	}
	
	public void addManager(Person person) {
		managers.add(person);
	}
	
	public void addStaff(Person person) {
		staff.add(person);
	}
	
	/**
	 * Removes only the first entry whose id equals the given id. equals is called on the stored
	 * id, so a stored person with a null id throws.
	 */
	public void removeManager(String id) {
		if(managers == null || managers.size() == 0) return;
		for(int i=0; i<managers.size(); i++) {
			Person p = (Person)managers.get(i);
			if(p.getId().equals(id)) {
				managers.remove(i);
				break;
			}
		}
	}
	
	public void removeStaff(String id) {
		if(staff == null || staff.size() == 0) return;
		for(int i=0; i<staff.size(); i++) {
			Person p = (Person)staff.get(i);
			if(p.getId().equals(id)) {
				staff.remove(i);
				break;
			}
		}
	}
	
	/**
	 * A child with a null id throws here; a null argument never matches.
	 */
	public void removeChild(String id) {
		if(children == null || children.size() == 0) return;
		for(int i=0; i<children.size(); i++) {
			Department dept = (Department)children.get(i);
			if(dept.getId().equals(id)) {
				children.remove(i);
				break;
			}
		}
	}
	public List getManagers() {
		return managers;
	}
	public void setManagers(List managers) {
		this.managers = managers;
	}

}
