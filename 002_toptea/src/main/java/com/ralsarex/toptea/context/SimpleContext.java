package com.ralsarex.toptea.context;

import java.util.Enumeration;

/**
 * <p>封装了系统中的一个特定上下文的集合</p>
 * 
 */
public interface SimpleContext {

    /**
     * 根据名字得到一个上下文对象
     * @param name 上下文的名字。不允许为空
     * @return null 当找不到指定名字的上下文
     */
    public Object getAttribute(String name);

    /**
     * 得到所有上下文的名字的枚举 ，不可重复
     * @return 所有上下文的名字
     */
    public Enumeration getAttributeNames();

    /**
     * 得到所有特定类的上下文的名字的枚举 ，不可重复
     * 
     * @param type 上下文的类。不能为空
     * @return 所有特定类的上下文的名字
     */
    public Enumeration getAttributeNames(Class type);

}
