/*
 * Manages request forms ("apply" records) on top of a DataSource. Each public method opens its own
 * connection, delegates to ApplyDAO or AccountDAO, turns list results into arrays, logs and
 * absorbs exceptions, and closes the connection in finally. init must run after setDataSource and
 * before any other call, because it is where the DAOs are created. saveApply stores a form and,
 * for an approved "bossact" form, creates, drops or modifies accounts in the same transaction,
 * then sends SMS notices after the commit. deleteApply removes records and their attachment files
 * inside a transaction.
 */
package com.ralsarex.toptea.swp.apply.mgr;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.swp.apply.Account;
import com.ralsarex.toptea.swp.apply.Apply;
import com.ralsarex.toptea.swp.apply.ApplyFilter;
import com.ralsarex.toptea.swp.apply.ApplyItem;
import com.ralsarex.toptea.swp.apply.Audit;
import com.ralsarex.toptea.swp.apply.BossAccountApply;
import com.ralsarex.toptea.swp.apply.dao.AccountDAO;
import com.ralsarex.toptea.swp.apply.dao.ApplyDAO;
import com.ralsarex.toptea.swp.apply.staff.ApplyStaffManager;
import com.ralsarex.toptea.swp.apply.util.UserTransaction;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;
import com.ralsarex.toptea.util.BeanUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Category;

