package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.activemq.MessageCenter;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;

public class ConfigManagerImpl implements ConfigManager {
	private DataSource source;
	private org.apache.log4j.Category logger = org.apache.log4j.Category.getInstance(ConfigManager.class);
	private BusinessLogger businessLogger;
	private CodeManager codeManager;
	private ConcurrentHashMap<String, MoInfo> allMo = new ConcurrentHashMap(8192);
	private List allOnlineMo = new ArrayList();
	private TopicEventCenter topicEventCenter;
	private ConfigViewModel cvm;
	private ConfigViewModel relationCvm;
	private MessageCenter messageCenter;
	
	private void fireUpdateMetadata(MetadataInfo oldMeta, MetadataInfo newMeta) {
		Map param = new HashMap();
		param.put("type", "updateMetadata");
		param.put("newMetadata", newMeta);
		// The local event leaves out oldMetadata when it is null, but the message below always has
		// that key, possibly holding null.
		if (oldMeta != null){
			param.put("oldMetadata", oldMeta);
		}
		this.topicEventCenter.publishEvent("cm", new MapEvent(this, param));
        HashMap metaMap = new HashMap();
        metaMap.put("MSG_ACT_ID", "CM_U_META");
        metaMap.put("newMetadata", newMeta);
        metaMap.put("oldMetadata", oldMeta);
        metaMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
        this.messageCenter.publishMessage("CM", metaMap);
	}

	private void fireUpdateMo(MoInfo oldMo, MoInfo newMo,
			boolean changeBaseAttr, boolean changeAttr, boolean changeConn,
			int source) {
		Map param = new HashMap();
		param.put("type", "updateMo");
		param.put("newMo", newMo);
		param.put("oldMo", oldMo);
		param.put("changeMoBase", Boolean.valueOf(changeBaseAttr));
		param.put("changeMoAttr", Boolean.valueOf(changeAttr));
		param.put("changeMoConn", Boolean.valueOf(changeConn));
		param.put("source", Integer.valueOf(source));
		this.topicEventCenter.publishEvent("cm", new MapEvent(this, param));
        // The message carries only the id when dot path, caption, dn, store period and max store
        // time are all unchanged, and the whole object otherwise. newMo's dot path, caption and dn
        // must be non-null, or equals throws.
        if ((newMo.getDotPath().equals(oldMo.getDotPath())) && (newMo.getCaption().equals(oldMo.getCaption())) && (newMo.getDn().equals(oldMo.getDn())) && (newMo.getStorePeriod() == oldMo.getStorePeriod()) && (newMo.getMaxStoreTime() == oldMo.getMaxStoreTime()))
        {
          HashMap moMap = new HashMap();
          moMap.put("MSG_ACT_ID", "CM_U_MO");
          moMap.put("newMo", newMo.getId());
          moMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
          this.messageCenter.publishMessage("CM", moMap, false, true);
        }
        else
        {
          // This writes ownerId onto newMo itself before it is published, so the change stays on
          // the caller's object.
          if (newMo.getOwner() != null) {
            newMo.setOwnerId(newMo.getOwner().getId());
          }
          HashMap moMap = new HashMap();
          moMap.put("MSG_ACT_ID", "CM_U_MO");
          moMap.put("newMo", newMo);
          moMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
          this.messageCenter.publishMessage("CM", moMap, false, true);
        }
	}

    private void fireRemoveMetadata(String type)
    {
      Map param = new HashMap();
      param.put("type", "removeMetadata");
      param.put("metadatatType", type);
      this.topicEventCenter.publishEvent("cm", new MapEvent(this, param));
      HashMap metaMap = new HashMap();
      metaMap.put("MSG_ACT_ID", "CM_R_META");
      metaMap.put("metadatatType", type);
      metaMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
      this.messageCenter.publishMessage("CM", metaMap);
    }

