package com.ralsarex.toptea.sysmgr.checker.impl;

import com.ralsarex.toptea.sysmgr.checker.Checker;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;
import com.ralsarex.toptea.sysmgr.checker.SimpleChecker;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 检查项存于 TD_TT_CHECKER(ID 为对象ID或类型名)，各级阀值存于 TD_TT_CHECKER_ITEM(KIND 为 number、change、
 * expression、string、time)。
 */
public class CheckerManagerImpl implements CheckerManager {
	private Log logger = LogFactory.getLog(CheckerManagerImpl.class);

	private DataSource dataSource;

	private ConfigManager configManager;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public Checker[] findMoChecker(String moId) {
		return load(moId).values().toArray(new Checker[0]);
	}

	public Checker[] findMoEffectiveChecker(String moId) {
		MoInfo mo = configManager.findMoById(moId);
		return mo == null ? findMoChecker(moId) : findMoEffectiveChecker(mo);
	}

	public Checker[] findMoEffectiveChecker(MoInfo mo) {
		Map<String, CheckerInfoEntity> checkers = load(mo.getId());
		for (MetadataInfo type = mo.getType(); type != null; type = type.getExtend()) {
			putAbsent(checkers, load(type.getType()));
		}
		return checkers.values().toArray(new Checker[0]);
	}

	public Checker[] findTypeEffectiveChecker(String type) {
		Map<String, CheckerInfoEntity> checkers = load(type);
		MetadataInfo meta = configManager.findMetadataByType(type);
		for (meta = meta == null ? null : meta.getExtend(); meta != null; meta = meta.getExtend()) {
			putAbsent(checkers, load(meta.getType()));
		}
		return checkers.values().toArray(new Checker[0]);
	}

