/*
 * Struts dispatch action behind the configuration-management pages: it locks and unlocks managed
 * objects, lists their attributes, saves and deletes metadata type definitions, creates, edits,
 * clones, deletes and takes objects offline, reorders tree nodes and manages drag rules. Each
 * public handler reads request parameters, calls the injected ConfigManager, ConfigTreeSort,
 * ScriptManager or ViewiconManager, puts "message" or "result" on the request and returns a named
 * forward. Scheduled state changes are built as JavaScript snippets that findMoById and setState,
 * stored as "runonce" scripts, and tied together by state-log rows that addMoState, updateMoState
 * and deleteMoState create, edit and remove. The injected managers are the only instance state
 * beyond the logger; the one per-user state is the session attribute "retime" used by stateLock.
 */
package com.ralsarex.toptea.sysmgr.cm.action;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.checker.Checker;
import com.ralsarex.toptea.sysmgr.checker.CheckerManager;
import com.ralsarex.toptea.sysmgr.checker.impl.CheckerInfoEntity;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeModel;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeSort;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeSort.DragRule;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.ConnectionInfo;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MethodMetadata;
import com.ralsarex.toptea.sysmgr.cm.MoDomain;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.MoveNodeRecord;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.StatisticMetadata;
import com.ralsarex.toptea.sysmgr.cm.UpdateException;
import com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleManagerImpl;
import com.ralsarex.toptea.sysmgr.script.Script;
import com.ralsarex.toptea.sysmgr.script.ScriptManager;
import com.ralsarex.toptea.sysmgr.viewicon.Viewicon;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
 * 配置管理Action
 * 
 */

public class CmAction extends DispatchAction {

	/**
	 * Main service for looking up, creating, updating and removing managed objects and metadata,
	 * and for lock and state-log records; almost every handler goes through it.
	 */
	private ConfigManager configManager;

	/**
	 * Handles tree-node moves, drag rules and move records; used only by moveNode and the
	 * drag-rule and move-record handlers.
	 */
	private ConfigTreeSort configTreeSort;

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Read-permission checker used by showMoAttribute; written with its full package name so it is
	 * not confused with the java.lang SecurityManager.
	 */
	private com.ralsarex.toptea.auc.SecurityManager securityManager;

	/**
	 * Turns a managed object into the domain path that the security check in showMoAttribute is
	 * run against.
	 */
	private MoDomain moDomain;

	/**
	 * Stores the icon URL for each operation defined in saveMetadata.
	 */
	private ViewiconManager viewiconManager;

	/**
	 * 注入本类中使用的ConfigManager
	 * 
	 * @param configManager
	 *            ConfigManager的实例
	 */
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	/**
	 * 注入本类中使用的ConfigTreeSort
	 * 
	 * @param configTreeSort
	 *            ConfigTreeSort实例
	 */
	public void setConfigTreeSort(ConfigTreeSort configTreeSort) {
		this.configTreeSort = configTreeSort;
	}

	/**
	 * Creates, updates and deletes the run-once scripts that carry out scheduled state changes and
	 * their restores.
	 */
	private ScriptManager scriptManager;

	/**
	 * 注入本类中使用的ScriptManager
	 * 
	 * @param scriptManager
	 */
	public void setScriptManager(ScriptManager scriptManager) {
		this.scriptManager = scriptManager;
	}

	public void setViewiconManager(ViewiconManager _viewiconManager) {
		viewiconManager = _viewiconManager;
	}

