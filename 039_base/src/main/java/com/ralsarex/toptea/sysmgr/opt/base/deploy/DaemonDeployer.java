/*
 * Extends the shell script builder. The header defines two process-listing functions and then runs
 * the configured stopcmd, and the footer runs the configured startcmd. The base class's
 * printHeader and printFooter parameters are not used.
 */
package com.ralsarex.toptea.sysmgr.opt.base.deploy;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;

public class DaemonDeployer extends ShellDeployer {

	protected void printFooter(StringBuffer buffer, ServiceOrder order, Information serviceInfo) {
		Parameter p = serviceInfo.getParameter("startcmd");
		if(p != null) {
			buffer.append(p.getValue());
			buffer.append("\n");
		}
	}

	protected void printHeader(StringBuffer buffer, ServiceOrder order, Information serviceInfo) {
		// count_proc and list_proc match ps -ef lines by whole word against their argument and the
		// current user. On SunOS the user comes from /usr/xpg4/bin/id. count_proc also drops lines
		// containing this shell's PID.
		buffer.append("OS=`uname -s`\nUSER=`case $OS in SunOS) /usr/xpg4/bin/id -un;; *) id -un;; esac`\ncount_proc() {\n\tps -ef | grep -w \"$1\"| grep -v grep | grep -w $USER| grep -v $$ | wc -l\n}\nlist_proc() {\n\tps -ef | grep -w \"$1\"| grep -v \"grep\" | grep -w $USER | awk '{printf (\"%s\\n\", $2)}'\n}\n");
		Parameter p = serviceInfo.getParameter("stopcmd");
		if(p != null) {
			buffer.append(p.getValue());
			buffer.append("\n");
		}
	}

}
