/*
 * Scores each region's complaint accept and handling rates for a day or a month, and writes the
 * results, deductions and totals to scoring tables. Raw daily counts come from tssource;
 * configuration (coefficients, minimum count, quarterly Q values) and every score table live in
 * source. scheduler drives the daily run: on a quarter boundary it first stores each region's
 * quarter rate as Q through getQuarter. It then builds rows with getTSInfo and getTSAVGInfo via
 * getTSInfoFromRS, stores them, sums deductions per area with queryKFOfDay, and calls a ranking
 * procedure. schedulerMonthly re-scores stored rows with given coefficients, and the coefficient
 * and lownum fields are shared state reloaded from configuration before scoring.
 */
package com.ralsarex.toptea.sysmgr.swp.jskh.ts;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.sql.DataSource;

/**
 * 类名：TSManager
 * 描述：投诉率管理类
 */
public class TSManager {
    
    /**
     * Database holding configuration (kpi_ts_js_locale), the detail and score tables, and the
     * ranking procedure; it must be set before any configuration, score or scheduler call.
     */
    private DataSource source;
    
    /**
     * Database read only by the four rate queries (getTSInfo, getQTSInfo, getTSAVGInfo,
     * getQTSAVGInfo) for the raw per-city accept and handling counts.
     */
    private DataSource tssource;
    
    //受理系数
    private double acceptcoefficient = 0;
    
    //投诉处理系数
    private double toauditcoefficient = 0;
    
    //最低投诉量
    private int lownum = 0; 
    
    //受理投诉率配分
    private double acceptpoint = 3;
    
    //处理投诉率配分
    private double toauditpoint = 3;
    
    /**
     * 得到某天某项投诉的查询结果
     * @param type 查询投诉的类型,分为受理和处理accept / toaudit
     * @param date 查询的日期
     * @return 查询结果构成的List
     * @throws SQLException
     */
    public List getTSInfo(String type, String date) throws SQLException{
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        TSInfo tsi = null;
        // Holds one TSInfo per city row, in orgaid order. The city table is outer-joined, so
        // cities with no log rows still appear with zero counts and a rate of 0.
        List acceptal = new ArrayList();
        
        //受理投诉率的查询语句
        String query = new StringBuffer("select x.orgaid, "
                + "decode(x.organame,'全省','10086',x.organame) as organame, "
                + "nvl(t.rightnum, 0) as rightnum, "
                + "nvl(t.errornum, 0) as errornum "
                + " from (select a.acceptcity,"
                + "sum(a.acceptrignum) as rightnum,"
                + "sum(a.acceptmisnum) as errornum "
                + "from icdrpt.t_pbh_daylog_auditsrtypeee a "
                + "where a.staffid = '9999100' "
                + "and a.acceptdate >= trunc(to_date(?, 'yyyy-mm-dd')-1, 'mm') and a.acceptdate <= to_date(?, 'yyyy-mm-dd')-1 ")
                .append("group by a.acceptcity) t, icdrpt.t_ucp_cityinfo x where t.acceptcity(+) = x.orgaid order by x.orgaid").toString();
        
        // Any type other than "toaudit" keeps the accept query. The toaudit variant sums handled
        // counts by servicecity from the ...ers table instead of accept counts by acceptcity.
        if(type.equals("toaudit")){
            //处理投诉率的查询语句
            query = new StringBuffer("select x.orgaid, "
                    + "decode(x.organame,'全省','10086',x.organame) as organame, "
                    + "nvl(t.rightnum, 0) as rightnum, "
                    + "nvl(t.errornum, 0) as errornum "
                    + " from (select a.servicecity,"
                    + "sum(a.toauditrignum) as rightnum,"
                    + "sum(a.toauditmisnum) as errornum "
                    + "from icdrpt.t_pbh_daylog_auditsrtypeers a "
                    + "where a.staffid = '9999100' "
                    + "and a.acceptdate >= trunc(to_date(?, 'yyyy-mm-dd')-1, 'mm') and a.acceptdate <= to_date(?, 'yyyy-mm-dd')-1 ")
                    .append("group by a.servicecity) t, icdrpt.t_ucp_cityinfo x where t.servicecity(+) = x.orgaid order by x.orgaid").toString();
            
        }
        
            try {
                conn = tssource.getConnection();

                // Both placeholders receive the same date. The window runs from the first day of
                // the month containing date-1 through date-1, so a run on the first of a month
                // covers all of the previous month, and a run on the tenth covers the first nine
                // days.
                ps = conn.prepareCall(query);
                ps.setString(1, date);
                ps.setString(2, date);
                rs = ps.executeQuery();
                while (rs.next()) {
                    tsi = new TSInfo();
                    
                    // getTSInfoFromRS reads the current row and, for each city, runs getTSAVGInfo
                    // and getQ itself, so every city costs extra queries on new connections while
                    // this result set stays open.
                    tsi = getTSInfoFromRS(type, rs, date, "");
                    
                    acceptal.add(tsi);
                }
                
            } catch (SQLException e) {
                // On SQLException the trace is printed and the exception is passed to the caller.
                e.printStackTrace();
                throw e;
            } finally {
                // Closing in finally releases the connection even when a row conversion throws;
                // every call opens and closes its own connection.
                BeanUtil.closeResource(rs, ps, conn);
            }    
            
        return acceptal;
    }

