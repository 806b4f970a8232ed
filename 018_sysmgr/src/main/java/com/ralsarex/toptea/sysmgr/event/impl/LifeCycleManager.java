/*
 * Runs a background loop that, every intervalTime milliseconds, walks the event center's
 * listeners, asks each LifeCycle one whether it will be destroyed and removes those that answer
 * true. setEventCenter must come before init, because the first pass runs at once. With the
 * default counter of 10 and the default interval of 1000 ms, a listener that is never reset is
 * removed on the tenth pass, about nine seconds after the first.
 */
package com.ralsarex.toptea.sysmgr.event.impl;

import com.ralsarex.toptea.sysmgr.event.EventCenter;
import com.ralsarex.toptea.sysmgr.event.LifeCycle;
import com.ralsarex.toptea.sysmgr.event.Listener;

import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title:生命周期管理器
 * </p>
 */
public class LifeCycleManager
{
    /**
     * volatile so the worker thread sees the value written by destroy from another thread.
     */
    private volatile boolean stop = false;

    private EventCenter center;

    private long intervalTime = 1000;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 初始化
     */
    public void init()
    {
        new Thread()
        {
            public void run()
            {
                for(;;)
                {
                    // Checked before each scan, so a destroy that arrives during the sleep ends
                    // the loop when the sleep finishes, without another scan.
                    if(stop)
                    {
                        break;
                    }

                    checkCycles();

                    try
                    {
                        // An interrupt only cuts the current sleep short and is logged at debug
                        // level; the loop goes on, so only the stop flag ends the thread.
                        sleep(intervalTime);
                    }
                    catch(InterruptedException e)
                    {
                        if(logger.isDebugEnabled())
                        {
                            logger.debug("当前线程无法sleep", e);
                        }
                    }
                }
            }

        }.start();
    }

    /**
     * destroy()设置停止标志，线程将在下一次循环时结束
     *
     */
    public void destroy()
    {
        stop = true;
    }

    /**
     * setEventCenter：设置事件中心,在init之前完成
     * 
     * @param _center
     *            _center
     */
    public void setEventCenter(EventCenter _center)
    {
        this.center = _center;
    }

    /**
     * setInterval：设置判断周期的时间间隔
     * 
     * @param _time
     *            _time
     */
    public void setInterval(long _time)
    {
        this.intervalTime = _time;
    }

    /**
     * checkCycles：核查LifeCycle对象
     * 
     */
    public void checkCycles()
    {
        // Both event centers shown return an enumeration over a copy, so removing listeners inside
        // this loop does not disturb it.
        Enumeration iter = center.listeners();
        while(iter.hasMoreElements())
        {
            Object obj = iter.nextElement();
            if(obj instanceof LifeCycle)
            {
                LifeCycle cycle = (LifeCycle) obj;
                // willDestroy itself decrements the counter, so each pass costs every LifeCycle
                // listener one tick.
                if(cycle.willDestroy())
                {
                    destroyListener(cycle);
                }
            }
        }
    }

    /**
     * destroyListener：从事件中心移除侦听器
     * 
     * @param _cycle
     *            _cycle
     */
    private void destroyListener(LifeCycle _cycle)
    {
        if(_cycle instanceof Listener)
        {
            center.removeListener((Listener) _cycle);
        }
    }
}
