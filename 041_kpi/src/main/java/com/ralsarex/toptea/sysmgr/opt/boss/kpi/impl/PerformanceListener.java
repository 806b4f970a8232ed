/*
 * Aggregates incoming performance values into per-rule KPI results. On init, active rules with
 * cycle 0 are indexed by "type_kpi" in the static kpiRule map, and rules with other cycles are
 * handed to QuartzManager. The listener then subscribes to the "performance" topic and starts two
 * worker threads. Each event is matched against kpiRule, and its values are gathered per rule and
 * period into AccInfo entries in performanceData. Closed periods go to datastack and late values
 * go to passstack. AccKpi sums or averages datastack entries into a snapshot and a stored row,
 * while AccPass folds late values into rows already stored.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.kpi.impl;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.AbstractListener;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.AccInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.DataInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.Filter;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KPIRuleInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KPIRuleManager;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KPITask;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.service.AccJob;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.service.QuartzManager;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceEvent;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformanceListener extends AbstractListener {
    private Log logger = LogFactory.getLog(this.getClass());

    private TopicEventCenter eventCenter;
    private DataSource source;
    private ConfigManager cm;
    /**
     * Used by both worker threads to publish computed values through updateSnap.
     */
    public PerformanceManager performanceManager;

    private KPIRuleManager kpiRuleManager;

    public void setKpiRuleManager(KPIRuleManager kpiRuleManager) {
        this.kpiRuleManager = kpiRuleManager;
    }

    public void setPerformanceManager(PerformanceManager performanceManager) {
        this.performanceManager = performanceManager;
    }

    public void setEventCenter(TopicEventCenter eventCenter) {
        this.eventCenter = eventCenter;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }

    public void setCm(ConfigManager cm) {
        this.cm = cm;
    }

    /**
     * Must run after every setter, since kpiRuleManager, source, eventCenter and cm are all used
     * here or by the threads it starts. Each call appends to the static kpiRule lists and starts
     * another pair of worker threads.
     */
    public void init() {
        Filter f = new Filter();
        f.setIsuse(1);
        try {
            // Loads the rules whose isuse flag is 1. An exception anywhere in the loop stops
            // loading the remaining rules, but the listener is still registered and the threads
            // are still started below.
            List l = this.kpiRuleManager.findByFilter(f, 1000, 1);
            for (int i = 0; i < l.size(); i++) {
                KPIRuleInfo ki = (KPIRuleInfo) l.get(i);
                // Cycle 0 rules are fed by events. The key joins type and kpi, so type "A" and kpi
                // "7" give "A_7", the same form storePerSendInfo builds from the MO type and the
                // reported name.
                if (ki.getCycle() == 0) {
                    String key = ki.getType() + "_" + ki.getKpi();
                    // Rules that share a key share one list, so a single incoming value can feed
                    // several rules.
                    List list = (ArrayList) kpiRule.get(key);
                    if (list == null)
                        list = new ArrayList();
                    list.add(ki);
                    kpiRule.put(key, list);

                    // The executed task is kept in removePassDataTimers under the rule id.
                    KPITask kt = new KPITask(ki.getId(), 0, this.source);
                    kt.execute(ki);
                    removePassDataTimers.put(ki.getId(), kt);
                } else {
                    // Other cycles are scheduled as AccJob using the expression at index cycle in
                    // KPIRuleInfo.scheduleExprs. A cycle outside that array throws, which ends the
                    // loop through the catch below.
                    QuartzManager.addJob(ki.getId(), new AccJob(),
                            KPIRuleInfo.scheduleExprs[ki.getCycle()]);
                }
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }

        // Subscribing only after the rule index is built means that every event handled here
        // already sees the loaded rules.
        this.eventCenter.addListener("performance", this);
        new AccKpi(this).start();
        new AccPass(this).start();
    }

    @Override
    public void onEvent(EventObject event) {
        // The cast holds because accepts admits only PerformanceEvent. The head rows are indexed
        // in step with the info array.
        PerformanceEvent perEvent = (PerformanceEvent) event;
        PerformanceInfo[] pmInfos = perEvent.getInfo();
        storePerSendInfo(pmInfos, perEvent.getHead());
    }

    @Override
    public boolean accepts(EventObject event) {
        return (event instanceof PerformanceEvent);
    }

    // 所有的kpi
    public static Map removePassDataTimers = new HashMap(); // key:kpiid ,
                                                            // value:KPITask
    public static Map kpiRule = new HashMap(); // key:typeid + kpiid , value:List<KPIRuleInfo>
    /**
     * Holds at most one open AccInfo per rule id, for the period currently being gathered. Every
     * access below happens inside synchronized(performanceData).
     */
    public static Map performanceData = new HashMap(); // key:kpiid ,
                                                       // value:AccInfo

    /**
     * 获取最大通道数
     * 
     * @param pmInfo
     * @param parentMoId
     * @return
     */
    private int getMaxChunnelNum(PerformanceInfo pmInfo, String parentMoId) {
        // Returns how many values a rule expects per period, which serves as the "channel full"
        // threshold. With no scope (a null or empty parent id), it counts every MO of the same
        // type as this one. When the scope is the MO itself, the result is 1. Otherwise it counts
        // the MOs of this type owned by this MO's owner.
        int len = 0;
        if ((parentMoId == null) || (parentMoId.equals(""))) { // 网元
            MoInfo moInfo = this.cm.findMoById(pmInfo.getMoId());
            MoInfo[] childMoInfo = this.cm.findMoByType(moInfo.getType().getType());
            len = childMoInfo.length;
        } else {
            if (pmInfo.getMoId().equals(parentMoId)) {
                len = 1;
            } else {
                // Counts siblings under the direct owner of this MO, not under the scope MO named
                // by parentMoId.
                MoInfo moInfo = this.cm.findMoById(pmInfo.getMoId());
                MoInfo ParentmoInfo = this.cm.findMoById(pmInfo.getMoId()).getOwner();
                MoInfo[] memMos = this.cm.findMoByOwnerMo(ParentmoInfo.getDotId(),
                        moInfo.getType().getType());
                len = memMos.length;
            }
        }

        return len;
    }

    public static Map m = new HashMap();

    private int getNum(PerformanceInfo info, String pmName) {
        // Finds the index of pmName among the info's names. When nothing matches, it returns 0,
        // the same result as a match at the first position, so the first column's times and value
        // are used.
        int num = 0;

        for (int j = 0; j < info.getNames().length; j++) {
            if (info.getNames()[j].equals(pmName)) {
                num = j;
                break;
            }
        }
        return num;
    }

    /**
     * Routes each value in an event to its matching rules. head[i] lists the names reported for
     * pmInfos[i], so head needs at least as many rows as pmInfos. For each name, the rule list
     * under "type_name" is walked. The value at that name's index is then added to the rule's open
     * AccInfo, starts a new one, or goes to passstack, depending on how its period compares with
     * the open one. An error for one rule is logged and the next rule is tried.
     */
    private void storePerSendInfo(PerformanceInfo[] pmInfos, String[][] head) {
        int pmInfosLength = pmInfos.length;
        KPIRuleInfo ki;

        try {
            AccInfo ai = null;
            for (int i = 0; i < pmInfosLength; i++) {
                PerformanceInfo pmInfo = pmInfos[i];
                // If the MO lookup fails, only the values of this MO are skipped.
                String type;
                // The MO type is needed to build the rule key. A lookup that throws, including on
                // a null MO, skips only this MO.
                try {
                    type = this.cm.findMoById(pmInfo.getMoId()).getType().getType();
                } catch (Exception e) {
                    logger.error("moid:" + pmInfo.getMoId(), e);
                    continue;
                }

                for (int j = 0; j < head[i].length; j++) {
                    List ruleList = (ArrayList) kpiRule
                            .get(type + "_" + head[i][j]);
                    if (ruleList == null) {
                        continue;
                    }
                    for (int l = 0; l < ruleList.size(); l++) {
                        try {
                        ki = (KPIRuleInfo) ruleList.get(l);
                        if (ki == null) {
                            System.out.println("---ki == null---moid:::" + pmInfo.getMoId());
                            continue;
                        }
                        // 不等于null，且不等于moid，且moid前缀也不匹配，表示不在节点范围之下；
                        if ((ki.getF2() != null)
                                && (!pmInfo.getMoId().equals(ki.getF2()))
                                && (!pmInfo.getMoId().startsWith(ki.getF2() + "."))) {
                            // For example, scope "1.2" keeps moids "1.2" and "1.2.5" but drops
                            // "1.20", because the prefix check requires the dot.
                            continue;
                        }

                        int x = getNum(pmInfo, head[i][j]);
                        // The period id is this start time cut to whole seconds. For example,
                        // 12345 ms becomes 12000, so samples of one period that differ only in
                        // milliseconds share a period id.
                        long perid = pmInfo.getStartTimes()[x];
                        // 去掉毫秒部分
                        perid = perid / 1000L * 1000L;
                        logger.debug("-------在过滤父节点下：:::perid::" + perid + "::ki.getId::"
                                + ki.getId() + "::moid::" + pmInfo.getMoId());
                        // The lock makes the read, replace and remove of performanceData below a
                        // single step. datastack.push waits while 2000 entries are queued, and it
                        // waits with this lock held.
                        synchronized (performanceData) {
                            ai = null;
                            ai = (AccInfo) performanceData.get(ki.getId());
                            // The first value for a rule opens its period. The sample is row 0,
                            // column x of the values, stored under the rule's name as its only
                            // name.
                            if (ai == null) {
                                logger.debug("------无周期数据直接存储--------");
                                ai = new AccInfo();
                                Performance pf = new Performance();
                                pf.setBeginTime(pmInfo.getStartTimes()[x]);
                                pf.setTime(pmInfo.getTimes()[x]);
                                pf.setNames(new String[] { ki.getName() });
                                Object[][] a = new Object[1][1];
                                a[0][0] = pmInfo.getValues()[0][x];
                                pf.setValues(a);
                                pf.setEndTime(pmInfo.getEndTimes()[x]);
                                ai.put(pf);
                                ai.setKid(ki.getId());
                                ai.setPerid(perid);
                                ai.setRule(ki);
                                performanceData.put(ki.getId(), ai);
                            } else {
                                logger.debug("------同周期数据--合并--------");
                                // 如果周期id 相同
                                if (perid == ai.getPerid()) {
                                    // Same period: the value joins the open AccInfo.
                                    Performance pf = new Performance();
                                    pf.setBeginTime(pmInfo.getStartTimes()[x]);
                                    pf.setTime(pmInfo.getTimes()[x]);
                                    pf.setNames(new String[] { ki.getName() });
                                    Object[][] a = new Object[1][1];
                                    a[0][0] = pmInfo.getValues()[0][x];
                                    pf.setValues(a);
                                    pf.setEndTime(pmInfo.getEndTimes()[x]);
                                    ai.put(pf);
                                } else if (perid > ai.getPerid()) {
                                    // A newer period closes the open entry, which is queued to
                                    // datastack as it stands. A fresh AccInfo for the new period
                                    // then takes its place.
                                    logger
                                            .debug("------同周期数据--合并--周期id为新，则将老周期存入计算对列--------");
                                    datastack.push(ai);
                                    performanceData.remove(ki.getId());

                                    ai = new AccInfo();
                                    Performance pf = new Performance();
                                    pf.setBeginTime(pmInfo.getStartTimes()[x]);
                                    pf.setTime(pmInfo.getTimes()[x]);
                                    pf.setNames(new String[] { ki.getName() });
                                    Object[][] a = new Object[1][1];
                                    a[0][0] = pmInfo.getValues()[0][x];
                                    pf.setValues(a);
                                    pf.setEndTime(pmInfo.getEndTimes()[x]);
                                    ai.put(pf);
                                    ai.setKid(ki.getId());
                                    ai.setPerid(perid);
                                    ai.setRule(ki);
                                    performanceData.put(ki.getId(), ai);
                                } else if (perid < ai.getPerid()) {
                                    // 说明过期了，将数据存入过期堆栈
                                    logger
                                            .debug("------同周期数据--合并--周期id为旧周期，则将数据直接存入过期数据队列--------");
                                    // An older period is not merged here. The value alone goes to
                                    // passstack so that AccPass can add it to the row already
                                    // stored for that period. ai still refers to the current open
                                    // period for the check below.
                                    AccInfo old = new AccInfo();
                                    Performance pf = new Performance();
                                    pf.setBeginTime(pmInfo.getStartTimes()[x]);
                                    pf.setTime(pmInfo.getTimes()[x]);
                                    pf.setNames(new String[] { ki.getName() });
                                    Object[][] a = new Object[1][1];
                                    a[0][0] = pmInfo.getValues()[0][x];
                                    pf.setValues(a);
                                    pf.setEndTime(pmInfo.getEndTimes()[x]);
                                    old.put(pf);
                                    old.setKid(ki.getId());
                                    old.setPerid(perid);
                                    old.setRule(ki);
                                    passstack.push(old);
                                }
                            }
                            // The total is refreshed on every value and is stored by AccKpi as
                            // totalcount. Once the open entry holds at least that many values, it
                            // is marked over, queued and removed, so the next value for this rule
                            // opens a new entry even within the same period. For example, three
                            // MOs of the type with no scope give 3, and the third value closes the
                            // entry.
                            ai.setTotalCount(getMaxChunnelNum(pmInfo, ki.getF2()));
                            if (ai.getDataCount() >= getMaxChunnelNum(pmInfo, ki.getF2())) {
                                logger.debug("------同周期数据--合并--通道已满----ai.getDataCount()----"
                                        + ai.getDataCount() + ":::getMaxChunnelNum::"
                                        + getMaxChunnelNum(pmInfo, ki.getF2()));
                                ai.setOver(true);
                                datastack.push(ai); // 将AccInfo加入计算队列
                                performanceData.remove(ki.getId());
                            }
                        }
                        } catch (Exception e) {
                            logger.error("moid:" + pmInfo.getMoId(), e);
                        }
                    }// end for(l)
                } // end for
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }// end

    /**
     * Queue of closed periods consumed by AccKpi. It holds up to 2000 entries before push waits.
     */
    public static SyncStack datastack = new SyncStack(2000);

    /**
     * Worker that turns each closed AccInfo into a snapshot value and, depending on f1, a stored
     * row.
     */
    static class AccKpi extends Thread implements Runnable {
        final PerformanceListener owner;

        public AccKpi(PerformanceListener listener) {
            owner = listener;
            setName("AccKpiThread");
        }

        @Override
        public void run() {
            AccInfo ai;
            while (true) {
                try {
                    // pop waits while the queue is empty, so the null branch runs only for a null
                    // that was pushed.
                    ai = (AccInfo) datastack.pop();
                    if (ai == null) {
                        owner.logger.debug("---acc kpi 计算数据datastack 为空----");
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                            owner.logger.error("", e);
                        }
                        continue;
                    }

                    owner.logger.debug("---acc kpi 计算数据----");
                    // The first sample supplies the begin, end and time values. The values become
                    // a comma list and d becomes their sum: samples 2, 4 and 6 give "2,4,6" and
                    // 12, or 4 when f3 is "avg". Each value must parse as a double, or the whole
                    // entry is dropped through the catch.
                    long begintime = 0;
                    long endtime = 0;
                    long time = 0;
                    double d = 0;
                    String values = "";
                    for (int i = 0; i < ai.getDatas().size(); i++) {
                        Performance pf0 = (Performance) ai.getDatas().get(i);
                        if (i == 0) {
                            begintime = pf0.getBeginTime();
                            endtime = pf0.getEndTime();
                            time = pf0.getTime();
                        }
                        Object a[][] = new Object[1][1];
                        a[0][0] = pf0.getValues()[0][0];
                        if (i > 0) {
                            values = values + ",";
                        }
                        values = values + a[0][0].toString();
                        d += Double.parseDouble(a[0][0].toString());
                    }
                    // 如果是avg就计算平均值
                    if (ai.getRule().getF3().equals("avg")) {
                        d = d / ai.getDatas().size();
                    }
                    // The result is published under the rule's target MO and target KPI, not under
                    // the source MO.
                    Performance pf = new Performance();
                    pf.setMoId(ai.getRule().getTomoid());
                    pf.setBeginTime(begintime);
                    pf.setEndTime(endtime);
                    pf.setTime(time);
                    pf.setNames(new String[] { ai.getRule().getTokpiid() });
                    Object a[][] = new Object[1][1];
                    a[0][0] = new Double(d);
                    pf.setValues(a);
                    owner.performanceManager.updateSnap(pf);

                    // issave stays false when the rule or f1 is null. With f1 "0", a full period
                    // is only published as a snapshot, while a partial one is stored so that
                    // AccPass can complete it later.
                    boolean issave = false;
                    if ((ai.getRule() != null) && (ai.getRule().getF1() != null)) {
                        if (!ai.getRule().getF1().equals("0")) {
                            issave = true;
                        } else if (!ai.isOver()) {
                            issave = true;
                        } // end
                    } // end
                      // f1 不为0，或f1为0但通道未满时，保存值和时间值到数据库
                    if (issave) {
                        DataInfo di = new DataInfo();
                        di.setBegintime(begintime);
                        di.setEndtime(endtime);
                        di.setTtime(time);
                        di.setKid(ai.getKid());
                        di.setValues(values);
                        di.setTotalcount(ai.getTotalCount());
                        di.setCurrcount(ai.getDataCount());
                        // Stored with mode 0, including the expected and received counts that
                        // AccPass compares later.
                        owner.kpiRuleManager.saveData(di, 0);
                    }
                } catch (Exception e) {
                    // Any error prints the trace and pauses 100 ms before the next pop, so the
                    // loop keeps running.
                    e.printStackTrace();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e1) {
                        e.printStackTrace();
                        owner.logger.error("", e1);
                    }
                } // end try catch
            } // end while
        } // end fun
    } // end class

    /**
     * Queue of late values for periods that are already closed, consumed by AccPass, with room for
     * 10000 entries.
     */
    public static SyncStack passstack = new SyncStack(10000);

    /**
     * Worker that merges each late value into the row stored for its rule and period.
     */
    static class AccPass extends Thread implements Runnable {
        final PerformanceListener owner;

        public AccPass(PerformanceListener listener) {
            owner = listener;
            setName("AccPassThread");
        }

        @Override
        public void run() {
            AccInfo ai;
            while (true) {
                try {
                    ai = (AccInfo) passstack.pop();
                    if (ai == null) {
                        owner.logger.debug("---acc pass 计算过期数据passstack 为空----");
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            owner.logger.error("", e);
                        }
                        continue;
                    }
                    owner.logger.debug("---acc pass 计算过期数据----");
                    // When no row is stored for this rule and period, the late value is dropped.
                    DataInfo di = owner.kpiRuleManager.findData(ai.getKid(), ai
                            .getPerid());
                    if (di != null) {
                        Performance pf0 = (Performance) ai.getDatas().get(0);
                        // Only the first sample is read, since storePerSendInfo puts exactly one
                        // into each passstack entry. For example, stored "2,4" plus a late 6 gives
                        // "2,4,6", currcount 3, sum 12 and avg 4.
                        String vlstr = di.getValues() + "," + pf0.getValues()[0][0].toString();
                        String values[] = vlstr.split(",");

                        di.setValues(vlstr);
                        di.setCurrcount(values.length);
                        double d = 0;
                        for (int i = 0; i < values.length; i++) {
                            d += Double.parseDouble(values[i]);
                        }
                        // 如果是avg就计算平均值
                        if (ai.getRule().getF3().equals("avg")) {
                            d = d / values.length;
                        }

                        Performance pf = new Performance();
                        pf.setMoId(ai.getRule().getTomoid());
                        pf.setBeginTime(di.getBegintime());
                        pf.setEndTime(di.getEndtime());
                        pf.setTime(di.getTtime());
                        pf.setNames(new String[] { ai.getRule().getTokpiid() });
                        Object a[][] = new Object[1][1];
                        a[0][0] = new Double(d);
                        pf.setValues(a);
                        owner.performanceManager.updateSnap(pf);
                        // When the row now reaches its total and f1 is "0", the row is deleted
                        // instead of saved. This matches AccKpi, which stores full periods only
                        // when f1 is not "0". Otherwise the merged row is saved with mode 1. A
                        // null f1 throws here and drops the value.
                        if (values.length >= di.getTotalcount()) {
                            if (ai.getRule().getF1().equals("0")) {
                                owner.kpiRuleManager.removeData(ai.getKid(), ai.getPerid());
                                continue;
                            }
                        }// end if
                        owner.kpiRuleManager.saveData(di, 1);
                    } // end if
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(100);
                    } catch (Exception e1) {

                        owner.logger.error("", e1);
                    }
                } // end try catch
            } // end while
        } // end fun
    } // end class

}
