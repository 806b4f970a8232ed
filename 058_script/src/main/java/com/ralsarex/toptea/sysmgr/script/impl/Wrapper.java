/*
 * A Rhino WrapFactory that hands MoInfo objects to JavaScript as Mo scriptables instead of generic
 * Java wrappers. A dirty Mo cached for the same dot id is reused; otherwise a new Mo is built with
 * the scope and the "Mo" class prototype. MoInfo arrays become JavaScript arrays, and all other
 * objects get default wrapping.
 */
package com.ralsarex.toptea.sysmgr.script.impl;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

public class Wrapper extends WrapFactory{
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope,Object javaObject, Class staticType) {
	    if(MoInfo.class.isAssignableFrom(javaObject.getClass())){
	    	MoInfo moInfo = (MoInfo)javaObject;
	    	Mo mo = Mo.getDirtyMo(moInfo.getDotId());
			if(mo!=null){
				return mo;
			}
			mo = new Mo();
			mo.set(moInfo);
			mo.setParentScope(scope);
			mo.setPrototype(ScriptableObject.getClassPrototype(scope,"Mo"));
			return mo;
	    }
	    if(MoInfo[].class.isAssignableFrom(javaObject.getClass())){
	    	MoInfo[] moInfos = (MoInfo[])javaObject;
	    	Object[] wrps = new Object[moInfos.length];
	    	for(int i=0;i<moInfos.length;i++){
	    		// Wrapping each element through the context's factory gives it the same MoInfo
	    		// handling.
	    		wrps[i] = cx.getWrapFactory().wrap(cx,scope,moInfos[i],MoInfo.class);
	    	}
	    	return cx.newArray(scope,wrps);
	    }
		return super.wrapAsJavaObject(cx,scope,javaObject,staticType);
	}
}
