/*
 * Keeps a map from topic name to a list of listeners; the map and its lists are changed and copied
 * under the topicMap lock. Adding to a topic creates its list on first use. An event for a topic
 * with no list goes to the default topic instead, and is dropped if that has none either. Delivery
 * runs over a copy of the topic's list, inline or as pooled tasks that log their exceptions.
 * Removal takes a listener out of the first list holding it and drops a list left empty.
 * Initializable listeners get init on the deduplicating add and destroy on remove.
 */
package com.ralsarex.toptea.sysmgr.event.impl;

import com.ralsarex.toptea.sysmgr.common.Initializable;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.event.EventConstants;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title:分主题的事件处理中心
 * </p>
 */
public class SimpleTopicEventCenter implements TopicEventCenter
{
    private Log logger = LogFactory.getLog(getClass());

    /**
     * Map(topic, listeners)
     */
    private Map topicMap = new HashMap();

    /**
     * Must be set before an isolated publish; the two-argument publishEvent and
     * publishEvent(event) both deliver isolated.
     */
    private ThreadPool threadPool;
    
    /**
     * 构造函数，系统启动时，默认只会有一个“default”主题
     *
     */
    public SimpleTopicEventCenter()
    {
        // Starts with an empty default list, so events published there reach no one until a
        // listener is added.
        topicMap.put("default", new ArrayList()); // 系统管理使用的默认topic
    }

    /**
     * 增加指定topic的Listener，相同的listener也会被重复添加
     * 
     * @param topic
     *            话题ID
     * @param _listener
     *            监听器
     */
    public void addListener(String topic, Listener _listener)
    {
        // Unlike the three-argument version, this one also checks the topic and never checks for
        // duplicates.
        if(_listener == null || topic == null)
        {
            throw new NullPointerException();
        }

        // The same lock guards the map and the lists inside it, which publishEvent copies and
        // removeListener changes.
        synchronized(topicMap)
        {
            if(topicMap.get(topic) == null) // new topic
            {
                List listeners = new ArrayList();
                listeners.add(_listener);
                topicMap.put(topic, listeners);
            }
            else
            {
                List listeners = (List) topicMap.get(topic);
                listeners.add(_listener);
            }
        }
    }

    /**
     * 增加指定topic的Listener，id相同的listener被认为重复监听器
     * 
     * @param topic
     *            话题ID
     * @param _listener
     *            监听器
     * @param allowDuplication
     *            是否允许重复的Listener
     */
    public void addListener(String topic, Listener _listener, boolean allowDuplication)
    {
        if(_listener == null)
        {
            throw new NullPointerException("listener is null");
        }

        // init runs before the lock and before the duplicate check, so it runs even when the
        // listener turns out to be a duplicate and is not added.
        if(_listener instanceof Initializable)
        {
            ((Initializable) _listener).init();
        }

        synchronized(topicMap)
        {
            if(topicMap.get(topic) == null) // new topic
            {
                List listeners = new ArrayList();
                listeners.add(_listener);
                topicMap.put(topic, listeners);
            }
            else
            {
                List listeners = (List) topicMap.get(topic);
                // Compared by id within this topic only, so the same listener may sit in several
                // topics.
                boolean exists = exists(_listener, listeners);
                // For example, if the id is already present and allowDuplication is false, neither
                // branch adds and nothing is logged.
                if(!exists) // 不存在
                {
                    listeners.add(_listener);
                }
                else if(allowDuplication) // 允许重复的统一添加
                {
                    listeners.add(_listener);
                }
            }
        }
    }

