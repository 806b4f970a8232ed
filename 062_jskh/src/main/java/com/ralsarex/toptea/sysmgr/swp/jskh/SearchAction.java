/*
 * Struts dispatch action that saves a manual score adjustment. modify casts the form to
 * AssessBean, hands it to mod, then forwards to the mapping forward named by the request's
 * "action" parameter. mod wraps the adjustment in a City holding one Kpi holding one Score and
 * passes it with the reason to the ScoreManager set through setScoreManager.
 */
package com.ralsarex.toptea.sysmgr.swp.jskh;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SearchAction extends DispatchAction {

	ScoreManager scoreManager;

	private static Category logger = Category.getInstance(SearchAction.class);

	/**
	 * Saves the adjusted score and forwards to the page named by the "action" parameter.
	 */
	public ActionForward modify(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String action = request.getParameter("action");
		this.logger.debug("action=*****" + action);

		String type = "default";

		AssessBean addBean = (AssessBean) form;
		this.mod(addBean);

		return mapping.findForward(action);
	}

	// 查询每天数据
	private List dailyScore() {

		return new ArrayList();

	}

	// 查询每月数据
	private List monthScore() {
		return new ArrayList();
	}

	public void mod(AssessBean addBean) {
		String reason = addBean.getReason();
		String date = addBean.getDate();
		String city = addBean.getCity();
		String kpi_id = addBean.getKpi_id();
		String ori_score = addBean.getOri_score();
		String adj_score = addBean.getValue_cut();
		// Normalises the adjusted value through double, so "5" is stored as "5.0"; a null or
		// non-numeric value throws and nothing is saved.
		double dbadj_score = Double.parseDouble(adj_score);
		adj_score = String.valueOf(dbadj_score);
		String staFlag = addBean.getStaFlag();
		List listKpi = new ArrayList();
		Kpi kpi = new Kpi();
		Score score = new Score();
		// A six-character date gets "00" appended, giving eight characters; a null date throws.
		if (date.length() == 6) {
			score.setDate(date + "00");
		} else {
			score.setDate(date); // 考核时间
		}
		if (staFlag == null || "".equals(staFlag)) {
			staFlag = "0";
		}
		score.setStaFlag(staFlag);
		logger.error("staFlag******" + staFlag);
		score.setAdj_score(adj_score); // 调整分数
		score.setOri_score(ori_score); // 原始分数
		kpi.setId(kpi_id); // 指标ID
		kpi.setScore(score);
		listKpi.add(kpi);
		City cityObj = new City();
		cityObj.setId(city);
		cityObj.setKpiList(listKpi);
		scoreManager.modify(cityObj, reason);
	}

	public void setScoreManager(ScoreManager scoreManager) {
		this.scoreManager = scoreManager;
	}

}
