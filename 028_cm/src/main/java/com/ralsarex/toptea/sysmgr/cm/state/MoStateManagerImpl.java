/*
 * Manages scheduled state-change rules for managed objects: rules live in TF_TT_MO_STATE_RULE, and
 * applying one rewrites the object's state, notes and state stack in tf_tt_mo through the
 * fn_mostate_* database functions, then mirrors the change on the in-memory MoInfo tree held by
 * ConfigManager. Every rule read from the database passes through _makeStateRule, which also puts
 * it in ruleCache, and each write path evicts the affected entries afterwards so the next lookup
 * reloads fresh status. doStateCheck is the periodic driver: it first recovers rules whose end
 * time has passed, then applies rules whose begin time has passed. The rule status codes used are
 * 0 (waiting to update), 1 (applied, waiting to recover), 2 (disabled), 3 (no further action, set
 * after a non-cron rule finishes) and 4 (set by every delete path). Object sets are kept
 * separately in setCache, loaded by loadMoSet and written through saveMoSet and deleteMoSet.
 */
package com.ralsarex.toptea.sysmgr.cm.state;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConnectionInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;
import com.ralsarex.toptea.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对象状态管理器实现类
 */
public class MoStateManagerImpl implements MoStateManager
{
	public final static int MO_STATE_OFFLINE = -1;
	
	/**
	 * Passed as the log type in every businessLogger.log call in this class.
	 */
	public final static String LOG_TYPE = "cm";
	
	/**
	 * Identifiers and keywords that _isValidOrderBy accepts in a caller-supplied order-by clause:
	 * the rule table's columns, the alias t, sort keywords and nvl; any other word makes the
	 * clause fall back to the default ordering.
	 */
	private final static Set<String> ORDER_BY_WORDS = new HashSet<String>(Arrays.asList(
			"t", "id", "sid", "mo_id", "mo_path", "include_sub", "from_state", "to_state",
			"begin_time", "end_time", "work_id", "creator_id", "modifier_id", "create_time",
			"modify_time", "status", "note", "type", "begin_cron", "end_cron",
			"asc", "desc", "nulls", "first", "last", "nvl"));
	
	/**
	 * Shared by _formatTime, which locks on it because SimpleDateFormat keeps mutable parse state
	 * and is not thread-safe.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private Log logger = LogFactory.getLog(MoStateManager.class);
	
	private ConfigManager configManager;
	
	private CodeManager codeManager;
	
	private BusinessLogger businessLogger;
	
	private DataSource dataSource;
	
    /**
     * Intended idle-hour limit for rule cache entries; exposed through getCacheHour/setCacheHour
     * and meant to be passed to clearCache.
     */
    private int cacheHour = 5; 
	 
	/**
	 * Rule id to rule; filled by _makeStateRule on every database read and guarded by
	 * synchronizing on the map itself.
	 */
	private Map<String, MoStateRule> ruleCache = new HashMap<String, MoStateRule>();
	
	/**
	 * Object set id to MoSet; every access synchronizes on the map, and the write methods hold
	 * that lock for their whole database transaction.
	 */
	private Map<String, MoSet> setCache = new HashMap<String, MoSet>();
	
	/**
	 * Startup order: refreshCache (an empty hook here), then checkCycleRule to realign cyclic rule
	 * times in the database, then loadMoSet to fill the set cache.
	 */
	public void init()
    {
        this.refreshCache();
        
        this.checkCycleRule();
        
        this.loadMoSet();
    }
	
