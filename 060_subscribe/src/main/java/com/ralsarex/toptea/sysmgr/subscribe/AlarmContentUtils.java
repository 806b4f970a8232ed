/*
 * Fills alarm message templates by replacing ${...} placeholders with values from an AlarmInfo,
 * and builds previews from fixed sample values. replaceContent does the substitution.
 * getMessagePreview passes it a sample AlarmInfo. getDescripyion looks up the object remark
 * through the ConfigManager held in the application Context. All times are formatted through one
 * shared date format, with access to it synchronized.
 */
package com.ralsarex.toptea.sysmgr.subscribe;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

/**
 * 定制管理 事件信息详细内容工具类
 */
public abstract class AlarmContentUtils {
	/** 故障级别 */
	public static final String GRADE = "${grade}";
	/** 原始内容 */
	public static final String CONTENT = "${content}";
	/** 次数 */
	public static final String COUNT = "${count}";
	/** 问题对象 */
	public static final String OBJECT = "${object}";
	/** 当前本地日期 */
	public static final String SYSDATE = "${sysdate}";
	/** 最初发生时间 */
	public static final String FIRST_TIME = "${first_time}";
	/** 最近发生时间 */
	public static final String LAST_TIME = "${last_time}";
	/** 问题对象备注 */
	public static final String OBJECT_DESCRIPTION = "${object_description}";

	/** 预览用 故障级别 */
	public static final int GRADE_PREVIEW = 3;
	/** 预览用 次数 */
	public static final int COUNT_PREVIEW = 15;
	/** 预览用 原始内容 */
	public static final String CONTENT_PREVIEW = "文件系统使用率超过95%";
	/** 预览用 问题对象 */
	public static final String OBJECT_PREVIEW = "/srv01.example(10.154.49.81)/主机文件系统/srv01.example:/jftemp";
	/** 预览用 问题对象备注 */
	public static final String OBJECT_DESCRIPTION_PREVIEW = "文件系统对象备注";
	/** 预览用 最初发生时间 */
	public static final Timestamp FIRST_TIME_PREVIEW = Timestamp.valueOf("2007-02-01 00:00:00");
	/** 预览用 最近发生时间 */
	public static final Timestamp LAST_TIME_PREVIEW = Timestamp.valueOf("2007-02-01 12:45:00");
	/** 时间格式 */
	public static final DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	
	/**
	 * 填充内容占位符
	 */
	public static String replaceContent(String sms, AlarmInfo alrmInfo, String description) {
		
		// Each placeholder is replaced wherever it occurs; the lastIndexOf check only skips the
		// replace when the token is absent. The object text comes from the description argument,
		// not from alrmInfo.
		if (StringUtils.lastIndexOf(sms, AlarmContentUtils.OBJECT)!= -1){
			sms = StringUtils.replace(sms, AlarmContentUtils.OBJECT, description);
		}
		if (StringUtils.lastIndexOf(sms, AlarmContentUtils.GRADE)!= -1){			
			// A non-negative grade is used directly as an index into AlarmManager.gradeNames, so
			// the preview grade 3 shows gradeNames[3]. A negative grade marks a recovered alarm
			// and leaves the grade slot empty.
			if (alrmInfo.getCurrentGrade() >= 0){
				sms = StringUtils.replace(sms, AlarmContentUtils.GRADE, AlarmManager.gradeNames[alrmInfo.getCurrentGrade()]);
			}else {
				sms = StringUtils.replace(sms, AlarmContentUtils.GRADE, "");
			} 
		}
		if (StringUtils.lastIndexOf(sms, AlarmContentUtils.COUNT)!= -1){
			sms = StringUtils.replace(sms, AlarmContentUtils.COUNT, alrmInfo.getCount() + "");
		}
		if (StringUtils.lastIndexOf(sms, AlarmContentUtils.CONTENT)!= -1){
			sms = StringUtils.replace(sms, AlarmContentUtils.CONTENT, alrmInfo.getContent());
		}
		if (StringUtils.lastIndexOf(sms, AlarmContentUtils.SYSDATE)!= -1){
			// ${sysdate} is the time of this call, formatted as month-day hour:minute with no
			// year.
			sms = StringUtils.replace(sms, AlarmContentUtils.SYSDATE, formatTime(System.currentTimeMillis()));
		}
		if (StringUtils.lastIndexOf(sms, AlarmContentUtils.FIRST_TIME)!= -1){
			sms = StringUtils.replace(sms, AlarmContentUtils.FIRST_TIME, formatTime(alrmInfo.getFirstOccurTime()));
		}
		if (StringUtils.lastIndexOf(sms, AlarmContentUtils.LAST_TIME)!= -1){
			sms = StringUtils.replace(sms, AlarmContentUtils.LAST_TIME, formatTime(alrmInfo.getLastOccurTime()));
		}
		
		// Negative grades also get the recovered prefix, placed before the whole filled message.
		if (alrmInfo.getCurrentGrade() < 0){
			sms = (new StringBuilder("以下故障已恢复")).append(sms).toString();
		}
		
		if (StringUtils.lastIndexOf(sms, AlarmContentUtils.OBJECT_DESCRIPTION)!= -1){			
			// The remark is looked up on every call through getDescripyion, which reads the
			// Context's configManager whenever the alarm has a mo id.
			sms = StringUtils.replace(sms, AlarmContentUtils.OBJECT_DESCRIPTION, AlarmContentUtils.getDescripyion(alrmInfo));
		}

		
		
		return sms;
	}
	
	
	/**
	 * 获取信息内容预览模式。预览模式中，使用预定义的AlarmInfo预览数据， <br>
	 * 详见类常量定义
	 */
	public static String getMessagePreview(String message) {
		// Only grade, count, content and the two times are set on the sample. The object text is
		// passed separately as OBJECT_PREVIEW, and the remark depends on what getDescripyion finds
		// for the sample's mo id.
		AlarmInfo virto = new AlarmInfo();
		virto.setCurrentGrade(GRADE_PREVIEW);
		virto.setCount(COUNT_PREVIEW);
		virto.setContent(CONTENT_PREVIEW);
		virto.setFirstOccurTime(FIRST_TIME_PREVIEW.getTime());
		virto.setLastOccurTime(LAST_TIME_PREVIEW.getTime());
		return AlarmContentUtils.replaceContent(message, virto, OBJECT_PREVIEW);
	}

	private static String formatTime(long millis) {
		// SimpleDateFormat keeps mutable state and is not thread-safe, so callers sharing the one
		// static instance are serialized here.
		synchronized (dateFormat) {
			return dateFormat.format(new Timestamp(millis));
		}
	}

	private static ConfigManager getConfigManager() {
		return (ConfigManager) Context.getContext().getAttribute("configManager"); 
	}
	
	/**
	 * Returns the preview remark when the alarm has no mo id. Returns an empty string when
	 * ConfigManager has no object with that id, and otherwise the object's description.
	 */
	public static String getDescripyion(AlarmInfo alrmInfo) {		
		String moId = alrmInfo.getMoId();
		if (moId == null || moId.length() == 0) {
			return OBJECT_DESCRIPTION_PREVIEW;
		}		

		MoInfo alrmmo = AlarmContentUtils.getConfigManager().findMoById(moId);
		if (alrmmo == null) {
			return "";
		}
		return alrmmo.getDescription();
	}

}
