/*
 * Watches the monitoring agents and gateways, keeps their configuration objects in step with what
 * the agent manager reports, and raises or discharges alarms from the results. A background thread
 * started by init calls run every INTERVAL; run makes sure the root object exists, then calls
 * checkGateways and then checkAgents. Separate NetworkThread instances, one per host priority,
 * call checkNetwork on their own schedule to probe agent connectivity. alert and clear share the
 * errorState counters, so an alarm is only sent after repeated failures and only discharged after
 * repeated successes. Monitor events arriving through the event centre are turned directly into
 * alarms by onEvent.
 */
package com.ralsarex.toptea.sysmgr.opt.base.agent;

import com.ralsarex.toptea.code.CodeManager;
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
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentWatchdog2 implements Listener,Runnable{	
	/**
	 * Keys read from the state map that an agent or gateway returns; the values feed the
	 * task-queue, data-file and version checks.
	 */
	private static final String KEY_TASK = "task_queue_size";
	private static final String KEY_DATA = "data_file_count";
	private static final String KEY_EFILE = "error_file_count";
	private static final String KEY_VER = "version";

	/**
	 * Selects which probe alertNetwork uses: the agent operation proxy for agents, the gateway
	 * handle for gateways.
	 */
	private static final int T_AGENT = 0;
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
	 * Default number of consecutive failures (or successes) needed before an alarm is raised (or
	 * discharged), used when networkCountLimitMap has no entry for the host priority.
	 */
	private static final int COUNT_LIMIT = 2;

	/**
	 * Maps a MO id to a map of caseId to a one-element int array; a positive value counts
	 * consecutive alert calls and a negative value counts consecutive clear calls for that case.
	 */
	private ConcurrentHashMap errorState = new ConcurrentHashMap();
	/**
	 * Maps a host id to the number of probe attempts the next alertNetwork run will make; presence
	 * of a host here also makes checkAgents skip it.
	 */
	private ConcurrentHashMap<String,Integer> networkBrokenAgents = new ConcurrentHashMap<String,Integer>();
	
	private Log logger = LogFactory.getLog(AgentWatchdog2.class);

	/**
	 * Set to null by destroy to make the scheduler thread created in init leave its loop.
	 */
	private volatile Thread thread;

	/**
	 * Five minutes in milliseconds (5*60*1000 = 300000), the minimum gap between two runs of the
	 * full check.
	 */
	public static final long INTERVAL = 5*60*1000L;
	
	// 网络访问测试线程频率
	public static final long INTERVAL_NETWORK = 2*60*1000L;
		
	// 网络访问测试线程Map
	private Map<String,NetworkThread> networkThreadMap = new HashMap<String,NetworkThread>();
	
	// 网络访问测试频率Map
	private Map<String,Long> networkIntervalMap = new HashMap<String,Long>();
	
	// 网络访问测试失败上限Map
	private Map<String,Integer> networkCountLimitMap = new HashMap<String,Integer>();
	
	// 属性名：主机优先级
	private String attributeHostPriority = "HOST_PRIORITY";

	// 主机优先级枚举类CODE_TYPE
	private String codeHostPriority = "HOST_PRIORITY";

	// 代码管理器
	private CodeManager codeManager;
	
	/**
	 * Starts one NetworkThread for a priority unless one already exists; the map is locked so
	 * concurrent add, remove and stop calls see a consistent set. A null priority is a legal
	 * HashMap key and stands for hosts without a priority.
	 */
	public void addNetworkThread(String hostPriority){
		synchronized(networkThreadMap){
			if(!networkThreadMap.containsKey(hostPriority)){
				// The interval is fixed when the thread is created, so setNetworkIntervals only
				// affects threads started after it runs.
				long interval = INTERVAL_NETWORK;
				if(networkIntervalMap.containsKey(hostPriority)){
					interval = networkIntervalMap.get(hostPriority);
				}
				NetworkThread thread = new NetworkThread(hostPriority,interval);
				networkThreadMap.put(hostPriority,thread);
				thread.start();
				logger.error("启动网络检查线程... [hostPriority] : "+hostPriority+", [interval] : "+interval);
			}else{
				logger.error("网络检查线程[hostPriority] : "+hostPriority+" 已存在");
			}
		}
	}
	
	/**
	 * Stops and forgets the thread for a priority; asking for an unknown priority only logs.
	 */
	public void removeNetworkThread(String hostPriority){
		synchronized(networkThreadMap){
			if(!networkThreadMap.containsKey(hostPriority)){
				logger.error("网络检查线程[hostPriority] : "+hostPriority+" 不存在");
			}else{
				// Removing before stopping keeps the map from holding a thread that has been told
				// to end.
				NetworkThread thread = networkThreadMap.remove(hostPriority);
				thread.stopThread();
				logger.error("停止网络检查线程... [hostPriority] : "+hostPriority);
			}
		}
	}
	
	/**
	 * Stops every network thread; called from destroy.
	 */
	public void stopAllNetworkThread(){
		synchronized(networkThreadMap){
			for(Iterator<String> iter=networkThreadMap.keySet().iterator();iter.hasNext();){
				String hostPriority = iter.next();
				NetworkThread thread = networkThreadMap.get(hostPriority);
				thread.stopThread();
				logger.error("停止网络检查线程... [hostPriority] : "+hostPriority);
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the key set.
				iter.remove();
			}
		}
	}
	
	/**
	 * Returns the agent MOs under ownerId whose host has the given priority, or null when the
	 * owner has no agent MOs at all; an empty array means agents exist but none match.
	 */
	public MoInfo[] findAgentMoByOwnerMo(String ownerId,String priority){
		MoInfo[] agentMos = configManager.findMoByOwnerMo(ownerId,"toptea_agent");
		// Callers treat null as "nothing to check" and return early.
		if(agentMos == null || agentMos.length <= 0) return null;
		List<MoInfo> agentMoList = new ArrayList<MoInfo>();
		for(int i=0;i<agentMos.length;i++){
			MoInfo agentMo = agentMos[i];
			String hostId = agentMo.getAttribute("host");
			MoInfo hostMo = configManager.findMoById(hostId);
			if(hostMo == null) continue;
			// Agents whose host MO cannot be found are skipped entirely and belong to no priority.
			String hostPriority = hostMo.getAttribute(attributeHostPriority);
			if(hostPriority != null && hostPriority.length() > 0){
				if(hostPriority.equals(priority)){
					agentMoList.add(agentMo);
				}
			}else{
				// A host with no priority attribute is matched only by a null or empty priority,
				// so the null-priority thread started by initNetworkThreads covers those hosts.
				if(priority == null || priority.length() == 0){
					agentMoList.add(agentMo);
				}
			}
		}
        
		// Copying into a fresh array lets checkNetwork null out matched entries without touching
		// the configuration manager's data.
		MoInfo[] newAgentMos = new MoInfo[agentMoList.size()];
		agentMoList.toArray(newAgentMos);
		return newAgentMos;
	}
	
	/**
	 * Starts one network thread per entry of the host priority code list, then one for hosts
	 * without a priority. A failed code lookup is logged and only the null-priority thread starts.
	 */
	public void initNetworkThreads(){
		// 查询主机优先级码表
		if(codeHostPriority != null && codeHostPriority.length() >0){
			String[][] codes = null;
			try{
				codes = codeManager.getCodeList(codeHostPriority);
			}catch(Exception e){
				logger.error("查询编码["+codeHostPriority+"]失败:"+e.getMessage(),e);
			}
			if(codes != null && codes.length >0){
				for(int i=0;i<codes.length;i++){
					String[] code = codes[i];
					// The first column of each code row is used as the priority value that is
					// matched against the host attribute.
					addNetworkThread(code[0]);
				}
			}
		}
		
		// Always started, even when the code list is empty.
		addNetworkThread(null);
	}
	
	/**
	 * Probes only agents whose host has no priority set.
	 */
	public void checkNetwork(){
		checkNetwork(null);
	}
	
	/**
	 * Loops until stopThread is called, running checkNetwork for its priority at most once per
	 * intervals milliseconds.
	 */
	class NetworkThread extends Thread{
		
		private String hostPriority;
		
		private long intervals;
		
		public NetworkThread(String hostPriority,long intervals){
			this.hostPriority = hostPriority;
			this.intervals = intervals;
		}
		
		/**
		 * Checked after every wake-up so a stop request ends the loop without another check.
		 */
		private boolean isStopped = false;
		
		/**
		 * The interrupt wakes the thread out of its 10-second sleep at once instead of waiting for
		 * it to finish.
		 */
		public void stopThread(){
			isStopped = true;
			interrupt();
		}
	
		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {

			// last starts at 0, so the first check runs after the first 10-second sleep, since the
			// current time minus 0 always exceeds the interval.
			for (long last = 0;!isStopped;) {
				long current = 0;
				// Sleeps in 10-second steps until the interval has passed since the last check;
				// for example with a 2-minute interval the thread wakes about 12 times between
				// checks.
				do {
					try {
						Thread.currentThread().sleep(10*1000L);
					} catch (InterruptedException e) {
						// 被中断时立即进入检查
						break;
					}
					current = System.currentTimeMillis();
				} while (current - last < intervals);
				
				// An interrupt caused by stopThread breaks out of the sleep loop, and this return
				// keeps it from running one last check.
				if (isStopped) return;
				
				// Taken before the check, so the interval is measured from the start of one check
				// to the start of the next.
				last = System.currentTimeMillis();
				
				try {
					logger.info("开始执行Agent网络[hostPriority:"+hostPriority+"]连接检查...");
					checkNetwork(hostPriority);
					logger.info("执行完一次Agent网络[hostPriority:"+hostPriority+"]连接检查, 消耗"+(System.currentTimeMillis() - current)+"ms");
				}catch (Throwable e) {
					logger.error("执行Agent网络[hostPriority:"+hostPriority+"]连接检查失败",e);
				}
			}
		}

		public String getHostPriority() {
			return hostPriority;
		}

		public void setHostPriority(String hostPriority) {
			this.hostPriority = hostPriority;
		}

		public long getIntervals() {
			return intervals;
		}

		public void setIntervals(long intervals) {
			this.intervals = intervals;
		}
		
	}
	
	/**
	 * Registers for monitor events, starts the periodic full-check thread and then the
	 * per-priority network threads. The collaborators must be set before this is called.
	 */
	public void init(){
		// Events published on this topic reach accepts and onEvent.
		eventCenter.addListener("__monitor_event", this);
		
		thread = new Thread(new Runnable(){
    		public void run(){
    			// The loop runs while thread is non-null; destroy sets it to null to end it.
    			for(long last=0;thread!=null;){    	    		
    				long current;
	    			// Waiting on this object releases its monitor, so alert and clear, which lock
	    			// the same object, are not blocked while the thread sleeps.
	    			synchronized(AgentWatchdog2.this){
    					current = System.currentTimeMillis();
    					do{
    						// Waits in 10-second steps until INTERVAL has passed since the last
    						// run; notify from destroy cuts the wait short, and the thread then
    						// sees thread==null.
    						try{AgentWatchdog2.this.wait(10*1000L);}catch(InterruptedException e){}
    						current = System.currentTimeMillis();
    					}while(thread!=null && current - last < INTERVAL);
	    			}
	    			
	    			// Stops without running a final check once destroy has been called.
	    			if(thread==null) break;
	    			
	    			last = System.currentTimeMillis();
	    			
	        		try{
	        			AgentWatchdog2.this.run();
	        			logger.info("执行完一次Agent检查, 消耗"+(System.currentTimeMillis() - current)+"ms");
	        		}catch(Throwable e){
	        			logger.error("执行Agent检查失败",e);
	        		}
    			}
            }
		});
		thread.start();
		
		// Started after the periodic thread, so both kinds of checks run side by side from here
		// on.
		initNetworkThreads();
	}

	/**
	 * Synchronized because notify requires holding the monitor that the scheduler thread waits on.
	 */
	public synchronized void destroy(){
		thread = null;
		
		stopAllNetworkThread();
		
        // Wakes the scheduler thread so it notices thread==null without waiting out its timeout.
        notify();
	}   
    
    /**
     * Looks up the per-priority threshold; a null or unknown priority yields COUNT_LIMIT.
     */
    private int _getCountLimitByHostPriority(String hostPriority){
    	int countLimit = COUNT_LIMIT;
    	if(networkCountLimitMap.containsKey(hostPriority)){
    		countLimit = networkCountLimitMap.get(hostPriority);
    	}
    	return countLimit;
    }

    /**
     * Counts one failure for (moId, caseId) and sends a critical alarm once the count reaches the
     * priority's limit. With the default limit 2, the first failure sets the counter to 1 and
     * sends nothing, the second sets it to 2 and sends, and every later failure sends again.
     */
    private synchronized void alert(String moId,String code,String msg,String caseId,String hostPriority){
    	// Without a MO id there is nothing to attach an alarm to, so the message is only logged.
    	if(moId == null){
    		logger.warn(msg);
    		return;
    	}
    	int countLimit = _getCountLimitByHostPriority(hostPriority);
    	
        // Entries are created on first use and never removed, so a case keeps its streak across
        // check runs.
        Map errs = (Map)errorState.get(moId);
        if(errs == null)
        {
            errs = new HashMap();
            errorState.put(moId, errs);
        }
        int counter[] = (int[])errs.get(caseId);
        if(counter == null)
        {
            counter = new int[1];
            errs.put(caseId, counter);
        }
        // A negative value means the last calls were clears, so a new failure restarts the streak
        // at 1.
        if(counter[0] < 0)
            counter[0] = 1;
        else
        if(counter[0] == 0x7fffffff)
            counter[0] = countLimit;
        else
            counter[0]++;
        // Once at or above the limit, each further call sends the alarm again, leaving duplicate
        // handling to the alarm manager.
        if(counter[0] >= countLimit)
        {
        	if(logger.isDebugEnabled())logger.debug("发送告警, [countLimit] : "+countLimit+", [moId] : "+moId+", [code] ： "+code+", [caseId] : "+caseId+", [msg] : "+msg);
            EventInfo e = new EventInfo();
            e.setCode(code);
            e.setContent(msg);
            e.setGrade(AlarmManager.GRADE_CRITICAL);
            e.setMoId(moId);
            e.setSource("agent");
            e.setTime(System.currentTimeMillis());
            e.setCaseId(caseId);
            alarmManager.alert(e);
        } else
        {
        	if(logger.isDebugEnabled())logger.debug("未满足告警发送条件, [countLimit] : "+countLimit+", [count] : "+counter[0]+", [moId] : "+moId+", [code] ： "+code+", [caseId] : "+caseId+", [msg] : "+msg);
        }
    }
    
    private void alert(String moId,String code,String msg,String caseId) {
    	alert(moId,code,msg,caseId,null);
    }

    /**
     * Reports whether (moId, caseId) has reached COUNT_LIMIT failures, creating a zero counter for
     * an unseen case.
     */
    private synchronized boolean isOnAlarm(String moId,String caseId) {
        Map errs = (Map)errorState.get(moId);
        if(errs == null)
        {
            errs = new HashMap();
            errorState.put(moId, errs);
        }
        int counter[] = (int[])errs.get(caseId);
        if(counter == null)
        {
            counter = new int[1];
            errs.put(caseId, counter);
        }
        if(counter[0] >= COUNT_LIMIT)
            return true;
        else
            return false;
    }

	/**
	 * Counts one success for (moId, caseId) and discharges the matching alarm when the success
	 * streak reaches exactly the limit. With limit 2, the first success after failures sets -1,
	 * the second sets -2 and discharges, and a third sets -3 and does nothing, so the discharge is
	 * sent once per streak.
	 */
	private synchronized void clear(String moId,String caseId,String hostPriority) {
		if(moId==null) return;
		int countLimit = _getCountLimitByHostPriority(hostPriority);
        Map errs = (Map)errorState.get(moId);
        if(errs == null)
        {
            errs = new HashMap();
            errorState.put(moId, errs);
        }
        int counter[] = (int[])errs.get(caseId);
        if(counter == null)
        {
            counter = new int[1];
            errs.put(caseId, counter);
        }
        // Any positive failure count is dropped at once, so one success ends the failure streak.
        if(counter[0] > 0)
            counter[0] = -1;
        else
        if(counter[0] == 0x80000000)
            counter[0] = -(countLimit+1);
        else
            counter[0]--;
        // A fresh counter starts at 0 and moves to -1, so a case that never failed also discharges
        // after limit successes.
        if(counter[0] == -countLimit)
        {
            AlarmFilterInfo filter = new AlarmFilterInfo();
            filter.setMoIds(new String[] {
                moId
            });
            filter.setCaseIds(new String[] {
                caseId
            });
            // The filter selects alarms by this MO id and caseId only; other cases on the same MO
            // stay active.
            alarmManager.dischargeAlarm(filter, "system", "auto");
        }
    }
    
	private void clear(String moId,String caseId) {
		clear(moId,caseId,null);
	}
	
	/**
	 * Treats an exception as a network break only when it, or the first such exception found down
	 * its cause chain, is a socket timeout or no-route error raised from inside a method named
	 * connect.
	 */
	private boolean isNetworkBreak(Throwable ex) {
		if(ex == null) return false;
		
		// A matching exception type decides the result here; its own cause is not examined.
		if(ex instanceof java.net.SocketTimeoutException 
				|| ex instanceof java.net.NoRouteToHostException)
		{
			// Requiring a connect frame separates failed connection attempts from timeouts on an
			// already open connection.
			StackTraceElement[] stack = ex.getStackTrace();
			for(int i = 0;i < stack.length;++i)
			{
				if(stack[i].getMethodName().equals("connect"))
					return true;
			}
			return false;
		}else if(ex.getCause()!=null){
			return isNetworkBreak(ex.getCause());
		}
		return false;
	}

	/**
	 * Re-probes a host in a pool thread, one attempt per second, and raises the
	 * network-unreachable alarm (case 1006) only if every attempt fails with a network break. The
	 * alarm is attached to the host id, the same key that successful checks clear.
	 */
	private void alertNetwork(final String alarmMoId,final int type,final String checkedHostId,final String hostPriority) {
		threadPool.addThread(new Runnable(){
			public void run(){
				long ctime = System.currentTimeMillis();
				
				// Three attempts by default; a host already in networkBrokenAgents uses the stored
				// count instead.
				int maxConnTime = 3; 
				Integer brokenCount = networkBrokenAgents.get(checkedHostId);
				if(brokenCount != null){
					// The stored count drops by one after each fully failed round, never below 1:
					// a first outage probes 3 times, the next round 2, and every later round 1,
					// until a success removes the entry.
					maxConnTime = brokenCount;
				}
				
				// Counting from 1 lets the last attempt be recognised by i == maxConnTime.
				for(int i=1;i<=maxConnTime;i++){
					try {Thread.sleep(1000L);} catch (InterruptedException e) {}
					
					try{
						if(type == T_AGENT){
							agentOperProxy.getHostId(checkedHostId);
						}else{
							agentManager.getGatewayHandle(checkedHostId).getHostId(null);
						}
						
						// A successful probe clears the network case with the default limit and
						// forgets the host's broken state.
						clear(checkedHostId,"1006");
						
						networkBrokenAgents.remove(checkedHostId);
						return;
					}catch(Exception ex){
						// Only the cause is tested, because the proxy's own exception wraps the
						// underlying socket error.
						if(isNetworkBreak(ex.getCause())){
			        		if(i == maxConnTime){
			        			alert(checkedHostId,"1006",
			        					"网络不通(与网管主机之间),可能网络故障或主机停止(down)",
			        					"1006",
			        					hostPriority);
			        			
			        			if(logger.isDebugEnabled())logger.debug("已发送网络不通告警,hostId="+checkedHostId);
			        			
			        			// Storing the host here also makes checkAgents skip it until a
			        			// probe succeeds.
			        			networkBrokenAgents.put(checkedHostId,maxConnTime>1?maxConnTime-1:1);
			        		}
			        		logger.info("完成检查网络线程,网络不通,hostId= "+checkedHostId+",耗时="+((System.currentTimeMillis() - ctime))+",需要探测"+maxConnTime+"次,本次是第"+i+"次");
			        		continue;
			        	}else{
			        		// A failure that is not a network break ends the probing and counts as
			        		// a success for the network case.
			        		clear(checkedHostId,"1006",hostPriority);
			        		return;
			        	}
					}
				}
			}
		});
	}

	/**
	 * Creates the root "com.ralsarex.toptea" MO when it is missing, then checks gateways before
	 * agents.
	 */
	public void run() {
        // Both lookups happen on every run; without the toptea metadata type nothing can be
        // created or checked.
        MoInfo toptea = configManager.findMoByDn("com.ralsarex.toptea");
        MetadataInfo topteameta = configManager.findMetadataByType("toptea");
        if(topteameta == null)
        {
            logger.error("没有toptea类型");
            return;
        }
        // The root MO is created once and reused by later runs through the DN lookup.
        if(toptea == null)
        {
            toptea = new MoInfo(topteameta, "Toptea", null);
            toptea.setDn("com.ralsarex.toptea");
            toptea = configManager.createMo(toptea);
        }
        // Gateways are checked first, then agents, against the same root.
        checkGateways(toptea);
        checkAgents(toptea);
	}
	
	/**
	 * Probes each managed agent whose host has the given priority by asking it for its current
	 * time, and sets the connection alarms and the status monitor from the result.
	 */
	public void checkNetwork(String hostPriority){
		
		// Copied so the loop is unaffected by agents registering or leaving while it runs.
		Map agentEntities = new HashMap(agentManager.getAgentEntities());
		MoInfo toptea = configManager.findMoByDn("com.ralsarex.toptea");
		
		MoInfo[] agentMos = null;
		// Without the root MO or any agent MO under it there is nothing to check.
		if(toptea == null){
			return;
		}else{
			agentMos = findAgentMoByOwnerMo(toptea.getId(),hostPriority);
			if(agentMos == null) 
				return;
		}
		
		if(logger.isDebugEnabled())logger.debug("[hostPriority] : "+hostPriority+", [agentMoSize] : "+agentMos.length);
		
		// Iterates the registered agents and keeps only those that own one of this priority's
		// agent MOs.
		for(Iterator it = agentEntities.entrySet().iterator();it.hasNext();)
        {
            java.util.Map.Entry e = (java.util.Map.Entry)it.next();
            String hostId = (String)e.getKey();
            AgentEntity agentEntity = (AgentEntity)e.getValue();

            // Unmanaged agents are never probed.
            if(!agentEntity.isManaged())
            	continue;
            
            String agentMoId = null;
            if(agentMos != null){
	        	for(int i=0;i<agentMos.length;i++)
	            {
	        		if(agentMos[i] == null) continue;
	        		
	                if(hostId.equals(agentMos[i].getAttribute("host")))
	                {
	                    agentMoId = agentMos[i].getDotId();
	                    // Nulling the matched entry means each MO matches at most one host within
	                    // the run.
	                    agentMos[i] = null;
	                    break;
	                }
	            }
            }
            // Agents with no MO in this priority's set belong to another thread's priority, or
            // have no MO yet, and are left alone.
            if(agentMoId == null){
            	continue;
            }
            
            
            if(logger.isDebugEnabled())logger.debug("检查Agent连接情况, [hostId] : "+hostId+", [hostPriority] : "+hostPriority);            
            try{
            	// Only reachability matters here; the returned time is not used.
            	agentOperProxy.currentTime(hostId);
            	clear(hostId,"1006", hostPriority);
            	clear(agentMoId,hostId+"1000", hostPriority);
            	statusMonitor.notifyStatusChanged(hostId,3,"agent");
                networkBrokenAgents.remove(hostId);
            }catch (Exception ex) {
	        	logger.error("连接Agent失败",ex);
	        	
	        	// A network break hands the host to alertNetwork for retries, so one timeout does
	        	// not raise an alarm by itself.
	        	if(isNetworkBreak(ex.getCause())){
	        		alertNetwork(agentMoId,T_AGENT,hostId,hostPriority);
	        		continue;
	        	}else{
	        		// The host answered at the network level, so the network case counts as a
	        		// success while the agent-not-running case (1000) counts as a failure.
	        		clear(hostId,"1006",hostPriority);
	        		alert(agentMoId, "1000",
	        			  "无法连接采集代理,可能Toptea代理已停止或未正常运行",
	        		      hostId+"1000",
	        		      hostPriority);
	        		statusMonitor.notifyStatusChanged(hostId,5,"agent");
	        	}
	        }
		}
	}

    /**
     * Reconciles agent MOs with the registered agents, reads each reachable agent's state to
     * update performance values, attributes and alarms, and finally removes MOs whose host no
     * longer has a registered agent. Hosts that fail to connect are skipped without alarms here,
     * since connectivity is handled by checkNetwork.
     */
    private void checkAgents(MoInfo parent)
    {    
    	long beginTime = System.currentTimeMillis(); 
    	ArrayList perfs = new ArrayList();
        Map agentEntities = new HashMap(agentManager.getAgentEntities());
        MetadataInfo agentmeta = configManager.findMetadataByType("toptea_agent");
        // Server-side data file state per host id; the first int of each entry supplies the
        // store_file_count value.
        Map fileStateInServer = ((MainTask)dataProcService.getTarget()).getDataFileState();
        // Maps each agent's route to the first host id seen with it, to detect duplicates within
        // one run.
        Map route2IdMap = new HashMap(agentEntities.size()+8);
        
        MoInfo agentMos[] = null;
        String perfNames[] = null;
        List attMetas = null;
        String agentVer = null;
        boolean eVersion = false;
        if(agentmeta != null)
        {
            attMetas = agentmeta.getAttributes();
            List perfMetas = agentmeta.getPerformances();
            perfNames = new String[perfMetas.size()];
            for(int i = 0; i < perfMetas.size(); i++)
                perfNames[i] = ((PerformanceMetadata)perfMetas.get(i)).getName();

        } else
        {
            logger.error("没有toptea_agent类型");
        }
        // Without a parent agentMos stays null, so no MO matching, creation links or removal of
        // stale MOs take place.
        if(parent != null)
            agentMos = configManager.findMoByOwnerMo(parent.getDotId(), "toptea_agent");
        
        if(logger.isDebugEnabled())logger.debug("Agent数量:" + agentEntities.size());
        MoInfo topteaagent = configManager.findMoByDn("com.ralsarex.toptea");

        for(Iterator it = agentEntities.entrySet().iterator(); it.hasNext();)
        {
        	 java.util.Map.Entry e = (java.util.Map.Entry)it.next();
             String hostId = (String)e.getKey();             
             AgentEntity agentEntity = (AgentEntity)e.getValue();
             if(logger.isDebugEnabled())logger.debug("--------------------------");
             if(logger.isDebugEnabled())logger.debug("检查Agent hostId:" + hostId);
             Agent agent = agentManager.getAgentHandle(hostId);
            ServiceState ss[] = null;
            Map as = null;
            String moCaption = null;
            String agentMoId = null;
            // Matched entries are nulled so that whatever stays non-null at the end has no
            // registered agent and is removed.
            if(agentMos != null)
            {
                for(int i = 0; i < agentMos.length; i++)
                {
                    if(agentMos[i] == null)
                        continue;
                    if(hostId.equals(agentMos[i].getAttribute("host")))
                    {
                        agentMoId = agentMos[i].getDotId();
                        // The break stops at the first MO naming this host; a second MO for the
                        // same host stays non-null and is removed at the end.
                        agentMos[i] = null;
                        break;
                    }
                }

            }
            MoInfo hostMo = configManager.findMoById(hostId);
            // A registered agent without an MO gets one created, captioned from its host and
            // taking the host's state, plus a link from the host and a minor notice alarm.
            if(agentMoId == null && agentmeta != null)
                try
                {
                    MoInfo agentMO = new MoInfo(agentmeta, "Agent", parent);                    
                    agentMO.setAttribute("host", hostId);
                    MoInfo host = configManager.findMoById(hostId);
                    if(host == null){
                    	logger.error("创建toptea_agent对象失败 ,hostId="+hostId);
                    	continue;
                    }
                    System.out.println("host="+host.getCaption()+";stat="+host.getState());
                    agentMO.setCaption("代理("+host.getCaption()+")");
                    agentMO.setState(host.getState());
                    agentMO = configManager.createMo(agentMO);
                    
                    //增加关联关系
                    if(hostMo != null){
                        // The new connection from the host MO to the agent MO is appended to the
                        // host's existing connections before the host is saved.
                        List<ConnectionInfo> conns=hostMo.getConnections();
                        ConnectionInfo info =  new ConnectionInfo();                   
	                    info.setConnectionType((byte)3);
	                    info.setName("代理");
	                    info.setFromMoId(hostId);
	                    info.setDirection((byte)1);  
	                    info.setToMoId(agentMO.getDotId());
	                    conns.add(info);                     
	                    hostMo.setConnections(conns);
	                    configManager.updateMo(hostMo);
	                    logger.debug("创建关联关系:"+agentMoId);                    
                    }
                    
                    agentMoId = agentMO.getDotId();
                    logger.debug("创建AgentMo:" + agentMoId);

                    // 生成告警
                    EventInfo ei = new EventInfo();
                    // The timestamp suffix gives each creation notice a distinct code; no caseId
                    // is set.
                    ei.setCode((new StringBuilder()).append("agent_").append(System.currentTimeMillis()).toString());
                    ei.setContent((new StringBuilder()).append("主机[")
                                    .append(host)
                                    .append("]上安装了采集代理,请将工单派发给主机安装人员,待上线后关闭工单,修改主机状态.").toString());
                    // The notice is attached to the root MO found by DN, or to the parent when
                    // that lookup found nothing.
                    if(topteaagent==null){
                    	ei.setMoId(parent.getId());
                    }else{
                    	ei.setMoId(topteaagent.getId());
                    }
                    ei.setSource("agent");
                    ei.setTime(System.currentTimeMillis());
                    ei.setGrade(AlarmManager.GRADE_MINOR);
                    alarmManager.alert(ei);
                }
                catch(Exception ex)
                {
                    logger.error((new StringBuilder())
                            .append("创建toptea_agent对象失败 ,hostId=")
                            .append(hostId).toString(), ex);
                    continue;
                }
            // A missing host MO raises case 1013 on the agent MO and stops further checks for this
            // agent.
            if(hostMo == null)
            {            	
                EventInfo evt = new EventInfo();
                evt.setCode("1013");
                evt.setContent("Agent未关联主机对象或者主机对象不存在,hostId=" + hostId);
                evt.setGrade(AlarmManager.GRADE_MAJOR);
                evt.setMoId(agentMoId);
                evt.setSource("agent");
                evt.setTime(System.currentTimeMillis());
                evt.setCaseId("1013");
                try
                {
                    alarmManager.alert(evt);
                } catch(Exception exception) { }
                continue;
            }
            
            // Unmanaged agents keep their MO but get no state checks.
            if(!agentEntity.isManaged())
            {
            	//非管理代理，中止检查
            	logger.debug("非管理代理，中止检查 hostId=" + hostId);
            	continue;
            }
            //继续检查连接情况
            if(networkBrokenAgents.containsKey(hostId)){
            	// Hosts left in networkBrokenAgents by a failed probe are skipped until a later
            	// successful probe removes them.
            	logger.debug("无法连接，中止检查 hostId=" + hostId);
            	continue;
            }
            if(logger.isDebugEnabled()){
            	logger.debug("继续检查Agent hostId=" + hostId); 
            }
            
            //检查hostId是否重复
            String route = agentEntity.getRoute();            
            // Only the duplicate-route alert is sent; case 1012 is never cleared in this method.
            if(route2IdMap.containsKey(route)){
            	String dupHostId = (String)route2IdMap.get(route);
            	alert(agentMoId,"1012",
            			"Agent配置错误，重复的路由地址，所属主机Id："+hostId+"<->"+dupHostId,
            			"1012");	            	    
            }else{
            	route2IdMap.put(route,hostId);
            }
            
            
            
            //检查采集代理状态
            long current = 0;
            String remoteHostId = null;
            // Any failure while reading state, service list, time or host id skips this agent for
            // the run without an alarm.
            try{
	            as = agentOperProxy.getAgentState(hostId);
	            ss = agentOperProxy.getServiceStateList(hostId);
	            current = agentOperProxy.currentTime(hostId).getTime();
	            remoteHostId = agentOperProxy.getHostId(hostId);
            }catch(Exception ex){
            	logger.debug("连接失败", ex);
            	continue;
            }
          
            //检查hostId是否匹配
            if(logger.isDebugEnabled())
            	logger.debug("检查hostId是否匹配");
            // A mismatch raises case 1011 and skips the remaining checks, since the answer may
            // come from a different host.
            if(!hostId.equals(remoteHostId)){
             	alert(agentMoId,"1011",
	            			"采集代理,远端hostId与本地不匹配,remote="+remoteHostId+",local="+hostId,
	             			hostId + "1011", null);
	            		continue;
	        }else{
            	clear(agentMoId,hostId + "1011", null);
            }
	            
            if(logger.isDebugEnabled())
            	logger.debug("更新Agent性能");  
            Performance perf = null;
            // One snapshot row per agent, stamped with the agent's own clock, holding each
            // performance name's value from the state map or null when it is absent.
            if(agentMoId != null)
            {
                perf = new Performance();
                perf.setMoId(agentMoId);
                perf.setNames(perfNames);
                perf.setTime(current);
                perfs.add(perf);
                String values[][] = new String[1][perfNames.length];
                for(int i = 0; i < perfNames.length; i++)
                {
                	// store_file_count comes from the server's own record for this host instead of
                	// from the agent; without a record the value stays null.
                	if(perfNames[i].equals("store_file_count")){
                        if(fileStateInServer.containsKey(hostId)){
                        	int[] fileState = (int[])fileStateInServer.get(hostId);
                        	values[0][i] = String.valueOf(fileState[0]);
                        }
                	}else{
                		Object v = as.get(perfNames[i]);
                        if(v != null)
                            values[0][i] = v.toString();
                	}
                }

                perf.setValues(values);
            }
            
            if(logger.isDebugEnabled())
            	logger.debug("更新Agent属性");  
            
            //更新Mo属性
            if(agentMoId != null)
            {
                MoInfo agentMO = configManager.findMoById(agentMoId);
                boolean cloned = false;
                int i = 0;
                
                // Walks the attribute metadata and copies every state value that differs from the
                // stored attribute. The MO is cloned before the first change, and updated once
                // only when something changed.
                do{                	
                	if(i>= attMetas.size())
                		break;                                	
                    AttributeMetadata attmeta = (AttributeMetadata)attMetas.get(i);
                    Object v = as.get(attmeta.getName());
                    if(v != null && !v.toString().equals(agentMO.getAttribute(attmeta.getName())))
                    {
                        // Cloning lets the changes be collected on a copy and written back through
                        // updateMo.
                        if(!cloned)
                        {
                            cloned = true;
                            try
                            {
                                agentMO = (MoInfo)agentMO.clone();
                            }
                            catch(CloneNotSupportedException e1)
                            {
                                throw new BaseException(e1);
                            }
                        }
                        agentMO.setAttribute(attmeta.getName(), v.toString());
                    }
                    i++;
                    
                }while(true);
                if(cloned)                	                
                    configManager.updateMo(agentMO);
            }
            
            if(logger.isDebugEnabled())
            	logger.debug("检查服务状态"); 
            // Per-service cases are keyed by host id plus service id plus the alarm code, so each
            // service on each host has its own counters.
            for(int i = 0; i < ss.length; i++)
            {
            	// A service in status 5 raises the failed-service case (1001); any other status
            	// clears it only when the service has run at least once.
            	if(ss[i].getStatus() == 5)
	                alert(agentMoId, "1001",
	                		"采集服务(" + ss[i].getName() + ")执行失败:" + ss[i].getRemark(), 
	                		e.getKey() + ss[i].getId() + "1001");
            	else
                if(ss[i].getLastRunning() != null)
                    clear(agentMoId, e.getKey() + ss[i].getId() + "1001");
                // A schedule expression of "!" skips the on-schedule check.
                if(!"!".equals(ss[i].getScheduleExpr()))
                {                    
                    // No next run time, or zero, skips the check; a next run earlier than the
                    // agent's clock while the service is not in status 5 raises the
                    // missed-schedule case (1002), otherwise it is cleared.
                    if(ss[i].getNnextRunning() == null || ss[i].getNnextRunning().getTime() == 0L)
                        ;
                    else
                    if(ss[i].getNnextRunning().getTime() < current && ss[i].getStatus() != 5)
                        alert(agentMoId, "1002", 
                        		"采集服务(" + ss[i].getName() + ")没有按计划执行", 
                        		e.getKey() + ss[i].getId() + "1002");
                    else
                        clear(agentMoId, e.getKey() + ss[i].getId() + "1002");
                }
            	
                try{
   	            	// Template synchronisation is only checked for remote agents.
   	            	if(agent instanceof RemoteAgent)
   	                {
                  	  // Services whose id starts with a dot are left out of the template
                  	  // comparison.
                  	  if(ss[i].getId().startsWith("."))
   	                      continue;            		
   	            	  ServiceOrder so = agentManager.getServiceOrder(ss[i].getId());
   	                  // Timestamps are compared at whole-second resolution, so differences under
   	                  // one second are ignored; for example 12345.678 s and 12345.001 s both
   	                  // become 12345.
   	                  if(ss[i].getTimestamp().getTime() / 1000L != so.getTimestamp().getTime() / 1000L)
   	                  { 
   	                      alert(agentMoId, "1003",
   	                    		  "采集服务模板(" + ss[i].getName() + ")没有被正确同步",
   	                    		  e.getKey() + ss[i].getId() + "1003");
	                      if(logger.isDebugEnabled())logger.debug((new StringBuilder("主机(")).append(moCaption).append(")上的采集服务模板(").append(ss[i].getName()).append(")没有被正确同步: ").append(ss[i].getTimestamp()).append(" ").append(so.getTimestamp()).toString());   	                      
   	                         
   	                  } else
   	                  	clear(agentMoId, e.getKey() + ss[i].getId() + "1003");
   	            	}
             }catch(Exception ex)
                {
                    logger.error((new StringBuilder("比较模板的时间戳失败(")).append(moCaption).append(", ").append(ss[i].getName()).append(")").toString(), ex);
                }
            }

            // More than 20 pending tasks raises case 1004; a count of 20 or less, or no count at
            // all, clears it.
            Integer taskCount = (Integer)as.get(KEY_TASK);
            if(taskCount != null && taskCount.intValue() > 20){
        		alert(agentMoId, "1004",
        				"有超过20个任务未完成", 
        				hostId + "1004");
        	}else{
        		clear(agentMoId,hostId + "1004");
        	}
            
            Integer dataCount = (Integer)as.get(KEY_DATA);
            if(dataCount != null && dataCount.intValue() > 100){
        		alert(agentMoId, "1005",
        				"有超过100个数据文件未上发", 
        				hostId + "1005");
        	}else{
        		clear(agentMoId,hostId + "1005");
        	}

            // The first reported version becomes the reference; any later different version marks
            // the run as inconsistent, and agents reporting no version are ignored.
            String ver = (String)as.get(KEY_VER);
            if(ver != null){
            	if(agentVer == null){
            		agentVer = ver;
            	}else if(!agentVer.equals(ver)){
            		eVersion = true;
            	}
            }
            
        }
        if(logger.isDebugEnabled())
        	logger.debug("完成for循环，时间：" + (System.currentTimeMillis() - beginTime));
        if(logger.isDebugEnabled())
        	logger.debug((new StringBuilder("更新Agent性能: ")).append(perfs).toString());
        // The snapshot is only sent when at least one agent produced a row.
        if(perfs.size() != 0)
        {
            performanceManager.updateSnap((Performance[])perfs.toArray(new Performance[perfs.size()]), false);
        }
        
        // The version case (1008) is kept on the root MO; with no parent, alert and clear only log
        // or return.
        String topteaId = (parent!=null)?parent.getDotId():null;
        if(eVersion){        	
        	alert(topteaId,"1008",
        			"Agent之间版本不一致",
        			"1008");        	
        }else{
        	clear(topteaId,"1008");
        }
        
        // Entries still non-null matched no registered agent during the loop and are deleted from
        // configuration.
        if(agentMos != null)
        {
            for(int i = 0; i < agentMos.length; i++)
                if(agentMos[i] != null)
                    configManager.removeMo(agentMos[i].getId());

        }
    }

    /**
     * Reconciles gateway MOs with the registered gateways, probes each one, updates performance
     * values and attributes, raises or clears connection and data-file alarms, and removes MOs
     * whose gateway is gone.
     */
    private void checkGateways(MoInfo parent)
    {
        ArrayList perfs = new ArrayList();
        Map gatewayEntities = new HashMap(agentManager.getGatewayEntities());
        MetadataInfo gatewaymeta = configManager.findMetadataByType("toptea_gateway");
        MoInfo gatewayMos[] = null;
        String perfNames[] = null;
        List attMetas = null;
        if(gatewaymeta != null)
        {
            attMetas = gatewaymeta.getAttributes();
            List perfMetas = gatewaymeta.getPerformances();
            perfNames = new String[perfMetas.size()];
            for(int i = 0; i < perfMetas.size(); i++)
                perfNames[i] = ((PerformanceMetadata)perfMetas.get(i)).getName();

        } else
        {
            logger.error("没有toptea_gateway类型");
        }
        if(parent != null)
            gatewayMos = configManager.findMoByOwnerMo(parent.getDotId(), "toptea_gateway");
        if(logger.isDebugEnabled())
        	logger.debug((new StringBuilder("Gateway数量:")).append(gatewayEntities.size() - 1).toString());
        for(Iterator it = gatewayEntities.entrySet().iterator(); it.hasNext();)
        {
        	 java.util.Map.Entry e = (java.util.Map.Entry)it.next();
             String hostId = (String)e.getKey();
             if(hostId.equals("0.0.0.0"))
            	 continue;
        	MoInfo hostMo = configManager.findMoById(hostId);
            // A gateway whose host MO no longer exists is unregistered and skipped; a failed
            // unregister is ignored and the next run tries again.
            if(hostMo == null)
				try {
					agentManager.unregisterGateway(hostId);
					continue;
				} catch (Exception e1) {
					continue;
				}
            String gatewayMoId = null;
            if(gatewayMos != null)
            {
                for(int i = 0; i < gatewayMos.length; i++)
                {
                    if(gatewayMos[i] == null)
                        continue;
                    if(hostId.equals(gatewayMos[i].getAttribute("host")))
                    {
                        gatewayMoId = gatewayMos[i].getDotId();
                        gatewayMos[i] = null;
                        break;
                    }
                }

            }
            // A gateway without an MO gets one named after its host; if creation fails the gateway
            // is skipped for this run.
            if(gatewayMoId == null)
            {
                if(gatewaymeta != null)
                {
                    MoInfo gatewayMO = new MoInfo(gatewaymeta, "Gateway", parent);
                    gatewayMO.setAttribute("host", hostId);
                    gatewayMO.setCaption((new StringBuilder()).append("网关(")
                            .append(configManager.findMoById(hostId).getCaption())
                            .append(")").toString());
                    try
                    {
                        gatewayMO = configManager.createMo(gatewayMO);
                        gatewayMoId = gatewayMO.getDotId();
                        logger.debug((new StringBuilder("创建AgentMo:")).append(gatewayMoId).toString());
                    }
                    catch(Exception ex)
                    {
                        logger.error("创建toptea_gateway对象失败", ex);
                        continue;
                    }
                }            
            }
            Map as = null;
            Gateway gateway = agentManager.getGatewayHandle(hostId);
            logger.debug((new StringBuilder("检查Gateway网络连接情况,hostId=")).append(hostId).toString());
            long current = System.currentTimeMillis();
            String remoteHostId = null;
            // All three calls must succeed before the connection cases are cleared and status 3 is
            // reported.
            try
            {
                as = gateway.getGatewayState();
                current = gateway.currentTime(null).getTime();
                remoteHostId = gateway.getHostId(null);
                clear(hostId, "1006");
	            clear(gatewayMoId,hostId+"1000");
	            statusMonitor.notifyStatusChanged(hostId,3,"gateway");
            }
            catch(Exception ex) {
            	logger.debug("连接失败", ex);
            	// As for agents, a network break goes to alertNetwork for retries, while any other
            	// failure raises the gateway-not-running case (1000) and reports status 5.
            	if(isNetworkBreak(ex.getCause())){
	        		alertNetwork(gatewayMoId,T_GATEWAY,hostId,null);
	        		continue;
            	}else{
            		clear(hostId,"1006");
	        		alert(gatewayMoId, "1000",
	        			  "无法连接采集网关,可能Toptea网关已停止或未正常运行",
	        		      hostId+"1000");
	        		statusMonitor.notifyStatusChanged(hostId,5,"gateway");
	        		continue;
            	}
            	
            }
            
            //检查hostId是否匹配
            if(logger.isDebugEnabled())
            	logger.debug("检查hostId是否匹配");
            // A host id mismatch raises case 1011 and skips the rest of this gateway's checks.
            if(!hostId.equals(remoteHostId)){
             	alert(gatewayMoId,"1011",
	            			"采集网关,远端hostId与本地不匹配,remote="+remoteHostId+",local="+hostId,
	             			hostId+"1011");
	            		continue;
	        }else{
            	clear(gatewayMoId,hostId+"1011");
            }

            
            if(logger.isDebugEnabled())
            	logger.debug("更新gateway性能");  
            Performance perf = null;
            if(gatewayMoId != null)
            {
                perf = new Performance();
                perf.setMoId(gatewayMoId);
                perf.setNames(perfNames);
                perf.setTime(current);
                perfs.add(perf);
                String values[][] = new String[1][perfNames.length];
                for(int i = 0; i < perfNames.length; i++)
                {
                    Object v = as.get(perfNames[i]);
                    if(v != null)
                        values[0][i] = v.toString();
                }

                perf.setValues(values);
            }
            
            if(logger.isDebugEnabled())
            	logger.debug("更新gateway属性");
            if(gatewayMoId != null)
            {
                MoInfo gatewayMO = configManager.findMoById(gatewayMoId);
                boolean cloned = false;
                                             	
                int i = 0;                
                
                do{
                	if(i>= attMetas.size()) break;
                	
                	AttributeMetadata attmeta = (AttributeMetadata)attMetas.get(i);
                    Object v = as.get(attmeta.getName());
                    if(v != null && !v.toString().equals(gatewayMO.getAttribute(attmeta.getName())))
                    {
                        if(!cloned)
                        {
                            cloned = true;
                            try
                            {
                                gatewayMO = (MoInfo)gatewayMO.clone();
                            }
                            catch(CloneNotSupportedException e1)
                            {
                                throw new BaseException(e1);
                            }
                        }
                        gatewayMO.setAttribute(attmeta.getName(), v.toString());
                    }
                    i++;
                }while(true);
                
                if(cloned)      	                  
                	configManager.updateMo(gatewayMO);
            }
            
            // The gateway's data file count is parsed from the state map, and the limit is 500
            // instead of the agents' 100; with no count, case 1005 is neither raised nor cleared.
            Integer dataCount = as.get(KEY_DATA) != null ? Integer.valueOf((String)as.get(KEY_DATA)) : null;
            if(dataCount != null)
            	if(dataCount.intValue() > 500){
            		alert(gatewayMoId, "1005",
            				"有超过500个数据文件未上发", 
            				hostId + "1005");
            	}else{
            		clear(gatewayMoId,hostId + "1005");
            	}
            
        }
        if(logger.isDebugEnabled())
        	logger.debug((new StringBuilder("更新Gateway性能: ")).append(perfs).toString());
        if(perfs.size() != 0)
            performanceManager.updateSnap((Performance[])perfs.toArray(new Performance[perfs.size()]));
        // Gateway MOs not matched to a registered gateway in this run are deleted.
        if(gatewayMos != null)
        {
            for(int i = 0; i < gatewayMos.length; i++)
                if(gatewayMos[i] != null)
                    configManager.removeMo(gatewayMos[i].getId());

        }
    }

	public AgentManager getAgentManager() {
		return agentManager;
	}

	/**
	 * @param manager The agentManager to set.
	 */
	public void setAgentManager(AgentManager manager) {
		agentManager = manager;
	}

	/**
	 * @param agentOperProxy The agentOperProxy to set.
	 */
	public void setAgentOperProxy(AgentOperProxy agentOperProxy) {
		this.agentOperProxy = agentOperProxy;
	}

	/**
	 * @param alarmManager The alarmManager to set.
	 */
	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	/**
	 * @param configManager The configManager to set.
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * @param performanceManager The performanceManager to set.
	 */
	public void setPerformanceManager(PerformanceManager performanceManager) {
		this.performanceManager = performanceManager;
	}

	/**
	 * @param pool The threadPool to set.
	 */
	public void setThreadPool(ThreadPool pool) {
		threadPool = pool;
	}

	/**
	 * @param eventCenter The eventCenter to set.
	 */
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}


	public void setDataProcService(LocalServiceWrapper dataProcService) {
		this.dataProcService = dataProcService;
	}

	/**
	 * @param statusMonitor The statusMonitor to set.
	 */
	public void setStatusMonitor(AgentStatusMonitor statusMonitor) {
		this.statusMonitor = statusMonitor;
	}

	/* (non-Javadoc)
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#accepts(java.util.EventObject)
	 */
	public boolean accepts(EventObject event) {
		// Only monitor events reach onEvent, so its cast is always valid.
		if(event instanceof MonitorEventObject){
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#getId()
	 */
	public String getId() {
		// Built from the class name and identity hash, so each instance registers under its own
		// id.
		return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	/* (non-Javadoc)
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#onEvent(java.util.EventObject)
	 */
	public void onEvent(EventObject object) {
		// Event type 3 carries a ready-made alarm description, and type 4 reports an error file;
		// other types are ignored.
		MonitorEventObject event = (MonitorEventObject)object;
		// Grade defaults to 4, code to 9999, and caseId to the code when the map does not provide
		// them.
		if(event.getType()==3){
			@SuppressWarnings("unchecked")
			Map<String,Object> infoMap = (Map<String,Object>)event.getMessage();
			String hostId = (String)infoMap.get("hostId");
			String type = (String)infoMap.get("type");
			String message = (String)infoMap.get("message");
			//默认级别为4
			int grade = 4;
			if(infoMap.containsKey("grade")){
				grade = (Integer)infoMap.get("grade");
			}
			//默认告警代码为9999
			String code = "9999";
			if(infoMap.containsKey("code")){
				code = (String)infoMap.get("code");
			}
			
			String caseId = code;
			if(infoMap.containsKey("caseId")){
				caseId = (String)infoMap.get("caseId");
			}
			
			//查找主机对应的moID号
			String moType = null;
			// Only agent and gateway sources are mapped to a MO type; any other type drops the
			// event.
			if("agent".equals(type)){
				moType = "toptea_agent";
			}else if("gateway".equals(type)){
				moType = "toptea_gateway";
			}else{
				return;
			}
			// When no MO of that type names the host, no alarm is sent.
			String monitorMoId = getMonitorObjectMoId(hostId,moType);
			
			if(monitorMoId != null){
				//生成告警
				EventInfo e = new EventInfo();
                e.setMoId(monitorMoId);
                e.setSource("agent");
                e.setCode(code);
                e.setGrade(grade);
                e.setTime(System.currentTimeMillis());
                e.setCaseId(caseId);
                e.setContent(message);
                try {
					alarmManager.alert(e);
				} catch (Exception ex) {
					logger.error("AgentWatchDog", ex);
				}
			}
		}else if(event.getType()==4){
			@SuppressWarnings("unchecked")
			Map<String,Object> infoMap = (Map<String,Object>)event.getMessage();
			// The exception message, or when it is empty the full stack trace, becomes the alarm
			// text, cut to 1024 characters.
			String hostId = (String)infoMap.get("hostId");
			String sourceId = (String)infoMap.get("sourceId");
			Exception exception = (Exception)infoMap.get("exception");
			String message = exception.getMessage();
			if(message==null || message.length() == 0){
				message = exception2String(exception);
			}
			if(message.length() > 1024){
				message = message.substring(0,1024);
			}
			String fileName = (String)infoMap.get("fileName");
			
			//查找主机对应的moID号,默认为Agent
			String monitorMoId = getMonitorObjectMoId(hostId,"toptea_agent");
			
			if(monitorMoId != null){
				EventInfo e = new EventInfo();
                e.setMoId(monitorMoId);
                e.setSource("agent");
                e.setCode("1007");
                e.setGrade(AlarmManager.GRADE_MAJOR);
                e.setTime(System.currentTimeMillis());
                // The case is keyed by source id, so each service producing error files has its
                // own alarm.
                e.setCaseId(sourceId + "." + "1007");
                try {
                	String serviceName = null;
                	// For a service source, the text names the service's template; if looking up
                	// the order or template fails, the text names the file instead.
                	if("agent".equals(sourceId)){
                		serviceName = "Agent告警文件产生错误";
                	}else{
                    	ServiceOrder s = agentManager.getServiceOrder(sourceId);
                    	Information info = agentManager.getTemplateInfo(s.getTemplateId());
                    	serviceName = "采集服务(" + info.getName() + ")产生错误文件:";
                    }
					e.setContent(serviceName+message);
				} catch (Exception ex) {
					e.setContent("处理文件("+fileName+")失败:"+message);
				}
                try {
					alarmManager.alert(e);
				} catch (Exception ex) {
					logger.error("AgentWatchDog", ex);
				}
			}
		}
	}
	
	/**
	 * Returns the stack trace text of an exception as printed by printStackTrace, built in a
	 * string writer that is closed afterwards.
	 */
	public static String exception2String(Exception ex){
		StringWriter writer = null;
		StringBuffer exceptionString = new StringBuffer();
		try{
			writer = new StringWriter(1024);
			ex.printStackTrace(new PrintWriter(writer));
			exceptionString = writer.getBuffer();
		}finally{
			BeanUtil.closeResource(writer);
		}
		return exceptionString.toString();
	}
	
	private String getMonitorObjectMoId(String hostId,String type){
		if(hostId == null || hostId.equals("0.0.0.0")){
			return null;
		}
		// Scans every MO of the type on each call.
		MoInfo[] moInfos = configManager.findMoByType(type);
		if(moInfos != null){
			for(int i=0;i<moInfos.length;i++){
				if(moInfos[i] == null) continue;
	            if(hostId.equals(moInfos[i].getAttribute("host")))
	            {
	                return moInfos[i].getDotId();
	            }
			}
			return null;
		}
		return null;
	}

	public String getAttributeHostPriority() {
		return attributeHostPriority;
	}

	public void setAttributeHostPriority(String attributeHostPriority) {
		this.attributeHostPriority = attributeHostPriority;
	}

	public String getCodeHostPriority() {
		return codeHostPriority;
	}

	public void setCodeHostPriority(String codeHostPriority) {
		this.codeHostPriority = codeHostPriority;
	}

	public void setCodeManager(CodeManager codeManager) {
		this.codeManager = codeManager;
	}

	public Map<String, NetworkThread> getNetworkThreadMap() {
		return networkThreadMap;
	}
	
	/**
	 * Parses "priority:minutes" pairs separated by commas into milliseconds; for example
	 * "1:5,2:10" stores 300000 for "1" and 600000 for "2". Must run before init for the values to
	 * reach the threads.
	 */
	public void setNetworkIntervals(String networkIntervals){
		if(logger.isDebugEnabled())logger.debug("设置代理网络检查周期 , [intervals]:"+networkIntervals);
		if(networkIntervals == null || networkIntervals.length() == 0)
			return;
		try{
			// On a malformed pair the exception stops parsing, but the pairs already stored stay
			// in the map.
			String[] intervals = networkIntervals.split(",");
			for(int i=0;i<intervals.length;i++){
				String[] temp = intervals[i].split(":");
				networkIntervalMap.put(temp[0],Integer.parseInt(temp[1])*60*1000L);
			}
		}catch(Exception e){
			logger.error("设置代理网络检查周期失败, [intervals]:"+networkIntervals+", [error]:"+e.getMessage(),e);
		}
	}
	
	public Map<String, Long> getNetworkIntervalMap() {
		return networkIntervalMap;
	}

	/**
	 * Parses "priority:count" pairs separated by commas; for example "1:3" makes priority 1 need
	 * three consecutive results before alerting or discharging.
	 */
	public void setNetworkCountLimits(String networkCountLimits){
		if(logger.isDebugEnabled())logger.debug("设置代理网络校验次数 , [countLimits]:"+networkCountLimits);
		if(networkCountLimits == null || networkCountLimits.length() == 0)
			return;
		try{
			String[] countLimits = networkCountLimits.split(",");
			for(int i=0;i<countLimits.length;i++){
				String[] temp = countLimits[i].split(":");
				// Limits are read on every alert and clear, so later changes take effect without
				// restarting the threads.
				networkCountLimitMap.put(temp[0],Integer.parseInt(temp[1]));
			}
		}catch(Exception e){
			logger.error("设置代理网络校验次数失败, [countLimits]:"+networkCountLimits+", [error]:"+e.getMessage(),e);
		}
	}
	
	public Map<String, Integer> getNetworkCountLimitMap() {
		return networkCountLimitMap;
	}
}