    /**
     * 得到某季度某项投诉的查询结果
     * @param type 查询投诉的类型,分为受理和处理accept / toaudit
     * @param date1 查询的开始日期
     * @param date2 查询的结束日期
     * @return 查询结果构成的List
     * @throws SQLException
     */
    public List getQTSInfo(String type, String date1, String date2) throws SQLException{
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        TSInfo tsi = null;
        // Unlike getTSInfo, these rows carry only counts and rate (no average, Q, D or
        // deductions); getQuarter stores these rates as the quarter's Q values.
        List acceptal = new ArrayList();
        
        //受理投诉率的查询语句
        String query = new StringBuffer("select x.orgaid, "
                + "decode(x.organame,'全省','10086',x.organame) as organame, "
                + "nvl(t.rightnum, 0) as rightnum, "
                + "nvl(t.errornum, 0) as errornum "
                + " from (select a.acceptcity,"
                + "sum(a.acceptrignum) as rightnum,"
                + "sum(a.acceptmisnum) as errornum "
                + "from icdrpt.t_pbh_daylog_auditsrtypeee a "
                + "where a.staffid = '9999100' "
                + "and a.acceptdate >= to_date(?, 'yyyy-mm-dd') ").append("and a.acceptdate <= to_date(?, 'yyyy-mm-dd') ")
                .append("group by a.acceptcity) t, icdrpt.t_ucp_cityinfo x where t.acceptcity(+) = x.orgaid order by x.orgaid").toString();
        
        // The window is the inclusive range date1..date2 with no one-day shift, so getQuarter
        // passes the quarter's first and last days.
        if(type.equals("toaudit")){
            //处理投诉率的查询语句
            query = new StringBuffer("select x.orgaid, "
                    + "decode(x.organame,'全省','10086',x.organame) as organame, "
                    + "nvl(t.rightnum, 0) as rightnum, "
                    + "nvl(t.errornum, 0) as errornum "
                    + " from (select a.servicecity,"
                    + "sum(a.toauditrignum) as rightnum,"
                    + "sum(a.toauditmisnum) as errornum "
                    + "from icdrpt.t_pbh_daylog_auditsrtypeers a "
                    + "where a.staffid = '9999100' "
                    + "and a.acceptdate >= to_date(?, 'yyyy-mm-dd') ").append("and a.acceptdate <= to_date(?, 'yyyy-mm-dd') ")
                    .append("group by a.servicecity) t, icdrpt.t_ucp_cityinfo x where t.servicecity(+) = x.orgaid order by x.orgaid").toString();
            
        }
        
            try {
                conn = tssource.getConnection();

                ps = conn.prepareCall(query);
                ps.setString(1, date1);
                ps.setString(2, date2);
                rs = ps.executeQuery();
                while (rs.next()) {
                    tsi = new TSInfo();

                    // Null ids and names become empty strings. rightnum and errornum cannot be
                    // null here because the query wraps them in nvl.
                    String orgaid = rs.getString("orgaid")==null ? "" : rs.getString("orgaid");
                    tsi.setOrgaid(orgaid);
                    
                    tsi.setOrganame(rs.getString("organame")==null ? "" : rs.getString("organame"));
                    
                    int right = rs.getInt("rightnum");
                    
                    int error = rs.getInt("errornum");
                    
                    tsi.setRightnum(right);
                    
                    tsi.setErrornum(error);
                    
                    // Rate is the share of correct items, in [0,1]: 90 right and 10 errors give
                    // 0.9, and a total of 0 gives 0 instead of a division by zero.
                    double rate = (right+error)==0 ? 0 : (double)right/(right+error);
                    tsi.setRate(rate);
                    
                    acceptal.add(tsi);
                }
                
            } catch (SQLException e) {
                e.printStackTrace();
                throw e;
            } finally {
                BeanUtil.closeResource(rs, ps, conn);
            }    
            
        return acceptal;
    }
    
    /**
     * 获得全省平均投诉率的投诉信息
     * @param type 投诉类型
     * @param date 投诉日期
     * @return 全省平均投诉率
     * @throws SQLException
     */
    public TSInfo getTSAVGInfo(String type, String date) throws SQLException{
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Returns a single TSInfo for the province, labelled orgaid 90000000, summing every city
        // except 99100000 over the same window as getTSInfo.
        TSInfo tsi = null;
        
        // The inner join keeps only log rows whose city is in the city table. An aggregate with no
        // group by yields exactly one row, and nvl turns an empty sum into 0.
        String query = new StringBuffer("select '90000000' as orgaid,"
                + "'全省平均' as organame,"
                + "nvl(sum(a.acceptrignum),0) as rightnum,"
                + "nvl(sum(a.acceptmisnum),0) as errornum "
                + "from icdrpt.t_pbh_daylog_auditsrtypeee a,"
                + "icdrpt.t_ucp_cityinfo b "
                + "where a.acceptcity=b.orgaid "
                + "and a.staffid='9999100' "
                + "and a.acceptcity!='99100000' "
                + "and a.acceptdate >= trunc(to_date(?, 'yyyy-mm-dd')-1, 'mm') and a.acceptdate <= to_date(?, 'yyyy-mm-dd')-1").toString();
        
        if(type.equals("toaudit")){
            //处理投诉率的查询语句
            query = new StringBuffer("select '90000000' as orgaid,"
                    + "'全省平均' as organame,"
                    + "nvl(sum(a.toauditrignum),0) as rightnum,"
                    + "nvl(sum(a.toauditmisnum),0) as errornum "
                    + "from icdrpt.t_pbh_daylog_auditsrtypeers a,"
                    + "icdrpt.t_ucp_cityinfo b "
                    + "where a.servicecity=b.orgaid "
                    + "and a.staffid='9999100' "
                    + "and a.servicecity!='99100000' "
                    + "and a.acceptdate >= trunc(to_date(?, 'yyyy-mm-dd')-1, 'mm') and a.acceptdate <= to_date(?, 'yyyy-mm-dd')-1").toString();
            
        }
        
            try {
                conn = tssource.getConnection();

                ps = conn.prepareCall(query);
                ps.setString(1, date);
                ps.setString(2, date);
                rs = ps.executeQuery();
                while (rs.next()) {
                    tsi = new TSInfo();
                    
                    // Passing "avg" makes getTSInfoFromRS use this row's own rate as the average
                    // and look up Q under 90000000. Without it, getTSInfoFromRS would call back
                    // into getTSAVGInfo and recurse.
                    tsi = getTSInfoFromRS(type, rs, date, "avg");
                }
                
            } catch (SQLException e) {
                e.printStackTrace();
                throw e;
            } finally {
                BeanUtil.closeResource(rs, ps, conn);
            }    
            
        // This stays null only if the query returns no row.
        return tsi;
    }

    /**
     * 获得某季度全省平均投诉率的投诉信息
     * @param type 投诉类型
     * @param date1 开始日期
     * @param date2 结束日期
     * @return
     * @throws SQLException
     */
    public TSInfo getQTSAVGInfo(String type, String date1, String date2) throws SQLException{
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Quarter counterpart of getTSAVGInfo: the same province sum over date1..date2, converted
        // inline to counts and rate only. getQuarter stores its rate as the Q for orgaid 90000000.
        TSInfo tsi = null;
        
        String query = new StringBuffer("select '90000000' as orgaid,"
                + "'全省平均' as organame,"
                + "nvl(sum(a.acceptrignum),0) as rightnum,"
                + "nvl(sum(a.acceptmisnum),0) as errornum "
                + "from icdrpt.t_pbh_daylog_auditsrtypeee a,"
                + "icdrpt.t_ucp_cityinfo b "
                + "where a.acceptcity=b.orgaid "
                + "and a.staffid='9999100' "
                + "and a.acceptcity!='99100000' "
                + "and a.acceptdate >= to_date(?, 'yyyy-mm-dd') ").append("and a.acceptdate <= to_date(?, 'yyyy-mm-dd') ").toString();
        
        //处理投诉率的查询语句
        if(type.equals("toaudit")){
            query = new StringBuffer("select '90000000' as orgaid,"
                    + "'全省平均' as organame,"
                    + "nvl(sum(a.toauditrignum),0) as rightnum,"
                    + "nvl(sum(a.toauditmisnum),0) as errornum "
                    + "from icdrpt.t_pbh_daylog_auditsrtypeers a,"
                    + "icdrpt.t_ucp_cityinfo b "
                    + "where a.servicecity=b.orgaid "
                    + "and a.staffid='9999100' "
                    + "and a.servicecity!='99100000' "
                    + "and a.acceptdate >= to_date(?, 'yyyy-mm-dd') ").append("and a.acceptdate <= to_date(?, 'yyyy-mm-dd') ").toString();
            
        }
        
            try {
                conn = tssource.getConnection();

                ps = conn.prepareCall(query);
                ps.setString(1, date1);
                ps.setString(2, date2);
                rs = ps.executeQuery();
                while (rs.next()) {
                    tsi = new TSInfo();
                    
                    String orgaid = rs.getString("orgaid")==null ? "" : rs.getString("orgaid");
                    tsi.setOrgaid(orgaid);
                    
                    tsi.setOrganame(rs.getString("organame")==null ? "" : rs.getString("organame"));
                    
                    int right = rs.getInt("rightnum");
                    
                    int error = rs.getInt("errornum");
                    
                    tsi.setRightnum(right);
                    
                    tsi.setErrornum(error);
                    
                    double rate = (right+error)==0 ? 0 : (double)right/(right+error);
                    tsi.setRate(rate);
                    
                }
                
            } catch (SQLException e) {
                e.printStackTrace();
                throw e;
            } finally {
                BeanUtil.closeResource(rs, ps, conn);
            }    
            
        return tsi;
    }
        
