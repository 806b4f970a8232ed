/*
 * Serves as the global scope of each script run. ScriptContextImpl.prepare creates a new Root for
 * every execution and injects the config manager, agent manager and message sender. It registers
 * the static methods below as global functions, using Rhino's variadic signature of Context, this
 * object, argument array and function. Each of these functions finds the Root again through
 * getRoot and delegates to one of the injected managers. Mo and Agent also reach these managers
 * through getRoot. Most lookups return null when called without arguments.
 */
package com.ralsarex.toptea.sysmgr.script.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * <p>
 * 根对象。为 {@link Scriptable} 操作提供切入点。
 * </p>
 * 
 * <p>
 * 该类扩展 {@link ScriptableObject}，提供管理对象（<code>Mo</code>）,代理（
 * <code>Agent</code>）
 * 及其他部分操作对象的访问，以及减轻编写Rhino
 * 脚本的部分操作。
 * </p>
 * 
 * <p />
 * 
 * <p>
 * 类提供的方法有：
 * <ul>
 * <li><b>获取管理对象（Mo）:</b>
 * {@linkplain #findMoByDn findMoByDn},{@linkplain #findMoById findMoById},{@linkplain #findMoByOwner findMoByOwner},
 * {@linkplain #findMoByType findMoByType},{@linkplain #findMoByTypeExt findMoByTypeExt}</li>
 * <li><b>获取代理:</b> {@linkplain #findAgentByHost findAgentByHost}
 * <li><b>发送短信:</b> {@linkplain #sendSMS sendSMS}.</li>
 * </ul>
 * <p>
 * 
 * @see ScriptableObject
 * @see com.ralsarex.toptea.sysmgr.script.impl.Agent
 * @see com.ralsarex.toptea.sysmgr.script.impl.Mo
 */
public class Root extends ScriptableObject
{
	private static final long serialVersionUID = 8153571226267737355L;

	/**
	 * Used by the Mo lookups here, and by Mo for reads, updates and state changes.
	 */
	private ConfigManager configManager;

	/**
	 * Used by findAgentByHost for lookups and by Agent to submit commands.
	 */
	private AgentManager agentManager;

	/**
	 * Used only by sendSMS.
	 */
	private ConcreteSender sender;

	public ConcreteSender getSender()
	{
		return sender;
	}

	public void setSender(ConcreteSender sender)
	{
		this.sender = sender;
	}

	public ConfigManager getConfigManager()
	{
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	public AgentManager getAgentManager()
	{
		return agentManager;
	}

	public void setAgentManager(AgentManager agentManager)
	{
		this.agentManager = agentManager;
	}

	public String getClassName()
	{
		return "Root";
	}

	/**
	 * Walks the parent chain to the top scope. The cast holds for objects whose scope chain ends
	 * in a Root built by prepare; any other top scope causes a ClassCastException.
	 */
	public static Root getRoot(Scriptable thisObj)
	{
		return (Root) ScriptableObject.getTopLevelScope(thisObj);
	}

	/**
	 * 以短信的方式通知用户。<br />
	 * 
	 * <p>
	 * 第一个参数为接收短信的号码，第二个参数为短信内容。
	 * </p>
	 * 
	 */
	public static void sendSMS(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		// With fewer than two arguments nothing is sent and no error is raised. Arguments beyond
		// the second are ignored, and the message has exactly one recipient.
		if (args.length > 1)
		{
			try
			{
				getRoot(thisObj).getSender().send(
						new SmsMessage(new String[] { Context.toString(args[0]) }, Context
								.toString(args[1])));
			}
			catch (SendException ex)
			{
				// The checked send failure is rethrown unchecked so that it ends the script.
				throw new BaseException(ex);
			}
		}
	}

	/**
	 * 根据 <code>Mo</code> 类型查找Mo。
	 * 
	 * @param args
	 *            第一个参数为待查询的 <code>Mo</code> 类型
	 * @return <code>Mo</code> 对象的数组
	 */
	public static MoInfo[] findMoByType(Context cx, Scriptable thisObj, Object[] args,
			Function funObj)
	{
		// The type is converted with Context.toString, so a number 3 becomes "3".
		if (args.length > 0)
		{
			return getRoot(thisObj).getConfigManager().findMoByType(Context.toString(args[0]));
		}
		else
		{
			return null;
		}
	}

	/**
	 * 根据 <code>Mo</code>
	 * 类型查找Mo，委托给配置管理器的 <code>findMoByTypeExt</code>。
	 * 
	 * @param args
	 *            第一个参数为待查询的 <code>Mo</code> 类型
	 * @return <code>Mo</code> 对象的数组
	 */
	public static MoInfo[] findMoByTypeExt(Context cx, Scriptable thisObj, Object[] args,
			Function funObj)
	{
		if (args.length > 0)
		{
			return getRoot(thisObj).getConfigManager().findMoByTypeExt(Context.toString(args[0]));
		}
		else
		{
			return null;
		}
	}

	/**
	 * 根据所有者查找 <code>Mo</code> 对象的数组。方法返回以 owner 作为所有者的所有 <code>Mo</code>
	 * 对象。<br />
	 * 第一个参数为所有者（<code>Mo</code>、<code>MoInfo</code> 或其id），可选的第二个参数一并传给配置管理器。
	 * 
	 * @param args
	 *            所有者及可选的附加条件
	 * @return 一个包含 <code>Mo</code> 对象的数组
	 */
	public static MoInfo[] findMoByOwner(Context cx, Scriptable thisObj, Object[] args,
			Function funObj)
	{
		if (args.length > 0)
		{
			Object ownerId = null;
			// The owner is turned into an id: a Mo gives its wrapped object's dot id, a MoInfo
			// gives its dot id, and any other value is passed through Context.toString.
			if (args[0] instanceof Mo)
			{
				ownerId = ((Mo) args[0]).get().getDotId();
			}
			else if (args[0] instanceof MoInfo)
			{
				ownerId = ((MoInfo) args[0]).getDotId();
			}
			else
			{
				ownerId = args[0];
			}
			// One argument queries by owner only; two pass the second as an extra text condition.
			// Three or more arguments fall through to null.
			if (args.length == 1)
			{
				return getRoot(thisObj).getConfigManager().findMoByOwnerMo(
						Context.toString(ownerId));
			}
			else if (args.length == 2)
			{
				return getRoot(thisObj).getConfigManager()
						.findMoByOwnerMo(Context.toString(ownerId),
								Context.toString(args[1]));
			}
		}
		return null;
	}

	/**
	 * 由dn查找 <code>Mo</code>
	 * 
	 * @param args
	 *            第一个参数为dn
	 * @return 管理对象的相关信息
	 */
	public static MoInfo findMoByDn(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		if (args.length > 0)
		{
			return getRoot(thisObj).getConfigManager().findMoByDn(Context.toString(args[0]));
		}
		return null;
	}

	/**
	 * 由id查找 <code>Mo</code>
	 * 
	 * @param args
	 *            第一个参数为id
	 * @return 管理对象的相关信息
	 */
	public static MoInfo findMoById(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		if (args.length > 0)
		{
			return getRoot(thisObj).getConfigManager().findMoById(Context.toString(args[0]));
		}
		return null;
	}

	/**
	 * 查找远程代理。<br />
	 * 如果指定的Mo是一个资源组，本方法以其
	 * <code>host</code>属性值作为主机ID查找代理；否则以该Mo的 <code>ID</code>
	 * 作为主机ID。找不到代理时返回 <code>null</code>。
	 * 
	 * @param args
	 *            第一个参数为 <code>Mo</code>、<code>MoInfo</code> 或其id
	 * @return 代理
	 */
	public static Agent findAgentByHost(Context cx, Scriptable thisObj, Object[] args,
			Function funObj)
	{
		if (args.length > 0)
		{
			Object hostId = null;
			MoInfo mo = null;
			// A Mo is looked up again by id, so its buffered changes are not part of the MoInfo
			// used here.
			if (args[0] instanceof Mo)
			{
				String moId = ((Mo) args[0]).get().getDotId();
				mo = getRoot(thisObj).getConfigManager().findMoById(moId);
			}
			else if (args[0] instanceof MoInfo)
			{
				mo = (MoInfo) (args[0]);
			}
			else
			{
				// Java objects returned by the other lookups usually reach scripts wrapped by the
				// wrap factory, so they are unwrapped first. Any remaining value is cast to String
				// and treated as an id.
				Object arg = (args[0] instanceof Wrapper) ? ((Wrapper) args[0]).unwrap() : args[0];
				if (arg instanceof MoInfo)
				{
					mo = (MoInfo) arg;
				}
				else
				{
					String moId = (String) (arg);
					mo = getRoot(thisObj).getConfigManager().findMoById(moId);
				}
			}
			// For a ResourceGroup, the agent is found by its "host" attribute; for example, a
			// group whose host attribute names another object's id uses that object's agent. For
			// any other type, the object's own dot id is the host id.
			if (mo.getType().getType().equals("ResourceGroup"))
			{
				hostId = mo.getAttribute("host");
			}
			else
			{
				hostId = mo.getDotId();
			}
			RemoteAgent ra = (RemoteAgent) getRoot(thisObj).getAgentManager().getAgent(
					Context.toString(hostId));
			// With no agent registered for the host id, the function returns null.
			if (ra != null)
			{
				Agent agent = new Agent();
				agent.setRemoteAgent(ra);
				agent.setHostId(Context.toString(hostId));
				// Agent has no script-side construction, so the scope and the prototype registered
				// by defineClass in prepare are set by hand to make exec and currentTime callable.
				agent.setParentScope(thisObj);
				agent.setPrototype(ScriptableObject.getClassPrototype(thisObj, "Agent"));
				return agent;
			}
		}
		return null;
	}
}
