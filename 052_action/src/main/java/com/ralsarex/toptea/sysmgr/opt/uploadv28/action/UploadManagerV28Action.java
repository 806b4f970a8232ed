/*
 * Serves the web pages for maintaining upload rules and browsing upload logs, as a Struts dispatch
 * action whose public methods are selected per request. Alarm, performance and KQI rule methods
 * build an entity from request parameters and hand it to the config manager. Their save methods
 * accept a new key only if no row exists for it, and in modify mode check for a clash only when
 * the key itself changed. Log queries build a paged condition object for the log manager and add
 * default time windows per file type. createFile regenerates one upload file, either by collecting
 * performance data through the data collector and writing XML, or by running an external command
 * built from fields cut out of the file name. The four collaborators are injected through setters,
 * and the two shared static date formats are only touched under synchronization.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.Command;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.IConfigManager;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.IConstants;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.IDataCollector;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.ILogManager;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.KqiConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.PerfConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogQuery;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadPerfInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

/**
 * Every public method with the mapping, form, request, response signature is a dispatch target.
 * Its results reach the page as request attributes, and the forward name it returns is resolved by
 * the Struts mapping.
 */
public class UploadManagerV28Action extends DispatchAction {

	/**
	 * Used only to record encoding failures at debug level in the alarm and performance log
	 * queries.
	 */
	private Log logger = LogFactory.getLog(UploadManagerV28Action.class);
	/**
	 * Compact pattern for parsing dates cut from file names after padding them with a time part;
	 * for example, a yyyyMMdd value plus "000000" gives midnight of that day. It is shared by all
	 * requests, so it is read only through parseTime.
	 */
	private static SimpleDateFormat dFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Pattern for time arguments handed to external commands; it is read only through formatTime,
	 * which synchronizes on it.
	 */
	private static SimpleDateFormat dFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private BusinessLogger businessLogger;
	private IConfigManager uploadConfigMgr;
	private ILogManager uploadLogMgr;
	private IDataCollector dataCollector; 