    /**
     * 判断某一个监听器是否存在
     * 
     * @param _listener
     *            通过id判断是否相同的Listener
     * @param listeners
     *            测试的Listener的集合
     * @return boolean
     */
    private boolean exists(Listener _listener, List listeners)
    {
        boolean exists = false;
        for(int i = 0; i < listeners.size(); i++)
        {
            Listener listener = (Listener) listeners.get(i);
            if(listener.getId().equals(_listener.getId())) // 相同的Listener
            {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * 发布指定topic的event
     * 
     * @param topic
     *            topic
     * @param event
     *            event
     */
    public void publishEvent(String topic, EventObject event)
    {
        publishEvent(topic, event, true);
    }

    /**
     * 发布指定topic的事件
     * 
     * @param topic
     *            topic
     * @param event
     *            event
     * @param isolated
     *            是否分离ＥＶＥＮＴ
     */
    public void publishEvent(final String topic, final EventObject event, boolean isolated)
    {
        // For example, publishing to "foo" with no list republishes to the default topic with the
        // same isolated flag. When the default topic has no list either, the event is dropped,
        // which ends the recursion after one step.
        if(topicMap.get(topic) == null) // no exists
        {
            if(EventConstants.DEFAULT_TOPIC.equals(topic))
            {
                return;
            }

            if(logger.isDebugEnabled())
            {
                logger.debug("主题:" + topic + "并不存在,该消息转至默认主题");
            }

            publishEvent(EventConstants.DEFAULT_TOPIC, event, isolated);
        }
        else
        {
            List listeners = null;
            synchronized(topicMap)
            {
                List current = (List) topicMap.get(topic);
                // current can be null if the topic was removed between the check above and this
                // lock; an empty copy then delivers nothing. The copy lets listeners change topics
                // during delivery.
                listeners = (current == null) ? new ArrayList() : new ArrayList(current);
            }

            for(int i = 0; i < listeners.size(); i++)
            {
                final Listener listener = (Listener) listeners.get(i);

                if(isolated)
                {
                    threadPool.addThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                if(listener.accepts(event))
                                {
                                    listener.onEvent(event);
                                }
                            }
                            catch(Exception e)
                            {
                                // Catching here keeps a failing listener's exception out of the
                                // pool thread; the log names the topic and the listener class.
                                logger.warn(topic + "事件(" + listener.getClass() + ")处理失败", e);
                            }
                        }
                    });
                }
                else
                {
                    // Inline delivery has no catch: an exception goes to the publisher and stops
                    // delivery to the rest of the copy.
                    if(listener.accepts(event))
                    {
                        listener.onEvent(event);
                    }
                }
            }
        }
    }

    /**
     * addListener：默认topic下，增加监听器，相同的监听器也会被重复添加
     * 
     * @param listener
     *            listener
     */
    public void addListener(Listener listener)
    {
        // Goes through the two-argument add, so there is no duplicate check and no init call.
        this.addListener(EventConstants.DEFAULT_TOPIC, listener);
    }

    /**
     * publishEvent：发布默认topic的事件
     * 
     * @param event
     *            event
     */
    public void publishEvent(EventObject event)
    {
        this.publishEvent(EventConstants.DEFAULT_TOPIC, event);
    }

    /**
     * publishEvent：发布默认topic的事件
     * 
     * @param event
     *            event
     * @param isolated
     *            是否分离ＥＶＥＮＴ
     */
    public void publishEvent(EventObject event, boolean isolated)
    {
        this.publishEvent(EventConstants.DEFAULT_TOPIC, event, isolated);
    }

    /**
     * addListener：默认topic下，增加监听器
     * 
     * @param listener
     *            listener
     * @param allowDuplication
     *            是否允许重复
     */
    public void addListener(Listener listener, boolean allowDuplication)
    {
        // Goes through the three-argument add, so init runs and duplicates are checked by id
        // within the default topic.
        this.addListener(EventConstants.DEFAULT_TOPIC, listener, allowDuplication);
    }

    /**
     * removeListener：销毁监听器并从其所在的topic中移除，topic为空时一并移除
     * 
     * @param listener
     *            listener
     */
    public void removeListener(Listener listener)
    {
        // destroy runs before the search, even if the listener is in no topic.
        if(listener instanceof Initializable)
        {
            ((Initializable) listener).destroy();
        }
        synchronized(topicMap)
        {
            for(Iterator iter = topicMap.values().iterator(); iter.hasNext();)
            {
                List listeners = (List) iter.next();
                // Matching is by equals and the break stops after the first hit, so a listener
                // held by two topics, or twice in one, needs one call per copy. An emptied list is
                // dropped with its topic, the default one included; after that, default-topic
                // events are dropped until a listener is added there again.
                if(listeners.remove(listener)) // 第一次碰到相同的listener,则移除
                {
                    if(listeners.size() == 0)
                    {
                        iter.remove();
                    }
                    break;
                }
            }
        }
    }

    /**
     * listeners：返回所有topic下全部监听器的枚举
     * 
     * @return Enumeration
     */
    public Enumeration listeners()
    {
        // The capacity is only a starting size; the result is a copy, so callers may remove
        // listeners while enumerating it.
        ArrayList all = new ArrayList(topicMap.size() * 3);

        synchronized(topicMap)
        {
            for(Iterator iter = topicMap.values().iterator(); iter.hasNext();)
            {
                all.addAll((List) iter.next());
            }
        }

        return Collections.enumeration(all);
    }

    /**
     * getListener：在所有topic中查找指定id的监听器
     * 
     * @param listenerId
     *            listenerId
     * @return Listener，没有找到时返回null
     */
    public Listener getListener(String listenerId)
    {
        // Topics are visited in HashMap order, so when several topics hold listeners with the same
        // id, which one is returned is not fixed.
        synchronized(topicMap)
        {
            for(Iterator iter = topicMap.values().iterator(); iter.hasNext();)
            {
                List listeners = (List) iter.next();

                for(int i = 0; i < listeners.size(); i++)
                {
                    Listener listener = (Listener) listeners.get(i);
                    if(listener.getId().equals(listenerId))
                    {
                        return listener;
                    }
                }
            }
        }

        return null;
    }

    /**
     * setThreadPool：设置发布隔离事件所用的线程池
     * 
     * @param threadPool
     *            threadPool
     */
    public void setThreadPool(ThreadPool threadPool)
    {
        this.threadPool = threadPool;
    }

}
