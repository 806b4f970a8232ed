package com.ralsarex.toptea.sysmgr.busiview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.busiview.data.DataOperationManager;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;
import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;
import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.checker.impl.NumberChecker;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class BusiviewTest {
	private static Client client;
	/** 两个对象, 其类型有性能 "cpu_idle", 当前值 42 和 7 */
	private static String a, b;

	@BeforeClass
	public static void start() {
		WebApp.start();
		client = WebApp.login();
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType("bvtest.host");
		meta.setCaption("bvtest.host");
		PerformanceMetadata cpu = new PerformanceMetadata();
		cpu.setName("cpu_idle");
		cpu.setCaption("CPU");
		meta.addPerformanceMetadata(cpu);
		cm.createMetadata(meta);
		a = createMo(cm, "bvA", "42");
		b = createMo(cm, "bvB", "7");
	}

	static String createMo(ConfigManager cm, String caption, String value) {
		MoInfo mo = new MoInfo(cm.findMetadataByType("bvtest.host"), caption, null);
		mo.setDn(caption);
		String id = cm.createMo(mo).getId();
		((PerformanceManager) WebApp.bean("performanceManager")).updateSnap(
				new Performance(id, new String[] { "cpu_idle" }, -1, System.currentTimeMillis(), new Object[][] { { value } }));
		return id;
	}

	static String chart(String root, String data) {
		return client.post("/busiview/chart.jsp", "xml", "<root " + root + " w=\"300\" h=\"200\" name=\"T\">" + data + "</root>");
	}

	@Test
	public void barChartOfTwoObjects() {
		String data = "<data path=\"" + a + "\" guide=\"cpu_idle\" color=\"#ff0000\"/><data path=\"" + b + "\" guide=\"cpu_idle\" color=\"#00ff00\"/>";
		String page = chart("type=\"BARCHART\"", data);
		Matcher m = Pattern.compile("filename=(jfreechart-\\d+\\.png)\"").matcher(page);
		assertTrue(page, m.find());
		assertTrue(client.get("/servlet/DisplayChart?filename=" + m.group(1)).startsWith("\ufffdPNG"));
		// 柱的值与名称
		DataOperationManager dm = (DataOperationManager) WebApp.bean("dataOperationManager");
		assertArrayEquals(new String[] { "CPU", "42", "0", "0" }, dm.getNowValue(a, "cpu_idle"));
		assertEquals("bvB", dm.getCaptionFromMoId(b));
	}

	/** 仪表: 阈值取自对象的检查项, 图名带告警级别; 背景图取自 /userview/images/user/ */
	@Test
	public void meterWithThresholdsAlarmGradeAndBackground() throws Exception {
		CheckerManager checkers = (CheckerManager) WebApp.bean("checkerManager");
		// 名字在前而不含该指标的检查项不挡住后面的
		checkers.defineChecker(new CheckerInfoEntity(a, "a_mem", true, "admin", "", new MultiChecker("mem",
				new SimpleChecker[] { new NumberChecker(1, 0, "", "50", "") })));
		checkers.defineChecker(new CheckerInfoEntity(a, "cpu_idle", true, "admin", "", new MultiChecker("cpu_idle",
				new SimpleChecker[] { new NumberChecker(2, 0, "", "60", ""), new NumberChecker(4, 0, "", "90", "") })));
		DataOperationManager dm = (DataOperationManager) WebApp.bean("dataOperationManager");
		assertArrayEquals(new String[] { "0.0", "0.0", "60", "0.0", "90" }, dm.getThreshold(a, "cpu_idle"));
		EventInfo e = new EventInfo();
		e.setMoId(a);
		e.setSource("bvtest");
		e.setCode("cpu");
		e.setGrade(3);
		e.setContent("cpu");
		e.setTime(System.currentTimeMillis());
		e.setCaseId(a.hashCode() + "--cpu_idle");
		((AlarmManager) WebApp.bean("alarmManager")).alert(e);

		File bg = new File(System.getProperty("ui.home"), "userview/images/user/t24.png");
		bg.getParentFile().mkdirs();
		BufferedImage blue = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		blue.setRGB(0, 0, 0x0000ff);
		ImageIO.write(blue, "png", bg);
		try {
			String page = chart("type=\"METERCHART\" backgroundimage=\"t24.png\"", "<data path=\"" + a + "\" guide=\"cpu_idle\"/>");
			Matcher m = Pattern.compile("filename=(jfreechart-\\d+\\.png)&alarm=3\"").matcher(page);
			assertTrue(page, m.find());
			BufferedImage png = ImageIO.read(new File(System.getProperty("java.io.tmpdir"), m.group(1)));
			assertEquals(0x7f7fff, png.getRGB(2, 2) & 0xffffff); // 半透明的蓝色背景图盖在白底上
		} finally {
			bg.delete();
		}
	}
}
