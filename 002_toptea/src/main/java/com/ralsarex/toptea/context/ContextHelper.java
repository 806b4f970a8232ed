/*
 * Static entry points that cast the single Context instance to ContextImpl and pass calls to it,
 * so contexts can be registered and the current thread's transaction opened and closed. begin and
 * end must be paired on the same thread, and end must be called even when the work in between
 * throws.
 */
package com.ralsarex.toptea.context;

import com.ralsarex.toptea.context.impl.AppSpringContext;
import com.ralsarex.toptea.context.impl.ContextImpl;
import com.ralsarex.toptea.context.impl.MapContext;
import com.ralsarex.toptea.context.impl.WebContext;

import javax.servlet.http.HttpSession;

/**
 *
 * <p>提供上下文的静态方法，管理全局Context和线程Context</p>
 * 
 */
public abstract class ContextHelper {

    public static final String TYPE_GLOBAL = "global";

    public static final String TYPE_LOCAL = "local";

    /**
     * 添加上下文
     * 
     * @param type 类型 ContextHelper.TYPE_GLOBAL 或 ContextHelper.TYPE_LOCAL
     * @param context
     */
    public static void addContext(String type, SimpleContext context) {
        ((ContextImpl) Context.getContext()).addContext(type, context);
    }

    /**
     * 初始化Web上下文
     * 
     * @param session
     */
    public static void initWebContext(HttpSession session) {
        WebContext context = (WebContext)session.getAttribute(WebContext.class.getName());
        if (context == null) {
            // TYPE_LOCAL puts the session context only in the calling thread's list, and
            // ContextImpl.addContext replaces an existing WebContext of that thread instead of
            // adding a second one.
            addContext(TYPE_LOCAL, new WebContext(session));
        }
    }

    /**
     * 初始化应用上下文
     * 
     * @param springConfigFiles
     */
    public static void initAppContext(String springConfigFiles) {
        addContext(TYPE_GLOBAL, new AppSpringContext(springConfigFiles));
        // Added after the Spring context, so for the same name getAttribute returns the Spring
        // bean before anything held in this map.
        addContext(TYPE_GLOBAL, new MapContext());
    }

    /**
     * 开始事务
     */
    public static void begin() {
        ((ContextImpl) Context.getContext()).begin();
    }

    /**
     * 结束事务，不管业务方法是否抛出异常，都必须调用
     */
    public static void end() {
        ((ContextImpl) Context.getContext()).end();
    }
}
