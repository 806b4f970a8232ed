/*
 * Holds one assessor's id and a manager flag. Its toString, such as "userId=u1,manager=false", is
 * what IBAssessTable.toString embeds for each user.
 */
package com.ralsarex.toptea.swp.iba;

/**
 * 协同创建考评人员对象
 * 
 */
public class IBAssessUser {

    /** 考评人员id */
    private String userId;
    /** 考评人员是否是管理员 */
    private boolean manager;

    public String getUserId() {
        return userId;
    }

    public boolean isManager() {
        return manager;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }

    public String toString() {
        return new StringBuffer().append("userId=").append(userId).append(",manager=").append(manager).toString();
    }

}
