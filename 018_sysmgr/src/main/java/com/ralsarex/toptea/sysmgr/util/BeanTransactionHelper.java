/*
 * Wraps an object behind a proxy of a read-only interface so that changes made inside a
 * Spring-synchronized transaction go to a per-thread clone and replace the shared original only on
 * commit. Calls to modifier methods clone the original into a ThreadLocal map keyed by Handler,
 * mark the calling thread as the sole writer and register one TransactionSynchronization; other
 * calls go to this thread's clone if it has one, else to the original. At completion the clone
 * becomes the original or is dropped, the writer mark is cleared, and the optional Callback hears
 * of each step.
 */
package com.ralsarex.toptea.sysmgr.util;

import com.ralsarex.toptea.exception.BaseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.cglib.proxy.InvocationHandler;
import net.sf.cglib.proxy.Proxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * <pre>
 * 对一个对象对象进行装饰，记录该对象上发生的修改，其它未被修改的属性仍然和原对象共享.
 * 这样，在Service层可以返回一个只读的接口，事务提交之后外部的对象更改不会影响Service的
 * 只读数据.
 * </pre>
 */
public final class BeanTransactionHelper {
	private BeanTransactionHelper() {
	}

	/**
	 * Status values passed to Callback.afterCompletion; commit and rollback pass only the first
	 * two.
	 */
	public static final int STATUS_COMMITTED = 0;

	public static final int STATUS_ROLLED_BACK = 1;

	public static final int STATUS_UNKNOWN = 2;

	private static Log logger = LogFactory.getLog(BeanTransactionHelper.class);

	/**
	 * 创建一个事务性的只读对象
	 * modifierMethods可以使用通配符*，但*只允许放在末尾,
	 * completed*可以匹配completed,completed1,completed2.
	 * @param intf 该对象实现的只读接口
	 * @param obj 被包装的对象
	 * @param modifierMethods 发生修改的方法数组,如果不发生修改的只读接口可以传递空数组.
	 * @return 返回只读对象
	 */
	public static Object createWrapper(Class intf, Object obj, String[] modifierMethods) {
		return createWrapper(intf, obj, modifierMethods, null);
	}

	public static Object createWrapper(Class intf, Object obj, String[] modifierMethods, Callback callback) {
		if (!intf.isInstance(obj))
			throw new IllegalArgumentException("对象并没有实现指定的接口");

		Handler h = new Handler(obj, modifierMethods, callback);
		Object wrapper = Proxy.newProxyInstance(obj.getClass().getClassLoader(), new Class[] {intf}, h);
		// The handler is built before the proxy exists, so the back-reference for callbacks is set
		// afterwards.
		h.wrapper = wrapper;
		return wrapper;
	}

	/**
	 * 将此只读对象标记为脏对象，某些只读接口中的方法并无修改对象状态的标记，
	 * 此处提供一个手工标记的方法.
	 * @param obj 此对象必须是创建事务性只读对象时返回的对象.
	 */
	public static void dirtyObject(Object obj) {
		// Forces the same cloning as a modifier call; the cast fails for objects not made by
		// createWrapper.
		Handler h = (Handler)Proxy.getInvocationHandler(obj);
		get(h, true);
	}

	public static void commit() {
		Map all = (Map)locals.get();
		if (all == null || all.size() == 0)
			return;
		for (Iterator i = all.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			Handler h = (Handler)entry.getKey();
			if (logger.isDebugEnabled())
				logger.debug("commit\n original:" + h.original + "\n current:" + entry.getValue());
			// The clone becomes the shared original and the writer mark is cleared so other
			// threads may modify it again.
			h.original = entry.getValue();
			h.writer = null;
			i.remove();
			if (h.callback != null)
				h.callback.afterCompletion(h.wrapper, STATUS_COMMITTED);
		}
	}

	public static void rollback() {
		if (logger.isDebugEnabled())
			logger.debug("调用回滚操作", new Exception("Trace"));
		Map all = (Map)locals.get();
		if (all == null)
			return;
		for (Iterator i = all.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			Handler h = (Handler)entry.getKey();
			if (logger.isDebugEnabled())
				logger.debug("rollback\n original:" + h.original + "\n current:" + entry.getValue());
			// The original was never touched, so dropping the clone undoes every change.
			h.writer = null;
			i.remove();
			if (h.callback != null)
				h.callback.afterCompletion(h.wrapper, STATUS_ROLLED_BACK);
		}
	}

	public static Object getOriginal(Object obj) {
		Handler h = (Handler)Proxy.getInvocationHandler(obj);
		return h.original;
	}

