/*
 * Base for script-deployed objects that routes messaging, printing and action id lookups to the
 * Root found as the object's top-level scope, so these helpers work only once the object sits in a
 * scope under a Root.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import org.mozilla.javascript.ScriptableObject;

/**
 * 所有由脚本执行部署的可执行对象均可复用此prototype对象
 * 
 *
 */
public abstract class TopteaScriptableObject extends ScriptableObject {

	protected void sendMessage(String message,String category){
		Root.getRoot(this).sendActionMessage(message,category);
	}
	
	protected void sendMessage(String message){
		Root.getRoot(this).sendActionMessage(message,null);
	}
	protected void print(String message) {
		Root.getRoot(this).print(message);
	}

	protected void println(String message) {
		Root.getRoot(this).println(message);
	}
	
	protected String getActionId(){
		return Root.getRoot(this).getActionId();
	}
	
	
}