	/**
	 * Local listeners get every removed id and the list, while the message carries only
	 * parentMoId.
	 */
	private void fireRemoveMo(String[] moIds, String parentMoId, List orsDelList) {
		Map param = new HashMap();
		param.put("type", "removeMo");
		param.put("moId", moIds);
		param.put("moList", orsDelList);
		this.topicEventCenter.publishEvent("cm", new MapEvent(this, param));
        HashMap moMap = new HashMap();
        moMap.put("MSG_ACT_ID", "CM_R_MO");
        moMap.put("moId", parentMoId);
        moMap.put("TIME", Long.valueOf(System.currentTimeMillis()));
        this.messageCenter.publishMessage("CM", moMap);
	}

	public ConfigViewModel getConfigViewModel(boolean isLoadRelation) {
		if (isLoadRelation) {
			return this.relationCvm;
		}

		return this.cvm;
	}

	public ConfigViewModel getConfigViewModel() {
		return this.cvm;
	}

	public String getNamingPath(String id) {
		return getNamingPathById(id);
	}

	public String getNamingPathById(String id) {
		// A null or empty id gives the caption of the root (empty) path.
		if ((id == null) || (id.length() == 0)) {
			return getConfigViewModel().getPathCaption(new short[0]);
		}
		MoInfo mo = findMoById(id);
		if (mo != null)
			return getConfigViewModel().getPathCaption(mo.getPath());
		// An id not found in allMo is turned into a path by BeanUtil. If that fails the error is
		// logged and null is returned.
		try {
			return getConfigViewModel().getPathCaption(
					BeanUtil.getIdbyDotId(id));
		} catch (Exception e) {
			this.logger.error("获取节点全路径失败", e);
		}
		return null;
	}

	public String getNamingPathByPath(short[] path) {
		if ((path == null) || (path.length == 0)) {
			return getConfigViewModel().getPathCaption(new short[0]);
		}
		return getConfigViewModel().getPathCaption(path);
	}

	public String getMoAttribute(MoInfo mo, String expression) {
		if (expression == null) {
			return null;
		}
		// A quoted literal is returned without its quotes, so "'abc'" gives "abc". A lone "'" or a
		// missing closing quote gives null.
		if (expression.startsWith("'")) {
			if ((expression.length() <= 1) || (!expression.endsWith("'"))) {
				return null;
			}
			return expression.substring(1, expression.length() - 1);
		}

		// For "a.b", the value of attribute a is used as an object id and b is looked up on that
		// object. A leading "." is not split.
		int index = expression.indexOf(".");
		if (index > 0) {
			return getMoAttribute(mo.getAttribute(expression.substring(0,
					index)), expression.substring(index + 1));
		}
		return mo.getAttribute(expression);
	}

	public String getMoAttribute(String moId, String expression) {
		if (moId == null)
			return null;
		MoInfo mo = (MoInfo) this.allMo.get(moId);
		if (mo == null) {
			return null;
		}
		return getMoAttribute(mo, expression);
	}

