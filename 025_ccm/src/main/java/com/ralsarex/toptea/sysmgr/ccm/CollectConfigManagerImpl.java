/*
 * Keeps collection templates (modules with a collect type, collect properties, perf-name mappings
 * and periods) in memory and in four database tables, and turns them into ServiceOrders that
 * AgentManager deploys per template. init loads every template by merging sorted result sets,
 * subscribes to "cm" topic events about managed objects, then builds and deploys orders for all
 * loaded templates. Creating, updating or removing a template rebuilds per-template index maps in
 * locals and merges them into the shared fields only after the deploy succeeds. MO events only
 * mark an update window in updateStartTime/updateEndTime; UpdateServiceOrder later decides from
 * that window whether to rebuild all orders.
 */
package com.ralsarex.toptea.sysmgr.ccm;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.UpdateException;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.ChineseComparator;
import com.ralsarex.toptea.util.StringUtil;

import de.jbader.util.uuid.util.UUIDFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 采集配置管理器实现
 * 
 */
public class CollectConfigManagerImpl implements CollectConfigManager {
	private Log logger = LogFactory.getLog(CollectConfigManagerImpl.class);
	private TopicEventCenter eventCenter;
	private DataSource source;
	/**
	 * Compares module ids in seekType; the merge in loadConfig only works if this order matches
	 * the ORDER BY order the database returns.
	 */
	private static final ChineseComparator compare = new ChineseComparator();
	// 临时存储
	private Map template2Details = new HashMap();// 用于删除Detail
	/**
	 * Template id to Template; every full rebuild in createServiceOrder() iterates this map.
	 */
	private Map allTemplates = new HashMap();
	/**
	 * PerfInfo(type, perf) to the Module whose perfProp holds that key; getPeriod reads it.
	 */
	private Map pi2Module = new HashMap();
	private BusinessLogger businessLogger;
	/**
	 * Detail (template id + period) to the list of Sources sharing it; each such list becomes one
	 * ServiceOrder.
	 */
	private Map detail2Sources = new HashMap();
	/**
	 * Source (MO id + module id) to its single Detail.
	 */
	private Map source2Detail = new HashMap();
	private ConfigManager cm;
	/**
	 * Module id to its template; mappingName uses it to find the module's perf mappings.
	 */
	private Map module2Template = new HashMap();
	private AgentManager am;
	/**
	 * Source of UUIDs for getUID, which names new templates and modules.
	 */
	private UUIDFactory factory = UUIDFactory.create();
	// 多个对象可能同时创建或更改部署模板
	// 单个对象创建或更改部署模板必须是顺序操作
	private long updateStartTime = -1;
	private long updateEndTime = -1;
	/**
	 * Milliseconds: minUpdateTime is the quiet period UpdateServiceOrder waits for, maxUpdateTime
	 * the longest window it tolerates before rebuilding anyway.
	 */
	private long minUpdateTime;
	private long maxUpdateTime;
	/**
	 * Template id to PerfInfo(moId, attribute) pairs read while building that template's items; an
	 * MO update that changes one of them triggers a rebuild.
	 */
	private Map template2MoAttrs = new HashMap();

	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}

	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	public void setAm(AgentManager am) {
		this.am = am;
	}

	public void setUpdateStartTime(long updateStartTime) {
		this.updateStartTime = updateStartTime;
	}

	public void setUpdateEndTime(long updateEndTime) {
		this.updateEndTime = updateEndTime;
	}

	public void setMinUpdateTime(long minUpdateTime) {
		this.minUpdateTime = minUpdateTime;
	}

	public void setMaxUpdateTime(long maxUpdateTime) {
		this.maxUpdateTime = maxUpdateTime;
	}

	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}

	public void init() throws Exception {
		// The order matters: loadConfig fills allTemplates before the listener can react and
		// before createServiceOrder deploys them. The printed times are cumulative from this
		// start.
		long l = System.currentTimeMillis();
		System.out.println("ccm now = " + l);
		loadConfig();
		System.out.println("ccm loadConfig = " + (System.currentTimeMillis() - l));
		createListener();
		System.out.println("ccm createListener = "
				+ (System.currentTimeMillis() - l));
		createServiceOrder();
		System.out.println("ccm createServiceOrder = "
				+ (System.currentTimeMillis() - l));
	}

	public Performance mappingName(Performance perf, String moduleId) {
		// Rewrites perf.getNames() in place: for each name, the first perfProp entry whose
		// PerfInfo type equals the MO's type and whose perf equals the name supplies the new name.
		// If the MO, template or module is not found, perf comes back untouched. Example: MO type
		// "X", names ["cpu"], perfProp {(X,cpu)->"cpuUsage"} gives names ["cpuUsage"].
		Module module = null;
		MoInfo mo = cm.findMoById(perf.getMoId());
		if (mo == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("mo not found,moId:" + perf.getMoId());
			}
			return perf;
		}
		Template template = (Template)module2Template.get(moduleId);
		if (template==null) {
			if (logger.isWarnEnabled()) {
				logger.warn("template not found,moduleId:" + moduleId);
			}
			return perf;
		}
		Module[] modules = template.getModules();
		for (int i = 0;i<modules.length;i++) {
			if (modules[i].getId().equals(moduleId)) {
				module=modules[i];
				break;
			}
		}
		if (module == null) {
			return perf;
		}
		Map map = module.getPerfProp();
		String type = mo.getType().getType();
		String[] names = perf.getNames();
		for (int i = 0; i < names.length; i++) {
			for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
				Map.Entry item = (Map.Entry) iter.next();
				PerfInfo pi = (PerfInfo) item.getKey();
				if (type.equals(pi.getType()) && names[i].equals(pi.getPerf())) {
					names[i] = (String) item.getValue();
					break;
				}
			}
		}
		return perf;
	}

	public synchronized Template createTemplate(Template template) {
		// create=true rejects an id already in allTemplates; changeDB=true writes the template to
		// the database before deploying.
		Template t = updateServiceOrder(template, true, true);
		businessLogger.log("ccm", template.getId(), "创建模板");
		return t;
	}

	private String getUID() {
		// Base64 of the UUID bytes; used for new template ids and for module ids still null when
		// stored.
		return StringUtil.encodeBase64(factory.createUUID().getBytes());
	}

	// 保证多次创建期间的mo对象都将采集到结果
	public void UpdateServiceOrder() {
		// Debounces rebuilds after MO events. Example with minUpdateTime 5000 and maxUpdateTime
		// 60000: last change 2 s ago and first change 10 s ago returns without work; last change 2
		// s ago but first 70 s ago rebuilds with a warning; last change 6 s ago rebuilds.
		long time = System.currentTimeMillis();
		// No change recorded since the last rebuild, so nothing to do.
		if (updateStartTime == -1) {
			return;
		}
		// Changes are still arriving; only an overlong window forces a rebuild now.
		if ((time - updateEndTime) < minUpdateTime) {
			if ((time - updateStartTime) > maxUpdateTime) {
				if (logger.isWarnEnabled()) {
					logger.warn("连续更新对象超过" + maxUpdateTime + "毫秒");
				}
				createServiceOrder();
			}
			return;
		}
		// createServiceOrder() also resets the window to -1.
		createServiceOrder();
	}

	/**
	 * @param template
	 * @param details
	 * @param module2Template
	 * @param pi2Module(type.perf - Module)
	 * @param source2Detail(moId.moduleId - Detail)
	 * @param detail2Sources(Detail
	 *            - Sources)
	 */
	private void reduceTemplate(Template template, List details,
			Map module2Template, Map pi2Module, Map source2Detail,
			Map detail2Sources) {
		// Groups (MO, module) pairs by effective period: a per-MO period from the module wins,
		// then the module period, then the template period. Example: module A with no period,
		// template period "300", MO m1 with its own "60", m2 without: Details (t,"60") gets [A/m1]
		// and (t,"300") gets [A/m2]. Details equal by template id and period, so sources with one
		// period share a Detail; the set removes duplicates before details is filled.
		Set set = new HashSet();
		Module[] modules = template.getModules();
		for (int i = 0; i < modules.length; i++) {
			module2Template.put(modules[i].getId(), template);
			Map map = modules[i].getPerfProp();
			for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
				PerfInfo item = (PerfInfo) iter.next();
				pi2Module.put(item, modules[i]);
			}

			// Every MO returned for the module's collect type becomes a source, even when its
			// period is "#"; such details are skipped later when orders are built.
			MoInfo[] moes = cm.findMoByTypeExt(modules[i].getCollectType());
			String period = modules[i].getPeriod();
			period = (period == null || "".equals(period)) ? template
					.getPeriod() : period;
			for (int j = 0; j < moes.length; j++) {
				String p = modules[i].getPeriod(moes[j].getDotId());
				// An MO without its own period falls back to the module or template period
				// resolved above.
				if (p == null | "".equals(p)) {
					p = period;
				}
				Source source = new Source(moes[j].getDotId(), modules[i]);
				// source的周期可以为#
				Detail detail = new Detail(template, p);
				// 一个source 对应 一个detail
				source2Detail.put(source, detail);
				List sources = (List) detail2Sources.get(detail);
				if (sources == null) {
					sources = new ArrayList();
					detail2Sources.put(detail, sources);
				}
				sources.add(source);
				set.add(detail);
			}
		}
		details.addAll(set);
	}

	/**
	 * Inserts modules, their collect properties, their perf mappings and their periods, in that
	 * order, on the caller's connection without committing; any failure is logged and rethrown as
	 * UpdateException.
	 */
	private void storeTemplateToDB(Connection con, Template template) {
		PreparedStatement ps = null;
		try {
			ps = con
					.prepareStatement("insert into td_tt_module(template_id,id,collecttype,name) values(?,?,?,?)");
			Module[] modules = template.getModules();
			for (int i = 0; i < modules.length; i++) {
				String uid = modules[i].getId();
				// The id is set on the Module before the later inserts and reduceTemplate read
				// getId, so a new module keeps one id in every table and map.
				if (uid == null) {
					uid = getUID();
					modules[i].setId(uid);
				}
				ps.setString(1, template.getId());
				ps.setString(2, uid);
				ps.setString(3, modules[i].getCollectType());
				ps.setString(4, modules[i].getName());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
			ps = con
					.prepareStatement("insert into td_tt_module_attr(module_id,key,value) values(?,?,?)");
			for (int i = 0; i < modules.length; i++) {
				// 采集类型
				Properties prop = modules[i].getCollectProp();
				for (Iterator iter = prop.entrySet().iterator(); iter.hasNext();) {
					Map.Entry item = (Map.Entry) iter.next();
					ps.setString(1, modules[i].getId());
					ps.setString(2, (String) item.getKey());
					ps.setString(3, (String) item.getValue());
					ps.addBatch();
				}
			}
			ps.executeBatch();
			ps.close();
			ps = con
					.prepareStatement("insert into td_tt_module_back(module_id,type,perf,value) values(?,?,?,?)");
			for (int i = 0; i < modules.length; i++) {
				// 返回指标组+指标
				Map perfProp = modules[i].getPerfProp();
				for (Iterator iter = perfProp.entrySet().iterator(); iter
						.hasNext();) {
					Map.Entry item = (Map.Entry) iter.next();
					PerfInfo pi = (PerfInfo) item.getKey();
					ps.setString(1, modules[i].getId());
					ps.setString(2, pi.getType());
					ps.setString(3, pi.getPerf());
					ps.setString(4, (String) item.getValue());
					ps.addBatch();
				}
			}
			ps.executeBatch();
			ps.close();
			ps = con
					.prepareStatement("insert into td_tt_module_period(template_id,module_id,mo_id,period) values(?,?,?,?)");
			// 默认周期（#代表禁止）
			ps.setString(1, template.getId());
			// The template's default period uses "-" for module and MO id; loadConfig reads rows
			// with module_id '-' as template rows.
			ps.setString(2, "-");
			ps.setString(3, "-");
			ps.setString(4, template.getPeriod());
			ps.addBatch();
			for (int i = 0; i < modules.length; i++) {
				Properties prop = modules[i].getPeriodProp();
				// A module-level period is stored with mo_id "-", and per-MO periods come from
				// periodProp; makeModule splits them back the same way.
				if (modules[i].getPeriod() != null) {
					ps.setString(1, template.getId());
					ps.setString(2, modules[i].getId());
					ps.setString(3, "-");
					ps.setString(4, modules[i].getPeriod());
					ps.addBatch();
				}
				for (Iterator iter = prop.entrySet().iterator(); iter.hasNext();) {
					Map.Entry item = (Map.Entry) iter.next();
					ps.setString(1, template.getId());
					ps.setString(2, modules[i].getId());
					ps.setString(3, (String) item.getKey());
					ps.setString(4, (String) item.getValue());
					ps.addBatch();
				}
			}
			ps.executeBatch();
		} catch (Exception ex) {
			logger.error("", ex);
			throw new UpdateException(ex);
		} finally {
			BeanUtil.closeResource(ps);
		}
	}

	public synchronized Template updateTemplate(Template template) {
		// create=false performs no existence check, so an unknown id is simply stored as new.
		Template t = updateServiceOrder(template, false, true);
		businessLogger.log("ccm", template.getId(), "更新模板");
		return t;
	}

	private Template updateServiceOrder(Template template, boolean create,
			boolean changeDB) {
		if (logger.isDebugEnabled()) {
			logger.debug("updateServiceOrder,id:" + template.getId());
		}
		// The old instance is fetched now so its index entries can be removed after the new ones
		// are built.
		Template _template = (Template) allTemplates.get(template.getId());
		if (create && _template != null) {
			throw new BaseException("templete is exist:" + template.getId());
		}
		if (changeDB) {
			try {
				// From here on the stored template, the maps and allTemplates hold the clone, not
				// the caller's object.
				template = (Template) template.clone();
			} catch (CloneNotSupportedException ex) {
				throw new BaseException(ex);
			}
		}
		if (template.getId() == null) {
			String uid = getUID();
			template.setId(uid);
		}

		// 用于创建每个Module的ServiceOrder.Item的Detail
		List details = new ArrayList();
		// Built in locals so a failure before the merge below leaves the shared maps untouched.
		Map module2Template = new HashMap();
		Map pi2Module = new HashMap();
		Map source2Detail = new HashMap();
		Map detail2Sources = new HashMap();
		Connection con = null;
		try {
			if (changeDB) {
				// The DB copy is replaced as a whole: every row of this template is deleted, then
				// rows are written again, in one transaction committed only after the deploy.
				con = source.getConnection();
				con.setAutoCommit(false);
				removeTemplateFromDB(con, template.getId());
				storeTemplateToDB(con, template);
			}
			// Runs after storeTemplateToDB so modules that had no id already carry their new ids.
			reduceTemplate(template, details, module2Template, pi2Module,
					source2Detail, detail2Sources);
			List serviceDetails = null;
			try {
				Set moAttrs = new HashSet();
				serviceDetails = createServiceOrder(template, details,
						detail2Sources, moAttrs);
				template2MoAttrs.put(template.getId(), moAttrs);
			} catch (BaseException ex) {
				// 从数据库加载模板时可能失败，但这样一个失败的配置可以被修改
				if (changeDB) {
					throw ex;
				}
				// With changeDB false (reload), the template is not deployed and null tells
				// createServiceOrder() to drop it from allTemplates.
				logger.warn("", ex);
				return null;
			}
			ServiceOrder[] so = new ServiceOrder[serviceDetails.size()];
			serviceDetails.toArray(so);
			if (logger.isInfoEnabled()) {
				logger.info("deployServerTemplate,template id:" + template.getId());
			}
			// Deploy comes before commit, so a failed deploy leaves the database rows unchanged.
			am.deployServiceTemplate(template.getId(), so);
			if (con != null) {
				con.commit();
			}
		} catch (SQLException ex) {
			logger.error("", ex);
			throw new UpdateException(ex);
		} finally {
			if (con != null) {
				// Without the commit (an insert or the deploy failed) the old rows come back.
				try {
					con.rollback();
					con.setAutoCommit(true);
				} catch (SQLException ex) {
					logger.error("", ex);
				}
				BeanUtil.closeResource(con);
			}
		}

		if (_template != null) {
			// Old entries go first, then the new ones are merged, so module ids shared by both
			// versions end up mapped to the new template; allTemplates is kept here and
			// overwritten just below.
			removeTemplateFromMem(_template, false);
		}

		allTemplates.put(template.getId(), template);
		// Keyed by the exact object stored in allTemplates, which removeTemplateFromMem later
		// passes back.
		template2Details.put(template, details);
		this.module2Template.putAll(module2Template);
		this.pi2Module.putAll(pi2Module);
		this.source2Detail.putAll(source2Detail);
		this.detail2Sources.putAll(detail2Sources);
		return template;
	}

	// template将更新配置
	// template部分内容将被修改
	public Template saveTemplate(Template template) {
		// Dispatch on whether the id is loaded; a null id is never a key there, so it goes to
		// createTemplate and gets a new id.
		if (allTemplates.containsKey(template.getId())) {
			return updateTemplate(template);
		} else {
			return createTemplate(template);
		}
	}

	public synchronized Template removeTemplate(String templateId) {
		// Unknown ids return null without touching the database or the agents.
		Template template = (Template) allTemplates.get(templateId);
		if (template == null) {
			return null;
		}
		Connection con = null;
		try {
			con = source.getConnection();
			// The deletes run without an explicit transaction on this connection; memory and the
			// agent are changed only after they all succeed.
			removeTemplateFromDB(con, templateId);
		} catch (SQLException ex) {
			logger.error("", ex);
			throw new UpdateException(ex);
		} finally {
			BeanUtil.closeResource(con);
		}
		removeTemplateFromMem(template, true);
		am.undeployServiceTemplate(templateId);
		businessLogger.log("ccm", templateId, "删除模板");
		return template;
	}

	private void removeTemplateFromMem(Template template,
			boolean removeFromAllTemplates) {
		// Callers that are about to overwrite the allTemplates entry pass false.
		if (removeFromAllTemplates) {
			allTemplates.remove(template.getId());
		}
		// Removes the module and perf entries this template object owns, then its details and
		// their sources, using the list recorded in template2Details.
		Module[] modules = template.getModules();
		for (int i = 0; i < modules.length; i++) {
			this.module2Template.remove(modules[i].getId());
			for (Iterator iter = modules[i].getPerfProp().keySet().iterator(); iter
					.hasNext();) {
				PerfInfo item = (PerfInfo) iter.next();
				this.pi2Module.remove(item);
			}
		}
		List details = (List) template2Details.remove(template);
		if (details != null) {
			for (Iterator iter = details.iterator(); iter.hasNext();) {
				Detail detail = (Detail) iter.next();
				List sources = (List) detail2Sources.remove(detail);
				// Each stored Detail got a sources list in reduceTemplate, so the removed list is
				// present for details recorded in template2Details.
				for (Iterator it = sources.iterator(); it.hasNext();) {
					Source source = (Source) it.next();
					source2Detail.remove(source);
				}
			}
		}
	}

	private void removeTemplateFromDB(Connection con, String templateId) {
		PreparedStatement ps = null;
		try {
			// Child rows go first: attr and back rows are found through td_tt_module, so
			// td_tt_module itself is deleted last.
			ps = con
					.prepareStatement("delete td_tt_module_period p where template_id=?");
			ps.setString(1, templateId);
			ps.executeUpdate();
			ps.close();
			ps = con
					.prepareStatement("delete td_tt_module_back b where exists(select * from td_tt_module m where m.id=b.module_id and m.template_id=?)");
			ps.setString(1, templateId);
			ps.executeUpdate();
			ps.close();
			ps = con
					.prepareStatement("delete td_tt_module_attr a where exists(select * from td_tt_module m where m.id=a.module_id and m.template_id=?)");
			ps.setString(1, templateId);
			ps.executeUpdate();
			ps.close();
			ps = con.prepareStatement("delete td_tt_module where template_id=?");
			ps.setString(1, templateId);
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("", ex);
			throw new UpdateException(ex);
		} finally {
			BeanUtil.closeResource(ps);
		}
	}

	private void createListener() {
		// Accepts only MapEvents from a ConfigManager whose type is createMo, removeMo or
		// updateMo; onEvent only marks the update window and runs outside the synchronized
		// template methods.
		Listener listener = new Listener() {
			public boolean accepts(EventObject event) {
				if (logger.isDebugEnabled()) {
					logger.debug("accepts " + event);
				}
				if (!(event.getSource() instanceof ConfigManager)) {
					return false;
				}
				if (event instanceof MapEvent) {
					MapEvent map = (MapEvent) event;
					String type = (String) map.get("type");
					if ("createMo".equals(type)) {
						return true;
					}
					if ("removeMo".equals(type)) {
						return true;
					}
					if ("updateMo".equals(type)) {
						return true;
					}
				}
				return false;
			}

			public void onEvent(EventObject event) {
				updateServiceOrder(event);
			}

			public String getId() {
				// The identity string of this anonymous instance serves as its listener id.
				return this.toString();
			}
		};
		eventCenter.addListener("cm", listener);
	}

	private void updateServiceOrder(EventObject event) {
		// Event keys: createMo carries newMo, removeMo a String[] under moId, updateMo both oldMo
		// and newMo.
		if (event instanceof MapEvent) {
			MapEvent map = (MapEvent) event;
			String type = (String) map.get("type");
			if (logger.isDebugEnabled()) {
				logger.debug("updateServiceOrder:eventType=" + type + ",map="
						+ map);
			}
			if ("createMo".equals(type)) {
				MoInfo mo = (MoInfo) map.get("newMo");
				if (logger.isInfoEnabled()) {
					logger.info("update service order by CREATE mo "
							+ mo.getDotId() + ":" + mo.getCaption());
				}
				updateServiceOrderByCreateMo(mo);
			}
			if ("removeMo".equals(type)) {
				String[] moIds = (String[]) map.get("moId");
				if (logger.isInfoEnabled()) {
					logger.info("update service order by REMOVE mo, size is "
							+ moIds.length);
				}
				for (int i = 0; i < moIds.length; i++) {
					updateServiceOrderByRemoveMo(moIds[i]);
				}
			}
			if ("updateMo".equals(type)) {
				MoInfo oldMo = (MoInfo) map.get("oldMo");
				MoInfo newMo = (MoInfo) map.get("newMo");
				if (logger.isInfoEnabled()) {
					logger.info("update service order by UPDATE mo, old is "
							+ oldMo.getDotId() + ", new is "
							+ newMo.getDotId());
				}
				updateServiceOrderByUpdateMo(oldMo, newMo);
			}
		}
	}

	private void updateServiceOrderByUpdateMo(MoInfo oldMo, MoInfo newMo) {
		// Equal attribute sets cannot change any order, so nothing is marked.
		if (oldMo.getAttributes().equals(newMo.getAttributes())) {
			return;
		}
		for (Iterator iter = template2MoAttrs.entrySet().iterator(); iter
				.hasNext();) {
			Map.Entry item = (Map.Entry) iter.next();
			for (Iterator it = ((Set) item.getValue()).iterator(); it.hasNext();) {
				PerfInfo moAttr = (PerfInfo) it.next();
				// Marks an update when a recorded dependency names this MO and its attribute value
				// differs. Example: template2MoAttrs holds ("m1","ip") and m1's ip changes from a
				// to b, so the window starts.
				if (moAttr.getType().equals(newMo.getDotId())
						&& !StringUtil.equals(oldMo
								.getAttribute(moAttr.getPerf()), newMo
								.getAttribute(moAttr.getPerf()))) {
					if (logger.isInfoEnabled()) {
						logger.info("changeUpdateState,dotId:"
								+ oldMo.getDotId() + ",caption:"
								+ oldMo.getCaption());
					}
					changeUpdateState();
					return;
				}
			}
		}
	}

	private void updateServiceOrderByRemoveMo(String moId) {
		// A rebuild is needed only if some source uses this MO; its per-MO period rows are deleted
		// either way.
		for (Iterator iter = source2Detail.entrySet().iterator(); iter
				.hasNext();) {
			Map.Entry item = (Map.Entry) iter.next();
			Source source = (Source) item.getKey();
			if (source.moId.equals(moId)) {
				changeUpdateState();
				break;
			}
		}
		removePeriodFromDB(moId);
	}

	private void removePeriodFromDB(String moId) {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			// Uses its own connection in its default commit mode; errors are only logged so event
			// handling continues.
			con = source.getConnection();
			ps = con
					.prepareStatement("delete td_tt_module_period where mo_id = ?");
			ps.setString(1, moId);
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("", ex);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}

	private void updateServiceOrderByCreateMo(MoInfo mo) {
		// Marks an update if any module whose collect type is a base of the new MO's type has an
		// effective module or template period other than "#"; per-MO periods are not consulted for
		// a new MO.
		for (Iterator iter = allTemplates.values().iterator(); iter.hasNext();) {
			Template template = (Template) iter.next();
			Module[] modules = template.getModules();
			for (int i = 0; i < modules.length; i++) {
				if (!cm.isBaseType(modules[i].getCollectType(), mo.getType()
						.getType())) {
					continue;
				}
				String period = (modules[i].getPeriod() != null && !""
						.equals(modules[i].getPeriod())) ? (modules[i]
						.getPeriod()) : (template.getPeriod());
				if (!"#".equals(period)) {
					changeUpdateState();
					return;
				}
			}
		}
	}

	private void changeUpdateState() {
		// The start is set once per window; the end moves with each change.
		long time = System.currentTimeMillis();
		if (updateStartTime == -1) {
			updateStartTime = time;
		}
		updateEndTime = time;
	}

	private void resetUpdateState() {
		updateStartTime = -1;
		updateEndTime = -1;
	}

	public void createServiceOrder() {
		// Reset first, so events arriving during the rebuild open a new window.
		resetUpdateState();
		for (Iterator iter = allTemplates.values().iterator(); iter.hasNext();) {
			Template template = (Template) iter.next();
			// Reload without database writes; put for an existing key does not change the map's
			// structure, so this iteration stays valid and only iter.remove removes entries.
			template = updateServiceOrder(template, false, false);
			if (template == null) {
				iter.remove();
			}
		}
	}

	// source到agent
	private List createServiceOrder(Template template, Collection details,
			Map detail2Sources, Collection moAttrs) {
		// Parameters without a value in the agent's template info are the names each item must
		// supply; a missing info throws BaseException, which updateServiceOrder handles.
		Information info = am.getTemplateInfo(template.getId());
		if (info == null) {
			throw new BaseException("not find template info:" + template.getId());
		}
		List lName = new ArrayList();
		for (Iterator iter = info.getParameters().iterator(); iter.hasNext();) {
			Parameter para = (Parameter) iter.next();
			if (para.getValue() == null) {
				lName.add(para.getName());
			}
		}
		String[] names = new String[lName.size()];
		lName.toArray(names);
		// 一条ServiceOrder包含同一个APP的所有ServiceOrder.Item(即同一个定时计划的所有ServiceOrder.Item)
		// 所以每条ServiceOrder都应该是唯一的
		List ServiceOrders = new ArrayList();
		for (Iterator it = details.iterator(); it.hasNext();) {
			Detail detail = (Detail) it.next();
			// A "#" period means collection is disabled, so no order is built for this detail.
			if ("#".equals(detail.period)) {
				continue;
			}
			ServiceOrder so = createServiceOrder(template, names, detail,
					detail2Sources, moAttrs);
			if (so != null) {
				ServiceOrders.add(so);
			}
		}
		return ServiceOrders;
	}

	private ServiceOrder createServiceOrder(Template template, String[] names,
			Detail detail, Map detail2Sources, Collection moAttrs) {
		// A Detail without sources yields no order and is left out of the list.
		List sources = (List) detail2Sources.get(detail);
		if (sources == null || sources.isEmpty()) {
			return null;
		}
		return createServiceOrder(template, names, detail, sources, moAttrs);
	}

	/**
	 * Builds one ServiceOrder per Detail, adding an item per source with id module id + MO id.
	 * Each name is resolved through the module's property expression; hostId is checked to be an
	 * existing MO and, for a ResourceGroup, replaced by its host attribute. Dependencies are
	 * recorded in s only when the period is not "#", otherwise s stays null and getMoAttribute
	 * records none.
	 */
	private ServiceOrder createServiceOrder(Template template, String[] names,
			Detail detail, List sources, Collection moAttrs) {
		ServiceOrder so = new ServiceOrder(null, template.getId(), detail.period);
		boolean forbid = "#".equals(detail.period);
		Set s = null;
		for (Iterator i = sources.iterator(); i.hasNext();) {
			Source source = (Source) i.next();
			ServiceOrder.Item item = new ServiceOrder.Item(source.toString());
			item.set("moduleId", source.module.getId());
			item.set("moId", source.moId);
			if (!forbid) {
				s = new HashSet();
			}
			// Declared outside the loop so a break leaves j below names.length and the item is
			// dropped.
			int j = 0;
			for (; j < names.length; j++) {
				String value = getMoAttribute(source.moId, source.module
						.getProperty(names[j]), s);
				if (value == null) {
					logger
							.error("set ServiceOrder.Item error!\nname="
									+ names[j] + "\tmo=" + source.moId
									+ "\tattribute="
									+ source.module.getProperty(names[j]));
					break;
				}
				if ("hostId".equals(names[j])) {
					MoInfo m = cm.findMoById(value);
					if (m == null) {
						logger.error("Agent not found. hostId=" + value
								+ ",moduleId=" + source.module.getId()
								+ ",moId=" + source.moId);
						break;
					}
					if (cm.isBaseType("ResourceGroup", m.getType().getType())) {
						value = m.getAttribute("host");
						if (!forbid) {
							s.add(new PerfInfo(m.getDotId(), "host"));
						}
					}
					if (value == null) {
						logger.error("Agent not found. hostId="
								+ m.getDotId() + ",moduleId="
								+ source.module.getId() + ",moId="
								+ source.moId);
						break;
					}
				}
				item.set(names[j], value);
			}
			// 判断j是否正常退出
			if (j == names.length) {
				so.addItem(item);
				if (!forbid) {
					moAttrs.addAll(s);
				}
			}
		}
		return so;
	}

	private String getMoAttribute(String moId, String attributeName, Collection moAttr) {
		// Resolves an attribute expression on an MO and records each attribute read as
		// PerfInfo(moId, attribute) when moAttr is non-null. Examples: "'abc'" gives "abc";
		// "'m2'.ip" gives ip of m2; "host.ip" with m1.host = "m3" gives m3's ip and records
		// (m1,host) and (m3,ip). A null name means the module has no property for it and yields
		// "".
		if (attributeName == null) {
			return "";
		}
		// The MO must exist even for a quoted literal, since this lookup comes first.
		MoInfo m = cm.findMoById(moId);
		if (m == null) {
			return null;
		}
		if (attributeName.startsWith("\'")) {
			int p = attributeName.indexOf("\'.", 1);
			if (p < 0) {
				// A lone quote has length 1 and yields null; "''" yields the empty string.
				if (attributeName.length() >= 2 && attributeName.endsWith("\'")) {
					return attributeName.substring(1, attributeName.length() - 1);
				}
				return null;
			} else if (p == attributeName.length() - 2) {
				return null;
			} else {
				return getMoAttribute(attributeName.substring(1, p),
						attributeName.substring(p + 2), moAttr);
			}
		}
		int p = attributeName.indexOf('.');
		if (p < 0) {
			if (moAttr != null) {
				moAttr.add(new PerfInfo(moId, attributeName));
			}
			return m.getAttribute(attributeName);
		}
		String middleAttr = attributeName.substring(0, p);
		// The part before the dot is an attribute whose value is another MO's id; resolution
		// continues there.
		String middleMoId = m.getAttribute(middleAttr);
		if (middleMoId == null) {
			return null;
		}
		if (moAttr != null) {
			moAttr.add(new PerfInfo(moId, middleAttr));
		}
		return getMoAttribute(middleMoId, attributeName.substring(p + 1),
				moAttr);
	}

	private void loadConfig() throws Exception {
		Connection con = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		PreparedStatement ps3 = null;
		PreparedStatement ps4 = null;
		PreparedStatement ps5 = null;
		try {
			// All five queries are sorted by template id (and module id), so one forward pass
			// merges them: rs1 drives the templates and makeModule advances the other cursors. Any
			// exception is rethrown so init fails.
			con = source.getConnection();
			ps1 = con
					.prepareStatement("select template_id,period from td_tt_module_period where module_id = '-' order by template_id");
			ResultSet rs1 = ps1.executeQuery();
			ps2 = con
					.prepareStatement("select template_id,id,collectType,name from td_tt_module order by template_id,id");
			ResultSet rs2 = ps2.executeQuery();
			ps3 = con
					.prepareStatement("select m.template_id,a.module_id,a.key,a.value from td_tt_module_attr a,td_tt_module m where a.module_id=m.id order by m.template_id,a.module_id");
			ResultSet rs3 = ps3.executeQuery();
			ps4 = con
					.prepareStatement("select m.template_id,b.module_id,b.type,b.perf,b.value from td_tt_module_back b,td_tt_module m where b.module_id=m.id order by m.template_id,b.module_id,b.type");
			ResultSet rs4 = ps4.executeQuery();
			ps5 = con
					.prepareStatement("select p.template_id,p.module_id,p.mo_id,p.period from td_tt_module_period p where p.module_id != '-' order by p.template_id,p.module_id,p.mo_id desc");
			ResultSet rs5 = ps5.executeQuery();
			while (true) {
				Template template = makeTemplate(rs1);
				if (template == null) {
					break;
				}
				makeModule(template, rs2, rs3, rs4, rs5);
				allTemplates.put(template.getId(), template);
			}
		} catch (Exception ex) {
			logger.error("", ex);
			throw ex;
		} finally {
			BeanUtil.closeResource(new Object[] { ps1, ps2, ps3, ps4, ps5, con });
		}
	}

	private void makeModule(Template template, ResultSet rs2, ResultSet rs3,
			ResultSet rs4, ResultSet rs5) throws SQLException {
		// seekId stops without consuming a row of a greater template id, leaving it for the next
		// template.
		while (seekId(template.getId(), rs2)) {
			String moduleId = rs2.getString(2);
			String collectType = rs2.getString(3);
			String name = rs2.getString(4);
			// The module period starts as the template period and is replaced if a period row with
			// mo_id "-" is found below.
			Module module = new Module(moduleId, collectType, template
					.getPeriod(), name);
			while (seekType(template.getId(), moduleId, rs3)) {
				String key = rs3.getString(3);
				String value = rs3.getString(4);
				module.setProperty(key, value);
				// The row just read is consumed before seeking again; seekType returns false at
				// the first row for another template or module.
				rs3.next();
			}
			while (seekType(template.getId(), moduleId, rs4)) {
				String type = rs4.getString(3);
				String perf = rs4.getString(4);
				String value = rs4.getString(5);
				PerfInfo pi = new PerfInfo(type, perf);
				module.setPerfValue(pi, value);
				rs4.next();
			}
			while (seekType(template.getId(), moduleId, rs5)) {
				String moId = rs5.getString(3);
				String period = rs5.getString(4);
				if (moId == null || moId.trim().equals("") || moId.equals("-")) {
					module.setPeriod(period);
				} else {
					module.setPeriodProp(moId, period);
				}
				rs5.next();
			}
			template.addModule(module);
			rs2.next();
		}
	}

	private Template makeTemplate(ResultSet rs1) throws SQLException {
		// One template per rs1 row; templates without a module_id '-' period row are never loaded.
		if (rs1.next()) {
			String id = rs1.getString(1);
			String period = rs1.getString(2);
			return new Template(id, period);
		}
		return null;
	}

	// 两个id相同，不能相同的原因是后面需要sql的order by
	private boolean seekId(String id, ResultSet rs) throws SQLException {
		// getRow 0 means the cursor is still before the first row, so the first call moves to it.
		if (rs.getRow() == 0) {
			if (!rs.next()) {
				return false;
			}
		}
		// Once a cursor has run past the end, later calls stop here.
		if (rs.isAfterLast()) {
			return false;
		}
		while (true) {
			String aId = rs.getString(1);
			// Skips rows with smaller ids, returns true on an equal id and false on a greater one,
			// never moving past the first row not below id.
			int c = id.compareTo(aId);
			if (c > 0) {
				if (!rs.next()) {
					return false;
				}
				continue;
			} else if (c == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	// 两个type相同，不能相同的原因是后面需要sql的order by
	private boolean seekType(String id, String type, ResultSet rs)
			throws SQLException {
		// Same merge step as seekId, but within a matching template id it also skips module ids
		// that order lower under the Chinese comparator.
		if (rs.getRow() == 0) {
			if (!rs.next()) {
				return false;
			}
		}
		if (rs.isAfterLast()) {
			return false;
		}
		while (true) {
			String aId = rs.getString(1);
			int c = id.compareTo(aId);
			if (c > 0) {
				if (!rs.next()) {
					return false;
				}
				continue;
			} else if (c == 0) {
				String aType = rs.getString(2);
				int t = compare.compare(type, aType);
				if (t > 0) {
					if (!rs.next()) {
						return false;
					}
					continue;
				} else if (t == 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	public String getPeriod(MoInfo mo, String perfName) {
		// Looks up the module for (MO type, perf name), then walks owners until the first MO whose
		// type string is null; that MO's per-MO period wins, else the module period. Returns null
		// if no module maps the pair or the walk runs out of owners.
		PerfInfo pi = new PerfInfo(mo.getType().getType(), perfName);
		Module module = (Module) pi2Module.get(pi);
		if (module == null) {
			return null;
		}
		MoInfo _mo = mo;
		for (; _mo != null && _mo.getType().getType() != null; _mo = _mo
				.getOwner()) {
		}
		if (_mo == null) {
			return null;
		}
		String period = module.getPeriod(_mo.getDotId());
		if (period == null || period.equals("")) {
			period = module.getPeriod();
		}
		return period;
	}

	public Template getTemplate(String id) {
		return (Template) allTemplates.get(id);
	}

	public Template[] getAllTemplate() {
		Template[] template = new Template[allTemplates.size()];
		allTemplates.values().toArray(template);
		return template;
	}

	class Source {
		/**
		 * Key for one (MO, module) pair; equality and hash use the module id, not the Module
		 * object, so entries match across template versions.
		 */
		String moId;
		Module module;

		public Source(String moId, Module module) {
			this.moId = moId;
			this.module = module;
		}

		public int hashCode() {
			return moId.hashCode() + module.getId().hashCode();
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof Source) {
				Source s = (Source) obj;
				if (moId.equals(s.moId)
						&& module.getId().equals(s.module.getId())) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		/**
		 * Module id followed by MO id, used as the ServiceOrder.Item id.
		 */
		public String toString() {
			return module.getId() + moId;
		}
	}

	class Detail {
		/**
		 * Key for one ServiceOrder; equal by template id and period, where a null period hashes
		 * like an empty one.
		 */
		Template template;
		String period;

		public Detail(Template template, String period) {
			this.template = template;
			this.period = period;
		}

		public int hashCode() {
			return template.getId().hashCode()
					+ (period == null ? "" : period).hashCode();
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof Detail) {
				Detail d = (Detail) obj;
				if (this.template.getId().equals(d.template.getId())
						&& (this.period == null ? d.period == null : this.period.equals(d.period))) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public String toString() {
			return "templateId:" + template.getId() + ",period:" + period;
		}
	}

	public Map getDetail2Sources() {
		// These getters return the live internal maps, not copies.
		return detail2Sources;
	}

	public Map getModule2Template() {
		return module2Template;
	}

	public Map getPi2Module() {
		return pi2Module;
	}

	public Map getSource2Detail() {
		return source2Detail;
	}

	public Map getTemplate2Details() {
		return template2Details;
	}

	public long getUpdateStartTime() {
		return updateStartTime;
	}

	public long getUpdateEndTime() {
		return updateEndTime;
	}

	public Map getTemplate2MoAttrs() {
		return template2MoAttrs;
	}

}
