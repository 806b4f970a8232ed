/*
 * Handles the icon library and icon bindings as Struts dispatch methods. upload stores image files
 * in the directory ui.home + /images/users under a generated name icon*.up, with a companion file
 * whose name adds "32". selectIcon lists the icon*.up files as web URLs for the selection page.
 * deleteIcon removes those files and, only when forced, the bindings that use them. changeIcon and
 * removeIcon bind or unbind an icon for a metadata, MO or top object after checking through
 * ConfigManager that the object exists. The manager, config manager and business logger come in
 * through setters and must be set before any request arrives.
 */
package com.ralsarex.toptea.sysmgr.viewicon.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.viewicon.Type;
import com.ralsarex.toptea.sysmgr.viewicon.Viewicon;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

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
 * 用于负责图标管理的Action对象
 * 
 * 
 */

public class ViewiconAction extends DispatchAction
{
	/**
	 * Receives technical errors. User actions are recorded through the business logger instead.
	 */
	private static final Category logger = Category
			.getInstance(ViewiconAction.class);

	private ViewiconManager vim = null;

	/**
	 * One parser with default settings, shared by every upload request.
	 */
	private DiskFileUpload dfu = new DiskFileUpload();

	/**
	 * Used both to locate the directory and to build the URLs that selectIcon returns, so the two
	 * always match.
	 */
	private static final String iconsPath = "/images/users";

	/**
	 * Resolved once when the action is constructed. If ui.home is unset, string concatenation
	 * yields the path "null/images/users".
	 */
	private File iconsDir = new File(System.getProperty("ui.home")
			+ iconsPath);

	private ConfigManager cm = null;
	
    private BusinessLogger log = null;
	
	public void setLog(BusinessLogger log)
	{
	    this.log = log;
	}

	/**
	 * 用于上传图标，最终把图标写在ui.home下的/images/users中，文件名为icon*.up
	 * 
	 */
	public ActionForward upload(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{

		List items = null;
		try
		{
			// Splits the multipart body into form fields and file parts. A parse failure forwards
			// to uploaderror and nothing is written.
			items = dfu.parseRequest(request);
		}
		catch (FileUploadException e)
		{
			logger.error("", e);
			return (mapping.findForward("uploaderror"));
		}

		FileItem item = null;
		File out = null;
		try
		{
			if (!iconsDir.exists())
			{
				iconsDir.mkdirs();
			}
			// createTempFile makes a new empty file with a unique name such as icon12345.up, so
			// the name exists on disk before any content arrives.
			out = File.createTempFile("icon", ".up", iconsDir);
			String fn = out.getName();
			// The companion name is the main name plus "32", for example icon12345.up32.
			// deleteIcon relies on this pairing to remove both files.
			String out32n = fn + "32";
			File out32 = new File(iconsDir, out32n);
			if (!out32.exists())
			{
				out32.createNewFile();
			}
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				item = (FileItem) iter.next();

				// Plain form fields carry no image and are skipped.
				if (item.isFormField())
				{
					continue;
				}
				String fileName = item.getName();
				long size = item.getSize();
				// A part is written when it has a non-empty file name or a non-zero size.
				if ((fileName != null && !fileName.equals("")) || size != 0)
				{
					// A part from the field "file32" goes to the companion file. A file part from
					// any other field goes to the main file.
					boolean isWrite32 = "file32".equals(item.getFieldName());
					
					try
					{
						if (isWrite32)
						{
							item.write(out32);
						}
						else
						{
							item.write(out);
						}
					}
					catch (Exception e)
					{
						logger.error("", e);
						return (mapping.findForward("uploaderror"));
					}
				}
			}
			// A failure of the audit log is only recorded and does not change the outcome of the
			// upload.
			try
			{
			    log.log("icon", "图标库", "新增图标:" + out.getName());
			}
			catch (Exception e)
			{
			    logger.error("", e);
			}
		}
		catch (IOException e1)
		{
			logger.error("", e1);
			return (mapping.findForward("uploaderror"));
		}

		return (mapping.findForward("uploadSuccess"));
	}

	public ActionForward deleteIcon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// Expected to be a URL in the form that selectIcon produces, for example
		// /images/users/icon12345.up.
		final String selectURL = request.getParameter("selectURL");
		final boolean force = "true".equals(request.getParameter("force"));

