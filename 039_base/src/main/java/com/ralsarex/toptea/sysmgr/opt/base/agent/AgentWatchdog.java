/*
 * Runs two background loops that poll the registered collection agents and gateways, raise or
 * discharge alarms through the alarm manager, push performance snapshots, and keep their managed
 * objects in the configuration store in step with what is found. init starts a full-check thread
 * that calls run every INTERVAL (checkGateways, then checkAgents) and a network thread that calls
 * checkNetwork every INTERVAL_NETWORK; destroy stops both. alert and clear count repeated failures
 * and recoveries in errorState per managed object id and case id, so an alarm or its discharge can
 * be held back until a condition repeats. Connection failures caused by network faults go to a
 * thread-pool task that re-probes the host and records unreachable hosts in networkBrokenAgents,
 * which the full check then skips. As an event listener it also turns monitor events pushed from
 * agents into alarms.
 */
package com.ralsarex.toptea.sysmgr.opt.base.agent;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.agent.Agent;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.data.MainTask;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.impl.AgentOperProxy;
import com.ralsarex.toptea.sysmgr.agent.impl.AgentStatusMonitor;
import com.ralsarex.toptea.sysmgr.agent.impl.LocalServiceWrapper;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConnectionInfo;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.gateway.event.MonitorEventObject;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 定时检查Agent和Gateway的状态并发出告警
 * 
 */
public class AgentWatchdog implements Listener, Runnable
{
  /**
   * Excepion Key
   */
  private static final String KEY_TASK = "task_queue_size";
  private static final String KEY_DATA = "data_file_count";
  private static final String KEY_EFILE = "error_file_count";
  private static final String KEY_VER = "version";

  /**
   * Type
   */
  private static final int T_AGENT = 0;
  /**
   * Probe selector for alertNetwork: T_AGENT probes through agentOperProxy, and any other value
   * probes through the gateway handle from agentManager.
   */
  private static final int T_GATEWAY = 1;

  private AgentManager agentManager;

  private AgentOperProxy agentOperProxy;

  private AlarmManager alarmManager;

  private ConfigManager configManager;

  private PerformanceManager performanceManager;

  private ThreadPool threadPool;

  private TopicEventCenter eventCenter;

  private LocalServiceWrapper dataProcService;

  private AgentStatusMonitor statusMonitor;

  /**
   * 告警记录
   */
  private Map errorState = new HashMap();

  /**
   * 记录无法连接的主机
   */
  private Map networkBrokenAgents = Collections.synchronizedMap(new HashMap());

  private Log logger = LogFactory.getLog(AgentWatchdog.class);

  /**
   * 线程
   */
  private volatile Thread thread;

  /**
   * Both thread fields also act as stop flags: each loop keeps running only while its field is
   * non-null, and destroy nulls them under the monitor.
   */
  private volatile Thread networkThread;

  /**
   * 发出告警或恢复所需的连续次数
   */
  private int COUNT_LIMIT = 1;

  /**
   * 检查间隔(ms)
   */
  private long INTERVAL = 1000 * 60 * 5;

  /**
   * 检查网络记录间隔(ms)
   */
  private long INTERVAL_NETWORK = 1000 * 60 * 1;

  /**
   * 检查网络重试次数
   */
  private int netCheckCount = 4;
  
  /**
   * 检查网络重试间隔（毫秒）
   */
  private long netCheckInterval = 1000 * 15;

  /**
   * Call this only after all setters have run: it registers with eventCenter at once, and each
   * thread uses the other collaborators on its first pass, about ten seconds later.
   */
  public void init()
  {
    eventCenter.addListener("__monitor_event", this);

    thread = new Thread(new Runnable()
    {
      public void run()
      {
        // Starting from zero makes current - last huge, so the first check runs after the first
        // 10-second wait (or sooner if notified) instead of a full INTERVAL.
        long last = 0;
        
        while (thread != null)
        {
          long current = 0;
          
          // Both loops wait on the watchdog's own monitor in 10-second slices; wait releases the
          // lock, so the synchronized alert and clear methods are not blocked meanwhile. With the
          // default five-minute INTERVAL a check starts between 5:00 and 5:10 after the previous
          // start.
          synchronized (AgentWatchdog.this)
          {
            do
            {
              try
              {
                AgentWatchdog.this.wait(10000);
              }
              catch (InterruptedException ie)
              {
              }

              current = System.currentTimeMillis();

            } while ((thread != null) && ((current - last) < INTERVAL));
          }

          // Re-tested outside the lock because destroy may have nulled the field during the wait;
          // without this a last check would run after shutdown.
          if (thread == null)
          {
            break;
          }

          // last is taken before the check runs, so the interval is measured from start to start
          // and a slow check shortens the next wait instead of lengthening it.
          last = System.currentTimeMillis();

          try
          {
            // Any Throwable is caught and logged, so one failed pass never ends the loop; the next
            // pass still comes after INTERVAL.
            AgentWatchdog.this.run();
            
            logger.info("执行完一次Agent检查, 消耗"
                + (System.currentTimeMillis() - current) + "ms");
          }
          catch (Throwable e)
          {
            logger.error("执行Agent检查失败", e);
          }
        }
      }
    });
    thread.start();

    // Same timing pattern as the full-check thread, but driven by INTERVAL_NETWORK (one minute by
    // default) and calling checkNetwork.
    networkThread = new Thread(new Runnable()
    {
      public void run()
      {
        long last = 0;

        while (networkThread != null)
        {
          long current = 0;
          
          synchronized (AgentWatchdog.this)
          {
            do
            {
              try
              {
                AgentWatchdog.this.wait(10000);
              }
              catch (InterruptedException ie)
              {
              }
              
              current = System.currentTimeMillis();
            
            } while ((networkThread != null) && (current - last < INTERVAL_NETWORK));
          }
          
          if (networkThread == null)
          {
            break;
          }

          last = System.currentTimeMillis();
          
          try
          {
            AgentWatchdog.this.checkNetwork();
            
            logger.info("执行完一次Agent网络连接检查, 消耗"
                + (System.currentTimeMillis() - current) + "ms");
          }
          catch (Throwable e)
          {
            logger.error("执行Agent网络连接检查失败", e);
          }
        }
      }
    });
    networkThread.start();
  }

