/*
 * Keeps one list of listeners and delivers each published event to every listener whose accepts
 * returns true. Adding rejects a listener whose id is already present, unless duplicates are
 * allowed. Publishing copies the list under this object's lock and then delivers outside it,
 * either inline on the caller's thread or as one task per listener on the thread pool; isolated
 * delivery is the default, so the pool must be set first.
 */
package com.ralsarex.toptea.sysmgr.event.impl;

import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.event.EventCenter;
import com.ralsarex.toptea.sysmgr.event.Listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title:简单的同步的事件处理中心
 * </p>
 */
public class SimpleEventCenter implements EventCenter
{
    private Log logger = LogFactory.getLog(getClass());

    /**
     * 存储的监听器
     */
    private List listeners = new ArrayList();

    private ThreadPool threadPool;

    /**
     * 增加监听器，默认不允许重复的监听器
     * 
     * @param _listener
     *            _listener
     */
    public void addListener(Listener _listener)
    {
        this.addListener(_listener, false);
    }

    /**
     * 判断是否存在指定的监听器
     * 
     * @param _listener
     *            _listener
     * @return boolean
     */
    private boolean exists(Listener _listener)
    {
        // Duplicates are judged by id, not by object identity.
        return exists(_listener.getId());
    }

    /**
     * 判断是否存在指定的监听器
     * 
     * @param _listenerId
     *            _listenerId
     * @return boolean
     */
    private boolean exists(String _listenerId)
    {
        // Called only from the synchronized addListener, so the list is read under the lock.
        for(int i = 0; i < listeners.size(); i++)
        {
            Listener listener = (Listener) listeners.get(i);

            if(listener.getId().equals(_listenerId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 发布指定的事件
     * 
     * @param event
     *            event
     */
    public void publishEvent(EventObject event)
    {
        publishEvent(event, true);
    }

    /**
     * 发布事件
     * 
     * @param event
     *            事件
     * @param isolated
     *            是否隔离事件
     */
    public void publishEvent(final EventObject event, boolean isolated)
    {
        Object[] snapshot;
        synchronized(this)
        {
            // Delivery works on this copy, so a listener may add or remove listeners while
            // handling the event; such changes apply from the next publish.
            snapshot = listeners.toArray();
        }
        for(int i = 0; i < snapshot.length; i++)
        {
            final Listener listener = (Listener) snapshot[i];

            if(isolated)
            {
                // accepts is also evaluated on the pool thread, not by the publisher.
                threadPool.addThread(new Runnable()
                {
                    public void run()
                    {
                        if(listener.accepts(event))
                        {
                            listener.onEvent(event);
                        }
                    }
                });
            }
            else
            {
                // Here an exception from a listener reaches the publisher, and the remaining
                // listeners in the copy are not called.
                if(listener.accepts(event))
                {
                    listener.onEvent(event);
                }
            }
        }
    }

    /**
     * 增加监听器
     * 
     * @param _listener
     *            监听器
     * @param allowDuplication
     *            是否允许重复的Listener
     */
    public synchronized void addListener(Listener _listener, boolean allowDuplication)
    {
        if(allowDuplication) // 允许存在重复的监听器
        {
            // The same listener added twice is called twice for each event.
            listeners.add(_listener);
        }
        else
        {
            if(!exists(_listener))
            {
                listeners.add(_listener);
            }
            else if(logger.isDebugEnabled())
            {
                logger.debug("监听器[id = " + _listener.getId() + " ]已经存在，忽略此次添加");
            }
        }
    }

    /**
     * 移除指定的监听器
     * 
     * @param _listener
     *            _listener
     */
    public synchronized void removeListener(Listener _listener)
    {
        // List.remove drops only the first element equal to the listener, so each duplicate needs
        // its own call.
        listeners.remove(_listener);
    }

    /**
     * 取到全部的监听器的枚举
     * 
     * @return Enumeration
     */
    public synchronized Enumeration listeners()
    {
        // Returns a copy so that callers such as LifeCycleManager can remove listeners while
        // enumerating.
        return Collections.enumeration(new ArrayList(listeners));
    }

    /**
     * 得到指定的listener
     * 
     * @param listenerId
     *            listenerId
     * @return 寻找到的Listener，如果没有找到的话，返回null
     */
    public synchronized Listener getListener(String listenerId)
    {
        // Returns the first match in insertion order.
        for(int i = 0; i < listeners.size(); i++)
        {
            Listener listener = (Listener) listeners.get(i);
            if(listener.getId().equals(listenerId))
            {
                return listener;
            }
        }
        return null;
    }

    /**
     * setThreadPool：设置线程池，在发布隔离事件之前
     * 
     * @param threadPool
     *            threadPool
     */
    public void setThreadPool(ThreadPool threadPool)
    {
        this.threadPool = threadPool;
    }

}
