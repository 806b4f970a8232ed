/*
 * Holds the common fields of a configuration record: identifiers and names, description, KPI
 * fields, location, a semicolon-separated MO list, MO type, remark, upload rule and an enabled
 * flag. The MO list is kept both as the raw string and as an array that is split on first use.
 * setMoList keeps the two in step by dropping the array. toString reads the public getters by
 * reflection, so getters that subclasses add appear in its output without further code.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.entity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * 告警、指标等配置信息基类 <br>
 * 包括 基本信息、状态、MO配置
 */
public class ConfigInfo {

	private String ciId;
	private String ciName;
	private String cmccDesc;
	
	private String kpiId;
	private String kpiName;
	
	private String location;
	private String moList;
	
	private String moType;
	private String remark;
	private BigDecimal uploadRule;
	
	private BigDecimal enabled;//状态
	/**
	 * Filled on the first call to getMoListInArray and reset by setMoList, so a later change to
	 * moList is seen.
	 */
	private String[] moArray;// 仅作缓存之用
	
	public String getCiId() {
		return ciId;
	}
	public void setCiId(String ciId) {
		this.ciId = ciId;
	}
	public String getCiName() {
		return ciName;
	}
	public void setCiName(String ciName) {
		this.ciName = ciName;
	}
	public String getCmccDesc() {
		return cmccDesc;
	}
	public void setCmccDesc(String cmccDesc) {
		this.cmccDesc = cmccDesc;
	}
	public String getKpiId() {
		return kpiId;
	}
	public void setKpiId(String kpiId) {
		this.kpiId = kpiId;
	}
	public String getKpiName() {
		return kpiName;
	}
	public void setKpiName(String kpiName) {
		this.kpiName = kpiName;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getMoList() {
		return moList;
	}
	public void setMoList(String moList) {
		this.moList = moList;
		this.moArray = null;
	}
	public String getMoType() {
		return moType;
	}
	public void setMoType(String moType) {
		this.moType = moType;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public BigDecimal getUploadRule() {
		return uploadRule;
	}
	public void setUploadRule(BigDecimal uploadRule) {
		this.uploadRule = uploadRule;
	}
	public BigDecimal getEnabled() {
		return enabled;
	}
	public void setEnabled(BigDecimal enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * 返回按";"拆分后的MO列表, 结果会被缓存
	 */
	public String[] getMoListInArray(){
		// The cache check comes first, so the split runs at most once per moList value. A null or
		// empty moList skips the split and ends in the empty-array branch, so callers never get
		// null.
		if(moArray == null){
			if(moList != null && !moList.equals("")){
				// Example: "A;B" gives ["A","B"] and "A;;B" gives ["A","","B"]. String.split drops
				// only trailing empty pieces, so "A;B;" also gives ["A","B"].
				moArray = moList.split(";");
			}
			
			if(moArray == null){
				moArray = new String[0];
			}
		}
		
		// The cached array itself is returned, so a caller that writes into it changes what later
		// calls return, until setMoList is called again.
		return moArray;
	}
	
	/**
	 * Builds text such as [CiId="c1"||Remark="r"] from the public methods whose names start with
	 * "get", including getters declared in subclasses and getMoListInArray. Class.getMethods
	 * returns methods in no guaranteed order, so the order of entries is not fixed.
	 */
	public String toString(){
		StringBuffer buff = new StringBuffer("[");
		Method[] methods = this.getClass().getMethods();
		String methodName = null;
		Object obj = null;
		boolean flag = false;
		
		for(int i = 0; i < methods.length; i++){
			methodName = methods[i].getName();
			
			// getClass is skipped because every object inherits it from Object, and it would
			// otherwise add the class to every output.
			if(methodName.equals("getClass") || !methodName.startsWith("get")){
				continue;
			}
			
			try {				
				obj = methods[i].invoke(this, null);
				
				// Null values are left out entirely. flag records whether an entry has been
				// written yet, so the "||" separator goes only between entries and never before
				// the first one.
				if(obj != null){
					if(flag == false){
						// substring(3) strips the "get" prefix, so getKpiId is shown as KpiId.
						buff.append(methodName.substring(3)).append("=\"").append(obj.toString()).append("\"");
						flag = true;
					}
					else{
						buff.append("||").append(methodName.substring(3)).append("=\"").append(obj.toString()).append("\"");
					}
				}
			} catch (IllegalArgumentException e) {
				//跳过无法读取的属性
			} catch (IllegalAccessException e) {
				//跳过无法读取的属性
			} catch (InvocationTargetException e) {
				//跳过无法读取的属性
			}
		}
		buff.append("]");
		
		return buff.toString();
	}
}
