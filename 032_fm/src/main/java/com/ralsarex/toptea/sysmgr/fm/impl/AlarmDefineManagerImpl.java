/*
 * Stores alarm grade-redefinition rules and their strategies in two mode-dependent database
 * tables, keeps a cache of those rules keyed by object dot path, and applies them to alarms.
 * checkStrategy is the synchronous path: it collects the cached rules on the alarm's object path,
 * splits their strategies into categories, and then either regrades the alarm or raises a new
 * upgrade alarm through the alarm manager. A background CheckRunable periodically runs doChecker,
 * which regrades open alarms for strategy code 2. Every rule write ends with refreshCache, which
 * builds a fresh map and swaps it in, and a config event of type "updateTreeNodePath" triggers the
 * same rebuild. setMode must run before init, because the logger, the mode name and the table
 * names all come from it.
 */
package com.ralsarex.toptea.sysmgr.fm.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmDefineManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmGradeDefineInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmGradeStrategyInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;
import com.ralsarex.toptea.util.TimeExpressionUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * 告警重定义管理实现类，用以对告警的升级、升序策略进行统一的管理。
 * 
 */
public class AlarmDefineManagerImpl extends HibernateDaoSupport implements AlarmDefineManager, Listener
{

	/**
	 * 配置管理器引用
	 */
	private ConfigManager configManager;

	/**
	 * 故障管理器引用
	 */
	private AlarmManager alarmManager;

	/**
	 * 事件流水引用
	 */
	private BusinessLogger bussinessLogger;

	/**
	 * 主动校验间隔时长，毫秒
	 */
	private long checkTimeInMills = 1000 * 60 * 5;

	/**
	 * Pool that runs the periodic CheckRunable. It is started once in init.
	 */
	private ThreadPool threadPool;

	/**
	 * Source of a new JDBC connection for every query in this class. Each method closes its own
	 * statement and connection in a finally block through BeanUtil.closeResource.
	 */
	private DataSource dataSource;

	/**
	 * Saves the grade-change track entries that doChecker produces when it regrades alarms in the
	 * background.
	 */
	private AlarmTrackManager alarmTrackManager;

	/**
	 * RuleId生成工具
	 */
	private UUIDFactory UUID = UUIDFactory.create();

	/**
	 * 日志器
	 */
	private Log logger;

	/**
	 * Category passed to the business logger on every rule insert, update and delete.
	 */
	private static final String LOG_TYPE = "fm";

	/**
	 * Topic name constant exposed to other components.
	 */
	public static final String DEFINE_TOPIC = "alarmDefine";

	/**
	 * 记录已经分类好的重定义告警规则的缓存。按照对象路径存放，路径作为KEY。
	 */
	private volatile TreeMap<String, ArrayList<AlarmGradeDefineInfo>> SORT_RULE_MAP_CACHE;

	/**
	 * Used both to subscribe to config-manager events in init and to publish regrade events from
	 * doChecker on modeTopic.
	 */
	private TopicEventCenter eventCenter;

	/**
	 * The setters below are injection points. All of them must be called before init, since init
	 * and the checker thread use these references without null checks.
	 */
	public void setEventCenter(TopicEventCenter eventCenter)
	{
		this.eventCenter = eventCenter;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public void setConfigManager(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	/**
	 * 设置故障管理器引用
	 * 
	 * @param fm
	 */
	public void setFm(AlarmManager fm)
	{
		this.alarmManager = fm;
	}

	public void setBusinessLogger(BusinessLogger bussinessLogger)
	{
		this.bussinessLogger = bussinessLogger;
	}

	/**
	 * 设置主动校验间隔时长，毫秒
	 * 
	 * @param _timeInMills
	 */
	public void setCheckTimeInMills(long _timeInMills)
	{
		// Sets how long CheckRunable sleeps before each pass. The default is 1000 * 60 * 5 =
		// 300000 ms, which is five minutes.
		this.checkTimeInMills = _timeInMills;
	}

	public void setThreadPool(ThreadPool _threadPool)
	{
		threadPool = _threadPool;
	}

	public void setAlarmTrackManager(AlarmTrackManager alarmTrackManager)
	{
		this.alarmTrackManager = alarmTrackManager;
	}

	/**
	 * 取得缓存中的重定义规则集合。Map。
	 * 
	 * @return 记录已经分类好的重定义告警规则的缓存。按照对象路径存放，路径作为KEY。
	 */
	public TreeMap<String, ArrayList<AlarmGradeDefineInfo>> getCacheMap()
	{
		// Returns whichever map is current at the time of the call. refreshCache replaces the
		// whole map instead of editing it, so a returned map never changes afterwards, but it can
		// go stale.
		return SORT_RULE_MAP_CACHE;
	}

	/**
	 * 初始化重新定义、升级、升序策略管理器。告警重定义管理实现类，用以对告警的升级、升序策略进行统一的管理。
	 * 从规则库中获取规则，分类后放入缓存Map。
	 * 
	 * @see TreeMap SORT_RULE_MAP_CACHE //缓存Map。
	 */
	public void init()
	{
		// The cache must exist before the checker thread starts and before the listener is
		// registered, because doChecker and checkMoPath iterate it with no null check on the map
		// itself.
		SORT_RULE_MAP_CACHE = new TreeMap<String, ArrayList<AlarmGradeDefineInfo>>();
		refreshCache();
		// The thread sleeps before its first pass, so the first active check runs one
		// checkTimeInMills interval after init.
		threadPool.addThread(new CheckRunable());
		if (logger.isDebugEnabled())
			logger.debug("------------" + modeName + "重定义规则主动校验启动------------");
		// Subscribes to the "cm" topic so that tree path changes, handled in onEvent, rebuild the
		// path-keyed cache.
		eventCenter.addListener("cm", this);
	}

	/**
	 * 从rule数据表中获取所有的重定义规则，刷新到SORT_RULE_MAP_CACHE缓存Map中。
	 * 
	 * @see TreeMap SORT_RULE_MAP_CACHE //缓存Map。
	 */
	private void refreshCache()
	{
		// Reads every rule row and its strategies from the database on each refresh, so each rule
		// write costs a full reload.
		List<AlarmGradeDefineInfo> allRules = getAllRules();
		TreeMap<String, ArrayList<AlarmGradeDefineInfo>> tempTreeMap = new TreeMap<String, ArrayList<AlarmGradeDefineInfo>>();
		for (int i = 0; i < allRules.size(); i++)
		{
			AlarmGradeDefineInfo rule = allRules.get(i);
			// Rules without an MO id, or whose id has no dot path, are left out of the cache. Such
			// rules are then never applied by checkStrategy or doChecker.
			if (isNull(rule.getMoId()))
				continue;
			// Rules that resolve to the same path share one list. Because getAllRules orders rows
			// by PRIORITY DESC, each list starts out in descending priority.
			String path = AlarmUtil.getDotPathFromNodeId(rule.getMoId());
			if (isNull(path))
				continue;
			if (tempTreeMap.containsKey(path))
			{
				List<AlarmGradeDefineInfo> rules = tempTreeMap.get(path);
				rules.add(rule);
			} else
			{
				ArrayList<AlarmGradeDefineInfo> rules = new ArrayList<AlarmGradeDefineInfo>();
				rules.add(rule);
				tempTreeMap.put(path, rules);
			}
		}
		//根据规则类的接口要求，分别对RULE按照优先级排序；
		for (Iterator it = tempTreeMap.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			ArrayList<AlarmGradeDefineInfo> value = tempTreeMap.get(key);
			// value has the static type ArrayList, so Java chooses the more specific
			// sortRule(ArrayList) overload. That overload returns a category map, which is
			// discarded here, so each list keeps the PRIORITY DESC order it got from getAllRules.
			// modifyRulePriority relies on that order.
			sortRule(value);
		}
		//main cache will be refreshed, lock it.
		synchronized(this)
		{
			// The map is fully built before it is published, so readers never see a half-filled
			// map. They can still see the old map and the new map across two separate reads of the
			// field.
			SORT_RULE_MAP_CACHE = tempTreeMap;
			logger.debug("共加载"+modeName+"重定义规则:"+ SORT_RULE_MAP_CACHE.size() + "条。");
		}
	}

	/* -------------------重定义管理操作------------------ */
	public void addRule(AlarmGradeDefineInfo info)
	{
		// Inserts the rule row first and then one row per strategy, and rebuilds the cache at the
		// end. A failure of the rule insert is logged and rethrown as a BaseException, so nothing
		// after the try block runs.
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer insertSql = new StringBuffer();
		insertSql.append(" INSERT  INTO  " + _getRuleTable() + "  ( ");
		insertSql.append(" RULE_ID, MO_ID, TYPE, CAPTION, SOURCE,CODE,STATE,  ");
		insertSql.append(" CONTENT, INCLUDECHILDREN,USER_ID,REG_EXPR, GRADES, ");
		insertSql
				.append(" CHECK_TIME, MAP_GRADE, PRIORITY, RECORD_TIME, REMARK ) VALUES    ");
		insertSql
				.append(" ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSDATE, ?) ");

		// The rule id is the Base64 form of a new UUID's bytes with '+' replaced by '@' and '/'
		// replaced by '$', which gives a text key without those two characters.
		String id = StringUtil.encodeBase64(UUID.createUUID().getBytes())
				.replace('+', '@').replace('/', '$');
		// A new rule gets one more than the highest priority among rules on the same MO, which
		// places it at the top. For an MO with no rules, MAX returns SQL NULL, getInt reads 0, and
		// the priority becomes 1.
		int priority = getMaxPriority(info.getMoId()) + 1;
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(insertSql.toString());
			int index = 1;
			ps.setString(index++, id);
			ps.setString(index++, info.getMoId());
			ps.setString(index++, info.getType());
			ps.setString(index++, info.getCaption());
			ps.setString(index++, info.getSource());
			ps.setString(index++, info.getCode());
			ps.setInt(index++, info.getState());
			ps.setString(index++, info.getAlarmContent());
			// Boolean flags are stored as integer 1 or 0. getAlarmGradeDefineInfo reads only the
			// value 1 back as true.
			if (info.isIncludeChildren())
				ps.setInt(index++, 1);
			else
				ps.setInt(index++, 0);
			ps.setString(index++, info.getUserId());
			if (info.isRegExpr())
				ps.setInt(index++, 1);
			else
				ps.setInt(index++, 0);
			ps.setString(index++, info.getOriginalGrades());
			ps.setString(index++, info.getCheckTime());
			ps.setInt(index++, info.getMapGrade());
			ps.setInt(index++, priority);
			ps.setString(index++, info.getRemark());
			// The business log entry is written only after executeUpdate returns without an
			// exception.
			ps.executeUpdate();
			bussinessLogger.log(LOG_TYPE, id, "增加" + modeName
					+ "重定义规则，" + ToStringBuilder.reflectionToString(info));
		} catch (Exception e)
		{
			logger.error(e);
			throw new BaseException("增加" + modeName + "重定义规则失败");
		} finally
		{
			BeanUtil.closeResource(ps, con);
		}
		// Strategies take the new rule id and are inserted after the rule row. A failed rule
		// insert throws, so this step runs only once the row is stored.
		if (info.getStrategys() != null && info.getStrategys().size() != 0)
		{
			for (int i = 0; i < info.getStrategys().size(); i++)
			{
				AlarmGradeStrategyInfo strategyInfo = info.getStrategys().get(i);
				strategyInfo.setRuleId(id);
				addStrategy(strategyInfo);
			}
		}
		// The rebuild is needed so that checkStrategy and doChecker see the new rule. They read
		// only the cache, never the table.
		refreshCache();
	}
	
	/**
	 * Inserts a single strategy row under info's rule id. Errors are logged and swallowed, so a
	 * caller such as addRule or modifyRule cannot tell that a strategy is missing.
	 */
	public void addStrategy(AlarmGradeStrategyInfo info)
	{
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer insertSql = new StringBuffer();
		insertSql.append(" INSERT  INTO  " + _getStrategyTable() + " ( ");
		insertSql
				.append(" RULE_ID, PRIORITY,STRATEGY,COUNT, TARGET, ");
		insertSql
				.append(" REPEAT_TIME, LIMIT_TIME, TARGET_GRADE,    ");
		insertSql.append(" TARGET_CONTENT,TARGET_CODE,TARGET_SOURCE )");
		insertSql.append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(insertSql.toString());
			int index = 1;
			ps.setString(index++, info.getRuleId());
			ps.setInt(index++, info.getPriority());
			ps.setInt(index++, info.getStrategy());
			ps.setInt(index++, info.getCount());
			ps.setString(index++, info.getTarget());
			ps.setInt(index++, info.getRepeatTime());
			ps.setInt(index++, info.getLimitTime());
			ps.setInt(index++, info.getTargetGrade());
			ps.setString(index++, info.getTargetContent());
			ps.setString(index++, info.getTargetCode());
			ps.setString(index++, info.getTargetSource());
			// The strategy's own PRIORITY column is what getStrategys orders by later, and that
			// order becomes the strategy index m used by sortStrategy.
			ps.executeUpdate();
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}

	public void modifyRule(AlarmGradeDefineInfo info)
	{
		// The steps run in this order: delete all strategies of the rule, insert the new ones,
		// then update the rule row. Strategies are therefore replaced even if the later row update
		// fails. The PRIORITY column is not touched here, so a rule keeps its position.
		Connection con = null;
		PreparedStatement ps = null;
		// 删除旧的
		deleteStrategy(info.getRuleId());
		// 添加策略
		if (info.getStrategys() == null || info.getStrategys().size() == 0)
		{
		} else
		{
			// Each incoming strategy is rebound to the rule being modified before insertion,
			// whatever rule id it carried before.
			for (int i = 0; i < info.getStrategys().size(); i++)
			{
				AlarmGradeStrategyInfo strategyInfo = info
						.getStrategys().get(i);
				strategyInfo.setRuleId(info.getRuleId());
				addStrategy(strategyInfo);
			}
		}
		// 更新
		StringBuffer updateSql = new StringBuffer();
		// RECORD_TIME is reset to SYSDATE on each update. sortRule's comparator uses that column
		// as the last tie-breaker.
		updateSql.append(" UPDATE " + _getRuleTable() + " SET   ");
		updateSql.append(" MO_ID = ?, TYPE = ?, REG_EXPR = ?,    ");
		updateSql.append(" CAPTION = ?, SOURCE = ?, CODE = ?,    ");
		updateSql.append(" STATE = ?, CONTENT = ?, USER_ID = ?,  ");
		updateSql.append(" INCLUDECHILDREN = ?, CHECK_TIME = ?,  ");
		updateSql.append(" GRADES = ?,MAP_GRADE = ?,RECORD_TIME  ");
		updateSql.append("  =SYSDATE, REMARK = ? WHERE RULE_ID = ?    ");
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(updateSql.toString());
			int index = 1;
			ps.setString(index++, info.getMoId());
			ps.setString(index++, info.getType());
			if (info.isRegExpr())
				ps.setInt(index++, 1);
			else
				ps.setInt(index++, 0);
			ps.setString(index++, info.getCaption());
			ps.setString(index++, info.getSource());
			ps.setString(index++, info.getCode());
			ps.setInt(index++, info.getState());
			ps.setString(index++, info.getAlarmContent());
			ps.setString(index++, info.getUserId());
			if (info.isIncludeChildren())
				ps.setInt(index++, 1);
			else
				ps.setInt(index++, 0);
			ps.setString(index++, info.getCheckTime());
			ps.setString(index++, info.getOriginalGrades());
			ps.setInt(index++, info.getMapGrade());
			ps.setString(index++, info.getRemark());
			ps.setString(index++, info.getRuleId());
			ps.executeUpdate();
			bussinessLogger.log(LOG_TYPE, info.getRuleId(), "更新" + modeName
					+ "重定义规则，" + ToStringBuilder.reflectionToString(info));
		} catch (Exception e)
		{
			// Update errors are only logged, unlike in addRule. The cache refresh below runs
			// either way.
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, con);
		}

