package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 触发器脚本最上层的Scope，提供一些系统的工具方法
 */
public class TriggerRoot extends ScriptableObject {
	
	// 以下4个变量对应4个Bean，用于每个触发器执行前进行设置
	private ConfigManager configManager;
	private AlarmManager alarmManager;
	private PerformanceManager perfManager;
	private AgentManager agentManager;

	/**
	 * @return the configManager
	 */
	public ConfigManager getConfigManager() {
		return configManager;
	}

	/**
	 * @param configManager the configManager to set
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * @return the alarmManager
	 */
	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	/**
	 * @param alarmManager the alarmManager to set
	 */
	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	/**
	 * @return the perfManager
	 */
	public PerformanceManager getPerfManager() {
		return perfManager;
	}

	/**
	 * @param perfManager the perfManager to set
	 */
	public void setPerfManager(PerformanceManager perfManager) {
		this.perfManager = perfManager;
	}

	/**
	 * @return the agentManager
	 */
	public AgentManager getAgentManager() {
		return agentManager;
	}

	/**
	 * @param agentManager the agentManager to set
	 */
	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	/**
	 * getStdOut returns this buffer, and print appends to it.
	 */
	private StringBuffer stdout = new StringBuffer();
	private boolean debug = false;
	private String lineSeparator;

	/**
	 * @return the debug
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	@Override
	public String getClassName() {
		// Name Rhino uses for this scriptable class.
		return "TriggerRoot";
	}
	
	/**
	 * 返回输出缓冲区中的内容
	 * @return
	 */
	public String getStdOut() {
		return stdout.toString();
	}
	
	/**
	 * 根据类型查找MO
	 * @param cx 当前环境
	 * @param thisObj this对象
	 * @param args 参数列表
	 * @param funObj 本方法对象
	 * @return 管理对象，多个
	 */
	public static MoInfo[] findMoByType(Context cx, Scriptable thisObj, Object[] args, org.mozilla.javascript.Function funObj) {
		// With no argument this returns null. The first argument is converted with
		// Context.toString, so non-string values are accepted too.
		if (args.length > 0) {
			return getRoot(thisObj).getConfigManager().findMoByType(Context.toString(args[0]));
		}
		return null;
	}
	
	public static MoInfo[] findMoByTypeExt(Context cx, Scriptable thisObj, Object[] args, org.mozilla.javascript.Function funObj) {
		if (args.length > 0) {
			return getRoot(thisObj).getConfigManager().findMoByTypeExt(Context.toString(args[0]));
		}
		return null;
	}

	/**
	 * 根据所属Mo查找下属Mo
	 * @param cx 当前环境
	 * @param thisObj this对象
	 * @param args 参数列表
	 * @param funObj 本方法对象
	 * @return 下属Mo数组
	 */
	public static MoInfo[] findMoByOwner(Context cx, Scriptable thisObj,
			Object[] args, org.mozilla.javascript.Function funObj) {
		if (args.length > 0) {
			Object ownerId = null;
			// Accepts a TMo, a MoInfo, or any value whose string form is an owner id. A TMo or a
			// MoInfo is reduced to its dot id.
			if (args[0] instanceof TMo) {
				ownerId = ((TMo)args[0]).get().getDotId();
			} else if (args[0] instanceof MoInfo) {
				ownerId = ((MoInfo)args[0]).getDotId();
			} else {
				ownerId = args[0];
			}
			// With one argument all owned MOs are looked up. A second argument is passed as a
			// string to the two-argument lookup. Three or more arguments return null.
			if (args.length == 1) {
				return getRoot(thisObj).getConfigManager().findMoByOwnerMo(Context.toString(ownerId));
			} else if (args.length == 2) {
				return getRoot(thisObj).getConfigManager().findMoByOwnerMo(Context.toString(ownerId), Context.toString(args[1]));
			}
		}
		return null;
	}

	/**
	 * 根据DN查找Mo
	 * @param cx 当前环境
	 * @param thisObj this对象
	 * @param args 参数列表
	 * @param funObj 本方法对象
	 * @return 查找到的Mo
	 */
	public static MoInfo findMoByDn(Context cx, Scriptable thisObj, Object[] args, org.mozilla.javascript.Function funObj) {
		if (args.length > 0) {
			return getRoot(thisObj).getConfigManager().findMoByDn(Context.toString(args[0]));
		}
		return null;
	}

	/**
	 * 根据ID查找Mo
	 * @param cx 当前环境
	 * @param thisObj this对象
	 * @param args 参数列表
	 * @param funObj 本方法对象
	 * @return 查找到的Mo
	 */
	public static MoInfo findMoById(Context cx, Scriptable thisObj, Object[] args, org.mozilla.javascript.Function funObj) {
		if (args.length > 0) {
			return getRoot(thisObj).getConfigManager().findMoById(Context.toString(args[0]));
		}
		return null;
	}

	/**
	 * 根据一个Mo对象，得到其所在的主机的Agent对象，根据这个Agent可以在远程服务器上执行命令
	 * @param cx 当前环境
	 * @param thisObj this对象
	 * @param args 参数列表
	 * @param funObj 本方法对象
	 * @return 对应的Agent对象
	 */
	public static Agent findAgentByHost(Context cx, Scriptable thisObj, Object[] args, org.mozilla.javascript.Function funObj) {
		if (args.length > 0) {
			Object hostId = null;
			MoInfo mo = null;
			// A TMo is looked up again by its id through the ConfigManager. Any argument that is
			// neither a TMo nor a MoInfo is cast to String.
			if (args[0] instanceof TMo) {
				String moId = ((TMo)args[0]).get().getDotId();
				mo = getRoot(thisObj).getConfigManager().findMoById(moId);
			} else if (args[0] instanceof MoInfo) {
				mo = (MoInfo) args[0];
			} else {
				String moId = Context.toString(args[0]);
				mo = getRoot(thisObj).getConfigManager().findMoById(moId);
			}
			// For a ResourceGroup the agent is found through the group's host attribute. Any other
			// MO is treated as the host itself, and its own id is used.
			if (mo.getType().getType().equals("ResourceGroup")) {
				hostId = mo.getAttribute("host");
			} else {
				hostId = mo.getDotId();
			}
			
			// The agent manager result is cast to RemoteAgent. When there is no agent for the
			// host, null is returned to the script.
			RemoteAgent ra = (RemoteAgent) getRoot(thisObj).getAgentManager().getAgent(Context.toString(hostId));
			if (ra != null) {
				Agent agent = new Agent();
				agent.setRemoteAgent(ra);
				agent.setHostId(Context.toString(hostId));
				agent.setParentScope(thisObj);
				// Gives the wrapper the script-side Agent prototype so that its methods resolve in
				// scripts.
				agent.setPrototype(ScriptableObject.getClassPrototype(thisObj, "Agent"));
				
				return agent;
			}
		}
		return null;
	}

	/**
	 * 获得脚本的最上层Scope对象
	 * @param thisObj this对象
	 * @return 脚本的最上层Scope对象
	 */
	public static TriggerRoot getRoot(Scriptable thisObj) {
		// This cast works only when the top-level scope is a TriggerRoot, as prepare in
		// TriggerScriptContext builds it.
		return (TriggerRoot) ScriptableObject.getTopLevelScope(thisObj); 
	}
	
	/**
	 * 将内容输出到标准输出
	 * @param message 要输出的内容
	 */
	public void print(String message) {
		// Writes to the process standard output and to the stdout buffer that getStdOut returns.
		System.out.println(message);
		stdout.append(message).append(System.getProperty("line.separator"));
	}
}
