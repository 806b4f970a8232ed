package com.ralsarex.toptea.sysmgr.useraudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.ccm.CollectConfigManagerTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login audits: roles set through the page, the agents' reports dropped as their upload does
 * (written aside, then renamed), and the rows and alarms that come of them.
 */
public class UserAuditTest
{
	static Client c;

	@BeforeClass
	public static void start()
	{
		CollectConfigManagerTest.start();
		c = WebApp.login();
	}

	/** A report of the agent of a host on a topic, as the agent's upload leaves it */
	static void report(String hostId, String topic, String data) throws Exception
	{
		File dir = new File(((AgentManager) WebApp.bean("agentManager")).getDataFileHome(), hostId);
		File tmp = new File(dir, System.currentTimeMillis() + "~" + hostId + "~audit~" + topic + ".tmp");
		FileUtils.writeStringToFile(tmp, data);
		tmp.renameTo(new File(tmp.getPath().replaceAll("tmp$", "dat")));
	}

	static List<Map<String, Object>> await(String sql, Object... params) throws InterruptedException
	{
		List<Map<String, Object>> rows = WebApp.query(sql, params);
		for (int i = 0; i < 120 && rows.isEmpty(); i++, Thread.sleep(500))
			rows = WebApp.query(sql, params);
		return rows;
	}

	@Test
	public void hostLoginsOutsideTheRolesRaiseAlarmsAndAreStored() throws Exception
	{
		String host = CollectConfigManagerTest.createMo("uahost", "ua-h1", "10.8.0.1").getId();
		String page = c.post("/useraudit/audit.do", "method", "saveHostCheckers", "serverId", host, "status", "true", "serverNet", "10.8.0.0/24",
				"serviceName", "pts", "host", "", "net", "10.1.0.0/16", "user", "root", "isAllow", "true", "isSave", "true");
		assertTrue(page, page.contains("value=\"10.1.0.0/16\""));
		assertEquals("1", String.valueOf(WebApp.query("select STATUS from TD_TT_HOST_AUDIT_STATE where HOST_ID=?", host).get(0).get("STATUS")));

		report(host, UserAuditDeployer.TOPIC, "HP-UX\nua-h1\nsuccess\n"
				+ "root     pts/1   10.1.2.3     Mon Mar  4 10:00 - 12:30  (02:30)\n"
				+ "guest    pts/2   10.9.9.9     Mon Mar  4 11:00 - 11:30  (00:30)\n");
		assertEquals(1, await("select * from TF_TT_ALARM where MO_ID=? and ALARM_CODE='HOST_UNAUDIT_LOGIN'", host).size());
		List<Map<String, Object>> rows = await("select USER_ID, PASS from USER_AUDIT_LOGIN where AGENT_ID=? order by USER_ID", host);
		assertEquals("[{USER_ID=guest, PASS=-1}, {USER_ID=root, PASS=0}]", rows.toString());

		report(host, UserAuditDeployer.TOPIC, "HP-UX\nua-h1\nerror\nguest ssh:notty 0 0 0 0 0 Mar 04 12:00:00 2024 from 10.9.9.9\n");
		assertEquals(1, await("select * from USER_AUDIT_LOGIN_FAILED where AGENT_ID=? and USER_ID='guest'", host).size());
		assertEquals(1, await("select * from TF_TT_ALARM where MO_ID=? and ALARM_CODE='HOST_UNAUDIT_LOGFAIL'", host).size());
	}

	@Test
	public void hostRolesReloadedAtStartKeepTheirVerdicts() throws Exception
	{
		String host = CollectConfigManagerTest.createMo("uahost", "ua-h2", "10.8.0.3").getId();
		c.post("/useraudit/audit.do", "method", "saveHostCheckers", "serverId", host, "status", "true", "serverNet", "",
				"serviceName", "", "host", "", "net", "10.1.0.0/16", "user", "root", "isAllow", "true", "isSave", "false");
		((UserAuditDeployer) WebApp.bean("userAuditDeployer")).initHostAuditRole();

		report(host, UserAuditDeployer.TOPIC, "HP-UX\nua-h2\nsuccess\n"
				+ "root     pts/1   10.1.2.3     Mon Mar  4 10:00 - 12:30  (02:30)\n"
				+ "guest    pts/2   10.9.9.9     Mon Mar  4 11:00 - 11:30  (00:30)\n");
		List<Map<String, Object>> rows = await("select USER_ID, PASS from USER_AUDIT_LOGIN where AGENT_ID=? order by USER_ID", host);
		assertEquals("[{USER_ID=guest, PASS=-1}]", rows.toString());
	}

	@Test
	public void oracleLoginsOutsideTheRolesRaiseAlarmsAndAreStored() throws Exception
	{
		String ora = CollectConfigManagerTest.createMo("uaora", "ua-o1", "10.8.0.2").getId();
		String page = c.post("/useraudit/audit.do", "method", "saveOraCheckers", "serverId", ora, "status", "true", "serverNet", "",
				"host", "", "net", "10.1.0.0/16", "user", "scott", "isAllow", "true", "isSave", "true");
		assertTrue(page, page.contains("value=\"scott\""));
		assertEquals(1, WebApp.query("select * from TD_TT_ORA_AUDIT_ROLE where ORACLE_ID=? and USER_ID='scott'", ora).size());

		report("stub-agent", OracleAuditDeployer.TOPIC, "OracleId=" + ora + "\n"
				+ "04-MAR-2024 10:00:00 * (CONNECT_DATA=(SERVICE_NAME=orcl)(CID=(PROGRAM=sqlplus)(HOST=pc1)(USER=scott))) * (ADDRESS=(PROTOCOL=tcp)(HOST=10.1.2.3)(PORT=40001)) * establish * orcl * 0\n"
				+ "04-MAR-2024 10:05:00 * (CONNECT_DATA=(SERVICE_NAME=orcl)(CID=(PROGRAM=sqlplus)(HOST=pc2)(USER=scott))) * (ADDRESS=(PROTOCOL=tcp)(HOST=10.9.9.9)(PORT=40002)) * establish * orcl * 0\n");
		assertEquals(1, await("select * from TF_TT_ALARM where MO_ID=? and ALARM_CODE='ORA_UNAUDIT_LOGIN'", ora).size());
		List<Map<String, Object>> rows = await("select IP, PASS from ORACLE_AUDIT_LOGIN where ORACLE_ID=? order by IP", ora);
		assertEquals("[{IP=10.1.2.3, PASS=1}, {IP=10.9.9.9, PASS=-1}]", rows.toString());
	}
}
