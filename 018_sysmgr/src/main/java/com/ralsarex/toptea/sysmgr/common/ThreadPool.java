/*
 * Wraps a PooledExecutor capped at the given thread count and keeps its own count of idle workers,
 * so callers can read how many threads are busy. addThread queues a task; destroy lets already
 * queued tasks finish before the pool stops.
 */
package com.ralsarex.toptea.sysmgr.common;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadPool
{
  private Log logger = LogFactory.getLog(getClass());

  private int numIdle;

  private PooledExecutor executor;

  public ThreadPool(int _maxPoolSize)
  {
    executor = new PooledExecutor(_maxPoolSize) {

      // A worker counts as idle from entering getTask until it returns, with or without a task;
      // finally undoes the increment even when the wait is interrupted.
      protected Runnable getTask() throws InterruptedException {
        try
        {
          synchronized (ThreadPool.this)
          {
            ++ThreadPool.this.numIdle;
          }
          return super.getTask();
        } finally {
          synchronized (ThreadPool.this) {
            --ThreadPool.this.numIdle;
          }
        }
      }
    };
  }

  public void destroy()
  {
    this.executor.shutdownAfterProcessingCurrentlyQueuedTasks();
  }

  public void addThread(Runnable task)
  {
    try
    {
      this.executor.execute(task);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      this.logger.error("Thread was interrupted.", ex);
    }
  }

  public void setKeepAliveTime(long msecs)
  {
    this.executor.setKeepAliveTime(msecs);
  }

  public void setMaximumPoolSize(int newMaximum)
  {
    this.executor.setMaximumPoolSize(newMaximum);
  }

  public void setMinimumPoolSize(int newMinimum)
  {
    this.executor.setMinimumPoolSize(newMinimum);
  }

  public int getMaximumPoolSize()
  {
    return this.executor.getMaximumPoolSize();
  }

  public synchronized int getNumActive()
  {
    // A pool of 5 threads with 2 waiting in getTask reports 3 active.
    return (this.executor.getPoolSize() - this.numIdle);
  }

  public synchronized int getNumIdle()
  {
    return this.numIdle;
  }
}
