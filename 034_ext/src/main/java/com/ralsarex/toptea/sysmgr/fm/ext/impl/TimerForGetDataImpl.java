/*
 * Runs a polling thread that rebuilds alarm statistics tables from TF_TT_ALARM and TF_TT_ALARM_HIS
 * through the injected DataSource. The caller sets the path, DataSource and ConfigManager, calls
 * init to set the hourly target (five past the coming hour) and the monthly target (midnight on
 * the 2nd of next month) in the static calendars, and then starts the thread. run polls once a
 * minute. A passed hourly target replaces the TIMEFLAG 0, 1 and 2 rows of TP_TT_STAT_ALARMTIME,
 * and a passed monthly target replaces the TP_TT_STAT_ALARMTYPE row and appends a
 * TP_TT_STAT_ALARMGRADE row. insertdata backfills grade rows for the months of the current year,
 * and each query method opens its own connection and releases it through closeSorce.
 */
package com.ralsarex.toptea.sysmgr.fm.ext.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmTypeInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.TimerForGetData;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * Extends Thread, so start() runs the endless polling loop of run on a separate thread.
 */
public class TimerForGetDataImpl extends Thread implements TimerForGetData{

	private DataSource dataSource;

	private Category logger = Category.getInstance(TimerForGetDataImpl.class);

	/**
	 * Filesystem path of the properties file that getAlarmTypeAndAlarmNumber reads on each monthly
	 * run.
	 */
	public String path;

	private ConfigManager configManager;




	/**
	 * The next hourly and monthly firing times. They are static, so every instance of this class
	 * shares them, and only init and run move them.
	 */
	static Calendar CAL_HOUR = Calendar.getInstance();
	static Calendar CAL_MONTH = Calendar.getInstance();
	/**
	 * Set when the class loads. init bases both targets on this value rather than on the moment
	 * init is called, and run overwrites it on each poll.
	 */
	static long NOW_TIME = System.currentTimeMillis();
	/**
	 * HOUR and MONTH only carry intermediate values while the targets are recomputed.
	 */
	static int HOUR = 0;
	static int MONTH = 0;

	public void setPath(String _path){
		this.path = _path;
	}

	/**
	 * Every insert method takes its own connection from this source, so it must be set before init
	 * and start.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Used only by insertHistoryTypeData to resolve MO_ID values to managed objects.
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}


	/**
	 * Calendar is lenient, so overflow rolls over: from 14:30 on 15 March the targets are 15:05:00
	 * that day and 00:00:00 on 2 April, at 23:40 HOUR becomes 24 and gives 00:05 the next day, and
	 * in December MONTH goes from 11 to 12, which is the 2nd of January next year. Milliseconds
	 * are not reset. If start() runs without init, both calendars still hold the class-load time,
	 * so the first poll fires both jobs at once.
	 */
	public void init(){
		logger.debug("----->-----devuser----<--------");
		CAL_HOUR.setTime(new Date(NOW_TIME));
		HOUR = CAL_HOUR.get(Calendar.HOUR_OF_DAY) + 1;
		CAL_HOUR.set(Calendar.HOUR_OF_DAY, HOUR);
		CAL_HOUR.set(Calendar.MINUTE, 5);
		CAL_HOUR.set(Calendar.SECOND, 0);

		CAL_MONTH.setTime(new Date(NOW_TIME));
		MONTH = CAL_MONTH.get(Calendar.MONTH);
		CAL_MONTH.set(Calendar.MONTH, ++MONTH);
		CAL_MONTH.set(Calendar.DAY_OF_MONTH, 2);
		CAL_MONTH.set(Calendar.HOUR_OF_DAY, 0);
		CAL_MONTH.set(Calendar.MINUTE, 0);
		CAL_MONTH.set(Calendar.SECOND, 0);

	}


