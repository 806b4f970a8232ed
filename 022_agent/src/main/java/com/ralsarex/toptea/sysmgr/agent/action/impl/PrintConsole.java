/*
 * Sleeps two seconds and then ends by throwing an unchecked exception, unless interrupted during
 * the sleep, when it returns quietly.
 */
package com.ralsarex.toptea.sysmgr.agent.action.impl;

public class PrintConsole implements Runnable
{
	public void run()
	{
		try
		{
			Thread.sleep(2000);	
			throw new RuntimeException("haha");		
		}
		catch (InterruptedException e)
		{
			return;
		}
	}
}
