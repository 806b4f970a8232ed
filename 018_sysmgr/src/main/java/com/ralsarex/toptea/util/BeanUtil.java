/*
 * Static helpers for null-aware equality, closing arbitrary resources by reflection, listing a
 * class's interfaces, and converting dotted tree ids such as "1.2.10" to and from short arrays.
 * closeResource2 uses getInterfaces to retry a call through an interface when the concrete class
 * is not accessible.
 */
package com.ralsarex.toptea.util;

import com.ralsarex.toptea.exception.FormatException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Category;

public class BeanUtil
{
    private static final Category logger = Category.getInstance(BeanUtil.class);

    private static final Class[] noClasses = new Class[0];

    private static final Object[] noObjects = new Object[0];

    private BeanUtil()
    {
    }

    public static boolean equals(Object o1, Object o2)
    {
        // 相等情况，两个都是NULL，或者两个都是同一个对象 --> 相等
        if (o1 == o2)
            return true;
        // 如果只有一个是NULL的情况 --> 不相等
        if (o1 == null || o2 == null)
            return false;
        // 以上情况均不符合，则运用原始的equals方法进行判断
        return o1.equals(o2);
    }

    /**
     * Convenience forms that gather their arguments into an array; null entries are skipped.
     */
    public static void closeResource(Object r1)
    {
        closeResource(new Object[] { r1 });
    }

    public static void closeResource(Object r1, Object r2)
    {
        closeResource(new Object[] { r1, r2 });
    }

    public static void closeResource(Object r1, Object r2, Object r3)
    {
        closeResource(new Object[] { r1, r2, r3 });
    }

    public static void closeResource(Object r1, Object r2, Object r3, Object r4)
    {
        closeResource(new Object[] { r1, r2, r3, r4 });
    }

    public static void closeResource(Object[] resources)
    {
        closeResource2(resources, "close");
    }

    public static void closeResource2(Object[] resources, String method)
    {
        // Each resource is handled on its own: any failure is logged and the loop moves on, so one
        // failing close does not stop the rest.
        for (int i = 0; i < resources.length; i++)
        {
            if (resources[i] == null)
                continue;
            try
            {
                // Looks up a public no-argument method by name; a missing method lands in the
                // outer catch and is logged.
                Method m = resources[i].getClass().getMethod(method,
                        noClasses);
                try
                {
                    m.invoke(resources[i], noObjects);
                }
                catch (IllegalAccessException e)
                {
                    // 实现类不是public时，其方法无法直接调用，
                    // 改为从它实现的接口上查找并调用该方法
                    Class[] supers = getInterfaces(resources[i].getClass());
                    int j = 0;
                    // Tries each interface in order and stops at the first whose method can be
                    // invoked; j reaching the end means none worked, and the first access error is
                    // logged. An exception thrown by the method itself ends the search in the
                    // outer catch.
                    for (; j < supers.length; j++)
                    {
                        try
                        {
                            m = supers[j].getMethod(method, noClasses);
                            m.invoke(resources[i], noObjects);
                            break;
                        }
                        catch (NoSuchMethodException exx)
                        {
                        }
                        catch (IllegalAccessException ex)
                        {
                        }
                    }
                    if (j >= supers.length)
                        logger.error("close error.", e);
                }

            }
            catch (Exception e)
            {
                logger.error("close error.", e);
            }
        }
    }

    public static Class[] getInterfaces(Class clazz)
    {

        ArrayList set = new ArrayList();
        // Collects only the interfaces that each class in the superclass chain declares directly,
        // not their super-interfaces, and may repeat one; for C only B declares A, so the result
        // has length 1.
        while (clazz != null)
        {
            set.addAll(Arrays.asList(clazz.getInterfaces()));
            clazz = clazz.getSuperclass();
        }
        return (Class[]) set.toArray(new Class[set.size()]);
    }

    /**
     * Sample types used by main.
     */
    public interface A
    {
    }

    public static class B implements A
    {
    }

    public static class C extends B
    {

    }

    public static void main(String[] args)
    {
        Class[] infs = getInterfaces(C.class);
        System.out.println(infs.length);
    }

	public static short[] getIdbyDotId(String dotId) throws FormatException {
		try
		{
			// Splits on literal dots: "1.2.10" gives {1, 2, 10}; an empty part as in "1..2", or a
			// value outside the short range, throws FormatException.
			String[] parts = dotId.split("[.]");
			short[] id = new short[parts.length];
			for (int i = 0 ; i < id.length; i++)
				id[i] = Short.parseShort(parts[i]);
			return id;
		}catch(NumberFormatException e)
		{
			throw new FormatException("parse id by dotId failure: "+dotId, e);
		}
	}

    /**
     * 将树状结构ID变成字符串表示符，短整型元素由'.'分割
     * @param id
     * @return
     */
    public static String getDotIdbyId(short[] id){
    	if (id == null)
    		throw new IllegalArgumentException("id is null");
    	if (id.length == 0)
    		throw new IllegalArgumentException("id length is 0");
    	StringBuffer sb = new StringBuffer();
    	// The first element is written without a dot, e.g. {1, 2, 10} gives "1.2.10".
    	sb.append(id[0]);
    	for (int i = 1; i < id.length; i++)
    	{
    		sb.append(".").append(id[i]);
    	}
    	return sb.toString();
    }
}