	/**
	 * 操作选中的对象的锁定状态,operate参数更具体意义： operate = 0 / 1 / 2 / 3 / 4 / 5;
	 * 0 : 选中对象锁定 <br>
	 * 1 : 选中对象开锁 <br>
	 * 2 : 选中对象以及其子对象锁定 <br>
	 * 3 : 选中对象以及其子对象开锁 <br>
	 * 4 : 强制选中对象以及其子对象锁定 <br>
	 * 5 : 强制选中对象以及其子对象开锁 <br>
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward commitLock(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// path is a dotted id; each branch below converts it with BeanUtil.getIdbyDotId or passes
		// it on to lockPath unchanged.
		String path = request.getParameter("path");
		String operate = request.getParameter("operate");
		// Lock notes are stored for the lock cases 0, 2 and 4; the unlock cases ignore them.
		String notes = request.getParameter("notes");
		// The current user comes from the thread's Context and not from the HTTP session; the code
		// assumes a user is always present.
		User user = (User) Context.getContext().getAttribute(Context.USER);
		// Number of objects whose lock changed. The single-object cases 0 and 1 set it to 0 or 1;
		// the path cases take whatever count lockPath returns.
		int commit = 0;
		// Only the first character of operate is checked, so "0abc" acts like "0"; a character
		// outside 0-5 changes nothing and commit stays 0.
		switch (operate.charAt(0)) {
		case '0': {
			MoInfo mo;
			mo = configManager.findMoByPath(BeanUtil.getIdbyDotId(path));
			try {
				if (mo != null) {
					// An unlocked object can be locked by anyone, but an object that is already
					// locked can only be re-locked, taking over the lock, by an admin.
					if (!mo.isLocked() || isAdmin(user.getId())) {
						// Changes are made on a clone and sent through updateMo, so the instance
						// that findMoByPath returned is never edited in place.
						mo = (MoInfo) mo.clone();
						mo.setLockUser(user.getId());
						mo.setLockNotes(notes);
						configManager.updateMo(mo);
						commit = 1;
					}
				}
			} catch (Exception ex) {
				// A failed clone or update is only logged; commit stays 0 and the page reports
				// that nothing changed.
				logger.error(ex.getMessage(), ex);
			}
			break;
		}
		case '1': {
			MoInfo mo = configManager.findMoByPath(BeanUtil.getIdbyDotId(path));
			try {
				if (mo != null) {
					// Only the current lock owner or an admin may unlock; for anyone else the call
					// is a silent no-op.
					if (user.getId().equals(mo.getLockUser())
							|| isAdmin(user.getId())) {
						mo = (MoInfo) mo.clone();
						mo.setLockUser(null);
						configManager.updateMo(mo);
						commit = 1;
					}
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			break;
		}
		case '2': {// 选中对象以及其子对象锁定
			// Recursive lock without force. The empty string and the user id sit in the slots that
			// case 3 fills the other way round, and the notes go in the extra last argument.
			commit = configManager.lockPath(path, "", user.getId(), false,
					notes);
			break;
		}
		case '3': { // 选中对象子对象释放锁定
			// Recursive unlock without force by the current user; this four-argument overload
			// takes no notes.
			commit = configManager.lockPath(path, user.getId(), "", false);
			break;
		}
		case '4': { // 强制选中对象以及其子对象锁定
			// Forced recursive lock and unlock run only for admins; for anyone else commit stays
			// 0.
			if (isAdmin(user.getId())) {
				commit = configManager.lockPath(path, null, user.getId(), true,
						notes);
			}
			break;
		}
		case '5': { // 强制选中对象以及其子对象开锁
			if (isAdmin(user.getId())) {
				commit = configManager.lockPath(path, null, null, true);
			}
			break;
		}
		}
		// commitCount is put on the request as a String, not an Integer, so the view must read it
		// as text.
		request.setAttribute("commitCount", "" + commit);
		if (commit == 0) {
			request.setAttribute("message", "未修改任何对象的锁定状态");
		} else {
			request.setAttribute("message", "已修改" + commit + "个对象的锁定状态");
		}
		return mapping.findForward("commitLock");
	}

	/**
	 * 处理修改锁定信息请求
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward updateLock(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		String path = request.getParameter("path");
		User user = (User) Context.getContext().getAttribute(Context.USER);

		// Model for the lock-edit view: "lockObject" always, and "admin" set to "true" only for an
		// admin, so the page can tell the two apart by whether the key exists.
		Map map = new HashMap();

		ConfigViewModel viewModel = configManager.getConfigViewModel();
		// The node is looked up in the view tree model; a path that does not resolve sends the
		// user to saveError with the raw path in the message.
		ConfigTreeNode node = viewModel.getNodeByPath(BeanUtil
				.getIdbyDotId(path));

		if (node == null) {
			request.setAttribute("message", "未知的path:" + path);
			return mapping.findForward("saveError");
		}

		if (isAdmin(user.getId())) {
			map.put("admin", "true");
		}

		map.put("lockObject", node.getUserObject());

		request.setAttribute("updateMoLockMap", map);
		return mapping.findForward("updateMoLock");
	}

	private boolean isAdmin(String userId) {
		// Only the user id "root" counts as admin; every other id, null included, returns false.
		if ("root".equals(userId)) {
			return true;
		}
		// TODO 判断管理员身份
		return false;
	}

	/**
	 * 处理查询对象的属性请求
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward showMoAttribute(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		List lMoes = new ArrayList();
		List moAttribute = null;
		// When path is given, the objects are the children of that node; when it is absent, all
		// objects of the given type are used instead.
		String path = RequestUtils.getStringParameter(request, "path", null);
		String type = RequestUtils.getStringParameter(request, "type", null);
		if (path != null) {
			ConfigViewModel cvm = configManager.getConfigViewModel();
			ConfigTreeNode ctn = cvm.getNodeByPath(BeanUtil
					.getIdbyDotId(path));
			// Only direct children are listed. Nodes whose user object is not a MoInfo, such as
			// folders, and objects whose type the view model treats as a directory are left out.
			for (int i = 0; i < cvm.getChildCount(ctn); i++) {
				ConfigTreeNode n = (ConfigTreeNode) cvm.getChild(ctn, i);
				if (n.getUserObject() instanceof MoInfo) {
					MoInfo mo = (MoInfo) n.getUserObject();
					if (!cvm.isDirectory(mo.getType())) {
						lMoes.add(mo);
					}
				}
			}
		} else {
			// No path: the type string is looked up as metadata and every object of that type is
			// fetched; an unknown type makes meta null and fails on the next line.
			MetadataInfo meta = configManager.findMetadataByType(type);
			MoInfo[] moes = configManager.findMoByType(meta.getType());
			lMoes.addAll(Arrays.asList(moes));
		}
		// 寻找有读权限的mos
		Iterator iter = lMoes.iterator();
		// Objects the user may not read are removed through the iterator, which allows removal
		// during the walk, so the page only shows readable objects.
		while (iter.hasNext()) {
			MoInfo mo = (MoInfo) iter.next();
			// Read access ('r') is checked per object against the domain "被管对象域" and the object's
			// domain path; any result other than CHK_PASSED hides the object.
			if (!(securityManager.check("被管对象域", moDomain.getPath(mo), 'r') == com.ralsarex.toptea.auc.SecurityManager.CHK_PASSED)) {
				iter.remove();
			}
		}
		// The attribute columns come from the first remaining object's type only. If nothing is
		// left after filtering, moAttribute stays null and the view gets an empty list of objects.
		if (lMoes != null && lMoes.size() != 0) {
			MoInfo mo = (MoInfo) lMoes.get(0);
			MetadataInfo meta = mo.getType();
			moAttribute = meta.getAttributes();
		}
		request.setAttribute("moAttribute", moAttribute);
		request.setAttribute("mos", lMoes);
		return mapping.findForward("showMoAttribute");
	}

	/**
	 * 处理查询文件夹类对象的属性请求
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward showFolderMoList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// An absent path defaults to the empty string, which is still resolved as a path through
		// getIdbyDotId.
		String path = RequestUtils.getStringParameter(request, "path", "");
		ConfigTreeModel model = (ConfigTreeModel) (Object) configManager
				.getConfigTreeModel();
		ConfigTreeNode node = model.getNodeByPath(BeanUtil.getIdbyDotId(path));
		// Attributes and objects are published only when the node holds a metadata type; for any
		// other node the view is forwarded with neither attribute set.
		if (node.getUserObject() instanceof MetadataInfo) {
			MetadataInfo meta = (MetadataInfo) node.getUserObject();
			List metaAttribute = meta.getAttributes();
			List moInfo = new ArrayList();
			for (int i = 0; i < node.getChildCount(); i++) {
				// Each child of a type node is cast to MoInfo; the attribute list belongs to the
				// type, and the children supply the row values.
				MoInfo mo = (MoInfo) ((ConfigTreeNode) node.getChildAt(i))
						.getUserObject();
				moInfo.add(mo);
			}

			request.setAttribute("metaAttribute", metaAttribute);
			request.setAttribute("moInfo", moInfo);
		}
		return mapping.findForward("showFolderMoList");
	}

	/**
	 * 保存新定义或修改的资源类型定义
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward saveMetadata(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// "update" edits an existing type; any other value, the empty default included, creates a
		// new one.
		String act = RequestUtils.getStringParameter(request, "act", "");
		String id = RequestUtils.getStringParameter(request, "id", "");
		String type = RequestUtils.getStringParameter(request, "type", "");
		String mark = RequestUtils.getStringParameter(request, "mark", "");
		String parenttype = RequestUtils.getStringParameter(request,
				"parenttype", "");
		String period = RequestUtils.getStringParameter(request, "period", "");
		String description = RequestUtils.getStringParameter(request,
				"description", "");
		// A blank period falls back to the period_real field, so either the select or the
		// free-entry field of the form can supply it.
		if (period == null || period.length() < 1) {
			period = RequestUtils.getStringParameter(request, "period_real", "");
		}
		String storeTime = RequestUtils.getStringParameter(request, "storeTime",
				"");
		String att = RequestUtils.getStringParameter(request, "attnum", "");
		MetadataInfo mInfo = null;
		// For an update, a fresh MetadataInfo is built that keeps only the existing id; everything
		// else, attributes and performances included, is rebuilt from the form, so anything not
		// resubmitted is dropped.
		if (act.equals("update")) {
			// The id parameter is looked up as a type name, not as a numeric id.
			MetadataInfo m = configManager.findMetadataByType(id);
			mInfo = new MetadataInfo(null, null, null, m.getId(), false, 0, 0,
					null);
		} else {
			mInfo = new MetadataInfo();
		}
		mInfo.setType(type);
		mInfo.setCaption(mark);
		mInfo.setDescription(description);

		// The parent type is linked only if it resolves; an unknown parenttype is silently ignored
		// and the type is saved without a parent.
		if (parenttype != null && parenttype.length() > 0) {
			MetadataInfo extend = configManager
					.findMetadataByType(parenttype);
			if (extend != null) {
				mInfo.setExtend(extend);
			}
		}
		// A non-numeric period or storeTime makes parseInt throw NumberFormatException, which this
		// method does not catch.
		if (period != null && period.length() > 0) {
			mInfo.setStorePeriod(Integer.parseInt(period));
		}
		if (storeTime != null && storeTime.length() > 0) {
			mInfo.setMaxStoreTime(Integer.parseInt(storeTime));
		}

		// attnum is the number of attribute rows on the form, read as attname_0 to
		// attname_{attnum-1}; a row with an empty name is skipped, so a deleted row leaves a
		// harmless gap.
		int attnum = Integer.parseInt(att);
		for (int i = 0; i < attnum; i++) {
			String attname = RequestUtils.getStringParameter(request, "attname_"
					+ i, "");
			String attmark = RequestUtils.getStringParameter(request, "attmark_"
					+ i, "");
			String atttype = RequestUtils.getStringParameter(request, "atttype_"
					+ i, "");
			String atthide = RequestUtils.getStringParameter(request, "atthide_"
					+ i, "");
			String attdefault = RequestUtils.getStringParameter(request,
					"attdefault_" + i, "");
			String attpassword = RequestUtils.getStringParameter(request,
					"attpassword_" + i, "");
			String attnull = RequestUtils.getStringParameter(request, "attnull_"
					+ i, "");
			String attclassinfo = RequestUtils.getStringParameter(request,
					"classInfo_" + i, "");
			if (attname != null && attname.length() > 0) {
				AttributeMetadata attributeMetadata = new AttributeMetadata();
				attributeMetadata.setName(attname);
				attributeMetadata.setCaption(attmark);
				// Byte.decode accepts decimal, "0x" hex and leading-zero octal forms, so "010"
				// decodes to 8, not 10.
				attributeMetadata.setType(Byte.decode(atttype));
				// Flags arrive as "1" or anything else: "1" means hidden, and for attpassword "1"
				// means password.
				attributeMetadata.setHide(atthide.equals("1") ? true : false);
				// Double quotes in the default value become &quot; before numeric conversion, so
				// the value can sit inside an HTML attribute.
				attdefault = replaceString(attdefault);
				attributeMetadata.setPasswd(attpassword.equals("1") ? true
						: false);
				// The null flag is inverted: attnull "1" makes the attribute not nullable, and any
				// other value, empty included, makes it nullable.
				attributeMetadata.setNullAble(!attnull.equals("1") ? true
						: false);
				attributeMetadata.setClassInfo(attclassinfo);
				// Numeric defaults are stored in the scaled form formatToFact produces, the same
				// form createMo and updateMo use for attribute values.
				attdefault = formatToFact(atttype, attclassinfo, attdefault);
				attributeMetadata.setDefaultValue(attdefault);
				mInfo.addAttributeMetadata(attributeMetadata);
			}
		}

		String per = RequestUtils.getStringParameter(request, "pernum", "");
		// pernum counts performance rows. Unlike attnum and opr_count, a blank or bad value is not
		// defaulted and throws NumberFormatException.
		int pernum = Integer.parseInt(per);
		// Only the first primarykey value is used, as the row index of the performance that
		// becomes the primary key.
		String[] key = request.getParameterValues("primarykey");
		for (int i = 0; i < pernum; i++) {
			String pername = RequestUtils.getStringParameter(request, "pername_"
					+ i, "");
			String permark = RequestUtils.getStringParameter(request, "permark_"
					+ i, "");
			String pertype = RequestUtils.getStringParameter(request, "pertype_"
					+ i, "");
			String perstore = RequestUtils.getStringParameter(request,
					"perstore_" + i, "");
			if (pername != null && pername.length() > 0) {
				PerformanceMetadata performanceMetadata = new PerformanceMetadata();
				performanceMetadata.setName(pername);
				performanceMetadata.setCaption(permark);
				performanceMetadata.setStore(perstore.equals("1") ? true : false);
				// A type value containing "1_" marks a number with a fixed number of decimals: for
				// "1_2", substring(2) gives "2", so the store type becomes NUMBER with 2 decimal
				// digits and trailing zeros kept. Any other value is decoded as a plain store type
				// byte.
				if (pertype.indexOf(new Byte((byte) 1)
						+ "_") >= 0) {
					performanceMetadata
							.setStoreType(PerformanceMetadata.STORE_TYPE_NUMBER);
					String str = pertype.substring(2);
					performanceMetadata.setDecimalDigits(Integer.parseInt(str));
					performanceMetadata.setLastZero(true);
				} else
					performanceMetadata.setStoreType(Byte.decode(pertype));

				// Only NUMBER and INTEGER performances read precision, unit, store mode, gather
				// mode and the statistic flag. Other types get the fixed defaults STORE_MODE_LAST
				// and GATHER_MODE_NULL, and their per-row fields are ignored.
				if (performanceMetadata.getStoreType() == PerformanceMetadata.STORE_TYPE_NUMBER
						|| performanceMetadata.getStoreType() == PerformanceMetadata.STORE_TYPE_INTEGER) {
					String permodel = RequestUtils.getStringParameter(request,
							"permodel_" + i, "");
					String precision = RequestUtils.getStringParameter(request,
							"precision_" + i, "");
					String unit = RequestUtils.getStringParameter(request,
							"unit_" + i, "");
					String statistic = RequestUtils.getStringParameter(request,
							"statistic_" + i, "");
					String gatherMode = RequestUtils.getStringParameter(request,
							"gatherMode_" + i, "");
					// An empty precision, permodel or gatherMode field on a numeric row throws
					// NumberFormatException here.
					performanceMetadata.setPrecision(new Integer(precision));
					performanceMetadata.setUnit(unit);
					performanceMetadata.setStoreMode(Byte.decode(permodel));
					performanceMetadata.setGatherMode(Byte.decode(gatherMode));
					if (statistic.equals("1")) {
						performanceMetadata.setStatistic(true);
					} else {
						performanceMetadata.setStatistic(false);
					}
				} else {
					performanceMetadata
							.setStoreMode(PerformanceMetadata.STORE_MODE_LAST);
					performanceMetadata
							.setGatherMode(PerformanceMetadata.GATHER_MODE_NULL);
				}
				mInfo.addPerformanceMetadata(performanceMetadata);
				// A primary key is set only when the parent type has none. The match is against
				// the loop index i, which counts skipped rows too, so key "2" picks the third form
				// row even if an earlier row was blank.
				if ((mInfo.getExtend() == null
						|| mInfo.getExtend().getPrimaryKey() == null || mInfo
						.getExtend().getPrimaryKey().length() == 0)
						&& key != null && i == new Integer(key[0]).intValue()) {// 设置主键
					mInfo.setPrimaryKey(performanceMetadata);
				}
			}
		}

		// Day and month statistics go into one list; they differ only in the mode passed to
		// setMode, 16 for day rows and 256 for month rows.
		List statisticPerf = new ArrayList();
		String day = RequestUtils.getStringParameter(request, "daynum", "");
		int daynum = Integer.parseInt(day);
		for (int i = 0; i < daynum; i++) {
			String dayStatisticname = RequestUtils.getStringParameter(request,
					"dayStatisticname_" + i, "");
			String dayStatisticcaption = RequestUtils.getStringParameter(request,
					"dayStatisticcaption_" + i, "");
			String dayStatisticpername = RequestUtils.getStringParameter(request,
					"dayStatisticpername_" + i, "");
			String dayStatisticexpression = RequestUtils.getStringParameter(
					request, "dayStatisticexpression_" + i, "");
			// As with the other row groups, a row without a name is skipped.
			if (dayStatisticname != null && dayStatisticname.length() > 0) {
				StatisticMetadata statisticMetadata = new StatisticMetadata();
				statisticMetadata.setName(dayStatisticname);
				statisticMetadata.setCaption(dayStatisticcaption);
				statisticMetadata.setPerformanceName(dayStatisticpername);
				statisticMetadata.setMethod(dayStatisticexpression);
				statisticMetadata.setMode(16);
				statisticPerf.add(statisticMetadata);
			}
		}
		String month = RequestUtils.getStringParameter(request, "monthnum", "");
		int monthnum = Integer.parseInt(month);
		for (int i = 0; i < monthnum; i++) {
			String monthStatisticname = RequestUtils.getStringParameter(request,
					"monthStatisticname_" + i, "");
			String monthStatisticcaption = RequestUtils.getStringParameter(
					request, "monthStatisticcaption_" + i, "");
			String monthStatisticpername = RequestUtils.getStringParameter(
					request, "monthStatisticpername_" + i, "");
			String monthStatisticexpression = RequestUtils.getStringParameter(
					request, "monthStatisticexpression_" + i, "");
			if (monthStatisticname != null && monthStatisticname.length() > 0) {
				StatisticMetadata statisticMetadata = new StatisticMetadata();
				statisticMetadata.setName(monthStatisticname);
				statisticMetadata.setCaption(monthStatisticcaption);
				statisticMetadata.setPerformanceName(monthStatisticpername);
				statisticMetadata.setMethod(monthStatisticexpression);
				statisticMetadata.setMode(256);
				statisticPerf.add(statisticMetadata);
			}
		}
		// The combined statistics list replaces whatever the new MetadataInfo held, which on
		// update is nothing, since the object was rebuilt above.
		mInfo.setStatisticPerformances(statisticPerf);
		// 以下为对象操作保存逻辑
		String opr_count_str = RequestUtils.getStringParameter(request,
				"opr_count", "");
		// opr_count falls back to 0 on any parse failure, so a missing count means no operations
		// are set.
		int opr_count = 0;
		try {
			opr_count = Integer.parseInt(opr_count_str);
		} catch (Exception e) {
		}
		if (opr_count > 0) {
			List items = new ArrayList();
			// Operation rows are numbered from 1 (opr_name_1 to opr_name_N), unlike the attribute,
			// performance and statistic rows, which start at 0.
			for (int i = 1; i <= opr_count; i++) {
				String opr_name = RequestUtils.getStringParameter(request,
						"opr_name_" + i, "");
				String opr_caption = RequestUtils.getStringParameter(request,
						"opr_caption_" + i, "");
				String opr_isparallel = RequestUtils.getStringParameter(request,
						"opr_isparallel_" + i, "");
				String opr_img_url = RequestUtils.getStringParameter(request,
						"opr_img_url_" + i, "");
				String opr_script = RequestUtils.getStringParameter(request,
						"opr_script_" + i, "");
				String opr_parameters = RequestUtils.getStringParameter(request,
						"opr_parameters_" + i, "");
				boolean isparallel = false;
				// An operation is kept only when its name, caption and script are all non-empty;
				// its parameters may be empty.
				if (opr_name != null && opr_caption != null
						&& opr_script != null && !opr_name.equals("")
						&& !opr_caption.equals("") && !opr_script.equals("")) {
					boolean isextends = false;
					String opr_extends = RequestUtils.getStringParameter(request,
							"opr_extends_" + i, "");
					if (opr_extends != null && opr_extends.equals("1"))
						isextends = true;
					// 图标已存在则更新，否则新建
					Viewicon vi = viewiconManager.findViewicon(
							5, mInfo.getType()
									+ opr_name);
					// The icon key is the type name with the operation name appended, stored under
					// category 5. An existing icon gets its URL updated; otherwise a new one is
					// created.
					if (vi != null) {
						vi.setIconUrl(opr_img_url);
						viewiconManager.updateViewicon(vi);
					} else {
						viewiconManager.setViewicon(
								5, mInfo.getType()
										+ opr_name, opr_img_url);
					}
					if (opr_isparallel != null && opr_isparallel.equals("1"))
						isparallel = true;
					if (opr_parameters == null) {
						opr_parameters = "";
					}
					// Operations are collected in form order and passed to setMethods as a whole
					// list.
					MethodMetadata mm = new MethodMetadata(opr_name,
							opr_caption, opr_script, opr_parameters,
							isparallel, isextends);
					items.add(mm);
				}
			}
			// setMethods runs only when opr_count is positive, so a form without operation rows
			// leaves the methods unset on the new MetadataInfo.
			mInfo.setMethods(items);
		}
		try {
			// Both branches send the view back to "metaTreeView"; only the ConfigManager call
			// differs. UpdateException is the only failure turned into a saveError page here.
			if (act != null && act.equals("update")) {// 修改保存
				configManager.updateMetadata(mInfo);
				request.setAttribute("view", "metaTreeView");
			} else {// 新建保存
				configManager.createMetadata(mInfo);
				request.setAttribute("view", "metaTreeView");
			}
		} catch (UpdateException e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("saveMetadata error " + e);
			return mapping.findForward("saveError");
		}
		request.setAttribute("message", "操作成功！");
		return mapping.findForward("saveMetadataSuccess");
	}

	/**
	 * 删除资源类型定义
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward delMetadata(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String id = RequestUtils.getStringParameter(request, "id", "");
		try {
			// The id is re-decoded: its characters are turned back into bytes as ISO8859-1 and
			// read again as GB2312. This recovers Chinese type names that the container decoded
			// with the wrong charset.
			id = new String(id.getBytes("ISO8859-1"), "GB2312");
			configManager.removeMetadata(id);
			request.setAttribute("message", "操作成功！");
		} catch (UpdateException e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("delMetadata error " + e);
			return mapping.findForward("saveError");
		} catch (UnsupportedEncodingException e) {
			request.setAttribute("message", "中文转码失败，请重试！");
			return mapping.findForward("saveError");
		}
		return mapping.findForward("delMetadataSuccess");
	}

	/**
	 * 新建资源对像
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward createMo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String caption = RequestUtils.getStringParameter(request, "caption", "");
		String dn = RequestUtils.getStringParameter(request, "dn", "");
		String metatype = RequestUtils.getStringParameter(request,
				"metatype", "");
		// The target type comes from metatype; an unknown type leaves meta null, and the
		// meta.getAttributes call below then fails.
		MetadataInfo meta = configManager.findMetadataByType(metatype);
		String period = RequestUtils.getStringParameter(request, "period", "");
		// id here is the parent object's id, not the new object's; an empty id creates the object
		// without an owner.
		String id = RequestUtils.getStringParameter(request, "id", "");
		String description = RequestUtils.getStringParameter(request,
				"description", "");
		String code = RequestUtils.getStringParameter(request, "code", "");
		// The period is taken from the first non-empty of period, period_meta1 and period_meta2;
		// if all are empty, parseInt below throws NumberFormatException.
		if (period.length() < 1) {
			period = RequestUtils.getStringParameter(request, "period_meta1", "");
			if (period.length() < 1) {
				period = RequestUtils.getStringParameter(request,
						"period_meta2", "");
			}
		}
		String storeTime = RequestUtils.getStringParameter(request, "storeTime",
				"");
		// Unlike period, an empty storeTime defaults to "0" and never fails.
		if (storeTime == null || storeTime.length() < 1) {
			storeTime = "0";
		}
		MoInfo owner = null;
		if (id != null && id.length() > 0) {
			owner = configManager.findMoById(id);
		}
		MoInfo mo = new MoInfo(meta, caption, owner);
		mo.setDn(dn);
		mo.setStorePeriod(Integer.parseInt(period));
		mo.setMaxStoreTime(Integer.parseInt(storeTime));
		mo.setDescription(description);
		mo.setState(code);

		// Attribute values are posted by position as att0, att1 and so on, matching the order of
		// the type's attribute list, not the attribute names.
		List atts = meta.getAttributes();
		if (atts != null && atts.size() > 0) {
			Properties pro = new Properties();
			for (int i = 0; i < atts.size(); i++) {
				AttributeMetadata att = (AttributeMetadata) atts.get(i);
				String text = RequestUtils.getStringParameter(request, "att" + i,
						"");
				// Password attribute values are replaced with asterisks in the debug log.
				logger.debug("[att" + i + "] : " + (att.isPasswd() ? "******" : text));
				// Empty values are left out of the Properties, so the new object has no entry for
				// them at all.
				if (text != null && text.length() > 0) {
					text = replaceString(text);
					// The value is quote-escaped first, then scaled by formatToFact according to
					// the attribute's type and the precision digit in its class info.
					text = formatToFact(new Byte(att.getType()).toString(), att
							.getClassInfo(), text);
					pro.put(att.getName(), text);
				}
			}
			mo.setAttributes(pro);
		}
		try {
			// The object is saved first because the saved instance's dot id is needed as a
			// connection endpoint. Connections are then added in a second update, and host or
			// database types are locked with state "6" and a state-change log entry.
			MoInfo moinfo = configManager.createMo(mo);
			String connectionnum = RequestUtils.getStringParameter(request,
					"connectionnum", "");
			// An empty connectionnum makes parseInt throw NumberFormatException. That is not an
			// UpdateException, so it leaves this method uncaught, after the object has already
			// been created.
			int connnum = Integer.parseInt(connectionnum);
			List conns = new ArrayList();
			for (int i = 0; i < connnum; i++) {
				String connName = RequestUtils.getStringParameter(request,
						"connName" + i, "");
				String connectionid = RequestUtils.getStringParameter(request,
						"connectionid" + i, "");
				String connectionendid = RequestUtils.getStringParameter(
						request, "connectionendid" + i, "");
				String connectiontype = RequestUtils.getStringParameter(
						request, "connectiontype" + i, "");
				// A row counts only if it names one end. connectionidN is the far end, giving a
				// link from that object to the new one; otherwise connectionendidN is the far end
				// of a link from the new object.
				if (connectionid.length() > 0 || connectionendid.length() > 0) {
					byte type = Byte.decode(connectiontype);
					byte direction = ConnectionInfo.DIRECTION_SINGLE;
					// NETLINK connections are stored as two-way; every other type is one-way.
					if (type == ConnectionInfo.TYPE_NETLINK) {
						direction = ConnectionInfo.DIRECTION_DOUBLE;
					}
					if (connectionid.length() > 0) {
						ConnectionInfo conn = new ConnectionInfo(connectionid,
								moinfo.getDotId(), type, direction, connName);
						conns.add(conn);
					} else {
						ConnectionInfo conn = new ConnectionInfo(
								moinfo.getDotId(), connectionendid, type,
								direction, connName);
						conns.add(conn);
					}
				}
			}
			// The second updateMo runs only when at least one connection was submitted; it works
			// on a clone of the created object.
			if (conns != null && conns.size() > 0) {
				MoInfo moClone = (MoInfo) moinfo.clone();
				if (conns != null && conns.size() > 0) {
					moClone.setConnections(conns);
				}
				configManager.updateMo(moClone);
			}
			// 主机和数据库对象创建时加锁
			if (moinfo.getType().getInheritType().startsWith("device.host")
					|| moinfo.getType().getInheritType().startsWith("database.")) {
				// 添加加锁操作
				configManager.updateMoState(moinfo.getId(),
						"6", true);
				// 保存状态log
				configManager.changeMoStat(1, moinfo.getId(),
						((User) Context.getContext().getAttribute(Context.USER)).getId(),
						"创建主机对象时加锁", true);
			}
			// moId and moPath let the success page select the new node in the tree.
			request.setAttribute("moId", moinfo.getId());
			request.setAttribute("moPath", moinfo.getDotPath());
			// 加入告警责任人
			String respId = RequestUtils
					.getStringParameter(request, "respId", "");
			// respType defaults to 1 when absent; respId defaults to the empty string and is
			// passed to the responsible manager as is.
			int respType = RequestUtils.getIntParameter(request, "respType", 1);
			// The responsible manager is taken from Context by name and cast to the concrete
			// ResponsibleManagerImpl, not injected like the other managers.
			ResponsibleManagerImpl rm = (ResponsibleManagerImpl) Context
					.getContext().getAttribute("responsibleManager");
			boolean b = rm.addResponsibleInfo(respId, moinfo.getId(), respType);
			// If the responsible person cannot be added, the object still exists; only the message
			// changes to say so.
			if (!b) {
				request.setAttribute("message", "对象创建成功！" + "但创建告警责任人失败！");
			} else {
				request.setAttribute("message", "操作成功！");
			}
		} catch (UpdateException e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("createMo error " + e);
			return mapping.findForward("saveError");
		} catch (CloneNotSupportedException e) {
			request.setAttribute("message", "克隆对象失败！");
			return mapping.findForward("saveError");
		}
		return mapping.findForward("createMoSuccess");
	}

	/**
	 * 修改资源对像
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward updateMo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String id = RequestUtils.getStringParameter(request, "moid", "");
		String caption = RequestUtils.getStringParameter(request, "caption", "");
		String dn = RequestUtils.getStringParameter(request, "dn", "");
		String period = RequestUtils.getStringParameter(request, "period", "");
		String description = RequestUtils.getStringParameter(request,
				"description", "");
		String code = RequestUtils.getStringParameter(request, "code", "");
		MoInfo mo;
		try {
			// The stored object is cloned and edited, then written back through updateMo at the
			// end; an unknown moid makes findMoById return null and fails here.
			mo = (MoInfo) configManager.findMoById(id).clone();

			MetadataInfo meta = mo.getType();

			// Same period fallback chain as createMo: period, then period_meta1, then
			// period_meta2.
			if (period.length() < 1) {
				period = RequestUtils.getStringParameter(request, "period_meta1", "");
				if (period.length() < 1) {
					period = RequestUtils.getStringParameter(request,
							"period_meta2", "");
				}
			}
			String storeTime = RequestUtils.getStringParameter(request,
					"storeTime", "");
			if (storeTime == null || storeTime.length() < 1) {
				storeTime = "0";
			}
			mo.setCaption(caption);
			mo.setDn(dn);
			mo.setStorePeriod(Integer.parseInt(period));
			mo.setMaxStoreTime(Integer.parseInt(storeTime));
			mo.setDescription(description);
			mo.setState(code);

			// Attributes are read by position (att0, att1, ...) in the order of the object's type
			// definition.
			List atts = meta.getAttributes();
			if (atts != null && atts.size() > 0) {
				Properties pro = new Properties();
				for (int i = 0; i < atts.size(); i++) {
					AttributeMetadata att = (AttributeMetadata) atts.get(i);
					String text = RequestUtils.getStringParameter(request,
							"att" + i, "");
					logger.debug("[att" + i + "] : " + (att.isPasswd() ? "******" : text));
					// For password attributes, isChangePassw "0" keeps the stored value instead of
					// the submitted field. The flag is one parameter shared by every password
					// attribute on the form.
					if (att.isPasswd() == true) {
						String isChangePassw = RequestUtils.getStringParameter(
								request, "isChangePassw", "");
						if (isChangePassw.equals("0"))
							text = mo.getAttribute(att.getName());
					}
					// A non-empty value is escaped and scaled as in createMo; an empty value sets
					// the attribute to null.
					if (text != null && text.length() > 0) {
						text = replaceString(text);
						text = formatToFact(new Byte(att.getType()).toString(),
								att.getClassInfo(), text);
						pro.put(att.getName(), text);
						mo.setAttribute(att.getName(), text);
					} else {
						mo.setAttribute(att.getName(), null);
					}
				}
			}

			String connectionnum = RequestUtils.getStringParameter(request,
					"connectionnum", "");
			// As in createMo, an empty connectionnum throws NumberFormatException, which is not
			// caught here.
			int connnum = Integer.parseInt(connectionnum);
			List conns = new ArrayList();
			for (int i = 0; i < connnum; i++) {
				String connName = RequestUtils.getStringParameter(request,
						"connName" + i, "");
				String connectionid = RequestUtils.getStringParameter(request,
						"connectionid" + i, "");
				String connectionendid = RequestUtils.getStringParameter(
						request, "connectionendid" + i, "");
				String connectiontype = RequestUtils.getStringParameter(
						request, "connectiontype" + i, "");
				if (connName != null
						&& connectionid != null
						&& connectionendid != null
						&& connectionid != null
						&& (connectionid.length() > 0 || connectionendid
								.length() > 0)) {

					byte type = Byte.decode(connectiontype);
					byte direction = ConnectionInfo.DIRECTION_SINGLE;
					if (type == ConnectionInfo.TYPE_NETLINK) {
						direction = ConnectionInfo.DIRECTION_DOUBLE;
					}
					// A row whose connectionid is the object's own dot id is not treated as an
					// incoming link; it falls through to the else branch and becomes a link from
					// this object to connectionendid.
					if (connectionid.length() > 0
							&& !connectionid.equals(mo.getDotId())) {
						ConnectionInfo conn = new ConnectionInfo(connectionid,
								mo.getDotId(), type, direction, connName);
						conns.add(conn);
					} else {
						ConnectionInfo conn = new ConnectionInfo(
								mo.getDotId(), connectionendid, type,
								direction, connName);
						conns.add(conn);
					}
				}
			}
			// conns is always a new list, so the submitted rows fully replace the existing
			// connections, and a form with no rows clears them all.
			if (conns != null) {
				mo.setConnections(conns);
			} else {
				mo.setConnections(null);
			}

			configManager.updateMo(mo);

			request.setAttribute("message", "操作成功！");
			request.setAttribute("moId", mo.getId());
			request.setAttribute("moPath", mo.getDotPath());
		} catch (CloneNotSupportedException e1) {
			request.setAttribute("message", "克隆对象失败！");
			return mapping.findForward("saveError");
		} catch (UpdateException e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("updateMo error " + e);
			return mapping.findForward("saveError");
		}
		return mapping.findForward("updateMoSuccess");
	}

	/**
	 * 删除资源对像
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward delMo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String id = RequestUtils.getStringParameter(request, "id", "");
		// force defaults to "N"; only its first character is passed to removeMo.
		String force = RequestUtils.getStringParameter(request, "force", "N");
		try {
			configManager.removeMo(id, force.charAt(0));
			request.setAttribute("message", "操作成功！");
		} catch (UpdateException e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("delMo error " + e);
			return mapping.findForward("saveError");
		}
		return mapping.findForward("delMoSuccess");
	}

	/**
	 * 删除选中资源对像
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward delMos(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String[] id = request.getParameterValues("moid");
		StringBuffer buffer = new StringBuffer();
		// Each id is handled on its own, so one failed or missing object does not stop the others;
		// the message gathers one HTML line per id.
		for (int i = 0; i < id.length; i++) {
			MoInfo mo = configManager.findMoById(id[i]);
			if (mo != null) {
				try {
					configManager.removeMo(id[i]);
					buffer.append("删除对象\"" + mo.getCaption() + "\"成功!<br>");
				} catch (UpdateException e) {
					buffer.append("删除对象\"" + mo.getCaption() + "\"失败!错误原因:"
							+ e.getMessage() + "<br>");
					logger.error("delMo error " + e);
				}
			} else {
				// An id that no longer resolves is reported, not treated as an error.
				buffer.append("id=" + id[i] + "的对象已经不存在!<br>");
			}
		}
		request.setAttribute("message", buffer.toString());
		return mapping.findForward("delMos");
	}

	private String replaceString(String value) {
		// Only double quotes are replaced, with &quot;: a"b becomes a&quot;b. Other HTML
		// characters and null pass through unchanged.
		if (value != null && value.indexOf("\"") >= 0) {
			return value.replaceAll("\"", "&quot;");
		}
		return value;
	}

	// 转义拼入脚本字符串字面量中的值
	private String escapeScript(String value) {
		// A null value stays null; string concatenation in the script builders then writes the
		// four letters null.
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped, or the backslash added for each
		// quote would be doubled too: a'b\c becomes a\'b\\c, which is safe inside a single-quoted
		// script literal.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Converts a value typed on a page into its stored form by dividing by a precision ratio;
	 * formatToPage and formatToAttInfo do the reverse by multiplying.
	 */
	public static String formatToFact(String atttype, String classinfo,
			String value) {
		// NumberFormatException from a bad type, class info or value is swallowed, and the value
		// is returned as it came in.
		try {
			if (value != null) {
				// 如果是百分比的整型，处理成浮点数存储到数据库
				if (new Byte(atttype).equals(new Byte(
						AttributeMetadata.VALUE_NUMBER)) == true) {
					// Only the last digit of classinfo picks the precision, so "12" and "2" both
					// index PS_RATIO[2].
					int precision = Integer.parseInt(classinfo) % 10;
					// A blank number value is returned untouched; the result of the division is
					// the plain Double string, e.g. "0.5".
					if (value.trim().length() > 0) {
						value = (Double.parseDouble(value) / AttributeMetadata.PS_RATIO[precision])
								+ "";
					}

				} else {
					if (new Byte(atttype).equals(new Byte(
							AttributeMetadata.VALUE_INTEGER)) == true) {
						// The integer branch has no blank check; a blank value makes parseDouble
						// throw, and the catch returns it unchanged.
						int precision = Integer.parseInt(classinfo) % 10;
						value = (Double.parseDouble(value) / AttributeMetadata.PS_RATIO[precision])
								+ "";
					}
				}
			}
		} catch (NumberFormatException e) {
		}
		// Types other than NUMBER and INTEGER, and a null value, come back unchanged.
		return value;
	}

