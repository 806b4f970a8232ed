/*
 * Background thread that empties the alarm table partition named for tomorrow's day of month.
 * Constructing it with a non-null DataSource starts it right away. Each pass opens a connection,
 * appends tomorrow's day number to the ALTER TABLE statement and runs it. Failures are logged and
 * the pass continues. Resources are always closed, and the thread then sleeps until the next local
 * midnight. An interrupt during the sleep ends the thread.
 */
package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * 首先继承自Thread类
 * 
 *
 */
public class RemoveAlarmRecord extends Thread{

	/**
	 * 数据源
	 */
	private DataSource dataSource;

	/**
	 * 删除告警相关sql语句
	 */
	public static final String SQL_DELETE_ALARM = "ALTER TABLE TF_TT_ALARM TRUNCATE PARTITION PAR_TF_TT_PERF_DAY_";
	public static final String SQL_DELETE_ALARM_HIS = "";
	public static final String SQL_DELETE_ALARM_DETAIL = "";
	public static final String SQL_DELETE_ALARM_TARCK = "";

	private Category logger = Category.getInstance(this.getClass());
	Calendar calendar = Calendar.getInstance();

	/**
	 * With a null DataSource the thread is never started.
	 */
	RemoveAlarmRecord(DataSource dataSource) {
		this.dataSource = dataSource;
		if (dataSource != null) {
			this.start();
		}
	}

	/**
	 * 根据日期(当前日期+1)删除 指定表情定分区的表数据
	 */
	public void run() {
		Connection con = null;
		PreparedStatement ps = null;
		int point = 0;
		String sql = "";
		while (true) {
			try {
				con = dataSource.getConnection();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// Calendar is lenient by default, so today plus one rolls past the end of the
				// month. On 31 January the date becomes 1 February, and point is 1.
				calendar.set(Calendar.DAY_OF_MONTH, calendar
						.get(Calendar.DATE)+1);
				point = calendar.get(Calendar.DAY_OF_MONTH);
				// For the 15th, this produces the statement text ending in
				// "PAR_TF_TT_PERF_DAY_15".
				sql = SQL_DELETE_ALARM + point;
				ps = con.prepareStatement(sql);
				ps.executeQuery();
				ps.close();
			} catch (Exception e) {
				logger.error(
						"清除历史性能数据在" + sql + "时出错",	e);
				e.printStackTrace();
			} finally {
				BeanUtil
				.closeResource(ps, con);
			}
			// Wait until the start of the next day before running again.
			try {
				Calendar next = Calendar.getInstance();
				next.add(Calendar.DATE, 1);
				next.set(Calendar.HOUR_OF_DAY, 0);
				next.set(Calendar.MINUTE, 0);
				next.set(Calendar.SECOND, 0);
				next.set(Calendar.MILLISECOND, 0);
				// The wait is never less than 1 ms, so a midnight that has just passed still gives
				// a positive sleep.
				Thread.sleep(Math.max(1L, next.getTimeInMillis() - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns, which ends the daily loop.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
