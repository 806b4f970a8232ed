/*
 * Carries one user's alarm refresh settings: user id, a maximum refresh count and a countdown
 * flag. The constructor sets all three together and setters may change them later. No range or
 * null checks are made.
 */
package com.ralsarex.toptea.sysmgr.fm;

public class AlarmRefreshParam {
	private String userId;
	private int maxRefreshCount;
	private boolean showCountDown;
	
	public AlarmRefreshParam(String userId, int maxRefreshCount, boolean showCountDown) { 
		this.userId = userId;
		this.maxRefreshCount = maxRefreshCount;
		this.showCountDown = showCountDown;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getMaxRefreshCount() {
		return maxRefreshCount;
	}
	public void setMaxRefreshCount(int maxRefreshCount) {
		this.maxRefreshCount = maxRefreshCount;
	}
	public boolean isShowCountDown() {
		return showCountDown;
	}
	public void setShowCountDown(boolean showCountDown) {
		this.showCountDown = showCountDown;
	}
	
	
}