	public static String formatToPage(String atttype, String classinfo,
			String value) {
		// Same precision digit as formatToFact, but the value is multiplied by the ratio and
		// formatted with StringUtil's attribute formatters for page fields.
		try {
			if (value != null) {
				// 按精度换算后格式化，用于页面显示
				if (new Byte(atttype).equals(new Byte(
						AttributeMetadata.VALUE_NUMBER)) == true) {
					int precision = Integer.parseInt(classinfo) % 10;
					if (value.trim().length() > 0) {
						// NUMBER values use the attribute decimal formatter; a blank value is
						// returned as is.
						value = StringUtil.getAttDecimalFormatter().format(
								Double.parseDouble(value)
										* AttributeMetadata.PS_RATIO[precision])
								+ "";
					}

				} else {
					if (new Byte(atttype).equals(new Byte(
							AttributeMetadata.VALUE_INTEGER)) == true) {
						int precision = Integer.parseInt(classinfo) % 10;
						// INTEGER values use the attribute integer formatter; a blank value throws
						// inside the try and is returned unchanged.
						value = StringUtil.getAttIntegerFormatter().format(
								Double.parseDouble(value)
										* AttributeMetadata.PS_RATIO[precision])
								+ "";
					}
				}
			}
		} catch (NumberFormatException e) {
		}
		return value;
	}

