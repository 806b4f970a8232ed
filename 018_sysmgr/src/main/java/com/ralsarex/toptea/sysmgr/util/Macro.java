package com.ralsarex.toptea.sysmgr.util;

import java.io.Serializable;

/**
 * 配置信息模版引擎。<p>
 * 
 * 模版规则可以使用java规则变量替换规则，如："${...} ...${...} ${<br>
 * ${...}前面的0也不会计算之内，<br>
 * 如果要输出$符号，需要“$$”来转意（和java规则不同）。<br>
 * 所有的${...}变量必须由{@link #getValue(String)}方法替换，<br>
 * 如果未获得指定表达式的值，则报错，你可以直接设置为空字符串。<br>
 * <p>
 * 
 * @Description: com.ralsarex.toptea.sysmgr.util
 * 
 */
public interface Macro extends Serializable
{

	/**
	 * 返回"${...}"表达式中"..."的符号解析后的对应的值。
	 * 
	 * @param expr
	 *            表达式
	 * 
	 * @return 表达式中的值，返回null为解析不到.
	 */
	public String getValue(String expr);

}
