/*
 * Test consumer for SyncStack that pops one element and then sleeps 500 ms, forever. It ends only
 * when interrupted during the sleep, because pop keeps waiting after an interrupt.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.impl;

class ReadThread implements Runnable
{
    private SyncStack stack;

    public ReadThread(SyncStack stack)
    {
        this.stack = stack;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                stack.pop();
                Thread.sleep(500);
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
