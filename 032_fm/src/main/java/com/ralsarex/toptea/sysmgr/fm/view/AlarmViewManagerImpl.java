/*
 * Keeps an in-memory copy of the alarm view table and the view authorization table, both keyed by
 * view id, and answers privilege and listing queries from that copy. init fills both maps from the
 * database. Each create, modify, status, owner, delete and authorization call writes the database
 * first and changes the cache only after that write succeeds; on success it then records a
 * business log entry, and a logging failure does not change the result. One read-write lock guards
 * both maps. A user's privilege on a view is owner, authorized user (named person, organization
 * member or workgroup member) or none, and listings are sorted so the reference user's own views
 * are keyed by view name alone.
 */
package com.ralsarex.toptea.sysmgr.fm.view;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.Group;
import com.ralsarex.toptea.auc.Organization;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.sysmgr.fm.util.OperationResult;
import com.ralsarex.toptea.util.ChineseComparator;
import com.ralsarex.toptea.util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;

/**
 * 自定义告警管理实现
 * 
 */
public class AlarmViewManagerImpl implements AlarmViewManager {

	/**
	 * Passed as the first argument of every business log call made here.
	 */
	public static final String LOG_TYPE = "fm";

	private class AlarmViewEntityRowMapper implements
			ParameterizedRowMapper<AlarmView> {
		/**
		 * Maps one row of TD_TT_ALARM_VIEW. Integer columns read with getInt become 0 when the
		 * column is SQL NULL, so a null TYPE or STATUS looks the same as 0 to the privilege and
		 * listing code.
		 */
		public AlarmView mapRow(ResultSet rs, int rowNum) throws SQLException {
			AlarmView alarmView = new AlarmView();
			alarmView.setId(rs.getString("ID"));
			alarmView.setName(rs.getString("NAME"));
			alarmView.setType(rs.getInt("TYPE"));
			alarmView.setStatus(rs.getInt("STATUS"));
			alarmView.setOwnerId(rs.getString("OWNER_ID"));
			alarmView.setCreateTime(rs.getTimestamp("CREATE_TIME"));
			alarmView.setModifyTime(rs.getTimestamp("MODIFY_TIME"));
			alarmView.setDesc(rs.getString("DESCRIPTION"));
			alarmView.setIncludeMoPath(rs.getString("MO_PATH_INCLUDE"));
			alarmView.setExcludeMoPath(rs.getString("MO_PATH_EXCLUDE"));
			alarmView.setMoType(rs.getString("MO_TYPE"));
			alarmView.setAlarmType(rs.getInt("ALARM_TYPE"));
			alarmView.setAlarmGrade(rs.getString("ALARM_GRADE"));
			alarmView.setAlarmState(rs.getInt("ALARM_STATE"));
			alarmView.setAlarmAckStatus(rs.getInt("ALARM_ACK_STATUS"));
			alarmView.setAlarmTransStatus(rs.getInt("ALARM_TRANS_STATUS"));
			alarmView.setAlarmCategory(rs.getString("ALARM_CATEGORY"));
			alarmView.setAlarmSource(rs.getString("ALARM_SOURCE"));
			alarmView.setAlarmCode(rs.getString("ALARM_CODE"));
			alarmView.setWorkStatus(rs.getString("WORK_STATUS"));
			alarmView.setAlarmOccurTime(rs.getString("ALARM_OCCUR_TIME"));
			alarmView.setAlarmDischargeTime(rs.getString("ALARM_DISCHARGE_TIME"));
			alarmView.setQuerySql(rs.getString("QUERY_SQL"));
			alarmView.setAlarmPageSize(rs.getInt("ALARM_PAGE_SIZE"));
			return alarmView;
		}
	}

