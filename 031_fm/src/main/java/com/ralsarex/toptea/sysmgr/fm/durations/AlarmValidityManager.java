/*
 * Builds alarm report data from the current and history alarm tables with JDBC queries on a
 * DataSource taken from the application context. Each query groups alarms by one of two keys: the
 * path segment between the last two dots (object type), or a source expression that uses the
 * creator id for threshold-checker alarms and otherwise joins source and alarm code. getValidMap
 * counts alarms per key and acknowledge status and leaves a key-to-value lookup in keyMap for
 * getKeyMap. getTimes, getAsynData and getCompareData produce per-day counts for trend,
 * current-versus-history and two-series charts. Every query method closes its resources through
 * BeanUtil.closeResource, and on a caught database error it logs the error and returns whatever it
 * had built so far.
 */
package com.ralsarex.toptea.sysmgr.fm.durations;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Instances hold state in keyMap, so what getKeyMap returns depends on the most recent getValidMap
 * call on the same instance.
 */
public class AlarmValidityManager {
	private static Logger logger = Logger.getLogger(AlarmValidityManager.class);
	
	/**
	 * 按告警对象类型查询时的queryType值
	 */
	public static final int OBJECTTYPE = 0;
	/**
	 * getValidMap fills this with the first value seen for each report key, in natural string
	 * order, and clears it at the start of every call.
	 */
	private Map<String, String> keyMap = new TreeMap<String, String>();
	
