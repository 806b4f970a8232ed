package com.ralsarex.toptea.worktogether.document;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface AttachmentUpload {
	/**
	 * parseRequest stores the list of Attachment objects under this key. A form field with the
	 * same name is overwritten by that list.
	 */
	public static final String ATTACHMENT_PARAM = "attachments";

	/**
	 * 设置最大可上传的附件大小
	 * 
	 * @param maxSize :
	 *            最大可上传的附件大小
	 */
	public void setMaxSize(long maxSize);

	/**
	 * 将客户端上传的请求解析为Map，Map中的内容为（name,String）和（name,Attachment）
	 * 
	 * @param req
	 *            上传请求
	 * @return 上传数据包含的所有内容 , User-data,File-data.
	 */
	public Map parseRequest(HttpServletRequest req);

}
