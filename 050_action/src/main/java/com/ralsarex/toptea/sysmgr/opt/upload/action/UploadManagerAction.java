/*
 * Struts dispatch handlers for the upload-management pages: each public method reads request
 * parameters, calls the injected config, log or data-collector service, puts results or a message
 * into request attributes and returns a named forward. Alarm and performance rules are keyed by
 * kpiId and moType. These keys travel between pages as '|'-joined ids and are saved by one method
 * per kind that branches on pageMode. Log queries build an UploadLogQuery whose default time
 * window depends on the file type. createFile reads a province code, a date and a sequence number
 * from fixed positions in the file name, then either writes a performance XML file or runs an
 * external command. The two static formats are shared across requests and used only under their
 * own locks.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.opt.upload.Command;
import com.ralsarex.toptea.sysmgr.opt.upload.IConfigManager;
import com.ralsarex.toptea.sysmgr.opt.upload.IConstants;
import com.ralsarex.toptea.sysmgr.opt.upload.IDataCollector;
import com.ralsarex.toptea.sysmgr.opt.upload.ILogManager;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogQuery;

import java.io.File;
import java.io.IOException;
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
 * 网管指标上发管理Action
 */
public class UploadManagerAction extends DispatchAction {

	private Log logger = LogFactory.getLog(UploadManagerAction.class);

	/**
	 * Parses the compact stamps built from file-name dates. It is shared by all requests, so it is
	 * used only inside parseTime under its own lock.
	 */
	private static SimpleDateFormat dFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Formats the time argument handed to the external order command; it is guarded the same way
	 * in formatTime.
	 */
	private static SimpleDateFormat dFormat2 = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	/**
	 * Records each successful manual file generation at the end of createFile.
	 */
	private BusinessLogger businessLogger;

	private IConfigManager uploadConfigMgr;

	private ILogManager uploadLogMgr;

	private IDataCollector dataCollector;

