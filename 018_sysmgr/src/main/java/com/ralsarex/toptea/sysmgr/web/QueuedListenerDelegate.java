/*
 * Looks up a listener by id in the injected TopicEventCenter and, when it is a QueuedListener,
 * pops one queued message, drains all of them, or reports the queue length. setEventCenter must be
 * called before any public method, because getQueuedListener dereferences the center directly.
 * Unknown ids and listeners of another type are handled alike: pop gives null, size gives 0 and
 * popAll gives an empty list.
 */
package com.ralsarex.toptea.sysmgr.web;

import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.QueuedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueuedListenerDelegate {
  private TopicEventCenter eventCenter;
  private Log logger = LogFactory.getLog(getClass());
  public QueuedListenerDelegate() {
  }


  public void setEventCenter(TopicEventCenter center) {
    this.eventCenter = center;
  }

  /**
   * 只弹出一条消息,如果出错,返回null
   * @param listenerId String
   * @return Object
   */
  public Object pop(String listenerId) {
    QueuedListener listener = getQueuedListener(listenerId);
    if (listener != null) {
      return listener.pop();
    }
    return null;
  }

  /**
   * 返回队列消息的当前长度
   * @param listenerId String
   * @return int
   */
  public int size(String listenerId) {
    QueuedListener listener = getQueuedListener(listenerId);
    if (listener != null) {
      return listener.size();
    }
    return 0;
  }

  /**
   * 一次把所有的都取出来
   * @param listenerId String
   * @return List
   */
  public List popAll(String listenerId) {
    // Immutable shared empty list, returned when no queued listener is found, so callers must not
    // add to it.
    List result = Collections.EMPTY_LIST;
    QueuedListener listener = getQueuedListener(listenerId);
    if (listener != null) {
      result = new ArrayList();
      // The length is read once before the loop, so messages queued while draining stay for the
      // next call and the result holds exactly that many pops.
      int size = size(listener);
      for (int i = 0; i < size; i++) {
        result.add(pop(listener));
      }
      // Runs only after a drain, and only when a queued listener was found.
      listener.resetCounter();
      return result;
    }
    return result;
  }



 /**
   * 返回队列消息的当前长度
   * @param q QueuedListener
   * @return int
   */
  private int size(QueuedListener q) {
    return q.size();
  }

  /**
   * 只弹出一条消息,如果出错,返回null
   * @param q QueuedListener
   * @return Object
   */
  private Object pop(QueuedListener q) {
    return q.pop();
  }

  protected QueuedListener getQueuedListener(String listenerId) {
    Listener listener = eventCenter.getListener(listenerId);
    if (listener == null) {
      return null;
    }
    if (listener instanceof QueuedListener) {
      return (QueuedListener) listener;
    }
    // A listener of another type is logged at debug level and then treated as absent.
    logger.debug(
        "该监听器的类型不是QueuedListener ,listenerId = " + listenerId);
    return null;
  }
}
