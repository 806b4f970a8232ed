/*
 * Handles a multipart form submission for any apply type. It parses every part, writes uploaded
 * files to the attachment directory, and rebuilds an Apply with its attributes, items and optional
 * audit from naming conventions in the field names. It then hands the Apply to
 * ApplyManager.saveApply. All form fields go into one name-to-value map first, so the later steps
 * depend only on that map and not on the order of the parts. setApplyManager must run before save,
 * because the manager supplies the attachment path, the lookup of owned attachments and the final
 * save. Each return of save forwards to the "message" view with a text in the request attribute.
 */
package com.ralsarex.toptea.swp.apply.action;

import com.ralsarex.toptea.swp.apply.Apply;
import com.ralsarex.toptea.swp.apply.ApplyItem;
import com.ralsarex.toptea.swp.apply.AttachmentItem;
import com.ralsarex.toptea.swp.apply.Audit;
import com.ralsarex.toptea.swp.apply.mgr.ApplyManager;
import com.ralsarex.toptea.sysmgr.util.FileUtils;
import com.ralsarex.toptea.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * 按类型保存申请单
 *
 */
public class ApplyAction extends DispatchAction{
	private final static String WINDOWS_SEP = "\\";  //Windows路径分隔符
	private final static String UNIX_SEP = "/";      //Unix路径分隔符
	private final static String ATTACH_FILE_PREFIX = "atch";  //文件名前缀
	private Category logger = Category.getInstance(ApplyAction.class);
	private ApplyManager applyManager;
	private DiskFileUpload dfu = new DiskFileUpload();  //从请求解析文件和参数后并将其转换为FileItem对象
	/**
	 * Form field bytes are decoded with this charset. If the platform does not support the charset
	 * name, the value falls back to getString() with no charset.
	 */
	private String coding = "ISO-8859-1";  //默认编码方式
	
	public void setApplyManager(ApplyManager apm){
		this.applyManager = apm;
	}
	
	/**
	 * Only multipart parts are read, never getParameter, so every input, including applyType, must
	 * arrive as a form part.
	 */
	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		if(logger.isDebugEnabled()) logger.debug("Attachment ：------------------------");
		List attachList = new ArrayList();
		String[] del = null;
		Map allData = new HashMap();
		List upitems = null;
		try{
			//request中取得 multipart型(enctype="multipart/form-data")表单数据(有文件、多表单项的表单数据)   上传文件不能 getParameter
			upitems = dfu.parseRequest(request);  //FileItem 对象的列表
		}catch(FileUploadException fue){
			logger.error(fue.getMessage(), fue);
			request.setAttribute("message", "无法上传附件");
			return mapping.findForward("message");
		}
		String attachPath = this.applyManager.getAttachPath();  //取得附件上传的路径
		Iterator it = upitems.iterator();
		while(it.hasNext()){
			FileItem item = (FileItem)it.next();
			if(item.isFormField()){  //判断是否为简单的文本域
				//处理表单数据                                   表单参数
				String name = item.getFieldName();  //name属性的值
				String value; //取出该表单项的值（按页面的编码方式）
				try{
					value = item.getString(coding);
				}catch(UnsupportedEncodingException uee){
					logger.error(uee.getMessage(), uee);
					value = item.getString();
				}
				// A later part with the same name overwrites an earlier one, so a repeated field
				// name keeps only its last value.
				allData.put(name, value);
				if("attachment.dropfile".equals(name)){  //要删除的附件文件
					if(logger.isDebugEnabled()) logger.debug("delete attachment : " + value);
					if((null != value) && (value.length() > 0)){  //value有可能是多个, 校验后再删除
						del = value.split(",");
					}
				}
			}else{
				String fullName = item.getName();   //取得上传文件名
				long size = item.getSize();     //取得上传文件大小
				// A file part with no name and zero size is skipped, so no empty attachment is
				// written or recorded.
				if((null == fullName || "".equals(fullName)) && (0 == size))
					continue;

				if(logger.isDebugEnabled()) logger.debug("fullName : " + fullName);
				
				try{
					// The stored name is the fixed prefix plus a uuid, never the uploaded name. It
					// is appended to attachPath with no separator, so that path must already end
					// in one. The original short name is kept only as the name attribute.
					String filename = ATTACH_FILE_PREFIX + StringUtil.uuid();
					FileUtils.createFile(attachPath + filename, item.getInputStream());
					ApplyItem attach = ApplyItem.createApplyItem("attachment");
					attach.setAttribute("name", forShort(item.getName()));
					attach.setAttribute("path", filename);
					attach.setAttribute("size", item.getSize() + "");
					attach.setAttribute("contenttype", item.getContentType());
					attach.setSubmitAttributes(AttachmentItem.getAllAttributeNames());  //附件的全部属性
					logger.debug(attach.getAttribute("name"));
					logger.debug(attach.getAttribute("path"));
					logger.debug(attach.getAttribute("size"));
					logger.debug(attach.getAttribute("contenttype"));
					logger.debug(attach.getType());
					attachList.add(attach);
				}catch(IOException ioe){
					logger.error(ioe.getMessage(), ioe);
					request.setAttribute("message", "附件上传失败");
					return mapping.findForward("message");
				}
			}
		}
		String applyId = (String)allData.get("applyId");
		String applyType = (String)allData.get("applyType");
		int action = (allData.get("applyAction") == null? -1 : Integer.parseInt((String)allData.get("applyAction")));
		int status = (allData.get("applyStatus") == null? -1 : Integer.parseInt((String)allData.get("applyStatus")));
		if(logger.isDebugEnabled()){
			logger.debug("---------Apply Submit Detail---------");
			logger.debug("applyId : " + applyId);
			logger.debug("applyType : " + applyType);
			logger.debug("action : " + action);
			logger.debug("status : " + status);
		}
		// Type, action and status are all required. When one is missing, the files already written
		// for this request are deleted, since no apply will refer to them.
		if((null == applyType) || (-1 == action) || (-1 == status)){
			for(int i = 0;i < attachList.size();i ++){
				new File(attachPath + ((ApplyItem)attachList.get(i)).getAttribute("path")).delete();
			}
			request.setAttribute("message", "提交数据非法");
			return mapping.findForward("message");
		}
		if(null != del){
			try{
				//只允许删除本申请单的附件文件
				ApplyItem[] owned = applyManager.getApplyItemByApplyIdAndItemType(applyId, "attachment");
				List paths = new ArrayList();
				for(int i = 0;owned != null && i < owned.length;i ++){
					paths.add(owned[i].getAttribute("path"));
				}
				for(int i = 0;i < del.length;i ++){
					if(!paths.contains(del[i])) continue;
					File newFile = new File(attachPath + del[i]);
					if(newFile.exists()){
						newFile.delete();
					}
				}
			}catch(Exception e){
				logger.error(e.getMessage(), e);
				request.setAttribute("message", "删除附件失败");
				return mapping.findForward("message");
			}
		}
		// Apply.createApply builds the apply from the type string; a missing or empty applyId
		// leaves the id unset.
		Apply apply = Apply.createApply(applyType);
		if((null != applyId) && (applyId.length() > 0)){
			apply.setId(applyId);
		}
		apply.setAction(action);
		apply.setStatus(status);
		String attrStr = (String)allData.get("attrs");
		if(logger.isDebugEnabled()){
			logger.debug("attrs : " + attrStr);
		}
		// attrs is a comma list of field names, and each named field is copied from the map. A
		// name with no matching part is set to null.
		if((null  != attrStr) && (attrStr.length() > 0)){
			String[] attrs = attrStr.split(",");
			apply.setSubmitAttributes(attrs);
			for(int i = 0;i < attrs.length;i ++){
				String value = (String)allData.get(attrs[i]);
				if(logger.isDebugEnabled()){
					logger.debug(attrs[i] + " : " + value);
				}
				apply.setAttribute(attrs[i], value);
			}
		}
		
