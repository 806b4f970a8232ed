/*
 * Adds operation buttons to the "showMoPerf" and "showSimpleProcList" windows. When one of them
 * renders, it collects every non-extension method from all metadata types. It then declares
 * JavaScript helpers and state on the window and adds one toolbar and popup-menu Action per
 * method. Each Action's generated URL function decides in the browser whether the selected
 * target's type inherits the method's type. Acting as a listener on the "cm" topic, it asks the
 * web frame manager to update when metadata is created, updated or removed. init must run after
 * setTopicEventCenter.
 */
package com.ralsarex.toptea.sysmgr.opt.base.opr;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MethodMetadata;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.viewicon.Viewicon;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager;
import com.ralsarex.toptea.sysmgr.webframe.AddInHandle;
import com.ralsarex.toptea.sysmgr.webframe.internal.Action;
import com.ralsarex.toptea.sysmgr.webframe.internal.Declare;
import com.ralsarex.toptea.sysmgr.webframe.internal.WebFrameManager;
import com.ralsarex.toptea.sysmgr.webframe.internal.Window;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.logging.LogFactory;

public class OperAddInHandle implements AddInHandle, Listener {

	private org.apache.commons.logging.Log logger = LogFactory.getLog(this
			.getClass());
	
	private TopicEventCenter topicEventCenter;
	private WebFrameManager webFrameManager;