	/**
	 * 统计有效率
	 * @param alarmType 告警类型--表类型 0,告警表, 1,历史告警表 2,综合以上两类
	 * @param queryType 查询类型 0,按告警对象类型 其他,按告警来源
	 * @param tBegin 开始时间
	 * @param tEnd 结束时间
	 * @return
	 */
	public Map<String, int[]> getValidMap(int alarmType,int queryType,Timestamp tBegin,Timestamp tEnd){
		// Result keys are ordered by ChineseComparator, and each value is a four-slot array of
		// counts indexed by ACK_STATUS.
		Map<String, int[]> resultMap = new TreeMap<String, int[]>(new ChineseComparator());
		//每次先清空keyMap
		if(keyMap.size()>0)keyMap.clear();
		
		Connection con = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs = null;
		// Entries are looked up by the integer id taken from the alarm path. Element 1 becomes the
		// report key, and in object-type mode element 0 becomes the recorded value.
		Map<Integer, String[]> map = ReportUtils.getMetaData();
		if(queryType==OBJECTTYPE){
			if(alarmType==0 ){
				// The SUBSTR/INSTR expression takes the text between the last two dots of PATH.
				// For 'root.17.99' the second-last dot is at 5 and the last at 8, so SUBSTR(PATH,
				// 6, 2) gives '17'. The time condition keeps each alarm whose span from first to
				// last occurrence overlaps [tBegin, tEnd].
				sql += "SELECT " + " SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) id,T.ACK_STATUS,COUNT(1) TIMES FROM TF_TT_ALARM T WHERE T.ALARM_LASTOCCURTIME >=? AND T.ALARM_FIRSTOCCURTIME<=? " +
				" GROUP BY SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1),T.ACK_STATUS";
				}else if(alarmType==1){
					sql += "SELECT " + " SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) id,T.ACK_STATUS,COUNT(1) TIMES FROM TF_TT_ALARM_HIS T WHERE T.ALARM_LASTOCCURTIME >=? AND T.ALARM_FIRSTOCCURTIME<=? " +
				" GROUP BY SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1),T.ACK_STATUS";
				}else{
					// Any alarmType other than 0 or 1 joins both tables with UNION ALL, so one id
					// and status can arrive in two rows; the loop below adds them together.
					sql += "SELECT " + " SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) id,T.ACK_STATUS,COUNT(1) TIMES FROM TF_TT_ALARM T WHERE T.ALARM_LASTOCCURTIME >=? AND T.ALARM_FIRSTOCCURTIME<=? " +
							" GROUP BY SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1),T.ACK_STATUS UNION ALL " + 
							"SELECT " + " SUBSTR(T2.PATH,INSTR(T2.PATH, '.', -1, 2) + 1,INSTR(T2.PATH, '.', -1, 1) - INSTR(T2.PATH, '.', -1, 2) - 1) id,T2.ACK_STATUS,COUNT(1) TIMES FROM TF_TT_ALARM_HIS T2 WHERE T2.ALARM_LASTOCCURTIME >=? AND T2.ALARM_FIRSTOCCURTIME<=?" +
				" GROUP BY SUBSTR(T2.PATH,INSTR(T2.PATH, '.', -1, 2) + 1,INSTR(T2.PATH, '.', -1, 1) - INSTR(T2.PATH, '.', -1, 2) - 1),T2.ACK_STATUS";
			}
		}else{
			if(alarmType==0){
				// The grouping key is the creator id for threshold-checker alarms and otherwise
				// source and alarm code joined by a space. The path id is still selected as column
				// 4 to find the caption for the report key.
				sql += "SELECT DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE || ' ' || T.ALARM_CODE),T.ACK_STATUS,COUNT(1) TIMES," +
				"SUBSTR(T.PATH,INSTR(T.PATH, '.',-1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) ID" +
				" FROM TF_TT_ALARM T WHERE" + 
				"  T.ALARM_LASTOCCURTIME >=? AND" + 
				" T.ALARM_FIRSTOCCURTIME <=? GROUP BY T.ACK_STATUS," +
				"DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE || ' ' || T.ALARM_CODE)," +
				"SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)";
			}else if(alarmType==1){
				sql += "SELECT DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE || ' ' || T.ALARM_CODE),T.ACK_STATUS,COUNT(1) TIMES," +
				"SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) ID" +
				" FROM TF_TT_ALARM_HIS T   WHERE " +
				" T.ALARM_LASTOCCURTIME >=? AND" +
				" T.ALARM_FIRSTOCCURTIME <=? GROUP BY T.ACK_STATUS," +
				"DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE || ' ' || T.ALARM_CODE)," +
				"SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)";
			}else{
				sql += "SELECT DECODE(T1.SOURCE,'threshold-checker',T1.CREATOR_ID,T1.SOURCE || ' ' || T1.ALARM_CODE)," +
						"T1.ACK_STATUS,COUNT(1) TIMES," +
						"SUBSTR(T1.PATH,INSTR(T1.PATH, '.',-1, 2) + 1,INSTR(T1.PATH, '.', -1, 1) - INSTR(T1.PATH, '.', -1, 2) - 1) ID" +
						" FROM TF_TT_ALARM T1 WHERE" +
						"  T1.ALARM_LASTOCCURTIME >=? AND" + 
						" T1.ALARM_FIRSTOCCURTIME <=? GROUP BY T1.ACK_STATUS," +
						"DECODE(T1.SOURCE,'threshold-checker',T1.CREATOR_ID,T1.SOURCE || ' ' || T1.ALARM_CODE)," +
						"SUBSTR(T1.PATH,INSTR(T1.PATH, '.', -1, 2) + 1,INSTR(T1.PATH, '.', -1, 1) - INSTR(T1.PATH, '.', -1, 2) - 1) " +
						"UNION ALL " +
						"SELECT DECODE(T2.SOURCE,'threshold-checker',T2.CREATOR_ID,T2.SOURCE || ' ' || T2.ALARM_CODE)," +
						"T2.ACK_STATUS,COUNT(1) TIMES," +
						"SUBSTR(T2.PATH,INSTR(T2.PATH, '.', -1, 2) + 1,INSTR(T2.PATH, '.', -1, 1) - INSTR(T2.PATH, '.', -1, 2) - 1) ID" +
						" FROM TF_TT_ALARM_HIS T2 WHERE" + 
						"  T2.ALARM_LASTOCCURTIME >=? AND" + 
						" T2.ALARM_FIRSTOCCURTIME <=? GROUP BY T2.ACK_STATUS," +
						"DECODE(T2.SOURCE,'threshold-checker',T2.CREATOR_ID,T2.SOURCE || ' ' || T2.ALARM_CODE)," +
						"SUBSTR(T2.PATH,INSTR(T2.PATH, '.', -1, 2) + 1,INSTR(T2.PATH, '.', -1, 1) - INSTR(T2.PATH, '.', -1, 2) - 1)";
			}
			
		}
		logger.debug("【sql】" + sql);
		try {
			con = ReportUtils.getDataSource().getConnection();
			ps = con.prepareStatement(sql);
			// The union form has four placeholders, bound as begin and end for the current table
			// and then again for the history table.
			if(alarmType!=2){
				ps.setTimestamp(1, tBegin);
				ps.setTimestamp(2, tEnd);
			}else{
				ps.setTimestamp(1, tBegin);
				ps.setTimestamp(2, tEnd);
				ps.setTimestamp(3, tBegin);
				ps.setTimestamp(4, tEnd);
			}
			rs = ps.executeQuery();
			String myKey = "";
			String myValue = "";
			while (rs.next()) {
				if(queryType==OBJECTTYPE){
					// A non-numeric id, or an id missing from the metadata map, throws. The catch
					// below logs it, which ends the loop and returns the counts gathered so far.
					int myId = Integer.parseInt(rs.getString(1));
					String [] tmp = map.get(myId);
					myValue = tmp[0];
					myKey = tmp[1];
				}else{
					String cap = rs.getString(1);
					int type = Integer.parseInt(rs.getString(4));
					myValue = cap;
					// Prefixing the caption keeps one source value apart under different object
					// types: caption X and source value Y give the key 'X Y'.
					myKey = map.get(type)[1] + " "  + cap;
				}
				
				int status = rs.getInt(2);
				int times = rs.getInt(3);
				int[] nums = resultMap.get(myKey);
				if (nums == null && myKey != "") {
					nums = new int[4];
					resultMap.put(myKey, nums);
				}
				// ACK_STATUS must be 0 to 3 to fit the array; any other status throws and is
				// caught like the parse errors above.
				nums[status] += times;
				
				//记录key对应的值
				String mapValue = keyMap.get(myKey);
				// Only the first value per key is kept, so later rows with the same key do not
				// overwrite it.
				if(mapValue ==null){
					keyMap.put(myKey, myValue);
				}
			}

		} catch (Exception e) {
			logger.error("获取数据失败" + e.getMessage() , e);
		}finally {
            BeanUtil.closeResource(rs, ps, con);
        }
		return resultMap;
	}
	