	/**
	 * Same conversion as formatToPage, but it uses StringUtil's general decimal and integer
	 * formatters, for attribute-info displays instead of edit fields.
	 */
	public static String formatToAttInfo(String atttype, String classinfo,
			String value) {
		try {
			if (value != null) {
				// 按精度换算后格式化，用于属性信息显示
				if (new Byte(atttype).equals(new Byte(
						AttributeMetadata.VALUE_NUMBER)) == true) {
					int precision = Integer.parseInt(classinfo) % 10;
					if (value.trim().length() > 0) {
						value = StringUtil.getDecimalFormatter().format(
								Double.parseDouble(value)
										* AttributeMetadata.PS_RATIO[precision])
								+ "";
					}

				} else {
					if (new Byte(atttype).equals(new Byte(
							AttributeMetadata.VALUE_INTEGER)) == true) {
						int precision = Integer.parseInt(classinfo) % 10;
						value = StringUtil.getIntegerFormatter().format(
								Double.parseDouble(value)
										* AttributeMetadata.PS_RATIO[precision])
								+ "";
					}
				}
			}
		} catch (NumberFormatException e) {
		}
		return value;
	}

	/**
	 * 单个基本管理对象锁定的实现方法,并将锁（解锁）记录到数据库中
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward stateLock(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String moid = "";
		String state_lock = ""; // 锁定标志
		String state_locksub = "";// 是否下级
		boolean issub = false; // 默认下级对象不锁定；

		// moid is required; without it the user gets the state page with a failure message and
		// nothing is changed.
		if (RequestUtils.getStringParameter(request, "moid", "") != null
				&& !"".equals(RequestUtils.getStringParameter(request, "moid",
						""))) {
			moid = RequestUtils.getStringParameter(request, "moid", "");
		} else {
			request.setAttribute("message", "操作失败");
			logger.error("addMoState error ");
			return mapping.findForward("updateMoState");
		}

		if (RequestUtils.getStringParameter(request, "state_lock", "") != null
				&& !"".equals(RequestUtils.getStringParameter(request,
						"state_lock", ""))) {
			state_lock = RequestUtils.getStringParameter(request, "state_lock",
					"");
		}

		if (RequestUtils.getStringParameter(request, "state_locksub", "") != null
				&& !"".equals(RequestUtils.getStringParameter(request,
						"state_locksub", ""))) {
			state_locksub = RequestUtils.getStringParameter(request,
					"state_locksub", "");
			// Only the exact value "y" includes child objects; any other non-empty value excludes
			// them.
			if ("y".equals(state_locksub)) {
				issub = true;
			} else {
				issub = false;
			}
		}
		// A missing state_lock defaults to "0", the unlock value in the messages below, so the
		// guard at the configManager call always passes.
		if (state_lock == null || "".equals(state_lock))
			state_lock = "0";

		// 防重复提交的验证
		String retime = RequestUtils.getStringParameter(request, "repeat", "");
		// If the "repeat" token equals the one saved in the session by the previous request, the
		// post is taken as a resubmission: the page is shown again without calling stateLock and
		// without a message.
		if (request.getSession().getAttribute("retime") != null) {
			String rt = (String) request.getSession().getAttribute("retime");
			if (rt.equals(retime)) {
				request.setAttribute("moid", moid);
				return mapping.findForward("updateMoState");
			}
		}
		// The token is saved before the lock call, so a failed attempt with the same token is also
		// treated as a resubmission if posted again.
		request.getSession().setAttribute("retime", retime);

		try {
			if (state_lock != null && !"".equals(state_lock)) {
				configManager.stateLock(moid, state_lock, issub);
			}
		} catch (Exception e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("state_lock error " + e);
			return mapping.findForward("updateMoState");
		}

		String mess = "";
		// Only "1" and "0" produce a success text; any other state value still calls stateLock but
		// leaves the message empty.
		if ("1".equals(state_lock)) {
			if (issub) {
				mess = "当前对象及子对象锁定成功！";
			} else {
				mess = "当前对象锁定成功！";
			}
		} else if ("0".equals(state_lock)) {
			if (issub) {
				mess = "当前对象及子对象解锁成功！";
			} else {
				mess = "当前对象解锁成功！";
			}
		}
		request.setAttribute("moid", moid);
		request.setAttribute("message", mess);
		return mapping.findForward("updateMoState");
	}

	/**
	 * 修改一个或多个MO对象的状态
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward addMoState(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The user's name and the current time are added to the note, e.g. "maintenance -
		// alice[2024-01-01 10:00:00]" built from the form note.
		String userName = ((User) Context.getContext().getAttribute(
				Context.USER)).getName();
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List list = null;
		Map map = null;
		String moid = "";
		boolean includesub = false;
		String bstate = "";
		String bmostate = "";
		String lstate = "";
		String timerCtrol = "";
		String note = "";
		String btime = "";
		String ltime = "";
		// Several of these locals are declared but never used in this method.
		long log_btime = -1;
		long log_ltime = -1;
		long curtime = 0;
		String bscript = "";
		String lscript = "";
		String timeUpdate = "";
		String timeRenew = "";
		long lbeUpdate = -1;
		long lendUpdate = -1;
		Script scriptInfo1 = null;
		Script scriptInfo2 = null;

		curtime = new Date().getTime();

		moid = RequestUtils.getStringParameter(request, "moid", "");
		bstate = RequestUtils.getStringParameter(request, "before", "");
		// bmostate "-1" selects a direct state change of this object alone; any other value goes
		// through updateConnMoState, which also changes the related objects.
		bmostate = RequestUtils.getStringParameter(request, "bmostate", "");
		
		lstate = RequestUtils.getStringParameter(request, "later", "");
		includesub = RequestUtils.getBooleanParameter(request, "includesub",
				false);
		note = RequestUtils.getStringParameter(request, "note", "");
		// timerCtrol is a string here: "0" runs the change now and "1" schedules it; any other
		// value does nothing and still reports success.
		timerCtrol = RequestUtils.getStringParameter(request, "timerCtrol", "");
		note = note + " - " + userName + "[" + format.format(calendar.getTime())
				+ "]";

		String includesubStr = null;
		if (includesub) {
			includesubStr = "1";
		} else {
			includesubStr = "0";
		}
		// The object's state-lock flag is read once, before either branch.
		int stateLock = configManager.getMoStateLock(moid);

		// 立即执行
		if (timerCtrol.equals("0")) {
			try {
				// 如果当前对象状态锁定，则禁止更改
				if (!includesub && stateLock == MoInfo.STATE_LOCK_ON) {
					// A locked state blocks only the single-object change; with includesub set,
					// the request goes ahead even when the object is locked.
					request.setAttribute("message", "当前对象状态已锁定，禁止修改");
					logger.error("addMoState error ");
					return mapping.findForward("updateMoState");
				} else {
					
					if (bmostate != null && "-1".equals(bmostate)) {
						// before-state null lets ConfigManager apply the new state whatever the
						// current one is.
						configManager.updateMoState(moid, null, lstate,
								includesub, note);
					} else {
						// On failure, updateConnMoState has already put its own message on the
						// request, so only the forward happens here.
						if (!updateConnMoState(mapping, form, request, response)) {
							return mapping.findForward("updateMoState");
						}
					}
				}

			} catch (UpdateException e) {
				request.setAttribute("message", "操作失败:" + e.getMessage());
				logger.error("addMoState error " + e);
				return mapping.findForward("updateMoState");
			}
		} else if (timerCtrol.equals("1")) {
			btime = RequestUtils.getStringParameter(request, "timeUpdate", "");
			ltime = RequestUtils.getStringParameter(request, "timeRenew", "");
			try {
				// The start time must be in the future; a malformed time throws ParseException,
				// which is caught below.
				if (format.parse(btime).getTime() <= curtime) {
					request.setAttribute("message", "操作失败:规则制定时间应大于当前时间");
					logger.error("addMoState error ");
					return mapping.findForward("updateMoState");
				}
				if (ltime == null || "".equals(ltime)) {
					timeUpdate = String.valueOf(format.parse(btime).getTime());
					timeRenew = "";
				} else {
					timeUpdate = String.valueOf(format.parse(btime).getTime());
					timeRenew = String.valueOf(format.parse(ltime).getTime());

					// The restore time must be more than five minutes (300000 ms) after the start:
					// 10:00:00 to 10:05:00 is rejected, while 10:00:00 to 10:05:01 is accepted.
					if (format.parse(ltime).getTime()
							- format.parse(btime).getTime() <= 5 * 60 * 1000) {
						request
								.setAttribute("message",
										"操作失败:修改时间与恢复时间之间的时间差必须大于5分钟！");
						logger.error("addMoState error ");
						return mapping.findForward("updateMoState");
					}
				}

				// 查找相应的MOSTATE规则记录，返回list记录
				list = configManager.selectMoStateLogByMoid(moid);

				// Each stored rule for this object is compared with the new one; the first
				// conflict stops the request with an error.
				for (int i = 0; i < list.size(); i++) {

					map = (Map) list.get(i);

					// Rows with no LTIME are one-shot changes and get log_ltime -1, so the checks
					// below can tell the two kinds apart.
					if (((String) map.get("LTIME") == null || ""
							.equals((String) map.get("LTIME")))) {
						log_btime = format.parse((String) map.get("BTIME"))
								.getTime();
						log_ltime = -1;
					} else {
						log_btime = format.parse((String) map.get("BTIME"))
								.getTime();
						log_ltime = format.parse((String) map.get("LTIME"))
								.getTime();
					}
					// 判断是否为待执行或正在执行的规则
					if ((log_ltime < 0 && log_btime > curtime || log_ltime > curtime)
							&& (log_ltime > 0 || (log_ltime < 0 && log_btime > 0))) {

						// 当前执行规则有恢复时间
						if ((String) map.get("LTIME") != null
								&& !"".equals((String) map.get("LTIME"))) {

							// The times are parsed again from the same row, giving the same values
							// as above.
							log_btime = format
									.parse((String) map.get("BTIME")).getTime();
							log_ltime = format
									.parse((String) map.get("LTIME")).getTime();

							// This test cannot succeed, because the row only got here with LTIME
							// in the future.
							if (format.parse((String) map.get("LTIME"))
									.getTime() <= curtime) { // 规则已恢复
								continue;
							}

							// 当前规则无效时间判断
							if ("".equals(timeRenew)) {

								// A new one-shot rule conflicts when its start falls inside an
								// existing window; the bounds count as inside.
								lbeUpdate = format.parse(btime).getTime();
								if (lbeUpdate >= log_btime
										&& lbeUpdate <= log_ltime) {
									request.setAttribute("message", "操作失败:当前状态禁止修改");
									logger.error("updateMoState error ");
									return mapping.findForward("updateMoState");
								}

							} else { // 有恢复时间

								lbeUpdate = format.parse(btime).getTime(); // 开始时间
								lendUpdate = format.parse(ltime).getTime();// 恢复时间

								// A rule with exactly the same window as an existing one is
								// refused with a plain failure message.
								if (lbeUpdate == log_btime
										&& lendUpdate == log_ltime) {
									request.setAttribute("message", "操作失败");
									logger.error("addMoState error ");
									return mapping.findForward("updateMoState");
								}

								// Windows conflict if the new start is inside the old one, the new
								// end is inside it, or the new window covers it. Example: existing
								// 10:00-12:00, new 09:00-13:00 fails the third test.
								if ((lbeUpdate >= log_btime && lbeUpdate <= log_ltime)
										|| (lendUpdate >= log_btime && lendUpdate <= log_ltime)
										|| (lbeUpdate <= log_btime && lendUpdate >= log_ltime)) {

									request.setAttribute("message", "操作失败:当前状态禁止修改");
									logger.error("addMoState error ");
									return mapping.findForward("updateMoState");
								}
							}
						} else {
							// 当前执行规则无恢复时间

							// 查到的规则为闪报或待执行闪报
							log_btime = format
									.parse((String) map.get("BTIME")).getTime();

							// Against an existing one-shot rule, a new window conflicts if the old
							// start lies within it; a new one-shot rule conflicts only when the
							// starts are equal.
							if (!"".equals(timeRenew)) {

								if (log_btime >= format.parse(btime).getTime()
										&& log_btime <= format.parse(ltime)
												.getTime()) {

									request.setAttribute("message", "操作失败:当前状态禁止修改");
									logger.error("addMoState error ");
									return mapping.findForward("updateMoState");
								}
							} else {

								if (log_btime == format.parse(btime).getTime()) {

									request.setAttribute("message", "操作失败");
									logger.error("addMoState error ");
									return mapping.findForward("updateMoState");
								}
							}
						}
					}
				}
				
				// With no conflict found, the scheduled scripts and log rows are created by
				// updateConnMoState; its boolean result is not checked here.
				updateConnMoState(mapping, form, request, response);
			} catch (ParseException e) {
				request.setAttribute("message", "操作失败:" + e.getMessage());
				logger.error("addMoState error " + e);
				return mapping.findForward("updateMoState");
			}
		}

		request.setAttribute("moid", moid);
		request.setAttribute("message", "操作成功！");

		return mapping.findForward("updateMoState");
	}

	/**
	 * 时间控制备注
	 * 
	 * @param base
	 * @param calendar
	 * @param format
	 * @param timerCtrol
	 */
	private String getTimeCtrlNote(Calendar base, Calendar calendar,
			SimpleDateFormat format, float timerCtrol) {
		// timerCtrol is in hours, and calendar is overwritten with base plus that many hours.
		// Example: 0.5 gives a note saying 30 minutes, and 2.7 gives a note saying 2 hours with
		// the exact time 2h42m later.
		if (timerCtrol > 0) {
			calendar.setTimeInMillis(base.getTimeInMillis()
					+ (long) (timerCtrol * 60 * 60 * 1000f));
			// Whole hours are truncated for the text only; the time shown in brackets still uses
			// the fractional value.
			if (timerCtrol >= 1) {
				return "   定时控制：" + (int) timerCtrol + "小时后["
						+ format.format(calendar.getTime()) + "]恢复正常";
			} else {
				return "   定时控制："
						+ (int) (timerCtrol * 60f) + "分钟后["
						+ format.format(calendar.getTime()) + "]恢复正常";
			}

		} else {
			// Zero or negative means no automatic restore, so no note is added.
			return "";
		}
	}

