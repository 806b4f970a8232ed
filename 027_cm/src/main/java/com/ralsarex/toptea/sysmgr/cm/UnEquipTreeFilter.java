/*
 * Filters the view of uninstalled MOs. An MO with state "-1" is shown if read ('r') is granted on
 * its moDomain path, and the root if read is granted on "/". A type node is shown only when at
 * least one of its children in the view model is accepted, so type folders without visible
 * uninstalled MOs drop out.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.web.TreeFilter;

//考虑权限的过滤器
public class UnEquipTreeFilter implements TreeFilter{
	com.ralsarex.toptea.auc.SecurityManager secManager;
	MoDomain moDomain;
	ConfigManager configManager;
	ConfigViewModel mode;
 
	public UnEquipTreeFilter(){
		secManager = (com.ralsarex.toptea.auc.SecurityManager)Context.getContext().getAttribute("securityManager");
		moDomain = (MoDomain)Context.getContext().getAttribute("moDomain");
		configManager = (ConfigManager)Context.getContext().getAttribute("configManager");
		mode = configManager.getConfigViewModel();
	}

	public int accept(Object node) {
		ConfigTreeNode n = (ConfigTreeNode)node;
		if( n.getUserObject() instanceof MoInfo && "-1".equals(((MoInfo)n.getUserObject()).getState()) ){//未装包的mo对象判断在权限中的节点
			return secManager.check("\u88ab\u7ba1\u5bf9\u8c61\u57df",
											moDomain.getPath((MoInfo)n.getUserObject()),
											'r');
		}
		else if( n == configManager.getConfigTreeModel().getRoot() ){//根节点
			return secManager.check("\u88ab\u7ba1\u5bf9\u8c61\u57df",
										"/",'r');
		}
		else if( n.getUserObject() instanceof MetadataInfo ){//含下线对象的类型目录
			for(int i=0; i<mode.getChildCount(n); i++){
				// Stops at the first accepted child; children returning 0 then 1 give 1 without
				// checking the rest.
				if( accept(mode.getChild(n, i)) != 0 ) return 1;
			}
			return 0;
		}
		else{//多余的节点, 不显示
			return 0;
		}
	}
}