  /**
   * notify wakes at most one waiting thread; the other loop sees its null field and exits when its
   * current 10-second wait times out.
   */
  public synchronized void destroy()
  {
    thread = null;

    networkThread = null;

    notify();
  }

  /**
   * 告警
   * @param moId String
   * @param code String
   * @param msg String
   * @param caseId String
   */
  private void alert(String moId, String code, String msg,
      String caseId)
  {
    // Uses whatever COUNT_LIMIT holds at call time, so a change through setCOUNT_LIMIT applies to
    // the next check.
    alert(moId, code, msg, caseId, COUNT_LIMIT);
  }

  /**
   * errorState maps moId to a map of caseId to a one-element int array. A positive value counts
   * consecutive alert calls and a negative value counts consecutive clear calls, so the sign shows
   * which way the case last went. All access goes through synchronized methods on this monitor,
   * which both loops and the pool tasks share.
   */
  private synchronized void alert(String moId, String code, String msg,
      String caseId, int count)
  {
    // Without an object id there is nothing to attach the alarm to, so the message is only logged
    // as a warning and no counter is touched.
    if (moId == null)
    {
      logger.warn(msg);
      return;
    }

    Map errs = (Map) errorState.get(moId);
    if (errs == null)
    {
      errs = new HashMap();
      errorState.put(moId, errs);
    }
    int[] counter = (int[]) errs.get(caseId);
    if (counter == null)
    {
      counter = new int[1];
      errs.put(caseId, counter);
    }

    // 检测报警次数
    if (counter[0] < 0)
    {
      // A case that was being cleared starts over at 1, so failures must repeat count times in a
      // row before alarming again.
      counter[0] = 1;
    }
    else if (counter[0] == Integer.MAX_VALUE)
    {
      // At the ceiling the counter is pinned to count instead of being incremented, which avoids
      // overflow to a negative value and keeps the alarm firing.
      counter[0] = count;
    }
    else
    {
      counter[0]++;
    }

    // Once the threshold is reached an alarm is sent on every further call. Example with count 3:
    // calls give 1, 2 (no alarm), then 3, 4, 5 (each sends a critical alarm).
    if (counter[0] >= count)
    {
      EventInfo e = new EventInfo();
      e.setCode(code);
      e.setContent(msg);
      e.setGrade(AlarmManager.GRADE_CRITICAL);
      e.setMoId(moId);
      e.setSource("agent");
      e.setTime(System.currentTimeMillis());
      e.setCaseId(caseId);
      alarmManager.alert(e);
    }
  }

