/*
 * Exposes an action's services to Rhino scripts as the global scope object. ScriptContext wires
 * the managers, sender and event center in through the setters, then registers selected static
 * methods and the print helpers as script functions. Each static script function finds this object
 * again through getRoot, converts its JavaScript arguments with Context.toString or toNumber, and
 * forwards the call to the matching manager. Script output builds up in a buffer that the runner
 * reads back with getStdOut after evaluation. The debug flag, set before evaluation, turns the two
 * event-sending methods into no-ops.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.ConcreteSender;
import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMessage;
import com.ralsarex.toptea.sysmgr.actionmgmt.ISimpleEventCenter;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;

import java.sql.Timestamp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 顶层脚本对象.
 *
 */
public class Root extends ScriptableObject {

	/**
	 * Collects everything print and println write; nothing here clears it, so one Root instance
	 * holds the output of one evaluation.
	 */
	private StringBuffer stdout = new StringBuffer();

	/**
	 * Chosen once in the constructor: the JVM line.separator property, or "\n" when that property
	 * is missing or empty.
	 */
	private String lineSeparator;

	// 环境变量
	private ConfigManager configManager;

	private AlarmManager alarmManager;

	private PerformanceManager perfManager;

	private AgentManager agentManager;

	private ConcreteSender sender;

	private ISimpleEventCenter eventCenter;

	//脚本id
	private String actionId;

	/**
	 * When true, sendActionMessage and alert return at once without building or sending any
	 * message.
	 */
	private boolean debug = false;

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public ConcreteSender getSender() {
		return sender;
	}

