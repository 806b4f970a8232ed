/*
 * Reads log rows from table lm_log and lookup values from table logmgr_dn through the DataSource
 * given to setDataSource, which must be set before any query runs. whereByFilter builds one WHERE
 * clause for both findLogByFilter and getLogCount, so a page and its count use the same criteria.
 * Paging trusts the count the caller passes in. SQL errors are logged or printed, not thrown, so
 * callers get an empty or partial list or a zero count.
 */
package com.ralsarex.toptea.logmgr.impl;

import com.ralsarex.toptea.logmgr.LogFilter;
import com.ralsarex.toptea.logmgr.LogInfo;
import com.ralsarex.toptea.logmgr.LogManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogManagerImpl implements LogManager {

	/**
	 * Used only by findLogByFilter and RsToLog; the other queries print stack traces instead.
	 */
	private Log logger = LogFactory.getLog(LogManagerImpl.class);
	
	//数据源
	private DataSource dataSource;
	
	/**
	 * With no data source set, findLogByFilter logs the NullPointerException and returns an empty
	 * list, while the other queries let it propagate because they catch only SQLException.
	 */
	public void setDataSource(DataSource _dataSource) {
		this.dataSource = _dataSource;
	}
	
	//将时间变成 yyyy-M-d H:m:00 形式（不补零，秒固定为00）
	private String dateToString(Date date) {
		// Seconds are dropped and fields are not zero-padded: hour 9, minute 7, second 45 gives
		// "9:7:00". So an end bound cuts off rows later in that same minute.
		String s = "";
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		// Calendar.MONTH counts from 0, hence the +1.
		s = Integer.toString(c.get(Calendar.YEAR)) + "-"
				+ Integer.toString(c.get(Calendar.MONTH) + 1) + "-"
				+ Integer.toString(c.get(Calendar.DAY_OF_MONTH)) + " "
				+ Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":"
				+ Integer.toString(c.get(Calendar.MINUTE)) + ":00";
		return s;
	}
	
	//判断查询过滤条件，参数值按顺序放入 params
	private String whereByFilter(LogFilter filter, List params){
		// "1=1" lets every condition start with " and". Each value is appended to params in
		// placeholder order, and callers bind entry i to index i+1.
		String sql=" where 1=1  ";
		//是否有dn过滤条件
		if(filter.getDn()!=null && !filter.getDn().equals("")){
			sql+=" and DN=?"; 
			params.add(filter.getDn());
		}
		//是否有主机过滤条件
		if(filter.getHost()!=null && !filter.getHost().equals("")){
			sql+=" and HOST=?"; 
			params.add(filter.getHost());
		}
		//是否有日志等级过滤条件
		if(filter.getLevel()!=null && !filter.getLevel().equals("")){
			sql+=" and LOG_LEVEL=?"; 
			params.add(filter.getLevel());
		}
		//是否有日志应用过滤条件
		if(filter.getApp()!=null && !filter.getApp().equals("")){
			sql+=" and APP=?"; 
			params.add(filter.getApp());
		}
		//是否有日志文件名过滤条件
		if(filter.getFilename()!=null && !filter.getFilename().equals("")){
			sql+=" and FILENAME like ?"; 
			// The value is wrapped in % for a substring match, so any % or _ typed by the user
			// also acts as a wildcard.
			params.add("%"+filter.getFilename()+"%");
		}
		//如果没有任何时间过滤默认查询最近一天的日志
		if((filter.getStartDate()==null || filter.getStartDate().equals("")) 
				&& (filter.getEndDate()==null || filter.getEndDate().equals(""))){
			// Only when both dates are absent: rows newer than 24 hours before the database clock.
			// Giving only one bound removes this default.
			sql+=" and LOG_DATE>sysdate-1"; 
		}
		//是否有日志开始时间过滤条件
		if(filter.getStartDate()!=null && !filter.getStartDate().equals("")){
			sql+=" and LOG_DATE>=to_date(?,'yyyy-mm-dd hh24:mi:ss')"; 
			params.add(dateToString(filter.getStartDate()));
		}
		//是否有日志结束时间过滤条件
		if(filter.getEndDate()!=null && !filter.getEndDate().equals("")){
			sql+=" and LOG_DATE<=to_date(?,'yyyy-mm-dd hh24:mi:ss')"; 
			params.add(dateToString(filter.getEndDate()));
		}
		//是否有日志会话ID过滤条件
		if(filter.getSid()!=null && !filter.getSid().equals("")){
			sql+=" and SID=?"; 
			params.add(filter.getSid());
		}
		//是否有日志模块过滤条件
		if(filter.getModule()!=null && !filter.getModule().equals("")){
			sql+=" and MODULE=?"; 
			params.add(filter.getModule());
		}
		//是否有系统标识过滤条件
		if(filter.getSystem()!=null && !filter.getSystem().equals("")){
			sql+=" and SYSTEM=?"; 
			params.add(filter.getSystem());
		}
		//是否有日志内容过滤条件
		if(filter.getContent()!=null && !filter.getContent().equals("")){
			sql+=" and CONTENT  like ?"; 
			params.add("%"+filter.getContent()+"%");
		}
		return sql;
	}
	
	//过滤获取日志信息
	public List findLogByFilter(LogFilter filter, int cpage, int pagesize, int count) {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs=null;
		List items = new ArrayList();
		String sql = "";
		try{ 
		//	cpage 就是当前页数。
		//	pagesize是每页几条数据
			int startNum = 1,endNum;
			// This value is always overwritten below. The real end is min(cpage*pagesize, count).
			endNum =pagesize;		
			conn=dataSource.getConnection();
			
			//首先判断查询条件，然后拼装sql
			startNum=(cpage-1)*pagesize+1;
			// count should come from getLogCount with the same filter. A smaller count cuts off
			// the last page, and a cpage past the end makes endNum < startNum, so no rows come
			// back.
			if((cpage)*pagesize > count){
				endNum = count;
			}else{
				endNum=(cpage)*pagesize;
			}
			List params = new ArrayList();
			sql="select * from lm_log  "+whereByFilter(filter, params)+" order by LOG_DATE desc,DN";
			// Oracle numbers rownum after the inner ORDER BY, so rn follows the sort. A lower
			// bound on rownum itself never matches past row 1, which is why the outer select
			// filters on rn.
			sql="select rownum rn,m.* from ("+sql+") m  where rownum<="+endNum;
			sql="select * from ("+sql+") where rn>="+startNum;

			// Paging bounds are concatenated ints. Only the filter values are bound as parameters.
			ps=conn.prepareStatement(sql);
			for(int i=0;i<params.size();i++){
				ps.setString(i+1,(String)params.get(i));
			}
			rs=ps.executeQuery();
			while(rs.next()){
				LogInfo log =RsToLog(rs);
				if(log != null) items.add(log);
			}
			rs.close();
		}catch(Exception e){
			// Any failure, including getting a connection, lands here. Rows already read stay in
			// the returned list.
			logger.error("\u65e5\u5fd7\u67e5\u8be2",e);
		}finally{
			// The result set is closed only on success. The statement and connection are handed to
			// BeanUtil.closeResource.
			BeanUtil.closeResource(ps, conn);
		}
		return items;
	}
	 
	/** ResultSet 当前行变为 LogInfo */
	private LogInfo RsToLog(ResultSet rs){
		if(rs == null) return null;
		LogInfo log = new LogInfo();
		try{
			if(rs.getString("APP")!=null){
				log.setApp(rs.getString("APP"));
			}
			if( rs.getString("DN")!=null){
				log.setDn(rs.getString("DN"));
			}
			if(rs.getString("LOG_DATE")!=null){
				String ds=rs.getString("LOG_DATE");
				// LOG_DATE is fetched as text and parsed with this pattern.
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date=dateFormat.parse(ds);
				log.setDate(date);
			}
			if(rs.getString("LOG_LEVEL")!=null){
				log.setLevel(rs.getString("LOG_LEVEL"));
			}
			if(rs.getString("SYSTEM")!=null){
				log.setSystem(rs.getString("SYSTEM"));
			}
			if(rs.getString("MODULE")!=null){
				log.setModule(rs.getString("MODULE"));
			}
			if(rs.getString("SID")!=null){
				log.setSid(rs.getString("SID"));
			}
			if(rs.getString("FILENAME")!=null){
				log.setFilename(rs.getString("FILENAME"));
			}
			if(rs.getString("HOST")!=null){
				log.setHost(rs.getString("HOST"));
			}
			if(rs.getString("CONTENT")!=null){
				log.setContent(rs.getString("CONTENT"));
			}
		}catch(Exception e){
			logger.error("",e);
		}
		return log;
	}
	
	//获得日志总数，过滤后
	public int getLogCount(LogFilter filter){
		Connection conn = null;
		int count=0;
		List params = new ArrayList();
		// Uses the same whereByFilter as findLogByFilter, including the 24-hour default, so totals
		// match the paged rows.
		String sql="select count(*) c from lm_log "+whereByFilter(filter, params);
		try{
			conn=dataSource.getConnection();
			PreparedStatement ps=null;
			ResultSet rs=null;
			ps=conn.prepareStatement(sql);
			for(int i=0;i<params.size();i++){
				ps.setString(i+1,(String)params.get(i));
			}
			rs=ps.executeQuery();
			if(rs.next()){
				count=rs.getInt("c");
			}
			rs.close();
			ps.close();
		}catch(SQLException e){
			e.printStackTrace();
		}finally{
			if(conn!=null){
				try{ conn.close(); }catch(SQLException e){ e.printStackTrace(); }
			}
		}
		return count;
	}

	// 获取所有的系统标识
	public List getAllSyss() {
		// Distinct systems in ascending order. On error, whatever was read before the failure is
		// returned.
		ArrayList list = new ArrayList();
		Connection conn = null;
		try {
			String sql="select distinct(t.system) from logmgr_dn t order by t.system asc";
			conn = dataSource.getConnection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getString("SYSTEM"));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try { conn.close(); } catch (SQLException e) { e.printStackTrace(); }
			}
		}
		return list;
	}

	// 通过系统标识，获取所有应用
	public List getAppsList(String sys) {
		if (sys == null || sys.equals("")) {
			// A missing system yields null, whereas a system with no rows yields an empty list,
			// and callers must handle both.
			return null;
		}
		ArrayList list = new ArrayList();
		Connection conn = null;
		try {
			String sql="select distinct(t.app) from logmgr_dn t where t.system=? order by t.app asc";
			conn = dataSource.getConnection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			ps = conn.prepareStatement(sql);
			ps.setString(1, sys);
			rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getString("APP"));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try { conn.close(); } catch (SQLException e) { e.printStackTrace(); }
			}
		}
		return list;
	}

	// 通过系统标识和应用，获取所有模块
	public List getModuleList(String sys, String app) {
		if (sys == null || sys.equals("")) {
			return null;
		}
		ArrayList list = new ArrayList();
		Connection conn = null;
		try {
			String sql="select distinct(t.module) from logmgr_dn t where t.system=?";
			// The application is optional. Parameter 2 is bound only when its placeholder was
			// appended.
			boolean hasApp = app != null && !app.equals("");
			if (hasApp) {
				sql=sql+"  and t.app=?";
			}
			sql=sql+" order by t.module asc";
			conn = dataSource.getConnection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			ps = conn.prepareStatement(sql);
			ps.setString(1, sys);
			if (hasApp) {
				ps.setString(2, app);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				list.add(rs.getString("MODULE"));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try { conn.close(); } catch (SQLException e) { e.printStackTrace(); }
			}
		}
		return list;
	}

	// 通过系统标识和应用,模块,获取所有的dn和name
	public List getDn_NamesList(String sys, String app, String module) {
		if (sys == null || sys.equals("")) {
			return null;
		}
		ArrayList list = new ArrayList();
		Connection conn = null;
		try {
			List params = new ArrayList();
			// Placeholders and params grow together, so indices stay aligned whichever of app and
			// module are given.
			String sql="select t.dn,t.name from logmgr_dn t where t.system=?";
			params.add(sys);
			if (app != null && !app.equals("")) {
				sql=sql+"  and t.app=?";
				params.add(app);
			}
			if (module != null && !module.equals("")) {
				sql=sql+"  and t.module=?";
				params.add(module);
			}
			sql=sql+" order by t.name asc";
			conn = dataSource.getConnection();
			PreparedStatement ps = null;
			ResultSet rs = null;
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, (String) params.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				// No DISTINCT is used, so duplicate pairs remain. A null column is concatenated as
				// the text "null", for example "a||null".
				list.add(rs.getString("DN") + "||"
						+ rs.getString("NAME"));
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try { conn.close(); } catch (SQLException e) { e.printStackTrace(); }
			}
		}
		return list;
	}
}
