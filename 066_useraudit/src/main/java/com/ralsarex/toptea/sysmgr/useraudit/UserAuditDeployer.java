/*
 * Turns login-audit text reported by remote hosts into logon, logout and failed-login records,
 * checks them against per-host allow rules, raises alarms and stores them. For each host, three
 * Date[2] watermarks hold the last stored time at index 0 and the newest time seen in the current
 * batch at index 1. The alarm and check methods skip records at or before index 0, and
 * updateLogger writes index 1 out and then moves it into index 0. Rules and audit switches live in
 * checkMap and auditState, which are loaded from tables and are written table-first. The data
 * source, event center, config manager and alarm manager must all be set before init.
 */
package com.ralsarex.toptea.sysmgr.useraudit;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteScriptDeployer;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * getTopic answers TOPIC for every order, and init subscribes a listener on that same topic, so
 * incoming Packet events from hosts are handled through parseEvent and dealWithData.
 */
public final class UserAuditDeployer extends RemoteScriptDeployer
{
    /**
     * The class name serves as the topic string for both getTopic and the listener that init
     * registers, so the two stay in step without a separate constant.
     */
    public static final String TOPIC = UserAuditDeployer.class.getName();

    /**
     * Injected through setEventCenter and used only by init to subscribe; init fails if it is
     * still null.
     */
    private TopicEventCenter eventCenter = null;

    /**
     * Injected through setCm; dealWithData uses it to resolve a packet's host id into a MoInfo and
     * drops the packet if none is found.
     */
    private ConfigManager cm = null;

    /**
     * Injected through setFm; receives every alarm batch built by sendAlarm and by checkLogger.
     */
    private AlarmManager fm = null;

    /**
     * Every table read and write opens its own connection here and closes it through
     * BeanUtil.closeResource; main assigns it directly for a stand-alone run.
     */
    private DataSource source;

    private Category logger = Category.getInstance(this.getClass());

    /**
     * Logout watermark per host id as {last stored logout time, newest logout time in the batch
     * being handled}. It is filled by loadLastPoint, raised by checkLogger and persisted and
     * shifted by updateLogger; getLastLogoutDate hands out the same array object.
     */
    private Map lastLogoutMap = new HashMap();

    /**
     * Logon watermark per host id, in the same {stored, pending} layout as lastLogoutMap;
     * checkLogger raises index 1 and updateLogger stores it and moves it into index 0.
     */
    private Map lastLogonMap = new HashMap();

    /**
     * Failed-login watermark per host id, in the same {stored, pending} layout; only sendAlarm
     * raises index 1, because only error batches carry failure records.
     */
    private Map lastLogFailMap = new HashMap();

    /**
     * Host id to the LogonLogger list from that host's most recent batch only; updateLogger
     * replaces the entry on each batch, and getLogonLogger filters it for queries. Logons are kept
     * here rather than written to a table.
     */
    private Map logonMap = new HashMap();

    /**
     * Host id to an ordered AuditRole list, plus the keys "*" and "-" whose lists getRoles places
     * before and after every host's own list. Every reader and writer synchronizes on this map
     * object.
     */
    private Map checkMap = new HashMap();

    /**
     * Host id to its Boolean audit switch; every reader treats a missing entry as off. Single
     * calls are synchronized by the wrapper, but a clear-and-refill still needs the map's own
     * lock.
     */
    private Map auditState = Collections.synchronizedMap(new HashMap());

    /**
     * These are the only table names getLogger splices into SQL text; a requested type is mapped
     * onto one of these entries rather than being used as given.
     */
    private static final String[] LOGGER_TABLES =
    { "USER_AUDIT_LOGIN", "USER_AUDIT_LOGIN_FAILED" };

    /**
     * Case-insensitive lookup that returns the array's own spelling, so "user_audit_login" yields
     * "USER_AUDIT_LOGIN"; any other input, including one that differs only in length, yields null.
     */
    private static String getLoggerTable(String type)
    {
        for (int i = 0; i < LOGGER_TABLES.length; i++)
        {
            if (LOGGER_TABLES[i].equalsIgnoreCase(type))
            {
                return LOGGER_TABLES[i];
            }
        }
        return null;
    }

    /**
     * A host with no loaded or stored switch reads as false, which matches how sendAlarm and
     * checkLogger treat a missing entry.
     */
    public boolean getState(String hostId)
    {
        Boolean state = (Boolean) auditState.get(hostId);
        if (state == null)
        {
            return false;
        }
        return state.booleanValue();
    }

    /**
     * Returns the live watermark array, not a copy, or null for a host never loaded from the table
     * nor seen in a batch.
     */
    public Date[] getLastLogonDate(String agentId)
    {
        return (Date[]) lastLogonMap.get(agentId);
    }

    public Date[] getLastLogoutDate(String agentId)
    {
        return (Date[]) lastLogoutMap.get(agentId);
    }

    public Date[] getLastLogFailDate(String agentId)
    {
        return (Date[]) lastLogFailMap.get(agentId);
    }

    /**
     * Holds the logons from the host's last handled batch; the value is null before the first
     * batch and an empty list after an error batch.
     */
    public List getLogonList(String agentId)
    {
        return (List) logonMap.get(agentId);
    }

    /**
     * Rewrites the host's row as a delete followed by an insert, committed together; auditState
     * changes only after the commit succeeds. On any failure the exception is logged and the
     * in-memory switch keeps its old value.
     */
    public void setState(String hostId, boolean state)
    {
        Connection con = null;
        PreparedStatement ps = null;
        try
        {
            con = source.getConnection();
            ps = con
                    .prepareStatement("delete td_tt_host_audit_state where host_id=?");
            ps.setString(1, hostId);
            ps.executeUpdate();
            ps.close();
            ps = con
                    .prepareStatement("insert into td_tt_host_audit_state(host_id,status) values(?,?)");
            ps.setString(1, hostId);
            ps.setBoolean(2, state);
            ps.executeUpdate();
            con.commit();
            auditState.put(hostId, new Boolean(state));
        }
        catch (Exception e)
        {
            logger.error("", e);
        }
        finally
        {
            BeanUtil.closeResource(ps, con);
        }
    }

    /**
     * The order of steps matters. Watermarks load before the listener subscribes, so the first
     * report is compared against stored times. Rules and switches load after it, so a report
     * arriving in between finds no roles and treats audit as off.
     */
    public void init()
    {
        loadLastPoint();
        Listener listener = new Listener()
        {
            public String getId()
            {
                // The listener's identity string, which distinguishes this anonymous instance from
                // other listeners.
                return this.toString();
            }

            public void onEvent(EventObject event)
            {
                try
                {
                    // A parse failure is logged with its cause and then rethrown, so whatever the
                    // event center does with listener exceptions still applies.
                    parseEvent(event);
                }
                catch (RuntimeException ex)
                {
                    logger.warn("UserAudit解析失败", ex);
                    throw ex;
                }
            }

            public boolean accepts(EventObject event)
            {
                // Accepts every event on the topic; parseEvent is what discards events that are
                // not Packets.
                return true;
            }

        };
        eventCenter.addListener(TOPIC, listener);
        initHostAuditRole();
    }

