package com.ralsarex.toptea.sysmgr.opt.upload.entity;

/**
 * 分页查询条件：页号从1开始，每页条数
 */
public class PageResult {
	private int fromPage = 1;
	private int pageSize = 20;

	public int getFromPage() {
		return fromPage;
	}

	public void setFromPage(int fromPage) {
		this.fromPage = fromPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
