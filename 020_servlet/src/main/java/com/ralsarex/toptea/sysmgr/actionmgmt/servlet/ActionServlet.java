/*
 * Serves the action management screens as a Struts DispatchAction, where each public handler is
 * picked by the dispatch parameter configured for the mapping. The handlers cover privileges,
 * roles, execution rules, triggers, action templates (metadata), manual runs and live action
 * events. Each handler reads request parameters through Spring's RequestUtils and calls the
 * injected managers. It builds a JSON-like reply by hand, with unquoted keys and single-quoted
 * values, stores it in the "result" request attribute (with any caught exception in "throwable")
 * and forwards to a named view, usually "jsonResult". Trigger handlers first turn form fields into
 * a dom4j XML definition through one of the XML builder methods. The current user comes from the
 * shared Context, and the collaborators must be injected through the setters before any request
 * arrives.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.servlet;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionException;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteException;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteRule;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionInfo;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionInfoFilter;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionManager;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMessage;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionMetadata;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionRuleFilter;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionTriggerInfo;
import com.ralsarex.toptea.sysmgr.actionmgmt.IActionEventCenter;
import com.ralsarex.toptea.sysmgr.actionmgmt.ITrigger;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.actionmgmt.Utils;
import com.ralsarex.toptea.sysmgr.actionmgmt.auc.ActionPrivilege;
import com.ralsarex.toptea.sysmgr.actionmgmt.auc.ActionPrivilegeManager;
import com.ralsarex.toptea.sysmgr.actionmgmt.auc.ActionRole;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.AlarmTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.ConfigTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.CustomEventTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.ManualTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.impl.PerformanceTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.script.Config;
import com.ralsarex.toptea.sysmgr.actionmgmt.script.ScriptContext;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeModel;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.impl.QueuedListener;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.web.bind.RequestUtils;

/**
 * 管理动作的管理员
 */
@SuppressWarnings("unchecked")
public class ActionServlet extends DispatchAction {
  /**
   * Shared by every handler and by the nested classes to log failures and, at debug level, the
   * JSON produced.
   */
  private static Log logger = LogFactory.getLog(ActionServlet.class);

  /**
   * Main service for templates, rules, triggers and action instances; nearly every handler and the
   * nested listener call it, and no handler checks it for null.
   */
  private ActionManager actionManager;

  // 设置 安全策略器
  private ActionPrivilegeManager actionPrivilegeManager;

  // 设置配置管理器
  private ConfigManager configManager;

  // 设置事件中心
  private IActionEventCenter actionEventCenter;

  /**
   * Only addMetadata uses it, to test-compile a template script before the template is stored.
   */
  private ScriptContext scriptcontext;

  /**
   * The five setters are the only way the collaborators arrive; handlers use the fields directly,
   * so a missing injection shows up as a NullPointerException on first use.
   */
  public void setConfigManager(ConfigManager manager) {
    this.configManager = manager;
  }

  public void setActionManager(ActionManager actionManager) {
    this.actionManager = actionManager;
  }

  public void setActionPrivilegeManager(ActionPrivilegeManager actionPrivilegeManager) {
    this.actionPrivilegeManager = actionPrivilegeManager;
  }

  public void setEventCenter(IActionEventCenter actionEventCenter) {
    this.actionEventCenter = actionEventCenter;
  }

  public void setScriptContext(ScriptContext scriptContext) {
    this.scriptcontext = scriptContext;
  }

  /**
   * Builds the dashboard counters: template, rule and trigger counts are the lengths of the full
   * arrays fetched, while the instance count is asked from the manager's table count instead of
   * loading every instance.
   */
  public ActionForward index(ActionMapping mapping, ActionForm form, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    Map stats = new HashMap();
    // 动作模板
    stats.put("metadata", new Integer(actionManager.findAllMetadata().length));
    // 规则
    stats.put("rule", new Integer(actionManager.findAllRule().length));
    // 触发器
    stats.put("trigger", new Integer(actionManager.findAllTrigger().length));
    // 实例
    stats.put("instance", new Integer(actionManager.countTable(ActionInfo.class)));

    // The "index" view reads the counters from the "stats" map under the keys metadata, rule,
    // trigger and instance.
    request.setAttribute("stats", stats);
    return mapping.findForward("index");
  }

