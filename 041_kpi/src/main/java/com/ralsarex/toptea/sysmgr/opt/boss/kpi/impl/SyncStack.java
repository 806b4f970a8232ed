/*
 * Bounded blocking queue shared by producer and consumer threads. push waits while the list holds
 * maxLen items, and pop waits while the list is empty, both under this object's monitor. Each
 * notifyAll wakes the other side. pop removes index 0, so items leave in the order they were
 * pushed.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.impl;

import java.util.ArrayList;

/**
 * 同步堆栈，用于生产者消费者
 */
public class SyncStack
{
    private ArrayList list;
    /**
     * The no-argument constructor keeps this default of 1000.
     */
    private int maxLen = 1000;

    public SyncStack(int len)
    {
        if (len <= 0)
        {
            throw new RuntimeException("非法的堆栈长度");
        }
        this.list = new ArrayList();
        this.maxLen = len;
    }

    public SyncStack()
    {
        list = new ArrayList();
    }

    public synchronized void push(Object obj)
    {

        while (list.size() == maxLen)
        {
            try
            {
                System.out.println("堆栈已经满了");
                // An interrupt is only printed and the wait resumes, so interrupting a blocked
                // caller does not release it. pop behaves the same way.
                wait();
            } catch (InterruptedException ie)
            {
                ie.printStackTrace();

            }
        }
        list.add(obj);
        this.notifyAll();
    }

    public synchronized Object pop()
    {
        while (list.size() == 0)
        {
            try
            {
                wait();
            } catch (InterruptedException ie)
            {
                ie.printStackTrace();

            }
        }
        Object obj = null;
        obj = list.remove(0);
        this.notifyAll();
        return obj;
    }
    
    public synchronized void clear(){
        list.clear();
    }

    public static void main(String[] args)
    {
        // Demo run with 200 reader and 200 writer threads on one stack of capacity 10.
        SyncStack st = new SyncStack(10);
        for (int i = 0; i < 200; ++i)
        {
            new Thread(new ReadThread(st)).start();
            new Thread(new WriteThread(st)).start();
        }
    }

}