	/**
	 * Marks rules whose object id no longer exists in TF_TT_MO as deleted (status 4) and detaches
	 * them from their batch by nulling sid.
	 */
	public void deleteStateRuleByNotExistMo()
	{
		logger.debug("对象不存在时删除规则");
		
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		int count = 0;
		
		try 
		{
			con = this.dataSource.getConnection(); 
			
			ps = con.prepareStatement("update TF_TT_MO_STATE_RULE t set t.status=?, sid=? " +
					"where t.status not in (?,?) " +
					"and t.mo_id not in (select m.id from TF_TT_MO m)");
			
			// Parameter 1 is the new status 4; parameters 3 and 4 exclude rows already in status 4
			// or 3, so finished or deleted rules are left untouched.
			ps.setInt(1, 4);
			
			ps.setString(2, null);
			
			ps.setInt(3, 4);
			
			ps.setInt(4, 3);
			
			count = ps.executeUpdate();
			
			logger.debug("对象不存在, 删除规则 " + count + " 条");
		}
		catch (Exception e) 
		{
			logger.error("对象不存在时删除规则，更新数据库失败 ：" + e.getMessage(), e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		
		// The whole cache is cleared rather than single ids because the update reports only a
		// count, not which rules changed; count stays 0 when the update throws, so a failed update
		// leaves the cache alone.
		if (count > 0)
		{
			synchronized (this.ruleCache)
			{
				this.ruleCache.clear();
			}
		}
	}
	
	/**
	 * Recopies each live rule's mo_path from its object's current path in TF_TT_MO so path-based
	 * filters keep matching after an object moves; a rule whose object is gone gets a null path
	 * from the subquery.
	 */
	public void refreshStateRulePath()
	{
		logger.debug("对象节点拖动调整规则路径");
		
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		try 
		{
			con = this.dataSource.getConnection(); 
			
			ps = con.prepareStatement("update TF_TT_MO_STATE_RULE t " +
					"set t.mo_path = (select m.path from TF_TT_MO m where m.id=t.mo_id) " +
					"where t.status not in (?,?)");
			
			// Same exclusion as elsewhere: rules in status 4 or 3 keep their stored path.
			ps.setInt(1, 4);
			
			ps.setInt(2, 3);
			
			ps.executeUpdate();
		}
		catch (Exception e) 
		{
			logger.error("对象节点拖动调整规则路径，更新数据库失败 ：" + e.getMessage(), e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
		
		// Cleared unconditionally, even when the update failed, because cached rules may hold the
		// old mo_path.
		synchronized (this.ruleCache)
		{
			this.ruleCache.clear();
		}
	}
	
	/**
	 * Realigns the stored begin/end times of cyclic rules; MoStateRule.checkTime decides whether a
	 * rule's times need to move and updates them on the object, and only rules it reports as
	 * changed are written back in one batch.
	 */
	public void checkCycleRule()
	{
		logger.debug("查询周期性修改规则...");
		
		MoStateRuleFilter filter = new MoStateRuleFilter();
		
	    filter.setCycle(true);
	    
		filter.setStatusIn(true);
		
		// Together with setStatusIn(true) this yields "status in (1, 0)", and setCycle(true) adds
		// "begin_cron and end_cron not null"; paging arguments 0, 0 disable the ROWNUM wrapper.
		filter.setStatus(new int[]{1, 0});
		
		List<MoStateRule> ruleList = this.getStateRulesByFilter(filter, 0, 0);
		
		// getStateRulesByFilter returns null both when nothing matches and when the query fails,
		// so both cases end here.
		if (ruleList == null || ruleList.size() == 0)
		{
			return;
		}
		
		List<MoStateRule> changeRuleList = null;
		
		for (int i=0; i<ruleList.size(); i++)
		{
			MoStateRule rule = ruleList.get(i);
			
			// isCycleUpdateAndRecover is checked first, so checkTime is only called on rules that
			// are both cyclic and recovering.
			if (rule.isCycleUpdateAndRecover() && rule.checkTime())
			{
				if (changeRuleList == null)
				{
					changeRuleList = new ArrayList<MoStateRule>();
				}
				
				logger.debug("[ruleId] : " + rule.getId() + ", " + 
						"[beginTime] : " + rule.getBeginTime() + ", " + 
						"[endTime] : " + rule.getEndTime());
				
				changeRuleList.add(rule);
			}
		}
		
		if (changeRuleList == null)
		{
			return;
		}
		
		Connection con = null;
		
		PreparedStatement ps = null;
		
		try 
		{
			con = this.dataSource.getConnection(); 
			
			// Only the two time columns are written; status is left unchanged, so a rule in status
			// 1 still waits for its recovery.
			ps = con.prepareStatement("update tf_tt_mo_state_rule t set t.begin_time=?,t.end_time=? " +
					"where t.id=?");
			
			for (int i=0; i<changeRuleList.size(); i++)
			{
				MoStateRule rule = changeRuleList.get(i);
				
				ps.setTimestamp(1, rule.getBeginTime() != null ? new Timestamp(rule.getBeginTime().getTime()) : null);
				ps.setTimestamp(2, rule.getEndTime() != null ? new Timestamp(rule.getEndTime().getTime()) : null);
				ps.setString(3, rule.getId());
				
				ps.addBatch();
			}
			
			ps.executeBatch();
		}
		catch (Exception e) 
		{
			logger.error("校验周期性修改规则，更新数据库失败 ：" + e.getMessage(), e);
		}
		finally
		{
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * Drops rule cache entries idle longer than cacheHour hours, measured from each rule's
	 * last-used time; a cacheHour of 0 empties the cache.
	 */
	public void clearCache(int cacheHour)
	{
		synchronized (this.ruleCache)
		{
			if (cacheHour == 0)
			{
				this.ruleCache.clear();
				
				return;
			}
			
            // For cacheHour 5: 5 * 60 * 60 is computed as int (18000), then multiplied by the long
            // 1000 to give 18,000,000 ms.
            long checkTime = cacheHour * 60 * 60 * 1000l;
			
			// Removal goes through the iterator so entries can be dropped while the values view is
			// being walked.
			Iterator<MoStateRule> iter = this.ruleCache.values().iterator();
			MoStateRule rule;
			Date lastUsedTime;
			
			while (iter.hasNext())
			{
				rule = iter.next();
				
				lastUsedTime = rule.getLastUsedTime();
				
				if (lastUsedTime == null)
				{
					iter.remove();
				}
				
				if (System.currentTimeMillis() - lastUsedTime.getTime() > checkTime)
				{
					iter.remove();
				}
			}
		}
	}
	
	public int getCacheSize()
	{
        synchronized (this.ruleCache)
        {
            return this.ruleCache.size();
        }
	}
	
	/**
	 * Empty here; init still calls it first, so a subclass can fill caches before the cyclic-rule
	 * check runs.
	 */
	public void refreshCache(){}
	
	/**
	 * Maps one TF_TT_MO_STATE_RULE row to a MoStateRule and caches it under its id, so every list
	 * or lookup query also refreshes the cache with the rows it returns, replacing any older
	 * cached copy.
	 */
	private MoStateRule _makeStateRule(ResultSet rs) throws SQLException
	{
		MoStateRule rule = new MoStateRule();
		
		rule.setId(rs.getString("ID"));
		rule.setSid(rs.getString("SID"));
		rule.setMoId(rs.getString("MO_ID"));
		rule.setMoPath(rs.getString("MO_PATH"));
		
		// INCLUDE_SUB is stored as 1 or 0; any value other than 1 reads as false.
		rule.setIncludeSub(rs.getInt("INCLUDE_SUB") == 1);
		
		rule.setFromState(rs.getString("FROM_STATE"));
		rule.setToState(rs.getString("TO_STATE"));
		rule.setBeginTime(rs.getTimestamp("BEGIN_TIME"));
		rule.setEndTime(rs.getTimestamp("END_TIME"));
		
		rule.setWorkId(rs.getString("WORK_ID"));
		rule.setCreatorId(rs.getString("CREATOR_ID"));
		rule.setModifierId(rs.getString("MODIFIER_ID"));
		rule.setCreateTime(rs.getTimestamp("CREATE_TIME"));
		rule.setModifyTime(rs.getTimestamp("MODIFY_TIME"));
		
		rule.setStatus(rs.getInt("STATUS"));
		
		rule.setNote(rs.getString("NOTE"));
		
		rule.setType(rs.getInt("TYPE"));
		rule.setBeginCron(rs.getString("BEGIN_CRON"));
		rule.setEndCron(rs.getString("END_CRON"));
		
		// The last-used stamp is set inside the lock so clearCache never sees a freshly cached
		// rule without one.
		synchronized (this.ruleCache)
    	{
    		rule.setLastUsedTime(new Date());
    		
    		this.ruleCache.put(rule.getId(), rule);
    	}
		
		return rule;
	}

	/**
	 * Cache first: a hit refreshes its last-used time and is returned without touching the
	 * database; a miss loads the row, which also caches it.
	 */
	public MoStateRule getStateRuleById(String ruleId)
	{
		if (ruleId == null || ruleId.length() == 0)
		{
			return null;
		}
		
		MoStateRule rule = null;
		
		synchronized (this.ruleCache)
		{
			rule = this.ruleCache.get(ruleId);
			
			if (rule != null)
			{
				rule.setLastUsedTime(new Date());
				
				return rule;
			}
		}
		
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			ps = con.prepareStatement("select * from TF_TT_MO_STATE_RULE t where t.id=?");
			
			ps.setString(1, ruleId);
			
			rs = ps.executeQuery();
			
			// An unknown id returns null without caching anything.
			if (!rs.next())
			{
				return null;
			}
			
			rule = this._makeStateRule(rs);
		} 
		catch (Exception e) 
		{
			logger.error("根据规则ID获取对象状态规则失败，规则ID " + ruleId + " : " + e.getMessage(), e);
			
			return null;
		}
		finally
		{
		    BeanUtil.closeResource(rs, ps, con);
		}
		
		return rule;
	}
	
	/**
	 * Returns a live rule's object rules (status not 3 or 4) in order of begin time, falling back
	 * to creation time when begin time is null; returns null rather than an empty list when
	 * nothing matches or the query fails.
	 */
	public List<MoStateRule> getStateRulesByMo(String moId)
	{
		if (moId == null || moId.length() == 0)
		{
			return null;
		}
        
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			ps = con.prepareStatement("select * from TF_TT_MO_STATE_RULE t " +
					"where t.mo_id=? and t.status not in(?,?) order by nvl(t.begin_time,t.create_time)");
			
			ps.setString(1, moId);
			ps.setInt(2, 3);
			ps.setInt(3, 4);
			
			rs = ps.executeQuery();
			
			MoStateRule rule = null;
			
			List<MoStateRule> list = null;
			
			while (rs.next())
			{
				rule = this._makeStateRule(rs); 
				
				if (list == null)
				{
					list = new ArrayList<MoStateRule>();
				}
				
				list.add(rule);
			}
			
			return list;
		} 
		catch (Exception e) 
		{
			logger.error("根据对象ID获取对象状态规则失败，对象ID " + moId + " : " + e.getMessage(), e);
			
			return null;
		}
		finally
		{
		    BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * Returns every rule of one batch id, including deleted and finished ones, ordered by object
	 * path and then begin or creation time; null when none match or on error.
	 */
	public List<MoStateRule> getStateRulesBySid(String sid)
	{
		if (sid == null || sid.length() == 0)
		{
			return null;
		}
        
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			ps = con.prepareStatement("select * from TF_TT_MO_STATE_RULE t " +
					"where t.sid=? order by t.mo_path, nvl(t.begin_time,t.create_time)");
			
			ps.setString(1, sid);
			
			rs = ps.executeQuery();
			
			MoStateRule rule = null;
			
			List<MoStateRule> list = null;
			
			while (rs.next())
			{
				rule = this._makeStateRule(rs); 
				
				if (list == null)
				{
					list = new ArrayList<MoStateRule>();
				}
				
				list.add(rule);
			}
			
			return list;
		} 
		catch (Exception e) 
		{
			logger.error("根据sid获取对象状态规则失败，sid " + sid + " : " + e.getMessage(), e);
			
			return null;
		}
		finally
		{
		    BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * Returns a work id's rules except deleted ones (status 4), ordered like the batch lookup;
	 * null when none match or on error.
	 */
	public List<MoStateRule> getStateRulesByWorkId(String workId)
	{
		if (workId == null || workId.length() == 0)
		{
			return null;
		}
        
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			ps = con.prepareStatement("select * from TF_TT_MO_STATE_RULE t " +
					"where t.work_id=? and t.status!=? " +
					"order by t.mo_path, nvl(t.begin_time,t.create_time)");
			
			ps.setString(1, workId);
			
			ps.setInt(2, 4);
			
			rs = ps.executeQuery();
			
			MoStateRule rule = null;
			
			List<MoStateRule> list = null;
			
			while (rs.next())
			{
				rule = this._makeStateRule(rs); 
				
				if (list == null)
				{
					list = new ArrayList<MoStateRule>();
				}
				
				list.add(rule);
			}
			
			return list;
		} 
		catch (Exception e) 
		{
			logger.error("根据工单ID获取对象状态规则失败，工单ID " + workId + " : " + e.getMessage(), e);
			
			return null;
		}
		finally
		{
		    BeanUtil.closeResource(rs, ps, con);
		}
	}
	
	/**
	 * Appends one " and ..." clause per filter field that is set and pushes its bind values onto
	 * valueList in the same order, so the placeholders stay aligned with the setObject loop in the
	 * callers.
	 */
	private void _bulidQuerySql(MoStateRuleFilter filter, StringBuffer sql, List<Object> valueList)
	{
		if (filter.getId() != null && filter.getId().length() > 0)
		{
			sql.append(" and t.id = ? ");
			
			valueList.add(filter.getId());
		}
		
		if (filter.getSid() != null && filter.getSid().length() > 0)
		{
			sql.append(" and t.sid = ? ");
			
			valueList.add(filter.getSid());
		}
		
		if (filter.getMoPath() != null && filter.getMoPath().length() > 0)
		{
			// Mode 1 matches the object and its descendants: for path a.b it binds "a.b" and
			// "a.b.%", so a.b.c matches and a.bc does not.
			if (filter.getMoPathMode() == 1) //本对象及下级对象
			{
				sql.append(" and ( t.mo_path = ? or t.mo_path like ? ) ");
				
				valueList.add(filter.getMoPath());
				
				valueList.add(filter.getMoPath() + ".%");
			}
			else if (filter.getMoPathMode() == 2) //本对象及上级对象
			{
				// Mode 2 matches the object and its ancestors by using the rule's stored path as
				// the pattern: for filter path a.b.c, rules on a and on a.b match because "a.b.c"
				// is like "a.%" and "a.b.%".
				sql.append(" and ( t.mo_path = ? or ? like t.mo_path||'.%' ) ");
				
				valueList.add(filter.getMoPath());
				
				valueList.add(filter.getMoPath());
			}
			else //本对象
			{
				sql.append(" and t.mo_path = ? ");
				
				valueList.add(filter.getMoPath());
			}
		}
		
		if (filter.getStatus() != null && filter.getStatus().length > 0)
		{
			// Status values are bound one per placeholder; for {1, 0} with statusIn true this
			// yields " and t.status  in (?,?) ".
			sql.append(" and t.status ").append(filter.isStatusIn()?" in (":" not in (");
			for (int i=0; i<filter.getStatus().length; i++)
			{
				if (i > 0)
				{
					sql.append(",");
				}
				
				sql.append("?");
				
				valueList.add(filter.getStatus()[i]);
			}
			
			sql.append(") ");
		}
		
		if (filter.getCreateTimeBegin() != null)
		{
			sql.append(" and t.create_time >= ? ");
			
			valueList.add(new Timestamp(filter.getCreateTimeBegin().getTime()));
		}
		
		if (filter.getCreateTimeEnd() != null)
		{
			sql.append(" and t.create_time < ? ");
			
			valueList.add(new Timestamp(filter.getCreateTimeEnd().getTime()));
		}
		
		if (filter.getUpdateTimeBegin() != null)
		{
			// Update time means begin time if set, else modify time, else create time; the begin
			// and end bounds form a half-open range [begin, end).
			sql.append(" and nvl(t.begin_time, nvl(t.modify_time, t.create_time)) >= ? ");
			
			valueList.add(new Timestamp(filter.getUpdateTimeBegin().getTime()));
		}
		
		if (filter.getUpdateTimeEnd() != null)
		{
			sql.append(" and nvl(t.begin_time, nvl(t.modify_time, t.create_time)) < ? ");
			
			valueList.add(new Timestamp(filter.getUpdateTimeEnd().getTime()));
		}
		
		if (filter.getRecoverTimeBegin() != null)
		{
			sql.append(" and t.end_time >= ? ");
			
			valueList.add(new Timestamp(filter.getRecoverTimeBegin().getTime()));
		}
		
		if (filter.getRecoverTimeEnd() != null)
		{
			sql.append(" and t.end_time < ? ");
			
			valueList.add(new Timestamp(filter.getRecoverTimeEnd().getTime()));
		}
		
		if (filter.getUserId() != null && filter.getUserId().length() > 0)
		{
			sql.append(" and (t.creator_id =? or t.modifier_id = ?) ");
			
			valueList.add(filter.getUserId());
			
			valueList.add(filter.getUserId());
		}
		
		if (filter.getToState() != null && filter.getToState().length() > 0)
		{
			sql.append(" and t.to_state = ? ");
			
			valueList.add(filter.getToState());
		}
		
		if (filter.getWorkId() != null && filter.getWorkId().length() > 0)
		{
			sql.append(" and t.work_id = ? ");
			
			valueList.add(filter.getWorkId());
		}
		
		// Cycle filtering adds no bind value, so it never shifts the placeholder order.
		if (filter.isCycle())
		{
			sql.append(" and t.begin_cron is not null and t.end_cron is not null ");
		}
		
		// A type of -1 means no type filter.
		if (filter.getType() != -1)
		{
			sql.append(" and t.type = ? ");
			
			valueList.add(filter.getType());
		}
	}
	
	/**
	 * Accepts an order-by clause only if it uses letters, digits, underscore, whitespace, commas,
	 * dots and parentheses, and every word is in ORDER_BY_WORDS; for example "t.mo_path desc,
	 * nvl(t.begin_time,t.create_time)" splits into t, mo_path, desc, nvl, t, begin_time, t,
	 * create_time and passes.
	 */
	private boolean _isValidOrderBy(String orderBy)
	{
		if (!orderBy.matches("[A-Za-z0-9_\\s,().]+"))
		{
			return false;
		}
		
		// Splitting on the separators can yield an empty first token when the clause starts with
		// one, for example "(t.id)", which is why empty tokens are skipped below.
		String[] tokens = orderBy.split("[\\s,().]+");
		
		for (int i=0; i<tokens.length; i++)
		{
			// Lowercasing with Locale.ENGLISH keeps the check independent of the default locale,
			// so uppercase names such as "MO_PATH" still match.
			if (tokens[i].length() > 0 && !ORDER_BY_WORDS.contains(tokens[i].toLowerCase(Locale.ENGLISH)))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Counts rules matching the filter with the same where clause as getStateRulesByFilter but
	 * without ordering or paging; returns 0 both for no rows and on a database error.
	 */
	public long countStateRulesByFilter(MoStateRuleFilter filter)
	{
		Connection con = null;
		
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
		    List<Object> valueList = new ArrayList<Object>();
			
			// "where 1 = 1" lets every clause from _bulidQuerySql start with " and ".
			StringBuffer sql = new StringBuffer("select count(*) from TF_TT_MO_STATE_RULE t where 1 = 1 ");
			
			this._bulidQuerySql(filter, sql, valueList);
			
			ps = con.prepareStatement(sql.toString());
			
			for (int i=0; i<valueList.size(); i++)
	        {
        		ps.setObject(i+1, valueList.get(i));
	        }
			
			rs = ps.executeQuery();
			
			if (rs.next())
			{
				return rs.getLong(1);
			}
		} 
		catch (Exception e) 
		{
			logger.error("根据规则过滤查询对象状态规则数量失败：" + e.getMessage(), e);
		}
		finally
		{
		    BeanUtil.closeResource(rs, ps, con);
		}
		
		return 0;
	}

	/**
	 * Runs the filter query with an optional caller order-by and optional Oracle ROWNUM paging;
	 * each returned row is also put in the rule cache, and the result is null when nothing matches
	 * or on error.
	 */
	public List<MoStateRule> getStateRulesByFilter(MoStateRuleFilter filter, int currentPage, int pageSize)
	{
		Connection con = null;
		
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
		    List<Object> valueList = new ArrayList<Object>();
			
			StringBuffer sql = new StringBuffer("select * from TF_TT_MO_STATE_RULE t where 1 = 1 ");
			
			this._bulidQuerySql(filter, sql, valueList);
			
			// A non-empty order-by that fails validation is not rejected; it silently falls back
			// to the default ordering of most recently changed first.
			if (filter.getOrderBy() != null && filter.getOrderBy().length() > 0
					&& this._isValidOrderBy(filter.getOrderBy()))
			{
				sql.append(" order by ").append(filter.getOrderBy());
			}
			else
			{
				sql.append(" order by nvl(t.modify_time,t.create_time) desc, t.sid, t.mo_path");
			}
			
			String newSql = sql.toString();
	        
	        // Paging applies only when both arguments are positive; 0 or a negative value returns
	        // the whole result.
	        if (currentPage > 0 && pageSize > 0)
	        {
	        	// For currentPage 3 and pageSize 20: start = 2 * 20 + 1 = 41, the inner query
	        	// keeps ROWNUM < 61 and the outer keeps NO >= 41, giving rows 41 to 60.
	        	long start = (currentPage-1)*pageSize+1;
	        	
	        	newSql = "SELECT * FROM (SELECT ROWNUM NO,T.* FROM (" +
	        			newSql + ") T WHERE ROWNUM < " + (start + pageSize) +
	        			") WHERE NO>=" + start;
	        }
			
	        logger.debug("[sql] : " + sql);
			
			ps = con.prepareStatement(newSql);
			
			for (int i=0; i<valueList.size(); i++)
	        {
        		ps.setObject(i+1, valueList.get(i));
	        }
			
			rs = ps.executeQuery();
			
			MoStateRule rule = null;
			
			List<MoStateRule> list = null;
			
			while (rs.next())
			{
				rule = this._makeStateRule(rs); 
				
				if (list == null)
				{
					list = new ArrayList<MoStateRule>();
				}
				
				list.add(rule);
			}
			
			return list;
		} 
		catch (Exception e) 
		{
			logger.error("根据规则过滤查询对象状态规则失败：" + e.getMessage(), e);
			
			return null;
		}
		finally
		{
		    BeanUtil.closeResource(rs, ps, con);
		}
	}

	/**
	 * Adds rules without an id and modifies rules with one, returning {added, modified} counts of
	 * results with status 1; failures are logged and skipped so one bad rule does not stop the
	 * rest.
	 */
	public int[] updateMoState(List<MoStateRule> rules)
	{
		if (rules == null || rules.size() == 0)
		{
			// An empty or null list returns {0, 0}.
			return new int[2];
		}
		
		int addCount = 0;
		int modifyCount = 0;
		
		for (int i=0; i<rules.size(); i++)
		{
			try 
			{
				MoStateRule rule = rules.get(i);
				
				OperationResult result = null;
				
				if (rule.getId() == null || rule.getId().length() == 0)
				{
					result = this.addStateRule(rule);
					
					if (result.getStatus() == 1)
					{
						addCount++;
					}
				}
				else
				{
					result = this.modifyStateRule(rule);
					
					if (result.getStatus() == 1)
					{
						modifyCount++;
					}
				}
				
				logger.debug("OperationResult [status] : " + result.getStatus() + ", " +
						"[message] : " + result.getMessage());
			} 
			catch (Exception e) 
			{
				logger.error("更新对象状态失败：" + e.getMessage(), e);
			}
		}
		
		return new int[]{addCount, modifyCount};
	}
	
	/**
	 * Serialized on sdf because SimpleDateFormat is not thread-safe.
	 */
	private String _formatTime(Date time)
	{
		synchronized (this.sdf)
		{
			return this.sdf.format(time);
		}
	}
	
	/**
	 * Builds the human-readable rule description used in business log entries; state codes are
	 * shown through the MO_STATE code captions.
	 */
	private String _getRuleLog(MoStateRule rule)
	{
        StringBuffer log = new StringBuffer("对象");
		
		if (rule.isIncludeSub())
		{
			log.append("及子对象");
		}
		
		log.append("的状态：");
		
		// A null from state means the rule applies whatever the object's current state is.
		if (rule.getFromState() == null)
		{
			log.append("原有状态-").append("所有状态");
		}
		else
		{
			log.append("原有状态-").append(this.codeManager.getCodeCaption("MO_STATE", rule.getFromState()));
		}
		
		// Type 0 rules describe absolute begin/end times; type 1 rules describe their cron
		// expressions, and any other type adds no time part.
		if (rule.getType() == 0)
		{
			if (rule.getBeginTime() != null)
	        {
				log.append("在").append(this._formatTime(rule.getBeginTime()));
			}
			
			log.append("更改为-").append(this.codeManager.getCodeCaption("MO_STATE", rule.getToState()));
			
			if (rule.getEndTime() != null)
			{
				log.append("，并于").append(this._formatTime(rule.getEndTime()));
				log.append("恢复到状态-").append("原状态");
			}
		}
		else if (rule.getType() == 1)
		{
			if (rule.getBeginCron() != null)
	        {
				log.append("在").append(rule.getBeginCron()).append("更改为-").append(this.codeManager.getCodeCaption("MO_STATE", rule.getToState()));
			}
			
			if (rule.getEndCron() != null)
			{
				log.append("，并于").append(rule.getEndCron());
				log.append("恢复到状态-").append("原状态");
			}
		}
		
		if (rule.getNote() != null)
		{
			log.append("，注释：").append(rule.getNote());
		}
		
		return log.toString();
	}

	/**
	 * Validates, inserts and logs a new rule, then applies it at once if the rule asks for it; a
	 * fresh UUID always replaces any id the caller set, so this cannot be used to re-insert a
	 * known id.
	 */
	public OperationResult addStateRule(MoStateRule rule)
	{
		if (rule == null)
		{
			return new OperationResult(0, "规则为空", null);
		}
		
		rule.setId(StringUtil.createUUID());
		
		logger.debug("新增对象状态规则，ID：" + rule.getId());
		
		if (rule.getType() == 0)
		{
			// For type 0 the begin time must be in the future; a null begin time passes this
			// check.
			if (rule.getBeginTime() != null && rule.getBeginTime().getTime() <= System.currentTimeMillis())
	        {
				return new OperationResult(0, "对象状态更新时间必须晚于当前时间", null);
			}
			
			// When both times are set the end must be strictly after the begin; with no begin time
			// the end only needs to be in the future.
			if (rule.getEndTime() != null)
			{
				if (rule.getBeginTime() != null)
				{
					if (rule.getEndTime().getTime() <= rule.getBeginTime().getTime())
					{
						return new OperationResult(0, "对象状态恢复时间必须晚于对象状态更新时间", null);
					}
				}
				else
				{
					if (rule.getEndTime().getTime() <= System.currentTimeMillis())
					{
						return new OperationResult(0, "对象状态恢复时间必须晚于当前时间", null);
					}
				}
			}
		}
		else
		{
			// Non-zero types get their begin and end times computed by the rule itself rather than
			// validated here.
			rule.initTime();
		}
		
		Connection con = null;
		
		PreparedStatement ps = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			ps = con.prepareStatement("insert into tf_tt_mo_state_rule(id,sid,mo_id,mo_path," +
					"include_sub,from_state,to_state,begin_time," +
					"end_time,work_id,creator_id,create_time," +
					"status,note,type,begin_cron,end_cron) " +
					"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			
			ps.setString(1, rule.getId());
			ps.setString(2, rule.getSid());
			ps.setString(3, rule.getMoId());
			ps.setString(4, rule.getMoPath());
			
			ps.setInt(5, rule.isIncludeSub() ? 1 : 0);
			
			ps.setString(6, rule.getFromState());
			
			ps.setString(7, rule.getToState());
			
			ps.setTimestamp(8, rule.getBeginTime() != null ? new Timestamp(rule.getBeginTime().getTime()) : null);
			ps.setTimestamp(9, rule.getEndTime() != null ? new Timestamp(rule.getEndTime().getTime()) : null);
			
			ps.setString(10, rule.getWorkId());
			
			ps.setString(11, rule.getCreatorId());
			// create time is required; a null value throws here, which the catch below turns into
			// a failed result.
			ps.setTimestamp(12, new Timestamp(rule.getCreateTime().getTime()));
			
			ps.setInt(13, rule.getStatus());
			
			ps.setString(14, rule.getNote());
			
			ps.setInt(15, rule.getType());
			ps.setString(16, rule.getBeginCron());
			ps.setString(17, rule.getEndCron());
			
			ps.executeUpdate();
		} 
		catch (Exception e) 
		{
			logger.error("新增对象状态规则，更新数据库失败：" + e.getMessage(), e);
			
            return new OperationResult(0, "更新数据库失败", e);
		}
		finally
		{
	        BeanUtil.closeResource(ps, con);
		}
		
		// A business log failure is logged but does not fail the operation, because the insert has
		// already happened.
		try
		{
			this.businessLogger.log(LOG_TYPE, rule.getMoId(), "（添加规则）" + this._getRuleLog(rule), "create mo_state_rule", rule.getId(), 0);
		}
		catch (Exception e) 
		{
			logger.error("新增对象状态规则，记录操作日志失败：" + e.getMessage(), e);
		}
		
		// _updateMoState only proceeds when the rule's status is 0, so the caller's status decides
		// whether the immediate update takes effect.
		if (rule.isInstantlyUpdate())
		{
			this._updateMoState(rule);
		}
		
    	return new OperationResult(1, "操作成功", null);
	}

	/**
	 * Soft-deletes one rule by setting status 4 and clearing its batch id; only statuses 0, 1 and
	 * 2 can be deleted.
	 */
	public OperationResult deleteStateRule(String ruleId, String operatorId)
	{
		if (ruleId == null || ruleId.length() == 0)
		{
			return new OperationResult(0, "规则ID为空", null);
		}
		
		if (operatorId == null || operatorId.length() == 0)
		{
			return new OperationResult(0, "操作人为空", null);
		}
		
		logger.debug("删除对象状态规则，ID：" + ruleId + "，操作人：" + operatorId);
		
		MoStateRule rule = this.getStateRuleById(ruleId);
		
		if (rule == null)
		{
			return new OperationResult(0, "规则不存在", null);
		}
		
		boolean doUnrecover = false;
		
		// Status 1 means the object state has already been changed and awaits recovery, so the
		// rule's entry must also be taken out of the objects' state stacks after deletion.
		if (rule.getStatus() == 0 || rule.getStatus() == 1 || rule.getStatus() == 2)
		{
			if (rule.getStatus() == 1)
			{
				doUnrecover = true;
			}
		}
		else
		{
			return new OperationResult(0, "规则状态必须为待更新、待恢复或禁用", null);
		}
		
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			ps = con.prepareStatement("update tf_tt_mo_state_rule t set t.status=?, t.sid=? " +
	                						"where t.id=?");
			
			ps.setInt(1, 4);
			
			ps.setString(2, null);
			
			ps.setString(3, ruleId);
			
			ps.executeUpdate();
		}
		catch (Exception e) 
		{
			logger.error("删除对象状态规则，更新数据库失败：" + e.getMessage(), e);
			
            return new OperationResult(0, "更新数据库失败", e);
		}
		finally
		{
	        BeanUtil.closeResource(ps, con);
		}
		
		try
		{
			this.businessLogger.log(LOG_TYPE, rule.getMoId(), "（删除规则）" + this._getRuleLog(rule), "delete_mo_state_rule", rule.getId(), 0);
		}
		catch (Exception e) 
		{
			logger.error("删除对象状态规则，记录操作日志失败：" + e.getMessage(), e);
		}
		
		// The cached copy still holds the old status, so it is dropped to force a reload.
		synchronized (this.ruleCache)
		{
			this.ruleCache.remove(ruleId);
		}
		
		// Runs after the database update so the unrecover step works on a rule already marked
		// deleted.
		if (doUnrecover)
		{
			this._unrecoverMoState(rule);
		}
		
    	return new OperationResult(1, "删除对象状态规则成功", null);
	}
	
	/**
	 * Soft-deletes every rule of one batch id (status 4) regardless of each rule's current status.
	 */
	public OperationResult batchDeleteStateRule(String sid, String operatorId)
	{
		if (sid == null || sid.length() == 0)
		{
			return new OperationResult(0, "批量ID为空", null);
		}
		
		if (operatorId == null || operatorId.length() == 0)
		{
			return new OperationResult(0, "操作人为空", null);
		}
		
		logger.debug("批量删除对象状态规则，批量ID：" + sid + "，操作人：" + operatorId);
		
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			// Unlike the single delete, sid is kept here, so getStateRulesBySid still returns the
			// deleted rows.
			ps = con.prepareStatement("update tf_tt_mo_state_rule t set t.status=? where t.sid=?");
			
			ps.setInt(1, 4);
			
			ps.setString(2, sid);
			
			ps.executeUpdate();
		}
		catch (Exception e) 
		{
			logger.error("批量删除对象状态规则，更新数据库失败：" + e.getMessage(), e);
			
            return new OperationResult(0, "更新数据库失败", e);
		}
		finally
		{
	        BeanUtil.closeResource(ps, con);
		}
		
		try
		{
			this.businessLogger.log(LOG_TYPE, sid, "（批量删除规则）", "batch_delete_mo_state_rule", sid, 0);
		}
		catch (Exception e) 
		{
			logger.error("批量删除对象状态规则，记录操作日志失败：" + e.getMessage(), e);
		}
		
		List<MoStateRule> unrecoverRuleList = null;
				
		// Walks the rule cache rather than the database to find the batch's rules; cached ones are
		// evicted, and those cached with status 1 are collected for unrecovery.
		synchronized (this.ruleCache)
		{
			MoStateRule rule = null;
			
			Iterator<MoStateRule> iter = this.ruleCache.values().iterator();
			
			while (iter.hasNext())
			{
				rule = iter.next();
				
				if (sid.equals(rule.getSid()))
				{
					iter.remove();
					
					if (rule.getStatus() == 1)
					{
						if (unrecoverRuleList == null)
						{
							unrecoverRuleList = new ArrayList<MoStateRule>();
						}
						
						unrecoverRuleList.add(rule);
					}
				}
			}
		}
		
		// Unrecovery runs outside the cache lock because it does database and object-tree work.
		if (unrecoverRuleList != null && unrecoverRuleList.size() > 0)
		{
			for (int i=0; i<unrecoverRuleList.size(); i++)
			{
				this._unrecoverMoState(unrecoverRuleList.get(i));
			}
		}
		
    	return new OperationResult(1, "删除对象状态规则成功", null);
	}
	
	/**
	 * Updates an existing rule, allowing only changes that are consistent with what has already
	 * been applied to the objects, then evicts the cached copy and applies or unrecovers the state
	 * as needed.
	 */
	public OperationResult modifyStateRule(MoStateRule rule)
    {
		if (rule == null)
		{
			return new OperationResult(0, "规则为空", null);
		}
		
		String ruleId = rule.getId();
		
		if (ruleId == null || ruleId.length() == 0)
		{
			return new OperationResult(0, "规则ID为空", null);
		}
		
		logger.debug("修改对象状态规则，规则ID：" + rule.getId());
		
		MoStateRule oldRule = this.getStateRuleById(rule.getId());
		
		if (oldRule == null)
		{
			return new OperationResult(0, "规则不存在", null);
		}
		
		// Only rules waiting to update (0) or waiting to recover (1) can be modified.
		if (oldRule.getStatus() != 0 && oldRule.getStatus() != 1)
		{
			return new OperationResult(0, "旧规则状态必须为待更新或待恢复", null);
		}
		
		boolean doUnrecover = false;
		
		if (rule.getType() == 0)
		{
			if (oldRule.getStatus() == 1)
			{
				// Once applied (old status 1), the target state, source state and begin time are
				// fixed; only the end time, recover flag and descriptive fields can change.
				if (!rule.getToState().equals(oldRule.getToState()))
				{
					return new OperationResult(0, "对象状态已经更新，无法修改规则的对象更新状态", null);
				}
				
				if ((rule.getFromState() == null && oldRule.getFromState() != null)
						|| (rule.getFromState() != null && !rule.getFromState().equals(oldRule.getFromState())))
				{
					return new OperationResult(0, "对象状态已经更新，无法修改规则的对象初始状态", null);
				}
				
				// -1 stands in for a null begin time, so null versus null compares equal while
				// null versus a set time differs.
				long oldBeginTime = oldRule.getBeginTime() != null ? oldRule.getBeginTime().getTime() : -1;
				long newBeginTime = rule.getBeginTime() != null ? rule.getBeginTime().getTime() : -1;
				
				if (newBeginTime != oldBeginTime)
		        {
					return new OperationResult(0, "对象状态已经更新，无法修改规则的状态更新时间", null);
				}
			}
			else if (oldRule.getStatus() == 0)
			{
				if (rule.getBeginTime() != null && rule.getBeginTime().getTime() <= System.currentTimeMillis())
				{
					return new OperationResult(0, "对象状态更新时间必须晚于当前时间", null);
				}
			}
			
			// Same end-time rule as addStateRule: after the begin time if both are set, otherwise
			// after now.
			if (rule.getEndTime() != null)
			{
				if (rule.getBeginTime() != null)
				{
					if (rule.getEndTime().getTime() <= rule.getBeginTime().getTime())
					{
						return new OperationResult(0, "对象状态恢复时间必须晚于对象状态更新时间", null);
					}
				}
				else
				{
					if (rule.getEndTime().getTime() <= System.currentTimeMillis())
					{
						return new OperationResult(0, "对象状态恢复时间必须晚于当前时间", null);
					}
				}
			}
			
			// An applied rule switched to no-recover is finished: it moves to status 3 and its
			// stack entry is removed after the update.
			doUnrecover = (oldRule.getStatus() == 1 && !rule.isRecover());
			
			if (doUnrecover)
			{
				rule.setStatus(3);
			}
		}
		else
		{
			// Cyclic to cyclic keeps the rule's status and only realigns its times; any other
			// change of type-1 rule resets it to status 0 with freshly computed times.
			if (rule.isCycleUpdateAndRecover() && oldRule.isCycleUpdateAndRecover())
			{
				rule.checkTime();
			}
			else
			{
				// A rule that was cyclic and no longer is may have a state applied, so its stack
				// entry is removed.
				if (oldRule.isCycleUpdateAndRecover())
				{
					doUnrecover = true;
				}
				
				rule.initTime();
				
				rule.setStatus(0);
			}
		}
		
		// Creator and creation time always come from the stored rule, so a caller cannot change
		// them.
		rule.setCreatorId(oldRule.getCreatorId());
		rule.setCreateTime(oldRule.getCreateTime());
		
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			ps = con.prepareStatement("update tf_tt_mo_state_rule t set " +
					"t.sid=?,t.mo_id=?,t.mo_path=?,t.include_sub=?,t.from_state=?," +
	                "t.to_state=?,t.begin_time=?,t.end_time=?,t.work_id=?," +
	                "t.modifier_id=?,t.modify_time=?,t.status=?,t.note=?,t.type=?," +
	                "t.begin_cron=?,t.end_cron=? " +
	                "where t.id=?");
			
			ps.setString(1, rule.getSid());
			ps.setString(2, rule.getMoId());
			ps.setString(3, rule.getMoPath());
			
			ps.setInt(4, rule.isIncludeSub() ? 1 : 0);
			
			ps.setString(5, rule.getFromState());
			
			ps.setString(6, rule.getToState());
			
			ps.setTimestamp(7, rule.getBeginTime() != null ? new Timestamp(rule.getBeginTime().getTime()) : null);
			ps.setTimestamp(8, rule.getEndTime() != null ? new Timestamp(rule.getEndTime().getTime()) : null);
			
			ps.setString(9, rule.getWorkId());
			ps.setString(10, rule.getModifierId());
			// modify time is required; a null value throws here and the catch reports it as a
			// database failure.
			ps.setTimestamp(11, new Timestamp(rule.getModifyTime().getTime()));
			
			ps.setInt(12, rule.getStatus());
			
			ps.setString(13, rule.getNote());
			
			ps.setInt(14, rule.getType());
			ps.setString(15, rule.getBeginCron());
			ps.setString(16, rule.getEndCron());
			
			ps.setString(17, rule.getId());
			
			ps.executeUpdate();
		} 
		catch (Exception e) 
		{
			logger.error("修改对象状态规则，更新数据库失败：" + e.getMessage(), e);
		
			return new OperationResult(0, "更新数据库失败", e);
		}
		finally
		{
		    BeanUtil.closeResource(ps, con);
		}
		
		try
		{
			this.businessLogger.log(LOG_TYPE, rule.getMoId(), 
					"（修改规则） 原规则：" + this._getRuleLog(oldRule) + "; 修改后规则：" + this._getRuleLog(rule), 
					"modify_mo_state_rule", rule.getId(), 0);
		}
		catch (Exception e) 
		{
			logger.error("修改对象状态规则，记录操作日志失败：" + e.getMessage(), e);
		}
		
		// Evicted after the write so that the reload inside _updateMoState or any later lookup
		// reads the new row.
		synchronized (this.ruleCache)
		{
			this.ruleCache.remove(ruleId);
		}
		
		// The immediate update runs before the unrecover step and only takes effect when the
		// rule's status is 0.
		if (rule.isInstantlyUpdate())
		{
			this._updateMoState(rule);
		}
		
		if (doUnrecover)
		{
			this._unrecoverMoState(rule);
		}
    	
    	return new OperationResult(1, "操作成功", null);
    }
	
	/**
	 * Toggles a rule between disabled (2) and waiting to update (0); enabling requires status 2
	 * and disabling requires status 0, so applied or finished rules cannot be toggled.
	 */
	public OperationResult enableStateRule(String ruleId, boolean enable, String operatorId)
	{
		if (ruleId == null || ruleId.length() == 0)
		{
			return new OperationResult(0, "规则ID为空", null);
		}
		
		if (operatorId == null || operatorId.length() == 0)
		{
			return new OperationResult(0, "操作人为空", null);
		}
		
		MoStateRule rule = this.getStateRuleById(ruleId);
		
		if (rule == null)
		{
    		return new OperationResult(0, "规则不存在", null);
		}
		
		if (enable && rule.getStatus() != 2)
		{
			return new OperationResult(0, "规则状态必须为禁用", null);
		}
		
		if (!enable && rule.getStatus() != 0)
		{
			return new OperationResult(0, "规则状态必须为待更新", null);
		}
		
	    Connection con = null;
		
		PreparedStatement ps = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			ps = con.prepareStatement("update tf_tt_mo_state_rule t set t.status=? where t.id=?");
			
			ps.setInt(1, enable ? 0 : 2);
			
			ps.setString(2, ruleId);
			
			ps.executeUpdate();
		}
		catch (Exception e) 
		{
			logger.error("设置对象状态规则状态失败：" + e.getMessage(), e);
			
            return new OperationResult(0, "更新数据库失败", e);
		}
		finally
		{
	        BeanUtil.closeResource(ps, con);
		}
		
		try
		{
			this.businessLogger.log(LOG_TYPE, rule.getMoId(), 
					(enable ? "（启用规则）" : "（禁用规则）") + this._getRuleLog(rule), 
					(enable ? "enable" : "disable") + "_mo_state_rule", rule.getId(), 0);
		}
		catch (Exception e) 
		{
			logger.error((enable ? "启用" : "禁用") + "对象状态规则，记录操作日志失败：" + e.getMessage(), e);
		}
		
		synchronized (this.ruleCache)
		{
			this.ruleCache.remove(ruleId);
		}
				
    	return new OperationResult(1, "操作成功", null);
	}
	
	/**
	 * Removes a rule's entry from the state stack of its object, or of the object and its
	 * descendants when the rule includes sub-objects, without restoring any state; the in-memory
	 * objects are updated only after the database update succeeds.
	 */
	private void _unrecoverMoState(MoStateRule rule)
	{
		if (rule == null)
		{
			return;
		}

		try 
		{
			logger.debug("规则需要恢复改为不恢复，规则ID：" + rule.getId());
			
			MoInfo mo = this.configManager.findMoById(rule.getMoId());
			
			if (mo == null)
			{
				return;
			}
			
			Connection con = null;
			
			PreparedStatement ps = null;
			
			try 
			{
				con = this.dataSource.getConnection();
				
				// fn_mostate_unrecover_stack receives the rule id, which identifies the entry to
				// remove from each row's stack.
				String sql = "update tf_tt_mo t set t.state_stack=fn_mostate_unrecover_stack(t.state_stack,?)";
				
				if (rule.isIncludeSub())
				{
					sql += " where (t.path = ? or t.path like ?)";
				}
				else
				{
					sql += " where t.id = ?";
				}
				
				ps = con.prepareStatement(sql);
				
				ps.setString(1, rule.getId());
				
				if (rule.isIncludeSub())
				{
					// The subtree is matched by dot path: the object's own path or any path
					// beneath it followed by a dot.
					ps.setString(2, mo.getDotPath());
					ps.setString(3, mo.getDotPath() + ".%");
				}
				else
				{
					ps.setString(2, mo.getId());
				}
				
				ps.executeUpdate();
			}
			catch (Exception e) 
			{
				logger.error("规则需要恢复改为不恢复，更新数据库失败：" + e.getMessage(), e);
				
				return;
			}
			finally
			{
				BeanUtil.closeResource(ps, con);
			}
			
			// Skipped when the database update fails, because the catch above returns first.
			this._unrecoverMoCache(mo, rule);
		} 
		catch (Exception e) 
		{
			logger.error("规则需要恢复改为不恢复失败，规则ID：" + rule.getId(), e);
		}
	}
	
	/**
	 * Mirrors the unrecover on the MoInfo tree, recursing through owned objects from ConfigManager
	 * when the rule includes sub-objects.
	 */
	private void _unrecoverMoCache(MoInfo mo, MoStateRule rule)
	{
		mo.unrecoverState(rule);
		
		if (!rule.isIncludeSub())
		{
			return;
		}
        
        MoInfo[] mos = this.configManager.findMoByOwnerMo(mo.getId()); 
		
		if (mos == null || mos.length == 0)
		{
			return;
		}
		
		for (int i=0; i<mos.length; i++)
		{
			mos[i].unrecoverState(rule);
			
			this._unrecoverMoCache(mos[i], rule);
		}
	}
	
	/**
	 * Applies a waiting rule (status 0): in one transaction it sets the new state on the matching
	 * objects and pushes the rule onto their state stacks, then sets the rule's next status and
	 * times; afterwards it updates the in-memory objects and writes a business log.
	 */
	private void _updateMoState(MoStateRule rule)
    {
		if (rule == null)
		{
			return;
		}
		
		try 
		{
			logger.debug("根据规则更新对象状态，规则ID：" + rule.getId());
			
			// Callers such as addStateRule and modifyStateRule rely on this check, since they call
			// here without checking status.
			if (rule.getStatus() != 0)
			{
				logger.error("规则状态必须为待更新，当前状态：" + rule.getStatus());
				
				return;
			}
			
			MoInfo mo = this.configManager.findMoById(rule.getMoId());
			
			if (mo == null)
			{
				logger.error("对象不存在，对象ID：" + rule.getMoId());
				
				return;
			}
			
		    Connection con = null;
			
			PreparedStatement ps = null;
			
			try 
			{
				con = this.dataSource.getConnection();
				
				// Auto-commit is off so the object update and the rule status update commit
				// together or roll back together.
				con.setAutoCommit(false);
				
				// When the root object is locked no object rows change at all, but the rule still
				// advances its status below.
				if (!mo.isStateLocked())
				{
					// Rows with state_lock 1 are skipped, so locked descendants keep their state
					// even when their ancestor is updated.
					String sql = "update tf_tt_mo t set t.state = ?, t.state_notes = ?, " +
									"t.state_stack = fn_mostate_update_stack(t.state_stack, t.state, ?, ?, ?) " +
									"where t.state_lock != ?";
					
					// The from-state condition is only added for subtree rules; a single-object
					// rule changes the object whatever its current state.
					if (rule.isIncludeSub())
					{
						sql += " and (t.path = ? or t.path like ?)";
						
						if (rule.getFromState() != null)
						{
							sql += " and t.state = ?";
						}
					}
					else
					{
						sql += " and t.id = ?";
					}
					
					ps = con.prepareStatement(sql);
					
					ps.setString(1, rule.getToState());
					ps.setString(2, rule.getFullNote());
					ps.setString(3, rule.getToState());
					ps.setString(4, rule.getId());
					// Tells fn_mostate_update_stack whether the pushed entry is expected to be
					// recovered later (1) or not (0).
					ps.setInt(5, rule.isRecover() ? 1 : 0);
					ps.setInt(6, 1);
					
					if (rule.isIncludeSub())
					{
						ps.setString(7, mo.getDotPath());
						ps.setString(8, mo.getDotPath() + ".%");
						
						if (rule.getFromState() != null)
						{
							ps.setString(9, rule.getFromState());
						}
					}
					else
			        {
						ps.setString(7, mo.getId());
					}
					
					ps.executeUpdate();

					ps.close();
				}
				
				// Times are recomputed from the rule before being stored, so a cron rule gets its
				// next window.
				int ruleStatus = -1;
				rule.refreshTime();
				if (mo.isStateLocked())
				{
					// A locked object never enters the waiting-to-recover state: cron rules go
					// back to 0 for their next run, others finish at 3.
					ruleStatus = rule.getBeginCron() != null ? 0 : 3;
				}
				else
				{
					// Unlocked: a recovering rule waits for recovery (1); otherwise cron rules
					// return to 0 and others finish at 3.
					ruleStatus = rule.isRecover() ? 1 :
						(rule.getBeginCron() != null ? 0 : 3);
				}
				
                ps = con.prepareStatement("update tf_tt_mo_state_rule t set t.status=?,t.begin_time=?,t.end_time=? where t.id=?");
				
				ps.setInt(1, ruleStatus);
				
				ps.setTimestamp(2, rule.getBeginTime() != null ? new Timestamp(rule.getBeginTime().getTime()) : null);
				ps.setTimestamp(3, rule.getEndTime() != null ? new Timestamp(rule.getEndTime().getTime()) : null);
				
				ps.setString(4, rule.getId());
				
				ps.executeUpdate();
				
				ps.close();
				
				con.commit();
			}
			catch (Exception e) 
			{
				logger.error("更新对象状态时，更新数据库失败 ：" + e.getMessage(), e);
				
				// Either both updates are undone or neither was committed, and the in-memory
				// objects stay unchanged because this path returns.
				try 
				{
					con.rollback();
				}
				catch (SQLException e1) 
				{
					logger.error("更新对象状态时，数据库回退失败 ：" + e1.getMessage(), e1);
				}
				
				return;
			}
			finally
			{
				BeanUtil.closeResource(ps, con);
			}
			
			// The cached rule still has status 0, so it is evicted to stop a later lookup from
			// applying it again.
			synchronized (this.ruleCache)
			{
				this.ruleCache.remove(rule.getId());
			}
			
			if (!mo.isStateLocked())
			{
				// Captured before the in-memory update so the log can show the state before and
				// after.
				String moOldState = mo.getState();
				this._updateMoCache(mo, rule);
				
				StringBuffer log = new StringBuffer("修改对象");
				
				if (rule.isIncludeSub())
				{
					log.append("及子对象");
				}
				
				log.append("的状态：");
				log.append("原有状态-").append(this.codeManager.getCodeCaption("MO_STATE", moOldState));
				log.append("更改为-").append(this.codeManager.getCodeCaption("MO_STATE", mo.getState()));
	    		
	    		log.append("，注释：").append(rule.getFullNote());
	    		log.append("，规则ID：").append(rule.getId()).append("[状态更新]");
	    		
	    		try 
	    		{
					this.businessLogger.log(LOG_TYPE, mo.getId(), log.toString());
				}
				catch (Exception e) 
				{
					logger.error("更新对象状态日志入库失败:" + e.getMessage(), e);
				}
			}
		} 
		catch (Exception e) 
		{
			logger.error("根据规则更新对象状态失败，规则ID：" + rule.getId(), e);
		}
    }
	
	/**
	 * Applies the rule to the MoInfo tree, recursing through owned objects when the rule includes
	 * sub-objects.
	 */
	private void _updateMoCache(MoInfo mo, MoStateRule rule)
	{
		mo.updateState(rule);
		
		if (!rule.isIncludeSub())
		{
			return;
		}
        
        MoInfo[] mos = this.configManager.findMoByOwnerMo(mo.getId()); 
		
		if (mos == null || mos.length == 0)
		{
			return;
		}
		
		for (int i=0; i<mos.length; i++)
		{
			this._updateMoCache(mos[i], rule);
		}
	}
	
	/**
	 * Recovers a rule in status 1: in one transaction it restores each matching object's state and
	 * note from its stack, removes the rule's stack entry, and moves the rule to 0 if it has a
	 * begin cron or 3 otherwise; the in-memory objects and business log follow.
	 */
	private void _recoverMoState(MoStateRule rule)
    {
		if (rule == null)
		{
			return;
		}
		
		try 
		{
			logger.debug("根据规则恢复对象状态，规则ID：" + rule.getId());
			
			if (rule.getStatus() != 1)
			{
				logger.error("规则状态必须为待恢复，当前状态：" + rule.getStatus());
				
				return;
			}
			
			MoInfo mo = this.configManager.findMoById(rule.getMoId());
			
			if (mo == null)
			{
				logger.error("对象不存在，对象ID：" + rule.getMoId());
				
				return;
			}
			
		    Connection con = null;
			
			PreparedStatement ps = null;
			
			try 
			{
				con = this.dataSource.getConnection();
				
				con.setAutoCommit(false);
				
				// decode keeps the current state and notes on rows with state_lock 1, while the
				// stack entry is removed from every matching row, locked or not.
				String sql = "update tf_tt_mo t set " +
						"t.state = decode(t.state_lock,?,t.state,fn_mostate_recover_state(t.state_stack, t.state, ?)), " +
						"t.state_stack = fn_mostate_recover_stack(t.state_stack, ?), " +
						"t.state_notes = decode(t.state_lock,?,t.state_notes,fn_mostate_recover_note(t.state_stack, ?, t.state_notes))";
				
				if (rule.isIncludeSub())
				{
					sql += " where (t.path = ? or t.path like ?)";
				}
				else
		        {
					sql += " where t.id = ?";
				}
				
				ps = con.prepareStatement(sql);
				
				// Parameters 1 and 4 are the lock value compared by decode; 2, 3 and 5 pass the
				// rule id to the three fn_mostate functions.
				ps.setInt(1, 1);
				
				ps.setString(2, rule.getId());
				ps.setString(3, rule.getId());
				
				ps.setInt(4, 1);
				
				ps.setString(5, rule.getId());
				
				if (rule.isIncludeSub())
				{
					ps.setString(6, mo.getDotPath());
					ps.setString(7, mo.getDotPath() + ".%");
				}
				else
		        {
					ps.setString(6, mo.getId());
				}
				
				ps.executeUpdate();
				
				ps.close();
				
				// Recomputed so a cron rule is stored with its next begin and end times before it
				// returns to status 0.
				rule.refreshTime();
				
                ps = con.prepareStatement("update tf_tt_mo_state_rule t set t.status=?,t.begin_time=?,t.end_time=? where t.id=?");
				ps.setInt(1, rule.getBeginCron() != null ? 0 : 3);
				
				ps.setTimestamp(2, rule.getBeginTime() != null ? new Timestamp(rule.getBeginTime().getTime()) : null);
				ps.setTimestamp(3, rule.getEndTime() != null ? new Timestamp(rule.getEndTime().getTime()) : null);
				
				ps.setString(4, rule.getId());
				
				ps.executeUpdate();
				
				ps.close();
				
				con.commit();
			}
			catch (Exception e) 
			{
				logger.error("恢复对象状态时，更新数据库失败 ：" + e.getMessage(), e);
				
				try 
				{
					con.rollback();
				}
				catch (SQLException e1) 
				{
					logger.error("恢复对象状态时，数据库回退失败 ：" + e1.getMessage(), e1);
				}
				
				return;
			}
			finally
			{
				BeanUtil.closeResource(ps, con);
			}
			
			synchronized (this.ruleCache)
			{
				this.ruleCache.remove(rule.getId());
			}
			
			// Read before the in-memory recovery so the log can show the state before and after.
			String moOldState = mo.getState();
			
			this._recoverMoCache(mo, rule);
			
			StringBuffer log = new StringBuffer("修改对象");
			
			if (rule.isIncludeSub())
			{
				log.append("及子对象");
			}
			
			log.append("的状态：");
			log.append("原有状态-").append(this.codeManager.getCodeCaption("MO_STATE", moOldState));
			log.append("更改为-").append(this.codeManager.getCodeCaption("MO_STATE", mo.getState()));
    		
    		log.append("，注释：").append(rule.getFullNote());
    		log.append("，规则ID：").append(rule.getId()).append("[状态恢复]");
    		
    		try 
    		{
				this.businessLogger.log(LOG_TYPE, mo.getId(), log.toString());
			}
			catch (Exception e) 
			{
				logger.error("恢复对象状态日志入库失败:" + e.getMessage(), e);
			}
		} 
		catch (Exception e) 
		{
			logger.debug("根据规则恢复对象状态失败，规则ID：" + rule.getId(), e);
		}
    }
	
	/**
	 * Mirrors the recovery on the MoInfo tree, recursing through owned objects when the rule
	 * includes sub-objects.
	 */
	private void _recoverMoCache(MoInfo mo, MoStateRule rule)
	{
		mo.recoverState(rule);
		
		if (!rule.isIncludeSub())
		{
			return;
		}
        
        MoInfo[] mos = this.configManager.findMoByOwnerMo(mo.getId()); 
		
		if (mos == null || mos.length == 0)
		{
			return;
		}
		
		for (int i=0; i<mos.length; i++)
		{
			this._recoverMoCache(mos[i], rule);
		}
	}

	/**
	 * Loads every rule waiting to update (status 0) whose begin time has passed, earliest first,
	 * then applies them one by one so a later rule's state lands on top of an earlier one.
	 */
	private void _doStateUpdate() 
	{
		List<MoStateRule> ruleList = new ArrayList<MoStateRule>();
		
		Connection con = null;
		
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			// Rules with a null begin time never satisfy "begin_time <= ?" and so are never picked
			// up here; they are only applied through the immediate-update path.
			String sql = "select t.* from TF_TT_MO_STATE_RULE t " +
					"where t.status=? and t.begin_time<=? order by t.begin_time";
			
			ps = con.prepareStatement(sql);
			
			ps.setInt(1, 0);
			
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			
			rs = ps.executeQuery();
			
			MoStateRule rule = null;
			
			while (rs.next())
			{
				rule = this._makeStateRule(rs);
				
				ruleList.add(rule);
			}
		} 
		catch (Exception e) 
		{
			logger.error("更新对象状态时，获取对象状态规则失败 ：" + e.getMessage(), e);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps, con);
		}
		
		// A failed query leaves the list empty, so a database error simply skips this pass.
		if (ruleList.size() == 0)
		{
			return;
		}
		
		for (int i=0; i<ruleList.size(); i++)
		{
			MoStateRule rule = ruleList.get(i);
			
			this._updateMoState(rule);
		}
	}
	
