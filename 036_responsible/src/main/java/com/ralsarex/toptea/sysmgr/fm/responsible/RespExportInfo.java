package com.ralsarex.toptea.sysmgr.fm.responsible;

/**
 * 按对象树导出责任人时收集的表格行(HTML 的 &lt;tr&gt;&lt;td&gt; 形式)和行数。
 */
public class RespExportInfo {
	private String html = "";

	private int count;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
