/*
 * Spring JdbcTemplate access for two tables. Action records in DACP_TL_COMMAND_RECORD are
 * inserted, updated and queried by id, by upload window or by an ActionFilter, with the SCRIPT and
 * RESULT CLOB columns handled through the injected LobHandler. Remote users in DACP_TF_REMOTE_USER
 * are listed, added, modified, re-passworded and deleted. ActionFilter supplies the WHERE fragment
 * and its bind values for the filtered list and count queries. Database failures are wrapped in
 * RemoteActionException.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.dao;

import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;
import com.ralsarex.toptea.sysmgr.actionmgmt.remoting.RomoteConstants;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;

public class ActionDao extends JdbcDaoSupport {

	private Log logger = LogFactory.getLog(ActionDao.class);

	/**
	 * 大对象处理
	 */
	private LobHandler lobHandler;

	/**
	 * Must be set before any action record is read or written, because the row mapper and both
	 * write callbacks use it for the SCRIPT and RESULT CLOB columns.
	 */
	public void setLobHandler(LobHandler lobHandler) {
		this.lobHandler = lobHandler;
	}

	/**
	 * 动作数据库表行映射
	 * 
	 */

	private class ActionLogRowMapper implements RowMapper {
		/**
		 * Columns are read by name, so the extra R column from the paged query is ignored. CLOB
		 * columns go through lobHandler rather than getString.
		 */
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			ActionLog log = new ActionLog();
			log.setId(rs.getString("ID"));
			log.setName(rs.getString("NAME"));
			log.setTemplateId(rs.getString("TEMPLATE_ID"));
			log.setParametersXml(rs.getString("PARAMVALUE"));
			log.setScript(lobHandler.getClobAsString(rs, "SCRIPT"));
			log.setActionType(rs.getInt("ACTIONTYPE"));
			log.setStartTime(rs.getTimestamp("START_TIME"));
			log.setEndTime(rs.getTimestamp("END_TIME"));
			log.setCreator(rs.getString("CREATOR"));
			log.setIp(rs.getString("IP"));
			log.setResourceId(rs.getString("RESOURCEID"));
			log.setCallBackConfStr(rs.getString("CALLBACK_CONFIG"));
			log.setCreateTime(rs.getTimestamp("CREATE_TIME"));
			log.setStatus(rs.getInt("STATUS"));
			log.setTimeout(rs.getInt("TIMEOUT"));
			log.setStatusDetail(rs.getString("STATUS_DETAIL"));
			log.setResult(lobHandler.getClobAsString(rs, "RESULT"));
			log.setReponseStatus(rs.getInt("RESPONSE_CODE"));
			log.setResponseDetail(rs.getString("RESPONSE_DETAIL"));
			return log;
		}
	}

	/**
	 * 添加动作记录
	 * 
	 * @param actionLog
	 *            添加的动作对象
	 * @throws RemoteActionException
	 */
	public void addActionLog(final ActionLog actionLog) throws RemoteActionException {
		try {
			// No column list is given, so the 19 placeholders bind by the table's own column
			// order. The setters below must follow that order, with SCRIPT at 5 and RESULT at 17
			// bound as CLOBs.
			String sql = "insert into DACP_TL_COMMAND_RECORD values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// The LOB-creating callback lets lobCreator bind CLOB values on the same statement as
			// the plain setters.
			getJdbcTemplate().execute(sql,
					new AbstractLobCreatingPreparedStatementCallback(lobHandler) {

						protected void setValues(PreparedStatement ps,
								LobCreator lobCreator) throws SQLException,
								DataAccessException {
							ps.setString(1, actionLog.getId());
							ps.setString(2, actionLog.getName());
							ps.setString(3, actionLog.getTemplateId());
							ps.setString(4, actionLog.getParametersXml());
							lobCreator.setClobAsString(ps,5, actionLog.getScript());
							ps.setInt(6, actionLog.getActionType());
							ps.setTimestamp(7, actionLog.getStartTime());
							ps.setTimestamp(8, actionLog.getEndTime());
							ps.setString(9, actionLog.getCreator());
							ps.setString(10, actionLog.getIp());
							ps.setString(11, actionLog.getResourceId());
							ps.setString(12, actionLog.getCallBackConfStr());
							ps.setTimestamp(13, actionLog.getCreateTime());
							ps.setInt(14, actionLog.getStatus());
							ps.setInt(15, actionLog.getTimeout());
							ps.setString(16, actionLog.getStatusDetail());
							lobCreator.setClobAsString(ps,17, actionLog.getResult());
							ps.setInt(18, actionLog.getReponseStatus());
							ps.setString(19, actionLog.getResponseDetail());
						}

					});
		} catch (Exception e) {
			throw new RemoteActionException("添加动作记录失败", e);
		}
	}

	/**
	 * 根据动作ID更新动作的信息
	 * 
	 * @param actionLog
	 *            要更新的动作对象
	 * @throws RemoteActionException
	 */
	public void updateAction(final ActionLog actionLog)
			throws RemoteActionException {
		try {
			// Every column except ID is overwritten, so fields left null or 0 on the object
			// replace the stored values. ID binds last as the 19th parameter.
			String updateSql = "update DACP_TL_COMMAND_RECORD set NAME = ?," +
					"TEMPLATE_ID = ?,PARAMVALUE = ?,SCRIPT = ?,ACTIONTYPE = ?," +
					"START_TIME = ?,END_TIME = ?,CREATOR = ?,IP = ?,RESOURCEID = ?," +
					"CALLBACK_CONFIG = ?,CREATE_TIME = ?,STATUS = ?,TIMEOUT = ?," +
					"STATUS_DETAIL = ?,RESULT = ?,RESPONSE_CODE = ?,RESPONSE_DETAIL = ? where ID = ?";
			getJdbcTemplate().execute(updateSql,
					new AbstractLobCreatingPreparedStatementCallback(lobHandler) {

						protected void setValues(PreparedStatement ps,
								LobCreator lobCreator) throws SQLException,
								DataAccessException {
							ps.setString(1, actionLog.getName());
							ps.setString(2, actionLog.getTemplateId());
							ps.setString(3, actionLog.getParametersXml());
							lobCreator.setClobAsString(ps,4, actionLog.getScript());
							ps.setInt(5, actionLog.getActionType());
							ps.setTimestamp(6, actionLog.getStartTime());
							ps.setTimestamp(7, actionLog.getEndTime());
							ps.setString(8, actionLog.getCreator());
							ps.setString(9, actionLog.getIp());
							ps.setString(10, actionLog.getResourceId());
							ps.setString(11, actionLog.getCallBackConfStr());
							ps.setTimestamp(12, actionLog.getCreateTime());
							ps.setInt(13, actionLog.getStatus());
							ps.setInt(14, actionLog.getTimeout());
							ps.setString(15, actionLog.getStatusDetail());
							lobCreator.setClobAsString(ps,16, actionLog.getResult());
							ps.setInt(17, actionLog.getReponseStatus());
							ps.setString(18, actionLog.getResponseDetail());
							ps.setString(19, actionLog.getId());
						}

					});
		} catch (Exception e) {
			// The record id is put in the message to identify which update failed.
			throw new RemoteActionException("更新动作记录失败,动作Id:" + actionLog.getId(),
					e);
		}
	}

	/**
	 * 根据动作ID查询动作记录
	 * 
	 * @param id
	 *            动作ID
	 * @return 动作对象
	 * @throws RemoteActionException
	 */
	public ActionLog queryActionLogById(String id)
			throws RemoteActionException {
		String sql = "select * from DACP_TL_COMMAND_RECORD where id = ?";
		ActionLog actionLog = null;
		try {
			// The query returns every matching row. Only the first is kept, and null is returned
			// when none match.
			List l = getJdbcTemplate().query(sql, new Object[] { id },
					new ActionLogRowMapper());
			if (l != null && l.size() > 0) {
				actionLog = (ActionLog) l.get(0);
			}
		} catch (Exception e) {
			throw new RemoteActionException("查询动作记录失败,动作Id:" + id, e);
		}
		return actionLog;
	}

	/**
	 * 用于动作定时上报时加载数据 <br>
	 * TODO 到大数据量的时候，不能把数据全部加载出来
	 * 
	 * @param i
	 *            上报时间限制
	 * @return 数据列表
	 */
	public List<ActionLog> loadUploaData(String i) {
		// Parameter i is a number of hours. Records that ended within that window and whose
		// RESPONSE_CODE is below ACTION_UPLOAD_SUCCESS are loaded. For i = "24" the cutoff is now
		// minus 86,400,000 ms. A non-numeric i throws NumberFormatException before the try block.
		long currenttime = System.currentTimeMillis();
		// 时间转换成毫秒
		long timeout = (Integer.valueOf(i)) * 60 * 60 * 1000L;
		long previoustime = currenttime - timeout;
		Timestamp previousDate = new Timestamp(previoustime);
		String sql = "select * from DACP_TL_COMMAND_RECORD where end_time >= ? and response_code < ?";
		List<ActionLog> actionLogList = new ArrayList<ActionLog>();
		try {
			List actionList = getJdbcTemplate().query(sql,
					new Object[] { previousDate,
					RomoteConstants.ACTION_UPLOAD_SUCCESS }, new ActionLogRowMapper());
			if (actionList != null) {
				for (Iterator iter = actionList.iterator(); iter.hasNext();) {
					ActionLog actionLog = (ActionLog) iter.next();
					// Only records whose return type equals ACTION_ISRETURN_ASYNC_MODE are kept.
					// The others are loaded and then dropped in memory.
					int returnType = actionLog.getReturnType();
					if (returnType == RomoteConstants.ACTION_ISRETURN_ASYNC_MODE) {
						actionLogList.add(actionLog);
					}
				}
			}
		} catch (Exception e) {
			// RemoteActionException is thrown here without a throws clause, so it is an unchecked
			// exception.
			throw new RemoteActionException("加载数据失败", e);
		}
		return actionLogList;
	}

	/**
	 * 根据过滤对象查询动作记录列表
	 * 
	 * @param actionFilter
	 *            过滤对象
	 * @return 动作记录列表
	 */
	public List<ActionLog> queryActionLogByfilter(ActionFilter actionFilter) {
		// A null filter is rejected up front, before any SQL is built.
		if (actionFilter == null) {
			throw new RemoteActionException("过滤对象为null");
		}
		List obj = new ArrayList();
		List pageObj = new ArrayList();
		// getCondition and getPageCondition each append bind values to their own list. The page
		// values are added after the condition values because the page placeholders come last in
		// the SQL.
		String condition = actionFilter.getCondition(obj);
		String pageCondition = actionFilter.getPageCondition(pageObj);
		StringBuffer sql = new StringBuffer();
		// The inner query sorts by CREATE_TIME newest first, and ROWNUM, exposed as R, numbers
		// that sorted set, so paging counts from the newest record.
		sql.append("select * from (SELECT ROWNUM R,t1.* From " +
				"(select * from dacp_tl_command_record  where  ");
		sql.append(condition);
		sql.append(" order by CREATE_TIME desc)t1 )t2 ");
		// Paging is added only when the filter set a nonzero limit. Otherwise all matching rows
		// come back.
		if (pageCondition != null && !pageObj.isEmpty()) {// 有分页条件
			sql.append(pageCondition);
			obj.addAll(pageObj);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("执行sql语句：" + sql.toString());
		}
		// The merged list becomes an array because JdbcTemplate.query takes positional Object[]
		// arguments in placeholder order.
		Object[] objArray = new Object[obj.size()];
		obj.toArray(objArray);
		List<ActionLog> actionLogList = new ArrayList<ActionLog>();
		try {
			actionLogList = getJdbcTemplate().query(sql.toString(), objArray,
					new ActionLogRowMapper());
		} catch (Exception e) {
			throw new RemoteActionException("查询失败", e);
		}
		return actionLogList;
	}

	/**
	 * 根据过滤条件查询动作记录条数
	 * 
	 * @param filter
	 *            过滤条件
	 * @return 动作记录条数
	 */
	public int queryActionLogCountByFilter(ActionFilter filter) {
		if (filter == null) {
			throw new RemoteActionException("过滤对象为null");
		}
		List obj = new ArrayList();
		String condition = filter.getCondition(obj);
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from dacp_tl_command_record where ");
		sql.append(condition);
		Object[] objArray = new Object[obj.size()];
		obj.toArray(objArray);
		int count = 0;
		try {
			// Uses the same condition as the list query but without paging, so the count covers
			// every page.
			count = getJdbcTemplate().queryForInt(sql.toString(), objArray);
		} catch (Exception e) {
			throw new RemoteActionException("查询失败", e);
		}
		return count;
	}
	
	/**
	 * 查询远程用户
	 * @return UserInfo集合
	 */
	public List<UserInfo> queryRemoteUser()
	{
		// The callback adds each row to this list in USER_ID order. With no users, an empty list
		// is returned.
		final List<UserInfo> result = new ArrayList<UserInfo>();
		
		String sql = "SELECT USER_ID,USER_NAME,PASSWORD,ALLOW_IP,DESCRIPTION,CREATE_TIME FROM DACP_TF_REMOTE_USER ORDER BY USER_ID";
		
		try
		{		
			getJdbcTemplate().query(sql,new RowCallbackHandler(){
	
				public void processRow(ResultSet rs) throws SQLException 
				{
					UserInfo user = new UserInfo();
					user.setUserId(rs.getString(1));
					user.setUserName(rs.getString(2));
					user.setPassword(rs.getString(3));
					user.setAllowIp(rs.getString(4));
					user.setDescription(rs.getString(5));
					user.setCreateTime(rs.getTimestamp(6));
					result.add(user);	
				}});
	}
	catch (DataAccessException daex)
	{
		// DataAccessException is caught first, so data access failures carry their own message.
		// Anything else falls to the general catch.
		throw new RemoteActionException("查询用户失败，数据访问异常", daex);
	}
	catch (Exception ex)
	{
		throw new RemoteActionException("查询用户失败", ex);
	}
	return result;
	
}
/**
 * 添加远程用户
 * @param user UserInfo
 * @return 返回 UserInfo本身
 */

