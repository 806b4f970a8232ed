/*
 * Turns log4j events at WARN or above into alarms for the alarm manager. append filters each
 * event, captures its location on the logging thread and hands the work to a shared thread pool.
 * The pool task builds text from the message and the throwable's cause chain, then maps the source
 * class onto a tree of "module" managed objects, creating missing ones through the config manager.
 * activateOptions must run first: it sets the start time and fills packageMap, which pool tasks
 * then read under that map's lock.
 */
package com.ralsarex.toptea.sysmgr.opt.log4j;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.context.impl.WebSpringContext;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.exception.BusinessException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.beans.factory.FactoryBeanNotInitializedException;

public class AlarmAppender extends AppenderSkeleton {

	/**
	 * Set in activateOptions; events arriving within 60 milliseconds of it are dropped.
	 */
	private long startStamp;

	/**
	 * Raw "package=name;package=name" string, set through the property setter and parsed only in
	 * activateOptions.
	 */
	private String packageMappings;

	// <包名, 中文名>映射
	private Map packageMap = new HashMap();

	private ThreadPool threadPool;

	private AlarmManager am;

	private ConfigManager cm;

	/**
	 * Caches only a non-null lookup, so a null result is looked up again on the next call; the two
	 * getters below work the same way.
	 */
	private AlarmManager getAlarmManager() {
		if (am == null) {
			am = (AlarmManager) Context.getContext().getAttribute("alarmManager");
		}
		return am;
	}

	private ConfigManager getConfigManager() {
		if (cm == null) {
			cm = (ConfigManager) Context.getContext().getAttribute("configManager");
		}
		return cm;
	}

	private ThreadPool getThreadPool() {
		if (threadPool == null) {
			threadPool = (ThreadPool) Context.getContext().getAttribute("serviceThreadPool");
		}
		return threadPool;
	}

