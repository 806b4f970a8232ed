/*
 * Test producer for SyncStack that pushes a new object every second, forever. An interrupt during
 * the sleep ends it, while an interrupt inside push is only printed and push keeps waiting.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.impl;

class WriteThread implements Runnable
{

    private SyncStack stack;

    public WriteThread(SyncStack stack)
    {
        this.stack = stack;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                stack.push(new Object());
                Thread.sleep(1000);
            } catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ie)
            {
                ie.printStackTrace();
            }
        }
    }
}
