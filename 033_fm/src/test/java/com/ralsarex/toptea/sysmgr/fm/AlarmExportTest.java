package com.ralsarex.toptea.sysmgr.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;
import com.ralsarex.toptea.context.impl.MapContext;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.flex.FlexUtil;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

/** The Excel export servlet and the facade for the Flex client (033_fm). */
public class AlarmExportTest {
	static MoInfo mo;

	@BeforeClass
	public static void start() {
		AlarmManagerTest.start();
		mo = AlarmManagerTest.mo("fmtest.export", "export host");
	}

	@Test
	public void aSearchIsExportedAsAnExcelSheet() throws Exception {
		AlarmManagerTest.fm.alert(AlarmManagerTest.event(mo, "xls", 2, "exported row"));
		Client admin = WebApp.login();
		String sheet = admin.get("/fm/XlsExportAlarmTable?search=true&code=xls");
		assertEquals(200, admin.status());
		// the sheet keeps its texts as UTF-16
		assertTrue(sheet.contains(new String("exported row".getBytes("UTF-16LE"), "UTF-8")));
	}

	@Test
	public void theFlexClientFetchesAlarmsAndThenTheirChanges() throws Exception {
		AlarmManagerTest.fm.alert(AlarmManagerTest.event(mo, "flex", 2, "first"));
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setPaths(new String[] { mo.getDotPath() });
		filter.setLength(10);
		filter.setGrade(0);
		FlexUtil flex = new FlexUtil();
		// the call comes in a request of the signed-on user
		MapContext request = new MapContext();
		request.setAttribute(Context.USER, ((UserManager) WebApp.bean("userManager")).getUser("admin"));
		ContextHelper.addContext(ContextHelper.TYPE_LOCAL, request);
		List<AlarmInfo> alarms;
		try {
			alarms = flex.fetchActiveAlarm(filter, "admin", "flextest", AlarmInfo.MODE_ALARM);
		} finally {
			request.reset();
		}
		assertEquals("[fmtest.export]export host", alarms.get(0).getMoLabel());

		String id = AlarmManagerTest.fm.alert(AlarmManagerTest.event(mo, "flex2", 3, "second"));
		List changes = flex.fetchAlarmChange("flextest");
		for (int i = 0; i < 300 && changes.isEmpty(); i++) {
			Thread.sleep(100);
			changes = flex.fetchAlarmChange("flextest");
		}
		assertEquals(id, ((AlarmInfo) changes.get(0)).getId());
	}
}
