/*
 * Builds HTML option elements for the children of a KPI, as returned by ScoreManager.getChildKpis.
 */
package com.ralsarex.toptea.sysmgr.swp.jskh;

import java.util.List;

import org.apache.log4j.Category;

public class GetKpi {

	private Category logger = Category.getInstance(GetKpi.class);

	// 获得子指标对象OPTION集合

	public String getSubKpis(String kpi_id) {
		StringBuffer returnOption = new StringBuffer("");
		Kpi kpi = null;
		List listKpi = null;
		try {
			listKpi = ScoreManager.getChildKpis(kpi_id);
			if (listKpi != null && listKpi.size() > 0) {
				for (int i = 0; i < listKpi.size(); i++) {
					kpi = (Kpi) listKpi.get(i);
					// Each option value is id and max point joined by '#', e.g. id K1 with max 10
					// gives "K1#10"; no children yields an empty string.
					returnOption.append("<option value=\"" + kpi.getId() + "#"
							+ kpi.getMax_point() + "\">" + kpi.getName()
							+ "</option>");
				}
			}
			this.logger.error(returnOption.toString());
		} catch (Exception e) {
			logger.error("查询子指标对象失败：" + e.getMessage(), e);
			// Failures are logged and rethrown unchecked rather than returned as an empty result.
			throw new RuntimeException("查询子指标对象失败：" + e.getMessage(), e);
		}
		return returnOption.toString();
	}
}
