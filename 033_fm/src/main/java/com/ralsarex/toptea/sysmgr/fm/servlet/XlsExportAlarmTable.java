/*
 * Sends the alarms or forecasts that match the request parameters to the client as an Excel
 * download. The service method builds an AlarmFilterInfo in one of two ways: it clones the filter
 * of a saved view, or it fills a new filter from the individual search parameters. The mode
 * parameter then chooses between the alarm manager and the forecast manager. An anonymous
 * ExcelData supplies ExcelBean with rows one at a time, fetching batches from that manager and
 * moving the filter position forward by the running total until a batch comes back empty. A state
 * of 1 widens the sheet from five columns to seven.
 */
package com.ralsarex.toptea.sysmgr.fm.servlet;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.util.ChangeDateType;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmView;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmViewManager;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.ServletRequestUtils;

public class XlsExportAlarmTable extends HttpServlet {

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Both managers are looked up from Context once, when the servlet instance is created, and
	 * every request then shares them.
	 */
	private ConfigManager cm = (ConfigManager) Context.getContext().getAttribute("configManager");
	private AlarmViewManager alarmViewManager = (AlarmViewManager) Context.getContext()
	.getAttribute("alarmViewManager");
	
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 获取参数
		int pageNum = -1;// 当前页码，-1：表示显示当前所有告警（未分页的）
		int pageCount = 20;// 页容量
		String strPageNum = "";// 取得页码串
		int state = 0;// 告警状态，仅在按条件查询时取自请求
		// This id is copied onto whichever filter is built below.
		String userId = ((User) Context.getContext().getAttribute(Context.USER)).getId();

		AlarmFilterInfo filter = null;
		boolean noneMoOfTypeTag = false;// 标识是否当前的finder下无该category的对象

