/*
 * Bounded blocking queue shared by producer and consumer threads: push waits while maxLen items
 * are held, pop waits while it is empty, and each calls notifyAll after changing the list to wake
 * waiters on either side. pop takes from the front, so items leave in push order.
 */
package com.ralsarex.toptea.sysmgr.opt.collect;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncStack

{

	private Log logger = LogFactory.getLog(getClass());

	private ArrayList list;

	private int maxLen = 10000;

	public void setMaxSize(int _max)

	{

		maxLen = _max;

	}

	public int getSize()

	{

		return list.size();

	}

	public SyncStack(int len)

	{

		if (len <= 0)

			throw new RuntimeException("非法的堆栈长度");

		list = new ArrayList();

		maxLen = len;

	}

	public SyncStack()

	{

		list = new ArrayList();

	}

	public synchronized void push(Object obj)

	{

		// Do not push until the length has been decreased below maxLen.

		while (list.size() >= maxLen)

		{

			try

			{

				wait();

			}

			catch (InterruptedException e)

			{

				// An interrupt is only printed; the loop re-checks the size and waits again, so
				// interrupting does not end the wait.
				e.printStackTrace();

			}

		}

		list.add(obj);

		notifyAll();

	}

	public synchronized Object pop()

	{

		while (list.size() == 0)

		{ // If the length is 0, wait.

			try

			{

				wait();

			}

			catch (InterruptedException e)

			{

				e.printStackTrace();

			}

		}

		Object obj = list.remove(0);

		notifyAll();// Notify all.

		return obj;

	}

	public synchronized void clear()

	{

		list.clear();

	}

	public static void main(String[] args)

	{

		SyncStack st = new SyncStack(10);

		for (int i = 0; i < 200; i++)

		{

			new Thread(new ReadThread(st)).start();

			new Thread(new WriteThread(st)).start();

		}

	}

}
