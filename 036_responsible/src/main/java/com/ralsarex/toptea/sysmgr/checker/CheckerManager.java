package com.ralsarex.toptea.sysmgr.checker;

import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;

/**
 * 阀值检查项的定义和查找。检查项设在对象上(以对象ID)或类型上(以类型名)；对象上生效的检查项是它自己的，
 * 加上它的类型及父类型上同名未被覆盖的。
 */
public interface CheckerManager {
	/**
	 * 设在该对象上的检查项
	 */
	public Checker[] findMoChecker(String moId);

	/**
	 * 对象上生效的检查项：对象自己的优先，其次是类型、父类型上的
	 */
	public Checker[] findMoEffectiveChecker(MoInfo mo);

	public Checker[] findMoEffectiveChecker(String moId);

	/**
	 * 类型上生效的检查项：类型自己的优先，其次是父类型上的
	 */
	public Checker[] findTypeEffectiveChecker(String type);

	/**
	 * 保存检查项，替换同一对象(或类型)上同名的检查项
	 */
	public void defineChecker(CheckerInfoEntity checker);

	/**
	 * 等待检查的性能数据条数
	 */
	public int getUncheckedPerfInfoSize();

	/**
	 * 等待发出的告警条数
	 */
	public int getSendAlarmQueueSize();

	/**
	 * 等待清除的告警条数
	 */
	public int getClearAlarmQueueSize();
}
