/*
 * Computes one KQI value from two device types' performance data and stores it as a snapshot.
 * userServiceSystemHighest parses the KQI expression into two types with two metric names each,
 * maps the names to columns through findFieldname, and runs a built Oracle query over
 * tf_tt_performance. The result goes through the script in expression2 via Rhino and is saved with
 * the PerformanceManager. A KqiManager fetched from the application Context supplies the
 * DataSource and the other managers.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.impl;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiDefine;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiManager;
import com.ralsarex.toptea.sysmgr.opt.kqi.exception.DaoException;
import com.ralsarex.toptea.sysmgr.opt.kqi.util.Tools;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.mozilla.javascript.ImporterTopLevel;

public  class SpecialKQI {

	/**
	 * Binds four metric names, then two types, in that order; a row matches when its name equals
	 * any of the four and its type equals either type.
	 */
	private String FIND_FIELDNAME_SQL = "select f.name,f.fieldname from td_tt_performance_metadata f"
			+ " where (name = ? or name=?  or name=? or name =?) and (type = ? or type =?)";
	

	PerformanceManager pm;

	ConfigManager cm;

	public KqiManager kqiManager;

	/**
	 * Fetched from the application Context on first use and cached in the field; the DataSource
	 * and the other managers are reached through it.
	 */
	public KqiManager getKQIManager(){
		if(kqiManager==null)
			kqiManager=(KqiManager) Context.getContext().getAttribute("kqiManager");
		return kqiManager;
	}
	public ConfigManager getConfigManager(){
		return this.getKQIManager().getConfigManager();
	}
	public PerformanceManager getPerformanceManager(){
		return this.getKQIManager().getPerformanceManager();
	}
	public DataSource getDataSource(){
		return this.getKQIManager().getDataSource();
	}

	/**
	 * Reuses the Rhino context bound to the calling thread, or enters a new one so evaluateString
	 * can run.
	 */
	private static org.mozilla.javascript.Context getContext() {
		org.mozilla.javascript.Context ctx = org.mozilla.javascript.Context.getCurrentContext();
		if (ctx == null)
			ctx = org.mozilla.javascript.Context.enter();
		return ctx;
	}


	/**
	 * Expects the expression to yield exactly two type entries, since typeNames has two slots and
	 * both are read; the snapshot is filed under the dot id of the first MO of kd's type.
	 */
	public  void userServiceSystemHighest(KqiDefine kd) throws SQLException, ParseException{
		String id = getConfigManager().findMoByType(kd.getType())[0].getDotId();

		/**
		 * 解析指标表达式的内容，并获取指标名字
		 */
		Map expMap = parseExpression(kd.getExpression());
		String[] typeNames = new String[2];//存放两者设备类型名字

		// HashMap order decides which type is index 0; the query halves are symmetric, so the
		// order only changes parameter binding.
		Iterator iterator = expMap.entrySet().iterator();
		int f = 0;
		while(iterator.hasNext()){
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = entry.getKey().toString();
			typeNames[f] = key;
			f++;
		}
		String[] prefNames_0 = (String[]) expMap.get(typeNames[0]);//存放设备类型0的两个指标名字
		String[] prefNames_1 = (String[]) expMap.get(typeNames[1]);//存放设备类型1的两个指标名字
		Map tempMap = findFieldname(typeNames,prefNames_0,prefNames_1); 

		String[] prefNames0 = new String[2];//存放设备类型0的两个指标字段名
		String[] prefNames1 = new String[2];//存放设备类型1的两个指标字段名


		// Separate ifs, so a metric name shared by both types fills both slots with the same
		// column; a name findFieldname did not return leaves its slot null.
		Iterator it = tempMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String)entry.getKey();
			if(key.equals(prefNames_0[0]))//设备类型0的第一个指标
				prefNames0[0] = (String) entry.getValue();
			if(key.equals(prefNames_0[1]))//设备类型0的第二个指标
				prefNames0[1] = (String) entry.getValue();
			if(key.equals(prefNames_1[0]))//设备类型1的第一个指标
				prefNames1[0] = (String) entry.getValue();
			if(key.equals(prefNames_1[1]))//设备类型1的第二个指标
				prefNames1[1] = (String) entry.getValue();
		}

		// Per type: for each value of the second column, take the largest numeric first column
		// (null as 0), regroup by that maximum keeping the largest second value, and keep the rows
		// at the overall maximum. The two halves are UNIONed and avg(cll) averages their second
		// values. The four placeholders are bound two per half, first type first.
		StringBuffer sbf = new StringBuffer();

		//Oracle查询语句
		sbf.append("select avg(cll) from (");
		sbf.append("select pp.v x,pp.v1 cll from ");
		sbf.append(" (select tt.v, max(tt.").append(prefNames0[1]).append(") v1 from ");
		sbf.append(" ( select  max(to_number(nvl(t.")
		.append(prefNames0[0]).append(",0))) v, t.").append(prefNames0[1]).append(" from tf_tt_performance t");
		// Oracle day arithmetic: the window runs from 48 to 24 hours before the database clock,
		// apart from the begin and end times computed below.
		sbf.append(" where time between sysdate - 2 and sysdate -1 and mo_id in (select id from tf_tt_mo t where type=?")
		.append(")  group by t.").append(prefNames0[1]).append(" ) tt");
		sbf.append(" group by v  ) pp where pp.v = ( select max(ts.v) from  (");
		sbf.append(" select tt.v, max(tt.").append(prefNames0[1]).append(") v1 from ( select  max(to_number(nvl(t.")
		.append(prefNames0[0]).append(",0))) v, t.").append(prefNames0[1]).append(" from tf_tt_performance t");
		sbf.append(" where time between sysdate - 2 and sysdate -1 and mo_id in (select id from tf_tt_mo t where type=?")
		.append(") group by t.").append(prefNames0[1]).append(" ) tt");
		sbf.append(" group by v) ts ) union ");
		sbf.append("select pp.v x,pp.v1 cll from (select tt.v, max(tt.").append(prefNames1[1]).append(") v1 from ");
		sbf.append(" (select  max(to_number(nvl(t.").append(prefNames1[0]).append(",0))) v, t.").append(prefNames1[1]).append(" from tf_tt_performance t");
		sbf.append(" where time between sysdate - 2 and sysdate -1  and mo_id in (select id from tf_tt_mo t where type=?")
		.append(") group by t.").append(prefNames1[1]).append(" ) tt");
		sbf.append(" group by v ) pp where pp.v = ( select max(ts.v) from");
		sbf.append(" (select tt.v, max(tt.").append(prefNames1[1]).append(") v1 from ( select  max(to_number(nvl(t.")
		.append(prefNames1[0]).append(",0))) v, t.").append(prefNames1[1]);
		sbf.append(" from tf_tt_performance t where time between sysdate - 2 and sysdate -1 and mo_id in (select id from tf_tt_mo t where type=?")
		.append(")");
		sbf.append(" group by t.").append(prefNames1[1]).append(" ) tt group by v ) ts ))");									


		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		// Delay in milliseconds, e.g. 5 in a unit whose MILLIS entry is 60000 gives 300000, moving
		// the reference time back.
		long modifyTime = kd.getDelay_Time()*KqiDefine.MILLIS[kd.getDelay_Unit()];
		long[] time = Tools.getPreviousTime(kd.getPeriod(),System.currentTimeMillis()-modifyTime);
		Timestamp beginTime = new Timestamp(time[0]);
		Timestamp endTime = new Timestamp(time[1]);

		DataSource dataSource = getDataSource();

		try {
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sbf.toString());
			ps.setString(1, typeNames[0]);
			ps.setString(2, typeNames[0]);
			ps.setString(3, typeNames[1]);
			ps.setString(4, typeNames[1]);
			rs = ps.executeQuery();
			// avg over no rows is SQL NULL, which getDouble reads as 0, so expression2 then
			// receives 0.
			if(rs.next()){    
				Object objResult = expression2Result(kd.getExpression2(),rs.getDouble(1));
				if (objResult != null) {
				//存放query指标
				List pfs = new ArrayList();
				Performance pf = new Performance();
				pf.setMoId(id);
				pf.setNames(new String[]{kd.getPerformance()});
				pf.setValues(new Object[][]{{objResult.toString()}});
				pf.setBeginTime(System.currentTimeMillis());
				// Only the span between the computed begin and end is used: the snapshot starts
				// now and lasts that long.
				pf.setEndTime(System.currentTimeMillis()+endTime.getTime()-beginTime.getTime());
				pfs.add(pf);
				getPerformanceManager().updateSnap((Performance[]) pfs.toArray(new Performance[pfs.size()]));	
				}
			}	
			// Runs whether or not a snapshot was written, but not after an exception above.
			getKQIManager().updateKqiDefineTime(kd, System.currentTimeMillis());
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DaoException e) {
			e.printStackTrace();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
			if (conn != null)
				conn.close();
		}

	}

	/**
	 * 
	 * @param exp 指标表达式
	 * @return	把表达式中的设备类型和指标名字提取出来，放置到map中，key设备类型，value指标数组
	 */
	private Map parseExpression(String exp){
		// Splits on '&'; text before a part's first '.' is the type and the rest is split on '$'.
		// A token with ')[' gives the first metric, cut at ')'; one with '])' or '],' gives the
		// second, cut at ']'. Example: 'A.x($cpu)[$mem])' yields A to {cpu, mem}. Parts missing a
		// type or a metric are dropped.
		Map typeMap = new HashMap();
		String[] tempString = exp.split("&");

		for(int i = 0; i < tempString.length; i++){
			String[] prefNames = new String[2];
			String s = tempString[i];
			String typeName = "";
			int p = tempString[i].indexOf(".");
			if(p != -1){
				typeName = tempString[i].substring(0, p);
				s = s.substring(p);
			}
			String[] temps = s.split("[$]");

			for(int j = 0; j < temps.length;j++){

				if(temps[j].indexOf(")[")!=-1){
					prefNames[0] = temps[j].substring(0,temps[j].indexOf(")"));
				}

				if((temps[j].indexOf("])")!=-1) || (temps[j].indexOf("],")!=-1)){
					prefNames[1] = temps[j].substring(0,temps[j].indexOf("]"));
				}
			}

			if(!typeName.equals("") && prefNames[0]!=null && prefNames[1]!=null)
				typeMap.put(typeName, prefNames);
		}
		return typeMap;
	}

	/**
	 * 
	 * @param types
	 * @param pref0
	 * @param pref1
	 * @return	查询指标名字对应的数据库字段名
	 * @throws SQLException
	 */
	private Map findFieldname(String[] types,String[] pref0,String[] pref1)
	throws SQLException {
		// Maps metric name to column name; when a name occurs in several rows, the last row read
		// wins.
		Map info = new HashMap();
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		DataSource dataSource = getDataSource();

		try {
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(this.FIND_FIELDNAME_SQL);
			ps.setString(1, pref0[0]);	
			ps.setString(2, pref0[1]);
			ps.setString(3, pref1[0]);
			ps.setString(4, pref1[1]);
			ps.setString(5, types[0]);	
			ps.setString(6, types[1]);
			rs = ps.executeQuery();
			while (rs.next()) {			
				info.put(rs.getString("name"), rs.getString("fieldname"));
			}


		} catch (SQLException e) {
			throw e;
		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
			if (conn != null)
				conn.close();
		}
		return info;
	}

	/**
	 * 
	 * @param exp2  指标将会计算的公式
	 * @param firstResult	指标的查询结果
	 * @return 根据结果计算出最终的结果
	 */
	private Object expression2Result(String exp2,double firstResult) {
		// exp2 becomes the body of handle(result), so it must return a value, e.g. 'return
		// result*100;' turns 0.5 into 50; on any exception null is returned.
		String js = "function  handle(result){";
		js += exp2.trim();
		js += "}";
		js += " handle(" + firstResult+");";
		Object objResult = null;
		org.mozilla.javascript.Context ctx = null;
		try {
			ctx = getContext();
			ImporterTopLevel itl = new ImporterTopLevel(ctx);
			objResult = ctx.evaluateString(itl, js, "", 1, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objResult;
	}
}
