/*
 * Persists KPI rules in td_tt_kpi_pm and their snapshot rows in td_tt_kpi_snap, and keeps each
 * rule's in-memory scheduling state in step with the table. A rule with cycle 0 lives in
 * PerformanceListener.kpiRule under a "type_kpi" key and gets a KPITask cleanup timer in
 * removePassDataTimers keyed by rule id; any other cycle becomes a Quartz job running AccJob. save
 * and remove read the stored row first so clearRuntime can tear down state registered under the
 * old settings before new state is added.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.impl;

import com.ralsarex.toptea.sysmgr.opt.boss.kpi.DataInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.Filter;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KPIRuleInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KPIRuleManager;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KPITask;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.UID;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.service.AccJob;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.service.QuartzManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KPIRuleManagerImpl implements KPIRuleManager {

	/**
	 * Must be set through setSource before any query, since the JDBC methods each take their own
	 * connection from it and close it in finally.
	 */
	private DataSource source;
	
	private Log logger = LogFactory.getLog(getClass());

	public void setSource(DataSource source) {
		this.source = source;
	}

	/**
	 * Builds the WHERE clause for both paging queries. A non-null id returns at once, so isuse is
	 * then ignored; isuse -1 means no status filter, and isuse 1 gives " where 1=1  and ISUSE=1".
	 */
	private String getWhereByFilter(Filter filter) {
		String sql = " where 1=1 ";
		if (filter.getId() != null) {
			// escape quotes so the id cannot break out of the SQL literal
			sql = new StringBuffer(sql).append(" and id='").append(
					filter.getId().replace("'", "''")).append("'").toString();
			return sql;
		}
		if (filter.getIsuse() != -1) {
			sql = new StringBuffer(sql).append(" and ISUSE=").append(
					filter.getIsuse()).toString();
		}
		return sql;
	}

	/**
	 * Copies the row the caller has already moved to with next(); the cursor is not advanced.
	 * ISUSE is read as a boolean, matching the 1 or 0 written by save.
	 */
	private KPIRuleInfo RStoInfo(ResultSet rs) throws Exception {
		KPIRuleInfo ki = new KPIRuleInfo();
		if (rs == null) {
			return null;
		}

		try {
			ki.setId(rs.getString("ID"));
			ki.setCycle(rs.getInt("CYCLE"));
			ki.setF1(rs.getString("F1"));
			ki.setF2(rs.getString("F2"));
			ki.setF3(rs.getString("F3"));
			ki.setIsuse(rs.getBoolean("ISUSE"));
			ki.setKpi(rs.getString("KPI_ID"));
			ki.setName(rs.getString("PM_NAME"));
			ki.setOptionStyle(rs.getString("OPTION_STYLE"));
			ki.setTokpiid(rs.getString("TOKPIID"));
			ki.setTomoid(rs.getString("TOMOID"));
			ki.setType(rs.getString("TYPE"));
		} catch (Exception e) {
			throw e;
		}
		return ki;
	}

	public KPIRuleInfo findRuleById(String id) throws Exception {
		Filter f = new Filter();
		f.setId(id);
		// Asks for page 1 of size 1; when no row has this id the list is empty and get(0) throws
		// IndexOutOfBoundsException.
		List items = this.findByFilter(f, 1, 1);
		return (KPIRuleInfo) items.get(0);
	}

	/**
	 * Pages with nested rownum queries: the count sizes the last page, the middle query keeps the
	 * first curpage*pagesize rows by id descending, and the outer query keeps the final len of
	 * those, returned by id descending.
	 */
	public List findByFilter(Filter filter, int pagesize, int curpage)
			throws Exception {
		String sql = "";
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		List items = new ArrayList();
		int count = 0;
		int len = 0;
		try {
			sql = new StringBuffer("select count(*) as c from td_tt_kpi_pm ")
					.append(getWhereByFilter(filter)).toString();
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			if (rs.next()) {
				count = rs.getInt("c");
			}
			rs.close();
			ps.close();

			sql = new StringBuffer("select * from td_tt_kpi_pm ").append(
					getWhereByFilter(filter)).toString();
			// rownum counts rows in the order the subquery yields them, so sorting by id
			// descending here makes the cut keep the highest ids.
			sql = new StringBuffer(sql).append("order by id desc").toString();
			// Re-sorting ascending brings the requested page's rows to the front for the outer
			// rownum cut.
			sql = new StringBuffer("select * from (").append(sql).append(
					") where rownum<=").append(curpage * pagesize).append(
					" order by id asc").toString();

			// On the last page only the remainder is taken: count 25, pagesize 10, curpage 3 gives
			// 30 > 25 and len 25 - 20 = 5, rows 21 to 25. A page past the end gives len zero or
			// below and an empty list.
			if ((curpage * pagesize) > count) {
				len = count - (curpage - 1) * pagesize;
			} else {
				len = pagesize;
			}
			sql = new StringBuffer("select * from (").append(sql).append(
					") where rownum<= ").append(len).append(" order by id desc")
					.toString();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				items.add(RStoInfo(rs));
			}
			rs.close();

		} catch (Exception e) {
			throw e;
		} finally {
			// Only the last statement is handed over here; the count statement was closed above
			// before ps was reused.
			BeanUtil.closeResource(conn, ps);
		}
		return items;
	}

	/**
	 * Reads the row before deleting it so clearRuntime still knows the rule's cycle, type and kpi.
	 * An unknown id deletes nothing and leaves runtime state alone.
	 */
	public void remove(String id) throws Exception {
		String sql = "";
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		KPIRuleInfo ki = null;
		try {
			sql = "select * from td_tt_kpi_pm where id=?";
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				ki = RStoInfo(rs);
			}
			rs.close();
			ps.close();

			sql = "delete from td_tt_kpi_pm where id=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			ps.executeUpdate();
			
			if (ki != null) {
				clearRuntime(ki);
				// Cycle-0 rules also keep live data in performanceData under the rule id, which is
				// dropped too.
				if (ki.getCycle() == 0) {
					synchronized (PerformanceListener.performanceData) {
						PerformanceListener.performanceData.remove(id);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(conn, ps);
		}
	}

	/**
	 * Clears the kpiRule entry and cleanup timer, or the Quartz job, held for a rule's stored
	 * setting.
	 */
	private void clearRuntime(KPIRuleInfo old) throws Exception {
		if (old.getCycle() == 0) {
			// Rebuilds the same "type_kpi" key save used, e.g. type "1" and kpi "5" give "1_5", so
			// it must get the stored settings, not edited ones.
			String key = new StringBuffer(String.valueOf(old.getType()))
					.append("_").append(old.getKpi()).toString();
			synchronized (PerformanceListener.kpiRule) {
				List list = (ArrayList) PerformanceListener.kpiRule.get(key);
				if (list != null) {
					Iterator iter = list.iterator();
					while (iter.hasNext()) {
						KPIRuleInfo ruleInfo = (KPIRuleInfo) iter.next();
						if (ruleInfo != null && old.getId().equals(ruleInfo.getId())) {
							iter.remove();
							break;
						}
					}
				}
			}
			synchronized (PerformanceListener.removePassDataTimers) {
				KPITask kt = (KPITask) PerformanceListener.removePassDataTimers
						.get(old.getId());
				if (kt != null) {
					kt.close();
				}
				// The map entry is removed even when no timer was registered.
				PerformanceListener.removePassDataTimers.remove(old.getId());
			}
		} else {
			QuartzManager.removeJob(old.getId());
		}
	}

	/**
	 * A null rule is ignored. A null or empty id means insert with a fresh UID; otherwise the row
	 * is updated, state from the stored version is cleared, and the new settings are registered
	 * again if the rule is enabled.
	 */
	public void save(KPIRuleInfo info) throws Exception {
		String sql = "";
		PreparedStatement ps = null;
		Connection conn = null;
		if (info == null) {
			return;
		}

		try {
			conn = source.getConnection();
			if (info.getId() != null && !info.getId().equals("")) { // 更新
				Filter oldFilter = new Filter();
				oldFilter.setId(info.getId());
				// Read before the update so clearRuntime sees the old cycle, type and kpi; a rule
				// moved from cycle 0 to 2 has its kpiRule entry and timer dropped before its
				// Quartz job is added.
				List olds = this.findByFilter(oldFilter, 1, 1);
				sql = "update td_tt_kpi_pm set CYCLE=?,F1=?,F2=?,F3=?,ISUSE=?,KPI_ID=?,PM_NAME=?,OPTION_STYLE=?,TOKPIID=?,TOMOID=?,TYPE=? where id=?";
				ps = conn.prepareStatement(sql);
				ps.setInt(1, info.getCycle());
				ps.setString(2, info.getF1());
				ps.setString(3, info.getF2());
				ps.setString(4, info.getF3());
				ps.setInt(5, info.isIsuse() ? 1 : 0);
				ps.setString(6, info.getKpi());
				ps.setString(7, info.getName());
				ps.setString(8, info.getOptionStyle());
				ps.setString(9, info.getTokpiid());
				ps.setString(10, info.getTomoid());
				ps.setString(11, info.getType());
				ps.setString(12, info.getId());
				ps.executeUpdate();
				// An id with no stored row updates nothing and skips the teardown.
				if (!olds.isEmpty()) {
					clearRuntime((KPIRuleInfo) olds.get(0));
				}
				
				if (info.isIsuse()) { // 启用
					if (info.getCycle() == 0) { // 立即执行
						// 立即聚合

						String key = new StringBuffer(String.valueOf(info
								.getType())).append("_").append(
								info.getKpi()).toString();

						synchronized (PerformanceListener.kpiRule) {
							List list = (ArrayList) PerformanceListener.kpiRule
									.get(key);
							if (list != null) {
								Iterator iter = list.iterator();
								while (iter.hasNext()) {
									KPIRuleInfo ruinfo = (KPIRuleInfo)iter.next();
									if (ruinfo != null) {
										// An entry with the same id is replaced so the list holds
										// the new settings once.
										if (info.getId().equals(ruinfo.getId())) {
											iter.remove();
											break;
										}
									}
								}
							} else {
								list = new ArrayList();
							}
							list.add(info);
							PerformanceListener.kpiRule.put(key, list);
						}

						synchronized (PerformanceListener.removePassDataTimers) {
							KPITask kt = (KPITask) PerformanceListener.removePassDataTimers
									.get(info.getId());
							if (kt != null) {
								kt.close();
							}
							// A cancelled Timer cannot schedule again, so a new KPITask replaces
							// the closed one.
							kt = new KPITask(info.getId(), 0, this.source);
							kt.execute(info);
							PerformanceListener.removePassDataTimers.put(
									info.getId(), kt);
						}
					} else {
						QuartzManager.removeJob(info.getId());
						// cycle indexes scheduleExprs and must lie within that array; removing
						// first keeps one job per rule id.
						QuartzManager.addJob(info.getId(),
								new AccJob(),
								KPIRuleInfo.scheduleExprs[info.getCycle()]);
					}
				} else { // 停用
					if (info.getCycle() == 0) { // 立即执行
						String key = new StringBuffer(String.valueOf(info
								.getType())).append("_").append(
								info.getKpi()).toString();
						
						synchronized (PerformanceListener.kpiRule) {
							List list = (ArrayList) PerformanceListener.kpiRule
									.get(key);
							if (list != null) {
								Iterator iter = list.iterator();
								while (iter.hasNext()) {
									KPIRuleInfo ruleInfo = (KPIRuleInfo) iter
											.next();
									if (ruleInfo != null) {
										String ruleId = ruleInfo.getId();
										if (info.getId().equals(ruleId)) {
											iter.remove();
											break;
										}
									}
								}
							}
							PerformanceListener.kpiRule.put(key, list);
						}

						synchronized (PerformanceListener.removePassDataTimers) {
							KPITask kt = (KPITask) PerformanceListener.removePassDataTimers
									.get(info.getId());
							if (kt != null) {
								kt.close();
							}
							PerformanceListener.removePassDataTimers.remove(info
									.getId());
						}
					} else {
						QuartzManager.removeJob(info.getId());
					}
				}
			} else { // 新增
				// The caller's object receives the generated id, so it carries it after save
				// returns.
				info.setId(new UID().toString());
				sql = "insert into td_tt_kpi_pm(ID,CYCLE,F1,F2,F3,ISUSE,KPI_ID,PM_NAME,OPTION_STYLE,TOKPIID,TOMOID,TYPE) values(?,?,?,?,?,?,?,?,?,?,?,?)";
				ps = conn.prepareStatement(sql);
				ps.setString(1, info.getId());
				ps.setInt(2, info.getCycle());
				ps.setString(3, info.getF1());
				ps.setString(4, info.getF2());
				ps.setString(5, info.getF3());
				ps.setInt(6, info.isIsuse() ? 1 : 0);
				ps.setString(7, info.getKpi());
				ps.setString(8, info.getName());
				ps.setString(9, info.getOptionStyle());
				ps.setString(10, info.getTokpiid());
				ps.setString(11, info.getTomoid());
				ps.setString(12, info.getType());
				ps.executeUpdate();

				if (info.isIsuse()) { // 启用
					if (info.getCycle() == 0) {
						String key = new StringBuffer(String.valueOf(info
								.getType())).append("_").append(
								info.getKpi()).toString();
						
						synchronized (PerformanceListener.kpiRule) {
							List list = (ArrayList) PerformanceListener.kpiRule
									.get(key);
							if (list == null) {
								list = new ArrayList();
							}
							list.add(info);
							PerformanceListener.kpiRule.put(key, list);
						}
						// 立即聚合
						KPITask kt = new KPITask(info.getId(), 0, source);
						kt.execute(info);
						synchronized (PerformanceListener.removePassDataTimers) {
							PerformanceListener.removePassDataTimers.put(info
									.getId(), kt);
						}
					} else {
						QuartzManager.addJob(info.getId(),
								new AccJob(),
								KPIRuleInfo.scheduleExprs[info.getCycle()]);
					}
				}
			}
		} catch (Exception e) {
			// Errors are printed, logged and rethrown, so the caller still sees the failure.
			e.printStackTrace();
			logger.error(new StringBuffer().append(e).toString());
			throw e;
		} finally {
			BeanUtil.closeResource(conn, ps);
		}
	}

	/**
	 * type 0 inserts a row with begintime as PERID; any other type updates ITEMS and CURR_VALUE of
	 * that row, leaving END_TIME and TOTAL_VALUE as first written.
	 */
	public void saveData(DataInfo di, int type) throws Exception {
		String sql = "";
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			conn = source.getConnection();
			if (type == 0) {
				sql = "insert into TD_TT_KPI_SNAP(KID,PERID,END_TIME,ITEMS,TOTAL_VALUE,CURR_VALUE) values(?,?,?,?,?,?)";
				ps = conn.prepareStatement(sql);
				ps.setString(1, di.getKid());
				ps.setLong(2, di.getBegintime());
				ps.setLong(3, di.getEndtime());
				ps.setString(4, di.getValues());
				ps.setInt(5, di.getTotalcount());
				ps.setInt(6, di.getCurrcount());
				ps.executeUpdate();
			} else {
				sql = "update TD_TT_KPI_SNAP set ITEMS=?,CURR_VALUE=? where kid=? and perid=?";
				ps = conn.prepareStatement(sql);
				ps.setString(1, di.getValues());
				ps.setInt(2, di.getCurrcount());
				ps.setString(3, di.getKid());
				ps.setLong(4, di.getBegintime());
				ps.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(conn, ps);
		}

	}

	/**
	 * Deletes one rule's snapshot for one period; a missing row is not an error.
	 */
	public void removeData(String kid, long perid) throws Exception {
		String sql = "";
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		try {
			conn = source.getConnection();
			sql = "delete from td_tt_kpi_snap where kid=? and  PERID=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, kid);
			ps.setLong(2, perid);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			BeanUtil.closeResource(conn, ps);
		}
	}

	/**
	 * Returns an empty DataInfo, not null, when no row matches. Both begintime and ttime come from
	 * PERID, and CURR_VALUE is not read back.
	 */
	public DataInfo findData(String kid, long perid) throws Exception {
		String sql = "";
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		DataInfo di = new DataInfo();
		try {
			conn = source.getConnection();
			sql = "select * from td_tt_kpi_snap where kid=? and  PERID=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, kid);
			ps.setLong(2, perid);
			rs = ps.executeQuery();
			if (rs.next()) {
				di.setBegintime(rs.getLong("perid"));
				di.setEndtime(rs.getLong("END_TIME"));
				di.setTtime(rs.getLong("perid"));
				di.setTotalcount(rs.getInt("TOTAL_VALUE"));
				di.setKid(rs.getString("kid"));
				di.setValues(rs.getString("ITEMS"));
			}
			rs.close();
		} catch (Exception e) {
			throw e;
		} finally {
			BeanUtil.closeResource(conn, ps);
		}
		return di;
	}

	/**
	 * Removes each id in array order through remove; the first exception stops the loop and
	 * becomes false, while a null array returns true.
	 */
	public boolean deleteKpiRecords(String[] ids){
		boolean isreturn = true;
		try {
			if(ids!=null) {
				for(int i=0;i<ids.length;i++) {			
					this.remove(ids[i]);		
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
			isreturn = false;
		}
		return isreturn;
	}
}
