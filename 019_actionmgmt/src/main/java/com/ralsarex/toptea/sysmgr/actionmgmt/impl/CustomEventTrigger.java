/*
 * Matches ActionMapEvents against a topic and key/value pairs taken from the trigger's define XML.
 * isTrigger requires three things: the rule names this trigger, the topics are equal or both null,
 * and every defined key appears in the event message with an equal value. getBindObjectId filters
 * the event's moid by the rule's bind type; for type binding it looks up the object through the
 * context's configManager. replaceParamMacro replaces each parameter value with a value carried by
 * the event.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.impl;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.AbstractTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteRule;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMapEvent;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionTriggerInfo;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.actionmgmt.Utils;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用户可配置的Xml定义类型触发器
 */
public class CustomEventTrigger extends AbstractTrigger {

	public CustomEventTrigger(ActionTriggerInfo triggerInfo) {
		super(triggerInfo);
	}

	@Override
	public boolean isTrigger(ActionExecuteRule rule, Object event) {
		if (!(event instanceof ActionMapEvent))
			return false;
		if(getId()!=null&&getId().equals(rule.getTriggerId()))
		{
			String topic = Utils.getTriggerTopic(this.getDefineXml());
			Map map = Utils.parseXmlToMap(this.getDefineXml());
			ActionMapEvent ame = (ActionMapEvent) event;
			String eventtopic = ame.getTopic();
			Map eventmap = ame.getMessage();
			// The topics match when both are null or when they are equal, so a defined topic never
			// matches a null event topic.
			if(!(topic==null&&eventtopic==null || topic!=null&&topic.equals(eventtopic)))	//若topic不匹配，直接返回false
			{
				return false;
			}
			if (map == null){	//若未定义其他属性，则直接返回ture
				return true;
			}
			Set key = map.keySet();
			if(null == eventmap){	//若定义属性不为空 而Map为空时则返回false
				return false;
			}
			Set eventkey = eventmap.keySet();
			// flag ends true only if every defined key found an equal entry. Example: defined
			// {a=1,b=2} against message {a=1,b=3} gives a match for a but not for b, so the loop
			// stops and false is returned. If the defined map is empty, the loop never runs and
			// flag stays false.
			boolean flag = false;
			for(Iterator it = key.iterator();it.hasNext();){
				flag = false;
				String name = (String)it.next();
				for(Iterator oit = eventkey.iterator();oit.hasNext();){
					String eventname = (String)oit.next();
					if(name.equals(eventname)&&map.get(name).equals(eventmap.get(eventname))){
						flag = true;
						break;
					}
				}
				if(!flag)		//当不匹配时跳出循环
				{
					break;
				}
			}
			if(!flag)
			{
				return false;
			}
			return true;
		}
		return false;
	}
	@Override
	public String getTriggerBind() {
		return null;
	}

	@Override
	public Class getVerifyEventClass() {
		return ActionMapEvent.class;
	}

	public String getBindObjectId(ActionExecuteRule executeRule, Object event) {
		String bid = null;
		// The manager is fetched before the event type is checked, but it is used only for
		// metadata binding.
		ConfigManager cm = (ConfigManager)Context.getContext().getAttribute("configManager");
		if (event instanceof ActionMapEvent) {
			String moid = ((ActionMapEvent)event).getMoid();
			if(moid != null && !"".equals(moid)){
				if(ActionExecuteRule.BIND_MO_EVENT == executeRule.getBindObjectType()){	//绑定对象为系统对象
					bid = moid;
				}else if(ActionExecuteRule.BIND_MO_METADATA == executeRule.getBindObjectType()){	//为设备类型绑定
					MoInfo moinfo = cm.findMoById(moid);
					if(moinfo != null && executeRule.getBindObjectId() != null && !"".equals(executeRule.getBindObjectId())){
						// The bind id is a semicolon list of type names, for example t1;t2. The
						// moid is kept when the object's type equals any entry.
						String[] id = executeRule.getBindObjectId().split(";");
						for(int i = 0;i<id.length;i++){
							if(moinfo.getType().getType().equals(id[i])){
								bid = moid;
								break;
							}
						}
					}
				}else if(ActionExecuteRule.BIND_MO_ID == executeRule.getBindObjectType()){	//为多个设备绑定
					if(executeRule.getBindObjectId() != null && !"".equals(executeRule.getBindObjectId())){
						// Here the list holds object ids, which are compared directly with the
						// event moid.
						String[] id = executeRule.getBindObjectId().split(";");
						for(int i = 0;i<id.length;i++){
							if(moid.equals(id[i])){
								bid = moid;
								break;
							}
						}
					}
				}
			}
		}
		return bid;
	}

	public void replaceParamMacro(List parameters, Object event) {
		if (event instanceof ActionMapEvent) {
			//获得传递过来的参数
			List pl = ((ActionMapEvent)event).getParameters();
			// Nothing happens unless both lists are non-empty. Each parameter is updated in place
			// and set back at the same index.
			if(parameters!=null&&pl!=null&&parameters.size()>0&&pl.size()>0){
				for(int i = 0;i<parameters.size();i++){
					Parameter p = (Parameter)parameters.get(i);
					if(p!=null){
						String value = p.getValue();
						p.setValue(parse(value, pl));
						parameters.set(i, p);
					}
				}
			}
		} 
	}
	
	/**
	 * Finds the first '$' and the next '}', and takes the name between them, skipping the
	 * character after '$'. It returns the whole value of the event parameter with that name.
	 * Example: "x${host}y" with host=h1 returns h1, not xh1y. If no name matches, value comes back
	 * unchanged.
	 */
	private String parse(String value, List param) {
		String macvalue = value;
		StringBuffer buffer = new StringBuffer(value);
		int pos = buffer.indexOf("$");
		int e = buffer.indexOf("}", pos);
		if (pos == -1 || e == -1) {
			return buffer.toString();
		} else {
			String name = buffer.substring(pos + 2, e);
			for(int i = 0;i<param.size();i++){
				Parameter p = (Parameter)param.get(i);
				if(name.equals(p.getName())){
					macvalue = p.getValue();
					break;
				}
			}
			return macvalue;
		}
	}
	@Override
	public void xmlStr(){
		
	}
	
}
