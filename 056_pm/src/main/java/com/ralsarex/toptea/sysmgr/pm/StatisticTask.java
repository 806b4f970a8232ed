/*
 * Abstract base for timer-driven statistics over a queue of metadata entries. Subclasses supply
 * statistic(MetadataInfo) and fill statisticMetas, and StatisticThread workers take entries from
 * the head of that list one at a time and pass each to statistic. Workers started by addThread are
 * kept in the synchronized threads list and remove themselves after about maxIdle idle seconds
 * with an empty queue. getStatisticState, getActiveThreadCount and getWaitingList read this shared
 * state, and statisticInfo maps a type to its StatisticInfo record.
 */
package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.sql.DataSource;

/**
 * 对数据库进行顺序统计 是一个计划任务，将按照线程池的大小被相应的调用。
 * 
 */
public abstract class StatisticTask extends TimerTask {

    /**
     * The task's state is the maximum over its workers, so with STATE_RUN the larger value, one
     * running worker makes the whole task report running.
     */
    public static final int STATE_WAIT = 0;
    public static final int STATE_RUN = 9;
    
    /**
     * 需要被统计的元数据列表
     */
    protected List statisticMetas = new ArrayList();

    
	/**
	 * 正在工作的线程列表
	 */
    protected List threads = Collections.synchronizedList(new ArrayList());

    /**
     * 允许并发统计的最大线程数
     */
    protected int maxThreadCount = 1;

    /**
     * 最大的空闲时间(秒)<br>
     * 超过次空闲时间后线程将自行退出
     */
    protected int maxIdle = 30;

    /**
     * 性能统计信息<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;key : 类型<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;value : 对应的统计信息<br>
     */
    protected Map statisticInfo = new HashMap();

    /**
     * 元数据管理器
     */
    protected ConfigManager cm;

    /**
     * 数据源
     */
    protected DataSource source;

    /**
     * 获得当前线程状态
     * 
     * @return int 当前线程状态
     */
    public int getStatisticState() {
        int max = STATE_WAIT;
        // Iterating a Collections.synchronizedList requires holding the list's own lock, or a
        // worker adding or removing itself could break the loop.
        synchronized (threads) {
            for (int i = 0; i < threads.size(); i++) {
                max = Math.max(max, ((StatisticThread) threads.get(i)).state);
            }
        }
        return max;
    }

    /**
     * 获得当前活动的线程数
     * 
     * @return int 当前活动的线程数
     */
    public int getActiveThreadCount() {
        return threads.size();
    }

    /**
     * 获得最大的线程数
     * 
     * @return int 最大的线程数
     */    
    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    /**
     * 获得所有的统计信息
     * 
     * @return StatisticInfo[] 所有的统计信息
     */
    public StatisticInfo[] getAllStatisticInfo() {
        // Returns a new array; HashMap values come in no defined order.
        StatisticInfo[] result = new StatisticInfo[statisticInfo.size()];
        statisticInfo.values().toArray(result);
        return result;
    }

    /**
     * 获得当前等等待分析列表
     * 
     * @return type[] 等等待分析列表
     */
    public String[] getWaitingList() {
        // Copies the queue once and maps each entry to its caption, keeping queue order.
        Object[] objs = statisticMetas.toArray();
        String[] result = new String[objs.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((MetadataInfo) objs[i]).getCaption();
        }
        return result;
    }

    /**
     * 添加一个线程
     */
    public void addThread() {
        // The thread is added to threads before it starts, so it is already listed when it later
        // removes itself on idle; the limit grows by one to count it.
        Thread thread = new StatisticThread();
        threads.add(thread);
        thread.start();
        maxThreadCount++;
    }

    /**
     * 减少一个线程
     */
    public void decThread() {
        // Only lowers the limit and never below 1; running workers are not stopped here and leave
        // on their own idle timeout.
        if (maxThreadCount > 1) {
            maxThreadCount--;
        }
    }

    /**
     * 统计一个对象的性能
     * 
     * @param meta
     *            MetadataInfo
     */
	protected abstract void statistic(MetadataInfo meta);

	/**
	 * 获得需要统计的元数据列表
	 * 
	 * @return List 需要统计的元数据列表
	 */
	public List getStatisticMetas() {
		return statisticMetas;
	}

