/*
 * Buffers objects in a concurrent queue, and once start() has launched a background thread, moves
 * them every 500 ms into a list that is passed to processQueue, an empty hook for subclasses to
 * override. The number of objects taken out is capped by a static permit counter that starts at
 * 100 and is shared by every ThreadQueue instance. acquire takes one permit for each object
 * polled, and a permit comes back only through release, which the drain loop calls when the queue
 * runs dry and callers otherwise call themselves.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadQueue<T> {
    
    private Log logger = LogFactory.getLog(ThreadQueue.class);

    /**
     * Pending objects; addQueue offers to this queue and the processing thread polls from it.
     */
    private ConcurrentLinkedQueue<T> objQueue = new ConcurrentLinkedQueue<T>();

    private ReadWriteLock queueLock = new ReentrantReadWriteLock(false);
    
    //信号量，使用运行线程数量
    private static AtomicInteger semaphore = new AtomicInteger(100);
    /**
     * The processing loop keeps running while this is false.
     */
    boolean isStop = false;
    
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();
    
    private ProcessThread processThread;
    
    /**
     * Each call creates and starts a new processing thread, so the queue should be started only
     * once.
     */
    public void start() {
        logger.debug("启动线程处理队列监听");
        this.processThread = new ProcessThread();
        Thread thread = new Thread(this.processThread);
        thread.start();
    }
    
    /**
     * Null objects are ignored, and so is an object already queued by equals; contains scans the
     * whole queue on every call.
     */
    public void addQueue(T obj) {
        if(obj == null) {
            return;
        }
        if (objQueue.contains(obj)) {
            return;
        } else {
            logger.debug("添加到线程队列");
            objQueue.offer(obj);
        }
    }
    
    /**
     *  处理队列线程
     */
    private class ProcessThread implements Runnable {
        
        private List<T> proList = new ArrayList<T>();
        
        public void run() {
            while(!isStop) {
                // With no permits left, nothing can be taken, so the thread sleeps and tries
                // again.
                if(semaphore.intValue() == 0) {
                    logger.warn("动作的处理数达到最大值100");
                    try {
                        Thread.sleep(500);
                        continue;
                    } catch (InterruptedException e) {
                        logger.error(e);
                        e.printStackTrace();
                    }
                }
                T obj = null;
                queueLock.readLock().lock();
                // A permit is taken before each object is polled into proList; draining stops once
                // none is left, and the rest stays queued for a later pass.
                while(acquire()) {//lock 尝试获取许可
                    if((obj = objQueue.poll()) == null) {
                        release();
                        break;
                    }
                    proList.add(obj);
                }
                queueLock.readLock().unlock();
                // The list is handed to the hook whether or not anything new was polled in this
                // pass.
                processQueue(proList);//继续处理
                try{
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logger.error(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hook called once per pass with the objects taken so far; this class does nothing with them.
     */
    protected void processQueue(List<T> proList) {
        
    }

    public int getQueueSize() {
        return objQueue.size();
    }

    /**
     * 释放许可
     */
    public void release() {
        // Keeps the shared count from going above its starting value of 100, so extra release
        // calls have no effect.
        if (ThreadQueue.semaphore.intValue() >= 100) {
            logger.debug("释放许可,信号量达到最大数：" + 100);
            return;
        }
        
        semaphore.incrementAndGet();
        logger.debug("释放许可，当前许可数：" + semaphore.intValue());
    }

    /**
     * Compare-and-set loop: it reads the count and stores count minus one only if no other thread
     * changed it in between, retrying otherwise. For example, if 3 is read and still held, it
     * writes 2 and returns true, and at 0 or below it returns false.
     */
    public boolean acquire() {
        int current;
        do {
            current = ThreadQueue.semaphore.get();
            if (current <= 0) {
                logger.debug("信号量为0，无法获取许可");
                return false;
            }
        } while (!semaphore.compareAndSet(current, current - 1));
        logger.debug("获取许可，当前许可数:" + (current - 1));
        return true;
    }
}