	public static Object getCurrent(Object obj) {
		Handler h = (Handler)Proxy.getInvocationHandler(obj);
		return get(h, false);
	}

	/**
	 * Per thread: map from Handler to that thread's clone; commit and rollback empty it.
	 */
	static ThreadLocal locals = new ThreadLocal();

	static Class[] CLASS_0 = new Class[0];

	private static Object get(Handler handler, boolean isModifier) {
		Map all = (Map)locals.get();
		Object o = null;
		// Outside an active synchronization a modifier call gets no clone and acts on the
		// original, or on an existing clone, directly.
		if (isModifier && TransactionSynchronizationManager.isSynchronizationActive()) {
			if (all == null) {
				all = new HashMap();
				locals.set(all);
			} else
				o = all.get(handler);
			if (o == null) {
				// One transaction at a time holds a copy; a second copy of the same original would
				// overwrite the first one's committed changes, or be overwritten by them.
				synchronized (handler) {
					// A second thread fails at once with BaseException rather than waiting.
					if (handler.writer != null)
						throw new BaseException("对象正在被其它事务修改");
					handler.writer = Thread.currentThread();
				}
				try {
					// Needs a public no-argument clone; on any failure the writer mark is undone
					// so the object stays modifiable.
					Method m = handler.original.getClass().getMethod("clone", CLASS_0);
					o = m.invoke(handler.original);
					if (handler.callback != null)
						handler.callback.beforeDirty(handler.wrapper);
					if (logger.isDebugEnabled())
						logger.debug("clone\n original:" + handler.original + "\n current:" + o);
				} catch (Exception e) {
					handler.writer = null;
					throw new BaseException("复制对象失败", e);
				}
				// Registers only for the first clone in this thread's transaction; later clones
				// share the same synchronization.
				if (all.size() == 0) {
					TransactionSynchronizationManager.registerSynchronization(synchronization);
				}
				all.put(handler, o);
			}
			return o;
		} else if (all != null) {
			// Reads within the writing thread see its own uncommitted changes.
			o = all.get(handler);
			if (o == null)
				return handler.original;
			else
				return o;
		}
		return handler.original;
	}

	private static TransactionSynchronization synchronization = new TransactionSynchronizationAdapter() {

		public void afterCompletion(int status) {
			// Both rolled-back and unknown outcomes discard the clones.
			if (status == TransactionSynchronization.STATUS_COMMITTED)
				commit();
			else
				rollback();
		}

		public void beforeCommit(boolean readOnly) {
			Map all = (Map)locals.get();
			if (all == null)
				return;
			// prepareCommit runs for each clone only in writable transactions; in a read-only one,
			// any clone makes the commit fail.
			if (!readOnly) {
				for (Iterator i = all.entrySet().iterator(); i.hasNext(); ) {
					Map.Entry entry = (Map.Entry)i.next();
					Handler h = (Handler)entry.getKey();
					if (h.callback != null) {
						logger.debug("prepare commit\n original:" + h.original + "\n current:" + entry.getValue());
						h.callback.prepareCommit(h.wrapper);
					}
				}
			} else if (all.size() != 0) {
				throw new IllegalStateException("只读事务，不允许修改如何对象: " + all.values());
			}
		}
	};

	static final class Handler implements InvocationHandler {
		private volatile Object original;
		private volatile Thread writer;

		private String[] methods;
		private Callback callback;
		private Object wrapper;

		public Handler(Object obj, String[] methods, Callback callback) {
			original = obj;
			this.callback = callback;
			this.methods = new String[methods.length];
			// Copies the patterns so later changes to the caller's array have no effect.
			System.arraycopy(methods, 0, this.methods, 0, methods.length);
		}

		private boolean isModifier(String name) {
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].endsWith("*")) {
					// A trailing * is a prefix match: "set*" matches "set" and "setName"; other
					// patterns must equal the method name.
					if (name.startsWith(methods[i].substring(0, methods[i].length() - 1)))
						return true;
				} else if (name.equals(methods[i]))
					return true;
			}
			return false;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			this.wrapper = proxy;
			Object o = BeanTransactionHelper.get(this, isModifier(method.getName()));

			try {
				return method.invoke(o, args);
			} catch (InvocationTargetException e) {
				// Unwraps so callers see the target method's own exception.
				throw e.getTargetException();
			}
		}
	}

	public static interface Callback {
		void beforeDirty(Object wrapper);

		void prepareCommit(Object wrapper);

		void afterCompletion(Object wrapper, int status);
	}
}
