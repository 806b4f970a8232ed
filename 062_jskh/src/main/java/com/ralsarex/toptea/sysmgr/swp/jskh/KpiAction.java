/*
 * Supplies KPI data as '#'-joined strings using a ScoreManager that setScoreManager must inject
 * before either query runs. getSubKpis lists a KPI's children, or the KPI itself when it has none;
 * getScores lists score rows for the first city returned. Errors inside the try blocks are logged
 * and the list built so far is returned.
 */
package com.ralsarex.toptea.sysmgr.swp.jskh;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class KpiAction {

	private Category logger = Category.getInstance(KpiAction.class);

	private ScoreManager scoreManager;

	public KpiAction() {
	}

	// 获得子指标信息集合
	public List getSubKpis(String kpi_id) {
		List _return = new ArrayList();
		List list = null;
		Kpi kpi = null;
		// Outside the try, so a failure here propagates to the caller instead of being logged.
		list = scoreManager.getChildKpis(kpi_id);
		try {
			if (list != null && list.size() > 0) { // 指标信息子指标
				for (int i = 0; i < list.size(); i++) {
					kpi = (Kpi) list.get(i);
					_return.add(kpi.getId() + "#" + kpi.getMax_point() + "#"
							+ kpi.getName());
				}
				return _return;
			}

			// 末级指标信息

			kpi = ScoreManager.getKpi(kpi_id);
			_return.add(kpi.getId() + "#" + kpi.getMax_point() + "#"
					+ kpi.getName());
		} catch (Exception e) {
			this.logger.error("查询子指标对象失败：" + e.getMessage());
		}
		return _return;
	}

	// 获取评分信息
	public List getScores(String kpi_id, String city_id, String date) {
		List _return = new ArrayList();
		List list = null;
		Kpi kpi = null;
		try {
			List cityList = scoreManager.getKpiScore(kpi_id, city_id, date);
			kpi = null;
			// Only the first city is used; an empty result throws here and the catch returns an
			// empty list.
			City city = (City) cityList.get(0);
			list = city.getKpiList();
			logger.debug("city==" + city.getName() + "***"
					+ (list == null ? 0 : list.size()));
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					kpi = (Kpi) list.get(i);
					Score tempscore = kpi.getScore();

					String adj_score = "";
					String reason = "";

					// Shown score falls back to the original when the adjusted one is null or
					// empty, e.g. adj "" and ori "85" gives "85".
					if (tempscore.getAdj_score() != null
							&& !"".equals(tempscore.getAdj_score())) {
						adj_score = tempscore.getAdj_score();// 调整得分
					} else {
						adj_score = tempscore.getOri_score();// 原始得分
					}
					if (tempscore.getReason() != null
							&& !"".equals(tempscore.getReason())) {
						reason = tempscore.getReason();
					}

					// Row layout: shown score#reason#original score#KPI value#status flag#max
					// point.
					_return.add(adj_score + "#" + reason + "#"
							+ tempscore.getOri_score() + "#" + kpi.getValue()
							+ "#" + tempscore.getStaFlag() + "#"
							+ kpi.getMax_point());
				}
				return _return;
			}
		} catch (Exception e) {
			this.logger.error("查询子指标对象失败：" + e.getMessage());
		}
		return _return;
	}



	public void setScoreManager(ScoreManager scoreManager) {
		this.scoreManager = scoreManager;
	}

}