    /**
     * 获得某地区某时间的投诉平均指标Q
     * @param type 受理投诉或处理投诉 accept / toaudit
     * @param date 查询日期
     * @param orgaid 地区编码
     * @return 投诉平均指标Q
     * @throws SQLException
     */
    public double getQ(String type, String date, String orgaid) throws SQLException{
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Stays 0 when no configuration row matches, so a missing Q is scored as if the quarter's
        // rate were 0.
        double value = 0;
        String quarter = "";
        // date must be in yyyy-MM-dd form, where characters 5 to 7 are the month.
        String month = date.substring(5, 7);
        
        // Maps the month to the previous quarter's key, the year followed by a quarter digit.
        // January to March use the prior year with 4, April to June use the same year with 1, and
        // so on; these are the keys getQuarter writes.
        if(month.equals("01")||month.equals("02")||month.equals("03")){
            quarter = String.valueOf((Integer.parseInt(date.substring(0, 4))-1)).concat("4");
        }else if(month.equals("04")||month.equals("05")||month.equals("06")){
            quarter = date.substring(0, 4).concat("1");
        }else if(month.equals("07")||month.equals("08")||month.equals("09")){
            quarter = date.substring(0, 4).concat("2");
        }else{
            quarter = date.substring(0, 4).concat("3");
        }
        
        String query = new StringBuffer("select t.value from kpi_ts_js_locale t "
                                                        + "where t.typeid='accept' "
                                                        + "and t.orgaid=? and t.quarter=?").toString();
        
        if(type.equals("toaudit")){
            query = new StringBuffer("select t.value from kpi_ts_js_locale t "
                    + "where t.typeid='toaudit' "
                    + "and t.orgaid=? and t.quarter=?").toString();
            
        }
        try {
                // Q values are read from source, not tssource, because getQuarter stores them
                // there through createConfigValue.
                conn = source.getConnection();
    
                ps = conn.prepareCall(query);
                ps.setString(1, orgaid);
                ps.setString(2, quarter);
                rs = ps.executeQuery();
                while (rs.next()) {
                    
                    // With several matching rows the last one read wins. The value is stored as
                    // text, so a non-numeric entry throws NumberFormatException.
                    value = Double.parseDouble(rs.getString("value"));
                }
                
            } catch (SQLException e) {
                e.printStackTrace();
                throw e;
            } finally {
                BeanUtil.closeResource(rs, ps, conn);
            }   
        
        return value;
    }
    
    /**
     * 根据查询结果集得到处理过的TSInfo类
     * @param type 投诉类型，受理/处理
     * @param rs 数据库查询结果存放，即需要处理的结果集
     * @param date 查询日期
     * @param isavg 是否是全省平均
     * @return TSInfo类
     * @throws SQLException
     */
    public TSInfo getTSInfoFromRS(String type, ResultSet rs, String date, String isavg) throws SQLException{
//      受理系数
        acceptcoefficient = Double.parseDouble(getConfigValue("acceptcoefficient", "default", ""));
        
//      投诉处理系数
        toauditcoefficient = Double.parseDouble(getConfigValue("toauditcoefficient", "default", ""));
        
//      最少投诉量
        lownum = Integer.parseInt(getConfigValue("lownum", "", ""));

        // The three configuration reads above run for every row and overwrite the shared fields,
        // so schedulerMonthly later sees the lownum loaded here. The coefficients are looked up
        // with orgaid "default"; an empty result makes the parse throw NumberFormatException.
        TSInfo tsi = new TSInfo();

        // Only orgaid, organame, rightnum and errornum are read, so any query whose rows are
        // passed here must expose those column names.
        String orgaid = rs.getString("orgaid")==null ? "" : rs.getString("orgaid");
        tsi.setOrgaid(orgaid);
        
        tsi.setOrganame(rs.getString("organame")==null ? "" : rs.getString("organame"));
        
        int right = rs.getInt("rightnum");
        
        int error = rs.getInt("errornum");
        
        tsi.setRightnum(right);
        
        tsi.setErrornum(error);
        
        //得到该地区的投诉率
        double rate = (right+error)==0 ? 0 : (double)right/(right+error);
        tsi.setRate(rate);
        
        //得到全省平均投诉率
        double avgrate = 0;
        // For the province row the average is its own rate; for a city it comes from a fresh
        // getTSAVGInfo query for the same type and date.
        if(isavg.equals("avg")){
            avgrate = rate;
        }else{
            avgrate = getTSAVGInfo(type, date).getRate();
        }

        tsi.setAvgrate(avgrate);
        
        //得到该地区某时段的平均投诉率指标Q(Q1,Q2,Q3,Q4)
        double uqrate = 0;
        // The province row's Q is stored under orgaid 90000000, the same id getQuarter writes for
        // the quarterly average.
        if(isavg.equals("avg")){
            uqrate = getQ(type, date, "90000000");
            }else{
            uqrate = getQ(type, date, orgaid);
        }
        
        tsi.setUqrate(uqrate);
        
        //计算D的值 D= (该地区本月投诉率- 该地区平均投诉率指标*系数) / (全省平均投诉率*系数 - 该地区本月投诉率)
        double D = 0;
        
        //记录扣分
        double KF = 0;
        
        // D compares the gap between this rate and the scaled Q with the gap up to the scaled
        // province average. With coefficient 1 and lownum 5: 90 right and 10 errors give rate 0.9;
        // average 0.95 and Q 0.88 give D = 0.02/0.05 = 0.4, so KF = (1-0.4)*3 = 1.8 and DF = 1.2.
        if(type.equals("toaudit")){
            // When the rate equals the scaled average, the divisor is zero and double arithmetic
            // yields an infinite or NaN D. The first branch below then sets KF to 0, and that D is
            // still stored.
            D = (rate - uqrate*toauditcoefficient) / (avgrate*toauditcoefficient - rate);
            tsi.setD(D);
            //得到KF
            if (rate >= avgrate * toauditcoefficient) { //本月投诉率 >= 全省平均投诉率*处理系数
                KF = 0;
            } else if (error <= lownum) {   //本月投诉量<=最少投诉量
                KF = 0;
            } else if(D<=0) {    //如果D<=0
                // Reaching here means the rate is below the scaled average, so a D at or below
                // zero means the rate is at or under the scaled Q, and it takes the full deduction
                // of 3.
                KF = 3;
            } else if(D<=1&&D>0) {   //如果0<D<=1
                // Between 0 and 1 the deduction shrinks linearly from the full point value to 0; a
                // D above 1 costs nothing.
                KF = (1-D) * toauditpoint;
            } else {    //如果D>1, KF = 0
                KF = 0;
            }

            tsi.setKF(KF);
            
            //得到当前得分
            tsi.setDF(toauditpoint - KF);
            
        }else{
            // Same scoring as the toaudit branch, but with the accept coefficient and point value;
            // every type other than toaudit lands here.
            D = (rate - uqrate*acceptcoefficient) / (avgrate*acceptcoefficient - rate);
            tsi.setD(D);
            //得到KF
            if (rate >= avgrate * acceptcoefficient) { //本月投诉率 >= 全省平均投诉率*受理系数
                KF = 0;
            } else if (error <= lownum) {   //本月投诉量<=最少投诉量
                KF = 0;
            } else if(D<=0) {    //如果D<=0
                KF = 3;
            } else if(D<=1&&D>0) {   //如果0<D<=1
                KF = (1-D) * acceptpoint;
            } else {    //如果D>1, KF = 0
                KF = 0;
            }

            tsi.setKF(KF);
            
          //得到当前得分
            tsi.setDF(acceptpoint - KF);
        }
        
        //记录类型
        tsi.setType(type);

        // Type and date are stored as given, so createScoreOfDay writes them as the row's key
        // columns and queryScoreOfDay can find them again.
        tsi.setDate(date);
        
        return tsi;
    }
    
