/*
 * Presents the web frame's widget tree both as a security domain with one operation, show, and as
 * a Swing tree model. The root is a fixed string whose children are the application's child
 * windows. A perspective or classic window lists its actions first and then its child windows, a
 * view lists only its actions, and actions are leaves. getChild, getChildCount and getIndexOfChild
 * must keep this same ordering. getPath turns a node into the slash path used as its resource key,
 * and getNamingPath turns such a path back into display names. The manager must be set before any
 * tree method runs.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import com.ralsarex.toptea.auc.SecurityDomain;

import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * 用户界面功能域
 *
 */
public class UISecurityDomain implements SecurityDomain, TreeModel {

	/**
	 * 根路径：所有界面元素
	 */
	private final static String ROOT = "所有界面元素";

	/**
	 * 框架管理器
	 */
	private WebFrameManager manager;
	/**
	 * 界面功能域名。
	 */
	public final static String DOMAIN_NAME = "界面功能域";
	/**
	 * 操作：显示。
	 */
	public final static char OP_SHOW = 's';
	/**
	 * 操作名称：显示。
	 */
	static String[] OP_NAMES = {
		"显示", // OP_SHOW
	};


	/**
	 * Set associatation to WebFrameManager instance.
	 * @param manager framework manager instance.
	 */
	public void setManager(WebFrameManager manager) {
		this.manager = manager;
	}


	// ----------------------------- interface implementation of SecurityDomain

	public String getName() {
		return DOMAIN_NAME;
	}

	public Object getRoot() {
		return ROOT;
	}