  /**
   * 查询所有的专门权限
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward findActionPrivilege(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    // 用于分页过滤参数
    int start = RequestUtils.getIntParameter(request, "start", -1);
    // When start is absent (-1), paging falls back to the first 20 rows; when start is sent but
    // limit is not, limit stays -1, end drops below start and no rows are written.
    int limit = RequestUtils.getIntParameter(request, "limit", -1);
    if (start == -1) {
      start = 0;
      limit = 20;
    }

    // The privilege type filter comes from the "name" parameter and the role filter from "user";
    // -1 and an empty string mean that filter is off.
    int functionType = RequestUtils.getIntParameter(request, "name", -1);
    String roleid = RequestUtils.getStringParameter(request, "user", "");

    List<ActionPrivilege> alist = new ArrayList<ActionPrivilege>();

    // 获取数据过滤
    ActionPrivilege apArray[] = actionPrivilegeManager.findAllActionPrivilege();

    if (null != apArray) {

      for (int i = 0; i < apArray.length; i++) {
        // 判断权限类型
        // -1：显示全部
        // 0：显示规则权限
        // 1：显示确认权限
        if (-1 != functionType && functionType != apArray[i].getFunction()) {
          continue;
        }

        // 根据角色过滤
        if ("".equals(roleid)) {
          // With no role filter every privilege that passed the type test is kept, and continue
          // skips the role scan for it.
          alist.add(apArray[i]);
          continue;
        }

        Set<ActionRole> roles = apArray[i].getRoles();

        // A privilege with no roles, or only null roles, can never match a role filter, so it is
        // left out whenever one is given.
        if (null != roles && roles.size() > 0) {
          for (ActionRole ar : roles) {
            if (null == ar) {
              continue;
            }

            // 按角色查询
            if (roleid.equals(ar.getId())) {
              alist.add(apArray[i]);
            }
          }
        }
      }
    }

    // 调用接口
    UserManager um = (UserManager) Context.getContext().getAttribute("userManager");

    StringBuffer result = new StringBuffer();

    // total is the size of the whole filtered list, not of the page, so the grid can count pages
    // while rows holds only the slice from start to end.
    result.append("{total:" + alist.size() + ",rows:[");

    int index = -1;
    // end is clamped to the list size: with 45 matches, start 40 and limit 20 give end 45, so rows
    // 40 to 44 are written.
    int end = start + limit > alist.size() ? alist.size() : start + limit;
    for (int i = start; i < end; i++) {
      // index counts rows already written, so a comma goes before every row except the first.
      if (++index != 0) {
        result.append(",");
      }

      ActionPrivilege ap = alist.get(i);
      Set<ActionRole> roles = ap.getRoles();

      // Ids and names are each joined with ';', each piece written with a leading ';' so
      // deleteCharAt(0) later strips exactly one separator; roles r1 and r2 give ";r1;r2", then
      // "r1;r2".
      StringBuffer rolename = new StringBuffer();
      StringBuffer roleids = new StringBuffer();

      if (null != roles && roles.size() > 0) {

        for (ActionRole ar : roles) {
          if (null == ar) {
            continue;
          }
          // 获取角色ID和名称
          roleids.append(";").append(ar.getId());
          rolename.append(";").append(ar.getName());

        }
      }

      result.append("{id:'" + ap.getId());
      result.append("',functiontype:" + ap.getFunction());
      // The empty test guards deleteCharAt(0), which throws on an empty buffer, and yields an
      // empty name list for a privilege without roles.
      result.append(",rolename:'" + ("".equals(rolename.toString())
              ? "" : rolename.deleteCharAt(0).toString()));
      result.append("',roleid:'" + ("".equals(roleids.toString())
              ? "" : roleids.deleteCharAt(0).toString()));

      // 显示所有
      String ruleid = ap.getDomain();
      // The domain lists the rules the privilege covers: null or empty means none and writes blank
      // rule fields, "*" means every rule, otherwise it is a ';' list of rule ids.
      if (null == ruleid || "".equals(ruleid)) {
        result.append("',rulename:'");
        result.append("',ruleid:''}");
        continue;
      }

      if ("*".equals(ruleid)) {
        result.append("',rulename:'所有规则");
        result.append("',ruleid:'" + ruleid + "'}");
        continue;
      }

      // Each id is resolved to its rule caption in order, with a placeholder for a missing or
      // unnamed rule, so rulename keeps the same count and order as ruleid; "a;b" with b deleted
      // gives a's caption, then the placeholder.
      String[] idsid = ruleid.split(";");
      StringBuffer rulenames = new StringBuffer();
      if (null != idsid) {
        for (int ii = 0; ii < idsid.length; ii++) {
          // 通过规则id，获取规则名字
          ActionExecuteRule acr = this.actionManager.findRuleById(idsid[ii]);

          if (null == acr || null == acr.getCaption()) {
            rulenames.append(";" + "规则无名称");
            continue;
          }

          rulenames.append(";" + acr.getCaption());
        }

        // The resolved names go out beside the raw ';' id list, so the page gets both the text to
        // show and the ids it came from.
        result.append("',rulename:'" + rulenames.deleteCharAt(0).toString());
        result.append("',ruleid:'" + ruleid + "'}");
      }

    }
    result.append("]}");

    // The text is passed on only through the "result" request attribute, for the view named by the
    // "jsonResult" forward.
    request.setAttribute("result", result.toString());

    return mapping.findForward("jsonResult");

  }

  /**
   * 添加权限
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward addActionPrivilege(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    // A non-empty id means edit, otherwise a new privilege is created; updateActionPrivilege
    // delegates here, so both operations share this code.
    String id = request.getParameter("id");
    // 动作类型
    int functionType = RequestUtils.getIntParameter(request, "functionType", 0);
    // 当用户选择全部规则权限 或 全部确认权限 时，该值为true，否则为false
    boolean chooseall = RequestUtils.getBooleanParameter(request, "chooseall", false);

    // 角色
    String rolesid = request.getParameter("roleIds");
    // 规则或者动作
    String domain = request.getParameter("ruleids");

    // Empty strings are turned into null so the branches below treat a parameter that was not sent
    // and one sent empty the same way.
    if (null != rolesid && "".equals(rolesid)) {
      rolesid = null;
    }

    // chooseall replaces any chosen rule list with "*", the marker findActionPrivilege shows as
    // covering all rules.
    if (chooseall) {
      domain = "*";
    } else {
      if (null != domain && "".equals(domain)) {
        domain = null;
      }
    }

    // 收集所选角色
    Set<ActionRole> roles = new HashSet<ActionRole>();

    // Role ids that match no role are dropped without notice, so the set can be smaller than the
    // posted list.
    if (null != rolesid) {
      String[] idsid = rolesid.split(";");
      if (null != idsid) {
        for (int i = 0; i < idsid.length; i++) {
          ActionRole ar = actionPrivilegeManager.findActionRoleById(idsid[i]);
          if (null != ar) {
            roles.add(ar);
          }
        }
      }
    }

    if (null != id && !"".equals(id)) {
      // 修改操作

      // 查询权限
      ActionPrivilege ap = actionPrivilegeManager.findActionPrivilegeById(id);

      if (ap == null) {
        // This throw sits outside the try below, so it leaves the handler as an exception instead
        // of being stored in "throwable".
        throw new ActionException("权限已不存在");
      } else {
        try {
          // 查找权限 对应的角色 ，并把角色中关联的权限去获取并移除权限
          Set<ActionRole> rolevalue = ap.getRoles();
          // Every role that held the privilege drops it and is saved first, so a role no longer
          // selected stops referring to it before the new links are made.
          if (rolevalue.size() > 0) {
            for (ActionRole ar : rolevalue) {
              ar.getPrivileges().remove(ap);

              this.actionPrivilegeManager.updateActionRole(ar);
            }
          }

          ap.setFunction(functionType);
          ap.setDomain(domain);
          ap.setRoles(roles);

          // 更新权限
          if (roles.size() > 0) {
            // 判断已经生成数据，则删除再创建
            roles.clear();

            if (null != rolesid) {

              String[] idsid = rolesid.split(";");
              if (null != idsid) {
                for (int i = 0; i < idsid.length; i++) {
                  ActionRole role = actionPrivilegeManager.findActionRoleById(idsid[i]);
                  if (null != role) {
                    roles.add(role);
                  }
                }
              }
            }

            for (ActionRole ar : roles) {
              ar.getPrivileges().add(ap);

              this.actionPrivilegeManager.updateActionRole(ar);
            }
          } else {
            this.actionPrivilegeManager.updateActionPrivilege(ap);
          }

          request.setAttribute("result", "{success:true, data:'更新权限成功'}");
        } catch (Exception ex) {
          // A failed save is logged and exposed as "throwable", and no "result" is set for that
          // request.
          logger.error("更新权限失败", ex);
          request.setAttribute("throwable", ex);
        }
      }

    } else {
      // 新建

      // 构建权限
      ActionPrivilege aq = new ActionPrivilege();
      // A new privilege with roles is stored only through updateActionRole on each of them;
      // without roles addActionPrivilege stores it alone.
      aq.setFunction(functionType);
      aq.setDomain(domain);

      try {
        if (roles.size() > 0) {
          aq.setRoles(roles);

          for (ActionRole ar : roles) {
            ar.getPrivileges().add(aq);
            this.actionPrivilegeManager.updateActionRole(ar);
          }
        } else {

          this.actionPrivilegeManager.addActionPrivilege(aq);
        }
        request.setAttribute("result", "{success:true, data:'添加权限成功'}");
      } catch (Exception ex) {
        logger.error("新建权限失败", ex);
        request.setAttribute("throwable", ex);
      }
    }
    return mapping.findForward("jsonResult");
  }

  /**
   * 更新权限
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward updateActionPrivilege(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    return addActionPrivilege(mapping, form, request, response);
  }

  /**
   * 移除权限
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward removeActionPrivilege(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    // ids is a ';' list; an absent or empty parameter forwards with no result and nothing removed.
    String ids = request.getParameter("ids");

    if (null != ids && !"".equals(ids)) {
      try {

        // 移除的个数
        int removedCount = 0;

        String[] idsid = ids.split(";");

        if (null != idsid) {
          for (int ii = 0; ii < idsid.length; ii++) {

            // Each privilege is detached from all its roles, and each role is saved, before the
            // privilege itself is removed.
            ActionPrivilege ap = actionPrivilegeManager.findActionPrivilegeById(idsid[ii]);

            // A missing id throws inside the try, so the loop stops there: privileges removed
            // earlier stay removed and only the exception reaches "throwable", with no count.
            if (ap == null) {
              throw new ActionException("角色已不存在");
            } else {
              // 查找权限 对应的角色 ，并把角色中关联的权限去获取并移除权限
              Set<ActionRole> rolevalue = ap.getRoles();
              if (rolevalue.size() > 0) {
                for (ActionRole ar : rolevalue) {
                  ar.getPrivileges().remove(ap);

                  this.actionPrivilegeManager.updateActionRole(ar);
                }
              }
            }

            // 权限移除
            actionPrivilegeManager.removeActionPrivilege(idsid[ii]);

            removedCount++;
          }
        }

        request.setAttribute("result", "{success:true, data:'成功删除" + removedCount + "条权限'}");

      } catch (Exception ex) {
        logger.error("删除权限失败", ex);
        request.setAttribute("throwable", ex);
      }

    }
    return mapping.findForward("jsonResult");
  }

  /**
   * 查询所有的角色
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward findActionRole(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    // 用于分页过滤参数
    int start = RequestUtils.getIntParameter(request, "start", -1);
    // Same paging defaults as findActionPrivilege: missing start means the first page of 20.
    int limit = RequestUtils.getIntParameter(request, "limit", -1);
    if (start == -1) {
      start = 0;
      limit = 20;
    }
    String name = RequestUtils.getStringParameter(request, "name", "");

    // A non-empty name goes through actionManager.bytesToChineseString before it is used as a
    // substring filter on role names.
    if (null != name && !"".equals(name)) {
      name = actionManager.bytesToChineseString(name);
    }

    String user = RequestUtils.getStringParameter(request, "user", "");

    List<ActionRole> rlist = new ArrayList<ActionRole>();

    // 获取数据过滤
    ActionRole arArray[] = actionPrivilegeManager.findAllActionRole();

    if (null != arArray) {

      for (int i = 0; i < arArray.length; i++) {
        // 判断名称
        if (!"".equals(name) && arArray[i].getName().indexOf(name) <= -1) {
          continue;
        }

        // 判断用户："*"表示全部用户
        if (null != arArray[i].getUsers()) {
          // A role's users field is "*" for everyone or a ';' list of user ids; wrapping both
          // sides in ';' makes the match exact, so user "1" is found in ";1;12;" but not in
          // ";12;".
          if ("".equals(user) || "*".equals(arArray[i].getUsers())
              || (";" + arArray[i].getUsers() + ";").indexOf(";" + user + ";") > -1) {
            rlist.add(arArray[i]);
          }
        } else if ("".equals(user)) {
          rlist.add(arArray[i]);
        }
      }
    }

    // 调用接口
    UserManager um = (UserManager) Context.getContext().getAttribute("userManager");

    StringBuffer result = new StringBuffer();

    result.append("{total:" + rlist.size() + ",rows:[");

    int index = -1;

    int end = start + limit > rlist.size() ? rlist.size() : start + limit;
    for (int i = start; i < end; i++) {
      if (++index != 0) {
        result.append(",");
      }

      ActionRole ar = rlist.get(i);
      // Each role's privileges are split by function: 0 adds its domain to the rule list, 1 to the
      // action list, and every non-null privilege adds its id whatever its type.
      Set<ActionPrivilege> aps = ar.getPrivileges();

      StringBuffer domain = new StringBuffer();
      StringBuffer ruleids = new StringBuffer();
      StringBuffer actionids = new StringBuffer();
      StringBuffer privilegeIds = new StringBuffer();

      if (null != aps && aps.size() > 0) {

        // 组合 domain
        for (ActionPrivilege ap : aps) {
          if (null == ap) {
            continue;
          }

          if (0 == ap.getFunction() && null != ap.getDomain()) {
            ruleids.append(";").append(ap.getDomain());
          } else if (1 == ap.getFunction() && null != ap.getDomain()) {
            actionids.append(";").append(ap.getDomain());
          }

          // 权限
          privilegeIds.append(";").append(ap.getId());

        }
      }

      // The rule part and the action part, each with its own label, are appended one after the
      // other with no separator between them.
      if (!"".equals(ruleids.toString())) {
        domain.append("可触发规则:").append(ruleids.deleteCharAt(0));
      }
      if (!"".equals(actionids.toString())) {
        domain.append("可确认动作:").append(actionids.deleteCharAt(0));
      }

      result.append("{id:'" + ar.getId());
      // The name goes through escapeJsValue so quotes, backslashes or line breaks in it cannot end
      // the single-quoted value early.
      result.append("',name:'" + escapeJsValue(ar.getName()));
      result.append("',description:'" + (ar.getDescription() == null ? "" : ar.getDescription()));

      result.append("',domain:'" + domain.toString());

      result.append("',privilegeids:'" + ("".equals(privilegeIds.toString())
              ? "" : privilegeIds.deleteCharAt(0).toString()));

      String user_s = ar.getUsers();

      if (null != user_s && !"".equals(user_s)) {
        // 显示所有用户
        // *;1;2;3
        if ("*".equals(user_s)) {
          result.append("',users:'所有用户");

        } else {
          // Each user id is resolved through the UserManager taken from the shared Context; a
          // missing user or name gets a placeholder so the names stay aligned with userids.
          String[] idss = user_s.split(";");
          StringBuffer userss = new StringBuffer();
          if (null != idss) {
            for (int ii = 0; ii < idss.length; ii++) {
              // 通过用户id，获取用户名字
              User ud = um.getUser(idss[ii]);

              if (null == ud || null == ud.getName()) {
                userss.append(";" + "用户已经删除或无名称");
                continue;
              }

              userss.append(";" + ud.getName());
            }

            result.append("',users:'" + userss.deleteCharAt(0).toString());
          }
        }
      }

      // userids carries the raw field, so for a role with no users the concatenation writes the
      // text null.
      result.append("',userids:'" + user_s + "'}");

    }
    result.append("]}");

    // The whole reply passes through escapeJson so tabs and raw line breaks from the stored text
    // do not break the one-line reply.
    request.setAttribute("result", escapeJson(result.toString()));

    return mapping.findForward("jsonResult");
  }

  /**
   * 讲特殊字符处理
   * 
   * @param original
   * @return
   */
  private String escapeJson(String original) {
    // Tabs become four spaces; CRLF and a lone LF both become the four characters backslash r
    // backslash n. CRLF is replaced first, otherwise its LF would be converted on its own and
    // leave a raw CR behind. Regex replacement strings treat backslash as an escape, hence the
    // doubled backslashes. Null gives an empty string.
    return null != original ? original.replaceAll("\t", "    ").replaceAll("\r\n", "\\\\r\\\\n")
        .replaceAll("\n", "\\\\r\\\\n") : "";
  }

