/*
 * Builds a copy of the application's widget tree that holds only the widgets the security manager
 * lets the user show. A recursive walk over the live tree collects the permitted ids. The matching
 * widgets are taken from the web frame manager's full widget map and deep-copied. Each copy is
 * then relinked to its nearest permitted window ancestor and passed to every registered add-in
 * renderer, and finally the application is initialised. One pair of methods checks for the current
 * user and a second pair for an explicit user id. All three collaborators must be set through the
 * setters first.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import com.ralsarex.toptea.auc.SecurityManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.webframe.AddInHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用户界面权限管理器。
 *
 */
public class UISecurityManager {

	/**
	 * Records add-in rendering failures, which are otherwise swallowed.
	 */
	static Log logger = LogFactory.getLog(UISecurityManager.class);
	/**
	 * 安全管理器。
	 */
	private com.ralsarex.toptea.auc.SecurityManager securityManager;
	/**
	 * 界面功能域。
	 */
	private UISecurityDomain uiDomain;
	/**
	 * Supplies the live application tree to walk and the map of all widgets by id.
	 */
	private WebFrameManager webFrameManager;


	/**
	 * Bean ID.
	 */
	public final static String BEAN_ID = "uiSecurityManager";

	/**
	 * 返回用户能够看到的微件ID列表。
	 * @return 用户能够看到的Widget ID列表。返回值绝对不能为null。
	 */
	private String[] getUserWidgetIds() {
		Application app = this.webFrameManager.getApplication();
		List nameList = new ArrayList();
		// The application's own id goes in unchecked, so the result is never empty.
		nameList.add(app.getId());
		this.checkWidgetPriv(app, nameList);
		String[] names = new String[nameList.size()];
		nameList.toArray(names);
		return names;
	}

	/**
	 * 返回用户能够看到的微件ID列表。
	 * @param userId 用户标识。
	 * @return 用户能够看到的Widget ID列表。返回值绝对不能为null。
	 */
	private String[] getUserWidgetIds(String userId) {
		Application app = this.webFrameManager.getApplication();
		List nameList = new ArrayList();
		nameList.add(app.getId());
		this.checkWidgetPriv(app, nameList, userId);
		String[] names = new String[nameList.size()];
		nameList.toArray(names);
		return names;
	}

	/**
	 * Adds the ids the current user may show, in reverse list order. Actions placed directly on
	 * the application always pass. Every other check passes unless it returns CHK_PASSLESS, so any
	 * other result allows the widget. A window that fails is skipped together with its whole
	 * subtree, because recursion only enters windows that pass.
	 */
	private void checkWidgetPriv(Window win, List names) {
		List actions = win.getActions();
		int i = actions.size();
		while (--i >= 0) {
			Action action = (Action)actions.get(i);
			int result = 0;
			if (win instanceof Application) {
				result = SecurityManager.CHK_PASSED;
			} else {
				result = this.securityManager.check(UISecurityDomain.DOMAIN_NAME, this.uiDomain.getPath(action), UISecurityDomain.OP_SHOW);
			}
			if (result != SecurityManager.CHK_PASSLESS) {
				names.add(action.getId());
			}
		}

		// Menus are checked in both variants.
		List menus = win.getMenus();
		i = menus.size();
		while (--i >= 0) {
			Menu menu = (Menu)menus.get(i);
			int result = this.securityManager.check(UISecurityDomain.DOMAIN_NAME, this.uiDomain.getPath(menu), UISecurityDomain.OP_SHOW);
			if (result != SecurityManager.CHK_PASSLESS) {
				names.add(menu.getId());
			}
		}

		List windows = win.getChildren();
		i = windows.size();
		while (--i >= 0) {
			Window w = (Window)windows.get(i);
			int result = this.securityManager.check(UISecurityDomain.DOMAIN_NAME, this.uiDomain.getPath(w), UISecurityDomain.OP_SHOW);
			if (result != SecurityManager.CHK_PASSLESS) {
				names.add(w.getId());
				this.checkWidgetPriv(w, names);
			}
		}
	}

	/**
	 * Same walk as the two-argument form, with each check made for userId instead of the current
	 * user.
	 */
	private void checkWidgetPriv(Window win, List names, String userId) {
		List actions = win.getActions();
		int i = actions.size();
		while (--i >= 0) {
			Action action = (Action)actions.get(i);
			int result = 0;
			if (win instanceof Application) {
				result = SecurityManager.CHK_PASSED;
			} else {
				result = this.securityManager.check(userId, UISecurityDomain.DOMAIN_NAME, this.uiDomain.getPath(action), UISecurityDomain.OP_SHOW);
			}
			if (result != SecurityManager.CHK_PASSLESS) {
				names.add(action.getId());
			}
		}

		List menus = win.getMenus();
		i = menus.size();
		while (--i >= 0) {
			Menu menu = (Menu)menus.get(i);
			int result = this.securityManager.check(userId, UISecurityDomain.DOMAIN_NAME, this.uiDomain.getPath(menu), UISecurityDomain.OP_SHOW);
			if (result != SecurityManager.CHK_PASSLESS) {
				names.add(menu.getId());
			}
		}

		List windows = win.getChildren();
		i = windows.size();
		while (--i >= 0) {
			Window w = (Window)windows.get(i);
			int result = this.securityManager.check(userId, UISecurityDomain.DOMAIN_NAME, this.uiDomain.getPath(w), UISecurityDomain.OP_SHOW);
			if (result != SecurityManager.CHK_PASSLESS) {
				names.add(w.getId());
				this.checkWidgetPriv(w, names, userId);
			}
		}
	}

