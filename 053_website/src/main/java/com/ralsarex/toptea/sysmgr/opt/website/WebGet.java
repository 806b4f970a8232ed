/*
 * Command-line page fetcher. main takes the URL from args[0] and credentials from the "user" and
 * "password" system properties, then installs this object as the default Authenticator and streams
 * the response body to stdout. A trailing HTML comment gives the elapsed milliseconds. A daemon
 * watchdog thread ends the JVM with code 104 after 30 seconds. Failures end the process with codes
 * 101–105, or -1, chosen by printErrorCode.
 */
package com.ralsarex.toptea.sysmgr.opt.website;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * 功能:获取页面
 */
public class WebGet extends Authenticator implements Runnable  
{
	private String user;
	
	private String password;
	
	private String url;
	
	private int accessTimes;
	
	public WebGet(String url,String user,String password)
	{
		this.user = user;
		this.password = password;
		this.url = url;
	}
	 
	/**
	 * Watchdog body. If the fetch is still running after 30 s, it exits with 104; an interrupt
	 * exits with 1. Because the thread is a daemon, it does not keep the JVM alive once main
	 * returns.
	 */
	public void run()
	{
		try 
		{
			//连接超时处理
			Thread.sleep(30000);
			System.err.println("连接失败");
			System.exit(104);
		}
		catch (InterruptedException e)
		{
		}
		System.exit(1);
	}
	
	/**
	 * 获取Url数据
	 */
	protected synchronized void getURLContent(URL url, PrintStream out) throws IOException
	{
		long begin = System.currentTimeMillis();
		URLConnection uc = url.openConnection();
		
		//连接超时处理
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
        uc.setRequestProperty("User-Agent", "Agent/mail"); 
        uc.setDefaultUseCaches(false); 
		InputStream inStream = new BufferedInputStream(uc.getInputStream());
		byte[] buffer = new byte[1024];
		int r = 0;
		while ((r = inStream.read(buffer)) != -1) 
		{
			out.write(buffer, 0, r);
		}
		long executeTime = System.currentTimeMillis() - begin;
		out.flush();
		// The time is measured before flushing. For example, a 250 ms fetch appends
		// "<!--executeTime=250-->".
		out.println("\n<!--executeTime=" + executeTime + "-->");
		inStream.close();
	}
	  
    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
    	// The credentials are supplied once only. A second challenge means they were rejected, and
    	// the SecurityException maps to exit code 103 when it reaches printErrorCode directly or
    	// as a cause.
    	if (accessTimes > 0)
    	{
    		throw new SecurityException();
    	}
    	accessTimes++;
        return  new PasswordAuthentication(this.user,password.toCharArray());
    }
    
    public void getHtml(PrintStream out) throws IOException
    {
    	// The default Authenticator is set for the whole JVM, so this instance answers every
    	// authentication request in the process.
    	Authenticator.setDefault(this); 
        getURLContent(new URL(url),out);
    }
    
	/**
	 * 根据不同的异常输出不同的错误码
	 * 
	 * @param ex
	 */
	private static void printErrorCode(Throwable ex)
	{
		// Order matters: NoRouteToHostException and ConnectException are subclasses of
		// SocketException, so they must be tested before the general 104 case. Anything unmatched
		// is retried on its cause before it falls to -1.
		if (ex instanceof SocketTimeoutException || ex instanceof NoRouteToHostException)
		{ // 网络不通
			System.err.println("网络不通");
			System.exit(101);
		} else if (ex instanceof ConnectException)
		{ // 拒绝连接
			System.err.println("拒绝连接");
			System.exit(102);
		} else if (ex instanceof SecurityException)
		{ // 无法登陆
			System.err.println("无法登陆");
			System.exit(103);
		} else if (ex instanceof SocketException)
		{ // 连接失败
			System.err.println("连接失败");
			System.exit(104);
		} else if (ex instanceof UnknownHostException)
		{ // 域名错误
			System.err.println("域名错误");
			System.exit(105);
		} else if(ex.getCause()!=null){
			printErrorCode(ex.getCause());
		}else
		{ // 未知异常
			ex.printStackTrace();
			System.exit(-1);
		}
	}
    
    public static void main(String[] args)
    {
    	try
		{
    		String user = System.getProperty("user","");
    		String pass = System.getProperty("password","");
    		String url = args[0];
    		new WebGet(url,user,pass).getHtml(System.out);
		}
		catch (Exception e)
		{
			printErrorCode(e);
		}
    }


}
