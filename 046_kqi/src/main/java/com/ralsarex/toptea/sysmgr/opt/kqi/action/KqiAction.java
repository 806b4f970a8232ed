/*
 * Struts dispatch actions that create, update or delete a KQI definition from request parameters
 * through KqiManager. Every path stores a message in the showContent request attribute and
 * forwards to success, so failures are reported on the page rather than thrown. An id that is
 * null, empty or the literal text null means no existing definition.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.action;

import com.ralsarex.toptea.sysmgr.opt.kqi.KqiDefine;
import com.ralsarex.toptea.sysmgr.opt.kqi.KqiManager;
import com.ralsarex.toptea.sysmgr.opt.kqi.exception.DaoException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class KqiAction extends DispatchAction
{

	private KqiManager km;
	private Category logger=Category.getInstance(KqiAction.class);
	/**
	 * Injected manager; every action delegates persistence to it, so it must be set before any
	 * request is dispatched.
	 */
	public void setKqiManager(KqiManager km)
	{
		this.km = km;
	}
	
	public ActionForward saveKqiDefine(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response){
		String id=request.getParameter("id");//kqi定义的ID，用来判断是更新操作还是增加操作
		String name=request.getParameter("name");
		String type=request.getParameter("type");//从筛选条件获取过来的
		String performance=request.getParameter("performance");//从筛选条件获取过来的
		
		String expression=request.getParameter("expression");
		String period=request.getParameter("period");
		String delay_Time=request.getParameter("delay_Time");
		String delay_Unit=request.getParameter("delay_Unit");
		String remark=request.getParameter("remark");
		String expression2=request.getParameter("expression2");
		String dataFrom=request.getParameter("dataFrom");
		// A blank delay defaults to "0". delay_Unit gets no default; a missing or non-numeric
		// value is reported in showContent.
		if(delay_Time==null || delay_Time.trim().length()<1){
			delay_Time="0";
		}
		int delayTime;
		int delayUnit;
		try {
			delayTime=Integer.parseInt(delay_Time);
			delayUnit=Integer.parseInt(delay_Unit);
		} catch (NumberFormatException e) {
			logger.error(e);
			request.setAttribute("showContent", "延迟时间或延迟单位格式错误！");
			return mapping.findForward("success");
		}
		String full=request.getParameter("full_Data");
		boolean full_Data=false;
		// Only the exact value 1 selects full data; any other value, including null, keeps it
		// false.
		if(new String("1").equals(full)){
			full_Data=true;
		}
		
		
		String showContent="";
		// For example, an absent id or "null" creates a new definition, while "42" goes to the
		// update branch.
		if(id==null || id.length()<1 || id.equals("null")){//需要增加
			KqiDefine kd=new KqiDefine(name,type,performance,expression,period,delayTime,delayUnit,full_Data,remark,expression2,dataFrom);
			try {
				km.createKqiDefine(kd);
				showContent="KQI添加成功！";
			} catch (DaoException e) {
				e.printStackTrace();
				showContent=e.getMessage();
				logger.error(e);
			}			
		}else{//需要更新
			// The lookup only confirms that the definition still exists; the update uses a fresh
			// object built from the request, so fields such as calculate_Time are not taken from
			// the found one.
			KqiDefine kd=km.findKqiDefine(id);
			if(kd==null){
				showContent="对应的KQI已经被不存在，无法修改，请刷新！";
			}else{
				KqiDefine ckd=new KqiDefine(name,type,performance,expression,period,delayTime,delayUnit,full_Data,remark,expression2,dataFrom);
				// The constructor leaves id unset, so it is copied from the request to target the
				// existing record.
				ckd.setId(id);
				try {
					km.updateKqiDefine(ckd);
					showContent="KQI修改成功！";
				} catch (DaoException e) {
					showContent=e.getMessage();
					logger.error(e);
				}
			}
		}
		request.setAttribute("showContent", showContent);
		
		return mapping.findForward("success");
	}
	public ActionForward delKqiDefine(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response){
		String id=request.getParameter("id");//要删除的kqi定义的ID
		String showContent="";
		// Same id rule as saveKqiDefine; a missing id yields a message instead of a call to the
		// manager.
		if(id!=null && id.length()>=1 && !id.equals("null")){
			try {
				km.delKqiDefine(id);
				showContent="KQI删除成功！";
			} catch (DaoException e) {
				showContent=e.getMessage();
				logger.error(e);
			}
		}else{
			showContent="没有kqi对应id，无法删除！";
		}
		request.setAttribute("showContent", showContent);
		
		return mapping.findForward("success");
	}
}
