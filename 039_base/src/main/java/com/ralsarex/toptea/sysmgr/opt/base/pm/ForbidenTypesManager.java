/*
 * Timer task that, on each run, asks the performance manager for the disabled types, keeps those
 * for which the checker manager still reports effective checkers, and raises one alarm event per
 * kept type. All collaborators are injected through setters before the task is scheduled, and run
 * uses pm, checkerManager, configManager and alarmManager with no null checks, so a missing one
 * surfaces as an exception that the catch in run logs. Each event is attached to the managed
 * object found under a fixed DN and carries defaultGrade, which starts at 2 unless set.
 */
package com.ralsarex.toptea.sysmgr.opt.base.pm;

import com.ralsarex.toptea.sysmgr.checker.Checker;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.ForbidenTypeInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.util.ArrayList;
import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * 该类用于检查被禁用的类型，如果该类型上已经设置了阀值，那么会产生事件
 */
public class ForbidenTypesManager extends TimerTask {
	
	private ConfigManager configManager;
	
	//告警管理的接口
	private AlarmManager alarmManager;
	
	//检查程序接口
	private CheckerManager checkerManager;
	
	//性能信息管理
	private PerformanceManager pm;
	
	//线程池的引用
	private ThreadPool threadPool;
	
	//默认的级别
	private int defaultGrade = 2;
	
	public ForbidenTypesManager() {
		
	}
	
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
	
	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}
	
	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}
	
	public void setCheckerManager(CheckerManager checkerManager) {
		this.checkerManager = checkerManager;
	}
	
	public void setPm(PerformanceManager pm) {
		this.pm = pm;
	}
	
	public void setDefaultGrade(int defaultGrade) {
		this.defaultGrade = defaultGrade;
	}
	
	public void init(){
		
	}
	
	private Category logger = Category.getInstance(ForbidenTypesManager.class);

	/**
	 * 调用定时程序，检查被禁用的类型中是否设置了阀值
	 */
	public void run() {
		// The list from checker is never null, so the early return fires only when no disabled
		// type has a checker.
		logger.debug("===================扫描程序启动==================");
		ArrayList types = null;
		try {
			types = checker();
			if (types == null || types.size() == 0) {
				return;
			}
			for (int i = 0; i < types.size(); i++) {
				// The DN lookup does not depend on the loop index, so when it finds nothing every
				// type is skipped and the error is logged once per type.
				MoInfo mo = configManager.findMoByDn("com.ralsarex.toptea");
				if (mo == null) {
					logger.error("指定的DN【com.ralsarex.toptea】对象不存在！");
					continue;
				}
				EventInfo eventInfo = new EventInfo();
				eventInfo.setMoId(mo.getId());
				eventInfo.setContent("类型【" + (String) types.get(i) + "】上已经设置了阀值，请在性能事件过滤规则中取消禁用");
				eventInfo.setCode("PM");
				eventInfo.setGrade(defaultGrade);
				eventInfo.setSource("toptea");
				eventInfo.setTime(System.currentTimeMillis());
				eventInfo.setCreatorType(0);
				alarmManager.alert(eventInfo);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			return;
		}
	}

	/**
	 * 找出被禁用但已经配置了阀值的类型
	 * 
	 * @return 已配置阀值的被禁用类型
	 */
	private ArrayList<String> checker() {
		// A type is kept when findTypeEffectiveChecker returns a non-empty array; for example,
		// disabled types A and B with checkers only on B give [B].
		ArrayList<String> types = new ArrayList<String>();
		ArrayList forbidenTypes = this.pm.getAllForbidenTypes();
		// With no disabled types an empty list is returned, so run exits before touching the other
		// managers.
		if (forbidenTypes == null || forbidenTypes.size() == 0) {
			return types;
		}
		for (int j = 0; j < forbidenTypes.size(); j++) {
			// Elements are cast to ForbidenTypeInfo, and a ClassCastException here propagates to
			// the catch in run.
			ForbidenTypeInfo item = (ForbidenTypeInfo) forbidenTypes.get(j);
			Checker[] checkers = this.checkerManager.findTypeEffectiveChecker(item.getType());
			if (checkers != null && checkers.length > 0) {
				logger.debug(item.getType() + "========已经配置阀值=========");
				types.add(item.getType());
			}
		}
		return types;
	}

}
