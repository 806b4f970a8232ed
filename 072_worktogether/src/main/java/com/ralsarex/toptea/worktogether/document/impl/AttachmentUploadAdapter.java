/*
 * Adapts the commons-fileupload DiskFileUpload parser to AttachmentUpload. parseRequest parses a
 * multipart request and stores each form field's string value under its field name. It wraps each
 * non-empty file part in an AttachmentEntity, removes attachments with duplicate names, and stores
 * the remaining list under ATTACHMENT_PARAM. That entry replaces any form field with the same
 * name. setMaxSize must be called before parseRequest for the limit to apply.
 */
package com.ralsarex.toptea.worktogether.document.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.worktogether.document.Attachment;
import com.ralsarex.toptea.worktogether.document.AttachmentUpload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentUploadAdapter implements AttachmentUpload {

	private Log logger =LogFactory.getLog(this.getClass()) ;
	
	/**
	 * One parser per adapter, so a size set by setMaxSize applies to every later parseRequest on
	 * this instance.
	 */
	private DiskFileUpload adaptee=new DiskFileUpload();
	private static final String WINDOWS_SEP = "\\";

	private static final String UNIX_SEP = "/";

	public void setMaxSize(long maxSize) {
		adaptee.setSizeMax(maxSize);
	}

	public Map parseRequest(HttpServletRequest req) {
		Map allData = new HashMap();
		List items=null ;
		try {
			items=adaptee.parseRequest(req);
		}
		catch (FileUploadException e) {
				// A parse failure, such as a request over the size limit, is rethrown as an
				// unchecked BaseException that carries the cause's text.
				throw new BaseException(new StringBuffer("无法上传附件").append(e).toString());
		}
		List attachments = new ArrayList();
		Iterator it = items.iterator();
		while (it.hasNext()) {
			FileItem item = (FileItem) it.next();
			if (item.isFormField()) {
				String name = item.getFieldName();
				String value = null;
                // If a field name repeats, only its last value survives, because each put replaces
                // the earlier one.
                value = item.getString();
				allData.put(name, value);
			}
			else {
				//客户端没选择有效文件时不生成附件
				String parameterName = item.getName();
				long size = item.getSize();
				// A file part is kept if it has a non-empty client file name or a non-zero size; a
				// part with neither means no file was chosen.
				if ((parameterName != null && !parameterName.equals(""))
				 || (size !=0)) {
					Attachment attachment = null;
					try {
						attachment = new AttachmentEntity(forShort(parameterName),
														  size,
														  item.getContentType(),
														  item.getInputStream());
					}
					catch (IOException e) {
						throw new BaseException(new StringBuffer(
								"无法读取文件").append(parameterName).toString());
					}
					attachments.add(attachment);
				}
			}
		}
        //解决相同附件名问题
        List newAttachments=new ArrayList();
        // Among attachments with the same name, only the last one is kept, because an entry is
        // dropped when any later entry has its name; for example, names a, b, a give b, a.
        for(int i=0;i<attachments.size();i++){
            Attachment attachment = (Attachment)attachments.get(i);
            boolean doAdd=true;
            for(int j=i+1;j<attachments.size();j++){
                Attachment attachment2=(Attachment)attachments.get(j);
                if(attachment2.getName().equals((attachment.getName()))){
                    doAdd=false;
                    break;
                }
            }
            if(doAdd) newAttachments.add(attachment);
        }
		allData.put(ATTACHMENT_PARAM, newAttachments);
		return allData;
	}

	/**
	 * 得到附件的简短名字
	 * @param fullName 附件文件的全名字（包括路径）
	 * @return 附件的名字（不包括路径）
	 */
	private String forShort(String fullName) {
		// Cuts at the last backslash, or at the last slash if there is no backslash, so
		// C:\docs\a.txt and /tmp/a.txt both give a.txt. With neither separator, i stays -1 and the
		// whole name is returned.
		int i = 0;
		i = fullName.lastIndexOf(WINDOWS_SEP);

		if (i == -1) { //无“\”
			//判断是否有“/”
			i = fullName.lastIndexOf(UNIX_SEP);
		}
		return fullName.substring(i + 1, fullName.length());
	}
}