		Viewicon[] vis = vim.getAllViewicon();
		for (int i = 0; i < vis.length; i++)
		{
			// Without force, the first binding that uses this URL stops the delete. The method
			// flags "reference" and shows the list again with nothing removed. With force, every
			// matching binding is removed.
			if (selectURL.equals(vis[i].getIconUrl()))
			{
				if (!force)
				{
					request.setAttribute("reference", "true");
					return (selectIcon(mapping, form, request, response));
				}
				vim.removeViewicon(vis[i]);
			}
		}
		// Only the last name component of the URL is used, so both files are resolved inside
		// iconsDir. The results of the deletes are not checked.
		String filename = new File(selectURL).getName();
		new File(iconsDir, filename).delete();
		new File(iconsDir, filename + "32").delete();
		try
		{
		    log.log("icon", "图标库", "删除图标:" + filename);
		}
		catch (Exception e)
		{
		    logger.error("", e);
		}

		return (selectIcon(mapping, form, request, response));
	}

	public ActionForward selectIcon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// Accepts only files that start with "icon" and end with ".up". This excludes the ".up32"
		// companions, so each icon is listed once.
		FileFilter filter = new FileFilter()
		{

			public boolean accept(File pathname)
			{
				if (pathname.isDirectory())
				{
					return (false);
				}
				if (pathname.getName().endsWith(".up")
						&& pathname.getName().startsWith("icon"))
				{
					return (true);
				}
				return (false);
			}

		};
		// If the directory does not exist, the "urls" attribute is not set at all.
		if (iconsDir.exists())
		{
			File[] files = iconsDir.listFiles(filter);
			String[] urls = new String[files.length];
			for (int i = 0; i < files.length; i++)
			{
				urls[i] = iconsPath + '/' + files[i].getName();
			}
			request.setAttribute("urls", urls);
		}
		return (mapping.findForward("showSelect"));
	}

	public ActionForward changeIcon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// A missing or empty url means the binding should be cleared. The request goes to
		// removeIcon with the same parameters.
		String url = request.getParameter("url");
		if (url == null || url.length() == 0)
		{
			return (this.removeIcon(mapping, form, request, response));
		}
		String type = request.getParameter("type");
		String id = request.getParameter("id");

		// "metadata" is checked with findMetadataByType. "mo" and "top" are both checked with
		// findMoById. setViewicon inserts a new binding or updates the existing one for that key.
		if (type.equals("metadata"))
		{
			if(cm.findMetadataByType(id) == null)
			{
				return (mapping.findForward("notFoundObject"));
			}
			this.vim.setViewicon(Type.TYPE_METADATA, id, url);
		}
		else if (type.equals("mo"))
		{
			if(cm.findMoById(id) == null)
			{
				return (mapping.findForward("notFoundObject"));
			}
			this.vim.setViewicon(Type.TYPE_MO, id, url);
		}
		else if (type.equals("top"))
		{
			if(cm.findMoById(id) == null)
			{
				return (mapping.findForward("notFoundObject"));
			}
			this.vim.setViewicon(Type.TYPE_TOP, id, url);
		}
		else
		{
			return (mapping.findForward("typeNotSupport"));
		}
		return (mapping.findForward("success"));
	}

	public ActionForward removeIcon(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// Uses the same type mapping and existence checks as changeIcon. An object with no binding
		// is not an error.
		String type = request.getParameter("type");
		String id = request.getParameter("id");
		if (type.equals("metadata"))
		{
			if(cm.findMetadataByType(id) == null)
			{
				return (mapping.findForward("notFoundObject"));
			}
			Viewicon vi = vim.findViewicon(Type.TYPE_METADATA, id);
			if (vi != null)
			{
				this.vim.removeViewicon(vi);
			}
		}
		else if (type.equals("mo"))
		{
			if(cm.findMoById(id) == null)
			{
				return (mapping.findForward("notFoundObject"));
			}
			Viewicon vi = vim.findViewicon(Type.TYPE_MO, id);
			if (vi != null)
			{
				this.vim.removeViewicon(vi);
			}

		}
		else if (type.equals("top"))
		{
			if(cm.findMoById(id) == null)
			{
				return (mapping.findForward("notFoundObject"));
			}
			Viewicon vi = vim.findViewicon(Type.TYPE_TOP, id);
			if (vi != null)
			{
				this.vim.removeViewicon(vi);
			}
		}
		else
		{
			return (mapping.findForward("typeNotSupport"));
		}
		// A non-empty extendType sends the user on to the changeIcon page. Otherwise the result is
		// plain success.
		String extendType = request.getParameter("extendType");
		if (extendType == null || extendType.length() <= 0)
		{
			return (mapping.findForward("success"));
		}
		return (mapping.findForward("changeIcon"));
	}

	public void setVim(ViewiconManager vim)
	{
		this.vim = vim;
	}

	/**
	 * @param cm
	 *            The cm to set.
	 */
	public void setCm(ConfigManager cm)
	{
		this.cm = cm;
	}
}
