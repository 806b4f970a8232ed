/*
 * Runs metadata-defined operation scripts against managed objects and lets clients poll their
 * progress. exec registers an OperListener under the topic "<flowId>_<moId>" and turns the
 * parameter text into Properties. It then finds the object's type method and runs its script
 * through scriptContext. getListener later gathers the buffered output of every listener in a flow
 * and removes those that have finished. getParameters exposes a method's parameter definitions.
 */
package com.ralsarex.toptea.sysmgr.opt.base.opr;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MethodMetadata;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.EventCenter;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.script.ScriptContext;
import com.ralsarex.toptea.sysmgr.script.ScriptManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;

public class OperCommand {
	private org.apache.commons.logging.Log logger=LogFactory.getLog(this.getClass());
	private ConfigManager configmanager = null;
	public void setConfigmanager(ConfigManager _configmanager) {
		configmanager = _configmanager;
	}




	public ConfigManager getConfigmanager() {
		return configmanager;
	}

	private EventCenter eventCenter;

	
	public void setEventCenter(EventCenter _eventCenter) {
		eventCenter = _eventCenter;
	}




	public EventCenter getEventCenter() {
		return eventCenter;
	}


	private TopicEventCenter topicEventCenter = null;

	private ScriptContext scriptContext;
	public void setTopicEventCenter(TopicEventCenter _topicEventCenter) {
		topicEventCenter = _topicEventCenter;
	}

	public TopicEventCenter getTopicEventCenter() {
		return topicEventCenter;
	}

	public void setScriptContext(ScriptContext _scriptContext) {
		scriptContext = _scriptContext;
	}

	public ScriptContext getScriptContext() {
		return scriptContext;
	}
	
	private ScriptManager scriptManager = null;

	private BusinessLogger businessLogger;

	
	public void setScriptManager(ScriptManager _scriptManager) {
		scriptManager = _scriptManager;
	}




	public ScriptManager getScriptManager() {
		return scriptManager;
	}

	public void setBusinessLogger(BusinessLogger _businessLogger) {
		businessLogger = _businessLogger;
	}
	
	/**
	 * @param typeId：类型ID
	 * @param operId：操作ID
	 * @return 操作参数
	 */
	public MethodMetadata.Parameter[] getParameters(String typeId, String operId) {
		// Returns null for null arguments or an unknown type or method, and also when the lookup
		// throws.
		if (typeId == null || operId == null)
			return null;
		MethodMetadata.Parameter[] para = null;
		try {
			MetadataInfo mdi = configmanager.findMetadataByType(typeId);
			if (mdi == null)
				return null;
			MethodMetadata mmd = mdi.getMethod(operId);
			if (mmd == null)
				return null;
			para = mmd.getParameters();
		} catch (Exception e) {
			logger.error(new StringBuilder().append("获取操作需要的参数：").append(
					e.getMessage()).toString());
		}
		return para;
	}
	
