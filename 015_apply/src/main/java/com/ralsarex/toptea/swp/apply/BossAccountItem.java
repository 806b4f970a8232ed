package com.ralsarex.toptea.swp.apply;

/**
 * bossact.item：账号明细
 * 
 * applyId           所属申请id
 * 
 *  id                主键
 *  name              账号名称
 *  actid             账号id
 *  system            所属系统
 *  usage             账号用途
 *  availDate         可用日期
 *  info              备注
 *  
 */
public class BossAccountItem extends ApplyItem{
	public static final String ATTR_ACTID = "actid";
	public static final String ATTR_ACTNAME = "name";
	public static final String ATTR_SYSTEM = "system";
	public static final String ATTR_USAGE = "usage";
	public static final String ATTR_AVAILDATE = "availDate";
	public static final String ATTR_INFO = "info";
	
	private static String[] ALL = {ATTR_ACTID, ATTR_ACTNAME, ATTR_SYSTEM, ATTR_USAGE, ATTR_AVAILDATE, ATTR_INFO};
	
	public String getType(){
		return "bossact";
	}
	
	protected String[] AllAttributes(){
		return ALL;
	}
	
	public static String[] getAllAttributeNames(){
		return ALL;
	}
}
