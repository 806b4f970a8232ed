package com.ralsarex.toptea.sysmgr.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * <p>
 * Title:事件侦听器
 * </p>
 * <p>
 * Description:处理一定的事件，可能产生另外的事件
 * </p>
 */
public interface Listener extends EventListener
{
    /**
     * 得到ID
     * 
     * @return ID
     */
    String getId();

    /**
     * 当receive到一个事件的时候
     * 
     * @param _event
     *            _event
     */
    void onEvent(EventObject _event);

    /**
     * 判断是否接受该事件
     * 
     * @param event
     *            事件
     * @return 是否接受该事件
     */
    boolean accepts(EventObject event);
}
