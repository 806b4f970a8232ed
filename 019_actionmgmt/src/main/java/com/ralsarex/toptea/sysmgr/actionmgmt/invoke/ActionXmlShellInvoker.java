package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

/**
 * SHELL脚本方式动作生成器
 */
public class ActionXmlShellInvoker extends ActionShellInvoker {
}
