/*
 * Quartz job that computes one time-based KPI value and stores it as a snapshot. The job name is
 * looked up as a KPI rule id. The rule's type and name pick a column from the performance metadata
 * table, and that column is aggregated over a time window from the performance table. The window
 * runs from the previous fire time to now, or on a first run from one rule cycle before now. The
 * shared Context must already hold the data source, the rule manager and the performance manager.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.service;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KPIRuleInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KPIRuleManager;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * <p>Description:时间型指标计算，统计周期为小时、天、月、年</p>
 * <p>有上次触发时间时：t= 上次触发时间 --> 当前时间 </p>
 * <p>没有上次触发时间时：t= 当前时间-一个周期 --> 当前时间 </p>
 */
public class AccJob
        implements Job {
    private Log logger = LogFactory.getLog(getClass());


    public void execute(JobExecutionContext context) throws
            JobExecutionException {

        // The Quartz job name serves as the KPI rule id, so the job must be scheduled under the
        // rule's id for findRuleById to match.
        String kid = context.getJobDetail().getName();
        Connection conn = null;
        PreparedStatement ps = null;
        DataSource source = null;
        ResultSet rs = null;

        logger.debug(new StringBuffer(
                "------时间型计算--job execute-------").append(
                new java.util.Date()).toString());
        try {
            // If an attribute is absent, the resulting exception lands in the catch block below,
            // which only logs it.
            source = (DataSource) Context.getContext().
                     getAttribute("sysMgrDataSource");
            KPIRuleManager rule = (KPIRuleManager)
            Context.getContext().getAttribute("kpiRuleManager");

            KPIRuleInfo info = rule.findRuleById(kid);

            if (info != null) {
                conn = source.getConnection();
                String fieldname = "";
                String sql = "select fieldname from td_tt_performance_metadata where type=? and name=?";
                ps = conn.prepareStatement(sql);
                ps.setString(1, info.getType());
                ps.setString(2, info.getName());
                rs = ps.executeQuery();
                // Only the first matching metadata row is used; with no row, fieldname stays empty
                // and the job returns without computing anything.
                if (rs.next()) {
                    fieldname = rs.getString("fieldname");
                }
                // These are closed now because ps and rs are reassigned below, and the finally
                // block only sees their last values.
                rs.close();
                ps.close();

                if (fieldname == null || fieldname.equals("")) {
                    // Returning here still runs the finally block, so the connection is released.
                    return;
                }
                long starttime = 0;
                Date enddate = new Date();
                Calendar cd = new GregorianCalendar();
                cd.setTime(enddate);
                long endtime = new java.util.Date().getTime();
                // With a previous fire time, the window starts where the last run ended, so
                // consecutive runs cover back-to-back periods.
                if (context.getPreviousFireTime() != null) {
                    starttime = context.getPreviousFireTime().getTime();
                    cd.setTime(new Date(starttime));
                }
                else {
                    //取得时间单位
                    switch (info.getCycle()) {
                        // Cycle codes are 1 hour, 2 day, 3 month and 4 year; any other value
                        // leaves the start at the current time, which shrinks the window to that
                        // same moment.
                        case 1:
                            logger.debug("时间类型：：："+info.getCycle()+":::小时");
                            cd.add(Calendar.HOUR_OF_DAY, -1);
                            break;
                        case 2:
                            logger.debug("时间类型：：："+info.getCycle()+":::天");
                            cd.add(Calendar.DAY_OF_MONTH, -1);
                            break;
                        case 3:
                            logger.debug("时间类型：：："+info.getCycle()+":::月");
                            cd.add(Calendar.MONTH, -1);
                            break;
                        case 4:
                            logger.debug("时间类型：：："+info.getCycle()+":::年");
                            cd.add(Calendar.YEAR, -1);
                            break;
                        default:
                            break;
                    }

                }
                // Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, so a
                // first hourly run at 10:05:07 gives a start time part of 9:5:7.
                String starttimestr = new StringBuffer().append(cd.get(Calendar.
                        YEAR)).append("-").append(cd.get(Calendar.MONTH) + 1).
                        append("-").append(cd.get(Calendar.DAY_OF_MONTH)).append(" ").
                        append(cd.get(Calendar.HOUR_OF_DAY)).append(":").append(cd.get(Calendar.
                        MINUTE)).append(":").append(cd.get(Calendar.SECOND)).toString();
                // The same calendar is reused for the end bound, which is the current time taken
                // just before the window was computed.
                cd.setTime(new Date(endtime));
                String endtimestr = new StringBuffer().append(cd.get(Calendar.YEAR)).append("-").append(cd.get(Calendar.MONTH) + 1).
                        append("-").append(cd.get(Calendar.DAY_OF_MONTH)).append(" ").append(cd.get(Calendar.HOUR_OF_DAY)).append(":").
                        append(cd.get(Calendar.MINUTE)).append(":").append(cd.get(Calendar.SECOND)).toString();
                /*
                         查询该被管理对象 此段时间内的值
                 */
                String value = "";
                // The aggregate function from getF3() and the metadata column name are spliced
                // into the SQL text, and both time bounds are inclusive literals; only the mo_id
                // from getF2() is a bound parameter.
                sql = new StringBuffer("select ").append(info.getF3()).append("(").
                        append(fieldname).
                        append(") as value from tf_tt_performance where mo_id=? and time>=to_date('").
                        append(starttimestr).
                        append("','yyyy-mm-dd hh24:mi:ss') and time<=to_date('").
                        append(endtimestr).
                        append("','yyyy-mm-dd hh24:mi:ss')").toString();

                ps = conn.prepareStatement(sql);
                ps.setString(1, info.getF2());
                rs = ps.executeQuery();
                if (rs.next()) {
                    value = rs.getString("value");
                }
                // getString returns null for an SQL NULL aggregate, and in that case no snapshot
                // is written.
                if (value != null) {
                    Performance pf1 = new Performance();
                    // The result is stored under the rule's target mo id and target KPI id, not
                    // the source ones queried above.
                    pf1.setMoId(info.getTomoid());

                    // Begin, end and sample time are all set to the window end, so the snapshot is
                    // stamped as a single instant.
                    pf1.setBeginTime(endtime);
                    pf1.setEndTime(endtime);
                    pf1.setTime(endtime);
                    pf1.setNames(new String[] {
                                 info.getTokpiid()});
                    Object[][] a1 = new Object[1][1];
                    a1[0][0] = value;
                    pf1.setValues(a1);

                    //指标快照取值
                    rs.close();
                    ps.close();
                    PerformanceManager pm = (PerformanceManager)
                                            Context.getContext().getAttribute(
                            "performanceManager");
                    pm.updateSnap(pf1);
                }

            }
        }
        catch (Exception e) {
            // The error is printed and logged but not rethrown, so execute returns normally to the
            // scheduler.
            e.printStackTrace();
            logger.error(new StringBuffer().append(e).toString());
        }
        finally {
            // The result set, statement and connection are closed here.
            BeanUtil.closeResource(rs, ps, conn);
        }
    }
}
