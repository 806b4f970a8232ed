/*
 * Marks an Action configuration error; every constructor only passes its message and cause on to
 * ActionException.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt;

/**
 * 
 * Action 配置异常
 */
public class ActionConfigException extends ActionException {
    public ActionConfigException() {}

    public ActionConfigException(String msg) {
        super(msg);
    }

    public ActionConfigException(Throwable t) {
        super(t);
    }

    public ActionConfigException(String msg, Throwable t) {
        super(msg, t);
    }
}
