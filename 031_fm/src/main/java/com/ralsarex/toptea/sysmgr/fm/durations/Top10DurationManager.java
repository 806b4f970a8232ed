/*
 * Finds the alarms with the longest processing durations whose lifetime overlaps a time window.
 * getTop10AI asks getSqls for a statement chosen by state and showType, binds the window
 * timestamps, and turns up to topN rows into AlarmInfo objects. Each AlarmInfo carries a
 * ProcessDuration holding the four duration columns. The number of bound parameters must match the
 * statement: four when state is ALLTABLE, because the SQL has two UNION branches, and two
 * otherwise. Display names come from the ConfigManager naming path, falling back to the MO table
 * caption.
 */
package com.ralsarex.toptea.sysmgr.fm.durations;

import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * top10告警
 */
public class Top10DurationManager {
	
	private static Logger logger = Logger.getLogger(Top10DurationManager.class);
	/** 全部表 */
	public static final int ALLTABLE=-1;
	/** 活动表 */
	public static final int ActiveTABLE=0;
	
	
	/**
	 * Returns at most topN alarms, in the order the SQL sorts them. On any exception the stack
	 * trace is printed and the alarms built so far are returned. A topN of zero or less yields an
	 * empty list.
	 */
	public ArrayList<AlarmInfo> getTop10AI(String moPath,String source,String code,int showType,int state,Timestamp tBegin,Timestamp tEnd,int topN){
		
		ArrayList<AlarmInfo> al=new ArrayList<AlarmInfo>();
	    Connection con = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
		
		// The placeholder count in this statement depends on state, so the bindings below must
		// repeat the same state test.
		String sql =getSqls(moPath,source,code,showType,state);
		logger.debug("top"+topN+"【sql】"+sql);
		try {
			
			int rowCount=0;
		     con = ReportUtils.getDataSource().getConnection();
		     ps = con.prepareStatement(sql);
	     //如果是-1则全表查询
		     if(state==ALLTABLE){
		    	//在表时间情况下
			       ps.setTimestamp(1, tBegin);
			       // In each branch, tBegin is compared with ALARM_LASTOCCURTIME >= ? and tEnd
			       // with ALARM_FIRSTOCCURTIME < ?, which keeps alarms whose span overlaps the
			       // window. Parameters 3 and 4 repeat this pair for the history-table branch.
			       ps.setTimestamp(2, tEnd);
			       //在历史时间情况下
			       ps.setTimestamp(3, tBegin);
			       ps.setTimestamp(4, tEnd);
		     }else{
			    //在表时间情况下
			       ps.setTimestamp(1, tBegin);
			       ps.setTimestamp(2, tEnd);
		     }
		       rs = ps.executeQuery();
			/*
			 * 列顺序：ALARM_ID,MO_ID,ALARM_CURRENTGRADE,ALARM_STATE,PATH,
			 * ALARM_LASTOCCURTIME,ALARM_COUNT,ALARM_CONTENT,
			 * DURATION_COLLECT,DURATION_TRANSMIT,DURATION_DATA_PROCESS,
			 * DURATION_TOTAL,CAPTION
			 */
			String alarmId=null;
		     // The topN cap is applied here, not in SQL, so the sorted result is read only until
		     // topN rows have been kept.
		     while (rs.next() && rowCount<topN) {
		         	alarmId=rs.getString(1);
		     		String moId=rs.getString(2);
		     		String caption=ReportUtils.getConfiguration().getNamingPath(moId);
		     		/*当caption不为空时，用caption,否则用MO表中的CAPTION */
		     		
		     		int grade=rs.getInt(3);
		     		
		     		int alarmState=rs.getInt(4);
		     		String alarmPath=rs.getString(5);
		     		Timestamp alarmLastOccurTime=rs.getTimestamp(6);		     		
		     		int alarmCount=rs.getInt(7);		     		
		     		String alarmContent=rs.getString(8);		     		
		     		long colleTime=rs.getLong(9);		     		
		     	    long transmit=rs.getLong(10);		     		
		     		long dataProcess=rs.getLong(11);		     		
		     		long totalTime=rs.getLong(12);	 
		     		
		     	String viewName=rs.getString(13);
		     	// A naming path from ConfigManager takes priority, with the MO table CAPTION from
		     	// column 13 as the fallback. The chosen name is stored as the alarm's path.
		     	caption=caption!=null?caption:viewName;
		     	  AlarmInfo alarmInfo=new AlarmInfo();
		     	alarmInfo.setId(alarmId);
		     	alarmInfo.setMoId(moId);
		     	alarmInfo.setCurrentGrade(grade);
		     	alarmInfo.setState(alarmState);
		     	alarmInfo.setPath(caption);
		     	// A null ALARM_LASTOCCURTIME would throw here and end the loop through the catch
		     	// block.
		     	alarmInfo.setLastOccurTime(alarmLastOccurTime.getTime());
		     	alarmInfo.setCount(alarmCount);
		     	alarmInfo.setContent(alarmContent);
		     	alarmInfo.setType(ActiveTABLE);
		     	ProcessDuration proDu=new ProcessDuration();
		     	
		     	// 0:采集 1:传输 2:数据处理 3:总时间
		     	Map<Integer, Long> timeMap=new TreeMap<Integer, Long>();
		     	// The TreeMap iterates in ascending key order, so readers see collect, transmit,
		     	// processing and total in that order.
		     	timeMap.put(0, colleTime);
		     	timeMap.put(1, transmit);
		     	timeMap.put(2, dataProcess);
		     	timeMap.put(3, totalTime);
		     	proDu.setTimeMap(timeMap);
		     	alarmInfo.setProcessDuration(proDu);
		     	
		     //	只取前topN条
		     	al.add(alarmInfo);
		     	rowCount++;
		     }		    
		} 
		catch(Exception e)
		{
		   e.printStackTrace();	
		}
		finally
		{
		    BeanUtil.closeResource(rs, ps, con);
		}
		
		return al;
	}
	