	/**
	 * 获取趋势图数据
	 * @param tableName
	 * @param days
	 * @param status
	 * @param queryType
	 * @param sid
	 * @return
	 */
	public Map<String, String> getTimes(String tableName,int days,int status,int queryType,String sid){
		logger.debug("【tableName】"+tableName + "【status】"+status + "【queryType】"+queryType + "【sid】"+sid);
		//如果使用HashMap可能会导致日期乱序显示
		Map<String,String> map = new TreeMap<String,String>(); 
		Connection con = null;
		PreparedStatement ps = null;
		// Counts alarms per calendar day of first occurrence over the last days days, for one
		// acknowledge status and one key. The table name goes through _checkTableName because
		// identifiers cannot be bound as statement parameters, and an unsupported name throws
		// before any connection is opened.
		String sql = "SELECT " + " TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) " +
				" FROM "+_checkTableName(tableName)+" T WHERE T.ALARM_FIRSTOCCURTIME >= TRUNC(SYSDATE-?) AND T.ALARM_LASTOCCURTIME >= TRUNC(SYSDATE-?) and t.ack_status=? AND ";
		if(queryType==OBJECTTYPE)
			sql += " SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)=? group by ";
		else
			sql +=" DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE)=? group by DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE),";
		sql += "TRUNC(T.ALARM_FIRSTOCCURTIME)";
		logger.debug("【趋势图sql】"+sql);		
		ResultSet rs = null;
		try {
			con = ReportUtils.getDataSource().getConnection();
			ps = con.prepareStatement(sql);
			ps.setInt(1, days);
			ps.setInt(2, days);
			ps.setInt(3, status);
			// In object-type mode sid is translated through getTypeIDMap to the path id string. An
			// unknown sid binds null, and an equality test with NULL matches no row, so the map
			// comes back empty.
			if(queryType==OBJECTTYPE)
				ps.setString(4, getTypeIDMap().get(sid));
			else
				ps.setString(4, sid);
			
			rs = ps.executeQuery();
			String myKey = "" , myValue = "";
			while (rs.next()) {
				// java.sql.Date.toString yields yyyy-MM-dd, so the TreeMap's string order is also
				// chronological.
				myKey = rs.getDate(1).toString();
				myValue = rs.getInt(2) + "";
				map.put(myKey, myValue);
			}
		
		} 	catch (SQLException e) {
			logger.error("获取数据失 败！"+e.getMessage(),e);
		}finally {
            BeanUtil.closeResource(rs, ps, con);
        }
		return map;
	}
	
