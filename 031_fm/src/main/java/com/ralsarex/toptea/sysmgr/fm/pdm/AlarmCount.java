/*
 * Counts, for each of four duration types, how many alarms went over a set maximum: slot 0 is
 * total duration, 1 collection, 2 transmission and 3 data processing. Thresholds are set first,
 * checkAlarm raises the matching slots for each alarm, and getCount reads a slot and clears it.
 * Every method that changes the arrays after construction is synchronized on the instance.
 */
package com.ralsarex.toptea.sysmgr.fm.pdm;

import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;

import org.apache.log4j.Logger;

public class AlarmCount{
    private static Logger logger = Logger.getLogger(AlarmCount.class);
    /**
     * Index i holds the threshold for counter i. A value of zero or less turns that counter off,
     * so an instance made with the no-arg constructor counts nothing.
     */
    private long[] maxDurations = new long[4];
    private int[] counts = new int[4];
    public AlarmCount() {
    }
    public AlarmCount(long[] maxDur) {
        if (maxDur.length != 4) {
            logger.error("最大持续时间数组大小错误或最大告警数数组大小错误");
        }
        for(int i=0; i<maxDur.length; i++) {
            maxDurations[i] = maxDur[i];
            logger.debug(maxDurations[i]);
        }

    }
    
    public synchronized void checkAlarm(AlarmInfo alarmInfo) {
        ProcessDuration p = alarmInfo.getProcessDuration();
        long collTime = p.getCollectDuration();
        long transTime = p.getTransmitDuration();
        long dealTime = p.getDataProcessDuration();
        long totalTime = p.getTotalDuration();
        if(maxDurations[0]>0 && totalTime>maxDurations[0]) {
            counts[0]++;
        }
        if(maxDurations[1]>0 && collTime>maxDurations[1]) {
            counts[1]++;
        }
        if(maxDurations[2]>0 && transTime>maxDurations[2]) {
            counts[2]++;
        }
        if(maxDurations[3]>0 && dealTime>maxDurations[3]) {
            counts[3]++;
        }
    }

    public synchronized int[] getCounts() {
        return counts;
    }
    public synchronized void resetCounts() {
        for(int i=0; i<4; i++) {
            counts[i] = 0;
        }
    }

    public synchronized void setMaxDurations(long[] maxDurations) {
        this.maxDurations = maxDurations;
    }

    /**
     * 获取某个类型的告警数，并将计数器清零
     * @param type 告警类型
     * @return int 告警数
     */
    public synchronized int getCount(int type) {
        // The read and the reset happen under one lock, so an alarm counted by a concurrent
        // checkAlarm shows up in either this result or the next, and is never lost between them.
        int count = counts[type];
        counts[type] = 0;
        return count;
    }
    
    
}
