package com.ralsarex.toptea.sysmgr.fm.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.domain.UserInfo;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;
import com.ralsarex.toptea.context.impl.MapContext;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.impl.AlarmFindManagerImpl;
import com.ralsarex.toptea.sysmgr.fm.ext.impl.AlarmStatManagerImpl;
import com.ralsarex.toptea.sysmgr.fm.ext.impl.TimerForGetDataImpl;
import com.ralsarex.toptea.test.WebApp;

public class AlarmFindTest {
	static AlarmFindManagerImpl finder;
	static MoInfo host;

	static MoInfo disk;

	static MapContext context = new MapContext();

	@BeforeClass
	public static void start() {
		WebApp.start();
		finder = (AlarmFindManagerImpl) WebApp.bean("alarmFindManager");
		UserInfo admin = new UserInfo();
		admin.setId("admin");
		context.setAttribute(Context.USER, admin);
		ContextHelper.addContext(ContextHelper.TYPE_LOCAL, context);
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType("fmexthost");
		meta.setCaption("fmexthost");
		cm.createMetadata(meta);
		host = new MoInfo(cm.findMetadataByType("fmexthost"), "ext host", null);
		host.setDn("ext host");
		host.setAttributes(new Properties());
		host = cm.createMo(host);
		disk = new MoInfo(cm.findMetadataByType("fmexthost"), "ext disk", host);
		disk.setDn("ext disk");
		disk.setAttributes(new Properties());
		disk = cm.createMo(disk);
	}

	@AfterClass
	public static void signOut() {
		context.reset();
	}

	static String alarm(String content, int grade) {
		EventInfo e = new EventInfo();
		e.setMoId(disk.getId());
		e.setSource("fmext");
		e.setCode(content);
		e.setGrade(grade);
		e.setContent(content);
		e.setTime(System.currentTimeMillis());
		return ((AlarmManager) WebApp.bean("alarmManager")).alert(e);
	}

	@Test
	public void findsCurrentAlarmsByFilterPagedAndRemovesThem() throws Exception {
		String full = alarm("ext disk full", 3);
		String slow = alarm("ext disk slow", 1);
		alarm("ext cpu high", 2);
		// SYSDATE bounds the query, and the database stand-in rounds the alarm times to whole seconds
		Thread.sleep(1000);
		WebApp.update("UPDATE TF_TT_ALARM SET ALARM_FIRSTOCCURTIME = ? WHERE ALARM_ID = ?", new Timestamp(System.currentTimeMillis() - 3600000L), full);
		AlarmFilter filter = new AlarmFilter();
		filter.setNode("hosts#" + host.getId());
		filter.setContent("ext disk");
		// a page of one holds the newest alarm
		filter.setPageNum(1);
		assertEquals(slow, ((AlarmInfo) finder.findCurrentAlarmByFilter(filter).get(0)).getAlarmId());
		filter.setPageNum(10);
		ArrayList found = finder.findCurrentAlarmByFilter(filter);
		assertEquals(2, found.size());
		filter.setGrade(2);
		found = finder.findCurrentAlarmByFilter(filter);
		assertEquals(1, found.size());
		AlarmInfo info = (AlarmInfo) found.get(0);
		assertEquals(full, info.getAlarmId());
		assertEquals("ext disk", info.getMo());
		assertEquals(disk.getDotPath(), info.getPath());

		WebApp.update("UPDATE TF_TT_ALARM SET CASE_ID = 'case 7' WHERE ALARM_ID = ?", full);
		finder.removeAlarms(new String[] { full }, "handled", null);
		assertEquals(0, finder.findCurrentAlarmByFilter(filter).size());
		found = finder.findHistoryAlarmByFilter(filter);
		assertEquals(1, found.size());
		// the cleared alarm keeps its case id beside the user who cleared it
		assertEquals("case 7", ((AlarmInfo) found.get(0)).getCaseId());
		assertEquals("admin", ((AlarmInfo) found.get(0)).getDischargeUser());
	}

