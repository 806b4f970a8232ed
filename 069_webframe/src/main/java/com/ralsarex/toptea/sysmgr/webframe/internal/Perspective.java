/*
 * A perspective window that splits its child windows into named folders. The constructor seeds a
 * folder named main, and read links each folder other than main to the folder named by its ref, as
 * an adherent. init then sets the page URL and places each child window in the first folder, in
 * insertion order, whose name ends the window's location.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import java.util.Iterator;

import org.apache.commons.collections.SequencedHashMap;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 透视
 *
 */
public class Perspective extends Window {
	/**
	 * 透视中包含的窗口区
	 */
	SequencedHashMap folders = new SequencedHashMap();

	public Perspective() {
		super();
		// 缺省窗口区
		Folder folder = new Folder(this, "main");
		folders.put(folder.getName(), folder);
	}

	public void init() {
		super.init();

		// JSP的网址
		StringBuffer sb = new StringBuffer("/webframe/perspective.jsp?id=").append(this.getId());
		this.setURL(sb.toString());

		// 划分窗口
		for (Iterator iter = this.getChildren().iterator(); iter.hasNext();) {
			Window win = (Window) iter.next();
			for (Iterator iter2 = folders.values().iterator(); iter2.hasNext();) {
				Folder folder = (Folder) iter2.next();
				// Example: the location a/b/side matches a folder named side. Only the first match
				// is used, and a window that matches no folder is placed in none.
				if (win.getLocation().endsWith(new StringBuffer("/").append(folder.getName()).toString())) {
					folder.views.add(win);
					break;
				}
			}
		}
	}

	/**
	 *
	 * @param folderId 窗口区ID
	 * @return 窗口区
	 */
	public Folder getFolder(String folderId) {
		return (Folder) this.folders.get(folderId);
	}

	/**
	 * 为Perspective对象设置属性
	 * @param pe 透视类型节点
	 */
	void read(Element pe) {
		super.read(pe);
		// 窗口区
		NodeList folderList = pe.getElementsByTagName("folder");
		for (int j = 0; j < folderList.getLength(); j++) {
			Element e = (Element) folderList.item(j);
			Folder folder = new Folder(this, e.getAttribute("name"));
			folder.setReferenceId(e.getAttribute("ref"));
			String rs = e.getAttribute("relationship");
			// 0: 无, 1: 右, 2: 上, 3: 下
			if (rs.equalsIgnoreCase("right")) folder.setRelationship(Folder.RIGHT);
			else if (rs.equalsIgnoreCase("top")) folder.setRelationship(Folder.TOP);
			else if (rs.equalsIgnoreCase("bottom")) folder.setRelationship(Folder.BOTTOM);
			else folder.setRelationship(0);
			folder.setWidth(e.getAttribute("width"));
		}

		// 窗口区分级
		for (Iterator iter = folders.values().iterator(); iter.hasNext();) {
			Folder folder = (Folder) iter.next();
			if (folder.getName().equals("main")) continue;
			// The ref must name a folder in the map, or the lookup gives null and the add fails.
			Folder ref = (Folder) this.folders.get(folder.getReferenceId());
			ref.adherents.add(folder);
		}
	}

}