	/**
	 * Loads every rule waiting to recover (status 1) whose end time has passed, earliest first,
	 * and recovers them one by one.
	 */
	private void _doStateRecover() 
	{
		List<MoStateRule> ruleList = new ArrayList<MoStateRule>();
		
		Connection con = null;
		
		PreparedStatement ps = null;
		
		ResultSet rs = null;
		
		try 
		{
			con = this.dataSource.getConnection();
			
			// A null end time never matches, so rules without an end time are never recovered by
			// this sweep.
			String sql = "select * from TF_TT_MO_STATE_RULE t " +
					"where t.status=? and t.end_time<=? order by t.end_time";
			
			ps = con.prepareStatement(sql);
			
			ps.setInt(1, 1);
			
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			
			rs = ps.executeQuery();
			
			MoStateRule rule = null;
			
			while (rs.next())
			{
				rule = this._makeStateRule(rs);
				
				ruleList.add(rule);
			}
		} 
		catch (Exception e) 
		{
			logger.error("恢复对象状态时，获取对象状态规则失败 ：" + e.getMessage(), e);
		}
		finally
		{
			BeanUtil.closeResource(rs, ps, con);
		}
		
		if (ruleList.size() == 0)
		{
			return;
		}
		
		for (int i=0; i<ruleList.size(); i++)
		{
			MoStateRule rule = ruleList.get(i);
			
			this._recoverMoState(rule);
		}
	}

