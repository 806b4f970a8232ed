/*
 * Declares a start-and-stop lifecycle with init and destroy methods.
 */
package com.ralsarex.toptea.sysmgr.common;

public interface Initializable {

	public void init();
	
	public void destroy();
	
}
