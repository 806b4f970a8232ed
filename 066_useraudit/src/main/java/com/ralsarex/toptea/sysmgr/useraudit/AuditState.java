/*
 * Three integer audit outcome codes, where 0 equals an int field's default.
 */
package com.ralsarex.toptea.sysmgr.useraudit;

public final class AuditState {
	public static final int AUDIT_PASS = 1;
	public static final int AUDIT_UNPASS = -1;
	public static final int AUDIT_UNDEFINE = 0;
}
