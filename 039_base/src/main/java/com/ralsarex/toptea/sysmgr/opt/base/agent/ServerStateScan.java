/*
 * Runs as a timer task that looks up the MO with a fixed DN of type "toptea", creating it if it is
 * missing. It first refreshes that MO's configuration attributes from live pool and runtime sizes,
 * then records a performance snapshot of runtime counters. The collaborators are injected by
 * setters and must all be set before the first run. lastTime is the only state carried between
 * runs: it makes the snapshot step skip any run in which the file receive counter has no newer
 * sample.
 */
package com.ralsarex.toptea.sysmgr.opt.base.agent;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.data.CountStatistic;
import com.ralsarex.toptea.sysmgr.agent.data.MainTask;
import com.ralsarex.toptea.sysmgr.agent.impl.LocalServiceWrapper;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Timer task that keeps the "com.ralsarex.toptea" MO up to date: its config attributes and a
 * snapshot of the server's runtime counters.
 */
public class ServerStateScan extends TimerTask {

    private AgentManager agentManager;
    private ConfigManager configManager;
    private PerformanceManager performanceManager;
    private CheckerManager checkerManager;

    private LocalServiceWrapper dataProcService; //返回MainTask
    private ThreadPool threadPool;
    private BasicDataSource dataSource;
    private String topteaVersion;
    /**
     * Time of the newest file-receive sample already reported; -1 lets the first sample with a
     * non-negative time through.
     */
    private long lastTime = -1;

    /**
     * Column names of the snapshot. updatePerf fills values by position, so name i here must match
     * values[0][i] there, and adding a name needs a matching assignment or that slot stays null.
     */
    private static final String[] PERF_NAMES = new String[] { "total_memory", "free_memory",
            "jdbcpool_active",
            "jdbcpool_idle", "threadpool_active",
            "threadpool_idle", "data_recv_count",
            "data_recv_byte", "file_proc_count",
            "error_proc_count",
            "store_file_count",
            "file_read_count",
            "uncheck_perf_count",
            "unsend_alarm_count",
            "clean_alarm_count",
        };

    private Log logger = LogFactory.getLog(ServerStateScan.class);

    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void setPerformanceManager(PerformanceManager performanceManager) {
        this.performanceManager = performanceManager;
    }

    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    public void setCheckerManager(CheckerManager checkerManager) {
        this.checkerManager = checkerManager;
    }

    public void setDataProcService(LocalServiceWrapper dataProcService) {
        this.dataProcService = dataProcService;
    }

