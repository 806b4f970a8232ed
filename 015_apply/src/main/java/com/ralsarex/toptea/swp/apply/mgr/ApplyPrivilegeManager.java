package com.ralsarex.toptea.swp.apply.mgr;

import com.ralsarex.toptea.swp.apply.ApplyPrivilege;
import com.ralsarex.toptea.swp.apply.staff.Person;

/**
 * 工作流权限管理接口
 *
 */
public interface ApplyPrivilegeManager {
    /**
     * 角色
     */
    public static final String ROLE_ROOT = "root";//系统管理员
    /**
     * Role values are compared as strings together with an apply type.
     */
    public static final String ROLE_PROPOSER = "proposer";//申请人
    public static final String ROLE_DEPTMGR = "deptmgr";//部门经理
    /**
     * Account and role maintainer share the value "sysmgr", so only the apply type passed
     * alongside the role tells them apart.
     */
    public static final String ROLE_BOSS_ACCOUNT_SYSMGR = "sysmgr";//BOSS帐号系统维护员
    public static final String ROLE_BOSS_ACCOUNT_SYSADM = "sysadm";//BOSS帐号系统管理员
    /**
     * Same values as the account constants above. Changing one pair without the other would make
     * the account and role roles differ in value.
     */
    public static final String ROLE_BOSS_ROLE_SYSMGR = "sysmgr";//BOSS角色系统维护员
    public static final String ROLE_BOSS_ROLE_SYSADM = "sysadm";//BOSS角色系统管理员

   /**
    * 获取用户在申请单某一个审核步骤上的权限
    * @param userId String 申请人
    * @param step int 审核步骤 1:申请人 2:审核人 3:审核人 4:审核人
    * @param applyId int 申请类型 1:用户账号 2:角色 3:资金 ...
    * @param applyType String 申请单在指定步骤上的权限
    * @return ApplyPrivilege
    */
   ApplyPrivilege getApplyPrivilege(String userId,int step, int applyId,String applyType);
   /**
    * 保存用户在申请单某一个审核步骤上的权限
    * @param userId String 申请人
    * @param step int 审核步骤 1:申请人 2:审核人 3:审核人 4:审核人
    * @param applyId int 申请类型 1:用户账号 2:角色 3:资金 ...
    * @param applyType String 申请单在指定步骤上的权限
    * @param privilege String 权限
    * @return String 返回成功或失败的消息
    */
   String saveApplyPrivilege(String userId, int step, int applyId,
       String applyType, String privilege);
   /**
    * 获取用户在指定类型申请单上具有的角色编号
    * @param userId String 用户编号
    * @param applyType String 申请类型
    * @return String[] 角色编号数组
    */
   String[] getUserRole(String userId,String applyType);
   /**
    * 获取代理人在指定类型申请单上具有的角色编号
    * @param agentId String 代理人编号
    * @param applyType String 申请类型
    * @return String[] 角色编号数组
    */
   String[] getAgentRole(String agentId,String applyType);
   /**
    * 用户在申请单上是否具备指定角色
    * @param userId String 用户编号
    * @param applyType String 申请类型
    * @param role String 角色编号
    * @return boolean
    */
   boolean userIsRole(String userId,String applyType,String role);
   /**
    * 代理人在申请单上是否具备指定角色
    * @param agentId String 代理人编号
    * @param applyType String 申请类型
    * @param role String 角色编号
    * @return boolean
    */
   boolean agentIsRole(String agentId,String applyType,String role);
   /**
    * 获取指定工作流类型具有指定角色的用户数组
    * @param applyType String 申请类型
    * @param role String 角色编号
    * @return Person[] 用户数组
    */
   Person[] getUsersByRole(String applyType,String role) ;
   /**
    * 获取代理人在指定申请类型上具有指定角色的用户数组
    * @param agentId String 代理编号
    * @param applyType String 申请类型
    * @param role String 角色编号
    * @return Person[] 用户数组
    */
   Person[] getAgentTargetUsersByRole(String agentId,String applyType,String role);

}
