/*
 * Holds one delegation entry: the agent user, the target id, and tatgetType, which is 0 for a
 * person target or 1 for a department target.
 */
package com.ralsarex.toptea.swp.apply.staff;

/**
 * 员工代理信息类
 * 
 */
public class Agent {

    //代理人
    private String user;
    //代理对象（部门id或者人员id）
    private String target;
    //被代理对象类型，0人员，1部门
    private int tatgetType;
    public static final int TARGET_DEPT = 1;
    public static final int TARGET_PERSON = 0;
    /**
     * A third tatgetType value, alongside the person and department constants above.
     */
    public static final int TARGET_EXCLUDE = -1;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getTatgetType() {
        return tatgetType;
    }

    public void setTatgetType(int tatgetType) {
        this.tatgetType = tatgetType;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

}
