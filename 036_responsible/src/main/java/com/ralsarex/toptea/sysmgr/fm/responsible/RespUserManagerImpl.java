/*
 * Reads and writes rows of tf_tt_responsible_permission over JDBC, taking a connection from the
 * DataSource for each call. Writes stamp the acting user and the current date into op_user and
 * op_time and add a business log entry of type "responsible". addInfo and deleteInfo first call
 * getByUserId to test whether a record exists, and that check uses its own connection. Write
 * methods return 0 for null input, 1 for success, 3 when add finds an existing record, and 4 for
 * no connection, a missing record on delete or a caught error.
 */
package com.ralsarex.toptea.sysmgr.fm.responsible;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RespUserManagerImpl implements RespUserManager {

	private Log logger = LogFactory.getLog(ResponsibleManagerImpl.class);
	private final static String LOG_TYPE = "responsible";
	private DataSource dataSource;
	private UserManager userManager;
	private BusinessLogger bussinessLogger;

	public void setDataSource(DataSource _dataSource) {
		dataSource = _dataSource;
	}

	public void setUserManager(UserManager _userManager) {
		this.userManager = _userManager;
	}
	
	public void setBusinessLogger(BusinessLogger bussinessLogger) {
		this.bussinessLogger = bussinessLogger;
	}

	/**
	 * Value for the username column: empty for a null id, the user's name when userManager has
	 * one, otherwise the id itself.
	 */
	private String getUserName(String id) {
		if(id == null) return "";
		User user = userManager.getUser(id);
		if (user != null && user.getName() != null) {
			return user.getName();
		} else {
			return id;
		}
	}

	@Override
	public List<RespUserInfo> getAll() throws Exception {
		List<RespUserInfo> list = null;
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs = null;
		RespUserInfo info = null;
		try {
			// Returns null when no connection is available and an empty list when the table has no
			// rows; exceptions are logged and rethrown.
			conn = dataSource.getConnection();
			if (conn == null)
				return null;
			sql = "select * from tf_tt_responsible_permission";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();

			if (rs != null) {
				list = new ArrayList<RespUserInfo>();
				while (rs.next()) {
					info = new RespUserInfo();
					info.setUserName(rs.getString("username"));
					info.setUserId(rs.getString("userid"));
					info.setPermission(rs.getInt("permission"));
					list.add(info);
				}
				return list;
			}
		} catch (Exception e) {
			logger.error("", e);
			System.out.println("error:" + e);
			throw e;
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return list;
	}

	@Override
	public RespUserInfo getByUserId(String userId) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs = null;
		RespUserInfo info = null;
		try {
			conn = dataSource.getConnection();
			if (conn == null)
				return null;
			sql = "select * from tf_tt_responsible_permission where userid=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			rs = ps.executeQuery();

			if (rs != null) {
				// Each matching row replaces info, so duplicates return the last row read and no
				// match returns null, which addInfo and deleteInfo test for.
				while (rs.next()) {
					info = new RespUserInfo();
					info.setUserName(rs.getString("username"));
					info.setUserId(rs.getString("userid"));
					info.setPermission(rs.getInt("permission"));
				}
				return info;
			}
		} catch (Exception e) {
			logger.error("", e);
			System.out.println("error:" + e);
			throw e;
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return info;
	}

	@Override
	public int addInfo(RespUserInfo info, String userId) throws Exception {
		if (info == null)
			return 0;
		// An exception from this check propagates out of addInfo instead of becoming status 4.
		if (getByUserId(info.getUserId()) != null) {
			return 3;
		}
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "";
		try {
			conn = dataSource.getConnection();
			if (conn == null) {
				return 4;
			}
			sql = "insert into tf_tt_responsible_permission(username,userid,permission,op_user,op_time) values(?,?,?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setString(1, getUserName(info.getUserId()));
			ps.setString(2, info.getUserId());
			ps.setInt(3, info.getPermission());
			ps.setString(4, userId);
			// The log text below labels permission 1 as ordinary and any other value as highest;
			// updateInfo uses the same rule.
			ps.setDate(5, new Date(new java.util.Date().getTime()));
			// 记录增量日志
			bussinessLogger.log(LOG_TYPE, info.getUserId(), "增加用户"+ info.getUserId() + 
					"的权限、权限级别为:" + (info.getPermission() == 1 ? "普通权限"
							: "最高权限"));
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("", e);
			System.out.println("error:" + e);
			return 4;
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
		return 1;
	}

	@Override
	public int updateInfo(RespUserInfo info, String userId) throws Exception {
		if(info == null) return 0;
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "";
		try {
			conn = dataSource.getConnection();
			if(conn == null){
				return 4;
			}
			// No existence check is made: an update that matches no row still returns 1, and
			// username is never changed.
			sql = "update tf_tt_responsible_permission set permission=?,op_user=?,op_time=? where userid=?";
			ps = conn.prepareStatement(sql);
			ps.setInt(1, info.getPermission());
			ps.setString(2, userId);
			ps.setDate(3, new Date(new java.util.Date().getTime()));
			ps.setString(4, info.getUserId());
			// The log entry below passes the acting user's id, not the edited user's id, as its
			// second argument, unlike addInfo.
			ps.executeUpdate();
			// 记录增量日志
			bussinessLogger.log(LOG_TYPE, userId, 
					"修改权限，将" + info.getUserId() + 
					"的权限修改为：" + (info.getPermission() == 1 ? "普通权限" : "最高权限"));
		} catch (Exception e) {
			logger.error("", e);
			System.out.println("error:"+e);
			return 4;
		}finally{
			BeanUtil.closeResource(ps, conn);
		}
		return 1;
	}

	@Override
	public int deleteInfo(String id, String userId) throws Exception {
		if(id == null) return 0;
		System.out.println(id);
		// The id argument is a comma-separated list: "a,b" splits into "a" and "b", and each is
		// deleted by its own statement.
		String[] userid = id.split(",");
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "";
		try {
			conn = dataSource.getConnection();
			if(conn == null){
				return 4;
			}
			sql = "delete from tf_tt_responsible_permission where userid=?";
			for(String s:userid){
				// The first missing id returns 4; deletes already run for earlier ids stay as they
				// are, since nothing here rolls them back.
				if(getByUserId(s)==null){
					return 4;
				}
				ps = conn.prepareStatement(sql);
				ps.setString(1, s);
				ps.executeUpdate();
			}
			// 记录增量日志
			bussinessLogger.log(LOG_TYPE, id, "删除用户权限,被删除用户id："+id);
		} catch (Exception e) {
			logger.error("", e);
			System.out.println("error:"+e);
			return 4;
		}finally{
			BeanUtil.closeResource(ps, conn);
		}
		return 1;
	}

}