    /**
     * 获得配置信息的值
     * @param typeid 类型编码
     * @param orgaid 地区编码
     * @param quarter 季度编码
     * @return 配置信息的值
     */
    public String getConfigValue(String typeid, String orgaid, String quarter){    
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Returns the last matching row's value. It returns the empty string when no row matches,
        // and whatever was read so far if the query fails, since the SQLException is printed and
        // not rethrown.
        String value = "";
        
        //配置信息的查询语句
        String query = new StringBuffer("select t.value "
                                                        + "from kpi_ts_js_locale t "
                                                        + "where t.typeid=?").toString();
        // An empty orgaid or quarter drops that filter, so a lookup by typeid alone matches rows
        // of every region and quarter.
        if(orgaid.length()>0){
            query = query.concat(" and t.orgaid=?");
        }
        
        if(quarter.length()>0){
            query = query.concat(" and t.quarter=?");
        }
        
        try {
                conn = source.getConnection();

                ps = conn.prepareCall(query);
                // index advances only for filters that were added, which keeps each value bound to
                // the placeholder its concat created.
                int index = 1;
                ps.setString(index++, typeid);
                if(orgaid.length()>0){
                    ps.setString(index++, orgaid);
                }
                if(quarter.length()>0){
                    ps.setString(index++, quarter);
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    value = rs.getString("value");
                }
                
                return value;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                BeanUtil.closeResource(rs, ps, conn);
            }   
        
        return value;
    }

    /**
     * 删除配置信息
     * @param typeid 类型编码
     * @param orgaid 地区编码
     * @param quarter 季度编码
     * @return 删除是否成功
     */
    public synchronized boolean deleteConfigValue(String typeid, String orgaid, String quarter){    
        // Empty orgaid or quarter widen the delete the same way as in getConfigValue; getQuarter
        // passes an empty orgaid to clear every region's Q for one quarter. synchronized
        // serializes writes made through the same TSManager instance.
        Connection conn = null;
        PreparedStatement ps = null;
        
//      删除语句
        String deletesql = new StringBuffer("delete from kpi_ts_js_locale t "
                + "where t.typeid=?").toString();
        if(orgaid.length()>0){
            deletesql = deletesql.concat(" and t.orgaid=?");
        }
        if(quarter.length()>0){
            deletesql = deletesql.concat(" and t.quarter=?");
        }
        
        // Returns true unless an SQLException occurs; a delete that matches no rows still counts
        // as success.
        boolean flag = true;
        
        try {
                conn = source.getConnection();

                ps = conn.prepareStatement(deletesql);
                int index = 1;
                ps.setString(index++, typeid);
                if(orgaid.length()>0){
                    ps.setString(index++, orgaid);
                }
                if(quarter.length()>0){
                    ps.setString(index++, quarter);
                }

                ps.executeUpdate();
                
            } catch (SQLException e) {
                flag = false;
                e.printStackTrace();
            } finally {
                BeanUtil.closeResource(ps, conn);
            }   
            
            return flag;
    }

    /**
     * 添加配置信息
     * @param typeid 类型编码
     * @param orgaid 地区编码
     * @param quarter 季度编码
     * @return 添加是否成功
     */
    public synchronized boolean createConfigValue(String typeid, String orgaid, String quarter, String value){
        Connection conn = null;
        PreparedStatement ps = null;
        
//      添加语句
        String insertsql = "insert into kpi_ts_js_locale values (?,?,?,?)";
        
        // The insert gives no column list, so the binding order below (type, region, quarter,
        // value) must match the table's column order. No existing row is replaced; getQuarter
        // deletes first so that reruns do not add duplicates.
        boolean flag = true;
        
        try {
                conn = source.getConnection();

                ps = conn.prepareStatement(insertsql);
                ps.setString(1, typeid);
                ps.setString(2, orgaid);
                ps.setString(3, quarter);
                ps.setString(4, value);
                ps.executeUpdate();
                
            } catch (SQLException e) {
                flag = false;
                e.printStackTrace();
            } finally {
                BeanUtil.closeResource(ps, conn);
            }   
            
            return flag;
    }

    public synchronized boolean deleteScoreOfDay(String date){    
        Connection conn = null;
        PreparedStatement ps = null;
        
//      删除语句
        String deletesql = new StringBuffer("delete from kpi_ts_detail_js_locale t "
                + "where t.tsdate= ?").toString();
        
        // Clears one tsdate from the detail table for both types and all regions, so a rerun for
        // the day starts clean. schedulerMonthly passes a yyyyMM month here to clear its monthly
        // rows.
        boolean flag = true;
        
        try {
                conn = source.getConnection();

                ps = conn.prepareStatement(deletesql);
                ps.setString(1, date);

                ps.executeUpdate();
                
            } catch (SQLException e) {
                flag = false;
                e.printStackTrace();
            } finally {
                BeanUtil.closeResource(ps, conn);
            }   
            
            return flag;
    }

