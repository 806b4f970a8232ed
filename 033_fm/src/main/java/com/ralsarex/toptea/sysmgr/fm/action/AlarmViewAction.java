/*
 * Handles three alarm-view requests, dispatched by Struts to the create, update and delete
 * methods, each acting for the user taken from Context. Create and update read the form parameters
 * and join each multi-select field into one semicolon-separated string. They turn each of the two
 * time ranges into a tagged text such as "B:..;E:..;H:..;D:..", fill an AlarmView and pass it to
 * the AlarmViewManager, then save a matching AlarmViewAuthorization built from the receivers,
 * organizations and workGroups parameters. Every outcome is reported through request attributes
 * and a named forward. The manager and the date formatter are instance fields shared by every
 * request this action serves.
 */
package com.ralsarex.toptea.sysmgr.fm.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.UpdateException;
import com.ralsarex.toptea.sysmgr.fm.util.OperationResult;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmView;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmViewAuthorization;
import com.ralsarex.toptea.sysmgr.fm.view.AlarmViewManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 *fm模块的告警视图配置action
 */

public class AlarmViewAction extends DispatchAction {
	
	/**
	 * Replaceable through setLogger; used only for debug traces and for the UpdateException error
	 * lines.
	 */
	private Log logger = LogFactory.getLog(AlarmViewAction.class);
	
	/**
	 * Must be injected through setAlarmViewManager before any request arrives, because all three
	 * request methods call it with no null check.
	 */
	private AlarmViewManager alarmViewManager;
	
	/**
	 * SimpleDateFormat keeps mutable state while it parses, and one action instance can serve
	 * concurrent requests, so this formatter is used only inside parseTime.
	 */
	private SimpleDateFormat  sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" text in the JVM default time zone under a lock on sdf. Text
	 * that does not match the pattern throws ParseException, which escapes the action methods
	 * because they catch only UpdateException.
	 */
	private Date parseTime(String time) throws ParseException {
		synchronized (sdf) {
			return sdf.parse(time);
		}
	}
	
	
	
