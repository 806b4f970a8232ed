/*
 * Saves a service's collection template from a submitted form, and shows the collection data held
 * for one managed object (MO), as handlers of a Struts dispatch action. saveTempTemplate starts
 * from a clone of the stored template and rebuilds its period and modules from request parameters.
 * Each module carries parameters, metric formulas and per-metric periods. If no "module" parameter
 * is sent, the template is removed instead of saved. analyzeCcmInfo fetches an MO's collect
 * records, resolves each record's template name and sorts the records by field type into request
 * attributes for the "showCcmInfo" page.
 */
package com.ralsarex.toptea.sysmgr.ccm.action;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.ccm.CcmAnalyzer;
import com.ralsarex.toptea.sysmgr.ccm.CollectConfigManager;
import com.ralsarex.toptea.sysmgr.ccm.Module;
import com.ralsarex.toptea.sysmgr.ccm.PerfInfo;
import com.ralsarex.toptea.sysmgr.ccm.Template;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;

/**
 * 处理与一个MO相关的配置、采集数据等。
 * 
 */
public class CcmAction extends DispatchAction {
	/**
	 * Injected through the setters below and shared by both handlers, which call them without null
	 * checks, so all four must be set before any request is dispatched.
	 */
	private CollectConfigManager collectConfigManager;
	private ConfigManager configManager;
	private AgentManager agentManager;
	private CcmAnalyzer ccmAnalyzer;

	private Log logger = LogFactory.getLog(getClass());

	public void setCollectConfigManager(CollectConfigManager collectManager) {
		this.collectConfigManager = collectManager;
	}

	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public void setCcmAnalyzer(CcmAnalyzer ccmAnalyzer) {
		this.ccmAnalyzer = ccmAnalyzer;
	}

	/**
	 * Builds the new template on a clone of the stored one, or on a fresh Template when none
	 * exists; if cloning fails it forwards to "faile" without saving anything.
	 */
	public ActionForward saveTempTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		
		String serviceId = RequestUtils.getStringParameter(request, "serviceId", "");
		Template template = collectConfigManager.getTemplate(serviceId);
		Template tempTemplate;
		if (template == null) {
			tempTemplate = new Template(serviceId, "");
		} else {
			try {
				tempTemplate = (Template) template.clone();
			} catch (CloneNotSupportedException e1) {
				logger.debug("克隆失败!");
				return mapping.findForward("faile");
			}
		}
		
		//采集周期
		String period = RequestUtils.getStringParameter(request, "templatePeriod", null);
		// Upper bound for module row indexes; Integer.parseInt throws NumberFormatException if
		// this is not a number.
		String moduleNum = RequestUtils.getStringParameter(request, "modulenum", "0");
		String[] modules = request.getParameterValues("module");

		if ("内置周期".equals(period)) {
			period = "!";
		}
		tempTemplate.setPeriod(period);

		// Modules are rebuilt only from this request, so a module whose row is not resubmitted is
		// dropped from the template.
		tempTemplate.removeAllModules();
		
		//绑定模块
		if ((modules != null) && (modules.length > 0)) {
			Information templateInfo = agentManager.getTemplateInfo(tempTemplate.getId());
			// Parameters are looked up once per template and reused for every module row.
			List parameters = templateInfo.getParameters();

			// Walks only rows that exist, in ascending order: with metaId0, metaId2 and metaId5
			// sent and modulenum=2, the rows visited are 0 and 2.
			for (int i : indexedParameters(request, "metaId", Integer.parseInt(moduleNum))) {
				String metaId = RequestUtils.getStringParameter(request, "metaId" + i, "");
				String metaName = RequestUtils.getStringParameter(request, "metaName" + i, "");
				// A row with an empty metaId adds no module.
				if (metaId.length() >= 1) {
					Module mo = new Module(metaId, "");
					mo.setName(metaName);
					//模块采集周期
					String modulePeriod = RequestUtils.getStringParameter(request, "moduleperiod" + i, null);
					// The display words become the "#" and "!" markers stored in the period; any
					// other value, including null, is stored as given.
					if ("禁止".equals(modulePeriod)) {
						modulePeriod = "#";
					} else if ("内置周期".equals(modulePeriod)) {
						modulePeriod = "!";
					}
					mo.setPeriod(modulePeriod);
					
					//模块参数
					for(int j = 0; j < parameters.size(); j++){
						Parameter param = (Parameter)parameters.get(j);
						// Only parameters without a preset value are filled from the form, read as
						// the parameter name plus the row index, for example "port3"; a missing
						// field gives "".
						if(param.getValue() == null || param.getValue().length() < 1){
							String value = RequestUtils.getStringParameter(request, param.getName() + i, "");
							mo.setProperty(param.getName(), value);
						}
					}

					//绑定指标
					String[] formulas = request.getParameterValues("formula" + i);
					if (formulas != null) {
						for (int j = 0; j < formulas.length; ++j) {
							// Each entry looks like "uid.perfIndexName=formula"; the left side is
							// cut at its first dot, so "u1.cpu.busy=x*2" gives uid "u1", index
							// name "cpu.busy", formula "x*2". An entry with no "=" binds none.
							String[] formulaInfo = formulas[j].split("=", -1);
							if (formulaInfo.length < 2) {
								continue;
							}
							String formula = formulaInfo[1];
							int index = formulaInfo[0].indexOf(".");
							final String uid = formulaInfo[0].substring(0, index);
							final String perfIndexName = formulaInfo[0].substring(index + 1);
							PerfInfo pi = new PerfInfo(uid, perfIndexName);
							mo.setPerfValue(pi, formula);
						}
					}

					//指标项自身的周期
					String[] piPeriods = request.getParameterValues("moperiod" + i);
					if (piPeriods != null) {
						for(int j = 0; j < piPeriods.length; ++j){
							// Each entry is "key;;period", with the same display words mapped to
							// the "#" and "!" markers as the module period. An entry with no
							// period sets none.
							String[] pp = piPeriods[j].split(";;");
							if (pp.length < 2) {
								continue;
							}
							if (pp[1].equals("禁止")) {
								pp[1] = "#";
							} else if (pp[1].equals("内置周期")) {
								pp[1] = "!";
							}
							mo.setPeriodProp(pp[0], pp[1]);
							
						}
					}
					// Added after its properties, formulas and periods are set, so the module is
					// complete when the template holds it.
					tempTemplate.addModule(mo);
					
					//指标项自身的周期
					Properties prop = mo.getPeriodProp();
					for(Object key : prop.keySet()){
						prop.get(key);
					}
				}
			}
			collectConfigManager.saveTemplate(tempTemplate);
		} else {
			collectConfigManager.removeTemplate(tempTemplate.getId());
		}