public class ApplyManagerImpl implements ApplyManager {
    /**
     * The category is keyed on the ApplyManager interface rather than this class, so log settings
     * for ApplyManager control this output.
     */
    private org.apache.log4j.Category logger = org.apache.log4j.Category.
                                               getInstance(ApplyManager.class);
    /**
     * 申请单附件位置
     */
    private String attachPath;
    /**
     * Every method calls getConnection on this, so it must be set before init and before any
     * query.
     */
    private DataSource dataSource;
    /**
     * Stays null until init runs, unless it was set beforehand; queries made before then fail
     * inside their try and return null or 0.
     */
    private ApplyDAO applyDAO=null;
    private AccountDAO accountDAO=null;
    /**
     * Defaults to false, in which case sendMsg only writes its debug line and returns without
     * sending anything.
     */
    private boolean isSendMsg=false;
    private ApplyStaffManager applyStaffManager;
    private UserManager userManager;
    public void setApplyStaffManager(ApplyStaffManager applyStaffManager) {
        this.applyStaffManager = applyStaffManager;
    }
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }


	/**
	 * 注入的消息发送接口
	 */
	private ConcreteSender concreteSender = null;
    public void setConcreteSender(ConcreteSender concreteSender) {
		this.concreteSender = concreteSender;
	}
	/**
	 * The connection is used only for applyDAO.init and is then closed. If applyDAO.init throws,
	 * the error is only logged and accountDAO is never created, so later account operations in
	 * saveApply would fail.
	 */
	public void init(){
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            if(applyDAO==null) applyDAO=new ApplyDAO();
            applyDAO.init(conn);
            if(accountDAO==null) accountDAO=new AccountDAO();
        }catch(Exception e){
            logger.error(e);
        }finally{
            BeanUtil.closeResource(conn);
        }
    }
    /**
     * 根据申请单编号获取申请单详细信息
     * @param id 申请单编号
     * @return 申请单详细信息
     */
    public Apply getApplyById(String id){
        Connection conn=null;
        try{
            conn=dataSource.getConnection();
            return applyDAO.getApplyById(conn,id);
        }catch(Exception e){
            logger.error(e.getMessage(),e);
            return null;
        }finally{
            BeanUtil.closeResource(conn);
        }
    }
    /**
     * 获取用户与申请类型相关的申请单
     * 即:申请类型相同且该用户是其申请人或审核人或潜在审核人的申请单
     * @param type String 申请单类型
     * @param user String 用户编号
     * @return Apply[]
     */
    public Apply[] getApplyByUser(String type,String user) {
        // One filter is reused for three queries, and each step clears the previous criterion
        // before setting the next, so exactly one of proposer, auditor or nextAuditor is set per
        // query. Results are appended without removing duplicates, so a form where the user is
        // both proposer and auditor appears twice.
        Connection conn=null;
        try{
            conn=dataSource.getConnection();
            List list= new ArrayList();
            ApplyFilter filter=new ApplyFilter();
            filter.setType(type);
            filter.setProposer(user);
            //按申请人查找
            list.addAll(applyDAO.getApplyByFilter(conn,filter));
            //按审核人查找
            filter.setProposer(null);
            filter.setAuditor(user);
            list.addAll(applyDAO.getApplyByFilter(conn,filter));
            //按潜在审核人查找
            filter.setAuditor(null);
            filter.setNextAuditor(user);
            list.addAll(applyDAO.getApplyByFilter(conn,filter));
            Apply[] applys=null;
            // With no matches the caller gets null, not an empty array; the same holds in
            // getApplyByFilter, getApplyAuditByApplyId and getApplyItemByApplyIdAndItemType.
            if(list.size()>0){
                applys=new Apply[list.size()];
                list.toArray(applys);
            }
            return applys;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return null;
        }finally{
            BeanUtil.closeResource(conn);
        }
   }
   /**
    * 获取与申请类型和申请状态相关的申请单
    * @param type String 申请类型
    * @param status int 申请单状态
    * @return Apply[]
    */
   public Apply[] getApplyByStatus(String type, int status) {
        // Builds a filter with only type and status set and reuses getApplyByFilter, so it
        // inherits that method's null-on-empty and null-on-error results.
        ApplyFilter filter=new ApplyFilter();
        filter.setStatus(status);
        filter.setType(type);
        return getApplyByFilter(filter);
   }
   /**
    * 获取与申请类型相关的申请单
    * @param type String 申请类型
    * @return Apply[]
    */
   public Apply[] getApplyByType(String type) {
        ApplyFilter filter=new ApplyFilter();
        filter.setType(type);
        return getApplyByFilter(filter);
   }
   public Apply[] getApplyByFilter(ApplyFilter filter) {
        Connection conn=null;
        try{
            conn=dataSource.getConnection();
            List list=applyDAO.getApplyByFilter(conn,filter);
            Apply[] applys=null;
            if(list!=null&&list.size()>0){
                applys=new Apply[list.size()];
                list.toArray(applys);
            }
            return applys;
        }catch(Exception e){
            logger.error(e.getMessage(),e);
            return null;
        }finally{
            BeanUtil.closeResource(conn);
        }
    }
    /**
     * A failure leaves total at 0, which looks the same as a filter with no matching forms.
     */
    public int getApplyCountByFilter(ApplyFilter filter) {
        int total=0;
        Connection conn=null;
        try{
        	conn=dataSource.getConnection();
        	total=applyDAO.getApplyCountByFilter(conn,filter);
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }finally{
            BeanUtil.closeResource(conn);
        }
        return total;
    }

   /**
    * 发送消息
    * @param userId 接收人编号
    * @param content 短信内容
    */
    private void sendMsg(String userId, String content) {
    	if(logger.isDebugEnabled()){
    		logger.debug("sendMsg to "+userId + " : "+content);
    	}
    	if(!isSendMsg) return;
        try{
            if (userId == null || userId.length() == 0 || content == null || content.length() == 0) {
                return;
            }
            User user = userManager.getUser(userId);
            if (user != null) {
                if (user.getMobile() != null && user.getMobile().length() > 0) {
                    SmsMessage sms = concreteSender.createSmsMessage(user.getMobile(), content);
                    concreteSender.send(sms);
                } else {
                    logger.error(user.getName()+"没有配置手机号");
                }
            } else {
                logger.error("用户" + userId + "不存在");
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }
    /**
     * 保存申请单
     * @param apply Apply
     * @param submitType String:save 保存申请单
     *                          submit 提交申请单
     *                          audit  申请单审核
     * @return String
     */
    public String saveApply(Apply apply,String submitType){
        boolean error=false;
        Connection conn=null;
        UserTransaction ut=null;
        String id=null;
        String message="";
        
        // Status and isNew are read before saveApplyAll runs, so they reflect the form as passed
        // in, whatever the DAO does to it.
        int status=apply.getStatus();
        boolean isNew=apply.getId()==null||apply.getId().length()==0;
        //保存申请单所有信息
        try{
            conn=dataSource.getConnection();
            ut=new UserTransaction(conn);
            // Every DAO call up to the commit shares this connection and transaction, so an
            // exception in any account step also rolls back the form save itself.
            ut.begin();
            //保存申请单信息
            id=applyDAO.saveApplyAll(conn,apply);
            //审核通过后执行帐号操作
            if(Apply.STATUS_AUDIT_SUCCESS==status&&!"save".equals(submitType)){
                if ("bossact".equals(apply.getType())) {
                    //建账号
                    if(apply.getAction()==BossAccountApply.ACTION_CREATE){
                        List list = applyDAO.getApplyItemByApplyIdAndItemType(
                            conn, apply.getId(), "bossact");
                        if(list!=null&&list.size()>0){
                            Account[] accounts=new Account[list.size()];
                            for(int i=0;i<list.size();i++){
                                ApplyItem item=(ApplyItem)list.get(i);
                                // Each "bossact" item becomes one Account: name, system, usage and
                                // info are copied from the item's attributes, type is fixed at 0,
                                // status at 1, and the create and modify dates are both the
                                // current time.
                                Account act =new Account();
                                act.setName((String)item.getAttribute("name"));
                                act.setType(0);
                                act.setSystem((String)item.getAttribute("system"));
                                act.setUsage((String)item.getAttribute("usage"));
                                act.setStatus(1);
                                Date date=new Date();
                                act.setCreateDate(date);
                                act.setModifyDate(date);
                                String availDate=(String)item.getAttribute("availDate");
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                // An empty or missing availDate leaves the field unset. A value
                                // that does not match yyyy-MM-dd is only logged, and the account
                                // is still created without it.
                                if(availDate!=null&&availDate.length()>0){
                                    try {
                                        act.setAvailDate(sdf.parse(availDate));
                                    } catch (ParseException e) {
                                        logger.error(e.getMessage(),e);
                                    }
                                }
                                act.setInfo((String)item.getAttribute("info"));
                                accounts[i]=act;
                            }
                            // All accounts for the form are created in one call, with the form's
                            // proposer passed in.
                            accountDAO.createAccounts(conn,accounts,apply.getProposer());
                        }
                    }
                    //删帐号
                    if(apply.getAction()==BossAccountApply.ACTION_DROP){
                        List list = applyDAO.getApplyItemByApplyIdAndItemType(
                            conn, apply.getId(), "bossact");
                        if(list!=null&&list.size()>0){
                            int[] ids=new int[list.size()];
                            for(int i=0;i<list.size();i++){
                                ApplyItem item=(ApplyItem)list.get(i);
                                // actid is stored as a string attribute; a missing or non-numeric
                                // value makes Integer.parseInt throw. That exception reaches the
                                // outer catch, which returns "操作异常终止" and rolls back the whole
                                // save.
                                ids[i]=Integer.parseInt((String)item.getAttribute("actid"));
                            }
                            accountDAO.deleteAccounts(conn,ids);
                        }
                    }
                    //改账号
                    if(apply.getAction()==BossAccountApply.ACTION_MODIFY){
                        List list = applyDAO.getApplyItemByApplyIdAndItemType(conn,apply.getId(), "bossact");
                        if(list!=null&&list.size()>0){
                            for(int i=0;i<list.size();i++){
                            	ApplyItem item=(ApplyItem)list.get(i);
                            	if(logger.isDebugEnabled())
                            		logger.debug("修改帐号"+(String)item.getAttribute("actid")+"的类型为"+(String)item.getAttribute("usage"));
                                // Issues one DAO call per item and changes only each account's
                                // usage value.
                                accountDAO.setAccountUsage(conn,Integer.parseInt((String)item.getAttribute("actid")),(String)item.getAttribute("usage"));
                            }
                        }
                    }
                }

            }

            //如果退回则删除审核信息
            if(status==Apply.STATUS_AUDIT_FAIL&&"audit".equals(submitType)) applyDAO.dropAudit(conn,apply.getId());
            // The commit runs only after the form save, the account changes and any audit removal
            // have all succeeded.
            ut.commit();
        }catch(Exception e){
            logger.error(e.getMessage(),e);
            // An SQLException gives the database-failure text and any other exception gives the
            // aborted text. A failing rollback overwrites either with the rollback-failure text.
            // Every path through this catch sets error, which suppresses the success messages and
            // SMS below.
            if(e instanceof SQLException){
                message="数据库操作失败";
            }else{
                message="操作异常终止";
            }
            try {
                ut.rollback();
                error=true;
            } catch (Exception e1) {
                message="数据库回退失败";
                logger.error(e1.getMessage(),e1);
                error=true;
            }

        }finally{
            BeanUtil.closeResource(conn);
        }
        // This block runs after the commit and after the connection is closed, so a failed SMS can
        // no longer affect the stored data.
        if(!error){
            if(id==null){
                // Replaces a null id with an empty string so that it does not appear as "null" in
                // the message and SMS text.
                id="";
            }
            //保存
            if("save".equals(submitType)){
                message="申请单保存成功!";
                if(isNew){
                    message+="编号:"+id;
                }
            }else if("submit".equals(submitType)){
                message="申请单提交成功!";
            }else{
                //审核
                message="申请单审核成功!";
            }
            //如果是提交且是同意状态则发短信至下一个审核人
            if(!"save".equals(submitType)&&status>2){
                // Applies only when submitType is not "save" and the status is above 2. The text
                // includes the proposer's name from applyStaffManager.
                sendMsg(apply.getNextAuditor(),applyStaffManager.getPersonById(apply.getProposer()).getName()+"的申请单"+id+"等待您审核!");
            }
            //状态为审核通过,则发短信给申请人
            if(status==Apply.STATUS_AUDIT_SUCCESS){
               // Unlike the account step, this notice does not check submitType, so it is also
               // sent when a form that already has the success status is saved with "save".
               sendMsg(apply.getProposer(),"您的申请单"+id+"已经通过审核!");
            }
            //状态为审核退回,则发短信给申请人
            if(status==Apply.STATUS_AUDIT_FAIL&&"audit".equals(submitType)){
               sendMsg(apply.getProposer(),"您的申请单"+id+"审核不通过!");
            }
        }
        return message;
    }
    /**
     * 删除申请单
     * @param ids String[]
     * @return String
     */
    public String deleteApply(String[] ids) {
        Connection conn = null;
        UserTransaction ut=null;
        String message="删除申请成功";
        try {
            conn = dataSource.getConnection();
            ut = new UserTransaction(conn);
            ut.begin();
            String[] delAttach=applyDAO.deleteApply(conn,ids);
            //删除相关附件
            if(delAttach!=null){
                for(int i=0;i<delAttach.length;i++){
                    // Files are removed before the commit, so a later rollback restores the
                    // records but not the deleted files.
                    File newFile=new File(attachPath+delAttach[i]);
                    if(newFile.exists()){
                        newFile.delete();
                        if(logger.isDebugEnabled()){
                            logger.debug("Attachment ["+delAttach[i]+"] is deleted");
                        }
                    }
                }
            }
            ut.commit();
        }catch(Exception e){
            logger.error(e.getMessage(),e);
            if(e instanceof SQLException){
                message="数据库操作失败";
            }else{
                message="操作异常终止";
            }
            try {
               ut.rollback();
               // Returning here still runs the finally block, so the connection is closed on the
               // error path too.
               return message;
            } catch (Exception e1) {
               message="数据库回退失败";
               logger.error(e1.getMessage(),e1);
               return message;
            }
        }finally{
            BeanUtil.closeResource(conn);
        }
        return message;
    }
    /**
     * 获取申请单相应的审核记录
     * @param id String 申请单编号
     * @param type int 获取审核记录的类型 (0:返回全部 1:有审核信息 2：无审核信息)
     * @return Audit[]
     */
   public Audit[] getApplyAuditByApplyId(String id,int type){
        Connection conn=null;
        try{
            conn=dataSource.getConnection();
            List list=applyDAO.getApplyAuditByApplyId(conn,id,type);
            Audit[] audits=null;
            if(list!=null&&list.size()>0){
                audits=new Audit[list.size()];
                list.toArray(audits);
            }
            return audits;
        }catch(Exception e){
            logger.error(e.getMessage(),e);
            return null;
        }finally{
            BeanUtil.closeResource(conn);
        }
    }
    /**
     * 获取申请相关的申请条目
     * @param id String 申请单编号
     * @param type String 申请条目类型
     * @return ApplyItem[]
     */
    public ApplyItem[] getApplyItemByApplyIdAndItemType(String id,
        String type){
        // Returns only the items whose item type matches, or null when there are none or a failure
        // occurs.
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            List list = applyDAO.getApplyItemByApplyIdAndItemType(conn, id, type);
            ApplyItem[] items = null;
            if (list != null && list.size() > 0) {
                items = new ApplyItem[list.size()];
                list.toArray(items);
            }
            return items;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        } finally {
            BeanUtil.closeResource(conn);
        }
    }
    /**
     * Must be called before init, since init takes its connection from here.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    /**
     * Getter for property attachPath.
     * @return Value of property attachPath.
     */
    public java.lang.String getAttachPath() {
        return attachPath;
    }

    /**
     * Setter for property attachPath.
     * @param attachPath New value of property attachPath.
     */
    public void setAttachPath(java.lang.String attachPath) {
        this.attachPath = attachPath;
    }

	public boolean isSendMsg() {
		return isSendMsg;
	}
	/**
	 * The setter name follows the field name rather than the usual bean form for a boolean, so
	 * configuration must use the property name "isSendMsg".
	 */
	public void setIsSendMsg(boolean isSendMsg) {
		this.isSendMsg = isSendMsg;
	}

}
