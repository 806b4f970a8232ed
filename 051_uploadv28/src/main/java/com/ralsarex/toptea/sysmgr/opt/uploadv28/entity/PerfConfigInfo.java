/*
 * Extends ConfigInfo with the settings of a basic indicator: cycle, upper and lower value bounds,
 * scale and an expression string, all stored without checks. getCycleDesc turns the cycle code
 * into a display label.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.entity;

import java.math.BigDecimal;

/**
 * 代表基本指标配置的信息
 */
public class PerfConfigInfo extends ConfigInfo {
	private BigDecimal cycle;	// 周期
	private BigDecimal maxValue;
	private BigDecimal minValue;// 最小值
	private BigDecimal scale;
	
	private String expr;
	
	public BigDecimal getScale() {
		return scale;
	}
	public void setScale(BigDecimal scale) {
		this.scale = scale;
	}
	public BigDecimal getCycle() {
		return cycle;
	}
	public void setCycle(BigDecimal cycle) {
		this.cycle = cycle;
	}
	/**
	 * Cycle codes: 0 is 1小时, 1 is 日, 2 is 月 and 3 is 季度. Any other code reads 未知周期:<code>, and
	 * null reads 未知周期. intValue drops fractions, so 2.5 counts as 2 and reads 月.
	 */
	public String getCycleDesc() {
		if(cycle != null){
			int c = cycle.intValue();
			if(c == 1){
				return "日";
			}
			else if(c == 2){
				return "月";
			}
			else if(c == 3){
				return "季度";
			}
			else if(c == 0){
				return "1小时";
			}
			else{
				return "未知周期:" + c;
			}
		}
		return "未知周期";
	}
	
	public String getExpr() {
		return expr;
	}
	public void setExpr(String expr) {
		this.expr = expr;
	}
	
	public BigDecimal getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}
	public BigDecimal getMinValue() {
		return minValue;
	}
	public void setMinValue(BigDecimal minValue) {
		this.minValue = minValue;
	}
}
