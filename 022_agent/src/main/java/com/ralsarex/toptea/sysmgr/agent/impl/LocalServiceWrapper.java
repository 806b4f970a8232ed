package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.sysmgr.agent.ExecutionContext;
import com.ralsarex.toptea.sysmgr.agent.LocalAgent;
import com.ralsarex.toptea.sysmgr.agent.action.Action;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Map;

/**
 * 将Runnable包装为动作,并按调度表达式部署到本地Agent.
 */

public class LocalServiceWrapper implements Action {
    
    //上下文
    private ExecutionContext context;

    private Runnable target;
    
    private LocalAgent localAgent;
    
    private String scheduleExpr;
    
    private String name;
    
    private boolean enabled = true;
    
    public LocalServiceWrapper(){
        
    }
    
    
    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.agent.action.Action#getContext()
     */
    public ExecutionContext getContext() {
        return context;
    }
    
    public void init(){
        // A disabled wrapper builds no context and deploys nothing.
        if(!enabled){
            return;
        }
        
        // The context must exist before deployService, because the agent reads its id to name
        // the Quartz job.
        this.context = new ExecutionContext(){

            public String getId() {
                // Each wrapper gets its own ID, even around the same target.
                return String.valueOf(System.identityHashCode(LocalServiceWrapper.this));
            }

            public String getName() {
                return name;
            }

            // Publishing is not supported, so the target must not publish events through this
            // context.
            public void publishEvent(String topic, EventObject event) {
                throw new UnsupportedOperationException();
            }

            public void publishEvent(EventObject event) {
                throw new UnsupportedOperationException();
            }
            
            public Enumeration getParameterNames() {
                return Collections.enumeration(Collections.EMPTY_LIST);
            }

            public String getParameter(String name) {
                return null;
            }

            public Map getParameters() {
                return Collections.EMPTY_MAP;
            }
            
        };
        // localAgent and scheduleExpr must be set before init. The timestamp is fixed at epoch
        // zero.
        localAgent.deployService(scheduleExpr, this, new Date(0));
    }
    
    
    /**
     * Wrapper 委托方法,不应该触发这个事件.
     */
    public void setContext(ExecutionContext context) {
        // The context is built by init and cannot be set from outside.
        throw new UnsupportedOperationException();
    }
    
    /**
     * 执行目标.
     */
    public void execute(){
        // An exception from run reaches the scheduler and is reported to jobWasExecuted as a
        // failed run.
        target.run();
    }
    
    /**
     * @return the localAgent
     */
    public LocalAgent getLocalAgent() {
        return localAgent;
    }

    /**
     * @param localAgent the localAgent to set
     */
    public void setLocalAgent(LocalAgent localAgent) {
        this.localAgent = localAgent;
    }

    /**
     * @return the target
     */
    public Runnable getTarget() {
        return target;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(Runnable target) {
        this.target = target;
    }

    /**
     * @return the scheduleExpr
     */
    public String getScheduleExpr() {
        return scheduleExpr;
    }

    /**
     * @param scheduleExpr the scheduleExpr to set
     */
    public void setScheduleExpr(String scheduleExpr) {
        this.scheduleExpr = scheduleExpr;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
