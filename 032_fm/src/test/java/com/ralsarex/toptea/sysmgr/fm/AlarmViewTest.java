package com.ralsarex.toptea.sysmgr.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.AucTest;
import com.ralsarex.toptea.auc.Group;
import com.ralsarex.toptea.auc.Organization;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.sysmgr.fm.impl.AlarmShowConfig;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmView;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmViewAuthorization;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmViewManager;
import com.ralsarex.toptea.test.WebApp;

/** Saved alarm views shared with other users, and the alarm list columns of a user. */
public class AlarmViewTest {
	static AlarmViewManager views;

	@BeforeClass
	public static void start() {
		WebApp.start();
		views = (AlarmViewManager) WebApp.bean("alarmViewManager");
	}

	@Test
	public void aViewIsSavedSharedAndRemoved() {
		AlarmView view = new AlarmView();
		view.setName("critical");
		view.setOwnerId("admin");
		view.setAlarmGrade("4");
		view.setCreateTime(new Date());
		assertEquals(1, views.createAlarmView(view).getStatus());
		assertEquals("critical", WebApp.query("select NAME from TD_TT_ALARM_VIEW where ID = ?", view.getId()).get(0).get("NAME"));
		assertEquals(2, views.checkUserPrivilege(view, "fmviewer"));
		AlarmViewAuthorization share = new AlarmViewAuthorization();
		share.setViewId(view.getId());
		share.setOperatorId("admin");
		share.setOperationTime(new Date());
		share.setAllowPersonAsString("fmviewer,other");
		assertEquals(1, views.addAlarmViewAuthorization(share).getStatus());
		assertEquals(1, views.checkUserPrivilege(view, "fmviewer"));
		assertEquals(view.getId(), views.getAlarmViewsByUser("fmviewer").get(0).getId());
		assertEquals(1, views.deleteAlarmView(view.getId(), "admin").getStatus());
		assertNull(views.getAlarmViewById(view.getId()));
		assertEquals(0, WebApp.query("select * from TD_TT_ALARM_VIEW_AUTHORIZATION where VIEW_ID = ?", view.getId()).size());
	}

	@Test
	public void aViewSharedWithAnOrganizationOrAWorkgroupServesTheirMembers() {
		UserManager users = (UserManager) WebApp.bean("userManager");
		Organization org = users.getOrganizationById("1");
		Group group = org.create(org.getGroup("1"), "fm view group");
		User member = AucTest.createUser("fmmember", "member-pass");
		users.getOrganizationById("1").addUser(group, member);
		AlarmView view = new AlarmView();
		view.setName("shared by group");
		view.setOwnerId("admin");
		view.setCreateTime(new Date());
		assertEquals(1, views.createAlarmView(view).getStatus());
		AlarmViewAuthorization share = new AlarmViewAuthorization();
		share.setViewId(view.getId());
		share.setOperatorId("admin");
		share.setOperationTime(new Date());
		share.setAllowOrganizationAsString("1");
		assertEquals(1, views.addAlarmViewAuthorization(share).getStatus());
		assertEquals(1, views.checkUserPrivilege(view, "fmmember"));
		assertEquals(2, views.checkUserPrivilege(view, "fmviewer"));
		share.setAllowOrganizationAsString(null);
		share.setAllowWorkgroupAsString(group.getId());
		assertEquals(1, views.modifyAlarmViewAuthorization(share).getStatus());
		assertEquals(1, views.checkUserPrivilege(view, "fmmember"));
	}

	@Test
	public void theListColumnsOfAUserAreKept() {
		AlarmShowConfig config = (AlarmShowConfig) WebApp.bean("alarmShowConfig");
		assertEquals(1, config.addConfig("fmcols", "1,2,3"));
		assertEquals(1, config.updateConfig("fmcols", "3,2,1"));
		assertEquals("3,2,1", config.indexMyConfig("fmcols"));
		assertEquals(1, config.deleteConfig("fmcols"));
		assertNull(config.indexMyConfig("fmcols"));
	}
}
