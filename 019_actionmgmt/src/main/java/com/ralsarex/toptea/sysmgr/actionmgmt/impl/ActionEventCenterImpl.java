/*
 * Implements the action event center by forwarding listener registration, lookup and publishing to
 * an injected TopicEventCenter, which must be set through setEventCenter before any other call.
 * Three helpers publish on fixed topics. sendMessage uses __action_exec_info, where
 * ActionMessageDAO listens in order to store messages. fireTrigger uses __action_trigger, and
 * fireStatusChanged uses __action_status.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.impl;

import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMapEvent;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMessage;
import com.ralsarex.toptea.sysmgr.actionmgmt.IActionEventCenter;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;

public class ActionEventCenterImpl implements IActionEventCenter
{
    private TopicEventCenter eventCenter;

    public void setEventCenter(TopicEventCenter eventCenter)
    {
        this.eventCenter = eventCenter;
    }

    public void addListener(String topic, Listener listener)
    {
        eventCenter.addListener(topic, listener);
    }

    public void addListener(String topic, Listener listener, boolean allowDuplication)
    {
        eventCenter.addListener(topic, listener, allowDuplication);
    }

    public void addListener(Listener listener)
    {
        eventCenter.addListener(listener);
    }

    public void addListener(Listener listener, boolean allowDuplication)
    {
        eventCenter.addListener(listener, allowDuplication);
    }

    public void publishEvent(String topic, EventObject event)
    {
        eventCenter.publishEvent(topic, event);
    }

    public void publishEvent(String topic, EventObject event, boolean isAsyn)
    {
        eventCenter.publishEvent(topic, event, isAsyn);
    }

    public Listener getListener(String listenerId)
    {
        return eventCenter.getListener(listenerId);
    }

    public void removeListener(Listener listener)
    {
        eventCenter.removeListener(listener);
    }

    public Enumeration listeners()
    {
        return eventCenter.listeners();
    }

    public void publishEvent(EventObject event)
    {
        eventCenter.publishEvent(event);
    }

    public void publishEvent(EventObject event, boolean isAsyn)
    {
        eventCenter.publishEvent(event, isAsyn);
    }

    public void sendMessage(ActionMessage event)
    {
        // Stamps the current time only when none is set, so a time supplied by the caller is kept;
        // ActionMessageDAO.save applies the same default.
        if (event.getTime() == null)
        {
            event.setTime(new Timestamp(System.currentTimeMillis()));
        }

        eventCenter.publishEvent("__action_exec_info", event);
    }

    public String[] fireTrigger(String topic, ActionMapEvent mapEvent)
    {
        if (mapEvent == null)
        {
            // A null event publishes nothing and returns null rather than an empty array.
            return null;
        }
        mapEvent.setTopic(topic);
        // Published with isAsyn false, and the sid array is read from the same event object
        // afterwards, so the caller gets whatever the event holds once publishEvent returns.
        eventCenter.publishEvent("__action_trigger", mapEvent, false);
        return mapEvent.getSid();
    }

    public void fireStatusChanged(String actionId, int status, String detail)
    {
        // Listeners get the status as an Integer under the key status, with actionId and detail
        // passed as given (either may be null); the event source is this center.
        HashMap m = new HashMap();
        m.put("actionId", actionId);
        m.put("status", new Integer(status));
        m.put("detail", detail);
        eventCenter.publishEvent("__action_status", new MapEvent(this, m));
    }

}
