/*
 * Keeps KQI definitions in an in-memory map keyed by id and persists every change through
 * Hibernate, so reads come from memory while create, update, delete and removeAll write to the
 * store first and then adjust the map. init must run before lookups, since it alone fills the map
 * from the stored definitions. Scheduled calculations go to the thread pool through KqiThread, and
 * test runs execute inline and return their messages. Each user-facing change writes an audit
 * KqiLog, and createAlarm raises a minor event against the managed object found by alarmdn.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.impl;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiDefine;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiDefineFilter;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiLog;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiManager;
import com.ralsarex.toptea.sysmgr.opt.kqi.exception.DaoException;
import com.ralsarex.toptea.sysmgr.opt.kqi.exception.ExpressionException;
import com.ralsarex.toptea.sysmgr.opt.kqi.util.Tools;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Category;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class KqiManagerImpl extends HibernateDaoSupport implements KqiManager {
	  private ConfigManager cm;
	  private PerformanceManager pm;
	  private DataSource dataSource;
	  private ThreadPool threadPool;
	  private AlarmManager am;
	  /**
	   * Cache of KqiDefine by id; LinkedHashMap keeps the order in which definitions were loaded
	   * or added.
	   */
	  private Map kqiMap = new LinkedHashMap();
	  private Category logger = Category.getInstance(KqiManager.class);
	  /**
	   * DN of the managed object that KQI alarms are attached to; createAlarm silently does
	   * nothing if it resolves to no object.
	   */
	  private String alarmdn;

	  public void setConfigManager(ConfigManager cm)
	  {
	    this.cm = cm;
	  }

	  public ConfigManager getConfigManager() {
	    return this.cm;
	  }

	  public void setAlarmdn(String alarmdn)
	  {
	    this.alarmdn = alarmdn;
	  }

	  public void setAlarmManager(AlarmManager am) {
	    this.am = am;
	  }

	  public void setPerformanceManager(PerformanceManager pm) {
	    this.pm = pm;
	  }

	  public PerformanceManager getPerformanceManager() {
	    return this.pm;
	  }

	  public DataSource getDataSource() {
	    return this.dataSource;
	  }

	  public void setSource(DataSource dataSource) {
	    this.dataSource = dataSource;
	  }

	  public void setThreadPool(ThreadPool threadPool) {
	    this.threadPool = threadPool;
	  }

	  public Category getLog() {
	    return this.logger;
	  }

	  /**
	   * Fills the cache from every stored KqiDefine; an empty or null result leaves the map
	   * untouched, and ids already in the map are overwritten.
	   */
	  public void init() {
	    List kqiList = getHibernateTemplate().loadAll(KqiDefine.class);
	    if ((kqiList == null) || (kqiList.size() <= 0)) {
	      return;
	    }

	    for (int i = 0; i < kqiList.size(); i++) {
	      KqiDefine kd = (KqiDefine)kqiList.get(i);
	      this.kqiMap.put(kd.getId(), kd);
	    }
	  }

	  /**
	   * Resolves the period text against the current time; on a parse failure it logs the error
	   * and stores -1 as the calculation period.
	   */
	  private void CaculatePeriod(KqiDefine kd) {
	    try {
	      long calPeriod = Tools.getPeriod(kd.getPeriod(), System.currentTimeMillis());
	      kd.setCalPeriod(calPeriod);
	    } catch (ParseException e) {
	      this.logger.error("kqi:" + kd.getName() + "的周期：" + kd.getPeriod() + "不正确，无法解析！");
	    	  kd.setCalPeriod(-1);
	    }
	  }

	  /**
	   * Builds a fresh calculator wired to this manager's collaborators and queues it, so the work
	   * runs on the pool and this call returns at once.
	   */
	  public void CalculateKqi(KqiDefine kd, long[] begin, long[] end)
	  {
		  KqiCalculator kqiCalculator = new KqiCalculator();
		  kqiCalculator.setConfigManager(this.cm);
		  kqiCalculator.setPerformanceManager(this.pm);
		  kqiCalculator.setSource(this.dataSource);
		  kqiCalculator.setKqiManager(this);
		  this.threadPool.addThread(new KqiThread(kqiCalculator, kd, begin, end));
	  }

	  public List TestCalculateKqi(KqiDefine kd, long caltime) {
	    KqiCalculator kqiCalculator = new KqiCalculator();

	    kqiCalculator.setConfigManager(this.cm);
	    kqiCalculator.setPerformanceManager(this.pm);
	    kqiCalculator.setSource(this.dataSource);
	    kqiCalculator.setKqiManager(this);

	    List result = new ArrayList();
	    try
	    {
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	      // Delay in milliseconds is delay_Time times the MILLIS entry at delay_Unit; if that
	      // entry were 60000, a delay of 5 would give 300000.
	      long modifyTime = kd.getDelay_Time() * KqiDefine.MILLIS[kd.getDelay_Unit()];
	      // Shifting caltime back by the delay selects the last whole period that ended before the
	      // delayed instant.
	      long[] time = Tools.getPreviousTime(kd.getPeriod(), caltime - modifyTime);

	      long startTime = System.currentTimeMillis();
	      // The trailing true together with the result list lets the calculator append its
	      // messages, and the timing line is added only if it returns normally.
	      kqiCalculator.CalculateKqi(kd, time[0], time[1], true, result);
	      long endTime = System.currentTimeMillis();

	      result.add("计算开始时间：" + sdf.format(new Date(startTime)) + ",结束时间：" + sdf.format(new Date(endTime)));
	    }
	    catch (ParseException e)
	    {
	      // On a parse or expression failure the list carries the error message in place of the
	      // timing line.
	      result.add(e.getMessage());
	    } catch (ExpressionException e) {
	      result.add(e.getMessage());
	    }

	    return result;
	  }

	  public KqiDefine createKqiDefine(KqiDefine kd)
	    throws DaoException
	  {
	    // A missing calculation time defaults to now so the stored row always has one.
	    if (kd.getCalculate_Time() == null) {
	      kd.setCalculate_Time(new Timestamp(System.currentTimeMillis()));
	    }

	    try {
	      getHibernateTemplate().save(kd);

	      // The map is updated only after save succeeds, so a failed insert leaves the cache
	      // unchanged.
	      this.kqiMap.put(kd.getId(), kd);
	      createKqiLog(null, kd.getId(), "成功创建KQI:" + kd.getName(), kd.getName(), 0);
	      return kd;
	    } catch (DataAccessException e) {
	      e.printStackTrace();
	      // The failure log has no object id, because the id may not exist when save fails.
	      createKqiLog(null, null, "创建KQI:'" + kd.getName() + "'失败", kd.getName(), 1);
	      throw new DaoException("创建KQI失败", e);
	    }
	  }

	  /**
	   * Requires a user in the current Context; a storage failure is only logged, so logging never
	   * aborts the caller's operation.
	   */
	  public void createKqiLog(String op_type, String object_id, String do_what, String object_caption, int result)
	  {
	    Context context = Context.getContext();
	    User user = (User)context.getAttribute(Context.USER);
	    String user_ip = (String)context.getAttribute("toptea_user_ip");
	    try
	    {
	      KqiLog kl = new KqiLog(user.getId(), new Timestamp(System.currentTimeMillis()), "sysmgr", "bsm", op_type, object_id, do_what, user_ip, object_caption, result);

	      getHibernateTemplate().save(kl);
	    }
	    catch (DataAccessException e) {
	      this.logger.error("kqi操作日志记录失败!" + e);
	    }
	  }

	  public KqiDefine updateKqiDefine(KqiDefine kd) throws DaoException
	  {
	    if (kd != null) {
	      if (kd.getCalculate_Time() == null) {
	        kd.setCalculate_Time(new Timestamp(System.currentTimeMillis()));
	      }
	      try {
	        // update replaces the cached entry with this same instance once the store accepts it.
	        getHibernateTemplate().update(kd);

	        this.kqiMap.put(kd.getId(), kd);
	        createKqiLog(null, kd.getId(), "成功修改KQI:" + kd.getName(), kd.getName(), 0);
	        return kd;
	      } catch (DataAccessException e) {
	        createKqiLog(null, kd.getId(), "修改KQI:'" + kd.getName() + "'失败", kd.getName(), 1);
	        throw new DaoException("更新KQI失败", e);
	      }
	    }
	    throw new DaoException("更新的KQI为空！");
	  }

	  /**
	   * Same steps as updateKqiDefine but writes no audit log; used for routine calculation-time
	   * stamps.
	   */
	  private KqiDefine updateKqiDefineWithoutLog(KqiDefine kd) throws DaoException
	  {
	    if (kd != null) {
	      if (kd.getCalculate_Time() == null) {
	        kd.setCalculate_Time(new Timestamp(System.currentTimeMillis()));
	      }
	      try {
	        getHibernateTemplate().update(kd);

	        this.kqiMap.put(kd.getId(), kd);
	        return kd;
	      } catch (DataAccessException e) {
	        throw new DaoException("更新KQI失败", e);
	      }
	    }
	    throw new DaoException("更新的KQI为空！");
	  }

	  public KqiDefine delKqiDefine(String id) throws DaoException
	  {
	    // Looks up only the cache, so an id missing from it reaches the overload as null and ends
	    // in its DaoException.
	    KqiDefine kd = findKqiDefine(id);
	    return delKqiDefine(kd);
	  }

	  public KqiDefine delKqiDefine(KqiDefine kd) throws DaoException
	  {
	    if (kd != null) {
	      try {
	        getHibernateTemplate().delete(kd);

	        // Cache removal follows the successful delete, keeping map and store in step.
	        this.kqiMap.remove(kd.getId());
	        createKqiLog(null, kd.getId(), "成功删除KQI:" + kd.getName(), kd.getName(), 0);
	        return kd;
	      } catch (DataAccessException e) {
	        createKqiLog(null, kd.getId(), "删除KQI:'" + kd.getName() + "'失败", kd.getName(), 1);
	        throw new DaoException("删除KQI失败", e);
	      }
	    }
	    throw new DaoException("删除的KQI已经不存在！");
	  }

	  public KqiDefine findKqiDefine(String id)
	  {
	    return (KqiDefine)this.kqiMap.get(id);
	  }

	  public Map findKqiDefineByFilter(KqiDefineFilter filter) throws SQLException
	  {
	    Map map = new HashMap();
	    if (filter == null) {
	      // A null filter yields null rather than an empty map.
	      return null;
	    }
	    if (filter.getId() != null) {
	      // An id filter bypasses the database and reads the cache, so an unknown id gives a map
	      // holding that key with a null value.
	      map.put(filter.getId(), (KqiDefine)this.kqiMap.get(filter.getId()));
	      return map;
	    }
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    // Starts from an always-true condition so each optional clause can be appended with "and".
	    String sql = "select * from td_tt_kqi where 1=1";
	    if (filter.getName() != null) {
	      sql = sql + " and name like ?";
	    }
	    if (filter.getType() != null) {
	      sql = sql + " and type=?";
	    }
	    try {
	      conn = this.dataSource.getConnection();
	      stmt = conn.prepareStatement(sql);
	      // bind filter values in the order their conditions were appended
	      int index = 1;
	      if (filter.getName() != null) {
	        // Name matching is a substring match, e.g. "cpu" binds as "%cpu%".
	        stmt.setString(index++, "%" + filter.getName() + "%");
	      }
	      if (filter.getType() != null) {
	        stmt.setString(index++, String.valueOf(filter.getType()));
	      }
	      rs = stmt.executeQuery();
	      while (rs.next()) {
	        KqiDefine kd = new KqiDefine();
	        kd.setId(rs.getString("id"));
	        kd.setName(rs.getString("name"));
	        kd.setType(rs.getString("type"));
	        kd.setExpression(rs.getString("expression"));
	        kd.setPerformance(rs.getString("performance"));
	        kd.setPeriod(rs.getString("period"));
	        kd.setDelay_Time(rs.getInt("delay_time"));
	        kd.setFull_Data(rs.getBoolean("full_data"));
	        kd.setDelay_Unit(rs.getInt("delay_unit"));
	        kd.setRemark(rs.getString("remark"));
	        kd.setExpression2(rs.getString("expression2"));
	        kd.setCalculate_Time(rs.getTimestamp("calculate_time"));
	        map.put(kd.getId(), kd);
	      }
	    } catch (SQLException e) {
	      this.logger.error(e);
	      throw e;
	    }finally{
	    	// Resources are closed whether the query succeeded or threw.
	    	BeanUtil.closeResource(rs, stmt, conn);
	    }
	    // Reached only after all rows have been read.
	    return map;
	  }

	  public Map getAllKqiDefine()
	  {
	    // Returns the live cache itself, so callers see and can alter later changes.
	    return this.kqiMap;
	  }

	  public void removeAll() throws DaoException {
	    try {
	      // Deletes every definition with one query; the cache is cleared only if that succeeds.
	      getHibernateTemplate().delete("from " + KqiDefine.class.getName());
	      this.kqiMap.clear();
	    } catch (DataAccessException e) {
	      throw new DaoException("删除全部KQI失败", e);
	    }
	  }

	  public void updateKqiDefineTime(KqiDefine kd, long time) throws CloneNotSupportedException, DaoException
	  {
	    // Works on a clone so the caller's object keeps its old time, but the clone then replaces
	    // the cached entry.
	    KqiDefine updateKd = (KqiDefine)kd.clone();
	    updateKd.setCalculate_Time(new Timestamp(time));
	    updateKqiDefineWithoutLog(updateKd);
	  }

	  public void createAlarm(String content)
	  {
	    MoInfo mo = this.cm.findMoByDn(this.alarmdn);

	    if (mo != null) {
	      EventInfo event = new EventInfo();
	      event.setMoId(mo.getDotId());
	      event.setGrade(AlarmManager.GRADE_MINOR);
	      event.setTime(System.currentTimeMillis());
	      event.setCaseId("kqi.alarm");
	      event.setCode("kqi");
	      event.setSource("opt.kqi");
	      event.setContent(content);
	      this.am.alert(event);
	    }
	  }

	  // Returns "1" if the delay exceeds the period, "0" if not, "exception" if the input cannot be parsed.
	  public String checkerPeriodAndDelay(String periods, String delay_Times, String delay_Units)
	  {
	    String flag = "0";long cronTime = 0L; long modifyTime = 0L;

	    char[] charArray = periods.toCharArray();

	    for (int i = 0; i < charArray.length; i++)
	    {
	      // Returns "exception" as soon as any character falls inside the letter ranges tested
	      // here, before any parsing.
	      if (((charArray[i] <= 'a') || (charArray[i] >= 'z')) && ((charArray[i] <= 'A') || (charArray[i] >= 'Z'))) {
	        continue;
	      }
	      return "exception";
	    }

	    try
	    {
	      cronTime = Tools.getPeriod(periods);
	      // Any non-numeric delay, out-of-range unit index or unparsable period lands in the catch
	      // below.
	      modifyTime = Integer.parseInt(delay_Times) * KqiDefine.MILLIS[Integer.parseInt(delay_Units)];
	      // Only a delay strictly longer than the period sets "1"; an equal delay stays "0".
	      if (modifyTime > cronTime)
	        flag = "1";
	    }
	    catch (Exception e)
	    {
	      return "exception";
	    }

	    return flag;
	  }
}
