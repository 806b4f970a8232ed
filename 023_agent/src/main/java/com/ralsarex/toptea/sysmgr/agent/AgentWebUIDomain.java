/*
 * Builds a menu tree from the agent extension point and offers it both as a security domain and as
 * a Swing TreeModel. init registers this object as an observer of the extension registry and calls
 * load. load asks the web frame manager to turn the extension point's elements into an Application
 * tree, keeps it in app, and flattens every window and action into path strings held in
 * privileges. Each later registry notification reruns load and replaces both fields. getPath and
 * getNamingPath map between tree objects and slash-separated id paths, and the TreeModel methods
 * walk app, listing a window's actions before its child windows.
 */
package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.auc.SecurityDomain;
import com.ralsarex.toptea.sysmgr.webframe.ExtensionRegistry;
import com.ralsarex.toptea.sysmgr.webframe.internal.Action;
import com.ralsarex.toptea.sysmgr.webframe.internal.Application;
import com.ralsarex.toptea.sysmgr.webframe.internal.Classic;
import com.ralsarex.toptea.sysmgr.webframe.internal.Perspective;
import com.ralsarex.toptea.sysmgr.webframe.internal.View;
import com.ralsarex.toptea.sysmgr.webframe.internal.WebFrameManager;
import com.ralsarex.toptea.sysmgr.webframe.internal.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * 监听扩展点'com.ralsarex.toptea.sysmgr.agent'的扩展，同时对外发布权限项
 */
public class AgentWebUIDomain implements SecurityDomain,TreeModel,Observer {

    // 静态变量
    /** 扩展点 */
    private static final String EXTENTION_POINT = "com.ralsarex.toptea.sysmgr.agent";
    /** 日志 */
    private static Log logger = LogFactory.getLog(AgentWebUIDomain.class);
    /** 注册的权限 */
    private String[] privileges;

    /** 应用 */
    private Application app;
    /** 扩展注册表 */
    private ExtensionRegistry extensionRegistry;
    /** web框架管理器 */
    private WebFrameManager webFrameManager;
    /** 安全管理器 */
    private com.ralsarex.toptea.auc.SecurityManager securityManager;

	/**
     * 安全域的名称
     */
    public static final String DOMAIN_NAME = "采集管理";
    
    /**
     * 在权限管理界面中权限域的操作
     */
    public final static String OPERATIONS = "r";
    /**
     * Holds one display name for the single operation character in OPERATIONS, so the two are kept
     * the same length.
     */
    public static final String[] OPERATION_NAMES = {"显示"};
    
    /**
     * The registry and web frame manager setters must have run first, because load uses both.
     * Adding the observer here means each later registry change reaches update, which reloads.
     */
    public void init() {
        extensionRegistry.addObserver(this);
        load();
    }

    /**
     * 加载<code>EXTENTION_POINT</code>扩展点的配置
     */
    private synchronized void load() {
        // 加载配置
        logger.debug("加载'" + EXTENTION_POINT + "'的插件");
        // synchronized keeps a reload from update and a reload from init from interleaving their
        // writes to app and privileges.
        Application loadedApp, newApp;
        newApp = new Application();
        newApp.setName("采集管理");
        Element[] elems = extensionRegistry.getExtensionPoint(EXTENTION_POINT);
        // The object returned here, not necessarily newApp, becomes the tree root. If this call or
        // getExtensionPoint throws, app and privileges keep their previous values.
        loadedApp = webFrameManager.loadExtentions(newApp, elems);

        // 更新最新的菜单
        this.app = loadedApp;

        // 设置权限列表
        List<String> privileges = new ArrayList<String>();

        // 加载所有的权限
        loadPrivileges(loadedApp, privileges);
        // The field is replaced by a new array instead of being filled in place, so an array that
        // listPrivileges returned earlier keeps the old contents.
        this.privileges = new String[privileges.size()];
        privileges.toArray(this.privileges);
    }

