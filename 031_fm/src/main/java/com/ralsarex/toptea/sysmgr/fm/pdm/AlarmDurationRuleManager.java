/*
 * Loads duration reminder rules from TD_TT_ALARM_DURATION_REMIND, caches them, and passes their
 * maximum durations to an AlarmCount that tallies incoming alarm events. init must run after the
 * setters: it creates the counter, loads the rules and subscribes to the "alarm" topic, after
 * which onEvent counts each AlarmInfo in events of type 0 or 2. As a TimerTask, run walks the
 * cached rules and takes and clears each type's count. When a count exceeds the rule's maximum, it
 * raises an alarm on the configured managed object and sends an SMS to each subscribed user.
 * saveRules replaces the table and the cache together, and the read-write lock guards the swap of
 * the cached array.
 */
package com.ralsarex.toptea.sysmgr.fm.pdm;

import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.auc.impl.UserManagerImpl;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 告警持续时间类
 */
public class AlarmDurationRuleManager extends TimerTask implements Listener{
    private static Logger logger = Logger.getLogger(AlarmDurationRuleManager.class);
    /**
     * loadRules fills this so that each index equals the rule's duration type, 0 to 3. It is only
     * ever replaced as a whole, through updateCache.
     */
    private AlarmDurationRule[] rules;
    /**
     * Regular expression that getMobiles uses to split a semicolon-separated user list.
     */
    private static final String SEP = "[;]";
    private AlarmCount alarmCount;
    private TopicEventCenter eventCenter;
    private ConcreteSender sender;
    private DataSource dataSource;
    private ConfigManager configManager;
    private AlarmManager alarmManager;
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
    private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
    /**
     * Display names for duration types 0 to 3, indexed by type when log and SMS text is built.
     */
    private String[] typeName = {"总时长","采集时长","传输时长","数据处理时长"};

    public void init() {
        alarmCount = new AlarmCount();
        // This must follow the creation of alarmCount, because loadRules ends in updateCache,
        // which writes thresholds into the counter.
        loadRules();
        // Subscribing last means no event reaches onEvent before the counter and the rules exist.
        eventCenter.addListener("alarm", this);
    }

    
    /**
     * 获取当前的规则列表
     * @return 规则列表
     */
    public AlarmDurationRule[] getRules() {
        rlock.lock();
        try {
            // Returns the cached array itself; the lock covers only the read of the reference.
            return rules;
        } finally {
            rlock.unlock();
        }
    }
    
    /*
     * 保存规则
     * 1.在数据库保存规则，覆盖原有规则
     * 2.在缓存中覆盖原有规则
     */
    public boolean saveRules(AlarmDurationRule[] rules) {
        boolean flag = true;
        // With an empty array nothing is written, flag stays true and the cache is left as it was.
        if (rules.length != 0 && rules != null) {
            Connection con = null;
            PreparedStatement ps = null;
            String delSql = "TRUNCATE TABLE TD_TT_ALARM_DURATION_REMIND";
            String saveSql = "INSERT INTO  TD_TT_ALARM_DURATION_REMIND VALUES(?,?,?,?,?,?,?)";
            try {
                con = dataSource.getConnection();
                // Autocommit is off so the delete and all inserts share a single commit, with a
                // rollback attempted on SQLException.
                con.setAutoCommit(false);
                ps = con.prepareStatement(delSql);
                ps.executeUpdate();
                ps.close();

                ps = con.prepareStatement(saveSql);
                for (int i = 0; i < rules.length; i++) {
                    AlarmDurationRule exp = rules[i];
                    ps.setInt(1, exp.getAlarmDurationType());
                    ps.setLong(2, exp.getMaxAlarmDuration());
                    ps.setInt(3, exp.getMaxAlarmCount());
                    // Column 4 is always stored as 1, whatever the rule's own status is.
                    ps.setInt(4, 1);
                    ps.setString(5, exp.getRemindMoDn());
                    ps.setInt(6, exp.getRemindAlarmGrade());
                    ps.setString(7, exp.getRemindSendUser());
                    ps.addBatch();
                }
                ps.executeBatch();
                con.commit();
            } catch (SQLException e) {
                flag = false;
                try {
                    logger.error("保存规则出现异常，数据库回滚" + e.getMessage(), e);
                    if (con != null) {
                        con.rollback();
                    }
                } catch (SQLException e1) {
                    logger.error("数据库回滚失败：" + e1.getMessage(), e1);
                }
            } finally {
                BeanUtil.closeResource(ps, con);
            }
        }

        // The cache is replaced only when the write was done and succeeded. An array whose
        // length is not 4 gives all-zero thresholds, which turns off every counter.
        if (flag && rules.length != 0) {
            updateCache(rules);
        }
        return flag;
    }

