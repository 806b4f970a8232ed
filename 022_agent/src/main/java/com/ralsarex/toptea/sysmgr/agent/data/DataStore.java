/*
 * Keeps one FIFO queue of DataInfo items for each string key in a static concurrent map, so all
 * DataStore instances share the same queues. offerToQueue creates a key's queue on first use, and
 * poll or peek on a key that has no queue returns null.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataStore
{
	private Log logger = LogFactory.getLog(DataStore.class);

	private static ConcurrentHashMap<String, ConcurrentLinkedQueue> cacheMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue>(128);


	public void offerToQueue(String key, DataInfo duri)
	{
		try
		{
			ConcurrentLinkedQueue queue = null;
			if (cacheMap.containsKey(key))
			{
				queue = cacheMap.get(key);
			}
			else
			{
				queue = new ConcurrentLinkedQueue();
				// Another thread may have created the queue since the check; putIfAbsent keeps the
				// first one, so no item lands in a discarded queue.
				ConcurrentLinkedQueue existing = cacheMap.putIfAbsent(key, queue);
				if (existing != null)
				{
					queue = existing;
				}
			}
			queue.offer(duri);
		}
		catch (Exception e)
		{
			// Failures such as a null key or item are logged, and the item is dropped without an
			// exception reaching the caller.
			logger.error("offerToQueue cacheMap key=" + key, e);
		}
	}

	public DataInfo pollFromQueue(String key)
	{
		try
		{
			ConcurrentLinkedQueue queue = cacheMap.get(key);

			if (queue == null)
			{
				return null;
			}
			else
			{
				return (DataInfo) queue.poll();
			}
		}
		catch (Exception e)
		{
			logger.error("pollFromQueue cacheMap key=" + key, e);
			return null;
		}
	}

	public DataInfo peekFromQueue(String key)
	{
		ConcurrentLinkedQueue queue = null;
		if (cacheMap.containsKey(key))
		{
			queue = cacheMap.get(key);
			// The queue can be removed between the two map calls, hence the null check.
			return queue == null ? null : (DataInfo) queue.peek();
		}
		else
		{
			return null;
		}
	}
	
	public ConcurrentLinkedQueue getQueue(String key)
	{
		return cacheMap.get(key);
	}

	public ConcurrentLinkedQueue removeQueue(String key)
	{
		return cacheMap.remove(key);
	}

	public int getSize()
	{
		int size = 0;
		Collection<ConcurrentLinkedQueue> col = cacheMap.values();
		Iterator<ConcurrentLinkedQueue> iter = col.iterator();
		while (iter.hasNext())
		{
			ConcurrentLinkedQueue queue = iter.next();
			// Each queue's size is found by walking it, so the sum is only approximate while other
			// threads add or remove items.
			size += queue.size();
		}
		return size;
	}

	public Set<String> getKeys()
	{
		return cacheMap.keySet();
	}

}
