/*
 * Background thread that, once an hour, reads every row of tf_tt_alarm_responsible and compares
 * each row's eight responsible slots with the copy the ResponsibleManager returns for the same
 * moId, logging each mismatch without changing either side. After the comparison it calls loadTree
 * while holding the ResponsibleManager.OP_LOCK monitor, and it logs the time taken by both phases.
 * The setters must supply the DataSource and ResponsibleManager before start is called; init does
 * nothing.
 */
package com.ralsarex.toptea.sysmgr.fm.responsible;

import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 告警责任人同步线程类<br>
 * 
 */
public class SynResponsible extends Thread {
	/**
	 * 数据源
	 */
	private DataSource dataSource;

	/**
	 * 告警责任管理接口
	 */
	private ResponsibleManager responsibleManager;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setResponsibleManager(ResponsibleManager responsibleManager) {
		this.responsibleManager = responsibleManager;
	}

	public SynResponsible() {
	}

	public void init() {
	}

	private Log logger = LogFactory.getLog(SynResponsible.class);

	public void run() {
		while (true) {
			try {
				long l = 0;
				l = System.currentTimeMillis();

				// 开始进行比较了
				try {
					List<ResponsibleInfo> all = this.getAllResponsible();
					// A null or empty table skips this round. The finally block still sleeps one
					// hour before the next round starts.
					if (all == null || all.size() == 0) {
						continue;
					}
					for (ResponsibleInfo info : all) {
						// Looks up the manager's cached record for this object id; a row with no
						// cache entry is logged with a null cache and skipped.
						ResponsibleInfo cache = responsibleManager.getResponsibleInfo(info.getMoId());
						if (info == null) {
							continue;
						}
						if (cache == null) {
							logger.info("不同的内存数据，DB："
									+ ToStringBuilder.reflectionToString(info)
									+ ", cache: " + cache);
							continue;
						}
						// All eight slots must match under compareStr, where two nulls count as
						// equal but null and an empty string do not.
						if (compareStr(info.getResponsible1(), cache
								.getResponsible1())
								&& compareStr(info.getResponsible2(), cache
										.getResponsible2())
								&& compareStr(info.getResponsible3(), cache
										.getResponsible3())
								&& compareStr(info.getResponsible4(), cache
										.getResponsible4())
								&& compareStr(info.getResponsible5(), cache
										.getResponsible5())
								&& compareStr(info.getResponsible6(), cache
										.getResponsible6())
								&& compareStr(info.getResponsible7(), cache
										.getResponsible7())
								&& compareStr(info.getResponsible8(), cache
										.getResponsible8())) {
							continue;
						}
						// 出现不同的信息了
						logger.info("不同的内存数据，DB："
								+ ToStringBuilder.reflectionToString(info)
								+ ", cache: "
								+ ToStringBuilder.reflectionToString(cache));
					}
				} catch (Exception e) {
					// A failure while comparing is only logged, so the tree reload below still
					// runs in this round.
					logger.error("compare", e);
				}

				logger.info("compare耗时："
						+ (System.currentTimeMillis() - l));
				// The timer restarts here, so the second log line measures only the reload.
				l = System.currentTimeMillis();
				// An unchecked exception from loadTree is not caught in run; the finally block
				// still sleeps, and after that the exception ends the thread.
				synchronized (ResponsibleManager.OP_LOCK) {
					// 需要锁定，强制其它的操作需要在load完成后方可进行
					this.responsibleManager.loadTree();
				}
				logger.info("synchronized耗时："
						+ (System.currentTimeMillis() - l));
			} finally {
				try {
					// 1 * 60 * 60 * 1000 = 3,600,000 ms, which is one hour between rounds. An
					// interrupt is logged and ends the thread.
					sleep(1 * 60 * 60 * 1000);
				} catch (InterruptedException e) {
					logger.error("", e);
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * 比较两个字符串是否相等
	 * 
	 * @param str1
	 *            String
	 * @param str2
	 *            String
	 * @return boolean
	 */
	public boolean compareStr(String str1, String str2) {
		// Null-safe equality: null equals only null; otherwise String.equals decides, so
		// differences in case or whitespace count as mismatches.
		if (str1 == null) {
			if (str2 == null) {
				return true;
			}
			return false;
		} else {
			if (str1.equals(str2)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 获得所有的责任人动态信息，用于每次刷新内存
	 * 
	 * @return List<ResponsibleInfo>
	 */
	public List<ResponsibleInfo> getAllResponsible() {
		Connection conn = null;
		PreparedStatement ps = null;
		String sql = "";
		ResultSet rs = null;
		// The list is created before the query, so a failure partway through returns the rows read
		// so far instead of null; the exception is only logged.
		List<ResponsibleInfo> result = new ArrayList<ResponsibleInfo>();
		try {
			sql = " select * from tf_tt_alarm_responsible ";
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				ResponsibleInfo info = new ResponsibleInfo();
				info.setId(rs.getString("id"));
				info.setMoId(rs.getString("mo_id"));
				info.setResponsible1(rs.getString("responsible1"));
				info.setResponsible2(rs.getString("responsible2"));
				info.setResponsible3(rs.getString("responsible3"));
				info.setResponsible4(rs.getString("responsible4"));
				info.setResponsible5(rs.getString("responsible5"));
				info.setResponsible6(rs.getString("responsible6"));
				info.setResponsible7(rs.getString("responsible7"));
				info.setResponsible8(rs.getString("responsible8"));
				// A null ctime leaves the field at 0; an ISCHILD value of 1 sets the child flag
				// and any other value clears it.
				Timestamp ts = rs.getTimestamp("ctime");
				if (ts != null) {
					info.setCtime(ts.getTime());
				}
				info.setChild(rs.getInt("ISCHILD") == 1);
				result.add(info);
			}
			return result;
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
		return result;
	}

}
