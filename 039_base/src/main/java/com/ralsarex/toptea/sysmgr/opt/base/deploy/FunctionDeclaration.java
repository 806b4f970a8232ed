/*
 * Parses an entry such as "run(a, 'b')" into function "run" and trimmed formalParams ["a", "'b'"],
 * splitting on commas and parentheses; "run" or "run()" gives no parameters.
 */
package com.ralsarex.toptea.sysmgr.opt.base.deploy;

public class FunctionDeclaration {
	public String function;
	public String[] formalParams;
	
	public FunctionDeclaration(String entry) {
		String[] items = entry.split("\\s{0,},\\s{0,}|\\s{0,}\\(\\s{0,}|\\s{0,}\\)\\s{0,}");
		function = items[0].trim();
		formalParams = new String[items.length -1];
		for(int i = 0; i < formalParams.length; i++) {
			formalParams[i] = items[i+1].trim();
		}
	}
}