	public void updateConnections(ConnectionInfo[] conns) {
		// 标记：0 新增，1 更新，-1 忽略
		byte[] flags = new byte[conns.length];
		for (int i = 0; i < conns.length; i++) {
			// Type 3 connections are never written or cached here.
			if (conns[i].getConnectionType() == 3) {
				flags[i] = -1;
			} else {
				MoInfo fromMo = (MoInfo) this.allMo.get(conns[i]
						.getFromMoId());
				MoInfo toMo = (MoInfo) this.allMo.get(conns[i].getToMoId());
				// A connection is skipped if an endpoint is not in allMo or both ends are the same
				// object.
				if ((fromMo == null) || (toMo == null) || (fromMo == toMo)) {
					flags[i] = -1;
				} else {
					List connections = fromMo.getConnections();
					flags[i] = 0;
					// This is the same list lock the cache pass takes before removing entries.
					synchronized (connections) {
						Iterator iter = connections.iterator();
						while (iter.hasNext()) {
							ConnectionInfo conn = (ConnectionInfo) iter
									.next();
							// Only the first like() match decides. It is an update when neither
							// side is type 3 and the two differ by equals or by name, and it is
							// ignored otherwise. With no match the connection is added.
							if (conn.like(conns[i])) {
								if ((conn.getConnectionType() != 3) && (conns[i].getConnectionType() != 3) && ((!conn
										.equals(conns[i])) || (!StringUtil
										.equals(conn.getName(), conns[i]
												.getName())))) {
									flags[i] = 1;
								} else {
									flags[i] = -1;
								}

								break;
							}
						}
					}
				}
			}
		}

		Connection con = null;
		PreparedStatement addStmt = null;
		PreparedStatement updateStmt = null;
		try {
			con = this.source.getConnection();
			updateStmt = con
					.prepareStatement("update TF_TT_CONNECTION set from_mo_id=?,to_mo_id=?,type=?,direction=?,name=? where (from_mo_id=? and to_mo_id=?) or (from_mo_id=? and to_mo_id=?)");
			addStmt = con
					.prepareStatement("insert into tf_tt_connection(from_mo_id,to_mo_id,type,direction,name) values(?,?,?,?,?)");
			for (int i = 0; i < flags.length; i++) {
				switch (flags[i]) {
				case 0:
					addStmt.setString(1, conns[i].getFromMoId());
					addStmt.setString(2, conns[i].getToMoId());
					addStmt.setByte(3, conns[i].getConnectionType());
					addStmt.setByte(4, conns[i].getDirection());
					addStmt.setString(5, conns[i].getName());
					addStmt.addBatch();
					break;
				case 1:
					updateStmt.setString(1, conns[i].getFromMoId());
					updateStmt.setString(2, conns[i].getToMoId());
					updateStmt.setByte(3, conns[i].getConnectionType());
					updateStmt.setByte(4, conns[i].getDirection());
					updateStmt.setString(5, conns[i].getName());
					updateStmt.setString(6, conns[i].getFromMoId());
					updateStmt.setString(7, conns[i].getToMoId());
					updateStmt.setString(8, conns[i].getToMoId());
					updateStmt.setString(9, conns[i].getFromMoId());
					updateStmt.addBatch();
					break;
				}
			}
			// Inserts run before updates.
			addStmt.executeBatch();
			updateStmt.executeBatch();
		} catch (SQLException e) {
			this.logger.error("", e);
			// On SQLException the cache and the business log are left as they were.
			return;
		} finally {
			BeanUtil.closeResource(addStmt, updateStmt, con);
		}
		// Both endpoints are looked up again, and a connection is dropped if either end is gone or
		// both are the same.
		for (int i = 0; i < conns.length; i++)
			if (flags[i] != -1) {
				MoInfo fromMo = (MoInfo) this.allMo.get(conns[i]
						.getFromMoId());
				MoInfo toMo = (MoInfo) this.allMo.get(conns[i].getToMoId());
				if ((fromMo != null) && (toMo != null) && (fromMo != toMo)) {
					// For an update every like() entry is removed from both ends first, so each
					// end ends up with just the new instance.
					if (flags[i] == 1) {
						List connections = fromMo.getConnections();
						synchronized (connections) {
							Iterator iter = connections.iterator();
							while (iter.hasNext()) {
								ConnectionInfo conn = (ConnectionInfo) iter
										.next();
								if (conn.like(conns[i])) {
									iter.remove();
								}
							}
						}
						connections = toMo.getConnections();
						synchronized (connections) {
							Iterator iter = connections.iterator();
							while (iter.hasNext()) {
								ConnectionInfo conn = (ConnectionInfo) iter
										.next();
								if (conn.like(conns[i])) {
									iter.remove();
								}
							}
						}
						StringBuffer sb = new StringBuffer();
						sb.append("更新").append(fromMo.getCaption()).append("(")
								.append(fromMo.getId()).append(")").append("和")
								.append(toMo.getCaption()).append("(")
								.append(toMo.getId()).append(")").append(
										"的关联关系为:");
						sb.append(conns[i]);
						this.businessLogger.log("cm", fromMo.getId(), sb
								.toString());
					} else if (flags[i] == 0) {
						this.businessLogger.log("cm", fromMo.getId(),
								"增加关联关系:" + conns[i]);
					}
					// The same ConnectionInfo instance goes into both endpoints' lists.
					fromMo.getConnections().add(conns[i]);
					toMo.getConnections().add(conns[i]);
				}
			}
	}