  /**
   * 是否是告警状态
   * @param moId String
   * @param caseId String
   * @return boolean
   */
  @SuppressWarnings("unused")
  private synchronized boolean isOnAlarm(String moId, String caseId)
  {
    Map errs = (Map) errorState.get(moId);
    if (errs == null)
    {
      errs = new HashMap();
      errorState.put(moId, errs);
    }
    int[] counter = (int[]) errs.get(caseId);
    if (counter == null)
    {
      counter = new int[1];
      errs.put(caseId, counter);
    }

    // Reports whether the counter has reached COUNT_LIMIT; like alert and clear, it creates
    // missing entries, leaving a zero counter behind for an unseen case.
    if (counter[0] >= COUNT_LIMIT)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 取消报警，只发出取消一次报警
   * @param moId String
   * @param caseId String
   */
  private void clear(String moId, String caseId)
  {
    // Uses the current COUNT_LIMIT, mirroring the one-argument-shorter alert overload.
    clear(moId, caseId, COUNT_LIMIT);
  }

  /**
   * Discharges an alarm only when a recovery has been seen exactly count times in a row, so the
   * discharge request goes out once per recovery run and not on every healthy check.
   */
  private synchronized void clear(String moId, String caseId, int count)
  {
    // A null id has no counter to update, and unlike alert nothing is logged.
    if (moId == null)
    {
      return;
    }

    Map errs = (Map) errorState.get(moId);
    if (errs == null)
    {
      errs = new HashMap();
      errorState.put(moId, errs);
    }
    int[] counter = (int[]) errs.get(caseId);
    if (counter == null)
    {
      counter = new int[1];
      errs.put(caseId, counter);
    }

    // 检测恢复次数
    if (counter[0] > 0)
    {
      // Any positive failure count is dropped straight to -1, starting a fresh recovery run.
      counter[0] = -1;
    }
    else if (counter[0] == Integer.MIN_VALUE)
    {
      // At the floor the counter jumps to one step past -count so it cannot wrap to a positive
      // value and cannot hit -count again and repeat the discharge.
      counter[0] = -(count + 1);
    }
    else
    {
      counter[0]--;
    }

    // Example with count 1: a counter at 5 becomes -1 and the alarm is discharged; further clears
    // give -2, -3 with no call. A fresh counter at 0 also goes to -1, so a case never alerted
    // still gets one discharge request.
    if (counter[0] == -count)
    {
      AlarmFilterInfo filter = new AlarmFilterInfo();
      filter.setMoIds(new String[]
      {moId });
      filter.setCaseIds(new String[]
                               { caseId });
      alarmManager.dischargeAlarm(filter, "system", "auto");
    }
  }

  /**
   * Walks the cause chain and answers true only for a socket timeout or no-route error raised
   * while connecting, judged by a stack frame whose method is named connect.
   */
  private boolean isNetworkBreak(Throwable ex)
  {
    if (ex == null)
    {
      return false;
    }

    // A matching exception type ends the search either way: a timeout with no connect frame gives
    // false without looking at its cause.
    if (ex instanceof SocketTimeoutException
        || ex instanceof NoRouteToHostException)
    {
      StackTraceElement[] stack = ex.getStackTrace();
      for (int i = 0; i < stack.length; i++)
      {
        if (stack[i].getMethodName().equals("connect"))
        {
          return true;
        }
      }

      return false;
    }
    else if (ex.getCause() != null)
    {
      // Other exception types are unwrapped one cause at a time until a match or the end of the
      // chain.
      return isNetworkBreak(ex.getCause());
    }

    return false;
  }

  /**
   * 在线程池中重复探测主机连接，多次仍不通时发出网络不通告警
   * @param alarmMoId String
   * @param type int
   * @param checkedHostId String
   */
  private void alertNetwork(final String alarmMoId, final int type,
      final String checkedHostId)
  {
    // Runs asynchronously so that slow re-probing does not hold up the check loop. Alarms and
    // clears are keyed by checkedHostId, the same id that checkNetwork and checkGateways clear on
    // success.
    threadPool.addThread(new Runnable()
    {
      public void run()
      {
        long ctime = System.currentTimeMillis();
        int maxConnTime = netCheckCount;
        
        // networkBrokenAgents maps a host id to the number of probes to try next time; it is a
        // synchronized map because pool tasks write it while both loops read it.
        Integer brokenCount = (Integer) networkBrokenAgents.get(checkedHostId);
        if (brokenCount != null)
        {
          maxConnTime = brokenCount;
        }
        
        // Each attempt sleeps first and then probes, so with defaults the first probe happens 15
        // seconds after the failure and a full run of 4 attempts takes about a minute.
        for (int i = 1; i <= (maxConnTime); i++)
        {
          try
          {
            Thread.sleep(netCheckInterval);
          }
          catch (InterruptedException ie)
          {
          }

          try
          {
            if (type == T_AGENT)
            {
              // Only success matters here; the returned host id is not compared.
              agentOperProxy.getHostId(checkedHostId);
            }
            else
            {
              agentManager.getGatewayHandle(checkedHostId).getHostId(null);
            }

            // A successful probe ends the run, discharges any unreachable alarm and lets
            // checkAgents examine the host again.
            clear(checkedHostId, "1006");

            networkBrokenAgents.remove(checkedHostId);
            
            break;
          }
          catch (Exception ex)
          {
            // The cause is tested, not ex itself, matching how checkNetwork and checkGateways call
            // isNetworkBreak.
            if (isNetworkBreak(ex.getCause()))
            {
              // Only the last attempt raises the alarm, and the stored count then shrinks by one
              // per failed run, never below 1. Example with netCheckCount 4: runs probe 4, 3, 2,
              // then 1 time each, and stay at 1 while the host is down.
              if (i == maxConnTime)
              {
                alert(
                    checkedHostId,
                    "1006",
                    "网络不通(与网管主机之间),可能网络故障或主机停止(down)",
                    "1006");
                
                if (logger.isDebugEnabled())
                {
                  logger.debug("已发送网络不通告警,hostId=" + checkedHostId);
                }

                // 不重复检测
                networkBrokenAgents.put(checkedHostId,
                      (maxConnTime) > 1 ? (maxConnTime) - 1 : 1);
              }

              logger.info("完成检查网络线程,网络不通,hostId= " + checkedHostId
                  + ",耗时="
                  + (System.currentTimeMillis() - ctime)
                  + ",需要探测" + maxConnTime + "次,本次是第" + i + "次");
              // A network failure before the last attempt simply retries after the next sleep.
              continue;
            }

            // A failure that is not a network break means the host answered, so the unreachable
            // case is cleared and probing stops; the host stays in networkBrokenAgents.
            clear(checkedHostId, "1006");
            break;
          }
        }
        
      }
    });
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    // Ensures the root object exists before checking, since both checks hang their agent and
    // gateway objects under it and remove their own children that no longer match.
    MoInfo toptea = this.configManager.findMoByDn("com.ralsarex.toptea");
    MetadataInfo topteameta = configManager.findMetadataByType("toptea");
    if (topteameta == null)
    {
      logger.error("没有toptea类型");
      return;
    }
    if (toptea == null)
    {
      // Created only when the toptea metadata type exists, which the return above guarantees.
      toptea = new MoInfo(topteameta, "Toptea", null);
      toptea.setDn("com.ralsarex.toptea");
      toptea = configManager.createMo(toptea);
    }

    // Gateways are checked before agents; an exception escaping checkGateways skips checkAgents
    // for this pass.
    this.checkGateways(toptea);
    this.checkAgents(toptea);
  }

  /**
   * 检查Agent之间的网络连接
   */
  public void checkNetwork()
  {
    // A copy is iterated so that registrations changing in agentManager during the pass do not
    // disturb the loop.
    Map agentEntities = new HashMap(agentManager.getAgentEntities());

    MoInfo toptea = this.configManager.findMoByDn("com.ralsarex.toptea");
    MoInfo[] agentMos = null;
    if (toptea == null)
    {
      return;
    }

    // Without a root object or its agent children there is no object id to attach alarms to, so
    // the pass is skipped.
    agentMos = this.configManager.findMoByOwnerMo(toptea.getDotId(),
        "toptea_agent");

    if (agentMos == null)
    {
      return;
    }

    for (Iterator it = agentEntities.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry) it.next();
      String hostId = (String) e.getKey();
      AgentEntity agentEntity = (AgentEntity) e.getValue();

      // Hosts marked as not managed get no connection check and no alarms.
      if (!agentEntity.isManaged())
      {
        continue;
      }
      
      String agentMoId = null;

      // 获取MoId
      if (agentMos != null)
      {
        // A matched entry is nulled so that each agent object pairs with at most one host id in
        // this pass.
        for (int i = 0; i < agentMos.length; i++)
        {
          if ((agentMos[i] != null)
              && hostId.equals(agentMos[i].getAttribute("host")))
          {
            agentMoId = agentMos[i].getDotId();
            agentMos[i] = null;
            break;
          }
        }
      }

      if (agentMoId == null)
      {
        continue;
      }

      logger.debug("检查Agent连接情况,hostId=" + hostId);

      try
      {
        // A cheap remote call used only as a reachability test. On success the host's unreachable
        // case and the agent's connection case are cleared, status 3 is reported to the monitor,
        // and the host leaves networkBrokenAgents.
        agentOperProxy.currentTime(hostId);

        clear(hostId, "1006");

        clear(agentMoId, hostId + "1000");
        statusMonitor.notifyStatusChanged(hostId, 3, "agent");

        this.networkBrokenAgents.remove(hostId);
      }
      catch (Exception ex)
      {
        logger.error("连接Agent失败", ex);

        // Network faults are handed to alertNetwork for delayed re-probing instead of alarming at
        // once; other failures raise case 1000 on the agent object and report status 5.
        if (isNetworkBreak(ex.getCause()))
        {
          alertNetwork(agentMoId, T_AGENT, hostId);

          continue;
        }

        clear(hostId, "1006");
        alert(agentMoId, "1000", "无法连接采集代理,可能Toptea代理已停止或未正常运行", hostId + "1000");
        statusMonitor.notifyStatusChanged(hostId, 5, "agent");

        continue;
      }

    }
  }