	/**
	 * @param moId：元对象ID
	 * @param operId：操作ID
	 * @param flowId：流程ID
	 * @param parameters：输入参数
	 */
	public  void exec(String moId, String operId, String flowId, String parameters) {
		// Example: flowId "f1" and moId "42" give "f1_42", which is both the topic and the
		// listener id that getListener later matches and splits.
		String listenerKey = new StringBuilder().append(flowId).append("_").append(moId).toString();
		if (moId == null||operId == null||flowId == null)
			return;
		OperListener listener= new OperListener(listenerKey);
		// The listener is registered before the script runs so that events published during
		// execution are captured.
		topicEventCenter.addListener(listenerKey, listener);
		try{
		String script = "";
		Properties pts = new Properties();
		// 转换参数
		if (parameters != null) {
			// Each line is split at its first '=': "a=1\nb=x=y" gives a="1" and b="x=y"; lines
			// without '=' are ignored and a repeated name keeps its last value.
			String[] lines = parameters.split("\n");
			for (int i = 0; i < lines.length; i++) {
				String[] pair = lines[i].split("=", 2);
				if (pair.length == 2)
					pts.put(pair[0], pair[1]);
			}
		}
		// 获得元对象的类型
		MoInfo mi = configmanager.findMoById(moId);
		if (mi == null) {
			topicEventCenter.removeListener(listener);
			return;
		}
		MetadataInfo mdi = mi.getType();
		if (mi == null)
			return;

		// 获得元数据的操作
		MethodMetadata mmd = mdi.getMethod(operId);
		if (mmd == null) {
			topicEventCenter.removeListener(listener);
			return;
		}

		// 判断该操作是同步还是异步
		script = mmd.getScript();
		// A parallel method runs to completion here, and its result is published at once as an
		// OperEventObject, which finishes the listener. Otherwise the script receives topicId and
		// is expected to publish Packets itself.
		if (mmd.isParallel()) {
			Object result = scriptContext.exec(
					moId,
					script, pts);
			String back = Context.toString(result);
			// 发布同步执行的结果
			OperEventObject eventObject = new OperEventObject(this,
					back);
			topicEventCenter.publishEvent(
					listenerKey, eventObject);
		} else {
			// 将主题ID传递给操作脚本
			pts.put("topicId", listenerKey);
			// 异步执行脚本。
			scriptContext.exec(moId, script,
					pts);
		}
		// The business log entry is written only after the script call returns without throwing.
		businessLogger.log("opt.base.opr", moId,
				mmd.getCaption());
		}
		catch (Exception e) {
			// A failure message is published to the same topic, so a polling client sees the
			// operation finish.
			logger.error("",e);
			String back = "执行失败（内部错误）。";
			OperEventObject eventObject = new OperEventObject(this,
					back);
			topicEventCenter.publishEvent(
					listenerKey, eventObject);
		}
	}

	/** 执行多个元对象操作
	 * @param moIds 元对象ID序列
	 * @param operId 操作ID
	 * @param parameters 参数 以多行的形式，参数名=参数值,参数名=参数值的形式
	 */
	public void exec(String[] moIds, String operId, String flowId, String parameters) {
		// Each object runs separately under the shared flowId; a null array does nothing.
		if (moIds != null) {
			for (int i = 0; i < moIds.length; i++) {
				exec(moIds[i], operId, flowId, parameters);
			}
		}
	}
	
	
	public State[] getListener(String flowId){
		Enumeration listeners =topicEventCenter.listeners();
		ArrayList states=new ArrayList();
		ArrayList finishedListeners = new ArrayList();// 保存已执行完的操作
		try{
		while(listeners.hasMoreElements()){
			Listener listener=(Listener)listeners.nextElement();
			// Every listener whose id starts with flowId is cast to OperListener.
			if (listener.getId().startsWith(flowId)){
				OperListener operListener = (OperListener)listener;
				String id = operListener.getId();
				// The object id is taken only when the id splits into exactly two parts: "f1_42"
				// gives "42".
				String[] items = id.split("_");
				String moid="";
				// finish is read before the buffer is drained, so text that arrives between the
				// two reads is still returned in this poll.
				boolean finish = operListener.getFinish();
				String changedString= operListener.getChangedString();
			if (items.length==2) moid=items[1];
			State state=new State();
			// A finished listener reports status 1 and is queued for removal; an unfinished one
			// reports status 0 only if new text arrived since the last poll.
			if (finish) {
				state.setStatus(1);
				finishedListeners.add(listener);
			} else {
				state.setStatus(0);
				if (changedString.length()==0) continue;
			}
			state.setMoid(moid);
			state.setDetail(changedString);
			states.add(state);
			}
		}
		}catch(Exception e){
			logger.error(new StringBuilder().append("获取操作返回的结果:").append(
					e.getMessage()).toString());
		}
		// null means nothing new; finished listeners are removed only after the result array is
		// built.
		if (states.size()==0) return null;
		State[] stateArray=new State[states.size()];
		states.toArray(stateArray);
		for (int i = 0; i < finishedListeners.size(); i++) {
			topicEventCenter.removeListener((Listener)finishedListeners.get(i));
		}
		return stateArray;
	}
}