	private class AlarmViewAuthorizationRowMapper implements
			ParameterizedRowMapper<AlarmViewAuthorization> {
		/**
		 * Maps one authorization row. The three allow columns are kept as the raw strings stored
		 * in the table, and _checkUserAuthorization later splits the organization and workgroup
		 * strings on commas.
		 */
		public AlarmViewAuthorization mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			AlarmViewAuthorization authorization = new AlarmViewAuthorization();
			authorization.setViewId(rs.getString("VIEW_ID"));
			authorization.setAllowPersonAsString(rs.getString("ALLOW_PERSON"));
			authorization.setAllowOrganizationAsString(rs
					.getString("ALLOW_ORGANIZATION"));
			authorization.setAllowWorkgroupAsString(rs
					.getString("ALLOW_WORKGROUP"));
			authorization.setOperatorId(rs.getString("OPERATOR_ID"));
			authorization.setOperationTime(rs.getTimestamp("OPERATION_TIME"));
			return authorization;
		}
	}

	/**
	 * The log category is the interface class, not this implementation.
	 */
	private Log logger = LogFactory.getLog(AlarmViewManager.class);

	private UserManager userManager;
	private BusinessLogger businessLogger;

	/**
	 * This template and transactionManager are both built in setDataSource, which must run before
	 * any method that touches the database.
	 */
	private SimpleJdbcTemplate jdbcTemplate;
	private DataSourceTransactionManager transactionManager;

	// key为viewId
	private Map<String, AlarmView> viewMap = new HashMap<String, AlarmView>();
	// key为viewId
	private Map<String, AlarmViewAuthorization> authorizationMap = new HashMap<String, AlarmViewAuthorization>();

	/**
	 * Guards viewMap and authorizationMap together: lookups and listings take the read lock, and
	 * every cache change plus both reloads take the write lock. The holding thread can reacquire a
	 * ReentrantReadWriteLock read lock, and getAlarmViewsByUser relies on this when
	 * checkUserPrivilege calls getAlarmViewAuthorizationByView while the read lock is already
	 * held.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();

	/**
	 * Views load before authorizations. loadView throws IllegalStateException on failure, so in
	 * that case the authorization load never runs.
	 */
	public void init() {
		this.loadView();
		this.loadViewAuthorization();
	}

	/**
	 * 加载自定义视图
	 */
	public void loadView() {
		logger.debug("加载告警自定义视图...");
		// The query runs while the write lock is held, so readers wait for the whole reload rather
		// than seeing a half-filled map.
		wlock.lock();
		try {
			String sql = "select * from TD_TT_ALARM_VIEW";
			List<AlarmView> list = this.jdbcTemplate.query(sql,
					new AlarmViewEntityRowMapper());
			// The map is cleared only after the query has returned, so a failed query leaves the
			// previous views in place before the exception is rethrown.
			this.viewMap.clear();
			for (int i = 0; i < list.size(); i++) {
				AlarmView alarmView = list.get(i);
				// If two rows share an ID, the later one in the result list wins.
				this.viewMap.put(alarmView.getId(), alarmView);
			}

			logger.debug("加载告警自定义视图成功，共加载视图" + this.viewMap.size() + "个");
		} catch (Exception e) {
			logger.error("加载告警自定义视图失败:" + e.getMessage(), e);
			throw new IllegalStateException("加载告警自定义视图失败", e);
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * 加载自定义视图授权
	 */
	public void loadViewAuthorization() {
		logger.debug("加载告警自定义视图授权...");
		wlock.lock();
		try {
			// Unlike loadView, this method empties the map before querying and only logs errors. A
			// failed load therefore leaves no authorizations, and every non-owner gets privilege
			// 2.
			this.authorizationMap.clear();

			String sql = "select * from TD_TT_ALARM_VIEW_AUTHORIZATION";
			List<AlarmViewAuthorization> list = this.jdbcTemplate.query(sql,
					new AlarmViewAuthorizationRowMapper());
			for (int i = 0; i < list.size(); i++) {
				AlarmViewAuthorization authorization = list.get(i);
				// One authorization per view: a later row with the same VIEW_ID replaces an
				// earlier one.
				this.authorizationMap.put(authorization.getViewId(),
						authorization);
			}

			logger.debug("加载告警自定义视图授权成功，共加载授权"
					+ this.authorizationMap.size() + "条");
		} catch (Exception e) {
			logger.error("加载告警自定义视图授权失败:" + e.getMessage(), e);
		} finally {
			wlock.unlock();
		}
	}

	/**
	 * 检查用户的操作权限
	 * 
	 * @param alarmView
	 *            告警自定义视图对象
	 * @param userId
	 *            参与检查权限的用户
	 * @return 0-拥有管理权限（拥有者） 1-拥有使用权限 2-没有权限
	 */
	public int checkUserPrivilege(AlarmView alarmView, String userId) {
		// A null view or an empty user short-circuits to 2 without touching the cache.
		if (alarmView == null || userId == null || userId.length() == 0) {
			return 2;
		}

		String ownerId = alarmView.getOwnerId();
		// Ownership is checked before any authorization is looked up, so an owner gets 0 even when
		// also listed in the view's authorization.
		if (ownerId.equals(userId)) { // 检查是否拥有者
			return 0;
		}

		// With no authorization row for the view, only the owner has any privilege.
		AlarmViewAuthorization authorization = this
				.getAlarmViewAuthorizationByView(alarmView.getId()); // 检查是否有使用该共享视图的权限
		if (authorization != null) {
			if (this._checkUserAuthorization(authorization, userId)) {
				return 1;
			}
		}

		return 2;
	}

	/**
	 * 检查共享视图授权中是否包含指定用户（授权人员，或授权组织、授权工作组中的用户）
	 * 
	 * @param authorization
	 *            共享视图授权
	 * @param userId
	 *            参与检查是否拥有权限的用户
	 * @return true-已授权 false-未授权
	 */
	private boolean _checkUserAuthorization(
			AlarmViewAuthorization authorization, String userId) {
		// Matching stops at the first hit, in the order person, organization, workgroup. The
		// person list needs no UserManager calls.
		String[] allowUsers = authorization.getAllowPerson();
		if (allowUsers != null && allowUsers.length > 0) {
			for (int i = 0; i < allowUsers.length; i++) {
				if (allowUsers[i].equals(userId)) {
					return true;
				}
			}
		}
		String organizations = authorization.getAllowOrganizationAsString();
		if (organizations != null && organizations.length() > 0) {
			// Example: "o1,o2" gives ["o1","o2"]. Each id is looked up and its user list scanned,
			// and an unknown organization counts as having no users. No trimming is done, so "o1,
			// o2" would look up " o2".
			String[] allowOrganizations = organizations.split(",");
			for (int i = 0; i < allowOrganizations.length; i++) {
				Organization organization = userManager
						.getOrganizationById(allowOrganizations[i]);
				User[] users = organization != null ? organization.getUserList()
						: new User[0];
				for (int j = 0; j < users.length; j++) {
					if (users[j].getId().equals(userId)) {
						return true;
					}
				}
			}
		}
		String workgroups = authorization.getAllowWorkgroupAsString();
		if (workgroups != null && workgroups.length() > 0) {
			// Workgroups are checked from the user's side: the user's parent groups are fetched
			// once and each is tested against the allowed ids, skipping null entries and a null
			// array.
			List<String> allowWorkgroups = Arrays.asList(workgroups.split(","));
			Group[] groups = userManager.getParentGroups(userId);
			for (int i = 0; groups != null && i < groups.length; i++) {
				if (groups[i] != null
						&& allowWorkgroups.contains(groups[i].getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 根据ID获取告警自定义视图
	 * 
	 * @param viewId
	 *            告警自定义视图ID
	 * @return 返回告警自定义视图。无相关ID的告警自定义视图时，返回null。
	 */
	public AlarmView getAlarmViewById(String viewId) {
		// An empty or null id returns null, the same as an id that is not cached.
		if (viewId == null || viewId.length() == 0) {
			return null;
		}

		rlock.lock();
		try {
			// Returns the cached instance itself, so changes a caller makes to it show up in the
			// cache without a database write.
			return this.viewMap.get(viewId);
		} finally {
			rlock.unlock();
		}
	}

	/**
	 * 根据用户ID获取该用户所有权限范围内的告警自定义视图
	 * 
	 * @param userId
	 *            用户ID
	 * @return 返回该用户所有权限范围内的告警自定义视图，按名称拼音排序。无告警自定义视图时，返回null。
	 */
	public List<AlarmView> getAlarmViewsByUser(String userId) {
		// A null or empty user returns null, the same value used for "no views".
		if (userId == null || userId.length() == 0) {
			return null;
		}

		List<AlarmView> list = new ArrayList<AlarmView>();

		rlock.lock();
		try {
			Iterator<AlarmView> iter = this.viewMap.values().iterator();
			while (iter.hasNext()) {
				AlarmView alarmView = iter.next();
				int privilege = this.checkUserPrivilege(alarmView, userId);
				// Owners see their views whatever the status; other authorized users see a view
				// only when its status is 0. Example: a view with status 1 shared with user u2
				// appears for its owner but not for u2.
				if ((privilege == 1 && alarmView.getStatus() == 0)
						|| privilege == 0) {
					// 是拥有者，或是普通用户并且视图状态为0
					list.add(alarmView);
				}
			}
		} finally {
			rlock.unlock();
		}

		// An empty result yields null rather than an empty list. Sorting runs after the lock is
		// released because the list is private to this call.
		if (list.size() > 0) {
			Collections.sort(list, new AlarmViewComparator(userId));
			return list;
		} else {
			return null;
		}
	}

	/**
	 * 根据操作人ID获取创建人的所有告警自定义视图
	 * 
	 * @param creatorId
	 *            操作人ID
	 * @return 返回创建人的所有告警自定义视图，按名称拼音排序。无告警自定义视图时，返回null。
	 */
	public List<AlarmView> getAlarmViewsByOwner(String creatorId) {
		if (creatorId == null || creatorId.length() == 0) {
			return null;
		}

		List<AlarmView> list = new ArrayList<AlarmView>();

		rlock.lock();
		try {
			Iterator<AlarmView> iter = this.viewMap.values().iterator();
			while (iter.hasNext()) {
				AlarmView alarmView = iter.next();
				int privilege = this.checkUserPrivilege(alarmView, creatorId);
				// checkUserPrivilege returns 0 only when OWNER_ID equals creatorId, so this lists
				// exactly the views owned by that id.
				if (privilege == 0) {
					// 操作人拥有视图管理权限
					list.add(alarmView);
				}
			}
		} finally {
			rlock.unlock();
		}

		if (list.size() > 0) {
			Collections.sort(list, new AlarmViewComparator(creatorId));
			return list;
		} else {
			return null;
		}
	}

	/**
	 * 获取所有的告警自定义视图
	 * 
	 * @return 返回所有的告警自定义视图，按名称拼音排序。无告警自定义视图时，返回null。
	 */
	public List<AlarmView> getAllAlarmViews() {
		List<AlarmView> list = new ArrayList<AlarmView>();

		rlock.lock();
		try {
			Iterator<AlarmView> iter = this.viewMap.values().iterator();
			while (iter.hasNext()) {
				AlarmView alarmView = iter.next();
				list.add(alarmView);
			}
		} finally {
			rlock.unlock();
		}

		if (list.size() > 0) {
			// With a null reference user no view counts as one's own, so every view sorts by owner
			// name followed by view name.
			Collections.sort(list, new AlarmViewComparator(null));
			return list;
		} else {
			return null;
		}
	}

	/**
	 * 获取告警自定义视图的授权
	 * 
	 * @param viewId
	 *            告警自定义视图ID
	 * @return 返回告警自定义视图的授权。无相关告警自定义视图授权时，返回null。
	 */
	public AlarmViewAuthorization getAlarmViewAuthorizationByView(String viewId) {
		// Returns the cached authorization object, or null when the view has none or the id is
		// empty.
		if (viewId == null || viewId.length() == 0) {
			return null;
		}

		rlock.lock();
		try {
			return this.authorizationMap.get(viewId);
		} finally {
			rlock.unlock();
		}
	}

	/**
	 * 增加告警自定义视图
	 * 
	 * @param alarmView
	 *            自定义告警视图对象
	 * @return 操作结果
	 */
	public OperationResult createAlarmView(AlarmView alarmView) {
		// Any id already on the argument is replaced with a new UUID before the insert, and the
		// caller's object is cached as is. After success, alarmView.getId() holds the new id.
		if (alarmView == null) {
			return new OperationResult(0, "视图对象为空",
					null);
		}

		// 生成ID
		alarmView.setId(StringUtil.createUUID());
		logger.debug("新增告警视图，ID：" + alarmView.getId());

		// 更新数据库
		try {
			String sql = "insert into TD_TT_ALARM_VIEW(ID,NAME,TYPE,STATUS,"
					+ "OWNER_ID,CREATE_TIME,DESCRIPTION,MO_PATH_INCLUDE,"
					+ "MO_PATH_EXCLUDE,MO_TYPE,ALARM_TYPE,ALARM_GRADE,"
					+ "ALARM_STATE,ALARM_ACK_STATUS,ALARM_TRANS_STATUS,"
					+ "ALARM_CATEGORY,ALARM_SOURCE,ALARM_CODE,"
					+ "WORK_STATUS,ALARM_OCCUR_TIME,ALARM_DISCHARGE_TIME,"
					+ "QUERY_SQL,ALARM_PAGE_SIZE) "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			// The create time is converted inside this try block, so a null create time comes back
			// as the database-failure result rather than as an exception to the caller. Parameter
			// order must match the 23 columns listed above.
			this.jdbcTemplate.update(sql,
					new Object[] { alarmView.getId(), alarmView.getName(),
							alarmView.getType(), alarmView.getStatus(),
							alarmView.getOwnerId(),
							new Timestamp(alarmView.getCreateTime().getTime()),
							alarmView.getDesc(), alarmView.getIncludeMoPath(),
							alarmView.getExcludeMoPath(),
							alarmView.getMoType(), alarmView.getAlarmType(),
							alarmView.getAlarmGrade(),
							alarmView.getAlarmState(),
							alarmView.getAlarmAckStatus(),
							alarmView.getAlarmTransStatus(),
							alarmView.getAlarmCategory(),
							alarmView.getAlarmSource(),
							alarmView.getAlarmCode(), alarmView.getWorkStatus(),							
							alarmView.getAlarmOccurTime(), 
							alarmView.getAlarmDischargeTime(),
							alarmView.getQuerySql(),
							alarmView.getAlarmPageSize()
					});
		} catch (Exception e) {
			logger.error("新增告警视图，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0,
					"更新数据库失败", e);
		}

		// 更新缓存
		this.wlock.lock();
		try {
			// The cache changes only after the insert succeeded, so a database failure leaves the
			// cache and the table agreeing with each other.
			this.viewMap.put(alarmView.getId(), alarmView);
		} finally {
			this.wlock.unlock();
		}

		// 记录操作日志
		try {
			// Logging failures are caught and only written to the application log; the result
			// below stays success.
			this.businessLogger.log(LOG_TYPE, alarmView.getId(), "（添加视图）"
					+ alarmView.toString(), "createAlarmView",
					alarmView.getName(), 0);
		} catch (Exception e) {
			logger.error("新增告警视图，记录操作日志失败：" + e.getMessage(), e);
		}

		// Code 1 marks success; every failure path in this class returns code 0.
		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * 修改告警自定义视图
	 * 
	 * @param alarmView
	 *            自定义告警视图对象
	 * @return 操作结果
	 */
	public OperationResult modifyAlarmView(AlarmView alarmView) {
		if (alarmView == null) {
			return new OperationResult(0, "视图对象为空",
					null);
		}

		// The ID is required because it is the WHERE key; unlike create, no new id is generated.
		String viewId = alarmView.getId();
		if (viewId == null || viewId.length() == 0) {
			return new OperationResult(0, "视图ID为空",
					null);
		}
		logger.debug("修改告警视图，ID：" + alarmView.getId());

		// 更新数据库
		try {
			String sql = "update TD_TT_ALARM_VIEW set NAME=?,TYPE=?,STATUS=?,"
					+ "OWNER_ID=?,MODIFY_TIME=?,DESCRIPTION=?,MO_PATH_INCLUDE=?,"
					+ "MO_PATH_EXCLUDE=?,MO_TYPE=?,ALARM_TYPE=?,"
					+ "ALARM_GRADE=?,ALARM_STATE=?,ALARM_ACK_STATUS=?,"
					+ "ALARM_TRANS_STATUS=?,ALARM_CATEGORY=?,ALARM_SOURCE=?,"
					+ "ALARM_CODE=?,WORK_STATUS=?,ALARM_OCCUR_TIME=?,"
					+ "ALARM_DISCHARGE_TIME=?,QUERY_SQL=?,ALARM_PAGE_SIZE=? "
					+ "where ID=?";
			// MODIFY_TIME comes from the argument, and getModifyTime().getTime() inside the try
			// turns a null value into the database-failure result. CREATE_TIME is not part of the
			// update.
			this.jdbcTemplate.update(sql, new Object[] { alarmView.getName(),
					alarmView.getType(), alarmView.getStatus(),
					alarmView.getOwnerId(),
					new Timestamp(alarmView.getModifyTime().getTime()),
					alarmView.getDesc(), alarmView.getIncludeMoPath(),
					alarmView.getExcludeMoPath(), alarmView.getMoType(),
					alarmView.getAlarmType(), alarmView.getAlarmGrade(),
					alarmView.getAlarmState(), alarmView.getAlarmAckStatus(),
					alarmView.getAlarmTransStatus(),
					alarmView.getAlarmCategory(), alarmView.getAlarmSource(),
					alarmView.getAlarmCode(), alarmView.getWorkStatus(),
					alarmView.getAlarmOccurTime(),
					alarmView.getAlarmDischargeTime(), alarmView.getQuerySql(),
					alarmView.getAlarmPageSize(), alarmView.getId() });
		} catch (Exception e) {
			logger.error("修改告警视图，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0,
					"更新数据库失败", e);
		}

		// 更新缓存
		this.wlock.lock();
		try {
			// The whole cached object is replaced by the argument rather than copied field by
			// field. Fields the caller left unset, such as the create time, are therefore unset in
			// the cache even though the table keeps CREATE_TIME.
			this.viewMap.put(alarmView.getId(), alarmView);
		} finally {
			this.wlock.unlock();
		}

		// 记录操作日志
		try {
			this.businessLogger.log(LOG_TYPE, alarmView.getId(), "（修改视图）"
					+ alarmView.toString(), "modifyAlarmView",
					alarmView.getName(), 0);
		} catch (Exception e) {
			logger.error("修改告警视图，记录操作日志失败：" + e.getMessage(), e);
		}

		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * 修改告警自定义视图状态
	 * 
	 * @param viewId
	 *            告警自定义视图ID
	 * @param newStatus
	 *            新状态
	 * @param operatorId
	 *            操作人ID
	 * @return 操作结果
	 */
	public OperationResult setAlarmViewStatus(String viewId, int newStatus,
			String operatorId) {
		if (viewId == null || viewId.length() == 0) {
			return new OperationResult(0, "视图ID为空",
					null);
		}

		if (operatorId == null || operatorId.length() == 0) {
			return new OperationResult(0, "操作人为空",
					null);
		}

		logger.debug("设置告警视图状态，ID：" + viewId + "， 状态：" + newStatus);

		// 更新数据库
		try {
			// Only the STATUS column changes; MODIFY_TIME is not touched.
			String sql = "update TD_TT_ALARM_VIEW set STATUS=? where ID=?";
			this.jdbcTemplate.update(sql, new Object[] { newStatus, viewId });
		} catch (Exception e) {
			logger.error("设置告警视图状态，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0,
					"更新数据库失败", e);
		}

		// 更新缓存
		AlarmView alarmView = null;
		// The -1 never reaches the log: the null check below returns first, so the log always
		// shows the status read from the cache.
		int oldStatus = -1;
		this.wlock.lock();
		try {
			// The old value is read and the new one set under the same write lock, so concurrent
			// status changes cannot interleave between the two steps.
			alarmView = this.viewMap.get(viewId);
			if (alarmView == null) {
				return new OperationResult(0,
						"视图不存在", null);
			}

			oldStatus = alarmView.getStatus();
			alarmView.setStatus(newStatus);
		} finally {
			this.wlock.unlock();
		}

		// 记录操作日志
		try {
			this.businessLogger.log(LOG_TYPE, viewId, "（设置视图状态）由 " + oldStatus
					+ " 改为 " + newStatus, "setAlarmViewStatus",
					alarmView.getName(), 0);
		} catch (Exception e) {
			logger.error("设置视图状态，记录操作日志失败：" + e.getMessage(), e);
		}

		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * 删除告警自定义视图
	 * 
	 * @param viewId
	 *            告警自定义视图ID
	 * @param operatorId
	 *            操作人ID
	 * @return 操作结果
	 */
	public OperationResult deleteAlarmView(String viewId, String operatorId) {
		if (viewId == null || viewId.length() == 0) {
			return new OperationResult(0, "视图ID为空",
					null);
		}

		if (operatorId == null || operatorId.length() == 0) {
			return new OperationResult(0, "操作人为空",
					null);
		}

		// Existence is checked against the cache before any SQL, so a missing view returns failure
		// with no database work. The view name is also kept here for the log after the entry is
		// removed.
		AlarmView alarmView = this.getAlarmViewById(viewId);
		if (alarmView == null) {
			return new OperationResult(0, "视图不存在",
					null);
		}
		logger.debug("删除告警视图，ID：" + viewId);

		// 更新数据库
		TransactionStatus ts = null;
		try {
			// Passing null gets the default transaction definition. The manager and the template
			// share one DataSource, so both deletes run on the transaction's connection and commit
			// or roll back together.
			ts = this.transactionManager.getTransaction(null); // 事务开始
			String sql1 = "delete from TD_TT_ALARM_VIEW where ID=?";
			this.jdbcTemplate.update(sql1, new Object[] { viewId });
			String sql2 = "delete from TD_TT_ALARM_VIEW_AUTHORIZATION where VIEW_ID=?";
			this.jdbcTemplate.update(sql2, new Object[] { viewId });
			this.transactionManager.commit(ts); // 事务提交
		} catch (Exception e) {
			// Rolls back only when a transaction was obtained and has not finished. If
			// getTransaction itself failed, ts is null and there is nothing to undo.
			if (ts != null && !ts.isCompleted()) {
				this.transactionManager.rollback(ts);
			}
			logger.error("删除告警视图，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0,
					"更新数据库失败", e);
		}

		// 更新缓存
		this.wlock.lock();
		try {
			// Both cache entries are removed, matching the two deletes, so a removed view keeps no
			// authorization in memory.
			this.viewMap.remove(viewId);
			this.authorizationMap.remove(viewId);
		} finally {
			this.wlock.unlock();
		}

		// 记录操作日志
		try {
			this.businessLogger.log(LOG_TYPE, viewId, "（删除视图）",
					"deleteAlarmView", alarmView.getName(),
					0);
		} catch (Exception e) {
			logger.error("删除告警视图，记录操作日志失败：" + e.getMessage(), e);
		}

		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * 更改告警自定义视图拥有人
	 * 
	 * @param viewId
	 *            告警自定义视图ID
	 * @param newOwnerId
	 *            新的拥有人ID
	 * @param operatorId
	 *            操作人ID
	 * @return 操作结果
	 */
	public OperationResult changeAlarmViewOwner(String viewId,
			String newOwnerId, String operatorId) {
		if (viewId == null || viewId.length() == 0) {
			return new OperationResult(0, "视图ID为空",
					null);
		}

		if (operatorId == null || operatorId.length() == 0) {
			return new OperationResult(0, "操作人为空",
					null);
		}

		if (newOwnerId == null || newOwnerId.length() == 0) {
			return new OperationResult(0,
					"视图拥有人为空", null);
		}

		logger.debug("更改告警视图拥有人，ID：" + viewId + "， 新的拥有人：" + newOwnerId);

		// 更新数据库
		try {
			// Only OWNER_ID changes in the table. Ownership decides privilege 0 in
			// checkUserPrivilege, so once the cache is updated the old owner keeps access only
			// through an authorization.
			String sql = "update TD_TT_ALARM_VIEW set OWNER_ID=? where ID=?";
			this.jdbcTemplate.update(sql, new Object[] { newOwnerId, viewId });
		} catch (Exception e) {
			logger.error("更改告警视图拥有人，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0,
					"更新数据库失败", e);
		}

		// 更新缓存
		AlarmView alarmView = null;
		String oldOwnerId = null;
		this.wlock.lock();
		try {
			alarmView = this.viewMap.get(viewId);
			if (alarmView == null) {
				return new OperationResult(0,
						"视图不存在", null);
			}

			// Captured before overwriting so the log entry shows both the old and the new owner
			// id.
			oldOwnerId = alarmView.getOwnerId();
			alarmView.setOwnerId(newOwnerId);
		} finally {
			this.wlock.unlock();
		}

		// 记录操作日志
		try {
			this.businessLogger.log(LOG_TYPE, viewId, "（更改视图拥有人）由 "
					+ oldOwnerId + " 改为 " + newOwnerId, "changeAlarmViewOwner",
					alarmView.getName(), 0);
		} catch (Exception e) {
			logger.error("更改视图拥有人，记录操作日志失败：" + e.getMessage(), e);
		}

		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * 增加授权
	 * 
	 * @param authorization
	 *            授权数据
	 * @return 操作结果
	 */
	public OperationResult addAlarmViewAuthorization(
			AlarmViewAuthorization authorization) {
		if (authorization == null) {
			return new OperationResult(0, "授权对象为空",
					null);
		}
		logger.debug("添加视图授权，视图ID：" + authorization.getViewId());

		// 更新数据库
		try {
			String sql = "insert into TD_TT_ALARM_VIEW_AUTHORIZATION(VIEW_ID,"
					+ "ALLOW_PERSON,ALLOW_ORGANIZATION,ALLOW_WORKGROUP,"
					+ "OPERATOR_ID,OPERATION_TIME) " + "values(?,?,?,?,?,?)";
			// The allow lists are written in their string forms. As with the view times, a null
			// operation time becomes the database-failure result.
			this.jdbcTemplate.update(sql, new Object[] {
					authorization.getViewId(),
					authorization.getAllowPersonAsString(),
					authorization.getAllowOrganizationAsString(),
					authorization.getAllowWorkgroupAsString(),
					authorization.getOperatorId(),
					new Timestamp(authorization.getOperationTime().getTime()) });
		} catch (Exception e) {
			logger.error("添加视图授权，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0,
					"更新数据库失败", e);
		}

		// 更新缓存
		this.wlock.lock();
		try {
			// put replaces any cached authorization for the same view, keeping at most one per
			// view id.
			this.authorizationMap.put(authorization.getViewId(), authorization);
		} finally {
			this.wlock.unlock();
		}

		// 记录操作日志
		try {
			this.businessLogger.log(LOG_TYPE, authorization.getViewId(),
					"（添加视图授权） " + authorization.toString(),
					"addAlarmViewAuthorization", authorization.getViewId(),
					0);
		} catch (Exception e) {
			logger.error("添加视图授权，记录操作日志失败：" + e.getMessage(), e);
		}

		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * 修改授权
	 * 
	 * @param authorization
	 *            共享自定义视图授权对象
	 * @return 操作结果
	 */
	public OperationResult modifyAlarmViewAuthorization(
			AlarmViewAuthorization authorization) {
		if (authorization == null) {
			return new OperationResult(0, "授权对象为空",
					null);
		}
		logger.debug("修改视图授权，视图ID：" + authorization.getViewId());

		// 更新数据库
		try {
			String sql = "update TD_TT_ALARM_VIEW_AUTHORIZATION set "
					+ "ALLOW_PERSON=?,ALLOW_ORGANIZATION=?,ALLOW_WORKGROUP=?,"
					+ "OPERATOR_ID=?,OPERATION_TIME=? where VIEW_ID=?";
			this.jdbcTemplate.update(sql, new Object[] {
					authorization.getAllowPersonAsString(),
					authorization.getAllowOrganizationAsString(),
					authorization.getAllowWorkgroupAsString(),
					authorization.getOperatorId(),
					new Timestamp(authorization.getOperationTime().getTime()),
					authorization.getViewId() });
		} catch (Exception e) {
			logger.error("修改视图授权，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0,
					"更新数据库失败", e);
		}

		// 更新缓存
		this.wlock.lock();
		try {
			// The same replacement as in add; the table row is matched by VIEW_ID.
			this.authorizationMap.put(authorization.getViewId(), authorization);
		} finally {
			this.wlock.unlock();
		}

		// 记录操作日志
		try {
			this.businessLogger.log(LOG_TYPE, authorization.getViewId(),
					"（修改视图授权） " + authorization.toString(),
					"modifyAlarmViewAuthorization", authorization.getViewId(),
					0);
		} catch (Exception e) {
			logger.error("修改视图授权，记录操作日志失败：" + e.getMessage(), e);
		}

		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * 删除授权
	 * 
	 * @param viewId
	 *            共享自定义视图ID
	 * @param operatorId
	 *            操作人ID
	 * @return 操作结果
	 */
	public OperationResult removeAlarmViewAuthorization(String viewId,
			String operatorId) {
		if (viewId == null || viewId.length() == 0) {
			return new OperationResult(0, "视图ID为空",
					null);
		}

		if (operatorId == null || operatorId.length() == 0) {
			return new OperationResult(0, "操作人为空",
					null);
		}

		logger.debug("删除视图授权，视图ID：" + viewId);

		// 更新数据库
		try {
			String sql = "delete from TD_TT_ALARM_VIEW_AUTHORIZATION where VIEW_ID=?";
			this.jdbcTemplate.update(sql, new Object[] { viewId });
		} catch (Exception e) {
			logger.error("删除视图授权，更新数据库失败：" + e.getMessage(), e);
			return new OperationResult(0,
					"更新数据库失败", e);
		}

		// 更新缓存
		AlarmViewAuthorization authorization = null;
		this.wlock.lock();
		try {
			// The cache lookup also supplies the object whose toString goes into the log. A
			// missing entry yields the "授权不存在" failure.
			authorization = this.authorizationMap.get(viewId);
			if (authorization == null) {
				return new OperationResult(0,
						"授权不存在", null);
			}

			this.authorizationMap.remove(viewId);
		} finally {
			this.wlock.unlock();
		}

		// 记录操作日志
		try {
			this.businessLogger.log(LOG_TYPE, viewId, "（删除视图授权） "
					+ authorization.toString(), "removeAlarmViewAuthorization",
					viewId, 0);
		} catch (Exception e) {
			logger.error("删除视图授权，记录操作日志失败：" + e.getMessage(), e);
		}

		return new OperationResult(1, "操作成功", null);
	}

	/**
	 * Builds the template and the transaction manager from the same DataSource; deleteAlarmView
	 * depends on this so its two deletes share one transaction.
	 */
	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new SimpleJdbcTemplate(dataSource);
		this.transactionManager = new DataSourceTransactionManager(dataSource);
	}

	/**
	 * 根据用户ID获取用户名称，如果不能获得有效名称，则返回用户ID
	 * 
	 * @param userId
	 *            用户ID
	 * @return 返回用户名称。如果不能获得有效名称，则返回用户ID。如果用户ID为空，则返回空字符串。
	 */
	private String _getUserName(String userId) {
		// Example: a null id gives "", an id the UserManager does not know gives the id itself,
		// and a known id gives the user's name.
		if (userId == null || userId.length() == 0) {
			return "";
		}

		User user = userManager.getUser(userId);
		return user != null ? user.getName() : userId;
	}

	/**
	 * 获取视图的排序字符串：参照用户自己的视图为空格加视图名称，其他视图为拥有人名称加空格加视图名称
	 * 
	 * @param view
	 *            共享自定义视图对象
	 * @param userId
	 *            参照用户ID
	 * @return 返回字符串
	 */
	private String _getViewSortString(AlarmView view, String userId) {
		String ownerId = view.getOwnerId();
		// Example for reference user u1: u1's view "B" gives " B", and view "A" owned by u2, whose
		// name is Li, gives "Li A". Own views carry no owner name in their key, so they order
		// among themselves by view name only.
		if (ownerId.equals(userId)) {
			return " " + view.getName();
		} else {
			return this._getUserName(ownerId) + " " + view.getName();
		}
	}

	/**
	 * 中文排序器
	 */
	private static final ChineseComparator chineseComparator = new ChineseComparator();
	
	/**
	 * Comparator，自定义视图排序，自己的视图排在前面并按视图名称拼音排序，其他人的视图按拥有者名称+视图名称拼音顺序排序
	 */
	private class AlarmViewComparator implements Comparator<AlarmView> {
		/**
		 * May be null, as in getAllAlarmViews, in which case no view matches as one's own.
		 */
		private String userId;

		private AlarmViewComparator(String userId) {
			this.userId = userId;
		}

		/**
		 * Both keys are rebuilt on every comparison, so each comparison involving another owner's
		 * view calls UserManager.getUser again.
		 */
		public int compare(AlarmView view1, AlarmView view2) {
			String s1 = _getViewSortString(view1, userId);
			String s2 = _getViewSortString(view2, userId);
			return chineseComparator.compare(s1, s2);
		}
	}

	/**
	 * Needed for organization and workgroup checks and for sort keys of views owned by others.
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * Called only after successful writes; each call is wrapped so its exceptions are logged, not
	 * thrown.
	 */
	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}

}