		refreshCache();
	}

	/**
	 * Strategy rows are removed before the rule row. If the rule delete then fails, the rule is
	 * left in place with no strategies.
	 */
	public void deleteRule(String ruleId)
	{
		Connection con = null;
		PreparedStatement ps = null;
		String sql = " DELETE  " + _getRuleTable() + " WHERE RULE_ID = ? ";

		// 删除策略
		deleteStrategy(ruleId);
		// 删除规则
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ruleId);
			ps.executeUpdate();
			bussinessLogger.log(LOG_TYPE, ruleId, "更新" + modeName
					+ "重定义规则：" + ruleId);
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, con);
		}

		refreshCache();
	}

	/**
	 * Never returns null. When no row matches, the result is a blank AlarmGradeDefineInfo with an
	 * empty strategy list, because the strategies are queried regardless.
	 */
	public AlarmGradeDefineInfo getRuleById(String ruleId)
	{
		AlarmGradeDefineInfo info = new AlarmGradeDefineInfo();

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT RULE_ID,MO_ID,CAPTION, SOURCE,  ");
		sql.append(" CODE, STATE, CONTENT, INCLUDECHILDREN, ");
		sql.append(" REG_EXPR, GRADES, CHECK_TIME,USER_ID,  ");
		sql.append(" MAP_GRADE,PRIORITY, TYPE, RECORD_TIME, REMARK  ");
		sql.append(" FROM  " + _getRuleTable() + "         ");
		sql.append(" WHERE  RULE_ID = ?                     ");
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ruleId);
			rset = ps.executeQuery();
			// Only the first row is read, since RULE_ID is used as a single-row key.
			if (rset.next())
				info = getAlarmGradeDefineInfo(rset);
			info.setStrategys(getStrategys(ruleId));
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, rset, con);
		}
		return info;
	}

	/**
	 * Lists rules for one tree node, ordered by priority with the highest first, each with its
	 * strategies loaded. A flag other than "MO" or "TYPE" adds no WHERE clause and returns every
	 * rule.
	 */
	public ArrayList<AlarmGradeDefineInfo> getRuleByNodeId(String nodeId,
			String nodeFlag)
	{
		ArrayList<AlarmGradeDefineInfo> infoList = new ArrayList<AlarmGradeDefineInfo>();

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT RULE_ID,MO_ID, CAPTION, SOURCE,   ");
		sql.append("  CODE, STATE, CONTENT, INCLUDECHILDREN,  ");
		sql.append(" REG_EXPR, GRADES, CHECK_TIME,USER_ID,    ");
		sql.append(" MAP_GRADE,PRIORITY ,TYPE, RECORD_TIME, REMARK   ");
		sql.append(" FROM  " + _getRuleTable() + "           ");
		// The "MO" flag matches the MO_ID column exactly.
		if ("MO".equals(nodeFlag))
		{
			sql.append(" WHERE  MO_ID = ?                     ");
		} else if ("TYPE".equals(nodeFlag))
		{
			// TYPE holds a semicolon-separated list, so both the column and the search term are
			// wrapped in semicolons to match only whole entries. For example, ";router;switch;"
			// matches "%;switch;%", while a search for "swit" would not match.
			sql.append(" WHERE ';'||TYPE||';' LIKE ?                   ");
		}
		sql.append(" ORDER BY PRIORITY DESC                   ");
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			// The bind step repeats the flag test above, so a statement without a placeholder is
			// never given a parameter.
			if ("MO".equals(nodeFlag))
				ps.setString(1, nodeId);
			else if ("TYPE".equals(nodeFlag))
				ps.setString(1, "%;" + nodeId + ";%");
			rset = ps.executeQuery();
			while (rset.next())
			{
				AlarmGradeDefineInfo info = getAlarmGradeDefineInfo(rset);
				List<AlarmGradeStrategyInfo> strategyInfoList = getStrategys(info
						.getRuleId());
				info.setStrategys(strategyInfoList);
				infoList.add(info);
			}
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, rset, con);
		}
		return infoList;
	}

	/**
	 * 修改重定义规则的优先级，用于界面上的“向上”“向下”调整规则的优先级。
	 * 
	 * @param ruleId
	 *            规则id
	 * @param offset
	 *            优先级调整的量
	 * @exception 找不到重定义规则
	 * @return void
	 */
	public void modifyRulePriority(String ruleId, int offset)
	{
		// Moves a rule one place up (offset > 0) or down (offset < 0) among the cached rules on
		// its own path by swapping priorities with its neighbour. An offset of 0 changes nothing.
		AlarmGradeDefineInfo currRule = getRuleById(ruleId);
		if (currRule == null)
			throw new BaseException("找不到规则,id=" + ruleId);
		String path = getPathByMoId(currRule.getMoId());
		if (isNull(path))
			throw new BaseException("找不到对象,id=" + ruleId);
		// The neighbour is taken from the cache list, which is in PRIORITY DESC order. Index i - 1
		// therefore holds the next higher priority and i + 1 the next lower.
		ArrayList ruleList = SORT_RULE_MAP_CACHE.get(path);
		if (offset < 0)
		{
			for (int i = 0; i < ruleList.size(); i++)
			{
				AlarmGradeDefineInfo ruleInLoop = (AlarmGradeDefineInfo) ruleList
						.get(i);
				if (ruleInLoop.getRuleId().equals(ruleId))
				{
					// The last entry has the lowest priority and cannot move further down.
					if (i == ruleList.size() - 1)
						return;// 是最后一条，不需要向下调整
					AlarmGradeDefineInfo nextRule = (AlarmGradeDefineInfo) ruleList
							.get(i + 1);
					// The two rows swap priority values. For example, if the current rule has
					// priority 3 and the next rule has 2, the current rule becomes 2 and the next
					// rule becomes 3. The refresh afterwards reorders the cache.
					updateRulePriority(currRule.getRuleId(), nextRule
							.getPriority());
					updateRulePriority(nextRule.getRuleId(), currRule
							.getPriority());
					refreshCache();
					return;
				}
			}
		} else if (offset > 0)
		{
			for (int i = 0; i < ruleList.size(); i++)
			{
				AlarmGradeDefineInfo ruleInLoop = (AlarmGradeDefineInfo) ruleList
						.get(i);
				if (ruleInLoop.getRuleId().equals(ruleId))
				{
					// The first entry has the highest priority and cannot move further up.
					if (i == 0)
						return;// 是第一条，不需要向上调整
					AlarmGradeDefineInfo prevRule = (AlarmGradeDefineInfo) ruleList
							.get(i - 1);
					updateRulePriority(currRule.getRuleId(), prevRule
							.getPriority());
					updateRulePriority(prevRule.getRuleId(), currRule
							.getPriority());
					refreshCache();
					return;
				}
			}
		}

	}

	/**
	 * Returns the highest PRIORITY among the rules of one MO, or 0 when there are none or the
	 * query fails.
	 */
	private int getMaxPriority(String moId)
	{
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		int result = 0;
		String sql = " SELECT MAX(PRIORITY) FROM " + _getRuleTable() + " WHERE MO_ID = ? ";
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, moId);
			rset = ps.executeQuery();
			if (rset.next())
				result = rset.getInt(1);
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, rset, con);
		}
		return result;
	}

	/**
	 * Strategies are returned in ascending PRIORITY order. sortStrategy reads them by that index,
	 * so a strategy's priority decides in which round it is applied.
	 */
	public List<AlarmGradeStrategyInfo> getStrategys(String ruleId)
	{
		List<AlarmGradeStrategyInfo> strategyList = new ArrayList<AlarmGradeStrategyInfo>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT RULE_ID, PRIORITY, STRATEGY, COUNT ,   ");
		sql
				.append(" REPEAT_TIME, LIMIT_TIME, TARGET_GRADE,TARGET, ");
		sql.append(" TARGET_CONTENT, TARGET_CODE,TARGET_SOURCE     ");
		sql.append(" FROM " + _getStrategyTable() + "                ");
		sql.append(" WHERE  RULE_ID = ?                            ");
		// Ascending order here means the lowest-priority strategy of each rule is placed in
		// category lists first.
		sql.append(" ORDER BY PRIORITY ASC                         ");
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ruleId);
			rset = ps.executeQuery();
			while (rset.next())
			{
				strategyList.add(getAlarmGradeStrategyInfo(rset));
			}
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, rset, con);
		}
		return strategyList;
	}

	/**
	 * 从数据表中获取所有的重定义规则。List。
	 */
	public List<AlarmGradeDefineInfo> getAllRules()
	{
		// Runs one strategy query for each rule row. The rule list comes back ordered by PRIORITY
		// DESC across all MOs.
		List<AlarmGradeDefineInfo> infoList = new ArrayList<AlarmGradeDefineInfo>();

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT RULE_ID,MO_ID,CAPTION, SOURCE,  ");
		sql.append(" CODE, STATE, CONTENT, INCLUDECHILDREN, ");
		sql.append(" REG_EXPR, GRADES, CHECK_TIME,USER_ID,  ");
		sql.append(" MAP_GRADE ,PRIORITY,TYPE, RECORD_TIME, REMARK  ");
		sql.append(" FROM  " + _getRuleTable() + "         ");
		sql.append(" ORDER BY PRIORITY DESC                 ");
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			rset = ps.executeQuery();
			while (rset.next())
			{
				AlarmGradeDefineInfo info = getAlarmGradeDefineInfo(rset);
				// Every rule carries its strategies from here on. The cache, sortStrategy and
				// doChecker use this list and do not query strategies again.
				List<AlarmGradeStrategyInfo> strategyInfoList = getStrategys(info
						.getRuleId());
				info.setStrategys(strategyInfoList);
				infoList.add(info);
			}
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, rset, con);
		}
		return infoList;
	}

	/**
	 * Maps one result-set row to a rule. A column read error is logged and leaves the object
	 * partly filled rather than failing the caller.
	 */
	private AlarmGradeDefineInfo getAlarmGradeDefineInfo(ResultSet rset)
	{
		AlarmGradeDefineInfo info = new AlarmGradeDefineInfo();
		if (rset != null)
		{
			try
			{
				info.setAlarmContent(rset.getString("CONTENT"));
				info.setCaption(rset.getString("CAPTION"));
				info.setCheckTime(rset.getString("CHECK_TIME"));
				info.setCode(rset.getString("CODE"));
				if (rset.getInt("INCLUDECHILDREN") == 1)
					info.setIncludeChildren(true);
				else
					info.setIncludeChildren(false);
				info.setMapGrade(rset.getInt("MAP_GRADE"));
				info.setMoId(rset.getString("MO_ID"));
				if (rset.getInt("REG_EXPR") == 1)
					info.setRegExpr(true);
				else
					info.setRegExpr(false);
				info.setRuleId(rset.getString("RULE_ID"));
				info.setSource(rset.getString("SOURCE"));
				info.setState(rset.getInt("STATE"));
				info.setType(rset.getString("TYPE"));
				info.setOriginalGrades(rset.getString("GRADES"));
				info.setUserId(rset.getString("USER_ID"));
				info.setPriority(rset.getInt("PRIORITY"));
				info.setRecordTime(rset.getTimestamp("RECORD_TIME"));
				info.setRemark(rset.getString("REMARK"));
			} catch (Exception e)
			{
				logger.error(e);
			}
		}
		return info;
	}

	/**
	 * Maps one strategy row. As with rules, a read error leaves a partly filled object.
	 */
	private AlarmGradeStrategyInfo getAlarmGradeStrategyInfo(ResultSet rset)
	{
		AlarmGradeStrategyInfo info = new AlarmGradeStrategyInfo();
		if (rset != null)
		{
			try
			{
				info.setCount(rset.getInt("COUNT"));
				info.setLimitTime(rset.getInt("LIMIT_TIME"));
				info.setPriority(rset.getInt("PRIORITY"));
				info.setRepeatTime(rset.getInt("REPEAT_TIME"));
				info.setRuleId(rset.getString("RULE_ID"));
				info.setStrategy(rset.getInt("STRATEGY"));
				info.setTargetContent(rset.getString("TARGET_CONTENT"));
				info.setTarget(rset.getString("TARGET"));
				info.setTargetGrade(rset.getInt("TARGET_GRADE"));
				info.setTargetCode(rset.getString("TARGET_CODE"));
				info.setTargetSource(rset.getString("TARGET_SOURCE"));
			} catch (Exception e)
			{
				logger.error(e);
			}
		}
		return info;
	}

	/**
	 * 获取所有的规则中包含的nodeId（对象id或对象类型id，根据nodeType而定）。
	 * 
	 * @param nodeType
	 *            对象类型
	 * @return
	 * @see ArrayList<String>
	 */
	public ArrayList<String> getNodeId(String nodeType)
	{
		// Collects the distinct MO ids, or the distinct object type ids when nodeType is "TYPE",
		// that rules refer to. Null and empty values are skipped.
		ArrayList<String> nodeList = new ArrayList<String>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		String sql = "SELECT DISTINCT MO_ID  FROM " + _getRuleTable() + " ORDER BY MO_ID";
		if ("TYPE".equals(nodeType))
			sql = "SELECT DISTINCT TYPE  FROM " + _getRuleTable() + " ORDER BY TYPE";
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql);
			rset = ps.executeQuery();
			while (rset.next())
			{
				String nodeId = rset.getString(1);
				if (nodeId == null || "".equals(nodeId))
					continue;
				if ("TYPE".equals(nodeType))
				{
					// One TYPE cell can list several types separated by semicolons. Each type is
					// added once, so for example "a;b" and "b;c" give [a, b, c].
					String[] nodeIds = nodeId.split(";");
					for (int i = 0; i < nodeIds.length; i++)
						if (!nodeList.contains(nodeIds[i]))
							nodeList.add(nodeIds[i]);
				} else
				{
					nodeList.add(nodeId);
				}
			}
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, rset, con);
		}
		return nodeList;
	}

	/**
	 * Removes all strategies of one rule. It is called by both modifyRule and deleteRule, and
	 * errors are logged only.
	 */
	private void deleteStrategy(String ruleId)
	{
		Connection con = null;
		PreparedStatement ps = null;
		String sql = " DELETE  " + _getStrategyTable() + " WHERE RULE_ID = ? ";
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setString(1, ruleId);
			ps.executeUpdate();
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * Writes one rule's priority and stamps RECORD_TIME. modifyRulePriority calls it once for each
	 * side of a swap.
	 */
	private void updateRulePriority(String ruleId, int priority)
	{
		Connection con = null;
		PreparedStatement ps = null;
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" UPDATE " + _getRuleTable() + " SET  ");
		updateSql.append(" PRIORITY = ?, RECORD_TIME = SYSDATE  ");
		updateSql.append(" WHERE RULE_ID =  ?                   ");
		try
		{
			con = dataSource.getConnection();
			ps = con.prepareStatement(updateSql.toString());
			ps.setInt(1, priority);
			ps.setString(2, ruleId);
			ps.executeUpdate();
			bussinessLogger.log(LOG_TYPE, ruleId, "更新" + modeName
					+ "重定义规则，" + ruleId);
		} catch (Exception e)
		{
			logger.error(e);
		} finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}

	/**
	 * 更新故障告警等级，设置告警的currentGrade属性。
	 * 
	 * @param alarmInfo
	 * @param newGrade
	 *            新的等级
	 * @return
	 */
	private AlarmInfo updateAlarmGrade(AlarmInfo alarmInfo, int newGrade, String ruleId, int operation)
	{
		// A target grade of -1 means processing should stop. Returning null lets checkStrategy
		// pass null up to its caller.
		if (newGrade == -1)
			return null;
		int oldGrade = alarmInfo.getCurrentGrade();
		// The alarm object passed in is changed in place, and the same object is returned.
		alarmInfo.setCurrentGrade(newGrade);
		// 用来标识是重定义变化产生的变动
		alarmInfo.setMainType(33);
		// 记录故障处理过程
		AlarmTrackInfo trackInfo = new AlarmTrackInfo();
		String alarmId = alarmInfo.getId();
		if (alarmId != null && alarmId.length() > 0)
		{
			trackInfo.setAlarmId(alarmId);
		}
		// Each grade change appends one track entry that records the old and new grades, the rule
		// and the operation code. The operation code is 20 for plain remapping, 21 for repeat
		// upgrades and 22 for the active checker.
		trackInfo.setAttribute(0);
		trackInfo.setOldValue(String.valueOf(oldGrade));
		trackInfo.setNewValue(String.valueOf(newGrade));
		trackInfo.setRecordTime(new Date());
		trackInfo.setRuleId(ruleId);
		trackInfo.setOperation(operation);
		trackInfo.setRemark(modeName + "重定义。");
		// The track list is taken from the alarm and appended to, so it must not be null.
		List<AlarmTrackInfo> list = alarmInfo.getTrackList();
		list.add(trackInfo);
		alarmInfo.setTrackList(list);
		return alarmInfo;
	}

	/* ------------------升级告警管理操作------------------ */
	/**
	 * 新建一条告警记录。 用于满足条件的升级、升序策略处理过程中产生的新的告警事件。
	 * 
	 * @param strategy
	 *            升级的策略相关，主要取policy中的targetGrade、content和alarmMoId
	 * @param alarmInfo
	 *            原始告警的相关信息
	 * @param alarms
	 *            原始告警列表
	 * @return
	 */
	private String newAlarm(AlarmGradeStrategyInfo strategy, AlarmInfo alarmInfo, AlarmInfo[] alarms)
	{
		// A target grade of -1 or a strategy code of -1 means the original grade is kept, and no
		// new alarm is raised.
		if (strategy.getTargetGrade().intValue() == -1)
			return null;
		if (strategy.getStrategy().intValue() == -1) // 保持原等级
			return null;
		EventInfo eventInfo = new EventInfo();
		// Creator type 3 marks alarms raised by a rule. checkStrategy tests this marker so that
		// such alarms skip the repeat and count steps when they come back through it.
		eventInfo.setCreatorType(3);
		eventInfo.setCreatorId(strategy.getRuleId());
		String targetAlarmMoId = getMoIdByStrategy(strategy, alarmInfo
				.getMoId());
		if (isNull(targetAlarmMoId))
		{
			if (logger.isInfoEnabled())
				logger.info("【" + modeName + "重定义】设置新" + modeName + "对象错误：对象ID不存在");
			return null;
		}
		eventInfo.setMoId(targetAlarmMoId);
		if (isNull(strategy.getTargetCode()))
			eventInfo.setCode(alarmInfo.getCode());
		else
			eventInfo.setCode(strategy.getTargetCode());
		if (isNull(strategy.getTargetSource()))
			eventInfo.setSource(alarmInfo.getSource());
		else
			eventInfo.setSource(strategy.getTargetSource());
		eventInfo.setGrade(strategy.getTargetGrade().intValue());
		eventInfo.setTime(System.currentTimeMillis());
		// The case id "[UPGRADE]" plus the rule id marks generated alarms. The content builder and
		// filterMoState use this marker to skip them.
		eventInfo.setCaseId("[UPGRADE]"
				+ strategy.getRuleId());
		if (isNull(strategy.getTargetContent()))
		{// 当目标报警内容为空时增加告警原因到报警内容中。
			StringBuffer newContent = new StringBuffer();
			int i, j = 0;
			if (logger.isInfoEnabled())
				logger.info("get alarm:" + alarms.length + ",ruleId="+strategy.getRuleId());
			// With no target content, the new content joins the contents of the source alarms,
			// leaving out earlier alarms generated by this same rule.
			for (i = 0; i < alarms.length; i++)
			{
				if (!("[UPGRADE]" + strategy.getRuleId()).equals(alarms[i].getCaseId()))
				{
					if (logger.isInfoEnabled())
						logger.info(i + "  " + alarms[i].getId() + ","+ alarms[i].getCaseId()+" = " + alarms[i].getContent() );
					newContent.append("\n" + alarms[i].getContent());
					// Collection stops once the text passes 1900 characters or after 10 contents
					// have been added, because j++ >= 9 is true on the tenth append.
					if (newContent.length() > 1900)
					{
						break;
					} else
					{
						if (j++ >= 9)
						{
							break;
						}
					}
				}
			}
			// The joined text is cut to at most 1900 characters, and "..." is always appended. For
			// example, 3 contents of 50 characters each, with a newline before each, give 153
			// characters after the prefix.
			eventInfo.setContent("【" + modeName + "升级】"
					+ newContent.substring(0, Math.min(1900, newContent.length()))
					+ "...");
		} else
			eventInfo.setContent(strategy.getTargetContent());
		// The id returned by the alarm manager is passed back, but checkStrategy does not use it.
		return alarmManager.alert(eventInfo);
	}

	private String getMoIdByStrategy(AlarmGradeStrategyInfo strategy,
			String alarmMoId)
	{
		String alarmTarget = strategy.getTarget();
		if (isNull(alarmTarget))
			return null;
		// Target forms: "DN_" plus a value is looked up with findMoByDn. After "MO_" is stripped,
		// "1" is the owner rule's MO and "2" the alarm's MO (text after "=" is dropped for both),
		// "3" the alarm MO's owner, and "3=" plus a type the alarm MO's nearest owner of that type
		// or of a type extending it. Any other value is returned as an MO id.
		if (alarmTarget.startsWith("DN_"))
		{
			String dn = alarmTarget.replace("DN_", "");
			MoInfo mo = configManager.findMoByDn(dn);
			if (mo == null)
				return null;
			else
				return mo.getId();
		}
		// replace removes every "MO_" in the value, not only a leading one.
		String targetType = alarmTarget.replace("MO_", "");
		// Only the part before "=" selects the case. A plain "3" and "3=type" therefore take
		// different branches below.
		String moAttribute = targetType.split("=")[0];// 首先获取MO属性
		if ("1".equals(moAttribute)) // 告警对象
			return strategy.getOwnerRule().getMoId();
		else if ("2".equals(moAttribute)) // 原始告警对象
			return alarmMoId;
		else if ("3".equals(targetType))
		{ // 父对象
			MoInfo mo = configManager.findMoById(alarmMoId);
			if (mo == null)
				return null;
			MoInfo ownerMo = mo.getOwner();
			if (ownerMo == null)
				return null;
			else
				return ownerMo.getId();
		} else if ("3".equals(moAttribute))
		{// 根据类型查找的父对象
			// typeId is the text after the first "=". An unknown type id ends the lookup with
			// null.
			String typeId = targetType.split("=")[1];
			if (isNull(typeId))
				return null;
			if (configManager.findMetadataByType(typeId) == null)
				return null;
			MoInfo mo = configManager.findMoById(alarmMoId);
			if (mo == null)
				return null;
			MoInfo ownerMo = mo.getOwner();
			if (ownerMo == null)
				return null;
			else
			{
				// The walk climbs one owner at a time and stops at the first owner whose type is
				// typeId or extends it. It returns null when it runs out of owners or reaches an
				// owner with no type.
				while (ownerMo.getType() != null)
				{
					MetadataInfo mi = ownerMo.getType();
					if (configManager.isBaseType(typeId, mi.getType()))
						return ownerMo.getId();
					ownerMo = ownerMo.getOwner();
					if (ownerMo == null)
						break;
				}
				return null;
			}
		} else
			return alarmTarget.replace("MO_", "");
	}

	/**
	 * 对新产生的告警运用当前重定义规则进行检测，根据检测的结果重定义告警的等级。
	 * <p>
	 * <br>
	 * 检测过程中判断新告警符合条件的规则，共分为三类： 一类是没有升级、升序策略的规则；<br>
	 * 二类是包含升级策略的规则；<br>
	 * 三类是包含升序策略的规则；<br>
	 * 应用过程中按照如下顺序进行处理：
	 * <ol>
	 * <li> 首先，去掉无升级、升序策略的规则，按照优先级或记录时间排序；</li>
	 * <li> 然后，检查升级规则，如果满足升级条件就结束，否则继续执行第3步；</li>
	 * <li> 最后，检查升序规则；</li>
	 * </ol>
	 * 
	 * @param alarmInfo
	 *            新产生的重定义事件信息
	 * @param uniteAlarms
	 *            在策略验证过程中需要合并的同类型的未清除告警
	 * @return 修改后或原来的告警信息
	 */
	public AlarmInfo checkStrategy(AlarmInfo alarmInfo, List<AlarmInfo> uniteAlarms)
	{
		// A copy of the alarm as it was on entry. The creator and main-type test below must see
		// the original values, because step one sets main type 33 on alarmInfo itself.
		AlarmInfo oldAlarmInfo = AlarmInfo.copy(alarmInfo);
		try
		{
			// An alarm whose MO is unknown returns null, which means no further processing. An
			// alarm of type 1 is returned unchanged without looking at any rules.
			MoInfo mo = configManager.findMoById(alarmInfo.getMoId());
			if (mo == null)
			{
				return null;
			}
			if (alarmInfo.getType() == 1)
				return alarmInfo;
			// Rules come from every cached path that is the alarm's path or one of its ancestors,
			// with the rules of the deepest path first.
			ArrayList<AlarmGradeDefineInfo> ruleList = checkMoPath(alarmInfo.getMoId());
			if (ruleList == null || ruleList.size() == 0)
			{
				return alarmInfo;
			}
			if (logger.isDebugEnabled())
			{
				for (int i = 0; i < ruleList.size(); i++)
					logger.debug("[rule_" + i + "] : "
							+ ruleList.get(i).getRuleId());
			}
			// Splits the rules into three lists: rules with no strategies, repeat strategies
			// (codes 0 and 3) and count strategies (codes 1 and 4). Code 2 is left to doChecker.
			Map<String, ArrayList> result = sortStrategy(ruleList);
			ArrayList noStrategyRuleList = result.get("OTHERS");
			ArrayList strategyListTimes = result.get("REPEAT");
			ArrayList strategyListCount = result.get("COUNTS");
			//第一步，应用无策略规则
			for (int i = 0; i < noStrategyRuleList.size(); i++)
			{

				AlarmGradeDefineInfo ruleInfo = (AlarmGradeDefineInfo) noStrategyRuleList.get(i);
				String ruleId = ruleInfo.getRuleId();
				// Only the first no-strategy rule that matches is applied. Its map grade becomes
				// the current grade, and a map grade of -1 makes the result null.
				if (validateRule(alarmInfo, ruleInfo) == false)
					continue;
				alarmInfo = updateAlarmGrade(alarmInfo, ruleInfo.getMapGrade(),ruleId, 20);
				break;
			}
			if (alarmInfo == null)
			{
				return null;// return null的意思是停止执行标记（需要停止对此次修改后的新故障信息的后续处理，在alert里直接返回null即可。）
			}
			
			// Alarms merged in the same batch take the grade just assigned, so the whole batch
			// carries one grade.
			if (uniteAlarms != null && uniteAlarms.size() > 0)
			{
				// 同批次的修改
				for (int i = 0; i < uniteAlarms.size(); i++)
				{
					AlarmInfo info = uniteAlarms.get(i);
					if (info == null)
						continue;
					info.setCurrentGrade(alarmInfo.getCurrentGrade());
				}
			}
			// Alarms raised by a rule (creator 3) or already regraded by one (main type 33) stop
			// here. They are not re-upgraded by other groups of strategies.
			if (oldAlarmInfo.getCreatorType() == 3 || oldAlarmInfo.getMainType() == 33 )
			{ 
				//如果是重定义生成的告警，终止优先级更低的依次序应用策略组中升级和升序。
				//增加这个主要是避免一个故障在同时有几个不同组的策略时多次更改等级。
				return alarmInfo;
			}
			//第二步，应用重复升级规则
			for (int i = 0; i < strategyListTimes.size(); i++)
			{
				AlarmGradeStrategyInfo strategy = (AlarmGradeStrategyInfo) strategyListTimes
						.get(i);
				AlarmGradeDefineInfo ruleInfo = strategy.getOwnerRule();
				String ruleId = ruleInfo.getRuleId();
				int targetGrade = strategy.getTargetGrade();
				if (validateRule(alarmInfo, ruleInfo) == false)
					continue;
				// The filter counts alarms owned by this alarm id with type 2, limited to the
				// rule's original grades, and it compares against original grades rather than
				// current ones.
				AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
				alarmFilter.setOwnerId(alarmInfo.getId());
				alarmFilter.setType(2);
				alarmFilter.setOriginalGrade(false);
				alarmFilter.setGrades(ruleInfo.getIntOriginalGrades());
				//如果是持续重复升级，则按照次数策略升级，升级策略中的limite_time不起效。
				if (strategy.getStrategy().intValue() == 0)
				{
					// Code 0 counts with no time window. For example, with repeatTime 3, one
					// merged alarm and 2 counted alarms give a count of 3, and since 3 <= 3 the
					// alarm is upgraded.
					long count = 0;
					if (uniteAlarms != null)
						count += uniteAlarms.size();
					if (!isNull(alarmInfo.getId()))
					{
						// The alarm manager is only asked for a count when the alarm already has
						// an id. For a new alarm, only the merged batch is counted.
						count += alarmManager.countAlarm(alarmFilter);
					}
					// The first repeat strategy that reaches its threshold wins, and the loop
					// stops there.
					if (strategy.getRepeatTime().intValue() <= count)
					{
						alarmInfo = updateAlarmGrade(alarmInfo,
								targetGrade, ruleId, 21);
						break;
					}
				} else if (strategy.getStrategy().intValue() == 3)
				{
					//如果是重试时间内重复次数默认以当前故障事件事件为基准进行的策略
					long startTime = alarmInfo.getLastOccurTime()
							- strategy.getLimitTime().intValue() * 1000 * 60L;
					// Code 3 limits the count to limitTime minutes before lastOccurTime. For
					// example, a limitTime of 10 starts the window 10 * 1000 * 60 = 600000 ms
					// before it.
					alarmFilter.setStartTime(startTime);
					alarmFilter.setEndTime(alarmInfo.getLastOccurTime());
					long count = 0;
					if (uniteAlarms != null)
						count += uniteAlarms.size();
					if (!isNull(alarmInfo.getId()))
					{
						count += alarmManager.countAlarm(alarmFilter);
					}
					// As with code 0, reaching repeatTime changes the grade with operation 21 and
					// ends the repeat step.
					if (strategy.getRepeatTime().intValue() <= count)
					{
						alarmInfo = updateAlarmGrade(alarmInfo,
								targetGrade, ruleId, 21);
						break;
					}
				}
			}
			// A target grade of -1 in a repeat strategy ends processing with null here.
			if (alarmInfo == null)
			{
				return null;
			}
			//第三步，应用升级规则
			for (int i = 0; i < strategyListCount.size(); i++)
			{
				AlarmGradeStrategyInfo strategy = (AlarmGradeStrategyInfo) strategyListCount
						.get(i);
				AlarmGradeDefineInfo ruleInfo = strategy.getOwnerRule();
				if (validateRule(alarmInfo, ruleInfo) == false)
					continue;
				// The path of the rule's own MO decides the search scope. A rule whose MO can no
				// longer be found is skipped.
				String rulePath = getPathByMoId(ruleInfo.getMoId());
				if (isNull(rulePath))
					continue;
				AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
				// With includeChildren the fetch covers the rule's whole subtree. Otherwise it
				// covers only the rule's MO.
				if (ruleInfo.isIncludeChildren())
					alarmFilter.setPaths(new String[] { rulePath });
				else
					alarmFilter.setMoIds(new String[] { ruleInfo.getMoId() });
				alarmFilter.setOriginalGrade(false);
				alarmFilter.setGrades(ruleInfo.getIntOriginalGrades());
				// Code 1 counts all open matching alarms, and code 4 counts only those inside the
				// limitTime window. A match raises a new alarm, and the current alarm is returned
				// unchanged.
				if (strategy.getStrategy().intValue() == 1)
				{
					AlarmInfo[] alarms = alarmManager.fecthAlarm(alarmFilter);
					// Generated upgrade alarms are left out of the count, and the current alarm
					// adds one. For example, with a count of 3, two existing matching alarms give
					// 2 + 1 >= 3, which triggers the upgrade.
					int count = filterMoState(ruleInfo.getState(), alarms);
					// 需要满足数量，故count大于等于合并数
					if (count + 1 >= strategy.getCount().intValue())
					{
						newAlarm(strategy, alarmInfo, alarms);
						return alarmInfo;
					}
				} else if (strategy.getStrategy().intValue() == 4)
				{
					long startTime = alarmInfo.getLastOccurTime()
							- strategy.getLimitTime().intValue() * 1000 * 60L;
					alarmFilter.setStartTime(startTime);
					alarmFilter.setEndTime(alarmInfo.getLastOccurTime());
					AlarmInfo[] alarms = alarmManager.fecthAlarm(alarmFilter);
					int count = filterMoState(ruleInfo.getState(), alarms);
					if (count + 1 >= strategy.getCount().intValue())
					{
						newAlarm(strategy, alarmInfo, alarms);
						return alarmInfo;
					}
				}
			}
		} catch (Exception e)
		{
			// Any failure, including a malformed grade list in a rule, is logged, and the alarm is
			// returned in whatever state it had reached.
			logger.error("重定义策略校验失败!", e);
		}
		return alarmInfo;
	}

	/**
	 * Treats the literal text "null" like a missing value, in addition to null and "".
	 */
	private boolean isNull(String str)
	{
		if (str == null || "".equals(str) || "null".equals(str))
			return true;
		return false;
	}

	/**
	 * 核查AlarmInfo是否符合Rule定义的规则。
	 * 
	 * @param alarmInfo
	 *            告警故障描述信息
	 * @param ruleInfo
	 *            一条满足的规则
	 * @return true 告警符合Rule规则
	 */
	private boolean validateRule(AlarmInfo alarmInfo,
			AlarmGradeDefineInfo ruleInfo)
	{
		// alarm info
		String alarmMoId = alarmInfo.getMoId();
		// The alarm's MO must exist and must lie on the rule's path before any attribute of the
		// rule is checked.
		MoInfo alarmMo = configManager.findMoById(alarmMoId);
		if (alarmMo == null)
			return false;
		if (!validateMoPath(ruleInfo.getMoId(), alarmMo.getDotPath(),
				ruleInfo.isIncludeChildren()))
			return false;
		String rulesource = ruleInfo.getSource();
		String ruleContent = ruleInfo.getAlarmContent();
		boolean isRegExpr = ruleInfo.isRegExpr();
		String ruleCode = ruleInfo.getCode();
		String ruleGrades = ruleInfo.getOriginalGrades();
		int ruleState = ruleInfo.getState();
		String ruleCaption = ruleInfo.getCaption();
		String ruleTypes = ruleInfo.getType();
		String checkTime = ruleInfo.getCheckTime();
		String alarmSource = alarmInfo.getSource();
		String alarmContent = alarmInfo.getContent();
		String alarmCode = alarmInfo.getCode();
		int alarmGrade = alarmInfo.getCurrentGrade();
		// At info level every validator is run once for the log and then again in the real check
		// below, so their lookups run twice.
		if (logger.isInfoEnabled())
		{
			logger.info("----->--before check--->-------");
			logger.info("------>---validateTime--->------"
					+ validateTime(checkTime));
			logger.info("------>---validateCode--->------"
					+ validateCode(ruleCode, alarmCode));
			logger.info("------>---validateGrade--->------"
					+ validateGrade(ruleGrades, alarmGrade));
			logger.info("------>---validateMetaTypes--->------"
					+ validateMetaTypes(ruleTypes, alarmMo, ruleInfo
							.isIncludeChildren()));
			logger.info("------>---validateSource--->------"
					+ validateSource(rulesource, alarmSource));
			logger.info("------>---validateMo--->------"
					+ validateMo(ruleCaption, ruleState, alarmMoId));
			logger.info("------>---validateContent--->------"
					+ validateContent(ruleContent, alarmContent, isRegExpr));
			logger.info("--------------------");
		}
		// 判断该告警项是否满足需要检查的等级
		if (!validateTime(checkTime) || !validateCode(ruleCode, alarmCode)
				|| !validateGrade(ruleGrades, alarmGrade)
				|| !validateMetaTypes(ruleTypes, alarmMo, ruleInfo
						.isIncludeChildren())
				|| !validateSource(rulesource, alarmSource)
				|| !validateMo(ruleCaption, ruleState, alarmMoId)
				|| !validateContent(ruleContent, alarmContent, isRegExpr))
		{
			return false;
		}
		return true;
	}

	/**
	 * 进行重定义规则的主动校验
	 */
	private void doChecker()
	{
		// The label lets a time-window miss or an empty fetch skip every remaining rule on the
		// same path, not just the current strategy.
		pathLoop:
		for (Iterator<String> iter = SORT_RULE_MAP_CACHE.keySet().iterator(); iter
				.hasNext();)
		{
			String rulePath = iter.next();
			ArrayList<AlarmGradeDefineInfo> ruleList = SORT_RULE_MAP_CACHE
					.get(rulePath);
			if (ruleList == null) // 当前下面没有规则的情况需要跳过
				continue;
			for (int ruleSize = 0; ruleSize < ruleList.size(); ruleSize++)
			{// 取出一组中的某一个规则
				AlarmGradeDefineInfo ruleInfo = ruleList
						.get(ruleSize);
				if (ruleInfo == null)
					continue;
				// Only rules with strategies can carry code 2, so rules without strategies are
				// passed over.
				List strategys = ruleInfo.getStrategys();
				if (strategys == null || strategys.size() == 0)
					continue;// 无策略的规则不用检查了
				String ruleId = ruleInfo.getRuleId();
				String moId = ruleInfo.getMoId();
				String ruleSource = ruleInfo.getSource();
				String ruleContent = ruleInfo.getAlarmContent();
				boolean isRegExpr = ruleInfo.isRegExpr();
				String ruleCode = ruleInfo.getCode();
				String ruleGrades = ruleInfo.getOriginalGrades();
				int ruleState = ruleInfo.getState();
				String ruleCaption = ruleInfo.getCaption();
				String ruleTypes = ruleInfo.getType();
				boolean isIncludeChildren = ruleInfo.isIncludeChildren();
				for (int i = 0; i < strategys.size(); i++)
				{// 每一个策略都应用
					AlarmGradeStrategyInfo strategy = (AlarmGradeStrategyInfo) strategys
							.get(i);
					// Only strategy code 2 is handled here. The other codes run when alarms
					// arrive, through checkStrategy.
					if (strategy == null
							|| strategy.getStrategy().intValue() != 2)
						continue;
					// 规则不符合时间过滤器时，跳过当前路径下的其余规则
					if (!validateTime(ruleInfo.getCheckTime()))
						continue pathLoop;
					// 修改策略
					AlarmFilterInfo alarmFilter = new AlarmFilterInfo();
					// The path key is used directly as the filter path when children are included.
					// Otherwise the fetch is limited to the rule's MO.
					if (isIncludeChildren)
						alarmFilter
								.setPaths(new String[] { rulePath });
					else
						alarmFilter.setMoIds(new String[] { moId });
					AlarmInfo[] alarms = alarmManager.fecthAlarm(alarmFilter);
					// 没有告警时，跳过当前路径下的其余规则
					if (alarms == null || alarms.length == 0)
						continue pathLoop;
					// The same target grade applies to each alarm fetched for this strategy.
					int newGrade = strategy.getTargetGrade();
					for (int j = 0; j < alarms.length; j++)
					{
						String alarmMoId = alarms[j].getMoId();
						String alarmSource = alarms[j].getSource();
						String alarmContent = alarms[j].getContent();
						String alarmCode = alarms[j].getCode();
						// The grade check uses the alarm's original grade, so an alarm that has
						// already been regraded is still matched by its first grade.
						int alarmGrade = alarms[j].getOriginalGrade();
						// Alarms already at the target grade are skipped, which keeps repeated
						// passes from regrading and republishing them.
						if (alarms[j].getCurrentGrade() == strategy.getTargetGrade().intValue())
							continue;// 目标等级相同的不需要处理
						MoInfo alarmMo = configManager.findMoById(alarmMoId);
						if (alarmMo == null)// 如果告警对象不存在了，不需要处理
							continue;
						if (!validateCode(ruleCode, alarmCode)
								|| !validateGrade(ruleGrades, alarmGrade)
								|| !validateMetaTypes(ruleTypes, alarmMo,ruleInfo.isIncludeChildren())
								|| !validateSource(ruleSource, alarmSource)
								|| !validateMo(ruleCaption, ruleState,alarmMoId)
								|| !validateContent(ruleContent,alarmContent, isRegExpr))
							continue;
						// The copy keeps the pre-update state for the event, which carries the old
						// alarm and the new alarm together.
						AlarmInfo exist = AlarmInfo.copy(alarms[j]);
						AlarmInfo info = updateAlarmGrade(alarms[j], newGrade,ruleId, 22);
						if (info == null)
							continue;
						// The alarm is saved before the event is published and the track is
						// stored.
						alarmManager.updateAlarm(info);
						Object eventMessage = new AlarmInfo[] { exist, info };
						// Event kind 4 is published on modeTopic ("alarm" or "forecast") with the
						// array of old and new alarm as its payload.
						AlarmEventObject eventObject = new AlarmEventObject(this, 4, eventMessage);
						eventCenter.publishEvent(modeTopic, eventObject);
						// The first track entry of the updated alarm is given the alarm id and
						// then saved.
						AlarmTrackInfo trackInfo = info.getTrackList().get(0);
						trackInfo.setAlarmId(info.getId());
						alarmTrackManager.saveAlarmTrack(trackInfo);
					}
				}
			}
		}
	}

	/**
	 * 分类别对重定义规则进行归类排序。
	 * <ol>
	 * <li>找出属于自身节点、并且没有升级、升序策略的规则，按照优先级排序；
	 * <li>找出属于自身节点、并且包含升级策略的规则，按照优先级排序；
	 * <li>找出属于自身节点、并且包含升序策略的规则，按照优先级排序；
	 * <li>找出属于父节点、并且包含无策略信息的规则，按照优先级排序；
	 * <li>找出属于父节点、并且包含升级策略的规则，按照优先级排序；
	 * <li>找出属于父节点、并且包含升序策略的规则，按照优先级排序；
	 * <li>更高层的节点同理进行归类排序；
	 * </ol>
	 * 
	 * @param rules
	 * @return 归类排序好的重定义规则集合，按重复升级、升级策略分类，Map。
	 */
	private Map<String, ArrayList> sortStrategy(
			ArrayList<AlarmGradeDefineInfo> rules)
	{
		// 用来存储无策略的规则
		ArrayList<AlarmGradeDefineInfo> noStrategyRuleList = new ArrayList<AlarmGradeDefineInfo>();
		// 用来存储有策略并根据策略等级重复的规则
		ArrayList<AlarmGradeStrategyInfo> strategyListTimes = new ArrayList<AlarmGradeStrategyInfo>();
		// 用来存储有策略并根据策略等级升级的规则
		ArrayList<AlarmGradeStrategyInfo> strategyListCount = new ArrayList<AlarmGradeStrategyInfo>();
		// Only the first five strategies of each rule are read. Round m takes each rule's strategy
		// at index m, so all first strategies come before all second ones, and within a round
		// rules keep the order of checkMoPath.
		for (int m = 0; m < 5; m++)
		{
			for (int i = 0; i < rules.size(); i++)
			{
				AlarmGradeDefineInfo ruleInfo = rules.get(i);
				List<AlarmGradeStrategyInfo> strategys = ruleInfo.getStrategys();
				if (strategys == null || strategys.size() == 0)
				{
					if (!noStrategyRuleList.contains(ruleInfo))
						noStrategyRuleList.add(ruleInfo);
					continue;
				} else
				{
					// A rule with fewer than m + 1 strategies adds nothing in round m. A rule with
					// no strategies is added to the list of plain rules only once across all five
					// rounds.
					if (strategys.size() > m)
					{
						AlarmGradeStrategyInfo strategy = strategys.get(m);
						// Codes 0 and 3 are repeat strategies, and codes 1 and 4 are count
						// strategies. Any other code, such as 2, is not put in either list.
						if (strategy.getStrategy().intValue() == 0 || strategy.getStrategy().intValue() == 3)
							strategyListTimes.add(strategy);
						else if (strategy.getStrategy().intValue() == 1 || strategy.getStrategy().intValue() == 4)
							strategyListCount.add(strategy);
						// The owning rule is set on the strategy object itself. checkStrategy
						// reads it back from there.
						strategy.setOwnerRule(ruleInfo);
					}
				}
			}
		}
		// The lists are stored under "REPEAT", "COUNTS" and "OTHERS", the keys that checkStrategy
		// reads.
		Map<String, ArrayList> resultMap = new HashMap<String, ArrayList>();
		resultMap.put("REPEAT", strategyListTimes);
		resultMap.put("COUNTS", strategyListCount);
		resultMap.put("OTHERS", noStrategyRuleList);
		return resultMap;
	}

	/**
	 * 判断是否符合对象路径要求，对象路径符合或是它的子对象符合包含子对象的情况下。
	 * 
	 * @param nodeId
	 *            规则的节点Id
	 * @param alarmPath
	 *            告警对象路径
	 * @param includeChildren
	 *            是否包含子对象
	 * @return true 符合
	 */
	private boolean validateMoPath(String nodeId, String alarmPath,
			boolean includeChildren)
	{
		// An alarm with no path never matches.
		if (isNull(alarmPath))
			return false;
		String rulePath = AlarmUtil.getDotPathFromNodeId(nodeId);
		if (isNull(rulePath))
			return false;
		// With includeChildren, a rule path of "-1" matches every alarm. Any other rule path
		// matches itself and its descendants.
		if (includeChildren)
		{
			if ("-1".equals(rulePath))
				return true;// 对于根节点情况，返回true
			// Appending "." keeps a sibling with a longer name from matching. For example, rule
			// "1.2" matches "1.2" and "1.2.5" but not "1.25".
			if (!alarmPath.startsWith(rulePath + ".")
					&& !alarmPath.equals(rulePath))
				return false;
			return true;
		} else
			return alarmPath.equals(rulePath);
	}

	/**
	 * 判断是否满足重定义规则中要求的alarm source。
	 * 
	 * @param ruleSource
	 *            规则要求的源对象srouce
	 * @param alarmSource
	 *            当前告警的源对象source
	 * @return true 规则包含的源与告警的源相等。
	 */
	private boolean validateSource(String ruleSource, String alarmSource)
	{
		// A rule with no source matches any alarm source. Otherwise the two sources must be equal.
		if (ruleSource == null)
			return true;
		return ruleSource.equals(alarmSource);
	}

	/**
	 * 判断是否满告警源的告警代码要求。
	 * 
	 * @param ruleCode
	 *            规则要求的代码code
	 * @param alarmCode
	 *            当前告警的代码code
	 * @return true 规则包含的代码与告警的代码相等。
	 */
	private boolean validateCode(String ruleCode, String alarmCode)
	{
		// A rule with no code matches any code. Otherwise the alarm code must equal one entry of
		// the semicolon-separated list exactly.
		if (ruleCode == null)
			return true;
		// For example, "101;205" matches the alarm code "205" but not "20".
		String[] codes = ruleCode.split(";");
		for (int i = 0; i < codes.length; i++)
			if (codes[i].equals(alarmCode))
				return true;
		return false;
	}

	/**
	 * 判断故障的内容是否满足规则定义的正则表达式或字符串包含
	 * 
	 * @param ruleContent
	 *            规则定义的内容
	 * @param alarmContent
	 *            告警的内容
	 * @param isRegExpr
	 *            表示是不是正则表达式，false为字符串包含
	 * @return true content matched
	 */
	public boolean validateContent(String ruleContent, String alarmContent,
			boolean isRegExpr)
	{
		// A rule with no content accepts any alarm. Once a rule has content, an alarm with no
		// content never matches.
		if (ruleContent == null)
			return true;// 规则的内容为null，不检查content。
		if (alarmContent == null)
			return false;
		// Plain mode tests for a substring. For example, "link" matches "uplink down".
		if (!isRegExpr)
		{
			// 如果不是正则校验，则判断字符串中有没有要求包含包含的字符串即可
			if (alarmContent.indexOf(ruleContent) > -1)
				return true;
			return false;
		} else
		{
			// Regex mode uses matches(), so the pattern must cover the whole content. For example,
			// "link" does not match "link down", but ".*link.*" does.
			Pattern pattern = Pattern.compile(ruleContent);
			Matcher matcher = pattern.matcher(alarmContent);
			return matcher.matches();
		}
	}

	/**
	 * 判断是否满足重定义规则定义的grades。
	 * 
	 * @param ruleGrades
	 *            规则要求的grades，以';'分割。
	 * @param alarmGrade
	 *            当前告警的原始等级。
	 * @return true 规则中包含当前告警的等级。
	 */
	private boolean validateGrade(String ruleGrades, int alarmGrade)
	{
		// A rule with no grades accepts any grade.
		if (ruleGrades == null || ruleGrades.length() == 0)
			return true;
		String[] rGrades = ruleGrades.split(";");
		// Each entry is parsed as an int, so an entry that is not a number throws
		// NumberFormatException to the caller.
		for (int i = 0; i < rGrades.length; i++)
			if (Integer.parseInt(rGrades[i]) == alarmGrade)
				return true;
		return false;
	}

	/**
	 * 判断是否满足重定义规则中包含的mo状态（否则不需要处理，开始下一个规则）。
	 * 
	 * @param ruleMoState
	 *            告警对象的状态
	 * @return true 规则中包含此状态
	 */
	private boolean validateMo(String ruleMoCaptions, int ruleMoState,
			String alarmMoId)
	{
		// Each check passes if the rule leaves it open: no captions, or a state of -100. Otherwise
		// the MO must satisfy it.
		boolean caption = false;
		boolean state = false;
		MoInfo mo = configManager.findMoById(alarmMoId);
		if (ruleMoCaptions == null || ruleMoCaptions.length() == 0)
			caption = true;
		// -100 is the value meaning that any MO state is accepted.
		if (ruleMoState == -100)
			state = true;
		// If the MO is not found, the result is true only when the rule sets neither captions nor
		// a state.
		if (mo != null)
		{
			if (!caption)
			{
				String moCaption = mo.getCaption();
				String[] captions = ruleMoCaptions.split(";");
				for (int i = 0; i < captions.length; i++)
				{
					// A caption passes when any semicolon-separated fragment appears inside the MO
					// caption.
					if (moCaption.indexOf(captions[i]) != -1)
					{
						caption = true;
						break;
					}
				}
			}
			if (!state)
			{
				// The MO state string must equal the rule state written in decimal.
				state = mo.getState().equals(String.valueOf(ruleMoState));
			}
		}
		if (caption && state)
			return true;
		return false;
	}

	/**
	 * 由对象ID查找对象的path。
	 * 
	 * @param moId
	 *            对象ID
	 * @return 查找到的对象path，如果找不到对象，返回null
	 */
	private String getPathByMoId(String moId)
	{
		if (moId == null || moId.length() == 0)
			return null;
		// "-1" is the root node and is returned as its own path without a lookup.
		if ("-1".equals(moId))
			return moId;
		MoInfo mo = configManager.findMoById(moId);
		if (mo != null)
			return mo.getDotPath();
		else
			return null;
	}

	/**
	 * 检查并获取当前的mo树路径中的所有重定义规则。
	 * 
	 * @param moId
	 *            开始进行规则扫描的对象的ID
	 * @return
	 */
	private ArrayList<AlarmGradeDefineInfo> checkMoPath(String moId)
	{
		// Collects the rules of every cached path equal to, or an ancestor of, the MO's path.
		ArrayList<AlarmGradeDefineInfo> result = new ArrayList<AlarmGradeDefineInfo>();
		if (moId == null || "".equals(moId))
			return result;
		// An MO with no resolvable path gets an empty list, and no rule applies to it.
		String path = AlarmUtil.getDotPathFromMoId(moId);
		if (isNull(path))
			return result;
		// TreeMap keys come in ascending order, and an ancestor path is a prefix of its
		// descendants, so ancestors are visited before deeper paths.
		for (Iterator<String> iter = SORT_RULE_MAP_CACHE.keySet().iterator(); iter.hasNext();)
		{
			String rulePath = iter.next();
			ArrayList<AlarmGradeDefineInfo> ruleList = SORT_RULE_MAP_CACHE.get(rulePath);
			if (ruleList == null || ruleList.size() == 0)
				continue;
			// The "-1" key matches every MO, as the root rule scope.
			if (path.equals(rulePath) || path.startsWith(rulePath + ".")|| rulePath.equals("-1"))
			{
				// Each match is put at the front, so the deepest matching path's rules come first.
				// Within a path the cached order is kept. The clone is a new list holding the same
				// rule objects.
				result.addAll(0, (ArrayList<AlarmGradeDefineInfo>) ruleList.clone());
			}
		}
		return result;
	}

	/**
	 * 对单个的AlarmInfo根据规则进行排序。
	 * 
	 * @param infos
	 *            所有规则
	 */
	private void sortRule(List<AlarmGradeDefineInfo> infos)
	{
		// Sorts a rule list in place. Any failure during comparison is logged, and the list is
		// left in whatever order it had reached.
		try
		{
			class Sort implements Comparator
			{
				public int compare(Object args0, Object args1)
				{
					// Nulls and unresolved MOs compare as 1 in both argument orders.
					if (args0 == null || args1 == null)
						return 1;
					AlarmGradeDefineInfo info0 = (AlarmGradeDefineInfo) args0;
					AlarmGradeDefineInfo info1 = (AlarmGradeDefineInfo) args1;
					MoInfo mo0 = configManager.findMoById(info0.getMoId());
					MoInfo mo1 = configManager.findMoById(info1.getMoId());
					if (mo0 == null || mo1 == null)
						return 1;
					// Rules on deeper objects, which have longer dot paths, come first. Ties go to
					// the higher priority, then to the later RECORD_TIME.
					if (mo0.getDotPath().length() > mo1.getDotPath().length())
						return -1;
					else if (mo0.getDotPath().length() < mo1.getDotPath()
							.length())
						return 1;
					else if (info0.getPriority().intValue() > info1.getPriority()
							.intValue())
						return -1;
					else if (info0.getPriority().intValue() < info1.getPriority()
							.intValue())
						return 1;
					else if (info0.getRecordTime().getTime() > info1
							.getRecordTime().getTime())
						return -1;
					else if (info0.getRecordTime().getTime() == info1
							.getRecordTime().getTime())
						return 0;
					else if (info0.getRecordTime().getTime() < info1
							.getRecordTime().getTime())
						return 1;
					else
						return 0;
				}
			}
			// Only callers whose argument has the static type List reach this overload, namely
			// testRule and getInvalidRules.
			Collections.sort(infos, new Sort());
		} catch (Exception e)
		{
			logger.error(e);
		}
	}

	private int filterMoState(int ruleMoState, AlarmInfo[] alarms)
	{
		int result = 0;
		if (alarms == null || alarms.length == 0)
			return 0;
		// Counts alarms that support a count strategy. Generated "[UPGRADE]" alarms are always
		// left out so that an upgrade does not count its own output.
		if(ruleMoState==-100){
			for (int i = 0; i < alarms.length; i++)
			{
				String caseId = alarms[i].getCaseId();
				// With state -100, any alarm with an MO id counts. Otherwise the alarm's MO must
				// exist and be in the rule's state.
				if (!isNull(caseId) && caseId.startsWith("[UPGRADE]"))
					continue;
				if(!isNull(alarms[i].getMoId()))
					result++;
			}
		}else{
			for (int i = 0; i < alarms.length; i++)
			{
				String caseId = alarms[i].getCaseId();
				if (!isNull(caseId) && caseId.startsWith("[UPGRADE]"))
					continue;
				MoInfo mo = configManager.findMoById(alarms[i].getMoId());
				if (mo == null)
					continue;
				if (mo.getState().equals(String.valueOf(ruleMoState)))
					result++;
			}
		}
		return result;
	}

	/**
	 * 判断时间是否满足规则中的时间要求。
	 * 
	 * @param checkTime
	 *            时间表达式
	 * @return true 符合
	 */
	private boolean validateTime(String checkTime)
	{
		// Starts as false, so a time expression that throws makes the rule inactive rather than
		// active.
		boolean result = false;
		// No time expression means the rule is active at all times.
		if (checkTime == null || checkTime.length() == 0)
			return true;// 规则没有设定时间生效期时时间永远生效，不需要校验。
		try
		{
			Date now = new Date(System.currentTimeMillis());// 获得当前时间，以便进行算法验证
			// The expression is checked against the current wall-clock time, not the alarm's own
			// time.
			result = TimeExpressionUtil.isSatisfied(now, checkTime);
		} catch (Exception e)
		{
			logger.error(e);
		}
		return result;
	}

	/**
	 * 判断alarm的对象类型是否符合规则设定要求。
	 * 
	 * @param ruleMetaTypes
	 *            规则要求的对象类型（定义）
	 * @param alarmMo
	 *            告警对象
	 * @param isIncludeChildren
	 *            是否检验父节点
	 * @return true 符合要求
	 */
	private boolean validateMetaTypes(String ruleMetaTypes, MoInfo alarmMo,
			boolean isIncludeChildren)
	{
		// No type list means any MO type passes. A list combined with an unknown alarm MO fails.
		if (ruleMetaTypes == null || ruleMetaTypes.length() == 0)
			return true;
		if (alarmMo == null)
			return false;
		String[] types = ruleMetaTypes.split(";");
		for (int i = 0; i < types.length; i++)
		{
			String type = types[i];
			MetadataInfo ruleType = configManager.findMetadataByType(type);
			// Type ids with no metadata are skipped, so a list made only of unknown types never
			// matches.
			if (ruleType == null)
				continue;
			// With includeChildren, the alarm's MO or any of its owners may have the type or a
			// subtype of it. Without it, only the MO itself is tested.
			if (isIncludeChildren)
			{
				MoInfo ownerMo = alarmMo;
				while (ownerMo != null)
				{
					if (isSameType(ownerMo.getType(), ruleType)
							|| isExtendType(ownerMo.getType(), ruleType))
					{
						return true;
					}
					ownerMo = ownerMo.getOwner();
				}
			} else
			{
				if (isSameType(alarmMo.getType(), ruleType)
						|| isExtendType(alarmMo.getType(), ruleType))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the MO's type has the rule type as a base, as the config manager decides.
	 */
	private boolean isExtendType(MetadataInfo moType, MetadataInfo gradeMapType)
	{
		return configManager.isBaseType(gradeMapType.getType(), moType
				.getType());
	}

	/**
	 * Compares the two type id strings for equality.
	 */
	private boolean isSameType(MetadataInfo moType, MetadataInfo gradeMapType)
	{
		return moType.getType().equals(gradeMapType.getType());
	}

	/**
	 * Finds a tree node through the config view model and returns the inherit type of the MO or
	 * metadata it holds. It returns null for an empty id or a missing node.
	 */
	private String getTypeByTreeNode(String moId)
	{
		String type = null;
		if (isNull(moId))
			return null;
		if (moId.indexOf("\\.") != -1)
		{
			return configManager.findMoById(moId).getType().getInheritType();
		}
		String[] ids = moId.split("\\.");
		short[] dotId = new short[ids.length];
		ConfigViewModel mode = configManager.getConfigViewModel();
		ConfigTreeNode node = mode.getNodeByPath(dotId);
		if (node == null)
			return null;
		if (node.getUserObject() instanceof MoInfo)
		{
			MoInfo info = (MoInfo) node.getUserObject();
			type = info.getType().getInheritType();
		} else
		{
			MetadataInfo info = (MetadataInfo) node.getUserObject();
			type = info.getInheritType();
		}
		return type;
	}

	/**
	 * Checks that a pattern compiles. It returns "success" or the exception message, for example a
	 * PatternSyntaxException description, for display.
	 */
	public String checkRegExp(String reg)
	{
		try
		{
			Pattern pattern = Pattern.compile(reg);
			pattern.matcher("OK");
			return "success";
		} catch (Exception e)
		{
			return e.getMessage();
		}
	}

	/**
	 * Dry run: returns every rule that the given event would match, in comparator order. It reads
	 * rules from the database instead of the cache, and strategies are neither counted nor
	 * applied.
	 */
	public ArrayList<AlarmGradeDefineInfo> testRule(EventInfo event)
	{
		List<AlarmGradeDefineInfo> allRules = getAllRules();
		ArrayList<AlarmGradeDefineInfo> result = new ArrayList<AlarmGradeDefineInfo>();
		// allRules has the static type List, so the comparator overload sorts it in place.
		sortRule(allRules);
		for (int i = 0; i < allRules.size(); i++)
		{
			// A new AlarmInfo is built for each rule test, so a rule cannot affect the event seen
			// by the next one.
			if (validateRule(newAlarmInfo(event), allRules.get(i)))
			{
				result.add(allRules.get(i));
			}
		}
		return result;
	}

	/**
	 * Builds an unsaved alarm from an event so that validateRule can be run against it.
	 */
	private AlarmInfo newAlarmInfo(EventInfo event)
	{
		AlarmInfo alarmInfo = new AlarmInfo();
		alarmInfo.setCode(event.getCode());
		String content = event.getContent();
		// Content is cut to 2000 characters. For example, a 2500-character content keeps its first
		// 2000.
		if (content.length() > 2000)
			alarmInfo.setContent(content.substring(0, 2000));
		else
			alarmInfo.setContent(content);
		alarmInfo.setCurrentGrade(event.getGrade());
		alarmInfo.setOriginalGrade(event.getGrade());
		alarmInfo.setCaseId(event.getCaseId());
		alarmInfo.setFirstOccurTime(event.getTime());
		alarmInfo.setLastOccurTime(event.getTime());
		alarmInfo.setSource(event.getSource());
		alarmInfo.setMoId(event.getMoId());
		// If the MO has no path, the MO id itself is stored as the path.
		String path = getPathByMoId(event.getMoId());
		if (isNull(path))
			path = event.getMoId();
		alarmInfo.setPath(path);
		alarmInfo.setCount(1);
		// Count 1 and main type 16 mark a freshly built alarm. Only a rule regrade sets main type
		// 33.
		alarmInfo.setMainType(16);
		return alarmInfo;
	}

	/**
	 * Runs the active checker forever on a pool thread. Each cycle sleeps first and then calls
	 * doChecker.
	 */
	class CheckRunable implements Runnable
	{

		public void run()
		{
			// There is no stop condition, so the loop runs for the life of the pool thread.
			while (true)
			{
				try
				{
					// An interrupt lands in the catch below, and the loop continues.
					Thread.sleep(checkTimeInMills);
					if (logger.isDebugEnabled())
						logger
								.debug("------------执行" + modeName + "重定义规则主动校验------------");
					doChecker();
					if (logger.isDebugEnabled())
						logger
								.debug("------------完成" + modeName + "重定义规则主动校验------------");
				} catch (Exception e)
				{
					// Only the message is logged, and the next cycle starts right away with its
					// sleep.
					logger.error(e.getMessage());
				}
			}
		}

	}

	/**
	 * Only MapEvent instances reach onEvent, which casts without checking.
	 */
	public boolean accepts(EventObject event)
	{
		if (event instanceof MapEvent)
			return true;
		return false;
	}

	/**
	 * The class name serves as the listener id, so it is the same for every instance.
	 */
	public String getId()
	{
		return this.getClass().getName();
	}

	/**
	 * Rebuilds the cache when the config manager reports that tree paths changed, since the cache
	 * is keyed by path.
	 */
	public void onEvent(EventObject event)
	{
		MapEvent mapEvent = (MapEvent) event;
		// If getMap throws, map stays an empty HashMap, the type test fails, and no refresh
		// happens.
		Map map = new HashMap();
		try
		{
			map = mapEvent.getMap();
			if (map == null)
				return;
		} catch (Exception e)
		{
			logger.error(e);
		}
		if ("updateTreeNodePath".equals(map.get("type")))
		{
			refreshCache();
		}
	}

	/**
	 * Groups whole rules rather than strategies, using the same five rounds as sortStrategy. A
	 * rule can appear in several lists when its strategies have different codes, but at most once
	 * in each list.
	 */
	private Map<String, ArrayList> sortRule(ArrayList<AlarmGradeDefineInfo> rules)
	{
		// 用来存储无策略的规则
		ArrayList<AlarmGradeDefineInfo> noStrategyRuleList = new ArrayList<AlarmGradeDefineInfo>();
		// 用来存储有策略并根据策略等级重复的规则
		ArrayList<AlarmGradeDefineInfo> strategyListTimes = new ArrayList<AlarmGradeDefineInfo>();
		// 用来存储有策略并根据策略等级升级的规则
		ArrayList<AlarmGradeDefineInfo> strategyListCount = new ArrayList<AlarmGradeDefineInfo>();
		// 用来存储主动校验（处理时长）策略的规则
		ArrayList<AlarmGradeDefineInfo> strategyListDealTime = new ArrayList<AlarmGradeDefineInfo>();
		// Only the first five strategies of a rule decide its groups.
		for (int m = 0; m < 5; m++)
		{
			for (int i = 0; i < rules.size(); i++)
			{
				AlarmGradeDefineInfo ruleInfo = rules.get(i);
				List<AlarmGradeStrategyInfo> strategys = ruleInfo.getStrategys();
				if (strategys == null || strategys.size() == 0)
				{
					if (!noStrategyRuleList.contains(ruleInfo))
						noStrategyRuleList.add(ruleInfo);
					continue;
				} else
				{
					if (strategys.size() > m)
					{
						AlarmGradeStrategyInfo strategy = strategys.get(m);
						if (strategy.getStrategy().intValue() == 0 || strategy.getStrategy().intValue() == 3)
						{
							if (!strategyListTimes.contains(ruleInfo))
								strategyListTimes.add(ruleInfo);
						} else if (strategy.getStrategy().intValue() == 1 || strategy.getStrategy().intValue() == 4)
						{
							if (!strategyListCount.contains(ruleInfo))
								strategyListCount.add(ruleInfo);
						} else if (strategy.getStrategy().intValue() == 2)
						{
							if (!strategyListDealTime.contains(ruleInfo))
								strategyListDealTime.add(ruleInfo);
						}
					}
				}
			}
		}
		// Adds "DEALTIME" for code-2 rules, a category that sortStrategy does not produce.
		Map<String, ArrayList> resultMap = new HashMap<String, ArrayList>();
		resultMap.put("REPEAT", strategyListTimes);
		resultMap.put("COUNTS", strategyListCount);
		resultMap.put("OTHERS", noStrategyRuleList);
		resultMap.put("DEALTIME", strategyListDealTime);
		return resultMap;
	}

	/**
	 * Returns the grouped rules that apply to an MO's path, or null when the id is empty or no
	 * cached rule applies.
	 */
	public Map<String, ArrayList> getRulesByMo(String moId)
	{
		if (moId == null || moId.length() == 0)
			return null;
		// Reads from the cache, so the result reflects the last refresh.
		ArrayList<AlarmGradeDefineInfo> ruleList = checkMoPath(moId);
		if (ruleList == null || ruleList.size() == 0)
			return null;
		return sortRule(ruleList);
	}

	/**
	 * Loads rules fresh from the database and keeps those whose MO or types no longer exist,
	 * sorted by the comparator.
	 */
	public List<AlarmGradeDefineInfo> getInvalidRules()
	{
		List<AlarmGradeDefineInfo> allRules = getAllRules();
		List<AlarmGradeDefineInfo> ruleList = new ArrayList<AlarmGradeDefineInfo>();
		if (allRules != null && allRules.size() > 0)
		{
			for (int i = 0; i < allRules.size(); i++)
			{
				if(_isInvalidRule(allRules.get(i))){
					ruleList.add(allRules.get(i));
				}
			}
		}
		// ruleList has the static type List, so this call sorts in place rather than grouping.
		sortRule(ruleList);
		return ruleList;
	}

	/**
	 * A rule is invalid if its MO id is set, is not the root "-1", and cannot be found, or if any
	 * of its listed types has no metadata.
	 */
	private boolean _isInvalidRule(AlarmGradeDefineInfo rule)
	{
		String moId = rule.getMoId();
		// An empty MO id and the root "-1" never make a rule invalid.
		if (moId != null && moId.length() > 0 && !moId.equals("-1"))
		{
			MoInfo mo = configManager.findMoById(moId);
			if (mo == null)
			{
				return true;
			}
		}
		String type = rule.getType();
		if (type != null && type.length() > 0 )
		{
			// The first unknown type makes the rule invalid. If all listed types are known, the
			// rule is valid.
			String[] moTypes = type.split(";");
			for(int i=0;i<moTypes.length;i++){
				MetadataInfo meta = configManager.findMetadataByType(moTypes[i]);
				if(meta == null){
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Selects alarm or forecast behaviour. Both table names and the event topic depend on it.
	 */
	private int mode;
	public int getMode()
	{
		return mode;
	}

	/**
	 * Besides the mode, this sets the display name, the logger and the publish topic. logger is
	 * assigned only here, so this must run before init or any other method that logs.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		this.modeName = (this.mode == AlarmInfo.MODE_ALARM) ? "告警" : "预警";
		// The forecast mode logs under the forecast manager class, so its output is kept separate
		// from the alarm mode.
		logger = LogFactory.getLog((this.mode == AlarmInfo.MODE_ALARM) ? 
				AlarmDefineManagerImpl.class: ForecastDefineManagerImpl.class);
		this.modeTopic = (this.mode == AlarmInfo.MODE_ALARM) ? "alarm" : "forecast";
	}
	/**
	 * The rule table is chosen by mode on each call, so all SQL in this class follows the current
	 * mode.
	 */
	private String _getRuleTable(){
		return (this.mode == AlarmInfo.MODE_ALARM) ? "TD_TT_ALARM_GRADE_DEFINE" : "TD_TT_FORECAST_GRADE_DEFINE";
	}
	/**
	 * The strategy table follows the same mode switch as the rule table.
	 */
	private String _getStrategyTable(){
		return (mode == AlarmInfo.MODE_ALARM) ? "TD_TT_ALARM_GRADESTRATEGY" : "TD_TT_FORECAST_GRADESTRATEGY";
	}
	/**
	 * modeName and modeTopic are filled only by setMode. Before that call they are null and appear
	 * as "null" in messages.
	 */
	private String modeName;
	private String modeTopic;

}