	// 修改对象及其关联对象的状态

	public boolean updateConnMoState(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Reads the same parameters as addMoState and updateMosState. Index 0 of each array below
		// is the selected object, and indexes 1..n are the related objects listed in connMo.
		String moid = RequestUtils.getStringParameter(request, "moid", "");
		String bstate = RequestUtils.getStringParameter(request, "before", "");
		String lstate = RequestUtils.getStringParameter(request, "later", "");
		// Read as a float here. From addMoState, "0" means immediate and "1" sends the request
		// down the scheduled branch, since 1 is not below 1.
		float timerCtrol = RequestUtils.getFloatParameter(request, "timerCtrol",
				0.0f);
		boolean includesub = RequestUtils.getBooleanParameter(request,
				"includesub", false);

		String note = RequestUtils.getStringParameter(request, "note", "");
		String bmostate = RequestUtils.getStringParameter(request, "bmostate", "");
		
		String userName = ((User) Context.getContext().getAttribute(
				Context.USER)).getName();
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		note = note + " - " + userName + "[" + format.format(calendar.getTime())
				+ "]";
		String moCaption = "";
		// The selected object is looked up once for its caption, which goes into the related
		// objects' notes, and for its current state.
		MoInfo mo = configManager.findMoById(moid);
		if (mo != null) {
			moCaption = mo.getCaption();
		}

		// A missing before state becomes "", which ConfigManager receives as is for the selected
		// object.
		bstate = bstate == null || bstate.equals("") ? "" : bstate;

		// 连接的对象和设定状态。
		boolean[] connInclude = null;
		float[] connTimerCtrol = null;
		String[] connBefore = null;
		String[] connDotId = null;
		Calendar connCalendar = Calendar.getInstance();
		String[] beforeSate = null;
		
		bmostate = bmostate == null ? "" : bmostate;

		String[] connMo = request.getParameterValues("connMo");
		// Size of the arrays: 1 for the selected object, plus one per related object id in connMo.
		int connCount = 1;
		if (connMo != null && connMo.length > 0) {
			connCount = connMo.length + 1;
		}

		logger.info("connCount:" + connCount);
		connInclude = new boolean[connCount];
		connTimerCtrol = new float[connCount];
		connBefore = new String[connCount];
		connDotId = new String[connCount];
		beforeSate = new String[connCount];

		connInclude[0] = includesub;
		connTimerCtrol[0] = timerCtrol;
		connBefore[0] = bstate;
		
		// The state recorded as "before" in the log is the submitted bmostate when children are
		// included, and the object's current state otherwise.
		if (connInclude[0]) {
			beforeSate[0] = bmostate;

		} else {
			beforeSate[0] = mo.getState();
		}
		connDotId[0] = moid;

		for (int i = 1; i < connCount; i++) {
			// Per-object settings for related objects are posted with the object id as suffix,
			// e.g. includesub_<id>, timerCtrol_<id> and before_<id>.
			connInclude[i] = RequestUtils.getBooleanParameter(request,
					"includesub_" + connMo[i - 1], false);
			connTimerCtrol[i] = RequestUtils.getFloatParameter(request,
					"timerCtrol_" + connMo[i - 1], 0.0f);
			// A negative per-object timer means use the main timer; a missing one defaults to 0,
			// which means no restore for that object.
			if( connTimerCtrol[i] < 0 ){
				connTimerCtrol[i] = timerCtrol;
			}
			
			connBefore[i] = RequestUtils.getStringParameter(request, "before_"
					+ connMo[i - 1], "");
			connDotId[i] = connMo[i - 1];

			// beforeSate keeps the submitted value for the log, while connBefore falls back to the
			// object's current state when nothing was submitted.
			beforeSate[i] = connBefore[i] == null ? "" : connBefore[i];
			if (connBefore[i] == null || "".equals(connBefore[i])) {
				MoInfo moinfo = configManager.findMoById(connDotId[i]);
				if (moinfo != null) {
					connBefore[i] = moinfo.getState();
				}
			}
		}

		// 立即执行
		if (timerCtrol < 1) {
			try {
				
				// Immediate branch: each object's state is changed now, and a restore script is
				// scheduled when its timer is positive.
				for (int i = 0; i < connCount; i++) {
					String connNote = getTimeCtrlNote(calendar, connCalendar,
							format, connTimerCtrol[i]);
					// Related objects' notes also name the selected object they were changed with.
					if (i > 0) {
						connNote += "   " + "关联对象：" + moCaption;
					}

					if (logger.isInfoEnabled()) {
						logger.info("moid:" + connDotId[i]);
						logger.info("before:" + connBefore[i]);
						logger.info("late:" + lstate);
						logger.info("includesub:" + connInclude[i]);
						logger.info("timerCtrol:" + connTimerCtrol[i] + "\n");
					}

					// Every object gets the same target state lstate, with its own before state
					// and include flag.
					configManager.updateMoState(connDotId[i], connBefore[i],
							lstate, connInclude[i], note + connNote);
					if (connTimerCtrol[i] > 0) {
						// The restore always sets state '1', not the previous state; it runs
						// connTimerCtrol hours after the request time, e.g. 0.5 hours is 1800000
						// ms later.
						String rscript = "var mo = findMoById('" + escapeScript(connDotId[i])
								+ "');if(mo){mo.setState('1'," + connInclude[i] + ");}";
						scriptManager.createScript("runonce", "updateMo", rscript,
								String.valueOf(calendar.getTimeInMillis()
										+ (long) (connTimerCtrol[i] * 60 * 60 * 1000f)));
					}
				}

				return true;
			} catch (UpdateException e) {
				// Objects updated before the failing one keep their new state; the caller sees
				// false and the message.
				request.setAttribute("message", "操作失败:" + e.getMessage());
				logger.error("updateMoState error " + e);
				return false;
			}
		} else {

			String btime = RequestUtils.getStringParameter(request, "timeUpdate", "");
			String ltime = RequestUtils.getStringParameter(request, "timeRenew", "");
			String timeUpdate = "";
			String timeRenew = "";

			try {
				// Scheduled branch: the form times are turned into epoch milliseconds as strings,
				// the form ScriptManager is given.
				if (ltime == null || "".equals(ltime)) {
					timeUpdate = String.valueOf(format.parse(btime).getTime());
					timeRenew = "";
				} else {
					timeUpdate = String.valueOf(format.parse(btime).getTime());
					timeRenew = String.valueOf(format.parse(ltime).getTime());
				}
			} catch (ParseException e) {
				// A parse failure is only printed; the times stay empty and are still used below.
				e.printStackTrace();
			}
			
			for (int i = 0; i < connCount; i++) {
				String includesubStr = null;
				if (connInclude[i]) {
					includesubStr = "1";

				} else {
					includesubStr = "0";
				}
				
				// 首次修改状态时，将bstate值取为该对象当前状态
				if (connBefore[0] == null || connBefore[0].equals("")) {
					// The selected object's before state defaults to its current state, so the
					// restore script puts it back.
					connBefore[0] = mo.getState();
				}
				
				// 脚本及日志判断
				String bscript = "var mo = findMoById('" + escapeScript(connDotId[i])
						+ "');if(mo){mo.setState('" + escapeScript(lstate) + "',"
						+ connInclude[i] + ");}";
				// bscript applies lstate at the start time; lscript restores each object's before
				// state at the restore time.
				String lscript = "var mo = findMoById('" + escapeScript(connDotId[i])
						+ "');if(mo){mo.setState('" + escapeScript(connBefore[i]) + "',"
						+ connInclude[i] + ");}";

				Script scriptInfo1 = null;
				Script scriptInfo2 = null;

				// A one-shot change creates one script, and its id is both the log row id and the
				// start-script id. With a restore time, two scripts are created and the log id is
				// the two script ids joined.
				if (("".equals(timeRenew))) {

					// ScriptManager returns the created Script, whose id is what updateMoState and
					// deleteMoState later use to edit or delete it.
					scriptInfo1 = scriptManager.createScript("runonce",
							"updateMo", bscript, timeUpdate);
					configManager.addMoStateLog(scriptInfo1.getId(),
							connDotId[i], includesubStr, beforeSate[i], lstate,
							"1", btime, "", note, scriptInfo1.getId(), "");

				} else {
					scriptInfo1 = scriptManager.createScript("runonce",
							"updateMo", bscript, timeUpdate);
					scriptInfo2 = scriptManager.createScript("runonce",
							"updateMo", lscript, timeRenew);
					// 保存运行规则Log
					configManager.addMoStateLog(scriptInfo1.getId()
							+ scriptInfo2.getId(), connDotId[i], includesubStr,
							beforeSate[i], lstate, "1", btime, ltime, note,
							scriptInfo1.getId(), scriptInfo2.getId());
				}
			}

			
			// The scheduled branch always returns true; failures inside it are not reported
			// through the return value.
			return true;
		}

	}

