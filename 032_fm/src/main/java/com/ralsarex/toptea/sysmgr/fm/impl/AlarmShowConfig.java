/*
 * Stores each user's alarm-list column settings in the TF_TT_ALARM_SHOW_CONFIG table and keeps a
 * static snapshot of all of them in All_CONFIG. The "-1" entry holds the default setting. Each
 * successful add, update or delete reloads the whole table through init. init builds a new map and
 * swaps the reference under CONFIG_LOCK, so readers of the volatile field see either the old map
 * or the new one, never a half-built map. dataSource and bussinessLogger must be injected before
 * any method runs.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 告警查询展示的相关配置
 *
 */
public class AlarmShowConfig {
	
	private DataSource dataSource;
	
	private BusinessLogger bussinessLogger;
	
	private Log logger = LogFactory.getLog(AlarmShowConfig.class);
	
	/** 原sql列顺序和描述中文名.*/
	public static final String[] ALARM_COLS = {"ID","对象","责任人","类别","来源","代码","当前级别","原始级别","首次发生时间","最后发生时间","首次入库时间","最后入库时间","重复次数","活动状态","事件单ID","确认状态","告警内容","逝去时长","短信接收人","值班通知人","确认时间","确认人"};
	
	/**
	 * Default column setting as a comma-separated list. It is used when the table has no "-1" row
	 * and is replaced by setDefaltConfig.
	 */
	public static String DEFALT_CONFIG = "-1,2,-1,-1,-1,-1,0,-1,-1,4,-1,-1,3,1,7,6,5,-1";
	
	/**
	 * Map from user ID to column setting. Writers always replace the map and never change it in
	 * place, and the field is volatile so readers see each new reference.
	 */
	public static volatile Map<String,String> All_CONFIG = new HashMap<String,String>();
	
	private static final Object CONFIG_LOCK = new Object();
	
	public void init() {
		// The table read happens outside the lock; only the check for "-1" and the swap are
		// locked. If indexConfig fails, the map is empty or partial and ends up holding little
		// more than the default.
		Map<String,String> temp = indexConfig(null);
		synchronized (CONFIG_LOCK) {
			if(temp.get("-1")==null) {
				temp.put("-1", DEFALT_CONFIG);
			}
			All_CONFIG = temp;
		}
	}
	/**
	 * 设置默认的告警列表展示列设置.</br>
	 * 成功返回1，失败返回-1
	 * @param config 设置默认的告警列表展示列设置值.<br>
	 * @return 成功返回1，失败返回-1
	 */
	public int setDefaltConfig(String config) {
		int r = -1;
		try {
			synchronized (CONFIG_LOCK) {
				// updateConfig calls init, which takes CONFIG_LOCK again; this works because Java
				// monitors are reentrant for the same thread. The statement only updates, so it
				// returns 0 when the table has no "-1" row, and that 0 is passed back.
				r = this.updateConfig("-1", config);
				if(r<1) {
					return r;
				}
				DEFALT_CONFIG = config;
				// Copies the map and changes the copy, so no reader ever sees a map being changed.
				Map<String,String> copy = new HashMap<String,String>(All_CONFIG);
				copy.put("-1", config);
				All_CONFIG = copy;
			}
			return 1;
		} catch (Exception e) {
			logger.error("setDefaltConfig",e);
			return -1;
		}
	}
	/**
	 * 添加用户的告警列表展示列设置.</br>
	 * 成功返回1，失败返回-1
	 * @param userId 用户ID
	 * @param config 设置.
	 * @return 成功返回1，失败返回-1
	 */
	public int addConfig(String userId,String config) {
		// SYSDATE is an Oracle function that stamps the row with the database time.
		String sql = " INSERT INTO TF_TT_ALARM_SHOW_CONFIG (USERID, COLS, TIME ) VALUES (?,?,SYSDATE)";
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			ps.setString(2, config);
			int r = ps.executeUpdate();
			if(r>0) {
				// Reload and logging happen only when a row was written; the returned row count is
				// 1 on success.
				this.init();	
				this.bussinessLogger.log("fm", userId, "添加告警展示配置："+config);
			}
			return r;
		}catch(Exception e) {
			logger.error("addConfig",e);
			return -1;
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}
	
