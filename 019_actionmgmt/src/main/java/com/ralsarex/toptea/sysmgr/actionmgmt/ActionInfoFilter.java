/*
 * Query object for actions: it inherits the ActionInfo fields and adds two pairs of time bounds, a
 * status value and an active flag.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

public class ActionInfoFilter extends ActionInfo {
    /**
     * The bounds are boxed Longs, so each can be left null. The active flag is a primitive and is
     * false unless set.
     */
    private Long startTimeB;

    private Long startTimeE;

    private Long endTimeB;

    private Long endTimeE;

    /**
     * Despite the plural name, this field holds a single Integer.
     */
    private Integer statusCodes;
    // 动作进程活动状态标识
    private boolean active;

    public Integer getStatusCodes() {
        return statusCodes;
    }

    public void setStatusCodes(Integer statusCodes) {
        this.statusCodes = statusCodes;
    }

    public Long getEndTimeB() {
        return endTimeB;
    }

    public void setEndTimeB(Long endTimeB) {
        this.endTimeB = endTimeB;
    }

    public Long getEndTimeE() {
        return endTimeE;
    }

    public void setEndTimeE(Long endTimeE) {
        this.endTimeE = endTimeE;
    }

    public Long getStartTimeB() {
        return startTimeB;
    }

    public void setStartTimeB(Long startTimeB) {
        this.startTimeB = startTimeB;
    }

    public Long getStartTimeE() {
        return startTimeE;
    }

    public void setStartTimeE(Long startTimeE) {
        this.startTimeE = startTimeE;
    }

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

    
}
