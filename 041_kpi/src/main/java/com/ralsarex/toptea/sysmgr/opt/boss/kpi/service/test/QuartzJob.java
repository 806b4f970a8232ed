/*
 * Minimal Quartz job used for testing: each time the scheduler fires it, it prints the fire time
 * and a fixed message to standard output.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.service.test;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzJob implements Job{

	public QuartzJob() {
		super();
	}

	public void execute(final JobExecutionContext context)
	throws JobExecutionException {
		System.out.println(context.getFireTime());
		System.out.println("this is a message");
	}

}
