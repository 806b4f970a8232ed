/*
 * Abstract base for managed-object filters, declared Cloneable so filters can be copied.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.sysmgr.util.Filter;

public abstract class MoFilter implements Filter, Cloneable {

}
