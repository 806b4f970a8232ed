package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

import java.util.Map;

/** A begun input (type 0) or output (type 1) step of a process, waiting for its end. */
public class ProcessFragment {
	private int type;
	private String neId;
	private long time;
	private Map fields;

	public ProcessFragment(int type, String neId, long time, Map fields) {
		this.type = type;
		this.neId = neId;
		this.time = time;
		this.fields = fields;
	}

	public long getTime() {
		return time;
	}

	public Map getFields() {
		return fields;
	}
}
