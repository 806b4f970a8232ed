/*
 * Rhino wrap factory that turns MoInfo values into script-side Mo objects and MoInfo arrays into
 * native JS arrays. All other values fall through to Rhino's default Java wrapping.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

/**
 * 用于包装Java对象到Rhino的Object对象，主要应用在MoInfo到Mo对象的包装
 */
public class Wrap extends WrapFactory {

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.WrapFactory#wrapAsJavaObject(org.mozilla.javascript.Context, org.mozilla.javascript.Scriptable, java.lang.Object, java.lang.Class)
	 */
	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope,
			Object javaObject, Class staticType) {
		if (MoInfo.class.isAssignableFrom(javaObject.getClass())) {
			MoInfo moInfo = (MoInfo) javaObject;
			// When a Mo with the same dotted id is already in the dirty set, that instance is
			// returned. This way a script fetching an MO it has already modified sees its own
			// pending changes.
			Mo mo = Mo.getDirtyMo(moInfo.getDotId());
			if (mo != null) {
				return mo;
			}
			mo = new Mo();
			mo.set(moInfo);
			mo.setParentScope(scope);
			mo.setPrototype(ScriptableObject.getClassPrototype(scope, "Mo"));
			return mo;
		} else if (MoInfo[].class.isAssignableFrom(javaObject.getClass())) {
			MoInfo[] moInfos = (MoInfo[]) javaObject;
			Object[] wrapped = new Object[moInfos.length];
			for (int i = 0; i < moInfos.length; i ++) {
				// Each element goes back through the context's current wrap factory. When that
				// factory is this one, each element reaches the single-MoInfo branch above.
				wrapped[i] = cx.getWrapFactory().wrap(cx, scope, moInfos[i], MoInfo.class);
			}
			return cx.newArray(scope, wrapped);
		} else if (javaObject == null) {
			return null;
		} else {
			return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
		}
	}
}