  /**
   * 处理字符串值中的特殊字符
   * 
   * @param value
   * @return
   */
  private String escapeJsValue(String value) {
    // Null stays null, so a caller appending the result writes the text null.
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
        .replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\u003c");
  }

  /**
   * 添加角色
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward addActionRole(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    // Creates a role when id is empty, otherwise edits it; updateActionRole delegates here. Name
    // and description are decoded with Utils.decode, while userids and privilegeIds are read as
    // sent.
    String id = request.getParameter("id");
    String name = Utils.decode(RequestUtils.getStringParameter(request, "name", null));
    boolean chooseall = RequestUtils.getBooleanParameter(request, "chooseall", false);

    String userids = request.getParameter("userids");
    String description = Utils.decode(RequestUtils.getStringParameter(request, "description", null));

    // 对应的规则 和 相应动作
    String rulesid = request.getParameter("privilegeIds");

    // Empty inputs are turned into null so the role stores null rather than an empty string for
    // fields left blank.
    if (null != rulesid && "".equals(rulesid)) {
      rulesid = null;
    }

    if (null != name && "".equals(name)) {
      name = null;
    }

    // chooseall overrides any user list with "*", which findActionRole treats as matching every
    // user.
    if (chooseall) {
      userids = "*";
    } else {
      if (null != userids && "".equals(userids)) {
        userids = null;
      }
    }
    if (null != description && "".equals(description)) {
      description = null;
    }
    // 收集所选权限
    Set<ActionPrivilege> aps = new HashSet<ActionPrivilege>();

    // Privilege ids that no longer exist are skipped, so only existing privileges are linked.
    if (null != rulesid) {

      String[] idsid = rulesid.split(";");
      if (null != idsid) {
        for (int i = 0; i < idsid.length; i++) {
          ActionPrivilege ap = actionPrivilegeManager.findActionPrivilegeById(idsid[i]);
          if (null != ap) {
            aps.add(ap);
          }
        }
      }
    }

    if (null != id && !"".equals(id)) {
      // 修改操作

      // 查询数据
      ActionRole ar = actionPrivilegeManager.findActionRoleById(id);

      if (ar == null) {
        // Thrown outside the try, so a deleted role surfaces as an exception from the handler
        // rather than as "throwable".
        throw new ActionException("角色已不存在");
      }

      // On update every field is overwritten, so a parameter left out clears that field, and the
      // privilege set is replaced even when it is empty.
      ar.setName(name);
      ar.setUsers(userids);
      ar.setDescription(description);
      ar.setPrivileges(aps);
      try {

        actionPrivilegeManager.updateActionRole(ar);

        request.setAttribute("result", "{success:true, data:'更新角色成功'}");
      } catch (Exception ex) {
        logger.error("更新角色失败", ex);
        request.setAttribute("throwable", ex);
      }
    } else {

      // 构建操作数据
      ActionRole rl = new ActionRole();
      rl.setName(name);
      rl.setUsers(userids);
      rl.setDescription(description);

      try {
        // 判断权限是否为空的
        if (aps.size() > 0) {
          rl.setPrivileges(aps);

        }
        this.actionPrivilegeManager.addActionRole(rl);

        request.setAttribute("result", "{success:true, data:'添加角色成功'}");
      } catch (Exception ex) {
        logger.error("新建角色失败", ex);
        request.setAttribute("throwable", ex);
      }
    }
    return mapping.findForward("jsonResult");
  }

  /**
   * 更新角色
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward updateActionRole(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    return addActionRole(mapping, form, request, response);
  }

  /**
   * 移除角色
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward removeActionRole(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    // Roles are removed one id at a time; a failure stops the loop at that id, removals before it
    // remain, and no count is reported.
    String ids = request.getParameter("ids");

    if (null != ids && !"".equals(ids)) {
      try {
        int removedCount = 0;
        String[] idsid = ids.split(";");
        if (null != idsid) {
          for (int ii = 0; ii < idsid.length; ii++) {

            // 角色移除
            actionPrivilegeManager.removeActionRole(idsid[ii]);

            removedCount++;
          }
        }

        request.setAttribute("result", "{success:true, data:'成功删除" + removedCount + "条角色'}");

      } catch (Exception ex) {
        logger.error("删除角色失败", ex);
        request.setAttribute("throwable", ex);
      }

    }
    return mapping.findForward("jsonResult");
  }

  /**
   * 查询所有的规则(根据条件过滤）
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward findActionRule(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Stays null when nothing matches, which actionRuleJSON turns into an empty page.
    ActionExecuteRule[] rules = null;
    try {

      /**
       * 是否把规则按树形结构拆分
       */
      boolean pathGroup = RequestUtils.getBooleanParameter(request, "motree", false);

      String nodeType = request.getParameter("nodeType");

      // 查询条件
      String objId = request.getParameter("a_bindObjectId");
      String ruleId = request.getParameter("a_id");

      String name = request.getParameter("a_caption");

      // The caption is converted before the empty test, so bytesToChineseString is also called
      // when a_caption is absent.
      name = actionManager.bytesToChineseString(name);

      String metadataId = request.getParameter("a_metadataId");
      String triggerId = request.getParameter("a_triggerId");
      int bindObjectType = RequestUtils.getIntParameter(request, "a_bindObjectType", -1);

      // 分页
      int start = RequestUtils.getIntParameter(request, "start", -1);
      int limit = RequestUtils.getIntParameter(request, "limit", -1);

      // 如果为空，设置为""
      ruleId = (ruleId == null || "".equals(ruleId) ? "" : ruleId);
      name = (name == null || "".equals(name) ? "" : name);

      metadataId = (metadataId == null || "".equals(metadataId) ? "" : metadataId);

      triggerId = (triggerId == null || "".equals(triggerId) ? "" : triggerId);

      objId = (objId == null || "".equals(objId) ? "" : objId);

      ActionRuleFilter filter = new ActionRuleFilter();

      if (!"".equals(ruleId)) {
        filter.setId(ruleId);
      }

      if (!"".equals(name)) {
        filter.setCaption(name);
      }

      if (!"".equals(metadataId)) {
        filter.setMetadata(metadataId);
      }

      if (!"".equals(triggerId)) {
        filter.setTriggerId(triggerId);
      }

      // -1 is the not-sent default; any other value, 0 included, filters by binding type.
      if (bindObjectType != -1) {
        filter.setBindObjectType(new Integer(bindObjectType));
      }

      if (!"".equals(objId)) {
        filter.setBindObjectId(objId);
      }

      // 获取查询数据
      List ruleds = null;

      if (pathGroup) {

        // In tree mode every rule is fetched with a null filter and narrowed in memory by node
        // type.
        ruleds = this.actionManager.findActionRuleByFilter(null);

        List tmplists = new ArrayList();

        if (ruleds != null && ruleds.size() > 0) {

          // nodeType "2" passes true and the raw object id to isBindActionRule; nodeType "1"
          // passes false and a type; any other or missing node type keeps every rule.
          if ((nodeType != null) && "2".equals(nodeType)) {

            for (int i = 0; i < ruleds.size(); i++) {
              ActionExecuteRule ac = (ActionExecuteRule) ruleds.get(i);

              if (actionManager.isBindActionRule(true, objId, ac)) {
                tmplists.add(ac);
              }
            }

          } else if ((nodeType != null) && "1".equals(nodeType)) {
            // For nodeType "1" objId is a dot path: it is resolved in the configuration tree and,
            // when the node holds a MetadataInfo, replaced by that metadata type; otherwise the
            // dot id itself is passed on.
            short[] a = BeanUtil.getIdbyDotId(objId);

            if ((null != a) && (a.length > 0)) {
              ConfigTreeModel ctm = (ConfigTreeModel) configManager.getConfigTreeModel();
              ConfigTreeNode ctn = ctm.getNodeByPath(a);
              // 节点为类型节点时取其类型
              if (ctn.getUserObject() instanceof MetadataInfo) {
                objId = ((MetadataInfo) ctn.getUserObject()).getType();
              }
            }

            for (int i = 0; i < ruleds.size(); i++) {
              ActionExecuteRule ac = (ActionExecuteRule) ruleds.get(i);

              if (actionManager.isBindActionRule(false, objId, ac)) {
                tmplists.add(ac);
              }
            }

          } else {
            tmplists.addAll(ruleds);
          }
        }

        ruleds = tmplists;

      } else {
        ruleds = this.actionManager.findActionRuleByFilter(filter);
      }

      if (ruleds != null && ruleds.size() > 0) {

        // The list is copied into an array because actionRuleJSON pages over an array.
        rules = new ActionExecuteRule[ruleds.size()];
        ruleds.toArray(rules);
      }

      StringBuffer result = actionRuleJSON(rules, start, limit, pathGroup);

      if (logger.isDebugEnabled()) {
        logger.debug(result.toString());
      }

