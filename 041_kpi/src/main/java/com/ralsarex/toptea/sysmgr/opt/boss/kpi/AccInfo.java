/*
 * Holds one rule's accumulation for one period: the rule id kid, the period perid, the rule, a
 * total count, an over-limit flag and the Performance records appended by put, whose number
 * getDataCount reports.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi;

import com.ralsarex.toptea.sysmgr.pm.Performance;

import java.util.ArrayList;
import java.util.List;

public class AccInfo {

	private String kid;

	private long perid;

	private int totalCount = 0;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int _totalCount) {
		this.totalCount = _totalCount;
	}

	private boolean isOver = false;// 是否超过重载值

	private KPIRuleInfo rule;// 规则

	public boolean isOver() {
		return isOver;
	}

	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}

	public KPIRuleInfo getRule() {
		return rule;
	}

	public void setRule(KPIRuleInfo rule) {
		this.rule = rule;
	}

	private List datas = new ArrayList();

	public String getKid() {
		return kid;
	}

	public void setKid(String kid) {
		this.kid = kid;
	}

	public long getPerid() {
		return perid;
	}

	public void setPerid(long perid) {
		this.perid = perid;
	}

	public List getDatas() {
		return datas;
	}

	public void setDatas(List datas) {
		this.datas = datas;
	}

	/**
	 * Appends to whatever list setDatas last installed, so replacing the list drops earlier
	 * records from the count.
	 */
	public void put(Performance pf) {
		datas.add(pf);
	}

	public int getDataCount() {
		return datas.size();
	}

}
