package com.ralsarex.toptea.sysmgr.actionmgmt.invoke;

/**
 * PERL脚本方式动作生成器
 */
public class ActionXmlPerlInvoker extends ActionPerlInvoker {
}
