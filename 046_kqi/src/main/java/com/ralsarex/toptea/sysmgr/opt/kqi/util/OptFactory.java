/*
 * Picks the Opt whose function name the expression starts with, checking SUM, AVG, MAX, MIN, LAST
 * in that order, and returns null when none matches.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.util;

public class OptFactory {

	/**
	 * 根据表达式开头的函数名创建一个opt，无法识别时返回null
	 */
	public static Opt createOpt(String opt) {
		if (opt.startsWith(SimpleCalculator.CAL_SUM)) {
			return new Sum();
		} else if (opt.startsWith(SimpleCalculator.CAL_AVG)) {
			return new Avg();
		} else if (opt.startsWith(SimpleCalculator.CAL_MAX)) {
			return new Max();
		} else if (opt.startsWith(SimpleCalculator.CAL_MIN)) {
			return new Min();
		} else if (opt.startsWith(SimpleCalculator.CAL_LAST)) {
			return new Last();
		} else {
			return null;
		}
	}
}
