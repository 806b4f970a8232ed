package com.ralsarex.toptea.sysmgr.pm;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;

import org.apache.log4j.Category;

/**
 * 性能处理步骤中定义的公共操作。
 * 
 * 
 */
public abstract class PerformanceProcess {

	/**
	 * PerformanceManager
	 */
	protected PerformanceManager pm;

	/**
	 * ConfigManager
	 */
	protected ConfigManager cm;
	
	/**
	 * 性能处理初始的顺序<br>
	 * 数越小的排在链表头
	 */
	protected int grade = 0;

    /**
     * logger 日志记录实例
     * 
     */
    protected Category logger = Category.getInstance(getClass());
	
	/**
	 * 设置PerformanceManager
	 * 
	 * @param pm
	 *            PerformanceManager
	 */
	public void setPm(PerformanceManager pm) {
		this.pm = pm;
	}

	/**
	 * 设置ConfigManager
	 * 
	 * @param cm
	 *            ConfigManager
	 */
	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	/**
	 * 初始方法，将自身加入到PerformanceManager中管理。
	 */
    public void init() {
		// setPm must be called before init, since pm is dereferenced here. Each call hands this
		// instance to the manager again.
		pm.addPerformanceProcess(this);
	}
	
	/**
	 * 对Performance进行加工
	 * 
	 * @param perf
	 *            Performance 当前的可供处理的Performance
	 * @param count
	 *            int Performance对象的数目
	 * @return Performance 加工后的Performance
	 * @exception Exception
	 *                如果在处理过程中发生异常
	 */
	public abstract Performance pass(Performance perf, int count) throws Exception;

	/**
	 * 设置该PerformanceProcess的起始位置（初始化将会调用）
	 * 
	 * @param grade int 初始位置
	 */
	public void setGrade(int grade) {
		// Set the grade before init, so the value is in place when the process is handed to the
		// manager.
		this.grade = grade;
	}
	
	/**
	 * 返回该PerformanceProcess的起始位置
	 * 
	 * @return int 该PerformanceProcess的起始位置
	 */
	public int getGrade() {
		return grade;
	}
	
}
