/*
 * Defines the account application type "bossact" on top of Apply: its three audit stages, four
 * action codes, extra form field names, and lookups from those codes to Chinese captions. Apply
 * reads this type's field names through the protected attribute lists. The static getters give
 * callers the same lists and code sets without needing an instance. Statuses 3, 4 and 5 are added
 * here, while edit, success and fail come from Apply; each caption lookup returns an empty string
 * for a code it does not match.
 */
package com.ralsarex.toptea.swp.apply;

/**
 * bossact：账号申请
 * 
 *  id                主键
 *  proposer          申请人
 *  dept              部门
 *  phone             电话
 *  aim               申请目的
 *  applyDate         申请日期
 *  closeDate         结束日期
 *  action            种类：0--创建、1--变更、2--使用、3--撤销
 *  status            状态
 *  jobDesc           工作描述
 *  nextAuditor       下一个审核人
 *  attachments       申请所附文件
 *  items             申请的账号     -->bossact.item
 *  audits            申请审核信息
 *  
 */
public class BossAccountApply extends Apply{
	public static final int STATUS_AUDIT_DEPTMGR = 3;
    public static final String STATUS_CAPTION_AUDIT_DEPTMGR = "待申请人主管审核";    
    public static final int STATUS_AUDIT_SYSMGR = 4;
    public static final String STATUS_CAPTION_AUDIT_SYSMGR = "待系统维护部门主管审核";
    public static final int STATUS_AUDIT_SYSADM = 5;
    public static final String STATUS_CAPTION_AUDIT_SYSADM = "待系统维护管理员审核";
	
	public static final int ACTION_CREATE = 0;
	public static final String ACTION_CAPTION_CREATE = "创建";
	public static final int ACTION_MODIFY = 1;
	public static final String ACTION_CAPTION_MODIFY = "变更";
	public static final int ACTION_USE = 2;
	public static final String ACTION_CAPTION_USE = "使用";
	public static final int ACTION_DROP = 3;
	public static final String ACTION_CAPTION_DROP = "撤销";
	
	public static final String ATTR_DEPT = "dept";
    public static final String ATTR_PHONE = "phone";
    public static final String ATTR_JOBDESC = "jobDesc";
    
    /**
     * OTHER holds only the fields specific to this type, and ALL puts the five general fields in
     * front of them. Both arrays are handed out as they are, so a caller that writes into a
     * returned array changes it for every later call.
     */
    private static String[] OTHER = {ATTR_DEPT, ATTR_PHONE, ATTR_JOBDESC};
    private static String[] ALL = {"proposer", "applyDate", "closeDate", "nextAuditor", "aim", ATTR_DEPT, ATTR_PHONE, ATTR_JOBDESC};
	
	protected String[] AllAttributes(){
		return ALL;
	}
	
	protected String[] OtherAttributes(){
		return OTHER;
	}
	
	public String getType(){
		return "bossact";
	}
	
	public static String[] getAllAttributeNames(){
		return ALL;
	}
	
	/**
	 * The array index is the list position, not the code. Index 0 keeps its default 0 (create), so
	 * the result is {0, 1, 3, 2}, with drop listed before use.
	 */
	public static int[] getAllAction(){
		int[] action = new int[4];
		action[ACTION_MODIFY] = ACTION_MODIFY;
		action[ACTION_USE] = ACTION_DROP;
		action[ACTION_DROP] = ACTION_USE;
		return action;
	}
	
	public static String getActionCaption(int action){
		if(ACTION_CREATE == action){
			return ACTION_CAPTION_CREATE;
		}else if(ACTION_MODIFY == action){
			return ACTION_CAPTION_MODIFY;
		}else if(ACTION_DROP == action){
			return ACTION_CAPTION_DROP;
		}else if(ACTION_USE == action){
			return ACTION_CAPTION_USE;
		}else{
			return "";
		}
	}
	
	public static int[] getAllStatus(){
		int[] status = new int[6];
		status[0] = STATUS_EDIT;  //编写中
		status[1] = STATUS_AUDIT_SUCCESS;  //申请成功
		//下标2保持默认值0：审核不通过
		status[STATUS_AUDIT_DEPTMGR] = STATUS_AUDIT_DEPTMGR;
		status[STATUS_AUDIT_SYSMGR] = STATUS_AUDIT_SYSMGR;
		status[STATUS_AUDIT_SYSADM] = STATUS_AUDIT_SYSADM;
		return status;
	}
	
	public static int[] getAuditStatus(){
		return new int[] {STATUS_AUDIT_DEPTMGR, STATUS_AUDIT_SYSMGR, STATUS_AUDIT_SYSADM};
	}
	
	/**
	 * A code that matches no branch, such as -1, yields an empty string rather than null.
	 */
	public static String getStatusCaption(int status){
		if(STATUS_EDIT == status){
			return "编写中";
		}else if(STATUS_AUDIT_SUCCESS == status){
			return "申请成功";
		}else if(STATUS_AUDIT_FAIL == status){
			return "审核不通过";
		}else if(STATUS_AUDIT_DEPTMGR == status){
			return STATUS_CAPTION_AUDIT_DEPTMGR;
		}else if(STATUS_AUDIT_SYSMGR == status){
			return STATUS_CAPTION_AUDIT_SYSMGR;
		}else if(STATUS_AUDIT_SYSADM == status){
			return STATUS_CAPTION_AUDIT_SYSADM;
		}else{
			return "";
		}
	}
}
