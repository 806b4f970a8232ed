/*
 * Stores and reads action messages in the tf_tt_action_message table through Spring's
 * JdbcTemplate. init registers an anonymous listener on the __action_exec_info topic, which
 * ActionEventCenterImpl.sendMessage publishes to, so each message sent that way and marked for
 * saving is inserted by save. setEventCenter must be called before init. The JdbcDaoSupport data
 * source must be set before any query runs.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.impl;

import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMessage;
import com.ralsarex.toptea.sysmgr.actionmgmt.IActionEventCenter;
import com.ralsarex.toptea.sysmgr.actionmgmt.IActionMessageDAO;
import com.ralsarex.toptea.sysmgr.event.Listener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EventObject;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class ActionMessageDAO extends JdbcDaoSupport implements IActionMessageDAO
{
    private IActionEventCenter actionEventCenter;

    public void init()
    {
        Listener eventResultListener = new Listener()
        {
            public boolean accepts(EventObject event)
            {
                return event instanceof ActionMessage;
            }

            public String getId()
            {
                // Id built from the listener's class and hash code, so each registered instance
                // gets its own id.
                return this.getClass() + "@" + Integer.toHexString(this.hashCode());
            }

            public void onEvent(EventObject event)
            {
                ActionMessage e = (ActionMessage) event;
                if (!e.isSaveToDb())
                {
                    return;
                }
                // These checks run outside the try block, so the NullPointerException for an empty
                // action id or message escapes onEvent to its caller instead of reaching the error
                // log below.
                if (e.getActionId() == null || e.getActionId().equals(""))
                {
                    throw new NullPointerException("ACTION_ID不能为空");
                }
                if (e.getMessage() == null || e.getMessage().equals(""))
                {
                    throw new NullPointerException("MESSAGE不能为空");
                }

                try
                {
                    save(e);
                }
                catch (Exception ex)
                {
                    // Database failures are only logged; the publisher is not told that the insert
                    // failed.
                    logger.error("动作消息入库失败", ex);
                }

            }
        };
        actionEventCenter.addListener("__action_exec_info", eventResultListener);
    }

    /**
     * @param actionEventCenter
     *            the actionEventCenter to set
     */
    public void setEventCenter(IActionEventCenter actionEventCenter)
    {
        this.actionEventCenter = actionEventCenter;
    }

    public List findByActionId(String actionId)
    {
        String sql = "select action_id,category,message,time from tf_tt_action_message where action_id=? order by time asc";
        List list = this.getJdbcTemplate().query(sql, new Object[]
        { actionId }, new EventRowMapper());
        // An empty result is returned as null, not as an empty list, so callers must check for
        // null.
        if (list != null && list.size() >= 1)
        {
            return list;
        }
        return null;
    }

    /**
     * 保存动作信息
     * @param eventInfo
     * @return
     */
    public int save(ActionMessage eventInfo)
    {
        String sql = "insert into tf_tt_action_message(action_id,category,message,time) values(?,?,?,?)";

        // The defaults are written back into the passed message, so after save its category is
        // never null and its time is set.
        if (eventInfo.getCategory() == null)
        {
            eventInfo.setCategory("");
        }

        if (eventInfo.getTime() == null)
        {
            eventInfo.setTime(new Timestamp(System.currentTimeMillis()));
        }
        // Returns the row count that JdbcTemplate.update reports for the insert.
        return this.getJdbcTemplate().update(
                sql,
                new Object[]
                { eventInfo.getActionId(), eventInfo.getCategory(), eventInfo.getMessage(),
                        eventInfo.getTime() });

    }

    class EventRowMapper implements RowMapper
    {
        public Object mapRow(ResultSet rs, int index) throws SQLException
        {
            // The mapper instance, not the DAO, becomes the event source of each rebuilt message.
            ActionMessage event = new ActionMessage(this, rs.getString("action_id"), rs
                    .getString("message"));
            event.setCategory(rs.getString("category"));
            event.setTime(rs.getTimestamp("time"));

            return event;
        }
    }
}