	public void setSender(ConcreteSender sender) {
		this.sender = sender;
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	public PerformanceManager getPerfManager() {
		return perfManager;
	}

	public void setPerfManager(PerformanceManager perfManager) {
		this.perfManager = perfManager;
	}

	public AgentManager getAgentManager() {
		return agentManager;
	}

	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	public void setEventCenter(ISimpleEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	public ISimpleEventCenter getEventCenter() {
		return eventCenter;
	}

	public String getActionId() {
		return actionId;
	}

	public String getClassName() {
		return "Root";
	}
	
	/**
	 * Works because ScriptContext.prepare makes a Root the global object through
	 * initStandardObjects; the cast throws ClassCastException if the top-level scope of thisObj is
	 * some other object.
	 */
	public static Root getRoot(Scriptable thisObj) {
		return (Root) ScriptableObject.getTopLevelScope(thisObj);
	}

	private Root() {
		lineSeparator = System.getProperty("line.separator");
		if (lineSeparator == null || lineSeparator.length() == 0)
			lineSeparator = "\n";
	}

	public Root(String actionId) {
		this();
		this.actionId = actionId;
	}

	public void jsConstructor() {

	}
	
	/**
	 * 在脚本中执行sendSMS函数发送一条短信<br>
	 * 参数依次为号码、短信内容；发送异常时抛出BaseException
	 */
	public static void sendSMS(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {
		// With fewer than two arguments the call does nothing and reports nothing, and arguments
		// past the second are ignored; the number becomes a one-element recipient array.
		if (args.length > 1) {
			try {
				getRoot(thisObj).getSender().send(new SmsMessage(
						new String[] { Context.toString(args[0]) },
						Context.toString(args[1])));
			} catch (SendException ex) {
				// Send failures reach the runner as an unchecked BaseException, which
				// ScriptContext.exec and compile rethrow unchanged.
				throw new BaseException(ex);
			}
		}
	}

	public static ScriptableObject createBeanById(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {
		// Returns null both when no id is given and when ScriptContext.createBeanById cannot build
		// the bean.
		if (args.length > 0) {
			ScriptableObject obj = ScriptContext
					.createBeanById(Context.toString(args[0]));
			if (obj != null) {
				obj.setParentScope(thisObj);
				// The prototype is looked up under the same string that served as the bean id, so
				// one is attached only when a class registered in this scope uses that id as its
				// class name; otherwise getClassPrototype yields null.
				obj.setPrototype(ScriptableObject.getClassPrototype(thisObj,
						Context.toString(args[0])));
			}
			return obj;
		}
		return null;
	}

	/**
	 * 由根对象提供ConfigManager的查询函数
	 */
	public static MoInfo[] findMoByType(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		// Like the other lookups below, a call with no argument returns null without touching
		// ConfigManager.
		if (args.length > 0) {
			return getRoot(thisObj).getConfigManager().findMoByType(
					Context.toString(args[0]));
		}
		return null;
	}

	/**
	 * 根据类型查询mo对象
	 */
	public static MoInfo[] findMoByTypeExt(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		if (args.length > 0) {
			return getRoot(thisObj).getConfigManager().findMoByTypeExt(
					Context.toString(args[0]));
		}
		return null;
	}

	/**
	 * 根据owner查找下属所有mo，可加上第二个参数MetaType名称，限制查询结果的 MetaType类型
	 */
	public static MoInfo[] findMoByOwner(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		if (args.length > 0) {
			Object ownerId = null;
			// The owner may be a Mo, a MoInfo or anything convertible to an id string; the first
			// two are reduced to their dot id.
			if (args[0] instanceof Mo) {
				ownerId = ((Mo) args[0]).get().getDotId();
			} else if (args[0] instanceof MoInfo) {
				ownerId = ((MoInfo) args[0]).getDotId();
			} else {
				ownerId = args[0];
			}

			// One argument searches all children of the owner, and a second narrows them by
			// MetaType name; three or more arguments fall through, so findMoByOwner("12", "Host",
			// x) returns null.
			if (args.length == 1) {
				return getRoot(thisObj).getConfigManager().findMoByOwnerMo(
						Context.toString(ownerId));
			} else if (args.length == 2) {
				return getRoot(thisObj).getConfigManager().findMoByOwnerMo(
						Context.toString(ownerId), Context.toString(args[1]));
			}
		}
		return null;
	}

	public static MoInfo findMoByDn(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		if (args.length > 0) {
			return getRoot(thisObj).getConfigManager().findMoByDn(
					Context.toString(args[0]));
		}
		return null;
	}

	public static MoInfo findMoById(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		if (args.length > 0) {
			return getRoot(thisObj).getConfigManager().findMoById(
					Context.toString(args[0]));
		}
		return null;
	}

	/**
	 * 根据Host对象查询Agent.<br>
	 * 第一个参数可为Mo、MoInfo或mo编号；若mo类型为ResourceGroup，
	 * 则取其host属性作为主机id.
	 * 
	 * @return Agent对象，找不到时返回null
	 */
	public static Agent findAgentByHost(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		if (args.length > 0) {
			Object hostId = null;
			MoInfo mo = null;
			if (args[0] instanceof Mo) {
				String moId = ((Mo) args[0]).get().getDotId();
				mo = getRoot(thisObj).getConfigManager().findMoById(moId);
			} else if (args[0] instanceof MoInfo) {
				mo = (MoInfo) args[0];
			} else {
				String moId = Context.toString(args[0]);
				mo = getRoot(thisObj).getConfigManager().findMoById(moId);
			}
			// For a ResourceGroup the lookup key is the value of its host attribute; any other mo
			// type is treated as the host itself, so its own dot id is the key.
			if (mo.getType().getType().equals("ResourceGroup")) {
				hostId = mo.getAttribute("host");
			} else {
				hostId = mo.getDotId();
			}
			// When no agent is registered for the host id, the method returns null instead of a
			// script Agent.
			RemoteAgent ra = (RemoteAgent) (getRoot(thisObj).getAgentManager()
					.getAgent(Context.toString(hostId)));
			if (ra != null) {
				Agent agent = new Agent();
				agent.setRemoteAgent(ra);
				agent.setHostId(Context.toString(hostId));
				// The Agent joins the caller's scope and gets the prototype registered under
				// "Agent" by ScriptContext.prepare, so script code can call its functions.
				agent.setParentScope(thisObj);
				agent.setPrototype(ScriptableObject.getClassPrototype(thisObj,
						"Agent"));
				return agent;
			}
		}
		return null;
	}

	/**
	 * 发送告警事件
	 * 
	 * @param args 5个参数,与参数顺序依次为mo编号、告警类型名、告警名、 告警级别、描述
	 * 
	 */
	public static String sendAlarm(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		// With fewer than five arguments nothing is sent and null is returned; extra arguments are
		// ignored.
		if (args.length > 4) {
			EventInfo event = new EventInfo();
			event.setMoId(Context.toString(args[0]));
			event.setSource(Context.toString(args[1]));
			event.setCode(Context.toString(args[2]));
			// The level is truncated toward zero by the int cast: 2.9 becomes grade 2, and a
			// non-numeric string gives NaN, which casts to 0.
			event.setGrade((int) Context.toNumber(args[3]));
			event.setContent(Context.toString(args[4]));
			event.setTime(System.currentTimeMillis());
			try {
				return getRoot(thisObj).getAlarmManager().alert(event);
			} catch (Exception ex) {
				// Failures are rethrown as a script runtime exception; throwAsScriptRuntimeEx
				// always throws, so the following return only satisfies the compiler.
				Context.throwAsScriptRuntimeEx(ex);
				return null;
			}
		}
		return null;
	}

	/**
	 * 更新特设性能实时数据<br>
	 * 更新某mo实时性能定义名和值及采集时间，如：
	 * updatePerfSnap("4343","hot","5");
	 * @param args 3个参数,与参数顺序依次为mo编号、性能名、性能值
	 */
	public static void updatePerfSnap(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		if (args.length > 2) {
			String moId = Context.toString(args[0]);
			String[] perfNames = new String[] { Context.toString(args[1]) };
			// The snapshot holds exactly one name and one row with one value, always stored as a
			// string: updatePerfSnap("4343", "hot", 5) yields names ["hot"] and values [["5"]].
			Object[][] perfValues = new Object[1][perfNames.length];
			perfValues[0] = new Object[] { Context.toString(args[2]) };
			Performance perf = new Performance();
			perf.setMoId(moId);
			perf.setNames(perfNames);
			perf.setValues(perfValues);
			perf.setTime(System.currentTimeMillis());
			getRoot(thisObj).getPerfManager().updateSnap(perf);
		}
	}

	/**
	 * print and println are in ScriptContext.prepare's function list, so script output lands in
	 * this buffer rather than on the console.
	 */
	public void print(String str) {
		stdout.append(str);
	}

	public void println(String str) {
		stdout.append(str);
		stdout.append(lineSeparator);
	}

	public String getStdOut() {
		return stdout.toString();
	}

	/**
	 * 发送脚本事件消息<br>
	 * 该事件交由eventCenter发送，调试模式下不发送
	 * @param message 消息内容
	 * @param catagory 消息类别
	 */
	public void sendActionMessage(String message, String catagory) {
		if (debug){
			return;
		}
		// The Root itself is the event source and its action id tags the message; category may be
		// null, as TopteaScriptableObject.sendMessage(String) passes.
		ActionMessage event = new ActionMessage(this, this.getActionId(), message);
		
		event.setCategory(catagory);
		event.setTime(new Timestamp(System.currentTimeMillis()));
		event.setSaveToDb(true);
		eventCenter.sendMessage(event);
	}

	/**
	 * 发送脚本提示事件<br>
	 * 该事件交由eventCenter发送，调试模式下不发送
	 * @param message 消息内容
	 */
	public void alert(String message) {
		if (debug){
			return;
		}
		// Unlike sendActionMessage, no category is set and the message is marked not to be saved
		// to the database.
		ActionMessage event = new ActionMessage(this, this.getActionId(), message);
		event.setSaveToDb(false);
		eventCenter.sendMessage(event);
	}

}