    /**
     * Rebuilds checkMap and auditState from their tables, each under its own lock so readers never
     * see a half-filled map. indexNo (column 7) is used only through the ORDER BY, which fixes
     * each host's list order and therefore the match priority in checkLogger.
     */
    public void initHostAuditRole()
    {
        Connection con = null;
        PreparedStatement ps = null;
        try
        {
            con = source.getConnection();
            String sql = "select host_id,host_net,service_name,HOST,USER_ID,net,indexNo,allow,save from td_tt_host_audit_role order by host_id,indexNo";
            ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            synchronized (checkMap)
            {
                // Clearing and refilling happen inside one lock, but if reading fails partway
                // through, the map keeps only the rows read so far.
                checkMap.clear();
                while (rs.next())
                {
                    AuditRole role = new AuditRole();
                    role.serverId = rs.getString(1);
                    role.serverNet = rs.getString(2);
                    role.serviceName = rs.getString(3);
                    role.host = rs.getString(4);
                    role.user = rs.getString(5);
                    role.net = rs.getString(6);
                    role.allow = rs.getBoolean(8);
                    role.save = rs.getBoolean(9);
                    // Rows arrive sorted by host and indexNo, so appending keeps each host's list
                    // in saved order; for example, indexNo 0, 1, 2 become list positions 0, 1, 2.
                    List l = (List) checkMap.get(role.serverId);
                    if (l == null)
                    {
                        l = new ArrayList();
                        checkMap.put(role.serverId, l);
                    }
                    l.add(role);
                    logger.debug("load role ....");
                }
            }
            ps.close();
            sql = "select host_Id,status from td_tt_host_audit_state";
            ps = con.prepareStatement(sql);
            rs = ps.executeQuery();
            // The synchronized wrapper guards only single calls, so the whole clear-and-fill
            // sequence is held under the map's lock.
            synchronized (auditState)
            {
                auditState.clear();
                while (rs.next())
                {
                    auditState.put(rs.getString(1), new Boolean(rs
                            .getBoolean(2)));
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        finally
        {
            BeanUtil.closeResource(ps, con);
        }
    }

    /**
     * Fills the three watermark maps from user_audit_last_date, with index 1 left empty. Rows with
     * any type other than logout, logFail or logon are ignored, and a later row for the same host
     * and type replaces an earlier one. A failure is only logged, leaving the maps partly filled.
     */
    private void loadLastPoint()
    {
        Connection con = null;
        PreparedStatement ps = null;
        try
        {
            con = source.getConnection();
            String sql = "select agent_id,last_date,type from user_audit_last_date";
            ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                String agentId = rs.getString(1);
                Date lastDate = rs.getTimestamp(2);
                String type = rs.getString(3);
                if ("logout".equals(type))
                {
                    lastLogoutMap.put(agentId, new Date[]
                    { lastDate, null });
                }
                else if ("logFail".equals(type))
                {
                    lastLogFailMap.put(agentId, new Date[]
                    { lastDate, null });
                }
                else if ("logon".equals(type))
                {
                    lastLogonMap.put(agentId, new Date[]
                    { lastDate, null });
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
        }
        finally
        {
            BeanUtil.closeResource(ps, con);
        }
    }

    public void setFm(AlarmManager fm)
    {
        this.fm = fm;
    }

    public void setSource(DataSource source)
    {
        this.source = source;
    }

    /**
     * Logons are served from memory through getLogonLogger. Other types must map to a whitelisted
     * table and return a header row of column names followed by data rows; an unknown type or a
     * database failure returns null.
     */
    public String[][] getLogger(LoggerFilter filter)
    {
        if ("user_audit_logon".equalsIgnoreCase(filter.getType()))
        {
            return getLogonLogger(filter);
        }
        String table = getLoggerTable(filter.getType());
        if (table == null)
        {
            logger.warn("unknown logger type:" + filter.getType());
            return null;
        }
        // Only non-empty filter fields add a condition, each with a placeholder. For example, a
        // user id plus service "ft" gives "select * from USER_AUDIT_LOGIN where agent_id=? and
        // user_id=? and service_name like ? order by login_time desc" with parameters agentId, the
        // user id and "ft%".
        List params = new ArrayList();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(table).append(
                " where agent_id=?");
        params.add(filter.getAgentId());
        if (filter.getUserId() != null && filter.getUserId().length() != 0)
        {
            sql.append(" and user_id=?");
            params.add(filter.getUserId());
        }
        if (filter.getServiceName() != null
                && filter.getServiceName().length() != 0)
        {
            sql.append(" and service_name like ?");
            params.add(filter.getServiceName() + "%");
        }
        if (filter.getAddresses() != null && filter.getAddresses().length() != 0)
        {
            sql.append(" and addresses like ?");
            params.add("%" + filter.getAddresses() + "%");
        }
        // Both date bounds are passed as text and converted by the database with the 'yyyy-mm-dd'
        // pattern, so the filter strings must use that form.
        if (filter.getLoginTimeStart() != null
                && filter.getLoginTimeStart().length() != 0)
        {
            sql.append(" and login_time>=to_date(?,'yyyy-mm-dd')");
            params.add(filter.getLoginTimeStart());
        }
        if (filter.getLoginTimeEnd() != null
                && filter.getLoginTimeEnd().length() != 0)
        {
            sql.append(" and login_time<=to_date(?,'yyyy-mm-dd')");
            params.add(filter.getLoginTimeEnd());
        }
        sql.append(" order by login_time desc");
        if (logger.isDebugEnabled())
        {
            logger.debug("SQL:" + sql);
        }
        Connection con = null;
        PreparedStatement ps = null;
        String[][] values = null;
        try
        {
            con = source.getConnection();
            ps = con.prepareStatement(sql.toString());
            // Every parameter is bound as a string, in the same order its condition was appended
            // above.
            for (int i = 0; i < params.size(); i++)
            {
                ps.setString(i + 1, (String) params.get(i));
            }
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            List l = new ArrayList();
            String[] head = null;
            // Row 0 holds the column names from the result metadata, so callers take headers from
            // values[0] and data from values[1] onward.
            head = new String[md.getColumnCount()];
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                head[i - 1] = md.getColumnName(i);
            }
            l.add(head);
            while (rs.next())
            {
                String[] value = new String[md.getColumnCount()];
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    value[i - 1] = rs.getString(i);
                    // SQL NULLs become empty strings, so no cell in the returned array is null.
                    if (value[i - 1] == null)
                    {
                        value[i - 1] = "";
                    }
                }
                l.add(value);
            }
            values = new String[l.size()][];
            l.toArray(values);
            return values;
        }
        catch (Exception e)
        {
            logger.error("", e);
        }
        finally
        {
            BeanUtil.closeResource(ps, con);
        }
        // This is reached only after an exception, when values is still null.
        return values;
    }

    /**
     * This is the in-memory twin of the SQL query. The user id must match exactly, the service
     * name by prefix and the addresses by substring, and the date bounds are inclusive instants.
     * The result always has the fixed six-column header row, even when no logons match.
     */
    private String[][] getLogonLogger(LoggerFilter filter)
    {
        // An agent with no batch yet is treated as having no logons, not as an error.
        List logons = (List) logonMap.get(filter.getAgentId());
        if (logons == null)
        {
            logons = new ArrayList();
        }
        List result = new ArrayList();
        result.add(new String[]
        { "AGENT_ID", "HOSTNAME", "USER_ID", "SERVICE_NAME", "ADDRESSES",
                "LOGIN_TIME" });
        Iterator iter = logons.iterator();
        while (iter.hasNext())
        {
            LogonLogger item = (LogonLogger) iter.next();
            if (filter.getUserId() != null && filter.getUserId().length() != 0)
            {
                if (!filter.getUserId().equals(item.getUserId()))
                {
                    continue;
                }
            }
            if (filter.getServiceName() != null
                    && filter.getServiceName().length() != 0)
            {
                if (item.serviceName == null
                        || !item.serviceName.startsWith(filter.getServiceName()))
                {
                    continue;
                }
            }
            if (filter.getAddresses() != null
                    && filter.getAddresses().length() != 0)
            {
                if (item.addresses == null
                        || item.addresses.indexOf(filter.getAddresses()) < 0)
                {
                    continue;
                }
            }
            // A bound that the day formatter cannot parse is silently ignored rather than
            // excluding rows.
            if (filter.getLoginTimeStart() != null
                    && filter.getLoginTimeStart().length() != 0)
            {
                try
                {
                    Date d = StringUtil.getDayFormatter().parse(
                            filter.getLoginTimeStart());
                    if (item.getLoginTime().getTime() < d.getTime())
                    {
                        continue;
                    }
                }
                catch (Exception e)
                {
                }
            }
            if (filter.getLoginTimeEnd() != null
                    && filter.getLoginTimeEnd().length() != 0)
            {
                try
                {
                    Date d = StringUtil.getDayFormatter().parse(
                            filter.getLoginTimeEnd());
                    if (item.getLoginTime().getTime() > d.getTime())
                    {
                        continue;
                    }
                }
                catch (Exception e)
                {
                }
            }
            String[] s = new String[6];
            s[0] = item.agentId;
            s[1] = item.hostname;
            s[2] = item.userId;
            s[3] = item.serviceName;
            s[4] = item.addresses;
            // The login time is rendered with the shared date formatter; the other five cells are
            // copied as they are, including nulls.
            s[5] = StringUtil.getDateFormatter().format(item.loginTime);
            result.add(s);
        }
        // toArray fills the sized array, or returns a new one if the size differs, and result
        // always holds at least the header row.
        String[][] values = new String[result.size()][6];
        result.toArray(values);
        return values;
    }

    /**
     * Anything that is not a Packet is logged and dropped. btime is taken only when debug is on,
     * because it is used only for the elapsed-time debug line.
     */
    private void parseEvent(EventObject event)
    {
        if (!(event instanceof Packet))
        {
            logger.warn("event is not Packet,is "
                    + event.getClass().getName());
            return;
        }
        long btime = 0;
        if (logger.isDebugEnabled())
        {
            btime = System.currentTimeMillis();
        }
        Packet packet = (Packet) event;
        String hostId = packet.getHostId();
        String data = packet.getData();
        dealWithData(btime, hostId, data);
    }

    public void dealWithData(long btime, String hostId, String data) {
        MoInfo host = cm.findMoById(hostId);
        // The host must be known to the config manager; an unknown id drops the whole packet.
        if (host == null)
        {
            logger.error("host not found,id is " + hostId);
            return;
        }
        // read lines
        List lines = getLines(data);
        if (logger.isDebugEnabled())
        {
            logger.debug(data);
        }
        // Fewer than three non-blank lines means there is no OS, host name and type header, so the
        // data is logged and discarded.
        if (lines.size() < 3)
        {
            logger.warn("useraudit error:" + data);
            return;
        }
        String os = lines.get(0).toString();
        List l = null;
        // Only two OS names are recognized, matched case-insensitively, and each has its own field
        // layouts; any other value drops the packet.
        if ("HP-UX".equalsIgnoreCase(os))
        {
            l = parseHP(hostId, lines);
        }
        else if ("AIX".equalsIgnoreCase(os))
        {
            l = parseAIX(hostId, lines);
        }
        else
        {
            logger.error("不支持的主机类型:" + os);
            return;
        }
        if (logger.isInfoEnabled())
        {
            logger.info("get info " + l.size() + " by "
                    + host.getCaption());
        }
        String type = lines.get(2).toString();
        // An empty parse result skips checks and storage entirely, so watermarks and logonMap stay
        // as they were.
        if (l.size() > 0)
        {
            // A type other than "success" or "error" produces no records in the parsers, so this
            // point is not reached with such a type.
            if ("success".equals(type))
            {
                checkLogger(host, l);
            }
            else if ("error".equals(type))
            {
                sendAlarm(host, l);
            }
            if (logger.isInfoEnabled())
            {
                logger.info("get info " + l.size() + " by "
                        + host.getCaption());
            }
            // Runs after the checks, so it sees only what they left in the list: stale logouts and
            // failures are already removed, and allowed records with save off are removed too.
            updateLogger(hostId, l);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("处理耗时"
                    + (System.currentTimeMillis() - btime) + "毫秒");
        }
    }

    /**
     * Every failure newer than the stored watermark produces a minor HOST_AUDIT_LOGFAIL alarm.
     * When auditing is on for the host and no role matches or the match is not allowed, the alarm
     * becomes a major HOST_UNAUDIT_LOGFAIL. All alarms from the batch go to fm in one alert call.
     */
    private void sendAlarm(MoInfo host, List l)
    {
        List alarmList = new ArrayList();
        String hostIp = host.getAttribute("ip");
        Boolean state = (Boolean) auditState.get(host.getDotId());
        if (state == null)
        {
            state = new Boolean(false);
        }
        List roles = getRoles(host.getDotId());
        Date[] lastLogFail = (Date[]) lastLogFailMap.get(host.getDotId());
        if (lastLogFail == null)
        {
            // The new array is put into the map at once, so index 1 set below is what updateLogger
            // later persists for this host.
            lastLogFail = new Date[2];
            lastLogFailMap.put(host.getDotId(), lastLogFail);
        }
        Iterator iter = l.iterator();
        while (iter.hasNext())
        {
            LogFailureLogger item = (LogFailureLogger) iter.next();
            // Removing stale items from the shared list also keeps updateLogger from inserting
            // them again. For example, with a watermark of 10:00 and failures at 09:58, 10:02 and
            // 10:07, the 09:58 one is dropped, index 1 becomes 10:07, and two alarms are raised.
            if (lastLogFail[0] != null)
            {
                if (item.getLoginTime().getTime() <= lastLogFail[0].getTime())
                {
                    iter.remove();
                    continue;
                }
            }
            if (lastLogFail[1] == null
                    || lastLogFail[1].getTime() < item.getLoginTime()
                            .getTime())
            {
                lastLogFail[1] = item.getLoginTime();
            }
            EventInfo ei = new EventInfo();
            ei.setSource("USER_AUDIT");
            ei.setCode("HOST_AUDIT_LOGFAIL");
            ei
                    .setContent("失败的登陆:由主机" + item.addresses
                            + "发起的类型为:" + item.serviceName
                            + "的登陆,用户名为:" + item.userId);
            ei.setMoId(item.agentId);
            ei.setTime(item.loginTime.getTime());
            ei.setGrade(AlarmManager.GRADE_MINOR);
            // Takes the first role that passes, in getRoles order; it is computed for every
            // failure but only changes the alarm when auditing is on.
            AuditRole role = checkLogger(item, roles, hostIp);
            if (logger.isDebugEnabled())
            {
                if (role != null)
                {
                    logger.debug("state=" + state);
                    logger.debug("role={serverId:" + role.serverId
                            + ";host:" + role.host + ";net:"
                            + role.net + ";user:" + role.user
                            + ";serverNet:" + role.serverNet
                            + ";serviceName:" + role.serviceName);
                }
            }
            // With auditing off, or with an allowing role, the minor alarm built above is sent
            // unchanged.
            if (state.booleanValue())
            {
                if (role == null || role.allow == false)
                {
                    ei.setCode("HOST_UNAUDIT_LOGFAIL");
                    ei
                            .setContent("未经授权的失败登陆:由主机"
                                    + item.addresses + "发起的类型为:"
                                    + item.serviceName + "的登陆,用户名为:"
                                    + item.userId);
                    ei.setGrade(AlarmManager.GRADE_MAJOR);
                }
            }
            alarmList.add(ei);
        }
        if (alarmList.size() != 0)
        {
            EventInfo[] eis = new EventInfo[alarmList.size()];
            alarmList.toArray(eis);
            fm.alert(eis);
            if (logger.isDebugEnabled())
            {
                logger.debug("send alarm" + eis.length + "条");
            }
        }
    }

    /**
     * Replaces a host's roles. Array order is the match priority and is saved as indexNo 0..n-1,
     * so initHostAuditRole reloads the same order. The in-memory list changes only after the table
     * write commits, and a failed write is only logged.
     */
    public void setRoles(String hostId, AuditRole[] roles)
    {
        Connection con = null;
        PreparedStatement ps = null;
        try
        {
            con = source.getConnection();
            // Replaces the host's rule set as a delete plus a batch insert in one transaction, so
            // a failed insert batch never leaves the delete committed alone.
            String sql = "delete td_tt_host_audit_role where HOST_ID=?";
            ps = con.prepareStatement(sql);
            ps.setString(1, hostId);
            ps.executeUpdate();
            ps.close();
            sql = "insert into td_tt_host_audit_role(HOST_ID,HOST_NET,SERVICE_NAME,HOST,USER_ID,NET,"
                    + "indexNo,allow,save) values(?,?,?,?,?,?,?,?,?)";
            ps = con.prepareStatement(sql);
            for (int i = 0; i < roles.length; i++)
            {
                ps.setString(1, hostId);
                // Empty role fields are stored as NULL, so they come back from initHostAuditRole
                // as null rather than "".
                setString(ps, roles[i].serverNet, 2);
                setString(ps, roles[i].serviceName, 3);
                setString(ps, roles[i].host, 4);
                setString(ps, roles[i].user, 5);
                setString(ps, roles[i].net, 6);
                ps.setInt(7, i);
                ps.setBoolean(8, roles[i].allow);
                ps.setBoolean(9, roles[i].save);
                ps.addBatch();
            }
            ps.executeBatch();
            con.commit();
            // The existing list object is refilled rather than replaced, so anyone holding it
            // through getCheckMap sees the new rules. The array's role objects are stored as they
            // are.
            synchronized (checkMap)
            {
                List l = (List) checkMap.get(hostId);
                if (l == null)
                {
                    l = new ArrayList();
                    checkMap.put(hostId, l);
                }
                l.clear();
                for (int i = 0; i < roles.length; i++)
                {
                    l.add(roles[i]);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("", e);
        }
        finally
        {
            BeanUtil.closeResource(ps, con);
        }
    }

    /**
     * Treats null and "" alike and binds both as a VARCHAR NULL.
     */
    private void setString(PreparedStatement ps, String str, int index)
            throws SQLException
    {
        if (str == null || str.length() <= 0)
        {
            ps.setNull(index, Types.VARCHAR);
        }
        else
        {
            ps.setString(index, str);
        }
    }

    /**
     * Builds a fresh list in priority order: "*" roles first, then the host's own, then "-" roles.
     * Callers can iterate the result without the lock, although the role objects themselves are
     * shared. Asking for "*" or "-" returns only that key's list.
     */
    public List getRoles(String hostId)
    {
        List lAll = new ArrayList();
        boolean all = "*".equals(hostId) || "-".equals(hostId);
        synchronized (checkMap)
        {
            if (!all)
            {
                List wildcardRoles = (List) checkMap.get("*");
                if (wildcardRoles != null)
                {
                    lAll.addAll(wildcardRoles);
                }
            }
            List hostRoles = (List) checkMap.get(hostId);
            if (hostRoles != null)
            {
                lAll.addAll(hostRoles);
            }
            if (!all)
            {
                List dashRoles = (List) checkMap.get("-");
                if (dashRoles != null)
                {
                    lAll.addAll(dashRoles);
                }
            }
        }
        return lAll;
    }

    /**
     * Handles a success batch. Failure records are ignored, stale logouts are removed, stale
     * logons are skipped, and each record's newest time raises its watermark's index 1. With
     * auditing on, unmatched or disallowed records raise minor HOST_UNAUDIT_LOGIN alarms, and
     * allowed records whose role has save off are removed from storage.
     */
    private void checkLogger(MoInfo host, List l)
    {
        String hostIp = host.getAttribute("ip");
        Boolean state = (Boolean) auditState.get(host.getDotId());
        Date[] lastLogout = (Date[]) lastLogoutMap.get(host.getDotId());
        if (lastLogout == null)
        {
            lastLogout = new Date[2];
            lastLogoutMap.put(host.getDotId(), lastLogout);
        }
        Date[] lastLogon = (Date[]) lastLogonMap.get(host.getDotId());
        if (lastLogon == null)
        {
            lastLogon = new Date[2];
            lastLogonMap.put(host.getDotId(), lastLogon);
        }
        List roles = getRoles(host.getDotId());
        List alarmList = new ArrayList();
        Iterator iter = l.iterator();
        while (iter.hasNext())
        {
            AuditLogger item = (AuditLogger) iter.next();
            // Failures are handled only by sendAlarm for error batches, so any that appear here
            // are left in the list untouched.
            if (item instanceof LogFailureLogger)
            {
                // 不需要处理
                continue;
            }
            if (item instanceof LogoutLogger)
            {
                // Logouts are compared by logout time, not login time. One at or before the stored
                // point is removed so updateLogger does not insert it twice.
                if (lastLogout[0] != null)
                {
                    if (((LogoutLogger) item).getLogoutTime().getTime() <= lastLogout[0]
                            .getTime())
                    {
                        iter.remove();
                        continue;
                    }
                }
                if (lastLogout[1] == null
                        || lastLogout[1].getTime() < ((LogoutLogger) item)
                                .getLogoutTime().getTime())
                {
                    lastLogout[1] = ((LogoutLogger) item).getLogoutTime();
                }
            }
            else if (item instanceof LogonLogger)
            {
                // Stale logons are skipped but stay in the list, so they still reach logonMap;
                // they get no rule check and no alarm.
                if (lastLogon[0] != null)
                {
                    if (item.getLoginTime().getTime() <= lastLogon[0]
                            .getTime())
                    {
                        continue;
                    }
                }
                if (lastLogon[1] == null
                        || lastLogon[1].getTime() < item.getLoginTime()
                                .getTime())
                {
                    lastLogon[1] = item.getLoginTime();
                }
            }
            // A missing switch counts as off, in which case records are kept with no rule check
            // and no alarm.
            if (state != null && state.booleanValue())
            {
                AuditRole role = checkLogger(item, roles, hostIp);
                if (state.booleanValue())
                {
                    if (role == null || role.allow == false)
                    {
                        EventInfo ei = new EventInfo();
                        ei.setSource("USER_AUDIT");
                        ei.setCode("HOST_UNAUDIT_LOGIN");
                        ei.setContent("未经授权的登陆:由主机"
                                + item.addresses + "发起的类型为:"
                                + item.serviceName + "的登陆,用户名为:"
                                + item.userId);
                        ei.setGrade(AlarmManager.GRADE_MINOR);
                        ei.setMoId(item.agentId);
                        ei.setTime(item.loginTime.getTime());
                        alarmList.add(ei);
                        // Marks the record as failing audit before it is stored; the alarm time is
                        // the login time even for logout records.
                        item.pass = AuditState.AUDIT_UNPASS;
                    }
                    else
                    {
                        // A matching allowed role with save off removes the record, so it is
                        // neither written to the table nor kept in logonMap.
                        if (role != null && role.save == false)
                        {
                            iter.remove();
                        }
                    }
                }
            }
        }
        if (alarmList.size() != 0)
        {
            EventInfo[] eis = new EventInfo[alarmList.size()];
            alarmList.toArray(eis);
            fm.alert(eis);
            if (logger.isDebugEnabled())
            {
                logger.debug("send alarm" + eis.length + "条");
            }
        }
    }

    /**
     * First match wins, so the caller's list order decides priority; null means no role accepted
     * the record for this host IP.
     */
    private AuditRole checkLogger(AuditLogger log, List roles,
            String ip)
    {
        Iterator iter = roles.iterator();
        while (iter.hasNext())
        {
            AuditRole item = (AuditRole) iter.next();
            if (item.pass(log, ip))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Logouts go to USER_AUDIT_LOGIN and failures to USER_AUDIT_LOGIN_FAILED through lazily
     * prepared batches, and logons replace the host's logonMap entry. Then the watermark rows are
     * inserted or updated, index 1 moves into index 0, and the transaction commits; any failure is
     * logged.
     */
    private void updateLogger(String hostId, List l)
    {
        Connection con = null;
        PreparedStatement psLogout = null;
        PreparedStatement psLogFail = null;
        PreparedStatement psLastDate = null;
        // The arrays may not exist yet when this is called directly, as main does, so they are
        // created and registered here as well.
        Date[] lastLogout = (Date[]) lastLogoutMap.get(hostId);
        if (lastLogout == null)
        {
            lastLogout = new Date[2];
            lastLogoutMap.put(hostId, lastLogout);
        }
        Date[] lastLogFail = (Date[]) lastLogFailMap.get(hostId);
        if (lastLogFail == null)
        {
            lastLogFail = new Date[2];
            lastLogFailMap.put(hostId, lastLogFail);
        }
        Date[] lastLogon = (Date[]) lastLogonMap.get(hostId);
        if (lastLogon == null)
        {
            lastLogon = new Date[2];
            lastLogonMap.put(hostId, lastLogon);
        }
        List logonList = new ArrayList();
        try
        {
            con = source.getConnection();
            Iterator iter = l.iterator();
            while (iter.hasNext())
            {
                Object item = iter.next();
                if (item instanceof LogonLogger)
                {
                    logonList.add(item);
                }
                else if (item instanceof LogoutLogger)
                {
                    // The statement is prepared on first use and then reused, so a batch with no
                    // logouts opens no insert statement.
                    psLogout = addLogout(con, psLogout, (LogoutLogger) item);
                }
                else if (item instanceof LogFailureLogger)
                {
                    psLogFail = addLogFail(con, psLogFail,
                            (LogFailureLogger) item);
                }
            }
            if (psLogout != null)
            {
                psLogout.executeBatch();
            }
            // The entry is replaced even when the list is empty, so an error batch leaves the host
            // with no logons.
            logonMap.put(hostId, logonList);
            if (psLogFail != null)
            {
                psLogFail.executeBatch();
            }
            // 更新最后时间
            if (lastLogout[0] == null)
            {
                String sql = "insert into user_audit_last_date(agent_id,last_date,type) values(?,?,?)";
                psLastDate = con.prepareStatement(sql);
                if (lastLogout[1] == null)
                {
                    lastLogout[1] = new Date(0);
                }
                psLastDate.setString(1, hostId);
                psLastDate.setTimestamp(2, new Timestamp(lastLogout[1]
                        .getTime()));
                psLastDate.setString(3, "logout");
                psLastDate.addBatch();
                if (lastLogFail[1] == null)
                {
                    lastLogFail[1] = new Date(0);
                }
                psLastDate.setString(1, hostId);
                psLastDate.setTimestamp(2, new Timestamp(lastLogFail[1]
                        .getTime()));
                psLastDate.setString(3, "logFail");
                psLastDate.addBatch();
                if (lastLogon[1] == null)
                {
                    lastLogon[1] = new Date(0);
                }
                psLastDate.setString(1, hostId);
                psLastDate.setTimestamp(2, new Timestamp(lastLogon[1]
                        .getTime()));
                psLastDate.setString(3, "logon");
                psLastDate.addBatch();
            }
            else
            {
                // Only types with a pending time are updated. If none has one, no statement is
                // prepared and psLastDate stays null.
                if (lastLogout[1] != null || lastLogFail[1] != null
                        || lastLogon[1] != null)
                {
                    String sql = "update user_audit_last_date set last_date=? where agent_id=? and type=?";
                    psLastDate = con.prepareStatement(sql);
                    if (lastLogout[1] != null)
                    {
                        psLastDate.setTimestamp(1, new Timestamp(lastLogout[1]
                                .getTime()));
                        psLastDate.setString(2, hostId);
                        psLastDate.setString(3, "logout");
                        psLastDate.addBatch();
                    }
                    if (lastLogFail[1] != null)
                    {
                        psLastDate.setTimestamp(1, new Timestamp(lastLogFail[1]
                                .getTime()));
                        psLastDate.setString(2, hostId);
                        psLastDate.setString(3, "logFail");
                        psLastDate.addBatch();
                    }
                    if (lastLogon[1] != null)
                    {
                        psLastDate.setTimestamp(1, new Timestamp(lastLogon[1]
                                .getTime()));
                        psLastDate.setString(2, hostId);
                        psLastDate.setString(3, "logon");
                        psLastDate.addBatch();
                    }
                }
            }
            if (psLastDate != null)
            {
                psLastDate.executeBatch();
            }
            // Moves each pending time into the stored slot and clears it. For example, a stored
            // 10:00 with pending 10:07 becomes stored 10:07 with nothing pending, so the next
            // batch skips anything up to 10:07.
            if (lastLogout[1] != null)
            {
                lastLogout[0] = lastLogout[1];
                lastLogout[1] = null;
            }
            if (lastLogFail[1] != null)
            {
                lastLogFail[0] = lastLogFail[1];
                lastLogFail[1] = null;
            }
            if (lastLogon[1] != null)
            {
                lastLogon[0] = lastLogon[1];
                lastLogon[1] = null;
            }
            con.commit();
        }
        catch (Exception e)
        {
            logger.error("update logger error", e);
        }
        finally
        {
            // Closes every statement that was prepared, plus the connection; entries for
            // statements never prepared are null.
            BeanUtil.closeResource(new Object[]
            { psLogout, psLogFail, psLastDate, con });
        }
    }

    /**
     * Prepares the insert only on the first logout of a batch, then passes the statement to the
     * record's logger method, whose binding the executeBatch in updateLogger relies on.
     */
    private PreparedStatement addLogout(Connection con,
            PreparedStatement psLogout, LogoutLogger item) throws Exception
    {
        if (psLogout == null)
        {
            String sql = "insert into USER_AUDIT_LOGIN(AGENT_ID,HOSTNAME,USER_ID,SERVICE_NAME,"
                    + "ADDRESSES,LOGIN_TIME,LOGOUT_TIME,LOGON_TIME,pass) values(?,?,?,?,?,?,?,?,?)";
            psLogout = con.prepareStatement(sql);
        }
        item.logger(psLogout);
        return psLogout;
    }

    /**
     * Uses the same lazy pattern as addLogout, but for the six-column failed-login table.
     */
    private PreparedStatement addLogFail(Connection con,
            PreparedStatement psLogFail, LogFailureLogger item)
            throws Exception
    {
        if (psLogFail == null)
        {
            String sql = "insert into USER_AUDIT_LOGIN_FAILED(AGENT_ID,HOSTNAME,USER_ID,SERVICE_NAME,ADDRESSES,LOGIN_TIME) values(?,?,?,?,?,?)";
            psLogFail = con.prepareStatement(sql);
        }
        item.logger(psLogFail);
        return psLogFail;
    }

    private List parseHP(String hostId, List lines)
    {
        String hostname = lines.get(1).toString();
        String type = lines.get(2).toString();
        List logs = new ArrayList();

        for (int i = 3; i < lines.size(); i++)
        {
            String data = lines.get(i).toString();
            if (data.trim().length() == 0)
            {
                continue;
            }
            try
            {
                if ("error".equals(type))
                {
                    LogFailureLogger log = parseHP_logFailure(data);
                    if (log != null)
                    {
                        log.setAgentId(hostId);
                        log.setHostname(hostname);
                        logs.add(log);
                    }
                }
                else if ("success".equals(type))
                {
                    // In a success batch, a line containing "logged in" is a logon; every other
                    // line is treated as a logout.
                    if (data.indexOf("logged in") >= 0)
                    {
                        LogonLogger log = parseHP_logon(data);
                        if (log != null)
                        {
                            log.setAgentId(hostId);
                            log.setHostname(hostname);
                            logs.add(log);
                        }
                    }
                    else
                    {
                        LogoutLogger log = parseHP_logout(data);
                        if (log != null)
                        {
                            log.setAgentId(hostId);
                            log.setHostname(hostname);
                            logs.add(log);
                        }
                    }
                }
                else
                {
                    logger.warn("log type error:" + type);
                }
            }
            catch (Exception ex)
            {
                logger.warn("parse line error:" + data, ex);
            }
        }
        return logs;
    }

    /**
     * Uses the same header layout and per-line error handling as parseHP, dispatching to the
     * parseAIX_ field layouts instead.
     */
    private List parseAIX(String hostId, List lines)
    {
        String hostname = lines.get(1).toString();
        String type = lines.get(2).toString();
        List logs = new ArrayList();

        for (int i = 3; i < lines.size(); i++)
        {
            String data = lines.get(i).toString();
            if (data.trim().length() == 0)
            {
                continue;
            }
            try
            {
                if ("error".equals(type))
                {
                    LogFailureLogger log = parseAIX_logFailure(data);
                    if (log != null)
                    {
                        log.setAgentId(hostId);
                        log.setHostname(hostname);
                        logs.add(log);
                    }
                }
                else if ("success".equals(type))
                {
                    if (data.indexOf("logged in") >= 0)
                    {
                        LogonLogger log = parseAIX_logon(data);
                        if (log != null)
                        {
                            log.setAgentId(hostId);
                            log.setHostname(hostname);
                            logs.add(log);
                        }
                    }
                    else
                    {
                        LogoutLogger log = parseAIX_logout(data);
                        if (log != null)
                        {
                            log.setAgentId(hostId);
                            log.setHostname(hostname);
                            logs.add(log);
                        }
                    }
                }
                else
                {
                    logger.warn("log type error:" + type);
                }
            }
            catch (Exception ex)
            {
                logger.warn("parse line error:" + data, ex);
            }
        }
        return logs;
    }

    /**
     * A 13-word line has the user at 0, the service at 1, a four-word time at 7 to 10 and the
     * address at 12. A 12-word line lacks the user, so every index shifts down by one. Any other
     * count returns null, and the warning is written only when debug is on.
     */
    private LogFailureLogger parseHP_logFailure(String data)
            throws ParseException
    {
        String[] words = getWords(data);
        LogFailureLogger log = new LogFailureLogger();
        if (words.length == 13)
        {
            log.setUserId(words[0]);
            log.setServiceName(words[1]);
            log.setLoginTime(formatTime2(words, 7));
            log.setAddresses(words[12]);
        }
        // 没有用户名
        else if (words.length == 12)
        {
            // A fixed placeholder user id lets user-less failures still be stored and alarmed.
            log.setUserId("UNKNOWN_");
            log.setServiceName(words[0]);
            log.setLoginTime(formatTime2(words, 6));
            log.setAddresses(words[11]);
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.warn("HP logFail字段不为13或者12,无法解析.字段:"
                        + words.length + ",data:" + data);
            }
            return null;
        }
        return log;
    }

    /**
     * Only 13-word lines are accepted: the service at 1, the address at 7 and a four-word time at
     * 9 to 12. The warning for other counts is written only when debug is on.
     */
    private LogFailureLogger parseAIX_logFailure(String data)
            throws ParseException
    {
        String[] words = getWords(data);
        LogFailureLogger log = new LogFailureLogger();
        log.setUserId(words[0]);
        if (words.length == 13)
        {
            log.setServiceName(words[1]);
            log.setLoginTime(formatTime3(words, 9));
            log.setAddresses(words[7]);
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.warn("AIX logFail字段不为13,无法解析.字段:" + words.length
                        + ",data:" + data);
            }
            return null;
        }
        return log;
    }

    /**
     * A 10-word line has the service at 1, the address at 2, a three-word login time at 4 to 6 and
     * the bracketed duration at 9. An 11-word line shifts each of these by one. Any other count
     * returns null.
     */
    private LogoutLogger parseHP_logout(String data) throws Exception
    {
        // 11 fields: the service name spans two words
        String[] words = getWords(data);
        LogoutLogger log = new LogoutLogger();
        log.setUserId(words[0]);
        if (words.length == 10)
        {
            log.setServiceName(words[1]);
            log.setAddresses(words[2]);
            log.setLoginTime(formatTime(words, 4));
            log.setLogonTime(formatTimer(words[9]));
            // The logout time is derived, not read: the login time plus the duration in
            // milliseconds from formatTimer.
            log.setLogoutTime(new Date(log.getLoginTime().getTime()
                    + log.getLogonTime()));
        }
        else if (words.length == 11)
        {
            log
                    .setServiceName(words[1] + " " + words[2]);
            log.setAddresses(words[3]);
            log.setLoginTime(formatTime(words, 5));
            log.setLogonTime(formatTimer(words[10]));
            log.setLogoutTime(new Date(log.getLoginTime().getTime()
                    + log.getLogonTime()));
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.warn("HP logout字段不为10或11,无法解析.字段:" + words.length
                        + ",data:" + data);
            }
            return null;
        }
        return log;
    }

    /**
     * Uses the same scheme as parseHP_logout, one word shorter: 9 words give the login time at 3
     * to 5 and the duration at 8, and 10 words shift each by one.
     */
    private LogoutLogger parseAIX_logout(String data) throws Exception
    {
        // 10 fields: the service name spans two words
        String[] words = getWords(data);
        LogoutLogger log = new LogoutLogger();
        log.setUserId(words[0]);
        if (words.length == 9)
        {
            log.setServiceName(words[1]);
            log.setAddresses(words[2]);
            log.setLoginTime(formatTime(words, 3));
            log.setLogonTime(formatTimer(words[8]));
            log.setLogoutTime(new Date(log.getLoginTime().getTime()
                    + log.getLogonTime()));
        }
        else if (words.length == 10)
        {
            log
                    .setServiceName(words[1] + " " + words[2]);
            log.setAddresses(words[3]);
            log.setLoginTime(formatTime(words, 4));
            log.setLogonTime(formatTimer(words[9]));
            log.setLogoutTime(new Date(log.getLoginTime().getTime()
                    + log.getLogonTime()));
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.warn("AIX logout字段不为9或10,无法解析.字段:" + words.length
                        + ",data:" + data);
            }
            return null;
        }
        return log;
    }

    /**
     * Returns milliseconds. For example, (1+02:30) is stripped to 1+02:30, giving day 1, hour 2
     * and minute 30, so the result is 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000. A missing
     * colon or a non-numeric part throws, which the caller's per-line catch absorbs.
     */
    private long formatTimer(String string)
    {
        // drops the enclosing brackets; the rest is [days+]hh:mm
        String timerStr = string.substring(1, string.length() - 1);
        int indexAdd = timerStr.indexOf("+");
        int day = 0;
        if (indexAdd >= 0)
        {
            day = Integer.parseInt(timerStr.substring(0, indexAdd));
            timerStr = timerStr.substring(indexAdd + 1);
        }
        int indexColon = timerStr.indexOf(":");
        int h = Integer.parseInt(timerStr.substring(0, indexColon));
        int m = Integer.parseInt(timerStr.substring(indexColon + 1));
        return day * 24L * 3600 * 1000 + h * 3600L * 1000 + m * 60L * 1000;
    }

    /**
     * Uses the logout layout without the trailing duration: 9 words give the address at 2 and the
     * time at 3 to 5, and 10 words shift each by one.
     */
    private LogonLogger parseAIX_logon(String data) throws Exception
    {
        // 10 fields: the service name spans two words
        String[] words = getWords(data);
        LogonLogger log = new LogonLogger();
        log.setUserId(words[0]);
        if (words.length == 9)
        {
            log.setServiceName(words[1]);
            log.setAddresses(words[2]);
            log.setLoginTime(formatTime(words, 3));
        }
        else if (words.length == 10)
        {
            log
                    .setServiceName(words[1] + " " + words[2]);
            log.setAddresses(words[3]);
            log.setLoginTime(formatTime(words, 4));
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.warn("AIX logon字段不为9或10,无法解析.字段:" + words.length
                        + ",data:" + data);
            }
            return null;
        }
        return log;
    }

    /**
     * Uses the same layout as parseHP_logout without the trailing duration: 10 words give the time
     * at 4 to 6, and 11 words shift each by one.
     */
    private LogonLogger parseHP_logon(String data) throws Exception
    {
        // 11 fields: the service name spans two words
        String[] words = getWords(data);
        LogonLogger log = new LogonLogger();
        log.setUserId(words[0]);
        if (words.length == 10)
        {
            log.setServiceName(words[1]);
            log.setAddresses(words[2]);
            log.setLoginTime(formatTime(words, 4));
        }
        else if (words.length == 11)
        {
            log
                    .setServiceName(words[1] + " " + words[2]);
            log.setAddresses(words[3]);
            log.setLoginTime(formatTime(words, 5));
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.warn("HP logon字段不为10或11,无法解析.字段:" + words.length
                        + ",data:" + data);
            }
            return null;
        }
        return log;
    }