	@Override
	public void run(){

		// Never returns, and nothing in the loop checks for interruption or a stop flag.
		while(true) {
			logger.debug("----->-----devuser----<--------" +CAL_HOUR.getTime() + "   $  " + CAL_MONTH.getTime());

			// Both jobs share one try, so an exception from the hourly work skips the month check
			// for this poll. The month target stays passed and fires on the next poll a minute
			// later.
			try {
				NOW_TIME = System.currentTimeMillis();
				long timeOfHour = CAL_HOUR.getTime().getTime();
				long timeOfMonth = CAL_MONTH.getTime().getTime();

				// Each target fires on the first poll at or after it.
				if ( timeOfHour <= NOW_TIME){
					// The next target is computed from the current clock before the inserts run. A
					// failed insert is therefore not retried until the following hour, and a poll
					// that is late by several hours fires only once.
					CAL_HOUR.setTime(new Date(System.currentTimeMillis()));
					HOUR = CAL_HOUR.get(Calendar.HOUR_OF_DAY) + 1;
					CAL_HOUR.set(Calendar.HOUR_OF_DAY, HOUR);
					CAL_HOUR.set(Calendar.MINUTE, 5);
					CAL_HOUR.set(Calendar.SECOND, 0);
					// These three run in sequence, so if one throws, the later ones are skipped
					// for this hour.
					this.insertTodayTimeData();
					this.insertCurrentTimeData();
					this.insertHistoryTimeData();

					logger.debug("-----<-----HOUR----<--------");

				}
				if ( timeOfMonth <= NOW_TIME){
					// Same pattern as the hourly block: the target moves first, so a failed type
					// or grade insert waits for next month's target.
					CAL_MONTH.setTime(new Date(System.currentTimeMillis()));
					MONTH = CAL_MONTH.get(Calendar.MONTH);
					CAL_MONTH.set(Calendar.MONTH, ++MONTH);
					CAL_MONTH.set(Calendar.DAY_OF_MONTH, 2);
					CAL_MONTH.set(Calendar.HOUR_OF_DAY, 0);
					CAL_MONTH.set(Calendar.MINUTE, 0);
					CAL_MONTH.set(Calendar.SECOND, 0);

					logger.debug("----->----MONTH----->--------");

					// The type snapshot runs first, so if it throws, no grade row is appended for
					// this month.
					this.insertHistoryTypeData();
					this.insertHistoryGradeData();
					logger.debug("-----<-----MONTH----<--------");

				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("----->----TimerForGetData进程处理异常-----<--------");
				logger.error(e.getMessage());
				
			}
			
			try {
				// The sleep sets how often the targets above are checked. An interrupt is only
				// printed, and the loop keeps running.
				Thread.sleep(60000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}

	}


	/**
	 * Builds one AlarmTypeInfo per distinct value in the properties file, then counts how many
	 * entries of proKeyList are keys whose value names that type. For example, with a.=X, b.=X,
	 * c.=Y and a list [a., c., c., z], X gains one and Y gains two. z falls to the fallback name,
	 * which is counted only if some property value equals it. Any failure, including an empty file
	 * (the first iterator.next throws) or a null path, is logged and the list built so far is
	 * returned.
	 */
	private ArrayList<AlarmTypeInfo> getAlarmTypeAndAlarmNumber(ArrayList  proKeyList) {
		FileInputStream fis = null;
		ArrayList<AlarmTypeInfo> typeList = new ArrayList<AlarmTypeInfo>();
		try{
			fis = new FileInputStream(path);
			Properties properties = new Properties();
			properties.load(fis);
			Iterator iterator = properties.keySet().iterator();
			// The do-while handles a key before testing hasNext, so the last key adds its type and
			// then the counting pass runs in the same iteration.
			String propertyName = (String) iterator.next();
			do{
				String propertyValue = properties.getProperty(propertyName);

				// Properties.load reads the stream as ISO-8859-1, so re-encoding to those bytes
				// and decoding as GB2312 recovers the file's text. The file must be stored in
				// GB2312 for names to match.
				propertyValue = new String(propertyValue.getBytes("ISO-8859-1"), "GB2312");
				int i = 0;

				// The linear scan keeps typeList free of duplicate names, and i equals size only
				// when no match was found.
				for(i=0;i<typeList.size();i++){
					if(propertyValue.equals(typeList.get(i).getTypeName())){
						break;
					}
				}

				if(i == typeList.size()){
					AlarmTypeInfo alarmTypeInfo = new AlarmTypeInfo();
					alarmTypeInfo.setTypeName(propertyValue);
					typeList.add(alarmTypeInfo);

				}
				if(!iterator.hasNext()){
					for(int k=0;k<proKeyList.size();k++){

						String proKey = (String) proKeyList.get(k); 

						String inheritType = properties.getProperty(proKey);
						//用于处理配置文件中的无法取得的类型，以及类型值为空的情况
						if(inheritType == null || "".equals(inheritType)){
							inheritType = "其他";
						}else{
							//转换
							inheritType =  new String(inheritType.getBytes("ISO-8859-1"), "GB2312");
						}

						// Type names are unique, so each list entry adds to at most one type, and
						// a value that matches no type is dropped.
						for(int n=0;n<typeList.size();n++){
							AlarmTypeInfo alarmTypeInfo = typeList.get(n);
							if(inheritType.equals(alarmTypeInfo.getTypeName())){
								alarmTypeInfo.setAlarmCount(alarmTypeInfo.getAlarmCount()+1);
							}
						}
					}
					break;
				}
				propertyName = (String) iterator.next();
			}while(true);
		}
		catch(Exception e){
			e.printStackTrace();
			logger.error(e.getMessage());
		}
		finally{
			try {
				if(fis != null){
					fis.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}
		}
		return typeList;
	}

	/**
	 * Counts TF_TT_ALARM_HIS rows whose MONTH column equals the database's current month number (1
	 * to 12), grouped by ALARM_CURRENTGRADE, and appends one row stamped SYSDATE. Nothing is
	 * deleted, so each monthly run adds a row. Fired at midnight on the 2nd, it counts rows tagged
	 * with the month that has just started.
	 */
	public void insertHistoryGradeData() throws Exception  {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---insertHistoryGradeData-->------");
			StringBuffer sb = new StringBuffer();
			sb.append("   SELECT COUNT(ALARM_CURRENTGRADE) AS COUNT, ALARM_CURRENTGRADE   ");
			sb.append("   FROM TF_TT_ALARM_HIS           ");
			sb.append("   WHERE  MONTH=TO_NUMBER(TO_CHAR(SYSDATE,'MM'))  ");
			sb.append("   GROUP BY ALARM_CURRENTGRADE    ");
			sb.append("   ORDER BY  ALARM_CURRENTGRADE   ");


			logger.debug("----->----->------"+ sb);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();

			// Slot i holds grade i, and GROUP BY gives one row per grade, so each slot is assigned
			// once. Grades outside 0 to 4 add to sum but get no column: grade 1 (3 rows), grade 2
			// (5) and grade 7 (2) store GRADE1=3, GRADE2=5 and SUM=10.
			int[][] info = {{0,0},{1,0},{2,0},{3,0},{4,0}};
			int sum = 0;
			while(rset.next()){
				int grade  = rset.getInt("ALARM_CURRENTGRADE");
				int count = rset.getInt("COUNT");
				if(grade == 0){
					info[0][1] = count;
				}else if(grade == 1){
					info[1][1] = count;
				}else if(grade == 2){
					info[2][1] = count;
				}else if(grade == 3){
					info[3][1] = count;
				}else if(grade == 4){
					info[4][1] = count;
				}
				sum += count;
			}

			// Closing the statement also closes its result set, which is no longer needed once the
			// counts are read.
			ps.close();
			ps = null;

			StringBuffer insertSql = new StringBuffer();
			insertSql.append("  INSERT  INTO  TP_TT_STAT_ALARMGRADE  (    ");
			insertSql.append("  STATTIME, GRADE0, GRADE1, GRADE2, GRADE3,  GRADE4, SUM  ) ");
			insertSql.append("  VALUES (  SYSDATE, ?, ?, ?, ?, ? , ?   )    ");

			logger.debug("----->------->------"+ insertSql.toString());
			ps = con.prepareStatement(insertSql.toString());
			// Placeholders 1 to 5 take grades 0 to 4 and placeholder 6 takes the sum; STATTIME
			// comes from SYSDATE.
			for(int i=0;i<5;i++){
				ps.setInt(i+1, info[i][1]);
			}
			ps.setInt(6, sum);
			ps.executeUpdate();
			logger.debug("-----<---insertHistoryGradeData--<------");
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new BaseException("视图查询数据库失败", e);
		}finally{
			closeSorce(con, ps, rset);
		}
	}

	/**
	 * Replaces the TIMEFLAG 2 row of TP_TT_STAT_ALARMTIME with per-hour-of-day counts over the
	 * whole TF_TT_ALARM_HIS table, whatever the date.
	 */
	public void insertHistoryTimeData() throws Exception  {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---insertHistoryTimeData-->------");
			StringBuffer sb = new StringBuffer();
			sb.append("   SELECT *     FROM            ");
			// Cross-joins 24 single-row COUNT subqueries, one for each hour i with i <= HH24 <
			// i+1. The result is therefore always exactly one row with the columns CNT0 to CNT23.
			for(int i=0;i<24;i++){
				sb.append("   (  SELECT COUNT(ALARM_ID) AS CNT" + i);
				sb.append("   FROM TF_TT_ALARM_HIS         ");
				sb.append("   WHERE TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) < " + (i+1));
				sb.append("   AND TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) >=" + i) ;
				sb.append(") a" + i);
				if(i!=23){
					sb.append("  ,   ");
				}
			}

			logger.debug("----->----->------"+ sb);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();

			int []timeData = new int [24];
			int sum = 0;

			if(rset.next()){
				for(int i=0;i<24;i++){
					// JDBC column label lookup ignores case, so cnt matches the CNT alias.
					timeData[i] = rset.getInt("cnt"+i);
					sum +=timeData[i];
				}
			}

			// Deleting before inserting keeps one row per flag; without it, each hourly run would
			// add another row.
			String delSql = " DELETE TP_TT_STAT_ALARMTIME WHERE TIMEFLAG = 2 ";
			ps.close();
			ps = con.prepareStatement(delSql);
			ps.executeUpdate();

			ps.close();
			ps = null;
			StringBuffer insertSql = new StringBuffer();
			insertSql.append("  INSERT  INTO  TP_TT_STAT_ALARMTIME  (    ");
			insertSql.append("  AM1COUNT, AM2COUNT, AM3COUNT, AM4COUNT,  AM5COUNT, ");
			insertSql.append("  AM6COUNT, AM7COUNT, AM8COUNT, AM9COUNT,  AM10COUNT, ");
			insertSql.append("  AM11COUNT, AM12COUNT, PM13COUNT, PM14COUNT,  PM15COUNT, ");
			insertSql.append("  PM16COUNT, PM17COUNT, PM18COUNT,  PM19COUNT, PM20COUNT, ");
			insertSql.append("  PM21COUNT, PM22COUNT, PM23COUNT,  PM24COUNT, TIMEFLAG,  ");
			insertSql.append("  STATDATE,   ALARMSUM) ");
			insertSql.append("  VALUES ( ?, ?, ?, ?, ? , ? ,? , ?, ?, ?, ?, ?, ? ,?, ?, ");
			insertSql.append("   ?, ?, ?, ?, ? , ? ,? , ?, ?, 2 ,  SYSDATE,   ?   )     ");

			logger.debug("----->------->------"+ insertSql.toString());
			ps = con.prepareStatement(insertSql.toString());
			// Hour i goes to placeholder i+1, which the column list maps to AM(i+1)COUNT for hours
			// 0 to 11 and PM(i+1)COUNT for 12 to 23; for example, hour 0 goes to AM1COUNT and hour
			// 23 to PM24COUNT. TIMEFLAG and SYSDATE are literals, so ALARMSUM is placeholder 25.
			for(int i=0;i<24;i++){
				ps.setInt(i+1, timeData[i]);
			}
			ps.setInt(25, sum);
			ps.executeUpdate();
			logger.debug("-----<---insertHistoryTimeData--<------");
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new BaseException("视图查询数据库失败", e);
		}finally{
			closeSorce(con, ps, rset);
		}
	}


	/**
	 * Same shape as insertHistoryTimeData, but counts TF_TT_ALARM and replaces the TIMEFLAG 1 row.
	 */
	public void insertCurrentTimeData() throws Exception  {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---insertCurrentTimeData-->------");
			StringBuffer sb = new StringBuffer();
			sb.append("   SELECT *     FROM            ");
			for(int i=0;i<24;i++){
				sb.append("   (  SELECT COUNT(ALARM_ID) AS CNT" + i);
				sb.append("   FROM TF_TT_ALARM        ");
				sb.append("   WHERE TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) < " + (i+1));
				sb.append("   AND TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) >=" + i) ;
				sb.append(") a" + i);
				if(i!=23){
					sb.append("  ,   ");
				}
			}

			logger.debug("----->----->------"+ sb);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();

			int[] timeData = new int [24];
			int sum = 0;

			if(rset.next()){
				for(int i=0;i<24;i++){
					timeData[i] = rset.getInt("cnt"+i);
					sum +=timeData[i];
				}
			}

			String delSql = " DELETE TP_TT_STAT_ALARMTIME WHERE TIMEFLAG = 1 ";
			ps.close();
			ps = con.prepareStatement(delSql);
			ps.executeUpdate();

			ps.close();
			ps = null;
			StringBuffer insertSql = new StringBuffer();
			insertSql.append("  INSERT  INTO  TP_TT_STAT_ALARMTIME  (    ");
			insertSql.append("  AM1COUNT, AM2COUNT, AM3COUNT, AM4COUNT,  AM5COUNT, ");
			insertSql.append("  AM6COUNT, AM7COUNT, AM8COUNT, AM9COUNT,  AM10COUNT, ");
			insertSql.append("  AM11COUNT, AM12COUNT, PM13COUNT, PM14COUNT,  PM15COUNT, ");
			insertSql.append("  PM16COUNT, PM17COUNT, PM18COUNT,  PM19COUNT, PM20COUNT, ");
			insertSql.append("  PM21COUNT, PM22COUNT, PM23COUNT,  PM24COUNT, TIMEFLAG,  ");
			insertSql.append("  STATDATE,   ALARMSUM) ");
			insertSql.append("  VALUES ( ?, ?, ?, ?, ? , ? ,? , ?, ?, ?, ?, ?, ? ,?, ?, ");
			insertSql.append("   ?, ?, ?, ?, ? , ? ,? , ?, ?, 1 ,  SYSDATE,   ?   )     ");

			logger.debug("----->------->------"+ insertSql.toString());
			ps = con.prepareStatement(insertSql.toString());
			for(int i=0;i<24;i++){
				ps.setInt(i+1, timeData[i]);
			}
			ps.setInt(25, sum);
			ps.executeUpdate();

			logger.debug("-----<---insertCurrentTimeData--<------");
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new BaseException("视图查询数据库失败", e);
		}finally{
			closeSorce(con, ps, rset);
		}
	}


	/**
	 * Counts alarms first seen between today's midnight and SYSDATE in both TF_TT_ALARM_HIS and
	 * TF_TT_ALARM, adds the two counts per hour, and replaces the TIMEFLAG 0 row. Because it runs
	 * at five past each hour, the slots after the current hour stay zero.
	 */
	public void insertTodayTimeData() throws Exception  {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			logger.debug("----->---insertHistoryTimeData-->------");


			StringBuffer hisSb = new StringBuffer();
			hisSb.append("   SELECT *     FROM            ");
			for(int i=0;i<24;i++){
				hisSb.append("   (  SELECT COUNT(ALARM_ID) AS CNT" + i);
				hisSb.append("   FROM TF_TT_ALARM_HIS        ");
				hisSb.append("   WHERE TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) < " + (i+1));
				hisSb.append("   AND TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) >=" + i);
				// TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD') truncates SYSDATE to
				// midnight, which limits the count to today.
				hisSb.append("   AND alarm_firstoccurtime <= SYSDATE   ");
				hisSb.append("   AND ALARM_FIRSTOCCURTIME >=           ");
				hisSb.append("   TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD')) a" + i);
				if(i!=23){
					hisSb.append("  ,   ");
				}
			}

			logger.debug("----->----->------"+ hisSb);
			con = dataSource.getConnection();
			ps = con.prepareStatement(hisSb.toString());
			rset = ps.executeQuery();

			int [] timeHisData = new int [24];
			int sum = 0;

			if(rset.next()){
				for(int i=0;i<24;i++){
					timeHisData[i] = rset.getInt("cnt"+i);
					sum +=timeHisData[i];
				}
			}


			StringBuffer curSb = new StringBuffer();
			curSb.append("   SELECT *     FROM            ");
			for(int i=0;i<24;i++){
				curSb.append("   (  SELECT COUNT(ALARM_ID) AS CNT" + i);
				curSb.append("   FROM TF_TT_ALARM        ");
				curSb.append("   WHERE TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) < " + (i+1));
				curSb.append("   AND TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) >=" + i);
				curSb.append("   AND ALARM_FIRSTOCCURTIME <= SYSDATE");
				curSb.append("   AND ALARM_FIRSTOCCURTIME >=        ");
				curSb.append("   TO_DATE(TO_CHAR(SYSDATE,'YYYY-MM-DD'),'YYYY-MM-DD')) a" + i);
				if(i!=23){
					curSb.append("  ,   ");
				}
			}

			logger.debug("----->----->------"+ curSb);
			// Both queries share one connection. The first result set and statement are closed
			// before rset and ps are reassigned, because closeSorce only receives the last ones.
			rset.close();
			ps.close();
			ps = con.prepareStatement(curSb.toString());
			rset = ps.executeQuery();

			int [] timeCurData = new int [24];

			if(rset.next()){
				for(int i=0;i<24;i++){
					timeCurData[i] = rset.getInt("cnt"+i);
					// sum keeps adding across both tables, so ALARMSUM is the total of the 24
					// merged slots: 4 history and 6 current alarms in hour 9 put 10 into AM10COUNT
					// and 10 into the sum.
					sum +=timeCurData[i];
				}
			}


			String delSql = " DELETE TP_TT_STAT_ALARMTIME WHERE TIMEFLAG = 0 ";
			ps.close();
			ps = con.prepareStatement(delSql);
			ps.executeUpdate();

			ps.close();
			ps = null;
			StringBuffer insertSql = new StringBuffer();
			insertSql.append("  INSERT  INTO  TP_TT_STAT_ALARMTIME  (    ");
			insertSql.append("  AM1COUNT, AM2COUNT, AM3COUNT, AM4COUNT,  AM5COUNT, ");
			insertSql.append("  AM6COUNT, AM7COUNT, AM8COUNT, AM9COUNT,  AM10COUNT, ");
			insertSql.append("  AM11COUNT, AM12COUNT, PM13COUNT, PM14COUNT,  PM15COUNT, ");
			insertSql.append("  PM16COUNT, PM17COUNT, PM18COUNT,  PM19COUNT, PM20COUNT, ");
			insertSql.append("  PM21COUNT, PM22COUNT, PM23COUNT,  PM24COUNT, TIMEFLAG,  ");
			insertSql.append("  STATDATE,   ALARMSUM) ");
			insertSql.append("  VALUES ( ?, ?, ?, ?, ? , ? ,? , ?, ?, ?, ?, ?, ? ,?, ?, ");
			insertSql.append("   ?, ?, ?, ?, ? , ? ,? , ?, ?, 0 ,  SYSDATE,   ?   )     ");

			logger.debug("----->------->------"+ insertSql.toString());
			ps = con.prepareStatement(insertSql.toString());
			for(int i=0;i<24;i++){
				ps.setInt(i+1, (timeHisData[i]+timeCurData[i]));
				logger.debug(i+ "=========" +(timeHisData[i]+timeCurData[i]));
			}
			ps.setInt(25, sum);
			ps.executeUpdate();
			logger.debug("-----<---insertHistoryTimeData--<------");
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new BaseException("视图查询数据库失败", e);
		}finally{
			closeSorce(con, ps, rset);
		}
	}


