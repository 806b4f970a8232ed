package com.ralsarex.toptea.jmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

/**
 * Each BOSS parameter browse, paged and filtered through its page's form (Chinese text as the page
 * sends it), against rows put in the database stand-in.
 */
public class JmccTest {
	private static Client client;

	@BeforeClass
	public static void start() {
		WebApp.start();
		WebApp.update("insert into param.sm_sp_code_def values ('SP1','S1','江苏集团','20100101','20201231','Y'),('SP2','S2','集团客户','20100101','20201231','N'),('SP3','S3','Beta','20110101','20201231','Y')");
		WebApp.update("insert into param.edge_roam_def values ('M1','L1','C1','A1','H1','T1','20100101','20201231'),('M2','L2','C2','A2','H2','T2','20110101','20201231')");
		WebApp.update("insert into param.lac_def values ('L1','A1','C1'),('L2','A1','C9')");
		WebApp.update("insert into param.home_county_def values ('A1','C1','南京','鼓楼')");
		WebApp.update("insert into param.provincial_msc_def values ('M1','江南','E','A1','first','N'),('M2','江北','W','A2','second','S')");
		WebApp.update("insert into param.domestic_msc_def values ('N1','A1','20100101','20201231'),('N2','A1','20100101','20201231'),('N3','A2','20100101','20201231')");
		WebApp.update("insert into custcare.dict_partition values ('P1','北区'),('P2','南区')");
		WebApp.update("insert into custcare.partition_cell values ('P1','L1','C1',timestamp '2010-01-01 10:00:00',timestamp '2010-12-31 00:00:00'),('P2','L2','C2',timestamp '2011-01-01 10:00:00',null)");
		client = WebApp.login();
	}

	@Test
	public void spCodesOfTheGroupOnly() {
		String page = client.get("/jmcc/jtdx.jsp");
		assertTrue(page, page.contains("count: 2") && page.contains("SP1") && page.contains("SP3"));
		assertFalse(page.contains("SP2"));
		// a date typed with dashes matches the stored digits
		page = client.submit("POST", "/jmcc/jtdx.jsp", "UTF-8", "sp_name", "集团", "begin_time", "2010-01-01");
		assertTrue(page, page.contains("count: 1") && page.contains("SP1") && !page.contains("SP3"));
	}

	@Test
	public void edgeRoamingCells() {
		String page = client.submit("POST", "/jmcc/bjmy.jsp", "UTF-8", "cell_type", "T2", "begin_date", "2011/01/01");
		assertTrue(page, page.contains("count: 1") && page.contains("H2") && !page.contains("H1"));
	}

	@Test
	public void lacsWithTheirCountyOnly() {
		String page = client.submit("POST", "/jmcc/bosslac.jsp", "UTF-8", "area_code", "南");
		assertTrue(page, page.contains("count: 1") && page.contains("鼓楼"));
		assertFalse(page.contains("L2"));
	}

	@Test
	public void provincialMscs() {
		String page = client.submit("POST", "/jmcc/bossmsc.jsp", "UTF-8", "msc_name", "北");
		assertTrue(page, page.contains("count: 1") && page.contains("second") && !page.contains("first"));
	}

	@Test
	public void nationalMscsPaged() {
		String page = client.submit("POST", "/jmcc/jtpfmsc.jsp", "UTF-8", "num", "2", "unit", "2");
		assertTrue(page, page.contains("count: 3") && page.contains("N3"));
		assertFalse(page.contains("N1") || page.contains("N2"));
	}

	@Test
	public void partitionCellsOfEachCustomerCareDatabase() {
		for (String db : new String[] { "11", "21", "31", "41" }) {
			String page = client.submit("POST", "/jmcc/bossview.jsp", "UTF-8", "db", db, "partition_name", "北", "start_date", "2010-01-01 00:00:00");
			assertTrue(db + page, page.contains("database " + db + " count: 1") && page.contains("北区") && !page.contains("南区"));
		}
		// the end date picks a one-day window from the moment given
		assertTrue(client.submit("POST", "/jmcc/bossview.jsp", "UTF-8", "end_date", "2010-12-30 12:00:00").contains("count: 1"));
		assertTrue(client.submit("POST", "/jmcc/bossview.jsp", "UTF-8", "end_date", "2010-12-29 12:00:00").contains("count: 0"));
	}
}
