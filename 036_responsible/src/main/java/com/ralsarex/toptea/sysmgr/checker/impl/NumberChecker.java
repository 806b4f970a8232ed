package com.ralsarex.toptea.sysmgr.checker.impl;

import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;

/**
 * 数值阀值：低于 min 或高于 max 越限(空为不限)；upperContent 是高于 max 时的告警内容，其中 ${name}、
 * ${timelimit}、${max} 换成检查项名、持续时间和 max。
 */
public class NumberChecker extends SimpleChecker {
	private String min;

	private String max;

	private String upperContent;

	public NumberChecker(int grade, long timeLimit, String min, String max, String upperContent) {
		super(grade, timeLimit);
		this.min = min;
		this.max = max;
		this.upperContent = upperContent;
	}

	public String getMin() {
		return min;
	}

	public String getMax() {
		return max;
	}

	public String getUpperContent() {
		return upperContent;
	}
}
