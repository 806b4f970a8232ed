package com.ralsarex.toptea.swp.apply.staff;

/**
 * 员工信息类（SWP_ADT_STAFF的一行）
 * 
 */
public class Person {

    //员工id
    private String id;
    //姓名
    private String name;
    //所属部门id
    private String dept;
    //职位，0员工，1部门经理
    private int position;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
