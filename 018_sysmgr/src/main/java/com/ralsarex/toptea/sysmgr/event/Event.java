package com.ralsarex.toptea.sysmgr.event;

import java.util.EventObject;

/**
 * <p>
 * Title:描述平台的内部事件
 * </p>
 */
public class Event extends EventObject
{
    private Object content;

    /**
     * 构造方法
     * 
     * @param source
     *            事件的触发点
     * @param _content
     *            事件的内容
     */
    public Event(Object source, Object _content)
    {
        // EventObject rejects a null source; the content is kept as given and may be null.
        super(source);
        this.content = _content;
    }

    /**
     * getContent：返回事件的内容
     * 
     */
    public Object getContent()
    {
        return this.content;
    }
}