    /**
     * Reads three words as month, day and time. Parsing yields the epoch's year, which is then
     * replaced; for example, a December stamp read in January would lie in the future this year,
     * so it gets the previous year.
     */
    private Date formatTime(String[] words, int i) throws ParseException
    {
        // The English locale makes month abbreviations parse the same whatever the server's
        // default locale is.
        DateFormat df = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
        Date d = df.parse(words[i] + " " + words[i + 1] + " "
                + words[i + 2]);
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        // the input has no year: take the current one, or the previous one if that lies in the future
        c.set(Calendar.YEAR, new GregorianCalendar().get(Calendar.YEAR));
        if (c.getTimeInMillis() > System.currentTimeMillis())
        {
            c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);
        }
        d.setTime(c.getTimeInMillis());
        return d;
    }

    /**
     * Reads four words as month, day, seconds-precision time and year, so no year guessing is
     * needed.
     */
    private Date formatTime2(String[] words, int i) throws ParseException
    {
        DateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss yyyy",
                Locale.ENGLISH);
        return df.parse(words[i] + " " + words[i + 1] + " "
                + words[i + 2] + " " + words[i + 3]);
    }

    /**
     * Uses the same four-word pattern as formatTime2; it is kept as a separate method for the
     * parseAIX_ failure layout.
     */
    private Date formatTime3(String[] words, int i) throws ParseException
    {
        DateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss yyyy",
                Locale.ENGLISH);
        return df.parse(words[i] + " " + words[i + 1] + " "
                + words[i + 2] + " " + words[i + 3]);
    }

    /**
     * The line is not trimmed first, so leading whitespace yields an empty first word and raises
     * the word count by one.
     */
    private String[] getWords(String data)
    {
        return data.split("\\s+");
    }

    /**
     * Splits on any CR or LF run and drops blank lines, so "a\r\n\r\nb" gives ["a", "b"]. Kept
     * lines retain their leading and trailing spaces.
     */
    private List getLines(String data)
    {
        StringTokenizer st = new StringTokenizer(data, "\r\n");
        List list = new ArrayList();
        while (st.hasMoreTokens())
        {
            String strTmp = st.nextToken();
            if (strTmp.trim().length() > 0)
            {
                list.add(strTmp);
            }
        }
        return list;
    }

    /**
     * Every order maps to TOPIC, the same topic init subscribes on.
     */
    protected String getTopic(ServiceOrder order, Information serviceInfo)
    {
        return TOPIC;
    }

    public void setEventCenter(TopicEventCenter eventCenter)
    {
        this.eventCenter = eventCenter;
    }

    public void setCm(ConfigManager cm)
    {
        this.cm = cm;
    }

    /**
     * Runs one parse-and-store pass by hand. It opens connections through DriverManager, reads a
     * report file into a string, and calls parseHP then updateLogger directly, so there is no
     * config manager lookup, no rule check and no alarm.
     */
    public static void main(String[] args) throws Exception
    {
        UserAuditDeployer deployer = new UserAuditDeployer();
        deployer.source = new DataSource()
        {
            public Connection getConnection() throws SQLException
            {
                try
                {
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                }
                catch (ClassNotFoundException e)
                {
                }
                return DriverManager.getConnection(
                        "jdbc:oracle:thin:@localhost:1521:bomc", "toptea",
                        "<password>");
            }

            public Connection getConnection(String username, String password)
                    throws SQLException
            {
                try
                {
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                }
                catch (ClassNotFoundException e)
                {
                }
                return DriverManager.getConnection(
                        "jdbc:oracle:thin:@localhost:1521:bomc", username,
                        password);
            }

            public PrintWriter getLogWriter() throws SQLException
            {
                return null;
            }

            public int getLoginTimeout() throws SQLException
            {
                return 0;
            }

            public void setLogWriter(PrintWriter out) throws SQLException
            {
            }

            public void setLoginTimeout(int seconds) throws SQLException
            {
            }

            public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
            {
                throw new java.sql.SQLFeatureNotSupportedException();
            }

            public Object unwrap(Class iface) throws SQLException
            {
                throw new SQLException("not a wrapper");
            }

            public boolean isWrapperFor(Class iface) throws SQLException
            {
                return false;
            }

        };
        InputStream input = new BufferedInputStream(new FileInputStream(
                "F:\\last.out"));
        StringBuffer sb = new StringBuffer();
        int length = 0;
        byte[] buffer = new byte[1024];
        // Each chunk is decoded with the platform default charset as it is read.
        while ((length = input.read(buffer, 0, 1024)) != -1)
        {
            sb.append(new String(buffer, 0, length));
        }
        List l = null;
        List lines = deployer.getLines(sb.toString());
        l = deployer.parseHP("203.0.113.4", lines);
        deployer.updateLogger("203.0.113.4", l);
    }

    /**
     * Returns the live map; callers that iterate it or change it must synchronize on it, as
     * getRoles, setRoles and initHostAuditRole do.
     */
    public Map getCheckMap()
    {
        return checkMap;
    }

    /**
     * This is the live map, synchronized; iterating it needs its lock.
     */
    public Map getAuditState()
    {
        return auditState;
    }
}
