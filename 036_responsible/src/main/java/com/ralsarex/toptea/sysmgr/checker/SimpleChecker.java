package com.ralsarex.toptea.sysmgr.checker;

/**
 * 一条阀值：越限时告警的级别，以及越限要持续多久(毫秒，0 为实时)才告警。
 */
public abstract class SimpleChecker {
	private int grade;

	private long timeLimit;

	protected SimpleChecker(int grade, long timeLimit) {
		this.grade = grade;
		this.timeLimit = timeLimit;
	}

	public int getGrade() {
		return grade;
	}

	public long getTimeLimit() {
		return timeLimit;
	}
}