		// If there are no parameters at all, filter stays null and HasNextRow returns false at
		// once, so no data rows are supplied.
		if (request.getParameterMap().size() != 0) {
			noneMoOfTypeTag = false;

			String search = request.getParameter("search");
			strPageNum = request.getParameter("pageNum");// 页码
			// pageCount is read only when pageNum is present; for example pageNum=abc with
			// pageCount=x gives -1 and 20.
			if (!isNull(strPageNum)) {
				String strPageCount = request.getParameter("pageCount");// 页容量
				try {
					pageNum = Integer.parseInt(strPageNum);
				} catch (Exception e) {
					pageNum = -1;// 表示未分页
					e.printStackTrace();
				}

				try {
					pageCount = Integer.parseInt(strPageCount);
				} catch (Exception e) {
					pageCount = 20;
				}
			}
			
			// 根据视图来查询
			String viewId = request.getParameter("viewId");
			// A viewId takes precedence over search=true. If the view is not found, or cloning
			// fails, filter stays null and the export has no rows.
			if (viewId != null && viewId.length() > 0) {
				AlarmView view = this.alarmViewManager.getAlarmViewById(viewId);
				if (view != null) {
					try {
						// setUserId and the setPosition calls in HasNextRow act on this clone, not
						// on the object returned by getFilter.
						filter = (AlarmFilterInfo) view.getFilter().clone();
						filter.setUserId(userId);
					} catch (CloneNotSupportedException e) {
						logger.error("克隆对象失败：" + e.getMessage(), e);
					}
				}
				logger.debug("[viewId] : " + viewId);
			} else if ("true".equals(search)) {
				filter = new AlarmFilterInfo();
				filter.setUserId(userId);

				// 来源
				String source = request.getParameter("source");
				if(!this.isNull(source)){
					// The bytes of the ISO-8859-1 decoded parameter are reinterpreted as GBK to
					// recover Chinese text; alarmContent and caseId are handled the same way.
					source = new String(source.getBytes("ISO-8859-1"), "GBK");
					filter.setSource(source);
				}
				
				// code
				String code = request.getParameter("code");
				if (!this.isNull(code)) {
					filter.setCode(code);
				}
				
				// 起始时间
				String startTime = request.getParameter("startTime");
				if (!this.isNull(startTime)) {
					// A non-numeric value throws NumberFormatException here; this is outside the
					// try below, so it propagates out of service. The other Long.parseLong and
					// Integer.parseInt calls in this block behave the same way.
					filter.setStartTime((Long.parseLong(startTime)));
				}

				// 终止时间
				String endTime = request.getParameter("endTime");
				if (!this.isNull(endTime)) {
					filter.setEndTime((Long.parseLong(endTime)));
				}

				// 告警级别
				String grade = request.getParameter("grades");
				if (!this.isNull(grade)) {
					filter.setGrade(new Integer(grade));
				}
				
				// 告警级别 操作符
				String gradeOper = request.getParameter("gradeOper");
				// Unlike the other fields, gradeOper is set even when it is absent, in which case
				// it is null.
				filter.setGradeOper(gradeOper);
				
				
				// 告警内容
				String alarmContent = request.getParameter("alarmContent");
				if (!this.isNull(alarmContent)) {
					alarmContent = new String(alarmContent.getBytes("ISO-8859-1"), "GBK");
					filter.setAlarmContent(alarmContent);
				}
				
				// 清除人
				String dischargeUser = request.getParameter("dischargeUser");
				if (!this.isNull(dischargeUser)) {
					filter.setDischargeUser(dischargeUser);
				}
				
				// 设备标识
				String moPath = request.getParameter("moPath");
				// A moPath of "-1" is treated the same as no device path.
				if(!this.isNull(moPath) && !"-1".equals(moPath)){
					filter.setPaths(new String[]{moPath});
				}
				
				// 设备类型
				String type = request.getParameter("type");
				if(!this.isNull(type)){
					filter.setMoTypes(new String[]{type});
				}
				
				// 告警单事件编号
				String caseId = request.getParameter("caseId");
				if(!this.isNull(caseId)){
					caseId = new String(caseId.getBytes("ISO-8859-1"), "GBK");
					filter.setCaseIds(new String[]{caseId});
				}
				
				// 告警主体
				String str_moId = request.getParameter("moId");
				if(!this.isNull(str_moId)){
					filter.setMoIds(new String[]{str_moId});
				}
				
				String category = request.getParameter("category");
				if(!this.isNull(category)){
					filter.setCategory(Integer.parseInt(category));
				}

				//应答状态
				String ackStatus = request.getParameter("ackStatus");
				if (!this.isNull(ackStatus)) {
					filter.setAckStatus(Integer.parseInt(ackStatus));
				}
				//应答人
				String ackPerson = request.getParameter("ackPerson");
				if (!this.isNull(ackPerson)) {
					filter.setAckPerson(ackPerson);
				}
				// 应答起始时间
				String ackTimeBegin  = request.getParameter("ackTimeBegin");
				if (!this.isNull(ackTimeBegin)) {
					filter.setAckTimeBegin(Long.parseLong(ackTimeBegin));
				}
				// 应答结束时间
				String ackTimeEnd = request.getParameter("ackTimeEnd");
				if (!this.isNull(ackTimeEnd)) {
					filter.setAckTimeEnd(Long.parseLong(ackTimeEnd));
				}

				//接受消息开始时间
				String receiveTimeBegin  = request.getParameter("receiveTimeBegin");
				if (!this.isNull(receiveTimeBegin)) {
					filter.setReceiveTimeBegin(Long.parseLong(receiveTimeBegin));
				}
				//接受消息结束时间
				String receiveTimeEnd  = request.getParameter("receiveTimeEnd");
				if (!this.isNull(receiveTimeEnd)) {
					filter.setReceiveTimeEnd(Long.parseLong(receiveTimeEnd));
				}

				//工单编号
				String workId = request.getParameter("workId");
				if (!this.isNull(workId)){
					filter.setWorkId(workId);
				}
				
				//告警状态
				state = ServletRequestUtils.getIntParameter(request, "state", 0);
				filter.setState(state);
				
				//告警总类型
				int alarmType = ServletRequestUtils.getIntParameter(request, "alarmType", 0);
				filter.setType(alarmType);
				
				String ignoreRule = request.getParameter("ignoreRule");
				if (!this.isNull(ignoreRule)) {
					filter.setIgnoreRule(ignoreRule);
				}
				
				// ignoreType is set on every search and is 61 when the parameter is absent.
				int ignoreType = ServletRequestUtils.getIntParameter(request, "ignoreType", 61);
				filter.setIgnoreType(ignoreType);
				
				logger.debug("[filter] : " + ToStringBuilder.reflectionToString(filter));

			}

		}
		
