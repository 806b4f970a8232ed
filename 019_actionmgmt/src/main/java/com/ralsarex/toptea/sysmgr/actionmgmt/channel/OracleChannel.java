/*
 * Runs a single SQL statement on an Oracle database over a new JDBC connection and returns the
 * outcome as a string. executesql checks its arguments and opens a connection through getConnect.
 * For a query, it copies every row into a Table of lines whose values are converted by column
 * type, then serializes that table to JSON; other statements yield a fixed success text. The
 * result set, statement and connection are closed in the finally block on every call.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.channel;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.util.Line;
import com.ralsarex.toptea.sysmgr.util.Table;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *oracle通道
 * 对oracle数据库进行操作
 *
 */
public class OracleChannel implements IJdbcChannel {
	/** * 日志变量*/
	private Log logger = LogFactory.getLog(OracleChannel.class);
	/**
	 * DATE columns are formatted to the second, TIMESTAMP columns to the millisecond.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdf_ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	  /**
	     * getConnect:获取数据库连接
	     * @param url 
	     * @param userName 
	     * @param password
	     * @return
	     * @throws BaseException
	     */
	private Connection getConnect(String url,String userName,String password)throws BaseException{
	    Connection conn = null;
	    // Class.forName registers the Oracle driver with DriverManager before connecting; both
	    // kinds of failure are logged and rethrown as the same generic BaseException.
	    try {
	      //get driver instance
	      Class.forName( oracleDriver );
	      //set connection
	      conn = DriverManager.getConnection(url,userName,password);
	      
	    } catch (SQLException e) {
	      logger.error( "链接oracle数据库异常！", e);
	      throw new BaseException("链接数据库异常");
	    }catch (ClassNotFoundException e1) {
	      logger.error( "装载oracle驱动异常",e1);
	      throw new BaseException("链接数据库异常");
	    } 
	    return conn;
	  }//end getConnect()
	
	public String executesql(final String url,final String userName,final String password,final String sql)throws BaseException{
		// All four arguments are required; any null fails before a connection is opened.
		if(url == null || userName==null || password==null || sql==null){
			logger.error("执行jbdc连接失败，参数为空");
			throw new BaseException("执行jbdc连接失败，参数为空");
		}
		if(logger.isDebugEnabled()){
			// The password is masked in debug output.
			logger.debug("oracle数据库操作:url="+url+",userName="+userName+",passWord=******,sql="+sql);
		}
		String result=null;
		Statement ps = null;
		ResultSet rs=null;
		Connection conn=null;
		try{
			conn=this.getConnect(url, userName, password);
			if(conn==null){
				logger.error("数据库连接，url:"+url+"出错");
				throw new BaseException("数据库连接，url:"+url+"出错");
			}
			// A scroll-insensitive result set is needed so that last() and first() can count the
			// rows before reading them.
			ps=conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
			Table table = null;
			boolean isSelect = ps.execute(sql);
			if(isSelect){
				 rs = ps.getResultSet();
				 // Counting works by moving to the final row and reading its number, e.g. 25 for
				 // 25 rows; an empty result yields 0, so the row loop never runs.
				 rs.last();
				int rowCount = rs.getRow();
				rs.first();
				ResultSetMetaData rsmd = rs.getMetaData();
				int cloumnCount = rsmd.getColumnCount();
				String head[] = new String[cloumnCount];
				for(int i=0;i<cloumnCount;i++){
					head[i] = rsmd.getColumnName(i+1);
				}
				
				table = new Table(head, 0);
				// Each pass reads the current row and then calls rs.next(), so the cursor set by
				// first() starts on row one and the loop runs exactly rowCount times.
				for(int i=0;i<rowCount;i++){
					Object values[] = new Object[cloumnCount];
					for (int j = 0; j < cloumnCount; j++) {
						int columnType = rsmd.getColumnType(j + 1);
						if (logger.isDebugEnabled()) {
							logger.debug("字段类型columnType=" + columnType);
						}

						// VARCHAR keeps the string, DATE and TIMESTAMP become formatted strings,
						// and any other type becomes its toString(); a null column stays null in
						// every branch.
						switch (columnType) {
						case java.sql.Types.NUMERIC: {
							// NUMERIC is read whole, keeping decimals and values beyond int range.
							BigDecimal value = rs.getBigDecimal(j + 1);
							values[j] = value;
							break;
						}
						case java.sql.Types.VARCHAR: {
							String value = rs.getString(j + 1);
							values[j] = value;
							break;
						}
						case java.sql.Types.DATE: {
							Date value = rs.getDate(j + 1);
							String s_value = value == null ? null : sdf.format(value);
							values[j] = s_value;
							break;
						}
						case java.sql.Types.TIMESTAMP: {
							Timestamp value = rs.getTimestamp(j + 1);
							String s_value = value == null ? null : sdf_ts.format(value);
							values[j] = s_value;
							break;
						}
						default: {
							Object value = rs.getObject(j + 1);
							values[j] = value == null ? null : value.toString();
							break;
						}
						}// end switch
					}//end for
					rs.next();
					table.addLine(new Line(values));
				}//end for
				
				// json-lib serializes the Table as a bean, so the Table's own structure decides
				// the JSON shape.
				result=JSONObject.fromObject(table).toString();
			}else{
				//非查询动作
				result="成功";
			}
		}catch(Exception ex){
			logger.error("oralce动作执行出错", ex);
			throw new BaseException(ex);
		}finally{
			// Closes in the reverse order of opening; a failure while closing is rethrown as
			// BaseException.
			try{
				if(rs!=null){
					rs.close();
				}
				if(ps!=null){
					ps.close();
				}
				if(conn!=null){
					conn.close();
				}
				
			}catch(Exception ex){
				logger.error("关闭数据库连接出错", ex);
				throw new BaseException("关闭数据库连接出错", ex);
			}
		}
		return result;
	}//end executesql()
}//end class