	@Override
	protected void append(final LoggingEvent event) {
		final int level = event.getLevel().toInt();
		// Any level under WARN, such as INFO or DEBUG, ends here without an alarm.
		if (level < Level.WARN_INT) {
			return;
		}
		if (System.currentTimeMillis() - startStamp < 60) {
			return;
		}

		// Frame 0 is this method, so the scan starts at 1; an AlarmAppender frame further up means
		// this event was logged from inside this appender, and dropping it stops recursion.
		StackTraceElement[] traces = new Exception().getStackTrace();
		for (int i = 1; i < traces.length; i++) {
			if (traces[i].getClassName().indexOf("AlarmAppender") != -1) {
				return;
			}
		}

		// the location is found from the stack of the logging thread, so it is taken here
		event.getLocationInformation();
		// 在还未初始化spring时，不做任何操作（上下文未登记时为 null，未 refresh 时抛出 IllegalStateException，
		// refresh 中时别的线程取 bean 会与 refresh 互相等待）。
		if (WebSpringContext.isRefreshing())
			return;
		ThreadPool pool;
		try {
			pool = getThreadPool();
		} catch (IllegalStateException e) {
			return;
		}
		// With no pool registered yet, the event is dropped rather than handled on the logging
		// thread.
		if (pool == null)
			return;
		// 异步处理
		pool.addThread(new Runnable() {
			public void run() {
				try {
					String sourceClass = null;
					StringBuffer buffer = new StringBuffer();
					// 非业务异常时记录日志内容及位置。
					if (event.getThrowableInformation() == null
							|| (!(event.getThrowableInformation().getThrowable() instanceof BaseException) && !(event
									.getThrowableInformation().getThrowable() instanceof BusinessException))) {
						buffer.append(event.getMessage());
						buffer.append(" 发生在");
						buffer.append(event.getLocationInformation().getFileName());
						buffer.append(":");
						buffer.append(event.getLocationInformation().getLineNumber());
						sourceClass = event.getLocationInformation().getClassName();
					}
					// Each link of the cause chain adds its message, throw site and exception
					// class, joined by "由于: " once the buffer holds text.
					if (event.getThrowableInformation() != null) {
						Throwable throwable = event.getThrowableInformation().getThrowable();
						for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
							if (buffer.length() != 0)
								buffer.append("由于: ");
							buffer.append(cause.getMessage());
							buffer.append(" 发生在");
							StackTraceElement[] traces = cause.getStackTrace();
							buffer.append(traces[0].getFileName());
							buffer.append(":");
							buffer.append(String.valueOf(traces[0].getLineNumber()));
							buffer.append(" ");
							buffer.append(correctClassName(cause.getClass().getName()));
							buffer.append("\n");
							// Only the outermost throwable may set the source, and only when no
							// log location was taken above.
							if (cause == throwable && sourceClass == null) {
								// 业务异常以抛出位置为源，否则使用日志位置
								if (throwable instanceof BusinessException || throwable instanceof BaseException) {
									sourceClass = traces[0].getClassName();
								} else {
									sourceClass = event.getLocationInformation().getClassName();
								}
							}
						}
					}
					if (buffer.length() == 0) {
						System.err.println("空的错误信息");
						return;
					}

					String moName = correctClassName(sourceClass);
					String moId = getMoId(moName);
					if (moId == null)
						return;
					EventInfo info = new EventInfo();
					info.setSource("log4j");
					info.setContent(buffer.toString());
					// ERROR maps to major and FATAL to critical; WARN and any other level that
					// passed the filter become a warning.
					info.setGrade(level == Level.ERROR_INT ? AlarmManager.GRADE_MAJOR
							: level == Level.FATAL_INT ? AlarmManager.GRADE_CRITICAL : AlarmManager.GRADE_WARNING);
					if (event.getThrowableInformation() != null) {
						Throwable throwable = event.getThrowableInformation().getThrowable();
						// The alarm code is the simple class name, e.g. "java.io.IOException"
						// gives "IOException".
						String fullName = correctClassName(throwable.getClass().getName());
						info.setCode(fullName.substring(fullName.lastIndexOf(".") + 1));
					} else {
						info.setCode("-1");
					}
					info.setTime(System.currentTimeMillis());
					info.setMoId(moId);
					getAlarmManager().alert(new EventInfo[] { info });
				} catch (FactoryBeanNotInitializedException e) {
					// 在还未初始化spring时，不做任何操作。
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 类名含'('时，截去最后一个'('之前最后一个'.'及其后的部分。
	public String correctClassName(String className) {
		int l = className.lastIndexOf('(');
		if (l == -1)
			return className;
		// Example: "a.b.C.m(x)" has '(' at 7 and the last '.' before it at 5, giving "a.b.C".
		return className.substring(0, className.lastIndexOf('.', l));
	}

	public void close() {
	}

	/**
	 * Alarm text is built in code, so no layout is needed.
	 */
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * Synchronized because the pool tasks may run at once and each does find-then-create on the
	 * same DNs. The lock is packageMap, not this appender, which log4j holds while a thread logs:
	 * a task waiting here for Spring must not stop the thread that starts Spring from logging.
	 */
	private String getMoId(String module) {
		synchronized (packageMap) {
			return findMoId(module);
		}
	}

	private String findMoId(String module) {
		ConfigManager cm = getConfigManager();
		MetadataInfo mi = cm.findMetadataByType("module");
		if (mi == null)
			throw new RuntimeException("没有module类型");

		String rootDn = null;
		// Picks the longest mapped package that prefixes the module, e.g. with "com.a" and
		// "com.a.b" mapped, "com.a.b.c.D" gives "com.a.b". The match is a plain string prefix, so
		// it is not cut at a dot.
		for (Iterator iterator = packageMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String pkg = (String) entry.getKey();
			if (module.startsWith(pkg)) {
				if (rootDn == null || rootDn.length() < pkg.length()) {
					rootDn = pkg;
				}
			}
		}
		// A class under no mapped package gets no alarm.
		if (rootDn == null)
			return null;

		MoInfo root = cm.findMoByDn(rootDn);
		if (root == null) {
			// The root object takes the mapped display name and has no parent.
			root = new MoInfo(mi, (String) packageMap.get(rootDn), null);
			root.setDn(rootDn);
			root = cm.createMo(root);
		}

		MoInfo parent = root;
		int i = rootDn.length();
		// Each dot after the root adds one level. For "com.a.b.c.D" under root "com.a.b", the only
		// dot after the root is at 9, giving the object "com.a.b.c" named "c". The final segment
		// "D" gets no object of its own.
		for (int j = module.indexOf('.', i + 1); j != -1; j = module.indexOf('.', i + 1)) {
			String dn = module.substring(0, j);
			MoInfo mo = cm.findMoByDn(dn);
			if (mo == null) {
				mo = new MoInfo(mi, module.substring(i + 1, j), parent);
				mo.setDn(dn);
				parent = cm.createMo(mo);
			} else {
				parent = mo;
			}
			i = j;
		}

		// When the module equals the root package, the loop never runs and the root's id is
		// returned.
		return parent.getDotId();
	}

	public void activateOptions() {
		super.activateOptions();
		startStamp = System.currentTimeMillis();
		if (packageMappings != null) {
			String[] mappings = packageMappings.split("[;]");
			for (int i = 0; i < mappings.length; i++) {
				String[] nodeMapping = mappings[i].split("[=]");
				// Entries without exactly one '=' are skipped, and a repeated package keeps its
				// last name.
				if (nodeMapping.length == 2) {
					packageMap.put(nodeMapping[0], nodeMapping[1]);
				}
			}
		}
	}

	public String getPackageMappings() {
		return packageMappings;
	}

	public void setPackageMappings(String packageMappings) {
		this.packageMappings = packageMappings;
	}

}
