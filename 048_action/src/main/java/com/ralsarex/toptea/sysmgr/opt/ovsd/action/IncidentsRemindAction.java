/*
 * Texts an SMS reminder to the phone of each assignee who still has an OVSD event whose status is
 * not '关闭'. remind() gets the numbers from getPhoneList() and sends them one by one through
 * smsSender. A single SmsMessage is reused, with its text and recipient reset before each send.
 * setSource and setSmsSender must be called first: getPhoneList needs the data source, and the
 * sender is used as soon as one number is found.
 */
package com.ralsarex.toptea.sysmgr.opt.ovsd.action;

import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;
import com.ralsarex.toptea.sysmgr.sms.SmsSender;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * <p>Title: Ovsd事件提醒动作类</p>
 * <p>Description: 提醒</p>
 */

public class IncidentsRemindAction {

	private DataSource source;//数据源
	private SmsSender smsSender;//短信发送器
	private static Category logger = Category.getInstance(IncidentsRemindAction.class);

	/**
	 * <p>Description: 提醒,查找带解决问题的工作人员的电话号码</p>
	 * @throws SendException 
	 */
	public void remind() throws SendException{
		List phoneList = getPhoneList();//手机号列表
		Message message = new SmsMessage();//短信类
		if(phoneList!=null&&phoneList.size()>0){
			for(int k=0;k<phoneList.size();k++){
				String eviroPhone = (String)phoneList.get(k);	
				logger.debug("phone number**"+eviroPhone);
				// A null or empty number comes from an assignee with no matching per_name or an
				// empty per_primarytelnr; it is logged and skipped.
				if(eviroPhone != null && !"".equals(eviroPhone)){						
					message.setText("");						
					message.setText("您的名下还有未处理的ovsd工单，请及时处理。");
					message.setTo(eviroPhone);			
					logger.debug("ready to send messages");
					// A SendException is not caught here, so it ends the loop and later numbers
					// get no message in this run.
					smsSender.send(message);
					logger.debug("already send messages");
				}else{
					logger.warn("手机号为空！");
				}
			}
		}
		else{
			logger.warn("没有事件工单或没有找到手机号！");
		}		
	}
	
	/**
	 * <p>Description: 查找带解决问题的工作人员的电话号码</p>
	 */
	private List getPhoneList() {
		Connection conn = null;
		PreparedStatement ps = null;
		List phoneList = new ArrayList();
		// Grouping by 分配对象 gives one row per assignee of a not-closed event, so each assignee is
		// reminded at most once per run. The scalar subquery supplies that person's phone, or null
		// when no per_name matches.
		String sql = "select t.分配对象,(select t2.per_primarytelnr from uovsd.itsm_persons t2 where t2.per_name= t.分配对象) phone from vf_tt_ovsd_event t where t.当前状态 !='关闭'"+
					" group by t.分配对象";
		logger.debug("sql*****"+sql+"***");
		try {
			conn = source.getConnection();
			ps = conn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				phoneList.add(rs.getString(2));
			}
		} catch (SQLException e) {
			// On failure the error is only logged and the numbers read so far are returned, so
			// remind() may get a short or empty list but never null.
			logger.error(e.getMessage(), e);
		}finally{
			BeanUtil.closeResource(ps, conn);
		}
		return phoneList;
	}
	public void setSource(DataSource source) {
		this.source = source;
	}
	public void setSmsSender(SmsSender smsSender) {
		this.smsSender = smsSender;
	}
}
