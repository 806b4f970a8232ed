/*
 * Holds one named node of a tree, with its oid, parent oid and full path, and its children keyed
 * by oid in insertion order.
 */
package com.ralsarex.toptea.sysmgr.ovsd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.SequencedHashMap;

public class TreeNode{

	private String name;
	private BigDecimal oid;
	private BigDecimal parentOid;
	private String fullPath;

	/**
	 * Keyed by child oid, so adding a second child with the same oid replaces the first.
	 */
	private SequencedHashMap children = new SequencedHashMap();
	
	public void addChild( TreeNode child){
		children.put(child.getOid(),child);
	}
	
	public List getChildren(){
		// Returns a new list, so changing it does not change the children held by this node.
		return new ArrayList(children.values());
	}
	
	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public BigDecimal getOid() {
		return oid;
	}

	public void setOid(BigDecimal oid) {
		this.oid = oid;
	}

	public BigDecimal getParentOid() {
		return parentOid;
	}

	public void setParentOid(BigDecimal parentOid) {
		this.parentOid = parentOid;
	}

	public String toString(){
		return name;
	}
	
}
