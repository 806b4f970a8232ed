package com.ralsarex.toptea.sysmgr.swp.jskh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.swp.jskh.ts.TSManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

/**
 * City KPI scores by day and month, their adjustment, and the complaint-rate runs, against rows
 * put in the database stand-in. Three cities; the KPIs 10100 (children 10101, 10102) and 10200
 * one level below the root 10000 make a city's total.
 */
public class JskhTest {
	private static Client client;

	@BeforeClass
	public static void start() {
		WebApp.start();
		WebApp.update("insert into KPI_AREA_CODE values ('01','Nanjing'),('02','Suzhou'),('03','Wuxi')");
		WebApp.update("insert into KPI_CATEGORY_JS_LOCALE (oid,name,max_point,parent_oid) values ('10000','total',100,null),"
				+ "('10100','service',10,'10000'),('10101','speed',5,'10100'),('10102','quality',5,'10100'),('10200','network',10,'10000')");
		// a day: totals Nanjing 7+8, Suzhou 10+6, Wuxi 6+9; a month: Nanjing 9+9, Suzhou 8+8, Wuxi 9+9
		score("20240105", "01", new double[] { 7, 4, 3, 8 });
		score("20240105", "02", new double[] { 10, 5, 5, 6 });
		score("20240105", "03", new double[] { 6, 2, 4, 9 });
		score("20240100", "01", new double[] { 9, 5, 4, 9 });
		score("20240100", "02", new double[] { 8, 4, 4, 8 });
		score("20240100", "03", new double[] { 9, 4, 5, 9 });
		score("20230315", "01", new double[] { 7, 4, 3, 8 });
		score("20230315", "02", new double[] { 10, 5, 5, 6 });
		WebApp.update("call PKG_EVALUATE_INDICATOR.p_daily_rank('20240105')");
		WebApp.update("insert into icdrpt.t_ucp_cityinfo values ('14','Nanjing'),('15','Suzhou')");
		WebApp.update("insert into t_ucp_cityinfo values ('01','14'),('02','15')");
		client = WebApp.login();
	}

	private static void score(String date, String city, double[] scores) {
		String[] kpis = { "10100", "10101", "10102", "10200" };
		for (int i = 0; i < kpis.length; i++) {
			WebApp.update("insert into KPI_SCORE_JS_LOCALE (oid,cid,areacode,original_score,kpi_date,statistics_flag) values (?,?,?,?,?,0)",
					date + city + kpis[i], kpis[i], city, scores[i], date);
		}
	}

	@Test
	public void dailyAndMonthlyScoresAndChildKpis() {
		String page = client.get("/jskh/score.jsp?date=20240105");
		assertTrue(page, page.contains("<td>1</td><td>Suzhou</td><td>16.0</td>") && page.contains("<td>2</td><td>Wuxi</td><td>15.0</td>")
				&& page.contains("<td>2</td><td>Nanjing</td><td>15.0</td>") && page.contains("service</a>"));
		// a month is ranked by its totals
		page = client.get("/jskh/score.jsp?date=202401");
		assertTrue(page, page.contains("<td>1</td><td>Nanjing</td><td>18.0</td>") && page.contains("<td>1</td><td>Wuxi</td><td>18.0</td>")
				&& page.contains("<td>3</td><td>Suzhou</td><td>16.0</td>"));
		page = client.get("/jskh/kpiScore.jsp?kpi=10100&date=20240105");
		assertTrue(page, page.contains("<td>1</td><td>Suzhou</td><td>10.0</td>") && page.contains("<td>3</td><td>Wuxi</td><td>6.0</td>")
				&& page.contains("<option value=\"10101#5.0\">speed</option>"));
		// the child chosen in the list is shown with its own rank
		page = client.get("/jskh/kpiScore.jsp?kpi=10102%235.0&date=20240100");
		assertTrue(page, page.contains("<td>1</td><td>Wuxi</td><td>5.0</td>") && page.contains("<td>2</td><td>Nanjing</td><td>4.0</td>"));
		page = client.get("/jskh/adjust.jsp?action=score&kpi_id=10100&city=03&date=20240105");
		assertTrue(page, page.contains("<td>speed</td><td>5.0</td><td>2.0</td>") && page.contains("<td>quality</td><td>5.0</td><td>4.0</td>"));
	}

	@Test
	public void adjustingAScoreSumsItsParentLogsAndRanksAgain() {
		String page = client.post("/jskh/search.do", "method", "modify", "action", "score", "city", "01", "date", "20230315",
				"kpi_id", "10101", "ori_score", "4.0", "value_cut", "5", "reason", "数据迟报", "staFlag", "1");
		assertTrue(page, page.contains("<td>1</td><td>Nanjing</td><td>16.0</td>") && page.contains("<td>1</td><td>Suzhou</td><td>16.0</td>"));
		Map<String, Object> row = WebApp.query("select adjusted_score, statistics_flag, rank from KPI_SCORE_JS_LOCALE where oid='202303150110101'").get(0);
		assertEquals("5.0 1 1", row.get("ADJUSTED_SCORE") + " " + row.get("STATISTICS_FLAG") + " " + row.get("RANK"));
		assertEquals(8.0, WebApp.query("select adjusted_score from KPI_SCORE_JS_LOCALE where oid='202303150110100'").get(0).get("ADJUSTED_SCORE"));
		row = WebApp.query("select * from KPI_LOG_JS_LOCALE where ref_oid='202303150110101'").get(0);
		assertEquals("4.0 5.0 数据迟报", row.get("ORIGINAL_SCORE") + " " + row.get("ADJUSTED_SCORE") + " " + row.get("HCH_SUBJECT"));
		assertEquals(2, WebApp.query("select * from KPI_RANK_JS_LOCALE where create_date='20230315' and rank=1").size());
		// a day of an earlier month evaluates that month again
		assertEquals(2, WebApp.query("select * from KPI_RANK_JS_LOCALE where create_date='20230300'").size());
	}

