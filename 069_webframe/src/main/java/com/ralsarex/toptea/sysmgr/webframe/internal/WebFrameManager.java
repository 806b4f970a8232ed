/*
 * Builds a tree of web frame widgets (perspectives, views, menus, actions, classics) from XML
 * elements registered under one extension point, and turns the resulting Application into script
 * text through Java2Script. When Spring sends a ContextRefreshedEvent, the manager subscribes to
 * the extension registry and loads; each later registry notification reloads. A load parses the
 * widgets from every extension before any "var" declares, because declares find their owner by id.
 * It then keeps a serialized copy of the flat widget map, links parents from location paths, lets
 * every AddInHandle in the Context render each Window, initialises the tree and only then swaps in
 * the new Application.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.webframe.AddInHandle;
import com.ralsarex.toptea.sysmgr.webframe.ExtensionRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebFrameManager implements Observer, ApplicationListener {
	public final static String ID_WIDGET_MANAGER = "webFrameManager";

	public final static String PARAM_VIEW = "view";

	public final static String PARAM_FOLDER = "folder";

	public final static String PARAM_PERSPECTIVE = "perspective";

	static Log logger = LogFactory.getLog(WebFrameManager.class);

	private ExtensionRegistry extensionRegistry;

	private static final String EXTENTION_POINT = "com.ralsarex.toptea.sysmgr.webframe";

	private Application application = new Application();

	private Java2Script converter = new Java2Script();

	/**
	 * Deep copy of the flat id-to-widget map, taken before parents and children are linked; it
	 * holds unlinked widgets.
	 */
	private Map allWidgets = new HashMap();

	protected Map getAllWidgets() {
		return allWidgets;
	}

	/**
	 * Converts a caller-supplied Application; any conversion exception is logged and an empty
	 * string is returned.
	 */
	public String getUserDeclareScript(Application app) {
		try {
			return converter.convert(app);
		}
		catch (Exception ex) {
			logger.error("Error ocurred while converting user's declare script",
					ex);
			return "";
		}
	}

	public Application getApplication() {
		return application;
	}

	/**
	 * Converts the current Application; as above, a failure yields "" rather than an exception.
	 */
	public String getDeclareScript() {
		try {
			return converter.convert(application);
		}
		catch (Exception ex) {
			logger.error("Convert error", ex);
			return "";
		}
	}

	/**
	 * Only element children with a known tag become widgets; other tags and non-element nodes are
	 * skipped.
	 */
	private void loadWidgets(Map widgets, Element extention) {
		NodeList list = extention.getChildNodes();
		Object node;
		Element e;
		Widget widget;
		for (int i = 0; i < list.getLength(); i++) {
			node = list.item(i);
			if (node instanceof Element) {
				e = (Element) node;
				widget = null;
				if (PARAM_PERSPECTIVE.equals(e.getTagName())) {
					widget = new Perspective();
					widget.read(e);
				}
				else if (PARAM_VIEW.equals(e.getTagName())) {
					widget = new View();
					widget.read(e);
				}
				else if ("menu".equals(e.getTagName())) {
					widget = new Menu();
					widget.read(e);
				}
				else if ("action".equals(e.getTagName())) {
					widget = new Action();
					widget.read(e);
				}
				else if ("classic".equals(e.getTagName())) {
					widget = new Classic();
					widget.read(e);
				}
				if (widget != null) {
					// A duplicate id replaces the earlier widget in the map, so the last one read
					// wins, and a warning is logged.
					if (widgets.put(widget.getId(), widget) != null) {
						logger.warn(new StringBuffer("重复的节点标识:").append(
								e.getTagName()).append(",id=").append(
								widget.getId()).toString());
					}
				}
			}
		} // for
	}

	/**
	 * Expects the map to already hold the widgets of every extension, so a "var" may name an owner
	 * from another extension.
	 */
	private void loadDeclares(Map widgets, Element extention) {
		NodeList list = extention.getChildNodes();
		Object node;
		Element e;
		for (int i = 0; i < list.getLength(); i++) {
			node = list.item(i);
			if (node instanceof Element) {
				e = (Element) node;
				if ("var".equals(e.getTagName())) {
					Declare declare = new Declare();
					declare.read(e);
					String owner = e.getAttribute("owner");
					Widget w = (Widget) widgets.get(owner);
					// A declare whose owner id is unknown is dropped with a warning.
					if (w != null) {
						w.addDeclare(declare);
					}
					else {
						logger.warn(new StringBuffer("无效的owner标识:").append(
								owner).append(", ").append(declare.getId())
								.toString());
					}
				}
			}
		}
	}

	public void setTitle(String title) {
		application.setName(title);
	}

	/**
	 * Builds into a fresh Application and map, so the current application stays visible to callers
	 * until the last step replaces it.
	 */
	private synchronized void load(Element[] extentions) {
		logger.info("加载'com.ralsarex.toptea.sysmgr.webframe'的插件");
		Application app = new Application();
		// Keeps the title set through setTitle across reloads.
		app.setName(application.getName());
		Map widgets = new HashMap();
		widgets.put(app.getId(), app);

		for (int i = 0; i < extentions.length; i++) {
			loadWidgets(widgets, extentions[i]);
		}
		for (int i = 0; i < extentions.length; i++) {
			loadDeclares(widgets, extentions[i]);
		}

		try {
			// If the copy fails, allWidgets keeps its previous contents.
			this.allWidgets = (HashMap) cloneObject(widgets);
		}
		catch (Exception ex) {
			logger.error("Cannot clone widgets", ex);
		}

		// bulid hierarchy
		Iterator it = widgets.values().iterator();
		while (it.hasNext()) {
			Widget w = (Widget) it.next();
			if (w.getLocation() != null) {
				String[] paths = w.getLocation().split("[/]");
				// Walks the path from its last segment backward; the first segment naming a Window
				// becomes the parent. For "main/p1/v2" it tries v2, then p1, then main, and falls
				// back to the Application if none match.
				for (int i = paths.length; --i >= 0;) {
					Widget p = (Widget) widgets.get(paths[i]);
					if (p instanceof Window) {
						w.parent = (Window) p;
						break;
					}
				}
			}
			if (w.parent == null)
				w.parent = app;
			// The Application is also in the map with parent set to itself, so this check stops it
			// from being added as its own child.
			if (w.parent != w) {
				w.parent.add(w);
			}
		}

		it = widgets.values().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof Window) {
				Window w = (Window) obj;
				Context context = Context.getContext();
				Enumeration e = context
						.getAttributeNames(AddInHandle.class);
				while (e.hasMoreElements()) {
					String addInName = (String) e.nextElement();
					if (logger.isDebugEnabled())
						logger.debug(new StringBuffer("加载插件").append(
								addInName).toString());
					AddInHandle addIn = (AddInHandle) Context.getContext()
							.getAttribute(addInName);
					// A failing add-in is logged and skipped; the other add-ins and windows still
					// render.
					try {
						addIn.renderWindow(w);
					}
					catch (Exception ex) {
						logger.error(new StringBuffer(String.valueOf(w.getId()))
								.append("加载插件").append(
										addIn.getClass().getName()).append("失败")
								.toString());
					}
				}
			}
		}
		// init runs only after every widget is linked, since it sorts children and builds menus
		// from the actions already added.
		app.init();
		this.application = app;
	}

	/**
	 * Links widgets under the caller's root the same way as load, but reads no declares, runs no
	 * add-ins and leaves the managed application unchanged.
	 */
	public Application loadExtentions(Application root, Element[] extentions) {
		Map widgets = new HashMap();
		widgets.put(root.getId(), root);
		for (int i = 0; i < extentions.length; i++) {
			loadWidgets(widgets, extentions[i]);
		}
		// bulid hierarchy
		Iterator it = widgets.values().iterator();
		while (it.hasNext()) {
			Widget w = (Widget) it.next();
			if (w.getLocation() != null) {
				String[] paths = w.getLocation().split("[/]");
				for (int i = paths.length; --i >= 0;) {
					Widget p = (Widget) widgets.get(paths[i]);
					if (p instanceof Window) {
						w.parent = (Window) p;
						break;
					}
				}
			}
			if (w.parent == null)
				w.parent = root;
			if (w.parent != w) {
				w.parent.add(w);
			}
		}
		root.init();
		return root;
	}

	public void destroy() {
		this.application = null;
	}

	/**
	 * Deep copy through Java serialization, so every object reachable from the map must be
	 * Serializable.
	 */
	private Object cloneObject(Object obj) throws Exception {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(obj);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut
				.toByteArray());
		ObjectInputStream in = new ObjectInputStream(byteIn);
		return in.readObject();
	}

	public ExtensionRegistry getExtensionRegistry() {
		return extensionRegistry;
	}

	public void setExtensionRegistry(ExtensionRegistry extensionRegistry) {
		this.extensionRegistry = extensionRegistry;
	}

	/**
	 * Registry callback: reloads the extension point; a failure is logged and the previous
	 * application is kept.
	 */
	public void update(Observable observable, Object arg) {
		try {
			load(this.extensionRegistry.getExtensionPoint(EXTENTION_POINT));
		}
		catch (Exception e) {
			logger.error("更新配置失败", e);
		}
	}

	/**
	 * Other event types are ignored; the observer is registered before the first load so later
	 * registry changes trigger reloads.
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof ContextRefreshedEvent) {
			extensionRegistry.addObserver(this);
			load(extensionRegistry.getExtensionPoint(EXTENTION_POINT));
		}
	}
}
