/*
 * Registers itself with a ConfigManager and reports whether a managed object may be removed. It
 * gathers the object and everything found under it through findMoByOwnerMo. It then checks them
 * against the MO types listed in the alarm and performance configuration tables. A CI_ID attribute
 * or a configured type marks the object as in use.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.impl;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManagerPlugin;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * 集中主集插件类.
 */
public class UploadPluginImpl implements ConfigManagerPlugin {

	private Category logger = Category.getInstance(UploadPluginImpl.class);
	
	 /**
	  * Set through the setter; used both for registration and for the owner lookups.
	  */
	 ConfigManager configManager = null;
	
	 DataSource dataSource = null;
	
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * 初始化方法
	 */
	public void init() {
		
		// Must run after setConfigManager, since it passes this plugin to that manager.
		configManager.addPlugin(this);

	}

	/**
	 * 
	 * 说明：判断该设备是否允许删除，如果已经在集中主集里配置了性能或事件，则不允许被删除 ；
	 * 
	 * @param mo MoInfo实例
	 * @return 
	 * -1 : 未发现相关配置 ；
	 * 0 : 某网元配置了CI_ID ；
	 * 1 : 某网元的类型在性能或告警配置中出现；
	 * 
	 */
	public int allowRemoveMo(MoInfo mo) {
		// Stays -1 when no element matches.
		int result = -1;
		ArrayList ownerMoList = new ArrayList();
		ArrayList typeList = new ArrayList();
		//获取该设备及经findMoByOwnerMo递归查到的所有网元
		getOwnerMo(mo,ownerMoList);
		
		typeList = getTypeList();
		
		//遍历所有网元，查看该网元及其所有网元是否在采集的范围里
		for (int i=0;i<ownerMoList.size();i++) {
			MoInfo m = (MoInfo)ownerMoList.get(i);
			
			if (m == null) continue;
			
			//首先判断这个网元的CI_ID不为空，如果有该属性则不允许删除
			String ci_id = m.getAttribute("CI_ID");
			if (ci_id!=null && !"".equals(ci_id)) {
				result = 0;
				break;
			}
			
			//moType为具体设备
			String moType = m.getType().getType();
			
			//遍历所有配置项，看是否有在使用该设备的
			for (int j=0;j<typeList.size();j++) {
				String type = (String)typeList.get(j);
				if (type!=null && type.equals(moType)) {
					if (result==0) {
						result = 2;
					}
					//该网元类型已在采集配置中
					result = 1;
					break;
				}
			}
		}
		
		logger.debug("");
		return result;
	}

	/**
	 * 
	 * 说明：递归获取本网元及经findMoByOwnerMo查到的所有网元，包括本身
	 */
	public ArrayList getOwnerMo(MoInfo mo,ArrayList ownerMoList) {
		// Depth-first: each MO is added before its children, so the list starts with the MO passed
		// in, and the same list is filled and returned at every level.
		ownerMoList.add(mo);
		MoInfo[] moInfoArr = configManager.findMoByOwnerMo(mo.getDotId());
		if ((moInfoArr==null) || (moInfoArr.length==0)) {
			return ownerMoList;
		}
		for (int i=0;i<moInfoArr.length;i++) {
			ownerMoList = getOwnerMo(moInfoArr[i],ownerMoList);
		}
		return ownerMoList;
	}
	
	//获取性能和告警配置表中所有的网元类型
	public ArrayList getTypeList() {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ArrayList typeList = new ArrayList();
		// 加载查询SQL语句.
		try {
			StringBuffer sb = new StringBuffer();
			// DISTINCT applies within each table, while UNION ALL keeps a type found in both
			// tables twice; the duplicate only repeats a comparison in allowRemoveMo.
			sb.append("  SELECT   DISTINCT  MO_TYPE AS TYPE ");
			sb.append("  FROM  TD_UL_FM_CONFIG   ");
			sb.append("  UNION ALL        ");
			sb.append("  SELECT   DISTINCT  MO_TYPE AS TYPE ");
			sb.append("  FROM  TD_UL_PM_CONFIG   ");

			// The types are read from the database on every call; nothing is cached.
			con = dataSource.getConnection();

			ps = con.prepareStatement(sb.toString());

			rset = ps.executeQuery();

			while (rset.next()) {
				typeList.add(rset.getString(1));
			}

		} catch (Exception e) {
			// On failure the error is logged and rethrown, so allowRemoveMo does not report a
			// device as unconfigured when the configuration could not be read.
			logger.error(e);
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			BeanUtil.closeResource(ps,rset,con);
		}
		return typeList;
	

		
	}
	
}
