package com.ralsarex.toptea.sysmgr.opt.upload.entity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * 采集配置任务对象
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
	private BigDecimal enabled;
	private String[] moArray;

	/**
	 * @return Returns the ciId.
	 */
	public String getCiId() {
		return ciId;
	}

	/**
	 * @param ciId
	 *            The ciId to set.
	 */
	public void setCiId(String ciId) {
		this.ciId = ciId;
	}

	/**
	 * @return Returns the ciName.
	 */
	public String getCiName() {
		return ciName;
	}

	/**
	 * @param ciName
	 *            The ciName to set.
	 */
	public void setCiName(String ciName) {
		this.ciName = ciName;
	}

	/**
	 * @return Returns the cmccDesc.
	 */
	public String getCmccDesc() {
		return cmccDesc;
	}

	/**
	 * @param cmccDesc
	 *            The cmccDesc to set.
	 */
	public void setCmccDesc(String cmccDesc) {
		this.cmccDesc = cmccDesc;
	}

	/**
	 * @return Returns the kpiId.
	 */
	public String getKpiId() {
		return kpiId;
	}

	/**
	 * @param kpiId
	 *            The kpiId to set.
	 */
	public void setKpiId(String kpiId) {
		this.kpiId = kpiId;
	}

	/**
	 * @return Returns the kpiName.
	 */
	public String getKpiName() {
		return kpiName;
	}

	/**
	 * @param kpiName
	 *            The kpiName to set.
	 */
	public void setKpiName(String kpiName) {
		this.kpiName = kpiName;
	}

	/**
	 * @return Returns the location.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param location
	 *            The location to set.
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return Returns the moList.
	 */
	public String getMoList() {
		return moList;
	}

	/**
	 * @param moList
	 *            The moList to set.
	 */
	public void setMoList(String moList) {
		this.moList = moList;
		this.moArray = null;
	}

	/**
	 * @return Returns the moType.
	 */
	public String getMoType() {
		return moType;
	}

	/**
	 * @param moType
	 *            The moType to set.
	 */
	public void setMoType(String moType) {
		this.moType = moType;
	}

	/**
	 * @return Returns the remark.
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark
	 *            The remark to set.
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return Returns the uploadRule.
	 */
	public BigDecimal getUploadRule() {
		return uploadRule;
	}

	/**
	 * @param uploadRule
	 *            The uploadRule to set.
	 */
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
	 * Splits moList on ";" the first time it is called and caches the result in moArray. A later
	 * setMoList clears the cache, so the new list is seen. A null or empty moList gives an empty array,
	 * never null. For example, "a;b;" gives ["a","b"], because split drops trailing empty strings.
	 * Callers all receive the same cached array.
	 */
	public String[] getMoListInArray() {
		if (moArray == null) {
			if (moList != null && !moList.equals("")) {
				moArray = moList.split(";");
			}
			if (moArray == null) {
				moArray = new String[0];
			}
		}
		return moArray;
	}

	/**
	 * Builds [CiId="1"||KpiId="k"] from every public getter, including those of subclasses. Null
	 * values are left out. Field order follows getMethods, which has no fixed order. Calling
	 * getMoListInArray here fills the moArray cache as a side effect, and the array prints with
	 * its default toString.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("[");
		Method[] ms = this.getClass().getMethods();
		// Set once the first pair is written, so "||" goes only between pairs.
		boolean flag = false;
		for (int i = 0; i < ms.length; i++) {
			String mN = ms[i].getName();
			// getClass also starts with "get" and would otherwise print the class.
			if (mN.equals("getClass")) {
				continue;
			}
			if (!mN.startsWith("get")) {
				continue;
			}

			try {
				// A getter that fails or needs arguments throws one of the caught exceptions, and
				// that entry is silently skipped.
				Object obj = ms[i].invoke(this, null);
				if (obj != null) {
					if (!flag) {
						sb.append(mN.substring(3)).append("=\"").append(
								obj.toString()).append("\"");
						flag = true;
					} else {
						sb.append("||").append(mN.substring(3)).append("=\"")
								.append(obj.toString()).append("\"");
					}
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
