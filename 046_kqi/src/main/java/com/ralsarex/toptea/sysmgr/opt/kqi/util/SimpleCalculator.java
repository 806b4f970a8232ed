/*
 * Evaluates arithmetic that may contain SUM, AVG, MAX, MIN and LAST calls. calculate uppercases
 * the input; while a function name remains, getMinExp finds a call, OptFactory supplies its Opt,
 * and the value is handed to Tools.replaceStr before recursing. Plain expressions are evaluated as
 * JavaScript in this instance's Rhino scope.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.util;

import com.ralsarex.toptea.sysmgr.opt.kqi.exception.CalculateException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;

public class SimpleCalculator {
	/**
	 * Each instance builds its own ImporterTopLevel scope on the thread's Rhino context.
	 */
	private Context ctx = getContext();

	private ImporterTopLevel itl = new ImporterTopLevel(ctx);
	public static final String CAL_SUM = "SUM";
	public static final String CAL_AVG = "AVG";

	public static final String CAL_MAX = "MAX";

	public static final String CAL_MIN = "MIN";

	public static final String CAL_LAST = "LAST";
	
	private String[] opts = new String[] { CAL_SUM, CAL_AVG, CAL_MAX, CAL_MIN,
			CAL_LAST };

	/**
	 * 简单表达式的计算,例如 1+2*7-3,本方法不计算函数
	 * @param exp
	 * @return
	 * @throws CalculateException
	 */
	 double calculateSimpleExp(String exp) throws CalculateException {
		try {
			// A result that is not a Number fails the cast below and is reported as a js parse
			// error.
			String js = "importPackage(java.lang);\n" + exp;
			js += ";";
			// 计算结果
			Object obj = ctx.evaluateString(itl, js, "", 1, null);

			double result = ((Number) obj).doubleValue();
		
			// Division by zero, e.g. 1/0, yields Infinity or NaN in JavaScript and becomes a
			// CalculateException.
			if (Double.isInfinite(result) || Double.isNaN(result)) {
				throw new CalculateException("表达式 " + exp + " 中，分母为0，无法计算");
			}
			return result;

		} catch (CalculateException e) {
			throw e;
		} catch (Exception e) {
			throw new CalculateException("js解析出错：" + exp);
		}
	}

	/**
	 * 递归计算表达式
	 * 
	 * @param expression
	 */
	public double calculate(String expression) throws CalculateException {

		// 将所有小写转为大写，所有的比较都是大写
		String exp = expression.toUpperCase();

		if (isSimpleExp(exp)) {
			return calculateSimpleExp(exp);
		}

		String minExp = getMinExp(exp).trim();
		Opt opt = OptFactory.createOpt(minExp);
		double tempResult = opt.CalOpt(minExp);

		// A negative value gets a leading space, so substituting into 2-MIN(-3,1) gives 2- -3.0,
		// not 2--3.0, which JavaScript reads as a decrement.
		String str = Tools.replaceStr(exp, minExp, (tempResult < 0 ? " " : "")
				+ new Double(tempResult).toString());

		return calculate(str);
	}
	

	/**
	 * 是否是函数的最小表达式，即符合 fun(p1,p2,...,pn) 格式 这里允许 p1,p2,...,pn
	 * 中存在函数
	 * 
	 * @param expression
	 * @return
	 */
	private boolean isMinExp(String expression) {
		// Needs a trailing ')', at most one function name counted by Tools.repeatCount, and a
		// leading name.
		if(!expression.endsWith(")"))
			return false;
		int count = 0;
		for (int i = 0; i < opts.length; i++) {
			count += Tools.repeatCount(expression, opts[i]);
			if (count > 1) {
				return false;
			}
		}

		// 检查标准
		for (int i = 0; i < opts.length; i++) {
			if (expression.startsWith(opts[i])) {
				return true;
			}

		}

		return false;
	}

	/**
	 * 得到最小表达式
	 * 
	 * @param expression
	 * @return
	 * @throws CalculateException
	 */
	private String getMinExp(String expression) throws CalculateException {
		if (isMinExp(expression)) {
			return expression;
		}
		for (int i = 0; i < opts.length; i++) {
			int pos = expression.indexOf(opts[i]);
			if (pos > -1) {
				// A leading name whose remainder still holds a call is stripped and the search
				// goes inside, e.g. SUM(1,MAX(2,5)) continues in (1,MAX(2,5)).
				if(pos==0){
					String str=expression.substring(opts[i].length());
					if(!isSimpleExp(str)){
						return getMinExp(expression.substring(opts[i].length()));
					}
				}
									
				// The '(' must directly follow the name and not end the text; depth counting finds
				// its ')', and an empty list leaves end at 0, so AVG() is rejected.
				int p1 = expression.indexOf("(", pos + opts[i].length());
				//p1的位置必须是函数紧接着的括号，去掉了 AVG(19)+2的表达式解析
				if (p1 >= 0&&(p1==pos+opts[i].length())&&(p1!=expression.length()-1)) {
					// 找到函数的右括号
					int count = 1;// 第一个左括号有了
					String sub = expression.substring(p1 + 1);
					int end = 0;
					for (int j = 0; j < sub.length(); j++) {
						char temp = sub.charAt(j);
						switch (temp) {
						case '(':
							count++;
							break;
						case ')':
							if (--count == 0) {
								end = j;
							}
							break;
						}
						if (end > 0) {
							break;
						}
					}
					if (end < 1) {
						throw new CalculateException("表达式：" + expression
								+ " 不正确，无法解析！");
					}
					// Name, '(', arguments and ')': for (1,MAX(2,5)), pos 4 and end 3 give
					// substring(4, 12) = MAX(2,5).
					String str = expression.substring(pos, pos
							+ opts[i].length() + 1 + end + 1);
					return getMinExp(str);
				} else {
					throw new CalculateException("表达式：" + expression
							+ " 不正确，无法解析！");
				}
			}
		}
		return null;
	}

	
	
	/**
	 * 是否为简单表达式，即表达式中只含有"+"、"-"、"*"、"/"、"()"运算符
	 * 
	 * @param expression
	 * @return
	 */
	private boolean isSimpleExp(String expression) {
		for (int i = 0; i < opts.length; i++) {
			if (expression.indexOf(opts[i]) > -1) {
				return false;
			}
		}

		return true;
	}

	private  Context getContext() {
		Context ctx = Context.getCurrentContext();
		if (ctx == null)
			ctx = Context.enter();
		return ctx;
	}

	public static void main(String[] args) {
		String exp = "%size==null";
		String ex = exp.replaceAll("%size", "null");

		try {
			Tools tools = new Tools();
			System.out.println(tools.calculateSimpleExp(ex));
		} catch (CalculateException e) {
			e.printStackTrace();
		}
	}
}
