package com.ralsarex.toptea.worktogether.parser.impl;

import com.ralsarex.toptea.worktogether.parser.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * <p>从HTML(*.html)中提取文本，去掉标签，流按UTF-8读入，每段文本后加"\n"</p>
 */
public class HtmlParser extends AbstractParser {

	public String parse(InputStream in) {
		final StringBuffer content = new StringBuffer();
		HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
			public void handleText(char[] data, int pos) {
				content.append(data).append("\n");
			}
		};
		try {
			new ParserDelegator().parse(new InputStreamReader(in, "UTF-8"), callback, true);
		} catch (IOException e) {
			throw new ParseException("解析HTML文件失败", e);
		}
		return content.toString();
	}
}
