package com.ralsarex.toptea.sysmgr.pm;

import java.util.TimerTask;

import org.apache.log4j.Category;

/**
 * 将指定的Meta或Mo的当前Performance存储到指定的数据表中
 * 
 * 
 */
public class StoreTask extends TimerTask {

    private static final Category logger = Category.getInstance(StoreTask.class);

    /**
     * 使用这个StoreTask对象的PerformanceManager
     */
    private PerformanceManager pm;

    /**
     * 这个StoreTask对象负责的对象
     */
    private Object obj;
    
    private int period;
    /**
     * StoreTask的构造函数<br>
     * 将obj保存在pm中。
     * 
     * @param pm
     *            PerformanceManager
     * @param obj
     *            Object。一个StoreTask负责一个对象
     * @param period
     *            int 存储周期(毫秒)
     */
    protected StoreTask(PerformanceManager pm, Object obj, int period) {
        this.pm = pm;
        this.obj = obj;
        this.period = period; 
    }

    public void run() {
        // Catching everything keeps one failed store from ending the shared Timer thread, which
        // would stop all other store tasks.
        try {
			logger.info("storePerformance:" + obj);
            pm.storePerformance(obj, period);
        } catch (Exception e) {
            logger.error("store error:" + obj, e);
        }
    }

	/**
	 * @return Returns the period.
	 */
	public int getPeriod() {
		return period;
	}
	/**
	 * @param period The period to set.
	 */
	public void setPeriod(int period) {
		// Only changes the period passed to storePerformance. The schedule itself is not altered.
		this.period = period;
	}
}
