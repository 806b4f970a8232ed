/*
 * Replaces popAll with one listener.popAll call, then checks the batch against maxSize. A batch
 * over the limit is returned as null; otherwise the current time in milliseconds is put first as a
 * Long.
 */
package com.ralsarex.toptea.sysmgr.web;

import com.ralsarex.toptea.sysmgr.event.impl.QueuedListener;

import java.util.List;

public class QueuedListenerDelegate2 extends QueuedListenerDelegate {
  private int maxSize = 500;
  /**
   * 一次把所有的都取出来
   * @param listenerId String
   * @return List
   */
  public List popAll(String listenerId) {
    // Stays null for an unknown listener, unlike the parent's empty list. With maxSize 500, a
    // batch of 501 gives null, while 500 gives 501 entries, timestamp first.
    List result = null;
    QueuedListener listener = getQueuedListener(listenerId);
    if (listener != null) {
      result = listener.popAll();
      if(result.size() > maxSize)
      	{
      		result = null;
      	}
      else
      	{
      		result.add(0,new Long(System.currentTimeMillis()));
      	}
    }
    return result;
  }
  
  public int getMaxSize() 
  	{
  		return maxSize;
  	}
  
  public void setMaxSize(int maxSize) 
  	{
  		this.maxSize = maxSize;
  	}

}
