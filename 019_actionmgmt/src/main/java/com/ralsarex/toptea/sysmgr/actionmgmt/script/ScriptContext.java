/*
 * Builds a fresh Rhino global scope for each script run and evaluates the script in it. init loads
 * the bean configuration into a static field that prepare and the static createBeanById both read,
 * so it must run before any execution. exec and compile share prepare, which wires the services
 * into a new Root and registers script functions, classes, configured beans, $args and optionally
 * $thisMo. They differ in the debug flag and in whether modified Mo objects are committed. The
 * returned string is whatever the script printed through Root.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionException;
import com.ralsarex.toptea.sysmgr.actionmgmt.IActionEventCenter;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 该类负责脚本执行环境的构建.<br>
 * 环境设置包括：<br>
 * 初始化mo实例、传递外部参数、构建脚本实例，并将脚本结果输出与返回<br>
 * 加载外部javabean的定义，并将其放入到脚本执行环境中<br>
 * 
 */
public class ScriptContext {

	private static Log logger = LogFactory.getLog(ScriptContext.class);

	private String configFilePath;

	// 设置脚本所用到的环境变量
	private ConfigManager configManager;

	private AlarmManager alarmManager;

	private PerformanceManager perfManager;

	private AgentManager agentManager;

	private ConcreteSender sender;

	private IActionEventCenter eventCenter;

	/**
	 * Static, so every ScriptContext shares the configuration loaded by the latest init, and
	 * createBeanById can reach it without an instance.
	 */
	private static Config config;

	private Wrap wrapper = new Wrap();

	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	public void setPerfManager(PerformanceManager perfManager) {
		this.perfManager = perfManager;
	}

	public void setSender(ConcreteSender sender) {
		this.sender = sender;
	}

