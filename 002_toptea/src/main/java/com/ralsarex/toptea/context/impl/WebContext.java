/*
 * Adapts an HttpSession to WritableContext: attributes are read from and written to the session,
 * and the name lists also include the servlet context's attributes. Values that implement
 * AttributeLifeCycle are stored inside an AttrWrapper, which is a session binding listener, so the
 * container's bind and unbind events reach their bound and unbound methods. getAttribute unwraps
 * them, so callers get their own object back.
 */
package com.ralsarex.toptea.context.impl;

import com.ralsarex.toptea.context.AttributeLifeCycle;
import com.ralsarex.toptea.context.WritableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 *
 * <p>HttpSession的WritableContext实现</p>
 * 
 * 
 */
public class WebContext implements WritableContext {

    private HttpSession session;

    /**
     * 构造方法
     * @param session
     */
    public WebContext(HttpSession session) {
        this.session = session;
    }

    /*
     * @see com.ralsarex.toptea.context.SimpleContext#getAttribute(java.lang.String)
     */
    public Object getAttribute(String name) {
        Object attr = session.getAttribute(name);
        // Only wrapped values are unwrapped; any other session value is returned as stored.
        if (attr instanceof AttrWrapper) {
            attr = ((AttrWrapper) attr).getAttribute();
        }
        return attr;
    }

    public void setAttribute(String key, Object value) {
        // The session container notifies only HttpSessionBindingListener values, so the wrapper
        // turns those notices into bound and unbound calls.
        if (value instanceof AttributeLifeCycle) {// 转换此对象的生命周期
            value = new AttrWrapper((AttributeLifeCycle) value);
        }
        session.setAttribute(key, value);

    }

    public Enumeration getAttributeNames() {
        // A null type means no filter, so every String name is listed.
        return getAttributeNames(null);
    }

    public Enumeration getAttributeNames(Class type) {
        ArrayList rst = new ArrayList();
        Enumeration e = session.getAttributeNames();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (key instanceof String) {
                String name = (String) key;
                // The type test uses the unwrapped value, so a wrapped object matches its own
                // class, not AttrWrapper.
                if (type == null || type.isInstance(getAttribute(name))) {
                    rst.add(name);
                }
            }
        }

        // Application-wide names from the servlet context follow the session names, and a name
        // present in both is listed twice.
        e = session.getServletContext().getAttributeNames();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (key instanceof String) {
                String name = (String) key;
                if (type == null || type.isInstance(session.getServletContext().getAttribute(name))) {
                    rst.add(name);
                }
            }
        }

        return Collections.enumeration(rst);
    }

    /**
     * <p>HttpSessionBindingListener的包裝類</p>
     * 
     * 
     * @see HttpSessionBindingListener
     *
     */
    class AttrWrapper implements HttpSessionBindingListener {

        AttributeLifeCycle attr;

        /**
         * 构造方法
         * @param attr
         */
        AttrWrapper(AttributeLifeCycle attr) {
            this.attr = attr;
        }

        /**
         * <p>获取被封装的对象</p>
         * 
         * @return 被封装的对象
         */
        public AttributeLifeCycle getAttribute() {
            return attr;
        }

        /**
         * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
         */
        public void valueBound(HttpSessionBindingEvent event) {
            // The container calls this when the wrapper is placed in the session.
            attr.bound();
        }

        /**
         * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
         */
        public void valueUnbound(HttpSessionBindingEvent event) {
            // The container calls this when the wrapper is removed from the session or the session
            // ends.
            attr.unbound();
        }

    }

    /*
     * @see com.ralsarex.toptea.context.WritableContext#reset()
     */
    public void reset() {
        Enumeration e = session.getAttributeNames();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();

            // Under the Servlet API, setting null works like removeAttribute, so wrapped values
            // get their unbound call.
            session.setAttribute((String) key, null);
        }
    }
}
