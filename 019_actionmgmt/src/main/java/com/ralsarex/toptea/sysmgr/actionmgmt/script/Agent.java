/*
 * Exposes a remote host agent to scripts as the "Agent" object, which gives the host's current
 * time and runs actions on it. exec builds an action order from the script's parameter object plus
 * the stored host id and hands it to the agent manager reached through Root. It then either waits
 * for output packets gathered by a listener or sends the order to a topic and returns at once.
 * hostId and remoteAgent are filled in through the setters.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.event.impl.LifeCycleListener;

import java.util.Date;
import java.util.EventObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class Agent extends ScriptableObject {
	private static final long serialVersionUID = -2062831596052687557L;
	private RemoteAgent remoteAgent;
	private String hostId;
	
	public Agent() {
	}
	
	private void jsConstructor() {		
	}
	
	public String getClassName() {
		return "Agent";
	}
	
	public Date jsGet_currentTime() {		
		return remoteAgent.currentTime();
	}
	/**
	 * Appends packet payloads in arrival order. A packet with null data marks the end of output
	 * and wakes the thread waiting in exec.
	 */
	class ActionListener extends LifeCycleListener {
		StringBuffer data = new StringBuffer();
		boolean finished;
		public boolean accepts(EventObject eo) {
			if (eo instanceof Packet) {
				return true;
			}
			return false;
		}

		public synchronized void onEvent(EventObject eo) {
			Packet p = (Packet)eo;
			if (p.getData() == null) {
				finished = true;
				notify();
			}
			else {
				data.append(p.getData());
			}
		}		
	}
	
	private void fillParameter(Scriptable parameters, ActionOrder ao){
		// Only string ids are copied, so numeric ids such as array indexes are skipped. hostId is
		// set before the script's values, and each value is turned into text with
		// Context.toString.
		Object[] ids = ScriptableObject.getPropertyIds(parameters);
		ao.setParameter("hostId", hostId);
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] instanceof String) {				
				String name = (String)ids[i];
				Object value = ScriptableObject.getProperty(parameters, name);
				String strValue = Context.toString(value); 
				ao.setParameter(name, strValue);
			}
		}
	}
	
	
	public String jsFunction_exec(String actionId, 
			Scriptable parameters, 
			Object topicId) {
		// When the third argument is omitted, the call blocks and returns the collected output.
		// Any topic id sends the order without a listener and returns null.
		if (topicId == Undefined.instance) {			
			ActionListener al = new ActionListener();
			ActionOrder ao = new ActionOrder(actionId, al);
			fillParameter(parameters,ao);			
			
			// The lock is taken before executeAction because onEvent is synchronized on the same
			// listener. The end packet therefore cannot call notify before wait has released the
			// lock.
			synchronized (al) {
				try {
					Root.getRoot(this).getAgentManager().executeAction(ao);
				} catch (AgentException ex) {					
					Context.throwAsScriptRuntimeEx(ex);
				}			
				// There are at most ten one-second waits, about ten seconds in all. The loop
				// leaves early once finished is set.
				for (int i = 0; i < 10; i++) {
					if (al.finished) {
						break;
					}
					try {
						al.wait(1000);
						al.resetCounter();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				// On timeout the call raises a script error instead of returning partial output.
				if (!al.finished) {			
					Context.throwAsScriptRuntimeEx(
							new BaseException("命令执行时间超过10秒, 放弃."));
				}
			}							
			return al.data.toString();
		}
		else {			
			ActionOrder ao = new ActionOrder(actionId,null);
			ao.setTopicId(Context.toString(topicId));
			fillParameter(parameters,ao);
	
			try {
				Root.getRoot(this).getAgentManager().executeAction(ao);
			} catch (AgentException ex) {
				Context.throwAsScriptRuntimeEx(ex);
			}
			return null;
		}			
	}
	
	public RemoteAgent getRemoteAgent() {
		return remoteAgent;
	}

	public void setRemoteAgent(RemoteAgent remoteAgent) {
		this.remoteAgent = remoteAgent;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}
}
