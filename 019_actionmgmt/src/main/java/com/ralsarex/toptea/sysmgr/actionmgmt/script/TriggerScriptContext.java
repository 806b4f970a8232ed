/*
 * Runs one trigger script in Rhino against a freshly built top-level scope. The four manager
 * setters are called before exec. exec enters a Context, and prepare builds a TriggerRoot that
 * carries those managers, registers the finder and print functions and the Mo class, exposes the
 * parameters as $args and the target MO as $thisMo. The script is then wrapped in a function and
 * evaluated. Modified MOs are committed only after evaluation completes without an exception,
 * while the dirty set is cleared and the context exited on every path.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.sysmgr.actionmgmt.ActionException;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 保存执行触发器时闭包数据（或者称为脚本执行的上下文），例如各种Manager等。
 * 每当执行一次触发器，就新生成一个闭包数据
 */
public class TriggerScriptContext {
	
	// 以下4个Manager变量对应4个Bean，用于每个触发器执行前进行设置
	private ConfigManager configManager;
	private AlarmManager alarmManager;
	private PerformanceManager perfManager;
	private AgentManager agentManager;
	/**
	 * A single WrapTrigger is shared by every exec call on this instance and is installed on each
	 * new Context in prepare, so MoInfo values returned to scripts arrive as Mo objects.
	 */
	private WrapTrigger wrapper = new WrapTrigger();

	/**
	 * @param agentManager the agentManager to set
	 */
	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	/**
	 * @param configManager the configManager to set
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * @param alarmManager the alarmManager to set
	 */
	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	/**
	 * @param perfManager the perfManager to set
	 */
	public void setPerfManager(PerformanceManager perfManager) {
		this.perfManager = perfManager;
	}
	
	/**
	 * 执行特定的触发器
	 * @param script 触发器脚本内容
	 * @param parameters 参数列表
	 * @param moId 对应的MO的ID
	 * @return 执行结果
	 */
	public boolean exec(String script, List parameters, String moId) {
		// Context.enter binds a Rhino context to the current thread; the matching Context.exit is
		// in the finally block, so it runs even when prepare or evaluation throws.
		Context cx = Context.enter();
		try {
			TriggerRoot root = prepare(cx, parameters, moId);
			root.setDebug(false);
			// A null or empty script counts as success without being evaluated, but prepare has
			// already run, so a failure there still returns false through the catch.
			if (script == null || script.equals("")) {
				return true;
			}
			/*
			 * 将触发器脚本内容拼装到一个函数中执行，这样可以使用return返回一个值。
			 */
			StringBuilder fun = new StringBuilder();
			// Wrapping the body in a function lets the script use a top-level return. For example,
			// "return x > 1;" becomes function a(){ return x > 1; } a();, and the value of a()
			// becomes the evaluation result.
			fun.append("function a(){\n");
			fun.append(script);
			fun.append("\n}\n a();");
			/*
			 * 执行触发器脚本，获取结果
			 */
			Object result = cx.evaluateString(root, fun.toString(), "", 0, null);
			/*
			 * 提交所有脚本中修改过的Mo
			 */
			TMo.commitDirtyMo();
			// Only a real Boolean counts. A script returning 1, "true" or nothing (undefined)
			// yields false. The commit above has already happened by this point, so MO changes
			// persist whatever the result.
			if (!(result instanceof Boolean)) {
				return false;
			}
			return (Boolean) result;
		} catch (Exception e) {
			// TRAP Rhino的异常，可能是由于脚本有错误或者得到的参数与希望的不一致
			return false;
		} finally {
			// 清除修改过Mo
			TMo.clearDirtyMo();
			// 退出脚本环境
			Context.exit();
		}
	}

	/**
	 * The order matters. The wrap factory is set before anything is wrapped, and
	 * initStandardObjects makes root a top-level scope, which TriggerRoot.getRoot relies on when
	 * it looks up the scope from inside a script call. Any exception thrown here ends in exec's
	 * catch and gives false.
	 */
	private TriggerRoot prepare(Context cx, List parameters, String moId) throws IllegalAccessException, InstantiationException, InvocationTargetException, ActionException {
		cx.setWrapFactory(wrapper);
		/*
		 * 用于保存脚本执行相关数据
		 */
		TriggerRoot root = new TriggerRoot();
		root.setConfigManager(configManager);
		root.setAgentManager(agentManager);
		root.setAlarmManager(alarmManager);
		root.setPerfManager(perfManager);
		/*
		 * 初始化标准ECMAScript对象
		 */
		cx.initStandardObjects(root);
		
		/*
		 * 本系统提供的根函数，方便脚本中查询配置对象及操作配置对象
		 */
		String[] names = {"findMoByDn",	// 根据DN查询
				"findMoById",		// 根据ID查询
				"findMoByOwner",	// 根据父级查询
				"findMoByType",		// 根据类型查询
				"findMoByTypeExt",		// 根据类型查询（包括扩展类型）
				"findAgentByHost",	// 根据主机查询Agent
				"print"				// 打印
		};
		// DONTENUM keeps these global functions out of for-in enumeration over the global object.
		root.defineFunctionProperties(names, TriggerRoot.class, ScriptableObject.DONTENUM);
		/*
		 * 为Mo对象定义JS类
		 */
		ScriptableObject.defineClass(root, TMo.class);
		/*
		 * 生成脚本环境的全局变量对象，保存参数值
		 */
		Scriptable argsObj = cx.newObject(root);
		// With a null parameter list, $args is still defined, but as an empty object.
		if (parameters != null) {
			for (Iterator it = parameters.iterator(); it.hasNext(); ) {
				Parameter param = (Parameter) it.next();
				// Each parameter becomes a read-only property of $args, so a script can read
				// $args.name but cannot reassign it.
				ScriptableObject.defineProperty(argsObj, param.getName(), param.getValue(), ScriptableObject.READONLY);
			}
		}
		/*
		 * 保存参数对象到全局变量
		 */
		root.defineProperty("$args", argsObj, ScriptableObject.READONLY + ScriptableObject.DONTENUM);
		
		/*
		 * 脚本执行相关的对象
		 * 		$thisMo：当前执行触发器的Mo对象
		 */
		// 生成$thisMo对象
		if (moId != null) {
			// $thisMo is defined only when moId is non-null, and it is attached to the "Mo"
			// prototype that must already be registered on root by the defineClass call above.
			TMo mo = new TMo();
			mo.set(configManager.findMoById(moId));
			mo.setParentScope(root);
			mo.setPrototype(ScriptableObject.getClassPrototype(root, "Mo"));
			root.defineProperty("$thisMo", mo, ScriptableObject.DONTENUM);
		}
		return root;
	}
}