    /**
     * 加载所有页面、动作的权限
     * @param win
     * @param privileges
     */
    private void loadPrivileges(Window win, List<String> privileges) {
        // Pre-order walk: the window's own path first, then its actions, then each child window in
        // turn. Example: a root with one action "a" and one Classic "c" that holds action "b"
        // yields "/", "/a", "/c", "/c/b".
        privileges.add(getPath(win));
        // 页面动作
        if (win.getActions().size() > 0) {
            List<Action> actions = win.getActions();
            for (int i = 0; i < actions.size(); i++) {
                privileges.add(getPath(actions.get(i)));
            }
        }
        // 遍历菜单树
        if (win.getChildren().size() > 0) {
            List<Window> wins = win.getChildren();
            for (int i = 0; i < wins.size(); i++) {
                loadPrivileges(wins.get(i), privileges);
            }
        }
    }

    /**
     * Returns the internal array itself; it is null until init has run load.
     */
    public String[] listPrivileges() {
        return privileges;
    }

    /**
     * 用于校验指定authUser有没有对指定权限的操作
     * @param privilege 权限字符串
     */
	public boolean check(String privilege) {
		// Asks the security manager about this domain with '*' as the operation. Any nonzero
		// result counts as granted and zero as denied.
		int ret = securityManager.check(DOMAIN_NAME,privilege,'*');
		if(ret != 0)
			return true;
		else
			return false;
	}

    /**
     * 获取安全域的名称
     * @return 安全域的名称，一般为模块名称，如systemmgr、uomgr等
     */
	public String getName() {
		return DOMAIN_NAME;
	}

    /**
     * 返回给定路径的命名表示形式
     * @param path 表示Window、Action资源/, /window, /window/action, /window/window,
     *             /window/window/action等, _root根目录
     * @return UI上的命名路径，以斜杠分隔,uom/userinfo/list,sysmgr/auth_config
     *          或null。
     */
    public String getNamingPath(String path) {

        // The root path maps to itself. Any other path loses its first character and is split on
        // slashes, so "/w/v/a" gives ids w, v, a.
        if (path.equals("/")) {
            return "/";
        }

        String[] ids = path.substring(1).split("[/]");
        StringBuffer buffer = new StringBuffer();
        // 开始寻找ID匹配的资源
        if (ids.length >= 1) {

            // 查找ID==ids[0]的Window对象
            if (ids.length == 1) {
                // A one-segment path is first tried as an action of the application itself. A
                // match returns the bare action name with no leading slash, and a miss falls
                // through to the window search.
                List<Action> actions = app.getActions();
                Action action = null;
                for (Action t : actions) {
                    if (path.equals("/" + t.getId())) {
                        action = t;
                        break;
                    }
                }
                if (action != null) {
                    return action.getName();
                }
            }
            Window win = null;
            List<Window> children = app.getChildren();
            // Only Classic, Perspective and View children are searched, and the first one whose id
            // equals the first segment wins.
            for (int i = 0; i < children.size(); i++) {
                Window t = null;
                Object child = children.get(i);
                if (child instanceof Classic) {
                    t = (Classic) child;
                } else if (child instanceof Perspective) {
                    t = (Perspective) child;
                } else if (child instanceof View) {
                    t = (View) child;
                } else {
                    continue;
                }
                if (t.getId().equals(ids[0])) {
                    win = t;
                    break;
                }
            }
            // An unknown first segment makes the whole result null.
            if (win == null) {
                return null;
            } else {
                buffer.append("/");
                buffer.append(win.getName());
            }

            // 查找ID==ids[1]的View或Action对象
            if (ids.length >= 2) {
                // The second segment is looked up among the window's View children first and only
                // then among its actions, so a view and an action sharing an id resolve to the
                // view.
                View view = null;
                String viewId = ids[1];

                // 查找ID==ids[1]的View对象
                List<Window> views = win.getChildren();
                for (int i = 0; i < views.size(); i++) {
                    Object o = views.get(i);
                    if (o instanceof View && ((View) o).getId().equals(viewId)) {
                        view = (View) o;
                        break;
                    }
                }

                if (view == null) {
                    Action action = null;
                    String actionId = ids[1];
                    List<Action> actions = win.getActions();
                    for (Action o : actions) {
                        if (o.getId().equals(actionId)) {
                            action = o;
                            break;
                        }
                    }
                    // An unknown second segment returns null even though the window name is
                    // already in the buffer.
                    if (action == null) {
                        return null;
                    } else {
                        buffer.append("/");
                        buffer.append(action.getName());
                    }
                } else {
                    buffer.append("/");
                    buffer.append(view.getName());

                    // 查找ID==ids[2]的Action对象
                    if (ids.length == 3) {
                        Action action = null;
                        String actionId = ids[2];
                        List<Action> actions = view.getActions();
                        for (Action o : actions) {
                            if (o.getId().equals(actionId)) {
                                action = o;
                                break;
                            }
                        }
                        if (action == null) {
                            return null;
                        } else {
                            buffer.append("/");
                            buffer.append(action.getName());
                        }
                    }
                }
            }
        }
        // Each name found is prefixed with a slash, so a two-level match looks like
        // "/Window/View".
        return buffer.toString();
    }

