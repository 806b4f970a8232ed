/*
 * Keeps two ordered lists of SimpleContext, one per thread in a ThreadLocal and one shared by all
 * threads, both static so every ContextImpl instance sees the same lists. Reads search the
 * thread's list first and then the shared one, returning the first non-null attribute.
 * setAttribute and reset go to the first WritableContext found in that same order. It also runs
 * one transaction per thread through a PlatformTransactionManager found by name among the
 * registered contexts, keeping the TransactionStatus in a ThreadLocal from begin to end.
 */
package com.ralsarex.toptea.context.impl;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.ContextHelper;
import com.ralsarex.toptea.context.SimpleContext;
import com.ralsarex.toptea.context.WritableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;

/**
 * 全部类型的 Context 实现
 */
public class ContextImpl extends Context {

    private static Log logger = LogFactory.getLog(ContextImpl.class);

    /**
     * Holds the thread's ArrayList, created on the first addContext with TYPE_LOCAL; it stays null
     * for threads that never registered one, and readers skip it then.
     */
    private static ThreadLocal localContexts = new ThreadLocal();

    /**
     * Shared by every thread and searched after the thread's own list.
     */
    private static ArrayList globalContexts = new ArrayList();

    /** 事务管理器 */
    private static final String TRANSACTION_MANAGER = "transactionManager";

    /**
     * Set by begin and cleared by end on the same thread; hasTransaction only reports whether it
     * is set.
     */
    private static ThreadLocal transStatus = new ThreadLocal();

    private PlatformTransactionManager transactionManager;

    /**
     * Resolved on first use through getAttribute("transactionManager") and then cached, so the
     * context that supplies that bean must be registered before the first begin.
     */
    private PlatformTransactionManager getPlatformTransactionManager() {
        if (this.transactionManager == null) {
            this.transactionManager = (PlatformTransactionManager) this.getAttribute(TRANSACTION_MANAGER);
        }

        return transactionManager;
    }

    /**
     * 开始事务
     */
    public void begin() {
        // Nested transactions are not supported: a second begin on the same thread throws instead
        // of joining the open one.
        if (transStatus.get() != null) {
            throw new IllegalStateException("已经在事务中");
        }
        // Passing null asks Spring for its default transaction definition.
        transStatus.set(getPlatformTransactionManager().getTransaction(null));
    }

    /**
     * 结束事务，不管业务方法是否抛出异常，都必须调用
     */
    public void end() {
        TransactionStatus status = (TransactionStatus) transStatus.get();
        if (status == null) {
            throw new IllegalStateException("还没在事务中");
        }

        try {
            // This is true once setRollbackOnly was called for this status; otherwise the work is
            // committed.
            if (isRollbackOnly()) {
                getPlatformTransactionManager().rollback(status);
            } else {
                getPlatformTransactionManager().commit(status);
            }
        } finally {
            // Cleared in finally, so the thread can begin again even when commit or rollback
            // throws.
            transStatus.set(null);
        }
    }

    @Override
    public void setRollbackOnly() {
        TransactionStatus status = (TransactionStatus) transStatus.get();
        if (status == null) {
            throw new IllegalStateException("还没在事务中");
        }
        // This only marks the status; the rollback itself happens in end.
        status.setRollbackOnly();
        if (logger.isDebugEnabled()) {
            // The Exception is never thrown; it only puts the caller's stack trace into the debug
            // log.
            logger.debug("把状态设置成回滚状态", new Exception("Trace"));
        }
    }

    @Override
    public boolean isRollbackOnly() {
        TransactionStatus status = (TransactionStatus) transStatus.get();
        // Outside a transaction this throws rather than returning false, so callers that may run
        // without one should check hasTransaction first.
        if (status == null) {
            throw new IllegalStateException("还没在事务中");
        }
        return status.isRollbackOnly();
    }

    @Override
    public boolean hasTransaction() {
        return transStatus.get() != null;
    }