	@Test
	public void dailyComplaintRun() throws Exception {
		// the run takes yesterday and counts the month up to the day before it
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		WebApp.update("insert into icdrpt.t_pbh_daylog_auditsrtypeee values ('14',0,20,'9999100',to_date(?,'yyyy-mm-dd')),"
				+ "('15',95,5,'9999100',to_date(?,'yyyy-mm-dd')),('15',50,50,'other',to_date(?,'yyyy-mm-dd'))", day, day, day);
		WebApp.update("insert into icdrpt.t_pbh_daylog_auditsrtypeers values ('14',0,10,'9999100',to_date(?,'yyyy-mm-dd')),"
				+ "('15',90,10,'9999100',to_date(?,'yyyy-mm-dd'))", day, day);
		((TSManager) WebApp.bean("tsManager")).scheduler();
		String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
		List<Map<String, Object>> rows = WebApp.query("select tstype, orgaid, rate, avgrate, kf from kpi_ts_detail_js_locale where tsdate=? order by tstype, orgaid",
				yesterday.substring(0, 4) + "-" + yesterday.substring(4, 6) + "-" + yesterday.substring(6));
		assertEquals("[{TSTYPE=accept, ORGAID=14, RATE=0.0, AVGRATE=0.7916666666666666, KF=3.0}, {TSTYPE=accept, ORGAID=15, RATE=0.95, AVGRATE=0.7916666666666666, KF=0.0}, "
				+ "{TSTYPE=accept, ORGAID=90000000, RATE=0.7916666666666666, AVGRATE=0.7916666666666666, KF=0.0}, "
				+ "{TSTYPE=toaudit, ORGAID=14, RATE=0.0, AVGRATE=0.8181818181818182, KF=3.0}, {TSTYPE=toaudit, ORGAID=15, RATE=0.9, AVGRATE=0.8181818181818182, KF=0.0}, "
				+ "{TSTYPE=toaudit, ORGAID=90000000, RATE=0.8181818181818182, AVGRATE=0.8181818181818182, KF=0.0}]", rows.toString());
		assertEquals("[{CID=10190, AREACODE=01, ORIGINAL_SCORE=-6.0, RANK=2}, {CID=10190, AREACODE=02, ORIGINAL_SCORE=0.0, RANK=1}, "
				+ "{CID=10191, AREACODE=01, ORIGINAL_SCORE=-3.0, RANK=2}, {CID=10191, AREACODE=02, ORIGINAL_SCORE=0.0, RANK=1}, "
				+ "{CID=10192, AREACODE=01, ORIGINAL_SCORE=-3.0, RANK=2}, {CID=10192, AREACODE=02, ORIGINAL_SCORE=0.0, RANK=1}]",
				WebApp.query("select cid, areacode, original_score, rank from KPI_SCORE_JS_LOCALE where kpi_date=? order by cid, areacode", yesterday).toString());
	}

	@Test
	public void quarterFigures() throws Exception {
		WebApp.update("insert into icdrpt.t_pbh_daylog_auditsrtypeee values ('14',60,40,'9999100',date '2023-11-10'),('15',90,10,'9999100',date '2023-12-31'),"
				+ "('15',1,1,'9999100',date '2024-01-01')");
		((TSManager) WebApp.bean("tsManager")).getQuarter("20234", "2023-10-01", "2023-12-31");
		assertEquals("[{ORGAID=14, VALUE=0.6}, {ORGAID=15, VALUE=0.9}, {ORGAID=90000000, VALUE=0.75}]",
				WebApp.query("select orgaid, value from kpi_ts_js_locale where typeid='accept' and quarter='20234' order by orgaid").toString());
		assertEquals(3, WebApp.query("select * from kpi_ts_js_locale where typeid='toaudit' and quarter='20234' and value='0.0'").size());
		// a failed province average query reaches the caller instead of giving no figures
		try {
			((TSManager) WebApp.bean("tsManager")).getQTSAVGInfo("accept", "2023-10-01", "2023-12-32");
			fail("no error for a day that does not exist");
		} catch (SQLException e) {
		}
	}

	@Test
	public void monthlyComplaintRunWithItsCoefficients() {
		// the daily figures of the 1st of the next month cover the whole month
		WebApp.update("insert into kpi_ts_detail_js_locale values ('2023-12-01','accept','14','Nanjing','80','20','0.8','0.875','0.78','0','0','3')");
		WebApp.update("insert into kpi_ts_detail_js_locale values ('2023-12-01','accept','15','Suzhou','95','5','0.95','0.875','0.9','0','0','3')");
		String page = client.post("/jskh/tsMonthly.jsp", "month", "202311", "accoefficient", "1", "tccoefficient", "1");
		assertTrue(page, page.contains("202311"));
		// Nanjing: D = (0.8 - 0.78) / (0.875 - 0.8), so 3 * (1 - D) is taken off
		Map<String, Object> row = WebApp.query("select kf, df from kpi_ts_detail_js_locale where tsdate='202311' and orgaid='14'").get(0);
		assertEquals(2.2, (Double) row.get("KF"), 1e-9);
		List<Map<String, Object>> scores = WebApp.query("select original_score from KPI_SCORE_JS_LOCALE where kpi_date='20231100' and cid='10190' order by areacode");
		assertEquals(0.8, (Double) scores.get(0).get("ORIGINAL_SCORE"), 1e-9);
		assertEquals(3.0, (Double) scores.get(1).get("ORIGINAL_SCORE"), 1e-9);
	}
}