    /**
     * 返回指定对象的路径形式
     * @param object Application/Classic/View/Action等对象
     * @return 路径字符串
     */
    public String getPath(Object object) {
        // Builds id paths in the form getNamingPath reads. Perspective and Classic give one
        // segment. A View gives one segment when its parent's id is "_root" and two otherwise. An
        // Action gives one segment under the Application, two under a Perspective or Classic, and
        // two or three under a View, depending on the view's parent id.
        if (object instanceof Application) {
            return "/";
        } else if (object instanceof Perspective) {
            return "/" + ((Perspective) object).getId();
        } else if (object instanceof Classic) {
            return "/" + ((Classic) object).getId();
        } else if (object instanceof View) {
            Window parent = ((View) object).getParent();
            if (parent.getId().equals("_root")) {
                return "/" + ((View) object).getId();
            } else {
                return "/" + parent.getId() + "/" + ((View) object).getId();
            }
        } else if (object instanceof Action) {
            Window parent = ((Action) object).getParent();
            if (parent instanceof Application) {
                return "/" + ((Action) object).getId();
            } else if (parent instanceof Perspective
                || parent instanceof Classic) {
                return "/" + parent.getId() + "/" + ((Action) object).getId();
            } else if (parent instanceof View) {
                Window grandParent = ((View) parent).getParent();
                if (grandParent.getId().equals("_root")) {
                    return "/" + parent.getId() + "/" + ((Action) object).getId();
                } else {
                    // Example: action "save" in view "list" whose parent is classic "user" gives
                    // "/user/list/save".
                    return "/" + grandParent.getId() + "/"
                           + parent.getId() + "/" + ((Action) object).getId();
                }
            }
        }
        // Reached for any other object type, and for an Action whose parent is none of the four
        // window types.
        throw new IllegalArgumentException();
    }

    /**
     * 表示安全域的权限，一般为菜单树。
     * @return 安全域描述的权限模型
     */
    public TreeModel getTreeModel() {
        // Callers hold this object, so the tree they see switches to the new app after each
        // reload. The listener methods do nothing, so no change event is sent.
        return this;
    }
    
    /**
     * 返回所有的权限项的操作名称
     * @return 操作名称数组
     */
    public String[] operationNames() {
    	return OPERATION_NAMES;
    }
    
    /**
     * 返回所有的权限操作集合字符串，如"CRUD"
     * @return 操作集合字符串
     */
    public String operations() {
    	return OPERATIONS;
    }

    /////////////////////////////////////////////////////////////////////////
    // TreeModel
    /////////////////////////////////////////////////////////////////////////
    public void addTreeModelListener(TreeModelListener l) {
    }