	/**
	 * 保存视图方法
	 */
	public ActionForward createAlarmView(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response)throws Exception{
		                                 
		//得到当前登录用户
		User user = (User)Context.getContext().getAttribute(Context.USER);
        //视图名称
		String viewName   = request.getParameter("viewName");
        //视图类型
        String viewType   = request.getParameter("viewType");                
        //视图持有人
        String userId   = user.getId();
        //视图状态
        String status = request.getParameter("status");
        //视图描述
        String desc = request.getParameter("desc");
        //系统当前时间
        Date currentTime = new Date(); 
        //范围对象        
        String moType = request.getParameter("moType");
        //对象列表
        String includelist = request.getParameter("includePath");
        // Include and exclude paths are passed to the view unchanged; null stays null when the
        // field is absent.
        String excludelist = request.getParameter("excludePath");
		
		// The paths are logged again with the other fields below; these lines trace the raw
		// parameters only.
		logger.debug("includelist = "+includelist);
		logger.debug("excludelist = "+excludelist);
        //告警配置
		
        //告警级别，可能存在多种选择
        String[] alarm_grade = request.getParameterValues("alarmGrade");
        
        // An absent or empty selection leaves "", so the view stores an empty grade list rather
        // than null.
        String alarmGrade = "";
        // Each value is prefixed with ';'. For the values "1" and "3" the string grows to ";1" and
        // then ";1;3".
        if (alarm_grade != null && alarm_grade.length != 0) {
        for (int i = 0; i < alarm_grade.length; i++) {
        	alarmGrade = alarmGrade+";"+alarm_grade[i];
		}
        // Drops the leading ';' left by the loop, so ";1;3" becomes "1;3". This runs only when at
        // least one value was joined, so substring(1) always has a character to drop.
        alarmGrade =  alarmGrade.substring(1);		
        }
		
        //告警类型
        String alarm_type = request.getParameter("alarmTypeFirst");
        //告警活动状态
        String alarm_state = request.getParameter("alarmState");
        //确认状态
        String alarm_ack_status = request.getParameter("alarmAckStatus");
        //前转状态
        String alarm_trans_status = request.getParameter("alarmTransStatus");
        //告警类别，可能存在多种选择
        String[] alarm_category = request.getParameterValues("alarmCategory");
        
        // Same join as the grade: ["a","b"] gives "a;b", and no selection gives "".
        String alarmCategory = "";
        if (alarm_category != null && alarm_category.length != 0) {
        for (int i = 0; i < alarm_category.length; i++) {
        	alarmCategory = alarmCategory+";"+alarm_category[i];
		}
        // Removes the leading separator; it is reached only for a non-empty array.
        alarmCategory =  alarmCategory.substring(1);
        }
        //告警来源
        String alarm_source = request.getParameter("alarmSource");
        //告警代码
        String alarm_code = request.getParameter("alarmCode");
//		告警工单状态    
		String[] work_status = request.getParameterValues("workStatus");		
		// The inner clause reduces to length != 0, so the join runs only for a non-null, non-empty
		// array, exactly as for grade and category.
		String workStatus = "";
		if( work_status != null && (work_status == null || work_status.length != 0)){	
	        for (int i = 0; i < work_status.length; i++) {		
	        	workStatus = workStatus+";"+work_status[i];
			}
	        // Strips the first ';' so that ["2","5"] is stored as "2;5".
	        workStatus =  workStatus.substring(1);
		}

		//告警时间范围
		
		//发生时间
        String alarmOccurTimeBegin = request.getParameter("alarmOccurTimeBegin");
        // Begin and end are full timestamps that are converted to epoch milliseconds below; hour
        // and day stay as raw text.
        String alarmOccurTimeEnd = request.getParameter("alarmOccurTimeEnd");
        
        // Hour and day are copied into the encoded string as typed, with no parsing or range
        // check.
        String alarmOccurHour = request.getParameter("alarmOccurHour");
        String alarmOccurday = request.getParameter("alarmOccurday");
        logger.debug("alarmOccurTimeBegin = "+alarmOccurTimeBegin);
        logger.debug("alarmOccurTimeEnd = "+alarmOccurTimeEnd);
        logger.debug("alarmOccurHour = "+alarmOccurHour);
        logger.debug("alarmOccurday = "+alarmOccurday);
        
        // Zero marks "not given", but it is never written out, because the appends below test the
        // original strings again instead of these numbers.
        long alarmOccurTimeB = 0;
        long alarmOccurTimeE = 0;
        
        // Null and "" are both treated as absent; any other text must match the formatter pattern
        // or the whole request fails with ParseException.
        if (alarmOccurTimeBegin != null && !"".equals(alarmOccurTimeBegin))
        {
        	alarmOccurTimeB =  parseTime(alarmOccurTimeBegin).getTime();
        }
        if (alarmOccurTimeEnd != null && !"".equals(alarmOccurTimeEnd))
        {
        	alarmOccurTimeE =  parseTime(alarmOccurTimeEnd).getTime();
        }
       
        logger.debug("alarmOccurTimeB = "+alarmOccurTimeB);
        logger.debug("alarmOccurTimeE = "+alarmOccurTimeE);
        
        // Builds the occurrence filter from tagged segments in a fixed order B, E, H, D, each
        // ending in ';'. If begin parses to 5000 ms and hour is "2", the result is "B:5000;H:2;"
        // before the trim.
        StringBuffer  buf = new StringBuffer();
        // Re-tests the string, not alarmOccurTimeB, so a begin time that parses to exactly 0 ms is
        // still written out.
        if (alarmOccurTimeBegin != null && !"".equals(alarmOccurTimeBegin))
        {
        	buf.append("B:").append(alarmOccurTimeB).append(";");
        }
        
        if (alarmOccurTimeEnd != null && !"".equals(alarmOccurTimeEnd))
        {
        	buf.append("E:").append(alarmOccurTimeE).append(";");
        }
        if (alarmOccurHour != null && !"".equals(alarmOccurHour))
        {
        	buf.append("H:").append(alarmOccurHour).append(";");
        }
        if (alarmOccurday != null && !"".equals(alarmOccurday))
        {
        	buf.append("D:").append(alarmOccurday).append(";");
        }
        
        // The guard keeps deleteCharAt off an empty buffer, where it would throw. With no fields
        // given the view gets "", and "B:5000;H:2;" becomes "B:5000;H:2".
        if (buf.length()>0)
        {
        	//去掉最后一个";"
        	buf.deleteCharAt(buf.length()-1);
        }
        
        //清除时间
        String alarmDischargeTimeBegin = request.getParameter("alarmDischargeTimeBegin");
        // Clearing-time fields follow the same B/E/H/D scheme as the occurrence fields, written
        // into sbuf.
        String alarmDischargeTimeEnd = request.getParameter("alarmDischargeTimeEnd");
        
        String alarmDischargeHour = request.getParameter("alarmDischargeHour");
        // Like the occurrence hour and day, these are stored verbatim.
        String alarmDischargeDay = request.getParameter("alarmDischargeDay");
        logger.debug("alarmDischargeTimeBegin = "+alarmDischargeTimeBegin);
        logger.debug("alarmDischargeTimeEnd = "+alarmDischargeTimeEnd);
        logger.debug("alarmDischargeHour = "+alarmDischargeHour);
        logger.debug("alarmDischargeDay = "+alarmDischargeDay);
        
        // As above, 0 only marks "not given" and is never appended.
        long alarmDischargeTimeB = 0;
        long alarmDischargeTimeE =0;
        
        if (alarmDischargeTimeBegin != null && !"".equals(alarmDischargeTimeBegin))
        {
        	// Malformed text throws ParseException before any manager call, so nothing has been
        	// saved at that point.
        	alarmDischargeTimeB =  parseTime(alarmDischargeTimeBegin).getTime();
        }
        if (alarmDischargeTimeEnd != null && !"".equals(alarmDischargeTimeEnd))
        {
        	alarmDischargeTimeE =  parseTime(alarmDischargeTimeEnd).getTime();
        }
       
        logger.debug("alarmDischargeTimeB = "+alarmDischargeTimeB);
        logger.debug("alarmDischargeTimeE = "+alarmDischargeTimeE);
        
        // Same fixed order and ';' terminators as buf; only the tags that were supplied appear.
        StringBuffer  sbuf = new StringBuffer();
        if (alarmDischargeTimeBegin != null && !"".equals(alarmDischargeTimeBegin))
        {
        	sbuf.append("B:").append(alarmDischargeTimeB).append(";");
        }
        
        if (alarmDischargeTimeEnd != null && !"".equals(alarmDischargeTimeEnd))
        {
        	sbuf.append("E:").append(alarmDischargeTimeE).append(";");
        }
        if (alarmDischargeHour != null && !"".equals(alarmDischargeHour))
        {
        	sbuf.append("H:").append(alarmDischargeHour).append(";");
        }
        if (alarmDischargeDay != null && !"".equals(alarmDischargeDay))
        {
        	sbuf.append("D:").append(alarmDischargeDay).append(";");
        }
        
        // Trims the final ';' only when at least one segment was written, leaving "" otherwise.
        if (sbuf.length()>0)
        {
        	//去掉最后一个";"
        	sbuf.deleteCharAt(sbuf.length()-1);
        }
        //自定义SQL
        String query_sql = request.getParameter("querySql");
        //分页大小
        String alarmPageSize = request.getParameter("alarmPageSize");
        
        //权限配置
        
        //授权人
        String receivers = request.getParameter("receivers");
        //授权组织
        String organizations = request.getParameter("organizations");
        //工作组
        String workGroups = request.getParameter("workGroups");
        
    	// Dumps every collected value, including the encoded time strings, before anything is
    	// converted to int.
    	logger.debug("视图名称: "+viewName);
    	logger.debug("视图类型 : "+viewType);
    	logger.debug("持有人 : "+userId);
    	logger.debug("视图状态 : "+status);
    	logger.debug("视图描述 : "+desc); 
    	logger.debug("对象类型 :"+moType);    	
    	logger.debug("允许路径:"+includelist);
    	logger.debug("禁止路径:"+excludelist);
    	
    	logger.debug("告警级别: "+alarmGrade); 
    	logger.debug("告警类型 : "+alarm_type);
    	logger.debug("告警活动状态:"+alarm_state);
    	logger.debug("确认状态 : "+alarm_ack_status);
    	logger.debug("前转状态 : "+alarm_trans_status);
    	logger.debug("告警类别 : "+alarmCategory); 
    	logger.debug("告警来源 : "+alarm_source);
    	
    	logger.debug("告警代码: "+alarm_code);
    	logger.debug("工单状态 : "+workStatus);
    	logger.debug("发生时间 : "+buf.toString());
    	logger.debug("清除时间 : "+sbuf.toString());
    	logger.debug("自定义SQL : "+query_sql);
    	logger.debug("分页大小: "+alarmPageSize);	  
    	
    	         
        // Stays "" unless both the view and its authorization are saved; it is published only on
        // the success path.
        String alarmViewId = "";
        // Only UpdateException is turned into a saveError forward. NumberFormatException from
        // Integer.parseInt on a missing or non-numeric viewType, status, alarm type, alarm state
        // or page size propagates to Struts instead.
        try {
        	//定义对象
        	AlarmView alarmView = new AlarmView();
        	 
             //设置视图名称
			alarmView.setName(viewName);
			//设置视图类型
		    alarmView.setType(Integer.parseInt(viewType));
		  //设置视图持有人
			alarmView.setOwnerId(userId);
			//设置视图状态
			alarmView.setStatus(Integer.parseInt(status));
			//设置视图描述
			alarmView.setDesc(desc);
			//设置视图创建时间
			alarmView.setCreateTime(currentTime);
			
			 //设置范围对象
	         alarmView.setMoType(moType);
	         //设置范围对象包含路径
	         alarmView.setIncludeMoPath(includelist);
	         //设置范围对象不包含路径
	         alarmView.setExcludeMoPath(excludelist);
	      //设置告警级别
		    alarmView.setAlarmGrade(alarmGrade);
		  //设置告警类型
			alarmView.setAlarmType(Integer.parseInt(alarm_type));
			//设置告警活动状态
			alarmView.setAlarmState(Integer.parseInt(alarm_state));  
			 // Acknowledge and transfer status are parsed only when view type and alarm type are
			 // not both 1. For type 1 with alarm type 1 those parameters may be absent, and the
			 // two setters are not called.
			 if(!(Integer.parseInt(viewType) == 1 && Integer.parseInt(alarm_type) == 1)){
				 //设置确认状态
				 alarmView.setAlarmAckStatus(Integer.parseInt(alarm_ack_status));
				 //设置前转状态
				 alarmView.setAlarmTransStatus(Integer.parseInt(alarm_trans_status));
			 }
			//设置告警类别
			alarmView.setAlarmCategory(alarmCategory);

			//设置告警来源
			alarmView.setAlarmSource(alarm_source);	
			//设置告警代码
			alarmView.setAlarmCode(alarm_code);

			//设置工单状态
			alarmView.setWorkStatus(workStatus);

	        //设置发生时间
	        alarmView.setAlarmOccurTime(buf.toString());
	        
	        //设置清除时间
	        alarmView.setAlarmDischargeTime(sbuf.toString());

			//设置自定义SQL
			alarmView.setQuerySql(query_sql);

			//设置分页大小
			alarmView.setAlarmPageSize(Integer.parseInt(alarmPageSize));


            // Set before the manager call so that the page reached by either saveError or
            // alarmViewEdit sees "create".
            request.setAttribute("temp","create");            
            //创建视图
            OperationResult operationResult = alarmViewManager.createAlarmView(alarmView);
            // The new ArrayList is replaced at once by the manager's list; only that list is
            // iterated.
            List resultList = new ArrayList();    
			// The user's views are re-read and searched whether or not the create succeeded,
			// because the status check comes after this lookup.
			resultList = alarmViewManager.getAlarmViewsByUser(userId);
			//查找新增视图在用户视图列表中的位置
			int number = 0;
			AlarmView viewNew;
			// Counts the views before the first one whose name equals viewName. With names [A, B,
			// C] and viewName "B" the loop breaks with number 1; with no match, number ends equal
			// to the list size.
			for(Iterator it=resultList.iterator();it.hasNext();)
			{
				viewNew=(AlarmView)it.next();
				if(viewName.equals(viewNew.getName()))
				{					
					break;
				}
				number++;			
			}		
			// Stored as a String attribute, for example "1".
			request.setAttribute("number",number+"");
			logger.debug("新增记录所在位置为 :"+number);	
            // Status 0 means failure; any other value lets processing continue.
            int state =  operationResult.getStatus();
             //得到返回结果
            String message = operationResult.getMessage();
            
            // Returns before the authorization is built, so a failed create stores no permissions.
            if(state == 0){
                 request.setAttribute("message",message+",操作失败！");
                 return mapping.findForward("saveError");                 
             }

            // The authorization below is keyed by whatever id the view object holds after
            // createAlarmView returns.
            alarmViewId = alarmView.getId();
            logger.debug("得到alarmViewId:"+alarmViewId);
            //定义视图授权
            AlarmViewAuthorization viewAuthor = new AlarmViewAuthorization();
            // Operator and time are the creating user and the same timestamp used as the view's
            // create time.
            viewAuthor.setViewId(alarmViewId);
            viewAuthor.setOperatorId(userId);
            viewAuthor.setOperationTime(currentTime);
            
            //设置允许授权的人ID集合
            viewAuthor.setAllowPersonAsString(receivers);
            //设置允许授权的组织ID集合
            viewAuthor.setAllowOrganizationAsString(organizations);
            //设置允许授权的工作组ID集合
            viewAuthor.setAllowWorkgroupAsString(workGroups);
            //保存告警视图授权信息开始
            OperationResult result = alarmViewManager.addAlarmViewAuthorization(viewAuthor);
            // A failure here comes after the view has already been created; the user still gets
            // saveError, and alarmView_Id is not set.
            int sta =  result.getStatus();
             //得到返回结果
            String mess = result.getMessage();
            
            if(sta == 0){
                request.setAttribute("message",mess+",操作失败！");
                return mapping.findForward("saveError");                 
            }         
            

       }catch(UpdateException e){
             // Same forward as a status-0 failure; only the message differs, carrying the
             // exception text.
             request.setAttribute("message","操作失败:"+e.getMessage());
             // Logs the exception through its toString only, with no stack trace.
             logger.error("createAlarmView error "+e);
             return mapping.findForward("saveError");
       	}
        
        // Reached only when both saves report a non-zero status.
        request.setAttribute("alarmView_Id",alarmViewId);          
        //返回成功信息
        request.setAttribute("message","操作成功！");
        // Success goes to the edit page with the new id and "操作成功！".
        return mapping.findForward("alarmViewEdit");   
	}
	
