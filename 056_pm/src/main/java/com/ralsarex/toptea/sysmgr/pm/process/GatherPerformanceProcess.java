/*
 * Rolls a child device's metric up into its parent's gathered metrics. pass only accepts unkeyed
 * snapshots of a known child that has an owner. For each calculated gather metric of the parent
 * type whose member type is a base type of the child's type, and whose source metric the snapshot
 * carries, it calls updatePerformance. That method records the child's value in a CalculateTable
 * shared per parent and metric and standardized to the sorted ids of all matching children. When
 * the table returns a parameter set, it computes the gathered value and pushes a one-value parent
 * snapshot through pm.updateSnap. The incoming snapshot is always returned unchanged.
 */
package com.ralsarex.toptea.sysmgr.pm.process;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.method.GatherPerformanceMethod;
import com.ralsarex.toptea.sysmgr.pm.CalculateTable;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceProcess;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 父设备得到子设备性能数据的汇总
 * </p>
 * 
 */
public class GatherPerformanceProcess extends PerformanceProcess
{

	/**
	 * the calculate table
	 */
	private Map calculateTables = Collections.synchronizedMap(new HashMap());

	/**
	 * <p>
	 * Discription:解释传递来的快照,返回处理以后的快照
	 * </p>
	 * 
	 * @param performance
	 * @param mode
	 * @return Performance
	 */
	@Override
	public Performance pass(Performance performance, int mode)
	{
		// This is the same mode check as for calculated metrics: without either bit of 0x11,
		// nothing is gathered.
		if ((mode & 0x11) == 0)
		{
			logger.debug("mode is not support calculate performance.");
			return performance;
		}

		// Snapshots that have a key column are not gathered.
		if (performance.getTable().getKey() >= 0)
		{
			logger.debug("\u05bb\u05a7\ufffd\u05b2\ufffd\ufffd\ufffd\u063c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			return performance;
		}

		// A row count other than one is only logged; processing continues, and later only row 0 is
		// read.
		if (performance.getTable().getRow() != 1)
		{
			logger.debug("\u05bb\u05a7\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		}

		MoInfo childInfo = cm.findMoById(performance.getMoId());
		// 没有查找到该子设备
		if (childInfo == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("\ufffd\ufffd\ufffd\udb8b\udef4\ufffd\ufffd\ufffd," + performance.getMoId());
			}
			return performance;
		}
		MoInfo parentInfo = childInfo.getOwner();
		// 该子设备没有父设备
		if (parentInfo == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("\ufffd\ufffd\ufffd\ufffd\ufffd\u07b8\ufffd\ufffd\ufffd\ufffd\ufffd," + performance.getMoId());
			}
			return performance;
		}

		List metadatas = parentInfo.getType().getPerformances();

		for (Iterator j = metadatas.iterator(); j.hasNext();)
		{
			PerformanceMetadata metadata = (PerformanceMetadata) j.next();
			if (!metadata.isCalculate()) { continue; }
			if (metadata.getMethod() instanceof GatherPerformanceMethod)
			{
				GatherPerformanceMethod gpm = (GatherPerformanceMethod) metadata.getMethod();
				// 有这样的指标
				if (cm.isBaseType(gpm.getType(), childInfo.getType().getType()))
				{
					if (find(performance.getNames(), gpm.getPerformance()) >= 0)
					{
						updatePerformance(performance, mode, childInfo, parentInfo, metadata, gpm);
					}
				}
			}
		}
		return performance;
	}

	/**
	 * 更新性能数据
	 * 
	 * @param performance
	 * @param mode
	 * @param childInfo
	 * @param parentInfo
	 * @param metadata
	 * @param gpm
	 */
	private void updatePerformance(Performance performance, int mode, MoInfo childInfo, MoInfo parentInfo,
			PerformanceMetadata metadata, GatherPerformanceMethod gpm)
	{
		MoKpi moKpi = new MoKpi();
		moKpi.kpiName = metadata.getName();
		moKpi.moId = parentInfo.getDotId();
		CalculateTable calculateTable;
		// The get-or-create runs under the map's own lock, so two threads cannot each put a new
		// table for the same key.
		synchronized (calculateTables)
		{
			calculateTable = (CalculateTable) calculateTables.get(moKpi);
			if (calculateTable == null)
			{
				calculateTable = new CalculateTable(new String[0]);
				calculateTables.put(moKpi, calculateTable);
			}
		}
		// All children of the parent with the gather type are listed and sorted, so the table is
		// standardized to the same member order on each call.
		MoInfo[] infos = cm.findMoByOwnerMo(parentInfo.getDotId(), gpm.getType());
		String[] moIds = new String[infos.length];
		for (int j = 0; j < infos.length; j++)
		{
			moIds[j] = infos[j].getDotId();
		}
		Arrays.sort(moIds);
		calculateTable.standard(moIds);
		// moIds is reused to hold only this child's id for the put.
		moIds = new String[] { childInfo.getDotId() };
		// The index is looked up again; -1 means the source metric is absent, so nothing is
		// recorded.
		int index = find(performance.getNames(), gpm.getPerformance());
		if (index < 0) { return; }
		Object[] values = null;
		try
		{
			// The value comes from row 0 at the source metric's column; any failure while reading
			// it is logged and the update is dropped.
			values = new Object[] { performance.getTable().getLine(0).get(index) };
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			return;
		}
		Object[] param = calculateTable.put(cm, childInfo.getDotId(), performance.getBeginTime(),
				performance.getEndTime(), null, moIds, values, mode);
		// A null from the table means no parameter set is ready, so no parent snapshot is sent.
		if (param == null) { return; }
		Object d = gpm.calculate(param);
		String names[] = new String[] { metadata.getName() };
		Object[][] datas = new Object[][] { { d } };
		// The parent snapshot holds one unkeyed value (key -1) named after the parent metric,
		// spanning the child snapshot's begin and end times.
		Performance perf = new Performance(parentInfo.getDotId(), names, -1, performance.getBeginTime(), datas);
		perf.setEndTime(performance.getEndTime());
		pm.updateSnap(perf);
	}

	/**
	 * Linear search that returns the first index whose non-null entry equals obj, or -1; for
	 * example, {null, "a", "a"} searched for "a" gives 1.
	 */
	private int find(Object[] objs, Object obj)
	{
		for (int i = 0; i < objs.length; i++)
		{
			if (objs[i] != null && objs[i].equals(obj))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * <p>
	 * Discription:返回 calculateTables
	 * </p>
	 * 
	 * @return 返回 calculateTables。
	 */
	public Map getCalculateTables()
	{
		// This is the live synchronized map, so any iteration over it must hold the map's lock.
		return calculateTables;
	}
	
}