    public void setDataSource(BasicDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setThreadPool(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public void setTopteaVersion(String topteaVersion) {
        this.topteaVersion = topteaVersion;
    }

    public void run() {
        MoInfo toptea = this.configManager.findMoByDn("com.ralsarex.toptea");
        MetadataInfo topteameta = this.configManager.findMetadataByType("toptea");

        // Without the metadata no MO can be built and no attributes can be enumerated, so the run
        // ends after logging.
        if (topteameta == null) {
            logger.error("没有toptea类型");
            return;
        }

        if (toptea == null) {
            // The MO returned by createMo replaces the local one, so later steps work with what
            // the config manager stored.
            toptea = new MoInfo(topteameta, "Toptea", null);
            toptea.setDn("com.ralsarex.toptea");
            toptea = this.configManager.createMo(toptea);
        }

        updateConfig(toptea);
        updatePerf(toptea);
    }

    private void updateConfig(MoInfo toptea) {
        boolean cloned = false;

        // Only four attribute names are recognised; any other attribute of the type keeps v null
        // and is left untouched.
        List attMetas = toptea.getType().getAttributes();
        for (int i = 0; i < attMetas.size(); i++) {
            AttributeMetadata attmeta = (AttributeMetadata) attMetas.get(i);
            String v = null;
            if (attmeta.getName().equals("threadpool_size")) {
                v = String.valueOf(threadPool.getMaximumPoolSize());
            } else if (attmeta.getName().equals("jdbcpool_size")) {
                v = String.valueOf(dataSource.getMaxActive());
            } else if (attmeta.getName().equals("max_memory")) {
                v = String.valueOf(Runtime.getRuntime().maxMemory());
            } else if (attmeta.getName().equals("version")) {
                v = topteaVersion;
            }

            // An attribute is written only when the live value differs from the stored string,
            // e.g. a maximum pool size of 50 against a stored "40".
            if (v != null && (!v.equals(toptea.getAttribute(attmeta.getName()))))  {
                if (!cloned) {
                    cloned = true;
                    try {
                        // The MO is copied on the first change so the instance obtained from the
                        // config manager is not modified; later changes go to the same copy, and a
                        // single updateMo call covers them all.
                        toptea = (MoInfo) toptea.clone();
                    } catch (CloneNotSupportedException e) {
                        throw new BaseException(e);
                    }
                    
                }
                toptea.setAttribute(attmeta.getName(), v);
            }
        }

        if (cloned) {
            // No update call is made when every recognised value already matched.
            this.configManager.updateMo(toptea);
        }
    }

    private void updatePerf(MoInfo toptea) {
        long[] lastRecv = this.agentManager.getFileReceiveCount().getLast();
        // The pair holds the sample time at index 0 and the count at index 1. If the time is not
        // newer than lastTime nothing is recorded, so a run without new samples produces no
        // snapshot.
        if (lastRecv[0] <= lastTime) return;
        lastTime = lastRecv[0];
        // The other counters are read at lastTime, so every windowed value in the snapshot refers
        // to the same sample time as the file receive count.
        long[] lastByteRecv = this.agentManager.getByteReceiveCount().getLast(lastTime);

        // The data processing service's target is cast to MainTask; its statistics and file state
        // feed columns 8 to 11.
        MainTask mainTask = (MainTask) this.dataProcService.getTarget();
        Map storeFileState = mainTask.getDataFileState();
        CountStatistic procCount = mainTask.getProcCount();
        CountStatistic procErrorCount = mainTask.getProErrorCount();
        CountStatistic readCount = mainTask.getReadCount();


        long[] lastProc = procCount.getLast(lastTime);
        long[] lastErrorProc = procErrorCount.getLast(lastTime);
        long[] lastRead = readCount.getLast(lastTime);

        // The "_total" entry is an int array whose first element becomes store_file_count.
        int[] total = (int[]) storeFileState.get("_total");

        Performance perf = new Performance();
        perf.setMoId(toptea.getDotId());
        perf.setNames(PERF_NAMES);
        perf.setTime(lastTime);

        // A single row of values, holding one string per name in PERF_NAMES.
        String[][] values = new String[1][PERF_NAMES.length];
        values[0][0] = String.valueOf(Runtime.getRuntime().totalMemory());
        values[0][1] = String.valueOf(Runtime.getRuntime().freeMemory());
        
        values[0][2] = String.valueOf(this.dataSource.getNumActive());
        values[0][3] = String.valueOf(this.dataSource.getNumIdle());
        values[0][4] = String.valueOf(this.threadPool.getNumActive());
        values[0][5] = String.valueOf(this.threadPool.getNumIdle());
                
        values[0][6] = String.valueOf(lastRecv[1]);
        values[0][7] = String.valueOf(lastByteRecv[1]);
        values[0][8] = String.valueOf(lastProc[1]);
        values[0][9] = String.valueOf(lastErrorProc[1]);
        values[0][10] = String.valueOf(total[0]);
        values[0][11] = String.valueOf(lastRead[1]);
        
        values[0][12] = String.valueOf(this.checkerManager.getUncheckedPerfInfoSize());
        values[0][13] = String.valueOf(this.checkerManager.getSendAlarmQueueSize());
        values[0][14] = String.valueOf(this.checkerManager.getClearAlarmQueueSize());
        perf.setValues(values);
        try {
			// A failed snapshot update is logged and dropped; lastTime has already advanced, so
			// that sample is not retried on the next run.
			this.performanceManager.updateSnap(perf);
		} catch (Exception ex) {
			logger.error(ex);
		}
    }
}
