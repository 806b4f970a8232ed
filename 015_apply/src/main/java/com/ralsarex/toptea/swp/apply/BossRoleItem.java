/*
 * Describes one requested role in a role application by its name, level and description; both
 * getters return the same shared array.
 */
package com.ralsarex.toptea.swp.apply;

/**
 * bossrole.item：角色申请明细
 * 
 * applyId           所属申请id
 * 
 *  id                主键
 *  name              角色名称
 *  level             级别
 *  desc              角色描述
 *  
 */
public class BossRoleItem extends ApplyItem{
	public static final String ATTR_NAME = "name";
	public static final String ATTR_LEVEL = "level";
	public static final String ATTR_DESC = "desc";
	
	private static String[] ALL = {ATTR_NAME, ATTR_LEVEL, ATTR_DESC};
	
	public String getType(){
		return "bossrole";
	}
	
	protected String[] AllAttributes(){
		return ALL;
	}
	
	public static String[] getAllAttributeNames(){
		return ALL;
	}
	
	public static void main(String[] args)  throws Exception{
		try {
			String  strs = "</script>";	
				
			//将字符串中的 / 转义为 \/
			strs = strs.replaceAll("/", "\\\\/");
			System.out.println(strs);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