public UserInfo addRemoteUser(UserInfo user)
{
	String sql = "INSERT INTO DACP_TF_REMOTE_USER(USER_ID,USER_NAME,PASSWORD,ALLOW_IP,DESCRIPTION,CREATE_TIME) VALUES(?,?,?,?,?,?)";
	
	try
	{		
		//如果没有创建时间，创建时间设定为当前系统时间
		if(user.getCreateTime() == null)
		{
			user.setCreateTime(new Timestamp(System.currentTimeMillis()));
		}
		// Parameter order matches the column list in the insert statement.
		Object[] params = new Object[]{
				user.getUserId(),
				user.getUserName(),
				user.getPassword(),
				user.getAllowIp(),
				user.getDescription(),
				user.getCreateTime()
		};
		
		getJdbcTemplate().update(sql, params);
	
	}
	catch (DataAccessException daex)
	{
		throw new RemoteActionException("添加用户失败，数据访问异常", daex);
	}
	catch (Exception ex)
	{
		throw new RemoteActionException("添加用户失败", ex);
	}
	// The same object is returned, with CREATE_TIME filled in if it was null.
	return user;
	
}
/**
 * 修改用户的信息，不包括密码
 * @param user UserInfo
 */
public void modifyRemoteUser(UserInfo user)
{
	// PASSWORD and CREATE_TIME are left untouched. If no row has this USER_ID, nothing changes and
	// no error is raised.
	String sql = "UPDATE DACP_TF_REMOTE_USER SET USER_NAME=?,ALLOW_IP=?,DESCRIPTION=? WHERE USER_ID=?";
	
	try
	{	
		Object[] params = new Object[]{
				
				user.getUserName(),
				user.getAllowIp(),
				user.getDescription(),
				user.getUserId()
		};
		
		getJdbcTemplate().update(sql, params);
	}
	catch (DataAccessException daex)
	{
		throw new RemoteActionException("修改用户失败，数据访问异常", daex);
	}
	catch (Exception ex)
	{
		throw new RemoteActionException("修改用户失败", ex);
	}
		
}

