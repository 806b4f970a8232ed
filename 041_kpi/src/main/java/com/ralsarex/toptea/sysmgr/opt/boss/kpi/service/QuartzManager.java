package com.ralsarex.toptea.sysmgr.opt.boss.kpi.service;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Schedules the timed KPI jobs, one a rule, on Quartz's default scheduler, started at the first
 * job. A job's name is its rule id.
 */
public class QuartzManager {

	private static final String GROUP = "kpi";

	private static Scheduler scheduler;

	private static synchronized Scheduler getScheduler() throws SchedulerException {
		if (scheduler == null) {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
		}
		return scheduler;
	}

	public static void addJob(String name, Job job, String cronExpression) throws Exception {
		getScheduler().scheduleJob(new JobDetail(name, GROUP, job.getClass()),
				new CronTrigger(name, GROUP, cronExpression));
	}

	public static void removeJob(String name) throws SchedulerException {
		getScheduler().deleteJob(name, GROUP);
	}
}
