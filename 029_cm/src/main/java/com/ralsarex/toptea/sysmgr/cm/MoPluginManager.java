/*
 * Looks up a managed object and, when its type marks it as a host, finds the agent object linked
 * to it by a dependency connection, then reports that agent's state as a string map.
 * getMoStateInfo drives the flow: it resolves the id through the config manager, calls getAgent,
 * and getAgent uses isHost before scanning connections. The three collaborators come in through
 * setters and must all be set before getMoStateInfo runs.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateManager;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateRuleFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoPluginManager {
		
	private ConfigManager configManager;	
	private CodeManager codeManager;
	private MoStateManager moStateManager;
	
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
	
	public void setCodeManager(CodeManager codeManager) {
		this.codeManager = codeManager;
	}

	public void setMoStateManager(MoStateManager moStateManager) {
		this.moStateManager = moStateManager;
	}
	
		/**
		 * isHost compares with equals, so matching is exact and case-sensitive: "Linux" is a host
		 * type but "linux" is not.
		 */
		public static final String[] HOST_TYPE = { "host" , "HP_UX", "AIX", "Linux", "OSF1", "SCO", "SunOS", "Windows" };
		public static final String AGENT_TYPE = "toptea_agent";
		
		public boolean isHost(String mo_type){
			System.out.println("========mo_type======="+mo_type);
			for(int i=0;i<HOST_TYPE.length;i++){
				if(HOST_TYPE[i].equals(mo_type)){
					return true;
				}
			}	
				return false;
		}
		
		public MoInfo getAgent(MoInfo mi){
			if(mi==null){
				return null;
			}
			// Only host-type objects can have an agent here; any other type yields null without
			// looking at connections.
			if(!isHost(mi.getType().getType())){
			
				return null;
			}
			List conns =mi.getConnections();
			if(conns !=null && conns.size()>0){
				for(int n=0;n<conns.size();n++){
					ConnectionInfo conn =(ConnectionInfo)conns.get(n);
					if(conn.getConnectionType()==ConnectionInfo.TYPE_ATTR_DEPEND
						|| conn.getConnectionType()==ConnectionInfo.TYPE_DEPEND ){
						// A connection may point either way, so the end that is not the given
						// object is loaded and checked for the agent type; the first match in list
						// order is returned.
						if(conn.getFromMoId().equals(mi.getId())){
							MoInfo mo1=configManager.findMoById(conn.getToMoId());
							if(mo1!=null&&AGENT_TYPE.equals(mo1.getType().getType())){
								return mo1;
							}
						} else if (conn.getToMoId().equals(mi.getId())){
							MoInfo mo1=configManager.findMoById(conn.getFromMoId());
							if(mo1!=null&&AGENT_TYPE.equals(mo1.getType().getType())){
								return mo1;
							}
						}
					}					
				}
			}
			return null;
		}
		
	public Map<String, String> getMoStateInfo(String moId) {
		if(moId == null || moId.length()==0){
			return null;
		}
		MoInfo info = configManager.findMoById(moId);
		System.out.println("========info======="+info);
		if(info == null){
			return null;
		}
		MoInfo mo = getAgent(info);
		System.out.println("========getAgent======="+mo);

		Map<String, String> map = new HashMap<String, String>();
		// A blank id or unknown object gives null, but a known object with no agent gives an empty
		// map, so callers can tell the two apart.
		if(mo==null){
			return map;
		}

		map.put("id", mo.getId());
		map.put("caption", mo.getCaption());
		map.put("path", mo.getDotPath());
		map.put("namingPath", configManager.getNamingPathById(mo.getId()));
		map.put("state", mo.getState());
		map.put("stateRule", mo.getCurrentStateRuleId());
		map.put("stateCaption", codeManager.getCodeCaption("MO_STATE", mo.getState()));
		map.put("stateNote", mo.getCurrentStateNote());
		map.put("stateStack", mo.getStateStackAsString());
		map.put("stateLock", String.valueOf(mo.getStateLock()));
		
		// 是否为叶子节点
		MoInfo[] mos = configManager.findMoByOwnerMo(mo.getId());
		// A null result and an empty array both count as a leaf.
		map.put("isLeaf", String.valueOf(mos == null || mos.length == 0));
		
		// 获取mo状态规则数
		MoStateRuleFilter filter = new MoStateRuleFilter();
		filter.setMoPath(mo.getDotPath());
		filter.setMoPathMode(2);
		// 状态栈含多层时统计状态 0 和 1，否则只统计状态 0
		String stateStack = mo.getStateStackAsString();
		if(stateStack != null && stateStack.indexOf(";") != -1){
			filter.setStatus(new int[]{0, 1});
		}else{
			filter.setStatus(new int[]{0});
		}
		// The count is stored as a string like every other value in the map.
		map.put("activeRuleCount", String.valueOf(moStateManager.countStateRulesByFilter(filter)));
		
		return map;
		
	}
	
	

	
}
