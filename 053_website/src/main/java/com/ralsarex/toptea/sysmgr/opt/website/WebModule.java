package com.ralsarex.toptea.sysmgr.opt.website;

import java.util.HashMap;

/**
 * 一个被监控网站的结果：head(id, date, type, webhome, identifier, error)，data(文件名 -> MD5)
 */
@SuppressWarnings("rawtypes")
public class WebModule {
	private HashMap head;
	private HashMap data;

	public WebModule(HashMap head, HashMap data) {
		this.head = head;
		this.data = data;
	}

	public HashMap getHead() {
		return head;
	}

	public HashMap getData() {
		return data;
	}
}
