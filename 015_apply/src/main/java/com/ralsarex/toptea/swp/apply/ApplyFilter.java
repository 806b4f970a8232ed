package com.ralsarex.toptea.swp.apply;

import com.ralsarex.toptea.swp.apply.staff.Agent;

/**
 * 申请单查询条件。空字符串、null和-1表示不作为条件；
 * pageSize不大于0时返回全部结果，curPage从1开始。
 * 
 */
public class ApplyFilter {

    private String id;
    //申请类型
    private String type;
    //申请目的（模糊匹配）
    private String aim;
    //申请种类
    private int action = -1;
    //申请单状态
    private int status = -1;
    //审核操作
    private int operation = -1;
    //申请日期与结束日期的范围，格式yyyy-mm-dd
    private String applyBeginDate;
    private String applyEndDate;
    private String closeBeginDate;
    private String closeEndDate;
    //申请人、下一个审核人、审核人
    private String proposer;
    private String nextAuditor;
    private String auditor;
    //申请人、下一个审核人、审核人所在部门
    private String proposerDept;
    private String nextAuditorDept;
    private String auditorDept;
    //按代理关系限定的申请人、下一个审核人、审核人
    private Agent[] targetProposer;
    private Agent[] targetNextAuditor;
    private Agent[] targetAuditor;
    //排序字段
    private String order;
    private int pageSize;
    private int curPage;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAim() {
        return aim;
    }

    public int getAction() {
        return action;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOperation() {
        return operation;
    }

    public String getApplyBeginDate() {
        return applyBeginDate;
    }

    public String getApplyEndDate() {
        return applyEndDate;
    }

    public String getCloseBeginDate() {
        return closeBeginDate;
    }

    public String getCloseEndDate() {
        return closeEndDate;
    }

    public String getProposer() {
        return proposer;
    }

    public void setProposer(String proposer) {
        this.proposer = proposer;
    }

    public String getNextAuditor() {
        return nextAuditor;
    }

    public void setNextAuditor(String nextAuditor) {
        this.nextAuditor = nextAuditor;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getProposerDept() {
        return proposerDept;
    }

    public String getNextAuditorDept() {
        return nextAuditorDept;
    }

    public String getAuditorDept() {
        return auditorDept;
    }

    public Agent[] getTargetProposer() {
        return targetProposer;
    }

    public Agent[] getTargetNextAuditor() {
        return targetNextAuditor;
    }

    public Agent[] getTargetAuditor() {
        return targetAuditor;
    }

    public String getOrder() {
        return order;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCurPage() {
        return curPage;
    }

}
