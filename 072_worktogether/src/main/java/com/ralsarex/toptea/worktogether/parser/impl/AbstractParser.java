package com.ralsarex.toptea.worktogether.parser.impl;

import com.ralsarex.toptea.worktogether.parser.Parser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>按文件后缀判断能否解释文件的Parser，后缀在配置中指定（不区分大小写，如 txt,html）</p>
 */
public abstract class AbstractParser implements Parser {

	protected Log logger = LogFactory.getLog(getClass());

	private String[] suffixes = new String[0];

	public void setSuffixes(String[] suffixes) {
		this.suffixes = suffixes;
	}

	public boolean accepts(String fileName) {
		if (fileName == null) {
			return false;
		}
		String name = fileName.toLowerCase();
		for (int i = 0; i < suffixes.length; i++) {
			if (name.endsWith("." + suffixes[i].trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