	private void putAbsent(Map<String, CheckerInfoEntity> to, Map<String, CheckerInfoEntity> from) {
		for (Map.Entry<String, CheckerInfoEntity> e : from.entrySet()) {
			if (!to.containsKey(e.getKey())) {
				to.put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * 设在该ID上的检查项，以名字为键
	 */
	private Map<String, CheckerInfoEntity> load(String id) {
		Map<String, CheckerInfoEntity> result = new LinkedHashMap<String, CheckerInfoEntity>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			ps = conn.prepareStatement("select * from TD_TT_CHECKER where ID=? order by NAME");
			ps.setString(1, id);
			rs = ps.executeQuery();
			List<String[]> rows = new ArrayList<String[]>();
			while (rs.next()) {
				rows.add(new String[] { rs.getString("NAME"), rs.getString("EXPRESSION"), rs.getString("ENABLE"),
						rs.getString("CREATE_USER"), rs.getString("CREATE_TIME") });
			}
			rs.close();
			ps.close();
			ps = conn.prepareStatement("select * from TD_TT_CHECKER_ITEM where ID=? and NAME=? order by GRADE");
			for (String[] row : rows) {
				ps.setString(1, id);
				ps.setString(2, row[0]);
				rs = ps.executeQuery();
				List<SimpleChecker> items = new ArrayList<SimpleChecker>();
				while (rs.next()) {
					items.add(toSimpleChecker(rs));
				}
				rs.close();
				MultiChecker checker = new MultiChecker(row[1], items.toArray(new SimpleChecker[0]));
				result.put(row[0], new CheckerInfoEntity(id, row[0], "1".equals(row[2]), row[3], row[4], checker));
			}
		} catch (Exception e) {
			logger.error("load checkers of " + id, e);
			throw new RuntimeException("load checkers of " + id, e);
		} finally {
			BeanUtil.closeResource(rs, ps, conn);
		}
		return result;
	}

	private SimpleChecker toSimpleChecker(ResultSet rs) throws Exception {
		String kind = rs.getString("KIND");
		int grade = rs.getInt("GRADE");
		long timeLimit = rs.getLong("TIME_LIMIT");
		String content = rs.getString("CONTENT");
		if ("number".equals(kind)) {
			return new NumberChecker(grade, timeLimit, rs.getString("MIN_VALUE"), rs.getString("MAX_VALUE"), content);
		} else if ("change".equals(kind)) {
			return new ChangeChecker(grade, timeLimit, content);
		} else if ("expression".equals(kind)) {
			return new ExpressionChecker(grade, timeLimit, content);
		} else if ("string".equals(kind)) {
			return new StringChecker(grade, timeLimit, content);
		} else if ("time".equals(kind)) {
			return new TimeChecker(grade, timeLimit, content);
		}
		throw new IllegalArgumentException("unknown checker kind " + kind);
	}

	public void defineChecker(CheckerInfoEntity checker) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			try {
				String[] tables = { "TD_TT_CHECKER_ITEM", "TD_TT_CHECKER" };
				for (int i = 0; i < tables.length; i++) {
					ps = conn.prepareStatement("delete from " + tables[i] + " where ID=? and NAME=?");
					ps.setString(1, checker.getId());
					ps.setString(2, checker.getName());
					ps.executeUpdate();
					ps.close();
				}
				ps = conn.prepareStatement("insert into TD_TT_CHECKER(ID,NAME,EXPRESSION,ENABLE,CREATE_USER,CREATE_TIME) values(?,?,?,?,?,?)");
				ps.setString(1, checker.getId());
				ps.setString(2, checker.getName());
				ps.setString(3, checker.getChecker().getExpression());
				ps.setInt(4, checker.isEnable() ? 1 : 0);
				ps.setString(5, checker.getCreateUser());
				ps.setString(6, checker.getCreateTime());
				ps.executeUpdate();
				ps.close();
				ps = conn.prepareStatement("insert into TD_TT_CHECKER_ITEM(ID,NAME,KIND,GRADE,TIME_LIMIT,MIN_VALUE,MAX_VALUE,CONTENT) values(?,?,?,?,?,?,?,?)");
				SimpleChecker[] items = checker.getChecker().getSimpleCheckers();
				for (int i = 0; i < items.length; i++) {
					ps.setString(1, checker.getId());
					ps.setString(2, checker.getName());
					ps.setInt(4, items[i].getGrade());
					ps.setLong(5, items[i].getTimeLimit());
					ps.setString(6, null);
					ps.setString(7, null);
					if (items[i] instanceof NumberChecker) {
						NumberChecker number = (NumberChecker) items[i];
						ps.setString(3, "number");
						ps.setString(6, number.getMin());
						ps.setString(7, number.getMax());
						ps.setString(8, number.getUpperContent());
					} else if (items[i] instanceof ChangeChecker) {
						ps.setString(3, "change");
						ps.setString(8, ((ChangeChecker) items[i]).getContent());
					} else if (items[i] instanceof ExpressionChecker) {
						ps.setString(3, "expression");
						ps.setString(8, ((ExpressionChecker) items[i]).getContent());
					} else if (items[i] instanceof StringChecker) {
						ps.setString(3, "string");
						ps.setString(8, ((StringChecker) items[i]).getContent());
					} else {
						ps.setString(3, "time");
						ps.setString(8, ((TimeChecker) items[i]).getContent());
					}
					ps.executeUpdate();
				}
				conn.commit();
			} catch (Exception e) {
				conn.rollback();
				throw e;
			} finally {
				conn.setAutoCommit(true);
			}
		} catch (Exception e) {
			logger.error("define checker " + checker.getName() + " on " + checker.getId(), e);
			throw new RuntimeException("define checker " + checker.getName() + " on " + checker.getId(), e);
		} finally {
			BeanUtil.closeResource(ps, conn);
		}
	}

	/**
	 * 检查在这里只有定义，没有谁把性能数据交给它检查，所以下面三个队列始终是空的。
	 */
	public int getUncheckedPerfInfoSize() {
		return 0;
	}

	public int getSendAlarmQueueSize() {
		return 0;
	}

	public int getClearAlarmQueueSize() {
		return 0;
	}
}