	/**
	 * 修改视图方法
	 */
	public ActionForward updateAlarmView(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response)throws Exception{       
        //获得当前用户
        User user = (User)Context.getContext().getAttribute(Context.USER);
        //用户ID
        String userId   = user.getId();
        //视图ID
        String alarmViewId = request.getParameter("alarmViewId");
        
        //视图名称
        String viewName   = request.getParameter("viewName");        
        //视图类型
        String viewType   = request.getParameter("viewType");
        //视图状态
        String status = request.getParameter("status");
        //视图描述
        String desc = request.getParameter("desc");
        //系统时间
        Date currentTime = new Date(); 
        
        //范围对象
        
        String moType = request.getParameter("moType");

        // Update reads the same parameters as create, plus alarmViewId, and encodes them in the
        // same way.
        String includelist = request.getParameter("includePath");
        // Passed through unchanged, as in create.
        String excludelist = request.getParameter("excludePath");
		
		// Traces the raw path parameters before the multi-select fields are joined.
		logger.debug("includelist = "+includelist);
		logger.debug("excludelist = "+excludelist);
        //告警配置
        //告警级别，可能存在多种，需要处理
        String[] alarm_grade = request.getParameterValues("alarmGrade");
        // Same semicolon join as in create: ["1","3"] becomes "1;3", and no selection gives "".
        String alarmGrade = "";
        if (alarm_grade != null && alarm_grade.length != 0) {
        for (int i = 0; i < alarm_grade.length; i++) {
        	alarmGrade = alarmGrade+";"+alarm_grade[i];
		}
        alarmGrade =  alarmGrade.substring(1);		
        }
		
        //告警类型
        String alarm_type = request.getParameter("alarmTypeFirst");
        //告警活动状态
        String alarm_state = request.getParameter("alarmState");
        //确认状态
        String alarm_ack_status = request.getParameter("alarmAckStatus");
        //前转状态
        String alarm_trans_status = request.getParameter("alarmTransStatus");
        //告警类别，可能有多种选择，需要处理
        String[] alarm_category = request.getParameterValues("alarmCategory");
         // Category values are joined the same way; an empty selection stores "".
         String alarmCategory = "";
         if (alarm_category != null && alarm_category.length != 0) {
         for (int i = 0; i < alarm_category.length; i++) {
         	alarmCategory = alarmCategory+";"+alarm_category[i];
 		}
         alarmCategory =  alarmCategory.substring(1);
         }
         //告警来源
         String alarm_source = request.getParameter("alarmSource");
         //告警代码
         String alarm_code = request.getParameter("alarmCode");
		//告警工单状态
		String[] work_status = request.getParameterValues("workStatus");		
 		// As in create, the condition reduces to a non-null, non-empty array.
 		String workStatus = "";
 		if( work_status != null && (work_status == null || work_status.length != 0)){	
 	        for (int i = 0; i < work_status.length; i++) {		
 	        	workStatus = workStatus+";"+work_status[i];
 			}
 	        workStatus =  workStatus.substring(1);
 		}

 		//告警时间范围

		//发生时间

		String alarmOccurTimeBegin = request.getParameter("alarmOccurTimeBegin");
		// The time fields use the same B/E/H/D encoding as in create, so a view edited here reads
		// back in the same format.
		String alarmOccurTimeEnd = request.getParameter("alarmOccurTimeEnd");
		 
		String alarmOccurHour = request.getParameter("alarmOccurHour");
		String alarmOccurday = request.getParameter("alarmOccurday");
		logger.debug("alarmOccurTimeBegin = "+alarmOccurTimeBegin);
		logger.debug("alarmOccurTimeEnd = "+alarmOccurTimeEnd);
		logger.debug("alarmOccurHour = "+alarmOccurHour);
		logger.debug("alarmOccurday = "+alarmOccurday);
		 
		// Zero stands for "absent" and is never appended.
		long alarmOccurTimeB = 0;
		long alarmOccurTimeE = 0;

		// A malformed timestamp throws ParseException here, before the original view is loaded.
		if (alarmOccurTimeBegin != null && !"".equals(alarmOccurTimeBegin))
		{
			alarmOccurTimeB =  parseTime(alarmOccurTimeBegin).getTime();
		}
		if (alarmOccurTimeEnd != null && !"".equals(alarmOccurTimeEnd))
		{
			alarmOccurTimeE =  parseTime(alarmOccurTimeEnd).getTime();
		}

		logger.debug("alarmOccurTimeB = "+alarmOccurTimeB);
		logger.debug("alarmOccurTimeE = "+alarmOccurTimeE);

		// Same order and tags as in create: "B:…;E:…;H:…;D:…", with only the supplied parts
		// present.
		StringBuffer  buf = new StringBuffer();
		if (alarmOccurTimeBegin != null && !"".equals(alarmOccurTimeBegin))
		{
			buf.append("B:").append(alarmOccurTimeB).append(";");
		}

		if (alarmOccurTimeEnd != null && !"".equals(alarmOccurTimeEnd))
		{
			buf.append("E:").append(alarmOccurTimeE).append(";");
		}
		if (alarmOccurHour != null && !"".equals(alarmOccurHour))
		{
			buf.append("H:").append(alarmOccurHour).append(";");
		}
		if (alarmOccurday != null && !"".equals(alarmOccurday))
		{
			buf.append("D:").append(alarmOccurday).append(";");
		}

		// Removes the trailing ';' only when something was appended.
		if (buf.length()>0)
		{
	 		//去掉最后一个";"
	 		buf.deleteCharAt(buf.length()-1);
	 	}

	 	//清除时间
	 	String alarmDischargeTimeBegin = request.getParameter("alarmDischargeTimeBegin");
	 	// Clearing time is encoded like the occurrence time, into sbuf.
	 	String alarmDischargeTimeEnd = request.getParameter("alarmDischargeTimeEnd");
	 	 
	 	String alarmDischargeHour = request.getParameter("alarmDischargeHour");
	 	String alarmDischargeDay = request.getParameter("alarmDischargeDay");
	 	logger.debug("alarmDischargeTimeBegin = "+alarmDischargeTimeBegin);
	 	logger.debug("alarmDischargeTimeEnd = "+alarmDischargeTimeEnd);
	 	logger.debug("alarmDischargeHour = "+alarmDischargeHour);
	 	logger.debug("alarmDischargeDay = "+alarmDischargeDay);
	 	 
	 	long alarmDischargeTimeB = 0;
	 	long alarmDischargeTimeE =0;

	 	if (alarmDischargeTimeBegin != null && !"".equals(alarmDischargeTimeBegin))
	 	{
	 		alarmDischargeTimeB =  parseTime(alarmDischargeTimeBegin).getTime();
	 	}
	 	if (alarmDischargeTimeEnd != null && !"".equals(alarmDischargeTimeEnd))
	 	{
	 		alarmDischargeTimeE =  parseTime(alarmDischargeTimeEnd).getTime();
	 	}

	 	logger.debug("alarmDischargeTimeB = "+alarmDischargeTimeB);
	 	logger.debug("alarmDischargeTimeE = "+alarmDischargeTimeE);

	 	// Only the supplied parts appear, in the same fixed order as in create.
	 	StringBuffer  sbuf = new StringBuffer();
	 	if (alarmDischargeTimeBegin != null && !"".equals(alarmDischargeTimeBegin))
	 	{
	 		sbuf.append("B:").append(alarmDischargeTimeB).append(";");
	 	}

	 	if (alarmDischargeTimeEnd != null && !"".equals(alarmDischargeTimeEnd))
	 	{
	 		sbuf.append("E:").append(alarmDischargeTimeE).append(";");
	 	}
	 	if (alarmDischargeHour != null && !"".equals(alarmDischargeHour))
	 	{
	 		sbuf.append("H:").append(alarmDischargeHour).append(";");
	 	}
	 	if (alarmDischargeDay != null && !"".equals(alarmDischargeDay))
	 	{
	 		sbuf.append("D:").append(alarmDischargeDay).append(";");
	 	}

	 	// An empty sbuf stays "", and the view then stores an empty clearing filter.
	 	if (sbuf.length()>0)
	 	{
	 		//去掉最后一个";"
	 		sbuf.deleteCharAt(sbuf.length()-1);
	 	}
        //自定义SQL
        String query_sql = request.getParameter("querySql");
        //分页大小
        String alarmPageSize = request.getParameter("alarmPageSize");
        
        //权限配置
        
        //授权人
        String receivers = request.getParameter("receivers");
        //授权组织
        String organizations = request.getParameter("organizations");
        //工作组
        String workGroups = request.getParameter("workGroups");        
        
    	// The view id is logged first because it decides which stored view is replaced.
    	logger.debug("视图Id = "+alarmViewId);
    	logger.debug("视图名称 = "+viewName);
    	logger.debug("视图类型 = "+viewType);
    	logger.debug("视图状态 = "+status);
    	logger.debug("视图描述 = "+desc); 
    	logger.debug("对象类型 = "+moType);   
    	logger.debug("允许路径 = "+includelist);
    	logger.debug("禁止路径 ="+excludelist);
    	
    	logger.debug("告警级别 = "+alarmGrade); 
    	logger.debug("告警类型 = "+alarm_type);
    	logger.debug("告警活动状态"+alarm_state);
    	logger.debug("确认状态 = "+alarm_ack_status);
    	logger.debug("前转状态 = "+alarm_trans_status);
    	logger.debug("告警类别 = "+alarmCategory); 
    	logger.debug("告警来源 = "+alarm_source);
    	
    	logger.debug("告警代码= "+alarm_code);
    	logger.debug("工单状态 = "+workStatus);
    	logger.debug("发生时间 = "+buf.toString());
    	logger.debug("清除时间 = "+sbuf.toString());
    	logger.debug("自定义SQL = "+query_sql);
    	logger.debug("分页大小 = "+alarmPageSize);
    	  
        // As in create, only UpdateException is caught; parse and number errors leave the method
        // as exceptions.
        try {          
        	 //定义AlarmView对象
         	AlarmView alarmView = new AlarmView();
         	 //获取原视图
			 AlarmView view = alarmViewManager.getAlarmViewById(alarmViewId);
        	 //设置视图ID
 			 alarmView.setId(alarmViewId);
 			 //设置视图名称
 			 alarmView.setName(viewName);
 			 
 			// "".equals(view) is false for any AlarmView, so this branch depends only on view !=
 			// null. When the stored view exists, its owner and create time are kept; otherwise the
 			// editing user becomes owner and no create time is set.
 			if (view != null && !"".equals(view))
			 {
				 //设置视图持有人
				 alarmView.setOwnerId(view.getOwnerId());
				 //设置视图创建时间
				 alarmView.setCreateTime(view.getCreateTime());				 
			 }
			 else
			 {
				 //设置视图持有人
				 alarmView.setOwnerId(userId);
			 }
 			 
 			//视图类型
 			alarmView.setType(Integer.parseInt(viewType));
 			//设置视图状态
 			alarmView.setStatus(Integer.parseInt(status));
 			//设置视图描述
 			alarmView.setDesc(desc);
 			//设置视图修改时间
 			alarmView.setModifyTime(currentTime);
 			
 			 //设置范围对象
 	         alarmView.setMoType(moType);
 	         //设置对象包含路径
 	         alarmView.setIncludeMoPath(includelist);
 	         //设置对象不包含路径
 	         alarmView.setExcludeMoPath(excludelist);
 				
 			//设置告警级别
     		alarmView.setAlarmGrade(alarmGrade);
 		  //设置告警类型
 			alarmView.setAlarmType(Integer.parseInt(alarm_type));
 			//设置告警活动状态
 			alarmView.setAlarmState(Integer.parseInt(alarm_state));  
 			 // Same rule as in create: for view type 1 with alarm type 1, acknowledge and transfer
 			 // status are neither parsed nor set.
 			 if(!(Integer.parseInt(viewType) == 1 && Integer.parseInt(alarm_type) == 1)){
 				 //设置确认状态
 				 alarmView.setAlarmAckStatus(Integer.parseInt(alarm_ack_status));
 				 //设置前转状态
 				 alarmView.setAlarmTransStatus(Integer.parseInt(alarm_trans_status));
 			 }
 			//设置告警类别
 			alarmView.setAlarmCategory(alarmCategory);

 			//设置告警来源
 			alarmView.setAlarmSource(alarm_source);	
 			//设置告警代码
 			alarmView.setAlarmCode(alarm_code);

 			//设置工单状态
 			alarmView.setWorkStatus(workStatus);

 	        //设置发生时间
 	        alarmView.setAlarmOccurTime(buf.toString());
 	        
 	        //设置清除时间
 	        alarmView.setAlarmDischargeTime(sbuf.toString());

 			//设置SQL
 			alarmView.setQuerySql(query_sql);

 			//设置分页大小
 			alarmView.setAlarmPageSize(Integer.parseInt(alarmPageSize));                   

            // Marks the request as an update for whichever page is forwarded to.
            request.setAttribute("temp","update");
            //修改告警视图        
            OperationResult operationResult = alarmViewManager.modifyAlarmView(alarmView);    
             //得到返回结果
            int state =  operationResult.getStatus();
             //得到返回结果
             String message = operationResult.getMessage();         
             //获取执行结果
            if(state == 0){
                 // Returns before the authorization is touched, so permissions stay as they were
                 // when the view update fails.
                 request.setAttribute("message",message+",操作失败！");
                 return mapping.findForward("saveError");
            }
           
             //设置告警视图授权对象
             AlarmViewAuthorization alarmViewAuthor = new AlarmViewAuthorization();
             //设置视图ID
             alarmViewAuthor.setViewId(alarmViewId);
             //设置更新人
             alarmViewAuthor.setOperatorId(userId);
     		//设置更新时间
            alarmViewAuthor.setOperationTime(currentTime);

            //修改告警视图权限配置开始
            //设置被授权人ID集合
            alarmViewAuthor.setAllowPersonAsString(receivers);
            //设置被授权组织ID集合
            alarmViewAuthor.setAllowOrganizationAsString(organizations);
            //设置被授权工作组ID集合
            alarmViewAuthor.setAllowWorkgroupAsString(workGroups);
 		
     		// Runs only after the view itself was modified successfully. If this step fails, the
     		// view changes remain and the user is sent to saveError.
     		OperationResult result = alarmViewManager.modifyAlarmViewAuthorization(alarmViewAuthor);     	
     		//得到返回结果
    		int stat =  result.getStatus();
			//得到返回结果
			String messa = result.getMessage();
    	            
            // Status 0 is treated as failure, as for the view update above.
            if(stat == 0){
                request.setAttribute("message",messa+",操作失败！");
                return mapping.findForward("saveError");                 
            }        
            
         }catch(UpdateException e){
             // Carries the exception text to the error page.
             request.setAttribute("message","操作失败:"+e.getMessage());
            logger.error("updateAlarmView error "+e);
            return mapping.findForward("saveError");
         }
        // Echoes back the id the request supplied, not one read from the stored view.
        request.setAttribute("alarmView_Id",alarmViewId);          
        //返回成功信息
        request.setAttribute("message","操作成功！");
        
        // Same success forward as create, so both return to the edit page.
        return mapping.findForward("alarmViewEdit");
        
	}//updateAlarmView结束
	