	/**
	 * 修改一个或多个MO对象的状态
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward updateMosState(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String bstate = RequestUtils.getStringParameter(request, "before", "");
		String lstate = RequestUtils.getStringParameter(request, "later", "");
		float timerCtrol = RequestUtils.getFloatParameter(request, "timerCtrol",
				0.0f);
		boolean includesub = RequestUtils.getBooleanParameter(request,
				"includesub", false);
		String note = RequestUtils.getStringParameter(request, "note", "");
		String userName = ((User) Context.getContext().getAttribute(
				Context.USER)).getName();
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		note = note + " - " + userName + "[" + format.format(calendar.getTime())
				+ "]";
		// Several objects get the same before and after states, include flag and timer; nothing
		// happens when no moid is posted.
		String[] mos = request.getParameterValues("moid");
		if (mos != null && mos.length > 0) {
			Calendar newCalendar = Calendar.getInstance();
			try {
				for (int i = 0; i < mos.length; i++) {
					// The time note is worked out for each object from the same base time, so
					// every object gets the same text.
					String timeCtrlNote = getTimeCtrlNote(calendar,
							newCalendar, format, timerCtrol);
					configManager.updateMoState(mos[i], bstate, lstate,
							includesub, note + timeCtrlNote);
				}
			} catch (UpdateException e) {
				// The first UpdateException stops the loop: earlier objects stay changed, later
				// ones are untouched, and no restore scripts are created.
				request.setAttribute("message", "操作失败:" + e.getMessage());
				logger.error("updateMosState error " + e);
				return mapping.findForward("saveError");
			}
			for (int i = 0; i < mos.length; i++) {
				// Restore scripts are scheduled only after every state change has succeeded, one
				// per object, each setting state '1' after timerCtrol hours.
				if (timerCtrol > 0) {
					String script = "";
					script = "var mo = findMoById('" + escapeScript(mos[i])
							+ "');if(mo){mo.setState('1'," + includesub + ");}";
					long time = System.currentTimeMillis();
					// Hours to milliseconds through a Float: 1.5 hours gives 5400000 ms after the
					// current time.
					Float t = new Float(timerCtrol * 60 * 60 * 1000);
					Long start = new Long(t.longValue() + time);
					scriptManager.createScript("runonce", "updateMo", script,
							start.toString());
				}
			}
		}

		request.setAttribute("message", "操作成功！");
		return mapping.findForward("updateMoSuccess");
	}

	/**
	 * 修改MO对象的制定每条log的基本属性
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward updateMoState(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String userName = ((User) Context.getContext().getAttribute(
				Context.USER)).getName();

		List list = null;
		Map map = null;
		String moid = "";
		boolean includesub = false;
		String log_includesub = "";
		String bstate = "";
		String lstate = "";
		String btime = "";
		String ltime = "";
		long curtime = 0;

		String bscript = "";
		String lscript = "";
		String note = "";
		String id = "";
		String timeUpdate = "";
		String timeRenew = "";
		long lbeUpdate = -1;
		long lendUpdate = -1;

		curtime = System.currentTimeMillis();

		// The edit runs only when updateMostateNow_ is exactly "y"; anything else reports success
		// without changing anything.
		if (RequestUtils.getStringParameter(request, "updateMostateNow_", "") != null
				&& RequestUtils.getStringParameter(request, "updateMostateNow_",
						"").equals("y")) {

			// Log_ID_ names the rule to edit; without it the request is also treated as having no
			// changes.
			if (RequestUtils.getStringParameter(request, "Log_ID_", "") != null
					&& !"".equals(RequestUtils.getStringParameter(request,
							"Log_ID_", ""))) {
				id = RequestUtils.getStringParameter(request, "Log_ID_", "");
				btime = RequestUtils.getStringParameter(request, "timeUpdate", "");
				ltime = RequestUtils.getStringParameter(request, "timeRenew", "");
			} else {
				// 未作出变更
				request.setAttribute("message", "修改成功！");
				request.setAttribute("moid", moid);
				return mapping.findForward("updateMoState");
			}

			// The stored rule supplies the object, the include flag, the target state and the
			// note; the form supplies only the new times and the restore state.
			map = configManager.selectMoStateLogById(id);
			moid = (String) map.get("MOID");
			log_includesub = (String) map.get("INCLUDESUB");
			// INCLUDESUB is stored as "0" or "1"; any other value keeps includesub false.
			if (log_includesub.equals("0")) {
				includesub = false;
			} else if (log_includesub.equals("1")) {
				includesub = true;
			}
			bstate = RequestUtils.getStringParameter(request, "before", "");
			lstate = (String) map.get("LSTATE");
			note = (String) map.get("NOTE");
			note = note + " - " + userName + "["
					+ format.format(calendar.getTime()) + "]";
			// The ids of the rule's start and restore scripts, which are edited in place below.
			String bscriptid = (String) map.get("BSCRIPTID");
			String lscriptid = (String) map.get("LSCRIPTID");
			// Whether the rule had a restore time before the edit decides further down whether the
			// restore script is updated or newly created.
			String ltime_log = (String) map.get("LTIME");

			// 当前规则有恢复时间
			if (((String) map.get("LTIME") != null && !""
					.equals((String) map.get("LTIME")))) {
				// 无变化
				if (btime.equals((String) map.get("BTIME"))
						&& ltime.equals((String) map.get("LTIME"))) {
					// Both times unchanged: success without touching scripts or the log.
					request.setAttribute("message", "修改成功！");
					request.setAttribute("moid", moid);
					return mapping.findForward("updateMoState");

				}
				// 时间输入错误
				if (btime == null || "".equals(btime) || ltime == null
						|| "".equals(ltime)) {
					// A rule that had a restore time needs both times; clearing either one is
					// rejected.
					request.setAttribute("message", "操作失败:请正确设置时间");
					logger.error("updateMoState error ");
					return mapping.findForward("updateMoState");
				}
			} else {
				// 无变化
				if ((ltime == null || "".equals(ltime))
						&& (btime != null && !"".equals(btime))
						&& (btime.equals((String) map.get("BTIME")))) {
					request.setAttribute("message", "修改成功！");
					request.setAttribute("moid", moid);
					return mapping.findForward("updateMoState");
				}
				// 时间输入错误
				if (btime == null || "".equals(btime)) {
					// A one-shot rule must keep a start time; a restore time may be added.
					request.setAttribute("message", "操作失败:请正确设置时间");
					logger.error("updateMoState error ");
					return mapping.findForward("updateMoState");
				}
			}

			try {
				// Same five-minute (300000 ms) minimum gap between start and restore as
				// addMoState.
				if (ltime != null && !"".equals(ltime)
						&& format.parse(ltime).getTime() - format.parse(btime).getTime() <= 5 * 60 * 1000) {
					request
							.setAttribute("message",
									"操作失败:修改时间与恢复时间之间的时间差必须大于5分钟！");
					logger.error("addMoState error ");
					return mapping.findForward("updateMoState");
				}

				// A rule whose start has already passed cannot be edited, whatever the new times
				// are.
				if (format.parse((String) map.get("BTIME")).getTime() <= curtime) {
					request.setAttribute("message", "操作失败:当前规则已执行禁止修改");
					logger.error("updateMoState error ");
					return mapping.findForward("updateMoState");
				}

				// 查找相应的MOSTATE规则记录，返回list记录
				list = configManager.selectMoStateLogByMoid(moid);

				// Conflict check against the object's other rules; the rule being edited is
				// skipped by its ID.
				for (int i = 0; i < list.size(); ++i) {

					map = (Map) list.get(i);

					// timeUpdate and timeRenew hold the other rule's raw BTIME and LTIME strings,
					// not epoch millis as in updateConnMoState.
					if (((String) map.get("LTIME") != null && !""
							.equals((String) map.get("LTIME")))) {
						timeUpdate = (String) map.get("BTIME");
						timeRenew = (String) map.get("LTIME");
					} else {
						timeUpdate = (String) map.get("BTIME");
						timeRenew = "";
					}

					// ID is compared with the trimmed Log_ID_, so surrounding spaces in the
					// request do not stop the match.
					if (((String) map.get("ID")).equals(id.trim())) {
						continue;
					}

					// 判断是否为待执行或正在执行的规则
					if (("".equals(timeRenew) && format.parse(timeUpdate)
							.getTime() > curtime)
							|| (!"".equals(timeRenew) && format.parse(timeRenew)
									.getTime() > curtime)) {
						// 当前执行规则无恢复时间
						if ("".equals(timeRenew)) {

							// Against a pending one-shot rule, the new window conflicts if it
							// contains that rule's start; a new one-shot rule conflicts only at
							// the same start time.
							if (ltime != null && !"".equals(ltime)) {

								if (format.parse(timeUpdate).getTime() >= format
										.parse(btime).getTime()
										&& format.parse(timeUpdate).getTime() <= format
												.parse(ltime).getTime()) {
									request.setAttribute("message",
											"操作失败:此时间段内有规则运行");
									logger.error("updateMoState error ");
									return mapping.findForward("updateMoState");
								}
							} else {

								if (format.parse((String) map.get("BTIME"))
										.getTime() == format.parse(btime).getTime()) {
									request.setAttribute("message",
											"操作失败:此时间点有规则运行");
									logger.error("updateMoState error ");
									return mapping.findForward("updateMoState");
								}
							}

							// 当前执行规则有恢复时间
						} else if (!"".equals(timeRenew)) {

							if (ltime != null && !"".equals(ltime)) {

								// Overlap with another rule's window: start inside, end inside, or
								// the new window fully covering it (strictly larger at both ends).
								if ((format.parse(btime).getTime() >= format
										.parse(timeUpdate).getTime() && (format
										.parse(btime).getTime() <= format
										.parse(timeRenew).getTime()))
										|| (format.parse(ltime).getTime() >= format
												.parse(timeUpdate).getTime() && (format
												.parse(ltime).getTime() <= format
												.parse(timeRenew).getTime()))
										|| (format.parse(btime).getTime() < format
												.parse(timeUpdate).getTime() && format
												.parse(ltime).getTime() > format
												.parse(timeRenew).getTime())) {

									request
											.setAttribute("message",
													"操作失败:当前状态禁止修改");
									logger.error("updateMoState error ");
									return mapping.findForward("updateMoState");
								}

							} else {

								// A new one-shot start inside another rule's window, bounds
								// included, is refused.
								if (format.parse(btime).getTime() >= format
										.parse(timeUpdate).getTime()
										&& format.parse(btime).getTime() <= format
												.parse(timeRenew).getTime()) {

									request.setAttribute("message",
											"操作失败:此时间点有规则运行");
									logger.error("updateMoState error ");
									return mapping.findForward("updateMoState");
								}
							}
						}
					}
				}
			} catch (ParseException e) {
				request.setAttribute("message", "修改失败");
				logger.error("updateMoState error " + e);
				return mapping.findForward("updateMoState");
			}

			// 修改规则
			try {
				// A before state of "-1" is stored as empty, so the restore script sets an empty
				// state.
				if (bstate != null && "-1".equals(bstate)) {
					bstate = "";
				}

				// 重构脚本
				bscript = "var mo = findMoById('" + escapeScript(moid)
						+ "');if(mo){mo.setState('" + escapeScript(lstate) + "',"
						+ includesub + ");}";
				// Both scripts are rebuilt from the stored target state, the submitted restore
				// state and the stored include flag, then written over the existing script ids.
				lscript = "var mo = findMoById('" + escapeScript(moid)
						+ "');if(mo){mo.setState('" + escapeScript(bstate) + "',"
						+ includesub + ");}";

				if (ltime != null && !"".equals(ltime)) {
					lbeUpdate = format.parse(btime).getTime();
					lendUpdate = format.parse(ltime).getTime();

				} else {
					lbeUpdate = format.parse(btime).getTime();
					// -1 marks that there is no restore time.
					lendUpdate = -1;
				}

				if (ltime_log != null && !"".equals(ltime_log)) {
					if (ltime_log != null && !"".equals(ltime_log)) {
						// The rule already had a restore script: both scripts get new times, and
						// the log row keeps its restore-script id, so null is passed.
						scriptManager.updateScript(bscriptid, "updateMo",
								bscript, String.valueOf(lbeUpdate));
						scriptManager.updateScript(lscriptid, "updateMo",
								lscript, String.valueOf(lendUpdate));
						configManager.updateStateLog(id, btime, ltime, null);
					}
				} else {

					if (ltime != null && !"".equals(ltime)) {
						scriptManager.updateScript(bscriptid, "updateMo",
								bscript, String.valueOf(lbeUpdate));
						// A restore time added to a one-shot rule needs a new restore script,
						// whose id is recorded on the log row.
						Script lscriptInfo = scriptManager.createScript("runonce", "updateMo",
								lscript, String.valueOf(lendUpdate));
						configManager.updateStateLog(id, btime, ltime, lscriptInfo.getId());
					} else {
						// Still a one-shot rule: only the start script's time changes.
						scriptManager.updateScript(bscriptid, "updateMo",
								bscript, String.valueOf(lbeUpdate));
						configManager.updateStateLog(id, btime, ltime, null);
					}
				}
			} catch (ParseException e) {
				request.setAttribute("message", "修改失败");
				logger.error("updateMoState error " + e);
				return mapping.findForward("updateMoState");
			}

		} else {
			// 未作出变更
			request.setAttribute("message", "修改成功！");
			request.setAttribute("moid", moid);
			return mapping.findForward("updateMoState");
		}

		request.setAttribute("moid", moid);
		request.setAttribute("message", "修改成功！");
		return mapping.findForward("updateMoState");
	}

	/**
	 * 删除对象运行规则，根据相应对象的状态删除相应的记录
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward deleteMoState(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		SimpleDateFormat format;
		Map map = null;
		String moid = "";
		long curtime = 0;
		String id = "";
		String bscriptid = "";
		String lscriptid = "";

		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		curtime = System.currentTimeMillis();

		// Log_ID must be present; the rule's scripts are found through its log row.
		if (RequestUtils.getStringParameter(request, "Log_ID", "") != null
				&& !"".equals(RequestUtils.getStringParameter(request, "Log_ID",
						""))) {
			id = RequestUtils.getStringParameter(request, "Log_ID", "");
		} else {
			request.setAttribute("message", "删除失败");
			logger.error("deleteMoState error ");
			return mapping.findForward("updateMoState");
		}

		// 根据前台传过来的id查出修改的规则的moid与脚本id
		map = configManager.selectMoStateLogById(id); // 查询规则运行日志记录
		// An unknown log id forwards without setting any message.
		if (map == null || map.size() < 0 || map.isEmpty()) {
			logger.error("deleteMoState error ");
			return mapping.findForward("updateMoState");
		} else {
			moid = (String) map.get("MOID");
			bscriptid = (String) map.get("BSCRIPTID");
			lscriptid = (String) map.get("LSCRIPTID");
		}

		// Which scripts are deleted depends on where the rule stands in time; the log row itself
		// is always removed.
		try {
			// 正在运行规则
			if ((map.get("LTIME") != null && !("".equals((String) map
					.get("LTIME"))))
					&& ((format.parse((String) map.get("LTIME")).getTime() > curtime) && (format
							.parse((String) map.get("BTIME")).getTime() <= curtime))) {
				// Active rule (start passed, restore still ahead): the start script has already
				// run, so only the restore script is removed, and the object keeps its changed
				// state.
				scriptManager.deleteScript(lscriptid); // 删除恢复脚本
				configManager.deleteMoStateLog(id); // 删除id对应的日志记录

			} else if (map.get("LTIME") != null && (!"".equals((String) map
					.get("LTIME"))
					|| format.parse((String) map.get("BTIME")).getTime() <= curtime)) {

				// 待执行或已执行的规则
				try {
					// The rule has a restore time, or has no restore time but its start already
					// passed: both script deletions are tried, and failures are logged and ignored
					// so the log row is still removed.
					scriptManager.deleteScript(bscriptid);
					scriptManager.deleteScript(lscriptid);
				} catch (Exception e) {
					logger.error("删除脚本文件出错！ ");
				}
				configManager.deleteMoStateLog(id);
			} else {
				// Remaining case, a pending one-shot rule or a row with null LTIME: only the start
				// script exists to delete.
				scriptManager.deleteScript(bscriptid);
				configManager.deleteMoStateLog(id);
			}
		} catch (ParseException e) {
			// BTIME or LTIME could not be parsed; nothing is deleted.
			e.printStackTrace();
			request.setAttribute("message", "删除失败");
			logger.error("deleteMoState error ");
			return mapping.findForward("updateMoState");
		}

		request.setAttribute("moid", moid);
		request.setAttribute("message", "删除成功!");
		return mapping.findForward("updateMoState");
	}

	/**
	 * 删除对象Agent提交返回性息
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward agentSubmit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String moid = RequestUtils.getStringParameter(request, "moid", "");
		String message = RequestUtils.getStringParameter(request, "message", "");
		request.setAttribute("moid", moid);
		// "1" and "0" are turned into agent-uninstall status texts; any other message is shown as
		// given.
		if (message != null && !message.equals("")) {
			if (message.equals("1"))
				message = "Agent卸载完毕！";
			else if (message.equals("0"))
				message = "Agent尚未卸载完";
		}
		request.setAttribute("message", message);
		return mapping.findForward("updateMoState");
	}

	// 主机关联对象迁移
	public ActionForward hostTrans(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String moid = request.getParameter("moid");
		String transhostmoid = request.getParameter("transhostmoid");
		// connmos and connames are parallel comma-separated lists: the object id and the
		// connection name at the same index belong together.
		String connmos = request.getParameter("connmos");
		String connames = request.getParameter("connames");
		String conns = request.getParameter("conns");

		String result = "";
		MoInfo mo = configManager.findMoById(moid);

		MoInfo toHostMo = configManager.findMoById(transhostmoid);
		// The target host and the source object must both exist, and conns must be non-empty; its
		// value is not otherwise used.
		if (conns == null || conns.equals("") || mo == null || toHostMo == null) {
			result = "{fail:true,code:'没有关联对象或无法查到目标主机对象'}";
			request.setAttribute("result", result);
			return mapping.findForward("jsonResult");
		}

		String[] listmoid = connmos.split(",");
		String[] listname = connames.split(",");

		MoInfo moclone = null;
		MoInfo tomoclone = null;
		// Both hosts are cloned so their connection lists can be changed without editing the
		// stored instances.
		try {
			moclone = (MoInfo) mo.clone();
			tomoclone = (MoInfo) toHostMo.clone();
		} catch (CloneNotSupportedException e1) {
			request.setAttribute("message", "操作失败:" + e1.getMessage());
			logger.error("hostTrans error " + e1);
			result = "{fail:true,code:'" + e1.getMessage() + "'}";
			request.setAttribute("result", result);
			return mapping.findForward("jsonResult");
		}
		List curList = moclone.getConnections();
		List conncur = new ArrayList();
		List connto = new ArrayList();
		// Each of the source host's connections is matched by name against the submitted names. A
		// match is moved to the target host; anything else stays with the source.
		for (int i = 0; i < curList.size(); i++) {
			ConnectionInfo item = (ConnectionInfo) curList.get(i);
			String cname = item.getName();
			boolean tag = false;
			for (int j = 0; j < listmoid.length; j++) {
				if (cname.equals(listname[j])) {
					ConnectionInfo con = item;

					// For attribute-dependency links, the related object also has the attribute
					// named after the connection set to the target host id and saved at once,
					// before the hosts are updated.
					if (ConnectionInfo.TYPE_ATTR_DEPEND == con.getConnectionType()) {
						MoInfo m = configManager.findMoById(listmoid[j]);
						MoInfo cm;
						try {
							cm = (MoInfo) m.clone();

							String conname = con.getName();
							cm.setAttribute(conname, transhostmoid);
							configManager.updateMo(cm);
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}

					// The end that points at the related object is kept, and the end that pointed
					// at the source host is rewritten to the target host id, on the same
					// ConnectionInfo object.
					if (listmoid[j].equals(item.getToMoId())) {
						con.setFromMoId(transhostmoid);
						connto.add(con);
						tag = true;
						break;
					} else if (listmoid[j].equals(item.getFromMoId())) {
						con.setToMoId(transhostmoid);
						connto.add(con);
						tag = true;
						break;
					}
				}
			}
			// Connections with no matching name stay on the source host.
			if (tag == false) {
				conncur.add(item);
			}

		}
		List toCons = tomoclone.getConnections();
		// A target host with no connections starts from an empty list before the moved ones are
		// appended.
		if (toCons == null) {
			toCons = new ArrayList();
		}
		toCons.addAll(connto);

		MoInfo curMo = null;
		MoInfo toMo = null;
		// The source is saved first with the remaining connections, then the target with the
		// appended ones; fresh clones of the stored objects are used for both.
		try {
			curMo = (MoInfo) mo.clone();
			curMo.setConnections(conncur);
			configManager.updateMo(curMo);

			toMo = (MoInfo) toHostMo.clone();
			toMo.setConnections(toCons);
			configManager.updateMo(toMo);
		} catch (CloneNotSupportedException e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("hostTrans error " + e);
			result = "{fail:true,code:'" + e.getMessage() + "'}";
			request.setAttribute("result", result);
			return mapping.findForward("jsonResult");
		} catch (UpdateException e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("hostTrans error " + e);
			result = "{fail:true,code:'" + e.getMessage() + "'}";
			request.setAttribute("result", result);
			return mapping.findForward("jsonResult");
		}
		// The result is a JavaScript object literal with unquoted keys, read by the page as
		// JSON-like text.
		result = "{success:true,code:'主机关联对象迁移成功！'}";
		request.setAttribute("result", result);

		return mapping.findForward("jsonResult");

	}

	/**
	 * 移动一个节点
	 */
	public ActionForward moveNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String nodeId = request.getParameter("node");
		String oldParent = request.getParameter("oldParent");
		String newParent = request.getParameter("newParent");
		// A missing or non-numeric index throws here, before the try, so the JSON error path does
		// not cover it.
		int index = Integer.parseInt(request.getParameter("index"));
		if (logger.isDebugEnabled()) {
			logger.debug("nodeId=" + nodeId + ",oldParent=" + oldParent
					+ ",newParent=" + newParent + ",index" + index);
		}
		String result = null;
		try {
			// UpdateException messages go back to the page; any other exception is logged and
			// reported as an internal error.
			configTreeSort.moveViewTreeNode(nodeId, oldParent, newParent,
					index);
			result = "{success:true,code:'已添加任务'}";
		} catch (UpdateException ex) {
			logger.error("移动节点失败", ex);
			result = "{fail:true,code:'" + ex.getMessage() + "'}";
		} catch (Exception ex) {
			logger.error("", ex);
			result = "{fail:true,code:'内部错误,请查看日志'}";
		}
		request.setAttribute("result", result);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 显示拖拽规则
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showDragRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// start and limit page through the full rule list, loaded here and cut in memory.
		int start = RequestUtils.getIntParameter(request, "start", 0);
		int limit = RequestUtils.getIntParameter(request, "limit", 20);