	/**
	 * 更新用户的告警列表展示列设置.</br>
	 * 成功返回1，失败返回-1
	 * @param userId 用户ID
	 * @param config 设置.
	 * @return 成功返回1，失败返回-1
	 */
	public int updateConfig(String userId,String config) {
		String sql = " UPDATE TF_TT_ALARM_SHOW_CONFIG SET COLS = ? , TIME = SYSDATE WHERE USERID = ? ";
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, config);
			ps.setString(2, userId);
			int r = ps.executeUpdate();
			if(r>0) {
				// The old value is read before init replaces the map, so the log shows the change
				// from the old setting to the new one.
				String oldConfig = All_CONFIG.get(userId);
				this.init();	
				this.bussinessLogger.log("fm", userId, "更新告警展示配置："+oldConfig+" --> "+config);
			}
			return r;
		}catch(Exception e) {
			logger.error("updateConfig",e);
			return -1;
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}
	
	/**
	 * 删除用户的告警列表展示列设置.</br>
	 * 成功返回1，失败返回-1
	 * @param userId 用户ID
	 * @return 成功返回1，失败返回-1
	 */
	public int deleteConfig(String userId) {
		String sql = " delete TF_TT_ALARM_SHOW_CONFIG WHERE USERID = ? ";
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			int r = ps.executeUpdate();
			if(r>0) {
				// The old setting is captured before the reload removes it, so it can be logged.
				String oldConfig = All_CONFIG.get(userId);
				this.init();
				this.bussinessLogger.log("fm", userId, "删除告警展示配置："+oldConfig);
			}
			return r;
		}catch(Exception e) {
			logger.error("deleteConfig",e);
			return -1;
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}
	
	/**
	 * 返回告警列展示配置列表<br>
	 * 如果参数userId为空，则返回所有配置，否则返回指定userId的配置.
	 * @param userId 用户Id（可为空）
	 * @return 用户ID到展示列配置的映射
	 */
	public Map<String,String> indexConfig(String userId) {
		String sql = " SELECT * FROM  TF_TT_ALARM_SHOW_CONFIG ";
		// A null or empty userId drops the WHERE clause and reads every row.
		boolean byUser = userId!= null && !"".equals(userId);
		if(byUser) {
			sql +=" WHERE USERID=?";
		}
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;
		Map<String,String> map = new HashMap<String,String>();
		try{
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			if(byUser) {
				ps.setString(1, userId);
			}
			rs = ps.executeQuery();
			while(rs.next()) {
				// If several rows have the same USERID, the last one read wins.
				map.put(rs.getString("USERID"), rs.getString("COLS"));
			}
		}catch(Exception e) {
			logger.error("indexConfig",e);
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
		// Errors are only logged, so the caller gets whatever rows were read before the failure,
		// possibly none.
		return map;
	}
	
	/**
	 * 返回指定用户的告警列展示配置.
	 * @param userId 用户ID
	 */
	public String indexMyConfig(String userId) {
		// Reads the database directly rather than All_CONFIG; returns null when there is no row or
		// when the query fails.
		String sql = " SELECT * FROM  TF_TT_ALARM_SHOW_CONFIG WHERE USERID=?";
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;
		try{
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			rs = ps.executeQuery();
			if(rs.next()) {
				return rs.getString("COLS");
			}
		}catch(Exception e) {
			logger.error("indexConfig",e);
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
		return null;
	}
	
	public void setBussinessLogger(BusinessLogger bussinessLogger) {
		this.bussinessLogger = bussinessLogger;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}


	
}