    /**
     * 添加上下文
     *
     * @param type 类型 * @see ContextHelper.TYPE_GLOBAL ContextHelper.TYPE_LOCAL
     * @param context
     */
    public void addContext(String type, SimpleContext context) {
        List contexts = null;
        // Any type other than the two ContextHelper constants is rejected with an
        // IllegalArgumentException.
        if (ContextHelper.TYPE_GLOBAL.equals(type)) {// 全局
            contexts = globalContexts;
        } else if (ContextHelper.TYPE_LOCAL.equals(type)) {// 局部
            contexts = (List) localContexts.get();
            if (contexts == null) {
                contexts = new ArrayList();
                localContexts.set(contexts);
            }
        } else {
            throw new IllegalArgumentException("错误的类型:" + type);
        }

        // Each list may hold writable contexts of only one class. With [WebContext] in the list,
        // adding another WebContext passes this check and replaces the first one below, while
        // adding a writable context of a different class throws.
        if (context instanceof WritableContext) {
            for (int i = 0; i < contexts.size(); i++) {
                if (contexts.get(i) instanceof WritableContext && contexts.get(i).getClass() != context.getClass()) {
                    throw new IllegalStateException("不能存在两个可写的上下文WriteableContext");
                }
            }
        }

        for (int i = 0; i < contexts.size(); i++) {
            // A context of an already listed class takes that entry's place, so the search order
            // stays the same; a context of a new class is appended and searched last.
            if (contexts.get(i).getClass() == context.getClass()) {
                contexts.set(i, context);
                return;
            }
        }

        contexts.add(context);
    }

    /**
     * 读取上下文
     *
     * @param name
     * @return
     */
    public Object getAttribute(String name) {
        Object rst = null;
        // The thread's list comes first, so a per-thread value hides a shared value with the same
        // name.
        List[] aContexts = new List[] { (List) localContexts.get(), globalContexts };
        for (int i = 0; i < 2; i++) {
            List contexts = aContexts[i];
            if (contexts != null) {
                for (int j = 0, len = contexts.size(); j < len; j++) {
                    rst = ((SimpleContext) contexts.get(j)).getAttribute(name);
                    if (rst != null) {
                        return rst;
                    }
                }
            }

        }

        return null;
    }

    public Enumeration getAttributeNames() {
        // Names are not deduplicated: a name held by two contexts appears twice.
        ArrayList names = new ArrayList();
        List[] aContexts = new List[] { (List) localContexts.get(), globalContexts };
        for (int i = 0; i < 2; i++) {
            List contexts = aContexts[i];
            if (contexts != null) {
                for (int j = 0, len = contexts.size(); j < len; j++) {
                    Enumeration nameList = ((SimpleContext) contexts.get(j)).getAttributeNames();
                    while (nameList.hasMoreElements()) {
                        names.add(nameList.nextElement());
                    }
                }
            }
        }

        return Collections.enumeration(names);
    }

    public Enumeration getAttributeNames(Class type) {
        ArrayList names = new ArrayList();
        List[] aContexts = new List[] { (List) localContexts.get(), globalContexts };
        for (int i = 0; i < 2; i++) {
            List contexts = aContexts[i];
            if (contexts != null) {
                for (int j = 0, len = contexts.size(); j < len; j++) {
                    Enumeration nameList = ((SimpleContext) contexts.get(j)).getAttributeNames(type);
                    while (nameList.hasMoreElements()) {
                        names.add(nameList.nextElement());
                    }
                }
            }
        }

        return Collections.enumeration(names);
    }

    /*
     * 先在线程局部上下文中查找，再在全局上下文中查找第一个可写的上下文
     */
    @Override
    public WritableContext findWritableContext() {
        // Same search order as getAttribute, so the context that receives writes is the first
        // writable one a read would reach.
        List[] aContexts = new List[] { (List) localContexts.get(), globalContexts };
        for (int i = 0; i < 2; i++) {
            List contexts = aContexts[i];
            if (contexts != null) {
                for (int j = 0, len = contexts.size(); j < len; j++) {
                    Object obj = contexts.get(j);
                    if (obj instanceof WritableContext) {
                        return (WritableContext) obj;
                    }
                }
            }
        }

        return null;
    }

    public void setAttribute(String key, Object value) {
        WritableContext context = this.findWritableContext();
        if (context != null) {
            context.setAttribute(key, value);
        } else {
            // With no writable context in either list, writes fail instead of being dropped.
            throw new UnsupportedOperationException("void setAttribute(String key, Object value)");
        }
    }

    public void reset() {
        WritableContext context = this.findWritableContext();
        if (context != null) {
            context.reset();
        } else {
            throw new UnsupportedOperationException("void reset()");
        }
    }
}