	public ActionForward queryFmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		request.setAttribute("fmConfigList", uploadConfigMgr.queryFmConfig());
		return mapping.findForward("viewFmConfigList");
	}

	// EMS规则配置查询
	public ActionForward queryQmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		request.setAttribute("qmConfigList", uploadConfigMgr.queryQmConfig());
		return mapping.findForward("viewQmConfigList");
	}
	// 添加告警配置界面
	public ActionForward toAddFmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// The shared detail view uses pageMode to tell add from modify; saveFmConfig expects a
		// pageMode parameter equal to "add" for this case.
		request.setAttribute("pageMode", "add");
		return mapping.findForward("viewFmConfigDetail");
	}

	// 修改告警配置界面，带出需要修改的数据
	public ActionForward toModFmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String id = request.getParameter("id");
		if (StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("参数id为空");
		}
		// The id joins the three key parts with '|'; for example, "k1|m1|c1" gives kpiId k1,
		// moType m1 and alarmCode c1. split drops trailing empty parts, so "k1|m1|" yields two
		// parts, and reading tmp[2] then throws ArrayIndexOutOfBoundsException.
		String[] tmp = id.split("\\|");
		AlarmConfigInfo alarmConfig = new AlarmConfigInfo();
		alarmConfig.setKpiId(tmp[0]);
		alarmConfig.setMoType(tmp[1]);
		alarmConfig.setAlarmCode(tmp[2]);
		AlarmConfigInfo perfConfig = uploadConfigMgr.queryFmConfigByKey(alarmConfig);
		request.setAttribute("pageMode", "modify");
		request.setAttribute("alarmConfig", perfConfig);
		return mapping.findForward("viewFmConfigDetail");
	}

	// 告警配置保存
	public ActionForward saveFmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String pageMode = request.getParameter("pageMode");
		String maxCount = request.getParameter("maxCount");
		AlarmConfigInfo alarmConfig = new AlarmConfigInfo();
		alarmConfig.setKpiId(request.getParameter("kpiId"));
		alarmConfig.setMoType(request.getParameter("moType"));
		alarmConfig.setKpiName(request.getParameter("kpiName"));
		alarmConfig.setAlarmCode(request.getParameter("alarmCode"));
		alarmConfig.setCmccDesc(request.getParameter("cmccDesc"));
		// Event level and upload rule fall back to 1 when the parameter is absent.
		alarmConfig.setEventlevel(new BigDecimal(RequestUtils.getIntParameter(request, "eventlevel", 1)));
		// When ciId or location is absent, the literal text ${CI_ID} or ${location} is stored as
		// is; this method does no substitution on it.
		alarmConfig.setCiId(RequestUtils.getStringParameter(request, "ciId", "${CI_ID}"));
		alarmConfig.setCiName(request.getParameter("ciName"));
		alarmConfig.setLocation(RequestUtils.getStringParameter(request, "location", "${location}"));
		alarmConfig.setRemark(request.getParameter("remark"));
		// An empty or missing maxCount stores 192. Any other value must be decimal text, or the
		// BigDecimal constructor throws NumberFormatException.
		alarmConfig.setMaxCount(StringUtils.isEmpty(maxCount) ? new BigDecimal(192)
				: new BigDecimal(maxCount));
		alarmConfig.setUploadRule(new BigDecimal(RequestUtils.getIntParameter(request, "uploadRule", 1)));

		// The selected objects are joined with ';' and no trailing separator; for example, values
		// a, b and c become "a;b;c", and a single value stays as it is.
		String[] tmp = RequestUtils.getStringParameters(request, "moList");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tmp.length; i++) {
			sb.append(tmp[i]);
			if (i != tmp.length - 1) {
				sb.append(";");
			}
		}
		alarmConfig.setMoList(sb.toString());
		// 复选框，off代表有效，on代表无效
		String enabled = RequestUtils.getStringParameter(request, "enabled", "off");
		if (enabled.equals("off")) {
			alarmConfig.setEnabled(new BigDecimal(1));
		} else {
			alarmConfig.setEnabled(new BigDecimal(0));
		}
		// pageMode must be present, because equals is called on it; any value other than "add"
		// takes the modify path.
		if (pageMode.equals("add")) { // 添加模式
			// 查看是否存在同一kpiId&moType的配置项
			if (uploadConfigMgr.queryFmConfigByKey(alarmConfig) != null) {
				throw new BaseException("已存在kpi_id='" + alarmConfig.getKpiId()
						+ "',mo_type='" + alarmConfig.getMoType()
						+ "',alarm_code='" + alarmConfig.getAlarmCode() + "'的配置项，添加失败");
			} else {
				uploadConfigMgr.addFmConfig(alarmConfig);
				request.setAttribute("message", "添加规则成功");
			}
		} else { // 修改模式
			// configId carries the key the row had before editing, in the same
			// "kpiId|moType|alarmCode" form. It identifies the old row even when the form changed
			// the key.
			String cfgId = request.getParameter("configId");
			String[] cfgIds = cfgId.split("\\|");

			AlarmConfigInfo oldConfig = new AlarmConfigInfo();
			oldConfig.setKpiId(cfgIds[0]);
			oldConfig.setMoType(cfgIds[1]);
			oldConfig.setAlarmCode(cfgIds[2]);

			// The clash lookup runs only when at least one key part differs from the old key. The
			// three equality tests are joined with the non-short-circuit &, so all three are
			// evaluated, which gives the same result as && here. When the key is unchanged, the
			// update goes ahead without a lookup.
			if (!((alarmConfig.getKpiId().equals(oldConfig.getKpiId()))
					& (alarmConfig.getMoType().equals(oldConfig.getMoType())) & (alarmConfig
					.getAlarmCode().equals(oldConfig.getAlarmCode()))
				) && uploadConfigMgr.queryFmConfigByKey(alarmConfig) != null) {
				throw new BaseException("已存在kpi_id='" + alarmConfig.getKpiId()
						+ "',mo_type='" + alarmConfig.getMoType()
						+ "',alarm_code='" + alarmConfig.getAlarmCode()
						+ "'的配置项，修改失败");
			}
			// The old entity carries only the three key parts, while the new one carries every
			// field read above.
			uploadConfigMgr.modifyFmConfig(alarmConfig, oldConfig);
			request.setAttribute("message", "修改规则成功");
		}
		return mapping.findForward("success");
	}

	/**
	 * 删除告警配置
	 */
	public ActionForward delFmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String id = request.getParameter("id");
		int cntSum = 0;
		if (StringUtils.isNotEmpty(id)) {
			// The id lists several rows separated by ';', each in the form
			// "kpiId|moType|alarmCode"; for example, "k1|m1|c1;k2|m2|c2" issues two deletes.
			String[] idArr = id.split(";");
			String[] tmp;
			// One entity is reused for every row; all three key fields are overwritten before each
			// delete call.
			AlarmConfigInfo alarmConfig = new AlarmConfigInfo();
			for (int i = 0; i < idArr.length; i++) {
				tmp = idArr[i].split("\\|");
				// A malformed entry stops the loop with an exception, but the delete calls for the
				// entries before it have already been made.
				if (tmp == null || tmp.length != 3) {
					throw new IllegalArgumentException("错误的参数" + idArr[i]);
				}
				alarmConfig.setKpiId(tmp[0]);
				alarmConfig.setMoType(tmp[1]);
				alarmConfig.setAlarmCode(tmp[2]);
				// The counts returned by the manager are summed for the message, so an id that
				// matches no row adds 0.
				cntSum += uploadConfigMgr.deleteFmConfigByKey(alarmConfig);
			}
			request.setAttribute("message", "操作成功,删除了" + cntSum + "条告警配置");
			return mapping.findForward("success");
		}
		// Reached only when id is null or empty.
		throw new IllegalArgumentException("参数为空");
	}

	public ActionForward queryPmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		request.setAttribute("pmConfigList", uploadConfigMgr.queryPmConfig());
		return mapping.findForward("viewPmConfigList");
	}

	/**
	 * 性能配置添加界面
	 */
	public ActionForward toAddPmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		request.setAttribute("pageMode", "add");
		return mapping.findForward("viewPmConfigDetail");
	}

	/**
	 * EMS规则配置添加界面
	 */
	public ActionForward toAddQmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		request.setAttribute("pageMode", "add");
		return mapping.findForward("viewQmConfigDetail");
	}

	/**
	 * 修改性能配置界面，带出需要修改的数据
	 */
	public ActionForward toModPmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String id = request.getParameter("id");
		if (StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("参数id为空");
		}
		// The id has the form "kpiId|moType", and at least two parts are required. Any third part
		// is ignored here.
		String[] tmp = id.split("\\|");
		PerfConfigInfo perfConfig = new PerfConfigInfo();
		perfConfig.setKpiId(tmp[0]);
		perfConfig.setMoType(tmp[1]);
		// The looked-up entity replaces the key-only one, so the view receives whatever the
		// manager returns for this key.
		perfConfig = uploadConfigMgr.queryPmConfigByKey(perfConfig);

		request.setAttribute("perfConfig", perfConfig);
		request.setAttribute("pageMode", "modify");
		return mapping.findForward("viewPmConfigDetail");
	}

	/**
	 * 修改EMS规则配置界面，带出需要修改的数据
	 */
	public ActionForward toModQmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String id = request.getParameter("id");
		if (StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("参数id为空");
		}
		KqiConfigInfo perfConfig = new KqiConfigInfo();
		// The KQI rule key is the whole id string, with no splitting.
		perfConfig.setKqiID(id);
		perfConfig = uploadConfigMgr.queryQmConfigByKey(perfConfig);

		request.setAttribute("perfConfig", perfConfig);
		request.setAttribute("pageMode", "modify");
		return mapping.findForward("viewQmConfigDetail");
	}

	/**
	 * 性能配置保存
	 * @throws Exception
	 */
	public ActionForward savePmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		String pageMode = request.getParameter("pageMode");
		PerfConfigInfo perfConfig = new PerfConfigInfo();
		perfConfig.setMoType(request.getParameter("moType"));
		perfConfig.setKpiId(request.getParameter("kpiId"));
		perfConfig.setKpiName(request.getParameter("kpiName"));
		// Cycle defaults to 1 and scale to 4 when the parameter is absent; createFile later
		// selects enabled rules by their cycle value.
		perfConfig.setCycle(new BigDecimal(RequestUtils.getIntParameter(request, "cycle", 1)));
		perfConfig.setCmccDesc(request.getParameter("cmccDesc"));
		perfConfig.setExpr(request.getParameter("expr"));
		perfConfig.setUploadRule(new BigDecimal(RequestUtils.getIntParameter(request, "uploadRule", 1)));
		perfConfig.setCiId(RequestUtils.getStringParameter(request, "ciId", "${CI_ID}"));
		perfConfig.setCiName(request.getParameter("ciName"));
		perfConfig.setLocation(RequestUtils.getStringParameter(request, "location", "${location}"));
		//minValue和maxValue非空时才设置
		if (StringUtils.isNotEmpty(request.getParameter("minValue"))) {
			perfConfig.setMinValue(new BigDecimal(request.getParameter("minValue")));
		}
		if (StringUtils.isNotEmpty(request.getParameter("maxValue"))) {
			perfConfig.setMaxValue(new BigDecimal(request.getParameter("maxValue")));
		}
		perfConfig.setRemark(request.getParameter("remark"));
		perfConfig.setScale(new BigDecimal(RequestUtils.getIntParameter(request, "scale", 4)));

		String[] tmp = RequestUtils.getStringParameters(request, "moList");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < tmp.length; i++) {
			sb.append(tmp[i]);
			if (i != tmp.length - 1) {
				sb.append(";");
			}
		}
		perfConfig.setMoList(sb.toString());
		//复选框，off代表有效，on代表无效
		String enabled = RequestUtils.getStringParameter(request, "enabled", "off");
		if (enabled.equals("off")) {
			perfConfig.setEnabled(new BigDecimal(1));
		} else {
			perfConfig.setEnabled(new BigDecimal(0));
		}
		// Same add/modify protocol as saveFmConfig, but with the two-part key kpiId and moType;
		// configId here holds "kpiId|moType".
		if (pageMode.equals("add")) { //添加模式
			//查看是否存在同一kpiId&moType的配置项
			if (uploadConfigMgr.queryPmConfigByKey(perfConfig) != null) {
				throw new BaseException("已存在kpi_id='" + perfConfig.getKpiId()
						+ "',mo_type='" + perfConfig.getMoType()
						+ "'的配置项，添加失败");
			} else {
				uploadConfigMgr.addPmConfig(perfConfig);
				request.setAttribute("message", "添加规则成功");
			}
		} else { //修改模式
			String cfgId = request.getParameter("configId");
			String[] cfgIds = cfgId.split("\\|");

			PerfConfigInfo oldConfig = new PerfConfigInfo();
			oldConfig.setKpiId(cfgIds[0]);
			oldConfig.setMoType(cfgIds[1]);

			// A clash is checked only when kpiId or moType changed; keeping the same key skips the
			// lookup and updates directly.
			if (!((perfConfig.getKpiId().equals(oldConfig.getKpiId())) && (perfConfig
					.getMoType().equals(oldConfig.getMoType())))) {
				if (uploadConfigMgr.queryPmConfigByKey(perfConfig) != null) {
					throw new BaseException("已存在kpi_id='" + perfConfig.getKpiId()
							+ "',mo_type='" + perfConfig.getMoType()
							+ "'的配置项，修改失败");
				}
			}
			uploadConfigMgr.modifyPmConfig(perfConfig, oldConfig);
			request.setAttribute("message", "修改规则成功");
		}
		return mapping.findForward("success");
	}

	/**
	 * EMS规则配置保存
	 * @throws Exception
	 */
	public ActionForward saveQmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		String pageMode = request.getParameter("pageMode");
		KqiConfigInfo perfConfig = new KqiConfigInfo();
		// Form field names are shared with the performance page: moType goes to MoID, kpiId to
		// KqiID and kpiName to KqiNAME. This rule kind reads no moList or location.
		perfConfig.setMoID(request.getParameter("moType"));
		perfConfig.setKqiID(request.getParameter("kpiId"));
		perfConfig.setKqiNAME(request.getParameter("kpiName"));
		perfConfig.setCycle(new BigDecimal(RequestUtils.getIntParameter(request, "cycle", 1)));
		perfConfig.setCmccDESC(request.getParameter("cmccDesc"));
		perfConfig.setCiID(RequestUtils.getStringParameter(request, "ciId", "${CI_ID}"));
		perfConfig.setCiNAME(request.getParameter("ciName"));
		perfConfig.setRemark(request.getParameter("remark"));
		//minValue和maxValue非空时才设置
		if (StringUtils.isNotEmpty(request.getParameter("minValue"))) {
			perfConfig.setMinValue(new BigDecimal(request.getParameter("minValue")));
		}
		if (StringUtils.isNotEmpty(request.getParameter("maxValue"))) {
			perfConfig.setMaxValue(new BigDecimal(request.getParameter("maxValue")));
		}
		perfConfig.setScale(new BigDecimal(RequestUtils.getIntParameter(request, "scale", 4)));
		//复选框，off代表有效，on代表无效
		String enabled = RequestUtils.getStringParameter(request, "enabled", "off");
		if (enabled.equals("off")) {
			perfConfig.setEnabled(new BigDecimal(1));
		} else {
			perfConfig.setEnabled(new BigDecimal(0));
		}
		if (pageMode.equals("add")) { //添加模式
			//查看是否存在同一kpiId&moType的配置项
			if (uploadConfigMgr.queryQmConfigByKey(perfConfig) != null) {
				throw new BaseException("已存在kpi_id='" + perfConfig.getKqiID()
						+ "',mo_type='" + perfConfig.getMoID()
						+ "'的配置项，添加失败");
			} else {
				uploadConfigMgr.addQmConfig(perfConfig);
				request.setAttribute("message", "添加规则成功");
			}
		} else { //修改模式
			// In modify mode, configId is the previous KQI id, and the clash lookup runs only when
			// the submitted KQI id differs from it.
			String cfgId = request.getParameter("configId");

			KqiConfigInfo oldConfig = new KqiConfigInfo();
			oldConfig.setKqiID(cfgId);

			if (!(perfConfig.getKqiID().equals(oldConfig.getKqiID()))) {
				if (uploadConfigMgr.queryQmConfigByKey(perfConfig) != null) {
					throw new BaseException("已存在kpi_id='" + perfConfig.getKqiID()
							+ "'的配置项，修改失败");
				}
			}
			uploadConfigMgr.modifyQmConfig(perfConfig, oldConfig);
			request.setAttribute("message", "修改规则成功");
		}
		return mapping.findForward("success");
	}

	/**
	 * 删除性能配置
	 */
	public ActionForward delPmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String id = request.getParameter("id");
		int cntSum = 0;
		if (StringUtils.isNotEmpty(id)) {
			// Same multi-row format as delFmConfig, but each row has two parts, "kpiId|moType". An
			// entry with any other part count aborts the loop after the earlier deletes were
			// issued.
			String[] idArr = id.split(";");
			String[] tmp;
			PerfConfigInfo perfConfig = new PerfConfigInfo();
			for (int i = 0; i < idArr.length; i++) {
				tmp = idArr[i].split("\\|");
				if (tmp == null || tmp.length != 2) {
					throw new IllegalArgumentException("错误的参数" + idArr[i]);
				}
				perfConfig.setKpiId(tmp[0]);
				perfConfig.setMoType(tmp[1]);
				cntSum += uploadConfigMgr.deletePmConfigByKey(perfConfig);
			}
			request.setAttribute("message", "操作成功,删除" + cntSum + "条性能配置");
			return mapping.findForward("success");
		}
		throw new IllegalArgumentException("参数为空");
	}

	/**
	 * 删除EMS配置
	 */
	public ActionForward delQmConfig(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String id = request.getParameter("id");
		int cntSum = 0;
		if (StringUtils.isNotEmpty(id)) {
			// Each ';'-separated part is used directly as a KQI id with no format check; for
			// example, "q1;q2" issues two deletes.
			String[] idArr = id.split(";");
			
			KqiConfigInfo perfConfig = new KqiConfigInfo();
			for (int i = 0; i < idArr.length; i++) {
				perfConfig.setKqiID(idArr[i]);
				cntSum += uploadConfigMgr.deleteQmConfigByKey(perfConfig);
			}
			request.setAttribute("message", "操作成功,删除" + cntSum + "条性能配置");
			return mapping.findForward("success");
		}
		throw new IllegalArgumentException("参数为空");
	}

	/**
	 * 查询上发文件日志
	 */
	public ActionForward queryLog(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// 取查询条件参数
		String fileType = request.getParameter("fileType");
		String planTimeBegin = request.getParameter("planTimeBegin");
		String planTimeEnd = request.getParameter("planTimeEnd");
		String fromPage = request.getParameter("fromPage");
		// 拼装查询条件
		UploadLogQuery condition = new UploadLogQuery();
		// fromPage must be integer text when given; if it is missing, page 1 is used, with 30 rows
		// per page.
		if (StringUtils.isNotEmpty(fromPage)) {
			condition.setFromPage(Integer.parseInt(fromPage));
		} else {
			condition.setFromPage(1);
		}
		condition.setPageSize(30);

		// 次日00:00
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		Timestamp curHour = Timestamp.valueOf(year + "-"
				+ StringUtils.leftPad(Integer.toString(month), 2, '0') + "-"
				+ day + " 00:00:00");

		if (StringUtils.isNotEmpty(fileType)) {
			// The filter is stored upper-cased, but the default-window branches below compare the
			// parameter as sent, so only upper-case input picks up a type-specific window.
			condition.setFileType(fileType.toUpperCase());
		}
		// Default windows apply only when both bounds are blank; if either bound is given, only
		// the given ones are used.
		if (StringUtils.isEmpty(planTimeBegin)
				&& StringUtils.isEmpty(planTimeEnd)) {
			if (StringUtils.isEmpty(fileType)) {// 查所有文件，截止时间设为当前时间+1h
				// The offset is one hour in milliseconds, 1 × 3600 × 1000 = 3,600,000, added to
				// the current time.
				condition.setPlanTimeEnd(new Timestamp(System
						.currentTimeMillis()
						+ +1 * 3600 * 1000));
			} else if (fileType.equals("FAULT") || fileType.equals("CNFIG")
					|| fileType.equals("CHNGE") || fileType.equals("EVENT")
					|| fileType.equals("PRBLM")) {// 查询优化文件，截止时间设定为当前时间+1h
				condition.setPlanTimeEnd(new Timestamp(System
						.currentTimeMillis()
						+ +1 * 3600 * 1000));
			} else if (fileType.equals("PERFM_H")) {// 查询原始性能文件，截止时间设定为当前时间+4h
				condition.setPlanTimeEnd(new Timestamp(System
						.currentTimeMillis()
						+ +4 * 3600 * 1000));
			} else if (fileType.equals("FOCUS")) {// 查询指定关注文件，截止时间设定为次日00:00，起始时间设定为前一天
				// FOCUS gets a 24-hour window from today's midnight to tomorrow's midnight, while
				// PERFM_D gets only the upper bound. PERFM_M, ALLCI, REPORT and any unlisted type
				// search with no time bounds.
				condition.setPlanTimeEnd(curHour);
				condition.setPlanTimeBegin(new Timestamp(curHour.getTime() - 24
						* 3600 * 1000));
			} else if (fileType.equals("PERFM_D")) {// 查询日性能文件，截止时间设定为次日00:00
				condition.setPlanTimeEnd(curHour);
			} else if (fileType.equals("PERFM_M")) {// 查询月性能文件，不设定默认时间约束
			} else if (fileType.equals("ALLCI")) {// 查询全量配置文件，不设定默认时间约束
			} else if (fileType.equals("REPORT")) {// 查询归档文件，不设定默认时间约束
			}
		} else {// 按前台文件计划时间设置起始与截止时间
			if (StringUtils.isNotEmpty(planTimeBegin)) {
				// Given bounds must use Timestamp.valueOf's yyyy-mm-dd hh:mm:ss form, otherwise
				// IllegalArgumentException is thrown.
				condition.setPlanTimeBegin(Timestamp.valueOf(planTimeBegin));
			}
			if (StringUtils.isNotEmpty(planTimeEnd)) {
				condition.setPlanTimeEnd(Timestamp.valueOf(planTimeEnd));
			}
		}
		// 查询
		List logLst = uploadLogMgr.queryLog(condition);
		request.setAttribute("condition", condition);
		request.setAttribute("logList", logLst);
		return mapping.findForward("viewLogList");
	}

	/**
	 * 按文件名查询上发日志详情
	 * @throws Exception
	 */
	public ActionForward toDetailLog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String fileName = request.getParameter("fileName");
		UploadLogQuery condition = new UploadLogQuery();
		condition.setFileName(fileName);

		// Only the file name is set on the condition. When several rows match, the first one
		// returned is shown; when none match, logDetail is left unset.
		List result = uploadLogMgr.queryLog(condition);
		if (result != null && result.size() > 0) {
			request.setAttribute("logDetail", result.get(0));
		}
		return mapping.findForward("viewLogDetail");
	}

	/**
	 * 进入查询页面
	 * @throws Exception
	 */
	public ActionForward toQueryLog(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		return mapping.findForward("queryLog");
	}

	/**
	 * 根据前台选定的类型触发生成对应文件
	 * @throws Exception
	 */
	public ActionForward createFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		String fileName = request.getParameter("fileName");
		String fileType = request.getParameter("fileType");
		String logMsg = "";
		if (StringUtils.isNotEmpty(fileName)
				&& StringUtils.isNotEmpty(fileType)) {
			long curTime = 0;
			Calendar c = Calendar.getInstance();
			// 解析文件名
			String seqType = fileName.substring(6, 9);
			String dateTime = fileName.substring(10, 18);
			int seqNo = Integer.parseInt(fileName.substring(19, 22));

			// 网优文件
			if (fileType.equals("PERFM_D")) {
				// The daily window runs from midnight of the day before the file date to midnight
				// of the file date. That end time also becomes the plan time in yyyy-MM-dd
				// HH:mm:ss form.
				c.setTime(parseTime(dateTime + "000000"));

				Timestamp currentTime = new Timestamp(c.getTimeInMillis());
				Timestamp yesterday = new Timestamp(c.getTimeInMillis()
						- 24 * 3600 * 1000);
				String planTime = null;
				// 日性能 ：查询cycle为1的日性能点，查询结果生成xml
				PerfConfigInfo condition = new PerfConfigInfo();
				// Only enabled daily rules are collected; if there are none, the request fails
				// before any data is collected.
				condition.setEnabled(new BigDecimal(IConstants.ENABLED_YES));
				condition.setCycle(new BigDecimal(IConstants.CYCLE_DAILY));

				List<PerfConfigInfo> pmConfig = uploadConfigMgr.queryPmConfig(condition);
				if (pmConfig == null || pmConfig.size() == 0) {
					throw new BaseException("未配置日性能上发");
				}
				try {
					List<List<String>> result = dataCollector.getPerfData(pmConfig,
							yesterday, currentTime);
					planTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(currentTime);

					String filePath = dataCollector.getFilePath()
							+ File.separator + "tmp" + File.separator
							+ "PERFM_D";
					// The output goes under the collector's base path in tmp/PERFM_D, and a file
					// name resolving outside that directory is rejected. Any failure in
					// collection, the check or writing is rethrown as BaseException.
					checkFileInDir(filePath, fileName);
					dataCollector.createPmXmlFile(result, pmConfig, fileName, planTime, filePath,
							seqType, true);

					logMsg = filePath + File.separator + fileName;
				} catch (Exception e) {
					throw new BaseException("生成性能文件失败", e);
				}
			} else if (fileType.equals("PERFM_M")) {
				// The monthly file uses the first day of the file's month at 00:00 as end and plan
				// time, and the first day of the previous month as start.
				c.setTime(parseTime(dateTime.substring(0, 6)
						+ "01000000"));
				int month = c.get(Calendar.MONTH) + 1;

				Timestamp currentTime1 = new Timestamp(c.getTimeInMillis());
				c.add(Calendar.MONTH, -1);
				Timestamp lastMonth = new Timestamp(c.getTimeInMillis());

				PerfConfigInfo condition = new PerfConfigInfo();
				String planTime = null;

				// 月性能 ：查询cycle为2的月性能点，结果生成xml
				condition.setEnabled(new BigDecimal(IConstants.ENABLED_YES));
				condition.setCycle(new BigDecimal(IConstants.CYCLE_MONTHLY));
				List<PerfConfigInfo> pmConfig = uploadConfigMgr.queryPmConfig(condition);
				if (pmConfig == null || pmConfig.size() == 0) {
					throw new BaseException("未配置月性能上发");
				}
				// This collection runs outside the try block, so its exceptions propagate as
				// thrown instead of being wrapped.
				List<List<String>> result = dataCollector.getPerfData(pmConfig, lastMonth, currentTime1);
				planTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(currentTime1);

				// 季性能：若月为1 4 7 10,查询cycle为3的季性能点，结果并入月性能一起生成xml
				if (month % 3 == 1) {
					condition.setCycle(new BigDecimal(IConstants.CYCLE_SEASON));
					List<PerfConfigInfo> qmPmConfig = uploadConfigMgr.queryPmConfig(condition);
					if (qmPmConfig == null || qmPmConfig.size() == 0) {
						throw new BaseException("未配置季度性能上发");
					}
					c.add(Calendar.MONTH, -2);
					Timestamp last3Month = new Timestamp(c.getTimeInMillis());
					List<List<String>> qmresult = dataCollector.getPerfData(qmPmConfig,
							last3Month, currentTime1);
					if (qmresult != null) {
						// Seasonal rules and rows are appended to the monthly lists so a single
						// file holds both; nothing is appended if the collector returns null.
						pmConfig.addAll(qmPmConfig);
						result.addAll(qmresult);
					}
				}
				try {
					// 生成xml
					String filePath = dataCollector.getFilePath()
							+ File.separator + "tmp" + File.separator
							+ "PERFM_M";
					// Same directory check as the daily branch, applied to tmp/PERFM_M.
					checkFileInDir(filePath, fileName);
					dataCollector.createPmXmlFile(result, pmConfig, fileName, planTime, filePath,
							seqType, true);

					logMsg = filePath + File.separator + fileName;
				} catch (Exception e) {
					throw new BaseException("生成性能文件失败", e);
				}
			} else if (fileType.equals("FAULT")) {
				// FAULT文件暂不支持手动调用
				throw new UnsupportedOperationException("不支持该方法");
			} else if (fileType.equals("ALLCI")) {
				// The full-config command gets type code 05 and the time 00:00:01 on the first day
				// of the month before the file's month, formatted as yyyy/MM/dd HH:mm:ss.
				c.setTime(parseTime(dateTime.substring(0, 6)
						+ "01000001"));
				c.add(Calendar.MONTH, -1);

				String[] command = { dataCollector.getOvsdOrderCmd(), "05",
						formatTime(c.getTime()) };// 全量配置类型参数为05

				Command comm = new Command(command);
				// The message records the file name followed by whatever the command execution
				// returns.
				logMsg = fileName + "." + comm.exec();

			} else if (fileType.equals("RPTCF") || fileType.equals("RPTCH")
					|| fileType.equals("RPTEV") || fileType.equals("RPTPR")) {
				int year;
				int month;
				String month1 = "";
				// Report files target the month before the file date, and months below 10 get a
				// leading zero. For example, a date in month 01 of year Y gives Y−1 followed by
				// 12, and month 05 gives Y followed by 04.
				year = Integer.parseInt(dateTime.substring(0, 4));
				month = Integer.parseInt(dateTime.substring(4, 6)) - 1;

				if (month < 1) {
					month = 12;
					year = year - 1;
				}

				month1 += year;
				if (month < 10) {
					month1 += "0" + month;
				} else {
					month1 += month;
				}

				String[] command = { dataCollector.getOvsdRptCmd(), month1,
						"-mannual" };

				Command comm = new Command(command);
				logMsg = fileName + "." + comm.exec();

			} else {// EVENT、CHNGE、PRBLM、CNFIG类型优化文件
				// Optimization files cover 15-minute slots: the command time is the file day's
				// midnight plus (seqNo + 1) × 15 minutes. For example, seqNo 0 gives 00:15 and
				// seqNo 3 gives 01:00. With a three-digit seqNo the int product stays at most 1000
				// × 900,000 = 900,000,000 ms, which is within int range.
				curTime = parseTime(dateTime + "000000").getTime();
				curTime = curTime + (seqNo+1) * 15 * 60 * 1000;
				Timestamp currentTime = new Timestamp(curTime);

				String[] command;
				String cmByShell = dataCollector.getOvsdOrderCmd();

				// Each type maps to a fixed command code from 01 to 04, and any other type
				// reaching this point ends in the exception below.
				if (fileType.equals("EVENT")) {
					command = new String[] { cmByShell, "01",
							formatTime(currentTime) };
				} else if (fileType.equals("PRBLM")) {
					command = new String[] { cmByShell, "02",
							formatTime(currentTime) };
				} else if (fileType.equals("CHNGE")) {
					command = new String[] { cmByShell, "03",
							formatTime(currentTime) };
				} else if (fileType.equals("CNFIG")) {
					command = new String[] { cmByShell, "04",
							formatTime(currentTime) };
				} else {
					throw new IllegalArgumentException("错误的文件类型：" + fileType);
				}
				Command comm = new Command(command);
				logMsg = fileName + "." + comm.exec();
			}
		} else {
			// Raised before any parsing, so no data collection or command runs when either value
			// is blank.
			throw new NullPointerException("参数<文件名>或<文件类型>为空");
		}
		// The business log entry is written only after a branch succeeds, because every failure
		// path above throws before reaching it.
		this.businessLogger.log("upload", fileName, "手动生成文件" + fileName);
		request.setAttribute("message", "生成文件." + logMsg);
		return mapping.findForward("success");
	}

	public ActionForward queryFmLog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String ciId = request.getParameter("ciId");
		String kpiId = request.getParameter("kpiId");
		String kpiName = request.getParameter("kpiName");
		String fileName = request.getParameter("fileName");
		String beginTime = request.getParameter("beginTime");
		String endTime = request.getParameter("endTime");
		String fromPage = request.getParameter("fromPage");

		UploadAlarmInfo condition = new UploadAlarmInfo();
		if (StringUtils.isNotEmpty(ciId)) {
			condition.setCiId(ciId);
		}
		if (StringUtils.isNotEmpty(kpiId)) {
			condition.setKpiId(kpiId);
		}
		if (StringUtils.isNotEmpty(kpiName)) {
			try {
				// Turns the parameter's characters back into ISO-8859-1 bytes and decodes them
				// with the platform default charset. This recovers the text when the container
				// read the bytes as ISO-8859-1 and the default charset matches the page's
				// encoding. Every JVM supports ISO-8859-1, so the catch only logs.
				kpiName = new String(kpiName.getBytes("ISO-8859-1"));
				condition.setKpiName(kpiName);
			} catch (UnsupportedEncodingException e) {
				logger.debug(e);
			}
		}
		if (StringUtils.isNotEmpty(fileName)) {
			// File names are matched in upper case; fromPage defaults to 1, with 20 rows per page.
			condition.setFileName(fileName.toUpperCase());
		}
		if (StringUtils.isNotEmpty(beginTime)) {
			condition.setBeginTime(Timestamp.valueOf(beginTime));
		}
		if (StringUtils.isNotEmpty(endTime)) {
			condition.setEndTime(Timestamp.valueOf(endTime));
		}
		if (StringUtils.isNotEmpty(fromPage)) {
			condition.setFromPage(Integer.parseInt(fromPage));
		} else {
			condition.setFromPage(1);
		}
		condition.setPageSize(20);
		request.setAttribute("fmLogList", uploadLogMgr.queryFmLog(condition));
		request.setAttribute("condition", condition);
		return mapping.findForward("viewFmLogList");
	}

	public ActionForward queryPmLog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String ciId = request.getParameter("ciId");
		String kpiId = request.getParameter("kpiId");
		String kpiName = request.getParameter("kpiName");
		String fileName = request.getParameter("fileName");
		String beginTime = request.getParameter("beginTime");
		String endTime = request.getParameter("endTime");
		String cycle = request.getParameter("cycle");
		String fromPage = request.getParameter("fromPage");

		UploadPerfInfo condition = new UploadPerfInfo();
		if (StringUtils.isNotEmpty(ciId)) {
			condition.setCiId(ciId);
		}
		if (StringUtils.isNotEmpty(kpiId)) {
			condition.setKpiId(kpiId);
		}
		if (StringUtils.isNotEmpty(kpiName)) {
			try {
				kpiName = new String(kpiName.getBytes("ISO-8859-1"));
				condition.setKpiName(kpiName);
			} catch (UnsupportedEncodingException e) {
				logger.debug(e);
			}
		}
		if (StringUtils.isNotEmpty(fileName)) {
			condition.setFileName(fileName.toUpperCase());
		}
		if (StringUtils.isNotEmpty(beginTime)) {
			condition.setBeginTime(Timestamp.valueOf(beginTime));
		}
		if (StringUtils.isNotEmpty(endTime)) {
			condition.setEndTime(Timestamp.valueOf(endTime));
		}
		if (StringUtils.isNotEmpty(cycle)) {
			// Takes the same conditions as queryFmLog plus an optional cycle, which must be
			// numeric text.
			condition.setCycle(new BigDecimal(cycle));
		}
		if (StringUtils.isNotEmpty(fromPage)) {
			condition.setFromPage(Integer.parseInt(fromPage));
		} else {
			condition.setFromPage(1);
		}
		condition.setPageSize(20);
		request.setAttribute("pmLogList", uploadLogMgr.queryPmLog(condition));
		request.setAttribute("condition", condition);
		return mapping.findForward("viewPmLogList");
	}

	private static void checkFileInDir(String dir, String name) throws IOException {
		// Both paths are resolved canonically, following '.', '..' and symbolic links, and the
		// target must lie strictly inside dir. The base gets a trailing separator before the
		// prefix test, so a sibling such as dir2 does not pass for dir, and a name like "." that
		// resolves to dir itself is rejected.
		String base = new File(dir).getCanonicalPath();
		String target = new File(dir, name).getCanonicalPath();
		if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IllegalArgumentException("错误的文件名：" + name);
		}
	}

	private static Date parseTime(String text) throws ParseException {
		// SimpleDateFormat keeps mutable state while parsing, so the shared instance is locked for
		// each call. Parsing is lenient by default, so an out-of-range field such as month 13
		// rolls over instead of failing.
		synchronized (dFormat) {
			return dFormat.parse(text);
		}
	}

	private static String formatTime(Date time) {
		// Same locking for the formatter that produces command time arguments.
		synchronized (dFormat2) {
			return dFormat2.format(time);
		}
	}

	/**
	 * The dispatch methods use these collaborators without null checks, so each one must be set
	 * before a request reaches a method that needs it.
	 */
	public void setDataCollector(IDataCollector dataCollector) {
		this.dataCollector = dataCollector;
	}

	public void setUploadLogMgr(ILogManager uploadLogMgr) {
		this.uploadLogMgr = uploadLogMgr;
	}

	public void setUploadConfigMgr(IConfigManager uploadConfigMgr) {
		this.uploadConfigMgr = uploadConfigMgr;
	}

	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}
}
