package com.ralsarex.toptea.sysmgr.event;

import java.util.Map;

/**
 * 内容为键值表的平台内部事件
 */
public class MapEvent extends Event
{
    /**
     * 构造方法
     * 
     * @param source
     *            事件的触发点
     * @param map
     *            事件的内容
     */
    public MapEvent(Object source, Map map)
    {
        super(source, map);
    }

    /**
     * 返回事件的内容
     */
    public Map getMap()
    {
        return (Map) getContent();
    }

    /**
     * 返回事件内容中键对应的值
     */
    public Object get(Object key)
    {
        return getMap().get(key);
    }
}