    /**
     * For a Perspective or Classic, indices below the action count select actions and the rest
     * select child windows, offset by that count. Example: with 2 actions and 3 children, index 3
     * returns children.get(1).
     */
    public Object getChild(Object parent, int index) {
        if (parent instanceof Application) {
            // The Application branch reads the current app rather than the passed parent, and
            // lists only child windows, not the application's own actions.
            return app.getChildren().get(index);
        } else if (parent instanceof Perspective) {
            Perspective w = (Perspective) parent;
            if (index < w.getActions().size()) {
                return w.getActions().get(index);
            } else {
                int location = w.getActions().size();
                return w.getChildren().get(index - location);
            }
        } else if (parent instanceof Classic) {
            Classic w = (Classic) parent;
            if (index < w.getActions().size()) {
                return w.getActions().get(index);
            } else {
                int location = w.getActions().size();
                return w.getChildren().get(index - location);
            }
        } else if (parent instanceof View) {
            View w = (View) parent;
            return w.getActions().get(index);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Counts match getChild: the Application shows only its windows, a View only its actions, and
     * other windows show both.
     */
    public int getChildCount(Object parent) {
        if (parent instanceof Application) {
            return app.getChildren().size();
        } else if (parent instanceof Perspective) {
            Perspective w = (Perspective) parent;
            return w.getActions().size() + w.getChildren().size();
        } else if (parent instanceof Classic) {
            Classic w = (Classic) parent;
            return w.getActions().size() + w.getChildren().size();
        } else if (parent instanceof View) {
            View w = (View) parent;
            return w.getActions().size();
        }
        throw new IllegalArgumentException();
    }

    /**
     * The Application branch compares by identity, while the other branches use indexOf, which
     * relies on equals.
     */
    public int getIndexOfChild(Object parent, Object child) {

        if (parent instanceof Application) {
            List<Window> children = app.getChildren();
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i) == child) {
                    return i;
                }
            }
        } else if (parent instanceof Perspective) {
            Perspective w = (Perspective) parent;
            int index = w.getActions().indexOf(child);
            if (index != -1) {
                return index;
            } else {
                index = w.getChildren().indexOf(child);
                // A child window's index is shifted past the actions, matching the layout getChild
                // uses.
                return index == -1 ? -1 : w.getActions().size() + index;
            }
        } else if (parent instanceof Classic) {
            Classic w = (Classic) parent;
            int index = w.getActions().indexOf(child);
            if (index != -1) {
                return index;
            } else {
                index = w.getChildren().indexOf(child);
                return index == -1 ? -1 : w.getActions().size() + index;
            }
        } else if (parent instanceof View) {
            View w = (View) parent;
            return w.getActions().indexOf(child);
        } else {
            throw new IllegalArgumentException();
        }
        // Reached only when the Application branch finds no identical child.
        return -1;
    }

    /**
     * The root is null until init has loaded the tree.
     */
    public Object getRoot() {
        return app;
    }

    /**
     * Only actions are leaves. A window with no actions or children is still not a leaf; it just
     * has a child count of zero.
     */
    public boolean isLeaf(Object o) {
        if (o instanceof Action) {
            return true;
        }
        return false;
    }

    public void removeTreeModelListener(TreeModelListener l) {
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    // ///////////////////////////////////////////////////////////////////////
    // //
    // Observer
    // //
    // ///////////////////////////////////////////////////////////////////////
    public void update(Observable o, Object arg) {
        try {
            // Every registry notification reloads, whatever the argument. If privilege loading
            // fails after app was replaced, the new tree stays with the old privilege list, and
            // the error is only logged.
            load();
        } catch (Exception e) {
            logger.error("更新配置失败", e);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // //
    // Operation
    // //
    // ///////////////////////////////////////////////////////////////////////
    public ExtensionRegistry getExtensionRegistry() {
        return extensionRegistry;
    }

    /**
     * Must be set before init, which observes this registry and reads the extension point from it.
     */
    public void setExtensionRegistry(ExtensionRegistry extensionRegistry) {
        this.extensionRegistry = extensionRegistry;
    }

    public WebFrameManager getWebFrameManager() {
        return webFrameManager;
    }

    /**
     * Must be set before init, since load uses it to build the Application tree.
     */
    public void setWebFrameManager(WebFrameManager webFrameManager) {
        this.webFrameManager = webFrameManager;
    }

	public com.ralsarex.toptea.auc.SecurityManager getSecurityManager() {
    	return securityManager;
    }

    /**
     * Used only by check, so it may be set after init but must be set before the first check.
     */
    public void setSecurityManager(com.ralsarex.toptea.auc.SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

}
