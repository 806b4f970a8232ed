/*
 * Buffers objects first-in, first-out, using the queue's own monitor as the lock. push appends,
 * pop takes the oldest, and popAll drains everything and resets the lifecycle counter, so draining
 * the queue regularly keeps LifeCycleManager from removing this listener.
 */
package com.ralsarex.toptea.sysmgr.event.impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Title:有队列的监听器
 * </p>
 * <p>
 * Description:适合于一个listener处理多个event，以异步的方式
 * </p>
 */
public abstract class QueuedListener extends LifeCycleListener
{
    LinkedList queue = new LinkedList();

    /**
     * push：对象入队列
     * 
     * @param object
     *            object
     */
    public void push(Object object)
    {
        synchronized(queue)
        {
            queue.add(object);
        }
    }

    /**
     * pop：出队列，返回先进入的对象
     * 
     * @return Object
     */
    public Object pop()
    {
        Object o;

        synchronized(queue)
        {
            // removeFirst throws NoSuchElementException on an empty queue.
            o = queue.removeFirst();
        }

        return o;
    }

    /**
     * size：返回队列大小
     * 
     * @return int
     */
    public int size()
    {
        return queue.size();
    }

    /**
     * popAll：取出队列中所有的对象，并重置计数
     * 
     * @return List
     */
    public List popAll()
    {
        List result = new ArrayList();

        synchronized(queue)
        {
            // The lock is held across the size read and the pops, so concurrent pushes wait and
            // the count stays exact; pop re-enters the same monitor.
            int size = size();

            for(int i = 0; i < size; i++)
            {
                result.add(pop());
            }
        }

        this.resetCounter();
        return result;
    }
}