	public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
		this.topicEventCenter = topicEventCenter;
	}

	public void setWebFrameManager(WebFrameManager webFrameManager) {
		this.webFrameManager = webFrameManager;
	}

	private ConfigManager configmanager = null;

	public void setConfigmanager(ConfigManager _configmanager) {
		configmanager = _configmanager;
	}

	public ConfigManager getConfigmanager() {
		return configmanager;
	}

	private ViewiconManager viewiconManager = null;

	private static final String VIEWID = "showMoPerf";
	private static final String VIEWID_2 = "showSimpleProcList";

	public void setViewiconManager(ViewiconManager _viewiconManager) {
		viewiconManager = _viewiconManager;
	}

	public void init() {
		topicEventCenter.addListener("cm", this);
	}

	public void renderWindow(Window window) {
		// Any other window is left untouched.
		if (!window.getId().equals(VIEWID)&&!window.getId().equals(VIEWID_2))
			return;

		// 获得所有元数据信息
		MetadataInfo[] meta = configmanager.findAllMetadata();
		if (meta == null)
			return;
		try {
			// 过滤掉扩展方法
			List operMethods = new ArrayList();
			// Types with a null method list are skipped; each kept method is paired with its
			// owning type id, which later forms the action id and icon key.
			for (int i = 0; i < meta.length; i++) {
				if (meta[i].getMethods() == null)
					continue;
				for (int j = 0; j < meta[i].getMethods().size(); j++) {
					MethodMetadata methodMetadata = (MethodMetadata) meta[i]
							.getMethods().get(j);
					if (methodMetadata == null || methodMetadata.isExtend())
						continue;
					OperMethod operMethod = new OperMethod();
					operMethod.setMethodMetadata(methodMetadata);
					operMethod.setType(meta[i].getType());
					operMethods.add(operMethod);
				}
			}
			// With no methods, no declares or actions are added at all.
			if (operMethods == null || operMethods.size() <= 0)
				return;
			// 统一打开操作初始化窗口
			Declare checkTargetsDeclare = new Declare(
					"checkTargets",
					"function (type,name,caption){\n" +
							"var targets = selectionService.getViewWindow('"
							+ window.getId() + "').getTargets();\n"
							+ "if (targets.length){\n"
							+ "openModalDialog('/opt/base/operInit.jsp?typeId='+type+'&actionId='+name+'&caption='+caption+'&viewId="
							+ window.getId() + "', 620, 400);\n" + "}"
							+ "else{alert('请至少选择一个操作项？');}\n" + "}");
			// checkTargets opens operInit.jsp in a 620x400 modal dialog with type, method name,
			// caption and this window's id when the window has at least one selected target,
			// otherwise shows an alert.
			window.addDeclare(checkTargetsDeclare);
			
			// checkExtendType splits the dotted inherit chain and resets showbuttons and btn_index
			// when the selected type changes. It returns true if this method name is already
			// mapped to this type and false if the type is not in the chain. Otherwise it asks
			// checkstr. Example: inheritType "a.b.c" with type "b" finds "b" at index 1 and, if
			// the name has no mapping yet, calls checkstr.
			Declare checkExtendTypeDeclare = new Declare(
					"checkExtendType",
						"function (inheritType,type,name,widget){\n"+
						"var have = false;\n"+
						"var types = inheritType.split('.');\n"+
						"var typshave = false;\n"+
						"if (widget.select_type != inheritType){\n" +
						"widget.showbuttons = new Array();\n " +
						"btn_index = 0;\n"+
						"widget.select_type = inheritType;\n}\n" +
						"if(widget.showbuttons[name]==type) return true ; \n"+
						"if (types.length>0){\n" +
						"for (var j=types.length-1;j>=0;j--){\n" +
						"if (types[j]==type){\n" +
						"typshave = true;\n" +
						" break;\n}\n}\n}\n" +
						"if (typshave == false) return false;\n" +
						"if (!widget.showbuttons[name]) " +
						"have = widget.checkstr(types,type,name,widget); \n" +
						"return have;\n}\n" 
						);
			window.addDeclare(checkExtendTypeDeclare);
			
			Declare type2actionDeclare = new Declare(
					"type2action","new Array()"
					);
			// type2action is filled below with one method name per index, in the same order as
			// operMethods.
			window.addDeclare(type2actionDeclare);
			
			Declare showbuttonsDeclare = new Declare(
					"showbuttons","new Array()"
					);
			// showbuttons maps a method name to the single type whose button is shown for it;
			// select_type remembers which inherit chain that mapping belongs to.
			window.addDeclare(showbuttonsDeclare);
			
			Declare btnIndexDeclare = new Declare(
					"btn_index","0"
					);
			window.addDeclare(btnIndexDeclare);
			
			Declare selDeclare = new Declare(
					"select_type","''"
					);
			window.addDeclare(selDeclare);
			
			
			// checkstr walks the chain from the most derived type to the root. It records the
			// first type that has a page element "ctxmenu:<widgetId>_<type>_<name>", so a method
			// name shows a button for only one type.
			Declare checkstrDeclare = new Declare(
					"checkstr",
					"function (tps,tp,nm,widget){\n" +
					"if (widget.showbuttons[nm]) return false;\n" +
					"var hv = false;\n" +
					"if (tps.length>0){ \n" +
					"for (i=tps.length-1;i>=0;i--){\n" +
					"if (document.getElementById('ctxmenu:' + widget.id+'_'+tps[i]+'_'+nm)){\n" +
					"widget.showbuttons[nm]=tps[i]; \n" +
					" hv = true;\n" +
					"break; \n} \n} \n} \n" +
					"return hv;\n} \n" 
					);
			window.addDeclare(checkstrDeclare);
			
			for (int i = 0; i < operMethods.size(); i++) {
				OperMethod operMethod = (OperMethod) operMethods.get(i);
				Declare type2actionDeclare2 = new Declare("type2action["+i+"]",
						"'"+operMethod.getMethodMetadata().getName()+"'");
				window.addDeclare(type2actionDeclare2);
				Action act = new Action(window);
				// Example: window "showMoPerf", type "T", method "m" gives "showMoPerf_T_m", the
				// same window_type_method shape that checkstr probes for.
				String id = window.getId() + "_" + operMethod.getType() + "_"
						+ operMethod.getMethodMetadata().getName();
				act.setId(id);
				act.setName(operMethod.getMethodMetadata().getCaption());
				act.setToolbarPath("basic/oper");
				act.setPopmenuPath("basic");
				// The icon key is type and method name joined with no separator; a leading
				// "/sysmgr" is cut, so "/sysmgr/img/a.gif" becomes "/img/a.gif", and run.gif is
				// used when no icon or URL exists.
				Viewicon vi=viewiconManager.getDefaultViewicon(5,operMethod.getType()+operMethod.getMethodMetadata().getName());
				if (vi != null && vi.getIconUrl() != null){
					String imageUrl=vi.getIconUrl();
					if (imageUrl.startsWith("/sysmgr")) imageUrl = imageUrl.substring("/sysmgr".length());
					act.setImage(imageUrl);
				}else{
				act.setImage("/opt/base/images/run.gif");
				}
				// Only the first target is examined. For 'mo' and 'mo2' targets the function
				// fetches the child inherit type with ctx.get and returns "async". Its callback
				// sets action.url and refreshes the container's buttons. For 'metadata' and
				// 'metadata2' targets the target's own inheritType is checked at once; anything
				// else, or no targets, yields an empty URL.
				act.setURL("function "
						+ id
						+ "_getURL(viewId, targets) {\n"
						+ "if(targets.length > 0) {\n"
						+ "var widget = selectionService.getWidget('"
						+ window.getId()
						+ "');\n"
						+ "var action = selectionService.getWidget('"
						+ act.getId()
						+ "');\n"
						+ "if(targets[0].type == 'mo' || targets[0].type == 'mo2') {\n"
						+ "var callback = function (type) {\n"
						+ "if(type == null) return \"\";\n"
						+ "if(widget.checkExtendType(type,'"
						+ operMethod.getType()
						+ "','"+operMethod.getMethodMetadata().getName()+"',widget)){\n"
						+ "action.url=\"javascript:selectionService.getWidget('"
						+ window.getId()
						+ "').checkTargets('"
						+ operMethod.getType()
						+ "','"
						+ operMethod.getMethodMetadata().getName()
						+ "','"
						+ operMethod.getMethodMetadata().getCaption()
						+ "')\";\n"
						+ "var _container = Container.findContainer('"
						+ window.getId() + "');\n"
						+"if(_container != null){ _container.refreshButtons();}\n"
						+"}else{\n"
						+ "action.url=\"\";\n}\n"
						+ "}\n"
						+ "ctx.get(callback,\"configManager.configViewModel.getChildInheritType"
						+ "(@com.ralsarex.toptea.util.BeanUtil@getIdbyDotId('"
						+ "\"+targets[0].path+\""
						+ "'))\");\nreturn \"async\";\n"
						+ "}else if(targets[0].type == 'metadata' || targets[0].type == 'metadata2')  {\n"
						+ "if (widget.checkExtendType(targets[0].inheritType,'"
						+ operMethod.getType()
						+ "','"+operMethod.getMethodMetadata().getName()+"',widget)){\n"
						+ "return \"javascript:selectionService.getWidget('"
						+ window.getId()
						+ "').checkTargets('"
						+ operMethod.getType()
						+ "','"
						+ operMethod.getMethodMetadata().getName()
						+ "','"
						+ operMethod.getMethodMetadata().getCaption()
						+ "');\";\n" +
								"}else return \"\"; \n"
						+ "}else{\nreturn '';\n}\n"
						+ "}else return '';}\n");
				window.addAction(act);
			}
		} catch (Exception e) {
			// Only the exception message is logged; declares and actions added before the failure
			// stay on the window.
			logger.error(new StringBuilder().append("操作加载失败：").append(
					e.getMessage()).toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#accepts(java.util.EventObject)
	 */
	public boolean accepts(EventObject event) {
		// Only MapEvents whose "type" entry is updateMetadata, removeMetadata or createMetadata
		// are accepted.
		if ((Object) event instanceof MapEvent) {
			MapEvent map = (MapEvent) (Object) event;
			String type = (String) map.get("type");
			if ("updateMetadata".equals(type))
				return true;
			if ("removeMetadata".equals(type))
				return true;
			if ("createMetadata".equals(type))
				return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#getId()
	 */
	public String getId() {
		// The id is the identity hash code as text.
		return String.valueOf(System.identityHashCode(this));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralsarex.toptea.sysmgr.event.Listener#onEvent(java.util.EventObject)
	 */
	public void onEvent(EventObject event) {
		// Each accepted event calls update with both arguments null; nothing from the event is
		// passed on.
		webFrameManager.update(null, null);
	}

}
