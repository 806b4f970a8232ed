package com.ralsarex.toptea.context;

/**
* <p>可写的上下文</p>
* 
*/
public interface WritableContext extends SimpleContext {

    /**
     * 设置上下文对象
     * 
     * @param key 名字
     * @param value 上下文对象，当此对象实现AttributeLifeCycle接口时，会通知它的信息生命周期
     * 
     * @see AttributeLifeCycle
     */
    public void setAttribute(String key, Object value);

    /**
     * 重置上下文
     * 
     * （主要是清空线程局部的对象）
     */
    public void reset();

}