	public void updateMoState(String moId, String state,
			boolean modifySubMosState) {
		updateMoState(moId, null, state, modifySubMosState, null);
	}

	/**
	 * 修改对象状态
	 * 
	 * @param moId
	 *            对象Id
	 * @param oldState
	 *            原始状态
	 * @param newState
	 *            目标状态
	 * @param modifySubMosState
	 *            是否同步修改子节点状态
	 * @param stateNote
	 *            状态说明
	 */
	public void updateMoState(String moId, String oldState, String newState,
			boolean modifySubMosState, String stateNote) {
		// An empty oldState means "any state", the same as null.
		if ((oldState != null) && (oldState.length() == 0)) {
			oldState = null;
		}
		MoInfo mo = (MoInfo) this.allMo.get(moId);
		if (null == mo)
			return;
		String path = mo.getDotPath();
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = this.source.getConnection();
			if (modifySubMosState) {
				if (oldState == null || "".equals(oldState)) {
					if (newState.equals("-1")){
						stmt = con
								.prepareStatement(" update tf_tt_mo set state=?,state_notes=?  where path=? or path like ? "
								+ " and nvl(STATE_LOCK,0)!=1");
					}
					else{
						// 不修改状态为-1的对象
						stmt = con
								.prepareStatement(" update tf_tt_mo set state=?,state_notes=?  where (path=? or path like ? "
								+ " and nvl(STATE_LOCK,0)!=1 )"
								+ "and state!='-1'");
					}
					stmt.setString(1, newState);
					if (stateNote != null && stateNote.trim().length() > 0) {
						stmt.setString(2, stateNote.trim());
					} else {
						// A blank or whitespace-only note is stored as SQL NULL. The single-object
						// branch below does not write state_notes at all.
						stmt.setNull(2, Types.VARCHAR);
					}
					stmt.setString(3, path);
					// The LIKE pattern picks out descendants by dot path. For example, path "1.2"
					// matches "1.2.5" but not "1.23".
					stmt.setString(4, path + ".%");
				} else {
					stmt = con
							.prepareStatement(" update tf_tt_mo set state=?,state_notes=?  where (path=? or path like ?) "
									+ " and state=? and nvl(STATE_LOCK,0)!=1");
					stmt.setString(1, newState);
					if (stateNote != null && stateNote.trim().length() > 0) {
						stmt.setString(2, stateNote.trim());
					} else {
						stmt.setNull(2, Types.VARCHAR);
					}
					stmt.setString(3, path);
					stmt.setString(4, path + ".%");
					stmt.setString(5, oldState);
				}
			} else {
				stmt = con
						.prepareStatement("update tf_tt_mo set state=? where (id=? and nvl(STATE_LOCK,0)!=1)");
				stmt.setString(1, newState);
				stmt.setString(2, moId);
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			this.logger.error("修改对象状态出现异常!", e);
			// A DB failure is rethrown, and the cache, the online set and the business log are not
			// touched.
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, con);
		}
		try {
			// A failed refresh of the online set is only logged at debug level and does not stop
			// the update.
			allOnlineMo();
		} catch (Exception e) {
			this.logger.debug("修改对象状态时，更新下线设备对象集出错！", e);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("修改对象");
		if (modifySubMosState)
			sb.append("及子对象");
		sb.append("的状态：");
		if (oldState != null)
			sb.append("原有状态-").append(this.codeManager.getCodeCaption("MO_STATE", oldState));
		sb.append("更改为-").append(this.codeManager.getCodeCaption("MO_STATE", newState));
		if (stateNote != null)
			sb.append("，注释：").append(stateNote);
		try {

			this.businessLogger.log("cm", moId, sb.toString());
		} catch (Exception e) {
			this.logger.debug("修改对象状态日志入库失败！", e);
		}
		// The lock is read again from the DB on a separate connection. The cache is changed only
		// if the object is unlocked and, when cascading with a given oldState, its cached state
		// still equals oldState, matching the SQL state=? filter.
		int stateLock = getMoStateLock(moId);
		if ((stateLock != 1) && 
				(!modifySubMosState || oldState == null || mo.getState().equals(oldState))) {
			mo.setState(newState);
			mo.setStateNotes(stateNote);
			this.allMo.remove(moId);
			this.allMo.put(moId, mo);
		}

		if (modifySubMosState) {
			setSubMoState(mo, oldState, newState, stateNote);
		}
	}

