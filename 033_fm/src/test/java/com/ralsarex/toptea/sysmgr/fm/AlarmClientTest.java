package com.ralsarex.toptea.sysmgr.fm;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;

/** The Flex alarm client's part, through BlazeDS's Java AMF client: FlexUtil as the destination flexUtil. */
public class AlarmClientTest {
	@Test
	public void anAlarmIsFetchedConfirmedAndRedefined() throws Exception {
		AlarmManagerTest.start();
		String id = AlarmManagerTest.fm.alert(AlarmManagerTest.event(AlarmManagerTest.host, "flexclient", 2, "seen by the Flex client"));
		Client admin = WebApp.login();
		AMFConnection amf = new AMFConnection();
		// the classes the answers may hold
		ClassDeserializationValidator allowed = new ClassDeserializationValidator();
		allowed.addAllowClassPattern("java\\..*");
		allowed.addAllowClassPattern("com\\.ralsarex\\.toptea\\..*");
		SerializationContext context = SerializationContext.getSerializationContext();
		context.setDeserializationValidator(allowed);
		amf.connect(WebApp.start() + "/messagebroker/amf", context);
		amf.addHttpRequestHeader("Cookie", "JSESSIONID=" + admin.cookie("JSESSIONID"));
		try {
			AlarmFilterInfo filter = new AlarmFilterInfo();
			filter.setAlarmIds(new String[] { id });
			List<?> alarms = (List<?>) amf.call("flexUtil.fetchAlarm", filter, "admin", AlarmInfo.MODE_ALARM);
			assertEquals("seen by the Flex client", ((AlarmInfo) alarms.get(0)).getContent());

			amf.call("flexUtil.confirmAlarm", new String[] { id }, AlarmInfo.ACK_STATUS_ACK_YES, "admin", AlarmInfo.MODE_ALARM);
			assertEquals(Boolean.TRUE, amf.call("flexUtil.redefineAlarm", id, 4, "admin", AlarmInfo.MODE_ALARM));
		} finally {
			amf.close();
		}
		Map<String, Object> row = AlarmManagerTest.row("TF_TT_ALARM", id);
		assertEquals("1", String.valueOf(row.get("ACK_STATUS")));
		assertEquals("4", String.valueOf(row.get("ALARM_CURRENTGRADE")));
	}
}
