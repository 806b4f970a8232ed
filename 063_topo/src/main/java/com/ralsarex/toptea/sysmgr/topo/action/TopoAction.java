/*
 * A Struts dispatch action whose upload method saves image files posted as multipart form data
 * into a background folder under the ui.home system property. The request is parsed by the shared
 * DiskFileUpload field, and then each file part is filtered. A part is skipped when it is empty,
 * when its declared content type is not an image, or when the servlet context does not map its
 * name to an image type. Each accepted file is logged against the current user and written under
 * its bare file name. The action forwards to uploaderror on a non-multipart request, a parse
 * failure or a write failure, and otherwise to success.
 */
package com.ralsarex.toptea.sysmgr.topo.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Title:拓扑业务Action
 */
public class TopoAction extends DispatchAction {

	private static final Category logger = Category.getInstance(TopoAction.class);
    private DiskFileUpload fileUpload = new DiskFileUpload();
    
    private static final String bgPath = "/topo/images/bg";
    /**
     * Fixed when the action is created. If ui.home is unset, string concatenation makes the path
     * start with "null".
     */
    private File bgDir = new File(System.getProperty("ui.home") + bgPath);
    /**
     * 上传背景图片
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward
     */
   
    public ActionForward upload(ActionMapping mapping,
                                    ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response) {

        // A non-multipart request is refused before anything is parsed or created.
        if (!FileUpload.isMultipartContent(request)) {
            return mapping.findForward("uploaderror");
        }
        
        // The business logger and the current user come from the shared Context and are used for
        // every accepted file.
        BusinessLogger logManager = (BusinessLogger) Context.getContext().getAttribute("businessLogger");
        User user = (User) Context.getContext().getAttribute(Context.USER);
        
        FileUpload uploader = null; 
        List items = null;
        try {
            // A parse failure is logged and ends the request before the folder is created or any
            // file is written.
            items = fileUpload.parseRequest(request);
        } catch (FileUploadException ex) {
           logger.error("",ex);
            return mapping.findForward("uploaderror");
        }
        
        if (!bgDir.exists()) {
            bgDir.mkdirs();
        }
        
        int i = 0;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            FileItem item = (FileItem) it.next();
            if (!item.isFormField()) {
                String fullName = item.getName();
                long size = item.getSize();
                // A file input left empty arrives as a part with no name and no bytes, and it is
                // skipped.
                if (fullName == null || fullName.equals("")) {
                    if (size == 0) {
                        continue; // skip
                    }
                }

                String contentType = item.getContentType();
                // First check, on the content type the client sent.
                if (!contentType.startsWith("image")) {
                    continue; // skip
                }
                
                String imname = "";
                // 只保留文件名,去掉客户端路径
                int len = Math.max(fullName.lastIndexOf("\\"), fullName.lastIndexOf("/"));
                imname = fullName.substring((len + 1), fullName.length());
                
                // 按服务器对该文件名的MIME映射确认其作为图片提供
                String mimeType = getServlet().getServletContext().getMimeType(imname);
                if (mimeType == null || !mimeType.startsWith("image")) {
                    continue; // skip
                }
                
                // The upload is logged before the write is attempted.
                logManager.log("topo", null, "用户" + user.getName() + "将" + imname + "图片上传到服务器上");
                
                File savedFile = new File(bgDir + File.separator, imname);
                
                try {
                    // A write failure stops the loop and forwards to uploaderror, while files
                    // already written stay in the folder.
                    item.write(savedFile); // save the file           
                } catch (Exception ex) {
                    logger.error("",ex);
                    return mapping.findForward("uploaderror");
                }
            }
            i++;
        }
        
        // Success is returned even when every part was skipped.
        return mapping.findForward("success");
    }
    
    
}
