/*
 * Declares an empty class with no fields or methods.
 */
package com.ralsarex.toptea.sysmgr.opt.js.call;

public class ExceScript {
}
