package com.ralsarex.toptea.context;

import com.ralsarex.toptea.context.impl.ContextImpl;

/**
 * <p>
 * 系统上下文接口. 它和servlet容器一样，部分类耦合.
 * 有的实现是全局的，也有的是 线程局部的(可能是事务管理的).<br>
 * 
 * <p/>
 * 缺省的实现是 只读的
 * <p/>
 * 应用系统必须自己调用 ｛@link ContextHelper#addContext(String, SimpleContext)}把可写的上下文放入进来.
 * <p/>
 */
public abstract class Context implements WritableContext {

    public static final String USER = Context.class.getName() + ".User";

    /**
     * Created once at class load. ContextHelper and ContextImpl-based code cast getContext() to
     * ContextImpl, so a different subclass here breaks those casts.
     */
    private static Context instance = new ContextImpl();

    public static Context getContext() {
        return instance;
    }

    /**
     *
     * <p>操作象事务状态回滚的上下文</p>
     */
    public abstract void setRollbackOnly();

    /**
     * 
     * <p>操作象事务状态回滚的上下文</p>
     *
     * @return boolean
     */
    public abstract boolean isRollbackOnly();

    /**
     * 
     * <p>是否存在事务上下文</p>
     *
     * @return boolean
     */
    public abstract boolean hasTransaction();

    /**
     * <p>查找第一个可写的上下文，找不到时返回null</p>
     */
    public abstract WritableContext findWritableContext();

}
