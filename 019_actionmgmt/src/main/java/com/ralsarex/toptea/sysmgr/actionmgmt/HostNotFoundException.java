/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

public class HostNotFoundException extends RuntimeException {
	public HostNotFoundException(String message){
		super(message);
	}
}