	public Object getChild(Object parent, int index) {
		// Compared by identity, so callers must pass the object returned by getRoot.
		if (parent == ROOT) {
			return this.manager.getApplication().getChildren().get(index);
		} else if (parent instanceof Perspective) {
			Perspective p = (Perspective)parent;
			if (index < p.getActions().size()) {
				return p.getActions().get(index);
			} else {
				// Indexes past the actions address child windows: with 3 actions, index 4 gives
				// child window 1.
				int base = p.getActions().size();
				return p.getChildren().get(index-base);
			}
		} else if (parent instanceof Classic) {
			Classic c = (Classic)parent;
			if (index < c.getActions().size()) {
				return c.getActions().get(index);
			} else {
				int base = c.getActions().size();
				return c.getChildren().get(index-base);
			}
		} else if (parent instanceof View) {
			return ((View)parent).getActions().get(index);
		} else {
			// Actions, menus and any other node types have no children here.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Must agree with getChild: a perspective with 3 actions and 2 child windows gives 5.
	 */
	public int getChildCount(Object parent) {
		if (parent == ROOT) {
			return this.manager.getApplication().getChildren().size();
		} else if (parent instanceof Perspective) {
			Perspective p = (Perspective)parent;
			return p.getActions().size() + p.getChildren().size();
		} else if (parent instanceof Classic) {
			Classic c = (Classic)parent;
			return c.getActions().size() + c.getChildren().size();
		} else if (parent instanceof View) {
			return ((View)parent).getActions().size();
		} else {
			throw new IllegalArgumentException();
		}
	}

	public boolean isLeaf(Object node) {
		return (node instanceof Action);
	}

	/**
	 * Root children are matched by identity; the other cases use List.indexOf, which compares with
	 * equals.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent == ROOT) {
			List children = this.manager.getApplication().getChildren();
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i) == child) {
					return i;
				}
			}
			return -1;
		} else if (parent instanceof Perspective) {
			Perspective p = (Perspective)parent;
			int idx = p.getActions().indexOf(child);
			if (idx != -1) {
				return idx;
			} else {
				int base = p.getActions().size();
				return base + p.getChildren().indexOf(child);
			}
		} else if (parent instanceof Classic) {
			Classic c = (Classic)parent;
			int idx = c.getActions().indexOf(child);
			if (idx != -1) {
				return idx;
			} else {
				int base = c.getActions().size();
				return base + c.getChildren().indexOf(child);
			}
		} else if (parent instanceof View) {
			return ((View)parent).getActions().indexOf(child);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Builds up to three segments from ids. For example, an action save in view edit under
	 * perspective p1 gives /p1/edit/save, while a view whose parent has id _root gives just /edit.
	 * Actions and menus placed directly on the application get a single segment.
	 */
	public String getPath(Object object) {
		if (object == ROOT) {
			return "/";
		} else if (object instanceof Perspective) {
			return new StringBuilder("/").append(((Perspective)object).getId()).toString();
		} else if (object instanceof Classic) {
			return new StringBuilder("/").append(((Classic)object).getId()).toString();
		} else if (object instanceof View) {
			Window parent = ((View)object).getParent();
			if (parent.getId().equals("_root")) {
				return new StringBuilder("/").append(((View)object).getId()).toString();
			} else {
				return new StringBuilder("/").append(parent.getId()).append("/").append(((View)object).getId()).toString();
			}
		} else if (object instanceof Action) {
			Window w = ((Action)object).getParent();
			if (w instanceof Application) {
				return new StringBuilder("/").append(((Action)object).getId()).toString();
			} else if (w instanceof Perspective || w instanceof Classic) {
				return new StringBuilder("/").append(w.getId()).append("/").append(((Action)object).getId()).toString();
			} else if (w instanceof View) {
				Window parent = ((View)w).getParent();
				if (parent.getId().equals("_root")) {
					return new StringBuilder("/").append(w.getId()).append("/").append(((Action)object).getId()).toString();
				} else {
					return new StringBuilder("/").append(parent.getId()).append("/").append(w.getId()).append("/").append(((Action)object).getId()).toString();
				}
			}
		} else if (object instanceof Menu) {
			Window w = ((Menu)object).getParent();
			if (w instanceof Application) {
				return new StringBuilder("/").append(((Menu)object).getId()).toString();
			} else if (w instanceof Perspective || w instanceof Classic) {
				return new StringBuilder("/").append(w.getId()).append("/").append(((Menu)object).getId()).toString();
			} else if (w instanceof View) {
				Window parent = ((View)w).getParent();
				if (parent.getId().equals("_root")) {
					return new StringBuilder("/").append(w.getId()).append("/").append(((Menu)object).getId()).toString();
				} else {
					return new StringBuilder("/").append(parent.getId()).append("/").append(w.getId()).append("/").append(((Menu)object).getId()).toString();
				}
			}
		}

		// Reached for unknown node types, and for an action or menu whose parent is none of the
		// types tested above.
		throw new IllegalArgumentException();
	}

	public String operations() {
		// Each character is one operation code, and OP_NAMES holds the matching names at the same
		// positions.
		return String.valueOf(OP_SHOW);
	}

	public String[] operationNames() {
		return OP_NAMES;
	}

	public javax.swing.tree.TreeModel getTreeModel() {
		return this;
	}

	/**
	 * Listeners are not stored and no events are fired, so a tree view will not see later changes.
	 */
	public void addTreeModelListener(TreeModelListener l) {
	}

	public void removeTreeModelListener(TreeModelListener l) {
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	/**
	 * Resolves an id path from getPath into display names and returns null as soon as a segment
	 * matches nothing. For example, /p1/edit/save becomes /P/E/S, where P, E and S are the names
	 * of the perspective, the view and the action.
	 */
	public String getNamingPath(String path) {
		if (path.equals("/")) return "/";
		String[] items = path.substring(1).split("[/]");
		StringBuffer npath = new StringBuffer();
		if (items.length >= 1) {
			// A single segment is first tried as an application action, and a match returns the
			// bare action name without a leading slash.
			if (items.length == 1) {
				List actions = this.manager.getApplication().getActions();
				Action action = null;
				for (Iterator iter = actions.iterator(); iter.hasNext();) {
					action = (Action)iter.next();
					if (path.equals(new StringBuilder("/").append(action.getId()).toString())) {
						return action.getName();
					}
				}
			}
			Window w = null;
			List workbenches = this.manager.getApplication().getChildren();
			for (int i = 0; i < workbenches.size(); i++) {
				Object obj = workbenches.get(i);
				Window temp = null;
				// Only classic, perspective and view windows at the top level are matched against
				// the first segment.
				if (obj instanceof Classic) {
					temp = (Classic)obj;
				} else if (obj instanceof Perspective) {
					temp = (Perspective)obj;
				} else if (obj instanceof View) {
					temp = (View)obj;
				} else {
					continue;
				}
				if (temp.getId().equals(items[0])) {
					w = temp;
					break;
				}
			}
			if (w == null) return null;
			npath.append("/");
			npath.append(w.getName());
			if (items.length >= 2) {
				String viewId = items[1];
				View v = null;
				List views = w.getChildren();
				for (int i = 0; i < views.size(); i++) {
					Object obj = views.get(i);
					if (obj instanceof View && ((View)obj).getId().equals(viewId)) {
						v = (View)obj;
						break;
					}
				}
				// A second segment that names no child view is tried as an action of the top-level
				// window, and in that case any third segment is not read.
				if (v == null) {
					Action act = null;
					String actId = items[1];
					for (Iterator it = w.getActions().iterator(); it.hasNext();) {
						Action a = (Action)it.next();
						if (a.getId().equals(actId)) {
							act = a;
							break;
						}
					}
					if (act == null) return null;
					npath.append("/");
					npath.append(act.getName());
				} else {
					npath.append("/");
					npath.append(v.getName());
					// A third segment is read only when the path has exactly three segments, and
					// it must name an action of the view.
					if (items.length == 3) {
						Action act = null;
						String actId = items[2];
						for (Iterator it = v.getActions().iterator(); it.hasNext();) {
							Action a = (Action)it.next();
							if (a.getId().equals(actId)) {
								act = a;
								break;
							}
						}
						if (act == null) return null;
						npath.append("/");
						npath.append(act.getName());
					}
				}
			}
		}
		return npath.toString();
	}

}
