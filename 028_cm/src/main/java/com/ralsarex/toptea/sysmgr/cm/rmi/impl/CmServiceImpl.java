/*
 * Implements ICmService by forwarding every call unchanged to one ConfigManager. Results, nulls
 * and UpdateExceptions pass straight through. The ConfigManager must be injected through
 * setConfigManager before any service method runs, because nothing here checks for null or adds
 * behaviour of its own.
 */
package com.ralsarex.toptea.sysmgr.cm.rmi.impl;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.UpdateException;
import com.ralsarex.toptea.sysmgr.cm.rmi.ICmService;

import javax.swing.tree.DefaultTreeModel;

public class CmServiceImpl implements ICmService {

	public CmServiceImpl() {
		super();
	}

	/**
	 * Sole collaborator; it stays null until setConfigManager is called, so any call before
	 * injection fails with a NullPointerException.
	 */
	private ConfigManager configManager;

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public MetadataInfo[] findAllMetadata()
	{
		return configManager.findAllMetadata();
	}

	public MoInfo[] findAllMo()
	{
		return configManager.findAllMo();
	}

	public MetadataInfo findMetadataByType(String type)
	{
		return configManager.findMetadataByType(type);
	}

	public DefaultTreeModel getConfigTreeModel()
	{
		return configManager.getConfigTreeModel();
	}

	public DefaultTreeModel getMetaTreeModel()
	{
		return configManager.getMetaTreeModel();
	}

	public ConfigViewModel getConfigViewModel()
	{
		return configManager.getConfigViewModel();
	}

	/**
	 * Returns whatever the manager returns for the created MO; an UpdateException from the manager
	 * propagates to the caller untouched.
	 */
	public MoInfo createMo(MoInfo mo) throws UpdateException
	{
		return configManager.createMo(mo);
	}

	public MoInfo removeMo(String moId) throws UpdateException
	{
		return configManager.removeMo(moId);
	}

	public MoInfo removeMo(short[] mo_id) throws UpdateException
	{
		return configManager.removeMo(mo_id);
	}

	public MoInfo updateMo(MoInfo mo) throws UpdateException
	{
		return configManager.updateMo(mo);
	}

	public MoInfo[] findMoByOwnerMo(String moId)
	{
		return configManager.findMoByOwnerMo(moId);
	}

	public MoInfo findMoByDn(String dn)
	{
		return configManager.findMoByDn(dn);
	}

	public MetadataInfo[] findMetadataByTypeExt(String extName)
	{
		return configManager.findMetadataByTypeExt(extName);
	}

	public MoInfo findMoById(String moId)
	{
		return configManager.findMoById(moId);
	}
}
