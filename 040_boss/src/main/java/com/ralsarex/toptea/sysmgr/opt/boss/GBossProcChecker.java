/*
 * Raises a critical abexit alarm when a managed object whose type belongs to the gboss_proc type
 * tree keeps reporting a live application state with a proc_count of "0". init collects the type
 * ids and then subscribes to the "performance" topic. onEvent picks out matching objects by the
 * type segment of their moId. The errors map carries each object's state from one event to the
 * next, so an object is alarmed once and then not again until it reports healthy.
 */
package com.ralsarex.toptea.sysmgr.opt.boss;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.AbstractListener;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceEvent;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.util.Line;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GBossProcChecker extends AbstractListener
{
    private static Log logger = LogFactory.getLog(GBossProcChecker.class);
    /**
     * Holds the ids, as strings, of gboss_proc and of every type that extends it directly or
     * through other types; stays null if init finds no gboss_proc type.
     */
    private Set bossAppTypes;
    /**
     * Keyed by moId; the value is the report time of the first zero count, or -1 once the object
     * has been alarmed.
     */
    private HashMap errors = new HashMap();
    private TopicEventCenter eventCenter;
    private AlarmManager alarmManager;
    private ConfigManager configManager;

    /**
     * Needs the config manager and event center setters to have run first; the subscription comes
     * last, after bossAppTypes is set.
     */
    public void init()
    {
        MetadataInfo type = configManager.findMetadataByType("gboss_proc");
        if (type == null)
        {
            logger.info("没有类型(gboss_proc)");
            return;
        }

        HashSet typeIds = new HashSet();
        typeIds.add(String.valueOf(type.getId()));
        loadSubTypes("gboss_proc", typeIds);
        this.bossAppTypes = typeIds;
        logger.debug(new StringBuffer()
            .append("类型(gboss_proc)的id=").append(typeIds).toString());
        eventCenter.addListener("performance", this);
    }

    /**
     * Walks the extends hierarchy depth first, adding each subtype's id and then recursing on that
     * subtype's type name; the set absorbs ids that are reached twice.
     */
    private void loadSubTypes(String superType, HashSet ss)
    {
        MetadataInfo[] manis = configManager.findMetadataByExtend(superType);
        for (int i = 0; i < manis.length; i++)
        {
            ss.add(String.valueOf(manis[i].getId()));
            loadSubTypes(manis[i].getType(), ss);
        }
    }

    public void destroy()
    {
    }

    public void onEvent(EventObject event)
    {
        ArrayList alarms = new ArrayList(0);
        PerformanceInfo[] infos = ((PerformanceEvent)event).getInfo();
        for (int i = 0; i < infos.length; i++)
        {
            final PerformanceInfo info = infos[i];
            String moId = info.getMoId();
            if (logger.isDebugEnabled())
                logger.debug(new StringBuffer().append("接受的事件: moId=").append(moId).toString());

            // The type is the segment between the last two dots: for "7.42.9", dot is 4, the dot
            // before it is at 1, and typeStr is "42"; for "42.9" the inner search returns -1, so
            // the segment starts at 0. A moId with no dot makes substring throw.
            int dot = moId.lastIndexOf('.');
            String typeStr = moId.substring(
                moId.lastIndexOf('.', dot - 1) + 1, dot);
            if (!this.bossAppTypes.contains(typeStr))
            {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuffer().append(moId).append(":").append(typeStr)
                        .append(", 不是gboss_proc").append(bossAppTypes).toString());
                continue;
            }
            // Only the first row is read below, so a report with no rows has nothing to judge.
            if (info.getTable().getRow() < 1)
            {
                if (logger.isDebugEnabled())
                    logger.debug("性能的行数为0");
                continue;
            }

            final Line line = info.getTable().getLine(0);
            String state = null;
            String proc_count = null;
            long time = 0;
            String[] names = info.getNames();
            // A column's index is used for both the row and the times array; the scan stops once
            // both columns are found.
            for (int j = 0; (state == null || proc_count == null) && j < names.length; j++)
            {
                if (names[j].equals("应用状态"))
                {
                    state = (String)line.get(j);
                }
                else if (names[j].equals("proc_count"))
                {
                    proc_count = (String)line.get(j);
                    time = info.getTimes()[j];
                }
            }
            if (logger.isDebugEnabled())
            {
                logger.debug(new StringBuffer().append(moId).append(", state=").append(state)
                    .append(", proc_count=").append(proc_count).toString());
            }

            // The object counts as down only if its state is present, non-empty and not the exited
            // value while proc_count is exactly "0"; any other report clears its entry.
            if (!"已退出".equals(state) && state != null && state.length() != 0 && "0".equals(proc_count))
            {
                Long tmp = (Long)errors.get(moId);
                if (tmp == null)
                {
                    // First zero count: record when it was seen and wait for later reports to
                    // confirm it.
                    this.errors.put(moId, new Long(time));
                    continue;
                }

                if (tmp.longValue() == -1)
                {
                    continue;
                }
                else
                {
                    // 3000 * 60 / 6 is 30000, in the units of getTimes(). For example, if the
                    // first zero count was at 100000, a report at 120000 still waits and one at
                    // 130000 raises the alarm.
                    if (time - tmp.longValue() < 3000 * 60 / 6)
                    {
                        continue;
                    }
                }

                // Marking the object before the alarm is built makes later reports skip it until
                // it recovers.
                this.errors.put(moId, new Long(-1));
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuffer().append(moId).append(", 异常退出").toString());

                EventInfo aInfo = new EventInfo();
                aInfo.setCode("abexit");
                aInfo.setContent("程序异常退出");
                aInfo.setSource("BOSS");
                aInfo.setGrade(AlarmManager.GRADE_CRITICAL);
                aInfo.setMoId(moId);
                aInfo.setTime(System.currentTimeMillis());
                alarms.add(aInfo);
            }
            else
            {
                if (logger.isDebugEnabled())
                    logger.debug(new StringBuffer().append(moId).append(", 正常").toString());
                // Removing the entry re-arms detection, so the next zero count starts a new wait.
                errors.remove(moId);
            }
        }

        if (alarms.size() != 0)
            this.alarmManager.alert((EventInfo[])alarms.toArray(new EventInfo[alarms.size()]));
    }

    /**
     * Returns true only for PerformanceEvent, the type that onEvent casts every event to.
     */
    public boolean accepts(EventObject event)
    {
        return event instanceof PerformanceEvent;
    }

    public void setAlarmManager(AlarmManager alarmManager)
    {
        this.alarmManager = alarmManager;
    }

    public void setConfigManager(ConfigManager configManager)
    {
        this.configManager = configManager;
    }

    public void setEventCenter(TopicEventCenter eventCenter)
    {
        this.eventCenter = eventCenter;
    }
}
