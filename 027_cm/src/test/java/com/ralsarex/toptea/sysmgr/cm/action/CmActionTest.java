package com.ralsarex.toptea.sysmgr.cm.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.util.HtmlUtils;

import com.ralsarex.toptea.auc.AucTest;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.util.MoComparator;
import com.ralsarex.toptea.sysmgr.script.Script;
import com.ralsarex.toptea.sysmgr.script.ScriptManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class CmActionTest {
	static Client c;
	static ConfigManager cm;

	@BeforeClass
	public static void start() {
		WebApp.start();
		c = WebApp.login();
		cm = (ConfigManager) WebApp.bean("configManager");
	}

	/** A type with the attribute ip (and the given fields), posted as the type page posts it. */
	static String saveType(String type, String caption, String... more) {
		List<String> f = new ArrayList<String>(Arrays.asList(more));
		String[] given = { "act", "create", "type", type, "mark", caption, "attnum", "1", "attname_0", "ip", "attmark_0", "IP",
				"atttype_0", "0", "pernum", "0", "daynum", "0", "monthnum", "0" };
		for (int i = 0; i < given.length; i += 2) {
			if (!f.contains(given[i])) {
				f.add(given[i]);
				f.add(given[i + 1]);
			}
		}
		return c.post("/cm/cm.do?method=saveMetadata", f.toArray(new String[0]));
	}

	/** An object of the type under the owner ("": the root), posted as the object page posts it. */
	static MoInfo createMo(String type, String caption, String owner, String ip) {
		String page = c.post("/cm/cm.do?method=createMo", "metatype", type, "caption", caption, "dn", caption + "-dn", "id", owner,
				"period", "0", "code", "1", "att0", ip, "connectionnum", "0");
		assertTrue(page, page.contains("对象创建成功") || page.contains("操作成功"));
		return cm.findMoById(page.replaceAll("(?s).*\">([^<]*)</a> 路径.*", "$1"));
	}

	/** The fields the page's form with this action posts (checked boxes only), the changes put in their place. */
	static String[] form(String page, String action, String... changes) {
		String f = page.substring(page.indexOf("action=\"" + action));
		f = f.substring(0, f.indexOf("</form>"));
		List<String> fields = new ArrayList<String>();
		Matcher m = Pattern.compile("<input( type=\"(\\w+)\")? name=\"([^\"]*)\"( value=\"([^\"]*)\")?([^>]*)>").matcher(f);
		while (m.find()) {
			if (m.group(2) == null || !m.group(2).matches("radio|checkbox") || m.group(6).contains("checked")) {
				fields.add(m.group(3));
				fields.add(m.group(5) == null ? "" : HtmlUtils.htmlUnescape(m.group(5)));
			}
		}
		m = Pattern.compile("<select name=\"([^\"]*)\"><option value=\"([^\"]*)\"").matcher(f);
		while (m.find()) {
			fields.add(m.group(1));
			fields.add(m.group(2));
		}
		for (int i = 0; i < changes.length; i += 2) {
			fields.set(fields.indexOf(changes[i]) + 1, changes[i + 1]);
		}
		return fields.toArray(new String[0]);
	}

	@Test
	public void aTypeIsDefinedShownChangedAndRemoved() {
		assertTrue(saveType("cmweb.server", "网页服务器", "pernum", "1", "pername_0", "cpu", "permark_0", "CPU", "pertype_0", "1",
				"perstore_0", "1", "permodel_0", "1", "precision_0", "2", "unit_0", "%", "statistic_0", "1", "gatherMode_0", "0",
				"primarykey", "0", "daynum", "1", "dayStatisticname_0", "cpuDay", "dayStatisticcaption_0", "CPU日均",
				"dayStatisticpername_0", "cpu", "dayStatisticexpression_0", "avg", "opr_count", "1", "opr_name_1", "reboot",
				"opr_caption_1", "重启", "opr_script_1", "mo.reboot()", "opr_img_url_1", "/images/reboot.gif").contains("操作成功！"));
		assertEquals("网页服务器", WebApp.query("select CAPTION from TD_TT_METADATA where TYPE='cmweb.server'").get(0).get("CAPTION"));
		assertEquals("ip", WebApp.query("select NAME from TD_TT_ATTRIBUTE_METADATA where TYPE='cmweb.server'").get(0).get("NAME"));
		assertEquals("cpu", WebApp.query("select NAME from TD_TT_PERFORMANCE_METADATA where TYPE='cmweb.server'").get(0).get("NAME"));
		assertEquals("avg", WebApp.query("select METHOD from TD_TT_STATISTIC_METADATA where TYPE='cmweb.server'").get(0).get("METHOD"));
		assertEquals("mo.reboot()", WebApp.query("select SCRIPT from TD_TT_METHOD_METADATA where TYPE='cmweb.server'").get(0).get("SCRIPT"));
		assertEquals("/images/reboot.gif", WebApp.query("select ICON_URL from TF_TT_VIEWICON where TYPE=5 and ID='cmweb.serverreboot'").get(0).get("ICON_URL"));

		// the type tree tag lists it; its page posts it back as it is, with a new caption
		assertTrue(c.get("/cm/index.jsp").contains(".add('cmweb.server','"));
		String page = c.get("/cm/type.jsp?type=cmweb.server");
		// the other tags: the parent type's combo box, the type choice of a new object, the owner type of a drag rule
		assertTrue(page.contains("document.getElementById(\"parenttype\").value=groupId;"));
		assertTrue(c.get("/cm/mo.jsp").contains("window.location='mo.jsp?owner=&meta='+groupId;"));
		assertTrue(c.get("/cm/rules.jsp").contains("<input id=ownerMetaId type=\"hidden\" name=ownerMetaId"));
		assertTrue(page, c.post("/cm/cm.do?method=saveMetadata", form(page, "cm.do?method=saveMetadata", "mark", "应用服务器")).contains("操作成功！"));
		assertEquals("应用服务器", WebApp.query("select CAPTION from TD_TT_METADATA where TYPE='cmweb.server'").get(0).get("CAPTION"));
		assertEquals(1, cm.findMetadataByType("cmweb.server").getStatisticPerformances().size());
		assertEquals("mo.reboot()", cm.findMetadataByType("cmweb.server").getMethod("reboot").getScript());
		assertTrue(c.post("/cm/cm.do?method=delMetadata", "id", "cmweb.server").contains("操作成功！"));
		assertNull(cm.findMetadataByType("cmweb.server"));
	}

	@Test
	public void aTypeNamedInChineseOpensFromTheTreeWithItsNewObjectFormAndObjects() {
		// the tree's link and the type page's own links send the type in the GBK query, its objects form posts it
		saveType("网页交换机", "交换机");
		createMo("网页交换机", "web-switch1", "", "10.8.0.1");
		assertTrue(c.submit("GET", "/cm/type.jsp", "GBK", "type", "网页交换机").contains("<input name=\"mark\" value=\"交换机\">"));
		assertTrue(c.submit("GET", "/cm/mo.jsp", "GBK", "meta", "网页交换机").contains("name=\"metatype\" value=\"网页交换机\""));
		assertTrue(c.submit("POST", "/cm/cm.do?method=showMoAttribute", "GBK", "type", "网页交换机").contains(">web-switch1</a>"));
	}

	@Test
	public void aTypeNamedInChineseIsExportedAsItsPageShowsIt() {
		saveType("网页路由器", "路由器");
		assertTrue(c.submit("GET", "/cm/data.do?method=showXml", "GBK", "type", "网页路由器").contains("type=&quot;网页路由器&quot;"));
		assertTrue(c.get("/cm/data.do?method=exportXml&sub=").contains("type=\"网页路由器\""));
	}

	@Test
	public void aTypeSavedAgainFromItsPageKeepsItsDefaultsAndOperations() {
		// a default of 50 万, stored as 500000
		saveType("cmweb.again", "再存", "atttype_0", "5", "classInfo_0", "2", "attdefault_0", "50", "opr_count", "1",
				"opr_name_1", "check", "opr_caption_1", "检查", "opr_script_1", "mo.check()", "opr_extends_1", "1");
		String sql = "select DEFAULT_VALUE from TD_TT_ATTRIBUTE_METADATA where TYPE='cmweb.again'";
		Object stored = WebApp.query(sql).get(0).get("DEFAULT_VALUE");
		c.post("/cm/cm.do?method=saveMetadata", form(c.get("/cm/type.jsp?type=cmweb.again"), "cm.do?method=saveMetadata"));
		assertEquals(stored, WebApp.query(sql).get(0).get("DEFAULT_VALUE"));
		assertEquals(1, ((Number) WebApp.query("select EXTEND from TD_TT_METHOD_METADATA where TYPE='cmweb.again' and NAME='check'").get(0)
				.get("EXTEND")).intValue());
		assertTrue(c.get("/cm/mo.jsp?meta=cmweb.again").contains("name=\"att0\" value=\"50\""));
	}

	@Test
	public void aNumberWithItsPrecisionLeftEmptyIsSavedAndShownAsGiven() {
		// the new type's form leaves 精度 empty, kept as "030": no unit
		String page = c.get("/cm/type.jsp");
		assertTrue(c.submit("POST", "/cm/cm.do?method=saveMetadata", "GBK", form(page, "cm.do?method=saveMetadata", "type", "cmweb.number",
				"mark", "数值", "attname_0", "load", "attmark_0", "负载", "atttype_0", "2", "attdefault_0", "5")).contains("操作成功！"));
		assertTrue(c.get("/cm/type.jsp?type=cmweb.number").contains("name=\"attdefault_0\" value=\"5\""));
		page = c.get("/cm/mo.jsp?meta=cmweb.number");
		assertTrue(page, c.submit("POST", "/cm/cm.do?method=createMo", "GBK", form(page, "cm.do?method=createMo", "caption", "web-number1",
				"att0", "12.5", "respId", "admin")).contains("操作成功！"));
		MoInfo mo = cm.findMoByType("cmweb.number")[0];
		assertEquals("12.5", WebApp.query("select VALUE from TF_TT_ATTRIBUTE where MO_ID=?", mo.getId()).get(0).get("VALUE"));
		assertTrue(c.get("/cm/mo.jsp?id=" + mo.getId()).contains("name=\"att0\" value=\"12.5\""));
	}

	@Test
	public void objectsAreCreatedListedChangedClonedAndRemovedThroughTheirPages() throws Exception {
		saveType("cmweb.host", "网页主机");
		String page = c.get("/cm/mo.jsp?meta=cmweb.host");
		assertTrue(page, c.post("/cm/cm.do?method=createMo", form(page, "cm.do?method=createMo", "caption", "web1", "att0", "10.1.0.1",
				"respId", "admin")).contains("操作成功！"));
		MoInfo mo = cm.findMoByType("cmweb.host")[0];
		assertEquals("10.1.0.1", WebApp.query("select VALUE from TF_TT_ATTRIBUTE where MO_ID=? and NAME='ip'", mo.getId()).get(0).get("VALUE"));
		assertEquals("admin", WebApp.query("select RESPONSIBLE1 from TF_TT_ALARM_RESPONSIBLE where MO_ID=?", mo.getId()).get(0).get("RESPONSIBLE1"));

		page = c.get("/cm/mo.jsp?id=" + URLEncoder.encode(mo.getId(), "UTF-8"));
		c.post("/cm/cm.do?method=updateMo", form(page, "cm.do?method=updateMo", "att0", "10.1.0.2", "caption", "web1a"));
		assertEquals("web1a", WebApp.query("select CAPTION from TF_TT_MO where ID=?", mo.getId()).get(0).get("CAPTION"));
		assertEquals("10.1.0.2", cm.findMoById(mo.getId()).getAttribute("ip"));
		page = c.get("/cm/mo.jsp?id=" + URLEncoder.encode(mo.getId(), "UTF-8"));

		// a clone takes the template's attributes and checkers
		WebApp.update("insert into TD_TT_CHECKER(ID,NAME,EXPRESSION,ENABLE) values(?,'cpuHigh','cpu',1)", mo.getId());
		assertTrue(c.post("/cm/cm.do?method=cloneMo", form(page, "cm.do?method=cloneMo", "caption", "web2")).contains("操作成功！"));
		MoInfo clone = cm.findMoById(WebApp.query("select ID from TF_TT_MO where CAPTION='web2'").get(0).get("ID").toString());
		assertEquals("10.1.0.2", clone.getAttribute("ip"));
		assertEquals("系统管理员", WebApp.query("select CREATE_USER from TD_TT_CHECKER where ID=?", clone.getId()).get(0).get("CREATE_USER"));

		page = c.get("/cm/cm.do?method=showMoAttribute&type=cmweb.host");
		assertTrue(page, page.contains(">web1a</a>") && page.contains(">web2</a>") && page.contains("<td>10.1.0.2</td>"));
		String folder = mo.getDotPath().substring(0, mo.getDotPath().lastIndexOf('.'));
		assertTrue(c.get("/cm/cm.do?method=showFolderMoList&path=" + folder).contains(">web2</a>"));

		assertTrue(c.post("/cm/cm.do?method=delMos", "moid", clone.getId()).contains("删除对象\"web2\"成功!"));
		assertTrue(c.post("/cm/cm.do?method=delMo", "id", mo.getId(), "force", "N").contains("操作成功！"));
		assertEquals(0, cm.findMoByType("cmweb.host").length);
	}

	static Object column(String column, MoInfo mo) {
		return WebApp.query("select " + column + " from TF_TT_MO where ID=?", mo.getId()).get(0).get(column);
	}

	@Test
	public void objectsAreLockedAndUnlockedFromTheLockPage() {
		saveType("cmweb.lock", "锁定");
		MoInfo mo = createMo("cmweb.lock", "web-lock1", "", "10.2.0.1");
		createMo("cmweb.lock", "web-lock1-port", mo.getId(), "10.2.0.2");
		String page = c.get("/cm/cm.do?method=updateLock&path=" + mo.getDotPath());
		assertTrue(page, c.post("/cm/cm.do?method=commitLock", form(page, "cm.do?method=commitLock", "notes", "维护")).contains("已修改1个对象的锁定状态"));
		assertEquals("admin", column("LOCKUSER", mo));
		c.post("/cm/cm.do?method=commitLock", "path", mo.getDotPath(), "operate", "1");
		assertNull(column("LOCKUSER", mo));
		// with its children
		assertTrue(c.post("/cm/cm.do?method=commitLock", "path", mo.getDotPath(), "operate", "2").contains("已修改2个对象"));
		c.post("/cm/cm.do?method=commitLock", "path", mo.getDotPath(), "operate", "3");
		assertEquals(0, WebApp.query("select * from TF_TT_MO where LOCKUSER is not null and PATH like ?", mo.getDotPath() + "%").size());
	}

	@Test
	public void statesChangeAtOnceOrByTimedRulesAndObjectsGoOffline() throws Exception {
		// a kind of directory: its objects stand right under the tree's root
		if (cm.findMetadataByType("directory") == null) {
			saveType("directory", "目录");
		}
		saveType("cmweb.state", "状态", "parenttype", "directory");
		MoInfo mo = createMo("cmweb.state", "web-state1", "", "10.3.0.1");
		String page = c.get("/cm/mo.jsp?id=" + URLEncoder.encode(mo.getId(), "UTF-8"));
		assertTrue(c.post("/cm/cm.do?method=addMoState", form(page, "cm.do?method=addMoState", "later", "0", "note", "检修")).contains("操作成功！"));
		assertEquals("0", column("STATE", mo));
		assertTrue(c.post("/cm/cm.do?method=updateMosState", "moid", mo.getId(), "before", "0", "later", "1").contains("操作成功！"));
		assertEquals("1", column("STATE", mo));

		// a timed change: two runonce scripts and a rule, changed and removed from the object's page
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long hour = 3600000L, now = System.currentTimeMillis();
		c.post("/cm/cm.do?method=addMoState", form(page, "cm.do?method=addMoState", "later", "0", "timerCtrol", "1",
				"timeUpdate", f.format(new Date(now + hour)), "timeRenew", f.format(new Date(now + 2 * hour))));
		Map<String, Object> rule = WebApp.query("select * from TF_TT_MO_STATE where MOID=?", mo.getId()).get(0);
		ScriptManager scripts = (ScriptManager) WebApp.bean("scriptManager");
		assertTrue(scripts.getScript((String) rule.get("BSCRIPTID")).getScript().contains("mo.setState('0',false)"));
		page = c.get("/cm/mo.jsp?id=" + URLEncoder.encode(mo.getId(), "UTF-8"));
		String later = f.format(new Date(now + 3 * hour));
		assertTrue(c.post("/cm/cm.do?method=updateMoState", form(page, "cm.do?method=updateMoState", "timeRenew", later)).contains("修改成功！"));
		assertEquals(later, WebApp.query("select LTIME from TF_TT_MO_STATE where MOID=?", mo.getId()).get(0).get("LTIME"));
		assertTrue(c.post("/cm/cm.do?method=deleteMoState", "Log_ID", (String) rule.get("ID")).contains("删除成功!"));
		assertEquals(0, WebApp.query("select * from TF_TT_MO_STATE where MOID=?", mo.getId()).size());
		assertNull(scripts.getScript((String) rule.get("BSCRIPTID")));
		// a restore time added to a rule that had none: its script is kept with the rule and removed with it
		c.post("/cm/cm.do?method=addMoState", form(page, "cm.do?method=addMoState", "later", "0", "timerCtrol", "1", "timeUpdate", f.format(new Date(now + hour))));
		c.post("/cm/cm.do?method=updateMoState", form(c.get("/cm/mo.jsp?id=" + URLEncoder.encode(mo.getId(), "UTF-8")), "cm.do?method=updateMoState", "timeRenew", later));
		rule = WebApp.query("select * from TF_TT_MO_STATE where MOID=?", mo.getId()).get(0);
		assertTrue(scripts.getScript((String) rule.get("LSCRIPTID")).getScript().contains("mo.setState('1',false)"));
		c.post("/cm/cm.do?method=deleteMoState", "Log_ID", (String) rule.get("ID"));
		for (Object s : scripts.findScript("runonce")) {
			assertFalse(((Script) s).getScript().contains(mo.getId()));
		}
		// a rule without restore time may not be moved onto the time of another one
		String first = f.format(new Date(now + hour)), second = f.format(new Date(now + 3 * hour));
		c.post("/cm/cm.do?method=addMoState", form(page, "cm.do?method=addMoState", "later", "0", "timerCtrol", "1", "timeUpdate", first));
		c.post("/cm/cm.do?method=addMoState", form(page, "cm.do?method=addMoState", "later", "0", "timerCtrol", "1", "timeUpdate", second));
		assertTrue(c.post("/cm/cm.do?method=updateMoState", "updateMostateNow_", "y", "Log_ID_", (String) WebApp.query(
				"select ID from TF_TT_MO_STATE where BTIME=?", second).get(0).get("ID"), "timeUpdate", first).contains("操作失败:此时间点有规则运行"));
		// a rule already run and restored is removed as well
		String past = f.format(new Date(now - 2 * hour)), inFiveHours = f.format(new Date(now + 5 * hour));
		c.post("/cm/cm.do?method=addMoState", form(page, "cm.do?method=addMoState", "later", "0", "timerCtrol", "1",
				"timeUpdate", inFiveHours, "timeRenew", f.format(new Date(now + 6 * hour))));
		WebApp.update("update TF_TT_MO_STATE set BTIME=?, LTIME=? where BTIME=?", past, f.format(new Date(now - hour)), inFiveHours);
		c.post("/cm/cm.do?method=deleteMoState", "Log_ID", (String) WebApp.query("select ID from TF_TT_MO_STATE where BTIME=?", past).get(0).get("ID"));
		assertEquals(0, WebApp.query("select * from TF_TT_MO_STATE where BTIME=?", past).size());

		assertTrue(c.post("/cm/cm.do?method=offlineMos", form(page, "cm.do?method=offlineMos")).contains("对象下线操作成功!"));
		assertEquals("-1", column("STATE", mo));
		assertTrue(c.get("/cm/tree.jsp?filter=offline").contains(">web-state1</A>"));
		assertFalse(c.get("/cm/tree.jsp").contains(">web-state1</A>"));
		c.post("/cm/cm.do?method=stateLock", form(page, "cm.do?method=stateLock"));
		assertEquals(1, ((Number) column("STATE_LOCK", mo)).intValue());
		assertTrue(c.post("/cm/cm.do?method=agentSubmit", "moid", mo.getId(), "message", "1").contains("Agent卸载完毕！"));
	}

	@Test
	public void aStateChangeWithoutANewStateKeepsTheState() throws Exception {
		saveType("cmweb.nostate", "无状态");
		MoInfo mo = createMo("cmweb.nostate", "web-nostate1", "", "10.3.1.1");
		c.post("/cm/cm.do?method=addMoState", form(c.get("/cm/mo.jsp?id=" + URLEncoder.encode(mo.getId(), "UTF-8")), "cm.do?method=addMoState"));
		assertEquals("1", column("STATE", mo));
		assertEquals("1", cm.findMoById(mo.getId()).getState());
	}

	@Test
	public void offlineObjectsAreListedInTheirTypeFolders() {
		saveType("cmweb.offline", "下线");
		MoInfo mo = createMo("cmweb.offline", "web-offline1", "", "10.3.2.1");
		cm.updateMoState(mo.getId(), null, "-1", true, "下线");
		assertTrue(c.get("/cm/tree.jsp?filter=offline").contains(">web-offline1</A>"));
	}

	@Test
	public void objectsSortByTheirCaptions() {
		List<MoInfo> mos = new ArrayList<MoInfo>();
		for (String caption : new String[] { "web-sort-c", "web-sort-a", "web-sort-b" }) {
			mos.add(new MoInfo(null, caption, null));
		}
		Collections.sort(mos, new MoComparator());
		assertEquals("web-sort-a", mos.get(0).getCaption());
		assertEquals("web-sort-c", mos.get(2).getCaption());
	}

	@Test
	public void aUserWithoutTheDomainGetsAnEmptyTree() {
		AucTest.createUser("cmweb-none", "none-pass");
		Client none = WebApp.login("cmweb-none", "none-pass");
		String page = none.get("/cm/tree.jsp");
		assertEquals(200, none.status());
		assertTrue(page, page.contains("<tbody>\n</tbody>"));
	}

	@Test
	public void aHostsConnectionsMoveToAnotherHost() {
		saveType("cmweb.trans", "迁移");
		MoInfo db = createMo("cmweb.trans", "trans-db", "", "10.4.0.1");
		MoInfo to = createMo("cmweb.trans", "trans-to", "", "10.4.0.2");
		MoInfo from = createMo("cmweb.trans", "trans-from", "", "10.4.0.3");
		c.post("/cm/cm.do?method=updateMo", form(c.get("/cm/mo.jsp?id=" + from.getId()), "cm.do?method=updateMo",
				"connName0", "db", "connectionendid0", db.getId(), "connectiontype0", "1"));
		assertEquals(1, WebApp.query("select * from TF_TT_CONNECTION where FROM_MO_ID=? and TO_MO_ID=?", from.getId(), db.getId()).size());
		assertEquals("{success:true,code:'主机关联对象迁移成功！'}", c.post("/cm/cm.do?method=hostTrans", "moid", from.getId(),
				"transhostmoid", to.getId(), "connmos", db.getId(), "connames", "db", "conns", "1").trim());
		assertEquals("db", WebApp.query("select NAME from TF_TT_CONNECTION where FROM_MO_ID=? and TO_MO_ID=?", to.getId(), db.getId()).get(0).get("NAME"));
		assertEquals(0, WebApp.query("select * from TF_TT_CONNECTION where FROM_MO_ID=?", from.getId()).size());
	}

	@Test
	public void dragRulesGovernTheMovesOfTheTree() {
		saveType("cmweb.room", "机房");
		saveType("cmweb.rack", "机架");
		MoInfo room1 = createMo("cmweb.room", "web-room1", "", "10.5.0.1");
		MoInfo room2 = createMo("cmweb.room", "web-room2", "", "10.5.0.2");
		MoInfo rack = createMo("cmweb.rack", "web-rack1", room1.getId(), "10.5.0.3");
		String page = c.post("/cm/cm.do?method=addDragRule", "ownerMetaId", "cmweb.room", "childMetaId", "cmweb.rack");
		assertEquals("{success:true, data:'保存成功'}", page.trim());
		page = c.get("/cm/cm.do?method=showDragRule&limit=100");
		String id = page.replaceAll("(?s).*\\{id:'([^']*)',ownerMetaId:'cmweb.room'.*", "$1");
		assertTrue(page, page.contains(",ownerMetaCaption:'机房',childMetaCaption:'机架',enable:true}"));

		String[] move = { "node", rack.getDotPath(), "oldParent", rack.getDotPath().substring(0, rack.getDotPath().lastIndexOf('.')),
				"newParent", room2.getDotPath(), "index", "0" };
		assertTrue(c.post("/cm/cm.do?method=moveNode", move).contains("{fail:true,code:'违反父子节点类型关联约束:cmweb.room与cmweb.rack'}"));
		c.post("/cm/cm.do?method=updateDragRule", "id", id, "ownerMetaId", "cmweb.room", "childMetaId", "cmweb.rack");
		assertTrue(c.post("/cm/cm.do?method=moveNode", move).contains("{success:true"));
		assertEquals(room2.getId(), cm.findMoById(rack.getId()).getOwner().getId());
		assertTrue(c.get("/cm/cm.do?method=showMoveRecord&limit=100").contains("/web-room1/web-rack1',oldParentPath:'null',newParentPath:'" + cm.getNamingPathById(room2.getId()) + "',status:9"));

		assertTrue(c.post("/cm/cm.do?method=removeDragRule", "ids", id).contains("删除了1条记录"));
		assertEquals(0, WebApp.query("select * from TD_TT_DRAG_RULE where ID=?", id).size());
	}

	@Test
	public void objectsAndConnectionsAreExportedAndImportedAsXml() {
		saveType("cmweb.xml", "XML");
		MoInfo a = createMo("cmweb.xml", "xml-a", "", "10.6.0.1");
		MoInfo b = createMo("cmweb.xml", "xml-b", "", "10.6.0.2");
		assertTrue(c.get("/cm/data.do?method=showXml&moId=" + a.getId() + "&sub=true").contains("caption=&quot;xml-a&quot;"));
		String xml = c.get("/cm/data.do?method=exportXml&sub=true");
		assertTrue(xml, xml.contains("value=\"10.6.0.1\""));

		String page = c.post("/cm/data.do?method=inputXml", "xml", xml.replace("xml-a", "xml-a2"), "ownerId", "");
		assertTrue(page, page.contains("<h4>修改对象</h4><ul><li>xml-a2</li></ul>"));
		assertTrue(c.post("/cm/" + page.replaceAll("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1")).contains("导入完成，失败 0 个"));
		assertEquals("xml-a2", cm.findMoById(a.getId()).getCaption());

		page = c.post("/cm/data.do?method=inputConnections", "xml", "<sysmgr><connection fromDn=\"xml-a2-dn\" toDn=\"xml-b-dn\" "
				+ "direction=\"单向的\" type=\"数据链\" name=\"link\"/></sysmgr>");
		assertTrue(page, page.contains("<h4>关联</h4>"));
		c.post("/cm/data.do?method=updateConnections");
		assertEquals("link", WebApp.query("select NAME from TF_TT_CONNECTION where FROM_MO_ID=? and TO_MO_ID=?", a.getId(), b.getId()).get(0).get("NAME"));
		assertTrue(c.get("/cm/data.do?method=showConnections&moId=" + a.getId()).contains("toDn=&quot;xml-b-dn&quot;"));
	}

	@Test
	public void stateRulesAndObjectSetsAreSavedFromTheObjectPage() throws Exception {
		saveType("cmweb.rule", "规则");
		MoInfo mo = createMo("cmweb.rule", "web-rule1", "", "10.7.0.1");
		String page = c.get("/cm/mo.jsp?id=" + URLEncoder.encode(mo.getId(), "UTF-8"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		assertTrue(c.post("/cm/moState.do?method=updateMosState", form(page, "moState.do?method=updateMosState", "toState", "0",
				"sid", "sid-a", "beginTime", f.format(new Date(now + 3600000L)), "note", "割接")).contains("共提交规则1条  成功新增1条"));
		String id = (String) WebApp.query("select ID from TF_TT_MO_STATE_RULE where SID='sid-a'").get(0).get("ID");
		assertTrue(c.get("/cm/mo.jsp?id=" + URLEncoder.encode(mo.getId(), "UTF-8")).contains("<td>" + id + "</td><td>sid-a</td><td>0</td>"));
		c.post("/cm/moState.do?method=deleteStateRule", "ruleId", id);
		assertEquals(4, ((Number) WebApp.query("select STATUS from TF_TT_MO_STATE_RULE where ID=?", id).get(0).get("STATUS")).intValue());

		c.post("/cm/moState.do?method=updateMosState", form(page, "moState.do?method=updateMosState", "toState", "0", "sid", "sid-b",
				"beginTime", f.format(new Date(now + 3600000L))));
		c.post("/cm/moState.do?method=batchDeleteStateRule", "sid", "sid-b");
		assertEquals(4, ((Number) WebApp.query("select STATUS from TF_TT_MO_STATE_RULE where SID='sid-b'").get(0).get("STATUS")).intValue());

		assertTrue(c.post("/cm/moState.do?method=saveMoSet", form(page, "moState.do?method=saveMoSet", "name", "集合一")).contains("<p>标识 "));
		assertEquals(mo.getId(), WebApp.query("select MO_ID from TF_TT_MOSET_MO m, TF_TT_MOSET s where s.ID=m.SET_ID and s.NAME='集合一'").get(0).get("MO_ID"));
	}
}
