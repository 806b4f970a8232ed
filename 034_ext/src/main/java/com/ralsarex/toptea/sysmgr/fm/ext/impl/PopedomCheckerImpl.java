/*
 * Collects the ids of managed objects the current user may read by walking the config tree from
 * its root and asking the security manager about each node. check turns a dotted id into a slash
 * path and returns the security manager's score. getMoIds keeps ids scoring 1 and descends into
 * nodes scoring 2, skipping others. Both managers must be set through the setters before use.
 */
package com.ralsarex.toptea.sysmgr.fm.ext.impl;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.PopedomChecker;

import java.util.ArrayList;

public class PopedomCheckerImpl implements PopedomChecker{

	private com.ralsarex.toptea.auc.SecurityManager securityManager;

	private ConfigManager configManager;

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public void setSecurityManager(com.ralsarex.toptea.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public String[] getMoId() {
		ArrayList<String> resultList = new ArrayList<String>();
		try {
			String userId = ((User) Context.getContext().getAttribute(
					Context.USER)).getId();
			// The user id root gets null instead of an array; any exception returns the ids
			// gathered before it.
			if ("root".equals(userId)) return null;
			getMoIds(null, resultList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultList.toArray(new String[resultList.size()]);
	}

	public int check(String moId) {
		// Stays 0 if splitting or the security call throws, for example on a null moId.
		int result=0;
		try {
			// a dotted id such as "a.b.c" is checked as the path "/a/b/c"
			String[] strs=moId.split("[.]");
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<strs.length;i++){
				sb.append("/");
				sb.append(strs[i]);
			}
			result = securityManager.check("被管对象域", sb.toString(), 'r');
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private void getMoIds(ConfigTreeNode root, ArrayList<String> moIds) {
		ConfigViewModel model = configManager.getConfigViewModel();
		// A null root means the walk starts from the model's own root.
		if (root == null) {
			root = (ConfigTreeNode) model.getRoot();
		}
		int childCount = model.getChildCount(root);
		String moId = "";
		for (int i = 0; i < childCount; i++) {
			ConfigTreeNode childNode = (ConfigTreeNode) model.getChild(root, i);
			if (childNode.getUserObject() instanceof MoInfo) {
				moId = ((MoInfo) childNode.getUserObject()).getId();
			} else {
				// Concatenating with an empty string turns a MetadataInfo id into text, so it is
				// never null.
				moId = ((MetadataInfo) childNode.getUserObject()).getId()+"";
			}
			if (moId != null && check(moId) == 1){
				moIds.add(moId);
			}else if(moId != null && check(moId) == 2){
				getMoIds(childNode, moIds);
			}
		}
	}
}