	/**
	 * 生成Top10的sql语句
	 * 
	 * @param moPath
	 *            路径
	 * @param source
	 *            告警代码所属设备
	 * @param code
	 *            告警码
	 * @param showType
	 *            显示参数类型
	 * @param state
	 *            告警状态
	 * @return 解析后的top10语句
	 */
    public  String getSqls(String moPath,String source,String code,int showType,int state){
    
		String sql = "";

		/**
		 * 活动表中sql语句(参数1) TF_TT_ALARM_HIS中sql语句(参数2)
		 * */
		if (state == ALLTABLE) {
			String sql1 = "SELECT T.ALARM_ID,T.MO_ID,T.ALARM_CURRENTGRADE,T.ALARM_STATE,T.PATH,T.ALARM_LASTOCCURTIME,"
				     	+ "T.ALARM_COUNT,T.ALARM_CONTENT,T.DURATION_COLLECT,T.DURATION_TRANSMIT,T.DURATION_DATA_PROCESS,T.DURATION_TOTAL,"
				+ "T2.CAPTION FROM TF_TT_ALARM T,TF_TT_MO T2 WHERE T.MO_ID=T2.ID AND T.ALARM_LASTOCCURTIME >= ? " +
					"AND T.ALARM_FIRSTOCCURTIME < ? AND t.duration_total is not null ";

			// An empty moPath or the value -1 means no path filter. Otherwise the path and its
			// descendants match, so a.b matches a.b and a.b.c but not a.bc.
			if (!StringUtils.isEmpty(moPath) && !moPath.equals("-1")) {
				sql1 += "AND (T.PATH='" + escapeSql(moPath) + "' OR T.PATH LIKE '" + escapeSql(moPath) + ".%')";
			}
			if (!StringUtils.isEmpty(source))
				sql1 += "AND T.SOURCE='" + escapeSql(source) + "'";
			if (!StringUtils.isEmpty(code))
				sql1 += "AND T.ALARM_CODE='" + escapeSql(code) + "'";

			String durSelected = "";
			// showType picks the duration column: 0 total, 1 collect, 2 transmit, 3 data
			// processing. Any other value adds no condition here and no ORDER BY below, leaving
			// rows in database order.
			if (showType == 0) {
				durSelected = "AND DURATION_TOTAL IS NOT NULL ";
			}
			if (showType == 1) {
				durSelected = "AND DURATION_COLLECT IS NOT NULL ";
			}
			if (showType == 2) {
				durSelected = "AND DURATION_TRANSMIT IS NOT NULL ";
			}
			if (showType == 3) {
				durSelected = "AND DURATION_DATA_PROCESS IS NOT NULL";
			}
			sql1 += " " + durSelected + " ";
			
			String sql2 = "SELECT T3.ALARM_ID,T3.MO_ID,T3.ALARM_CURRENTGRADE,T3.ALARM_STATE,T3.PATH,T3.ALARM_LASTOCCURTIME,"
				+ "T3.ALARM_COUNT,T3.ALARM_CONTENT,T3.DURATION_COLLECT,T3.DURATION_TRANSMIT,T3.DURATION_DATA_PROCESS,T3.DURATION_TOTAL,"
				+ "T4.CAPTION " 
				+ "FROM TF_TT_ALARM_HIS T3,TF_TT_MO T4 WHERE T3.MO_ID=T4.ID AND T3.ALARM_LASTOCCURTIME >= ? AND T3.ALARM_FIRSTOCCURTIME < ? AND T3.duration_total is not null ";
			
			if (!StringUtils.isEmpty(moPath) && !moPath.equals("-1")) {
				sql2 += "AND (T3.PATH='" + escapeSql(moPath) + "' OR T3.PATH LIKE '" + escapeSql(moPath) + ".%')";
			}
			if (!StringUtils.isEmpty(source))
				sql2 += "AND T3.SOURCE='" + escapeSql(source) + "'";
			if (!StringUtils.isEmpty(code))
				sql2 += "AND T3.ALARM_CODE='" + escapeSql(code) + "'";
			// sql2 must take durSelected here, before durSelected is reassigned to the ORDER BY
			// clause below.
			sql2 += " " + durSelected;

			
			if (showType == 0) {
				durSelected =" ORDER BY DURATION_TOTAL DESC";
			}
			if (showType == 1) {
				durSelected = " ORDER BY DURATION_COLLECT DESC";
			}
			if (showType == 2) {
				durSelected = " ORDER BY DURATION_TRANSMIT DESC";
			}
			if (showType == 3) {
				durSelected = " ORDER BY DURATION_DATA_PROCESS DESC";
			}

			// One ORDER BY after the second branch sorts the whole union, which is why the column
			// name is unqualified.
			sql = sql1 + "UNION ALL " + sql2 + durSelected;

		} else {
			// Any state other than ALLTABLE and ActiveTABLE reads history; for example, state 1
			// selects TF_TT_ALARM_HIS.
			String tableName = state == ActiveTABLE ? "TF_TT_ALARM" : "TF_TT_ALARM_HIS";
			String sql1 = "SELECT T.ALARM_ID,T.MO_ID,T.ALARM_CURRENTGRADE,T.ALARM_STATE,T.PATH,T.ALARM_LASTOCCURTIME,T.ALARM_COUNT,"
					    + "T.ALARM_CONTENT,T.DURATION_COLLECT,T.DURATION_TRANSMIT,T.DURATION_DATA_PROCESS,T.DURATION_TOTAL,"
				+ "T2.CAPTION FROM " + tableName + " T,TF_TT_MO T2 WHERE T.MO_ID=T2.ID AND T.ALARM_LASTOCCURTIME >= ? AND T.ALARM_FIRSTOCCURTIME < ?"
						+ " AND t.duration_total is not null ";

			if (!StringUtils.isEmpty(moPath) && !moPath.equals("-1")) {
				sql1 += "AND (T.PATH='" + escapeSql(moPath) + "' OR T.PATH LIKE '" + escapeSql(moPath) + ".%')";
			}
			if (!StringUtils.isEmpty(source))
				sql1 += "AND T.SOURCE='" + escapeSql(source) + "'";
			if (!StringUtils.isEmpty(code))
				sql1 += "AND T.ALARM_CODE='" + escapeSql(code) + "'";

			// 采集 传输 数据处理 总时间 对应的4个字段
			String groudByTerm = "";
			
			if (showType == 0) {
				// The NOT NULL condition and the ORDER BY are appended together here, since a
				// single table needs no union-wide sort.
				groudByTerm = "AND T.DURATION_TOTAL IS NOT NULL ORDER BY T.DURATION_TOTAL DESC";
			}
			if (showType == 1) {
				groudByTerm = "AND T.DURATION_COLLECT IS NOT NULL ORDER BY T.DURATION_COLLECT DESC";
			}
			if (showType == 2) {
				groudByTerm = "AND T.DURATION_TRANSMIT IS NOT NULL ORDER BY T.DURATION_TRANSMIT DESC";
			}
			if (showType == 3) {
				groudByTerm = "AND T.DURATION_DATA_PROCESS IS NOT NULL ORDER BY T.DURATION_DATA_PROCESS DESC";
			}
			sql1+=groudByTerm;
			sql = sql1;
		}

		return sql;
	}

	// 转义单引号，防止拼接到sql字符串字面量中的值破坏语句
	private static String escapeSql(String value) {
		// Doubling each quote turns it's into it''s inside the literal. Callers pass only values
		// already checked as non-empty, so value is never null here.
		return value.replace("'", "''");
	}
	
}
