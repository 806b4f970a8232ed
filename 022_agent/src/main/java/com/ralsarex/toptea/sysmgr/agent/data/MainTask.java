/*
 * Drives the agent's collected-data pipeline as a timer task. init first rotates the priority and
 * bak directories under dataFileHome. It then starts a DirWatchDog on that home, with a
 * FileReadTask registered as its listener, and waits for the watchdog to report initialized before
 * starting the reader. Last, it builds and starts a FileProcessTask; the reader and processor
 * share the static fileLockSet and take their settings from fields set before init. Each run
 * restarts any stopped component and periodically asks the processor to check locked directories,
 * while the other methods report directory counts and forward statistics and lock control to the
 * two tasks.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MainTask extends TimerTask
{
    private Log logger = LogFactory.getLog(getClass());

    private DirWatchDog dirWatchDog;

    private FileReadTask fileReaderTask;

    private FileProcessTask fileProcessTask;

    private TopicEventCenter topicEventCenter;

    private DataStore dataStore;

    private String dataFileHome;

    private String errorFileHome;

    private AgentManager agentManager;

    /**
     * Static, so every MainTask instance shares one synchronized set; init hands the same set to
     * both FileReadTask and FileProcessTask.
     */
    private static Set<String> fileLockSet = Collections
            .synchronizedSet(new HashSet<String>());

    /**
     * Counts run calls since the last locked-directory check; see run for the cycle.
     */
    private int checkLockCount = 0;

    public static final String PRIORITY_DIR = "0.0.0.0";

    public static final String BAK_DIR = "bak";

    /**
     * 30 * 1000 = 30000, passed to DirWatchDog as its period in init.
     */
    public final static long DIR_WATCH_DOG_PERIOD = 30 * 1000;

    public void setDataFileHome(String dataFileHome)
    {
        this.dataFileHome = dataFileHome;
    }

    public void setErrorFileHome(String errorFileHome)
    {
        this.errorFileHome = errorFileHome;
    }

    public void setTopicEventCenter(TopicEventCenter topicEventCenter)
    {
        this.topicEventCenter = topicEventCenter;
    }

    public void setDataStore(DataStore dataStore)
    {
        this.dataStore = dataStore;
    }

    public void setAgentManager(AgentManager agentManager)
    {
        this.agentManager = agentManager;
    }

    /**
     * Must be called once, after the setters, because the thread sizes, queue threshold, read file
     * count and both LevelStatistic objects are read here and passed into the tasks; later setter
     * calls don't reach the running tasks. Before init, the task fields used by destroy, run and
     * the delegating getters are null.
     */
    public void init()
    {
        logger.info("初始化采集数据处理主线程...");
        // Runs before the watchdog exists, so the rotation is complete before anything watches
        // dataFileHome.
        moveFilesToPriority();
        dirWatchDog = new DirWatchDog(dataFileHome, DIR_WATCH_DOG_PERIOD);
        fileReaderTask = new FileReadTask(dataStore, fileLockSet,
                readThreadSize, queueThreshold, maxReadFileCount);
        fileReaderTask.setAgentManager(agentManager);
        fileReaderTask.setDataSizeLevel(dataSizeLevel);
        // The reader is attached before start, so it is in place from the watchdog's first cycle.
        dirWatchDog.addListener(fileReaderTask);
        logger.info("启动DirWatchDog...");
        dirWatchDog.start();

        // Polls once a second with no timeout; an interrupt is only logged and the loop goes on.
        // The reader starts only after this.
        while (!dirWatchDog.isInitialized())
        {
            try
            {
                Thread.currentThread().sleep(1000);
            }
            catch (InterruptedException ex)
            {
                logger.warn("InterruptedException", ex);
            }
        }

        logger.info("启动FileReaderTask...");
        fileReaderTask.start();

        // The processor is created only once the reader is running, and gets the same fileLockSet
        // plus the error home.
        fileProcessTask = new FileProcessTask(dataStore, topicEventCenter,
                dataFileHome, errorFileHome, fileLockSet, agentManager);
        fileProcessTask.setTotalDealTimeLevel(totalDealTimeLevel);
        fileProcessTask.setThreadSize(processThreadSize);
        logger.info("启动FileProcessTask...");
        fileProcessTask.start();

        logger.info("初始化完毕...");
    }

    /**
     * Assumes init has run; stops the watchdog, reader and processor in that order.
     */
    public void destroy()
    {
        dirWatchDog.stop();
        fileReaderTask.stop();
        fileProcessTask.stop();
    }

    /**
     * 将0.0.0.0目录下的文件移至bak目录，再将bak目录更名为0.0.0.0，并重建bak目录
     */
    private void moveFilesToPriority()
    {
        // The priority directory is ensured even when the rotation below is skipped.
        File priorityDir = new File(dataFileHome + File.separator + PRIORITY_DIR);
        if (!priorityDir.exists())
        {
            priorityDir.mkdirs();
        }
        File oldBakDir = new File(dataFileHome + File.separator + BAK_DIR);
        // Without a bak directory nothing is moved or renamed.
        if (!oldBakDir.isDirectory())
        {
            return;
        }

        File[] files = priorityDir.listFiles();
        boolean moveFailed = false;
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isFile())
            {
                try
                {
                    // createDestDir is false, so bak must already exist, which the check above
                    // ensures. A file that fails to move is logged, and the directories are then
                    // left as they are.
                    FileUtils.moveFileToDirectory(files[i], oldBakDir, false);
                }
                catch (IOException ex)
                {
                    logger.warn("", ex);
                    moveFailed = true;
                }
            }
            else
            {
                // Entries that are not plain files, such as subdirectories, are deleted instead of
                // moved.
                FileUtils.deleteQuietly(files[i]);
            }
        }
        // If any move failed, files remain in the priority directory, so it is neither deleted nor
        // replaced; files already moved stay in bak.
        if (moveFailed)
        {
            return;
        }
        FileUtils.deleteQuietly(priorityDir);

        File newPriorityDir = new File(dataFileHome + File.separator + PRIORITY_DIR);
        // With the old priority directory gone, bak takes its name, holding its earlier files plus
        // those just moved, and an empty bak is created afterwards.
        oldBakDir.renameTo(newPriorityDir);
        File newBakDir = new File(dataFileHome + File.separator + BAK_DIR);
        newBakDir.mkdirs();

        if (logger.isDebugEnabled())
        {
            logger.debug(newPriorityDir.getName() + "目录下文件数量"
                    + "文件数量:" + newPriorityDir.list().length);
        }
    }

    /**
     * Supervisor step: calls start on any component whose isAlive reports false, then counts
     * toward the lock check.
     */
    @Override
    public void run()
    {
        if (!dirWatchDog.isAlive())
        {
            logger.error("DirWatchDog已停止，重新启动中");
            dirWatchDog.start();
        }

        if (!fileReaderTask.isAlive())
        {
            logger.error("FileReaderTask已停止，重新启动中");
            fileReaderTask.start();
        }

        if (!fileProcessTask.isAlive())
        {
            logger.error("FileProcessTask已停止，重新启动中");
            fileProcessTask.start();
        }

        // The post-increment tests the old value: counts 0, 1 and 2 fail and become 1, 2 and 3; on
        // the fourth call 3 > 2 holds, checkLockedDir runs and the count returns to 0, so the
        // check happens every fourth run.
        if (checkLockCount++ > 2)
        {
            fileProcessTask.checkLockedDir();
            checkLockCount = 0;
        }
    }

    /**
     * Maps each subdirectory of dataFileHome other than bak to int[]{entries in it, entries in the
     * same-named directory under errorFileHome or 0}; list().length counts files and
     * subdirectories alike. _bak holds bak's entry count, _total the two column sums, _time the
     * current milliseconds. Example: A with 5 entries (error A has 2) and B with 3 (no error dir)
     * give A=[5,2], B=[3,0], _total=[8,2]. If dataFileHome is not a directory, only _total=[0,0]
     * and _time appear.
     */
    public Map getDataFileState()
    {
        Map fileStateMap = new HashMap(128);
        int totalFile = 0;
        int totalError = 0;

        File dataDir = new File(dataFileHome);
        if (dataDir.isDirectory())
        {
            File[] dirs = dataDir.listFiles();
            for (int i = 0; i < dirs.length; i++)
            {
                if (dirs[i].isDirectory())
                {
                    if (dirs[i].getName().equals(BAK_DIR))
                    {
                        fileStateMap.put("_bak", dirs[i].list().length);
                    }
                    else
                    {
                        int[] num = new int[2];
                        num[0] = dirs[i].list().length;
                        num[1] = 0;

                        File errorFileDir = new File(errorFileHome + File.separator + dirs[i].getName());
                        if (errorFileDir.isDirectory())
                        {
                            num[1] = errorFileDir.list().length;
                        }
                        totalFile += num[0];
                        totalError += num[1];

                        fileStateMap.put(dirs[i].getName(), num);
                    }
                }
            }
        }
        fileStateMap.put("_total", new int[]{totalFile, totalError});
        fileStateMap.put("_time", new Long(System.currentTimeMillis()));

        return fileStateMap;
    }

    public CountStatistic getProcCount()
    {
        return fileProcessTask.getProcCount();
    }

    public CountStatistic getProErrorCount()
    {
        return fileProcessTask.getProcErrorCount();
    }

    public CountStatistic getReadCount()
    {
        return fileReaderTask.getReadCount();
    }

    public CountStatistic getdeleteCount()
    {
        return fileReaderTask.getDeleteCount();
    }

    public ProcessThread.ThreadInfo[] getThreadState()
    {
        return fileProcessTask.getThreadState();
    }

    public void releaseAllLockedDir()
    {
        fileProcessTask.releaseAllDirLock();
    }

    public void releaseLockedDir(final String dir)
    {
        fileProcessTask.releaseDirLock(dir);
    }

    /**
     * Changes the live reader's threshold, whereas setQueueThreshold only changes the value the
     * next init passes in.
     */
    public void setFileReaderLimit(final int value)
    {
        fileReaderTask.setQueueThreshold(value);
    }

    private int processThreadSize = 20;

    private int readThreadSize = 10;

    private int queueThreshold = FileReadTask.DEFAULT_QUEUE_THRESHOLD;

    private int maxReadFileCount = FileReadTask.DEFAULT_READ_FILE_COUNT;

    private LevelStatistic dataSizeLevel;

    public LevelStatistic getDataSizeLevel()
    {
        return dataSizeLevel;
    }

    /**
     * Parses the string into a new LevelStatistic named dataSizeLevel, which init passes to the
     * reader's setDataSizeLevel.
     */
    public void setDataSizeLevels(final String dataSizeLevelStr)
    {
        this.dataSizeLevel = new LevelStatistic("dataSizeLevel",
                dataSizeLevelStr);
    }

    private LevelStatistic totalDealTimeLevel;

    public LevelStatistic getTotalDealTimeLevel()
    {
        return totalDealTimeLevel;
    }

    /**
     * Built the same way, but init passes it to the processor's setTotalDealTimeLevel.
     */
    public void setTotalDealTimeLevels(final String totalDealTimeLevelStr)
    {
        this.totalDealTimeLevel = new LevelStatistic("totalDealTimeLevel",
                totalDealTimeLevelStr);
    }

    public int getProcessThreadSize()
    {
        return processThreadSize;
    }

    public void setProcessThreadSize(int processThreadSize)
    {
        this.processThreadSize = processThreadSize;
    }

    /**
     * @return fileProcessTask
     */
    public FileProcessTask getFileProcessTask()
    {
        return fileProcessTask;
    }

    public Set<String> getFileLockSet()
    {
        return fileLockSet;
    }

    public int getReadThreadSize()
    {
        return readThreadSize;
    }

    public void setReadThreadSize(int readThreadSize)
    {
        this.readThreadSize = readThreadSize;
    }

    public int getQueueThreshold()
    {
        return queueThreshold;
    }

    public void setQueueThreshold(int queueThreshold)
    {
        this.queueThreshold = queueThreshold;
    }

    public int getMaxReadFileCount()
    {
        return maxReadFileCount;
    }

    public void setMaxReadFileCount(int maxReadFileCount)
    {
        this.maxReadFileCount = maxReadFileCount;
    }

    /**
     * @return fileReaderTask
     */
    public FileReadTask getFileReaderTask()
    {
        return fileReaderTask;
    }
}