	public void setEventCenter(IActionEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	public void init() throws ActionException {
		Config.init(configFilePath);
		config = Config.getInstance();
	}

	/**
	 * 执行脚本
	 * 
	 * @param actionId 脚本id.
	 * @param script 字符串脚本内容.
	 * @param parameters 外部参数
	 * @param moId 作用于mo的id，为null时不定义$thisMo.
	 * @throws ActionException
	 * @return 执行结果
	 */
	public String exec(String actionId, String script, List parameters, String moId)
			throws ActionException {
			
		// Context.enter binds a Rhino context to the current thread; the matching Context.exit in
		// finally runs on every path, failures included.
		Context cx = Context.enter();
		try {
			Root root = prepare(cx, parameters, actionId,moId);
			
			root.setDebug(false);
			cx.evaluateString(root, script, "", 0, null);
			// 提交修改过的Mo对象.
			Mo.commitDirtyMo();
			return root.getStdOut();
		} catch (EcmaError e) {
			// Runtime exceptions, BaseException from script functions included, pass through
			// unchanged; only EcmaError and the checked exceptions prepare declares are wrapped
			// into ActionException.
			throw new ActionException(e);
		} catch (RuntimeException e) {
			// 内部异常(BaseException).
			throw e;
		} catch (Exception e) {
			throw new ActionException("执行脚本发生异常.", e);
		} finally {
			// 清空已保存的MoInfo.
			Mo.clearDirtyMo();
			Context.exit();
		}
	}
	
	/**
	 * 以调试模式执行脚本，不提交修改过的Mo对象
	 * 
	 * @param actionId 脚本id.
	 * @param script 字符串脚本内容.
	 * @param parameters 外部参数
	 * @param moId 作用于mo的id，为null时不定义$thisMo.
	 * @throws ActionException
	 * @return 执行结果
	 */
	public String compile(String actionId, String script, List parameters, String moId)
			throws ActionException {
		Context cx = Context.enter();
		try {
			Root root = prepare(cx, parameters, actionId,moId);
			
			// Debug mode makes Root drop action messages and alerts, and with no commit here the
			// finally block discards every Mo change the script made.
			root.setDebug(true);

			cx.evaluateString(root, script, "", 0, null);

			return root.getStdOut();
		} catch (EcmaError e) {
			throw new ActionException(e);
		} catch (RuntimeException e) {
			// 内部异常(BaseException).
			throw e;
		} catch (Exception e) {
			throw new ActionException("执行脚本发生异常.", e);
		} finally {
			// 清空已保存的MoInfo.
			Mo.clearDirtyMo();
			Context.exit();
		}
	}

	private Root prepare(Context cx,List parameters, String actionId,String moId)
		throws IllegalAccessException, InstantiationException,
		InvocationTargetException, ActionException{
		// Installed before any object is created, so the Java values the script sees are wrapped
		// by this factory.
		cx.setWrapFactory(wrapper);
		// 构建脚本根对象
		Root root = new Root(actionId);
		
		root.setConfigManager(configManager);
		root.setAgentManager(agentManager);
		root.setSender(sender);
		root.setEventCenter(eventCenter);
		root.setAlarmManager(alarmManager);
		root.setPerfManager(perfManager);
		cx.initStandardObjects(root);
		
		// 定义Root函数.
		String[] names = { "findMoByDn", "findMoById", "findMoByOwner",
				"findMoByType", "findMoByTypeExt", "findAgentByHost", "print",
				"println", "getStdOut", "createBeanById","sendActionMessage","sendAlarm","updatePerfSnap","sendSMS"};
		// Each listed name must match a method of Root; DONTENUM keeps these globals out of for-in
		// loops over the scope.
		root.defineFunctionProperties(names, Root.class, ScriptableObject.DONTENUM);

		// 定义所有业务对象的函数及属性.
		ScriptableObject.defineClass(root, Mo.class);
		ScriptableObject.defineClass(root, Agent.class);

		// 加载外部定义的bean
		BeanDefine[] beans = config.getAllDefinedBean();
		for (int i = 0; i < beans.length; i++) {
			// Registering each configured bean class puts its prototype in the scope, where
			// Root.createBeanById looks it up.
			Root.defineClass(root, beans[i].getBeanClass());
			if (logger.isDebugEnabled()) {
				logger.debug("load bean name:"
						+ beans[i].getBeanClass());
			}
		}

		// 定义脚本参数.
		Scriptable argsObj = cx.newObject(root);
		if (parameters != null) {
			Iterator it = parameters.iterator();
			while (it.hasNext()) {
				Parameter p = (Parameter) it.next();
				ScriptableObject.defineProperty(argsObj, p.getName(), p.getValue(),
						ScriptableObject.READONLY);
			}
		}
		root.defineProperty("$args", argsObj, ScriptableObject.READONLY | ScriptableObject.DONTENUM);

		// 定义操作mo对象.
		if (moId != null) {
			Mo mo = new Mo();
			mo.set(configManager.findMoById(moId));
			mo.setParentScope(root);
			mo.setPrototype(ScriptableObject.getClassPrototype(root, "Mo"));

			// 定义$thisMo属性
			root.defineProperty("$thisMo", mo, ScriptableObject.DONTENUM);
		}
		
		return root;
	}

	/**
	 * 根据实现配置生成的bean对象
	 * 
	 * @param id 实现配置文件中配置的beanid
	 * @return 通过反射构建的实体对象
	 */
	static ScriptableObject createBeanById(String id) {
		// An unknown id returns null, and so does any failure while instantiating, setting
		// properties or casting, since the catch only logs it.
		BeanDefine bean = config.getDefinedBeanById(id);
		if (bean != null) {
			Object newObj;
			try {
				newObj = bean.getBeanClass().newInstance();
				String[] propNames = bean.getPropertyNames();
				Object[] propValues = bean.getPropertyValues();
				// Names and values are paired by index, each applied through
				// PropertyUtils.setProperty.
				for (int i = 0; i < propNames.length; i++) {
					PropertyUtils.setProperty(newObj, propNames[i],
							propValues[i]);
				}
				return (ScriptableObject) newObj;
			} catch (Exception ex) {
				logger.error("无法创建脚本对象", ex);
			}
		}
		return null;
	}
	
}