    public synchronized boolean createScoreOfDay(TSInfo tsi){
        Connection conn = null;
        PreparedStatement ps = null;
        
//      添加语句
        String insertsql = "insert into kpi_ts_detail_js_locale values (?,?,?,?,?,?,?,?,?,?,?,?)";
        
        // Writes twelve positional values, with every number turned into text by String.valueOf,
        // which also turns a null orgaid or name into the text null. queryScoreOfDay parses these
        // back, so this order must match the detail table's columns.
        boolean flag = true;
        
        try {
                conn = source.getConnection();

                ps = conn.prepareStatement(insertsql);
                ps.setString(1, tsi.getDate());
                ps.setString(2, tsi.getType());
                ps.setString(3, String.valueOf(tsi.getOrgaid()));
                ps.setString(4, String.valueOf(tsi.getOrganame()));
                ps.setString(5, String.valueOf(tsi.getRightnum()));
                ps.setString(6, String.valueOf(tsi.getErrornum()));
                ps.setString(7, String.valueOf(tsi.getRate()));
                ps.setString(8, String.valueOf(tsi.getAvgrate()));
                ps.setString(9, String.valueOf(tsi.getUqrate()));
                ps.setString(10, String.valueOf(tsi.getD()));
                ps.setString(11, String.valueOf(tsi.getKF()));
                ps.setString(12, String.valueOf(tsi.getDF()));
                ps.executeUpdate();
                
            } catch (SQLException e) {
                flag = false;
                e.printStackTrace();
            } finally {
                BeanUtil.closeResource(ps, conn);
            }   
            
            return flag;
    }

    public List queryScoreOfDay(String type, String date) throws SQLException{
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        TSInfo tsi = null;
        // Rebuilds TSInfo rows for one date and type in orgaid order; schedulerMonthly reads the
        // first-of-next-month rows, whose window spans the whole previous month.
        List scoreal = new ArrayList();

        String query = new StringBuffer("select * from kpi_ts_detail_js_locale t where t.tsdate=?")
        .append(" and t.tstype=?")
        .append(" order by t.orgaid").toString();
        
        try {
            conn = source.getConnection();

            ps = conn.prepareCall(query);
            ps.setString(1, date);
            ps.setString(2, type);
            rs = ps.executeQuery();
            while (rs.next()) {
                tsi = new TSInfo();

                tsi.setDate(rs.getString("tsdate"));
                
                tsi.setType(rs.getString("tstype"));
                
                tsi.setOrgaid(rs.getString("orgaid"));
                
                tsi.setOrganame(rs.getString("organame"));
                
                // Columns are parsed from text, as createScoreOfDay stored them; a stored NaN or
                // Infinity parses back as the same double.
                tsi.setRightnum(Integer.parseInt(rs.getString("rightnum")));
                
                tsi.setErrornum(Integer.parseInt(rs.getString("errornum")));
                
                tsi.setRate(Double.parseDouble(rs.getString("rate")));
                
                tsi.setAvgrate(Double.parseDouble(rs.getString("avgrate")));
                
                tsi.setUqrate(Double.parseDouble(rs.getString("uqavgrate")));
                
                tsi.setD(Double.parseDouble(rs.getString("d")));
                
                tsi.setKF(Double.parseDouble(rs.getString("kf")));
                
                tsi.setDF(Double.parseDouble(rs.getString("df")));
                
                scoreal.add(tsi);
            }

            // On SQLException the trace is printed and the rows read so far are returned, instead
            // of the exception being thrown.
            return scoreal;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BeanUtil.closeResource(rs, ps, conn);
        }

        return scoreal;
    }

    public List queryKFOfDay(String date, String type) throws SQLException{
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List kfal = new ArrayList();
        // Each element is a three-string array: the area code, the summed deduction with a leading
        // minus sign, and the date as given.
        String[] kf = new String[3];

        // Sums kf per area code for one detail date, leaving out the 99100000 row and the 90000000
        // province average so that only city rows count; cities sharing an area code add up.
        String query = new StringBuffer("select s.areacode,sum(t.kf) as kf from kpi_ts_detail_js_locale t,t_ucp_cityinfo s "
                + "where t.orgaid=s.orgaid and t.tsdate=?")
        .append(" and t.orgaid not in ('99100000','90000000') ")
        .append("group by s.areacode order by s.areacode")
        .toString();
        
        // A non-empty type limits the sum to that type. An empty type adds both types, which
        // scheduler stores as the total deduction.
        if(type.length()>0){
            query = new StringBuffer("select s.areacode,sum(t.kf) as kf from kpi_ts_detail_js_locale t,t_ucp_cityinfo s "
                    + "where t.orgaid=s.orgaid and t.tsdate=?")
            .append(" and t.orgaid not in ('99100000','90000000') and t.tstype=?")
            .append(" group by s.areacode order by s.areacode")
            .toString();
        }
        
        try {
            conn = source.getConnection();

            ps = conn.prepareCall(query);
            ps.setString(1, date);
            if(type.length()>0){
                ps.setString(2, type);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                kf = new String[3];
                kf[0] = rs.getString("areacode");
                // The sign is prepended as text, so a summed deduction of 1.8 becomes -1.8 for
                // createScoreOfDay to parse.
                kf[1] = new StringBuffer("-").append(rs.getString("kf")).toString();
                kf[2] = date;
                kfal.add(kf);
            }

            return kfal;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BeanUtil.closeResource(rs, ps, conn);
        }

        return kfal;
    }

    public List queryDFOfDay(String date) throws SQLException{
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List dfal = new ArrayList();
        // Same grouping as queryKFOfDay, but sums df over both types and adds no sign. The third
        // field is the date with 00 appended, so a yyyyMM month becomes yyyyMM00, the key
        // schedulerMonthly clears through deleteKFOfDay.
        String[] df = new String[3];

        String query = new StringBuffer("select s.areacode,sum(t.df) as df from kpi_ts_detail_js_locale t,t_ucp_cityinfo s "
                + "where t.orgaid=s.orgaid and t.tsdate=?")
        .append(" and t.orgaid not in ('99100000','90000000') ")
        .append("group by s.areacode order by s.areacode").toString();
        
        try {
            conn = source.getConnection();

            ps = conn.prepareCall(query);
            ps.setString(1, date);
            rs = ps.executeQuery();
            while (rs.next()) {
                df = new String[3];
                df[0] = rs.getString("areacode");
                df[1] = rs.getString("df");
                df[2] = new StringBuffer(String.valueOf(date)).append("00").toString();
                dfal.add(df);
            }

            return dfal;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            BeanUtil.closeResource(rs, ps, conn);
        }

        return dfal;
    }

