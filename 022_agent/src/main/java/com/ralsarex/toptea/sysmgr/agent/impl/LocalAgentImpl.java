/*
 * Keeps an in-memory list of services deployed on the local host and runs one-off actions in the
 * caller's thread. A service is started before it is added to the list, so a service whose start
 * throws is never kept. Lookups by id walk the list and compare each service's state id. An action
 * deployed with a schedule expression is wrapped in the inner delegate service, which makes the
 * action's execute method a non-concurrent Quartz job and listens to that job to track a status
 * code and a remark. The scheduler and agent manager are set through setters before start
 * registers this agent, and stop halts running services without removing them.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.ExecutionContext;
import com.ralsarex.toptea.sysmgr.agent.LocalAgent;
import com.ralsarex.toptea.sysmgr.agent.action.Action;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.action.ActionState;
import com.ralsarex.toptea.sysmgr.agent.service.Service;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;
import com.ralsarex.toptea.sysmgr.common.Initializable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.springframework.scheduling.quartz.MethodInvokingJobDetailFactoryBean;

/**
 * 本地Agent管理器,负责调度和管理运行于当前主机的服务和执行任务.
 * 
 */
public class LocalAgentImpl implements LocalAgent {
    
    private Log logger = LogFactory.getLog(getClass());
    
    /**
     * Quartz scheduler shared by every delegate service; its start, stop and getState all call it,
     * so it must be set before any scheduled deploy.
     */
    private Scheduler scheduler;
    
    //本地代理管理器
    private AgentManager agentManager;
    
    /**
     * Services in deployment order. getService returns the first one whose state id matches, so
     * when two services share an id the earlier one wins.
     */
    private List services = new ArrayList();
    
