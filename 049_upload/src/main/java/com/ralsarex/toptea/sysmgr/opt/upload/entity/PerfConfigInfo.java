/*
 * Performance-threshold variant of ConfigInfo. It holds an expression, lower and upper bounds, a
 * scale and a cycle code, and turns the cycle code into a display label. Since getCycleDesc starts
 * with "get", the inherited reflective toString includes it, and it never returns null.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.entity;

import java.math.BigDecimal;

public class PerfConfigInfo extends ConfigInfo {

	private String expr;
	private BigDecimal maxValue;
	private BigDecimal minValue;
	private BigDecimal cycle;
	private BigDecimal scale;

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
	 * intValue drops any fraction, so 1.9 counts as 1 and gives the day label. 2 gives the month
	 * label and 3 the quarter label. Any other number is appended to the unknown-cycle prefix, so
	 * 7 gives 未知周期:7. Null gives the prefix alone.
	 */
	public String getCycleDesc() {
		if (cycle != null) {
			int value = this.cycle.intValue();
			if (value == 1) {
				return "日";
			} else if (value == 2) {
				return "月";
			} else if (value == 3) {
				return "季度";
			} else {
				return new StringBuffer("未知周期:").append(value).toString();
			}
		} else {
			return "未知周期";
		}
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
