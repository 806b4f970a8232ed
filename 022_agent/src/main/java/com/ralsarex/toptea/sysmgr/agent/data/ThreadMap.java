/*
 * Holds two static maps from thread name to the DataInfo that thread is working on, readMap and
 * parMap, each with synchronized static put, get and remove methods that lock on the ThreadMap
 * class.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.util.HashMap;
import java.util.Map;

public class ThreadMap
{

    /*
     * threadName --> DataInfo
     */
    public static Map<String, DataInfo> readMap = new HashMap<String, DataInfo>();

    public synchronized static void addReadDataInfo(final String threadName,
            final DataInfo info)
    {
        readMap.put(threadName, info);
    }

    public synchronized static DataInfo getReadDataInfo(final String threadName)
    {
        return readMap.get(threadName);
    }

    public synchronized static void removeReadDataInfo(final String threadName)
    {
        readMap.remove(threadName);
    }

    /*
     * threadName --> DataInfo
     */
    public static Map<String, DataInfo> parMap = new HashMap<String, DataInfo>();

    public synchronized static void addParDataInfo(final String threadName,
            final DataInfo info)
    {
        parMap.put(threadName, info);
    }

    public synchronized static DataInfo getParDataInfo(final String threadName)
    {
        return parMap.get(threadName);
    }

    public synchronized static void removeParDataInfo(final String threadName)
    {
        parMap.remove(threadName);
    }
}