    public synchronized boolean deleteKFOfDay(String date){    
        Connection conn = null;
        PreparedStatement ps = null;
        
//      删除语句
        String deletesql = new StringBuffer("delete from kpi_score_js_locale t "
                + "where t.cid in ('10190','10191','10192') and t.kpi_date= ?").toString();
        
        // Removes the three score codes the schedulers write (10190, 10191, 10192) for one
        // kpi_date. Dashes are stripped so a yyyy-MM-dd date matches the compact form
        // createScoreOfDay stores.
        boolean flag = true;
        
        try {
                conn = source.getConnection();

                ps = conn.prepareStatement(deletesql);
                ps.setString(1, date.replaceAll("-", ""));

                ps.executeUpdate();
                
            } catch (SQLException e) {
                flag = false;
                e.printStackTrace();
            } finally {
                BeanUtil.closeResource(ps, conn);
            }   
            
            return flag;
    }

    public synchronized boolean createScoreOfDay(String oid, String date, String areacode, String df){
        Connection conn = null;
        PreparedStatement ps = null;
        
//      添加语句
        String insertsql = "insert into kpi_score_js_locale(oid,cid,areacode,original_score,kpi_date,created_time,statistics_flag) values (?,?,?,?,?,sysdate,0)";
        
        // This overload writes one area score, storing the oid parameter as cid. The oid key joins
        // the compact date, the area code and that code: date yyyy-MM-dd, area A and 10191 give
        // yyyyMMddA10191. df is parsed here, so non-numeric text throws an uncaught
        // NumberFormatException.
        boolean flag = true;
        
        try {
                conn = source.getConnection();

                ps = conn.prepareStatement(insertsql);
                ps.setString(1, date.replaceAll("-", "").concat(areacode).concat(oid));
                ps.setString(2, oid);
                ps.setString(3, areacode);
                ps.setDouble(4, Double.parseDouble(df));
                ps.setString(5, date.replaceAll("-", ""));
                ps.executeUpdate();
                
            } catch (SQLException e) {
                flag = false;
                e.printStackTrace();
            } finally {
                BeanUtil.closeResource(ps, conn);
            }   
            
            return flag;
    }
    
    /**
     * 得到季度测算的平均投诉率并写到表中
     * @param quarter 季度信息
     * @param startdate 季度开始日期
     * @param enddate 季度结束日期
     * @throws SQLException
     */
    public void getQuarter(String quarter, String startdate, String enddate) throws SQLException{
        // Both quarter lists are fetched before anything is deleted, so a failing source query
        // throws before the previous Q values are touched.
        List acceptq = new ArrayList();
        List toauditq = new ArrayList();
        TSInfo avgaq = new TSInfo();
        TSInfo avgtq = new TSInfo();

        acceptq = getQTSInfo("accept", startdate, enddate);
        toauditq = getQTSInfo("toaudit", startdate, enddate);
        
        // Deleting by type and quarter with an empty orgaid clears every region's Q, including
        // 90000000, before the fresh inserts, so rerunning a quarter does not duplicate rows.
        deleteConfigValue("accept", "", quarter);
        deleteConfigValue("toaudit", "", quarter);
        
//      计算每个地区的Q
        if(acceptq.size()>0){
            for(int i = 0; i<acceptq.size(); i++){
                TSInfo aq = (TSInfo)acceptq.get(i);
                
                // Each region's quarter rate becomes its Q, which getQ reads back under typeid
                // accept or toaudit for dates in the following quarter.
                createConfigValue("accept", aq.getOrgaid(), quarter, String.valueOf(aq.getRate()));
                
            }
        }
        
        if(toauditq.size()>0){
            for(int j = 0; j<toauditq.size(); j++){
                TSInfo tq = (TSInfo)toauditq.get(j);
                
                createConfigValue("toaudit", tq.getOrgaid(), quarter, String.valueOf(tq.getRate()));
                
            }
        }
        
        //计算全省平均的Q
        avgaq = getQTSAVGInfo("accept", startdate, enddate);
        // The province-wide rate is stored under orgaid 90000000, the id getTSInfoFromRS uses to
        // fetch Q for the average row.
        createConfigValue("accept", avgaq.getOrgaid(), quarter, String.valueOf(avgaq.getRate()));
        avgtq = getQTSAVGInfo("toaudit", startdate, enddate);
        createConfigValue("toaudit", avgtq.getOrgaid(), quarter, String.valueOf(avgtq.getRate()));        
    }
    