		// The anonymous ExcelData below can only capture final locals, so these copies hold the
		// values fixed above.
		final int finalState = state;
		final AlarmFilterInfo filter1 = filter;
		final boolean noneMoOfTypeTag1 = noneMoOfTypeTag;
		int mode = ServletRequestUtils.getIntParameter(request, "mode", 0);
		// A mode equal to AlarmInfo.MODE_ALARM selects 告警 and alarmManager; any other value
		// selects 预警 and forecastManager.
		final String modeName = (mode == AlarmInfo.MODE_ALARM) ? "告警" : "预警" ;
		final AlarmManager alarmManager = (AlarmManager)Context.getContext().getAttribute((mode == AlarmInfo.MODE_ALARM) ? "alarmManager" : "forecastManager");
		
		//设置响应头，指定内容类型为excel
		response.reset();
		// The GBK bytes of the file name are passed through as ISO-8859-1 characters, so the
		// header carries the raw GBK bytes.
		response.setHeader("Content-disposition","attachment; filename=\""
				+   new String((modeName + "查询").getBytes("GBK"), "ISO-8859-1")+".xls\"");
		response.setContentType("application/xls");
		//返回excel数据
		try {
			ExcelBean excelBean = new ExcelBean();
			excelBean.exportExcel(response.getOutputStream(),new ExcelData(){
				// count is the size of the current batch, total is the number of rows fetched so
				// far and serves as the next fetch position, and i indexes infos.
				private int count = 0;
				private int total = 0;
				private int i = 0;
				private AlarmInfo[] infos = null;
				public Object[] nextRow() {
					Object[]row = null;
					// nextRow relies on a preceding HasNextRow call having returned true, so that
					// infos[i] exists.
					if(finalState == 1){
						row = new Object[7];
					}else{
						row = new Object[5];
					}
					// 0,当前级别，1,告警对象，2,最后发生时间，3,发生次数，4,告警内容
					row[0] = new Integer(infos[i].getCurrentGrade());
					row[1] = infos[i].getMoId();
					// 告警ID转成名称
					String caption = cm.getNamingPath(row[1].toString());
					if(caption != null){
						row[1]=caption;
					}
					
					row[2] = ChangeDateType.parseLongToStr(infos[i].getLastOccurTime(),"yyyy-MM-dd HH:mm:ss");
					row[3] = new Integer(infos[i].getCount());
					String content = infos[i].getContent();

					row[4] = content;
					if(finalState == 1){
						row[5] = infos[i].getDischargeUser();
						// A null or empty method is written as an empty string.
						row[6] = (infos[i].getMethod() == null || infos[i].getMethod().length() == 0) ? "" : infos[i].getMethod();
					}
					i++;
					return row;
				}
				public boolean HasNextRow() {
					if(noneMoOfTypeTag1 || filter1 == null)
						return false;
					
					// Trace: on the first call i and count are both 0, so the batch at position 0
					// is fetched; if it holds 50 rows, total becomes 50. After 50 nextRow calls i
					// equals 50, the batch at position 50 is fetched, and an empty result ends the
					// export.
					if(i == count){
								filter1.setPosition(new Integer(total));
								infos = alarmManager.fecthAlarm(filter1);
								count = infos.length;
								if(count == 0)
										return false;
								i = 0;
								total += count;
								return true;

					}
					return true;
				}

				// The widths line up one to one with the headers returned by getHead for the same
				// state.
				public int[] getColumnSize() {
					if(finalState == 1){
					return new int[]{10,40,25,10,60,10,15};
					}else{
						return new int[]{10,40,25,10,60};
					}
				}
				public Object[] getHead() {
					if(finalState == 1){
					return new String[]{"当前级别",modeName+"对象","最后发生时间","发生次数",modeName+"内容","清除人","备注"};
					}else{
						return new String[]{"当前级别",modeName+"对象","最后发生时间","发生次数",modeName+"内容"};
					}
				}
			},pageNum, pageCount);

		} catch (Exception e) {
			// A failure before the file reaches the client is answered with an error status; once
			// the file is under way, it is only logged and the client gets an incomplete file.
			logger.error(modeName + "查询：Excel格式导出" + modeName + "失败！",e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	

	/**
	 * Only null and the empty string count as missing; a value made of spaces is kept.
	 */
	private boolean isNull(String value) {

		if ((value == null) || value.equals("")) {
			return true;
		}
		return false;
	}

}