    public AlarmDurationRule[] loadRules() {
        String sql = "SELECT * FROM TD_TT_ALARM_DURATION_REMIND";
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // There are four fixed slots. Each row goes to the slot equal to its ALARM_DURATION_TYPE,
        // so a later row of the same type overwrites an earlier one. A type outside 0 to 3 throws,
        // which ends the read but keeps the rows already placed.
        AlarmDurationRule[] rules = new AlarmDurationRule[4];
        try {
            con = dataSource.getConnection();
            ps = con.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                int type = rs.getInt("ALARM_DURATION_TYPE");
                rules[type] = new AlarmDurationRule();
                rules[type].setAlarmDurationType(type);
                rules[type].setMaxAlarmDuration(rs.getInt("ALARM_DURATION_MAX"));
                rules[type].setMaxAlarmCount(rs.getInt("ALARM_COUNT_MAX"));
                rules[type].setRemindAlarmGrade(rs.getInt("REMIND_ALARM_GRADE"));
                rules[type].setRemindMoDn(rs.getString("REMIND_MO_DN"));
                rules[type].setRemindSendUser(rs.getString("REMIND_SEND_USER"));
                rules[type].setStatus(1);
            }
        } catch (Exception e) {
            logger.error("获取数据失败：" + e.getMessage(), e);
        } finally {
            BeanUtil.closeResource(rs, ps, con);
        }
        // A type with no row gets a rule with zero duration and zero count, so the cached array
        // has no null slots and that type's counter stays off.
        for(int i=0;i<rules.length;i++){
            if(rules[i]==null){
                rules [i] = new AlarmDurationRule();
                rules[i].setAlarmDurationType(i);
                rules [i].setStatus(1);
            }
        }
        updateCache(rules);
        return rules;
    }


    /**
     * 返回对应规则的最大持续时间的数组
     * @return 最大持续时间数组
     */
    public long[] getMaxDurations(AlarmDurationRule[] rules) {
        long[] myMaxDurations = new long[4];
        // A null array, or one whose length is not 4, gives all zeros and so turns off every
        // counter. Example: rule durations 5000, 0, 2000, 0 give thresholds {5000, 0, 2000, 0}, so
        // only total and transmission alarms are counted.
        if (rules == null || rules.length != 4 ) {
            return myMaxDurations;
        }
        for (int i = 0; i < rules.length; i++) {
            if (rules[i] != null) {
                myMaxDurations[i] = rules[i].getMaxAlarmDuration();
            }
        }
        return myMaxDurations;
    }


    /**
     * 更新缓存信息
     * @param rules 规则集合
     */
    private void updateCache(AlarmDurationRule[] rules){
        wlock.lock();
        try {
            this.rules = rules;
            long[] durations = getMaxDurations(rules);
            // The thresholds change and the counts reset under the same write lock as the swap, so
            // counts gathered under the old thresholds are dropped.
            alarmCount.setMaxDurations(durations);
            alarmCount.resetCounts();
        } finally {
            wlock.unlock();
        }
    }
    
    public boolean accepts(EventObject event) {
        //只处理类型为0和2的告警事件
        if (!(event instanceof AlarmEventObject)) {
            return false;
        }
        AlarmEventObject alarmEvent = (AlarmEventObject)event;
        int eventType = alarmEvent.getType();
        if (eventType != 0
                && eventType != 2) {
            return false;
        }
        return true;
    }

    public String getId() {
        return this.getClass().getName();
    }

    public void onEvent(EventObject event) {
        try {
        AlarmEventObject alarmEvent = (AlarmEventObject)event;
        int eventType = alarmEvent.getType();
        // Repeats the check in accepts, so a caller that skips accepts still has events of other
        // types ignored.
        if (eventType != 0
                && eventType != 2) {
            return;
        }
        // A message that is not an AlarmInfo[] throws ClassCastException, which the catch below
        // logs. If an exception happens partway through, the infos before it stay counted.
        AlarmInfo[] infos = (AlarmInfo[])alarmEvent.getMessage();
        for(int i=0; i<infos.length; i++) {
            alarmCount.checkAlarm(infos[i]);
        }
        } catch (Exception e) {
            logger.error("告警事件处理失败："+e.getMessage(), e);
        }
        
    }

    @Override
    public void run() {
        // Each run uses the array cached at the moment it starts; a concurrent save takes effect
        // on the next run.
        AlarmDurationRule[] rules = getRules();
        for(int i=0; i<rules.length; i++) {
            doRemindByRule(rules[i]);
        }
    }

    /**
     * 根据单个规则的情况触发提醒
     * @param rule AlarmDurationRule 对应的规则
     */
    private void doRemindByRule(AlarmDurationRule rule) {
        // The type indexes both typeName and the counter, so it must be 0 to 3.
        int type = rule.getAlarmDurationType();
        int maxNums = rule.getMaxAlarmCount();
        long maxAlarmDur = rule.getMaxAlarmDuration();
        // Reading the count also clears it, so each run reports only the alarms since the previous
        // run.
        int count = alarmCount.getCount(type);
        logger.debug("【"+typeName[type]+"】时长大于【"+maxAlarmDur+"】毫秒的告警数量超过【"+maxNums+"】条的告警数为【"+count+"】");
        // A reminder fires only when the count is strictly greater than the maximum. Example: with
        // maxNums 10, a count of 10 returns here and a count of 11 goes on to send.
        if(count<=maxNums) {
            return;
        } 
        // The duration is turned from milliseconds into whole seconds by integer division.
        // Example: 2500 ms is shown as 2.
        String sendText = "【"+typeName[type]+"】大于【"+maxAlarmDur/1000L+"】秒的告警数超过【"+maxNums
            +"】条，当前值为【"+count+"】";
        //告警提醒
        String moDn = rule.getRemindMoDn();
        // The managed-object alarm and the SMS are independent: either, both or neither is sent,
        // depending on which rule fields are set.
        if(!StringUtils.isEmpty(moDn)) {
            MoInfo moInfo = configManager.findMoByDn(moDn);
            //如果对象存在
            if (moInfo != null) {
                // 生成告警的相关变量
                try {
                    EventInfo eInfo = new EventInfo();
                    eInfo.setMoId(moInfo.getId());
                    eInfo.setTime(System.currentTimeMillis());
                    eInfo.setContent(sendText);
                    eInfo.setCode("durationRule");
                    eInfo.setSource("fm.qm");
                    eInfo.setGrade(rule.getRemindAlarmGrade());
                    // A failure to raise the alarm is logged here and does not stop the SMS step
                    // below.
                    alarmManager.alert(eInfo);
                }catch (Exception e) {
                    logger.error("生成告警失败:" + e.getMessage(), e);
                }
            } else {
                logger.error("dn为" + moDn + "的对象不存在");
            }
        }
        //短信提醒
        String remindUser = rule.getRemindSendUser();
        if(!StringUtils.isEmpty(remindUser)) {
            ArrayList<String> remindUsers = getMobiles(remindUser);
            //如果有人订阅
            int len = remindUsers.size();
            if (len > 0) {
                // Each number gets its own message, and a failed send is logged so the remaining
                // users are still tried.
                for (int i=0; i<len; i++) {
                    Message message = new SmsMessage();
                    // 设置消息内容
                    message.setText(sendText);
                    // 设置短信订阅人手机号
                    String myUser = remindUsers.get(i);
                    message.setTo(myUser);
                    logger.debug("【短信内容】" + sendText + "【短信订约人】" + myUser );
                    try {
                        sender.send(message);
                    } catch (Exception e) {
                        logger.error("短信发送失败:" + e.getMessage(), e);
                    }
                }
            }
        }
    }



    /**
     * 解析用户列表，返回对应的手机号列表
     */

    public ArrayList<String> getMobiles(String str) {
        ArrayList<String> list = new ArrayList<String>();
        UserManager um = new UserManagerImpl();
        if (!StringUtils.isEmpty(str)) {
            // Example: "u1;u2" is split into two user lookups. Users whose mobile number is empty
            // are skipped and not added to the list.
            String[] tmp = str.split(SEP);
            for (int i = 0; i < tmp.length; i++) {
                String mobile = um.getUser(tmp[i]).getMobile();
                if (!StringUtils.isEmpty(mobile)) {
                    list.add(mobile);
                }
            }
            return list;
        }
        return list;
    }

    public boolean isNull(Object[] obj) {
        // Returns true only if every element is null; an empty array also gives true.
        for(int i=0;i<obj.length;i++){
            if(obj[i]!=null){
                return false;
            }
        }
        return true;
    }

    public int[] getCount() {
        // Returns the counter's own array rather than a copy, so callers see later increments and
        // resets.
        return alarmCount.getCounts();
    }


    
    /**
     * @param eventCenter the eventCenter to set
     */
    public void setEventCenter(TopicEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    /**
     * @param sender the sender to set
     */
    public void setSender(ConcreteSender sender) {
        this.sender = sender;
    }

    /**
     * @param configManager the configManager to set
     */
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * @param dataSource the dataSource to set
     */
    public void setdataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @param alarmManager the alarmManager to set
     */
    public void setAlarmManager(AlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }
         
}
