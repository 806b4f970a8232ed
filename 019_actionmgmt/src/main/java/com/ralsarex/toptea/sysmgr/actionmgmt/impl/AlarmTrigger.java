/*
 * Decides whether an alarm event fires an action rule, and supplies the values the action needs.
 * xmlStr must run first: it parses the trigger's definition XML into the rule map (keys grade,
 * source, code, content and path) and the script. isTrigger checks the rule's trigger id, then
 * matches the first AlarmInfo in the event against each map entry, and on success records that
 * alarm's moId for getTriggerBind. getBindObjectId turns the alarm's moId into the object the rule
 * is bound to. replaceParamMacro fills ${name} macros in parameter values from the alarm's public
 * fields or getters.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.impl;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.AbstractTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteRule;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionTriggerInfo;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.actionmgmt.Utils;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmTrigger extends AbstractTrigger
{
    /**
     * 对应告警规则中的表达式字段
     */
    private String expr = "";

    /**
     * 告警规则对应类型
     */
    private String type = "";

    /**
     * Rule values from the definition XML, keyed by element name; before xmlStr runs the map is
     * empty, every value is null and every check in isTrigger passes.
     */
    private Map map = new HashMap();

    public AlarmTrigger(ActionTriggerInfo info)
    {
        super(info);
    }

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Static, so the ConfigManager fetched by one trigger is reused by every AlarmTrigger loaded
     * by the same class loader.
     */
    private static ConfigManager cm;

    private ConfigManager getConfigManager()
    {
        if (cm == null)
        {
            // Looked up only while the cached value is null; if the context has no configManager
            // attribute, the lookup is repeated on the next call.
            cm = (ConfigManager) Context.getContext().getAttribute("configManager");
        }

        return cm;
    }

    /**
     * A parse error is thrown to the caller.
     */
    public void xmlStr()
    {
        try
        {
            // 解析xml
            map = Utils.parseXmlToMap(getDefineXml());
            // The two calls read getDefineXml separately; if only the script extraction throws,
            // map has already been replaced while script keeps its old value.
            script = Utils.getTriggerScript(getDefineXml());
        }
        catch (Exception e)
        {
            throw new RuntimeException("解析告警触发器中的xml和脚本出错！", e);
        }

    }

    /**
     * 获取最近一次触发的告警所绑定的<code>moId</code>
     */
    public String getTriggerBind()
    {
        // Returns the moId stored by the last successful isTrigger call on this instance, or an
        // empty string before any match.
        return type;
    }
    
    public boolean isTrigger(ActionExecuteRule rule, Object event)
    {
        if (event instanceof AlarmEventObject)
        {
            try
            {
                // trigger id一致，则继续判断；否则直接返回false（不触发）
                if (this.getId() == null || !this.getId().equals(rule.getTriggerId()))
                {
                    return false;
                }

                AlarmEventObject ao = (AlarmEventObject) event;
                AlarmInfo af = null;
                Object message = ao.getMessage();
                if (message != null)
                {
                    // Only an AlarmInfo array is expected; any other message type raises
                    // ClassCastException, which the catch below turns into false. Only the first
                    // alarm in the array is checked.
                    AlarmInfo[] aif = (AlarmInfo[]) message;
                    if (aif != null && aif.length > 0)
                    {
                        af = aif[0];
                    }
                }

                // From here each rule entry must accept the alarm, in the order grade, source,
                // code, content, path; the first failing check returns false.
                if (af == null)
                {
                    return false;
                }

                /**
                 * 告警级别
                 */
                String grade = (String) map.get("grade");

                /**
                 * 告警源
                 */
                String source = (String) map.get("source");

                /**
                 * 原因编码
                 */
                String code = (String) map.get("code");

                /**
                 * 包含关键字
                 */
                String content = (String) map.get("content");

                /**
                 * 路径
                 */
                String path = (String) map.get("path");

                /**
                 * 进行规则匹配
                 */
                // 判断告警级别
                if (!validateMultipleString(grade, String.valueOf(af.getCurrentGrade())))
                {
                    // Reached when the grade's decimal text, for example "3", is not among the
                    // rule's comma-separated grades.
                    return false;
                }

                // 判断告警源
                if (!validateMultipleString(source, af.getSource()))
                {
                    return false;
                }

                // 判断原因编码
                if (!validateMultipleString(code, af.getCode()))
                {
                    return false;
                }

                // 判断包括关键字
                if (!validateContent(content, af.getContent()))
                {
                    return false;
                }

                // 判断路径
                if (!validateMultiplePath(path, af.getMoId()))
                {
                    return false;
                }

                // Stored per instance, so each later match overwrites the moId that getTriggerBind
                // reports.
                type = af.getMoId();
                return true;
            }
            catch (Exception e)
            {
                // Any exception during matching, including a failing ConfigManager lookup, is
                // logged and treated as no match.
                logger.error("告警触发器触发失败！", e);
                return false;
            }

        }

        return false;
    }

    public Class getVerifyEventClass()
    {
        return AlarmEventObject.class;
    }

    public String getBindObjectId(ActionExecuteRule rule, Object event)
    {
        String bid = null;
        String moid = null;
        if (event instanceof AlarmEventObject)
        {
            AlarmEventObject ao = (AlarmEventObject) event;
            // Only event types 0 and 2 supply a moId; for any other type the result is null.
            if (ao.getType() == 0 || 2 == ao.getType())
            {
                Object message = ao.getMessage();
                if (message != null)
                {
                    AlarmInfo[] ais = (AlarmInfo[]) message;
                    if (ais != null && ais.length > 0)
                    {
                        moid = ais[0].getMoId();
                    }
                }
            }
        }

        // Without a moId no binding is made, whatever the rule's bind type.
        if (moid == null || "".equals(moid))
        {
            bid = null;
        }
        else
        {
            // metype,me
            if (ActionExecuteRule.BIND_MO_EVENT == rule.getBindObjectType())
            {
                bid = moid;
            }
            // metype
            else if (ActionExecuteRule.BIND_MO_METADATA == rule.getBindObjectType())
            {
                // Metadata binding: the alarm's object must be found in ConfigManager and its type
                // must equal one of the semicolon-separated rule ids; for example, rule A;B with
                // type B gives the moId, and no match leaves null.
                ConfigManager cm = getConfigManager();
                MoInfo moinfo = cm.findMoById(moid);
                // 获得该告警的类型
                if (moinfo == null || rule.getBindObjectId() == null || "".equals(rule.getBindObjectId()))
                {
                    bid = null;
                }
                else
                {
                    String[] id = rule.getBindObjectId().split(";");
                    // 判断ME对象是否属于MR类型之一
                    for (int i = 0; i < id.length; i++)
                    {
                        if (moinfo.getType().getType().equals(id[i]))
                        {
                            bid = moid;
                            return bid;
                        }
                    }
                }
            }
            // me
            else if (ActionExecuteRule.BIND_MO_ID == rule.getBindObjectType())
            {
                // Id binding: the moId itself must equal one of the semicolon-separated rule ids;
                // no match leaves null.
                if (rule.getBindObjectId() == null || "".equals(rule.getBindObjectId()))
                {
                    bid = null;
                }
                else
                {
                    String[] id = rule.getBindObjectId().split(";");
                    // 判断ME对象是否属于ID之一
                    for (int i = 0; i < id.length; i++)
                    {
                        if (moid.equals(id[i]))
                        {
                            bid = moid;
                            return bid;
                        }
                    }
                }
            }
            // all
            else
            {
                // Any other bind type binds the alarm's moId as it is.
                bid = moid;
            }
        }
        return bid;
    }

    /**
     * @param parameters
     * @param event
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    public void replaceParamMacro(List parameters, Object event)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        if (event instanceof AlarmEventObject)
        {
            if (parameters == null || parameters.size() == 0)
            {
                return;
            }
            for (int i = 0; i < parameters.size(); i++)
            {
                // Each Parameter is changed in place, so setting it back at the same index leaves
                // the list holding the same objects.
                Parameter p = (Parameter) parameters.get(i);
                String value = p.getValue();
                p.setValue(parse(value, event));
                parameters.set(i, p);
            }
        }
    }

    protected String parse(String in, Object event) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException
    {
        StringBuffer buffer;
        buffer = new StringBuffer(in);

        // Only the first $ and the first } after it are used, and the name starts two characters
        // past the $, assuming the ${name} form; for example, "${moId}" gives pos 0, e 6 and name
        // "moId".
        int pos = buffer.indexOf("$");
        int e = buffer.indexOf("}", pos);
        // A value lacking either character is returned unchanged.
        if (pos == -1 || e == -1)
        {
            return buffer.toString();
        }
        String name = buffer.substring(pos + 2, e);
        // 取告警信息
        AlarmEventObject ao = (AlarmEventObject) event;
        AlarmInfo af = null;
        Object message = ao.getMessage();
        if (message != null)
        {
            AlarmInfo[] aif = (AlarmInfo[]) message;
            if (aif != null && aif.length > 0)
            {
                af = aif[0];
            }
        }

        // When a field or getter supplies a value, that value alone is returned and any text
        // around the macro is not kept; for example, "id=${code}" becomes just the code.
        String value = null;
        // 先抓字段
        value = searchField(af, name);
        if (value != null)
        {
            return value;
        }

        // 再抓方法，以get为前缀，首字母大写
        value = searchMethod(af, name);
        if (value != null)
        {
            return value;
        }
        // No alarm, or no matching public field or getter, returns the input text unchanged.
        return buffer.toString();
    }

    /**
     * Expects a non-empty name; substring(0, 1) throws on an empty one, as ${} would produce.
     */
    private String convertFirstUpper(String name)
    {
        StringBuffer returnvalue = new StringBuffer();
        returnvalue.append(name.substring(0, 1).toUpperCase());
        returnvalue.append(name.substring(1));
        return returnvalue.toString();
    }

    /**
     * 搜索字段
     * @param af
     * @param name
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    private String searchField(Object af, String name) throws IllegalArgumentException,
            IllegalAccessException
    {
        String value = null;
        Field field = null;
        if (af != null)
        {
            try
            {
                // getField finds public fields only, inherited ones included, and throws instead
                // of returning null; the upper-case name is tried next, so code is tried and then
                // CODE.
                field = af.getClass().getField(name);
                if (field == null)
                {
                    field = af.getClass().getField(name.toUpperCase());
                }
            }
            catch (SecurityException e)
            {
            }
            catch (NoSuchFieldException e)
            {
                try
                {
                    field = af.getClass().getField(name.toUpperCase());
                }
                catch (NoSuchFieldException e1)
                {
                }
            }
        }

        // A field holding null yields null, so parse goes on to try the getter.
        if (field != null && field.get(af) != null)
        {
            value = String.valueOf(field.get(af));
        }
        return value;
    }

    /**
     * 搜索方法
     * @param af
     * @param name
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private String searchMethod(Object af, String name) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException
    {
        String value = null;
        Method method = null;
        if (af != null)
        {
            try
            {
                Class[] paramTypes = new Class[0];
                // Looks for a public no-argument getter named get plus the capitalised name; for
                // example, moId looks up getMoId.
                method = af.getClass().getMethod("get" + convertFirstUpper(name), paramTypes);
            }
            catch (SecurityException e)
            {
            }
            catch (NoSuchMethodException e)
            {
            }
        }
        if (method != null)
        {
            // String.valueOf turns a null result into the text null, so a getter that returns null
            // still ends the search with that text.
            return String.valueOf(method.invoke(af));
        }
        return value;
    }

    /**
     * 判断多值字符串是否匹配
     * 
     * @param checkerValue
     *            规则多值字符串
     * @param alarmValue
     *            告警实际值
     * @return
     */
    private boolean validateMultipleString(String checkerValue, String alarmValue)
    {
        // A null or blank rule accepts any alarm value.
        if (checkerValue != null)
        {
            // null和空字符串都算全部可以
            if ("".equals(checkerValue.trim()))
            {
                return true;
            }

            // Tokens are compared exactly, without trimming, so in "1, 2" the second token is " 2"
            // and does not match "2"; a null alarm value never equals a token.
            StringTokenizer st = new StringTokenizer(checkerValue, ",");
            while (st.hasMoreTokens())
            {
                String value = st.nextToken();
                if (value.equals(alarmValue))
                { return true; }
            }

            return false;
        }
        return true;
    }

    /**
     * 判断包含内容
     * @param ruleContent
     * @param alarmContent
     * @return
     */
    private boolean validateContent(String ruleContent, String alarmContent)
    {
        // A blank rule accepts everything; otherwise the untrimmed rule text must occur as a
        // case-sensitive substring of the alarm content.
        if (ruleContent != null && !"".equals(ruleContent.trim()))
        {
            if (alarmContent == null)
            {
                return false;
            }
            if (alarmContent.indexOf(ruleContent) > -1)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 判断告警绑定的ME是规则绑定的ME或者ME的子ME
     * @param fmPath
     * @param fmMoId
     * @return
     */
    private boolean validateMultiplePath(String fmPath, String fmMoId)
    {
        if (fmPath != null)
        {
            // null和空字符串都算全部可以
            if ("".equals(fmPath.trim()))
            {
                return true;
            }
            // 当前告警ME的path
            String currFmPath = "";
            // 规则中ME的path
            String ifFmPath = "";
            cm = getConfigManager();
            MoInfo mo = cm.findMoById(fmMoId);
            if (mo != null)
            {
                // An alarm object not found in ConfigManager keeps an empty path, which no rule
                // token can match below.
                currFmPath = mo.getDotPath();
            }
            String ROOT_PATH = "-1";
            StringTokenizer st = new StringTokenizer(fmPath, ",");
            while (st.hasMoreTokens())
            {
                String value = st.nextToken();
                // ifFmPath is not cleared between tokens, so a token whose object is not found is
                // compared using the previous token's path.
                MoInfo moinfo = cm.findMoById(value);
                if (moinfo != null)
                {
                    ifFmPath = moinfo.getDotPath();
                }

                // Appending the dot makes this a descendant test on whole path segments: rule path
                // 1.2 matches alarm path 1.2.5 but not 1.20.
                if (currFmPath.startsWith(ifFmPath + "."))
                {
                    return true;
                }
                else if (!"".equals(ifFmPath) && currFmPath.equals(ifFmPath))
                {
                    return true;
                }
                else if (currFmPath.equals(ROOT_PATH))
                {
                    // Reached when the alarm's own path is -1; then any rule token accepts it.
                    return true;
                }
            }

            return false;
        }
        return true;
    }
}
