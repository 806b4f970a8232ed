/*
 * Fires actions when performance values in a PerformanceEvent meet configured bounds. xmlStr reads
 * the define XML and keeps three results: the bind type, the checked metric names, and a
 * JavaScript source. That source ORs one test per metric, and each test reads a quoted token.
 * isTrigger takes the first-row value of each head name in the event, puts escaped values into a
 * copy of the source, and evaluates the copy with Rhino. getBindObjectId and replaceParamMacro
 * work from the first PerformanceInfo only.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.impl;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.AbstractTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteRule;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionTriggerInfo;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.actionmgmt.Utils;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceEvent;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.mozilla.javascript.Scriptable;

public class PerformanceTrigger extends AbstractTrigger{
	/**
	 * The manager is read from the shared context when the trigger is built, so the context must
	 * already hold configManager at that point.
	 */
	private ConfigManager configManager = (ConfigManager) Context.getContext()
			.getAttribute("configManager");
	
	/**
	 * 触发类型参数
	 */
	private String type = "";
	
	/**
	 * js表达
	 */
	private String expr = "";
	
	/**
	 * 触发属性名称
	 */
	private String[] checkPersName = null;
	
	public PerformanceTrigger(ActionTriggerInfo triggerInfo) {
		super(triggerInfo);
	}

	@Override
	public String getTriggerBind() {
		return type;
	}

	@Override
	public void xmlStr(){
		Map apMap = Utils.thresholdTriggerParseXmlToMap(getDefineXml());
		// When no map is parsed, the fields keep their earlier values. On a new trigger,
		// checkPersName stays null, so isTrigger returns false.
		if (apMap == null) return;
		if (apMap != null && apMap.size() > 0) {
			String type = (String) apMap.get("type");
			if (type != null && !"".equals(type))
				this.type = type;
		}
		
		// These are comma lists indexed in step with performance, so entry i of each list belongs
		// to metric i.
		String[] minValue = apMap.get("minValue") != null ? 
				((String)apMap.get("minValue")).split(",") : null;
		String[] maxValue = apMap.get("maxValue") != null ? 
				((String)apMap.get("maxValue")).split(",") : null;
				
		String[] perMinValueBool = apMap.get("minValueBool") != null ? 
				((String)apMap.get("minValueBool")).split(",") : null;
		String[] perMaxValueBool = apMap.get("maxValueBool") != null ? 
				((String)apMap.get("maxValueBool")).split(",") : null;
				
		String[] typetexts = apMap.get("typetext") != null ? 
				((String)apMap.get("typetext")).split(",") : null;
		
		String[] pers = apMap.get("performance") != null ? 
				((String)apMap.get("performance")).split(",") : null;
		this.checkPersName = pers;
		if(pers != null){
			expr = "function a(){";
			expr += "if (";
			for ( int i = 0 ; i < pers.length ;i++){
				if(i>0){
					expr +=("||");
				}
				// A typetext of 1 or 3 selects numeric bounds. Any other value compares the metric
				// as text with minValue[i].
				if(typetexts[i].equals("1") || typetexts[i].equals("3")){	//按数值比较
					String minF  = "==";
					String maxF = "==";
					// Codes 0 to 4 map to >, >=, ==, <=, <. An absent or unknown code keeps ==.
					if(perMinValueBool[i] != null){
						if(perMinValueBool[i].equals("0")) minF = ">"; 
						else if(perMinValueBool[i].equals("1")) minF = ">=";
						else if(perMinValueBool[i].equals("2")) minF = "==";
						else if(perMinValueBool[i].equals("3")) minF = "<=";
						else if(perMinValueBool[i].equals("4")) minF = "<";
					}
					if(perMaxValueBool[i] != null){
						if(perMaxValueBool[i].equals("0")) maxF = ">"; 
						else if(perMaxValueBool[i].equals("1")) maxF = ">=";
						else if(perMaxValueBool[i].equals("2")) maxF = "==";
						else if(perMaxValueBool[i].equals("3")) maxF = "<=";
						else if(perMaxValueBool[i].equals("4")) maxF = "<";
					}
					String minV = minValue != null ? minValue[i] : null;
					String maxV = maxValue != null ? maxValue[i] : null;
					// Example: for metric cpu with minValueBool 1, min 10, maxValueBool 4 and max
					// 90, the test is ( Number('<cpu token>')>=10 && Number('<cpu token>')<90 ).
					// With neither bound, the test is false.
					if(minV!=null && maxV!=null ){
						expr +=("( Number('示例公司"+pers[i]+"')"+minF+minV+ " && Number('示例公司"+pers[i]+"')"+maxF+maxV+")");
					}else if(minV!=null && maxV==null){
						expr += ("( Number('示例公司"+pers[i]+"')"+minF+minV+")");
					}else if(minV==null && maxV!=null){
						expr += ("( Number('示例公司"+pers[i]+"')"+maxF+maxV+")");
					}else{
						expr +=("( false )");
					}
				}else{
					// The text branch adds no parentheses around the test, which reads
					// '<token>'=='up' for a minValue of up.
					expr += ("'示例公司"+pers[i]+"'=='"+(minValue[i] == null ? "" : minValue[i])+"'");
				}
			}
			expr += (") {return true;}else{return false;}} a();");
		}
	}
	
	@Override
	public boolean isTrigger(ActionExecuteRule rule, Object event) {
		// checkPersName is null until xmlStr finds a performance list.
		if(checkPersName == null){
			return false;
		}
		if(getId()!=null&&getId().equals(rule.getTriggerId())){
			// Substitution works on a copy, so expr keeps its tokens for later events.
			String expr_now = expr;
			if(event instanceof PerformanceEvent){
				PerformanceInfo[] pis = 	((PerformanceEvent)event).getInfo();
				String[][] perfName  = ((PerformanceEvent)event).getHead();
				Object[][] values = null;
				String[] heads = null;
				PerformanceInfo pi = null;
				Map map = new HashMap();
				String name = "";
				boolean bool = false;
				// For each head name, the first PerformanceInfo whose names contain it supplies
				// values[0][m], and later infos are skipped. bool is reset so the next name
				// searches from the start.
				int length = perfName != null ? perfName.length : 0;
				for(int i = 0;i< length;i++)
				{
					for(int j = 0;j<perfName[i].length;j++)
					{
						name = perfName[i][j];
						for(int k=0;k< pis.length;k++)
						{
							pi =pis[k];
							heads = pi.getNames();
							values = pi.getValues();
							for(int m = 0;m<heads.length;m++)
							{
								if(name.equals(heads[m]))
								{
									map.put(name, values[0][m]);
									bool = true;
									break;
								}
							}
							if(bool){
								bool = false;
								break;
							}
						}
					}
				}
				// If none of the head names was found in the event, there is no match.
				if (map == null || map.size() < 1) {
					return false;
				}
				
				// Only metrics present in the map are substituted, each escaped for a
				// single-quoted string; an unmatched token stays in the source. If a value is not
				// a String, the cast throws, the exception is printed, and the remaining metrics
				// are not substituted.
				try{
					for(int x = 0;x<checkPersName.length;x++){
						if (map.get(checkPersName[x]) != null) {
							String jsValue = toJsStringContent((String)map.get(checkPersName[x]));
							expr_now = expr_now.replace(("'示例公司"+checkPersName[x]+"'"),("'"+jsValue+"'"));
						}
					}
				}catch(Exception es){
					es.printStackTrace();
				}
				// A fresh Rhino context and scope are used per event and exited in finally. Here a
				// non-Boolean result counts as no match.
				org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter(); 
				try { 
				     Scriptable so = cx.initStandardObjects(); 
				  
				     Object result = cx.evaluateString(so, expr_now, "", 1, null); 
				     if (!(result instanceof Boolean)) 
				         return  false;
				     else{
				    	 return ((Boolean)result).booleanValue();
				     }
				}finally { 
				     org.mozilla.javascript.Context.exit(); 
				} 
			}
		}
		return false;
	}

	/**
	 * The backslash is escaped first so that later escapes are not doubled, then the quote, CR, LF
	 * and the two JavaScript line separators. Example: a'b becomes a\'b.
	 */
	private static String toJsStringContent(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	@Override
	public Class getVerifyEventClass() {
		return PerformanceEvent.class;
	}

	/**
	 * Uses only the first PerformanceInfo's moid. Metadata binding compares the object's type with
	 * the whole bind id. Id binding compares the dot id with it and returns the rule's bind id.
	 */
	public String getBindObjectId(ActionExecuteRule executeRule, Object event) {
		String moid = null;
		if(event instanceof PerformanceEvent){
			PerformanceInfo[] pis = 	((PerformanceEvent)event).getInfo();
			String permoid = pis[0].getMoId();
			String id = executeRule.getBindObjectId();
			if(permoid != null && !"".equals(permoid) ){
				if(ActionExecuteRule.BIND_MO_EVENT == executeRule.getBindObjectType()){	//绑定对象为系统对象
					moid = permoid;
				}else if(ActionExecuteRule.BIND_MO_METADATA == executeRule.getBindObjectType()){	//为设备类型绑定
					MoInfo mo = configManager.findMoById(permoid);
					if(mo!=null&&mo.getType().getType().equals(id)){
						moid = permoid;
					}
				}else if(ActionExecuteRule.BIND_MO_ID == executeRule.getBindObjectType()){	//为设备绑定
					MoInfo mo = configManager.findMoById(permoid);
					if(mo!=null&&mo.getDotId().equals(id)){
						moid = executeRule.getBindObjectId();
					}
				}
			}
		}
		return moid;
	}

	/**
	 * Each parameter value is passed through parse with the event and set back at its index.
	 */
	public void replaceParamMacro(List parameters, Object event){
		if(event instanceof PerformanceEvent){
			if(parameters!=null&&parameters.size()>0){
				for(int i = 0;i<parameters.size();i++){
					Parameter p = (Parameter)parameters.get(i);
					if(p!=null){
						String value = p.getValue();
						p.setValue(parse(value, event));
						parameters.set(i, p);
					}
				}
			}
		}
	}

	/**
	 * Takes the name between "${" and the next '}', and returns the whole first-row value of that
	 * head from the first PerformanceInfo. It returns null when that cell is null, and the input
	 * unchanged when the name is unknown. Example: "${cpu}" with cpu=42 gives "42".
	 */
	private String parse(String in, Object event) {
		StringBuffer buffer = new StringBuffer(in);
		int pos = buffer.indexOf("$");
		int e = buffer.indexOf("}", pos);
		if (pos == -1 || e == -1) {
			return buffer.toString();
		} else {
			String name = buffer.substring(pos + 2, e);
			PerformanceInfo[] pis = ((PerformanceEvent)event).getInfo();
			PerformanceInfo performanceInfo = pis[0];
			String[] heads = performanceInfo.getNames();
			for (int i = 0; i < heads.length; i++) {
				if (name.equals(heads[i])) {
					Object value = performanceInfo.getValues()[0][i];
					return value == null ? null : value.toString();
				}
			}
			return buffer.toString();
		}
	}

}