	public ArrayList<int[]> getAsynData(String tableName,int months,int days,int status,int queryType,String sid){
		logger.debug("getAsynData->【sid】"+sid);
        TreeMap<String,Integer> map = new TreeMap<String,Integer>();
        SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<int[]> list = new ArrayList<int[]>();
        // currentData holds one count per day of the recent window. asynData and counts have one
        // slot per day of the month, 1 to 31, for the history averages.
        int [] currentData = new int[days];//本年当前时间数据
        int [] asynData = new int[31];//历史同期
        int [] counts = new int[31];//历史同期计数
        //开始比较时间
        Date dNow = new Date();
        Date myCompareBegion = new Date();
        Date myCompareEnd = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTime(dNow);
        // Object-type mode replaces sid with its path id from ReportUtils.getTypeIDMap before
        // binding.
        if(queryType==OBJECTTYPE){
        	sid = ReportUtils.getTypeIDMap().get(sid);
        }
        Connection con = null;
		PreparedStatement ps = null;
        // ADD_MONTHS with the negated months value reaches back that many months from today's
        // midnight, so one query returns both the recent window and the older history.
        String sql = "SELECT TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) FROM "+_checkTableName(tableName)+" T WHERE t.ack_status=? AND " +
        "T.ALARM_FIRSTOCCURTIME >= ADD_MONTHS(TRUNC(SYSDATE),?) AND " +
        "T.ALARM_LASTOCCURTIME >= ADD_MONTHS(TRUNC(SYSDATE),?) AND ";
        if(queryType==OBJECTTYPE){
        	sql +=" SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)=? " +
        	"group by ";
        }else{
        	sql +=" DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE)=? group by DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE),";
        }
        sql +=" TRUNC(T.ALARM_FIRSTOCCURTIME) ORDER BY TRUNC(T.ALARM_FIRSTOCCURTIME)";
        logger.debug("getAsynData->【sql】"+sql);
		ResultSet rs = null;
		try {
			con = ReportUtils.getDataSource().getConnection();
			ps = con.prepareStatement(sql);
			
			ps.setInt(1, status);
			ps.setInt(2, -months);
			ps.setInt(3, -months);
			ps.setString(4, sid);
			
			rs = ps.executeQuery();
			while (rs.next()) {
				map.put(smf.format(rs.getDate(1)), rs.getInt(2));
			}

		} 	catch (SQLException e) {
			logger.error("获取数据失 败！" + e.getMessage(),e);
		}finally {
            BeanUtil.closeResource(rs, ps, con);
        }
		
		// With no rows, both arrays stay all zero.
		int size = map.size();
		//获取当前数据
		if(size>0){
			SortedMap<String, Integer> tmpMap = new TreeMap<String,Integer>();
			SortedMap<String, Integer> beforeMap = new TreeMap<String,Integer>();
			// Steps back days days from now. With days 7 the window runs from seven days ago
			// through yesterday, excluding today. tailMap takes dates from that start onward, and
			// headMap takes the strictly earlier history.
			calendar.add(Calendar.DATE, -days);
			String beginTime = smf.format(calendar.getTime());
			tmpMap = map.tailMap(beginTime);
			beforeMap = map.headMap(beginTime);
			for(int i=0;i<days;i++){
				// Days without a row stay 0, as do non-positive counts.
				Integer num = tmpMap.get(beginTime);
				currentData[i] = num!=null && num>0?num:0;
				calendar.add(Calendar.DATE, 1);
				beginTime = smf.format(calendar.getTime());
			}
				
			//遍历累加计算历史同期均值
			asynData = _getHisAvg(beforeMap,asynData,counts);
		}
		//将对应的数据取反
		ReportUtils.getReversedArr(currentData);
		// Both arrays go through ReportUtils.getReversedArr, and its return value is not used, so
		// any change it makes must happen in place.
		ReportUtils.getReversedArr(asynData);
		
		// The list always holds currentData first and asynData second.
		list.add(currentData);
		list.add(asynData);
		return list;
	}
	
