/*
 * Pairs a method's metadata with the id of the metadata type that owns it, as OperAddInHandle
 * collects them; the type defaults to an empty string and the metadata to null.
 */
package com.ralsarex.toptea.sysmgr.opt.base.opr;

import com.ralsarex.toptea.sysmgr.cm.MethodMetadata;

public class OperMethod {
	private String type = "";
	private MethodMetadata mmd = null;

	public OperMethod() {
	}

	public OperMethod(String type, MethodMetadata mmd) {
		this.mmd = mmd;
		this.type = type;
	}

	public MethodMetadata getMethodMetadata() {
		return mmd;
	}
	
	public void setMethodMetadata(MethodMetadata mmd) {
		 this.mmd = mmd;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		 this.type = type;
	}
}
