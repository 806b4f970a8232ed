package com.ralsarex.toptea.worktogether.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>按文件名把流交给第一个能解释该文件的Parser</p>
 */
public class CompositeParser {

	private List parsers = new ArrayList();

	public void setParsers(List parsers) {
		this.parsers = parsers;
	}

	/**
	 * 判断是否有Parser能解释由fileName指定的文件
	 */
	public boolean accepts(String fileName) {
		return getParser(fileName) != null;
	}

	/**
	 * 用能解释fileName的Parser从流中提取文本字符串
	 * @throws ParseException 没有Parser能解释该文件
	 */
	public String parse(String fileName, InputStream input) {
		Parser parser = getParser(fileName);
		if (parser == null) {
			throw new ParseException("没有能解释文件[" + fileName + "]的解释器", null);
		}
		return parser.parse(input);
	}

	private Parser getParser(String fileName) {
		for (int i = 0; i < parsers.size(); i++) {
			Parser parser = (Parser) parsers.get(i);
			if (parser.accepts(fileName)) {
				return parser;
			}
		}
		return null;
	}
}