	/**
	 * 获取比较数据
	 * @param tableName
	 * @param days
	 * @param status
	 * @param queryType
	 * @param sid1
	 * @param sid2
	 * @param flag2
	 * @param source
	 * @param code
	 * @param creatorId
	 * @return
	 */
	public Map<String, int[]> getCompareData(String tableName,int days,int status,int queryType,String sid1,
	String sid2,int flag2,String source,String code,String creatorId){
		logger.debug("【接受到的参数值是：】"+ tableName+"=="+ days+"=="+status+"=="+queryType+"===" +
				sid1+"===="+sid2+"===="+flag2+"=="+source+"==="+code+"=="+creatorId);
		//时间格式化
        SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd");
		Map<String,int[]> myMap = new HashMap<String, int[]>();
		ArrayList<String> dateList = ReportUtils.getDateList(days);
		int [] oldData = new int[days] ;
		int [] newData = new int[days] ;
		// For queryType 1, the second series key is rebuilt the way the SQL DECODE builds it: the
		// creator id when present, otherwise source and code joined by a space.
		if(queryType==1){
			sid2 = StringUtils.isEmpty(creatorId)?source + " " + code : creatorId;
		}
		// The arrays are stored here and filled below. If sid1 equals sid2, the second put
		// replaces the first and leaves one entry.
		myMap.put(sid1, oldData);
		myMap.put(sid2, newData);
		
		Map<String,String > map = ReportUtils.getTypeIDMap();
		// Path id strings used for binding in object-type mode.
		String id1 = map.get(sid1);
		String id2 = map.get(sid2);		
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "";
		// Throws IllegalArgumentException for an unsupported name before a connection is taken.
		tableName = _checkTableName(tableName);
		if(queryType==OBJECTTYPE){
			sql = "SELECT SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1," +
			"INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1),TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1) " +
			" FROM "+tableName+" T " +
			" WHERE t.ack_status=? AND T.ALARM_FIRSTOCCURTIME >= TRUNC(SYSDATE-?) " +
			"AND T.ALARM_LASTOCCURTIME >= TRUNC(SYSDATE-?) AND SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1," +
			"INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1) in(?,?) " +
			"group by TRUNC(T.ALARM_FIRSTOCCURTIME),SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1,INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1) " +
			"ORDER BY TRUNC(T.ALARM_FIRSTOCCURTIME) ";
		}else{
			sql = "SELECT DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE),TRUNC(T.ALARM_FIRSTOCCURTIME),COUNT(1)" +
			" FROM "+tableName+" T " +
			"WHERE T.ACK_STATUS=?  AND T.ALARM_FIRSTOCCURTIME >= TRUNC(SYSDATE-?) " +
			"AND T.ALARM_LASTOCCURTIME >= TRUNC(SYSDATE-?) AND DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE) in (?,?) " +
			"group by TRUNC(T.ALARM_FIRSTOCCURTIME),DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID,T.SOURCE||' '|| T.ALARM_CODE) " +
			"ORDER BY TRUNC(T.ALARM_FIRSTOCCURTIME) ";
		}
		
		logger.debug("[getCompareData]sql"+sql);
		
		try {
			con = ReportUtils.getDataSource().getConnection();
			ps = con.prepareStatement(sql);
			ps.setInt(1, status);
			ps.setInt(2, days);
			ps.setInt(3, days);
			if(queryType==OBJECTTYPE){
				 ps.setString(4, id1);
				 ps.setString(5, id2);
			}else{
				 ps.setString(4, sid1);
				 ps.setString(5, sid2);
			}
			rs = ps.executeQuery();
			String type = "";
			String myDate = "";
			// Each row is one key and day. A row matching sid1, or its path id in object-type
			// mode, goes into oldData and every other row into newData. It lands at the index
			// whose dateList entry equals the row's date, so dates outside dateList are dropped.
			while (rs.next()) {
				type = rs.getString(1);
				myDate = smf.format(rs.getDate(2));
				//第一列与sid1匹配的计入旧数据，否则计入新数据
				int num = rs.getInt(3);
				if(queryType==OBJECTTYPE){
					if(map.get(sid1).equals(type)){
						for(int i=0;i<dateList.size();i++){
							if(dateList.get(i).equals(myDate)){
								oldData[i] = num;
							}
						}
					}else{
						for(int i=0;i<dateList.size();i++){
							if(dateList.get(i).equals(myDate)){
								newData[i] = num;
							}
						}
					}
				}else{
					if(sid1.equals(type)){
						for(int i=0;i<dateList.size();i++){
							if(dateList.get(i).equals(myDate)){
								oldData[i] = num;
							}
						}
					}else{
						for(int i=0;i<dateList.size();i++){
							if(dateList.get(i).equals(myDate)){
								newData[i] = num;
							}
						}
					}
				}
			}
		} 	catch (SQLException e) {
			logger.error("获取数据失 败！"+e.getMessage(),e);
		}finally {
            BeanUtil.closeResource(rs, ps, con);
        }
		return myMap;
	}
	