    /**
     * @param scheduler The scheduler to set.
     */
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }
    
    /**
     * 启动LocalAgent,注册LocalAgent到AgentManager
     */
    public void start() {
        //将LocalAgent注册到AgentManager中
        agentManager.registerLocalAgent(this);
    }

    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#getHostId()
     */
    public String getHostId() {
        // The same literal that LocalDeployer and LocalInvoker pass to getAgentHandle to reach
        // this agent.
        return "localhost@sysmgr";
    }

    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#getAgentState()
     */
    public Map getAgentState() {
        return Collections.EMPTY_MAP;
    }

    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#currentTime()
     */
    public Date currentTime() {
        return new Date(System.currentTimeMillis());
    }

    
    /**
     * 从未实现. 
     * @return null
     */
    public Date getResourceTimestamp(String name) {
        return null;
    }

    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#deployService(com.ralsarex.toptea.sysmgr.agent.service.Service)
     */
    public void deployService(Service service) throws AgentException {
        
        //启动服务: 启动失败的服务不保存
        service.start();
        
        //保存服务于内存
        services.add(service);
    }
    
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#deployService(java.lang.String, com.ralsarex.toptea.sysmgr.agent.action.Action, java.util.Date)
     */
    public void deployService(String scheduleExpr, Action action, Date timestamp) throws AgentException {
        // The wrapper goes through the same start-then-add path, so if the schedule expression
        // cannot be parsed or the scheduler rejects the job, nothing is added to the list.
        deployService(new ActionDelegateService(scheduleExpr,action,timestamp));
    }
    
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#undeployService(java.lang.String)
     */
    public void undeployService(String serviceID) throws AgentException {
        logger.debug("undeploy service "+serviceID);
        // An unknown id throws AgentException. A known service is stopped only if its state
        // reports running and is then removed, so undeploying a stopped service simply drops it.
        Service service = getService(serviceID);
        if(service!=null){
            if(service.getState().isRunning())
                    service.stop();
        
            services.remove(service);
        }else{
            throw new AgentException("无效的ID:"+serviceID);
        }
    }

    
    /**
     * 启动指定服务.
     * @throws AgentException 当ID无效或已经启动
     */
    public void startService(String serviceID) throws AgentException {
        Service service = getService(serviceID);
        if(service==null){
            throw new AgentException("无效的ID:"+serviceID);
        }
        // Unlike undeploy, this treats an already running service as an error and does not skip it
        // quietly.
        if(!service.getState().isRunning()){
            //启动服务
            service.start();
        }else{
            throw new AgentException("该服务正在运行中!");
        }
    }

    
    /**
     * 停止指定服务.
     * @throws AgentException 当ID无效或已经停止
     */
    public void stopService(String serviceID) throws AgentException {
        Service service = getService(serviceID);
        if(service==null){
            throw new AgentException("无效的ID:"+serviceID);
        }
        // Mirrors startService: a second stop on the same service throws instead of doing nothing.
        if(service.getState().isRunning()){
            //停止服务
            service.stop();
        }else{
            throw new AgentException("该服务已经停止!");
        }
    }
    
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#getServiceStateList()
     */
    public ServiceState[] getServiceStateList() throws AgentException {
        // Each entry comes from getState. For a delegate service, getState builds a new
        // ServiceState from the scheduler's current trigger, so the array is a snapshot. An empty
        // list yields an empty array.
        ServiceState[] states = new ServiceState[services.size()];
        int i = 0;
        for(Iterator it = services.iterator();it.hasNext();){
            Service service = (Service)it.next();
            states[i++] = service.getState();
        }
        return states;
    }
    
    /**
     * 获取指定的服务状态.
     * @param serviceID 服务的ID
     * @return 与指定ID对应的状态, 如果不存在则返回NULL.
     */
    public ServiceState getServiceState(String serviceID){
        Service service = getService(serviceID);
        // Returns null for an unknown id and does not throw, unlike the start, stop and undeploy
        // methods.
        return service==null?null:service.getState();
    }
    
    /**
     * 根据指定的id,获取本地最新的代理服务.
     * @param serviceID 服务的ID
     * @return 服务或NULL
     */
    private Service getService(String serviceID){
        Service service = null;
        for(int i=0;i<services.size();i++){
            service = (Service)services.get(i);
            // Each comparison calls getState, which for a delegate service asks the scheduler for
            // its trigger. A lookup therefore costs one scheduler call for every service checked
            // before the match.
            String _serviceID = service.getState().getId();
            if(_serviceID.equals(serviceID)){
                return service;
            }
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#executeAction(com.ralsarex.toptea.sysmgr.agent.action.Action)
     */
    public void executeAction(Action action) throws AgentException {
        // Init runs before execute and destroy runs after it, all in the caller's thread. Destroy
        // is reached also when execute throws.
        if(action instanceof Initializable){
            ((Initializable)action).init();
        }
        try {
            action.execute();
        } finally {
            if(action instanceof Initializable){
                ((Initializable)action).destroy();
            }
        }
    }

    
    /**
     * 未实现执行, 只进行初始化和销毁.
     * @param ad
     * @return null
     * @throws AgentException
     */
    public String executeAction(ActionDetail ad) throws AgentException {
        if(ad instanceof Initializable){
            ((Initializable)ad).init();
        }
        
        if(ad instanceof Initializable){
            ((Initializable)ad).destroy();
        }
        return null;
    }
    
    
    /**
     * 取消Action. 未实现.
     * @param actionUID
     * @return 总是返回0
     */
    public int cancelAction(String actionUID){
        return 0;
    }
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.LocalAgent#getActionStateList()
     */
    public ActionState[] getActionStateList() throws Exception {
        return new ActionState[0];
    }
    
    
    
    /**
     * 这个类用于支持动作(Action)的调度.
     *
     */
    private class ActionDelegateService implements Service,JobListener {
        
        //代理的方法
        private static final String PROCESS_METHOD = "execute";
        
        //处理器
        private Action action;
        
        //表达式
        private String scheduleExpr;
        
        //服务状态
        private int status = 4;
        
        //服务状态: 备注
        private String remark;
        
        private Log logger = LogFactory.getLog(getClass());
        
        //定时服务
        private Trigger trigger;
        
        //部署时间
        private Date timestamp;
        
        /**
         * Only stores its arguments. The action's init and the scheduling wait until start.
         */
        public ActionDelegateService(String scheduleExpr,
                                     Action processor,
                                     Date timestamp){
            this.scheduleExpr = scheduleExpr;
            this.action = processor;
            this.timestamp = timestamp;
        }
        
        /**
         * 使用代理的方式将处理器注册到调度器中..
         */
        public void start() {
            
            // Set before any work. It becomes 5 only on a SchedulerException, stays at this value
            // if the expression fails to parse, and becomes 6 once scheduleJob returns.
            this.status = 1;
            
            //初始化
            if(action instanceof Initializable){
                ((Initializable)action).init();
            }
            
            //构建JobDetail,代理目标执行
            MethodInvokingJobDetailFactoryBean jobDetailFactory = new MethodInvokingJobDetailFactoryBean();
            // The job name and the listener name (getName) are the context id (order id.item id),
            // so every item of an order gets its own job.
            jobDetailFactory.setName(getName());
            // Quartz invokes the action's execute method through reflection. With concurrent set
            // to false, runs of this job do not overlap.
            jobDetailFactory.setTargetObject(action);
            jobDetailFactory.setTargetMethod(PROCESS_METHOD);
            jobDetailFactory.setConcurrent(false);
            try {
                // afterPropertiesSet resolves the target method, which is why it can report a
                // missing execute method. getObject below relies on it having run.
                jobDetailFactory.afterPropertiesSet();
            } catch (ClassNotFoundException e) {
                throw new AgentException("Class not found.",e);
            } catch (NoSuchMethodException e) {
                throw new AgentException("Method "+PROCESS_METHOD+" not found.",e);
            }
            JobDetail jobDetail = (JobDetail)jobDetailFactory.getObject();
            // A non-durable job is deleted by Quartz once no trigger refers to it, so unscheduling
            // the trigger in stop also removes the job.
            jobDetail.setDurability(false);
            
            //构建并调度触发器
            try {
                // The trigger is kept in a field because stop and getState look it up again by its
                // name and group.
                trigger = parseTrigger(scheduleExpr);
                // The listener is registered under getName, and the job refers to it by that same
                // name. That link is what makes jobToBeExecuted and jobWasExecuted fire for this
                // job.
                scheduler.addJobListener(this);
                jobDetail.addJobListener(getName());
                scheduler.scheduleJob(jobDetail,trigger);
            } catch (SchedulerException e) {
                status = 5;
                throw new AgentException("Cant schedule processor job "+action.getClass().getName(),e);
            } catch (ParseException e) {
                throw new AgentException("Cant parse schedule expression "+scheduleExpr,e);
            }
            
            //调度成功
            this.status = 6;
        }
        
        private Trigger parseTrigger(String _scheduleExpr) throws ParseException{
            return TriggerParser.parse(_scheduleExpr);
        }
        
        public void stop(){
            
            // The action's context must already be set. Its id is the same value used as the job
            // name and the listener name.
            logger.debug("stop service "+action.getContext().getId());
            
            //正在停止
            status = 3;
            
            try {
                // Unscheduling comes first, so the trigger can no longer fire a new run when
                // destroy is called. If it throws, the listener stays registered, destroy is
                // skipped, and the status is set to 5.
                scheduler.unscheduleJob(trigger.getName(),trigger.getGroup());
                scheduler.removeJobListener(getName());
                
                //销毁
                if(action instanceof Initializable){
                    ((Initializable)action).destroy();
                }
                
            } catch (SchedulerException e) {
                status = 5;
                throw new AgentException("Unable to remove trigger in quartz ,service is "+action.getClass().getName(),e);
            }
            // The same value the status field starts with before start is ever called.
            status = 4;
        }
        
        public ServiceState getState() {
            Trigger _trigger = null;
            try {
                
                //从调度器中获取最新的
                _trigger = scheduler.getTrigger(trigger.getName(),trigger.getGroup());
            } catch (SchedulerException ex) {
                if(logger.isWarnEnabled()){
                    logger.warn(ex);
                }
                // If the lookup fails or finds no trigger, the locally held trigger is used, and
                // the fire times may then be stale.
                _trigger = trigger;
            }
            if(_trigger==null){
                _trigger = trigger;
            }
            
            //构造新对象
            ServiceState ss = new ServiceState();
            // Id and name are read from the action's context on every call, including each
            // getService lookup, so that context must never be null.
            ss.setId(action.getContext().getId());
            ss.setLastRunning(_trigger.getPreviousFireTime());
            ss.setScheduleExpr(scheduleExpr);
            ss.setStartTime(_trigger.getStartTime());
            ss.setName(action.getContext().getName());
            ss.setStatus(status);
            ss.setNextRunning(_trigger.getNextFireTime());
            ss.setRemark(remark);
            ss.setTimestamp(timestamp);
            // The fire time after the next one. For example, a trigger repeating every hour whose
            // next fire is at time t gives t plus one hour.
            ss.setNnextRunning(_trigger.getFireTimeAfter(ss.getNextRunning()));
            return ss;
        }
        
        /**
         * The context always comes from the wrapped action, so it cannot be replaced through the
         * service.
         */
        public void setContext(ExecutionContext context) {
            throw new UnsupportedOperationException();
        }
        
        public ExecutionContext getContext() {
            return action.getContext();
        }
        
        /**
         * The context id serves as both the job name and the listener name. Two services with the
         * same id would therefore name the same job.
         */
        public String getName() {
            return action.getContext().getId();
        }
        
        /**
         * 在调度器执行任务之前执行
         */
        public void jobToBeExecuted(JobExecutionContext context) {
            // Set just before each run; jobWasExecuted replaces it when the run ends.
            status = 2;
        }
        
        /**
         * 任务执行被否决
         */
        public void jobExecutionVetoed(JobExecutionContext context) {
        }
        
        /**
         * 任务已经执行
         */
        public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
            // A failed run leaves status 5 and a remark built from the exception chain. A
            // successful run sets status 6 and records its run time.
            if(jobException!= null){
                logger.warn("执行任务失败",jobException);
                status = 5;
                
                //outputs buffer
                StringBuffer buffer = new StringBuffer();
                
                // Walks the cause chain. A SchedulerException adds nothing and hands over to its
                // underlying exception. Any other exception is skipped when its message already
                // contains its cause's message. For example, JobExecutionException →
                // RuntimeException "db down: timeout" → IOException "timeout" gives the remark
                // "timeout". A null message that is not skipped is written as the text null.
                Throwable cause = null;
                for(Throwable e=jobException;e!=null;e=cause){
                    cause = e instanceof SchedulerException?((SchedulerException)e).getUnderlyingException():e.getCause();
                    if(cause!=null){
                        
                        //SchedulerException只输出其根源; 其他异常需要判断是否相同的消息.
                        if(e instanceof SchedulerException
                                || (e.getMessage()!=null && e.getCause().getMessage()!=null
                                    && e.getMessage().indexOf(e.getCause().getMessage())!=-1)){
                            continue;
                        }
                        
                    }
                    
                    //输出到buffer
                    if(buffer.length()!=0)
                        buffer.append(",");
                    buffer.append(e.getMessage());
                }
                
                remark = buffer.toString();
                // Returning here keeps status 5 and skips the success remark below.
                return ;
            }
            status = 6;
            // getJobRunTime is in milliseconds, so a run of 1500 ms is reported as 1.5 seconds.
            remark = "上次任务执行, 消耗"+(context.getJobRunTime()/1000.0)+"秒";
        }
    }
    
    /**
     * @param agentManager the agentManager to set
     */
    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    
    /**
     * 停止所有运行服务.
     */
    public void stop() {
        // Calls stop on every running service. Services stay in the list, and an exception
        // from one service is logged and the loop goes on.
        for(Iterator iter=services.iterator();iter.hasNext();){
            Service service = (Service)iter.next();
            try {
                if(service.getState().isRunning())
                    service.stop();
            } catch (RuntimeException e) {
                logger.warn(e, e);
            }
        }
    }

    
}
