/*
 * An upload variant for Hessian that throws RemoteAccessException on every call and sends nothing.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteAccessException;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;

/**
 * Hessian远程调用回传实现
 * 
 */
public class HessianUpload extends RemoteUpload {

	public void upload(ActionLog actionLog) throws RemoteAccessException {
		throw new RemoteAccessException();
	}
	
}
