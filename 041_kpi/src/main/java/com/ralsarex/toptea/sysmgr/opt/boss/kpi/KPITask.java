/*
 * Runs a repeating java.util.Timer job for one rule that deletes that rule's old rows from
 * td_tt_kpi_snap. execute stores the rule, which the inner task reads on each run, and schedules
 * it with F1 as a retention span in hours; close cancels both the task and the timer.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Timer;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KPITask extends Timer {
	private TimerTask tt;

	private String id;

	private int type;

	private DataSource source;

	private KPIRuleInfo info;
	
	private Log logger = LogFactory.getLog(getClass());

	public String getId() {
		return id;
	}

	class MyTimerTask extends TimerTask {
		private Connection conn;
		private PreparedStatement ps;
		public MyTimerTask() {
			super();
			conn = null;
			ps = null;
		}

		/**
		 * The cutoff is now minus F1 hours in milliseconds, e.g. F1 "2" gives 7,200,000 ms, so
		 * rows with perid two hours old or older are deleted; perid is bound as a string.
		 */
		public void run() {
			if (info != null) {
				try {
					conn = source.getConnection();
					float d = Float.parseFloat(info.getF1());
					d = d * 60 * 60 * 1000;
					long dt = System.currentTimeMillis() - (long) d;
					String sql = "delete from td_tt_kpi_snap where kid =? and perid<=?";
					ps = conn.prepareStatement(sql);
					ps.setString(1, info.getId());
					ps.setString(2, Long.toString(dt));
					ps.executeUpdate();
				} catch (Exception e) {
					// Catching here keeps the timer thread alive after a failed run, including a
					// non-numeric F1.
					logger.error(new StringBuffer("task err :").append(e).toString());
				} finally {
					BeanUtil.closeResource(conn, ps);
				}

			}
		}
	}

	public KPITask(String id, int type, DataSource source) {
		this.id = id;
		this.type = type;
		this.source = source;
	}

	public void execute(KPIRuleInfo info) {
		this.info = info;
		tt = new MyTimerTask();
		// F1 "0" runs every minute after one second, and each run then deletes all rows up to the
		// current time; otherwise the period equals the retention span and the first run is
		// immediate.
		if (info.getF1().equals("0")) {// 立即执行
			this.schedule(tt, 1000, 60 * 1000);
		} else {
			this.schedule(tt, 0, (long) (Double.parseDouble(info.getF1()) * 60
					* 60 * 1000));
		}
	}

	public void close() {
		try {
			if (tt != null) {
				tt.cancel();
			}
			this.cancel();
		} catch (Exception e) {
			logger.error(new StringBuffer().append(e).toString());
		}
	}
}
