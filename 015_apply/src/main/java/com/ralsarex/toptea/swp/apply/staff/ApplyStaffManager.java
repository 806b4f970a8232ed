package com.ralsarex.toptea.swp.apply.staff;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 员工管理接口
 * 
 */
public interface ApplyStaffManager {

    //以下给提交申请用
    //根据部门取部门管理对象
    public Person[] getDepartmentManagersByDept(String deptId);
    //根据部门取部门管理对象
    public List list_getDepartmentManagersByDept(String deptId);
    //根据员工取部门管理对象
    public Person[] getDepartmentManagersByUser(String userId);
   //根据员工取部门管理对象
    public List list_getDepartmentManagersByUser(String userId);
    //根据部门取此部门下所有员工
    public Person[] getDepartmentStaffByDept(String deptId,boolean include);
   //根据部门取此部门下所有员工
    public List list_getDepartmentStaffByDept(String deptId,boolean include);
    //根据员工取同部门员工
    public Person[] getDepartmentStaffByUser(String userId,boolean include);
    //根据员工取同部门员工
    public List list_getDepartmentStaffByUser(String userId,boolean include);
    //根据员工取部门名称
    public String getUserDepartmentName(String userId);
    //根据员工取部门对象
    public Department getUserDepartment(String userId);
    //根据员工得到完整部门名字
    public String getUserDepartmentPath(String userId);
    //根据部门ID得到完整部门名字
    public String getDepartmentPath(String deptId);
    //根据部门ID得到部门名字
    public String getDepartmentName(String deptId);
    
    //以下给审核申请用
    //根据代理人返回其代理的所有人
    public Person[] getStaffByAgent(String user);
    //根据代理人返回其代理的所有人
    public Set set_getStaffByAgent(String user);
    //根据代理人返回所有被代理人的情况
    public Agent[] getAgentTarget(String user);
    //ID得到用户
    public Person getPersonById(String personId);
    //ID得到部门
    public Department getDepartmentById(String id);
    //某审核人可审核的部门（包括根级部门）
    public Department[] getAgentCanAuditDepartment(String user);
    //得到所有部门
    public Department[] getAllDepartment();
    //某审核人可申请的部门，一级部门为父部门，在部门下面为一个List,Map key值为部门，value值为员工
    public Map getAgentCanProposerStaffGroupByDept(String user);
    //初始化缓存
    public void init();
    
}
