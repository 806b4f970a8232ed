/*
 * Timer task that copies active cas_user rows (status 0) that are missing from swp_adt_staff into
 * that table. Each copied row gets a constant 0 and the acctmgr_id mapped from the user's
 * organization. When at least one row is inserted, the staff manager cache is reloaded. Any
 * exception is logged rather than thrown, because an exception escaping run would cancel the
 * Timer.
 */
package com.ralsarex.toptea.swp.apply.service;

import com.ralsarex.toptea.swp.apply.staff.ApplyStaffManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * Bossview申请流程：用户同步定时任务类。
 */
public class UserSyncService extends TimerTask {

    private Category logger = Category.getInstance(this.getClass());
    private DataSource dataSource;
    private ApplyStaffManager applyStaffManager;

    //同步所有新用户
    @Override
    public void run() {
        Connection con = null;
        PreparedStatement ps = null;
        try {
            logger.debug("Bossview申请流程：用户同步任务开始...");

            // Nested selects go from user to organization to acctmgr_id, and the outer filter
            // drops users with no mapping, so only mapped users are added.
            String sql = "insert into swp_adt_staff select id, name, 0" +
                         ", organizationid " +
                         " from (select u.id,u.name,(select d.acctmgr_id from swp_jsmc_password_dept_mapping d where d.cas_id=(select o.organizationid from cas_user_organization o where o.userid = u.id)) organizationid from cas_user u where u.status = 0 and u.id not in (select t.id from swp_adt_staff t)) where organizationid is not null";
            con = dataSource.getConnection();
            ps = con.prepareStatement(sql);
            int count = ps.executeUpdate();
            // The cache is rebuilt only when rows were inserted, so runs that add nothing do not
            // reload it.
            if(count > 0){
                applyStaffManager.init();
                logger.debug("Bossview申请流程：用户信息被成功同步");
            }
        } catch (Exception e) {
            logger.error("Bossview申请流程：用户同步任务执行失败", e);
        } finally {
            BeanUtil.closeResource(ps, con);
        }
    }
    
    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public ApplyStaffManager getApplyStaffManager() {
        return applyStaffManager;
    }

    public void setApplyStaffManager(ApplyStaffManager applyStaffManager) {
        this.applyStaffManager = applyStaffManager;
    }

}