	/**
	 * Recovery runs before update, so in one pass a rule whose end time has passed is undone
	 * before any newly due rule is applied.
	 */
	public void doStateCheck()
	{
		this._doStateRecover();
		
		this._doStateUpdate();
	}

	/**
	 * Collects an object's state fields from its in-memory MoInfo together with captions, leaf
	 * status and a count of active rules on the object or its ancestors; returns null for an empty
	 * id or an unknown object.
	 */
	public Map<String, String> getMoStateInfo(String moId)
	{
		if (moId == null || moId.length() == 0)
		{
			return null;
		}
		
		MoInfo mo = this.configManager.findMoById(moId);
        
        if (mo == null)
        {
        	return null;
        }
        
        Map<String, String> map = new HashMap<String, String>();
        
        map.put("id", moId);
        map.put("caption", mo.getCaption());
        map.put("path", mo.getDotPath());
        map.put("namingPath", this.configManager.getNamingPathById(moId));
        
        map.put("state", mo.getState());
        map.put("stateRule", mo.getCurrentStateRuleId());
        map.put("stateCaption", this.codeManager.getCodeCaption("MO_STATE", mo.getState()));
        map.put("stateNote", mo.getCurrentStateNote());
        map.put("stateStack", mo.getStateStackAsString());
        
        map.put("stateLock", String.valueOf(mo.getStateLock()));
        
        MoInfo[] mos = this.configManager.findMoByOwnerMo(moId);
        
        // An object counts as a leaf when ConfigManager returns no owned objects for it.
        map.put("isLeaf", String.valueOf(mos == null || mos.length == 0));
        
        MoStateRuleFilter filter = new MoStateRuleFilter();
        filter.setMoPath(mo.getDotPath());
        filter.setMoPathMode(2);
        
        // A stack string containing ";" makes the count include applied rules (status 1) as well
        // as waiting ones; otherwise only status 0 counts.
        String stateStack = mo.getStateStackAsString();
        
        if (stateStack != null && stateStack.indexOf(";") != -1)
        {
        	filter.setStatus(new int[]{0, 1});
        }
        else
        {
        	// new int[1] is the single-element array {0}, so only rules waiting to update are
        	// counted.
        	filter.setStatus(new int[1]);
        }
        
        map.put("activeRuleCount", String.valueOf(this.countStateRulesByFilter(filter)));
        
		return map;
	}

