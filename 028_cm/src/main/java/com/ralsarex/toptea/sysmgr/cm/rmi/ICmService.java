/*
 * Service contract for reading and changing managed objects (MOs) and their type metadata. It also
 * hands out tree and view models of the configuration. Create, update and remove return an MoInfo
 * and report a rejected change with UpdateException.
 */
package com.ralsarex.toptea.sysmgr.cm.rmi;

import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.UpdateException;

import javax.swing.tree.DefaultTreeModel;

public interface ICmService {
	public MetadataInfo[] findAllMetadata();

	public MoInfo[] findAllMo();

	public MetadataInfo findMetadataByType(String type);

	public DefaultTreeModel getConfigTreeModel();

	public DefaultTreeModel getMetaTreeModel();

	public ConfigViewModel getConfigViewModel();

	public MoInfo createMo(MoInfo mo) throws UpdateException;

	public MoInfo removeMo(String moId) throws UpdateException;

	/**
	 * Removal keyed by a short array instead of an id string; it has the same return and failure
	 * contract as the string form.
	 */
	public MoInfo removeMo(short[] mo_id) throws UpdateException;

	public MoInfo updateMo(MoInfo mo) throws UpdateException;

	public MoInfo[] findMoByOwnerMo(String moId);

	public MoInfo findMoByDn(String dn);

	public MetadataInfo[] findMetadataByTypeExt(String extName);

	public MoInfo findMoById(String moId);
}
