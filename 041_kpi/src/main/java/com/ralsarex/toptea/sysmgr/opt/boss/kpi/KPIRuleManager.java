/*
 * Declares storage of KPI rules and of per-period snapshot data keyed by rule id and period id,
 * with paged filtered rule lookup; deleteKpiRecords reports failure as a boolean instead of
 * throwing.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi;

import java.util.List;

public interface KPIRuleManager {

	void save(KPIRuleInfo ri) throws Exception;

	void remove(String id) throws Exception;

	List findByFilter(Filter filter, int pagesize, int curpage) throws Exception;

	KPIRuleInfo findRuleById(String id) throws Exception;

	void saveData(DataInfo di, int type) throws Exception;

	DataInfo findData(String kid, long perid) throws Exception;

	void removeData(String kid, long perid) throws Exception;

	public boolean deleteKpiRecords(String[] kpiids);

}
