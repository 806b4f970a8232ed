/*
 * Collects text that subclasses push in through setChangedString and hands it out through
 * getChangedString. getChangedString also calls the inherited resetCounter.
 */
package com.ralsarex.toptea.sysmgr.opt.base;

import com.ralsarex.toptea.sysmgr.event.impl.LifeCycleListener;

public abstract class StringModuleListener extends LifeCycleListener {
	StringBuffer change = new StringBuffer("");
	/**
	 * 追加變更內容。
	 *
	 * @param strchange 變更內容
	 */
	protected void setChangedString(String strchange) {
		change.append(strchange);
	}
	
	/**
	 * 取出已累積的變更內容並清空，同時重置計數器。
	 *
	 * @return 變更內容
	 */
	public String getChangedString() {
		resetCounter();
		String temp;
		// StringBuffer.append locks this same buffer, so no appended text can fall between the
		// read and the clear. Each piece is therefore returned exactly once.
		synchronized (change) {
			temp = change.toString();
			change.delete(0, change.length());
			change.append("");
		}
		return temp;
	}
}
