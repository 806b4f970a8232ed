package com.ralsarex.toptea.sysmgr.opt.kqi.util;

import com.ralsarex.toptea.sysmgr.opt.kqi.exception.CalculateException;

public interface Opt {
	/**
	 * 计算函数表达式，例如 SUM(1,2,3)
	 *
	 * @param exp
	 *            函数表达式
	 * @return 计算结果
	 */
	public  double CalOpt(String exp)throws CalculateException;
}
