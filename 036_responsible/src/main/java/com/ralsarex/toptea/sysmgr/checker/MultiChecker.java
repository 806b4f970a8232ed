package com.ralsarex.toptea.sysmgr.checker;

/**
 * 一个检查项的内容：所检查的性能指标表达式(如 "cpu_user")和它的各级阀值。
 */
public class MultiChecker {
	private String expression;

	private SimpleChecker[] simpleCheckers;

	public MultiChecker(String expression, SimpleChecker[] simpleCheckers) {
		this.expression = expression;
		this.simpleCheckers = simpleCheckers;
	}

	public String getExpression() {
		return expression;
	}

	public SimpleChecker[] getSimpleCheckers() {
		return simpleCheckers;
	}
}