		request.setAttribute("serviceId", serviceId);
		request.setAttribute("doWhat", "保存模板成功！");
		return mapping.findForward("saveTempTemplate");
	}

	/**
	 * Returns the sorted indexes i, from 0 to max, for which a parameter named prefix+i exists.
	 * Sorting is needed because getParameterNames gives no fixed order.
	 */
	private static List<Integer> indexedParameters(HttpServletRequest request, String prefix, int max) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (name.startsWith(prefix)) {
				String suffix = name.substring(prefix.length());
				try {
					int i = Integer.parseInt(suffix);
					// The round-trip check rejects non-canonical suffixes: "metaId01" parses to 1,
					// but "1" does not equal "01". Negative numbers are also excluded, and a bare
					// "metaId" fails to parse and is skipped.
					if (i >= 0 && i <= max && String.valueOf(i).equals(suffix)) {
						indexes.add(i);
					}
				} catch (NumberFormatException e) {
					// not an indexed parameter
				}
			}
		}
		Collections.sort(indexes);
		return indexes;
	}
	
	/**
	 * Requires a non-empty "id" and throws IllegalArgumentException otherwise. "hide" defaults to
	 * "1" and is passed to the page unchanged as "isHide".
	 */
	public ActionForward analyzeCcmInfo(
			ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response){
		//获取mo的ID
		String id = RequestUtils.getStringParameter(request, "id", "");
		String hide = RequestUtils.getStringParameter(request, "hide", "1");
		
		if(id == null || id.length() == 0){
			throw new IllegalArgumentException("查询id不能为空");
		}
		// Set whether or not any collect info exists.
		java.util.List modules = ccmAnalyzer.getModulesByMoId(id);
		request.setAttribute("templatesInfo", modules);
		
		CcmAnalyzer.AnalyzeInfo ai;
		List infos = ccmAnalyzer.getCollectInfoByMoId(id);

		// A null result marks the MO as having no data, and none of the three lists or "meta" are
		// set.
		if (infos != null) {
			List attrList = new ArrayList();
			List perfList = new ArrayList();
			List eventList = new ArrayList();

			Information templateInfo;
			for (int i = 0; i < infos.size(); ++i) {
				ai = (CcmAnalyzer.AnalyzeInfo) infos.get(i);
				// Records saved from another site use this fixed template id and get a fixed name.
				// For any other record the name comes from the agent's template info, falling back
				// to the raw id when no info is found.
				if (ai.getTemplateId().equals("[<other_system>]")) {
					ai.setTemplateName("第三方系统采集");// 从外站点保存的数据的模板名固定
				} else {
					templateInfo = agentManager.getTemplateInfo(ai.getTemplateId());
					if (templateInfo != null) {
						ai.setTemplateName(templateInfo.getName());
					} else {
						ai.setTemplateName(ai.getTemplateId());
					}
				}
				// A record whose field type matches none of the three constants is named but not
				// placed in any list.
				if (ai.getFieldType() == CcmAnalyzer.TYPE_ATTRIBUTE) {
					attrList.add(ai);
				} else if (ai.getFieldType() == CcmAnalyzer.TYPE_PERFORMANCE){
					perfList.add(ai);
				} else if (ai.getFieldType() == CcmAnalyzer.TYPE_EVENT){
					eventList.add(ai);
				}
			}
			request.setAttribute("attrList", attrList);
			request.setAttribute("perfList", perfList);
			request.setAttribute("eventList", eventList);
			request.setAttribute("meta", configManager.findMoById(id).getType());
			request.setAttribute("isExist", Boolean.TRUE);
		} else {
			request.setAttribute("isExist", Boolean.FALSE);
		}
		
		request.setAttribute("isHide", hide);
		return mapping.findForward("showCcmInfo");
	}

}