      request.setAttribute("result", result.toString());
    } catch (Exception ex) {
      // Errors from lookup or from building the JSON are logged and exposed as "throwable" with no
      // result.
      logger.error("查询规则失败", ex);
      request.setAttribute("throwable", ex);
    }
    return mapping.findForward("jsonResult");
  }

  /**
   * 
   * @param rules
   * @param start
   * @param limit
   * @param pathGroup
   */
  public StringBuffer actionRuleJSON(ActionExecuteRule[] rules, int start, int limit,
      boolean pathGroup) throws Exception {
    // Null or empty input gives a zero total and an empty row list right away.
    if ((rules == null) || rules.length < 1) {
      return new StringBuffer("{total:0,rows:[]}");
    }

    StringBuffer jsonStr = null;

    try {
      
      StringBuffer result = new StringBuffer(); // 输出结果集

      // start -1 means no paging: the whole array becomes one page; with start sent and limit
      // missing, the loop bound start + limit excludes every row.
      if (start == -1) {
        start = 0;
        limit = rules.length;
      }

      result.append("[");

      int index = -1;

      // The loop stops at the array end or after limit rows; 25 rules with start 20 and limit 10
      // write rules 20 to 24 while total stays 25.
      for (int i = start; i < rules.length && i < start + limit; i++) {

        if (++index != 0) {
          result.append(",");
        }

        ActionExecuteRule rule = rules[i];
        result.append("{");
        result.append("id:'").append(rule.getId()).append("'");

        // Only in tree mode, each row gets manual '1' when the rule is not bound to object events
        // and the current user may trigger it by hand; this reads the user from Context, so it
        // needs a logged-in user.
        if (pathGroup) {

          // 取得当前登陆用户
          User currentUser = (User) Context.getContext().getAttribute(Context.USER);

          int manual = 0;

          if ((ActionExecuteRule.BIND_MO_EVENT != rule.getBindObjectType())
              && this.actionPrivilegeManager.isTriggerByManual(rule.getId(), currentUser.getId())) {
            manual = 1;
          }
          result.append(",manual:'").append(manual).append("'");
        }
        // Only the caption is escaped; the other values are written as the manager returns them.
        result.append(",caption:'").append(escapeJsValue(rule.getCaption())).append("'");
        result.append(",bindObjectType:").append(rule.getBindObjectType()).append("");
        result.append(",bindObjectId:'")
            .append((rule.getBindObjectId() != null) ? rule.getBindObjectId() : "").append("'");
        // for（绑定对象ID）
        if (rule.getBindObjectType() == ActionExecuteRule.BIND_MO_ID) {
          // For an object binding the object is looked up to add its dot path and caption; a
          // missing object gives a bindObjectName that quotes the id as nonexistent, and no
          // BindObjDotpath.
          MoInfo moinfo = this.configManager.findMoById(rule.getBindObjectId());
          if (moinfo == null) {
            result.append(",bindObjectName:'\"").append(rule.getBindObjectId()).append("\"不存在'");
          } else {
            // 组合dot
            result.append(",BindObjDotpath:'").append(moinfo.getDotPath()).append("'");
            // 组合name
            result.append(",bindObjectName:'").append(moinfo.getCaption()).append("'");
          }

        } else if (rule.getBindObjectType() == ActionExecuteRule.BIND_MO_METADATA) {

          // For a type binding only the type's caption is added; a missing type gets the same
          // nonexistent note as above.
          MetadataInfo metainfo = this.configManager.findMetadataByType(rule.getBindObjectId());
          if (metainfo == null) {
            result.append(",bindObjectName:'\"").append(rule.getBindObjectId()).append("\"不存在'");
          } else {
            result.append(",bindObjectName:'").append(metainfo.getCaption()).append("'");
          }

        } else {
          result.append(",bindObjectName:''");
        }

        // The template id is always written, and its caption when the template still exists, so a
        // stale reference stays visible.
        ActionMetadata am = actionManager.findMetadataById(rule.getMetadata());
        result.append(",metadataId:'").append(rule.getMetadata()).append("'");
        if (am != null) {
          result.append(",metadataName:'").append(am.getCaption()).append("'");
        } else {
          result.append(",metadataName:'\"").append(rule.getMetadata()).append("\"不存在'");
        }

        // for（动作类型）
        result.append(",enable:'").append(rule.isEnable()).append("'");
        result.append(",timeout:").append(rule.getTimeout()).append("");
        result.append(",manualConfirm:'").append(rule.isManualConfirm()).append("'");
        result.append(",singleton:'").append(rule.isSingleton()).append("'");
        result.append(",triggerId:'").append(rule.getTriggerId()).append("'");
        // 获取触发器
        ITrigger trigger = actionManager.findTriggerById(rule.getTriggerId());
        if (trigger != null) {
          result.append(",triggerName:'").append(trigger.getCaption()).append("'");
        } else {
          result.append(",triggerName:'\"").append(rule.getTriggerId()).append("\"不存在'");
        }
        result.append(",creator:'").append(rule.getCreator()).append("'");
        // for（创建时间）
        result.append(",createTime:'")
            .append(StringUtil.getDateFormatter().format(rule.getCreateTime())).append("'");
        result.append(",lastModifiedTime:'")
            .append(StringUtil.getDateFormatter().format(rule.getLastModifiedTime())).append("'");
        result.append("}");
      }

      result.append("]");

      // 返回结果
      jsonStr = new StringBuffer("{total:").append(rules.length).append(",rows:");
      jsonStr.append(result);
      jsonStr.append("}");

      if (logger.isDebugEnabled()) {
        logger.debug(jsonStr.toString());
      }
    } catch (Exception ex) {
      // Errors are logged and rethrown, so the caller's catch records them as "throwable".
      logger.error("查询规则失败", ex);
      throw ex;
    }

    if (jsonStr == null) {
      return new StringBuffer("{total:0,rows:[]}");
    }

    return jsonStr;
  }

  /**
   * 添加规则
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward addActionRule(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    try {
      // Type 0 selects the create path in saveOrUpdateActionRule; any failure, a duplicate id
      // included, ends up in "throwable" instead of "result".
      this.saveOrUpdateActionRule(0, request);

      request.setAttribute("result", "{success:true, data:'添加规则成功'}");

    } catch (Exception ex) {
      logger.error("添加规则失败", ex);
      request.setAttribute("throwable", ex);
    }
    return mapping.findForward("jsonResult");
  }

  /**
   * 更新规则
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward updateActionRule(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    try {
      // Type 1 selects the update path, which requires the posted ruleId to exist.
      this.saveOrUpdateActionRule(1, request);

      request.setAttribute("result", "{success:true, data:'更新规则成功'}");

    } catch (Exception ex) {
      logger.error("更新规则失败", ex);
      request.setAttribute("throwable", ex);
    }
    return mapping.findForward("jsonResult");
  }

  private void saveOrUpdateActionRule(int type, HttpServletRequest request) throws ActionException {
    // The rule is looked up by the client-sent ruleId in both modes: create requires it to be
    // absent, update requires it to exist.
    String ruleId = request.getParameter("ruleId");
    ActionExecuteRule rule = actionManager.findRuleById(ruleId);
    // One timestamp serves as both creation and last-modified time on create, so the two are equal
    // for a new rule.
    Timestamp now = new Timestamp(System.currentTimeMillis());

    switch (type) {
      case 0: {
        // create
        if (rule != null) {
          throw new ActionException("规则ID已存在,ID=" + ruleId);
        }
        rule = new ActionExecuteRule();
        rule.setId(ruleId);
        // Creator and creation time are set only on create, so updates keep the stored values;
        // creating needs a logged-in user in Context.
        rule.setCreator(((User) Context.getContext().getAttribute(Context.USER)).getId());
        rule.setCreateTime(now);
        break;
      }
      case 1: {
        // update
        if (rule == null) {
          throw new ActionException("规则已不存在");
        }
      }
    }

    // Every remaining field is overwritten in both modes, so a parameter left out of an update
    // resets that field to its default here, such as false, 0 or "".
    String caption = Utils.decode(RequestUtils.getStringParameter(request, "caption", ""));
    String metadata = RequestUtils.getStringParameter(request, "metadataId", "");
    int bindObjectType = RequestUtils.getIntParameter(request, "bindObjectType", 0);
    String bindObjectId = RequestUtils.getStringParameter(request, "bindObjectId", "");
    String bindParamJsonValue = RequestUtils.getStringParameter(request, "bindParamValue", "");
    boolean enable = RequestUtils.getBooleanParameter(request, "enable", false);
    // 新增属性取值

    String mosvalues = RequestUtils.getStringParameter(request, "mos", "");

    String patharrtvalues = RequestUtils.getStringParameter(request, "pathAtt", "");

    // （触发器筛选mo类型） 取值
    int mosfiltervalue = RequestUtils.getIntParameter(request, "allowAtt", 0);

    // (触发器与动作关联条件)
    int trgconnvalue = RequestUtils.getIntParameter(request, "trgconnvalue", 0);

    logger.debug(bindParamJsonValue);
    List values = new ArrayList();
    // bindParamValue must be a JSON array whose elements are objects, since each is cast to
    // JSONObject and bound by json-lib to a Parameter bean.
    JSONArray objJSONArray = JSONArray.fromObject(bindParamJsonValue);

    Iterator objIt = null;

    if (objJSONArray != null) {

      for (objIt = objJSONArray.iterator(); objIt.hasNext();) {
        JSONObject jsonObject = (JSONObject) objIt.next();
        values.add((Parameter) JSONObject.toBean(jsonObject, Parameter.class));
      }

    }

    boolean manualConfirm = RequestUtils.getBooleanParameter(request, "manualConfirm", false);
    boolean singleton = RequestUtils.getBooleanParameter(request, "singleton", false);
    long timeout = RequestUtils.getLongParameter(request, "timeout", 0);
    // Read as sent with no default, so a missing triggerId is stored as null.
    String triggerId = request.getParameter("triggerId");

    // initialize
    rule.setCaption(caption);
    rule.setMetadata(metadata);
    rule.setBindObjectType(bindObjectType);
    rule.setBindObjectId(bindObjectId);
    rule.setBindParamValue(values);
    rule.setManualConfirm(manualConfirm);
    rule.setSingleton(singleton);
    rule.setTimeout(timeout);
    rule.setTriggerId(triggerId);
    rule.setLastModifiedTime(now);
    rule.setEnable(enable);

    // 增加新属性
    rule.setFiltertype(mosfiltervalue);
    rule.setMos(mosvalues);
    rule.setPath(patharrtvalues);
    rule.setTrgconn(trgconnvalue);

    // The same type flag chooses add or update, only after all fields are set.
    switch (type) {

      case 0: {
        this.actionManager.addActionRule(rule);
        break;
      }
      case 1: {
        this.actionManager.updateActionRule(rule);
        break;
      }
    }

  }

  /**
   * 移除规则
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward removeActionRule(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    String ruleids = request.getParameter("ids");
    int i = 0;
    try {
      // ids is a ';' list; a missing parameter makes split throw, and that exception is caught
      // below like any other.
      String[] ids = ruleids.split(";");
      for (int j = 0; j < ids.length; j++) {
        // 规则关联的动作若仍在运行，则不能删除

        ActionInfoFilter actionFil = new ActionInfoFilter();

        actionFil.setExecuteRuleId(ids[j]);
        actionFil.setActive(true);

        // Each rule is checked for active action instances first; one rule in use aborts the
        // request, but rules removed earlier in the loop stay removed.
        List lists = actionManager.findAction(actionFil);

        if (lists.size() > 0) {
          throw new ActionException("无法删除规则:" + ids[j] + ",尚有运行中的动作正在使用本规则");
        }

        // i adds up the counts the manager returns rather than the number of ids processed.
        i += this.actionManager.removeActionRule(ids[j]);
      }
      request.setAttribute("result", "{success:true, data:'已删除了" + i + "条规则'}");

    } catch (Exception ex) {
      logger.error("删除规则失败", ex);
      request.setAttribute("throwable", ex);
    }
    return mapping.findForward("jsonResult");
  }

  /**
   * 新增触发器
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward addTrigger(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Trigger（触发器）
    // 创建人ID通过context获取
    String creatorId = ((User) Context.getContext().getAttribute(Context.USER)).getId();

    // 名称
    String text = RequestUtils.getStringParameter(request, "triggerName", null);
    // 触发器类型
    String com = RequestUtils.getStringParameter(request, "triggerCom", null);

    // 脚本
    String script = RequestUtils.getStringParameter(request, "script", null);

    // Missing name or script become "" before decoding, so Utils.decode gets a non-null value for
    // both.
    String triggerCaption = (null == text ? "" : text);
    String triggerScript = (null == script ? "" : script);
    // 防止乱码
    triggerCaption = Utils.decode(triggerCaption);

    // 防止乱码
    triggerScript = Utils.decode(triggerScript);

    // 提示信息
    String result = "{success:true,msg:'新增成功！'}";

    try {
      String triggerId = RequestUtils.getStringParameter(request, "triggerId", null);

      // id、类型不能为空
      if (null == triggerId || "".equals(triggerId)) {
        // Validation failures return early with their own message and never reach saving.
        request.setAttribute("result", "{success:false,msg:'新增失败：触发器标识不能为空！'}");
        return mapping.findForward("jsonResult");
      }

      // triggerCom selects the trigger kind and its XML builder: 1 config, 11 performance, 2
      // alarm, 3 manual, 4 custom event; empty or "0" is rejected, and any other code saves with
      // defineXML left as "".
      if (com == null || "".equals(com) || com.equals("0")) {
        request.setAttribute("result", "{success:false,msg:'新增失败：请选择新增的触发器类型！'}");
        return mapping.findForward("jsonResult");
      }
      // configTrigger类型
      Map params = new HashMap();
      String defineXML = "";
      if (com.equals("1")) {

        String attribute = RequestUtils.getStringParameter(request, "attribute", "");
        String metaid = RequestUtils.getStringParameter(request, "metaid", "");
        String value = RequestUtils.getStringParameter(request, "attValue", "");
        String attribute_1 = Utils.decode(attribute);

        String value_1 = Utils.decode(value);

        String metaid_1 = Utils.decode(metaid);
        // metaid is required for any entry; attribute and value are optional and only added next
        // to it, so without metaid the map stays empty and the builder returns null.
        if (metaid_1 != null && !metaid_1.equals("")) {
          params.put("metaid", metaid_1);
          // 属性可以为空
          if (attribute_1 != null && !attribute_1.equals("")) {
            params.put("attribute", attribute_1);
          }
          // 属性值可以为空
          if (value_1 != null && !value_1.equals("")) {
            params.put("value", value_1);
          }
        }
        // 转换为xml配置文件
        defineXML = this.configTriggerParseParamToXml(params, triggerScript);

      } else if (com.equals("11")) {

        // 参数域名
        String attr = request.getParameter("performance");
        // 对象类型
        String metaid = request.getParameter("metaid");
        // min
        String min = RequestUtils.getStringParameter(request, "perMinValue", null);
        // max
        String max = RequestUtils.getStringParameter(request, "perMaxValue", null);

        // The two boundary flags are passed on undecoded, while field name, type, minimum, maximum
        // and type text are decoded.
        String maxBool = RequestUtils.getStringParameter(request, "perMaxValueBool", null);

        String minBool = request.getParameter("perMinValueBool");

        String typetext = request.getParameter("typetext");

        // 防止乱码
        String decodeattr = Utils.decode(attr);
        // 防止乱码
        String decodemetaid = Utils.decode(metaid);
        // 防止乱码
        String decodemin = Utils.decode(min);
        // 防止乱码
        String decodemax = Utils.decode(max);
        // 防止乱码
        String decodetypetext = Utils.decode(typetext);
        // Same rule as the config trigger: with no metaid nothing is put and the XML becomes null.
        if (decodemetaid != null && !decodemetaid.equals("")) {
          params.put("metaid", decodemetaid);
          // 参数域名可以为空
          if (decodeattr != null && !decodeattr.equals("")) {
            params.put("performance", decodeattr);
          }
          // 最小值可以为空
          if (decodemin != null && !decodemin.equals("")) {
            params.put("minValue", decodemin);
          }

          // 最大值可以为空
          if (decodemax != null && !decodemax.equals("")) {
            params.put("maxValue", decodemax);
          }

          // 最大值是否边界 可以为空
          if (maxBool != null && !maxBool.equals("")) {
            params.put("maxValueBool", maxBool);
          }

          // 最小值是否边界 可以为空
          if (minBool != null && !minBool.equals("")) {
            params.put("minValueBool", minBool);
          }

          // 归属类型可以为空
          if (decodetypetext != null && !decodetypetext.equals("")) {
            params.put("typetext", decodetypetext);
          }
        }
        // 转换为xml配置文件

        defineXML = this.performanceTriggerParseParamToXml(params, triggerScript);

      } else if (com.equals("2")) {

        // 告警级别
        String slevel = RequestUtils.getStringParameter(request, "grade", "");
        // 告警源
        String ssource = RequestUtils.getStringParameter(request, "source", "");
        // 告警码
        String scode = RequestUtils.getStringParameter(request, "code", "");
        // 告警路径
        String spath = RequestUtils.getStringParameter(request, "path", "");
        // 告警内容
        String scontent = RequestUtils.getStringParameter(request, "content", "");

        // 防止乱码
        String scontent_value = Utils.decode(scontent);
        // 防止乱码
        String scode_value = Utils.decode(scode);
        // 防止乱码
        String ssource_value = Utils.decode(ssource);

        // All five alarm fields are always put, empty ones included, so the alarm builder never
        // sees an empty map; level and path are not decoded.
        params.put("grade", slevel);
        params.put("source", ssource_value);
        params.put("code", scode_value);
        params.put("path", spath);
        params.put("content", scontent_value);
        // 转换为xml配置文件

        defineXML = this.alarmTriggerParseParamToXml(params, triggerScript);

      } else if (com.equals("3")) {

        // (允许标记)
        String alloweds = RequestUtils.getStringParameter(request, "allow", "");
        // (拒绝标记)
        String deyinds = RequestUtils.getStringParameter(request, "deny", "");

        // 允许和拒绝的用户id集合，以分号分隔
        String allowUser = RequestUtils.getStringParameter(request, "allowUsers", "");
        String denyUser = RequestUtils.getStringParameter(request, "denyUsers", "");

        // The allow and deny flags only decide whether each user list is stored; with neither flag
        // set the map is empty and the definition becomes null.
        if ((alloweds != null) && !alloweds.equals("")) {
          params.put("allow", allowUser);
        }

        if ((deyinds != null) && !deyinds.equals("")) {
          params.put("deny", denyUser);
        }
        // 转换为xml配置文件

        defineXML = this.manualTriggerParseParamToXml(params, triggerScript);

      } else if (com.equals("4")) {

        // topic
        String topic = RequestUtils.getStringParameter(request, "topic");
        // 行数(用于解析消息头部)
        int colnum = RequestUtils.getIntParameter(request, "colnum", 0);
        // 防止乱码
        String decodetopic = Utils.decode(topic == null ? "" : topic);
        // colnum tells how many keyN/valueN pairs were posted; colnum 2 reads key0/value0 and
        // key1/value1. A pair whose decoded key is null is skipped, and a null value is stored as
        // "".
        for (int i = 0; i < colnum; i++) {
          String skey = "key" + i;
          String svalue = "value" + i;

          String value_key = RequestUtils.getStringParameter(request, skey);
          String value_value = RequestUtils.getStringParameter(request, svalue);
          // 防止乱码
          String decodeskey = Utils.decode(value_key);
          // 防止乱码
          String decodeskey_value = Utils.decode(value_value);

          if (null != decodeskey) {
            params.put(decodeskey, decodeskey_value == null ? "" : decodeskey_value);
          }
        }
        // 转换为xml配置文件

        defineXML = this.customEventParseParamToXml(params, decodetopic, triggerScript);

      }

      // Every trigger kind is saved as one ActionTriggerInfo holding id, caption, creator and the
      // XML definition.
      ActionTriggerInfo at = new ActionTriggerInfo();
      at.setCreator(creatorId);
      at.setId(triggerId);
      at.setCaption(triggerCaption);

      at.setDefineXml(defineXML);
      // 新建触发器接口
      if (null != request.getParameter("act") && "update".equals(request.getParameter("act"))) {
        this.actionManager.updateTrigger(at);
        result = "{success:true,msg:'修改成功！'}";
      } else {
        ITrigger[] triggers = this.actionManager.findAllTrigger();
        for (int i = 0; i < triggers.length; i++) {
          if (triggerId.equals(triggers[i].getId())) {
            request.setAttribute("result", "{success:false,msg:'新增失败：当前触发器标识已经存在！'}");
            return mapping.findForward("jsonResult");
          }
        }

        this.actionManager.addTrigger(at);
        result = "{success:true,msg:'新增成功！'}";
      }

    } catch (Exception ex) {
      // 提示信息
      result = "{success:false,msg:'新增触发器失败！'}";
      // Any failure replaces the message with a generic one, so both "result" and "throwable" are
      // set.
      logger.error("新增触发器失败", ex);
      request.setAttribute("throwable", ex);

    }

    request.setAttribute("result", result);

    return mapping.findForward("jsonResult");
  }

  /**
   * 修改触发器
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward updateTrigger(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Shares addTrigger completely; the client marks an update by sending act=update.
    return addTrigger(mapping, form, request, response);
  }

  /**
   * 删除触发器
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward removeTrigger(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {

    // index is the number of triggerIdN parameters posted; fewer than one forwards to
    // "triggerSuccess" without any result.
    int length = RequestUtils.getIntParameter(request, "index");

    if (length < 1) {
      return mapping.findForward("triggerSuccess");
    }

    Object tempParam = "";
    ActionExecuteRule aerule = null;

    // 与规则没有关联
    List unboundTriggerIds = new ArrayList();

    // 与规则有关联
    List boundTriggerIds = new ArrayList();
    // 返回的提示信息
    String informItem = "";
    // 要删除对象对应的标题
    String inform_value = "";

    try {

      // All rules are loaded once and scanned for each posted trigger id.
      ActionExecuteRule[] ruleds = this.actionManager.findAllRule();

      for (int i = 0; i < length; i++) {

        boolean bo = false;

        String tempArrayId = "triggerId" + i;
        tempParam = Utils.decode(RequestUtils.getStringParameter(request, tempArrayId));

        if (null != tempParam && !tempParam.equals("")) {

          if (null != ruleds && ruleds.length > 0) {
            for (int ii = 0; ii < ruleds.length; ii++) {
              aerule = ruleds[ii];
              // 本触发器，是否有规则在引用
              if (null != aerule && aerule.getTriggerId().equals(tempParam)) {
                // 与规则存在关联
                bo = true;
                // 只获取触发标示ID
                boundTriggerIds.add(tempParam);
                // One referencing rule is enough, so the scan stops at the first.
                break;
              }
            }
          }

          if (!bo) {
            unboundTriggerIds.add(tempParam);
          }

        }
      }
      // 提示有关联的触发器标题
      if (boundTriggerIds.size() > 0) {
        // If any requested trigger is still used, nothing is deleted, not even the unused ones,
        // and the message lists the captions of the triggers in use.
        for (int i = 0; i < boundTriggerIds.size(); i++) {
          if ((actionManager.findTriggerById((String) boundTriggerIds.get(i)) != null)
              && !(this.actionManager.findTriggerById((String) boundTriggerIds.get(i))).equals("")) {
            inform_value += "，" + actionManager.findTriggerById((String) boundTriggerIds.get(i)).getCaption();
          }
        }

        // Each caption was written with a leading full-width comma, so substring(1) removes the
        // one before the first caption.
        inform_value = inform_value.substring(1);
        informItem = "{success:false,msg:' 删除失败：" + inform_value + "与规则关联无法删除!'}";
      } else {

        // With no usable ids neither branch sets a message, so result is "".
        if (unboundTriggerIds.size() > 0) {
          for (int i = 0; i < unboundTriggerIds.size(); i++) {
            this.actionManager.removeTrigger((String) unboundTriggerIds.get(i));
          }

          informItem =
              "{success:true,msg:'删除成功：删除了" + unboundTriggerIds.size() + "条触发器！'}";
        }
      }
    } catch (Exception e) {
      // 提示信息
      informItem = "{success:false,msg:' 删除失败!'}";
      logger.error("删除触发器失败", e);
      request.setAttribute("throwable", e);
    }

    request.setAttribute("result", informItem);

    return mapping.findForward("jsonResult");
  }

  /**
   * 增加动作模板
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward addMetadata(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // 创建人ID
    String creator = ((User) Context.getContext().getAttribute(Context.USER)).getId();

    // 解决中文编码问题， 名称
    String Caption = Utils.decode(RequestUtils.getStringParameter(request, "caption", ""));

    // 等级
    int levelvalue = RequestUtils.getIntParameter(request, "levelvalue", 0);

    // 描述
    String remarkc = Utils.decode(RequestUtils.getStringParameter(request, "remark", null));

    // 动作模板
    String scriptd = Utils.decode(RequestUtils.getStringParameter(request, "script", null));

    // 参数名称
    String pan = RequestUtils.getStringParameter(request, "paraname", null);
    // 参数类型
    String pat = RequestUtils.getStringParameter(request, "paratype", null);
    // 是否是必填
    String pac = RequestUtils.getStringParameter(request, "paramandatory", null);

    // paraname, paratype and paramandatory are parallel ';' lists driven by the mandatory list's
    // length; "a;b", "int;string", "true;false" give a mandatory int a and an optional string b.
    List paList = new ArrayList();
    if (null != pan && !"".equals(pan)) {
      String[] names = pan.split(";");
      String[] types = pat.split(";");
      String[] booleans = pac.split(";");

      Parameter pa = null;
      for (int i = 0; i < booleans.length; i++) {
        pa = new Parameter(null, null);
        pa.setName(names[i]);
        pa.setType(types[i]);

        // Only the exact text "true" marks a parameter as mandatory.
        if ("true".equals(booleans[i])) {
          pa.setMandatory(true);
        } else {
          pa.setMandatory(false);
        }

        paList.add(pa);
      }
    }

    // 对象id
    String moid_ = RequestUtils.getStringParameter(request, "moid", null);
    // 调试参数名
    String debugparamname = RequestUtils.getStringParameter(request, "debugparamname", null);
    // 参数值
    String debugparamvalue = RequestUtils.getStringParameter(request, "debugparamvalue", null);
    // moid
    String moid_1 = Utils.decode(moid_);
    // 防止乱码
    String debugparamname_1 = Utils.decode(debugparamname);
    // 防止乱码
    String debugparamvalue_1 = Utils.decode(debugparamvalue);

    List values = new ArrayList();

    // Debug values pair with debug names by position; a value that is empty or a single space
    // leaves that parameter without a value.
    if ((null != debugparamname_1) && (null != debugparamvalue_1) && !"".equals(debugparamname_1)) {
      String[] names = debugparamname_1.split(";");
      String[] do_values = debugparamvalue_1.split(";");

      Parameter pl = null;
      if ((null != do_values) && (do_values.length > 0)) {
        for (int i = 0; i < names.length; i++) {
          pl = new Parameter(null, null);
          pl.setName(names[i]);
          if ((null != do_values[i]) && !"".equals(do_values[i]) && !" ".equals(do_values[i])) {
            pl.setValue(do_values[i]);
          }
          values.add(pl);
        }
      }
    }

    // 提示信息
    String result = "{success:true,msg:'save success'}";

    // 动作脚本赋值
    List params = new ArrayList();
    // A separate list for test compilation copies each declared parameter and takes its debug
    // value by name, falling back to "1"; declared a and b with debug a=5 give a=5 and b=1.
    for (int i = 0; i < paList.size(); i++) {
      Parameter param = new Parameter(null, null);
      String paramName = ((Parameter) paList.get(i)).getName();
      param.setName(paramName);
      param.setType(((Parameter) paList.get(i)).getType());
      param.setMandatory(((Parameter) paList.get(i)).isMandatory());
      for (int j = 0; j < values.size(); j++) {
        Parameter para = (Parameter) values.get(j);
        if (para.getName().equals(paramName)) {
          param.setValue(para.getValue());
          break;
        }
      }
      if (null == param.getValue() || "".equals(param.getValue())) {
        param.setValue("1");
      }
      params.add(param);
    }

    // 编译测试
    try {
      // The script is test-compiled with a fixed action id and the chosen object id before
      // anything is saved; a compile error returns its message and stops the save.
      scriptcontext.compile("actionid", scriptd, params, moid_1);
    } catch (Exception e) {
      logger.error("脚本预编译出错", e);
      request.setAttribute("result", "{success:false,msg:'脚本预编译出错 " + e.getMessage() + " '}");
      return mapping.findForward("jsonResult");
    }

    // No id parameter means create; an id that matches no template changes nothing and still
    // reports success.
    String id_ = RequestUtils.getStringParameter(request, "id", null);

    // 新增动作模板
    if (null == id_) {
      // A new template gets the declared parameter list without the debug values, and separate
      // timestamps for creation and last change.
      ActionMetadata metadata = new ActionMetadata();

      // 名称
      metadata.setCaption(Caption);
      // 等级
      metadata.setLevel(levelvalue);
      // 描述
      metadata.setDescription(remarkc);
      // 参数集合
      metadata.setParameters(paList);
      // 动作模板
      metadata.setScript(scriptd);

      // 创建人
      metadata.setCreator(creator);
      // 创建时间
      metadata.setCreatTime(new Timestamp(System.currentTimeMillis()));
      // 最后修改时间
      metadata.setLastModifiedTime(new Timestamp(System.currentTimeMillis()));

      // 新建接口
      actionManager.addActionMetadata(metadata);
    } else {
      // 修改
      ActionMetadata amdata = actionManager.findMetadataById(id_);

      // On update the creator is replaced by the current user, while the stored creation time is
      // left untouched.
      if (null != amdata) {
        // 名称
        amdata.setCaption(Caption);
        // 等级
        amdata.setLevel(levelvalue);
        // 描述
        amdata.setDescription(remarkc);
        // 参数集合
        amdata.setParameters(paList);
        // 动作模板
        amdata.setScript(scriptd);
        // 创建人
        amdata.setCreator(creator);
        // 最后修改时间
        amdata.setLastModifiedTime(new Timestamp(System.currentTimeMillis()));

        // 更新接口
        actionManager.updateActionMetadata(amdata);
      }
    }

    request.setAttribute("result", result);

    return mapping.findForward("jsonResult");
  }

  /**
   * 修改动作模板
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */
  public ActionForward modifyMetadata(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    return addMetadata(mapping, form, request, response);
  }

  public ActionForward deleteMetadata(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Every id is checked before anything is removed: a template used by an active action or by
    // any rule blocks the whole deletion.
    String idstring = RequestUtils.getStringParameter(request, "ids", "");
    String[] ids = idstring.split(";");

    StringBuffer ab = new StringBuffer();
    StringBuffer rb = new StringBuffer();

    boolean bo = true;
    for (int i = 0; i < ids.length; i++) {

      if (null == ids[i]) {
        continue;
      }

      ActionInfoFilter af = new ActionInfoFilter();
      af.setMetadata(ids[i]);
      af.setActive(true);
      // 结合动作实例
      List lists = actionManager.findAction(af);

      // Captions of blocked templates are gathered separately for action conflicts and rule
      // conflicts, each joined with ';'.
      if ((null != lists) && (lists.size() > 0)) {
        bo = false;
        ab.append(";");
        ab.append(actionManager.findMetadataById(ids[i]).getCaption());
      }

      ActionRuleFilter arl = new ActionRuleFilter();
      arl.setMetadata(ids[i]);
      // 结合规则
      List listr = actionManager.findActionRuleByFilter(arl);

      if ((null != listr) && (listr.size() > 0)) {
        bo = false;
        rb.append(";");
        rb.append(actionManager.findMetadataById(ids[i]).getCaption());
      }

    }

    String result = null;

    if (!bo) {

      String aresult = "";
      String rresult = "";

      // The length test strips the leading ';' only when a caption follows it, leaving "" for a
      // list with no conflicts.
      if (ab.length() > 1) {
        aresult = ab.deleteCharAt(0).toString();

      }

      if (rb.length() > 1) {
        rresult = rb.deleteCharAt(0).toString();
      }

      result = "{success:false,actionerrormsg:'" + aresult + "',ruleerrormsg:'" + rresult + "'}";

    } else {

      // Reached only when no id conflicted, so all posted templates are removed together.
      for (int i = 0; i < ids.length; i++) {
        if (ids[i] != null) {
          // 删除接口
          actionManager.removeActionMetadata(ids[i]);
        }
      }

      result = "{success:true}";
    }

    request.setAttribute("result", result);

    return mapping.findForward("jsonResult");
  }

  public ActionForward getBeanConfig(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Hands the path of the script configuration file and all its bean definitions, both from the
    // Config singleton, to the "beanConfig" view.
    request.setAttribute("path", Config.getInstance().getConfigFilePath());
    request.setAttribute("beans", Config.getInstance().getAllDefinedBean());
    return mapping.findForward("beanConfig");
  }

  /**
   * 将页面参数转换为xml配置文件<br>
   * 
   * @param params
   *          Map 参数对应 key：metaid、attribute、value
   * @param scriptContext
   *          String
   * @return String
   */
  public String configTriggerParseParamToXml(Map params, String scriptContext) {
    // Null or empty params give null rather than an XML string.
    if (params == null || params.size() == 0) {
      return null;
    }

    String xmlResult = "";
    StringWriter out = null;
    XMLWriter writer = null;

    // Layout: a trigger root whose class is the config trigger class, one metadata element typed
    // by metaid, and one attribute element per other key, with the key as id and the value as
    // text; metaid T with attribute cpu gives a metadata element typed T holding one attribute
    // element with id attribute and text cpu.
    Document document = DocumentHelper.createDocument();

    Element trigger = document.addElement("trigger");
    trigger.addAttribute("class", ConfigTrigger.class.getName());

    Element metadata = trigger.addElement("metadata");
    metadata.addAttribute("type", (String) params.get("metaid"));

    // Child order follows the map's key order, which a HashMap leaves unspecified, so attribute
    // order can vary between calls.
    Iterator it = params.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();

      if (!"metaid".equals(key)) {
        Element attribute = metadata.addElement("attribute");
        attribute.addAttribute("id", key);
        attribute.addText((String) params.get(key));
      }
    }

    // The script goes in as CDATA so markup characters in it are not parsed as XML.
    if (null != scriptContext && !"".equals(scriptContext)) {
      trigger.add(DocumentHelper.createCDATA(scriptContext));
    }

    try {
      // Compact output declaring GB2312; since it goes to a StringWriter, the encoding only
      // appears in the XML declaration of the returned string.
      OutputFormat format = OutputFormat.createCompactFormat();
      format.setEncoding("GB2312");
      format.setIndent(" ");
      // 写xml文件内容到写对象中
      out = new StringWriter();
      writer = new XMLWriter(out, format);

      try {
        // An IOException is only printed, not rethrown, so the method returns whatever had been
        // written.
        writer.write(document);
      } catch (IOException e) {
        e.printStackTrace();
      }

      xmlResult = out.toString();

    } finally {
      // Closes the writer and the buffer in finally, after the text has already been copied out.
      BeanUtil.closeResource(writer, out);
    }

    return xmlResult;
  }

  /**
   * 性能
   * 
   * @param params
   * @param scriptContext
   * @return
   */
  public String performanceTriggerParseParamToXml(Map params, String scriptContext) {
    // Same shape as the config builder, and null for empty params, but each non-metaid key becomes
    // a performance element instead of an attribute element.
    if (params == null || params.size() == 0) {
      return null;
    }

    String xmlResult = "";
    StringWriter out = null;
    XMLWriter writer = null;

    Document document = DocumentHelper.createDocument();

    Element trigger = document.addElement("trigger");
    trigger.addAttribute("class", PerformanceTrigger.class.getName());

    Element performance = trigger.addElement("metadata");

    performance.addAttribute("type", (String) params.get("metaid"));

    Iterator it = params.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();

      if (!"metaid".equals(key)) {
        // minValue 10 gives a performance element with id minValue and text 10 inside the metadata
        // element.
        Element attribute = performance.addElement("performance");
        attribute.addAttribute("id", key);
        attribute.addText((String) params.get(key));
      }
    }

    if (null != scriptContext && !"".equals(scriptContext)) {
      trigger.add(DocumentHelper.createCDATA(scriptContext));
    }

    try {
      OutputFormat format = OutputFormat.createCompactFormat();
      format.setEncoding("GB2312");
      format.setIndent(" ");
      // 写xml文件内容到写对象中
      out = new StringWriter();
      writer = new XMLWriter(out, format);

      try {
        writer.write(document);
      } catch (IOException e) {
        e.printStackTrace();
      }

      xmlResult = out.toString();

    } finally {
      BeanUtil.closeResource(writer, out);
    }

    return xmlResult;
  }

  /**
   * 往告警中放的信息有（告警级别、告警源、告警码、告警路径、告警内容）
   * 
   * @param params
   * @param scriptContext
   * @return
   */
  public String alarmTriggerParseParamToXml(Map params, String scriptContext) {
    // Null or empty params give null; unlike the config builders there is no metadata element.
    if (params == null || params.size() == 0) {
      return null;
    }

    String xmlResult = "";
    StringWriter out = null;
    XMLWriter writer = null;
    Document document = DocumentHelper.createDocument();

    // 根对象名称为trigger，其属性为class="告警触发器类全名"
    Element trigger = document.addElement("trigger");
    trigger.addAttribute("class", AlarmTrigger.class.getName());

    Iterator it = params.keySet().iterator();

    while (it.hasNext()) {

      // Every key becomes a property element directly under trigger, with the key as name and the
      // value as text, empty values included.
      Element property = trigger.addElement("property");
      String name = (String) it.next();
      property.addAttribute("name", name);
      property.addText((String) params.get(name));
    }

    if (null != scriptContext && !"".equals(scriptContext)) {
      trigger.add(DocumentHelper.createCDATA(scriptContext));
    }

    try {
      OutputFormat format = OutputFormat.createCompactFormat();
      format.setEncoding("GB2312");
      format.setIndent(" ");
      // 写xml文件内容到写对象中
      out = new StringWriter();
      writer = new XMLWriter(out, format);

      try {
        writer.write(document);
      } catch (IOException e) {
        e.printStackTrace();
      }

      xmlResult = out.toString();

    } finally {
      BeanUtil.closeResource(writer, out);
    }

    return xmlResult;
  }

  /**
   * 自定义事件触发器配置解析的xml文件模板<br>
   * 
   * <pre>
   *  &lt;trigger class=&quot;com.ralsarex.toptea.sysmgr.actionmgmt.impl.CustomEventTrigger&quot;
   *  topic=topic1&gt;
   *      &lt;property name=&quot;key1&quot;&gt;value1&lt;/property&gt;
   *      &lt;property name=&quot;key2&quot;&gt;value2&lt;/property&gt;
   *  &lt;/trigger&gt;
   * </pre>
   * 
   * @param params
   * @param topic
   * @param scriptContext
   * @return
   */
  public String customEventParseParamToXml(Map params, String topic, String scriptContext) {

    // Has no empty-map check: with no pairs it still returns a trigger holding only the topic
    // attribute and the optional script, so params must not be null.
    String xmlResult = "";
    StringWriter out = null;
    XMLWriter writer = null;
    Document document = DocumentHelper.createDocument();

    // 根对象名称为trigger，其属性为class="自定义事件触发器类全名"
    Element trigger = document.addElement("trigger");
    trigger.addAttribute("class", CustomEventTrigger.class.getName());
    // The topic becomes an attribute of the root element instead of a property element.
    trigger.addAttribute("topic", topic);
    Iterator it = params.keySet().iterator();

    while (it.hasNext()) {

      Element property = trigger.addElement("property");
      String name = (String) it.next();
      property.addAttribute("name", name);
      property.addText((String) params.get(name));
    }

    if (null != scriptContext && !"".equals(scriptContext)) {
      trigger.add(DocumentHelper.createCDATA(scriptContext));
    }

    try {
      OutputFormat format = OutputFormat.createCompactFormat();
      format.setEncoding("GB2312");
      format.setIndent(" ");
      // 写xml文件内容到写对象中
      out = new StringWriter();
      writer = new XMLWriter(out, format);

      try {
        writer.write(document);
      } catch (IOException e) {
        e.printStackTrace();
      }

      xmlResult = out.toString();

    } finally {
      BeanUtil.closeResource(writer, out);
    }

    return xmlResult;
  }

  /**
   * 手动触发器所使用的xml解析格式模板<br>
   * 
   * <pre>
   *  &lt;trigger class=&quot;com.ralsarex.toptea.sysmgr.actionmgmt.impl.ManualTrigger&quot;&gt;
   *      &lt;userList&gt;
   *          &lt;allow&gt;user1;user2&lt;/allow&gt;
   *          &lt;deny&gt;user3&lt;/deny&gt;
   *      &lt;/userList&gt;
   *  &lt;/trigger&gt;
   * </pre>
   * 
   * @param map
   *          用户集合，包括两个key值：allow、deny，即允许和拒绝执行动作的用户id，以分号作为分隔
   * 
   * @return
   */
  public String manualTriggerParseParamToXml(Map map, String script) {

    // Null or empty map gives null, which addTrigger stores as the definition.
    if (map == null || map.size() == 0) {
      return null;
    }

    StringWriter out = null;
    XMLWriter writer = null;

    String xmlResult = "";

    Document document = DocumentHelper.createDocument();

    Element trigger = document.addElement("trigger");
    trigger.addAttribute("class", ManualTrigger.class.getName());

    // userList is always created; only the allow and deny keys add children, and any other key is
    // ignored.
    Element userList = trigger.addElement("userList");

    Set set = map.keySet();

    for (Iterator iterator = set.iterator(); iterator.hasNext();) {
      String key = (String) iterator.next();

      if (key.equals("allow")) {
        Element allow = userList.addElement("allow");
        allow.addText((String) map.get("allow"));
      } else if (key.equals("deny")) {
        Element deyin = userList.addElement("deny");
        deyin.addText((String) map.get("deny"));
      }

    }
    if (null != script && !"".equals(script)) {
      trigger.add(DocumentHelper.createCDATA(script));
    }

    try {
      OutputFormat format = OutputFormat.createCompactFormat();
      format.setEncoding("GB2312");
      format.setIndent(" ");
      // 写xml文件内容到写对象中
      out = new StringWriter();
      writer = new XMLWriter(out, format);

      try {
        writer.write(document);
      } catch (IOException e) {
        e.printStackTrace();
      }

      xmlResult = out.toString();

    } finally {
      BeanUtil.closeResource(writer, out);
    }

    return xmlResult;
  }

  public ActionForward manualAction(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Confirms a waiting action by hand: registers an event listener for it, checks that the
    // action exists and that the user may confirm actions of its rule, then asks the manager to
    // execute it.
    String actionid = request.getParameter("actionId");

    // 获取用户数据
    User currentUser = (User) Context.getContext().getAttribute(Context.USER);
    // Without a user in Context the id "system" is used for both the privilege check and the
    // execution.
    String cu = (currentUser == null ? "system" : currentUser.getId());

    String result = "{success:true,msg:'操作完毕！',data:'" + actionid + "'}";

    // The listener key combines request URI and requested session id, so a later confirmation from
    // the same session and page replaces the previous listener.
    String attributeName = request.getRequestURI() + request.getRequestedSessionId() + "actionMessageView";
    
    // Registered before the existence and privilege checks, so the listener is in place even when
    // the request is refused.
    ActionEventListener listener =
        createSessionEventListener(request, attributeName, actionid);
    
    // 验证单个人有无权限进行动作确认
    ActionInfo ai = actionManager.findActionById(actionid);

    if (ai == null) {
      result = "{success:false,msg:'操作失败！',data:'" + actionid + "'}";
    } else if (!this.actionPrivilegeManager.isActionConfirm(ai.getExecuteRuleId(), cu)) {
      result = "{success:false,msg:'您没有确认权限！',data:'" + actionid + "'}";

    } else {

      try {

        // Execution failures are logged and reported as a failed result carrying the action id.
        this.actionManager.execActionByManual(actionid, cu);

      } catch (Exception ex) {
        result = "{success:false,msg:'操作失败！',data:'" + actionid + "'}";

        logger.error("手动操作失败", ex);
        request.setAttribute("throwable", ex);
      }
    }

    request.setAttribute("result", result);

    return mapping.findForward("jsonResult");
  }

  public ActionForward manualRule(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // 执行规则id
    String executeruleid = request.getParameter("ruleId");

    // 对象id
    String moid = request.getParameter("moid");

    // 防止乱码
    executeruleid = Utils.decode(executeruleid);

    // moid is a ';' list of object ids; without it the rule runs once with a null object id.
    String[] mids;
    if (null != moid && !"".equals(moid)) {
      mids = moid.split(";");
    } else {
      mids = new String[1];
      mids[0] = null;
    }

    // 获取用户数据
    User currentUser = (User) Context.getContext().getAttribute(Context.USER);

    String result = "{success:true,msg:'操作完毕！请查看动作实例',data:'" + executeruleid + "'}";

    // 标识
    boolean bo = true;
    StringBuffer faileridstring = new StringBuffer();
    List suceerlist = new ArrayList();

    if ((null != mids) && (mids.length > 0)) {
      for (int i = 0; i < mids.length; i++) {
        try {

          // 验证单个人有无权限进行规则的执行操作
          if (!this.actionPrivilegeManager.isTriggerByManual(executeruleid, currentUser.getId())) {
            throw new ActionExecuteException("没有执行权限");
          }

          // 手动执行规则
          this.actionManager.triggerRuleByManual(executeruleid, mids[i], currentUser);

          suceerlist.add(mids[i]);
        } catch (Exception ex) {

          faileridstring.append(";");
          faileridstring.append(mids[i]);

          suceerlist.remove(mids[i]);

          bo = false;

          logger.error("手动操作失败", ex);
          // Each failure overwrites "throwable", so only the last one stays visible.
          request.setAttribute("throwable", ex);
        }
      }
    }

    // On any failure the reply lists failed and succeeded ids separately; ids a;b;c with b failing
    // give mofailid "b" and mosuccesid "a;c".
    if (!bo) {

      String errid_value = "";
      // 成功的对象
      String susid_value = "";
      StringBuffer susid = new StringBuffer();

      if (suceerlist.size() > 0) {
        for (int i = 0; i < suceerlist.size(); i++) {
          susid.append(";");
          susid.append(suceerlist.get(i));

        }
      }

      if (susid.length() > 1) {
        susid_value = susid.deleteCharAt(0).toString();
      }

      errid_value = faileridstring.deleteCharAt(0).toString();

      result = "{success:false,msg:'操作失败！',data:'" + executeruleid + "'" + ",mofailid:'" + errid_value
          + "',mosuccesid:'" + susid_value + "'}";
    }

    request.setAttribute("result", result);

    return mapping.findForward("jsonResult");
  }

  /**
   * 获取定义参数数据
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   */
  public ActionForward getParamsDefine(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    // Returns the parameter definitions of one template; the data value is a second JSON document
    // held inside a single-quoted string.
    String metaId = request.getParameter("metaId");
    ActionMetadata am = this.actionManager.findMetadataById(metaId);
    if (am == null) {
      // A missing template answers with fail:true and a message rather than success:false.
      request.setAttribute("result", "{fail:true,code:'失败',detail:'查询不到动作类型'}");
    } else {
      try {

        List paramsDefine = am.getParameters();
        StringBuffer res = new StringBuffer();
        res.append("{success:true,data:'").append("{totalCount:")
            .append(paramsDefine == null ? 0 : paramsDefine.size()).append(",list:");
        res.append(Utils.parseParamToJson(paramsDefine));

        res.append("}'}");
        request.setAttribute("result", res.toString());
      } catch (Exception ex) {
        logger.error("获取参数定义失败", ex);
        request.setAttribute("throwable", ex);
      }
    }
    return mapping.findForward("jsonResult");
  }

  // -------------------------------------------------------------------------
  private ActionEventListener createSessionEventListener(HttpServletRequest request,
      String attributeName, String actionId) {
    // An empty name falls back to URI plus session id.
    if (attributeName == null || attributeName.length() == 0) {
      attributeName = request.getRequestURI() + request.getRequestedSessionId();
    }

    ActionEventListener l = new ActionEventListener(attributeName, actionId);
    // An existing listener under the same name is removed before the new one subscribes, so repeat
    // requests do not pile up listeners.
    Listener old = actionEventCenter.getListener(attributeName);

    if (old == null) {
      // The same listener subscribes to both the status topic and the execution-info topic.
      actionEventCenter.addListener("__action_status", l);
      actionEventCenter.addListener("__action_exec_info", l);
    } else {
      actionEventCenter.removeListener(old);
      actionEventCenter.addListener("__action_status", l);
      actionEventCenter.addListener("__action_exec_info", l);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Add a listener :id = " + attributeName + ",listenerClass = " + l.getClass());
    }

    return l;
  }

  /**
   * Queued listener bound to one action id; it turns each matching event into a flat map and hands
   * it to the inherited push.
   */
  public class ActionEventListener extends QueuedListener {
    private String actionID;

    public ActionEventListener(String id, String actionID) {
      super();
      setId(id);
      this.actionID = actionID;
    }

    /**
     * Accepts ActionMessage events by their action id and MapEvent events by their "actionId"
     * entry; any other event type is refused.
     */
    public boolean accepts(EventObject event) {
      return (event instanceof ActionMessage
          && actionID.equals(((ActionMessage) event).getActionId()))
          || (event instanceof MapEvent && actionID.equals(((MapEvent) event).get("actionId")));
    }

    public void onEvent(EventObject source) {
      // flag marks the source, "am" for ActionMessage and "me" for MapEvent; fields a source does
      // not supply stay empty or zero.
      String flag = "am";
      String time = "";
      String actionId = "";
      int actionStatus = 0;
      String category = "";
      String message = "";
      String detail = "";

      if (source instanceof ActionMessage) {
        ActionMessage am = (ActionMessage) source;

        time = StringUtil.getDateFormatter().format(am.getTime());
        actionId = am.getActionId();
        // The status of a message is read fresh from the manager, so the action must still exist
        // when the message arrives.
        actionStatus = actionManager.findActionById(am.getActionId()).getStatusCode();
        category = am.getCategory();
        message = am.getMessage();
      } else if (source instanceof MapEvent) {
        flag = "me";

        MapEvent me = (MapEvent) source;

        // A MapEvent carries no time, so the time of handling is used instead.
        time = StringUtil.getDateFormatter().format(new Timestamp(System.currentTimeMillis()));
        actionId = (String) me.get("actionId");
        // The status entry must be an Integer, since it is cast and unboxed directly.
        actionStatus = (Integer) me.get("status");
        detail = (String) me.get("detail");
      }

      Map map = new HashMap();
      map.put("flag", flag);
      map.put("time", time);
      map.put("actionid", actionId);
      map.put("actionstatus", new Integer(actionStatus));
      map.put("category", category);
      map.put("message", message);
      map.put("detail", detail);

      // Every event yields a map with the same seven keys, whichever source it came from.
      push(map);
    }
  }

  /**
   * Orders rules by whether the current user may trigger them by hand.
   */
  public class RuleComparator implements Comparator {

    /**
     * Returns -1 when the first rule is not bound to object events and the user may trigger it by
     * hand, 1 when only the second qualifies, and 0 otherwise or on any exception.
     */
    public int compare(Object o1, Object o2) {
      ActionExecuteRule rule1 = (ActionExecuteRule) o1;
      ActionExecuteRule rule2 = (ActionExecuteRule) o2;

      try {

        // 取得当前登陆用户
        User currentUser = (User) Context.getContext().getAttribute(Context.USER);
        if ((ActionExecuteRule.BIND_MO_EVENT != rule1.getBindObjectType())
            && ActionServlet.this.actionPrivilegeManager.isTriggerByManual(rule1.getId(), currentUser.getId())) {
          return -1;
        }

        if ((ActionExecuteRule.BIND_MO_EVENT == rule2.getBindObjectType())
            || !ActionServlet.this.actionPrivilegeManager.isTriggerByManual(rule2.getId(), currentUser.getId())) {
          return 0;
        }

        return 1;
      } catch (Exception ex) {
        return 0;
      }
    }

  }
}
