/*
 * Adds the arguments of a SUM(...) call after dropping its first four characters and the last one,
 * skipping those Tools.isNull flags and evaluating the rest with SimpleCalculator, so SUM(1,2*3)
 * gives 7.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.util;

import com.ralsarex.toptea.sysmgr.opt.kqi.exception.CalculateException;

public class Sum implements Opt {
	public double  CalOpt(String exp) throws  CalculateException {
		if (exp != null && exp.trim().length() >= 5) {
			exp = exp.substring(4, exp.length() - 1);
			String[] values = exp.trim().split(",");
			double result = 0;
			SimpleCalculator sc = new  SimpleCalculator();
			try {
				for (int i = 0; i < values.length; i++) {
					if (!Tools.isNull(values[i])) {
						double temp = sc.calculateSimpleExp(values[i]);
						result += temp;
					}
				}
				return result;
			} catch (Exception e) {
				throw new CalculateException("表达式：" + exp + " 无法运算");
			}
		} else {
			throw new CalculateException("表达式：" + exp + " 无法运算");
		}
	}
}