		if(attachList.size() > 0){
			apply.setAddAttach(attachList);
		}
		// attachment.delete is passed on for saveApply to handle, separately from
		// attachment.dropfile, which drives the file deletion above.
		String attachdelete = (String)allData.get("attachment.delete");
		if(logger.isDebugEnabled()){
			logger.debug("attachdelete : " + attachdelete);
		}
		if((null != attachdelete) && (attachdelete.length() > 0)){
			apply.setDeleteAttach(attachdelete.split(","));
		}
		
		String itemStr = (String)allData.get("items");
		if(logger.isDebugEnabled()){
			logger.debug("---------Item Submit Detail---------");
			logger.debug("items : " + itemStr);
		}
		// For example, items="bossact", bossact.submit="r1,r2" and bossact.attrs="name,system"
		// give two bossact items. The first is built from r1.id, r1.name and r1.system, and both
		// are grouped under the key bossact.
		if((null != itemStr) && (itemStr.length() > 0)){
			Map itemMap = new HashMap();  //按明细类型存放
			String[] itemTypes = itemStr.split(",");
			for(int i = 0;i < itemTypes.length;i ++){
				String allItems = (String)allData.get(itemTypes[i] + ".submit");
				if( null == allItems || allItems.length() == 0)continue;
				String items[] = allItems.split(","); 
				if(null == items || items.length == 0)continue;
				String iattrStr= (String)allData.get(itemTypes[i] + ".attrs");
				if(logger.isDebugEnabled()){
					logger.debug("item type : " + itemTypes[i]);
					logger.debug("item attrs : " + iattrStr);
				}
				List list = new ArrayList();
				for(int j = 0;j < items.length;j ++){
					if(logger.isDebugEnabled()){
						logger.debug("item[" + items[j] + "]");
					}
					ApplyItem item = ApplyItem.createApplyItem(itemTypes[i]);
					// Every item gets the form's applyId, which is null when the form sent no
					// applyId part.
					item.setApplyId(applyId);
					String id = (String)allData.get(items[j] + ".id");
					if((null != id) && (id.length() > 0)){
						item.setId(id);
					}
					if(logger.isDebugEnabled()){
						logger.debug("   id : " + id);
					}
					if((null != iattrStr) && (iattrStr.length() > 0)){
							String[] iattrs = iattrStr.split(",");
							item.setSubmitAttributes(iattrs);
							for(int k = 0;k < iattrs.length;k ++){
								String value = (String)allData.get(items[j] + "." + iattrs[k]);
								if(logger.isDebugEnabled()){
									logger.debug("   " + iattrs[k] + " : " + value);
								}
								item.setAttribute(iattrs[k], value);
							}
					}
					list.add(item);
				}
				itemMap.put(itemTypes[i], list);
			}
			logger.debug("item map size : " + itemMap.size());
			apply.setItems(itemMap);
		}
		
