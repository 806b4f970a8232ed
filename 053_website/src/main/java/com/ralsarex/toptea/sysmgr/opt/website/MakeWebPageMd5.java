/*
 * Command-line tool that fingerprints a web directory and prints the result as XML. It validates
 * the arguments, lists files under webHome with PassDirectory, and prints one file element per
 * file, with a path relative to webHome and an MD5 from MD5Util. The elements are date, type,
 * webhome, an optional identifier and data, the same names AntiWangleListener.saveHash writes.
 * "standard" needs four arguments; any other type is printed as "system" and needs a fifth
 * argument, the identifier of the baseline to compare against.
 */
package com.ralsarex.toptea.sysmgr.opt.website;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 功能:制作页面MD5码
 */
public class MakeWebPageMd5 
{
	public static void main(String[] args) throws IOException 
	{
		/**            	
			制作标准页面的指纹
			标准页面制作格式：
			arg0:标准页面类型"standard" 参数arg0必须配置
			arg1:webhome路径，标准:"/data/website/intelligent" 参数arg1必须配置
			arg2:文件名表达式，标准:"*.*" 参数arg2必须配置
			arg3:是否遍历全部子目录，标准:true 布尔型参数arg3必须配置		
			
			被检测页面的指纹
			制作格式：
			arg0:被监控页面类型"system" 参数arg0必须配置
			arg1:webhome路径，标准:"/data/website/intelligent" 参数arg1必须配置
			arg2:文件名表达式，标准:"*.*" 参数arg2必须配置
			arg3:是否遍历全部子目录 布尔型参数arg3必须配置		
			arg4:identifier参数arg4必须配置		
		*/
		if(args.length<1)
		{
			System.out.println("error:属性参数配置不正确,至少配置4个参数！");
			return;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String type = args[0];
		String identifier = "";
		// The type is normalised, so any value other than "standard" produces a "system"
		// fingerprint.
		if(type.equalsIgnoreCase("standard"))
		{
			type = "standard";
			if(args.length<4)
			{
				System.out.println("error:标准页面校验码采集需要配置4个参数！");
				return;
			}
		}
		else
		{
			type = "system";
			if(args.length<5)
			{
				System.out.println("error:被监控页面校验码采集需要配置5个参数！");
				return;
			}
			identifier = args[4];
		}
		String webHome=args[1];
		//正斜线化
		webHome = webHome.replace("\\\\", "/");
		webHome = webHome.replace("\\", "/");
		
		String pattern=args[2];
		if(pattern==null||pattern.equals(""))
		{
			pattern="*";
		}
		// Only "true", in any case, turns on recursion; any other text gives false.
		boolean isRecursive=Boolean.parseBoolean(args[3]);
		
		if(webHome != null && !webHome.equals(""))
		{
			if(pattern==null||pattern.equals(""))
			{
				pattern="*";
			}
			
			File homeFile = new File(webHome);
			if(!homeFile.exists())
			{
				System.out.println("error:属性参数webHome路径:"+webHome+" 不存在！");
				return;
			}
			if(!homeFile.isDirectory())
			{
				System.out.println("error:属性参数webHome路径:"+webHome+" 不是一个目录！");
				return;
			}
		}
		else
		{
			System.out.println("error:属性参数webHome 不能为空！");
			return;
		}		
		
		
		PassDirectory passDirectory = new PassDirectory(webHome,pattern,isRecursive);
		@SuppressWarnings("rawtypes")
		ArrayList list = passDirectory.getFileList();
		
		System.out.println("<date>" + sdf.format(new Date()) + "</date>");
		System.out.println("<type>" + type + "</type>");
		System.out.println("<webhome>" + webHome + "</webhome>");
		if(!identifier.equals(""))
		{
			System.out.println("<identifier>" + identifier + "</identifier>");
		}
		
		System.out.println("<data>");
		for(int i=0;i<list.size();i++)
		{
			String file = list.get(i).toString();
			File f = new File(file);
			// Names are made relative by cutting off the webHome prefix. For example, with webHome
			// "/data/site", the file "/data/site/a/b.htm" becomes "/a/b.htm".
			System.out.println("<file name=\"" + file.substring(webHome.length()).replace("\\", "/") + "\" value=\""
					+ MD5Util.getFileMD5String(f) + "\"/>");
		}
		System.out.println("</data>");		
	}
}