	/**
	 * 设置统计线程的最大数目
	 * 
	 * @param maxThreadCount
	 *            int
	 */
	public void setThreadCount(int maxThreadCount) {
		// Values below 1 raise IllegalArgumentException; setMaxThreadCount sets the same field
		// without this check.
		if (maxThreadCount >= 1) {
			this.maxThreadCount = maxThreadCount;
		}
		else {
			throw new IllegalArgumentException("\ufffd\u07f3\ufffd\ufffd\ufffd\ufffd\ufffd\u0421\ufffd\ufffd1");
		}
	}

    /**
     * 设置数据源
     * 
     * @param source
     *            DataSource
     */
    public void setSource(DataSource source) {
        this.source = source;
    }

    /**
     * 设置元数据管理器
     * 
     * @param cm
     *            ConfigManager
     */
    public void setCm(ConfigManager cm) {
        this.cm = cm;
    }

    /**
     * 获得工作线程列表
     * 
     * @return List 工作线程列表
     */
    public List getThreads() {
        return threads;
    }

    /**
     * 设置最大的空闲时间
     * 
     * @param maxIdle
     *            int
     */
    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    /**
     * 设置最大线程数
     * 
     * @param threadCount
     *            int 最大线程数
     */
    public void setMaxThreadCount(int threadCount) {
        this.maxThreadCount = threadCount;
    }

    /**
     * 获得最大的空闲时间
     * 
     * @return int 获得最大的空闲时间
     */
    public int getMaxIdle() {
        return maxIdle;
    }

    /**
     * 获得性能统计信息
     * 
     * @return Map 性能统计信息
     */
    public Map getStatisticInfo() {
        return statisticInfo;
    }

    /**
     * 统计线程
     */
    public class StatisticThread extends Thread {

        /**
         * Read from other threads by getStatisticState; it is STATE_RUN only while statistic is
         * running.
         */
        protected int state = STATE_WAIT;

        /**
         * Type of the entry being processed, null between entries.
         */
        protected String type = null;

        public void run() {
            do {
                // Each pass with an empty queue sleeps one second, so with maxIdle 30 a worker
                // waits roughly 30 seconds without work before checking whether to exit.
                for (int i = 0; i < maxIdle; i++) {
                    MetadataInfo meta;
                    if (!statisticMetas.isEmpty()) {
                        // Finding work resets the idle counter, so idle time is counted again from
                        // the end of each drained queue.
                        i = 0;
                        while (!statisticMetas.isEmpty()) {
                            meta = null;
                            // Taking the head under the list's lock keeps two workers from getting
                            // the same entry, and emptiness is checked again inside because
                            // another worker may have emptied the list since the outer check.
                            synchronized (statisticMetas) {
                                if (statisticMetas.isEmpty()) {
                                    continue;
                                }
                                else {
                                    meta = (MetadataInfo) statisticMetas.remove(0);
                                    type = meta.getType();
                                }
                            }
                            state = STATE_RUN;
                            // statistic runs outside the lock, so other workers can take further
                            // entries meanwhile.
                            statistic(meta);
                            state = STATE_WAIT;
                            type = null;
                        }
                    }
                    else {
                        state = STATE_WAIT;
                        try {
                            sleep(1000);
                        }
                        catch (InterruptedException e) {
                        }
                    }
                }
                // Entries that arrived during the last idle second keep the worker alive for
                // another round instead of exiting.
                if (statisticMetas.isEmpty()) {
                    threads.remove(this);
                    break;
                }
            } while (true);
        }
    }

	/**
	 * 性能对象，包括类型，和标识
	 * 
	 */
    static final class MoId_Key {

        String moId;

        String key;
        
        /**
         * Keys are equal when both moId and key are equal; a null moId or key in this object
         * throws NullPointerException.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            else if (o == null) {
                return false;
            }
            else if (o instanceof MoId_Key) {
                MoId_Key key1 = (MoId_Key) o;
                return this.moId.equals(key1.moId) && this.key.equals(key1.key);
            }
            else {
                return false;
            }
        }

        public int hashCode() {
            // Sum of the two field hashes, consistent with equals because equal keys have equal
            // fields.
            return moId.hashCode() + key.hashCode();
        }

    }
    
    
}
