/*
 * Triggers an agent action built from an id and string parameters, and reports the outcome as a
 * two-element array holding a status code and detail text. doAction builds an ActionOrder wired to
 * an inner ActionListener and passes it to the AgentManager stored in the shared Context. The
 * listener appends the data of each incoming Packet until a packet with null data marks the end.
 * With cycle 0 the call returns the running status at once, and the listener later hands the
 * collected data to processResult. With a positive cycle the calling thread waits on the listener
 * about one second per cycle, then returns either the success status with processed data or the
 * timeout status.
 */
package com.ralsarex.toptea.acctmgr.ws;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.event.impl.LifeCycleListener;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * <br>
 * <p>
 * <strong>Agent操作执行服务类。</strong>
 * </p>
 */
public class ActionService {
    
    /** Agent操作已经触发，请稍候检查执行结果 */
    public final static String AGENT_TRIGGER_SUCCESS = "Ageng操作已经触发，请稍候检查执行结果。";
    
    /** Agent操作已经触发，正在等待Agent返回执行结果 */
    public final static String STATUS_ACTION_RUNNING = "3";
    
    /** Agent操作执行超时，放弃 */
    public final static String STATUS_ACTION_OVERTIME = "5";
    
    /** Agent操作触发失败 */
    public final static String STATUS_INIT_FAIL = "2";
    
    /** Agent操作执行完毕，且返回成功 */
    public final static String STATUS_ACTION_SUCCESS = "6";
    
    /** 日记记录 */  
    private Category logger = Category.getInstance(this.getClass());

    /** 定时器Cycle */
    private int listenerLifeCycle = 30;
    
    /**
     * Collects the reply of one action. The field asyn decides whether the end of data triggers
     * processResult directly or wakes a thread blocked in doAction.
     */
    class ActionListener extends LifeCycleListener {

        ActionListener(boolean asyn) {
            counter = listenerLifeCycle;
            this.asyn = asyn;
        }
        
        /**
         * The inherited counter starts at listenerLifeCycle and is replaced only by a positive
         * cycle. For example, cycle 0 leaves it at 30, while cycle 10 sets it to 10.
         */
        ActionListener(boolean asyn, int cycle) {
            counter = listenerLifeCycle;
            this.asyn = asyn;
            if (cycle>0)
                counter = cycle;
        }
        
        /**
         * Grows with every non-null packet. It is read only after the end packet has been seen.
         */
        StringBuffer data = new StringBuffer();
        
        boolean asyn = true;
        
        boolean finished;

	    /**
	     * Runs under the listener's monitor, the same lock doAction holds while waiting, so
	     * finished and notify are coordinated with the waiting thread.
	     */
	    public void onEvent(EventObject event) {
	        synchronized(this) {
	            Packet p = (Packet)event;
	            
	            if (p.getData() == null) {
	                if (asyn) {
	                    processResult(data.toString(), true);
	                } else {
	                	// In the synchronous case the result of processResult is not used here;
	                	// doAction calls it itself after it wakes.
	                	finished = true;
	                	this.notify();
	                }
		        } else { // data
		            data.append(p.getData());
		        }
	        }
	    }

        public boolean isAsyn() {
            return asyn;
        }


        public void setAsyn(boolean asyn) {
            this.asyn = asyn;
        }


        public boolean accepts(EventObject event) {
    	    return (event instanceof Packet);
        }
        
        public void setLifeCycle(int counter) {
        	this.counter = counter;
        }

		public String getData() {
			return data.toString();
		}

		public boolean isFinished() {
			return finished;
		}
    }

    /**
     * 初始化
     */
    public void init() {
    }

    /**
     * @param data String 执行Action返回的数据
     * @param asyn true 是异步工作，false 是同步工作
     * @return String 处理完成的数据
     */
    public String processResult(String data, boolean asyn) {
        // Default hook that returns the data unchanged. It is public so a subclass can transform
        // the result for both modes.
        return data;
    }

    /**
     * @param actionId; Action编号
     * @param actionMap; Action参数列表
     * @param cycle; 定时器周期，0 异步，>0 同步
     * @return String[] 处理结果，创建一个String数组，有两个值，一个值为状态码，另一个值为结果详情
     */
    public String[] doAction(String actionId, Map actionMap, int cycle) {
        // Zero selects fire-and-forget mode; any other value is treated as the number of
        // one-second waits.
        boolean isAsyn = (cycle == 0);
        logger.debug("[actionId] : " + actionId);
        logger.debug("[cycle] : " + cycle);
        ActionListener listener = new ActionListener(isAsyn, cycle);
        ActionOrder ao = new ActionOrder(actionId, listener);
        
        // Each key and value is cast to String, so a non-String entry throws ClassCastException,
        // and a null map throws NullPointerException.
        Iterator iter = actionMap.keySet().iterator();
        String key;
        while (iter.hasNext()) {
        	key = (String)iter.next();
        	logger.debug("[" + key + "] : " + actionMap.get(key));
        	ao.setParameter(key, (String)actionMap.get(key));
        }

        AgentManager agentManager = (AgentManager) Context.getContext()
                .getAttribute("agentManager");
        if (listener.isAsyn()) {
            try {
                agentManager.executeAction(ao);
            } catch (Exception e) {
                logger.error("Agent操作触发失败。", e);
                logger.debug(STATUS_INIT_FAIL + " : Agent操作触发失败。");
                return new String[] {STATUS_INIT_FAIL , "Agent操作触发失败。"};
            }
            logger.debug(STATUS_ACTION_RUNNING + " : " + AGENT_TRIGGER_SUCCESS);
            return new String[] {STATUS_ACTION_RUNNING , AGENT_TRIGGER_SUCCESS};
        } else {
            // The lock is taken before executeAction, so a packet arriving on another thread
            // blocks until wait releases the lock, and the end-of-data notify cannot be lost
            // before waiting starts.
            synchronized(listener) {
                try {
                	agentManager.executeAction(ao);
                } catch (Exception e) {
                    logger.error("Agent操作触发失败。", e);
                    logger.debug(STATUS_INIT_FAIL + " : Agent操作触发失败。");
                    return new String[] {STATUS_INIT_FAIL , "Agent操作触发失败。"};
                }
                

                // The loop counts iterations, not elapsed time. A wait can return early on notify,
                // and the finished check then ends the loop.
                for (int i = 0; i < cycle; i++) {
                    if (listener.isFinished())
                        break;
                    try {
                        listener.wait(1000);
                        listener.resetCounter();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting. The result then depends
                        // only on whether the end packet already arrived.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                
                // With cycle 10 and no end packet after ten waits, the method returns status 5 and
                // a message naming 10 seconds.
                if (listener.isFinished()) {
                    logger.debug(STATUS_ACTION_SUCCESS + " : " + processResult(listener.getData(), false));
                    return new String[] {STATUS_ACTION_SUCCESS , processResult(listener.getData(), false)};
                } else {
                    logger.debug(STATUS_ACTION_OVERTIME + " : Agent操作执行时间超过"
                            + cycle + "秒，放弃。");
                    return new String[] {STATUS_ACTION_OVERTIME , "Agent操作执行时间超过"
                            + cycle + "秒，放弃。"};
                }
            }
        }
    }
}
