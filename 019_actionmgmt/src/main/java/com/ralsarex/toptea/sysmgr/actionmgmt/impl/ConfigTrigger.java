/*
 * Fires actions when attributes of a managed object change to configured values. xmlStr reads the
 * trigger's define XML and keeps three results: the bind type, the names of the attributes to
 * check, and a JavaScript source. That source ORs one string comparison per attribute, and each
 * comparison's left side is a quoted token. isTrigger accepts an "updateMo" MapEvent, puts each
 * changed attribute's new value into a copy of that source, and evaluates the copy with Rhino.
 * xmlStr must run before isTrigger, because isTrigger reads the fields that xmlStr fills.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.impl;

import com.ralsarex.toptea.sysmgr.actionmgmt.AbstractTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteRule;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionTriggerInfo;
import com.ralsarex.toptea.sysmgr.actionmgmt.Utils;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.MapEvent;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ConfigTrigger extends AbstractTrigger {

	/**
	 * 触发类型参数
	 */
	private String type = "";
	/**
	 * 触发属性名称
	 */
	private String[] checkAttsName = null;
	
	/**
	 * js表达
	 */
	private String expr = "";
	
	public ConfigTrigger(ActionTriggerInfo triggerInfo) {
		super(triggerInfo);
	}

	@Override
	public String getTriggerBind() {
		return type;
	}
	
	@Override
	public void xmlStr(){
		// If the map is empty or its type entry is blank, the type field keeps its previous value.
		Map apMap = Utils.thresholdTriggerParseXmlToMap(getDefineXml());
		if (apMap != null && apMap.size() > 0) {
			String type = (String) apMap.get("type");
			if (type != null && !"".equals(type))
				this.type = type;
		}
		// value and attribute are parallel comma lists, so entry i of value is the expected value
		// for attribute i.
		String[] value = apMap != null && apMap.get("value") != null ? 
				((String) apMap.get("value")).split(",") : null;
		String[] atts = apMap != null && apMap.get("attribute") != null ? 
				((String) apMap.get("attribute")).split(",") : null;
		this.checkAttsName = atts;
		
		// Example: attribute a,b with value 1 builds an if over ( '<token a>'=='1')||( false ); an
		// attribute that has no value at its index never matches.
		if(atts != null){
			expr = "function a(){";
			expr += "if (";
			for ( int i = 0 ; i < atts.length ;i++){
				if(i>0){
					expr +=("||");
				}
				if(value != null && i < value.length && value[i]!=null){
					expr +=("( '示例公司"+atts[i]+"'=='"+value[i]+"')");
				}else{
					expr +=("( false )");
				}
			}
			expr += (") {return true;}else{return false;}} a();");
		}
	}
	@Override
	public boolean isTrigger(ActionExecuteRule rule, Object event) {
		// Only the trigger named by the rule is evaluated. The XML is parsed again here only to
		// require a non-blank type.
		if(getId()!=null&&getId().equals(rule.getTriggerId())){
			Map apMap = Utils.thresholdTriggerParseXmlToMap(getDefineXml());
			String type = apMap != null ? (String) apMap.get("type") : null;
			if (apMap == null || type == null || "".equals(type)) {
				return false;
			}
			if(event instanceof MapEvent){
				// Substitution works on a copy, so the cached expr keeps its tokens for the next
				// event.
				String expr_now = expr; 
				Map map = ((MapEvent)event).getMap();
				if(map.containsKey("type")){
					if("updateMo".equals(map.get("type"))){
						MoInfo newMo = (MoInfo)map.get("newMo");
						MoInfo oldMo = (MoInfo)map.get("oldMo");
						Properties newAtt = newMo.getAttributes();
						Properties oldAtt = oldMo.getAttributes();
						String newValue = "";
						String oldValue = "";
						for(int i = 0 ; checkAttsName != null && i<checkAttsName.length;i++){
							newValue = newAtt.getProperty(checkAttsName[i]);
							oldValue = oldAtt.getProperty(checkAttsName[i]);
							// An attribute is substituted only when both old and new values exist
							// and differ. Otherwise its token stays in the source and is compared
							// as text as it stands.
							if(newValue!=null&&oldValue!=null&&!newValue.equals(oldValue)){
								String attValue = (String)map.get(checkAttsName[i]);
								attValue = attValue == null ? "" : attValue ;
								//转义后再代入js字符串，防止脚本注入
								String safeValue = newValue.replace("\\", "\\\\").replace("'", "\\'")
										.replace("\r", "\\r").replace("\n", "\\n")
										.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
								// The whole quoted token is replaced literally, so '$' and '\' in the
								// escaped value stay as they are.
								expr_now = expr_now.replace("'示例公司"+checkAttsName[i]+"'", "'"+safeValue+"'");
							}
						}
						// Each evaluation enters a Rhino context on this thread, uses a fresh
						// standard scope, and exits the context in finally.
						Context cx = Context.enter(); 
						try { 
						     Scriptable so = cx.initStandardObjects(); 
						  
						     Object result = cx.evaluateString(so, expr_now, "", 1, null); 
						     // If the script result is not a Boolean, it counts as a match.
						     if (!(result instanceof Boolean)) 
						         return true;
						     else{
						    	 return ((Boolean)result).booleanValue();
						     }
						}finally { 
						     Context.exit(); 
						} 
					}
				}
			}
		}
		return false;
	}

	@Override
	public Class getVerifyEventClass() {
		return MapEvent.class;
	}

	public String getBindObjectId(ActionExecuteRule executeRule, Object event) {
		// Returns null unless the event is an "updateMo" MapEvent; in that case it returns the dot
		// id of the new object.
		String moid = null;
		if(event instanceof MapEvent){
			Map map = ((MapEvent)event).getMap();
			if(map.containsKey("type")){
				if("updateMo".equals(map.get("type"))){
					MoInfo newMo = (MoInfo)map.get("newMo");
					moid =  newMo.getDotId();
				}
			}
		}
		return moid;
	}

	/**
	 * This trigger leaves parameters unchanged.
	 */
	public void replaceParamMacro(List parameters, Object event) {
		
	}

}
