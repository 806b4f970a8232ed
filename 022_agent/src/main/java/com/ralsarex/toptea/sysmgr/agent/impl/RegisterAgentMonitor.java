/*
 * Collects batches of agent registration records and publishes services to the agents behind each
 * batch's gateway, one pool task per batch. addAgentRegInfo queues a batch and wakes run, which
 * drains the queue under the same monitor and hands each non-empty batch to the thread pool. Each
 * task claims its gateway id in the shared set through lockGateway and releases it through
 * unlockGateway in a finally block. This lets only one task publish through a given gateway at a
 * time.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.GatewayException;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.GatewayEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.RegisterInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegisterAgentMonitor extends java.lang.Thread
{
	
	private Log logger = LogFactory.getLog(this.getClass());

	private Object lock;

	/**
	 * Each element is one RegisterInfo[] batch, as offered by addAgentRegInfo.
	 */
	private Queue registerSubAgentsQueue;
	
	/**
	 * 当前工作中得Gateway列表
	 * <br>监视器在给其下的Agent发布服务时要锁定相应的Gateway，只有在发布服务的时候才进行锁定，其他时候不锁定。
	 * 这使得每个Gateway在被监视器控制时只能有一个‘发布服务’线程在工作
	 * 这是为了保证一个Gateway的服务不被同时发送两次。
	 * <br>如果一个未被检测的Gateway在需要被控制时发现该set中已经包含其ID，则说明该Gateway的服务正在被发布，
	 * 则其必须延后一段时间再请求锁定（防止同时要求对某个Gateway进行监测），
	 * 多次重试仍无法锁定时，直接将该Gateway的新Agent服务发布请求放弃
	 */
	private Set<String> gatewayIdSet;

	private AgentManagerImpl agentManagerImpl;

	private ThreadPool threadPool;

	public RegisterAgentMonitor(AgentManagerImpl agentManagerImpl,ThreadPool threadPool)
	{
		this.registerSubAgentsQueue = new ConcurrentLinkedQueue();
		// Using this as the lock means the queue wait/notify and the synchronized
		// lockGateway/unlockGateway share one monitor.
		this.lock = this;
		this.gatewayIdSet = new HashSet();
		this.agentManagerImpl = agentManagerImpl;
		this.threadPool = threadPool;
	}
	
	public int getGatewaySetSize(){
		return this.gatewayIdSet.size(); 
	}
	public Set<String> getGatewayIdSet(){
		return this.gatewayIdSet; 
	}
	
	public synchronized boolean lockGateway(String gatewayId)
	{
		boolean alreadyLock = this.gatewayIdSet.contains(gatewayId);
		if(alreadyLock)
		{
			return false;
		}
		else
		{
			this.gatewayIdSet.add(gatewayId);
			return true;
		}
	}

	public synchronized boolean unlockGateway(String gatewayId)
	{
		boolean alreadyLock = this.gatewayIdSet.contains(gatewayId);
		if(alreadyLock)
		{
			this.gatewayIdSet.remove(gatewayId);
			return true;
		}
		else
		{
			return false;
		}
	}

	public void run()
	{
		Object as[] = null;
		do
		{
			synchronized(this.lock)
			{
				try
				{
					// The loop re-checks emptiness after every wakeup, so a spurious wakeup never
					// reaches toArray on an empty queue.
					while(this.registerSubAgentsQueue.isEmpty()){
						this.lock.wait();
					}
					
					as = this.registerSubAgentsQueue.toArray();
					// Offers only happen while holding lock, which this thread holds from toArray
					// to clear, so no batch can be added in between and lost.
					this.registerSubAgentsQueue.clear();
					
					if(as != null)
					{
						for(int i = 0; i < as.length; i++)
						{
							RegisterInfo[] rif = (RegisterInfo[])as[i];
						    if(rif!=null && rif.length>0){
						    	this.threadPool.addThread(new deployAgentService(rif));
						    }
						}

					}
				}
				catch(InterruptedException e)
				{
					logger.error("RegisterAgentMonitor,init", e);
				}
			}
		} while(true);
	}

	public void addAgentRegInfo(RegisterInfo[] rif)
	{
		synchronized(lock)
		{
			registerSubAgentsQueue.offer(rif);
			lock.notifyAll();
		}
	}

	/**
	 * 给Gateway下属的Agent安装服务
	 */
	class deployAgentService implements Runnable
	{

		private RegisterInfo rif[];
		
		/**
		 * Counts failed lock attempts for this task only.
		 */
		private int retryTimes;
		
		public deployAgentService(RegisterInfo rif[])
		{
			this.rif = rif;
		}

		public void run()
		{
			Gateway gh = null;
			String gwHostId = null;
			try
			{
				if(logger.isInfoEnabled())
				{
					logger.info("********************进行Gateway下Agent的服务发布");
					logger.info("********************目前有"+RegisterAgentMonitor.this.gatewayIdSet.size()+"个Gateway服务发布运行中");
				}
				// The whole batch is published through the gateway of its first record.
				gwHostId = rif[0].getGwHostId();
				
				// Gives up once retryTimes exceeds 5, which is six failed attempts with five
				// 5-second sleeps, about 25 seconds. An interrupt during the sleep returns without
				// the lock ever being held.
				while(!lockGateway(gwHostId))
				{
					retryTimes++;
					if(retryTimes>5){
						logger.error("Gateway"+gwHostId+"下的Agent注册队列堵塞，将放弃本次注册");
						return;
					}
					try{
						Thread.currentThread().sleep(5000);
					}catch(InterruptedException e){
						return;
					}
				}
				try
				{
					GatewayEntity ge = agentManagerImpl.getGatewayEntity(gwHostId);
					if(ge == null){
						logger.error("找不到Gateway实例, id="+gwHostId);
						throw new GatewayException("找不到Gateway实例, id="+gwHostId);
					}				
					gh = agentManagerImpl.createGatewayHandle(ge);
					try
					{
						// Serves as a reachability probe. On failure the return still passes
						// through the finally below, so the gateway is unlocked.
						gh.currentTime(null);
					}
					catch(Exception e)
					{
						logger.error("不能通过Gateway连通,无法向其Agent发布服务", e);
						return;
					}

					Map agentDetailMap = new HashMap();
					for(int i = 0; i < rif.length; i++)
					{
						String agentHostId = rif[i].getHostId();
						AgentEntity ae = agentManagerImpl.getAgentEntity(agentHostId);					
						try{
							//每5分钟只发布一次
							if(ae==null||!ae.isManaged()||System.currentTimeMillis()-ae.getLastDeployTime()<300000l){
								continue;
							}
							Map services = agentManagerImpl.getServiceDetail(agentHostId);
							agentDetailMap.put(agentHostId, services);
						}catch(Exception e){
							logger.error("不能通过Gateway连通"+agentHostId+",无法向其Agent发布服务", e);
						}
						// This line is reached even when getServiceDetail threw, so a failed agent
						// also waits five minutes before its next attempt.
						ae.setLastDeployTime(System.currentTimeMillis());
					}
					
					if(logger.isInfoEnabled()){
						logger.info("********************向Gateway"+gwHostId+"下Agent的服务发布  完毕");
					}
					// Sent even when every agent was skipped and the map is empty.
					gh.manageAllService(agentDetailMap);
				}catch(Exception e){
					logger.error("Gateway"+gwHostId+"发布Agent服务失败："+e.getMessage(),e);
				}finally
				{
					unlockGateway(gwHostId);
				}
			}catch(Exception e){
				logger.error("deployAgentService失败："+e.getMessage(),e);
			}
		}
	}
}
