package com.ralsarex.toptea.stubs.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle package PKG_EVALUATE_INDICATOR of the KPI scoring database (062_jskh),
 * whose procedures are H2 aliases (sql/jskh.sql) running in the caller's transaction. What they do
 * is worked out from their callers and the tables: after scores of a day are written or adjusted,
 * p_daily_rank ranks the cities of that day; after a day of an earlier month is adjusted,
 * p_monthly_evalute evaluates that month again.
 */
public class PkgEvaluateIndicator {

	// a city's total is the sum of its KPIs one level below a root, as the score pages add it
	private static final String TOTAL_KPIS = "cid in (select z.oid from KPI_CATEGORY_JS_LOCALE z where z.parent_oid in "
			+ "(select m.oid from KPI_CATEGORY_JS_LOCALE m where m.parent_oid is null))";

	/**
	 * For the date (yyyyMMdd, or yyyyMM00 for a month) ranks the cities in each KPI by score, the
	 * adjusted one where set, and overall by total, highest first; equal scores share a rank and the
	 * next rank skips past them.
	 */
	public static void pDailyRank(Connection con, String date) throws SQLException {
		update(con, "update KPI_SCORE_JS_LOCALE t set t.rank = (select count(*) + 1 from KPI_SCORE_JS_LOCALE s"
				+ " where s.cid = t.cid and s.kpi_date = t.kpi_date"
				+ " and nvl(s.adjusted_score, s.original_score) > nvl(t.adjusted_score, t.original_score)) where t.kpi_date = ?",
				new String[] { date });
		update(con, "delete from KPI_RANK_JS_LOCALE where create_date = ?", new String[] { date });
		update(con, "insert into KPI_RANK_JS_LOCALE (areacode, create_date, rank) select areacode, kpi_date,"
				+ " rank() over (order by sum(nvl(adjusted_score, original_score)) desc) from KPI_SCORE_JS_LOCALE"
				+ " where kpi_date = ? and " + TOTAL_KPIS + " group by areacode, kpi_date", new String[] { date });
	}

	/**
	 * For the month (yyyyMM00) gives each city's KPI the mean of its scores over the days of that
	 * month as the month's original score, adding the month's row where it is missing, then ranks
	 * the month.
	 */
	public static void pMonthlyEvalute(Connection con, String month) throws SQLException {
		String days = month.substring(0, 6) + "__";
		String mean = "select avg(nvl(d.adjusted_score, d.original_score)) from KPI_SCORE_JS_LOCALE d"
				+ " where d.cid = t.cid and d.areacode = t.areacode and d.kpi_date like ? and d.kpi_date <> ?";
		update(con, "update KPI_SCORE_JS_LOCALE t set t.original_score = (" + mean + ") where t.kpi_date = ? and exists ("
				+ mean + ")", new String[] { days, month, month, days, month });
		update(con, "insert into KPI_SCORE_JS_LOCALE (oid, cid, areacode, original_score, kpi_date, created_time, statistics_flag)"
				+ " select ? || areacode || cid, cid, areacode, avg(nvl(adjusted_score, original_score)), ?, sysdate, 0"
				+ " from KPI_SCORE_JS_LOCALE t where kpi_date like ? and kpi_date <> ? and not exists (select 1 from"
				+ " KPI_SCORE_JS_LOCALE m where m.cid = t.cid and m.areacode = t.areacode and m.kpi_date = ?)"
				+ " group by cid, areacode", new String[] { month, month, days, month, month });
		pDailyRank(con, month);
	}

	private static void update(Connection con, String sql, String[] params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