	/**
	 * Classifies every TF_TT_ALARM_HIS row by the inherit type of its managed object and counts
	 * the rows per category through the properties file. It then replaces the whole
	 * TP_TT_STAT_ALARMTYPE table with one row.
	 */
	public void insertHistoryTypeData() throws Exception  {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ArrayList<String> list =  new ArrayList<String>();
		try {
			logger.debug("----->---insertHistoryTypeData-->------");
			StringBuffer sb = new StringBuffer();
			sb.append("   SELECT MO_ID                 ");
			sb.append("   FROM TF_TT_ALARM_HIS         ");
			sb.append("   ORDER BY  MO_ID   ");

			logger.debug("----->----->------"+ sb);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();
			int i=0;
			while(rset.next()){
				i++;
				// A null MO_ID, an unknown object, an object without a type, or an inherit type
				// without a dot all become the key other. findMoById is called up to three times
				// per row.
				if(rset.getString("MO_ID") == null){
					list.add("other");
				}else if(configManager.findMoById(rset.getString("MO_ID")) == null) {
					list.add("other");
				}else if(configManager.findMoById(rset.getString("MO_ID")).getType() == null){
					list.add("other");
				}else{
					String mo = configManager.findMoById(rset.getString("MO_ID")).getType().getInheritType();
					if( mo!= null && mo.indexOf(".") != -1){
						// The key keeps the text up to and including the first dot (inheritType
						// a.b.c gives a.), so property keys in the file must end with that dot.
						mo = mo.substring(0, mo.indexOf(".")+ 1);
						list.add(mo);
					}else{
						list.add("other");
					}
				}
			}

			ArrayList<AlarmTypeInfo> typeList = getAlarmTypeAndAlarmNumber(list);
			AlarmTypeInfo insertData = new AlarmTypeInfo();

			int count = 0;

			for(int j=0;j<typeList.size();j++){
				AlarmTypeInfo alarmTypeInfo = typeList.get(j);
				String key = alarmTypeInfo.getTypeName();
				
				logger.debug(key + " = " + alarmTypeInfo.getAlarmCount());
				
				// Names tied to a fixed column are assigned directly, which works because typeList
				// names are unique. Any other name is added into the other count, so several
				// unlisted categories merge there.
				if("计费".equals(key)){
					insertData.setBillingCount(alarmTypeInfo.getAlarmCount());
				}else if("帐务".equals(key)){
					insertData.setAccountingCount(alarmTypeInfo.getAlarmCount());
				}else if("营业".equals(key)){
					insertData.setBusinessCount(alarmTypeInfo.getAlarmCount());
				}else if("客服".equals(key)){
					insertData.setCustomServiceCount(alarmTypeInfo.getAlarmCount());
				}else if("采集".equals(key)){
					insertData.setCollectionCount(alarmTypeInfo.getAlarmCount());
				}else if ("主机".equals(key)){
					insertData.setHostComputerCount(alarmTypeInfo.getAlarmCount());
				}else if ("网络".equals(key)){
					insertData.setNetworkCount(alarmTypeInfo.getAlarmCount());
				}else if ("数据库".equals(key)){
					insertData.setDatabaseCount(alarmTypeInfo.getAlarmCount());
				}else if ("中间件".equals(key)){
					insertData.setMiddlewareCount(alarmTypeInfo.getAlarmCount());
				}else if ("联指".equals(key)){
					insertData.setLinkDictateCount(alarmTypeInfo.getAlarmCount());
				}else if ("应用".equals(key)){
					insertData.setApplicationCount(alarmTypeInfo.getAlarmCount());
				}else if ("存储备份".equals(key)){
					insertData.setBackupCount(alarmTypeInfo.getAlarmCount());
				}else {
					insertData.setOtherCount(insertData.getOtherCount() + alarmTypeInfo.getAlarmCount());
				}

				count +=alarmTypeInfo.getAlarmCount();

			}

			// There is no WHERE clause, so every earlier row is removed and only this run's
			// snapshot remains.
			String delSql = " DELETE TP_TT_STAT_ALARMTYPE ";
			ps.close();
			ps = con.prepareStatement(delSql);
			ps.executeUpdate();

			ps.close();
			ps = null;

			StringBuffer insertSql = new StringBuffer();
			insertSql.append("  INSERT  INTO  TP_TT_STAT_ALARMTYPE  (    ");
			insertSql.append("  STATDATE, BILLING, ACCOUNTING, BUSINESS, CUSTOMSERVICE,        ");
			insertSql.append("  COLLECTION, HOSTCOMPUTER, NETWORK, DATABASE, MIDDLEWARE,       ");
			insertSql.append("  LINKDICTATE,  EXT1, EXT2, EXT3,  SUM  )  ");
			insertSql.append("  VALUES ( SYSDATE, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?    )    ");

			logger.debug("----->------->------"+ insertSql.toString());
			ps = con.prepareStatement(insertSql.toString());
			// Bind order must follow the column list: the application, backup and other counts go
			// into EXT1, EXT2 and EXT3, and the grand total into SUM.
			int indexNum = 1;
			ps.setInt(indexNum++, insertData.getBillingCount());
			ps.setInt(indexNum++, insertData.getAccountingCount());
			ps.setInt(indexNum++, insertData.getBusinessCount());
			ps.setInt(indexNum++, insertData.getCustomServiceCount());
			ps.setInt(indexNum++, insertData.getCollectionCount());
			ps.setInt(indexNum++, insertData.getHostComputerCount());
			ps.setInt(indexNum++, insertData.getNetworkCount());
			ps.setInt(indexNum++, insertData.getDatabaseCount());
			ps.setInt(indexNum++, insertData.getMiddlewareCount());
			ps.setInt(indexNum++, insertData.getLinkDictateCount());
			ps.setInt(indexNum++, insertData.getApplicationCount());
			ps.setInt(indexNum++, insertData.getBackupCount());
			ps.setInt(indexNum++, insertData.getOtherCount());
			ps.setInt(indexNum++, count);
			ps.executeUpdate();
			logger.debug("-----<---insertHistoryTypeData--<------");
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new BaseException("视图查询数据库失败", e);
		}finally{
			closeSorce(con, ps, rset);
		}
	}