	/**
	 * 获取告警上发配置列表
	 * 
	 */
	public ActionForward queryFmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The unfiltered list of all alarm rules feeds the list page.
		List fmConfigList = uploadConfigMgr.queryFmConfig();
		request.setAttribute("fmConfigList", fmConfigList);
		return mapping.findForward("viewFmConfigList");
	}

	/**
	 * 转到增加告警配置页面
	 */
	public ActionForward toAddFmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// pageMode travels with the detail form back to saveFmConfig, where "add" selects the
		// insert branch and any other value selects the update branch.
		request.setAttribute("pageMode", "add");
		return mapping.findForward("viewFmConfigDetail");
	}

	/**
	 * 转到修改告警配置页面
	 */
	public ActionForward toModFmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 获取参数id，id由kpi_id和mo_type拼接，'|'分隔
		String id = request.getParameter("id");
		// An empty or missing id stops here; an id without '|' passes this check but fails at
		// params[1] with an index error.
		if (StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("参数id为空");
		}
		String[] params = id.split("\\|");
		AlarmConfigInfo key = new AlarmConfigInfo();
		key.setKpiId(params[0]);
		key.setMoType(params[1]);
		// 通过主键查询告警配置
		AlarmConfigInfo alarmConfig = uploadConfigMgr.queryFmConfigByKey(key);
		// The detail page receives whatever the key lookup returned, which the save methods treat
		// as null when no row exists.
		request.setAttribute("pageMode", "modify");
		request.setAttribute("alarmConfig", alarmConfig);
		return mapping.findForward("viewFmConfigDetail");
	}

	/**
	 * 保存告警配置，包括增加和修改功能
	 */
	public ActionForward saveFmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// pageMode must be sent; it is compared with equals further down, so a missing value fails
		// there.
		String pageMode = request.getParameter("pageMode");
		String maxCount = request.getParameter("maxCount");
		AlarmConfigInfo query = new AlarmConfigInfo();
		query.setKpiId(request.getParameter("kpiId"));
		query.setMoType(request.getParameter("moType"));
		query.setKpiName(request.getParameter("kpiName"));
		query.setAlarmCode(request.getParameter("alarmCode"));
		query.setCmccDesc(request.getParameter("cmccDesc"));
		// When these fields are not sent, eventlevel and uploadRule default to 1.
		query.setEventlevel(new BigDecimal(RequestUtils.getIntParameter(request,
				"eventlevel", 1)));
		// ciId and location default to the literal placeholder text "${CI_ID}" and "${location}"
		// when the form sends nothing.
		query.setCiId(RequestUtils.getStringParameter(request, "ciId", "${CI_ID}"));
		query.setCiName(request.getParameter("ciName"));
		query.setLocation(RequestUtils.getStringParameter(request, "location", "${location}"));
		query.setRemark(request.getParameter("remark"));
		// An empty maxCount becomes 192; a non-numeric one throws NumberFormatException from
		// BigDecimal.
		query.setMaxCount(StringUtils.isEmpty(maxCount) ? new BigDecimal(192) :
			new BigDecimal(maxCount));
		query.setUploadRule(new BigDecimal(RequestUtils.getIntParameter(request,
				"uploadRule", 1)));

		// Selected MOs are joined with ';' and no trailing separator, e.g. values A, B, C give
		// "A;B;C" and a single value gives just that value.
		String[] moList = RequestUtils.getStringParameters(request, "moList");
		StringBuffer moIds = new StringBuffer();
		for (int i = 0; i < moList.length; i++) {
			moIds.append(moList[i]);
			if (i != (moList.length - 1)) {
				moIds.append(";");
			}
		}

		query.setMoList(moIds.toString());
		// An unchecked checkbox sends no parameter, so the default "off" applies and is stored as
		// 1; any sent value is stored as 0.
		String enabled = RequestUtils.getStringParameter(request, "enabled", "off");
		if (enabled.equals("off")) {
			query.setEnabled(new BigDecimal(1));
		} else {
			query.setEnabled(new BigDecimal(0));
		}

		if (pageMode.equals("add")) { // 增加模式
			// 检查在(kpi_id,mo_type)主键上是否唯一
			if (uploadConfigMgr.queryFmConfigByKey(query) != null) {
				throw new BaseException(new StringBuffer("已存在kpi_id='")
						.append(query.getKpiId()).append("',mo_type='")
						.append(query.getMoType()).append("'的配置项，添加失败")
						.toString());
			}
			uploadConfigMgr.addFmConfig(query);
			request.setAttribute("message", "添加规则成功");
		} else { // 修改模式
			// configId carries the key as it was before editing, "kpiId|moType|alarmCode". It
			// locates the row even when kpiId, moType or alarmCode were changed in the form.
			String[] id = request.getParameter("configId").split("\\|");
			// cause holds the pre-edit key that modifyFmConfig uses to find the row, while query
			// carries the new values.
			AlarmConfigInfo cause = new AlarmConfigInfo();
			cause.setKpiId(id[0]);
			cause.setMoType(id[1]);
			cause.setAlarmCode(id[2]);
			// 当检查到kpi_id，mo_type有修改时，需检查在(kpi_id,mo_type)主键上是否唯一
			if (!query.getKpiId().equals(cause.getKpiId())
					|| !query.getMoType().equals(cause.getMoType())) {
				// Reached only when kpiId or moType changed; running it for an unchanged key would
				// find the edited row itself and reject every edit of other fields.
				if (uploadConfigMgr.queryFmConfigByKey(query) != null) {
					throw new BaseException(new StringBuffer("已存在kpi_id='")
							.append(query.getKpiId()).append("',mo_type='")
							.append(query.getMoType()).append("'的配置项，修改失败")
							.toString());
				}
			}
			uploadConfigMgr.modifyFmConfig(query, cause);
			request.setAttribute("message", "修改规则成功");
		}
		// Both modes end on the same "success" forward, with the outcome text left in the message
		// attribute.
		return mapping.findForward("success");
	}

	/**
	 * 删除告警配置，id由kpi_id、mo_type和alarm_code拼接，'|'分隔
	 */
	public ActionForward delFmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// id lists one or more keys separated by ';', each in the form "kpiId|moType|alarmCode".
		String id = request.getParameter("id");
		int count = 0;
		if (StringUtils.isNotEmpty(id)) {
			String[] idArray = id.split(";");
			// One key object is reused for every entry; its three fields are overwritten on each
			// pass before the delete call.
			AlarmConfigInfo configInfo = new AlarmConfigInfo();
			for (int i = 0; i < idArray.length; i++) {
				String[] attr = idArray[i].split("\\|");
				// split drops trailing empty strings, so "a|b|" yields two elements and is
				// rejected like "a|b".
				if ( attr == null || attr.length != 3) {
					// A malformed entry aborts the loop, but every entry before it was already
					// passed to deleteFmConfigByKey.
					throw new IllegalArgumentException(
							new StringBuffer("错误的参数").append(idArray[i]).toString());
				}
				configInfo.setKpiId(attr[0]);
				configInfo.setMoType(attr[1]);
				configInfo.setAlarmCode(attr[2]);
				// The per-key return values are summed, e.g. three keys matching 1, 0 and 1 rows
				// report 2.
				count += uploadConfigMgr.deleteFmConfigByKey(configInfo);
			}
		} else {
			throw new IllegalArgumentException("参数为空");
		}
		request.setAttribute("message", new StringBuffer("操作成功,删除了")
				.append(count).append("条告警配置").toString());
		return mapping.findForward("success");
	}

	/**
	 * 获取性能配置列表
	 */
	public ActionForward queryPmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Unfiltered performance rules; createFile uses the overload that filters by enabled flag
		// and cycle.
		List pmConfigList = uploadConfigMgr.queryPmConfig();
		request.setAttribute("pmConfigList", pmConfigList);
		return mapping.findForward("viewPmConfigList");
	}

	/**
	 * 转到增加性能配置页面
	 * 
	 */
	public ActionForward toAddPmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Same pageMode contract as the alarm pages, read back by savePmConfig.
		request.setAttribute("pageMode", "add");
		return mapping.findForward("viewPmConfigDetail");
	}

	/**
	 * 转到修改性能配置页面
	 * 
	 */
	public ActionForward toModPmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 获取参数id，id由kpi_id和mo_type拼接，'|'分隔
		String id = request.getParameter("id");
		// Same id format as the alarm page, "kpiId|moType"; a value without '|' fails at
		// params[1].
		if (StringUtils.isEmpty(id)) {
			throw new IllegalArgumentException("参数id为空");
		}
		String[] params = id.split("\\|");
		PerfConfigInfo key = new PerfConfigInfo();
		key.setKpiId(params[0]);
		key.setMoType(params[1]);
		// 通过主键查询性能配置
		PerfConfigInfo perfConfig = uploadConfigMgr.queryPmConfigByKey(key);
		request.setAttribute("perfConfig", perfConfig);
		request.setAttribute("pageMode", "modify");
		return mapping.findForward("viewPmConfigDetail");
	}

	/**
	 * 保存性能配置，包括增加和修改功能
	 */
	public ActionForward savePmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String pageMode = request.getParameter("pageMode");
		PerfConfigInfo query = new PerfConfigInfo();
		query.setMoType(request.getParameter("moType"));
		query.setKpiId(request.getParameter("kpiId"));
		query.setKpiName(request.getParameter("kpiName"));
		// cycle defaults to 1 here and scale to 4 below when not sent.
		query.setCycle(new BigDecimal(RequestUtils.getIntParameter(request, "cycle", 1)));
		query.setCmccDesc(request.getParameter("cmccDesc"));
		query.setExpr(request.getParameter("expr"));
		query.setUploadRule(new BigDecimal(RequestUtils.getIntParameter(request,
				"uploadRule", 1)));
		query.setCiId(RequestUtils.getStringParameter(request, "ciId", "${CI_ID}"));
		query.setCiName(request.getParameter("ciName"));
		query.setLocation(RequestUtils.getStringParameter(request, "location", "${location}"));
		// minValue and maxValue are set only when present, so an empty field leaves that bound
		// unset on the object rather than zero.
		String minValue = request.getParameter("minValue");
		if (StringUtils.isNotEmpty(minValue)) {
			query.setMinValue(new BigDecimal(request.getParameter("minValue")));
		}
		String maxValue = request.getParameter("maxValue");
		if (StringUtils.isNotEmpty(maxValue)) {
			query.setMaxValue(new BigDecimal(request.getParameter("maxValue")));
		}
		query.setRemark(request.getParameter("remark"));
		query.setScale(new BigDecimal(RequestUtils.getIntParameter(request, "scale", 4)));
		// Same ';' join and enabled mapping as in saveFmConfig.
		String[] moList = RequestUtils.getStringParameters(request, "moList");
		StringBuffer moIds = new StringBuffer();
		for (int i = 0; i < moList.length; i++) {
			moIds.append(moList[i]);
			if (i != (moList.length - 1)) {
				moIds.append(";");
			}
		}
		query.setMoList(moIds.toString());
		String enabled = RequestUtils.getStringParameter(request, "enabled", "off");
		if (enabled.equals("off")) {
			query.setEnabled(new BigDecimal(1));
		} else {
			query.setEnabled(new BigDecimal(0));
		}
		if (pageMode.equals("add")) { // 增加模式
			// 检查在(kpi_id,mo_type)主键上是否唯一
			if (uploadConfigMgr.queryPmConfigByKey(query) != null) {
				throw new BaseException(new StringBuffer("已存在kpi_id='")
						.append(query.getKpiId()).append("',mo_type='")
						.append(query.getMoType()).append("'的配置项，添加失败")
						.toString());
			}
			uploadConfigMgr.addPmConfig(query);
			request.setAttribute("message", "添加规则成功");
		} else { // 修改模式
			// For performance rules configId is "kpiId|moType"; only two parts are read, and the
			// uniqueness check below again runs only when one of them changed.
			String[] id = request.getParameter("configId").split("\\|");
			PerfConfigInfo cause = new PerfConfigInfo();
			cause.setKpiId(id[0]);
			cause.setMoType(id[1]);
			// 当检查到kpi_id，mo_type有修改时，需检查在(kpi_id,mo_type)主键上是否唯一
			if (!query.getKpiId().equals(cause.getKpiId())
					|| !query.getMoType().equals(cause.getMoType())) {
				if (uploadConfigMgr.queryPmConfigByKey(query) != null) {
					throw new BaseException(new StringBuffer("已存在kpi_id='")
							.append(query.getKpiId()).append("',mo_type='")
							.append(query.getMoType()).append("'的配置项，修改失败")
							.toString());
				}
			}
			uploadConfigMgr.modifyPmConfig(query, cause);
			request.setAttribute("message", "修改规则成功");
		}
		return mapping.findForward("success");
	}

	/**
	 * 删除性能配置
	 */
	public ActionForward delPmConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String id = request.getParameter("id");
		int count = 0;
		if (StringUtils.isNotEmpty(id)) {
			String[] idArray = id.split(";");
			PerfConfigInfo configInfo = new PerfConfigInfo();
			for (int i = 0; i < idArray.length; i++) {
				String[] attr = idArray[i].split("\\|");
				// Entries must have exactly two parts, so an entry carrying a third part such as
				// an alarm code is rejected.
				if (attr == null || attr.length != 2) {
					throw new IllegalArgumentException(new StringBuffer("错误的参数")
							.append(idArray[i]).toString());
				}
				configInfo.setKpiId(attr[0]);
				configInfo.setMoType(attr[1]);
				// Deleted-row counts add up as in delFmConfig; an error mid-list still leaves
				// earlier entries passed to the delete.
				count += uploadConfigMgr.deletePmConfigByKey(configInfo);
			}
		} else {
			throw new IllegalArgumentException("参数为空");
		}
		request.setAttribute("message", new StringBuffer("操作成功,删除")
				.append(count).append("条性能配置").toString());
		return mapping.findForward("success");
	}

	/**
	 * 查询上发日志
	 */
	public ActionForward queryLog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// fileType is compared below in the case it was sent, but stored upper-cased in the
		// condition.
		String fileType = request.getParameter("fileType");
		String planTimeBegin = request.getParameter("planTimeBegin");
		String planTimeEnd = request.getParameter("planTimeEnd");
		String fromPage = request.getParameter("fromPage");
		UploadLogQuery condition = new UploadLogQuery();
		// Paging starts at page 1 when fromPage is absent; a non-numeric value throws
		// NumberFormatException. Pages hold 30 rows.
		if (StringUtils.isNotEmpty(fromPage)) {
			condition.setFromPage(Integer.parseInt(fromPage));
		} else {
			condition.setFromPage(1);
		}
		condition.setPageSize(30);
		// endTime becomes midnight at the start of tomorrow, built as text and parsed by
		// Timestamp.valueOf; adding the day first means month and year roll over at month or year
		// end.
		Calendar cal = Calendar.getInstance();
		// 次日零点
		cal.add(Calendar.DAY_OF_MONTH, 1);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		Timestamp endTime = Timestamp.valueOf(new StringBuffer()
				.append(year).append("-")
				.append(StringUtils.leftPad(Integer.toString(month), 2, '0'))
				.append("-").append(day).append(" 00:00:00").toString());
		// 设置文件类型
		if (StringUtils.isNotEmpty(fileType)) {
			condition.setFileType(fileType.toUpperCase());
		}
		// 查询日志时间段
		if (StringUtils.isNotEmpty(planTimeBegin) || StringUtils.isNotEmpty(planTimeEnd)) {
			// User bounds must use the form yyyy-mm-dd hh:mm:ss[.f...], or Timestamp.valueOf
			// throws IllegalArgumentException; once either bound is given, no default window
			// applies.
			if (StringUtils.isNotEmpty(planTimeBegin)) {
				condition.setPlanTimeBegin(Timestamp.valueOf(planTimeBegin));
			}
			if (StringUtils.isNotEmpty(planTimeEnd)) {
				condition.setPlanTimeEnd(Timestamp.valueOf(planTimeEnd));
			}
		} else {
			// With no bounds, an empty type and FAULT, CNFIG, CHNGE, EVENT or PRBLM get only an
			// upper bound one hour (3,600,000 ms) after now.
			if (StringUtils.isEmpty(fileType)
					|| fileType.equals("FAULT") || fileType.equals("CNFIG")
					|| fileType.equals("CHNGE") || fileType.equals("EVENT")
					|| fileType.equals("PRBLM")) {
				condition.setPlanTimeEnd(new Timestamp(System
						.currentTimeMillis() + 3600000));
			} else if (fileType.equals("FOCUS")) {
				// FOCUS covers exactly today: from today's midnight (endTime minus 86,400,000 ms)
				// to tomorrow's midnight.
				condition.setPlanTimeEnd(endTime);
				condition.setPlanTimeBegin(new Timestamp(endTime.getTime() - 24*3600*1000l));
			} else if (fileType.equals("PERFM_D")) {
				// PERFM_D gets only the upper bound; PERFM_M, ALLCI, REPORT and any other type get
				// no time bound at all.
				condition.setPlanTimeEnd(endTime);
			} else if (fileType.equals("PERFM_M") || fileType.equals("ALLCI")) {

			} else if (fileType.equals("REPORT")) {

			}
		}
		List logList = uploadLogMgr.queryLog(condition);
		request.setAttribute("condition", condition);
		request.setAttribute("logList", logList);
		return mapping.findForward("viewLogList");
	}

	/**
	 * 转到任务详细信息页面
	 * 根据文件名查询上发日志
	 * 
	 */
	public ActionForward toDetailLog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String fileName = request.getParameter("fileName");
		UploadLogQuery query = new UploadLogQuery();
		query.setFileName(fileName);
		// Looks up logs by file name alone; only the first match is shown, and no logDetail
		// attribute is set when nothing matches.
		List list = uploadLogMgr.queryLog(query);
		if (list != null && list.size() > 0) {
			request.setAttribute("logDetail", list.get(0));
		}
		return mapping.findForward("viewLogDetail");
	}

	public ActionForward toQueryLog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Forwards to the query page without loading any log data.
		return mapping.findForward("queryLog");
	}

	/**
	 * 根据文件名和文件类型生成上发文件
	 */
	public ActionForward createFile(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String fileName = request.getParameter("fileName");
		String fileType = request.getParameter("fileType");
		String msg = "";
		if (StringUtils.isNotEmpty(fileName)
				&& StringUtils.isNotEmpty(fileType)) {
			Calendar cal = Calendar.getInstance();
			// The name must be at least 22 characters long. Characters 6-8 are the province id,
			// 10-17 an eight-digit yyyyMMdd date and 19-21 a three-digit sequence. Shorter names
			// throw StringIndexOutOfBoundsException, and a non-numeric sequence throws
			// NumberFormatException.
			String provinceId = fileName.substring(6, 9);
			String date = fileName.substring(10, 18);
			int seq = Integer.parseInt(fileName.substring(19, 22));

			if (fileType.equals("PERFM_D")) {
				/* 日性能 */
				cal.setTime(parseTime(new StringBuffer(date)
						.append("000000").toString()));
				// The daily file covers the 24 hours ending at midnight at the start of the file
				// date, that is, the whole previous day.
				Timestamp endTime = new Timestamp(cal.getTimeInMillis());
				Timestamp beginTime = new Timestamp(cal.getTimeInMillis()
						- 24 * 3600 * 1000l);
				PerfConfigInfo query = new PerfConfigInfo();
				// 日性能指标
				query.setEnabled(new BigDecimal(IConstants.ENABLED_YES));
				query.setCycle(new BigDecimal(IConstants.CYCLE_DAILY));
				// Only enabled rules with the daily cycle are exported; if none are configured,
				// the call aborts before any data is read.
				List configList = uploadConfigMgr.queryPmConfig(query);
				if (configList == null || configList.size() == 0) {
					throw new BaseException("未配置日性能上发");
				}
				try {
					List dataList = dataCollector.getPerfData(configList,
							beginTime, endTime);
					// The createTime stamped into the file is the end of the period, not the
					// current time.
					String createTime = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss").format(endTime);
					// Files go to the collector path plus tmp/PERFM_D; String.valueOf turns a null
					// path into the text "null".
					String filePath = new StringBuffer(String.valueOf(dataCollector
							.getFilePath())).append(File.separator).append("tmp")
							.append(File.separator).append("PERFM_D")
							.toString();
					// The name is checked against the target directory before anything is written.
					checkFileName(filePath, fileName);
					dataCollector
							.createPmXmlFile(dataList, configList, fileName,
									createTime, filePath, provinceId, true);
					msg = new StringBuffer(filePath).append(File.separator)
							.append(fileName).toString();
				} catch (Exception ex) {
					// Any failure in collecting or writing, including a rejected name, is
					// rewrapped as a BaseException with the original as cause.
					throw new BaseException("生成性能文件失败", ex);
				}
			} else if (fileType.equals("PERFM_M")) {
				/* 月性能 */
				cal.setTime(parseTime(new StringBuffer(date.substring(0, 6))
						.append("01000000").toString()));
				// The 1-12 month of the file date, taken before cal is moved back a month below.
				int month = cal.get(Calendar.MONTH) + 1;
				// endTime is 00:00 on the first day of the file month; the monthly window starts
				// one month earlier.
				Timestamp endTime = new Timestamp(cal.getTimeInMillis());
				cal.add(Calendar.MONTH, -1);
				Timestamp beginTime = new Timestamp(cal.getTimeInMillis());
				PerfConfigInfo query = new PerfConfigInfo();
				// 月性能指标
				query.setEnabled(new BigDecimal(IConstants.ENABLED_YES));
				query.setCycle(new BigDecimal(IConstants.CYCLE_MONTHLY));
				List configList = uploadConfigMgr.queryPmConfig(query);
				if (configList == null || configList.size() == 0) {
					throw new BaseException("未配置月性能上发");
				}
				// Unlike in the daily branch, data collection here sits outside the try, so its
				// exceptions propagate unwrapped.
				List dataList = dataCollector.getPerfData(configList,
						beginTime, endTime);
				String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(endTime);
				// 季性能指标
				if ((month % 3) == 1) {
					// Quarterly rules are added only when the file month is 1, 4, 7 or 10, e.g. a
					// file for month 4 adds January to March. The same query object is reused with
					// only its cycle changed.
					query.setCycle(new BigDecimal(IConstants.CYCLE_SEASON));
					List seasonConfigList = uploadConfigMgr
							.queryPmConfig(query);
					if (seasonConfigList == null
							|| seasonConfigList.size() == 0) {
						throw new BaseException("未配置季度性能上发");
					}
					// cal already sits one month back, so two more months put beginTime three
					// months before endTime.
					cal.add(Calendar.MONTH, -2);
					beginTime = new Timestamp(cal.getTimeInMillis());
					List seasonDataList = dataCollector.getPerfData(
							seasonConfigList, beginTime, endTime);
					if (seasonDataList != null) {
						// Quarterly rules and rows are appended to the monthly lists, so one file
						// holds both; they are skipped entirely when the collector returns null.
						configList.addAll(seasonConfigList);
						dataList.addAll(seasonDataList);
					}
				}
				try {
					String filePath = new StringBuffer(String.valueOf(dataCollector
							.getFilePath())).append(File.separator).append("tmp")
							.append(File.separator).append("PERFM_M")
							.toString();
					checkFileName(filePath, fileName);
					dataCollector
							.createPmXmlFile(dataList, configList, fileName,
									createTime, filePath, provinceId, true);
					msg = new StringBuffer(filePath).append(File.separator)
							.append(fileName).toString();
				} catch (Exception ex) {
					throw new BaseException("生成性能文件失败", ex);
				}
			} else if (fileType.equals("FAULT")) {
				throw new UnsupportedOperationException("不支持该方法");
			} else if (fileType.equals("ALLCI")) {
				// 目录资源同步，取上个月第一天
				cal.setTime(parseTime(new StringBuffer().append(date
						.substring(0, 6)).append("01000001").toString()));
				// ALLCI targets the previous month. The first of the file month at 00:00:01 is
				// moved back one month and passed, formatted as yyyy/MM/dd HH:mm:ss, after the
				// code "05".
				cal.add(Calendar.MONTH, -1);
				String[] cmdLine = { dataCollector.getOvsdOrderCmd(), "05",
						formatTime(cal.getTime()) };
				Command cmd = new Command(cmdLine);
				// The message is the file name followed by '.' and whatever the command's exec
				// returns.
				msg = new StringBuffer().append(fileName).append(".").append(
						cmd.exec()).toString();
			} else if (fileType.equals("RPTCF") || fileType.equals("RPTCH")
					|| fileType.equals("RPTEV") || fileType.equals("RPTPR")) {
				// 统计上报，参数为上个月(yyyyMM)
				String arg = "";
				// Report types take the month before the file date as yyyyMM: month 01 becomes 12
				// of the previous year, and months below 10 are zero-padded, e.g. file month 05
				// gives 04.
				int iYear = Integer.parseInt(date.substring(0, 4));
				int iMonth = Integer.parseInt(date.substring(4, 6)) - 1;
				if(iMonth < 1) {
					iMonth = 12;
					iYear = iYear - 1;
				}
				arg = new StringBuffer(arg).append(iYear).toString();
				if(iMonth < 10) {
					arg = new StringBuffer(arg).append("0").append(iMonth).toString();
				} else {
					arg = new StringBuffer(arg).append(iMonth).toString();
				}
				String[] cmdLine = { dataCollector.getOvsdRptCmd(), arg };
				Command cmd = new Command(cmdLine);
				msg = new StringBuffer(fileName).append(".").append(cmd.exec())
						.toString();
			} else {
				// 匹配15分钟 seq
				long l = ((seq + 1) * 15 * 60 * 1000l);
				// The sequence counts 15-minute slots from midnight of the file date, and endTime
				// is the end of slot seq, e.g. seq 3 gives (3+1)*15 = 60 minutes, that is 01:00.
				Timestamp endTime = new Timestamp(parseTime(
						new StringBuffer(date).append("000000").toString())
						.getTime()
						+ l);
				String[] cmdLine = null;
				String ovsdOrderCmd = dataCollector.getOvsdOrderCmd();
				// Each order type maps to a fixed code from 01 to 04, passed with the slot end;
				// any other type is rejected.
				if (fileType.equals("EVENT")) {
					cmdLine = new String[] { ovsdOrderCmd, "01",
							formatTime(endTime) };
				} else if (fileType.equals("PRBLM")) {
					cmdLine = new String[] { ovsdOrderCmd, "02",
							formatTime(endTime) };
				} else if (fileType.equals("CHNGE")) {
					cmdLine = new String[] { ovsdOrderCmd, "03",
							formatTime(endTime) };
				} else if (fileType.equals("CNFIG")) {
					cmdLine = new String[] { ovsdOrderCmd, "04",
							formatTime(endTime) };
				} else {
					throw new IllegalArgumentException(new StringBuffer("错误的文件类型：")
							.append(fileType).toString());
				}
				Command cmd = new Command(cmdLine);
				msg = new StringBuffer().append(fileName).append(".").append(
						cmd.exec()).toString();
			}
		} else {
			// A missing name or type is reported as a NullPointerException before anything runs.
			throw new NullPointerException("参数<文件名>或<文件类型>为空");
		}
		// Reached only when generation succeeded; every failure above throws before this log
		// entry.
		this.businessLogger.log("upload", fileName, new StringBuffer("手动生成文件")
				.append(fileName).toString());
		request.setAttribute("message", new StringBuffer("生成文件.")
				.append(msg).toString());
		return mapping.findForward("success");
	}

	private static void checkFileName(String filePath, String fileName)
			throws IOException {
		// Both paths are canonicalised, so '..' segments and links are resolved before comparison.
		// A name is accepted only if its file sits directly in base, so "../x" or "sub/x" is
		// rejected.
		File base = new File(filePath).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		if (!base.equals(target.getParentFile())) {
			throw new IllegalArgumentException(new StringBuffer("错误的文件名：")
					.append(fileName).toString());
		}
	}

	private static Date parseTime(String text) throws ParseException {
		// SimpleDateFormat is not thread-safe, so the shared instance is locked for each parse;
		// malformed text throws ParseException to the caller.
		synchronized (dFormat) {
			return dFormat.parse(text);
		}
	}

	private static String formatTime(Date time) {
		// Locked for the same reason as parseTime.
		synchronized (dFormat2) {
			return dFormat2.format(time);
		}
	}

	/**
	 * These setters inject the services; every handler that reaches a service needs its setter to
	 * have run first.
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
