/*
 * A named tree node whose children list mixes sub-Folders with arbitrary leaf objects, addressed
 * by Unix-style paths. Creating a Folder with a parent appends it to that parent's children. find
 * walks slash-separated names from this node or from the root, handling ".", ".." and a leading
 * "/". add(String, Object) uses find with folder creation to place a leaf. Subclasses can override
 * getLeafName to name leaves and newFolder to supply their own node type.
 */
package com.ralsarex.toptea.sysmgr.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 文件夹操作辅助对象。<p>
 * 
 */
public class Folder implements Cloneable, Serializable
{

	/**
	 * Holds Folder and leaf objects in insertion order. getChildren returns this same list, so a
	 * caller's edits change the tree.
	 */
	protected ArrayList children = new ArrayList();

	/**
	 * 父文件夹。
	 */
	protected Folder parent;

	private String name;

	public Folder(Folder parent, String name)
	{
		this.parent = parent;
		this.name = name;
		if (parent != null)
		{
			parent.add(this);
		}
	}

	/**
	 * 把指定的文件夹增加到集合中。
	 * 
	 * @param child
	 *            指定的文件夹。
	 */
	protected void add(Folder child)
	{
		children.add(child);
	}

	/**
	 * Builds the path from the root down: the root gives "/" and each lower folder appends name +
	 * "/", so folder b under a under the root gives "/a/b/".
	 */
	private StringBuffer getPath(StringBuffer buffer)
	{
		if (parent != null)
		{
			parent.getPath(buffer);
			return buffer.append(name).append("/");
		}
		else
		{
			return buffer.append("/");
		}
	}

	/**
	 * Counts ancestors: the root is 0 and its direct child is 1.
	 */
	public int getDeep()
	{
		int deep = 0;
		for (Folder p = parent; p != null; p = p.parent)
		{
			deep++;
		}
		return deep;
	}

	/**
	 * 获取此文件夹的路径。
	 * 
	 * @return 此文件夹的路径。
	 */
	public String getPath()
	{
		return getPath(new StringBuffer()).toString();
	}

	/**
	 * 获取所有的子项。
	 * 
	 * @return 所有的子项。
	 */
	public List getChildren()
	{
		return children;
	}

	/**
	 * 获取此目录树的根目录。
	 * 
	 * @return 此目录树的根目录。
	 */
	public Folder getRoot()
	{
		if (parent != null)
		{
			return parent.getRoot();
		}
		else
		{
			return this;
		}
	}

	protected String getLeafName(Object leaf)
	{
		return leaf.toString();
	}

	/**
	 * Matches a child Folder by name or any child by getLeafName. The first match in children
	 * order wins.
	 */
	private Object localFind(String name)
	{
		for (Iterator it = children.iterator(); it.hasNext();)
		{
			Object o = it.next();
			if (o instanceof Folder && ((Folder) o).name.equals(name))
			{
				return o;
			}
			if (getLeafName(o).equals(name))
				return o;
		}
		return null;
	}

	/**
	 * Returns the folder that directly holds obj, searching depth-first in children order with
	 * equals, or null. For a Folder argument it returns that folder's parent without searching.
	 */
	public Folder locate(Object obj)
	{
		if (obj instanceof Folder)
			return ((Folder) obj).getParent();

		for (int i = 0; i < children.size(); i++)
		{
			Object o = children.get(i);
			if (o.equals(obj))
			{
				return this;
			}
			else if (o instanceof Folder)
			{
				Folder p = ((Folder) o).locate(obj);
				if (p != null)
					return p;
			}
		}
		return null;
	}

	/**
	 * 获取当前目录下名称为指定名称的配置信息。
	 * 
	 * @param path
	 *            指定的名称。
	 * @return 如果存在此配置信息则返回，否则返回 <code>null</code> 。
	 */
	public Object find(String path)
	{
		return find(path, false);
	}

	/**
	 * 获取当前目录下名称为指定名称的配置信息。
	 * 
	 * @param path
	 *            指定的名称。
	 * @return 如果存在此配置信息则返回，否则返回 <code>null</code> 。
	 */
	public Object find(String path, boolean createFolder)
	{
		Folder _rootDirectory = getRoot();

		// 判断是从根目录开始的
		if (path.startsWith("/"))
		{
			return _rootDirectory.find(path.substring(1), createFolder);
		}
		else if (path.startsWith("./"))
		{
			return find(path.substring(2), createFolder);
		}
		else if (path.startsWith("../"))
		{
			return parent.find(path.substring(3), createFolder);
		}
		else if (path.equals(".") || path.length() == 0)
		{
			return this;
		}
		else if (path.equals(".."))
		{
			return parent;
		}
		else
		{
			// Resolves one segment at a time: "a/b/c" looks up "a" here and recurses with "b/c". A
			// last segment with no slash returns whatever localFind gives, leaf or folder.
			int at = path.indexOf("/");
			String p1 = at == -1 ? path : path.substring(0, at);
			Object obj = localFind(p1);
			if (at == -1)
				return obj;

			// A missing folder is created only when createFolder is set and the path ends with
			// "/". So "x/y/" creates x and y, while find("x/y", true) creates nothing and returns
			// null.
			if (obj == null && createFolder)
			{
				if (path.endsWith("/"))
				{ // 如果目录当作文件处理则不创建目录
					obj = newFolder(this, p1);
				}
			}
			if (obj != null)
			{
				// Every segment before a slash must name a Folder.
				Folder dir = (Folder) obj;
				return dir.find(path.substring(at + 1), createFolder);
			}
			else
			{
				return null;
			}
		}
	}

	protected Folder newFolder(Folder parent, String name)
	{
		return new Folder(parent, name);
	}

	/**
	 * Adding the slash makes find create every missing folder and return the last one: add("/33",
	 * o) places o in folder "33" under the root.
	 */
	public void add(String dir, Object obj)
	{
		if (!dir.endsWith("/"))
			dir += "/";
		Folder folder = (Folder) find(dir, true);
		folder.children.add(obj);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Folder getParent()
	{
		return parent;
	}

	/**
	 * Writes this folder's name, then each child on its own line after deep tabs, recursing with
	 * deep + 1 for subfolders; the root prints as "/".
	 */
	private StringBuffer childrenToString(StringBuffer buffer, int deep)
	{
		if (parent == null)
		{
			buffer.append("/");
		}
		else
		{
			buffer.append(getName()).append("/");
		}
		buffer.append("\n");
		for (Iterator it = children.iterator(); it.hasNext();)
		{
			Object o = it.next();
			for (int i = 0; i < deep; i++)
			{
				buffer.append('\t');
			}
			if (o instanceof Folder)
			{
				((Folder) o).childrenToString(buffer, deep + 1);
			}
			else
			{
				buffer.append(getLeafName(o)).append("\n");
			}
		}
		return buffer;
	}

	public String toString()
	{
		return childrenToString(new StringBuffer(), 1).toString();
	}

	/**
	 * Builds a small tree and prints folder 32's listing, since locate returns the folder that
	 * holds "sadf".
	 */
	public static void main(String[] args)
	{
		Folder root = new Folder(null, null);
		root.add("/32/", "sadf");
		root.add("/", "cadf");
		root.add("/32/", "dasfasf");
		root.add("/33", "dsafsaf");
		System.out.println(root.locate("sadf"));
	}

}
