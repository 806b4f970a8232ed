package com.ralsarex.toptea.sysmgr.event;

/**
 * Title:自定义事件的一些常量
 * 
 */
public class EventConstants
{

    /**
     * 默认的事件主题
     */
    public static final String DEFAULT_TOPIC = "default";
    /**
     * Agent事件主题
     */
    public static final String AGENT_TOPIC = "agent";
    /**
     * 性能事件主题
     */
    public static final String PERFORMANCE_TOPIC = "performance";
}