    public void scheduler() throws SQLException{
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        gc.add(Calendar.DAY_OF_YEAR, -1);
        // querydate is yesterday in yyyy-MM-dd form. When it is the first day of January, April,
        // July or October, the quarter before it is recalculated ahead of the daily scoring, so
        // getQ for that date finds the fresh Q.
        String querydate = df.format(gc.getTime());
        
        //季度数据计算
        if(querydate.substring(5, 7).equals("01")&&querydate.substring(8, 10).equals("01")){
            String year = String.valueOf((Integer.parseInt(querydate.substring(0, 4))-1));   //第四季度的统计日期为上年的10月1日至12月31日
            getQuarter(new StringBuffer(String.valueOf(year)).append("4").toString(), 
                    new StringBuffer(String.valueOf(year)).append("-10-01").toString(), 
                    new StringBuffer(String.valueOf(year)).append("-12-31").toString());
        }
            
        if(querydate.substring(5, 7).equals("04")&&querydate.substring(8, 10).equals("01")){
            String year = querydate.substring(0, 4);   //统计最后一日截止到结束
            getQuarter(new StringBuffer(String.valueOf(year)).append("1").toString(), 
                    new StringBuffer(String.valueOf(year)).append("-01-01").toString(), 
                    new StringBuffer(String.valueOf(year)).append("-03-31").toString());
        }
        
        if(querydate.substring(5, 7).equals("07")&&querydate.substring(8, 10).equals("01")){
            String year = querydate.substring(0, 4);   //统计最后一日截止到结束
            getQuarter(new StringBuffer(String.valueOf(year)).append("2").toString(), 
                    new StringBuffer(String.valueOf(year)).append("-04-01").toString(), 
                    new StringBuffer(String.valueOf(year)).append("-06-30").toString());
        }
        
        if(querydate.substring(5, 7).equals("10")&&querydate.substring(8, 10).equals("01")){
            String year = querydate.substring(0, 4);   //统计最后一日截止到结束
            getQuarter(new StringBuffer(String.valueOf(year)).append("3").toString(), 
                    new StringBuffer(String.valueOf(year)).append("-07-01").toString(), 
                    new StringBuffer(String.valueOf(year)).append("-09-30").toString());
        }

        // Daily order: clear the day's detail rows, insert city and province rows for both types,
        // clear and rebuild the area deductions from those rows, then rank. Each step reads what
        // the previous one wrote.
        deleteScoreOfDay(querydate);
        List acceptal = new ArrayList();
        acceptal = getTSInfo("accept", querydate);
        
        //计算并写每一个地区的记录
        if(acceptal.size()>0){
            for(int a=0; a<acceptal.size(); a++){
                TSInfo atsi = (TSInfo)acceptal.get(a);
                
                // The false result of a failed insert is not checked, so the run continues with
                // the remaining rows.
                createScoreOfDay(atsi);
            }
        }
        
        List toaudital = new ArrayList();
        toaudital = getTSInfo("toaudit", querydate);
        
        //计算并写每一个地区的记录
        if(toaudital.size()>0){
            for(int b=0; b<toaudital.size(); b++){
                TSInfo atsi = (TSInfo)toaudital.get(b);
                
                createScoreOfDay(atsi);
            }
        }

        // The province rows go in with orgaid 90000000, which queryKFOfDay excludes from the area
        // sums.
        TSInfo acceptavg = new TSInfo();
        acceptavg = getTSAVGInfo("accept", querydate);
        createScoreOfDay(acceptavg);
        
        TSInfo toauditavg = new TSInfo();
        toauditavg = getTSAVGInfo("toaudit", querydate);
        createScoreOfDay(toauditavg);
        
        // Area deductions are cleared before the three sums are written, so rerunning a day
        // replaces them: 10191 holds accept, 10192 handling, and 10190 their sum.
        deleteKFOfDay(querydate);
        List acceptkfal = new ArrayList();
        acceptkfal = queryKFOfDay(querydate, "accept");
        
        //计算所有地区受理投诉率扣分(由该地区所有记录累加而来)
        if(acceptkfal.size()>0){
            for(int k=0; k<acceptkfal.size();k++){
                String kfarray[] = (String[])acceptkfal.get(k);
                createScoreOfDay("10191", kfarray[2], kfarray[0], kfarray[1]);
            }
        }

        List toauditkfal = new ArrayList();
        toauditkfal = queryKFOfDay(querydate, "toaudit");
        
        //计算所有地区处理投诉率扣分(由该地区所有记录累加而来)
        if(toauditkfal.size()>0){
            for(int k=0; k<toauditkfal.size();k++){
                String kfarray[] = (String[])toauditkfal.get(k);
                createScoreOfDay("10192", kfarray[2], kfarray[0], kfarray[1]);
            }
        }
        
        List kfal = new ArrayList();
        // An empty type makes queryKFOfDay add both types per area.
        kfal = queryKFOfDay(querydate, "");
        
        //计算所有地区扣分(由该地区受理投诉率、处理投诉率扣分累加而来)
        if(kfal.size()>0){
            for(int k=0; k<kfal.size();k++){
                String kfarray[] = (String[])kfal.get(k);
                
                createScoreOfDay("10190", kfarray[2], kfarray[0], kfarray[1]);
            }
        }
        
        //调用每日排名存储过程处理信息
        Connection con = source.getConnection();
        CallableStatement cs = null;
        // The ranking procedure runs last, after every score row for the day exists, and gets the
        // date without dashes. An SQLException here is not caught and reaches the caller.
        try {
            cs = con.prepareCall("begin\n PKG_EVALUATE_INDICATOR.p_daily_rank(?);\n end;\n");

            cs.setString(1, querydate.replaceAll("-", ""));
      
            cs.executeUpdate();
        } finally {
            BeanUtil.closeResource(cs, con);
        }
   
    }
    
    /**
     * 手动统计当天投诉率记录，测试接口用
     * @param querydate 查询日期
     * @throws SQLException
     */
    public void manualDaily(String querydate) throws SQLException{
        // Runs the same daily pipeline as scheduler for the given yyyy-MM-dd date, but with no
        // quarter recalculation, so getQ uses whatever Q is already stored.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        gc.add(Calendar.DAY_OF_YEAR, -1);
        
        // The given date is used as is; getTSInfo then counts from the start of the month of the
        // day before it up to that day.
        deleteScoreOfDay(querydate);
        List acceptal = new ArrayList();
        acceptal = getTSInfo("accept", querydate);
        
        //计算并写每一个地区的记录
        if(acceptal.size()>0){
            for(int a=0; a<acceptal.size(); a++){
                TSInfo atsi = (TSInfo)acceptal.get(a);
                
                createScoreOfDay(atsi);
            }
        }
        
        List toaudital = new ArrayList();
        toaudital = getTSInfo("toaudit", querydate);
        
        //计算并写每一个地区的记录
        if(toaudital.size()>0){
            for(int b=0; b<toaudital.size(); b++){
                TSInfo atsi = (TSInfo)toaudital.get(b);
                
                createScoreOfDay(atsi);
            }
        }

        TSInfo acceptavg = new TSInfo();
        acceptavg = getTSAVGInfo("accept", querydate);
        createScoreOfDay(acceptavg);
        
        TSInfo toauditavg = new TSInfo();
        toauditavg = getTSAVGInfo("toaudit", querydate);
        createScoreOfDay(toauditavg);
        
        // Deductions for the date are rebuilt from the detail rows written just above.
        deleteKFOfDay(querydate);
        List acceptkfal = new ArrayList();
        acceptkfal = queryKFOfDay(querydate, "accept");
        
        //计算所有地区受理投诉率扣分(由该地区所有记录累加而来)
        if(acceptkfal.size()>0){
            for(int k=0; k<acceptkfal.size();k++){
                String kfarray[] = (String[])acceptkfal.get(k);
                
                createScoreOfDay("10191", kfarray[2], kfarray[0], kfarray[1]);
            }
        }

        List toauditkfal = new ArrayList();
        toauditkfal = queryKFOfDay(querydate, "toaudit");
        
        //计算所有地区处理投诉率扣分(由该地区所有记录累加而来)
        if(toauditkfal.size()>0){
            for(int k=0; k<toauditkfal.size();k++){
                String kfarray[] = (String[])toauditkfal.get(k);
                createScoreOfDay("10192", kfarray[2], kfarray[0], kfarray[1]);
            }
        }
        
        List kfal = new ArrayList();
        kfal = queryKFOfDay(querydate, "");
        
        //计算所有地区扣分(由该地区受理投诉率、处理投诉率扣分累加而来)
        if(kfal.size()>0){
            for(int k=0; k<kfal.size();k++){
                String kfarray[] = (String[])kfal.get(k);
                createScoreOfDay("10190", kfarray[2], kfarray[0], kfarray[1]);
            }
        }

        //调用每日排名存储过程处理信息
        Connection con = source.getConnection();
        // The connection is taken before try, so if getConnection fails there is nothing to close;
        // an SQLException from the ranking call propagates after finally releases the statement
        // and connection.
        CallableStatement cs = null;
        try {
            cs = con.prepareCall("begin\n PKG_EVALUATE_INDICATOR.p_daily_rank(?);\n end;\n");

            cs.setString(1, querydate.replaceAll("-", ""));
      
            cs.executeUpdate();
        } finally {
            BeanUtil.closeResource(cs, con);
        }
    }
    
