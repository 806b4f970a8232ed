/*
 * Returns the value of the first argument of a LAST(...) call after stripping the name plus one
 * character and the final character, so LAST(3,9) gives 3; evaluation errors become
 * CalculateException.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.util;

import com.ralsarex.toptea.sysmgr.opt.kqi.exception.CalculateException;

public class Last implements Opt {
	public double  CalOpt(String exp) throws  CalculateException {
		int len = SimpleCalculator.CAL_LAST.length();
		if (exp != null && exp.trim().length() >= len + 2) {
			exp = exp.substring(len + 1, exp.length() - 1);
			String[] values = exp.trim().split(",");
			SimpleCalculator sc = new  SimpleCalculator();
			try {
				sc.calculateSimpleExp(values[0]);
				return sc.calculateSimpleExp(values[0]);
			} catch (Exception e) {
				throw new CalculateException("表达式：" + exp + " 无法运算");
			}
		} else {
			throw new CalculateException("表达式：" + exp + " 无法运算");
		}
	}
}
