/*
 * Holds one record of a type and its moIds string, plus when the record was added and which user
 * made it. The string fields start empty rather than null, while addDate starts null.
 */
package com.ralsarex.toptea.sysmgr.pm;

import java.sql.Timestamp;

public class ForbidenTypeInfo {
	private String type = "";
	private String moIds = "";
	
	//记录增加时间
	private Timestamp addDate;
	
	//记录操作用户
	private String operUser = "";
	

	public Timestamp getAddDate() {
		return addDate;
	}

	public void setAddDate(Timestamp addDate) {
		this.addDate = addDate;
	}

	public String getMoIds() {
		return moIds;
	}

	public void setMoIds(String moIds) {
		this.moIds = moIds;
	}

	public String getOperUser() {
		return operUser;
	}

	public void setOperUser(String operUser) {
		this.operUser = operUser;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
