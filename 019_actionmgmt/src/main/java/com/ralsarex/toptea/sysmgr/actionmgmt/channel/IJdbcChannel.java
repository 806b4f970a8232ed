/*
 * Declares the contract for running one SQL statement against a database from its URL and
 * credentials, along with driver class names that implementations load by name.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.channel;

import com.ralsarex.toptea.exception.BaseException;

public interface IJdbcChannel {
	  /**
	   * oracle驱动
	   */
	public static final String oracleDriver = "oracle.jdbc.driver.OracleDriver";
	  /**
	   * mysqldriver
	   */
	public static final String mysqlDriver = "com.mysql.jdbc.Driver";
	  /**
	   * sqlserver
	   */
	public String sqlserverDriver = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	  
	public String executesql(final String url,final String userName,final String password,final String sql)throws BaseException;
}
