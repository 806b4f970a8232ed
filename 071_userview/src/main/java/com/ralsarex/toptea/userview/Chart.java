/*
 * Holds a shared static array of six chart type labels that callers can change.
 */
package com.ralsarex.toptea.userview;

public class Chart {
	public static String[] ChartTypes = { "\ufffd\u01f1\ufffd\ufffd\ufffd", "\ufffd\u00b6\u023c\ufffd",
			"\ufffd\ufffd\ufffd\ufffd\u037c", "\ufffd\ufffd\u037c", "\ufffd\ufffd\u037c", "\ufffd\ufffd\ufffd" };
}
