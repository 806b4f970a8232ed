/*
 * Marks a failure while an Action runs; every constructor only forwards its message and cause to
 * ActionException.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

/**
 * 
 * Action 执行异常
 */
public class ActionExecuteException extends ActionException {
    public ActionExecuteException() {}

    public ActionExecuteException(String msg) {
        super(msg);
    }

    public ActionExecuteException(Throwable t) {
        super(t);
    }

    public ActionExecuteException(String msg, Throwable t) {
        super(msg, t);
    }
}