	/**
	 * Deep copy by a serialization round trip, so changes to the copies below leave the shared
	 * widgets untouched. Every object reached must be serializable, or an exception is thrown.
	 */
	private Object cloneObject(Object obj) throws Exception {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(obj);
		ByteArrayInputStream byteIn =new ByteArrayInputStream(byteOut.toByteArray());
		ObjectInputStream in =new ObjectInputStream(byteIn);
		return in.readObject();
	}

	/**
	 * 获得用户授权的界面元素
	 * @return 界面对象实例
	 * @throws Exception
	 */
	public Application getUserApplication() throws Exception {
		Map allWidgets = this.webFrameManager.getAllWidgets();
		String[] widgetIds = this.getUserWidgetIds();
		Map userWidgets = new HashMap();
		for (int i = 0; i < widgetIds.length; i++) {
			// Ids with no entry in the full map are skipped.
			if (allWidgets.containsKey(widgetIds[i])) {
				userWidgets.put(widgetIds[i], allWidgets.get(widgetIds[i]));
			}
		}
		Map widgets = (HashMap)this.cloneObject(userWidgets);
		// The copied application is looked up under _root and becomes the fallback parent.
		Application app = (Application)widgets.get("_root");
		for (Iterator it = widgets.values().iterator(); it.hasNext();) {
			Widget w = (Widget)it.next();
			// Build relationship
			if (w.getLocation() != null) {
				// Walks the location segments from last to first and takes the nearest one that is
				// a permitted window. For example, with location p1/edit, an action goes under
				// edit if that view was kept, otherwise under p1, and under the application when
				// neither is present.
				String[] paths = w.getLocation().split("[/]");
				int i = paths.length;
				Widget p;
				while (--i >= 0) {
					p = (Widget)widgets.get(paths[i]);
					if (p instanceof Window) {
						w.parent = (Window)p;
						break;
					}
				}
			}
			if (w.parent == null) {
				w.parent = app;
			}
			// Keeps a widget whose parent is itself, such as the application, from adding itself
			// as its own child. Children are added in HashMap iteration order, not their original
			// order.
			if (w.parent != w) {
				w.parent.add(w);
			}
		}

		// Rendering
		for (Iterator objIt = widgets.values().iterator(); objIt.hasNext();) {
			Object obj = objIt.next();
			if (obj instanceof Window) {
				Window w = (Window)obj;

				// 应用扩展项处理器
				for (Enumeration e = Context.getContext().getAttributeNames(AddInHandle.class); e.hasMoreElements();) {
					AddInHandle addIn = (AddInHandle)Context.getContext().getAttribute((String)e.nextElement());
					try {
						addIn.renderWindow(w);
					} catch (Exception ex) {
						UISecurityManager.logger.error(new StringBuilder(String.valueOf(w.getId())).append("加载插件").append(addIn.getClass().getName()).append("失败").toString());
					}
				}
			}
		}

		// Runs last so that initialisation sees the finished, filtered and rendered tree.
		app.init();
		return app;
	}

	/**
	 * 获得用户授权的界面元素
	 * @param userId 用户ID
	 * @return 界面对象实例
	 * @throws Exception
	 */
	public Application getUserApplication(String userId) throws Exception {
		Map allWidgets = this.webFrameManager.getAllWidgets();
		// Same steps as getUserApplication(), but checks are made for userId.
		String[] widgetIds = this.getUserWidgetIds(userId);
		Map userWidgets = new HashMap();
		for (int i = 0; i < widgetIds.length; i++) {
			if (allWidgets.containsKey(widgetIds[i])) {
				userWidgets.put(widgetIds[i], allWidgets.get(widgetIds[i]));
			}
		}
		Map widgets = (HashMap)this.cloneObject(userWidgets);
		Application app = (Application)widgets.get("_root");
		for (Iterator it = widgets.values().iterator(); it.hasNext();) {
			Widget w = (Widget)it.next();
			// Build relationship
			if (w.getLocation() != null) {
				String[] paths = w.getLocation().split("[/]");
				int i = paths.length;
				Widget p;
				while (--i >= 0) {
					p = (Widget)widgets.get(paths[i]);
					if (p instanceof Window) {
						w.parent = (Window)p;
						break;
					}
				}
			}
			if (w.parent == null) {
				w.parent = app;
			}
			if (w.parent != w) {
				w.parent.add(w);
			}
		}

		// Rendering
		for (Iterator objIt = widgets.values().iterator(); objIt.hasNext();) {
			Object obj = objIt.next();
			if (obj instanceof Window) {
				Window w = (Window)obj;

				// 应用扩展项处理器
				for (Enumeration e = Context.getContext().getAttributeNames(AddInHandle.class); e.hasMoreElements();) {
					AddInHandle addIn = (AddInHandle)Context.getContext().getAttribute((String)e.nextElement());
					try {
						addIn.renderWindow(w);
					} catch (Exception ex) {
						UISecurityManager.logger.error(new StringBuilder(String.valueOf(w.getId())).append("加载插件").append(addIn.getClass().getName()).append("失败").toString());
					}
				}
			}
		}

		app.init();
		return app;
	}

	/**
	 * Set security manager.
	 * @param securityManager security manager.
	 */
	public void setSecurityManager(com.ralsarex.toptea.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * Set UI security domain.
	 * @param uiDomain UI security domain.
	 */
	public void setUiDomain(UISecurityDomain uiDomain) {
		this.uiDomain = uiDomain;
	}

	/**
	 * None of the setters is checked, so a getUserApplication call made before all three are set
	 * fails on a null field.
	 */
	public void setWebFrameManager(WebFrameManager webFrameManager) {
		this.webFrameManager = webFrameManager;
	}

}
