/*
 * Finds class path resources by an Ant-style pattern. getClasspath gathers the roots, and
 * getResources sends each root to processJar or processDir. Those match each entry path, taken
 * relative to its root, against the shared AntPathMatcher and collect the URLs in a set, so order
 * is unspecified and duplicates collapse. pickupCodePath and isPackage go the other way and turn a
 * resource URL back into its path inside a jar or below a root.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 用于package的操作
 * 
 */
public class PackageUtil
{
	private static Log			log					= LogFactory
															.getLog(PackageUtil.class);

	private static final String	FILEPROTOCOL		= "file:";

	private static final String	CODEPATH_DELIM		= "!";

	private static PathMatcher	pathMatcher			= new AntPathMatcher();

	/**
	 * 根据类路径中相对的目录树获取资源，可以使用ANT表达式，同spring
	 * @param pattern ANT表达的资源名称
	 * @return
	 */
	public static Enumeration getResources(String pattern)
	{
		HashSet urls = new HashSet();
		Enumeration e = getClasspath();
		while(e.hasMoreElements())
		{
			String entryPath = (String) e.nextElement();
			// Jar roots from getClasspath keep the "file:" prefix of the jar URL and directory
			// roots do not, which is how the two are told apart here.
			if(entryPath.startsWith(FILEPROTOCOL))
				processJar(entryPath.substring(FILEPROTOCOL.length()), pattern, urls);
			else
				processDir(entryPath, pattern, urls);
		}
		if(log.isDebugEnabled()) log.debug(new StringBuilder().append("getResources(").append(pattern).append(")=")
				.append(urls).toString());
		return Collections.enumeration(urls);
	}

	/**
	 * 用于分析JAR文件
	 * @param jarFile
	 * @param pattern
	 * @param urls
	 */
	private static void processJar(String jarFile, String pattern, Set urls)
	{
		JarFile jar = null;
		try
		{
			// The path is decoded only to open the file, so %20 becomes a space, while the jar:
			// URL that is returned is built from the still-encoded path.
			jar = new JarFile(URIUtil.decode(jarFile));
			Enumeration e = jar.entries();
			while(e.hasMoreElements())
			{
				JarEntry entry = (JarEntry) e.nextElement();
				String fileName = entry.getName();
				if(pathMatcher.match(pattern, fileName))
					urls.add(new URL(new StringBuilder().append("jar:").append(FILEPROTOCOL)
							.append(jarFile).append("!/").append(fileName).toString()));
			}
		}
		catch(IOException ex)
		{
			log.error(new StringBuilder().append("打开jar文件失败: ").append(jarFile)
					.toString(), ex);
		}
		finally
		{
			if(jar != null)
			{
				try
				{
					jar.close();
				}
				catch(IOException ex)
				{
					log.error(new StringBuilder().append("关闭jar文件失败: ").append(jarFile)
							.toString(), ex);
				}
			}
		}
	}

	private static void processDir(String baseDir, String pattern, Set urls)
	{
		// The trailing slash lets the base be cut off a file's absolute path with no leading
		// separator left, giving paths such as META-INF/bean.xml.
		processDir(new StringBuilder().append(new File(baseDir).getAbsolutePath())
				.append("/").toString(), new File(baseDir), pattern, urls);
	}

	/**
	 * 解析一个目录
	 * @param baseDir
	 * @param dirFile
	 * @param pattern
	 * @param urls
	 */
	private static void processDir(String baseDir, File dirFile, String pattern,
			Set urls)
	{
		try
		{
			File[] files = dirFile.listFiles();
			if(files == null)
				return;
			for(int i = 0; i < files.length; i++)
			{
				if(files[i].isDirectory())
					processDir(baseDir, files[i], pattern, urls);
				else
				{
					String path = files[i].getAbsolutePath();
					// Backslashes become slashes so that Ant patterns also match Windows paths.
					path = path.substring(baseDir.length()).replace('\\', '/');
					if(pathMatcher.match(pattern, path))
						urls.add(files[i].toURL());
				}
			}
		}
		catch(Exception ex)
		{
			log.error(new StringBuilder().append("解析目录失败:").append(
					dirFile.getAbsolutePath()).toString(), ex);
		}
	}

	/**
	 * 判断这个Code资源是否在JAR包中
	 * @param url
	 * @return
	 */
	public static boolean isPackage(URL url)
	{
		String file = url.getFile();
		if(file.indexOf(CODEPATH_DELIM) != -1)
			return true;
		return false;
	}

	/**
	 * 获取编译后代码所在位置，比如，对一个配置文件get方式得到的URL，返回类路径下的相对路径
	 * @param url
	 * @return
	 */
	public static String pickupCodePath(URL url)
	{
		String file = url.getFile();
		int at = file.indexOf(CODEPATH_DELIM);
		// For a jar URL file such as file:/x.jar!/a/b.xml, skipping the two characters "!/" leaves
		// a/b.xml.
		if(at != -1)
			return file.substring(at + 2);
		Enumeration e = getClasspath();
		String basepath = "";
		while(e.hasMoreElements())
		{
			String base = (String) e.nextElement();
			// The longest matching root wins, so with roots /app/ and /app/classes/ the file
			// /app/classes/a.xml maps to a.xml.
			if(file.startsWith(base) && base.length() > basepath.length())
				basepath = base;
		}
		if(basepath.length() == 0)
			throw new IllegalArgumentException(new StringBuilder().append("无法解析的资源:")
					.append(url).toString());
		else
			return file.substring(basepath.length());
	}

	/**
	 * 遍历所有的路径
	 * @return
	 */
	public static Enumeration getClasspath()
	{
		HashSet set = new HashSet();
		Enumeration e;
		try
		{
			e = PackageUtil.class.getClassLoader().getResources("META-INF");
			// When this class's loader finds nothing, the thread's context class loader is asked
			// instead.
			if(e == null || !e.hasMoreElements())
				e = Thread.currentThread().getContextClassLoader().getResources("META-INF");
			for(; e.hasMoreElements();)
			{
				URL url = (URL) e.nextElement();
				String file = url.getFile();
				// For a jar, the file part looks like file:/x.jar!/META-INF, so cutting at
				// "!/META-INF" keeps the jar path. For a directory, the cut at META-INF keeps a
				// path ending in a slash.
				int index = file.lastIndexOf("!/META-INF");
				if(index != -1)
					set.add(file.substring(0, index));
				else
				{
					index = file.lastIndexOf("META-INF");
					set.add(file.substring(0, index));
				}
			}

			// Roots returned for the empty name are added as well, which covers roots that have no
			// META-INF folder.
			e = PackageUtil.class.getClassLoader().getResources("");
			if(e == null || !e.hasMoreElements())
				e = Thread.currentThread().getContextClassLoader().getResources("");
			for(; e.hasMoreElements();)
			{
				URL url = (URL) e.nextElement();
				set.add(url.getFile());
			}
		}
		catch(Exception ex)
		{
			// After a failure, the roots found so far are still returned.
			log.error("无法获取所有的路径", ex);
		}
		return Collections.enumeration(set);
	}

	public static void main(String[] args)
	{
		Enumeration e = PackageUtil.getResources("META-INF/bean.xml");
		for(; e.hasMoreElements();)
			System.out.println(((URL) e.nextElement()).getFile());
	}
}
