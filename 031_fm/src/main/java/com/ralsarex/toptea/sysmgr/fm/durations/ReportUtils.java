/*
 * Builds the day lists, lookup maps, formatted dates and reversed arrays used by the duration
 * reports. getMetaData and getTypeIDMap both read TD_TT_METADATA through the DataSource that
 * getDataSource takes from the application Context, and close their JDBC resources through
 * BeanUtil. Any error in either query is logged, and the map is returned as filled up to that
 * point. getConfiguration reads the ConfigManager from the same Context.
 */
package com.ralsarex.toptea.sysmgr.fm.durations;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 
 * 时间报表相关工具类
 */
public class ReportUtils {
	private static Logger logger = Logger.getLogger(ReportUtils.class);
	
	/**
	 * 生成ArrayList<String>数组，并按照时间递增排序
	 * @param days 日期的天数
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> getDateList(int days) {
		// The list starts days before now and gets one date per day, so it covers the days before
		// today and leaves today out. For days=3 run on the 10th it holds the 7th, 8th and 9th,
		// and days of zero or less gives an empty list.
		ArrayList<String> list = new ArrayList<String>();
		SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd");
		Date dNow = new Date();
		Calendar calendar = Calendar.getInstance();  
		calendar.setTime(dNow);   
		calendar.add(Calendar.DATE, -(days));
		
		String beginTime = smf.format(calendar.getTime());
		for(int j = 0 ; j < days; j++){
			list.add(beginTime);
			
			calendar.add(Calendar.DATE, 1);
			beginTime = smf.format(calendar.getTime());
		}
		
		// Strings in yyyy-MM-dd form sort lexically in date order, so sorting keeps them ascending
		// by date.
		Collections.sort(list);
		return list;
	}
	
	/**
	 * 获得部分与ID(对象或者指标)中TYPE与中文类型对应数组
	 * @return Map<Integer,String[]>
	 */
	public static Map<Integer, String[]> getMetaData() {
		Map<Integer, String[]> map = new HashMap<Integer, String[]>();
		DataSource dataSoruce = getDataSource();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT T.TYPE,T.CAPTION,T.ID FROM  " + "TD_TT_METADATA T ORDER BY T.ID";
		try {
			con = dataSoruce.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String tmp[] = new String[2];
				tmp[0] = rs.getString(1);
				tmp[1] = rs.getString(2);
				
				int id = rs.getInt(3);
				// Each value holds TYPE at index 0 and CAPTION at index 1, keyed by the integer
				// ID.
				map.put(id, tmp);
			}
		} catch (Exception e) {
			logger.error("获取告警对象类型maps失败" + e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(rs, stmt, con);
		}
		return map;
	}
	/**
	 * 获得部分与ID(对象或者指标)中TYPE与ID TYPEID->ID
	 * @return Map<String,String>
	 */
	public static Map<String, String> getTypeIDMap() {
		Map<String, String> map = new HashMap<String, String>();
		DataSource dataSoruce = getDataSource();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "SELECT T.TYPE,T.ID FROM  " + "TD_TT_METADATA T ORDER BY T.ID";
		try {
			con = dataSoruce.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				// Rows arrive in ascending ID order, so when a TYPE repeats, the row with the
				// highest ID is the one kept. The ID is stored as a string.
				map.put(rs.getString(1), rs.getInt(2) + "");
			}
		} catch (Exception e) {
			logger.error("获取告警对象类型maps失败" + e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(rs, stmt, con);
		}
		return map;
	}
	
	/**
	 * 获取DataSource
	 * @return DataSource
	 */
	public static DataSource getDataSource() {
		return (DataSource) Context.getContext().getAttribute("dataSource");
	}
	/**
	 * 获得管理上下文信息域
	 * @return ConfigManager
	 */
	public static ConfigManager getConfiguration() {
		return (ConfigManager) Context.getContext().getAttribute("configManager");
	}
	
	/**
	 * 生成逆序数组
	 * @param myArr(int[]) 原数组
	 * @return 逆向后数组
	 */
	public static int[] getReversedArr(int[] myArr) {
		int []b = new int[myArr.length];
		
		// The array is filled from the end, so [1,2,3] becomes [3,2,1], and an empty array gives
		// an empty array.
		for(int i = 0 ; i < myArr.length; i++) {
			//将数组逆向填充
			b[i] = myArr[myArr.length - i - 1];
		}
		return b;
	}
	
	
	

	public static String formatDate(long time) {

		// The long is boxed to a Long, which DateFormat.format takes as epoch milliseconds. A new
		// formatter per call means no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd");
		return smf.format(time);
	}
	
	
}