/**
 * 更新密码
 * @param userId
 * @param oldPassword
 * @param newPassword
 * @return 更新成功的数目
 */
public int updateRemoteUserPwd(String userId, String oldPassword, String newPassword)
{
	// The old password must match the stored value in the WHERE clause. The method therefore
	// returns 0 when the user is missing or the old password differs, and 1 for a single matching
	// row.
	String sql = "UPDATE DACP_TF_REMOTE_USER SET PASSWORD=? WHERE USER_ID=? AND PASSWORD=?";
	
	try
	{		
		Object[] params = new Object[]{newPassword, userId, oldPassword};
		return getJdbcTemplate().update(sql, params);
	
	}
	catch (DataAccessException daex)
	{
		throw new RemoteActionException("更新密码失败，数据访问异常", daex);
	}
	catch (Exception ex)
	{
		throw new RemoteActionException("更新密码失败", ex);
	}

}
/**
 * Returns the number of rows deleted, or 0 when no user has the given id.
 */
public int deleteRemoteUser(String id)
{
	String sql = "DELETE FROM DACP_TF_REMOTE_USER WHERE USER_ID=?";
	try
	{
		return getJdbcTemplate().update(sql, new Object[] { id });
	}
	catch (DataAccessException daex)
	{
		throw new RemoteActionException("删除用户失败，数据访问异常", daex);
	}
	catch (Exception ex)
	{
		throw new RemoteActionException("删除用户失败", ex);
	}
}
}
