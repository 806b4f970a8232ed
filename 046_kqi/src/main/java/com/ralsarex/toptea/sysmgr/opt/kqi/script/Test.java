/*
 * Runs a JavaScript snippet in Rhino with an ImporterTopLevel scope and prints the result; g
 * ignores its argument and 1==2 is false, so it prints dd.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;

public class Test {
	private static Context getContext() {
		Context ctx = Context.getCurrentContext();
		if (ctx == null)
			ctx = Context.enter();
		return ctx;
	}

	public static void main(String args[]) {
		String js = "function   g(a)   {  if(1==2){  return  'ss';}else return 'dd'   } g();";

		try {

			Context ctx = getContext();
			ImporterTopLevel itl = new ImporterTopLevel(ctx);
			Object obj = ctx.evaluateString(itl, js, "", 1, null);
			
			System.out.print(obj.toString());
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

}
