package com.ralsarex.toptea.sysmgr.ovsd;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;

public class MoCiId {

	private static final String CM_KEY = "configManager";
	private static ConfigManager cm;
	static {
		cm = (ConfigManager) Context.getContext().getAttribute(CM_KEY);
	}

	/**
	 * Returns the object's own CI_ID when it is not blank, untrimmed. Otherwise walks up the
	 * "owner" chain. Returns "" when there is no owner or it is not found, and null for null input
	 * or on any exception.
	 */
	public static String getMoCIID(MoInfo mi) {
		String mif = "";
		if (mi == null) {
			return null;
		}
		MoInfo pmo = null;
		boolean ishave = true;
		try {
			if (mi.getAttribute("CI_ID") != null) {
				if (!mi.getAttribute("CI_ID").trim().equals("")) {
					ishave = true;
					mif = mi.getAttribute("CI_ID");
					return mif;
				} else {
					ishave = false;
				}
			} else {
				ishave = false;
			}
			if (!ishave) {
				String pid = mi.getAttribute("owner");
				if (pid != null) {
					pmo = cm.findMoById(pid);
					if (pmo != null) {
						mif = getMoCIID(pmo);
					}
				}
			}

		} catch (Exception e) {
			mif = null;
		}
		return mif;
	}
}