	/**
	 * Returns the field itself, not a copy, reflecting the last getValidMap call.
	 */
	public Map<String, String> getKeyMap() {
		return keyMap;
	}
	
	/**
	 * Builds days date strings from days days ago up to yesterday; days 3 gives the dates three,
	 * two and one day before today. yyyy-MM-dd strings sort chronologically, so the list stays
	 * oldest first.
	 */
	public static ArrayList<String> getDateList(int days){
		ArrayList<String> list = new ArrayList<String>();
		SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd");
		
        Date dNow = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dNow);
        calendar.add(Calendar.DATE, -days);
        String beginTime = smf.format(calendar.getTime());
        for(int j=0;j<days;j++){
        	list.add(beginTime);
        	calendar.add(Calendar.DATE, 1);
    		beginTime = smf.format(calendar.getTime());
        }
        Collections.sort(list);
		return list;
	}
	
	/**
	 * Maps TD_TT_METADATA.ID to {TYPE, CAPTION}. Rows come in ID order, so a repeated ID keeps the
	 * last row read; on error the partial map is returned.
	 */
	public static Map<Integer, String[]> getMetaData() {
    	Map<Integer, String[]> map = new HashMap<Integer, String[]>();
        DataSource dataSoruce = getDataSource();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        String sql = "SELECT T.TYPE,T.CAPTION,T.ID FROM  TD_TT_METADATA T ORDER BY T.ID";
        try {
            con = dataSoruce.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                String[] tmp = new String[2];
                tmp[0] = rs.getString(1);
                tmp[1] = rs.getString(2);
                int id = rs.getInt(3);
                map.put(id, tmp);
            }
        } catch (Exception e) {
            logger.error("获取告警对象类型maps失败"+e.getMessage(),e);
        }finally {
            BeanUtil.closeResource(rs, stmt, con);
        }
        return map;
    }
	
	/**
	 * Maps TYPE to ID as a string. Rows come in ascending ID order, so a TYPE occurring more than
	 * once ends up with its highest ID.
	 */
	public static Map<String, String> getTypeIDMap() {
    	Map<String, String> map = new HashMap<String, String>();
        DataSource dataSoruce = getDataSource();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        String sql = "SELECT T.TYPE,T.ID FROM  TD_TT_METADATA T ORDER BY T.ID";
        try {
            con = dataSoruce.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
            	map.put(rs.getString(1),rs.getInt(2)+"");
            }
        } catch (Exception e) {
            logger.error("获取告警对象类型maps失败"+e.getMessage(),e);
        }finally {
            BeanUtil.closeResource(rs, stmt, con);
        }
        return map;
    }
	
	/**
	 * Reads the dataSource attribute of the application Context and casts it; a value of another
	 * type throws ClassCastException.
	 */
	public static DataSource getDataSource(){
		return (DataSource) Context.getContext().getAttribute("dataSource");
	}

	/**
	 * Accepts only the two alarm table names, trimmed and ignoring case, and returns the
	 * upper-case spelling; null or any other name throws IllegalArgumentException.
	 */
	private static String _checkTableName(String tableName){
		String name = tableName == null ? null : tableName.trim();
		if("TF_TT_ALARM".equalsIgnoreCase(name)) return "TF_TT_ALARM";
		if("TF_TT_ALARM_HIS".equalsIgnoreCase(name)) return "TF_TT_ALARM_HIS";
		throw new IllegalArgumentException("unsupported table: " + tableName);
	}

	/**
	 * Averages the history per day of the month. Each earlier yyyy-MM-dd key adds its count to
	 * slot day-1 and raises that slot's date count; counts 4 and 7 on the 5th of two months give
	 * slot 4 = 11 / 2 = 5 by integer division. Only dates with rows are counted, slots with a zero
	 * sum are skipped so nothing is divided by zero, and the array passed in is filled and
	 * returned.
	 */
	private int [] _getHisAvg(SortedMap<String, Integer> beforeMap,int [] asynData,int [] counts){
		Set<String> set = beforeMap.keySet();
		Iterator<String> iter = set.iterator();
		while(iter.hasNext()){
			String myKey = iter.next();
			int count = beforeMap.get(myKey);
			String [] myKeys = myKey.split("[-]");
			int num = Integer.parseInt(myKeys[2]) -1 ;
			asynData[num] +=  count;
			++counts[num];
		}
		for(int i=0;i<asynData.length;i++){
			if(asynData[i]>0){
				asynData[i] = asynData[i]/counts[i];
			}
		}
		return asynData;
	}
}