	/**
	 * Backfill variant for one zero-based month of the current year. It counts TF_TT_ALARM_HIS
	 * rows per grade whose first-occurrence time falls between the first of that month (inclusive)
	 * and the first of the next (exclusive), then appends a row whose STATTIME lies in that month.
	 */
	private void insertHistoryGradeData(int month) throws Exception  {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		try {
			
			logger.debug("----->---insertHistoryGradeData-->------");
			StringBuffer sb = new StringBuffer();
			sb.append("   SELECT COUNT(ALARM_CURRENTGRADE) AS COUNT, ALARM_CURRENTGRADE   ");
			sb.append("   FROM TF_TT_ALARM_HIS           ");
			sb.append("   WHERE  ALARM_FIRSTOCCURTIME >= ?  ");
			sb.append("   AND    ALARM_FIRSTOCCURTIME < ?  ");
			sb.append("   GROUP BY ALARM_CURRENTGRADE    ");
			sb.append("   ORDER BY  ALARM_CURRENTGRADE   ");

			logger.debug("----->----->------"+ sb);
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());

			Calendar calendar = Calendar.getInstance();
			// The Calendar is lenient, so month 11 plus one rolls to January of next year and
			// December's upper bound stays correct. Milliseconds are not cleared, so both bounds
			// keep those of the current time.
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			ps.setTimestamp(1, new Timestamp(calendar.getTimeInMillis()));

			calendar.set(Calendar.MONTH, month+1);
			ps.setTimestamp(2, new Timestamp(calendar.getTimeInMillis()));

			rset = ps.executeQuery();

			int[][] info = {{0,0},{1,0},{2,0},{3,0},{4,0}};
			int sum = 0;
			while(rset.next()){
				int grade  = rset.getInt("ALARM_CURRENTGRADE");
				int count = rset.getInt("COUNT");
				if(grade == 0){
					info[0][1] = count;
				}else if(grade == 1){
					info[1][1] = count;
				}else if(grade == 2){
					info[2][1] = count;
				}else if(grade == 3){
					info[3][1] = count;
				}else if(grade == 4){
					info[4][1] = count;
				}
				sum += count;
			}

			ps.close();
			ps = null;

			StringBuffer insertSql = new StringBuffer();
			insertSql.append("  INSERT  INTO  TP_TT_STAT_ALARMGRADE  (    ");
			insertSql.append("  STATTIME, GRADE0, GRADE1, GRADE2, GRADE3,  GRADE4, SUM  ) ");
			insertSql.append("  VALUES (   ?, ?, ?, ?, ?, ? , ?   )    ");

			logger.debug("----->------->------"+ insertSql.toString());
			ps = con.prepareStatement(insertSql.toString());

			calendar = Calendar.getInstance();
			// add shifts today by the month difference and clamps the day; on 31 March with month
			// 1, the stamp is the last day of February at the current time of day.
			calendar.add(Calendar.MONTH, month - calendar.get(Calendar.MONTH));
			ps.setTimestamp(1, new Timestamp(calendar.getTimeInMillis()));

			// STATTIME takes placeholder 1 here, so grades 0 to 4 go to placeholders 2 to 6 and
			// the sum to 7.
			for(int i=0;i<5;i++){
				ps.setInt(i+2, info[i][1]);
			}
			ps.setInt(7, sum);
			ps.executeUpdate();
			logger.debug("-----<---insertHistoryGradeData--<------");
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new BaseException("视图查询数据库失败", e);
		}finally{
			closeSorce(con, ps, rset);
		}
	}



	
	/**
	 * Backfills grade rows for each month from the current one down to January, then replaces the
	 * type snapshot. In March it runs months 2, 1 and 0 and appends three rows. Nothing is deleted
	 * first, so each call appends another set.
	 */
	public void insertdata() throws Exception {
		try {
			logger.debug("----->---insertdata-->------");
			Calendar c = Calendar.getInstance();
			int month = c.get(Calendar.MONTH);
			for(;month>=0;month--){
				insertHistoryGradeData(month);
			}
			

			insertHistoryTypeData();
			logger.debug("-----<---insertdata--<------");
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new BaseException("数据库操作失败", e);
		}
	}


	/**
	 * Closes the statement, then the result set, then the connection, skipping nulls. The first
	 * close that fails throws BaseException at once, so the resources after it stay open. Since no
	 * throws clause is declared, BaseException must be unchecked, and when this is called from a
	 * finally block, such a throw replaces any exception already in flight.
	 */
	public void closeSorce(Connection con, PreparedStatement ps, ResultSet rs) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.error(e);
				throw new BaseException("关闭数据库Connection操作失败", e);
			}
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error(e);
				throw new BaseException("关闭数据库ResultSet操作失败", e);
			}
		}
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				logger.error(e);
				throw new BaseException("关闭数据库PreparedStatement操作失败", e);
			}
		}
	}

}