  /**
   * 检查所有的Agent
   * @param parent MoInfo
   */
  private void checkAgents(MoInfo parent)
  {
    // Full pass over every registered agent: pairs each with its configuration object (creating it
    // if missing), reads remote state, checks service health and thresholds, and collects
    // performance rows. Objects left unpaired are deleted at the end.
    long beginTime = System.currentTimeMillis();
    List perfs = new ArrayList();
    Map agentEntities = new HashMap(agentManager.getAgentEntities());

    MetadataInfo agentmeta = this.configManager.findMetadataByType("toptea_agent");
    // Server-side file counts per host id; only the first element of each int array is read below,
    // for store_file_count.
    Map fileStateInServer = ((MainTask) dataProcService.getTarget()).getDataFileState();
    // Maps a route to the first host id that used it, so later hosts with the same route are
    // reported as duplicates.
    Map route2IdMap = new HashMap(agentEntities.size() + 8);
    MoInfo[] agentMos = null;
    String[] perfNames = null;
    List attMetas = null;
    String agentVer = null;
    // Set once any agent reports a version different from the first version seen in this pass.
    boolean eVersion = false;

    // 查找metadata
    if (agentmeta != null)
    {
      // Attribute and performance names come from the toptea_agent metadata; the per-agent updates
      // below index into these lists.
      attMetas = agentmeta.getAttributes();

      // 性能集合
      List perfMetas = agentmeta.getPerformances();
      perfNames = new String[perfMetas.size()];
      for (int i = 0; i < perfMetas.size(); i++)
      {
        perfNames[i] = ((PerformanceMetadata) perfMetas.get(i)).getName();
      }

    }
    else
    {
      logger.error("没有toptea_agent类型");
    }

    // 查找归属在parent下的agents
    if (parent != null)
    {
      agentMos = this.configManager.findMoByOwnerMo(parent.getDotId(),
          "toptea_agent");
    }

    logger.debug("Agent数量:" + agentEntities.size());
    this.configManager.findMoByDn("com.ralsarex.toptea");

    for (Iterator it = agentEntities.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry) it.next();
      String hostId = (String) e.getKey();
      AgentEntity agentEntity = (AgentEntity) e.getValue();

      logger.debug("--------------------------");
      logger.debug("检查Agent hostId:" + hostId);

      Agent agent = agentManager.getAgentHandle(hostId);
      ServiceState[] serviceStates = null;

      Map agentState = null;
      String moCaption = null;
      String agentMoId = null;

      // 查找对应的Agent Mo
      if (agentMos != null)
      {
        // Same pairing by host attribute as in checkNetwork; entries nulled here are kept by the
        // removal step at the end.
        for (int i = 0; i < agentMos.length; i++)
        {
          if ((agentMos[i] != null)
              && hostId.equals(agentMos[i].getAttribute("host")))
          {
            agentMoId = agentMos[i].getDotId();
            agentMos[i] = null;
            break;
          }
        }
      }

      MoInfo hostMo = configManager.findMoById(hostId);

      // A missing agent object is created under parent, captioned and given the state of its host
      // object, and linked from the host with a connection record. If the host object is missing
      // or creation fails, this agent is skipped for the pass.
      if (agentMoId == null && agentmeta != null)
      {
        try
        {
          MoInfo agentMO = new MoInfo(agentmeta, "Agent", parent);
          agentMO.setAttribute("host", hostId);

          MoInfo host = configManager.findMoById(hostId);
          if (host == null)
          {
            logger.error("创建toptea_agent对象失败 ,hostId=" + hostId);
            continue;
          }
          else
          {
            System.out.println("host=" + host.getCaption() +";stat="+host.getState());
            agentMO.setCaption("代理(" + host.getCaption() + ")");
            agentMO.setState(host.getState());
          }

          agentMO = configManager.createMo(agentMO);

          // The new connection is appended to the host's existing list and saved with updateMo, so
          // the host keeps its other connections.
          if (hostMo != null)
          {
            List<ConnectionInfo> conns = hostMo.getConnections();
            ConnectionInfo info = new ConnectionInfo();
            info.setConnectionType((byte) 3);
            info.setName("代理");
            info.setFromMoId(hostId);
            info.setDirection((byte) 1);
            info.setToMoId(agentMO.getDotId());
            conns.add(info);
            hostMo.setConnections(conns);
            
            configManager.updateMo(hostMo);
            
            logger.debug("创建关联关系:" + agentMoId);
          }
          agentMoId = agentMO.getDotId();

          logger.debug("创建AgentMo:" + agentMoId);
        }
        catch (Exception ex)
        {
          logger.error("创建toptea_agent对象失败 ,hostId=" + hostId, ex);
          continue;
        }
      }

      // Sent straight to the alarm manager with a major grade, bypassing the errorState counter,
      // so it is resent on every pass while the host object is missing.
      if (hostMo == null)
      {
        EventInfo evt = new EventInfo();
        evt.setCode("1013");
        evt.setContent("Agent未关联主机对象或者主机对象不存在,hostId=" + hostId);
        evt.setGrade(AlarmManager.GRADE_MAJOR);
        evt.setMoId(agentMoId);
        evt.setSource("agent");
        evt.setTime(System.currentTimeMillis());
        evt.setCaseId("1013");
        try {
          alarmManager.alert(evt);
        } catch (Exception alertEx) {}
        continue;
      }

      // These checks come after object creation, so unmanaged or unreachable agents still get a
      // configuration object but no state checks or alarms.
      if (!agentEntity.isManaged())
      {
        logger.debug("非管理代理，中止检查 hostId=" + hostId);
        continue;
      }

      // Hosts under network re-probing are skipped until a probe succeeds and alertNetwork removes
      // them.
      if (networkBrokenAgents.containsKey(hostId))
      {
        logger.debug("无法连接，中止检查 hostId=" + hostId);
        continue;
      }

      logger.debug("继续检查Agent hostId=" + hostId);

      // 路由地址重复性
      String route = agentEntity.getRoute();
      // Example: hosts A and B both report route R; A is stored, B raises case 1012 on B's agent
      // object naming both hosts.
      if (route2IdMap.containsKey(route))
      {
        String dupHostId = (String) route2IdMap.get(route);
        alert(agentMoId, "1012", "Agent配置错误，重复的路由地址，所属主机Id：" + hostId
            + "<->" + dupHostId, "1012");
      }
      else
      {
        route2IdMap.put(route, hostId);
      }

      // 获取agent基本信息
      long current = 0;
      String remoteHostId = null;
      try
      {
        // All four remote reads must succeed; any failure skips the agent quietly, because
        // connection alarms come from checkNetwork.
        agentState = agentOperProxy.getAgentState(hostId);

        serviceStates = agentOperProxy.getServiceStateList(hostId);

        current = agentOperProxy.currentTime(hostId).getTime();
        remoteHostId = agentOperProxy.getHostId(hostId);
      }
      catch (Exception ex)
      {
        logger.debug("连接失败", ex);
        continue;
      }

      logger.debug("检查hostId是否匹配");

      // A different host id from the remote side skips the performance, attribute and service
      // checks for this agent.
      if (!hostId.equals(remoteHostId))
      {
        alert(agentMoId, "1011", "采集代理,远端hostId与本地不匹配,remote=" + remoteHostId
            + ",local=" + hostId, hostId + "1011");
        continue;
      }
      else
      {
        clear(agentMoId, hostId + "1011");
      }

      logger.debug("更新Agent性能");
      Performance perf = null;
      if (agentMoId != null)
      {
        perf = new Performance();
        perf.setMoId(agentMoId);
        perf.setNames(perfNames);
        perf.setTime(current);
        perfs.add(perf);

        // One row with a column per performance name; names with no value stay null.
        // store_file_count comes from the server-side file state, every other name from the
        // agent's own state map.
        String[][] values = new String[1][perfNames.length];
        for (int i = 0; i < perfNames.length; i++)
        {
          if (perfNames[i].equals("store_file_count"))
          {
            if (fileStateInServer.containsKey(hostId))
            {
              int[] fileState = (int[]) fileStateInServer.get(hostId);
              values[0][i] = String.valueOf(fileState[0]);
            }
          }
          else
          {
            Object value = agentState.get(perfNames[i]);
            if (value != null)
            {
              values[0][i] = value.toString();
            }
          }
        }
        perf.setValues(values);
      }

      logger.debug("更新Agent属性");
      if (agentMoId != null)
      {
        // The stored object is cloned only on the first changed attribute, and updateMo runs once
        // and only when something changed.
        MoInfo gatewayMO = this.configManager.findMoById(agentMoId);
        boolean cloned = false;
        for (int i = 0; i < attMetas.size(); i++)
        {
          AttributeMetadata attmeta = (AttributeMetadata) attMetas.get(i);
          Object value = agentState.get(attmeta.getName());
          if (value != null)
          {
            if (!value.toString().equals(
                gatewayMO.getAttribute(attmeta.getName())))
            {
              if (!cloned)
              {
                cloned = true;
                try
                {
                  gatewayMO = (MoInfo) gatewayMO.clone();
                }
                catch (CloneNotSupportedException cloneEx)
                {
                  throw new BaseException(cloneEx);
                }
              }
              gatewayMO.setAttribute(attmeta.getName(), value.toString());
            }
          }
        }
        if (cloned)
        {
          this.configManager.updateMo(gatewayMO);
        }
      }

      logger.debug("检查服务状态");
      // Each service's case ids are built from host id, service id and alarm code, so every
      // service on every host has its own counters.
      for (int i = 0; i < serviceStates.length; i++)
      {
        // 检测异常
        if (serviceStates[i].getStatus() == 5)
        {
          alert(agentMoId, "1001", "采集服务(" + serviceStates[i].getName()
              + ")执行失败:" + serviceStates[i].getRemark(), e.getKey()
              + serviceStates[i].getId() + "1001");
        }
        else
        {
          // A healthy service is cleared only once it has run at least once; a service that never
          // ran keeps whatever state it had.
          if (serviceStates[i].getLastRunning() != null)
          {
            clear(agentMoId, e.getKey() + serviceStates[i].getId()
                + "1001");
          }
        }

        // A schedule expression of "!" exempts the service from the missed-schedule check.
        if (!"!".equals(serviceStates[i].getScheduleExpr()))
        {
          // 检测是否未按计划执行
          if (serviceStates[i].getNnextRunning() != null
              && serviceStates[i].getNnextRunning().getTime() != 0)
          {
            // Compares the next planned run against the agent's own clock. Uses a count of 3, so
            // with a five-minute INTERVAL the alarm needs three consecutive late checks (about 15
            // minutes) and the discharge three on-time ones.
            if (serviceStates[i].getNnextRunning().getTime() < current
                && serviceStates[i].getStatus() != 5)
            {
              alert(agentMoId, "1002", "采集服务(" + serviceStates[i].getName()
                  + ")没有按计划执行", e.getKey() + serviceStates[i].getId()
                  + "1002", 3);
            }
            else
            {
              clear(agentMoId, e.getKey() + serviceStates[i].getId()
                  + "1002", 3);
            }
          }
        }

        // 检查时间戳
        try
        {
          // Only remote agents are compared, and service ids starting with "." are skipped.
          if (agent instanceof RemoteAgent
              && !serviceStates[i].getId().startsWith("."))
          {
            ServiceOrder serviceOrder = agentManager
                .getServiceOrder(serviceStates[i].getId());

            // Both timestamps are cut to whole seconds, so millisecond differences are ignored;
            // 12:00:00.400 and 12:00:00.900 both give the same second and count as in sync.
            if (serviceStates[i].getTimestamp().getTime() / 1000 != serviceOrder
                .getTimestamp().getTime() / 1000)
            {
              alert(agentMoId, "1003", "采集服务模板(" + serviceStates[i].getName()
                  + ")没有被正确同步", e.getKey() + serviceStates[i].getId()
                  + "1003");

              // 增加debug日志
              if (logger.isDebugEnabled())
              {
                logger.debug("主机(" + moCaption + ")上的采集服务模板("
                    + serviceStates[i].getName() + ")没有被正确同步: "
                    + serviceStates[i].getTimestamp() + " "
                    + serviceOrder.getTimestamp());
              }
            }
            else
            {
              clear(agentMoId, e.getKey() + serviceStates[i].getId()
                  + "1003");
            }
          }
        }
        catch (Exception ex)
        {
          logger.error("比较模板的时间戳失败(" + moCaption + ", "
              + serviceStates[i].getName() + ")", ex);
        }
      }

      // More than 20 queued tasks raises case 1004; a missing value counts as healthy and clears
      // it.
      Integer taskCount = (Integer) agentState.get(KEY_TASK);
      if (taskCount != null && taskCount.intValue() > 20)
      {
        alert(agentMoId, "1004", "有超过20个任务未完成", hostId + "1004");
      }
      else
      {
        clear(agentMoId, hostId + "1004");
      }

      // The agent state is expected to hold an Integer here; above 100 raises case 1005.
      Integer dataCount = (Integer) agentState.get(KEY_DATA);
      if (dataCount != null && dataCount.intValue() > 100)
      {
        alert(agentMoId, "1005", "有超过100个数据文件未上发", hostId
            + "1005");
      }
      else
      {
        clear(agentMoId, hostId + "1005");
      }

      // Each agent is compared with the first version seen, so one mismatch anywhere sets eVersion
      // for the whole pass.
      String ver = (String) agentState.get(KEY_VER);
      if (ver != null)
      {
        if (agentVer == null)
          agentVer = ver;
        else if (!agentVer.equals(ver))
        {
          eVersion = true;
        }
      }
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("完成for循环，时间："
          + (System.currentTimeMillis() - beginTime));
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("更新Agent性能: " + perfs);
    }
    // One batched snapshot update for all agents that reached the performance step.
    if (perfs.size() != 0)
    {
      performanceManager.updateSnap((Performance[]) perfs
          .toArray(new Performance[perfs.size()]),
          false);
    }

