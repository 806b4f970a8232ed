package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * 一个月各级别告警数（TP_TT_STAT_ALARMGRADE 一行）。
 */
public class AlarmGradeInfo {
	private int grade0Count;
	private int grade1Count;
	private int grade2Count;
	private int grade3Count;
	private int grade4Count;
	private int sum;
	private long statTime;

	public void setGrade0Count(int grade0Count) {
		this.grade0Count = grade0Count;
	}
	public void setGrade1Count(int grade1Count) {
		this.grade1Count = grade1Count;
	}
	public void setGrade2Count(int grade2Count) {
		this.grade2Count = grade2Count;
	}
	public void setGrade3Count(int grade3Count) {
		this.grade3Count = grade3Count;
	}
	public void setGrade4Count(int grade4Count) {
		this.grade4Count = grade4Count;
	}
	public void setSum(int sum) {
		this.sum = sum;
	}
	public void setStatTime(long statTime) {
		this.statTime = statTime;
	}
}
