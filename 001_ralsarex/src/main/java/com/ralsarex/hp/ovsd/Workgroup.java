/*
 * Holds one workgroup with its member list and a child map keyed by oid. It also turns a flat
 * array of groups into a tree by linking each group to the groups that name it as parent. Depth
 * levels are set during that linking, counting from 1 at the roots.
 */
package com.ralsarex.hp.ovsd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Workgroup{
	//活动
	public static final String ACTIVE = "活动的";
	//oid
	private String oid;
	//工作组名称
	private String name;
	//上级工作组
	private String parentOid;
	//级数
	private int level = 1;
	//下级工作组  key: oid  value: Workgroup
	private Map childs = new HashMap();
	//工作组成员列表
	private List persons = new ArrayList();
	
	public void addPerson(Person per) {
		persons.add(per);
	}
	/**
	 * Copies the members into a new typed array, so changing the array does not change the list.
	 */
	public Person[] getPersons() {
		Object[] os = persons.toArray();
		Person[] pers = new Person[os.length];
		for(int i=0; i<pers.length; i++) {
			pers[i] = (Person)os[i];
		}
		return pers;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public String getParentOid() {
		return parentOid;
	}
	public void setParentOid(String parentOid) {
		this.parentOid = parentOid;
	}
	
	/**
	 * A child with an oid already present replaces the earlier one.
	 */
	public void addChild(Workgroup wg){
		childs.put(wg.getOid(), wg);
	}
	public Workgroup getChild(String oid){
		return  (Workgroup)childs.get(oid);
	}
	/**
	 * Order follows the `HashMap`, not the order children were added.
	 */
	public Workgroup[] getChilds(){
		Object[] os = childs.values().toArray();
		Workgroup[] wgs = new Workgroup[os.length];
		for(int i=0; i<wgs.length; i++){
			wgs[i] = (Workgroup)os[i];
		}
		return wgs;
	}
	
	/**
	 * Scans the whole array for each node and recurses depth-first, setting each child's level to
	 * its parent's plus one. For example, root R gets 1, its child C gets 2, and C's child gets 3.
	 */
	private static void findChilds(Workgroup wg, Object[] wgs){
		for(int i=0; i<wgs.length; i++){
			Workgroup wgi = (Workgroup)wgs[i];
			if(wg.getOid().equals(wgi.getParentOid())){
				wg.addChild(wgi);
				wgi.setLevel(wg.getLevel() + 1);
				findChilds(wgi, wgs);
			}
		}
	}
	/**
	 * 根据父子关系将数组转为树形结构
	 * @param wgs
	 * @return
	 */
	public static Map toWorkgroupTree(Object[] wgs){
		// Roots are groups with a null or empty parent oid. A group whose parent oid matches no
		// group in the array is never reached and is absent from the result.
		Map m = new HashMap();
		for(int i=0; i<wgs.length; i++){
			Workgroup wg = (Workgroup)wgs[i];
			if(wg.getParentOid()==null || wg.getParentOid().length()==0){
				m.put(wg.getOid(), wgs[i]);
				findChilds(wg, wgs);
			}
		}
		return m;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
}
