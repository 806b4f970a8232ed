/*
 * Computes average alarm-handling durations from alarm tables, using the DataSource stored in the
 * shared Context under "dataSource". getAlarmDurArr asks getSqlString for a grouped query over the
 * current table, the history table, or both joined by UNION ALL. It then binds the time window and
 * maps each row to an AlarmDuration, using the type-ID map from getMetaData. getTypeList
 * separately returns per-day averages for one type key over a number of recent days. Caller text
 * reaches SQL only after escapeSql, the grade operator only after checkGradeOper, and the table
 * name only after a pattern check; each query method opens its own connection and releases it
 * through BeanUtil.closeResource.
 */
package com.ralsarex.toptea.sysmgr.fm.durations;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
  * <p>Title: 获取每种告警的持续时长信息</p>
 * 
 */
public class GetAlarmDurationArr {
	
	private static Logger logger = Logger.getLogger(GetAlarmDurationArr.class);
	
	/**
	 * Value 0 of the query dimension, which getAlarmDurArr and getTypeList compare against.
	 * getSqlString instead tests for 1, the value that adds a per-source key column.
	 */
	public static final int OBJECTTYPE = 0;// 按对象类型查询
	
	// 告警级别允许使用的比较符号
	private static final Set<String> GRADE_OPERATORS = new HashSet<String>(
			Arrays.asList("=", "<>", "!=", "^=", ">", ">=", "<", "<="));
	
	// 表名（可带模式名前缀）
	private static final Pattern TABLE_NAME_PATTERN =
			Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?");
	
	/**
	  * <p>Description: 查询告警处理平均时长</p>
	  * @param state 状态  所有  当前  历史
	  * @param moPath 设备地址
	  * @param tBegin 开始时间
	  * @param tEnd 结束时间
	  * @param gradeOper 告警级别处理符号
	  * @param grades 告警级别
	  * @param source 告警来源
	  * @param code 告警编号
	  * @param alarmCt 告警内容
	  * @param queryDegree 查询的维度(0-对象类型；1-对象ID)
	  * @return ArrayList<AlarmDuration>
	 */
	public ArrayList<AlarmDuration> getAlarmDurArr(int state, String moPath,
	      Timestamp tBegin, Timestamp tEnd, String gradeOper, int grades, String source,
	      String code, String alarmCt, int queryDegree) {
		// 构建返回数据
		ArrayList<AlarmDuration> alarmList = new ArrayList<AlarmDuration>();
		
		// 定义数据库连接和结果集
		Connection con = null;
		PreparedStatement ps = null ;
		ResultSet rs = null;
		DataSource dataSoruce = getDataSource();
		try {
			// getSqlString throws IllegalArgumentException for a bad operator. Inside this try
			// it is logged and rethrown to the caller.
			String sql = getSqlString(state, moPath, gradeOper, grades, 
					source, code, alarmCt, queryDegree);
			logger.debug("[sql]" + sql);
			con = dataSoruce.getConnection();
			ps = con.prepareStatement(sql);
			// For state -1 the SQL is two SELECTs joined by UNION ALL, each with its own begin/end
			// placeholders, so the window is bound twice; a single-table query has just two
			// placeholders.
			if(state != -1){
				ps.setTimestamp(1, tBegin);
				ps.setTimestamp(2, tEnd);
			}else{
				ps.setTimestamp(1, tBegin);
				ps.setTimestamp(2, tEnd);
				
				ps.setTimestamp(3, tBegin);
				ps.setTimestamp(4, tEnd);
			}
			rs = ps.executeQuery();
			// 获取对象类型ID对应的类型和中文名称
			Map<Integer, String[]> metaMap = getMetaData();
			// Column 1 is the type segment of PATH and columns 2 to 5 are the averages; column 6
			// exists only when queryDegree is 1.
			while (rs.next()) {
				String objType = rs.getString(1);
				// The type ID must be numeric and present in TD_TT_METADATA. Otherwise the row is
				// logged and skipped, and the remaining rows are still read.
				String[] tmp = null;
				try {
					tmp = metaMap.get(Integer.parseInt(objType));// [0][1]:[type, caption]
				} catch (NumberFormatException nfe) {
					// a non-numeric type segment is treated as an unknown type
				}
				if (tmp == null) {
					logger.warn("未知的对象类型ID：" + objType);
					continue;
				}
				// getLong yields 0 for a NULL average, which can occur for the first three
				// durations because only DURATION_TOTAL is filtered for NOT NULL.
				long collectDur = rs.getLong(2);
				long transmitDur = rs.getLong(3);
				long dataProcessDur = rs.getLong(4);
				long totalDur = rs.getLong(5);
				
				AlarmDuration alarmDur = new AlarmDuration();
				// Row mapping reads column 6 whenever queryDegree is not 0, while getSqlString
				// adds that column only for 1, so callers pass 0 or 1. Example: type segment "17"
				// with MYTYPE "src 42" gives the id "17 src 42".
				alarmDur.setId(queryDegree == OBJECTTYPE ? objType : 
					new StringBuilder(objType).append(" ").append(rs.getString(6)).toString());
				alarmDur.setObjType(tmp[0]);
				// String.valueOf turns a null caption into the text "null" before the key is
				// appended.
				alarmDur.setObjCaption(queryDegree == OBJECTTYPE ? tmp[1] :
					new StringBuilder(String.valueOf(tmp[1])).append(" ").append(rs.getString(6)).toString());
				alarmDur.setCollectDur(collectDur);
				alarmDur.setTransmitDur(transmitDur);
				alarmDur.setDataProDur(dataProcessDur);
				alarmDur.setTotalDur(totalDur);
				
				alarmList.add(alarmDur);
			}
		} catch (Exception e) {
			// Every failure is logged and rethrown, so callers can tell an error from an
			// empty result.
			logger.error("获取数据失败！" + e.getMessage(), e);
			throw new RuntimeException("获取数据失败！" + e.getMessage(), e);
		} finally {
			// Runs on success and on failure alike, so the connection is released even when the
			// row loop or getMetaData throws.
			BeanUtil.closeResource(rs, ps, con);
		}
		return alarmList;
	}
	