	// 特别说明：该函数只能取得DB中的相关数据，而不访问Config里面的原始缓存数据
	/**
	 * 获取对象状态的锁定标记
	 * 
	 * @param moid
	 *            对象id
	 * @return 锁定标记
	 */
	public int getMoStateLock(String moid) {
		int stateLock = 0;
		String sql = "select STATE_LOCK from TF_TT_MO where ID=?";
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			con = this.source.getConnection();
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, moid);
			rs = pstmt.executeQuery();
			// If several rows come back the last one wins. With no row, or with a SQL NULL, getInt
			// gives 0, which means unlocked.
			while (rs.next()) {
				stateLock = rs.getInt("STATE_LOCK");
			}
		} catch (SQLException e) {
			this.logger.error("对象状态的锁定操作出现异常！", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(rs, pstmt, con);
		}
		return stateLock;
	}

	/**
	 * 设置对象状态锁定
	 * 
	 * @param moId
	 *            对象标识
	 * @param stateLock
	 *            状态锁,0 或空为解锁,1为锁定
	 * @param recurse
	 *            是否递归级联
	 */
	public void stateLock(String moId, String stateLock, boolean recurse) {
		MoInfo mo = (MoInfo) this.allMo.get(moId);
		if (null == mo)
			return;

		// Null or empty is treated as "0". Any other non-numeric value makes parseInt throw
		// NumberFormatException, which is not caught here, so the update never runs.
		if (stateLock == null || "".equals(stateLock))
			stateLock = "0";
		String path = mo.getDotPath();
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = this.source.getConnection();
			if (recurse) {
				stmt = con
						.prepareStatement("update tf_tt_mo set state_lock=? where (path=? or path like ?)");
				stmt.setInt(1, Integer.parseInt(stateLock));
				stmt.setString(2, path);
				stmt.setString(3, path + ".%");
			} else {
				stmt = con
						.prepareStatement("update tf_tt_mo set state_lock=? where id=?");
				stmt.setInt(1, Integer.parseInt(stateLock));
				stmt.setString(2, moId);
			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			this.logger.error("锁定对象状态异常！", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, con);
		}
		try {
			// The DB has already been updated at this point, so a cache failure is rethrown
			// without undoing the DB change.
			_updateMoStateLockCache(mo, Integer.parseInt(stateLock), recurse);
		} catch (Exception e) {
			this.logger.error("锁定对象状态时，更新内存失败！", e);
			throw new BaseException(e);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("对象");
		if (recurse)
			sb.append("及子对象");
		// Only "1" is logged as locked. Any other number, for example "2", is logged as unlocked.
		if ("1".equals(stateLock))
			sb.append("锁定成功");
		else
			sb.append("解锁成功");

		this.businessLogger.log("cm", moId, sb.toString());
	}

	/**
	 * Recursion follows findMoByOwnerMo, so the call depth equals the depth of the subtree.
	 */
	private void _updateMoStateLockCache(MoInfo mo, int stateLock, boolean recurse) {
		mo.setStateLock(stateLock);
		if (recurse) {
			MoInfo[] subMos = findMoByOwnerMo(mo.getId());
			if ((subMos != null) && (subMos.length > 0))
				for (int i = 0; i < subMos.length; i++)
					_updateMoStateLockCache(subMos[i], stateLock, recurse);
		}
	}

	/**
	 * 增加对象/子对象状态规则
	 * 
	 * @param id
	 *            主键，不能为空
	 * @param moId
	 *            对象id，不能为空
	 * @param modifySubMosState
	 *            是否同时修改子对象状态 1:修改 0或空：不修改
	 * @param bstate
	 *            转换前的状态
	 * @param lstate
	 *            转换后的状态
	 * @param timerCtrol
	 *            是否使用定时器
	 * @param btime
	 *            定时器指定的时间
	 * @param ltime
	 *            恢复状态的时间
	 * @param note
	 *            注释
	 * @param bscriptId
	 *            bstate对应的脚本
	 * @param lscriptId
	 *            lstate对应的脚本
	 */
	public void addMoStateLog(String id, String moId, String modifySubMosState,
			String bstate, String lstate, String timerCtrol, String btime,
			String ltime, String note, String bscriptId, String lscriptId) {
		// A null id or moId returns silently, so nothing is stored or logged.
		if (id == null) {
			return;
		}
		if (moId == null) {
			return;
		}
		if (modifySubMosState == null) {
			modifySubMosState = "0";
		}
		if (timerCtrol == null) {
			timerCtrol = "";
		}
		if (bstate == null) {
			bstate = "";
		}
		if (lstate == null) {
			lstate = "";
		}
		if (btime == null) {
			btime = "";
		}
		if (ltime == null) {
			ltime = "";
		}
		if (note == null) {
			note = "";
		}
		if (bscriptId == null) {
			bscriptId = "";
		}
		if (lscriptId == null) {
			lscriptId = "";
		}

		int stateLock = 0;
		// The lock stored with the rule is a copy of the object's DB lock at creation time.
		stateLock = getMoStateLock(moId);

		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = this.source.getConnection();
			stmt = con
					.prepareStatement("insert into TF_TT_MO_STATE(ID,MOID,INCLUDESUB,BSTATE,LSTATE,TIMERCTROL,BTIME,LTIME,BSCRIPTID,LSCRIPTID,NOTE,STATE_LOCK) values(?,?,?,?,?,?,?,?,?,?,?,?)");

			stmt.setString(1, id.trim());
			stmt.setString(2, moId.trim());
			// This value is stored untrimmed, and the log mentions sub-objects only for exactly
			// "1".
			stmt.setString(3, modifySubMosState);
			stmt.setString(4, bstate.trim());
			stmt.setString(5, lstate.trim());
			stmt.setString(6, timerCtrol.trim());
			// btime and ltime are stored untrimmed, unlike the other text fields.
			stmt.setString(7, btime);
			stmt.setString(8, ltime);
			stmt.setString(9, bscriptId.trim());
			stmt.setString(10, lscriptId.trim());
			stmt.setString(11, note.trim());
			stmt.setInt(12, stateLock);

			stmt.executeUpdate();
		} catch (SQLException e) {
			this.logger.error("", e);
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, con);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("（增添规则）").append("对象");
		if ("1".equals(modifySubMosState))
			sb.append("及子对象");
		sb.append("的状态：");
		// bstate is never null here, so this always runs. An empty bstate is logged as "all
		// states".
		if (bstate != null) {
			if ("".equals(bstate)) {
				sb.append("原有状态-").append("所有状态");
			} else {
				sb.append("原有状态-").append(this.codeManager.getCodeCaption("MO_STATE", bstate));
			}
		}
		MoInfo mo = (MoInfo) this.allMo.get(moId);
		sb.append("在").append(btime);
		sb.append("更改为-").append(this.codeManager.getCodeCaption("MO_STATE", lstate));
		if ((ltime != null) && (!"".equals(ltime))) {
			if (bstate != null) {
				if ("".equals(bstate)) {
					sb.append("，并于").append(ltime).append("恢复到状态-").append("原状态");
				} else {
					sb.append("，并于").append(ltime).append("恢复到状态-").append(this.codeManager.getCodeCaption("MO_STATE", bstate));
				}
			}
		}
		if (note != null)
			sb.append("，注释：").append(note);

		this.businessLogger.log("cm", moId, sb.toString(), "create mo_state_log", id, 0);
	}

}
