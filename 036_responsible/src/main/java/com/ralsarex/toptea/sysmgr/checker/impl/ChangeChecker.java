package com.ralsarex.toptea.sysmgr.checker.impl;

import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;

/**
 * 变化阀值；content 是越限时的告警内容，其中 ${name}、${timelimit} 换成检查项名和持续时间。
 */
public class ChangeChecker extends SimpleChecker {
	private String content;

	public ChangeChecker(int grade, long timeLimit, String content) {
		super(grade, timeLimit);
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
