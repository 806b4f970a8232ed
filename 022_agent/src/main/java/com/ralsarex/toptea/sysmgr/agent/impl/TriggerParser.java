/*
 * Converts Quartz triggers to and from a space-separated text form. format writes a SimpleTrigger
 * as its class name, start ms, end ms (0 for none), repeat count and interval, and a CronTrigger
 * as its class name followed by its expression; any other trigger type gives null. parse reads
 * that form back and gives each trigger a fresh Base64-encoded UUID name in the group "sysmgr".
 * Any string whose first field is not the SimpleTrigger class name is treated as a cron trigger.
 */
package com.ralsarex.toptea.sysmgr.agent.impl;

import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.UUID;
import de.jbader.util.uuid.util.UUIDFactory;

import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;

import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * <p>Description:对远程Agent提交的描述触发器的字符串进行分析，
 * 并创建触发器对象，返回结果</p>
 * <p>描述触发器的字符串定义：<br>
 * 简单触发器：类型 开始时间 结束时间 重复次数 时间间隔（ms）<br>
 * cron触发器：类型 表达式
 * </p>
 * 
 * <p>
 * @preserve all
 */
public class TriggerParser {

    /** 简单触发器 */
    private static final String SIMPLETRIGGER_PREFIX = SimpleTrigger.class
                    .getName();
    /** 触发器字段的分隔符 */
    private static final String TRIGGER_DELIM = " ";
    /** UUID工厂 */
    private static UUIDFactory uuidFactory = UUIDFactory.create();

    /**
     * 获得随机字符串.
     * @return
     */
    private static String getUUID() {
        // The UUID bytes are Base64-encoded, giving a new trigger name on each parse call.
        UUID uuid = uuidFactory.createUUID();
        return StringUtil.encodeBase64(uuid.getBytes());
    }

    /**
     * 按cron表达式创建触发器
     * @param triggerExpr
     * @return
     */
    public static Trigger parse(String triggerExpr) throws ParseException {
        // The tokenizer walks the whole string, so the simple branch first skips the type token
        // before reading the numbers.
        StringTokenizer tokenizer = new StringTokenizer(triggerExpr,
                        TRIGGER_DELIM);
        tokenizer.toString();
        String triggerName = getUUID();
        // The type is the text before the first space, or the whole string when it contains no
        // space.
        int pos = triggerExpr.indexOf(TRIGGER_DELIM);
        String type = pos < 0 ? triggerExpr : triggerExpr.substring(0, pos);
        if (SIMPLETRIGGER_PREFIX.equals(type)) {
            tokenizer.nextToken();
            // Exactly four numeric fields must follow the type. A missing field throws
            // NoSuchElementException and a bad number throws NumberFormatException; neither is a
            // ParseException. Example: "org.quartz.SimpleTrigger 1000 0 5 60000" starts at 1000 ms
            // after the epoch, has no end, and repeats 5 times every 60000 ms.
            long startTime = Long.parseLong(tokenizer.nextToken());
            long endTime = Long.parseLong(tokenizer.nextToken());
            int count = Integer.parseInt(tokenizer.nextToken());
            long interval = Long.parseLong(tokenizer.nextToken());
            // An end time of 0 becomes a null end date, matching the 0 that format writes for no
            // end.
            return new SimpleTrigger(triggerName, "sysmgr", new Date(startTime),
                            endTime == 0 ? null : new Date(endTime), count, interval);
        }
        // The string after the cron class name, or the whole string when it has no such prefix,
        // is used as the cron expression. CronTrigger throws ParseException if it is invalid.
        String cronExpr = CronTrigger.class.getName().equals(type) ? triggerExpr
                        .substring(pos + 1) : triggerExpr;
        return new CronTrigger(triggerName, "sysmgr", cronExpr);
    }

    /**
     * 对触发器对象进行友好的格式化，以利于传送（序列化）
     * 请注意，该方法仅支持SimpleTrigger和CronTrigger这两种调度方法。
     * @param trigger 触发器
     * @return 格式化后的字符串
     */
    public static String format(Trigger trigger) {
        if (trigger instanceof SimpleTrigger) {
            SimpleTrigger simple = (SimpleTrigger) trigger;
            long startTime = simple.getStartTime().getTime();
            // A null end date is written as 0 so that parse can restore it as null.
            long endTime = simple.getEndTime() == null ? 0 : simple.getEndTime().getTime();
            int count = simple.getRepeatCount();
            long interval = simple.getRepeatInterval();
            StringBuffer sb = new StringBuffer().append(SIMPLETRIGGER_PREFIX)
                            .append(TRIGGER_DELIM).append(startTime).append(
                                            TRIGGER_DELIM).append(endTime)
                            .append(TRIGGER_DELIM).append(count).append(
                                            TRIGGER_DELIM).append(interval);
            return sb.toString();
        } else if (trigger instanceof CronTrigger) {
            CronTrigger cron = (CronTrigger) trigger;
            String cronExpression = cron.getCronExpression();
            StringBuffer sb = new StringBuffer()
                            .append(CronTrigger.class.getName()).append(
                                            TRIGGER_DELIM).append(
                                            cronExpression);
            return sb.toString();
        } else {
            // Trigger types other than SimpleTrigger and CronTrigger have no text form and give
            // null.
            return null;
        }
    }

    /**
     * 测试
     */
    public static void main(String args[]) {
    }
}