	/**
	 * 删除视图方法
	 */
	public ActionForward deleteAlarmView(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		//获得视图ID
		String alarmViewId = request.getParameter("alarmViewId");
		//获得当前用户ID
		User user = (User)Context.getContext().getAttribute(Context.USER);
        // The current user's id is passed to the manager together with the view id; this method
        // makes no owner check of its own.
        String userId = user.getId();
		
        // Declared outside the try so that the success path can forward the manager's own message.
        String message = "";
        try {
            // A status of 0 or an UpdateException both lead to deleteError; any other status
            // counts as success.
            OperationResult operationResult = alarmViewManager.deleteAlarmView(alarmViewId,userId);            
             //获取执行结果
             int status =  operationResult.getStatus();
             //得到返回结果
             message = operationResult.getMessage();            
            // The error text is the manager message plus a fixed failure suffix.
            if(status == 0){
                 request.setAttribute("message",message+",操作失败！");
                 return mapping.findForward("deleteError");                 
             }
             
        }catch (UpdateException e) {         
            // Reports the exception text through the same deleteError forward as a status-0
            // result.
            request.setAttribute("message","操作失败:"+e.getMessage());
            logger.error("delMetadata error "+e);
            return mapping.findForward("deleteError");
        }
        
       // The "act" flag lets the target page tell that the view was just deleted.
       request.setAttribute("act","deleted");
       request.setAttribute("message",message);
       // On success the message is the manager's text with no suffix added.
       return mapping.findForward("deleteAlarmView");         
	}

	/**
	 * Returns the logger currently in use.
	 */
	public Log getLogger() {
		return logger;
	}

	/**
	 * Lets configuration swap the log used by every request method.
	 */
	public void setLogger(Log logger) {
		this.logger = logger;
	}

	/**
	 * Exposes the injected manager.
	 */
	public AlarmViewManager getAlarmViewManager() {
		return alarmViewManager;
	}

	/**
	 * Injection point for the manager; until it is set, every request method fails on its first
	 * manager call.
	 */
	public void setAlarmViewManager(AlarmViewManager alarmViewManager) {
		this.alarmViewManager = alarmViewManager;
	}   	
	
}//AlarmViewAction结束
