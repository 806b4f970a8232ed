/*
 * Creates and updates Service Desk incidents. Each public method opens its own ApiSDSession with
 * the caller's credentials and closes it in a finally block. Both addIncident overloads start a
 * new incident from a fixed named template and fill its fields by matching record texts, then save
 * it and return its ID. The second overload also routes the saved incident to a person and
 * workgroup through a separate session. Category and classification paths are resolved by the two
 * FullPath helpers, and the category setter is found by reflection.
 */
package com.ralsarex.toptea.sysmgr.ovsd;

import com.hp.itsm.api.ApiSDSession;
import com.hp.itsm.api.interfaces.IAccount;
import com.hp.itsm.api.interfaces.IAccountHome;
import com.hp.itsm.api.interfaces.IAssignment;
import com.hp.itsm.api.interfaces.ICodeHierarchical;
import com.hp.itsm.api.interfaces.IConfigurationItem;
import com.hp.itsm.api.interfaces.IConfigurationItemHome;
import com.hp.itsm.api.interfaces.IImpact;
import com.hp.itsm.api.interfaces.IIncident;
import com.hp.itsm.api.interfaces.IIncidentCategory;
import com.hp.itsm.api.interfaces.IIncidentCategoryWhere;
import com.hp.itsm.api.interfaces.IIncidentClassification;
import com.hp.itsm.api.interfaces.IIncidentClassificationWhere;
import com.hp.itsm.api.interfaces.IIncidentCode1;
import com.hp.itsm.api.interfaces.IIncidentCode1Home;
import com.hp.itsm.api.interfaces.IIncidentHome;
import com.hp.itsm.api.interfaces.IKernelCodeHierarchical;
import com.hp.itsm.api.interfaces.IPerson;
import com.hp.itsm.api.interfaces.IPriority;
import com.hp.itsm.api.interfaces.IStatusIncident;
import com.hp.itsm.api.interfaces.IStatusIncidentHome;
import com.hp.itsm.api.interfaces.ITemplate;
import com.hp.itsm.api.interfaces.ITemplateHome;
import com.hp.itsm.api.interfaces.IWorkflow;
import com.hp.itsm.api.interfaces.IWorkgroup;
import com.hp.itsm.api.interfaces.IWorkgroupHome;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.ovsdmgr.mgr.OVSDPersonManager;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceDeskApi{

	/**
	 * Shared by all methods; failures that must not abort the incident save are logged here
	 * instead of thrown.
	 */
	private static Log logger = LogFactory.getLog(ServiceDeskApi.class);
	
	/**
	 * Compared against parameter type names in findJavaMethodForSettingCategory, so the setter can
	 * be found without a compile-time reference.
	 */
	public static final String CLASS_IIncidentCategory = "com.hp.itsm.api.interfaces.IIncidentCategory";
	
	// Days since 1899-12-30 plus the fraction of the current day
	public static Double formatDate(Date dt) {
		// Drops milliseconds; 25550 + 19 = 25569 is the day count from 1899-12-30 to 1970-01-01,
		// so dt at epoch plus 129600 s gives 25569 + 1 + 43200/86400 = 25570.5.
		long l = dt.getTime() / 1000L;
		return new Double(
				25550L + 19L + l / 86400L + (l % 86400L * 1.0 / 86400.0));
	}

	/**
	 * Creates one incident and returns its ID; lookup failures for impact, priority, category and
	 * classification leave the template values, but a missing incident code throws before anything
	 * is saved.
	 */
	public static Long addIncident(String server, String username, String password, String description, String information, int level, Date dt, String ciName, String impact, String priority, String systype,String classification) throws Exception {
		Long returnValue = null;
		ApiSDSession session = ApiSDSession.openSession(server, username,
				password);
		try {
		IIncidentHome incidentHome = session.getIncidentHome();
		ITemplateHome templateHome = session.getTemplateHome();
		ITemplate tmps[] = templateHome.searchOnName("监控平台事件");
		// At least one template with this name must exist, otherwise indexing the result throws.
		ITemplate defaultTemplate = tmps[0];
		IConfigurationItem[] cis = null;
		// A configuration item is attached only when the search code matches exactly one item;
		// zero or several matches add a warning line to the front of information instead.
		if(ciName != null && ciName.length() > 0){
			IConfigurationItemHome ciHome = session.getConfigurationItemHome();
			cis = ciHome.searchOnSearchcode(ciName);
			if( cis == null || cis.length != 1){
				cis = null;
				information = "警告: 找不到相应的配置项(" + ciName + ")!\r\n" + information;
			}
		}
		session.getStatusIncidentHome();
		IIncident incident = incidentHome.openNewIncident(defaultTemplate
				.getOID());
		
		IIncidentCode1Home ic1Home = session.getIncidentCode1Home();
		IIncidentCode1[] ic1s = ic1Home.findAllIncidentCode1();
		IIncidentCode1 ic1 = null;
		// The incident code is chosen by exact text; with no match the method throws, and the
		// finally block still closes the session.
		for(int i = 0; i < ic1s.length; i++) {
			if(ic1s[i].getText().equals("告警")){
				ic1 = ic1s[i];
				break;
			}
		}
		if(ic1 == null) {
			throw new Exception("找不到对应的事件性质!");
		}
		incident.setIncidentCode1(ic1);
		// information must be non-null here; a newline is added so the priority hint starts on its
		// own line.
		if(!information.endsWith("\n")) {
			information += "\r\n";
		}
		information += "参考优先级: ";
		// Only levels 1 to 4 add a label; any other value leaves the prefix with no label after
		// it.
		if(level == 1) {
			information += "低";
		} else if(level == 2) {
			information += "中";
		} else if(level == 3) {
			information += "高";
		} else if(level == 4) {
			information += "紧急";
		}
		incident.setDescription(description);
		incident.setInformation(information);
		incident.setIncidentDate1(formatDate(dt));
		if(cis != null) incident.setConfigurationItem(cis[0]);
		// Impact is matched by exact text; an unknown value leaves the template's impact
		// unchanged.
		if(impact != null){
			IImpact impacts[] = session.getImpactHome().findAllImpact();
			for(int i = 0; i < impacts.length; i++) {
				if(impacts[i].getText().equals(impact)) {
					incident.setImpact(impacts[i]);
					break;
				}
			}
		}
		// A null priority falls back to a fixed label, so this overload always tries to set a
		// priority.
		if( priority == null) priority = "中";
		if( priority != null ){
			IPriority priorities[] = session.getPriorityHome().findAllPriority();
			for(int i = 0; i < priorities.length; i++){
				if(priorities[i].getText().equals(priority)){
					incident.setPriority(priorities[i]);
					break;
				}
			}
		}
		
		// The category is set through a reflectively found setter; every failure is logged and the
		// incident is still saved.
		if(systype != null) {
			IIncidentCategory incCat = getSystypeByFullPath(session, systype);
			if(incCat != null) {
				Method method = findJavaMethodForSettingCategory(incident);
				if(method != null) {
					try {
						method.invoke(incident, incCat);
					}
					catch(Exception ex) {
						logger.error(ex);
					}
				} else {
					logger.error("在IIncident接口中没有找到设置\"所属系统\"的API");
				}
			} else {
				logger.error("无法定位所属系统:"+systype);
			}
		}
		
		// An unresolved classification path is skipped silently.
		if(classification != null) {
			IIncidentClassification incClass = getClassificationByFullPath(session, classification);
			if(incClass != null) {
				incident.setClassification(incClass);
			}
		}
		
		// The ID is read after save; the finally block closes the session on both success and
		// failure.
		incident.save();
		returnValue = incident.getID();
		} finally {
		session.closeConnection();
		}
		return returnValue;
	}
	
	
	/**
	 * Same as the other overload except that a null priority is left unset, and after saving it
	 * sets a status from nextPerson's workgroup and assigns the incident to that person.
	 */
	public static Long addIncident(String server, String username, String password, String description, String information, int level, Date dt, String ciName, String impact, String priority, String systype,String nextPerson,String classification) throws Exception {
		Long returnValue = null;
		ApiSDSession session = ApiSDSession.openSession(server, username,
				password);
		try {
		IIncidentHome incidentHome = session.getIncidentHome();
		ITemplateHome templateHome = session.getTemplateHome();
		ITemplate tmps[] = templateHome.searchOnName("监控平台事件");
		ITemplate defaultTemplate = tmps[0];
		IConfigurationItem[] cis = null;
		if(ciName != null && ciName.length() > 0){
			IConfigurationItemHome ciHome = session.getConfigurationItemHome();
			cis = ciHome.searchOnSearchcode(ciName);
			if( cis == null || cis.length != 1){
				cis = null;
				information = "警告: 找不到相应的配置项(" + ciName + ")!\r\n" + information;
			}
		}
		session.getStatusIncidentHome();
		IIncident incident = incidentHome.openNewIncident(defaultTemplate
				.getOID());
		
		IIncidentCode1Home ic1Home = session.getIncidentCode1Home();
		IIncidentCode1[] ic1s = ic1Home.findAllIncidentCode1();
		IIncidentCode1 ic1 = null;
		for(int i = 0; i < ic1s.length; i++) {
			if(ic1s[i].getText().equals("告警")){
				ic1 = ic1s[i];
				break;
			}
		}
		if(ic1 == null) {
			throw new Exception("找不到对应的事件性质!");
		}
		incident.setIncidentCode1(ic1);
		if(!information.endsWith("\n")) {
			information += "\r\n";
		}
		information += "参考优先级: ";
		if(level == 1) {
			information += "低";
		} else if(level == 2) {
			information += "中";
		} else if(level == 3) {
			information += "高";
		} else if(level == 4) {
			information += "紧急";
		}
		incident.setDescription(description);
		incident.setInformation(information);
		incident.setIncidentDate1(formatDate(dt));
		if(cis != null) incident.setConfigurationItem(cis[0]);
		if(impact != null){
			IImpact impacts[] = session.getImpactHome().findAllImpact();
			for(int i = 0; i < impacts.length; i++) {
				if(impacts[i].getText().equals(impact)) {
					incident.setImpact(impacts[i]);
					break;
				}
			}
		}
		if( priority != null ){
			IPriority priorities[] = session.getPriorityHome().findAllPriority();
			for(int i = 0; i < priorities.length; i++){
				if(priorities[i].getText().equals(priority)){
					incident.setPriority(priorities[i]);
					break;
				}
			}
		}
		// The first workgroup in OVSDPersonManager.WorkGroup order that contains nextPerson wins;
		// if none does, workgroup stays null.
		OVSDPersonManager om=(OVSDPersonManager)Context.getContext().getAttribute("ovsdPersonManager");
		String workgroup=null;
		for (String wg:OVSDPersonManager.WorkGroup){
			if (om.personIsInWorkgroup(nextPerson,wg,true)){
				workgroup=wg;
				break;
			}
		}
		// Maps workgroup codes to status texts; the status changes only when the workgroup is one
		// of these four codes and a status with exactly that text exists.
		Map<String,String> map=new HashMap<String,String>();
		map.put("BZT","分配到帮助台");
		map.put("YX","分配到一线");
		map.put("EX","分配到二线");
		map.put("SX","分配到三线");
		
		
		IStatusIncidentHome statushome=session.getStatusIncidentHome();
		IStatusIncident[] allstatus=statushome.findAllStatusIncident();
		for(IStatusIncident s:allstatus){
			if (map.get(workgroup)!=null && map.get(workgroup).equals(s.getText())){
				incident.setStatus(s);
				break;
			}
		}
		
		if(systype != null) {
			IIncidentCategory incCat = getSystypeByFullPath(session, systype);
			if(incCat != null) {
				Method method = findJavaMethodForSettingCategory(incident);
				if(method != null) {
					try {
						method.invoke(incident, incCat);
					}
					catch(Exception ex) {
						logger.error(ex);
					}
				} else {
					logger.error("在IIncident接口中没有找到设置\"所属系统\"的API");
				}
			} else {
				logger.error("无法定位所属系统:"+systype);
			}
		}
		
		if(classification != null) {
			IIncidentClassification incClass = getClassificationByFullPath(session, classification);
			if(incClass != null) {
				incident.setClassification(incClass);
			}
		}
		
		incident.save();
		returnValue = incident.getID();
		// Assignment runs in a second session under the system login; any exception in it is
		// logged and not rethrown, so the caller still gets the saved ID.
		ApiSDSession systemSession=null;
		try {
			systemSession=ApiSDSession.openSession(server,"system","PASSWORD_PLACEHOLDER");
			IAccountHome ahome= systemSession.getAccountHome();
			IWorkgroupHome whome=systemSession.getWorkgroupHome();
			IWorkgroup[] wgs=whome.searchOnName(workgroup);
			IAccount[] accounts=ahome.searchOnLoginName(nextPerson);
			IPerson[] persons=null;
			IPerson p=null;
			IWorkgroup wp=null;
			
			if (accounts!=null && accounts.length>0){
				persons=accounts[0].getPerson_Account();
			}
			if (persons!=null && persons.length>0){
				p=persons[0];
				// If no workgroup matched by name, the person's first workgroup membership is used
				// instead.
				if (wgs==null || wgs.length==0){
					IWorkgroup[] wg=p.getMembers();
					if(wg!=null && wg.length>0){
						wp=wg[0];
					}
				}
				else{
					wp=wgs[0];
				}
			}
			
			
			
			IIncidentHome ihome=systemSession.getIncidentHome();
			// The incident is fetched again by ID inside the system session, so the assignment is
			// saved through that session.
			IWorkflow[] iwf=ihome.searchOnID(new Long(returnValue));
			if (iwf!=null && iwf.length==1){
				IAssignment ass=iwf[0].getAssignment();
				ass.setAssWorkgroup(wp);
				ass.setAssigneePerson(p);
				ass.transfer();
				iwf[0].save();
				logger.debug("告警派发工单:"+returnValue+";工单处理人:"+p.getName());
			}
		}
		catch(Exception e){
			logger.error("",e);
		}
		finally {
			if(systemSession != null) {
				systemSession.closeConnection();
			}
		}
		} finally {
		session.closeConnection();
		}
		return returnValue;
	}
	
	/**
	 * Returns 1 after a successful save, and 0 when the ID does not match exactly one incident or
	 * the incident is closed; other exceptions, including a non-numeric oid, are logged and
	 * rethrown.
	 */
	public static int updateIncident(String server, String username, String password, String oid, String content) throws Exception {
		int returnValue = 0;
		ApiSDSession session = null;
		try {
			session = ApiSDSession.openSession(server, username, password);
			IIncidentHome incidentHome = session.getIncidentHome();
			IWorkflow iwf[] = incidentHome.searchOnID(new Long(oid));
			if( iwf==null || iwf.length!=1 ){
				return returnValue;
			}
			IIncident inc = (IIncident)iwf[0];
			IStatusIncident status = inc.getStatus();
			// The closed state is detected by exact status text.
			if(status != null && "关闭".equals(status.getText())) {
				logger.info("事件单" + oid + "已是关闭状态，停止更新");
				return 0;
			}
			// Appends a block: existing text "A" becomes "A\r\n<timestamp>
			// marker\r\ncontent\r\n\r\n", and empty text still gets the leading line break.
			String hls = inc.getIncidentText64kB()!=null?inc.getIncidentText64kB():"";
			if( hls!=null ){
				hls += "\r\n";
			}
			hls += new Timestamp(System.currentTimeMillis())
					+ " 系统自动添加";
			hls += "\r\n" + content;
			hls += "\r\n\r\n";
			inc.setIncidentText64kB(hls);
			inc.save();
			returnValue = 1;
		}
		catch(Exception ex) {
			logger.error(ex);
			throw ex;
		}
		finally {
			if(session != null) {
				session.closeConnection();
			}
		}
		return returnValue;
	}
	
	/**
	 * For "/A/B" the leading slash is removed, a top-level category with text A is searched and
	 * the first hit taken, then B must match one of its children's texts exactly.
	 */
	private static IIncidentCategory getSystypeByFullPath(ApiSDSession session, String fullPath) {
		if(fullPath == null || fullPath.length() == 0) return null;
		if(fullPath.charAt(0) == '/') fullPath = fullPath.substring(1, fullPath.length());
		String schecked[] = fullPath.split("/");
		IIncidentCategoryWhere where = session.getIncidentCategoryHome().createIncidentCategoryWhere();
		where.addCriteriumOnText(schecked[0]);
		IIncidentCategory incCats[] = session.getIncidentCategoryHome()
			.findIncidentCategory(where);
		if(incCats == null || incCats.length == 0) return null;
		// A single-segment path returns the first top-level match without walking children.
		if(schecked.length == 1) return incCats[0];
		IKernelCodeHierarchical iHierarchical = incCats[0];
		
		boolean isMatched = false;
		// isMatched holds the result of the latest level whose children list was non-null, and
		// null is returned when that level found no match.
		for(int i = 1; i < schecked.length; i++) {
			IKernelCodeHierarchical children[] = iHierarchical.getChildren();
			if(children != null) {
				isMatched = false;
				for(int j = 0; j < children.length; j++) {
					if(children[j].getText().equals(schecked[i])) {
						iHierarchical = children[j];
						isMatched = true;
						break;
					}
				}
				
			}
		}
		
		if(!isMatched) {
			return null;
		}
		
		return (IIncidentCategory)iHierarchical;
	}
	
	/**
	 * Walks classification codes by path in the same way getSystypeByFullPath walks categories,
	 * through ICodeHierarchical children.
	 */
	private static IIncidentClassification getClassificationByFullPath(ApiSDSession session, String fullPath) {
		if(fullPath == null || fullPath.length() == 0) return null;
		if(fullPath.charAt(0) == '/') fullPath = fullPath.substring(1, fullPath.length());
		String schecked[] = fullPath.split("/");
		IIncidentClassificationWhere where = session.getIncidentClassificationHome().createIncidentClassificationWhere();
		where.addCriteriumOnText(schecked[0]);
		IIncidentClassification incClass[] = session.getIncidentClassificationHome().findIncidentClassification(where);
		if(incClass == null || incClass.length == 0) return null;
		if(schecked.length == 1) return incClass[0];
		ICodeHierarchical iHierarchical = incClass[0];
		
		boolean isMatched = false;
		for(int i = 1; i < schecked.length; i++) {
			ICodeHierarchical children[] = iHierarchical.getChildren();
			if(children != null) {
				isMatched = false;
				for(int j = 0; j < children.length; j++) {
					if(children[j].getText().equals(schecked[i])) {
						iHierarchical = children[j];
						isMatched = true;
						break;
					}
				}
				
			}
		}
		
		if(!isMatched) {
			return null;
		}
		
		return (IIncidentClassification)iHierarchical;
	}
	
	// Finds the custom setter that takes an IIncidentCategory
	private static Method findJavaMethodForSettingCategory(IIncident inc)
	{
		// getDeclaredMethods covers only methods declared on the runtime implementation class, and
		// the first qualifying one is returned.
		Method methods[] = inc.getClass().getDeclaredMethods();
		for(int i = 0; i < methods.length; i++)
		{
			if(!methods[i].getName().startsWith("setCUST")) continue;
			Class paramsType[] = methods[i].getParameterTypes();
			// The setter must take exactly one parameter whose type name equals
			// CLASS_IIncidentCategory.
			if(paramsType.length == 1 && paramsType[0].getName().equals(CLASS_IIncidentCategory))
			{
				return methods[i];
			}
		}
		return null;
	}
}
