/*
 * Null-safe helpers for comparing values and for closing resources by reflection. Every
 * closeResource overload packs its arguments into an array and hands it to closeResource2, which
 * calls a public no-argument method, "close" by default, on each non-null element. When a direct
 * call is refused, it retries through the interfaces gathered by getInterfaces, and it logs each
 * failure so that one bad element does not stop the rest.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BeanUtil
{
	private static final Log	logger		= LogFactory.getLog(BeanUtil.class);

	private BeanUtil()
	{

	}

	/**
	 * Two nulls or the same reference are equal, exactly one null is unequal, and otherwise
	 * o1.equals decides.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if(o1==o2){
			return true;
		}else if(o1==null||o2==null){
			return false;
		}else{
			return o1.equals(o2);
		}
	}
	
	private static final Class		noArgTypes[]	= new Class[0];
	private static final Object		noArgs[]		= new Object[0];

	public static void closeResource(Object obj)
	{
		BeanUtil.closeResource(new Object[]
		{ obj });
	}

	public static void closeResource(Object obj1, Object obj2)
	{
		BeanUtil.closeResource(new Object[]
		{ obj1, obj2 });
	}

	public static void closeResource(Object obj1, Object obj2, Object obj3)
	{
		BeanUtil.closeResource(new Object[]
		{ obj1, obj2, obj3 });
	}

	public static void closeResource(Object[] obj)
	{
		closeResource2(obj, "close");
	}

	public static void closeResource2(Object[] objs, String methodName)
	{
		Method closeMethod = null;
		for(int i = 0; i < objs.length; i++)
		{
			if(objs[i] == null)
				continue;
			try
			{
				closeMethod = objs[i].getClass().getMethod(methodName,
						noArgTypes);
				try
				{
					closeMethod.invoke(objs[i], noArgs);
				}
				catch(IllegalAccessException ia_ex)
				{
					// the method may be reachable through a public interface
					Class[] c_method = getInterfaces(objs[i].getClass());

					// j is declared outside the loop so that, afterwards, j equal to the interface
					// count means no interface call succeeded and the first refusal is logged.
					int j = 0;
					for(; j < c_method.length; j++)
					{
						try
						{
							closeMethod = c_method[j].getMethod(methodName,
									noArgTypes);
							closeMethod.invoke(objs[i], noArgs);
							break;
						}
						catch(NoSuchMethodException e)
						{
						}
						catch(IllegalAccessException ia_e)
						{
						}
					}
					if(j >= c_method.length)
						logger.error("close error.", ia_ex);
				}
			}
			catch(Exception ex)
			{
				// Catches a missing method, an exception thrown by the invoked method, or an
				// escape from the interface loop, then moves on to the next element.
				logger.error("close error.", ex);
			}
		}
	}
	
	/**
	 * Walks from the class up through every superclass and adds only the interfaces each class
	 * declares directly, so superinterfaces of those interfaces are not added and duplicates are
	 * kept.
	 */
	public static Class[] getInterfaces(Class clazz) {
		ArrayList list = new ArrayList();
		while(clazz!=null){
			list.addAll(Arrays.asList(clazz.getInterfaces()));
			clazz = clazz.getSuperclass();
		}
		return (Class[])list.toArray(new Class[list.size()]);
	}


	
	public static interface A{
		
	}
	public static class B implements A{
		
	}
	public static class C extends B{
		
	}
	
	/**
	 * For C the walk finds nothing on C, A on B and nothing on Object, so it prints 1.
	 */
	public static void main(String[] args) {
		Class[] infs = getInterfaces(C.class);
		System.out.println(infs.length);
	}
}
