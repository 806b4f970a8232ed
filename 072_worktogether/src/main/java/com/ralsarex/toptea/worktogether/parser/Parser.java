package com.ralsarex.toptea.worktogether.parser;

import java.io.InputStream;

/**
 * <p>
 * Parser接口主要用来从文本文件(txt,doc,pdf等)中提取文本内容
 * </p>
 */
public interface Parser {
	
	/**
	 * 判断该解释器能否解释由fileName指定的文件
	 * @param fileName 文件名称
	 * @return 如果该文档可以被转换,返回true,反之,返回false
	 */
	public boolean accepts(String fileName);
	/**
	 * 从流中提取文本字符串
	 * @param input 输入流
	 * @return 返回解释后的字符串
	 */
	public String parse(InputStream input);

}
