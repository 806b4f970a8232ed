/*
 * Collects the files under a root directory that match a pattern list. getFileList starts passPath
 * at webHome. passPath splits the pattern with paserPattern, has FileFilterImpl filter each
 * directory listing, and adds matching files to the shared fileList. It descends into
 * subdirectories only when isRecursive is set.
 */
package com.ralsarex.toptea.sysmgr.opt.website;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * 功能:遍历目录，得到指定模式表达式的文件列表
 */
public class PassDirectory {
	 private String webHome="/";
	 //支持正则表达式和通配符（*:任意个字符  ?：一个字符），使用分号分隔多个模式（例：*.htm*;*.jsp），也可以和正则表达式混合使用（例：*.htm*;/.*\.jsp/）
	 //通配符和正则表达式在形式上很难区分，采用的方案是把两边有"/"包围的串认为是正则表达式，采用其它的串会被认为是通配符
	 private String pattern;
	 private boolean isRecursive=false;
	 @SuppressWarnings("rawtypes")
	 private ArrayList fileList=new ArrayList();
	 @SuppressWarnings("rawtypes")
	 private TreeSet fileSet;
	 
	 public String getWebHome() {
		return webHome;
	 }
	 public void setWebHome(String webHome) {
		this.webHome = webHome;
	 }
	 
	/**
	 * @param webHome
	 * @param pattern
	 * @param isRecursive
	 * 构造函数
	 */
	public PassDirectory(String webHome,String pattern,boolean isRecursive){
		this.webHome=webHome;		
		this.pattern=pattern;
		this.isRecursive=isRecursive;		
	}
	/**
	 * @return
	 * 分解pattern：创建正则表达式和通配符表达式数组。
	 */
	public String[] paserPattern(){
		if(this.pattern!=null&&!this.pattern.equals(""))
		{
			// Each ";"-separated part is converted separately. For example, "*.htm*;*.jsp" gives
			// [".*.htm.*", ".*.jsp"].
			String[] patterns=this.pattern.split(";");
			for(int i=0;i<patterns.length;i++){
				//对每一个模式进行格式化
				patterns[i]=patternFormat(patterns[i]);
		    }
		   return patterns;
		}
		return null; 
	}
	/**
	 * @param pattern
	 * @return
	 * 格式化单个pattern串，把*、?变成类正则表达式符号
	 */
	public static String patternFormat(String pattern){
		// A part enclosed in "/" is used as a regular expression with the slashes removed, so
		// "/.*\.jsp/" gives ".*\.jsp". Otherwise "*" becomes ".*" and "?" becomes ".".
		if(pattern.startsWith("/")&&pattern.endsWith("/"))
		{
		   pattern=pattern.substring(1,pattern.lastIndexOf("/"));
		}else
		{
		   pattern=pattern.replace("*", ".*");;
		   pattern=pattern.replace("?", ".");
		}
		return pattern;
	}
	
	/**
	 * @param path
	 * 遍历、递归扫描子目录， 把所有满足模式指定的文件保存在 fileList中
	 */
	public void passPath(String path){
		
		String[] patterns=this.paserPattern();
		File directory = new File(path);
		// A null or empty pattern, or a path that is not an existing directory, adds nothing.
		if(patterns==null||!directory.exists()||!directory.isDirectory())
		{
			return;
		}
		
		File [] file = directory.listFiles(new FileFilterImpl(patterns));
		for(int j =0;j<file.length;j++)
		{
			if(file[j].isFile())
			{
				fileList.add(file[j]);
			}
			else if(file[j].isDirectory())
			{
				// A directory is descended only if the filter returned it and recursion is on; the
				// same fileList collects results at every depth.
				if(this.isRecursive)
				{
					this.passPath(file[j].toString());
				}												
			}
		}
	}
	/**
	 * @return
	 * 返回最终结果fileList
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getFileList(){
		// fileList is never cleared, so each call scans again and appends. Call this once per
		// instance.
		this.passPath(this.webHome);
		return fileList;
	}
}