		try {

			List<DragRule> list = configTreeSort.getDragRules();
			int end = start + limit;
			// A start past the end is moved back to the last index: with 10 rules, start 20 and
			// limit 20 give start 9 and end 10, so one row is shown.
			if (start > list.size()) {
				start = list.size() - 1;
			}
			if (end > list.size()) {
				end = list.size();
			}
			StringBuffer result = new StringBuffer();
			result.append("{total:").append(list.size()).append(",rows:[");
			for (int i = start; i < end; i++) {
				if (i != start) {
					result.append(",");
				}
				DragRule rule = list.get(i);
				result.append("{");
				result.append("id:'").append(rule.getId()).append("'");
				result.append(",ownerMetaId:'").append(rule.getOwnerMetaId())
						.append("'");
				result.append(",childMetaId:'").append(rule.getChildMetaId())
						.append("'");
				// Captions are looked up for each rule; a type that no longer exists gives an
				// empty caption rather than an error.
				MetadataInfo ownerMeta = configManager
						.findMetadataByType(rule.getOwnerMetaId());
				result.append(",ownerMetaCaption:'");
				if (ownerMeta != null) {
					result.append(ownerMeta.getCaption());
				}
				result.append("'");
				MetadataInfo childrenMeta = configManager
						.findMetadataByType(rule.getChildMetaId());
				result.append(",childMetaCaption:'");
				if (childrenMeta != null) {
					result.append(childrenMeta.getCaption());
				}
				result.append("'");
				// enable is written as a bare true or false, not quoted.
				result.append(",enable:").append(rule.isEnable());
				result.append("}");
			}
			result.append("]}");
			request.setAttribute("result", result.toString());
		} catch (Exception ex) {
			logger.error("获取节点拖拽规则失败", ex);
		}
		return mapping.findForward("jsonResult");
	}

	/**
	 * 新增拖拽规则
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward addDragRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String ownerMetaId = request.getParameter("ownerMetaId");
		String childMetaId = request.getParameter("childMetaId");

		try {
			// 排除相同的父子类型
			if (ownerMetaId != null && ownerMetaId.equals(childMetaId)) {
				// A rule whose parent and child type are the same is refused without calling
				// saveDragRule.
				if (logger.isDebugEnabled()) {
					logger.debug("保存失败,父类型与子类型不能相同");
				}
				request
						.setAttribute("result",
								"{fail:true, data:'保存失败,相同的父类型、子类型'}");
			} else {
				boolean isSave = configTreeSort.saveDragRule(ownerMetaId,
						childMetaId);
				// saveDragRule returns false for a pair that already exists, which is reported as
				// a duplicate.
				if (isSave) {
					request.setAttribute("result",
							"{success:true, data:'保存成功'}");
				} else {
					request.setAttribute("result",
							"{fail:true, data:'保存失败,重复的依赖关系'}");
				}
			}
		} catch (Exception ex) {
			logger.error("保存拖拽规则失败", ex);
			// On an exception, no "result" is set; the exception is passed to the view as
			// "throwable".
			request.setAttribute("throwable", ex);
		}
		return mapping.findForward("jsonResult");
	}

	/**
	 * 更新拖拽规则
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward updateDragRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String id = request.getParameter("id");
		String ownerMetaId = request.getParameter("ownerMetaId");
		String childMetaId = request.getParameter("childMetaId");
		try {
			// The number of updated records returned by updateDragRule is shown in the success
			// text.
			int count = configTreeSort.updateDragRule(id, ownerMetaId,
					childMetaId);
			request.setAttribute("result", "{success:true, data:'更新了" + count
					+ "条记录'}");
		} catch (Exception ex) {
			logger.error("删除拖拽规则失败", ex);
			request.setAttribute("throwable", ex);
		}
		return mapping.findForward("jsonResult");
	}

	/**
	 * 删除一个拖拽规则
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward removeDragRule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		String ids = request.getParameter("ids");
		try {
			int count = 0;
			// Several rule ids are passed as one string separated by ";", and the counts of
			// removed records are summed.
			String[] idArray = ids.split(";");
			for (int i = 0; i < idArray.length; i++) {
				count += configTreeSort.removeDragRule(idArray[i]);
			}
			request.setAttribute("result", "{success:true, data:'删除了" + count
					+ "条记录'}");
		} catch (Exception ex) {
			logger.error("删除拖拽规则失败", ex);
			request.setAttribute("throwable", ex);
		}
		return mapping.findForward("jsonResult");
	}

	/**
	 * 显示节点移动记录
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showMoveRecord(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		int start = RequestUtils.getIntParameter(request, "start", 0);
		int limit = RequestUtils.getIntParameter(request, "limit", 20);
		if (logger.isDebugEnabled()) {
			logger.debug("start=" + start + ",limit=" + limit);
		}
		try {
			// Paging is done by ConfigTreeSort; the total comes from a row count of the
			// move-record table, not from the page size.
			List list = configTreeSort.getRecords(start, limit);
			StringBuffer result = new StringBuffer();
			int tableCount = configTreeSort.getTableCount("TF_TT_MOVENODE_RECORD");
			result.append("{total:").append(tableCount).append(",rows:[");
			for (int i = 0; i < list.size(); i++) {
				if (i != 0) {
					result.append(",");
				}
				MoveNodeRecord record = (MoveNodeRecord) list.get(i);
				result.append("{");
				result.append("id:'").append(record.getId()).append("'");
				result.append(",nodeId:'").append(record.getNodeId())
						.append("'");
				result.append(",nodeType:").append(record.getNodeType());
				result.append(",nodePath:'").append(record.getNodePath())
						.append("'");
				result.append(",oldParentPath:'")
						.append(record.getOldParentPath()).append("'");
				result.append(",newParentPath:'")
						.append(record.getNewParentPath()).append("'");
				result.append(",status:").append(record.getStatus());
				result.append(",createTime:'").append(record.getCreateTime())
						.append("'");
				result.append(",startTime:'").append(record.getStartTime())
						.append("'");
				result.append(",endTime:'");
				// A move still in progress has no end time and is shown with an empty endTime.
				if (record.getEndTime() != null) {
					result.append(record.getEndTime());
				}
				result.append("'");
				result.append(",remark:'").append(record.getRemark()).append(
						"'");
				result.append("}");
			}
			result.append("]}");
			request.setAttribute("result", result.toString());
		} catch (Exception ex) {
			logger.error("获取节点拖拽规则失败", ex);
		}
		return mapping.findForward("jsonResult");
	}

	/**
	 * 设置对象下线
	 * 
	 * @param mapping
	 *            Action 相应的ActionMapping ActionMapping的实例
	 * @param form
	 *            Action 相应的ActionForm ActionForm的实例
	 * @param request
	 *            请求对象HttpServletRequest的实例
	 * @param response
	 *            响应对象HttpServletResponse的实例
	 * @return 请求转向
	 */
	public ActionForward offlineMos(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String moid = RequestUtils.getStringParameter(request, "moid", "");
		// The object must exist; otherwise the offline page reports failure at once.
		MoInfo moinfo = configManager.findMoById(moid);
		if (moinfo == null) {
			request.setAttribute("message", "下线操作失败:该对象不存在！");
			return mapping.findForward("offlinemos");
		}
		// With no related objects, only this object and its children are set to state "-1"
		// directly; otherwise offlineMo handles this object together with the listed ids.
		int connmonum = RequestUtils.getIntParameter(request, "connmonum", 0);
		String offlinemos = RequestUtils.getStringParameter(request, "offlinemos",
				"");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String userName = ((User) Context.getContext().getAttribute(
				Context.USER)).getName();
		format.format(new java.util.Date());
		String note = "用户" + userName + "于"
				+ format.format(new java.util.Date()) + "对"
				+ moinfo.getCaption() + "进行了下线操作";
		// 无关联对象时直接修改状态
		if (connmonum < 1) {
			configManager.updateMoState(moid, null, "-1",
					true, note);
			request.setAttribute("message", "对象下线操作成功!");
			return mapping.findForward("offlinemos");
		}

		try {
			if (offlinemos != null) {
				// The submitted related ids are merged with the databases connected to a host,
				// which getDBs finds, skipping duplicates.
				String[] offlineMoIds = offlinemos.split(",");
				List<String> omo = new ArrayList<String>(Arrays
						.asList(offlineMoIds));
				// getDBs returns null for an object that is not a host or has no database
				// connections, in which case only the submitted ids are used.
				offlineMoIds = getDBs(moid);
				if (offlineMoIds != null) {
					for (int i = 0; i < offlineMoIds.length; i++) {
						if (!omo.contains(offlineMoIds[i])) {
							omo.add(offlineMoIds[i]);
						}
					}
				}

				configManager.offlineMo(moid, omo
						.toArray(new String[omo.size()]));

			}
		} catch (Exception ex) {
			logger.error("失败", ex);
			request.setAttribute("message", "下线操作失败:" + ex);
			return mapping.findForward("offlinemos");
		}
		request.setAttribute("message", "对象下线操作成功!");
		return mapping.findForward("offlinemos");
	}

	public void setMoDomain(MoDomain moDomain) {
		this.moDomain = moDomain;
	}

	public void setSecurityManager(com.ralsarex.toptea.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * 获取host的关联数据库对象列表
	 * 
	 * @param moinfoId
	 * @return
	 */
	public String[] getDBs(String moinfoId) {
		MoInfo moInfo = configManager.findMoById(moinfoId);
		// Only objects whose type derives from "host" are looked at; any other type returns null.
		if (configManager.isBaseType("host", moInfo.getType().getType()) == false) {
			return null; // 非主机对象无法查询关联关系
		}
		// 查询加载对象关联关系
		List conns = moInfo.getConnections();
		if (conns != null && conns.size() > 0) {
			String moid = "";
			for (int i = 0; i < conns.size(); i++) {
				ConnectionInfo conn = (ConnectionInfo) conns.get(i);
				// 取连接另一端的对象
				MoInfo mo = null;
				// For each connection, the object at the other end is taken, whichever direction
				// the link runs.
				if ((conn.getFromMoId().equals(moinfoId))) {
					mo = configManager.findMoById(conn.getToMoId());
				} else {
					mo = configManager.findMoById(conn.getFromMoId());
				}
				// 看是否是database类型或子类型
				if (configManager.isBaseType("database", mo.getType().getType())) {
					// Matching ids are joined with trailing commas and split again: "a,b," becomes
					// ["a","b"], since split drops the trailing empty part. Duplicates are not
					// removed here.
					moid += mo.getId() + ",";
				}
			}

			// null, not an empty array, means there are no connected databases.
			if (!"".equals(moid)) {
				return moid.split(",");
			} else {
				return null;
			}
		}
		return null;
	}

	public ActionForward cloneMo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Same form and steps as createMo, with two differences: the parent comes from fid, and
		// checkers are copied from the template object tid.
		String caption = RequestUtils.getStringParameter(request, "caption", "");
		String dn = RequestUtils.getStringParameter(request, "dn", "");
		String metatype = RequestUtils.getStringParameter(request,
				"metatype", "");
		MetadataInfo meta = configManager.findMetadataByType(metatype);
		String period = RequestUtils.getStringParameter(request, "period", "");
		String fid = RequestUtils.getStringParameter(request, "fid", "");
		String tid = RequestUtils.getStringParameter(request, "tid", "");
		String description = RequestUtils.getStringParameter(request,
				"description", "");
		String code = RequestUtils.getStringParameter(request, "code", "");
		if (period.length() < 1) {
			period = RequestUtils.getStringParameter(request, "period_meta1", "");
			if (period.length() < 1) {
				period = RequestUtils.getStringParameter(request,
						"period_meta2", "");
			}
		}
		String storeTime = RequestUtils.getStringParameter(request, "storeTime",
				"");
		if (storeTime == null || storeTime.length() < 1) {
			storeTime = "0";
		}
		MoInfo owner = null;
		// An empty fid creates the clone without a parent.
		if (fid != null && fid.length() > 0) {
			owner = configManager.findMoById(fid);
		}
		MoInfo mo = new MoInfo(meta, caption, owner);
		mo.setDn(dn);
		mo.setStorePeriod(Integer.parseInt(period));
		mo.setMaxStoreTime(Integer.parseInt(storeTime));
		mo.setDescription(description);
		mo.setState(code);

		List atts = meta.getAttributes();
		if (atts != null && atts.size() > 0) {
			Properties pro = new Properties();
			for (int i = 0; i < atts.size(); i++) {
				AttributeMetadata att = (AttributeMetadata) atts.get(i);
				String text = RequestUtils.getStringParameter(request, "att" + i,
						"");
				logger.debug("[att" + i + "] : " + (att.isPasswd() ? "******" : text));
				if (text != null && text.length() > 0) {
					text = replaceString(text);
					text = formatToFact(new Byte(att.getType()).toString(), att
							.getClassInfo(), text);
					pro.put(att.getName(), text);
				}
			}
			mo.setAttributes(pro);
		}
		try {
			// Saving, connection handling and host/database locking follow the same order and
			// rules as createMo.
			MoInfo moinfo = configManager.createMo(mo);
			String connectionnum = RequestUtils.getStringParameter(request,
					"connectionnum", "");
			int connnum = Integer.parseInt(connectionnum);
			List conns = new ArrayList();
			for (int i = 0; i < connnum; i++) {
				String connName = RequestUtils.getStringParameter(request,
						"connName" + i, "");
				String connectionid = RequestUtils.getStringParameter(request,
						"connectionid" + i, "");
				String connectionendid = RequestUtils.getStringParameter(
						request, "connectionendid" + i, "");
				String connectiontype = RequestUtils.getStringParameter(
						request, "connectiontype" + i, "");
				if (connectionid.length() > 0 || connectionendid.length() > 0) {
					byte type = Byte.decode(connectiontype);
					byte direction = ConnectionInfo.DIRECTION_SINGLE;
					if (type == ConnectionInfo.TYPE_NETLINK) {
						direction = ConnectionInfo.DIRECTION_DOUBLE;
					}
					if (connectionid.length() > 0) {
						ConnectionInfo conn = new ConnectionInfo(connectionid,
								moinfo.getDotId(), type, direction, connName);
						conns.add(conn);
					} else {
						ConnectionInfo conn = new ConnectionInfo(
								moinfo.getDotId(), connectionendid, type,
								direction, connName);
						conns.add(conn);
					}
				}
			}
			if (conns != null && conns.size() > 0) {
				MoInfo moClone = (MoInfo) moinfo.clone();
				if (conns != null && conns.size() > 0) {
					moClone.setConnections(conns);
				}
				configManager.updateMo(moClone);
			}
			// 主机和数据库对象创建时加锁
			if (moinfo.getType().getInheritType().startsWith("device.host")
					|| moinfo.getType().getInheritType().startsWith(
							"database.")) {
				// 添加加锁操作
				configManager.updateMoState(moinfo.getId(),
						"6", true);
				// 保存状态log
				configManager.changeMoStat(1, moinfo.getId(),
						((User) Context.getContext().getAttribute(Context.USER)).getId(),
						"创建主机对象时加锁", true);
			}
			request.setAttribute("moId", moinfo.getId());
			request.setAttribute("moPath", moinfo.getDotPath());
			// 克隆模板对象的检查项
			CheckerManager checkerManager = (CheckerManager) Context
					.getContext().getAttribute("checkerManager");
			// Each checker of the template is retargeted to the new object through setId and given
			// the current user and time as creator, then defined again through defineChecker.
			Checker[] checkers = checkerManager.findMoChecker(tid);
			if (checkers != null) {
				for (int i = 0; i < checkers.length; i++) {
					// The cast through Object assumes every checker returned is a
					// CheckerInfoEntity.
					CheckerInfoEntity cie = (CheckerInfoEntity) (Object) checkers[i];
					User loginuser = (User) Context.getContext().getAttribute(
							Context.USER);
					String createUser = loginuser.getName();
					cie.setCreateUser(createUser);
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd   HH:mm:ss     ");
					Date curDate = new Date(System.currentTimeMillis());
					String str = formatter.format(curDate);
					cie.setCreateTime(str);
					cie.setId(moinfo.getId());
					// Each checker is changed and passed back to defineChecker; no copy is made
					// first.
					checkerManager.defineChecker(cie);
				}
			}
			// 加入告警责任人
			String respId = RequestUtils
					.getStringParameter(request, "respId", "");
			int respType = RequestUtils.getIntParameter(request, "respType", 1);
			ResponsibleManagerImpl rm = (ResponsibleManagerImpl) Context
					.getContext().getAttribute("responsibleManager");
			boolean b = rm.addResponsibleInfo(respId, moinfo.getId(), respType);
			// The "id" attribute is set to the success text, not to an object id.
			request.setAttribute("id", "操作成功！");
			if (!b) {
				request.setAttribute("message", "对象创建成功！" + "但创建告警责任人失败！");
			} else {
				request.setAttribute("message", "操作成功！");
			}
		} catch (UpdateException e) {
			request.setAttribute("message", "操作失败:" + e.getMessage());
			logger.error("createMo error " + e);
			return mapping.findForward("saveError");
		} catch (CloneNotSupportedException e) {
			request.setAttribute("message", "克隆对象失败！" + e.getMessage());
			return mapping.findForward("saveError");
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("message", "操作失败！" + e.getMessage());
			return mapping.findForward("saveError");
		}
		return mapping.findForward("createMoSuccess");
	}

}
