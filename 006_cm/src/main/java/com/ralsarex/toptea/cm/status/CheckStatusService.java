/*
 * Finds monitored objects of the configured types in tf_tt_mo whose state is 4, reads the time
 * stored in each row's state_notes, and raises an incident through OvsdInteraction for each row
 * whose time is more than a day old. Collaborators are injected through setters, and run needs the
 * data source, config manager, responsible manager and OVSD interaction all set before it is
 * called.
 */
package com.ralsarex.toptea.cm.status;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleInfo;
import com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleManager;
import com.ralsarex.toptea.sysmgr.ovsd.OvsdInteraction;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.log4j.Category;

public class CheckStatusService {

	private Category logger = Category.getInstance(CheckStatusService.class);
	/**
	 * 获取数据源
	 */
	private DataSource dataSource;
	/**
	 * 获取负责人接口
	 */
	private ResponsibleManager responsibleManager;

	/**
	 * CI类型
	 */
	private String type;

	private ConfigManager configManager;

	private OvsdInteraction ovsdInteraction;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public ResponsibleManager getResponsibleManager() {
		return responsibleManager;
	}

	public void setResponsibleManager(ResponsibleManager responsibleManager) {
		this.responsibleManager = responsibleManager;
	}

	public void setConfigManager(ConfigManager _configManager) {
		this.configManager = _configManager;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public OvsdInteraction getOvsdInteraction() {
		return ovsdInteraction;
	}

	public void setOvsdInteraction(OvsdInteraction _ovsdInteraction) {
		this.ovsdInteraction = _ovsdInteraction;
	}

	public void run() {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ResponsibleInfo resinfo;
		// Selects only state 4 rows, with the note holding the time, the id used for every lookup
		// and the path.
		String sql = new StringBuilder("select t.state_notes,t.id,t.path from tf_tt_mo t where t.type in (")
				.append(type).append(") and t.state=4").toString();
		try {
			conn = dataSource.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while (rs.next()) {
				String state = rs.getString("state_notes");
				// state_notes must hold the time between the first [ and ]. A row whose note
				// cannot be read is logged and skipped, and the run goes on with later rows.
				Date date;
				try {
					String utime = state.substring(state.indexOf("[") + 1,
							state.indexOf("]"));
					date = format.parse(utime);
				} catch (Exception e) {
					logger.warn("state_notes unreadable for id " + rs.getString("id"), e);
					continue;
				}
				// The naming path is looked up for every row with a readable time, before the age
				// check.
				String pathName = configManager.getNamingPathById(rs
						.getString("id"));
				// 屏蔽时间超过一天则派发工单
				if ((System.currentTimeMillis() - date.getTime() - 24 * 60 * 60 * 1000) > 0) {
					// The check passed when now minus the note time exceeded 86,400,000 ms; a note
					// one second over a day gives 86,401,000 and qualifies.
					resinfo = responsibleManager.getResponsibleInfo(rs
							.getString("id"));
					// Without responsible information there is no recipient, so no incident is
					// raised for that row.
					if (resinfo == null) {
						continue;
					}

					ovsdInteraction.addIncident(
							new StringBuilder("告警内容:").append("对象为").append(
									pathName).append("主机或数据库屏蔽超时")
									.toString(),
							new StringBuilder("主机(数据库)").append(pathName)
									.append("屏蔽超时").toString(), 3, System
									.currentTimeMillis(), "", "一般", "低", null,
							null, resinfo.getResponsible1());

				}
			}

		} catch (Exception e) {
			// Any failure outside the per-row parse ends the scan, so later rows get no incident
			// on this run.
			logger.error("派发工单错误", e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}

}