	/**
	 * Calls getMoStateInfo for each id and keeps input order, silently dropping ids that are empty
	 * or unknown.
	 */
	public List<Map<String, String>> getMosStateInfo(String[] moIds)
	{
		if (moIds == null || moIds.length == 0)
		{
			return null;
		}
		
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		Map<String, String> map = null;
		
		for (int i=0; i<moIds.length; i++)
		{
			map = this.getMoStateInfo(moIds[i]);
			
			if (map != null)
			{
				list.add(map);
			}
		}
		
		return list;
	} 
	
	/**
	 * Sorts the dependency neighbours of one object into two maps keyed by naming path: objects it
	 * depends on go to toMo, objects depending on it go to fromMo; only the two dependency
	 * connection types count, and neighbours that cannot be found are skipped.
	 */
	private void getConnMap(Map<String, MoInfo> fromMo, Map<String, MoInfo> toMo, MoInfo moInfo, ConfigManager configMgr){
		if(moInfo == null){
			return; 
		}
		List conns = moInfo.getConnections();
		if(conns == null || conns.size() <= 0){
			return;
		}
		
		for(int n = 0; n < conns.size(); n++){
			ConnectionInfo conn = (ConnectionInfo)conns.get(n);
			if(conn.getConnectionType() == ConnectionInfo.TYPE_ATTR_DEPEND
					|| conn.getConnectionType() == ConnectionInfo.TYPE_DEPEND){
				// The from end is checked first, so a connection from the object to itself lands
				// only in toMo.
				if(conn.getFromMoId().equals(moInfo.getId())){
					MoInfo mo1 = configMgr.findMoById(conn.getToMoId());
					if(mo1 == null){
						continue;
					}
					// Keys are naming paths, so two neighbours with the same naming path keep only
					// the later one.
					toMo.put(configMgr.getNamingPathById(mo1.getId()),
							mo1);
				}else if(conn.getToMoId().equals(moInfo.getId())){
					MoInfo mo1 = configMgr.findMoById(conn.getFromMoId());
					if(mo1 == null){
						continue;
					}
					fromMo.put(configMgr.getNamingPathById(mo1.getId()), mo1);
				}
			}
		}
	}
	