	/** 
	 * 获取对象类型的Maps
	 * @return Map 获取对象类型的Maps,key为ID, Value为[对象类型, 中文说明]
	  */
	public static Map<Integer, String[]> getMetaData(){
		Map<Integer, String[]> map = new HashMap<Integer, String[]>();
		DataSource dataSoruce = getDataSource();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		// Read fresh on every call with no caching, so each getAlarmDurArr call queries the
		// metadata table again, on a second connection while its own result set is still open.
		String sql = "SELECT T.TYPE,T.CAPTION,T.ID FROM  TD_TT_METADATA T ORDER BY T.ID";
		try{
			con = dataSoruce.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				// Index 0 holds TYPE and index 1 holds CAPTION, the order getAlarmDurArr relies
				// on.
				String[] tmp = new String[2];
				tmp[0] = rs.getString(1);
				tmp[1] = rs.getString(2);
				// A duplicate ID keeps the last row read. A failure is logged and rethrown.
				int id = rs.getInt(3);
				map.put(id, tmp);
			}
		}catch(Exception e){
			logger.error("获取告警对象类型maps失败" + e.getMessage(), e);
			throw new RuntimeException("获取告警对象类型maps失败" + e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(rs, stmt, con);
		}
		
		return map;
	}
	
	/** 
	 * <p>Description: 查询对象类型在最近N天的各环节处理时长</p>
	 * @param tableName 所查询的表格
	 * @param days 查询天数
	 * @param id 告警对象类型ID
	 * @param type 查询的类型
	 * @return ArrayList<TypeObejct> 
	  */
	public static ArrayList<TypeObejct> getTypeList(String tableName, int days, 
			String id, int type){
		ArrayList<TypeObejct> list = new ArrayList<TypeObejct>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		DataSource dataSoruce = getDataSource();
		// A null name becomes empty, which fails the pattern. Only a letter-led identifier of
		// letters, digits, _, $ or #, optionally prefixed by one schema name and a dot (e.g.
		// "SCHEMA1.TF_TT_ALARM_HIS"), passes. Anything else returns an empty list without
		// querying.
		String table = tableName == null ? "" : tableName.trim();
		if(!TABLE_NAME_PATTERN.matcher(table).matches()){
			logger.debug("无效的表名：" + tableName);
			return list;
		}
		//按对象类型查询时只匹配路径中的类型段；否则匹配类型段加告警来源标识
		String sql = new StringBuilder("SELECT ")
			.append(" AVG(Duration_Collect),AVG(DURATION_TRANSMIT),AVG(DURATION_DATA_PROCESS),")
			.append("AVG(DURATION_TOTAL),TRUNC(ALARM_FIRSTOCCURTIME) FROM ").append(table)
			.append(" WHERE ALARM_FIRSTOCCURTIME >= (SYSDATE-?) ")
			.append(" AND ").toString();
		// For type 0 the key is just the type segment of PATH. Otherwise it is that segment, a
		// space, and then CREATOR_ID for source 'threshold-checker' or SOURCE and ALARM_CODE for
		// other sources, so id must be built the same way, e.g. "17 src 42".
		sql = new StringBuilder(sql)
			.append(type == OBJECTTYPE ? " SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1," +
					"INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1)=? " :
						" DECODE(SOURCE,'threshold-checker'," +
						"SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1," +
						"INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1)|| ' ' || CREATOR_ID," +
						"SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1," +
						"INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1) || ' ' || SOURCE " +
						"|| ' ' || ALARM_CODE)=? ").toString();
		// Rows are averaged per calendar day of first occurrence and returned oldest day first.
		sql = new StringBuilder(sql)
			.append(" GROUP BY TRUNC(ALARM_FIRSTOCCURTIME) ORDER BY TRUNC(ALARM_FIRSTOCCURTIME)").toString();
		try{
			con = dataSoruce.getConnection();
			ps = con.prepareStatement(sql);
			// Placeholder order follows the SQL text: the day count comes first, the key second.
			// SYSDATE-3 reaches back three days to the current time of day.
			ps.setInt(1, days);
			ps.setString(2, id);
			
			rs = ps.executeQuery();
			while(rs.next()){
				TypeObejct obj = new TypeObejct();
				long collDur = rs.getLong(1);
				long transmitDur = rs.getLong(2);
				long dataProcessDur = rs.getLong(3);
				long totalDur = rs.getLong(4);
				// java.sql.Date.toString renders the truncated day in yyyy-mm-dd form.
				String firstOccTime = rs.getDate(5).toString();
				
				obj.setCollectionDur(collDur);
				obj.setTransmitDur(transmitDur);
				obj.setDataProcessDur(dataProcessDur);
				obj.setTotalDur(totalDur);
				obj.setFirstOccureTime(firstOccTime);
				
				list.add(obj);
			}
			logger.debug("【list.size()】" + list.size());
		}catch(Exception e){
			// A failure is only logged at debug level. The caller gets whatever rows were added
			// before it, possibly an empty list.
			logger.debug("获取类型数据失败" + e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(rs, ps, con);
		}
		return list;
	}
	
	/** 
	 * <p>Description: 获取SQL语句</p>
	 * @param gradeOper 告警级别处理符号
	  * @param grades 告警级别
	  * @param source 告警来源
	  * @param code 告警编号
	  * @param alarmCt 告警内容
	  * @param queryDegree 查询的维度(0-对象类型；1-对象ID)
	  * @return String 拼接出来的SQL语句
	  */
	public String getSqlString(int state, String moPath, String gradeOper, int grades, String source,
			String code, String alarmCt, int queryDegree){
		String sql = "";
		// Validated first, so an unsupported operator throws before any SQL text is built.
		String oper = checkGradeOper(gradeOper);
		// state 0 reads the current table, state -1 reads both tables, and any other value reads
		// the history table.
		if(state != -1){
			String tableName = "";
			if(state == 0) tableName = "TF_TT_ALARM ";
			else tableName = "TF_TT_ALARM_HIS";
			
			// The SUBSTR/INSTR pair takes the text between the second-to-last and last dots of
			// PATH. For "a.b.17.x" those dots sit at positions 4 and 7, giving SUBSTR(PATH,5,2) =
			// "17".
			sql = new StringBuilder(sql)
			.append("SELECT ")
			.append(" SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1,INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1) ID,")
			.append("avg(DURATION_COLLECT) DURATION_COLLECT,avg(DURATION_TRANSMIT) DURATION_TRANSMIT,")
			.append("avg(DURATION_DATA_PROCESS) DURATION_DATA_PROCESS,avg(DURATION_TOTAL) DURATION_TOTAL").toString();// 获取ID信息
			// Appended as column 6, MYTYPE: CREATOR_ID for threshold-checker alarms, otherwise
			// SOURCE, a space and ALARM_CODE.
			if(queryDegree == 1) sql = new StringBuilder(sql)
					.append(",DECODE(SOURCE,'threshold-checker',CREATOR_ID," +
							"SOURCE || ' ' || ALARM_CODE) MYTYPE").toString();// 如果查询维度是对象ID，则还要获取
			// The two placeholders select alarms whose span overlaps the window: last occurrence
			// at or after the begin, and first occurrence at or before the end.
			sql = new StringBuilder(sql)
			.append(" FROM ").append(tableName).append(" WHERE ALARM_LASTOCCURTIME >=?") 
			.append(" AND ALARM_FIRSTOCCURTIME <=? AND duration_total is not null ").toString();
			// An empty moPath or "-1" applies no path filter. Otherwise the path itself and every
			// path below it after a dot match, so "n.1" matches "n.1.5" but not "n.10".
			if(!StringUtils.isEmpty(moPath)&& !moPath.equals("-1")){
				sql = new StringBuilder(sql).append(" AND (PATH='").append(escapeSql(moPath))
					.append("' OR PATH LIKE '").append(escapeSql(moPath)).append(".%')").toString();
			}
			// grades is an int and oper comes from the fixed set, so e.g. ">=" with 3 gives
			// ALARM_CURRENTGRADE >=3.
			sql = new StringBuilder(sql)
			.append(" AND ALARM_CURRENTGRADE ").append(oper).append(grades).toString();
			if(!StringUtils.isEmpty(source)){
				sql = new StringBuilder(sql)
				.append(" AND SOURCE=").append("'").append(escapeSql(source)).append("'").toString();
			}
			if(!StringUtils.isEmpty(code)){
				sql = new StringBuilder(sql)
				.append(" AND ALARM_CODE=").append("'").append(escapeSql(code)).append("'").toString();
			}
			// Only quotes are escaped, so % and _ inside alarmCt still act as LIKE wildcards.
			if(!StringUtils.isEmpty(alarmCt)){
				sql = new StringBuilder(sql)
				.append(" AND ALARM_CONTENT LIKE ").append("'%").append(escapeSql(alarmCt)).append("%'").toString();
			}
			// The GROUP BY repeats the select expressions verbatim, including the extra DECODE for
			// queryDegree 1, so the two must change together.
			sql = new StringBuilder(sql)
				.append(" group by SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1,INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1)")
				.toString();//获取ID信息
			if(queryDegree == 1) sql = new StringBuilder(sql)
				.append(",DECODE(SOURCE,'threshold-checker',CREATOR_ID," +
						"SOURCE || ' ' || ALARM_CODE) ").toString();// 如果查询维度是对象ID，则还要获取
			// DURATION_TOTAL here is the alias of the averaged column, and ties are broken by the
			// group key.
			sql = new StringBuilder(sql)
				.append(" order by  DURATION_TOTAL desc,").toString();// 按处理时长排序
			sql = new StringBuilder(sql).append(queryDegree == 1 ? "DECODE(SOURCE,'threshold-checker',CREATOR_ID," +
					"SOURCE || ' ' || ALARM_CODE)" : 
					"SUBSTR(PATH,INSTR(PATH, '.', -1, 2) + 1,INSTR(PATH, '.', -1, 1) - INSTR(PATH, '.', -1, 2) - 1)").toString();
		}else{
			// The same query is built once against the current table with alias T and once against
			// the history table with alias T2.
			String sql1 = "SELECT " +
					" SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1,INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1) ID," +
					"avg(T.DURATION_COLLECT) DURATION_COLLECT,avg(T.DURATION_TRANSMIT) DURATION_TRANSMIT," +
					"avg(T.DURATION_DATA_PROCESS) DURATION_DATA_PROCESS,avg(T.DURATION_TOTAL) DURATION_TOTAL";// 获取ID信息
			if(queryDegree == 1) sql1 = new StringBuilder(sql1)
				.append(",DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID," +
						"T.SOURCE || ' ' || T.ALARM_CODE) MYTYPE").toString();// 如果查询维度是对象ID，则还要获取
			sql1 = new StringBuilder(sql1)
				.append(" FROM  TF_TT_ALARM T WHERE T.ALARM_LASTOCCURTIME >=? " +
						"AND T.ALARM_FIRSTOCCURTIME <=? AND T.duration_total is not null ").toString();
			if(!StringUtils.isEmpty(moPath) && !moPath.equals("-1")) {
				sql1 = new StringBuilder(sql1).append(" AND (T.PATH='").append(escapeSql(moPath))
					.append("' OR T.PATH LIKE '").append(escapeSql(moPath)).append(".%')").toString();
			}
			sql1 = new StringBuilder(sql1)
				.append(" AND T.ALARM_CURRENTGRADE ").append(oper).append(grades).toString();
			if(!StringUtils.isEmpty(source)){
				sql1 = new StringBuilder(sql1)
				.append(" AND T.SOURCE=").append("'").append(escapeSql(source)).append("'").toString();
			}
			if(!StringUtils.isEmpty(code)){
				sql1 = new StringBuilder(sql1)
				.append(" AND T.ALARM_CODE=").append("'").append(escapeSql(code)).append("'").toString();
			}
			if(!StringUtils.isEmpty(alarmCt)){
				sql1 = new StringBuilder(sql1)
				.append(" AND T.ALARM_CONTENT LIKE ").append("'%").append(escapeSql(alarmCt)).append("%'").toString();
			}
			sql1 = new StringBuilder(sql1)
				.append(" group by SUBSTR(T.PATH,INSTR(T.PATH, '.', -1, 2) + 1," +
						"INSTR(T.PATH, '.', -1, 1) - INSTR(T.PATH, '.', -1, 2) - 1)").toString();//获取ID信息
			if(queryDegree == 1) sql1 = new StringBuilder(sql1)
				.append(",DECODE(T.SOURCE,'threshold-checker',T.CREATOR_ID," +
						"T.SOURCE || ' ' || T.ALARM_CODE) ").toString();// 如果查询维度是对象ID，则还要获取
			
			String sql2 = "SELECT ";
			sql2= sql2 + 
					" SUBSTR(T2.PATH,INSTR(T2.PATH, '.', -1, 2) + 1,INSTR(T2.PATH, '.', -1, 1) - INSTR(T2.PATH, '.', -1, 2) - 1) ID," +
					"avg(T2.DURATION_COLLECT) DURATION_COLLECT,avg(T2.DURATION_TRANSMIT) DURATION_TRANSMIT," +
					"avg(T2.DURATION_DATA_PROCESS) DURATION_DATA_PROCESS,avg(T2.DURATION_TOTAL) DURATION_TOTAL";// 获取ID信息
			if(queryDegree == 1) sql2 = new StringBuilder(sql2)
				.append(",DECODE(T2.SOURCE,'threshold-checker',T2.CREATOR_ID," +
						"T2.SOURCE || ' ' || T2.ALARM_CODE) MYTYPE").toString();// 如果查询维度是对象ID，则还要获取
			sql2 = new StringBuilder(sql2)
				.append(" FROM  TF_TT_ALARM_HIS T2 WHERE T2.ALARM_LASTOCCURTIME >=? " +
						"AND T2.ALARM_FIRSTOCCURTIME <=? AND T2.duration_total is not null ").toString();// 查询历史告警表
			if(!StringUtils.isEmpty(moPath)&& !moPath.equals("-1")){
				sql2 = new StringBuilder(sql2).append(" AND (T2.PATH='").append(escapeSql(moPath))
					.append("' OR T2.PATH LIKE '").append(escapeSql(moPath)).append(".%')").toString();
			}
			sql2 = new StringBuilder(sql2)
				.append(" AND T2.ALARM_CURRENTGRADE ").append(oper).append(grades).toString();
			if(!StringUtils.isEmpty(source)){
				sql2 = new StringBuilder(sql2)
				.append(" AND T2.SOURCE=").append("'").append(escapeSql(source)).append("'").toString();
			}
			if(!StringUtils.isEmpty(code)){
				sql2 = new StringBuilder(sql2)
				.append(" AND T2.ALARM_CODE=").append("'").append(escapeSql(code)).append("'").toString();
			}
			if(!StringUtils.isEmpty(alarmCt)){
				sql2 = new StringBuilder(sql2)
				.append(" AND T2.ALARM_CONTENT LIKE ").append("'%").append(escapeSql(alarmCt)).append("%'").toString();
			}
			sql2 = new StringBuilder(sql2)
				.append(" group by SUBSTR(T2.PATH,INSTR(T2.PATH, '.', -1, 2) + 1," +
						"INSTR(T2.PATH, '.', -1, 1) - INSTR(T2.PATH, '.', -1, 2) - 1)").toString();//获取ID信息
			if(queryDegree == 1) sql2 = new StringBuilder(sql2)
				.append(",DECODE(T2.SOURCE,'threshold-checker',T2.CREATOR_ID," +
						"T2.SOURCE || ' ' || T2.ALARM_CODE) ").toString();// 如果查询维度是对象ID，则还要获取
			
			sql2= new StringBuilder(sql2).append(" order by DURATION_TOTAL desc").toString();

			// UNION ALL does not merge groups, so an ID present in both tables yields two rows.
			// The ORDER BY at the end of sql2 orders the combined result.
			sql = new StringBuilder(sql1).append(" UNION ALL ").append(sql2).toString();
		}
		return sql;
	}
	
	/** 
	 * <p>Description: 转义SQL字符串字面量中的单引号</p>
	 * @param value 原始值
	 * @return String 转义后的值
	  */
	private static String escapeSql(String value){
		// Doubles each single quote so the value stays inside its literal: it's becomes it''s.
		return StringUtils.replace(value, "'", "''");
	}
	
	/** 
	 * <p>Description: 校验告警级别比较符号</p>
	 * @param gradeOper 告警级别处理符号
	 * @return String 去除首尾空白后的比较符号
	  */
	private static String checkGradeOper(String gradeOper){
		// Surrounding whitespace is trimmed, so " >= " passes as ">=". A null or any text outside
		// GRADE_OPERATORS throws IllegalArgumentException.
		String oper = gradeOper == null ? "" : gradeOper.trim();
		if(!GRADE_OPERATORS.contains(oper)){
			throw new IllegalArgumentException("Unsupported grade operator: " + gradeOper);
		}
		return oper;
	}
	
	/** 
	 * <p>Description: 获取数据库连接数据源</p>
	 * @return DataSource 返回数据库连接对象
	  */
	private static DataSource getDataSource(){
		// 从上下文中获取数据源对象
		return (DataSource) Context.getContext().getAttribute("dataSource");
	}
	
	
	
}
