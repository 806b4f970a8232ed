/*
 * Derives calculated metrics that use division or script methods for a managed object from an
 * incoming performance snapshot, and folds them into the snapshot it returns. pass collects the
 * object type's calculated metadata and feeds each round's snapshot into a per-metric
 * CalculateTable kept in calculateTables. It turns the rows each table hands back into new
 * snapshots with method.calculate. Those snapshots become the next round's input, so metrics built
 * on other calculated metrics appear in later rounds, until no table yields rows.
 */
package com.ralsarex.toptea.sysmgr.pm.process;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMethod;
import com.ralsarex.toptea.sysmgr.cm.method.DivisionPerformanceMethod;
import com.ralsarex.toptea.sysmgr.cm.method.JsPerformanceMethod;
import com.ralsarex.toptea.sysmgr.pm.CalculateTable;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 计算性能数据处理类
 * </p>
 * 
 */
public class CalculatePerformanceProcess extends PerformanceProcess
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
		// A mode with neither bit of 0x11 set passes the snapshot through untouched.
		if ((mode & 0x11) == 0)
		{
			logger.debug("mode is not support calculate performance.");
			return performance;
		}

		MoInfo moInfo = cm.findMoById(performance.getMoId());
		List metadatas = moInfo.getType().getPerformances();

		List calculateMetadatas = new ArrayList();
		for (Iterator j = metadatas.iterator(); j.hasNext();)
		{
			PerformanceMetadata metadata = (PerformanceMetadata) j.next();
			if (!metadata.isCalculate()) { continue; }
			// Only division and script methods are handled here; calculated metrics with any other
			// method are skipped.
			if (metadata.getMethod() instanceof DivisionPerformanceMethod
					|| metadata.getMethod() instanceof JsPerformanceMethod)
			{
				calculateMetadatas.add(metadata);
			}
		}

		// 没有需要计算的指标
		if (calculateMetadatas.size() == 0) { return performance; }

		Performance returnPerf = performance;
		List perfs = new ArrayList();
		perfs.add(performance);
		// Each round consumes the snapshots made by the previous round, and the loop ends when a
		// round adds nothing to perfs.
		while (perfs.size() != 0)
		{
			Performance perfu = null;
			if (perfs.size() == 1)
			{
				perfu = (Performance) perfs.get(0);
			}
			else
			{
				// Several derived snapshots from one round are united, and the first element of
				// the result becomes the round's input.
				perfu = pm.unitePerfs((Performance[]) perfs.toArray(new Performance[perfs.size()]))[0];
			}
			// The incoming snapshot already starts as returnPerf, so only derived snapshots are
			// merged into it; in the first round perfu is the original and nothing is merged.
			if (perfu != performance)
			{
				returnPerf = pm.unitePerfs(new Performance[] { returnPerf, perfu })[0];
			}
			perfs.clear();

			// 获得所有分子指标的一维二组
			for (Iterator j = calculateMetadatas.iterator(); j.hasNext();)
			{
				PerformanceMetadata metadata = (PerformanceMetadata) j.next();
				PerformanceMethod method = metadata.getMethod();

				// Tables are keyed by metric name plus the object's dot id, so each metric of each
				// object keeps its own table across calls.
				MoKpi moKpi = new MoKpi();
				moKpi.kpiName = metadata.getName();
				moKpi.moId = moInfo.getDotId();
				CalculateTable calculateTable = (CalculateTable) calculateTables.get(moKpi);
				if (calculateTable == null)
				{
					calculateTable = new CalculateTable(method);
					calculateTables.put(moKpi, calculateTable);
				}

				// The table returns rows ready for calculation; an empty array means it has
				// nothing to compute yet.
				Object[][] o = calculateTable.put(cm, moInfo.getDotId(), perfu, mode);

				// 没有父指标的处理
				if (o.length == 0)
				{
					continue;
				}
				else if (perfu.getTable().getKey() < 0)
				{
					// With no key column only the first row is used, giving one unkeyed value (key
					// -1) named after the metric.
					String names[] = new String[] { metadata.getName() };
					Object d = method.calculate(o[0]);
					Object[][] datas = new Object[][] { { d } };

					Performance perf = new Performance(perfu.getMoId(), names, -1, perfu.getBeginTime(), datas);
					perf.setEndTime(perfu.getEndTime());
					perfs.add(perf);
				}

				// 有父指标的处理
				else
				{
					// With a key column, each output row pairs o[n][1] with the value computed
					// from o[n], under the name of perfu's key column, with key index 0.
					String names[] = new String[] { perfu.getNames()[perfu.getTable().getKey()] };
					Object[][] datas = new Object[o.length][2];
					for (int n = 0; n < o.length; n++)
					{
						datas[n][0] = o[n][1];
						Object d = method.calculate(o[n]);
						datas[n][1] = d;
					}

					Performance perf = new Performance(perfu.getMoId(), names, 0, perfu.getBeginTime(), datas);
					perf.setEndTime(perfu.getEndTime());
					perfs.add(perf);
				}
			}
		}
		// This is the original snapshot unless derived values were merged into it.
		return returnPerf;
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