    // With no parent the id is null, so the version alarm below is only logged and its clear does
    // nothing.
    String topteaId = (parent != null) ? parent.getDotId() : null;

    if (eVersion)
    {
      alert(topteaId, "1008", "Agent之间版本不一致", "1008");
    }
    else
    {
      clear(topteaId, "1008");
    }

    // 删除多余Agent
    if (agentMos != null)
    {
      // Objects still non-null matched no registered agent in this pass and are deleted; objects
      // matched but later skipped were nulled and so are kept.
      for (int i = 0; i < agentMos.length; i++)
      {
        if (agentMos[i] != null)
        {
          configManager.removeMo(agentMos[i].getId());
        }
      }
    }
  }

  /**
   * 检查所有的Gateway
   * @param parent MoInfo
   */
  private void checkGateways(MoInfo parent)
  {
    // Gateway counterpart of checkAgents: pairs gateway hosts with toptea_gateway objects, probes
    // them, updates performance and attributes, and deletes objects left unpaired.
    List perfs = new ArrayList();
    Map gatewayEntities = new HashMap(agentManager.getGatewayEntities());

    MetadataInfo gatewaymeta = configManager
        .findMetadataByType("toptea_gateway");
    MoInfo[] gatewayMos = null;
    String[] perfNames = null;
    List attMetas = null;

    if (gatewaymeta != null)
    {
      attMetas = gatewaymeta.getAttributes();

      // 性能集合
      List perfMetas = gatewaymeta.getPerformances();
      perfNames = new String[perfMetas.size()];
      for (int i = 0; i < perfMetas.size(); i++)
      {
        perfNames[i] = ((PerformanceMetadata) perfMetas.get(i)).getName();
      }

    }
    else
    {
      logger.error("没有toptea_gateway类型");
    }

    if (parent != null)
    {
      gatewayMos = this.configManager.findMoByOwnerMo(parent.getDotId(),
          "toptea_gateway");
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Gateway数量:" + (gatewayEntities.size() - 1));
    }
    for (Iterator it = gatewayEntities.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry) it.next();
      String hostId = (String) e.getKey();

      if (hostId.equals("0.0.0.0"))
      {
        continue;
      }

      MoInfo hostMo = configManager.findMoById(hostId);
      // A gateway whose host object no longer exists is unregistered; failures are ignored and the
      // gateway is skipped for this pass.
      if (hostMo == null)
      {
        try
        {
          agentManager.unregisterGateway(hostId);
        }
        catch (Exception unregisterEx)
        {
        }
        continue;
      }

      String gatewayMoId = null;
      if (gatewayMos != null)
      {
        for (int i = 0; i < gatewayMos.length; i++)
        {
          if ((gatewayMos[i] != null)
              && hostId.equals(gatewayMos[i].getAttribute("host")))
          {
            gatewayMoId = gatewayMos[i].getDotId();
            gatewayMos[i] = null;
            break;
          }
        }
      }

      // Creation can read the host caption directly because the host object was confirmed non-null
      // just above.
      if (gatewayMoId == null && gatewaymeta != null)
      {
        MoInfo gatewayMO = new MoInfo(gatewaymeta, "Gateway", parent);
        gatewayMO.setAttribute("host", hostId);
        gatewayMO.setCaption("网关("
            + configManager.findMoById(hostId).getCaption() + ")");

        try
        {
          gatewayMO = configManager.createMo(gatewayMO);
          gatewayMoId = gatewayMO.getDotId();

          logger.debug("创建AgentMo:" + gatewayMoId);
        }
        catch (Exception ex)
        {
          logger.error("创建toptea_gateway对象失败", ex);
          continue;
        }
      }

      Map gatewayState = null;
      Gateway gateway = agentManager.getGatewayHandle(hostId);

      logger.debug("检查Gateway网络连接情况,hostId=" + hostId);

      // Stays the local time only if the remote time call is never reached; on success it is
      // replaced with the gateway's clock.
      long current = System.currentTimeMillis();
      String remoteHostId = null;
      try
      {
        // Unlike agents, gateway connection failures are handled in this pass: success clears the
        // unreachable and connection cases and reports status 3.
        gatewayState = gateway.getGatewayState();
        current = gateway.currentTime(null).getTime();
        remoteHostId = gateway.getHostId(null);

        clear(hostId, "1006");
        clear(gatewayMoId, hostId + "1000");
        statusMonitor.notifyStatusChanged(hostId, 3, "gateway");
      }
      catch (Exception ex)
      {
        logger.debug("连接失败", ex);

        // As in checkNetwork, network faults go to delayed re-probing; other failures raise case
        // 1000 and report status 5.
        if (isNetworkBreak(ex.getCause()))
        {
          alertNetwork(gatewayMoId, T_GATEWAY, hostId);
          continue;
        }

        clear(hostId, "1006");
        alert(gatewayMoId, "1000", "无法连接采集网关,可能Toptea网关已停止或未正常运行", hostId + "1000");
        statusMonitor.notifyStatusChanged(hostId, 5, "gateway");

        continue;
      }

      logger.debug("检查hostId是否匹配");
      // A host id mismatch skips the performance and attribute updates for this gateway.
      if (!hostId.equals(remoteHostId))
      {
        alert(gatewayMoId, "1011", "采集网关,远端hostId与本地不匹配,remote="
            + remoteHostId + ",local=" + hostId, hostId + "1011");
        continue;
      }
      else
      {
        clear(gatewayMoId, hostId + "1011");
      }

      logger.debug("更新gateway性能");
      Performance perf = null;
      if (gatewayMoId != null)
      {
        perf = new Performance();
        perf.setMoId(gatewayMoId);
        perf.setNames(perfNames);
        perf.setTime(current);
        perfs.add(perf);

        // One row of values in perfNames order; names missing from the gateway state stay null.
        String[][] values = new String[1][perfNames.length];
        for (int i = 0; i < perfNames.length; i++)
        {
          Object value = gatewayState.get(perfNames[i]);
          if (value != null)
          {
            values[0][i] = value.toString();
          }
        }
        perf.setValues(values);
      }

      logger.debug("更新gateway属性");
      if (gatewayMoId != null)
      {
        // Same copy-on-change update as for agents: at most one clone and one updateMo per
        // gateway.
        MoInfo gatewayMO = this.configManager.findMoById(gatewayMoId);
        boolean cloned = false;
        for (int i = 0; i < attMetas.size(); i++)
        {
          AttributeMetadata attmeta = (AttributeMetadata) attMetas.get(i);
          Object value = gatewayState.get(attmeta.getName());
          if (value != null)
          {
            if (!value.toString().equals(
                gatewayMO.getAttribute(attmeta.getName())))
            {
              if (!cloned)
              {
                cloned = true;
                try
                {
                  gatewayMO = (MoInfo) gatewayMO.clone();
                }
                catch (CloneNotSupportedException cloneEx)
                {
                  throw new BaseException(cloneEx);
                }
              }
              gatewayMO.setAttribute(attmeta.getName(), value.toString());
            }
          }
        }
        if (cloned)
        {
          this.configManager.updateMo(gatewayMO);
        }
      }

      // Gateway state carries this count as text, so it is parsed here, while agent state carries
      // it as an Integer; the gateway threshold is 500.
      String dataCountText = (String) gatewayState.get(KEY_DATA);
      Integer dataCount = dataCountText != null ? Integer.valueOf(dataCountText) : null;
      if (dataCount != null && dataCount.intValue() > 500)
      {
        alert(gatewayMoId, "1005", "有超过500个数据文件未上发", hostId + "1005");
        continue;
      }
      else
      {
        clear(gatewayMoId, hostId + "1005");
      }

    }

    if (logger.isDebugEnabled())
    {
      logger.debug("更新Gateway性能: " + perfs);
    }
    if (perfs.size() != 0)
    {
      performanceManager
          .updateSnap((Performance[]) perfs.toArray(new Performance[perfs
              .size()]));
    }

    // Gateway objects not matched to any registered gateway in this pass are deleted, as for
    // agents.
    if (gatewayMos != null)
    {
      for (int i = 0; i < gatewayMos.length; i++)
      {
        if (gatewayMos[i] != null)
        {
          configManager.removeMo(gatewayMos[i].getId());
        }
      }
    }
  }

  // ///////////////////////////////////////////////////////////////////////
  // GET&SET
  // ///////////////////////////////////////////////////////////////////////
  /**
   * @return AgentManager
   */
  public AgentManager getAgentManager()
  {
    return this.agentManager;
  }

  /**
   * @param agentManager AgentManager
   */
  public void setAgentManager(AgentManager agentManager)
  {
    this.agentManager = agentManager;
  }

  /**
   * @param agentOperProxy AgentOperProxy
   */
  public void setAgentOperProxy(AgentOperProxy agentOperProxy)
  {
    this.agentOperProxy = agentOperProxy;
  }

  /**
   * @param alarmManager AlarmManager
   */
  public void setAlarmManager(AlarmManager alarmManager)
  {
    this.alarmManager = alarmManager;
  }

  /**
   * @param configManager ConfigManager
   */
  public void setConfigManager(ConfigManager configManager)
  {
    this.configManager = configManager;
  }

  /**
   * @param performanceManager PerformanceManager
   */
  public void setPerformanceManager(PerformanceManager performanceManager)
  {
    this.performanceManager = performanceManager;
  }

  /**
   * @param threadPool ThreadPool
   */
  public void setThreadPool(ThreadPool threadPool)
  {
    this.threadPool = threadPool;
  }

  /**
   * @param eventCenter TopicEventCenter
   */
  public void setEventCenter(TopicEventCenter eventCenter)
  {
    this.eventCenter = eventCenter;
  }

  /**
   * @param dataProcService LocalServiceWrapper
   */
  public void setDataProcService(LocalServiceWrapper dataProcService)
  {
    this.dataProcService = dataProcService;
  }

  /**
   * @param statusMonitor AgentStatusMonitor
   */
  public void setStatusMonitor(AgentStatusMonitor statusMonitor)
  {
    this.statusMonitor = statusMonitor;
  }

  /**
   * Only monitor events are taken from the __monitor_event topic; onEvent casts without checking,
   * relying on this filter.
   */
  public boolean accepts(EventObject object)
  {
    if (object instanceof MonitorEventObject)
    {
      return true;
    }
    return false;
  }

  /**
   * Class name plus identity hash, so two watchdog instances register under different listener
   * ids.
   */
  public String getId()
  {
    return getClass().getName() + "@"
        + Integer.toHexString(System.identityHashCode(this));
  }

  /**
   * Handles event type 3 (a generic alarm) and type 4 (a file processing error); any other type is
   * ignored. Alarms go straight to the alarm manager without errorState counting, and alarm
   * manager failures are logged, not rethrown.
   */
  public void onEvent(EventObject object)
  {
    MonitorEventObject event = (MonitorEventObject) object;

    String hostId;
    String type;
    String message;
    int grade;
    String code;
    String moType = null;

    if (event.getType() == 3)
    {
      Map infoMap = event.getMessage();
      hostId = (String) infoMap.get("hostId");
      type = (String) infoMap.get("type");
      message = (String) infoMap.get("message");
      // Defaults when the message map omits them: grade 4, code 9999, and a case id equal to the
      // code.
      grade = 4;
      if (infoMap.containsKey("grade"))
      {
        grade = ((Integer) infoMap.get("grade")).intValue();
      }
      code = "9999";
      if (infoMap.containsKey("code"))
      {
        code = (String) infoMap.get("code");
      }
      String caseId = code;
      if (infoMap.containsKey("caseId"))
      {
        caseId = (String) infoMap.get("caseId");
      }

      // Only agent and gateway senders map to an object type; other types are dropped.
      if ("agent".equals(type))
      {
        moType = "toptea_agent";
      }
      else if ("gateway".equals(type))
      {
        moType = "toptea_gateway";
      }
      else
      {
        return;
      }

      // With no matching object the event is dropped without logging.
      String monitorMoId = getMonitorObjectMoId(hostId, moType);

      // 发送告警事件
      if (monitorMoId != null)
      {
        EventInfo e = new EventInfo();
        e.setMoId(monitorMoId);
        e.setSource("agent");
        e.setCode(code);
        e.setGrade(grade);
        e.setTime(System.currentTimeMillis());
        e.setCaseId(caseId);
        e.setContent(message);
        try
        {
          this.alarmManager.alert(e);
        }
        catch (Exception ex)
        {
          logger.error("AgentWatchDog", ex);
        }
      }
    }
    else if (event.getType() == 4)
    {
      Map infoMap = event.getMessage();
      hostId = (String) infoMap.get("hostId");
      String sourceId = (String) infoMap.get("sourceId");
      Exception exception = (Exception) infoMap.get("exception");
      message = exception.getMessage();
      // An exception with no message falls back to its full stack trace text.
      if (message == null || message.length() == 0)
      {
        message = exception2String(exception);
      }
      // Content is cut to 1024 characters, which bounds long stack traces.
      if (message.length() > 1024)
      {
        message = message.substring(0, 1024);
      }
      String fileName = (String) infoMap.get("fileName");

      String monitorMoId = getMonitorObjectMoId(hostId, "toptea_agent");
      // 发送告警事件
      if (monitorMoId != null)
      {
        EventInfo e = new EventInfo();
        e.setMoId(monitorMoId);
        e.setSource("agent");
        e.setCode("1007");
        e.setGrade(AlarmManager.GRADE_MAJOR);
        e.setTime(System.currentTimeMillis());
        // The case id is the source id plus .1007, so each failing service or the agent itself
        // keeps a separate alarm.
        e.setCaseId(sourceId + "." + "1007");
        try
        {
          String serviceName = null;
          // Any failure looking up the service order or template falls back to content naming the
          // file instead.
          if ("agent".equals(sourceId))
          {
            serviceName = "Agent告警文件产生错误";
          }
          else
          {
            ServiceOrder order = agentManager.getServiceOrder(sourceId);
            Information info = agentManager.getTemplateInfo(order
                .getTemplateId());
            serviceName = "采集服务(" + info.getName() + ")产生错误文件:";
          }
          e.setContent(serviceName + message);
        }
        catch (Exception ex)
        {
          e.setContent("处理文件(" + fileName + ")失败:" + message);
        }
        try
        {
          this.alarmManager.alert(e);
        }
        catch (Exception ex)
        {
          logger.error("AgentWatchDog", ex);
        }
      }
    }
  }

  /**
   * 将Exception转化成String
   * @param ex Exception
   * @return String
   */
  public static String exception2String(Exception ex)
  {
    // Returns the full printed stack trace of ex, including causes, as a string; the writer is
    // closed in finally.
    StringWriter writer = null;
    StringBuffer exceptionString = new StringBuffer();
    try
    {
      writer = new StringWriter(1024);
      ex.printStackTrace(new PrintWriter(writer));
      exceptionString = writer.getBuffer();
    }
    finally
    {
      BeanUtil.closeResource(writer);
    }
    return exceptionString.toString();
  }

  /**
   * Linear scan over all objects of the given type, returning the first whose host attribute
   * equals hostId, or null when none matches or hostId is null or 0.0.0.0.
   */
  private String getMonitorObjectMoId(String hostId, String type)
  {
    if (hostId == null || hostId.equals("0.0.0.0"))
    {
      return null;
    }

    MoInfo[] moInfos = this.configManager.findMoByType(type);
    if (moInfos != null)
    {
      for (int i = 0; i < moInfos.length; i++)
      {
        if (moInfos[i] != null
            && hostId.equals(moInfos[i].getAttribute("host")))
        {
          return moInfos[i].getDotId();
        }
      }
    }
    else
    {
      return null;
    }

    return null;
  }

  public int getNetCheckCount()
  {
    return netCheckCount;
  }

  /**
   * Applies only to hosts not yet in networkBrokenAgents; hosts already there use their stored,
   * shrinking count.
   */
  public void setNetCheckCount(int netCheckCount)
  {
    this.netCheckCount = netCheckCount;
  }

  public long getNetCheckInterval()
  {
    return netCheckInterval;
  }

  public void setNetCheckInterval(long netCheckInterval)
  {
    this.netCheckInterval = netCheckInterval;
  }

  public int getCOUNT_LIMIT()
  {
    return COUNT_LIMIT;
  }

  /**
   * Read by the shorter alert and clear overloads on each call; the service-schedule checks pass
   * their own count of 3 and ignore it.
   */
  public void setCOUNT_LIMIT(int countLimit)
  {
    COUNT_LIMIT = countLimit;
  }

  public long getINTERVAL()
  {
    return INTERVAL;
  }

  /**
   * The wait loop rereads INTERVAL every 10 seconds, so a new value takes effect without
   * restarting the thread.
   */
  public void setINTERVAL(long interval)
  {
    INTERVAL = interval;
  }

  public long getINTERVAL_NETWORK()
  {
    return INTERVAL_NETWORK;
  }

  public void setINTERVAL_NETWORK(long intervalNetwork)
  {
    INTERVAL_NETWORK = intervalNetwork;
  }



}
