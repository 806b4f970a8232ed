package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import com.ralsarex.toptea.exception.BaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 执行命令操作的类
 * 
 */
public class Command
{
	private String[] cmdLine;
	
	/**
	 * 构造方法
	 * @param _cmdLine 要执行的命令行的相关信息
	 */
	public Command (String _cmdLine)
	{
		// The string is split on whitespace into the program name and its arguments.
		cmdLine = _cmdLine.trim().split("\\s+");
	}
	
	/**
	 * 构造方法
	 * @param _cmdLine 要执行的命令行的相关信息
	 */
	public Command (String[] _cmdLine)
	{
		cmdLine = _cmdLine;
	}
	
	/**
	 * 执行命令
	 * @return 命令的输出及错误信息
	 */
	public String exec() throws BaseException
	{
		StringBuffer msg = new StringBuffer();
		// The output starts with "<br>" and every line is followed by one, so it can be shown as
		// HTML.
		msg.append("<br>");
		
		try
		{
			Process p = Runtime.getRuntime().exec(cmdLine);
			
			//取得错误信息
			final BufferedReader stderr = new BufferedReader(
					new InputStreamReader(p.getErrorStream()));
			final StringBuffer error = new StringBuffer();
			final IOException[] errFail = new IOException[1];
			Thread errReader = new Thread()
			{
				public void run()
				{
					try
					{
						String errLine = null;
						while ((errLine = stderr.readLine()) != null)
						{
							error.append(errLine).append("<br>");
						}
						stderr.close();
					}
					catch (IOException e)
					{
						errFail[0] = e;
					}
				}
			};
			errReader.start();
			
			//取得返回信息
			BufferedReader stdin = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			String line = null;
			
			// Standard output is read here while standard error is read in a separate thread.
			while ((line = stdin.readLine()) != null)
			{
				msg.append(line).append("<br>");
			}
			stdin.close();
			
			errReader.join();
			if (errFail[0] != null)
			{
				throw errFail[0];
			}
			
			// The error section is added only when standard error gave at least one line.
			if (error.toString().length() > 0)
			{
				msg.append("错误:").append(error);
			}
		}
		catch (Exception err)
		{
			throw new BaseException("执行脚本失败", err);
		}
		
		return msg.toString();
	}
	
	/**
	 * 测试执行命令
	 * @param args 外部启动相关参数
	 */
	public static void main(String[] args)
	{
		String[] cmdLine = {"perl","D:\\1.pl","200706"};
		
		Command cmd = new Command(cmdLine);
		
		System.out.println(cmd.exec());
	}
}
