/*
 * Static helpers for slash-separated path strings. They resolve a relative path against a base,
 * collapse "." and ".." segments, split off the directory or the last name, and score a path
 * against a pattern whose "**" segment spans any number of path segments. None of them touch the
 * file system.
 */
package com.ralsarex.toptea.sysmgr.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 描述: 路径的辅助类。
 */
public class PathHelper
{
	public static final String ROOT_DIR = "/";

	public static final String CURRENT_DIR = ".";

	public static final String PARENT_DIR = "..";

	public static final String PATH_DELIM = "/";

	/**
	 * 根据相对地址的获得绝对地址
	 * 
	 * @param base
	 *            基地址
	 * @param dir
	 *            相对地址
	 * @return String
	 */
	public static String getAbsolutePath(String base, String dir)
	{
		StringBuffer sb = new StringBuffer();
		// A dir starting with "/" ignores base. Otherwise base + "/" + dir is normalized: base
		// "/a/b" with dir "../c" gives "/a/c".
		if (dir.startsWith(ROOT_DIR))
		{
			return getCanonicalPath(dir);
		}
		else
		{
			base = getCanonicalPath(base);
			return getCanonicalPath(base + PATH_DELIM + dir);
		}
	}

	/**
	 * 修改为标准路径 /test/sd/../asd//sd => /test/asd/sd
	 * 
	 * @param path
	 *            路径
	 * @return String
	 */
	public static String getCanonicalPath(String path)
	{
		// A path with no dot at all is returned untouched, so "/a//b" keeps its double slash. Any
		// dot, even in "a.txt", forces tokenizing, which drops empty segments.
		if (path.indexOf(CURRENT_DIR) == -1 && path.indexOf(PARENT_DIR) == -1)
			return path;
		StringBuffer sb = new StringBuffer();
		StringTokenizer sz = new StringTokenizer(path, PATH_DELIM);
		List list = new ArrayList();
		String current;
		while (sz.hasMoreTokens())
		{
			current = sz.nextToken();
			if (current.equals(CURRENT_DIR))
			{
				continue;
			}
			else if (current.equals(PARENT_DIR))
			{
				// A ".." with nothing left to pop is dropped, so "/../x" gives "/x".
				if (list.size() >= 1)
				{
					list.remove(list.size() - 1);
				}
			}
			else
			{
				list.add(current);
			}

		}
		// Only a leading slash is kept; "a/./b/" gives "a/b".
		if (path.charAt(0) == '/')
			sb.append('/');
		for (int i = 0; i < list.size(); i++)
		{
			if (i != 0)
			{
				sb.append(PATH_DELIM);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * 获得目录
	 * 
	 * @param path
	 *            路径
	 * @return String
	 */
	public static String getDirectoryPath(String path)
	{
		// No slash gives "", and so does "/x", whose slash is at index 0.
		int position = path.lastIndexOf(PATH_DELIM);
		return position == -1 ? "" : path.substring(0, position);
	}

	/**
	 * 获得名称
	 * 
	 * @param path
	 *            路径
	 * @return String
	 */
	public static String getCurrentName(String path)
	{
		int position = path.lastIndexOf(PATH_DELIM);
		return path.substring(position + 1, path.length());
	}

	/**
	 * 比较字符串
	 * 
	 * @param str1
	 * @param b1
	 * @param e1
	 * @param str2
	 * @param b2
	 * @param e2
	 * @return boolean
	 */
	private static boolean equals(String str1, int b1, int e1, String str2,
			int b2, int e2)
	{
		// Compares [b1,e1) with [b2,e2) char by char; unequal lengths fail at once.
		int n = e1 - b1;
		if (n == e2 - b2)
		{
			int i = b1;
			int j = b2;
			while (true)
			{
				if (n-- == 0)
					return true;
				if (str1.charAt(i++) != str2.charAt(j++))
					break;
			}
		}
		return false;
	}

	/**
	 * 获得下一个'/'的位置
	 * 
	 * @param str
	 * @param begin
	 * @return int
	 */
	private static int indexDelim(String str, int begin)
	{
		// A missing slash maps to the length, so the last segment runs to the end.
		int at = str.indexOf('/', begin);
		return (at == -1 ? str.length() : at);
	}

	/**
	 * url相议度检测 注意，原始URL必须大于filter匹配的URL。
	 * 
	 * @param pathPatten
	 *            路径模式
	 * @param path
	 *            要检测的路径
	 * @return 返回匹配度，如果完全匹配成功，则返回以原始URL分割长度作为该值，如果不能完全匹配，则返回原始URL匹配到filter中的深度的负数。如果不能匹配则返回0
	 *         如"aaa/bbb/ccc"与"aaa/**&#47;ccc"的匹配。
	 */
	public static int match(String pathPatten, String path)
	{
		// i..ii is the current pattern segment and j..jj the current path segment. d counts path
		// segments reached, and dis records d when a pattern segment last matched.
		int dis = 0, i = 0, ii = indexDelim(pathPatten, 0), j = 0, jj = indexDelim(
				path, 0);
		boolean waitForNext = false;
		int d = 1;
		while (true)
		{
			// A segment starting with "**" is skipped and sets waitForNext, so the next pattern
			// segment may match any later path segment. A trailing "**" returns the depth so far.
			if ((pathPatten.charAt(i) == '*')
					&& (((i + 1) < pathPatten.length()) && (pathPatten
							.charAt(i + 1) == '*')))
			{
				if ((i = ii + 1) >= pathPatten.length())
					return dis;
				ii = indexDelim(pathPatten, ii + 1);
				waitForNext = true;
			}
			if (equals(pathPatten, i, ii, path, j, jj))
			{
				dis = d;
				if ((i = ii + 1) >= pathPatten.length())
					return dis;
				ii = indexDelim(pathPatten, ii + 1);
				waitForNext = false;
			}
			else if (!waitForNext)
			{
				// A mismatch outside a "**" wait fails the whole match with 0.
				return 0;
			}
			// When the path runs out before the pattern, the negated last matched depth marks a
			// partial match.
			if ((j = jj + 1) >= path.length())
				return -dis;
			jj = indexDelim(path, jj + 1);
			d++;
		}
	}
}
