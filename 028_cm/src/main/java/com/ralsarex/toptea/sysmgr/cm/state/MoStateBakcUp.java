/*
 * Background thread that copies MOs in a locked or changing state into the TL_TT_MO_STATE backup
 * table once a week, and then deletes backup rows older than 30 days. The remaining methods read
 * that table back, page by page or as a count, optionally filtered by backup time and MO id. Every
 * method opens its own connection from the injected DataSource and closes it in finally. Failures
 * are logged, and the method returns an empty or zero result instead of throwing.
 */
package com.ralsarex.toptea.sysmgr.cm.state;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1、备份连续时间处于变更中的MO；每7天执行一次，保留30天内数据
 */
public class MoStateBakcUp extends Thread {

	private Log logger = LogFactory.getLog(MoStateBakcUp.class);

	private DataSource source;

	public void setSource(DataSource source) {
		this.source = source;
	}

	/**
	 * Starts the weekly loop; setSource must already have run, because the loop's statements use
	 * the DataSource.
	 */
	public void init() {
		this.start();
	}

	public void run() {
		while (true) {
			try {
				// 1000*60*60*24*7 = 604,800,000 ms, one week, which still fits in an int. The
				// first backup therefore happens a week after start, not at start.
				sleep(1000 * 60 * 60 * 24 * 7);
				backupMo();
				delBackupMo();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and leaves the loop, which is the only way this
				// thread ends.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * 备份MO
	 */
	public void backupMo() {
		Connection conn = null;
		PreparedStatement ps = null;
		String columns = " TYPE,ID,PATH,DN,CAPTION,PERIOD,MAXTIME,description,state,lockUser, state_notes,lock_notes,sort_index,entry_time,state_stack,resource_id,state_lock  ";
		// Copies, in one statement, every MO whose STATE_LOCK is non-zero or whose STATE is 4; the
		// same column list is used for both sides so positions line up.
		String sql = new StringBuilder(" INSERT INTO TL_TT_MO_STATE(")
				.append(columns).append(") SELECT ").append(columns).append(
						" FROM TF_TT_MO  M WHERE M.STATE_LOCK<>0 OR M.STATE=4 ")
				.toString();
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("backupMo", e);
			e.printStackTrace();
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}

	/**
	 * 删除30天之前备份的数据
	 */
	public void delBackupMo() {
		Connection conn = null;
		PreparedStatement ps = null;
		// SYSDATE - 30 is Oracle date arithmetic in days, so rows with a TIME more than 30 days in
		// the past are removed.
		String sql = " DELETE  TL_TT_MO_STATE WHERE  TIME < SYSDATE - 30 ";
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			ps.executeUpdate();
		} catch (Exception e) {
			logger.error("delBackupMo", e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}

	/**
	 * 3、查询备份的MO
	 * 
	 * @param time
	 *            查询时间,格式：2013-12-20
	 * @param moId
	 *            MoId
	 * @param start
	 *            开始行
	 * @param limit
	 *            查询条数
	 * 
	 * @return MoInfo
	 */
	public List<MoInfo> getBackupMo(String time, String moId, int start,
			int limit) {
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;
		// Null or empty filters add no condition; each filter that is used appends a placeholder
		// and its value in the same order, so the bind loop below matches them.
		String sql = " SELECT ROWNUM AS R ,S.* FROM TL_TT_MO_STATE S WHERE 1 = 1 ";
		List<String> params = new ArrayList<String>();
		if (time != null && !"".equals(time)) {
			sql += " AND TIME = ? ";
			params.add(time);
		}
		if (moId != null && !"".equals(moId)) {
			sql += " AND ID = ? ";
			params.add(moId);
		}
		// Pages by the inner ROWNUM: start=20, limit=10 binds 20 and 30, giving rows 21 through
		// 30.
		sql = "SELECT * FROM ( " + sql + " )  T WHERE t.r > ? AND t.r <= ?";
		List<MoInfo> result = new ArrayList<MoInfo>();
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			int index = 1;
			for (String param : params) {
				ps.setString(index++, param);
			}
			ps.setInt(index++, start);
			ps.setInt(index, start + limit);
			rs = ps.executeQuery();
			while (rs.next()) {
				MoInfo info = new MoInfo();
				info.setState(rs.getString("STATE"));
				info.setLockUser(rs.getString("LOCKUSER"));
				info.setStateNotes(rs.getString("STATE_NOTES"));
				info.setStateLock(rs.getInt("STATE_LOCK"));
				info.setLockNotes(rs.getString("LOCK_NOTES"));
				info.setDn(rs.getString("ID"));
				result.add(info);
			}
			return result;
		} catch (Exception e) {
			logger.error("getBackupMo", e);
			// A failure returns the rows read so far, possibly none, instead of throwing.
			return result;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * 4、查询备份MO记录数据
	 * 
	 * @param time
	 *            查询时间,格式：2013-12-20
	 * @param moId
	 *            MoId
	 * 
	 * @return 记录条数
	 */
	public int countBackupMo(String time, String moId) {
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = " SELECT COUNT(*) FROM TL_TT_MO_STATE WHERE 1 =1 ";
		List<String> params = new ArrayList<String>();
		if (time != null && !"".equals(time)) {
			sql += " AND TIME= ? ";
			params.add(time);
		}
		if (moId != null && !"".equals(moId)) {
			sql += " AND ID = ? ";
			params.add(moId);
		}
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			int index = 1;
			for (String param : params) {
				ps.setString(index++, param);
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (Exception e) {
			logger.error("countBackupMo", e);
			return 0;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

	/**
	 * 5、查询备份时间
	 * 
	 * @return 时间
	 */
	public List<String> countBackupMo() {
		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "SELECT DISTINCT(TIME) FROM TL_TT_MO_STATE ORDER BY TIME DESC";
		List<String> result = new ArrayList<String>();
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			return result;
		} catch (Exception e) {
			logger.error("countBackupMo", e);
			return result;
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
	}

}
