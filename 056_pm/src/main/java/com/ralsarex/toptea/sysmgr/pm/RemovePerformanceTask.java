/*
 * Truncates partitions of three performance tables on each run of this TimerTask. It empties the
 * daily table's partition for tomorrow's day of month, then the monthly and hourly tables'
 * partitions for next month's number. Each partition name is a fixed statement prefix with that
 * number appended. All statements share one connection from the data source given to setSource,
 * which must be set before the first run. An SQLException skips the remaining statements and is
 * logged, and the statement and connection are closed in every case.
 */
package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * 删除  表分区的内容
 */

public class RemovePerformanceTask extends TimerTask {

	/**
	 * 数据源
	 */
	private DataSource source;

    /**
     * logger 日志记录实例
     * 
     */
    private Category logger = Category.getInstance(getClass());

    /**
     * 删除性能数据日表分区的SQL命令
     */
    private static final String DAY_SQL = "alter table TF_TT_PERF_DAY truncate partition PAR_TF_TT_PERF_DAY_";
    
    /**
     * 删除性能数据月表分区的SQL命令
     */
    private static final String MONTH_SQL = "alter table TF_TT_PERFORMANCE truncate partition PAR_TF_TT_PERFORMANCE_";
    
    private static final String HOURLY_SQL = "alter table TF_TT_HOURLY_PERFORMANCE truncate partition PAR_TF_TT_HOURLY_PERF_";
    

    public void run() {

		Connection conn = null;
		PreparedStatement pstmt = null;
		String sql = null;
		try {
			conn = source.getConnection();

			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(System.currentTimeMillis());

			/* 删除明天的性能数据日分区*/
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
			// The lenient calendar rolls past month end, so on 31 March day 32 becomes 1 April,
			// and day is 1.
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			sql = DAY_SQL + day;
			pstmt = conn.prepareStatement(sql);
			pstmt.executeQuery();
			pstmt.close();

			/* 删除下个月的性能数据月分区*/
			calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
			calendar.add(Calendar.MONTH, 1);
			// Setting the day back by one returns to today before adding a month, so 31 March
			// becomes 30 April (clamped), and the zero-based MONTH gives 3 + 1 = 4.
			int month = calendar.get(Calendar.MONTH)+1;
			sql = MONTH_SQL + month;
			pstmt = conn.prepareStatement(sql);
			pstmt.executeQuery();
			pstmt.close();
			
			/* 删除下个月的性能小时分区 */
			pstmt = conn.prepareStatement(HOURLY_SQL + month);
			// Reuses the month computed above, so the hourly and monthly partitions carry the same
			// suffix.
			pstmt.executeQuery();
		}
		catch (SQLException e) {
			// If getConnection throws, sql is still null and is logged as null.
			logger.error("\ufffd\ufffd\ufffd\ufffd\ufffd\u02b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+sql+"\u02b1\ufffd\ufffd\ufffd", e);
		}
		finally {
			// Closes the last statement and the connection; the earlier statements were closed as
			// each one finished.
			BeanUtil.closeResource(pstmt, conn);
		}
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

}