		// submitType is matched case-sensitively for audit and save, but case-insensitively for
		// submit.
		String submitType = (String)allData.get("submitType");
		if("audit".equals(submitType)){  //审核提交
			String auditor = (String)allData.get("auditor");
			String nextAuditor = (String)allData.get("nextAuditor");
			int operation = (allData.get("operation") == null ? -1 : Integer.parseInt((String)allData.get("operation")));
			int nextStatus = (allData.get("nextStatus") == null ? -1 : Integer.parseInt((String)allData.get("nextStatus")));
			String text = (String)allData.get("text");
			if((1 == operation) && (null == text || text.length() == 0)){  //同意且未填写意见
				text = "同意";
			}
			if(logger.isDebugEnabled()){
				logger.debug("-----------Audit-----------");
				logger.debug("auditor : " + auditor);
				logger.debug("nextAuditor : " + nextAuditor);
				logger.debug("operation : " + operation);
				logger.debug("nextStatus : " + nextStatus);
				logger.debug("text : " + text);
			}
			Audit audit = new Audit();
			audit.setApplyId(applyId);
			audit.setStatus(status);
			java.util.Date date = new java.util.Date();
			audit.setAuditDate(date);
			audit.setAuditor(auditor);
			audit.setNextAuditor(nextAuditor);
			audit.setNextStatus(nextStatus);
			audit.setOperation(operation);
			audit.setText(text);
			
			Map map = new HashMap();
			// The audit is keyed by the status being audited, and only after that is the apply
			// moved to nextStatus.
			map.put(new Integer(status), audit);
			apply.setAudits(map);
			apply.setStatus(nextStatus);
			apply.setNextAuditor(nextAuditor);
			// On final success or failure there is no further auditor, so both the apply and the
			// audit record drop it. Success also closes the apply with the audit's timestamp.
			if(Apply.STATUS_AUDIT_SUCCESS == nextStatus){  //申请成功, 更改申请单结束日期
				apply.setCloseDate(date);
				apply.setNextAuditor(null);
				audit.setNextAuditor(null);
			}
			if(Apply.STATUS_AUDIT_FAIL == nextStatus){  //审核不通过
				apply.setNextAuditor(null);
				audit.setNextAuditor(null);
			}
		}
		if("submit".equalsIgnoreCase(submitType)){  //单纯提交
			int nextStatus = (allData.get("nextStatus") == null ? -1 : Integer.parseInt((String)allData.get("nextStatus")));
			String nextAuditor = (String)allData.get("nextAuditor");
			if(logger.isDebugEnabled()){
				logger.debug("-----------Sumbit-----------");
				logger.debug("nextStatus : " + nextStatus);
				logger.debug("nextAuditor : " + nextAuditor);
			}
			// A plain submit moves the apply to nextStatus without recording an audit; a missing
			// nextStatus sets it to -1.
			apply.setStatus(nextStatus);
			apply.setNextAuditor(nextAuditor);
		}
		if("save".equals(submitType)){  //单纯保存
			if(logger.isDebugEnabled()){
				logger.debug("-----------Save-----------");
			}
		}
		String msg = "";
		// saveApply also receives submitType, and whatever text it returns is shown as the result
		// message.
		msg = applyManager.saveApply(apply, submitType);
		
		request.setAttribute("message", msg);
		return mapping.findForward("message");
	}
	
	/**
	 * Keeps the part after the last backslash, or if there is none, after the last slash.
	 * C:\docs\a.txt gives a.txt, and a bare a.txt, with position -1, comes back whole.
	 */
	private String forShort(String fullName){
		int position = fullName.lastIndexOf(WINDOWS_SEP);
		if(-1 == position){
			position = fullName.lastIndexOf(UNIX_SEP);
		}
		return fullName.substring(position + 1, fullName.length());
	}
	
	/**
	 * Prints one generated uuid, the same kind used for stored attachment names.
	 */
	public static void main(String[] args){
		System.out.println(StringUtil.uuid());
	}

	public String getCoding() {
		return coding;
	}

	/**
	 * Changes the charset for all later form fields, because this action instance keeps it as
	 * state shared by every request it serves.
	 */
	public void setCoding(String coding) {
		this.coding = coding;
	}
}
