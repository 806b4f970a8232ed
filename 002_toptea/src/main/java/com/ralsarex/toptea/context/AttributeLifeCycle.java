package com.ralsarex.toptea.context;

/**
 * <p>封装上下文属性生效和失效的回调</p>
 * 
 * @see javax.servlet.http.HttpSessionBindingListener
 * 
 */
public interface AttributeLifeCycle {

    /**
     * <p>绑定生效</p>
     */
    public void bound();

    /**
     * <p>绑定失效</p>
     */
    public void unbound();
}