	@Test
	public void savesChangesAndDeletesFinderViews() {
		finder.saveView("disk view", "disks", "content=disk;grade=3");
		ArrayList<ViewInfo> mine = finder.getView("0");
		ViewInfo view = mine.get(mine.size() - 1);
		assertEquals("content=disk;grade=3", view.getViewContent());
		assertEquals("系统管理员", view.getCreatorName());
		finder.alterView(view.getViewId(), "disk view 2", "disks", "content=disk;grade=4");
		assertEquals("content=disk;grade=4", WebApp.query("select VIEW_CONTENT1||VIEW_CONTENT2||VIEW_CONTENT3 C from TF_TT_ALARMVIEW where VIEW_ID = ?", view.getViewId()).get(0).get("C"));
		finder.deleteView(view.getViewId(), "0");
		assertTrue(WebApp.query("select * from TF_TT_ALARMVIEW where VIEW_ID = ?", view.getViewId()).isEmpty());
	}

	@Test
	public void timerStoresHourlyAndMonthlyStatisticsTheFinderShows() throws Exception {
		alarm("ext memory low", 4);
		Thread.sleep(1000);
		TimerForGetDataImpl timer = (TimerForGetDataImpl) WebApp.bean("timerForGetData");
		timer.insertTodayTimeData();
		timer.insertCurrentTimeData();
		timer.insertHistoryGradeData();
		int live = ((Number) WebApp.query("select count(*) C from TF_TT_ALARM").get(0).get("C")).intValue();
		int[] current = finder.getCurrentTimeData();
		assertEquals(live, current[24]);
		int[] today = finder.getTodayTimeData();
		assertTrue(today[today.length - 1] >= 1);
		assertEquals(1, WebApp.query("select * from TP_TT_STAT_ALARMTIME where TIMEFLAG = 1").size());
		assertTrue(finder.getHistoryGradeStatData().size() >= 1);
		int grade4 = 0;
		for (AlarmInfo info : finder.getTodayGradeStatData()) {
			grade4 += info.getGrade().intValue() == 4 ? info.getCount() : 0;
		}
		assertTrue(grade4 >= 1);
	}

	@Test
	public void monthlyGradeStatisticsCountTheAlarmsClearedThisMonth() throws Exception {
		finder.removeAlarms(new String[] { alarm("ext fan noisy", 0) }, "handled", null);
		((TimerForGetDataImpl) WebApp.bean("timerForGetData")).insertHistoryGradeData();
		assertTrue(((Number) WebApp.query("select max(GRADE0) G from TP_TT_STAT_ALARMGRADE").get(0).get("G")).intValue() >= 1);
	}

	@Test
	public void reportFormCountsAlarmsPerTopNodeIntoAnExcelFile() throws Exception {
		alarm("ext fan broken", 3);
		ArrayList forms = finder.getReportForms("2000-01-01 00:00:00", "2100-01-01 00:00:00");
		ReportFormInfo row = null;
		for (Object o : forms) {
			// a top node: the object, or its type's node when the tree has more than one type
			if (disk.getDotPath().startsWith(((ReportFormInfo) o).getMoId() + ".")) {
				row = (ReportFormInfo) o;
			}
		}
		assertTrue(row.getAlarmCount() >= 1);
		assertTrue(row.getImportanceAlarmCount() >= 1);
		assertTrue(new File(System.getProperty("catalina.home"), "temp/reportForms.xls").length() > 0);
		// the column titles stay in the first row
		assertEquals("模块类别", jxl.Workbook.getWorkbook(new File(System.getProperty("catalina.home"), "temp/reportForms.xls")).getSheet(0).getCell(0, 0).getContents());
	}

	@Test
	public void statisticsDownloadIsAnExcelFileWithTheCharts() throws Exception {
		alarm("ext link down", 2);
		File temp = new File(System.getProperty("catalina.home"), "temp");
		temp.mkdirs();
		String[] charts = new String[6];
		for (int i = 0; i < charts.length; i++) {
			charts[i] = "fmext" + i + ".png";
			ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", new File(temp, charts[i]));
		}
		AlarmFilter filter = new AlarmFilter();
		filter.setGrade(0);
		filter.setAlarmState(0);
		File xls = new File(temp, "fmext-stat.xls");
		AlarmStatManagerImpl stat = (AlarmStatManagerImpl) WebApp.bean("alarmStatManager");
		stat.makeDownLoadFile(xls.getPath(), charts, filter, 1, "day", "", "", "0");
		assertTrue(xls.length() > 0);
		jxl.Sheet sheet = jxl.Workbook.getWorkbook(xls).getSheet(0);
		assertTrue(sheet.getRows() > 5);
	}
}