    /**
     * 统计月末投诉率
     * @param month 月份
     * @throws SQLException
     * @throws ParseException
     */
    public void schedulerMonthly(String month, String accoefficient, String tccoefficient) throws SQLException, ParseException{
//      最少投诉量
        lownum = Integer.parseInt(getConfigValue("lownum", "", ""));
        
        // lownum is refreshed just above, but the coefficients come from the arguments rather than
        // the config fields, and acceptpoint and toauditpoint keep the fields' values.
        GregorianCalendar gc = new GregorianCalendar();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // month must be yyyyMM. It becomes the first of that month and is then advanced one month,
        // so month 12 rolls into January of the next year.
        gc.setTime(df.parse(new StringBuffer(String.valueOf(month.substring(0, 4))).append("-").append(month.substring(4, 6)).append("-01").toString()));
        gc.add(Calendar.MONTH, 1);
        // querydate is the first of the next month, whose stored daily rows cover the whole target
        // month given getTSInfo's window.
        String querydate = df.format(gc.getTime());

        // Monthly rows are stored with tsdate set to the yyyyMM month, so this clears an earlier
        // monthly run before rewriting it.
        deleteScoreOfDay(month);

        List acceptmonthal = new ArrayList();
        // queryScoreOfDay reads rows already in the detail table, so the daily run for querydate
        // must have completed first; no raw counts are queried again.
        acceptmonthal = queryScoreOfDay("accept", querydate);
        List toauditmonthal = new ArrayList();
        toauditmonthal = queryScoreOfDay("toaudit", querydate);

        //计算月末受理投诉扣分并写的每一个地区的记录
        if(acceptmonthal.size()>0){
            for(int i=0; i<acceptmonthal.size(); i++){
                TSInfo actsi = (TSInfo)acceptmonthal.get(i);
                TSInfo newactsi = new TSInfo();
                
                newactsi.setDate(month);
                newactsi.setType("accept");
                newactsi.setOrgaid(actsi.getOrgaid());
                newactsi.setOrganame(actsi.getOrganame());
                newactsi.setRightnum(actsi.getRightnum());
                newactsi.setErrornum(actsi.getErrornum());
                newactsi.setRate(actsi.getRate());
                newactsi.setAvgrate(actsi.getAvgrate());
                newactsi.setUqrate(actsi.getUqrate());
                // Only D, KF and DF are recomputed, with the passed coefficient; counts, rate,
                // average and Q are copied from the daily row. The coefficient string is parsed on
                // each use, so a non-numeric one throws NumberFormatException.
                double acceptD = (actsi.getRate()-actsi.getUqrate() * Double.parseDouble(accoefficient)) / 
                                                (actsi.getAvgrate() * Double.parseDouble(accoefficient)-actsi.getRate());
                newactsi.setD(acceptD);
                double acceptKF = 0;
                if (actsi.getRate() >= actsi.getAvgrate() * Double.parseDouble(accoefficient)) {    //本月投诉率 >= 全省平均投诉率*受理系数
                    acceptKF = 0;
                } else if (actsi.getErrornum() <= lownum) { //本月投诉量<=最少投诉量
                    acceptKF = 0;
                } else if(acceptD<=0) { //如果D<=0
                    acceptKF = 3;
                } else if(acceptD<=1&&acceptD>0) {    //如果0<D<=1
                    acceptKF = (1-acceptD) * acceptpoint;
                } else {    //如果D>1, KF = 0
                    acceptKF = 0;
                }
                
                newactsi.setKF(acceptKF);
                newactsi.setDF(acceptpoint - acceptKF);
                
                createScoreOfDay(newactsi);
            }
        }
        
        //计算月末处理投诉扣分并写的每一个地区的记录
        if(toauditmonthal.size()>0){
            for(int j=0; j<toauditmonthal.size(); j++){
                TSInfo tctsi = (TSInfo)toauditmonthal.get(j);
                TSInfo newtctsi = new TSInfo();
                
                newtctsi.setDate(month);
                newtctsi.setType("toaudit");
                newtctsi.setOrgaid(tctsi.getOrgaid());
                newtctsi.setOrganame(tctsi.getOrganame());
                newtctsi.setRightnum(tctsi.getRightnum());
                newtctsi.setErrornum(tctsi.getErrornum());
                newtctsi.setRate(tctsi.getRate());
                newtctsi.setAvgrate(tctsi.getAvgrate());
                newtctsi.setUqrate(tctsi.getUqrate());
                // Handling counterpart of the accept loop, using tccoefficient and toauditpoint.
                double toauditD = (tctsi.getRate()-tctsi.getUqrate() * Double.parseDouble(tccoefficient)) / 
                                                (tctsi.getAvgrate() * Double.parseDouble(tccoefficient)-tctsi.getRate());
                newtctsi.setD(toauditD);
                double toauditKF = 0;
                if (tctsi.getRate() >= tctsi.getAvgrate() * Double.parseDouble(tccoefficient)) {    //本月投诉率 >= 全省平均投诉率*处理系数
                    toauditKF = 0;
                } else if (tctsi.getErrornum() <= lownum) { //本月投诉量<=最少投诉量
                    toauditKF = 0;
                } else if(toauditD<=0) { //如果D<=0
                    toauditKF = 3;
                } else if(toauditD<=1&&toauditD>0) {    //如果0<D<=1
                    toauditKF = (1-toauditD) * toauditpoint;
                } else {    //如果D>1, KF = 0
                    toauditKF = 0;
                }
                
                newtctsi.setKF(toauditKF);
                newtctsi.setDF(toauditpoint - toauditKF);
                
                createScoreOfDay(newtctsi);
            }
        }
        
        // The monthly totals use kpi_date month plus 00, the same value as the third field
        // queryDFOfDay returns, so this delete removes the previous monthly totals.
        deleteKFOfDay(new StringBuffer(String.valueOf(month)).append("00").toString());
        List dfal = new ArrayList();
        // Sums df across both types per area for the monthly rows just written, then stores each
        // area's total under 10190.
        dfal = queryDFOfDay(month);
        
        //计算所有地区的月末得分, 并写入表中
        if(dfal.size()>0){
            for(int k=0; k<dfal.size();k++){
                String dfarray[] = (String[])dfal.get(k);
                
                createScoreOfDay("10190", dfarray[2], dfarray[0], dfarray[1]);
            }
        }
    }
    
    public DataSource getSource() {
        return source;
    }

    /**
     * Must be set before any method that reads or writes configuration or scores.
     */
    public void setSource(DataSource source) {
        this.source = source;
    }

    public DataSource getTssource() {
        return tssource;
    }

    /**
     * Needed only by the four rate queries.
     */
    public void setTssource(DataSource tssource) {
        this.tssource = tssource;
    }
}
