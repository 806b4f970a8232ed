package com.ralsarex.toptea.sysmgr.checker;

/**
 * 阀值检查项：设在一个对象或一个类型上、有名字的一组阀值，由 CheckerManager 按对象或类型查出。
 */
public interface Checker {
}
