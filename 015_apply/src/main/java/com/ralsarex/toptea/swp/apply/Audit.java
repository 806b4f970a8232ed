package com.ralsarex.toptea.swp.apply;

import java.util.Date;

/**
 * 申请单审核记录（SWP_ADT_AUDIT的一行）
 * 
 */
public class Audit {

    //所属申请单
    private String applyId;
    //审核时申请单的状态
    private int status;
    //审核后申请单的状态
    private int nextStatus;
    //审核人
    private String auditor;
    //下一个审核人
    private String nextAuditor;
    //审核操作，1为同意
    private int operation;
    //审核意见
    private String text;
    //审核日期
    private Date auditDate;

    public String getApplyId() {
        return applyId;
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNextStatus() {
        return nextStatus;
    }

    public void setNextStatus(int nextStatus) {
        this.nextStatus = nextStatus;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getNextAuditor() {
        return nextAuditor;
    }

    public void setNextAuditor(String nextAuditor) {
        this.nextAuditor = nextAuditor;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

}
