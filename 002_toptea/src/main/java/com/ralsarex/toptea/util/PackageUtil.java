package com.ralsarex.toptea.util;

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

public class PackageUtil
{
  private static Log log = LogFactory.getLog(PackageUtil.class);
  private static final String FILEPROTOCOL = "file:";
  private static final String CODEPATH_DELIM = "!";
  /**
   * Shared AntPathMatcher: '*' matches within one path segment and '**' across segments.
   */
  private static PathMatcher pathMatcher = new AntPathMatcher();
  
  public static Enumeration getResources(String pattern)
  {
    HashSet result = new HashSet();
    Enumeration classpath = getClasspath();
    while (classpath.hasMoreElements())
    {
      String path = (String)classpath.nextElement();
      // Only jar roots keep file:, so file:/lib/a.jar becomes /lib/a.jar; directory roots come
      // from URL.getFile and carry no protocol.
      if (path.startsWith("file:")) {
        processJar(path.substring("file:".length()), pattern, result);
      } else {
        processDir(path, pattern, result);
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("getResources(" + pattern + ")=" + result);
    }
    return Collections.enumeration(result);
  }
  
  private static void processJar(String jarPath, String pattern, Set result)
  {
    JarFile jarFile = null;
    try
    {
      // The path is still URL-encoded, so it is decoded for JarFile but kept encoded in the jar:
      // URL built below.
      jarFile = new JarFile(URIUtil.decode(jarPath));
      Enumeration entries = jarFile.entries();
      while (entries.hasMoreElements())
      {
        String name = ((JarEntry)entries.nextElement()).getName();
        // Entry names are relative to the jar root with no leading slash, such as
        // META-INF/bean.xml, which is the form patterns are written in.
        if (pathMatcher.match(pattern, name)) {
          result.add(new URL("jar:file:" + jarPath + "!/" + name));
        }
      }
    }
    catch (IOException e)
    {
      // A jar that can't be opened or read is logged and skipped; the other roots are still
      // scanned.
      log.error("打开jar文件失败: " + jarPath, e);
    }
    finally
    {
      if (jarFile != null) {
        try
        {
          jarFile.close();
        }
        catch (IOException e)
        {
          log.error("打开jar文件失败: " + jarPath, e);
        }
      }
    }
  }
  
  private static void processDir(String dir, String pattern, Set result)
  {
    // A path that names no directory as it is may still be URL-encoded (e.g. %20), so it is then
    // decoded; decoding every path would turn a '+' in a directory name into a space.
    File root = new File(dir);
    if (!root.isDirectory())
    {
      try
      {
        root = new File(URIUtil.decode(dir));
      }
      catch (IOException e)
      {
        log.error("解析目录失败:" + dir, e);
        return;
      }
    }
    // The trailing slash makes relative paths start without a separator: root /app/classes and
    // file /app/classes/META-INF/bean.xml give META-INF/bean.xml.
    processDir(root.getAbsolutePath() + "/", root, pattern, result);
  }
  
  private static void processDir(String basePath, File dir, String pattern, Set result)
  {
    try
    {
      File[] files = dir.listFiles();
      // listFiles gives null when the path is not a readable directory, which ends this branch
      // quietly.
      if (files == null) {
        return;
      }
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory())
        {
          // basePath stays the root, so nested files are matched by their whole path below it.
          processDir(basePath, files[i], pattern, result);
        }
        else
        {
          // Backslashes become slashes so Windows paths match the same patterns.
          String relativePath = files[i].getAbsolutePath().substring(basePath.length()).replace('\\', '/');
          if (pathMatcher.match(pattern, relativePath)) {
            result.add(files[i].toURL());
          }
        }
      }
    }
    catch (Exception e)
    {
      // An exception stops the rest of this directory's listing, but not the caller's loop over
      // its siblings.
      log.error("解析目录失败:" + dir.getAbsolutePath(), e);
    }
  }
  
  public static boolean isPackage(URL url)
  {
    String file = url.getFile();
    int index = file.indexOf("!");
    // Any '!' in the URL's file part counts, as in file:/a.jar!/x.xml.
    return index != -1;
  }
  
  public static String pickupCodePath(URL url)
  {
    String file = url.getFile();
    int index = file.indexOf("!");
    if (index != -1) {
      // Skips the "!/" separator: file:/a.jar!/META-INF/bean.xml gives META-INF/bean.xml.
      return file.substring(index + 2);
    }
    Enumeration classpath = getClasspath();
    String longest = "";
    while (classpath.hasMoreElements())
    {
      String path = (String)classpath.nextElement();
      // The longest matching root wins, so with roots /app/ and /app/classes/ the file
      // /app/classes/x.xml yields x.xml, not classes/x.xml.
      if ((file.startsWith(path)) && (path.length() > longest.length())) {
        longest = path;
      }
    }
    if (longest.length() == 0) {
      // A URL under no root cannot be made relative, so it throws.
      throw new IllegalArgumentException("无法解析的资源:" + url);
    }
    return file.substring(longest.length());
  }
  
  public static Enumeration getClasspath()
  {
    HashSet result = new HashSet();
    try
    {
      // Any root holding META-INF answers this lookup; the context class loader is tried only when
      // this class's loader finds none.
      Enumeration resources = PackageUtil.class.getClassLoader().getResources("META-INF");
      if ((resources == null) || (!resources.hasMoreElements())) {
        resources = Thread.currentThread().getContextClassLoader().getResources("META-INF");
      }
      while (resources.hasMoreElements())
      {
        String file = ((URL)resources.nextElement()).getFile();
        // For a jar the file part looks like file:/a.jar!/META-INF and is cut to file:/a.jar; for
        // a directory, /app/classes/META-INF is cut to /app/classes/, keeping its slash.
        int index = file.lastIndexOf("!/META-INF");
        if (index != -1) {
          result.add(file.substring(0, index));
        } else {
          result.add(file.substring(0, file.lastIndexOf("META-INF")));
        }
      }
      // Adds whatever roots the loader returns for the empty name, which can include directories
      // lacking META-INF; repeats collapse in the set.
      resources = PackageUtil.class.getClassLoader().getResources("");
      if ((resources == null) || (!resources.hasMoreElements())) {
        resources = Thread.currentThread().getContextClassLoader().getResources("");
      }
      while (resources.hasMoreElements()) {
        result.add(((URL)resources.nextElement()).getFile());
      }
    }
    catch (Exception e)
    {
      // On failure the roots gathered so far are still returned.
      log.error("无法获取所有的路径", e);
    }
    return Collections.enumeration(result);
  }
  
  public static void main(String[] args)
  {
    // Prints the file part of every META-INF/bean.xml match.
    Enumeration resources = getResources("META-INF/bean.xml");
    while (resources.hasMoreElements()) {
      System.out.println(((URL)resources.nextElement()).getFile());
    }
  }
}