	/**
	 * 获取对象及其关联对象的状态信息
	 */
	public List<Map<String, String>> getRefMoStateInfo(String moId, boolean self, boolean refTo, boolean refFrom)
	{
		//校验moId
		if(moId == null || moId.length() == 0)
		{
			return null;
		}
		//获取该对象
		MoInfo mo = this.configManager.findMoById(moId);
		// An unknown object returns null rather than an empty list.
		if(mo == null)
		{
			return null;
		}
		// Result order: the object itself, then objects it depends on, then objects depending on
		// it, the last two each sorted by naming path with ChineseComparator.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		//返回本对象的状态信息
		Map<String, String> map = this.getMoStateInfo(moId);
		if(map != null)
		{
			list.add(map);
		}
		//遍历对象的连线（限定连接类型），并将对象按命名路径存到相应Map
		Map<String, MoInfo> fromMo = new TreeMap<String, MoInfo>(
				new ChineseComparator());
		// TreeMaps keep both neighbour groups sorted by naming path as entries are added.
		Map<String, MoInfo> toMo = new TreeMap<String, MoInfo>(
				new ChineseComparator());
		getConnMap(fromMo, toMo, mo, this.configManager);
		
		// The first-level targets are copied into a list before expanding, so targets added by the
		// expansion are not expanded again; only one level of ResourceGroup expansion happens.
		if(toMo != null && toMo.size() > 0){
			List<MoInfo> toList = new ArrayList<MoInfo>();
			toList.addAll(toMo.values());
			
			for(int i = 0; i < toList.size(); i++){
				MoInfo moInfo = toList.get(i);
				// For a ResourceGroup target its own neighbours are merged into the same maps, so
				// the group's dependencies and dependents appear alongside the direct ones.
				if (moInfo.getType().getType().equals("ResourceGroup")) {
					this.getConnMap(fromMo, toMo, moInfo, this.configManager);
				}
			}
		}
		//返回引用对象状态信息(按命名路径排序)
		if(refTo && toMo.size() > 0)
		{
			Iterator<String> iter = toMo.keySet().iterator();
			while(iter.hasNext())
			{
				mo = toMo.get(iter.next());
				map = this.getMoStateInfo(mo.getId());
				if(map != null)
				{
					list.add(map);
				}
			}
		}
		//返回被引用对象状态信息(按命名路径排序)
		if(refFrom && fromMo.size() > 0)
		{
			Iterator<String> iter = fromMo.keySet().iterator();
			while (iter.hasNext()) {
				mo = fromMo.get(iter.next());
				
				map = this.getMoStateInfo(mo.getId());
				if (map != null) {
					list.add(map);
				}
			}
		}
		
		return list;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public void setConfigManager(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	public void setCodeManager(CodeManager codeManager)
	{
		this.codeManager = codeManager;
	}

	public void setBusinessLogger(BusinessLogger businessLogger)
	{
		this.businessLogger = businessLogger;
	}

    public int getCacheHour()
    {
        return cacheHour;
    }

    public void setCacheHour(int cacheHour)
    {
        this.cacheHour = cacheHour;
    }

	/**
	 * Fills setCache from TF_TT_MOSET and then adds each member row; existing entries are
	 * overwritten by id, not cleared first, and the lock is held for the whole load.
	 */
	public void loadMoSet() 
	{
		logger.debug("加载对象集合...");
		
		synchronized (this.setCache)
		{
			Connection con = null;
			
			PreparedStatement ps = null;
			
			ResultSet rs = null;
			
			try 
			{
				con = this.dataSource.getConnection();
				
				ps = con.prepareStatement("select * from TF_TT_MOSET order by NAME");
				
				rs = ps.executeQuery();
				
				MoSet moSet;
				
				while (rs.next())
				{
					moSet = new MoSet();
					
					moSet.setId(rs.getString("ID"));
					moSet.setName(rs.getString("NAME"));
					moSet.setDesc(rs.getString("DESCRIPTION"));
					
					this.setCache.put(moSet.getId(), moSet);
				}
				
				rs.close();
				ps.close();
				
				// Joining tf_tt_mo keeps only members whose object still exists, and ordering by
				// object path adds members to each set in tree order.
				ps = con.prepareStatement("select t.* from tf_tt_moset_mo t, tf_tt_mo m where t.mo_id = m.id order by m.path");
				
				rs = ps.executeQuery();
				
				MoSet set = null;
				
				while (rs.next())
				{
					// Member rows whose set was not loaded above are ignored.
					set = this.setCache.get(rs.getString("SET_ID"));
					
					if (set != null)
					{
						set.addMo(rs.getString("MO_ID"), rs.getInt("INCLUDE_SUB") == 1);
					}
				}
				
				logger.debug("共加载对象集合 " + this.setCache.size() + "个");
			}
			catch (Exception e) 
			{
				logger.error("加载对象集合失败 ：" + e.getMessage(), e);
			}
			finally
			{
				BeanUtil.closeResource(rs, ps, con);
			}
		}
	}

	/**
	 * Deletes a set's member rows and then the set row in one transaction, removing it from the
	 * cache only after commit.
	 */
	public OperationResult deleteMoSet(String setId) 
	{
		if (setId == null || setId.length() == 0)
		{
			return new OperationResult(0, "集合ID为空", null);
		}
		
		synchronized (this.setCache)
		{
			Connection con = null;
			
			PreparedStatement ps = null;
			
			try 
			{
				con = this.dataSource.getConnection();
				
				// With auto-commit off, a failure in either delete rolls back both.
				con.setAutoCommit(false);
				
				ps = con.prepareStatement("delete from tf_tt_moset_mo where set_id=?");
				
				ps.setString(1, setId);
				
				ps.executeUpdate();
				
				ps.close();
				
				ps = con.prepareStatement("delete from tf_tt_moset where id=?");
				
				ps.setString(1, setId);
				
				ps.executeUpdate();
				
				con.commit();
				
				this.setCache.remove(setId);
				
				return new OperationResult(1, "操作成功", null);
			} 
			catch (Exception e) 
			{
				String message = "删除对象集合失败 ：" + e.getMessage();
				
				logger.error(message, e);
				
				try 
				{
					con.rollback();
				} 
				catch (SQLException e1) 
				{
					logger.error("删除对象集合，数据库回退失败：" + e1.getMessage(), e1);
				}
				
				return new OperationResult(0, message, e);
			}
			finally
			{
				BeanUtil.closeResource(ps, con);
			}
		}
	}

	/**
	 * Returns a new list of the cached sets, so callers can change the list without touching the
	 * cache; the MoSet objects themselves are shared.
	 */
	public List<MoSet> getAllMoSet() 
	{
		synchronized (this.setCache)
		{
			List<MoSet> moSet = new ArrayList<MoSet>();
			
			moSet.addAll(this.setCache.values());
			
			return moSet;
		}
	}

	/**
	 * Returns the cached instance itself, or null for an unknown or null id.
	 */
	public MoSet getMoSetById(String setId) 
	{
		synchronized (this.setCache)
		{
			return this.setCache.get(setId);
		}
	}

	/**
	 * Inserts a new set (no id) under a fresh UUID or updates an existing one, then replaces its
	 * whole member list, all in one transaction; a set with no members is rejected before any
	 * database work.
	 */
	public OperationResult saveMoSet(MoSet moSet) 
	{
		if (moSet == null)
		{
			return new OperationResult(0, "对象集合为空", null);
		}
		
		if (moSet.getMoSize() == 0)
		{
			return new OperationResult(0, "集合元素为空", null);
		}
		
		synchronized (this.setCache)
		{
			Connection con = null;
			
			PreparedStatement ps = null;
			
			try 
			{
				con = this.dataSource.getConnection();
				
				con.setAutoCommit(false);
				
				String setId = moSet.getId();
				
				// A non-empty id is treated as an update; an id that matches no row updates
				// nothing but the members are still written under it.
				if (setId != null && setId.length() != 0)
				{
					ps = con.prepareStatement("update tf_tt_moset set name=?,description=? where id=?");
					
					ps.setString(1, moSet.getName());
					ps.setString(2, moSet.getDesc());
					ps.setString(3, setId);
					
					ps.executeUpdate();
					
					ps.close();
				}
				else
				{
					setId = StringUtil.createUUID();
					
					moSet.setId(setId);
					
					ps = con.prepareStatement("insert into tf_tt_moset(id,name,description) values(?,?,?)");
					
					ps.setString(1, setId);
					ps.setString(2, moSet.getName());
					ps.setString(3, moSet.getDesc());
					
					ps.executeUpdate();
					
					ps.close();
				}
				
				// Members are replaced rather than merged: old rows go first, then the current
				// list is inserted in one batch.
				ps = con.prepareStatement("delete from tf_tt_moset_mo where set_id=?");
				
				ps.setString(1, setId);
				
				ps.executeUpdate();
				
				ps.close();
				
				ps = con.prepareStatement("insert into tf_tt_moset_mo(set_id,mo_id,include_sub) values(?,?,?)");
				
				List<String> moList = moSet.getMoList();
				
				String mo;
				String[] temp;
				
				for (int i=0; i<moList.size(); i++)
				{
					mo = moList.get(i);
					
					// 元素格式为 "对象ID:是否包含子对象"
					temp = mo.split(":");
					
					// Each element must look like "moId:1" or "moId:0"; a missing colon or a
					// non-numeric flag throws, and the catch rolls back the whole save.
					ps.setString(1, setId);
					ps.setString(2, temp[0]);
					ps.setInt(3, Integer.parseInt(temp[1]));
					
					ps.addBatch();
				}
				
				ps.executeBatch();
				
				con.commit();
				
				// The caller's MoSet object itself becomes the cached entry after commit, so later
				// changes to it also change the cache.
				this.setCache.put(setId, moSet);
				
				return new OperationResult(1, "操作成功", null);
			} 
			catch (Exception e) 
			{
				String message = "保存对象集合失败 ：" + e.getMessage();
				
				logger.error(message, e);
				
				try 
				{
					con.rollback();
				} 
				catch (SQLException e1) 
				{
					logger.error("保存对象集合，数据库回退失败：" + e1.getMessage(), e1);
				}
				
				return new OperationResult(0, message, e);
			}
			finally
			{
				BeanUtil.closeResource(ps, con);
			}
		}
	}
}
